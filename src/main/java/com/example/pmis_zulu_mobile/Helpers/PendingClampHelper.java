/*
 * Holds one pending clamp: street and location names, report time, clamp and location ids, plate,
 * and the clamp's coordinates. PendingClampAdaptor shows these in a row and passes them on when
 * RespondToUnClamp is opened.
 */
package com.example.pmis_zulu_mobile.Helpers;

public class PendingClampHelper {
    String StreetName, LocationName, ReportTime, ClampId, VehiclePlate, LocationId;
    Double LatitudeClamp, LongitudeClamp;

    /**
     * LocationId is the last argument, after the two coordinates, not among the other strings.
     * Same-typed strings that are swapped still compile.
     */
    public PendingClampHelper(String StreetName, String LocationName, String ReportTime, String ClampId, String VehiclePlate, Double LatitudeClamp, Double LongitudeClamp, String LocationId){
        this.StreetName = StreetName;
        this.LocationName = LocationName;
        this.ReportTime = ReportTime;
        this.ClampId = ClampId;
        this.VehiclePlate = VehiclePlate;
        this.LatitudeClamp = LatitudeClamp;
        this.LongitudeClamp = LongitudeClamp;
        this.LocationId = LocationId;
    }

    public String getStreetName(){
        return StreetName;
    }

    public String getLocationName(){
        return LocationName;
    }

    public String getReportTime(){
        return ReportTime;
    }

    public String getClampId(){
        return ClampId;
    }

    public String getVehiclePlate(){
        return VehiclePlate;
    }

    /**
     * The value is boxed and may be null. PendingClampAdaptor unboxes it into a LatLng on tap,
     * which throws if it is null.
     */
    public Double getLatitudeClamp(){
        return LatitudeClamp;
    }

    public Double getLongitudeClamp(){
        return LongitudeClamp;
    }

    public String getLocationId(){
        return LocationId;
    }
}
