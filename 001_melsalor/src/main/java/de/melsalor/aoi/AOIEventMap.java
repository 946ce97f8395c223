/*
 * Static map storing objects under a rising long key.
 */
package de.melsalor.aoi;

import java.util.HashMap;

public class AOIEventMap {
	public static HashMap<Long , Object> allData = new HashMap<Long, Object>();
	public static long id = 0l;
	
	public static void add_to_hash(Object aoi) {
		allData.put(id, aoi);
		
		// After storing under a key above Integer.MAX_VALUE, id resets to 0 and then becomes 1, so
		// older keys are overwritten.
		if(id > Integer.MAX_VALUE) {
			id = 0;
		}
		
		id++;
	}//add_to_hash
	
	public static long getId() {
		return id;
	}//getId
	
	public static Object getAOI(long id) {
		return allData.get(id);
	}//getAOI
}//class AOIEventMap
