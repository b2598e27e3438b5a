/*
 * Binds download entries to rows in a RecyclerView. Each row shows the media file's name, a
 * progress bar with its percent text, and a label for the entry's state. The list is held by
 * reference and read at each bind, so progress and state changes appear only after the caller
 * notifies the adapter. Cancel taps go by row position to the registered listener, and the adapter
 * itself never changes the list.
 */
package com.tortetec.adapter;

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

    /**
     * Held by reference and may be null, in which case the list shows no rows.
     */
    private List<DownloadListItem> mListData;
    private Context context;

    class ViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        TextView textView;
        TextView tvName;
        TextView down_start;
        TextView down_cancel;

        ViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.down_progress);
            textView = itemView.findViewById(R.id.down_current);
            tvName = itemView.findViewById(R.id.down_name);
            down_start = itemView.findViewById(R.id.down_start);
            down_cancel = itemView.findViewById(R.id.down_cancel);
        }
    }

    public DownloadAdapter2(Context context, List<DownloadListItem> mList) {
        this.context = context;
        this.mListData = mList;
    }

    /**
     * Replaces the list without notifying RecyclerView, so the caller has to call a notify method
     * before the rows redraw.
     */
    public void setData(List<DownloadListItem> mListData) {
        this.mListData = mListData;
    }

    private OnDownloadCancelListener mOnDownloadCancelListener;

    public interface OnDownloadCancelListener {
        void onCancel(int position);
    }

    public void setOnDownloadCancelListener(OnDownloadCancelListener onDownloadCancelListener) {
        mOnDownloadCancelListener = onDownloadCancelListener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        DownloadListItem downloadListItem = mListData.get(position);
        MediaFile mediaFile = downloadListItem.getMediaFile();

        holder.tvName.setText(mediaFile.getName());
        // One progress value fills both the bar and the text, so 42 shows as "42%".
        holder.progressBar.setProgress(downloadListItem.getProgress());
        holder.textView.setText(downloadListItem.getProgress() + "%");
        // The listener receives the position captured when this row was bound, not a position
        // looked up at tap time.
        holder.down_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnDownloadCancelListener != null) {
                    mOnDownloadCancelListener.onCancel(position);
                }
            }
        });

        // 0 waiting, 1 downloading, 2 cancelled, 3 finished, 4 failed
        switch (downloadListItem.getState()) {
            // Only waiting and downloading rows keep the cancel button. A state value that matches
            // no case leaves the label and button as the reused row last had them.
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
        }


    }

    @Override
    public int getItemCount() {
        return mListData != null ? mListData.size() : 0;
    }


    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the row at that same
        // position.
        return position;
    }
}
