/*
 * Launches the app the way a launcher would and saves a picture of the search result. The activity
 * class comes from the package's launch intent, so the run follows the manifest rather than a
 * class named in the code. After the skip and search clicks, the test waits until the device list
 * shows two rows. It then clears ConnectionManager.scanning and lets the main looper settle, and
 * draws the decor view into a bitmap that is written as a PNG.
 */
package com.pritavo.mainController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pritavo.sosciup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app as its host does: the manifest's launcher activity from the launcher intent, on a
 * connected Wi-Fi whose gateway is on loopback, with two light stand-ins (127.0.0.23 and .24). It
 * skips the first-time view, runs the search until both lights are listed and leaves a screenshot
 * in target/start-screen.png. Not a test class by name: run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost("127.0.0.23", "127.0.0.24");
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Loading the class by name ties the run to whatever activity the manifest declares as
            // the launcher.
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            activity.findViewById(R.id.skip).performClick();
            activity.findViewById(R.id.search_block).performClick();
            ListView list = activity.findViewById(R.id.deviceListView);
            // Polls for up to 30 s, because devices turn up off the main thread.
            AppHost.waitFor(() -> list.getChildCount() == 2, 30000);
            ConnectionManager.scanning = false;
            // Runs queued main-thread work, so the drawn screen matches the final list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            View decor = activity.getWindow().getDecorView();
            // NATIVE graphics mode makes this draw real pixels, at the size the decor view was
            // laid out to.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Maven sets basedir; outside Maven the path is resolved from the working directory.
            File png = new File(System.getProperty("basedir", "."), "target/start-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            assertEquals(2, connectAcitivity.deviceList.size());
            System.out.println("Start screen: " + png.getAbsolutePath());
        } finally {
            // Runs even when an assertion fails, so neither the static flag nor the host carries
            // over into later tests.
            ConnectionManager.scanning = false;
            host.stop();
        }
    }
}
