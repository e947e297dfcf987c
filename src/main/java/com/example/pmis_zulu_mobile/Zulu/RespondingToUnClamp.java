/*
 * Guides a logged-in officer to a clamped vehicle on a map and lets them release it, reading the
 * vehicle, transaction and user details from the "clampResponse" and "userLoginSession" sessions.
 * Once the map is ready, fused location updates drive a callback that moves the officer's marker,
 * pins the clamp marker and swaps the navigate and responding panels at a 30 m range. A handler
 * loop polls the server for the transaction status every two seconds. If the status leaves its
 * expected value, an abort dialog appears. Sliding the control posts the unclamp request, and
 * success shows a dialog and prints a receipt.
 */
package com.example.pmis_zulu_mobile.Zulu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.example.pmis_zulu_mobile.Common.ClampListeningManager;
import com.example.pmis_zulu_mobile.Common.RequestManager;
import com.example.pmis_zulu_mobile.Common.SessionManager;
import com.example.pmis_zulu_mobile.R;
import com.example.pmis_zulu_mobile.Remote.IGoogleAPI;
import com.example.pmis_zulu_mobile.Remote.RetrofitClient;
import com.evsavex.gcprinter.GCAndroidPrint;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.ncorti.slidetoact.SlideToActView;

import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import maes.tech.intentanim.CustomIntent;

import org.json.JSONException;
import org.json.JSONObject;

public class RespondingToUnClamp extends FragmentActivity implements OnMapReadyCallback {
    private GoogleMap mMap;

    /**
     * Compared against Location.distanceTo, so the unit is metres; the float literal is widened to
     * a double.
     */
    private static final double LIMIT_RANGE = 30f;

    /**
     * cobraLocation holds the fix from the previous callback, and the callback draws with it
     * before it stores the new one, so the marker always trails the newest fix by one update.
     */
    private Location previousLocation,currentLocation, cobraLocation;
    private SupportMapFragment mapFragment;

    //Play services
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private Polyline blackPolyline, grayPolyline;
    private List<LatLng> polylineList;
    private IGoogleAPI iGoogleAPI;
    private Marker cobraMarker,clampMarker;
    /**
     * Lets the first callback seed both previousLocation and cobraLocation with the same fix.
     */
    private Boolean firstTime = true;
    TextView text_address_vehicle_street_responding,text_address_vehicle_location_responding,clamp_vehicle_plate,clamp_vehicle_plate_nav;
    /**
     * While the abort panel is open this is false, so the range check in the location callback
     * will not bring the responding panel back.
     */
    private Boolean showClampLayout = true;
    /**
     * Cleared with showClampLayout so the abort chip stays hidden while the cancel chip is
     * showing.
     */
    private Boolean showAbortClampChip = true;
    /**
     * Becomes true only after pinClampLocation has placed the clamp marker; until then the
     * out-of-range branch never shows navigate_layout.
     */
    private Boolean hideUnNavigateLayout = false;
    /**
     * Both points start at latitude and longitude 0 and are updated in place by the location
     * callback; before the first drawn fix their distance is large, so the out-of-range branch
     * runs.
     */
    Location myLocation = new Location("");
    Location clampLocation = new Location("");
    private PolylineOptions polylineOptions, blackPolylineOptions;
    CardView responding_layout,navigate_layout,aborting_layout;
    Chip chip_abort_clamp,cancel_abort_clamp;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * One-shot guards that keep the success and abort dialogs from appearing more than once;
     * success also clears clampNoLongerAvailable, so the abort dialog cannot follow it.
     */
    boolean clampNoLongerAvailable = true;
    boolean clampSuccessDialog = true;
    boolean clampAbortDialog = true;
    Button clampAbortOkay,clampOkay;
    Dialog clampAbort, clampSuccess;
    AlertDialog connectionError;
    /**
     * Created on the thread that builds the activity (the main thread), so the polling runnable
     * and its Snackbars run there.
     */
    Handler handler = new  Handler();
    Runnable runnable;
    /**
     * Milliseconds between status polls, also used as the delay before the first poll.
     */
    int delay = 2000;
    String fullName,cobraId,selectedLocation,clampId;
    ImageView getNavigation;
    SlideToActView slideToUnClamp;

    /**
     * Set up in onCreate; printClampReceipt queues text on it, and its status messages arrive
     * through GcMsgHandler.
     */
    GCAndroidPrint mGcAndroidPrint = new GCAndroidPrint();
    Bitmap bitmap,scaledBitmap;


    @Override
    protected void onDestroy() {
        // Location updates only exist once the map was ready
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
        // Stops the polling chain so no status request is scheduled after the activity is gone.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The status watch that onStop ended starts again; none starts if onCreate started none.
        if (runnable != null) {
            // runListTask overwrites the runnable field with a new lambda, so the old one must be
            // removed first or two chains would poll at once.
            handler.removeCallbacks(runnable);
            runListTask();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The second check stops a second dialog from stacking on the one that onCreate or an
        // earlier resume already showed.
        if(!isConnected(RespondingToUnClamp.this) && (connectionError == null || !connectionError.isShowing())){
            showConnectionError();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Polling pauses while the screen is not visible; onStart resumes it.
        handler.removeCallbacks(runnable);
    }

    // For disabling the use of back button
    @Override
    public void onBackPressed() {
        Snackbar.make(findViewById(android.R.id.content), "Back button disabled, use in app navigation", Snackbar.LENGTH_LONG).show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_responding_to_un_clamp);

        // For printer
        mGcAndroidPrint.GcPRNInit();
        bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.logo_normal);
        // Scales the logo to 300 by 90 pixels for the receipt header, without filtering.
        scaledBitmap = Bitmap.createScaledBitmap(bitmap, 300, 90, false);
        // Printer events are delivered to the main looper so the handler can show Snackbars
        // directly.
        GcMsgHandler mGcMsgHandler = new GcMsgHandler(getMainLooper());
        mGcAndroidPrint.GcSetMsgHandler(mGcMsgHandler);
        mGcAndroidPrint.GcSeLanguageType(0, 0);
        mGcAndroidPrint.GcSetBarcodeType(8);

        chip_abort_clamp = findViewById(R.id.chip_abort_clamp);
        cancel_abort_clamp = findViewById(R.id.cancel_abort_clamp);

        navigate_layout = findViewById(R.id.navigate_layout);
        // navigating area
        text_address_vehicle_location_responding = findViewById(R.id.text_address_vehicle_location_responding);
        text_address_vehicle_street_responding = findViewById(R.id.text_address_vehicle_street_responding);

        // reached area
        responding_layout = findViewById(R.id.responding_layout);
        clamp_vehicle_plate = findViewById(R.id.clamp_vehicle_plate);
        clamp_vehicle_plate_nav = findViewById(R.id.clamp_vehicle_plate_nav);
        slideToUnClamp = findViewById(R.id.slideToUnClamp);
        aborting_layout = findViewById(R.id.aborting_layout);

        getNavigation = findViewById(R.id.getNavigation);

        bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.logo_normal);
        scaledBitmap = Bitmap.createScaledBitmap(bitmap, 300, 90, false);

        // When offline only the dialog is shown: the map, session labels, slider and polling are
        // never set up, and because runnable stays null, onStart will not start polling either.
        if(!isConnected(RespondingToUnClamp.this)){
            showConnectionError();
        }else{
            // map fragment
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapResponding);
            // onMapReady is called later, and only then do location updates and the chip listeners
            // start.
            mapFragment.getMapAsync(this);

            getSessionDetails();
            openNavigation();
            slideForClamp();
            // The first status request goes out two seconds from now.
            runListTask();
        }

    }

    /**
     * The session maps are read once here and captured by the listener, so values stored in the
     * sessions later are not seen by the slider.
     */
    private void slideForClamp(){
        SessionManager sessionManager = new SessionManager(RespondingToUnClamp.this, "userLoginSession");
        HashMap<String, String> user =  sessionManager.getUserDetailsFromSession();

        SessionManager sessionManagerLoc = new SessionManager(RespondingToUnClamp.this, "clampResponse");
        HashMap<String, String> locDetails =  sessionManagerLoc.getClampLocationFromSession();

        slideToUnClamp.setOnSlideCompleteListener(slideView -> {
            // Confirm details before doing anything
            if(!TextUtils.isEmpty(user.get("id"))
                    && !TextUtils.isEmpty(locDetails.get("clampTranId"))){
                // Posts the officer id and the clamp transaction id; the reply is handled in
                // unClampVehicle.
                unClampVehicle(
                        user.get("id"),
                        locDetails.get("clampTranId"));

            }else{
                Snackbar.make(findViewById(android.R.id.content), "Please select a location", Snackbar.LENGTH_LONG).show();
            }
            // Resetting the slider after every attempt allows another try after an error; the
            // success flag keeps a repeated slide from opening a second dialog.
            slideToUnClamp.resetSlider();
        });

    }

    /**
     * Fills the plate, street and location labels from the clamp session and keeps the user's name
     * and id in fields.
     */
    private void getSessionDetails(){

        SessionManager sessionManagerLoc = new SessionManager(RespondingToUnClamp.this, "clampResponse");
        HashMap<String, String> locDetailsPlate =  sessionManagerLoc.getClampLocationFromSession();
        clamp_vehicle_plate_nav.setText(locDetailsPlate.get("plateNo"));
        clamp_vehicle_plate.setText(locDetailsPlate.get("plateNo"));
        text_address_vehicle_street_responding.setText(locDetailsPlate.get("clampStrName"));
        text_address_vehicle_location_responding.setText(locDetailsPlate.get("clampLocName"));

        SessionManager sessionManager = new SessionManager(RespondingToUnClamp.this, "userLoginSession");
        HashMap<String, String> user =  sessionManager.getUserDetailsFromSession();
        fullName = user.get("fullName");
        cobraId = user.get("id");

    }
    /**
     * The coordinates are re-read on every tap; a missing or non-numeric lat or lng makes
     * Double.parseDouble throw.
     */
    private void openNavigation() {
        getNavigation.setOnClickListener(view -> {
            SessionManager sessionManagerLoc = new SessionManager(RespondingToUnClamp.this, "clampResponse");
            HashMap<String, String> locDetails =  sessionManagerLoc.getClampLocationFromSession();

            // The values are re-formatted as doubles, so lat "1.5" and lng "2.25" produce
            // "google.navigation:q= 1.5,2.25&mode=d", with the space after "q=" kept.
            Intent navigation = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("google.navigation:q= " + Double.parseDouble(locDetails.get("lat")) + "," + Double.parseDouble(locDetails.get("lng")) + "&mode=d"));
            navigation.setPackage("com.google.android.apps.maps");

            // If no activity in the maps package can handle the intent, the tap does nothing.
            if (navigation.resolveActivity(getPackageManager()) != null) {
                startActivity(navigation);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Without fine location permission the method returns: no location updates start and the
        // abort chips are never wired; nothing here asks for the permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }else {

            // The request and callback must be built before updateLocation passes them to the
            // location client.
            buildLocationRequest();
            buildLocationCallback();
            updateLocation();

            // abort and cancel abort chips
            chips();

        }
    }

    /**
     * The abort chip opens the abort panel only when the clamp session's clampResponseStatus is
     * true; the cancel chip undoes every change the abort chip made.
     */
    private void chips() {

        SessionManager sessionManagerC = new SessionManager(RespondingToUnClamp.this, "clampResponse");
        // Abort Clamp
        chip_abort_clamp.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                if(sessionManagerC.clampResponseStatus()){
                    // Clearing the two flags before the panels change keeps the next location
                    // callback from showing the responding panel and abort chip again.
                    showClampLayout = false;

                    aborting_layout.setVisibility(View.VISIBLE);
                    cancel_abort_clamp.setVisibility(View.VISIBLE);
                    chip_abort_clamp.setVisibility(View.GONE);
                    showAbortClampChip = false;


                }
            }
        });

        // Cancel Abort Clamp
        cancel_abort_clamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClampLayout = true;
                showAbortClampChip = true;

                aborting_layout.setVisibility(View.GONE);
                cancel_abort_clamp.setVisibility(View.GONE);
                chip_abort_clamp.setVisibility(View.VISIBLE);

                // Shows the responding panel right away instead of waiting for the next location
                // callback.
                responding_layout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called from every location callback that draws the officer; the marker is created on the
     * first call and moved on later ones, so the map holds only one clamp marker.
     */
    private void pinClampLocation(){

        SessionManager sessionManagerLoc = new SessionManager(RespondingToUnClamp.this, "clampResponse");
        HashMap<String, String> locDetails =  sessionManagerLoc.getClampLocationFromSession();
        LatLng clamp_location = new LatLng(
                Double.parseDouble(locDetails.get("lat")),
                Double.parseDouble(locDetails.get("lng"))
        );

        if (clampMarker == null)
        {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(clamp_location);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cross_shaped_target));
            markerOptions.draggable(true);

            clampMarker = mMap.addMarker(markerOptions);

            // Allows the out-of-range branch of the callback to show the navigate panel from now
            // on.
            hideUnNavigateLayout = true;

        }else{
            clampMarker.setPosition(clamp_location);

            hideUnNavigateLayout = true;
        }

    }

    private void updateLocation() {
        // The client is stored in the field so onDestroy and the dialog buttons can remove the
        // same callback later.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // Looper.myLooper() is the main looper when this is called from onMapReady, so callbacks
        // run on the UI thread and may touch views.
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Built only once, so removeLocationUpdates always gets the same callback instance that was
     * registered.
     */
    private void buildLocationCallback() {
        if (locationCallback == null) {
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    SessionManager sessionManager = new SessionManager(RespondingToUnClamp.this, "clampResponse");
                    HashMap<String, String> locDetails =  sessionManager.getClampLocationFromSession();
                    // The clamp coordinates are parsed from the session on every fix; a missing
                    // value throws inside the callback.
                    double clampLat = Double.parseDouble(locDetails.get("lat"));
                    double clampLng = Double.parseDouble(locDetails.get("lng"));

                    // Clamped location
                    LatLng clampLocation = new LatLng(clampLat, clampLng);
                    RespondingToUnClamp.this.clampLocation.setLatitude(clampLocation.latitude);
                    RespondingToUnClamp.this.clampLocation.setLongitude(clampLocation.longitude);

                    // Cobra current location
                    if (cobraLocation != null){
                        double latitude = cobraLocation.getLatitude();
                        double longitude = cobraLocation.getLongitude();
                        LatLng userLatLng = new LatLng(latitude, longitude);
                        RespondingToUnClamp.this.myLocation.setLatitude(userLatLng.latitude);
                        RespondingToUnClamp.this.myLocation.setLongitude(userLatLng.longitude);
                        if (cobraMarker == null)
                        {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(userLatLng);
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.navigation_arrow));
                            markerOptions.rotation(cobraLocation.getBearing());
                            markerOptions.anchor(0.5f, 0.5f);
                            cobraMarker = mMap.addMarker(markerOptions);
                        }else{
                            cobraMarker.setPosition(userLatLng);
                            cobraMarker.setRotation(cobraLocation.getBearing());
                        }

                        // The bounds hold both the officer and the clamp, and moveCamera fits them
                        // with 160 px of padding.
                        LatLngBounds latLngBounds = new LatLngBounds.Builder()
                                .include(userLatLng)
                                .include(clampLocation)
                                .build();
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 12));
                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 160));

                        // The clamp is pinned only after an officer fix has been drawn, which is
                        // also what first enables the navigate panel.
                        pinClampLocation();

                    }
                    // Example: the first fix A sets both fields to A; at fix B the callback draws
                    // A, then sets previousLocation to A and cobraLocation to B.
                    if (firstTime) {
                        previousLocation = cobraLocation = locationResult.getLastLocation();
                        firstTime = false;
                    } else {
                        previousLocation = cobraLocation;
                        cobraLocation = locationResult.getLastLocation();
                    }

                    // Example: a distance of 25 m is within range, so navigate_layout hides and
                    // the responding panel and abort chip show, subject to the abort flags; at 40
                    // m the responding panel and chip hide.
                    if (myLocation.distanceTo(RespondingToUnClamp.this.clampLocation) <= LIMIT_RANGE){
                        navigate_layout.setVisibility(View.GONE);

                        if (showClampLayout) responding_layout.setVisibility(View.VISIBLE);
                        if (showAbortClampChip) chip_abort_clamp.setVisibility(View.VISIBLE);

                    }else{
                        if(hideUnNavigateLayout) navigate_layout.setVisibility(View.VISIBLE);
                        responding_layout.setVisibility(View.GONE);
                        chip_abort_clamp.setVisibility(View.GONE);

                    }



                }
            };
        }
    }

    /**
     * Asks for high-accuracy fixes about every 4 s, accepting them as often as every 2 s.
     */
    private void buildLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(4000);
            locationRequest.setFastestInterval(2000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    /**
     * Does what onMapReady does and also creates the API client from RetrofitClient; it returns
     * early without fine location permission.
     */
    private void init() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        iGoogleAPI = RetrofitClient.getInstance().create(IGoogleAPI.class);
        buildLocationRequest();
        buildLocationCallback();
        updateLocation();
    }

    /**
     * If putting a field throws, the error is only printed, and the request is still posted with
     * whatever was added.
     */
    private void unClampVehicle(String user_id, String clamp_transaction_id) {

        JSONObject startDetails = new JSONObject();
        try {
            startDetails.put("unclamped_by_id", user_id);
            startDetails.put("clamp_transaction_id", clamp_transaction_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // RequestManager hands the reply over as a String, so it is parsed into a JSONObject here;
        // a reply missing status or details lands in the catch block.
        RequestManager.getInstance(this,
                response -> {
                    JSONObject serverResp = null;
                    try {
                        serverResp = new JSONObject(response);
                        String states = serverResp.getString("status");
                        Log.d("onUnclamp", serverResp.toString());

                        if (states.equals("OK")) {
                            // With status "OK" and a content value of false, no message is shown.
                            boolean success =  serverResp.getJSONObject("details").getBoolean("content");

                            if (success) {
                                // Polling stops before the success dialog so a status change
                                // cannot also open the abort dialog.
                                handler.removeCallbacks(runnable);
                                // Code to end this request
                                if (clampSuccessDialog) {

                                    showClampConfirmation();
                                    printClampReceipt();

                                    clampSuccessDialog = false;
                                    clampNoLongerAvailable = false;

                                }
                                Snackbar.make(findViewById(android.R.id.content), serverResp.getJSONObject("details").getString("message"), Snackbar.LENGTH_LONG).show();
                            }

                        }else if(states.equals("OTHER")){
                            // "OTHER" and any other status both show the server's details.message.
                            Snackbar.make(findViewById(android.R.id.content), serverResp.getJSONObject("details").getString("message"), Snackbar.LENGTH_LONG).show();
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), serverResp.getJSONObject("details").getString("message"), Snackbar.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Snackbar.make(findViewById(android.R.id.content), e+" Something went wrong", Snackbar.LENGTH_LONG).show();
                    }

                }).postRequest(
                startDetails, "https://parking.example/PMIS-API/api/clamping/unclamp_vehicle.php");
    }

    /**
     * Sends the stored transaction id and checks the status_id in the reply; reply handling
     * decides whether polling goes on.
     */
    private void listenToClampStatus() {

        ClampListeningManager.getInstance(getApplicationContext()).getRequestQueue();

        SessionManager sessionManagerM = new SessionManager(RespondingToUnClamp.this, "clampResponse");
        HashMap<String, String> locDetails =  sessionManagerM.getClampLocationFromSession();

        JSONObject startDetails = new JSONObject();
        try {
            // A missing clampTranId leaves the key out of the body, because JSONObject.put with a
            // null value removes the key.
            startDetails.put("transaction_id", locDetails.get("clampTranId"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest clampStatusRequest = new JsonObjectRequest(Request.Method.POST, "https://parking.example/PMIS-API/api/clamping/get_clamp_transaction_info.php",startDetails,
                response -> {
                    try {
                        String states = response.getString("status");
                        Log.d("New Request", response.toString());

                        if (states.equals("OK")) {
                            // Any status_id other than "5" ends the transaction on this screen;
                            // the clampNoLongerAvailable guard keeps it to one abort dialog.
                            if (!response.getJSONObject("details").getJSONObject("content").getJSONObject("status").getString("status_id").equals("5")){
                                handler.removeCallbacks(runnable);
                                // Code to end this request
                                if (clampNoLongerAvailable) {

                                    showClampAbortConfirmation();
                                    clampAbortDialog = false;
                                    clampNoLongerAvailable = false;

                                }
                            }
                            // On every "OK" reply, including one that opened the abort dialog, the
                            // chain that runListTask already re-posted is replaced by a fresh one,
                            // so the next poll comes two seconds after this reply.
                            handler.removeCallbacks(runnable);
                            if (!isDestroyed()) runListTask();
                            Log.d("trying", "one");

                        }else if(states.equals("OTHER")){
                            // An "OTHER" or unknown status stops polling until onStart starts it
                            // again.
                            handler.removeCallbacks(runnable);
                            Snackbar.make(findViewById(android.R.id.content), response.getJSONObject("details").getString("message"), Snackbar.LENGTH_LONG).show();
                        } else {
                            handler.removeCallbacks(runnable);
                            Snackbar.make(findViewById(android.R.id.content), states, Snackbar.LENGTH_LONG).show();
                        }

                    }catch (JSONException ex) {
                        Log.d("CATCH EXCEPTION", Objects.requireNonNull(ex.getMessage()));
                        ex.printStackTrace();
                        Snackbar.make(findViewById(android.R.id.content), ex+" Something went wrong", Snackbar.LENGTH_LONG).show();
                    }

                },
                error -> {
                    if (error instanceof NoConnectionError) {
                        Snackbar.make(findViewById(android.R.id.content), error + " No internet connection", Snackbar.LENGTH_LONG).show();
                    } else if (error instanceof TimeoutError) {
                        Snackbar.make(findViewById(android.R.id.content), error + " Connection timeout", Snackbar.LENGTH_LONG).show();
                    } else if (error instanceof AuthFailureError) {
                        Snackbar.make(findViewById(android.R.id.content), error + " Authentication failure", Snackbar.LENGTH_LONG).show();
                    } else if (error instanceof ServerError) {
                        Snackbar.make(findViewById(android.R.id.content), error + " Server error", Snackbar.LENGTH_LONG).show();
                    } else if (error instanceof NetworkError) {
                        Snackbar.make(findViewById(android.R.id.content), error + " Network error", Snackbar.LENGTH_LONG).show();
                    } else if (error instanceof ParseError) {
                        Snackbar.make(findViewById(android.R.id.content), error + " Wrong api or resource call / response", Snackbar.LENGTH_LONG).show();
                    }else{
                        Snackbar.make(findViewById(android.R.id.content), error.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                });
        ClampListeningManager.getInstance(this).addToRequestQueue(clampStatusRequest);
    }

    /**
     * The dialog cannot be cancelled, so leaving through its button is the only way out; that
     * button ends location updates, clears the clamp session and the map, then opens ZuluHome and
     * finishes.
     */
    private void showClampAbortConfirmation(){

        SessionManager sessionManagerM = new SessionManager(RespondingToUnClamp.this, "clampResponse");

        clampAbort = new Dialog( this);
        clampAbort.requestWindowFeature(Window.FEATURE_NO_TITLE);
        clampAbort.setContentView(R.layout.un_clamp_abort);
        Objects.requireNonNull(clampAbort.getWindow()).setBackgroundDrawable(getDrawable(R.drawable.card_other_shape));
        clampAbort.setCancelable(false);

        clampAbortOkay = clampAbort.findViewById(R.id.clampAbortOkay);

        clampAbort.show();

        clampAbortOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);

                // Clears the stored clamp response, so the transaction details are gone once this
                // screen finishes.
                sessionManagerM.clearClampResponse();

                responding_layout.setVisibility(View.GONE);
                mMap.clear();

                Intent intent = new Intent(RespondingToUnClamp.this, ZuluHome.class);
                startActivity(intent);
                // Applies the right-to-left transition to the activity change just started.
                CustomIntent.customType(RespondingToUnClamp.this, "right-to-left");
                finish();

                clampAbort.dismiss();

            }
        });

    }

    /**
     * The success path ends the same way as the abort path: it stops location updates, clears the
     * clamp session and the map, then goes to ZuluHome.
     */
    private void showClampConfirmation(){

        SessionManager sessionManagerM = new SessionManager(RespondingToUnClamp.this, "clampResponse");

        clampSuccess = new Dialog( this);
        clampSuccess.requestWindowFeature(Window.FEATURE_NO_TITLE);
        clampSuccess.setContentView(R.layout.un_clamp_success);
        Objects.requireNonNull(clampSuccess.getWindow()).setBackgroundDrawable(getDrawable(R.drawable.card_other_shape));
        clampSuccess.setCancelable(false);

        clampOkay = clampSuccess.findViewById(R.id.clampOkay);

        clampSuccess.show();

        clampOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fusedLocationProviderClient.removeLocationUpdates(locationCallback);

                sessionManagerM.clearClampResponse();

                responding_layout.setVisibility(View.GONE);
                mMap.clear();

                Intent intent = new Intent(RespondingToUnClamp.this, ZuluHome.class);
                startActivity(intent);
                CustomIntent.customType(RespondingToUnClamp.this, "right-to-left");
                finish();

                clampSuccess.dismiss();

            }
        });


    }

    /**
     * The lambda is stored in the field before it first runs, so on each run it finds itself there
     * and re-posts itself before sending the request. Example: started at t=0, requests go out at
     * 2 s, 4 s, 6 s, whatever the replies take; removing the runnable ends the chain.
     */
    private void runListTask() {
        handler.postDelayed(runnable =
                () -> {
                    handler.postDelayed(runnable, delay);
                    listenToClampStatus();
                }, delay);
    }

    /**
     * Only Wi-Fi and mobile networks are checked, so a device on any other transport counts as
     * offline; a null NetworkInfo also counts as not connected.
     */
    private boolean isConnected(RespondingToUnClamp respondToUnClamp) {
        ConnectivityManager connectivityManager = (ConnectivityManager) respondToUnClamp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiConn = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileConn = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (wifiConn != null && wifiConn.isConnected()) || (mobileConn != null && mobileConn.isConnected());
    }

    /**
     * Either button leaves this screen: Connect opens Wi-Fi settings and Cancel opens ZuluHome,
     * and both finish this activity.
     */
    private void showConnectionError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("No internet connection")
                .setCancelable(false)
                .setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(getApplicationContext(), ZuluHome.class));
                        finish();
                    }
                });
        // Stored in connectionError so onResume can tell whether the dialog is already showing.
        AlertDialog alertDialog = connectionError = builder.create();
        // The buttons are coloured in the show listener because AlertDialog creates them only when
        // it is shown.
        alertDialog.setOnShowListener(dialog -> {
            Button buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            buttonPositive.setTextColor(getResources().getColor(R.color.colorDanger));

            Button buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            buttonNegative.setTextColor(getResources().getColor(R.color.colorStartBtn));
        });
        alertDialog.show();
    }

    /**
     * Reads the user's name and device serial from the login session; if either is missing, the
     * toCharArray call throws before printing.
     */
    private void printClampReceipt() {

        SessionManager sessionManager = new SessionManager(RespondingToUnClamp.this, "userLoginSession");
        HashMap<String, String> user =  sessionManager.getUserDetailsFromSession();

        SessionManager sessionManagerLoc = new SessionManager(RespondingToUnClamp.this, "clampResponse");
        HashMap<String, String> locCoord =  sessionManagerLoc.getClampLocationFromSession();

        // A non-zero printer status means nothing is queued; the user only sees a busy message and
        // must trigger printing again.
        if (mGcAndroidPrint.GcGetPrnStatus() != 0) {
            Snackbar.make(findViewById(android.R.id.content), "Busy ,please wait.", Snackbar.LENGTH_LONG).show();
        } else {
            // Lines are only queued by the draw calls; GcPrintText at the end sends the whole
            // receipt.
            mGcAndroidPrint.GcPrintBitmap(scaledBitmap, 2, false);
            mGcAndroidPrint.GcDrawFormatText("\r".toCharArray(), null);
            mGcAndroidPrint.GcDrawText(null, 0,"P. O Box 0000 Sampletown".toCharArray(), 1, null, 0);
            mGcAndroidPrint.GcDrawText(null, 0,"TIN: 0000000000".toCharArray(), 1, null, 0);
            mGcAndroidPrint.GcDrawText(null, 0,"Tel No: 0300000000".toCharArray(), 1, null, 0);
            mGcAndroidPrint.GcDrawText(null, 0,"".toCharArray(), 1, null, 0);
            mGcAndroidPrint.GcDrawText("-------------------------------".toCharArray(),0, null, 0, null, 0);
            mGcAndroidPrint.GcDrawText(null, 0,"UNCLAMP TICKET".toCharArray(), 1, null, 0);
            mGcAndroidPrint.GcDrawText("-------------------------------".toCharArray(),0, null, 0, null, 0);
            mGcAndroidPrint.GcDrawText("Client Name. :".toCharArray(),0, null, 0, "clientName".toCharArray(), 1);
            mGcAndroidPrint.GcDrawText("Unclamped By :".toCharArray(),0, null, 0, user.get("fullName").toCharArray(), 1);
            mGcAndroidPrint.GcDrawText("Device no :".toCharArray(),0, null, 0, user.get("deviceSerial").toUpperCase().toCharArray(), 1);
            mGcAndroidPrint.GcDrawText("-------------------------------".toCharArray(),0, null, 0, null, 0);
            mGcAndroidPrint.GcDrawText("Thank you for parking with us!".toCharArray(),0, null, 0, null, 1);
            mGcAndroidPrint.GcDrawText("care@parking.example".toCharArray(),0, null, 0, null, 1);
            mGcAndroidPrint.GcDrawText("Customer Care: 0300000000".toCharArray(),0, null, 0, null, 3);
            mGcAndroidPrint.GcPrintText(true);
        }
    }

    /**
     * Receives printer status messages on the looper passed in, the main looper from onCreate, so
     * it can show Snackbars directly.
     */
    @SuppressLint("HandlerLeak")
    public class GcMsgHandler extends Handler {
        public GcMsgHandler(Looper looper) {
            super(looper);
        }

        /**
         * Plays the default notification sound; any failure is caught in handleMessage, so the
         * Snackbar still appears.
         */
        public void defaultMediaPlayer() throws Exception {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(RespondingToUnClamp.this, notification);
            r.play();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // printer out of paper
                case 1:
                    try {
                        defaultMediaPlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Snackbar.make(findViewById(android.R.id.content), "No paper!", Snackbar.LENGTH_LONG).show();
                    break;
                // printer overheated
                case 2:
                    try {
                        defaultMediaPlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Snackbar.make(findViewById(android.R.id.content), "Too hot!", Snackbar.LENGTH_LONG).show();
                    break;
                // Other message codes are ignored.
                default:
                    break;
            }
        }
    }
}
