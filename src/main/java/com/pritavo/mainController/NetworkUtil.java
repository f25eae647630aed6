package com.pritavo.mainController;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    /**
     * Works like DeviceProtocol.toHexString but without separators, so {0x0A, 0xFF} gives "0aff".
     * Null or empty input gives null.
     */
    static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        if (bytes == null || bytes.length <= 0)
            return null;
        for (byte aByte : bytes) {
            int v = aByte & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }
        String hex = sb.toString();
        return hex;
    }

    @SuppressWarnings("deprecation")
    public String getGatewayIp(Context context) {

        String gatewayIp = null;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();


        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            gatewayIp = null;
        } else {

            if (activeNetwork != null
                    && activeNetwork.getState().equals(NetworkInfo.State.CONNECTED)) {

                WifiManager wimanager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);

                DhcpInfo d = wimanager.getDhcpInfo();

                int gip = d.gateway;

                int a, b, c, e;

                // The gateway address is stored in little-endian byte order
                a = gip & 255;
                b = (gip >> 8) & 255;
                c = (gip >> 16) & 255;
                e = (gip >> 24) & 255;

                gatewayIp = a + "." + b + "." + c + "." + e;
            } else {
                gatewayIp = null;
            }
        }
        return gatewayIp;
    }

}
