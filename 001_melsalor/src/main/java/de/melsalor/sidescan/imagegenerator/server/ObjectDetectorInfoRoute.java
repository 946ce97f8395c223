/*
 * Serves the object detector's info over HTTP: GET returns the copy held in GlobalContext, POST
 * checks that the body is JSON and publishes it on the event bus as an ObjectDetectorInfoEvent,
 * and any other method gets 405.
 */
package de.melsalor.sidescan.imagegenerator.server;

import com.google.common.eventbus.EventBus;

import de.melsalor.sidescan.imagegenerator.GlobalContext;
import de.melsalor.sidescan.imagegenerator.message.ObjectDetectorInfoEvent;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import pt.lsts.neptus.NeptusLog;

import spark.Request;
import spark.Response;
import spark.Route;

public class ObjectDetectorInfoRoute implements Route {

    /**
     * May be null; POST then still parses and replies but publishes nothing.
     */
    private final EventBus bus;

    public ObjectDetectorInfoRoute(EventBus bus) {
        this.bus = bus;
    }

    @Override
    public Object handle(Request request, Response response) throws Exception {

        // Set headers which are the same in all responses.
        response.header("Accept", "application/json");
        response.header("Content-Type", "application/json");

        if (request.requestMethod().equals("GET")) {
            return GlobalContext.getInstance().getObjectDetectorInfo();
        } else if (request.requestMethod().equals("POST")) {
            JSONParser jsonParser = new JSONParser();
            try {
                JSONObject json = (JSONObject) jsonParser.parse(request.body());
                if (bus != null) {
                    // Re-serialising the parsed object means only a body that parsed is forwarded.
                    bus.post(new ObjectDetectorInfoEvent(json.toJSONString()));
                }
            } catch (ParseException pe) {
                NeptusLog.pub().error("Invalid JSON", pe);
                // A malformed POST body is logged and answered with 400 and the same empty object,
                // without publishing.
                response.status(400);
            }
        } else {
            response.status(405);
        }


        // Return an empty json object
        return "{}";
    }
}
