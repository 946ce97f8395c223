package de.melsalor.aoi;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import pt.lsts.neptus.NeptusLog;

/**
 * An abstract representation of a different type of AOI objects i.e. Detected objects found from
 * the Detection Algorithm, and user selected objects from the side-scan map panel or the side-scan 
 * waterfall panel. This class has 2 child classes. {@link DAOIObject} and {@link UAOIObject}.
 * */
@SuppressWarnings("serial")
public abstract class AOIObject implements Serializable {

   /**
    * The serialVersionUID is used to check against to make sure that the
    * object being deserialized is compatible with this class.
    * */
   public static final long serialVersionUID = 2L;
   
   /**
    * The possible rectangle types.
    * <ul>
    * <ul>DEFAULT: The original rectangle fit based on the position and size of the waterfall image(allows to
    * be user to re-position the rectangle selection within the size of the waterfall image).</ul>
    * <ul>RESIZED: Default, but this size has been changed by the user.</ul>
    * </ul>
    * */
    public enum RECT_TYPE {
        /**
         * DEFAULT is the fit to the waterfall image. RESIZED marks a size the user changed.
         */
        DEFAULT, RESIZED
    }
    /**
     * The possible AOI types.
     * <ul>
     * <ul>USER: Rectangle selection was made by the user in the side scan panel or in the waterfall panel.</ul>
     * <ul>DETECTED_ALG: Rectangle selection that was originated by the detection algorithm.</ul>
     * </ul>
     * */
    public static enum AOI_TYPE {
        USER, DETECTED_ALG
    }

    protected int MAX_THUMB_WIDTH = 300;
    protected int MAX_THUMB_HEIGHT = 120;

    protected String vehicleID = "";
    protected JPanel panel = null;

    /**
     * The base directory for all files created by the AOI Panel..etc.
     * */
    protected String dirName = ".cache/aoi/";

    /**
     * The path to the image of this AOI Object.
     * */
    public String imagePath = "";

    /**
     * The path to the JSON Layer of this AOI Object.
     * */
    public String jsonPath = "";

    /**
     * The path to the screenshot of this AOI path. This is a
     * place holder image used when we do not have a proper image
     * to load for this AOI object.
     * */
    public String placeHolderImage = "";
    
    /**
     * Set through setRange. No method of this class reads it.
     */
    protected double range;

    /**
     * The name of this AOI Object. This is used internally throughout
     * the AOI Manager.
     * */
    public String name = "";

    /**
     * setParams sets this from the image file name minus ".png". When non-empty, AOIMap requests
     * images by this id instead of by rectangle.
     */
    public String remoteName = "";
    
    /**
     * The AOI Object type.
     * @see AOI_TYPE
     * */
    public AOI_TYPE aoi_type = null;

    /**
     * The coordinates of a detected object or a user selected object
     * found before even performing the rescale with the waterfall panel size.
     *
     * */
     public ArrayList<ArrayList> defaultCoordinatesInfo = new ArrayList<>();

    /**
     * Whether the raw image of this AOIObject has been loaded.
     * */
     public boolean rawImageLoaded = false;
    /**
     * Sets the range for the aoi.
     * */
    public void setRange(double range) {
        // Stored as given, with no range check.
        this.range = range;
    }
    
    public void setVehicleID(String vehicleID) {
        this.vehicleID = vehicleID;
    }
    
    public String getVehicleID() {
        return vehicleID;
    }

    /**
     * Utility class that encapsulates the AOIObject and the AOITreeObject when
     * removing information from the tree.
     * */
    public class RemovedAOIObject {
        /**
         * The current removed AOI.
         * */
        public AOIObject aoiObject;

        /**
         * The leaf that has been removed from the tree.
         * */
        public AOITreeObject aoiTreeObject;

        public RemovedAOIObject(AOIObject aoiObject, AOITreeObject aoiTreeObject) {
            this.aoiObject = aoiObject;
            this.aoiTreeObject = aoiTreeObject;
        }
    } 

    /**
     * Registers an event with the {@link AOIBus#INSTANCE} object.
     * @param {@link AOIEvent.EVENT} event The event type to be fired.
     * */
    public void registerEvent(AOIEvent.EVENT event) {
        registerEvent(event, this);
    }

    /**
     * Registers an event with the {@link AOIBus#INSTANCE} object.
     * @param {@link AOIEvent.EVENT} event The event type to be fired.
     * @param Object obj The object that will be contained within the {@link AOIEvent}.
     * */
    public void registerEvent(AOIEvent.EVENT event, Object obj) {
        AOIEvent ev = new AOIEvent(event, obj);
        AOIBus.INSTANCE.getBus().post(ev);
    }
    
    /**
     * Gets the raw image path of this AOIObject.
     * @return String The path to the raw image path.
     * */
    public String getRawImagePath() {
        return imagePath;
    }

    /**
     * Gets the path to the json layer of this AOIObject.
     * @return String The path to the json layer.
     * */
    public String getJsonPath() {
        return jsonPath;
    }

    /**
     * Gets the name of this AOIObject.
     * @return The name of the AOI Object. The name is used in the AOI Manager internally.
     * */
    public String getName() {
        return name;
    }

    /**
     * Registers either an AOI added event or a DAOI added event depending on the type of this
     * AOIObject.
     * */
    public void registerAddEvent() {
        // When aoi_type is null, no event is posted.
        if (aoi_type == AOI_TYPE.USER) {
            registerEvent(AOIEvent.EVENT.UAOI_ADDED);
        } else if (aoi_type == AOI_TYPE.DETECTED_ALG) {
            registerEvent(AOIEvent.EVENT.DAOI_ADDED);
        }
    }

    /**
     * <p>
     * Registers either an AOI removed event or a DAOI removed event depending on the type of this
     * AOIObject.
     * </p>
     * <p>
     * {@link RemovedAOIObject} is used to as the object to pass wthin the event.
     * </p>
     * @param {@link AOITreeObject} aoiTreeObject The tree object that needs to be removed.
     * */
    public void registerRemoveEvent(AOITreeObject aoiTreeObject) {
        // The wrapper is built even when aoi_type matches neither branch and nothing is posted.
        RemovedAOIObject removeAOIObject = new RemovedAOIObject(this, aoiTreeObject);

        if (aoi_type == AOI_TYPE.USER) {
            registerEvent(AOIEvent.EVENT.UAOI_REMOVED, removeAOIObject);
        } else if (aoi_type == AOI_TYPE.DETECTED_ALG) {
            registerEvent(AOIEvent.EVENT.DAOI_REMOVED, removeAOIObject);
        }
    }
    
    /**
     * Returns a File object to the thumbnail directory of this AOIObject, one directory per day.
     * @return File The image File object directory of this AOIObject.
     * */
    public File getThumbnailDirectory() {
       // Thumbnails go in a per-day folder, dirName/<yyyyMMdd>. Raw images use its "raw"
       // subfolder.
       String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
       return Paths.get(dirName, dateString).toFile();
    }

    /**
     * Obtain the tag of this AOIObject.
     * @return String The tag contained.
     * */
    abstract public String getTag();

    /**
     * Returns the image path where the thumbnail is stored.
     * @return String The image path.
     * */
    abstract public String getThumbNailPath();

    /**
     *  Sets a new tag in the tag information of this AOIObject.
     *  @param String tag The new tag to set as the new tag information.
     *  */
    abstract public void setTag(String tag);
    
    abstract public void registerGetDataImageMakerEvent();

    /**
     * <p>
     * Utility function to make sure that the rectangle fits within the bounds of the raw image.
     * </p>
     * @param screenshotImage The raw screenshot image.
     * @param aoiRectangle The rectangle information based on the rendered JPanel size.
     * @param scale The scale of the raw image rendered vs the waterfall image size.
     * @return Rectangle A rectangle that fits inside the image bounds.
     * @see AOIMap
     * */
    protected Rectangle getBounds(BufferedImage screenshotImage, AOIRectangle aoiRectangle, double scale) {
        Rectangle rect = aoiRectangle.getRectangle();
        // Casting truncates toward zero. For example, rect (100,20,200,50) at scale 1.5 becomes
        // (150,30,300,75).
        Rectangle scaledRect = new Rectangle((int) (rect.x * scale), (int) (rect.y * scale), (int) (rect.getWidth() * scale), (int) (rect.getHeight() * scale));

        // Each origin is clamped into [0, image size], then the extent is trimmed to the image
        // edge. For a 400 px wide image, x=150 with width 300 becomes width 250. An origin equal
        // to the edge gives size 0.
        if (scaledRect.getX() < 0)
            scaledRect.x = 0;
        if (scaledRect.getX() > screenshotImage.getWidth())
            scaledRect.x = screenshotImage.getWidth();
        if (scaledRect.x + scaledRect.getWidth() > screenshotImage.getWidth()) {
            scaledRect.width = screenshotImage.getWidth() - scaledRect.x;
        }

        if (scaledRect.getY() < 0)
            scaledRect.y = 0;
        if (scaledRect.getY() > screenshotImage.getHeight())
            scaledRect.y = screenshotImage.getHeight();
        if (scaledRect.y + scaledRect.getHeight() > screenshotImage.getHeight()) {
            scaledRect.height = screenshotImage.getHeight() - scaledRect.y;
        }

        return scaledRect;
    }

    /**
     * Update internal state with the new path of the image and json file of this AOIObject. The remote name
     * is taken from the file name of the image URI provided.
     * @param imagePathUri The new incoming image path uri.
     * @param jsonPathUri The new incoming json path uri.
     * */
    public void setParams(String imagePathUri, String jsonPathUri) {
        try {
            File fileImage = new File(getFileName(imagePathUri));
            File fileJson = new File(getFileName(jsonPathUri));

            // Every ".png" in the name is removed, so "scan_01.png" gives "scan_01".
            remoteName = fileImage.getName().replace(".png", "");
            String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
            // The copies are named after this object, not the source file, in the per-day raw
            // folder.
            String copiedImagePath = dirName + dateString + "/raw/" + name + ".png";
            String copiedJSONPath = dirName + dateString + "/raw/" + name + ".json";
            
            File rawImgDirectory = getRawImageDirectory();
            if (!rawImgDirectory.isDirectory())
                if (!rawImgDirectory.mkdirs()) {
                    NeptusLog.pub().error("Could not create screenshot directory: " + rawImgDirectory);
                    return;
                }

            File imageFile = new File(copiedImagePath);
            File jsonFile = new File(copiedJSONPath);

            // Paths switch only after both copies finish. An IOException leaves the old paths in
            // place.
            AOIJSONUtil.copyFileUsingStream(fileImage, imageFile);
            AOIJSONUtil.copyFileUsingStream(fileJson, jsonFile);
            
            imagePath = copiedImagePath;
            jsonPath = copiedJSONPath;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public File getRawImageDirectory() {
       String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
       return Paths.get(dirName, dateString, "raw").toFile();
    }
    
    /**
     * Utility function to change a file uri to a file path. This implementation
     * is still a bit "funky" in the sense that a proper decoding might need to be
     * taken into consideration.
     * @param path File Uri to replace.
     * @return String The file path.
     * */
    public static String getFileName(String path) {
        return path.replace("file://", "");
    }
    
    public void removeScreenshotPlaceHolder(BufferedImage screenshotImage, String dir) {
        File screenshotFile = Paths.get(dir, name + "_placeHolder.png").toFile();
        // Deletes the file written by saveScreenshotPlaceHolder. A missing file causes no
        // exception.
        screenshotFile.delete();
    }
    
    /**
     * <p>
     * Saves the given screenshot as a place holder image to be used when the user does not
     * provide us with an image.
     * </p>
     * @param screenshotImage The screenshot taken at the moment.
     * @param scale The scale of the screenshot taken at said panel.
     * @param dir The directory where the place holder image is written.
     * */
    public void saveScreenshotPlaceHolder(BufferedImage screenshotImage, double scale, String dir) {
        int screenshotWidth = screenshotImage.getWidth();
        // Redrawing into TYPE_INT_RGB drops any alpha channel, so the PNG is written opaque.
        BufferedImage resultImage = new BufferedImage(screenshotWidth, screenshotImage.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = (Graphics2D) resultImage.getGraphics();
        g.drawImage(screenshotImage, 0, 0, null);

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        try {
            File screenshotFile = Paths.get(dir, name + "_placeHolder.png").toFile();
            ImageIO.write(resultImage, "png", screenshotFile);
            // The absolute path lets AOIMap.createDefaultImage copy the placeholder from any
            // working directory. It is set only after a successful write.
            placeHolderImage = screenshotFile.getAbsolutePath();
        } catch (IOException ioe) {
            NeptusLog.pub().warn("could not save screenshot", ioe);
        }
    }
}
