package com.tortetec.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The phone's Wi-Fi and hotspot state, over WifiManager. The constructor keeps the WifiManager
 * and the listener for the static calls. The hotspot calls go through WifiManager's hidden
 * methods by reflection; where the platform has none they give the "off" answer (DISABLED,
 * false, null).
 */
public class WifiAPUtil {
    private static final String TAG = "WifiAPUtil";

    private static WifiManager wifiManager;
    private static WifiListener wifiListener;

    public WifiAPUtil(Context context, WifiListener listener) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiListener = listener;
    }

    /**
     * The phone's hotspot state; DISABLED when the platform does not tell. Never null.
     */
    public static Util.WIFI_AP_STATE getWifiApState() {
        int state = -1;
        try {
            state = (Integer) WifiManager.class.getMethod("getWifiApState").invoke(wifiManager);
        } catch (Exception e) {
            Log.e(TAG, "getWifiApState: " + e);
        }
        // The platform's states are 10..14 (0..4 on old releases), in the enum's order.
        Util.WIFI_AP_STATE[] states = Util.WIFI_AP_STATE.values();
        if (state >= 10) {
            state -= 10;
        }
        if (state >= 0 && state < states.length) {
            return states[state];
        }
        return Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED;
    }

    public static boolean setWifiEnabled(boolean enabled) {
        if (wifiManager == null) {
            return false;
        }
        return wifiManager.setWifiEnabled(enabled);
    }

    public static boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        try {
            Object result = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                    .invoke(wifiManager, wifiConfig, enabled);
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            Log.e(TAG, "setWifiApEnabled: " + e);
            return false;
        }
    }

    /**
     * MAC of the access point the phone is joined to (the camera's), or null.
     */
    public static String getDeviceMac() {
        if (wifiManager == null) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    private static WifiConfiguration apConfig() {
        try {
            return (WifiConfiguration) WifiManager.class.getMethod("getWifiApConfiguration").invoke(wifiManager);
        } catch (Exception e) {
            Log.e(TAG, "getWifiApConfiguration: " + e);
            return null;
        }
    }

    /** SSID of the phone's hotspot, or null. */
    public static String getWifiApSSID() {
        WifiConfiguration config = apConfig();
        return config == null ? null : config.SSID;
    }

    /** Password of the phone's hotspot, or null. */
    public static String getWifiApPWD() {
        WifiConfiguration config = apConfig();
        return config == null ? null : config.preSharedKey;
    }

    /**
     * On a background thread, lists the clients of the phone's hotspot (from /proc/net/arp),
     * only those answering within timeout ms when isOnlyReachable, and gives their IP
     * addresses to finish.
     */
    public static void getClientList(final boolean isOnlyReachable, final int timeout,
                                     final FinishScanListener finish) {
        new Thread(new Runnable() {
            public void run() {
                ArrayList<String> clients = new ArrayList<String>();
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader("/proc/net/arp"));
                    String line = br.readLine(); // header
                    while ((line = br.readLine()) != null) {
                        String[] fields = line.trim().split("\\s+");
                        if (fields.length < 4 || "00:00:00:00:00:00".equals(fields[3])) {
                            continue;
                        }
                        if (!isOnlyReachable || InetAddress.getByName(fields[0]).isReachable(timeout)) {
                            clients.add(fields[0]);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getClientList: " + e);
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                if (finish != null) {
                    finish.onFinishScan(clients);
                }
            }
        }).start();
    }

    /**
     * On a background thread, checks that the camera (Util.getDeciceIP()) accepts a connection
     * within timeout ms and gives finish a list holding its address, or an empty list.
     */
    public static void checkDeviceConnect(final String ssid, final int timeout,
                                          final FinishScanListener finish) {
        new Thread(new Runnable() {
            public void run() {
                ArrayList<String> found = new ArrayList<String>();
                String ip = Util.getDeciceIP();
                String host = ip;
                int port = 80;
                int colon = ip.lastIndexOf(':');
                if (colon >= 0) {
                    host = ip.substring(0, colon);
                    port = Integer.parseInt(ip.substring(colon + 1));
                }
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, port), timeout);
                    found.add(ip);
                } catch (Exception e) {
                    Log.e(TAG, "checkDeviceConnect " + ssid + ": " + e);
                } finally {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
                if (finish != null) {
                    finish.onFinishScan(found);
                }
            }
        }).start();
    }
}
