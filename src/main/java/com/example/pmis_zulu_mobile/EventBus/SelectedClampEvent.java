/*
 * Carries a cobra position and a clamp position as one event object. PendingClampAdaptor posts it
 * sticky on the EventBus just before it starts RespondToUnClamp.
 */
package com.example.pmis_zulu_mobile.EventBus;

import com.google.android.gms.maps.model.LatLng;

public class SelectedClampEvent {
    LatLng cobraLoc, clampLoc;

    public SelectedClampEvent(LatLng cobraLoc, LatLng clampLoc) {
        this.cobraLoc = cobraLoc;
        this.clampLoc = clampLoc;
    }

    public LatLng getCobraLoc() {
        return cobraLoc;
    }

    public void setCobraLoc(LatLng cobraLoc) {
        this.cobraLoc = cobraLoc;
    }

    public LatLng getClampLoc() {
        return clampLoc;
    }

    public void setClampLoc(LatLng clampLoc) {
        this.clampLoc = clampLoc;
    }

    /**
     * Formats as latitude, comma, longitude, so 1.5 and 2.25 give "1.5,2.25". Throws
     * NullPointerException if cobraLoc is null.
     */
    public String getCobraLocString(){
      return cobraLoc.latitude + "," + cobraLoc.longitude;
    }

    public String getClampLocString(){
        return clampLoc.latitude + "," + clampLoc.longitude;
    }
}
