/*
 * Plain stand-in for com.github.hiteshsondhi88.libffmpeg (FFmpegAndroid); no ffmpeg binary can run
 * here. The handler callers subclass to hear how loading the binary went, written from its caller
 * (MyApp.initFFmpegBinary overrides onFailure).
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public LoadBinaryResponseHandler() {
    }

    /** Loading the binary failed. */
    public void onFailure() {
    }
}
