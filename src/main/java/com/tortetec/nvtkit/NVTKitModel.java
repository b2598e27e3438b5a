package com.tortetec.nvtkit;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tortetec.gps.NVTKitGPSFile;
import com.tortetec.util.FinishScanListener;
import com.tortetec.util.ParseResult;
import com.tortetec.util.SocketHBModel;
import com.tortetec.util.Util;
import com.tortetec.util.WifiAPUtil;
import com.tortetec.util.WifiListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Model of NVTKit.
 * define variants and functions
 */

public class NVTKitModel implements WifiListener {

    /**
     * ExternalPlayback playback state ,play video state
     */
    public static final int MODE_PHOTO = 0;
    /**
     * Passed as the mode argument when playback starts. MODE_PLAYBACK is used only by
     * videoPlayForFile.
     */
    public static final int MODE_MOVIE = 1;
    public static final int MODE_PLAYBACK = 2;

    /**
     * Static, so one handler is shared by every model instance and survives remove/reset cycles.
     */
    private static Handler eventHandler;
    static Context mContext;
    static Handler kitInitHandler;
    static String TAG = "NVTKitModel";
    // sdk version
    private static String sdk_version = "1.6.3.8 - 0719";
    // record  mode  state
    private static int CURRENT_MODE = -1;

    // Init state
    public static final int INIT_SUCCESS = 0;
    /**
     * The constructor only ever sets INIT_SUCCESS or INIT_FAIL_CONNECTION_FAIL.
     */
    public static final int INIT_FAIL_CONNECTION_FAIL = 1;
    public static final int INIT_FAIL_BAD_COMMAND = 2;
    public static final int INIT_FAIL_UNKNOWN_DEVICE = 3;

    // default TV video out format
    static boolean isTvFormat = false;
    // if gsensor event
    static boolean isSupGsensor = false;
    /**
     * socket heartbeat support
     */
    public static boolean isHeartbeatAble = false;
    //app session heartbeat support
    static boolean isSocketHeartbeatAble = false;
    //for mac hot spot
    public static boolean isMacHotSpotAble = true;
    public static boolean isRecAble = true;
    private static boolean isValid = true;
    public static boolean isHeartbeat = true;

    /**
     * 5 matches none of the INIT_ codes, so getInitState returns 5 until a constructor has
     * finished. Every play method needs 0 here, so no video starts before a model is constructed.
     */
    protected static int state = 5;

    //for VLC playback
    private static boolean isNeedVLC = true;

    /**
     * When true, every live-view and photo start blocks while the stream format is queried.
     */
    private static boolean ASK_FMT_BEFORE_PLAY = false;
    static boolean ASK_3031_BEFORE_PLAY = true;

    /**
     * One engine is shared by all views and modes. It is null until the first play call and again
     * after releaseNVTKitModel.
     */
    private static VlcEngine mVlcEngine;

    private static TextureView textureView;
    private static SurfaceView surfaceView;

    /**
     * The constructor of the NVTkit
     *
     * @param context     The context is app's current UI.
     * @param initHandler Callback after NVTKitModel initialization is complete
     */
    public NVTKitModel(Context context, Handler initHandler) {
        mContext = context;
        kitInitHandler = initHandler;
        // Get Current Wifi State
        new WifiAPUtil(mContext, this);

        // Decided once per construction. When false, every video method below does nothing or
        // returns its default (-1, false or null).
        isNeedVLC = isNeedVlc();


        Thread t = new Thread(new Runnable() {
            public void run() {
                String initError = null;

                // Any null map, missing key or status other than "OK" leaves initError null, so
                // state becomes 0 (INIT_SUCCESS). Only the explicit failure below leads to 1.
                Map<String, Object> m = qryDeviceStatus();
                if (m != null) {
                    if (m.containsKey("checkFWFunctionAvailable") &&
                            m.containsKey("status")) {
                        // The value is compared with Boolean false, so it must be stored as a
                        // Boolean; a String "false" would not match and the check is skipped.
                        if ((m.get("checkFWFunctionAvailable")).equals(false) &&
                                !((m.get("status")).equals("NOFW"))) {

                            initError = "invalid SDK version: " + sdk_version + ", please check your environment";
                            isValid = false;
                        } else if (((m.get("status")).equals("OK"))) {
                            Log.e(TAG, "init state: OK");
                            isValid = true;
                        } else {
                            Log.e(TAG, "init state: unknown error with status: " + m.get("status").toString());
                            initError = null;
                        }
                    }
                }

                if (initError != null) {
                    state = INIT_FAIL_CONNECTION_FAIL;
                } else {
                    state = INIT_SUCCESS;
                }


            }
        });

        t.start();
        try {
            // The join makes the constructor wait for the query, so getInitState returns the
            // result as soon as the constructor returns. An interrupt ends the wait early and
            // leaves state at its previous value.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


    }

    /**
     * Get the init state of the kit.
     *
     * @return Init state of Kit
     */
    public static int getInitState() {
        return state;
    }


    /**
     * Set WifiEvent listener.
     *
     * @param handler Handles the return value for WifiEvent
     * @see #removeWifiEventListener
     */
    public static void setWifiEventListener(Handler handler) {
        Log.e("WifiEvent", "set eventHandler");

        // Stored so resetWifiEventListener can register the same handler again after
        // removeWifiEventListener.
        eventHandler = handler;
        CameraCommand.setEventHandler(handler);

        // isHeartbeatAble must be set before this call. It is read only here and in the reset, not
        // when heartbeats are sent later.
        if (isHeartbeatAble) {
            Log.e(TAG, "SocketHBModel.startSocketHB");
            new SocketHBModel(eventHandler);
            SocketHBModel.startSocketHB();
        } else {
            // When heartbeat is off, this makes the same call as initNotifySocket.
            CameraCommand.openNotifySocket();
        }


    }

    /**
     * Reset WifiEvent listener with stored handler
     *
     * @see #removeWifiEventListener
     */
    public static void resetWifiEventListener() {
        Log.e("WifiEvent", "reset eventHandler");

        // Uses the handler saved by setWifiEventListener. If that was never called, null is passed
        // on.
        CameraCommand.setEventHandler(eventHandler);
        if (isHeartbeatAble) {
            Log.e(TAG, "SocketHBModel.startSocketHB");
            new SocketHBModel(eventHandler);
            SocketHBModel.startSocketHB();
        } else {
            CameraCommand.openNotifySocket();
        }


    }

    /**
     * Remove WifiEvent listener
     *
     * @see #setWifiEventListener
     * @see #resetWifiEventListener
     */
    public static void removeWifiEventListener() {
        Log.e("WifiEvent", "remove eventHandler");
        CameraCommand.closeNotifySocket();
        CameraCommand.removeEventHandler();

    }

    private boolean isNeedVlc() {
        /**
         * find lib, if exist, that means its VLC
         * Application
         */
        String path = mContext.getApplicationInfo().nativeLibraryDir;
        Log.e("Files", "Path: " + path);

        File file1 = new File(path + "/" + "libc++_shared.so");
        File file2 = new File(path + "/" + "libvlcjni.so");


        // Both libraries must be in the app's native library directory. If either one is missing,
        // all VLC playback is turned off.
        if (file1.exists() && file2.exists()) {
            return true;
        } else {
            return false;
        }

    }


    public static void initNotifySocket() {
        CameraCommand.openNotifySocket();
    }

    /**
     * Change the device mode.
     *
     * @param model mode to change to
     */
    public static String changeMode(int model) {
        return CameraCommand.changeMode(model);
    }

    /**
     * Set speed  for video play.
     *
     * @param speed will change the video speed
     */
    public static void videoSetSpeed(int speed) {
        // No null check: mVlcEngine must already exist from a play call, or this throws
        // NullPointerException.
        if (isNeedVLC) {
            mVlcEngine.getPlayer().setRate(speed);
        }
    }

    /**
     * Set Playback video position in milliseconds
     *
     * @param pts will go to the video position which you set
     */
    public static void videoSetPosition(long pts) {
        if (isNeedVLC) {
            mVlcEngine.getPlayer().setTime(pts);
        }
    }


    /**
     * Get video time which is playing in milliseconds
     *
     * @return video time
     */
    public static float videoQryCurtime() {
        // -1 means there is no engine or VLC is not in use, so callers must check for a negative
        // value before treating this as a time.
        if (isNeedVLC) {
            if (mVlcEngine != null) {
                return mVlcEngine.getPlayer().getTime();
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Get video len  in milliseconds
     *
     * @return video len
     */
    public static float videoQryLenth() {
        if (isNeedVLC) {
            if (mVlcEngine != null) {
                return mVlcEngine.getPlayer().getLength();
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }


    /**
     * Resume video playing which is paused by user
     */

    public static void videoResumePlay() {
        if (isNeedVLC) {
            // Only the object from getPlayer() is checked; mVlcEngine itself must already have been
            // created.
            if (mVlcEngine.getPlayer() != null) {
                mVlcEngine.getPlayer().play();
            }
        }
    }

    /**
     * Pause video playing
     */
    public static void videoPause() {
        if (isNeedVLC) {
            mVlcEngine.getPlayer().pause();
        }
    }

    /**
     * Stop video playing When video is playing by screen
     */
    public static void videoStop() {
        if (isNeedVLC) {

            if (mVlcEngine != null) {

                mVlcEngine.getPlayer().stop();

                //set false to inform stop, cause no other event for auto release VLC lib
                mVlcEngine.streaming = false;

            }

        }
    }


    /**
     * Returns <code>true</code> if this media player is working (playing or buffering) or
     * <code>false</code> otherwise
     *
     * @return : boolean true means VLC now is playing or buffering
     */
    public static boolean videoQryisPlaying() {
        // Returns false without VLC. With VLC, mVlcEngine must already exist.
        if (!isNeedVLC) {
            return false;
        } else {
            return mVlcEngine.getPlayer().isPlaying();
        }

    }

    public static void setAndroidWindowChroma(String format) {
        Log.e(TAG, "no setAndroidWindowChroma");
    }

    /**
     * Set video playing ratio
     *
     * @param ratio VIDEO_ASPET_RATIO_XX define from com.tortetec.nvtkit.VlcEngine
     **/
    public static void setVideoAspectRatio(int ratio) {
        VlcEngine.setAspectRatio(ratio);
    }

    /**
     * Update the video surfaces; the flag is ignored.
     **/
    public static void updateVideoSurfaces(boolean doubleBuffer) {
        VlcEngine.updateSurfaces();
    }

    public static void updateVideoSurfaces() {
        VlcEngine.updateSurfaces();
    }

    public static void startSocketHB() {
        // Passes the stored handler before the static start, the same two steps as in
        // setWifiEventListener.
        new SocketHBModel(eventHandler);
        SocketHBModel.startSocketHB();
    }

    public static void closeNotifySocket() {
        CameraCommand.closeNotifySocket();
    }

    /**
     * Set TCP socket cmd timeout
     *
     * @param SocketTimeout timeout value
     */
    public static void setWificmdTimeout(int SocketTimeout) {
        CameraCommand.setTimeout(SocketTimeout);
    }


    public static Bitmap getThumbnailImageFromURL(String url) {
        return CameraCommand.thumbnail(url);
    }

    public static Bitmap getScreenImageFromURL(String url) {
        return CameraCommand.screenImage(url);
    }


    /**
     * Enable video show in screen.
     *
     * @param mContext        The context is app's current UI.
     * @param fl              The frame layout is app's parent view which is
     *                        used to displace video.
     * @param handler         This video stream callback(avoid NULL)
     * @param mEventSurface   NTK's surface view which is the tag of
     *                        the subview of FrameLayout.
     * @param VideoHeightView The video width and height will be changed when video on , it will
     *                        be set the value which you dealt with as the dataset
     */
    public static void videoPlayForLiveView(Context mContext,
                                            final FrameLayout fl, Handler handler, SurfaceView mEventSurface,
                                            View.OnLayoutChangeListener VideoHeightView) {
        if (isNeedVLC) {
            // for check use surface view of texture view
            textureView = null;
            surfaceView = mEventSurface;

            if (ASK_FMT_BEFORE_PLAY) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            //Get Live View format
                            Map<String, String> param = CameraCommand.liveViewLinks();
                            if (param != null) {
                                // For a resolution like "1280x720" this passes "1280" and "720". A
                                // value with no "x" makes split(...)[1] throw, and a missing
                                // status throws too. The catch below handles both, so playback
                                // just starts without setting the size.
                                if (param.get("status").equals("0")) {
                                    VlcEngine.setrtsp_w_h((param.get("resolution").split("x")[0]),
                                            (param.get("resolution").split("x")[1]));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
                try {
                    // Joined so the size is applied before the engine is started below. The
                    // caller's thread blocks for the whole query.
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            // Nothing is played, and no error is reported, unless init succeeded.
            if (state == NVTKitModel.INIT_SUCCESS) {

                if (mVlcEngine == null) {
                    // The first start builds the engine and returns at once. The stream is opened
                    // on a background thread that is not joined, so a query right after this call
                    // may still see no media.
                    mVlcEngine = new VlcEngine(mContext);

                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try {
                                VlcEngine.play(
                                        Util.movie_url,
                                        MODE_MOVIE,
                                        fl,
                                        true,
                                        handler,
                                        surfaceView,
                                        textureView, VideoHeightView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start();

                } else {
                    // On reuse the stream restarts on the caller's thread with the same arguments
                    // as the first start.
                    mVlcEngine.getPlayer();
                    mVlcEngine.stopStream();
                    // MODE_MOVIE , video data change to float window
                    VlcEngine.play(Util.movie_url, MODE_MOVIE, fl,
                            true, handler, surfaceView, textureView, VideoHeightView);
                }
            }
        }
    }


    /**
     * Enable video show in screen. only for android TextView version
     *
     * @param mContext        The context is app's current UI.
     * @param fl              The frame layout is app's parent view which is used to displace video.
     * @param handler         This video stream callback(avoid NULL)
     * @param mTextureView    NTK's texture view which is the tag of the subview of FrameLayout.
     * @param VideoHeightView The video width and height will be changed when video on , it will
     *                        be set the value which you dealt with as the dataset
     */
    public static void videoPlayForLiveView(Context mContext, final FrameLayout fl, Handler handler,
                                            TextureView mTextureView, View.OnLayoutChangeListener VideoHeightView) {
        if (isNeedVLC) {
            textureView = mTextureView;
            // for check use surface view of texture view
            surfaceView = null;

            if (ASK_FMT_BEFORE_PLAY) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            //Get Live View format
                            Map<String, String> param = CameraCommand.liveViewLinks();
                            if (param != null) {
                                if (param.get("status").equals("0")) {
                                    VlcEngine.setrtsp_w_h((param.get("resolution").split("x")[0]),
                                            (param.get("resolution").split("x")[1]));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (state == NVTKitModel.INIT_SUCCESS) {

                if (mVlcEngine == null) {
                    mVlcEngine = new VlcEngine(mContext);
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try {
                                VlcEngine.play(Util.movie_url, MODE_MOVIE, fl, true, handler,
                                        surfaceView, textureView, VideoHeightView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start();
                } else {
                    mVlcEngine.getPlayer();
                    mVlcEngine.stopStream();

                    // MODE_MOVIE , video data change to float window
                    VlcEngine.play(Util.movie_url, MODE_MOVIE, fl, true, handler, surfaceView, textureView, VideoHeightView);
                }
            }
        }
    }

    public static Map takePhoto() {
        return CameraCommand.takePhoto();
    }

    /**
     * Set power off time.
     *
     * @param t auto off time.
     * @return device response
     */
    public static String setPowerOffTime(String t) {
        return CameraCommand.setPowerOffTime(t);
    }


    /**
     * Set SSID
     */
    public static String netSetSSID(String value) {
        return CameraCommand.setSsid(value);
    }

    /**
     * Set passwd
     */
    public static String netSetPassword(String value) {
        return CameraCommand.setPassword(value);
    }

    public static String netRemoveLast() {
        return CameraCommand.removeLastUser();
    }

    /**
     * reconnect the network
     */
    public static void netReConnect() {
        CameraCommand.reconnectWifi();
    }

    /**
     * write all settings to devices
     */
    public static String devSaveAllSettings() {
        return CameraCommand.saveAllSettings();
    }

    /**
     * send cmd to reset device
     */
    public static String devSysReset() {
        return CameraCommand.resetSettings();
    }

    /**
     * qry battery status
     */
    public static String qryBatteryStatus() {
        return CameraCommand.batteryLevel();
    }

    /**
     * qry disk space
     *
     * @return String disk space status
     */
    public static String qryDiskSpace() {
        return CameraCommand.freeSpace();
    }

    /**
     * format storage
     *
     * @param device_type type of storage
     * @return String format storage status
     */
    public static String devFormatStorage(String device_type) {
        return CameraCommand.formatStorage(device_type);
    }

    /**
     * qry current Sd card status
     *
     * @return String sd card status
     */
    public static String qryCardStatus() {
        return CameraCommand.cardStatus();
    }

    /**
     * get file infomation from the url
     *
     * @param url file url address
     * @return file property
     */
    public static String getFileInfoFromUrl(String url) {
        return CameraCommand.fileInfo(url);
    }

    /**
     * delete the file at the url
     *
     * @param url file url address
     */
    public static String delFileFromUrl(String url) {
        return CameraCommand.deleteFile(url);
    }

    /**
     * The parameters are year, month and day and are passed in that order. The hour, minute and
     * second go through setMovieDate.
     */
    public static String setMovieTime(String Year, String Month, String Day) {
        return CameraCommand.setDate(Year, Month, Day);
    }

    public static String setMovieDate(String Hour, String Min, String Sec) {
        return CameraCommand.setTime(Hour, Min, Sec);
    }

    public static String setMovieCyclicRec(String time) {
        return CameraCommand.setLoopLength(time);
    }

    public static String setMovieMotionDet(boolean enable) {
        return CameraCommand.setMotionDetection(enable);
    }

    public static String setMoviePipStyle(int value) {
        return CameraCommand.setPipStyle(value);
    }

    public static String setMovieEV(String value) {
        return CameraCommand.setExposure(value);
    }

    public static String setMovieDTOSD(boolean enable) {
        return CameraCommand.setDateStamp(enable);
    }

    public static String setMovieWDR(boolean enable) {
        return CameraCommand.setWdr(enable);
    }

    public static String setMovieRecordSize(String size) {
        return CameraCommand.setMovieSize(size);
    }

    public static String setMovieGSensorSens(String value) {
        return CameraCommand.setGSensorSensitivity(value);
    }


    public static String setMovieAudio(boolean enable) {
        return CameraCommand.setMovieAudio(enable);
    }

    public static String setMovieBRCLevel(int level) {
        return CameraCommand.setBitRateLevel(level);
    }

    /**
     * Set Movie BRC auto-adjust enable
     *
     * @param isEnable to adjust auto or not
     */
    public static String setMovieBRCEnableFWAdjust(boolean isEnable) {
        if (isEnable) {
            // Goes through the same call as setMovieBRCLevel, so enabling is sent as level 8001
            // and disabling as 8000.
            return CameraCommand.setBitRateLevel(8001);
        } else {
            return CameraCommand.setBitRateLevel(8000);
        }
    }

    public static String setDevAutoGPSIntervalLevel(int level) {
        // Builds "1-" plus the level; level 3 gives "1-3".
        return CameraCommand.setGps("1" + "-" + level);
    }

    public static String set_station_mode(boolean enable) {
        return CameraCommand.setStationMode(enable);
    }

    public static String send_hotspot_ssid_pwd(String ssid, String pwd) {
        return CameraCommand.setHotspot(ssid, pwd);
    }


    /**
     * qry device record size list
     */
    public static ParseResult qryDeviceRecSizeList() {
        return CameraCommand.movieSizeList();
    }

    /**
     * qry device  Menu items
     */
    public static TreeMap qryMenuItemList() {
        return CameraCommand.menuItems();
    }


    /**
     * qry device's FW version
     *
     * @return String cmd status
     */
    public static String qryFWVersion() {
        return CameraCommand.firmwareVersion();
    }


    public static void setVideoBrokenMapTolerate(int level) {
        CameraCommand.setBrokenMapTolerate(level);
    }

    /**
     * Set whether to play audio or not
     *
     * @param level AUDIO_TYPE 0:RTSP_AUDIO_DISABLE, 1:RTSP_AUDIO_ENABLE;
     */
    public static String setRTSPAudio(int level) {
        return CameraCommand.setRtspAudio(level);
    }

    /**
     * send update fw cmd
     */
    public static String devExeFWUpdate() {
        return CameraCommand.updateFirmware();
    }

    /**
     * get update fw cmd url
     */
    public static String devQryFWUploadURL() {
        return CameraCommand.firmwareUploadUrl();
    }

    /**
     * send cmd to get device status
     */
    public static String qryStatus() {
        return CameraCommand.allSettingsText();
    }


    public static String qryMode() {
        return CameraCommand.currentMode();
    }

    public static String qryRecTime() {
        return CameraCommand.recordedSeconds();

    }

    public static String qryMaxRecSec() {
        return CameraCommand.recordSecondsLeft();

    }

    public static String qryMaxPhotoNum() {
        return CameraCommand.freePhotoCount();

    }

    public static Map qrySSID() {
        return CameraCommand.wifiInfo();
    }

    public static String movie_rec_trigger_rawenc() {
        return CameraCommand.photoWhileRecording();
    }

    public static String setPhotoSize(String size) {
        return CameraCommand.setPhotoSize(size);
    }

    /**
     * Start and stop use the same call: "1" starts recording and recordStop sends "0".
     */
    public static String recordStart() {
        return CameraCommand.record("1");
    }

    public static String recordStop() {
        return CameraCommand.record("0");
    }

    public static String setTVFormat(String value) {
        return CameraCommand.setTvFormat(value);
    }

    public static String setDeviceLanguage(String lang) {
        return CameraCommand.setLanguage(lang);
    }


    public static InputStream takePicOnrecord() {
        return CameraCommand.recordedPhoto();
    }

    /**
     * init GPS UDP Linstener.
     */
    public static void initUdpGpsListener(Handler handler) {
        UdpGpsListener.start(handler);
    }


    /**
     * Query GPS status from device once.
     *
     * @return the GPS bean object
     */
    public static GpsStatus qryDevGPSOnce() {
        GpsStatus gps = null;

        String targetURL = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=3039&str=0-0";

        String strResult = CameraCommand.getText(targetURL);

        // Returns null if the request, the parsing or the status check fails. A status of "0"
        // returns a new GpsStatus.
        if (strResult != null) {
            ParseResult reply = CameraCommand.parse(strResult);
            if (reply != null) {
                if (reply.getStatus().equals("0")) {
                    String result = reply.getString();
                    if (Util.isContainExactWord(result, "invalid")) {
                        return new GpsStatus();
                    } else {
                        return new GpsStatus();
                    }
                }
            }
        }
        return gps;
    }

    /**
     * Close GPS UDP Linstener.
     */
    public static void closeUdpGpsListener() {
        UdpGpsListener.stop();
    }

    /**
     * Exit NVTKit Model.
     */
    public static void releaseNVTKitModel() {
        if (isNeedVLC) {
            VlcEngine.release();
            // Cleared so the next live-view or photo call builds a new engine instead of reusing
            // the released one.
            mVlcEngine = null;
        }
    }

    public static Map qryDeviceStatus() {
        return CameraCommand.allSettings();
    }

    /**
     * Return SDK Version.
     */
    public static String getVersion() {
        return sdk_version;
    }


    public static String customFunctionForCommand(String command) {

        return CameraCommand.getText(command);
    }

    public static String autoTestDone() {
        return CameraCommand.getText("http://" + Util.getDeciceIP() + "/test.htm?custom=1&cmd=3034&par=0");
    }

    /**
     * Check whether the device is connected.
     *
     * @param ssid    current WiFi ssid which is connect to a device ssid
     * @param timeout timeout
     * @param finish  request finishScanListener
     */


    public static void checkDeviceConnect(String ssid, int timeout,
                                          FinishScanListener finish) {

        WifiAPUtil.checkDeviceConnect(ssid, timeout, finish);
    }

    public static NVTKitGPSFile loadGPSFile(String gpsFileName) {
        return loadGpsFile(gpsFileName);
    }

    private static NVTKitGPSFile loadGpsFile(String gpsFileName) {
        File gpsFile = new File(gpsFileName);
        try (FileInputStream fis = new FileInputStream(gpsFile);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            // A file that holds another type makes the cast throw ClassCastException, which is not
            // caught here. Read and format errors are only printed and give null. The file is
            // closed either way.
            return (NVTKitGPSFile) ois.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static NVTKitGPSFile GetGpsFile(String url) {
        return CameraCommand.gpsFile(url);
    }

    public static void saveGPSFile(NVTKitGPSFile t, String gpsFileName) {
        saveGpsFile(t, gpsFileName);
    }

    private static void saveGpsFile(NVTKitGPSFile t, String gpsFileName) {
        File gpsFile = new File(gpsFileName);
        try (FileOutputStream fos = new FileOutputStream(gpsFile);
             // Overwrites any existing file. t must be serializable: a NotSerializableException is
             // an IOException, so it is only printed, and the caller gets no signal that nothing
             // was saved. The file is closed either way.
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(t);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isExistGPSFile(String gpsFileName) {
        return false;
    }

    /**
     * Check TV OUT support in current device
     */
    public static String qryDeviceCapForTVOut() {
        return CameraCommand.tvOutCapability();
    }

    public static boolean qryDeviceCapForSocketHB() {
        return isHeartbeatAble;
    }

    /**
     * get Wifi Ap State.
     *
     * @return Wifi Ap state
     * @see #getDeviceMac
     */
    public static Util.WIFI_AP_STATE getWifiApState() {
        return WifiAPUtil.getWifiApState();
    }

    public static boolean setWifiEnabled(boolean enabled) {
        return WifiAPUtil.setWifiEnabled(enabled);
    }

    public static boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        return WifiAPUtil.setWifiApEnabled(wifiConfig, enabled);
    }

    /**
     * Get device MAC
     *
     * @return String device MAC
     */
    public static String getDeviceMac() {
        return WifiAPUtil.getDeviceMac();
    }

    /**
     * @return DEVICE WiFi SSID
     */
    public static String getWifiApSSID() {
        return WifiAPUtil.getWifiApSSID();
    }

    /**
     * @return DEVICE WiFi PASSWD
     */
    public static String getWifiApPWD() {
        return WifiAPUtil.getWifiApPWD();
    }

    /**
     * send socket heartbeat
     */
    public static void sendSockectHB() {
        CameraCommand.sendHeartbeat();
    }

    public static void setHBCallback(SocketHBModel model) {
        CameraCommand.setHeartbeatCallback(model);
    }

    public static void setNetwork_cache(int value) {
        VlcEngine.setNetworkCache(value);
    }

    public static int getNetwork_cache() {
        return VlcEngine.getNetworkCache();

    }

    public static void setPlayMode(int value) {
        // Only stored; nothing in this class reads CURRENT_MODE except getPlayMode, and -1 means
        // it has never been set.
        CURRENT_MODE = value;
    }

    public static int getPlayMode() {
        return CURRENT_MODE;
    }

    public static void setAskFMTBeforePlay(boolean ask) {
        // Read at the start of each play call, so a change applies to the next start only.
        ASK_FMT_BEFORE_PLAY = ask;
    }

    public static void setAskMenuItemBeforePlay(boolean ask) {
        ASK_3031_BEFORE_PLAY = ask;
    }


    /**
     * Set Movie Record on Connect
     *
     * @param isSetOn record on connect or not
     * @return String cmd device msg status
     */
    public static String setMovieRecOnConnect(boolean isSetOn) {
        return CameraCommand.setRecordOnConnect(isSetOn);
    }

    /**
     * Get All File information
     */
    public static ParseResult getFileList() {

        return CameraCommand.fileList();
    }

    /**
     * Stop video playing
     */
    public static void videoStopPlay() {
        if (isNeedVLC) {
            if (mVlcEngine.getPlayer() != null) {
                mVlcEngine.getPlayer().stop();
            }
        }
    }

    /**
     * Delete all files on the device
     */
    public static String delAllDeviceFile() {
        return CameraCommand.deleteAll();
    }

    public static void videoPlayForPhotoCapture(Context mContext, final FrameLayout fl,
                                                Handler handler, SurfaceView mEventSurface,
                                                View.OnLayoutChangeListener VideoHeightView) {
        /*MODE_PHOTO, video data change to full screen*/
        if (isNeedVLC) {
            textureView = null;
            surfaceView = mEventSurface;

            if (ASK_FMT_BEFORE_PLAY) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            //Get Live View format
                            Map<String, String> param = CameraCommand.liveViewLinks();
                            if (param != null) {
                                if (param.get("status").equals("0")) {
                                    VlcEngine.setrtsp_w_h((param.get("resolution").split("x")[0]),
                                            (param.get("resolution").split("x")[1]));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            if (state == NVTKitModel.INIT_SUCCESS) {

                if (mVlcEngine == null) {
                    mVlcEngine = new VlcEngine(mContext);

                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try {
                                VlcEngine.play(
                                        Util.photo_url,
                                        MODE_PHOTO,
                                        fl,
                                        true,
                                        handler,
                                        surfaceView,
                                        textureView, VideoHeightView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start();
                } else {
                    // Any running stream is stopped before the photo stream starts. Unlike the
                    // first start, the reuse path passes false as the fourth argument.
                    if (mVlcEngine.getPlayer() != null) {
                        mVlcEngine.getPlayer().stop();
                    }
                    VlcEngine.play(Util.photo_url, MODE_PHOTO, fl,
                            false, handler, surfaceView, textureView, VideoHeightView);
                }
            }
        }
    }

    public static void videoPlayForPhotoCapture(Context mContext,
                                                final FrameLayout fl, Handler handler, TextureView mTextView,
                                                View.OnLayoutChangeListener VideoHeightView) {
        /*MODE_PHOTO, video data change to full screen*/
        if (isNeedVLC) {
            textureView = mTextView;
            surfaceView = null;

            if (ASK_FMT_BEFORE_PLAY) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            //Get Live View format
                            Map<String, String> param = CameraCommand.liveViewLinks();
                            if (param != null) {
                                if (param.get("status").equals("0")) {
                                    VlcEngine.setrtsp_w_h((param.get("resolution").split("x")[0]),
                                            (param.get("resolution").split("x")[1]));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (state == NVTKitModel.INIT_SUCCESS) {

                if (mVlcEngine == null) {
                    mVlcEngine = new VlcEngine(mContext);

                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try {
                                VlcEngine.play(
                                        Util.photo_url,
                                        MODE_PHOTO,
                                        fl,
                                        true,
                                        handler,
                                        surfaceView,
                                        textureView, VideoHeightView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start();
                } else {
                    if (mVlcEngine.getPlayer() != null) {
                        mVlcEngine.getPlayer().stop();
                    }

                    VlcEngine.play(Util.photo_url, MODE_PHOTO, fl,
                            false, handler, surfaceView,
                            textureView, VideoHeightView);
                }
            }
        }
    }

    public static Bitmap videoTakeSnapshotToBitmap() {
        // Returns null when the last play call used a SurfaceView, because that call sets
        // textureView to null.
        if (textureView != null) {
            return textureView.getBitmap();
        } else {
            return null;
        }
    }

    /**
     * Set app's language for Wifi Info parse
     *
     * @param locale locale to use
     */
    public static void setLocale(Locale locale) {
        // Does nothing before a model has been constructed, because mContext is only set in the
        // constructor.
        if (mContext != null) {
            Resources resources = mContext.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();

            config.locale = locale;
            resources.updateConfiguration(config, dm);
        }

    }

    public static String devHeartBeat() {
        return CameraCommand.heartbeat();
    }

    public static String devAPPSessionOpen() {
        Log.e("3035", "3035");

        return CameraCommand.openAppSession();
    }

    public static String devAPPSessionClose() {
        return CameraCommand.closeAppSession();
    }

    public static boolean devAPPSessionFuncEnabled() {
        return isSocketHeartbeatAble;
    }

    public static boolean devAPPSessionQryIsClosed() {
        // Only the exact reply "-22" counts as closed; any other reply counts as open.
        return devHeartBeat().equals("-22");
    }

    //only for live stream
    public static Map get_liveView_FMT() {

        return CameraCommand.liveViewLinks();
    }

    public static void customSetStreamURLForMovieAndPhoto(String movie_url, String photo_url) {
        // Read when a live-view or photo stream starts, so the new URLs only apply to the next
        // start.
        Util.movie_url = movie_url;
        Util.photo_url = photo_url;
    }

    /**
     * 0:PHOTO 1:MOVIE 2:PLAYBACK
     */

    public static void videoPlayForFile(String ip, Context mContext, final FrameLayout fl,
                                        Handler handler, SurfaceView mEventSurface,
                                        View.OnLayoutChangeListener VideoHeightView) {
        if (isNeedVLC) {
            // Creates a new engine on every call and overwrites the old reference without stopping
            // it. It skips the init state check and runs on the caller's thread.
            mVlcEngine = new VlcEngine(mContext);
            VlcEngine.play(
                    ip,
                    MODE_PLAYBACK,
                    fl,
                    false,
                    handler,
                    mEventSurface,
                    null, VideoHeightView);


        }
    }

    /**
     * Enable playback video show in screen.
     *
     * @param mContext        The context is app's current UI.
     * @param fl              The frame layout is app's parent view which is used to displace video.
     * @param handler         This video stream callback(avoid NULL)
     * @param mEventSurface   NTK's texture view which is the tag of the subview of FrameLayout.
     * @param VideoHeightView The video width and height will be changed when video on ,
     *                        it will be set the value which you dealt with as the dataset
     */
    public static void videoPlayForFile(String ip, Context mContext, final FrameLayout fl,
                                        Handler handler, TextureView mEventSurface,
                                        View.OnLayoutChangeListener VideoHeightView) {
        if (isNeedVLC) {
            mVlcEngine = new VlcEngine(mContext);
            // The surface argument is null here, so the engine only gets the TextureView. The ip
            // value goes where the live-view calls pass a stream URL.
            VlcEngine.play(
                    ip,
                    MODE_PLAYBACK,
                    fl,
                    false,
                    handler,
                    null,
                    mEventSurface,
                    VideoHeightView);

        }
    }

    public static boolean isVideoEngineNull() {
        boolean err = false;
        if (isNeedVLC) {
            // Only the object from getPlayer() is tested, so this needs mVlcEngine to exist. Without VLC
            // the answer is always false.
            if (mVlcEngine.getPlayer() == null) {
                err = true;
            }
        }
        return err;
    }

    public static void getClientList(boolean isOnlyReachable, int timeout, FinishScanListener finish) {
        WifiAPUtil.getClientList(isOnlyReachable, timeout, finish);
    }


    @Override
    public void onWpsCallback(String result) {
        // Uses the static context from the most recent constructor. Toast needs a thread with a
        // Looper, so this callback must arrive on one.
        Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
    }


}
