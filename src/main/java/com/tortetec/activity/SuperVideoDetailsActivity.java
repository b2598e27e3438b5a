/*
 * Plays one video, either a file already saved on the phone or one served by a device over HTTP,
 * and lets the user replay, share, delete or download it. onCreate builds the views, then reads
 * intent extras into fields that decide which buttons show and how the player is set up. Player
 * callbacks and the download flow start and stop a heartbeat timer that sends command 9983 to the
 * device at once and then every 60000 ms. Downloads run in an inner AsyncTask that resumes the
 * target file with an HTTP Range request and reports percentages to a progress dialog built in
 * onCreateDialog. A download counts as complete when the formatted size of the file on disk equals
 * the formatted size from the extras.
 */
package com.tortetec.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.adse.xplayer.IXMediaPlayer;
import com.adse.xplayer.XVideoView;
import com.tortetec.CommonDialog;
import com.tortetec.CustomDialogHint;
import com.tortetec.DaZhong.R;
import com.tortetec.MyApp;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.base.BaseActivity;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import com.ypy.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SuperVideoDetailsActivity extends BaseActivity implements View.OnClickListener {
	private String TAG = "SuperVideoDetailsActivity";
	private ImageView ivDow, ivShare, ivDelete;
	private CommonDialog dialog;
	public static final int progress_bar_type = 0; // 进度条类型
	private String url; // 下载地址
	private String path;	// 路径
	private String name; // 视频名称
	/**
	 * Human-readable size built from the "size" extra with Formatter; completion checks compare it
	 * as a string against the formatted length of the downloaded file.
	 */
	private String videoSize; // 大小
	/**
	 * File the current download writes to; set when the download starts and deleted on cancel,
	 * error or size mismatch.
	 */
	private File cancleFile;
	private DownloadFileFromURL downloadFileFromURL;
	private boolean isLive;// 是否是实时视频
	private boolean isExists;// 是否是下载过的视频
	private boolean isLocalFile;
	/**
	 * True from the start of a download until it succeeds or is cancelled; it stops the player's
	 * stop callback from ending the heartbeat, and it makes onPause abandon the download.
	 */
	private boolean isDowloading;
	/**
	 * Raw byte count as a string, parsed with Long.valueOf for the free-space check, so the
	 * download path needs the "size" extra to be present.
	 */
	private String videoByteSize;
	private XVideoView player;
	private String type;
	private String attr;
	private ToastComon toastComon;
	 ExecutorService executorService;

	private Timer heartTimer,closeTimer;

	/**
	 * Runs devHeartBeat on a background thread and starts the periodic heartbeat only when that
	 * call returns a non-null reply.
	 */
	private void jungleHeartBeat() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (NVTKitModel.devHeartBeat() != null) {
					Log.e(TAG, "onCreate发送9983");
					sendHeartBeat();
				}

			}
		}).start();
	}

	/**
	 * Both timers are cancelled first, so only one heartbeat runs and any delayed finish queued by
	 * removeHeartBeat is dropped; a cancelled Timer cannot be rescheduled, so a new one is made on
	 * each call.
	 */
	private void sendHeartBeat() {
		if (heartTimer != null)
			heartTimer.cancel();
		if (closeTimer != null)
			closeTimer.cancel();
		
		heartTimer = new Timer();
		heartTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				Log.e(TAG, "发送9983");
				NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=9983");
			}
		}, 0, 60000);
	}

	/**
	 * Stops the heartbeat and finishes the screen 30000 ms later, unless sendHeartBeat or onPause
	 * cancels closeTimer first.
	 */
	private void removeHeartBeat() {
		Log.e(TAG, "取消发送9983");
		if (heartTimer != null)
			heartTimer.cancel();
		if (closeTimer != null)
			closeTimer.cancel();
		// The finish call runs on the timer's thread 30000 ms later, not on the main thread.
		closeTimer = new Timer();
		closeTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				finish();
			}
		}, 30000);
		
	}

	/**
	 * initView must run before initData, because initData toggles views and initPlayer uses the
	 * player field that initView assigns.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_super_video_layout);
		toastComon=ToastComon.createToastConfig();
		Log.e(TAG, "onCreate");
		initView();
		initData();
	}

	/**
	 * Called from onPause during a download. The file length comes from available() and is
	 * formatted so it can be compared with videoSize; any two lengths that format to the same
	 * string count as complete and the file is kept. If the file is missing, the exception is only
	 * logged and the screen stays open.
	 */
	private void cancelDownload(){
		  try {
			  FileInputStream fis = new FileInputStream(cancleFile);
			  int size = fis.available();
			  fis.close();
			  String allSize=Formatter.formatFileSize(MyApp.context, size);
			// 文件已下载完整则直接退出界面，否则删除文件、取消下载后退出
			if(videoSize.equals(allSize)){
				finish();
			}else{
				  cancleFile.delete();
				  downloadFileFromURL.cancel(true);
				  finish();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	  }

	/**
	 * The "size" extra is formatted only when it is non-empty, so videoSize stays null otherwise.
	 * isExists picks the mode: a saved file shows share and hides download, while a remote file
	 * hides share and the play-location control and shows download.
	 */
	private void initData() {
		executorService=Executors.newSingleThreadExecutor();
		isLive = getIntent().getBooleanExtra("isLive", false);
		Bundle bundle = getIntent().getExtras();
		name = bundle.getString("name");
		videoByteSize = bundle.getString("size");
		if(!TextUtils.isEmpty(videoByteSize)){
			videoSize = Formatter.formatFileSize(MyApp.context, Long.valueOf(videoByteSize));
		}
		isExists = bundle.getBoolean("isExists",false);
		url = bundle.getString("url");
		path=bundle.getString("path");
		attr=bundle.getString("attr");
		type=bundle.getString("type");
		if(isExists){
			isLocalFile = true;
			findViewById(R.id.movie_share).setVisibility(View.VISIBLE);
			findViewById(R.id.movie_dow).setVisibility(View.GONE);
		}else{
			isLocalFile = false;
			findViewById(R.id.movie_share).setVisibility(View.GONE);
			findViewById(R.id.tv_play_location).setVisibility(View.GONE);
			findViewById(R.id.movie_dow).setVisibility(View.VISIBLE);
		}
		initPlayer();
	}

	/**
	 * The download button starts disabled and is enabled only by the player's prepared or error
	 * callback.
	 */
	private void initView() {
		player = findViewById(R.id.view_x_player);
		ivDelete= findViewById(R.id.movie_delete);
		ivDow = findViewById(R.id.movie_dow);
		ivShare = findViewById(R.id.movie_share);
		findViewById(R.id.tv_replay).setOnClickListener(this);
		findViewById(R.id.tv_play_location).setOnClickListener(this);
		findViewById(R.id.tv_play_switch).setOnClickListener(this);
		
		ivDow.setOnClickListener(this);
		ivDow.setEnabled(false);
		ivShare.setOnClickListener(this);
		ivDelete.setOnClickListener(this);
		
	}
	

	/**
	 * Listeners are attached before prepareAsync so that no callback is missed. The error callback
	 * enables download as well, so a video that fails to play can still be downloaded. Completion
	 * closes the screen, onPlay restarts the heartbeat, and onStop ends it unless a download still
	 * needs the device.
	 */
	private void initPlayer() {
		player.init(isLive, isLocalFile);
		player.setOnPreparedListener(new IXMediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(IXMediaPlayer iMediaPlayer) {
				findViewById(R.id.movie_dow).setEnabled(true);
			}
		});
		player.setOnCompletionListener(new IXMediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(IXMediaPlayer iMediaPlayer) {
				finish();
			}
		});
		
		player.setOnStopListener(new XVideoView.OnStopListener() {
			@Override
			public void onStop() {
				if (!isDowloading)
					removeHeartBeat();
			}
		});
		
		player.setOnErrorListener(new IXMediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(IXMediaPlayer iMediaPlayer, int what, int extra) {
				findViewById(R.id.movie_dow).setEnabled(true);
				return false;
			}
		});
		
		player.setOnPlayListener(new XVideoView.OnPlayListener() {
			@Override
			public void onPlay() {
				sendHeartBeat();
			}
		});
		player.setStartOnPrepared(true);
		player.setTitle(name);
		player.setDataSource(url);
		player.prepareAsync();
		Log.e(TAG,"url:"+url);
	}
	@Override
	public void onClick(View v) {

		// Replay resets the player and prepares the same URL again; setStartOnPrepared makes
		// playback start by itself.
		if (v.getId() == R.id.tv_replay) {
			if (player != null){
				player.reset();
				player.setDataSource(url);
				player.prepareAsync();
			}
		} else if (v.getId() == R.id.movie_delete) {
			CustomDialogHint.Builder builder = new CustomDialogHint.Builder(this);
			builder.setMessage(R.string.delete_message);
			builder.setTitle(R.string.delete_title);
			builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							File delFile = new File(Util.local_movie_path
									+ "/" + name);
							// A "local" item is deleted from local_movie_path and the screen
							// closes after 500 ms.
							if("local".equals(type)){
								delFile.delete();  
								// 延时关闭界面
								Timer timer=new Timer();
								timer.schedule(new TimerTask() {
									
									@Override
									public void run() {
										finish();
									}
								}, 500);
							}else{
								// Items with attr "33" are never deleted; the user only sees the
								// file_attr toast.
								if("33".equals(attr)){
									toastComon.ToastShow(SuperVideoDetailsActivity.this, Toast.LENGTH_SHORT, getString(R.string.file_attr));
								}else{
									if (player != null)
										player.reset();
									// The remote path is URL-encoded as ISO-8859-1 and sent to the
									// device's delete call off the main thread. Only a non-null
									// reply posts the "delete" event and closes the screen;
									// exceptions are swallowed, so a failed delete leaves the
									// screen open.
									new Thread(new Runnable() {
										@Override
										public void run() {
											String enurl = null;
											try {
												enurl = URLEncoder.encode(path, "ISO-8859-1");
												Log.e("path------",path+"  enurl---"+enurl);
											} catch (UnsupportedEncodingException e1) {
												e1.printStackTrace();
											}
											try {
												String ack = NVTKitModel.delFileFromUrl(enurl);
												if (ack != null) {
													EventBus.getDefault().post("delete");
													finish();
												}
											} catch (Exception e) {
											}
										}
									}).start();
								}
							}	
						}

					});

			builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		} else if (v.getId() == R.id.movie_dow) {
			// These literals are matched against the Formatter output of the size, so a zero-byte
			// file is refused before any space check.
			if("0 M".equals(videoSize)||"0 B".equals(videoSize)){
				toastComon.ToastShow(this, Toast.LENGTH_SHORT, getString(R.string.bad_file));
				return;
			}
			Log.e(TAG,
					"剩余空间:"
							+ Formatter.formatFileSize(
									MyApp.context,
									Util.getAvailableInternalMemorySize()));
			Log.e(TAG,
					"下载所需空间:"
							+ Formatter.formatFileSize(MyApp.context,
									Long.valueOf(videoByteSize)));
			// The download starts only when the byte size is strictly below the free internal
			// memory. isDowloading is set before the pause so the player's stop callback keeps the
			// heartbeat alive.
			if (Long.valueOf(videoByteSize) < Util.getAvailableInternalMemorySize()) {
				sendHeartBeat();
				isDowloading = true;
				player.pause();
				// Must name the same file the task writes: under local_photo_path for names
				// containing "JPG", else under local_movie_path.
				cancleFile = Util.newFile(name);
				// The task's doInBackground reads index 0 as the URL and index 1 as the file name.
				downloadFileFromURL = new DownloadFileFromURL();
				downloadFileFromURL.execute(url, name);
			} else {
				toastComon.ToastShow(this, Toast.LENGTH_SHORT, getString(R.string.not_enough_space));
			}

		} else if (v.getId() == R.id.movie_share) {
			Intent share_intent = new Intent();
			share_intent.setAction(Intent.ACTION_SEND);// 设置分享行为
			share_intent.setType("video/*"); // 设置分享内容的类型
			Uri uri = Uri.parse("file://" + Util.local_movie_path
					+ "/" + name); // 需要分享的文件
			share_intent.putExtra(Intent.EXTRA_STREAM, uri);
			// 创建分享的Dialog
			share_intent = Intent.createChooser(share_intent,
					getString(R.string.local_share_video));
			startActivity(share_intent);
		}
	}

	/**
	 * Reached through showDialog in onPreExecute; the dialog is kept in a field that the task's
	 * callbacks use. A maximum of 100 matches the percentages the task publishes, and
	 * setCancelable(false) leaves the cancel button as the only way out. That button drops the
	 * partial file and calls removeHeartBeat, which closes the screen 30000 ms later unless a new
	 * heartbeat starts.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case progress_bar_type:
			dialog = new CommonDialog(this);
			dialog.setMessage(name);
			dialog.setTitle(R.string.dowload_title);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(100);
			dialog.setOnClickCancel(new CommonDialog.MyOnClickListener() {

				@Override
				public void MyOnclick() {
					// 关闭网络请求
					downloadFileFromURL.cancel(true);
					cancleFile.delete();
					isDowloading = false;
					dialog.dismiss();
					removeHeartBeat();
				}
			});
			dialog.show();
			return dialog;
		default:
			return null;

		}

	}


	/**
	 * Takes the URL and file name and publishes progress as percentage strings; its result is
	 * always null.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		private String fileName;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// showDialog has to run first, because the dialog field is assigned inside
			// onCreateDialog.
			showDialog(progress_bar_type);
			dialog.setProgress(0);
		}

		@Override
		protected String doInBackground(String... f_url) {
			try {
				fileName = f_url[1];
				URL url = new URL(f_url[0]);
				// 创建连接
				URLConnection conn = url.openConnection();
				String saveFilePath;
				// Names that contain the word "JPG" go to the photo folder; all others go to the
				// movie folder.
				if(Util.isContainExactWord(fileName, "JPG")){
					saveFilePath=Util.local_photo_path+"/" + fileName;
				}else{
					saveFilePath=Util.local_movie_path+"/" + fileName;
				}

				File downLoadFile = new File(saveFilePath);

				// The stream opens in append mode, so bytes already on disk are kept and the Range
				// header resumes after them; for example, 4096 bytes on disk send "bytes=4096-".
				@SuppressWarnings("resource")
				OutputStream output = new FileOutputStream(saveFilePath, true);

				// 文件的起始位置
				long startPosition = downLoadFile.length();
				conn.setRequestProperty("Range", "bytes=" + startPosition + "-");

				// 获取下载文件的总大小
				conn.connect();
				// When the server honours the range, the content length counts only the remaining
				// bytes, so those already on disk are added; -1 means unknown.
				long lengthOfFile = conn.getContentLength() + startPosition;

				// 下载文件
				InputStream input = new BufferedInputStream(conn.getInputStream());
				byte data[] = new byte[1024];

				// total starts at the bytes already on disk so that percentages cover the whole
				// file. With 4096 bytes on disk and 6144 remaining, lengthOfFile is 10240, and
				// after one 1024-byte read total is 5120, which gives 50.
				long total =  downLoadFile.length();
				int count = 0;
				int lastProgress = 0;
				while ((count = input.read(data)) != -1) {
					// The check runs once per 1024-byte chunk, so cancel(true) stops the loop at
					// the next read, and the streams are still flushed and closed.
					if (isCancelled()) {
						break;
					}
					total += count;
					publishProgress("" + (int) ((total * 100) / lengthOfFile));

					// 写入文件
					output.write(data, 0, count);
					// Logs only when the whole-number percentage rises, so there is at most one
					// log line per percent.
					if (lastProgress < (int) ((total * 100) / lengthOfFile)) {
						lastProgress = (int) ((total * 100) / lengthOfFile);
						Log.e(TAG, "progress:" + lastProgress);
					}
				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getMessage());
                 removeHeartBeat();
                 dialog.dismiss();
    			 // The partial file is deleted, so the next attempt starts from zero instead of
    			 // resuming. Cancelling the task also means AsyncTask skips onPostExecute for this
    			 // run.
    			 cancleFile.delete();
    			 downloadFileFromURL.cancel(true);
				 // Toasts need the main thread; this is the task's worker.
				 runOnUiThread(new Runnable() {
					 @Override
					 public void run() {
						 // The toast is chosen by matching text in the exception; anything
						 // unmatched gets the generic download-error message.
						 if(e.toString().contains("No space left on device")){
							 toastComon.ToastShow(MyApp.context, Toast.LENGTH_SHORT, MyApp.context.getString(R.string.not_enough_space));
						 }else if(e.toString().contains("thread interrupted")){
							 toastComon.ToastShow(MyApp.context, Toast.LENGTH_SHORT, MyApp.context.getString(R.string.dowload_interrupted));
						 }else{
							 toastComon.ToastShow(MyApp.context, Toast.LENGTH_SHORT, MyApp.context.getString(R.string.muti_dowload_excepyion));
						 }
					 }
				 });
			}
			return null;
		}

		/**
		 * Runs on the main thread and turns the published percentage string back into an int for
		 * the dialog.
		 */
		protected void onProgressUpdate(String... progress) {
			dialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * Not called when the task was cancelled, because AsyncTask calls onCancelled instead. On
		 * a size match it shows a success toast, posts "success" and closes the screen; on a
		 * mismatch it does the same cleanup as the error path.
		 */
		@Override
		protected void onPostExecute(String file_url) {
			try {
				  FileInputStream fis = new FileInputStream(cancleFile);
				  int size = fis.available();
				  fis.close();
				  String allSize=Formatter.formatFileSize(MyApp.context, size);
				if (videoSize.equals(allSize)) {
					toastComon.ToastShow(SuperVideoDetailsActivity.this, Toast.LENGTH_SHORT, getString(R.string.toast_download_success));
					EventBus.getDefault().post("success");
					isDowloading = false;
					finish();
				} else {
					 removeHeartBeat();
	                 dialog.dismiss();
	    			 cancleFile.delete();
	    			 downloadFileFromURL.cancel(true);
	    			 toastComon.ToastShow(SuperVideoDetailsActivity.this, Toast.LENGTH_SHORT, getString(R.string.muti_dowload_excepyion)); 
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Playback resumes on every return to the foreground, after the layout has been adjusted for
	 * the current orientation.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume"+isDowloading);
		if(player !=null){
			checkScreenOrientation();
			player.play();
		}
	
	}

	/**
	 * Leaving the screen during a download abandons it through cancelDownload. Both timers are
	 * cancelled and set to null, so no heartbeat or delayed finish runs while the screen is in the
	 * background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (player != null && player.isPlaying()) {
			player.pause();
		}
		if(isDowloading){
			cancelDownload();
		}
		if (closeTimer != null) {
			closeTimer.cancel();
			closeTimer = null;
		}
		if (heartTimer != null) {
			heartTimer.cancel();
			heartTimer = null;
		}
		Log.e(TAG, "onPause");
	}
	
	/**
	 * Landscape hides all three action buttons.
	 */
	@Override
	public void onLandscapeOrientation() {
		super.onLandscapeOrientation();
		if (player != null) {
			player.onLandscapeOrientation();
		}	
		ivDow.setVisibility(View.GONE);	
		ivShare.setVisibility(View.GONE);
		ivDelete.setVisibility(View.GONE);
	}
	
	/**
	 * Portrait brings back either share or download, depending on whether the file is local;
	 * delete is shown in both cases.
	 */
	@Override
	public void onPortraitOrientation() {
		super.onPortraitOrientation();
		if (player != null) {
			player.onPortraitOrientation();
		}
		if(isLocalFile){
			ivDow.setVisibility(View.GONE);	
			ivShare.setVisibility(View.VISIBLE);
			ivDelete.setVisibility(View.VISIBLE);
		}else{
			ivDow.setVisibility(View.VISIBLE);	
			ivShare.setVisibility(View.GONE);
			ivDelete.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * The player field is set to null after release, so the null checks in onBackPressed and the
	 * orientation callbacks skip it from then on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(player !=null){
			player.release();
			player=null;
		}
		executorService.shutdownNow();
		Log.e(TAG, "onDestroy");
	}

	@Override
	public void onBackPressed() {
		if (player != null && player.onBackPressed())
			return;

		super.onBackPressed();
	}
	
}
