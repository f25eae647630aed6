/*
 * Runs a four-step Wi-Fi setup screen. The step buttons walk through stacked layouts, and the
 * Wi-Fi step fills in the SSID and a security code from the phone's current network and its cached
 * scan, then hands SSID, password and code to IoTManagerNative. Start begins that call and a
 * one-second Timer that advances the shared static progress bar. Stop cancels the timer and calls
 * StopSmartConnection; it runs when pressed, from the timeout handler, or from onDestroy. After
 * 120 ticks the timer posts a type-1 message to messageHandler, but only while the static resumed
 * flag is true, and the handler stops the session and offers to leave. Layouts and images live in
 * static fields so applyLanguageImages can swap locale artwork after onCreate has assigned them.
 */
package com.pritavo.setwifi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pritavo.mainController.connectAcitivity;
import com.pritavo.sosciup.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mediatek.android.IoTManager.IoTManagerNative;

/**
 * Every listener and the handler below reads view fields that onCreate assigns, so none of them
 * may run before onCreate has bound the layout.
 */
@SuppressLint("NewApi")
public class SmartConnection extends Activity
{
    /**
     * Created once in onCreate; the start and stop listeners call through this same instance, so
     * Stop ends the session that Start began.
     */
    private IoTManagerNative   iotManager;
    private WifiManager        wifiManager;
    private EditText           ssidEdit, passwordEdit;
    private TextView           authModeView,titleView;
    private Button             returnButton;
    private ProgressBar        loadProgressBar;
    private CheckBox           pwdCheckBox;
    private Button             startButton, stopButton, connectButton1,connectButton2,connectButton3,connectButton4;

    /**
     * ssid holds the unquoted name of the connected network; authModeName stays null when Wi-Fi is
     * on but no scan entry matches that name.
     */
    private String             ssid, authModeName;
    /**
     * Defaults to 0, the same value as AUTH_OPEN, so Start sends the open code whenever Wi-Fi was
     * off or no scan entry matched in onCreate.
     */
    private byte               securityType;
    /**
     * Static so the static applyLanguageImages can reach them; each onCreate overwrites them with
     * the views of the newest instance.
     */
    public static LinearLayout guideLayout,stepOneLayout,stepTwoLayout,wifiLayout,stepFourLayout;   
    /**
     * True from onResume until onStop; the timer thread reads it to decide whether to post the
     * timeout message that shows a dialog.
     */
    public static boolean      resumed                = false;


    /**
     * Numeric codes passed as securityType to StartSmartConnection. The scan loop in onCreate
     * assigns only the open, PSK and EAP codes, choosing one from the access point's capability
     * string.
     */
    private byte               AUTH_OPEN              = 0;
    private byte               AUTH_WEP               = 1;
    private byte               AUTH_SHARED            = 2;
    private byte               AUTH_WPA_EAP           = 3;
    private byte               AUTH_WPA_PSK           = 4;
    private byte               AUTH_RESERVED5         = 5;
    private byte               AUTH_WPA2_EAP          = 6;
    private byte               AUTH_WPA2_PSK          = 7;
    private byte               AUTH_WPA_EAP_WPA2_EAP  = 8;
    private byte               AUTH_WPA_PSK_WPA2_PSK  = 9;

    /**
     * Timer interval in milliseconds; with the 120-tick limit a session runs about 120 × 1000 ms,
     * two minutes, before it times out.
     */
    private int                period                 = 1000;
    /**
     * Replaced by a new Timer on every Start; Stop and the timeout cancel whichever one is
     * current. Stop dereferences it, and Stop is enabled only after Start has set it.
     */
    public static Timer        progressTimer;
    /**
     * Counts ticks of the current timer; reset to zero on each Start and copied into progressBar
     * as progress.
     */
    public int                 elapsedSeconds         = 0;
    /**
     * Static so the TimerTask sets it directly; Stop and the timeout both put it back to 0.
     */
    public static ProgressBar  progressBar;
    private Button             showPasswordButton;
    /**
     * Static for the same reason as the layouts: applyLanguageImages swaps their pictures by
     * locale.
     */
    private static ImageView   wifiImage1,wifiImage2;

    
    /**
     * Switches the password field between masked and visible text. It is attached to pwdCheckBox
     * near the end of onCreate, and showPasswordButton toggles that box to trigger it.
     */
    @SuppressLint("NewApi")
    CompoundButton.OnCheckedChangeListener passwordVisibilityListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        @TargetApi(3)
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked)
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            else
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    };

    /**
     * Binds views, wires the step buttons, reads the current network and its security from the
     * cached scan, then attaches the Start and Stop listeners. applyLanguageImages runs last
     * because it reads the static views assigned here.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smartconnection);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        guideLayout=(LinearLayout) findViewById(R.id.guidebt2);      
        stepOneLayout=(LinearLayout) findViewById(R.id.one);
        stepTwoLayout=(LinearLayout) findViewById(R.id.two);
        wifiLayout=(LinearLayout) findViewById(R.id.wifi);
        stepFourLayout=(LinearLayout) findViewById(R.id.four);
        showPasswordButton = (Button) findViewById(R.id.showpwd);
        // Tapping the Wi-Fi step's background hides the soft keyboard, using the tapped view's
        // window token.
        wifiLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        
        // Flips the check box instead of the input type, so the check box listener does the
        // masking and this button only swaps its own icon: checked, meaning visible, shows
        // showkey; unchecked shows hintkey.
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                 if(pwdCheckBox.isChecked()){
                     pwdCheckBox.setChecked(false);
                     showPasswordButton.setBackgroundResource(R.drawable.hintkey);
                 }else{
                     pwdCheckBox.setChecked(true);
                     showPasswordButton.setBackgroundResource(R.drawable.showkey);
                 }
            }
        });
        
        returnButton=(Button) findViewById(R.id.setwifi_return);
        
        returnButton.setVisibility(View.VISIBLE);
        // Closing here still ends a running session, because onDestroy clicks Stop while Stop is
        // enabled.
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();                
            }
        });
        
        connectButton1=(Button) findViewById(R.id.into_connect);
        connectButton2=(Button) findViewById(R.id.into_connect2);
        connectButton3=(Button) findViewById(R.id.into_connect3);
        connectButton4=(Button) findViewById(R.id.into_connect4);
        startButton=(Button) findViewById(R.id.StartButton);
        stopButton=(Button) findViewById(R.id.StopButton);
        wifiImage1=(ImageView) findViewById(R.id.wifi_img1);
        wifiImage2=(ImageView) findViewById(R.id.wifi_img2);
        ssidEdit = (EditText) findViewById(R.id.SSIDEdit);
        passwordEdit = (EditText) findViewById(R.id.PasswordEdit);
        authModeView = (TextView) findViewById(R.id.AuthModeView);
        titleView=(TextView) findViewById(R.id.setwifi_tv);
        titleView.setText(R.string.setwifi);
        pwdCheckBox = (CheckBox) findViewById(R.id.PwdCheck);
        loadProgressBar = (ProgressBar) findViewById(R.id.loadProgressBar);
        loadProgressBar.setVisibility(View.INVISIBLE);
        // The four buttons step through a fixed order, one → two → wifi → four. Each hides the
        // current layout, shows the next and retitles the screen; the fourth closes the screen.
        connectButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepOneLayout.setVisibility(View.GONE);
                stepTwoLayout.setVisibility(View.VISIBLE);
                titleView.setText(R.string.step1);
            }
        });
        connectButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepTwoLayout.setVisibility(View.GONE);
                wifiLayout.setVisibility(View.VISIBLE);
                titleView.setText(R.string.step2);
            }
        });
        connectButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiLayout.setVisibility(View.GONE);
                stepFourLayout.setVisibility(View.VISIBLE);
                titleView.setText(R.string.step3);
            }
        });
        connectButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        iotManager = new IoTManagerNative();
        // Initial state: Start enabled and opaque, Stop disabled and half transparent. The Start
        // and Stop listeners swap this pair each time they run.
        startButton.setAlpha(1.0f);
        stopButton.setAlpha(0.5f);
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off nothing is pre-filled: the SSID field and auth view keep their layout
        // text and securityType stays 0.
        if (wifiManager.isWifiEnabled())
        {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            this.ssid = wifiInfo.getSSID();
            int length = ssid.length();
            // getSSID wraps a name in double quotes, so they are stripped. For example, "HomeNet"
            // with quotes has length 9 and substring(1, 8) gives HomeNet, the form scan results
            // use.
            if (ssid.startsWith("\"") && ssid.endsWith("\""))
                ssid = ssid.substring(1, length - 1);

            ssidEdit.setText(ssid);
            Log.d("SmartConnection", "SSID = " + ssid);

            // Reads the last scan the system cached and starts no new one, so an empty or stale
            // list leaves authModeName null.
            List<ScanResult> scanList = wifiManager.getScanResults();

            int count = scanList.size();
            for (int i = 0; i < count; i++)
            {
                ScanResult scanResult = scanList.get(i);
                // Only entries for the connected network count; a network seen through several
                // access points can appear more than once.
                if (scanResult.SSID.equals(ssid))
                {
                    // The checks run from WEP down to plain open, and the first match wins.
                    // Example: [WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS] has both PSK markers, so it gets
                    // "WPA-PSK WPA2-PSK" and code 9. "WPA2-PSK" does not contain "WPA-PSK", so the
                    // two flags stay independent.
                    boolean hasWpa = scanResult.capabilities.contains("WPA-PSK");
                    boolean hasWpa2 = scanResult.capabilities.contains("WPA2-PSK");
                    boolean hasWpaEAP = scanResult.capabilities.contains("WPA-EAP");
                    boolean hasWpa2EAP = scanResult.capabilities.contains("WPA2-EAP");
                    // Any WEP marker maps to code 0, AUTH_OPEN, with the label OPEN-WEP.
                    if (scanResult.capabilities.contains("WEP"))
                    {
                        authModeName = "OPEN-WEP";
                        securityType = AUTH_OPEN;
                        break;
                    } else if (hasWpa && hasWpa2)
                    {
                        authModeName = "WPA-PSK WPA2-PSK";
                        securityType = AUTH_WPA_PSK_WPA2_PSK;
                        break;
                    } else if (hasWpa2)
                    {
                        authModeName = "WPA2-PSK";
                        securityType = AUTH_WPA2_PSK;
                        break;
                    } else if (hasWpa)
                    {
                        authModeName = "WPA-PSK";
                        securityType = AUTH_WPA_PSK;
                        break;
                    } else if (hasWpaEAP && hasWpa2EAP)
                    {
                        authModeName = "WPA-EAP WPA2-EAP";
                        securityType = AUTH_WPA_EAP_WPA2_EAP;
                        break;
                    } else if (hasWpa2EAP)
                    {
                        authModeName = "WPA2-EAP";
                        securityType = AUTH_WPA2_EAP;
                        break;
                    } else if (hasWpaEAP)
                    {
                        authModeName = "WPA-EAP";
                        securityType = AUTH_WPA_EAP;
                        break;
                    } else
                    {
                        authModeName = "OPEN";
                        securityType = AUTH_OPEN;
                    }
                }
            }
            // If nothing matched, authModeName is still null here: the log shows "null" and the
            // view is given null text.
            Log.d("SmartConnection", "Auth Mode = " + authModeName);
            authModeView.setText(authModeName);
        }
        pwdCheckBox.setOnCheckedChangeListener(passwordVisibilityListener);
        startButton.setOnClickListener(startClickListener);
        stopButton.setOnClickListener(stopClickListener);
        passwordEdit.requestFocus();
        applyLanguageImages(this);
    }

  
    
    /**
     * Reads SSID and password from the fields at press time, so an edited SSID is used;
     * securityType still comes from the scan in onCreate and is not worked out again for the
     * edited name.
     */
    View.OnClickListener        startClickListener         = new View.OnClickListener()
                                                           {
                                                               @Override
                                                               public void onClick(View v)
                                                               {
                                                                   String ssid = ssidEdit.getText().toString();
                                                                   String password = passwordEdit.getText().toString();

                                                                   // Reset before scheduling so progress restarts; with
                                                                   // a delay of 0 the first tick runs at once and shows
                                                                   // 1.
                                                                   elapsedSeconds = 0;
                                                                   progressTimer = new Timer();
                                                                   // ticks once a second; gives up after 120 ticks
                                                                   progressTimer.schedule(new TimerTask()
                                                                   {
                                                                       @Override
                                                                       public void run()
                                                                       {
                                                                           // Runs on the Timer's background thread. Tick 121 is
                                                                           // the first with elapsedSeconds above 120: progress
                                                                           // drops to 0 and the timer cancels itself.
                                                                           elapsedSeconds++;
                                                                           if (elapsedSeconds > 120)
                                                                           {
                                                                               progressBar
                                                                                       .setProgress(0);
                                                                               progressTimer.cancel();
                                                                               // With the screen in the background the timer only
                                                                               // stops here. StopSmartConnection then waits for
                                                                               // onDestroy, which still finds Stop enabled and
                                                                               // clicks it.
                                                                               if (resumed)
                                                                               {
                                                                                   // The Bundle int "type" = 1 marks the timeout;
                                                                                   // sending it through the Handler moves the button
                                                                                   // and dialog work onto the main thread.
                                                                                   Message msg = new Message();
                                                                                   Bundle data = new Bundle();
                                                                                   data.putInt("type", 1);
                                                                                   msg.setData(data);
                                                                                   messageHandler
                                                                                           .sendMessage(msg);
                                                                               }
                                                                           } else
                                                                           {
                                                                               progressBar
                                                                                       .setProgress(elapsedSeconds);
                                                                           }
                                                                       }
                                                                   }, 0, period);

                                                                   Log.d("SmartConnection",
                                                                           "Smart connection with : ssid = "
                                                                                   + ssid);

                                                                   // Called after the timer is scheduled, with the
                                                                   // security code chosen in onCreate.
                                                                   iotManager
                                                                           .StartSmartConnection(ssid,
                                                                                   password,
                                                                                   securityType);
                                                                   // Only Stop can be pressed while a session runs;
                                                                   // onDestroy uses Stop's enabled state to tell
                                                                   // whether a session is active.
                                                                   startButton.setEnabled(false);
                                                                   stopButton.setEnabled(true);
                                                                   startButton.setAlpha(0.5f);
                                                                   stopButton.setAlpha(1.0f);
                                                               }
                                                           };

    /**
     * Undoes Start: cancels the current timer, restores the button pair, ends the native session
     * and clears progress. Each caller runs it only after a Start, because it needs progressTimer
     * to be set.
     */
    View.OnClickListener        stopClickListener          = new View.OnClickListener()
                                                           {
                                                               @Override
                                                               public void onClick(View v)
                                                               {
                                                                   Log.d("SmartConnection",
                                                                           "Smart connection Stop ");

                                                                   progressTimer.cancel();
                                                                   startButton.setEnabled(true);
                                                                   stopButton.setEnabled(false);
                                                                   startButton.setAlpha(1.0f);
                                                                   stopButton.setAlpha(0.5f);
                                                                   iotManager
                                                                           .StopSmartConnection();
                                                                   progressBar.setProgress(0);
                                                               }
                                                           };

    /**
     * Created with the Activity on the main thread, so handleMessage runs there and may change
     * views and show dialogs.
     */
    Handler                     messageHandler             = new Handler()
                                                           {
                                                               @Override
                                                               public void handleMessage(
                                                                       Message msg)
                                                               {
                                                                   super.handleMessage(msg);
                                                                   // Type 1 is the timeout. Stop is clicked in code to
                                                                   // end the session and reset the buttons, and then a
                                                                   // dialog offers to go back.
                                                                   if (msg.getData().getInt("type") == 1)
                                                                   {
                                                                       stopButton
                                                                               .performClick();
                                                                       AlertDialog.Builder dialog = new AlertDialog.Builder(
                                                                               SmartConnection.this);
                                                                       dialog.setMessage( SmartConnection.this.getResources().getString(R.string.back_seach));
                                                                       dialog.setPositiveButton(SmartConnection.this.getResources().getString(R.string.ok),
                                                                               new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(
                                                                                        DialogInterface dialogInterface,
                                                                                        int which) {
                                                                                    // OK closes the screen and raises the static
                                                                                    // connectAcitivity.pendingSearch flag; Cancel only
                                                                                    // dismisses the dialog and leaves the stopped
                                                                                    // session on screen.
                                                                                    finish();
                                                                                    connectAcitivity.pendingSearch=true;
                                                                                       
                                                                                }});
                                                                       dialog.setNegativeButton(SmartConnection.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(
                                                                                DialogInterface dialogInterface,
                                                                                int which) {
                                                                            
                                                                        }
                                                                    });
                                                                       dialog.show();
                                                                   } else if (msg.getData().getInt("type") == 2)
                                                                   {
                                                                     
                                                                   }
                                                               }
                                                           };

    @Override
    protected void onResume()
    {
        // Paired with onStop: resumed covers the visible period in which the timeout may show its
        // dialog.
        resumed = true;
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Cleared after super.onStop, so a timeout from then on stops only the timer and posts no
        // dialog.
        resumed = false;
    }

    @Override
    protected void onDestroy()
    {
        // Leaving while smart connection runs takes the Stop path, so the timer and the IoT
        // session end with the screen.
        if (stopButton.isEnabled())
            stopButton.performClick();
        super.onDestroy();
    }
    
    /**
     * Picks artwork by locale language: a code ending in "zh" gets the sw images, and any other
     * code gets the en_sw ones. It reads the static layout and image fields, so it must run after
     * onCreate has assigned them.
     */
    public static void applyLanguageImages(Context context){
        Configuration config = context.getResources().getConfiguration();
        if(config.locale.getLanguage().endsWith("zh")){
            stepOneLayout.setBackgroundResource(R.mipmap.sw11);
            stepTwoLayout.setBackgroundResource(R.mipmap.sw21);
            wifiImage1.setImageResource(R.mipmap.sw31);
            wifiImage2.setImageResource(R.mipmap.sw32);
            stepFourLayout.setBackgroundResource(R.mipmap.sw41);
        } else {
            stepOneLayout.setBackgroundResource(R.mipmap.en_sw11);
            stepTwoLayout.setBackgroundResource(R.mipmap.en_sw21);
            wifiImage1.setImageResource(R.mipmap.en_sw31);
            wifiImage2.setImageResource(R.mipmap.en_sw32);
            stepFourLayout.setBackgroundResource(R.mipmap.en_sw41);
        }
    }
}
