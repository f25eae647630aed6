package com.pritavo.mainController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritavo.sosciup.R;

import lightcontroller.LightController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetWifiScreenTest {
    private AppHost host;
    private WifiManager wifi;
    private setWifiActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost("127.0.0.1");
        Context app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = new ArrayList<>();
        // Each pair is an SSID and its capabilities string. The order matters because
        // eachScanEntryPicksItsEncryptionIndex expects one encryption index per position, from
        // Shop at 4 to Cafe at 0.
        String[][] networks = {
                {"Shop", "[WPA-PSK-CCMP][ESS]"}, {"Home", "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]"},
                {"Lab", "[WPA-PSK-TKIP]"}, {"Flat", "[WPA2-PSK-CCMP]"}, {"Yard", "[WPA2-PSK-TKIP]"},
                {"Barn", "[WPA-PSK-TKIP][WPA2-PSK-TKIP]"}, {"Attic", "[WEP][ESS]"}, {"Cafe", "[ESS]"}};
        for (String[] n : networks) {
            ScanResult r = new ScanResult();
            r.SSID = n[0];
            r.capabilities = n[1];
            results.add(r);
        }
        // This is set before the activity is built, so its first scan already sees these results.
        shadowOf(wifi).setScanResults(results);
        Intent intent = new Intent(app, setWifiActivity.class);
        // This fails with a clear message when the activity is not declared, rather than somewhere
        // inside buildActivity.
        assertNotNull("registered in the manifest", app.getPackageManager().resolveActivity(intent, 0));
        activity = Robolectric.buildActivity(setWifiActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Clicks butscan and returns the list in the newest dialog. Asserting that the dialog is
     * showing keeps later item clicks from landing on a stale dialog.
     */
    private ListView openScan() {
        activity.findViewById(R.id.butscan).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.list);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanPickAndSendPostsTheConfigToTheGatewayAndShowsIt() throws Exception {
        ListView list = openScan();
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Home", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        // Position 1 is Home, whose capabilities carry both WPA and WPA2 PSK with CCMP. That picks
        // spinner index 8 and the wpawpa2ccmp token in the body.
        list.performItemClick(null, 1, 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Home", text(R.id.ssid));
        assertEquals(8, ((Spinner) activity.findViewById(R.id.wps)).getSelectedItemPosition());

        ((EditText) activity.findViewById(R.id.pwd)).setText("key123");
        activity.findViewById(R.id.but_psot).performClick();
        LightController device = host.device(0);
        // The send finishes off the main thread, so the test polls for up to 10 s for the request
        // instead of reading it at once.
        AppHost.waitFor(() -> device.lastHttpRequest() != null, 10000);
        String request = device.lastHttpRequest();
        String content = "netmode=2&dhcpd=0&wifi_conf=Home,wpawpa2ccmp,key123&dhcpc=1&net_commit=1&reconn=1";
        assertTrue(request, request.startsWith("POST /goform/ser2netconfigAT HTTP/1.1\r\nHost: 127.0.0.1\r\n"));
        // Content-Length must equal the body's length. The fields are joined with &, and wifi_conf
        // packs the SSID, the encryption token and the key, separated by commas.
        assertTrue(request, request.contains("Content-Length: " + content.length() + "\r\n\r\n" + content));
        // The whole request text is echoed into the show view.
        assertEquals(request, text(R.id.show));
        assertEquals(activity.getString(R.string.setting_ok), ShadowToast.getTextOfLatestToast());
        // After a successful send, the SSID and key fields are emptied.
        assertEquals("", text(R.id.ssid));
        assertEquals("", text(R.id.pwd));
    }

    @Test
    public void sendEncodesTheNameAndKeyAndCountsTheBodyInBytes() throws Exception {
        ((EditText) activity.findViewById(R.id.ssid)).setText("Caf\u00e9");
        ((EditText) activity.findViewById(R.id.pwd)).setText("a&b=c");
        activity.findViewById(R.id.but_psot).performClick();
        AppHost.waitFor(() -> host.device(0).lastHttpRequest() != null, 10000);
        // No scan pick was made, so the spinner stays at index 0 and the body says opennone. é
        // becomes its two UTF-8 bytes C3 A9, and the & and = in the key are escaped, so the key
        // cannot split into extra form fields. The encoded body is plain ASCII, so its char count
        // equals the byte count that Content-Length must carry.
        String content = "netmode=2&dhcpd=0&wifi_conf=Caf%C3%A9,opennone,a%26b%3Dc&dhcpc=1&net_commit=1&reconn=1";
        assertTrue(host.device(0).lastHttpRequest().endsWith("Content-Length: " + content.length() + "\r\n\r\n" + content + "\r\n\r\n"));
    }

    @Test
    public void eachScanEntryPicksItsEncryptionIndex() {
        // The expected spinner index for each scan entry, in setUp order.
        int[] expected = {4, 8, 3, 6, 5, 7, 1, 0};
        for (int i = 0; i < expected.length; i++) {
            openScan().performItemClick(null, i, i);
            assertEquals("entry " + i, expected[i], ((Spinner) activity.findViewById(R.id.wps)).getSelectedItemPosition());
        }
        // The loop's last pick was Cafe, whose capabilities are only [ESS]. That maps to index 0
        // and leaves the capabilities text in the show view.
        assertTrue(text(R.id.show), text(R.id.show).contains("[ESS]")); // unsupported: says so and names it
        // Reopens the scan dialog to check that butexit closes it without finishing the activity.
        openScan();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.butexit)).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptySsidOrKeyShowsItsToastAndSendsNothing() throws Exception {
        ((EditText) activity.findViewById(R.id.pwd)).setText("key123");
        activity.findViewById(R.id.but_psot).performClick();
        assertEquals(activity.getString(R.string.choose_net), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.ssid)).setText("Home");
        ((EditText) activity.findViewById(R.id.pwd)).setText("  ");
        // The SSID is now set, but a key of only spaces counts as empty, so the input_key toast
        // replaces choose_net.
        activity.findViewById(R.id.but_psot).performClick();
        assertEquals(activity.getString(R.string.input_key), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.show));
        // Neither rejected attempt wrote to show or sent a request.
        assertEquals(0, host.device(0).httpRequestCount());
    }
}
