/*
 * Keeps upload-status entries in a Hashtable that is saved to a per-day file under `.cache/aoi/`.
 * The constructor loads that day's file, if present, and every `put` or `remove` rewrites the
 * whole table. A missing or unreadable file leaves the table empty.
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

@SuppressWarnings({"rawtypes", "unchecked"})
public class AOIUploadStatusDictionary extends Hashtable{

	public static final long serialVersionUID = 2L;

	// Placeholder value; the constructor sets the real directory.
	private String dirName = ".cache";
	private String fileName = "";
	
	public AOIUploadStatusDictionary(){
		super();
		
		SimpleDateFormat dateFormatName = new SimpleDateFormat("yyyy-MM-dd");
		String dateName = dateFormatName.format(new Date()).toString();
		dirName = ".cache/aoi/";
		// For example, a given day produces `aoiUploadStatus_<yyyy-MM-dd>.ser`, so each day starts
		// a new file and earlier days are not loaded.
		fileName = "aoiUploadStatus_" + dateName + ".ser";

		Hashtable<String, String> dicL = deserialize();
		if(dicL != null){
			Set<String> keys = dicL.keySet();
			for(String key: keys){
				// `super.put` is used so that loading does not trigger a file write for every
				// entry.
				super.put(key, dicL.get(key));
			}
		}
	}

	@Override
	public synchronized Object remove(Object key) {
		Object obj = super.remove(key);
		serialize();
		return obj;
	}

	@Override
	public synchronized Object put(Object key, Object value) {
		Object obj = super.put(key, value);
		serialize();
		return obj;
	}
	
	public boolean existFile(String path){
		return Files.exists(Paths.get(path), LinkOption.NOFOLLOW_LINKS);
	}
	
	public Hashtable<String, String> deserialize() {
		return (Hashtable<String, String>) deserialize((dirName + fileName));
	}

	// Returns null when the file does not exist or cannot be read or resolved to a class.
	public Object deserialize(String path) {
		if (!existFile(path))
			return null;

		try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(path))) {
			Object obj = input.readObject();
			input.close();

			return obj;
		} catch (IOException | ClassNotFoundException e1) {
		}

		return null;

	}

	public void serialize() {
		File directory = new File(dirName);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		
		try (FileOutputStream fileOut = new FileOutputStream(dirName + fileName);
			ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
			// Writes this table object itself, which is why `deserialize` can cast the result back
			// to a Hashtable.
			out.writeObject(this);
			out.close();
		} catch (IOException i) {
		}
	}
	
}
