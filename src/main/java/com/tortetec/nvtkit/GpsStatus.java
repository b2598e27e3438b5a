package com.tortetec.nvtkit;

/**
 * GPS state answered by NVTKitModel.qryDevGPSOnce (cmd 3039) when the camera replied with
 * Status 0. Callers only test it for null.
 */
public class GpsStatus {
    public GpsStatus() {
    }
}
