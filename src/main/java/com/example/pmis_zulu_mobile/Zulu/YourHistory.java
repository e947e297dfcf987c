/*
 * Shows the signed-in user's unclamp history as a searchable list. onCreate sets up the layout,
 * list and toolbar. Every onStart posts a request carrying the session user's id and a status id,
 * and shows a shimmer placeholder until the reply arrives. An "OK" reply rebuilds
 * listOfUnClampedVehicles from the returned transactions and installs a new adapter, which the
 * toolbar search box then filters; any other status, or a parse failure, hides the placeholder and
 * shows a message in a Snackbar.
 */
package com.example.pmis_zulu_mobile.Zulu;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pmis_zulu_mobile.Common.RequestManager;
import com.example.pmis_zulu_mobile.Common.SessionManager;
import com.example.pmis_zulu_mobile.Helpers.ListUnClampHistoryHelper;
import com.example.pmis_zulu_mobile.Modal.ListUnClampHistoryAdaptor;
import com.example.pmis_zulu_mobile.R;
import com.google.android.material.snackbar.Snackbar;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YourHistory extends AppCompatActivity {

    RecyclerView recyclerViewUnClampedList;
    /**
     * This one list instance is handed to each adapter, and it is cleared before every refill, so
     * repeated onStart calls never stack duplicate rows.
     */
    List<ListUnClampHistoryHelper> listOfUnClampedVehicles;
    Toolbar toolbars;

    String streetList_;
    String LocationList_;
    String startTimeList_;
    String endTimeList_;
    String sessionIdList_;
    String slotsList_;
    String plateNumberList_;
    String startDeviceList_;
    String endDeviceList_;
    /**
     * Stays null until the first "OK" reply, which is why the search listener checks it before
     * filtering.
     */
    ListUnClampHistoryAdaptor adapter;
    /**
     * Started when a request goes out and stopped on every reply path, on a parse error, and in
     * onStop.
     */
    ShimmerLayout placeholder;

    String sessionCheck_;

    @Override
    protected void onStart() {
        super.onStart();
        listMyTodayUnClampHistory();
    }

    @Override
    public void onStop(){
        super.onStop();
        // placeholder is assigned in onCreate, which always runs before onStop, so it is set here.
        placeholder.stopShimmerAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_history);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        toolbars = findViewById(R.id.includeInProfile);

        placeholder = findViewById(R.id.placeholderHistory);

        listOfUnClampedVehicles = new ArrayList<>();
        recyclerViewUnClampedList = findViewById(R.id.recyclerViewClampedList);
        // The list's size does not change with its content, so the RecyclerView can skip relayout
        // when items change.
        recyclerViewUnClampedList.setHasFixedSize(true);
        recyclerViewUnClampedList.setLayoutManager(new LinearLayoutManager(this));

        setSupportActionBar(toolbars);
        // requireNonNull throws if there is no action bar, so setSupportActionBar must come first.
        Objects.requireNonNull(getSupportActionBar()).setTitle("Your unclamp history");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Runs after setSupportActionBar, so this listener is the one left on the toolbar's
        // navigation icon.
        onBackArrowPressed();

    }

    private void onBackArrowPressed() {
        toolbars.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up arrow behaves exactly like the system back button.
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem item = menu.findItem(R.id.searchClampedList);
        // The cast relies on main_menu giving searchClampedList a SearchView action view.
        SearchView searchView = (SearchView) item.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text typed before the first "OK" reply is ignored, not saved for later.
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void listMyTodayUnClampHistory() {
        placeholder.startShimmerAnimation();

        SessionManager sessionManager = new SessionManager(this, "userLoginSession");
        HashMap<String, String> userDetails = sessionManager.getUserDetailsFromSession();

        JSONObject cobraDetails = new JSONObject();
        try {
            // If the session holds no id, JSONObject.put with a null value leaves clamped_by_id
            // out of the request body.
            cobraDetails.put("clamped_by_id", userDetails.get("id"));
            cobraDetails.put("clamp_status_id", "3");
        } catch (JSONException e) {
            // The request is still sent with whatever fields were added before the exception.
            e.printStackTrace();
        }

        RequestManager.getInstance(this, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A reply without "status" throws here and goes straight to the catch block.
                String states = jsonObject.getString("status");

                if (states.equals("OK")) {

                    placeholder.setVisibility(View.GONE);
                    placeholder.stopShimmerAnimation();

                    JSONObject details = jsonObject.getJSONObject("details");
                    JSONArray clampListArray = details.getJSONArray("clamp_transactions");

                    // A missing key in any transaction below throws JSONException, which ends the
                    // loop and skips installing a new adapter.
                    listOfUnClampedVehicles.clear();
                    for (int i = 0; i < clampListArray.length(); i++) {
                        JSONObject clampedListObject = clampListArray.getJSONObject(i);
                        String ReportStreetName_ = clampedListObject.getJSONObject("initial_location").getJSONObject("street").getString("street_name");
                        String ReportLocationName_ = clampedListObject.getJSONObject("initial_location").getString("location_name");
                        // Both times come from the same created_at object; only the format
                        // differs, short_date versus long_date.
                        String ReportTime_ = clampedListObject.getJSONObject("created_at").getString("short_date");
                        String ClampTime_ = clampedListObject.getJSONObject("created_at").getString("long_date");
                        String ClampTransactionId_ = clampedListObject.getString("transaction_id");
                        String VehiclePlate_ = clampedListObject.getJSONObject("vehicle").getString("vehicle_number");
                        String ClampStreetName_ = clampedListObject.getJSONObject("clamped_location").getJSONObject("street").getString("street_name");
                        String ClampLocationName_ = clampedListObject.getJSONObject("clamped_location").getString("location_name");
                        String ClampedFor_ = clampedListObject.getJSONObject("clamped_for").getString("item");

                        // Fall back to default coordinates when the server sends no position
                        Double LatitudeClamp_;
                        Double LongitudeClamp_;
                        // org.json's getString returns the text "null" for a JSON null, so {"lat":
                        // null} takes the fallback branch. If either coordinate is null, both fall
                        // back.
                        if (!clampedListObject.getJSONObject("clamped_location").getString("lat").equals("null") && !clampedListObject.getJSONObject("clamped_location").getString("lng").equals("null")) {
                            LatitudeClamp_ = Double.parseDouble(clampedListObject.getJSONObject("clamped_location").getString("lat"));
                            LongitudeClamp_ = Double.parseDouble(clampedListObject.getJSONObject("clamped_location").getString("lng"));
                        } else {
                            // Leading zeros do not make a floating literal octal, so these values
                            // are 0.3828 and 32.5877.
                            LatitudeClamp_ = 00.3828;
                            LongitudeClamp_ = 032.5877;
                        }

                        Double LatitudeReport_;
                        Double LongitudeReport_;
                        // The report position is read from the transaction's own live_lat and
                        // live_lng fields, not from initial_location.
                        if (!clampedListObject.getString("live_lat").equals("null") && !clampedListObject.getString("live_lng").equals("null")) {
                            LatitudeReport_ = Double.parseDouble(clampedListObject.getString("live_lat"));
                            LongitudeReport_ = Double.parseDouble(clampedListObject.getString("live_lng"));
                        } else {
                            LatitudeReport_ = 00.3828;
                            LongitudeReport_ = 032.5877;
                        }

                        // The constructor arguments are positional, so this order must match
                        // ListUnClampHistoryHelper's constructor exactly.
                        ListUnClampHistoryHelper listUnClampHistoryHelper = new ListUnClampHistoryHelper(ReportStreetName_, ReportLocationName_, ReportTime_, ClampTime_, ClampTransactionId_, VehiclePlate_, ClampStreetName_, ClampLocationName_, ClampedFor_, LatitudeClamp_, LongitudeClamp_, LatitudeReport_, LongitudeReport_);

                        listOfUnClampedVehicles.add(listUnClampHistoryHelper);
                    }

                    // The new adapter replaces any earlier one, and the search filter uses the
                    // newest one.
                    adapter = new ListUnClampHistoryAdaptor(this, listOfUnClampedVehicles);
                    recyclerViewUnClampedList.setAdapter(adapter);

                } else if (states.equals("OTHER")) {
                    placeholder.setVisibility(View.GONE);
                    placeholder.stopShimmerAnimation();

                    // The message is read from details.message, so a reply without it is sent to
                    // the catch block.
                    JSONObject details = jsonObject.getJSONObject("details");
                    String message = details.getString("message");
                    // android.R.id.content is the activity's root view, so the Snackbar needs no
                    // view of its own.
                    Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();

                } else {
                    placeholder.setVisibility(View.GONE);
                    placeholder.stopShimmerAnimation();

                    // Any status other than "OK" or "OTHER", including a missing-data case, is
                    // shown the same way from details.message.
                    JSONObject details = jsonObject.getJSONObject("details");
                    String message = details.getString("message");
                    Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
                }

            } catch (JSONException error) {
                placeholder.setVisibility(View.GONE);
                placeholder.stopShimmerAnimation();

                Log.d("CATCH EXCEPTION", Objects.requireNonNull(error.getMessage()));
                error.printStackTrace();
                // The message shows the exception's own text followed by a generic note.
                Snackbar.make(findViewById(android.R.id.content), error + " Something went wrong", Snackbar.LENGTH_LONG).show();
            }

        }).postRequest(cobraDetails, "https://api.example/PMIS-API/api/clamping/list_cobras_clamped_vehicles.php");
    }

}
