package com.pritavo.mainController;

import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 *  设备注册
 */
public class DeviceRegistry {
    public static DatagramSocket socket;
    public static InetAddress localAddress;

    //设备信息集合，50台设备
    public static boolean[] slotOccupied = new boolean[50];
    public static String[] deviceAddresses = new String[50];//设备IP地址
    public static byte[][] deviceIds = new byte[50][7];
    public static String[] deviceNames = new String[50];
    public static boolean[] deviceOnline = new boolean[50];
    public static String[] deviceLabels = new String[50];
    public static String[] groupNames = new String[4];
    public static int deviceCount = 0;
    public static int selectedDevice = 100;

    /**
     * Resets every slot: names and addresses to "", ID bytes to -1. If binding UDP port 8098
     * fails, the exception is only printed and socket keeps its previous value.
     */
    public DeviceRegistry() {
        localAddress = null;
        Log.d("UDPhread", "UDP");
        for (int i = 0; i < 50; i++) {
            deviceOnline[i] = false;
            deviceNames[i] = "";
            deviceAddresses[i] = "";
            for (int j = 0; j < 7; j++) {
                deviceIds[i][j] = -1;
            }
        }
        try {
            socket = new DatagramSocket(8098);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }
}
