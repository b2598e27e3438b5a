package com.tortetec.util;

import java.util.ArrayList;

/**
 * Called by WifiAPUtil.getClientList and checkDeviceConnect when their scan is done, on the scan's
 * own background thread.
 */
public interface FinishScanListener {
    /**
     * @param clients IP addresses found (getClientList), or the camera's address when it answered
     *                (checkDeviceConnect); empty when none.
     */
    void onFinishScan(ArrayList<String> clients);
}
