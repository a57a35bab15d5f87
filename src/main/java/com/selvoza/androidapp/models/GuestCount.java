/*
 * Total and scanned guest counts, read through the shared Model base.
 */
package com.selvoza.androidapp.models;

import com.selvoza.androidapp.shared.Model;

public class GuestCount extends Model {

    public int total;
    public int scanned;
    public String date_venue;
}
