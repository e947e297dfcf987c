package com.example.pmis_zulu_mobile.Common;

import com.example.pmis_zulu_mobile.ScreenTestBase;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RequestManagerTest extends ScreenTestBase {

    private String post(String url) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        RequestManager.getInstance(app, answer::set).postRequest(new JSONObject(), url);
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void failuresComeBackInTheServersShapeWithTheirMessage() throws Exception {
        assertEquals("{\"status\":\"OTHER\",\"details\":{\"message\":\"Server error\"}}",
                post("http://api.example/PMIS-API/api/clamping/no_such_call.php"));
        assertEquals("{\"status\":\"OTHER\",\"details\":{\"message\":\"No internet connection\"}}",
                post("http://api.example:9/PMIS-API/api/clamping/list_cobras_clamped_vehicles.php"));
    }
}
