/*
 * Runs the main control screen for a networked lighting device and keeps most shared state in
 * public static fields that other activities and helpers read and write directly. onCreate reads
 * the target IP or IPs from the launching intent and starts a TCP connection through
 * ConnectionManager when one is given. It then builds the six channel rings, the mode blocks and
 * two switches, and wires their clicks either to DeviceProtocol packets or to other activities.
 * onResume starts two timers that post to mainHandler: one watches for missing replies and
 * triggers a reconnect or a "none" status, and the other sends periodic packets. onPause cancels
 * both timers, and a background thread compares the remote app version code with the installed
 * one.
 */
package com.pritavo.mainController;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritavo.sosciup.R;
import com.pritavo.widgets.RoundProgressBar;
import com.pritavo.widgets.guideview;
import com.pritavo.widgets.mSwitchView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PritaVo extends Activity 
{
	public static boolean resumed = false;//表示Acitivity是否被resume了
	public LinearLayout mainLinearLayout;
	public static LinearLayout welcomeLayout;
	public static int lastMode;//记录上一个界面
	public static TextView timeSynText;
	public static TextView modeText;
	/**
	 * statusTimer counts ticks while this is false and zeroes both counters while it is true;
	 * after 50 missed ticks the timer forces it back to true.
	 */
	public static boolean replyReceived = true;
	/**
	 * Compared with reconnectLimit on each 500 ms status tick, so with the limit of 10 a reconnect
	 * is requested after ten missed ticks, about five seconds without a reply.
	 */
	public static int reconnectCounter = 0;
	/**
	 * Reaching 50 ticks, about 25 seconds at 500 ms each, shows the "none" status in red.
	 */
	public static int warnCounter = 0;
	int modeA = 3;
	int modeB = 3;
	public WifiManager wifiManager;
	/**
	 * Set by sendBytes only for packets longer than 8 bytes while ConnectionManager.ready is true,
	 * together with raising ConnectionManager.broadcasting.
	 */
	public static byte[] lastPacket;
	/**
	 * Created anew in each onResume and cancelled in onPause, because a cancelled Timer cannot be
	 * scheduled again.
	 */
	public static Timer sendTimer;
	public static boolean idleFlag = true;
	public static int pendingValue;
	public static Button systemButton;
	public static Button mainButton;
	public static Button goAutoButton;
	public static Button syncTimeButton;
	public static Button connectButton;
	public static Button test1Button;
	public static Button test3Button;
	public static Button test4Button;
	public String infoText = "";
	public boolean dialogShown = false;
	int frameIndex = 0;
	byte[] frameBuffer = new byte[7];
	boolean frameReady = false;
	public boolean dataReady = false;
	boolean firstLoad = true;
	/**
	 * Same lifecycle as sendTimer: built in onResume, cancelled in onPause.
	 */
	public static Timer statusTimer;
	public static boolean alertShown = false;
	public static boolean connectionLost = false;
	public static int reconnectLimit = 10;
	public static int retryCount = 5;
	public static int modeIndex = 0;
	public static  int timerSlot = 1;
	public static int selectedPreset = 0;
	public static int stepIndex = 0;
	public static int sendCount = 0;
	public static boolean alive = false;
	public static boolean manualOn = false;
	public static boolean moonSaved = false;
	public static boolean uploadDone = false;
	public static boolean pendingOff = false;
	public static boolean zoneSelected = false;
	public static boolean zoneActive = false;
	public static boolean defaultOn = true;
	public static boolean sendReady = false;
	public static boolean autoSync = true;
	public static boolean cloudyOn = false;
	public static boolean manualMode = false;
	public static boolean timerRunning = false;
	public static boolean chartShown = false;
	public static boolean lightOn = false;
	public static boolean stepChanged = false;
	public static boolean playing = false;
	public int[] brightnessRange = new int[2];
    public int[] channelMax = {255, 255, 255, 255, 255, 255};//各通道的最大值
    public int loopStep = 1;
    private static boolean firstRun = true;
    /**
     * Activity-private preferences, read for "ifFirstSet", "lightingStrong" and "cloudySpeed";
     * prefsEditor writes "ifFirstSet" and "turned_off" back with commit().
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;//数据储存
    public static boolean manualOverride = false;
    public static int selectedChannel = 0;
    public static LinearLayout afterConnectedLayout;
    public Handler handler = new Handler();
    
    final String htmlType = "text/html";
    final String charset = "utf-8";
    public static byte sequenceByte = 0;
    public static boolean ledEnabled = true;
	public static boolean schedulerActive = false;
	public static LinearLayout mainLayout;
	public static LinearLayout systemLayout;
	public static LinearLayout manualBlock;
	public static LinearLayout lightningBlock;
	public static LinearLayout cloudyBlock;
	public static LinearLayout timerBlock;
	public static LinearLayout appBlock;
	public static LinearLayout guideBlock;
	public static LinearLayout helpBlock;
	public static LinearLayout hardBlock;
	public static LinearLayout restoreBlock;
	public static LinearLayout userBlock;
	public static int lastSelected = -1;
	public static NetworkUtil networkUtil;
	public static DeviceProtocol deviceProtocol;
	public static TimelineTouchHandler touchHandler;
	public static int screenWidth;
	public static int screenHeight;
	public static float timelineWidth;
	private static RoundProgressBar roundBar1;
	private static RoundProgressBar roundBar2;
	public static RoundProgressBar roundBar3;
	private static RoundProgressBar roundBar4;
	private static RoundProgressBar roundBar5;
	private static RoundProgressBar roundBar6;
	public static LinearLayout light4Layout;
	public static LinearLayout light5Layout;
	public static LinearLayout light6Layout;
	public static Context appContext;
	public static mSwitchView lightSwitch;
	public static mSwitchView bulbSwitch;
	
	/**
	 * Zeroed in onCreate each time the activity is created.
	 */
	public static int[] channelValues = new int[6];//各通道的亮度值
	InputMethodManager inputManager;
	public static TimerManager timerManager;
	public static int reconnectCounter2 = 2;
	/**
	 * Filled from the "MultipleIP" intent extra and null when that extra is absent; sendBytes
	 * copies every packet to these hosts as well.
	 */
	public static String[] multipleIps;
	public Thread updateThread;
    public static int timerSelect = 0;
	public static String cloudyLabel;
    public static boolean syncing = false;
    public static int lightPreset = 0;
    /**
     * A boxed Boolean that handleBack sets on the first Back press; a Timer thread clears it two
     * seconds later.
     */
    private static Boolean exitPending = false;
    /**
     * The manual block sets this to 0 and the timer block sets it to 1 before opening their
     * screens; the lightning and cloudy blocks copy it into lastMode and leave it unchanged.
     */
    public static int currentMode = 1;
    public static int cloudyMode = 0;
    public static String lightingLabel;
    public static int[] lightRange = new int[2];
    public static int channelIndex = 0;
    public static int[] channelLevelsA = new int[4];
    public static int[] channelLevelsB = new int[4];
    /**
     * refreshProgress copies index i of this array into ring i+1, so index 0 drives roundBar1.
     */
    public static int[] progressValues = new int[6];	//6个圆形进度条显示的值
    public static int stepDelayMs=250;
    /**
     * The timer tables are shaped as three sets of up to 24 points each; timerEnableNumber starts
     * each set at 12 used points.
     */
    public static int[][] timerHour = new int[3][24];
    public static int[][] timerMinute = new int[3][24];
    public static int[] timerEnableNumber={12,12,12};
    public static int[][] timerLightA = new int[3][24];
    public static int[][] timerLightB = new int[3][24];
    public static int[][] timerLightC = new int[3][24];
    public static int[][] timerLightD = new int[3][24];    
    public static int[][] timerLightE = new int[3][24];
    public static int[][] timerLightF = new int[3][24];
    public static int[][] editTimerHour = new int[3][24];
    /**
     * Two palettes of six ARGB colours, filled in onCreate; only row 0 is applied to the rings
     * here.
     */
    public static int[][] colorTable = new int[2][6];
    public static int colorIndex = 0;
    public static int colorOffset = 0;
    public static int[][] editTimerMinute = new int[3][24];
    public static int[][] editTimerMinuteOfDay = new int[3][24];
    public static int[] editTimerEnableNumber={12,12,12};
    
    public static int[][] editTimerLightA = new int[3][24];
    public static int[][] editTimerLightB = new int[3][24];
    public static int[][] editTimerLightC = new int[3][24];
    public static int[][] editTimerLightD = new int[3][24];
    public static int[][] editTimerLightE = new int[3][24];
    public static int[][] editTimerLightF = new int[3][24];
    public static int[][] presetTable7 = new int[3][24];
    public static int[] downloadTimerHour = new int[24];
    public static int[] downloadTimerMinute = new int[24];
    public static int[] downloadTimerLightA = new int[24];
    public static int[] downloadTimerLightB = new int[24];
    public static int[] downloadTimerLightC = new int[24];
    public static int[] downloadTimerLightD = new int[24];
    public static int[] downloadTimerLightE = new int[24];
    public static int[] downloadTimerLightF = new int[24];
    public static int[] downloadTimerMinuteOfDay = new int[24];
    public static int downloadTimerEnableNumber = 0;
    public static boolean sendAllowed = true;
    public static boolean sendBusy = false;
    public static int hourValue = 0;
    public static int minuteValue = 0;
    public static boolean showWelcome=true;
    public static String selectedIp = null;
    /**
     * Assigned outside this class; mainHandler, the test1 button and onDestroy all use it.
     */
    public static Socket socket;
    public static int maxSteps = 10;
    public static int[] timeSpanA = new int[2];
    public static int[] timeSpanB = new int[2];
    public static boolean lightEnabled = false;
    public static boolean zeroEnabled = false;
    public static boolean sunnyEnabled = false;
    public static String statusText = "";
    public static int defaultMode = 1;
    public static int lightMode = 1;
    public static int timerStep = 2;
    public static int lightLevel = 0;
    public static int strongLevel = 0;
    public static int lightingStrong = 0;//雷电模式的亮度
    public static int speedLevel = 0;
    public static int cloudySpeed = 0;//雷雨模式的速度
    public static int extraLevel = 0;
    public static Handler uiHandler = new Handler();
    public static String wifiLabel = "";
    public static int remoteVersion = 0;//获取到的最新版本号
    public static String remoteUrl = "";
    public static String remoteNote = "";
    public static int localVersionCode = 0;//当前版本的版本号
    public static String localVersionName = "";//当前应用的版本名称
    public static TextView appVersionText;
    public static TextView hardVersionText;
    public static int defaultStep = 3;
    public static String openIp = "";//传递过来的ip地址
    public static int ipPosition = 0;
    public static int openCount=0;
    public static AlphaAnimation fadeOutAnim;//按钮点击的透明动画
    public static AlphaAnimation fadeOutListenerAnim;
    public static AlphaAnimation fadeInAnim;
	public static PrintWriter writer;
    public static int   ipIndex=0;
    public static int   ipCount=0;
    public static PrintStream printStream;//socket输出流，在子线程中写入
	public static OutputStream outStream;//socket全局输出流
	public static InputStream inStream;//socket全局输入流
	public static boolean dirty = false;
	public static boolean turnedOff = true;
	public static int brightnessLevel = 0;
	public static boolean lightSent = false;
	public static int lastBrightness = 0;
	public static boolean modeChanged = false;
	public static byte[] statusBuffer = new byte[20];
	public static boolean switchState = false;
	public static Time clock;
	public static String deviceName = "light6";
	public static boolean threeChannelMode = false;
	public static boolean resetOnSend = true;
	public static boolean timerUploading = false;
	public static boolean deviceNameChanged = false;
	public static int saveState = 0;
	public static int controlMode = 0;
	//处理重连、连接失败提示和定时发送
	static final Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int reconnect = msg.getData().getInt("recon");
            int warn=msg.getData().getInt("warn");
            int send=msg.getData().getInt("send");
            // The reconnect branch is skipped entirely in justTry mode, where no real socket is in
            // use.
            if (reconnect == 1 && !connectAcitivity.justTry)
            { 	try 
	            {
            		// If outStream.close() throws, socket.close() is skipped, but the exception is
            		// only printed and the reconnect is still scheduled below.
            		outStream.close();
            		socket.close();
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
            	modeText.setText(R.string.connecting);
            	// The new connection starts three seconds on, without holding the main thread.
            	postDelayed(new Runnable() { public void run() {
            	connectAcitivity.tcpConnector=new ConnectionManager(appContext);
            	// The isAlive() guard matters because calling start() twice on the same Thread
            	// throws IllegalThreadStateException.
            	if(!connectAcitivity.tcpConnector.tcpThread.isAlive())
        		{
        			connectAcitivity.tcpConnector.tcpThread.start();
        		}
            	}}, 3000);
            }
            if (warn == 1) 
            { 
            	// The positive button ends the whole process with System.exit(0), while the
            	// negative button only dismisses the dialog.
            	AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            	builder.setMessage(R.string.fail_connect)
            		   .setPositiveButton(R.string.ok, 
  		                              new DialogInterface.OnClickListener() 
  		               {
            		   	   @Override
            		   	   public void onClick(DialogInterface dialog, int which) 
            		   	   {
  		                       System.exit(0);
  		                   }
 		               })
 		               .setNegativeButton(R.string.cancel, 
 		                              new DialogInterface.OnClickListener() 
 		               {
 		                          @Override
 		                          public void onClick(DialogInterface dialog, int id)
 		                          {
 		                    	  dialog.cancel();
 		                          }
 		               });
            	 builder.show();
            }
            if(send == 1)
			{
            	// Sends three packets 200 ms apart. Thread.sleep runs on this handler's thread, so
            	// the thread is held for about 400 ms on every send tick.
            	deviceProtocol.sendPacket(new byte[]{});
            	try 
        		{
        			Thread.sleep(200);
        		} catch (InterruptedException e) 
        		{
        			e.printStackTrace();
        		}
            	deviceProtocol.sendPacket(new byte[]{});
            	try {
        			Thread.sleep(200);
        		} catch (InterruptedException e) {
        			e.printStackTrace();
        		}
            	deviceProtocol.sendPacket(new byte[]{});
			}
        }
    };
    /**
     * Latches moonSaved and uploadDone to true when "setmoonsaved" or "upload" is 1; nothing in
     * this handler ever clears them.
     */
    static Handler stateHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		super.handleMessage(msg);
    		msg.getData().getInt("stopPlaying");
    		int moon = msg.getData().getInt("setmoonsaved");
    		int upload = msg.getData().getInt("upload");
    		if (moon == 1)
    		{
    			moonSaved = true;
    		}
    		if (upload == 1)
    		{
    			uploadDone = true;
    		}
    	}
    };
    /**
     * Type 1 shows a "no light" error dialog and type 2 shows a centred long toast with the
     * bundle's "info" text; any other type is ignored.
     */
    Handler messageHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		super.handleMessage(msg);
    		if (msg.getData().getInt("type") == 1)
    		{
    			// dialogShown stops repeated type-1 messages from stacking dialogs. Only the
    			// "return" button resets it; the exit button finishes the activity and ends the
    			// process.
    			if (!PritaVo.this.dialogShown)
    			{
    				AlertDialog.Builder builder = new AlertDialog.Builder(PritaVo.this);
    				builder.setTitle(R.string.error)
    					   .setMessage(R.string.title_no_light);
    				builder.setPositiveButton(R.string.exit, 
    					new DialogInterface.OnClickListener() 
    					{
    						@Override
    						public void onClick(DialogInterface dialog, int which) 
    						{
    							PritaVo.this.finish();
    							System.exit(0);
    						}
    					});
    				builder.setNegativeButton(R.string.return1, 
    					new DialogInterface.OnClickListener() 
    					{
    						@Override
    						public void onClick(DialogInterface dialog, int which) 
    						{
    							PritaVo.this.dialogShown = false;
    							dialog.cancel();
    						}
    					}).create();
    				builder.show();
    				PritaVo.this.dialogShown = true;
    			}
    		}
    		else if (msg.getData().getInt("type") == 2)
    		{
    			Toast toast=Toast.makeText(PritaVo.this.getApplicationContext(),msg.getData().getString("info"),Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER,0, 0);
    			toast.show();
    		}
    	}
    };
   @Override
   @SuppressLint({"NewApi", "ResourceAsColor"}) 
   public void onCreate(Bundle savedInstanceState)
   {
	   super.onCreate(savedInstanceState);
	   //获取传递过来的ip
	   Intent intent=getIntent();
	   // May be null when the extra is missing; the length check further down guards against that
	   // before any use.
	   openIp=intent.getStringExtra("openIP");
	   ipPosition=intent.getIntExtra("IPPosition", 0);
	   multipleIps = intent.getStringArrayExtra("MultipleIP");
	   appContext = this;
	   wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
       setContentView(R.layout.main); 
       getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
       screenWidth = getWindowManager().getDefaultDisplay().getWidth();
       // Scales the timeline to 300/360 of the screen width, so a 720-pixel-wide screen gives
       // 600.0.
       timelineWidth=((float)screenWidth)*300/360;
       cloudyLabel=getResources().getString(R.string.cloudy);
       lightingLabel=getResources().getString(R.string.lighting);
       //各通道的颜色初始化
       colorTable[0][0]=0xffffffff;
       colorTable[0][1]=0xff1c9bfc;
       colorTable[0][2]=0xff64bcfc;
       colorTable[0][3]=0xff9b75f7;
	   colorTable[0][4]=0xffff001d;
	   colorTable[0][5]=0xff00ffaa;
       
       colorTable[1][0]=0xffffffff;
       colorTable[1][1]=0xffe0df94;
       colorTable[1][2]=0xff64bcfc;
       colorTable[1][3]=0xffff001d;
	   colorTable[1][4]=0xff1c9bfc;
	   colorTable[1][5]=0xff00ffaa;
    // Created before the WiFi check so that every listener below can send, whether or not a
    // connection was started.
    deviceProtocol = new DeviceProtocol();
       //判断当前WiFi开启状态
   	if (wifiManager.getWifiState()==WifiManager.WIFI_STATE_DISABLED) 
   	{
		// With WiFi disabled, the dialog's OK button finishes the activity and no connection is
		// attempted. The rest of onCreate still runs and builds the UI.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.turn_on_wifi));
		builder.setPositiveButton(getResources().getString(R.string.ok), 
                new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							PritaVo.this.finish();
						}
					});
			builder.show();
		}
   	else
   	{
		// Requires a non-null, non-empty address longer than five characters. A seven-character
		// dotted address passes, while a five-character string is skipped and no connection
		// starts.
		if(openIp!=null&&!openIp.equals("")&&openIp.length()>5)
		{
			// The leading slash matches the form InetAddress.toString() gives for an address that
			// has no host name.
			DeviceRegistry.deviceAddresses[0]="/"+openIp;
			try 
			{
				Log.d("so_cket", "onCreate_connectTCP.start()");
				// UnknownHostException is a subclass of IOException, so an unparsable address is
				// caught below and only printed.
				ConnectionManager.deviceAddress=InetAddress.getByName(openIp);
				// Starts the thread of the ConnectionManager already held by connectAcitivity; on
				// a reconnect, mainHandler replaces that instance with a fresh one.
				connectAcitivity.tcpConnector.tcpThread.start();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	networkUtil = new NetworkUtil();
    touchHandler = new TimelineTouchHandler();
	// Reads the width again together with the height; the earlier read was only needed for
	// timelineWidth.
	screenWidth = getWindowManager().getDefaultDisplay().getWidth();
	screenHeight = getWindowManager().getDefaultDisplay().getHeight();
	System.out.println("screenWidth="+screenWidth+"; screenHeight="+screenHeight);
	channelValues[0]=0;
    channelValues[1]=0;
    channelValues[2]=0;
    channelValues[3]=0;
    channelValues[4]=0;
    channelValues[5]=0;
    inputManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    prefsEditor=this.getPreferences(MODE_PRIVATE).edit();
    prefs=this.getPreferences(MODE_PRIVATE);
    timerManager=new TimerManager();
    // The strong and speed levels start fixed at 3, while lightingStrong and cloudySpeed come from
    // preferences and default to 0.
    strongLevel=3;
    lightingStrong=prefs.getInt("lightingStrong", 0);
    speedLevel=3;
    cloudySpeed = prefs.getInt("cloudySpeed", 0);
    getWindowManager().getDefaultDisplay();
    	
    	//透明动画，透明度从完全不透明到完全透明
	    fadeOutAnim = new AlphaAnimation(1,0);   
		fadeOutAnim.setDuration(1000);    
		fadeOutListenerAnim = new AlphaAnimation(1,0);   
		fadeOutListenerAnim.setDuration(1000);
		fadeOutListenerAnim.setAnimationListener(new Animation.AnimationListener()
		  {   
			  @Override
			  public void onAnimationEnd(Animation animation)
			  { }   
			  @Override
			  public void onAnimationRepeat(Animation animation)
			  { }  
			  @Override
			  public void onAnimationStart(Animation animation) 
			  { }      
		  });  	   
		//透明度从完全透明到完全不透明
		fadeInAnim = new AlphaAnimation(0,1);   
		fadeInAnim.setDuration(1000);
		localVersionCode = PackageVersionHelper.getVersionCode(this);
		localVersionName = PackageVersionHelper.getVersionName(this);
		appVersionText = (TextView)findViewById(R.id.app_version);
		hardVersionText = (TextView)findViewById(R.id.hard_version);
		try 
		{
			// Shows the version label followed by the installed versionName; a
			// NameNotFoundException is only printed and leaves the text unset.
			appVersionText.setText(this.getResources().getString(R.string.software_version)+this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		// Runs the version check off the UI thread; its result reaches updateHandler as message 1.
		updateThread = new Thread(updateTask);
		updateThread.start();
		// Cleared again in onDestroy.
		alive = true;
		clock = new Time();
		mainLinearLayout=(LinearLayout) findViewById(R.id.mainLinearLayout);
		afterConnectedLayout = (LinearLayout)findViewById(R.id.afterConnected);
		mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		systemLayout = (LinearLayout) findViewById(R.id.system_layout);
		manualBlock=(LinearLayout) findViewById(R.id.manual_block);
		lightningBlock=(LinearLayout) findViewById(R.id.lightning_block);
		cloudyBlock=(LinearLayout) findViewById(R.id.cloudy_block);
		timerBlock=(LinearLayout) findViewById(R.id.timer_block);
		appBlock=(LinearLayout) findViewById(R.id.app_block);
		guideBlock=(LinearLayout) findViewById(R.id.guide_block);
		helpBlock=(LinearLayout) findViewById(R.id.help_block);
		hardBlock=(LinearLayout) findViewById(R.id.hard_block);
		restoreBlock=(LinearLayout) findViewById(R.id.restore_block);
		userBlock=(LinearLayout) findViewById(R.id.user_block);
		
		roundBar1=(RoundProgressBar) findViewById(R.id.roundProgressBar11);
		roundBar2=(RoundProgressBar) findViewById(R.id.roundProgressBar22);
		roundBar3=(RoundProgressBar) findViewById(R.id.roundProgressBar33);
		roundBar4=(RoundProgressBar) findViewById(R.id.roundProgressBar44);
		roundBar5=(RoundProgressBar) findViewById(R.id.roundProgressBar55);
		roundBar6=(RoundProgressBar) findViewById(R.id.roundProgressBar66);
		// Colours the rings from palette row 0, so ring n takes colorTable[0][n-1].
		roundBar1.setCircleProgressColor(colorTable[0][0]);
	    roundBar2.setCircleProgressColor(colorTable[0][1]);
	    roundBar3.setCircleProgressColor(colorTable[0][2]);
	    roundBar4.setCircleProgressColor(colorTable[0][3]);
	    roundBar5.setCircleProgressColor(colorTable[0][4]);
	    roundBar6.setCircleProgressColor(colorTable[0][5]);
		light4Layout=(LinearLayout) findViewById(R.id.light4_mly);
		light5Layout=(LinearLayout) findViewById(R.id.light5_mly);
		light6Layout=(LinearLayout) findViewById(R.id.light6_mly);
		// Each toggle animates the switch and, outside justTry mode, sends one packet.
		bulbSwitch=(mSwitchView) findViewById(R.id.bulb_switch);
		bulbSwitch.setOnStateChangedListener(new mSwitchView.OnStateChangedListener() 
		{
			@Override
			public void onOpened(View v) 
			{
				bulbSwitch.setOpenedAnimated(true);
				if(!connectAcitivity.justTry)
				{
					deviceProtocol.sendPacket(new byte[]{});
				}
			}
			@Override
			public void onClosed(View v) 
			{
				bulbSwitch.setOpenedAnimated(false);
				if(!connectAcitivity.justTry)
				{
					deviceProtocol.sendPacket(new byte[]{});
				}
			}

		});
		lightSwitch=(mSwitchView) findViewById(R.id.light_switch);
		// Opening or closing this switch also enables or dims the mode controls through
		// setControlsEnabled. manualOverride follows the switch only when a packet is actually
		// sent, which is outside justTry mode.
		lightSwitch.setOnStateChangedListener(new mSwitchView.OnStateChangedListener() 
		{
			@Override
			public void onOpened(View v) 
			{
				lightSwitch.setOpenedAnimated(true);
				setControlsEnabled(true);
				if(!connectAcitivity.justTry)
				{
					deviceProtocol.sendPacket(new byte[]{});
					manualOverride=true;
				}
			}
			@Override
			public void onClosed(View v) 
			{
				lightSwitch.setOpenedAnimated(false);
				setControlsEnabled(false);
				if(!connectAcitivity.justTry)
				{
					deviceProtocol.sendPacket(new byte[]{});
					manualOverride=false;
				}
			}

		});
		welcomeLayout=(LinearLayout) findViewById(R.id.suosai_welcome);
		syncTimeButton=(Button) findViewById(R.id.sycn_time);
		
		// AlphaTouchListener returns false, so the click listener below still fires after the
		// press highlight.
		syncTimeButton.setOnTouchListener(new AlphaTouchListener());
	    syncTimeButton.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{
	    	// Stamps the clock with the current time and logs it, then sends two packets 200 ms
	    	// apart before fading the button.
	    	clock.setToNow();
			byte[] byteCmd={};
			deviceProtocol.sendPacket(byteCmd);
			Log.d("getnew", "time=y="+clock.year+""+clock.month+""+clock.monthDay+""+clock.hour+""+clock.minute+""+clock.second);
			try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			deviceProtocol.sendPacket(new byte[]{});
			v.startAnimation(fadeOutAnim);
		}

		});
	    test1Button=(Button) findViewById(R.id.test1);
	    test1Button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{ 
			// Reports through a toast whether the socket reports itself as connected.
			if(!socket.isConnected())
			{
				Toast toast=Toast.makeText(getApplicationContext(),"socketTCP."+"isClosed",Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0, 0);
				toast.show();
			}
			else
			{
				Toast toast=Toast.makeText(getApplicationContext(),"socketTCP."+"isopened",Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0, 0);
				toast.show();
			}
			v.startAnimation(fadeOutAnim);
		}
		});
	    test3Button=(Button) findViewById(R.id.test3);
	    test3Button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{ 
			deviceProtocol.sendPacket(new byte[]{});
		}
		});
	    test4Button=(Button) findViewById(R.id.test4);
	    test4Button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{ 
			deviceProtocol.sendPacket(new byte[]{});
		}
		});
	    connectButton=(Button) findViewById(R.id.connectbt);
	    connectButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{ 
				PritaVo.this.finish();
			}
		});    
	    helpBlock.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{ 
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the help page in whatever app handles ACTION_VIEW for that URI.
			intent.setData(Uri.parse("http://www.brand.example/"));
			PritaVo.this.startActivity(intent);
		}		
		});
	    guideBlock.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{ 
		Intent intent = new Intent();
	      /* 指定intent要启动的类 */
	      intent.setClass(PritaVo.this, guideview.class);
	      /* 启动一个新的Activity */
	      PritaVo.this.startActivity(intent);
		}		
		});
	    appBlock.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{ 
				AlertDialog.Builder builder = new AlertDialog.Builder(PritaVo.this);
				builder.setMessage(PritaVo.this.getResources().getString(R.string.appdg));
				builder.setPositiveButton(PritaVo.this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
		        {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
					}
				});
				builder.show();
		}		
		});
	    hardBlock.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{ 
				AlertDialog.Builder builder = new AlertDialog.Builder(PritaVo.this);
				builder.setMessage(PritaVo.this.getResources().getString(R.string.harddg));
				builder.setPositiveButton(PritaVo.this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
		        {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
					}
				});
				builder.show();
		}		
		});
	    restoreBlock.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{ 
			AlertDialog.Builder builder = new AlertDialog.Builder(PritaVo.this);
			builder.setMessage(PritaVo.this.getResources().getString(R.string.restore_default_ask));
			builder.setPositiveButton(PritaVo.this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Resets the timer tables to preset two before sending, so the packet is
						// built after the reset.
						timerManager.resetToPresetTwo();
						deviceProtocol.sendPacket(new byte[]{});
					}
				});
			builder.setNegativeButton(PritaVo.this.getResources().getString(R.string.no), 
				new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				}).create();
				builder.show();
		}		
		});  
	    manualBlock.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{ 
			// Sets currentMode to 0 before the manual screen starts, so that screen and the Back
			// and stop handlers see manual mode.
			currentMode = 0;
			Intent intent = new Intent();
		    intent.setClass(PritaVo.this, manualActivity.class);
		    PritaVo.this.startActivity(intent);
		}		
		});
	    lightningBlock.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{ 
			// Records the screen the user came from; currentMode itself is left unchanged for the
			// lightning and cloudy effects.
			lastMode = currentMode;
			Intent intent = new Intent();
		    intent.setClass(PritaVo.this, lightningActivity.class);
		    PritaVo.this.startActivity(intent);
		}		
		});
	    cloudyBlock.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{ 
			lastMode = currentMode;
			Intent intent = new Intent();
		    intent.setClass(PritaVo.this, cloudyActivity.class);
		    PritaVo.this.startActivity(intent);
		}		
		});
	    timerBlock.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{
			currentMode = 1;
			Intent intent = new Intent();
		    intent.setClass(PritaVo.this, timerActivity.class);
		    PritaVo.this.startActivity(intent);
		}		
		});  
	    mainButton=(Button) findViewById(R.id.mainbt);
	    mainButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				connectButton.setBackgroundColor(Color.parseColor(""));
				mainButton.setBackgroundColor(Color.parseColor(""));
				systemButton.setBackgroundColor(Color.parseColor(""));
				mainLayout.setVisibility(View.VISIBLE);
				systemLayout.setVisibility(View.GONE);
			}
		}); 
	    systemButton=(Button) findViewById(R.id.systembt);
	    systemButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				connectButton.setBackgroundColor(Color.parseColor(""));
				mainButton.setBackgroundColor(Color.parseColor(""));
				systemButton.setBackgroundColor(Color.parseColor(""));
				mainLayout.setVisibility(View.GONE);
				systemLayout.setVisibility(View.VISIBLE);
			}
		}); 
	    goAutoButton=(Button) findViewById(R.id.GoAuto);
	    goAutoButton.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
		{
			// Sends two packets 200 ms apart and then fades the button, as the sync-time button
			// does.
			deviceProtocol.sendPacket(new byte[]{});
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d("getauto", "onClick="+replyReceived);
			deviceProtocol.sendPacket(new byte[]{});
			v.startAnimation(fadeOutAnim);
		}

		});
	    timeSynText = (TextView)findViewById(R.id.timeSyn);
	    modeText = (TextView)findViewById(R.id.ModeTv);
	    // "ifFirstSet" defaults to true, so this block runs once per fresh preference store: it
	    // resets the timers, loads and saves them, then stores false.
	    if (prefs.getBoolean("ifFirstSet", true) == true)
	    {
			// 第一次载入执行
	    	timerManager.resetToPresetTwo();
	    	timerManager.loadTimers();
	    	timerManager.saveTimers();
	    	prefsEditor.putBoolean("ifFirstSet", false);
			prefsEditor.commit();
	    }
	}
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
	   return super.onCreateOptionsMenu(menu);
   }
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
	   // Returning false leaves every menu selection unhandled.
	   return false;
   }
	@Override
    public boolean onTouchEvent(MotionEvent event) 
    {
		return false;
	}
	//按下时按钮背景变半透明
	class AlphaTouchListener implements View.OnTouchListener 	
	{ 		 
		     @Override     
		     public boolean onTouch(View v, MotionEvent event)
		     {   
		    	 if(event.getAction() == MotionEvent.ACTION_DOWN)     
		    	 {     
		    		 		v.getBackground().setAlpha(50);     
		      		}       
		    	else     
		    	{    
		    		v.getBackground().setAlpha(255);    
		    			}      
		    	return false;     
		    	}  	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean returnStatus=false;
		// Back is routed to handleBack and HOME returns true; the superclass is never called for
		// any key.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			handleBack();
		}
		else if(keyCode==KeyEvent.KEYCODE_HOME)
		{
			returnStatus=true;
		}
		return returnStatus;
	}
	/**
	 * Pushes progressValues[0..5] into the six rings. It needs onCreate to have found the bars and
	 * must run on the UI thread, since it updates views.
	 */
	public static void refreshProgress()
	{
		roundBar1.setProgress(progressValues[0]);
		roundBar2.setProgress(progressValues[1]);
		roundBar3.setProgress(progressValues[2]);
		roundBar4.setProgress(progressValues[3]);
		roundBar5.setProgress(progressValues[4]);
		roundBar6.setProgress(progressValues[5]);
	}
	//两秒内连按两次返回键退出到桌面
	private void handleBack() 
	{
		// The first Back press arms exitPending, shows a toast and schedules a Timer to disarm it
		// after 2000 ms. A second press within that window finishes the activity and brings up the
		// home screen.
		if (!exitPending) 
		{
	        exitPending = true;
	        Toast.makeText(this,getResources().getString(R.string.press_again_exit) ,Toast.LENGTH_SHORT).show();
	        new Timer().schedule(new TimerTask() 
	        {
	        	@Override
	            public void run() {
	                exitPending = false;
	            }
	        },2000);
		} 
		else 
		{
			if (currentMode == 0 && timerSelect != 0) 
			{
			}
		      try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			this.finish();
			// Launches the launcher with ACTION_MAIN and CATEGORY_HOME so that the app goes to the
			// background instead of returning to an earlier screen.
			Intent intent= new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
	}
	/**
	 * Mode 8 turns the light switch off and clears manualOverride, while any other mode turns it
	 * on and sets manualOverride. For example, setMode(8) closes an open switch and then calls
	 * setControlsEnabled(false). The controls always follow the switch's final state.
	 */
	public static void setMode(int mode)
	{
		if (mode == 8) 
		{
  			manualOverride = false;
  			if (lightSwitch.isOpened()) 
  			{
  				lightSwitch.setOpened(false);
  			}
  		} 
  		else 
  		{
  			manualOverride = true;
  			if (!lightSwitch.isOpened()) 
  			{
  				lightSwitch.setOpened(true);
  			}
  		}
		setControlsEnabled(lightSwitch.isOpened());
	}
    /**
     * Toggles clickability and opacity together on the four mode blocks and the auto and sync-time
     * buttons: full opacity when enabled, half when disabled.
     */
    public static void setControlsEnabled(Boolean enable)
    {
    	if (enable) 
        {
        	manualBlock.setClickable(true);
        	lightningBlock.setClickable(true);
        	cloudyBlock.setClickable(true);
        	timerBlock.setClickable(true);
        	goAutoButton.setClickable(true);
        	syncTimeButton.setClickable(true);
        	goAutoButton.setAlpha(1f);
        	syncTimeButton.setAlpha(1f);
        	manualBlock.setAlpha(1f);
        	lightningBlock.setAlpha(1f);
        	cloudyBlock.setAlpha(1f);
        	timerBlock.setAlpha(1f);
        } 
        else 
        {
        	manualBlock.setClickable(false);
        	lightningBlock.setClickable(false);
        	cloudyBlock.setClickable(false);
        	timerBlock.setClickable(false);
        	goAutoButton.setClickable(false);
        	syncTimeButton.setClickable(false);
        	goAutoButton.setAlpha(0.5f);
        	syncTimeButton.setAlpha(0.5f);
        	manualBlock.setAlpha(0.5f);
        	lightningBlock.setAlpha(0.5f);
        	cloudyBlock.setAlpha(0.5f);
        	timerBlock.setAlpha(0.5f);
        }
    }
    //在子线程中把数据写入socket，有多个ip时也发送给它们
	public static void sendBytes(final byte[] data) 
	{
		// Nothing is sent at all in justTry mode.
		if(!connectAcitivity.justTry)
		{
			// Both the null check and the length check are needed before the extra hosts receive
			// the packet.
			if (multipleIps != null) 
			{
				if (multipleIps.length > 0)
				{
					Log.d("MultipleIPData","MultipleIPsend()");
					DeviceProtocol.sendToHosts(data,multipleIps);
				}
			}
		    Log.d("senddata", "SendStream");
			// The main stream is written only for non-null data.
			if (data != null) 
			{
					// Each call writes on its own new thread, so this method does not fix the
					// order in which two quick calls reach printStream.
					new Thread(new Runnable() 
					{
				    	@Override
						public void run() {
				    		try 
				    		{
				    			Log.d("getauto","write="+PritaVo.replyReceived);
								printStream.write(data);
								printStream.flush();
							} catch (IOException e) 
							{
								e.printStackTrace();
							}
						}
					}).start();
					// Only packets longer than 8 bytes, and only once ConnectionManager.ready is
					// set, are handed to ConnectionManager through lastPacket and the broadcasting
					// flag.
					if (ConnectionManager.ready&&data.length>8) 
					{
						//等待上一个数据包被取走
						while (ConnectionManager.broadcasting)
						{
						}
						PritaVo.lastPacket = data;
			            ConnectionManager.broadcasting = true;
					}
			}
		}
	}
	@Override
	public void onDestroy()
	{
		Log.d("acitivity","MainAcitivity----onDestroy");
		Log.d("newfind", "onDestroy");
		// In justTry mode no socket is touched, and only the alive flag is cleared.
		if(!connectAcitivity.justTry)
		{
			try 
			{
				// Any IOException here skips the remaining shutdown and close calls in this block;
				// the loop below still keeps calling close() every 100 ms until isClosed() is
				// true.
				socket.shutdownInput();
				socket.shutdownOutput();
				inStream.close();
				outStream.close();
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			while(!socket.isClosed())
			{
				try 
				{
					socket.close();
					Thread.sleep(100);
				} catch (IOException e) 
				{
					e.printStackTrace();
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}
		if (currentMode == 0 && timerSelect != 0) 
		{
		}
		// Cleared before super.onDestroy(), marking the activity as gone for anything that reads
		// this flag.
		alive = false;
		super.onDestroy();
	}
	@Override
	public synchronized void onPause()
	{
		Log.d("acitivity","MainAcitivity----onPause");
		super.onPause();
		// Both timers come from onResume; onResume builds new ones each time because a cancelled
		// Timer cannot be scheduled again.
		sendTimer.cancel();
		statusTimer.cancel();
	}
	@Override
	public synchronized void onResume()
	{
		super.onResume();
		Log.d("acitivity","MainAcitivity----onResume");
		Log.d("sosic", "mac="+connectAcitivity.getWifiMac(this));
		// Tells ConnectionManager that the screen is visible and not paused.
		ConnectionManager.visible = true;
		ConnectionManager.paused = false;
		zoneActive = false;
		resumed = true;
		//无回复时计数，超时后重连或显示无连接
		statusTimer = new Timer();
		// First tick after 2000 ms, then every 500 ms. With no reply at all, reconnectCounter
		// reaches 10 at 2000 + 9 × 500 = 6500 ms, resets, and repeats. warnCounter is not reset by
		// a reconnect and reaches 50 at 26500 ms.
		statusTimer.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				if (!replyReceived) 
				{
					reconnectCounter++;
					warnCounter++;
				}
				else 
				{
					reconnectCounter = 0;
					warnCounter = 0;
				}
				if (reconnectCounter == reconnectLimit) 
				{
					reconnectCounter = 0;
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt("recon", 1);
					msg.setData(bundle);
					mainHandler.sendMessage(msg);
				}
				if (warnCounter == 50) 
				{
					// Forcing replyReceived back to true means the next tick zeroes both counters,
					// so the warning and reconnect cycle starts over.
					replyReceived = true;
					warnCounter = 0;
					modeText.setTextColor(Color.RED);
					modeText.setText(R.string.none);
				}
			}
		}, 2000, 500);
		sendTimer = new Timer();
		// First send after 1000 ms and then one every second. Each tick makes mainHandler send
		// three packets 200 ms apart.
		sendTimer.schedule(new TimerTask() 
		{
			@Override
			public void run() 
			{
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("send", 1);
				msg.setData(bundle);
				mainHandler.sendMessage(msg);
			}
		}, 1000, 1000);
	}
	@Override
	public void onStop()
	{
		Log.d("acitivity","MainAcitivity----onStop");
		// Lets other code know the activity is no longer in the foreground; turnedOff is then
		// saved synchronously with commit().
		resumed = false;
		if (currentMode == 0 && timerSelect != 0) 
		{
		}
		prefsEditor.putBoolean("turned_off", turnedOff);
		prefsEditor.commit();
		super.onStop();
	}
	//检查是否有新版本
	Runnable updateTask= new Runnable()
	{
		// Posts device info first and ignores any failure there. It then fetches a JSON array and
		// reads the APK name, version code and URL from the first object. A field error sets
		// remoteVersion to -1 and returns false, while an empty array still returns true with
		// remoteVersion unchanged.
		private boolean update() 
		{
			boolean ok = false;
			try 
			{
				HttpHelper.sendDeviceInfo("http://updates.example/data/data.php");
			} catch (Exception e) 
			{
			}

			try 
			{
				JSONArray array = new JSONArray(HttpHelper
						.httpGet("http://updates.example/updateApp/smartlight_ver.txt"));

				if (array.length() > 0) 
				{
					JSONObject versionInfo = array.getJSONObject(0);
		
					try 
					{
						PackageVersionHelper.apkFileName = versionInfo.getString("apkname");
						remoteVersion= Integer.parseInt(versionInfo.getString(""));
						remoteUrl=versionInfo.getString("");
						System.out.println("Update"+PackageVersionHelper.apkFileName);
					
					} catch (Exception e) 
					{
						remoteVersion = -1;
						remoteUrl = "";
						return ok;
					}
				}

				ok = true;
			} catch (Exception e) 
			{
			}

			return ok;
		}

		@Override
		public void run() 
		{

			// Posts message 1 only when the remote version code is higher than the installed one;
			// for example, remote 5 against local 4 posts it. A value of -1 or 0 never does.
			if (update()) 
			{
				int nowVersion = localVersionCode;

				if (remoteVersion > nowVersion) 
				{
					System.out.println("now:"+nowVersion+" Downing:"+remoteVersion);

					updateHandler.obtainMessage(1).sendToTarget();
				}
			}
		}
	};
	Handler updateHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
			case 1:
					break;
			}
		}

	};

}
