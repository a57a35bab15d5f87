/*
 * Implements EventDao on a RoomDatabase. The constructor builds two reusable statement adapters,
 * one for insert-or-replace and one for delete by id. Writes run inside a database transaction, so
 * a list insert is all or nothing. getAll runs a pooled query and maps each cursor row back into a
 * new Event. Fields are mapped to columns by position on write and by column name on read, so both
 * sides must change together when Event gains or loses a persisted field.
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

import com.selvoza.androidapp.models.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventDao_Impl implements EventDao {
  // Shared by both adapters and by insert, delete and getAll; all database work on this DAO goes
  // through it.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement; its bind method fills the 22 placeholders for each
  // event in the list.
  private final EntityInsertionAdapter<Event> __insertionAdapterOfEvent;

  // Matches rows on id alone; every other field of the passed Event is ignored.
  private final EntityDeletionOrUpdateAdapter<Event> __deletionAdapterOfEvent;

  public EventDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      protected String createQuery() {
        // The column order here sets the placeholder numbers used in bind below, so adding or
        // moving a column means renumbering every bind index after it. OR REPLACE removes a
        // conflicting row and writes the new one, so re-inserting an event with an existing id
        // overwrites that row.
        return "INSERT OR REPLACE INTO `Event` (`id`,`venueId`,`venueName`,`eventName`,`eventType`,`timeStart`,`timeEnd`,`flyerUrl`,`published`,`accessKey`,`salesAccountId`,`platform`,`isSectionHeader`,`chipperCutoff`,`uuid`,`location`,`title`,`subtitle`,`specialEvent`,`dateStart`,`dateEnd`,`flexPassesAllowed`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Event value) {
        // Numeric fields are bound directly. Each nullable string is checked first and takes
        // bindNull instead, because bindString does not accept null.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.venueId);
        if (value.venueName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.venueName);
        }
        if (value.eventName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.eventName);
        }
        stmt.bindLong(5, value.eventType);
        stmt.bindLong(6, value.timeStart);
        stmt.bindLong(7, value.timeEnd);
        if (value.flyerUrl == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.flyerUrl);
        }
        final int _tmp;
        // Booleans are stored as 1 or 0; getAll turns any non-zero value back into true.
        _tmp = value.published ? 1 : 0;
        stmt.bindLong(9, _tmp);
        if (value.accessKey == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.accessKey);
        }
        if (value.salesAccountId == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.salesAccountId);
        }
        if (value.platform == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.platform);
        }
        final int _tmp_1;
        _tmp_1 = value.isSectionHeader ? 1 : 0;
        stmt.bindLong(13, _tmp_1);
        stmt.bindLong(14, value.chipperCutoff);
        if (value.uuid == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.uuid);
        }
        // location is stored as text through Event.Converter. A null result from the converter is
        // stored as SQL NULL, and getAll passes it back through locationFromString.
        final String _tmp_2 = Event.Converter.locationToString(value.location);
        if (_tmp_2 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_2);
        }
        if (value.title == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.title);
        }
        if (value.subtitle == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.subtitle);
        }
        if (value.specialEvent == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.specialEvent);
        }
        stmt.bindLong(20, value.dateStart);
        stmt.bindLong(21, value.dateEnd);
        final int _tmp_3;
        _tmp_3 = value.flexPassesAllowed ? 1 : 0;
        // Placeholder 22 is the last one, and this count must match the 22 question marks in
        // createQuery.
        stmt.bindLong(22, _tmp_3);
      }
    };
    this.__deletionAdapterOfEvent = new EntityDeletionOrUpdateAdapter<Event>(__db) {
      @Override
      protected String createQuery() {
        // Only the id is bound. Two Event objects with the same id delete the same row, and an id
        // with no matching row deletes nothing without error.
        return "DELETE FROM `Event` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Event value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void insert(final List<Event> event) {
    // Room throws here if the current thread is inside a suspending transaction, which a blocking
    // DAO call may not join.
    __db.assertNotSuspendingTransaction();
    // The whole list goes in one transaction. If, say, the third of three events throws,
    // setTransactionSuccessful is never reached and endTransaction rolls back the first two as
    // well.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      // Running in finally always closes the transaction, and it commits only when the transaction
      // was marked successful.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Event event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfEvent.handle(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Event> getAll() {
    // The lowercase name still matches the Event table because SQLite table names are
    // case-insensitive.
    final String _sql = "SELECT * FROM event";
    // acquire takes a query object from Room's pool with zero bound arguments. The release in the
    // finally block returns it to the pool, so it must not be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false skips copying the cursor, and null supplies no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A missing column makes
      // getColumnIndexOrThrow throw rather than read the wrong column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "venueId");
      final int _cursorIndexOfVenueName = CursorUtil.getColumnIndexOrThrow(_cursor, "venueName");
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
      final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
      final int _cursorIndexOfTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStart");
      final int _cursorIndexOfTimeEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "timeEnd");
      final int _cursorIndexOfFlyerUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "flyerUrl");
      final int _cursorIndexOfPublished = CursorUtil.getColumnIndexOrThrow(_cursor, "published");
      final int _cursorIndexOfAccessKey = CursorUtil.getColumnIndexOrThrow(_cursor, "accessKey");
      final int _cursorIndexOfSalesAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "salesAccountId");
      final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
      final int _cursorIndexOfIsSectionHeader = CursorUtil.getColumnIndexOrThrow(_cursor, "isSectionHeader");
      final int _cursorIndexOfChipperCutoff = CursorUtil.getColumnIndexOrThrow(_cursor, "chipperCutoff");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle");
      final int _cursorIndexOfSpecialEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "specialEvent");
      final int _cursorIndexOfDateStart = CursorUtil.getColumnIndexOrThrow(_cursor, "dateStart");
      final int _cursorIndexOfDateEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dateEnd");
      final int _cursorIndexOfFlexPassesAllowed = CursorUtil.getColumnIndexOrThrow(_cursor, "flexPassesAllowed");
      // The capacity is preset to the row count. An empty table yields an empty list, never null.
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Event _item;
        _item = new Event();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.venueId = _cursor.getLong(_cursorIndexOfVenueId);
        // Each string column is checked with isNull first, so SQL NULL comes back as Java null.
        if (_cursor.isNull(_cursorIndexOfVenueName)) {
          _item.venueName = null;
        } else {
          _item.venueName = _cursor.getString(_cursorIndexOfVenueName);
        }
        if (_cursor.isNull(_cursorIndexOfEventName)) {
          _item.eventName = null;
        } else {
          _item.eventName = _cursor.getString(_cursorIndexOfEventName);
        }
        _item.eventType = _cursor.getInt(_cursorIndexOfEventType);
        _item.timeStart = _cursor.getLong(_cursorIndexOfTimeStart);
        _item.timeEnd = _cursor.getLong(_cursorIndexOfTimeEnd);
        if (_cursor.isNull(_cursorIndexOfFlyerUrl)) {
          _item.flyerUrl = null;
        } else {
          _item.flyerUrl = _cursor.getString(_cursorIndexOfFlyerUrl);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPublished);
        // Any non-zero stored value reads as true, so 1 written by insert comes back true and 0
        // comes back false.
        _item.published = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfAccessKey)) {
          _item.accessKey = null;
        } else {
          _item.accessKey = _cursor.getString(_cursorIndexOfAccessKey);
        }
        if (_cursor.isNull(_cursorIndexOfSalesAccountId)) {
          _item.salesAccountId = null;
        } else {
          _item.salesAccountId = _cursor.getString(_cursorIndexOfSalesAccountId);
        }
        if (_cursor.isNull(_cursorIndexOfPlatform)) {
          _item.platform = null;
        } else {
          _item.platform = _cursor.getString(_cursorIndexOfPlatform);
        }
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSectionHeader);
        _item.isSectionHeader = _tmp_1 != 0;
        _item.chipperCutoff = _cursor.getLong(_cursorIndexOfChipperCutoff);
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _item.uuid = null;
        } else {
          _item.uuid = _cursor.getString(_cursorIndexOfUuid);
        }
        final String _tmp_2;
        // location is read as raw text, or null, and only then converted, mirroring the write
        // path.
        if (_cursor.isNull(_cursorIndexOfLocation)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfLocation);
        }
        _item.location = Event.Converter.locationFromString(_tmp_2);
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _item.title = null;
        } else {
          _item.title = _cursor.getString(_cursorIndexOfTitle);
        }
        if (_cursor.isNull(_cursorIndexOfSubtitle)) {
          _item.subtitle = null;
        } else {
          _item.subtitle = _cursor.getString(_cursorIndexOfSubtitle);
        }
        if (_cursor.isNull(_cursorIndexOfSpecialEvent)) {
          _item.specialEvent = null;
        } else {
          _item.specialEvent = _cursor.getString(_cursorIndexOfSpecialEvent);
        }
        _item.dateStart = _cursor.getLong(_cursorIndexOfDateStart);
        _item.dateEnd = _cursor.getLong(_cursorIndexOfDateEnd);
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfFlexPassesAllowed);
        _item.flexPassesAllowed = _tmp_3 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when a column lookup or a row read
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no converter classes for Room to supply; Event.Converter is called through static
  // methods and needs no instance.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
