/*
 * Checks that a user handed to Application.setUser survives a simulated restart only when
 * rememberUser is set. NewProcess.start drops the open database and singletons but keeps files, so
 * a fresh Application calling getUser_2 has to load the user from storage, not from memory.
 */
package com.selvoza.androidapp.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvoza.androidapp.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a cleared process, so no user cached by an earlier test carries
        // over.
        NewProcess.start();
    }

    @Test
    public void rememberedUserIsReadBackAfterRestart() throws Exception {
        Application.getInstance().setUser(_user("ann", true));

        NewProcess.start();
        User restored = new Application().getUser_2();

        // assertNotSame shows the restored user is a new object read back from storage, not the
        // instance held before the restart.
        assertNotSame(Application.getInstance().getUser_2(), restored);
        assertEquals("ann", restored.username);
        assertEquals("tok-ann", restored.token);
        assertEquals(1900000000L, restored.expires);
        assertEquals("12", restored.instanceId);
        assertTrue(restored.rememberUser);
    }

    @Test
    public void userNotRememberedReplacesTheStoredOneAndIsGoneAfterRestart() throws Exception {
        Application.getInstance().setUser(_user("ann", true));
        Application.getInstance().setUser(_user("bob", false));

        NewProcess.start();

        assertNull(new Application().getUser_2());
        // Saving bob, who is not remembered, is expected to remove ann's stored row as well.
        assertNull(Database.get().userDao().getByUsername("ann"));
    }

    private static User _user(String username, boolean rememberUser) {
        User user = new User();
        user.username = username;
        user.token = "tok-" + username;
        user.expires = 1900000000L;
        user.instanceId = "12";
        user.rememberUser = rememberUser;
        return user;
    }
}
