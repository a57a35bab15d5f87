/*
 * Room interface for the user table: replace-on-conflict insert, lookup of one row by username,
 * and deletion of a given user.
 */
package com.selvoza.androidapp.daos;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.selvoza.androidapp.models.User;

@Dao
public interface UserDao {

    boolean ENABLED = true;

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(User userList);

    @Query("SELECT * FROM user WHERE username = :username")
    User getByUsername(String username);

    @Delete
    void delete(User user);
}
