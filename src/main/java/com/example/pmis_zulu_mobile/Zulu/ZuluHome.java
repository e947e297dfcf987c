/*
 * Runs the home screen. onCreate sets up the two lists, fills the locations list from the
 * USER_LOCATIONS session written at sign-in, and wires navigation and sign-out. Each onStart
 * reloads the pending clamps by posting a status filter through RequestManager; a shimmer
 * placeholder covers the wait. On an OK reply the list contents are replaced and a new
 * PendingClampAdaptor is set. Signing out clears both session stores before returning to Login.
 */
package com.example.pmis_zulu_mobile.Zulu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pmis_zulu_mobile.Common.RequestManager;
import com.example.pmis_zulu_mobile.Common.SessionManager;
import com.example.pmis_zulu_mobile.Helpers.LocationsAdaptor;
import com.example.pmis_zulu_mobile.Helpers.PendingClampAdaptor;
import com.example.pmis_zulu_mobile.Helpers.PendingClampHelper;
import com.example.pmis_zulu_mobile.R;
import com.google.android.material.snackbar.Snackbar;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.Objects;

import maes.tech.intentanim.CustomIntent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen: the pending clamps from the server and the signed-in user's assigned locations.
 */
public class ZuluHome extends AppCompatActivity {

    Toolbar toolbars;
    RecyclerView recyclerViewPendingClamps, recyclerViewLocations;
    /**
     * The same list is reused across reloads and cleared before each fill, so repeated onStart
     * calls do not pile up rows.
     */
    ArrayList<PendingClampHelper> pendingClamps;
    ShimmerLayout placeholder;

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every return to the screen, so coming back from another screen refetches
        // the list. onCreate has already set the views it touches.
        listPendingClamps();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the shimmer while the screen is hidden; listPendingClamps starts it again on the
        // next onStart.
        placeholder.stopShimmerAnimation();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending clamps' adapter, which then stops waiting for a location fix
        recyclerViewPendingClamps.setAdapter(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zulu_home);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        toolbars = findViewById(R.id.includeInProfile);
        setSupportActionBar(toolbars);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Pending clamps");

        placeholder = findViewById(R.id.placeholderPending);
        pendingClamps = new ArrayList<>();
        recyclerViewPendingClamps = findViewById(R.id.recyclerViewPendingClamps);
        recyclerViewPendingClamps.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewLocations = findViewById(R.id.recyclerViewLocations);
        recyclerViewLocations.setLayoutManager(new LinearLayoutManager(this));

        SessionManager locationSession = new SessionManager(this, SessionManager.USER_LOCATIONS);
        // Without stored locations the list gets no adapter and shows nothing.
        if (locationSession.checkLocationStatus()) {
            recyclerViewLocations.setAdapter(new LocationsAdaptor(locationSession.getLocationDetailsFromSession()));
        }

        findViewById(R.id.openNotifications).setOnClickListener(v -> open(Notifications.class));
        findViewById(R.id.openHistory).setOnClickListener(v -> open(YourHistory.class));
        findViewById(R.id.signOut).setOnClickListener(v -> {
            // Both stores are cleared, so Login's launch check finds no session and shows the
            // form.
            new SessionManager(this, SessionManager.USER_SESSION).userLogout();
            locationSession.userLogout();
            startActivity(new Intent(this, Login.class));
            // finish stops Back on the login form from returning here.
            finish();
        });
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
        CustomIntent.customType(this, "left-to-right");
    }

    private void listPendingClamps() {
        placeholder.startShimmerAnimation();

        JSONObject clampDetails = new JSONObject();
        try {
            clampDetails.put("clamp_status_id", "5");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestManager.getInstance(this, response -> {
            // The placeholder is hidden on every reply, success or failure, before any parsing.
            placeholder.setVisibility(View.GONE);
            placeholder.stopShimmerAnimation();
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject details = jsonObject.getJSONObject("details");

                if (jsonObject.getString("status").equals("OK")) {
                    JSONArray clampListArray = details.getJSONArray("clamp_transactions");

                    pendingClamps.clear();
                    for (int i = 0; i < clampListArray.length(); i++) {
                        JSONObject clamp = clampListArray.getJSONObject(i);
                        JSONObject clampedLocation = clamp.getJSONObject("clamped_location");

                        // Default coordinates when the server sends no position, as YourHistory does
                        Double LatitudeClamp_ = 00.3828;
                        Double LongitudeClamp_ = 032.5877;
                        // org.json's getString returns a JSON null as the text "null". Both
                        // coordinates must be present to replace the defaults; if either is
                        // missing, both defaults stay.
                        if (!clampedLocation.getString("lat").equals("null") && !clampedLocation.getString("lng").equals("null")) {
                            // parseDouble throws on non-numeric text, which stops the loop and
                            // lands in the catch below.
                            LatitudeClamp_ = Double.parseDouble(clampedLocation.getString("lat"));
                            LongitudeClamp_ = Double.parseDouble(clampedLocation.getString("lng"));
                        }

                        pendingClamps.add(new PendingClampHelper(
                                clampedLocation.getJSONObject("street").getString("street_name"),
                                clampedLocation.getString("location_name"),
                                clamp.getJSONObject("created_at").getString("short_date"),
                                clamp.getString("transaction_id"),
                                clamp.getJSONObject("vehicle").getString("vehicle_number"),
                                LatitudeClamp_, LongitudeClamp_,
                                clampedLocation.getString("location_id")));
                    }
                    // A new adapter is set after each successful load, built over the refilled
                    // list.
                    recyclerViewPendingClamps.setAdapter(new PendingClampAdaptor(this, pendingClamps));
                } else {
                    Snackbar.make(findViewById(android.R.id.content), details.getString("message"), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception error) {
                Log.d("CATCH EXCEPTION", String.valueOf(error));
                Snackbar.make(findViewById(android.R.id.content), error + " Something went wrong", Snackbar.LENGTH_LONG).show();
            }
        }).postRequest(clampDetails, "https://api.example/PMIS-API/api/clamping/list_cobras_clamped_vehicles.php");
    }
}
