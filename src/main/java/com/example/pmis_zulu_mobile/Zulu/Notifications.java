/*
 * Shows the signed-in user's recent notifications in a searchable list. listAllMessages reads the
 * user id from the "userLoginSession" session and POSTs it as JSON through Volley. On an OK reply
 * it rebuilds availableMessages and binds a fresh ListMessagesAdaptor; any other reply, a JSON
 * error or a network failure ends in a Snackbar. A shimmer placeholder runs while a request is in
 * flight, and listAllMessages hides and stops it on each of those outcomes. The request is sent
 * from onCreate and again from each onResume, and the toolbar search filters whichever adapter is
 * bound at the time.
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

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.example.pmis_zulu_mobile.Common.ClampListeningManager;
import com.example.pmis_zulu_mobile.Common.SessionManager;
import com.example.pmis_zulu_mobile.Helpers.ListMessagesHelper;
import com.example.pmis_zulu_mobile.Modal.ListMessagesAdaptor;
import com.example.pmis_zulu_mobile.R;
import com.google.android.material.snackbar.Snackbar;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import maes.tech.intentanim.CustomIntent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends AppCompatActivity {
    Toolbar toolbars;

    RecyclerView recyclerViewMessages;
    /**
     * The one list instance this activity owns. Each load clears and refills it in place, then
     * hands that same instance to a new adapter.
     */
    List<ListMessagesHelper> availableMessages;
    ListMessagesAdaptor adapterAllMessages;

    /**
     * Scratch fields that each loop iteration overwrites while parsing. After a load they hold
     * only the last notification's values.
     */
    String messageId, messageType, messageBody, messageTime, messageReadStatus;

    ShimmerLayout placeholder;

    /**
     * Stops the shimmer while the screen is not visible; the next listAllMessages call from
     * onResume starts it again.
     */
    @Override
    public void onStop() {
        super.onStop();

        placeholder.stopShimmerAnimation();
    }

    /**
     * Reloads the list on every return to this screen. On first launch onCreate and onResume both
     * run, so two requests are sent and each successful reply rebuilds the list.
     */
    @Override
    protected void onResume() {

        listAllMessages();

        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_notifications);

        toolbars = findViewById(R.id.includeInProfile);

        availableMessages = new ArrayList<>();
        recyclerViewMessages = findViewById(R.id.recyclerViewMessages);

        placeholder = findViewById(R.id.placeholder);
        // Tells RecyclerView that content changes never resize the view itself, so it can skip
        // relayout of its parent.
        recyclerViewMessages.setHasFixedSize(true);
        recyclerViewMessages.setLayoutManager(new LinearLayoutManager(this));

        setSupportActionBar(toolbars);
        // The action bar here is the toolbar installed on the previous line; requireNonNull throws
        // NullPointerException if none was set.
        Objects.requireNonNull(getSupportActionBar()).setTitle("Notifications");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        onBackArrowPressed();

        listAllMessages();
    }

    /**
     * Appends one fixed sample row and binds a new adapter to it. Because the list is not cleared
     * first, each call adds another copy.
     */
    private void initMessages(){

        ListMessagesHelper listMessagesHelper = new ListMessagesHelper("1", "04 OCT 2020 AT 09:28 AM", "WP",  "This is a sample message from the syst...", "");

        availableMessages.add(listMessagesHelper);

        adapterAllMessages = new ListMessagesAdaptor( Notifications.this, availableMessages);
        recyclerViewMessages.setAdapter(adapterAllMessages);
    }

    /**
     * The back arrow runs normal back handling, which finishes this activity, and then asks
     * CustomIntent for the right-to-left transition for that close.
     */
    private void onBackArrowPressed() {

        toolbars.setNavigationOnClickListener(v -> {
            onBackPressed();
            CustomIntent.customType(this, "right-to-left");
        });
    }

    /**
     * Sends the same request as listAllMessages but skips the total_records check. An OK reply
     * with an empty notifications array therefore just empties the list with no message, and a
     * reply without a notifications key falls into the JSONException branch.
     */
    private void listAllMessagesssss() {

        placeholder.startShimmerAnimation();

        SessionManager sessionManager = new SessionManager(Notifications.this, "userLoginSession");
        HashMap<String, String> userDetails = sessionManager.getUserDetailsFromSession();

        // The request body is {"user_id": id}. If the session has no "id", org.json drops the key
        // on a null put and the body is sent as {}.
        JSONObject cobraDetails = new JSONObject();
        try {
            cobraDetails.put("user_id", userDetails.get("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest listenRequest = new JsonObjectRequest(
                Request.Method.POST, "https://service.example/PMIS-API/" +
                "api/notifications/get_recent_notifications.php", cobraDetails,
                response -> {

                    String states;
                    JSONArray messageListArray;
                    JSONObject messageListObject;

                    try {
                        states = response.getString("status");
                        // Only "OK" carries data; "OTHER" and any other status both show
                        // details.message.
                        if(states.equals("OK")){

                            placeholder.setVisibility(View.GONE);
                            placeholder.stopShimmerAnimation();

                            // Expected path is details → content → notifications. Any missing
                            // level throws JSONException, which is handled by the catch below.
                            messageListArray = response.getJSONObject("details").getJSONObject("content").getJSONArray("notifications");

                            // Cleared before refilling so a repeated load replaces the rows
                            // instead of appending to them.
                            availableMessages.clear();
                            for (int i = 0; i < messageListArray.length(); i++) {

                                messageListObject = messageListArray.getJSONObject(i);
                                messageId = messageListObject.getString("notification_id");
                                messageType = messageListObject.getJSONObject("app_info").getString("app_initials");
                                messageReadStatus = messageListObject.getString("status");
                                messageBody = messageListObject.getString("notification");
                                messageTime = messageListObject.getJSONObject("created_at").getString("long_date");
                                ListMessagesHelper listMessagesHelperAll = new ListMessagesHelper( messageId, messageTime, messageType,  messageBody, messageReadStatus);
                                availableMessages.add(listMessagesHelperAll);

                            }

                            adapterAllMessages = new ListMessagesAdaptor( Notifications.this, availableMessages);
                            recyclerViewMessages.setAdapter(adapterAllMessages);

                        }else if(states.equals("OTHER")){
                            placeholder.setVisibility(View.GONE);
                            placeholder.stopShimmerAnimation();

                            Snackbar.make(findViewById(android.R.id.content), response.getJSONObject("details").getString("message"), Snackbar.LENGTH_LONG).show();

                        }else{
                            placeholder.setVisibility(View.GONE);
                            placeholder.stopShimmerAnimation();

                            Snackbar.make(findViewById(android.R.id.content), response.getJSONObject("details").getString("message"), Snackbar.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // Logs the parse failure. The Snackbar below then shows the exception text
                        // to the user.
                        Log.d("CATCH EXCEPTION", Objects.requireNonNull(e.getMessage()));
                        e.printStackTrace();

                        placeholder.setVisibility(View.GONE);
                        placeholder.stopShimmerAnimation();

                        Snackbar.make(findViewById(android.R.id.content),  e + " Something went wrong", Snackbar.LENGTH_LONG).show();

                    }
                }, error -> {
            placeholder.setVisibility(View.GONE);
            placeholder.stopShimmerAnimation();

            // Volley's NoConnectionError is a subclass of NetworkError, so it must be tested first
            // to get its own message.
            if (error instanceof NoConnectionError) {
                Snackbar.make(findViewById(android.R.id.content),  error + " No internet connection", Snackbar.LENGTH_LONG).show();
            } else if (error instanceof TimeoutError) {
                Snackbar.make(findViewById(android.R.id.content),  error + " Connection timeout", Snackbar.LENGTH_LONG).show();
            } else if (error instanceof AuthFailureError) {
                Snackbar.make(findViewById(android.R.id.content),  error + " Authentication failure", Snackbar.LENGTH_LONG).show();
            } else if (error instanceof ServerError) {
                Snackbar.make(findViewById(android.R.id.content),  error + " Server error", Snackbar.LENGTH_LONG).show();
            } else if (error instanceof NetworkError) {
                Snackbar.make(findViewById(android.R.id.content),  error + " Network error", Snackbar.LENGTH_LONG).show();
            } else if (error instanceof ParseError) {
                Snackbar.make(findViewById(android.R.id.content),  error + " Wrong api or resource call / response", Snackbar.LENGTH_LONG).show();
            }else{
                Snackbar.make(findViewById(android.R.id.content),  error.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        });
        // Add the request to the RequestQueue.
        ClampListeningManager.getInstance(Notifications.this).addToRequestQueue(listenRequest);

    }

    /**
     * Fetches the user's recent notifications and rebuilds the list. Results are delivered to the
     * two callbacks below, which Volley runs on the main thread, so they can touch views directly.
     */
    private void listAllMessages() {

        // Starts the loading placeholder. Each branch of both callbacks stops it again.
        placeholder.startShimmerAnimation();

        SessionManager sessionManager = new SessionManager(Notifications.this, "userLoginSession");
        HashMap<String, String> userDetails = sessionManager.getUserDetailsFromSession();

        // Body is {"user_id": id}. With no "id" in the session the null put leaves it as {}.
        JSONObject cobraDetails = new JSONObject();
        try {
            cobraDetails.put("user_id", userDetails.get("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest listenRequest = new JsonObjectRequest(
                Request.Method.POST, "https://service.example/PMIS-API/" +
                "api/notifications/get_recent_notifications.php", cobraDetails,
                response -> {

                    String states;
                    JSONArray messageListArray;
                    JSONObject messageListObject;

                    try {
                        // A reply without "status" throws here and is reported through the catch
                        // branch.
                        states = response.getString("status");
                        if(states.equals("OK")){

                            placeholder.setVisibility(View.GONE);
                            placeholder.stopShimmerAnimation();

                            // getString also turns a numeric total_records into text, so both 0
                            // and "0" skip the list. In that case the rows already shown are cleared.
                            if(!response.getJSONObject("details").getJSONObject("content").getString("total_records").equals("0")){

                                // Reads the array from details.content.notifications.
                                messageListArray = response.getJSONObject("details").getJSONObject("content").getJSONArray("notifications");

                                availableMessages.clear();
                                for (int i = 0; i < messageListArray.length(); i++) {

                                    // Each item must have notification_id, app_info.app_initials,
                                    // status, notification and created_at.long_date. A missing key
                                    // throws JSONException out of the loop before the new adapter
                                    // is bound.
                                    messageListObject = messageListArray.getJSONObject(i);
                                    messageId = messageListObject.getString("notification_id");
                                    messageType = messageListObject.getJSONObject("app_info").getString("app_initials");
                                    messageReadStatus = messageListObject.getString("status");
                                    messageBody = messageListObject.getString("notification");
                                    messageTime = messageListObject.getJSONObject("created_at").getString("long_date");
                                    // The constructor takes id, time, type, body and read status
                                    // in that order, which differs from the order the fields are
                                    // read above.
                                    ListMessagesHelper listMessagesHelperAll = new ListMessagesHelper( messageId, messageTime, messageType,  messageBody, messageReadStatus);
                                    availableMessages.add(listMessagesHelperAll);

                                }

                                // A new adapter is bound on each load, so any search filter
                                // applied to the previous adapter no longer applies to the rows
                                // shown.
                                adapterAllMessages = new ListMessagesAdaptor( Notifications.this, availableMessages);
                                recyclerViewMessages.setAdapter(adapterAllMessages);
                                adapterAllMessages.notifyDataSetChanged();

                            }else{

                                placeholder.setVisibility(View.GONE);
                                placeholder.stopShimmerAnimation();

                                availableMessages.clear();
                                adapterAllMessages = new ListMessagesAdaptor( Notifications.this, availableMessages);
                                recyclerViewMessages.setAdapter(adapterAllMessages);

                                Snackbar.make(findViewById(android.R.id.content), " You don't have pending unread notifications", Snackbar.LENGTH_LONG).show();

                            }

                        }else if(states.equals("OTHER")){
                            placeholder.setVisibility(View.GONE);
                            placeholder.stopShimmerAnimation();

                            // details.message is shown as is; if it is absent, the JSONException
                            // branch reports the failure instead.
                            Snackbar.make(findViewById(android.R.id.content), response.getJSONObject("details").getString("message"), Snackbar.LENGTH_LONG).show();

                        }else{
                            placeholder.setVisibility(View.GONE);
                            placeholder.stopShimmerAnimation();

                            Snackbar.make(findViewById(android.R.id.content), response.getJSONObject("details").getString("message"), Snackbar.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // Any parse failure in the branches above ends here. The Snackbar text
                        // includes the exception itself, e.g. "org.json.JSONException: No value
                        // for status Something went wrong".
                        Log.d("CATCH EXCEPTION", Objects.requireNonNull(e.getMessage()));
                        e.printStackTrace();

                        placeholder.setVisibility(View.GONE);
                        placeholder.stopShimmerAnimation();

                        Snackbar.make(findViewById(android.R.id.content),  e + " Something went wrong", Snackbar.LENGTH_LONG).show();

                    }
                }, error -> {
            placeholder.setVisibility(View.GONE);
            placeholder.stopShimmerAnimation();

            // NoConnectionError extends NetworkError in Volley, so it is checked before
            // NetworkError; reordering would merge the two messages.
            if (error instanceof NoConnectionError) {
                Snackbar.make(findViewById(android.R.id.content),  error + " No internet connection", Snackbar.LENGTH_LONG).show();
            } else if (error instanceof TimeoutError) {
                Snackbar.make(findViewById(android.R.id.content),  error + " Connection timeout", Snackbar.LENGTH_LONG).show();
            } else if (error instanceof AuthFailureError) {
                Snackbar.make(findViewById(android.R.id.content),  error + " Authentication failure", Snackbar.LENGTH_LONG).show();
            } else if (error instanceof ServerError) {
                Snackbar.make(findViewById(android.R.id.content),  error + " Server error", Snackbar.LENGTH_LONG).show();
            } else if (error instanceof NetworkError) {
                Snackbar.make(findViewById(android.R.id.content),  error + " Network error", Snackbar.LENGTH_LONG).show();
            } else if (error instanceof ParseError) {
                Snackbar.make(findViewById(android.R.id.content),  error + " Wrong api or resource call / response", Snackbar.LENGTH_LONG).show();
            }else{
                Snackbar.make(findViewById(android.R.id.content),  Objects.requireNonNull(error.getMessage()), Snackbar.LENGTH_LONG).show();
            }

        });
        // Add the request to the RequestQueue.
        ClampListeningManager.getInstance(Notifications.this).addToRequestQueue(listenRequest);

    }

    /**
     * Inflates the menu and wires its search action to filter the notification list as the user
     * types.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem item = menu.findItem(R.id.searchClampedList);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to SearchView's default handling, because
                // filtering already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // The adapter is only created when a response arrives, so text typed before the
                // first successful load is ignored.
                if(adapterAllMessages != null){
                    adapterAllMessages.getFilter().filter(newText);
                }

                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }
}
