/*
 * Finds devices on the local IPv4 network and talks to them over TCP on the port in port.
 * scanThread sweeps the gateway's /24 subnet. For each new host it calls sendIdToHost, which
 * writes a 20-byte request and hands the socket to readMacResponse; that method checks the reply
 * and posts a device map to connectAcitivity.messageHandler. connectThread only probes
 * deviceAddress and reports the result. tcpThread opens the persistent PritaVo.socket and starts
 * readThread. sendThread polls DeviceRegistry slots and relays queued packets. The threads share
 * the static fields here and DeviceRegistry's arrays, and the reader threads pass received bytes
 * to messageHandler.
 */
package com.pritavo.mainController;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

/** 连接处理 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.CUPCAKE) public class ConnectionManager {
    /**
     * Bytes that sendThread writes to slot targetIndex once pendingSend is set.
     */
    public static byte[] sendBuffer;
    public static Context appContext;
    /**
     * sendThread reassigns this and printStream on every write, so they always point at the socket
     * used last.
     */
    public static OutputStream outStream;
    public static PrintStream printStream;
    /** 指向的地址 */
    public static InetAddress deviceAddress = null;
    /** 指向的设备 */
    public static String peerAddressText = "";
    /**
     * While this is set, sendThread stays in its inner loop, where it broadcasts or sleeps instead
     * of polling slots.
     */
    public static volatile boolean sendingEnabled = false;// 是否允许发送数据包
    /**
     * The loop condition of scanThread; scanThread clears it itself after five full sweeps, and
     * clearing it from elsewhere ends the sweep early.
     */
    public static volatile boolean scanning = true;
    public static volatile boolean active = true;
    public static volatile boolean pollEnabled = true;
    public static volatile boolean relayEnabled = true;
    public static volatile boolean sendEnabled = true;
    /**
     * Per-slot flags: during a broadcast only slots marked true, other than PritaVo.ipPosition,
     * receive PritaVo.lastPacket.
     */
    public static boolean sentAway[] = new boolean[50];
    /** 当前的索引 */
    public static int currentIndex = 0;
    public static int counter = 0;
    /** The device's own access point; the system property pritavo.ap sets another address. */
    public static String apAddress = System.getProperty("pritavo.ap", "192.168.0.99");
    /** 端口号 */
    public static int port = 8080;
    /**
     * When set while PritaVo.controlMode is 2, sendThread relays PritaVo.lastPacket to each marked
     * slot once and then clears this flag.
     */
    public static boolean broadcasting = false;
    /** 是否可见 */
    public static boolean visible = true;
    public static boolean paused = true;
    /**
     * Set by connectThread to the outcome of its last probe.
     */
    public static boolean connected = false;
    /** 是否准备好发送，用于发送设备控制的命令 */
    public static boolean pendingSend = false;
    /**
     * DeviceRegistry slot whose address receives sendBuffer.
     */
    public static int targetIndex = 0;
    public static boolean ready = false;
    /**
     * Set to 1 by tcpThread when it finishes, whether or not the connect worked, and by readThread
     * after each non-empty read.
     */
    public static int dataReceived = 0;
    /**
     * These tables have 50 rows, one per DeviceRegistry slot.
     */
    public static int[][] flashIndex = new int[50][4];
    public static byte[][] deviceVersions = new byte[50][4];
    public static int[][] flashTiming = new int[50][7];
    InetSocketAddress targetAddress;
    /**
     * Both connectThread and scanThread assign this field, so each overwrites the other's socket.
     */
    Socket connectSocket;
    Socket hostSocket;
    /** 与需要发送的地址相对应 */
    Socket peerSocket;
    InetSocketAddress connectAddress;
    InetSocketAddress peerAddress;
    /**
     * Once a slot's count reaches 5, sendThread stops sending ID requests to it.
     */
    public int sendAttempts[] = new int[50];// 已经发送ID的次数
    /** 尝试连接 */
    public Thread connectThread = new Thread() {
        // Makes up to five connect attempts, each with a 1 s timeout followed by a 200 ms sleep,
        // so failure takes about 6 s at most. The socket is closed right after a success, so this
        // only tests whether the device is reachable.
        @Override
        public void run() {
            connected = false;
            connectSocket = new Socket();
            connectAddress = new InetSocketAddress(deviceAddress, port);
            int attempts = 0;
            while (!connectSocket.isConnected() && attempts < 5) {
                try {
                    connectSocket.connect(connectAddress, 1000);// 尝试连接
                } catch (IOException e) {
                    e.printStackTrace();
                    connectSocket = new Socket(); // a failed connect closes the socket: retry on a new one
                }
                attempts++;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // After five failures isConnected() is still false on the last fresh socket, which
            // leads to the 0x65 branch.
            if (connectSocket.isConnected()) {
                Log.d("arcacitivity", "trySocket.isConnected");
                connected = true;
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("video", 0x66);// 102：成功连接设备
                msg.setData(bundle);
                connectAcitivity.messageHandler.sendMessage(msg);//发送102
                // Input and output are shut down before close, so the device sees an orderly end
                // of the stream.
                try {
                    connectSocket.shutdownInput();
                    connectSocket.shutdownOutput();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    connectSocket.close();//关闭连接
                    Thread.sleep(50);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (connectSocket.isClosed()) {
                    Log.d("arcacitivity", "trySocket.isConnected");
                }
            } else {
                connected = false;
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("video", 0x65);// 内容是0x65：连接失败
                msg.setData(bundle);
                connectAcitivity.messageHandler.sendMessage(msg);
            }
        }
    };
    /**
     * Opens the long-lived link in PritaVo.socket and sets up its writer and streams, then sends
     * three two-byte commands 200 ms apart through PritaVo.deviceProtocol.
     */
    public Thread tcpThread = new Thread() {
        @Override
        public void run() {
            Log.d("Thread", "_connectTCP");
            try {
                PritaVo.socket = new Socket(deviceAddress, port);
                PritaVo.outStream = PritaVo.socket.getOutputStream();
                PritaVo.writer = new PrintWriter(PritaVo.outStream, true);
                PritaVo.printStream = new PrintStream(PritaVo.outStream);
                if (PritaVo.socket.isConnected()) {
                    Log.d("sosictcp", "socketTCP---isConnected");
                }
                // readThread reads PritaVo.socket, so it has to start only after that socket is
                // assigned above.
                if (!readThread.isAlive())
                    readThread.start();
                // The three commands go out in this order, with 200 ms pauses in between.
                byte cmd1[] = {-29, -4};
                PritaVo.deviceProtocol.sendPacket(cmd1);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                byte cmd2[] = {-31, -4};
                PritaVo.deviceProtocol.sendPacket(cmd2);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                byte cmd3[] = {-30, -4};
                PritaVo.deviceProtocol.sendPacket(cmd3);

            } catch (Exception e) {
                Log.d("sosictcp", "socketTCP---isConnected failed");
            }
            dataReceived = 1;
        }
    };
    /** 扫描一遍网络中的设备 */
    public Thread scanThread = new Thread() {
        // Counts completed sweeps of hosts 1 to 254. Progress is round * 254 + i, so round 2 with
        // host 100 gives 608.
        int round = 0;

        @Override
        public void run() {
            // The gateway address is split on dots; a result with fewer than three parts throws
            // and ends the scan.
            String ip = connectAcitivity.scanner.getGatewayIp(appContext);
            String[] octets = ip.split("\\.");
            ip = octets[0] + "." + octets[1] + "." + octets[2] + ".1";
            for (int i = 1; scanning; ) {
                int newHost = 1;
                // The access point at apAddress is asked again at hosts 1 and 10, which is twice
                // in each round.
                if (i == 1 || i == 10) {
                    sendIdToHost(apAddress, false);
                    Log.d("2016316", "sendid(" + apAddress + ")");
                }
                connectAcitivity.progressBar.setProgress(round * 254 + i);
                // The last host of the fifth round gives 4 * 254 + 254 = 1270, which resets the
                // bar.
                if (connectAcitivity.progressBar.getProgress() == 254 * 5) {
                    connectAcitivity.progressBar.setProgress(0);
                }
                String hostIp = octets[0] + "." + octets[1] + "." + octets[2] + "." + i;
                // Hosts already in deviceList are skipped, so each device is listed at most once
                // per IP.
                for (int index = 0; index < connectAcitivity.deviceList.size(); index++) {
                    if (connectAcitivity.deviceList.get(index).get("deviceIP").equals(hostIp))
                        newHost = 0;
                }
                if (newHost != 0)//在设备中找不到即为新设备
                {
                    connectSocket = new Socket();
                    connectAddress = new InetSocketAddress(hostIp, port);
                    Log.d("2016316", "connect" + hostIp);
                    try {
                        // An 80 ms timeout keeps each probe of an unused address short.
                        connectSocket.connect(connectAddress, 80);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Only hosts that accepted the probe get an ID request. sendIdToHost opens its
                    // own socket, so the probe socket is closed in either case.
                    if (connectSocket.isConnected())
                    {
                        sendIdToHost(hostIp, false);
                    }
                    try {
                        connectSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // After host 254 the sweep wraps to host 1 and counts a round; once round 5 is
                // reached, scanning is cleared and the loop ends at its next check.
                if (i == 254) {
                    round++;
                    i = 1;
                    if (round == 5) {
                        scanning = false;
                    }
                } else {
                    i++;
                }
            }

        }
    };
    /**
     * The outer loop flag of sendThread. It is cleared after the first ID request is written, so
     * the loop ends once that pass, including any inner sendingEnabled loop, has finished.
     */
    boolean pollRunning = true;
    /** 向设备发送ID请求，并转发待发送的数据 */
    public Thread sendThread = new Thread() {
        // Each pass does three things: an ID request to currentIndex if that slot has no name and
        // fewer than 5 attempts (otherwise it moves to the next slot); then any pending
        // sendBuffer, or a 500 ms sleep; then the sendingEnabled loop.
        @Override
        public void run() {
            Log.d("get", "2=" + sendAttempts[currentIndex]);
            int index = 0;
            while (pollRunning) {
                if (DeviceRegistry.deviceNames[currentIndex] == "" && sendAttempts[currentIndex] < 5) {
                    try {
                        String[] addr = DeviceRegistry.deviceAddresses[currentIndex].split("/");
                        try {
                            peerSocket = new Socket(addr[1], port);
                        } catch (Exception e) {
                            throw e; // no request this pass: the outer catch takes it
                        }
                        // The frame is 0xF1 (-15), an 18-byte body that starts 0xE1 0xFC (-31, -4)
                        // followed by 16 zeros, and 0xF3 (-13): 20 bytes, the same as the request
                        // in sendIdToHost.
                        byte[] body = new byte[18];
                        body[0] = -31;
                        body[1] = -4;
                        for (int n = 2; n < 18; n++) {
                            body[n] = 0;
                        }
                        byte[] head = {-15};
                        byte[] tail = {-13};
                        byte[] packet = new byte[head.length + body.length + tail.length];
                        System.arraycopy(head, 0, packet, 0, head.length);
                        System.arraycopy(body, 0, packet, head.length, body.length);
                        System.arraycopy(tail, 0, packet, head.length + body.length, tail.length);
                        try {
                            outStream = peerSocket.getOutputStream();
                        } catch (Exception e) {
                        }
                        Log.d("Thread", "send");
                        printStream = new PrintStream(outStream);
                        Log.d("senddata", "_sendIDTCP");
                        printStream.write(packet);
                        printStream.flush();
                        pollRunning = false;
                        // currentIndex moves on after the first attempt and again after the fifth.
                        // Counts 2 to 4 keep the same slot, wrapping to 0 past deviceCount - 1.
                        sendAttempts[currentIndex]++;
                        if (sendAttempts[currentIndex] > 4) {
                            if (currentIndex + 1 < DeviceRegistry.deviceCount) {
                                currentIndex++;
                            } else {
                                currentIndex = 0;
                            }
                        } else if (sendAttempts[currentIndex] == 1) {
                            if (currentIndex + 1 < DeviceRegistry.deviceCount) {
                                currentIndex++;
                            } else {
                                currentIndex = 0;
                            }
                        }
                        peerAddressText = peerSocket.getInetAddress().toString();
                        // peerReadThread reads peerSocket, so it is started only after peerSocket
                        // is set.
                        if (!peerReadThread.isAlive()) {
                            peerReadThread.start();
                        }
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (currentIndex + 1 < DeviceRegistry.deviceCount) {
                    currentIndex++;
                } else {
                    currentIndex = 0;
                }
                // The pending packet goes over a new socket with a 500 ms timeout. pendingSend is
                // cleared only after a successful write, so a failed send is tried again on the
                // next pass.
                if (pendingSend) {
                    Log.d("Thread", "_sendIDTCP3");
                    String[] addr = DeviceRegistry.deviceAddresses[targetIndex].split("/");
                    targetAddress = new InetSocketAddress(addr[1], port);
                    Socket peerSocket = new Socket(); // the reader's socket stays open
                    try {
                        peerSocket.connect(targetAddress, 500);
                        outStream = peerSocket.getOutputStream();
                        printStream = new PrintStream(outStream);
                        Log.d("senddata", "_sendIDTCP2");
                        printStream.write(sendBuffer);
                        printStream.flush();
                        pendingSend = false;
                        peerSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (sendingEnabled) {
                    Log.d("Thread", "_sendIDTCP4");
                    // Walks index from 0 to deviceCount - 1, one slot per iteration. For example,
                    // with deviceCount 3, ipPosition 1 and all slots marked, it sends to 0, skips
                    // 1, sends to 2, then resets the index and clears broadcasting.
                    if (broadcasting && PritaVo.controlMode == 2) {
                        if (index < DeviceRegistry.deviceCount) {
                            if (sentAway[index] && index != PritaVo.ipPosition) {
                                Log.d("Thread", "_sendIDTCP5");
                                String[] addr = DeviceRegistry.deviceAddresses[index].split("/");
                                peerAddress = new InetSocketAddress(addr[1], port);
                                try {
                                    Socket peerSocket = new Socket(); // the reader's socket stays open
                                    peerSocket.connect(peerAddress, 500);
                                    outStream = peerSocket.getOutputStream();
                                    printStream = new PrintStream(outStream);
                                    Log.d("senddata", "_sendIDTCP3");
                                    printStream.write(PritaVo.lastPacket);
                                    printStream.flush();
                                    index++;
                                    peerSocket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }
                            index++;
                            continue;
                        }
                        broadcasting = false;
                        index = 0;
                        continue;
                    }
                    // While broadcasting is set in any other mode, the flags are checked every 100
                    // ms.
                    if (broadcasting) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // With nothing to broadcast, the loop waits 3 s before checking sendingEnabled
                    // again.
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /** 读取设备返回的数据 */
    public Thread peerReadThread = new Thread() {
        InputStream inStream;

        // Every 200 ms this reads whatever available() reports on peerSocket. A zero count gives
        // an empty array, and nothing is posted; non-empty chunks go to messageHandler under
        // "msg".
        @Override
        public void run() {
            while (true) {
                try {
                    inStream = peerSocket.getInputStream();
                    byte[] buffer = new byte[inStream.available()];
                    inStream.read(buffer);
                    if (buffer.length > 0) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("msg", buffer);
                        msg.setData(bundle);
                        messageHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /** 读取TCP连接返回的数据 */
    public Thread readThread = new Thread() {
        // Same polling as peerReadThread but on PritaVo.socket. Chunks are posted only while
        // deviceAddress is set, and each posted chunk sets dataReceived.
        @Override
        public void run() {
            Log.d("so_cket", "_getTCP");
            while (true) {
                try {
                    PritaVo.inStream = PritaVo.socket.getInputStream();
                    byte[] buffer = new byte[PritaVo.inStream.available()];
                    PritaVo.inStream.read(buffer);
                    if (buffer.length > 0 && deviceAddress != null) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("msg", buffer);
                        msg.setData(bundle);
                        messageHandler.sendMessage(msg);
                        dataReceived = 1;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /** 处理接收到的数据 */
    Handler messageHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that built this object, so the
        // readers' bytes are handled there.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("get", "getMsgHandler");
            // Data is passed on only while PritaVo.alive is set and justTry is clear; a null buffer is
            // checked only when no device address is set.
            if (PritaVo.alive) {
                Bundle bundle = msg.getData();
                // The "msg" key is the one both reader threads use; other messages give null here.
                byte[] buffer = bundle.getByteArray("msg");

                if (!connectAcitivity.justTry) {
                    if (deviceAddress != null) {
                        Log.d("mbuffer", "1");
                        connectAcitivity.statusMonitor.parseResponse(buffer, DeviceRegistry.selectedDevice);
                    } else {
                        Log.d("mbuffer", "2");
                        if (buffer == null) {
                            Log.d("mbuffer", "buffer=null");
                        } else {
                            connectAcitivity.statusMonitor.parseResponse(buffer, DeviceRegistry.selectedDevice);
                        }
                    }
                }
            }
        }
    };
    /** 转移bytes到Hex字符串 */
    public static String bytesToHex(byte[] bytes) {
        // Returns lowercase pairs, each followed by a space, so {0x0A, -1} gives "0a ff ". null or
        // empty input returns null.
        StringBuilder sb = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0 to 255, so -1 becomes 255 and prints as "ff".
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv + " ");
        }
        return sb.toString();
    }

    /** bytes到字符串 */
    public static String[] bytesToHexStrings(byte[] bytes) {
        // Uppercase two-digit strings, one per byte, so 0x0A gives "0A". Empty input gives an
        // empty array, and null throws at bytes.length.
        String[] hexStrings = new String[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            StringBuilder sb = new StringBuilder("");
            String hv = Integer.toHexString(bytes[i] & 0xFF).toUpperCase();
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
            hexStrings[i] = sb.toString();
        }
        return hexStrings;
    }

    /**
     * appContext is static, so each new instance replaces it; scanThread uses it to find the
     * gateway.
     */
    public ConnectionManager(Context context) {
        appContext = context;
    }

    /** 读取设备发来的数据 */
    public void readMacResponse(final String hostIp, final Socket hostSocket, final boolean isVisible) {
        // The reply is read once, 300 ms after the request, with no further wait, so a reply that
        // arrives later counts as empty.
        new Thread() {
            InputStream inStream;

            @Override
            public void run() {
                Log.d("ipS", "getID=" + hostIp);
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    inStream = hostSocket.getInputStream();
                    byte[] buffer = new byte[inStream.available()];
                    inStream.read(buffer);
                    // An empty reply posts 101 only when isVisible is set, the same code
                    // sendIdToHost posts when it cannot connect.
                    if (buffer.length > 0) {
                        Log.d("mac_buffer", "length=" + buffer.length);
                        Log.d("mac_buffer", "buffer=" + bytesToHex(buffer) + "\n");
                    } else {
                        if (isVisible) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putInt("video", 101);
                            msg.setData(bundle);
                            connectAcitivity.messageHandler.sendMessage(msg);
                        }
                    }
                    // 通过检测是否发过来的内容是否满足数据包的长度来确认是否为可接入的设备
                    if (buffer.length == 20 && buffer[0] == (byte) 0xF1
                            && buffer[1] == (byte) 0xe1 && buffer[buffer.length - 1] == (byte) 0xF3) {
                        // A valid frame whose byte 9 equals 20 is dropped: the socket is closed
                        // and no device is posted.
                        if (buffer[9] == 20) {
                            Log.d("tt", " kelo light" + buffer[9] + "--" + buffer[10]);
                            hostSocket.close();
                            return;
                        }
                        // The mac value joins bytes 16 and 17 as uppercase hex, so 0x3A and 0x0B
                        // give "3A0B".
                        String[] hexStrings = bytesToHexStrings(buffer);
                        boolean newItem = true;
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("deviceIP", hostIp);
                        map.put("mac", hexStrings[16] + hexStrings[17]);
                        // The IP is checked against deviceList again, because the list can change
                        // between the scan's own check and this reply.
                        for (int k = 0; k < connectAcitivity.deviceList.size(); k++) {
                            if (connectAcitivity.deviceList.get(k).get("deviceIP").equals(hostIp))
                                newItem = false;
                        }
                        if (newItem) {
                            Message msg = new Message();
                            msg.obj = map; // listed by message 100 on the UI thread, which draws the list
                            Bundle bundle = new Bundle();
                            bundle.putInt("video", 100);
                            msg.setData(bundle);
                            connectAcitivity.messageHandler.sendMessage(msg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // The socket is closed on every path except the early return above, which
                    // closes it itself.
                    hostSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /** 向Host发送数据 */
    public void sendIdToHost(final String hostIp, final boolean isVisible) {
        // Runs on its own thread: it connects without a timeout, writes the 20-byte request, and
        // hands the still-open socket to readMacResponse, which closes it.
        new Thread() {
            public void run() {
                try {
                    Socket hostSocket = new Socket(hostIp, port); // each request reads its own reply
                    PrintStream out = new PrintStream(hostSocket.getOutputStream());
                    byte[] request = {
                            (byte) 0xF1, (byte) 0xE1, (byte) 0xFC, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xF3
                    };
                    out.write(request);
                    out.flush();

                    readMacResponse(hostIp, hostSocket, isVisible);
                } catch (UnknownHostException e) {
                    Log.d("mac_buffer", "inputfail");
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.d("mac_buffer", "inputfail2");
                    if (isVisible) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putInt("video", 101);
                        msg.setData(bundle);
                        connectAcitivity.messageHandler.sendMessage(msg);
                    }
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
