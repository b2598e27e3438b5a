/*
 * Lists files for download in a RecyclerView, with one DownloadAdapter2 row for each MediaFile in
 * the shared MyApp.DATAS list.
 */
package com.tortetec.DaZhong;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.tortetec.bean.MediaFile;
import com.tortetec.DownloadAdapter2;
import com.tortetec.bean.DownloadListItem;
import com.tortetec.MyApp;

import java.util.ArrayList;
import java.util.List;

public class MulitaskDoownloadActivity extends Activity{
    ArrayList<String> urlList = new ArrayList<>();
    ArrayList<String> nameList = new ArrayList<>();
    private List<MediaFile> datas = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.muti_download);
        urlList = getIntent().getStringArrayListExtra("url");
        nameList = getIntent().getStringArrayListExtra("name");
        RecyclerView recyclerView = findViewById(R.id.down_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each row wraps a file of the shared MyApp.DATAS list.
        List<DownloadListItem> items = new ArrayList<>();
        // Rows come from MyApp.DATAS, so that list must be filled before this screen opens; an
        // empty list gives an empty view.
        for (MediaFile file : MyApp.DATAS) {
            items.add(new DownloadListItem(file));
        }
        DownloadAdapter2  adapter = new DownloadAdapter2(this,items);
        recyclerView.setAdapter(adapter);
    }
}
