package com.selvoza.androidapp.shared;

import com.selvoza.androidapp.utils.TicketSyncerUtil;

import java.lang.reflect.Field;

/**
 * What a new process starts without: the open database and the singletons built on it. Files
 * and preferences stay.
 */
public final class NewProcess {

    public static void start() throws ReflectiveOperationException {
        Database database = (Database) _clear(Database.class);
        if (database != null) {
            database.close();
        }
        _clear(TicketSyncerUtil.class);
    }

    private static Object _clear(Class<?> type) throws ReflectiveOperationException {
        Field field = type.getDeclaredField("_instance");
        field.setAccessible(true);
        Object value = field.get(null);
        field.set(null, null);
        return value;
    }
}
