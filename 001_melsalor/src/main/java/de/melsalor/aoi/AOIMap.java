package de.melsalor.aoi;

import com.google.gson.Gson;

import de.melsalor.sidescan.SidescanLine;
import de.melsalor.sidescan.imagegenerator.message.AoiImageRequest;
import de.melsalor.sidescan.imagegenerator.message.IdImageRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import pt.lsts.neptus.NeptusLog;

/**
 * The default data object class that stores the AOI data in the AOIPanel.
 * It is a child of a HashMap.
 * */
@SuppressWarnings({"serial","rawtypes","restriction","unchecked"})
public class AOIMap extends HashMap {
    /**
     * The initial AOIObject from where this AOIMap is derived.
     * */
    public AOIObject initAOI = null;

    /**
     * The path to the JSON file of this AOIMap.
     * */
    private String jsonPath = "";

    /**
     * The path to the image file of this AOIMap.
     * */
    private String imagePath = "";

    /**
     * The JSONArray used to store the AOI coordinates.
     * */
    private JSONArray aoiArray = null;

    /**
     * The JSONArray used to store the detected objects coordinates.
     * */
    private JSONArray detectedArray = null;

    /**
     * The JSONObject used to store the tag information.
     * */
    private JSONObject tagsObject = null;

    /**
     * Whether the JSON layer has been parsed.
     * */
    private boolean parsed = false;

    /**
     * The name of this AOIMap. This is used as key when
     * storing it in the AOIDictionary.
     * */
    private String name = "";

    /**
     * List of the parsed detected objects coordinates and rectangle information in the JSON Layer.
     * */
    private ArrayList<AOIJSONUtil.AOIJSONObj> daois = new ArrayList<>();

    /**
     * List of the parsed AOI selection coordinates and rectangle information in the JSON Layer.
     * */
    private ArrayList<AOIJSONUtil.AOIJSONObj> aois = new ArrayList<>();

    /**
     * The directory where all resources should be stored.
     * */
    public String dirName = ".cache/aoi/";

    /**
     * AOIMap constructor. Initializes internal state and stores the AOIObject.
     * @param aoi The initial AOIObject from where this AOIMap is derived.
     * */
    public AOIMap(AOIObject aoi) {
        // This map is keyed by the AOIObject's name, and every copied file under
        // dirName/<yyyyMMdd>/raw/ is named after it.
        initAOI = aoi;
        name = initAOI.name;

        jsonPath = aoi.getJsonPath();
        imagePath = aoi.getRawImagePath();

        // The initial AOIObject is the first entry of this map, stored under its own name.
        put(aoi.getName(), aoi);
        // An empty raw image path means no raw image has been loaded yet. Any other value counts
        // as loaded.
        initAOI.rawImageLoaded = aoi.getRawImagePath().compareTo("") != 0;
        // The dictionary is persisted straight away so the new flag and paths survive.
        AOIDictionary.serialize();
    }

    public void setRawImageLoaded(boolean loaded) {
        // The flag lives on the shared AOIObject, not on this map, so it is serialized with the
        // dictionary.
        initAOI.rawImageLoaded = loaded;
        AOIDictionary.serialize();
    }
        
    public boolean isRAwImageLoaded() {
        return initAOI.rawImageLoaded;
    }

    /**
     * AOIMap constructor. Initializes the lists of AOIs and DAOIs.
     * @param aois Array of AOIJSONObj containing the coordinates and rectangle information
     * of the AOI selections found in the JSON Layer.
     * @param daois Array of AOIJsonObj containing the coordinates and rectangle information
     * of the detected objects found in the JSON Layer.
     * */
    public AOIMap(ArrayList<AOIJSONUtil.AOIJSONObj> aois, ArrayList<AOIJSONUtil.AOIJSONObj> daois) {
        // This form sets no initAOI, name or paths. With jsonPath empty, parseJson and
        // saveCoordinates return at once.
        this.aois = aois;
        this.daois = daois;
    }

    /**
     * Update internal state with the new path of the image and json file of this AOIMap.
     * @param imagePathUri The new incoming image path uri.
     * @param jsonPathUri The new incoming json path uri.
     * */
    public void setParams(String imagePathUri, String jsonPathUri) {
        try {
            File fileImage = new File(getFileName(imagePathUri)); 
            File fileJson = new File(getFileName(jsonPathUri));

            String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
            // Copies are named after this map, not the source file, in a per-day folder under
            // dirName.
            String copiedImagePath = dirName + dateString + "/raw/" + name + ".png";
            String copiedJSONPath = dirName + dateString + "/raw/" + name + ".json";
             
            File rawImgDirectory = getRawImageDirectory();
            if (!rawImgDirectory.isDirectory())
                if (!rawImgDirectory.mkdirs()) {
                    NeptusLog.pub().error("Could not create screenshot directory: " + rawImgDirectory);
                    // When the folder cannot be created, nothing is copied and the current paths
                    // are kept.
                    return;
                }

            File imageFile = new File(copiedImagePath);
            File jsonFile = new File(copiedJSONPath);

            AOIJSONUtil.copyFileUsingStream(fileImage, imageFile);
            AOIJSONUtil.copyFileUsingStream(fileJson, jsonFile);

            // The AOIObject and this map both switch to the copied files, and the dictionary entry
            // is refreshed so it matches.
            initAOI.imagePath = copiedImagePath;
            initAOI.jsonPath = copiedJSONPath;

            imagePath = copiedImagePath;
            jsonPath = copiedJSONPath;

            AOIDictionary.put(name, initAOI);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Adds a new AOI to the pre-existing list.
     * @param obj The new AOI to add to the list.
     * */
    public void addAOI(AOIJSONUtil.AOIJSONObj obj) {
        aois.add(obj);
    }

    /**
     * Removes an AOI or DAOI from the pre-existing list.
     * @param obj The AOIJSONObj to remove.
     * */
    public void removeAOI(AOIJSONUtil.AOIJSONObj obj) {
        // Only type "daoi" goes to the detected list. Any other type is taken as a user AOI.
        if (obj.type.compareTo("daoi") == 0)
            daois.remove(obj);
        else
            aois.remove(obj);
    }

    public BufferedImage loadRawImage() {
        return loadRawImage(imagePath);
    }

    private BufferedImage loadRawImage(String path) {
        BufferedImage rawImage = null;
        try {
            // A missing or unreadable file makes ImageIO throw an IOException, which leads to the
            // placeholder fallback.
            rawImage = ImageIO.read(new File(path));
        } catch (IndexOutOfBoundsException | IOException e) {
            // If createDefaultImage succeeds, null is still returned from this call and the
            // placeholder copy is read on a later call. If it fails, imagePath may now name the
            // bundled no-image file, and that file is read instead.
            if (!createDefaultImage()) {
                if (imagePath.compareTo("") == 0)
                    return rawImage;
                else
                    try {
                        rawImage = ImageIO.read(new File(imagePath));
                    } catch (IOException ioexception) {
                    }
            }
        }
        return rawImage;
    }

    /**
     * Used to reset the state of this AOIMap.
     * */
    public void clearRawImageFile() {
        // Resetting parsed lets the next parseJson read a newly set layer. The cached lists and
        // initAOI are left as they are.
        imagePath = "";
        jsonPath = "";
        parsed = false;
    }

    /**
     * Returns a File object for the current imagePath.
     * @return File The File object of the current image path.
     * */
    public File getRawImageFile() {
        return new File(imagePath);
    }

    /**
     * Parse the JSON layer. We only want to run it once.
     * Once we run it, parsed will be set to true.
     * */
    @SuppressWarnings({"deprecation","resource"})
    public void parseJson() {
        // The layer is parsed at most once until clearRawImageFile. An empty path means there is
        // no layer yet.
        if (parsed) return;
        if (jsonPath.compareTo("") == 0) return;

        JSONParser jsonParser = new JSONParser();
        try (FileReader reader = new FileReader(jsonPath)) {
            JSONObject jsonObject = (JSONObject) jsonParser.parse(reader);

             // A missing key yields null. getDetectedObjectsCoordinates turns a null array into an
             // empty list.
             tagsObject = (JSONObject) jsonObject.get("tags");
            
             aoiArray = (JSONArray) jsonObject.get("aois");
            
             detectedArray = (JSONArray)jsonObject.get("detected_objects");

             // Both lists are replaced by the file content, which drops any AOIs added with addAOI
             // before parsing.
             daois = getDetectedObjectsCoordinates();
             aois = getAOICoordinates();

            // This is set only after the whole parse succeeds. A ParseException or IOException
            // leaves it false, so the next call retries.
            parsed = true;
        } catch (FileNotFoundException ex) {
            // When no layer file exists, a default one is built. It is written and parsed inside
            // createDefaultJSON, then the dictionary entry is updated with the new paths.
            createDefaultJSON();
            initAOI.imagePath = imagePath;
            initAOI.jsonPath = jsonPath;
            AOIDictionary.put(name, initAOI);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * <p>
     * Creates a default image for this AOIMap. This is done because when we start a new AOIMap we do not have a raw image,
     * so we need to use a place holder image.
     * </p>
     * <p>
     * See {@link AOIObject#saveScreenshotPlaceHolder(BufferedImage, double, String)} for more information.
     * </p>
     * @return boolean If the image was created or not.
     * */
    public boolean createDefaultImage() {
        String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The placeholder screenshot is copied to the same per-day raw folder that setParams uses.
        String dst = dirName + dateString + "/raw/" + name + ".png";

        String placeHolder = initAOI.placeHolderImage;
        File rawImgDirectory = getRawImageDirectory();
        if (!rawImgDirectory.isDirectory())
            if (!rawImgDirectory.mkdirs()) {
                NeptusLog.pub().error("Could not create screenshot directory: " + rawImgDirectory);
                return false;
            }

        try {
            if (placeHolder == null || placeHolder.compareTo("") == 0 || new File(placeHolder) == null || new File(dst) == null) {
                // Without a placeholder, the bundled no-image file is shown and false tells
                // callers that no raw copy exists.
                imagePath = "src/images/melsalor/no_image_loaded.png";
                return false;
            } else if (!AOIJSONUtil.copyFileUsingStream(new File(placeHolder), new File(dst))) {
                imagePath = "src/images/melsalor/no_image_loaded.png";
                return false;
            }
            // imagePath must point at the copy before createDefaultJSON runs, because that method
            // reads the image through loadRawImage.
            imagePath = dst;
            createDefaultJSON();
            initAOI.imagePath = imagePath;
            initAOI.jsonPath = jsonPath;
            AOIDictionary.put(name, initAOI);

        } catch (IOException ioException) {
            ioException.printStackTrace();
            imagePath = "src/images/melsalor/no_image_loaded.png";
            return false;
        }
        return true;
    }
    
    public File getRawImageDirectory() {
       String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
       return Paths.get(dirName, dateString, "raw").toFile();
    }
    
    /**
     * Utility function to change a file uri to a file path.
     * @param path File Uri to replace.
     * @return String The file path.
     * */
    public static String getFileName(String path) {
        return path.replace("file://", "");
    }

    /**
     * Updates the JSON layer with the new incoming coordinates.
     * @param aoisLocal Array of AOIJsonObj to store in the JSON Layer.
     * */
    public void saveCoordinates(ArrayList<AOIJSONUtil.AOIJSONObj> aoisLocal) {
        // Without a layer path there is nothing to update.
        if (jsonPath.compareTo("") == 0) return;
        JSONParser jsonParser = new JSONParser();
        // The file on disk is read again so that coordinates are merged into its current content
        // rather than into the cached objects.
        try (FileReader reader = new FileReader(jsonPath)) {
            JSONObject jsonObject = (JSONObject) jsonParser.parse(reader);

            JSONObject editedJsonObj = AOIJSONUtil.updateJSONCoordinatesInfo(jsonObject, aoisLocal);

            Gson gson = new Gson();
            String resultingJson =  gson.toJson(editedJsonObj);
            // The cached tags and arrays used by getJSONInfoString are refreshed. The aois and
            // daois lists are not rebuilt here.
            tagsObject = (JSONObject) editedJsonObj.get("tags");
            aoiArray = (JSONArray) editedJsonObj.get("aois");
            detectedArray = (JSONArray)editedJsonObj.get("detected_objects");

            File dstFile = new File(jsonPath);
            // This overload writes with the platform default charset.
            FileUtils.writeStringToFile(dstFile, resultingJson);
                                    
        } catch (FileNotFoundException ex) {
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a default JSON layer with the coordinates provided by the initial AOIObject.
     * */
    public boolean createDefaultJSON() {
            String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String dst = dirName + dateString + "/raw/" + name + ".json";

            File rawImgDirectory = getRawImageDirectory();
            if (!rawImgDirectory.isDirectory())
                if (!rawImgDirectory.mkdirs()) {
                    NeptusLog.pub().error("Could not create screenshot directory: " + rawImgDirectory);
                    return false;
                }

            try {
                File dstFile = new File(dst);

                JSONObject jObject = new JSONObject();

                // Without a loadable raw image, a placeholder is created instead and no layer is
                // written.
                BufferedImage loadRawImage = loadRawImage();

                
                ArrayList<ArrayList> coordinatesInfo = new ArrayList<>();
                HashMap<Long, AOIRectangle> aoisRects = new HashMap<>();

                if (loadRawImage == null) {
                    createDefaultImage();
                    return false;
                }
                else if (initAOI.aoi_type == AOIObject.AOI_TYPE.DETECTED_ALG) {
                    // A DETECTED_ALG AOI carries all its rectangles. A USER AOI has a single one,
                    // keyed by its line timestamp. Any other type gives empty coordinates and
                    // rectangles.
                    DAOIObject daoi = (DAOIObject)initAOI;
                    coordinatesInfo = daoi.defaultCoordinatesInfo;
                    aoisRects = daoi.getAOIRectangles();
                }
                else if (initAOI.aoi_type == AOIObject.AOI_TYPE.USER) {
                    UAOIObject uaoi = (UAOIObject)initAOI;
                    coordinatesInfo = uaoi.defaultCoordinatesInfo;

                    AOIRectangle aoiRectangle = uaoi.getAOIRectangle(); 
                    aoisRects.put(aoiRectangle.getLineTimestamp(), aoiRectangle);
                }
                    

                JSONObject editedJsonObj = AOIJSONUtil.addJSONCoordinatesInfo(initAOI.aoi_type, jObject, coordinatesInfo, aoisRects);

                if (editedJsonObj == null) return false;

                Gson gson = new Gson();
                String resultingJson =  gson.toJson(editedJsonObj);
                FileUtils.writeStringToFile(dstFile, resultingJson);
                // The path is stored as absolute before parsing. parseJson only reloads when
                // parsed is false.
                jsonPath = dstFile.getAbsolutePath();
                parseJson();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        return true;
    }
    
    public ArrayList<AOIJSONUtil.AOIJSONObj> getDetectedAOI() {
        return daois;
    }
    
    public ArrayList<AOIJSONUtil.AOIJSONObj> getUserSelectedAOI() {
        return aois;
    }

    /**
     * Outputs the information of this AOIMap in a readable HTML format.
     * @return String The string containing the HTML formatted JSON data.
     * */
    public String getJSONInfoString() {
        // The sections come from the cached objects filled by parseJson or saveCoordinates.
        if (jsonPath.compareTo("") == 0) return "Error, no Json Info";

        String info = "<div style=\"font-family:'Courier New';font-size:8px\">";
        String jsonString = null;

        info += "<h2 style=\"font-size:10px\">Tags</h2>";
        info = AOIJSONUtil.iterate_json(tagsObject, "", info);

        info += "<br>" + "<hr style=\"height:2px;border-width:0;color:gray;background-color:gray\">";

        info += "<br><h2 style=\"font-size:10px\">Detected objects</h2>";
        info = AOIJSONUtil.iterate_json(detectedArray, "", info);

        info += "<br>" + "<hr style=\"height:2px;border-width:0;color:gray;background-color:gray\">";

        info += "<br><h2 style=\"font-size:10px\">Areas of interest</h2>";
        info = AOIJSONUtil.iterate_json(aoiArray, "", info);

        info += "</div>";
        return info;
    }

    /**
     * Gets the coordinates information of the detected objects found within the JSON Layer.
     * @return ArrayList<AOIJSONObj> The coordinates information of the detected objects.
     * */
    private ArrayList<AOIJSONUtil.AOIJSONObj> getDetectedObjectsCoordinates() {
        if (detectedArray == null) return new ArrayList<>();

        return AOIJSONUtil.getDetectedObjectsCoordinates(detectedArray);
    }

    /**
     * Gets the coordinates information of the AOIs found within the JSON Layer.
     * @return ArrayList<AOIJSONObj> The coordinates information of the user aois.
     * */
    private ArrayList<AOIJSONUtil.AOIJSONObj> getAOICoordinates() {
        return AOIJSONUtil.getAOICoordinates(initAOI, aoiArray);
    }

    public String getName() {
        return name;
    }
    
    // Holds exactly one of the two request kinds. getRequestId gives -1 only if neither is set.
    public class GetDataImageRequest {
        private IdImageRequest idImageRequest = null;
        private AoiImageRequest aoiImageRequest = null;
        
        public GetDataImageRequest(IdImageRequest idImageRequest) {
            this.idImageRequest = idImageRequest;
        }
        
        public GetDataImageRequest(AoiImageRequest aoiImageRequest) {
            this.aoiImageRequest = aoiImageRequest;
        }
        
        public long getRequestId() {
            if (aoiImageRequest != null)
                return aoiImageRequest.getRequestId();
            else if (idImageRequest != null)
                return idImageRequest.getRequestId();
            return -1;
        }
    }
    
    public GetDataImageRequest registerGetDataImageMakerEventID() {
        // A USER AOI without a remote name is requested by its geo rectangle and tag. With a
        // remote name it is requested by that id. Every other AOI is requested by this map's name.
        if (initAOI != null && initAOI.aoi_type == AOIObject.AOI_TYPE.USER) {
            UAOIObject uai = (UAOIObject)initAOI;
            ArrayList<Long> coordinates = uai.aoiRectangle.getRectanglePosition();
            ArrayList<Double> geoCoordinates = uai.aoiRectangle.getGeoRectanglePosition();
            SidescanLine.SidescanPoint.GeoRectangle geoCorners = new SidescanLine.SidescanPoint.GeoRectangle(coordinates, geoCoordinates);
            if (uai.remoteName == null || uai.remoteName.compareTo("") == 0) {
                AoiImageRequest ev = new AoiImageRequest(AOIEventMap.getId(), geoCorners, uai.getTag());
                // Registering this map with AOIEventMap lets the reply be matched back to it.
                AOIEventMap.add_to_hash(this);
                return new GetDataImageRequest(ev);
            }
            else {
                IdImageRequest ev = new IdImageRequest(AOIEventMap.getId(), uai.remoteName);
                AOIEventMap.add_to_hash(this);
                return new GetDataImageRequest(ev);
            }

        }
        else {
                IdImageRequest ev = new IdImageRequest(AOIEventMap.getId(), name);
                AOIEventMap.add_to_hash(this);
                return new GetDataImageRequest(ev);
        }
    }
    
    private void postEvent(GetDataImageRequest getDataEv) {
        // The AOI request is posted when present, otherwise the id request.
        if (getDataEv.aoiImageRequest != null)
            AOIBus.INSTANCE.getBus().post(getDataEv.aoiImageRequest);
        else
            AOIBus.INSTANCE.getBus().post(getDataEv.idImageRequest);
    }
    
    public void post(GetDataImageRequest getDataEv) {
        postEvent(getDataEv);
    }
    
    public long registerGetDataImageMakerEvent() {
        GetDataImageRequest getDataEv = registerGetDataImageMakerEventID();
        postEvent(getDataEv);
        
        // The id is read from AOIEventMap after posting, not taken from the request that was sent.
        return AOIEventMap.getId();
    }
}
