/*
 * Holds the image-generation and object-detection settings in one lazily created shared instance,
 * guarded by a single static read-write lock. Getters take the read lock, while setters and bulk
 * updates take the write lock, so a reader never sees a half-applied setter or update. toHashMap
 * and toJson flatten the settings into keys prefixed "ig." and "od.", and update reads those same
 * keys back. save and load pass the object to PluginUtils under the name "default", and
 * getInstance runs load once when it first creates the instance.
 */
package de.melsalor.sidescan.imagegenerator;

import de.melsalor.gui.ActiveModelEditor;
import de.melsalor.gui.ModelClassesEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import pt.lsts.neptus.NeptusLog;
import pt.lsts.neptus.colormap.ColorMap;
import pt.lsts.neptus.colormap.ColorMapFactory;
import pt.lsts.neptus.plugins.NeptusProperty;
import pt.lsts.neptus.plugins.PluginUtils;

/**
 * Thread safe singleton for storing and sharing configuration variables.
 */
public class SharedConfig {

    /**
     * Every instance method shares this one lock, and because it is public and static, outside
     * code can hold it around direct access to the public fields. A thread may take the read lock
     * again while holding it, which toJson relies on when it calls toHashMap. A thread that holds
     * the read lock and then asks for the write lock waits forever.
     */
    public static ReadWriteLock accessLock = new ReentrantReadWriteLock();
    private static SharedConfig instance = null;

    /**
     * Synchronized on the class, so concurrent first calls create and load only one instance, and
     * later calls return it without reloading. The instance is assigned before load runs, so if
     * load throws, later calls return the object with its field defaults.
     */
    public synchronized static SharedConfig getInstance() {
        if (instance == null) {
            instance = new SharedConfig();
            instance.load();
        }
        return instance;
    }

    @NeptusProperty(name = "TVG Gain [dB/100m]", category = "Image Generator - Data Processing",
            userLevel = NeptusProperty.LEVEL.REGULAR,
            description = "Time-variable gain coefficient. Allows to compensate for signal strength loss, due to the sound attenuation in the water.")
    public double tvg = 0.0;

    @NeptusProperty(name = "Apply Speed Correction", category = "Image Generator - Data Processing")
    public boolean useSpeedCorrection = true;

    @NeptusProperty(name = "Apply Slant-Range Correction", category = "Image Generator - Data Processing")
    public boolean correctSlantRange = false;

    @NeptusProperty(name = "Normalization [%]", category = "Image Generator - Image Processing",
            userLevel = NeptusProperty.LEVEL.REGULAR,
            description = "The values are normalized in respect to the value (normalization constant), specified in percentage from the maximum possible value in the measurements. If the some value in the measured data is higher than normalization constant, it will be saturated to the maximum.")
    public double normalization = 100.0;

    @NeptusProperty(name = "Contrast", category = "Image Generator - Image Processing",
            userLevel = NeptusProperty.LEVEL.REGULAR,
            description = "Image contrast. The contrast will increase if greater than 1.0.")
    public double contrast = 1.0;

    @NeptusProperty(name = "Brightness", category = "Image Generator - Image Processing",
            userLevel = NeptusProperty.LEVEL.REGULAR,
            description = "Image brightness.")
    public double brightness = 0.0;

    @NeptusProperty(name = "Gamma Correction Coefficient", category = "Image Generator - Image Processing",
            userLevel = NeptusProperty.LEVEL.REGULAR,
            description = "Allows to highlight weak or strong reflection values. If it is greater than 1.0, it will highlight weaker values." +
                    "If it is less than 1.0, it will highlight stronger reflections.")
    public double gamma = 1.0;

    @NeptusProperty(name = "Color Map", category = "Image Generator - Image Processing",
            userLevel = NeptusProperty.LEVEL.REGULAR,
            description = "The color map to use.")
    public ColorMap colorMap = ColorMapFactory.createBronzeColormap();

    @NeptusProperty(name = "Model Classes", category = "Object Detection",
            editorClass = ModelClassesEditor.class,
            description = "The list of classes supported by the model and their parameters.")
    public ModelClasses modelClasses = new ModelClasses();

    @NeptusProperty(name = "Active Model", category = "Object Detection",
            editorClass = ActiveModelEditor.class,
            description = "The currently used model.")
    public String activeModel = "";
    public ArrayList<String> availableModelList = new ArrayList<>();

    /**
     * Like every getter here, it takes the read lock, returns the field and releases the lock in
     * finally, so many readers can run at once but none overlaps a write.
     */
    public double getTvg() {
        Lock readLock = accessLock.readLock();
        readLock.lock();
        try {
            return tvg;
        } finally {
            readLock.unlock();
        }
    }

    public boolean isUseSpeedCorrection() {
        Lock readLock = accessLock.readLock();
        readLock.lock();
        try {
            return useSpeedCorrection;
        } finally {
            readLock.unlock();
        }
    }

    public boolean isCorrectSlantRange() {
        Lock readLock = accessLock.readLock();
        readLock.lock();
        try {
            return correctSlantRange;
        } finally {
            readLock.unlock();
        }
    }

    public double getNormalization() {
        Lock readLock = accessLock.readLock();
        readLock.lock();
        try {
            return normalization;
        } finally {
            readLock.unlock();
        }
    }

    public double getContrast() {
        Lock readLock = accessLock.readLock();
        readLock.lock();
        try {
            return contrast;
        } finally {
            readLock.unlock();
        }
    }

    public double getBrightness() {
        Lock readLock = accessLock.readLock();
        readLock.lock();
        try {
            return brightness;
        } finally {
            readLock.unlock();
        }
    }

    public double getGamma() {
        Lock readLock = accessLock.readLock();
        readLock.lock();
        try {
            return gamma;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The lock covers only the read of the field, and the stored reference itself is returned.
     */
    public ColorMap getColorMap() {
        Lock readLock = accessLock.readLock();
        readLock.lock();
        try {
            return colorMap;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Builds a new ModelClasses from the shared one while the read lock is held, so construction
     * cannot overlap updateFromObjectDetectorInfo or update changing that object.
     */
    public ModelClasses getModelClasses() {
        Lock readLock = accessLock.readLock();
        readLock.lock();
        try {
            return new ModelClasses(modelClasses);
        } finally {
            readLock.unlock();
        }
    }

    public String getActiveModel() {
        Lock readLock = accessLock.readLock();
        readLock.lock();
        try {
            return activeModel;
        } finally {
            readLock.unlock();
        }
    }

    public void setActiveModel(String model) {
        Lock writeLock = accessLock.writeLock();
        writeLock.lock();
        try {
            activeModel = model;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns a new ArrayList, so callers can change the result without touching the shared list
     * and without the lock.
     */
    public ArrayList<String> getAvailableModelList() {
        Lock readLock = accessLock.readLock();
        readLock.lock();
        try {
            return new ArrayList<>(availableModelList);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Clears first, then copies every entry in order, duplicates included. A null list throws
     * after the clear, which leaves the shared list empty, and finally still releases the lock.
     */
    public void setAvailableModelList(List<String> list) {
        Lock writeLock = accessLock.writeLock();
        writeLock.lock();
        try {
            availableModelList.clear();
            for (String model: list)
                availableModelList.add(model);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Numbers and flags go in boxed, the color map goes in as its toString text, and the model
     * list is wrapped as an object whose "model_list" entry is the array, which is the shape
     * update unwraps.
     */
    public HashMap<String, Object> toHashMap() {
        Lock readLock = accessLock.readLock();
        readLock.lock();

        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("ig.tvg", tvg);
            hashMap.put("ig.speed_correction", useSpeedCorrection);
            hashMap.put("ig.slant_range_correction", correctSlantRange);

            hashMap.put("ig.normalization", normalization);
            hashMap.put("ig.contrast", contrast);
            hashMap.put("ig.brightness", brightness);
            hashMap.put("ig.gamma", gamma);
            hashMap.put("ig.color_map", colorMap.toString());

            hashMap.put("od.model_classes", modelClasses.toJson());

            JSONObject json = new JSONObject();
            JSONArray modelList = new JSONArray();
            for (String model: availableModelList)
                modelList.add(model);
            json.put("model_list", modelList);
            hashMap.put("od.model_list", json);
            hashMap.put("od.active_model", activeModel);
            return hashMap;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * json-simple's JSONObject is a HashMap, so this constructor copies the entries of the map
     * built by toHashMap.
     */
    public JSONObject toJson() {
        Lock readLock = accessLock.readLock();
        readLock.lock();
        try {
            return new JSONObject(toHashMap());
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Update model classes from object detector info.
     *
     * @param info Object detecor info.
     */
    public void updateFromObjectDetectorInfo(JSONObject info) {
        // Changes modelClasses in place under the write lock, so getModelClasses never builds its
        // copy mid-change.
        Lock writeLock = accessLock.writeLock();
        writeLock.lock();
        try {
            modelClasses.updateFromObjectDetectorInfo(info);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Update values from a hash map.
     *
     * @param hashMap map to update values from.
     * @param replace If true, the model classes and the available model list are replaced; otherwise the model classes are updated in place.
     */
    public void update(HashMap<String, Object> hashMap, boolean replace) {
        Lock writeLock = accessLock.writeLock();
        writeLock.lock();
        try {
            // Keys are applied in a fixed order and each one is optional, so a missing key leaves
            // its field unchanged. A cast such as (double) on an Object needs a Double, so an
            // Integer or Float value throws ClassCastException.
            if (hashMap.containsKey("ig.tvg"))
                tvg = (double) hashMap.get("ig.tvg");
            if (hashMap.containsKey("ig.speed_correction"))
                useSpeedCorrection = (boolean) hashMap.get("ig.speed_correction");
            if (hashMap.containsKey("ig.slant_range_correction"))
                correctSlantRange = (boolean) hashMap.get("ig.slant_range_correction");

            if (hashMap.containsKey("ig.normalization"))
                normalization = (double) hashMap.get("ig.normalization");
            if (hashMap.containsKey("ig.contrast"))
                contrast = (double) hashMap.get("ig.contrast");
            if (hashMap.containsKey("ig.brightness"))
                brightness = (double) hashMap.get("ig.brightness");
            if (hashMap.containsKey("ig.gamma"))
                gamma = (double) hashMap.get("ig.gamma");

            // The value must be a String name, which ColorMapFactory.getColorMapByName turns into
            // the color map.
            if (hashMap.containsKey("ig.color_map"))
                colorMap = ColorMapFactory.getColorMapByName((String) hashMap.get("ig.color_map"));

            // With replace set, fromJson builds a new ModelClasses that takes the place of the
            // current one. Without it, updateFromJson changes the current object in place. Either
            // way the value must be a Map.
            if (hashMap.containsKey("od.model_classes")) {
                if (replace) {
                    modelClasses = ModelClasses.fromJson(new JSONObject((Map) hashMap.get("od.model_classes")));
                } else {
                    modelClasses.updateFromJson(new JSONObject((Map) hashMap.get("od.model_classes")));
                }
            }
            // Applied whether or not replace is set, unlike the model list below.
            if (hashMap.containsKey("od.active_model"))
                activeModel = (String) hashMap.get("od.active_model");
            // The model list is taken only when replace is true. The value must be a Map whose
            // "model_list" entry is a JSONArray, and each element is stored by its toString.
            if (hashMap.containsKey("od.model_list") && replace) {
                JSONObject json = new JSONObject((Map) hashMap.get("od.model_list"));
                JSONArray modelList = (JSONArray) json.get("model_list");
                // If "model_list" is absent, the list is cleared here and then the loop throws,
                // which leaves the list empty.
                availableModelList.clear();
                for (Object o: modelList) {
                    availableModelList.add(o.toString());
                }
            }
        } catch (Exception e) {
            // A bad value stops the update at that key. For example, with {"ig.normalization":
            // 80.0, "ig.contrast": 2}, normalization becomes 80.0, but the Integer 2 cannot be
            // cast to double. Contrast, brightness, gamma and every later key are then skipped,
            // and the error is only logged, not thrown.
            NeptusLog.pub().error("Not all parameters could be updated: " + e.getMessage(), e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private SharedConfig() {
    }

    /**
     * Holds only the read lock, so readers can run during the save while writers wait until it
     * ends.
     */
    public void save() {
        Lock readLock = accessLock.readLock();
        readLock.lock();
        try {
            PluginUtils.saveProperties(this, "default");
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Takes the write lock because loading assigns the fields. getInstance calls it once while
     * holding the class monitor.
     */
    public void load() {
        Lock writeLock = accessLock.writeLock();
        writeLock.lock();
        try {
            PluginUtils.loadProperties(this, "default");
        } finally {
            writeLock.unlock();
        }
    }

}
