/*
 * Backs a ListView of downloads, one row per entry of the given URL and name lists. Each row's
 * start control begins an xUtils download to the photo or movie folder and reports progress in
 * that row. Recycled views are reused through the ViewHolders tag, so every callback compares the
 * holder's stored position before touching the row. A shared counter tallies successes and posts
 * "finish" over EventBus once it equals the number of URLs.
 */
package com.tortetec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tortetec.DaZhong.R;
import com.tortetec.util.Util;
import com.ypy.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter {
    private ArrayList<String> urlList;
    private ArrayList<String> nameList;
    /**
     * Handle of the most recently started download; each start replaces it.
     */
    private HttpHandler httpHandler;
    private Context context;
    /**
     * Successes so far across all rows; it is compared with urlList.size() after each one.
     */
    private int downLoadedcount = 0;

    /**
     * The lists are stored by reference, not copied, and names must cover every URL index, since
     * getView reads both at the same position.
     */
    public DownloadAdapter(Context context, ArrayList<String> urlList, ArrayList<String> nameList) {
        this.context = context;
        this.urlList = urlList;
        this.nameList = nameList;

    }

    @Override
    public int getCount() {
        return urlList.size();
    }

    @Override
    public Object getItem(int position) {
        return urlList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolders viewHolders = null;
        // Child views are inflated and looked up only when no recycled view is offered; otherwise
        // the holder comes back from the view's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.download, null);
            viewHolders = new ViewHolders();
            viewHolders.progressBar = convertView.findViewById(R.id.down_progress);
            viewHolders.textView = convertView.findViewById(R.id.down_current);
            viewHolders.tvName = convertView.findViewById(R.id.down_name);
            viewHolders.down_start = convertView.findViewById(R.id.down_start);
            viewHolders.down_cancel = convertView.findViewById(R.id.down_cancel);
            convertView.setTag(viewHolders);
        } else {
            viewHolders = (ViewHolders) convertView.getTag();
        }
        final String url = urlList.get(position);
        String savePath;

        String name = nameList.get(position);
        if (name.contains("JPG")) {
            savePath = Util.local_photo_path + "/" + name;
        } else {
            savePath = Util.local_movie_path + "/" + name;
        }
        viewHolders.tvName.setText(name);
        // Records which position this view now shows; callbacks from a download started for an
        // earlier position compare against it and skip the row.
        viewHolders.position = position;
        final HttpUtils utils = new HttpUtils();
        final String path = savePath;
        // Computed when the row is bound; a name that leaves its folder makes the start control do
        // nothing.
        final boolean pathInFolder = isWithinFolder(name.contains("JPG") ? Util.local_photo_path : Util.local_movie_path, savePath);
        final ViewHolders holders = viewHolders;
        viewHolders.down_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pathInFolder) {
                    return;
                }
                // Disabled while the download runs so repeated taps do not start it again; only
                // onFailure turns it back on.
                holders.down_start.setClickable(false);
                // Starts the transfer to path; the returned handle replaces httpHandler.
                httpHandler = utils.download(url, path, true, true, new RequestCallBack<File>() {
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        // The label changes only if the view still shows this position.
                        if (holders.position == position) {
                            holders.down_start.setText(context.getString(R.string.finish_download));
                        }
                        // Counted even if the view was recycled. Example: with three URLs, the
                        // third success posts "finish".
                        downLoadedcount++;
                        if (downLoadedcount == urlList.size()) {
                            EventBus.getDefault().post("finish");
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String msg) {
                        // The row says so and its start can be tapped again.
                        if (holders.position == position) {
                            holders.down_start.setText(context.getString(R.string.download_failure));
                            holders.down_start.setClickable(true);
                        }
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        super.onLoading(total, current, isUploading);
                        // A recycled view that now shows another file is left alone.
                        if (holders.position != position) {
                            return;
                        }
                        holders.down_start.setText(context.getString(R.string.downloding_download));
                        // total and current are cast to int for the bar, and the text shows, for
                        // example, 512 of 2048 bytes as 25%.
                        holders.progressBar.setMax((int) total);
                        holders.progressBar.setProgress((int) current);
                        holders.textView.setText(100 * current / total + "%");
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        if (holders.position == position) {
                            holders.down_start.setText(context.getString(R.string.wait_download));
                        }
                    }
                });
            }
        });
        return convertView;
    }

    /**
     * Canonical prefix test: "." and ".." segments and links are resolved first, and the trailing
     * separator stops a sibling folder with the same prefix from matching; any IOException counts
     * as outside.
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

    /**
     * Caches a row's child views in the view's tag, so getView looks them up only when it inflates
     * a new row.
     */
    class ViewHolders {
        TextView tvName;
        TextView textView;
        ProgressBar progressBar;
        TextView down_cancel;
        TextView down_start;
        /** The position the view was last bound to. */
        int position;
    }
}
