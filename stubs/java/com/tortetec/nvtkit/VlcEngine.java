/*
 * A PLAIN STAND-IN for the VLC player engine behind NVTKitModel (the real one plays RTSP/HTTP
 * streams through libvlc). It shows no video: it only keeps the state NVTKitModel asks about
 * (media URL, playing or not, rate, position, settings). Written from NVTKitModel's calls.
 */
package com.tortetec.nvtkit;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

public class VlcEngine {

    /** The engine built last; the static calls act on its player. */
    private static VlcEngine current;

    private static int aspectRatio = 0;
    private static int networkCache = 0;
    private static String rtspWidth;
    private static String rtspHeight;

    /** true while a stream was started and not stopped by NVTKitModel.videoStop. */
    public boolean streaming = false;

    private final Player player = new Player();

    public VlcEngine(Context context) {
        current = this;
    }

    /** The engine's player. */
    public Player getPlayer() {
        return player;
    }

    /** Stop the current stream before a new one starts. */
    public void stopStream() {
        player.stop();
    }

    /** Open url (live view, photo view or a file) and play it on the current engine. */
    public static void play(String url, int mode, FrameLayout fl, boolean first, Handler handler,
                            SurfaceView surfaceView, TextureView textureView,
                            View.OnLayoutChangeListener layoutListener) {
        VlcEngine engine = current;
        if (engine == null) {
            return;
        }
        engine.player.setMedia(url);
        engine.player.play();
        engine.streaming = true;
    }

    /** Release the engine. */
    public static void release() {
        if (current != null) {
            current.player.stop();
            current.streaming = false;
            current = null;
        }
    }

    public static void setAspectRatio(int ratio) {
        aspectRatio = ratio;
    }

    /** Nothing to redraw without real video. */
    public static void updateSurfaces() {
    }

    public static void setNetworkCache(int value) {
        networkCache = value;
    }

    public static int getNetworkCache() {
        return networkCache;
    }

    public static void setrtsp_w_h(String w, String h) {
        rtspWidth = w;
        rtspHeight = h;
    }

    /**
     * Player state: the position runs on the clock at the set rate while playing. The length is
     * unknown (0) since no media is read.
     */
    public static class Player {
        private String media;
        private boolean playing;
        private float rate = 1f;
        private long position;
        private long startedAt;

        synchronized void setMedia(String url) {
            media = url;
            playing = false;
            position = 0;
        }

        public synchronized void setRate(float r) {
            position = getTime();
            startedAt = SystemClock.elapsedRealtime();
            rate = r;
        }

        public synchronized void setTime(long t) {
            position = t;
            startedAt = SystemClock.elapsedRealtime();
        }

        public synchronized long getTime() {
            if (!playing) {
                return position;
            }
            return position + (long) ((SystemClock.elapsedRealtime() - startedAt) * rate);
        }

        public long getLength() {
            return 0;
        }

        public synchronized void play() {
            if (!playing) {
                startedAt = SystemClock.elapsedRealtime();
                playing = true;
            }
        }

        public synchronized void pause() {
            position = getTime();
            playing = false;
        }

        public synchronized void stop() {
            playing = false;
            position = 0;
        }

        public synchronized boolean isPlaying() {
            return playing;
        }
    }
}
