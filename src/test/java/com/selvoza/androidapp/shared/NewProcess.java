package com.selvoza.androidapp.shared;

import androidx.appcompat.app.AppCompatDelegate;

import com.elvevo.core.admin.AndroidTerminal;
import com.selvoza.androidapp.utils.CardReaderUtil;
import com.selvoza.androidapp.utils.TicketSyncerUtil;
import com.stripe.stripeterminal.Terminal;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * What a new process starts without: the open database, the singletons built on it, the
 * screens and their controllers. Files and preferences stay.
 */
public final class NewProcess {

    public static void start() throws ReflectiveOperationException {
        Database database = (Database) _clear(Database.class);
        if (database != null) {
            database.close();
        }
        _clear(TicketSyncerUtil.class);
        // the card readers: the app's and the SDKs' singletons
        _clear(CardReaderUtil.class);
        _clear(Terminal.class);
        _clear(AndroidTerminal.class, "singleton");

        Field controllers = Controller.class.getDeclaredField("_controllers");
        controllers.setAccessible(true);
        ((Map<?, ?>) controllers.get(null)).clear();
        // the screens of the last process, which a theme change would recreate
        Field screens = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        screens.setAccessible(true);
        ((Collection<?>) screens.get(null)).clear();
    }

    private static Object _clear(Class<?> type) throws ReflectiveOperationException {
        return _clear(type, "_instance");
    }

    private static Object _clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        field.set(null, null);
        return value;
    }
}
