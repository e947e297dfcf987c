/*
 * Sends JSON requests over one process-wide Volley queue and hands each result to an
 * IRequestManager callback as a string. getInstance builds a new manager that stores the context
 * and callback, while the static queue is created once and reused by every manager. On failure,
 * getRequest forwards the raw error message, while postRequest and listenRequest turn the common
 * Volley error types into a small JSON string with status OTHER and a readable message. A request
 * must come from a manager built with the two-argument getInstance, so that a callback exists to
 * receive the result.
 */
package com.example.pmis_zulu_mobile.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * java class for controlling the request manager,
 * whenever there is a request it will return a response or an error.
 */
public class RequestManager {

    private static RequestManager instance;
    private Context context;
    /**
     * Static, so the queue outlives each manager and every manager submits to the same Volley
     * queue.
     */
    private static RequestQueue requestQueue;
    /**
     * Image loader that shares the request queue and caches bitmaps in memory by URL.
     */
    private ImageLoader imageLoader;
    /**
     * Receives every success and error result; it is null when the one-argument getInstance built
     * this manager.
     */
    private IRequestManager iRequestManager;

    /**
     * The queue must exist before the ImageLoader is built on top of it, so getRequestQueue runs
     * first.
     */
    private RequestManager(Context context, IRequestManager iRequestManager) {
        this.context = context;
        this.iRequestManager = iRequestManager;
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    // LruCache without an overridden sizeOf counts entries, so at most 10 bitmaps
                    // are kept and the least recently used one is dropped on the eleventh put.
                    private LruCache<String, Bitmap>
                            cache = new LruCache<String, Bitmap>(10);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });

    }

    /**
     * Same setup as the other constructor, without a callback.
     */
    private RequestManager(Context context) {
        this.context = context;
        requestQueue = getRequestQueue();
        imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    private LruCache<String, Bitmap>
                            cache = new LruCache<String, Bitmap>(10);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    /**
     * Builds a new manager on every call; all of them share one request queue. This overload
     * leaves the callback field unset.
     */
    public static synchronized RequestManager getInstance(Context context) {
        instance = new RequestManager(context);
        return instance;
    }

    /**
     * Like the one-argument overload, but also stores the callback that every request from this
     * manager reports to.
     */
    public static synchronized RequestManager getInstance(Context context, IRequestManager iRequestManager) {
        instance = new RequestManager(context, iRequestManager);
        return instance;
    }

    /**
     * Creates the one shared queue on first use from the application context, so the queue does
     * not keep an Activity alive.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Goes through getRequestQueue so the queue is created if no manager has built it yet.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Issues a GET with no body and Volley's default retry policy; the parsed JSON object is
     * turned back into a string for the callback.
     */
    public void getRequest(String url) {
        JsonObjectRequest
                getRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                iRequestManager.onResponse(response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Forwards the plain Volley message rather than the JSON error form used by the
                // POST methods.
                iRequestManager.onResponse(error.getMessage());
            }
        });
        addToRequestQueue(getRequest);
    }

    /**
     * Sends jsonRequest as the POST body; a successful JSON reply reaches the callback in its
     * string form.
     */
    public void postRequest(JSONObject jsonRequest, String url) {
        JsonObjectRequest
                postRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                iRequestManager.onResponse(response.toString());

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Order matters: in Volley NoConnectionError is a subclass of NetworkError, so it
                // must be tested first or a missing connection would be reported as "Network
                // error".
                if (error instanceof NoConnectionError) {
                    String errorResponse = "{\"status\":\"OTHER\",\"details\":{\"message\":\"" + "No internet connection" + "\"}}";
                    iRequestManager.onResponse(errorResponse);
                } else if (error instanceof TimeoutError) {
                    String errorResponse = "{\"status\":\"OTHER\",\"details\":{\"message\":\"" + "Connection timeout" + "\"}}";
                    iRequestManager.onResponse(errorResponse);
                } else if (error instanceof AuthFailureError) {
                    String errorResponse = "{\"status\":\"OTHER\",\"details\":{\"message\":\"" + "Authentication failure" + "\"}}";
                    iRequestManager.onResponse(errorResponse);
                } else if (error instanceof ServerError) {
                    String errorResponse = "{\"status\":\"OTHER\",\"details\":{\"message\":\"" + "Server error" + "\"}}";
                    iRequestManager.onResponse(errorResponse);
                } else if (error instanceof NetworkError) {
                    String errorResponse = "{\"status\":\"OTHER\",\"details\":{\"message\":\"" + "Network error" + "\"}}";
                    iRequestManager.onResponse(errorResponse);
                } else if (error instanceof ParseError) {
                    String errorResponse = "{\"status\":\"OTHER\",\"details\":{\"message\":\"" + "Wrong api or resource call / response" + "\"}}";
                    iRequestManager.onResponse(errorResponse);
                } else {
                    // Any other VolleyError falls through to its raw message instead of the JSON
                    // form.
                    iRequestManager.onResponse(error.getMessage());
                }

            }
        });

        // 3000 ms first timeout, one retry, backoff multiplier 1.0: Volley grows the timeout by
        // timeout times multiplier, so the retry waits 3000 + 3000 × 1.0 = 6000 ms before a
        // TimeoutError is delivered.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 1, 1.0f));

        addToRequestQueue(postRequest);

    }

    /**
     * Same POST body, retry policy and error mapping as postRequest, built as a separate request.
     */
    public void listenRequest(JSONObject jsonRequest, String url) {
        JsonObjectRequest listenRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                iRequestManager.onResponse(response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    String errorResponse = "{\"status\":\"OTHER\",\"details\":{\"message\":\"" + "No internet connection" + "\"}}";
                    iRequestManager.onResponse(errorResponse);
                } else if (error instanceof TimeoutError) {
                    String errorResponse = "{\"status\":\"OTHER\",\"details\":{\"message\":\"" + "Connection timeout" + "\"}}";
                    iRequestManager.onResponse(errorResponse);
                } else if (error instanceof AuthFailureError) {
                    String errorResponse = "{\"status\":\"OTHER\",\"details\":{\"message\":\"" + "Authentication failure" + "\"}}";
                    iRequestManager.onResponse(errorResponse);
                } else if (error instanceof ServerError) {
                    String errorResponse = "{\"status\":\"OTHER\",\"details\":{\"message\":\"" + "Server error" + "\"}}";
                    iRequestManager.onResponse(errorResponse);
                } else if (error instanceof NetworkError) {
                    String errorResponse = "{\"status\":\"OTHER\",\"details\":{\"message\":\"" + "Network error" + "\"}}";
                    iRequestManager.onResponse(errorResponse);
                } else if (error instanceof ParseError) {
                    String errorResponse = "{\"status\":\"OTHER\",\"details\":{\"message\":\"" + "Wrong api or resource call / response" + "\"}}";
                    iRequestManager.onResponse(errorResponse);
                } else {
                    iRequestManager.onResponse(error.getMessage());
                }
            }
        });

        // Same timing as postRequest: 3000 ms, then one retry at 6000 ms.
        listenRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 1, 1.0f));

        addToRequestQueue(listenRequest);
    }
}
