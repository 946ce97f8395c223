/*
 * Keeps one process-wide map of detections in static state and mirrors it to a serialized file
 * under dirName. Every accessor first runs init once, which fixes a day-dated file name, creates a
 * dated raw directory and loads the file into the map. put and remove change the map and then
 * rewrite the whole file. setFileName switches to another file and reloads from it.
 */
package de.melsalor.aoi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;

import pt.lsts.neptus.NeptusLog;

public class AOIDictionary {
    public static final long serialVersionUID = 2;
    public static String dirName = ".cache/aoi/";
    private static String fileName = "detections.ser";
    /**
     * Loaded entries are copied into this same instance, so a reference from getTable stays valid
     * across reloads.
     */
    private static Hashtable table = new Hashtable();
    private static boolean initialized = false;
    public static boolean isUsedInRealTime = false;

    public static void createDir() {
        SimpleDateFormat shem = new SimpleDateFormat("yyyyMMdd");
        String dateName = shem.format(new Date());
        File dir = Paths.get(dirName, dateName, "raw").toFile();

        if (!dir.isDirectory() && !dir.mkdirs()) {
            NeptusLog.pub().error("Could not create screenshot directory: " + dir);
            return;
        }
    }

    public static void setUsedRealtime(boolean isRealTime) {
        isUsedInRealTime = isRealTime;
    }

    public static void setFileName(String newFname) {
        // Initializing first matters: a later init would run initDir and overwrite the file name
        // set here.
        if (!initialized)
            init();
        fileName = newFname;
        open();
    }

    public static void open() {
        Hashtable<String, AOIObject> dicL = deserialize();

        if (dicL != null) {
            // Cleared only once a read succeeded; a missing file leaves the current entries in
            // place.
            table.clear();
            Set<String> keys = dicL.keySet();
            for (String key: keys) {
                table.put(key, dicL.get(key));
            }
        } else if (existFile(dirName + fileName)) {
            // unreadable (corrupt, or of another class version): kept aside, else the next put would overwrite it
            File kept = new File(dirName + fileName + ".unreadable");
            new File(dirName + fileName).renameTo(kept);
            NeptusLog.pub().error("Could not read the detections dictionary, it is kept as " + kept);
        }
    }

    public static void initDir() {
        if (initialized)
            return;

        // log by date of the day
        SimpleDateFormat shem = new SimpleDateFormat("yyyy-MM-dd");
        String dateName = shem.format(new Date()).toString();
        dirName = ".cache/aoi/";
        // The name is fixed at the first init, so a session running past midnight keeps writing
        // the previous day's file.
        fileName = "detections_" + dateName + ".ser";
    }

    public static void init() {
        initDir();
        // Set before open, because open reaches deserialize, whose own initialized check would
        // otherwise call init again without end.
        initialized = true;
        createDir();
        open();
    }

    public static Hashtable getTable() {
        if (!initialized)
            init();

        // The live map is returned; changes made through it reach the file only at the next put or
        // remove.
        return table;
    }

    public static synchronized Object remove(Object key) {
        if (!initialized)
            init();

        Object p = table.remove(key);
        serialize();
        return p;
    }

    public static synchronized Object put(Object key, Object value) {
        if (!initialized)
            init();

        // Hashtable rejects a null key or value with NullPointerException, before anything is
        // written.
        Object obj = table.put(key, value);
        serialize();
        return obj;
    }

    public static boolean existFile(String filepath) {
        // NOFOLLOW_LINKS makes a symbolic link count as existing even when its target is gone.
        return Files.exists(Paths.get(filepath), LinkOption.NOFOLLOW_LINKS);
    }

    public static Hashtable<String, AOIObject> deserialize() {
        if (!initialized)
            init();

        return (Hashtable<String, AOIObject>) deserialize(dirName + fileName);
    }

    public static Object deserialize(String fileName) {
        if (!initialized)
            init();

        if (!existFile(fileName))
            return null;

        Object obj = null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName))) {
            obj = in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            // Read failures are only printed; the caller then sees null, as for a missing file.
            ex.printStackTrace();
        }

        return obj;
    }

    public static void serialize() {
        if (!initialized)
            init();

        File directory = new File(dirName);
        if(!directory.exists()){
            directory.mkdir();
        }

        try (FileOutputStream fout = new FileOutputStream(dirName + fileName);
                ObjectOutputStream out = new ObjectOutputStream(fout);) {
            out.writeObject(table);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
