/*
 * Shows a list of remote media items with selection boxes, download buttons and thumbnails, and
 * downloads a chosen item into a local photo or movie folder. getView binds each row from
 * listData, from the info maps in list at the same position, and from the header list that paixu
 * builds; it also queues the positions of rows whose thumbnail is not yet on disk. A single
 * background worker, started by the constructor, takes those positions from linkedBlockingDeque
 * and saves each thumbnail to Util.local_thumbnail_path. It then posts to mHandler, which
 * refreshes the list so that getView reads the saved file. Download state lives in single fields
 * (dialog, cancleFile, videoSize, dowFail, isDowloading, heartTimer) that the click handlers,
 * DownloadFileFromURL, cancelFile and onEventMainThread share, so only the latest download is
 * tracked. The worker keeps running until release is called.
 */
package com.tortetec.album;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetec.CommonDialog;
import com.tortetec.DaZhong.R;
import com.tortetec.MyApp;
import com.tortetec.bean.ListItem;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Adapter whose rows mirror listData by position; checkMap, strs and list are read with the same
 * position index.
 */
public class AlbumListAdapter extends BaseAdapter {
    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated and not each time it is recycled.
     */
    public class ViewHolder {
        TextView headlineView;
        ImageView imageView;
        CheckBox showChoose;
        ImageView dowMovie;
        ImageView dowPhoto;
        TextView time;
        TextView movie_time;
        TextView type_time;
        TextView reslution;
        TextView tv_size;
        ImageView ivLock;
    }

    /**
     * 判断是否可以触摸
     */
    private boolean isItemEnable = true;

    /**
     * Mirrored into MyApp.showC by showCheck and noShowCheck; getView decides on MyApp.showC and
     * only logs this field.
     */
    private boolean showCh = false;//是否展示让选择
    /**
     * Holds the result for whichever row getView bound last, since each bind overwrites it.
     */
    private boolean isLock = false;//是否有加锁的文件

    private ArrayList<ListItem> listData;
    private ListItem newsItem;
    ListItem listItem;
    private DownloadFileFromURL downloadFileFromURL;
    private Context context;
    private List<HashMap<String, String>> list;

    public boolean sendCmd = true;
    private CommonDialog dialog;
    private boolean isDowloading;
    private File cancleFile;
    private String videoSize;
    private boolean dowFail = false;

    /**
     * paixu fills both lists: stringList gets the first token of each item's time, and strs gets
     * that token, or null where the token repeats an earlier one.
     */
    List<String> stringList = new ArrayList<>();
    List<String> strs = new ArrayList<>();
    private Timer heartTimer;

    /**
     * Every row starts unchecked in checkMap, and the thumbnail worker starts at once, so it
     * exists before getView queues any position.
     */
    public AlbumListAdapter(Context context, ArrayList<ListItem> listData, List<HashMap<String, String>> list) {
        this.listData = listData;
        this.context = context;
        this.list = list;
        Util.checkLocalFolder();

        for (int i = 0; i < listData.size(); i++) {
            checkMap.put(i, false);
        }

        startLoading();
    }

    /**
     * Each call makes a new Timer that sends the custom command right away and then every 60000 ms
     * until one of the download end paths cancels heartTimer.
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

    /**
     * Builds the group headers: only the first row of each run of equal first tokens gets a
     * header. For example, with times "A 1", "A 2" and "B 3", strs becomes ["A", null, "B"], so
     * rows 0 and 2 show a header and row 1 hides it.
     */
    public void paixu() {
        if (listData.size() != 0) {
            for (int i = 0; i < listData.size(); i++) {
                String customTime = listData.get(i).getTime();
                // "[^ ]+" matches the first run of non-space characters, that is, the time text up
                // to its first space; a time with no such run adds no entry.
                Pattern pattern = Pattern.compile("[^ ]+");
                Matcher matcher = pattern.matcher(customTime);
                if (matcher.find()) {
                    String time = matcher.group(0);
                    stringList.add(time);
                }
            }

            for (String str :
                    stringList) {
                if (strs.contains(str)) {
                    // Stores null so that getView hides the header for every repeat after the
                    // first.
                    str = null;
                }
                strs.add(str);
            }

        }
    }

    /**
     * Applies to every row alike; disableItem and enableItem change it and rebind, so that the
     * download buttons follow it as well.
     */
    @Override
    public boolean isEnabled(int position) {
        return isItemEnable;
    }

    /**
     * Reflects only the last row that getView bound, as set from its attr.
     */
    public boolean isHasLock() {
        return isLock;
    }

    /**
     * The flag is also stored in MyApp.showC, which getView reads to switch rows between checkbox
     * mode and download-button mode.
     */
    public void showCheck() {
        showCh = true;
        MyApp.showC = true;
    }

    public void noShowCheck() {
        showCh = false;
        MyApp.showC = false;
    }

    /**
     * notifyDataSetChanged makes getView run again, so the download buttons pick up the new
     * enabled state.
     */
    public void disableItem() {
        isItemEnable = false;
        notifyDataSetChanged();
    }

    /**
     * Ticks or unticks every row, as pressing each box would, and reports the checked rows.
     */
    public void chooseAll(boolean choose) {
        Util.chooseAll(listData, choose, checkMap, mCheckedData);
        if (mOnCheckedDataListener != null) {
            mOnCheckedDataListener.checkedData(mCheckedData);
        }
        notifyDataSetChanged();
    }

    /**
     * After this, getView treats every position as unchecked, because a missing key reads as
     * false.
     */
    public void clearCheckedMap() {
        checkMap.clear();
    }

    public void enableItem() {
        isItemEnable = true;
        notifyDataSetChanged();
    }

    private void startSyncLoading() {
        Thread thread = new Thread() {
            @Override
            public void run() {
            }
        };
        thread.start();
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only listData changes; the list is redrawn from it.
     */
    public void removeItem(int position) {
        if (!listData.isEmpty()) {
            listData.remove(position);
            notifyDataSetChanged();
        }
    }

    public void removeAll() {
        if (!listData.isEmpty()) {
            listData.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Binds one row. The order of the steps matters: visibility set by the selection mode is
     * overridden afterwards when the file already exists locally, and the click listeners read the
     * row position from the view tag instead of the shared newsItem field.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        // Inflates a row only when the list has none to recycle; otherwise it reuses the holder
        // stored in the tag.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.list_row_layout, null);
            holder = new ViewHolder();
            holder.headlineView = convertView.findViewById(R.id.title);
            holder.imageView = convertView.findViewById(R.id.thumbImage);
            holder.tv_size = convertView.findViewById(R.id.size);
            holder.time = convertView.findViewById(R.id.tii);
            holder.movie_time = convertView.findViewById(R.id.movie_time);
            holder.type_time = convertView.findViewById(R.id.type_time);
            holder.reslution = convertView.findViewById(R.id.reslution);
            holder.dowMovie = convertView.findViewById(R.id.dow_movie);
            holder.dowPhoto = convertView.findViewById(R.id.dow_photo);
            holder.showChoose = convertView.findViewById(R.id.show_choose);
            holder.ivLock = convertView.findViewById(R.id.iv_lock);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // newsItem is a shared field that each bind overwrites, so the listeners below avoid it
        // and use the tagged position and the captured size.
        newsItem = listData.get(position);
        //获取到listdata集合

        if (strs.size() != 0) {
            // strs is read at the same index as listData, which assumes that every time yielded a
            // token in paixu.
            if (strs.get(position) == null) {
                //第二个集合不为空，但是相应的position为空，那么隐藏时间
                holder.type_time.setVisibility(View.GONE);
            } else {
                holder.type_time.setVisibility(View.VISIBLE);
                holder.type_time.setText(strs.get(position));
            }
        }

        holder.headlineView.setText(newsItem.getName());
        holder.time.setText(newsItem.getTime());
        final String attr = newsItem.getAttr();
        // An attr of exactly "33" shows the lock icon and sets isLock; any other value, including
        // null, hides it.
        if ("33".equals(attr)) {
            holder.ivLock.setVisibility(View.VISIBLE);
            isLock = true;
        } else {
            holder.ivLock.setVisibility(View.GONE);
            isLock = false;
        }


        // Computed once per bind and captured by both click listeners, which compare it with the
        // formatted local size later.
        final String size = Formatter.formatFileSize(context, Long.valueOf(newsItem.getSize()));
        if (!TextUtils.isEmpty(size)) {

            holder.tv_size.setText(size);
        }

        if (newsItem.getIsChoose()) {
            holder.showChoose.setChecked(true);
        } else {
            holder.showChoose.setChecked(false);
        }
        // checkMap overrides getIsChoose just above, so the box shows the adapter's own selection;
        // a position missing from the map counts as unchecked.
        holder.showChoose.setChecked(checkMap.get(position) != null ? checkMap.get(position) : false);
        // The listener is replaced on each bind, but setChecked above may fire the previous
        // position's listener on a recycled box; the isPressed guard ignores those programmatic
        // changes.
        holder.showChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a touch by the user updates checkMap and mCheckedData and notifies the
                // listener.
                if (buttonView.isPressed()) {
                    checkMap.put(position, isChecked);
                    if (isChecked) {
                        mCheckedData.add(listData.get(position));
                    } else {
                        mCheckedData.remove(listData.get(position));
                    }
                    mOnCheckedDataListener.checkedData(mCheckedData);

                }
            }
        });


//判断是否展示下载按钮
        if (!MyApp.showC) {
            // Outside selection mode the box is hidden and cleared, and since no press is involved
            // this leaves checkMap untouched.
            holder.showChoose.setVisibility(View.GONE);
            holder.showChoose.setChecked(false);
            Log.e("状态showCh2", showCh + "");
            // A name that Util.isContainExactWord matches for "JPG" gets the photo button; any
            // other name gets the movie button.
            if (Util.isContainExactWord(newsItem.getName(), "JPG")) {
                holder.dowMovie.setVisibility(View.GONE);
                holder.dowPhoto.setVisibility(View.VISIBLE);

            } else {
                holder.dowMovie.setVisibility(View.VISIBLE);
                holder.dowPhoto.setVisibility(View.GONE);
            }
        } else {
            Log.e("状态showCh1", showCh + "");
            holder.dowMovie.setVisibility(View.GONE);
            holder.dowPhoto.setVisibility(View.GONE);
            holder.showChoose.setVisibility(View.VISIBLE);

        }


        // Follows isItemEnable, so disableItem blocks the start of new downloads from rows.
        if (isItemEnable) {
            holder.dowMovie.setEnabled(true);
            holder.dowPhoto.setEnabled(true);
        } else {
            holder.dowMovie.setEnabled(false);
            holder.dowPhoto.setEnabled(false);
        }


        // The position is tagged because the view may be recycled, and onClick reads it back to
        // reach the current item.
        holder.dowMovie.setTag(position);
        holder.dowMovie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A listed size that formats to zero is treated as a bad file, and no download
                // starts.
                if ("0 M".equals(size) || "0 B".equals(size)) {
                    Toast.makeText(context, context.getString(R.string.bad_file), Toast.LENGTH_SHORT).show();
                } else {
                    videoSize = size;
                    dowFail = false;
                    // The comparison size and the failure flag are reset before each movie
                    // download; onPostExecute and cancelFile use them later.
                    int pos = (int) view.getTag();

                    // Rejects a name that resolves outside the movie folder, for example one
                    // containing "../", before any file is built from it.
                    if (!isInFolder(Util.local_movie_path, listData.get(pos).getName())) {
                        Toast.makeText(context, context.getString(R.string.bad_file), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // cancleFile is the target that the cancel, failure and size-check paths
                    // delete.
                    cancleFile = new File(Util.local_movie_path + "/" + listData.get(pos).getName());
                    // A new dialog replaces the shared one each time, so only the latest
                    // download's dialog stays reachable.
                    dialog = new CommonDialog(context);
                    isDowloading = true;
                    //设置进度条信息
                    dialog.setMessage(listData.get(pos).getName());
                    dialog.setTitle(R.string.dowload_title);
                    dialog.setCancelable(false);

                    //设置进度条风格，风格为长形，有刻度的
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    //设置ProgressDialog 的进度条最大刻度为100
                    dialog.setMax(100);
                    //设置ProgressDialog 取消按钮
                    dialog.setOnClickCancel(new CommonDialog.MyOnClickListener() {
                        @Override
                        public void MyOnclick() {
                            // Cancelling stops the loop in doInBackground at its next check; the
                            // partial file is deleted and the heartbeat stopped, so nothing of
                            // this download remains.
                            downloadFileFromURL.cancel(true);
                            downloadFileFromURL = null;
                            cancleFile.delete();
                            isDowloading = false;
                            dialog.dismiss();
                            if (heartTimer != null) {
                                heartTimer.cancel();
                            }
                        }
                    });
                    //显示出该对话框
                    dialog.show();
                    // The heartbeat starts first: a download that fails at once cancels it.
                    sendHeartBeat();
                    //调用DownloadFile的doInBackground方法
                    downloadFileFromURL = new DownloadFileFromURL();
                    // The task receives the remote URL and the file name; the name picks the photo
                    // or movie folder again inside doInBackground.
                    downloadFileFromURL.execute(listData.get(pos).getUrl(), listData.get(pos).getName());
                }
            }
        });


        holder.dowPhoto.setTag(position);
        holder.dowPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the movie button, except that no heartbeat is started and there is
                // no zero-size check.
                int pos = (int) view.getTag();

                // cancelFile compares the local file with it, as for a movie.
                videoSize = size;
                dowFail = false;

                // The photo folder gets the same path check as the movie folder.
                if (!isInFolder(Util.local_photo_path, listData.get(pos).getName())) {
                    Toast.makeText(context, context.getString(R.string.bad_file), Toast.LENGTH_SHORT).show();
                    return;
                }
                cancleFile = new File(Util.local_photo_path + "/" + listData.get(pos).getName());
                dialog = new CommonDialog(context);
                isDowloading = true;
                //设置进度条信息
                dialog.setMessage(listData.get(pos).getName());
                dialog.setTitle(R.string.dowload_title);
                dialog.setCancelable(false);

                //设置进度条风格，风格为长形，有刻度的
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                //设置ProgressDialog 的进度条最大刻度为100
                dialog.setMax(100);
                //设置ProgressDialog 取消按钮
                dialog.setOnClickCancel(new CommonDialog.MyOnClickListener() {
                    @Override
                    public void MyOnclick() {
                        downloadFileFromURL.cancel(true);
                        downloadFileFromURL = null;
                        cancleFile.delete();
                        isDowloading = false;
                        dialog.dismiss();
                    }
                });
                //显示出该对话框
                dialog.show();
                //调用DownloadFile的doInBackground方法
                downloadFileFromURL = new DownloadFileFromURL();
                downloadFileFromURL.execute(listData.get(pos).getUrl(), listData.get(pos).getName());

            }
        });
        // Checks the photo folder and then the movie folder; if the file is already in either one,
        // both download buttons are hidden, whichever selection mode set them.
        File file = new File(Util.local_photo_path + "/" + newsItem.getName());

        if (file.exists()) {
            holder.dowMovie.setVisibility(View.GONE);
            holder.dowPhoto.setVisibility(View.GONE);
        }

        File fileMovie = new File(Util.local_movie_path + "/" + newsItem.getName());

        if (fileMovie.exists()) {

            holder.dowMovie.setVisibility(View.GONE);
            holder.dowPhoto.setVisibility(View.GONE);
        }

        // A thumbnail marked as downloaded is decoded from the thumbnail folder; otherwise a
        // placeholder is shown until the worker saves it.
        if (holder.imageView != null) {
            if (newsItem.isImageDownload()) {
                File thumbnailFile = new File(Util.local_thumbnail_path + "/" + newsItem.getName());
                Bitmap myBitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
                holder.imageView.setImageBitmap(myBitmap);
            } else {
                // Positions are queued only while the list is idle; during a scroll the row keeps
                // the placeholder until a later bind queues it. The same position may be queued
                // more than once, and the worker skips items that are already marked downloaded.
                if (mScrollingState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // After release the deque is null, so the check stops further queueing.
                    holder.imageView.setImageResource(R.drawable.placeholder);
                    if (linkedBlockingDeque != null)
                        linkedBlockingDeque.add(position);

                } else {
                    holder.imageView.setImageResource(R.drawable.placeholder);
                }

            }

        }


        // Any failure while parsing the info map is swallowed, and reslution and movie_time keep
        // whatever they showed before.
        try {

            // The map at the same position is read from list; its "String" value is a
            // comma-separated record.
            if (list.size() != 0) {
                final HashMap<String, String> map = list.get(position);

                final String videoInfo = map.get("String");


                // A record that contains "FrameRate" has four fields (width, height, frame rate,
                // duration); any other record has three (width, height, duration).
                if (videoInfo.contains("FrameRate")) {
                    //视频资源
                    String[] split = videoInfo.split(",");
                    String width = split[0];
                    String height = split[1];
                    String frameRate = split[2];
                    String videoTime = split[3];
                    // A .jpg or .JPG URL hides resolution and duration even when the record holds
                    // values for them.
                    if (newsItem.getUrl().endsWith(".jpg") || newsItem.getUrl().endsWith(".JPG")) {
                        holder.reslution.setVisibility(View.GONE);
                        holder.movie_time.setVisibility(View.GONE);
                    } else {
                        holder.reslution.setVisibility(View.VISIBLE);
                        holder.movie_time.setVisibility(View.VISIBLE);
                        // Each field is cut down to its digits. For example, fields "w1920",
                        // "h1080", "fr30" and "t125" become "1920x1080 p30", and the duration 125
                        // becomes 2 and 5 with /60 and %60, which shows as "02:05".
                        String regEx ="[^0-9]";
                        Pattern pattern = Pattern.compile(regEx);

                        Matcher widthMatcher = pattern.matcher(width);
                        Matcher heightMatcher = pattern.matcher(height);
                        Matcher frameRateMatcher = pattern.matcher(frameRate);
                        Matcher timeMatcher = pattern.matcher(videoTime);
                        holder.reslution.setText(widthMatcher.replaceAll("").trim() + "x" + heightMatcher.replaceAll("").trim() + " p" + frameRateMatcher.replaceAll("").trim());

                        // A field with no digits becomes "", parseInt throws, and the catch below
                        // leaves the row as it was.
                        int time = Integer.parseInt(timeMatcher.replaceAll("").trim());
                        holder.movie_time.setText(String.format("%02d",time / 60) + ":" + String.format("%02d",time % 60));
                    }


                } else {
                    // The three-field record has the same layout without the frame rate, so the
                    // resolution is shown with no " p" suffix.
                    String[] split = videoInfo.split(",");
                    String width = split[0];
                    String height = split[1];
                    String videoTime = split[2];
                    if (newsItem.getUrl().endsWith(".jpg") || newsItem.getUrl().endsWith(".JPG")) {
                        holder.reslution.setVisibility(View.GONE);
                        holder.movie_time.setVisibility(View.GONE);

                    } else {
                        holder.reslution.setVisibility(View.VISIBLE);
                        holder.movie_time.setVisibility(View.VISIBLE);
                        String regEx ="[^0-9]";
                        Pattern pattern = Pattern.compile(regEx);

                        Matcher widthMatcher = pattern.matcher(width);
                        Matcher heightMatcher = pattern.matcher(height);
                        Matcher timeMatcher = pattern.matcher(videoTime);
                        holder.reslution.setText(widthMatcher.replaceAll("").trim() + "x" + heightMatcher.replaceAll("").trim());
                        int time = Integer.parseInt(timeMatcher.replaceAll("").trim());
                        holder.movie_time.setText(String.format("%02d", time / 60) + ":" + String.format("%02d", time % 60));
                    }


                }
            }
        } catch (Exception e) {

        }
        return convertView;
    }

    /**
     * One download: it appends the remote file into the local photo or movie folder, shows
     * progress in the shared dialog and settles the result in onPostExecute on the main thread.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Set in doInBackground and read by deleteFile to find the local copy.
         */
        private String fileName;

        /**
         * Reset the progress before the download starts
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears progress left from an earlier download, because the dialog field may be
            // reused.
            dialog.setProgress(0);
        }

        /**
         * Deletes the local copy in the folder the name selects, but only if the name stays inside
         * that folder and the file exists.
         */
        public void deleteFile() {

            if (Util.isContainExactWord(fileName, "JPG")) {
                File f = new File(Util.local_photo_path + "/" + fileName);
                if (isInFolder(Util.local_photo_path, fileName) && f.exists()) {
                    f.delete();
                }
            } else {
                File f = new File(Util.local_movie_path + "/" + fileName);
                if (isInFolder(Util.local_movie_path, fileName) && f.exists()) {
                    f.delete();
                }
            }
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            // The arguments are the URL at index 0 and the file name at index 1; any failure sets
            // dowFail and deletes cancleFile, and onPostExecute reports it.
            int count;
            OutputStream output = null;
            InputStream input = null;
            try {
                String file_name = f_url[1];
                fileName = file_name;
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();

                String base;
                // A name that Util.isContainExactWord matches for "JPG" goes to the photo folder;
                // every other name goes to the movie folder.
                if (Util.isContainExactWord(file_name, "JPG")) {
                    base = Util.local_photo_path;
                } else {
                    base = Util.local_movie_path;
                }
                // The exception reaches the catch below, so a name that escapes the folder ends as
                // a failed download and no file is written.
                if (!isInFolder(base, file_name)) {
                    throw new IOException("Invalid file name: " + file_name);
                }
                String path = base + "/" + file_name;

                File fileThatExists = new File(path);
                // Opened in append mode, so bytes already on disk are kept and the ranged response
                // is written after them.
                output = new FileOutputStream(path, true);
                // resume from the bytes already on disk
                connection.setRequestProperty("Range", "bytes=" + fileThatExists.length() + "-");

                // getting file length
                connection.connect();
                // With the Range header, this length covers only the bytes still to come.
                int lenghtOfFile = connection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(connection.getInputStream());

                // Reads in chunks of up to 2048 bytes, and each chunk publishes one progress
                // update.
                byte data[] = new byte[2048];
                long total = 0;
                // Counting starts from the bytes on disk. For example, with 400 bytes on disk and
                // a content length of 600, whole is 1000; after 100 more bytes are read, total is
                // 500 and the progress is 50.
                total += fileThatExists.length();
                // The whole file: the length still to come plus the bytes already on disk.
                long whole = lenghtOfFile + total;

                int progress = 0;
                while ((count = input.read(data)) != -1) {

                    // cancel(true) ends the loop here; the output is still flushed and closed
                    // after the loop, and the file is deleted by whichever path made the cancel.
                    if (isCancelled()) {
                        break;
                    }

                    total += count;

                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / whole));
                    output.write(data, 0, count);

                    // progress only tracks the highest percentage so far, for logging.
                    if (progress < ((int) ((total * 100) / whole))) {
                        progress = ((int) ((total * 100) / whole));
                        Log.e("progress", progress + "");
                    }


                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("Error: ", "" + e.getMessage());
                // onPostExecute reads this flag to show the failure message and skip the success
                // paths.
                dowFail = true;
                cancleFile.delete();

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
            // Each value is a whole percentage from 0 to 100, which fits the dialog's maximum of
            // 100.
            dialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * Dismiss the progress dialog after the file is downloaded
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Not called for a task that was cancelled, which is why every cancel path closes the
            // dialog and stops the heartbeat itself.
            Log.e("下载", "回调了完成");
            // doInBackground has already deleted the file of a failed download.
            if (dowFail) {
                isDowloading = false;
                dialog.dismiss();
                if (heartTimer != null) {
                    heartTimer.cancel();
                }
                Toast.makeText(context, R.string.muti_dowload_excepyion, Toast.LENGTH_SHORT).show();
                return;
            }
            // A plain, case-sensitive "JPG" in the local name counts as success without checking
            // the size.
            if (cancleFile.getName().contains("JPG")) {
                if (!dowFail) {
                    Toast.makeText(context, R.string.toast_download_success, Toast.LENGTH_SHORT).show();
                    isDowloading = false;
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            // The dialog is dismissed only while its Activity is neither finishing
                            // nor destroyed, so no dismiss runs against a window that is gone; a
                            // base context that is not an Activity is dismissed directly.
                            Context dialogContext = ((ContextWrapper) dialog.getContext()).getBaseContext();
                            if (dialogContext instanceof Activity) {
                                if (!((Activity) dialogContext).isFinishing()
                                        && !((Activity) dialogContext).isDestroyed())
                                    dialog.dismiss();
                            } else {
                                dialog.dismiss();
                            }

                        }
                        // The reference is dropped even when the dismiss was skipped, so later
                        // code does not touch a stale dialog.
                        dialog = null;
                    }
                    // The rebind hides the download buttons, because the file now exists locally.
                    notifyDataSetChanged();
                    if (heartTimer != null) {
                        heartTimer.cancel();
                    }
                }


            } else {

                //创建媒体播放工具类实例
                MediaMetadataRetriever retrieverCall = new MediaMetadataRetriever();

                // A movie counts as complete only when its size, formatted the same way, equals
                // the size shown in the row.
                if (cancleFile.exists()) {
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(cancleFile);
                        // For a local file opened fresh, available() gives the file length as an
                        // int.
                        int size = fileInputStream.available();
                        fileInputStream.close();
                        String localSize = Formatter.formatFileSize(context, Long.valueOf(size));
                        // Both sides pass through Formatter.formatFileSize, so sizes that differ
                        // by less than the displayed precision still match.
                        if (videoSize.equals(localSize)) {
                            if (!dowFail) {
                                Toast.makeText(context, R.string.toast_download_success, Toast.LENGTH_SHORT).show();
                                isDowloading = false;
                                if (dialog != null) {
                                    if (dialog.isShowing()) {
                                        Context dialogContext = ((ContextWrapper) dialog.getContext()).getBaseContext();
                                        if (dialogContext instanceof Activity) {
                                            if (!((Activity) dialogContext).isFinishing()
                                                    && !((Activity) dialogContext).isDestroyed())
                                                dialog.dismiss();
                                        } else {
                                            dialog.dismiss();
                                        }

                                    }
                                    dialog = null;
                                }
                                notifyDataSetChanged();
                                if (heartTimer != null) {
                                    heartTimer.cancel();
                                }
                            }
                        } else {
                            // On a size mismatch, the partial file is deleted and the download
                            // state is cleared; cancelling an already finished task has no further
                            // effect.
                            downloadFileFromURL.cancel(true);
                            downloadFileFromURL = null;
                            cancleFile.delete();
                            isDowloading = false;
                            dialog.dismiss();
                            if (heartTimer != null) {
                                heartTimer.cancel();
                            }
                        }
                        Log.e("视频", "大小" + localSize);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }


        }

    }

    /**
     * Ends the current download from outside the list. A file whose formatted size matches
     * videoSize is kept as complete; any other file is deleted and its task cancelled. A missing
     * file skips that step, but the state is still reset and the dialog closed.
     */
    public void cancelFile() {

        if (isDowloading) {

            try {
                // Opens cancleFile only to measure it, with available() giving its length.
                FileInputStream fileInputStream = new FileInputStream(cancleFile);
                int size = fileInputStream.available();
                fileInputStream.close();
                String localSize = Formatter.formatFileSize(context, Long.valueOf(size));
                if (!videoSize.equals(localSize)) {
                    downloadFileFromURL.cancel(true);
                    downloadFileFromURL = null;
                    cancleFile.delete();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Runs whether or not the file was deleted, so the adapter leaves the downloading
            // state either way.
            isDowloading = false;
            if (heartTimer != null) {
                heartTimer.cancel();
            }

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Sends a GET for base_url with "?custom=1&cmd=4001" appended, and returns true only when the
     * response body contains "xml"; an IOException gives false.
     */
    private boolean checkThumbnailGetAble(String base_url) {

        String getThumbnailUrl = base_url + "?custom=1&cmd=4001";
        HttpGet httpget = new HttpGet(getThumbnailUrl);
        HttpClient httpclient = new DefaultHttpClient();
        boolean isOK = false;
        try {
            HttpResponse response = httpclient.execute(httpget);
            String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (responseString.contains("xml"))
                isOK = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isOK;
    }

    /**
     * An event string of "22" during a download deletes the local file, cancels the task and
     * closes its dialog and heartbeat.
     */
    public void onEventMainThread(String event) {
        Log.e("现象2", event + "--");
        // Any other event string is only logged.
        if ("22".equals(event)) {
            if (isDowloading) {
                cancleFile.delete();
                downloadFileFromURL.cancel(true);
                // A cancelled task gets no onPostExecute, so the download ends here.
                isDowloading = false;
                dialog.dismiss();
                if (heartTimer != null) {
                    heartTimer.cancel();
                }
            }


        }


    }


    /**
     * Receives mCheckedData after each user press on a row's box and after chooseAll.
     */
    private OnCheckedDataListener mOnCheckedDataListener;

    public interface OnCheckedDataListener {
        void checkedData(List<ListItem> dataList);
    }

    /**
     * Only the first listener is kept, and later calls do nothing.
     */
    public void setOnCheckedDataListener(OnCheckedDataListener listener) {
        if (mOnCheckedDataListener == null) {
            mOnCheckedDataListener = listener;
        }
    }


    /**
     * Starts idle, so thumbnails may load before any scroll state is reported.
     */
    private int mScrollingState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Set from the list's scroll callbacks; getView queues thumbnails and the worker takes from
     * the queue only while this is SCROLL_STATE_IDLE.
     */
    public void setScrollingState(int scrollingState) {
        this.mScrollingState = scrollingState;
    }

    /**
     * Drops the queued positions but leaves the worker running; rows that are bound again queue
     * themselves once more.
     */
    public void stopLoading() {
        if (linkedBlockingDeque != null)
            linkedBlockingDeque.clear();
    }

    /**
     * Stops the worker loop, drops the queue and ends the worker thread, even one waiting on the
     * empty queue. getView and add() check for null, so they stop queueing after this.
     */
    public void release() {
        // The loop checks bRunning at the top, so clearing it first lets the interrupt from
        // shutdownNow end the wait in take() and exit the loop.
        bRunning = false;
        if (linkedBlockingDeque != null) {
            linkedBlockingDeque.clear();
            linkedBlockingDeque = null;
        }
        executorService.shutdownNow();

    }

    /**
     * bRunning controls the worker loop until release clears it.
     */
    private boolean isLooper = true;
    private boolean bRunning = true;

    private HttpURLConnection httpURLConnection = null;
    /**
     * A single thread, so queued thumbnails and Runnables are handled one at a time in queue
     * order.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Submits the worker loop; because the executor has one thread, a second call would queue
     * another loop that starts only after the first one ends.
     */
    public void startLoading() {
        Log.d(TAG, "startLoading: ");

        executorService.execute(new Runnable() {
            @Override
            public void run() {

                // While the list is scrolling, or while mIsStartLoading is true, the loop keeps
                // repeating without taking from the queue.
                while (bRunning) {
                    try {

                        Log.d(TAG, "run: start take");
                        if (mScrollingState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || mIsStartLoading.get()) {
                            continue;
                        }
                        // Blocks until getView or add supplies an entry; an interrupt throws
                        // InterruptedException, which is caught so the loop can check bRunning
                        // again.
                        Object object = linkedBlockingDeque.take();
                        if (object instanceof Integer) {
                            int position = (int) object;
                            // A queued position can become stale after removeItem or removeAll
                            // shrinks listData, so out-of-range positions are skipped.
                            if (position >= listData.size()) {
                                continue;
                            }
                            ListItem listItem = listData.get(position);
                            if (listItem == null) {
                                continue;
                            }

                            // Skips positions queued more than once after the first of them has
                            // been saved.
                            if (listItem.isImageDownload()) {
                                continue;
                            }
                            String fileName = listItem.getName();
                            String url = listItem.getUrl();
                            Log.d(TAG, "run: start download bitmap");
                            // Saves the thumbnail file under the item's name; a null result leaves
                            // the item unmarked, so a later bind queues it again.
                            Bitmap bitmap = downloadBitmap(url, fileName);
                            if (bitmap != null) {
                                listItem.setImageDownload(true);
                                // The refresh runs through mHandler, so notifyDataSetChanged runs
                                // on the handler's thread and not on the worker.
                                mHandler.obtainMessage(1).sendToTarget();
                                // The bitmap is recycled after the item is marked, because getView
                                // decodes the saved file and never uses this bitmap.
                                bitmap.recycle();
                            }
                        } else if (object instanceof Runnable) {
                            ((Runnable) object).run();
                            Log.d(TAG, "run: start runnable");
                        }
                        // Cleared after each entry that is handled, so isLoading reports false
                        // between entries.
                        mIsStartLoading.set(false);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public boolean isLoading() {
        return mIsStartLoading.get();
    }

    /**
     * The canonical path of base/name must lie strictly under the canonical base. For example,
     * base "/a/b" with name "../c" gives "/a/c", which does not start with "/a/b/", so the result
     * is false; an IOException also gives false.
     */
    private static boolean isInFolder(String base, String name) {
        try {
            String dir = new File(base).getCanonicalPath();
            String path = new File(base + "/" + name).getCanonicalPath();
            return path.startsWith(dir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Requests base_url with "?custom=1&cmd=4001" appended, decodes the response as a bitmap,
     * writes it as a JPEG at quality 100 into the thumbnail folder, and returns it; a name that
     * escapes the folder, or an I/O error, returns null.
     */
    private Bitmap downloadBitmap(String base_url, String fileName) {
        if (!isInFolder(Util.local_thumbnail_path, fileName)) {
            return null;
        }
        File file = new File(Util.local_thumbnail_path, fileName);
        String getThumbnailUrl = base_url + "?custom=1&cmd=4001";
        HttpGet httpget = new HttpGet(getThumbnailUrl);
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity resEntityGet = response.getEntity();
            InputStream instream = resEntityGet.getContent();
            // The output file is created before decoding, so it exists even when decoding fails.
            OutputStream fOut = new FileOutputStream(file);
            if (instream != null) {
                // decodeStream returns null for data it cannot decode; compress then throws, the
                // empty catch swallows it, and the null is returned to the worker.
                Bitmap bitmap = BitmapFactory.decodeStream(instream);

                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                } catch (Exception ex) {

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

    /**
     * Read by the worker loop and by isLoading; while true, the worker takes nothing from the
     * queue.
     */
    private AtomicBoolean mIsStartLoading = new AtomicBoolean(false);
    /**
     * Maps each row position to its checked state; getView reads it, user presses and chooseAll
     * write it, and clearCheckedMap empties it.
     */
    private Map<Integer, Boolean> checkMap = new HashMap<Integer, Boolean>();
    /**
     * Holds the items checked by user presses, in the order they were checked, and is passed whole
     * to the listener.
     */
    private List<ListItem> mCheckedData = new ArrayList<ListItem>();

    /**
     * Holds Integer row positions and Runnables for the worker; release sets it to null, and
     * getView and add check for that.
     */
    private LinkedBlockingDeque<Object> linkedBlockingDeque = new LinkedBlockingDeque<>();

    /**
     * Any message, whatever its what value, triggers a full rebind, so the worker needs no data in
     * the message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };

    private final String TAG = AlbumListAdapter.class.getSimpleName();

    /**
     * Appends a position or a Runnable to the tail of the queue; after release it is ignored.
     */
    public synchronized void add(Object object) {
        if (linkedBlockingDeque != null) {
            linkedBlockingDeque.add(object);
            Log.d(TAG, "add: " + object);
        }

    }


}
