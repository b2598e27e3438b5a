/*
 * Plain stand-in for com.adse.xplayer (the vendor's video player; no registry serves it and no
 * real decoder can run here), written from its callers: the player the views wrap and hand to the
 * prepared, completion and error listeners the screens register. The one implementation here,
 * StandInMediaPlayer, keeps a player's state without decoding anything.
 */
package com.adse.xplayer;

public interface IXMediaPlayer {

    void setDataSource(String path);

    /** Opens the source; the prepared or error listener answers later on the main thread. */
    void prepareAsync();

    void start();

    void pause();

    boolean isPlaying();

    /** Milliseconds played. */
    long getCurrentPosition();

    /** Length in milliseconds, or -1 when unknown (a live stream, or a length not known). */
    long getDuration();

    /** Back to no source; listeners stay. */
    void reset();

    /** Ends the player; it answers nothing afterwards. */
    void release();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    interface OnPreparedListener {
        void onPrepared(IXMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IXMediaPlayer mp);
    }

    interface OnErrorListener {
        /**
         * what and extra as android.media.MediaPlayer's. Returning false (not handled) makes the
         * player report completion afterwards, as MediaPlayer does.
         */
        boolean onError(IXMediaPlayer mp, int what, int extra);
    }
}
