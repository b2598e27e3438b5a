package com.tortetec;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Download progress dialog (a ProgressDialog) with a cancel button. The button closes the dialog
 * and calls the listener set with {@link #setOnClickCancel}.
 */
public class CommonDialog extends ProgressDialog {

    public interface MyOnClickListener {
        void MyOnclick();
    }

    private MyOnClickListener mOnClickCancel;

    public CommonDialog(Context context) {
        super(context);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mOnClickCancel != null) {
                    mOnClickCancel.MyOnclick();
                }
            }
        });
    }

    public void setOnClickCancel(MyOnClickListener listener) {
        mOnClickCancel = listener;
    }
}
