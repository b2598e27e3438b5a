package com.tortetec.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.adse.xplayer.XLiveVideoView;
import com.tortetec.CustomDialog;
import com.tortetec.DaZhong.R;
import com.tortetec.MyApp;
import com.tortetec.activity.MainActivity;
import com.tortetec.camera.AppStart;
import com.tortetec.camera.FakeCamera;
import com.tortetec.nvtkit.NVTKitModel;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the record and photo page tests share: the camera, the start behind the device check, waiting. */
abstract class Pages {
    /** Cue sounds the pages loaded to play (MediaPlayer.create). */
    static final AtomicInteger sounds = new AtomicInteger();

    FakeCamera cam;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void startCamera() throws IOException {
        cam = AppStart.startCamera();
        // The host has no decoder for the cue sounds: each one loaded is counted and "plays" for a second.
        sounds.set(0);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            sounds.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    @After
    public void stopCamera() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        NVTKitModel.closeNotifySocket();
        cam.stop();
        System.clearProperty("device.notify.port");
    }

    /**
     * As ConnectionActivity does once the device check passes, then MainActivity, until the record
     * page shows the live view.
     */
    void openMain() throws InterruptedException {
        MyApp.isConnect = true;
        MyApp.isExit = false;
        MyApp.isDowloading = false;
        MyApp.STATUS = 0;
        MyApp.movieList.clear();
        MyApp.movieIndexList.clear();
        freshEventBus();
        new NVTKitModel(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        MyApp.page = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The host leaves the window marked GONE (a device's window manager shows it), and a
        // Chronometer only ticks in a visible window.
        main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        waitFor("the record page is ready", () -> player(main) != null && player(main).isPlaying()
                && text(R.id.textView_top_max_record_time).length() > 0 && !loading());
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Turns the phone. Landscape: full screen, the live view as large as the screen, the tab row
     * gone. Portrait: the live view 16:9 above the tab row.
     */
    void turn(boolean landscape) throws InterruptedException {
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        controller.configurationChange();
        AppStart.settle(100);
        assertEquals(landscape, (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View player = player(main);
        View screen = main.getWindow().getDecorView();
        assertEquals(screen.getWidth(), player.getWidth());
        assertEquals(landscape ? screen.getHeight() : screen.getWidth() * 9 / 16, player.getHeight());
        assertEquals(!landscape, visible(main, R.id.tabs));
    }

    /**
     * A new app-wide event bus, as in a new process: screens that other tests left open (and so
     * never unregistered) must not receive the pages' posts.
     */
    private static void freshEventBus() {
        try {
            for (Class<?> c : new Class<?>[]{de.greenrobot.event.EventBus.class, com.ypy.eventbus.EventBus.class}) {
                Field f = c.getDeclaredField("defaultInstance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Polls until the condition holds, letting the app's threads and main looper run; fails after 8 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
            AppStart.settle(100);
        }
    }

    /** The live view the page put into its container, or null. */
    static XLiveVideoView player(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.videoview_container);
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof XLiveVideoView) {
                return (XLiveVideoView) container.getChildAt(i);
            }
        }
        return null;
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Delivers a broadcast to the receivers the activity registered, with the activity as their
     * context, as Android does (the host hands them its inner context instead).
     */
    static void deliver(Activity activity, Intent intent) throws InterruptedException {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getContext() == activity.getBaseContext() && w.getIntentFilter().hasAction(intent.getAction())) {
                w.getBroadcastReceiver().onReceive(activity, intent);
            }
        }
        AppStart.settle(100);
    }

    /** Whether the page's loading spinner (the shared CustomDialog) is up. */
    static boolean loading() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CustomDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The resource an ImageView's picture was made from. */
    static int imageOf(Activity activity, int id) {
        Drawable d = ((ImageView) activity.findViewById(id)).getDrawable();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /** The resource a view's background was made from. */
    static int backgroundOf(Activity activity, int id) {
        Drawable d = activity.findViewById(id).getBackground();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }
}
