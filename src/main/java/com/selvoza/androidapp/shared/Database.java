package com.selvoza.androidapp.shared;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.selvoza.androidapp.daos.EventDao;
import com.selvoza.androidapp.daos.PassesSyncStatusDao;
import com.selvoza.androidapp.daos.SyncStatusDao;
import com.selvoza.androidapp.daos.TicketDao;
import com.selvoza.androidapp.daos.UserDao;
import com.selvoza.androidapp.models.Event;
import com.selvoza.androidapp.models.PassesSyncStatus;
import com.selvoza.androidapp.models.SyncStatus;
import com.selvoza.androidapp.models.Ticket;
import com.selvoza.androidapp.models.User;

/**
 * The app's Room database: cached events, the stored user, downloaded tickets and the sync
 * points of each event and of the passes. Database_Impl is written by hand, so the build needs no
 * annotation processor.
 */
@androidx.room.Database(entities = {Event.class, User.class, SyncStatus.class, PassesSyncStatus.class, Ticket.class}, version = 1, exportSchema = false)
public abstract class Database extends RoomDatabase {

    // region Private Properties
    private static final String NAME = "androidapp.db";

    private static Database _instance;
    // endregion

    // region Constructor
    /**
     * Screens read the database on the main thread (event list, offline counts, settings), so
     * queries are allowed there.
     */
    public static synchronized Database get() {
        if (_instance == null) {
            _instance = Room.databaseBuilder(Application.getInstance(), Database.class, NAME)
                    .allowMainThreadQueries()
                    .build();
        }

        return _instance;
    }
    // endregion

    public abstract EventDao eventDao();

    public abstract TicketDao ticketDao();

    public abstract SyncStatusDao syncStatusDao();

    public abstract PassesSyncStatusDao passesSyncStatusDao();

    public abstract UserDao userDao();
}
