/*
 * Holds one record as fixed values, set once by the constructor and read back through getters. The
 * record pairs a report with a clamp: street and location names, report and clamp times, a
 * transaction id, the vehicle plate, a ClampedFor text, and the latitude and longitude of both the
 * clamp and the report.
 */
package com.example.pmis_zulu_mobile.Helpers;

public class ListUnClampHistoryHelper {
    String ReportStreetName;
    String ReportLocationName;
    String ReportTime;
    String ClampTime;
    String ClampTransactionId;
    String VehiclePlate;
    String ClampStreetName;
    String ClampLocationName;
    String ClampedFor;
    Double LatitudeClamp;
    Double LongitudeClamp;
    Double LatitudeReport;
    Double LongitudeReport;

    /**
     * Argument order matters: the nine strings come first, then clamp latitude and longitude, then
     * report latitude and longitude. Same-typed arguments that are swapped still compile, so a
     * wrong order goes unnoticed until the values are shown.
     */
    public ListUnClampHistoryHelper(String reportStreetName, String reportLocationName, String reportTime, String clampTime, String clampTransactionId, String vehiclePlate, String clampStreetName, String clampLocationName, String clampedFor, Double latitudeClamp, Double longitudeClamp, Double latitudeReport, Double longitudeReport) {
        ReportStreetName = reportStreetName;
        ReportLocationName = reportLocationName;
        ReportTime = reportTime;
        ClampTime = clampTime;
        ClampTransactionId = clampTransactionId;
        VehiclePlate = vehiclePlate;
        ClampStreetName = clampStreetName;
        ClampLocationName = clampLocationName;
        ClampedFor = clampedFor;
        LatitudeClamp = latitudeClamp;
        LongitudeClamp = longitudeClamp;
        LatitudeReport = latitudeReport;
        LongitudeReport = longitudeReport;
    }

    public String getReportStreetName() {
        return ReportStreetName;
    }

    public String getReportLocationName() {
        return ReportLocationName;
    }

    public String getReportTime() {
        return ReportTime;
    }

    public String getClampTime() {
        return ClampTime;
    }

    public String getClampTransactionId() {
        return ClampTransactionId;
    }

    public String getVehiclePlate() {
        return VehiclePlate;
    }

    public String getClampStreetName() {
        return ClampStreetName;
    }

    public String getClampLocationName() {
        return ClampLocationName;
    }

    public String getClampedFor() {
        return ClampedFor;
    }

    /**
     * The coordinates are boxed Doubles, so a getter can return null, and unboxing it into a
     * double then throws NullPointerException.
     */
    public Double getLatitudeClamp() {
        return LatitudeClamp;
    }

    public Double getLongitudeClamp() {
        return LongitudeClamp;
    }

    public Double getLatitudeReport() {
        return LatitudeReport;
    }

    /**
     * Report coordinates are kept apart from clamp coordinates, so the two places can differ for
     * one record.
     */
    public Double getLongitudeReport() {
        return LongitudeReport;
    }
}
