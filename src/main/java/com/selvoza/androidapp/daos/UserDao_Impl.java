/*
 * Implements UserDao against a RoomDatabase by supplying the SQL and the mapping between User
 * fields and table columns. The constructor builds two reusable statement adapters: one inserts or
 * replaces a full row, and one deletes by username. insert and delete run these adapters inside
 * their own transaction. getByUsername takes a pooled query, reads at most one row into a new
 * User, and always closes its cursor and releases the statement. No type converters are needed
 * because every column holds a string, a long, an int, or a boolean stored as an integer.
 */
package com.selvoza.androidapp.daos;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvoza.androidapp.models.User;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDao_Impl implements UserDao {
  // Shared database that every method runs its statements and transactions through.
  private final RoomDatabase __db;

  // Compiles the insert SQL once and binds each User onto it; the bind order must match the column
  // list in createQuery.
  private final EntityInsertionAdapter<User> __insertionAdapterOfUser;

  private final EntityDeletionOrUpdateAdapter<User> __deletionAdapterOfUser;

  public UserDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes a conflicting row be deleted and the new one written, so insert also
        // serves as a full overwrite of an existing user.
        return "INSERT OR REPLACE INTO `User` (`username`,`token`,`expires`,`result`,`instance`,`instanceId`,`permissionLevel`,`clientDomain`,`features`,`logo`,`color`,`rememberUser`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final User value) {
        // Null strings go in as SQL NULL; parameters are 1-based and follow the column list, e.g.
        // index 2 is token and 12 is rememberUser.
        if (value.username == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.username);
        }
        if (value.token == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.token);
        }
        // expires and permissionLevel are primitives, so they are bound directly with no null
        // branch.
        stmt.bindLong(3, value.expires);
        if (value.result == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.result);
        }
        if (value.instance == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.instance);
        }
        if (value.instanceId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.instanceId);
        }
        stmt.bindLong(7, value.permissionLevel);
        if (value.clientDomain == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.clientDomain);
        }
        if (value.features == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.features);
        }
        if (value.logo == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.logo);
        }
        if (value.color == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.color);
        }
        final int _tmp;
        // SQLite has no boolean type, so rememberUser is stored as 1 for true and 0 for false;
        // getByUsername reverses this with != 0.
        _tmp = value.rememberUser ? 1 : 0;
        stmt.bindLong(12, _tmp);
      }
    };
    this.__deletionAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
      @Override
      protected String createQuery() {
        // Only the username is matched, so every other field of the passed User is ignored when
        // deleting.
        return "DELETE FROM `User` WHERE `username` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final User value) {
        if (value.username == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.username);
        }
      }
    };
  }

  @Override
  public void insert(final User userList) {
    // Room's check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // endTransaction in the finally block commits only if setTransactionSuccessful was reached;
      // if the adapter throws, the write is rolled back and the exception propagates.
      __insertionAdapterOfUser.insert(userList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final User user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the user's username into the DELETE; a username with no matching row simply
      // changes nothing.
      __deletionAdapterOfUser.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public User getByUsername(final String username) {
    final String _sql = "SELECT * FROM user WHERE username = ?";
    // Takes a statement from Room's shared pool sized for one argument; it must be released in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null username binds NULL, and username = NULL is never true in SQL, so the lookup then
    // finds no row and returns null.
    if (username == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, username);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once, before any row is read; a missing column
      // throws here rather than mapping the wrong data.
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfExpires = CursorUtil.getColumnIndexOrThrow(_cursor, "expires");
      final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
      final int _cursorIndexOfInstance = CursorUtil.getColumnIndexOrThrow(_cursor, "instance");
      final int _cursorIndexOfInstanceId = CursorUtil.getColumnIndexOrThrow(_cursor, "instanceId");
      final int _cursorIndexOfPermissionLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "permissionLevel");
      final int _cursorIndexOfClientDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "clientDomain");
      final int _cursorIndexOfFeatures = CursorUtil.getColumnIndexOrThrow(_cursor, "features");
      final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfRememberUser = CursorUtil.getColumnIndexOrThrow(_cursor, "rememberUser");
      final User _result;
      // Only the first matching row is read; when there is none, the method returns null instead
      // of throwing.
      if(_cursor.moveToFirst()) {
        _result = new User();
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _result.username = null;
        } else {
          _result.username = _cursor.getString(_cursorIndexOfUsername);
        }
        if (_cursor.isNull(_cursorIndexOfToken)) {
          _result.token = null;
        } else {
          _result.token = _cursor.getString(_cursorIndexOfToken);
        }
        // Primitive columns are read without an isNull check, unlike the string columns around
        // them.
        _result.expires = _cursor.getLong(_cursorIndexOfExpires);
        if (_cursor.isNull(_cursorIndexOfResult)) {
          _result.result = null;
        } else {
          _result.result = _cursor.getString(_cursorIndexOfResult);
        }
        if (_cursor.isNull(_cursorIndexOfInstance)) {
          _result.instance = null;
        } else {
          _result.instance = _cursor.getString(_cursorIndexOfInstance);
        }
        if (_cursor.isNull(_cursorIndexOfInstanceId)) {
          _result.instanceId = null;
        } else {
          _result.instanceId = _cursor.getString(_cursorIndexOfInstanceId);
        }
        _result.permissionLevel = _cursor.getInt(_cursorIndexOfPermissionLevel);
        if (_cursor.isNull(_cursorIndexOfClientDomain)) {
          _result.clientDomain = null;
        } else {
          _result.clientDomain = _cursor.getString(_cursorIndexOfClientDomain);
        }
        if (_cursor.isNull(_cursorIndexOfFeatures)) {
          _result.features = null;
        } else {
          _result.features = _cursor.getString(_cursorIndexOfFeatures);
        }
        if (_cursor.isNull(_cursorIndexOfLogo)) {
          _result.logo = null;
        } else {
          _result.logo = _cursor.getString(_cursorIndexOfLogo);
        }
        if (_cursor.isNull(_cursorIndexOfColor)) {
          _result.color = null;
        } else {
          _result.color = _cursor.getString(_cursorIndexOfColor);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRememberUser);
        // Any non-zero stored value maps to true, matching the 1 and 0 written by the insertion
        // adapter.
        _result.rememberUser = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement returned to the pool even when reading a column
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns no converter classes, since every User field maps to a native column type.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
