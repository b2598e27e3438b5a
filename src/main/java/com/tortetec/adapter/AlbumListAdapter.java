/*
 * Shows a list of remote photo and movie files and downloads them over HTTP into local folders.
 * getView binds each ListItem to a recycled row. A row shows a date header taken from strs, which
 * paixu builds, plus its size, a lock icon, checkbox state kept in checkMap and mCheckedData, and
 * the download buttons. A download button opens a CommonDialog and runs a DownloadFileFromURL task
 * that reports progress to it; finishing, failing, the cancel button, cancelFile and
 * onEventMainThread each clear isDowloading, close the dialog and cancel heartTimer. Thumbnails
 * load on a single worker thread that the constructor starts and only release stops: getView
 * queues the positions of rows without a local thumbnail, and the worker saves each one and posts
 * to mHandler so the rows are bound again.
 */
package com.tortetec.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.bean.ListItem;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class AlbumListAdapter extends BaseAdapter {

    /**
     * Rows on screen. The same position indexes checkMap, strs and list, so those three line up
     * with this list only while it keeps its order and length.
     */
    private ArrayList<ListItem> listData;
    private Context context;
    /**
     * Media details for each position, read from each map's "String" entry as comma-separated
     * width, height, an optional frame rate and a duration; getView parses it.
     */
    private List<HashMap<String, String>> list;
    private CommonDialog dialog;
    /**
     * The row being bound at the moment; every getView call overwrites it, so the click handlers
     * read their row from the view tag instead.
     */
    private ListItem newsItem;
    /**
     * True from a download button tap until that download ends. While it is true getView skips the
     * local-file check, and cancelFile and onEventMainThread have something to stop.
     */
    private boolean isDowloading;
    /**
     * The one running download task; each tap replaces it with a fresh task.
     */
    private DownloadFileFromURL downloadFileFromURL;
    private Timer heartTimer;
    /**
     * Local target file of the current download. Cancel and failure delete it, and cancelFile and
     * onPostExecute compare its length with videoSize.
     */
    private File cancleFile;
    /**
     * Remote size as formatted text. Completion checks compare formatted texts, so two byte counts
     * that format to the same text count as equal.
     */
    private String videoSize;
    private boolean isItemEnable = true; // 判断item能不能点击
    private boolean showCh = false;
    /**
     * Reflects only the last row getView bound, since each bind sets it from that row's attribute.
     */
    private boolean isLock = false;
    public boolean sendCmd = true;
    /**
     * Set by doInBackground when the transfer throws; onPostExecute shows success only while it is
     * false.
     */
    private boolean dowFail = false;
    List<String> stringList = new ArrayList<>();
    /**
     * One entry per position: the day text for the first row of each day and null for later rows
     * of a day seen before. Empty until paixu runs.
     */
    List<String> strs = new ArrayList<>();
    /**
     * Thumbnails are queued and taken only while this is SCROLL_STATE_IDLE.
     */
    private int mScrollingState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;//scroll停止滑动的时候
    private boolean isLooper = true;
    /**
     * Condition of the worker loop; release clears it.
     */
    private boolean bRunning = true;//是否是循环请求图片线程开始
    private HttpURLConnection httpURLConnection = null;
    /**
     * One thread that runs the endless thumbnail loop. Any other task submitted here waits until
     * that loop returns.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * While true the worker does not take from the queue; the worker sets it back to false after
     * each item.
     */
    private AtomicBoolean mIsStartLoading = new AtomicBoolean(false);
    private OnCheckedDataListener mOnCheckedDataListener;
    /**
     * Position to ticked state. getView reads it, and a missing key shows as unticked.
     */
    private Map<Integer, Boolean> checkMap = new HashMap<>();
    /**
     * Ticked items in the order they were ticked; it is handed whole to the listener after each
     * change.
     */
    private List<ListItem> mCheckedData = new ArrayList<>();
    /**
     * Holds Integer positions for thumbnail requests and Runnables given to add. It is null after
     * release.
     */
    private LinkedBlockingDeque<Object> linkedBlockingDeque = new LinkedBlockingDeque<Object>();
    /**
     * Built without a Looper argument, so it runs on the thread that creates the adapter. Any
     * message refreshes the list; the worker sends one after each saved thumbnail. Runnables
     * posted from doInBackground run in place of handleMessage.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AlbumListAdapter.this.notifyDataSetChanged();
        }
    };


    private final String TAG = AlbumListAdapter.class.getSimpleName();
    private ToastComon toastComon = ToastComon.createToastConfig();

    /**
     * Marks every row unticked and starts the thumbnail worker right away, so the worker is
     * already waiting when getView first queues positions.
     */
    public AlbumListAdapter(Context context, ArrayList<ListItem> listData, List<HashMap<String, String>> list) {
        this.listData = listData;
        this.context = context;
        this.list = list;
        Util.checkLocalFolder();
        initMap();
        startLoading();
    }

    /**
     * 每一分钟发一次心跳包
     */
    private void sendHeartBeat() {
        // Each call stores a fresh Timer here, and cancelling heartTimer stops only the latest
        // one. The task runs on the timer's own thread, which keeps the network call off the main
        // thread.
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.e(TAG,"发送9983");
                // Sends command 9983 to the device at Util.getDeciceIP.
                NVTKitModel.customFunctionForCommand("http://" + Util.getDeciceIP() + "/?custom=1&cmd=9983");
            }
        }, 0, 60 * 1000);

    }

    /**
     * 按日期分组，同一天只保留第一条的日期标题
     */
    public void paixu(ArrayList<ListItem> listData) {
        // Takes the text before the first space of each time, so "2018/05/08 16:12:45" gives
        // "2018/05/08". A time that is empty or only spaces adds nothing, which leaves strs
        // shorter than listData.
        List<String> list;
        list = new ArrayList<String>();
        strs = new ArrayList<>();
        if (listData.size() != 0) {
            for (int i = 0; i < listData.size(); i++) {
                String time = listData.get(i).getTime(); //2018/05/08 16:12:45
                Matcher matcher = Pattern.compile("[^ ]+").matcher(time);  //精确到天
                if (matcher.find()) {
                    list.add(matcher.group(0));
                }
            }

            // Checks against every earlier day, not only the one before. For days A, A, B, A the
            // result is A, null, B, null, so the headers group correctly only when the rows are
            // sorted by time.
            for (String str : list) {
                if (strs.contains(str)) {
                    str = null;
                }
                strs.add(str);
                Log.e(TAG, "排序str:" + str);
            }
        }
    }


    @Override
    public boolean isEnabled(int position) {
        return isItemEnable;
    }

    public boolean isHasLock() {
        return isLock;
    }

    /**
     * getView reads the global MyApp.showC, not showCh, so this switches selection mode for every
     * adapter that reads that flag.
     */
    public void showCheck() {
        showCh = true;
        MyApp.showC = true;
    }

    public void noShowCheck() {
        showCh = false;
        MyApp.showC = false;
    }

    public void disableItem() {
        isItemEnable = false;
        notifyDataSetChanged();
    }

    /**
     * Sets positions 0 to size-1 to false. It leaves keys beyond the current size and mCheckedData
     * as they are. getView calls it on each bind outside selection mode, so leaving that mode
     * drops all ticks.
     */
    public void initMap() {
        for (int i = 0; i < listData.size(); i++) {
            checkMap.put(i, false);
        }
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
     * After this every box shows unticked, because getView turns a missing key into false.
     */
    public void clearCheckedMap() {
        checkMap.clear();
    }

    public void enableItem() {
        isItemEnable = true;
        notifyDataSetChanged();
    }

    private void startSyncLoading() {
        new Thread() {
            @Override
            public void run() {
            }
        }.start();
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
        // The position also serves as the id, so ids change when rows are removed.
        return position;
    }

    /**
     * Later rows move down one place, while checkMap, strs and list keep their old positions.
     */
    public void removeItem(int position) {
        if (listData.isEmpty()) {
            return;
        } else {
            listData.remove(position);
            notifyDataSetChanged();
        }
    }

    public void removeAll() {
        if (listData.isEmpty()) {
            return;
        } else {
            listData.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater mInflater = LayoutInflater.from(context);
            view = mInflater.inflate(R.layout.list_row_layout, null);
            holder = new ViewHolder();
            holder.headlineView = view.findViewById(R.id.title);
            holder.imageView = view.findViewById(R.id.thumbImage);
            holder.tv_size = view.findViewById(R.id.size);
            holder.time = view.findViewById(R.id.tii);
            holder.movie_time = view.findViewById(R.id.movie_time);
            holder.type_time = view.findViewById(R.id.type_time);
            holder.reslution = view.findViewById(R.id.reslution);
            holder.dowMovie = view.findViewById(R.id.dow_movie);
            holder.dowPhoto = view.findViewById(R.id.dow_photo);
            holder.showChoose = view.findViewById(R.id.show_choose);
            holder.ivLock = view.findViewById(R.id.iv_lock);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A position past the end, after the list shrank, returns the row unbound.
        if (listData.size() <= position) {
            return view;
        }

        newsItem = listData.get(position);
        // A null entry means the day already has a header higher up. If strs is empty, the header
        // keeps the visibility of the recycled row.
        if (strs.size() != 0) {
            if (strs.get(position) == null) {
                holder.type_time.setVisibility(View.GONE);
            } else {
                holder.type_time.setVisibility(View.VISIBLE);
                holder.type_time.setText(strs.get(position));
            }
        }

        holder.headlineView.setText(newsItem.getName());
        holder.time.setText(newsItem.getTime());
        // Rows whose attribute is "33" show the lock icon.
        if ("33".equals(newsItem.getAttr())) {
            holder.ivLock.setVisibility(View.VISIBLE);
            isLock = true;
        } else {
            holder.ivLock.setVisibility(View.GONE);
            isLock = false;
        }
        // The size must be a decimal number of bytes, since Long.valueOf throws outside the try
        // below. The click handlers capture the formatted text.
        final String size = Formatter.formatFileSize(context, Long.valueOf(newsItem.getSize()));
        if (!TextUtils.isEmpty(size)) {
            holder.tv_size.setText(size);
        }

        if (newsItem.getIsChoose()) {
            holder.showChoose.setChecked(true);
        } else {
            holder.showChoose.setChecked(false);
        }

        // Replaces the tick set just above from getIsChoose, so checkMap decides what is shown.
        holder.showChoose.setChecked(checkMap.get(position) != null ? checkMap.get(position) : false);
        // A new listener on every bind captures this row's position. The setChecked calls above
        // can still fire the listener left on a recycled row.
        holder.showChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a change the user presses through counts, so a programmatic setChecked from
                // a recycled row never reaches checkMap.
                if (!buttonView.isPressed()) {
                    return;
                }
                checkMap.put(position, isChecked);
                if (isChecked) {
                    mCheckedData.add(listData.get(position));
                } else {
                    mCheckedData.remove(listData.get(position));
                }
                // No null check here, so setOnCheckedDataListener must be called before the user
                // can tick a box.
                mOnCheckedDataListener.checkedData(mCheckedData);
            }
        });

        // Outside selection mode the checkbox is hidden and all ticks are reset. Names with "JPG"
        // get the photo button, and all others get the movie button.
        if (!MyApp.showC) {
            holder.showChoose.setVisibility(View.GONE);
            initMap();
            Log.e(TAG, "状态showCh2" + showCh);
            if (Util.isContainExactWord(newsItem.getName(), "JPG")) {
                holder.dowMovie.setVisibility(View.GONE);
                holder.dowPhoto.setVisibility(View.VISIBLE);
            } else {
                holder.dowMovie.setVisibility(View.VISIBLE);
                holder.dowPhoto.setVisibility(View.GONE);
            }
        } else {
            Log.e(TAG, "状态showCh1" + showCh);
            holder.dowMovie.setVisibility(View.GONE);
            holder.dowPhoto.setVisibility(View.GONE);
            holder.showChoose.setVisibility(View.VISIBLE);
        }
        if (isItemEnable) {
            holder.dowMovie.setEnabled(true);
            holder.dowPhoto.setEnabled(true);
        } else {
            holder.dowMovie.setEnabled(false);
            holder.dowPhoto.setEnabled(false);
        }

        // The tag carries the position so the handler reads its row when the tap happens.
        holder.dowMovie.setTag(position);
        holder.dowMovie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Files whose size formats to "0 M" or "0 B" are refused before any space check.
                if ("0 M".equals(size) || "0 B".equals(size)) {
                    toastComon.ToastShow(context, Toast.LENGTH_SHORT, context.getString(R.string.bad_file));
                    return;
                }
                int index = (int) v.getTag();
                Log.e(TAG, "剩余空间:" + Formatter.formatFileSize(context, Long.valueOf(Util.getAvailableInternalMemorySize())));
                Log.e(TAG, "下载所需空间:" + Formatter.formatFileSize(context, Long.valueOf(listData.get(index).getSize())));
                // The file must be strictly smaller than the free internal memory; an equal size
                // is refused.
                if (Long.valueOf(listData.get(index).getSize()) >= Util.getAvailableInternalMemorySize()) {
                    toastComon.ToastShow(context, Toast.LENGTH_SHORT, context.getString(R.string.not_enough_space));
                } else {
                    videoSize = size;
                    dowFail = false;
                    // Only the base name of the remote name is used, so the file lands directly in
                    // the movie folder.
                    cancleFile = new File(Util.local_movie_path + "/" + localName(listData.get(index).getName()));
                    dialog = new CommonDialog(context);
                    isDowloading = true;
                    dialog.setMessage(listData.get(index).getName());
                    dialog.setTitle(R.string.dowload_title);
                    // The dialog cannot be dismissed by back or an outside touch, so only its
                    // cancel button, completion or failure close it.
                    dialog.setCancelable(false);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setMax(100);
                    dialog.setOnClickCancel(new CommonDialog.MyOnClickListener() {
                        @Override
                        public void MyOnclick() {
                            // Stops the task, drops the partial file and the download state, and
                            // ends the heartbeat.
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
                    dialog.show();
                    // The heartbeat runs only for movie downloads. It fires at once and then every
                    // 60 s until heartTimer is cancelled on finish, failure or cancel, so it starts
                    // before the download, which may fail at once.
                    sendHeartBeat();
                    // A new task on every tap, because an AsyncTask can be executed only once.
                    downloadFileFromURL = new DownloadFileFromURL();
                    downloadFileFromURL.execute(listData.get(index).getUrl(), listData.get(index).getName());
                }
            }
        });
        holder.dowPhoto.setTag(position);
        holder.dowPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the movie handler, this one has no zero-size check and starts no
                // heartbeat.
                int index = (int) v.getTag();
                Log.e(TAG, "剩余空间:" + Formatter.formatFileSize(context, Long.valueOf(Util.getAvailableInternalMemorySize())));
                Log.e(TAG, "下载所需空间:" + Formatter.formatFileSize(context, Long.valueOf(listData.get(index).getSize())));
                if (Long.valueOf(listData.get(index).getSize()) >= (Util.getAvailableInternalMemorySize())) {
                    toastComon.ToastShow(context, Toast.LENGTH_SHORT, context.getString(R.string.not_enough_space));
                } else {
                    // cancelFile compares the local file with it, as for a movie.
                    videoSize = size;
                    dowFail = false;
                    cancleFile = new File(Util.local_photo_path + "/" + localName(listData.get(index).getName()));
                    dialog = new CommonDialog(context);
                    isDowloading = true;
                    dialog.setMessage(listData.get(index).getName());
                    dialog.setTitle(R.string.dowload_title);
                    dialog.setCancelable(false);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setMax(100);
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
                    dialog.show();
                    downloadFileFromURL = new DownloadFileFromURL();
                    downloadFileFromURL.execute(listData.get(index).getUrl(), listData.get(index).getName());
                }

            }
        });
        // While a download is running (a batch or a single row), local files are not checked.
        // Otherwise a local copy that fails isFileCompile is deleted and the download buttons are
        // shown again.
        if (!MyApp.isDowloading && !isDowloading) {
            // Util.newFile gives the expected local copy of this row's file; the test only runs
            // when that file exists.
            File newFile = Util.newFile(newsItem.getName());
            Log.e(TAG, "AlbumListAdapter" + newFile.getPath());
            if (newFile.exists()) {
                if (Util.isFileCompile(context, newFile, newsItem.getSize())) {
                    holder.dowMovie.setVisibility(View.GONE);//已完整下载，不显示下载按钮
                    holder.dowPhoto.setVisibility(View.GONE);//已完整下载，不显示下载按钮
                } else {
                    holder.dowMovie.setVisibility(View.VISIBLE);
                    holder.dowPhoto.setVisibility(View.VISIBLE);
                    newFile.delete();
                }
            }
        }


        // A saved thumbnail is decoded from disk on this thread each time the row is bound.
        // decodeFile returns null for an unreadable file, which clears the image.
        boolean isImageDownload = newsItem.isImageDownload();
        if (holder.imageView != null) {
            if (isImageDownload) {
                File thumbnailFile = new File(Util.local_thumbnail_path + "/" + localName(newsItem.getName()));
                Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
                holder.imageView.setImageBitmap(bitmap);
            } else {
                // Only an idle list queues the position, and each bind may queue it again; the
                // worker skips items already marked as downloaded.
                if (mScrollingState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    holder.imageView.setImageResource(R.drawable.placeholder);
                    if (linkedBlockingDeque != null) {
                        linkedBlockingDeque.add(position);
                    }
                } else {
                    holder.imageView.setImageResource(R.drawable.placeholder);
                }
            }
        }
        // Any parsing error, such as a missing field, a non-numeric duration or a position past
        // list, is swallowed, and the row keeps its recycled resolution and duration.
        try {
            if (list.size() != 0) {
                String videoInfo = list.get(position).get("String");
                // Four fields with a frame rate. Fields "1920", "1080", "30" and "125" show
                // "1920x1080 p30" and "02:05".
                if (videoInfo.contains("FrameRate")) {
                    String[] split = videoInfo.split(",");
                    String width = split[0];
                    String height = split[1];
                    String frameRate = split[2];
                    String videoTime = split[3];
                    // Media details are shown only when the URL does not end in .jpg or .JPG.
                    if (!newsItem.getUrl().endsWith(".jpg") && !newsItem.getUrl().endsWith(".JPG")) {
                        holder.reslution.setVisibility(View.VISIBLE);
                        holder.movie_time.setVisibility(View.VISIBLE);
                        //去掉所有非数字字符
                        Pattern pattern = Pattern.compile("[^0-9]");
                        Matcher widthMatcher = pattern.matcher(width);
                        Matcher heightMatcher = pattern.matcher(height);
                        Matcher frameRateMatcher = pattern.matcher(frameRate);
                        Matcher timeMatcher = pattern.matcher(videoTime);
                        holder.reslution.setText(widthMatcher.replaceAll("").trim() + "x" + heightMatcher.replaceAll("").trim() + " p" + frameRateMatcher.replaceAll("").trim());
                        // Only the digits of the duration remain, and they are read as seconds:
                        // 125 gives 2 and 5, so "02:05". 6000 gives "100:00".
                        int time = Integer.parseInt(timeMatcher.replaceAll("").trim());
                        holder.movie_time.setText(String.format("%02d", time / 60) + ":" + String.format("%02d", time % 60));
                    } else {
                        holder.reslution.setVisibility(View.GONE);
                        holder.movie_time.setVisibility(View.GONE);
                    }

                } else {
                    // Without "FrameRate" the fields are width, height and duration, and no frame
                    // rate is shown.
                    String[] split = videoInfo.split(",");
                    String width = split[0];
                    String height = split[1];
                    String videoTime = split[2];
                    if (!newsItem.getUrl().endsWith(".jpg") && !newsItem.getUrl().endsWith(".JPG")) {
                        holder.reslution.setVisibility(View.VISIBLE);
                        holder.movie_time.setVisibility(View.VISIBLE);
                        //去掉所有非数字字符
                        Pattern pattern = Pattern.compile("[^0-9]");
                        Matcher widthMatcher = pattern.matcher(width);
                        Matcher heightMatcher = pattern.matcher(height);
                        Matcher timeMatcher = pattern.matcher(videoTime);
                        holder.reslution.setText(widthMatcher.replaceAll("").trim() + "x" + heightMatcher.replaceAll("").trim());
                        int time = Integer.parseInt(timeMatcher.replaceAll("").trim());
                        holder.movie_time.setText(String.format("%02d", time / 60) + ":" + String.format("%02d", time % 60));
                    } else {
                        holder.reslution.setVisibility(View.GONE);
                        holder.movie_time.setVisibility(View.GONE);
                    }
                }

            }

        } catch (Exception e) {
        }

        return view;
    }

    /**
     * Used while a download may be running. The local file counts as complete when its formatted
     * length equals videoSize; otherwise the task is stopped and the file deleted. Whether the
     * file was found or not, the download state, heartbeat and dialog are ended afterwards.
     */
    public void cancelFile() {
        if (isDowloading) {
            try {
                FileInputStream fileInputStream = new FileInputStream(cancleFile);
                // available() on a freshly opened file gives its byte length, here as an int.
                int available = fileInputStream.available();
                fileInputStream.close();
                String localSize = Formatter.formatFileSize(context, Long.valueOf(available));
                if (!this.videoSize.equals(localSize)) {
                    downloadFileFromURL.cancel(true);
                    downloadFileFromURL = null;
                    cancleFile.delete();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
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
     * 判断缩略图是否获取成功的
     */
    private boolean checkThumbnailGetAble(String url) {
        HttpGet httpGet;
        HttpClient httpClient;
        httpGet = new HttpGet(url + "?custom=1&cmd=4001");
        httpClient = new DefaultHttpClient();
        HttpResponse httpResponse = null;
        boolean isSuccess = false;
        String data = null;
        try {
            httpResponse = httpClient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            data = EntityUtils.toString(entity, "UTF-8");
            if (data.contains("xml")) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Event "22" during a download discards the partial file, cancels the task and closes its
     * dialog and heartbeat.
     */
    public void onEventMainThread(String event) {
        Log.e(TAG, "现象2:" + event + "--");
        if ("22".equals(event) && isDowloading) {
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

    /**
     * Arguments are the URL and the remote name, and progress is a whole-percent string. The
     * result is always null. It relies on dialog and cancleFile being set by the tap handler
     * before execute.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        private String fileName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the transfer and resets the bar of the dialog the tap
            // handler built.
            dialog.setProgress(0);
        }

        public void deleteFile() {
            if (Util.isContainExactWord(fileName, "JPG")) {
                File photoFile = new File(Util.local_photo_path + "/" + localName(fileName));
                if (photoFile.exists()) {
                    photoFile.delete();
                }
            } else {
                File photoFile = new File(Util.local_movie_path + "/" + localName(fileName));
                if (photoFile.exists()) {
                    photoFile.delete();
                }
            }
        }

        @Override
        protected String doInBackground(String... f_url) {
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                // Kept in fileName for deleteFile.
                fileName = f_url[1];
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                String pathName;
                if (Util.isContainExactWord(f_url[1], "JPG")) {
                    pathName = Util.local_photo_path + "/" + localName(f_url[1]);
                } else {
                    pathName = Util.local_movie_path + "/" + localName(f_url[1]);
                }
                // An existing file is deleted first, so its length is 0 from here on: the Range
                // header asks for byte 0 onward, total starts at 0, and append mode writes into a
                // new file.
                File finalFile = new File(pathName);
                if (finalFile.exists()) {
                    finalFile.delete();
                }
                fos = new FileOutputStream(pathName, true);
                //打开连接
                //获取文件的大小
                connection.setRequestProperty("Range", "bytes=" + finalFile.length() + "-");
                connection.connect();
                // A content length of 0 makes the percentage division throw, which ends in the
                // catch as a failure; an unknown length of -1 gives negative percentages.
                int fileLength = connection.getContentLength();
                //输入流
                is = new BufferedInputStream(connection.getInputStream());
                byte[] bytes = new byte[2048];
                int len;
                long total = 0 + finalFile.length();
                int progress_temp = 0;
                // isCancelled is checked before writing, so a chunk read after cancelling is never
                // written.
                while ((len = is.read(bytes)) != -1) {
                    if (isCancelled()) { // 任务取消
                        break;
                    }
                    total += len;
                    // With 1000 bytes expected and 250 received this publishes "25".
                    publishProgress("" + (int) (total * 100 / fileLength));
                    //写文件
                    fos.write(bytes, 0, len);
                    // Logs each time the whole percent rises; it does not affect progress.
                    if (progress_temp < (int) (total * 100 / (fileLength + finalFile.length()))) {
                        progress_temp = (int) (total * 100 / (fileLength + finalFile.length()));
                        Log.e(TAG, "progress:" + progress_temp);
                    }
                }
                fos.flush();
                fos.close();
                is.close();
            } catch (Exception e) {
                Log.e(TAG, "doInBackground异常" + e.getMessage());
                // Makes onPostExecute skip its success path.
                dowFail = true;
                // Toasts need the main thread; this is the task's worker.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (e.toString().contains("No space left on device")) {//空间不足时报的提示
                            toastComon.ToastShow(context, Toast.LENGTH_SHORT, context.getString(R.string.not_enough_space));
                        } else if (e.toString().contains("thread interrupted")) {
                            toastComon.ToastShow(context, Toast.LENGTH_SHORT, context.getString(R.string.dowload_interrupted));
                        } else {
                            toastComon.ToastShow(context, Toast.LENGTH_SHORT, context.getString(R.string.muti_dowload_excepyion));
                        }
                    }
                });
                // Cancelling its own task means onPostExecute will not run, so the cleanup happens
                // here on the worker thread.
                downloadFileFromURL.cancel(true);
                downloadFileFromURL = null;
                cancleFile.delete();
                isDowloading = false;
                dialog.dismiss();
                if (heartTimer != null) {
                    heartTimer.cancel();
                }
            } finally {
                // Closes what a failure left open; a second close after success does nothing.
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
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
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String s) {
            // Photos, meaning a target name containing "JPG", count as done unless the transfer
            // failed. Movies must also match videoSize. A movie whose file is missing changes
            // nothing here.
            Log.e(TAG, "回调了完成");
            // dismiss the dialog after the file was downloaded
            if (cancleFile.getName().contains("JPG")) {
                if (!dowFail) {
                    toastComon.ToastShow(context, Toast.LENGTH_SHORT, context.getString(R.string.toast_download_success));
                    isDowloading = false;
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            // The dialog's context is cast to a ContextWrapper. Dismissing happens
                            // only while the owning Activity is neither finishing nor destroyed,
                            // because a window whose Activity is gone cannot be dismissed.
                            Context dialogContext = ((ContextWrapper) dialog.getContext())
                                    .getBaseContext();
                            if (dialogContext instanceof Activity) {
                                if (!((Activity) dialogContext).isFinishing() && !((Activity) dialogContext).isDestroyed()) {
                                    dialog.dismiss();
                                }
                            } else {
                                dialog.dismiss();
                            }
                        }
                        dialog = null;

                    }
                    // isDowloading is false now, so binding the rows again runs the local-file
                    // check and hides the download button of the finished file.
                    notifyDataSetChanged();
                    if (heartTimer != null) {
                        heartTimer.cancel();
                    }
                }
            } else {
                if (cancleFile.exists()) {
                    try {
                        FileInputStream fileInputStream = new FileInputStream(cancleFile);
                        int available = fileInputStream.available();
                        fileInputStream.close();
                        String localSize = Formatter.formatFileSize(context, Long.valueOf(available));
                        // Equal formatted sizes mean the movie is complete.
                        if (AlbumListAdapter.this.videoSize.equals(localSize)) {
                            if (!dowFail) {
                                toastComon.ToastShow(context, Toast.LENGTH_SHORT, context.getString(R.string.toast_download_success));
                                isDowloading = false;
                                if (dialog != null) {
                                    if (dialog.isShowing()) {
                                        Context dialogContext = ((ContextWrapper) dialog.getContext())
                                                .getBaseContext();
                                        if (dialogContext instanceof Activity) {
                                            if (!((Activity) dialogContext).isFinishing() && !((Activity) dialogContext).isDestroyed()) {
                                                dialog.dismiss();
                                            }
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
                            // Size texts differ, so the movie is treated as incomplete and
                            // deleted.
                            downloadFileFromURL.cancel(true);
                            downloadFileFromURL = null;
                            cancleFile.delete();
                            isDowloading = false;
                            dialog.dismiss();
                            if (heartTimer != null) {
                                heartTimer.cancel();
                            }
                        }
                        Log.e(TAG, "视频大小" + localSize);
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
     * Only the first listener is kept; later calls are ignored.
     */
    public void setOnCheckedDataListener(OnCheckedDataListener onCheckedDataListener) {
        if (mOnCheckedDataListener == null) {
            mOnCheckedDataListener = onCheckedDataListener;
        }
    }

    public interface OnCheckedDataListener {
        void checkedData(List<ListItem> data);
    }

    /**
     * Takes the AbsListView.OnScrollListener states; any state but idle stops both queuing and
     * taking.
     */
    public void setScrollingState(int scrollingState) {
        mScrollingState = scrollingState;
    }

    /**
     * Drops pending requests only; the worker keeps running and waits for new ones.
     */
    public void stopLoading() {
        if (linkedBlockingDeque != null) {
            linkedBlockingDeque.clear();
        }
    }

    /**
     * Ends the worker loop after its current item and ends the worker thread, even one waiting on
     * the empty queue. From here on add() and getView stop queuing because the queue is null.
     */
    public void release() {
        bRunning = false;
        if (linkedBlockingDeque != null) {
            linkedBlockingDeque.clear();
            linkedBlockingDeque = null;
        }
        executorService.shutdownNow();
    }

    /**
     * Each call submits another loop, and on the single thread a second loop starts only after the
     * first ends. While the list scrolls or mIsStartLoading is true, the loop checks again at once
     * without blocking.
     */
    public void startLoading() {
        Log.d(TAG, "startLoading: ");
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                while (bRunning) {
                    try {
                        Log.d(TAG, "run: start take");
                        if (mScrollingState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || mIsStartLoading.get()) {
                            continue;
                        }
                        // Blocks until an item arrives. shutdownNow in release interrupts this
                        // wait, the exception is caught, and the loop then sees bRunning false and
                        // ends.
                        Object obj = linkedBlockingDeque.take();
                        if (obj instanceof Integer) {
                            int position = ((Integer) obj).intValue();
                            // Positions that no longer exist after the list shrank are skipped.
                            if (position >= listData.size()) {
                                continue;
                            }
                            ListItem item = listData.get(position);
                            if (item == null || item.isImageDownload()) {
                                continue;
                            }
                            String fileName = item.getName();
                            String fileUrl = item.getUrl();
                            Log.d(TAG, "run: start download bitmap");
                            Bitmap bitmap = downloadBitmap(fileUrl, fileName);
                            if (bitmap != null) {
                                item.setImageDownload(true);
                                // The message content is ignored; the handler refreshes the list
                                // on its own thread.
                                mHandler.obtainMessage(1).sendToTarget();
                                // The image is already saved to disk, and getView decodes it from
                                // there, so this copy is freed.
                                bitmap.recycle();
                            }
                        } else if (obj instanceof Runnable) {
                            ((Runnable) obj).run();
                            Log.d(TAG, "run: start runnable");
                        }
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
     * 只保留文件名部分，去掉其中的目录
     */
    private static String localName(String name) {
        if (name == null) {
            return null;
        }
        return new File(name.replace('\\', '/')).getName();
    }


    /**
     * @param url : image url
     */
    private Bitmap downloadBitmap(String url, String name) {
        File file = new File(Util.local_thumbnail_path, localName(name));
        HttpGet httpGet;
        HttpClient httpClient;
        httpGet = new HttpGet(url + "?custom=1&cmd=4001");
        httpClient = new DefaultHttpClient();
        Bitmap bitmap = null;
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            InputStream inputStream = entity.getContent();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                } catch (Exception e) {
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                return bitmap;
            }
            else {
                return null;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * After release the queue is null and the object is dropped without running.
     */
    public synchronized void add(Object obj) {
        if (linkedBlockingDeque != null) {
            linkedBlockingDeque.add(obj);
            Log.d(TAG, "add: " + obj);
        }
    }

    /**
     * 视图容器类
     */
    public class ViewHolder {
        TextView headlineView;
        TextView time;
        TextView tv_size;
        ImageView imageView;
        ImageView dowMovie;
        ImageView ivLock;
        ImageView dowPhoto;
        TextView movie_time;
        TextView type_time;
        TextView reslution;
        CheckBox showChoose;
    }
}
