/*
 * Shows LocationsHelper records in a RecyclerView. Each row inflates assigned_locations_card once
 * per holder, and binding fills its street, location name and slot-count views from the record at
 * that position.
 */
package com.example.pmis_zulu_mobile.Helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pmis_zulu_mobile.R;

import java.util.ArrayList;

public class LocationsAdaptor extends RecyclerView.Adapter<LocationsAdaptor.LocationsViewHolder> {

    /**
     * The list is held by reference, not copied, so a change to it shows only after the caller
     * notifies the adapter.
     */
    ArrayList<LocationsHelper> locationsHelperArrayList;

    public LocationsAdaptor(ArrayList<LocationsHelper> locationsHelperArrayList){
        this.locationsHelperArrayList = locationsHelperArrayList;
    }

    @NonNull
    @Override
    public LocationsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assigned_locations_card, parent, false);
        return new LocationsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LocationsViewHolder holder, int position) {
        LocationsHelper locationsHelper = locationsHelperArrayList.get(position);
        holder.street_name.setText(locationsHelper.getStreetName());
        holder.location_name.setText(locationsHelper.getLocationName());
        // getNumberSlots returns a String, so setText shows it as text. An int here would be read
        // as a resource id.
        holder.number_of_slots.setText(locationsHelper.getNumberSlots());
    }

    @Override
    public int getItemCount() {
        return locationsHelperArrayList.size();
    }

    /**
     * Looks up the three text views once per inflated row, so each later bind does not search the
     * layout again.
     */
    public static class LocationsViewHolder extends RecyclerView.ViewHolder{

        TextView street_name, location_name, number_of_slots;

        public LocationsViewHolder(@NonNull View itemView) {
            super(itemView);

            street_name = itemView.findViewById(R.id.streetName);
            location_name = itemView.findViewById(R.id.locationName);
            number_of_slots = itemView.findViewById(R.id.numberSlots);
        }
    }
}
