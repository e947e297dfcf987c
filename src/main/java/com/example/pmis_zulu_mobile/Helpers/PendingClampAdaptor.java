/*
 * Lists pending clamp records in a RecyclerView and opens RespondToUnClamp for a row when it is
 * tapped. Creating a row view also asks for fine location permission through Dexter. Once
 * permission is granted, it requests a single location fix and stores its latitude and longitude
 * in LatitudeCobra and LongitudeCobra. Until that fix arrives a tap does nothing. After it
 * arrives, a tap posts a sticky SelectedClampEvent holding the fix and the clamp's coordinates,
 * then starts the activity with the clamp's ids and names as extras.
 */
package com.example.pmis_zulu_mobile.Helpers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pmis_zulu_mobile.EventBus.SelectedClampEvent;
import com.example.pmis_zulu_mobile.R;
import com.example.pmis_zulu_mobile.Zulu.RespondToUnClamp;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;

import maes.tech.intentanim.CustomIntent;

import org.greenrobot.eventbus.EventBus;

public class PendingClampAdaptor extends RecyclerView.Adapter<PendingClampAdaptor.PendingClampViewHolder> {

    ArrayList<PendingClampHelper> pendingClampHelperArrayList;
    Context context;

    /**
     * All rows share these fields. The location callback writes them and every row's click
     * listener reads them, and they stay null until the first fix arrives.
     */
    Double LatitudeCobra, LongitudeCobra;
    FusedLocationProviderClient fusedLocationProviderClient;
    LocationRequest locationRequest;
    /**
     * One callback for every holder's request, so a later request replaces the earlier one and
     * the updates can be removed when this adapter leaves its list.
     */
    LocationCallback locationCallback;

    /**
     * The context serves the permission check, the location client, the toast and the start of
     * RespondToUnClamp. The list is kept by reference.
     */
    public PendingClampAdaptor(Context context, ArrayList<PendingClampHelper> pendingClampHelperArrayList){
        this.pendingClampHelperArrayList = pendingClampHelperArrayList;
        this.context = context;
    }

    @NonNull
    @Override
    public PendingClampViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // This runs in onCreateViewHolder, so each created holder repeats the permission check and
        // renews the single-fix request.
        Dexter.withContext(context).withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                        // The request asks for balanced power, a 5 s interval, a 3 s fastest
                        // interval and a 10 m smallest displacement. The callback removes updates
                        // on its first result, so only that first delivery is ever used.
                        locationRequest = new LocationRequest();
                        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                        locationRequest.setInterval(5000);
                        locationRequest.setFastestInterval(3000);
                        locationRequest.setSmallestDisplacement(10f);

                        // Returns without requesting when neither fine nor coarse location is
                        // granted. requestLocationUpdates needs one of them.
                        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // Take a single fix: updates are removed as soon as the first result arrives
                        if (locationCallback == null) locationCallback = new LocationCallback(){
                            @Override
                            public void onLocationResult(LocationResult locationResult) {
                                super.onLocationResult(locationResult);
                                // Updates are removed before the result is read, so even an empty
                                // result ends the request.
                                LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(this);
                                if(locationResult != null && locationResult.getLocations().size() > 0){
                                    // Takes the last location in the batch, which is the newest.
                                    // For example, a batch of three gives index 2.
                                    int latestLocationIndex = locationResult.getLocations().size() - 1;
                                    LatitudeCobra = locationResult.getLocations().get(latestLocationIndex).getLatitude();
                                    LongitudeCobra = locationResult.getLocations().get(latestLocationIndex).getLongitude();
                                }
                            }
                        };
                        // Results are delivered on the main looper, so the callback writes the
                        // fields on the same thread that runs the click listeners.
                        LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                        // Rows are still created when permission is denied. With no fix, their
                        // taps do nothing.
                        Toast.makeText(context, "need to be enabled", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                        // Goes straight on to the system prompt without showing a rationale.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();

        // Inflation does not wait for the permission listener, so the row is returned whatever the
        // outcome.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_clamps_card, parent, false);
        return new PendingClampViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PendingClampViewHolder holder, int position) {
        // The click listener below captures this bind's record. A recycled holder gets a fresh
        // listener on its next bind, so a tap always uses the record it currently shows.
        PendingClampHelper pendingClampHelper = pendingClampHelperArrayList.get(position);
        holder.street_name.setText(pendingClampHelper.getStreetName());
        holder.location_name.setText(pendingClampHelper.getLocationName());
        holder.report_time.setText(pendingClampHelper.getReportTime());
        holder.vehicle_plate.setText(pendingClampHelper.getVehiclePlate());

        holder.clampItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only latitude is checked. The callback sets both fields together, so longitude
                // is non-null whenever latitude is.
                if(LatitudeCobra != null) {
                    LatLng cobraLoc = new LatLng(LatitudeCobra, LongitudeCobra);
                    // Unboxing throws NullPointerException if the record was built with null
                    // coordinates.
                    LatLng clampLoc = new LatLng(pendingClampHelper.getLatitudeClamp(), pendingClampHelper.getLongitudeClamp());
                    Intent toRespondToSelectedClamp = new Intent(context, RespondToUnClamp.class);

                    // The ids, plate and names travel as string extras. The two positions travel
                    // in the sticky event instead.
                    toRespondToSelectedClamp.putExtra("clampId", pendingClampHelper.getClampId());
                    toRespondToSelectedClamp.putExtra("clampLocId", pendingClampHelper.getLocationId());
                    toRespondToSelectedClamp.putExtra("plateNumber", pendingClampHelper.getVehiclePlate());
                    toRespondToSelectedClamp.putExtra("locationName", pendingClampHelper.getLocationName());
                    toRespondToSelectedClamp.putExtra("streetName", pendingClampHelper.getStreetName());

                    // Posted sticky and before startActivity, so EventBus keeps the latest event
                    // of this type. A subscriber that registers later can still receive it, and
                    // the next post replaces it.
                    EventBus.getDefault().postSticky(new SelectedClampEvent(cobraLoc, clampLoc));

                    context.startActivity(toRespondToSelectedClamp);
                    CustomIntent.customType(context, "left-to-right");
                }
            }
        });

    }

    /**
     * Also called when the list drops this adapter, as ZuluHome's onDestroy does: a fix that never
     * came is no longer waited for.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The callback is null when permission was never granted, so nothing was requested and
        // there is nothing to remove.
        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public int getItemCount() {
        return pendingClampHelperArrayList.size();
    }

    public static class PendingClampViewHolder extends RecyclerView.ViewHolder{
        TextView street_name, location_name, report_time, clamp_id, vehicle_plate;
        CardView clampItem;
        public PendingClampViewHolder(@NonNull View itemView) {
            super(itemView);
            street_name = itemView.findViewById(R.id.streetNameClamp);
            location_name = itemView.findViewById(R.id.locationNameClamp);
            report_time = itemView.findViewById(R.id.reportTime);
            vehicle_plate = itemView.findViewById(R.id.numberPlateClamp);
            // The whole card is the tap target for the listener set in onBindViewHolder.
            clampItem = itemView.findViewById(R.id.clampItem);
        }
    }
}
