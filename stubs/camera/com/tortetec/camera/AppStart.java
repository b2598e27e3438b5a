package com.tortetec.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortetec.MyApp;
import com.tortetec.activity.LoadingActivity;
import com.tortetec.activity.MainActivity;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here: Robolectric is the Android host. It runs the launcher activity with the
 * camera stand-in serving on loopback and prints what each screen shows as it goes. Run by the
 * README's start command (mvn -Dtest=AppStart test); the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        FakeCamera camera = new FakeCamera();
        camera.start();
        try {
            Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            show(loading);
            settle(1500);
            Activity connection = next(loading);
            show(connection);
            Dialog terms = ShadowDialog.getLatestDialog();
            click(terms.getWindow().getDecorView(), connection.getString(com.tortetec.DaZhong.R.string.accept));
            System.out.println("> accept the terms: the app checks the device (cmd 9999)");
            settle(3000);
            Intent started = shadowOf(connection).getNextStartedActivity();
            System.out.println("> device check: " + (started == null
                    ? "the camera's reply lacks the app's marker, so the app stays on the connection screen"
                    : "opened " + started.getComponent().getShortClassName()));
            show(connection);

            System.out.println("> behind the device check, as the code does on success:");
            new NVTKitModel(connection, new Handler(Looper.getMainLooper()));
            MyApp.isConnect = true;
            MyApp.page = 0;
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle(4000);
            show(main);
            System.out.println("> tap the photo tab");
            main.findViewById(com.tortetec.DaZhong.R.id.rg_photo).performClick();
            settle(4000);
            show(main);
            System.out.println("> tap the files tab");
            main.findViewById(com.tortetec.DaZhong.R.id.rg_file).performClick();
            settle(500);
            Activity list = next(main);
            settle(4000);
            show(list);
        } finally {
            camera.stop();
        }
    }

    /** Builds and starts the activity that the given one started last. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The threads running code of the given class's inner classes (such as a list adapter's worker). */
    public static Set<Thread> threadsIn(Class<?> owner) {
        Set<Thread> found = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith(owner.getName() + "$")) {
                    found.add(t.getKey());
                }
            }
        }
        return found;
    }

    /** Lets background work run and the main looper (and its clock) handle what it posted. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the screen's name, its visible texts and the dialog on top, if any. */
    public static void show(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("[screen] " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("  shows: " + texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder dialogTexts = new StringBuilder();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("  dialog: " + dialogTexts);
        }
    }

    public static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            out.append(out.length() > 0 ? " | " : "").append('[').append(view.getContentDescription()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Clicks the first view under root that shows the given text. */
    public static boolean click(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The camera stand-in on loopback, its notify socket on a free port (other runs may hold 3333). */
    public static FakeCamera startCamera() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            System.setProperty("device.notify.port", String.valueOf(probe.getLocalPort()));
        }
        FakeCamera camera = new FakeCamera();
        camera.start();
        return camera;
    }

    /**
     * Points the app's photo, movie and thumbnail folders at a new folder on a path as short as a
     * phone's, and gives back what undoes it. Robolectric's folders carry the test's name, and on
     * such long paths xUtils' lock-file names (ProcessLock.customHash) come out the same for two
     * files downloading at once.
     */
    public static Runnable shortPhoneFolders() throws IOException {
        final String[] saved = {Util.local_photo_path, Util.local_movie_path, Util.local_thumbnail_path};
        final File phone = Files.createTempDirectory("dz").toFile();
        Util.local_photo_path = phone + "/photo";
        Util.local_movie_path = phone + "/movie";
        Util.local_thumbnail_path = phone + "/thumbnail";
        Util.checkLocalFolder();
        return () -> {
            Util.local_photo_path = saved[0];
            Util.local_movie_path = saved[1];
            Util.local_thumbnail_path = saved[2];
            deleteTree(phone);
        };
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++) {
            deleteTree(kids[i]);
        }
        f.delete();
    }
}
