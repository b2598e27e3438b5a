/*
 * Drives ListActivity, GalleryActivity, SuperVideoDetailsActivity, DownloadListDailog and
 * MainActivity under Robolectric against a FakeCamera that holds three videos and two photos. Each
 * test opens screens through open(), which records their controllers so that tearDown can pause,
 * stop and destroy them newest first. Results are checked in four places: the rows the ListView
 * shows, the toasts and dialogs, the files that land in Util's phone folders, and the commands and
 * file names the FakeCamera records. Work done off the main thread is awaited by polling with
 * waitFor and AppStart.settle rather than by fixed sleeps, with an 8-second limit on each wait.
 */
package com.tortetec.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortetec.DaZhong.R;
import com.tortetec.DownloadListDailog;
import com.tortetec.MyApp;
import com.tortetec.adapter.AlbumListAdapter;
import com.tortetec.bean.MediaFile;
import com.tortetec.camera.AppStart;
import com.tortetec.camera.FakeCamera;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.Util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The camera's files, driven as a user does from the files tab with the camera stand-in: list,
 * thumbnails, select, delete, download (many at once or one row), the photo and video screens,
 * the way to the phone's files and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class CameraFilesTest {

    /**
     * File names carry their time, so the expected newest-first order is PHOTO5, PHOTO4, LOCKED,
     * MOVIE2, MOVIE1; LOCKED is the only one whose row shows the lock icon.
     */
    private static final String MOVIE1 = "2026_0101_120000_001.MP4";
    private static final String MOVIE2 = "2026_0101_120300_002.MP4";
    private static final String LOCKED = "2026_0101_120600_003.MP4";
    private static final String PHOTO4 = "2026_0101_121000_004.JPG";
    private static final String PHOTO5 = "2026_0101_121005_005.JPG";

    private FakeCamera cam;
    private Application app;
    /**
     * Returned by AppStart.shortPhoneFolders in setUp and run in tearDown.
     */
    private Runnable restoreFolders;
    /**
     * Controllers in the order open() built them; tearDown walks them in reverse and controller()
     * looks screens up here.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A new FakeCamera for every test, so files deleted or added by one test never reach the
        // next.
        cam = new FakeCamera();
        cam.start();
        app = RuntimeEnvironment.getApplication();
        // MyApp's flags are static and outlive a test, so each one is reset to the same starting
        // value before any screen reads it.
        MyApp.isConnect = false;
        MyApp.page = 0;
        MyApp.isDowloading = false;
        MyApp.isOnPause = false;
        MyApp.isTurnFront = false;
        MyApp.showC = false;
        MyApp.STATUS = 0;
        MyApp.URLIST.clear();
        MyApp.NAMELIST.clear();
        restoreFolders = AppStart.shortPhoneFolders();
    }

    @After
    public void tearDown() {
        // Reversing closes the last-opened screen first, so a screen is destroyed before the one
        // it was opened on top of.
        Collections.reverse(opened);
        for (ActivityController<? extends Activity> c : opened) {
            // A screen the test already destroyed itself, such as MainActivity in the first test,
            // is skipped.
            if (!c.get().isDestroyed()) {
                try {
                    // pause throws when the screen is already paused, as tapRow leaves it; the
                    // catch lets stop and destroy still run.
                    c.pause();
                } catch (RuntimeException e) {
                    // already paused
                }
                c.stop().destroy();
            }
        }
        // The camera stops only after every screen is gone.
        cam.stop();
        restoreFolders.run();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void filesTabListsCameraFilesNewestFirstUnderDayHeadersWithLocksMarked() throws Exception {
        // An unlocked file from the previous day, so the list spans two days and needs two
        // headers.
        cam.addFile("2025_1231_235900_000.MP4", false);
        // NVTKitModel is built on the main looper before any screen opens, as openList also does.
        new NVTKitModel(app, new Handler(Looper.getMainLooper()));
        MyApp.isConnect = true;
        Activity main = open(new Intent(app, MainActivity.class));
        // MainActivity must have sent 3001&par=1 before the tab is switched, so the later
        // 3001&par=2 can be told apart.
        waitFor("the record screen", () -> cam.commands().contains("3001&par=1"));
        // The files tab finishes MainActivity and starts ListActivity, which next() then builds.
        main.findViewById(R.id.rg_file).performClick();
        assertTrue(main.isFinishing());
        ListActivity list = (ListActivity) next(main);
        // Destroyed here so that tearDown skips it.
        controller(main).pause().stop().destroy();
        // Six rows: the five files plus the one added above.
        waitForRows(list, 6);

        assertTrue(cam.commands().toString(), cam.commands().contains("3001&par=2"));
        assertEquals(2, cam.mode());
        // Newest first across both days, photos and videos mixed.
        assertEquals(Arrays.asList(PHOTO5, PHOTO4, LOCKED, MOVIE2, MOVIE1, "2025_1231_235900_000.MP4"), shownNames(list));
        // A day header shows only on the first row of its day; the rows after it in the same day
        // show none.
        assertEquals("2026/01/01", header(row(list, PHOTO5)));
        assertNull(header(row(list, PHOTO4)));
        assertNull(header(row(list, MOVIE1)));
        assertEquals("2025/12/31", header(row(list, "2025_1231_235900_000.MP4")));
        assertEquals("2026/01/01 12:10:05", text(row(list, PHOTO5), R.id.tii));
        // The lock icon is visible exactly for LOCKED and hidden on every other row.
        for (String name : shownNames(list)) {
            assertEquals(name, LOCKED.equals(name), row(list, name).findViewById(R.id.iv_lock).getVisibility() == View.VISIBLE);
        }

        // The movie and photo buttons filter the rows in place (four videos, then two photos), and
        // file_all brings back all six.
        list.findViewById(R.id.button_movie).performClick();
        waitForRows(list, 4);
        assertEquals(Arrays.asList(LOCKED, MOVIE2, MOVIE1, "2025_1231_235900_000.MP4"), shownNames(list));
        list.findViewById(R.id.button_photo).performClick();
        waitForRows(list, 2);
        assertEquals(Arrays.asList(PHOTO5, PHOTO4), shownNames(list));
        list.findViewById(R.id.file_all).performClick();
        waitForRows(list, 6);
    }

    @Test
    public void listFetchesEachThumbnailIntoTheThumbnailFolder() throws Exception {
        final ListActivity list = openList();
        // Done once every row for a camera file shows a BitmapDrawable rather than its
        // placeholder.
        waitFor("thumbnails", () -> {
            for (String name : cam.fileNames()) {
                if (!(image(row(list, name)) instanceof BitmapDrawable)) {
                    return false;
                }
            }
            return true;
        });
        // At least one 4001 per camera file; more are allowed.
        assertTrue(cam.count(4001) >= 5);
        for (String name : cam.fileNames()) {
            // Each thumbnail is saved under the camera file's own name in
            // Util.local_thumbnail_path, and it must not be empty.
            File thumb = new File(Util.local_thumbnail_path, name);
            assertTrue(name, thumb.length() > 0);
        }
    }

    @Test
    public void selectedFilesAreDeletedFromTheCamera() throws Exception {
        ListActivity list = openList();
        // tv_choose shows the delete bar and a check box on every row.
        click(list, R.id.tv_choose);
        assertEquals(View.VISIBLE, list.findViewById(R.id.show_delete_all).getVisibility());
        tick(row(list, PHOTO5));
        tick(row(list, MOVIE1));
        click(list, R.id.delete_all);
        confirm();
        waitForRows(list, 3);
        // Two 4003 commands, one for each ticked file.
        assertEquals(2, cam.count(4003));
        // The camera keeps its own oldest-first order, while the list below shows the newest
        // first.
        assertEquals(Arrays.asList(MOVIE2, LOCKED, PHOTO4), cam.fileNames());
        assertEquals(Arrays.asList(PHOTO4, LOCKED, MOVIE2), shownNames(list));
        // The bar hides again once the delete is done.
        assertEquals(View.GONE, list.findViewById(R.id.show_delete_all).getVisibility());
    }

    @Test
    public void selectAllTicksEveryRowAndALockedFileAmongThemStopsTheDelete() throws Exception {
        ListActivity list = openList();
        click(list, R.id.tv_choose);
        // choose_all_delete ticks every row, LOCKED included.
        click(list, R.id.choose_all_delete);
        for (String name : shownNames(list)) {
            assertTrue(name, ((CheckBox) row(list, name).findViewById(R.id.show_choose)).isChecked());
        }
        click(list, R.id.delete_all);
        confirm();
        // A locked file among the ticked ones refuses the whole delete: no 4003 is sent and all
        // five files remain.
        waitFor("refusal", () -> app.getString(R.string.choose_lock).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, cam.count(4003));
        assertEquals(5, cam.fileNames().size());
        assertEquals(View.GONE, list.findViewById(R.id.show_delete_all).getVisibility());

        // Again, leaving the locked file out: the rest go.
        click(list, R.id.tv_choose);
        click(list, R.id.choose_all_delete);
        // Clicking LOCKED's box while it is ticked unticks it.
        tick(row(list, LOCKED));
        click(list, R.id.delete_all);
        confirm();
        waitForRows(list, 1);
        // Four 4003 in total since the test began, none of them from the refused attempt.
        assertEquals(4, cam.count(4003));
        assertEquals(Collections.singletonList(LOCKED), cam.fileNames());
    }

    @Test
    public void deleteAllEmptiesTheTabShown() throws Exception {
        ListActivity list = openList();
        // On the photo tab, tv_delete_all takes only the photos shown there; the three videos stay
        // on the camera.
        list.findViewById(R.id.button_photo).performClick();
        waitForRows(list, 2);
        click(list, R.id.tv_choose);
        click(list, R.id.tv_delete_all);
        confirm();
        waitForRows(list, 0);
        assertEquals(Arrays.asList(MOVIE1, MOVIE2, LOCKED), cam.fileNames());
    }

    @Test
    public void selectedFilesDownloadThroughTheDialogSkippingFilesAlreadyOnThePhone() throws Exception {
        // PHOTO4 already exists in the phone's photo folder with the camera's bytes, so the
        // download must skip it.
        Files.copy(camFile(PHOTO4).toPath(), new File(Util.local_photo_path, PHOTO4).toPath());
        ListActivity list = openList();
        click(list, R.id.tv_choose);
        tick(row(list, PHOTO5));
        tick(row(list, PHOTO4));
        tick(row(list, MOVIE2));
        // Clearing the record makes the PHOTO4 check below cover only this download.
        cam.clearCommands();
        click(list, R.id.dow_all);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadListDailog);
        // DownloadListDailog closes itself once its last file is done.
        waitFor("downloads", () -> !dialog.isShowing());
        assertTrue(cam.count(9983) >= 1);
        assertSameFile(PHOTO5, new File(Util.local_photo_path, PHOTO5));
        assertSameFile(MOVIE2, new File(Util.local_movie_path, MOVIE2));
        // No command recorded during the download names PHOTO4.
        assertFalse(cam.commands().toString(), cam.commands().toString().contains(PHOTO4));
        // The download flag is cleared once the batch ends.
        assertFalse(MyApp.isDowloading);
        // The rows of files now on the phone offer no download.
        assertEquals(View.GONE, row(list, PHOTO5).findViewById(R.id.dow_photo).getVisibility());
        assertEquals(View.GONE, row(list, MOVIE2).findViewById(R.id.dow_movie).getVisibility());
        assertEquals(View.VISIBLE, row(list, MOVIE1).findViewById(R.id.dow_movie).getVisibility());

        // Asked again for a file now on the phone: there is nothing to fetch.
        click(list, R.id.tv_choose);
        tick(row(list, PHOTO5));
        click(list, R.id.dow_all);
        // With every ticked file already on the phone, only the file_exit toast appears and the
        // dialog is not shown again.
        assertEquals(app.getString(R.string.file_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aRowOfTheDownloadDialogShowsProgressAndCancelsAndLeavingCancelsTheRest() throws Exception {
        ListActivity list = openList();
        // A first batch that finishes; the same dialog shows the next one.
        click(list, R.id.tv_choose);
        tick(row(list, PHOTO4));
        click(list, R.id.dow_all);
        final Dialog first = ShadowDialog.getLatestDialog();
        waitFor("first batch", () -> !first.isShowing());
        // The wait below needs a percentage strictly between 0 and 100, which the lowered file
        // speed makes possible to see.
        cam.setFileSpeed(4 * 1024);
        click(list, R.id.tv_choose);
        tick(row(list, MOVIE1));
        tick(row(list, MOVIE2));
        tick(row(list, LOCKED));
        click(list, R.id.dow_all);
        final DownloadListDailog dialog = (DownloadListDailog) ShadowDialog.getLatestDialog();
        final RecyclerView rows = dialog.findViewById(R.id.down_recycler);
        waitFor("progress", () -> {
            View r = rows.getChildAt(0);
            if (r == null || !app.getString(R.string.downloding_download).equals(text(r, R.id.down_start))) {
                return false;
            }
            // The row shows progress as text such as "37%", which becomes 37 once the "%" is
            // removed.
            int p = Integer.parseInt(text(r, R.id.down_current).replace("%", ""));
            return p > 0 && p < 100;
        });
        // Cancelling the first row changes only that row's status to cancel_dd; the dialog stays
        // open for the others.
        rows.getChildAt(0).findViewById(R.id.down_cancel).performClick();
        waitFor("cancel", () -> app.getString(R.string.cancel_dd).equals(text(rows.getChildAt(0), R.id.down_start)));
        assertTrue(dialog.isShowing());

        // The user leaves the screen: the other downloads stop and leave nothing behind.
        controller(list).pause();
        // Pausing the list closes the dialog, clears the download flag and removes any partly
        // written movie file.
        AppStart.settle(500);
        assertFalse(dialog.isShowing());
        assertFalse(MyApp.isDowloading);
        assertEquals(Collections.emptyList(), Arrays.asList(new File(Util.local_movie_path).list()));
        // Nothing of the stopped downloads reaches the closed dialog.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.muti_dowload_excepyion)));
    }

    @Test
    public void theDownloadDialogCancelsRowsOfTheFilesItWasLastGivenAndStopsAllWhenClosed() throws Exception {
        new NVTKitModel(app, new Handler(Looper.getMainLooper()));
        // A plain Activity is enough to host the dialog, so this test needs no ListActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        cam.setFileSpeed(8 * 1024);
        DownloadListDailog dialog = new DownloadListDailog(host, Arrays.asList(media(PHOTO4)));
        // setData replaces the PHOTO4 list passed to the constructor; the wait below therefore
        // expects exactly two rows.
        dialog.setData(Arrays.asList(media(MOVIE1), media(MOVIE2)));
        dialog.show();
        final RecyclerView rows = dialog.findViewById(R.id.down_recycler);
        waitFor("progress", () -> rows.getChildCount() == 2
                && app.getString(R.string.downloding_download).equals(text(rows.getChildAt(1), R.id.down_start)));
        // The second row is cancelled while the first one keeps downloading.
        rows.getChildAt(1).findViewById(R.id.down_cancel).performClick();
        waitFor("cancel", () -> app.getString(R.string.cancel_dd).equals(text(rows.getChildAt(1), R.id.down_start)));
        // Closed while the first file still downloads: it stops and leaves nothing behind.
        dialog.dismiss();
        // The long settle gives a stopped download time to fail or clean up, so the checks below
        // see its final state.
        AppStart.settle(3000);
        assertEquals(Collections.emptyList(), Arrays.asList(new File(Util.local_movie_path).list()));
        // A stopped download must not be reported as a failure after the dialog is gone.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.muti_dowload_excepyion)));
    }

    @Test
    public void aRowDownloadsItsOwnFile() throws Exception {
        ListActivity list = openList();
        // A photo row downloads with no progress wait here, and success is known from the toast.
        row(list, PHOTO4).findViewById(R.id.dow_photo).performClick();
        waitFor("photo", () -> app.getString(R.string.toast_download_success).equals(ShadowToast.getTextOfLatestToast()));
        assertSameFile(PHOTO4, new File(Util.local_photo_path, PHOTO4));

        // Clearing the record and the toasts means the checks below see only the movie download.
        cam.clearCommands();
        ShadowToast.reset();
        cam.setFileSpeed(8 * 1024);
        row(list, MOVIE2).findViewById(R.id.dow_movie).performClick();
        // A movie row shows a ProgressDialog whose progress rises above zero as the bytes arrive.
        final ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor("progress", () -> dialog.getProgress() > 0);
        assertTrue(cam.count(9983) >= 1);
        // The list redraws meanwhile (as each arriving thumbnail makes it do).
        ((BaseAdapter) ((ListView) list.findViewById(R.id.custom_list)).getAdapter()).notifyDataSetChanged();
        waitFor("movie", () -> !dialog.isShowing());
        assertEquals(app.getString(R.string.toast_download_success), ShadowToast.getTextOfLatestToast());
        assertSameFile(MOVIE2, new File(Util.local_movie_path, MOVIE2));
        // After the download, both rows hide their download icons, because the files are now on
        // the phone.
        AppStart.settle(200);
        assertEquals(View.GONE, row(list, MOVIE2).findViewById(R.id.dow_movie).getVisibility());
        assertEquals(View.GONE, row(list, PHOTO4).findViewById(R.id.dow_photo).getVisibility());
    }

    @Test
    public void aRowsPhotoDownloadStopsWhenCancelledOrWhenTheListIsLeft() throws Exception {
        ListActivity list = openList();
        row(list, PHOTO4).findViewById(R.id.dow_photo).performClick();
        waitFor("photo", () -> app.getString(R.string.toast_download_success).equals(ShadowToast.getTextOfLatestToast()));
        // A very slow file speed keeps PHOTO5's download running long enough to be cancelled
        // through the dialog's negative button.
        cam.setFileSpeed(1024);
        row(list, PHOTO5).findViewById(R.id.dow_photo).performClick();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.settle(100);
        // Redrawn, the row of the photo already on the phone still offers no download.
        ((BaseAdapter) ((ListView) list.findViewById(R.id.custom_list)).getAdapter()).notifyDataSetChanged();
        AppStart.settle(100);
        assertEquals(View.GONE, row(list, PHOTO4).findViewById(R.id.dow_photo).getVisibility());

        row(list, PHOTO5).findViewById(R.id.dow_photo).performClick();
        final ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor("progress", () -> dialog.getProgress() > 0);
        // Leaving the list mid-download closes the dialog and leaves no PHOTO5 file on the phone.
        controller(list).pause();
        AppStart.settle(200);
        assertFalse(dialog.isShowing());
        assertFalse(new File(Util.local_photo_path, PHOTO5).exists());
    }

    @Test
    public void aPhotoOpensFromTheCameraDownloadsThenSharesAndDeletesItsLocalCopy() throws Exception {
        ListActivity list = openList();
        GalleryActivity gallery = (GalleryActivity) tapRow(list, PHOTO5);
        assertEquals(PHOTO5, ((TextView) gallery.findViewById(R.id.photo_name)).getText().toString());
        // Before a local copy exists, the gallery offers a download and hides sharing.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.download_photo).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.share_photo).getVisibility());
        gallery.findViewById(R.id.download_photo).performClick();
        // Confirming the download fetches the photo and then finishes the gallery.
        confirm();
        waitFor("download", gallery::isFinishing);
        assertSameFile(PHOTO5, new File(Util.local_photo_path, PHOTO5));
        back(list);

        gallery = (GalleryActivity) tapRow(list, PHOTO5);
        // With the local copy present, the download button is hidden.
        assertEquals(View.GONE, gallery.findViewById(R.id.download_photo).getVisibility());
        gallery.findViewById(R.id.share_photo).performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND for the local file, not the camera's
        // URL.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(new File(Util.local_photo_path, PHOTO5)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Deleting removes the file from the camera; after resuming, the list shows four rows.
        gallery.findViewById(R.id.delete_photo).performClick();
        confirm();
        final GalleryActivity g = gallery;
        waitFor("delete", g::isFinishing);
        assertFalse(cam.fileNames().contains(PHOTO5));
        back(list);
        waitForRows(list, 4);
    }

    @Test
    public void aVideoPlaysReplaysDownloadsThenSharesAndDeletesFromTheCamera() throws Exception {
        ListActivity list = openList();
        cam.clearCommands();
        SuperVideoDetailsActivity video = (SuperVideoDetailsActivity) tapRow(list, MOVIE2);
        final View download = video.findViewById(R.id.movie_dow);
        // movie_dow is enabled only once the video is prepared.
        waitFor("prepared", download::isEnabled);
        // Commands are cleared before each phase, so the 9983 checked in each wait is the one sent
        // during that phase.
        waitFor("keep-alive while playing", () -> cam.count(9983) >= 1);
        assertEquals(View.GONE, video.findViewById(R.id.movie_share).getVisibility());

        cam.clearCommands();
        click(video, R.id.tv_replay);
        waitFor("keep-alive on replay", () -> cam.count(9983) >= 1);

        cam.clearCommands();
        // Downloading finishes the screen, and a 9983 is sent while it runs.
        download.performClick();
        final SuperVideoDetailsActivity v = video;
        waitFor("download", v::isFinishing);
        assertTrue(cam.count(9983) >= 1);
        assertSameFile(MOVIE2, new File(Util.local_movie_path, MOVIE2));
        back(list);

        video = (SuperVideoDetailsActivity) tapRow(list, MOVIE2);
        assertEquals(View.VISIBLE, video.findViewById(R.id.movie_share).getVisibility());
        click(video, R.id.movie_share);
        Intent send = shadowOf(video).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.fromFile(new File(Util.local_movie_path, MOVIE2)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        click(video, R.id.movie_delete);
        confirm();
        final SuperVideoDetailsActivity w = video;
        waitFor("delete", w::isFinishing);
        assertFalse(cam.fileNames().contains(MOVIE2));
    }

    @Test
    public void aVideoOpenedInTheGalleryDownloadsIntoTheMovieFolder() throws Exception {
        new NVTKitModel(app, new Handler(Looper.getMainLooper()));
        // The gallery is given a video directly, with the camera-side path and the size taken from
        // media().
        GalleryActivity gallery = open(new Intent(app, GalleryActivity.class).putExtra("name", MOVIE2)
                .putExtra("url", media(MOVIE2).getUrl()).putExtra("path", "A:\\CARDV\\MOVIE\\" + MOVIE2)
                .putExtra("type", "list").putExtra("size", media(MOVIE2).getSize()));
        gallery.findViewById(R.id.download_photo).performClick();
        confirm();
        waitFor("download", gallery::isFinishing);
        // The file lands in the movie folder, not the photo folder.
        assertSameFile(MOVIE2, new File(Util.local_movie_path, MOVIE2));
    }

    @Test
    public void theSwitchOpensThePhonesFilesAndBackReturnsToMain() throws Exception {
        ListActivity list = openList();
        // change_phone finishes the list and opens LocalFileActivity with the extra "changes" set
        // to "should".
        click(list, R.id.change_phone);
        assertTrue(list.isFinishing());
        Intent local = shadowOf(list).getNextStartedActivity();
        assertEquals(LocalFileActivity.class.getName(), local.getComponent().getClassName());
        assertEquals("should", local.getStringExtra("changes"));
        assertNotNull(open(local));

        // Threads that AppStart.threadsIn attributes to AlbumListAdapter before and after opening
        // a list; their difference is the new list's worker.
        Set<Thread> before = AppStart.threadsIn(AlbumListAdapter.class);
        list = openList();
        Set<Thread> worker = AppStart.threadsIn(AlbumListAdapter.class);
        worker.removeAll(before);
        assertFalse(worker.isEmpty());
        // iv_back finishes the list and starts MainActivity.
        click(list, R.id.iv_back);
        assertTrue(list.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // The list's thumbnail worker ends with it.
        waitFor("the worker ended", () -> worker.stream().noneMatch(Thread::isAlive));

        list = openList();
        // The system back key behaves like iv_back.
        list.onBackPressed();
        assertTrue(list.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ harmless mistakes

    @Test
    public void nothingSelectedIsReported() throws Exception {
        ListActivity list = openList();
        click(list, R.id.tv_choose);
        // With nothing ticked, download and delete each give their own toast and open no dialog.
        click(list, R.id.dow_all);
        assertEquals(app.getString(R.string.add_download_not), ShadowToast.getTextOfLatestToast());
        click(list, R.id.delete_all);
        assertEquals(app.getString(R.string.add_delete_not), ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog());
        assertEquals(0, cam.count(4003));
    }

    @Test
    public void aFileLargerThanTheFreeSpaceIsNotDownloaded() throws Exception {
        // Made one GiB (1L << 30 = 1073741824 bytes) larger than the phone's free space.
        File big = cam.addFile("2026_0101_130000_006.MP4", false);
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.setLength(Util.getAvailableInternalMemorySize() + (1L << 30));
        }
        ListActivity list = openList();
        cam.clearCommands();
        // A row download, a batch download and the video screen's download are each refused with
        // not_enough_space, with no 9983 sent and no file created.
        row(list, big.getName()).findViewById(R.id.dow_movie).performClick();
        assertEquals(app.getString(R.string.not_enough_space), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(list, R.id.tv_choose);
        tick(row(list, big.getName()));
        click(list, R.id.dow_all);
        AppStart.settle(300);
        assertEquals(app.getString(R.string.not_enough_space), ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog());
        assertFalse(MyApp.isDowloading);
        assertFalse(new File(Util.local_movie_path, big.getName()).exists());
        assertEquals(0, cam.count(9983));

        SuperVideoDetailsActivity video = (SuperVideoDetailsActivity) tapRow(list, big.getName());
        final View download = video.findViewById(R.id.movie_dow);
        waitFor("prepared", download::isEnabled);
        download.performClick();
        assertEquals(app.getString(R.string.not_enough_space), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Util.local_movie_path, big.getName()).exists());
    }

    @Test
    public void downloadsThatCannotReachTheCameraFailWithAMessage() throws Exception {
        ListActivity list = openList();
        GalleryActivity gallery = (GalleryActivity) tapRow(list, PHOTO5);
        // The camera stops after the gallery opens, so the download that follows cannot connect.
        cam.stop();
        gallery.findViewById(R.id.download_photo).performClick();
        confirm();
        // All three download paths (gallery, video screen, row) close their dialog with the same
        // failure toast.
        assertDownloadFailed();
        assertFalse(new File(Util.local_photo_path, PHOTO5).exists());
        back(list);

        SuperVideoDetailsActivity video = (SuperVideoDetailsActivity) tapRow(list, MOVIE2);
        final View download = video.findViewById(R.id.movie_dow);
        waitFor("prepared", download::isEnabled);
        download.performClick();
        assertDownloadFailed();
        back(list);

        row(list, MOVIE1).findViewById(R.id.dow_movie).performClick();
        assertDownloadFailed();
        // No partial movie file is left behind.
        assertEquals(Collections.emptyList(), Arrays.asList(new File(Util.local_movie_path).list()));
    }

    private void assertDownloadFailed() throws Exception {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Done only when the dialog has closed and the failure toast is the latest one.
        waitFor("the failure", () -> !dialog.isShowing()
                && app.getString(R.string.muti_dowload_excepyion).equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the toasts keeps the next call from matching this toast.
        ShadowToast.reset();
    }

    @Test
    public void aLockedVideoIsNotDeleted() throws Exception {
        ListActivity list = openList();
        SuperVideoDetailsActivity video = (SuperVideoDetailsActivity) tapRow(list, LOCKED);
        // Deleting a locked video from its screen gives the file_attr toast, keeps the screen open
        // and sends no 4003.
        click(video, R.id.movie_delete);
        confirm();
        AppStart.settle(300);
        assertEquals(app.getString(R.string.file_attr), ShadowToast.getTextOfLatestToast());
        assertFalse(video.isFinishing());
        assertEquals(0, cam.count(4003));
        assertTrue(cam.fileNames().contains(LOCKED));
    }

    // ------------------------------------------------------------------ helpers

    interface Cond {
        /**
         * Allowed to throw, so conditions can use helpers that declare Exception.
         */
        boolean ok() throws Exception;
    }

    /**
     * Polls the condition, settling 100 ms between checks, and fails with the given text after 8
     * seconds; a condition already true returns without settling.
     */
    private static void waitFor(String what, Cond cond) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!cond.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            AppStart.settle(100);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(AppStart.classOf(intent), intent).setup();
        opened.add(c);
        return (T) c.get();
    }

    /** Builds the screen the given one started last (as AppStart.next does), kept for tearDown. */
    private Activity next(Activity from) {
        return open(shadowOf(from).getNextStartedActivity());
    }

    /**
     * Matches by identity, and throws for a screen not built through open().
     */
    private ActivityController<? extends Activity> controller(Activity a) {
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get() == a) {
                return c;
            }
        }
        throw new IllegalStateException();
    }

    /** The files tab's screen, started as MainActivity starts it, behind the device check. */
    private ListActivity openList() throws Exception {
        // The camera's files must already be in place, because the wait below expects one row per
        // camera file.
        new NVTKitModel(app, new Handler(Looper.getMainLooper()));
        MyApp.isConnect = true;
        MyApp.page = 0;
        ListActivity list = open(new Intent(app, ListActivity.class));
        waitForRows(list, cam.fileNames().size());
        return list;
    }

    /** Taps a row: the list pauses under the screen it opens, which is returned. */
    private Activity tapRow(ListActivity list, String name) throws Exception {
        ListView lv = list.findViewById(R.id.custom_list);
        View row = row(list, name);
        int position = lv.getPositionForView(row);
        // performItemClick returns true only when the list's click listener handled the tap.
        assertTrue(lv.performItemClick(row, position, lv.getItemIdAtPosition(position)));
        Activity opened = next(list);
        // The list is paused, as the system does with a screen covered by another.
        controller(list).pause();
        AppStart.settle(200);
        return opened;
    }

    /** Back on the list once the screen on top has finished. */
    private void back(ListActivity list) throws Exception {
        // Resuming lets the list refresh after the screen on top has finished.
        controller(list).resume();
        AppStart.settle(200);
    }

    private void waitForRows(final ListActivity list, final int n) throws Exception {
        waitFor(n + " rows", () -> {
            ListView lv = list.findViewById(R.id.custom_list);
            // The adapter count and the laid-out rows are both checked, since the adapter can
            // change before the ListView lays out its children.
            return lv.getAdapter() != null && lv.getAdapter().getCount() == n && shownNames(list).size() == n;
        });
    }

    /**
     * Only rows the ListView has laid out are children; the tall w360dp-h1280dp screen lets every
     * row of these tests fit.
     */
    private static List<String> shownNames(ListActivity list) {
        ListView lv = list.findViewById(R.id.custom_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (row.getVisibility() == View.VISIBLE) {
                names.add(text(row, R.id.title));
            }
        }
        return names;
    }

    private static View row(ListActivity list, String name) {
        ListView lv = list.findViewById(R.id.custom_list);
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (name.equals(text(lv.getChildAt(i), R.id.title))) {
                return lv.getChildAt(i);
            }
        }
        // The failure lists what is shown, so a missing or renamed row is easy to see.
        throw new AssertionError("no row " + name + " in " + shownNames(list));
    }

    private static String header(View row) {
        TextView t = row.findViewById(R.id.type_time);
        // Null when the row is not the first of its day.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private static Object image(View row) {
        return ((ImageView) row.findViewById(R.id.thumbImage)).getDrawable();
    }

    private static String text(View root, int id) {
        // A null root gives null, so waits can read a row that is not laid out yet.
        return root == null ? null : ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger on the row's box: pressed, then clicked. */
    private static void tick(View row) throws Exception {
        CheckBox box = row.findViewById(R.id.show_choose);
        // Fails if the row is not in select mode.
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        AppStart.settle(50);
    }

    private static void click(Activity a, int id) throws Exception {
        View v = a.findViewById(id);
        // A hidden or off-screen view fails with its resource name instead of being clicked.
        assertTrue(a.getResources().getResourceEntryName(id) + " not shown", v.isShown());
        v.performClick();
        AppStart.settle(100);
    }

    /** Confirms the question on top. */
    private static void confirm() throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // dialog_hint_positive is the confirming button of the app's question dialog.
        d.findViewById(R.id.dialog_hint_positive).performClick();
        AppStart.settle(100);
    }

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was ever shown or the latest one is closed.
        return d != null && d.isShowing() ? d : null;
    }

    private File camFile(String name) {
        // Files ending in ".JPG" are under CARDV/PHOTO in the camera folder and all others under
        // CARDV/MOVIE.
        return new File(cam.folder(), "CARDV/" + (name.endsWith(".JPG") ? "PHOTO/" : "MOVIE/") + name);
    }

    private MediaFile media(String name) {
        MediaFile file = new MediaFile();
        file.setName(name);
        // The URL follows the same folder rule as camFile, on the address from Util.getDeciceIP;
        // the size is the camera file's length as a string.
        file.setUrl("http://" + Util.getDeciceIP() + "/CARDV/" + (name.endsWith(".JPG") ? "PHOTO/" : "MOVIE/") + name);
        file.setSize(String.valueOf(camFile(name).length()));
        return file;
    }

    private void assertSameFile(String name, File local) throws Exception {
        assertTrue(local + " missing", local.isFile());
        // Compares the bytes in full, so a truncated or padded download fails.
        assertArrayEquals(name, Files.readAllBytes(camFile(name).toPath()), Files.readAllBytes(local.toPath()));
    }
}
