// Stand-in for the vendor smart-connection SDK class that SmartConnection calls (its real methods
// broadcast the Wi-Fi credentials to the module). This plain Java stand-in broadcasts nothing: it
// only keeps what it was given, so a run or a test can see what SmartConnection passed.
package mediatek.android.IoTManager;

public class IoTManagerNative {
    /** What the last StartSmartConnection call was given. */
    public static volatile String lastSsid, lastPassword;
    public static volatile byte lastAuthMode;
    /** True between StartSmartConnection and StopSmartConnection. */
    public static volatile boolean running;

    public void StartSmartConnection(String ssid, String password, byte authMode) {
        lastSsid = ssid;
        lastPassword = password;
        lastAuthMode = authMode;
        running = true;
    }

    public void StopSmartConnection() {
        running = false;
    }
}
