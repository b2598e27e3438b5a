package com.tortetec.bean;

import android.content.Context;
import android.util.Log;

import com.tortetec.DaZhong.R;
import com.tortetec.MyApp;
import com.tortetec.nvtkit.CameraCommand;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The camera's menu options (cmd 3031), kept in static lists the screens read. Each list is in
 * the camera's option order, so position i is the option whose Index is i.
 */
public class ProfileItem {
    private static final String TAG = "ProfileItem";
    private static final Pattern MINUTES = Pattern.compile("^\\s*(\\d+)\\s*MIN", Pattern.CASE_INSENSITIVE);

    /** 1002 photo size: option labels (Id), shown in the size dialog and indexed by the 1002 value. */
    public static ArrayList<String> list_capturesize = new ArrayList<String>();
    /** 1002 photo size: option Index values, sent with setPhotoSize. */
    public static ArrayList<String> list_capturesize_index = new ArrayList<String>();
    /**
     * 2003 loop recording: option labels indexed by the 2003 value; "1MIN", "2MIN", "3MIN",
     * "5MIN", "10MIN" become the app's one_min, two_min, th_min, five_min, ten_min texts (the
     * record screen compares with them), any other Id stays as it is.
     */
    public static ArrayList<String> list_cyclic_rec = new ArrayList<String>();
    /** 3028 picture-in-picture style: option Index values (decimal text), sent with cmd 3028. */
    public static ArrayList<String> list_double_index = new ArrayList<String>();

    /**
     * Fetch cmd 3031 and refill the lists. When the request fails the lists keep what they held.
     */
    public void get_pofile() {
        TreeMap<String, LinkedHashMap<String, String>> menu = CameraCommand.menuItems();
        if (menu == null) {
            Log.e(TAG, "3031 failed");
            return;
        }
        ArrayList<String> capturesize = new ArrayList<String>();
        ArrayList<String> capturesizeIndex = new ArrayList<String>();
        ArrayList<String> cyclic = new ArrayList<String>();
        ArrayList<String> doubleIndex = new ArrayList<String>();
        for (Map.Entry<String, LinkedHashMap<String, String>> item : menu.entrySet()) {
            String cmd = item.getKey();
            for (Map.Entry<String, String> option : item.getValue().entrySet()) {
                if ("1002".equals(cmd)) {
                    capturesize.add(option.getValue());
                    capturesizeIndex.add(option.getKey());
                } else if ("2003".equals(cmd)) {
                    cyclic.add(cyclicLabel(option.getValue()));
                } else if ("3028".equals(cmd)) {
                    doubleIndex.add(option.getKey());
                }
            }
        }
        synchronized (ProfileItem.class) {
            list_capturesize.clear();
            list_capturesize.addAll(capturesize);
            list_capturesize_index.clear();
            list_capturesize_index.addAll(capturesizeIndex);
            list_cyclic_rec.clear();
            list_cyclic_rec.addAll(cyclic);
            list_double_index.clear();
            list_double_index.addAll(doubleIndex);
        }
        Log.e(TAG, "1002 " + list_capturesize + " 2003 " + list_cyclic_rec + " 3028 " + list_double_index);
    }

    private static String cyclicLabel(String id) {
        Context ctx = MyApp.getApp();
        if (id == null || ctx == null) {
            return id;
        }
        Matcher matcher = MINUTES.matcher(id);
        if (!matcher.find()) {
            return id;
        }
        switch (matcher.group(1)) {
            case "1":
                return ctx.getString(R.string.one_min);
            case "2":
                return ctx.getString(R.string.two_min);
            case "3":
                return ctx.getString(R.string.th_min);
            case "5":
                return ctx.getString(R.string.five_min);
            case "10":
                return ctx.getString(R.string.ten_min);
            default:
                return id;
        }
    }
}
