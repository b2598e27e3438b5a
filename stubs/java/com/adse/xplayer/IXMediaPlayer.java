/*
 * Plain stand-in for com.adse.xplayer (the vendor's video player; no registry serves it and no
 * real decoder can run here), written from its callers: the player the views hand to the
 * prepared, completion and error listeners the screens register. The one implementation here,
 * StandInMediaPlayer, keeps a player's state without decoding anything.
 */
package com.adse.xplayer;

public interface IXMediaPlayer {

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
