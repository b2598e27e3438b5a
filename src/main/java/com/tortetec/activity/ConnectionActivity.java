/*
 * Acts as the app's start screen before a camera is connected: it shows a privacy consent dialog,
 * then talks to the device over Wi-Fi and moves on to MainActivity when the device answers as
 * expected. Each onResume either finishes the activity and kills the process when MyApp.isExit has
 * been set, or, while the screen is on, binds the process to Wi-Fi and runs the consent check.
 * After consent, hasPrivacyRights starts analytics and queues an HTTP request on a single
 * background thread, and that thread opens MainActivity on a match. The activity shares state with
 * other screens through MyApp static fields, and setLoading controls a modal dialog from any
 * thread.
 */
package com.tortetec.activity;

import Decoder.BASE64Decoder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tortetec.CustomDialog;
import com.tortetec.CustomDialogHint;
import com.tortetec.DaZhong.R;
import com.tortetec.MyApp;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.ParseXMLSAX;
import com.tortetec.bean.VideoInfoBean;
import com.tortetec.util.HttpUtilXml;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.SaxService;
import com.tortetec.util.SharedPreferencesUtil;
import com.tortetec.util.ToastComon;
import com.tortetec.util.Util;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionActivity extends FragmentActivity implements View.OnClickListener {
    public String TAG = "ConnectionActivity";
    private RadioButton rbRecord, rbPhoto, rbFile, rbSetting;
    private LinearLayout drawerContent;
    private RelativeLayout privacyRow, userRow;
    private DrawerLayout drawerLayout;
    private LinearLayout setLocal;
    private RelativeLayout touch;
    private CustomDialog dialog;
    private ImageView imageView;

    private boolean isFirst = true;
    private long lastTimeMillis;
    private PowerManager pm;
    private boolean isLoading = false;
    private ToastComon mToastComon;
    private List<HashMap<String, String>> list2 = new ArrayList<>();
    /**
     * Built once when the activity object is created, so the device IP is read then and never
     * refreshed for this instance.
     */
    private String path = "http://" + Util.getDeciceIP() + "/?custom=1&cmd=9999&str=87654321";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment1);
        mToastComon = ToastComon.createToastConfig();
        pm = (PowerManager) getSystemService(POWER_SERVICE);
        initView();
    }

    private void initView() {
        initHintDialog();
        touch = findViewById(R.id.touch);
        rbRecord = findViewById(R.id.rg_recoder2);
        rbPhoto = findViewById(R.id.rg_photo2);
        rbFile = findViewById(R.id.rg_file2);
        rbSetting = findViewById(R.id.rg_setting2);
        imageView = findViewById(R.id.iv_hint);
        // Resets the shared status field each time this screen's views are created.
        MyApp.STATUS = 0;
        dialog = new CustomDialog(this);
        String locale;
        // From API 24 the first entry of the user's locale list is used; a simplified-Chinese
        // locale string such as zh_CN or one carrying the Hans script gets the Chinese image.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0).toString();
        } else {
            locale = Locale.getDefault().toString();
        }
        if (locale.contains("Hans") || locale.contains("zh_CN")) {
            imageView.setImageResource(R.mipmap.notifi);
        } else {
            imageView.setImageResource(R.mipmap.notifi_en);
        }
        setLocal = findViewById(R.id.set_local);
        drawerLayout = findViewById(R.id.drawerLayout2);
        drawerContent = findViewById(R.id.drawerContent2);
        privacyRow = findViewById(R.id.relativeLayout_private);
        userRow = findViewById(R.id.relativeLayout_user);
        // Locked closed so a swipe cannot open the drawer; only the settings button opens it,
        // through openDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        rbRecord.setOnClickListener(this);
        rbPhoto.setOnClickListener(this);
        rbFile.setOnClickListener(this);
        rbSetting.setOnClickListener(this);
        privacyRow.setOnClickListener(this);
        userRow.setOnClickListener(this);
        setLocal.setOnClickListener(this);
        touch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSystemWifi();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // MyApp.isExit is set elsewhere to ask for a full exit; the flags are cleared first, then
        // analytics is told the process is ending, and only then is the process killed.
        if (MyApp.isExit) {
            MyApp.isExit = false;
            MyApp.isConnect = false;
            MyApp.isTurnFront = false;
            MobclickAgent.onKillProcess(ConnectionActivity.this);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (pm.isScreenOn()) {
            // Binding comes before initData so the HTTP request started by hasPrivacyRights is
            // routed over Wi-Fi.
            SetProcessNetwork();
            initData();
        }
    }

    private CustomDialogHint tipDialog;
    private CustomDialogHint.Builder tipBuilder;
    private CustomDialogHint rejectDialog;
    private CustomDialogHint.Builder rejectBuilder;

    private void initHintDialog() {
        tipBuilder = new CustomDialogHint.Builder(this);
        tipBuilder.setMessage(setContent());
        tipBuilder.setTitle(getString(R.string.tips));
        // The button labelled reject only closes the dialog, so the prompt returns on the next
        // onResume.
        tipBuilder.setPositiveButton(R.string.reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Accepting stores the "accept" flag that initData reads, so later resumes skip the dialog
        // and go straight to hasPrivacyRights.
        tipBuilder.setNegativeButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SharedPreferencesUtil.setBoolean(ConnectionActivity.this, "accept", true);
                hasPrivacyRights();

            }
        });
        tipDialog = tipBuilder.create();
    }

    private SpannableStringBuilder setContent() {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(getString(R.string.content1));
        // Each span covers exactly the text appended between the saved start and the length read
        // afterwards; for example, if content1 is 10 characters and content2 is 6, the privacy
        // link spans 10 to 16.
        int start = stringBuilder.length();
        stringBuilder.append(getString(R.string.content2));
        stringBuilder.setSpan(new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                // Only the colour is set; without the superclass call the default link colour and
                // underline are not applied.
                ds.setColor(getResources().getColor(R.color.hint_color));
            }

            @Override
            public void onClick(View widget) {
                Intent introductionIntent = new Intent(ConnectionActivity.this, IntroductionActivity.class);
                introductionIntent.putExtra("type", "privacy");
                startActivity(introductionIntent);
            }
        }, start, stringBuilder.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.append("、");
        int startUser = stringBuilder.length();
        stringBuilder.append(getString(R.string.content4));
        stringBuilder.setSpan(new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.hint_color));
            }

            @Override
            public void onClick(View widget) {
                Intent introductionIntent = new Intent(ConnectionActivity.this, IntroductionActivity.class);
                introductionIntent.putExtra("type", "user");
                startActivity(introductionIntent);
            }
        }, startUser, stringBuilder.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        stringBuilder.append(getString(R.string.content3));
        return stringBuilder;
    }

    public void setLoading(final boolean isOpen) {
        // Posted to the UI thread because hasPrivacyRights calls this from the executor thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isOpen) {
                        // isLoading keeps repeated open requests from calling show again while the
                        // dialog is already up.
                        if (!isLoading) {
                            dialog.setCancelable(false);
                            dialog.show();
                            isLoading = true;
                        }
                    } else {
                        isLoading = false;
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Created on the UI thread while the activity is built, so its messages are handled there; it
     * is passed to NVTKitModel.
     */
    private Handler kitInitHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // msg.obj must not be null, or toString throws inside the handler; other status
            // strings are ignored.
            String str = msg.obj.toString();
            switch (str) {
                case "NVTKIT_INIT_INVALID":
                    Log.e(TAG, "NVTKIT_INIT_INVALID = " + msg.what);
                    break;
            }
        }
    };
    private List<String> secList = new ArrayList<>();
    private List<String> secIndexList = new ArrayList<>();
    private List<VideoInfoBean> videoInfoBeanList = new ArrayList<VideoInfoBean>();
    private VideoInfoBean videoInfoBean = new VideoInfoBean();

    private void getRec() {
        try {
            // A null map leaves the stream URLs unchanged, but the resolution list is still
            // rebuilt from the parsed XML.
            Map map = MyNVTIK.get_liveView_FMT();
            if (map != null) {
                setLoading(true);
                Util.movie_url = map.get("MovieLiveViewLink").toString();
                Util.photo_url = map.get("PhotoLiveViewLink").toString();
            }
            videoInfoBeanList.clear();
            secList.clear();
            secIndexList.clear();
            videoInfoBeanList = ParseXMLSAX.getInstance().parse();
            for (int i = 0; i < videoInfoBeanList.size(); i++) {
                Log.e(TAG, "3030：" + videoInfoBeanList.toString());
                videoInfoBean = videoInfoBeanList.get(i);
                String size = videoInfoBean.getSize();
                String fps = videoInfoBean.getFrameRate();
                String index = videoInfoBean.getIndex();
                // Each entry becomes a label such as "1920x1080 30P" if size and frame rate arrive
                // as those strings, with its index kept at the same position in the parallel list.
                secList.add(size + " " + fps + "P");
                secIndexList.add(index);
            }
            MyApp.movieList.clear();
            MyApp.movieIndexList.clear();
            if (MyApp.movieList.size() == 0) {
                MyApp.movieList.addAll(secList);
            }
            if (MyApp.movieIndexList.size() == 0) {
                MyApp.movieIndexList.addAll(secIndexList);
            }
            Log.e(TAG, "引导视频分辨率:" + MyApp.movieList.toString() + "  " + MyApp.movieIndexList.toString());
        } catch (Exception e) {
            Log.e(TAG, "3030异常：" + e.toString());
            setLoading(false);
            e.printStackTrace();
        }
    }

    public static String decryptBASE64(String value) {
        try {
            BASE64Decoder decoder = new BASE64Decoder();
            byte[] bytes = decoder.decodeBuffer(value);
            // Decoded bytes are read as GBK text; null comes back only when decoding throws an
            // IOException.
            return new String(bytes, "GBK");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void initData() {
        Boolean isAccept = SharedPreferencesUtil.getBoolean(this, "accept", false);
        if (!isAccept) {
            // Checked first because onResume can call this again while the dialog is still open.
            if (!tipDialog.isShowing()) {
                tipDialog.show();
            }
        } else {
            hasPrivacyRights();
        }

    }

    /**
     * One worker thread runs the connect tasks in order, so tasks queued by several resumes never
     * run at the same time.
     */
    private ExecutorService single = Executors.newSingleThreadExecutor();

    private void hasPrivacyRights() {
        // Analytics starts only after consent, whether consent was stored earlier or just given in
        // the dialog.
        UMConfigure.init(getApplicationContext(), UMConfigure.DEVICE_TYPE_PHONE, null);
        //设置日志Log开关，可通过此方法关闭Log日志。
        UMConfigure.setLogEnabled(false);
        //设置错误日志开关，可通过此方法关闭Log日志。
        MobclickAgent.setCatchUncaughtExceptions(true);
        single.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream inputStream = HttpUtilXml.getXML(path);
                    // Inserting at index 0 puts this reply's entries ahead of those kept from
                    // earlier runs, since list2 is never cleared, so get(0) reads the newest
                    // reply.
                    list2.addAll(0, SaxService.readXML(inputStream, "String"));
                    String str = ConnectionActivity.decryptBASE64(list2.get(0).get("String"));
                    // The decoded reply must contain this fixed literal; any other reply only
                    // closes the loading dialog and leaves the user on this screen.
                    if (str.contains("\u78ee\ue6de\ufffd\u0017\u9cf2")) {
                        new NVTKitModel(ConnectionActivity.this, kitInitHandler);
                        // The short pause follows creating NVTKitModel and comes before the
                        // connected flag is set and MainActivity opens.
                        SystemClock.sleep(500);
                        setLoading(false);
                        MyApp.page = 0;
                        MyApp.isConnect = true;
                        Intent intent = new Intent();
                        intent.setClass(ConnectionActivity.this, MainActivity.class);
                        startActivity(intent);
                    } else {
                        setLoading(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void SetProcessNetwork() {
        boolean bound = false;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the first network whose type is Wi-Fi is used; if none is found nothing is bound
        // and the process keeps its current default network.
        for (Network item : manager.getAllNetworks()) {
            NetworkInfo info = manager.getNetworkInfo(item);
            if (null != info && info.getType() == ConnectivityManager.TYPE_WIFI) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // From API 23 bindProcessToNetwork replaces the older static call; either one
                    // routes this process's new connections through the chosen network.
                    bound = manager.bindProcessToNetwork(item);
                } else {
                    bound = ConnectivityManager.setProcessDefaultNetwork(item);
                }
                Log.e(TAG, "setOK:" + bound);
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (tipDialog != null) {
            // Dismissed on pause; initData shows it again on the next resume if consent is still
            // missing.
            tipDialog.dismiss();
        }
        if (drawerLayout != null && drawerContent != null) {
            drawerLayout.closeDrawer(drawerContent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets an already queued connect task finish but rejects new ones, which matters
        // because hasPrivacyRights can no longer queue work after this.
        single.shutdown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rg_photo2:
                mToastComon.ToastShow(this, Toast.LENGTH_SHORT, R.string.toast_introduce);
                break;
            case R.id.rg_recoder2:
                mToastComon.ToastShow(this, Toast.LENGTH_SHORT, R.string.toast_introduce);
                break;
            case R.id.rg_file2:
            // Both the file tab and the local-files row open LocalFileActivity, first marking the
            // app as not connected.
            case R.id.set_local:
                Intent intent = new Intent(this, LocalFileActivity.class);
                MyApp.isConnect = false;
                startActivity(intent);
                break;
            case R.id.rg_setting2:
                drawerLayout.openDrawer(drawerContent);
                try {
                    // The version name is read from this app's own package, so the exception
                    // branch would only run if that lookup fails.
                    mToastComon.ToastShow(this, Toast.LENGTH_SHORT, getString(R.string.set_app_version) + "：" + getString(R.string.app_name) + "(" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + ")");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.relativeLayout_private:
                intent = new Intent(ConnectionActivity.this, IntroductionActivity.class);
                intent.putExtra("type", "privacy");
                startActivity(intent);
                break;
            case R.id.relativeLayout_user:
                intent = new Intent(ConnectionActivity.this, IntroductionActivity.class);
                intent.putExtra("type", "user");
                startActivity(intent);
                break;
        }
    }

    List<ScanResult> list;

    // Opens the system Wi-Fi picker
    void getSystemWifi() {
        Intent intent = new Intent();
        intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        intent.putExtra("extra_prefs_show_button_bar", true);
        intent.putExtra("wifi_enable_next_on_connect", true);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The first press only arms the exit and stores the time; a second press within 2000 ms
        // calls System.exit.
        if (isFirst) {
            mToastComon.ToastShow(this, Toast.LENGTH_SHORT, R.string.toast_exit_app);
            lastTimeMillis = System.currentTimeMillis();
            isFirst = false;
        } else {
            // Example: presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms show the
            // toast again and restart the window from 2500 ms.
            if (System.currentTimeMillis() - lastTimeMillis < 2000) {
                System.exit(0);
            } else {
                mToastComon.ToastShow(this, Toast.LENGTH_SHORT, R.string.toast_exit_app);
                lastTimeMillis = System.currentTimeMillis();
            }
        }
    }
}
