/*
 * Robolectric tests for MainActivity, the hub with record, photo and file tabs. Each test starts a
 * FakeCamera, resets the static MyApp flags and runs ConnectionActivity before stopping it. It
 * then builds an NVTKitModel on the main looper and opens MainActivity, which is the state after a
 * passed device check. The tests switch pages through the tab buttons, check that the file tab
 * opens ListActivity, and check that both tabs are refused while the camera records. The last test
 * presses back twice and restarts the stopped connection screen, which must finish and kill the
 * process.
 */
package com.tortetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.tortetec.DaZhong.R;
import com.tortetec.MyApp;
import com.tortetec.camera.AppStart;
import com.tortetec.camera.FakeCamera;
import com.tortetec.fragment.PhotoSetFragment;
import com.tortetec.fragment.VideoFragment;
import com.tortetec.nvtkit.NVTKitModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The hub, started behind the device check as ConnectionActivity does on success. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private FakeCamera cam;
    private ActivityController<ConnectionActivity> connection;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The MyApp fields are static and outlive each test, so they are reset before any screen
        // reads them.
        cam = AppStart.startCamera();
        MyApp.isExit = false;
        MyApp.isDowloading = false;
        MyApp.isTurnFront = false;
        MyApp.STATUS = 0;
        // The connection screen is kept in a field so the exit test can restart it after
        // MainActivity finishes.
        connection = Robolectric.buildActivity(ConnectionActivity.class).setup();
        new NVTKitModel(connection.get(), new Handler(Looper.getMainLooper()));
        // Page 0 is the record page, the one MainActivity opens first.
        MyApp.page = 0;
        MyApp.isConnect = true;
        // Pausing and stopping leaves the connection screen in the back stack, behind the hub it
        // would have launched.
        connection.pause().stop();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        cam.stop();
        // Clears the notify port property so the next test does not inherit it.
        System.clearProperty("device.notify.port");
    }

    private Fragment page() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void showsRecordPageAndSwitchesToPhotoPageAndBack() throws Exception {
        assertTrue(page() instanceof VideoFragment);
        // The record page shows the camera's movie size; the photo page its free photo count.
        ConnectionActivityTest.poll(() -> textShown("1920x1080 30P"));
        main.findViewById(R.id.rg_photo).performClick();
        AppStart.settle(100);
        assertTrue(page() instanceof PhotoSetFragment);
        assertEquals(1, MyApp.page);
        ConnectionActivityTest.poll(() -> textShown("500"));
        main.findViewById(R.id.rg_recoder).performClick();
        AppStart.settle(100);
        assertTrue(page() instanceof VideoFragment);
        assertEquals(0, MyApp.page);
    }

    private boolean textShown(String text) {
        StringBuilder texts = new StringBuilder();
        AppStart.collect(main.findViewById(R.id.fragment_container), texts);
        // Padding both sides with " | " matches only a whole entry when the collected texts are
        // joined by that separator: "500" is found in " | 500 | " but not in " | 1500 | ".
        return (" | " + texts + " | ").contains(" | " + text + " | ");
    }

    @Test
    public void filesTabOpensCameraFileList() throws Exception {
        main.findViewById(R.id.rg_file).performClick();
        // The file tab finishes the hub as it starts the list screen.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), next.getComponent().getClassName());
        // It opens; then it is closed, so that it hears no events of later tests.
        Robolectric.buildActivity(ListActivity.class, next).setup().pause().stop().destroy();
    }

    @Test
    public void switchingIsRefusedWhileRecording() throws Exception {
        // The host cannot decode the recording cue: it "plays" for a second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ConnectionActivityTest.poll(() -> textShown("1920x1080 30P"));
        main.findViewById(R.id.button_record).performClick();
        ConnectionActivityTest.poll(() -> cam.isRecording());
        AppStart.settle(300);
        String refused = main.getString(R.string.toast_stop_record);
        // Each refused tab must show the toast, keep the record page and start no activity.
        for (int tab : new int[]{R.id.rg_photo, R.id.rg_file}) {
            main.findViewById(tab).performClick();
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
            assertTrue(page() instanceof VideoFragment);
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        // Stopped, the tabs switch again.
        AppStart.settle(1100);
        // The 1.1 s wait outlasts the 1 s the cue "plays" before the button is pressed again.
        main.findViewById(R.id.button_record).performClick();
        ConnectionActivityTest.poll(() -> !cam.isRecording());
        AppStart.settle(300);
        main.findViewById(R.id.rg_photo).performClick();
        AppStart.settle(100);
        assertTrue(page() instanceof PhotoSetFragment);
    }

    @Test
    public void backTwiceLeavesAndConnectionScreenEndsTheProcess() {
        // The first back press only warns with a toast. The second sets isExit and finishes the
        // hub.
        main.onBackPressed();
        assertEquals(main.getString(R.string.toast_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(MyApp.isExit);
        assertTrue(main.isFinishing());

        // When the connection screen comes back with isExit set, it finishes, clears isExit and
        // isConnect, and kills the process.
        connection.restart().resume();
        assertTrue(connection.get().isFinishing());
        assertFalse(MyApp.isExit);
        assertFalse(MyApp.isConnect);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
