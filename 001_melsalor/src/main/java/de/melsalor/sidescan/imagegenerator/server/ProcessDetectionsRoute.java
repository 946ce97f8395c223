/*
 * Receives object detections for one image, keeps those that SharedConfig's model classes accept
 * for their label and confidence, and turns each into a DetectionEvent.Detection holding its box
 * and a time/geo rectangle. When a detection lacks time and geo corners they are computed from its
 * box and written back into the request body, so the RawDetectionEvent posted afterwards carries
 * that enriched JSON alongside the typed DetectionEvent. The reply is a success object naming the
 * image id.
 */
package de.melsalor.sidescan.imagegenerator.server;

import com.google.common.eventbus.EventBus;

import de.melsalor.sidescan.SidescanLine;
import de.melsalor.sidescan.imagegenerator.GlobalConfig;
import de.melsalor.sidescan.imagegenerator.SharedConfig;
import de.melsalor.sidescan.imagegenerator.Util;
import de.melsalor.sidescan.imagegenerator.message.DetectionEvent;
import de.melsalor.sidescan.imagegenerator.message.RawDetectionEvent;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import pt.lsts.neptus.NeptusLog;

import spark.Request;
import spark.Response;
import spark.Route;

public class ProcessDetectionsRoute implements Route {

    private final EventBus bus;

    public ProcessDetectionsRoute(EventBus bus) {
        this.bus = bus;
    }

    @Override
    public Object handle(Request request, Response response) throws Exception {

        NeptusLog.pub().info(request.body());

        JSONParser parser = new JSONParser();
        JSONObject body = (JSONObject) parser.parse(request.body());

        String imageId = (String) body.get("image_id");
        List<DetectionEvent.Detection> detections = new ArrayList<>();

        JSONArray detectedObjects = (JSONArray) body.get("detected_objects");
        for (Object elem : detectedObjects) {
            JSONObject detection = (JSONObject) elem;
            String label = (String) detection.get("class_label");
            double confidence = (Double) detection.get("confidence");


            // Rejected detections get no corners and no Detection entry, though they stay in the
            // raw body that is posted later.
            if (!SharedConfig.getInstance().modelClasses.check(label, confidence)) {
                continue;
            }

            // The arithmetic below reads the four box values as centre x, centre y, width and
            // height.
            JSONArray box = (JSONArray) detection.get("box");
            double x = (Double) box.get(0);
            double y = (Double) box.get(1);
            double w = (Double) box.get(2);
            double h = (Double) box.get(3);

            // Centre and size become corner values: x 0.5, y 0.5, w 0.2, h 0.4 give 0.4, 0.3, 0.6
            // and 0.7, passed in that order.
            java.awt.geom.Rectangle2D.Double corners =
                    new java.awt.geom.Rectangle2D.Double(
                            x - w / 2., y - h / 2.,
                            x + w / 2., y + h / 2.
                    );

            SidescanLine.SidescanPoint.GeoRectangle timeGeoRectangle;

            // A detection that already has time_corners is rebuilt from its four time values and
            // four geo values without recomputation, so it must also carry geo_corners.
            if (detection.containsKey("time_corners")) {
                JSONArray timeCornersArray = (JSONArray) detection.get("time_corners");
                ArrayList<Long> timeCoordinates = new ArrayList<>();
                timeCoordinates.add((Long) timeCornersArray.get(0));
                timeCoordinates.add((Long) timeCornersArray.get(1));
                timeCoordinates.add((Long) timeCornersArray.get(2));
                timeCoordinates.add((Long) timeCornersArray.get(3));

                JSONArray geoCornersArray = (JSONArray) detection.get("geo_corners");
                ArrayList<Double> geoCoordinates = new ArrayList<>();
                geoCoordinates.add((Double) geoCornersArray.get(0));
                geoCoordinates.add((Double) geoCornersArray.get(1));
                geoCoordinates.add((Double) geoCornersArray.get(2));
                geoCoordinates.add((Double) geoCornersArray.get(3));

                timeGeoRectangle = new SidescanLine.SidescanPoint.GeoRectangle(
                        timeCoordinates,
                        geoCoordinates
                );
            } else {
                // Otherwise the corners are mapped from the box, the image id and the configured
                // sound speed in water.
                timeGeoRectangle = Util.relativeToTimeGeoRectangle(
                        corners,
                        imageId,
                        GlobalConfig.getInstance().soundSpeedInWater
                );

                // Written back in the order the other branch reads them (left-top then
                // right-bottom), so a body sent through here again takes that branch.
                JSONArray timeCornersArray = new JSONArray();
                SidescanLine.SidescanPoint.TimeCoordinates ltTime = timeGeoRectangle.getTimeCorners()[0];
                SidescanLine.SidescanPoint.TimeCoordinates rbTime = timeGeoRectangle.getTimeCorners()[1];
                timeCornersArray.add(ltTime.lineMillis);
                timeCornersArray.add(ltTime.microsFromCenter);
                timeCornersArray.add(rbTime.lineMillis);
                timeCornersArray.add(rbTime.microsFromCenter);
                detection.put("time_corners", timeCornersArray);

                JSONArray geoCornersArray = new JSONArray();
                SidescanLine.SidescanPoint.TimeGeoCoordinates ltGeo = timeGeoRectangle.getGeoCorners()[0];
                SidescanLine.SidescanPoint.TimeGeoCoordinates rbGeo = timeGeoRectangle.getGeoCorners()[1];
                geoCornersArray.add(ltGeo.geoCoordinates.latitude);
                geoCornersArray.add(ltGeo.geoCoordinates.longitude);
                geoCornersArray.add(rbGeo.geoCoordinates.latitude);
                geoCornersArray.add(rbGeo.geoCoordinates.longitude);
                detection.put("geo_corners", geoCornersArray);
            }

            detections.add(new DetectionEvent.Detection(
                    label,
                    confidence,
                    corners,
                    timeGeoRectangle
            ));
        }


        // Both events are posted whenever the request listed any objects, even if every one was
        // filtered out and the detection list is empty; an empty list of objects posts nothing.
        if (detectedObjects.size() > 0) {
            bus.post(new DetectionEvent(imageId, detections));
            // Built after the loop, so it includes the corners added above.
            bus.post(new RawDetectionEvent(body.toJSONString()));
        }


        JSONObject resp = new JSONObject();
        resp.put("image_id", imageId);
        resp.put("status", "success");

        return resp.toString();
    }
}
