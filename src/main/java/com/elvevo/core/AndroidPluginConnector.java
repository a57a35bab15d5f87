package com.elvevo.core;

import android.content.Context;

import java.lang.reflect.Constructor;

/**
 * Creates device plugins. The plugin classes are package-private in this package, so their
 * constructors can only be invoked from here.
 */
public class AndroidPluginConnector {

    public static Object getPluginInstanceWithContext(Constructor<?> constructor, Context context) throws Exception {
        return constructor.newInstance(context);
    }

    public static Object getPluginInstance(Constructor<?> constructor) throws Exception {
        return constructor.newInstance();
    }
}
