/*
 * Runs the live-preview and recording screen for a device reached over Wi-Fi through NVTKitModel:
 * preview in a SurfaceView, recording start and stop, single captures, resolution, and the
 * settings sent as commands 2007 and 3028. onResume builds the loading dialog and surface,
 * registers eventHandler for device notifications and calls onResumeTask, which switches the
 * device mode, starts live view and runs checkDeviceStatus. Blocking device calls run in order on
 * the single-thread executor single, and view changes are posted with runOnUiThread. Flags such as
 * isRecording and hasSDCard are written from both threads, and state changes reach the host
 * through OnFragmentInteractionListener.
 */
package com.tortetec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetec.CustomDialog;
import com.tortetec.DaZhong.R;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.CountdownUtils;
import com.tortetec.util.MyNVTIK;
import com.tortetec.activity.ConnectionActivity;
import com.tortetec.activity.MainActivity;
import com.tortetec.bean.Interaction;
import com.tortetec.bean.ProfileItem;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import com.ypy.eventbus.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The code relies on the two-argument constructor. context is cast to Activity for runOnUiThread,
 * to View.OnLayoutChangeListener for every live-view start, and to OnFragmentInteractionListener
 * in onAttach, so the hosting activity must implement both interfaces. The lint suppression covers
 * that non-default constructor.
 */
@SuppressLint("ValidFragment")
public class VideoFragment extends Fragment implements View.OnLayoutChangeListener {
    static int brc_interval = 6;
    static int brc_count = 0;
    static int brc_down_count = 0;
    private static boolean isBRC = false;
    public String TAG = "VideoFragment";
    /**
     * Plays a short bundled sound on record start or stop. Each press releases the previous player
     * and creates a new one on the UI thread, and onDestroy releases whatever is left.
     */
    MediaPlayer mediaPlayer;
    Timer blinkTimer;
    private SurfaceHolder holder;
    private View view;
    private WifiInfo wifiInfo;
    private ImageView wifiImageView;
    private ImageView ivCard;
    private ImageView ivOpenSong;
    private ImageView iv_change_double;
    /**
     * Signal level in dBm from the last connected-network broadcast, mapped by wifiRecevier to one
     * of three Wi-Fi icons.
     */
    private int rssi;
    private WifiManager wManager;
    private FrameLayout videoLayout;
    private SurfaceView mTextureView;
    private int mode = 1;
    /**
     * Last card status string. It is a field rather than a local because the UI tasks posted in
     * checkSDcardStaus and checkDeviceStatus read it after the worker thread has set it.
     */
    private String sdCard;
    /**
     * Label from ProfileItem.list_cyclic_rec for the current cyclic setting. The chronometer tick
     * compares it with localized strings to decide when to restart the display.
     */
    private String cyclicTime;
    /**
     * Written by rushMaxTime on the worker thread and read by the tick check that is queued behind
     * it on single.
     */
    private String maxTime;
    private String time;
    private String timeString;
    private Chronometer chronometer;
    /**
     * Single worker thread for every blocking device call. Tasks run one at a time in submission
     * order, so a sleep inside one task (600, 1600 or 3000 ms below) delays every task queued
     * after it. The chronometer tick relies on this order. After onDestroy calls shutdown, execute
     * throws RejectedExecutionException.
     */
    ExecutorService single = Executors.newSingleThreadExecutor();
    /**
     * True while the device is taken to be recording. Local start and stop, the event codes in
     * eventHandler and the 2016 entry of a status reply all write it, from the worker or the UI
     * thread. setRecTime and setRecordUI read it to choose the icons and the timer mode.
     */
    public boolean isRecording = false;
    private boolean isProcessing = false;
    /**
     * Set once setLoading has shown the dialog, so repeated show calls from overlapping tasks do
     * not call show again.
     */
    private boolean isLoading = false;
    private Timer heartTimer;
    private ProgressDialog psDialog;
    private ProgressDialog pausedialog;
    /**
     * Loading dialog, built anew on each onResume. Until then setLoading has nothing to show.
     */
    private CustomDialog dialog;
    private boolean sdCardFull = false;
    /**
     * True when the 2003 status entry maps to the "OFF" cyclic label. Only then does card status
     * "3" clear hasSDCard.
     */
    private boolean loopRecordingOff = false;
    private ImageView imageView_battery;// 电池图标
    private TextView resTextView;
    private TextView maxRecordTimeTextView;
    private Button button_record;
    private String ack_battery;
    private IntentFilter wifiIntentFilter;
    /**
     * Set by getStatus and checkDeviceStatus on the worker thread and read by the label task they
     * post. Several methods declare a local of the same name, which hides this field inside them.
     */
    private String max_rec_time;
    private RelativeLayout movie_topPanel;
    /**
     * Time in ms of the last accepted tap on the capture button. picOnRecord ignores any tap
     * within 1500 ms of it.
     */
    private long lastTimeMillis = 0;
    private TextView recordTime;
    private Button ivRecordImageView;
    private ToastComon mToastComon;
    private CountdownUtils countdownUtils;
    private boolean clickSurface = false;
    /**
     * True in portrait. A tap on the video frame toggles the controls only when this is false.
     */
    private boolean isPorat = true;
    /**
     * In landscape, whether the record button and top panel are currently shown. Each tap on the
     * video frame flips it.
     */
    private boolean showPorat = true;
    /**
     * Mirror of the device setting sent as command 2007. It becomes true after a reply or event
     * for "1" and false for "0", and clickSing reads it to choose which value to send next.
     */
    private boolean isOpen = false;
    private boolean reInsertCard = false;
    /**
     * Gate for recording: while false, a tap on the record button only shows the no-card toast.
     * Card events 9 and 10, the card-full codes and the card status switches set it.
     */
    private boolean hasSDCard;
    /**
     * Index into ProfileItem.list_cyclic_rec, taken from the 2003 status entry. It stays 0 until a
     * reply sets it.
     */
    private int cyclicRecord;
    /**
     * Last 3028 value reported or sent. changeDouble looks it up in ProfileItem.list_double_index
     * to find the next value.
     */
    private String doubleStatus;
    /**
     * Position last matched in list_double_index. The value -1 marks the wrap back to entry 0.
     */
    private int statusIndex;
    /**
     * Set by event 8 before its task is queued. A code-1 task that is sleeping when the flag is
     * set skips its own live-view restart and then clears the flag.
     */
    private boolean sensorChanged = false;
    private View.OnLayoutChangeListener activity;
    /**
     * Hosting activity passed to the constructor. It is null when the no-argument constructor is
     * used.
     */
    private Context context;

    /**
     * Leaves activity and context null. Nearly every method here dereferences context, so only the
     * two-argument constructor gives a working fragment.
     */
    public VideoFragment() {
    }

    /**
     * context is what the class uses for UI posts, preferences, dialogs and listener casts.
     */
    public VideoFragment(View.OnLayoutChangeListener activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * Copy of isRecording taken at the end of onResumeTask. When it is true, getStatus and
     * checkDeviceStatus leave the countdown alone even if the reply says the device is recording.
     */
    private boolean wasRecordingOnResume = false;
    /**
     * Receives device notifications once onResume registers it through
     * NVTKitModel.setWifiEventListener. Each message carries a string in msg.obj. Text markers are
     * tested first, then exact numeric codes in an else-if chain, and a string that matches none
     * of them is ignored. Codes that need device calls queue them on single; the rest update views
     * directly.
     */
    private Handler eventHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            // msg.obj must be set, since toString on it gives the notification text.
            String info = msg.obj.toString();
            Log.e("信息是", info);
            // This check sits outside the chain below, so an "init fail" message hides the loader
            // and may still match one of the later tests.
            if (info.contains("init fail")) {
                setLoading(false);
            }
            // When Util.isContainExactWord finds "&", the text is split on "&". If the first part
            // is "5", the record button is clicked in code, so it takes the same hasSDCard check
            // and start-or-stop path as a user tap. For example, "5&x" toggles recording, while
            // "4&x" matches no case and does nothing.
            if (Util.isContainExactWord(info, "&")) {
                String[] cmd = info.split("&");
                switch (cmd[0]) {
                    case "5":
                        button_record.callOnClick();
                        break;
                }
            } else if (Util.isContainExactWord(info, "qwer")) {
            } else if (Util.isContainExactWord(info, "SocketHBModel")) {
                // A SocketHBModel message with "on" opens the reconnect dialog through backWifi.
                // With "off" it only hides the loader.
                if (Util.isContainExactWord(info, "on")) {
                    backWifi();
                } else if (Util.isContainExactWord(info, "off")) {
                    setLoading(false);
                }
            } else if (info.equals(String.valueOf(6))) {
                backWifi();
            } else if (info.equals(String.valueOf(1))) {
                if (hasSDCard && !reInsertCard) {
                    Log.e("进来", "进来3");
                    NVTKitModel.setPlayMode(1);
                    Log.e("状态值", "状态" + isRecording);
                    single.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Skipped when isRecording is already true, for example after a
                                // local start set it, so the countdown is not started twice and
                                // the listener is not told twice.
                                if (!isRecording) {
                                    setLoading(true);
                                    // Local variable that hides the field of the same name; the
                                    // field keeps its value.
                                    String max_rec_time = NVTKitModel.qryMaxRecSec();
                                    if (max_rec_time != null) {
                                        countdownUtils.show(Long.parseLong(max_rec_time), maxRecordTimeTextView);
                                    }
                                    isRecording = true;
                                    if (mListener != null) {
                                        mListener.onFragmentInteraction(new Interaction(1, true));
                                    }
                                    Log.e("这里调用", "1" + isRecording);
                                    setRecTime();
                                }
                                // Waits 600 ms on the worker thread before restarting live view,
                                // and every task queued behind this one waits too.
                                SystemClock.sleep(600);
                                // Code 8 sets sensorChanged, and its own queued task restarts live
                                // view. This restart is therefore skipped in that case, and the
                                // flag is cleared afterwards.
                                if (!sensorChanged) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Every live-view restart in this class follows this
                                            // pattern. It shrinks the SurfaceView to 1×1, then
                                            // calls videoPlayForLiveView with videoHandler and the
                                            // hosting activity cast to
                                            // View.OnLayoutChangeListener. The cast throws
                                            // ClassCastException if the activity does not
                                            // implement that interface.
                                            ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                            temp.height = 1;
                                            temp.width = 1;
                                            mTextureView.setLayoutParams(temp);
                                            NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                                        }
                                    });
                                }
                                // Hides the loader whether or not the recording branch above ran.
                                setLoading(false);
                                sensorChanged = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else if (info.equals(String.valueOf(2))) {
                // Code 2 clears the recording state: the countdown stops, the listener gets
                // Interaction(1, false), and setRecordUI hides the timer. Unlike codes 8 and -8,
                // it does not restart live view.
                try {
                    countdownUtils.stopRun();
                    isRecording = false;
                    if (mListener != null) {
                        mListener.onFragmentInteraction(new Interaction(1, isRecording));
                    }
                    Log.e("这里调用", "3" + isRecording);
                    setRecordUI();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (info.equals(String.valueOf(-9))) {

            } else if (info.equals(String.valueOf(3))) {
                backWifi();
            } else if (info.equals(String.valueOf(4))) {
                // Codes 4 and 5 set the same icon and isOpen that the 2007 status entry sets, with
                // no device call, and report "1" or "0" to the listener.
                ivOpenSong.setImageResource(R.mipmap.open_song);
                if (mListener != null) {
                    mListener.onFragmentInteraction(new Interaction(2, "1"));
                }
                isOpen = true;
            } else if (info.equals(String.valueOf(-8))) {
                // Code -8 shows the card error toast. Only when recording does it also stop the
                // countdown, report false and restart live view, and exceptions in that part are
                // dropped.
                mToastComon.ToastShow(getActivity(), Toast.LENGTH_SHORT, R.string.card_err);
                if (isRecording) {
                    try {
                        countdownUtils.stopRun();
                        isRecording = false;
                        if (mListener != null) {
                            mListener.onFragmentInteraction(new Interaction(1, isRecording));
                        }
                        setRecordUI();
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                temp.height = 1;
                                temp.width = 1;
                                mTextureView.setLayoutParams(temp);
                                NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            } else if (info.equals(String.valueOf(5))) {
                ivOpenSong.setImageResource(R.mipmap.close_song);
                if (mListener != null) {
                    mListener.onFragmentInteraction(new Interaction(2, "0"));
                }
                isOpen = false;
            } else if (info.equals(String.valueOf(9))) {
                // Code 9 marks a card as present. The record button becomes clickable again, the
                // card icon shows, and live view restarts between a loader show and hide.
                setLoading(true);
                NVTKitModel.setPlayMode(1);
                mToastComon.ToastShow(getActivity(), Toast.LENGTH_SHORT, R.string.card_ok);
                button_record.setClickable(true);
                hasSDCard = true;
                ivCard.setVisibility(View.VISIBLE);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                        temp.height = 1;
                        temp.width = 1;
                        mTextureView.setLayoutParams(temp);
                        NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                    }
                });
                setLoading(false);
            } else if (info.equals(String.valueOf(10))) {
                // Code 10 clears hasSDCard and hides the card icon. The record button keeps its
                // clickable state, but a click then only shows the no-card toast.
                setLoading(true);
                NVTKitModel.setPlayMode(1);
                mToastComon.ToastShow(getActivity(), Toast.LENGTH_SHORT, R.string.card_fail);
                hasSDCard = false;
                ivCard.setVisibility(View.GONE);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                        temp.height = 1;
                        temp.width = 1;
                        mTextureView.setLayoutParams(temp);
                        NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                    }
                });
                setLoading(false);

            } else if (info.equals(String.valueOf(7))) {
                backWifi();
            } else if (info.equals(String.valueOf(-1001))) {
                backWifi();
            } else if (info.equals(String.valueOf(-1002))) {
                backWifi();
            } else if (info.equals(String.valueOf(8))) {
                // Code 8 sets sensorChanged at once on this thread, before queueing, so a code-1
                // task already sleeping on single sees it. The queued task then stops the
                // countdown, reports false and restarts live view.
                sensorChanged = true;
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        countdownUtils.stopRun();
                        isRecording = false;
                        if (mListener != null) {
                            mListener.onFragmentInteraction(new Interaction(1, isRecording));
                        }
                        setRecordUI();
                        try {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                    temp.height = 1;
                                    temp.width = 1;
                                    mTextureView.setLayoutParams(temp);
                                    NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                });
            } else if (info.equals(String.valueOf(-11))) {
                // Codes -11, -12 and -7 each show the card-full toast, clear hasSDCard and stop
                // recording on the worker thread. -11 ignores the recordStop reply. -12 and -7
                // only hide the loader when the reply is null, and they leave isRecording as it
                // was.
                Toast.makeText(context, R.string.toast_card_full, Toast.LENGTH_SHORT).show();
                hasSDCard = false;
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        NVTKitModel.recordStop();
                        try {
                            countdownUtils.stopRun();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        isRecording = false;
                        if (mListener != null) {
                            mListener.onFragmentInteraction(new Interaction(1, isRecording));
                        }
                        // checkDeviceStatus runs here for its full battery, card and status
                        // refresh. It ends with return true, which selects the else branch that
                        // redraws the record UI and restarts live view.
                        if (!checkDeviceStatus()) {
                            setLoading(false);
                        } else {
                            Log.e("这里调用", "4" + isRecording);
                            setRecordUI();
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                    temp.height = 1;
                                    temp.width = 1;
                                    mTextureView.setLayoutParams(temp);
                                    NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                                }
                            });
                        }
                    }
                });
            } else if (info.equals(String.valueOf(-12))) {
                Toast.makeText(context, R.string.toast_card_full, Toast.LENGTH_SHORT).show();
                hasSDCard = false;
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        String result = NVTKitModel.recordStop();
                        try {
                            countdownUtils.stopRun();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (result == null) {
                            setLoading(false);
                        } else {
                            isRecording = false;
                            if (mListener != null) {
                                mListener.onFragmentInteraction(new Interaction(1, isRecording));
                            }
                            if (!checkDeviceStatus()) {
                                setLoading(false);
                            } else {
                                Log.e("这里调用", "5" + isRecording);
                                setRecordUI();
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                        temp.height = 1;
                                        temp.width = 1;
                                        mTextureView.setLayoutParams(temp);
                                        NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                                    }
                                });
                            }
                        }
                    }
                });
            } else if (info.equals(String.valueOf(-7))) {
                Toast.makeText(context, R.string.toast_card_full, Toast.LENGTH_SHORT).show();
                // -7 is the only one of the three that also sets sdCardFull.
                sdCardFull = true;
                hasSDCard = false;
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        String result = NVTKitModel.recordStop();
                        try {
                            countdownUtils.stopRun();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (result == null) {
                            setLoading(false);
                        } else {
                            isRecording = false;
                            if (mListener != null) {
                                mListener.onFragmentInteraction(new Interaction(1, isRecording));
                            }
                            if (!checkDeviceStatus()) {
                                setLoading(false);
                            } else {
                                Log.e("这里调用", "6" + isRecording);
                                setRecordUI();
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                        temp.height = 1;
                                        temp.width = 1;
                                        mTextureView.setLayoutParams(temp);
                                        NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                                    }
                                });
                            }
                        }
                    }
                });
            } else if (info.equals("23")) {
                // Code 23 hands over to MainActivity. STATUS 22 makes the next onResumeTask stop
                // the video and wait 3 s instead of changing mode, and page 1 makes onResume and
                // rushVideoFragment skip their setup. Play mode 0 is set before the activity
                // finishes.
                MyApp.STATUS = 22;
                MyApp.page = 1;
                EventBus.getDefault().post("video");
                NVTKitModel.setPlayMode(0);
                Intent intent = new Intent();
                intent.setClass(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        }

    };
    /**
     * Handler given to every videoPlayForLiveView call. Each message, including "mode_conflict"
     * and "view_null", is read and then left without action.
     */
    private Handler videoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String info = msg.obj.toString();
            switch (info) {
                case "mode_conflict":
                    break;
                case "view_null":
                    break;
                default:
                    break;
            }
        }
    };
    private boolean hasCheckedTime = true;
    private List<HashMap<String, String>> sizeList = new ArrayList<>();
    private List<HashMap<String, String>> fpsList = new ArrayList<>();
    private Map<String, String> sizeMap = new HashMap<>();
    private Map<String, String> fpsMap = new HashMap<>();
    private List<String> secList = new ArrayList<>();
    //执行分辨率、帧率、循环录影的序号
    private Map<String, String> deviceStatusMap;
    /**
     * Hosting activity as a listener, set in onAttach and cleared in onDetach. Interaction(1,
     * boolean) reports the recording state. Interaction(2, String) reports setting changes: "1" or
     * "0" for 2007, a resolution label, or an index followed by "A" for a 3028 switch.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Registered in onCreateView for "android.net.wifi.STATE_CHANGE" and unregistered in
     * onDestroy. On a connected network it reads the RSSI and picks an icon: below -70 dBm gives
     * wifi0, -70 to -51 gives wifi2, and -50 and above gives wifi3, so -65 gives wifi2. When the
     * network is not connected and the action is WIFI_STATE_CHANGED_ACTION, it only prints the
     * state.
     */
    private BroadcastReceiver wifiRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                //除了判断是否有连接，还可以知道与哪个wifi连接
                try {
                    // The context here is the receiver's parameter, which hides the field. If the
                    // cast fails, the empty catch keeps the previous wManager.
                    wManager = (WifiManager) ((Activity) context).getSystemService(Context.WIFI_SERVICE);
                } catch (Exception e) {
                }
                wifiInfo = wManager.getConnectionInfo();
                // BSSID is null when the device is not associated with an access point, and the
                // icon is then left unchanged.
                if (wifiInfo.getBSSID() != null) {
                    rssi = wifiInfo.getRssi();

                    if (rssi < -70) {
                        wifiImageView.setImageResource(R.mipmap.wifi0);
                    } else if (rssi >= -70 & rssi < -50) {
                        wifiImageView.setImageResource(R.mipmap.wifi2);
                    } else {
                        wifiImageView.setImageResource(R.mipmap.wifi3);
                    }
                }
            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);

                if (wifistate == WifiManager.WIFI_STATE_DISABLED) {
                    System.out.println("系统关闭wifi");
                } else if (wifistate == WifiManager.WIFI_STATE_ENABLED) {
                    System.out.println("系统开启wifi");

                }

            }
        }
    };

    /**
     * Each layout change tells NVTKitModel to update its video surfaces. The coordinates are not
     * used.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight,
                               int oldBottom) {
        Log.e("updateVideoSurfaces", "video");
        NVTKitModel.updateVideoSurfaces();
    }

    /**
     * Clearing mListener makes later worker tasks skip their null-checked notifications once the
     * fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Shows the reconnect dialog, whose only button opens ConnectionActivity through toWifi and
     * finishes the activity. psDialog is shared with toRush. Whichever method builds it first
     * fixes its message, and later calls to either only show that same dialog again if it is
     * hidden.
     */
    private void backWifi() {
        try {
            if (psDialog == null) {
                psDialog = new ProgressDialog(context);
                psDialog.setMessage(getString(R.string.toast_back_introduce));
                psDialog.setCancelable(false);
                psDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        toWifi();
                        ((Activity) context).finish();
                    }
                });
                psDialog.show();
            } else if (!psDialog.isShowing()) {
                psDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same dialog flow as backWifi, but with the connection-failed message. That message appears
     * only if this method is the one that builds psDialog.
     */
    private void toRush() {
        try {
            if (psDialog == null) {
                psDialog = new ProgressDialog(context);
                psDialog.setMessage(getString(R.string.toast_wifi_connect_fail));
                psDialog.setCancelable(false);
                psDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        toWifi();
                        ((Activity) context).finish();
                    }
                });
                psDialog.show();
            } else if (!psDialog.isShowing()) {
                psDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens ConnectionActivity and finishes the hosting activity.
     */
    private void toWifi() {
        Intent intent = new Intent();
        intent.setClass(context, ConnectionActivity.class);
        startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Builds views and helpers once per view creation. The Wi-Fi receiver registered here is
     * unregistered in onDestroy. The recording controls and the surface are not wired until
     * onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.activity_photo, container, false);
        mToastComon = ToastComon.createToastConfig();
        countdownUtils = new CountdownUtils();
        initViews(view);
        // The string is the action of WifiManager.NETWORK_STATE_CHANGED_ACTION, whose intents
        // carry the EXTRA_NETWORK_INFO that the receiver reads.
        IntentFilter filter = new IntentFilter("android.net.wifi.STATE_CHANGE");
        getActivity().registerReceiver(wifiRecevier, filter);
        Log.e("Video", "onCreateView");
        return view;
    }

    /**
     * Binds views and sets the orientation flags. The chronometer gets
     * OnChronometerTickListenerImpl here, so the cyclic reset and max-time refresh run on every
     * tick once it is started.
     */
    private void initViews(View view) {

        wifiImageView = view.findViewById(R.id.wifi);
        image_record = view.findViewById(R.id.image_onRecord);
        resTextView = view.findViewById(R.id.textView_top_resolution);
        maxRecordTimeTextView = view.findViewById(R.id.textView_top_max_record_time);
        imageView_battery = view.findViewById(R.id.imageView_battery);
        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        ivOpenSong = view.findViewById(R.id.open_song);
        iv_change_double = view.findViewById(R.id.iv_change_double);
        movie_topPanel = view.findViewById(R.id.layout_top);

        recordTime = view.findViewById(R.id.tt);

        button_record = view.findViewById(R.id.button_record);
        chronometer = view.findViewById(R.id.timer);
        //加载计时监听类
        OnChronometerTickListenerImpl tickListener = new OnChronometerTickListenerImpl();
        //设置监听
        chronometer.setOnChronometerTickListener(tickListener);
        ivRecordImageView = view.findViewById(R.id.iv_recording_photo);
        ivCard = view.findViewById(R.id.sdcard);

        videoLayout = view.findViewById(R.id.video_surface_frame);
        // A tap toggles the record button and top panel only in landscape. It also posts "noShow"
        // or "show" on EventBus for other subscribers.
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isPorat) {
                    if (showPorat) {
                        showPorat = false;
                        button_record.setVisibility(View.GONE);
                        movie_topPanel.setVisibility(View.GONE);
                        EventBus.getDefault().post("noShow");
                    } else {
                        showPorat = true;
                        button_record.setVisibility(View.VISIBLE);
                        movie_topPanel.setVisibility(View.VISIBLE);
                        EventBus.getDefault().post("show");
                    }
                }
            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        // The orientation at creation sets isPorat. Portrait also forces the controls visible and
        // posts "show".
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPorat = true;
            EventBus.getDefault().post("show");
            button_record.setVisibility(View.VISIBLE);
            movie_topPanel.setVisibility(View.VISIBLE);
            try {
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                int screenHeigh = dm.heightPixels;
                ViewGroup.LayoutParams lp = mTextureView.getLayoutParams();
                lp.width = 1;
                lp.height = 1;
                mTextureView.setLayoutParams(lp);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isPorat = false;
            try {

                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                int screenHeigh = dm.heightPixels;
                ViewGroup.LayoutParams lp = mTextureView.getLayoutParams();
                lp.width = 1;
                lp.height = 1;
                mTextureView.setLayoutParams(lp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the cyclic label at cyclicRecord, which must be a valid index. Before any 2003 entry
     * arrives, this is the first label.
     */
    public String getCyclicTime() {
        return ProfileItem.list_cyclic_rec.get(cyclicRecord);
    }

    /**
     * Sets the chronometer from the device's own recording time. The query runs on single, so when
     * this is called from a worker task the chronometer changes only after that task ends. An
     * empty reply starts from zero; otherwise the base moves back by the reply in seconds.
     */
    public void syncRecordTimer(final Chronometer target) {
        try {
            single.execute(new Runnable() {
                @Override
                public void run() {
                    String time = NVTKitModel.qryRecTime();
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int hour;
                            if (TextUtils.isEmpty(time)) {
                                // 开始计时
                                target.setBase(SystemClock.elapsedRealtime());
                                hour = (int) ((SystemClock.elapsedRealtime() - target.getBase()) / 1000 / 60);
                                target.setFormat("0" + String.valueOf(hour) + ":%s");
                                target.start();
                            } else {
                                // 开始计时
                                target.setBase(SystemClock.elapsedRealtime() - Integer.valueOf(time) * 1000);
                                // Example: reply "125" moves the base back 125,000 ms. hour =
                                // 125000/1000/60/60 = 0, so the format is "00:%s" and the display
                                // reads 00:02:05.
                                hour = (int) ((SystemClock.elapsedRealtime() - target.getBase()) / 1000 / 60 / 60);
                                target.setFormat("0" + String.valueOf(hour) + ":%s");
                                target.start();
                            }
                        }
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            // Reached after onDestroy has shut single down; the timer is then left as it was.
            e.printStackTrace();
        }
    }

    /**
     * Restarts the chronometer at zero, unlike syncRecordTimer, which reads the device time. The
     * prefix is always "00:" because the elapsed time is 0 at this point.
     */
    public void restartRecordTimer(final Chronometer target) {
        //将计时器清零
        target.setBase(SystemClock.elapsedRealtime());
        int hour = (int) ((SystemClock.elapsedRealtime() - target.getBase()) / 1000 / 60);
        target.setFormat("0" + String.valueOf(hour) + ":%s");
        target.start();
    }

    /**
     * Used when not recording. The base resets to now and the chronometer stops, so the next start
     * shows 00:00.
     */
    public void resetRecordTimer(final Chronometer target) {
        //将计时器清零
        target.setBase(SystemClock.elapsedRealtime());
        //关闭计时器
        target.stop();
    }

    /**
     * Stops and restarts live view directly. It must therefore be called on the UI thread, after
     * onResume has created mTextureView.
     */
    public void rushView() {
        NVTKitModel.videoStop();
        ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
        temp.height = 1;
        temp.width = 1;
        mTextureView.setLayoutParams(temp);
        NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
    }

    /**
     * 打开录影界面
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("Video", "onResume");
        Log.e("录像界面1", "videoFragment onResume");
        // The whole setup runs only while MyApp.page is 0. After code 23 sets it to 1, a resume
        // does nothing here.
        if (MyApp.page == 0) {
            NVTKitModel.setAskMenuItemBeforePlay(false);

            // A new loading dialog per resume. It must exist before the setLoading(true) below can
            // show anything.
            dialog = new CustomDialog(context);
            MyApp.page = 0;
            Log.e("进来", "进来1");
            // From here on, device notifications arrive in eventHandler.
            NVTKitModel.setWifiEventListener(eventHandler);
            setLoading(true);
            button_record.setVisibility(View.VISIBLE);

            // A fresh SurfaceView per resume. onPause removes it, so each resume and pause pair
            // adds and removes one surface.
            mTextureView = new SurfaceView(getActivity());
            videoLayout.addView(mTextureView);
            // onResumeTask comes first because its queued task posts a live-view start that uses
            // mTextureView. The calls after it only attach click listeners, and each replaces any
            // listener set before.
            onResumeTask();
            buttonRecordClick();
            initTop();
            picOnRecord();
            clickSing();
            changeDouble();
            Log.e("录像界面2", "videoFragment onResume");

        }
    }

    /**
     * Stops the device preview; the surface stays in the frame.
     */
    public void stopLiveView() {
        NVTKitModel.videoStop();
    }

    /**
     * Refreshes the screen without a pause. It restarts live view on the UI thread, queues
     * getStatus on single, and attaches the click listeners again, each replacing the previous
     * one. It reuses the dialog and surface from onResume, so it needs an earlier onResume.
     */
    public void rushVideoFragment() {
        if (MyApp.page == 0) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                    temp.height = 1;
                    temp.width = 1;
                    mTextureView.setLayoutParams(temp);
                    NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                }
            });

            // getStatus is queued rather than run here because its device calls block.
            single.execute(new Runnable() {
                @Override
                public void run() {
                    getStatus();
                }
            });
            buttonRecordClick();
            initTop();
            picOnRecord();
            clickSing();
            changeDouble();
            Log.e("录像界面2", "videoFragment onResume");

        }
    }


    /**
     * Worker-thread status refresh used by rushVideoFragment. It applies the reply map in one UI
     * task, then queries and shows the maximum recording time.
     */
    private void getStatus() {
        try {
            deviceStatusMap = NVTKitModel.qryDeviceStatus();
            Log.e("录像界面的状态值2", deviceStatusMap.toString());
            if (deviceStatusMap != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The 2016 entry sets isRecording first, inside the UI task, and the
                        // listener is told. A missing entry leaves isRecording unchanged.
                        if (deviceStatusMap.get("2016") != null) {
                            if ("1".equals(deviceStatusMap.get("2016"))) {
                                isRecording = true;
                                if (mListener != null) {
                                    mListener.onFragmentInteraction(new Interaction(1, true));
                                }
                            } else {
                                isRecording = false;
                                if (mListener != null) {
                                    mListener.onFragmentInteraction(new Interaction(1, false));
                                }

                            }
                        }
                        // This runnable already runs on the UI thread, where runOnUiThread runs an
                        // action at once. Each entry below is therefore applied before setRecTime
                        // reads isRecording.
                        Set<String> keySet = deviceStatusMap.keySet();
                        Iterator<String> it = keySet.iterator();
                        while (it.hasNext()) {
                            final String key = it.next();
                            final String value = deviceStatusMap.get(key);
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switch (key) {
                                        case "2002":
                                            Log.e("录像界面", MyApp.movieIndexList.size() + value);
                                            try {
                                                for (int i = 0; i < MyApp.movieIndexList.size(); i++) {
                                                    if (MyApp.movieIndexList.get(i).equals(value)) {

                                                        // The 2002 value is matched against
                                                        // MyApp.movieIndexList, and the label at the same
                                                        // position in MyApp.movieList is shown. For example,
                                                        // a value equal to movieIndexList.get(2) shows
                                                        // movieList.get(2). The loader is hidden even when
                                                        // nothing matches.
                                                        resTextView.setText(MyApp.movieList.get(i));

                                                    }
                                                }
                                                setLoading(false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        case "3028":
                                            // An empty 3028 value keeps the button hidden and
                                            // doubleStatus unchanged.
                                            if (!TextUtils.isEmpty(value)) {
                                                iv_change_double.setVisibility(View.VISIBLE);
                                                doubleStatus = value;
                                                Log.e("录像界面", doubleStatus);
                                            }
                                            break;
                                        case "2003":
                                            try {
                                                // A non-numeric value, or an index outside
                                                // list_cyclic_rec, throws and is only logged,
                                                // keeping the earlier cyclic state.
                                                cyclicRecord = Integer.valueOf(value);
                                                cyclicTime = ProfileItem.list_cyclic_rec.get(cyclicRecord);
                                                Log.e("循环录像", cyclicTime);
                                                // loopRecordingOff is true only when the cyclic
                                                // setting reads "OFF". Card status "3" blocks
                                                // recording only in that case.
                                                if ("OFF".equals(cyclicTime)) {
                                                    loopRecordingOff = true;
                                                } else {
                                                    loopRecordingOff = false;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        case "2007":
                                            // Values other than "0" and "1" leave the icon and
                                            // isOpen as they were.
                                            if ("0".equals(value)) {
                                                ivOpenSong.setImageResource(R.mipmap.close_song);
                                                isOpen = false;
                                            }
                                            if ("1".equals(value)) {
                                                ivOpenSong.setImageResource(R.mipmap.open_song);
                                                isOpen = true;
                                            }
                                            break;
                                    }
                                }
                            });
                        }
                        Log.e("这里调用", "8" + isRecording);
                        setRecTime();
                    }
                });

                // Queried on the worker thread after the UI task was posted, so it does not wait
                // for that task.
                max_rec_time = NVTKitModel.qryMaxRecSec();

                // Skipped when wasRecordingOnResume is set, i.e. when the fragment already held
                // isRecording true at onResumeTask. The reply's 2016 is read here: the posted task
                // above sets isRecording from it only later, on the UI thread.
                if (!wasRecordingOnResume) {
                    if ("1".equals(deviceStatusMap.get("2016")) && max_rec_time != null) {
                        countdownUtils.show(Long.parseLong(max_rec_time), maxRecordTimeTextView);
                    }
                }

                if (max_rec_time != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int sec = Integer.valueOf(max_rec_time);
                                // Seconds to HH:MM:SS. For 3725: 3725/3600 = 1, (3725/60)%60 =
                                // 62%60 = 2, and 3725%60 = 5, giving 01:02:05.
                                maxRecordTimeTextView.setText(String.format("%02d", sec / 3600) + ":" + String.format("%02d", (sec / 60) % 60) + ":" + String.format("%02d", sec % 60));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the 2007 setting. The worker sends par=0 when isOpen is true and par=1 otherwise,
     * without reading a reply, and the icon and listener then update on the UI thread. isOpen
     * flips inside the worker task, so quick taps queue tasks that each read the value the
     * previous one left, and the sent values alternate.
     */
    private void clickSing() {
        ivOpenSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isOpen) {
                            NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2007&par=0");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivOpenSong.setImageResource(R.mipmap.close_song);
                                    mListener.onFragmentInteraction(new Interaction(2, "0"));
                                }
                            });

                            // Flipped on the worker after the icon change is posted; the next
                            // queued tap sees this value.
                            isOpen = false;
                        } else {
                            NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2007&par=1");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivOpenSong.setImageResource(R.mipmap.open_song);
                                    mListener.onFragmentInteraction(new Interaction(2, "1"));
                                }
                            });
                            isOpen = true;
                        }
                    }
                });

            }
        });
    }

    /**
     * Only sets whether the button is clickable. When it is, the hasSDCard check in the click
     * handler still applies.
     */
    public void canTakeVideo(boolean isCan) {
        if (isCan) {
            button_record.setClickable(true);
        } else {
            button_record.setClickable(false);
        }
    }

    /**
     * Cycles the 3028 setting through ProfileItem.list_double_index. It stops the preview, sends
     * the next value, waits 500 ms, then restarts live view, tells the listener and hides the
     * loader.
     */
    public void changeDouble() {
        iv_change_double.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                try {
                    single.execute(new Runnable() {
                        @Override
                        public void run() {
                            NVTKitModel.videoStop();
                            if (ProfileItem.list_double_index.size() != 0) {
                                for (int i = 0; i < ProfileItem.list_double_index.size(); i++) {
                                    String index = ProfileItem.list_double_index.get(i);
                                    // Uses contains, not equals, so every entry whose text
                                    // includes doubleStatus matches and the last match wins. With
                                    // no match, statusIndex keeps its previous value.
                                    if (index.contains(doubleStatus)) {
                                        statusIndex = i;
                                        // Wrap-around example: with entries "0", "1", "2" and
                                        // doubleStatus "2", the match is the last index,
                                        // statusIndex becomes -1, and entry 0 is sent. With
                                        // doubleStatus "0", it sends "1".
                                        if (statusIndex == ProfileItem.list_double_index.size() - 1) {
                                            statusIndex = -1;
                                        }
                                    }
                                }

                                // The entry must parse as an integer. Integer.valueOf drops any
                                // leading zeros before the value goes into the command URL.
                                NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3028&par=" + Integer.valueOf(ProfileItem.list_double_index.get(statusIndex + 1)));
                                try {
                                    // Gives the device 500 ms after the command before the preview
                                    // restarts.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                doubleStatus = ProfileItem.list_double_index.get(statusIndex + 1);
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reports the new entry's index followed by "A", for
                                        // example "0A" after wrapping to the first entry.
                                        mListener.onFragmentInteraction(new Interaction(2,
                                                (statusIndex + 1) + "A"));
                                        NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                                        ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                        temp.height = 1;
                                        temp.width = 1;
                                        mTextureView.setLayoutParams(temp);
                                        setLoading(false);

                                    }
                                });
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        });
    }

    /**
     * Same status handling as getStatus, but without the 2016 recording flag, the countdown or the
     * max-time label. It queries again at once until a map comes back.
     */
    public void getStatusRetrying() {
        // Queued on single, so it holds the worker for the 1 s wait and for as long as the retry
        // loop keeps querying.
        single.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    Map<String, String> deviceStatusMap = NVTKitModel.qryDeviceStatus();
                    while (true) {
                        if (deviceStatusMap != null) {
                            break;
                        } else {
                            deviceStatusMap = NVTKitModel.qryDeviceStatus();
                        }
                    }
                    Log.e("录像界面的状态值1", deviceStatusMap.toString());
                    Set<String> keySet = deviceStatusMap.keySet();
                    Iterator<String> it = keySet.iterator();
                    // Unlike getStatus, this loop runs on the worker thread, so each entry becomes
                    // a separate queued UI task, applied later in iteration order.
                    while (it.hasNext()) {
                        final String key = it.next();
                        final String value = deviceStatusMap.get(key);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switch (key) {
                                    case "2002":
                                        try {
                                            for (int i = 0; i < MyApp.movieIndexList.size(); i++) {
                                                if (MyApp.movieIndexList.get(i).equals(value)) {
                                                    resTextView.setText(MyApp.movieList.get(i));

                                                }
                                            }
                                            setLoading(false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case "3028":
                                        if (!TextUtils.isEmpty(value)) {
                                            iv_change_double.setVisibility(View.VISIBLE);
                                            doubleStatus = value;
                                            Log.e("录像界面", doubleStatus);
                                        }
                                        break;
                                    case "2003":
                                        try {
                                            cyclicRecord = Integer.valueOf(value);
                                            cyclicTime = ProfileItem.list_cyclic_rec.get(cyclicRecord);
                                            Log.e("循环录像", cyclicTime);
                                            if ("OFF".equals(cyclicTime)) {
                                                loopRecordingOff = true;
                                            } else {
                                                loopRecordingOff = false;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case "2007":
                                        if ("0".equals(value)) {
                                            ivOpenSong.setImageResource(R.mipmap.close_song);
                                            isOpen = false;
                                        }
                                        if ("1".equals(value)) {
                                            ivOpenSong.setImageResource(R.mipmap.open_song);
                                            isOpen = true;
                                        }
                                        break;
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });

    }

    /**
     * Queries the card status on single and applies it on the UI thread. Statuses other than "0",
     * "1" and "3" change nothing.
     */
    public void checkSDcardStaus() {
        single.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sdCard = NVTKitModel.qryCardStatus();
                    if (sdCard != null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // sdCard is a shared field and is read again here. A later query
                                // may have set it to null before this task runs, hence the second
                                // check.
                                if (sdCard != null) {
                                    switch (sdCard) {
                                        case "0":
                                            ivCard.setVisibility(View.GONE);
                                            mToastComon.ToastShow(context, Toast.LENGTH_SHORT, R.string.toast_no_sdcard);
                                            hasSDCard = false;
                                            break;
                                        case "1":
                                            ivCard.setVisibility(View.VISIBLE);
                                            button_record.setClickable(true);
                                            hasSDCard = true;
                                            break;
                                        case "3":
                                            ivCard.setVisibility(View.VISIBLE);
                                            // Status "3" keeps the card icon, and blocks
                                            // recording only when the cyclic setting is "OFF"
                                            // (loopRecordingOff).
                                            if (loopRecordingOff) {
                                                sdCardFull = true;
                                                hasSDCard = false;
                                            }
                                            break;
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on single, queued from initTop. It stops the preview and sends the size at position
     * which in MyApp.movieIndexList. The label, max time and preview restart happen only when both
     * the size ack and the max-seconds reply are non-null.
     */
    public void setResolution(final int which) {
        try {
            NVTKitModel.videoStop();
            // MyApp.movieIndexList and MyApp.movieList must line up by position, since which
            // indexes both.
            String ack = NVTKitModel.setMovieRecordSize(MyApp.movieIndexList.get(which));
            Log.e("设置", String.valueOf(ack));
            if (ack != null) {
                final String max_rec_time = NVTKitModel.qryMaxRecSec();
                // With an ack but no max time, the top panel becomes non-clickable. Its resolution
                // dialog then no longer opens until setResolution or stopRecord makes the panel
                // clickable again.
                if (max_rec_time != null) {
                    movie_topPanel.setClickable(true);
                    setLoading(false);
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (MyApp.movieList != null) {
                                try {
                                    resTextView.setText(MyApp.movieList.get(which));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (max_rec_time != null) {
                                int sec = Integer.valueOf(max_rec_time);
                                maxRecordTimeTextView.setText(String.format("%02d", sec / 3600) + ":" + String.format("%02d", (sec / 60) % 60) + ":" + String.format("%02d", sec % 60));
                            }

                            ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                            temp.height = 1;
                            temp.width = 1;
                            mTextureView.setLayoutParams(temp);
                            NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);

                        }
                    });

                } else {
                    setLoading(false);
                    movie_topPanel.setClickable(false);

                }

            } else {
                // A null ack only hides the loader; the preview stopped above is not restarted
                // here.
                setLoading(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 分辨率信息
     */
    private void initTop() {

        // Tapping the top panel while not recording opens a list of MyApp.movieList. While
        // recording, it only shows a toast.
        movie_topPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRecording) {
                    try {
                        // Rows use R.layout.simple. The chosen position which also indexes
                        // MyApp.movieIndexList in setResolution.
                        final ArrayAdapter adapter = new ArrayAdapter(context, R.layout.simple, MyApp.movieList);
                        View mTitleView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_title, null);
                        ((TextView) mTitleView.findViewById(R.id.custom_title)).setText(R.string.set_reslution);

                        new AlertDialog.Builder(context)
                                .setCustomTitle(mTitleView)
                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, final int which) {
                                        // Checked again because recording can start while the
                                        // dialog is open.
                                        if (isRecording) {
                                            mToastComon.ToastShow(context, Toast.LENGTH_SHORT, R.string.toast_stop_record);
                                        } else {

                                            setLoading(true);
                                            //设置录像分辨率
                                            single.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setResolution(which);
                                                }
                                            });
                                            // Finds the last position whose index equals the
                                            // chosen one. With unique entries, this is which
                                            // itself.
                                            String chosenIndex = MyApp.movieIndexList.get(which);
                                            int position = 0;
                                            for (int i = 0; i < MyApp.movieIndexList.size(); i++) {
                                                if (MyApp.movieIndexList.get(i).equals(chosenIndex)) {
                                                    position = i;
                                                }
                                            }
                                            // The listener is told at once, before setResolution
                                            // has confirmed the change on the device.
                                            mListener.onFragmentInteraction(new Interaction(2,
                                                    MyApp.movieList.get(position)));

                                        }
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    mToastComon.ToastShow(context, Toast.LENGTH_SHORT, R.string.toast_stop_record);
                }
            }
        });
    }

    /**
     * Recording indicator, shown and hidden by setRecTime and setRecordUI and blinked by
     * MyTimerTask.
     */
    public ImageView image_record;

    /**
     * Sizes the surface to 16:9 for the new orientation. Portrait uses the screen width: a 1080 px
     * width gives 1080×607 (9720/16, rounded down). Landscape uses the screen height: a 1080 px
     * height gives 1920×1080. mTextureView must already exist, which holds only after onResume.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("Video", "onConfigurationChanged");
        DisplayMetrics dm = new DisplayMetrics();
        // Portrait also brings the controls back and posts "show". Landscape only clears isPorat
        // and leaves the controls as they were.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPorat = true;
            EventBus.getDefault().post("show");
            button_record.setVisibility(View.VISIBLE);
            movie_topPanel.setVisibility(View.VISIBLE);

            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeigh = dm.heightPixels;
            ViewGroup.LayoutParams lp = mTextureView.getLayoutParams();
            lp.width = screenWidth;
            lp.height = screenWidth * 9 / 16;
            mTextureView.setLayoutParams(lp);


        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isPorat = false;

            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeigh = dm.heightPixels;
            ViewGroup.LayoutParams lp = mTextureView.getLayoutParams();
            lp.width = screenHeigh * 16 / 9;
            lp.height = screenHeigh;
            mTextureView.setLayoutParams(lp);
        }
    }

    /**
     * Sends command 9983 at once and then every 10,000 ms. It runs on heartTimer's own thread,
     * alongside the tasks on single.
     */
    private void sendHeartBeat() {

        // 每10秒发送一条心跳
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=9983");
            }
        }, 0, 10000);
    }

    /**
     * Puts the device into the mode this screen needs and starts live view. The path depends on
     * the AP state NVTKitModel reports, and no task is queued when that state is neither DISABLED
     * nor ENABLED. It then records wasRecordingOnResume and redraws the record UI from the current
     * isRecording.
     */
    private void onResumeTask() {
        //连接设备
        if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {
            Log.e("111111", "11111111");
            single.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // STATUS 22 is left by code 23 in eventHandler. In that case the preview
                        // is stopped and the task waits 3 s instead of changing mode.
                        if (MyApp.STATUS == 22) {
                            NVTKitModel.videoStop();
                            Thread.sleep(3000);
                        } else {
                            //通过切换模式打开预览，再打开
                            String result = NVTKitModel.changeMode(1);
                            // On "success" it waits 1600 ms for the switch. On any other reply it
                            // shows a toast, waits 3 s, asks once more without checking that
                            // reply, waits 500 ms, hides the loader, and then carries on.
                            if ("success".equals(result)) {
                                Log.e("进来", "进来2");
                                Thread.sleep(1600);
                            } else {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), R.string.mode_change_fail, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                SystemClock.sleep(3000);
                                NVTKitModel.changeMode(1);
                                SystemClock.sleep(500);
                                setLoading(false);
                            }
                        }
                        // STATUS is reset so the next resume changes mode again.
                        MyApp.STATUS = 0;
                        NVTKitModel.setPlayMode(1);
                        SystemClock.sleep(100);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                temp.height = 1;
                                temp.width = 1;
                                mTextureView.setLayoutParams(temp);
                                NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                            }
                        });
                        // Fills in battery, card and status after the preview start has been
                        // posted.
                        checkDeviceStatus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED)) {
            Log.e("111111", "222222222");
            // This branch needs the device MAC that checkDeviceStatus saves in "device_info".
            // Without it, the reconnect dialog opens instead of any device call.
            SharedPreferences settings = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
            String mac = settings.getString("device_mac", null);
            if (mac == null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        backWifi();
                    }
                });
            } else {
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setLoading(true);
                            String result = NVTKitModel.changeMode(1);
                            // Any non-null reply from changeMode counts as success here.
                            if (result != null) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                                    }
                                });
                                checkDeviceStatus();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // After the task's own show above, whatever the mode change answered.
                        setLoading(false);
                    }
                });
            }
        }
        // These lines run on the caller's thread right after queueing, so the snapshot and the
        // redraw use isRecording as it stood when the tasks were queued.
        Log.e("这里调用", "7" + isRecording);
        if (isRecording) {
            wasRecordingOnResume = true;
        } else {
            wasRecordingOnResume = false;
        }
        setRecTime();
    }

    /**
     * Undoes onResume: it hides the loader, dialogs and record button, closes the notify socket,
     * stops the preview and removes the surface. The next onResume must therefore add a new
     * surface.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.e("onPause", "Video");
        setLoading(false);
        if (pausedialog != null) {
            pausedialog.dismiss();
        }
        if (psDialog != null) {
            psDialog.dismiss();
        }
        if (button_record != null) {
            button_record.setVisibility(View.GONE);
        }
        NVTKitModel.closeNotifySocket();
        NVTKitModel.videoStop();

        try {
            if (mTextureView != null) {
                videoLayout.removeView(mTextureView);
            }
        } catch (Exception e) {

        }
        Log.e("Video", "onPause");
    }

    /**
     * shutdown lets tasks already queued on single finish, but any later execute throws
     * RejectedExecutionException. The handler queues are cleared so their pending posts do not run
     * after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pausedialog != null) {
            pausedialog.dismiss();
        }
        if (psDialog != null) {
            psDialog.dismiss();
        }
        if (videoHandler != null) {
            videoHandler.removeCallbacksAndMessages(null);
        }
        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
        }

        if (wifiRecevier != null) {
            // Pairs with the registerReceiver in onCreateView.
            getActivity().unregisterReceiver(wifiRecevier);
        }
        if (single != null) {
            single.shutdown();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        Log.e("Video", "onDestroy");
    }

    /**
     * Takes the listener from the context field set by the constructor, not from the activity
     * argument. The RuntimeException is thrown inside the try, so a context that is not a listener
     * is only logged and mListener stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {

            if (!(context instanceof OnFragmentInteractionListener)) {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
            mListener = (OnFragmentInteractionListener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Implemented by the hosting activity. Every recording-state and setting change in this class
     * is reported through it.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Interaction inter);
    }

    /************
     * 获取设备的状态
     *************/
    public boolean checkDeviceStatus() {
        // Init states 2 and 3 post a jump to ConnectionActivity, but the method still goes on with
        // the queries below. When the AP state is DISABLED, it instead saves the device MAC in
        // "device_info", which the ENABLED branch of onResumeTask needs.
        if (NVTKitModel.getInitState() == 2) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoading(false);
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ConnectionActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        } else if (NVTKitModel.getInitState() == 3) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoading(false);
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ConnectionActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        } else if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {
            SharedPreferences settings = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("device_mac", NVTKitModel.getDeviceMac());
            editor.commit();

        }
        /******************
         * 获取电池状态
         ****************/
        try {
            // ack_battery is a field so the posted task can read it. "0" and "1" both show
            // battery_75, "2" shows half, "3" zero, "4" 25 and "5" charging; other values leave
            // the icon as it was.
            ack_battery = NVTKitModel.qryBatteryStatus();
            if (ack_battery != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        switch (ack_battery) {
                            case "0":
                                imageView_battery.setBackgroundResource(R.mipmap.battery_75);
                                break;
                            case "1":
                                imageView_battery.setBackgroundResource(R.mipmap.battery_75);
                                break;
                            case "2":
                                imageView_battery.setBackgroundResource(R.mipmap.battery_half);
                                break;
                            case "3":
                                imageView_battery.setBackgroundResource(R.mipmap.battery_zero);
                                break;
                            case "4":
                                imageView_battery.setBackgroundResource(R.mipmap.battery_25);
                                break;
                            case "5":
                                imageView_battery.setBackgroundResource(R.mipmap.battery_charging);
                                break;
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        /*********************
         *   SD卡状态
         ********************/
        try {
            // Uses the cached MyApp.CARD_STATUS instead of asking the device, then applies the
            // same three cases as checkSDcardStaus.
            sdCard = MyApp.CARD_STATUS;
            if (sdCard != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (sdCard) {
                            case "0":
                                ivCard.setVisibility(View.GONE);
                                mToastComon.ToastShow(context, Toast.LENGTH_SHORT, R.string.toast_no_sdcard);
                                hasSDCard = false;
                                break;
                            case "1":
                                ivCard.setVisibility(View.VISIBLE);
                                button_record.setClickable(true);
                                hasSDCard = true;
                                break;
                            case "3":
                                ivCard.setVisibility(View.VISIBLE);
                                if (loopRecordingOff) {
                                    sdCardFull = true;
                                    hasSDCard = false;
                                }
                                break;
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Same status handling as getStatus.
            deviceStatusMap = NVTKitModel.qryDeviceStatus();
            Log.e("录像界面的状态值2", deviceStatusMap.toString());
            if (deviceStatusMap != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceStatusMap.get("2016") != null) {
                            if ("1".equals(deviceStatusMap.get("2016"))) {
                                isRecording = true;
                                if (mListener != null) {
                                    mListener.onFragmentInteraction(new Interaction(1, true));
                                }
                            } else {
                                isRecording = false;
                                if (mListener != null) {
                                    mListener.onFragmentInteraction(new Interaction(1, false));
                                }

                            }
                        }
                        Set<String> keySet = deviceStatusMap.keySet();
                        Iterator<String> it = keySet.iterator();
                        while (it.hasNext()) {
                            final String key = it.next();
                            final String value = deviceStatusMap.get(key);
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switch (key) {
                                        case "2002":
                                            Log.e("录像界面", MyApp.movieIndexList.size() + value);
                                            try {
                                                for (int i = 0; i < MyApp.movieIndexList.size(); i++) {
                                                    if (MyApp.movieIndexList.get(i).equals(value)) {
                                                        resTextView.setText(MyApp.movieList.get(i));

                                                    }
                                                }
                                                setLoading(false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        case "3028":
                                            if (!TextUtils.isEmpty(value)) {
                                                iv_change_double.setVisibility(View.VISIBLE);
                                                doubleStatus = value;
                                                Log.e("录像界面", doubleStatus);
                                            }
                                            break;
                                        case "2003":
                                            try {
                                                cyclicRecord = Integer.valueOf(value);
                                                cyclicTime = ProfileItem.list_cyclic_rec.get(cyclicRecord);
                                                Log.e("循环录像", cyclicTime);
                                                if ("OFF".equals(cyclicTime)) {
                                                    loopRecordingOff = true;
                                                } else {
                                                    loopRecordingOff = false;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        case "2007":
                                            if ("0".equals(value)) {
                                                ivOpenSong.setImageResource(R.mipmap.close_song);
                                                isOpen = false;
                                            }
                                            if ("1".equals(value)) {
                                                ivOpenSong.setImageResource(R.mipmap.open_song);
                                                isOpen = true;
                                            }
                                            break;
                                    }
                                }
                            });
                        }
                        Log.e("这里调用", "8" + isRecording);
                        setRecTime();
                    }
                });

                max_rec_time = NVTKitModel.qryMaxRecSec();
                // As in getStatus, the reply's 2016 rather than isRecording, which the posted task
                // sets later.
                if (!wasRecordingOnResume) {
                    if ("1".equals(deviceStatusMap.get("2016")) && max_rec_time != null) {
                        countdownUtils.show(Long.parseLong(max_rec_time), maxRecordTimeTextView);
                    }
                }
                if (max_rec_time != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int sec = Integer.valueOf(max_rec_time);
                                maxRecordTimeTextView.setText(String.format("%02d", sec / 3600) + ":" + String.format("%02d", (sec / 60) % 60) + ":" + String.format("%02d", sec % 60));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after all three refreshes: the loader is hidden and true is returned.
        setLoading(false);
        return true;
    }

    /**
     * Capture button. Each accepted tap queues movie_rec_trigger_rawenc on single and shows a
     * toast on "success". Taps within 1500 ms of the last accepted tap are dropped. For taps at 0,
     * 1000 and 1600 ms, the second is dropped (1000 ≤ 1500) and the third is accepted (1600 >
     * 1500).
     */
    private void picOnRecord() {
        ivRecordImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastTimeMillis > 1500) {
                    lastTimeMillis = currentTime;
                    setLoading(true);
                    single.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String result = NVTKitModel.movie_rec_trigger_rawenc();
                                if ("success".equals(result)) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mToastComon.ToastShow(context, Toast.LENGTH_SHORT, R.string.toast_cut_photo);
                                            setLoading(false);
                                        }
                                    });


                                }
                                // Any other reply (or none) hides the loading dialog too.
                                setLoading(false);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 保存文件
     *
     * @param bitmap
     */
    public static void savePNG_After(Bitmap bitmap) {

        // Saves the bitmap as a JPEG at quality 100 under Util.local_photo_path. The name is
        // year_month_day_ hour_minute_second, with no zero padding, a space after the third
        // underscore and no extension. Calendar.MONTH counts from 0, hence the +1. Two saves
        // within the same second write to the same file.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        String path = Util.local_photo_path + year + "_" + month + "_" + day + "_ " + hour + "_" + minute + "_"
                + second;

        File file = new File(path);
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops recording from the worker for callers other than the record button. On a null
     * recordStop reply nothing changes, not even the loader. On success it stops the preview and
     * countdown, releases the sound player, reports false, makes the top panel clickable, restarts
     * live view and redraws the record UI.
     */
    public void stopRecord() {
        single.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    String result = NVTKitModel.recordStop();
                    if (result != null) {
                        NVTKitModel.videoStop();
                        countdownUtils.stopRun();
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mediaPlayer != null) {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                            }
                        });
                        isRecording = false;
                        if (mListener != null) {
                            mListener.onFragmentInteraction(new Interaction(1, isRecording));
                        }
                        movie_topPanel.setClickable(true);
                        Log.e("这里调用", "10" + isRecording);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                temp.height = 1;
                                temp.width = 1;
                                mTextureView.setLayoutParams(temp);
                                NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                                setLoading(false);
                            }
                        });
                        setRecordUI();


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**********
     * 录像方法
     *******************/
    private void buttonRecordClick() {

        // Record button. Without a card it only shows a toast. Otherwise the loader shows, and one
        // task on single starts or stops recording according to isRecording when the task runs,
        // then restarts live view and hides the loader.
        button_record.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!hasSDCard) {
                    mToastComon.ToastShow(context, Toast.LENGTH_SHORT, R.string.toast_no_sdcard);
                } else {
                    setLoading(true);
                    single.execute(new Runnable() {
                        @Override
                        public void run() {

                            if (!isRecording) {
                                try {
                                    String result = NVTKitModel.recordStart();
                                    // A non-empty reply counts as started. The preview is stopped
                                    // and the start sound plays on the UI thread.
                                    if (!TextUtils.isEmpty(result)) {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                NVTKitModel.videoStop();
                                                if (mediaPlayer != null) {
                                                    mediaPlayer.stop();
                                                    mediaPlayer.release();
                                                    mediaPlayer = null;
                                                }
                                                // A freshly created player is not playing, so start
                                                // runs; the reset branch covers a player that is
                                                // already playing.
                                                mediaPlayer = MediaPlayer.create(getActivity(), R.raw.recording);
                                                if (!mediaPlayer.isPlaying()) {//判断是否在播放
                                                    mediaPlayer.start();
                                                } else {
                                                    mediaPlayer.reset();
                                                }
                                            }
                                        });
                                        //开始录音之后定时器扣取录像的时间
                                        String max_rec_time = NVTKitModel.qryMaxRecSec();
                                        if (max_rec_time != null) {
                                            countdownUtils.show(Long.parseLong(max_rec_time), maxRecordTimeTextView);
                                        }
                                        // oListener is called before isRecording is set, so on a
                                        // start from this path it receives false.
                                        if (oListener != null) {
                                            oListener.onRecordStart(isRecording);
                                        }
                                        if (mListener != null) {
                                            mListener.onFragmentInteraction(new Interaction(1, true));
                                        }
                                        // Set after both listeners are notified; setRecordUI then
                                        // restarts the chronometer at zero.
                                        isRecording = true;
                                        //界面改变
                                        setRecordUI();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    // A null stop reply leaves the recording state unchanged; only
                                    // the preview restart and loader hide below still run.
                                    String result = NVTKitModel.recordStop();
                                    if (result != null) {
                                        NVTKitModel.videoStop();
                                        countdownUtils.stopRun();
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mediaPlayer != null) {
                                                    mediaPlayer.stop();
                                                    mediaPlayer.release();
                                                    mediaPlayer = null;
                                                }
                                                mediaPlayer = MediaPlayer.create(getActivity(), R.raw.lltop);
                                                if (!mediaPlayer.isPlaying()) {//判断是否在播放
                                                    mediaPlayer.start();
                                                } else {
                                                    mediaPlayer.reset();
                                                }
                                            }
                                        });
                                        isRecording = false;
                                        if (mListener != null) {
                                            mListener.onFragmentInteraction(new Interaction(1, isRecording));
                                        }
                                        Log.e("这里调用", "10" + isRecording);
                                        setRecordUI();

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                        temp.height = 1;
                                        temp.width = 1;
                                        mTextureView.setLayoutParams(temp);
                                        NVTKitModel.videoPlayForLiveView(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                                        setLoading(false);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Hides the loader a second time from the worker. This runs even when
                            // the post above throws and is caught.
                            setLoading(false);

                        }
                    });

                }

            }
        });

    }

    //录像状态改变界面
    private void setRecTime() {
        ((Activity) context).runOnUiThread(new Runnable() {
            // Used after device status reads. While recording, the chronometer is set from the
            // device time through syncRecordTimer.
            @Override
            public void run() {
                // Redraw after a status read. When isRecording is false it hides the chronometer,
                // capture button and indicator, stops the timer and shows the start icon. When
                // true it shows them and calls syncRecordTimer, whose device query is queued on
                // single, so from a worker task it lands after that task ends.
                if (!isRecording) {
                    chronometer.setVisibility(View.INVISIBLE);
                    ivRecordImageView.setVisibility(View.INVISIBLE);
                    image_record.setVisibility(View.INVISIBLE);
                    resetRecordTimer(chronometer);
                    button_record.setBackgroundResource(R.mipmap.record_start);
                } else {
                    chronometer.setVisibility(View.VISIBLE);
                    //拍照文字显示
                    ivRecordImageView.setVisibility(View.VISIBLE);
                    //闪烁计时器，红点
                    image_record.setVisibility(View.VISIBLE);
                    //录像时间显示
                    syncRecordTimer(chronometer);
                    button_record.setBackgroundResource(R.mipmap.record_syop);
                }
            }
        });
    }

    //录像状态改变界面
    private void setRecordUI() {
        ((Activity) context).runOnUiThread(new Runnable() {
            // Used after a local start or stop. While recording, the chronometer restarts at zero
            // through restartRecordTimer.
            @Override
            public void run() {
                // Redraw after a local start or stop. It changes the same views as setRecTime, but
                // restarts the chronometer at zero instead of reading the device time.
                if (!isRecording) {
                    //录像时间隐藏
                    chronometer.setVisibility(View.INVISIBLE);
                    //拍照文字隐藏
                    ivRecordImageView.setVisibility(View.INVISIBLE);
                    //闪烁计时器，红点
                    image_record.setVisibility(View.INVISIBLE);
                    //录像时间隐藏
                    resetRecordTimer(chronometer);
                    button_record.setBackgroundResource(R.mipmap.record_start);
                } else {
                    chronometer.setVisibility(View.VISIBLE);
                    ivRecordImageView.setVisibility(View.VISIBLE);
                    //闪烁计时器，红点
                    image_record.setVisibility(View.VISIBLE);
                    //录像时间显示
                    restartRecordTimer(chronometer);
                    button_record.setBackgroundResource(R.mipmap.record_syop);
                }
            }
        });
    }


    /************
     * 显示对话框
     ***********/
    public void setLoading(final boolean show) {
        ((Activity) context).runOnUiThread(new Runnable() {
            // Callable from any thread, because the work is posted to the UI thread.
            // isLoading keeps repeated shows from stacking; hiding always dismisses. The dialog is
            // only built in onResume, so earlier calls fail inside the try and are only logged.
            @Override
            public void run() {
                try {
                    if (show) {
                        if (!isLoading) {
                            dialog.setCancelable(false);
                            dialog.show();
                            isLoading = true;
                        }
                    } else {
                        // isLoading is cleared before dismiss, so a failing dismiss still lets the
                        // next show through.
                        isLoading = false;
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Set through setOnListener and called once per successful record start.
     */
    public interface onListener {
        /**
         * Receives isRecording as read just before it is set to true, so the argument is false for
         * a start from this fragment's button.
         */
        void onRecordStart(boolean wasRecording);
    }

    /**
     * Null until setOnListener is called; the record start checks for null before calling it.
     */
    public onListener oListener;

    /**
     * Replaces any earlier listener; passing null turns the callback off.
     */
    public void setOnListener(onListener listener) {
        this.oListener = listener;
    }

    /**
     * 计时器监听，按循环录像时长重置计时
     */
    public class OnChronometerTickListenerImpl implements Chronometer.OnChronometerTickListener {

        /**
         * Runs on each tick while the chronometer runs. When the max-time label shows 00:00:00, it
         * stops the countdown and queues a fresh max time. It then re-reads the cyclic label and
         * restarts the display once one cyclic segment has passed. If the device keeps answering 0
         * or nothing, the label stays at zero and a new query is queued on every tick.
         */
        @Override
        public void onChronometerTick(Chronometer target) {
            try {
                if (maxRecordTimeTextView.getText().toString().contains("00:00:00")) {
                    countdownUtils.stopRun();
                    rushMaxTime();
                    // rushMaxTime fills maxTime on the worker thread. This check is queued behind
                    // it there, so it reads the fresh value and the tick does not wait for it.
                    single.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (isRecording && maxTime != null) {
                                Log.e("信息666", maxTime);
                                try {
                                    if (Long.parseLong(maxTime) > 0) {
                                        countdownUtils.show(Long.parseLong(maxTime), maxRecordTimeTextView);
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }

                // Re-read on every tick, so a cyclic change from a status reply takes effect on
                // the next tick.
                cyclicTime = ProfileItem.list_cyclic_rec.get(cyclicRecord);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Restarts the display at 00:00 once a cyclic segment has passed. For example, with
            // five_min the base moves to now after more than 300,000 ms. cyclicTime is compared
            // with localized strings, so list_cyclic_rec must hold the same text.
            if (context.getString(R.string.th_min).equals(cyclicTime)) {
                // th_min restarts after 180,000 ms, and ten_min, one_min and two_min use 600,000,
                // 60,000 and 120,000 ms. Only the label that equals cyclicTime applies.
                if ((SystemClock.elapsedRealtime() - chronometer.getBase()) > 3 * 60 * 1000) {
                    target.setBase(SystemClock.elapsedRealtime());
                }
            }
            if (context.getString(R.string.five_min).equals(cyclicTime)) {
                if ((SystemClock.elapsedRealtime() - chronometer.getBase()) > 5 * 60 * 1000) {
                    target.setBase(SystemClock.elapsedRealtime());
                }
            }
            if (context.getString(R.string.ten_min).equals(cyclicTime)) {
                if ((SystemClock.elapsedRealtime() - chronometer.getBase()) > 10 * 60 * 1000) {
                    target.setBase(SystemClock.elapsedRealtime());
                }
            }
            if (context.getString(R.string.one_min).equals(cyclicTime)) {
                if ((SystemClock.elapsedRealtime() - chronometer.getBase()) > 60 * 1000) {
                    target.setBase(SystemClock.elapsedRealtime());
                }
            }
            if (context.getString(R.string.two_min).equals(cyclicTime)) {
                if ((SystemClock.elapsedRealtime() - chronometer.getBase()) > 2 * 60 * 1000) {
                    target.setBase(SystemClock.elapsedRealtime());
                }
            }
        }
    }

    /**
     * Blinks the recording indicator. As a TimerTask its run happens on a Timer thread, so each
     * change is posted to the UI thread. isOn starts true, so while recording the first run hides
     * the indicator, the next shows it, and so on. While not recording, isOn is left alone and the
     * phase carries over.
     */
    public class MyTimerTask extends TimerTask {
        boolean isOn = true;

        @Override
        public void run() {
            if (isRecording) {
                if (isOn) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image_record.setVisibility(View.GONE);
                        }
                    });

                    isOn = false;
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image_record.setVisibility(View.VISIBLE);
                        }
                    });

                    isOn = true;
                }
            }
        }
    }

    /**
     * Queries the maximum recording seconds through MyNVTIK on single and keeps them in maxTime
     * for the tick check queued after this task. It then posts the HH:MM:SS label.
     */
    public void rushMaxTime() {
        single.execute(new Runnable() {
            @Override
            public void run() {
                maxTime = MyNVTIK.qryMaxRecSec();
                if (maxTime != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int sec = Integer.valueOf(maxTime);
                                maxRecordTimeTextView.setText(String.format("%02d", sec / 3600) + ":" + String.format("%02d", (sec / 60) % 60) + ":" + String.format("%02d", sec % 60));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

}
