/*
 * Lets the user pick a Wi-Fi network from the device's scan results, set its encryption type and
 * key, and send those settings as an HTTP POST to port 80 of the current DHCP gateway. The scan
 * button builds a dialog from the stored scan list. Choosing an entry fills the SSID field and
 * sets the encryption spinner from the network's capability flags. The send button checks the
 * fields, builds the form body and the raw request text, and saves it to a file in app storage; a
 * background thread then streams that file to the gateway. The scanDialog field is shared between
 * the listener that creates the dialog and the listeners that dismiss it.
 */
package com.pritavo.mainController;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.pritavo.sosciup.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class setWifiActivity extends Activity{
	private Button scanButton = null;
	private EditText ssidInput = null;
	private Spinner  encryptionSpinner = null;
	private EditText passwordInput = null;
	private Button   showPasswordButton = null;
	private EditText outputText = null;
	// true while the password is shown as plain text
	private boolean  passwordVisible = false;
	/**
	 * Refreshed on every send from WifiManager; being static, it is shared by all instances of the
	 * activity.
	 */
	private static DhcpInfo dhcpInfo;
	/**
	 * Set to this activity in onCreate and used for dialogs, adapters and toasts.
	 */
	Context context;
	/**
	 * Created anew on each scan tap; the item and exit listeners dismiss whichever dialog was last
	 * assigned here.
	 */
	Dialog scanDialog;
	
	// Streams the saved request file to port 80 of the given host.
	public class ConfigSenderThread extends Thread{
		private String host = "";
		private String filePath = "";
		
		public ConfigSenderThread(String host, String filePath){
			this.host = host;
			this.filePath = filePath;
		}
		
		@Override
		public void run(){
			// Runs off the UI thread because Android rejects socket I/O on the main thread.
			try{
				Socket sock = new Socket(host,80);
				InputStream in = new FileInputStream(filePath);
				OutputStream out = sock.getOutputStream();
				
				// Copies the file in chunks of up to 80 bytes until read returns -1, writing only
				// the bytes actually read.
				byte[] buffer = new byte[80];
				int readcount = 0;
				while((readcount = in.read(buffer)) != -1){
					out.write(buffer,0,readcount);
				}
				out.flush();
				in.close();
				sock.close();	
			}
			catch(Exception e){
				// Any failure, such as an unreachable host or a missing file, is only printed; the
				// activity gets no report.
				e.printStackTrace();
			}
		}
	}
	
	// Writes the request to sendtxt.txt on external storage and returns the file path.
	public static String writeConfigFile(String str){
		// Public entry that targets the external storage root; the send button uses the private
		// overload with the app's files folder instead.
		return writeConfigFile(str, Environment.getExternalStorageDirectory());
	}
	
	// Writes the request to sendtxt.txt in the given folder and returns the file path.
	private static String writeConfigFile(String str, File dir){
		// The file name is fixed, so each call overwrites the previous request.
		String filePath = dir.getPath()+"/sendtxt.txt";
		
		File file = new File(filePath);
		
		// Creation errors are printed and ignored; the FileWriter below still tries to open the
		// path.
		if(!file.exists()){
			try {
				file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		try {
			FileWriter fw = new FileWriter(filePath);
			fw.write(str);
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			out.writeShort(2);
			out.writeUTF("");
			
			fw.flush();
			fw.close();
			out.close();
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// The path is returned even when writing failed, so callers cannot tell whether the file
		// holds the request.
		return filePath;
	}
    
    /**
     * Builds the dialog content from WifiManager's current scan results. The code never starts a
     * scan itself, so just after enabling Wi-Fi the list may be empty or stale. Each row keeps the
     * SSID and the capabilities text; only the SSID is shown.
     */
    private View createWifiListView(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.activity_dialog, null);
		ListView listview = (ListView)v.findViewById(R.id.list);
		WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
		// Turns Wi-Fi on without waiting for it, so this call's results may come from before it
		// was enabled.
		if(!wifi.isWifiEnabled()){
			wifi.setWifiEnabled(true);
		}
		
		List<ScanResult> results = wifi.getScanResults();
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		for(ScanResult r:results){
			Map<String , Object> map = new HashMap<String, Object>();
			map.put("ssid",r.SSID);
			map.put("capabilities",r.capabilities);
			list.add(map);
		}
		
		ListAdapter adapter = new SimpleAdapter(context,list,R.layout.dialog_list,new String[]{"ssid"},new int[]{R.id.ssid});
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
				// Picks the spinner index by matching capability tags. The single-protocol checks
				// require the other protocol's tag to be absent, so a network with both falls
				// through to the combined checks. For example,
				// "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" fails the first and third tests and matches
				// the fifth, giving 8. The capabilities text is uppercased first.
				ssidInput.setText(map.get("ssid").toString());
				
				String  capabilities = map.get("capabilities").toString().toUpperCase();
				
				int encryptionIndex = 0;
				if (capabilities.indexOf("[WPA-PSK-CCMP]") != -1 && capabilities.indexOf("[WPA2-PSK-CCMP]") == -1) {
					encryptionIndex = 4; // WPA/CCMP
				}
				else if (capabilities.indexOf("[WPA-PSK-TKIP]") != -1 && capabilities.indexOf("[WPA2-PSK-TKIP]") == -1) {
					encryptionIndex = 3; // WPA/TKIP
				}
				else if (capabilities.indexOf("[WPA2-PSK-CCMP]") != -1 && capabilities.indexOf("[WPA-PSK-CCMP]") == -1) {
					encryptionIndex = 6; // WPA2/CCMP
				}
				else if (capabilities.indexOf("[WPA2-PSK-TKIP]") != -1 && capabilities.indexOf("[WPA-PSK-TKIP]") == -1) {
					encryptionIndex = 5; // WPA2/TKIP
				}
				else if (capabilities.indexOf("[WPA-PSK-CCMP][WPA2-PSK-CCMP]") != -1) {
					encryptionIndex = 8; // WPA/WPA2/CCMP
				}
				else if (capabilities.indexOf("[WPA-PSK-TKIP][WPA2-PSK-TKIP]") != -1) {
					 encryptionIndex = 7; // WPA/WPA2/TKIP
				}
				else if (capabilities.indexOf("[WEP]") != -1) {
					 encryptionIndex = 1;// WEP
				}
	
				// Index 0 means no tag matched, so the user is told to choose the type by hand;
				// otherwise an old message is cleared.
				if (encryptionIndex == 0) {
					outputText.setText("\u6682\u65f6\u4e0d\u652f\u6301\u8fd9\u79cd\u52a0\u5bc6\u65b9\u5f0f'" + capabilities
							+ "\u8bf7\u786e\u5b9e\u540e\u624b\u52a8\u9009\u62e9.");
				} else {
					outputText.setText("");
				}
				// Passing false selects the item without the selection animation.
				encryptionSpinner.setSelection(encryptionIndex, false);
				scanDialog.dismiss();
			}
		});
		
		Button exit = (Button)v.findViewById(R.id.butexit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scanDialog.dismiss();
			}
		});
		
		return v;
	}
    
    private class ScanClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {  		
    		// Cannot be closed by touching outside it; only a list pick, the exit button or a
    		// cancel closes it.
    		scanDialog = new Dialog(context);
    		scanDialog.setTitle("");
    		scanDialog.setCanceledOnTouchOutside(false);
    		scanDialog.setContentView(createWifiListView());
      	    // Cancelling the dialog, for example with the back key, closes the whole activity, not
      	    // just the dialog.
      	    scanDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					finish();
				}
      	    });
      	    scanDialog.show();
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	super.setContentView(R.layout.setwifi_main);
    	scanButton = (Button) findViewById(R.id.butscan);
    	scanButton.setOnClickListener(new ScanClickListener());
    	
    	ssidInput = (EditText) super.findViewById(R.id.ssid);
    	encryptionSpinner = (Spinner) super.findViewById(R.id.wps);
    	passwordInput = (EditText) super.findViewById(R.id.pwd);
    	Button sendButton =(Button) super.findViewById(R.id.but_psot);
    	Button returnBut= (Button) super.findViewById(R.id.setwifi_return);
    	outputText = (EditText) super.findViewById(R.id.show);
    	
    	showPasswordButton = (Button) findViewById(R.id.showpwd);
    	context = this;
    	showPasswordButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Log.d("test", "mbDisplayFlg = " + passwordVisible);
    			// The flag starts false, so the first tap shows the key as plain text with the
    			// showkey image; each tap after that switches back and forth.
    			if(!passwordVisible)
    			{
    				showPasswordButton.setBackgroundResource(R.drawable.showkey);
    				passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    			}
    			else
    			{
    				showPasswordButton.setBackgroundResource(R.drawable.hintkey);
    				passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    			}
    			passwordVisible = !passwordVisible;
    			passwordInput.postInvalidate();
    		}
    	});
    	
    	returnBut.setOnClickListener(new View.OnClickListener() {
			@Override
    		public void onClick(View v) {
    			finish();
    		}
    	});
    	
    	sendButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			String wifiName = ssidInput.getText().toString().trim();
    			// The spinner label is lowercased with slashes removed; for example, a label of
    			// "WPA2/CCMP" becomes "wpa2ccmp".
    			String encryptionWay =encryptionSpinner.getSelectedItem().toString().trim().toLowerCase();
    			encryptionWay = encryptionWay.replace("/", "");
    			String secretKey = passwordInput.getText().toString().trim();
    			// The SSID is checked first, then the key, so the key check runs only when an SSID
    			// was given.
    			if(wifiName == null || wifiName.equals("")){
    				Toast.makeText(context, getResources().getString(R.string.choose_net) + wifiName, Toast.LENGTH_SHORT).show();
    			}
    			else if(secretKey == null || secretKey.equals("")){
    				Toast.makeText(context, getResources().getString(R.string.input_key) + secretKey, Toast.LENGTH_SHORT).show();
    			}
    			else{
    				WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    				dhcpInfo = wifiManager.getDhcpInfo();
    				int gateway = dhcpInfo.gateway;
    				String gatewayIp = "";
    				if (gateway!= 0) gatewayIp = ((gateway & 0xff) + "." +((gateway >> 8) & 0xff)+ "." + ((gateway >> 16) & 0xff)+"." + ((gateway >> 24 ) & 0xff));

    				// Uri.encode percent-escapes the SSID and key, so commas or ampersands in them
    				// cannot split the wifi_conf value or the form fields.
    				String content = "netmode=2&dhcpd=0&wifi_conf=" + Uri.encode(wifiName) + "," +encryptionWay +
    						"," + Uri.encode(secretKey) + "&dhcpc=1&net_commit=1&reconn=1";
    				// Counting chars equals counting bytes here because the encoded body is plain
    				// ASCII.
    				String contentLength = String.valueOf(content.length());
    				
    				String request = "POST /goform/ser2netconfigAT HTTP/1.1" + "\r\n" +
    									"Host: " +gatewayIp +"\r\n" +
    									"Connection: keep-alive" + "\r\n" +
    									"Authorization: Basic YWRtaW46YWRtaW4=" + "\r\n" +
    									"Content-Length: " + contentLength +"\r\n\r\n" +
    									content + "\r\n\r\n";
    				// The request is written to the app's files folder and not to external
    				// storage, which the one-argument overload would use.
    				String storagePath = writeConfigFile(request, getFilesDir());
    				// send the saved request to the gateway
    				new ConfigSenderThread(gatewayIp,storagePath).start();

    				// This success toast appears as soon as the thread starts, before the gateway
    				// has received anything.
    				Toast.makeText(context, getResources().getString(R.string.setting_ok), Toast.LENGTH_SHORT).show();
    				ssidInput.setText("");
    				passwordInput.setText("");
    				// Shows the exact request text that was saved and sent.
    				outputText.setText(request);
    			}	
    		}
    	});
    }
    
    @Override
	protected void onDestroy() {
		Log.e("com/pritavo/setwifi", "+ ON Destroy +");
		super.onDestroy();
	}


	@Override
	protected void onPause() {
		Log.e("com/pritavo/setwifi", "+ ON Pause +");
		super.onPause();
	}


	@Override
	protected void onResume() {
		Log.e("com/pritavo/setwifi", "+ ON Resume +");
		super.onResume();
	}
	 	  @Override
	    
	    public boolean onTouchEvent(MotionEvent event) {
			  System.out.println("-----------com.pritavo.setwifi--touch");
	        // Hides the soft keyboard when a touch reaches the activity itself, that is, when no
	        // child view consumed it.
	        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        View focus = getCurrentFocus();
	        if (focus != null) {
	            manager.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
	                    InputMethodManager.HIDE_NOT_ALWAYS);
	        }

	        return super.onTouchEvent(event);
	 	  }
}
