/*
 * Exercises the Notifications list, its ListMessagesAdaptor and ReadNotification against the
 * notification data held by `api`. Tests sign in, build the list screen and wait for its three
 * rows. They then click rows, rebind view holders or run the adaptor's filter. Results are checked
 * through status(), the intent started next and the text of the opened screen. Other tests cover a
 * user with no notifications, no signed-in user, and a load that fails during the TLS connection,
 * each reported by a snackbar.
 */
package com.example.pmis_zulu_mobile.Zulu;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pmis_zulu_mobile.Modal.ListMessagesAdaptor;
import com.example.pmis_zulu_mobile.R;
import com.example.pmis_zulu_mobile.ScreenTestBase;
import com.google.gson.JsonObject;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends ScreenTestBase {

    /**
     * Blocks until the adaptor shows all three notifications, so every caller can address rows 0
     * to 2.
     */
    private RecyclerView loaded(Notifications notifications) throws Exception {
        RecyclerView list = notifications.findViewById(R.id.recyclerViewMessages);
        waitFor(() -> rows(list) == 3);
        return list;
    }

    /**
     * Scans `api`'s current notifications array for a matching notification_id and returns its
     * status; null when the id is absent.
     */
    private String status(String notificationId) {
        for (com.google.gson.JsonElement n : api.data().getAsJsonArray("notifications")) {
            JsonObject o = n.getAsJsonObject();
            if (o.get("notification_id").getAsString().equals(notificationId)) return o.get("status").getAsString();
        }
        return null;
    }

    @Test
    public void tappingAnUnreadNotificationMarksItReadThenOpensIt() throws Exception {
        signedIn();
        Notifications notifications = Robolectric.buildActivity(Notifications.class).setup().get();
        View first = row(loaded(notifications), 0);

        first.findViewById(R.id.message_card_main).performClick();
        // Peeks rather than takes the intent, so it is still there for nextStarted below.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        // The status change must already have reached `api` by the time the reading screen is
        // started.
        assertEquals("READ", status("11"));
        Intent opened = nextStarted();
        ReadNotification read = Robolectric.buildActivity(ReadNotification.class, opened).setup().get();
        assertEquals("Vehicle UAX 123B on Kampala Road has paid its fine and is waiting to be unclamped.",
                ((TextView) read.findViewById(R.id.notifications)).getText().toString());
        // The detail screen formats the send time as day, upper-case month, year and 12-hour time.
        assertEquals("12 MAR 2024 AT 09:20 AM", ((TextView) read.findViewById(R.id.card_sent_ats)).getText().toString());
    }

    @Test
    public void aReadNotificationOpensAtOnceAndSearchFiltersByTime() throws Exception {
        signedIn();
        Notifications notifications = Robolectric.buildActivity(Notifications.class).setup().get();
        RecyclerView list = loaded(notifications);

        row(list, 2).findViewById(R.id.message_card_main).performClick();
        // A read row starts ReadNotification without any wait, and notification 11 keeps its
        // UNREAD status.
        assertEquals(ReadNotification.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("UNREAD", status("11"));

        // a view first bound to an unread row shows a read one as read
        ListMessagesAdaptor adaptor = (ListMessagesAdaptor) list.getAdapter();
        ListMessagesAdaptor.MessageViewHolder reused = adaptor.onCreateViewHolder(list, 0);
        adaptor.onBindViewHolder(reused, 0);
        adaptor.onBindViewHolder(reused, 2);
        // Binding read row 2 after unread row 0 must hide the unread marker again, so the adaptor
        // has to set that visibility on every bind, not only for unread rows.
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.un_read).getVisibility());

        // Android's Filter runs the filtering off the calling thread and publishes later, hence
        // the wait; only the row sent at 10:45 matches.
        adaptor.getFilter().filter("10:45");
        waitFor(() -> rows(list) == 1);
        assertEquals("12 MAR 2024 AT 10:45 AM", ((TextView) row(list, 0).findViewById(R.id.card_sent_at)).getText().toString());
    }

    @Test
    public void aUserWithoutNotificationsIsTold() throws Exception {
        // Signs in a user with id 7 straight into the store named "userLoginSession"; the test
        // expects no notifications for that user.
        new com.example.pmis_zulu_mobile.Common.SessionManager(app, "userLoginSession")
                .createLoginSession("Viper", "viper", "", "Zulu", "7", "", "", "gc-0043");
        Notifications notifications = Robolectric.buildActivity(Notifications.class).setup().get();

        waitFor(() -> snackbar(notifications) != null);
        // The expected text keeps its leading space, as assertEquals compares exactly.
        assertEquals(" You don't have pending unread notifications", snackbar(notifications));
    }

    @Test
    public void noSignedInUserShowsTheServersRefusal() throws Exception {
        Notifications notifications = Robolectric.buildActivity(Notifications.class).setup().get();

        waitFor(() -> snackbar(notifications) != null);
        assertEquals("Unknown user", snackbar(notifications));
        // Runs whatever the main looper still holds, so no posted work is left over when the test
        // ends.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aFailedLoadEndsThePlaceholder() throws Exception {
        signedIn();
        // Keeps the current default factory so the finally block can restore it for later tests.
        SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext untrusting = SSLContext.getInstance("TLS");
        // A context initialised with nulls uses the platform's default key and trust managers, so
        // connections opened through it trust only the default store.
        untrusting.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusting.getSocketFactory());
        try {
            Notifications notifications = Robolectric.buildActivity(Notifications.class).setup().get();
            waitFor(() -> snackbar(notifications) != null);
            // The failure must reach the user as a snackbar ending in " No internet connection",
            // whatever comes before it; the snackbar text doubles as the failure message.
            assertTrue(snackbar(notifications), snackbar(notifications).endsWith(" No internet connection"));
            // The loading placeholder must be hidden even when the load fails.
            assertEquals(View.GONE, notifications.findViewById(R.id.placeholder).getVisibility());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        }
    }
}
