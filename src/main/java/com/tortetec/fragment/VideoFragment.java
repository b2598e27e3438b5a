/*
 * Shows the live video stream from a connected recording device and lets the user start and stop
 * recording, pick a resolution, toggle sound, cycle the dual-record mode and take a snapshot.
 * Blocking device commands run one after another on the single-thread executor, and their results
 * are posted back to the UI thread, where the views are changed. Resume switches the device mode,
 * reads profile, stream links, resolution list and status in a fixed order, and then prepares the
 * player; pause releases the player and sets isPause, which stops further status queries. Device
 * events reaching MyHandler drive the same start, stop and refresh paths as the buttons. A
 * chronometer shows the elapsed loop segment, and a countdown shows the remaining recording
 * capacity.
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
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adse.xplayer.IXMediaPlayer;
import com.adse.xplayer.XLiveVideoView;
import com.tortetec.DaZhong.R;
import com.tortetec.MyApp;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.ParseXMLSAX;
import com.tortetec.activity.MainActivity;
import com.tortetec.base.BaseFragment;
import com.tortetec.bean.Interaction;
import com.tortetec.bean.ProfileItem;
import com.tortetec.bean.VideoInfoBean;
import com.tortetec.util.CountdownUtils;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.NoDoubleClickListener;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The lint suppression allows the extra Context constructor. The system can still rebuild the
 * fragment through the empty constructor, and onAttach sets context in either case.
 */
@SuppressLint("ValidFragment")
public class VideoFragment extends BaseFragment {

    public String TAG = "VideoFragment";
    private ImageView image_record;
    private OnFragmentInteractionListener mListener;
    private Chronometer chronometer;
    private Button btn, ivRecordImageView;
    private TextView resTextView;
    private String max_rec_time, time, maxTime, sdCard, ack_battery, cyclicTime, doubleStatus;
    private RelativeLayout movie_topPanel;
    private ImageView ivOpenSong, ivCard, wifiImageView, imageView_battery, iv_change_double;
    private TextView maxRecordTimeTextView;
    private Map<String, String> deviceStatusMap, sensorchangedMap;
    /**
     * Created in onResume when null, and reset, removed, released and nulled in onPause, so each
     * resume builds a fresh player. rushView returns early while it is null.
     */
    private XLiveVideoView mPlayer = null;
    private Timer timer;
    private RelativeLayout mVideoViewContainer;
    private WifiManager wManager;
    private WifiInfo wifiInfo;
    private CountdownUtils countdownUtils;
    private ToastComon mToastComon;
    /**
     * Every device command and status query goes through this one thread, so tasks run strictly in
     * the order they are submitted. Later steps rely on that, for example a check queued right
     * after rushMaxTime reads the maxTime it stored. onDestroy shuts it down.
     */
    ExecutorService single = Executors.newSingleThreadExecutor();
    private IntentFilter wifiIntentFilter;
    /**
     * cyclicRecord is the index from status key 2003 into ProfileItem.list_cyclic_rec. statusIndex
     * is the position of the current dual-record entry in ProfileItem.list_double_index, or -1
     * right after the last entry, so that adding 1 wraps to 0.
     */
    private int cyclicRecord, rssi,statusIndex;
    private Context context;
    public onListener oListener;
    private boolean hasSDCard;
    private VideoInfoBean videoInfoBean = new VideoInfoBean();
    private List<VideoInfoBean> videoInfoBeanList = new ArrayList<>();
    private List<String> secIndexList = new ArrayList<>();
    private List<String> secList = new ArrayList<>();
    /**
     * Starts true and becomes false only in qryDeviceStatus, when the status lacks key 2007.
     * Nothing here sets it back, so for this instance the sound icon then stays out of every
     * visibility toggle.
     */
    private boolean isShowSong = true;
    private View view;
    private MediaPlayer mediaPlayer;
    /**
     * isPause is true from onPause until the next onResume, and the query methods return early
     * while it is set. isPorat is true in portrait. showPorat tells whether the controls are
     * currently shown while in landscape. isRecording is written from both the UI thread and the
     * worker.
     */
    private boolean sdCardFull = false, isPause = false, isOpen = false, isPorat = true, hasDouble = false, isRecording = false, showPorat = true;
    private long videoSizeTime = 0, lastTimeMillis = 0, lastTimeMillis2 = 0, lastTimeMillis3 = 0;
    /**
     * Counts player errors since the last successful prepare. The error listener reloads while it
     * is at most 3, and onPrepared resets it to 0.
     */
    private int reconCounter = 0;

    public VideoFragment() {
    }

    /**
     * Keeps the caller's context for runOnUiThread, dialogs and adapters until onAttach replaces
     * it with the host activity.
     */
    public VideoFragment(Context context) {
        this.context = context;
    }


    /**
     * Brings the UI to the stopped state when the device reports that recording ended on its own
     * (card removed, card full and similar events), then reloads the stream one second later. The
     * one-shot Timer runs on its own thread, and rushView posts to the UI thread, so the caller is
     * not blocked for that second. When nothing was recording, only the delayed reload happens.
     */
    private void notifyPauseVideo() {
        try {
            if (isRecording) {
                countdownUtils.stopRun();
                isRecording = false;
                if (mListener != null) {
                    mListener.onFragmentInteraction(new Interaction(1, false));
                }
                setRecTime();
            }
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    rushView(true);
                }
            }, 1000);
        } catch (Exception e) {

            // No reload was scheduled on this path, so the loading state is cleared here;
            // otherwise the prepared or error listener would clear it.
            showLoad(false);
            Log.e(TAG, "notifyPauseVideo异常" + e.toString());
        }

    }

    /**
     * Rebuilds the resolution labels and their device index values from ParseXMLSAX and publishes
     * them to MyApp.movieList and MyApp.movieIndexList. The two lists stay position-aligned: entry
     * i of one labels entry i of the other. For size "1920*1080" and frame rate "30", the label is
     * "1920*1080 30P". If the parse throws, the local lists are already cleared, and the MyApp
     * lists keep their previous contents.
     */
    private void getMovieSizes() {
        try {
            videoInfoBeanList.clear();
            secList.clear();
            secIndexList.clear();
            videoInfoBeanList = ParseXMLSAX.getInstance().parse();
            Log.e(TAG, "数据----" + videoInfoBeanList.toString() + videoInfoBeanList.size());
            if (videoInfoBeanList.size() != 0) {
                for (int i = 0; i < videoInfoBeanList.size(); i++) {
                    videoInfoBean = videoInfoBeanList.get(i);
                    String size= videoInfoBean.getSize();
                    String frameRate=videoInfoBean.getFrameRate();
                    String index= videoInfoBean.getIndex();
                    secList.add(size+" "+frameRate+"P");
                    secIndexList.add(index);
                }
                // The shared lists are replaced as a whole, so labels and indexes from an earlier
                // read never mix with the new ones.
                MyApp.movieList.clear();
                MyApp.movieIndexList.clear();
                if (MyApp.movieList.size() == 0) {
                    MyApp.movieList.addAll(secList);
                }
                if (MyApp.movieIndexList.size() == 0) {
                    MyApp.movieIndexList.addAll(secIndexList);
                }

            } else {
                // These four defaults apply only when the device list parses as empty. They replace
                // what the lists held, as a parsed list does.
                MyApp.movieList.clear();
                MyApp.movieIndexList.clear();
                MyApp.movieList.add("1920*1080 30P");
                MyApp.movieList.add("1280*720 30P");
                MyApp.movieList.add("848*480 30P");
                MyApp.movieList.add("640*480 30P");

                MyApp.movieIndexList.add("0");
                MyApp.movieIndexList.add("1");
                MyApp.movieIndexList.add("2");
                MyApp.movieIndexList.add("3");
            }
            Log.e(TAG, "引导视频分辨率" + MyApp.movieList.toString() + "  " + MyApp.movieIndexList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getVideoRec异常" + e.toString());
        }


    }

    /**
     * Only the button's clickability changes.
     */
    public void canTakeVideo(boolean isCan) {
        if (isCan) {
            btn.setClickable(true);
        } else {
            btn.setClickable(false);
        }
    }

    /**
     * Inflates the layout, registers the Wi-Fi state receiver on the host activity, then binds
     * views and click handlers. The receiver stays registered across pause and resume until
     * onDestroy unregisters it, so the signal icon keeps updating while the player is released.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_photo, container, false);

        mToastComon = ToastComon.createToastConfig();
        countdownUtils = new CountdownUtils();

        //监听网络
        IntentFilter intentFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
        getActivity().registerReceiver(wifiRecevier, intentFilter);

        initViews(view);
        setClick();


        return view;
    }

    /**
     * Looks views up through the view field, which onCreateView assigns just before this call, not
     * through the parameter. The tick listener attached here drives the loop-segment resets and
     * the countdown restart check.
     */
    private void initViews(View view) {

        wifiImageView = this.view.findViewById(R.id.wifi);
        image_record = this.view.findViewById(R.id.image_onRecord);
        resTextView = this.view.findViewById(R.id.textView_top_resolution);
        maxRecordTimeTextView = this.view.findViewById(R.id.textView_top_max_record_time);
        imageView_battery = this.view.findViewById(R.id.imageView_battery);

        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        ivOpenSong = this.view.findViewById(R.id.open_song);
        iv_change_double = this.view.findViewById(R.id.iv_change_double);
        movie_topPanel = this.view.findViewById(R.id.layout_top);
        btn = this.view.findViewById(R.id.button_record);
        chronometer = this.view.findViewById(R.id.timer);
        chronometer.setOnChronometerTickListener(new OnChronometerTickListenerImpl());
        ivRecordImageView = this.view.findViewById(R.id.iv_recording_photo);
        ivCard = this.view.findViewById(R.id.sdcard);
        mVideoViewContainer = this.view.findViewById(R.id.videoview_container);

        checkScreenOrientation();
        Log.e(TAG, "竖屏:" + isPorat);
    }

    /**
     * Wires all tap handlers. Handlers that talk to the device queue the blocking call on the
     * single executor and post view changes back with runOnUiThread, because views may only be
     * touched on the UI thread.
     */
    private void setClick() {
        mVideoViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the video toggles the controls only in landscape; in portrait they stay
                // as they are. The sound, snapshot and dual-record icons are toggled only when
                // their flags say they are in use, so the tap never shows an icon that should stay
                // hidden.
                if (!isPorat) {
                    if (showPorat) {
                        showPorat = false;
                        btn.setVisibility(View.INVISIBLE);
                        movie_topPanel.setVisibility(View.INVISIBLE);
                        if (isShowSong) {
                            ivOpenSong.setVisibility(View.INVISIBLE);
                        }
                        if (isRecording) {
                            ivRecordImageView.setVisibility(View.GONE);
                        }
                        if (hasDouble) {
                            iv_change_double.setVisibility(View.GONE);
                        }
                    } else {
                        showPorat = true;
                        btn.setVisibility(View.VISIBLE);
                        movie_topPanel.setVisibility(View.VISIBLE);
                        if (isShowSong) {
                            ivOpenSong.setVisibility(View.VISIBLE);

                        }
                        if (isRecording) {
                            ivRecordImageView.setVisibility(View.VISIBLE);
                        }
                        if (hasDouble) {
                            iv_change_double.setVisibility(View.VISIBLE);
                        }

                    }
                }


            }
        });
        ivOpenSong.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The tap sends the opposite of the last known sound state: par=0 when
                        // isOpen is true, par=1 when false. The listener gets "0" or "1" to match.
                        // isOpen flips on the worker right after the UI update is posted, whatever
                        // the device answered.
                        if (isOpen) {
                            NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=2007&par=0");
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivOpenSong.setImageResource(R.mipmap.close_song);
                                    mListener.onFragmentInteraction(new Interaction(2, "0"));
                                }
                            });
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

        // The top panel opens the resolution picker only while not recording; otherwise it shows
        // the stop-recording toast.
        movie_topPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRecording) {
                    setVideoReslution();
                } else {
                    mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_stop_record);
                }

            }
        });

        // Moves the device to the next dual-record entry in ProfileItem.list_double_index, cycling
        // back to the first after the last. The loading state set here ends when the reload
        // triggered by rushView reaches the prepared or error listener. With an empty list, only
        // the loading state is cleared.
        iv_change_double.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                try {
                    showLoad(true);
                    single.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The search uses contains, not equals, and keeps the last entry that
                            // matches. With three entries and a match at position 1, statusIndex
                            // is 1 and entry 2 is sent. A match at position 2, the last, sets -1,
                            // so entry 0 is sent. With no match, statusIndex keeps its value from
                            // the previous tap.
                            if (ProfileItem.list_double_index.size()!=0){
                                for (int i = 0; i < ProfileItem.list_double_index.size(); i++) {
                                    if (ProfileItem.list_double_index.get(i).contains(doubleStatus)){
                                        statusIndex=i;
                                        if (statusIndex==ProfileItem.list_double_index.size()-1){
                                            statusIndex=-1;
                                        }
                                    }
                                }
                                // Each entry must parse as an integer to form the par value. After
                                // the 500 ms pause, doubleStatus takes the sent entry, so the next
                                // tap continues from it without a fresh status read.
                                NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3028&par=" + Integer.valueOf(ProfileItem.list_double_index.get(statusIndex+1)));
                                SystemClock.sleep(500);
                                doubleStatus=ProfileItem.list_double_index.get(statusIndex+1);
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // statusIndex+1 is added before "A" is appended, so
                                        // position 0 reports "1A" and position 2 reports "3A".
                                        mListener.onFragmentInteraction(new Interaction(2, statusIndex+1+"A"));
                                        rushView(true);
                                    }
                                });
                            }else{
                                showLoad(false);
                            }

                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    showLoad(false);
                    Log.e(TAG, "双录点击异常" + e.toString());
                }
            }
        });

        ivRecordImageView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                showLoad(true);
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the exact result "success" shows the snapshot toast. Any other
                            // result, including null, just ends the loading state.
                            String result = NVTKitModel.movie_rec_trigger_rawenc();
                            if ("success".equals(result)) {

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_cut_photo);

                                    }
                                });
                            }
                            showLoad(false);
                        } catch (Exception e) {
                            showLoad(false);
                            e.printStackTrace();
                            Log.e(TAG, "抓拍点击异常" + e.toString());
                        }
                    }
                });


            }
        });
        // The record button toggles recording; takeVideo decides between start and stop on the
        // worker from isRecording and the card status.
        btn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View v) {
                takeVideo();
            }
        });
    }

    /**
     * Maps the cyclic-record index from status key 2003 to its label. An index outside
     * ProfileItem.list_cyclic_rec throws IndexOutOfBoundsException to the caller.
     */
    public String getCyclicTime() {
        return ProfileItem.list_cyclic_rec.get(cyclicRecord);
    }

    /**
     * Aligns the chronometer with the device's elapsed recording seconds. qryRecTime runs on the
     * worker and the result is applied on the UI thread; nothing happens while paused. For an
     * answer of "125", the base becomes now minus 125 000 ms, the hour prefix computes to "0"+"0",
     * and the display reads 00:02:05.
     */
    public void syncRecordTimer() {
        try {
            if (!isPause) {
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        final String finalTime = NVTKitModel.qryRecTime();
                        Log.e(TAG, "2016:" + finalTime);
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty answer keeps the current base and only restarts the
                                // ticking, with a prefix built from the minutes already elapsed.
                                if (TextUtils.isEmpty(finalTime)) {
                                    chronometer.setFormat("0" + String.valueOf((int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000 / 60)) + ":%s");
                                    chronometer.start();
                                } else {
                                    chronometer.setBase(SystemClock.elapsedRealtime() - Integer.valueOf(finalTime) * 1000);
                                    chronometer.setFormat("0" + String.valueOf((int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000 / 60 / 60)) + ":%s");
                                    chronometer.start();
                                }
                            }
                        });

                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "拍照异常" + e.toString());
        }


    }

    /**
     * The base is set to now, so the computed prefix is always "00" and the display starts at
     * 00:00:00. Device event 27 uses this.
     */
    public void restartRecordTimer() {
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.setFormat("0" + String.valueOf((int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000 / 60)) + ":%s");
        chronometer.start();
    }

    /**
     * Also called from onDestroy, so failures are only logged.
     */
    public void showStopUI() {
        try {
            chronometer.setVisibility(View.INVISIBLE);
            image_record.setVisibility(View.INVISIBLE);
            chronometer.stop();
        } catch (Exception e) {
            Log.e(TAG, "showStopUI异常" + e.toString());
        }


    }


    /**
     * Does the connect work only while MyApp.page is 0; other values leave the fragment idle. The
     * loading state set here is cleared by onResumeTask when no stream starts, and otherwise by
     * the prepared or error listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "videoFragment onResume,  MyApp.page:" + MyApp.page);
        if (MyApp.page == 0) {
            showLoad(true);
            NVTKitModel.setAskMenuItemBeforePlay(false);
            // From here on, device events arrive at eventHandler. isPause is cleared before
            // onResumeTask queues its work, so that work is not skipped.
            NVTKitModel.setWifiEventListener(eventHandler);
            isPause = false;
            // The listeners are attached before the player joins the container.
            // setStartOnPrepared(true) makes playback begin as soon as preparation finishes, with
            // no separate start call.
            if (mPlayer == null) {
                mPlayer = new XLiveVideoView(getActivity());
                mPlayer.setOnPreparedListener(onPlayerPreparedListener);
                mPlayer.setOnErrorListener(onPlayerErrorListener);
                mPlayer.setStartOnPrepared(true);

                mVideoViewContainer.addView(mPlayer);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPlayer.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = 0;
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                mPlayer.setLayoutParams(layoutParams);
                checkScreenOrientation();
            }
            onResumeTask();
        }

    }

    /**
     * Reloads the live stream on the UI thread. With isThread true, the player is recreated on
     * Util.movie_url and both listeners are set on it again. With false, the data source already
     * set is prepared as is, which onResumeTask relies on after setDataSource. The host activity
     * must still be attached when this is called.
     */
    public void rushView(final boolean isThread) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null) return;

                if (isThread) {
                    mPlayer.recreatePlayer(Util.movie_url, true);
                    mPlayer.setOnPreparedListener(onPlayerPreparedListener);
                    mPlayer.setOnErrorListener(onPlayerErrorListener);
                }
                Log.e(TAG, "Util.movie_url = " + Util.movie_url);
                mPlayer.prepare();
            }
        });
    }

    /**
     * Status, record UI and capacity are refreshed on the worker, while the stream reload is
     * posted straight away, so the reload does not wait for the queries. Acts only while
     * MyApp.page is 0.
     */
    public void rushVideoFragment() {
        if (MyApp.page == 0) {
            single.execute(new Runnable() {
                @Override
                public void run() {
                    qryDeviceStatus();
                    setRecTime();
                    qryMaxRecSec();
                }
            });
            rushView(true);

            Log.e(TAG, "videoFragment onResume");
        }
    }

    /**
     * Must run off the UI thread. It sends the device index at position i of MyApp.movieIndexList.
     * On a non-null result it queries the new capacity and posts both the label and the formatted
     * time. The stream is reloaded whether or not the command succeeded, and the raw result,
     * possibly null, is returned.
     */
    public String setResolution(final int i) {
        String result=NVTKitModel.setMovieRecordSize(MyApp.movieIndexList.get(i));
        Log.e(TAG,"设置:"+result);
        if(result!=null){
            final String max_rec_time=NVTKitModel.qryMaxRecSec();
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MyApp.movieList != null) {
                        resTextView.setText(MyApp.movieList.get(i));
                    }
                    if (max_rec_time != null) {
                        int dur = Integer.valueOf(max_rec_time);
                        if (dur < 0) {
                            dur = 0;
                        }
                        // Seconds are shown as HH:MM:SS, so 3725 becomes 01:02:05. Negative
                        // answers are clamped to 00:00:00.
                        String recTime = String.format("%02d", dur / 3600) + ":" + String.format("%02d", (dur / 60 % 60)) + ":" + String.format("%02d", (dur % 60));
                        maxRecordTimeTextView.setText(recTime);
                    }

                }
            });
        }

        rushView(true);

        return result;

    }

    /**
     * Offers MyApp.movieList in a dialog. The chosen position is used both to send the device
     * index and to report the label. While recording, only the stop-recording toast appears.
     */
    private void setVideoReslution() {
        if (!isRecording) {
            try {
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.simple, MyApp.movieList);
                final LayoutInflater inflater = LayoutInflater.from(getActivity());
                final View customView = inflater.inflate(R.layout.custom_title,null);
                ((TextView) customView.findViewById(R.id.custom_title)).setText(R.string.set_reslution);
                new AlertDialog.Builder(context)
                        .setCustomTitle(customView)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                showLoad(true);
                                // The stream is paused before the resolution change.
                                // setResolution runs on the worker thread because it issues
                                // device commands.
                                mPlayer.pause();
                                single.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        setResolution(which);

                                    }
                                });
                                // position ends as the last index whose value equals the chosen
                                // index. With unique indexes, as the default list has, it equals
                                // which.
                                String chosenIndex=MyApp.movieIndexList.get(which);
                                int position=0;
                                for (int i=0;i<MyApp.movieIndexList.size();i++){
                                    if (MyApp.movieIndexList.get(i).equals(chosenIndex)){
                                        position=i;

                                    }
                                }
                                mListener.onFragmentInteraction(new Interaction(2, MyApp.movieList.get(position)));
                                dialog.dismiss();
                            }
                        }).create().show();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG,"2002异常："+e.toString());

            }

        } else {
            mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_stop_record);
        }
    }


    /**
     * Landscape enables tap-to-hide in the video container. setRecTime redraws the record controls
     * and shows them all again.
     */
    @Override
    public void onLandscapeOrientation() {
        super.onLandscapeOrientation();
        isPorat = false;
        setRecTime();
        if (mPlayer != null) {
            mPlayer.onLandscapeOrientation();
        }
    }

    /**
     * Portrait restores every control that applies, because taps in landscape may have hidden
     * them, and showPorat is reset through setRecTime.
     */
    @Override
    public void onPortraitOrientation() {
        super.onPortraitOrientation();
        isPorat = true;
        setRecTime();
        btn.setVisibility(View.VISIBLE);
        movie_topPanel.setVisibility(View.VISIBLE);
        if (isShowSong) {
            ivOpenSong.setVisibility(View.VISIBLE);
        }
        if (isRecording) {
            ivRecordImageView.setVisibility(View.VISIBLE);
        }
        if (hasDouble) {
            iv_change_double.setVisibility(View.VISIBLE);
        }
        if (mPlayer != null) {
            mPlayer.onPortraitOrientation();
        }
    }

    private void setVisible() {
        chronometer.setVisibility(View.VISIBLE);
        image_record.setVisibility(View.VISIBLE);
        btn.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the device to mode 1, trying up to three times with 200 ms between attempts, and on
     * success fetches the full status and prepares the stream. isRush records whether a stream
     * preparation was started. When it was, the prepared or error listener ends the loading state;
     * otherwise this method clears it.
     */
    private void onResumeTask() {
        single.execute(new Runnable() {
            @Override
            public void run() {
                boolean isRush = false;
                String menuResult = null;
                try {
                    for (int i = 0; i < 3; i++) {
                        menuResult = NVTKitModel.changeMode(1);
                        Log.e(TAG, "3001:" + menuResult + ",isPause:" + isPause + ",i:" + i);
                        if ("success".equals(menuResult)) {
                            // If onPause ran meanwhile, or the player is already gone, the loop
                            // ends at the outer break without starting the stream.
                            if (!isPause) {
                                getDeviceStatus();
                                NVTKitModel.setPlayMode(1);
                                if (mPlayer != null) {
                                    mPlayer.setDataSource(Util.movie_url);
                                    rushView(false);
                                    isRush = true;
                                    break;
                                }
                            }
                            break;
                        }
                        SystemClock.sleep(200);
                    }
                    // The failure toast appears only when the last answer was null. A non-null
                    // answer other than "success" after three attempts ends quietly, with loading
                    // cleared.
                    if (menuResult == null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.mode_change_fail);
                            }
                        });
                    }

                    if (!isRush) {
                        showLoad(false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG,"onResumeTask异常"+e.toString());
                }

            }
        });
        Log.e(TAG, "onResumeTask" + isRecording);
    }

    private void startRecordToggleTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                takeVideo();
            }
        }, 5000, 5000);
    }

    /**
     * Queries the capacity on the worker and keeps it in maxTime, which the tick listener's
     * follow-up task reads. The display is updated only for a non-null answer, and a non-numeric
     * answer is caught on the UI thread, leaving the text as it was.
     */
    public void rushMaxTime() {
        single.execute(new Runnable() {
            @Override
            public void run() {
                maxTime = NVTKitModel.qryMaxRecSec();
                if (maxTime != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int dur = Integer.valueOf(maxTime);
                                if (dur < 0) {
                                    dur = 0;
                                }
                                String recTime = String.format("%02d", dur / 3600) + ":" + String.format("%02d", (dur / 60 % 60)) + ":" + String.format("%02d", (dur % 60));
                                maxRecordTimeTextView.setText(recTime);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "rushMaxTime异常" + e.toString());
                            }

                        }
                    });
                }
            }
        });

    }

    /**
     * Full refresh used by onResumeTask on the worker. ProfileItem and the stream links come
     * first, and getMovieSizes fills the MyApp lists before qryDeviceStatus maps key 2002 to a
     * label. An exception stops the chain at that step and is logged. The result is true in every
     * case.
     */
    public boolean getDeviceStatus() {
        try {
            new ProfileItem().get_pofile();
            getLiveViewLinks(1);
            getMovieSizes();
            setMovieDate();

            qryDeviceStatus();
            qryCardStatus();
            qryBatteryStatus();
            qryMaxRecSec();

            setRecTime();

        } catch (Exception e) {
            Log.e(TAG, "getDeviceStatus异常" + e.toString());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Retries through recursion. Called with 1, it tries with counters 1, 2 and 3, 100 ms apart,
     * then stops at 4 without a trace. Util.movie_url and Util.photo_url then keep their previous
     * values.
     */
    private void getLiveViewLinks(int counter) {
        if (counter > 3) {
            return;
        }
        try {
            Map map = MyNVTIK.get_liveView_FMT();
            Log.e(TAG, map.get("MovieLiveViewLink").toString());
            if (map != null) {
                Util.movie_url = map.get("MovieLiveViewLink").toString();
                Util.photo_url = map.get("PhotoLiveViewLink").toString();
                Log.e(TAG, "Util.movie_url:" + Util.movie_url + ",Util.photo_url:" + Util.photo_url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "2019异常:" + e.toString());
            SystemClock.sleep(100);
            getLiveViewLinks(counter + 1);
        }
    }

    /**
     * Must run on the worker. While recording, it also restarts the countdown from the answer, so
     * a non-numeric answer then throws out to the caller. Nothing happens while paused.
     */
    private void qryMaxRecSec() {
        if (!isPause) {
            max_rec_time = NVTKitModel.qryMaxRecSec();
            Log.e(TAG, "2009:" + max_rec_time);
            if (isRecording) {
                if (max_rec_time != null) {
                    countdownUtils.show(Long.parseLong(max_rec_time), maxRecordTimeTextView);
                }
            }
            if (max_rec_time != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int dur = Integer.valueOf(max_rec_time);
                            if (dur < 0) {
                                dur = 0;
                            }
                            // The hour field is not wrapped, so 86400 shows 24:00:00. A parse
                            // error is logged and the text is kept.
                            String recTime = String.format("%02d", dur / 3600) + ":" + String.format("%02d", (dur / 60 % 60)) + ":" + String.format("%02d", (dur % 60));
                            maxRecordTimeTextView.setText(recTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "qryMaxRecSec异常" + e.toString());
                        }

                    }
                });
            }
        }
    }

    /**
     * Blocking status read for the worker; nothing happens while paused or when the answer is
     * null. The map is also published as MyApp.StatusMap, then applied to the views on the UI
     * thread.
     */
    public void qryDeviceStatus() {
        if (!isPause) {
            deviceStatusMap = NVTKitModel.qryDeviceStatus();
            if (deviceStatusMap != null) {
                Log.e(TAG, "3014:" + deviceStatusMap.toString());
                MyApp.StatusMap = deviceStatusMap;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Key 2016 sets isRecording: "1" means recording, and any other present
                        // value means stopped. When the key is absent, isRecording and the
                        // listener are left alone.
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

                        for (final String key : deviceStatusMap.keySet()) {
                            final String value = deviceStatusMap.get(key);
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    switch (key) {
                                        case "2003":
                                            cyclicRecord = Integer.valueOf(value);
                                            // An out-of-range index leaves cyclicTime as it was
                                            // instead of throwing here.
                                            if (cyclicRecord < ProfileItem.list_cyclic_rec.size()) {
                                                cyclicTime = ProfileItem.list_cyclic_rec.get(cyclicRecord);
                                            }
                                            Log.e(TAG, "循环录像：" + cyclicTime);
                                            break;
                                        case "2002":
                                            Log.e(TAG, "2002:" + MyApp.movieIndexList.size() + value);
                                            // Finds the label whose device index equals the
                                            // reported value. An unknown value leaves the
                                            // resolution text unchanged.
                                            for (int i = 0; i < MyApp.movieIndexList.size(); i++) {
                                                if (MyApp.movieIndexList.get(i).equals(value)) {
                                                    resTextView.setText(MyApp.movieList.get(i));
                                                }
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
                                        case "3028":
                                            // A non-empty value shows the dual-record button and
                                            // becomes the starting point for the next cycle tap.
                                            // An empty or absent value leaves hasDouble as it was;
                                            // onPause resets it.
                                            if (!TextUtils.isEmpty(value)) {
                                                hasDouble = true;
                                                iv_change_double.setVisibility(View.VISIBLE);
                                                doubleStatus=value;
                                                Log.e(TAG, "3028:"+doubleStatus);
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            });
                        }
                        if (!deviceStatusMap.containsKey("2007")) {
                            isShowSong = false;
                            ivOpenSong.setVisibility(View.INVISIBLE);
                        }
                    }
                });

            }
        }
    }

    /**
     * Card value "0" hides the card icon and clears hasSDCard; any other non-null value shows the
     * icon and sets it. A null answer changes nothing on screen. MainActivity is told the raw
     * value in every case.
     */
    private void qryCardStatus() {
        if (!isPause) {
            sdCard = NVTKitModel.qryCardStatus();
            Log.e(TAG, "3024:" + sdCard);
            ((MainActivity) getActivity()).hintDeviceCardStatus(getActivity(), sdCard);
            // Kept for the posted update: takeVideo may set sdCard again (even to null) before it runs.
            final String card = sdCard;
            if (card != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
        }
    }

    /**
     * Values "0" to "5" each pick a battery image, and "0" and "1" share battery_75. Other values
     * keep the current image, and a null answer posts nothing.
     */
    private void qryBatteryStatus() {
        if (!isPause) {
            ack_battery = NVTKitModel.qryBatteryStatus();
            Log.e(TAG, "3019:" + ack_battery);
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
                            default:
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends the phone's date and then its time to the device when the "type" preference in
     * "setDate" is "1", which is also the default when it is unset. Calendar.MONTH counts from 0,
     * so March becomes 3. Time parts are not zero-padded: 09:05:07 is sent as 9:5:7. The time is
     * sent only if the date call returned non-null.
     */
    private void setMovieDate() {
        if (!isPause) {
            SharedPreferences sharePrefs = getActivity().getSharedPreferences("setDate", Context.MODE_PRIVATE);
            String string = sharePrefs.getString("type", "1");
            if ("1".equals(string)) {
                Calendar curr = Calendar.getInstance();
                int year = curr.get(Calendar.YEAR);
                int month = curr.get(Calendar.MONTH) + 1;
                int day = curr.get(Calendar.DAY_OF_MONTH);
                final int hour = curr.get(Calendar.HOUR_OF_DAY);
                final int minute = curr.get(Calendar.MINUTE);
                final int second = curr.get(Calendar.SECOND);

                String ret = NVTKitModel.setMovieTime(String.valueOf(year), String.valueOf(month), String.valueOf(day));
                Log.e(TAG, "3005 result=" + ret);
                if (ret != null) {
                    ret = NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=3006&str=" + String.valueOf(hour) + ":" + String.valueOf(minute) + ":" + String.valueOf(second));
                    Log.e(TAG, "3006 result=" + ret);
                }
            }
        }
    }

    /**
     * Clears the card-full flag, so start events in MyHandler and the full check in takeVideo go
     * ahead again. It also marks the card as present.
     */
    public void changeCradStatus() {
        hasSDCard = true;
        sdCardFull = false;
    }

    /**
     * Toggles recording from the button, a "5&" event or the toggle timer. The card status is read
     * fresh on the worker first. When not recording, it starts with MyNVTIK.recordStart; otherwise
     * it delegates to stopVideo.
     */
    private void takeVideo() {
        single.execute(new Runnable() {
            @Override
            public void run() {
                sdCard = NVTKitModel.qryCardStatus();
                Log.e(TAG, "3024:" + sdCard);
                ((MainActivity) getActivity()).hintDeviceCardStatus(getActivity(), sdCard);
                if (sdCard != null) {
                    // Only the card statuses "1" and "3028" lead to a start or stop. "0", any
                    // other value and null do nothing, and in those cases the loading state is
                    // never set.
                    switch (sdCard) {
                        case "3028":
                        case "1":
                            showLoad(true);
                            // The stream is paused for the duration of the command and reloaded by
                            // rushView(true) on every path through this case, which ends the
                            // loading state through the player listeners.
                            mPlayer.pause();
                            if (!isRecording) {
                                try {
                                    String result = MyNVTIK.recordStart();
                                    Log.e(TAG, "2001:" + result);
                                    if (!TextUtils.isEmpty(result)) {
                                        // Results "-7", "-11" and "-12", or an earlier card-full
                                        // event, show the card-full toast and leave the recording
                                        // state unchanged.
                                        if ("-7".equals(result)
                                                || "-11".equals(result)
                                                || "-12".equals(result)
                                                || sdCardFull) {

                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_card_full);

                                                }
                                            });

                                        } else {
                                            if ("0".equals(result)) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        // Any earlier cue player is released before a new
                                                        // one is created, so at most one is held.
                                                        // MediaPlayer.create returns a prepared player, so
                                                        // start plays the recording sound right away.
                                                        if (mediaPlayer != null) {
                                                            mediaPlayer.stop();
                                                            mediaPlayer.release();
                                                            mediaPlayer = null;
                                                        }
                                                        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.recording);
                                                        if (!mediaPlayer.isPlaying()) {
                                                            mediaPlayer.start();
                                                        } else {
                                                            mediaPlayer.reset();
                                                        }
                                                        if (oListener != null) {
                                                            // onRecordStart receives isRecording before it is
                                                            // set to true below, so on this path it gets false,
                                                            // the state before the start.
                                                            oListener.onRecordStart(isRecording);
                                                        }

                                                        if (mListener != null) {
                                                            mListener.onFragmentInteraction(new Interaction(1, true));
                                                        }
                                                        isRecording = true;
                                                        // The base is reset before setRecTime, so the
                                                        // segment starts from zero until syncRecordTimer
                                                        // applies the device's own figure.
                                                        chronometer.setBase(SystemClock.elapsedRealtime());
                                                        setRecTime();

                                                    }
                                                });

//                                                自动倒数录影时间, 透过 qryMaxRecSec() 取得可录影秒数.
                                                String max_rec_time = NVTKitModel.qryMaxRecSec();
                                                if (max_rec_time != null) {
                                                    countdownUtils.show(Long.parseLong(max_rec_time), maxRecordTimeTextView);
                                                }

                                            } else {
                                                ((Activity) context).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.error_hint);
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.error_hint);
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "recordStart异常" + e.toString());
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.error_hint);
                                        }
                                    });
                                }
                            } else {
                                stopVideo();
                            }
                            rushView(true);
                            break;
                        default:
                            break;
                    }
                }
            }
        });

    }

    /**
     * Runs on the worker from takeVideo. Only the exact result "success" stops the countdown,
     * plays the stop sound and switches the UI to stopped. Any other answer, including null, keeps
     * the recording state and shows the error toast. After a success, the capacity is queried
     * again, and the device's figure replaces the countdown text.
     */
    private void stopVideo() {
        try {
            String result = NVTKitModel.recordStop();
            Log.e(TAG, "停止录像：" + result);
            if (result != null && "success".equals(result)) {
                countdownUtils.stopRun();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        mediaPlayer = MediaPlayer.create(getActivity(), R.raw.lltop);
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        } else {
                            mediaPlayer.reset();
                        }
                        isRecording = false;
                        if (mListener != null) {
                            mListener.onFragmentInteraction(new Interaction(1, false));
                        }
                        Log.e(TAG, "这里调用10" + isRecording);
                        setRecTime();


                    }
                });
                final String max_rec_time = NVTKitModel.qryMaxRecSec();
                if (max_rec_time != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int dur = Integer.valueOf(max_rec_time);
                                if (dur < 0) {
                                    dur = 0;
                                }
                                // A parse error is only printed, and the text keeps its last
                                // countdown value.
                                String recTime = String.format("%02d", dur / 3600) + ":" + String.format("%02d", (dur / 60 % 60)) + ":" + String.format("%02d", (dur % 60));
                                maxRecordTimeTextView.setText(recTime);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }

            } else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.error_hint);
                    }
                });
                Log.e(TAG, "这里调用11 result为空");

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "recordStop异常" + e.toString());
        }

    }

    private void setRecTime() {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "isRecording:" + isRecording);
                    // Can be called from any thread because the work is posted to the UI thread.
                    // The recording branch also resyncs the chronometer from the device through
                    // syncRecordTimer.
                    if (!isRecording) {
                        ivRecordImageView.setVisibility(View.INVISIBLE);
                        showStopUI();
                        btn.setBackgroundResource(R.mipmap.record_start);
                    } else {
                        setVisible();
                        syncRecordTimer();
                        ivRecordImageView.setVisibility(View.VISIBLE);
                        btn.setBackgroundResource(R.mipmap.record_syop);
                    }
                    // In both states, the record button and top panel become visible and showPorat
                    // returns to true, undoing a landscape tap that hid them.
                    btn.setVisibility(View.VISIBLE);
                    movie_topPanel.setVisibility(View.VISIBLE);
                    if (isShowSong) {
                        ivOpenSong.setVisibility(View.VISIBLE);
                    }
                    showPorat = true;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "setRecTime异常" + e.toString());
        }

    }

    /**
     * Worker tasks can finish after the fragment is detached; then this does nothing. Otherwise
     * the host must be a MainActivity.
     */
    private void showLoad(boolean load) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setLoading(load);
        }
    }

    private void toWifi(boolean fail) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).toWifi(fail);
        }
    }

    /**
     * Clears the loading state so it cannot stay on after the fragment leaves the screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        showLoad(false);

    }

    /**
     * isPause makes pending and later queries skip their work, and hasDouble is reset so that the
     * next status read decides again. The countdown, the notify socket and the toggle timer are
     * stopped. The player is fully torn down so that onResume builds a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
        hasDouble = false;
        iv_change_double.setVisibility(View.GONE);
        Log.e(TAG, "onPause:" + isPause);
        countdownUtils.stopRun();
        NVTKitModel.closeNotifySocket();
        if (timer != null) {
            timer.cancel();
        }
        if (mPlayer != null) {
            mPlayer.reset();
            mVideoViewContainer.removeView(mPlayer);
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Later callbacks that check mListener for null skip the notification after this.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setOnListener(onListener listener) {
        oListener = listener;
    }

    /**
     * The host must implement OnFragmentInteractionListener. If it does not, the RuntimeException
     * thrown here is caught and printed at once, and mListener stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host serves as context, also when the system rebuilt this page through the
        // no-argument constructor.
        context = activity;
        try {
            if (context instanceof OnFragmentInteractionListener) {
                mListener = (OnFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops pending handler messages, including the delayed toWifiLater posts, unregisters the
     * receiver from onCreateView, stops the executor from accepting new tasks and releases the
     * last cue player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        showStopUI();
        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
        }
        if (wifiRecevier != null) {
            getActivity().unregisterReceiver(wifiRecevier);
        }
        if (single != null) {
            single.shutdown();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        Log.e(TAG, "onDestroy");

    }

    /**
     * Receives device events as Messages whose obj is a string code; onResume passes it to
     * NVTKitModel as the event listener. handleMessage runs on this handler's looper thread. Codes
     * that need device calls queue them on the single executor, and the rest change views
     * directly.
     */
    class MyHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        /**
         * A single shared runnable for the delayed hand-off of codes 3, 6 and 7.
         * removeCallbacksAndMessages(null) in onDestroy cancels any of them still pending.
         */
        private final Runnable toWifiLater = new Runnable() {
            @Override
            public void run() {
                toWifi(false);
            }
        };

        public MyHandler(Activity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be non-null, since every event is handled through its string form.
            String eventCode = msg.obj.toString();
            Log.e(TAG, "信息是：" + eventCode);
            if (eventCode.contains("init fail")) {  //连接失败
                showLoad(false);
            }

            // For an "&"-separated code, a first field of "5" clicks the record button.
            // callOnClick runs the NoDoubleClickListener just like a tap. A bare "5" is a
            // different event, handled below as sound off.
            if (Util.isContainExactWord(eventCode, "&")) {
                String[] split = eventCode.split("&");
                switch (split[0]) {
                    case "5":
                        btn.callOnClick();
                        break;
                    default:
                        break;
                }
            }

            // Heartbeat events: one containing "on" goes to the Wi-Fi screen with fail set to
            // true, and one containing "off" only clears the loading state. "on" is checked first.
            if (Util.isContainExactWord(eventCode, "SocketHBModel")) {  //网络是否正常
                if (Util.isContainExactWord(eventCode, "on")) {
                    toWifi(true);
                } else if (Util.isContainExactWord(eventCode, "off")) {
                    showLoad(false);
                }
            } else if (eventCode.equals(String.valueOf(1))) { //收到启动录像事件
                // Once a card-full event has set sdCardFull, a start event only shows the toast.
                // changeCradStatus is the only place here that clears the flag.
                if (!sdCardFull) {
                    showLoad(true);
                    single.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // This path calls NVTKitModel.recordStart, not the MyNVTIK call
                                // used by takeVideo, and treats any non-null result as a start.
                                // isRecording is set on the worker before the listener is told on
                                // the UI thread.
                                String result = NVTKitModel.recordStart();
                                Log.e(TAG, "开始录像2001:" + result);
                                if (result == null) {
                                    showLoad(false);
                                    return;
                                }
                                NVTKitModel.setPlayMode(1);
                                String max_rec_time = NVTKitModel.qryMaxRecSec();
                                if (max_rec_time != null) {
                                    countdownUtils.show(Long.parseLong(max_rec_time), maxRecordTimeTextView);
                                }
                                isRecording = true;
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mListener != null) {
                                            mListener.onFragmentInteraction(new Interaction(1, true));
                                        }
                                    }
                                });

                                setRecTime();
                                rushView(true);
                            } catch (Exception e) {
                                showLoad(false);
                                e.printStackTrace();
                                Log.e(TAG, "通知1异常" + e.toString());
                            }
                        }
                    });
                } else {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_card_full);
                        }
                    });
                }
            } else if (eventCode.equals(String.valueOf(2))) {  //收到录像停止事件
                showLoad(true);
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any non-null stop result counts as stopped; null only clears the
                            // loading state.
                            String result = NVTKitModel.recordStop();
                            Log.e(TAG, "暂停录像2001:" + result);
                            if (result == null) {
                                showLoad(false);
                                return;
                            }
                            countdownUtils.stopRun();
                            isRecording = false;
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onFragmentInteraction(new Interaction(1, false));
                                    }
                                }
                            });
                            setRecTime();
                            rushView(true);

                        } catch (Exception e) {
                            showLoad(false);
                            e.printStackTrace();
                            Log.e(TAG, "通知2异常" + e.toString());
                        }
                    }
                });
            } else if (eventCode.equals(String.valueOf(3))) {
                // Hands off to the Wi-Fi screen 2.5 s later, without holding the UI thread
                // meanwhile. Codes 6 and 7 do the same.
                postDelayed(toWifiLater, 2500);
            } else if (eventCode.equals(String.valueOf(4))) {  //开启声音
                // Sound on and off events mirror the icon tap but send no command; they only take
                // on the device's state and report "1" or "0".
                ivOpenSong.setImageResource(R.mipmap.open_song);
                mListener.onFragmentInteraction(new Interaction(2, "1"));
                isOpen = true;
            } else if (eventCode.equals(String.valueOf(5))) {  //关闭声音
                ivOpenSong.setImageResource(R.mipmap.close_song);
                mListener.onFragmentInteraction(new Interaction(2, "0"));
                isOpen = false;
            } else if (eventCode.equals(String.valueOf(6))) {
                postDelayed(toWifiLater, 2500);
            } else if (eventCode.equals(String.valueOf(7))) {
                postDelayed(toWifiLater, 2500);
            } else if (eventCode.equals(String.valueOf(8))) {
                // Reloads the profile and resolution data and ends any recording state in the UI.
                // The dual-record button is made unclickable if it is visible, and clickable if
                // not.
                try {
                    showLoad(true);
                    if (iv_change_double.getVisibility() == View.VISIBLE) {
                        iv_change_double.setClickable(false);
                    } else {
                        iv_change_double.setClickable(true);
                    }
                    // The 800 ms sleep blocks this handler's thread, so later events wait behind
                    // it.
                    SystemClock.sleep(800);
                    if (isRecording) {
                        countdownUtils.stopRun();
                        isRecording = false;
                        if (mListener != null) {
                            mListener.onFragmentInteraction(new Interaction(1, false));
                        }
                        setRecTime();
                    }
                    // Queued in this order on the worker: profile, resolution lists, the capacity
                    // query, then the status read, so the status can be mapped through the fresh
                    // lists.
                    single.execute(new Runnable() {
                        @Override
                        public void run() {
                            new ProfileItem().get_pofile();
                            getMovieSizes();
                            rushMaxTime();
                            // Skipped when movieList is empty, for example when getMovieSizes's
                            // parse threw.
                            if (MyApp.movieList.size() > 0) {
                                final Map<String, String> sensorchangedMap = NVTKitModel.qryDeviceStatus();
                                if (sensorchangedMap != null) {
                                    Log.e(TAG, "录像界面的状态值2:" + sensorchangedMap.toString());
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (sensorchangedMap.get("2002") != null) {
                                                String indexValue = sensorchangedMap.get("2002");
                                                for (int i = 0; i < MyApp.movieIndexList.size(); i++) {
                                                    if (MyApp.movieIndexList.get(i).equals(indexValue)) {
                                                        resTextView.setText(MyApp.movieList.get(i));
                                                    }
                                                }
                                            }
                                            if (sensorchangedMap.get("3028") != null) {
                                                hasDouble = true;
                                                iv_change_double.setVisibility(View.VISIBLE);
                                                doubleStatus=sensorchangedMap.get("3028");
                                                Log.e("录像界面", doubleStatus);
                                            } else {
                                                hasDouble = false;
                                                iv_change_double.setVisibility(View.GONE);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                    // The reload is posted right away and does not wait for the queued refresh
                    // above.
                    rushView(true);
                } catch (Exception e) {
                    showLoad(false);
                    e.printStackTrace();
                    Log.e(TAG, "通知8异常" + e.toString());
                }
            } else if (eventCode.equals(String.valueOf(9))) { //卡插入
                // Card inserted: the record button becomes usable again, and status, capacity and
                // stream are refreshed on the worker.
                showLoad(true);
                btn.setClickable(true);
                hasSDCard = true;
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            qryDeviceStatus();
                            rushMaxTime();
                            rushView(true);
                        } catch (Exception e) {
                            showLoad(false);
                            Log.e(TAG, "通知9异常" + e.toString());
                        }
                    }
                });
            } else if (eventCode.equals(String.valueOf(10))) { //卡拔出
                hasSDCard = false;
                notifyPauseVideo();
            } else if (eventCode.equals(String.valueOf(-8))) {
                // After -8 the record button stays unclickable until a card-insert event or
                // canTakeVideo(true) enables it.
                btn.setClickable(false);
                notifyPauseVideo();
            } else if (eventCode.equals(String.valueOf(-9))) {
                notifyPauseVideo();
            } else if (eventCode.equals(String.valueOf(-12)) || eventCode.equals(String.valueOf(-7)) || eventCode.equals(String.valueOf(-11))) {
                // The flag blocks start events until changeCradStatus clears it, and makes
                // takeVideo show the full toast whatever recordStart returns.
                sdCardFull = true;
                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.toast_card_full);
                notifyPauseVideo();
            } else if (eventCode.equals("27")) {
                restartRecordTimer();
            } else if (eventCode.equals("-1001")) {
                toWifi(true);
            } else if (eventCode.equals("-1002")) {
                toWifi(true);
            }
        }

    }

    /**
     * Runs on each chronometer tick, about once a second while it runs. It restarts the countdown
     * at zero and resets the base at the end of each loop segment.
     */
    public class OnChronometerTickListenerImpl implements Chronometer.OnChronometerTickListener {

        @Override
        public void onChronometerTick(Chronometer target) {

            try {

                // When the countdown text reaches zero, the countdown stops and a fresh
                // max-seconds query is queued. The restart check is queued behind that query on
                // the worker, so it reads the fresh maxTime and the tick does not wait for it.
                if (maxRecordTimeTextView.getText().toString().contains("00:00:00")) {
                    countdownUtils.stopRun();
                    rushMaxTime();
                    single.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (isRecording && maxTime != null) {
                                Log.e(TAG, "maxTime:" + maxTime);
                                // The countdown restarts only for a positive value while
                                // recording. A non-numeric maxTime leaves it stopped.
                                try {
                                    if (Long.parseLong(maxTime) > 0) {
                                        countdownUtils.show(Long.parseLong(maxTime), maxRecordTimeTextView);
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "onChronometerTick异常" + e.toString());
                                }
                            }
                        }
                    });
                }
                // cyclicRecord comes straight from status key 2003. An index beyond the list
                // throws here, is caught, and cyclicTime keeps its old value.
                if (ProfileItem.list_cyclic_rec.size() > 0) {
                    cyclicTime = ProfileItem.list_cyclic_rec.get(cyclicRecord);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "onChronometerTick异常" + e.toString());
            }
            Log.e(TAG, "Chronometer：" + (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000 + "," + "CyclicTime:" + cyclicTime);
            // The chronometer shows the current segment, not the whole recording. Once the elapsed
            // seconds pass the loop-recording length held in cyclicTime, the base resets and
            // syncRecordTimer resyncs from the device. The test is a strict ">", so with the
            // three-minute setting the reset happens on the tick where elapsed reaches 181 s.
            if (getString(R.string.th_min).equals(cyclicTime) && (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000 >180) {
                chronometer.setBase(SystemClock.elapsedRealtime());
                syncRecordTimer();
            }
            if (getString(R.string.five_min).equals(cyclicTime) && (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000 > 300) {
                chronometer.setBase(SystemClock.elapsedRealtime());
                syncRecordTimer();
            }
            if (getString(R.string.ten_min).equals(cyclicTime) && (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000 > 600) {
                chronometer.setBase(SystemClock.elapsedRealtime());
                syncRecordTimer();
            }
            if (getString(R.string.one_min).equals(cyclicTime) && (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000 > 60) {
                chronometer.setBase(SystemClock.elapsedRealtime());
                syncRecordTimer();
            }
            if (getString(R.string.two_min).equals(cyclicTime) && (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000 > 120) {
                chronometer.setBase(SystemClock.elapsedRealtime());
                syncRecordTimer();
            }

        }

    }

    /**
     * Updates the signal icon on Wi-Fi state changes. For example, -65 dBm shows wifi2 and -45
     * shows wifi3. Only the CONNECTED state with a non-null BSSID changes the icon; other states
     * keep the last image.
     */
    private BroadcastReceiver wifiRecevier = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (NetworkInfo.State.CONNECTED.equals(info.getState())) {
                try {
                    wManager = (WifiManager) ((Activity) context).getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiInfo = wManager.getConnectionInfo();
                    String bssid = wifiInfo.getBSSID();
                    if (bssid != null) {
                        rssi = wifiInfo.getRssi();
                        // RSSI bands in dBm: below -70 shows wifi0, from -70 up to (not
                        // including) -50 shows wifi2, everything else shows wifi3. Non-short-circuit
                        // & gives the same result here because both sides are plain comparisons.
                        if (rssi < -70) {
                            wifiImageView.setImageResource(R.mipmap.wifi0);
                        } else if (((rssi >= -70) & (rssi < -50))) {
                            wifiImageView.setImageResource(R.mipmap.wifi2);
                        } else {
                            wifiImageView.setImageResource(R.mipmap.wifi3);
                        }
                    }
                } catch (Exception e) {

                    Log.e(TAG, "wifiRecevier异常" + e.toString());
                }
            }
        }

    };
    /**
     * Built as the fragment is constructed. onResume hands it to NVTKitModel, and onDestroy
     * removes its pending messages.
     */
    MyHandler eventHandler = new MyHandler(getActivity());
    /**
     * A successful prepare resets the retry count and ends the loading state started by the action
     * that triggered the reload.
     */
    final IXMediaPlayer.OnPreparedListener onPlayerPreparedListener = new IXMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IXMediaPlayer mp) {
            reconCounter = 0;
            showLoad(false);
        }
    };
    // 播放错误监听
    final IXMediaPlayer.OnErrorListener onPlayerErrorListener = new IXMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IXMediaPlayer mp, int what, int extra) {
            Log.e(TAG, "PhotoFragment onError : what = " + what + ", extra = " + extra);
            // The first three errors since the last successful prepare each trigger a reload, and
            // the fourth shows the error toast. Returning true marks the error as handled, and the
            // loading state is cleared either way.
            if (++reconCounter <= 3) {
                rushView(true);
            } else {
                mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.error_hint);
            }
            showLoad(false);
            return true;
        }

    };
    /**
     * wasRecording is the state before the start; takeVideo passes it before setting isRecording.
     */
    public interface onListener {
        void onRecordStart(boolean wasRecording);
    }

    /**
     * Interaction(1, boolean) reports recording started or stopped. Interaction(2, String) carries
     * the sound state "0" or "1", a resolution label, or a dual-record position such as "1A".
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Interaction interaction);
    }

}
