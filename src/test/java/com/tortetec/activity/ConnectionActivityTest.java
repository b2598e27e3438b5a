/*
 * Drives the splash LoadingActivity and ConnectionActivity under Robolectric, with a FakeCamera
 * server started before each test and stopped after it. The activities read and write static MyApp
 * fields, so setUp puts them back to their starting values before each test. Screens an activity
 * starts are followed with AppStart.next, dialogs are found through ShadowDialog, and main-looper
 * time is moved on either with idleFor or with AppStart.settle. The poll helper repeats
 * AppStart.settle until a condition holds. The default locale is saved in setUp and restored in
 * tearDown because one test changes it for the whole JVM.
 */
package com.tortetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tortetec.DaZhong.R;
import com.tortetec.MyApp;
import com.tortetec.camera.AppStart;
import com.tortetec.camera.FakeCamera;
import com.tortetec.util.SharedPreferencesUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The connection screen's jobs, from the launcher on, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionActivityTest {
    /**
     * Started in setUp and stopped in tearDown; the terms test reads count(9999) to see how many
     * such requests the connection screen sent to it.
     */
    private FakeCamera cam;
    /**
     * The default locale at setup, put back in tearDown since privacyAndUserPagesFollowTheLocale
     * sets other defaults.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        cam = AppStart.startCamera();
        // These MyApp fields are static and outlive each test's activities, so a value left by one
        // test would otherwise leak into the next.
        MyApp.isConnect = false;
        MyApp.isExit = false;
        MyApp.isTurnFront = false;
        MyApp.page = 0;
        MyApp.STATUS = 0;
    }

    @After
    public void tearDown() {
        cam.stop();
        // Removes this system property so the next test starts without it.
        System.clearProperty("device.notify.port");
        Locale.setDefault(locale);
    }

    /**
     * Re-checks the condition roughly every 100 ms via AppStart.settle until it holds or 5000 ms
     * of wall time pass. It then asserts once more, so a timeout fails with the condition's final
     * value. For example, a condition that first holds after three settles passes on the fourth
     * check.
     */
    static void poll(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            AppStart.settle(100);
        }
        assertTrue(condition.call());
    }

    /**
     * The latest dialog Robolectric recorded, which on a freshly set-up connection screen is the
     * terms dialog; fails if no dialog was shown.
     */
    private static Dialog termsDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void launcherOpensConnectionScreenAfterSplash() {
        ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class).setup();
        // 900 ms in, the splash has started nothing. 200 ms later, 1100 ms in total, it is
        // finishing, so its delay lies between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.get().isFinishing());
        // AppStart.next builds the activity the splash asked to start, so the started screen and
        // its terms dialog can be checked.
        Activity connection = AppStart.next(splash.get());
        assertTrue(connection instanceof ConnectionActivity);
        assertTrue(termsDialog().isShowing());

        // Launched again while the task exists: the splash closes and starts nothing.
        Intent again = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT marks a relaunch into a live task. 1500 ms is beyond the
        // 1100 ms that sufficed above, so an empty start queue is not down to waiting too little.
        LoadingActivity front = Robolectric.buildActivity(LoadingActivity.class, again).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(front.isFinishing());
        assertNull(shadowOf(front).getNextStartedActivity());
    }

    @Test
    public void termsRejectKeepsDialogAcceptStoresChoiceAndChecksDevice() throws Exception {
        ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class).setup();
        final ConnectionActivity connection = controller.get();
        Dialog terms = termsDialog();
        assertTrue(terms.isShowing());

        // Finds and clicks the view labelled with the reject string inside the dialog's decor
        // view; the assertion fails if the click did not happen.
        assertTrue(AppStart.click(terms.getWindow().getDecorView(), connection.getString(R.string.reject)));
        assertFalse(terms.isShowing());
        // A pause and resume is the user coming back to the screen. With no stored choice, the
        // dialog shows again, nothing is saved and no request reaches the camera.
        controller.pause().resume();
        assertTrue(terms.isShowing());
        assertFalse(SharedPreferencesUtil.getBoolean(connection, "accept", false));
        assertEquals(0, cam.count(9999));

        assertTrue(AppStart.click(terms.getWindow().getDecorView(), connection.getString(R.string.accept)));
        assertFalse(terms.isShowing());
        assertTrue(SharedPreferencesUtil.getBoolean(connection, "accept", false));
        // poll allows up to five seconds for the request to reach the camera instead of expecting
        // it at once.
        poll(() -> cam.count(9999) == 1);
        // A further 300 ms gives the camera's reply time to be handled before the screen's state
        // is checked.
        AppStart.settle(300);
        // The stand-in's reply lacks the app's marker: the app stays on the connection screen.
        assertNull(shadowOf(connection).getNextStartedActivity());
        assertFalse(MyApp.isConnect);
        assertFalse(connection.isFinishing());

        // The stored choice: the next resume skips the dialog and checks again.
        controller.pause().resume();
        assertFalse(terms.isShowing());
        // Two requests in all: one after accepting and one more on this resume.
        poll(() -> cam.count(9999) == 2);
    }

    @Test
    public void privacyAndUserPagesFollowTheLocale() throws Exception {
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        // Each row holds the tag set as the default locale, the suffix in the asset's name, and
        // the lang attribute that asset's HTML must carry. For example, zh-Hant-TW leads to
        // privacy-hant.html and useragreement-hant.html, each with lang="zh-TW".
        String[][] cases = {
                {"en-US", "en", "en"}, {"zh-Hans-CN", "hans", "zh-CN"}, {"zh-Hant-TW", "hant", "zh-TW"}};
        for (String[] c : cases) {
            Locale.setDefault(Locale.forLanguageTag(c[0]));
            for (String page : new String[]{"privacy", "useragreement"}) {
                // Both pages are checked for each locale, the privacy row first and then the user
                // row.
                connection.findViewById("privacy".equals(page) ? R.id.relativeLayout_private : R.id.relativeLayout_user).performClick();
                Activity intro = AppStart.next(connection);
                String asset = page + "-" + c[1] + ".html";
                WebView web = intro.findViewById(R.id.wv_faq);
                // The locale tag is the assertion message, so a failure names the case that broke.
                assertEquals(c[0], "file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
                try (InputStream in = intro.getAssets().open(asset)) {
                    // With the \A delimiter, next() returns the whole stream as one token.
                    String html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                    assertTrue(asset, html.contains("lang=\"" + c[2] + "\""));
                }
                // The page's back button must finish it, so the next loop step starts again from
                // the connection screen.
                intro.findViewById(R.id.iv_faq_back).performClick();
                assertTrue(intro.isFinishing());
            }
        }

        // The links in the terms dialog open the same pages.
        TextView message = termsDialog().findViewById(R.id.dialog_hint_message);
        // The terms text must hold exactly two clickable spans. The first opens the privacy page
        // and the second the user page, as the type extra of each started intent shows.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(message);
        assertEquals("privacy", shadowOf(connection).getNextStartedActivity().getStringExtra("type"));
        links[1].onClick(message);
        assertEquals("user", shadowOf(connection).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    public void touchOpensWifiPicker() {
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        connection.findViewById(R.id.touch).performClick();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(connection).getNextStartedActivity().getAction());
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as a display would. */
    private static void frames(View view) {
        // 60 steps of 16 ms, about one second at 60 frames a second. Each step is followed by
        // computeScroll so the drawer's scroller advances as it would on a drawn frame.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }
    }

    @Test
    public void settingsOpensDrawerWithVersionToast() {
        ActivityController<ConnectionActivity> controller = Robolectric.buildActivity(ConnectionActivity.class).setup();
        ConnectionActivity connection = controller.get();
        DrawerLayout drawer = connection.findViewById(R.id.drawerLayout2);
        View content = connection.findViewById(R.id.drawerContent2);
        connection.findViewById(R.id.rg_setting2).performClick();
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(content));
        // The expected toast is the version label, a full-width colon, then the app name with the
        // version in brackets.
        assertEquals(connection.getString(R.string.set_app_version) + "：" + connection.getString(R.string.app_name) + "(1.0)",
                ShadowToast.getTextOfLatestToast());
        // Leaving the screen closes it.
        controller.pause();
        // Closing is stepped frame by frame too, because the drawer is still open until its slide
        // has run.
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(content));
    }

    @Test
    public void filesTabAndLocalEntryOpenLocalFiles() {
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        // The files tab and the local entry must each open LocalFileActivity and clear the
        // connected flag.
        for (int id : new int[]{R.id.rg_file2, R.id.set_local}) {
            // Set to true before each click, so the assertion after it proves the click itself
            // cleared the flag.
            MyApp.isConnect = true;
            connection.findViewById(id).performClick();
            assertFalse(MyApp.isConnect);
            Activity local = AppStart.next(connection);
            assertTrue(local instanceof LocalFileActivity);
            assertFalse(local.isFinishing());
        }
    }

    @Test
    public void backOnceWarnsAndAgainAfterTwoSecondsWarnsAgain() throws Exception {
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        String exitHint = connection.getString(R.string.toast_exit_app);
        connection.onBackPressed();
        assertEquals(exitHint, ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // A second press within 2 s calls System.exit(0), which a test cannot take. After the
        // window, a press only warns again.
        Thread.sleep(2100);
        connection.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(exitHint, ShadowToast.getTextOfLatestToast());
        assertFalse(connection.isFinishing());
    }

    @Test
    public void goingToBackgroundFinishesAllButConnectionScreen() {
        ActivityController<ConnectionActivity> connection = Robolectric.buildActivity(ConnectionActivity.class).setup();
        ActivityController<LocalFileActivity> local = Robolectric.buildActivity(LocalFileActivity.class).setup();
        // Stopping only the connection screen leaves isTurnFront false. Stopping the local screen
        // as well sets it, finishes that screen and leaves the connection screen running.
        connection.pause().stop();
        assertFalse(MyApp.isTurnFront);
        local.pause().stop();
        assertTrue(MyApp.isTurnFront);
        assertTrue(local.get().isFinishing());
        assertFalse(connection.get().isFinishing());
        // Restarting the connection screen clears the flag again.
        connection.restart();
        assertFalse(MyApp.isTurnFront);
    }
}
