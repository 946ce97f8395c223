/*
 * Singleton holding mutable runtime status that several threads share: detector info as a JSON
 * string, a paused flag, connection state, the Neptus host, and a cache of per-image time-geo
 * info. Every accessor is synchronized on the instance, so reads see the latest writes. The
 * context starts paused and NOT_CONNECTED.
 */
package de.melsalor.sidescan.imagegenerator;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class GlobalContext {
	public enum SystemState {
		ACTIVE,
		UPDATING,
		NOT_CONNECTED
	}

	private static GlobalContext instance;

	public static synchronized GlobalContext getInstance() {
		if (instance == null) {
			instance = new GlobalContext();
		}
		return instance;
	}

	private String objectDetectorInfo = "{}";
	private boolean isPaused = true;
	/**
	 * Weak references let the garbage collector drop cached entries. lookupTimingInfo then reloads
	 * them on demand, while the keys stay in the map.
	 */
	private HashMap<String, WeakReference<Util.TimeGeoInfo>> timeGeoInfoCache = new HashMap<>();
	private SystemState state = SystemState.NOT_CONNECTED;
	private String neptusHost = null;

	public synchronized String getObjectDetectorInfo() {
		return objectDetectorInfo;
	}

	public synchronized void setObjectDetectorInfo(String objectDetectorInfo) {
		this.objectDetectorInfo = objectDetectorInfo;
	}

	public synchronized void setSystemState(SystemState state) {
		this.state = state;
	}

	public synchronized SystemState getSystemState() {
		return state;
	}

	public synchronized boolean isPaused() {
		return isPaused;
	}

	public synchronized void setPaused(boolean paused) {
		isPaused = paused;
	}

	public synchronized String getNeptusHost() {
		return neptusHost;
	}

	public synchronized void setNeptusHost(String neptusHost) {
		this.neptusHost = neptusHost;
	}

	/**
	 * Returns null whenever simplified time conversion is enabled. Otherwise it uses the cached
	 * value if it has not been collected, else reads it through Util.readTimeGeoInfo and caches
	 * only a non-null result.
	 */
	public synchronized Util.TimeGeoInfo lookupTimingInfo(String imageId) {
		if (GlobalConfig.getInstance().useSimplifiedTimeCoordinatesConversion) {
			return null;
		}
		WeakReference<Util.TimeGeoInfo> cacheEntry = timeGeoInfoCache.get(imageId);
		Util.TimeGeoInfo timeGeoInfo = cacheEntry != null ? cacheEntry.get() : null;
		if (timeGeoInfo == null) {
			timeGeoInfo = Util.readTimeGeoInfo(imageId);
			if (timeGeoInfo != null) {
				timeGeoInfoCache.put(imageId, new WeakReference<>(timeGeoInfo));
			}
		}
		return timeGeoInfo;
	}

	public synchronized void putTimingInfo(String imageId, Util.TimeGeoInfo timeGeoInfo) {
		// Skips caching under simplified conversion, matching lookupTimingInfo, which would never
		// read the entry.
		if (!GlobalConfig.getInstance().useSimplifiedTimeCoordinatesConversion) {
			timeGeoInfoCache.put(imageId, new WeakReference<>(timeGeoInfo));
		}
	}
}
