// Stands in for the aquarium-light controller device (the Wi-Fi LED controller the app talks to
// on TCP port 8080, and its Wi-Fi module's config page on port 80) in runs and tests.
// It is NOT the device's firmware: it speaks only the 20-byte F1 ... F3 frames that the app's own
// code reads and writes and answers them from its own state.
// Plain Java (java.net only, no Android classes); several instances can run at once, each on its
// own loopback address (127.0.0.23, 127.0.0.24, ...).
package lightcontroller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class LightController implements AutoCloseable {
    public static final int FRAME_LENGTH = 20, MAX_ENTRIES = 24;
    public static final byte HEAD = (byte) 0xF1, TAIL = (byte) 0xF3, RET_OK = (byte) 0xF5, RET_NG = (byte) 0xF6;
    private static final int SET = 0xFA, ASK = 0xFC;

    private final InetAddress address;
    private final int controlPort, httpPort;
    private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();
    private final List<Thread> acceptors = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<byte[]> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger acceptedCount = new AtomicInteger(), httpRequestCount = new AtomicInteger();
    private volatile int unknownCount;
    private volatile String lastHttpRequest;

    // Device state; guarded by "this".
    private final int[] levels = new int[6];
    private final byte[][] entries = new byte[MAX_ENTRIES][8]; // hh mm c1..c6
    private int entryCount;
    private final byte[][] effects = {null, {1, 0, 1, 0, 0, 0, 0, 0}, {2, 0, 2, 0, 0, 0, 0, 0}};
    private int previewMinutes = -1;                           // last E4 FA 00 01 hh mm, -1 = none
    private boolean on = true, threeChannel;
    private int mode, version7 = 1, version8, model9 = 0x12, model10 = 0x3C, mac16 = 0xA0, mac17;
    private int clockHour = -1, clockMinute;                   // -1 = follow this machine's clock

    /** Device on loopbackAddress, port 8080, config page on port 80. */
    public LightController(String loopbackAddress) throws IOException { this(loopbackAddress, 8080, 80); }

    /** httpPort 0 leaves the config page out. */
    public LightController(String loopbackAddress, int controlPort, int httpPort) throws IOException {
        address = InetAddress.getByName(loopbackAddress);
        if (!address.isLoopbackAddress()) throw new IllegalArgumentException("not loopback: " + loopbackAddress);
        this.controlPort = controlPort;
        this.httpPort = httpPort;
        mac17 = address.getAddress()[3] & 0xFF; // MAC tail A0 xx, xx = last octet of the address
    }

    // ---- settings (each returns this) ----
    public synchronized LightController setMac(int byte16, int byte17) { mac16 = byte16; mac17 = byte17; return this; }
    /** Status byte 4: 0 auto, 1 manual, 2 lightning, 3 cloudy, 4/5 their previews, 8 off, 0x10 timer preview. */
    public synchronized LightController setMode(int byte4) { mode = byte4; return this; }
    public synchronized LightController setOn(boolean on) { this.on = on; return this; }
    public synchronized LightController setVersion(int byte7, int byte8) { version7 = byte7; version8 = byte8; return this; }
    /** Model pair, bytes 9 and 10: 1F 0A a018-3, 12 3C a018-6 (default), 1E 3C k003-6. */
    public synchronized LightController setModel(int byte9, int byte10) {
        if (byte9 == 20) throw new IllegalArgumentException("byte 9 = 20 makes the app drop the device");
        model9 = byte9; model10 = byte10; return this;
    }
    /** Status byte 11 = 3 (three channels) when true, 6 otherwise. */
    public synchronized LightController setThreeChannel(boolean three) { threeChannel = three; return this; }
    /** Pins the clock the E3 reply reports; without it the reply carries this machine's time. */
    public synchronized LightController setClock(int hour, int minute) { clockHour = hour; clockMinute = minute; return this; }
    public synchronized LightController setLevels(int... six) { for (int i = 0; i < 6; i++) levels[i] = six[i]; return this; }

    // ---- state and records, for tests ----
    public synchronized int[] levels() { return levels.clone(); }
    public synchronized int entryCount() { return entryCount; }
    /** Entry k (1-based) as {hh, mm, c1..c6}. */
    public synchronized int[] entry(int k) { return unsigned(entries[k - 1]); }
    /** Effect 1 (lightning) or 2 (cloudy) as frame bytes 3..10: type auto n sh sm eh em level. */
    public synchronized int[] effect(int type) { return unsigned(effects[type]); }
    public synchronized int previewMinutes() { return previewMinutes; }
    public synchronized boolean isOn() { return on; }
    /** Every frame received on the control port, in arrival order (a snapshot list). */
    public List<byte[]> received() { return new ArrayList<>(received); }
    public void clearReceived() { received.clear(); }
    /** Frames answered as unknown (with F6). */
    public int unknownCount() { return unknownCount; }
    /** Connections accepted on the control port so far; open ones right now. */
    public int acceptedCount() { return acceptedCount.get(); }
    public int openConnections() { return clients.size(); }
    /** Text (ISO-8859-1) of the last request received on the config page, null before any. */
    public String lastHttpRequest() { return lastHttpRequest; }
    public int httpRequestCount() { return httpRequestCount.get(); }
    public String address() { return address.getHostAddress(); }

    // ---- life cycle ----
    public void start() throws IOException {
        try {
            listen(controlPort, this::serveFrames, "control");
            if (httpPort > 0) listen(httpPort, this::serveHttp, "http");
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public void stop() {
        for (ServerSocket s : servers) closeQuietly(s);
        servers.clear();
        // A listener closed while its thread waits in accept() frees the port only when that
        // thread wakes, so wait for it: the address can then be bound again at once.
        for (Thread t : acceptors) {
            try { t.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        acceptors.clear();
        for (Socket s : clients) closeQuietly(s);
    }

    @Override public void close() { stop(); }

    /** Writes bytes (e.g. a frame) from the device side to every open control connection; returns how many got it. */
    public int push(byte[] bytes) {
        int n = 0;
        for (Socket s : clients) if (write(s, bytes)) n++;
        return n;
    }

    /** F1, the given bytes padded with zeros to 18, F3 (as DeviceProtocol.wrapPacket builds it). */
    public static byte[] frame(int... body) {
        byte[] f = new byte[FRAME_LENGTH];
        f[0] = HEAD;
        for (int i = 0; i < body.length && i < 18; i++) f[1 + i] = (byte) body[i];
        f[19] = TAIL;
        return f;
    }

    private void listen(int port, Consumer<Socket> handler, String name) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port), 50);
        servers.add(server);
        acceptors.add(daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> handler.accept(s), "lc-" + address() + "-" + name + "-conn");
                } catch (IOException e) {
                    return; // closed by stop()
                }
            }
        }, "lc-" + address() + "-" + name));
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Control port: splits the byte stream into F1 ... F3 frames (back to back or split across reads). */
    private void serveFrames(Socket s) {
        clients.add(s);
        acceptedCount.incrementAndGet();
        try (s) {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[1024];
            int have = 0;
            for (int n; (n = in.read(buf, have, buf.length - have)) > 0; ) {
                have += n;
                int p = 0;
                while (have - p > 0 && (buf[p] != HEAD || have - p >= FRAME_LENGTH)) {
                    if (buf[p] != HEAD || buf[p + 19] != TAIL) { p++; continue; } // resync on stray bytes
                    byte[] f = Arrays.copyOfRange(buf, p, p + FRAME_LENGTH);
                    p += FRAME_LENGTH;
                    received.add(f);
                    write(s, answer(f));
                }
                System.arraycopy(buf, p, buf, 0, have - p);
                have -= p;
            }
        } catch (IOException e) { /* peer went away or stop() */ } finally {
            clients.remove(s);
        }
    }

    /**
     * The reply to one frame, from the state. Frames this stand-in does not know, including the
     * app's hidden commands (F1, 18 zero bytes, F3), are counted and answered with the single byte
     * F6 (RET_NG), so the app still sees the device alive. Stored commands with no data to report
     * (timer upload, preview time) get the single byte F5 (RET_OK).
     */
    synchronized byte[] answer(byte[] f) {
        int cmd = f[1] & 0xFF, kind = f[2] & 0xFF, a = f[3] & 0xFF;
        switch (cmd) {
            case 0xE1:
                if (kind == ASK) return status();
                break;
            case 0xE2:
                if (kind == SET) for (int i = 0; i < 6; i++) levels[i] = f[3 + i] & 0xFF;
                if (kind == SET || kind == ASK)
                    return frame(0xE2, ASK, levels[0], levels[1], levels[2], levels[3], levels[4], levels[5]);
                break;
            case 0xE3:
                LocalTime now = LocalTime.now();
                if (kind == ASK) return clockHour >= 0 ? frame(0xE3, ASK, 0, 0, 0, clockHour, clockMinute)
                        : frame(0xE3, ASK, 0, 0, 0, now.getHour(), now.getMinute());
                break;
            case 0xE4:
                if (kind == SET && a == 0 && f[4] == 1) {            // preview: 00 01 hh mm
                    previewMinutes = (f[5] & 0xFF) * 60 + (f[6] & 0xFF);
                    return new byte[] {RET_OK};
                }
                if (kind == SET && a >= 1 && a <= MAX_ENTRIES && f[4] == 1) { // entry idx 01 hh mm c1..c6 .. count
                    System.arraycopy(f, 5, entries[a - 1], 0, 8);
                    entryCount = Math.min(f[18] & 0xFF, MAX_ENTRIES);
                    return new byte[] {RET_OK};
                }
                if (kind == ASK && a == 0) {                         // summary, count at byte 18
                    byte[] r = frame(0xE4, ASK);
                    r[18] = (byte) entryCount;
                    return r;
                }
                if (kind == ASK && a <= MAX_ENTRIES) {               // entry a, laid out like the upload
                    byte[] r = frame(0xE4, ASK, a, 1);
                    System.arraycopy(entries[a - 1], 0, r, 5, 8);
                    r[18] = (byte) entryCount;
                    return r;
                }
                break;
            case 0xE5:
                if ((kind == SET || kind == ASK) && (a == 1 || a == 2)) { // type auto n sh sm eh em level
                    if (kind == SET) System.arraycopy(f, 3, effects[a], 0, 8);
                    byte[] r = frame(0xE5, ASK);
                    System.arraycopy(effects[a], 0, r, 3, 8);
                    return r;
                }
                break;
            default:
                break;
        }
        unknownCount++;
        return new byte[] {RET_NG};
    }

    private byte[] status() {
        // bytes 3-9 device ID: 3 fixed 01, 4 mode, 5-6 zero, 7-8 version, 9-10 model pair
        return frame(0xE1, ASK, 0x01, mode, 0, 0, version7, version8, model9, model10,
                threeChannel ? 3 : 6, 0, on ? 1 : 0, 0, 0, mac16, mac17);
    }

    /** Config page: records the request text and answers a small HTTP 200 page. */
    private void serveHttp(Socket s) {
        try (s) {
            s.setSoTimeout(3000);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream req = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    req.write(buf, 0, n);
                    if (complete(req.toString(StandardCharsets.ISO_8859_1))) s.setSoTimeout(200); // take trailing bytes, then answer
                }
            } catch (SocketTimeoutException e) { /* the client waits for the answer */ }
            if (req.size() == 0) return;
            lastHttpRequest = req.toString(StandardCharsets.ISO_8859_1);
            httpRequestCount.incrementAndGet();
            String body = "<html><body>Settings saved</body></html>";
            String reply = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length()
                    + "\r\nConnection: close\r\n\r\n" + body;
            s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().flush();
        } catch (IOException e) { /* the app closes right after writing: nothing to answer then */ }
    }

    private static boolean complete(String text) {
        int end = text.indexOf("\r\n\r\n");
        if (end < 0) return false;
        int length = 0;
        for (String line : text.substring(0, end).split("\r\n"))
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                try { length = Integer.parseInt(line.substring(15).trim()); } catch (NumberFormatException e) { length = 0; }
            }
        return text.length() >= end + 4 + length;
    }

    private static boolean write(Socket s, byte[] bytes) {
        synchronized (s) { // replies and push() share the stream
            try { s.getOutputStream().write(bytes); s.getOutputStream().flush(); return true; } catch (IOException e) { return false; }
        }
    }

    private static int[] unsigned(byte[] b) { int[] r = new int[b.length]; for (int i = 0; i < b.length; i++) r[i] = b[i] & 0xFF; return r; }

    private static void closeQuietly(AutoCloseable c) { try { c.close(); } catch (Exception e) { /* already closed */ } }
}
