package com.elvevo.core;

/**
 * A key of a PIN pad layout, by its edges in pixels.
 */
public class CorePinRect {
    private int left;
    private int top;
    private int right;
    private int bottom;

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
