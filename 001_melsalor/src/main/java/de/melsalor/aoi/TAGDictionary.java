/*
 * Keeps one process-wide map from tag names to their TYPE, loaded from and saved to a serialized
 * file under .cache/aoi/ named after the current date. Most entry points run init on first use;
 * init sets the directory and file name, creates the directory and loads the map through open. add
 * and remove then rewrite the whole file and post a TAGEvent on the AOIBus. When no usable file is
 * found, the map is seeded from initTags and saved, so defaults must be put in initTags before the
 * first use.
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
import java.util.HashMap;

import pt.lsts.neptus.NeptusLog;

/** Static tag dictionary, persisted to disk. Posts a TAGEvent on the AOI bus when a tag is added or removed.
 *
 */
public class TAGDictionary {
    public static final long serialVersionUID = 2l;

    public static enum TYPE {
        user, detector
    }

    /**
     * Live map; tags() returns it directly, so changes made through it are neither saved nor
     * announced.
     */
    public static HashMap<String, TYPE> tags = new HashMap<>();
    static private boolean initialized = false;

    public static String dirName = ".cache";
    private static String fileName = "tags.ser";

    /**
     * Defaults copied into tags whenever open finds no readable file or only an empty map.
     */
    public static HashMap<String, TYPE> initTags = new HashMap<>();

    /**
     * Makes a dated raw folder under dirName; mkdirs also creates dirName itself, which serialize
     * writes into.
     */
    public static void createDir() {
        String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File dir = Paths.get(dirName, dateString, "raw").toFile();
        if ( !dir.isDirectory() && !dir.mkdirs()) {
            NeptusLog.pub().error("Could not create screenshot directory: " + dir);
        }
    }

    /**
     * init runs first and loads the default dated file, then the new name is loaded from the same
     * directory. If that file is missing, the entries already loaded stay in the map and are saved
     * under the new name.
     */
    public static void setFileName(String fileName) {
        if (!initialized)
            init();
        TAGDictionary.fileName = fileName;
        open();
    }

    private static void init() {
        // Set before the calls below, because deserialize and serialize, reached through open,
        // check this flag and would otherwise call init again.
        initialized = true;

        SimpleDateFormat dateFormatName = new SimpleDateFormat("yyyy-MM-dd");
        String dateName = dateFormatName.format(new Date()).toString();
        TAGDictionary.dirName = ".cache/aoi/";
        TAGDictionary.fileName = "tags_" + dateName + ".ser";

        createDir();

        open();
    }


    public static boolean contains(String tag) {
        if (!initialized)
            init();
        return tags.containsKey(tag);
    }

    /**
     * Saves and posts TAG_REMOVED even when the tag was not present.
     */
    public static void remove(String tag) {
        if (!initialized)
            init();
        tags.remove(tag);
        serialize();
        var ev = new TAGEvent(TAGEvent.EVENT.TAG_REMOVED, tag);
        AOIBus.INSTANCE.getBus().post(ev);
    }

    public static void open() {
        HashMap<String, TYPE> dicL = (HashMap<String, TYPE>) TAGDictionary.deserialize(TAGDictionary.dirName + TAGDictionary.fileName);
        if (dicL != null) {
            TAGDictionary.tags.clear();
            TAGDictionary.tags.putAll(dicL);
        }
        if (dicL == null && existFile(TAGDictionary.dirName + TAGDictionary.fileName)) {
            // unreadable (corrupt, or of another class version): kept aside, else it would be overwritten below
            File kept = new File(TAGDictionary.dirName + TAGDictionary.fileName + ".unreadable");
            new File(TAGDictionary.dirName + TAGDictionary.fileName).renameTo(kept);
            NeptusLog.pub().error("Could not read the tags dictionary, it is kept as " + kept);
        }
        // An empty loaded map is treated like a missing one, so a file with no tags is refilled
        // from initTags.
        if (dicL == null || TAGDictionary.tags.isEmpty()) {
            TAGDictionary.tags.putAll(initTags);
            TAGDictionary.serialize();
        }
    }

    /**
     * A tag already present is ignored: its type is not changed and no event is posted.
     */
    public static void add(String tag, TYPE type) {
        if (!initialized)
            init();
        if (!TAGDictionary.tags.containsKey(tag)) {
            TAGDictionary.tags.put(tag, type);
            TAGDictionary.serialize();
            var ev = new TAGEvent(TAGEvent.EVENT.TAG_ADDED, tag);
            AOIBus.INSTANCE.getBus().post(ev);
        }
    }

    public static int size() {
        if (!initialized)
            init();
        return tags.size();
    }

    public static HashMap<String, TYPE> tags() {
        if (!initialized)
            init();
        return tags;
    }


    /**
     * With NOFOLLOW_LINKS a symbolic link counts as existing even when its target is missing.
     */
    public static boolean existFile(String fileNameI) {
        return Files.exists(Paths.get(fileNameI), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Returns null for a missing file, a read error or an unknown class, after printing the stack
     * trace, so callers cannot tell these cases apart.
     */
    public static Object deserialize(String fileNameI) {
        if (!initialized)
            init();

        if (!existFile(fileNameI)) return null;

        try (var input = new ObjectInputStream(new FileInputStream(fileNameI))) {
            var obj = input.readObject();
            input.close();
            return obj;
        } catch (IOException ex) {
            ex.printStackTrace(); //TODO Handle error here
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace(); //TODO Handle error here
        }
        return null;
    }

    /**
     * Writes the whole map over the previous file; mkdir creates only the last directory level,
     * and write errors are printed, not passed on.
     */
    public static void serialize() {
        if (!initialized)
            init();

        File directory = new File(dirName);
        if (!directory.exists()) {
            directory.mkdir();
        }
        try (var fout = new FileOutputStream(dirName + fileName);
             var output = new ObjectOutputStream(fout)) {
            output.writeObject(tags);
            output.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
