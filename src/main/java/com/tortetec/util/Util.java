package com.tortetec.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.tortetec.MyApp;
import com.tortetec.bean.ListItem;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * App-wide helpers: the camera's address, the live-view links, the local folders that hold
 * downloads and thumbnails, and small file helpers.
 */
public class Util {

    /** The camera's address when the system property device.ip is not set. */
    private static final String DEFAULT_DEVICE_IP = "192.168.1.254";

    /**
     * Root of the local folders: the app's own folder on external storage. Before the application
     * has set its context the same folder is built from the external storage directory.
     */
    private static final String LOCAL_ROOT = localRoot();

    /** Downloaded photos. No trailing separator: callers append "/" + name. */
    public static String local_photo_path = LOCAL_ROOT + "/photo";
    /** Downloaded videos. No trailing separator: callers append "/" + name. */
    public static String local_movie_path = LOCAL_ROOT + "/movie";
    /** Thumbnails of the files on the camera's card. No trailing separator. */
    public static String local_thumbnail_path = LOCAL_ROOT + "/thumbnail";

    /**
     * Live-view links. The screens replace them with the camera's answer to command 2019
     * (MovieLiveViewLink, PhotoLiveViewLink); until then they hold links of the same form on the
     * camera's host.
     */
    public static String movie_url = "rtsp://" + deviceHost() + "/xxx.mov";
    public static String photo_url = "http://" + deviceHost() + ":8192";

    /** Wi-Fi hotspot states, in the platform's order (WifiManager.WIFI_AP_STATE_*). */
    public enum WIFI_AP_STATE {
        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
    }

    private static String localRoot() {
        Context context = MyApp.getApp();
        File dir = context != null ? context.getExternalFilesDir(null) : null;
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.tortetec.DaZhong/files");
        }
        return dir.getAbsolutePath();
    }

    /**
     * The camera's address: the system property device.ip when set (host, or host:port for HTTP),
     * else 192.168.1.254.
     */
    public static String getDeciceIP() {
        String ip = System.getProperty("device.ip");
        if (ip == null || ip.trim().length() == 0) {
            return DEFAULT_DEVICE_IP;
        }
        return ip.trim();
    }

    /** The host part of getDeciceIP(), without any port. */
    private static String deviceHost() {
        String ip = getDeciceIP();
        int colon = ip.indexOf(':');
        return colon >= 0 ? ip.substring(0, colon) : ip;
    }

    /**
     * True when word occurs in text as a whole word: where word begins (ends) with a letter, digit
     * or underscore, the character before (after) it must not be one. "x.JPG" contains "JPG",
     * "x.JPGS" does not; "5&1" contains "&". A null text or word gives false.
     */
    public static boolean isContainExactWord(String text, String word) {
        if (text == null || word == null || word.length() == 0) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        if (isWordChar(word.charAt(0))) {
            regex.append("(?<![\\p{L}\\p{N}_])");
        }
        regex.append(Pattern.quote(word));
        if (isWordChar(word.charAt(word.length() - 1))) {
            regex.append("(?![\\p{L}\\p{N}_])");
        }
        return Pattern.compile(regex.toString()).matcher(text).find();
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * Free bytes on the storage that holds the local folders (the device's internal memory, where
     * the app's external storage is emulated).
     */
    public static long getAvailableInternalMemorySize() {
        File dir = new File(LOCAL_ROOT);
        // getUsableSpace needs an existing path: use the nearest existing parent.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            dir = Environment.getDataDirectory();
        }
        return dir.getUsableSpace();
    }

    /**
     * True when the local file is complete: its length equals the expected byte count size (a
     * decimal byte count, as the camera's file list gives it). A missing file has length 0.
     */
    public static boolean isFileCompile(Context context, File file, String size) {
        return file.length() == Long.parseLong(size);
    }

    /**
     * The local file for a camera file name: under local_photo_path when the name contains the
     * word "JPG", else under local_movie_path. Nothing is created on disk.
     */
    public static File newFile(String name) {
        if (isContainExactWord(name, "JPG")) {
            return new File(local_photo_path + "/" + name);
        }
        return new File(local_movie_path + "/" + name);
    }

    /** Creates the photo, movie and thumbnail folders when they are missing. */
    public static void checkLocalFolder() {
        String[] folders = {local_photo_path, local_movie_path, local_thumbnail_path};
        for (String folder : folders) {
            File dir = new File(folder);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
    }

    /**
     * Asks the media scanner to (re)scan file, so the gallery sees a new file or forgets a
     * deleted one.
     */
    public static void scannerDcimFile(File file, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Ticks or unticks every row of a file list, as pressing each box would: each row's flag, the
     * row's entry in checkMap, and checked, which then holds the ticked rows.
     */
    public static void chooseAll(List<ListItem> rows, boolean choose, Map<Integer, Boolean> checkMap,
                                 List<ListItem> checked) {
        checked.clear();
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setIsChoose(choose);
            checkMap.put(i, choose);
            if (choose) {
                checked.add(rows.get(i));
            }
        }
    }
}
