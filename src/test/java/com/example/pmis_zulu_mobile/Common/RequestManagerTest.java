/*
 * Checks that RequestManager reports network failures in the server's own status and details
 * shape, and that repeated posts share one Volley queue. post() sends an empty JSON body against
 * the application and waits until the callback fills an AtomicReference.
 */
package com.example.pmis_zulu_mobile.Common;

import com.example.pmis_zulu_mobile.ScreenTestBase;

import com.android.volley.NetworkDispatcher;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RequestManagerTest extends ScreenTestBase {

    private String post(String url) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        RequestManager.getInstance(app, answer::set).postRequest(new JSONObject(), url);
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static long dispatchers() {
        // Counts live Volley NetworkDispatcher threads; every queue that starts adds its own set.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void failuresComeBackInTheServersShapeWithTheirMessage() throws Exception {
        long before = dispatchers();
        assertEquals("{\"status\":\"OTHER\",\"details\":{\"message\":\"Server error\"}}",
                post("https://api.example/PMIS-API/api/clamping/no_such_call.php"));
        // The path is the same as a real call but the port differs, so the request cannot connect.
        assertEquals("{\"status\":\"OTHER\",\"details\":{\"message\":\"No internet connection\"}}",
                post("https://api.example:9/PMIS-API/api/clamping/list_cobras_clamped_vehicles.php"));
        // every request goes through one queue: its four dispatchers at most are new
        assertTrue(dispatchers() - before <= 4);
    }
}
