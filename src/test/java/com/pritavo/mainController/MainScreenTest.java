/*
 * Exercises PritaVo, the main screen, against LightController devices that an AppHost runs on A
 * and B. Each test opens the screen with MainScreen.open and lets its queries, poll and watchdog
 * run. It then checks both the frames the device received and the views, toasts and started
 * activities that result. PritaVo's static fields are read directly. tearDown closes the screen's
 * timers and socket before it stops the host and any replacement device started during the test.
 * Two tests need no device: the device-info request and the package version lookup.
 */
package com.pritavo.mainController;

import static com.pritavo.mainController.MainScreen.A;
import static com.pritavo.mainController.MainScreen.B;
import static com.pritavo.mainController.MainScreen.count;
import static com.pritavo.mainController.MainScreen.hidden;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.pritavo.sosciup.R;
import com.pritavo.widgets.RoundProgressBar;
import com.pritavo.widgets.guideview;

import lightcontroller.LightController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AppHost host;
    /**
     * Set only by the watchdog test, which starts a new device on A after the first one stops;
     * tearDown stops it when present.
     */
    private LightController replacement;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(A, B);
    }

    @After
    public void tearDown() {
        MainScreen.close();
        host.stop();
        if (replacement != null) replacement.stop();
    }

    private static String text(int id) {
        return PritaVo.appContext.getString(id);
    }

    private static String mode() {
        return PritaVo.modeText.getText().toString();
    }

    @Test
    public void deviceInfoRequestCarriesTheModelAndVersions() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Port 0 lets the system pick a free port. The request runs on its own thread because
            // accept blocks this one until the connection comes in.
            new Thread(() -> HttpHelper.sendDeviceInfo("http://127.0.0.1:" + server.getLocalPort() + "/d")).start();
            try (Socket s = server.accept()) {
                // Only the first request line is read; its query holds the model, SDK and release
                // joined by hyphens.
                assertEquals("GET /d?id=" + Build.MODEL + "-" + Build.VERSION.SDK + "-" + Build.VERSION.RELEASE + " HTTP/1.1",
                        new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            }
        }
    }

    @Test
    public void versionNameAndCodeComeFromTheSamePackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.smartlight.android.LightControl";
        info.versionName = "2.1";
        info.versionCode = 21;
        // The test expects both helper calls to return this one package's name and code: 2.1 and
        // 21.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        assertEquals("2.1", PackageVersionHelper.getVersionName(RuntimeEnvironment.getApplication()));
        assertEquals(21, PackageVersionHelper.getVersionCode(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void openingConnectsQueriesAndShowsTheDeviceState() throws Exception {
        // Levels 10 to 60 are chosen so each bar's expected progress is 10 times its position: bar
        // 1 shows 10 and bar 6 shows 60.
        LightController device = host.device(0).setMode(3).setVersion(1, 10).setClock(9, 5).setThreeChannel(true)
                .setLevels(10, 20, 30, 40, 50, 60);
        PritaVo activity = MainScreen.open(device).get();
        // Each wait polls for up to 10 s, because the replies arrive asynchronously.
        AppHost.waitFor(() -> "09:05".contentEquals(PritaVo.timeSynText.getText()), 10000);
        AppHost.waitFor(() -> "V_110".contentEquals(PritaVo.hardVersionText.getText()), 10000);
        AppHost.waitFor(() -> PritaVo.progressValues[5] == 60, 10000);
        // Bytes 1 and 2 of each frame are packed into one number, so E3 followed by FC becomes
        // 0xE3FC. The first three frames must be E3, E1, then E2.
        int[] queries = device.received().stream().limit(3).mapToInt(f -> (f[1] & 0xFF) << 8 | f[2] & 0xFF).toArray();
        assertArrayEquals(new int[] {0xE3FC, 0xE1FC, 0xE2FC}, queries);
        assertEquals(text(R.string.cloudy), mode());
        assertTrue(PritaVo.lightSwitch.isOpened());
        assertTrue(PritaVo.manualBlock.isClickable());
        int[] bars = {R.id.roundProgressBar11, R.id.roundProgressBar22, R.id.roundProgressBar33,
                R.id.roundProgressBar44, R.id.roundProgressBar55, R.id.roundProgressBar66};
        for (int i = 0; i < 6; i++)
            assertEquals(10 * (i + 1), ((RoundProgressBar) activity.findViewById(bars[i])).getProgress());
        // With three-channel set, the fourth and sixth light rows are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.light4_mly).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.light6_mly).getVisibility());
    }

    @Test
    public void pollSendsEverySecondAndMultipleIpSendsEveryFrameToTheOtherDevice() throws Exception {
        LightController device = host.device(0), other = host.device(1);
        MainScreen.open(device, A, B);
        AppHost.waitFor(() -> count(other, 0xE2, 0xFC) == 2, 10000); // each frame goes out twice
        assertEquals(2, count(other, 0xE3, 0xFC));
        assertEquals(2, count(other, 0xE1, 0xFC));
        assertEquals(1, count(device, 0xE3, 0xFC)); // the open device gets it once, on its own connection
        device.clearReceived();
        // Counting restarts after clearReceived, so the timing below covers only polls.
        long start = System.currentTimeMillis();
        AppHost.waitFor(() -> hidden(device) >= 6, 10000);
        // Six hidden frames take two polls; with polls a second apart, at least 900 ms must pass,
        // which leaves 100 ms for timer jitter.
        assertTrue(System.currentTimeMillis() - start >= 900); // two polls of three frames, a second apart
        AppHost.waitFor(() -> hidden(other) >= 6, 5000);
    }

    @Test
    public void watchdogReconnectsAfterTenSilentTicksAndShowsNoneAfterFifty() throws Exception {
        LightController device = host.device(0).setMode(3);
        PritaVo activity = MainScreen.open(device).get();
        AppHost.waitFor(() -> text(R.string.cloudy).equals(mode()), 10000);
        PritaVo.statusTimer.cancel(); // its task is run by hand below, one call a tick
        PritaVo.sendTimer.cancel();
        // A fresh instance of the onResume watchdog bound to this activity. The counters it works
        // on are PritaVo statics that open reset, so running it by hand acts on the same state the
        // cancelled timer's task did.
        TimerTask watchdog = MainScreen.watchdog(activity);
        // With the device stopped, the command sent next gets no reply, so each run of the
        // watchdog counts a silent tick.
        device.stop();
        PritaVo.test3Button.performClick(); // a command the silent device leaves unanswered
        // Nine runs stay below the reconnect point, so no message 0 is queued yet; the tenth run
        // queues one.
        for (int tick = 1; tick < 10; tick++) watchdog.run();
        assertFalse(PritaVo.mainHandler.hasMessages(0));
        watchdog.run();
        assertTrue(PritaVo.mainHandler.hasMessages(0)); // the reconnect
        long start = System.currentTimeMillis();
        // Idling runs the queued reconnect message on the main looper, and the time is measured
        // around it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 2000); // the main thread is not held
        assertEquals(text(R.string.connecting), mode());
        // A new device on the same address A with another clock, so reading 11:45 shows the screen
        // reconnected to it rather than keeping the old values.
        replacement = new LightController(A).setClock(11, 45);
        replacement.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // it connects again 3 s on
        AppHost.waitFor(() -> "11:45".contentEquals(PritaVo.timeSynText.getText()), 15000);
        // Waits for the reconnect's E2 FC query and its reply before the watchdog runs, so this
        // run sees a reply.
        AppHost.waitFor(() -> count(replacement, 0xE2, 0xFC) == 1 && PritaVo.replyReceived, 5000);
        watchdog.run(); // sees the replies: both counts start again
        assertEquals(0, PritaVo.warnCounter);

        replacement.stop();
        PritaVo.test3Button.performClick();
        for (int tick = 1; tick < 50; tick++) watchdog.run(); // reconnects at 10, 20, 30 and 40 stay queued
        // Forty-nine silent runs still leave the mode at Auto; only the fiftieth changes it to
        // none, shown in red.
        assertEquals(text(R.string.Auto), mode());
        watchdog.run();
        assertEquals(text(R.string.none), mode());
        assertEquals(Color.RED, PritaVo.modeText.getCurrentTextColor());
    }

    @Test
    public void anOffSixChannelDeviceDisablesTheModeBlocksAndTheSwitchesSendAndEnableThem() throws Exception {
        // The device reports mode 8, switched off, with model bytes 1E 3C. The screen must show
        // shutdown, name it k003-6 and show the six-channel rows.
        LightController device = host.device(0).setMode(8).setOn(false).setModel(0x1E, 0x3C);
        PritaVo activity = MainScreen.open(device).get();
        AppHost.waitFor(() -> text(R.string.shutdown).equals(mode()), 10000);
        assertFalse(PritaVo.lightSwitch.isOpened());
        assertFalse(PritaVo.manualBlock.isClickable());
        // The auto button is dimmed to 0.5 alpha, compared with zero tolerance.
        assertEquals(0.5f, PritaVo.goAutoButton.getAlpha(), 0f);
        assertEquals("k003-6", PritaVo.deviceName);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.light4_mly).getVisibility());
        // The poll is stopped and the received frames cleared, so each switch tap adds exactly one
        // hidden frame: 1, then 2, then 3.
        MainScreen.stopPoll(device);
        MainScreen.tap(PritaVo.lightSwitch);
        AppHost.waitFor(() -> hidden(device) == 1, 5000);
        assertTrue(PritaVo.cloudyBlock.isClickable());
        // Settling lets the first tap's animation end before the switch is tapped again.
        MainScreen.settle(PritaVo.lightSwitch);
        MainScreen.tap(PritaVo.lightSwitch);
        AppHost.waitFor(() -> hidden(device) == 2, 5000);
        assertFalse(PritaVo.timerBlock.isClickable());
        MainScreen.tap(PritaVo.bulbSwitch);
        AppHost.waitFor(() -> hidden(device) == 3, 5000);
        assertTrue(PritaVo.bulbSwitch.isOpened());
    }

    @Test
    public void syncAutoAndTestButtonsSendAndBackTwiceExits() throws Exception {
        LightController device = host.device(0);
        PritaVo activity = MainScreen.open(device).get();
        MainScreen.stopPoll(device);
        PritaVo.syncTimeButton.performClick();
        PritaVo.goAutoButton.performClick();
        PritaVo.test3Button.performClick();
        PritaVo.test4Button.performClick();
        // The four button presses must add up to six hidden frames now that the poll is stopped.
        AppHost.waitFor(() -> hidden(device) == 6, 5000);
        PritaVo.test1Button.performClick();
        // test1 only reports the connection state in a toast.
        assertEquals("socketTCP.isopened", ShadowToast.getTextOfLatestToast());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The same KeyEvent is dispatched twice: the first press only warns with a toast, and the
        // second finishes the activity and starts the home screen.
        activity.dispatchKeyEvent(back);
        assertEquals(text(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void systemBlocksShowDialogsAndModeBlocksOpenTheirScreens() throws Exception {
        PritaVo activity = MainScreen.open(host.device(0)).get();
        assertEquals(View.VISIBLE, PritaVo.mainLayout.getVisibility());
        assertEquals(View.VISIBLE, PritaVo.systemLayout.getVisibility());
        // Only the prefix is compared, because the version number follows it.
        assertTrue(PritaVo.appVersionText.getText().toString().startsWith(text(R.string.software_version)));
        PritaVo.appBlock.performClick();
        assertEquals(text(R.string.appdg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        PritaVo.hardBlock.performClick();
        assertEquals(text(R.string.harddg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        PritaVo.helpBlock.performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("www.brand.example", help.getData().getHost());
        // Blocks and screens are paired by index, so block i must start screens[i]; for example,
        // cloudyBlock at index 3 starts cloudyActivity.
        View[] blocks = {PritaVo.guideBlock, PritaVo.manualBlock, PritaVo.lightningBlock, PritaVo.cloudyBlock, PritaVo.timerBlock};
        Class<?>[] screens = {guideview.class, manualActivity.class, lightningActivity.class, cloudyActivity.class, timerActivity.class};
        for (int i = 0; i < blocks.length; i++) {
            blocks[i].performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void restoreDefaultsAsksThenResetsTheScheduleAndSends() throws Exception {
        LightController device = host.device(0);
        MainScreen.open(device);
        MainScreen.stopPoll(device);
        // Writes three enabled timers and hour 5 for entry 10 straight to prefs, then loadTimers
        // copies them into the edit arrays so the dialog's effect can be seen.
        PritaVo.prefsEditor.putInt("timerEnableNumber[0]", 3).putInt("timerHour[0][10]", 5).commit();
        PritaVo.timerManager.loadTimers();
        PritaVo.restoreBlock.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.restore_default_ask), shadowOf(ask).getMessage().toString());
        // The negative button dismisses the dialog with no change, so the count stays at 3.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, PritaVo.editTimerEnableNumber[0]);
        PritaVo.restoreBlock.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button restores the default schedule: 11 enabled timers with entry 10 at
        // hour 23, written to prefs as well as to the edit arrays, and one hidden frame sent to
        // the device.
        assertEquals(11, PritaVo.editTimerEnableNumber[0]);
        assertEquals(23, PritaVo.editTimerHour[0][10]);
        assertEquals(11, PritaVo.prefs.getInt("timerEnableNumber[0]", 0));
        AppHost.waitFor(() -> hidden(device) == 1, 5000);
    }
}
