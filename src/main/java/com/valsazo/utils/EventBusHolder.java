/*
 * Lazily caches EventBus's default instance on the first getEventBus call and returns it
 * afterward.
 */
package com.valsazo.utils;

import org.greenrobot.eventbus.EventBus;

public class EventBusHolder {

    private static EventBus eventBus;

    public static EventBus getEventBus() {
        if (eventBus == null) {
            eventBus = EventBus.getDefault();
        }
        return eventBus;
    }
}
