/*
 * Builds one Retrofit instance against the Google map APIs base URL on the first call, then
 * returns that same instance.
 */
package com.example.pmis_zulu_mobile.Remote;

import retrofit2.Retrofit;

public class RetrofitClient {

    private static Retrofit instance;

    public static Retrofit getInstance() {
        if (instance == null) {
            instance = new Retrofit.Builder()
                    .baseUrl("https://maps.googleapis.com/")
                    .build();
        }
        return instance;
    }
}
