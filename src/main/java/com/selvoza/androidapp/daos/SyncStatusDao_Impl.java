/*
 * Implements SyncStatusDao on a RoomDatabase, with rows keyed on the long eventId. Writes go
 * through two adapters built once in the constructor and run inside a transaction. Reads acquire a
 * pooled query, bind the event id where needed, and map cursor columns into SyncStatus objects or
 * a timestamp. Each read releases its cursor and query in a finally block.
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

import com.selvoza.androidapp.models.SyncStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncStatusDao_Impl implements SyncStatusDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SyncStatus> __insertionAdapterOfSyncStatus;

  private final EntityDeletionOrUpdateAdapter<SyncStatus> __deletionAdapterOfSyncStatus;

  public SyncStatusDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncStatus = new EntityInsertionAdapter<SyncStatus>(__db) {
      @Override
      protected String createQuery() {
        // If eventId clashes with a stored row, OR REPLACE removes that row before writing the new
        // one, so the latest timestamp and guestCount win.
        return "INSERT OR REPLACE INTO `SyncStatus` (`eventId`,`timestamp`,`guestCount`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, SyncStatus value) {
        // All three columns are numeric, so binding needs no null checks.
        stmt.bindLong(1, value.eventId);
        stmt.bindLong(2, value.timestamp);
        stmt.bindLong(3, value.guestCount);
      }
    };
    this.__deletionAdapterOfSyncStatus = new EntityDeletionOrUpdateAdapter<SyncStatus>(__db) {
      @Override
      protected String createQuery() {
        // Rows are matched on eventId only; the timestamp and guestCount of the passed object play
        // no part.
        return "DELETE FROM `SyncStatus` WHERE `eventId` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, SyncStatus value) {
        stmt.bindLong(1, value.eventId);
      }
    };
  }

  @Override
  public void insert(final SyncStatus syncStatus) {
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction, and endTransaction in finally commits only if
    // setTransactionSuccessful was reached.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSyncStatus.insert(syncStatus);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SyncStatus syncStatus) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfSyncStatus.handle(syncStatus);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SyncStatus> getAll() {
    final String _sql = "SELECT * FROM SyncStatus";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfGuestCount = CursorUtil.getColumnIndexOrThrow(_cursor, "guestCount");
      // Sized from the row count; an empty table gives an empty list.
      final List<SyncStatus> _result = new ArrayList<SyncStatus>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SyncStatus _item;
        _item = new SyncStatus();
        _item.eventId = _cursor.getLong(_cursorIndexOfEventId);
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
  public SyncStatus getByEvent(final long eventId) {
    final String _sql = "SELECT * FROM SyncStatus WHERE eventId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // eventId is a primitive long, so unlike the instance lookups in PassesSyncStatusDao_Impl
    // there is no null binding here.
    _statement.bindLong(_argIndex, eventId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfGuestCount = CursorUtil.getColumnIndexOrThrow(_cursor, "guestCount");
      final SyncStatus _result;
      // Only the first row is read. With no status for the event, the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new SyncStatus();
        _result.eventId = _cursor.getLong(_cursorIndexOfEventId);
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
  public Long getTimestampByEvent(final long eventId) {
    final String _sql = "SELECT timestamp FROM SyncStatus WHERE eventId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, eventId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      // Column 0 is the single selected timestamp column. Null is returned both when no row exists
      // and when the stored timestamp is NULL; for example, getTimestampByEvent(7) with no row for
      // event 7 gives null.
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
      _cursor.close();
      // The release returns the query to Room's pool, and doing it in finally means it goes back
      // even if reading fails.
      _statement.release();
    }
  }

  // Empty because every SyncStatus column is a plain number that needs no converter class.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
