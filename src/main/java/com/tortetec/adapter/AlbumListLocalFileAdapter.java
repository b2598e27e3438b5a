package com.tortetec.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mediaCut.utils.TrimVideoUtil;
import com.tortetec.DaZhong.R;
import com.tortetec.bean.ListItem;
import com.tortetec.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for local album files. Check state is kept per position in checkMap, with the checked
 * items in mCheckedData. dateHeaders holds optional date headers and is indexed by the same
 * positions as listData.
 */
public class AlbumListLocalFileAdapter extends BaseAdapter {
    private ArrayList<ListItem> listData;
    private Context context;
    private Map<Integer, Boolean> checkMap = new HashMap<>();
    private boolean showCh = false;
    private List<ListItem> mCheckedData = new ArrayList<>();
    List<String> dates = new ArrayList<String>();
    List<String> dateHeaders = new ArrayList<String>();
    private OnCheckedDataListener mOnCheckedDataListener;

    /**
     * Every position present at construction starts unchecked. Util.checkLocalFolder runs before
     * any row is bound.
     */
    public AlbumListLocalFileAdapter(Context context, ArrayList<ListItem> listData) {
        this.listData = listData;
        this.context = context;
        Util.checkLocalFolder();

        for (int i = 0; i < listData.size(); i++) {
            checkMap.put(i, false);
        }
    }

    /**
     * Builds a header from the first nine characters of each name: index 4 becomes "/" and "/" is
     * inserted at index 7, e.g. "2023_0815..." gives "2023/0815" and then "2023/08/15". A null
     * name uses the fixed fallback, giving "0000/00/00". A name shorter than nine characters
     * throws. Both lists are appended to and never cleared here, so every call adds another full
     * set.
     */
    public void paixu() {
        if (listData.size() != 0) {
            for (int i = 0; i < listData.size(); i++) {
                String time = listData.get(i).getName();
                Log.e("排序", "time:" + time);
                if (time == null) {
                    time = "0000_0000_155353_020A.MOV";
                }
                StringBuilder builder = new StringBuilder(time.substring(0, 9));
                builder.replace(4, 5, "/");
                builder.insert(7, "/");
                dates.add(builder.toString());
            }

            // only the first item of each date keeps its date header
            for (String date : dates) {
                if (dateHeaders.contains(date)) {
                    date = null;
                }
                // null is added too, so dateHeaders stays index-aligned with listData, which
                // getView reads by position.
                dateHeaders.add(date);
            }
        }
    }


    /**
     * Starts a fresh selection: checkMap and mCheckedData are cleared, so every row renders
     * unchecked and no item stays checked.
     */
    public void showCheck() {
        showCh = true;
        checkMap.clear();
        mCheckedData.clear();
        notifyDataSetChanged();
    }

    public void noShowCheck() {
        showCh = false;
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

    public void clearCheckedMap() {
        checkMap.clear();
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
     * checkMap and dateHeaders are keyed by position, so the later rows' check states and date
     * headers move up with them; the next row of the same date takes over the removed row's
     * header. An out-of-range position throws.
     */
    public void removeItem(int position) {
        if (!listData.isEmpty()) {
            listData.remove(position);
            for (int i = position; i < listData.size(); i++) {
                checkMap.put(i, checkMap.get(i + 1));
            }
            checkMap.remove(listData.size());
            if (position < dateHeaders.size()) {
                String head = dateHeaders.remove(position);
                dates.remove(position);
                if (head != null && position < dateHeaders.size() && head.equals(dates.get(position))) {
                    dateHeaders.set(position, head);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void removeAll() {
        if(!listData.isEmpty()){
            listData.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(
                    R.layout.list_row_layout, null);
            holder = new ViewHolder();
            holder.headlineView = convertView.findViewById(R.id.title);
            holder.imageView = convertView.findViewById(R.id.thumbImage);
            holder.tv_size = convertView.findViewById(R.id.size);
            holder.dowMovie = convertView.findViewById(R.id.dow_movie);
            holder.dowPhoto = convertView.findViewById(R.id.dow_photo);
            holder.showChoose = convertView.findViewById(R.id.show_choose);
            holder.type_time = convertView.findViewById(R.id.type_time);
            holder.reslution = convertView.findViewById(R.id.reslution);
            holder.movie_time = convertView.findViewById(R.id.movie_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ListItem entry = listData.get(position);

        // 隐藏下载按键
        holder.dowMovie.setVisibility(View.GONE);
        holder.dowPhoto.setVisibility(View.GONE);

        holder.headlineView.setText(entry.getName());

        // Headers show only after paixu has run, and dateHeaders must then have at least
        // getCount() entries.
        if (dateHeaders.size() != 0) {
            if (dateHeaders.get(position) == null) {
                holder.type_time.setVisibility(View.GONE);
            } else {
                holder.type_time.setVisibility(View.VISIBLE);
                holder.type_time.setText(dateHeaders.get(position));
            }
        }
        // A size that cannot be converted or formatted shows no size, rather than whatever size
        // text the recycled view had.
        try {
            String size = Formatter.formatFileSize(context, Long.valueOf(entry.getSize()));
            if (!TextUtils.isEmpty(size)) {
                holder.tv_size.setText(size);
            }
        } catch (Exception e) {
            holder.tv_size.setText("");
        }

        if ((entry.getIsChoose())) {
            holder.showChoose.setChecked(true);
        } else {
            holder.showChoose.setChecked(false);
        }
        // This overrides the getIsChoose result above: checkMap decides, and a missing key means
        // unchecked.
        holder.showChoose.setChecked(checkMap.get(position) != null ? checkMap.get(position) : false);
        // During the setChecked calls above, a recycled row still carries its previous listener.
        // The isPressed guard turns those calls, and any other non-touch change, into no-ops.
        holder.showChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isPressed()) {
                    return;
                }
                // position is the position at bind time.
                checkMap.put(position, isChecked);
                if (isChecked) {
                    mCheckedData.add(listData.get(position));
                } else {
                    mCheckedData.remove(listData.get(position));
                }

                if (mOnCheckedDataListener != null) {
                    mOnCheckedDataListener.checkedData(mCheckedData);
                }
            }
        });

        if (!showCh) {
            holder.showChoose.setVisibility(View.GONE);
        } else {
            holder.showChoose.setVisibility(View.VISIBLE);
        }


        // Order: the cached thumbnail first, then a JPG decoded full size from the photo folder.
        // Otherwise makeScreenCut saves the video's thumbnail, which is shown at once (nothing when
        // the video gives no frame). Decoding runs on the calling thread at every bind.
        if (holder.imageView != null) {
            File file = new File(Util.local_thumbnail_path + "/" + entry.getName());
            if (!file.exists()) {
                if (Util.isContainExactWord(entry.getName(), "JPG")) {
                    File f = new File(Util.local_photo_path + "/" + entry.getName());
                    holder.imageView.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
                } else {
                    TrimVideoUtil.makeScreenCut(context, Util.local_movie_path + "/" + entry.getName(),
                            entry.getName());
                    holder.imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }
            } else {
                holder.imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            }

        }
        return convertView;
    }

    public interface OnCheckedDataListener {
        public void checkedData(List<ListItem> checkedData);
    }

    /**
     * Only the first listener is kept; later calls are ignored.
     */
    public void setOnCheckedDataListener(OnCheckedDataListener onCheckedDataListener) {
        if (mOnCheckedDataListener == null) {
            mOnCheckedDataListener = onCheckedDataListener;
        }

    }

    public class ViewHolder {
        TextView headlineView;
        TextView tv_size;
        TextView movie_time;
        TextView reslution;
        TextView type_time;
        ImageView imageView;
        ImageView dowMovie;
        ImageView dowPhoto;
        CheckBox showChoose;
    }


}
