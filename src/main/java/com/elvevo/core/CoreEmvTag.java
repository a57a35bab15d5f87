package com.elvevo.core;

/**
 * An EMV tag of a gateway answer: its hex tag and value.
 */
public class CoreEmvTag {
    private String hex;
    private String value;
    private String description;

    public String getHex() {
        return hex;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
