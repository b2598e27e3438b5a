/*
 * Shows one photo or video item, described by the launching intent's extras, and lets the user
 * download, share or delete it. A url containing "http" is treated as remote: the image loader
 * fetches it and a download button is offered. Any other url is decoded as a local file and a
 * share button is offered. A download passes a free-space check and a confirm dialog, then
 * DownloadFileFromURL appends to the target file, shows progress in the dialog built by
 * onCreateDialog, and finally compares the file's formatted size with the expected one. The click
 * handler, the task and the dialog's cancel button share cancleFile, downloadFileFromURL and
 * dialog, so these are set before the task starts.
 */
package com.tortetec.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryActivity extends BaseActivity {
	private static final String TAG = "GalleryActivity";
	private TextView photoNameTextView;
	private ImageView ivDelete;
	private ImageView ivDownload;
	private ImageView ivShare;
	private ImageView back_photo;
	/**
	 * name, url, path, type and size come from the extras; videoSize is size formatted for display
	 * and is the expected value in the final download check.
	 */
	String name, url, path, type, size, videoSize;
	int position;
	private ProgressDialog pDialog;
	/**
	 * Id passed to showDialog; onCreateDialog builds the progress dialog only for this id.
	 */
	public static final int progress_bar_type = 0;
	private DownloadFileFromURL downloadFileFromURL;
	private ToastComon toastComon;
	/**
	 * Target file of the current download, set in the confirm handler before the task runs; the
	 * cancel button, the task's catch block and a failed size check all delete it.
	 */
	private File cancleFile;

	private ProgressDialog pausedialog;
	private boolean isLoading = false;
	private CommonDialog dialog;

	/**
	 * Set only by sendHeartBeat; onDestroy cancels it when it was started.
	 */
	private Timer heartTimer;
	/**
	 * Runs on a new thread so the device calls don't block onCreate; the 9983 command is sent only
	 * when devHeartBeat returns non-null.
	 */
	private void jungleHeartBeat() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ret = NVTKitModel.devHeartBeat();
				if (ret != null) {
					Log.e(TAG, "发送9983");
					NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=9983");
				}
			}
		}).start();
	}

	/**
	 * Sends the same 9983 command at once, then every 60000 ms, on the timer's own thread until
	 * the timer is cancelled.
	 */
	private void sendHeartBeat() {
		heartTimer = new Timer();
		heartTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=9983");
			}
		}, 0, 60000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		toastComon = ToastComon.createToastConfig();
		EventBus.getDefault().register(this);
		jungleHeartBeat();

		photoNameTextView = findViewById(R.id.photo_name);
		ivDelete = findViewById(R.id.delete_photo);
		ivDownload = findViewById(R.id.download_photo);
		ivShare = findViewById(R.id.share_photo);
		back_photo = findViewById(R.id.back_photo);
		Log.e("语言", Locale.getDefault().toString());
		back_photo.setImageResource(R.mipmap.back);

		Bundle bundle = this.getIntent().getExtras(); // 获得Bundle

		name = bundle.getString("name");
		url = bundle.getString("url");
		path = bundle.getString("path");

		size = bundle.getString("size");
		// size must be a decimal byte count: Long.valueOf throws NumberFormatException on null or
		// other text, which ends onCreate.
		videoSize = Formatter.formatFileSize(MyApp.context, Long.valueOf(size));

		if (name != null) {
			photoNameTextView.setText(name);
		}
		Log.e("url-------", url);

		position = bundle.getInt("position");
		type = bundle.getString("type");

		ImageView imageView = this.findViewById(R.id.imageView1);
		initClick();
		//网络请求
		if (Util.isContainExactWord(url, "http")) {
			ivShare.setVisibility(View.GONE);
			ivDownload.setVisibility(View.VISIBLE);
			MyApp.imageLoader.displayImage(url, imageView);

		} else {
			File file = new File(Util.local_photo_path);
			String[] photoNames = file.list();
			ivDownload.setVisibility(View.GONE);
			ivShare.setVisibility(View.VISIBLE);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			int width = getWindowManager().getDefaultDisplay().getWidth();

			if (opts.outWidth > width) {
				int widthRatio = opts.outWidth / width;
			}
			opts.inJustDecodeBounds = false;
			// The bitmap is decoded at reduced scale, and BitmapFactory rounds inSampleSize down
			// to a power of two, so 3 acts as 2: a 4000x3000 photo decodes at 2000x1500.
			opts.inSampleSize = 3;
			Bitmap photo = BitmapFactory.decodeFile(url, opts);
			imageView.setImageBitmap(photo);
			imageView.setLongClickable(true);
		}

	}

	/**
	 * Reached through showDialog(progress_bar_type) in the task's onPreExecute. It stores the
	 * dialog in the field the task updates, and a max of 100 lets published percentages go
	 * straight to setProgress. Other ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case progress_bar_type: // we set this to 0
			dialog = new CommonDialog(this);
			dialog.setMessage(name);
			dialog.setTitle(R.string.dowload_title);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(100);
			dialog.setOnClickCancel(new CommonDialog.MyOnClickListener() {

				@Override
				public void MyOnclick() {
					// The partial file is deleted after cancelling; otherwise a retry would be
					// refused by the confirm handler because the file already exists.
					downloadFileFromURL.cancel(true);
					cancleFile.delete();
					dialog.dismiss();
				}
			});
			dialog.show();
			return dialog;
		default:
			return null;
		}
	}

	/**
	 * Params are (source url, file name); progress values are percent strings, and the result is
	 * always null.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		private String fileName;

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
			dialog.setProgress(0);
		}

		/**
		 * Deletes the downloaded file from the folder chosen by the same "JPG" rule that
		 * doInBackground uses.
		 */
		public void deleteFile() {
			if (Util.isContainExactWord(fileName, "JPG")) {
				File file = new File(Util.local_photo_path + "/" + fileName);
				if (file.exists()) {
					file.delete();
				}
			} else {
				File file = new File(Util.local_movie_path + "/" + fileName);
				if (file.exists()) {
					file.delete();
				}
			}
		}

		/**
		 * Downloading file in background thread
		 */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			OutputStream output = null;
			InputStream input = null;
			try {
				String fileName = f_url[1];
				this.fileName = fileName;
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				String filePath;
				String folder;
				if (Util.isContainExactWord(fileName, "JPG")) {
					folder = Util.local_photo_path;
				} else {
					folder = Util.local_movie_path;
				}
				// Names that resolve outside the folder, such as "../x.JPG", are rejected before
				// any file is opened.
				if (!isInsideFolder(folder, fileName)) {
					throw new IOException("Invalid file name: " + fileName);
				}
				filePath = folder + "/" + fileName;
				File file = new File(filePath);
				// Append mode keeps existing bytes, and the Range header asks only for what
				// follows them: with 500 bytes present it sends "bytes=500-".
				output = new FileOutputStream(filePath, true);
				long myFileSize = file.length();
				conection.setRequestProperty("Range", "bytes=" + myFileSize + "-");
				conection.connect();
				// For a ranged reply this is the remaining byte count, and it is -1 when the
				// server sends no length.
				int lenghtOfFile = conection.getContentLength();

				// download the file
				input = new BufferedInputStream(conection.getInputStream());
				byte data[] = new byte[1024];
				long total = 0 + file.length();
				int lastProgress = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					// Percent of bytes received against the reported length: with an empty start,
					// 512 of 2048 bytes publishes "25".
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
					long percent = total * 100 / (lenghtOfFile + file.length());
					// lastProgress limits the log to one line per whole-percent rise.
					if (lastProgress < (int) percent) {
						lastProgress = (int) percent;
						Log.e("progress", percent + "");
					}
				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
				// size check below doesn't run for a failed download.
				Log.e("Error: ", "" + e.getMessage());
				dialog.dismiss();
				cancleFile.delete();
				downloadFileFromURL.cancel(true);

				// The toast is chosen by matching the exception text, and shown on the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (e.toString().contains("No space left on device")) {
							toastComon.ToastShow(MyApp.context, Toast.LENGTH_SHORT, MyApp.context.getString(R.string.not_enough_space));
						} else if (e.toString().contains("thread interrupted")) {
							toastComon.ToastShow(MyApp.context, Toast.LENGTH_SHORT, MyApp.context.getString(R.string.dowload_interrupted));
						} else {
							toastComon.ToastShow(MyApp.context, Toast.LENGTH_SHORT, MyApp.context.getString(R.string.muti_dowload_excepyion));
						}
					}
				});
			} finally {
				// Closes what a failure left open; a second close after success does nothing.
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (IOException ignored) {
				}
			}

			return null;
		}

		/**
		 * Updating progress bar
		 */
		@Override
		protected void onProgressUpdate(String... progress) {
			// Runs on the main thread; progress[0] is the integer percent string built in
			// doInBackground.
			dialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task check the downloaded size
		 **/
		@Override
		protected void onPostExecute(String file_url) {
			try {
				// For a regular file, available() on a fresh stream is its whole length, read as
				// an int.
				FileInputStream fileInputStream = new FileInputStream(cancleFile);
				int length = fileInputStream.available();
				fileInputStream.close();
				String cancleSize = Formatter.formatFileSize(MyApp.context, length);
				// The formatted strings are compared, not byte counts, so sizes that round to the
				// same text count as a match. On a match, "success" is posted on EventBus and the
				// screen closes; otherwise the file is deleted and an error toast is shown.
				if (videoSize.equals(cancleSize)) {
					toastComon.ToastShow(MyApp.context, Toast.LENGTH_SHORT, getString(R.string.toast_download_success));
					EventBus.getDefault().post("success");
					finish();
				} else {
					dialog.dismiss();
					cancleFile.delete();
					downloadFileFromURL.cancel(true);
					toastComon.ToastShow(MyApp.context, Toast.LENGTH_SHORT,getString(R.string.muti_dowload_excepyion));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Both the folder and folder/fileName are made canonical, which resolves ".." and symlinks.
	 * The file must then start with the folder path plus a separator and be longer than that
	 * prefix. Example: folder "/sd/photo" with name "../x" gives "/sd/x" and fails, and an empty
	 * name gives the folder itself and fails the length test. A null name or an IOException
	 * returns false.
	 */
	private static boolean isInsideFolder(String folder, String fileName) {
		if (fileName == null) {
			return false;
		}
		try {
			String dirPath = new File(folder + "/").getCanonicalPath();
			String filePath = new File(folder + "/" + fileName).getCanonicalPath();
			// The trailing separator keeps "/sd/photo2/x" from passing as inside "/sd/photo".
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.startsWith(prefix) && filePath.length() > prefix.length();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * EventBus delivers String events here on the main thread; only "22" closes the screen, and
	 * the "success" and "delete" strings this class posts itself are ignored.
	 */
	public void onEventMainThread(String cmd) {
		Log.e("现象2", cmd + "--");
		if ("22".equals(cmd)) {
			this.finish();
		}
	}

	private void initClick() {
		ivDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "剩余空间:"+ Formatter.formatFileSize(MyApp.context, Util.getAvailableInternalMemorySize()));
				Log.e(TAG, "下载所需空间:"+ Formatter.formatFileSize(MyApp.context, Long.valueOf(size)));
				/* 获取内置SD卡剩余空间 */
				if(Long.valueOf(size)>= Util.getAvailableInternalMemorySize()){
					toastComon.ToastShow(MyApp.context, Toast.LENGTH_SHORT, getString(R.string.not_enough_space));
					return;
				}
				CustomDialogHint.Builder builder = new CustomDialogHint.Builder(GalleryActivity.this);
				builder.setMessage(R.string.dowload_message);
				builder.setTitle(R.string.dowload_title);
				builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The folder the task writes to: photo for "JPG" names, else movie.
						String folder = Util.isContainExactWord(name, "JPG") ? Util.local_photo_path : Util.local_movie_path;
						// The same folder check as the task, done before cancleFile is set, so a
						// name that leaves the folder never starts a download.
						if (!isInsideFolder(folder, name)) {
							toastComon.ToastShow(MyApp.context, Toast.LENGTH_SHORT, getString(R.string.muti_dowload_excepyion));
							return;
						}
						File file = new File(folder + "/" + name);
						cancleFile = new File(folder + "/" + name);
						// An existing file is never overwritten or resumed from here.
						if (file.exists()) {
							toastComon.ToastShow(MyApp.context, Toast.LENGTH_SHORT, getString(R.string.toast_file_exit));
						} else {
							downloadFileFromURL = new DownloadFileFromURL();
							// The argument order matches f_url[0] (url) and f_url[1] (name) in
							// doInBackground.
							downloadFileFromURL.execute(url, name);
						}
					}

				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
				builder.create().show();
			}
		});

		back_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ivShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Util.isContainExactWord(name, "JPG")) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Util.local_photo_path + "/" + name));
					startActivity(Intent.createChooser(intent, getString(R.string.local_share_photo)));
				} else {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("video/*");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Util.local_movie_path + "/" + name));
					startActivity(Intent.createChooser(intent, getString(R.string.local_share_video)));
				}
			}
		});

		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialogHint.Builder builder = new CustomDialogHint.Builder(GalleryActivity.this);
				builder.setMessage(R.string.delete_message);
				builder.setTitle(R.string.delete_title);
				builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String folder = Util.isContainExactWord(name, "JPG") ? Util.local_photo_path : Util.local_movie_path;
						File file = new File(folder + "/" + name);
						// A "local" file is removed only if its name stays inside its folder
						// (photo for "JPG" names, else movie). The screen closes either way.
						if ("local".equals(type)) {
							if (isInsideFolder(folder, name)) {
								file.delete();
							}
							finish();
						} else {
							// The device call runs on a new thread. The path is URL-encoded as
							// ISO-8859-1 first, and only a non-null result posts "delete" and
							// closes the screen; otherwise nothing is shown.
							new Thread(new Runnable() {
								@Override
								public void run() {
									String newPath = null;
									try {
										newPath = URLEncoder.encode(path, "ISO-8859-1");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
									String ret = NVTKitModel.delFileFromUrl(newPath);
									if (ret != null) {
										EventBus.getDefault().post("delete");
										finish();
									}
								}
							}).start();
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer exists only if sendHeartBeat ran, hence the null check; unregistering stops
		// EventBus from delivering to the destroyed activity.
		if (heartTimer != null) {
			heartTimer.cancel();
		}
		EventBus.getDefault().unregister(this);
	}
}
