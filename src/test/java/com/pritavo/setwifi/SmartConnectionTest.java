/*
 * Tests the SmartConnection Wi-Fi setup wizard. setUp reports the phone as connected to Home and
 * clears IoTManagerNative's recorded SSID and running flag, as well as
 * connectAcitivity.pendingSearch. Each test sets scan results before building the activity,
 * because the auth mode label is already filled in once setup returns. Start and Stop are checked
 * through IoTManagerNative's static fields, progress through the static progressBar and
 * progressTimer, and the timeout by moving elapsedSeconds. The timeout path ends on the connect
 * screen, which then searches and finds the AppHost on 127.0.0.1.
 */
package com.pritavo.setwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pritavo.mainController.AppHost;
import com.pritavo.mainController.ConnectionManager;
import com.pritavo.mainController.connectAcitivity;
import com.pritavo.sosciup.R;

import mediatek.android.IoTManager.IoTManagerNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartConnectionTest {
    private AppHost host;
    private WifiManager wifi;
    private ActivityController<connectAcitivity> connectScreen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost("127.0.0.1");
        Context app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        // These static fields outlive a test, so the recorded SSID, the running flag and the
        // pending search are reset before anything runs.
        IoTManagerNative.lastSsid = null;
        IoTManagerNative.running = false;
        connectAcitivity.pendingSearch = false;
    }

    @After
    public void tearDown() {
        // progressTimer is static and can keep ticking after the activity is gone, so it is
        // cancelled. scanning is cleared in case a test started a search.
        if (SmartConnection.progressTimer != null) SmartConnection.progressTimer.cancel();
        ConnectionManager.scanning = false;
        host.stop();
    }

    private static ScanResult scan(String ssid, String capabilities) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = capabilities;
        return r;
    }

    private void scanResults(ScanResult... results) {
        List<ScanResult> list = new ArrayList<>();
        for (ScanResult r : results) list.add(r);
        shadowOf(wifi).setScanResults(list);
    }

    /** Opens the wizard as the connect screen does: click its set-Wi-Fi block, build the intent it starts. */
    private SmartConnection openFromConnectScreen() {
        // The connect screen is kept in a field, so the timeout test can bring it back later.
        connectScreen = Robolectric.buildActivity(connectAcitivity.class).setup();
        connectScreen.get().findViewById(R.id.setwifi_block).performClick();
        Intent started = shadowOf(connectScreen.get()).getNextStartedActivity();
        assertEquals(SmartConnection.class.getName(), started.getComponent().getClassName());
        // Pauses and stops the connect screen as if the wizard had covered it.
        connectScreen.pause().stop();
        return Robolectric.buildActivity(SmartConnection.class, started).setup().get();
    }

    private static String text(SmartConnection a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(SmartConnection a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void wizardWalksFourStepsAndStartsAndStopsSmartConnection() {
        // Cafe is not the connected network, so only Home's entry sets the WPA-PSK WPA2-PSK label.
        scanResults(scan("Cafe", "[WEP]"), scan("Home", "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]"));
        SmartConnection a = openFromConnectScreen();
        assertTrue(shown(a, R.id.one));
        // The panels go one, two, wifi, four. Each button hides the current panel, shows the next
        // one and sets setwifi_tv to that step's title.
        a.findViewById(R.id.into_connect).performClick();
        assertTrue(shown(a, R.id.two) && !shown(a, R.id.one));
        assertEquals(a.getString(R.string.step1), text(a, R.id.setwifi_tv));
        a.findViewById(R.id.into_connect2).performClick();
        assertTrue(shown(a, R.id.wifi) && !shown(a, R.id.two));
        assertEquals(a.getString(R.string.step2), text(a, R.id.setwifi_tv));

        assertEquals("Home", text(a, R.id.SSIDEdit));
        assertEquals("WPA-PSK WPA2-PSK", text(a, R.id.AuthModeView));
        ((EditText) a.findViewById(R.id.PasswordEdit)).setText("pass1234");
        View start = a.findViewById(R.id.StartButton), stop = a.findViewById(R.id.StopButton);
        // Stop is disabled until Start is pressed; after that, each press swaps which of the two
        // buttons is enabled.
        assertFalse(stop.isEnabled());
        start.performClick();
        assertEquals("Home", IoTManagerNative.lastSsid);
        assertEquals("pass1234", IoTManagerNative.lastPassword);
        // WPA-PSK together with WPA2-PSK is sent as auth mode 9.
        assertEquals(9, IoTManagerNative.lastAuthMode);
        assertTrue(IoTManagerNative.running && stop.isEnabled() && !start.isEnabled());
        stop.performClick();
        assertTrue(!IoTManagerNative.running && start.isEnabled() && !stop.isEnabled());

        a.findViewById(R.id.into_connect3).performClick();
        assertTrue(shown(a, R.id.four) && !shown(a, R.id.wifi));
        assertEquals(a.getString(R.string.step3), text(a, R.id.setwifi_tv));
        // The last step's button finishes the wizard.
        a.findViewById(R.id.into_connect4).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void authModeComesFromTheFirstSecuredScanEntryOfTheConnectedNetwork() {
        // {capabilities of the "Home" entries, label, security type}; other SSIDs are skipped and
        // an open entry does not stop the search.
        String[][] cases = {
                {"[WEP]", "OPEN-WEP", "0"},
                {"[WPA2-PSK-CCMP][ESS]", "WPA2-PSK", "7"},
                {"[WPA-PSK-TKIP]", "WPA-PSK", "4"},
                {"[WPA-EAP-CCMP][WPA2-EAP-CCMP]", "WPA-EAP WPA2-EAP", "8"},
                {"[WPA2-EAP-CCMP]", "WPA2-EAP", "6"},
                {"[WPA-EAP-TKIP]", "WPA-EAP", "3"},
                {"[ESS]", "OPEN", "0"},
        };
        // Each case builds a new activity, and Stop follows Start, so every case begins with
        // nothing running.
        for (String[] c : cases) {
            // The list holds Other, which is skipped, and an open Home entry, which is passed
            // over. Next comes the case's entry, which decides the mode, and a trailing Home WEP
            // entry, which must not win.
            scanResults(scan("Other", "[WPA2-PSK-CCMP]"), scan("Home", "[ESS]"), scan("Home", c[0]), scan("Home", "[WEP]"));
            // For the open case the list is replaced by one with no secured Home entry, since the
            // trailing WEP entry would otherwise be taken.
            if (c[1].equals("OPEN")) scanResults(scan("Other", "[WEP]"), scan("Home", c[0]));
            SmartConnection a = Robolectric.buildActivity(SmartConnection.class).setup().get();
            assertEquals(c[0], c[1], text(a, R.id.AuthModeView));
            a.findViewById(R.id.StartButton).performClick();
            // Parsing as a byte lets the expected security type compare with lastAuthMode by
            // value, for example 7 for WPA2-PSK.
            assertEquals(c[0], Byte.parseByte(c[2]), IoTManagerNative.lastAuthMode);
            a.findViewById(R.id.StopButton).performClick();
        }
    }

    @Test
    public void passwordButtonShowsAndHidesThePassword() {
        // No scan results are needed, because only the password field is checked.
        scanResults();
        SmartConnection a = Robolectric.buildActivity(SmartConnection.class).setup().get();
        EditText password = a.findViewById(R.id.PasswordEdit);
        password.setText("pass1234");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // showpwd toggles the PwdCheck box and switches the field between masked and
        // visible-password input. The typed text is kept both ways.
        a.findViewById(R.id.showpwd).performClick();
        assertTrue(((CheckBox) a.findViewById(R.id.PwdCheck)).isChecked());
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertEquals("pass1234", password.getText().toString());
        a.findViewById(R.id.showpwd).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals("pass1234", password.getText().toString());
    }

    @Test
    public void leavingWhileConnectingStopsSmartConnection() {
        scanResults(scan("Home", "[WPA2-PSK-CCMP]"));
        ActivityController<SmartConnection> c = Robolectric.buildActivity(SmartConnection.class).setup();
        c.get().findViewById(R.id.StartButton).performClick();
        // Leaving through setwifi_return and destroying the activity while connecting must stop
        // the native connection.
        c.get().findViewById(R.id.setwifi_return).performClick();
        c.pause().stop().destroy();
        assertFalse(IoTManagerNative.running);
    }

    @Test
    public void timeoutStopsAndOffersANewSearchThatTheConnectScreenRuns() throws Exception {
        scanResults(scan("Home", "[WPA2-PSK-CCMP]"));
        SmartConnection a = openFromConnectScreen();
        a.findViewById(R.id.StartButton).performClick();
        // Waiting for the first tick shows the progress timer is running before the counter is
        // moved.
        AppHost.waitFor(() -> SmartConnection.progressBar.getProgress() >= 1, 10000);
        a.elapsedSeconds = 120; // the next tick of the app's own timer is tick 121
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.back_seach), shadowOf(dialog).getMessage().toString());
        // At the timeout, the bar resets, the connection stops and Start is enabled again, all
        // before the user answers the dialog.
        assertEquals(0, SmartConnection.progressBar.getProgress());
        assertFalse(IoTManagerNative.running);
        assertTrue(a.findViewById(R.id.StartButton).isEnabled());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper, so the work queued by the button runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the dialog finishes the wizard and leaves pendingSearch set for the connect
        // screen.
        assertTrue(a.isFinishing() && connectAcitivity.pendingSearch);
        connectScreen.restart().start().resume();
        assertFalse(connectAcitivity.pendingSearch);
        AppHost.waitFor(() -> !connectAcitivity.deviceList.isEmpty(), 20000);
        assertEquals("127.0.0.1", connectAcitivity.deviceList.get(0).get("deviceIP"));
    }

    @Test
    public void noTimeoutDialogWhileTheScreenIsStopped() throws Exception {
        scanResults(scan("Home", "[WPA2-PSK-CCMP]"));
        ActivityController<SmartConnection> c = Robolectric.buildActivity(SmartConnection.class).setup();
        c.get().findViewById(R.id.StartButton).performClick();
        AppHost.waitFor(() -> SmartConnection.progressBar.getProgress() >= 1, 10000);
        // The screen is stopped before the timeout. Its next tick still resets the bar to 0 but
        // must not show a dialog.
        c.pause().stop();
        c.get().elapsedSeconds = 120;
        AppHost.waitFor(() -> SmartConnection.progressBar.getProgress() == 0, 10000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
