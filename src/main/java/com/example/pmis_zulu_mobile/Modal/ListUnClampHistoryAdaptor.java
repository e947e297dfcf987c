/*
 * Lists vehicles that were unclamped, one card each, and filters them by number plate. Binding
 * shows street, location, clamp time and plate, and a tap starts UnClampItemDetails with the full
 * record. The filter searches a copy made in the constructor and rewrites the caller's list in
 * place, so the displayed rows and getItemCount follow the last query.
 */
package com.example.pmis_zulu_mobile.Modal;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pmis_zulu_mobile.Helpers.ListUnClampHistoryHelper;
import com.example.pmis_zulu_mobile.R;
import com.example.pmis_zulu_mobile.Zulu.UnClampItemDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import maes.tech.intentanim.CustomIntent;

public class ListUnClampHistoryAdaptor extends RecyclerView.Adapter<ListUnClampHistoryAdaptor.UnClampedHistoryViewHolder > implements Filterable {

    private Context context;
    /**
     * The caller's list itself; publishResults clears and refills it.
     */
    private List<ListUnClampHistoryHelper> listOfUnClampedVehicles;
    /**
     * Copy taken once in the constructor; the filter always searches this, so it holds the rows as
     * they were at construction.
     */
    List<ListUnClampHistoryHelper> listOfUnClampedVehiclesAll;

    public ListUnClampHistoryAdaptor(Context context, List<ListUnClampHistoryHelper> listOfUnClampedVehicles) {
        this.context = context;
        this.listOfUnClampedVehicles = listOfUnClampedVehicles;
        listOfUnClampedVehiclesAll = new ArrayList<>(listOfUnClampedVehicles);
    }

    @Override
    public UnClampedHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.un_clamped_vehicle_card, parent,false);

        return new UnClampedHistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UnClampedHistoryViewHolder holder, int position) {

        // Row at this position of the displayed, possibly filtered, list; the tap listener
        // captures this object.
        ListUnClampHistoryHelper listUnClampHistoryHelper = listOfUnClampedVehicles.get(position);

        holder.clamp_street_name.setText(listUnClampHistoryHelper.getClampStreetName());
        holder.clamp_location_name.setText(listUnClampHistoryHelper.getClampLocationName());
        holder.clamp_time.setText(listUnClampHistoryHelper.getClampTime());
        holder.vehicle_plate.setText(listUnClampHistoryHelper.getVehiclePlate());

        // Opens the details screen with the tapped row's data as extras.
        holder.unClampItem.setOnClickListener(v -> {

            // The extras include the clamp reason, the report street, location and time, and the
            // transaction id, none of which the card itself shows.
            Intent unClampItemDetails = new Intent(context, UnClampItemDetails.class);
            unClampItemDetails.putExtra("vehiclePlate", listUnClampHistoryHelper.getVehiclePlate());
            unClampItemDetails.putExtra("clampedFor", listUnClampHistoryHelper.getClampedFor());
            unClampItemDetails.putExtra("clampStreetName", listUnClampHistoryHelper.getClampStreetName());
            unClampItemDetails.putExtra("clampLocationName", listUnClampHistoryHelper.getClampLocationName());
            unClampItemDetails.putExtra("clampTime", listUnClampHistoryHelper.getClampTime());
            unClampItemDetails.putExtra("reportStreetName", listUnClampHistoryHelper.getReportStreetName());
            unClampItemDetails.putExtra("reportLocationName", listUnClampHistoryHelper.getReportLocationName());
            unClampItemDetails.putExtra("reportTime", listUnClampHistoryHelper.getReportTime());
            unClampItemDetails.putExtra("clampTransactionId", listUnClampHistoryHelper.getClampTransactionId());
            context.startActivity(unClampItemDetails);
            // Applies the transition to the activity just started, so it must come after
            // startActivity.
            CustomIntent.customType(context, "left-to-right");
        });
    }

    @Override
    public int getItemCount() {
        // Filtered count, not the size of the full copy.
        return listOfUnClampedVehicles.size();
    }

    /**
     * Static holder, so it keeps no reference to the adapter; it caches the five views that
     * binding and the click listener use.
     */
    public static class UnClampedHistoryViewHolder extends RecyclerView.ViewHolder{

        CardView unClampItem;
        TextView clamp_id, clamp_street_name, clamp_location_name, clamp_time, vehicle_plate;
        public UnClampedHistoryViewHolder(@NonNull View itemView) {
            super(itemView);

            clamp_street_name = itemView.findViewById(R.id.streetNameClamp);
            clamp_location_name = itemView.findViewById(R.id.locationNameClamp);
            // clamp_time is found by the reportTime view id, and onBindViewHolder fills it with
            // getClampTime.
            clamp_time = itemView.findViewById(R.id.reportTime);
            vehicle_plate = itemView.findViewById(R.id.numberPlateClamp);
            unClampItem = itemView.findViewById(R.id.unClampItem);

        }
    }

    Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            List<ListUnClampHistoryHelper> filteredVehicleList = new ArrayList<>();

            // An empty query brings back every vehicle from the copy.
            if (charSequence.toString().isEmpty()){
                filteredVehicleList.addAll(listOfUnClampedVehiclesAll);
            }else{

                for (ListUnClampHistoryHelper clampedVehList: listOfUnClampedVehiclesAll){

                    // Case-insensitive substring match on the plate: the query "ab1" keeps the
                    // plate "XAB123" but not "XA1B23".
                    if (clampedVehList.getVehiclePlate().toLowerCase().contains(charSequence.toString().toLowerCase())){
                        filteredVehicleList.add(clampedVehList);
                    }
                }
            }

            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredVehicleList;

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            listOfUnClampedVehicles.clear();
            // Refills the same list object rather than replacing it, then notifyDataSetChanged
            // redraws all rows, since any position may have changed.
            listOfUnClampedVehicles.addAll((Collection<? extends ListUnClampHistoryHelper>) filterResults.values);
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }
}
