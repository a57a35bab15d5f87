/*
 * Reads and writes Ticket rows with raw SQL through Room's adapters and queries. Each write runs
 * inside its own transaction, so a list of tickets is stored completely or not at all. Reads bind
 * an event id or a username through small helpers, then map the cursor through one of three shared
 * readers that close the cursor and release the query. The flex column keeps ordinary tickets
 * (flex = 0) apart from flex passes, and most per-event queries filter on flex = 0. hasLocalChange
 * marks rows changed on the device, and scanned marks tickets that are checked in.
 */
package com.selvoza.androidapp.daos;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvoza.androidapp.models.Ticket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ticket's columns differ from its field names: tId holds id, username holds instance (the
 * user's instance id the ticket was downloaded for), flex holds isFlexPass, and fullName is
 * written from getName() so the lists can be ordered by name. fullName is never read back.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TicketDao_Impl implements TicketDao {
  // Every read and every write goes through this database and first checks that it is not inside a
  // suspending transaction.
  private final RoomDatabase __db;

  // INSERT OR REPLACE means a row that clashes on a unique key is replaced instead of failing the
  // batch.
  private final EntityInsertionAdapter<Ticket> __insertionAdapterOfTicket;

  // Matches on tId alone, so only value.id is bound and every other field of the ticket is
  // ignored.
  private final EntityDeletionOrUpdateAdapter<Ticket> __deletionAdapterOfTicket;

  // Writes all 20 columns and picks the row by its tId.
  private final EntityDeletionOrUpdateAdapter<Ticket> __updateAdapterOfTicket;

  // Created once and then acquired and released around each call, so the compiled statement is
  // reused.
  private final SharedSQLiteStatement __preparedStmtOfUpdateAllByEventForTesting;

  public TicketDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTicket = new EntityInsertionAdapter<Ticket>(__db) {
      @Override
      protected String createQuery() {
        // The placeholders are positional and follow the column order of __bindTicket.
        return "INSERT OR REPLACE INTO `Ticket` (`tId`,`eventId`,`username`,`firstName`,`lastName`,`fullName`,`email`,`phone`,`scanUser`,`isPass`,`scanTime`,`remainingScans`,`scanDate`,`section`,`row`,`number`,`scans`,`hasLocalChange`,`flex`,`scanned`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Ticket value) {
        __bindTicket(stmt, value);
      }
    };
    this.__deletionAdapterOfTicket = new EntityDeletionOrUpdateAdapter<Ticket>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `Ticket` WHERE `tId` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Ticket value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfTicket = new EntityDeletionOrUpdateAdapter<Ticket>(__db) {
      @Override
      protected String createQuery() {
        // A ticket with no stored row is not written: UPDATE only changes existing rows.
        return "UPDATE OR REPLACE `Ticket` SET `tId` = ?,`eventId` = ?,`username` = ?,`firstName` = ?,`lastName` = ?,`fullName` = ?,`email` = ?,`phone` = ?,`scanUser` = ?,`isPass` = ?,`scanTime` = ?,`remainingScans` = ?,`scanDate` = ?,`section` = ?,`row` = ?,`number` = ?,`scans` = ?,`hasLocalChange` = ?,`flex` = ?,`scanned` = ? WHERE `tId` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Ticket value) {
        __bindTicket(stmt, value);
        // The 21st placeholder is the WHERE tId that follows the 20 SET values. The same id goes
        // in both places, so a row keeps its tId.
        stmt.bindLong(21, value.id);
      }
    };
    this.__preparedStmtOfUpdateAllByEventForTesting = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears scanned and hasLocalChange on the ordinary tickets of one event. Flex passes are
        // left as they are.
        return "UPDATE ticket SET scanned = 0, hasLocalChange = 0 WHERE flex = 0 AND eventId = ?";
      }
    };
  }

  // Positions 1 to 20 follow both the INSERT column list and the UPDATE SET order. Moving a column
  // means changing both statements and this method together.
  private static void __bindTicket(SupportSQLiteStatement stmt, Ticket value) {
    stmt.bindLong(1, value.id);
    stmt.bindLong(2, value.eventId);
    // Nullable strings are bound as SQL NULL, and the readers turn a NULL back into null.
    if (value.instance == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.instance);
    }
    if (value.firstName == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.firstName);
    }
    if (value.lastName == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.lastName);
    }
    // fullName is written but never read back. It exists so the list queries can sort by the name
    // as it was at write time.
    stmt.bindString(6, value.getName());
    if (value.email == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, value.email);
    }
    if (value.phone == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindString(8, value.phone);
    }
    if (value.scanUser == null) {
      stmt.bindNull(9);
    } else {
      stmt.bindString(9, value.scanUser);
    }
    final int _tmp;
    // Booleans are stored as 1 or 0, and a reader treats any non-zero value as true.
    _tmp = value.isPass ? 1 : 0;
    stmt.bindLong(10, _tmp);
    stmt.bindLong(11, value.scanTime);
    stmt.bindLong(12, value.remainingScans);
    stmt.bindLong(13, value.scanDate);
    if (value.section == null) {
      stmt.bindNull(14);
    } else {
      stmt.bindString(14, value.section);
    }
    if (value.row == null) {
      stmt.bindNull(15);
    } else {
      stmt.bindString(15, value.row);
    }
    if (value.number == null) {
      stmt.bindNull(16);
    } else {
      stmt.bindString(16, value.number);
    }
    stmt.bindLong(17, value.scans);
    final int _tmp_1;
    _tmp_1 = value.hasLocalChange ? 1 : 0;
    stmt.bindLong(18, _tmp_1);
    final int _tmp_2;
    _tmp_2 = value.isFlexPass ? 1 : 0;
    stmt.bindLong(19, _tmp_2);
    final int _tmp_3;
    _tmp_3 = value.scanned ? 1 : 0;
    stmt.bindLong(20, _tmp_3);
  }

  @Override
  public void insert(final List<Ticket> ticketList) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls back
    // every row of the list.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfTicket.insert(ticketList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Ticket ticket) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A ticket that has no stored row changes nothing, because UPDATE only touches existing
      // rows.
      __updateAdapterOfTicket.handle(ticket);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateTickets(final List<Ticket> tickets) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updates the whole list in a single transaction, so either all of the tickets change or
      // none do.
      __updateAdapterOfTicket.handleMultiple(tickets);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Ticket ticket) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfTicket.handle(ticket);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAllByEventForTesting(final Long eid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAllByEventForTesting.acquire();
    int _argIndex = 1;
    // A null id binds NULL. In SQL, eventId = NULL is never true, so then no row is changed.
    if (eid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, eid);
    }
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateAllByEventForTesting.release(_stmt);
    }
  }

  @Override
  public void deleteById(final List<Long> attId) {
    __db.assertNotSuspendingTransaction();
    // One placeholder is added per id. For example, three ids give "DELETE FROM ticket WHERE flex
    // = 0 AND tId IN (?,?,?)". Flex passes are never deleted here.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM ticket WHERE flex = 0 AND tId IN (");
    final int _inputSize = attId.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Ids are bound in list order. A null entry binds NULL, which matches no row.
    for (Long _item : attId) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Ticket> getAllByEvent(final Long eid, final String username) {
    // Returns one user's ordinary tickets for an event, sorted by the stored full name.
    final String _sql = "SELECT * FROM ticket WHERE eventId = ? AND flex = 0 AND username = ? ORDER BY fullName";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    __bindEventId(_statement, eid);
    final int _argIndex = 2;
    if (username == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, username);
    }
    return __queryTickets(_statement);
  }

  @Override
  public List<Ticket> getAllFlexPasses(final String username) {
    // In SQL, AND binds tighter than OR, so this reads as (flex = 1 AND username = ?) OR (flex = 2
    // AND username = ?). Both placeholders take the same username.
    final String _sql = "SELECT * FROM ticket WHERE flex = 1 AND username = ? OR flex = 2 AND username = ? ORDER BY fullName";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    __bindUsernameTwice(_statement, username);
    return __queryTickets(_statement);
  }

  @Override
  public List<Ticket> getAll() {
    // Returns the ordinary tickets of every event and every user, in no fixed order.
    final String _sql = "SELECT * FROM ticket WHERE flex = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __queryTickets(_statement);
  }

  @Override
  public List<Ticket> getAllHasLocalChangeByEvent(final Long eid) {
    // Returns the full rows of one event's ordinary tickets that were changed on the device.
    final String _sql = "SELECT * FROM ticket WHERE eventId = ? AND flex = 0 AND hasLocalChange = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    __bindEventId(_statement, eid);
    return __queryTickets(_statement);
  }

  @Override
  public List<Long> getAllIdsByEvent(final Long eid) {
    // Returns only the ids of one event's ordinary tickets.
    final String _sql = "SELECT tId FROM ticket WHERE eventId = ? AND flex = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    __bindEventId(_statement, eid);
    return __queryLongs(_statement);
  }

  @Override
  public List<Long> getAllHasLocalChangeEventId() {
    // There is no DISTINCT, so an event id appears once for every changed ticket of that event.
    // Callers get duplicates.
    final String _sql = "SELECT eventId FROM ticket WHERE hasLocalChange = 1 AND flex = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __queryLongs(_statement);
  }

  @Override
  public List<Long> getScannedOffline(final Long eid) {
    // Matches the same rows as getAllHasLocalChangeByEvent but returns only their ids.
    final String _sql = "SELECT tId FROM ticket WHERE flex = 0 AND hasLocalChange = 1 AND eventId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    __bindEventId(_statement, eid);
    return __queryLongs(_statement);
  }

  @Override
  public int getScannedByEvent(final Long eid) {
    // Counts one event's ordinary tickets that are scanned, whether the scan happened on the
    // device or came from the server.
    final String _sql = "SELECT COUNT(*) FROM ticket WHERE eventId = ? AND flex = 0 AND scanned = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    __bindEventId(_statement, eid);
    return __queryCount(_statement);
  }

  @Override
  public int getAllHasLocalChange() {
    // Counts flex passes with local changes across all users.
    final String _sql = "SELECT COUNT(*) FROM ticket WHERE (flex = 1 OR flex = 2) AND hasLocalChange = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __queryCount(_statement);
  }

  @Override
  public int getLocalScannedByEvent(final Long eid) {
    // Counts only the tickets that were both changed and scanned on the device, which is a subset
    // of getScannedByEvent.
    final String _sql = "SELECT COUNT(*) FROM ticket WHERE flex = 0 AND hasLocalChange = 1 AND scanned = 1 AND eventId = ? AND flex = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    __bindEventId(_statement, eid);
    return __queryCount(_statement);
  }

  @Override
  public int getLocalScannedPasses(final String username) {
    // Grouped the same way as getAllFlexPasses: (flex 1 or flex 2) with a local change, scanned,
    // and owned by the given username.
    final String _sql = "SELECT COUNT(*) FROM ticket WHERE flex = 1 AND hasLocalChange = 1 AND scanned = 1 AND username = ? OR flex = 2 AND hasLocalChange = 1 AND scanned = 1 AND username = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    __bindUsernameTwice(_statement, username);
    return __queryCount(_statement);
  }

  // Every per-event query puts its event id in placeholder 1, and a null id binds NULL, which
  // matches nothing.
  private static void __bindEventId(final RoomSQLiteQuery _statement, final Long eid) {
    if (eid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, eid);
    }
  }

  // :username stands twice in the SQL, so it takes both placeholders.
  private static void __bindUsernameTwice(final RoomSQLiteQuery _statement, final String username) {
    // Binds both placeholders, 1 and 2, to the same value.
    for (int _argIndex = 1; _argIndex <= 2; _argIndex++) {
      if (username == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, username);
      }
    }
  }

  // Column indexes are looked up by name once, before the loop, so the column order of SELECT *
  // does not matter. A missing column throws. The cursor is closed and the query released in
  // finally, so no statement can be passed in twice.
  private List<Ticket> __queryTickets(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "tId");
      final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
      final int _cursorIndexOfInstance = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfScanUser = CursorUtil.getColumnIndexOrThrow(_cursor, "scanUser");
      final int _cursorIndexOfIsPass = CursorUtil.getColumnIndexOrThrow(_cursor, "isPass");
      final int _cursorIndexOfScanTime = CursorUtil.getColumnIndexOrThrow(_cursor, "scanTime");
      final int _cursorIndexOfRemainingScans = CursorUtil.getColumnIndexOrThrow(_cursor, "remainingScans");
      final int _cursorIndexOfScanDate = CursorUtil.getColumnIndexOrThrow(_cursor, "scanDate");
      final int _cursorIndexOfSection = CursorUtil.getColumnIndexOrThrow(_cursor, "section");
      final int _cursorIndexOfRow = CursorUtil.getColumnIndexOrThrow(_cursor, "row");
      final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
      final int _cursorIndexOfScans = CursorUtil.getColumnIndexOrThrow(_cursor, "scans");
      final int _cursorIndexOfHasLocalChange = CursorUtil.getColumnIndexOrThrow(_cursor, "hasLocalChange");
      final int _cursorIndexOfIsFlexPass = CursorUtil.getColumnIndexOrThrow(_cursor, "flex");
      final int _cursorIndexOfScanned = CursorUtil.getColumnIndexOrThrow(_cursor, "scanned");
      // Sized from the row count so the list does not have to grow while it fills.
      final List<Ticket> _result = new ArrayList<Ticket>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Ticket _item;
        _item = new Ticket();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.eventId = _cursor.getLong(_cursorIndexOfEventId);
        if (_cursor.isNull(_cursorIndexOfInstance)) {
          _item.instance = null;
        } else {
          _item.instance = _cursor.getString(_cursorIndexOfInstance);
        }
        if (_cursor.isNull(_cursorIndexOfFirstName)) {
          _item.firstName = null;
        } else {
          _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfLastName)) {
          _item.lastName = null;
        } else {
          _item.lastName = _cursor.getString(_cursorIndexOfLastName);
        }
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _item.email = null;
        } else {
          _item.email = _cursor.getString(_cursorIndexOfEmail);
        }
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _item.phone = null;
        } else {
          _item.phone = _cursor.getString(_cursorIndexOfPhone);
        }
        if (_cursor.isNull(_cursorIndexOfScanUser)) {
          _item.scanUser = null;
        } else {
          _item.scanUser = _cursor.getString(_cursorIndexOfScanUser);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPass);
        _item.isPass = _tmp != 0;
        _item.scanTime = _cursor.getLong(_cursorIndexOfScanTime);
        _item.remainingScans = _cursor.getInt(_cursorIndexOfRemainingScans);
        _item.scanDate = _cursor.getInt(_cursorIndexOfScanDate);
        if (_cursor.isNull(_cursorIndexOfSection)) {
          _item.section = null;
        } else {
          _item.section = _cursor.getString(_cursorIndexOfSection);
        }
        if (_cursor.isNull(_cursorIndexOfRow)) {
          _item.row = null;
        } else {
          _item.row = _cursor.getString(_cursorIndexOfRow);
        }
        if (_cursor.isNull(_cursorIndexOfNumber)) {
          _item.number = null;
        } else {
          _item.number = _cursor.getString(_cursorIndexOfNumber);
        }
        _item.scans = _cursor.getInt(_cursorIndexOfScans);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHasLocalChange);
        _item.hasLocalChange = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsFlexPass);
        _item.isFlexPass = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfScanned);
        _item.scanned = _tmp_3 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads column 0 of each row. A NULL becomes a null element, so the list can hold nulls.
  private List<Long> __queryLongs(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // COUNT(*) always returns one row. The 0 branch covers only a cursor that comes back empty.
  private int __queryCount(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because every field is stored as a plain SQLite integer or text
  // value.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
