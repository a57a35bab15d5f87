/*
 * Implements PassesSyncStatusDao on a RoomDatabase, with rows keyed on the instance string. The
 * constructor builds an insert-or-replace adapter and a delete-by-instance adapter, and insert and
 * delete run them inside a transaction. The three readers run pooled queries and map cursor
 * columns back into PassesSyncStatus objects or a bare timestamp. Both single-row readers return
 * null when no row matches.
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

import com.selvoza.androidapp.models.PassesSyncStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PassesSyncStatusDao_Impl implements PassesSyncStatusDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PassesSyncStatus> __insertionAdapterOfPassesSyncStatus;

  private final EntityDeletionOrUpdateAdapter<PassesSyncStatus> __deletionAdapterOfPassesSyncStatus;

  public PassesSyncStatusDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPassesSyncStatus = new EntityInsertionAdapter<PassesSyncStatus>(__db) {
      @Override
      protected String createQuery() {
        // With OR REPLACE, inserting an instance that is already stored overwrites its timestamp
        // and guestCount in place of adding a second row.
        return "INSERT OR REPLACE INTO `PassesSyncStatus` (`instance`,`timestamp`,`guestCount`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, PassesSyncStatus value) {
        // A null instance is bound as SQL NULL rather than passed to bindString.
        if (value.instance == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.instance);
        }
        stmt.bindLong(2, value.timestamp);
        stmt.bindLong(3, value.guestCount);
      }
    };
    this.__deletionAdapterOfPassesSyncStatus = new EntityDeletionOrUpdateAdapter<PassesSyncStatus>(__db) {
      @Override
      protected String createQuery() {
        // In SQL, = never matches NULL, so deleting a status whose instance is null removes no
        // row.
        return "DELETE FROM `PassesSyncStatus` WHERE `instance` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, PassesSyncStatus value) {
        if (value.instance == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.instance);
        }
      }
    };
  }

  @Override
  public void insert(final PassesSyncStatus syncStatus) {
    __db.assertNotSuspendingTransaction();
    // Even a single insert runs in a transaction. An exception skips setTransactionSuccessful, so
    // endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPassesSyncStatus.insert(syncStatus);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PassesSyncStatus syncStatus) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPassesSyncStatus.handle(syncStatus);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PassesSyncStatus> getAll() {
    final String _sql = "SELECT * FROM PassesSyncStatus";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfInstance = CursorUtil.getColumnIndexOrThrow(_cursor, "instance");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfGuestCount = CursorUtil.getColumnIndexOrThrow(_cursor, "guestCount");
      // Sized to the row count; no rows gives an empty list.
      final List<PassesSyncStatus> _result = new ArrayList<PassesSyncStatus>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PassesSyncStatus _item;
        _item = new PassesSyncStatus();
        if (_cursor.isNull(_cursorIndexOfInstance)) {
          _item.instance = null;
        } else {
          _item.instance = _cursor.getString(_cursorIndexOfInstance);
        }
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.guestCount = _cursor.getInt(_cursorIndexOfGuestCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PassesSyncStatus getByInstance(final String instance) {
    final String _sql = "SELECT * FROM PassesSyncStatus WHERE instance = ?";
    // The query has one argument slot, and instance fills placeholder 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Passing null binds NULL, and instance = NULL is never true, so getByInstance(null) returns
    // null.
    if (instance == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, instance);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfInstance = CursorUtil.getColumnIndexOrThrow(_cursor, "instance");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfGuestCount = CursorUtil.getColumnIndexOrThrow(_cursor, "guestCount");
      final PassesSyncStatus _result;
      // Only the first matching row is read. With no match the method returns null rather than an
      // empty object.
      if(_cursor.moveToFirst()) {
        _result = new PassesSyncStatus();
        if (_cursor.isNull(_cursorIndexOfInstance)) {
          _result.instance = null;
        } else {
          _result.instance = _cursor.getString(_cursorIndexOfInstance);
        }
        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.guestCount = _cursor.getInt(_cursorIndexOfGuestCount);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Long getTimestampByInstance(final String instance) {
    // Only timestamp is selected, so the value is read from cursor column 0 with no name lookup.
    final String _sql = "SELECT timestamp FROM PassesSyncStatus WHERE instance = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (instance == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, instance);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      // Null comes back both when no row matches and when the stored timestamp is NULL, so the
      // result alone cannot tell the two cases apart.
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getLong(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs in finally so the cursor is closed and the pooled query released even when reading
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because every column maps straight to a string or a number, with no converter class
  // involved.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
