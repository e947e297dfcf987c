/*
 * Tests the live response screen for one clamp transaction. The clamp's position is written into
 * the CLAMP_RESPONSE session and RespondingToUnClamp is built. Fixes from the fused-location stub
 * and map markers then decide which cards show. Sliding sends the unclamp to `api`, and on success
 * a receipt goes through the print stub, whose `printed` list the tests read. Other tests cover a
 * refused transaction, a missing user, a clamp whose status changes while the screen waits, the
 * periodic status check across stop and destroy, and the no-connection dialog.
 */
package com.example.pmis_zulu_mobile.Zulu;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.example.pmis_zulu_mobile.Common.SessionManager;
import com.example.pmis_zulu_mobile.R;
import com.example.pmis_zulu_mobile.ScreenTestBase;
import com.evsavex.drv.print;
import com.ncorti.slidetoact.SlideToActView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stub.gms.ShadowFusedLocationProviderClient;
import stub.gms.ShadowSupportMapFragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RespondingToUnClampTest extends ScreenTestBase {
    /**
     * Set by open() and used by every later step: the controller drives the lifecycle, screen
     * gives access to the views.
     */
    private ActivityController<RespondingToUnClamp> controller;
    private RespondingToUnClamp screen;

    @Before
    public void respondTo101() {
        // Permission is granted before any screen is built, and the shared printer output is
        // cleared so a receipt check sees only this test's lines.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        print.printed.clear();
    }

    private void open(String transactionId) {
        // Stores the clamp at 0.3136, 32.5811 with the given transaction id before the activity is
        // built, so the screen starts with it.
        new SessionManager(app, SessionManager.CLAMP_RESPONSE).createClampResponseLocation("0.3136", "32.5811",
                "UAX 123B", transactionId, "21", "Kampala Road A", "Kampala Road");
        controller = Robolectric.buildActivity(RespondingToUnClamp.class).setup();
        screen = controller.get();
        // Runs the work the activity posted during setup before any test step.
        shadowOf(getMainLooper()).idle();
    }

    /** The app draws from the fix before the newest, so a position is sent twice. */
    private void at(double lat, double lng) {
        ShadowFusedLocationProviderClient.deliver(lat, lng);
        ShadowFusedLocationProviderClient.deliver(lat, lng);
        // Runs what the two fixes posted to the main looper before the caller checks the views.
        shadowOf(getMainLooper()).idle();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void slide() throws Exception {
        SlideToActView slider = screen.findViewById(R.id.slideToUnClamp);
        // Calls the slide-complete listener directly, as a finished swipe would, with no drag
        // needed.
        slider.getOnSlideCompleteListener().onSlideComplete(slider);
    }

    @Test
    public void atTheClampSlidingUnclampsPrintsTheReceiptAndReturnsHome() throws Exception {
        signedIn();
        open("101");
        // 0.3137 lies 0.0001° of latitude, about 11 m, from the clamp, which the screen treats as
        // arrival: responding card and abort chip shown, navigate card hidden.
        at(0.3137, 32.5811);
        assertTrue(shown(R.id.responding_layout) && shown(R.id.chip_abort_clamp) && !shown(R.id.navigate_layout));
        // The map stub must hold two markers once the fix is in.
        assertEquals(2, ShadowSupportMapFragment.markers().size());

        slide();
        // Waits for both the dialog and the snackbar, which may come in either order.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && snackbar(screen) != null);
        assertEquals("Vehicle unclamped successfully", snackbar(screen));
        // `api` must now hold status "3" for transaction 101.
        assertEquals("3", api.statusOf("101"));
        // `printed` fills as the printer works, so the test waits for this line before reading the
        // receipt.
        waitFor(() -> print.printed.toString().contains("Customer Care"));
        String receipt = print.printed.toString();
        // The device serial is expected in upper case, as GC-0042.
        assertTrue(receipt, receipt.contains("UNCLAMP TICKET") && receipt.contains("Cobra Okello") && receipt.contains("GC-0042"));

        ShadowDialog.getLatestDialog().findViewById(R.id.clampOkay).performClick();
        assertEquals(ZuluHome.class.getName(), nextStarted().getComponent().getClassName());
        // Closing the dialog clears the stored transaction id.
        assertNull(new SessionManager(app, SessionManager.CLAMP_RESPONSE).getClampLocationFromSession().get("clampTranId"));
        controller.destroy();
        // Destroying the screen must remove every location callback it registered.
        assertEquals(0, ShadowFusedLocationProviderClient.registered());
    }

    @Test
    public void awayFromTheClampTheNavigateCardShowsAndTheChipsAndButtonsWork() throws Exception {
        signedIn();
        open("101");
        // About 2.8 km from the clamp (0.0164° north, 0.0189° east), far enough to show the
        // navigate card.
        at(0.3300, 32.6000);
        assertTrue(shown(R.id.navigate_layout) && !shown(R.id.responding_layout) && !shown(R.id.chip_abort_clamp));

        // Moving back to the clamp brings up the responding card and the abort chip that the next
        // clicks need.
        at(0.3136, 32.5811);
        screen.findViewById(R.id.chip_abort_clamp).performClick();
        assertTrue(shown(R.id.aborting_layout) && shown(R.id.cancel_abort_clamp) && !shown(R.id.chip_abort_clamp));
        screen.findViewById(R.id.cancel_abort_clamp).performClick();
        assertTrue(shown(R.id.responding_layout) && shown(R.id.chip_abort_clamp) && !shown(R.id.aborting_layout));

        // Must match what the button starts in action, data (including the space after q=) and
        // package, since filterEquals compares those and not extras.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q= 0.3136,32.5811&mode=d"))
                .setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Navigation";
        // Registers an activity for this intent so the package manager can resolve it in the test.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(navigation, maps);
        screen.findViewById(R.id.getNavigation).performClick();
        assertTrue(navigation.filterEquals(nextStarted()));

        // Back does not leave this screen; it only shows a snackbar.
        screen.onBackPressed();
        waitFor(() -> snackbar(screen) != null);
        assertEquals("Back button disabled, use in app navigation", snackbar(screen));
    }

    @Test
    public void theServersRefusalAndAMissingUserAreShown() throws Exception {
        signedIn();
        // `api` refuses to unclamp transaction 90, so the refusal is shown and nothing is printed.
        open("90");
        slide();
        waitFor(() -> snackbar(screen) != null);
        assertEquals("Vehicle is not waiting to be unclamped", snackbar(screen));
        assertTrue(print.printed.isEmpty());

        // With the user session cleared, the same slide on 101 is expected to give the message
        // below.
        new SessionManager(app, SessionManager.USER_SESSION).userLogout();
        open("101");
        slide();
        waitFor(() -> snackbar(screen) != null);
        assertEquals("Please select a location", snackbar(screen));
    }

    @Test
    public void aClampNoLongerPendingShowsTheAbortDialogWhoseOkGoesHome() throws Exception {
        signedIn();
        open("102");
        // Changed after the screen opened, so only the periodic status check can notice it; two
        // seconds of looper time let that check run.
        api.setStatus("102", "4");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog abort = ShadowDialog.getLatestDialog();
        abort.findViewById(R.id.clampAbortOkay).performClick();
        assertEquals(ZuluHome.class.getName(), nextStarted().getComponent().getClassName());
        // The stored transaction id is cleared on this path too.
        assertNull(new SessionManager(app, SessionManager.CLAMP_RESPONSE).getClampLocationFromSession().get("clampTranId"));
    }

    @Test
    public void theStatusWatchResumesAfterAStopAndEndsWithTheScreen() throws Exception {
        signedIn();
        open("101");
        controller.pause().stop();
        // Stopping removes the pending status check from the handler, and restarting posts it
        // again.
        assertFalse(screen.handler.hasCallbacks(screen.runnable));
        controller.restart().resume();
        assertTrue(screen.handler.hasCallbacks(screen.runnable));

        // a status answer that comes after the screen is gone asks no more
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The check fired by those two seconds may still be waiting for its answer when the screen
        // is destroyed.
        controller.pause().stop().destroy();
        // Waits up to 250 × 20 ms = 5 s for that answer to post work to the main looper, then runs
        // it; it must not schedule another check.
        for (int i = 0; i < 250 && shadowOf(getMainLooper()).isIdle(); i++) Thread.sleep(20);
        shadowOf(getMainLooper()).idle();
        assertFalse(screen.handler.hasCallbacks(screen.runnable));
    }

    @Test
    public void withoutAConnectionTheDialogOffersConnectOrCancel() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no Wi-Fi or mobile network info, the screen finds no connection and shows its
        // dialog during setup.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        open("101");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button returns to ZuluHome and finishes this screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(ZuluHome.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
