/*
 * Holds an EVENT kind and an untyped payload, both set in the constructor and read through
 * getters.
 */
package de.melsalor.aoi;

public class AOIEvent {
	public enum EVENT {
		UAOI_ADDED,
		UAOI_REMOVED,
		UAOI_MOVED,
		DAOI_ADDED,
		DAOI_REMOVED,
		DAOI_MOVED
	}//enum EVENT
	
	private EVENT currentEvent = null;
	private Object object = null;
	
	public AOIEvent(EVENT e, Object object) {
		currentEvent = e;
		this.object = object;
	}//AOIEvent()

	public EVENT getCurrentEvent() {
		return currentEvent;
	}//getCurrentEvent();
	
	public Object getObject() {
		return object;
	}//getObject();
}//class AOIEvent
