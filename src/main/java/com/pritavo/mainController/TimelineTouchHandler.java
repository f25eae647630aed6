package com.pritavo.mainController;

import android.view.MotionEvent;

public class TimelineTouchHandler {

    /**
     * Scans steps from the last one and picks the first whose x position, timelineWidth * time /
     * 1440 + the chart's left edge 60 * screenWidth / 720 (as TimeChartView draws it), lies left
     * of the touch. For example, width 720 and time 720 give 360.
     */
    public void seekFromTouch(MotionEvent event) {
        System.out.println("X:" + event.getX());
        int i = 0;
        for (i = PritaVo.editTimerEnableNumber[PritaVo.selectedPreset]-1; i >= 0; i--) {
            if (event.getX() > (PritaVo.timelineWidth * PritaVo.editTimerMinuteOfDay
                    [PritaVo.selectedPreset][i] / 1440F + 60 * PritaVo.screenWidth / 720F)) {
                // timerSlot is 1-based and selectedStep is 0-based; a touch left of every step
                // changes neither.
                PritaVo.timerSlot = i + 1;
                timerActivity.lightMapView.invalidate();
                timerActivity.selectedStep=i;
                timerActivity.stepAdapter.notifyDataSetChanged();
                break;

            }
        }
    }
}
