/*
 * Resets, loads and saves the daily lighting schedule of one preset group, the one at
 * PritaVo.selectedPreset, through PritaVo.prefs, PritaVo.prefsEditor and PritaVo's timer arrays.
 * Each reset method builds a fixed table of rows, each holding hour, minute and levels for
 * channels A to F. It writes that table to preferences, commits, and calls loadTimers, which reads
 * 24 slots back into both array sets and computes each slot's minute of day. saveTimers goes the
 * other way, from the edit copies to preferences and the live arrays. The reset methods need
 * selectedPreset in 0..2, because their table has three groups.
 */
package com.pritavo.mainController;

import android.util.Log;

/**
 * Holds no timer data itself: it moves the schedule of PritaVo.selectedPreset between
 * preferences and two sets of static arrays, the live timer* arrays and the editTimer* copies that
 * edits go into. Keys take the form "name[group][slot]".
 */
public class TimerManager {

    int maxLevel = 200; //正常模式下的最大亮度
    int minLevel = 0;//调光的最小亮度
    int zeroLevel = 0;//绝对的最小亮度
    int cloudyLevel = 80;//正常模式下的最小亮度
    int sunnyLevel = 210;//正常模式下的最大亮度
    int fullLevel = 255;//绝对的最大亮度
    int channelGLevel=7;
    int channelHLevel=9;
    int channelILevel=12;
    int channelJLevel=15;
    int channelKLevel=19;
    int channelLLevel=23;

    public void resetToPresetOne()
    {
        // 每行: 小时, 分钟, 通道A..F 亮度
        int [][][] preSet=new int[3][12][8];

        // Row 0 at 7:00 has every channel at 0, so the schedule starts dark. Rows run in ascending
        // time order, from 7:00 to 23:00.
        preSet[0][0][0]=7;
        preSet[0][0][1]=0;
        preSet[0][0][2]=0;
        preSet[0][0][3]=0;
        preSet[0][0][4]=0;
        preSet[0][0][5]=0;
        preSet[0][0][6]=0;
        preSet[0][0][7]=0;

        preSet[0][1][0]=8;
        preSet[0][1][1]=0;
        preSet[0][1][2]=10;
        preSet[0][1][3]=10;
        preSet[0][1][4]=10;
        preSet[0][1][5]=0;
        preSet[0][1][6]=0;
        preSet[0][1][7]=10;

        preSet[0][2][0]=9;
        preSet[0][2][1]=0;
        preSet[0][2][2]=20;
        preSet[0][2][3]=20;
        preSet[0][2][4]=20;
        preSet[0][2][5]=0;
        preSet[0][2][6]=5;
        preSet[0][2][7]=20;

        preSet[0][3][0]=10;
        preSet[0][3][1]=0;
        preSet[0][3][2]=40;
        preSet[0][3][3]=40;
        preSet[0][3][4]=40;
        preSet[0][3][5]=30;
        preSet[0][3][6]=10;
        preSet[0][3][7]=40;

        preSet[0][4][0]=11;
        preSet[0][4][1]=0;
        preSet[0][4][2]=60;
        preSet[0][4][3]=60;
        preSet[0][4][4]=60;
        preSet[0][4][5]=60;
        preSet[0][4][6]=10;
        preSet[0][4][7]=60;

        // Row 5 at 12:00 is the brightest point of this preset: A, B, C, D and F at 80 and E at
        // 20. The later rows step back down.
        preSet[0][5][0]=12;
        preSet[0][5][1]=0;
        preSet[0][5][2]=80;
        preSet[0][5][3]=80;
        preSet[0][5][4]=80;
        preSet[0][5][5]=80;
        preSet[0][5][6]=20;
        preSet[0][5][7]=80;

        preSet[0][6][0]=14;
        preSet[0][6][1]=0;
        preSet[0][6][2]=60;
        preSet[0][6][3]=80;
        preSet[0][6][4]=80;
        preSet[0][6][5]=40;
        preSet[0][6][6]=12;
        preSet[0][6][7]=60;

        preSet[0][7][0]=17;
        preSet[0][7][1]=0;
        preSet[0][7][2]=50;
        preSet[0][7][3]=60;
        preSet[0][7][4]=60;
        preSet[0][7][5]=20;
        preSet[0][7][6]=5;
        preSet[0][7][7]=40;

        preSet[0][8][0]=19;
        preSet[0][8][1]=0;
        preSet[0][8][2]=40;
        preSet[0][8][3]=50;
        preSet[0][8][4]=50;
        preSet[0][8][5]=10;
        preSet[0][8][6]=5;
        preSet[0][8][7]=20;

        preSet[0][9][0]=21;
        preSet[0][9][1]=0;
        preSet[0][9][2]=30;
        preSet[0][9][3]=30;
        preSet[0][9][4]=10;
        preSet[0][9][5]=0;
        preSet[0][9][6]=0;
        preSet[0][9][7]=5;

        preSet[0][10][0]=22;
        preSet[0][10][1]=0;
        preSet[0][10][2]=0;
        preSet[0][10][3]=0;
        preSet[0][10][4]=10;
        preSet[0][10][5]=0;
        preSet[0][10][6]=0;
        preSet[0][10][7]=0;

        // The last row, at 23:00, returns every channel to 0.
        preSet[0][11][0]=23;
        preSet[0][11][1]=0;
        preSet[0][11][2]=0;
        preSet[0][11][3]=0;
        preSet[0][11][4]=0;
        preSet[0][11][5]=0;
        preSet[0][11][6]=0;
        preSet[0][11][7]=0;

        // loadTimers below rereads this count from preferences and arrives at the same 12.
        PritaVo.timerEnableNumber[PritaVo.selectedPreset]=12;
        // The preset, kept in preSet[0], is written under the selected group's keys.
        preSet[PritaVo.selectedPreset]=preSet[0];
        // The loop runs once, for j = selectedPreset, so the keys of other groups are not touched.
        // Slots 12 to 23 of this group keep the values they already held in preferences.
        for(int j=PritaVo.selectedPreset;j<=PritaVo.selectedPreset;j++){
            PritaVo.prefsEditor.putInt("timerEnableNumber["+j+"]",12);
            for(int i=0;i <12;i++){
                PritaVo.prefsEditor.putInt("timerHour["+j+"]["+i+"]", preSet[j][i][0]);
                PritaVo.prefsEditor.putInt("timerMinute["+j+"]["+i+"]", preSet[j][i][1]);
                PritaVo.prefsEditor.putInt("timerLightA["+j+"]["+i+"]", preSet[j][i][2]  );
                PritaVo.prefsEditor.putInt("timerLightB["+j+"]["+i+"]", preSet[j][i][3] );
                PritaVo.prefsEditor.putInt("timerLightC["+j+"]["+i+"]", preSet[j][i][4] );
                PritaVo.prefsEditor.putInt("timerLightD["+j+"]["+i+"]", preSet[j][i][5]  );
                PritaVo.prefsEditor.putInt("timerLightE["+j+"]["+i+"]", preSet[j][i][6] );
                PritaVo.prefsEditor.putInt("timerLightF["+j+"]["+i+"]", preSet[j][i][7] );
            }
        }
        // The commit has to come before loadTimers, because loadTimers reads the new rows back
        // from prefs to refresh both the live and the edit arrays.
        PritaVo.prefsEditor.commit();
        loadTimers();

        // These two puts come after the commit, so they stay pending in prefsEditor until a later
        // commit, such as the one at the end of saveTimers.
        PritaVo.currentMode=2;
        PritaVo.prefsEditor.putInt("lightingStrong",0);
        PritaVo.prefsEditor. putInt("cloudySpeed", 0);
    }

    public void resetToPresetTwo()
    {
        // 每行: 小时, 分钟, 通道A..F 亮度
        int [][][] preSet=new int[3][11][8];

        preSet[0][0][0]=7;
        preSet[0][0][1]=0;
        preSet[0][0][2]=0;
        preSet[0][0][3]=0;
        preSet[0][0][4]=0;
        preSet[0][0][5]=0;
        preSet[0][0][6]=0;
        preSet[0][0][7]=0;

        preSet[0][1][0]=8;
        preSet[0][1][1]=0;
        preSet[0][1][2]=0;
        preSet[0][1][3]=10;
        preSet[0][1][4]=10;
        preSet[0][1][5]=0;
        preSet[0][1][6]=0;
        preSet[0][1][7]=5;

        preSet[0][2][0]=9;
        preSet[0][2][1]=0;
        preSet[0][2][2]=10;
        preSet[0][2][3]=20;
        preSet[0][2][4]=20;
        preSet[0][2][5]=0;
        preSet[0][2][6]=5;
        preSet[0][2][7]=10;

        preSet[0][3][0]=11;
        preSet[0][3][1]=0;
        preSet[0][3][2]=20;
        preSet[0][3][3]=40;
        preSet[0][3][4]=40;
        preSet[0][3][5]=20;
        preSet[0][3][6]=10;
        preSet[0][3][7]=20;

        preSet[0][4][0]=12;
        preSet[0][4][1]=0;
        preSet[0][4][2]=30;
        preSet[0][4][3]=50;
        preSet[0][4][4]=50;
        preSet[0][4][5]=30;
        preSet[0][4][6]=10;
        preSet[0][4][7]=20;

        // Row 5 at 14:00 is the peak of this preset, with B, C and D at 60 and A at 40.
        preSet[0][5][0]=14;
        preSet[0][5][1]=0;
        preSet[0][5][2]=40;
        preSet[0][5][3]=60;
        preSet[0][5][4]=60;
        preSet[0][5][5]=60;
        preSet[0][5][6]=15;
        preSet[0][5][7]=30;

        preSet[0][6][0]=17;
        preSet[0][6][1]=0;
        preSet[0][6][2]=30;
        preSet[0][6][3]=50;
        preSet[0][6][4]=50;
        preSet[0][6][5]=40;
        preSet[0][6][6]=10;
        preSet[0][6][7]=20;

        preSet[0][7][0]=19;
        preSet[0][7][1]=0;
        preSet[0][7][2]=20;
        preSet[0][7][3]=40;
        preSet[0][7][4]=40;
        preSet[0][7][5]=20;
        preSet[0][7][6]=10;
        preSet[0][7][7]=10;

        preSet[0][8][0]=21;
        preSet[0][8][1]=0;
        preSet[0][8][2]=10;
        preSet[0][8][3]=30;
        preSet[0][8][4]=30;
        preSet[0][8][5]=10;
        preSet[0][8][6]=5;
        preSet[0][8][7]=5;

        preSet[0][9][0]=22;
        preSet[0][9][1]=0;
        preSet[0][9][2]=0;
        preSet[0][9][3]=0;
        preSet[0][9][4]=10;
        preSet[0][9][5]=0;
        preSet[0][9][6]=0;
        preSet[0][9][7]=0;

        preSet[0][10][0]=23;//23:30 全部通道关闭
        preSet[0][10][1]=30;
        preSet[0][10][2]=0;
        preSet[0][10][3]=0;
        preSet[0][10][4]=0;
        preSet[0][10][5]=0;
        preSet[0][10][6]=0;
        preSet[0][10][7]=0;

        // loadTimers below resets this count from the stored value, which is also 11.
        PritaVo.timerEnableNumber[PritaVo.selectedPreset]=11;
        // As in resetToPresetOne, the preset goes under the selected group's keys.
        preSet[PritaVo.selectedPreset]=preSet[0];
        // The loop makes one pass for the selected group. Slots 11 to 23 keep their earlier stored
        // values, and loadTimers still reads them back.
        for(int j=PritaVo.selectedPreset;j<=PritaVo.selectedPreset;j++){
            PritaVo.prefsEditor.putInt("timerEnableNumber["+j+"]",11);
            for(int i=0;i <11;i++){
                PritaVo.prefsEditor.putInt("timerHour["+j+"]["+i+"]", preSet[j][i][0]);
                PritaVo.prefsEditor.putInt("timerMinute["+j+"]["+i+"]", preSet[j][i][1]);
                PritaVo.prefsEditor.putInt("timerLightA["+j+"]["+i+"]", preSet[j][i][2]  );
                PritaVo.prefsEditor.putInt("timerLightB["+j+"]["+i+"]", preSet[j][i][3] );
                PritaVo.prefsEditor.putInt("timerLightC["+j+"]["+i+"]", preSet[j][i][4] );
                PritaVo.prefsEditor.putInt("timerLightD["+j+"]["+i+"]", preSet[j][i][5]  );
                PritaVo.prefsEditor.putInt("timerLightE["+j+"]["+i+"]", preSet[j][i][6] );
                PritaVo.prefsEditor.putInt("timerLightF["+j+"]["+i+"]", preSet[j][i][7] );
            }
        }
        // The commit comes before loadTimers, so loadTimers reads back the rows just written.
        PritaVo.prefsEditor.commit();
        loadTimers();

        // As in preset one, these puts stay pending in prefsEditor until the next commit.
        PritaVo.currentMode=2;
        PritaVo.prefsEditor.putInt("lightingStrong",0);
        PritaVo.prefsEditor. putInt("cloudySpeed", 0);
    }

    public void loadTimers(){
        /**
         * 得到时间等信息
         */
        Log.d("mbuffer2", "GetType2Info");
        // A missing key reads as 0, and a count of 0 is replaced by 2, so after loading this
        // group's count is never 0.
        PritaVo.timerEnableNumber[PritaVo.selectedPreset]= PritaVo.prefs.getInt("timerEnableNumber[" +PritaVo.selectedPreset + "]", 0);
        if (PritaVo.timerEnableNumber[PritaVo.selectedPreset] ==0){
            PritaVo.timerEnableNumber[PritaVo.selectedPreset]=2;
        }
        // The edit count starts equal to the live count, so an edit begins from the stored
        // schedule.
        PritaVo.editTimerEnableNumber[PritaVo.selectedPreset]=PritaVo.timerEnableNumber[PritaVo.selectedPreset];
        // All 24 slots are read whatever the count is. A slot with no stored keys comes back as
        // hour 0, minute 0 and every level 0.
        for(int i=0;i <24;i++){
            PritaVo.timerHour[PritaVo.selectedPreset][i]= PritaVo.prefs.getInt("timerHour[" + PritaVo.selectedPreset + "][" + i + "]", 0);
            PritaVo.timerMinute[PritaVo.selectedPreset][i]= PritaVo.prefs.getInt("timerMinute[" + PritaVo.selectedPreset + "][" + i + "]", 0);

            PritaVo.timerLightA[PritaVo.selectedPreset][i] = PritaVo.prefs.getInt("timerLightA[" + PritaVo.selectedPreset + "][" + i + "]", 0);
            PritaVo.timerLightB[PritaVo.selectedPreset][i] = PritaVo.prefs.getInt("timerLightB[" + PritaVo.selectedPreset + "][" + i + "]", 0);
            PritaVo.timerLightC[PritaVo.selectedPreset][i] = PritaVo.prefs.getInt("timerLightC[" + PritaVo.selectedPreset + "][" + i + "]", 0);
            PritaVo.timerLightD[PritaVo.selectedPreset][i] = PritaVo.prefs.getInt("timerLightD[" + PritaVo.selectedPreset + "][" + i + "]", 0);
            PritaVo.timerLightE[PritaVo.selectedPreset][i] = PritaVo.prefs.getInt("timerLightE[" + PritaVo.selectedPreset + "][" + i + "]", 0);
            PritaVo.timerLightF[PritaVo.selectedPreset][i] = PritaVo.prefs.getInt("timerLightF[" + PritaVo.selectedPreset + "][" + i + "]", 0);

            // The edit copies are filled from the values just read, so both array sets match after
            // loading.
            PritaVo.editTimerHour[PritaVo.selectedPreset][i] = PritaVo.timerHour[PritaVo.selectedPreset][i] ;
            PritaVo.editTimerMinute[PritaVo.selectedPreset][i] = PritaVo.timerMinute[PritaVo.selectedPreset][i] ;

            PritaVo.editTimerLightA[PritaVo.selectedPreset][i] = PritaVo.timerLightA[PritaVo.selectedPreset][i];
            PritaVo.editTimerLightB[PritaVo.selectedPreset][i] = PritaVo.timerLightB[PritaVo.selectedPreset][i];
            PritaVo.editTimerLightC[PritaVo.selectedPreset][i] = PritaVo.timerLightC[PritaVo.selectedPreset][i];
            PritaVo.editTimerLightD[PritaVo.selectedPreset][i] = PritaVo.timerLightD[PritaVo.selectedPreset][i];
            PritaVo.editTimerLightE[PritaVo.selectedPreset][i] = PritaVo.timerLightE[PritaVo.selectedPreset][i];
            PritaVo.editTimerLightF[PritaVo.selectedPreset][i] = PritaVo.timerLightF[PritaVo.selectedPreset][i];
            // 一天中的分钟数
            PritaVo.editTimerMinuteOfDay[PritaVo.selectedPreset][i]=PritaVo.editTimerHour[PritaVo.selectedPreset][i]*60+PritaVo.editTimerMinute[PritaVo.selectedPreset][i];
        }
    }

    /**
     * Writes the edit count and all 24 edit slots of the selected group to preferences, copying
     * each value into the live arrays in the same pass.
     */
    public void saveTimers(){
        PritaVo.prefsEditor.putInt("timerEnableNumber["+ PritaVo.selectedPreset + "]", PritaVo.editTimerEnableNumber[PritaVo.selectedPreset]);
        // The next line overwrites this 0-to-2 replacement, so the live count ends equal to the
        // edit count. A stored 0 becomes 2 only when loadTimers reads it back.
        if (PritaVo.timerEnableNumber[PritaVo.selectedPreset] ==0){
            PritaVo.timerEnableNumber[PritaVo.selectedPreset]=2;
        }
        PritaVo.timerEnableNumber[PritaVo.selectedPreset]=PritaVo.editTimerEnableNumber[PritaVo.selectedPreset];

        for(int i=0;i <24;i++){
            PritaVo.prefsEditor.putInt("timerHour[" + PritaVo.selectedPreset + "][" + i + "]", PritaVo.editTimerHour[PritaVo.selectedPreset][i]);
            PritaVo.prefsEditor.putInt("timerMinute[" + PritaVo.selectedPreset + "][" + i + "]", PritaVo.editTimerMinute[PritaVo.selectedPreset][i]);
            PritaVo.prefsEditor.putInt("timerLightA[" + PritaVo.selectedPreset + "][" + i + "]", PritaVo.editTimerLightA[PritaVo.selectedPreset][i]);
            PritaVo.prefsEditor.putInt("timerLightB[" + PritaVo.selectedPreset + "][" + i + "]", PritaVo.editTimerLightB[PritaVo.selectedPreset][i]);
            PritaVo.prefsEditor.putInt("timerLightC[" + PritaVo.selectedPreset + "][" + i + "]", PritaVo.editTimerLightC[PritaVo.selectedPreset][i]);
            PritaVo.prefsEditor.putInt("timerLightD[" + PritaVo.selectedPreset + "][" + i + "]", PritaVo.editTimerLightD[PritaVo.selectedPreset][i]);
            PritaVo.prefsEditor.putInt("timerLightE[" + PritaVo.selectedPreset + "][" + i + "]", PritaVo.editTimerLightE[PritaVo.selectedPreset][i]);
            PritaVo.prefsEditor.putInt("timerLightF[" + PritaVo.selectedPreset + "][" + i + "]", PritaVo.editTimerLightF[PritaVo.selectedPreset][i]);

            // editTimerMinuteOfDay is not updated here; loadTimers recomputes it.
            PritaVo.timerHour[PritaVo.selectedPreset][i] = PritaVo.editTimerHour[PritaVo.selectedPreset][i] ;
            PritaVo.timerMinute[PritaVo.selectedPreset][i] = PritaVo.editTimerMinute[PritaVo.selectedPreset][i] ;

            PritaVo.timerLightA[PritaVo.selectedPreset][i] = PritaVo.editTimerLightA[PritaVo.selectedPreset][i];
            PritaVo.timerLightB[PritaVo.selectedPreset][i] = PritaVo.editTimerLightB[PritaVo.selectedPreset][i];
            PritaVo.timerLightC[PritaVo.selectedPreset][i] = PritaVo.editTimerLightC[PritaVo.selectedPreset][i];
            PritaVo.timerLightD[PritaVo.selectedPreset][i] = PritaVo.editTimerLightD[PritaVo.selectedPreset][i];
            PritaVo.timerLightE[PritaVo.selectedPreset][i] = PritaVo.editTimerLightE[PritaVo.selectedPreset][i];
            PritaVo.timerLightF[PritaVo.selectedPreset][i] = PritaVo.editTimerLightF[PritaVo.selectedPreset][i];
        }

        // This one commit covers the count, every slot key, and any puts still queued in
        // prefsEditor, such as those left by the reset methods.
        PritaVo.prefsEditor.commit();
    }
}
