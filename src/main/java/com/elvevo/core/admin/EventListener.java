package com.elvevo.core.admin;

/**
 * Receives the events of the types it is registered for on the Controller.
 */
abstract class EventListener {

    EventListener() {
    }

    abstract void handle(Event e);
}
