/*
 * Reads the user_id out of a JWT by Base64url-decoding the token's middle, payload segment and
 * parsing it as JSON.
 */
package com.example.pmis_zulu_mobile.Helpers;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class DecodeJWT {

    private static String[] split;
    public static String decoded(String JWTEncoded) throws Exception {
        try {
            // The split is on a literal dot, so "h.p.s" gives ["h","p","s"] and split[1] is the
            // payload. A token with no dot leaves one element, and split[1] throws.
            split = JWTEncoded.split("\\.");
            getJson(split[1]);
        } catch (UnsupportedEncodingException e) {
        }
        JSONObject jsonObject = new JSONObject(getJson(split[1]));
        // The payload must hold an object under "data" with a "user_id" value, or JSONException is
        // thrown.
        JSONObject object = jsonObject.getJSONObject("data");
        return object.getString("user_id");
    }

    private static String getJson(String strEncoded) throws UnsupportedEncodingException{
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }
}
