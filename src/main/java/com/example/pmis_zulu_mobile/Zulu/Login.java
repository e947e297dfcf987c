/*
 * Runs sign-in. A stored session skips straight to ZuluHome; otherwise the form posts the username
 * and password as JSON through RequestManager. On an OK reply, the user fields and the id decoded
 * from the token go into the USER_SESSION store. The assigned locations are serialised with Gson
 * into USER_LOCATIONS for ZuluHome to list. Any other reply, or a reply missing a field, shows a
 * snackbar and leaves the form open.
 */
package com.example.pmis_zulu_mobile.Zulu;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.example.pmis_zulu_mobile.Common.RequestManager;
import com.example.pmis_zulu_mobile.Common.SessionManager;
import com.example.pmis_zulu_mobile.Helpers.DecodeJWT;
import com.example.pmis_zulu_mobile.Helpers.LocationsHelper;
import com.example.pmis_zulu_mobile.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen, the app's launcher. A signed-in user goes straight on to ZuluHome.
 */
public class Login extends AppCompatActivity {

    EditText username, password;
    Button signIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        // This check runs after setContentView but before the form is wired. The return skips the
        // listener because the activity is already finishing.
        if (new SessionManager(this, SessionManager.USER_SESSION).checkLoginStatus()) {
            openHome();
            return;
        }

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        signIn = findViewById(R.id.signIn);
        signIn.setOnClickListener(v -> signInUser());
    }

    private void signInUser() {
        String username_ = username.getText().toString().trim();
        String password_ = password.getText().toString();
        // Blank fields are rejected before any request is built, so an empty form never reaches
        // the server.
        if (TextUtils.isEmpty(username_) || TextUtils.isEmpty(password_)) {
            Snackbar.make(findViewById(android.R.id.content), "Enter your username and password", Snackbar.LENGTH_LONG).show();
            return;
        }

        JSONObject credentials = new JSONObject();
        try {
            credentials.put("username", username_);
            credentials.put("password", password_);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The callback receives the raw response body. RequestManager also delivers its own
        // failures in the same status and details shape, so the else branch shows their message as
        // well.
        RequestManager.getInstance(this, response -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject details = jsonObject.getJSONObject("details");

                if (jsonObject.getString("status").equals("OK")) {
                    JSONObject user = details.getJSONObject("content");
                    // The user id is taken from the token, not from the content object.
                    String userId = DecodeJWT.decoded(details.getString("token"));

                    // Argument order is full name, username, phone, role, user id, email, picture,
                    // device serial. A getString on a missing key throws before this call, so no
                    // session is written.
                    new SessionManager(this, SessionManager.USER_SESSION).createLoginSession(
                            user.getString("full_name"), user.getString("username"), user.getString("phone"),
                            user.getString("role"), userId, user.getString("email"),
                            user.getString("profile_pic"), user.getString("device_serial"));

                    ArrayList<LocationsHelper> assignedLocations = new ArrayList<>();
                    JSONArray locations = user.getJSONArray("assigned_locations");
                    for (int i = 0; i < locations.length(); i++) {
                        JSONObject location = locations.getJSONObject(i);
                        assignedLocations.add(new LocationsHelper(
                                location.getJSONObject("street").getString("street_name"),
                                location.getString("location_name"),
                                location.getString("location_id"),
                                location.getString("number_of_slots")));
                    }
                    // This is stored before openHome because ZuluHome reads this store in its
                    // onCreate.
                    new SessionManager(this, SessionManager.USER_LOCATIONS).createUserLocation(new Gson().toJson(assignedLocations));

                    openHome();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), details.getString("message"), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception error) {
                error.printStackTrace();
                // The snackbar shows the exception's text followed by the generic message.
                Snackbar.make(findViewById(android.R.id.content), error + " Something went wrong", Snackbar.LENGTH_LONG).show();
            }
        }).postRequest(credentials, "https://api.example/PMIS-API/api/users/login.php");
    }

    private void openHome() {
        startActivity(new Intent(this, ZuluHome.class));
        // finish takes the form off the back stack, so Back from ZuluHome does not return to it.
        finish();
    }
}
