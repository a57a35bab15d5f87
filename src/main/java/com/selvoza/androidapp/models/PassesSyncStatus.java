/*
 * Guest count and timestamp recorded for a pass sync, keyed by an instance string.
 */
package com.selvoza.androidapp.models;

public class PassesSyncStatus {
    public String instance;
    public int guestCount;
    public long timestamp;
}
