package com.tortetec.util;

import android.os.Handler;
import android.util.Log;

import com.tortetec.nvtkit.CameraCommand;

/**
 * Heartbeat with the camera: a background thread sends cmd 3016 every 5 s (through nvtkit.CameraCommand,
 * which hands each reply back to {@link #onHeartbeat}). When the camera stops answering, the
 * handler gets "SocketHBModel lost on" (the screens go back to the connection screen); when it
 * answers again, "SocketHBModel lost off" (the screens hide their loading dialog). Only changes
 * are reported.
 */
public class SocketHBModel {
    private static final String TAG = "SocketHBModel";
    private static final long PERIOD_MS = 5000;

    private static volatile Handler handler;
    private static volatile SocketHBModel instance;
    private static Thread thread;
    private static volatile boolean lost = false;

    /**
     * @param handler receives the heartbeat texts as msg.obj; replaces the one given before
     */
    public SocketHBModel(Handler handler) {
        SocketHBModel.handler = handler;
        instance = this;
    }

    /**
     * Register the latest model with the command layer and start the heartbeat thread, unless it
     * is already running.
     */
    public static void startSocketHB() {
        synchronized (SocketHBModel.class) {
            if (instance != null) {
                CameraCommand.setHeartbeatCallback(instance);
            }
            if (thread != null && thread.isAlive()) {
                return;
            }
            thread = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        CameraCommand.sendHeartbeat();
                        try {
                            Thread.sleep(PERIOD_MS);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, TAG);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Reply of one heartbeat; null means the camera did not answer.
     */
    public void onHeartbeat(String reply) {
        boolean nowLost = reply == null;
        if (nowLost != lost) {
            lost = nowLost;
            String text = nowLost ? "SocketHBModel lost on" : "SocketHBModel lost off";
            Log.e(TAG, text);
            Handler h = handler;
            if (h != null) {
                h.sendMessage(h.obtainMessage(0, text));
            }
        }
    }
}
