/*
 * Signed-in user record with token, expiry, instance and branding, read through the shared Model
 * base.
 */
package com.selvoza.androidapp.models;

import com.google.gson.annotations.SerializedName;
import com.selvoza.androidapp.shared.Model;

public class User extends Model {

    public String username = "";
    @SerializedName("access_token")
    public String token;
    @SerializedName("expires_t")
    public long expires = 0;
    public String instance = "";
    @SerializedName("instance_id")
    public String instanceId = "";
    @SerializedName("permission_level")
    public int permissionLevel = 1;
    @SerializedName("client_domain")
    public String clientDomain = "";
    public String features = "";
    public String logo = "";
    public String color = "#2c5ab8";
    public String result;
    public boolean rememberUser = false;

    /**
     * Adds a leading '#' to the stored field itself when it is missing, so "2c5ab8" becomes
     * "#2c5ab8"; later calls return it unchanged.
     */
    public String getBrandingColor() {
        if (!color.startsWith("#")) {
            color = "#" + color;
        }
        return color;
    }
}
