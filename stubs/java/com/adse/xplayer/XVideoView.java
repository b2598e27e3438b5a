/*
 * Plain stand-in for com.adse.xplayer.XVideoView (the vendor's file player; no registry serves it
 * and no real decoder can run here), written from its caller (activity.SuperVideoDetailsActivity).
 * A real view (a black FrameLayout with the title on top) that layouts and code can hold; it shows
 * no picture. Its player is a StandInMediaPlayer: prepareAsync reports onPrepared (or onError when
 * there is no source or a local file is missing) on the main thread; a local file with a known
 * length reports onCompletion once it has "played" that long; the play and stop listeners hear
 * playback start and stop (pause, completion, reset).
 */
package com.adse.xplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class XVideoView extends FrameLayout implements IOrientationChanged {

    public interface OnPlayListener {
        void onPlay();
    }

    public interface OnStopListener {
        void onStop();
    }

    private final StandInMediaPlayer player = new StandInMediaPlayer(false, false);
    private final TextView titleView;
    private OnPlayListener onPlayListener;
    private OnStopListener onStopListener;

    public XVideoView(Context context) {
        this(context, null);
    }

    public XVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        player.setPlaybackListener(new StandInMediaPlayer.PlaybackListener() {
            @Override
            public void onPlay() {
                if (onPlayListener != null) {
                    onPlayListener.onPlay();
                }
            }

            @Override
            public void onStop() {
                if (onStopListener != null) {
                    onStopListener.onStop();
                }
            }
        });
    }

    /**
     * isLive: a live stream (never completes); isLocalFile: the source is a file on this device
     * (a path or file: URI), checked and measured when preparing.
     */
    public void init(boolean isLive, boolean isLocalFile) {
        player.setKind(isLive, isLocalFile);
    }

    public void setOnPreparedListener(IXMediaPlayer.OnPreparedListener listener) {
        player.setOnPreparedListener(listener);
    }

    public void setOnCompletionListener(IXMediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(IXMediaPlayer.OnErrorListener listener) {
        player.setOnErrorListener(listener);
    }

    /** Called on the main thread when playback starts. */
    public void setOnPlayListener(OnPlayListener listener) {
        this.onPlayListener = listener;
    }

    /** Called on the main thread when playback stops (pause, completion, reset). */
    public void setOnStopListener(OnStopListener listener) {
        this.onStopListener = listener;
    }

    /** When true, playing begins as soon as the source is prepared. */
    public void setStartOnPrepared(boolean startOnPrepared) {
        player.setStartOnPrepared(startOnPrepared);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setDataSource(String url) {
        player.setDataSource(url);
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    /** Plays (again) once prepared; before that it does nothing. */
    public void play() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void reset() {
        player.reset();
    }

    public void release() {
        player.release();
    }

    /**
     * Whether the player used the back press itself. The stand-in has no screen of its own
     * (full-screen mode, menus) to close, so it leaves back to the activity.
     */
    public boolean onBackPressed() {
        return false;
    }

    /** Landscape: the picture fills the screen. */
    @Override
    public void onLandscapeOrientation() {
        XLiveVideoView.fitPicture(this, true);
    }

    /** Portrait: full width, 16:9 high. */
    @Override
    public void onPortraitOrientation() {
        XLiveVideoView.fitPicture(this, false);
    }
}
