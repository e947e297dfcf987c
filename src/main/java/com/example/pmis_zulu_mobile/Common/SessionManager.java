/*
 * Keeps login details, assigned work locations and the last clamp result as strings in an Android
 * SharedPreferences file whose name the caller passes to the constructor. Every write goes through
 * one editor and is committed synchronously. Each group also sets a boolean flag, which its status
 * method reads back with a default of false. Getters return null for any key that was never
 * stored. Both clearing methods empty the whole file, so groups kept in the same file are cleared
 * together.
 */
package com.example.pmis_zulu_mobile.Common;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.pmis_zulu_mobile.Helpers.LocationsHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * placed information in sessions to be requested later on by the functional java classes.
 */
public class SessionManager {
    /**
     * The preferences file named at construction; all reads go to it.
     */
    SharedPreferences userSession;
    /**
     * Single editor shared by all write methods; each of them ends with commit.
     */
    SharedPreferences.Editor editor;
    SharedPreferences.Editor editorClampResponse;
    Context context;
    /**
     * Names of preference files to pass as sessionName; the key constants are looked up in
     * whichever file the instance opened.
     */
    public static final String USER_SESSION = "userLoginSession";
    private static final String IS_LOGIN = "IsLoggedIn";
    private static final String IS_LOCATION_SET = "IsLocationSet";

    public static final String KEY_FULL_NAME = "fullName";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_USER_ID = "id";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_ROLE = "role";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PROFILE_PIC = "profilePic";
    public static final String KEY_DEVICE_SERIAL = "deviceSerial";


    public static final String USER_LOCATIONS = "userLocationSession";
    public static final String KEY_LOCATIONS = "assignedLocations";
    /**
     * Flag written by createClampResponseLocation and read by clampResponseStatus.
     */
    private static final String IS_RESPONSE_SET = "IsResponseSet";
    public static final String CLAMP_RESPONSE = "clampResponse";
    public static final String KEY_CLAMP_LOCATION_LAT = "lat";
    public static final String KEY_CLAMP_LOCATION_LNG = "lng";
    public static final String KEY_CLAMP_PLATE_NO = "plateNo";
    public static final String KEY_CLAMP_TRAN_ID = "clampTranId";
    public static final String KEY_CLAMP_LOC_ID = "clampLocId";
    public static final String KEY_CLAMP_LOC_NAME = "clampLocName";
    public static final String KEY_CLAMP_STR_NAME = "clampStrName";

    /**
     * Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
     */
    public SessionManager(Context _context, String sessionName) {
        userSession = _context.getSharedPreferences(sessionName, 0);
        editor = userSession.edit();

    }

    /**
     * Sets IS_LOGIN together with the details, and commit writes them to disk before returning.
     */
    public void createLoginSession(String fullName, String username, String phone, String role, String id
            , String email,String profilePic,String deviceSerial) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_USER_ID, id);
        editor.putString(KEY_FULL_NAME, fullName);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_PHONE, phone);
        editor.putString(KEY_ROLE, role);
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_PROFILE_PIC, profilePic);
        editor.putString(KEY_DEVICE_SERIAL, deviceSerial);
        editor.commit();
    }

    /**
     * Each key maps to null if it was never saved, for example after userLogout.
     */
    public HashMap<String, String> getUserDetailsFromSession() {
        HashMap<String, String> userData = new HashMap<String, String>();
        userData.put(KEY_FULL_NAME, userSession.getString(KEY_FULL_NAME, null));
        userData.put(KEY_USERNAME, userSession.getString(KEY_USERNAME, null));
        userData.put(KEY_USER_ID, userSession.getString(KEY_USER_ID, null));
        userData.put(KEY_PHONE, userSession.getString(KEY_PHONE, null));
        userData.put(KEY_ROLE, userSession.getString(KEY_ROLE, null));
        userData.put(KEY_EMAIL, userSession.getString(KEY_EMAIL, null));
        userData.put(KEY_PROFILE_PIC, userSession.getString(KEY_PROFILE_PIC, null));
        userData.put(KEY_DEVICE_SERIAL, userSession.getString(KEY_DEVICE_SERIAL, null));

        return userData;
    }

    /**
     * False when the flag was never written or the file was cleared.
     */
    public boolean checkLoginStatus() {
        if (!this.userSession.getBoolean(IS_LOGIN, false)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Removes every key in this file, not only the login ones, including any location or clamp
     * entries stored there.
     */
    public void userLogout() {
        editor.clear();
        editor.commit();
    }

    /**
     * locations is stored verbatim; getLocationDetailsFromSession later parses it as a JSON array
     * of LocationsHelper.
     */
    public void createUserLocation(String locations) {
        editor.putBoolean(IS_LOCATION_SET, true);
        editor.putString(KEY_LOCATIONS, locations);
        editor.commit();
    }

    /**
     * Returns null when no locations string is stored, since Gson returns null for null input; a
     * malformed string makes Gson throw.
     */
    public ArrayList<LocationsHelper> getLocationDetailsFromSession() {
        Gson assignedLoc = new Gson();
        String assignedLocs = userSession.getString(KEY_LOCATIONS, null);
        // The anonymous subclass keeps the generic type, so Gson builds LocationsHelper elements
        // instead of generic maps.
        Type type = new TypeToken<ArrayList<LocationsHelper>>() {
        }.getType();
        ArrayList<LocationsHelper> assignedLocationToWork = assignedLoc.fromJson(assignedLocs, type);
        return assignedLocationToWork;

    }

    public boolean checkLocationStatus() {
        if (!this.userSession.getBoolean(IS_LOCATION_SET, false)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Coordinates are kept as strings, exactly as passed, alongside the plate number and location
     * names.
     */
    public void createClampResponseLocation(String lat, String lng,String plateNo,String clampTranId,String clampLocId,String clampLocName,String clampStrName) {
        editor.putBoolean(IS_RESPONSE_SET, true);
        editor.putString(KEY_CLAMP_LOCATION_LAT, lat);
        editor.putString(KEY_CLAMP_LOCATION_LNG, lng);
        editor.putString(KEY_CLAMP_PLATE_NO, plateNo);
        editor.putString(KEY_CLAMP_TRAN_ID, clampTranId);
        editor.putString(KEY_CLAMP_LOC_ID, clampLocId);
        editor.putString(KEY_CLAMP_LOC_NAME, clampLocName);
        editor.putString(KEY_CLAMP_STR_NAME, clampStrName);
        editor.commit();
    }

    /**
     * Same null-for-missing behaviour as the user details getter.
     */
    public HashMap<String, String> getClampLocationFromSession() {
        HashMap<String, String> clampLocationData = new HashMap<String, String>();
        clampLocationData.put(KEY_CLAMP_LOCATION_LAT, userSession.getString(KEY_CLAMP_LOCATION_LAT, null));
        clampLocationData.put(KEY_CLAMP_LOCATION_LNG, userSession.getString(KEY_CLAMP_LOCATION_LNG, null));
        clampLocationData.put(KEY_CLAMP_PLATE_NO, userSession.getString(KEY_CLAMP_PLATE_NO, null));
        clampLocationData.put(KEY_CLAMP_TRAN_ID, userSession.getString(KEY_CLAMP_TRAN_ID, null));
        clampLocationData.put(KEY_CLAMP_LOC_ID, userSession.getString(KEY_CLAMP_LOC_ID, null));
        clampLocationData.put(KEY_CLAMP_LOC_NAME, userSession.getString(KEY_CLAMP_LOC_NAME, null));
        clampLocationData.put(KEY_CLAMP_STR_NAME, userSession.getString(KEY_CLAMP_STR_NAME, null));

        return clampLocationData;
    }

    /**
     * Checks only the flag; individual values may still be null.
     */
    public boolean clampResponseStatus() {
        if (!this.userSession.getBoolean(IS_RESPONSE_SET, false)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same effect as userLogout: clears all keys in the file, including any login or location data
     * kept there.
     */
    public void clearClampResponse() {
        editor.clear();
        editor.commit();
    }

}
