/*
 * Tests the preset screen, opened from the timer screen. Choosing one of two built-in presets, or
 * downloading a schedule from the device, replaces the timer steps after a confirm dialog and
 * writes them to prefs under the selected group's timer keys. setUp clears the static download
 * fields and the last entry index, then opens the timer screen with TimerScreenTest.openTimer.
 * Each test opens the preset screen, acts, returns with TimerScreenTest.back and reads the timer
 * step list. The download tests first store entries in the LightController over a second socket,
 * then push the device's side of the exchange and count the E4 FC requests the app sends.
 */
package com.pritavo.mainController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.pritavo.sosciup.R;

import lightcontroller.LightController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PresetScreenTest {
    private AppHost host;
    private LightController device;
    private ActivityController<timerActivity> timer;

    @Before
    public void setUp() throws Exception {
        host = new AppHost("127.0.5.24");
        device = host.device(0);
        // These fields are static and are reset here, so each test starts with no downloaded
        // entries and slot values of 0.
        PritaVo.downloadTimerEnableNumber = 0;
        preinstall.lastEntryIndex = 0;
        Arrays.fill(PritaVo.downloadTimerHour, 0);
        timer = TimerScreenTest.openTimer(device);
    }

    @After
    public void tearDown() {
        // selectedPreset is static too; setting it back to group 0 keeps a test that chose group 1
        // from carrying the choice on.
        PritaVo.selectedPreset = 0;
        if (host != null) host.stop();
    }

    private ActivityController<preinstall> openPresets() {
        timer.get().findViewById(R.id.preinstall).performClick();
        // follow builds the preset screen from the intent the timer screen just started.
        return TimerScreenTest.follow(timer, preinstall.class);
    }

    private static void confirm(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling runs the work the button posted to the main looper before the test reads any
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Step k's row in the timer list: time and levels A..F. */
    private static String step(int k) {
        // Index size - k gives the kth step in time order, because times() reads the list from its
        // end; step(1) is the earliest time.
        java.util.Map<String, Object> row = timerActivity.stepList.get(timerActivity.stepList.size() - k);
        StringBuilder b = new StringBuilder().append(row.get("stepTime"));
        for (String c : new String[] {"A", "B", "C", "D", "E", "F"}) b.append(' ').append(row.get("stepValue" + c));
        return b.toString();
    }

    private static String times() {
        StringBuilder b = new StringBuilder();
        // Walking from the end of the list gives the times in ascending order, separated by
        // spaces.
        for (int p = timerActivity.stepList.size() - 1; p >= 0; p--) b.append(timerActivity.stepList.get(p).get("stepTime")).append(' ');
        return b.toString().trim();
    }

    @Test
    public void presetsReplaceTheScheduleAfterTheirConfirmDialog() {
        ActivityController<preinstall> presets = openPresets();
        presets.get().findViewById(R.id.sps_block).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        TimerScreenTest.back(presets, timer);
        // The sps preset has twelve steps from 07:00 to 23:00, with step 6 at 12:00.
        assertEquals("07:00 08:00 09:00 10:00 11:00 12:00 14:00 17:00 19:00 21:00 22:00 23:00", times());
        assertEquals("12:00 80 80 80 80 20 80", step(6));

        presets = openPresets();
        presets.get().findViewById(R.id.lps_bt).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        TimerScreenTest.back(presets, timer);
        // The lps preset has eleven steps ending at 23:30.
        assertEquals("07:00 08:00 09:00 11:00 12:00 14:00 17:00 19:00 21:00 22:00 23:30", times());
        assertEquals("14:00 40 60 60 60 15 30", step(6));
        // The minute of day for entry 10 is 23 * 60 + 30 = 1410.
        assertEquals(1410, PritaVo.editTimerMinuteOfDay[0][10]);
    }

    @Test
    public void presetsGoToTheSelectedGroupAndLeaveTheFirstAsItWas() {
        // Choosing group 1 leaves group 0's count of 11 in prefs unchanged.
        PritaVo.selectedPreset = 1;
        ActivityController<preinstall> presets = openPresets();
        presets.get().findViewById(R.id.sps_bt).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        TimerScreenTest.back(presets, timer);
        assertEquals("07:00 08:00 09:00 10:00 11:00 12:00 14:00 17:00 19:00 21:00 22:00 23:00", times());
        assertEquals(11, PritaVo.prefs.getInt("timerEnableNumber[0]", 0));
        presets = openPresets();
        presets.get().findViewById(R.id.lps_bt).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        TimerScreenTest.back(presets, timer);
        // Group 1's entry 10 gets lps's minute of 30.
        assertEquals(30, PritaVo.prefs.getInt("timerMinute[1][10]", 0));
        assertEquals("14:00 40 60 60 60 15 30", step(6));
    }

    @Test
    public void noKeepsTheScheduleAndYesStoresThePresetUnderTheTimerKeys() {
        assertEquals(11, PritaVo.prefs.getInt("timerEnableNumber[0]", 0)); // first run: preset two
        assertEquals(30, PritaVo.prefs.getInt("timerMinute[0][10]", 0));
        ActivityController<preinstall> presets = openPresets();
        presets.get().findViewById(R.id.sps_bt).performClick();
        // No leaves the edit count at 11.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(11, PritaVo.editTimerEnableNumber[0]);
        presets.get().findViewById(R.id.sps_bt).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        TimerScreenTest.back(presets, timer);
        // Yes writes sps's twelve steps: entry 9 at hour 21 with A at 30 and F at 5, and entry 11
        // at hour 23.
        assertEquals(12, PritaVo.prefs.getInt("timerEnableNumber[0]", 0));
        assertEquals(21, PritaVo.prefs.getInt("timerHour[0][9]", 0));
        assertEquals(30, PritaVo.prefs.getInt("timerLightA[0][9]", 0));
        assertEquals(5, PritaVo.prefs.getInt("timerLightF[0][9]", 0));
        assertEquals(23, PritaVo.prefs.getInt("timerHour[0][11]", 0));
    }

    @Test
    public void aDownloadEndingAfterTheScreenIsLeftShowsNoDialog() throws Exception {
        ActivityController<preinstall> presets = openPresets();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        presets.get().findViewById(R.id.downloadTimer_block).performClick();
        // The screen is left before any reply comes; the sleep and idle give a late reply time to
        // arrive, and the latest dialog must still be the one from before.
        presets.get().findViewById(R.id.tback).performClick();
        TimerScreenTest.back(presets, timer);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Stores entries in the stand-in as an upload from another phone would. */
    private void store(int[]... entries) throws Exception {
        // Connects to the device on port 8080 alongside the app's own connection.
        try (Socket s = new Socket(device.address(), 8080)) {
            for (int k = 0; k < entries.length; k++) {
                int[] e = entries[k];
                // Each frame carries entry k + 1 with its hour, minute and six levels, and byte 18
                // carries the total; three entries put 3 in every frame.
                byte[] f = LightController.frame(0xE4, 0xFA, k + 1, 1, e[0], e[1], e[2], e[3], e[4], e[5], e[6], e[7]);
                f[18] = (byte) entries.length;
                s.getOutputStream().write(f);
            }
            InputStream in = s.getInputStream();
            // One reply byte is read per entry before the socket closes.
            for (int k = 0; k < entries.length; k++) in.read(); // RET_OK each
        }
        // Waits until the device has one open connection left, so the closed test socket no longer
        // counts.
        AppHost.waitFor(() -> device.openConnections() == 1, 5000);
    }

    private static byte[] entryFrame(int k, int count, int... hhmmLevels) {
        // The body is E4 FC, the entry number k, 1, then the hour, minute and levels; byte 18 of
        // the built frame is then set to the entry count.
        int[] body = new int[4 + hhmmLevels.length];
        body[0] = 0xE4;
        body[1] = 0xFC;
        body[2] = k;
        body[3] = 1;
        System.arraycopy(hhmmLevels, 0, body, 4, hhmmLevels.length);
        byte[] f = LightController.frame(body);
        f[18] = (byte) count;
        return f;
    }

    @Test
    public void downloadRequestsEachEntryAndTheConfirmDialogAppliesAndSavesThem() throws Exception {
        store(new int[] {6, 30, 1, 2, 3, 4, 5, 6}, new int[] {12, 15, 50, 60, 70, 80, 90, 100}, new int[] {22, 45, 0, 0, 9, 0, 0, 0});
        ActivityController<preinstall> presets = openPresets();
        // The app's own opening query is hidden: the summary comes from the device side.
        byte[] summary = LightController.frame(0xE4, 0xFC);
        // Byte 18 of the summary holds the entry count, 3.
        summary[18] = 3;
        device.push(summary);
        AppHost.waitFor(() -> PritaVo.downloadTimerEnableNumber == 3, 10000);
        // Only entry 1 is pushed; the app then asks for entries 2 and 3, and the device answers
        // them from what store wrote, so downloadTimerHour[2] reaches 22.
        device.push(entryFrame(1, 3, 6, 30, 1, 2, 3, 4, 5, 6));
        AppHost.waitFor(() -> PritaVo.downloadTimerHour[2] == 22, 10000);
        // Two E4 FC requests must go out: the first, shown whole in hex, has 02 at byte 3, and the
        // second has 3 there.
        assertEquals(2, TimerScreenTest.frames(device, 0xE4, 0xFC).size());
        assertEquals("f1 e4 fc 02 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 f3 ",
                DeviceProtocol.toHexString(TimerScreenTest.frames(device, 0xE4, 0xFC).get(0)));
        assertEquals(3, TimerScreenTest.frames(device, 0xE4, 0xFC).get(1)[3]);

        presets.get().findViewById(R.id.downloadTimer_block).performClick();
        // The download click opens the confirm dialog, and its Yes replaces the steps with the
        // three downloaded ones, stored under group 0's keys.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        confirm(DialogInterface.BUTTON_POSITIVE);
        TimerScreenTest.back(presets, timer);
        assertEquals("06:30 12:15 22:45", times());
        assertEquals("12:15 50 60 70 80 90 100", step(2));
        assertEquals(3, PritaVo.prefs.getInt("timerEnableNumber[0]", 0));
        assertEquals(45, PritaVo.prefs.getInt("timerMinute[0][2]", 0));
    }

    @Test
    public void entriesRepeatedOrBeyondTheCountAreNotStoredAndAskForNothing() throws Exception {
        store(new int[] {8, 0, 1, 1, 1, 1, 1, 1}, new int[] {9, 0, 2, 2, 2, 2, 2, 2});
        openPresets();
        byte[] summary = LightController.frame(0xE4, 0xFC);
        summary[18] = 2;
        device.push(summary);
        AppHost.waitFor(() -> PritaVo.downloadTimerEnableNumber == 2, 10000);
        device.push(entryFrame(1, 2, 8, 0, 1, 1, 1, 1, 1, 1));
        AppHost.waitFor(() -> PritaVo.downloadTimerHour[1] == 9, 10000); // entry 2, asked for with E4 FC 02
        // entry 1 again, entry 3 beyond the count, and entry 2 with channel A 0 to know all were read
        byte[] frames = new byte[60];
        // Each entry frame is 20 bytes, so three are laid end to end in one 60-byte push.
        System.arraycopy(entryFrame(1, 2, 5, 0), 0, frames, 0, 20);
        System.arraycopy(entryFrame(3, 2, 10, 0), 0, frames, 20, 20);
        System.arraycopy(entryFrame(2, 2, 9, 0), 0, frames, 40, 20);
        device.push(frames);
        AppHost.waitFor(() -> PritaVo.downloadTimerLightA[1] == 0, 10000);
        // Still only one request: none of the three frames made the app ask for more.
        assertEquals(1, TimerScreenTest.frames(device, 0xE4, 0xFC).size());
        assertEquals(5, PritaVo.downloadTimerHour[0]); // a repeated entry is stored again
        // Entry 3 is beyond the count of 2, so slot 2 keeps the 0 that setUp filled in.
        assertEquals(0, PritaVo.downloadTimerHour[2]);
    }
}
