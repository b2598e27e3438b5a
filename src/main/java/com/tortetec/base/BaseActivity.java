/*
 * Shared base for the app's activities. It shows toasts and a blocking loading dialog on the UI
 * thread, asks for permissions once per stored key, maps device card status codes to messages, and
 * returns to ConnectionActivity when the link must be rebuilt. The dialog and toast helper are
 * created in onCreate, so the helpers that use them work only after it has run. On orientation
 * changes, landscape turns on the window's fullscreen flag and portrait turns it off.
 */
package com.tortetec.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.adse.xplayer.IOrientationChanged;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.tortetec.CustomDialog;
import com.tortetec.DaZhong.R;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.activity.ConnectionActivity;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.SharedPreferencesUtil;
import com.tortetec.util.ToastComon;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseActivity extends FragmentActivity implements IOrientationChanged {
    private String TAG = "BaseActivity";
    public ToastComon mToastComon;
    CustomDialog dialog;
    /**
     * Read and written only inside UI-thread runnables, and it blocks a second show while the
     * dialog is up.
     */
    private boolean isLoading = false;
    /**
     * Runs queued tasks one at a time in submission order, and is shut down in onDestroy.
     */
    private ExecutorService single = Executors.newSingleThreadExecutor();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToastComon = ToastComon.createToastConfig();
        dialog = new CustomDialog(this);
    }

    /**
     * The flag under key defaults to true and is set to false right after the request, so the
     * prompt appears only the first time for each key, whatever the user answers.
     */
    public void permissionPopup(String[] permission, String key) {
        boolean request = SharedPreferencesUtil.getBoolean(this, key, true);
        if (request) {
            requestPermission(permission);
            SharedPreferencesUtil.setBoolean(this, key, false);
        }
    }

    private void requestPermission(String[] permissions) {
        XXPermissions.with(this)
                .permission(permissions)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        if (isAll) {
                            Toast.makeText(BaseActivity.this, R.string.hasPermission, Toast.LENGTH_SHORT).show();
                            // commit writes synchronously.
                            SharedPreferences.Editor editor = getSharedPreferences("NovaCam", Context.MODE_PRIVATE).edit();
                            editor.putBoolean("hasPermission", true);
                            editor.commit();
                        } else {
                            Toast.makeText(BaseActivity.this, R.string.noAllPermission, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        // When quick is true, the user is also sent to the app's permission
                        // settings screen.
                        if (quick) {
                            Toast.makeText(BaseActivity.this, R.string.refusePermission, Toast.LENGTH_SHORT).show();
                            XXPermissions.gotoPermissionSettings(BaseActivity.this);
                        } else {
                            Toast.makeText(BaseActivity.this, R.string.failPermission, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    public void hintDeviceCardStatus(final Context context, final String cardStatus) {
        // A switch on a null String would throw, so a null status returns here.
        if (cardStatus == null) {
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "卡状态" + cardStatus);
                // The context must be an Activity. "0" shows no card, "3" and "3029" both show
                // card full, "3024" to "3027" show a card error, and any other value shows
                // nothing.
                switch (cardStatus) {
                    case "0":
                        showToast(context, R.string.toast_no_sdcard);
                        break;
                    case "3":
                        showToast(context, R.string.toast_card_full);
                        break;
                    case "3029":
                        showToast(context, R.string.toast_card_full);
                        break;
                    case "3024":
                    case "3025":
                    case "3026":
                    case "3027":
                        showToast(context, R.string.card_err);
                        break;
                }
            }
        });
    }

    public void showToast(final Context context, final int toastContent) {
        // Posted to this activity's UI thread, but the toast is tied to the passed context, which
        // must be an Activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mToastComon.ToastShow((Activity) context, Toast.LENGTH_SHORT, toastContent);
            }
        });
    }

    public void setLoading(final boolean isOpen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opening twice shows the dialog only once. Closing always dismisses it and resets
                // the flag, even if the dialog was not showing. The user cannot cancel the dialog,
                // so only setLoading(false) or onDestroy closes it.
                if (isOpen) {
                    if (!isLoading) {
                        dialog.setCancelable(false);
                        dialog.show();
                        Log.e(TAG, "dialog.show()");
                        isLoading = true;
                    }
                } else {
                    isLoading = false;
                    dialog.dismiss();
                    Log.e(TAG, "dialog.dismiss()");
                }


            }
        });
    }

    public void toWifi(boolean isAR) {
        Log.e(TAG, "toWifi:" + isAR);
        // Sleeps 500 ms on the calling thread, then queues a live-view format request on the
        // single-thread executor. The navigation below does not wait for that request.
        if (isAR) {
            SystemClock.sleep(500);
            single.execute(new Runnable() {
                @Override
                public void run() {
                    Map liveViewLinks = MyNVTIK.get_liveView_FMT();
                    if (liveViewLinks != null) {
                        return;
                    }
                }
            });
        }
        // Closes the notify socket before opening ConnectionActivity. CLEAR_TOP removes any
        // activities above an existing ConnectionActivity in the task, and finish ends this one.
        NVTKitModel.closeNotifySocket();
        Intent intent = new Intent(BaseActivity.this, ConnectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Log.e(TAG, "toWifi_ConnectionActivity");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks but lets an already queued one finish.
        single.shutdown();
        dialog.dismiss();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onLandscapeOrientation();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            onPortraitOrientation();
        }
    }

    public void checkScreenOrientation() {
        // Applies the current orientation once, because onConfigurationChanged fires only on a
        // change. Orientation values other than landscape and portrait change nothing.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onLandscapeOrientation();
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            onPortraitOrientation();
        }
    }

    @Override
    public void onLandscapeOrientation() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // OR sets only the fullscreen bit and keeps the other flags, and setAttributes must be
        // called for the window to apply the change.
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onPortraitOrientation() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // AND with the inverted bit clears only the fullscreen flag.
        lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(lp);
    }

}
