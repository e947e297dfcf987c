package com.example.pmis_zulu_mobile.Remote;

/**
 * Retrofit service for Google's map APIs. RespondingToUnClamp creates it and calls no method yet.
 */
public interface IGoogleAPI {
}
