/*
 * Lets the user set six light channel levels with round progress bars driven by one seek bar and
 * two step buttons, previews them in a LightChartView through the shared intensities array, and
 * sends them to the device as 8-byte packets through DeviceProtocol. When the launching intent
 * sets iftimerActivity, the screen edits one step in row 0 of the PritaVo timer arrays. In that
 * mode it adds step navigation and a time picker, and sends levels only while the preview checkbox
 * is ticked; otherwise every finished adjustment is sent at once and Save commits it. Static flags
 * tie the lifecycle together: onResume sets refreshPending, the next refreshLights call snapshots
 * PritaVo.channelValues into savedLights and clears the flag, and onStop sends that snapshot back
 * unless Save set saveRequested. selectedChannel decides which bar the seek bar moves, and the
 * static views are only usable after onCreate has run.
 */
package com.pritavo.mainController;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pritavo.sosciup.R;
import com.pritavo.widgets.RoundProgressBar;

public class manualActivity extends Activity 
{
	private Button backButton;
	private Button decreaseButton;
	private Button increaseButton;
	
	private TextView channelLabel1;
	private TextView channelLabel2;
	private TextView channelLabel3;
	private TextView channelLabel4;
	private TextView channelLabel5;
	private TextView channelLabel6;
	private TextView titleText;
	
	/**
	 * Static so the static refreshLights can reach them; they hold the views of the most recently
	 * created instance.
	 */
	private static RoundProgressBar channelBar1;
	private static RoundProgressBar channelBar2;
	private static RoundProgressBar channelBar3;
	private static RoundProgressBar channelBar4;
	private static RoundProgressBar channelBar5;
	private static RoundProgressBar channelBar6;
	/**
	 * Drives whichever bar selectedChannel names; the decrease and increase buttons move it by one
	 * within 0 to 100.
	 */
	private static SeekBar manualSeekBar;
	
	public static SharedPreferences prefs;
	public static SharedPreferences.Editor prefsEditor;
	
	public static LightChartView lightView;
	
	/**
	 * Shared by warnHandler and every listener below; onCreate replaces it with a new
	 * DeviceProtocol each time the activity is created.
	 */
	static DeviceProtocol sender;
	
	public static LinearLayout lightMapLayout;
	public static LinearLayout mapLayout;
	public static RelativeLayout timeLayout;     //time selection layout
	public static LinearLayout timerBoxLayout;
	
	
	public static LinearLayout light4Layout;
	
	public static LinearLayout light5Layout;
	public static LinearLayout light6Layout;
	
	/**
	 * Static so warnHandler can build its dialog; it points at the most recently created instance.
	 */
	public static Context context;
	
	public static CheckBox timerCheckBox;
	
	/**
	 * Read from the iftimerActivity extra in onCreate; true switches the screen to editing a timer
	 * step, and onStop clears it once a refresh has happened since onResume.
	 */
	public static boolean fromTimer = false;
	/**
	 * Set in onResume and cleared by the first refreshLights call after it. While it is set,
	 * refreshLights snapshots the values and reloads the bars, and onStop neither restores
	 * savedLights nor clears manual mode.
	 */
	public static boolean refreshPending = false;
	/**
	 * Set by the Save button and reset in onResume; while it is set, onStop skips sending
	 * savedLights.
	 */
	public static boolean saveRequested = false;
	// Light values sent back to the device on stop when nothing was saved.
	public static int[] savedLights = new int[6]; 
	
	// 1 when opened from the timer screen, else 0.
	public static int timerMode = 0; 
	
	/**
	 * Index into row 0 of the PritaVo timer arrays, kept between 0 and editTimerEnableNumber[0]
	 * minus one by the step buttons; it starts at the steppostion extra, which defaults to 0.
	 */
	private int stepPosition; // use for record the current step when trying to change the time. 
	
	/**
	 * Channel from 1 to 6 that the seek bar controls; it is static, so it carries over to the next
	 * instance, though onResume sets it back to 1 by clicking bar 1.
	 */
	private static int selectedChannel = 1;	
	/**
	 * Chart level per channel, each bar progress divided by 100, rewritten in this class before
	 * every lightView.invalidate().
	 */
	public static float[] intensities = {0, 0, 0, 0, 0, 0};
	
	
	private TextView prevTimeText;
	private Button currentTimeButton;
	private TextView nextTimeText;
	private Button nextButton;
	private Button prevButton;
	private Button saveButton;
	
	
	public static boolean paused = false;
	
	/** Channel values passed in from the timer screen */
	public int[] initialProgress = new int[6];
	
	
	/**
	 * Bound to the looper of the thread that first initialises this class. Messages carry a Bundle
	 * whose "warn" and "send" ints are read with getInt, so an absent key reads as 0 and that
	 * branch is skipped. onResume posts send=1 only; a warn=1 message would show the
	 * connection-failure dialog on the static context.
	 */
	static final Handler warnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);  
			Bundle bundle = msg.getData();
			int warn = bundle.getInt("warn");
			int send = bundle.getInt("send");
			
			// OK ends the whole process through System.exit(0); Cancel only closes the dialog.
			if (warn ==1)
			{	
				new AlertDialog.Builder(context)
					.setMessage(R.string.fail_connect)
					.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// Exit our program
								System.exit(0);
							}
						})
					.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								dialog.cancel();
							}
						}).show();
			}			
			
			// Sends two empty packets half a second apart; the sleep runs on the handler's thread,
			// so that thread is blocked for the 500 ms.
			if(send==1)
			{
				sender.sendPacket(new byte[]{});
				try 
				{
					Thread.sleep(500);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				sender.sendPacket(new byte[]{});
			}
		}
	};
	
	/**
	 * Copies the shared PritaVo.channelValues into this screen. While refreshPending is set, it
	 * also snapshots the values into savedLights, moves all six bars and re-clicks the selected
	 * bar so the seek bar and label highlight follow. Later calls only update intensities and
	 * redraw. It is static and uses the views assigned in onCreate, so it fails on null views if
	 * called before onCreate.
	 */
	public static void refreshLights()
	{
		if(refreshPending==true)
		{
			savedLights[0] = PritaVo.channelValues[0];
			savedLights[1] = PritaVo.channelValues[1];
			savedLights[2] = PritaVo.channelValues[2];
			savedLights[3] = PritaVo.channelValues[3];
			savedLights[4] = PritaVo.channelValues[4];
			savedLights[5] = PritaVo.channelValues[5];
		}
		
		// Chart levels are progress over 100, so a channel value of 40 gives 0.4 and a value of
		// 100 gives 1.0.
		intensities[0] = (float)PritaVo.channelValues[0] / 100.f;
		intensities[1] = (float)PritaVo.channelValues[1] / 100.f;
		intensities[2] = (float)PritaVo.channelValues[2] / 100.f;
		intensities[3] = (float)PritaVo.channelValues[3] / 100.f;
		intensities[4] = (float)PritaVo.channelValues[4] / 100.f;
		intensities[5] = (float)PritaVo.channelValues[5] / 100.f;
		// Here we refresh all the lights
		if(refreshPending==true)
		{
			channelBar1.setProgress(PritaVo.channelValues[0]);
			channelBar2.setProgress(PritaVo.channelValues[1]);
			channelBar3.setProgress(PritaVo.channelValues[2]);
			channelBar4.setProgress(PritaVo.channelValues[3]);
			channelBar5.setProgress(PritaVo.channelValues[4]);
			channelBar6.setProgress(PritaVo.channelValues[5]);
			
			// performClick runs that bar's listener, which sets the seek bar to the bar's new
			// progress; a selectedChannel outside 1 to 6 clicks nothing.
			if(selectedChannel==1)
				channelBar1.performClick();
			else if(selectedChannel==2)
				channelBar2.performClick();
			else if(selectedChannel==3)
				channelBar3.performClick();
			else if(selectedChannel==4)
				channelBar4.performClick();
			else if(selectedChannel==5)
				channelBar5.performClick();
			else if(selectedChannel==6)
				channelBar6.performClick();
		}
		
		lightView.invalidate();
		
		// Cleared last, so the snapshot and the bar reload above happen only once per resume.
		if(refreshPending==true)
			refreshPending = false;
	}
	
	/**
	 * Zero-pads each part below 10 to two digits, so (7, 5) gives "07:05" and (13, 45) gives
	 * "13:45"; values of 10 and above are printed as they are.
	 */
	public String formatTime(int hour, int min)
	{
		String hourChar;
		String minChar;
		
		if(hour<10)
			hourChar = "0"+hour;
		else
			hourChar = ""+hour;
		
		if(min<10)
			minChar = "0"+min;
		else
			minChar = ""+min;
		
		return hourChar+":"+minChar;
	}
	
	/**
	 * Receives the picker result for the step at stepPosition in row 0. It keeps that time no
	 * earlier than the previous step and no later than the next enabled step, then updates
	 * minute-of-day and the button text. Both bounds are compared with the picked time, not with
	 * an already clamped one. Example: previous step 08:30 (510) and next step 10:00 (600);
	 * picking 08:00 (480) stores 08:30, picking 11:00 (660) stores 10:00, and picking 09:15 is
	 * kept.
	 */
	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() 
	{
		public void onTimeSet(TimePicker view, int hour, int minute) 
		{
			int newTime = 60*hour + minute;
			PritaVo.editTimerHour[0][stepPosition] = hour;
			PritaVo.editTimerMinute[0][stepPosition] = minute;
			
			// Keep the time between the previous and the next step.
			if(stepPosition>0)
			{
				if(newTime<60*PritaVo.editTimerHour[0][stepPosition-1] + PritaVo.editTimerMinute[0][stepPosition-1] )
				{
					PritaVo.editTimerHour[0][stepPosition] = PritaVo.editTimerHour[0][stepPosition-1];
					PritaVo.editTimerMinute[0][stepPosition] = PritaVo.editTimerMinute[0][stepPosition-1];
				}
			}
			// editTimerEnableNumber[0] counts the enabled steps, so indexes run from 0 to that
			// count minus one, and the last enabled step has no upper bound.
			if(stepPosition<PritaVo.editTimerEnableNumber[0]-1)
			{
				if(newTime > 60*PritaVo.editTimerHour[0][stepPosition+1] + PritaVo.editTimerMinute[0][stepPosition+1] )
				{
					PritaVo.editTimerHour[0][stepPosition] = PritaVo.editTimerHour[0][stepPosition+1];
					PritaVo.editTimerMinute[0][stepPosition] = PritaVo.editTimerMinute[0][stepPosition+1];
				}
			}
			// Recomputed from the possibly clamped hour and minute, so it matches what the button
			// shows.
			PritaVo.editTimerMinuteOfDay[0][stepPosition] = 60*PritaVo.editTimerHour[0][stepPosition] + PritaVo.editTimerMinute[0][stepPosition];
			
			
			currentTimeButton.setText(formatTime(PritaVo.editTimerHour[0][stepPosition], PritaVo.editTimerMinute[0][stepPosition]));
		}
	};
	
	/**
	 * Shows the custom mytoast layout centred on screen for the short duration; the Save button
	 * calls it after a manual save is sent.
	 */
	public void showToast()
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.mytoast, null);
		
		Toast toast = new Toast(this);            
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		
		toast.show();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual);
        
        sender = new DeviceProtocol();
        
        Intent intent =getIntent();
        // Missing extras give false, null and 0. initialProgress is only read in the timer branch
        // further down, where it must hold at least six values.
        fromTimer = intent.getBooleanExtra("iftimerActivity",false);
        initialProgress = intent.getIntArrayExtra("setProgress");
        stepPosition = intent.getIntExtra("steppostion", 0);

        lightMapLayout = (LinearLayout)findViewById(R.id.mlight_map);
        mapLayout = (LinearLayout)findViewById(R.id.LinearLayout_map);
        timeLayout =  (RelativeLayout)findViewById(R.id.Ry_time);
        timerBoxLayout = (LinearLayout)findViewById(R.id.timerPreBox);
        
        light4Layout = (LinearLayout)findViewById(R.id.light4_ly);
        light5Layout = (LinearLayout)findViewById(R.id.light5_ly);
        light6Layout = (LinearLayout)findViewById(R.id.light6_ly);
        
        // Both come from this activity's private preferences; the editor is used by the preview
        // checkbox to store currentLight0 to currentLight5.
        prefsEditor = getPreferences(MODE_PRIVATE).edit();
        prefs = getPreferences(MODE_PRIVATE);
        
        context = this;
        
        // The chart is created in code and added to the mlight_map layout, at least 200 pixels
        // high and as wide as PritaVo.screenWidth.
        lightView = new LightChartView(this);
        lightView.setMinimumHeight(200);
    	lightView.setMinimumWidth(PritaVo.screenWidth);
        
        // In three-channel mode channels 4 to 6 are only hidden; their bars still exist, and their
        // progress is still sent in bytes 5 to 7.
        if(PritaVo.threeChannelMode==true)
        {
        	light4Layout.setVisibility(View.GONE);
        	light5Layout.setVisibility(View.GONE);
        	light6Layout.setVisibility(View.GONE);
        }
        else
        {
        	light4Layout.setVisibility(View.VISIBLE);
        	light5Layout.setVisibility(View.VISIBLE);
        	light6Layout.setVisibility(View.VISIBLE);
        }
        
        lightMapLayout.addView(lightView);
        lightView.invalidate();

        
        saveButton = (Button) findViewById(R.id.manual_save);
        timerCheckBox = (CheckBox) findViewById(R.id.CheckBox1);
        
        manualSeekBar = (SeekBar) findViewById(R.id.seekbarManual);
        
        prevTimeText = (TextView)findViewById(R.id.timer_l);
        currentTimeButton = (Button) findViewById(R.id.timer_c);
        nextTimeText = (TextView)findViewById(R.id.timer_n);

        // Opens a 24-hour picker preset to the current step's time; timeSetListener handles the
        // result.
        currentTimeButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				int step = stepPosition;
				new TimePickerDialog(manualActivity.this, timeSetListener, PritaVo.editTimerHour[0][step], PritaVo.editTimerMinute[0][step], true).show();
			}
        });
        nextButton = (Button) findViewById(R.id.next_bt);
        nextButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				// Moves to the next enabled step and shows its data. The centre button gets its
				// time and the side labels get the neighbouring times, with the next label left
				// blank at the last step. Example: with editTimerEnableNumber[0] of 4, steps 0 to
				// 3 exist, and a click at step 3 does nothing.
				if(stepPosition<(PritaVo.editTimerEnableNumber[0]-1))
				{
					stepPosition++;

					currentTimeButton.setText(formatTime(PritaVo.editTimerHour[0][stepPosition], PritaVo.editTimerMinute[0][stepPosition]));
					
					prevTimeText.setText(formatTime(PritaVo.editTimerHour[0][stepPosition-1], PritaVo.editTimerMinute[0][stepPosition-1]));
					if(stepPosition<(PritaVo.editTimerEnableNumber[0]-1))
					{
						nextTimeText.setText(formatTime(PritaVo.editTimerHour[0][stepPosition+1], PritaVo.editTimerMinute[0][stepPosition+1]));
					}
					else
					{
						nextTimeText.setText("");
					}
					
	    			// Loads the six stored levels of the new step into the bars; clicking bar 1
	    			// then selects channel 1 so the seek bar follows it.
	    			channelBar1.setProgress(PritaVo.editTimerLightA[0][stepPosition]);
	    			channelBar2.setProgress(PritaVo.editTimerLightB[0][stepPosition]);
	    			channelBar3.setProgress(PritaVo.editTimerLightC[0][stepPosition]);
	    			channelBar4.setProgress(PritaVo.editTimerLightD[0][stepPosition]);
	    			channelBar5.setProgress(PritaVo.editTimerLightE[0][stepPosition]);
	    			channelBar6.setProgress(PritaVo.editTimerLightF[0][stepPosition]);
	    			
	    			channelBar1.performClick();
	    			
	    			intensities[0] = (float)PritaVo.editTimerLightA[0][stepPosition] / 100.f;
	    			intensities[1] = (float)PritaVo.editTimerLightB[0][stepPosition] / 100.f;
	    			intensities[2] = (float)PritaVo.editTimerLightC[0][stepPosition] / 100.f;
	    			intensities[3] = (float)PritaVo.editTimerLightD[0][stepPosition] / 100.f;
	    			intensities[4] = (float)PritaVo.editTimerLightE[0][stepPosition] / 100.f;
	    			intensities[5] = (float)PritaVo.editTimerLightF[0][stepPosition] / 100.f;
	    		    	
	    			lightView.invalidate();
	    			
	    			// Only with the preview checkbox ticked is the newly shown step also sent to
	    			// the device.
	    			if(timerCheckBox.isChecked())
	    			{
	    		    	// Packet layout used in every sender in this class: bytes 0 and 1 are the
	    		    	// fixed header values, and bytes 2 to 7 carry the six channel values in
	    		    	// order from channel 1 to channel 6.
	    		    	byte[] btArray0 = new byte[8];
	    		        btArray0[0] = (byte) 0xe2;   //Initiate Signal, begin to transmit
	    		        btArray0[1] = (byte) 0xfa;   //Initiate Signal, Second band
	    		    	
	    		    	int lightValueForSend0 = channelBar1.getProgress();
	    		    	int lightValueForSend1 = channelBar2.getProgress();
	    		    	int lightValueForSend2 = channelBar3.getProgress();
	    		    	int lightValueForSend3 = channelBar4.getProgress();        	
	    		    	int lightValueForSend4 = channelBar5.getProgress();
	    		    	int lightValueForSend5 = channelBar6.getProgress();

	    		    	// Values from 251 to 254 are lowered to 250, while 250 and below and 255
	    		    	// and above pass unchanged, so 252 becomes 250 and 255 stays 255. The byte
	    		    	// cast then keeps the low eight bits, so 200 is stored as the signed byte
	    		    	// -56.
	    		    	if(250<lightValueForSend0 && lightValueForSend0<255)
	    		    		lightValueForSend0 = 250;
	    		    	if(250<lightValueForSend1 && lightValueForSend1<255)
	    		    		lightValueForSend1 = 250;
	    		    	if(250<lightValueForSend2 && lightValueForSend2<255)
	    		    		lightValueForSend2 = 250;
	    		    	if(250<lightValueForSend3 && lightValueForSend3<255)
	    		    		lightValueForSend3 = 250;
	    		    	if(250<lightValueForSend4 && lightValueForSend4<255)
	    		    		lightValueForSend4 = 250;
	    		    	if(250<lightValueForSend5 && lightValueForSend5<255)
	    		    		lightValueForSend5 = 250;

	    		    	btArray0[2] = (byte) lightValueForSend0;
	    		        btArray0[3] = (byte) lightValueForSend1;
	    		        btArray0[4] = (byte) lightValueForSend2;
	    		        btArray0[5] = (byte) lightValueForSend3;
	    		        btArray0[6] = (byte) lightValueForSend4;
	    		        btArray0[7] = (byte) lightValueForSend5;
	    		        
	    		        sender.sendPacket(btArray0);
	    		}
					
				}
			}
    	});
        prevButton = (Button) findViewById(R.id.last_bt);
        prevButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				// Mirror of the next button. The next label is always filled here, because after
				// the decrement stepPosition + 1 is at most the old position, which was a valid
				// step.
				if(stepPosition>0)
				{
					stepPosition--;

					currentTimeButton.setText(formatTime(PritaVo.editTimerHour[0][stepPosition], PritaVo.editTimerMinute[0][stepPosition]));
					if(stepPosition>0)
					{
						prevTimeText.setText(formatTime(PritaVo.editTimerHour[0][stepPosition-1], PritaVo.editTimerMinute[0][stepPosition-1]));
					}
					else
					{
						prevTimeText.setText("");
					}
					nextTimeText.setText(formatTime(PritaVo.editTimerHour[0][stepPosition+1], PritaVo.editTimerMinute[0][stepPosition+1]));
					
	    			channelBar1.setProgress(PritaVo.editTimerLightA[0][stepPosition]);
	    			channelBar2.setProgress(PritaVo.editTimerLightB[0][stepPosition]);
	    			channelBar3.setProgress(PritaVo.editTimerLightC[0][stepPosition]);
	    			channelBar4.setProgress(PritaVo.editTimerLightD[0][stepPosition]);
	    			channelBar5.setProgress(PritaVo.editTimerLightE[0][stepPosition]);
	    			channelBar6.setProgress(PritaVo.editTimerLightF[0][stepPosition]);
	    	
	    			channelBar1.performClick();
	    			
	    			intensities[0] = (float)PritaVo.editTimerLightA[0][stepPosition] / 100.f;
	    			intensities[1] = (float)PritaVo.editTimerLightB[0][stepPosition] / 100.f;
	    			intensities[2] = (float)PritaVo.editTimerLightC[0][stepPosition] / 100.f;
	    			intensities[3] = (float)PritaVo.editTimerLightD[0][stepPosition] / 100.f;
	    			intensities[4] = (float)PritaVo.editTimerLightE[0][stepPosition] / 100.f;
	    			intensities[5] = (float)PritaVo.editTimerLightF[0][stepPosition] / 100.f;
	    		    	
	    			lightView.invalidate();
	    			
	    			// Same preview send as for the next button, built from the bars just loaded
	    			// for the earlier step.
	    			if(timerCheckBox.isChecked())
	    			{
	    		    	byte[] btArray0 = new byte[8];
	    		        btArray0[0] = (byte) 0xe2;   //Initiate Signal, begin to transmit
	    		        btArray0[1] = (byte) 0xfa;   //Initiate Signal, Second band
	    		    	
	    		    	int lightValueForSend0 = channelBar1.getProgress();
	    		    	int lightValueForSend1 = channelBar2.getProgress();
	    		    	int lightValueForSend2 = channelBar3.getProgress();
	    		    	int lightValueForSend3 = channelBar4.getProgress();        	
	    		    	int lightValueForSend4 = channelBar5.getProgress();
	    		    	int lightValueForSend5 = channelBar6.getProgress();

	    		    	if(250<lightValueForSend0 && lightValueForSend0<255)
	    		    		lightValueForSend0 = 250;
	    		    	if(250<lightValueForSend1 && lightValueForSend1<255)
	    		    		lightValueForSend1 = 250;
	    		    	if(250<lightValueForSend2 && lightValueForSend2<255)
	    		    		lightValueForSend2 = 250;
	    		    	if(250<lightValueForSend3 && lightValueForSend3<255)
	    		    		lightValueForSend3 = 250;
	    		    	if(250<lightValueForSend4 && lightValueForSend4<255)
	    		    		lightValueForSend4 = 250;
	    		    	if(250<lightValueForSend5 && lightValueForSend5<255)
	    		    		lightValueForSend5 = 250;

	    		    	btArray0[2] = (byte) lightValueForSend0;
	    		        btArray0[3] = (byte) lightValueForSend1;
	    		        btArray0[4] = (byte) lightValueForSend2;
	    		        btArray0[5] = (byte) lightValueForSend3;
	    		        btArray0[6] = (byte) lightValueForSend4;
	    		        btArray0[7] = (byte) lightValueForSend5;
	    		        
	    		        sender.sendPacket(btArray0);
	    		}
					
				}
			}
    	});
        
        decreaseButton = (Button) findViewById(R.id.d_bt);
        decreaseButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				// Steps the seek bar down by one, stopping at 0. setProgress fires
				// onProgressChanged when the value changes, which has already moved the selected
				// bar before the bars are read below.
				int currentSeek = manualSeekBar.getProgress();
				if(currentSeek>0)
				{
					manualSeekBar.setProgress(currentSeek-1);
					
	            	int lightValueForSend0;
	            	int lightValueForSend1;
	            	int lightValueForSend2;
	            	int lightValueForSend3;
	            	int lightValueForSend4;
	            	int lightValueForSend5;
            	
	                // In timer mode the current step in row 0 takes all six bar values, whether or
	                // not anything is sent.
	                if(fromTimer==true)
	    			{
	    				PritaVo.editTimerLightA[0][stepPosition] = channelBar1.getProgress();
	    				PritaVo.editTimerLightB[0][stepPosition] = channelBar2.getProgress();
	    				PritaVo.editTimerLightC[0][stepPosition] = channelBar3.getProgress();
	    				PritaVo.editTimerLightD[0][stepPosition] = channelBar4.getProgress();
	    				PritaVo.editTimerLightE[0][stepPosition] = channelBar5.getProgress();
	    				PritaVo.editTimerLightF[0][stepPosition] = channelBar6.getProgress();
	    			}
                    // Sends only when justTry is false and either the screen is in plain manual
                    // mode or the timer preview is ticked; PritaVo.channelValues is only updated
                    // when a send happens.
                    if(connectAcitivity.justTry==false && (fromTimer!=true || timerCheckBox.isChecked()))
                    {
                    	PritaVo.channelValues[0] = channelBar1.getProgress();
    	            	PritaVo.channelValues[1] = channelBar2.getProgress();
    	            	PritaVo.channelValues[2] = channelBar3.getProgress();
    	            	PritaVo.channelValues[3] = channelBar4.getProgress();
    	            	PritaVo.channelValues[4] = channelBar5.getProgress();
    	            	PritaVo.channelValues[5] = channelBar6.getProgress();
    					        					        		
    					byte[] btArray0 = new byte[8];
    					btArray0[0] = (byte) 0xe2; //Initiate Signal, begin to transmit
    		            btArray0[1] = (byte) 0xfa; //Initiate Signal, Second band
    							
    							        		
    	    			lightValueForSend0 = PritaVo.channelValues[0];
    	    			lightValueForSend1 = PritaVo.channelValues[1];
    	    			lightValueForSend2 = PritaVo.channelValues[2];
    	    			lightValueForSend3 = PritaVo.channelValues[3];
    	    			lightValueForSend4 = PritaVo.channelValues[4];
    	    			lightValueForSend5 = PritaVo.channelValues[5];
    	    			
    	    			// Same 251 to 254 clamp before the byte cast as in the other packet
    	    			// builders.
    	    			if(250<lightValueForSend0 && lightValueForSend0<255)
    	    				lightValueForSend0 = 250;
    	    			if(250<lightValueForSend1 && lightValueForSend1<255)
    	    				lightValueForSend1 = 250;
    	    			if(250<lightValueForSend2 && lightValueForSend2<255)
    	    				lightValueForSend2 = 250;
    	    			if(250<lightValueForSend3 && lightValueForSend3<255)
    	    				lightValueForSend3 = 250;
    	    			if(250<lightValueForSend4 && lightValueForSend4<255)
    	    				lightValueForSend4 = 250;
    	    			if(250<lightValueForSend5 && lightValueForSend5<255)
    	    				lightValueForSend5 = 250;
    	    			
    	    			btArray0[2] = (byte) lightValueForSend0;
    	    			btArray0[3] = (byte) lightValueForSend1;
    	    			btArray0[4] = (byte) lightValueForSend2;
    	    			btArray0[5] = (byte) lightValueForSend3;
    	    			btArray0[6] = (byte) lightValueForSend4;
    	    			btArray0[7] = (byte) lightValueForSend5;
    	    			
    	    			sender.sendPacket(btArray0);
                    }
            	}
			}
        });
        
        increaseButton = (Button) findViewById(R.id.a_bt);
        increaseButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				int currentSeek = manualSeekBar.getProgress();
				// Steps the seek bar up by one, stopping at 100, then stores and sends by the same
				// rules as the decrease button. Example: at 99 a click gives 100, and at 100 it
				// does nothing.
				if(currentSeek<100)
				{
					manualSeekBar.setProgress(currentSeek+1);
					
	            	int lightValueForSend0;
	            	int lightValueForSend1;
	            	int lightValueForSend2;
	            	int lightValueForSend3;
	            	int lightValueForSend4;
	            	int lightValueForSend5;
            	
	    			if(fromTimer==true)
	    			{
	    				PritaVo.editTimerLightA[0][stepPosition] = channelBar1.getProgress();
	    				PritaVo.editTimerLightB[0][stepPosition] = channelBar2.getProgress();
	    				PritaVo.editTimerLightC[0][stepPosition] = channelBar3.getProgress();
	    				PritaVo.editTimerLightD[0][stepPosition] = channelBar4.getProgress();
	    				PritaVo.editTimerLightE[0][stepPosition] = channelBar5.getProgress();
	    				PritaVo.editTimerLightF[0][stepPosition] = channelBar6.getProgress();
	    			}
                   
	    			if(connectAcitivity.justTry==false && (fromTimer!=true || timerCheckBox.isChecked()))
                    {
                    	
                    	PritaVo.channelValues[0] = channelBar1.getProgress();
    	            	PritaVo.channelValues[1] = channelBar2.getProgress();
    	            	PritaVo.channelValues[2] = channelBar3.getProgress();
    	            	PritaVo.channelValues[3] = channelBar4.getProgress();
    	            	PritaVo.channelValues[4] = channelBar5.getProgress();
    	            	PritaVo.channelValues[5] = channelBar6.getProgress();
    					        					        		
    					byte[] btArray0 = new byte[8];
    					btArray0[0] = (byte) 0xe2; //Initiate Signal, begin to transmit
    		            btArray0[1] = (byte) 0xfa; //Initiate Signal, Second band
    							
    							        		
    	    			lightValueForSend0 = PritaVo.channelValues[0];
    	    			lightValueForSend1 = PritaVo.channelValues[1];
    	    			lightValueForSend2 = PritaVo.channelValues[2];
    	    			lightValueForSend3 = PritaVo.channelValues[3];
    	    			lightValueForSend4 = PritaVo.channelValues[4];
    	    			lightValueForSend5 = PritaVo.channelValues[5];
    	    			
    	    			if(250<lightValueForSend0 && lightValueForSend0<255)
    	    				lightValueForSend0 = 250;
    	    			if(250<lightValueForSend1 && lightValueForSend1<255)
    	    				lightValueForSend1 = 250;
    	    			if(250<lightValueForSend2 && lightValueForSend2<255)
    	    				lightValueForSend2 = 250;
    	    			if(250<lightValueForSend3 && lightValueForSend3<255)
    	    				lightValueForSend3 = 250;
    	    			if(250<lightValueForSend4 && lightValueForSend4<255)
    	    				lightValueForSend4 = 250;
    	    			if(250<lightValueForSend5 && lightValueForSend5<255)
    	    				lightValueForSend5 = 250;
    	    			
    	    			btArray0[2] = (byte) lightValueForSend0;
    	    			btArray0[3] = (byte) lightValueForSend1;
    	    			btArray0[4] = (byte) lightValueForSend2;
    	    			btArray0[5] = (byte) lightValueForSend3;
    	    			btArray0[6] = (byte) lightValueForSend4;
    	    			btArray0[7] = (byte) lightValueForSend5;
    	    			
    	    			sender.sendPacket(btArray0);
                    }
            	}
			}
    	});

        backButton = (Button) findViewById(R.id.mback);
        backButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View v) 
			{
				// Finishing leads to onStop, which may send savedLights back to the device
				// depending on saveRequested and refreshPending.
				manualActivity.this.finish();
			}
		});
        
        
        channelLabel1 = (TextView) findViewById(R.id.aa);
        channelLabel2 = (TextView) findViewById(R.id.bb);
        channelLabel3 = (TextView) findViewById(R.id.cc);
        channelLabel4 = (TextView) findViewById(R.id.dd);
        channelLabel5 = (TextView) findViewById(R.id.ee);
        channelLabel6 = (TextView) findViewById(R.id.ff);
        titleText = (TextView) findViewById(R.id.mTv);
        
        // The static bar fields are only assigned here, after the listeners above were created;
        // those listeners read the bars only when clicked, and by then they are set.
        channelBar1 = (RoundProgressBar) findViewById(R.id.roundProgressBar1);
        channelBar2 = (RoundProgressBar) findViewById(R.id.roundProgressBar2);
        channelBar3 = (RoundProgressBar) findViewById(R.id.roundProgressBar3);
        channelBar4 = (RoundProgressBar) findViewById(R.id.roundProgressBar4);
        channelBar5 = (RoundProgressBar) findViewById(R.id.roundProgressBar5);
        channelBar6 = (RoundProgressBar) findViewById(R.id.roundProgressBar6);

        
        	//Here read the color from PritaVo
        	
        	channelBar1.setCircleProgressColor(PritaVo.colorTable[0][0]);
        	// Ring colours for channels 1 to 6 come from row 0 of PritaVo.colorTable; the colour
        	// for channel 3 is then replaced by one of two fixed values, chosen by the deviceName
        	// test below.
        	channelBar2.setCircleProgressColor(PritaVo.colorTable[0][1]);
        	channelBar3.setCircleProgressColor(PritaVo.colorTable[0][2]);
        	channelBar4.setCircleProgressColor(PritaVo.colorTable[0][3]);
        	channelBar5.setCircleProgressColor(PritaVo.colorTable[0][4]);
        	channelBar6.setCircleProgressColor(PritaVo.colorTable[0][5]);
        	
        	if (PritaVo.deviceName == "")
        		channelBar3.setCircleProgressColor(0xFFB9A1F6);
        	else
        		channelBar3.setCircleProgressColor(0xFF64BCFC);

        // Blocks the calling thread for 500 ms before the remaining listeners are attached; an
        // interrupt is only printed.
        try 
		{
			Thread.sleep(500);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
        // Ticking sends the current bar values as a live preview. It then writes
        // PritaVo.channelValues, not the bar values, to preferences and commits after each key.
        // Unticking sends an empty packet.
        timerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	    {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if(isChecked==true)
				{
					// Initiate the lights 
					byte[] btArray0 = new byte[8];
					btArray0[0] = (byte) 0xe2; //Initiate Signal, begin to transmit
		            btArray0[1] = (byte) 0xfa; //Initiate Signal, Second band
					
					int lightValueForSend0 = channelBar1.getProgress();
			    	int lightValueForSend1 = channelBar2.getProgress();
			    	int lightValueForSend2 = channelBar3.getProgress();
			    	int lightValueForSend3 = channelBar4.getProgress();        	
			    	int lightValueForSend4 = channelBar5.getProgress();
			    	int lightValueForSend5 = channelBar6.getProgress();
			    	
			    	if(250<lightValueForSend0 && lightValueForSend0<255)
			    		lightValueForSend0 = 250;
			    	if(250<lightValueForSend1 && lightValueForSend1<255)
			    		lightValueForSend1 = 250;
			    	if(250<lightValueForSend2 && lightValueForSend2<255)
			    		lightValueForSend2 = 250;
			    	if(250<lightValueForSend3 && lightValueForSend3<255)
			    		lightValueForSend3 = 250;
			    	if(250<lightValueForSend4 && lightValueForSend4<255)
			    		lightValueForSend4 = 250;
			    	if(250<lightValueForSend5 && lightValueForSend5<255)
			    		lightValueForSend5 = 250;
			    	
			    	btArray0[2] = (byte) lightValueForSend0;
			        btArray0[3] = (byte) lightValueForSend1;
			        btArray0[4] = (byte) lightValueForSend2;
			        btArray0[5] = (byte) lightValueForSend3;
			        btArray0[6] = (byte) lightValueForSend4;
			        btArray0[7] = (byte) lightValueForSend5;
			        
			        
			        sender.sendPacket(btArray0);
			
	    			prefsEditor.putInt("currentLight0", PritaVo.channelValues[0]);
			  		prefsEditor.commit();
					prefsEditor.putInt("currentLight1", PritaVo.channelValues[1]);
			  		prefsEditor.commit();
					prefsEditor.putInt("currentLight2", PritaVo.channelValues[2]);
			  		prefsEditor.commit();
			  		prefsEditor.putInt("currentLight3", PritaVo.channelValues[3]);
			  		prefsEditor.commit();
			  		prefsEditor.putInt("currentLight4", PritaVo.channelValues[4]);
					prefsEditor.commit();
					prefsEditor.putInt("currentLight5", PritaVo.channelValues[5]);
			  		prefsEditor.commit();
				}
				else
				{
			        sender.sendPacket(new byte[]{});
				}
			}
        });
       
        // Selecting a bar records its channel for the seek bar, sets the seek bar to this bar's
        // progress, gives this bar style 1 and the rest style 0, and highlights only this bar's
        // label. The other five bar listeners do the same for their own channel.
        channelBar1.setOnClickListener(new View.OnClickListener() 
        {
  		  public void onClick(View v) 
  		  {
  			selectedChannel = 1;
  			manualSeekBar.setProgress(channelBar1.getProgress());
  			channelBar1.setStyle(1);
  			channelBar2.setStyle(0);
  			channelBar3.setStyle(0);
  			channelBar4.setStyle(0);
  			channelBar5.setStyle(0);
  			channelBar6.setStyle(0);
  			
  			channelLabel1.setTextColor(0xFF3DB7DB);
  			channelLabel2.setTextColor(0xFFFFFFFF);
  			channelLabel3.setTextColor(0xFFFFFFFF);
  			channelLabel4.setTextColor(0xFFFFFFFF);
  			channelLabel5.setTextColor(0xFFFFFFFF);
  			channelLabel6.setTextColor(0xFFFFFFFF);
  		  }
  		});
        
     channelBar2.setOnClickListener(new View.OnClickListener() 
        {
  		  public void onClick(View v) 
  		  {
  			selectedChannel = 2;
  			manualSeekBar.setProgress(channelBar2.getProgress());
  			channelBar1.setStyle(0);
  			channelBar2.setStyle(1);
  			channelBar3.setStyle(0);
  			channelBar4.setStyle(0);
  			channelBar5.setStyle(0);
  			channelBar6.setStyle(0);
  			
  			channelLabel1.setTextColor(0xFFFFFFFF);
  			channelLabel2.setTextColor(0xFF3DB7DB);
  			channelLabel3.setTextColor(0xFFFFFFFF);
  			channelLabel4.setTextColor(0xFFFFFFFF);
  			channelLabel5.setTextColor(0xFFFFFFFF);
  			channelLabel6.setTextColor(0xFFFFFFFF);

  		  }
  		});
     
     channelBar3.setOnClickListener(new View.OnClickListener() 
     {
		  public void onClick(View v) 
		  {
			selectedChannel = 3;
			manualSeekBar.setProgress(channelBar3.getProgress());
			channelBar1.setStyle(0);
			channelBar2.setStyle(0);
			channelBar3.setStyle(1);
			channelBar4.setStyle(0);
			channelBar5.setStyle(0);
			channelBar6.setStyle(0);
			
			channelLabel1.setTextColor(0xFFFFFFFF);
			channelLabel2.setTextColor(0xFFFFFFFF);
			channelLabel3.setTextColor(0xFF3DB7DB);
  			channelLabel4.setTextColor(0xFFFFFFFF);
  			channelLabel5.setTextColor(0xFFFFFFFF);
  			channelLabel6.setTextColor(0xFFFFFFFF);

		  }
		});
     
     channelBar4.setOnClickListener(new View.OnClickListener() 
     {
		  public void onClick(View v) 
		  {
			selectedChannel = 4;
			manualSeekBar.setProgress(channelBar4.getProgress());
			channelBar1.setStyle(0);
			channelBar2.setStyle(0);
			channelBar3.setStyle(0);
			channelBar4.setStyle(1);
			channelBar5.setStyle(0);
			channelBar6.setStyle(0);
			
			channelLabel1.setTextColor(0xFFFFFFFF);
			channelLabel2.setTextColor(0xFFFFFFFF);
			channelLabel3.setTextColor(0xFFFFFFFF);
  			channelLabel4.setTextColor(0xFF3DB7DB);
  			channelLabel5.setTextColor(0xFFFFFFFF);
  			channelLabel6.setTextColor(0xFFFFFFFF);

		  }
		});
     
     channelBar5.setOnClickListener(new View.OnClickListener() 
     {
		  public void onClick(View v) 
		  {
			selectedChannel = 5;
			manualSeekBar.setProgress(channelBar5.getProgress());
			channelBar1.setStyle(0);
			channelBar2.setStyle(0);
			channelBar3.setStyle(0);
			channelBar4.setStyle(0);
			channelBar5.setStyle(1);
			channelBar6.setStyle(0);


			channelLabel1.setTextColor(0xFFFFFFFF);
			channelLabel2.setTextColor(0xFFFFFFFF);
			channelLabel3.setTextColor(0xFFFFFFFF);
  			channelLabel4.setTextColor(0xFFFFFFFF);
  			channelLabel5.setTextColor(0xFF3DB7DB);
  			channelLabel6.setTextColor(0xFFFFFFFF);
		  }
		});
     
     channelBar6.setOnClickListener(new View.OnClickListener() 
     {
		  public void onClick(View v) 
		  {
			selectedChannel = 6;
			manualSeekBar.setProgress(channelBar6.getProgress());
			channelBar1.setStyle(0);
			channelBar2.setStyle(0);
			channelBar3.setStyle(0);
			channelBar4.setStyle(0);
			channelBar5.setStyle(0);
			channelBar6.setStyle(1);
			
			channelLabel1.setTextColor(0xFFFFFFFF);
			channelLabel2.setTextColor(0xFFFFFFFF);
			channelLabel3.setTextColor(0xFFFFFFFF);
  			channelLabel4.setTextColor(0xFFFFFFFF);
  			channelLabel5.setTextColor(0xFFFFFFFF);
  			channelLabel6.setTextColor(0xFF3DB7DB);

		  }
		});
        
        
    		// Set before the listener is attached, so this first sync triggers no callback.
    		manualSeekBar.setProgress(channelBar1.getProgress());
	        manualSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		    {
				// Moves only the selected bar and its intensity, then redraws; nothing is stored
				// or sent until the drag or button press ends. Example: progress 75 with channel 2
				// selected sets bar 2 to 75 and intensities[1] to 0.75.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
				{
					if (selectedChannel==1)
					{
						channelBar1.setProgress(progress);
						intensities[0] = (float)progress / 100.f;
					}
					else if (selectedChannel==2)
					{
						channelBar2.setProgress(progress);
						intensities[1] = (float)progress / 100.f;
					}
						
					else if (selectedChannel==3)
					{
						channelBar3.setProgress(progress);
						intensities[2] = (float)progress / 100.f;
					}
						
					else if (selectedChannel==4)
					{
						channelBar4.setProgress(progress);
						intensities[3] = (float)progress / 100.f;
					}
						
					else if (selectedChannel==5)
					{
						channelBar5.setProgress(progress);
						intensities[4] = (float)progress / 100.f;
					}
						
					else if (selectedChannel==6)
					{
						channelBar6.setProgress(progress);
						intensities[5] = (float)progress / 100.f;
					}
					lightView.invalidate();
				}
				public void onStartTrackingTouch(SeekBar seekBar) 
				{
					
					
				}
				// Fires once when the user lifts the finger, so one packet is sent per drag rather
				// than one per progress change; the store and send rules match the step buttons.
				public void onStopTrackingTouch(SeekBar seekBar) 
				{
					if(fromTimer==true)
	    			{
	    				PritaVo.editTimerLightA[0][stepPosition] = channelBar1.getProgress();
	    				PritaVo.editTimerLightB[0][stepPosition] = channelBar2.getProgress();
	    				PritaVo.editTimerLightC[0][stepPosition] = channelBar3.getProgress();
	    				PritaVo.editTimerLightD[0][stepPosition] = channelBar4.getProgress();
	    				PritaVo.editTimerLightE[0][stepPosition] = channelBar5.getProgress();
	    				PritaVo.editTimerLightF[0][stepPosition] = channelBar6.getProgress();
	    			}
                    if(connectAcitivity.justTry==false && (timerCheckBox.isChecked()==true || fromTimer!=true))
                    {
                    	PritaVo.channelValues[0] = channelBar1.getProgress();
    	            	PritaVo.channelValues[1] = channelBar2.getProgress();
    	            	PritaVo.channelValues[2] = channelBar3.getProgress();
    	            	PritaVo.channelValues[3] = channelBar4.getProgress();
    	            	PritaVo.channelValues[4] = channelBar5.getProgress();
    	            	PritaVo.channelValues[5] = channelBar6.getProgress();
    					        					        		
    					byte[] btArray0 = new byte[8];
    					btArray0[0] = (byte) 0xe2; //Initiate Signal, begin to transmit
    		            btArray0[1] = (byte) 0xfa; //Initiate Signal, Second band
    							
    							        		
    	    			int lightValueForSend0 = PritaVo.channelValues[0];
    	    			int lightValueForSend1 = PritaVo.channelValues[1];
    	    			int lightValueForSend2 = PritaVo.channelValues[2];
    	    			int lightValueForSend3 = PritaVo.channelValues[3];
    	    			int lightValueForSend4 = PritaVo.channelValues[4];
    	    			int lightValueForSend5 = PritaVo.channelValues[5];
    	    			
    	    			if(250<lightValueForSend0 && lightValueForSend0<255)
    	    				lightValueForSend0 = 250;
    	    			if(250<lightValueForSend1 && lightValueForSend1<255)
    	    				lightValueForSend1 = 250;
    	    			if(250<lightValueForSend2 && lightValueForSend2<255)
    	    				lightValueForSend2 = 250;
    	    			if(250<lightValueForSend3 && lightValueForSend3<255)
    	    				lightValueForSend3 = 250;
    	    			if(250<lightValueForSend4 && lightValueForSend4<255)
    	    				lightValueForSend4 = 250;
    	    			if(250<lightValueForSend5 && lightValueForSend5<255)
    	    				lightValueForSend5 = 250;
    	    			
    	    			btArray0[2] = (byte) lightValueForSend0;
    	    			btArray0[3] = (byte) lightValueForSend1;
    	    			btArray0[4] = (byte) lightValueForSend2;
    	    			btArray0[5] = (byte) lightValueForSend3;
    	    			btArray0[6] = (byte) lightValueForSend4;
    	    			btArray0[7] = (byte) lightValueForSend5;
    	    			
    	    			sender.sendPacket(btArray0);
                    }
				}
	      });
        
        // Timer mode also sets PritaVo.currentMode to 1; manual mode leaves currentMode unchanged
        // until Save sets it to 0.
        if (fromTimer==true)
        {
        	PritaVo.currentMode = 1;
        	timerMode = 1;
        }
        else
        {
        	timerMode = 0;
        }
        
        saveButton.setOnClickListener(new View.OnClickListener() 
	    {
			// Marks the save so onStop does not send savedLights back. In timer mode it just
			// finishes, because the edits already sit in the timer arrays. In manual mode with
			// justTry false, it makes the bar values current, sends them, waits 100 ms, sends an
			// empty packet and shows the toast. With justTry true in manual mode, only the flag,
			// saveState and the animation take effect.
			public void onClick(View v) 
			{
				PritaVo.saveState = 0;
				saveRequested = true;
				
				v.startAnimation(PritaVo.fadeOutAnim);
				
				if(fromTimer==true)
				{
					manualActivity.this.finish();
				}
	            else if(connectAcitivity.justTry==false)
	            {					
					PritaVo.currentMode = 0;
					
					PritaVo.channelValues[0] = channelBar1.getProgress();
	            	PritaVo.channelValues[1] = channelBar2.getProgress();
	            	PritaVo.channelValues[2] = channelBar3.getProgress();
	            	PritaVo.channelValues[3] = channelBar4.getProgress();
	            	PritaVo.channelValues[4] = channelBar5.getProgress();
	            	PritaVo.channelValues[5] = channelBar6.getProgress();
					        					        		
					byte[] btArray0 = new byte[8];
					btArray0[0] = (byte) 0xe2; //Initiate Signal, begin to transmit
		            btArray0[1] = (byte) 0xfa; //Initiate Signal, Second band
							
							        		
	    			int lightValueForSend0 = PritaVo.channelValues[0];
	    			int lightValueForSend1 = PritaVo.channelValues[1];
	    			int lightValueForSend2 = PritaVo.channelValues[2];
	    			int lightValueForSend3 = PritaVo.channelValues[3];
	    			int lightValueForSend4 = PritaVo.channelValues[4];
	    			int lightValueForSend5 = PritaVo.channelValues[5];
	    		
	    			if(250<lightValueForSend0 && lightValueForSend0<255)
	    				lightValueForSend0 = 250;
	    			if(250<lightValueForSend1 && lightValueForSend1<255)
	    				lightValueForSend1 = 250;
	    			if(250<lightValueForSend2 && lightValueForSend2<255)
	    				lightValueForSend2 = 250;
	    			if(250<lightValueForSend3 && lightValueForSend3<255)
	    				lightValueForSend3 = 250;
	    			if(250<lightValueForSend4 && lightValueForSend4<255)
	    				lightValueForSend4 = 250;
	    			if(250<lightValueForSend5 && lightValueForSend5<255)
	    				lightValueForSend5 = 250;
	    			
	    			btArray0[2] = (byte) lightValueForSend0;
	    			btArray0[3] = (byte) lightValueForSend1;
	    			btArray0[4] = (byte) lightValueForSend2;
	    			btArray0[5] = (byte) lightValueForSend3;
	    			btArray0[6] = (byte) lightValueForSend4;
	    			btArray0[7] = (byte) lightValueForSend5;
	    			
	    			sender.sendPacket(btArray0);
	    			
	    			try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sender.sendPacket(new byte[]{});
					
					showToast();
	            }
			}
	     });
     
        // Timer mode shows the step's time with its neighbours, retitles the screen and the Save
        // button, shows the time boxes, and loads initialProgress into the bars and the chart.
        if (fromTimer==true)
		{	
			currentTimeButton.setText(formatTime(PritaVo.editTimerHour[0][stepPosition], PritaVo.editTimerMinute[0][stepPosition]));
			
			if(stepPosition>0)
			{
				prevTimeText.setText(formatTime(PritaVo.editTimerHour[0][stepPosition-1], PritaVo.editTimerMinute[0][stepPosition-1]));
			}
			else
			{
				prevTimeText.setText("");
			}
			
			if(stepPosition<(PritaVo.editTimerEnableNumber[0]-1))
			{
				nextTimeText.setText(formatTime(PritaVo.editTimerHour[0][stepPosition+1], PritaVo.editTimerMinute[0][stepPosition+1]));
			}
			else
			{
				nextTimeText.setText("");
			}

			titleText.setText(R.string.dimmer);
			saveButton.setText(R.string.return1);
			timerBoxLayout.setVisibility(View.VISIBLE);
			timeLayout.setVisibility(View.VISIBLE);
			
			Log.d("Timer2Manual", "PritaVo.mmtimerLightA=" + initialProgress[0]);
			channelBar1.setProgress(initialProgress[0]);
			channelBar2.setProgress(initialProgress[1]);
			channelBar3.setProgress(initialProgress[2]);
			channelBar4.setProgress(initialProgress[3]);
			channelBar5.setProgress(initialProgress[4]);
			channelBar6.setProgress(initialProgress[5]);
			
			intensities[0] = (float)initialProgress[0] / 100.f;
			intensities[1] = (float)initialProgress[1] / 100.f;
			intensities[2] = (float)initialProgress[2] / 100.f;
			intensities[3] = (float)initialProgress[3] / 100.f;
			intensities[4] = (float)initialProgress[4] / 100.f;
			intensities[5] = (float)initialProgress[5] / 100.f;

			lightView.invalidate();

		}
		else
		{
			titleText.setText(R.string.manual);
			saveButton.setText(R.string.set_manual);	
			timerBoxLayout.setVisibility(View.GONE);
			timeLayout.setVisibility(View.GONE);
		}
        
        // setChecked only notifies the listener when the state actually changes, so a box that is
        // already unticked sends nothing here.
        timerCheckBox.setChecked(false);

    }

    
    @Override
    protected void onRestart() 
    {
    	super.onRestart();
    	Log.d("", "onRestart");
    	
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	
    	// Clicking bar 1 selects channel 1 and syncs the seek bar each time the screen comes back.
    	channelBar1.performClick();
    	
    	// With justTry true, the chart shows every channel at zero while the bars keep their
    	// values.
    	if (connectAcitivity.justTry == true)
    	{
    		intensities[0] = 0;
    		intensities[1] = 0;
    		intensities[2] = 0;
    		intensities[3] = 0;
    		intensities[4] = 0;
    		intensities[5] = 0;
    		
    		lightView.invalidate();
    	}
    	Log.d("", "onResume");
    	// Resetting saveRequested and setting refreshPending makes the next refreshLights call
    	// take a fresh savedLights snapshot.
    	saveRequested = false;
    	manualActivity.refreshPending = true;
    	PritaVo.manualMode = true;

		
		// Manual mode asks warnHandler for its two empty packets; the message is queued rather
		// than handled inline.
		if(fromTimer==false) // not from the timer
		{
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("send", 1);
			msg.setData(bundle);
			warnHandler.sendMessage(msg);
		}
    }
    
    @Override
    protected void onStop() 
    {	
    	Log.d("", "onStop");
    	// refreshPending is still true only if no refreshLights call came after onResume. When it
    	// is false, manual mode is switched off and fromTimer is cleared, so the timer save below
    	// runs only while the refresh is still pending.
    	if(manualActivity.refreshPending==false)
    	{
    		PritaVo.manualMode = false;
    		fromTimer = false;
    		manualActivity.refreshPending = false;
    	}
    	
    	// Saves the edited timers through PritaVo.timerManager and unticks the preview checkbox.
    	if(fromTimer==true)
    	{
    		PritaVo.timerManager.saveTimers();
    		
    		timerCheckBox.setChecked(false);
    	}

    	// Restores the levels captured in savedLights when Save was not pressed and a snapshot was
    	// taken since onResume. The values are cast straight to bytes, and an empty packet follows
    	// after 100 ms.
    	if (!saveRequested && !manualActivity.refreshPending) // save not requested
    	{
        	byte[] btArray0 = new byte[8];
			btArray0[0] = (byte) 0xe2; //Initiate Signal, begin to transmit
            btArray0[1] = (byte) 0xfa; //Initiate Signal, Second band
            
            btArray0[2] = (byte) savedLights[0];
	        btArray0[3] = (byte) savedLights[1];
	        btArray0[4] = (byte) savedLights[2];
	        btArray0[5] = (byte) savedLights[3];
	        btArray0[6] = (byte) savedLights[4];
	        btArray0[7] = (byte) savedLights[5];
	        
			sender.sendPacket(btArray0);
			
			try 
			{
				Thread.sleep(100);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			sender.sendPacket(new byte[]{});
    	}
    	
    	super.onStop();
    }
}
