package com.quaravik.camera.util;

/**
 * Receives a server reply on the main thread: the body, or "" when the request failed.
 */
public interface ResponseCallback {
    /**
     * Never null. A failure arrives as "", so test for empty, not for null.
     */
    void onResponse(String response);
}
