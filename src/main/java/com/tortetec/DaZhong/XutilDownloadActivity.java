/*
 * Downloads each URL of the Intent's "url" list to a local file named by the entry at the same
 * index of "name", with a new xUtils HttpUtils for each file. Names containing "JPG" go to the
 * photo folder and others to the movie folder. A name whose canonical path would leave that folder
 * is skipped. tvCount is refreshed from onStart and onSuccess callbacks as remaining over the list
 * size.
 */
package com.tortetec.DaZhong;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tortetec.bean.DownloadBean;
import com.tortetec.DownloadAdapter;
import com.tortetec.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Starts every download in the passed lists as soon as the screen opens, with no per-row controls.
 * tvCount shows how many downloads remain.
 */
public class XutilDownloadActivity extends Activity {
    ArrayList<String> mList = new ArrayList<>();
    ArrayList<String> urlList = new ArrayList<>();
    ArrayList<String> nameList = new ArrayList<>();
    LinearLayout layout ;
    private ListView listView;
    private String url;
    private TextView textView;
    private TextView tvCount;
    private ProgressBar progressBar;
    HashMap<String,DownloadBean> map = new HashMap<>();
    private DownloadAdapter adapter;
    private String name;
    private String savePath;
    DownloadBean downloadBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        // Both extras must be present, and name must be at least as long as url, since
        // nameList.get(i) is read for every index of urlList.
        urlList.addAll(getIntent().getStringArrayListExtra("url"));
        nameList.addAll(getIntent().getStringArrayListExtra("name"));
        tvCount = findViewById(R.id.tv_count);
        // Counts downloads still pending. Each success subtracts one, and tvCount shows
        // remaining/total, e.g. 3/5.
        remaining = urlList.size();
        downloadBean = new DownloadBean();
        downloadAll();
    }
    /**
     * Pending-download count shared by all callbacks; it starts at urlList.size() in onCreate.
     */
    private int remaining;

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

    private void downloadAll() {
        for (int i = 0; i < urlList.size(); i++) {
            HttpUtils utils = new HttpUtils();
            name = nameList.get(i);
            // Here a plain contains check on "JPG" chooses the folder; the folder check below
            // applies the same rule.
            if (name.contains("JPG")) {
                savePath = Util.local_photo_path+"/"+name;
            }else{
                savePath = Util.local_movie_path+"/"+name;
            }
            // A skipped file is still counted in both remaining and urlList.size().
            if (!isWithinFolder(name.contains("JPG") ? Util.local_photo_path : Util.local_movie_path, savePath)) {
                continue;
            }
            // The callbacks run after the loop has moved name on, so each keeps its own.
            final String fileName = name;
            // The true argument asks HttpUtils to resume from whatever file already exists at
            // savePath; each call gets its own callback object.
            utils.download(urlList.get(i),savePath, true,new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    Toast.makeText(getApplicationContext(),"下载成功",Toast.LENGTH_SHORT).show();
                    // Only onSuccess lowers remaining, and failures leave it unchanged. Example:
                    // with 5 files, 2 successes show 3/5.
                    remaining  = remaining-1;
                    Toast.makeText(getApplicationContext(),"剩余下载："+remaining,Toast.LENGTH_SHORT).show();
                    tvCount.setText(remaining+"/"+urlList.size());
                }

                @Override
                public void onFailure(HttpException e, String msg) {
                    Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    super.onLoading(total, current, isUploading);
                    // Logs the percentage of bytes so far; for example, 250 of 1000 logs 25%.
                    Log.e("当前"+fileName,100*current/total+"%");

                }

                @Override
                public void onStart() {
                    super.onStart();
                    // Each start shows the total list size and the current remaining count.
                    Toast.makeText(getApplicationContext(),"开始下载"+urlList.size(),Toast.LENGTH_SHORT).show();
                    tvCount.setText(remaining+"/"+urlList.size());
                }
            });
        }
    }
}
