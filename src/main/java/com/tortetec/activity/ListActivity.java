/*
 * Lists the media files stored on a device reached over Wi-Fi, in an all, video or photo view, and
 * lets the user open, delete or download them. onResume builds an AlbumListAdapter over listData
 * and, on the single executor, queries the card status and switches the device mode. A successful
 * switch posts message 1, which reloads the current view 1.5 s later. The loaders queue work on
 * the adapter, build ListItem rows from MyNVTIK.getFileList, and refill listData on the UI thread.
 * Selection mode collects checked rows in mCheckedData for deleteData or the download path
 * (getDownloadData, then dow). EventBus strings, device notifications in NotifyHandler and Wi-Fi
 * broadcasts end downloads, reload the list or leave the screen.
 */
package com.tortetec.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetec.CustomDialog;
import com.tortetec.CustomDialogHint;
import com.tortetec.DaZhong.R;
import com.tortetec.DownloadListDailog;
import com.tortetec.MyApp;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.adapter.AlbumListAdapter;
import com.tortetec.base.BaseActivity;
import com.tortetec.bean.DownloadBean;
import com.tortetec.util.FileItem;
import com.tortetec.bean.ListItem;
import com.tortetec.bean.MediaFile;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.ParseResult;
import com.hjq.permissions.Permission;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import com.ypy.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 列表页面
 */
public class ListActivity extends BaseActivity {
    private static final String TAG = "ListActivity";

    /**
     * Receives device event messages. It is registered as NVTKitModel's Wi-Fi event listener at
     * the end of initViews, and its message queue is cleared in onDestroy.
     */
    private NotifyHandler eventHandler;

    private CheckBox chooseAll;
    private TextView textView;

    private ListView listView;
    private CustomDialog dialog;
    /**
     * Read and written only inside setLoading's UI-thread runnable, so repeated open requests show
     * the loading dialog once until a close request clears the flag.
     */
    private boolean isLoading = false;
    private RelativeLayout button_movie, button_photo;
    private TextView tv_all, tv_video, tv_photo;
    /**
     * fileUrl is overwritten for every row while a list is built; each ListItem receives the
     * string value current at that moment through setUrl.
     */
    private String url,fileUrl;


    private ProgressDialog pDialog;
    private ProgressDialog psDialog;
    private ProgressDialog pausedialog;
    /**
     * The progress dialog's cancel button cancels this task and deletes cancleFile.
     */
    private DownloadFileFromURL downloadFileFromURL;
    private DownloadFileFromURL MovieDownloadFileFromURL;
    /**
     * Set by getDownloadData to the size of urlList after the current selection has been appended.
     */
    private int remaining;
    private String name;
    private ImageView mIvBack, mIvBack2, change_phone, ivAll, ivVideo, ivPhoto;
    private TextView tvTitle, down;

    /**
     * Set by the tab listeners: true for the photo tab, false for the all and video tabs.
     * initAllFile reads it to choose which tab button gets full alpha.
     */
    private boolean isPhoto;

    /**
     * Card status string from qryCardStatus. A null value or "0" stops onResume from switching
     * modes or loading a list.
     */
    private String card;
    private String changeResult;

    private RelativeLayout file_all;
    private File cancleFile;
    /**
     * Each of the three timestamps debounces its own button. For example, with the 2000 ms back
     * button, taps at 0 ms and 1500 ms navigate only once.
     */
    private boolean isFirst = true;
    private long lastTimeMillis = 0;
    private long lastTimeMillis2 = 0;
    private long lastTimeMillis3 = 0;

    LinearLayout layout;
    private RelativeLayout showDelteAll;
    DownloadBean downloadBean;
    /**
     * Map list handed to the adapter in onResume. initAllList clears it at the start of every
     * photo or video load.
     */
    private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    /**
     * Dialog id used by showDialog, dismissDialog and the switch in onCreateDialog.
     */
    public static final int progress_bar_type = 0;
    private boolean isPause = false;
    private boolean isShow = false;
    /**
     * This field is replaced by whatever list the adapter reports through OnCheckedDataListener,
     * so read the field at use time rather than keeping an earlier reference.
     */
    private ArrayList<ListItem> mCheckedData = new ArrayList<>();
    /**
     * The one list object given to every adapter built in onResume. The loaders only clear and
     * refill it and never assign a new list, so the adapter and this activity always share it.
     */
    private ArrayList<ListItem> listData = new ArrayList<ListItem>();
    /**
     * View code read by initFileData: 0 is all files, 1 is videos, 2 is photos. Each tab sets it
     * before loading, so later reloads after a delete, an event or a mode switch stay on the same
     * view.
     */
    private int jungleDeleteAll = 0;

    private RelativeLayout.LayoutParams layoutBottomParams;

    /**
     * One background thread runs the card query, the mode switch, heartbeat scheduling and the
     * scroll-start command in submission order. onDestroy shuts it down.
     */
    ExecutorService single = Executors.newSingleThreadExecutor();
    private AlbumListAdapter mCustomListAdapter;

    /**
     * Created by sendHeartBeat when a download starts. It is cancelled by each EventBus event and
     * by onDestroy.
     */
    private Timer heartTimer;
    /**
     * While false, row clicks in the all-files view can open a detail screen. The "finish" event
     * sets it back to false.
     */
    private boolean hintDownMenu = false;
    private ImageView ivChoose;
    private TextView tvChoose;

    private String savePath;
    private ImageView dowAll;
    private ImageView chooseAllDelete;
    private TextView tvDeleteAll;
    /**
     * Built on the first download and reused afterwards through setData, so it keeps its
     * non-cancelable settings.
     */
    private DownloadListDailog mDownloadListDialog = null;

    /**
     * 切换模式成功后延迟刷新文件列表
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Log.e(TAG, "handleMessage");
                        initFileData(jungleDeleteAll);
                    }
                }, 1500);
            }
        }
    };

    /**
     * 启动定时器每隔1分钟发送心跳
     */
    private void sendHeartBeat() {
        // The first beat fires immediately (delay 0), then once every 60 000 ms until heartTimer
        // is cancelled.
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            //定义一个线程任务
            @Override
            public void run() {
                Log.e(TAG, "发送9983");
                // The command URL is rebuilt from Util.getDeciceIP on every beat, so each beat
                // goes to whatever address that call returns at that moment.
                NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=9983");
            }
        }, 0, 1000 * 60);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must be set before findViewById in initViews, and the
        // EventBus registration must happen before onEventMainThread can receive any event.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        EventBus.getDefault().register(this);
        // "android.net.wifi.STATE_CHANGE" is the value of
        // WifiManager.NETWORK_STATE_CHANGED_ACTION, so this filter delivers network-state
        // broadcasts to mReceiver.
        IntentFilter intentFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
        //注册广播
        registerReceiver(mReceiver, intentFilter);
        // Must be created before any click handler or background callback calls
        // toastComon.ToastShow.
        toastComon = ToastComon.createToastConfig();
        permissionPopup(Permission.Group.STORAGE,
                "first_open_file");
        // No adapter exists yet at this point; onResume creates it. Listeners that call
        // mCustomListAdapter without a null check rely on onResume having run first.
        initViews();
        Log.e(TAG, "onCreate ListActivity" + MyApp.page);
    }

    private void initViews() {
        tv_all = findViewById(R.id.tv_all);
        tv_video = findViewById(R.id.tv_video);
        tv_photo = findViewById(R.id.tv_photo);
        dowAll = findViewById(R.id.dow_all);
        tvDeleteAll = findViewById(R.id.tv_delete_all);
        // This is the loading dialog that setLoading shows and dismisses.
        dialog = new CustomDialog(this);
        listView = findViewById(R.id.custom_list);
        tvTitle = findViewById(R.id.file);
        change_phone = findViewById(R.id.change_phone);
        ivAll = findViewById(R.id.iv_all);
        ivVideo = findViewById(R.id.iv_video);
        ivPhoto = findViewById(R.id.iv_photo);
        tvTitle.setText(R.string.file_title);
        change_phone.setImageResource(R.mipmap.change_to_local);
        mIvBack = findViewById(R.id.iv_back);
        mIvBack2 = findViewById(R.id.iv_back2);
        Locale locale = Locale.getDefault();
        Log.e(TAG, "语言:" + locale.toString());
        mIvBack.setImageResource(R.mipmap.back);
        mIvBack2.setImageResource(R.mipmap.back);
        // Releases the adapter on every tap. Only a tap more than 2000 ms after the last accepted
        // one opens MainActivity and finishes this screen.
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCustomListAdapter != null) {
                    mCustomListAdapter.release();
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastTimeMillis2 > 2000) {
                    lastTimeMillis2 = currentTimeMillis;
                    Intent intent = new Intent();
                    intent.setClass(ListActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        });
        // Leaves selection mode by restoring the same views clickDialogeButton restores. This
        // button is visible only after tvChoose has entered selection mode, which requires an
        // adapter with rows.
        mIvBack2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShow = false;
                showDelteAll.setVisibility(View.GONE);
                mIvBack2.setVisibility(View.GONE);
                file_all.setClickable(true);
                button_movie.setClickable(true);
                button_photo.setClickable(true);
                listView.setEnabled(true);
                mCustomListAdapter.enableItem();
                mCustomListAdapter.noShowCheck();
                change_phone.setVisibility(View.VISIBLE);
                tvChoose.setVisibility(View.VISIBLE);
                mIvBack.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
            }
        });
        // Opens LocalFileActivity with the extra "changes" set to "should" and finishes this
        // screen. Taps within 1000 ms of the last accepted one are ignored.
        change_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTimeMillis = System.currentTimeMillis();
                if (currentTimeMillis - lastTimeMillis > 1000) {
                    lastTimeMillis = currentTimeMillis;
                    Intent intent = new Intent();
                    intent.putExtra("changes", "should");
                    intent.setClass(ListActivity.this, LocalFileActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        });
        file_all = findViewById(R.id.file_all);
        // The tab being shown is made unclickable and the other two stay clickable. stopLoading is
        // called on the adapter before the all-files list is requested.
        file_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                isPhoto = false;
                if (mCustomListAdapter != null) {
                    mCustomListAdapter.stopLoading();
                }
                jungleDeleteAll = 0;
                initAllFile();
                setRadioButtonClickAble(false, true, true);
                setBackgroud(true, false, false);
            }
        });
        button_photo = findViewById(R.id.button_photo);
        // Same sequence as the all tab, but it sets view code 2 and loads only names that
        // isContainExactWord matches with "JPG".
        button_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                isPhoto = true;
                setRadioButtonClickAble(true, true, false);
                setBackgroud(false, false, true);

                jungleDeleteAll = 2;
                if (mCustomListAdapter != null) {
                    mCustomListAdapter.stopLoading();
                }
                initAllList(isPhoto);
            }
        });
        button_movie = findViewById(R.id.button_movie);
        // Video tab: view code 1, and it loads every file whose name does not match "JPG".
        button_movie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                isPhoto = false;
                jungleDeleteAll = 1;
                setRadioButtonClickAble(true, false, true);
                setBackgroud(false, true, false);
                if (mCustomListAdapter != null) {
                    mCustomListAdapter.stopLoading();
                }
                initAllList(isPhoto);
            }
        });

        ivChoose = findViewById(R.id.iv_choose);
        tvChoose = findViewById(R.id.tv_choose);
        chooseAll = findViewById(R.id.choose_all_delete);
        chooseAllDelete = findViewById(R.id.delete_all);
        showDelteAll = findViewById(R.id.show_delete_all);

        // Enters selection mode only when the adapter has rows; otherwise it shows the no_file
        // toast. The tabs are locked, check boxes appear, and the previous selection is cleared.
        tvChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCustomListAdapter.getCount() != 0) {
                    isShow = true;
                    showDelteAll.setVisibility(View.VISIBLE);
                    mIvBack2.setVisibility(View.VISIBLE);

                    file_all.setClickable(false);
                    button_movie.setClickable(false);
                    button_photo.setClickable(false);
                    mCustomListAdapter.showCheck();
                    // CompoundButton calls its listener only when the state actually changes.
                    // Unticking a box that was ticked therefore also calls chooseAll(false) on the
                    // adapter.
                    chooseAll.setChecked(false);
                    mCheckedData.clear();
                    mCustomListAdapter.notifyDataSetChanged();

                    change_phone.setVisibility(View.GONE);
                    tvChoose.setVisibility(View.GONE);
                    mIvBack.setVisibility(View.GONE);
                    tvTitle.setVisibility(View.GONE);
                } else {
                    toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, getString(R.string.no_file));
                }
            }
        });

        //选择全部列表删除
        tvDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteData(jungleDeleteAll, listData, true);
            }
        });

        //选择全部删除listData
        chooseAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticks or unticks every row; the adapter reports the checked rows to mCheckedData.
                mCustomListAdapter.chooseAll(isChecked);
            }
        });

        chooseAllDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one item must be checked; select all checks every row.
                if (mCheckedData.size() == 0) {
                    toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, getString(R.string.add_delete_not));
                } else {
                    deleteData(jungleDeleteAll, mCheckedData, false);
                }

            }
        });

        // getDownloadData must run before dow, because dow reads the datas list that
        // getDownloadData fills. Selection mode is left after the download starts, or after dow
        // shows its early toast.
        dowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCheckedData.size() == 0) {
                    toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, getString(R.string.add_download_not));
                } else {
                    mCustomListAdapter.enableItem();
                    mCustomListAdapter.noShowCheck();
                    getDownloadData();
                    dow();
                    isShow = false;
                    showDelteAll.setVisibility(View.GONE);
                    mIvBack2.setVisibility(View.GONE);

                    file_all.setClickable(true);
                    button_movie.setClickable(true);
                    button_photo.setClickable(true);
                    listView.setEnabled(true);

                    change_phone.setVisibility(View.VISIBLE);
                    tvChoose.setVisibility(View.VISIBLE);
                    mIvBack.setVisibility(View.VISIBLE);
                    tvTitle.setVisibility(View.VISIBLE);
                }
            }
        });
        // NotifyHandler keeps only a weak reference to the activity. NVTKitModel delivers device
        // events to it.
        eventHandler = new NotifyHandler(this);
        NVTKitModel.setWifiEventListener(eventHandler);
    }


    /**
     * 设置按钮响应点击事件
     *
     * @param b1 全部
     * @param b2 视频
     * @param b3 照片
     */
    private void setRadioButtonClickAble(boolean b1, boolean b2, boolean b3) {
        // Pass false for the tab being shown so it cannot be tapped again while it is active.
        file_all.setClickable(b1);
        button_movie.setClickable(b2);
        button_photo.setClickable(b3);
    }

    /**
     * 颜色和图标设置适配
     *
     * @param b1 全部
     * @param b2 视频
     * @param b3 照片
     */
    private void setBackgroud(boolean b1, boolean b2, boolean b3) {
        // Each flag drives both the colors and the icon of one tab. For example,
        // setBackgroud(false, true, false) gives the video tab #32303d with #03DAF3 text and the
        // list_video icon, and the other two tabs #272530 with white text and their unselected
        // icons.
        setBackgroudColor(b1, file_all, tv_all);
        setBackgroudColor(b2, button_movie, tv_video);
        setBackgroudColor(b3, button_photo, tv_photo);

        int allIcon = b1 ? R.mipmap.allfile : R.mipmap.allfile_no;
        int videoIcon = b2 ? R.mipmap.list_video : R.mipmap.video;
        int photoIcon = b3 ? R.mipmap.list_photo : R.mipmap.file_photo;

        ivAll.setImageResource(allIcon);
        ivVideo.setImageResource(videoIcon);
        ivPhoto.setImageResource(photoIcon);
    }

    /**
     * 设置颜色
     *
     * @param b 选中状态
     * @param r 按钮
     * @param t 文字
     */
    private void setBackgroudColor(boolean b, RelativeLayout r, TextView t) {
        // These starting values equal the selected colors; the if/else below always overwrites
        // both of them.
        int backgroundColor = Color.parseColor("#32303d");
        int textColor = Color.parseColor("#03DAF3");
        if (b) {
            backgroundColor = Color.parseColor("#32303d");
            textColor = Color.parseColor("#03DAF3");
        } else {
            backgroundColor = Color.parseColor("#272530");
            textColor = Color.parseColor("#ffffff");
        }
        r.setBackgroundColor(backgroundColor);
        t.setTextColor(textColor);
    }


    /**
     * EventBus delivers String events here on the main thread. "finish" closes the download dialog
     * and clears the selection and the queued names. "success" only redraws the rows. Any other
     * string, including the "22" that NotifyHandler posts, reloads the current view. Every branch
     * cancels the heartbeat timer if one exists.
     */
    public void onEventMainThread(String event) {
        if ("finish".equals(event)) {
            MyApp.isDowloading = false;
            mDownloadListDialog.dismiss();
            mCustomListAdapter.notifyDataSetChanged();
            mCheckedData.clear();
            // urlList and nameList grow with every download round and are emptied only here.
            urlList.clear();
            nameList.clear();
            hintDownMenu = false;
            //下载完成关闭心跳
            if (heartTimer != null) {
                heartTimer.cancel();
            }
        } else if ("success".equals(event)) {
            Log.e(TAG, "----------");
            mCustomListAdapter.notifyDataSetChanged();
            //下载完成关闭心跳
            if (heartTimer != null) {
                heartTimer.cancel();
            }
        } else {

            setLoading(true);
            initFileData(jungleDeleteAll);
            //刷新列表后关闭心跳
            if (heartTimer != null) {
                heartTimer.cancel();
            }
        }
    }

    /**
     * 获取所选下载数据
     */
    ArrayList<String> urlList = new ArrayList<>();
    /**
     * urlList and nameList grow in step, so index i in each refers to the same selected file; dow
     * copies both into MyApp's app-wide lists.
     */
    ArrayList<String> nameList = new ArrayList<>();
    /**
     * Files still to download in the current round: only the checked rows whose local file path
     * does not already exist.
     */
    private List<MediaFile> datas = new ArrayList<>();

    /**
     * For example, with 3 checked rows of which 1 already exists locally, datas ends up with 2
     * entries while urlList and nameList each grow by 3.
     */
    private void getDownloadData() {
        datas.clear();
        for (int i = 0; i < mCheckedData.size(); i++) {
            String url = mCheckedData.get(i).getUrl();
            String name = mCheckedData.get(i).getName();
            String size = mCheckedData.get(i).getSize();

            urlList.add(url);
            nameList.add(name);

            MediaFile mediaFile = new MediaFile();
            mediaFile.setName(name);
            mediaFile.setUrl(url);
            mediaFile.setSize(size);

            // MediaFile.getFilePath gives the local path checked here; a file already present at
            // that path is skipped for this round.
            File file = new File(mediaFile.getFilePath());
            if (!file.exists()) {
                datas.add(mediaFile);
            }
        }
        // remaining counts all names queued since the last "finish", including files already on
        // disk.
        remaining = urlList.size();

    }

    private void dow() {
        // When every checked file is already present locally, datas is empty, so the file_exit
        // toast is shown and no download starts.
        if (datas == null || datas.size() == 0) {
            // 没有文件可供下载，提示用户
            Log.e(TAG, "datas.size()" + datas.size());
            mToastComon.ToastShow(MyApp.getApp(), Toast.LENGTH_SHORT, R.string.file_exit);
            return;
        }

        int size = datas.size();

        long totleSize = 0;
        for (int i = 0; i < size; i++) {
            // Each size string must parse as a long; a non-numeric size throws
            // NumberFormatException out of the click handler.
            totleSize += Long.parseLong(datas.get(i).getSize());
        }

        Log.e(TAG, "剩余空间:" + Formatter.formatFileSize(this, Long.valueOf(Util.getAvailableInternalMemorySize())));
        Log.e(TAG, "下载所需空间:" + Formatter.formatFileSize(this, Long.valueOf(totleSize)));
        // For example, files of 400 MB and 700 MB need 1.1 GB; with only 1 GB free the
        // not_enough_space toast appears and nothing starts. A total exactly equal to the free
        // space is also refused.
        if (totleSize >= Util.getAvailableInternalMemorySize()) {
            showToast(this, R.string.not_enough_space);
            return;
        }

        //开始下载，打开下载dialog
        single.execute(new Runnable() {
            @Override
            public void run() {
                // sendHeartBeat only creates a Timer, so this executor thread just schedules it;
                // the beats run on the Timer's own thread.
                sendHeartBeat();
            }
        });
        // Set before the dialog is shown. onPause and the "22" notification read this flag to
        // cancel running downloads.
        MyApp.isDowloading = true;
        if (null == mDownloadListDialog) {
            mDownloadListDialog = new DownloadListDailog(this, datas);
            mDownloadListDialog.setCancelable(false);
            mDownloadListDialog.setCanceledOnTouchOutside(false);
        } else {
            mDownloadListDialog.setData(datas);
        }
        mDownloadListDialog.show();
        // Appends everything urlList and nameList hold, that is, every round queued since the last
        // "finish".
        MyApp.URLIST.addAll(urlList);
        MyApp.NAMELIST.addAll(nameList);

    }

    /**
     * 删除文件
     *
     * @param i
     * @param listData
     * @param all
     */
    private void deleteData(int i, ArrayList<ListItem> listData, boolean all) {

        String showMessage = getString(R.string.list_delete_all);
        if (all) {
            showMessage = getString(R.string.local_delete_all);
        }
        String finalShowMessage = showMessage;
        CustomDialogHint.Builder customBuilder = new CustomDialogHint.Builder(this);
        customBuilder
                .setMessage(finalShowMessage)
                .setTitle(finalShowMessage)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This check runs on the worker thread started by the
                                        // confirm button, so it reads listData from off the UI
                                        // thread.
                                        if (isContainLockFile(listData)) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, getString(R.string.choose_lock));
                                                }
                                            });
                                        } else {
                                            try {
                                                // setLoading posts its work to the UI thread, so it
                                                // can be called from this worker thread.
                                                setLoading(true);
                                                for (ListItem listItem : listData) {
                                                    // URLEncoder with ISO-8859-1 percent-encodes the
                                                    // colon and backslashes, so "A:\DIR\F.JPG" becomes
                                                    // "A%3A%5CDIR%5CF.JPG"; spaces become "+".
                                                    String enurl = URLEncoder.encode(listItem.getFpath(), "ISO-8859-1");

                                                    String result = MyNVTIK.delFileFromUrl(enurl);
                                                    Log.e(TAG, "语言:" + listItem.getFpath() + "  enurl---" + enurl + ",result:" + result);
                                                }
                                            } catch (Exception e) {

                                            }
                                            // The loaders close the loading dialog themselves once
                                            // the new list is on screen.
                                            initFileData(i);
                                        }
                                        //更新UI
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mCheckedData.clear();
                                                mCustomListAdapter.clearCheckedMap();
                                                mCustomListAdapter.notifyDataSetChanged();
                                                clickDialogeButton();
                                                setListViewParams();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        });
        // Cancelling clears mCheckedData but leaves the adapter's checked map as it is, then
        // leaves selection mode.
        customBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mCheckedData.clear();
                dialog.dismiss();
                clickDialogeButton();
                setListViewParams();
            }
        });
        customBuilder.create().show();
    }

    //根据用户当前所选类型刷新数据
    private void initFileData(int i) {
        if (i == 0) {
            initAllFile();
        } else if (i == 1) {
            initAllList(false);
        } else {
            initAllList(true);
        }
    }

    /**
     * isShow is read when the posted runnable runs, not when this method is called. After
     * clickDialogeButton has cleared it, the un_local_bottom margin applies.
     */
    private void setListViewParams() {
        //更新UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutBottomParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                if (isShow) {
                    layoutBottomParams.bottomMargin = getResources().
                            getDimensionPixelOffset(R.dimen.choose_bottom);
                } else {
                    layoutBottomParams.bottomMargin = getResources().
                            getDimensionPixelOffset(R.dimen.un_local_bottom);
                }
                listView.setLayoutParams(layoutBottomParams);
            }
        });
    }

    //退出按钮后将以下内容设置为原始界面
    private void clickDialogeButton() {
        // Touches views and the adapter, so it must run on the UI thread; both call sites in
        // deleteData call it there.
        isShow = false;
        showDelteAll.setVisibility(View.GONE);
        mIvBack2.setVisibility(View.GONE);
        file_all.setClickable(true);
        button_movie.setClickable(true);
        button_photo.setClickable(true);
        listView.setEnabled(true);
        mCustomListAdapter.noShowCheck();
        mCustomListAdapter.enableItem();
        change_phone.setVisibility(View.VISIBLE);
        tvChoose.setVisibility(View.VISIBLE);
        mIvBack.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
    }

/**
 * 判断文件是否上锁
 */
    private boolean isContainLockFile(ArrayList<ListItem> listData) {
        boolean isContain = false;
        for (ListItem listItem : listData) {
            if ("33".equals(listItem.getAttr())) {
                isContain = true;
            }
        }
        return isContain;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG,  MyApp.isOnPause + "");

        // Rows are re-enabled on every resume, since a row click in the all-files view disables
        // them before a detail screen opens.
        if (mCustomListAdapter != null) {
            mCustomListAdapter.enableItem();
        }
        // onPause sets MyApp.isOnPause to true, so the adapter and the list are rebuilt only while
        // the flag is false. onDestroy and notification "9" set it back to false; while it stays
        // true, the current rows are kept.
        if (!MyApp.isOnPause) {
            setLoading(true);
            Log.e(TAG, "进入:" + MyApp.isOnPause);
            // A new adapter is built each time, but always over the same listData and list
            // objects.
            mCustomListAdapter = new AlbumListAdapter(ListActivity.this, listData, list);
            listView.setAdapter(mCustomListAdapter);
            initScrollListener();

            // Notification "25" turns this flag off again in NotifyHandler.
            mCustomListAdapter.sendCmd = true;
            //获取用户进入列表后执行获取文件列表步骤

            single.execute(new Runnable() {
                //定义一个线程任务
                @Override
                public void run() {
                    try {
                        // Card query and mode switch run on the single executor. A null or "0"
                        // status closes loading with no list. changeMode(2) returning "success"
                        // triggers handler message 1; any other result, or any exception, closes
                        // loading and shows mode_change_fail.
                        card = NVTKitModel.qryCardStatus();
                        hintDeviceCardStatus(ListActivity.this, card);
                        if (card == null || card.equals("0")) {
                            setLoading(false);
                        } else {
                            changeResult = NVTKitModel.changeMode(2);//切换模式
                            Log.e(TAG, "changeResult：" + changeResult);
                            if ("success".equals(changeResult)) {
                                handler.sendEmptyMessage(1);
                            } else {
                                setLoading(false);
                                showToast(ListActivity.this, R.string.mode_change_fail);
                            }
                        }
                        Log.e(TAG, "卡状态：" + card);
                    } catch (Exception e) {
                        setLoading(false);
                        showToast(ListActivity.this, R.string.mode_change_fail);
                        e.printStackTrace();
                        Log.e(TAG, "异常：" + e.toString());
                    }
                }
            });
        }

    }

    /**
     * 记录当前可见条目的起始位置和数量
     */
    private int mFirstPosition = -1;
    /**
     * mFirstPosition holds the first visible index and mVisibleCount the number of visible rows.
     * Both are -1 until the first onScroll.
     */
    private int mVisibleCount = -1;

    /**
     * Touch scrolling sends the command to the device once per scroll start. A fling calls
     * stopLoading. When scrolling stops, add is called for each visible index: with first position
     * 4 and 6 visible rows, add(4) through add(9).
     */
    private void initScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // The scroll state is passed to the adapter first, so it already knows the list is
                // idle before the add calls.
                mCustomListAdapter.setScrollingState(scrollState);
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    Log.e(TAG, "开始滑动");
                    single.execute(new Runnable() {
                        //定义一个线程任务
                        @Override
                        public void run() {
                            Log.e(TAG, "发送9983");
                            NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=9983");
                        }
                    });
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Before the first onScroll both fields are -1, so the loop runs from -1 while
                    // i < -2 and makes no calls.
                    for (int i = mFirstPosition; i < mFirstPosition + mVisibleCount; i++) {
                        mCustomListAdapter.add(i);
                    }
                } else {
                    //快速滑动时停止加载数据
                    mCustomListAdapter.stopLoading();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int
                    firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mFirstPosition = firstVisibleItem;
                mVisibleCount = visibleItemCount;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called. The screen closes only through the finish below,
        // and a press within 2000 ms of the last accepted one only releases the adapter.
        MyApp.showC = false;

        if (mCustomListAdapter != null) {
            mCustomListAdapter.release();
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastTimeMillis3 > 2000) {
            lastTimeMillis3 = currentTimeMillis;
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Marks the screen as paused so the next onResume keeps the current list instead of
        // switching modes again.
        MyApp.isOnPause = true;
        Log.e(TAG, "OnPause()"+ MyApp.isOnPause);
        // Any running download is cancelled and its dialog dismissed, because leaving the screen
        // stops downloads. The flag is then cleared.
        if (MyApp.isDowloading) {
            if (mDownloadListDialog != null) {
                mDownloadListDialog.cancelAllDowload();
                mDownloadListDialog.dismiss();
            }
            MyApp.isDowloading = false;
        }
        if (mCustomListAdapter != null) {
            mCustomListAdapter.cancelFile();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (eventHandler != null) {
            eventHandler.removeCallbacksAndMessages(null);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (single != null) {
            single.shutdown();
        }
        if (heartTimer != null) {
            heartTimer.cancel();
        }
        if (mCustomListAdapter != null) {
            mCustomListAdapter.release();
        }

        MyApp.showC = false;
        MyApp.isOnPause = false;
        Log.e(TAG, "onDestroy()");
    }

    /**
     * Blocking HTTP GET to the given URL with "?custom=1&cmd=4001" appended. It returns true only
     * when the response body contains "xml", and false on any IOException. As a network call it
     * must not run on the main thread.
     */
    private boolean checkThumbnailGetAble(String url) {
        HttpGet get = new HttpGet(url + "?custom=1&cmd=4001");
        HttpClient httpclient = new DefaultHttpClient();
        String backmsg = "";
        boolean thumbmailsOK = false;
        try {
            HttpResponse response = httpclient.execute(get);
            backmsg = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (backmsg.contains("xml")) {
                thumbmailsOK = true;
            } else {
                thumbmailsOK = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            thumbmailsOK = false;
        }

        return thumbmailsOK;
    }

    /**
     * 遍历sdcard的文件
     */
    private void initAllFile() {
        try {
            mCustomListAdapter.add(new Runnable() {
                @Override
                public void run() {
                    ParseResult fileList = MyNVTIK.getFileList();
                    // A null parse result leaves newlist empty, so the UI step clears listData and
                    // closes loading.
                    final ArrayList<FileItem> fileItemList = fileList != null ? fileList.getFileItemList() : null;

                    final ArrayList<ListItem> newlist = new ArrayList<ListItem>();
                    for (int i = 0; fileItemList != null && i < fileList.getFileItemList().size(); i++) {
                        ListItem item = new ListItem();
                        String url = "http://" + Util.getDeciceIP();
                        String[] pathParts = fileList.getFileItemList().get(i).FPATH.split(":");
                        url += pathParts[1];
                        fileUrl = url.replace("\\", "/");
                        item.setUrl(fileUrl);
                        item.setName(fileList.getFileItemList().get(i).NAME);
                        item.setFpath(fileList.getFileItemList().get(i).FPATH);
                        item.setTime(fileList.getFileItemList().get(i).TIME);
                        item.setSize(fileList.getFileItemList().get(i).SIZE);
                        item.setTimeCode(fileList.getFileItemList().get(i).TIMECODE);
                        item.setAttr(fileList.getFileItemList().get(i).ATTR);
                        item.setIsChoose(false);
                        // The whole list is sorted again after each insertion, so the insertion
                        // position does not matter. The final order is by descending time string.
                        newlist.add(0, item);
                        Collections.sort(newlist, new ComparatorTime());
                    }

                    Log.e(TAG, "视频详细信息:" + newlist.toString());

                    // A non-empty local thumbnail marks the row as downloaded. An empty or missing
                    // one marks it as not downloaded, and an empty file is deleted only when the
                    // row name has no directory part.
                    for (int i = 0; i < newlist.size(); i++) {
                        File file = new File(Util.local_thumbnail_path + "/" + newlist.get(i).getName());
                        ListItem item = newlist.get(i);
                        if (file.exists()) {
                            if (file.length() == 0) {
                                item.setImageDownload(false);
                                if (isPlainFileName(item.getName())) {
                                    file.delete();
                                }
                            } else {
                                item.setImageDownload(true);
                            }
                        } else {
                            item.setImageDownload(false);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // listData is the same list object the adapter was built with in
                            // onResume. It is refilled in place, on the UI thread the ListView
                            // reads it on, so the adapter keeps seeing it.
                            listData.clear();
                            listData.addAll(newlist);
                            // isPhoto is false in the all-files view, so there the movie button
                            // gets alpha 255 and the photo button 100.
                            if (isPhoto) {
                                button_photo.getBackground().setAlpha(255);
                                button_movie.getBackground().setAlpha(100);
                            } else {
                                button_photo.getBackground().setAlpha(100);
                                button_movie.getBackground().setAlpha(255);

                            }
                            mCustomListAdapter.paixu(listData);
                            // Registered again on every load. The adapter passes its checked rows
                            // through this listener, and mCheckedData then points at the list it
                            // received.
                            mCustomListAdapter.setOnCheckedDataListener(new AlbumListAdapter.OnCheckedDataListener() {
                                @Override
                                public void checkedData(List<ListItem> data) {
                                    if (data != null) {
                                        mCheckedData = (ArrayList<ListItem>) data;
                                    }
                                }
                            });

                            mCustomListAdapter.notifyDataSetChanged();
                            setLoading(false);

                            // Row clicks first disable the adapter's rows. A detail screen opens
                            // only when hintDownMenu is false and selection mode is off. Names
                            // that isContainExactWord matches with "JPG" open GalleryActivity; all
                            // others open SuperVideoDetailsActivity.
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    mCustomListAdapter.disableItem();
                                    if (!hintDownMenu)
                                    {
                                        ListItem listItem = (ListItem) listView.getItemAtPosition(position);
                                        if (!isShow) {
                                            Log.e(TAG, "seName : " + listItem.getName());
                                            Log.e(TAG, "setUrl : " + listItem.getUrl());
                                            Log.e(TAG, "setFpath : " + listItem.getFpath());
                                            Log.e(TAG, "setTime : " + listItem.getTime());
                                            Log.e(TAG, "setTimeCode : " + listItem.getTimeCode());
                                            Log.e(TAG, "attr : " + listItem.getAttr());
                                            if (Util.isContainExactWord(listItem.getName(), "JPG")) {
                                                File file = new File(Util.local_photo_path + "/" + listItem.getName());
                                                Intent intent = new Intent(ListActivity.this, GalleryActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("name", listItem.getName());
                                                bundle.putString("size", listItem.getSize());
                                                bundle.putString("path", listItem.getFpath());
                                                bundle.putString("type", "list");
                                                bundle.putString("attr", listItem.getAttr().toString());
                                                // The local photo path is passed when that file
                                                // exists; otherwise the device URL is passed.
                                                if (file.exists()) {
                                                    bundle.putString("url", Util.local_photo_path + "/" + listItem.getName());
                                                } else {
                                                    bundle.putString("url", listItem.getUrl());
                                                }
                                                bundle.putInt("position", position);
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            } else {
                                                File file = new File(Util.local_movie_path + "/" + listItem.getName());
                                                Intent intent = new Intent(ListActivity.this, SuperVideoDetailsActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("name", listItem.getName());
                                                bundle.putString("path", listItem.getFpath().toString());
                                                bundle.putString("attr", listItem.getAttr().toString());
                                                bundle.putString("size", listItem.getSize().toString());
                                                bundle.putString("type", "list");
                                                if (file.exists()) {
                                                    // The local movie is used only when
                                                    // Util.isFileCompile accepts it against the listed
                                                    // size. "isExists" tells the detail screen which URL
                                                    // it received.
                                                    if (Util.isFileCompile(MyApp.context, file, listItem.getSize().toString())) {
                                                        bundle.putString("url", Util.local_movie_path + "/" + listItem.getName());
                                                        bundle.putBoolean("isExists", true);
                                                    } else {
                                                        bundle.putString("url", listItem.getUrl());
                                                        bundle.putBoolean("isExists", false);
                                                    }
                                                } else {
                                                    bundle.putString("url", listItem.getUrl());
                                                    bundle.putBoolean("isExists", false);

                                                }
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            }
                                        }
                                    }

                                }
                            });
                        }

                    });
                }
            });
        } catch (Exception e) {
            setLoading(false);
            e.printStackTrace();
            Log.e(TAG, "异常：" + e.toString());

        }


    }

    public void cancelFinsh() {
        finish();
    }

    /**
     * 遍历照片或视频
     */
    private void initAllList(boolean ispic) {
        try {
            mCustomListAdapter.add(new Runnable() {
                @Override
                public void run() {
                    ParseResult fileList = MyNVTIK.getFileList();
                    // The shared map list is cleared on the adapter's worker thread before the new
                    // rows are built.
                    list.clear();
                    final ArrayList<ListItem> newlist = new ArrayList<ListItem>();

                    for (int i = 0; fileList != null && fileList.getFileItemList() != null && i < fileList.getFileItemList().size(); i++) {
                        if (ispic) {
                            ListItem item = new ListItem();
                            if (Util.isContainExactWord(fileList.getFileItemList().get(i).NAME, "JPG")) {
                                String url = "http://" + Util.getDeciceIP();
                                String replace = fileList.getFileItemList().get(i).FPATH.replace("A:", url);
                                fileUrl = replace.replace("\\", "/");
                                item.setUrl(fileUrl);
                                item.setName(fileList.getFileItemList().get(i).NAME);
                                item.setFpath(fileList.getFileItemList().get(i).FPATH);
                                item.setTime(fileList.getFileItemList().get(i).TIME);
                                item.setSize(fileList.getFileItemList().get(i).SIZE);
                                item.setAttr(fileList.getFileItemList().get(i).ATTR);
                                newlist.add(0, item);
                                Collections.sort(newlist, new ComparatorTime());
                            }
                        } else {
                            ListItem item = new ListItem();
                            if (!Util.isContainExactWord(fileList.getFileItemList().get(i).NAME, "JPG")) {
                                String url = "http://" + Util.getDeciceIP();
                                String replace = fileList.getFileItemList().get(i).FPATH.replace("A:", url);
                                fileUrl = replace.replace("\\", "/");
                                item.setUrl(fileUrl);
                                item.setName(fileList.getFileItemList().get(i).NAME);
                                item.setFpath(fileList.getFileItemList().get(i).FPATH);
                                item.setTime(fileList.getFileItemList().get(i).TIME);
                                item.setSize(fileList.getFileItemList().get(i).SIZE);
                                item.setAttr(fileList.getFileItemList().get(i).ATTR);
                                newlist.add(0, item);
                                Collections.sort(newlist, new ComparatorTime());
                            }
                        }
                    }
                    // Same thumbnail rule as in initAllFile: a non-empty local file marks the row
                    // as downloaded, and an empty one is deleted only for plain file names.
                    for (int i = 0; i < newlist.size(); i++) {
                        File file = new File(Util.local_thumbnail_path + "/" + newlist.get(i).getName());
                        ListItem item = newlist.get(i);
                        if (file.exists()) {
                            if (file.length() == 0) {
                                item.setImageDownload(false);
                                if (isPlainFileName(item.getName())) {
                                    file.delete();
                                }
                            } else {
                                item.setImageDownload(true);
                            }
                        } else {
                            item.setImageDownload(false);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // listData is the same list object the adapter was built with in
                            // onResume. It is refilled in place, on the UI thread the ListView
                            // reads it on, so the adapter keeps seeing it.
                            listData.clear();
                            listData.addAll(newlist);
                            // Uses the ispic argument rather than the isPhoto field to set the tab
                            // button alpha.
                            if (ispic) {
                                button_photo.getBackground().setAlpha(255);
                                button_movie.getBackground().setAlpha(100);
                            } else {
                                button_photo.getBackground().setAlpha(100);
                                button_movie.getBackground().setAlpha(255);

                            }
                            mCustomListAdapter.paixu(listData);

                            mCustomListAdapter.setOnCheckedDataListener(new AlbumListAdapter.OnCheckedDataListener() {
                                @Override
                                public void checkedData(List<ListItem> data) {
                                    if (data != null) {
                                        mCheckedData = (ArrayList<ListItem>) data;
                                    }
                                }
                            });
                            mCustomListAdapter.notifyDataSetChanged();
                            setLoading(false);

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Unlike the all-files view, clicks here do not disable rows
                                    // or check isShow and hintDownMenu. In the video view, a local
                                    // movie is used whenever the file exists, without the
                                    // isFileCompile check.
                                    ListItem listItem = (ListItem) listView.getItemAtPosition(position);


                                    if (ispic) {
                                        File file = new File(Util.local_photo_path + "/" + listItem.getName());
                                        Intent intent = new Intent(ListActivity.this, GalleryActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("name", listItem.getName());
                                        bundle.putString("path", listItem.getFpath());
                                        bundle.putString("type", "list");
                                        bundle.putString("size", listItem.getSize());
                                        bundle.putString("attr", listItem.getAttr().toString());
                                        if (file.exists()) {
                                            bundle.putString("url", Util.local_photo_path + "/" + listItem.getName());
                                        } else {
                                            bundle.putString("url", listItem.getUrl());
                                        }
                                        bundle.putInt("position", position);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    } else {
                                        if (Util.isContainExactWord(listItem.getName(), "JPG")) {
                                            File file = new File(Util.local_photo_path + "/" + listItem.getName());
                                            Intent intent = new Intent(ListActivity.this, GalleryActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("name", listItem.getName());
                                            bundle.putString("path", listItem.getFpath());
                                            bundle.putString("type", "list");
                                            bundle.putString("size", listItem.getSize());
                                            bundle.putString("attr", listItem.getAttr().toString());
                                            if (file.exists()) {
                                                bundle.putString("url", Util.local_photo_path + "/" + listItem.getName());
                                            } else {
                                                bundle.putString("url", listItem.getUrl());
                                            }
                                            bundle.putInt("position", position);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        } else {
                                            File file = new File(Util.local_movie_path + "/" + listItem.getName());
                                            Intent intent = new Intent(ListActivity.this, SuperVideoDetailsActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("path", listItem.getFpath().toString());
                                            Log.e(TAG, "传过去的path:" + listItem.getFpath().toString());
                                            bundle.putString("name", listItem.getName());
                                            bundle.putString("attr", listItem.getAttr().toString());
                                            bundle.putString("type", "list");
                                            bundle.putString("size", listItem.getSize().toString());
                                            if (file.exists()) {
                                                bundle.putString("url", Util.local_movie_path + "/" + listItem.getName());
                                                bundle.putBoolean("isExists", true);
                                            } else {
                                                bundle.putBoolean("isExists", false);
                                                bundle.putString("url", listItem.getUrl());
                                            }
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            });
                        }
                    });


                }
            });
        } catch (Exception e) {
            // Closes the loading dialog if queuing the loader on the adapter throws.
            setLoading(false);
        }

    }


    /**
     * Showing Dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 builds a dialog: a non-cancelable horizontal progress bar from 0 to 100. Its
        // cancel button cancels downloadFileFromURL and deletes cancleFile. The dialog is shown
        // here, before being returned.
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setTitle(getString(R.string.file_file_dow));
                pDialog.setMessage(getString(R.string.file_downloading));
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(false);
                pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {


                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadFileFromURL.cancel(true);
                                cancleFile.delete();
                                dialog.dismiss();

                            }
                        });
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * 显示或关闭加载框
     */
    @Override
    public void setLoading(final boolean isOpen) {
        // Posts to the UI thread, so any thread may call it. For example, two open calls show one
        // dialog, and a later close dismisses it and also pausedialog if that is set. Exceptions
        // from show or dismiss are printed and ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isOpen) {
                        if (!isLoading) {
                            dialog.setCancelable(false);
                            dialog.show();
                            isLoading = true;
                        }
                    } else {
                        isLoading = false;
                        dialog.dismiss();
                        if (pausedialog != null) {
                            pausedialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Assigned in onCreate, before any handler or background callback uses it.
     */
    private ToastComon toastComon;

    /**
     * 判断是否为单纯的文件名（不含目录部分）
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.equals(new File(name).getName());
    }

    /**
     * Takes two arguments, the URL and the file name, and saves the file to the photo folder for
     * names matching "JPG", otherwise to the movie folder. It resumes a partial file, publishes
     * percentages to pDialog, and shows a toast when done.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        private String fileName;

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showDialog(progress_bar_type);

        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;


            try {
                // With fewer than two arguments, this throws ArrayIndexOutOfBoundsException, which
                // the catch below logs.
                String name = f_url[1];
                fileName = name;
                // Rejecting names with path parts keeps savePath inside the photo or movie folder.
                if (!isPlainFileName(name)) {
                    throw new IOException("Invalid file name: " + name);
                }
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                String savePath;
                if (Util.isContainExactWord(name, "JPG")) {
                    savePath = Util.local_photo_path + "/" + name;
                } else {
                    savePath = Util.local_movie_path + "/" + name;
                }

                File file = new File(savePath);
                // The output is opened in append mode, and Range asks for bytes from the current
                // length onward, so a partial file resumes. For example, 5000 bytes on disk give
                // the header "bytes=5000-".
                OutputStream output = new FileOutputStream(savePath, true);
                conection.setRequestProperty("Range", "bytes=" + file.length() + "-");
                conection.connect();
                // getting file length
                int lengthOfFile = conection.getContentLength();

                // input stream to read file
                InputStream input = new BufferedInputStream(conection.getInputStream());

                byte data[] = new byte[1024];

                // The running total starts at the bytes already on disk, so a resumed file's
                // progress includes the earlier part.
                long total = 0 + file.length();
                int loggedProgress = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    long scaledTotal = total * 100;
                    // For example, with nothing on disk, a 2 000 000-byte response and 500 000
                    // bytes read, the published value is "25".
                    publishProgress("" + (int) ((scaledTotal) / lengthOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                    int progress = (int) ((scaledTotal) / (file.length() + lengthOfFile));

                    // Only an increase is logged, so each logged value is larger than the previous
                    // one.
                    if (loggedProgress < progress) {
                        loggedProgress = progress;
                        Log.e(TAG, "progress:" + loggedProgress);
                    }
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }

            return null;

        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));

        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the file was downloaded
            dismissDialog(progress_bar_type);
            toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, R.string.toast_download_success);
            isPause = false;

        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep the activity itself alive.
     * Each message's obj is compared as a string and must be non-null.
     */
    private static class NotifyHandler extends Handler {
        /**
         * Counts handled "22" messages. Because the exit sequence requires num to be 0, it runs at
         * most once per handler instance.
         */
        int num = 0;
        WeakReference<ListActivity> weakReference;

        public NotifyHandler(ListActivity activity) {
            this.weakReference = new WeakReference<ListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ListActivity listActivity = this.weakReference.get();
            String obj = msg.obj.toString();
            // Messages containing the words "qwer" or "SocketHBModel" are ignored. So are "-9" and
            // "10".
            if (Util.isContainExactWord(obj, "qwer")) {
                // 不处理
            } else if (Util.isContainExactWord(obj, "SocketHBModel")) {
                // 不处理
            } else {
                // "6", "3" and "7" call toWifi(false); "-1001" and "-1002" call toWifi(true).
                if (obj.equals(String.valueOf(6))) {
                    listActivity.toWifi(false);
                } else if (!obj.equals(String.valueOf(-9))) {
                    if (obj.equals(String.valueOf(3))) {
                        listActivity.toWifi(false);
                    } else if (obj.equals(String.valueOf(7))) {
                        listActivity.toWifi(false);
                    } else if (obj.equals(String.valueOf(-1001))) {
                        listActivity.toWifi(true);
                    } else if (obj.equals(String.valueOf(-1002))) {
                        listActivity.toWifi(true);
                    } else if (!obj.equals(String.valueOf(10))) {
                        if (obj.equals(String.valueOf(9))) {
                            // Clearing the flag lets the next onResume rebuild the adapter and
                            // reload the list.
                            MyApp.isOnPause = false;

                        } else if (obj.equals("22")) {
                            Log.e(TAG, "信息 文件夹" + obj + "," + MyApp.isTurnFront);
                            // Runs only while MyApp.isTurnFront is false. It sets play mode 1,
                            // leaves selection mode, releases the adapter, posts "22", cancels any
                            // downloads, then opens MainActivity and finishes.
                            if (!MyApp.isTurnFront) {
                                if (num==0) {
                                    num++;
                                    NVTKitModel.setPlayMode(1);
                                    listActivity.isShow = false;


                                    listActivity.showDelteAll.setVisibility(View.GONE);
                                    listActivity.mIvBack2.setVisibility(View.GONE);
                                    listActivity.file_all.setClickable(true);
                                    listActivity.button_movie.setClickable(true);
                                    listActivity.button_photo.setClickable(true);
                                    listActivity.listView.setEnabled(true);

                                    listActivity.change_phone.setVisibility(View.VISIBLE);
                                    listActivity.tvChoose.setVisibility(View.VISIBLE);
                                    listActivity.mIvBack.setVisibility(View.VISIBLE);
                                    listActivity.tvTitle.setVisibility(View.VISIBLE);
                                    MyApp.isOnPause = true;
                                    MyApp.STATUS = 22;
                                    if (listActivity.mCustomListAdapter != null) {
                                        listActivity.mCustomListAdapter.release();
                                    }
                                    if (listActivity.mCustomListAdapter != null) {
                                        listActivity.mCustomListAdapter.enableItem();
                                        listActivity.mCustomListAdapter.noShowCheck();
                                        listActivity.mCustomListAdapter.cancelFile();
                                    }

                                    // Every registered subscriber receives this event, including
                                    // this activity's onEventMainThread, whose default branch
                                    // treats "22" as a reload request.
                                    EventBus.getDefault().post("22");
                                    MyApp.page = 0;
                                    listActivity.setLoading(false);
                                    // Cancels running downloads in the same way onPause does,
                                    // before the screen is left.
                                    if (MyApp.isDowloading) {
                                        if (listActivity.mDownloadListDialog != null) {
                                            listActivity.mDownloadListDialog.cancelAllDowload();
                                            listActivity.mDownloadListDialog.dismiss();
                                        }
                                    }
                                    MyApp.isDowloading = false;
                                    Intent intent = new Intent();
                                    intent.setClass(listActivity, MainActivity.class);
                                    listActivity.startActivity(intent);
                                    Log.e(TAG, "信息现象close" + num);
                                    listActivity.finish();


                                }
                            }
                        } else if (obj.equals("25")) {
                            // "25" stops the adapter's commands and shows the loading dialog, but
                            // only if an adapter exists.
                            if (listActivity.mCustomListAdapter != null) {
                                Log.e(TAG, "现象" + obj);
                                listActivity.mCustomListAdapter.sendCmd = false;
                                listActivity.setLoading(true);
                            }

                        }

                    }
                }
            }
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // RSSI changes are ignored. A network-state broadcast reporting DISCONNECTED calls
            // toWifi(true).
            if (!intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {//信号强度变化
                if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {//网络状态改变
                    System.out.println("网络状态改变");
                    // The network-state branch expects EXTRA_NETWORK_INFO to be present and
                    // non-null.
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                        toWifi(true);
                    } else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        wifiManager.getConnectionInfo().getSSID();
                    }
                } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    // A missing extra defaults to WIFI_STATE_DISABLED; both states only print a
                    // line.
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
     * Compares time strings in reverse lexicographic order, so the larger string comes first. The
     * order is chronological only when all times use the same fixed-width format: as strings, "9"
     * sorts ahead of "10".
     */
    class ComparatorTime implements Comparator<ListItem> {

        @Override
        public int compare(ListItem lhs, ListItem rhs) {
            return rhs.getTime().toString().compareTo(lhs.getTime().toString());
        }
    }
}
