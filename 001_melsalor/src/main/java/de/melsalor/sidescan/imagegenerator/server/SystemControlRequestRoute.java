/*
 * Accepts a system control action as JSON, turns it into a SystemControlRequest action and
 * publishes it on the event bus, answering with the action name and a response object. Only a
 * get-parameters action fills that object, with the shared configuration as JSON; other actions
 * answer with an empty one.
 */
package de.melsalor.sidescan.imagegenerator.server;

import com.google.common.eventbus.EventBus;

import de.melsalor.sidescan.imagegenerator.GlobalContext;
import de.melsalor.sidescan.imagegenerator.SharedConfig;
import de.melsalor.sidescan.imagegenerator.message.SystemControlRequest;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import pt.lsts.neptus.NeptusLog;

import spark.Request;
import spark.Response;
import spark.Route;

public class SystemControlRequestRoute implements Route {

    private final EventBus bus;

    public SystemControlRequestRoute(EventBus bus) {
        this.bus = bus;
    }

    private static String failureResponse(String action, String message) {
        JSONObject resp = new JSONObject();
        resp.put("status", "failure");
        resp.put("action", action);
        resp.put("message", message);
        return resp.toJSONString();
    }

    private static String successResponse(String action, JSONObject response) {
        JSONObject resp = new JSONObject();
        resp.put("status", "success");
        resp.put("action", action);
        resp.put("response", response);
        return resp.toJSONString();
    }

    @Override
    public Object handle(Request request, Response response) throws Exception {
        // Set headers which are the same in all responses.
        response.header("Accept", "application/json");
        response.header("Content-Type", "application/json");

        JSONParser parser = new JSONParser();
        JSONObject body = (JSONObject) parser.parse(request.body());

        JSONObject actionResponse = new JSONObject();

        SystemControlRequest.Action action = SystemControlRequest.actionFromJson(body);

        // A body naming no known action is refused before anything is published or recorded.
        if (action == null) {
            return failureResponse("", "Action not recognized");
        }

        if (action instanceof SystemControlRequest.GetParametersAction) {
            NeptusLog.pub().info("Returning parameters ...");
            actionResponse = SharedConfig.getInstance().toJson();
        }


        // Setting parameters or updating the model is refused while the system state is UPDATING;
        // other actions still go through.
        if ((action instanceof SystemControlRequest.SetParametersAction ||
                action instanceof SystemControlRequest.UpdateModelAction) &&
                GlobalContext.getInstance().getSystemState().equals(GlobalContext.SystemState.UPDATING)) {
            NeptusLog.pub().warn("Rejecting action: " + action.getActionName());
            return failureResponse(action.getActionName(), "Cannot execute while update in progress");
        }


        // The caller's address is recorded as the Neptus host before the action is posted; refused
        // requests leave it unchanged.
        GlobalContext.getInstance().setNeptusHost(request.ip());

        bus.post(action);

        return successResponse(action.getActionName(), actionResponse);
    }
}
