package com.tortetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tortetec.DaZhong.R;
import com.tortetec.bean.ProfileItem;
import com.tortetec.bean.VideoInfoBean;
import com.tortetec.camera.AppStart;
import com.tortetec.camera.FakeCamera;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.util.FileItem;
import com.tortetec.util.MyNVTIK;
import com.tortetec.util.ParseResult;
import com.tortetec.util.Util;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device functions the screens use, through NVTKitModel / MyNVTIK against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLayerTest {

    private FakeCamera cam;
    private Context ctx;

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("device.notify.port", String.valueOf(freePort()));
        cam = new FakeCamera();
        cam.start();
        ctx = RuntimeEnvironment.getApplication();
        new NVTKitModel(ctx, new Handler(Looper.getMainLooper()));
        MyApp.isConnect = true;
        MyApp.page = 0;
    }

    @After
    public void tearDown() {
        NVTKitModel.removeWifiEventListener();
        cam.stop();
        System.clearProperty("device.notify.port");
    }

    private String url(String path) {
        return "http://" + Util.getDeciceIP() + path;
    }

    /** Record screen: mode, status map, start, elapsed and max time, snapshot, stop, refusals. */
    @Test
    public void recording() throws Exception {
        assertEquals(NVTKitModel.INIT_SUCCESS, NVTKitModel.getInitState());
        assertEquals("success", NVTKitModel.changeMode(1));
        Map<?, ?> status = NVTKitModel.qryDeviceStatus();
        assertEquals("0", status.get("2016"));
        assertEquals("1", status.get("3001"));
        assertEquals(cam.setting(2002), status.get("2002"));
        assertEquals(cam.setting(2003), status.get("2003"));

        assertEquals("0", MyNVTIK.recordStart());
        assertTrue(cam.isRecording());
        assertEquals("1", NVTKitModel.qryDeviceStatus().get("2016"));
        Thread.sleep(1100);
        assertTrue(Integer.parseInt(NVTKitModel.qryRecTime()) >= 1);
        int max = Integer.parseInt(MyNVTIK.qryMaxRecSec());
        assertTrue(max > 7000 && max < 7200);
        int files = cam.fileNames().size();
        assertEquals("success", NVTKitModel.movie_rec_trigger_rawenc());
        assertEquals(files + 1, cam.fileNames().size());
        assertEquals("success", NVTKitModel.recordStop());
        assertFalse(cam.isRecording());
        assertEquals(files + 2, cam.fileNames().size());
        assertEquals("0", NVTKitModel.qryRecTime());

        // The camera refuses: its status comes back as it is.
        assertEquals("-1", NVTKitModel.movie_rec_trigger_rawenc());
        assertEquals("success", NVTKitModel.changeMode(0));
        assertEquals("-1", MyNVTIK.recordStart());
        assertEquals("-1", NVTKitModel.recordStart());
        NVTKitModel.changeMode(1);
        cam.fillCard();
        assertEquals("-11", MyNVTIK.recordStart());
        assertFalse(cam.isRecording());
    }

    /** Photo screen and settings: photo with free count, sizes, audio, PIP, date and time. */
    @Test
    public void photoAndSettings() throws Exception {
        assertEquals("success", NVTKitModel.changeMode(0));
        assertEquals("500", NVTKitModel.qryMaxPhotoNum());
        assertEquals("success", NVTKitModel.setPhotoSize("3"));
        assertEquals("3", NVTKitModel.qryDeviceStatus().get("1002"));
        assertEquals("-1", NVTKitModel.setPhotoSize("99"));

        // Date and time as VideoFragment.setMovieDate sends them; the next photo is named by them.
        assertEquals("success", NVTKitModel.setMovieTime("2027", "3", "4"));
        String reply = NVTKitModel.customFunctionForCommand(url("/?custom=1&cmd=3006&str=9:5:3"));
        assertTrue(reply, reply.contains("<Status>0</Status>"));
        Map<?, ?> photo = MyNVTIK.takePhoto();
        assertEquals("0", photo.get("Status"));
        assertEquals("499", photo.get("FREEPICNUM"));
        String name = (String) photo.get("NAME");
        assertTrue(name, name.startsWith("2027_0304_0905"));
        assertEquals("A:\\CARDV\\PHOTO\\" + name, photo.get("FPATH"));
        assertTrue(cam.fileNames().contains(name));
        assertEquals("499", NVTKitModel.qryMaxPhotoNum());

        assertEquals("success", NVTKitModel.setMovieRecordSize("1"));
        assertEquals("1", cam.setting(2002));
        // Audio and PIP style go out as VideoFragment sends them.
        NVTKitModel.customFunctionForCommand(url("/?custom=1&cmd=2007&par=0"));
        assertEquals("0", cam.setting(2007));
        assertEquals("success", NVTKitModel.setMovieAudio(true));
        assertEquals("1", cam.setting(2007));
        NVTKitModel.customFunctionForCommand(url("/?custom=1&cmd=3028&par=2"));
        assertEquals("2", NVTKitModel.qryDeviceStatus().get("3028"));
        assertEquals("success", NVTKitModel.setMoviePipStyle(3));
        assertEquals("3", cam.setting(3028));
    }

    /** Card and battery, live-view links, movie-size list and menu, keep-alive. */
    @Test
    public void statusLinksAndMenus() throws Exception {
        assertEquals("1", NVTKitModel.qryCardStatus());
        cam.setBattery(3);
        assertEquals("3", NVTKitModel.qryBatteryStatus());

        Map<?, ?> links = MyNVTIK.get_liveView_FMT();
        assertEquals("rtsp://127.0.0.1/xxx.mov", links.get("MovieLiveViewLink"));
        assertEquals("http://127.0.0.1:8192", links.get("PhotoLiveViewLink"));

        List<VideoInfoBean> sizes = ParseXMLSAX.getInstance().parse();
        assertEquals(4, sizes.size());
        assertEquals("1", sizes.get(1).getIndex());
        assertEquals("1920x1080", sizes.get(1).getSize());
        assertEquals("60", sizes.get(1).getFrameRate());

        new ProfileItem().get_pofile();
        assertEquals(Arrays.asList("12M", "10M", "8M", "5M", "3M", "VGA"), ProfileItem.list_capturesize);
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5"), ProfileItem.list_capturesize_index);
        assertEquals("OFF", ProfileItem.list_cyclic_rec.get(0));
        assertEquals(ctx.getString(R.string.th_min), ProfileItem.list_cyclic_rec.get(3));
        assertEquals(Arrays.asList("0", "1", "2", "3"), ProfileItem.list_double_index);
        cam.setSetting(3028, null); // a camera with one lens has no PIP menu
        new ProfileItem().get_pofile();
        assertTrue(ProfileItem.list_double_index.isEmpty());
        assertEquals(6, ProfileItem.list_capturesize.size());

        String alive = NVTKitModel.customFunctionForCommand(url("/?custom=1&cmd=9983"));
        assertTrue(alive, alive.contains("<Status>0</Status>"));
        assertEquals("0", NVTKitModel.devHeartBeat());
        assertEquals(1, cam.count(9983));

        cam.removeCard();
        assertEquals("0", NVTKitModel.qryCardStatus());
        assertTrue(MyNVTIK.getFileList().getFileItemList().isEmpty());
    }

    /** File list screen: list, thumbnail, delete one (a locked one refused). */
    @Test
    public void files() throws Exception {
        ArrayList<FileItem> list = MyNVTIK.getFileList().getFileItemList();
        List<String> names = new ArrayList<String>();
        for (FileItem f : list) {
            names.add(f.NAME);
        }
        assertEquals(cam.fileNames(), names);
        FileItem movie = list.get(0);
        assertEquals("A:\\CARDV\\MOVIE\\" + movie.NAME, movie.FPATH);
        assertEquals(String.valueOf(new java.io.File(cam.folder(), "CARDV/MOVIE/" + movie.NAME).length()), movie.SIZE);
        assertEquals("32", movie.ATTR);
        FileItem locked = list.get(2);
        assertEquals("33", locked.ATTR);

        // The screens build the file URL from FPATH.
        String fileUrl = ("http://" + Util.getDeciceIP() + movie.FPATH.split(":")[1]).replace("\\", "/");
        Bitmap thumb = NVTKitModel.getThumbnailImageFromURL(fileUrl);
        assertNotNull(thumb);
        assertEquals(160, thumb.getWidth());
        assertEquals(1, cam.count(4001));

        assertEquals("success", MyNVTIK.delFileFromUrl(URLEncoder.encode(movie.FPATH, "ISO-8859-1")));
        assertFalse(cam.fileNames().contains(movie.NAME));
        assertEquals("-4", MyNVTIK.delFileFromUrl(URLEncoder.encode(locked.FPATH, "ISO-8859-1")));
        assertTrue(cam.fileNames().contains(locked.NAME));
        assertEquals(list.size() - 1, MyNVTIK.getFileList().getFileItemList().size());
    }

    /** A camera event reaches the handler the screens register, as msg.obj text. */
    @Test
    public void notifyEventReachesHandler() throws Exception {
        final List<String> events = new ArrayList<String>();
        NVTKitModel.setWifiEventListener(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.obj.toString());
            }
        });
        assertTrue(cam.awaitNotifyClients(1, 5000));
        cam.pressRecordButton();
        cam.notifyEvent(FakeCamera.EV_CARD_FULL);
        for (int i = 0; i < 50 && events.size() < 2; i++) {
            AppStart.settle(100);
        }
        assertEquals(Arrays.asList(FakeCamera.EV_REC_STARTED, FakeCamera.EV_CARD_FULL), events);
    }

    /** No camera answering: every call gives null, and the menu lists keep what they held. */
    @Test
    public void noCameraGivesNull() throws Exception {
        new ProfileItem().get_pofile();
        System.setProperty("device.ip", "127.0.0.1:" + freePort());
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
        assertNull(NVTKitModel.getThumbnailImageFromURL(url("/CARDV/MOVIE/x.MP4")));
        assertNull(NVTKitModel.customFunctionForCommand(url("/?custom=1&cmd=9983")));
        new ProfileItem().get_pofile();
        assertEquals(6, ProfileItem.list_capturesize.size());
    }
}
