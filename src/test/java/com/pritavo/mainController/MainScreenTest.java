package com.pritavo.mainController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.pritavo.sosciup.R;

import lightcontroller.LightController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost("127.0.0.23", "127.0.0.24");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void openingConnectsQueriesAndShowsTheDeviceState() throws Exception {
        LightController device = host.device(0).setVersion(1, 10).setClock(9, 5).setThreeChannel(true).setLevels(10, 20, 30, 0, 0, 0);
        Robolectric.buildActivity(connectAcitivity.class).setup();
        ConnectionManager.deviceAddress = java.net.InetAddress.getByName("127.0.0.23");
        connectAcitivity.tcpConnector = new ConnectionManager(connectAcitivity.appContext);
        Intent intent = new Intent().putExtra("openIP", "127.0.0.23");
        PritaVo activity = Robolectric.buildActivity(PritaVo.class, intent).setup().get();
        AppHost.waitFor(() -> "09:05".contentEquals(PritaVo.timeSynText.getText()), 10000);
        AppHost.waitFor(() -> PritaVo.hardVersionText.getText().toString().equals("V_110"), 10000);
        AppHost.waitFor(() -> PritaVo.progressValues[2] == 30, 10000);
        assertEquals(View.GONE, activity.findViewById(R.id.light4_mly).getVisibility());
    }
}
