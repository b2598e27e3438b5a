/*
 * Lists the photos or videos saved in the app's local folders (Util.local_photo_path and
 * Util.local_movie_path) and lets the user open one, delete a checked set, or delete a whole
 * folder. onResume calls setData, which calls initAllList; that rebuilds the ListItem list and a
 * new adapter from disk each time, and the photo and video tabs reload the same way. Tapping
 * tvChoose enters a selection mode in which the adapter reports checked rows into mCheckedData;
 * the delete dialogs, setDissMiss and the back key restore the normal toolbar. When the intent
 * extra "changes" is "should", the screen also queries the device's card status on a single
 * background thread and asks it to change mode. In that case it also leaves for MainActivity when
 * the device sends "22", when Wi-Fi disconnects, or when back is pressed.
 */
package com.tortetec.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetec.CustomDialogHint;
import com.tortetec.DaZhong.R;
import com.tortetec.MyApp;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.adapter.AlbumListLocalFileAdapter;
import com.tortetec.base.BaseActivity;
import com.tortetec.bean.ListItem;
import com.tortetec.util.FileUtils;
import com.hjq.permissions.Permission;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import com.tortetec.util.WifiAPUtil;
import com.ypy.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 此类为 本地文件夹界面
 */
public class LocalFileActivity extends BaseActivity {
    private static final String TAG = "ListActivity";
    /**
     * Picks which folder initAllList lists and which folder delete-all empties; it starts false,
     * so the video folder is shown first.
     */
    private boolean isPhoto = false;//是否选择照片
    private ListView listView;
    private ImageView mIvBack;
    private TextView tvTitle;
    private ImageView changePhone;
    private AlbumListLocalFileAdapter mCustomListAdapter;
    RelativeLayout button_photo;
    private ImageView ivPhoto, ivAll, ivVideo, ivChoose, dowAll;
    private TextView tv_video, tv_photo, tvChoose, tvDeleteAll;
    private boolean isLoading = false;
    private CheckBox chooseAll;//全选按钮
    private ImageView chooseAllDelete;//删除按钮
    private RelativeLayout showDelteAll;
    private boolean isShow = false;//检查是否显示全选，删除标志
    private ImageView mIvBack2;
    private ImageView mIvBack3;
    private RelativeLayout file_all;
    /**
     * The adapter's checked-data listener replaces this reference with the adapter's own list, so
     * after a check it is no longer the list created here.
     */
    private List<ListItem> mCheckedData = new ArrayList<>();//选择的数据
    RelativeLayout button_movie;
    /**
     * Scratch value holding the byte count most recently read in initAllList.
     */
    private long size;
    /**
     * Backing list handed to each new adapter; initAllList clears and refills it rather than
     * replacing it.
     */
    private ArrayList<ListItem> listData = new ArrayList<>();
    /**
     * Runs the device card query and mode change off the UI thread, one task at a time; onDestroy
     * shuts it down.
     */
    ExecutorService single = Executors.newSingleThreadExecutor();
    private ProgressDialog pausedialog;
    private String device_mac;
    private WifiAPUtil mWifiAPUtil;
    /**
     * Holds the "changes" intent extra; only the value "should" turns on the device-linked
     * behaviour (phone switch button, return to MainActivity, finishing on Wi-Fi loss).
     */
    private String change;
    private ToastComon toastComon;
    /**
     * Starts one second in the past, so with the 2000 ms rule a first tap on the switch button is
     * accepted only after about one second on screen: created at t, tapped at t+500 gives 1500 ms,
     * which is not over 2000, so a toast is shown instead.
     */
    private long lastTimeMillis = System.currentTimeMillis() - 1000;

    /**
     * Receives text events from NVTKitModel, registered as the Wi-Fi event listener in onCreate
     * only in "should" mode; msg.obj is read through toString.
     */
    private Handler eventHandler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            String cmdResult = msg.obj.toString();
            Log.e("本地文件夹界面信息", cmdResult);
            if (Util.isContainExactWord(cmdResult, "qwer")) {
            } else if (Util.isContainExactWord(cmdResult, "SocketHBModel")) {
                if (!Util.isContainExactWord(cmdResult, "on")) {
                    Util.isContainExactWord(cmdResult, "off");
                }
            } else if (cmdResult.equals("22") && !MyApp.isTurnFront) {
                Log.e("现象", cmdResult);
                MyApp.STATUS = 22;
                EventBus.getDefault().post("22");
                NVTKitModel.setPlayMode(1);
                MyApp.page = 0;
                Intent intent = new Intent();
                intent.setClass(MyApp.getApp(), MainActivity.class);
                startActivity(intent);
                finish();
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Resets the shared status; the event handler later sets it to 22 before leaving.
        MyApp.STATUS = 0;
        toastComon = ToastComon.createToastConfig();
        change = getIntent().getStringExtra("changes");
        // The action string is the value of WifiManager.NETWORK_STATE_CHANGED_ACTION, so the
        // receiver is registered for network state changes only; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
        registerReceiver(mReceiver, intentFilter);
        permissionPopup(Permission.Group.STORAGE, "first_open_file");
        if ("should".equals(change)) {
            setLoading(true);
            // The listener is set before the query so device events that arrive while it runs
            // reach eventHandler.
            NVTKitModel.setWifiEventListener(eventHandler);
            // The card query and mode change are network calls to the device, so they run on the
            // single executor; setLoading(false) runs at the end of the task whichever branch was
            // taken.
            single.execute(new Runnable() {
                @Override
                public void run() {
                    String result = NVTKitModel.qryCardStatus();
                    hintDeviceCardStatus(LocalFileActivity.this, result);
                    // A null reply and a reply of "0" both skip the mode change; any other card
                    // status calls changeMode(2), and a reply other than "success" shows the
                    // failure toast.
                    if (result == null) {
                    } else if (!result.equals("0")) {
                        String ok = NVTKitModel.changeMode(2);
                        Log.e(TAG, "changeResult：" + ok);
                        if ("success".equals(ok)) {
                        } else {
                            showToast(LocalFileActivity.this, R.string.mode_change_fail);
                        }
                    }
                    setLoading(false);
                    Log.e(TAG, "卡状态：" + result);
                }
            });

        }

        /*初始化控件*/
        dowAll = findViewById(R.id.dow_all);
        // The download-all icon is not used on the local screen and stays hidden.
        dowAll.setVisibility(View.GONE);
        changePhone = findViewById(R.id.change_phone);
        tvDeleteAll = findViewById(R.id.tv_delete_all);
        listView = findViewById(R.id.custom_list);// 列表
        ivChoose = findViewById(R.id.iv_choose);
        tvChoose = findViewById(R.id.tv_choose);
        ivAll = findViewById(R.id.iv_all);
        ivVideo = findViewById(R.id.iv_video);
        ivPhoto = findViewById(R.id.iv_photo);
        tv_video = findViewById(R.id.tv_video);
        tv_photo = findViewById(R.id.tv_photo);

        changePhone.setImageResource(R.mipmap.change_to_phone);//指定图标
        tvTitle = findViewById(R.id.file);
        tvTitle.setText(R.string.local_file_title);

        // 切换到 ListActivity，两秒内重复点击时提示操作过快
        changePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside "should" mode the switch button does nothing.
                if ("should".equals(change)) {
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - lastTimeMillis > 2000) {
                        lastTimeMillis = currentTimeMillis;
                        Intent intent = new Intent();
                        intent.setClass(LocalFileActivity.this, ListActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        toastComon.ToastShow(LocalFileActivity.this, Toast.LENGTH_SHORT, R.string.qucik_opera);
                    }
                }
            }
        });
        chooseAll = findViewById(R.id.choose_all_delete);
        chooseAllDelete = findViewById(R.id.delete_all);
        showDelteAll = findViewById(R.id.show_delete_all);

        //进入删除状态
        tvChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCustomListAdapter is created by onResume, which runs before any click; an empty
                // list shows a toast and does not enter selection mode.
                if (mCustomListAdapter.getCount() != 0) {
                    isShow = true;
                    showDelteAll.setVisibility(View.VISIBLE);
                    mIvBack2.setVisibility(View.VISIBLE);
                    // The tabs are disabled while checking so the list, and with it the adapter,
                    // is not rebuilt under the selection.
                    button_movie.setClickable(false);
                    button_photo.setClickable(false);
                    // Clearing here drops any selection left from an earlier session, since
                    // leaving selection mode through setDissMiss does not clear it.
                    mCheckedData.clear();
                    mCustomListAdapter.showCheck();
                    chooseAll.setChecked(false);
                    changePhone.setVisibility(View.GONE);
                    tvChoose.setVisibility(View.GONE);
                    mIvBack.setVisibility(View.GONE);
                    tvTitle.setVisibility(View.GONE);
                } else {
                    toastComon.ToastShow(LocalFileActivity.this, Toast.LENGTH_SHORT, getString(R.string.no_file));
                }
            }
        });
        tvDeleteAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empties the folder of the current tab, as chosen by isPhoto, after a
                // confirmation dialog.
                deleteAllData();
            }
        });
        chooseAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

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
                    toastComon.ToastShow(LocalFileActivity.this, Toast.LENGTH_SHORT, getString(R.string.add_delete_not));
                } else {
                    deleteChooseData();
                }
            }
        });
        button_photo = findViewById(R.id.button_photo);//照片按钮

        button_photo.setOnClickListener(new View.OnClickListener() {//按照片按钮进行响应
            @Override
            public void onClick(View v) {
                MyApp.LOCAL_TYPE_FILE = "PHOTO";
                isPhoto = true;

                // Photo tab: arguments follow setData's order, so the movie button gets #272530,
                // the photo button #32303d, video text white and photo text #03DAF3.
                setData(isPhoto, Color.parseColor("#272530"), Color.parseColor("#32303d"), R.mipmap.list_photo, R.mipmap.video, Color.parseColor("#ffffff"), Color.parseColor("#03DAF3"));

            }
        });
        mIvBack = findViewById(R.id.iv_back);
        mIvBack2 = findViewById(R.id.iv_back2);
        mIvBack3 = findViewById(R.id.iv_back3);
        Log.e("语言", Locale.getDefault().toString());

        mIvBack.setImageResource(R.mipmap.back);
        mIvBack2.setImageResource(R.mipmap.back);
        mIvBack3.setImageResource(R.mipmap.back);
        mIvBack3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In "should" mode this button is ignored; otherwise it leaves selection mode and
                // hides itself.
                if (!"should".equals(change)) {
                    setDissMiss(mIvBack3);
                }
            }
        });
        mIvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Outside "should" mode back simply closes this screen; in "should" mode it opens
                // MainActivity first.
                if (!"should".equals(change)) {
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        mIvBack2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setDissMiss(mIvBack2);
            }
        });
        file_all = findViewById(R.id.file_all);
        // The all-files button stays hidden; its handler only recolours the tabs and sets isPhoto
        // to false without reloading the list.
        file_all.setVisibility(View.GONE);

        file_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPhoto = false;
                file_all.setBackgroundColor(Color.parseColor("#32303d"));
                button_movie.setBackgroundColor(Color.parseColor("#272530"));
                button_photo.setBackgroundColor(Color.parseColor("#272530"));
            }
        });

        // button_movie is first used by listeners registered above; that works because none of
        // them can run before onCreate returns.
        button_movie = findViewById(R.id.button_movie);//按视频选择文件
        button_movie.setOnClickListener(new View.OnClickListener() {//按视频进行选择
            @Override
            public void onClick(View v) {
                MyApp.LOCAL_TYPE_FILE = "MOVIE";
                isPhoto = false;
                // Video tab: the movie button gets #32303d, the photo button #272530, video text
                // #03DAF3 and photo text white.
                setData(isPhoto, Color.parseColor("#32303d"), Color.parseColor("#272530"), R.mipmap.file_photo, R.mipmap.list_video, Color.parseColor("#03DAF3"), Color.parseColor("#ffffff"));
            }
        });
    }

    /**
     * The list is reloaded before restyling.
     */
    private void setData(boolean isPhoto, int movieBackground, int photoBackground, int photoIcon,
                         int videoIcon, int videoTextColor, int photoTextColor) {
        // initAllList also sets the two tab backgrounds' alpha before the colours below are
        // applied.
        initAllList(isPhoto);
        button_movie.setBackgroundColor(movieBackground);
        button_photo.setBackgroundColor(photoBackground);
        ivPhoto.setImageResource(photoIcon);
        ivVideo.setImageResource(videoIcon);
        tv_video.setTextColor(videoTextColor);
        tv_photo.setTextColor(photoTextColor);
    }

    /**
     * 点击返回取消时 方法
     *
     * @param backButton
     */
    private void setDissMiss(ImageView backButton) {
        // Shared exit from selection mode; the passed button is the one hidden, so mIvBack2 and
        // mIvBack3 each hide themselves.
        showDelteAll.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        button_movie.setClickable(true);
        button_photo.setClickable(true);
        listView.setEnabled(true);
        mCustomListAdapter.noShowCheck();
        changePhone.setVisibility(View.VISIBLE);
        tvChoose.setVisibility(View.VISIBLE);
        mIvBack.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
    }

    /**
     * 选中多个文件进行删除
     */
    private void deleteChooseData() {
        CustomDialogHint.Builder builder = new CustomDialogHint.Builder(this);
        builder.setMessage(getString(R.string.add_delete_local));
        builder.setTitle(getString(R.string.add_delete_local));
        builder.setPositiveButton(R.string.confirm,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        // File deletion runs on a plain thread; the UI is reset afterwards through
                        // runOnUiThread.
                        new Thread(new Runnable() {
                            public void run() {
                                for (int i = 0; i < mCheckedData.size(); i++) {
                                    // The folder is chosen from the name: a name containing "JPG"
                                    // is taken from the photo folder, anything else from the movie
                                    // folder.
                                    if (Util.isContainExactWord(mCheckedData.get(i).getName(), "JPG")) {
                                        File file = new File(Util.local_photo_path + "/" + mCheckedData.get(i).getName());
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    } else {
                                        File file = new File(Util.local_movie_path + "/" + mCheckedData.get(i).getName());
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        isShow = false;
                                        // Called directly to reload the list from disk; because it
                                        // creates a new adapter, the adapter calls below act on
                                        // that new adapter.
                                        onResume();
                                        // Cleared after the reload so the old selection does not
                                        // carry into the rebuilt list.
                                        mCheckedData.clear();
                                        mCustomListAdapter.clearCheckedMap();
                                        mCustomListAdapter.notifyDataSetChanged();
                                        showDelteAll.setVisibility(View.GONE);
                                        mIvBack2.setVisibility(View.GONE);
                                        file_all.setClickable(true);
                                        button_movie.setClickable(true);
                                        button_photo.setClickable(true);
                                        listView.setEnabled(true);
                                        mCustomListAdapter.noShowCheck();
                                        changePhone.setVisibility(View.VISIBLE);
                                        tvChoose.setVisibility(View.VISIBLE);
                                        mIvBack.setVisibility(View.VISIBLE);
                                        tvTitle.setVisibility(View.VISIBLE);

                                    }
                                });
                            }

                        }).start();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        isShow = false;
                        showDelteAll.setVisibility(View.GONE);
                        mIvBack2.setVisibility(View.GONE);
                        file_all.setClickable(true);
                        button_movie.setClickable(true);
                        button_photo.setClickable(true);
                        listView.setEnabled(true);
                        mCustomListAdapter.noShowCheck();
                        changePhone.setVisibility(View.VISIBLE);
                        tvChoose.setVisibility(View.VISIBLE);
                        mIvBack.setVisibility(View.VISIBLE);
                        tvTitle.setVisibility(View.VISIBLE);
                    }
                });
        builder.create().show();
    }

    /**
     * 删除所用文件
     */
    private void deleteAllData() {
        CustomDialogHint.Builder builder = new CustomDialogHint.Builder(this);
        builder.setMessage(R.string.local_delete_all);
        builder.setTitle(R.string.local_delete_all);
        builder.setPositiveButton(R.string.confirm,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        new Thread(new Runnable() {
                            public void run() {
                                // This thread only posts back to the UI thread, so the folder walk
                                // and deletes below run on the UI thread.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        File file;
                                        if (isPhoto) {
                                            file = new File(Util.local_photo_path);// 获取路径
                                        } else {
                                            file = new File(Util.local_movie_path);
                                        }

                                        // Only the folder's contents are removed; the photo or
                                        // movie folder itself stays.
                                        deleteAllFiles(file);
                                        // The adapter is emptied directly instead of being rebuilt
                                        // from disk.
                                        mCustomListAdapter.removeAll();
                                        mCustomListAdapter.notifyDataSetChanged();
                                        showDelteAll.setVisibility(View.GONE);
                                        mIvBack2.setVisibility(View.GONE);
                                        button_movie.setClickable(true);
                                        button_photo.setClickable(true);
                                        listView.setEnabled(true);
                                        mCustomListAdapter.noShowCheck();
                                        changePhone.setVisibility(View.VISIBLE);
                                        tvChoose.setVisibility(View.VISIBLE);
                                        mIvBack.setVisibility(View.VISIBLE);
                                        tvTitle.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }).start();
                    }

                });
        builder.setNegativeButton(R.string.cancel,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showDelteAll.setVisibility(View.GONE);
                        mIvBack2.setVisibility(View.GONE);
                        button_movie.setClickable(true);
                        button_photo.setClickable(true);
                        listView.setEnabled(true);
                        mCustomListAdapter.noShowCheck();
                        changePhone.setVisibility(View.VISIBLE);
                        tvChoose.setVisibility(View.VISIBLE);
                        mIvBack.setVisibility(View.VISIBLE);
                        tvTitle.setVisibility(View.VISIBLE);
                    }
                });
        builder.create().show();
    }

    /**
     * Deletes everything below root, depth first: a folder's contents go before the folder itself,
     * since a non-empty folder cannot be deleted; root is kept, and a failed delete is not
     * reported.
     */
    void deleteAllFiles(File root) {
        File files[] = root.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteAllFiles(f);
                    try {
                        f.delete();
                    } catch (Exception ex) {
                    }
                } else {
                    // For a plain file the recursive call finds no listing (listFiles gives null)
                    // and returns at once, so the file is then simply deleted.
                    if (f.exists()) {
                        deleteAllFiles(f);
                        try {
                            f.delete();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
    }


    /**
     * 点击返回按钮进行应用改变
     */
    @Override
    public void onBackPressed() {


        // Outside "should" mode: in selection mode back leaves selection; in normal mode it closes
        // the screen; if neither back button is visible it does nothing.
        if (!"should".equals(change)) {
            if (mIvBack2.getVisibility() == View.VISIBLE) {
                setDissMiss(mIvBack2);
            } else if (mIvBack.getVisibility() == View.VISIBLE) {
                finish();
            }
        } else {
            // In "should" mode back always returns to MainActivity, even from selection mode.
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so files added or removed elsewhere show up; the
        // tab choice kept in isPhoto picks the styling and folder.
        if (isPhoto) {
            setData(isPhoto, Color.parseColor("#272530"), Color.parseColor("#32303d"), R.mipmap.list_photo, R.mipmap.video, Color.parseColor("#ffffff"), Color.parseColor("#03DAF3"));
        } else {
            setData(isPhoto, Color.parseColor("#32303d"), Color.parseColor("#272530"), R.mipmap.file_photo, R.mipmap.list_video, Color.parseColor("#03DAF3"), Color.parseColor("#ffffff"));

        }

    }

    /**
     * 加载所有列表
     *
     * @param isPhoto
     */
    private void initAllList(boolean isPhoto) {
        File file;
        if (isPhoto) {
            file = new File(Util.local_photo_path);// 获取路径
        } else {
            file = new File(Util.local_movie_path);
        }
        // The two listings are paired by index i, so names[i] and files[i] must name the same
        // entry in the same order.
        File[] files = file.listFiles();
        // A null result, such as for a missing folder, leaves data empty and the list blank.
        String names[] = file.list();
        ArrayList<ListItem> data = new ArrayList<ListItem>();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                ListItem item = new ListItem();
                item.setUrl("");
                item.setName(names[i]);
                item.setFpath("");
                item.setTime("");
                item.setSize("");
                // available() gives the byte count for a regular local file; opening a folder
                // throws, and the size then stays "".
                try {
                    FileInputStream fis = new FileInputStream(files[i]);
                    size = fis.available();
                    fis.close();
                    item.setSize("" + size);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // .tmp entries are removed from disk and left out of the list; their size is still
                // read first.
                if (names[i].toLowerCase().endsWith(".tmp")) {
                    FileUtils.deleteFile(files[i]);
                    continue;
                }
                data.add(item);
                // Sorting after each add gives the same final order as one sort after the loop.
                Collections.sort(data, new ComparatorTime());

            }
        }
        // Looked up again as a final local so the item-click listener below can read rows from it.
        final ListView listView = findViewById(R.id.custom_list);// 列表
        listData.clear();
        listData.addAll(data);
        // A fresh adapter on each load; any previous adapter's checked state is dropped with it.
        mCustomListAdapter = new AlbumListLocalFileAdapter(this, listData);
        mCustomListAdapter.paixu();// 排序
        mCustomListAdapter.setOnCheckedDataListener(new AlbumListLocalFileAdapter.OnCheckedDataListener() {
            @Override
            public void checkedData(List<ListItem> listItems) {
                // A null report keeps the previous checked list.
                if (listItems != null) {
                    mCheckedData = listItems;
                }
            }
        });
        listView.setAdapter(mCustomListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItem item = (ListItem) listView.getItemAtPosition(position);
                // The log always prints the movie path, even for photos.
                Log.e("本地地址", Util.local_movie_path + "/" + item.getName());
                // Rows whose name contains "JPG" open in GalleryActivity with the photo path and
                // row position; all others open in SuperVideoDetailsActivity with the movie path.
                if (Util.isContainExactWord(item.getName(), "JPG")) {
                    Intent intent = new Intent(LocalFileActivity.this, GalleryActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("name", item.getName());
                    bundle.putString("url", Util.local_photo_path + "/" + item.getName());
                    bundle.putString("type", "local");
                    bundle.putString("size", item.getSize());
                    bundle.putInt("position", position);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(LocalFileActivity.this, SuperVideoDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("name", item.getName());
                    bundle.putString("type", "local");
                    bundle.putBoolean("isExists", true);
                    bundle.putString("url", Util.local_movie_path + "/" + item.getName());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        // The selected tab's background is drawn at full alpha (255), the other at 100.
        if (isPhoto) {
            button_photo.getBackground().setAlpha(255);
            button_movie.getBackground().setAlpha(100);

        } else {
            button_photo.getBackground().setAlpha(100);
            button_movie.getBackground().setAlpha(255);
        }
    }

    /**
     * 文件按照名称进行倒序排结
     *
     */
    class ComparatorTime implements Comparator<ListItem> {

        @Override
        public int compare(ListItem lhs, ListItem rhs) {
            return rhs.getName().compareTo(lhs.getName());
        }
    }


    @Override
    protected void onDestroy() {
        // Removes the receiver registered in onCreate and stops the card-query executor.
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        single.shutdown();
    }

    /**
     * Reacts to Wi-Fi broadcasts; with the filter registered in onCreate, network state changes
     * arrive here.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                System.out.println("网络状态改变");
                //获取联网状态的NetWorkInfo对象
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                //获取联网状态
                State state = networkInfo.getState();

                // A Wi-Fi disconnect closes this screen only in "should" mode; outside it, nothing
                // happens.
                if (state.equals(NetworkInfo.State.DISCONNECTED)) {

                    if ("should".equals(change)) {
                        finish();
                    }

                } else if (state.equals(NetworkInfo.State.CONNECTED)) {


                }

            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // The default of WIFI_STATE_DISABLED covers a broadcast that has no state extra.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    System.out.println("系统关闭wifi");
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    System.out.println("系统开启wifi");
                }
            }
        }
    };

}
