/*
 * Shows the device's photo-mode live stream and lets the user take photos and pick the photo size.
 * onResume acts only when MyApp.page is 1, and otherwise switches to video mode and restarts
 * MainActivity. When it acts, it builds the player and makes eventHandler the NVTKit event
 * listener. It then queues a mode switch on the single-thread executor, which after 500 ms loads
 * device status, labels and card state and starts the stream. Device calls run on background
 * threads and post view changes through runOnUiThread on the host context. The loading overlay is
 * turned on before each operation and cleared by the player's prepared or error callback, or by
 * the failure paths.
 */
package com.tortetec.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adse.xplayer.IXMediaPlayer;
import com.adse.xplayer.XLiveVideoView;
import com.tortetec.CustomDialog;
import com.tortetec.DaZhong.R;
import com.tortetec.MyApp;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.activity.MainActivity;
import com.tortetec.base.BaseFragment;
import com.tortetec.bean.Interaction;
import com.tortetec.bean.ProfileItem;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.NoDoubleClickListener;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import com.ypy.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Photo mode fragment showing the live preview of the device.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
@SuppressLint("ValidFragment")
public class PhotoSetFragment extends BaseFragment {


    /**
     * Static, so it is shared by every instance. onResume sets it false and onPause sets it true.
     * The executor thread reads it in onResumeTask so that a page paused during the mode switch
     * does not start the stream.
     */
    private static boolean isPause = false;

    public static final String TAG = "PhotoSetFragment";
    /**
     * All queued device work runs here one task at a time, in submission order: mode switch,
     * photo, size change and queries. onDestroy shuts it down, after which execute rejects new
     * tasks.
     */
    ExecutorService single = Executors.newSingleThreadExecutor();
    /**
     * Cast to Activity for runOnUiThread and used to build dialogs, so it must be an Activity. It
     * is set by the one-argument constructor and overwritten in onAttach.
     */
    private Context context;
    /**
     * isPorat is true in portrait. The video-container tap toggles the controls only when it is
     * false, and showPorat records whether those controls are currently shown.
     */
    private boolean isPorat = true;
    /**
     * Set on the UI thread from the card status: false when the status is "0", true for any other
     * non-null value.
     */
    private boolean hasSDCard = true;
    private boolean showPorat = true;

    private RelativeLayout mPhotoSize;
    private TextView resTextView, recordTimeTextView;

    private Button button_capture;
    private ImageView imageView_battery;

    private ToastComon mToastComon;

    private OnFragmentInteractionListener mListener;
    private XLiveVideoView mPlayer = null;
    private View view;
    private ImageView ivCard, wifiImageView;

    /**
     * Built during field initialisation, before the fragment is attached, so getActivity() returns
     * null here and the weak reference holds null. handleMessage never reads it.
     */
    MyHandler eventHandler = new MyHandler(getActivity());

    private RelativeLayout mVideoViewContainer;
    MediaPlayer mediaPlayer;
    private CustomDialog dialog;
    private String free_capture_num;
    private WifiManager wManager;
    private WifiInfo wifiInfo;
    private int rssi;
    private String sdCard;
    private Map deviceStatusMap;
    /**
     * The system uses the no-argument constructor when it recreates the page. onAttach supplies
     * the context in both cases.
     */
    public PhotoSetFragment(Context context) {
        this.context = context;
    }

    public PhotoSetFragment() {
        super();
    }

    /**
     * Does nothing once onPause has released the player. With pause true, it recreates the player
     * for Util.photo_url and sets both listeners again. It then calls prepare, and because of
     * setStartOnPrepared(true) playback starts once the player is prepared, and
     * onPlayerPreparedListener clears loading.
     */
    private void rushView(boolean pause) {
        if (null == mPlayer) {
            return;
        }
        if (pause) {
            mPlayer.recreatePlayer(Util.photo_url, true);
            mPlayer.setOnPreparedListener(onPlayerPreparedListener);
            mPlayer.setOnErrorListener(onPlayerErrorListener);
        }
        Log.e(TAG, "Util.photo_url = " + Util.photo_url);
        mPlayer.prepare();
    }

    /**
     * Posts "video" on the EventBus, sets play mode 1, and blocks the calling thread for 2 s. It
     * then sets MyApp.page to 0 and restarts MainActivity, finishing the current one. It is
     * reached from onResume and the handler on the UI thread, and from checkDeviceStatus on a
     * timer thread.
     */
    private void changeMode() {
        EventBus.getDefault().post("video");
        NVTKitModel.setPlayMode(1);
        SystemClock.sleep(2000);
        MyApp.page = 0;
        Intent intent = new Intent();
        intent.setClass(MyApp.getApp(), MainActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host serves as context, also when the system rebuilt this page through the
        // no-argument constructor.
        this.context = context;
        // The exception for a host that does not implement the listener is caught and dropped
        // right away, so the fragment attaches anyway and mListener stays null.
        try {
            if (context instanceof OnFragmentInteractionListener)
                mListener = (OnFragmentInteractionListener) context;
            else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e(TAG, " PhotoSetFragment__onCreateView");
        // The view, the toast helper and the Wi-Fi receiver are set up once per view creation. The
        // receiver is registered on the host activity and unregistered in onDestroy.
        view = inflater.inflate(R.layout.photo, container, false);
        mToastComon = ToastComon.createToastConfig();
        initViews();
        // This action delivers WifiManager.EXTRA_NETWORK_INFO, which the receiver reads to choose
        // the signal icon.
        IntentFilter mReceiverFilter = new IntentFilter(
                "android.net.wifi.STATE_CHANGE");
        getActivity().registerReceiver(wifiRecevier, mReceiverFilter);
        return view;
    }

    private void initViews() {
        wifiImageView = view.findViewById(R.id.wifi);
        ivCard = view.findViewById(R.id.sdcard);
        button_capture = view.findViewById(R.id.button_capture2);
        resTextView = view.findViewById(R.id.textView_top_resolution2);
        recordTimeTextView = view.findViewById(R.id.textView_top_max_record_time2);
        imageView_battery = view.findViewById(R.id.imageView_battery2);
        mPhotoSize = view.findViewById(R.id.layout_top2);
        mVideoViewContainer = view.findViewById(R.id.videoview_container);
        checkScreenOrientation();
        // In landscape, each tap alternately hides and shows the capture button and the size bar.
        // In portrait, taps are ignored, and onPortraitOrientation makes both visible again.
        mVideoViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPorat) {
                    if (showPorat == true) {
                        showPorat = false;
                        button_capture.setVisibility(View.GONE);
                        mPhotoSize.setVisibility(View.GONE);
                    } else {
                        showPorat = true;
                        button_capture.setVisibility(View.VISIBLE);
                        mPhotoSize.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "photoFragment onResume,  MyApp.page:" + MyApp.page);
        // Page 1 is photo mode. Any other value sends the user back through changeMode instead of
        // building the preview.
        if (MyApp.page == 1) {
            NVTKitModel.setAskMenuItemBeforePlay(false);
            dialog = new CustomDialog(context);
            isPause = false;

            // Device notifications now arrive as messages in MyHandler.handleMessage.
            NVTKitModel.setWifiEventListener(eventHandler);
            // The overlay stays up until the player prepares or fails, or until onResumeTask gives
            // up on the mode switch.
            showLoad(true);

            // onPause releases and nulls the player, so every resume after a pause builds a new
            // one and adds it to the container.
            if (null == mPlayer) {
                mPlayer = new XLiveVideoView(getActivity());
                mPlayer.setOnPreparedListener(onPlayerPreparedListener);
                mPlayer.setOnErrorListener(onPlayerErrorListener);
                // prepare() starts playback by itself, so rushView never calls start.
                mPlayer.setStartOnPrepared(true);
                mVideoViewContainer.addView(mPlayer);
                //set layout

                RelativeLayout.LayoutParams videoViewLayoutParams = (RelativeLayout.LayoutParams) mPlayer.getLayoutParams();
                videoViewLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                videoViewLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT / 2;
                videoViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                mPlayer.setLayoutParams(videoViewLayoutParams);

                checkScreenOrientation();
            }

            // Queued on the executor. The click listeners below are attached at once, without
            // waiting for the mode switch.
            onResumeTask();

            initPhotoRightPanel();
            initTop();

        } else {
            changeMode();
        }

    }


    /**
     * The count query runs on the executor, and the label changes only when the reply is non-null.
     * Exceptions are only printed.
     */
    public void getMaxPhoto() {
        single.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String free_capture_num = NVTKitModel.qryMaxPhotoNum();
                    if (null != free_capture_num) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recordTimeTextView.setText(free_capture_num);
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
     * Runs on the executor thread, started from the size dialog. The list position which is mapped
     * to the device value through list_capturesize_index. The labels are updated only when both
     * the size call and the photo-count query return non-null, after a 500 ms wait; the paused
     * stream is rebuilt either way. Loading is cleared here only on an exception. Otherwise the
     * rebuilt player's prepared or error callback clears it.
     */
    public String setPhotoSize(int which) {
        showLoad(true);
        // This runs on the executor thread. If the page was paused first, mPlayer is null, and the
        // exception goes to the catch, which only clears loading.
        mPlayer.pause();
        String result = null;
        try {
            // The same position indexes list_capturesize_index for the device value and
            // list_capturesize for the label, so both lists must line up. For example, which = 2
            // sends list_capturesize_index.get(2) and later shows list_capturesize.get(2). An
            // out-of-range position throws into the catch.
            result = NVTKitModel.setPhotoSize(ProfileItem.list_capturesize_index.get(which));
            if (result != null) {
                final String free_capture_num = NVTKitModel.qryMaxPhotoNum();
                if (null != free_capture_num) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resTextView.setText(ProfileItem.list_capturesize.get(which));
                            recordTimeTextView.setText(free_capture_num);
                            rushView(true);
                        }
                    });
                    // Both replies were non-null, so the UI update above already includes the
                    // stream rebuild.
                    return result;
                }
            }
            // No reply: the labels stay, and the stream paused above plays again.
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rushView(true);
                }
            });
        } catch (Exception e) {
            showLoad(false);
        }
        return result;
    }

    private void initTop() {
        // Opens a list of the list_capturesize labels. The chosen position is queued to
        // setPhotoSize on the executor.
        mPhotoSize.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                try {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple, ProfileItem.list_capturesize);
                    View diaView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_title, null);
                    TextView tv_title = diaView.findViewById(R.id.custom_title);
                    tv_title.setText(R.string.set_photo);
                    new AlertDialog.Builder(context)
                            .setCustomTitle(diaView)
                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int which) {
                                    single.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            setPhotoSize(which);
                                        }
                                    });
                                    // The host is told about the chosen label as an Interaction of
                                    // kind 3 at once, before the device has answered and whether
                                    // or not it accepts the size.
                                    mListener.onFragmentInteraction(new Interaction(3, ProfileItem.list_capturesize.get(which)));
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
    }

    /**
     * Implemented by the host activity. In this class it only receives the kind-3 photo-size
     * Interaction from the size dialog.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Interaction interaction);
    }

    @Override
    public void onLandscapeOrientation() {
        super.onLandscapeOrientation();
        // Enables the tap-to-hide behaviour of the video container.
        isPorat = false;
        if (mPlayer != null) {
            mPlayer.onLandscapeOrientation();
        }
    }

    @Override
    public void onPortraitOrientation() {
        super.onPortraitOrientation();
        isPorat = true;
        // Posts "show" on the EventBus and forces the controls visible, so controls hidden in
        // landscape come back.
        EventBus.getDefault().post("show");
        button_capture.setVisibility(View.VISIBLE);
        mPhotoSize.setVisibility(View.VISIBLE);
        if (mPlayer != null) {
            mPlayer.onPortraitOrientation();
        }
    }


    /**
     * Asks the device for mode 0 up to three times, waiting 200 ms after each reply other than
     * "success". On success while not paused, it schedules the status check and stream start for
     * 500 ms later and stops trying. A success after the page paused neither starts the stream nor
     * ends the loop.
     */
    private void onResumeTask() {
        single.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean run=false;
                    String mode = null;
                    for (int i = 0; i < 3; i++) {
                        mode = NVTKitModel.changeMode(0);
                        Log.e(TAG, "拍照模式:" + mode + ",isPause:" + isPause + ",i:" + i);
                        if ("success".equals(mode)) {
                            if (!isPause) {
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Runs on the Timer's thread, not on the executor, so
                                        // these device queries are not serialised with the
                                        // executor's tasks.
                                        checkDeviceStatus();
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mPlayer != null) {
                                                    // The stream is set on the existing player and
                                                    // prepared without recreating it. Recreation is used
                                                    // only on the rebuild paths.
                                                    mPlayer.setDataSource(Util.photo_url);
                                                    rushView(false);
                                                }
                                                Log.e(TAG, "photo刷流");
                                            }
                                        });
                                    }
                                }, 500);
                                run=true;
                                break;
                            }
                        } else {
                            SystemClock.sleep(200);
                        }

                    }
                    // mode holds only the last attempt's reply. The toast appears only when that
                    // reply is null, while a non-success string clears loading without a message.
                    if (mode == null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.mode_change_fail);
                            }
                        });
                    }
                    // run stays false when no attempt both succeeded and found the page unpaused,
                    // so no prepare callback will clear the overlay.
                    if (run == false) {
                        showLoad(false);
                    }
                } catch (Exception e) {
                    showLoad(false);
                    e.printStackTrace();
                }
            }
        });
    }

    //check device status map
    private boolean checkDeviceStatus() {
        // Queries the status map and stores it in MyApp.StatusMap. If key "2016" is "1", it
        // switches to video mode and returns false at once. Otherwise it sets the size label from
        // key "1002", then the free-photo count, then the card icon.
        try {
            deviceStatusMap = NVTKitModel.qryDeviceStatus();
            if (null != deviceStatusMap) {
                MyApp.StatusMap = deviceStatusMap;

                if (null != deviceStatusMap.get("2016") && "1".equals(deviceStatusMap.get("2016"))) {
                    changeMode();
                    return false;
                }

                for (Object o : deviceStatusMap.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    String key = (String) entry.getKey();
                    final String val = (String) entry.getValue();

                    if ("1002".equals(key)) {//拍照的尺寸
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The status value is a position in list_capturesize. For
                                    // example, "1002" = "2" shows list_capturesize.get(2). A
                                    // non-numeric or out-of-range value only prints the exception.
                                    resTextView.setText(ProfileItem.list_capturesize.get(Integer.valueOf(val)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
            free_capture_num = NVTKitModel.qryMaxPhotoNum();
            if (null != free_capture_num) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordTimeTextView.setText(free_capture_num);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The card query and hint sit outside the try, so they run even when the status or count
        // query threw.
        sdCard = NVTKitModel.qryCardStatus();
        ((MainActivity) getActivity()).hintDeviceCardStatus(getActivity(), sdCard);
        // Kept for the posted update: takePhoto may set sdCard again (even to null) before it runs.
        final String card = sdCard;
        if (null != card) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // "0" hides the card icon. Any other non-null status, such as "1" or "3028",
                    // shows it.
                    switch (card) {
                        case "0":
                            ivCard.setVisibility(View.GONE);
                            hasSDCard = false;
                            break;
                        default:
                            hasSDCard = true;
                            ivCard.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            });
        }
        return true;
    }

    /**
     * Lets the host block or allow the capture button.
     */
    public void canTakePhoto(boolean isCan) {
        if (isCan)
            button_capture.setClickable(true);
        else
            button_capture.setClickable(false);
    }

    private void initPhotoRightPanel() {
        // setOnClickListener also makes the button clickable, so each resume undoes an earlier
        // canTakePhoto(false) or the block set by message "22".
        button_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePhoto();
            }
        });
    }

    /**
     * On the executor, it re-queries the card and passes the status to the host. It shoots only
     * for status "1" or "3028"; any other status ends the call after the hint.
     */
    private void takePhoto() {
        single.execute(new Runnable() {
            @Override
            public void run() {
                sdCard = NVTKitModel.qryCardStatus();
                Log.e(TAG, "3024:" + sdCard);
                ((MainActivity) getActivity()).hintDeviceCardStatus(getActivity(), sdCard);

                if (sdCard != null
                        && (sdCard.equals("1") || sdCard.equals("3028"))
                        ) {
                    showLoad(true);
                    // The stream is paused during capture and rebuilt by rushView(true) once the
                    // reply is handled.
                    mPlayer.pause();
                    try {
                        final Map result = MyNVTIK.takePhoto();
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != result) {
                                    Log.e(TAG, "result:" + String.valueOf(result));
                                    // Status "0" is a taken photo: the count label is updated from
                                    // FREEPICNUM and the shutter sound plays. Statuses "-7", "-11"
                                    // and "-12" show the card-full toast. A null result or any
                                    // other status updates nothing, but the stream is still
                                    // rebuilt.
                                    if ("0".equals(result.get("Status"))) {
                                        free_capture_num = (String) result.get("FREEPICNUM");
                                        recordTimeTextView.setText(free_capture_num);
                                        if (mediaPlayer != null) {
                                            mediaPlayer.stop();
                                            mediaPlayer.release();
                                            mediaPlayer = null;
                                        }
                                        // A new shutter MediaPlayer is created for each photo
                                        // after the previous one is released, so at most one is
                                        // held. onDestroy releases the last one.
                                        mediaPlayer = MediaPlayer.create(
                                                MyApp.getApp(), R.raw.captrue);
                                        if (!mediaPlayer.isPlaying()) {
                                            mediaPlayer.start();
                                        } else {
                                            mediaPlayer.reset();
                                        }
                                    } else if ("-7".equals(result.get("Status"))
                                            || "-11".equals(result.get("Status"))
                                            || "-12".equals(result.get("Status"))) {
                                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_card_full);
                                    }
                                }
                                // On the UI thread, where onPause releases the player.
                                rushView(true);
                            }
                        });

                    } catch (Exception e) {
                        // Only logged. No rebuild is posted, so the stream stays paused and the
                        // overlay stays up until something else clears them.
                        Log.e(TAG, "takePhoto异常" + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Callers include background threads and callbacks that may fire after detach. The null check
     * skips the call when there is no host, and the host must be a MainActivity.
     */
    private void showLoad(boolean load) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setLoading(load);
        }
    }

    /**
     * Forwards to MainActivity. fail is true for the heartbeat-on, "qwer" and -1002 events and
     * false for event "6".
     */
    private void toWifi(boolean fail) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).toWifi(fail);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Prevents the overlay from staying up when the page stops while an operation is still
        // pending.
        showLoad(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a mode switch still running in onResumeTask from scheduling the stream start.
        isPause = true;
        NVTKitModel.closeNotifySocket();

        if (null != mPlayer) {
            // After the player is released and nulled, rushView and the resume setup see null:
            // rushView skips, and onResume builds a fresh player.
            mPlayer.reset();
            mVideoViewContainer.removeView(mPlayer);
            mPlayer.release();
            mPlayer = null;
        }
        Log.e(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != eventHandler) {
            // Also drops a pending delayed toWifi(false) from event "6".
            eventHandler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (null != wifiRecevier) {
            getActivity().unregisterReceiver(wifiRecevier);
        }
        if (null != single) {
            // Tasks already queued still run after shutdown, while new execute calls are rejected.
            single.shutdown();
        }
        Log.e(TAG, "onDestory");
    }

    private BroadcastReceiver wifiRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Picks the signal icon from the RSSI in dBm. Below -70 gives wifi0, -70 up to -51
            // gives wifi2, and -50 or higher gives wifi3. For example, -60 gives wifi2. Nothing
            // changes when the BSSID is null.
            if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                try {
                    wManager = (WifiManager) ((Activity) context)
                            .getApplicationContext().getSystemService(
                                    Context.WIFI_SERVICE);
                } catch (Exception e) {
                }
                wifiInfo = wManager.getConnectionInfo();
                if (wifiInfo.getBSSID() != null) {
                    rssi = wifiInfo.getRssi();
                    if (rssi < -70) {
                        wifiImageView
                                .setImageResource(R.mipmap.wifi0);
                    } else if ((rssi >= -70) & (rssi < -50)) {
                        wifiImageView
                                .setImageResource(R.mipmap.wifi2);
                    } else {
                        wifiImageView
                                .setImageResource(R.mipmap.wifi3);
                    }
                }
            } else if (intent.getAction().equals(
                    WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        System.out.println("系统关闭wifi");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        System.out.println("系统开启wifi");
                        break;
                }
            }
        }
    };

    private long photoSizeTime = 0L;
    private long lastTimeMillis2 = 0L;

    /**
     * Handles device event strings passed as msg.obj. The "init fail" check stands apart, and the
     * chain below picks at most one action. Heartbeat "on", "qwer" and -1002 go to the Wi-Fi
     * screen; heartbeat "off" clears loading; "22" leaves for video mode; "26" takes a photo; "9"
     * and "10" rerun onResume; and "8" rebuilds the stream.
     */
    class MyHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        public MyHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            String message = msg.obj.toString();

            Log.e(TAG, "拍照界面信息" + (message));

            if (message.contains("init fail")) {
                showLoad(false);
            }

            if (Util.isContainExactWord(message, "&")) {
                String[] split = message.split("&");
                // The first '&'-separated field is switched on, but none of the listed values act.
                switch (split[0]) {
                    case "1":
                        break;
                    case "2":
                        break;
                    case "3":
                        break;
                    case "5":
                        break;
                    case "6":
                        break;
                }
            } else if (Util.isContainExactWord(message, "qwer")) {
                toWifi(true);
                //开启wifi
            } else if (Util.isContainExactWord(message, "SocketHBModel")) {
                if (Util.isContainExactWord(message, "on")) {
                    toWifi(true);
                } else if (Util.isContainExactWord(message, "off")) {
                    showLoad(false);
                }
            } else if (message.equals(String.valueOf(6))) {
                // toWifi(false) follows 2.5 s later, without holding the UI thread meanwhile.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toWifi(false);
                    }
                }, 2500);
            } else if (message.equals(String.valueOf(-8))) {
                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.card_err);
            } else if (message.equals(String.valueOf(-9))
                    || message.equals(String.valueOf(-10))
                    || message.equals(String.valueOf(7))) {
                // no action for these events
            } else if (message.equals("22")) {
                // Blocks capture and size changes and stops the error listener from retrying the
                // stream before leaving for video mode.
                autoRecordStart = true;
                button_capture.setClickable(false);
                mPhotoSize.setClickable(false);
                changeMode();
            } else if (message.equals("26")) {
                takePhoto();
            } else if (message.equals(String.valueOf(9))) {
                // Calls the lifecycle method directly, which reruns the whole resume setup: the
                // page check, the mode switch, the status query and the stream start.
                onResume();
            } else if (message.equals(String.valueOf(10))) {
                onResume();
            } else if (message.equals(String.valueOf(-1001))) {
                // no action for this event
            } else if (message.equals(String.valueOf(-1002))) {
                toWifi(true);
            } else if (message.equals(String.valueOf(8))) {
                rushView(true);
            }

        }
    }	

    final IXMediaPlayer.OnPreparedListener onPlayerPreparedListener = new IXMediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(IXMediaPlayer mp)
        {
            // Each successful prepare resets the error count, so every working stream gets three
            // fresh retries.
            reconCounter = 0;
            showLoad(false);
        }
    };
    /**
     * Player errors since the last successful prepare. It is compared against 3 in
     * onPlayerErrorListener.
     */
    private int reconCounter = 0;
    /**
     * Set only by event "22". Nothing in this class sets it back to false, so later player errors
     * are only logged.
     */
    private boolean autoRecordStart = false;

    /**
     * Unless auto recording has started, it counts the error. Errors one to three rebuild the
     * stream with rushView(true), and from the fourth on it only shows error_hint. For example,
     * three failed rebuilds followed by a fourth error give the toast and no further retry until a
     * prepare resets the count. Loading is cleared on every error.
     */
    final IXMediaPlayer.OnErrorListener onPlayerErrorListener = new IXMediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(IXMediaPlayer mp, int what, int extra)
        {
            Log.e(TAG, "PhotoFragment onError : what = " + what + ", extra = " + extra);
            if (!autoRecordStart) {
                reconCounter++;
                if (reconCounter <= 3) {
                    rushView(true);
                }else {
                    mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.error_hint);
                }
            } else {
                Log.e(TAG, "we had recive auto record starting order!");
            }

            showLoad(false);

            return true;
        }
    };
}
