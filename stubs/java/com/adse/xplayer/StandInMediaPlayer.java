/*
 * Plain stand-in for com.adse.xplayer's player (the vendor's video player; no registry serves it
 * and no real decoder can run here). It decodes and shows nothing: it keeps the state a player has
 * (source, prepared, playing or paused, position, length) and calls the registered listeners the
 * way a player does, so the screens' flows run:
 *  - prepareAsync: on the main thread, onPrepared (then start, when start-on-prepared is set), or
 *    onError when there is no source or a local file is missing;
 *  - a local file's length comes from its metadata (MediaMetadataRetriever); once it has "played"
 *    that long (the clock runs only while playing), onCompletion;
 *  - a live stream, or a remote file whose length is not known, plays until paused or reset.
 * Every listener is called on the main thread; the controls may be called from any thread.
 */
package com.adse.xplayer;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;

final class StandInMediaPlayer implements IXMediaPlayer {
    private static final String TAG = "StandInMediaPlayer";

    private static final int IDLE = 0;
    private static final int INITIALIZED = 1;
    private static final int PREPARING = 2;
    private static final int PREPARED = 3;
    private static final int COMPLETED = 4;
    private static final int ERROR = 5;
    private static final int RELEASED = 6;

    /** Told when playback starts and stops (pause, completion, reset). */
    interface PlaybackListener {
        void onPlay();

        void onStop();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean live;
    private boolean local;
    private boolean startOnPrepared;

    private int state = IDLE;
    private String dataSource;
    private boolean playing;
    /** Milliseconds played before the current run. */
    private long position;
    /** Uptime at which the current run began. */
    private long startedAt;
    private long duration = -1;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private PlaybackListener playbackListener;

    private final Runnable prepareTask = new Runnable() {
        @Override
        public void run() {
            prepareNow();
        }
    };

    private final Runnable completionTask = new Runnable() {
        @Override
        public void run() {
            complete();
        }
    };

    /**
     * live: a stream that never ends; local: the source is a file on this device (a path or a
     * file: URI), whose presence and length are read when preparing.
     */
    StandInMediaPlayer(boolean live, boolean local) {
        this.live = live;
        this.local = local;
    }

    synchronized void setKind(boolean live, boolean local) {
        this.live = live;
        this.local = local;
    }

    synchronized void setStartOnPrepared(boolean startOnPrepared) {
        this.startOnPrepared = startOnPrepared;
    }

    synchronized void setPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    synchronized String getDataSource() {
        return dataSource;
    }

    @Override
    public synchronized void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public synchronized void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public synchronized void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * A new source replaces the old one: anything playing stops and the player must be prepared
     * again.
     */
    @Override
    public void setDataSource(String path) {
        synchronized (this) {
            if (state == RELEASED) {
                return;
            }
            boolean wasPlaying = stopLocked();
            dataSource = path;
            state = INITIALIZED;
            if (wasPlaying) {
                postStopped();
            }
        }
    }

    @Override
    public void prepareAsync() {
        synchronized (this) {
            if (state == RELEASED) {
                return;
            }
            boolean wasPlaying = stopLocked();
            state = PREPARING;
            handler.post(prepareTask);
            if (wasPlaying) {
                postStopped();
            }
        }
    }

    /** Runs on the main thread. */
    private void prepareNow() {
        String source;
        boolean isLive;
        boolean isLocal;
        synchronized (this) {
            if (state != PREPARING) {
                return;
            }
            source = dataSource;
            isLive = live;
            isLocal = local;
        }
        boolean ok = source != null && source.length() > 0;
        long length = -1;
        if (ok && isLocal) {
            File file = localFile(source);
            ok = file.isFile();
            if (ok && !isLive) {
                length = readDuration(file);
            }
        }
        OnPreparedListener prepared;
        OnErrorListener error;
        OnCompletionListener completion;
        boolean startNow;
        synchronized (this) {
            if (state != PREPARING || !equal(source, dataSource)) {
                return;
            }
            position = 0;
            if (ok) {
                state = PREPARED;
                duration = length;
            } else {
                state = ERROR;
                duration = -1;
            }
            prepared = preparedListener;
            error = errorListener;
            completion = completionListener;
            startNow = startOnPrepared;
        }
        if (ok) {
            if (prepared != null) {
                prepared.onPrepared(this);
            }
            if (startNow) {
                start();
            }
        } else {
            Log.e(TAG, "cannot open " + source);
            boolean handled = error != null
                    && error.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            if (!handled && completion != null) {
                completion.onCompletion(this);
            }
        }
    }

    /**
     * Plays from where it was paused; after completion, from the start. Does nothing unless
     * prepared.
     */
    @Override
    public void start() {
        synchronized (this) {
            if (playing || (state != PREPARED && state != COMPLETED)) {
                return;
            }
            if (state == COMPLETED) {
                position = 0;
                state = PREPARED;
            }
            playing = true;
            startedAt = SystemClock.uptimeMillis();
            if (!live && duration >= 0) {
                handler.postDelayed(completionTask, Math.max(0, duration - position));
            }
        }
        postPlayback(true);
    }

    @Override
    public void pause() {
        synchronized (this) {
            if (!stopLocked()) {
                return;
            }
        }
        postStopped();
    }

    /** Runs on the main thread when the known length has been played. */
    private void complete() {
        OnCompletionListener completion;
        PlaybackListener playback;
        synchronized (this) {
            if (!playing) {
                return;
            }
            playing = false;
            position = duration;
            state = COMPLETED;
            completion = completionListener;
            playback = playbackListener;
        }
        if (playback != null) {
            playback.onStop();
        }
        if (completion != null) {
            completion.onCompletion(this);
        }
    }

    @Override
    public synchronized boolean isPlaying() {
        return playing;
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (!playing) {
            return position;
        }
        long now = position + SystemClock.uptimeMillis() - startedAt;
        return duration >= 0 ? Math.min(now, duration) : now;
    }

    @Override
    public synchronized long getDuration() {
        return duration;
    }

    @Override
    public void reset() {
        boolean wasPlaying;
        synchronized (this) {
            if (state == RELEASED) {
                return;
            }
            wasPlaying = stopLocked();
            handler.removeCallbacks(prepareTask);
            dataSource = null;
            state = IDLE;
            position = 0;
            duration = -1;
        }
        if (wasPlaying) {
            postStopped();
        }
    }

    @Override
    public void release() {
        reset();
        synchronized (this) {
            state = RELEASED;
            preparedListener = null;
            completionListener = null;
            errorListener = null;
            playbackListener = null;
        }
    }

    /** Stops the clock; true when it was playing. Holds the lock. */
    private boolean stopLocked() {
        handler.removeCallbacks(prepareTask);
        if (!playing) {
            return false;
        }
        long now = position + SystemClock.uptimeMillis() - startedAt;
        position = duration >= 0 ? Math.min(now, duration) : now;
        playing = false;
        handler.removeCallbacks(completionTask);
        return true;
    }

    private void postStopped() {
        postPlayback(false);
    }

    /** Tells the playback listener, on the main thread, that playing began or stopped. */
    private void postPlayback(final boolean started) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                PlaybackListener listener;
                synchronized (StandInMediaPlayer.this) {
                    listener = playbackListener;
                }
                if (listener != null) {
                    if (started) {
                        listener.onPlay();
                    } else {
                        listener.onStop();
                    }
                }
            }
        });
    }

    private static File localFile(String source) {
        if (source.startsWith("file:")) {
            return new File(Uri.parse(source).getPath());
        }
        return new File(source);
    }

    /** The file's length in milliseconds from its metadata, or -1 when it has none. */
    private static long readDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            Log.e(TAG, "no length for " + file + ": " + e);
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, "release: " + e);
            }
        }
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
