/*
 * Drives the record page in MainActivity, opened by openMain, and checks both what the camera
 * received (command log, settings, counts, files, recording state) and what the page shows.
 * showsRecording and showsStopped describe the two screen states most tests wait on, and tap and
 * startRecording are the usual way to press the page's buttons. A camera condition a test needs
 * from the start, such as no card, a battery level or a short recording time, is set on cam before
 * openMain.
 */
package com.tortetec.fragment;

import static com.tortetec.fragment.Pages.backgroundOf;
import static com.tortetec.fragment.Pages.imageOf;
import static com.tortetec.fragment.Pages.visible;
import static com.tortetec.fragment.Pages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.tortetec.DaZhong.R;
import com.tortetec.MyApp;
import com.tortetec.camera.AppStart;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The record page (fragment.VideoFragment) in MainActivity, driven against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordPageTest extends Pages {

    /**
     * All four must hold: timer, recording mark and snapshot button visible, and the record button
     * showing its record_syop background.
     */
    private boolean showsRecording() {
        return visible(main, R.id.timer) && visible(main, R.id.image_onRecord) && visible(main, R.id.iv_recording_photo)
                && backgroundOf(main, R.id.button_record) == R.mipmap.record_syop;
    }

    /**
     * Not the mirror of showsRecording: image_onRecord is not checked, only that the timer and
     * snapshot button are hidden and the button shows record_start.
     */
    private boolean showsStopped() {
        return !visible(main, R.id.timer) && !visible(main, R.id.iv_recording_photo)
                && backgroundOf(main, R.id.button_record) == R.mipmap.record_start;
    }

    private void tap(int id) throws InterruptedException {
        // AppStart.settle sleeps in 50 ms steps while running 50 ms of the main looper each step,
        // so both real and looper time move past the one-second guard.
        AppStart.settle(1100); // the buttons ignore a second tap within a second
        // performClick returns false when the view has no click listener, so the assert fails on a
        // view that would ignore the tap.
        assertTrue(main.findViewById(id).performClick());
    }

    private void startRecording() throws InterruptedException {
        tap(R.id.button_record);
        waitFor("recording", () -> cam.isRecording() && showsRecording());
    }

    @Test
    public void opensInMovieModeWithSettingsSizesAndLiveView() throws Exception {
        openMain();
        assertEquals(1, cam.mode());
        List<String> commands = cam.commands();
        // The command list is the failure message, so a missing 3001&par=1 prints everything the
        // app sent; entering the record page leaves the camera in mode 1.
        assertTrue(commands.toString(), commands.contains("3001&par=1"));
        assertTrue(commands.contains("3014"));
        assertTrue(commands.contains("3030"));
        assertTrue(commands.contains("2019"));
        assertEquals("rtsp://127.0.0.1/xxx.mov", Pages.player(main).getDataSource());
        // The camera's size list, and its current size (2002 = index 2) on the status bar.
        assertEquals("[2560x1440 30P, 1920x1080 60P, 1920x1080 30P, 1280x720 30P]", MyApp.movieList.toString());
        assertEquals("1920x1080 30P", text(R.id.textView_top_resolution));
        // A fresh camera reports 02:00:00 of recording time, which startsAndStopsRecording later
        // watches count down.
        assertEquals("02:00:00", text(R.id.textView_top_max_record_time));
        assertEquals(R.mipmap.open_song, imageOf(main, R.id.open_song));
        assertTrue(showsStopped());
    }

    @Test
    public void setsTheCamerasDateAndTime() throws Exception {
        openMain();
        LocalDate today = LocalDate.now();
        List<String> commands = cam.commands();
        assertTrue(commands.toString(),
                commands.contains("3005&str=" + today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth()));
        String time = null;
        for (String c : commands) {
            if (c.startsWith("3006&str=")) {
                time = c.substring("3006&str=".length());
            }
        }
        String[] hms = time.split(":");
        int sent = LocalTime.of(Integer.parseInt(hms[0]), Integer.parseInt(hms[1]), Integer.parseInt(hms[2])).toSecondOfDay();
        int now = LocalTime.now().toSecondOfDay();
        // The second test accepts a wrap past midnight: sent 86370 s and now 10 s differ by 86360,
        // above 86400 - 120 = 86280.
        assertTrue(time + " is not now", Math.abs(now - sent) < 120 || Math.abs(now - sent) > 86400 - 120);
    }

    @Test
    public void showsCardBatteryAndWifiState() throws Exception {
        // Set before openMain so the first status the page reads already carries level 2, shown as
        // battery_half.
        cam.setBattery(2);
        openMain();
        assertTrue(visible(main, R.id.sdcard));
        assertEquals(R.mipmap.battery_half, backgroundOf(main, R.id.imageView_battery));

        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A connected Wi-Fi network info with a BSSID and RSSI -70 is set on the WifiManager, then
        // a network-state broadcast tells the page to read it; the page must show wifi2.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setRssi(-70);
        shadowOf(wifi).setConnectionInfo(info);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Pages.deliver(main, intent);
        assertEquals(R.mipmap.wifi2, imageOf(main, R.id.wifi));
    }

    @Test
    public void startsAndStopsRecording() throws Exception {
        openMain();
        int sounds = Pages.sounds.get();
        startRecording();
        assertEquals(sounds + 1, Pages.sounds.get());
        // The timer counts up and the max-time countdown runs down.
        String timer = text(R.id.timer);
        String left = text(R.id.textView_top_max_record_time);
        AppStart.settle(2100);
        // The texts are zero-padded HH:MM:SS, so string order is time order; after 2100 ms the
        // timer must read 1 to 9 seconds and the remaining time must have dropped below 02:00:00
        // into 01:59.
        assertTrue(timer + " then " + text(R.id.timer), text(R.id.timer).matches("00:00:0[1-9]")
                && text(R.id.timer).compareTo(timer) > 0);
        assertTrue(left + " then " + text(R.id.textView_top_max_record_time),
                text(R.id.textView_top_max_record_time).compareTo(left) < 0);
        assertTrue(text(R.id.textView_top_max_record_time).startsWith("01:59:"));

        tap(R.id.button_record);
        waitFor("stopped", () -> !cam.isRecording() && showsStopped());
        assertEquals(sounds + 2, Pages.sounds.get());
        waitFor("the stream is back", () -> Pages.player(main).isPlaying() && !Pages.loading());
        left = text(R.id.textView_top_max_record_time);
        AppStart.settle(2100);
        // Once stopped and the stream is back, the remaining time must stay frozen over another
        // 2100 ms, and the second sound belongs to the stop.
        assertEquals(left, text(R.id.textView_top_max_record_time));
    }

    @Test
    public void theCountdownAtZeroLeavesTheScreenFree() throws Exception {
        // Two seconds of recording time makes the countdown reach 00:00:00 soon after recording
        // starts.
        cam.setRecordSeconds(2);
        openMain();
        startRecording();
        waitFor("no time left", () -> "00:00:00".equals(text(R.id.textView_top_max_record_time)));
        // Each tick at zero asks the camera again without holding the screen (a 500 ms wait a tick took 2 s here).
        long start = System.nanoTime();
        // idleFor runs five seconds of the paused looper clock with its posted ticks, so only work
        // that truly blocks, such as a wait inside a tick, shows in the wall time measured around
        // it; recording must still go on afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        long took = (System.nanoTime() - start) / 1_000_000;
        assertTrue("five seconds of screen took " + took + " ms", took < 1500);
        assertTrue(cam.isRecording() && showsRecording());
    }

    @Test
    public void aPageTheSystemRebuiltWorks() throws Exception {
        openMain();
        // As the system rebuilds a page, e.g. after the process was ended: no-argument constructor.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new VideoFragment()).commitNow();
        waitFor("the rebuilt page is ready", () -> Pages.player(main) != null && Pages.player(main).isPlaying()
                && text(R.id.textView_top_max_record_time).length() > 0 && !Pages.loading());
        startRecording();
        // Tapping the photo tab while recording is refused with toast_stop_record, so the rebuilt
        // page knows the camera is recording.
        main.findViewById(R.id.rg_photo).performClick();
        assertEquals(main.getString(R.string.toast_stop_record), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingIsRefusedWithNoCardOrAFullCard() throws Exception {
        cam.removeCard();
        openMain();
        assertFalse(visible(main, R.id.sdcard));
        int toasts = ShadowToast.shownToastCount();
        tap(R.id.button_record);
        waitFor("the no-card hint", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(main.getString(R.string.toast_no_sdcard), ShadowToast.getTextOfLatestToast());

        cam.insertCard();
        cam.fillCard();
        // The page must first receive the camera's card-full event, so the tap below meets a page
        // that already knows the card is full.
        waitFor("the camera's card-full event", () -> main.getString(R.string.toast_card_full).equals(ShadowToast.getTextOfLatestToast()));
        int toasts2 = ShadowToast.shownToastCount();
        tap(R.id.button_record);
        waitFor("the card-full hint", () -> ShadowToast.shownToastCount() > toasts2);
        assertEquals(main.getString(R.string.toast_card_full), ShadowToast.getTextOfLatestToast());
        AppStart.settle(300);
        // No 2001 reached the camera and nothing started recording.
        assertEquals(0, cam.count(2001));
        assertFalse(cam.isRecording());
        assertTrue(showsStopped());
    }

    @Test
    public void takesASnapshotWhileRecording() throws Exception {
        openMain();
        startRecording();
        int files = cam.fileNames().size();
        // startRecording comes first because the snapshot button is hidden when stopped; the tap
        // must add one 2017 and one file while recording goes on.
        tap(R.id.iv_recording_photo);
        waitFor("the snapshot", () -> main.getString(R.string.toast_cut_photo).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, cam.count(2017));
        assertEquals(files + 1, cam.fileNames().size());
        assertTrue(cam.isRecording());
    }

    @Test
    public void switchesAudio() throws Exception {
        openMain();
        tap(R.id.open_song);
        // Each tap flips the camera's 2007 setting between 0 and 1 and swaps the icon between
        // close_song and open_song.
        waitFor("audio off", () -> "0".equals(cam.setting(2007)) && imageOf(main, R.id.open_song) == R.mipmap.close_song);
        tap(R.id.open_song);
        waitFor("audio on", () -> "1".equals(cam.setting(2007)) && imageOf(main, R.id.open_song) == R.mipmap.open_song);
    }

    @Test
    public void switchesPictureInPictureStyle() throws Exception {
        openMain();
        assertTrue(visible(main, R.id.iv_change_double));
        tap(R.id.iv_change_double);
        waitFor("the next style", () -> "1".equals(cam.setting(3028)));
        // The second tap waits until the preview plays again after the first style change; the
        // 3028 setting steps from 1 to 2.
        waitFor("the stream is back", () -> Pages.player(main).isPlaying() && !Pages.loading());
        tap(R.id.iv_change_double);
        waitFor("the style after", () -> "2".equals(cam.setting(3028)));
    }

    @Test
    public void changesVideoResolutionButNotWhileRecording() throws Exception {
        openMain();
        tap(R.id.layout_top);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        // The dialog lists the four movie sizes in movieList order; picking item 3 stores the
        // index 3 as setting 2002.
        assertEquals("1280x720 30P", dialog.getListView().getAdapter().getItem(3));
        shadowOf(dialog).clickOnItem(3);
        waitFor("the new size", () -> "3".equals(cam.setting(2002)) && "1280x720 30P".equals(text(R.id.textView_top_resolution)));
        waitFor("the stream is back", () -> Pages.player(main).isPlaying() && !Pages.loading());
        assertFalse(dialog.isShowing());

        startRecording();
        tap(R.id.layout_top);
        AppStart.settle(300);
        assertEquals(main.getString(R.string.toast_stop_record), ShadowToast.getTextOfLatestToast());
        // While recording no new dialog opens: the latest one is still the closed first dialog,
        // and 2002 keeps 3.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog && !dialog.isShowing());
        assertEquals("3", cam.setting(2002));
    }

    @Test
    public void recordButtonOnTheCameraReachesThePage() throws Exception {
        openMain();
        assertTrue(cam.awaitNotifyClients(1, 5000));
        // pressRecordButton toggles recording on the camera's side and must return 0 each time;
        // the page must follow each toggle through the notify client waited for above.
        assertEquals(0, cam.pressRecordButton());
        waitFor("the page shows recording", this::showsRecording);
        assertEquals(0, cam.pressRecordButton());
        waitFor("the page shows stopped", this::showsStopped);
        assertFalse(cam.isRecording());
    }

    @Test
    public void cardEventsReachThePage() throws Exception {
        openMain();
        assertTrue(cam.awaitNotifyClients(1, 5000));
        startRecording();
        // Removing the card mid-recording must end the recording on the page and bring the preview
        // back.
        cam.removeCard();
        waitFor("recording ended on the page", this::showsStopped);
        waitFor("the stream is back", () -> Pages.player(main).isPlaying());

        cam.insertCard();
        cam.fillCard();
        waitFor("the card-full hint", () -> main.getString(R.string.toast_card_full).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void landscapeHidesTheControlsAndGoesFullScreen() throws Exception {
        openMain();
        turn(true);
        main.findViewById(R.id.videoview_container).performClick();
        // Unlike the photo page, the record page hides these controls as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.button_record).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_top).getVisibility());
        main.findViewById(R.id.videoview_container).performClick();
        assertTrue(visible(main, R.id.button_record) && visible(main, R.id.layout_top));
        turn(false);
    }
}
