package com.tortetec.gps;

import java.io.Serializable;

/**
 * A GPS data file fetched from the camera (NVTKitModel.GetGpsFile): its URL and its bytes as
 * served. Serializable so NVTKitModel.saveGPSFile / loadGPSFile can keep it on disk.
 */
public class NVTKitGPSFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String url;
    private final byte[] data;

    public NVTKitGPSFile(String url, byte[] data) {
        this.url = url;
        this.data = data;
    }
}
