/*
 * Displays one pending clamp and, when the user responds, saves its position and identifiers
 * before moving on. The text comes from intent extras. The coordinates come only from the sticky
 * SelectedClampEvent, which EventBus hands over when the activity registers in onStart. The
 * respond button writes the CLAMP_RESPONSE session, opens RespondingToUnClamp and closes this
 * screen.
 */
package com.example.pmis_zulu_mobile.Zulu;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.example.pmis_zulu_mobile.Common.SessionManager;
import com.example.pmis_zulu_mobile.EventBus.SelectedClampEvent;
import com.example.pmis_zulu_mobile.R;

import java.util.Objects;

import maes.tech.intentanim.CustomIntent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the clamp picked on the home screen. Its ids come as extras and its position as the
 * sticky SelectedClampEvent; responding stores it as the "clampResponse" session that
 * RespondingToUnClamp reads.
 */
public class RespondToUnClamp extends AppCompatActivity {

    Toolbar toolbars;
    TextView plate_number, street_name, location_name;
    /**
     * Stays null until onStart registers with EventBus, so it is unset during onCreate and filled
     * by the time a button can be tapped.
     */
    SelectedClampEvent selectedClamp;

    @Override
    protected void onStart() {
        super.onStart();
        // Registering delivers the sticky event at once on the main thread, which sets
        // selectedClamp.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregistering pairs with onStart, so a stopped screen is not held by EventBus.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSelectedClampEvent(SelectedClampEvent event) {
        selectedClamp = event;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_respond_to_un_clamp);

        toolbars = findViewById(R.id.includeInProfile);
        plate_number = findViewById(R.id.clamp_vehicle_plate);
        street_name = findViewById(R.id.text_address_vehicle_street_responding);
        location_name = findViewById(R.id.text_address_vehicle_location_responding);

        Intent intent = getIntent();
        plate_number.setText(intent.getStringExtra("plateNumber"));
        street_name.setText(intent.getStringExtra("streetName"));
        location_name.setText(intent.getStringExtra("locationName"));

        // setSupportActionBar must run first; until then getSupportActionBar is null and
        // requireNonNull throws.
        setSupportActionBar(toolbars);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Respond to clamp");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbars.setNavigationOnClickListener(v -> {
            onBackPressed();
            CustomIntent.customType(this, "right-to-left");
        });

        findViewById(R.id.respondToClamp).setOnClickListener(v -> {
            // The coordinates are converted to strings. The other values are the extras as
            // received, null for any missing one.
            new SessionManager(this, SessionManager.CLAMP_RESPONSE).createClampResponseLocation(
                    String.valueOf(selectedClamp.getClampLoc().latitude),
                    String.valueOf(selectedClamp.getClampLoc().longitude),
                    intent.getStringExtra("plateNumber"),
                    intent.getStringExtra("clampId"),
                    intent.getStringExtra("clampLocId"),
                    intent.getStringExtra("locationName"),
                    intent.getStringExtra("streetName"));

            startActivity(new Intent(this, RespondingToUnClamp.class));
            CustomIntent.customType(this, "left-to-right");
            // finish removes this screen, so Back from RespondingToUnClamp skips it.
            finish();
        });
    }
}
