/*
 * Shows one photo or video entry passed in the launching Intent and lets the user delete, share or
 * download it. onCreate reads the extras: a url that Util.isContainExactWord matches to "http" is
 * treated as a device file with a download button, and any other url as a local file decoded from
 * disk with a share button. Downloads run through the inner DownloadFileFromURL task, which fills
 * the CommonDialog built in onCreateDialog and closes the screen on success. A heartbeat thread
 * and timer talk to the device while the screen exists, and plain-string EventBus posts link it to
 * other screens.
 */
package com.tortetec.DaZhong;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetec.CommonDialog;
import com.tortetec.CustomDialogHint;
import com.tortetec.MyApp;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import com.ypy.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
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

public class GalleryActivity extends Activity {
    private static final String TAG = "GalleryActivity";
    private ImageView back_photo;
    private TextView photoNameTextView;
    private ImageView ivDelete;
    private ImageView ivDownload;
    private ImageView ivShare;
    /**
     * Values copied from the Intent extras in onCreate; name also picks the target folder ("JPG"
     * names go to the photo folder) and becomes the progress dialog's message.
     */
    String name;
    String url;
    String type;
    String path;
    int position;
    /**
     * Id given to showDialog so that onCreateDialog builds the download progress dialog; any other
     * id makes onCreateDialog return null.
     */
    public static final int progress_bar_type = 0;

    /**
     * Repeating timer created by sendHeartBeat and cancelled in onDestroy; it stays null if the
     * first heartbeat returned null.
     */
    private Timer heartTimer;
    private ToastComon mToastComon;
    private ProgressDialog pausedialog;
    /**
     * Guards setLoading so that repeated open calls show only one pausedialog until a close call
     * clears it.
     */
    private boolean isLoading = false;
    /**
     * Progress dialog built in onCreateDialog and driven by the download task; it is null until
     * the first showDialog(progress_bar_type) call.
     */
    private CommonDialog dialog;
    private DownloadFileFromURL downloadFileFromURL;
    /**
     * Target file of the latest download; the progress dialog's cancel deletes it so no partial
     * file is left behind.
     */
    private File cancleFile;
    private ProgressDialog pDialog;

    // 心跳机制
    private void jungleHeartBeat() {
        // The device call runs off the main thread; only a non-null reply starts the periodic
        // timer, so a null reply sends no further beats.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = NVTKitModel.devHeartBeat();
                if (result != null) {
                    sendHeartBeat();
                }
            }
        }).start();
    }

    /**
     * Both paths are resolved canonically, so "." and ".." segments and symbolic links are
     * followed before the prefix test. The added trailing separator stops a folder such as
     * /a/photo from matching /a/photos/x. For example, the name "../x.JPG" resolves into the
     * parent folder and returns false. Any IOException during resolution counts as outside.
     */
    private static boolean isWithinFolder(String folder, String filePath) {
        try {
            String base = new File(folder + "/").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void sendHeartBeat() {
        heartTimer = new Timer();
        // Sends the custom command to the device at Util.getDeciceIP right away and then every
        // 60000 ms, on the Timer's own background thread.
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=9983");
            }
        }, 0, 60000);
        // The first beat can return after the screen is gone; its timer then stops here.
        if (isDestroyed()) {
            heartTimer.cancel();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // Registered here and unregistered in onDestroy, so onEventMainThread only receives posts
        // while this screen exists.
        EventBus.getDefault().register(this);
        // 心跳机制
        jungleHeartBeat();
        mToastComon = ToastComon.createToastConfig();
        photoNameTextView = findViewById(R.id.photo_name);
        ivDelete = findViewById(R.id.delete_photo);
        ivDownload = findViewById(R.id.download_photo);
        ivShare = findViewById(R.id.share_photo);
        back_photo = findViewById(R.id.back_photo);
        // A default locale string containing zh_CN picks the Chinese back icon; every other locale
        // gets back_en.
        String locale = Locale.getDefault().toString();
        Log.e("语言", locale);
        if (locale.contains("zh_CN")) {
            back_photo.setImageResource(R.mipmap.back);
        } else {
            back_photo.setImageResource(R.mipmap.back_en);
        }
        // getExtras is used without a null check, so the launching Intent must carry these extras.
        Bundle bundle = getIntent().getExtras();
        name = bundle.getString("name");
        url = bundle.getString("url");
        path = bundle.getString("path");
        if (name != null) {
            photoNameTextView.setText(name);
        }
        Log.e("url-------", url);
        position = bundle.getInt("position");
        type = bundle.getString("type");

        ImageView imageView = findViewById(R.id.imageView1);
        initClick();
        // Device entries get only the download button and load through the shared image loader;
        // local entries get only the share button, and url is used directly as a file path for
        // decoding.
        if (Util.isContainExactWord(url, "http")) {
            ivShare.setVisibility(View.GONE);
            ivDownload.setVisibility(View.VISIBLE);
            MyApp.imageLoader.displayImage(url, imageView);
        } else {
            File folder = new File(Util.local_photo_path);
            String[] list = folder.list();
            ivDownload.setVisibility(View.GONE);
            ivShare.setVisibility(View.VISIBLE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            int width = getWindowManager().getDefaultDisplay().getWidth();
            if (options.outWidth > width) {
                int sampleSize = options.outWidth / width;
            }
            options.inJustDecodeBounds = false;
            // The file is decoded at one third of its width and height (inSampleSize 3), about one
            // ninth of the pixels, to keep the bitmap small.
            options.inSampleSize = 3;
            Bitmap myBitmap = BitmapFactory.decodeFile(url, options);
            imageView.setImageBitmap(myBitmap);
            imageView.setLongClickable(true);

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case progress_bar_type:
                this.dialog = new CommonDialog(this);
                this.dialog.setMessage(name);
                this.dialog.setTitle(R.string.dowload_title);
                this.dialog.setCancelable(false);
                this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                this.dialog.setMax(100);
                // Cancel interrupts the running task and deletes the partly written file recorded
                // in cancleFile before closing the dialog. A cancelled AsyncTask skips
                // onPostExecute, so the screen stays open.
                this.dialog.setOnClickCancel(new CommonDialog.MyOnClickListener() {
                    @Override
                    public void MyOnclick() {
                        downloadFileFromURL.cancel(true);
                        cancleFile.delete();
                        GalleryActivity.this.dialog.dismiss();
                    }
                });
                this.dialog.show();
                dialog = this.dialog;
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * EventBus delivers String posts here on the main thread; only the message "22" closes the
     * screen, and every message is logged.
     */
    public void onEventMainThread(String msg) {
        Log.e("现象2", msg + "--");
        if ("22".equals(msg)) {
            finish();
        }
    }

    private void initClick() {
        // The download button asks for confirmation first; only the positive button starts the
        // task.
        ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CustomDialogHint.Builder builder = new CustomDialogHint.Builder(GalleryActivity.this);
                builder.setMessage(R.string.dowload_message);
                builder.setTitle(R.string.dowload_title);
                builder.setPositiveButton(R.string.confirm,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The hint is closed before the checks, so a rejected or already
                                // existing file leaves the screen as it was, apart from the toast.
                                dialog.dismiss();
                                // The folder the task writes to: photo for "JPG" names, else movie.
                                String folder = Util.isContainExactWord(name, "JPG") ? Util.local_photo_path : Util.local_movie_path;
                                // Refuses any name whose canonical path leaves that folder.
                                if (!isWithinFolder(folder, folder + "/" + name)) {
                                    return;
                                }
                                File f = new File(folder + "/" + name);
                                cancleFile = new File(folder + "/" + name);
                                // An existing file with this name, even a partial one, stops the
                                // download with a toast, so the task normally starts from zero
                                // bytes on disk.
                                if (f.exists()) {
                                    Toast.makeText(getApplicationContext(), R.string.toast_file_exit, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // A new task is made for each download; the field lets the
                                // progress dialog's cancel reach it.
                                downloadFileFromURL = new DownloadFileFromURL();
                                // url and name arrive in doInBackground as f_url[0] and f_url[1].
                                downloadFileFromURL.execute(url, name);
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new android.content.DialogInterface.OnClickListener() {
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
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Util.local_photo_path + "/" + name));
                    startActivity(Intent.createChooser(share, getString(R.string.local_share_photo)));
                } else {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("video/*");
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Util.local_movie_path + "/" + name));
                    startActivity(Intent.createChooser(share, getString(R.string.local_share_video)));
                }
            }
        });
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialogHint.Builder builder = new CustomDialogHint.Builder(GalleryActivity.this);
                builder.setMessage(R.string.delete_message);
                builder.setTitle(R.string.delete_title);
                builder.setPositiveButton(R.string.confirm,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String folder = Util.isContainExactWord(name, "JPG") ? Util.local_photo_path : Util.local_movie_path;
                                File f = new File(folder + "/" + name);
                                // Local entries delete the file directly, but only if its
                                // canonical path stays inside the folder; the screen closes in
                                // either case.
                                if ("local".equals(type)) {
                                    if (isWithinFolder(folder, folder + "/" + name)) {
                                        f.delete();
                                    }
                                    finish();
                                } else {
                                    // Device entries ask the device to delete path on a worker
                                    // thread. A non-null reply posts "delete" over EventBus and
                                    // finishes the screen; a null reply leaves it open.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String encodedurl = null;
                                            try {
                                                // ISO-8859-1 is a charset every Java platform must
                                                // support, so the catch is not expected to run.
                                                encodedurl = URLEncoder.encode(path, "ISO-8859-1");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                            String ack = NVTKitModel.delFileFromUrl(encodedurl);
                                            if (ack != null) {
                                                EventBus.getDefault().post("delete");
                                                finish();
                                            }
                                        }
                                    }).start();
                                }
                            }
                        });

                builder.setNegativeButton(R.string.cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
    }

    private void setLoading(final boolean isOpen) {
        // Runs on the UI thread, so it may be called from worker threads. Opening while already
        // loading does nothing, and closing always clears the flag even if no dialog was shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isOpen) {
                    if (!isLoading) {
                        pausedialog = ProgressDialog.show(GalleryActivity.this, "Processing",
                                "Please wait...", true);
                        isLoading = true;
                    }
                } else {
                    isLoading = false;
                    if (pausedialog != null) {
                        pausedialog.dismiss();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer last created by sendHeartBeat; the isDestroyed check there covers a
        // timer created after this runs.
        if (heartTimer != null) {
            heartTimer.cancel();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs one download. Its parameters are the URL and the file name, progress values are
     * percentage strings, and the result is null on success or the exception text on failure.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Set at the start of doInBackground so that deleteFile knows which file to remove after a
         * failure.
         */
        private String fileName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showDialog runs onCreateDialog the first time, which fills the dialog field, so
            // setProgress can use it right after.
            showDialog(progress_bar_type);
            dialog.setProgress(0);
        }

        /**
         * Removes the target file by the same "JPG" folder rule, and only when the file exists and
         * its canonical path lies inside that folder.
         */
        public void deleteFile() {
            if (Util.isContainExactWord(fileName, "JPG")) {
                File f = new File(Util.local_photo_path + "/" + fileName);
                if (f.exists() && isWithinFolder(Util.local_photo_path, Util.local_photo_path + "/" + fileName)) {
                    f.delete();
                }
            } else {
                File f = new File(Util.local_movie_path + "/" + fileName);
                if (f.exists() && isWithinFolder(Util.local_movie_path, Util.local_movie_path + "/" + fileName)) {
                    f.delete();
                }
            }
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            OutputStream output = null;
            InputStream input = null;
            try {
                // f_url[0] is the source URL and f_url[1] the bare file name; fewer than two
                // parameters throws, and the catch handles it.
                String file_name = f_url[1];
                fileName = file_name;
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                File fileThatExists;
                String path;
                if (Util.isContainExactWord(file_name, "JPG")) {
                    path = Util.local_photo_path + "/" + file_name;
                    fileThatExists = new File(path);
                } else {
                    path = Util.local_movie_path + "/" + file_name;
                    fileThatExists = new File(path);
                }
                if (!isWithinFolder(Util.isContainExactWord(file_name, "JPG") ? Util.local_photo_path : Util.local_movie_path, path)) {
                    throw new IOException("File name outside download folder: " + file_name);
                }
                // Append mode writes new bytes after any already on disk, so the file lines up
                // with the Range offset sent below.
                output = new FileOutputStream(path, true);

                // resume from the bytes already on disk
                connection.setRequestProperty("Range", "bytes=" + fileThatExists.length() + "-");
                connection.connect();
                // getting file length: the bytes still to come plus those already on disk
                long lenghtOfFile = connection.getContentLength() + fileThatExists.length();
                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(connection.getInputStream());

                byte data[] = new byte[1024];

                long total = 0;
                total += fileThatExists.length();
                int progress = 0;
                // read returns -1 at the end of the stream. Each chunk is added to total before
                // the percentage is computed, and it is written only after that percentage is
                // published.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    // writing data to file
                    output.write(data, 0, count);
                    // progress only tracks the highest percentage so far for the log; it has no
                    // effect on what is published.
                    if (progress < (int) ((total * 100) / lenghtOfFile)) {
                        progress = (int) ((total * 100) / lenghtOfFile);
                        Log.e("progress", progress + "");
                    }
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure, including a rejected file name, removes the partial file and
                // returns its text for onPostExecute; success returns null.
                Log.e("Error: ", "" + e.getMessage());
                deleteFile();
                return e.toString();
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
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            dialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task report success and close the activity, or the failure
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // A failure closes the progress and says so; the screen stays.
            if (file_url != null) {
                // Closes the progress dialog; doInBackground has already removed the partial file.
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.muti_dowload_excepyion, Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(getApplicationContext(), R.string.toast_download_success, Toast.LENGTH_SHORT).show();
            // Screens registered on EventBus receive "success" before this one closes.
            EventBus.getDefault().post("success");

            finish();
        }

    }


}
