/*
 * A SurfaceView whose surface is requested in a translucent pixel format, so it can carry alpha.
 * It registers itself for its own surface lifecycle callbacks. Each callback only writes a log
 * entry, so surface creation, resizing and teardown do nothing else here.
 */
package com.tortetec.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private Context context;
    private SurfaceHolder surfaceHolder;
    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        surfaceHolder = getHolder();
        // The format is set in the constructor, before any surface exists, so the first surface is
        // created with alpha.
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        surfaceHolder.addCallback(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Width, height and format are ignored; only the event is logged.
        Log.e("surfaceView1", "surfaceChanged1");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e("surfaceView1", "surfaceCreated1");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("surfaceView1", "destroyed1");
    }

    /**
     * Returns the holder taken from getHolder in the constructor, with this view already added as
     * its callback.
     */
    public SurfaceHolder getSurfaceHolder(){
        return surfaceHolder;
    }
}
