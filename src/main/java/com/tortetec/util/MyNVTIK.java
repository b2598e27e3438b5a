package com.tortetec.util;

import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.nvtkit.CameraCommand;

import java.util.Map;

/**
 * Static shortcuts the screens use for camera commands. Unlike NVTKitModel, recordStart and
 * takePhoto give the camera's own Status ("0", "-7" ...) instead of "success".
 */
public class MyNVTIK {

    /**
     * 2019: map with MovieLiveViewLink and PhotoLiveViewLink (and Cmd, Status, status); null
     * when the request failed.
     */
    public static Map get_liveView_FMT() {
        return NVTKitModel.get_liveView_FMT();
    }

    /**
     * 2001 par=1: the camera's Status text ("0" started, "-7"/"-11"/"-12" card full ...); null
     * when the request failed.
     */
    public static String recordStart() {
        String reply = CameraCommand.getText("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2001&par=1");
        ParseResult result = CameraCommand.parse(reply);
        return result == null ? null : result.getStatus();
    }

    /**
     * 1001: map with Status, FREEPICNUM, NAME, FPATH; null when the request failed.
     */
    public static Map takePhoto() {
        return NVTKitModel.takePhoto();
    }

    /**
     * 3015: the files on the card; null when the request failed.
     */
    public static ParseResult getFileList() {
        return NVTKitModel.getFileList();
    }

    /**
     * 4003 with str = url (already URL-encoded by the callers): "success" or the Status text;
     * null when the request failed.
     */
    public static String delFileFromUrl(String url) {
        return NVTKitModel.delFileFromUrl(url);
    }

    /**
     * 2009: recording seconds left; null when the request failed.
     */
    public static String qryMaxRecSec() {
        return NVTKitModel.qryMaxRecSec();
    }
}
