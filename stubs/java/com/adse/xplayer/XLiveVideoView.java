/*
 * Plain stand-in for com.adse.xplayer.XLiveVideoView (the vendor's live-view player; no registry
 * serves it and no real decoder can run here), written from its callers (fragment.VideoFragment,
 * fragment.PhotoSetFragment). A real view (a black FrameLayout) that layouts and code can hold;
 * it shows no picture. Its player is a StandInMediaPlayer on a live stream: prepare reports
 * onPrepared (or onError without a source) on the main thread, and the stream never completes.
 */
package com.adse.xplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class XLiveVideoView extends FrameLayout implements IOrientationChanged {
    private StandInMediaPlayer player = new StandInMediaPlayer(true, false);

    public XLiveVideoView(Context context) {
        this(context, null);
    }

    public XLiveVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XLiveVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
    }

    public void setOnPreparedListener(IXMediaPlayer.OnPreparedListener listener) {
        player.setOnPreparedListener(listener);
    }

    public void setOnErrorListener(IXMediaPlayer.OnErrorListener listener) {
        player.setOnErrorListener(listener);
    }

    /** When true, playing begins as soon as the stream is prepared. */
    public void setStartOnPrepared(boolean startOnPrepared) {
        player.setStartOnPrepared(startOnPrepared);
    }

    public void setDataSource(String url) {
        player.setDataSource(url);
    }

    /** The stream the player was last given (null after reset). */
    public String getDataSource() {
        return player.getDataSource();
    }

    /** Whether the stream is playing. */
    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Opens the source set last; the prepared or error listener answers on the main thread.
     */
    public void prepare() {
        player.prepareAsync();
    }

    public void pause() {
        player.pause();
    }

    public void reset() {
        player.reset();
    }

    public void release() {
        player.release();
    }

    /**
     * Drops the current player and makes a new one on url. The new player has no listeners yet:
     * callers set them again, then call prepare.
     */
    public void recreatePlayer(String url, boolean startOnPrepared) {
        player.release();
        player = new StandInMediaPlayer(true, false);
        player.setStartOnPrepared(startOnPrepared);
        player.setDataSource(url);
    }

    /** Landscape: the picture fills the screen. */
    @Override
    public void onLandscapeOrientation() {
        fitPicture(this, true);
    }

    /** Portrait: full width, 16:9 high. */
    @Override
    public void onPortraitOrientation() {
        fitPicture(this, false);
    }

    /** Sizes a player view: the whole screen in landscape, full width and 16:9 high in portrait. */
    static void fitPicture(View view, boolean landscape) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT
                : view.getResources().getDisplayMetrics().widthPixels * 9 / 16;
        view.setLayoutParams(params);
    }
}
