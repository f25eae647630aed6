/*
 * Exercises the timer schedule screen end to end. openTimer resets the static state of
 * timerActivity and PritaVo, opens the main screen for one LightController, and follows the
 * timer_block click into timerActivity. The default schedule has 11 steps listed newest first, so
 * row r shows step 11 - r. selectedStep is a zero-based step index, while PritaVo.timerSlot is
 * one-based. Tests edit steps through the list, the time picker, the chart and manualActivity.
 * They then read the rows, the static arrays, the saved preferences and the frames the device
 * received. follow and back move between activities in the order Android's lifecycle uses.
 */
package com.pritavo.mainController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritavo.sosciup.R;

import lightcontroller.LightController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerScreenTest {
    private AppHost host;
    private LightController device;
    private ActivityController<timerActivity> timer;

    @Before
    public void setUp() throws Exception {
        host = new AppHost("127.0.5.23");
        device = host.device(0);
        timer = openTimer(device);
    }

    @After
    public void tearDown() {
        // playbackTimer is static and can outlive the activity, so it is cancelled before the host
        // stops.
        if (timerActivity.playbackTimer != null) timerActivity.playbackTimer.cancel();
        if (host != null) host.stop();
    }

    /** connectAcitivity's message 102 opens PritaVo; its timer block opens timerActivity. */
    static ActivityController<timerActivity> openTimer(LightController device) throws Exception {
        // These statics keep their values from one test to the next. Each test therefore starts at
        // step 0 and minute 0, with preview and playback off and slot 1 in effect.
        timerActivity.selectedStep = 0;
        timerActivity.previewMinutes = 0;
        timerActivity.autoPreviewOn = false;
        timerActivity.isPlaying = false;
        PritaVo.timerSlot = 1;
        ActivityController<PritaVo> main = MainScreen.open(device);
        main.get().findViewById(R.id.timer_block).performClick();
        return follow(main, timerActivity.class);
    }

    /** Opens the activity the last click on `from` started, pausing and stopping `from` around it. */
    static <T extends Activity> ActivityController<T> follow(ActivityController<? extends Activity> from, Class<T> type) {
        // Reads the intent the click asked to start; Robolectric records it but launches nothing.
        Intent open = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), open.getComponent().getClassName());
        // Pausing from, setting up the next activity, then stopping from matches the order in
        // which a real launch runs these callbacks.
        from.pause();
        ActivityController<T> next = Robolectric.buildActivity(type, open).setup();
        from.stop();
        return next;
    }

    /** `child` has finished: it goes away and `parent` comes back. */
    static void back(ActivityController<? extends Activity> child, ActivityController<? extends Activity> parent) {
        assertTrue(child.get().isFinishing());
        // Tears the child down fully, then runs the parent's onRestart, onStart and onResume as a
        // real return would.
        child.pause().stop().destroy();
        parent.restart().start().resume();
    }

    static List<byte[]> frames(LightController device, int cmd, int kind) {
        List<byte[]> out = new ArrayList<>();
        // Byte 1 is matched against cmd and byte 2 against kind. The & 0xFF turns the signed byte
        // back into 0..255, so a frame byte 0xE4 compares as 228 rather than -28.
        for (byte[] f : device.received()) if ((f[1] & 0xFF) == cmd && (f[2] & 0xFF) == kind) out.add(f);
        return out;
    }

    private View row(int position) {
        ListView list = timer.get().findViewById(R.id.stepListView);
        // Builds a fresh row view from the static adapter on each call, so its text reflects the
        // data at that moment.
        return timerActivity.stepAdapter.getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void setTime(int hour, int minute) {
        pick(timer.get().findViewById(R.id.stepTimeSet), hour, minute);
    }

    /** Clicks the button and sets the time picker it shows, as a user would. */
    static void pick(View button, int hour, int minute) {
        button.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        // Pressing the positive button is what hands the chosen time to the dialog's listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void scheduleListChartSelectEditAndManualRoundTrip() throws Exception {
        ListView list = timer.get().findViewById(R.id.stepListView);
        // There are eleven default steps: row 0 is step 11 at 23:30, and row 10 is step 1 at
        // 07:00.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("11", text(row(0), R.id.stepNumber));
        assertEquals("23:30", text(row(0), R.id.stepTime));
        assertEquals("07:00", text(row(10), R.id.stepTime));
        assertTrue(((ViewGroup) timer.get().findViewById(R.id.new_light_map)).getChildAt(0) instanceof TimeChartView);

        // a tap on the chart right of 14:00 (step 6) selects it
        tapChart(900, 0);
        // selectedStep is zero-based (5 means step 6), while timerSlot is one-based (6).
        assertEquals(5, timerActivity.selectedStep);
        assertEquals(6, PritaVo.timerSlot);
        Bitmap bitmap = Bitmap.createBitmap(PritaVo.screenWidth, 400, Bitmap.Config.ARGB_8888);
        // Draws the chart with a step selected; nothing is asserted, so this only has to finish.
        timerActivity.lightMapView.draw(new Canvas(bitmap));

        // a tap on a row's time selects that step (row 2 = step 9)
        row(2).findViewById(R.id.stepTime).performClick();
        assertEquals(8, timerActivity.selectedStep);

        // ATimer adds a step and DTimer removes one, so the count goes from 11 to 12 and back.
        timer.get().findViewById(R.id.ATimer).performClick();
        assertEquals(12, list.getAdapter().getCount());
        timer.get().findViewById(R.id.DTimer).performClick();
        assertEquals(11, list.getAdapter().getCount());

        // The time applies to the selected step, which is shown in row 2.
        setTime(20, 15);
        assertEquals("20:15", text(row(2), R.id.stepTime));

        // open step 9 in the manual screen, raise channel A by one, set 20:40, come back
        ActivityController<manualActivity> manual = openManual(2);
        assertEquals("20:15", text(manual.get(), R.id.timer_c));
        manual.get().findViewById(R.id.a_bt).performClick();
        pick(manual.get().findViewById(R.id.timer_c), 20, 40);
        closeManual(manual);
        // The time and channel values set in manualActivity show in the row after manual_save and
        // the return to the timer.
        assertEquals("20:40", text(row(2), R.id.stepTime));
        assertEquals("11", text(row(2), R.id.stepValueA));
    }

    private ActivityController<manualActivity> openManual(int position) {
        ListView list = timer.get().findViewById(R.id.stepListView);
        // Clicking a row starts manualActivity for that step; follow then builds it from the
        // recorded intent.
        list.performItemClick(row(position), position, 0);
        return follow(timer, manualActivity.class);
    }

    private void closeManual(ActivityController<manualActivity> manual) {
        manual.get().findViewById(R.id.manual_save).performClick(); // "return" when opened from the timer
        back(manual, timer);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void manualStepsToNeighboursKeepsEachTimeBetweenThemAndSavesUnderTheTimerKeys() throws Exception {
        ActivityController<manualActivity> manual = openManual(2); // step 9, 21:00
        // next_bt moves to step 10. timer_l, timer_c and timer_n then show the previous, current
        // and next step times.
        manual.get().findViewById(R.id.next_bt).performClick();
        assertEquals("21:00 22:00 23:30", text(manual.get(), R.id.timer_l) + " " + text(manual.get(), R.id.timer_c)
                + " " + text(manual.get(), R.id.timer_n));
        pick(manual.get().findViewById(R.id.timer_c), 23, 45); // after the next step: kept at 23:30
        assertEquals("23:30", text(manual.get(), R.id.timer_c));
        // Two presses of last_bt go from step 10 back to step 8, whose neighbours are 17:00 and
        // 21:00.
        manual.get().findViewById(R.id.last_bt).performClick();
        manual.get().findViewById(R.id.last_bt).performClick();
        assertEquals("17:00 19:00 21:00", text(manual.get(), R.id.timer_l) + " " + text(manual.get(), R.id.timer_c)
                + " " + text(manual.get(), R.id.timer_n));
        pick(manual.get().findViewById(R.id.timer_c), 16, 0); // before the previous step: kept at 17:00
        manual.get().findViewById(R.id.a_bt).performClick();
        closeManual(manual);
        // Row 1 is step 10, clamped to 23:30. Row 3 is step 8, clamped to 17:00, with A raised to
        // 21.
        assertEquals("23:30", text(row(1), R.id.stepTime));
        assertEquals("17:00", text(row(3), R.id.stepTime));
        assertEquals("21", text(row(3), R.id.stepValueA));
        // Index 7 is step 8, and 17:00 is 17 * 60 = 1020 minutes.
        assertEquals(1020, PritaVo.editTimerMinuteOfDay[0][7]);
        // the edit is stored under the keys loadTimers reads
        assertEquals(17, PritaVo.prefs.getInt("timerHour[0][7]", 0));
        assertEquals(21, PritaVo.prefs.getInt("timerLightA[0][7]", 0));
        // Index 9 is step 10, which was kept at 23:30, so its minute key holds 30.
        assertEquals(30, PritaVo.prefs.getInt("timerMinute[0][9]", 0));
    }

    @Test
    public void saveUploadsOneFramePerStepWithLoadingThenSavedToast() throws Exception {
        // Pressing saveTimer shows a loading dialog, and the test allows 20 s for the single toast
        // that ends the upload.
        timer.get().findViewById(R.id.saveTimer).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppHost.waitFor(() -> ShadowToast.shownToastCount() == 1, 20000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // There is one device entry and one E4 FA frame per step, 11 in all.
        assertEquals(11, device.entryCount());
        assertEquals(11, frames(device, 0xE4, 0xFA).size());
        // entry(k) holds step k as hour, minute and six channel values. Step 1 is 07:00 with every
        // channel at 0.
        assertArrayEquals(new int[] {7, 0, 0, 0, 0, 0, 0, 0}, device.entry(1));
        assertArrayEquals(new int[] {14, 0, 40, 60, 60, 60, 15, 30}, device.entry(6));
        assertArrayEquals(new int[] {23, 30, 0, 0, 0, 0, 0, 0}, device.entry(11));
        // frame layout: F1 E4 FA idx 01 hh mm c1..c6 00x5 count F3; idx k carries step k
        String six = null;
        for (byte[] f : frames(device, 0xE4, 0xFA)) if (f[3] == 6) six = DeviceProtocol.toHexString(f);
        // Read by the layout above: 0e 00 is 14:00, and 28 3c 3c 3c 0f 1e are 40, 60, 60, 60, 15
        // and 30, as in entry(6). 0b is the step count, 11.
        assertEquals("f1 e4 fa 06 01 0e 00 28 3c 3c 3c 0f 1e 00 00 00 00 00 0b f3 ", six);
    }

    @Test
    public void previewSeekBarSendsTheTimeAndAutoPreviewPlaysToTheEndOfTheDay() throws Exception {
        SeekBar bar = timer.get().findViewById(R.id.preview_seekbar);
        CheckBox box = timer.get().findViewById(R.id.auto_preview);
        bar.setProgress(1430);
        // setProgress does not run the stop-tracking callback, so the test calls it as a finished
        // drag would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // 1430 minutes is 23:50, after step 11 at 23:30, so slot 11 is in effect.
        assertEquals(11, PritaVo.timerSlot);
        // Releasing the bar turns auto preview on.
        assertTrue(box.isChecked());
        AppHost.waitFor(() -> device.previewMinutes() == 1430, 10000);
        // The preview frame uses index 00, with 0x17 = 23 as the hour and 0x32 = 50 as the minute.
        assertEquals("f1 e4 fa 00 01 17 32 00 00 00 00 00 00 00 00 00 00 00 00 f3 ",
                DeviceProtocol.toHexString(frames(device, 0xE4, 0xFA).get(0)));
        // Auto preview plays on to the end of the day, then unchecks the box, clears autoPreviewOn
        // and returns the bar to 0.
        AppHost.waitFor(() -> !box.isChecked(), 10000);
        assertFalse(timerActivity.autoPreviewOn);
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void stepTimeIsKeptBetweenItsNeighboursAndSetsTheMinuteOfDay() {
        row(5).findViewById(R.id.stepTime).performClick(); // step 6, 14:00, between 12:00 and 17:00
        // 10:00 is before the previous step's 12:00, so it is raised to 12:00. Next, 18:00 is
        // after the next step's 17:00, so it is lowered to 17:00.
        setTime(10, 0);
        assertEquals("12:00", text(row(5), R.id.stepTime));
        setTime(18, 0);
        assertEquals("17:00", text(row(5), R.id.stepTime));
        setTime(15, 30);
        assertEquals("15:30", text(row(5), R.id.stepTime));
        // 15:30 is 15 * 60 + 30 = 930 minutes, stored at zero-based index 5.
        assertEquals(930, PritaVo.editTimerMinuteOfDay[0][5]);
        row(10).findViewById(R.id.stepTime).performClick(); // step 1 has no previous step
        setTime(0, 30);
        assertEquals("00:30", text(row(10), R.id.stepTime));
        row(0).findViewById(R.id.stepTime).performClick(); // step 11 has no next step
        setTime(23, 59);
        assertEquals("23:59", text(row(0), R.id.stepTime));
        // 23:59 is minute 1439, the last of the day, stored at index 10 for step 11.
        assertEquals(1439, PritaVo.editTimerMinuteOfDay[0][10]);
    }

    @Test
    public void addCopiesTheSelectedStepAfterItAndTheCountStaysWithin2To24() {
        row(8).findViewById(R.id.stepTime).performClick(); // step 3, 09:00
        // The copy of step 3 goes right after it and becomes the selected step 4 (index 3). Later
        // steps shift up by one, so the old step 4 at 11:00 is now step 5 in row 7.
        timer.get().findViewById(R.id.ATimer).performClick();
        assertEquals(12, PritaVo.editTimerEnableNumber[0]);
        assertEquals(3, timerActivity.selectedStep);
        assertEquals("4", text(row(8), R.id.stepNumber));
        assertEquals("09:00", text(row(8), R.id.stepTime));
        assertEquals(text(row(9), R.id.stepValueB), text(row(8), R.id.stepValueB));
        assertEquals("11:00", text(row(7), R.id.stepTime));
        Bitmap bitmap = Bitmap.createBitmap(PritaVo.screenWidth, 400, Bitmap.Config.ARGB_8888);
        // Twenty more adds stop at 24 steps. Copies go in after the selection, so the last step
        // stays at 23:30.
        for (int i = 0; i < 20; i++) timer.get().findViewById(R.id.ATimer).performClick();
        assertEquals(24, PritaVo.editTimerEnableNumber[0]);
        assertEquals("23:30", text(row(0), R.id.stepTime));
        timerActivity.lightMapView.draw(new Canvas(bitmap));
        // Thirty deletes stop at 2 steps. The chart is drawn at both limits, so its drawing must
        // handle 24 and 2 steps.
        for (int i = 0; i < 30; i++) timer.get().findViewById(R.id.DTimer).performClick();
        assertEquals(2, PritaVo.editTimerEnableNumber[0]);
        assertEquals(2, timer.get().<ListView>findViewById(R.id.stepListView).getAdapter().getCount());
        timerActivity.lightMapView.draw(new Canvas(bitmap));
    }

    /** Taps the chart where TimeChartView draws the given minute of the day (plus dx pixels). */
    private static void tapChart(int minute, float dx) {
        // The chart's left edge is 60 px at the 720 px reference width, scaled to screenWidth, and
        // the day spans timelineWidth over 1440 minutes. At a width of 720, minute 0 is at x = 60.
        float x = 60 * PritaVo.screenWidth / 720f + PritaVo.timelineWidth * minute / 1440f + dx;
        timerActivity.lightMapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 50, 0));
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-mdpi") // the chart's 720 px reference width
    public void previewAndChartTouchPickTheStepInEffectAtThatMinute() {
        assertEquals(720, PritaVo.screenWidth);
        SeekBar bar = timer.get().findViewById(R.id.preview_seekbar);
        bar.setProgress(600); // 10:00 falls in step 3 (09:00 .. 11:00)
        assertEquals(3, PritaVo.timerSlot);
        bar.setProgress(300); // before the first step: no change
        assertEquals(3, PritaVo.timerSlot);
        // 1415 is 23:35, after the last dot, so step 11 (index 10) is picked.
        tapChart(1415, 0); // right of 23:30
        assertEquals(10, timerActivity.selectedStep);
        assertEquals(11, PritaVo.timerSlot);
        tapChart(530, 0); // 08:50, just before the 09:00 dot: step 2 (08:00) is in effect
        assertEquals(1, timerActivity.selectedStep);
        assertEquals(2, PritaVo.timerSlot);
        // dx = -1 puts the tap one pixel left of the first dot, before any step, so the selection
        // stays at index 1.
        tapChart(420, -1); // left of 07:00, the first step: no change
        assertEquals(1, timerActivity.selectedStep);
    }
}
