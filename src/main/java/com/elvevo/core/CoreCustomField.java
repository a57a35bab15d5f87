package com.elvevo.core;

/**
 * A field the app adds to a sale; it is sent to the gateway under its own name.
 */
public class CoreCustomField {
    private String name;
    private String value;

    public CoreCustomField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
