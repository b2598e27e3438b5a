/*
 * Shows a live preview from a camera reached over Wi‑Fi, takes photos and changes the capture size
 * on it, and mirrors the camera's battery, card and Wi‑Fi signal in a header. When MyApp.page is
 * 1, onResume shows a loading dialog and switches the camera to mode 0 on a background executor.
 * It then starts the preview and calls checkDeviceStatus, which fills in battery, card, size and
 * remaining‑photo count and dismisses the loading dialog. Camera calls are queued on the
 * single‑thread executor `single`, so they run one at a time, and view updates are posted back
 * through the host activity held in context. Camera events arrive as strings on eventHandler; they
 * can retake photos, restart the preview, switch to MainActivity, or send the user back to
 * ConnectionActivity through the backWifi dialog.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetec.CustomDialog;
import com.tortetec.DaZhong.R;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.MyNVTIK;
import com.tortetec.activity.ConnectionActivity;
import com.tortetec.activity.MainActivity;
import com.tortetec.bean.Interaction;
import com.tortetec.bean.ProfileItem;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import com.ypy.eventbus.EventBus;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Photo capture page showing the camera's live view.
 */
@SuppressLint("ValidFragment")
public class PhotoSetFragment extends Fragment implements View.OnLayoutChangeListener {

    public static final String TAG = "PhotoSetFragment";


    private View view;
    private ImageView wifiImageView, imageView_battery, ivCard;
    private Button button_capture;
    private TextView resTextView, recordTimeTextView;
    private RelativeLayout mPhotoSize;
    /**
     * Signal strength of the current Wi‑Fi connection in dBm, refreshed by wifiRecevier and used
     * only to pick the signal icon.
     */
    private int rssi;
    /**
     * sdCard is a copy of MyApp.CARD_STATUS taken in checkDeviceStatus. free_capture_num is the
     * last remaining‑photo count shown in recordTimeTextView.
     */
    private String sdCard, free_capture_num;
    private ToastComon mToastComon;
    /**
     * Gates the capture button: a click is refused with a toast while this is false. It is set by
     * checkDeviceStatus and by card events "9" and "10".
     */
    private boolean hasCard;
    private WifiInfo wifiInfo;
    private WifiManager wManager;
    private CustomDialog dialog;
    /**
     * psDialog is shared by backWifi and toRush. It is built once and only reshown afterwards, so
     * whichever method creates it first fixes its message.
     */
    private ProgressDialog pausedialog, psDialog;
    private SurfaceHolder holder;
    private View.OnLayoutChangeListener activity;
    /**
     * Must be the host Activity: the code casts it to Activity for runOnUiThread and finish, and
     * to View.OnLayoutChangeListener for the preview. Only the two‑argument constructor sets it.
     */
    private Context context;
    private boolean hidePanel = true;
    private boolean isProcessing = false;
    /**
     * True while the loading dialog is shown through setLoading; it stops repeated show calls from
     * stacking.
     */
    private boolean isLoading = false;
    private boolean isPorat = true;
    private boolean showPorat = true;
    private Map deviceStatusMap;
    /**
     * Target surface for the camera preview. The preview start sequences set its layout size to
     * 1×1 before or after starting the stream.
     */
    public TextureView mTextureView;
    private FrameLayout videoLayout;
    /**
     * Plays the capture sound. A new player is created for each photo after releasing the previous
     * one, and the last one is released in onDestroy.
     */
    MediaPlayer mediaPlayer;

    /**
     * Leaves context null, so the methods that cast context work only when the fragment was built
     * with the two‑argument constructor.
     */
    public PhotoSetFragment() {
    }

    public PhotoSetFragment(View.OnLayoutChangeListener activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * Invoked as a layout listener; it asks NVTKitModel to resize its video surfaces to the new
     * bounds.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Log.e("updateVideoSurfaces","photo");
        NVTKitModel.updateVideoSurfaces();
    }


    /**
     * Clears the listener so that the size dialog cannot report to an activity that is no longer
     * attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * If the host does not implement the listener, the RuntimeException is caught at once by the
     * surrounding catch, so attaching continues and mListener stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof OnFragmentInteractionListener) {
                mListener = (OnFragmentInteractionListener) context;
            } else {
                throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a non‑cancellable dialog whose only button leaves for ConnectionActivity (through
     * toWifi) and finishes the host. A dialog that already exists is reused and shown again only
     * if hidden.
     */
    private void backWifi() {
        if (psDialog == null) {
            psDialog = new ProgressDialog(context);
            psDialog.setMessage(getString(R.string.toast_back_introduce));
            psDialog.setCancelable(false);
            psDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    "OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            toWifi();
                            ((Activity) context).finish();
                        }
                    });

            // show is wrapped because it throws when the activity's window is no longer valid, for
            // example after the host has finished.
            try {
                psDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (!psDialog.isShowing()) {
            try {
                psDialog.show();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Inflates the layout, finds the views, and registers wifiRecevier for network state changes
     * on the host activity; onDestroy unregisters it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.photo, container, false);
        mToastComon = ToastComon.createToastConfig();
        initViews();
        IntentFilter filter = new IntentFilter("android.net.wifi.STATE_CHANGE");
        getActivity().registerReceiver(wifiRecevier, filter);
        return view;
    }

    /**
     * Starts ConnectionActivity and finishes the host activity.
     */
    private void toWifi() {
        Intent intent = new Intent();
        intent.setClass(context, ConnectionActivity.class);
        startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Follows the same pattern as backWifi with a connection‑failure message. Here the whole
     * build‑and‑show sequence is inside one try.
     */
    private void toRush() {
        try {
            if (psDialog == null) {
                psDialog = new ProgressDialog(context);
                psDialog.setMessage(getString(R.string.toast_wifi_connect_fail));
                psDialog.setCancelable(false);
                psDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        "OK", new DialogInterface.OnClickListener() {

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
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Stops the stream, shrinks the texture view to 1×1, and starts the photo preview again with
     * the same arguments used everywhere else. Must run on the UI thread because it changes layout
     * params.
     */
    public void rushPhotoView() {
        NVTKitModel.videoStop();
        ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
        temp.height = 1;
        temp.width = 1;
        mTextureView.setLayoutParams(temp);
        NVTKitModel.videoPlayForPhotoCapture(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
    }

    /**
     * Must run after view is inflated; every widget field used later in onResume and the handlers
     * is assigned here.
     */
    private void initViews() {
        wifiImageView = view.findViewById(R.id.wifi);
        ivCard = view.findViewById(R.id.sdcard);
        button_capture = view.findViewById(R.id.button_capture2);
        resTextView = view.findViewById(R.id.textView_top_resolution2);
        recordTimeTextView = view.findViewById(R.id.textView_top_max_record_time2);
        imageView_battery = view.findViewById(R.id.imageView_battery2);
        mPhotoSize = view.findViewById(R.id.layout_top2);
        videoLayout = view.findViewById(R.id.photo_surface_frame);
        mTextureView = view.findViewById(R.id.mSurfaceView);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * All work happens only when MyApp.page is 1. The switch to video sets it to 0, after which
     * resuming this fragment shows nothing and starts no camera calls.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("拍照界面1video", "photoFragment onResume");
        if (MyApp.page == 1) {

            NVTKitModel.setAskMenuItemBeforePlay(false);

            // A fresh CustomDialog is built on every resume; setLoading shows and dismisses
            // whichever instance is current.
            dialog = new CustomDialog(context);
            MyApp.page = 1;
            // The event listener is registered before onResumeTask queues the mode change, so
            // events raised during the change reach eventHandler.
            NVTKitModel.setWifiEventListener(eventHandler);
            // The loading dialog stays up until checkDeviceStatus, setPhotoSize or an event
            // dismisses it.
            setLoading(true);
            // Undoes onPause, which hides the capture button.
            button_capture.setVisibility(View.VISIBLE);
            onResumeTask();
            initPhotoRightPanel();
            initTop();
            Log.e("拍照界面2", "photoFragment onResume");
        }
    }

    /**
     * Changes only clickability; the card check inside the click listener still applies when the
     * button is clickable.
     */
    public void canTakePhoto(boolean isCan) {
        if (isCan) {
            button_capture.setClickable(true);
        } else {
            button_capture.setClickable(false);
        }
    }

    /**
     * Queries the remaining‑photo count on the executor and shows it. A null result leaves the
     * text unchanged.
     */
    public void getMaxPhoto() {
        single.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This local shadows the field of the same name, so the field keeps its
                    // previous value.
                    String free_capture_num = NVTKitModel.qryMaxPhotoNum();
                    if (free_capture_num != null) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                recordTimeTextView.setText(free_capture_num);
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

    }


    /**
     * which is the position picked in the size dialog. list_capturesize_index maps it to the value
     * sent to the camera, and list_capturesize maps it to the label shown. The labels change only
     * when both camera calls return non-null; loading is dismissed either way, and a preview
     * stopped for the change starts again.
     */
    public void setPhotoSize(final int which) {
        setLoading(true);
        single.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // which is a list position: for which = 2, list_capturesize_index.get(2) is
                    // sent to the camera and list_capturesize.get(2) becomes the label.
                    String result = NVTKitModel.setPhotoSize(ProfileItem.list_capturesize_index.get(which));
                    if (result != null) {
                        // The preview is stopped only after the camera accepts the new size; when
                        // result is null, nothing is stopped or restarted.
                        NVTKitModel.videoStop();
                        String free_capture_num = NVTKitModel.qryMaxPhotoNum();
                        if (free_capture_num != null) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    resTextView.setText(ProfileItem.list_capturesize.get(which));
                                    recordTimeTextView.setText(free_capture_num);
                                    // The preview restarts before the texture view is shrunk to
                                    // 1×1, which is the reverse of the order used in
                                    // rushPhotoView.
                                    NVTKitModel.videoPlayForPhotoCapture(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                                    ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                    temp.height = 1;
                                    temp.width = 1;
                                    mTextureView.setLayoutParams(temp);
                                }
                            });
                        } else {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    rushPhotoView();
                                }
                            });
                        }
                    }
                } catch (Exception exception) {
                }
                // Runs after success, null results and swallowed exceptions alike; setLoading
                // posts to the UI thread, so calling it from the executor works.
                setLoading(false);
            }
        });


    }

    /**
     * Wires the size area so that a click lists list_capturesize in a dialog with a custom title;
     * picking an entry passes its position to setPhotoSize.
     */
    private void initTop() {
        //点击图片大小
        mPhotoSize.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.simple, ProfileItem.list_capturesize);
                    LayoutInflater factory = LayoutInflater.from(getActivity());
                    final View mTitleView = factory.inflate(R.layout.custom_title, null);
                    TextView titleText = mTitleView.findViewById(R.id.custom_title);
                    titleText.setText(R.string.set_photo);
                    new AlertDialog.Builder(context).setCustomTitle(mTitleView).setAdapter(adapter,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    final int which) {
                                    // setPhotoSize runs asynchronously, so the listener is told
                                    // about the new size before the camera confirms it.
                                    setPhotoSize(which);
                                    mListener.onFragmentInteraction(new Interaction(3, ProfileItem.list_capturesize.get(which)));
                                    dialog.dismiss();
                                }
                            }).create().show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    //视屏
    private Handler videoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String info = msg.obj.toString();
            switch (info) {
                case "mode_conflict":
                    break;
                case "view_null":
                    break;
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Chooses a start‑up path from the phone's hotspot state. With the hotspot disabled, the
     * camera is switched to mode 0 and the preview starts only when the mode then reads "4". With
     * it enabled, a saved device MAC is required before the camera is contacted. Any other state
     * leaves the loading dialog from onResume showing.
     */
    private void onResumeTask() {
        hidePanel = true;
        if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {
            single.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String result = NVTKitModel.changeMode(0);
                        // The mode is queried 1.6 s after the change call returns, on the executor
                        // thread, so the UI is not blocked.
                        Thread.sleep(1600);
                        Log.e("拍照模式", String.valueOf(result));
                        if ("success".equals(result)) {
                            String mode = NVTKitModel.qryMode();
                            if ("4".equals(mode)) {
                                // Play mode 0 is set before the preview starts; the switch to
                                // video sets play mode 1.
                                NVTKitModel.setPlayMode(0);
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                        temp.height = 1;
                                        temp.width = 1;
                                        mTextureView.setLayoutParams(temp);
                                        NVTKitModel.videoPlayForPhotoCapture(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                                    }
                                });
                            }
                        } else {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mToastComon.ToastShow(context, Toast.LENGTH_SHORT, R.string.mode_change_fail);
                                }
                            });
                            // On failure, a toast is shown and the change is sent once more after
                            // 3 s, then 0.5 s passes; the retry's result is not checked, and no
                            // preview is started on this path.
                            SystemClock.sleep(3000);
                            NVTKitModel.changeMode(0);
                            SystemClock.sleep(500);
                        }
                        // Status is read whether or not the mode change succeeded, so battery,
                        // card and count still load.
                        checkDeviceStatus();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED)) {
            Log.e("进入2", "22222");
            // "device_mac" is written by checkDeviceStatus only when the hotspot is disabled, so a
            // first run with the hotspot enabled has no MAC and goes to backWifi.
            SharedPreferences settings = context.getSharedPreferences(
                    "device_info", Context.MODE_PRIVATE);
            String mac = settings.getString("device_mac", null);
            if (mac == null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        backWifi();
                    }
                });
            } else {
                try {
                    NVTKitModel.setWifiEventListener(eventHandler);
                    single.execute(new Runnable() {

                        @Override
                        public void run() {
                            String result = NVTKitModel.changeMode(0);
                            // Here any non‑null result counts as success. A null result skips both
                            // the preview and the status check, leaving the loading dialog up.
                            if (result != null) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NVTKitModel.videoPlayForPhotoCapture(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                                    }
                                });
                                checkDeviceStatus();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Mirrors onResume: the loading dialog and both progress dialogs close, the capture button is
     * hidden, and the notify socket and video stream are stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        setLoading(false);
        if (pausedialog != null) {
            pausedialog.dismiss();
        }
        if (psDialog != null) {
            psDialog.dismiss();
        }
        if (button_capture != null) {
            button_capture.setVisibility(View.GONE);
        }
        NVTKitModel.closeNotifySocket();
        NVTKitModel.videoStop();
    }

    /**
     * Pending messages are dropped from both handlers so that none reaches the views after
     * destruction. The receiver registered in onCreateView is unregistered. shutdown lets queued
     * camera tasks finish but rejects any later execute call.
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
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (wifiRecevier != null) {
            getActivity().unregisterReceiver(wifiRecevier);
        }
        if (single != null) {
            single.shutdown();
        }


    }

    /**
     * Every camera call in this fragment is queued here, except setEV's, so the calls never
     * overlap and run in submission order.
     */
    ExecutorService single = Executors.newSingleThreadExecutor();
    /**
     * Handles camera event strings from the Wi‑Fi event listener. "init fail" anywhere in the text
     * dismisses loading first; the rest is one else‑if chain, so only the first matching branch
     * runs. Codes "6", "-1002", "qwer", and "SocketHBModel" with "on" lead to backWifi; "22" and
     * "1" switch to video; "26" takes a photo; "9" and "10" report the card; "8" refreshes the
     * preview.
     */
    private Handler eventHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            String info = msg.obj.toString();
            Log.e("拍照界面信息", info);
            if (info.contains("init fail")) {
                setLoading(false);
            }
            if (Util.isContainExactWord(info, "&")) {
                // For text containing "&", only the first field is matched, and none of the listed
                // values triggers an action.
                String info_array[] = info.split("&");
                switch (info_array[0]) {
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
            } else if (Util.isContainExactWord(info, "qwer")) {
                backWifi();
            } else if (Util.isContainExactWord(info, "SocketHBModel")) {
                if (Util.isContainExactWord(info, "on")) {
                    backWifi();
                } else if (Util.isContainExactWord(info, "off")) {
                    setLoading(false);
                }
            } else if (info.equals(String.valueOf(6))) {
                backWifi();
            } else if (info.equals(String.valueOf(-8))) {
                mToastComon.ToastShow(getActivity(), Toast.LENGTH_SHORT, R.string.card_err);
            } else if ((info.equals(String.valueOf(-9))) || (info.equals(String.valueOf(7)))) {

            } else if (info.equals("22")) {//视频
                // STATUS 22 and page 0 mark the video page as current. With page 0, a later
                // onResume here does nothing.
                MyApp.STATUS = 22;
                MyApp.page = 0;
                // shutdownNow interrupts the running camera task and drops queued ones before
                // leaving. The executor cannot be used again afterwards.
                single.shutdownNow();
                EventBus.getDefault().post("video");
                NVTKitModel.setPlayMode(1);
                Intent intent = new Intent();
                intent.setClass(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            } else if (info.equals("1")) {
                // Performs the same hand‑over to the video page as "22".
                MyApp.STATUS = 22;
                MyApp.page = 0;
                single.shutdownNow();
                EventBus.getDefault().post("video");
                NVTKitModel.setPlayMode(1);
                Intent intent = new Intent();
                intent.setClass(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            } else if (info.equals("26")) {//拍照
                // Takes a photo through MyNVTIK, not NVTKitModel, and shows loading for the
                // duration. The returned map's "FREEPICNUM" becomes the remaining count.
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(true);
                        final Map result = MyNVTIK.takePhoto();
                        if (result != null) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        free_capture_num = (String) result.get("FREEPICNUM");
                                        recordTimeTextView.setText(free_capture_num);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                        // Loading stays up for 0.5 s after the capture call returns, whether or
                        // not it returned a result.
                        SystemClock.sleep(500);
                        setLoading(false);
                    }
                });

            } else if (info.equals("1")) {
            } else if (info.equals("9")) {//卡存在事件
                // Card inserted: capture is allowed again and the card icon is shown.
                hasCard = true;
                ivCard.setVisibility(View.VISIBLE);
                mToastComon.ToastShow(getActivity(), Toast.LENGTH_SHORT, R.string.card_ok);
            } else if (info.equals("10")) {//卡不存在事件
                // Card removed: the capture button now refuses clicks with a toast.
                hasCard = false;
                ivCard.setVisibility(View.GONE);
                mToastComon.ToastShow(getActivity(), Toast.LENGTH_SHORT, R.string.card_fail);
            } else if (info.equals(String.valueOf(-1001))) {
            } else if (info.equals(String.valueOf(-1002))) {
                backWifi();
            } else if (info.equals(String.valueOf(8))) {
                // Reloads the live‑view links and restarts the preview on the UI thread. The
                // restart happens even when the query fails, in which case the old links in Util
                // are kept.
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        Map fmtMap = null;
                        try {
                            fmtMap = NVTKitModel.get_liveView_FMT();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Both links are copied only when the movie link is present.
                        if (fmtMap != null && fmtMap.get("MovieLiveViewLink") != null) {
                            Util.movie_url = fmtMap.get("MovieLiveViewLink").toString();
                            Util.photo_url = fmtMap.get("PhotoLiveViewLink").toString();
                        }
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ViewGroup.LayoutParams temp = mTextureView.getLayoutParams();
                                temp.height = 1;
                                temp.width = 1;
                                mTextureView.setLayoutParams(temp);
                                NVTKitModel.videoPlayForPhotoCapture(context, videoLayout, videoHandler, mTextureView, (View.OnLayoutChangeListener) context);
                            }
                        });

                    }
                });
            }
        }
    };
    /**
     * Updates the signal icon whenever a connected state is broadcast.
     */
    private BroadcastReceiver wifiRecevier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // context inside this method is the onReceive parameter, not the fragment's field.
            NetworkInfo netWorkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            //state获取wifi的连接状态
            if (netWorkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                try {
                    wManager = (WifiManager) ((Activity) context).getSystemService(Context.WIFI_SERVICE);
                } catch (Exception ex) {
                }
                wifiInfo = wManager.getConnectionInfo();
                if (wifiInfo.getBSSID() != null) {
                    rssi = wifiInfo.getRssi();
                    // Three bands apply: below ‑70 dBm shows wifi0, ‑70 to ‑51 shows wifi2, and
                    // ‑50 or stronger shows wifi3. For example, ‑65 gives wifi2 and ‑50 gives
                    // wifi3.
                    if (rssi < -70) {
                        wifiImageView.setImageResource(R.mipmap.wifi0);
                    } else {
                        if (rssi >= -70 & rssi < -50) {
                            wifiImageView.setImageResource(R.mipmap.wifi2);
                        } else {
                            wifiImageView.setImageResource(R.mipmap.wifi3);
                        }
                    }
                }
            } else {
                if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                    if (wifistate == WifiManager.WIFI_STATE_DISABLED) {
                        System.out.println("系统关闭wifi");
                    } else if (wifistate == WifiManager.WIFI_STATE_ENABLED) {
                        System.out.println("系统开启wifi");
                    }
                }
            }
        }
    };

    /**
     * Runs on the executor thread, so each view change is posted to the UI thread. Init states 2
     * and 3 raise backWifi, but the battery, card and status queries below still run in every
     * case. The method always returns true.
     */
    private boolean checkDeviceStatus() {
        if (NVTKitModel.getInitState() == 2) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    backWifi();
                }
            });
        } else if (NVTKitModel.getInitState() == 3) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    backWifi();
                }
            });
        } else if (NVTKitModel.getWifiApState().equals(Util.WIFI_AP_STATE.WIFI_AP_STATE_DISABLED)) {
            SharedPreferences settings = context.getSharedPreferences(
                    "device_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Stores the camera's MAC for later resumes; onResumeTask needs it when the hotspot is
            // enabled.
            editor.putString("device_mac", NVTKitModel.getDeviceMac());
            editor.commit();
        }
        final String ack_battery = NVTKitModel.qryBatteryStatus();
        if (ack_battery != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    // Maps camera battery codes to images: "0" and "1" show battery_75, "2" half,
                    // "3" zero, "4" battery_25 and "5" charging. Any other code leaves the image
                    // unchanged.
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
        sdCard = MyApp.CARD_STATUS;
        if (sdCard != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    // Card codes: "0" hides the icon and blocks capture, and "1" shows it and
                    // allows capture. "3029" and "3" only show the icon and leave hasCard as it
                    // was.
                    switch (sdCard) {
                        case "0":
                            ivCard.setVisibility(View.GONE);
                            hasCard = false;
                            break;
                        case "1":
                            {
                                hasCard = true;
                                ivCard.setVisibility(View.VISIBLE);
                                break;
                            }
                        case "3029":
                            ivCard.setVisibility(View.VISIBLE);
                            break;
                        case "3":
                            ivCard.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        try {
            deviceStatusMap = NVTKitModel.qryDeviceStatus();
            if (deviceStatusMap != null) {
                Iterator iter = deviceStatusMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String key = (String) entry.getKey();
                    final String val = (String) entry.getValue();
                    // Only key "1002" is used. Its value is a position in list_capturesize, so "2"
                    // shows the third label; a value that is not a number or is out of range is
                    // caught and logged.
                    if (key.equals("1002"))//分辨率哦
                    {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    resTextView.setText(ProfileItem.list_capturesize.get(Integer.valueOf(val)));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }

                }
            }
            // The loading dialog is dismissed here only when the count query returns non‑null;
            // otherwise it stays until an event or another call closes it.
            free_capture_num = NVTKitModel.qryMaxPhotoNum();
            if (free_capture_num != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        recordTimeTextView.setText(free_capture_num);
                        setLoading(false);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Wires the capture button. It refuses without a card, otherwise shows loading and takes the
     * photo on the executor, then updates the count and plays the capture sound. Loading is
     * dismissed even when takePhoto returns null.
     */
    private void initPhotoRightPanel() {
        button_capture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!hasCard) {
                    mToastComon.ToastShow(context, Toast.LENGTH_SHORT, R.string.toast_no_sdcard);
                    return;
                }
                setLoading(true);
                single.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Map result = NVTKitModel.takePhoto();
                        if (result != null) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        free_capture_num = (String) result.get("FREEPICNUM");
                                        recordTimeTextView.setText(free_capture_num);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    // The previous player is stopped and released before a new one
                                    // is created, so at most one player is held.
                                    if (mediaPlayer != null) {
                                        mediaPlayer.stop();
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    }
                                    mediaPlayer = MediaPlayer.create(getActivity(), R.raw.captrue);
                                    // A player that MediaPlayer.create has just returned is not
                                    // playing yet, so start is the branch taken.
                                    if (!mediaPlayer.isPlaying()) {
                                        mediaPlayer.start();
                                    } else {
                                        mediaPlayer.reset();
                                    }
                                }
                            });
                        }
                        setLoading(false);
                    }
                });
            }

            ;
        });
    }


    /**
     * Assigned in onAttach only when the host implements the interface, and cleared in onDetach;
     * the size dialog reports picks through it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Safe to call from any thread because the work is posted to the UI thread. Opening while
     * already loading does nothing, and closing always clears the flag. isLoading becomes true
     * even if show throws; exceptions from show and dismiss are swallowed.
     */
    private void setLoading(final boolean isOpen) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                if (isOpen) {
                    if (!isLoading) {
                        dialog.setCancelable(false);
                        try {
                            dialog.show();
                        } catch (Exception ex) {

                        }
                        isLoading = true;
                    }
                } else {
                    try {
                        isLoading = false;
                        dialog.dismiss();
                    } catch (Exception ex) {

                    }
                }

            }

        });

    }

    /**
     * Sends the EV value on a new thread instead of the executor, so this call can run alongside
     * queued camera calls.
     */
    private void setEV(final String which) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                NVTKitModel.setMovieEV(which);
            }
        }).start();
    }

    /**
     * Implemented by the hosting activity to receive interaction events
     * from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Interaction interaction);
    }
}
