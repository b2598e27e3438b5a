/*
 * Lists the photo or movie files stored under Util.local_photo_path and Util.local_movie_path and
 * lets the user open, select and delete them. onCreate reads the "connect" and "changes" extras
 * and wires every button. When "changes" is "should", it also switches the camera mode on a worker
 * thread behind a loading dialog. onResume picks the tab from MyApp.LOCAL_TYPE_FILE and calls
 * initAllList, which refills listData and builds a fresh adapter on each call. In selection mode
 * the adapter reports ticked rows into mCheckedData, and both delete dialogs then restore the
 * normal header. eventHandler reacts to a "22" camera message by returning to MainActivity.
 */
package com.tortetec.DaZhong;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetec.CustomDialog;
import com.tortetec.CustomDialogHint;
import com.tortetec.activity.MainActivity;
import com.tortetec.MyApp;
import com.tortetec.adapter.AlbumListLocalFileAdapter;
import com.tortetec.bean.ListItem;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import com.tortetec.util.WifiAPUtil;
import com.tortetec.activity.SuperVideoDetailsActivity;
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
 * Fields hold the views, the current tab (isPhoto) and the selection state shared between the
 * adapter's callback and the delete dialogs. Listeners set up in onCreate read these fields when
 * clicked, not when registered.
 */
public class LocalFileActivity extends Activity {
	private static final String TAG = "ListActivity";
	
	/**
	 * Launch extra "connect": "0" and "99" show the alternate back button mIvBack3 and change what
	 * back does; any other value, null included, gets the normal header.
	 */
	private String connect;
	private String device_mac;
	/**
	 * Launch extra "changes"; only the exact value "should" triggers the camera mode switch in
	 * onCreate.
	 */
	private String change;
	
	private ImageView changePhone;
	private TextView tvDeleteAll;
	private ImageView dowAll;
    private WifiAPUtil mWifiAPUtil;
    /**
     * True while the photo tab is shown; it picks the folder initAllList reads and the folder
     * deleteAllData empties.
     */
    private boolean isPhoto = false;
    private CheckBox chooseAll;
    private ImageView chooseAllDelete;
    /**
     * Set once the loading dialog is shown, so a second open request does not show it again.
     */
    private boolean isLoading = false;
    private CustomDialog dialog;
    private boolean isShow = false;
    private ToastComon toastComon;
    /**
     * Replaced by the list the adapter passes to its checked-data listener, so it holds the rows
     * currently ticked; the delete-selected button reads its size.
     */
    private List<ListItem> mCheckedData = new ArrayList<>();
    private AlbumListLocalFileAdapter mCustomListAdapter;
    private ImageView ivChoose;
    private TextView tvChoose;
    private ImageView ivAll;
    private ImageView ivVideo;
    private ImageView ivPhoto;
    private TextView tv_video;
    private TextView tv_photo;
    private ImageView mIvBack;
    private ImageView mIvBack2;
    private ImageView mIvBack3;
    RelativeLayout button_photo;
    RelativeLayout button_movie;
    private RelativeLayout file_all;
    private RelativeLayout showDelteAll;
    private ListView listView;
    /**
     * Backing list handed to each new adapter; initAllList clears and refills it in place rather
     * than replacing it.
     */
    private ArrayList<ListItem> listData = new ArrayList<>();
	private TextView tvTitle;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Reset on entry; eventHandler sets it to 22 when that camera message arrives.
        MyApp.STATUS = 0;
        dialog = new CustomDialog(this);
        toastComon = ToastComon.createToastConfig();
        Intent intent = getIntent();
        connect = intent.getStringExtra("connect");
        change = intent.getStringExtra("changes");
        // Only the "should" extra switches the camera into mode 2 first. The loading dialog stays
        // up until that call returns, or the camera is already in playback mode.
        if ("should".equals(change))
        {
            setLoadingDialog(true);
            // Registered before the mode switch is sent, so camera events arriving during the
            // switch already reach eventHandler.
            NVTKitModel.setWifiEventListener(eventHandler);
            // changeMode blocks until the camera answers, so it runs on the single worker;
            // setLoadingDialog posts the dismissal back to the UI thread.
            single.execute(new Runnable() {
                @Override
                public void run() {
                    if (!MyApp.isPlaybackMode) {
                        // Only the exact reply "success" sets isPlaybackMode; any other result
                        // leaves it false, but the dialog is still closed below.
                        String result = NVTKitModel.changeMode(2);
                        if ("success".equals(result)) {
                            // Both branches wait 500 ms before closing the dialog, so it stays up
                            // at least that long.
                            SystemClock.sleep(500);
                            MyApp.isPlaybackMode = true;
                        }
                        setLoadingDialog(false);
                    } else {
                        SystemClock.sleep(500);
                        setLoadingDialog(false);
                    }
                }
            });
        }
        
		dowAll = findViewById(R.id.dow_all);
		// The download-all button stays hidden on this screen.
		dowAll.setVisibility(View.GONE); 
		
	    changePhone = findViewById(R.id.change_phone);
	    tvDeleteAll = findViewById(R.id.tv_delete_all);
        listView=findViewById(R.id.custom_list);
        ivChoose = findViewById(R.id.iv_choose);
        tvChoose = findViewById(R.id.tv_choose);
        ivAll = findViewById(R.id.iv_all);
        ivVideo = findViewById(R.id.iv_video);
        ivPhoto = findViewById(R.id.iv_photo);
        tv_video = findViewById(R.id.tv_video);
        tv_photo = findViewById(R.id.tv_photo);
        changePhone.setImageResource(R.mipmap.change_to_phone);
        tvTitle = findViewById(R.id.file);
        tvTitle.setText(R.string.local_file_title);
		// Opens ListActivity and finishes this screen, guarded against repeated taps.
		changePhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				long curMillis = System.currentTimeMillis();
				// Two-second debounce. lastTimeMillis starts at 0, so the first tap always passes;
				// a second tap 1.5 s later is ignored (1500 ≤ 2000), one at 2.5 s goes through.
				if (curMillis - lastTimeMillis > 2 * 1000) {
					lastTimeMillis = curMillis;
					Intent intent = new Intent();
					intent.setClass(LocalFileActivity.this, ListActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		chooseAll = findViewById(R.id.choose_all_delete);
        chooseAllDelete = findViewById(R.id.delete_all);
        showDelteAll = findViewById(R.id.show_delete_all);
		// Enters selection mode. Checkboxes appear, the tab buttons stop responding, and the
		// header is swapped for the delete bar and mIvBack2, whose click reverses all of this.
		tvChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShow = true;
                showDelteAll.setVisibility(View.VISIBLE);
                mIvBack2.setVisibility(View.VISIBLE);
                button_movie.setClickable(false);
                button_photo.setClickable(false);
                mCustomListAdapter.showCheck();
                // Starts with nothing ticked: the select-all box is unchecked and mCheckedData
                // emptied, so an earlier selection is not carried into this one.
                chooseAll.setChecked(false);
                mCheckedData.clear();
                changePhone.setVisibility(View.GONE);
                tvChoose.setVisibility(View.GONE);
                mIvBack.setVisibility(View.GONE);
                tvTitle.setVisibility(View.GONE);
            }
        });
		// Deletes every file in the current tab's folder after the user confirms.
		tvDeleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAllData();
            }
        });
        chooseAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticks or unticks every row; the adapter reports the checked rows to mCheckedData.
                mCustomListAdapter.chooseAll(isChecked);
            }
        });
        chooseAllDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no row ticked, a toast is shown instead of the confirmation dialog.
                if(mCheckedData.size() == 0) {
                    toastComon.ToastShow(LocalFileActivity.this, Toast.LENGTH_SHORT, getString(R.string.add_delete_not));
                }else{
                    deleteChooseData();
                }
            }
        });
		button_photo = findViewById(R.id.button_photo);
		// Photo tab. Stores "PHOTO" so onResume reopens this tab, reloads from the photo folder
		// and recolours the bar: #32303d marks the active tab and #03DAF3 the active label.
		button_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                MyApp.LOCAL_TYPE_FILE = "PHOTO";
                isPhoto = true;
				initAllList(isPhoto);
				file_all.setBackgroundColor(Color.parseColor("#272530"));
                button_movie.setBackgroundColor(Color.parseColor("#272530"));
                button_photo.setBackgroundColor(Color.parseColor("#32303d"));
                ivAll.setImageResource(R.mipmap.allfile_no);
                ivPhoto.setImageResource(R.mipmap.list_photo);
                ivVideo.setImageResource(R.mipmap.video);
                tv_video.setTextColor(Color.parseColor("#ffffff"));
                tv_photo.setTextColor(Color.parseColor("#03DAF3"));
			}
		});

        mIvBack = findViewById(R.id.iv_back);
		mIvBack2 = findViewById(R.id.iv_back2);
		mIvBack3 = findViewById(R.id.iv_back3);

		// Locale.toString() gives values such as "zh_CN" or "zh_CN_#Hans", which both match and
		// get the plain back images; "zh_TW" or "en_US" get the _en images.
		String locale = Locale.getDefault().toString();
        Log.e("语言",locale);
        if (locale.contains("zh_CN")){
			mIvBack.setImageResource(R.mipmap.back);
			mIvBack2.setImageResource(R.mipmap.back);
			mIvBack3.setImageResource(R.mipmap.back);
        }else {
			mIvBack.setImageResource(R.mipmap.back_en);
			mIvBack2.setImageResource(R.mipmap.back_en);
			mIvBack3.setImageResource(R.mipmap.back_en);
        }

		// Alternate back button. "0" just closes this screen and "99" goes to MainActivity; for
		// other values it is hidden, so its click does not occur.
		mIvBack3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ("0".equals(connect)) {
					finish();
				}
				if ("99".equals(connect)) {
					Intent intent = new Intent();
                    intent.setClass(getApplicationContext(),MainActivity.class);
                    startActivity(intent);
                    finish();
				}
			}
		});
        // Normal back button: returns to MainActivity and closes this screen.
        mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
                intent.setClass(getApplicationContext(),MainActivity.class);
                startActivity(intent);
                finish();
			}
		});
		// Leaves selection mode without deleting, undoing what the tvChoose click set up and
		// re-enabling the list and tab buttons.
		mIvBack2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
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
        file_all = findViewById(R.id.file_all);
        // The all-files tab is hidden; its handler only sets isPhoto to false and recolours the
        // three tab backgrounds.
        file_all.setVisibility(View.GONE);
        file_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPhoto = false;
                file_all.setBackgroundColor(Color.parseColor("#32303d"));
                button_movie.setBackgroundColor(Color.parseColor("#272530"));
                button_photo.setBackgroundColor(Color.parseColor("#272530"));
            }
        });
        button_movie = findViewById(R.id.button_movie);
        // Movie tab, the mirror of the photo tab: stores "MOVIE" so onResume keeps this tab, then
        // reloads from the movie folder and recolours the bar.
        button_movie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyApp.LOCAL_TYPE_FILE = "MOVIE";
                isPhoto = false;
                initAllList(isPhoto);
                file_all.setBackgroundColor(Color.parseColor("#272530"));
                button_movie.setBackgroundColor(Color.parseColor("#32303d"));
                button_photo.setBackgroundColor(Color.parseColor("#272530"));
                ivAll.setImageResource(R.mipmap.allfile_no);
                ivPhoto.setImageResource(R.mipmap.file_photo);
                ivVideo.setImageResource(R.mipmap.list_video);
                tv_video.setTextColor(Color.parseColor("#03DAF3"));
                tv_photo.setTextColor(Color.parseColor("#ffffff"));
            }
        });
        // Entered without a camera connection: only the alternate back button is shown
        if ("0".equals(connect) || "99".equals(connect)) {
        	mIvBack.setVisibility(View.GONE);
            mIvBack3.setVisibility(View.VISIBLE);
            // This must come after setOnClickListener, which makes the view clickable again; here
            // it turns off the switch to ListActivity.
            changePhone.setClickable(false);
		}else {
            mIvBack.setVisibility(View.VISIBLE);
            changePhone.setClickable(true);
            tvChoose.setVisibility(View.VISIBLE);
            mIvBack3.setVisibility(View.GONE);
        }
	}

    /**
     * Asks for confirmation, then deletes the ticked files on a new thread and, back on the UI
     * thread, reloads the list and leaves selection mode. Cancel only leaves selection mode.
     */
    private void deleteChooseData() {
        CustomDialogHint.Builder builder = new CustomDialogHint.Builder(this);
        builder.setMessage(getString(R.string.add_delete_local));
        builder.setTitle(getString(R.string.add_delete_local));
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        // The file deletions run off the UI thread; every view change is posted
                        // back through runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int j = 0; j < mCheckedData.size(); j++) {
                                    // A name in which Util.isContainExactWord finds "JPG" is
                                    // looked up in the photo folder, any other in the movie
                                    // folder; missing files are skipped and failed deletes are not
                                    // reported.
                                    if (Util.isContainExactWord(mCheckedData.get(j).getName(),"JPG")){
                                        File f = new File(Util.local_photo_path + "/" + mCheckedData.get(j).getName());
                                        if (f.exists()) f.delete();
                                    }else {
                                        File f = new File(Util.local_movie_path + "/" + mCheckedData.get(j).getName());
                                        if (f.exists()) f.delete();
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isShow = false;
                                        // Calling onResume directly rebuilds the list from disk so
                                        // deleted files vanish. Because that creates a new
                                        // adapter, the clear and noShowCheck calls below act on
                                        // the new one.
                                        onResume();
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
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        // Cancel deletes nothing but restores the normal header, the tab buttons
                        // and the list, just as after a delete.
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
     * Confirmation dialog for emptying the current tab's folder. The folder itself is kept, and
     * the adapter is emptied directly rather than reloaded from disk.
     */
    private void deleteAllData() {
        CustomDialogHint.Builder builder = new CustomDialogHint.Builder(this);
        builder.setMessage(R.string.local_delete_all);
        builder.setTitle(R.string.file_delete_all_local);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The worker thread only posts back to the UI thread, so
                                // deleteAllFiles itself runs on the UI thread.
                                LocalFileActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String path;
                                        // isPhoto picks the folder, so only the visible tab's
                                        // files are removed.
                                        if (isPhoto){
                                            path = Util.local_photo_path;
                                        }else {
                                            path = Util.local_movie_path;
                                        }
                                        File file = new File(path);
                                        deleteAllFiles(file);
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
        // Cancel only restores the normal header, the tab buttons and the list; nothing is
        // deleted.
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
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
     * Recursively deletes everything inside root but not root itself. A null listing (root
     * missing, not a directory, or unreadable) does nothing. Subfolders are emptied first because
     * File.delete does not remove a non-empty directory.
     */
    void deleteAllFiles(File root) {
        File files[] = root.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory()) { // 判断是否为文件夹
                    deleteAllFiles(f);
                    try {
                        // The boolean result of delete is ignored, and so is any exception.
                        f.delete();
                    } catch (Exception e) {
                    }
                } else {
                    if (f.exists()) { // 判断是否存在
                        // For a plain file, listFiles returns null, so this recursive call does
                        // nothing and only the delete below takes effect.
                        deleteAllFiles(f);
                        try {
                            f.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
    }

    protected void initAllFile() {
        String path = Util.local_thumbnail_path;
        File folder = new File(path);
        String[] list = folder.list();
        ArrayList<ListItem> fileItems = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                ListItem item = new ListItem();
                item.setUrl("");
                item.setName(list[i]);
                item.setFpath("");
                item.setTime("");
                fileItems.add(item);
            }
        }
        listData.clear();
        listData.addAll(fileItems);
        mCustomListAdapter=new AlbumListLocalFileAdapter(this,listData);
        mCustomListAdapter.setOnCheckedDataListener(new AlbumListLocalFileAdapter.OnCheckedDataListener() {
            @Override
            public void checkedData(List<ListItem> data) {
                if (data != null) {
                    mCheckedData = data;
                }
            }
        });
        listView.setAdapter(mCustomListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                ListItem item=(ListItem)listView.getItemAtPosition(position);
                final CharSequence[] items = { "播放", "删除单个", "删除全部" };
                ArrayAdapter adapter_option = new ArrayAdapter<>(LocalFileActivity.this,
                        R.layout.simple, items);
                new AlertDialog.Builder(LocalFileActivity.this).setTitle("选项").
                        setAdapter(adapter_option,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        switch (which) {
                                            case 0:
                                                if (Util.isContainExactWord(item.getName(),"JPG")){
                                                    Intent intent = new Intent(LocalFileActivity.this, GalleryActivity.class);
                                                	Bundle bundle = new Bundle();
                                                	bundle.putString("name",item.getName());
                                                	bundle.putString("url", Util.local_photo_path + "/" + item.getName());
                                                	bundle.putInt("position", position);
                                                	intent.putExtras(bundle);
                                                	startActivity(intent);
                                                }else {
                                        			Intent intent = new Intent(LocalFileActivity.this, SuperVideoDetailsActivity.class);
                                        	        Bundle bundle = new Bundle();
                                        	        bundle.putString("name",item.getName());
                                        	        bundle.putString("type","local");
                                        	        bundle.putBoolean("isExists", true);
                                                    bundle.putString("url", Util.local_movie_path + "/" + item.getName());
                                                    intent.putExtras(bundle);
                                        	        startActivity(intent);
                                                }
                                                break;
                                            case 1:
                                                if (Util.isContainExactWord(item.getName(),"JPG")){
                                                    File f = new File(Util.local_photo_path + "/" + item.getName());
                                                    if (f.exists()) f.delete();
                                                }else {
                                                    File f = new File(Util.local_movie_path + "/" + item.getName());
                                                    if (f.exists()) f.delete();
                                                }
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mCustomListAdapter.removeItem(position);
                                                        mCustomListAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                                break;
                                            case 2:
                                                listData.clear();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mCustomListAdapter.removeAll();
                                                        mCustomListAdapter.notifyDataSetChanged();
                                                        Toast.makeText(LocalFileActivity.this, "相机文件已全部删除", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                                break;
                                            default:
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                }
                        ).create().show();
            }
        });
        if (isPhoto){
            button_photo.getBackground().setAlpha(255);
            button_movie.getBackground().setAlpha(100);
        }else {
            button_photo.getBackground().setAlpha(100);
            button_movie.getBackground().setAlpha(255);
        }
    }

    /**
     * Built during construction on the main thread with no explicit Looper, so handleMessage runs
     * on the main thread and may start activities. It receives camera events once passed to
     * NVTKitModel.setWifiEventListener.
     */
    private Handler eventHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            // msg.obj must be non-null here, or toString throws.
            String eventMsg = msg.obj.toString();
            Log.e("本地文件夹界面信息", eventMsg);
            // Messages in which Util.isContainExactWord finds "qwer" are skipped entirely.
            if (!Util.isContainExactWord(eventMsg, "qwer")){
                if (Util.isContainExactWord(eventMsg, "SocketHBModel")){
                    if (!Util.isContainExactWord(eventMsg, "on")){
                        if (Util.isContainExactWord(eventMsg, "off")) {
                        }
                    }else {
                    }
                }else if (eventMsg.equals("22")){
                    Log.e("现象", eventMsg);
                    // On the exact message "22": record status 22, post "22" on EventBus, set play
                    // mode 1, reset MyApp.page to 0, then open MainActivity and close this screen.
                    MyApp.STATUS = 22;
                    EventBus.getDefault().post("22");
                    NVTKitModel.setPlayMode(1);
                    MyApp.page = 0;
                    Intent intent = new Intent();
                    intent.setClass(MyApp.getApp(), MainActivity.class);
                    LocalFileActivity.this.startActivity(intent);
                    LocalFileActivity.this.finish();
                }
            }
        }
    };
	/**
	 * One worker thread used only for the playback-mode switch, shut down with the screen.
	 */
	ExecutorService single = Executors.newSingleThreadExecutor();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the worker taking new tasks. A mode switch already running still finishes and
		// posts its dialog dismissal, whose exceptions setLoadingDialog ignores.
		single.shutdown();
	}

    /**
     * Shows or hides the loading dialog from any thread by posting to the UI thread. isLoading
     * stops a second show; closing also dismisses pausedialog when one exists. Exceptions from
     * show or dismiss are ignored.
     */
    private void setLoadingDialog(final boolean isOpen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(isOpen) {
                        if (!isLoading) {
                            // Not cancelable, so the user waits for the mode switch to end.
                            dialog.setCancelable(false);
                            dialog.show();
                            isLoading = true;
                        }
                    }
                    else {
                        isLoading = false;
                        dialog.dismiss();
                        if (pausedialog != null) {
                            pausedialog.dismiss();
                        }
                    }
                } catch (Exception ex) { }
            }
        });
    }

    /**
     * Time of the last accepted changePhone tap, used for its two-second debounce.
     */
    private long lastTimeMillis = 0;
	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity; the finish calls below repeat it. For
		// any connect value but "0" (including "99" and null), MainActivity is started as well.
		super.onBackPressed();
		if ("0".equals(connect))
		{
			finish();
		}else
			{
			Intent intent = new Intent();
	        intent.setClass(getApplicationContext(),MainActivity.class);
	        startActivity(intent);
	        finish();
			}

	}

	/**
	 * Runs on each return to the screen and is also called directly after a selective delete. Any
	 * MyApp.LOCAL_TYPE_FILE value other than "MOVIE", null included, opens the photo tab, so
	 * photos are the default.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        if ("MOVIE".equals(MyApp.LOCAL_TYPE_FILE)){
            isPhoto = false;
			initAllList(isPhoto);
			file_all.setBackgroundColor(Color.parseColor("#32303d"));
            button_movie.setBackgroundColor(Color.parseColor("#32303d"));
            button_photo.setBackgroundColor(Color.parseColor("#272530"));
            ivAll.setImageResource(R.mipmap.allfile_no);
            ivPhoto.setImageResource(R.mipmap.file_photo);
            ivVideo.setImageResource(R.mipmap.list_video);
            tv_video.setTextColor(Color.parseColor("#03DAF3"));
            tv_photo.setTextColor(Color.parseColor("#ffffff"));
        }else{
            isPhoto = true;
			initAllList(isPhoto);
			file_all.setBackgroundColor(Color.parseColor("#272530"));
            button_movie.setBackgroundColor(Color.parseColor("#272530"));
            button_photo.setBackgroundColor(Color.parseColor("#32303d"));
            ivAll.setImageResource(R.mipmap.allfile_no);
            ivPhoto.setImageResource(R.mipmap.list_photo);
            ivVideo.setImageResource(R.mipmap.video);
            tv_video.setTextColor(Color.parseColor("#ffffff"));
            tv_photo.setTextColor(Color.parseColor("#03DAF3"));
        }
	}
	/**
	 * Byte count of the file last read in initAllList; a temporary used only there.
	 */
	private long size;
    /**
     * Rebuilds the list from one folder: one ListItem per entry name, with its size in bytes,
     * sorted by name in descending order. A new adapter is built on every call, so ticks and
     * checkbox mode reset; an empty or unreadable folder gives an empty list.
     */
    private void initAllList(boolean isPhoto) {
        String path;
        if (isPhoto){
            path = Util.local_photo_path;
        }else {
            path = Util.local_movie_path;
        }
        File folder = new File(path);
        File[] files = folder.listFiles();
        String[] list = folder.list();
        ArrayList<ListItem> fileItems = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                ListItem item = new ListItem();
                item.setUrl("");
                item.setName(list[i]);
                item.setFpath("");
                item.setTime("");
                // Size starts empty, so an entry that cannot be opened as a stream, such as a
                // subfolder, still appears with size "".
                item.setSize("");
                try {
                    FileInputStream fis = new FileInputStream(files[i]);
                    // On a newly opened FileInputStream, available() reports the bytes left, which
                    // is the file length; a 2048-byte file gets size "2048".
                    size = fis.available();
                    fis.close();
                    item.setSize(size+"");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fileItems.add(item);
                // Keeps fileItems in descending name order after each add, for example
                // IMG_0003.JPG, IMG_0002.JPG, IMG_0001.JPG.
                Collections.sort(fileItems,new ComparatorTime());
            }
        }
        // This local listView shadows the field, but both come from R.id.custom_list and refer to
        // the same view.
        final ListView listView=findViewById(R.id.custom_list);
        listData.clear();
        listData.addAll(fileItems);
        mCustomListAdapter=new AlbumListLocalFileAdapter(this,listData);
        mCustomListAdapter.paixu();
        // mCheckedData takes the reported list itself; a null report is ignored and keeps the
        // previous selection.
        mCustomListAdapter.setOnCheckedDataListener(new AlbumListLocalFileAdapter.OnCheckedDataListener() {
            @Override
            public void checkedData(List<ListItem> data) {
                if (data != null) {
                    mCheckedData = data;
                }
            }
        });
        listView.setAdapter(mCustomListAdapter);
        // A tap opens the file. A name with "JPG" goes to GalleryActivity with the photo path and
        // list position; any other goes to SuperVideoDetailsActivity with the movie path and the
        // "local" markers.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                ListItem item=(ListItem)listView.getItemAtPosition(position);
                Log.e("本地地址",Util.local_movie_path + "/" + item.getName());
                if (Util.isContainExactWord(item.getName(),"JPG")){
                    Intent intent = new Intent(LocalFileActivity.this, GalleryActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("name",item.getName());
                    bundle.putString("url", Util.local_photo_path + "/" + item.getName());
                    bundle.putString("type","local");
                    bundle.putInt("position", position);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(LocalFileActivity.this, SuperVideoDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("name",item.getName());
                    bundle.putString("type","local");
                    bundle.putString("local","local");
                    bundle.putBoolean("isExists", true);
                    bundle.putString("url", Util.local_movie_path + "/" + item.getName());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        // Alpha 255 is fully opaque and 100 is about 39 % (100/255), so the inactive tab button
        // looks dimmed.
        if (isPhoto){
            button_photo.getBackground().setAlpha(255);
            button_movie.getBackground().setAlpha(100);
        }else {
            button_photo.getBackground().setAlpha(100);
            button_movie.getBackground().setAlpha(255);
        }
    }

    /**
     * Progress dialog created by setLoading; setLoadingDialog also dismisses it when it is
     * non-null.
     */
    private ProgressDialog pausedialog;
	private void setLoading(boolean isOpen) {
		if(isOpen) {
			pausedialog = ProgressDialog.show(this, getString(R.string.hint_loading),
					getString(R.string.hint_waitting), true);
		}
		else {
			this.runOnUiThread(new Runnable() {
				public void run() {
					pausedialog.dismiss();
				}
			});
		}
	}

	/**
	 * Orders items by name in descending order, using String.compareTo with the arguments swapped.
	 * The comparison goes character by character, so "IMG_9.JPG" sorts before "IMG_10.JPG" because
	 * '9' > '1'. A null name throws.
	 */
	class ComparatorTime implements Comparator<ListItem> {
        public int compare(ListItem listItem1, ListItem listItem2) {
            return listItem2.getName().compareTo(listItem1.getName());// 降序
        }
    }

}
