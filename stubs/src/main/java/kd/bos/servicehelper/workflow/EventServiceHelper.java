// Stands in for the ERP platform's event-subscription service: records the events triggered.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventServiceHelper {

    private static final List<String[]> EVENTS = new CopyOnWriteArrayList<>();

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        EVENTS.add(new String[]{eventNumber, variables});
    }

    /** Stand-in only: the events triggered so far, each {number, payload}. */
    public static List<String[]> getEvents() {
        return new ArrayList<>(EVENTS);
    }

    /** Stand-in only: forgets the recorded events. */
    public static void clearEvents() {
        EVENTS.clear();
    }
}
