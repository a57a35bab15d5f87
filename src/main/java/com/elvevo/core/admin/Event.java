package com.elvevo.core.admin;

import java.util.HashMap;

/**
 * An event on the Controller queue: its type and the data its listeners read by key.
 */
class Event {
    private final EventTypeEnum enumType;
    private final HashMap<String, Object> eventData;

    Event(EventTypeEnum enumType, HashMap<String, Object> eventData) {
        this.enumType = enumType;
        this.eventData = eventData;
    }

    /**
     * An event without data gets an empty map, so listeners may look keys up.
     */
    Event(EventTypeEnum enumType) {
        this(enumType, new HashMap<String, Object>());
    }

    EventTypeEnum getEnumType() {
        return enumType;
    }

    HashMap<String, Object> getEventData() {
        return eventData;
    }
}
