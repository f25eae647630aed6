package com.pritavo.mainController;

import android.view.MotionEvent;

public class TimelineTouchHandler {

    /**
     * Scans steps from the last one and picks the first whose x position, timelineWidth * time /
     * 1440 + 40, lies left of the touch. For example, width 1440 and time 720 give 760.
     */
    public void seekFromTouch(MotionEvent event) {
        System.out.println("X:" + event.getX());
        int i = 0;
        for (i = PritaVo.stepCounts[PritaVo.currentTimeline]-1; i >= 0; i--) {
            if (event.getX() > (PritaVo.timelineWidth * PritaVo.stepTimes
                    [PritaVo.currentTimeline][i] / 1440F + 40)) {
                // currentStep is 1-based and selectedStep is 0-based; a touch left of every step
                // changes neither.
                PritaVo.currentStep = i + 1;
                timerActivity.lightMapView.invalidate();
                timerActivity.selectedStep=i;
                timerActivity.stepAdapter.notifyDataSetChanged();
                break;

            }
        }
    }
}
