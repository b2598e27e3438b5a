/*
 * A plain stand-in for the Wi-Fi dash camera, used by the tests and the start command.
 * It is not the camera's firmware: it serves the camera's CGI commands (README, "The camera link") over HTTP on
 * 127.0.0.1 and pushes event codes over the notify socket, answering every request from its own state
 * (mode, recording, settings, card, battery, and a temp folder of small generated files).
 */
package com.tortetec.camera;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/** Plain stand-in for the Wi-Fi dash camera (HTTP CGI + notify socket on loopback). */
public class FakeCamera {

    // Reply statuses.
    public static final int OK = 0, FAIL = -1, NO_CARD = -3, LOCKED = -4, CARD_FULL = -11, UNKNOWN = -256;
    // Card status answered to 3024 (what BaseActivity.hintDeviceCardStatus and the screens read).
    public static final int CARD_REMOVED = 0, CARD_INSERTED = 1, CARD_IS_FULL = 3;
    // Event codes pushed on the notify socket (what the screens' MyHandler classes switch on).
    public static final String EV_REC_STARTED = "1", EV_REC_STOPPED = "2", EV_POWER_OFF = "6",
            EV_CARD_INSERTED = "9", EV_CARD_REMOVED = "10", EV_CARD_FULL = "-11";

    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    static final DateTimeFormatter NAME_FMT = DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss");
    static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    static final String[][] MOVIE_SIZES = {{"2560x1440", "30"}, {"1920x1080", "60"}, {"1920x1080", "30"}, {"1280x720", "30"}};
    static final int[] SETTING_ORDER = {1002, 2002, 2003, 2007, 2016, 3001, 3028};

    // Menu (3031): cmd -> name and option ids; option Index is the list position.
    private final Map<Integer, String[]> menu = new LinkedHashMap<>();
    private final Map<Integer, String> settings = new HashMap<>();
    private final List<String> commandLog = new CopyOnWriteArrayList<>();
    private final List<Socket> notifyClients = new CopyOnWriteArrayList<>();
    private final Set<String> locked = new HashSet<>();
    private final Map<String, String> resolution = new HashMap<>(); // file name -> "WxH"
    private final File root;
    /**
     * The battery level answered to 3019 never changes by itself in this stub; only setBattery
     * moves it, while a real camera reports its actual battery as it runs down.
     */
    private int mode = 1, battery = 5, freePics = 500, maxRecSec = 7200, card = CARD_INSERTED, seq = 1;
    private boolean recording;
    private long recStartNanos;
    private LocalDateTime clockBase = LocalDateTime.of(2026, 1, 1, 12, 0, 0);
    private long clockSetNanos = System.nanoTime();
    private ServerSocket http, notify;
    private ExecutorService pool;
    private volatile int fileBytesPerSecond; // 0: card files are sent at full speed

    public FakeCamera() {
        System.setProperty("java.awt.headless", "true");
        menu.put(1002, new String[]{"CAPTURE_SIZE", "12M", "10M", "8M", "5M", "3M", "VGA"});
        String[] sizes = new String[MOVIE_SIZES.length + 1];
        sizes[0] = "MOVIE_SIZE";
        for (int i = 0; i < MOVIE_SIZES.length; i++) sizes[i + 1] = MOVIE_SIZES[i][0] + "P" + MOVIE_SIZES[i][1];
        menu.put(2002, sizes);
        menu.put(2003, new String[]{"CYCLIC_REC", "OFF", "1MIN", "2MIN", "3MIN", "5MIN", "10MIN"});
        menu.put(2007, new String[]{"MOVIE_AUDIO", "OFF", "ON"});
        menu.put(3028, new String[]{"PIP_STYLE", "FRONT", "REAR", "FRONT_PIP", "REAR_PIP"});
        settings.put(1002, "0");
        settings.put(2002, "2");
        settings.put(2003, "3");
        settings.put(2007, "1");
        settings.put(3028, "0");
        try {
            root = Files.createTempDirectory("fakecam").toFile();
            new File(root, "CARDV/MOVIE").mkdirs();
            new File(root, "CARDV/PHOTO").mkdirs();
            addFile("2026_0101_120000_001.MP4", false);
            addFile("2026_0101_120300_002.MP4", false);
            addFile("2026_0101_120600_003.MP4", true);
            addFile("2026_0101_121000_004.JPG", false);
            addFile("2026_0101_121005_005.JPG", false);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        seq = 6;
    }

    // ---------------------------------------------------------------- life cycle

    /** Binds HTTP on a free 127.0.0.1 port and notify on 3333 or device.notify.port; sets device.ip. */
    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "fake-camera"); t.setDaemon(true); return t; });
        http = new ServerSocket();
        http.setReuseAddress(true);
        http.bind(new InetSocketAddress(lo, 0));
        notify = new ServerSocket();
        notify.setReuseAddress(true);
        notify.bind(new InetSocketAddress(lo, Integer.getInteger("device.notify.port", 3333)));
        final ServerSocket h = http, n = notify;
        pool.execute(() -> acceptLoop(h, false));
        pool.execute(() -> acceptLoop(n, true));
        System.setProperty("device.ip", "127.0.0.1:" + http.getLocalPort());
    }

    /**
     * Closes both servers and every client and deletes the sample folder. device.ip keeps pointing
     * at the closed loopback port, so app threads still running fail here rather than going to the
     * camera's own address.
     */
    public void stop() {
        synchronized (this) {
            closeQuietly(http);
            closeQuietly(notify);
            for (Socket s : notifyClients) closeQuietly(s);
            notifyClients.clear();
            if (pool != null) pool.shutdownNow();
            http = null;
            notify = null;
        }
        deleteTree(root);
    }

    // ---------------------------------------------------------------- test access

    /** The folder holding CARDV/MOVIE and CARDV/PHOTO. */
    public File folder() { return root; }

    /** Names of all files on the card (movies then photos, by name). */
    public synchronized List<String> fileNames() {
        List<String> names = new ArrayList<>();
        for (File f : files()) names.add(f.getName());
        return names;
    }

    /** Adds a generated file: a JPEG in PHOTO for *.JPG, else a small movie in MOVIE. */
    public synchronized File addFile(String name, boolean isLocked) throws IOException {
        return addFile("CARDV", name, isLocked);
    }

    /**
     * Same as addFile(name, isLocked), in the card folder top: "CARDV", or "NOVATEK" for the folder
     * older firmware wrote (A:\NOVATEK\MOVIE\x.MP4), which the card holds only once a file is added there.
     */
    public synchronized File addFile(String top, String name, boolean isLocked) throws IOException {
        boolean photo = name.toUpperCase(Locale.ROOT).endsWith(".JPG");
        File f = new File(root, top + "/" + (photo ? "PHOTO/" : "MOVIE/") + name);
        f.getParentFile().mkdirs();
        if (photo) {
            writeJpeg(f, 320, 240, name.hashCode());
            resolution.put(name, "320x240");
        } else {
            writeMovie(f, 16 * 1024);
            resolution.put(name, MOVIE_SIZES[movieSizeIndex()][0]);
        }
        LocalDateTime t = parseName(name);
        f.setLastModified((t != null ? t : now()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        if (isLocked) locked.add(name);
        return f;
    }

    public synchronized boolean isRecording() { return recording; }

    public synchronized int mode() { return mode; }

    private synchronized int freePhotoCount() { return card == CARD_REMOVED ? 0 : freePics; }

    public synchronized void setBattery(int level) { battery = level; }

    /** The recording seconds the card has room for (2009 answers what is left of them). */
    public synchronized void setRecordSeconds(int seconds) { maxRecSec = seconds; }

    /** Current value of a setting (as 3014 reports it), or null when the camera has none. */
    public synchronized String setting(int cmd) { return cmd == 2016 ? (recording ? "1" : "0") : cmd == 3001 ? String.valueOf(mode) : settings.get(cmd); }

    /** Every command received, in order, as "NNNN" plus its other parameters, e.g. "2001&par=1". */
    public List<String> commands() { return new ArrayList<>(commandLog); }

    public int count(int cmd) {
        int n = 0;
        for (String c : commandLog) if (c.equals(String.valueOf(cmd)) || c.startsWith(cmd + "&") || c.startsWith(cmd + " ")) n++;
        return n;
    }

    public void clearCommands() { commandLog.clear(); }

    /** Sends card files (not command replies or thumbnails) at about this many bytes a second; 0 = full speed. */
    public void setFileSpeed(int bytesPerSecond) { fileBytesPerSecond = bytesPerSecond; }

    /** Waits until at least n notify clients are connected; false on timeout. */
    public boolean awaitNotifyClients(int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (notifyClients.size() < n) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    // ---------------------------------------------------------------- events "outside the app"

    /** The camera's own record button: toggles recording and pushes "1"/"2". Returns 0 or an error status. */
    public synchronized int pressRecordButton() {
        if (recording) {
            stopRecording(true);
            notifyEvent(EV_REC_STOPPED);
            return OK;
        }
        int st = canRecord();
        if (st != OK) return st;
        mode = 1;
        startRecording();
        notifyEvent(EV_REC_STARTED);
        return OK;
    }

    /** Pulls the card: recording is lost, files are gone from view; pushes "10". */
    public synchronized void removeCard() {
        if (recording) stopRecording(false);
        card = CARD_REMOVED;
        notifyEvent(EV_CARD_REMOVED);
    }

    /** Puts the card back; pushes "9". */
    public synchronized void insertCard() {
        card = CARD_INSERTED;
        notifyEvent(EV_CARD_INSERTED);
    }

    /** Fills the card: no photo or record time left, recording stops (file kept); pushes "-11". */
    public synchronized void fillCard() {
        if (recording) stopRecording(true);
        freePics = 0;
        maxRecSec = 0;
        notifyEvent(EV_CARD_FULL);
    }

    /** Power key: stops recording (file kept), pushes "6" and drops the notify connections. */
    public synchronized void powerOff() {
        if (recording) stopRecording(true);
        notifyEvent(EV_POWER_OFF);
        for (Socket s : notifyClients) closeQuietly(s);
        notifyClients.clear();
    }

    /** Pushes one notify message (Cmd 3020, Status code) to every connected notify client. */
    public void notifyEvent(String code) {
        byte[] msg = (XML + "<Function>\n<Cmd>3020</Cmd>\n<Status>" + code + "</Status>\n</Function>\n")
                .getBytes(StandardCharsets.UTF_8);
        for (Socket s : notifyClients) {
            try {
                OutputStream out = s.getOutputStream();
                out.write(msg);
                out.flush();
            } catch (IOException e) {
                notifyClients.remove(s);
                closeQuietly(s);
            }
        }
    }

    // ---------------------------------------------------------------- state helpers

    private LocalDateTime now() { return clockBase.plusNanos(System.nanoTime() - clockSetNanos).withNano(0); }

    private int elapsed() { return recording ? (int) ((System.nanoTime() - recStartNanos) / 1_000_000_000L) : 0; }

    private int remainingRecSec() { return card == CARD_REMOVED ? 0 : Math.max(0, maxRecSec - elapsed()); }

    private int cardState() {
        if (card == CARD_REMOVED) return CARD_REMOVED;
        return freePics <= 0 || remainingRecSec() <= 0 ? CARD_IS_FULL : CARD_INSERTED;
    }

    private int canRecord() {
        int c = cardState();
        return c == CARD_REMOVED ? NO_CARD : c == CARD_IS_FULL ? CARD_FULL : OK;
    }

    private int movieSizeIndex() {
        try {
            int i = Integer.parseInt(settings.getOrDefault(2002, "0"));
            return i >= 0 && i < MOVIE_SIZES.length ? i : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void startRecording() {
        recording = true;
        recStartNanos = System.nanoTime();
    }

    private void stopRecording(boolean keepFile) {
        int secs = elapsed();
        LocalDateTime started = now().minusSeconds(secs);
        recording = false;
        maxRecSec = Math.max(0, maxRecSec - secs);
        if (!keepFile) return;
        try {
            File f = newFile("MOVIE", "MP4", started);
            writeMovie(f, 16 * 1024 + Math.min(secs, 240) * 1024);
            resolution.put(f.getName(), MOVIE_SIZES[movieSizeIndex()][0]);
            f.setLastModified(started.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File newFile(String dir, String ext, LocalDateTime t) {
        File f;
        do {
            f = new File(root, "CARDV/" + dir + "/" + t.format(NAME_FMT) + String.format("_%03d.", seq++) + ext);
        } while (f.exists());
        return f;
    }

    /** Takes a photo into PHOTO (1001, 2017); returns the reply body or null when it could not. */
    private String capture(int cmd) throws IOException {
        LocalDateTime t = now();
        File f = newFile("PHOTO", "JPG", t);
        writeJpeg(f, 320, 240, f.getName().hashCode());
        f.setLastModified(t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        resolution.put(f.getName(), "320x240");
        freePics--;
        return "<Cmd>" + cmd + "</Cmd><Status>0</Status><File><NAME>" + f.getName() + "</NAME><FPATH>" + fpath(f)
                + "</FPATH></File><FREEPICNUM>" + freePics + "</FREEPICNUM>";
    }

    private List<File> files() {
        List<File> all = new ArrayList<>();
        if (card == CARD_REMOVED) return all;
        for (String top : new String[]{"CARDV", "NOVATEK"}) {
            for (String d : new String[]{"MOVIE", "PHOTO"}) {
                File[] fs = new File(root, top + "/" + d).listFiles();
                if (fs == null) continue;
                List<File> l = new ArrayList<>(List.of(fs));
                Collections.sort(l);
                all.addAll(l);
            }
        }
        return all;
    }

    private String fpath(File f) {
        return "A:\\" + f.getParentFile().getParentFile().getName() + "\\" + f.getParentFile().getName() + "\\" + f.getName();
    }

    /**
     * Maps "A:\CARDV\MOVIE\x.MP4", "/CARDV/MOVIE/x.MP4" or a full URL to the file under the folder;
     * likewise NOVATEK paths, whose folder names match in any case ("/Novatek/Movie/x.MP4").
     */
    private File resolve(String path) {
        if (path == null) return null;
        String p = path.replace('\\', '/');
        int i = p.toUpperCase(Locale.ROOT).indexOf("CARDV/");
        if (i < 0 && p.toUpperCase(Locale.ROOT).contains("NOVATEK/")) {
            i = p.toUpperCase(Locale.ROOT).indexOf("NOVATEK/");
            int name = p.lastIndexOf('/') + 1;
            p = p.substring(0, name).toUpperCase(Locale.ROOT) + p.substring(name);
        }
        if (i < 0 || p.contains("..")) return null;
        File f = new File(root, p.substring(i));
        return f.isFile() && card != CARD_REMOVED ? f : null;
    }

    // ---------------------------------------------------------------- commands

    private synchronized String command(int cmd, String par, String str, String path) throws IOException {
        switch (cmd) {
            case 1001:
                if (card == CARD_REMOVED) return status(cmd, NO_CARD);
                if (cardState() == CARD_IS_FULL) return status(cmd, CARD_FULL);
                if (mode != 0) return status(cmd, FAIL);
                return fn(capture(cmd));
            case 2017:
                if (!recording) return status(cmd, FAIL);
                if (freePics <= 0) return status(cmd, CARD_FULL);
                return fn(capture(cmd));
            case 1002: case 2002: case 2003: case 2007: case 3028:
                if (par == null) return value(cmd, settings.get(cmd));
                String[] opts = menu.get(cmd);
                if (!isInt(par) || Integer.parseInt(par) < 0 || Integer.parseInt(par) >= opts.length - 1
                        || (cmd == 3028 && !settings.containsKey(3028))) return status(cmd, FAIL);
                settings.put(cmd, String.valueOf(Integer.parseInt(par)));
                return status(cmd, OK);
            case 1003: return value(cmd, String.valueOf(freePhotoCount()));
            case 2001:
                if ("0".equals(par)) {
                    if (recording) stopRecording(true);
                    return status(cmd, OK);
                }
                if (!"1".equals(par)) return status(cmd, FAIL);
                if (recording) return status(cmd, OK);
                if (canRecord() != OK) return status(cmd, canRecord());
                if (mode != 1) return status(cmd, FAIL);
                startRecording();
                return status(cmd, OK);
            case 2009: return value(cmd, String.valueOf(remainingRecSec()));
            case 2016: return value(cmd, String.valueOf(elapsed()));
            case 2019:
                // The live-view links are fixed loopback addresses, and nothing in this stub
                // listens on them, unlike the camera, which streams its live view at the links its
                // 2019 reply gives.
                return fn("<Cmd>2019</Cmd><Status>0</Status><MovieLiveViewLink>rtsp://127.0.0.1/xxx.mov</MovieLiveViewLink>"
                        + "<PhotoLiveViewLink>http://127.0.0.1:8192</PhotoLiveViewLink>");
            case 3001:
                if (!isInt(par) || Integer.parseInt(par) < 0 || Integer.parseInt(par) > 2) return status(cmd, FAIL);
                mode = Integer.parseInt(par);
                if (mode != 1 && recording) stopRecording(true);
                return status(cmd, OK);
            case 3005: case 3006:
                try {
                    String[] a = str.trim().split(cmd == 3005 ? "-" : ":");
                    int x = Integer.parseInt(a[0]), y = Integer.parseInt(a[1]), z = Integer.parseInt(a[2]);
                    LocalDateTime cur = now();
                    clockBase = cmd == 3005 ? LocalDateTime.of(LocalDate.of(x, y, z), cur.toLocalTime())
                            : LocalDateTime.of(cur.toLocalDate(), LocalTime.of(x, y, z));
                    clockSetNanos = System.nanoTime();
                    return status(cmd, OK);
                } catch (RuntimeException e) {
                    return status(cmd, FAIL);
                }
            case 3014: {
                StringBuilder b = new StringBuilder();
                for (int c : SETTING_ORDER) {
                    String v = setting(c);
                    if (v != null) b.append("<Cmd>").append(c).append("</Cmd><Status>").append(v).append("</Status>");
                }
                return fn(b.toString());
            }
            case 3015: {
                StringBuilder b = new StringBuilder(XML + "<LIST><ALLFile>");
                for (File f : files()) {
                    LocalDateTime t = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(f.lastModified()), ZoneId.systemDefault());
                    b.append("<File><NAME>").append(f.getName()).append("</NAME><FPATH>").append(fpath(f))
                            .append("</FPATH><SIZE>").append(f.length()).append("</SIZE><TIMECODE>").append(f.lastModified() / 1000)
                            .append("</TIMECODE><TIME>").append(t.format(TIME_FMT)).append("</TIME><ATTR>")
                            .append(locked.contains(f.getName()) ? 33 : 32).append("</ATTR></File>");
                }
                return b.append("</ALLFile></LIST>").toString();
            }
            case 3016: case 9983: return status(cmd, OK);
            case 3019: return value(cmd, String.valueOf(battery));
            case 3024: return value(cmd, String.valueOf(cardState()));
            case 3030: {
                StringBuilder b = new StringBuilder(XML + "<LIST>");
                for (int i = 0; i < MOVIE_SIZES.length; i++) {
                    b.append("<Item><Index>").append(i).append("</Index><Size>").append(MOVIE_SIZES[i][0])
                            .append("</Size><FrameRate>").append(MOVIE_SIZES[i][1]).append("</FrameRate></Item>");
                }
                return b.append("</LIST>").toString();
            }
            case 3031: {
                StringBuilder b = new StringBuilder(XML + "<LIST>");
                for (Map.Entry<Integer, String[]> e : menu.entrySet()) {
                    if (!settings.containsKey(e.getKey())) continue;
                    String[] o = e.getValue();
                    b.append("<Item><Cmd>").append(e.getKey()).append("</Cmd><Name>").append(o[0]).append("</Name><MenuList>");
                    for (int i = 1; i < o.length; i++) {
                        b.append("<Option><Index>").append(i - 1).append("</Index><Id>").append(o[i]).append("</Id></Option>");
                    }
                    b.append("</MenuList></Item>");
                }
                return b.append("</LIST>").toString();
            }
            case 4003: {
                if (card == CARD_REMOVED) return status(cmd, NO_CARD);
                File f = resolve(str != null ? str : path);
                if (f == null) return status(cmd, FAIL);
                if (locked.contains(f.getName())) return status(cmd, LOCKED);
                return status(cmd, f.delete() ? OK : FAIL);
            }
            case 4004:
                if (card == CARD_REMOVED) return status(cmd, NO_CARD);
                for (File f : files()) if (!locked.contains(f.getName())) f.delete();
                return status(cmd, OK);
            case 4005: {
                File f = resolve(path);
                if (f == null) return status(cmd, FAIL);
                return fn("<Cmd>4005</Cmd><Status>0</Status><String>" + resolution.getOrDefault(f.getName(), "") + "</String>");
            }
            case 9999: {
                String text = "FakeCamera loopback stand-in" + (str != null ? " " + str : "");
                return fn("<Cmd>9999</Cmd><Status>0</Status><String>"
                        + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "</String>");
            }
            default: return status(cmd, UNKNOWN);
        }
    }

    private static boolean isInt(String s) {
        if (s == null) return false;
        try { Integer.parseInt(s.trim()); return true; } catch (NumberFormatException e) { return false; }
    }

    private static String fn(String body) { return XML + "<Function>" + body + "</Function>"; }

    private static String status(int cmd, int st) { return fn("<Cmd>" + cmd + "</Cmd><Status>" + st + "</Status>"); }

    private static String value(int cmd, String v) {
        return v == null ? status(cmd, UNKNOWN) : fn("<Cmd>" + cmd + "</Cmd><Status>0</Status><Value>" + v + "</Value>");
    }

    // ---------------------------------------------------------------- HTTP

    private void acceptLoop(ServerSocket server, boolean isNotify) {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                if (isNotify) {
                    notifyClients.add(s);
                    pool.execute(() -> drain(s));
                } else {
                    pool.execute(() -> serve(s));
                }
            } catch (Exception e) {
                return; // closed by stop()
            }
        }
    }

    /** Reads and discards what a notify client sends (heartbeats), dropping it on end of stream. */
    private void drain(Socket s) {
        try (InputStream in = s.getInputStream()) {
            byte[] buf = new byte[512];
            while (in.read(buf) >= 0) { /* ignored */ }
        } catch (IOException ignored) {
        }
        notifyClients.remove(s);
        closeQuietly(s);
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(15000);
            InputStream in = sock.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0], target = parts.length > 1 ? parts[1] : "/";
            int q = target.indexOf('?');
            String path = decode(q < 0 ? target : target.substring(0, q));
            Map<String, String> params = new LinkedHashMap<>();
            if (q >= 0) {
                for (String kv : target.substring(q + 1).split("&")) {
                    int e = kv.indexOf('=');
                    if (e > 0) params.put(kv.substring(0, e), decode(kv.substring(e + 1)));
                    else if (!kv.isEmpty()) params.put(kv, "");
                }
            }
            OutputStream out = sock.getOutputStream();
            boolean head = "HEAD".equals(method);
            if (params.containsKey("cmd")) {
                int cmd;
                try { cmd = Integer.parseInt(params.get("cmd").trim()); } catch (NumberFormatException e) { cmd = -1; }
                StringBuilder log = new StringBuilder(String.valueOf(cmd));
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (!e.getKey().equals("cmd") && !e.getKey().equals("custom")) log.append('&').append(e.getKey()).append('=').append(e.getValue());
                }
                if (cmd == 4001 || cmd == 4005) log.append(' ').append(path);
                commandLog.add(log.toString());
                if (cmd == 4001) {
                    File f;
                    synchronized (this) { f = resolve(path); }
                    if (f == null) { respond(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), head, null); return; }
                    respond(out, 200, "image/jpeg", thumbnail(f), head, null);
                    return;
                }
                String body = command(cmd, params.get("par"), params.get("str"), path);
                respond(out, 200, "text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8), head, null);
                return;
            }
            File f;
            synchronized (this) { f = resolve(path); }
            if (f == null) { respond(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), head, null); return; }
            sendFile(out, f, headers.get("Range"), head);
        } catch (IOException ignored) {
        }
    }

    private void sendFile(OutputStream out, File f, String range, boolean head) throws IOException {
        long len = f.length(), from = 0, to = len - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            try {
                if (!r[0].isEmpty()) from = Long.parseLong(r[0].trim());
                if (r.length > 1 && !r[1].trim().isEmpty()) {
                    if (r[0].isEmpty()) from = Math.max(0, len - Long.parseLong(r[1].trim()));
                    else to = Math.min(len - 1, Long.parseLong(r[1].trim()));
                }
                partial = true;
            } catch (NumberFormatException ignored) {
            }
            if (partial && from >= len) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + len
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
        }
        byte[] data = new byte[(int) (to - from + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(from);
            raf.readFully(data);
        }
        String type = f.getName().toUpperCase(Locale.ROOT).endsWith(".JPG") ? "image/jpeg" : "video/mp4";
        int speed = fileBytesPerSecond;
        if (speed > 0 && !head) {
            sendSlowly(out, partial ? 206 : 200, type, data, partial ? "Content-Range: bytes " + from + "-" + to + "/" + len : null, speed);
            return;
        }
        respond(out, partial ? 206 : 200, type, data, head, partial ? "Content-Range: bytes " + from + "-" + to + "/" + len : null);
    }

    /** Headers at once, then the body in pieces of a tenth of the speed, one every 100 ms. */
    private static void sendSlowly(OutputStream out, int code, String type, byte[] body, String extra, int speed) throws IOException {
        respond(out, code, type, body, true, extra);
        int piece = Math.max(1, speed / 10);
        for (int off = 0; off < body.length; off += piece) {
            out.write(body, off, Math.min(piece, body.length - off));
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    private static void respond(OutputStream out, int code, String type, byte[] body, boolean head, String extra) throws IOException {
        String reason = code == 200 ? "OK" : code == 206 ? "Partial Content" : "Not Found";
        String h = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nAccept-Ranges: bytes\r\n" + (extra != null ? extra + "\r\n" : "") + "Connection: close\r\n\r\n";
        out.write(h.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        return c < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // stray '%': taken as written
        }
    }

    // ---------------------------------------------------------------- generated files

    private static void writeJpeg(File f, int w, int h, int seed) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color a = new Color(seed & 0xFFFFFF), b = new Color(~seed & 0xFFFFFF);
        g.setPaint(new GradientPaint(0, 0, a, w, h, b));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(w / 8, h * 2 / 3, w * 3 / 4, h / 12);
        g.dispose();
        if (!ImageIO.write(img, "jpg", f)) throw new IOException("no JPEG writer");
    }

    /**
     * Writes only a 24-byte ftyp header followed by filler bytes derived from the name, with no
     * video in it, so players cannot show these files, unlike the camera's recordings, which hold
     * real video.
     */
    private static void writeMovie(File f, int size) throws IOException {
        byte[] d = new byte[size];
        byte[] ftyp = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, d, 0, ftyp.length);
        for (int i = ftyp.length; i < size; i++) d[i] = (byte) (i * 31 + f.getName().hashCode());
        Files.write(f.toPath(), d);
    }

    /** A 160x120 JPEG: the photo scaled down, or a picture made from the movie's name. */
    private static byte[] thumbnail(File f) throws IOException {
        BufferedImage t = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = t.createGraphics();
        BufferedImage src = f.getName().toUpperCase(Locale.ROOT).endsWith(".JPG") ? ImageIO.read(f) : null;
        if (src != null) {
            g.drawImage(src, 0, 0, 160, 120, null);
        } else {
            int seed = f.getName().hashCode();
            g.setPaint(new GradientPaint(0, 0, new Color(seed & 0xFFFFFF), 160, 120, Color.BLACK));
            g.fillRect(0, 0, 160, 120);
        }
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(t, "jpg", b);
        return b.toByteArray();
    }

    private static LocalDateTime parseName(String name) {
        try {
            return LocalDateTime.parse(name.substring(0, 16), NAME_FMT);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
