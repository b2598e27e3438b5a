/*
 * Binds a list of download items to rows that each show the file name, a progress bar with its
 * percentage, a status label and a cancel button. The list is held by reference, so the owner
 * changes each item's progress and state in place and calls the notify methods to redraw. setData
 * swaps the list without notifying. A cancel tap is passed to the registered listener as the row's
 * position.
 */
package com.tortetec;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortetec.DaZhong.R;
import com.tortetec.bean.DownloadListItem;
import com.tortetec.bean.MediaFile;

import java.util.List;

public class DownloadAdapter2 extends RecyclerView.Adapter<DownloadAdapter2.ViewHolder> {

    private List<DownloadListItem> mListData;
    private OnDownloadCancelListener mOnDownloadCancelListener;
    private Context context;

    public interface OnDownloadCancelListener {
        void onCancel(int position);
    }

    public DownloadAdapter2(Context context, List<DownloadListItem> data) {
        this.context=context;
        mListData = data;
    }

    public void setData(List<DownloadListItem> data) {
        mListData = data;
    }

    public void setOnDownloadCancelListener(OnDownloadCancelListener listener) {
        mOnDownloadCancelListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so RecyclerView only reuses a
        // holder for the same position and each row inflates its own view.
        return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        DownloadListItem item = mListData.get(position);
        MediaFile file = item.getMediaFile();
        holder.tvName.setText(file.getName());
        holder.progressBar.setProgress(item.getProgress());
        holder.textView.setText(item.getProgress() + "%");
        // The listener captures the position of this bind; with no registered cancel listener the
        // tap is ignored.
        holder.down_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDownloadCancelListener != null) {
                    mOnDownloadCancelListener.onCancel(position);
                }
            }
        });

        // 0 等待, 1 下载中, 2 已取消, 3 完成, 4 失败
        switch (item.getState()) {
            // Waiting and downloading rows keep the cancel button, while cancelled, finished and
            // failed rows hide it. Any other state leaves the label and button as the last bind of
            // this row set them.
            case 0:
                holder.down_start.setText(context.getString(R.string.wait_download));
                holder.down_cancel.setVisibility(View.VISIBLE);
                break;
            case 1:
                holder.down_start.setText(context.getString(R.string.downloding_download));
                holder.down_cancel.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.down_start.setText(context.getString(R.string.cancel_dd));
                holder.down_cancel.setVisibility(View.GONE);
                break;
            case 3:
                holder.down_start.setText(context.getString(R.string.finish_download));
                holder.down_cancel.setVisibility(View.GONE);
                break;
            case 4:
                holder.down_start.setText(context.getString(R.string.download_failure));
                holder.down_cancel.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return mListData != null ? mListData.size() : 0;
    }

    /**
     * Holds the views looked up once from the download row layout.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        TextView textView;
        TextView tvName;
        TextView down_start;
        TextView down_cancel;

        ViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.down_progress);
            textView = view.findViewById(R.id.down_current);
            tvName = view.findViewById(R.id.down_name);
            down_start=view.findViewById(R.id.down_start);
            down_cancel=view.findViewById(R.id.down_cancel);
        }
    }
}
