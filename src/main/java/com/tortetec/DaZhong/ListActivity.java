/*
 * Shows the files stored on a device reached over Wi-Fi in a list that can be filtered to all
 * files, photos or videos, and lets the user select, delete or download them, or open one in a
 * viewer. onResume builds an AlbumListAdapter over listData and, on the single executor, switches
 * the device mode when needed and posts message 1, which runs initAllFile. initAllFile and
 * initAllList hand the adapter a Runnable that fetches MyNVTIK.getFileList and refills listData on
 * the UI thread. Device and Wi-Fi events arrive through NotifyHandler and mReceiver, and MyApp
 * static flags such as isOnPause and isDowloading carry state between screens.
 */
package com.tortetec.DaZhong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tortetec.CustomDialog;
import com.tortetec.bean.DownloadBean;
import com.tortetec.bean.MediaFile;
import com.tortetec.activity.ConnectionActivity;
import com.tortetec.CustomDialogHint;
import com.tortetec.DownloadListDailog;
import com.tortetec.activity.MainActivity;
import com.tortetec.MyApp;
import com.tortetec.album.AlbumListAdapter;
import com.tortetec.bean.ListItem;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.FileItem;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.ParseResult;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import com.tortetec.activity.SuperVideoDetailsActivity;
import com.ypy.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class ListActivity extends Activity {
	/**
	 * The three filter tabs. Their click handlers set isPhoto and jungleDeleteAll, which later
	 * decide which list is loaded and which delete action runs.
	 */
	private RelativeLayout button_photo, button_movie, file_all;
	/**
	 * Current filter. It is true only on the photo tab and is read by the UI step of initAllFile
	 * to choose the tab background alpha.
	 */
	private boolean isPhoto;
	private AlbumListAdapter mCustomListAdapter;
	private String url, card, name, savePath, changeResult, fileUrl;
	/**
	 * downloadFileFromURL is the task that the cancel button of the progress dialog built in
	 * onCreateDialog cancels.
	 */
	private DownloadFileFromURL downloadFileFromURL, MovieDownloadFileFromURL;
	/**
	 * isLoading is set and cleared only inside setLoadingDialog, so repeated open requests show
	 * the CustomDialog only once.
	 */
	private boolean isLoading = false, isFirst = true;
	private ListView listView;
	private CustomDialog dialog;
	/**
	 * Timestamps for three 2000 ms click guards: lastTimeMillis for change_phone, lastTimeMillis2
	 * for the back arrow and lastTimeMillis3 for the system back key. They start at 0, so the
	 * first press always passes.
	 */
	private long lastTimeMillis = 0, lastTimeMillis2 = 0, lastTimeMillis3 = 0;
	/**
	 * Passed to every AlbumListAdapter built in onResume. initAllList clears it before filtering.
	 */
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * isShow is true while selection mode is open. In the all-files list, taps on rows open
	 * nothing while it is set.
	 */
	private boolean isPause = false, isShow = false;
	private ImageView dowAll;
	private TextView down;
	/**
	 * The field is replaced by whatever list the adapter hands to its OnCheckedDataListener, so
	 * after the first callback it refers to the adapter's list object.
	 */
	private List<ListItem> mCheckedData = new ArrayList<ListItem>();

	/**
	 * Rows shown by the adapter. The refill, removeAll and clear calls on it all run on the UI
	 * thread.
	 */
	private ArrayList<ListItem> listData = new ArrayList<ListItem>();
	/**
	 * jungleDeleteAll is 0 on the all-files tab, 1 on the video tab and 2 on the photo tab, and
	 * tvDeleteAll uses it to pick a delete action. remaining is the countdown used by downloadAll.
	 */
	private int jungleDeleteAll = 0, remaining;
	/**
	 * Device commands and deletes run here, one task at a time and off the main thread. onDestroy
	 * shuts it down, and tasks that were already submitted still finish.
	 */
	ExecutorService single = Executors.newSingleThreadExecutor();
	/**
	 * While true, taps on rows in the all-files list are ignored. Only the "finish" event sets it
	 * in this class, and it sets it to false.
	 */
	private boolean hintDownMenu = false;
	/**
	 * Dialog id used with showDialog, dismissDialog and onCreateDialog.
	 */
	public static final int progress_bar_type = 0;
	/**
	 * pDialog is created by onCreateDialog. psDialog is the Wi-Fi loss dialog, built once by
	 * backWifi and shown again later. pausedialog is dismissed by setLoadingDialog(false) when it
	 * is set.
	 */
	private ProgressDialog pDialog, psDialog, pausedialog;
	private CheckBox chooseAllCheck;
	private ImageView chooseAllDelete;
	private TextView textView, tv_all, tv_video, tv_photo;
	private ToastComon toastComon;
	private RelativeLayout showDelteAll;
	private ImageView back2, ivAll, ivVideo, ivPhoto, ivChoose;
	LinearLayout layout;
	AlertDialog.Builder builder;
	DownloadListDailog downloadListDialog;
	DownloadBean downloadBean;
	/**
	 * Built while the activity is constructed on the main thread, so message 1 from the executor
	 * runs initAllFile on the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				initAllFile();
			}
		}
	};
	/**
	 * Kept so that onDestroy can drop any messages still queued for it.
	 */
	private NotifyHandler eventHandler;
	private int mFirstPosition = -1, mVisibleCount = -1;
	private TextView tvChoose, tvDeleteAll, tvTitle;
	private ImageView back;
	/**
	 * File deleted by the cancel button of the progress dialog.
	 */
	private File cancleFile;
	/**
	 * Parallel lists filled by getDownloadData: index i of urlList and index i of nameList
	 * describe the same file.
	 */
	ArrayList<String> urlList = new ArrayList<>();
	ArrayList<String> nameList = new ArrayList<String>();
	/**
	 * Started for each download batch by sendHeartBeat. It is cancelled by every branch of
	 * onEventMainThread and by onDestroy.
	 */
	private Timer heartTimer;

	/**
	 * MediaFile copies of the checked items, handed to DownloadListDailog by dow.
	 */
	private List<MediaFile> datas = new ArrayList<MediaFile>();
	private ImageView change_phone;

	/**
	 * Builds the command URL from Util.getDeciceIP each time it fires. The first send happens at
	 * once, on the Timer's own thread, and then every 60000 ms until heartTimer is cancelled.
	 */
	private void sendHeartBeat() {
		heartTimer = new Timer();
		heartTimer.schedule(new TimerTask() {// 每60秒发送一次心跳包
					@Override
					public void run() {
						NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=9983");
					}
				}, 0, 60000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// Registration makes onEventMainThread receive String events. Both this and the receiver
		// below are undone in onDestroy.
		EventBus.getDefault().register(this);

		// Only the "android.net.wifi.STATE_CHANGE" action is registered, so mReceiver reaches its
		// STATE_CHANGE branch through this registration.
		IntentFilter filter = new IntentFilter("android.net.wifi.STATE_CHANGE");
		registerReceiver(mReceiver, filter);

		toastComon = ToastComon.createToastConfig();
		initViews();

        Log.e("onCreat2","onCreate ListActivity");
		Log.e("文件界面", MyApp.page + "");
	}

	/**
	 * Looks up the views and wires every listener. It must run before onResume, which uses
	 * listView, the tab views and the dialog created here.
	 */
	private void initViews() {
		tv_all = findViewById(R.id.tv_all);
		tv_video = findViewById(R.id.tv_video);
		tv_photo = findViewById(R.id.tv_photo);
		dowAll = findViewById(R.id.dow_all);
		tvDeleteAll = findViewById(R.id.tv_delete_all);
		dialog = new CustomDialog(this);
		listView = findViewById(R.id.custom_list);
		tvTitle = findViewById(R.id.file);
		change_phone = findViewById(R.id.change_phone);
		ivAll = findViewById(R.id.iv_all);
		ivVideo = findViewById(R.id.iv_video);
		ivPhoto = findViewById(R.id.iv_photo);
		tvTitle.setText(R.string.file_title);
		change_phone.setImageResource(R.mipmap.change_to_local);
		back = findViewById(R.id.iv_back);
		back2 = findViewById(R.id.iv_back2);
		// Locale.toString gives values such as "zh_CN" or "en_US". Only a string containing
		// "zh_CN" gets the back icon; "zh_TW" and "en_US" both get back_en.
		String text=Locale.getDefault().toString();
		Log.e("语言",text);
		if(text.contains("zh_CN")){
			back.setImageResource(R.mipmap.back);
			back2.setImageResource(R.mipmap.back);
		}else {
			back.setImageResource(R.mipmap.back_en);
			back2.setImageResource(R.mipmap.back_en);
		}

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The adapter is created in onResume, so it can still be null here.
				if (mCustomListAdapter != null) {
					mCustomListAdapter.release();
				}
				// With lastTimeMillis2 at 10000, a tap at 11500 is ignored and a tap at 12100
				// starts MainActivity and finishes this screen.
				long currentTime = System.currentTimeMillis();
				if ((currentTime - lastTimeMillis2) > 2000) {
					lastTimeMillis2 = currentTime;
					Intent intent = new Intent();
					intent.setClass(ListActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		back2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Leaves selection mode, undoing each change made by the tvChoose handler. The
				// adapter must already exist.
				isShow = false;
				showDelteAll.setVisibility(View.GONE);
				back2.setVisibility(View.GONE);
				file_all.setClickable(true);
				button_movie.setClickable(true);
				button_photo.setClickable(true);
				listView.setEnabled(true);
				mCustomListAdapter.enableItem();
				mCustomListAdapter.noShowCheck();
				change_phone.setVisibility(View.VISIBLE);
				tvChoose.setVisibility(View.VISIBLE);
				back.setVisibility(View.VISIBLE);
				tvTitle.setVisibility(View.VISIBLE);
			}
		});
		change_phone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				long currentTime = System.currentTimeMillis();
				if ((currentTime - lastTimeMillis) > 2000) {
					lastTimeMillis = currentTime;
					Intent intent = new Intent();
					// The shared file type is set to "LOCAL" and the "changes" extra is added
					// before LocalFileActivity starts. The same 2000 ms guard as the back arrow
					// applies.
					MyApp.FILE_TYPE = "LOCAL";
					intent.putExtra("changes", "should");
					intent.setClass(ListActivity.this, LocalFileActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		file_all = findViewById(R.id.file_all);
		file_all.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// All-files tab: the loading dialog opens, isPhoto is cleared and jungleDeleteAll
				// goes to 0, so tvDeleteAll will call deleteAllData. The adapter's stopLoading
				// runs before the reload, as on every tab switch.
				setLoadingDialog(true);
				isPhoto = false;
				jungleDeleteAll = 0;
				if (mCustomListAdapter != null) {
					mCustomListAdapter.stopLoading();
				}
				initAllFile();
				// The selected tab gets background #32303d, icon and text colour #03DAF3; the
				// other two get #272530 and white. The photo and movie handlers apply the same
				// scheme.
				file_all.setBackgroundColor(Color.parseColor("#32303d"));
				button_movie.setBackgroundColor(Color.parseColor("#272530"));
				button_photo.setBackgroundColor(Color.parseColor("#272530"));

				ivAll.setImageResource(R.mipmap.allfile);
				ivPhoto.setImageResource(R.mipmap.file_photo);
				ivVideo.setImageResource(R.mipmap.video);
				tv_all.setTextColor(Color.parseColor("#03DAF3"));
				tv_video.setTextColor(Color.parseColor("#ffffff"));
				tv_photo.setTextColor(Color.parseColor("#ffffff"));

			}
		});

		button_photo = findViewById(R.id.button_photo);
		button_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				setLoadingDialog(true);
				// Photo tab: isPhoto is true, and initAllList(true) keeps only the names that
				// Util.isContainExactWord matches against "JPG".
				isPhoto = true;
				file_all.setBackgroundColor(Color.parseColor("#272530"));
				button_movie.setBackgroundColor(Color.parseColor("#272530"));
				button_photo.setBackgroundColor(Color.parseColor("#32303d"));

				ivAll.setImageResource(R.mipmap.allfile_no);
				ivPhoto.setImageResource(R.mipmap.list_photo);
				ivVideo.setImageResource(R.mipmap.video);
				tv_all.setTextColor(Color.parseColor("#ffffff"));
				tv_video.setTextColor(Color.parseColor("#ffffff"));
				tv_photo.setTextColor(Color.parseColor("#03DAF3"));
				// On this tab tvDeleteAll calls deleteAllPhotoVideo(true). That flag is later
				// passed to initAllList, so the photo list is the one reloaded after deleting.
				jungleDeleteAll = 2;
				if (mCustomListAdapter != null) {
					mCustomListAdapter.stopLoading();
				}
				initAllList(isPhoto);
			}
		});
		button_movie = findViewById(R.id.button_movie);
		button_movie.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setLoadingDialog(true);
				isPhoto = false;
				// Video tab: deleteAllPhotoVideo(false) ends with initAllList(false), which
				// reloads the list of names that do not match "JPG".
				jungleDeleteAll = 1;
				file_all.setBackgroundColor(Color.parseColor("#272530"));
				button_movie.setBackgroundColor(Color.parseColor("#32303d"));
				button_photo.setBackgroundColor(Color.parseColor("#272530"));

				ivAll.setImageResource(R.mipmap.allfile_no);
				ivPhoto.setImageResource(R.mipmap.file_photo);
				ivVideo.setImageResource(R.mipmap.list_video);
				tv_all.setTextColor(Color.parseColor("#ffffff"));
				tv_video.setTextColor(Color.parseColor("#03DAF3"));
				tv_photo.setTextColor(Color.parseColor("#ffffff"));

				if (mCustomListAdapter != null) {
					mCustomListAdapter.stopLoading();
				}
				initAllList(isPhoto);
			}
		});

		ivChoose = findViewById(R.id.iv_choose);
		tvChoose = findViewById(R.id.tv_choose);
		chooseAllCheck = findViewById(R.id.choose_all_delete);
		chooseAllDelete = findViewById(R.id.delete_all);
		showDelteAll = findViewById(R.id.show_delete_all);

		tvChoose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enters selection mode. The tabs stop taking clicks, checkboxes appear with no
				// item checked, mCheckedData is emptied and the header controls are hidden until
				// back2 or a finished action restores them.
				isShow = true;
				showDelteAll.setVisibility(View.VISIBLE);
				back2.setVisibility(View.VISIBLE);
				file_all.setClickable(false);
				button_movie.setClickable(false);
				button_photo.setClickable(false);
				mCustomListAdapter.showCheck();
				mCustomListAdapter.clearCheckedMap();
				chooseAllCheck.setChecked(false);
				mCheckedData.clear();
				mCustomListAdapter.notifyDataSetChanged();
				change_phone.setVisibility(View.GONE);
				tvChoose.setVisibility(View.GONE);
				back.setVisibility(View.GONE);
				tvTitle.setVisibility(View.GONE);

			}
		});
		tvDeleteAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The delete action follows the current tab: 0 deletes everything on the device, 1
				// and 2 delete every row of the current filtered list.
				if (jungleDeleteAll == 0) {
					deleteAllData();
				} else if (jungleDeleteAll == 1) {
					deleteAllPhotoVideo(false);
				} else {
					deleteAllPhotoVideo(true);
				}
			}
		});
		chooseAllCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ticks or unticks every row; the adapter reports the checked rows to mCheckedData.
				mCustomListAdapter.chooseAll(isChecked);
			}
		});
		chooseAllDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting needs at least one checked item; otherwise a toast is shown and
				// selection mode stays open.
				if (mCheckedData.size() == 0) {
					toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, getString(R.string.add_delete_not));
				} else {
					deleteChooseData();
				}
			}
		});
		dowAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With checked items, the heartbeat is started from the executor, the URLs are
				// queued by getDownloadData, dow opens the download dialog and selection mode is
				// closed. With no checked item nothing happens.
				if (mCheckedData.size() != 0) {
					single.execute(new Runnable() {
						@Override
						public void run() {
							sendHeartBeat();
						}
					});
					getDownloadData();
					dow();
					isShow = false;
					showDelteAll.setVisibility(View.GONE);
					back2.setVisibility(View.GONE);
					file_all.setClickable(true);
					button_movie.setClickable(true);
					button_photo.setClickable(true);
					listView.setEnabled(true);
					mCustomListAdapter.enableItem();
					mCustomListAdapter.noShowCheck();
					change_phone.setVisibility(View.VISIBLE);
					tvChoose.setVisibility(View.VISIBLE);
					back.setVisibility(View.VISIBLE);
					tvTitle.setVisibility(View.VISIBLE);
				}
			}
		});

		// The NVTKit Wi-Fi events go to a handler built on the main thread. The field is kept for
		// cleanup in onDestroy.
		NVTKitModel.setWifiEventListener(eventHandler = new NotifyHandler(this));

	}

	/**
	 * Static, holding the activity only weakly, so a queued message does not keep a finished
	 * activity alive.
	 */
	private static class NotifyHandler extends Handler {
		WeakReference<ListActivity> weakReference;
		/**
		 * Counts "22" messages. The "22" teardown runs only while it is 0, so later "22" messages
		 * to the same handler do nothing.
		 */
		int num=0;

		public NotifyHandler(ListActivity listActivity) {
			weakReference = new WeakReference<ListActivity>(listActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			ListActivity listActivity = weakReference.get();
			// The listener stays set after the activity is gone.
			if (listActivity == null) {
				return;
			}
			// msg.obj is compared as a string. Texts matching "qwer" or "SocketHBModel", and the
			// codes -9 and 10, are ignored. Codes 6, 3, 7, -1001 and -1002 open the backWifi
			// dialog, and code 9 clears MyApp.isOnPause.
			String info = msg.obj.toString();
			if (Util.isContainExactWord(info, "qwer")) {

			} else if (Util.isContainExactWord(info, "SocketHBModel")) {

			} else if (info.equals(String.valueOf(6))) {
				listActivity.backWifi();
			} else if (info.equals(String.valueOf(-9))) {

			} else if (info.equals(String.valueOf(3))) {
				listActivity.backWifi();
			} else if (info.equals(String.valueOf(7))) {
				listActivity.backWifi();
			} else if (info.equals(String.valueOf(-1001))) {
				listActivity.backWifi();
			} else if (info.equals(String.valueOf(-1002))) {
				listActivity.backWifi();
			} else if (info.equals(String.valueOf(10))) {

			} else if (info.equals(String.valueOf(9))) {
				MyApp.isOnPause = false;
			} else if (info.equals("22")) {
				// Teardown on "22": selection mode closes, play mode 1 is set, MyApp.isOnPause and
				// STATUS are set, the adapter is released and its file is cancelled, any download
				// dialog is closed, and the screen goes back to MainActivity.
				Log.e("信息 文件夹",info);
				if (num==0){
					num++;
					NVTKitModel.setPlayMode(1);
					listActivity.isShow = false;
					listActivity.showDelteAll.setVisibility(View.GONE);
					listActivity.back2.setVisibility(View.GONE);
					listActivity.file_all.setClickable(true);
					listActivity.button_movie.setClickable(true);
					listActivity.button_photo.setClickable(true);
					listActivity.listView.setEnabled(true);
					listActivity.change_phone.setVisibility(View.VISIBLE);
					listActivity.tvChoose.setVisibility(View.VISIBLE);
					listActivity.back.setVisibility(View.VISIBLE);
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
					// This activity is registered on EventBus as well, so its onEventMainThread
					// also gets "22". That event takes the last branch there, which clears
					// MyApp.isOnPause and cancels heartTimer.
					EventBus.getDefault().post("22");
					MyApp.page = 0;
					listActivity.setLoadingDialog(false);
					//下载中则关闭下载框
					if (MyApp.isDowloading) {
						if (listActivity.downloadListDialog != null) {
							listActivity.downloadListDialog.dismiss();
						}
						listActivity.downloadListDialog.cancelAllDowload();
					}
					MyApp.isDowloading = false;
					Intent intent = new Intent();
					intent.setClass(listActivity, MainActivity.class);
					listActivity.startActivity(intent);
					Log.e("信息现象","close"+num);
					listActivity.finish();
				}

			} else if (info.equals("25")) {
				// "25" acts only when an adapter exists. It turns off the adapter's sendCmd, which
				// onResume set to true, and shows the loading dialog.
				if (listActivity.mCustomListAdapter != null) {
					Log.e("现象", info);
					listActivity.mCustomListAdapter.sendCmd = false;

					listActivity.setLoadingDialog(true);
				} 
			}else if (info.equals("1")) {
					// "1" runs the same teardown as "22" on every arrival, with no num guard.
					// Unlike "22", it does not call cancelFile or post to EventBus.
					NVTKitModel.setPlayMode(1);
					listActivity.isShow = false;
					listActivity.showDelteAll.setVisibility(View.GONE);
					listActivity.back2.setVisibility(View.GONE);
					listActivity.file_all.setClickable(true);
					listActivity.button_movie.setClickable(true);
					listActivity.button_photo.setClickable(true);
					listActivity.listView.setEnabled(true);
					listActivity.change_phone.setVisibility(View.VISIBLE);
					listActivity.tvChoose.setVisibility(View.VISIBLE);
					listActivity.back.setVisibility(View.VISIBLE);
					listActivity.tvTitle.setVisibility(View.VISIBLE);
					MyApp.isOnPause = true;
					MyApp.STATUS = 22;
					if (listActivity.mCustomListAdapter != null) {
						listActivity.mCustomListAdapter.release();
					}
					if (listActivity.mCustomListAdapter != null) {
						listActivity.mCustomListAdapter.enableItem();
						listActivity.mCustomListAdapter.noShowCheck();
					}
					MyApp.page = 0;
					listActivity.setLoadingDialog(false);
					//下载中则关闭下载框
					if (MyApp.isDowloading) {
						if (listActivity.downloadListDialog != null) {
							listActivity.downloadListDialog.dismiss();
						}
						listActivity.downloadListDialog.cancelAllDowload();
					}
					MyApp.isDowloading = false;
					Intent intent = new Intent();
					intent.setClass(listActivity, MainActivity.class);
					listActivity.startActivity(intent);
					Log.e("信息现象","close"+num);
					listActivity.finish();

			}
		}
	}

	/**
	 * Every queued URL is downloaded into the photo or movie directory, chosen by "JPG" in the
	 * name. remaining counts down once per file. Names that resolve outside the directory are
	 * counted as done, so the counter can still reach zero, which dismisses the dialog and reloads
	 * the list.
	 */
	private void downloadAll(TextView tvCount) {
		for (int i = 0; i < urlList.size(); i++) {
			// A new HttpUtils is made for every file, so each download has its own client.
			final HttpUtils utils = new HttpUtils();
			name = nameList.get(i);
			String dir;
			if (name.contains("JPG")) {
				dir = Util.local_photo_path;
			} else {
				dir = Util.local_movie_path;
			}
			savePath = dir + "/" + name;
			if (!isInsideDir(dir, new File(savePath))) {
				remaining = remaining - 1;
				continue;
			}
			// The third argument, true, lets xUtils resume into an existing partial file at
			// savePath.
			utils.download(urlList.get(i), savePath, true, new RequestCallBack<File>() {
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					// remaining is decremented on each success. Example: with three queued files
					// and one name rejected above, remaining is 2 when the loop ends, and two
					// successes bring it to 0, which closes the dialog and reloads all files. A
					// failure only shows the message; remaining is not changed.
					remaining = remaining - 1;
					tvCount.setText("下载剩余：" + remaining + "/" + urlList.size());
					if (remaining == 0) {
						downloadListDialog.dismiss();
						initAllFile();
						mCheckedData.clear();
						Toast.makeText(getApplicationContext(), "下载成功", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(HttpException e, String s) {
					Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					// The percentage is current*100/total in long arithmetic, so 512 of 2048 bytes
					// logs 25.
					Log.e("当前" + name, (current * 100 / total) + "%");
				}

				@Override
				public void onStart() {
					super.onStart();
					// Shows remaining over the queue size when each transfer starts.
					tvCount.setText(remaining + "/" + urlList.size());
				}

			});
		}
	}

	/**
	 * EventBus calls this for String events on the main thread. "finish" ends a download batch and
	 * empties the queues, so the next getDownloadData starts from empty lists. "success" only
	 * refreshes the rows. Any other string, "22" included, clears MyApp.isOnPause. Each branch
	 * cancels heartTimer.
	 */
	public void onEventMainThread(String event) {
		if ("finish".equals(event)) {
			downloadListDialog.dismiss();
			mCustomListAdapter.notifyDataSetChanged();
			mCheckedData.clear();
			urlList.clear();
			nameList.clear();
			hintDownMenu = false;
			MyApp.isDowloading = false;
			if (heartTimer != null) {
				heartTimer.cancel();
			}
		} else if ("success".equals(event)) {
			Log.e("------", "----------");
			mCustomListAdapter.notifyDataSetChanged();
			if (heartTimer != null) {
				heartTimer.cancel();
			}
		}else {
			MyApp.isOnPause = false;
			if (heartTimer != null) {
				heartTimer.cancel();
			}
		}
	}

	/**
	 * 获取到下载的数据
	 */
	private void getDownloadData() {
		// Only datas is cleared here. urlList and nameList are appended to and are cleared only by
		// the "finish" event, so they must be empty before a new download starts. remaining is the
		// number of queued files.
		datas.clear();
		for (int i = 0; i < mCheckedData.size(); i++) {
			// Each checked item gives its URL, name and size. The URL and name are appended at
			// matching indexes, so urlList.get(i) and nameList.get(i) describe the same file.
			String url = mCheckedData.get(i).getUrl();
			String name = mCheckedData.get(i).getName();
			String size = mCheckedData.get(i).getSize();
			urlList.add(url);
			nameList.add(name);

			// MediaFile carries the same name, URL and size for the dialog's own list.
			MediaFile file = new MediaFile();
			file.setName(name);
			file.setUrl(url);
			file.setSize(size);
			datas.add(file);
		}
		remaining = urlList.size();
	}

	private void dow() {
		MyApp.isDowloading = true;
		// The files download in DownloadListDailog, as in the main ListActivity. The dialog cannot
		// be cancelled by the user. It is closed by the "finish" event, or when message 22 or 1
		// leaves the screen.
		downloadListDialog = new DownloadListDailog(this, datas);
		downloadListDialog.setCancelable(false);
		downloadListDialog.show();
		// 传递数据
		MyApp.URLIST.addAll(urlList);
		MyApp.NAMELIST.addAll(nameList);
	}

	/**
	 * 批量删除照片或视频
	 */
	private void deleteAllPhotoVideo(final boolean isVideo) {
		CustomDialogHint.Builder builder = new CustomDialogHint.Builder(this);
		builder.setMessage(getString(R.string.add_delete_choose_camera));
		builder.setTitle(getString(R.string.add_delete_choose_camera));
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setLoadingDialog(true);
				single.execute(new Runnable() {@Override
				public void run() {
					for (int i = 0; i < listData.size(); i++) {
						String enurl = null;
						try {
							// The device path is percent-encoded before it is sent; for example
							// "A:\DIR\a.JPG" becomes "A%3A%5CDIR%5Ca.JPG".
							enurl = URLEncoder.encode(listData.get(i).getFpath(), "ISO-8859-1");
							Log.e("path------",listData.get(i).getFpath()+"  enurl---"+enurl);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							// Only the exact reply "success" counts as deleted. Any other reply,
							// null included, shows the lock toast for that file.
							String ack = NVTKitModel.delFileFromUrl(enurl);
							if (!"success".equals(ack)) {
								runOnUiThread(new Runnable() {@Override
									public void run() {
										toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, getString(R.string.choose_lock));
									}
								});
							}
						} catch (Exception e) {
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isShow = false;
							// The rows are emptied before initAllList(isVideo) queues the fetch
							// that refills them from the device.
							listData.clear();
							mCustomListAdapter.clearCheckedMap();
							showDelteAll.setVisibility(View.GONE);
							back2.setVisibility(View.GONE);
							file_all.setClickable(true);
							button_movie.setClickable(true);
							button_photo.setClickable(true);
							listView.setEnabled(true);
							mCustomListAdapter.noShowCheck();
							mCustomListAdapter.enableItem();
							change_phone.setVisibility(View.VISIBLE);
							tvChoose.setVisibility(View.VISIBLE);
							back.setVisibility(View.VISIBLE);
							tvTitle.setVisibility(View.VISIBLE);
							initAllList(isVideo);
							setLoadingDialog(false);
						}
					});
				}

				});
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				isShow = false;
				showDelteAll.setVisibility(View.GONE);
				back2.setVisibility(View.GONE);
				file_all.setClickable(true);
				button_movie.setClickable(true);
				button_photo.setClickable(true);
				listView.setEnabled(true);
				mCustomListAdapter.noShowCheck();
				mCustomListAdapter.enableItem();
				change_phone.setVisibility(View.VISIBLE);
				tvChoose.setVisibility(View.VISIBLE);
				back.setVisibility(View.VISIBLE);
				tvTitle.setVisibility(View.VISIBLE);
			}
		});
		builder.create().show();
	}

	/**
	 * Deletes the checked items after confirmation. The requests go one by one on the executor and
	 * each failure shows a toast. The UI step then removes the items locally, leaves selection
	 * mode and reloads through onResume.
	 */
	private void deleteChooseData() {
		CustomDialogHint.Builder builder = new CustomDialogHint.Builder(this);
		builder.setMessage(getString(R.string.add_delete_choose_camera));
		builder.setTitle(getString(R.string.add_delete_choose_camera));
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setLoadingDialog(true);
				single.execute(new Runnable() {
					@Override
					public void run() {
						// mCheckedData is read here on the executor while the UI thread still
						// holds it; it is cleared only in the UI step below.
						for (int i = 0; i < mCheckedData.size(); i++) {
							String enurl = null;
							try {
								enurl = URLEncoder.encode(mCheckedData.get(i).getFpath(), "ISO-8859-1");
								Log.e("path------",mCheckedData.get(i).getFpath()+"  enurl---"+enurl);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							try {
								String ack = NVTKitModel.delFileFromUrl(enurl);
								if (!"success".equals(ack)) {
									runOnUiThread(new Runnable() {@Override
									public void run() {
										toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, getString(R.string.choose_lock));
									}
									});
								}
							} catch (Exception e) {
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								isShow = false;
								// The checked items leave listData here, on the UI thread the list
								// reads it on, even those the device refused to delete.
								listData.removeAll(mCheckedData);
								mCheckedData.clear();
								mCustomListAdapter.clearCheckedMap();
								showDelteAll.setVisibility(View.GONE);
								back2.setVisibility(View.GONE);
								file_all.setClickable(true);
								button_movie.setClickable(true);
								button_photo.setClickable(true);
								listView.setEnabled(true);
								mCustomListAdapter.noShowCheck();
								// As after every refill, paixu runs on the adapter before
								// notifyDataSetChanged.
								mCustomListAdapter.paixu();
								mCustomListAdapter.notifyDataSetChanged();
								mCustomListAdapter.enableItem();
								change_phone.setVisibility(View.VISIBLE);
								tvChoose.setVisibility(View.VISIBLE);
								back.setVisibility(View.VISIBLE);
								tvTitle.setVisibility(View.VISIBLE);
								MyApp.isOnPause = false;
								// MyApp.isOnPause is cleared first so that this direct onResume
								// call rebuilds the adapter and reloads the whole list. That
								// reload also resets the tabs to all files.
								onResume();
								setLoadingDialog(false);
							}
						});
					}
				});
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			isShow = false;
			showDelteAll.setVisibility(View.GONE);
			back2.setVisibility(View.GONE);
			file_all.setClickable(true);
			button_movie.setClickable(true);
			button_photo.setClickable(true);
			listView.setEnabled(true);
			mCustomListAdapter.noShowCheck();
			mCustomListAdapter.enableItem();
			change_phone.setVisibility(View.VISIBLE);
			tvChoose.setVisibility(View.VISIBLE);
			back.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
		}
		});
		builder.create().show();
	}
	/**
	 * Deletes everything on the device after confirmation, unless the adapter reports a locked
	 * item. In that case nothing is sent, a toast is shown and selection mode closes.
	 */
	private void deleteAllData() {
		CustomDialogHint.Builder builder = new CustomDialogHint.Builder(this);
		builder.setMessage(R.string.list_delete_all);
		builder.setTitle(R.string.file_delete_all);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setLoadingDialog(true);
				single.execute(new Runnable() {@Override
				public void run() {
					boolean hasLock = mCustomListAdapter.isHasLock();
					if (hasLock) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, getString(R.string.choose_lock));
								isShow = false;
								showDelteAll.setVisibility(View.GONE);
								back2.setVisibility(View.GONE);
								file_all.setClickable(true);
								button_movie.setClickable(true);
								button_photo.setClickable(true);
								listView.setEnabled(true);
								mCustomListAdapter.noShowCheck();
								mCustomListAdapter.enableItem();
								change_phone.setVisibility(View.VISIBLE);
								tvChoose.setVisibility(View.VISIBLE);
								back.setVisibility(View.VISIBLE);
								tvTitle.setVisibility(View.VISIBLE);
								setLoadingDialog(false);
							}
						});
					} else {
						// No reply, or an exception, closes selection mode as the back arrow does,
						// with the error shown.
						Runnable failed = new Runnable() {
							@Override
							public void run() {
								toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, getString(R.string.error_hint));
								back2.performClick();
								setLoadingDialog(false);
							}
						};
						try {
							// Any non-null reply counts as done; it is not compared with
							// "success". A null reply goes to failed.
							String resultString = NVTKitModel.delAllDeviceFile();
							if (resultString != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										isShow = false;
										MyApp.isOnPause = false;
										// onResume runs first and installs a new adapter, so
										// removeAll and the calls after it act on that new
										// adapter. The reload that onResume queues later refills
										// listData from the device.
										onResume();
										mCustomListAdapter.removeAll();
										mCustomListAdapter.notifyDataSetChanged();
										showDelteAll.setVisibility(View.GONE);
										back2.setVisibility(View.GONE);
										file_all.setClickable(true);
										button_movie.setClickable(true);
										button_photo.setClickable(true);
										listView.setEnabled(true);
										mCustomListAdapter.noShowCheck();
										mCustomListAdapter.enableItem();
										change_phone.setVisibility(View.VISIBLE);
										tvChoose.setVisibility(View.VISIBLE);
										back.setVisibility(View.VISIBLE);
										tvTitle.setVisibility(View.VISIBLE);
										setLoadingDialog(false);
									}
								});
							} else {
								runOnUiThread(failed);
							}
						} catch (Exception e) {
							runOnUiThread(failed);
						}
					}
				}
				});
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			isShow = false;
			showDelteAll.setVisibility(View.GONE);
			back2.setVisibility(View.GONE);
			file_all.setClickable(true);
			button_movie.setClickable(true);
			button_photo.setClickable(true);
			listView.setEnabled(true);
			mCustomListAdapter.noShowCheck();
			mCustomListAdapter.enableItem();
			change_phone.setVisibility(View.VISIBLE);
			tvChoose.setVisibility(View.VISIBLE);
			back.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
		}
		});
		builder.create().show();
	}

	/**
	 * Opens ConnectionActivity and finishes this screen.
	 */
	private void toWifi() {
		Intent intent = new Intent();
		intent.setClass(ListActivity.this, ConnectionActivity.class);
		startActivity(intent);
		this.finish();

	}

	/**
	 * Builds psDialog on the first call and only shows it again on later calls, so repeated
	 * disconnect events reuse one dialog. It cannot be cancelled, so its OK button, which goes to
	 * ConnectionActivity, is the only way out.
	 */
	public void backWifi() {
		if (psDialog == null) {
			psDialog = new ProgressDialog(ListActivity.this);
			psDialog.setMessage(getString(R.string.toast_back_introduce));
			psDialog.setCancelable(false);
			psDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							toWifi();
							ListActivity.this.finish();
						}
					});
			// Errors from show, for example while the window is going away, are caught so that the
			// receiver or handler that called this does not fail.
			try {
				psDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				if (!psDialog.isShowing()) {
					psDialog.show();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        Log.e("isOnPause  1",MyApp.isOnPause+"");
		if (!MyApp.isOnPause) {
		setLoadingDialog(true);
		// Each load gets a new adapter, so checked rows and adapter state from before are dropped.
		mCustomListAdapter = new AlbumListAdapter(this, listData, list);
		listView.setAdapter(mCustomListAdapter);
			initScrollListener();
			// sendCmd starts true for each new adapter; the "25" message clears it.
			mCustomListAdapter.sendCmd=true;
			single.execute(new Runnable() {
				@Override
				public void run() {
					// The mode switch is sent to the device only while MyApp.isPlaybackMode is
					// false. After a successful switch the thread waits 1500 ms before the list is
					// requested. When the reply is not "success", no list load starts, so the
					// loading dialog closes and the failure is shown. This runs on the single
					// executor, not on the main thread.
					if (!MyApp.isPlaybackMode) {
						changeResult = NVTKitModel.changeMode(2);
						if ("success".equals(changeResult)) {
							SystemClock.sleep(1500);
							handler.sendEmptyMessage(1);
							MyApp.isPlaybackMode = true;
						} else {
							// setLoadingDialog posts its work to the UI thread itself, so it can
							// be called here on the executor.
							setLoadingDialog(false);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, getString(R.string.mode_change_fail));
								}
							});
						}
					} else {
						handler.sendEmptyMessage(1);
					}
				}
			});
		//初始为全部
		tv_all.setTextColor(Color.parseColor("#03DAF3"));
		tv_video.setTextColor(Color.parseColor("#ffffff"));
		tv_photo.setTextColor(Color.parseColor("#ffffff"));
		file_all.setBackgroundColor(Color.parseColor("#32303d"));
		button_movie.setBackgroundColor(Color.parseColor("#272530"));
		button_photo.setBackgroundColor(Color.parseColor("#272530"));
		ivAll.setImageResource(R.mipmap.allfile);
		ivPhoto.setImageResource(R.mipmap.file_photo);
		ivVideo.setImageResource(R.mipmap.video);

		}
	}

	private void initScrollListener() {
		// The scroll state goes to the adapter on every change. An idle list asks for the rows on
		// screen, and any other state stops the adapter's loading.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mCustomListAdapter.setScrollingState(scrollState);
				if (scrollState == SCROLL_STATE_IDLE) {
					// mVisibleCount holds the number of rows on screen from onScroll,
					// so this loop visits the rows on screen. A first row of 5 and a count of 8
					// covers rows 5 to 12. Both fields start at -1, so the loop body never runs
					// before the first onScroll.
					for (int i = mFirstPosition; i < mFirstPosition + mVisibleCount; i++) {
						mCustomListAdapter.add(i);
					}
				} else {
					mCustomListAdapter.stopLoading();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mFirstPosition = firstVisibleItem;
				mVisibleCount = visibleItemCount;
			}


		});

	}

	/**
	 * super.onBackPressed finishes this activity. MainActivity is then started only when at least
	 * 2000 ms have passed since the last accepted press.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		MyApp.showC = false;
		if (mCustomListAdapter != null) {
			mCustomListAdapter.release();
		}
		long currentTime = System.currentTimeMillis();
		if ((currentTime - lastTimeMillis3) > 2000) {
			lastTimeMillis3 = currentTime;
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onPause() {
		// Marks the screen paused, so the next onResume keeps the current list unless something
		// clears the flag first.
		super.onPause();
		MyApp.isOnPause = true;
		Log.e("isOnPause  1",MyApp.isOnPause+"");
	}

	@Override
	protected void onDestroy() {
		// Undoes each registration made in onCreate and onResume. Queued handler messages are
		// removed so they cannot reach a finished screen. MyApp.isOnPause is cleared so that the
		// next instance loads its list in onResume.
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
		MyApp.isOnPause = false;
		Log.e("onCreat2","onDestory ListActivity");
	}
	/**
	 * Only the DISCONNECTED state of STATE_CHANGE leads anywhere visible: it opens the backWifi
	 * dialog. The other branches only log or read values.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {

			} else if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
				System.out.println("网络状态改变");
				// The network state is read from the EXTRA_NETWORK_INFO parcelable that comes with
				// STATE_CHANGE.
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
					backWifi();
				} else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					wifiInfo.getSSID();
				}
			} else if (intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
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
	 * Both paths are made canonical, which resolves ".." and symbolic links, and the target must
	 * start with the base plus a separator. With dir "/sdcard/photo", "../x.JPG" resolves to
	 * "/sdcard/x.JPG" and is refused, and "/sdcard/photo2/a" is refused because of the separator.
	 * An IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, File file) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes a device thumbnail into the thumbnail directory and returns it, or returns null.
	 * checkThumbnailGetAble first sends the cmd=4001 request. If its reply contains "xml", the
	 * bare URL is fetched; otherwise the cmd=4001 request is sent again and its body is decoded as
	 * the image.
	 */
	public Bitmap downloadBitmap(String url, String name) {
		File f = new File(Util.local_thumbnail_path, name);
		if (!isInsideDir(Util.local_thumbnail_path, f)) {
			return null;
		}
		if (checkThumbnailGetAble(url)) {
			HttpURLConnection urlConnection = null;
			Bitmap bitmap = null;
			try {
				URL uri = new URL(url);
				urlConnection = (HttpURLConnection) uri.openConnection();
				int statusCode = urlConnection.getResponseCode();
				// Any status other than 200 returns null without creating the file.
				if (statusCode != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream inputStream = urlConnection.getInputStream();
				if (inputStream != null) {
					bitmap = BitmapFactory.decodeStream(inputStream);
					FileOutputStream fOut = new FileOutputStream(f);
					// If decodeStream returns null, compress throws, the catch returns null and an
					// empty file is left. The next list load deletes empty thumbnails and marks
					// that row as not downloaded.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
					fOut.close();
				}
				return bitmap;
			} catch (Exception e) {
				urlConnection.disconnect();
				Log.e("ImageDownloader", "Error downloading image from " + url);
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return null;
		} else {
			HttpGet httpget = new HttpGet(url + "?custom=1&cmd=4001");
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			try {
				response = client.execute(httpget);
				HttpEntity resEntityGet = response.getEntity();
				InputStream instream = resEntityGet.getContent();
				FileOutputStream fOut = new FileOutputStream(f);
				Bitmap bitmap;
				if (instream != null) {
					bitmap = BitmapFactory.decodeStream(instream);
					try {
						// A failure to compress is dropped here, and the decoded bitmap is
						// returned, or null if decoding failed.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					} catch (Exception e) {
					}
					fOut.flush();
					fOut.close();
					return bitmap;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Sends url plus "?custom=1&cmd=4001" and reads the whole reply as UTF-8. The result is true
	 * only when the reply contains "xml"; an IOException gives false.
	 */
	private boolean checkThumbnailGetAble(String url) {
		HttpGet httpget = new HttpGet(url + "?custom=1&cmd=4001");
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		String reply = "";
		boolean isXml = false;
		try {
			response = client.execute(httpget);
			HttpEntity entity = response.getEntity();
			reply = EntityUtils.toString(entity, "UTF-8");
			if (reply.contains("xml")) {
				isXml = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isXml;
	}

	/**
	 * Loads every device file. The Runnable is handed to the adapter, and its UI changes are
	 * wrapped in runOnUiThread, so they land on the main thread whichever thread runs it.
	 * Exceptions from queuing are only printed.
	 */
	private void initAllFile() {
		try {
			mCustomListAdapter.add(new Runnable() {
				@Override
				public void run() {
					ArrayList<FileItem> fileItemList = null;
					ParseResult result = MyNVTIK.getFileList();
					// A null result or null item list leaves listMockData empty, so the screen
					// shows an empty list.
					if (result != null) {
						fileItemList = result.getFileItemList();
					}
					ArrayList<ListItem> listMockData = new ArrayList<ListItem>();
					if (fileItemList != null) {
						for (int i = 0; i < result.getFileItemList().size(); i++) {
							ListItem newsData = new ListItem();
							String url = result.getFileItemList().get(i).FPATH;
							fileUrl = url.replace("A:", "http://" + Util.getDeciceIP());
							fileUrl = fileUrl.replace("\\", "/");
							newsData.setUrl(fileUrl);
							newsData.setName(result.getFileItemList().get(i).NAME);
							newsData.setFpath(result.getFileItemList().get(i).FPATH);
							newsData.setTime(result.getFileItemList().get(i).TIME);
							newsData.setSize(result.getFileItemList().get(i).SIZE);
							newsData.setTimeCode(result.getFileItemList().get(i).TIMECODE);
							newsData.setAttr(result.getFileItemList().get(i).ATTR);
							newsData.setIsChoose(false);
							// Inserting at index 0 reverses the device order: items a, b, c are
							// shown as c, b, a.
							listMockData.add(0, newsData);
						}
					}
					Log.e("视频详细信息", list.toString());
					// A cached thumbnail counts only when it is non-empty. An empty file is
					// deleted, but only if it lies inside the thumbnail directory, and the row is
					// marked as not downloaded.
					for (int i = 0; i < listMockData.size(); i++) {
						File file = new File(Util.local_thumbnail_path + "/" + listMockData.get(i).getName());
						ListItem entity = listMockData.get(i);
						if (file.exists()) {
							if (file.length() == 0) {
								entity.setImageDownload(false);
								if (isInsideDir(Util.local_thumbnail_path, file)) {
									file.delete();
								}
							} else {
								entity.setImageDownload(true);
							}
						} else {
							entity.setImageDownload(false);
						}
					}

					runOnUiThread(new Runnable() {@Override
					public void run() {
						// In all-files mode isPhoto is false, so the movie tab background gets
						// alpha 255 and the photo tab 100.
						if (isPhoto) {
							button_photo.getBackground().setAlpha(255);
							button_movie.getBackground().setAlpha(100);
						} else {
							button_photo.getBackground().setAlpha(100);
							button_movie.getBackground().setAlpha(255);
						}
						// The rows are refilled here, on the UI thread the ListView reads them on.
						listData.clear();
						listData.addAll(listMockData);
						mCustomListAdapter.paixu();
						// The listener is set again on each load, so mCheckedData always follows
						// the current adapter's checked items.
						mCustomListAdapter.setOnCheckedDataListener(new AlbumListAdapter.OnCheckedDataListener() {@Override
						public void checkedData(List<ListItem> data) {
							if (data != null) {
								mCheckedData = data;
							}
						}
						});
						mCustomListAdapter.notifyDataSetChanged();
						setLoadingDialog(false);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								// Taps do nothing while hintDownMenu or selection mode is set.
								// Names matching "JPG" open GalleryActivity with the row position;
								// others open SuperVideoDetailsActivity. A downloaded copy in the
								// local photo or movie directory is used as "url" when present,
								// otherwise the device URL.
								if (!hintDownMenu) {
									ListItem newsData = (ListItem) listView.getItemAtPosition(position);
									if (!isShow) {
										Log.e("ListActivity","seName : "+newsData.getName());
										Log.e("ListActivity","setUrl : "+newsData.getUrl());
										Log.e("ListActivity","setFpath : "+newsData.getFpath());
										Log.e("ListActivity","setTime : "+newsData.getTime());
										Log.e("ListActivity","setTimeCode : "+newsData.getTimeCode());
										Log.e("ListActivity","attr : "+newsData.getAttr());
										if (Util.isContainExactWord(newsData.getName(), "JPG")) {
											File file = new File(Util.local_photo_path + "/" + newsData.getName());
											Intent intent = new Intent(ListActivity.this, GalleryActivity.class);
											Bundle bundle = new Bundle();
											bundle.putString("name", newsData.getName());
											bundle.putString("path", newsData.getFpath());
											bundle.putString("type", "list");
											if (file.exists()) {
												bundle.putString("url", Util.local_photo_path + "/" + newsData.getName());}
											else {bundle.putString("url", newsData.getUrl());}
											bundle.putInt("position", position);
											intent.putExtras(bundle);
											startActivity(intent);
										}else {
											File file = new File(Util.local_movie_path + "/" + newsData.getName());
											Intent intent = new Intent(ListActivity.this, SuperVideoDetailsActivity.class);
											Bundle bundle = new Bundle();
											bundle.putString("name", newsData.getName());
											bundle.putString("path", newsData.getFpath().toString());
											bundle.putString("attr", newsData.getAttr().toString());
											bundle.putString("size", newsData.getSize().toString());
											bundle.putString("type", "list");
											if (file.exists()) {
												bundle.putString("url", Util.local_movie_path + "/" + newsData.getName());
											} else {
												bundle.putString("url", newsData.getUrl());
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
			e.printStackTrace();
		}
	}

	/**
	 * Always posts to the UI thread, so the executor can call it. Opening while already loading
	 * does nothing. Closing also dismisses pausedialog, and exceptions from show or dismiss are
	 * dropped.
	 */
	private void setLoadingDialog(final boolean isOpen) {
		runOnUiThread(new Runnable() {@Override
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
			}

		}
		});
	}

	/**
	 * Lets code holding this activity finish it.
	 */
	public void cancelFinsh() {
		finish();
	}

	/**
	 * AsyncTask taking a URL and a file name. It appends to the file in the photo or movie
	 * directory, resuming from its current length, while the progress dialog with id
	 * progress_bar_type is shown.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		private String fileName;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		/**
		 * Deletes the partly written file for fileName, but only when it resolves inside its photo
		 * or movie directory.
		 */
		public void deleteFile() {
			if (Util.isContainExactWord(fileName, "JPG")) {
				File f = new File(Util.local_photo_path + "/" + fileName);
				if (f.exists() && isInsideDir(Util.local_photo_path, f)) {
					f.delete();
				}
			} else {
				File f = new File(Util.local_movie_path + "/" + fileName);
				if (f.exists() && isInsideDir(Util.local_movie_path, f)) {
					f.delete();
				}
			}
		}

		protected String doInBackground(String... f_url) {
			int count;
			try {
				String file_name = f_url[1];
				this.fileName = file_name;

				@SuppressWarnings("resource")
				URL url = new URL(f_url[0]);
				URLConnection connection = url.openConnection();
				String path = null;
				String dir;
				if (Util.isContainExactWord(file_name, "JPG")) {
					dir = Util.local_photo_path;
				} else {
					dir = Util.local_movie_path;
				}
				path = dir + "/" + file_name;
				File fileThatExists = new File(path);
				// A name that escapes the target directory ends the work through the catch below,
				// before any connection or file is opened.
				if (!isInsideDir(dir, fileThatExists)) {
					throw new IOException("Invalid file name: " + file_name);
				}
				// Append mode goes with the Range header below: the server is asked for bytes from
				// the current length on, and the new bytes are written after the existing ones.
				OutputStream output = new FileOutputStream(path, true);
				connection.setRequestProperty("Range", "bytes=" + fileThatExists.length() + "-");
				connection.connect();
				int lenghtOfFile = connection.getContentLength();
				InputStream input = new BufferedInputStream(connection.getInputStream());
				byte data[] = new byte[1024];
				long total = 0;
				total += fileThatExists.length();
				int progress = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
					// The logged value counts existing bytes plus the reply length. With 1000
					// bytes on disk and a reply of 3000, having read 1500 gives total 2500 and
					// 2500*100/4000 = 62.
					if (progress < ((int) ((total * 100) / (lenghtOfFile + fileThatExists.length())))) {
						progress = ((int) ((total * 100) / (lenghtOfFile + fileThatExists.length())));
						Log.e("progress", progress + "");
					}
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				Log.e("Error: ", "" + e.getMessage());
			}

			return null;
		}

		/**
		 * Runs on the UI thread with the percentage from publishProgress; pDialog comes from
		 * onCreateDialog.
		 */
		protected void onProgressUpdate(String... progress) {
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String file_url) {
			dismissDialog(progress_bar_type);
			toastComon.ToastShow(ListActivity.this, Toast.LENGTH_SHORT, R.string.toast_download_success);
			isPause = false;

		}

	}

	/**
	 * Like initAllFile, but with isPhoto true only names matching "JPG" are kept, and with false
	 * only the others. list is cleared first, and exceptions from queuing are dropped.
	 */
	private void initAllList(final boolean isPhoto) {
		try {
			mCustomListAdapter.add(new Runnable() {
				@Override
				public void run() {
					ParseResult result = MyNVTIK.getFileList();
					ArrayList<ListItem> listMockData = new ArrayList<ListItem>();
					list.clear();
					if (result != null) {
						if (result.getFileItemList() != null) {
							for (int i = 0; i < result.getFileItemList().size(); i++) {
								if (isPhoto) {
									ListItem newsData = new ListItem();
									if (Util.isContainExactWord(result.getFileItemList().get(i).NAME, "JPG")) {
										String url = result.getFileItemList().get(i).FPATH;
										fileUrl = url.replace("A:", "http://" + Util.getDeciceIP());
										fileUrl = fileUrl.replace("\\", "/");
										newsData.setUrl(fileUrl);
										newsData.setName(result.getFileItemList().get(i).NAME);
										newsData.setFpath(result.getFileItemList().get(i).FPATH);
										newsData.setTime(result.getFileItemList().get(i).TIME);
										newsData.setSize(result.getFileItemList().get(i).SIZE);
										newsData.setAttr(result.getFileItemList().get(i).ATTR);
										listMockData.add(0, newsData);
									}
								} else {
									ListItem newsData = new ListItem();
									if (!Util.isContainExactWord(result.getFileItemList().get(i).NAME, "JPG")) {
										String url = result.getFileItemList().get(i).FPATH;
										fileUrl = url.replace("A:", "http://" + Util.getDeciceIP());
										fileUrl = fileUrl.replace("\\", "/");
										newsData.setUrl(fileUrl);
										newsData.setName(result.getFileItemList().get(i).NAME);
										newsData.setFpath(result.getFileItemList().get(i).FPATH);
										newsData.setTime(result.getFileItemList().get(i).TIME);
										newsData.setSize(result.getFileItemList().get(i).SIZE);
										newsData.setAttr(result.getFileItemList().get(i).ATTR);
										listMockData.add(0, newsData);
									}
								}
							}
						}
					}
					for (int i = 0; i < listMockData.size(); i++) {
						File file = new File(Util.local_thumbnail_path + "/" + listMockData.get(i).getName());
						ListItem entity = listMockData.get(i);
						if (file.exists()) {
							if (file.length() == 0) {
								entity.setImageDownload(false);
								if (isInsideDir(Util.local_thumbnail_path, file)) {
									file.delete();
								}
							} else {
								entity.setImageDownload(true);
							}
						} else {
							entity.setImageDownload(false);
						}
					}
					runOnUiThread(new Runnable() {@Override
					public void run() {
						// This hides the loadingPanel view in the layout. setLoadingDialog closes the
						// CustomDialog separately below.
						setLoading(false);
						if (isPhoto) {
							button_photo.getBackground().setAlpha(255);
							button_movie.getBackground().setAlpha(100);
						} else {
							button_photo.getBackground().setAlpha(100);
							button_movie.getBackground().setAlpha(255);
						}
						// The rows are refilled here, on the UI thread the ListView reads them on.
						listData.clear();
						listData.addAll(listMockData);
						mCustomListAdapter.paixu();
						mCustomListAdapter.setOnCheckedDataListener(new AlbumListAdapter.OnCheckedDataListener() {@Override
						public void checkedData(List<ListItem> data) {
							if (data != null) {
								mCheckedData = data;
							}
						}
						});
						mCustomListAdapter.notifyDataSetChanged();
						setLoadingDialog(false);
						// In photo mode every tap opens GalleryActivity. Otherwise the name
						// decides between the gallery and the video screen, with the same
						// local-copy rule for "url".
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								ListItem newsData = (ListItem) listView.getItemAtPosition(position);
								if (isPhoto) {
									File file = new File(Util.local_photo_path + "/" + newsData.getName());
									Intent intent = new Intent(ListActivity.this, GalleryActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("name", newsData.getName());
									bundle.putString("path", newsData.getFpath());
									bundle.putString("type", "list");
									if (file.exists()) {
										bundle.putString("url", Util.local_photo_path + "/" + newsData.getName());
									} else {
										bundle.putString("url", newsData.getUrl());
									}
									bundle.putInt("position", position);
									intent.putExtras(bundle);
									startActivity(intent);
								} else {
									if (Util.isContainExactWord(newsData.getName(), "JPG")) {
										File file = new File(Util.local_photo_path + "/" + newsData.getName());
										Intent intent = new Intent(ListActivity.this, GalleryActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("name", newsData.getName());
										bundle.putString("path", newsData.getFpath());
										bundle.putString("type", "list");
										if (file.exists()) {
											bundle.putString("url", Util.local_photo_path + "/" + newsData.getName());
										} else {
											bundle.putString("url", newsData.getUrl());
										}
										bundle.putInt("position", position);
										intent.putExtras(bundle);
										startActivity(intent);
									} else {
										File file = new File(Util.local_movie_path + "/" + newsData.getName());
										Intent intent = new Intent(ListActivity.this, SuperVideoDetailsActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("path", newsData.getFpath().toString());
										Log.e("传过去的path", newsData.getFpath().toString());
										bundle.putString("name", newsData.getName());
										bundle.putString("attr", newsData.getAttr().toString());
										bundle.putString("type", "list");
										bundle.putString("size", newsData.getSize().toString());
										if (file.exists()) {
											bundle.putString("url", Util.local_movie_path + "/" + newsData.getName());
										} else {
											bundle.putString("url", newsData.getUrl());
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
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case progress_bar_type: // 我们设置声明为progress_bar_type的进度条
				pDialog = new ProgressDialog(this);
				pDialog.setTitle(getString(R.string.file_file_dow));
				pDialog.setMessage(getString(R.string.file_downloading));
				pDialog.setIndeterminate(false);
				pDialog.setMax(100);
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pDialog.setCancelable(false);
				pDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Cancel stops downloadFileFromURL, deletes cancleFile and closes
								// the dialog.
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
	 * Switches the layout's loadingPanel view between VISIBLE and GONE.
	 */
	private void setLoading(boolean isLoading) {
		if (isLoading) {
			findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.loadingPanel).setVisibility(View.GONE);
		}
	}

}
