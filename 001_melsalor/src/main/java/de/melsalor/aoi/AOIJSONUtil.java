/*
 * Converts areas of interest between json-simple JSON and AOIJSONObj records, each holding a label
 * tag, a name, a type string, four coordinates and a confidence. The readers take user AOIs or
 * detected-object occurrences out of JSON arrays, and the writers put records back into a caller's
 * JSONObject, either as flat "aois" lists or grouped by label under "occurrences". Two
 * iterate_json overloads call each other to render any JSON tree as an HTML fragment. Helpers turn
 * a pixel rectangle into frame-relative corners and copy a file; no state is shared between calls.
 */
package de.melsalor.aoi;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AOIJSONUtil {

    /**
     * One area of interest or detection; the readers in this class set type to "aois" or "daoi",
     * and confidence stays 1.0 unless set.
     */
    public static class AOIJSONObj {

        public String tag;
        public String label;
        public String type;
        /**
         * Expected to hold four values; the methods of the enclosing class read this field
         * directly and assume indices 0 to 3 exist.
         */
        private double[] coordinates;
        public double confidence = 1.0f;

        public AOIJSONObj(String tag, String label, double coordinates[], String type) {
            this.type = type;
            this.tag = tag;
            this.label = label;
            this.coordinates = coordinates;
        }

        public void setCoordinates(double coords[]) {
            this.coordinates = coords;
        }

        public double[] getCoordinates() {
            return this.coordinates;
        }

        public void setConfidence(double confidence) {
            this.confidence = confidence;
        }
    }

    /**
     * Appends HTML for an array to info and returns the grown string; a null array returns info
     * unchanged. Nested arrays recurse with the same key, objects get an underlined key header,
     * and scalars share one line. For example, key "size" and [3, 4] append
     * "<b>size&#8195:&#8195</b>3 4 <br>".
     */
    public static String iterate_json(JSONArray arr, String key, String info) {
        String array = "";
        if (arr == null) {
            return info;
        }
        boolean concatArray = false;
        for (int i = 0; i < arr.size(); i++) {
            // The exact getClass comparison means only JSONArray and JSONObject themselves
            // recurse; any other class is printed as a scalar, and a null element throws
            // NullPointerException here.
            if (arr.get(i).getClass() == JSONArray.class) {
                info = iterate_json((JSONArray) arr.get(i), key, info);
            } else if (arr.get(i).getClass() == JSONObject.class) {
                info += "<b><u>" + key + "</u></b><br>";
                info = iterate_json((JSONObject) arr.get(i), key, info);
            } else {
                concatArray = true;
                // The bold key label is written only before the first scalar, while the running
                // scalar text is still empty.
                if (array.compareTo("") == 0) {
                    info += "<b>" + key + "&#8195:&#8195</b>";
                }
                array += arr.get(i);
                info += arr.get(i) + " ";
            }
        }
        // A single trailing line break closes the scalar line, and only when at least one scalar
        // was printed.
        if (concatArray) {
            info += "<br>";
        }
        return info;
    }

    /**
     * Walks the entries in the map's own iteration order, so output order is not fixed by the JSON
     * text. Arrays take the entry's key as their label and scalars become "key: value" lines. A
     * nested object gets a header but recurses with the outer key, not the entry's.
     */
    public static String iterate_json(JSONObject obj, String key, String info) {
        if (obj == null) {
            return info;
        }
        Iterator iterator = obj.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry map = (Map.Entry) iterator.next();
            if (map.getValue().getClass() == JSONArray.class) {
                info = iterate_json((JSONArray) map.getValue(), map.getKey().toString(), info);
            } else if (map.getValue().getClass() == JSONObject.class) {
                info += "<br><b><u>" + map.getKey() + "</u></b><br>";
                info = iterate_json((JSONObject) map.getValue(), key, info);
            } else {
                info += "<b>" + map.getKey() + "&#8195:&#8195</b>" + map.getValue() + "<br>";
            }
        }
        return info;
    }

    /**
     * Reads an array of {"label", "occurrences"} objects into one flat list with type "daoi". A
     * null array, or an occurrence without "coordinates" or "confidence", throws
     * NullPointerException.
     */
    public static ArrayList<AOIJSONObj> getDetectedObjectsCoordinates(JSONArray array) {
        ArrayList<AOIJSONObj> list = new ArrayList<AOIJSONObj>();
        JSONObject occObj;
        AOIJSONObj obj;
        JSONArray occArr;
        JSONObject coordObj;
        for (int i = 0; i < array.size(); i++) {
            occObj = (JSONObject) array.get(i);
            occArr = (JSONArray) occObj.get("occurrences");
            String tag = (String) occObj.get("label");
            for (int j = 0; j < occArr.size(); j++) {
                coordObj = (JSONObject) occArr.get(j);
                double coords[] = coordinatesToRect((JSONArray) coordObj.get("coordinates"));
                // Names count across all labels, because the list size is taken before each add:
                // labels with two and one occurrences give DAOI_0, DAOI_1 and DAOI_2.
                obj = new AOIJSONObj(tag, "DAOI_" + list.size(), coords, "daoi");
                // Confidence may arrive as a JSON string or as a number; both become a double.
                if (coordObj.get("confidence").getClass() == String.class) {
                    String confStr = (String) coordObj.get("confidence");
                    obj.setConfidence(Double.parseDouble(confStr));
                } else {
                    double confidence = ((Number) coordObj.get("confidence")).doubleValue();
                    obj.setConfidence(confidence);
                }
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * Treats two records as the same AOI when their tags match exactly and all four coordinates
     * differ by at most 1e-6; this is a linear scan, so building a list this way is quadratic.
     */
    private static boolean checkAOIInList(ArrayList<AOIJSONObj> list, AOIJSONObj obj) {
        double eps = 0.000001;
        for (int i = 0; i < list.size(); i++) {
            AOIJSONObj listAOI = list.get(i);
            if (listAOI.tag.compareTo(obj.tag) == 0) {
                double listCoords[] = listAOI.coordinates;
                double objCoords[] = obj.coordinates;
                if ((Math.abs(listCoords[0] - objCoords[0]) <= eps) && ((Math.abs(listCoords[1] - objCoords[1]) <= eps)) && ((Math.abs(listCoords[2] - objCoords[2]) <= eps)) && ((Math.abs(listCoords[3] - objCoords[3]) <= eps))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads a flat array of {"label", "coordinates"} objects and drops any repeat of an earlier
     * entry, as judged by checkAOIInList. A null array gives an empty list.
     */
    public static ArrayList<AOIJSONObj> getAOICoordinates(AOIObject aoiObj, JSONArray array) {
        if (array == null) {
            return new ArrayList<AOIJSONObj>();
        }
        ArrayList<AOIJSONObj> list = new ArrayList<AOIJSONObj>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject aoi = (JSONObject) array.get(i);
            double coords[] = coordinatesToRect((JSONArray) aoi.get("coordinates"));
            String tag = (String) aoi.get("label");
            // The name uses the input index, so a skipped duplicate leaves a gap: if entry 1
            // repeats entry 0, the result is AOI_0 then AOI_2.
            String name = "AOI_" + i;
            AOIJSONObj obj = new AOIJSONObj(tag, name, coords, "aois");
            if (!checkAOIInList(list, obj)) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * Copies the values in order, without changing them, into a four-slot array. Each value may be
     * a string or a number. Fewer than four leave trailing zeros, and more than four throw
     * ArrayIndexOutOfBoundsException.
     */
    public static double[] coordinatesToRect(JSONArray coordinates) {
        double dCoord[] = new double[4];

        for (int i = 0; i < coordinates.size(); i++) {
            double c;
            if (coordinates.get(i).getClass() == String.class) {
                String val = (String) coordinates.get(i);
                c = Double.valueOf(val).doubleValue();
            } else {
                c = ((Number) coordinates.get(i)).doubleValue();
            }
            dCoord[i] = c;
        }
        return dCoord;
    }

    /**
     * Strips every bracket and splits on commas, so "[0.1, 0.2, 0.5, 0.6]" gives {0.1, 0.2, 0.5,
     * 0.6}. Double.valueOf trims the spaces around each part, and the same four-slot limits apply.
     */
    public static double[] coordinatesToRect(String coordinates) {
        double dCoord[] = new double[4];

        coordinates = coordinates.replace("[", "");
        coordinates = coordinates.replace("]", "");
        String[] coordsL = coordinates.split(",");

        for (int i = 0; i < coordsL.length; i++) {
            String val = coordsL[i];
            double c = Double.valueOf(val).doubleValue();
            dCoord[i] = c;
        }
        return dCoord;
    }

    /**
     * Groups the objects by tag and writes them into top as "objects", each group holding center
     * and size entries from fillJSONCoordinates. It also writes "tags", which holds a fixed
     * maintainer string and the dataset as filename. Any existing keys of those names are
     * replaced.
     */
    public static JSONObject filloutUploadJSON(String dataset, JSONObject top, ArrayList<AOIJSONObj> objects) {
        JSONArray objectsJSONArray = new JSONArray();

        JSONObject tagsJSON = new JSONObject();

        AOIJSONObj object;

        // A HashMap keeps the groups, so group order in the output is unspecified; within a group
        // the input order is kept.
        HashMap<String, ArrayList<AOIJSONObj>> sortedObjects = new HashMap<String, ArrayList<AOIJSONObj>>();

        for (int i = 0; i < objects.size(); i++) {
            object = objects.get(i);
            String tag = object.tag;
            ArrayList<AOIJSONObj> oc = null;
            if (!sortedObjects.containsKey(tag)) {
                oc = new ArrayList<AOIJSONObj>();
            } else {
                oc = sortedObjects.get(tag);
            }
            oc.add(object);
            sortedObjects.put(tag, oc);
        }

        Iterator it = sortedObjects.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            String tag = (String) pair.getKey();
            ArrayList<AOIJSONObj> oc = (ArrayList<AOIJSONObj>) pair.getValue();

            JSONArray occurrences = new JSONArray();
            JSONObject labelObj = new JSONObject();

            for (int i = 0; i < oc.size(); i++) {
                object = oc.get(i);
                JSONObject occurrence = fillJSONCoordinates(object.coordinates, object.type);
                occurrences.add(occurrence);
            }

            labelObj.put("label", tag);
            labelObj.put("occurrences", occurrences);
            objectsJSONArray.add(labelObj);
        }

        tagsJSON.put("maintainer", "examplecorp");
        tagsJSON.put("filename", dataset);

        top.put("objects", objectsJSONArray);
        top.put("tags", tagsJSON);

        return top;
    }

    // Converts corner coordinates into center point, width and height
    private static JSONObject fillJSONCoordinates(double[] coordinates, String type) {
        // For corners (2, 4, 6, 10) this gives center (4.0, 7.0), width 4.0 and height 6.0.
        // Math.abs keeps the size positive even if the corners come in reverse order, and each
        // value is stored as a string such as "4.0".
        JSONObject occurrencyJSON = new JSONObject();
        JSONArray coordinatesJSON = new JSONArray();
        double xC = (coordinates[0] + coordinates[2]) / 2.0;
        double yC = (coordinates[1] + coordinates[3]) / 2.0;
        double w = Math.abs(coordinates[2] - coordinates[0]);
        double h = Math.abs(coordinates[3] - coordinates[1]);
        coordinatesJSON.add(Double.toString(xC));
        coordinatesJSON.add(Double.toString(yC));
        coordinatesJSON.add(Double.toString(w));
        coordinatesJSON.add(Double.toString(h));
        occurrencyJSON.put("coordinates", coordinatesJSON);
        occurrencyJSON.put("detection_type", type);
        return occurrencyJSON;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then returns true; any I/O failure
     * surfaces as IOException rather than false.
     */
    public static boolean copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            // If the output stream failed to open, os is still null and only the input stream is
            // closed.
            if ((is != null) && (os != null)) {
                is.close();
                os.close();
            } else {
                if (is != null)
                    is.close();
            }
        }
        return true;
    }

    /**
     * Splits the records by type, with "daoi" against everything else; a null type throws here.
     * Plain AOIs become a flat "aois" array of label and raw corner strings, with no center
     * conversion. Detections are grouped by label under "detected_objects" in first-seen order.
     * Both keys on jsonObject are replaced.
     */
    public static JSONObject updateJSONCoordinatesInfo(JSONObject jsonObject, ArrayList<AOIJSONObj> allAOIS) {
        JSONArray aoiArrayAOI = null;
        JSONArray aoiArrayDAOI = null;

        ArrayList<AOIJSONObj> aois = new ArrayList<AOIJSONObj>();
        ArrayList<AOIJSONObj> daois = new ArrayList<AOIJSONObj>();

        for (int i = 0; i < allAOIS.size(); i++) {
            if (allAOIS.get(i).type.compareTo("daoi") == 0) {
                daois.add(allAOIS.get(i));
            } else {
                aois.add(allAOIS.get(i));
            }
        }

        AOIJSONObj daoi;
        AOIJSONObj aoi;

        // AOIS
        aoiArrayAOI = new JSONArray();
        for (int i = 0; i < aois.size(); i++) {
            aoi = aois.get(i);
            JSONObject aoiJSON = new JSONObject();
            JSONArray coordinates = new JSONArray();
            String label = aoi.tag.toString();
            double fCoords[] = aoi.coordinates;
            coordinates.add(Double.toString(fCoords[0]));
            coordinates.add(Double.toString(fCoords[1]));
            coordinates.add(Double.toString(fCoords[2]));
            coordinates.add(Double.toString(fCoords[3]));
            aoiJSON.put("label", label);
            aoiJSON.put("coordinates", coordinates);
            aoiArrayAOI.add(aoiJSON);
        }
        jsonObject.put("aois", aoiArrayAOI);

        // DAOIS
        aoiArrayDAOI = new JSONArray();
        // Maps each label to its occurrences array, which is the same instance already placed in
        // the output. Later detections with that label are therefore added to the existing group,
        // and no new group is created.
        HashMap<String, JSONArray> aoiLabels = new HashMap<String, JSONArray>();
        for (int i = 0; i < daois.size(); i++) {
            daoi = daois.get(i);
            String label = daoi.tag.toString();
            JSONArray occurrences = null;
            boolean exist = false;
            if (aoiLabels.get(label) == null) {
                occurrences = new JSONArray();
            } else {
                occurrences = aoiLabels.get(label);
                exist = true;
            }
            JSONArray coordinates = new JSONArray();
            double fCoords[] = daoi.coordinates;
            coordinates.add(Double.toString(fCoords[0]));
            coordinates.add(Double.toString(fCoords[1]));
            coordinates.add(Double.toString(fCoords[2]));
            coordinates.add(Double.toString(fCoords[3]));
            JSONObject daoiJSON = new JSONObject();
            // Confidence is written as a string, such as "0.85", to match the string coordinates.
            daoiJSON.put("confidence", Double.toString(daoi.confidence));
            daoiJSON.put("coordinates", coordinates);
            occurrences.add(daoiJSON);
            if (!exist) {
                JSONObject occurency = new JSONObject();
                occurency.put("label", daoi.tag.toString());
                occurency.put("occurrences", occurrences);
                aoiArrayDAOI.add(occurency);
                aoiLabels.put(label, occurrences);
            }
        }
        jsonObject.put("detected_objects", aoiArrayDAOI);

        return jsonObject;
    }

    /**
     * Each info entry is matched to a rectangle by its position in the rectangles map's iteration
     * order. An entry is a four-value list, as from generateCoordinatesInfo, or null. USER
     * rectangles go to a flat "aois" array. Every other type goes to "detected_objects", grouped
     * by label as in updateJSONCoordinatesInfo, and each output entry is passed to the rectangle's
     * addTimeCoordinatesInfo.
     */
    public static JSONObject addJSONCoordinatesInfo(AOIObject.AOI_TYPE aoi_type, JSONObject obj, ArrayList info, HashMap<Long, AOIRectangle> rectangles) {
        if (aoi_type == AOIObject.AOI_TYPE.USER) {
            JSONArray aoiArray = new JSONArray();
            Iterator it = rectangles.entrySet().iterator();
            int fi = 0;
            while (it.hasNext()) {
                Map.Entry<Long, AOIRectangle> pair = (Map.Entry) it.next();
                JSONObject aoi = new JSONObject();
                JSONArray coordinates = new JSONArray();
                AOIRectangle aoiRectangle = pair.getValue();
                ArrayList fcoords = fi < info.size() ? (ArrayList) info.get(fi) : null;
                // The index advances before a possible skip, so a rectangle without coordinates
                // still uses up its slot and later entries stay aligned.
                fi++;
                // no coordinates for this rectangle (none recorded, or an empty one)
                if (fcoords == null)
                    continue;
                coordinates.add(fcoords.get(0).toString());
                coordinates.add(fcoords.get(1).toString());
                coordinates.add(fcoords.get(2).toString());
                coordinates.add(fcoords.get(3).toString());
                String label = aoiRectangle.getTag().toString();
                aoi.put("label", label);
                aoi.put("coordinates", coordinates);
                aoiRectangle.addTimeCoordinatesInfo(aoi);
                aoiArray.add(aoi);
            }
            obj.put("aois", aoiArray);
        } else {
            JSONArray daoiArray = new JSONArray();
            HashMap<String, JSONArray> aoiLabels = new HashMap<String, JSONArray>();
            int fi = 0;
            for (AOIRectangle aoiRectangle : rectangles.values()) {
                String label = aoiRectangle.getTag().toString();
                JSONArray occurrences = null;
                boolean exist = false;
                if (aoiLabels.get(label) == null) {
                    occurrences = new JSONArray();
                } else {
                    occurrences = aoiLabels.get(label);
                    exist = true;
                }
                JSONArray coordinates = new JSONArray();
                boolean useCoordsRelative = false;
                ArrayList coords = null;
                // For detections, a missing or null info entry does not drop the rectangle; it
                // falls back to the rectangle's stored relativeCorners instead.
                if (fi < info.size()) {
                    coords = (ArrayList) info.get(fi);
                    if (coords == null) {
                        useCoordsRelative = true;
                    }
                } else {
                    useCoordsRelative = true;
                }
                fi++;
                if (useCoordsRelative) {
                    // The fallback writes the Rectangle2D fields as x, y, width, height, the same
                    // four-slot shape as the info lists.
                    Rectangle2D.Double coordsRelative = aoiRectangle.relativeCorners;
                    coordinates.add(Double.toString(coordsRelative.x));
                    coordinates.add(Double.toString(coordsRelative.y));
                    coordinates.add(Double.toString(coordsRelative.width));
                    coordinates.add(Double.toString(coordsRelative.height));
                } else {
                    coordinates.add(coords.get(0).toString());
                    coordinates.add(coords.get(1).toString());
                    coordinates.add(coords.get(2).toString());
                    coordinates.add(coords.get(3).toString());
                }
                JSONObject daoi = new JSONObject();
                daoi.put("confidence", Double.toString(aoiRectangle.confidenceLevel));
                daoi.put("coordinates", coordinates);
                aoiRectangle.addTimeCoordinatesInfo(daoi);
                occurrences.add(daoi);
                if (!exist) {
                    JSONObject occurency = new JSONObject();
                    occurency.put("label", aoiRectangle.getTag().toString());
                    occurency.put("occurrences", occurrences);
                    daoiArray.add(occurency);
                    aoiLabels.put(label, occurrences);
                }
            }
            obj.put("detected_objects", daoiArray);
        }
        return obj;
    }

    /**
     * Returns corners relative to size, as [left, top, right, bottom] boxed Doubles: with size
     * 200x100 and rect (50, 20, 100, 40) it gives [0.25, 0.2, 0.75, 0.6]. A zero width or height
     * in size gives infinite or NaN values.
     */
    public static ArrayList generateCoordinatesInfo(Dimension size, Rectangle rect) {
        ArrayList info = new ArrayList();
        // An all-zero rectangle yields null, which addJSONCoordinatesInfo reads as "no
        // coordinates" for that slot.
        if ((rect.x == 0) && (rect.y == 0) && (rect.getWidth() == 0) && (rect.getHeight() == 0)) {
            return null;
        }
        double relativeTLCoordX = rect.x / size.getWidth();
        double relativeTLCoordY = rect.y / size.getHeight();
        double relativeBRCoordX = (rect.x + rect.getWidth()) / size.getWidth();
        double relativeBRCoordY = (rect.y + rect.getHeight()) / size.getHeight();
        info.add(relativeTLCoordX);
        info.add(relativeTLCoordY);
        info.add(relativeBRCoordX);
        info.add(relativeBRCoordY);

        return info;
    }

}
