/*
 * Tests the manual screen, where one of six channels is chosen and its level set with a seek bar
 * or with plus and minus buttons, against a single LightController on A. open reaches the screen
 * through PritaVo's manual block, as a user would, stops the main screen's poll and then feeds the
 * screen the level frame. Each test then checks the device's levels after each change, what saving
 * or leaving sends, and the drawn spectrum chart. tearDown closes PritaVo's timers and socket and
 * stops the host.
 */
package com.pritavo.mainController;

import static com.pritavo.mainController.MainScreen.A;
import static com.pritavo.mainController.MainScreen.count;
import static com.pritavo.mainController.MainScreen.hidden;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritavo.sosciup.R;
import com.pritavo.widgets.RoundProgressBar;

import lightcontroller.LightController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManualScreenTest {
    private AppHost host;
    private LightController device;
    private ActivityController<manualActivity> manual;
    private manualActivity screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(A);
        device = host.device(0);
    }

    @After
    public void tearDown() {
        MainScreen.close();
        host.stop();
    }

    /** Opens the manual screen from the main screen's block; the device answers its level query. */
    private void open(int... levels) throws Exception {
        // levels must hold at least six values, because levels[5] is read below and all six are
        // pushed.
        device.setLevels(levels);
        ActivityController<PritaVo> main = MainScreen.open(device);
        AppHost.waitFor(() -> PritaVo.progressValues[5] == levels[5], 5000);
        PritaVo.manualBlock.performClick();
        // The started intent is captured without setup, so the manual screen is created only after
        // the main screen is paused and stopped and its poll halted.
        manual = Robolectric.buildActivity(manualActivity.class, shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop();
        MainScreen.stopPoll(device);
        screen = manual.setup().get();
        AppHost.waitFor(() -> hidden(device) == 2, 5000); // the screen's (hidden) queries
        device.clearReceived();
        // The screen's own queries are hidden frames, so the E2 FC reply carrying the six levels
        // is pushed from the device side; the wait ends once the sixth bar shows levels[5].
        device.push(LightController.frame(0xE2, 0xFC, levels[0], levels[1], levels[2], levels[3], levels[4], levels[5]));
        AppHost.waitFor(() -> ((RoundProgressBar) screen.findViewById(R.id.roundProgressBar6)).getProgress() == levels[5], 5000);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void channelSeekBarAndButtonsSetTheDeviceLevelsAndSaveSends() throws Exception {
        open(10, 20, 30, 40, 50, 60);
        SeekBar seek = screen.findViewById(R.id.seekbarManual);
        // Tapping the third bar selects channel C, and the seek bar then shows its level, 30.
        click(R.id.roundProgressBar3);
        assertEquals(30, seek.getProgress());
        // Each button press moves the selected channel by one: from 30 up to 31, then back to 30.
        click(R.id.a_bt);
        AppHost.waitFor(() -> device.levels()[2] == 31, 5000);
        click(R.id.d_bt);
        AppHost.waitFor(() -> device.levels()[2] == 30, 5000);
        seek.setProgress(70);
        // setProgress calls only the progress-changed callback, so the stop-tracking callback is
        // called by hand, after which 70 must reach the device.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        AppHost.waitFor(() -> device.levels()[2] == 70, 5000);
        assertEquals(70, ((RoundProgressBar) screen.findViewById(R.id.roundProgressBar3)).getProgress());
        // Only channel C changed; the other five keep their opening levels.
        assertArrayEquals(new int[] {10, 20, 70, 40, 50, 60}, device.levels());
        device.clearReceived();
        click(R.id.manual_save);
        // Saving must send one E2 FA frame and one hidden frame, set PritaVo.currentMode to 0, and
        // show setting_ok in a toast with a custom TextView.
        AppHost.waitFor(() -> count(device, 0xE2, 0xFA) == 1 && hidden(device) == 1, 5000);
        assertEquals(0, PritaVo.currentMode);
        assertEquals(screen.getString(R.string.setting_ok), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void leavingWithoutSavingSendsTheSavedLevelsBack() throws Exception {
        open(10, 20, 30, 40, 50, 60);
        click(R.id.roundProgressBar1);
        // Channel A goes from 10 to 11 without being saved.
        click(R.id.a_bt);
        AppHost.waitFor(() -> device.levels()[0] == 11, 5000);
        click(R.id.mback);
        assertTrue(screen.isFinishing());
        // After the finished screen is paused and stopped, the device must get the saved 10 back,
        // and all six levels end as they started.
        manual.pause().stop();
        AppHost.waitFor(() -> device.levels()[0] == 10, 5000);
        assertArrayEquals(new int[] {10, 20, 30, 40, 50, 60}, device.levels());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void spectrumChartDrawsTheLevelsCurveInsideThePlot() throws Exception {
        // The levels fall from channel A onward, so the curve's peak lies well above the middle of
        // the plot.
        open(60, 40, 40, 30, 20, 20);
        Bitmap bitmap = Bitmap.createBitmap(PritaVo.screenWidth, PritaVo.screenHeight, Bitmap.Config.ARGB_8888);
        manualActivity.lightView.draw(new Canvas(bitmap));
        // These scales map the chart's 720x1280 layout onto the screen; at exactly 720x1280 both
        // are 1, which gives left 82, right 678, top 60 and bottom 359.
        float h = PritaVo.screenWidth / 720f, v = PritaVo.screenHeight / 1280f; // the chart's 720x1280 reference
        int left = (int) (80 * h) + 2, right = (int) (680 * h) - 2, bottom = (int) (360 * v) - 1, top = (int) (60 * v);
        int inside = 0, above = 0, highest = bottom;
        for (int x = left; x < right; x++)
            for (int y = 0; y <= bottom; y++)
                if (Color.alpha(bitmap.getPixel(x, y)) > 235) { // the curve; grid (100) and labels (230) are fainter
                    if (y < top) above++; else inside++;
                    highest = Math.min(highest, y);
                }
        assertTrue("curve pixels " + inside, inside > 1000);
        // No curve pixel may lie above top, so the whole curve stays inside the plot.
        assertEquals(0, above);
        // highest is the smallest y found, so the peak must lie in the upper half; for top 60 and
        // bottom 359 that means above y 209.
        assertTrue("peak at " + highest, highest < (top + bottom) / 2);
    }
}
