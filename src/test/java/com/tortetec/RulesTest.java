/*
 * Checks two rules directly, outside any screen. Util.isFileCompile is given a local file and a
 * size string, and it must accept only an exact length match and reject a missing file. The second
 * test starts FakeCamera through AppStart, then moves the device address to a port where nothing
 * listens. Every NVTKitModel, MyNVTIK and ParseXMLSAX call then has to return null, while
 * ProfileItem.list_capturesize keeps the six entries it was filled with beforehand.
 */
package com.tortetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.tortetec.bean.ProfileItem;
import com.tortetec.camera.AppStart;
import com.tortetec.camera.FakeCamera;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.Util;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the screens rest on that no screen's test reaches: download completeness, and no camera. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Gives each test a new folder that JUnit deletes afterwards, so files written here never meet
     * those of another run.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** isFileCompile: a download is complete only at the listed byte count. */
    @Test
    public void fileCompleteOnlyAtListedSize() throws Exception {
        File f = tmp.newFile("x.MP4");
        // Writes 16383 zero bytes, so the file's length matches the first size string exactly.
        Files.write(f.toPath(), new byte[16383]);
        assertTrue(Util.isFileCompile(RuntimeEnvironment.getApplication(), f, "16383"));
        assertFalse(Util.isFileCompile(RuntimeEnvironment.getApplication(), f, "16384")); // one byte short
        // A file that was never created fails even though a size is given.
        assertFalse(Util.isFileCompile(RuntimeEnvironment.getApplication(), new File(tmp.getRoot(), "missing"), "16384"));
    }

    /** No camera answering: every device call gives null, and the menu lists keep what they held. */
    @Test
    public void noCameraGivesNull() throws Exception {
        FakeCamera cam = AppStart.startCamera();
        try {
            new NVTKitModel(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
            // Fills ProfileItem's lists while the camera still answers, before the address is
            // moved; the second call below must then leave the six entries in place.
            new ProfileItem().get_pofile();
            System.setProperty("device.ip", "127.0.0.1:" + freePort());
            // The address is read back through Util.getDeciceIP, so the thumbnail and
            // custom-command URLs point at the same unanswered port.
            String url = "http://" + Util.getDeciceIP();
            assertNull(NVTKitModel.changeMode(1));
            assertNull(NVTKitModel.qryDeviceStatus());
            assertNull(MyNVTIK.recordStart());
            assertNull(NVTKitModel.recordStop());
            assertNull(NVTKitModel.qryMaxRecSec());
            assertNull(MyNVTIK.takePhoto());
            assertNull(NVTKitModel.qryCardStatus());
            assertNull(MyNVTIK.get_liveView_FMT());
            assertNull(ParseXMLSAX.getInstance().parse());
            assertNull(MyNVTIK.getFileList());
            assertNull(MyNVTIK.delFileFromUrl("A%3A%5CCARDV%5CMOVIE%5Cx.MP4"));
            assertNull(NVTKitModel.getThumbnailImageFromURL(url + "/CARDV/MOVIE/x.MP4"));
            assertNull(NVTKitModel.customFunctionForCommand(url + "/?custom=1&cmd=9983"));
            new ProfileItem().get_pofile();
            assertEquals(6, ProfileItem.list_capturesize.size());
        } finally {
            // Runs in finally, so the camera is stopped and the property cleared even when an
            // assert fails.
            NVTKitModel.removeWifiEventListener();
            cam.stop();
            System.clearProperty("device.notify.port");
        }
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick an unused port, and try-with-resources closes the
        // socket before the number is returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
