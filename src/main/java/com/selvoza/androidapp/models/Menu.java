/*
 * Menu entry pairing a display name with a drawable resource id.
 */
package com.selvoza.androidapp.models;

public class Menu {

    public String name;
    public int drawable;

    public Menu(String name, int drawable) {
        this.name = name;
        this.drawable = drawable;
    }
}
