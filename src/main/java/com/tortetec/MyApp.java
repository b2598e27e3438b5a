/*
 * Sets up libraries once per process and holds app-wide state in public static fields that other
 * classes read and write. onCreate turns off StrictMode VM checks on Android 7 and later,
 * pre-initializes Umeng, and sets up BaseUtils, the image loader and the FFmpeg binary. It then
 * stores this instance and the application context, builds default image options, installs the
 * crash handler and initializes xUtils last. A foreground/background listener sets isTurnFront
 * and, on going to the background, finishes every open activity except ConnectionActivity, found
 * by reading framework fields through reflection.
 */
package com.tortetec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import cn.woblog.android.downloader.DownloadService;
import cn.woblog.android.downloader.config.Config;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tortetec.DaZhong.R;
import com.tortetec.activity.ConnectionActivity;
import com.tortetec.bean.MediaFile;
import com.tortetec.util.AppFrontBackUtil;
import com.tortetec.util.CrashHandler;
import com.umeng.commonsdk.UMConfigure;

import iknow.android.utils.BaseUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xutils.x;

public class MyApp extends Application {
    public static MyApp app;

    /**
     * Fetched when the class loads, but only usable after initImageLoader has given it a
     * configuration in onCreate.
     */
    public static ImageLoader imageLoader = ImageLoader
            .getInstance();
    public static Map<String, List<Integer>> positionMap;
    public static List<String> movieList = new ArrayList<String>();
    public static String VERSION = "SportsDv";
    public static String SSID;
    public static String PWD;
    public static boolean ISPORT = true;
    public static int WHICH = 0;
    public static boolean isConnect = false;
    public static boolean isOnPause = false;
    public static boolean isTurnFront = false;
    public static boolean isDowloading = false;
    public static int STATUS = 0;
    public static Map<String, String> StatusMap;
    public static int HEIGHT = 220;
    public static int currentRec;
    public static String FILE_TYPE = "LIST";
    public static String LOCAL_TYPE_FILE = "MOVIE";
    public static int page = 0;
    public static boolean isPlaybackMode = false;
    public static String CARD_STATUS;

    public static boolean MENU_SHOW = false;
    public static boolean showC = false;
    public static boolean isExit = false;
    public static List<String> movieIndexList = new ArrayList<String>();
    public static ArrayList<String> URLIST = new ArrayList<>();
    public static ArrayList<String> NAMELIST = new ArrayList<>();
    public static List<MediaFile> DATAS = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 使用空的虚拟机策略
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        UMConfigure.preInit(this,null,null);
        BaseUtils.init(this);
        initImageLoader(this);
        initFFmpegBinary(this);
        // app and context are only set here, after the library setup above, so getApp() returns
        // null until onCreate reaches this point.
        app=this;
        context = getApplicationContext();
        // Image loads that pass these options show the placeholder while loading, for an empty URI
        // and on failure, and cache in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.placeholder)
                .showImageForEmptyUri(R.drawable.placeholder)
                .showImageOnFail(R.drawable.placeholder).cacheInMemory()
                .cacheOnDisc().build();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
        new AppFrontBackUtil().register(this, new AppFrontBackUtil.OnAppStatusListener() {
            @Override
            public void onFront() {
                MyApp.isTurnFront =false;
                Log.e("MyApp", "前台");
            }

            @Override
            public void onBack() {
                // The flag is true while the app is in the background and false once it returns.
                MyApp.isTurnFront =true;
                Log.e("MyApp", "后台"+isTurnFront+","+getActivitiesByApplication(app));
                List<Activity> activities = getActivitiesByApplication(app);
                // A null list means the reflection failed, and then nothing is finished.
                if (activities == null) {
                    return;
                }
                for (int i = 0; i < activities.size(); i++) {
                    Activity activity = activities.get(i);
                    // ConnectionActivity stays open; every other listed activity is finished.
                    if (!(activity instanceof ConnectionActivity)) {
                        activity.finish();
                    }
                }
            }
        });
        // Must run before any x.http() request, such as those the download dialog starts.
        x.Ext.init(this);
    }

    private void initDown() {
        try {
            Config config = new Config();
            config.setDownloadThread(3);
            config.setEachDownloadThread(2);
            config.setConnectTimeout(10*1000);
            config.setReadTimeout(10*1000);
            DownloadService.getDownloadManager(getApplicationContext(), config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context context;
    public static DisplayImageOptions options;

    public static Context getApp() {
        return context;
    }
    /**
     * 初始化ffmpeg
     */
    private void initFFmpegBinary(Context context) {
        try {
            // A failed load is ignored; a device FFmpeg does not support only prints a stack
            // trace.
            FFmpeg.getInstance(context).loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {

                }
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
    }
    /**
     * 配置图片加载器
     */
    public static void initImageLoader(Context context) {
        // Loader threads run at priority 3 (normal 5 minus 2), keep one size per image in memory,
        // name disk files by the MD5 of the URI, and load the most recently queued image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * 通过反射的方式获取当前应用中所有的Activity实例，失败时返回null
     */
    private List<Activity> getActivitiesByApplication(Application application) {
        // Follows Application.mLoadedApk to its mActivityThread and reads its mActivities map,
        // whose values each hold an activity field. Any missing field or access error returns
        // null; a value that is not a Map returns an empty list.
        List<Activity> list = new ArrayList<>();
        try{
            // 获取ActivityThread中所有的Activities
            Field loadedApkField = Application.class.getDeclaredField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object mLoadedApk = loadedApkField.get(application);
            Field activityThreadField = mLoadedApk.getClass().getDeclaredField("mActivityThread");
            activityThreadField.setAccessible(true);
            Object mActivityThread = activityThreadField.get(mLoadedApk);
            Field activitiesField = mActivityThread.getClass().getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Object mActivities = activitiesField.get(mActivityThread);
            if(mActivities instanceof Map){
                // 集合中的值是ActivityClientRecord实例，保存着Activity对象以及其他相应的信息
                for(Object record:((Map) mActivities).entrySet()){
                    Object clentRecord = ((Map.Entry) record).getValue();
                    // 获取Activity
                    Field activityField = clentRecord.getClass().getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity)activityField.get(clentRecord);
                    list.add(activity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            list=null;
        }
        return list;

    }

}
