/*
 * Helpers shared by the screen tests. open resets the static state of PritaVo and the other
 * screens, points the connection code at one LightController and builds PritaVo with the extras
 * connectAcitivity would pass, then waits for the device's first E2 FC frame. close cancels the
 * timers, closes the socket and drops the queued reconnects that open leaves behind. The other
 * helpers count received frames, stop the poll so counts start from zero, reach the reply
 * watchdog, and press or settle switches. Call open before the other helpers, and call close in
 * tearDown before the host stops.
 */
package com.pritavo.mainController;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import lightcontroller.LightController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.time.Duration;
import java.util.TimerTask;

/** Opens PritaVo for a stand-in as connectAcitivity's message 102 does; helpers for the screen tests. */
class MainScreen {
    /**
     * Loopback addresses the tests hand to AppHost and to the MultipleIP list.
     */
    static final String A = "127.0.4.23", B = "127.0.4.24";

    static ActivityController<PritaVo> open(LightController device, String... multipleIp) throws Exception {
        connectAcitivity.justTry = false;
        PritaVo.replyReceived = true;
        PritaVo.reconnectCounter = 0;
        PritaVo.warnCounter = 0;
        PritaVo.deviceProtocol = null; // as on the app's first launch
        manualActivity.saveRequested = false;
        // This runs before the ConnectionManager below is constructed from
        // connectAcitivity.appContext.
        Robolectric.buildActivity(connectAcitivity.class).setup();
        // deviceAddress is set before the ConnectionManager is created, so the connection goes to
        // this device.
        ConnectionManager.deviceAddress = InetAddress.getByName(device.address());
        connectAcitivity.tcpConnector = new ConnectionManager(connectAcitivity.appContext);
        Intent intent = new Intent().putExtra("openIP", device.address()).putExtra("IPPosition", 0);
        if (multipleIp.length > 0) intent.putExtra("MultipleIP", multipleIp);
        ActivityController<PritaVo> main = Robolectric.buildActivity(PritaVo.class, intent).setup();
        // The screen tests expect the three opening queries in the order E3, E1, E2, so one E2 FC
        // frame marks that all three have arrived and later counts start from a known point.
        AppHost.waitFor(() -> count(device, 0xE2, 0xFC) == 1, 10000);
        return main;
    }

    static void close() {
        // The timers and the socket are each checked for null, so close still runs when a test
        // stopped before they were made.
        if (PritaVo.sendTimer != null) PritaVo.sendTimer.cancel();
        if (PritaVo.statusTimer != null) PritaVo.statusTimer.cancel();
        try { if (PritaVo.socket != null) PritaVo.socket.close(); } catch (Exception e) { /* closed */ }
        PritaVo.mainHandler.removeMessages(0); // queued reconnects and the connections they open 3 s on
    }

    /** A new instance of the reply watchdog, the first task onResume schedules (the poll is the second). */
    static TimerTask watchdog(PritaVo activity) throws Exception {
        // Anonymous classes of PritaVo are named PritaVo$1, PritaVo$2 and so on. The loop tries
        // them in order and returns the first TimerTask declared inside onResume. If there is
        // none, Class.forName throws ClassNotFoundException once the numbers run past the last
        // class.
        for (int i = 1; ; i++) {
            Class<?> c = Class.forName(PritaVo.class.getName() + "$" + i);
            if (TimerTask.class.isAssignableFrom(c) && String.valueOf(c.getEnclosingMethod()).contains("onResume")) {
                // An anonymous inner class's constructor takes the enclosing instance, so the task
                // acts on the given activity; setAccessible is needed because that constructor is
                // not public.
                Constructor<?> k = c.getDeclaredConstructor(PritaVo.class);
                k.setAccessible(true);
                return (TimerTask) k.newInstance(activity);
            }
        }
    }

    /** Stops the once-a-second poll, lets what it sent arrive, then clears what the stand-in got. */
    static void stopPoll(LightController device) throws InterruptedException {
        // Cancelling stops any further polls, and idling the main looper runs whatever is already
        // queued.
        PritaVo.sendTimer.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Each poll sends three hidden frames, so a count that is a multiple of three means no
        // poll is half delivered; a count of 4 would mean one is still arriving. clearReceived
        // then starts the caller's counts from zero.
        AppHost.waitFor(() -> hidden(device) % 3 == 0, 5000);
        device.clearReceived();
    }

    static long count(LightController device, int cmd, int kind) {
        // Bytes are masked with 0xFF because Java bytes are signed: 0xE2 is stored as -30, and -30
        // & 0xFF gives 226, which equals the int 0xE2.
        return device.received().stream().filter(f -> (f[1] & 0xFF) == cmd && (f[2] & 0xFF) == kind).count();
    }

    /** Hidden commands (F1, 18 zeros, F3) the stand-in got. */
    static long hidden(LightController device) {
        // Hidden frames have zero in both byte 1 and byte 2, so they are counted as command 0 of
        // kind 0.
        return count(device, 0, 0);
    }

    /** Lets a switch finish its animation: the delayed state change, then the frames it draws. */
    static void settle(View v) {
        // Advancing 200 ms runs the switch's delayed state change, and drawing twelve times onto a
        // bitmap of its own size steps its animation. The view must already be laid out, because
        // createBitmap rejects a zero width or height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 12; i++) v.draw(canvas);
    }

    static void tap(View v) {
        // Both events carry the same down time t, and the up event comes 50 ms later at point (5,
        // 5) in the view's coordinates, so the view handles them as one short tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
