/*
 * Android screen for a scheduled cloudy effect: the user picks a start and end time with
 * time-picker dialogs, an intensity with a seek bar and an auto-run switch, and the save button
 * sends them to the device in one packet through PritaVo.deviceProtocol. Views and values live in
 * static fields, so refreshTimeDisplay and updateHandler can redraw the screen without an
 * instance, but only after onCreate has assigned the views. onResume ticks the checkbox from
 * PritaVo.currentMode and sends packets at once and after delays; onStop clears the active and
 * resumed flags. Sends from the checkbox and save button are skipped while
 * connectAcitivity.justTry is true.
 */
package com.pritavo.mainController;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pritavo.sosciup.R;
import com.pritavo.widgets.mSwitchView;

public class cloudyActivity extends Activity {
    private Button backButton;
    public static Button startButton;
    public static Button endButton;
    private Button saveButton;
    public static CheckBox cloudyCheckBox;
    private static SeekBar seekBar;

    private static TextView progressText;

    public static Context context;
    /**
     * Written by the switch listener; read by refreshTimeDisplay to set the switch and by the save
     * button to choose the flag byte of the packet.
     */
    public static boolean autoRunEnabled = false;
    public static mSwitchView autorunSwitch;
    private static TextView offAutoRunView;
    private static TextView onAutoRunView;
    private static LinearLayout autorunLayout;

    // true while the start time is being picked, false for the end time
    private static boolean isEditingStart = true;

    /**
     * Set true in onResume and cleared together in onStop.
     */
    public static boolean active = false;
    public static boolean resumed = false;

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;

    public static int[] effectValues = new int[6];
    public static int[] timeSlots = new int[2];
    /**
     * Last seek-bar position, shown with a percent sign and sent as the final byte of the save
     * packet.
     */
    public static int progressValue = 0;
    public static int extraValue = 0;
    public static int[] extraValues = new int[4];
    /**
     * Times in 24-hour form; the time-set listener keeps start before end, except that both may
     * sit at 00:00 or at 23:59, and both start at 00:00.
     */
    public static int startHour = 0;
    public static int startMinute = 0;
    public static int endHour = 0;
    public static int endMinute = 0;

    // 0 refreshes the start time, anything else the end time
    public static void refreshTimeDisplay(int whichTime) {
        if(whichTime == 0) {
            // Each part is padded to two digits, so 7 hours and 5 minutes shows as "07:05".
            String hourString = startHour < 10 ? "0" + startHour : startHour+"";
            String minuteString = startMinute < 10 ? "0" + startMinute : startMinute+"";
            startButton.setText(hourString + ":" + minuteString);
        } else {
            String hourString = endHour < 10 ? "0" + endHour : endHour+"";
            String minuteString = endMinute < 10 ? "0" + endMinute : endMinute+"";
            endButton.setText(hourString + ":" + minuteString);
        }
        // The switch is only touched when its state differs from autoRunEnabled, so a matching
        // switch is left as it is.
        if (autoRunEnabled) {
            if (!autorunSwitch.isOpened()) {
                autorunSwitch.setOpened(true);
            }
        } else {
            if (autorunSwitch.isOpened()) {
                autorunSwitch.setOpened(false);
            }
        }

        // Also restores the seek bar and its label from progressValue on every refresh, whichever
        // time was asked for.
        seekBar.setProgress(progressValue);
        progressText.setText(progressValue + "%");
    };

    /**
     * Refreshes both time buttons when a message carries the int 1 under the key "update"; a
     * message without that key reads as 0 and changes nothing.
     */
    static final android.os.Handler updateHandler = new android.os.Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            int updateFlag = msg.getData().getInt("update");
            if (updateFlag == 1) {
                refreshTimeDisplay(0);
                refreshTimeDisplay(1);
            }

        }
    };

    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Both times are compared as minutes since midnight, so 13:45 becomes 825.
            int targetTime = hour * 60 + minute;
            if (isEditingStart) {
                int endTime = endHour * 60 + endMinute;
                // A start at or after the end is pulled back one minute before it: with the end at
                // 08:00, picking 09:15 gives 07:59, and with the end at 08:30 it gives 08:29.
                if (targetTime > endTime || targetTime == endTime) {
                    if (endMinute == 0 && endHour != 0) {
                        startHour = endHour - 1;
                        startMinute = 59;
                    } else if (endMinute == 0 && endHour == 0) {
                        startHour = endHour;
                        startMinute = endMinute;
                    } else {
                        startHour = endHour;
                        startMinute = endMinute - 1;
                    }
                    // The toast appears whenever the chosen time was replaced rather than taken as
                    // picked.
                    Toast.makeText(cloudyActivity.this, R.string.end_more_start, Toast.LENGTH_SHORT).show();
                } else {
                    startHour = hour;
                    startMinute = minute;
                }
                refreshTimeDisplay(0);
            } else {
                int startTime = startHour * 60 + startMinute;
                // An end at or before the start is pushed one minute after it: start 07:59 gives
                // 08:00, start 10:20 gives 10:21, and start 23:59 leaves the end at 23:59 since
                // the day has no later minute.
                if (targetTime < startTime || targetTime == startTime) {
                    if (startMinute == 59 && startHour != 23) {
                        endHour = startHour + 1;
                        endMinute = 0;
                    } else if (startHour == 23 && startMinute == 59) {
                        endHour = startHour;
                        endMinute = startMinute;
                    } else {
                        endHour = startHour;
                        endMinute = startMinute + 1;
                    }
                    Toast.makeText(cloudyActivity.this, R.string.end_more_start, Toast.LENGTH_SHORT).show();
                } else {
                    endHour = hour;
                    endMinute = minute;
                }
                refreshTimeDisplay(1);
            }
        }
    };

    public void showToast(){
        // Shows the custom mytoast layout centred on screen for the long duration.
        final View view=this.getLayoutInflater().inflate(R.layout.mytoast, null);
        Toast toast=new Toast(this);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.setDuration(toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloudy);

        context = this;

        // Both come from getPreferences, the preferences file belonging to this activity alone.
        prefsEditor = this.getPreferences(Context.MODE_PRIVATE).edit();
        prefs = this.getPreferences(Context.MODE_PRIVATE);


        progressText = (TextView)findViewById(R.id.cloudyTv);
        autorunLayout = ((LinearLayout)findViewById(R.id.autorun_layout));
        autorunSwitch = ((mSwitchView)findViewById(R.id.autorun_switch));
        // The switch drives autoRunEnabled; refreshTimeDisplay later pushes that flag back onto
        // the switch.
        autorunSwitch.setOnStateChangedListener(new mSwitchView.OnStateChangedListener() {
            @Override
            public void onOpened(View v) {
                autorunSwitch.setOpenedAnimated(true);
                autoRunEnabled = true;
            }

            @Override
            public void onClosed(View v) {
                autorunSwitch.setOpenedAnimated(false);
                autoRunEnabled = false;
            }
        });

        offAutoRunView = ((TextView)findViewById(R.id.off_AutoRun));
        onAutoRunView = ((TextView)findViewById(R.id.on_AutoRun));
        // These two labels only swap the background of the auto-run row; they do not change
        // autoRunEnabled.
        offAutoRunView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                autorunLayout.setBackgroundResource(R.drawable.effectoff);
            }
        });
        onAutoRunView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                autorunLayout.setBackgroundResource(R.drawable.effecton);
            }
        });

        startButton = (Button)findViewById(R.id.effect_startbt);
        startButton.setOnClickListener(new OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               // The flag must be set before the dialog opens,
                                               // because the one shared timeSetListener reads it to
                                               // decide which time to update; the dialog opens at
                                               // the current value in 24-hour mode.
                                               isEditingStart = true;
                                               new TimePickerDialog(cloudyActivity.this, timeSetListener, startHour,startMinute, true).show();
                                           }
                                       }
        );
        endButton = (Button)findViewById(R.id.effect_endbt);
        endButton.setOnClickListener(new OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             isEditingStart = false;
                                             new TimePickerDialog(cloudyActivity.this, timeSetListener, endHour,endMinute, true).show();
                                         }
                                     }
        );
        backButton = (Button)findViewById(R.id.cback);
        backButton.setOnClickListener(new OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              cloudyActivity.this.finish();
                                          }
                                      }
        );
        cloudyCheckBox = (CheckBox)findViewById(R.id.CheckBox_cloudy);

        cloudyCheckBox.setOnCheckedChangeListener(
                new OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton btn, boolean checked) {
                        // setChecked in onResume also fires this listener when the state changes,
                        // so resuming can send a packet here too.
                        if(!connectAcitivity.justTry){
                            if(checked)
                                PritaVo.deviceProtocol.sendPacket(new byte[]{});
                            else
                                PritaVo.deviceProtocol.sendPacket(new byte[]{});
                        }
                    }
                });
        seekBar = (SeekBar)findViewById(R.id.setModeValueSeekbarl);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                               @Override
                                               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                                   // fromUser is not checked, so setProgress from
                                                   // refreshTimeDisplay also passes through here with
                                                   // the same value.
                                                   progressValue = progress;
                                                   progressText.setText(progress + "%");
                                               }


                                               @Override
                                               public void onStartTrackingTouch(SeekBar seekBar) {
                                               }

                                               @Override
                                               public void onStopTrackingTouch(SeekBar seekBar) {
                                                   // A packet is sent only when the finger is lifted
                                                   // and the cloudy checkbox is ticked, not on every
                                                   // step of the drag.
                                                   if(cloudyCheckBox.isChecked())
                                                       PritaVo.deviceProtocol.sendPacket(new byte[]{});
                                               }
                                           }
        );


        // The save listener is only attached when justTry is false, and the click checks the flag
        // again before sending.
        if(!connectAcitivity.justTry){
            saveButton = (Button)findViewById(R.id.savecloudyEffect);
            saveButton.setOnClickListener(new OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  if(!connectAcitivity.justTry){
                                                      v.startAnimation(PritaVo.fadeOutAnim);
                                                      // The packet carries start hour, start minute, end
                                                      // hour, end minute and progress as single bytes; the
                                                      // fourth byte is 1 when auto-run is on and 0 when it
                                                      // is off, and nothing else differs between the two
                                                      // branches.
                                                      if (autoRunEnabled) {
                                                          PritaVo.deviceProtocol.sendPacket(new byte[]{(byte) 0xE5, (byte) 0xFA, 0x02, 0x01, 2,
                                                                  (byte) startHour, (byte) startMinute,
                                                                  (byte) endHour, (byte) endMinute, (byte) progressValue});
                                                      } else {
                                                          PritaVo.deviceProtocol.sendPacket(new byte[]{(byte) 0xE5, (byte) 0xFA, 0x02, 0x00, 2,
                                                                  (byte) startHour, (byte) startMinute,
                                                                  (byte) endHour, (byte) endMinute, (byte) progressValue});
                                                      }
                                                      // The confirmation toast follows the send, so it
                                                      // shows without waiting for any reply from the
                                                      // device.
                                                      showToast();
                                                  }
                                              }
                                          }
            );
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // The checkbox is ticked only when the current mode is 5 and cleared for every other mode.
        if(PritaVo.currentMode==5){
            cloudyCheckBox.setChecked(true);
        }else{
            cloudyCheckBox.setChecked(false);
        }
        resumed = true;
        // Array assignment in Java shares the reference, so effectValues and PritaVo.channelValues
        // name the same array.
        effectValues = PritaVo.channelValues;
        PritaVo.deviceProtocol.sendPacket(new byte[]{});
        // The next two go out 200 ms and 700 ms on, without holding the main thread.
        updateHandler.postDelayed(new Runnable() { public void run() {
        PritaVo.deviceProtocol.sendPacket(new byte[]{});
        }}, 200);
        updateHandler.postDelayed(new Runnable() { public void run() {
        PritaVo.deviceProtocol.sendPacket(new byte[]{});
        }}, 700);


    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flags are cleared only if onResume set resumed, so a stop without a prior resume
        // leaves active as it was.
        if (resumed) {
            active = false;
            resumed = false;
        }
        if (connectAcitivity.justTry) {
        }
    }
}
