package com.selvoza.androidapp.models;

/**
 * The last sync point for one event: its guest count and when it was taken.
 */
public class SyncStatus {
    public long eventId;
    public int guestCount;
    public long timestamp;
}
