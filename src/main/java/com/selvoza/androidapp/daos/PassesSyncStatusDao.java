/*
 * Declares Room access to PassesSyncStatus rows keyed by their instance string: an insert that
 * replaces a row with the same key, a delete, a list of all rows, and lookups of a whole row or
 * just its timestamp, which return null when nothing matches.
 */
package com.selvoza.androidapp.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.selvoza.androidapp.models.PassesSyncStatus;

import java.util.List;

@Dao
public interface PassesSyncStatusDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PassesSyncStatus syncStatus);

    @Delete
    void delete(PassesSyncStatus syncStatus);

    @Query("SELECT * FROM PassesSyncStatus")
    List<PassesSyncStatus> getAll();

    @Query("SELECT * FROM PassesSyncStatus WHERE instance = :instance")
    PassesSyncStatus getByInstance(String instance);

    @Query("SELECT timestamp FROM PassesSyncStatus WHERE instance = :instance")
    Long getTimestampByInstance(String instance);
}
