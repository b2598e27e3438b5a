package com.tortetec.util;

/**
 * Callback of WifiAPUtil (NVTKitModel implements it).
 */
public interface WifiListener {
    void onWpsCallback(String result);
}
