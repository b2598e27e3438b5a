package com.mediaCut.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.tortetec.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Video helpers for the local file list.
 */
public class TrimVideoUtil {
    private static final String TAG = "TrimVideoUtil";

    /**
     * Saves the video's first frame (the sync frame nearest its start) as its thumbnail: a JPEG at
     * Util.local_thumbnail_path + "/" + name (the name keeps the video's own, so the list finds it
     * by the entry's name on the next bind). Runs on the calling thread. When the video gives no
     * frame nothing is written.
     */
    public static void makeScreenCut(Context context, String videoPath, String name) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // The sync frame nearest the start of the video.
            frame = retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            // An unreadable video has no frame to show.
            Log.e(TAG, "no frame from " + videoPath + ": " + e);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, "release: " + e);
            }
        }
        if (frame == null) {
            return;
        }
        File folder = new File(Util.local_thumbnail_path);
        folder.mkdirs();
        File thumbnail = new File(folder, name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(thumbnail);
            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "thumbnail not saved: " + thumbnail + ": " + e);
            thumbnail.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "close: " + e);
                }
            }
            frame.recycle();
        }
    }
}
