/*
 * Tests the YourHistory list of unclamped vehicles and the UnClampItemDetails screen against
 * `api`'s transactions. One test signs in, waits for two rows, filters them and opens the details
 * of the remaining row. The other empties the list, first by changing statuses, then by signing in
 * a different user, and checks the snackbar.
 */
package com.example.pmis_zulu_mobile.Zulu;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.pmis_zulu_mobile.Common.SessionManager;
import com.example.pmis_zulu_mobile.Modal.ListUnClampHistoryAdaptor;
import com.example.pmis_zulu_mobile.R;
import com.example.pmis_zulu_mobile.ScreenTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class YourHistoryTest extends ScreenTestBase {

    /**
     * Reads a TextView's text as a String; a wrong id or view type fails with an exception.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void unclampedVehiclesAreListedSearchedAndOpened() throws Exception {
        signedIn();
        YourHistory history = Robolectric.buildActivity(YourHistory.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerViewClampedList);
        waitFor(() -> rows(list) == 2);

        ((ListUnClampHistoryAdaptor) list.getAdapter()).getFilter().filter("ubf");
        waitFor(() -> rows(list) == 1);
        row(list, 0).findViewById(R.id.unClampItem).performClick();

        // Built from the intent the row click started, which must carry plate and transaction id
        // 91.
        UnClampItemDetails details = Robolectric.buildActivity(UnClampItemDetails.class, nextStarted()).setup().get();
        assertEquals("UBF 321E", text(details, R.id.numberPlateClamp));
        assertEquals("91", text(details, R.id.clampTransactionId));
    }

    @Test
    public void noUnclampedVehiclesShowsTheServersMessage() throws Exception {
        // Moving transactions 90 and 91 to status "5" leaves nothing to list.
        api.setStatus("90", "5");
        api.setStatus("91", "5");
        YourHistory history = Robolectric.buildActivity(YourHistory.class).setup().get();

        waitFor(() -> snackbar(history) != null);
        assertEquals("No clamped vehicles found", snackbar(history));

        // the signed-in user's own history: viper has unclamped none
        api.reset();
        new SessionManager(app, SessionManager.USER_SESSION).createLoginSession("Viper Nansubuga", "viper",
                "0772000007", "Zulu", "7", "viper@pmis.example", "viper.png", "gc-0043");
        YourHistory viper = Robolectric.buildActivity(YourHistory.class).setup().get();
        waitFor(() -> snackbar(viper) != null);
        assertEquals("No clamped vehicles found", snackbar(viper));
    }
}
