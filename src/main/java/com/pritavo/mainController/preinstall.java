/*
 * Lets the user fill the first timer group in one of three ways: two presets through
 * timerActivity.timerManager, or values already held in PritaVo's download arrays. On the download
 * path, a progress dialog is shown and a background thread waits in proportion to the step count.
 * It then posts a message to resultHandler on the main thread, which hides the dialog and asks for
 * confirmation before copying. Static fields (context, buttons, visible) are shared with other
 * code, and timerActivity.deviceLink must exist before onResume or sendCommand runs.
 */
package com.pritavo.mainController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pritavo.sosciup.R;
import com.pritavo.widgets.LoadingDialog;

public class preinstall extends Activity {
  public  static Button spsButton,lpsButton,downloadButton,backButton;
  private LoadingDialog progressDialog=null;
  public  static boolean visible=false;
  /**
   * Reset to 0 on each resume.
   */
  public static int lastEntryIndex=0;
  public static LinearLayout spsBlock,lpsBlock,downloadBlock;
  public static Context context;
  /**
   * Uses the static context set in onCreate, so it must not be sent a message before this activity
   * is created; only warn==1 shows the alert.
   */
  static final Handler warnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
					int warn=msg.getData().getInt("warn");
					if (warn==1)
					{
							new AlertDialog.Builder(context)
							.setMessage("连接设备失败，请退出后重新进入！")
							.setPositiveButton("", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									
									}
									})
									.setNegativeButton("", new DialogInterface.OnClickListener() {//添加取消
									public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();//关闭alertDialog
									}
									}).show();	
							}
		}
	};
  /**
   * Instance handler; it runs the steps after the download wait on the main thread.
   */
  Handler resultHandler = new Handler() {
	
	 public void handleMessage(Message msg) {

		 int result =msg.getData().getInt("result");
				  // Nothing is shown once the screen has been left.
				  if (result==1 && !isFinishing() && !isDestroyed())
				  {   
					  hideProgress();
					  confirmApply();
					  
				  }
			  
			}
		}; 

  
	/**
	 * Builds a three-byte packet whose last byte is the index cast to a byte, so only its low 8
	 * bits are sent (300 becomes 44).
	 */
	public static void sendCommand(int entryIndex)
	  {
		  byte buffer[]=new byte[3];
		  buffer[0]=(byte) 0xe4;
		  buffer[1]=(byte) 0xfc;
		  buffer[2]=(byte) entryIndex;
		  timerActivity.deviceLink.sendPacket(buffer);
	  }
    /**
     * The message is applied only when the dialog is first built; while one exists, a new message
     * is ignored and the dialog is just shown again.
     */
    private void showProgress(String message)
    {
		if (progressDialog ==null)
		{
			progressDialog = LoadingDialog.show(this);
			progressDialog.setMessage(message);
		}
		progressDialog.show();
    }
  
   
   public static void sendQuery()
   {

		timerActivity.deviceLink.sendPacket(new byte[]{});
   }
    /**
     * Clearing the reference lets the next showProgress build a fresh dialog.
     */
    private void hideProgress()
    {
        if (progressDialog != null)
        {
        	progressDialog.dismiss();
		    progressDialog=null;
        }
    }
    
    /**
     * On yes, the step count and the first count entries of the eight download arrays (hour,
     * minute and six light levels) are copied into row 0 of the edit arrays. The timers are then
     * saved, the step times recomputed, the list refreshed and the adapter notified, and the
     * screen closes.
     */
    public void confirmApply()    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);   
		builder.setMessage(getResources().getString(R.string.are_you_sure)+getResources().getString(R.string.wbc));     	 
		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {//添加确定按钮 
			public void onClick(DialogInterface dialog, int whichButton) { 
				// 点击确定按钮之后要做的事情 
				if (PritaVo.downloadTimerEnableNumber==0)
					PritaVo.downloadTimerEnableNumber=2;
				// A count of 0 was replaced by 2 just above, so two download entries are copied
				// even when none were reported.
				PritaVo.editTimerEnableNumber[0]=PritaVo.downloadTimerEnableNumber;
				
				
				// Copy the downloaded steps into the first timer group
				for (int y=0;y<PritaVo.downloadTimerEnableNumber;y++)
				{
					
					

					PritaVo.editTimerHour[0][y]=PritaVo.downloadTimerHour[y];
					PritaVo.editTimerMinute[0][y]=PritaVo.downloadTimerMinute[y];
					PritaVo.editTimerLightA[0][y]=PritaVo.downloadTimerLightA[y];
					PritaVo.editTimerLightB[0][y]=PritaVo.downloadTimerLightB[y];
					PritaVo.editTimerLightC[0][y]=PritaVo.downloadTimerLightC[y];
					PritaVo.editTimerLightD[0][y]=PritaVo.downloadTimerLightD[y];
					
					PritaVo.editTimerLightE[0][y]=PritaVo.downloadTimerLightE[y];
					PritaVo.editTimerLightF[0][y]=PritaVo.downloadTimerLightF[y];
					
				}			
				timerActivity.timerManager.saveTimers();
				timerActivity.recomputeStepTimes();
				timerActivity.refreshStepList();
				timerActivity.stepAdapter.notifyDataSetChanged();
				finish();
				 }});    
		builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {//添加取消
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();//关闭alertDialog
			}
		});     
		builder.create().show();  
	}   
	@Override
	public void onCreate(Bundle savedInstanceState)    {        
		super.onCreate(savedInstanceState);        
		setContentView(R.layout.preinstall);
		spsButton=(Button)findViewById(R.id.sps_bt);
		lpsButton=(Button)findViewById(R.id.lps_bt);
		downloadButton=(Button)findViewById(R.id.downloadTimer);
		spsBlock=(LinearLayout)findViewById(R.id.sps_block);
		lpsBlock=(LinearLayout)findViewById(R.id.lps_block);
		downloadBlock=(LinearLayout)findViewById(R.id.downloadTimer_block);
		backButton=(Button)findViewById(R.id.tback);
		context=this;
		// Each block forwards its click to its button, so the whole row acts as that button.
		downloadBlock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				downloadButton.performClick();
			}
		});
		spsBlock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				spsButton.performClick();
			}
		});
		lpsBlock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lpsButton.performClick();
			}
		});
		downloadButton.setOnClickListener(new Button.OnClickListener() {    

			public void onClick(View v) {
		// When justTry is set, the tap does nothing.
		if (!connectAcitivity.justTry)
			{
        		showProgress("");
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The wait scales with the step count: 6 steps wait 1200 ms, and a count
						// of 0 does not wait.
						Thread.sleep(PritaVo.downloadTimerEnableNumber*200);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}finally {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt("result", 1);
					message.setData(bundle);
					resultHandler.sendMessage(message);};
				}
			}).start();
		}
	}
	});
		

		
		spsButton.setOnClickListener(new Button.OnClickListener() {    
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(preinstall.this);   
				builder.setMessage(getResources().getString(R.string.load));     	 
				builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {//添加确定按钮 
						public void onClick(DialogInterface dialog, int whichButton) { 
							// The preset replaces the timers and the screen closes, without the
							// recompute and refresh steps that confirmApply runs.
							timerActivity.timerManager.resetToPresetOne();
							finish();
						 }});    
				builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {//添加取消
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();//关闭alertDialog
					}
				});     
				builder.create().show();
			
				
			}});
		
		lpsButton.setOnClickListener(new Button.OnClickListener() {    
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(preinstall.this);   
			builder.setMessage(getResources().getString(R.string.load));     	 
			builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {//添加确定按钮 
					public void onClick(DialogInterface dialog, int whichButton) { 
						timerActivity.timerManager.resetToPresetTwo();
						finish();
					 }});    
			builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {//添加取消
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();//关闭alertDialog
				}
			});     
			builder.create().show();
		
			
		}
		});
		backButton.setOnClickListener(new Button.OnClickListener() {    
			public void onClick(View v) {
				finish();
			}
		});
		
}

 @Override
protected void onPause() {
	super.onPause();
	

}
@Override
protected void onStop() {
	super.onStop();
	// Cleared here and set again in onResume, so other code can tell whether this screen is
	// showing.
	visible=false;

}
@Override
	protected void onResume() {
		super.onResume();
		// Each resume resets the index, marks the screen visible and sends a packet on
		// timerActivity.deviceLink.
		lastEntryIndex=0;
		visible=true;
		timerActivity.deviceLink.sendPacket(new byte[]{
				});
	}
}
