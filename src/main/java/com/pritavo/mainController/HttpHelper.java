/*
 * Sends blocking HTTP GET requests with a 10-second connect timeout and catches every exception.
 * httpGet returns the response text. sendDeviceInfo reports the phone's model, SDK level and
 * release as an id query parameter, and it prints the reply but does not return it. Android
 * rejects network calls on the main thread, so callers need a background thread.
 */
package com.pritavo.mainController;

import android.net.Uri;
import android.os.Build;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

	/**
	 * Returns "" when any step throws. The text comes from one read into a 100 KiB buffer and is
	 * decoded with the platform default charset.
	 */
	public static String httpGet(String url) {
		InputStream is = null;
		String result = "";
		try {
			URL requestUrl = new URL(url);
			HttpURLConnection connection=(HttpURLConnection)requestUrl.openConnection();
			connection.setDoInput(true);    
		    connection.setConnectTimeout(10000);
		    connection.setRequestMethod("GET") ;
		    connection.setRequestProperty("accept", "*/*") ;
		    
			connection.getResponseCode();
			connection.connect();
			is = connection.getInputStream();
		    byte[] buffer = new byte[1024*100];
		    int length =is.read(buffer);
		    result = new String(buffer,0,length);
		    connection.disconnect();
		    System.out.println(result);
		    
			is.close();
		}
		 
		catch (Exception e) {
			System.out.print("ee:"+e.getMessage());
		}
		return result;
	}
	
	
	
	public static void sendDeviceInfo(String url) {
		InputStream is = null;
		String deviceInfo = Build.MODEL +"-" + Build.VERSION.SDK +"-" + Build.VERSION.RELEASE;
		try {
			// Uri.encode escapes the id value, so a space in the model name becomes %20.
			url+="?id="+Uri.encode(deviceInfo);
			URL requestUrl = new URL(url);
			HttpURLConnection connection=(HttpURLConnection)requestUrl.openConnection();
			connection.setDoInput(true);    
		    connection.setConnectTimeout(10000);
		    connection.setRequestMethod("GET") ;
		    connection.setRequestProperty("accept", "*/*") ;
		    connection.connect();
			is = connection.getInputStream();
		    byte[] buffer = new byte[1024*100];
		    int length =is.read(buffer);
		    System.out.println(new String(buffer,0,length));
		    is.close();
		    connection.disconnect();
		}
		 
		catch (Exception e) {
			
		}
	}
}
