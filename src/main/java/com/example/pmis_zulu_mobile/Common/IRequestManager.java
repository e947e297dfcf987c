package com.example.pmis_zulu_mobile.Common;

/**
 * provides interface for request manager,
 * whenever there is a response from the remote API.
 */
public interface IRequestManager {
    /**
     * @param response
     * will return the response from the remote API, or an error message.
     */
    void onResponse(String response);
}
