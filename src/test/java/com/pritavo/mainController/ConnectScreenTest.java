package com.pritavo.mainController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pritavo.sosciup.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // justTry and connectAll are static, so without this reset a previous test's value would
        // carry into this activity.
        connectAcitivity.justTry = false;
        connectAcitivity.connectAll = false;
        // Two devices on adjacent addresses. The asserts expect MAC A017 for .23 and A018 for .24.
        host = new AppHost("127.0.0.23", "127.0.0.24");
    }

    @After
    public void tearDown() throws Exception {
        // scanning is cleared first. The wait then returns only once the search thread has died
        // and no ID request still holds a connection.
        ConnectionManager.scanning = false;
        // The search and its ID requests end here, not in the next test's fresh device list.
        AppHost.waitFor(() -> !connectAcitivity.tcpConnector.scanThread.isAlive()
                && host.device(0).openConnections() + host.device(1).openConnections() == 0, 20000);
        host.stop();
    }

    private static connectAcitivity start() {
        // setup() runs create, start and resume, so when this returns the screen's startup work
        // has happened, including any no-Wi-Fi dialog.
        return Robolectric.buildActivity(connectAcitivity.class).setup().get();
    }

    /** The add-IP dialog: types the fourth octet (none when null) and presses OK. */
    private static void addByIp(connectAcitivity activity, String fourth) {
        activity.findViewById(R.id.input_ip_block).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // When fourth is null the field stays untouched, which exercises the empty-input path. The
        // final idle runs whatever the OK handler posted.
        if (fourth != null) ((EditText) dialog.findViewById(R.id.ip_fourth)).setText(fourth);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addAndWait(connectAcitivity activity, String fourth) throws Exception {
        // The size is read before the add, so the wait is for exactly one new entry. If the device
        // never answers, the wait fails after 15 seconds.
        int before = connectAcitivity.deviceList.size();
        addByIp(activity, fourth);
        AppHost.waitFor(() -> connectAcitivity.deviceList.size() == before + 1, 15000);
    }

    private static View row(int i) {
        // No real layout pass happens, so populateItems makes the shadow ListView create its rows
        // from the adapter. It is called on every lookup so the rows reflect the current list.
        shadowOf(connectAcitivity.deviceListView).populateItems();
        return connectAcitivity.deviceListView.getChildAt(i);
    }

    private static Intent nextStarted(connectAcitivity activity) throws Exception {
        Intent[] got = new Intent[1];
        // The array lets the lambda keep the intent it saw, since a lambda can only capture
        // effectively final locals.
        AppHost.waitFor(() -> (got[0] = shadowOf(activity).getNextStartedActivity()) != null, 15000);
        return got[0];
    }

    private static void waitForNewDialog(AlertDialog previous, int message) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(message);
        AppHost.waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Requires a showing dialog other than previous that carries the given message, so an
            // error dialog left from an earlier step cannot satisfy the wait.
            return d != null && d != previous && d.isShowing() && text.contentEquals(shadowOf(d).getMessage());
        }, 15000);
    }

    /**
     * Waits until the ID requests have ended while the UI thread lists nothing, as when a search
     * ends inside the 300 ms that each reply waits; then lets the UI thread list the replies.
     */
    private static void afterRequestsEnd(BooleanSupplier ended) throws InterruptedException {
        // Unlike AppHost.waitFor, this loop never idles the main looper. Replies queued for the UI
        // stay unprocessed until the single idle at the end.
        long end = System.currentTimeMillis() + 15000;
        while (!ended.getAsBoolean()) {
            assertTrue("each ID request reads and closes its own socket", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Both lights are listed once, each with its own MAC, and just those are saved. */
    private static void assertEachListedOnceWithItsMac() {
        // Exactly two entries rules out duplicates from repeated search rounds or concurrent
        // requests.
        assertEquals(2, connectAcitivity.deviceList.size());
        String ips = "", macs = "";
        for (HashMap<String, Object> device : connectAcitivity.deviceList) {
            String ip = (String) device.get("deviceIP");
            // Each IP must carry its own MAC, so a reply read by the wrong request would show up
            // as swapped MACs.
            assertEquals(ip.endsWith("23") ? "A017" : "A018", device.get("mac"));
            ips += "/" + ip;
            macs += "/" + device.get("mac");
        }
        assertEquals(ips, connectAcitivity.preferences.getString("IpString", ""));
        assertEquals(macs, connectAcitivity.preferences.getString("MacString", ""));
    }

    @Test
    public void searchListsEachDeviceOnceWithItsMacAndSavesJustThose() throws Exception {
        connectAcitivity activity = start();
        activity.findViewById(R.id.search_block).performClick();
        // Every round asks the lights (on adjacent addresses) again.
        afterRequestsEnd(() -> !connectAcitivity.tcpConnector.scanThread.isAlive() && host.openConnections() == 0);
        assertEachListedOnceWithItsMac();
    }

    @Test
    public void searchPressedDuringASearchStartsAnotherWithoutHoldingTheMainThread() throws Exception {
        View search = start().findViewById(R.id.search_block);
        search.performClick();
        // The first search thread is kept so it can be told apart from the one the second press
        // starts.
        Thread first = connectAcitivity.tcpConnector.scanThread;
        long start = System.currentTimeMillis();
        search.performClick();
        // The second press must return within 100 ms, so it cannot be waiting for the first search
        // thread to end.
        assertTrue(System.currentTimeMillis() - start < 100);
        AppHost.waitFor(() -> !first.isAlive(), 5000);
        // idleFor also runs tasks posted with a delay of up to 100 ms after the first search has
        // ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A new thread with scanning still set shows that the second press started another search
        // rather than only ending the first one.
        assertTrue(connectAcitivity.tcpConnector.scanThread != first && ConnectionManager.scanning);
    }

    @Test
    public void idRequestsRunningAtOnceEachReadTheirOwnReply() throws Exception {
        start();
        // The search's requests, each on its own thread, but many at once.
        for (int i = 0; i < 100; i++) {
            // 200 requests, alternating between the two addresses, are issued back to back from
            // the test thread. Each reply must still end up paired with its own address.
            connectAcitivity.tcpConnector.sendIdToHost("127.0.0.23", false);
            connectAcitivity.tcpConnector.sendIdToHost("127.0.0.24", false);
        }
        // Together the devices must have accepted all 200 connections, and every connection must
        // be closed, before the list is checked.
        afterRequestsEnd(() -> host.device(0).acceptedCount() + host.device(1).acceptedCount() == 200
                && host.openConnections() == 0);
        assertEachListedOnceWithItsMac();
    }

    @Test
    public void addByIpAsksTheDeviceListsItAndSavesIt() throws Exception {
        connectAcitivity activity = start();
        addAndWait(activity, "24");
        assertEquals("127.0.0.24", connectAcitivity.deviceList.get(0).get("deviceIP"));
        assertEquals("ACMEVIEW-A018", ((TextView) row(0).findViewById(R.id.deviceInfo)).getText().toString());
        assertEquals("/127.0.0.24", connectAcitivity.preferences.getString("IpString", ""));
        assertEquals("/A018", connectAcitivity.preferences.getString("MacString", ""));
        // The device's first received frame must carry 0xE1 in its second byte. The mask reads
        // that byte unsigned.
        assertEquals(0xE1, host.device(1).received().get(0)[1] & 0xFF);
    }

    @Test
    public void listReloadsOnNextStartSelectsAndDeletes() throws Exception {
        connectAcitivity first = start();
        addAndWait(first, "23");
        addAndWait(first, "24");
        // A new activity instance must show both saved devices in the order they were added.
        start();
        assertEquals(2, connectAcitivity.deviceList.size());
        assertEquals("127.0.0.24", ((TextView) row(1).findViewById(R.id.deviceIP)).getText().toString());
        // Ticking row 1's checkbox adds that device, and only it, to selectedDevices.
        row(1).findViewById(R.id.deviceCheckBox).performClick();
        assertEquals(1, connectAcitivity.selectedDevices.size());
        assertEquals("127.0.0.24", connectAcitivity.selectedDevices.get(0).get("deviceIP"));
        // Deleting row 0 must remove it from both the list and the saved IpString, leaving only
        // .24. The next start confirms the MAC stayed paired with its address.
        row(0).findViewById(R.id.del_or_add).performClick();
        assertEquals(1, connectAcitivity.deviceList.size());
        assertEquals("/127.0.0.24", connectAcitivity.preferences.getString("IpString", ""));
        start();
        assertEquals(1, connectAcitivity.deviceList.size());
        assertEquals("A018", connectAcitivity.deviceList.get(0).get("mac"));
    }

    @Test
    public void rowTapConnectsAndOpensTheMainScreenOnThatDevice() throws Exception {
        // The device clock is set to 09:05, so the main screen's time text proves it talked to
        // this device.
        host.device(0).setClock(9, 5);
        connectAcitivity activity = start();
        addAndWait(activity, "23");
        connectAcitivity.deviceListView.performItemClick(row(0), 0, 0);
        Intent intent = nextStarted(activity);
        assertEquals(PritaVo.class.getName(), intent.getComponent().getClassName());
        assertEquals("127.0.0.23", intent.getStringExtra("openIP"));
        // A single-device tap passes the row position and no MultipleIP array.
        assertEquals(0, intent.getIntExtra("IPPosition", -1));
        assertNull(intent.getStringArrayExtra("MultipleIP"));
        ActivityController<PritaVo> main = Robolectric.buildActivity(PritaVo.class, intent).setup();
        AppHost.waitFor(() -> "09:05".contentEquals(PritaVo.timeSynText.getText()), 15000);
        // The main activity is torn down so its work ends before the devices stop.
        main.pause().stop().destroy();
    }

    @Test
    public void rowTapReachesADeviceThatAnswersOnlyAfterTheFirstTry() throws Exception {
        connectAcitivity activity = start();
        addAndWait(activity, "23");
        // The device is down when the tap happens and back up 300 ms later. The tap therefore
        // succeeds only if the connection attempt is retried.
        host.device(0).stop();
        connectAcitivity.deviceListView.performItemClick(row(0), 0, 0);
        Thread.sleep(300);
        host.device(0).start();
        assertEquals(PritaVo.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void idRequestThreadWaitsForADeviceThatIsOfflineAtFirst() throws Exception {
        start();
        host.device(0).stop();
        // The registry is filled by hand, with one address given a leading slash, so sendThread
        // has a target without a search.
        DeviceRegistry.deviceAddresses[0] = "/127.0.0.23";
        DeviceRegistry.deviceCount = 1;
        // The thread starts while the device is still down. Its request must arrive after the
        // device comes back 300 ms later.
        connectAcitivity.tcpConnector.sendThread.start();
        Thread.sleep(300);
        host.device(0).start();
        AppHost.waitFor(() -> host.device(0).received().size() == 1, 5000);
        host.device(0).stop(); // the request's connection stays open for the reader
        // Resetting deviceCount keeps this target from carrying into the next test.
        DeviceRegistry.deviceCount = 0;
    }

    @Test
    public void connectAllPassesEverySelectedDevice() throws Exception {
        connectAcitivity activity = start();
        addAndWait(activity, "23");
        addAndWait(activity, "24");
        row(0).findViewById(R.id.deviceCheckBox).performClick();
        row(1).findViewById(R.id.deviceCheckBox).performClick();
        activity.findViewById(R.id.all_connect).performClick();
        Intent intent = nextStarted(activity);
        assertEquals(PritaVo.class.getName(), intent.getComponent().getClassName());
        // With both devices selected, openIP is the last selected device and MultipleIP lists
        // every selected device in order.
        assertEquals("127.0.0.24", intent.getStringExtra("openIP"));
        assertArrayEquals(new String[]{"127.0.0.23", "127.0.0.24"}, intent.getStringArrayExtra("MultipleIP"));
    }

    @Test
    public void connectAllAfterADeleteConnectsTheSelectedDevicesLeft() throws Exception {
        connectAcitivity activity = start();
        addAndWait(activity, "23");
        addAndWait(activity, "24");
        row(0).findViewById(R.id.deviceCheckBox).performClick();
        row(1).findViewById(R.id.deviceCheckBox).performClick();
        // Deleting a selected row must also drop it from the selection, so only .24 is passed on.
        row(0).findViewById(R.id.del_or_add).performClick();
        activity.findViewById(R.id.all_connect).performClick();
        Intent intent = nextStarted(activity);
        assertEquals("127.0.0.24", intent.getStringExtra("openIP"));
        assertArrayEquals(new String[]{"127.0.0.24"}, intent.getStringArrayExtra("MultipleIP"));
    }

    @Test
    public void justTryOpensTheMainScreenAndSendsNothing() throws Exception {
        connectAcitivity activity = start();
        activity.findViewById(R.id.justtry).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PritaVo.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getStringExtra("openIP"));
        // These counters are static, so both are reset to keep earlier tests from satisfying the
        // wait.
        PritaVo.reconnectCounter = PritaVo.warnCounter = 0;
        ActivityController<PritaVo> main = Robolectric.buildActivity(PritaVo.class, intent).setup();
        // Polls run every second; past 10 silent ticks the reply watchdog would reconnect.
        AppHost.waitFor(() -> PritaVo.warnCounter > 10, 30000);
        main.pause().stop().destroy();
        // No device accepted a connection, so try mode ran the whole time without the network.
        assertEquals(0, host.device(0).acceptedCount() + host.device(1).acceptedCount());
    }

    @Test
    public void firstTimeViewShowsOnceAndSkipHidesIt() {
        connectAcitivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.first_time_view).getVisibility());
        activity.findViewById(R.id.skip).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.first_time_view).getVisibility());
        // A second start() must keep the view hidden, so the skip is remembered beyond one
        // activity instance.
        assertEquals(View.GONE, start().findViewById(R.id.first_time_view).getVisibility());
    }

    @Test
    public void noWifiAsksToTurnItOnAndDoesNotSearch() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, off);
        // The active network is switched to the mobile entry, so nothing reports Wi-Fi as
        // connected.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        connectAcitivity activity = start();
        String text = activity.getString(R.string.turn_on_wifi);
        AlertDialog atStart = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text, shadowOf(atStart).getMessage().toString());
        activity.findViewById(R.id.search_block).performClick();
        AlertDialog onSearch = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog on search, not the one from startup, shows that the press itself checked
        // Wi-Fi.
        assertTrue(onSearch != atStart && text.contentEquals(shadowOf(onSearch).getMessage()));
        // Neither the flag nor the thread shows a search having started.
        assertFalse(ConnectionManager.scanning || connectAcitivity.tcpConnector.scanThread.isAlive());
    }

    @Test
    public void addByIpRejectsAnEmptyOrListedAddress() throws Exception {
        connectAcitivity activity = start();
        addByIp(activity, null);
        assertEquals(activity.getString(R.string.input_right_ip), ShadowToast.getTextOfLatestToast());
        addAndWait(activity, "23");
        addByIp(activity, "23");
        assertEquals(activity.getString(R.string.exist_ip), ShadowToast.getTextOfLatestToast());
        assertEquals(1, connectAcitivity.deviceList.size());
        // The device received only the first add's request, so the duplicate was rejected without
        // contacting it.
        assertEquals(1, host.device(0).received().size());
    }

    @Test
    public void addByIpWithTheTypedOctetDeletedAsksForAnAddress() {
        connectAcitivity activity = start();
        activity.findViewById(R.id.input_ip_block).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText fourth = dialog.findViewById(R.id.ip_fourth);
        fourth.setText("23");
        // Typing and then clearing the field covers input that was changed back to empty, rather
        // than never typed.
        fourth.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.input_right_ip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAddressWithNoDeviceShowsTheErrorDialog() throws Exception {
        connectAcitivity activity = start();
        addAndWait(activity, "23");
        host.device(1).stop();
        addByIp(activity, "24");
        // Passing null as previous accepts any showing error dialog. The failed add must not grow
        // the list.
        waitForNewDialog(null, R.string.error_ip);
        assertEquals(1, connectAcitivity.deviceList.size());

        // This dialog is kept so the next wait requires a newer one, raised by the row tap.
        AlertDialog added = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        host.device(0).stop();
        connectAcitivity.deviceListView.performItemClick(row(0), 0, 0);
        waitForNewDialog(added, R.string.error_ip);
        // No activity was started for the unreachable device.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void connectAllWithNothingSelectedShowsTheErrorDialog() throws Exception {
        connectAcitivity activity = start();
        addAndWait(activity, "23");
        // Pressing all_connect with a listed but unselected device shows the same error dialog and
        // starts nothing.
        activity.findViewById(R.id.all_connect).performClick();
        waitForNewDialog(null, R.string.error_ip);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
