/*
 * Small replacement for iknow.android.utils.BaseUtils (from the video-trimmer utilities, not
 * served by any registry here), written from its caller (MyApp.onCreate: BaseUtils.init(this)):
 * it keeps the application context for the library's helpers. Nothing in the app reads it back.
 */
package iknow.android.utils;

import android.content.Context;

public final class BaseUtils {
    private static Context context;

    private BaseUtils() {
    }

    public static void init(Context context) {
        BaseUtils.context = context.getApplicationContext();
    }
}
