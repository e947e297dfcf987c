/*
 * Stores one location's street, name, id and slot count, all as strings.
 */
package com.example.pmis_zulu_mobile.Helpers;

import androidx.annotation.NonNull;

public class LocationsHelper {
    String StreetName;
    String LocationName;
    String NumberSlots;
    String LocationId;
    /**
     * The parameters run street, name, id, slots, while the fields put slots before id. All four
     * are Strings, so a swapped call still compiles.
     */
    public LocationsHelper(String streetName, String locationName, String locationId, String numberSlots){
        StreetName = streetName;
        LocationName = locationName;
        NumberSlots = numberSlots;
        LocationId = locationId;
    }

    public String getLocationId(){
        return LocationId;
    }

    public String getStreetName(){
        return StreetName;
    }

    public String getLocationName(){
        return LocationName;
    }

    public String getNumberSlots(){
        return NumberSlots;
    }
    @NonNull
    @Override
    public String toString() {
        // Returns only the location name, so any widget that lists these objects by their string
        // form shows just that.
        return LocationName;
    }
}
