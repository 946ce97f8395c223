/*
 * Handles an image request in one of two forms: a body with "aoi" attaches an area of interest to
 * the stored image whose time range covers it, and a body with "image_id" only checks that the
 * image file exists. Either way the reply is JSON echoing the request_id, with the image's FTP URI
 * and id on success or a message on failure.
 */
package de.melsalor.sidescan.imagegenerator.server;

import de.melsalor.sidescan.SidescanLine;
import de.melsalor.sidescan.imagegenerator.GlobalConfig;
import de.melsalor.sidescan.imagegenerator.Util;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import pt.lsts.neptus.NeptusLog;

import spark.Request;
import spark.Response;
import spark.Route;

public class ImageRequestRoute implements Route {

    private final File imageDirectory;

    public ImageRequestRoute(File imageDirectory) {
        this.imageDirectory = imageDirectory;
    }

    private static String failureResponse(long requestId, String message) {
        JSONObject resp = new JSONObject();
        resp.put("status", "failure");
        resp.put("message", message);
        resp.put("request_id", requestId);
        return resp.toJSONString();
    }

    private static String successResponse(long requestId, String imageUri, String imageId) {
        JSONObject resp = new JSONObject();
        resp.put("status", "success");
        resp.put("request_id", requestId);
        resp.put("image_uri", imageUri);
        resp.put("image_id", imageId);
        return resp.toJSONString();
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and Path.startsWith compares whole
     * components: with base /data/img, /data/img/a/b.png passes but /data/img2/b.png and
     * /data/img/../x.png do not.
     */
    private boolean isInsideImageDirectory(File file) throws IOException {
        Path base = imageDirectory.getCanonicalFile().toPath();
        return file.getCanonicalFile().toPath().startsWith(base);
    }

    private String getUri(String imageId) {
        GlobalConfig config = GlobalConfig.getInstance();
        String path = Util.getFTPDirectoryByImageId(imageId, imageDirectory);
        return String.format("ftp://%s:%d/%s/%s.png", config.hostName, config.ftpPort, path, imageId);
    }

    @Override
    public Object handle(Request request, Response response) throws Exception {

        NeptusLog.pub().info(request.body());

        JSONParser parser = new JSONParser();
        JSONObject body = (JSONObject) parser.parse(request.body());
        // JSON integers parse to Long, so the request id is read as one.
        long requestId = (Long) body.get("request_id");

        if (body.containsKey("aoi")) {
            JSONObject aoi = (JSONObject) body.get("aoi");
            JSONArray timeCoordinates = (JSONArray) aoi.get("time_coordinates");
            JSONArray geoCoordinates = (JSONArray) aoi.get("geo_coordinates");
            String label = (String) aoi.get("label");
            SidescanLine.SidescanPoint.GeoRectangle geoCorners =
                    new SidescanLine.SidescanPoint.GeoRectangle(timeCoordinates, geoCoordinates);

            // Only the area's time rectangle selects the image; null means no stored image covers
            // it.
            String imageId = Util.findImage(geoCorners.getTimeRectangle(), imageDirectory);
            if (imageId == null) {
                return failureResponse(requestId, "No such image");
            }
            try {
                File usedImageDirectory = Util.getDirectoryByImageId(imageId, imageDirectory.toString());

                synchronized (Util.class) { // the image's JSON is read, changed and written by one thread at a time
                    JSONObject json = Util.readJson(imageId, usedImageDirectory);
                    JSONArray aois = (JSONArray) json.get("aois");
                    // An image with no areas yet has no "aois" key, so a new array is started.
                    if (aois == null) {
                        aois = new JSONArray();
                    }

                    // Places the area on the image in relative coordinates, using the configured
                    // sound speed in water.
                    java.awt.geom.Rectangle2D.Double relativeRect = Util.timeToRelativeRectangle(
                            geoCorners.getTimeRectangle(),
                            imageId,
                            GlobalConfig.getInstance().soundSpeedInWater
                    );

                    JSONObject newAoi = Util.aoiToJson(label, geoCorners, relativeRect);

                    aois.add(newAoi);
                    json.put("aois", aois);

                    Util.writeJson(json, imageId, usedImageDirectory);
                }
            } catch (Exception e) {
                // Any error reading, converting or writing the image's JSON becomes a failure
                // reply carrying the exception message.
                return failureResponse(requestId, "Internal error [" + e.getMessage() + "]");
            }

            return successResponse(requestId, getUri(imageId), imageId);
        } else if (body.containsKey("image_id")) {
            String imageId = (String) body.get("image_id");
            File usedImageDirectory = Util.getDirectoryByImageId(imageId, imageDirectory.toString());
            File imageFile = new File(usedImageDirectory, imageId + ".png");
            // An id resolving outside the image directory gets the same "No such image" reply as a
            // missing file.
            if (isInsideImageDirectory(imageFile) && imageFile.exists()) {
                return successResponse(requestId, getUri(imageId), imageId);
            } else {
                return failureResponse(requestId, "No such image");
            }
        }
        // Bodies with neither key get null back from the handler.
        return null;
    }
}
