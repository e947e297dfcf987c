/*
 * Tests ZuluHome: its assigned locations read from the USER_LOCATIONS store, the pending clamps
 * fetched from `api`, and its buttons. Picking a pending clamp needs a location fix first. The
 * fused-location stub delivers one, and the test follows the pick through the SelectedClampEvent
 * sticky event and RespondToUnClamp. It then checks the clamp-response session and the start of
 * RespondingToUnClamp. The last test checks that leaving the screen drops the location request.
 */
package com.example.pmis_zulu_mobile.Zulu;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pmis_zulu_mobile.Common.SessionManager;
import com.example.pmis_zulu_mobile.EventBus.SelectedClampEvent;
import com.example.pmis_zulu_mobile.Helpers.LocationsHelper;
import com.example.pmis_zulu_mobile.R;
import com.example.pmis_zulu_mobile.ScreenTestBase;
import com.google.gson.Gson;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.gms.ShadowFusedLocationProviderClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ZuluHomeTest extends ScreenTestBase {

    /**
     * Signs in, stores one assigned location as a JSON list of LocationsHelper, builds the screen
     * and waits for its three pending clamps.
     */
    private ZuluHome home() throws Exception {
        signedIn();
        new SessionManager(app, SessionManager.USER_LOCATIONS).createUserLocation(new Gson().toJson(Arrays.asList(
                new LocationsHelper("Kampala Road", "Kampala Road A", "21", "24"))));
        ZuluHome home = Robolectric.buildActivity(ZuluHome.class).setup().get();
        waitFor(() -> rows(home.findViewById(R.id.recyclerViewPendingClamps)) == 3);
        return home;
    }

    @Test
    public void listsPendingClampsAndAssignedLocationsAndOpensTheOtherScreens() throws Exception {
        ZuluHome home = home();
        RecyclerView locations = home.findViewById(R.id.recyclerViewLocations);
        // The stored slot count is shown as text in the location row.
        assertEquals("24", ((TextView) row(locations, 0).findViewById(R.id.numberSlots)).getText().toString());
        RecyclerView pending = home.findViewById(R.id.recyclerViewPendingClamps);
        assertEquals("UAX 123B", ((TextView) row(pending, 0).findViewById(R.id.numberPlateClamp)).getText().toString());

        home.findViewById(R.id.openNotifications).performClick();
        assertEquals(Notifications.class.getName(), nextStarted().getComponent().getClassName());
        home.findViewById(R.id.openHistory).performClick();
        assertEquals(YourHistory.class.getName(), nextStarted().getComponent().getClassName());
        home.findViewById(R.id.signOut).performClick();
        assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
        // Signing out clears the login and removes the stored locations entirely, so null comes
        // back rather than an empty list.
        assertFalse(new SessionManager(app, SessionManager.USER_SESSION).checkLoginStatus());
        assertNull(new SessionManager(app, SessionManager.USER_LOCATIONS).getLocationDetailsFromSession());
    }

    @Test
    public void aPickedClampIsRespondedToAfterTheLocationFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ZuluHome home = home();
        RecyclerView pending = home.findViewById(R.id.recyclerViewPendingClamps);
        row(pending, 0).performClick();
        // Without a location fix a click starts nothing.
        assertNull(shadowOf(app).peekNextStartedActivity());

        ShadowFusedLocationProviderClient.deliver(0.3100, 32.5800);
        // The screen stops listening once it has a fix, so the wait ends when no callback is left.
        waitFor(() -> ShadowFusedLocationProviderClient.registered() == 0);
        row(pending, 0).performClick();

        Intent respond = nextStarted();
        // The clamp's transaction id travels as the "clampId" extra.
        assertEquals("101", respond.getStringExtra("clampId"));
        SelectedClampEvent event = EventBus.getDefault().getStickyEvent(SelectedClampEvent.class);
        // The fix is posted as text: 0.3100 and 32.5800 become "0.31,32.58", trailing zeros
        // dropped.
        assertEquals("0.31,32.58", event.getCobraLocString());
        RespondToUnClamp screen = Robolectric.buildActivity(RespondToUnClamp.class, respond).setup().get();
        assertEquals("UAX 123B", ((TextView) screen.findViewById(R.id.clamp_vehicle_plate)).getText().toString());

        screen.findViewById(R.id.respondToClamp).performClick();
        // Responding also copies the clamp's latitude, transaction id and street into the
        // CLAMP_RESPONSE store, checked below.
        assertEquals(RespondingToUnClamp.class.getName(), nextStarted().getComponent().getClassName());
        SessionManager response = new SessionManager(app, SessionManager.CLAMP_RESPONSE);
        assertEquals("0.3136", response.getClampLocationFromSession().get("lat"));
        assertEquals("101", response.getClampLocationFromSession().get("clampTranId"));
        assertEquals("Kampala Road", response.getClampLocationFromSession().get("clampStrName"));
    }

    @Test
    public void leavingHomeEndsTheWaitForAFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signedIn();
        ActivityController<ZuluHome> controller = Robolectric.buildActivity(ZuluHome.class).setup();
        RecyclerView pending = controller.get().findViewById(R.id.recyclerViewPendingClamps);
        waitFor(() -> rows(pending) == 3);
        row(pending, 0);
        // Waits until the screen has registered for location updates.
        waitFor(() -> ShadowFusedLocationProviderClient.registered() > 0);

        controller.pause().stop().destroy();
        // Destroying the screen must unregister that location request.
        assertEquals(0, ShadowFusedLocationProviderClient.registered());
    }
}
