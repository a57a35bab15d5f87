/*
 * Validity flag and session id string, defaulting to false and empty.
 */
package com.selvoza.androidapp.models;

public class VBOAuth {
    public boolean valid = false;
    public String ezpzsessid = "";
}
