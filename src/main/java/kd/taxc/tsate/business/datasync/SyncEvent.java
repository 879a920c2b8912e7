/*
 * Carries a synchronization event as a key naming the event plus an untyped payload, both set
 * through plain setters.
 */
package kd.taxc.tsate.business.datasync;

/**
 * 同步事件
 */
public class SyncEvent {

    private String eventKey;

    private Object eventData;

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public Object getEventData() {
        return eventData;
    }

    public void setEventData(Object eventData) {
        this.eventData = eventData;
    }
}
