/*
 * Shows and edits a scheduled lighting effect: an auto-run switch, a start and end time picked
 * with a TimePickerDialog, a brightness slider and an on/off checkbox, with packets sent through
 * PritaVo.deviceProtocol. Its state is held in static fields that the static updateHandler,
 * refreshDisplay and the listeners all read and write. refreshDisplay and the handler touch views
 * that are only bound in onCreate, so they must not run before it. onResume posts a "send" message
 * so that three packets go out spread over time, and Save sends one ten-byte packet built from the
 * current times, flag and brightness.
 */
package com.pritavo.mainController;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pritavo.sosciup.R;
import com.pritavo.widgets.mSwitchView;

public class lightningActivity extends Activity {
	/**
	 * Mirrors the switch state; read by refreshDisplay to sync the switch and by Save to choose
	 * the flag byte.
	 */
	public static boolean autoRunEnabled=false;
	/**
	 * Tells the shared time listener which time to change; each time button sets it just before
	 * opening its dialog.
	 */
	private static boolean settingStart=true;
	private static LinearLayout autoRunLayout;
	public static Context context;
	public static SharedPreferences preferences;
	public static SharedPreferences.Editor preferencesEditor;
	
	public static boolean visible=false,resumed=false;
	public static int timeBuffer[]=new int[2];
	public static  int brightness=0,tempValue=0,tempArray[]=new int[4];
	public static int channelValues[]=new int[6];
	private static TextView offAutoRunText,onAutoRunText,lightningValueText;
	public static mSwitchView autoRunSwitch;
	/**
	 * Times are in 24-hour form (hour 0 to 23, minute 0 to 59), so each fits in one packet byte;
	 * savedMode is copied from PritaVo.currentMode in onCreate.
	 */
	public static int startHour=0,startMinute=0,endHour=0,endMinute=0,savedMode=0;
	public static Button startTimeButton,endTimeButton;
	private Button saveButton,backButton;
	public static CheckBox lightningCheckBox;
	private static SeekBar brightnessSeekBar;
	
	/**
	 * Reads the int keys "update" and "send" from the message bundle; a missing key reads as 0, so
	 * it does nothing for that action.
	 */
	static final Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			int update=msg.getData().getInt("update");			 
			int send=msg.getData().getInt("send");	
			// Redraws both time buttons, along with the switch and brightness that refreshDisplay
			// also syncs.
			if (update==1)
			{
				refreshDisplay(0);
				refreshDisplay(1);
			}
			if (send==1)
			{
				PritaVo.deviceProtocol.sendPacket(new byte[]{});
				// The next two go out 200 ms and 700 ms on, without holding the main thread.
				postDelayed(new Runnable() { public void run() {
				PritaVo.deviceProtocol.sendPacket(new byte[]{});
				}}, 200);
				postDelayed(new Runnable() { public void run() {
				PritaVo.deviceProtocol.sendPacket(new byte[]{});
				}}, 700);
				}
		}
	};
	// Keeps the start time before the end time
	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
	 {
		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			if (settingStart)  {
						int newStartTime=hour*60+minute;
						int endTime=endHour*60+endMinute;
				if (newStartTime>endTime||newStartTime==endTime)  {
					// The start is moved to just before the end: end 08:00 gives 07:59 and end
					// 08:30 gives 08:29, but end 00:00 has nothing earlier, so start becomes 00:00
					// too.
					if (endMinute==0&&endHour!=0)  {
						startHour=endHour-1;
						startMinute=59;
					}
					else if (endMinute==0&&endHour==0)  {
						startHour=endHour;
						startMinute=endMinute;
					}
					else  {
						startHour=endHour;
						startMinute=endMinute-1;
					}
					Toast.makeText(lightningActivity.this,R.string.end_more_start, Toast.LENGTH_SHORT).show();
				}
				else  {
					startHour=hour;
					startMinute=minute;
			}refreshDisplay(0);
			}
			else  {
						int newEndTime=hour*60+minute;
						int startTime=startHour*60+startMinute;
				if (newEndTime<startTime||newEndTime==startTime)  {
					// The end is moved to just after the start: start 07:59 gives 08:00 and start
					// 07:30 gives 07:31, while start 23:59 leaves the end equal at 23:59.
					if (startMinute==59&&startHour!=23)  {
						endHour=startHour+1;
						endMinute=0;
					}
					else if (startHour==23&&startMinute==59)  {
						endHour=startHour;
						endMinute=startMinute;
					}
					else  {
						endHour=startHour;
						endMinute=startMinute+1;
					}
					Toast.makeText(lightningActivity.this,R.string.end_more_start, Toast.LENGTH_SHORT).show();
				}
				else
				{
					endHour=hour;
					endMinute=minute;
				}refreshDisplay(1);
			}
		}
	}; 	
	/**
	 * whichOne 0 formats the start time and any other value formats the end time, each zero-padded
	 * as HH:MM (hour 7, minute 5 shows "07:05"). It then sets the switch only when it differs from
	 * autoRunEnabled and pushes brightness to the slider and label.
	 */
	public static void refreshDisplay(int whichOne)
	{
		if (whichOne==0)
		{
			String displayedStartHour,displayedStartMinute;
			if (startHour<10)
			{
				displayedStartHour = "0" + startHour;
			}
			else
			displayedStartHour = "" + startHour;
			if (startMinute < 10)  
			{
				displayedStartMinute = "0" + startMinute;
			}
			else
			displayedStartMinute = "" + startMinute;
			startTimeButton.setText(displayedStartHour + ":" + displayedStartMinute);
		}
		else
		{
			String displayedEndHour,displayedEndMinute;
			if (endHour<10)
			{
				displayedEndHour = "0" + endHour;
			}
			else
			displayedEndHour = "" + endHour;
			
			if (endMinute < 10)
			{
				displayedEndMinute = "0" + endMinute;
			}
			else
			displayedEndMinute = "" + endMinute;
			endTimeButton.setText(displayedEndHour + ":" + displayedEndMinute);
		}
if (autoRunEnabled)
{
	if (!autoRunSwitch.isOpened())
		autoRunSwitch.setOpened(true);
}
else
if (autoRunSwitch.isOpened())
	autoRunSwitch.setOpened(false);


brightnessSeekBar.setProgress(brightness);
lightningValueText.setText(brightness+"%");
	}
	/**
	 * Shows the custom mytoast layout centred for a long duration; called after Save.
	 */
	public void showToast()  {

		View view = getLayoutInflater().inflate(R.layout.mytoast,
		                               null);

		Toast toast = new Toast(lightningActivity.this);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);	
		toast.setView(view);
		 toast.show();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lightning);
		 // getPreferences gives a store private to this activity.
		 lightningActivity.preferencesEditor = getPreferences(Context.MODE_PRIVATE).edit();
		 preferences = getPreferences(Context.MODE_PRIVATE);
		 context=this;
		 savedMode=PritaVo.currentMode;
		autoRunLayout=(LinearLayout)findViewById(R.id.autorun_layout);
		 lightningValueText=(TextView)findViewById(R.id.lightningTv);
		 autoRunSwitch=(mSwitchView)findViewById(R.id.autorun_switch);
		// The switch callbacks keep autoRunEnabled in step with what the user sets.
		autoRunSwitch.setOnStateChangedListener(new mSwitchView.OnStateChangedListener()  {
			
			@Override
			public void onOpened(View v) {

				autoRunSwitch.setOpenedAnimated(true);
				autoRunEnabled=true;
			}
			
			@Override
			public void onClosed(View v) {
				autoRunSwitch.setOpenedAnimated(false);
				autoRunEnabled=false;
				
			}
		});
	 offAutoRunText=(TextView)findViewById(R.id.off_AutoRun);
	 onAutoRunText=(TextView)findViewById(R.id.on_AutoRun);
	// These two texts only swap the layout background; they do not change autoRunEnabled.
	offAutoRunText.setOnClickListener(new OnClickListener()  { 
			public void onClick(View v)  {

				autoRunLayout.setBackgroundResource(R.drawable.effectoff);
			}
		});
	onAutoRunText.setOnClickListener(new OnClickListener() {            
			public void onClick(View v)  {
				autoRunLayout.setBackgroundResource(R.drawable.effecton);
			}
		});
	startTimeButton= (Button)findViewById(R.id.effect_startbt);
	startTimeButton.setOnClickListener(new OnClickListener() { 
			public void onClick(View v)  {

					// Set before the dialog opens so the shared listener updates the start time;
					// the dialog opens at the current value in 24-hour mode.
					settingStart=true;
				new TimePickerDialog(lightningActivity.this,timeSetListener,startHour,startMinute,true).show();
			}
		});
	endTimeButton = (Button)findViewById(R.id.effect_endbt);
	endTimeButton.setOnClickListener(new OnClickListener() {            
			public void onClick(View v)  {

					settingStart=false;
				new TimePickerDialog(lightningActivity.this,timeSetListener,endHour,endMinute,true).show();
			}
		});
	
	backButton=(Button)findViewById(R.id.lback);
	backButton.setOnClickListener(new OnClickListener()  {
			public void onClick(View v)  {
				finish();
			}
		});
	lightningCheckBox=(CheckBox)findViewById(R.id.CheckBox_lightning);
	lightningCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// No packet is sent while connectAcitivity.justTry is set.
			if (!connectAcitivity.justTry)
			{
					if (isChecked)
						{
							
							PritaVo.deviceProtocol.sendPacket(new byte[]{
							});
						} else
						{
							PritaVo.deviceProtocol.sendPacket(new byte[]{
							});
							
						}
					
					}
				}});
	 brightnessSeekBar=(SeekBar)findViewById(R.id.setModeValueSeekbarl);
	brightnessSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()  {

			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)  {
			// brightness follows every change, including ones made by refreshDisplay, while a
			// packet goes out only when a drag ends.
			brightness=progress;
				lightningValueText.setText(progress+"%");
				
				}
			public void onStartTrackingTouch(SeekBar seekBar)  {

			}
			public void onStopTrackingTouch(SeekBar seekBar)  {
				// Brightness is only sent while the lightning checkbox is ticked.
				if (lightningCheckBox.isChecked())
				{
					PritaVo.deviceProtocol.sendPacket(new byte[]{
					});
				}
			}
		});
	// Save is wired only when justTry is false at creation, and its click checks the flag again.
	if (!connectAcitivity.justTry)
	{
		saveButton=(Button)findViewById(R.id.savelightningEffect);
		saveButton.setOnClickListener(new OnClickListener() {    
			
				public void onClick(View v)  {
					if (!connectAcitivity.justTry)
					{
					// The two packets below differ only in byte index 3, which is 1 for auto-run
					// on and 0 for off.
					v.startAnimation(PritaVo.fadeOutAnim);			
					// Auto-run flag, start time, end time and brightness
					if(autoRunEnabled)
						PritaVo.deviceProtocol.sendPacket(new byte[]{
								(byte) 0xe5,(byte) 0xfa,0x01,1,1,
	  						 (byte) startHour,(byte)startMinute,(byte)endHour,(byte)endMinute,(byte) brightness});
					else
						PritaVo.deviceProtocol.sendPacket(new byte[]{
								(byte) 0xe5,(byte) 0xfa,0x01,0,1,
	  						 (byte) startHour,(byte)startMinute,(byte)endHour,(byte)endMinute,(byte) brightness});

					showToast();
					}
				}
			});
	}
	}
	
/**
 * The "send" message is handled on the handler's thread after onResume returns, so the three
 * packets go out without blocking this call.
 */
@Override
protected void onResume()  {
		
		super.onResume();
		visible=true;
		resumed=true;
		channelValues=PritaVo.channelValues;
		Message message=new Message();
		Bundle bundle=new Bundle();
		bundle.putInt("send",1);
		message.setData(bundle);
		updateHandler.sendMessage(message);
	}
@Override
protected void onStop()  {
	super.onStop();
		// The flags are cleared only after a matching onResume.
		if (resumed)
		{
			visible=false;
			resumed=false;
		}
		if (connectAcitivity.justTry)
		{
			
		}
	}
}
