package com.pritavo.mainController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritavo.sosciup.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectScreenTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost("127.0.0.23", "127.0.0.24");
    }

    @After
    public void tearDown() {
        ConnectionManager.scanning = false;
        host.stop();
    }

    @Test
    public void searchListsEachDeviceWithItsMacAndSavesTheList() throws Exception {
        connectAcitivity activity = Robolectric.buildActivity(connectAcitivity.class).setup().get();
        activity.findViewById(R.id.search_block).performClick();
        AppHost.waitFor(() -> connectAcitivity.deviceList.size() == 2, 20000);
        String saved = connectAcitivity.preferences.getString("IpString", "");
        assertTrue(saved, saved.contains("/127.0.0.23") && saved.contains("/127.0.0.24"));
        for (int i = 0; i < 2; i++) {
            String ip = (String) connectAcitivity.deviceList.get(i).get("deviceIP");
            assertEquals(ip.endsWith("23") ? "A017" : "A018", connectAcitivity.deviceList.get(i).get("mac"));
        }
    }
}
