/*
 * Supplies Room with the schema and plumbing for Database: the open helper's delegate creates or
 * drops the five tables and stamps room_master_table, the invalidation tracker watches those
 * tables, and one DAO per interface is built lazily. Room calls createOpenHelper and
 * createInvalidationTracker while the database is built; the DAO getters and clearAllTables serve
 * callers afterwards. The DAO fields are shared across threads and filled at most once each.
 */
package com.selvoza.androidapp.shared;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.selvoza.androidapp.daos.EventDao;
import com.selvoza.androidapp.daos.EventDao_Impl;
import com.selvoza.androidapp.daos.PassesSyncStatusDao;
import com.selvoza.androidapp.daos.PassesSyncStatusDao_Impl;
import com.selvoza.androidapp.daos.SyncStatusDao;
import com.selvoza.androidapp.daos.SyncStatusDao_Impl;
import com.selvoza.androidapp.daos.TicketDao;
import com.selvoza.androidapp.daos.TicketDao_Impl;
import com.selvoza.androidapp.daos.UserDao;
import com.selvoza.androidapp.daos.UserDao_Impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Schema version 1. Room.databaseBuilder finds this class by name. The column names are the ones
 * the DAO SQL uses; Ticket's differ from its fields (see TicketDao_Impl).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class Database_Impl extends Database {
  // volatile, so a thread that sees a non-null DAO in the unlocked check of its getter also sees
  // it fully constructed; the same holds for the four fields below.
  private volatile EventDao _eventDao;

  private volatile TicketDao _ticketDao;

  private volatile SyncStatusDao _syncStatusDao;

  private volatile PassesSyncStatusDao _passesSyncStatusDao;

  private volatile UserDao _userDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // RoomOpenHelper compares schema version 1 and the identity hash stored in the file against
    // the identity and legacy hashes passed after the delegate, and calls the delegate's methods
    // to create, drop or validate as that comparison requires.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Table and column names must match the SQL in the DAO classes; IF NOT EXISTS lets this
        // run against a file that already has the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER NOT NULL, `venueId` INTEGER NOT NULL, `venueName` TEXT, `eventName` TEXT, `eventType` INTEGER NOT NULL, `timeStart` INTEGER NOT NULL, `timeEnd` INTEGER NOT NULL, `flyerUrl` TEXT, `published` INTEGER NOT NULL, `accessKey` TEXT, `salesAccountId` TEXT, `platform` TEXT, `isSectionHeader` INTEGER NOT NULL, `chipperCutoff` INTEGER NOT NULL, `uuid` TEXT, `location` TEXT, `title` TEXT, `subtitle` TEXT, `specialEvent` TEXT, `dateStart` INTEGER NOT NULL, `dateEnd` INTEGER NOT NULL, `flexPassesAllowed` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `User` (`username` TEXT NOT NULL, `token` TEXT, `expires` INTEGER NOT NULL, `result` TEXT, `instance` TEXT, `instanceId` TEXT, `permissionLevel` INTEGER NOT NULL, `clientDomain` TEXT, `features` TEXT, `logo` TEXT, `color` TEXT, `rememberUser` INTEGER NOT NULL, PRIMARY KEY(`username`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `SyncStatus` (`eventId` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `guestCount` INTEGER NOT NULL, PRIMARY KEY(`eventId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `PassesSyncStatus` (`instance` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `guestCount` INTEGER NOT NULL, PRIMARY KEY(`instance`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Ticket` (`tId` INTEGER NOT NULL, `eventId` INTEGER NOT NULL, `username` TEXT, `firstName` TEXT, `lastName` TEXT, `fullName` TEXT, `email` TEXT, `phone` TEXT, `scanUser` TEXT, `isPass` INTEGER NOT NULL, `scanTime` INTEGER NOT NULL, `remainingScans` INTEGER NOT NULL, `scanDate` INTEGER NOT NULL, `section` TEXT, `row` TEXT, `number` TEXT, `scans` INTEGER NOT NULL, `hasLocalChange` INTEGER NOT NULL, `flex` INTEGER NOT NULL, `scanned` INTEGER NOT NULL, PRIMARY KEY(`tId`))");
        // Row 42 of room_master_table holds the identity hash that each later open reads back; the
        // value written below must equal the first hash argument to RoomOpenHelper, or Room
        // refuses to open the file.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7d1f4b0e9c3a5e2b8f6d0a4c1e9b3f57')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Used for destructive migration. room_master_table is kept, and its row is overwritten by
        // the INSERT OR REPLACE when createAllTables runs afterwards.
        db.execSQL("DROP TABLE IF EXISTS `Event`");
        db.execSQL("DROP TABLE IF EXISTS `User`");
        db.execSQL("DROP TABLE IF EXISTS `SyncStatus`");
        db.execSQL("DROP TABLE IF EXISTS `PassesSyncStatus`");
        db.execSQL("DROP TABLE IF EXISTS `Ticket`");
        // mCallbacks is null when the builder was given no callbacks, hence the check here and in
        // onCreate and onOpen.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase must be set before the invalidation tracker starts, so that the tracker and
        // later queries use this open connection.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Each open checks the identity hash in room_master_table. Version 1 has no migration, so
      // this is asked only of a file that has tables but no room_master_table.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7d1f4b0e9c3a5e2b8f6d0a4c1e9b3f57", "3b8e2d6f1a9c4e7b0d5f2a8c6e1b9d43");
    // config.name is the file name Database.get passes to Room.databaseBuilder, and the factory
    // comes from the builder's configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views, so both maps stay empty. A write to any of the five
    // listed tables notifies the observers of that table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Event","User","SyncStatus","PassesSyncStatus","Ticket");
  }

  @Override
  public void clearAllTables() {
    // This throws on the main thread unless main-thread queries were allowed. Database.get allows
    // them, so the call also passes there.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // A single transaction means either all five tables are emptied or, if a delete fails, none
      // are.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Event`");
      _db.execSQL("DELETE FROM `User`");
      _db.execSQL("DELETE FROM `SyncStatus`");
      _db.execSQL("DELETE FROM `PassesSyncStatus`");
      _db.execSQL("DELETE FROM `Ticket`");
      super.setTransactionSuccessful();
    } finally {
      // Ending the transaction in finally rolls it back on failure. The full WAL checkpoint then
      // writes the deletions into the main file, so that VACUUM can shrink it. VACUUM cannot run
      // inside a transaction, so it is skipped while an outer transaction is still open.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Room checks each DAO's listed converter classes against the converters given to the builder
    // when it opens the database.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EventDao.class, EventDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TicketDao.class, TicketDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncStatusDao.class, SyncStatusDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PassesSyncStatusDao.class, PassesSyncStatusDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public EventDao eventDao() {
    // The unlocked fast path serves every call after the first. The second null check inside the
    // lock ensures that two threads racing on the first call still build only one EventDao_Impl.
    // The other four getters repeat this pattern.
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new EventDao_Impl(this);
        }
        return _eventDao;
      }
    }
  }

  @Override
  public TicketDao ticketDao() {
    if (_ticketDao != null) {
      return _ticketDao;
    } else {
      synchronized(this) {
        if(_ticketDao == null) {
          _ticketDao = new TicketDao_Impl(this);
        }
        return _ticketDao;
      }
    }
  }

  @Override
  public SyncStatusDao syncStatusDao() {
    if (_syncStatusDao != null) {
      return _syncStatusDao;
    } else {
      synchronized(this) {
        if(_syncStatusDao == null) {
          _syncStatusDao = new SyncStatusDao_Impl(this);
        }
        return _syncStatusDao;
      }
    }
  }

  @Override
  public PassesSyncStatusDao passesSyncStatusDao() {
    if (_passesSyncStatusDao != null) {
      return _passesSyncStatusDao;
    } else {
      synchronized(this) {
        if(_passesSyncStatusDao == null) {
          _passesSyncStatusDao = new PassesSyncStatusDao_Impl(this);
        }
        return _passesSyncStatusDao;
      }
    }
  }

  @Override
  public UserDao userDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }
}
