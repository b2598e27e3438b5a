package com.tortetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortetec.util.SaxService;
import com.tortetec.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the shared helpers give the screens. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static InputStream xml(String s) {
        return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + s).getBytes(StandardCharsets.UTF_8));
    }

    /** SaxService: one map per element of the tag; text-only elements map tag to text; bad input throws. */
    @Test
    public void saxServiceReadsCameraReplies() throws Exception {
        // The device check (9999) and file info (4005) replies, read with "String" as the screens do.
        List<HashMap<String, String>> check = SaxService.readXML(
                xml("<Function><Cmd>9999</Cmd><Status>0</Status><String> QUJD </String></Function>"), "String");
        assertEquals(1, check.size());
        assertEquals("QUJD", check.get(0).get("String"));

        // Elements with children give child name -> text, in document order.
        List<HashMap<String, String>> files = SaxService.readXML(xml("<LIST><ALLFile>"
                + "<File><NAME>a.MP4</NAME><SIZE>12</SIZE></File>"
                + "<File>\n<NAME>b.JPG</NAME>\n<SIZE>34</SIZE>\n</File></ALLFile></LIST>"), "File");
        assertEquals(2, files.size());
        assertEquals("a.MP4", files.get(0).get("NAME"));
        assertEquals("34", files.get(1).get("SIZE"));
        assertEquals(2, files.get(1).size());

        assertTrue(SaxService.readXML(xml("<Function><Status>-256</Status></Function>"), "String").isEmpty());
        // ConnectionActivity relies on these throwing (no reply, or not XML) to stay put.
        for (InputStream bad : new InputStream[]{null, xml("<Function><String>x</Function>")}) {
            try {
                SaxService.readXML(bad, "String");
                fail("no exception");
            } catch (Exception expected) {
            }
        }
    }

    /** isContainExactWord: whole words only, as the screens sort files and events with it. */
    @Test
    public void containExactWord() {
        assertTrue(Util.isContainExactWord("2026_0101_121000_004.JPG", "JPG"));
        assertFalse(Util.isContainExactWord("2026_0101_120000_001.MP4", "JPG"));
        assertFalse(Util.isContainExactWord("x.JPGS", "JPG"));
        assertTrue(Util.isContainExactWord("http://127.0.0.1/CARDV/PHOTO/x.JPG", "http"));
        assertFalse(Util.isContainExactWord("/sdcard/https_cache/x.JPG", "http"));
        assertTrue(Util.isContainExactWord("SocketHBModel lost on", "on"));
        assertFalse(Util.isContainExactWord("SocketHBModel lost off", "on"));
        assertTrue(Util.isContainExactWord("5&1", "&"));
        assertFalse(Util.isContainExactWord("5", "&"));
        assertFalse(Util.isContainExactWord(null, "JPG"));
    }

    /** isFileCompile: a download is complete only at the listed byte count. */
    @Test
    public void fileCompleteOnlyAtListedSize() throws Exception {
        File f = tmp.newFile("x.MP4");
        Files.write(f.toPath(), new byte[16383]);
        assertTrue(Util.isFileCompile(RuntimeEnvironment.getApplication(), f, "16383"));
        assertFalse(Util.isFileCompile(RuntimeEnvironment.getApplication(), f, "16384")); // one byte short
        assertFalse(Util.isFileCompile(RuntimeEnvironment.getApplication(), new File(tmp.getRoot(), "missing"), "16384"));
    }
}
