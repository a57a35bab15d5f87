package com.elvevo.core.admin.rest;

import com.google.gson.JsonObject;

/**
 * A gateway answer that carries an error; the JSON holds error_code and error_message.
 */
class AdminException extends Exception {
    private final JsonObject json;

    AdminException(JsonObject json) {
        super(json.toString());
        this.json = json;
    }

    JsonObject getJson() {
        return json;
    }
}
