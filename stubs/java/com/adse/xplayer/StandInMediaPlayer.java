/*
 * Plain stand-in for com.adse.xplayer's player (the vendor's video player; no registry serves it
 * and no real decoder can run here). It decodes and shows nothing: it keeps whether it is
 * prepared and playing, and calls the registered listeners on the main thread the way a player
 * does, so the screens' flows run:
 *  - prepareAsync: onPrepared (then start, when start-on-prepared is set), or onError when there
 *    is no source or a local file is missing;
 *  - a local file plays for the length its metadata gives (the clock runs only while playing),
 *    then onCompletion; start plays it again from the beginning;
 *  - a live stream, or a remote file, plays until paused or reset.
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

    /** Told when playback starts and stops (pause, completion, reset). */
    interface PlaybackListener {
        void onPlay();

        void onStop();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean live;
    private boolean local;
    private boolean startOnPrepared;
    private boolean released;
    private String dataSource;
    private boolean prepared;
    private boolean playing;
    /** A local file's length in milliseconds, and what is left of it; -1 for a source that does not end. */
    private long length = -1;
    private long left = -1;
    /** Uptime at which the current run began. */
    private long startedAt;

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
        setKind(live, local);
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

    synchronized void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    synchronized void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    synchronized void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    /** A new source: anything playing stops and the player must be prepared again. */
    void setDataSource(String path) {
        synchronized (this) {
            if (released) {
                return;
            }
            dataSource = path;
            prepared = false;
        }
        pause();
    }

    void prepareAsync() {
        pause();
        synchronized (this) {
            if (!released) {
                handler.post(prepareTask);
            }
        }
    }

    /** Runs on the main thread. */
    private void prepareNow() {
        String source;
        synchronized (this) {
            source = dataSource;
            prepared = source != null && source.length() > 0;
            length = -1;
            if (prepared && local) {
                File file = source.startsWith("file:") ? new File(Uri.parse(source).getPath()) : new File(source);
                prepared = file.isFile();
                if (prepared && !live) {
                    length = readDuration(file);
                }
            }
            left = length;
        }
        if (prepared) {
            if (preparedListener != null) {
                preparedListener.onPrepared(this);
            }
            if (startOnPrepared) {
                start();
            }
        } else {
            Log.e(TAG, "cannot open " + source);
            boolean handled = errorListener != null
                    && errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            if (!handled && completionListener != null) {
                completionListener.onCompletion(this);
            }
        }
    }

    /** Plays once prepared: from where it was paused, or a finished file from its beginning. */
    void start() {
        synchronized (this) {
            if (!prepared || playing) {
                return;
            }
            if (left == 0) {
                left = length;
            }
            playing = true;
            startedAt = SystemClock.uptimeMillis();
            if (left >= 0) {
                handler.postDelayed(completionTask, left);
            }
        }
        postPlayback(true);
    }

    void pause() {
        synchronized (this) {
            handler.removeCallbacks(prepareTask);
            handler.removeCallbacks(completionTask);
            if (!playing) {
                return;
            }
            playing = false;
            if (left > 0) {
                left = Math.max(0, left - (SystemClock.uptimeMillis() - startedAt));
            }
        }
        postPlayback(false);
    }

    /** Runs on the main thread when the file's length has been played. */
    private void complete() {
        synchronized (this) {
            if (!playing) {
                return;
            }
            playing = false;
            left = 0;
        }
        if (playbackListener != null) {
            playbackListener.onStop();
        }
        if (completionListener != null) {
            completionListener.onCompletion(this);
        }
    }

    synchronized boolean isPlaying() {
        return playing;
    }

    /** Back to no source; listeners stay. */
    void reset() {
        setDataSource(null);
    }

    /** Ends the player; it answers nothing afterwards. */
    void release() {
        reset();
        synchronized (this) {
            released = true;
            preparedListener = null;
            completionListener = null;
            errorListener = null;
            playbackListener = null;
        }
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
}
