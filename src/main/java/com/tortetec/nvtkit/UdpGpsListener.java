package com.tortetec.nvtkit;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * UDP GPS listener: a background thread receives the camera's GPS datagrams and sends each one's
 * text (UTF-8) to the handler as msg.obj. The port is the system property device.gps.port, else
 * 3334 (no GPS port is documented; this one is chosen here).
 */
public class UdpGpsListener {
    private static final String TAG = "UdpGpsListener";
    private static DatagramSocket socket;

    private static int port() {
        String p = System.getProperty("device.gps.port");
        if (p != null) {
            try {
                return Integer.parseInt(p.trim());
            } catch (NumberFormatException e) {
                Log.e(TAG, "bad device.gps.port: " + p);
            }
        }
        return 3334;
    }

    /** Start listening (closes a listener started before). */
    public static synchronized void start(final Handler handler) {
        stop();
        final DatagramSocket s;
        try {
            s = new DatagramSocket(port());
        } catch (IOException e) {
            Log.e(TAG, "GPS listener: " + e);
            return;
        }
        socket = s;
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[2048];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        String text = new String(p.getData(), p.getOffset(), p.getLength(), "UTF-8");
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(0, text));
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "GPS listener closed: " + e);
                } finally {
                    s.close();
                }
            }
        }, "UdpGps");
        t.setDaemon(true);
        t.start();
    }

    /** Stop listening. */
    public static synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
