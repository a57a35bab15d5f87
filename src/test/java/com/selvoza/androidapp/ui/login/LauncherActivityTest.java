/*
 * Checks that the launcher shows the terms on first run and, once they are accepted, opens
 * LoginActivity and finishes, and that a later launch skips the terms and goes straight to login.
 * The acceptance has to persist, since the second activity is built fresh.
 */
package com.selvoza.androidapp.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selvoza.androidapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void termsShowUntilAgreedThenLaunchesGoStraightToLogin() {
        try (var first = Robolectric.buildActivity(LauncherActivity.class).setup()) {
            LauncherActivity terms = first.get();
            assertFalse(terms.isFinishing());
            assertTrue(terms.findViewById(R.id.terms).isShown());

            // accept is called directly with null, not from a click.
            terms.accept(null);
            assertEquals(LoginActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
            assertTrue(terms.isFinishing());
        }

        try (var later = Robolectric.buildActivity(LauncherActivity.class).setup()) {
            Intent next = shadowOf(later.get()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(later.get().isFinishing());
        }
    }
}
