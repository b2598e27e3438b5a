/*
 * Plain stand-in for com.github.hiteshsondhi88.libffmpeg (FFmpegAndroid); no ffmpeg binary can run
 * here (the served package holds only Android-native code). The error FFmpeg.loadBinary throws,
 * written from its caller (MyApp.initFFmpegBinary catches it).
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
