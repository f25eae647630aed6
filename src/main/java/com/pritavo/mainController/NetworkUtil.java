/*
 * Holds two helpers. bytesToHex turns raw device ID bytes into hex text, and getGatewayIp reads
 * the gateway address that Wi-Fi DHCP reported and writes it in dotted decimal.
 */
package com.pritavo.mainController;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    /**
     * Gives two lowercase hex digits per byte with no separators, so {0x0A, 0xFF} gives "0aff".
     * Null or empty input returns null. handleStatusPacket compares the result with
     * "ffffffffffffff".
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
        return sb.toString();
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

            // Returns null when there is no active network or it is not connected. The gateway is
            // read from WifiManager without checking that the connected network is Wi-Fi.
            if (activeNetwork != null
                    && activeNetwork.getState().equals(NetworkInfo.State.CONNECTED)) {

                WifiManager wifiManager = (WifiManager) context
                        .getSystemService(Context.WIFI_SERVICE);

                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

                int gateway = dhcpInfo.gateway;

                int first, second, third, fourth;

                // The gateway address is stored in little-endian byte order
                first = gateway & 255;
                second = (gateway >> 8) & 255;
                third = (gateway >> 16) & 255;
                fourth = (gateway >> 24) & 255;

                gatewayIp = first + "." + second + "." + third + "." + fourth;
            } else {
                gatewayIp = null;
            }
        }
        return gatewayIp;
    }

}
