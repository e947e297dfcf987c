/*
 * Provides the base for Robolectric screen tests. The @Before hook starts the ApiServer, resets
 * its data and clears static singletons that would leak between tests. The helpers wait on the
 * main looper, read snackbar text, count and lay out RecyclerView rows, take started intents and
 * write a signed-in session. Subclasses use the api and app fields after driving an Activity.
 */
package com.example.pmis_zulu_mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pmis_zulu_mobile.Common.SessionManager;
import com.karumi.dexter.Dexter;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.api.ApiServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the API replacement with its seed data for every screen test, and the shared waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    protected ApiServer api;
    protected Application app;

    @Before
    public void startApi() {
        api = ApiServer.start();
        api.reset();
        app = RuntimeEnvironment.getApplication();
        // Dexter keeps one request in flight in a static; each test starts with none.
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        // A snackbar from an earlier test would hold the queue, so this test's would never show.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    /** Runs the main looper until the condition holds: Volley answers from its own threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // It tries up to 500 rounds of 20 ms, about 10 seconds. Idling the main looper runs the
        // responses Volley posts there.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null when no snackbar is showing in that activity.
        return text == null ? null : text.getText().toString();
    }

    protected static int rows(RecyclerView list) {
        // Returns 0 while no adapter is set, as before a list's first response.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Lays the list out and gives its row at the position. */
    protected static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition finds only rows that have been laid out, so the list
        // first gets an exact 480 by 2000 size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected Intent nextStarted() {
        // Each call takes the next recorded start, so successive calls return the intents in start
        // order.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The session that sign-in writes for the seeded user "cobra". */
    protected void signedIn() {
        // Arguments follow Login's order: full name, username, phone, role, user id, email,
        // picture, device serial.
        new SessionManager(app, SessionManager.USER_SESSION).createLoginSession("Cobra Okello", "cobra",
                "0772000003", "Zulu", "3", "cobra@pmis.example", "cobra.png", "gc-0042");
    }
}
