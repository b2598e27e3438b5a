package com.tortetec.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages. Each instance keeps its last toast and replaces it, so quick repeats do
 * not queue up. Call on the UI thread.
 */
public class ToastComon {

    private Toast mToast;

    public static ToastComon createToastConfig() {
        return new ToastComon();
    }

    /**
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     * @param resId    string resource of the message
     */
    public void ToastShow(Context context, int duration, int resId) {
        ToastShow(context, duration, context.getString(resId));
    }

    /**
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public void ToastShow(Context context, int duration, String text) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        mToast.show();
    }
}
