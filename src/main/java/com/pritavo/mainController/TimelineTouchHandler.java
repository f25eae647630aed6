package com.pritavo.mainController;

import android.view.MotionEvent;

public class TimelineTouchHandler {

    /**
     * Scans steps from the last one and picks the first whose x position, dpWidth * time /
     * 1440 + 40, lies left of the touch. For example, width 1440 and time 720 give 760.
     */
    public void seekFromTouch(MotionEvent event) {
        System.out.println("X:" + event.getX());
        int i = 0;
        for (i = PritaVo.editTimerEnableNumber[PritaVo.selectedPreset]-1; i >= 0; i--) {
            if (event.getX() > (PritaVo.dpWidth * PritaVo.editTimerMinuteOfDay
                    [PritaVo.selectedPreset][i] / 1440F + 40)) {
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
