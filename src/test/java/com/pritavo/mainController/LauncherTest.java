/*
 * Checks that the package's launch intent resolves to the device-list screen, and that building
 * that screen from the intent shows its device list as visible.
 */
package com.pritavo.mainController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.pritavo.sosciup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherIntentOpensTheDeviceListScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the manifest's launcher activity; if it were null,
        // the next line would fail with a NullPointerException rather than an assertion.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(connectAcitivity.class.getName(), launch.getComponent().getClassName());
        connectAcitivity activity = Robolectric.buildActivity(connectAcitivity.class, launch).setup().get();
        View list = activity.findViewById(R.id.deviceListView);
        assertNotNull(list);
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
