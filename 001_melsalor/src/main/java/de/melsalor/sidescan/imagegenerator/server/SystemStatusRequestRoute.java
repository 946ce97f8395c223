/*
 * Answers status requests with a JSON object holding the paused flag and the name of the current
 * system state, both read from GlobalContext on each call.
 */
package de.melsalor.sidescan.imagegenerator.server;

import de.melsalor.sidescan.imagegenerator.GlobalContext;

import org.json.simple.JSONObject;

import spark.Request;
import spark.Response;
import spark.Route;

public class SystemStatusRequestRoute implements Route {

    /**
     * The state is sent by its enum name, such as UPDATING.
     */
    private static String status() {
        JSONObject resp = new JSONObject();
        resp.put("is_paused", GlobalContext.getInstance().isPaused());
        resp.put("state", GlobalContext.getInstance().getSystemState().name());
        return resp.toJSONString();
    }

    @Override
    public Object handle(Request request, Response response) throws Exception {

        // Set headers which are the same in all responses.
        response.header("Accept", "application/json");
        response.header("Content-Type", "application/json");

        return status();
    }
}
