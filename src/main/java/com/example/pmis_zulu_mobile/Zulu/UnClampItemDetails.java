/*
 * Fills a read-only detail view from intent extras, putting each string extra into its own
 * TextView. The toolbar then becomes the action bar with a back arrow, which closes the screen
 * with a right-to-left transition.
 */
package com.example.pmis_zulu_mobile.Zulu;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.example.pmis_zulu_mobile.R;

import java.util.Objects;

import maes.tech.intentanim.CustomIntent;

/**
 * Shows one unclamped vehicle from the history list, passed in as intent extras.
 */
public class UnClampItemDetails extends AppCompatActivity {

    Toolbar toolbars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_clamp_item_details);

        toolbars = findViewById(R.id.includeNotifications);

        // Each value is read with getStringExtra, which returns null for a missing extra; setText
        // shows null as empty text. The extra keys here must match the names the history list puts
        // in.
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.numberPlateClamp)).setText(intent.getStringExtra("vehiclePlate"));
        ((TextView) findViewById(R.id.clampedFor)).setText(intent.getStringExtra("clampedFor"));
        ((TextView) findViewById(R.id.streetNameClamp)).setText(intent.getStringExtra("clampStreetName"));
        ((TextView) findViewById(R.id.locationNameClamp)).setText(intent.getStringExtra("clampLocationName"));
        ((TextView) findViewById(R.id.clampTime)).setText(intent.getStringExtra("clampTime"));
        ((TextView) findViewById(R.id.streetNameReport)).setText(intent.getStringExtra("reportStreetName"));
        ((TextView) findViewById(R.id.locationNameReport)).setText(intent.getStringExtra("reportLocationName"));
        ((TextView) findViewById(R.id.reportTime)).setText(intent.getStringExtra("reportTime"));
        ((TextView) findViewById(R.id.clampTransactionId)).setText(intent.getStringExtra("clampTransactionId"));

        // getSupportActionBar stays null until this call, so it must come before the two
        // requireNonNull calls.
        setSupportActionBar(toolbars);
        Objects.requireNonNull(getSupportActionBar()).setTitle("Unclamp details");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        toolbars.setNavigationOnClickListener(v -> {
            onBackPressed();
            CustomIntent.customType(this, "right-to-left");
        });
    }
}
