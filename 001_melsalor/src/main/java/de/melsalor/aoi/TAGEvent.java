/*
 * Message posted on the AOI bus by TAGDictionary, pairing whether a tag was added or removed with
 * the tag string.
 */
package de.melsalor.aoi;

public class TAGEvent {
    public enum EVENT {
        TAG_ADDED, TAG_REMOVED;
    }

    private EVENT currentEvent = null;
    private Object object = null;

    public TAGEvent(EVENT e, Object object) {
        this.currentEvent = e;
        this.object = object;
    }

    public EVENT getCurrentEvent() {
        return currentEvent;
    }

    public Object getObject() {
        return object;
    }
}
