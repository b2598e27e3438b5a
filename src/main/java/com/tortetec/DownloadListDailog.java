/*
 * Downloads a batch of media files at once inside a dialog and shows each one's progress in a
 * list. The constructor or setData wraps each file in a row item. show() attaches the adapter and
 * starts one HTTP GET per row on a shared executor, and each request's callback updates its row
 * and counts ended requests, posting "finish" on EventBus once every row has ended. The row index
 * is the common key across the item list, the handler list, the temp-file map and each callback.
 * Cancelling a row or dismissing stops requests and deletes incomplete temp files, and dismiss
 * resets all state for the next batch.
 */
package com.tortetec;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.widget.Toast;

import com.tortetec.DaZhong.R;
import com.tortetec.adapter.DownloadAdapter2;
import com.tortetec.bean.DownloadListItem;
import com.tortetec.bean.MediaFile;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import com.ypy.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DownloadListDailog extends AlertDialog {

    private final String TAG = DownloadListDailog.class.getSimpleName();
    
    /**
     * Caps how many transfers run at once; rows beyond three wait on the executor.
     */
    private static final int MAX_DOWNLOAD_THREAD = 3;
    
    private RecyclerView mListView;
    
    private DownloadAdapter2 mListAdapter;
    
    private List<DownloadListItem> mListData = new ArrayList<DownloadListItem>();

    /**
     * Request handlers in row order, so a row position picks its handler.
     */
    private List<Callback.Cancelable> mHttpHandlerList = new ArrayList<>();
    
    /**
     * Temp-file handles keyed "file_" plus the row index.
     */
    private Map<String, File> fileMap=new HashMap<String, File>();
    
    /**
     * Rows whose request has ended by success, cancel or error.
     */
    private int mCounter = 0;

    private Context mContext;
    private List<MediaFile> datas;
    private ToastComon toastComon;

    private final Executor executor = new PriorityExecutor(MAX_DOWNLOAD_THREAD, true);

    public DownloadListDailog(Context context, List<MediaFile> data) {
        super(context);
        mContext = context;
        datas = data;
        // Rows are built here, before the view exists; the adapter and the requests wait for
        // show().
        preProcessData(data);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.muti_download);
toastComon=ToastComon.createToastConfig();
        mListView = findViewById(R.id.down_recycler);
        ((SimpleItemAnimator) mListView.getItemAnimator()).setSupportsChangeAnimations(false);
        mListView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void preProcessData(List<MediaFile> data) {
        // Null or empty input keeps the current rows.
        if (data == null || data.size() == 0) {
            return;
        }
        mListData.clear();
        for (int i = 0; i < data.size(); i++) {
            DownloadListItem item = new DownloadListItem(data.get(i));
            mListData.add(item);
        }
    }

    public void setData(List<MediaFile> data) {
        // Ignored while showing, because running callbacks find their row by index in this list.
        if (isShowing()) {
            return;
        }
        preProcessData(data);
    }

    private void initListView() {
        if (mListData == null || mListData.size() == 0) {
            return;
        }
        // The adapter must be assigned before the callbacks below are built, since each callback
        // captures the current adapter when it is created.
        if (mListAdapter == null) {
            mListAdapter = new DownloadAdapter2(getContext(), mListData);
            mListAdapter.setOnDownloadCancelListener(onDownloadCancelListener);
            mListView.setAdapter(mListAdapter);
        } else {
            mListAdapter.setData(mListData);
            mListAdapter.notifyDataSetChanged();
        }
        // Every show starts a request for every row, so each row's callback, handler and temp-file
        // entry share the index i.
        for (int i = 0; i < mListData.size(); i++) {
            MediaFile file = mListData.get(i).getMediaFile();
            ItemDownloadCallback callback = new ItemDownloadCallback(i);
            RequestParams params = new RequestParams(file.getUrl());
            params.setAutoResume(false);
            params.setAutoRename(false);
            params.setSaveFilePath(file.getFilePath());
            params.setExecutor(executor);
            params.setCancelFast(false);
            Callback.Cancelable httpHandler = x.http().get(params, callback);
            mHttpHandlerList.add(httpHandler);
            String filePath;
            // The check is case-sensitive: "A001.JPG" gives a photo-folder path ending in
            // "/A001.JPG.tmp", while "a001.jpg" or any other name goes to the movie folder.
            if (file.getName().contains("JPG")) {
                filePath=Util.local_photo_path+"/"+file.getName()+".tmp";
            }else {
                filePath=Util.local_movie_path+"/"+file.getName()+".tmp";
            }
            // dismiss() empties fileMap, so each batch records its own files here.
            File f=fileMap.get("file_"+i);
            if (f==null) {
                f=new File(filePath);
                fileMap.put("file_"+i, f);
            }
        }
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, so the list view exists before
        // initListView uses it.
        super.show();
        initListView();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Downloads still running stop with the dialog; their late callbacks see another adapter
        // and do nothing.
        cancelAllDowload();
        // The clearing must follow cancelAllDowload, which still reads the rows and the temp-file
        // map to decide what to delete; resetting the counter lets the next batch count from zero.
        mListAdapter = null;
        mListData.clear();
        mHttpHandlerList.clear();
        fileMap.clear();
        mCounter = 0;
    }

    private boolean complete() {
        // With three rows, the third callback that ends a request (success, cancel or error) makes
        // this true.
        return mCounter == mListData.size();
    }

    /**
     * Handles every event of one row's request; its own cancel() and isCancelled() stop nothing,
     * since rows are cancelled through the handlers in mHttpHandlerList.
     */
    private class ItemDownloadCallback implements Callback.CommonCallback<File>, Callback.ProgressCallback<File>, Callback.Cancelable {

        private int index = 0;

        // The adapter of the batch this request belongs to; once the dialog is dismissed the
        // rows are gone and the callbacks do nothing.
        private final DownloadAdapter2 adapter = mListAdapter;
        
        public ItemDownloadCallback(int index) {
            this.index = index;
        }
        
        @Override
        public void onWaiting() {
        }

        @Override
        public void onStarted() {
            // A started request moves its row to state 0, which the adapter shows as waiting.
            if (adapter != mListAdapter) {
                return;
            }
            mListData.get(index).setState(0);
            mListAdapter.notifyItemChanged(index);
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            if (adapter != mListAdapter) {
                return;
            }
            mListData.get(index).setState(1);
            // Multiplying before dividing keeps whole-number precision: 512 of 2048 bytes gives
            // 25. An unknown or zero length shows 0.
            mListData.get(index).setProgress(total > 0 ? (int) (current * 100L / total) : 0);
            mListAdapter.notifyItemChanged(index);
        }

        @Override
        public void onSuccess(File result) {
            if (adapter != mListAdapter) {
                return;
            }
            // A result of exactly 128 bytes is treated as a failed download: the row shows state
            // 4, the file at Util.newFile's path for this name is deleted and the media scanner is
            // told. Any other result marks the row finished at 100.
            if (null!=result&&result.length()==128) {
                Log.e(TAG, "onSuccess:128 128异常");
                mListData.get(index).setState(4);
                mListAdapter.notifyItemChanged(index);
                File file = Util.newFile(mListData.get(index).getMediaFile().getName());
                if (file.exists()) {
                    file.delete();
                }
                Util.scannerDcimFile(file, mContext);
            } else {
                mListData.get(index).setState(3);
                mListData.get(index).setProgress(100);
                mListAdapter.notifyItemChanged(index);
            }
            mCounter++;
            if (complete()) {
                EventBus.getDefault().post("finish");
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            if (adapter != mListAdapter) {
                return;
            }
            // A cancelled row shows state 2 and counts as ended, like a success.
            mListData.get(index).setState(2);
            mListAdapter.notifyItemChanged(index);
            mCounter++;
            if (complete()) {
                EventBus.getDefault().post("finish");
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            if (adapter != mListAdapter) {
                return;
            }
            Log.e(TAG, "onError:"+ex.toString());
            // Only the counter moves here; the row's state is left as it was. When this error ends
            // the batch, "finish" is posted and no toast is shown; otherwise the toast is chosen
            // by the exception text, e.g. a message containing "No space left on device" shows the
            // not-enough-space text.
            mCounter++;
            if (complete()) {
                EventBus.getDefault().post("finish");
            }else if (ex.toString().contains("No space left on device")) {
                toastComon.ToastShow(getContext(), Toast.LENGTH_SHORT, getContext().getString(R.string.not_enough_space));
            }else if (ex.toString().contains("thread interrupted")) {
                toastComon.ToastShow(getContext(), Toast.LENGTH_SHORT, getContext().getString(R.string.dowload_interrupted));
            }else {
                toastComon.ToastShow(getContext(), Toast.LENGTH_SHORT, getContext().getString(R.string.muti_dowload_excepyion));
            }
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    }

    private final DownloadAdapter2.OnDownloadCancelListener onDownloadCancelListener = new DownloadAdapter2.OnDownloadCancelListener() {
        @Override
        public void onCancel(int position) {
            // Rejects positions that have no stored handler.
            if (position < 0 || position >= mHttpHandlerList.size()) {
                Log.e(TAG, "Get empty HttpHandler list while canceling download!");
                return;
            }
            Callback.Cancelable httpHandler = mHttpHandlerList.get(position);
            if (httpHandler != null) {
                httpHandler.cancel();
                // After cancelling, the temp file is checked against the item's expected size; its
                // map entry is removed either way, so cancelAllDowload will not check it again.
                File file=fileMap.get("file_"+position);
                if (null!=file) {
                    boolean finished=Util.isFileCompile(mContext,file, mListData.get(position).getMediaFile().getSize());
                    // 删除下载缓存文件
                    if (!finished) {//没下载完成才删除
                        fileMap.get("file_"+position).delete();
                        Log.d("LHP", "delete file : "+position);
                    }
                    fileMap.remove("file_"+position);
                }
            } else {
                Log.e(TAG, "Get null HttpHandler while canceling download!");
            }
        }
    };

    public void cancelAllDowload() {
        // First cancels every stored request, then walks the rows and deletes each temp file still
        // in the map that Util.isFileCompile does not report as complete. Entries removed by a
        // single-row cancel are skipped, and the map itself is left for dismiss to clear.
        int handlerCount = mHttpHandlerList.size();
        for (int i = 0; i < handlerCount; i++) {
            Callback.Cancelable httpHandler = mHttpHandlerList.get(i);
            if (httpHandler != null) {
                httpHandler.cancel();
            } else {
                Log.e(TAG, "Get null HttpHandler while canceling download!");
            }
        }

        int itemCount= mListData.size();
        for (int i = 0; i < itemCount; i++) {
            File file=fileMap.get("file_"+i);
            if (null!=file) {
                boolean finished=Util.isFileCompile(mContext,file, mListData.get(i).getMediaFile().getSize());
                // 删除下载缓存文件
                if (!finished) {//没下载完成才删除
                    fileMap.get("file_"+i).delete();
                    Log.d(TAG, "delete files : "+i);
                }
            }
        }
    }
}
