package com.pritavo.mainController;

import static com.pritavo.mainController.MainScreen.A;
import static com.pritavo.mainController.MainScreen.hidden;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritavo.sosciup.R;
import com.pritavo.widgets.mSwitchView;

import lightcontroller.LightController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EffectScreensTest {
    private AppHost host;
    private LightController device;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(A);
        device = host.device(0);
    }

    @After
    public void tearDown() {
        // Closes what MainScreen opened before the device is stopped.
        MainScreen.close();
        host.stop();
    }

    /** Opens the effect screen from its block on the main screen, then lets the device report the effect. */
    private <T extends Activity> ActivityController<T> open(Class<T> type, int block, int... effect) throws Exception {
        ActivityController<PritaVo> main = MainScreen.open(device);
        main.get().findViewById(block).performClick();
        // The effect activity is built from the intent the block tap started, so it gets the same
        // extras a real launch would.
        ActivityController<T> effectScreen = Robolectric.buildActivity(type, shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop();
        // The main screen is paused and its polling stopped, so the frames counted next come only
        // from the effect screen.
        MainScreen.stopPoll(device);
        screen = effectScreen.setup().get();
        // Advancing the looper 700 ms lets the screen's delayed queries go out before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        AppHost.waitFor(() -> hidden(device) == 3, 5000); // the screen's three (hidden) queries
        // Cleared so later waits count only frames sent after this point.
        device.clearReceived();
        // effect holds eight values after the two header bytes. In 1,1,1,6,30,7,15,40, index 1
        // sets the auto-run switch, 6,30 is the start 06:30, 7,15 is the end 07:15 and 40 is the
        // level.
        device.push(LightController.frame(0xE5, 0xFC, effect[0], effect[1], effect[2], effect[3], effect[4], effect[5],
                effect[6], effect[7]));
        String end = String.format("%02d:%02d", effect[5], effect[6]);
        // The end text matching the pushed values proves the frame was parsed and shown.
        AppHost.waitFor(() -> end.equals(text(R.id.effect_endbt)), 5000);
        return effectScreen;
    }

    /** Picks a time in the dialog the button opens. */
    private void pick(int button, int hour, int minute) {
        screen.findViewById(button).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertSavedToast() {
        // The saved toast has a custom view, so its text is read from that TextView.
        assertEquals(screen.getString(R.string.setting_ok), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void lightningIsFilledFromTheDeviceSaveStoresTheEffectAndTheLeftScreenTakesNoMoreFrames() throws Exception {
        ActivityController<lightningActivity> lightning = open(lightningActivity.class, R.id.lightning_block, 1, 1, 1, 6, 30, 7, 15, 40);
        assertEquals("06:30", text(R.id.effect_startbt));
        assertEquals("40%", text(R.id.lightningTv));
        SeekBar level = screen.findViewById(R.id.setModeValueSeekbarl);
        assertEquals(40, level.getProgress());
        mSwitchView autoRun = screen.findViewById(R.id.autorun_switch);
        assertTrue(autoRun.isOpened());
        pick(R.id.effect_endbt, 20, 45);
        assertEquals("20:45", text(R.id.effect_endbt));
        level.setProgress(55);
        assertEquals("55%", text(R.id.lightningTv));
        MainScreen.tap(autoRun);
        assertFalse(lightningActivity.autoRunEnabled);
        screen.findViewById(R.id.savelightningEffect).performClick();
        // Index 6, the end minute, reaching 45 shows the save arrived. The whole record then has
        // auto-run 0, end 20:45 and level 55.
        AppHost.waitFor(() -> device.effect(1)[6] == 45, 5000);
        assertArrayEquals(new int[] {1, 0, 1, 6, 30, 20, 45, 55}, device.effect(1));
        assertSavedToast();
        screen.findViewById(R.id.lback).performClick();
        lightning.pause().stop().destroy();
        // Frames pushed after the screen is closed must leave its static checkbox and startHour
        // unchanged. The device-name wait shows those frames were processed before the statics are
        // checked.
        device.push(LightController.frame(0xE5, 0xFC, 1, 1, 1, 5, 0, 6, 0, 10));
        device.push(LightController.frame(0xE1, 0xFC, 1, 4, 0, 0, 1, 0, 0x1F, 0x0A, 3, 0, 1)); // lightning preview
        AppHost.waitFor(() -> "a018-3".equals(PritaVo.deviceName), 5000);
        assertFalse(lightningActivity.lightningCheckBox.isChecked());
        assertEquals(6, lightningActivity.startHour);
    }

    @Test
    public void theAutoRunSwitchIsRestoredFromAParcelAfterTheProcessWasKilled() throws Exception {
        ActivityController<lightningActivity> lightning = open(lightningActivity.class, R.id.lightning_block, 1, 1, 1, 6, 30, 7, 15, 40);
        Bundle saved = new Bundle();
        lightning.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        // Round-tripping through a Parcel proves the saved Bundle survives marshalling.
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        // With the static cleared, only the saved state can turn the switch back on.
        lightningActivity.autoRunEnabled = false; // a new process starts with it cleared
        screen = Robolectric.buildActivity(lightningActivity.class).setup(parcel.readBundle(getClass().getClassLoader())).get();
        assertTrue(((mSwitchView) screen.findViewById(R.id.autorun_switch)).isOpened());
    }

    private static Bitmap drawn(int... widths) {
        mSwitchView view = new mSwitchView(RuntimeEnvironment.getApplication());
        // Lays the view out at each width in turn, with height 85 percent of width. The bitmap is
        // 100x85, so the last layout matches it.
        for (int w : widths) view.layout(0, 0, w, w * 85 / 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 85, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSwitchLaidOutAgainAtAnotherSizeDrawsAsOneLaidOutOnce() {
        // Compares a switch laid out at 200 and then 100 with one laid out only at 100. NATIVE
        // graphics mode makes the drawing produce real pixels for sameAs.
        assertTrue(drawn(200, 100).sameAs(drawn(100)));
    }

    @Test
    public void lightningPickersKeepTheEndAfterTheStartAndThePreviewBoxSends() throws Exception {
        open(lightningActivity.class, R.id.lightning_block, 1, 0, 1, 10, 59, 12, 0, 20);
        pick(R.id.effect_startbt, 12, 30);
        // A start of 12:30 would pass the 12:00 end, so the start is set to one minute before the
        // end, 11:59, with a toast.
        assertEquals("11:59", text(R.id.effect_startbt));
        assertEquals(screen.getString(R.string.end_more_start), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        pick(R.id.effect_endbt, 11, 0);
        // An end before the start is moved to one minute after it, so 12:00 follows 11:59.
        assertEquals("12:00", text(R.id.effect_endbt));
        assertEquals(screen.getString(R.string.end_more_start), ShadowToast.getTextOfLatestToast());
        CheckBox preview = screen.findViewById(R.id.CheckBox_lightning);
        preview.performClick();
        // Ticking the preview sends one hidden frame. After the pushed reply, the box must be
        // unticked and a second frame sent.
        AppHost.waitFor(() -> hidden(device) == 1, 5000);
        device.push(LightController.frame(0xE1, 0xFC, 1, 0, 0, 0, 1, 0, 0x12, 0x3C, 6, 0, 1)); // runs no preview
        AppHost.waitFor(() -> !preview.isChecked() && hidden(device) == 2, 5000);
    }

    @Test
    public void lightningResumeSendsItsQueriesWithoutHoldingTheMainThread() throws Exception {
        resumesWithoutHoldingTheMainThread(open(lightningActivity.class, R.id.lightning_block, 1, 0, 1, 10, 0, 12, 0, 20));
    }

    @Test
    public void cloudyResumeSendsItsQueriesWithoutHoldingTheMainThread() throws Exception {
        resumesWithoutHoldingTheMainThread(open(cloudyActivity.class, R.id.cloudy_block, 2, 0, 2, 19, 0, 21, 30, 65));
    }

    private void resumesWithoutHoldingTheMainThread(ActivityController<?> effect) throws Exception {
        effect.pause();
        long start = System.currentTimeMillis();
        effect.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // resume plus one idle must take under 500 ms, so sending the queries does not hold the
        // main thread.
        assertTrue(System.currentTimeMillis() - start < 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // The three queries must still arrive after the looper advances past their delay.
        AppHost.waitFor(() -> hidden(device) == 3, 5000);
    }

    @Test
    public void cloudyIsFilledFromTheDeviceKeepsTheEndAfterTheStartAndSaveStoresTheEffect() throws Exception {
        open(cloudyActivity.class, R.id.cloudy_block, 2, 0, 2, 19, 0, 21, 30, 65);
        assertEquals("19:00", text(R.id.effect_startbt));
        assertEquals("65%", text(R.id.cloudyTv));
        mSwitchView autoRun = screen.findViewById(R.id.autorun_switch);
        assertFalse(autoRun.isOpened());
        pick(R.id.effect_startbt, 18, 15);
        assertEquals("18:15", text(R.id.effect_startbt));
        pick(R.id.effect_endbt, 17, 0);
        // An end of 17:00 is before the 18:15 start, so it becomes 18:16.
        assertEquals("18:16", text(R.id.effect_endbt));
        assertEquals(screen.getString(R.string.end_more_start), ShadowToast.getTextOfLatestToast());
        MainScreen.tap(autoRun);
        assertTrue(cloudyActivity.autoRunEnabled);
        screen.findViewById(R.id.savecloudyEffect).performClick();
        AppHost.waitFor(() -> device.effect(2)[6] == 16, 5000);
        // The record holds effect 2, auto-run now 1, start 18:15, end 18:16 and level 65.
        assertArrayEquals(new int[] {2, 1, 2, 18, 15, 18, 16, 65}, device.effect(2));
        assertSavedToast();
    }
}
