/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.selvoza.androidapp.shared;

public class Dialog {
}
