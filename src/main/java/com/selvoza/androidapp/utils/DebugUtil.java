/*
 * Debug helpers that fill the login controller from a raw JSON resource and read raw resources as
 * text. login and resetPreferences return at once unless isDebug returns true, and isDebug returns
 * false, so both stop at that check.
 */
package com.selvoza.androidapp.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.selvoza.androidapp.controllers.LoginController;
import com.selvoza.androidapp.shared.Application;
import com.selvoza.androidapp.shared.Controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class DebugUtil {

    // Change these to debug quickly
    public final static boolean RESET_PREFERENCES = false;
    public final static boolean AUTO_LOGIN = true;

    public DebugUtil() {
    }

    public static void login(final LoginController controller) {
        if (isDebug() == false) {
            return;
        }

        Context context = Application.getInstance();
        // getIdentifier returns 0 when no raw resource named debug_vbo_auth exists, which ends
        // login without error.
        int sourceId = context.getResources().getIdentifier("debug_vbo_auth", "raw", context.getPackageName());
        if (sourceId == 0) {
            // Does not exist, this resource has not be added locally
            return;
        }

        // We had a raw file, convert this into a string auth params
        String rawTemplate = readRawFile(sourceId);

        // Gson maps the JSON keys client, user and pass onto Auth. A missing key leaves its field
        // null, and that null is copied to the controller.
        Auth auth = new Gson().fromJson(rawTemplate, Auth.class);

        // We can now auto login quickly.
        controller.clientId = auth.client;
        controller.username = auth.user;
        controller.password = auth.pass;

        // Added only after all three credential fields on the controller are assigned.
        controller.add(Controller.ViewEvent.SUBMIT);

    }

    /**
     * Decodes the resource as UTF-8 in 1024-char chunks. On IOException the text read so far is
     * returned.
     */
    public static String readRawFile(final int resId) {
        InputStream inputStream = Application.getInstance().getResources().openRawResource(resId);

        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }

            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return writer.toString();
    }

    public static void resetPreferences() {

        if (isDebug() == false) {
            return;
        }
    }

    public static boolean isDebug() {
        return false;
    }

    private static class Auth {
        public String client;
        public String user;
        public String pass;
    }
}
