/*
 * Test fixture that fakes a connected Wi-Fi network through Robolectric shadows and runs one
 * LightController per given address. Tests build it before starting an activity, reach devices by
 * index and count their open connections. They must call stop when done. waitFor drives the main
 * looper while background threads finish their work.
 */
package com.pritavo.mainController;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import lightcontroller.LightController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the app's host gives it in runs and tests: a connected Wi-Fi on loopback and devices. */
public class AppHost {
    /** The Wi-Fi gateway; its /24 is what the search probes. */
    public static final int GATEWAY = 127 | (1 << 24);

    /**
     * Kept in argument order, so device(0) is the first address passed.
     */
    private final List<LightController> devices = new ArrayList<>();

    /** Connects the Wi-Fi (gateway 127.0.0.1) and starts a device stand-in on each address. */
    public AppHost(String... deviceAddresses) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the Wi-Fi entry and the active network are set, so code that checks either one sees
        // a connected Wi-Fi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the low byte, so 127 | 1 << 24 reads as 127.0.0.1.
        dhcp.gateway = GATEWAY;
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setDhcpInfo(dhcp);
        for (String address : deviceAddresses) {
            LightController device = new LightController(address);
            device.start();
            devices.add(device);
        }
    }

    public LightController device(int i) {
        return devices.get(i);
    }

    /** Connections open on the devices' control ports right now. */
    public int openConnections() {
        int open = 0;
        for (LightController device : devices) open += device.openConnections();
        return open;
    }

    public void stop() {
        for (LightController device : devices) device.stop();
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each idle, so it gets at least one try. The timeout
            // is wall-clock time, not looper time.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post their work to the main looper
            // between idles.
            Thread.sleep(50);
        }
        // One more idle after success runs any UI work the last change posted, so the assertions
        // that follow see it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
