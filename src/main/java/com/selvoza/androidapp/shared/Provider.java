/*
 * Gives subclasses a shared Gson and two base URLs: a fixed API root and an https address built
 * from getUser_2's clientDomain.
 */
package com.selvoza.androidapp.shared;

import com.google.gson.Gson;

public abstract class Provider {
    protected static final Gson _gson = new Gson();

    public static String api() {
        return "https://api.eventvendor.example";
    }

    public static String vboUrl() {
        return "https://" + Application.getInstance().getUser_2().clientDomain;
    }
}
