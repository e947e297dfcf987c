/*
 * Lazily creates one Volley RequestQueue per process and keeps it. getInstance stores the first
 * caller's application context, getRequestQueue builds the queue on first use, and
 * addToRequestQueue routes every request into that same queue. Later callers' contexts are ignored
 * once the instance exists.
 */
package com.example.pmis_zulu_mobile.Common;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app-wide Volley queue. Every caller shares one instance, so screens that add a request
 * every few seconds do not build a new queue each time.
 */
public class ClampListeningManager {

    private static ClampListeningManager instance;
    private final Context context;
    private RequestQueue requestQueue;

    private ClampListeningManager(Context context) {
        // The application context, so the queue does not keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * It is synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized ClampListeningManager getInstance(Context context) {
        if (instance == null) {
            instance = new ClampListeningManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Volley.newRequestQueue also starts the queue's dispatcher threads, so this runs
            // once, on the first request.
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
