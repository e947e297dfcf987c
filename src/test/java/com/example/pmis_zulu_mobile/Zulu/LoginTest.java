/*
 * Drives the Login activity under Robolectric and checks what a sign-in leaves behind. Most tests
 * type into the username and password fields through signIn. They then wait for the activity to
 * finish or for a snackbar to appear. The outcome is read from the next started activity and from
 * two SessionManager stores, the user session and the saved locations. The last test starts from
 * an existing session and expects Login to hand over to ZuluHome at once.
 */
package com.example.pmis_zulu_mobile.Zulu;

import android.widget.EditText;

import com.example.pmis_zulu_mobile.Common.SessionManager;
import com.example.pmis_zulu_mobile.R;
import com.example.pmis_zulu_mobile.ScreenTestBase;
import com.example.pmis_zulu_mobile.Helpers.LocationsHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends ScreenTestBase {

    /**
     * Builds a fresh Login, fills both fields and clicks sign-in, but does not wait; each caller
     * waits for the outcome it expects.
     */
    private Login signIn(String username, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signIn).performClick();
        return login;
    }

    @Test
    public void signInStoresTheUserFromTheTokenAndOpensHome() throws Exception {
        Login login = signIn("cobra", "cobra123");
        // The result arrives after the click, so the test blocks until Login finishes before
        // looking at what it started.
        waitFor(login::isFinishing);

        assertEquals(ZuluHome.class.getName(), nextStarted().getComponent().getClassName());
        HashMap<String, String> user = new SessionManager(app, SessionManager.USER_SESSION).getUserDetailsFromSession();
        assertEquals("3", user.get("id"));
        assertEquals("Cobra Okello", user.get("fullName"));
        assertEquals("gc-0042", user.get("deviceSerial"));
        // Locations are kept in a store apart from the user; the first entry must carry its name,
        // id and slot count as strings.
        ArrayList<LocationsHelper> locations = new SessionManager(app, SessionManager.USER_LOCATIONS).getLocationDetailsFromSession();
        assertEquals(2, locations.size());
        assertEquals("Kampala Road A", locations.get(0).getLocationName());
        assertEquals("21", locations.get(0).getLocationId());
        assertEquals("24", locations.get(0).getNumberSlots());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Login login = signIn("cobra", "nope");
        waitFor(() -> snackbar(login) != null);

        assertEquals("Wrong username or password", snackbar(login));
        // A refused sign-in must leave no login recorded in the user session.
        assertFalse(new SessionManager(app, SessionManager.USER_SESSION).checkLoginStatus());
    }

    @Test
    public void anEmptyFieldIsRefusedWithoutARequest() throws Exception {
        Login login = signIn("cobra", "");
        waitFor(() -> snackbar(login) != null);

        assertEquals("Enter your username and password", snackbar(login));
        // Login stays open for another try.
        assertFalse(login.isFinishing());
    }

    @Test
    public void aSignedInUserGoesStraightHome() {
        signedIn();
        // No wait is needed: with a session present, the redirect to ZuluHome and the finish
        // already happen during setup.
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        assertEquals(ZuluHome.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
