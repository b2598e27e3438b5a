/*
 * Robolectric tests that open each screen with the intent extras it reads, let it talk to the
 * camera that AppStart.startCamera() starts, and then check what the screen shows, what commands
 * the camera received and what files ended up on the card or the phone. The screens share state
 * through MyApp's static fields and the local folders, so setUp resets those fields and creates an
 * NVTKitModel before every test. tearDown closes every screen that open() built, then closes the
 * notify socket, stops the camera and restores the folders. Background work is awaited by polling
 * with waitFor rather than by fixed sleeps.
 */
package com.tortetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortetec.DaZhong.ChooseItemActivity;
import com.tortetec.DaZhong.DateSetActivity;
import com.tortetec.DaZhong.GalleryActivity;
import com.tortetec.DaZhong.ListActivity;
import com.tortetec.DaZhong.LocalFileActivity;
import com.tortetec.DaZhong.MulitaskDoownloadActivity;
import com.tortetec.DaZhong.R;
import com.tortetec.DaZhong.ReslutionActivity;
import com.tortetec.DaZhong.XutilDownloadActivity;
import com.tortetec.activity.SuperVideoDetailsActivity;
import com.tortetec.album.AlbumListAdapter;
import com.tortetec.bean.ListItem;
import com.tortetec.bean.MediaFile;
import com.tortetec.camera.AppStart;
import com.tortetec.camera.FakeCamera;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The older versions' screens (com.tortetec.DaZhong.*, LiveViewActivity), each opened with the
 * extras its code reads and doing its own work against the camera stand-in, behind the device
 * check as ConnectionActivity leaves it on success.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderVersionsTest {
    /**
     * Names of files on the camera's card. The tests expect the card to list five files.
     * LOCKED_MOVIE is the file that a delete leaves in place, with the choose_lock message.
     */
    private static final String MOVIE = "2026_0101_120000_001.MP4";
    private static final String LOCKED_MOVIE = "2026_0101_120600_003.MP4";
    private static final String PHOTO = "2026_0101_121000_004.JPG";

    /**
     * A new camera is started for each test and stopped in tearDown.
     */
    private FakeCamera cam;
    /**
     * Returned by AppStart.shortPhoneFolders() and run in tearDown to undo what that call changed.
     */
    private Runnable restoreFolders;
    /**
     * The controller of each screen built by open(), kept so that tearDown can take every screen
     * through pause, stop and destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        cam = AppStart.startCamera();
        // MyApp's fields are static and outlive a single test in the same process. Each one is set
        // back here so that a flag left by an earlier test, such as isDowloading or
        // isPlaybackMode, cannot change what a screen does.
        MyApp.isConnect = true;
        MyApp.isOnPause = false;
        MyApp.isPlaybackMode = false;
        MyApp.isDowloading = false;
        MyApp.showC = false;
        MyApp.page = 0;
        MyApp.STATUS = 0;
        MyApp.LOCAL_TYPE_FILE = "MOVIE";
        // The shared lists are emptied because the multitask test fills DATAS.
        MyApp.DATAS.clear();
        MyApp.URLIST.clear();
        MyApp.NAMELIST.clear();
        restoreFolders = AppStart.shortPhoneFolders();
        // Only the constructor's effects matter here, since the reference is dropped. Its handler
        // runs on the main looper, so its messages are handled while the test settles.
        new NVTKitModel(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() {
        // A screen that finished itself can make its controller throw; that is ignored so that the
        // remaining screens still get closed.
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by its own code
            }
        }
        // The notify socket is closed before the camera stops. The notify-port property is then
        // cleared so the next test starts without it.
        NVTKitModel.closeNotifySocket();
        cam.stop();
        System.clearProperty("device.notify.port");
        restoreFolders.run();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist when this
     * returns. The controller is recorded so that tearDown closes the screen.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /**
     * Checks the condition, settling 100 ms between checks, and fails with "timed out waiting for:
     * " plus the description once 10 s have passed. For example, a condition that turns true after
     * 350 ms is checked about four or five times.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
            AppStart.settle(100);
        }
    }

    /** Waits until the camera list has shown a list other than the one whose click listener is given. */
    private static void waitForList(ListView rows, AdapterView.OnItemClickListener before) throws InterruptedException {
        // Pass the listener that was current before an action to wait for the list to be rebuilt
        // after it; pass null to wait for the first list. Comparing listeners works because each
        // newly shown list comes with a listener that differs from the one before.
        waitFor("the card's files listed", () -> rows.getOnItemClickListener() != null && rows.getOnItemClickListener() != before);
    }

    private String cameraUrl(String folder, String name) {
        return "http://" + Util.getDeciceIP() + "/CARDV/" + folder + "/" + name;
    }

    private static List<String> rowNames(ListView list) {
        // Names are read from the adapter, not from the views, so rows scrolled out of sight are
        // included, in adapter order.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ListItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Ticks the row's check box as a finger does (the adapters count only pressed changes). */
    private static void tick(ListView list, int position) throws InterruptedException {
        // Scrolls the row into view and lets the layout run, so that the row has a child view. Its
        // child index is the position minus the first visible position.
        list.setSelection(position);
        AppStart.settle(100);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Checks that the child found really is that row before it is ticked.
        assertEquals(rowNames(list).get(position), ((TextView) row.findViewById(R.id.title)).getText().toString());
        CheckBox box = row.findViewById(R.id.show_choose);
        // The box is pressed before the click and released after it, so the click counts as a
        // change by hand.
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
    }

    private static View row(ListView list, String name) throws InterruptedException {
        // Scrolls to the named row as tick() does and returns that row's view.
        int position = rowNames(list).indexOf(name);
        list.setSelection(position);
        AppStart.settle(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void confirm() {
        // The latest dialog must be showing. AppStart.click presses its button by the text OK and
        // returns whether it found one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppStart.click(dialog.getWindow().getDecorView(), "OK"));
    }

    @Test
    public void cameraFileListListsAndOpensTheCardsFiles() throws Exception {
        // The threads seen before the screen opens are taken away later, so that worker holds only
        // the threads this list started.
        Set<Thread> before = AppStart.threadsIn(AlbumListAdapter.class);
        ListActivity list = open(ListActivity.class, new Intent());
        ListView rows = list.findViewById(R.id.custom_list);
        waitForList(rows, null);
        Set<Thread> worker = AppStart.threadsIn(AlbumListAdapter.class);
        worker.removeAll(before);
        assertFalse(worker.isEmpty());
        assertEquals(5, rows.getAdapter().getCount());
        // The command log must hold 3001&par=2, and every file the card holds must appear as a
        // row.
        assertTrue(cam.commands().contains("3001&par=2"));
        assertTrue(rowNames(rows).containsAll(cam.fileNames()));

        // The item click is made with a null view, and the position is also passed as the id.
        int photo = rowNames(rows).indexOf(PHOTO);
        rows.performItemClick(null, photo, photo);
        Intent gallery = shadowOf(list).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(cameraUrl("PHOTO", PHOTO), gallery.getStringExtra("url"));
        // The gallery gets both the HTTP link and the card path (A:\CARDV\PHOTO\ plus the name) of
        // the tapped photo.
        assertEquals("A:\\CARDV\\PHOTO\\" + PHOTO, gallery.getStringExtra("path"));

        int movie = rowNames(rows).indexOf(MOVIE);
        rows.performItemClick(null, movie, movie);
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(SuperVideoDetailsActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(cameraUrl("MOVIE", MOVIE), player.getStringExtra("url"));

        // The back arrow leaves the list, and its thumbnail worker ends.
        list.findViewById(R.id.iv_back).performClick();
        // Every thread in worker must end within the 10 s wait.
        waitFor("the worker ended", () -> worker.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void cameraFileListDeletesAndDownloadsTheTickedFiles() throws Exception {
        ListActivity list = open(ListActivity.class, new Intent());
        ListView rows = list.findViewById(R.id.custom_list);
        waitForList(rows, null);
        assertEquals(5, rows.getAdapter().getCount());

        // "Select all" ticks every row; the bin deletes the rows still ticked.
        list.findViewById(R.id.tv_choose).performClick();
        list.findViewById(R.id.choose_all_delete).performClick();
        AppStart.settle(100);
        assertAllTicked(rows);
        tick(rows, rowNames(rows).indexOf(PHOTO));
        tick(rows, rowNames(rows).indexOf(LOCKED_MOVIE));
        // Kept so that waitForList waits for the list shown after the delete.
        AdapterView.OnItemClickListener shown = rows.getOnItemClickListener();
        list.findViewById(R.id.delete_all).performClick();
        confirm();
        // While the UI thread waits, the rows the list reads stay as they are.
        for (long end = System.currentTimeMillis() + 10000; !cam.fileNames().equals(Arrays.asList(LOCKED_MOVIE, PHOTO))
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // The ListView's count must still match its adapter's count, meaning the data behind the
        // list did not change without the list being told.
        assertEquals(rows.getCount(), rows.getAdapter().getCount());
        waitFor("the ticked files deleted on the card", () -> cam.fileNames().equals(Arrays.asList(LOCKED_MOVIE, PHOTO)));
        assertTrue(cam.commands().toString(), cam.commands().contains("4003&str=A:\\CARDV\\MOVIE\\" + MOVIE));
        waitForList(rows, shown);
        // The rebuilt list shows PHOTO before LOCKED_MOVIE, an order that differs from the card's.
        assertEquals(Arrays.asList(PHOTO, LOCKED_MOVIE), rowNames(rows));

        // Select starts afresh, with "Select all" unticked.
        list.findViewById(R.id.tv_choose).performClick();
        AppStart.settle(100);
        assertFalse(((CheckBox) list.findViewById(R.id.choose_all_delete)).isChecked());
        tick(rows, rowNames(rows).indexOf(PHOTO));
        tick(rows, rowNames(rows).indexOf(LOCKED_MOVIE));
        list.findViewById(R.id.dow_all).performClick();
        File photo = new File(Util.local_photo_path, PHOTO);
        File movie = new File(Util.local_movie_path, LOCKED_MOVIE);
        // The download counts as done when MyApp.isDowloading is false. Each saved file must match
        // the camera's copy byte for byte.
        waitFor("both files downloaded", () -> !MyApp.isDowloading);
        assertArrayEquals(Files.readAllBytes(new File(cam.folder(), "CARDV/PHOTO/" + PHOTO).toPath()), Files.readAllBytes(photo.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(cam.folder(), "CARDV/MOVIE/" + LOCKED_MOVIE).toPath()), Files.readAllBytes(movie.toPath()));
    }

    @Test
    public void cameraFileListKeepsALockedFileAndSaysSo() throws Exception {
        ListActivity list = open(ListActivity.class, new Intent());
        ListView rows = list.findViewById(R.id.custom_list);
        waitForList(rows, null);
        assertEquals(5, rows.getAdapter().getCount());

        list.findViewById(R.id.tv_choose).performClick();
        AppStart.settle(100);
        // Only LOCKED_MOVIE is ticked. The delete command is still sent for it, but it stays on
        // the card and in the list, and the choose_lock text is shown.
        tick(rows, rowNames(rows).indexOf(LOCKED_MOVIE));
        AdapterView.OnItemClickListener shown = rows.getOnItemClickListener();
        list.findViewById(R.id.delete_all).performClick();
        confirm();
        waitForList(rows, shown);
        assertTrue(cam.commands().contains("4003&str=A:\\CARDV\\MOVIE\\" + LOCKED_MOVIE));
        assertEquals(list.getString(R.string.choose_lock), ShadowToast.getTextOfLatestToast());
        assertTrue(cam.fileNames().contains(LOCKED_MOVIE));
        assertTrue(rowNames(rows).contains(LOCKED_MOVIE));
    }

    @Test
    public void cameraFileListStopsARowsPhotoDownloadWhenTheCameraLeavesPlayback() throws Exception {
        ListActivity list = open(ListActivity.class, new Intent());
        ListView rows = list.findViewById(R.id.custom_list);
        waitForList(rows, null);
        // The transfer is slowed to 1024 so that the download is still running when the event
        // arrives. The test waits for progress and for one notify client before it sends event 22.
        cam.setFileSpeed(1024);
        row(rows, PHOTO).findViewById(R.id.dow_photo).performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor("progress", () -> dialog.getProgress() > 0);
        assertTrue(cam.awaitNotifyClients(1, 5000));
        cam.notifyEvent("22");
        // The list must finish, its progress dialog must close, and no partial photo may remain.
        waitFor("the list left", list::isFinishing);
        assertFalse(dialog.isShowing());
        assertFalse(new File(Util.local_photo_path, PHOTO).exists());
    }

    @Test
    public void cameraFileListSaysWhenTheCameraDoesNotAnswer() throws Exception {
        ListActivity list = open(ListActivity.class, new Intent());
        ListView rows = list.findViewById(R.id.custom_list);
        waitForList(rows, null);
        // The camera stops after the list has loaded. The row's download then fails with
        // muti_dowload_excepyion, and the delete fails with error_hint and hides the delete bar.
        cam.stop();
        row(rows, MOVIE).findViewById(R.id.dow_movie).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        waitFor("the download failed", () -> !download.isShowing()
                && list.getString(R.string.muti_dowload_excepyion).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(Util.local_movie_path, MOVIE).exists());

        list.findViewById(R.id.tv_choose).performClick();
        list.findViewById(R.id.tv_delete_all).performClick();
        confirm();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the delete failed", () -> !loading.isShowing()
                && list.getString(R.string.error_hint).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, list.findViewById(R.id.show_delete_all).getVisibility());
    }

    @Test
    public void cameraFileListWithoutTheCameraClosesItsLoadingAndSaysSo() throws Exception {
        // With no camera while the list opens, the loading dialog closes and mode_change_fail is
        // shown.
        cam.stop();
        ListActivity list = open(ListActivity.class, new Intent());
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the mode switch failed", () -> !loading.isShowing()
                && list.getString(R.string.mode_change_fail).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void phoneFileListListsAndDeletesThePhonesFiles() throws Exception {
        File movie = new File(Util.local_movie_path, MOVIE);
        File otherMovie = new File(Util.local_movie_path, LOCKED_MOVIE);
        File photo = new File(Util.local_photo_path, PHOTO);
        // Puts two movies and one photo into the phone's folders by copying them from the camera's
        // folder.
        Files.copy(new File(cam.folder(), "CARDV/MOVIE/" + MOVIE).toPath(), movie.toPath());
        Files.copy(new File(cam.folder(), "CARDV/MOVIE/" + LOCKED_MOVIE).toPath(), otherMovie.toPath());
        Files.copy(new File(cam.folder(), "CARDV/PHOTO/" + PHOTO).toPath(), photo.toPath());
        // As the camera list's phone button opens it.
        LocalFileActivity local = open(LocalFileActivity.class, new Intent().putExtra("changes", "should"));
        ListView rows = local.findViewById(R.id.custom_list);
        waitFor("playback mode", () -> MyApp.isPlaybackMode);
        assertTrue(cam.commands().contains("3001&par=2"));
        // The movie tab lists LOCKED_MOVIE before MOVIE, and the photo tab lists only the photo.
        assertEquals(Arrays.asList(LOCKED_MOVIE, MOVIE), rowNames(rows));

        local.findViewById(R.id.button_photo).performClick();
        assertEquals(Arrays.asList(PHOTO), rowNames(rows));
        local.findViewById(R.id.button_movie).performClick();

        local.findViewById(R.id.tv_choose).performClick();
        local.findViewById(R.id.choose_all_delete).performClick();
        AppStart.settle(100);
        assertAllTicked(rows);
        // After "Select all", unticking LOCKED_MOVIE leaves only MOVIE to delete. The other movie
        // and the photo must survive, and the list must be read again.
        tick(rows, rowNames(rows).indexOf(LOCKED_MOVIE));
        local.findViewById(R.id.delete_all).performClick();
        confirm();
        waitFor("the movie deleted", () -> !movie.exists());
        waitFor("the list read again", () -> rowNames(rows).equals(Arrays.asList(LOCKED_MOVIE)));
        assertTrue(otherMovie.exists());
        assertTrue(photo.exists());

        // A video on the phone opens as one: Share, no Download.
        rows.performItemClick(null, 0, 0);
        // The intent the tap started is opened as the player, which shows Share but hides Download
        // for a file on the phone.
        SuperVideoDetailsActivity player = open(SuperVideoDetailsActivity.class, shadowOf(local).getNextStartedActivity());
        assertEquals(View.VISIBLE, player.findViewById(R.id.movie_share).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.movie_dow).getVisibility());
    }

    @Test
    public void phoneFileListClosesItsLoadingWhenPlaybackFails() throws Exception {
        // The camera is gone, so the switch to playback fails: the screen is usable all the same.
        cam.stop();
        // The camera is gone, yet the loading dialog must close and MyApp.isPlaybackMode must stay
        // false.
        open(LocalFileActivity.class, new Intent().putExtra("changes", "should"));
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("the loading closed", () -> !loading.isShowing());
        assertFalse(MyApp.isPlaybackMode);
    }

    private static void assertAllTicked(ListView rows) {
        // Checks only the rows that have views on screen, not rows scrolled out of sight.
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertTrue(((CheckBox) rows.getChildAt(i).findViewById(R.id.show_choose)).isChecked());
        }
    }

    private Intent galleryIntent(String name) {
        // What the camera list puts in when a photo row is tapped.
        String folder = name.endsWith(".JPG") ? "PHOTO" : "MOVIE";
        return new Intent().putExtra("name", name).putExtra("path", "A:\\CARDV\\" + folder + "\\" + name)
                .putExtra("type", "list").putExtra("url", cameraUrl(folder, name)).putExtra("position", 0);
    }

    @Test
    public void galleryShowsDownloadsAndDeletesACameraPhoto() throws Exception {
        GalleryActivity gallery = open(GalleryActivity.class, galleryIntent(PHOTO));
        assertEquals(PHOTO, ((TextView) gallery.findViewById(R.id.photo_name)).getText().toString());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.download_photo).getVisibility());
        ImageView picture = gallery.findViewById(R.id.imageView1);
        // The picture must arrive from the camera with a bitmap 320 pixels wide.
        waitFor("the photo fetched from the camera", () -> picture.getDrawable() != null);
        assertEquals(320, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        gallery.findViewById(R.id.download_photo).performClick();
        confirm();
        File photo = new File(Util.local_photo_path, PHOTO);
        waitFor("downloaded, the screen closes", gallery::isFinishing);
        assertArrayEquals(Files.readAllBytes(new File(cam.folder(), "CARDV/PHOTO/" + PHOTO).toPath()), Files.readAllBytes(photo.toPath()));

        // A second gallery on the same photo deletes it from the card and then finishes.
        GalleryActivity again = open(GalleryActivity.class, galleryIntent(PHOTO));
        again.findViewById(R.id.delete_photo).performClick();
        confirm();
        waitFor("deleted on the card, the screen closes", again::isFinishing);
        assertFalse(cam.fileNames().contains(PHOTO));
    }

    @Test
    public void galleryLeavesAFileAlreadyOnThePhoneAndDeletesItThere() throws Exception {
        // A photo or a video, each in its own folder.
        for (String name : new String[]{PHOTO, MOVIE}) {
            // Util.newFile places the photo and the video in their own folders. Each file is given
            // three known bytes, so any overwrite would show.
            File file = Util.newFile(name);
            Files.write(file.toPath(), new byte[]{1, 2, 3});
            ShadowToast.reset();
            GalleryActivity gallery = open(GalleryActivity.class, galleryIntent(name));
            gallery.findViewById(R.id.download_photo).performClick();
            confirm();
            AppStart.settle(300);
            // A file already on the phone gives toast_file_exit and leaves both the screen and the
            // bytes unchanged.
            assertEquals(gallery.getString(R.string.toast_file_exit), ShadowToast.getTextOfLatestToast());
            assertFalse(gallery.isFinishing());
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));

            // The same file opened with type "local" and a file path as url is deleted on the
            // phone, and the screen finishes right away, without any wait.
            GalleryActivity local = open(GalleryActivity.class,
                    new Intent().putExtra("name", name).putExtra("url", file.getPath()).putExtra("type", "local"));
            local.findViewById(R.id.delete_photo).performClick();
            confirm();
            assertTrue(local.isFinishing());
            assertFalse(file.exists());
        }
    }

    @Test
    public void galleryReportsADownloadThatFails() throws Exception {
        // A name the card does not hold makes the download fail: the screen shows
        // muti_dowload_excepyion, stays open and leaves no file.
        String missing = "2026_0101_235900_099.JPG";
        GalleryActivity gallery = open(GalleryActivity.class, galleryIntent(missing));
        gallery.findViewById(R.id.download_photo).performClick();
        confirm();
        waitFor("the failure shown", () -> ShadowToast.showedToast(gallery.getString(R.string.muti_dowload_excepyion)));
        assertFalse(gallery.isFinishing());
        assertFalse(new File(Util.local_photo_path, missing).exists());
    }

    @Test
    public void xutilDownloadFetchesTheFilesItIsGiven() throws Exception {
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(cameraUrl("MOVIE", MOVIE), cameraUrl("PHOTO", PHOTO)));
        ArrayList<String> names = new ArrayList<>(Arrays.asList(MOVIE, PHOTO));
        XutilDownloadActivity screen = open(XutilDownloadActivity.class,
                new Intent().putStringArrayListExtra("url", urls).putStringArrayListExtra("name", names));
        TextView count = screen.findViewById(R.id.tv_count);
        // The counter reads "0/2" once both files have been saved with the camera's bytes.
        waitFor("both downloaded", () -> "0/2".contentEquals(count.getText()));
        assertArrayEquals(Files.readAllBytes(new File(cam.folder(), "CARDV/MOVIE/" + MOVIE).toPath()),
                Files.readAllBytes(new File(Util.local_movie_path, MOVIE).toPath()));
        assertArrayEquals(Files.readAllBytes(new File(cam.folder(), "CARDV/PHOTO/" + PHOTO).toPath()),
                Files.readAllBytes(new File(Util.local_photo_path, PHOTO).toPath()));
    }

    @Test
    public void xutilDownloadCountsOnlyTheFilesThatArrive() throws Exception {
        String missing = "2026_0101_235900_099.MP4";
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(cameraUrl("MOVIE", missing), cameraUrl("PHOTO", PHOTO)));
        ArrayList<String> names = new ArrayList<>(Arrays.asList(missing, PHOTO));
        XutilDownloadActivity screen = open(XutilDownloadActivity.class,
                new Intent().putStringArrayListExtra("url", urls).putStringArrayListExtra("name", names));
        TextView count = screen.findViewById(R.id.tv_count);
        // With one missing file, the counter settles at "1/2". The camera's "Not Found" answer is
        // shown as a toast, and only the photo is saved.
        waitFor("the photo downloaded", () -> "1/2".contentEquals(count.getText()));
        waitFor("the camera's answer shown", () -> ShadowToast.showedToast("Not Found"));
        assertEquals("1/2", count.getText().toString());
        assertFalse(new File(Util.local_movie_path, missing).exists());
        assertTrue(new File(Util.local_photo_path, PHOTO).exists());
    }

    @Test
    public void downloadAdapterRowsShowOnlyTheirOwnDownload() throws Exception {
        String missing = "2026_0101_235900_099.MP4";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadAdapter adapter = new DownloadAdapter(host, new ArrayList<>(Arrays.asList(cameraUrl("PHOTO", PHOTO),
                cameraUrl("MOVIE", missing))), new ArrayList<>(Arrays.asList(PHOTO, missing)));
        ListView parent = new ListView(host);
        // The photo's download starts, then its view is recycled for the other row.
        View view = adapter.getView(0, null, parent);
        view.findViewById(R.id.down_start).performClick();
        adapter.getView(1, view, parent);
        waitFor("the photo downloaded", () -> new File(Util.local_photo_path, PHOTO).exists());
        AppStart.settle(300);
        assertEquals(host.getString(R.string.wait_download), ((TextView) view.findViewById(R.id.down_start)).getText().toString());
        assertEquals("0%", ((TextView) view.findViewById(R.id.down_current)).getText().toString());

        // A download that fails says so, and can be started again.
        TextView start = adapter.getView(1, null, parent).findViewById(R.id.down_start);
        start.performClick();
        waitFor("the failure shown", () -> host.getString(R.string.download_failure).contentEquals(start.getText()));
        assertTrue(start.isClickable());
    }

    @Test
    public void resolutionScreenFetchesTheFilesInfo() throws Exception {
        // Adds a file to the NOVATEK folder. The screen must log an entry with the dashed tag
        // whose text holds {String=1920x1080}, and must send command 4005 exactly once.
        cam.addFile("NOVATEK", "2017_0223_173101_001.MP4", false);
        open(ReslutionActivity.class, new Intent());
        waitFor("the file's information logged", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("----------------")) {
                if (item.msg.contains("{String=1920x1080}")) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(1, cam.count(4005));
    }

    @Test
    public void multitaskScreenShowsTheSharedDownloadQueue() throws Exception {
        // Fills MyApp.DATAS with two files of size 16384. The screen is given empty url and name
        // lists, so the two rows it must show come only from DATAS.
        for (String name : new String[]{MOVIE, PHOTO}) {
            MediaFile file = new MediaFile();
            file.setName(name);
            file.setUrl(cameraUrl(name.endsWith("JPG") ? "PHOTO" : "MOVIE", name));
            file.setSize("16384");
            MyApp.DATAS.add(file);
        }
        MulitaskDoownloadActivity screen = open(MulitaskDoownloadActivity.class, new Intent()
                .putStringArrayListExtra("url", new ArrayList<String>()).putStringArrayListExtra("name", new ArrayList<String>()));
        AppStart.settle(200);
        StringBuilder shown = new StringBuilder();
        AppStart.collect(screen.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.toString().contains(MOVIE) && shown.toString().contains(PHOTO));
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.down_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void layoutOnlyScreensOpen() throws Exception {
        // Each screen here is opened with an empty intent. All the text in its views, collected by
        // AppStart.collect, must equal the expected string exactly.
        String[][] screens = {{ChooseItemActivity.class.getName(), "Choose an item"},
                {DateSetActivity.class.getName(), "Date and time"}, {LiveViewActivity.class.getName(), "Live view"}};
        for (String[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity a = open((Class<Activity>) Class.forName(screen[0]), new Intent());
            StringBuilder shown = new StringBuilder();
            AppStart.collect(a.getWindow().getDecorView(), shown);
            assertEquals(screen[1], shown.toString());
        }
    }
}
