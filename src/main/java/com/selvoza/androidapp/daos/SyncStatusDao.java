/*
 * Declares Room access to SyncStatus rows keyed by a numeric eventId: an insert that replaces any
 * row for the same event, a delete, a list of all rows, and lookups of one row or its timestamp,
 * which return null when absent.
 */
package com.selvoza.androidapp.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.selvoza.androidapp.models.SyncStatus;

import java.util.List;

@Dao
public interface SyncStatusDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SyncStatus syncStatus);

    @Delete
    void delete(SyncStatus syncStatus);

    @Query("SELECT * FROM SyncStatus")
    List<SyncStatus> getAll();

    @Query("SELECT * FROM SyncStatus WHERE eventId = :eventId")
    SyncStatus getByEvent(long eventId);

    @Query("SELECT timestamp FROM SyncStatus WHERE eventId = :eventId")
    Long getTimestampByEvent(long eventId);
}
