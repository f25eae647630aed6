/*
 * Builds outgoing command frames, sends them, and decodes incoming frames into static state held
 * by PritaVo, DeviceRegistry, ConnectionManager and several activity classes. Commands go out
 * either through PritaVo.sendBytes (sendPacket via wrapPacket, and sendTimerSettings) or as raw
 * TCP writes to port 8080 (sendToHosts via sendToHost). Received buffers go to parseResponse,
 * which finds 20-byte frames that start with 0xF1, dispatches on the second byte and hands status
 * frames to handleStatusPacket. Reading timers is a request and reply loop: the 0xE4 header frame
 * calls preinstall.sendQuery, and each entry frame asks preinstall.sendCommand for the next index,
 * tracked in preinstall.lastEntryIndex. parseResponse sets PritaVo.replyReceived.
 * sendTimerSettings clears it, and so does sendPacket when resetOnSend is set.
 */
package com.pritavo.mainController;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.pritavo.sosciup.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

/**
 * Builds, sends and parses device frames. The class has no fields, and the state it uses lives in
 * other classes, mostly PritaVo.
 */
public class DeviceProtocol {

    /**
     * Opens a new TCP connection to host on port 8080 in a new thread and returns at once, so the
     * caller never learns whether the send worked. Each call has its own socket, so several calls
     * for one host run side by side.
     */
    public static void sendToHost(final byte[] msg, final String host) {

        new Thread() {
            public void run() {
                Log.d("MultipleIPData", "Socket--" + host);
                try {
                    final int SERVERPORT = 8080;
                    Socket socket = new Socket(host, SERVERPORT);
                    Log.d("MultipleIPData", "MultipleIPsend()--" + host);
                    OutputStream outs = socket.getOutputStream();
                    // PrintStream keeps write errors to itself and reports them only through
                    // checkError. The IOException that reaches the catch therefore comes from
                    // connecting, shutting down or closing.
                    PrintStream printStream = new PrintStream(outs);
                    printStream.write(msg);
                    printStream.flush();

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }

                    // The same message is sent a second time
                    printStream.write(msg);
                    printStream.flush();


                    socket.shutdownInput();
                    socket.shutdownOutput();
                    outs.close();
                    socket.close();

                } catch (IOException e) {

                    // An unreachable host or a refused connection ends here with a stack trace.
                    // Nothing is retried.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Each host other than PritaVo.openIp gets its own sending thread, so the sends run
     * concurrently in no fixed order. A null msg stops the loop before any send. A null host entry
     * throws at equals.
     */
    public static void sendToHosts(byte[] msg, String[] hosts) {

        // An empty hosts array sends nothing and never reaches the null check.
        for (int x = 0; x < hosts.length; x++) {
            if (msg == null) {
                Log.d("MultipleIPData", "msg == null " + hosts[x]);
                break;
            }

            if (hosts[x].equals(PritaVo.openIp)) {
                Log.d("MultipleIPData", "MultipleIPsend()--equals" + hosts[x]);
            } else {
                sendToHost(msg, hosts[x]);
            }
        }
    }

    /**
     * Gives two lowercase hex digits per byte, each followed by a space, so {0x0A, 0xFF} gives "0a
     * ff " with a trailing space. Null or empty input returns null.
     */
    public static String toHexString(final byte[] data) {
        StringBuilder sb = new StringBuilder("");
        if (data == null || data.length <= 0)
            return null;
        for (int i = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv + " ");
        }
        return sb.toString();
    }

    public void sendTimerSettings() {
        byte[] cmd = new byte[14];
        // Payload byte 13 lands at offset 18 of every frame and holds the entry count. It is set
        // once and shared by all frames in the loop.
        cmd[13] = (byte) PritaVo.editTimerEnableNumber[PritaVo.selectedPreset];
        PritaVo.timerUploading = true;
        Log.d("getnum", "Num=" + cmd[13]);
        // Runs on the calling thread and sleeps 100 ms before each frame, so N entries block for
        // about N × 100 ms. The edit arrays for selectedPreset must hold at least
        // editTimerEnableNumber entries.
        for (int i = 0; i < PritaVo.editTimerEnableNumber[PritaVo.selectedPreset]; i++) {
            try {
                Thread.sleep(100);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
            cmd[0] = (byte) PritaVo.editTimerHour[PritaVo.selectedPreset][i];
            cmd[1] = (byte) PritaVo.editTimerMinute[PritaVo.selectedPreset][i];
            Log.d("getnew3", "Hour=" + cmd[0]);
            Log.d("getnew3", "Min=" + cmd[1]);
            cmd[2] = (byte) PritaVo.editTimerLightA[PritaVo.selectedPreset][i];
            Log.d("getnew3", "A=" + cmd[2]);
            cmd[3] = (byte) PritaVo.editTimerLightB[PritaVo.selectedPreset][i];
            cmd[4] = (byte) PritaVo.editTimerLightC[PritaVo.selectedPreset][i];
            cmd[5] = (byte) PritaVo.editTimerLightD[PritaVo.selectedPreset][i];
            cmd[6] = (byte) PritaVo.editTimerLightE[PritaVo.selectedPreset][i];
            cmd[7] = (byte) PritaVo.editTimerLightF[PritaVo.selectedPreset][i];
            cmd[8] = 0;
            cmd[9] = 0;
            cmd[10] = 0;
            cmd[11] = 0;
            cmd[12] = 0;
            // The 5-byte head, the 14-byte payload and the 1-byte end make 20 bytes. Example for i
            // = 1: F1 E4 FA 02 01, hour at offset 5, minute at 6, six light levels at 7 to 12,
            // zeros at 13 to 17, count at 18 and F3 at 19. This is the same layout that the 0xE4
            // branch of parseResponse reads back.
            byte[] head = {(byte) 0xF1, (byte) 0xE4, (byte) 0xFA, (byte) (i + 1), (byte) 0x01};
            byte[] end = {(byte) 0xF3};
            byte[] frame = new byte[head.length + cmd.length + end.length];
            System.arraycopy(head, 0, frame, 0, head.length);
            System.arraycopy(cmd, 0, frame, head.length, cmd.length);
            System.arraycopy(end, 0, frame, head.length + cmd.length, end.length);

            if (frame != null) {
                PritaVo.sendBytes(frame);
            }
        }
        // Cleared only after every frame has been passed to sendBytes. parseResponse sets it again
        // on the next received buffer.
        PritaVo.replyReceived = false;
    }

    /**
     * The packet is dropped without notice while connectAcitivity.isConnecting is set. Otherwise
     * sendCount restarts at 0, and with resetOnSend, replyReceived is cleared so a later reply
     * can be detected.
     */
    public void sendPacket(byte[] cmd) {
        if (!connectAcitivity.isConnecting) {
            PritaVo.sendCount = 0;
            if (PritaVo.resetOnSend) {
                PritaVo.replyReceived = false;
            }
            PritaVo.sendBytes(wrapPacket(cmd));
        }

    }

    // Scans the buffer for 20-byte frames starting with 0xF1 and dispatches on the command byte
    public void parseResponse(byte[] bufRecv, int deviceIndex) {
        Log.d("getData", "getData");
        // Set on every call, even when the buffer holds no frame the scan recognises.
        PritaVo.replyReceived = true;

        // The scan stops two bytes before the end. A 0xF1 is taken as a frame only when at least
        // 20 bytes remain from i, so a shorter tail is skipped and not kept for later. Example: in
        // a 40-byte buffer with frames at 0 and 20, the first copy leaves i at 20, and the step
        // back plus i++ resumes exactly at 20.
        for (int i = 0; i < bufRecv.length - 2; i++) {
            // 0xF5 and 0xF6 are only logged and change no state.
            if (bufRecv[i] == (byte) 0xF5) {
                Log.d("getnew", "RET_OK");
            } else if (bufRecv[i] == (byte) 0xF6) {
                Log.d("getnew", "RET_NG");
            }
            if (bufRecv[i] == (byte) 0xF1) {
                if (bufRecv.length - i > 19) {
                    // When the second or third byte matches no branch, i is not advanced. The scan
                    // then goes on byte by byte, so a 0xF1 inside that frame's data can be taken
                    // as the start of a frame.
                    switch (bufRecv[i + 1]) {
                        case (byte) 0xE1:
                            Log.d("getauto", "0xe1=" + PritaVo.replyReceived);
                            if (bufRecv[i + 2] == (byte) 0xFC) {
                                Log.d("getnew", "system");
                                byte[] frame = new byte[20];
                                // Copying also advances i; the step back after it lets the scan's
                                // i++ resume at the next frame. PritaVo.statusBuffer must hold at
                                // least 20 bytes.
                                for (int j = 0; j < 20; j++, i++) {
                                    frame[j] = bufRecv[i];
                                    PritaVo.statusBuffer[j] = bufRecv[i];
                                }
                                i--;
                                Log.d("sosic", toHexString(PritaVo.statusBuffer));
                                // deviceIndex is passed on unchanged. This runs whether or not
                                // the main screen is shown.
                                handleStatusPacket(frame, frame.length, deviceIndex);
                                // Views are changed directly here, so while resumed is
                                // set this method has to run on the UI thread. The 0xE5 branch
                                // posts to handlers instead.
                                if (PritaVo.resumed) {
                                    PritaVo.modeText.setTextColor(Color.WHITE);
                                    Log.d("modetv", "ModeTv=" + frame[4]);
                                    // Byte 4 is the mode. Manual text is shown only while
                                    // manualActivity.saveRequested is set. An unlisted mode keeps
                                    // the previous text, but setMode still runs.
                                    if (frame[4] == (byte) 0x00) {
                                        PritaVo.modeText.setText(R.string.Auto);
                                    } else if (frame[4] == (byte) 0x01 && manualActivity.saveRequested) {
                                        PritaVo.modeText.setText(R.string.manual);
                                    } else if (frame[4] == (byte) 0x02) {
                                        PritaVo.modeText.setText(R.string.lighting);
                                    } else if (frame[4] == (byte) 0x03) {
                                        PritaVo.modeText.setText(R.string.cloudy);
                                    } else if (frame[4] == (byte) 0x04) {
                                        PritaVo.modeText.setText(R.string.lightning_preview);
                                    } else if (frame[4] == (byte) 0x05) {
                                        PritaVo.modeText.setText(R.string.cloudy_preview);
                                    } else if (frame[4] == (byte) 0x08) {
                                        PritaVo.modeText.setText(R.string.shutdown);
                                    } else if (frame[4] == (byte) 0x10) {
                                        PritaVo.modeText.setText(R.string.timer_preview);
                                    }
                                    PritaVo.setMode(frame[4]);
                                    // A value of 3 in byte 11 hides the three extra channel views
                                    // and sets threeChannelMode. Any other value shows them again.
                                    if (frame[11] == (byte) 0x03) {
                                        PritaVo.threeChannelMode = true;
                                        PritaVo.light4Layout.setVisibility(View.GONE);
                                        PritaVo.light5Layout.setVisibility(View.GONE);
                                        PritaVo.light6Layout.setVisibility(View.GONE);
                                    } else {
                                        PritaVo.light4Layout.setVisibility(View.VISIBLE);
                                        PritaVo.light5Layout.setVisibility(View.VISIBLE);
                                        PritaVo.light6Layout.setVisibility(View.VISIBLE);
                                        PritaVo.threeChannelMode = false;
                                    }
                                    // A byte 13 of 1 opens lightSwitch, and any other value closes
                                    // it. The isOpened checks skip setOpened when the switch
                                    // already has that state.
                                    if (frame[13] == (byte) 0x01) {
                                        if (!PritaVo.lightSwitch.isOpened()) {
                                            PritaVo.lightSwitch.setOpened(true);
                                        }
                                    } else {
                                        if (PritaVo.lightSwitch.isOpened()) {
                                            PritaVo.lightSwitch.setOpened(false);
                                        }

                                    }
                                    // Bytes 7 and 8 are appended as signed decimals: 1 and 5 give
                                    // "V_15", and a byte of 0x80 would print as -128.
                                    PritaVo.hardVersionText.setText("V_" + frame[7] + "" + frame[8]);
                                    // This is the same byte 9 and 10 pair that names the device
                                    // "k003-6" below.
                                    if (frame[9] == (byte) 0x1E && frame[10] == (byte) 0x3C) {
                                        PritaVo.roundBar3.setCircleProgressColor(0xFFB9A1F6);
                                    } else {
                                        PritaVo.roundBar3.setCircleProgressColor(0xFF64BCFC);
                                    }
                                }
                                // Runs whether or not resumed is set. Bytes 9 and 10 pick
                                // deviceName, and any pair not listed falls back to "a018-6", the
                                // same name as the 0x12/0x3C pair.
                                if (frame[9] == (byte) 0x1F && frame[10] == (byte) 0x0A) {
                                    PritaVo.deviceName = "a018-3";
                                } else if (frame[9] == (byte) 0x12 && frame[10] == (byte) 0x3C) {
                                    PritaVo.deviceName = "a018-6";
                                } else if (frame[9] == (byte) 0x1E && frame[10] == (byte) 0x3C) {
                                    PritaVo.deviceName = "k003-6";
                                } else {
                                    PritaVo.deviceName = "a018-6";
                                }
                                // Each screen's checkbox is checked only for its own mode byte
                                // (0x10 timer, 0x04 lightning, 0x05 cloudy) and cleared for every
                                // other mode. Each screen is updated only while its own flag
                                // (isResumed, visible, active) is set.
                                if (timerActivity.isResumed) {
                                    if (frame[4] == (byte) 0x10) {
                                        timerActivity.autoPreviewBox.setChecked(true);
                                    } else {
                                        timerActivity.autoPreviewBox.setChecked(false);
                                    }
                                }
                                if (lightningActivity.visible) {
                                    if (frame[4] == (byte) 0x04) {
                                        lightningActivity.lightningCheckBox.setChecked(true);
                                    } else {
                                        lightningActivity.lightningCheckBox.setChecked(false);
                                    }
                                }
                                if (cloudyActivity.active) {
                                    if (frame[4] == (byte) 0x05) {
                                        cloudyActivity.cloudyCheckBox.setChecked(true);
                                    } else {
                                        cloudyActivity.cloudyCheckBox.setChecked(false);
                                    }
                                }
                            }
                            break;
                        case (byte) 0xE2:
                            Log.d("getnew", "tiaoguang1" + bufRecv[i + 2]);
                            // Accepts 0xFA as the third byte as well as 0xFC. Bytes 3 to 8 are six
                            // channel levels masked to 0..255, so 0xC8 becomes 200, not -56.
                            if (bufRecv[i + 2] == (byte) 0xFA || bufRecv[i + 2] == (byte) 0xFC) {
                                Log.d("getnew", "tiaoguang2=");
                                byte[] frame = new byte[20];
                                for (int j = 0; j < 20; j++, i++) {
                                    frame[j] = bufRecv[i];
                                }
                                i--;
                                Log.d("getnew", "tiaoguang=" + toHexString(frame));
                                // progressValues change only while resumed. A frame that arrives
                                // at other times leaves them at their previous values.
                                if (PritaVo.resumed) {
                                    PritaVo.progressValues[0] = frame[3] & 0xFF;
                                    PritaVo.progressValues[1] = frame[4] & 0xFF;
                                    PritaVo.progressValues[2] = frame[5] & 0xFF;
                                    PritaVo.progressValues[3] = frame[6] & 0xFF;
                                    PritaVo.progressValues[4] = frame[7] & 0xFF;
                                    PritaVo.progressValues[5] = frame[8] & 0xFF;
                                    PritaVo.refreshProgress();
                                }
                                // channelValues do not depend on resumed, but they are skipped
                                // while manualActivity.fromTimer is set.
                                if (PritaVo.manualMode && !manualActivity.fromTimer) {
                                    PritaVo.channelValues[0] = frame[3] & 0xFF;
                                    PritaVo.channelValues[1] = frame[4] & 0xFF;
                                    PritaVo.channelValues[2] = frame[5] & 0xFF;
                                    PritaVo.channelValues[3] = frame[6] & 0xFF;
                                    PritaVo.channelValues[4] = frame[7] & 0xFF;
                                    PritaVo.channelValues[5] = frame[8] & 0xFF;
                                    manualActivity.refreshLights();
                                }
                            }
                            break;
                        case (byte) 0xE3:
                            if (bufRecv[i + 2] == (byte) 0xFC) {
                                Log.d("getnew", "sycntime");
                                byte[] frame = new byte[20];
                                for (int j = 0; j < 20; j++, i++) {
                                    frame[j] = bufRecv[i];
                                }
                                i--;
                                // Bytes 6 and 7 become "HH:MM" with zero padding: 7 and 5 give
                                // "07:05", and 12 and 30 give "12:30". No other byte of the frame
                                // is read.
                                String timeText = "";
                                if (frame[6] < 10) {
                                    timeText = timeText + "0" + frame[6];
                                } else {
                                    timeText = timeText + frame[6];
                                }

                                if (frame[7] < 10) {
                                    timeText = timeText + ":0" + frame[7];
                                } else {
                                    timeText = timeText + ":" + frame[7];
                                }
                                Log.d("getnew", "sycntime=" + toHexString(frame));
                                // The text is built in every case but shown only while resumed.
                                if (PritaVo.resumed) {
                                    PritaVo.timeSynText.setText(timeText);
                                }
                            }
                            break;
                        case (byte) 0xE4:
                            if (bufRecv[i + 2] == (byte) 0xFC) {
                                Log.d("getnew", "timer");
                                byte[] frame = new byte[20];
                                for (int j = 0; j < 20; j++, i++) {
                                    frame[j] = bufRecv[i];
                                }
                                i--;
                                // Entry number 0 with byte 4 equal to 0 is the header frame. Byte
                                // 18 holds how many entries are enabled, and sendQuery is called
                                // only after that count is stored.
                                if (frame[3] == (byte) 0x00 && frame[4] == (byte) 0x00) {
                                    PritaVo.downloadTimerEnableNumber = frame[18];
                                    preinstall.sendQuery();
                                    Log.d("getnum", "usingtimerEnableNumber=" + PritaVo.downloadTimerEnableNumber);
                                } else {
                                    Log.d("getnew", "no");
                                }
                                // An entry frame has a 1-based entry number in byte 3 and 1 in
                                // byte 4. The number may not exceed the enabled count or
                                // timerSlotCount, so frame[3] - 1 stays inside every download
                                // array. A header that has not been received yet leaves the count
                                // at its earlier value.
                                if (frame[3] > (byte) 0x00 && frame[4] == (byte) 0x01 && frame[3] < PritaVo.downloadTimerEnableNumber + 1
                                        && frame[3] <= timerSlotCount()) {
                                    PritaVo.downloadTimerHour[frame[3] - 1] = frame[5] & 0xFF;
                                    PritaVo.downloadTimerMinute[frame[3] - 1] = frame[6] & 0xFF;
                                    PritaVo.downloadTimerLightA[frame[3] - 1] = frame[7] & 0xFF;
                                    PritaVo.downloadTimerLightB[frame[3] - 1] = frame[8] & 0xFF;
                                    PritaVo.downloadTimerLightC[frame[3] - 1] = frame[9] & 0xFF;
                                    PritaVo.downloadTimerLightD[frame[3] - 1] = frame[10] & 0xFF;
                                    PritaVo.downloadTimerLightE[frame[3] - 1] = frame[11] & 0xFF;
                                    PritaVo.downloadTimerLightF[frame[3] - 1] = frame[12] & 0xFF;
                                    // Example: hour 7 and minute 30 give 7 × 60 + 30 = 450.
                                    PritaVo.downloadTimerMinuteOfDay[frame[3] - 1] = PritaVo.downloadTimerHour[frame[3] - 1] * 60 + PritaVo.downloadTimerMinute[frame[3] - 1];
                                }

                                // Only indexes above preinstall.lastEntryIndex count as new. A
                                // repeated or older frame is neither logged nor answered with
                                // another request.
                                if (frame[3] > preinstall.lastEntryIndex) {
                                    Log.d("getnew", "timer[" + frame[3] + "]=" + toHexString(frame));
                                }
                                // Requests the next timer entry until all enabled entries are read
                                if (frame[3] > preinstall.lastEntryIndex && frame[3] < PritaVo.downloadTimerEnableNumber) {
                                    preinstall.lastEntryIndex = frame[3];
                                    preinstall.sendCommand(preinstall.lastEntryIndex + 1);
                                }
                            }
                            break;
                        case (byte) 0xE5:
                            if (bufRecv[i + 2] == (byte) 0xFC) {
                                Log.d("getnew", "effect");
                                byte[] frame = new byte[20];
                                for (int j = 0; j < 20; j++, i++) {
                                    frame[j] = bufRecv[i];
                                }
                                i--;
                                Log.d("getnew", "effect=" + toHexString(frame));
                                // Byte 3 picks the target. A value of 1 updates lightningActivity
                                // while it is visible, 2 updates cloudyActivity while it is
                                // active, and any other value changes nothing. A byte 4 of zero
                                // turns auto run off and any other value turns it on. Bytes 6 to 9
                                // are start hour, start minute, end hour and end minute, and byte
                                // 10 is a level. Byte 5 is not read.
                                if (lightningActivity.visible && frame[3] == (byte) 0x01) {
                                    if (frame[4] == 0) {
                                        lightningActivity.autoRunEnabled = false;
                                    } else {
                                        lightningActivity.autoRunEnabled = true;
                                    }
                                    lightningActivity.startHour = frame[6] & 0xFF;
                                    lightningActivity.startMinute = frame[7] & 0xFF;
                                    lightningActivity.endHour = frame[8] & 0xFF;
                                    lightningActivity.endMinute = frame[9] & 0xFF;
                                    lightningActivity.brightness = frame[10] & 0xFF;
                                    // No view is touched here. The fields are written directly,
                                    // and a message carrying "update" = 1 is passed to the
                                    // activity's updateHandler.
                                    Message message = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("update", 1);
                                    message.setData(bundle);
                                    lightningActivity.updateHandler.sendMessage(message);
                                }
                                if (cloudyActivity.active && frame[3] == (byte) 0x02) {
                                    if (frame[4] == 0) {
                                        cloudyActivity.autoRunEnabled = false;
                                    } else {
                                        cloudyActivity.autoRunEnabled = true;
                                    }
                                    cloudyActivity.startHour = frame[6] & 0xFF;
                                    cloudyActivity.startMinute = frame[7] & 0xFF;
                                    cloudyActivity.endHour = frame[8] & 0xFF;
                                    cloudyActivity.endMinute = frame[9] & 0xFF;
                                    cloudyActivity.progressValue = frame[10] & 0xFF;
                                    Message message = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("update", 1);
                                    message.setData(bundle);
                                    cloudyActivity.updateHandler.sendMessage(message);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the sender of an F1 E1 FC status frame in DeviceRegistry. It picks a registry slot,
     * copies the 7-byte ID from offset 3, marks the slot online and keeps a version pair. Packet
     * bytes up to offset 9 are read, so packet must hold at least 10 bytes. parseResponse always
     * passes 20.
     */
    public void handleStatusPacket(byte[] packet, int packetLen, int deviceIndex) {
        byte header = (byte) 0xF1;
        int deviceIDOffset = 3;
        int versionOffset = 7;

        if (packetLen >= 3 && packet[0] == header && packet[1] == (byte) 0xE1 && packet[2] == (byte) 0xFC) {
            Log.d("getnew", "get f1e1fc");
            int index = deviceIndex;
            // Without sendingEnabled, the first entry equal to peerAddressText is used and
            // currentIndex steps forward, wrapping to 0. Example: with deviceCount 3 and
            // currentIndex 2, 2 + 1 is not below 3, so it becomes 0. With no match, deviceIndex is
            // kept and currentIndex does not change.
            if (!ConnectionManager.sendingEnabled) {
                for (int i = 0; i < DeviceRegistry.deviceCount; i++) {
                    if (ConnectionManager.peerAddressText.equals(DeviceRegistry.deviceAddresses[i])) {
                        if (ConnectionManager.currentIndex + 1 < DeviceRegistry.deviceCount) {
                            ConnectionManager.currentIndex++;
                            index = i;
                        } else {
                            ConnectionManager.currentIndex = 0;
                            index = i;
                        }
                        break;
                    }
                }
            } else {
                // With sendingEnabled the last matching entry wins, because the loop does not
                // break. A null deviceAddress or no match keeps deviceIndex.
                int foundIdx = deviceIndex;
                for (int i = 0; i < DeviceRegistry.deviceCount; i++) {
                    if (ConnectionManager.deviceAddress != null) {
                        if (ConnectionManager.deviceAddress.equals(DeviceRegistry.deviceAddresses[i])) {
                            foundIdx = i;
                        }
                    }
                }
                index = foundIdx;
            }

            // 100 marks an unknown device
            if (index != 100) {
                // Each deviceIds[index] must hold at least 7 bytes. The copy reads packet offsets
                // 3 to 9.
                for (int j = 0; j < 7; j++) {
                    DeviceRegistry.deviceIds[index][j] = packet[deviceIDOffset + j];
                }
                DeviceRegistry.deviceOnline[index] = true;
                // An ID of seven 0xFF bytes keeps the old name. Any other ID becomes the name as
                // 14 lowercase hex digits, so bytes 01 02 03 04 05 06 07 give "01020304050607".
                // deviceNameChanged is raised only when sendingEnabled is set.
                if (!NetworkUtil.bytesToHex(DeviceRegistry.deviceIds[index]).equals("ffffffffffffff")) {
                    DeviceRegistry.deviceNames[index] = NetworkUtil.bytesToHex(DeviceRegistry.deviceIds[index]);
                    if (ConnectionManager.sendingEnabled) {
                        PritaVo.deviceNameChanged = true;
                    }
                }
                // Bytes 7 and 8 fall inside the seven ID bytes copied above, so deviceVersions repeats
                // part of the ID.
                ConnectionManager.deviceVersions[index][0] = packet[versionOffset];
                ConnectionManager.deviceVersions[index][1] = packet[versionOffset + 1];
                Log.d("getnew", "1" + ConnectionManager.deviceVersions[index][0] + ConnectionManager.deviceVersions[index][1]);
                if (packet.length > versionOffset + 7) {
                }
            }
        }
    }

    /**
     * Returns the smallest length of the nine download arrays, so this one bound keeps every write
     * in the 0xE4 branch in range. Example: eight arrays of 24 and downloadTimerLightF of 12 give
     * 12.
     */
    private static int timerSlotCount() {
        int n = PritaVo.downloadTimerHour.length;
        n = Math.min(n, PritaVo.downloadTimerMinute.length);
        n = Math.min(n, PritaVo.downloadTimerLightA.length);
        n = Math.min(n, PritaVo.downloadTimerLightB.length);
        n = Math.min(n, PritaVo.downloadTimerLightC.length);
        n = Math.min(n, PritaVo.downloadTimerLightD.length);
        n = Math.min(n, PritaVo.downloadTimerLightE.length);
        n = Math.min(n, PritaVo.downloadTimerLightF.length);
        n = Math.min(n, PritaVo.downloadTimerMinuteOfDay.length);
        return n;
    }

    // Pads the payload to 18 bytes and frames it with 0xF1 ... 0xF3
    public byte[] wrapPacket(byte[] cmd) {
        byte[] head = {(byte) 0xF1};
        byte[] end = {(byte) 0xF3};
        byte[] padded = new byte[18];
        // A payload of 18 bytes or more is neither padded nor cut, so its frame is cmd.length + 2
        // bytes long. Example: a 3-byte payload becomes F1, the 3 bytes, 15 zero bytes and F3, 20
        // bytes in all. A null cmd throws at cmd.length.
        if (cmd.length < 18) {
            for (int i = 0; i < cmd.length; i++) {
                padded[i] = cmd[i];
            }
            if (cmd.length < 18) {
                for (int i = cmd.length; i < 18; i++) {
                    padded[i] = 0;
                }
                cmd = padded;
            } else {
                cmd = padded;
            }
        }
        byte[] sending = new byte[head.length + cmd.length + end.length];

        System.arraycopy(head, 0, sending, 0, head.length);
        System.arraycopy(cmd, 0, sending, head.length, cmd.length);
        System.arraycopy(end, 0, sending, head.length + cmd.length, end.length);
        return sending;
    }
}
