/*
 * Plain stand-in for com.github.hiteshsondhi88.libffmpeg.FFmpeg (FFmpegAndroid), written from its
 * caller (MyApp.initFFmpegBinary). No ffmpeg binary can run here: the served package holds only
 * Android-native code, which cannot load on this host. So loadBinary says so the way the library
 * does for a device it cannot serve: it throws FFmpegNotSupportedException, which the caller
 * catches.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

public class FFmpeg {
    private static FFmpeg instance;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Always throws: no ffmpeg binary can be loaded or run here. The handler is not called.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        throw new FFmpegNotSupportedException("no ffmpeg binary can run here (stand-in)");
    }
}
