/*
 * Declares Room access to the Event table: a bulk insert that replaces clashing rows, a delete of
 * one event, and a read of every stored event.
 */
package com.selvoza.androidapp.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.selvoza.androidapp.models.Event;

import java.util.List;

@Dao
public interface EventDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<Event> event);

    @Delete
    void delete(Event event);

    @Query("SELECT * FROM event")
    List<Event> getAll();
}
