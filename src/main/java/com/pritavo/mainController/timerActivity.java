/*
 * Shows and edits a list of timed steps, each with a time of day and six channel values, stored in
 * the shared PritaVo arrays, and lets the user preview them against a time chart. Every edit (add,
 * delete, retime, reselect) changes those arrays first, then calls recomputeStepTimes to rebuild
 * the minute-of-day table and redraw the chart, and refreshStepList to rebuild the list rows. The
 * seek bar and the auto-preview timer move a preview minute through the day and send it to the
 * device through deviceLink. Save sends the settings on a worker thread and reports back through
 * resultHandler.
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
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pritavo.sosciup.R;
import com.pritavo.widgets.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class timerActivity extends Activity {
	
	private Button backButton;
	private Button preinstallButton;
	public Button deleteStepButton,addStepButton;

	public static Time clock;
	public static Context appContext;
	public static StepAdapter stepAdapter;
	public static List<HashMap<String,Object>> stepList;
	public static ListView stepListView;
	
	public static Timer playbackTimer;

	
	/**
	 * Holds the 1-based PritaVo.timerSlot as it was before the latest seek bar change.
	 */
	public static int previousStep;
	
	public static SeekBar previewSeekBar;

	public static TimeChartView lightMapView;
	public static LinearLayout lightMapLayout;
	public static TimelineTouchHandler touchTracker;
	public static DeviceProtocol deviceLink;

	public static Button stepTimeButton;
	public static Button saveButton;

	private LoadingDialog loadingDialog = null;
	/**
	 * Holds the six channel values of the tapped step, copied here before they are passed to
	 * manualActivity.
	 */
	public int[] stepValues = new int[6];
	public int reservedValue = 0;

	public static SharedPreferences.Editor prefsEditor;
	public static SharedPreferences prefs;
	public static int unusedCounter = 0;
	public static int previewProgress = 0;
    /**
     * Holds the minute of the day (0 to 1440) that auto preview plays from and advances.
     */
    public static int previewMinutes = 0;

	public static boolean isPlaying = false;
	public static boolean isResumed = false;
	public static CheckBox autoPreviewBox;
	public static boolean autoPreviewOn = false;

	/**
	 * Holds the 0-based index of the selected step in the edit arrays; PritaVo.timerSlot holds the
	 * same step as a 1-based number.
	 */
	public static int selectedStep = 0;

	
	public static TimerManager timerManager;
	
	/**
	 * Pads the hour and the minute to two digits each, so (7, 5) gives "07:05" and (13, 45) gives
	 * "13:45".
	 */
	public static String formatTime(int hourOfDay, int minute) {
		String formatted = "";
		
		if(hourOfDay < 10) formatted = "0"+hourOfDay+":";
		else formatted = hourOfDay+":";
		
		if(minute > 9) formatted +=minute;
		else formatted+= ("0"+minute);
		
		return formatted;
	}
	
	// the list shows the steps in reverse order, last step first
	public static void refreshStepList() {
		// Rebuilds the rows from scratch, so with 3 steps, list positions 0, 1 and 2 hold step
		// numbers 3, 2 and 1. Position p therefore maps to array index count - p - 1, which the
		// click handlers and the adapter rely on.
		stepList.clear();
		for(int i = PritaVo.editTimerEnableNumber[PritaVo.selectedPreset] - 1; i>=0 ; i--) {
			HashMap<String, Object> item = new HashMap<String,Object>();
        	item.put("stepNumber", i+1);
        	item.put("stepTime", formatTime(PritaVo.editTimerHour[PritaVo.selectedPreset][i], PritaVo.editTimerMinute[PritaVo.selectedPreset][i]));
        	item.put("stepValueA", PritaVo.editTimerLightA[PritaVo.selectedPreset][i]);
        	item.put("stepValueB", PritaVo.editTimerLightB[PritaVo.selectedPreset][i]);
        	item.put("stepValueC", PritaVo.editTimerLightC[PritaVo.selectedPreset][i]);
        	item.put("stepValueD", PritaVo.editTimerLightD[PritaVo.selectedPreset][i]);
        	item.put("stepValueE", PritaVo.editTimerLightE[PritaVo.selectedPreset][i]);
        	item.put("stepValueF", PritaVo.editTimerLightF[PritaVo.selectedPreset][i]);
        	stepList.add(item);
		}
		// Writes the rebuilt row count back into the step count for slot 0.
		PritaVo.editTimerEnableNumber[0] = stepList.size();
		
		for(int i = 0;i < PritaVo.editTimerEnableNumber[PritaVo.selectedPreset] ; i++)
			Log.d("mbuffer2", "stepData.stepValueA["+i+"]="+stepList.get(i).get("stepValueA"));
		stepAdapter.notifyDataSetChanged();
	}
	
	public static void recomputeStepTimes(){
		for (int i = 0; i < PritaVo.editTimerEnableNumber[PritaVo.selectedPreset]; i++){
			// Converts each step to a minute of the day; 06:30 becomes 6 * 60 + 30 = 390. The seek
			// bar handler compares its progress against these values.
			PritaVo.editTimerMinuteOfDay[PritaVo.selectedPreset][i] = (PritaVo.editTimerHour[PritaVo.selectedPreset][i] * 60) + PritaVo.editTimerMinute[PritaVo.selectedPreset][i];
		}
		// Redraws the chart, so lightMapView must exist before this method is first called.
		lightMapView.invalidate();
	}
	
	private void showLoading(String info) {
		// Creates the dialog only once, so the message is set only at creation; hideLoading clears
		// the field so that the next call builds a new dialog.
		if(null == loadingDialog) {
			loadingDialog = LoadingDialog.show(this);
			loadingDialog.setMessage(info);
		}
		loadingDialog.show();
	}
	private void hideLoading() {
		if(null != loadingDialog) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	public void showSavedToast() {
		View mytoast = this.getLayoutInflater().inflate(R.layout.mytoast, null);
		Toast toast = new Toast(this);	
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(mytoast);
		toast.show();
	}
	/**
	 * Created on the thread that builds the activity, so the save worker can hide the dialog and
	 * show the toast on that thread by sending it a message.
	 */
	Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.getData().getInt("result") == 1){
				hideLoading();
				showSavedToast();
			}
		}
	};
	
	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Keeps the time as picked, not the clamped time, so both neighbour checks compare
			// against the user's choice.
			int pickedMinuteOfDay = hourOfDay*60 + minute;
			PritaVo.editTimerHour[0][selectedStep] = hourOfDay;
            PritaVo.editTimerMinute[0][selectedStep] = minute;
            // keep the step between its neighbours
            if(selectedStep>0){
            	// Clamps an earlier time to the previous step. With neighbours at 08:00 and 12:00,
            	// picking 07:30 (450 < 480) stores 08:00.
            	if(pickedMinuteOfDay < PritaVo.editTimerHour[0][selectedStep-1]*60+PritaVo.editTimerMinute[0][selectedStep-1]){
            		PritaVo.editTimerHour[0][selectedStep]=PritaVo.editTimerHour[0][selectedStep-1];
            		PritaVo.editTimerMinute[0][selectedStep]=PritaVo.editTimerMinute[0][selectedStep-1];
            	}
            }
            if(selectedStep<(PritaVo.editTimerEnableNumber[0]-1)){
            	// Clamps a later time to the next step; picking 13:00 (780 > 720) in the same
            	// example stores 12:00. This keeps step times in the ascending order that the seek
            	// bar search needs.
            	if(pickedMinuteOfDay>PritaVo.editTimerHour[0][selectedStep+1]*60+PritaVo.editTimerMinute[0][selectedStep+1]){
            		PritaVo.editTimerHour[0][selectedStep]=PritaVo.editTimerHour[0][selectedStep+1];
            		PritaVo.editTimerMinute[0][selectedStep]=PritaVo.editTimerMinute[0][selectedStep+1];
            	}
            }
            
            // Updates the cached minute of day for the edited step before the list and the chart
            // are rebuilt.
            PritaVo.editTimerMinuteOfDay[0][selectedStep] = (PritaVo.editTimerHour[0][selectedStep] * 60) + PritaVo.editTimerMinute[0][selectedStep];
        	refreshStepList();
        	recomputeStepTimes();
        	stepAdapter.notifyDataSetChanged();
		}
	};
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer);
		
		timerManager = new TimerManager();
		// Both the editor and the reader use this activity's private preferences file.
		prefsEditor = getPreferences(MODE_PRIVATE).edit();
		prefs = getPreferences(MODE_PRIVATE);
		deviceLink = new DeviceProtocol();
		touchTracker = new TimelineTouchHandler();

		lightMapLayout = (LinearLayout) findViewById(R.id.new_light_map);

		appContext = timerActivity.this;
		// Creates the adapter and the list before refreshStepList, which fills the list and
		// notifies the adapter.
		stepAdapter = new StepAdapter(this);
		stepList = new ArrayList<HashMap<String,Object>>();
		
		// Adds the chart before recomputeStepTimes runs, because that method invalidates it.
		lightMapView = new TimeChartView(this);
		lightMapView.setMinimumHeight(200);
		lightMapView.setMinimumWidth(PritaVo.screenWidth);
		lightMapLayout.addView(lightMapView);
		Log.d("mbuffer2","PritaVo.mmtimerLightA0="+PritaVo.editTimerLightA[PritaVo.selectedPreset][5]);
		Log.d("mbuffer2",""+PritaVo.editTimerHour[PritaVo.selectedPreset][5]);
		Log.d("mbuffer2",""+PritaVo.editTimerMinute[PritaVo.selectedPreset][5]);
		Log.d("mbuffer2",""+PritaVo.editTimerEnableNumber[PritaVo.selectedPreset]);
		stepListView = (ListView)findViewById(R.id.stepListView);
		refreshStepList();
		
        recomputeStepTimes();
		
		stepListView.setAdapter(stepAdapter);
		
		clock = new Time();
		
		saveButton = (Button)findViewById(R.id.saveTimer);
		saveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Saving is skipped entirely when connectAcitivity.justTry is set, so no dialog is
				// shown either.
				if (!connectAcitivity.justTry){
					showLoading("");
					new Thread(new Runnable() {
						@Override
						public void run() {
							deviceLink.sendTimerSettings();
							try {
								// Waits a fixed 3 seconds after sending. The result message is
								// posted in finally, so the loading dialog is hidden even if the
								// sleep is interrupted.
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}finally{
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putInt("result", 1);
								message.setData(bundle);
								resultHandler.sendMessage(message);
							}
						}
					}).start();
				}
				
				
			}
			
		});
		
		stepTimeButton = (Button)findViewById(R.id.stepTimeSet);
		stepTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int step = selectedStep;
				// Opens a 24-hour picker seeded with the selected step's time; the result goes to
				// timeSetListener.
				new TimePickerDialog(timerActivity.this,
						timeSetListener, PritaVo.editTimerHour[0][step], PritaVo.editTimerMinute[0][step],
						true).show();
			}
			
		});
		stepListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?>parent,View view,int position,long id){
				// Turns the list position back into a 1-based step number, since the list is
				// reversed: with 4 steps, position 0 is step 4, index 3.
				int stepNumber = PritaVo.editTimerEnableNumber[PritaVo.selectedPreset] - position;
				PritaVo.timerSlot=stepNumber;
				timerActivity.this.stepValues[0] =  PritaVo.editTimerLightA[0][stepNumber-1];
				timerActivity.this.stepValues[1] =  PritaVo.editTimerLightB[0][stepNumber-1];
				timerActivity.this.stepValues[2] =  PritaVo.editTimerLightC[0][stepNumber-1];
				timerActivity.this.stepValues[3] =  PritaVo.editTimerLightD[0][stepNumber-1];
				timerActivity.this.stepValues[4] =  PritaVo.editTimerLightE[0][stepNumber-1];
				timerActivity.this.stepValues[5] =  PritaVo.editTimerLightF[0][stepNumber-1];
				
				Intent intent = new Intent();
				intent.putExtra("iftimerActivity", true);
	            intent.putExtra("setProgress", timerActivity.this.stepValues);
	            intent.putExtra("steppostion",stepNumber-1);
	            // Selects the tapped step before manualActivity opens, so that later edits apply
	            // to it.
	            selectedStep = stepNumber-1;
	            intent.setClass(timerActivity.this, manualActivity.class);
				timerActivity.this.startActivity(intent);
			}
			});
		
		
		stepAdapter.notifyDataSetChanged();
		lightMapView.invalidate();
		lightMapView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View currentView, MotionEvent e) {
				touchTracker.seekFromTouch(e);
				// Returns false so the touch is not consumed after the preview position is
				// updated.
				return false;
			}
			
		});
		addStepButton = (Button)findViewById(R.id.ATimer);
		addStepButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Does nothing once there are 24 steps or when selectedStep is 25.
				if(PritaVo.editTimerEnableNumber[PritaVo.selectedPreset] >= 24 || selectedStep==25){}
				else{
					// shift the following steps up to make room after the selected one
					for(int i = PritaVo.editTimerEnableNumber[PritaVo.selectedPreset];i>=0;i--){
						// Copies step i-1 into i, going down from the end. With 4 steps and step 1
						// selected, it copies 3 to 4, 2 to 3 and 1 to 2, then stops.
						PritaVo.editTimerHour[0][i]=PritaVo.editTimerHour[0][i-1];
						PritaVo.editTimerMinute[0][i]=PritaVo.editTimerMinute[0][i-1];
						PritaVo.editTimerLightA[0][i]=PritaVo.editTimerLightA[0][i-1];
						PritaVo.editTimerLightB[0][i]=PritaVo.editTimerLightB[0][i-1];
						PritaVo.editTimerLightC[0][i]=PritaVo.editTimerLightC[0][i-1];
						PritaVo.editTimerLightD[0][i]=PritaVo.editTimerLightD[0][i-1];
						PritaVo.editTimerLightE[0][i]=PritaVo.editTimerLightE[0][i-1];
						PritaVo.editTimerLightF[0][i]=PritaVo.editTimerLightF[0][i-1];
						if(i-1==selectedStep){break;}
					}
					// The slot after the selection gets a copy of the selected step's time and
					// values, so the new step starts equal to it and the times stay in order.
					PritaVo.editTimerHour[0][selectedStep+1]=PritaVo.editTimerHour[0][selectedStep];
					PritaVo.editTimerMinute[0][selectedStep+1]=PritaVo.editTimerMinute[0][selectedStep];
					PritaVo.editTimerLightA[0][selectedStep+1]=PritaVo.editTimerLightA[0][selectedStep];
					PritaVo.editTimerLightB[0][selectedStep+1]=PritaVo.editTimerLightB[0][selectedStep];
					PritaVo.editTimerLightC[0][selectedStep+1]=PritaVo.editTimerLightC[0][selectedStep];
					PritaVo.editTimerLightD[0][selectedStep+1]=PritaVo.editTimerLightD[0][selectedStep];
					PritaVo.editTimerLightE[0][selectedStep+1]=PritaVo.editTimerLightE[0][selectedStep];
					PritaVo.editTimerLightF[0][selectedStep+1]=PritaVo.editTimerLightF[0][selectedStep];
                   
					// Grows the count and moves the selection onto the new copy, then rebuilds the
					// times before the rows.
					PritaVo.editTimerEnableNumber[PritaVo.selectedPreset] = PritaVo.editTimerEnableNumber[PritaVo.selectedPreset]+1;
					selectedStep = selectedStep + 1;
					recomputeStepTimes();
            	   refreshStepList();
            	  stepListView.postInvalidate();}
			}
			
		});
		deleteStepButton = (Button)findViewById(R.id.DTimer);
		deleteStepButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Deletes only while more than 2 steps exist and selectedStep is not 25.
				if (PritaVo.editTimerEnableNumber[PritaVo.selectedPreset] > 2 && selectedStep!=25){
					// Compacts in place, with j as the write index. With 4 steps and index 1
					// selected, 0 stays at 0, 2 moves to 1 and 3 moves to 2. The old last slot
					// keeps its data but is left outside the new count.
					int j = 0;
					for (int i = 0; i < PritaVo.editTimerEnableNumber[PritaVo.selectedPreset]; i++){
						if (i != selectedStep){
							PritaVo.editTimerHour[0][j] = PritaVo.editTimerHour[0][i];
							PritaVo.editTimerMinute[0][j] = PritaVo.editTimerMinute[0][i];
							PritaVo.editTimerLightA[0][j] = PritaVo.editTimerLightA[0][i];
							PritaVo.editTimerLightB[0][j] = PritaVo.editTimerLightB[0][i];
							PritaVo.editTimerLightC[0][j] = PritaVo.editTimerLightC[0][i];
							PritaVo.editTimerLightD[0][j] = PritaVo.editTimerLightD[0][i];
							PritaVo.editTimerLightE[0][j] = PritaVo.editTimerLightE[0][i];
							PritaVo.editTimerLightF[0][j] = PritaVo.editTimerLightF[0][i];
							j++;
						}
					}
                   PritaVo.editTimerEnableNumber[PritaVo.selectedPreset] = PritaVo.editTimerEnableNumber[PritaVo.selectedPreset]-1;
                   // Moves the selection to the previous step; index 0 stays selected.
                   if(selectedStep == 0){}
                   else{selectedStep = selectedStep - 1;}
                   recomputeStepTimes();
            	   refreshStepList();
            	   
            	  stepListView.postInvalidate();
					
			}}
			
		});
		
		previewSeekBar = (SeekBar) findViewById(R.id.preview_seekbar);
		previewSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The progress is read as a minute of the day, so 390 sends hour 6 and minute 30.
				int minuteOfDay = previewSeekBar.getProgress();
				previewMinutes=minuteOfDay;
				// Checking the box here runs its listener at once, which starts auto preview from
				// previewMinutes before this packet is sent.
				if(!autoPreviewBox.isChecked())
					autoPreviewBox.setChecked(true);
				if(!connectAcitivity.justTry){
					// preview command followed by hour and minute
					deviceLink.sendPacket(new byte[]{(byte)0xe4,(byte)0xfa,0x00,0x01,
							((byte)(minuteOfDay/60)),	(byte)(minuteOfDay%60)});}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				previewProgress = progress;
				// Finds the step in effect at the progress minute. With steps at 360, 720 and
				// 1080, progress 500 falls in (360, 720], so timerSlot becomes 1.
				previousStep = PritaVo.timerSlot;
				for(int i = 0; i < PritaVo.editTimerEnableNumber[PritaVo.selectedPreset]-1; i++){
					if(PritaVo.editTimerMinuteOfDay[PritaVo.selectedPreset][i] < progress && progress <= PritaVo.editTimerMinuteOfDay[PritaVo.selectedPreset][i+1]){
						PritaVo.timerSlot = i+1;
						recomputeStepTimes();
						break;
					}
				}
				// Progress past the last step's minute selects the last step. Progress at or
				// before the first step's minute leaves timerSlot unchanged.
				if (progress > PritaVo.editTimerMinuteOfDay[PritaVo.selectedPreset][PritaVo.editTimerEnableNumber[PritaVo.selectedPreset]-1]){
					PritaVo.timerSlot = PritaVo.editTimerEnableNumber[PritaVo.selectedPreset];
					recomputeStepTimes();
				}
			}
			
		});
		
		autoPreviewBox = (CheckBox) findViewById(R.id.auto_preview);
		autoPreviewBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean check) {
				if (check) {
					autoPreviewOn = true;
					lightMapLayout.setClickable(false);
					deviceLink.sendPacket(new byte[] {});
					
					try {
						// Sleeps on the thread that changed the checkbox, between the two packets.
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					deviceLink.sendPacket(new byte[] { (byte) 0xe4,
							(byte) 0xfa,
							0x00,
							0x01,
							(byte) (previewMinutes / 60),
							(byte) (previewMinutes % 60) });
					
					// advance the preview by 6 minutes per tick until the day is over
					playbackTimer = new Timer();
					// The first tick comes after 1000 ms, then one every 775 ms. A full day takes
					// 1440 / 6 = 240 ticks, about 186 seconds.
					playbackTimer.schedule(new TimerTask() {	
						public void run() {
							isPlaying = true;
							previewSeekBar.setProgress(previewMinutes);
							previewMinutes = previewMinutes + 6;
							// From 1434, one tick shows 1434 and stores 1440, which does not pass
							// the check. The next tick shows 1440 and stores 1446, which wraps to
							// 0.
							if (previewMinutes > 24 * 60) {
								previewMinutes = 0;
								previewSeekBar.setProgress(previewMinutes);

								deviceLink.sendPacket(new byte[] {});
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putInt("stopPlaying", 1);
								message.setData(bundle);
								// Stopping is posted to playbackHandler, which unchecks the box;
								// the else branch below then cancels the timer.
								playbackHandler.sendMessage(message);
							}

						}
					}, 1000, 775);
				} else {
					// The timer is null if the box is unchecked before it was ever checked.
					if (playbackTimer != null)
						playbackTimer.cancel();
					lightMapLayout.setClickable(true);
					autoPreviewOn = false;
					deviceLink.sendPacket(new byte[] {});
				}
			}
		});
		preinstallButton = (Button)findViewById(R.id.preinstall);
		preinstallButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(timerActivity.this, preinstall.class);
				timerActivity.this.startActivity(intent);
			}
		});
		backButton = (Button) findViewById(R.id.tback);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// Only finishes this activity; the edited steps stay in the PritaVo arrays.
				timerActivity.this.finish();
			}
		});
		
		// Loads the stored timers, then rebuilds the rows and redraws the chart so they show the
		// loaded data.
		timerManager.loadTimers();
		
		refreshStepList();
		lightMapView.invalidate();
}
	/**
	 * A key that is absent from the bundle reads as 0, so one message can carry any mix of flags,
	 * and only a value of 1 has an effect.
	 */
	static Handler playbackHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int stopPlaying = msg.getData().getInt("stopPlaying");
			int moonSaved = msg.getData().getInt("setmoonsaved");
			int upload = msg.getData().getInt("upload");
			msg.getData().getInt("update");
			// Unchecking the box runs its listener, which cancels the playback timer and turns
			// preview off.
			if(stopPlaying==1) autoPreviewBox.setChecked(false);
			if(moonSaved==1)PritaVo.moonSaved=true;
			if(upload==1)PritaVo.uploadDone=true;
		}
	};
	/**
	 * Uses the static appContext as the dialog's context, so it shows on the activity that set it
	 * most recently.
	 */
	static final Handler warnHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.getData().getInt("warn") == 1){
				new AlertDialog.Builder(appContext)
						.setMessage("\u8fde\u63a5\u8bbe\u5907\u5931\u8d25\uff0c\u8bf7\u9000\u51fa\u540e\u91cd\u65b0\u8fdb\u5165\uff01")
						.setPositiveButton("", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setNegativeButton("", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the negative button cancels the dialog; the positive one
								// has an empty handler.
								dialog.cancel();
							}
						}).show();
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
		// Rebuilds the rows and redraws the chart from the shared arrays whenever the activity
		// comes to the front.
		refreshStepList();
		stepAdapter.notifyDataSetChanged();
		lightMapView.invalidate();
		PritaVo.deviceProtocol.sendPacket(new byte[]{});
		// Stops a running preview timer if the box was unchecked.
		if(isPlaying&&!autoPreviewBox.isChecked()) playbackTimer.cancel();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		isResumed = false;
		if(isPlaying&&!autoPreviewBox.isChecked()) playbackTimer.cancel();
		// Cancels PritaVo.statusTimer whenever this activity stops.
		PritaVo.statusTimer.cancel();
	}
	/**
	 * Caches the views of one inflated row in its tag, so each recycled row is looked up only
	 * once.
	 */
	public final class StepViewHolder {
		public TextView numberView;
		public TextView timeButton;
		public TextView valueAView;
		public TextView valueBView;
		public TextView valueCView;
		public TextView valueDView;
		public TextView valueEView;
		public TextView valueFView;
		public LinearLayout lightV4Layout;
		public LinearLayout lightV5Layout;
		public LinearLayout lightV6Layout;
	}

	/**
	 * Draws one row per entry of stepList. The click handlers work out the step from the position,
	 * so getItem and getItemId return placeholders.
	 */
	public class StepAdapter extends BaseAdapter{
    	private LayoutInflater inflater = null;  
		public StepAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			Log.d("timer","data.size="+stepList.size());
			return stepList.size();
		}
	
		@Override
		public Object getItem(int position) {
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StepViewHolder holder = null;
    		if (convertView == null) {  
    			holder = new StepViewHolder();  
                convertView = inflater.inflate(R.layout.step, null);
                holder.numberView = (TextView)convertView.findViewById(R.id.stepNumber);
                holder.timeButton = (Button)convertView.findViewById(R.id.stepTime);
                holder.valueAView = (TextView)convertView.findViewById(R.id.stepValueA);
                holder.valueBView = (TextView)convertView.findViewById(R.id.stepValueB);
                holder.valueCView = (TextView)convertView.findViewById(R.id.stepValueC);
                holder.valueDView = (TextView)convertView.findViewById(R.id.stepValueD);
                holder.valueEView = (TextView)convertView.findViewById(R.id.stepValueE);
                holder.valueFView = (TextView)convertView.findViewById(R.id.stepValueF);

                holder.lightV4Layout = (LinearLayout) convertView.findViewById(R.id.light4v_ly);
                holder.lightV5Layout = (LinearLayout) convertView.findViewById(R.id.light5v_ly);
                holder.lightV6Layout = (LinearLayout) convertView.findViewById(R.id.light6v_ly);
                convertView.setTag(holder);
            }else {
            	holder = (StepViewHolder)convertView.getTag();
            }
			// highlight the selected step
			if(selectedStep==(PritaVo.editTimerEnableNumber[PritaVo.selectedPreset]-position-1)){
				holder.numberView.setBackgroundResource(R.layout.corner_step4);
				holder.timeButton.setBackgroundResource(R.layout.corner_step3);
			}
			else{
				holder.numberView.setBackgroundResource(R.layout.corner_step);
				holder.timeButton.setBackgroundResource(R.layout.corner_step2);
			}
			
			holder.timeButton.setFocusable(false);
		   // Stores the row position on the button, so its listeners can work out the step when a
		   // recycled row is reused.
		   holder.timeButton.setTag(position);
		    holder.timeButton.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					int pos = (Integer)(v.getTag());
			        int stepNumber = PritaVo.editTimerEnableNumber[PritaVo.selectedPreset] - pos;
					selectedStep = stepNumber - 1;
					PritaVo.timerSlot = stepNumber;
					lightMapView.invalidate();
					// A long press selects the row's step and then opens the time picker through
					// stepTimeButton's click handler.
					stepTimeButton.performClick();
					return false;
				}
				
			});	
		    holder.timeButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					int pos = (Integer)(v.getTag());
			        int stepNumber = PritaVo.editTimerEnableNumber[PritaVo.selectedPreset] - pos;
					// A short press only selects the step, redraws the chart and rebuilds the rows
					// to move the highlight.
					selectedStep = stepNumber - 1;
					PritaVo.timerSlot = stepNumber;
					lightMapView.invalidate();
					stepAdapter.notifyDataSetChanged();
				}
		    });
		    // In three-channel mode the three extra value layouts are hidden; otherwise they are
		    // shown again, because recycled rows may have been hidden.
		    if (PritaVo.threeChannelMode)
		    {
		    	holder.lightV4Layout.setVisibility(View.GONE);
		    	holder.lightV5Layout.setVisibility(View.GONE);
		    	holder.lightV6Layout.setVisibility(View.GONE);
		    }else{
		    	holder.lightV4Layout.setVisibility(View.VISIBLE);
		    	holder.lightV5Layout.setVisibility(View.VISIBLE);
		    	holder.lightV6Layout.setVisibility(View.VISIBLE);
		    }
        	HashMap<String, Object> item = stepList.get(position);
        	
	        Log.d("mbuffer2","stepValueA["+position+"]="+item.get("stepValueA"));
	        holder.numberView.setText(""+item.get("stepNumber"));
        	holder.timeButton.setText(""+item.get("stepTime"));
        	holder.valueAView.setText(""+item.get("stepValueA"));
        	holder.valueBView.setText(""+item.get("stepValueB"));
        	holder.valueCView.setText(""+item.get("stepValueC"));
        	holder.valueDView.setText(""+item.get("stepValueD"));
        	holder.valueEView.setText(""+item.get("stepValueE"));
        	holder.valueFView.setText(""+item.get("stepValueF"));
        	return convertView;
	}
	}

}
