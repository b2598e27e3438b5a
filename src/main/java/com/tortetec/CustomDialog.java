package com.tortetec;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.tortetec.DaZhong.R;

/**
 * Loading dialog: a spinner with a "loading" text. Shown and dismissed by the screens while they
 * wait for the camera.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        setContentView(R.layout.dialog_loading);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
