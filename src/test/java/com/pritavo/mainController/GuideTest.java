/*
 * Drives the guide screen through Robolectric from both places that open it: the device-list
 * screen's guide button and the main screen's guide block. setUp clears justTry, starts an AppHost
 * and builds the device-list screen, and tearDown stops the host. Each test takes the intent the
 * screen started from its shadow and builds the next activity from it, so the intent's extras
 * reach the screen that is built.
 */
package com.pritavo.mainController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.pritavo.sosciup.R;
import com.pritavo.widgets.guideview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private AppHost host;
    private connectAcitivity connect;

    @Before
    public void setUp() throws Exception {
        connectAcitivity.justTry = false;
        host = new AppHost();
        connect = Robolectric.buildActivity(connectAcitivity.class).setup().get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * The dot for the shown page is 30 by 30 and every other dot is 10 by 10, with width and
     * height both checked; for page 3 of five, dot 3 must be 30 and dots 0, 1, 2 and 4 must be 10.
     */
    private static void assertSelectedDot(ViewGroup dots, int page) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            int size = i == page ? 30 : 10;
            assertEquals("dot " + i, size, dots.getChildAt(i).getLayoutParams().width);
            assertEquals("dot " + i, size, dots.getChildAt(i).getLayoutParams().height);
        }
    }

    @Test
    public void guideShowsFivePagesWhoseDotFollowsThePageAndBackCloses() {
        connect.findViewById(R.id.guidebt).performClick();
        Intent intent = shadowOf(connect).getNextStartedActivity();
        guideview guide = Robolectric.buildActivity(guideview.class, intent).setup().get();
        ViewPager pager = guide.findViewById(R.id.guidePages);
        ViewGroup dots = guide.findViewById(R.id.viewGroup);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, dots.getChildCount());
        assertSelectedDot(dots, 0);
        // Passing false skips the smooth scroll, so the page change and the dot update are done
        // before the next assertion reads them.
        pager.setCurrentItem(3, false);
        assertSelectedDot(dots, 3);
        guide.findViewById(R.id.back).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void mainScreenGuideBlockOpensTheGuide() {
        // The main screen is reached through the justtry button, and the intent it starts is
        // handed straight to buildActivity.
        connect.findViewById(R.id.justtry).performClick();
        ActivityController<PritaVo> main = Robolectric.buildActivity(PritaVo.class,
                shadowOf(connect).getNextStartedActivity()).setup();
        main.get().findViewById(R.id.guide_block).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(guideview.class.getName(), intent.getComponent().getClassName());
        // Taking the main screen through pause, stop and destroy runs its teardown callbacks
        // before tearDown stops the host.
        main.pause().stop().destroy();
    }
}
