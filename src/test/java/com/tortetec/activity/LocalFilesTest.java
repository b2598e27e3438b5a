/*
 * Exercises LocalFileActivity end to end under Robolectric. Each test writes files into Util's
 * photo and movie folders and opens the screen either from ConnectionActivity or from ListActivity
 * while marked connected. It then acts on views, list rows and dialogs as a user would. setUp
 * starts a FakeCamera, resets the static MyApp flags and empties the photo, movie and thumbnail
 * folders, so each test sees only the files it places. The last screen opened is kept as an
 * ActivityController in the field local, which comeBack walks through stop and restart to act as a
 * return from a screen on top. settle flushes due main-looper work, while waitFor and
 * AppStart.settle give slower work real time.
 */
package com.tortetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortetec.DaZhong.R;
import com.tortetec.MyApp;
import com.tortetec.camera.AppStart;
import com.tortetec.camera.FakeCamera;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.SharedPreferencesUtil;
import com.tortetec.util.Util;
import com.hjq.permissions.Permission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

/**
 * The files on the phone (LocalFileActivity), driven as a user would, on files placed in the
 * app's photo and movie folders.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    // Not the names of the camera's own files, which its list screen downloads.
    private static final String PHOTO_1 = "2026_0301_101000_021.JPG";
    /**
     * In each pair the _2 name must be listed above the _1 one, since the list shows the newest
     * first.
     */
    private static final String PHOTO_2 = "2026_0302_090000_030.JPG";
    private static final String VIDEO_1 = "2026_0301_100000_020.MP4";
    private static final String VIDEO_2 = "2026_0302_080000_031.MP4";

    /**
     * commands() logs what the screen sent, mode() gives the camera's current mode and count() the
     * requests of one kind; all start afresh for each test.
     */
    private FakeCamera cam;
    /** The last LocalFileActivity opened, to take it away and back (another screen on top). */
    private ActivityController<? extends Activity> local;

    @Before
    public void setUp() throws IOException {
        cam = new FakeCamera();
        cam.start();
        MyApp.isConnect = false;
        MyApp.page = 0;
        MyApp.STATUS = 0;
        MyApp.isTurnFront = false;
        MyApp.isDowloading = false;
        MyApp.isExit = false;
        // The folder paths are static and shared by every test, so files a previous test left
        // behind are removed. mkdirs runs first because listFiles returns null for a folder that
        // does not exist.
        for (String folder : new String[]{Util.local_photo_path, Util.local_movie_path, Util.local_thumbnail_path}) {
            File dir = new File(folder);
            dir.mkdirs();
            for (File f : dir.listFiles()) {
                f.delete();
            }
        }
    }

    @After
    public void tearDown() {
        cam.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void tabsListTheAppsFolders() throws Exception {
        placePhoto(PHOTO_1);
        placePhoto(PHOTO_2);
        placeVideo(VIDEO_1);
        placeVideo(VIDEO_2);
        // A .tmp name in the movie folder; the screen must delete it on opening and leave it out
        // of the list.
        File leftover = placeVideo("2026_0303_100000_032.MP4.tmp");

        LocalFileActivity screen = openFromConnectionScreen();

        // Opens on the videos tab: newest first, the unfinished .tmp download cleared away.
        assertEquals(Arrays.asList(VIDEO_2, VIDEO_1), titles(screen));
        assertFalse(leftover.exists());
        // #03DAF3 is the label colour the active tab must have, here the videos tab the screen
        // opens on.
        assertEquals(Color.parseColor("#03DAF3"), ((TextView) screen.findViewById(R.id.tv_video)).getCurrentTextColor());

        screen.findViewById(R.id.button_photo).performClick();
        // settle after each tab click lets the list be rebuilt before its rows are read.
        settle();
        assertEquals(Arrays.asList(PHOTO_2, PHOTO_1), titles(screen));
        assertEquals(Color.parseColor("#03DAF3"), ((TextView) screen.findViewById(R.id.tv_photo)).getCurrentTextColor());

        screen.findViewById(R.id.button_movie).performClick();
        settle();
        assertEquals(Arrays.asList(VIDEO_2, VIDEO_1), titles(screen));
    }

    @Test
    public void rowsShowThumbnails() throws Exception {
        placePhoto(PHOTO_1);
        File video = placeVideo(VIDEO_1);
        // A red 64x36 frame is registered for VIDEO_1's path at time 0. A width of 64 on that row
        // later proves the row shows this frame and not something else.
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 0, frame);
        placeVideo(VIDEO_2); // gives no frame

        LocalFileActivity screen = openFromConnectionScreen();
        // The video's first frame is saved as its thumbnail and shown on its row at once.
        assertTrue(new File(Util.local_thumbnail_path, VIDEO_1).length() > 0);
        assertEquals(64, widthOf(thumbnailOf(row(screen, VIDEO_1))));
        // A video that gives no frame gets no thumbnail file.
        assertFalse(new File(Util.local_thumbnail_path, VIDEO_2).exists());

        // A photo is its own thumbnail.
        screen.findViewById(R.id.button_photo).performClick();
        settle();
        // 48 is placePhoto's bitmap width, so the photo row shows the photo itself at its full
        // width.
        assertEquals(48, widthOf(thumbnailOf(row(screen, PHOTO_1))));
    }

    @Test
    public void listingTheFoldersLeavesNoFileOpen() throws Exception {
        placeVideo(VIDEO_1);
        placePhoto(PHOTO_1);
        LocalFileActivity screen = openFromConnectionScreen();
        screen.findViewById(R.id.button_photo).performClick();
        settle();
        // Both tabs have been listed by now. openIn finds no descriptor under either folder, so
        // every file read for the listing was closed.
        assertEquals(0, openIn(Util.local_movie_path) + openIn(Util.local_photo_path));
    }

    @Test
    public void deleteSelectedFiles() throws Exception {
        placeVideo(VIDEO_1);
        placeVideo(VIDEO_2);
        placePhoto(PHOTO_1);
        LocalFileActivity screen = openFromConnectionScreen();

        // tv_choose enters selection mode: the delete bar and each row's check box become visible.
        screen.findViewById(R.id.tv_choose).performClick();
        settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.show_delete_all).getVisibility());
        CheckBox box = row(screen, VIDEO_1).findViewById(R.id.show_choose);
        assertEquals(View.VISIBLE, box.getVisibility());
        tap(box);
        screen.findViewById(R.id.delete_all).performClick();
        // confirm presses the dialog's confirm button and allows 200 ms for the deletion to
        // finish.
        confirm(screen);

        // Only the ticked video goes: the other video and the photo in the other folder stay.
        assertFalse(new File(Util.local_movie_path, VIDEO_1).exists());
        assertTrue(new File(Util.local_movie_path, VIDEO_2).exists());
        assertTrue(new File(Util.local_photo_path, PHOTO_1).exists());
        assertEquals(Arrays.asList(VIDEO_2), titles(screen));
        // After deleting, selection mode ends and the select button is back.
        assertEquals(View.GONE, screen.findViewById(R.id.show_delete_all).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_choose).getVisibility());
    }

    @Test
    public void deleteAllFilesOfTheTab() throws Exception {
        placeVideo(VIDEO_1);
        placeVideo(VIDEO_2);
        placePhoto(PHOTO_1);
        placePhoto(PHOTO_2);
        LocalFileActivity screen = openFromConnectionScreen();
        screen.findViewById(R.id.button_photo).performClick();
        settle();

        // "Select all" ticks every row; the bin deletes the rows still ticked, from this tab only.
        screen.findViewById(R.id.tv_choose).performClick();
        screen.findViewById(R.id.choose_all_delete).performClick();
        settle();
        for (String name : Arrays.asList(PHOTO_1, PHOTO_2)) {
            assertTrue(((CheckBox) row(screen, name).findViewById(R.id.show_choose)).isChecked());
        }
        // Unticking PHOTO_1 leaves only PHOTO_2 ticked. The bin must then delete PHOTO_2 alone and
        // leave both videos untouched.
        tap(row(screen, PHOTO_1).findViewById(R.id.show_choose));
        screen.findViewById(R.id.delete_all).performClick();
        confirm(screen);
        assertEquals(Arrays.asList(PHOTO_1), Arrays.asList(new File(Util.local_photo_path).list()));
        assertEquals(2, new File(Util.local_movie_path).list().length);
        assertEquals(Arrays.asList(PHOTO_1), titles(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.show_delete_all).getVisibility());

        // Select starts afresh: "Select all" unticked, and the bin only asks for a choice.
        screen.findViewById(R.id.tv_choose).performClick();
        // The select-all box is unticked when selection mode is entered again after a deletion.
        assertFalse(((CheckBox) screen.findViewById(R.id.choose_all_delete)).isChecked());
        screen.findViewById(R.id.delete_all).performClick();
        assertEquals(screen.getString(R.string.add_delete_not), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Util.local_photo_path, PHOTO_1).exists());
        screen.findViewById(R.id.iv_back2).performClick();

        // "Delete all" on the videos tab.
        screen.findViewById(R.id.button_movie).performClick();
        settle();
        screen.findViewById(R.id.tv_choose).performClick();
        // tv_delete_all deletes every file of the current tab without any ticking, after the same
        // confirmation.
        screen.findViewById(R.id.tv_delete_all).performClick();
        confirm(screen);
        assertEquals(0, new File(Util.local_movie_path).list().length);
        assertTrue(titles(screen).isEmpty());
    }

    @Test
    public void openLocalPhotoThenShareAndDelete() throws Exception {
        placePhoto(PHOTO_1);
        placePhoto(PHOTO_2);
        LocalFileActivity screen = openFromConnectionScreen();
        screen.findViewById(R.id.button_photo).performClick();
        settle();

        // clickRow goes through the list's item click, as a tap on the row would, and the screen
        // starts the gallery.
        clickRow(screen, PHOTO_1);
        Activity gallery = AppStart.next(screen);
        settle();
        assertTrue(gallery instanceof GalleryActivity);
        assertEquals(PHOTO_1, ((TextView) gallery.findViewById(R.id.photo_name)).getText().toString());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.share_photo).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.download_photo).getVisibility());
        // The photo itself, decoded at a reduced size.
        int shown = widthOf(((ImageView) gallery.findViewById(R.id.imageView1)).getDrawable());
        // Greater than 0 and less than 48: the 48-pixel-wide photo was decoded at a smaller size
        // than its file.
        assertTrue(shown > 0 && shown < 48);

        gallery.findViewById(R.id.share_photo).performClick();
        // Share starts a chooser; the SEND intent it wraps is read from EXTRA_INTENT.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // Only the paths are compared, and the stream's path must be PHOTO_1's file in the photo
        // folder.
        assertEquals(Uri.fromFile(new File(Util.local_photo_path, PHOTO_1)).getPath(),
                ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        gallery.findViewById(R.id.delete_photo).performClick();
        confirm(gallery);
        // Deleting finishes the gallery and removes only the photo it showed.
        assertTrue(gallery.isFinishing());
        assertFalse(new File(Util.local_photo_path, PHOTO_1).exists());
        assertTrue(new File(Util.local_photo_path, PHOTO_2).exists());

        // Back on the list, the deleted photo is gone.
        comeBack();
        settle();
        assertEquals(Arrays.asList(PHOTO_2), titles(screen));
    }

    @Test
    public void openLocalVideoThenShareAndDelete() throws Exception {
        placeVideo(VIDEO_1);
        LocalFileActivity screen = openFromConnectionScreen();

        clickRow(screen, VIDEO_1);
        Activity details = AppStart.next(screen);
        // Lets the details screen finish its startup work before its buttons are checked.
        settle();
        assertTrue(details instanceof SuperVideoDetailsActivity);
        // A local video offers share but not download.
        assertEquals(View.VISIBLE, details.findViewById(R.id.movie_share).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.movie_dow).getVisibility());

        details.findViewById(R.id.movie_share).performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals(new File(Util.local_movie_path, VIDEO_1).getPath(),
                ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        details.findViewById(R.id.movie_delete).performClick();
        confirm(details);
        assertFalse(new File(Util.local_movie_path, VIDEO_1).exists());
        // The screen does not finish at once after deleting, so waitFor gives it up to about five
        // seconds.
        waitFor(details::isFinishing);
        // Nothing was asked of the camera for a file on the phone.
        assertEquals(0, cam.count(4003));
    }

    @Test
    public void aVideoOpenedInTheGalleryIsDeletedFromTheMovieFolder() throws Exception {
        File video = placeVideo(VIDEO_1);
        // GalleryActivity is built directly with name, url, type "local" and size extras for an
        // MP4. Deleting from it must remove the file from the movie folder even though the gallery
        // is mainly used for photos.
        Activity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("name", VIDEO_1)
                .putExtra("url", video.getPath()).putExtra("type", "local").putExtra("size", "" + video.length())).setup().get();
        gallery.findViewById(R.id.delete_photo).performClick();
        confirm(gallery);
        assertTrue(gallery.isFinishing());
        assertFalse(video.exists());
    }

    @Test
    public void connectedSwitchesToTheCamerasFiles() throws Exception {
        placeVideo(VIDEO_1);
        LocalFileActivity screen = openFromCamerasFileList();
        // It asks for the card's state, then sets the camera to playback.
        assertTrue(cam.commands().indexOf("3024") >= 0);
        assertTrue(cam.commands().indexOf("3024") < cam.commands().indexOf("3001&par=2"));
        // The camera ends in mode 2 after opening. The no-card test shows it staying at 1 when
        // playback is not set.
        assertEquals(2, cam.mode());
        assertEquals(Arrays.asList(VIDEO_1), titles(screen));

        // A double tap (taps closer than two seconds; the first counts from one second before
        // opening) switches once and calls the second too quick.
        AppStart.settle(1100);
        screen.findViewById(R.id.change_phone).performClick();
        screen.findViewById(R.id.change_phone).performClick();
        // Only one ListActivity start is recorded for the two taps, and the second tap gets the
        // too-quick toast.
        assertEquals(Arrays.asList(ListActivity.class.getName()), screensStarted(screen));
        assertEquals(screen.getString(R.string.qucik_opera), ShadowToast.getTextOfLatestToast());
        // The screen finishes as it switches to the camera's files.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void connectedWithoutACardLeavesTheCamerasModeAlone() throws Exception {
        // With the card removed, the screen shows the no-card toast. It still asks for the card
        // state, but it never sends 3001&par=2, so the mode stays at 1.
        cam.removeCard();
        LocalFileActivity screen = openFromCamerasFileList();
        assertEquals(screen.getString(R.string.toast_no_sdcard), ShadowToast.getTextOfLatestToast());
        assertTrue(cam.commands().contains("3024"));
        assertFalse(cam.commands().contains("3001&par=2"));
        assertEquals(1, cam.mode());
    }

    @Test
    public void connectedScreenLeavesWhenTheCameraOrItsWifiGoes() throws Exception {
        // The camera leaves playback (event 22): back to the camera's main screen.
        LocalFileActivity screen = openFromCamerasFileList();
        // Waits until one client is registered for notifications, so the event sent next is not
        // lost.
        assertTrue(cam.awaitNotifyClients(1, 5000));
        cam.notifyEvent("22");
        waitFor(screen::isFinishing);
        assertEquals(Arrays.asList(MainActivity.class.getName()), screensStarted(screen));
        // The event number is also kept in MyApp.STATUS.
        assertEquals(22, MyApp.STATUS);

        // The phone loses the camera's Wi-Fi: the screen closes.
        LocalFileActivity again = openFromCamerasFileList();
        Intent lost = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // A DISCONNECTED Wi-Fi NetworkInfo in a NETWORK_STATE_CHANGED_ACTION broadcast, which is
        // what the phone sends when it loses the network.
        lost.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
                NetworkInfo.State.DISCONNECTED));
        again.sendBroadcast(lost);
        settle();
        assertTrue(again.isFinishing());
        // Losing Wi-Fi closes the screen without opening any other of the app's screens.
        assertTrue(screensStarted(again).isEmpty());
    }

    @Test
    public void backReturnsToTheScreenItCameFrom() throws Exception {
        // From the connection screen: back first leaves selecting, then closes the list, leaving
        // the connection screen.
        placeVideo(VIDEO_1);
        LocalFileActivity local = openFromConnectionScreen();
        local.findViewById(R.id.tv_choose).performClick();
        local.onBackPressed();
        assertFalse(local.isFinishing());
        // After the first back press, the delete bar is hidden and the back arrow is visible
        // again.
        assertEquals(View.GONE, local.findViewById(R.id.show_delete_all).getVisibility());
        assertEquals(View.VISIBLE, local.findViewById(R.id.iv_back).getVisibility());
        local.findViewById(R.id.iv_back).performClick();
        assertTrue(local.isFinishing());
        assertTrue(screensStarted(local).isEmpty());

        // From the camera's file list: back opens the camera's main screen.
        LocalFileActivity connected = openFromCamerasFileList();
        connected.onBackPressed();
        // The connected screen's back press starts MainActivity and finishes itself.
        assertEquals(Arrays.asList(MainActivity.class.getName()), screensStarted(connected));
        assertTrue(connected.isFinishing());
    }

    @Test
    public void storagePermissionGranted() throws Exception {
        // Granted: the app remembers it.
        LocalFileActivity screen = openFromConnectionScreen();
        answerPermissionRequest(screen, true);
        assertEquals(screen.getString(R.string.hasPermission), ShadowToast.getTextOfLatestToast());
        // The grant is stored as hasPermission in the app's preferences file, which is why a later
        // opening asks nothing.
        assertTrue(screen.getSharedPreferences("NovaCam", 0).getBoolean("hasPermission", false));
        // Asked only on the first opening.
        LocalFileActivity again = openFromConnectionScreen();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void storagePermissionRefused() throws Exception {
        // Refused, the system would ask again: the app only says so.
        for (String permission : Permission.Group.STORAGE) {
            // A refusal for which shouldShowRequestPermissionRationale stays true for every
            // storage permission counts as a plain refusal: only a toast, and no settings page.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(permission, true);
        }
        LocalFileActivity screen = openFromConnectionScreen();
        answerPermissionRequest(screen, false);
        assertEquals(screen.getString(R.string.failPermission), ShadowToast.getTextOfLatestToast());
        assertTrue(settingsPagesOpened(screen).isEmpty());

        // Refused for good ("don't ask again"), on a fresh install: the app's settings page opens.
        for (String permission : Permission.Group.STORAGE) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(permission, false);
        }
        // Set so that the next opening requests the permission again, as it would on first use.
        SharedPreferencesUtil.setBoolean(screen, "first_open_file", true);
        screen = openFromConnectionScreen();
        answerPermissionRequest(screen, false);
        assertEquals(screen.getString(R.string.refusePermission), ShadowToast.getTextOfLatestToast());
        // The app-details page opened is for this package.
        assertEquals(Arrays.asList("package:" + screen.getPackageName()), settingsPagesOpened(screen));
        assertFalse(screen.getSharedPreferences("NovaCam", 0).getBoolean("hasPermission", false));
    }

    @Test
    public void harmlessMistakes() throws Exception {
        // An empty folder: there is nothing to select.
        LocalFileActivity screen = openFromConnectionScreen();
        assertTrue(titles(screen).isEmpty());
        screen.findViewById(R.id.tv_choose).performClick();
        // With no rows, selecting only shows the no-file toast and selection mode never starts.
        assertEquals(screen.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.show_delete_all).getVisibility());

        // Not connected: the switch to the camera's files does nothing.
        screen.findViewById(R.id.change_phone).performClick();
        assertTrue(screensStarted(screen).isEmpty());
        assertFalse(screen.isFinishing());

        // Nothing selected: delete asks nothing and removes nothing.
        placeVideo(VIDEO_1);
        // comeBack runs the screen's restart and resume, so the list now holds VIDEO_1, placed
        // after the screen opened.
        comeBack();
        settle();
        screen.findViewById(R.id.tv_choose).performClick();
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.delete_all).performClick();
        assertEquals(screen.getString(R.string.add_delete_not), ShadowToast.getTextOfLatestToast());
        // The latest dialog is unchanged, so no confirmation was shown.
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertTrue(new File(Util.local_movie_path, VIDEO_1).exists());
    }

    // ------------------------------------------------------------------ helpers

    private LocalFileActivity openFromConnectionScreen() throws Exception {
        // Built fresh on each call, so calling this twice in one test gives two separate
        // connection screens.
        Activity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        // The files tab clears MyApp.isConnect before starting LocalFileActivity, so the screen
        // opens in its not-connected form.
        connection.findViewById(R.id.rg_file2).performClick();
        assertFalse(MyApp.isConnect);
        LocalFileActivity screen = (LocalFileActivity) nextWithController(connection);
        settle();
        return screen;
    }

    /** Behind the device check, as ConnectionActivity does on success, then the camera's files. */
    private LocalFileActivity openFromCamerasFileList() throws Exception {
        new NVTKitModel(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        // isConnect true and page 0 put ListActivity and then LocalFileActivity in the connected
        // state.
        MyApp.isConnect = true;
        MyApp.page = 0;
        ActivityController<ListActivity> listScreen = Robolectric.buildActivity(ListActivity.class).setup();
        Activity list = listScreen.get();
        // Once the list screen has checked the card (and set playback, with a card), the command
        // log and the toasts are this screen's.
        final Dialog listLoading = ShadowDialog.getLatestDialog();
        // Stops waiting once playback was set or once the loading dialog is gone. The second case
        // covers a camera with no card, where playback is never set.
        waitFor(() -> cam.commands().contains("3001&par=2") || !listLoading.isShowing());
        cam.clearCommands();
        ShadowToast.reset();
        list.findViewById(R.id.change_phone).performClick();
        LocalFileActivity screen = (LocalFileActivity) nextWithController(list);
        assertTrue(list.isFinishing());
        // The list screen is taken through its whole teardown, so only LocalFileActivity is left
        // running.
        listScreen.pause().stop().destroy();
        // It shows the loading dialog until its camera check is done.
        final Dialog loading = ShadowDialog.getLatestDialog();
        // Waits until the loading dialog closes, which marks the end of the camera check.
        waitFor(() -> !loading.isShowing());
        settle();
        return screen;
    }

    /** AppStart.next, keeping the controller of the screen it builds. */
    private Activity nextWithController(Activity from) {
        // Takes the newest start request of from and builds its target class with that same
        // intent. The controller is kept in local so comeBack can later cycle that screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        local = Robolectric.buildActivity(AppStart.classOf(intent), intent).setup();
        return local.get();
    }

    /** Another screen was on top and is gone: the list is back in front. */
    private void comeBack() {
        // Stop, then restart, start and resume: the order of callbacks an activity goes through
        // when a screen above it closes.
        local.pause().stop().restart().start().resume();
        settle();
    }

    private void answerPermissionRequest(Activity screen, boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertNotNull(request);
        // The request must include WRITE_EXTERNAL_STORAGE. Every requested permission gets the
        // same result.
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // On a grant, the permissions are also granted to the shadow application, so later
            // permission checks agree with the callback.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The result is delivered straight to the activity, as the system does once the user
        // answers.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** How many descriptors this process holds open on files in the folder. */
    private static int openIn(String folder) throws IOException {
        // The canonical path is used because descriptor links resolve to real paths, and a folder
        // path with a link in it would otherwise never match.
        String path = new File(folder).getCanonicalPath();
        int open = 0;
        // /proc/self/fd holds one symbolic link for each open descriptor; each link whose target
        // lies under the folder counts once.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor closed between the listing and this read throws and is skipped.
                open += Files.readSymbolicLink(fd.toPath()).startsWith(path) ? 1 : 0;
            } catch (IOException closedMeanwhile) {
            }
        }
        return open;
    }

    private static File placePhoto(String name) throws IOException {
        // A 48x32 blue JPEG, whose width tells the photo apart from the 64-wide video frame.
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(Util.local_photo_path, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static File placeVideo(String name) throws IOException {
        File file = new File(Util.local_movie_path, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The start of an MP4 (an ftyp box) and some payload.
            out.write(new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                    'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
            // 2048 zero bytes after the header, so the file has a body and a non-zero size.
            out.write(new byte[2048]);
        }
        return file;
    }

    /** The app's own screens the activity started (not the system's permission dialog). */
    private static List<String> screensStarted(Activity from) {
        List<String> screens = new ArrayList<>();
        Intent intent;
        // Drains every started intent. Only explicit intents whose class lies in the app's package
        // are kept, which drops the system's permission request.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("com.tortetec")) {
                screens.add(intent.getComponent().getClassName());
            }
        }
        return screens;
    }

    /** The system's app-details pages the activity opened, by their data. */
    private static List<String> settingsPagesOpened(Activity from) {
        List<String> pages = new ArrayList<>();
        Intent intent;
        // Also drains the queue, so only intents started since the last drain are seen; call it
        // once per check.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction())) {
                pages.add(intent.getDataString());
            }
        }
        return pages;
    }

    private static void settle() {
        // Runs every main-looper task that is already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 50 rounds of AppStart.settle(100), about five seconds, stopping early once the
        // condition holds, then asserts.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            AppStart.settle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<String> titles(Activity screen) {
        // Only rows laid out as children are read, so settle first lets the adapter's latest
        // change reach the list.
        settle();
        ListView list = screen.findViewById(R.id.custom_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static View row(Activity screen, String name) {
        settle();
        ListView list = screen.findViewById(R.id.custom_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
                return row;
            }
        }
        // The failure message lists the titles present, so a missing row shows what the screen
        // held instead.
        throw new AssertionError("no row " + name + " in " + titles(screen));
    }

    private static void clickRow(Activity screen, String name) {
        ListView list = screen.findViewById(R.id.custom_list);
        View row = row(screen, name);
        // performItemClick gets the row's own position and id, so the screen's item listener
        // receives what a real tap would give.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static int widthOf(Drawable drawable) {
        // The drawable must be a BitmapDrawable; any other kind fails the cast and with it the
        // test.
        return ((BitmapDrawable) drawable).getBitmap().getWidth();
    }

    private static Drawable thumbnailOf(View row) {
        return ((ImageView) row.findViewById(R.id.thumbImage)).getDrawable();
    }

    /** A finger on the box: pressed while it toggles. */
    private static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    /** Presses the confirm button of the dialog the screen shows on top. */
    private static void confirm(Activity screen) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be showing, and the click must find a view with the confirm text.
        assertTrue(dialog.isShowing());
        assertTrue(AppStart.click(dialog.getWindow().getDecorView(), screen.getString(R.string.confirm)));
        // 200 ms are then allowed for the work the confirmation starts.
        AppStart.settle(200);
    }
}
