/*
 * Displays one notification's body and sent time, taken from the launching intent's "not_details"
 * and "not_sent_at" string extras. The toolbar's back arrow closes the screen with a right-to-left
 * transition.
 */
package com.example.pmis_zulu_mobile.Zulu;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.example.pmis_zulu_mobile.R;

import java.util.Objects;

import maes.tech.intentanim.CustomIntent;

public class ReadNotification extends AppCompatActivity {

    Toolbar toolbars;
    TextView card_sent_ats;

    String notificationTime, notificationBody;
    TextView notifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_notification);

        toolbars = findViewById(R.id.includeNotifications);

        notifications = findViewById(R.id.notifications);
        card_sent_ats = findViewById(R.id.card_sent_ats);
        
        // getStringExtra returns null for a missing extra, and TextView shows null as empty text.
        notificationBody = getIntent().getStringExtra("not_details");
        notificationTime = getIntent().getStringExtra("not_sent_at");

        notifications.setText(notificationBody);
        card_sent_ats.setText(notificationTime);

        setSupportActionBar(toolbars);
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.message_head_notification);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        onBackArrowPressed();

    }

    /**
     * Back arrow finishes this activity through normal back handling, then sets the right-to-left
     * exit transition.
     */
    private void onBackArrowPressed() {

        toolbars.setNavigationOnClickListener(v -> {
            onBackPressed();
            CustomIntent.customType(this, "right-to-left");
        });
    }
}
