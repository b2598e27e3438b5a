/*
 * Drives the photo page inside MainActivity, reached by tapping the record page's photo tab, and
 * checks both what the page shows and what the camera received through its command log, settings,
 * counts and file list. open() runs before each test's taps, and a camera state wanted at start,
 * such as a missing card, is set before it. Toast, sound and file counts are read before an action
 * so the checks after it see only that action's effect.
 */
package com.tortetec.fragment;

import static com.tortetec.fragment.Pages.visible;
import static com.tortetec.fragment.Pages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.tortetec.DaZhong.R;
import com.tortetec.activity.ConnectionActivity;
import com.tortetec.camera.AppStart;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The photo page (fragment.PhotoSetFragment), reached from the record page's tab as a user does. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPageTest extends Pages {
    /**
     * Data source the preview player must hold once the photo page is up; on the record page the
     * player holds an rtsp address instead, which goesBackToVideo checks.
     */
    private static final String PHOTO_LINK = "http://127.0.0.1:8192";

    /** Opens the app behind the device check on the record page, then taps the photo tab. */
    private void open() throws InterruptedException {
        openMain();
        main.findViewById(R.id.rg_photo).performClick();
        // Ready means the capture button exists, the player is playing PHOTO_LINK, the free count
        // is filled in and nothing is loading; the tests tap only after all of these hold.
        waitFor("the photo page is ready", () -> main.findViewById(R.id.button_capture2) != null
                && Pages.player(main) != null && Pages.player(main).isPlaying()
                && PHOTO_LINK.equals(Pages.player(main).getDataSource())
                && text(R.id.textView_top_max_record_time2).length() > 0 && !Pages.loading());
    }

    @Test
    public void opensInPhotoModeWithTheFreeCount() throws Exception {
        open();
        // Entering the photo page sends 3001&par=0 and leaves the camera in mode 0, and the status
        // bar then shows the camera's free count 500, size 12M and the card icon.
        assertEquals(0, cam.mode());
        assertTrue(cam.commands().contains("3001&par=0"));
        assertEquals("500", text(R.id.textView_top_max_record_time2));
        assertEquals("12M", text(R.id.textView_top_resolution2));
        assertTrue(visible(main, R.id.sdcard));
    }

    @Test
    public void takesAPhoto() throws Exception {
        open();
        int files = cam.fileNames().size();
        int sounds = Pages.sounds.get();
        main.findViewById(R.id.button_capture2).performClick();
        // The free count going from 500 to 499 marks the photo as done; the camera must then have
        // counted exactly one 1001, with one more file and one more sound.
        waitFor("the new free count", () -> "499".equals(text(R.id.textView_top_max_record_time2)));
        assertEquals(1, cam.count(1001));
        assertEquals(files + 1, cam.fileNames().size());
        assertEquals(sounds + 1, Pages.sounds.get());
        waitFor("the stream is back", () -> Pages.player(main).isPlaying() && !Pages.loading());
    }

    @Test
    public void aPhotoIsRefusedWithNoCardOrAFullCard() throws Exception {
        // The card is removed before open(), so the page starts with no card and hides its card
        // icon.
        cam.removeCard();
        open();
        assertFalse(visible(main, R.id.sdcard));
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.button_capture2).performClick();
        waitFor("the no-card hint", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(main.getString(R.string.toast_no_sdcard), ShadowToast.getTextOfLatestToast());

        cam.insertCard(); // the page runs its start again and finds the card full
        cam.fillCard();
        waitFor("the page has seen the card", () -> visible(main, R.id.sdcard) && !Pages.loading());
        int toasts2 = ShadowToast.shownToastCount();
        main.findViewById(R.id.button_capture2).performClick();
        waitFor("the card-full hint", () -> ShadowToast.shownToastCount() > toasts2);
        assertEquals(main.getString(R.string.toast_card_full), ShadowToast.getTextOfLatestToast());
        // After both refusals a short settle gives any late request time to arrive, and the
        // camera's 1001 count must still be zero.
        AppStart.settle(300);
        assertEquals(0, cam.count(1001));
    }

    @Test
    public void changesThePhotoSize() throws Exception {
        open();
        main.findViewById(R.id.layout_top2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Six sizes are listed and item 3 reads 5M; clicking it must store the index 3 as the
        // camera's 1002 setting.
        assertEquals(6, dialog.getListView().getAdapter().getCount());
        assertEquals("5M", dialog.getListView().getAdapter().getItem(3));
        shadowOf(dialog).clickOnItem(3);
        waitFor("the new size", () -> "3".equals(cam.setting(1002)) && "5M".equals(text(R.id.textView_top_resolution2)));
        waitFor("the stream is back", () -> Pages.player(main).isPlaying() && !Pages.loading());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSizeTheCameraDoesNotAnswerLeavesThePreviewRunning() throws Exception {
        open();
        main.findViewById(R.id.layout_top2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String camera = System.getProperty("device.ip");
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so a request sent to it gets no reply.
        try (ServerSocket gone = new ServerSocket(0)) {
            System.setProperty("device.ip", "127.0.0.1:" + gone.getLocalPort()); // a closed port: no reply
        }
        try {
            shadowOf(dialog).clickOnItem(3);
            AppStart.settle(1000);
        } finally {
            // Restored in finally even if the click or settle throws, so later steps and tests
            // reach the camera again.
            System.setProperty("device.ip", camera);
        }
        assertTrue(Pages.player(main).isPlaying() && !Pages.loading());
        assertEquals("12M", text(R.id.textView_top_resolution2));
    }

    @Test
    public void aPageTheSystemRebuiltWorks() throws Exception {
        open();
        // As the system rebuilds a page, e.g. after the process was ended: no-argument constructor.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PhotoSetFragment()).commitNow();
        // Unlike open(), there is no PHOTO_LINK check here; the photo taken next shows that the
        // page built with no arguments still works with the camera.
        waitFor("the rebuilt page is ready", () -> Pages.player(main) != null && Pages.player(main).isPlaying()
                && text(R.id.textView_top_max_record_time2).length() > 0 && !Pages.loading());
        main.findViewById(R.id.button_capture2).performClick();
        waitFor("the new free count", () -> "499".equals(text(R.id.textView_top_max_record_time2)));
    }

    @Test
    public void goesBackToVideo() throws Exception {
        open();
        main.findViewById(R.id.rg_recoder).performClick();
        // Leaving the photo tab must put the camera back in mode 1 and move the player to the
        // record page's rtsp address.
        waitFor("the record page", () -> main.findViewById(R.id.button_record) != null && cam.mode() == 1
                && Pages.player(main) != null && Pages.player(main).isPlaying()
                && "rtsp://127.0.0.1/xxx.mov".equals(Pages.player(main).getDataSource()) && !Pages.loading());
        assertEquals(null, main.findViewById(R.id.button_capture2));
    }

    @Test
    public void cardEventsReachThePage() throws Exception {
        open();
        // Waits up to 5000 ms for one notify client, so the card events sent next have a client to
        // reach.
        assertTrue(cam.awaitNotifyClients(1, 5000));
        cam.removeCard();
        waitFor("the card is shown gone", () -> !visible(main, R.id.sdcard)
                && main.getString(R.string.toast_no_sdcard).equals(ShadowToast.getTextOfLatestToast()));
        cam.insertCard();
        waitFor("the card is shown back", () -> visible(main, R.id.sdcard));
    }

    @Test
    public void aLostCameraReturnsToTheConnectionScreen() throws Exception {
        open();
        assertTrue(cam.awaitNotifyClients(1, 5000));
        cam.powerOff();
        waitFor("back to the connection screen", main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void landscapeHidesTheControlsAndGoesFullScreen() throws Exception {
        open();
        turn(true);
        main.findViewById(R.id.videoview_container).performClick();
        // In landscape one tap on the video area sets the capture button and top bar to GONE and a
        // second tap shows them again; turn(false) undoes the turn before the test ends.
        assertEquals(View.GONE, main.findViewById(R.id.button_capture2).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_top2).getVisibility());
        main.findViewById(R.id.videoview_container).performClick();
        assertTrue(visible(main, R.id.button_capture2) && visible(main, R.id.layout_top2));
        turn(false);
    }
}
