package com.pritavo.mainController;

import android.net.Uri;
import android.os.Build;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {

	/**
	 * Only what the first read returns is kept, at most 102,400 bytes, so a longer body can be cut
	 * short. Any exception, including an empty body, returns "". Only the connect has a 10 s
	 * timeout.
	 */
	public static String httpGet(String url) {
		InputStream is = null;
		String result = "";
		try {
			URL url1 = new URL(url);
			HttpURLConnection connection=(HttpURLConnection)url1.openConnection();
			connection.setDoInput(true);    
		    connection.setConnectTimeout(10000);
		    connection.setRequestMethod("GET") ;
		    connection.setRequestProperty("accept", "*/*") ;
		    
			String location = connection.getRequestProperty("location");
			// getResponseCode already sends the request, so the connect() call after it has
			// nothing left to do.
			int code = connection.getResponseCode();
			connection.connect();
			is = connection.getInputStream();
		    byte[] re = new byte[1024*100];
		    int realen =is.read(re);
		    result = new String(re,0,realen);
		    connection.disconnect();
		    System.out.println(result);
		    
			is.close();
		}
		 
		catch (Exception e) {
			System.out.print("ee:"+e.getMessage());
		}
		return result;
	}
	
	
	
	/**
	 * The response is only printed and every exception is ignored, so the caller gets neither a
	 * result nor an error.
	 */
	public static void sendDeviceInfo(String url) {
		InputStream is = null;
		String rm = Build.MODEL +"-" + Build.VERSION.SDK +"-" + Build.VERSION.RELEASE;
		try {
			url+="?id="+Uri.encode(rm);
			URL url1 = new URL(url);
			HttpURLConnection connection=(HttpURLConnection)url1.openConnection();
			connection.setDoInput(true);    
		    connection.setConnectTimeout(10000);
		    connection.setRequestMethod("GET") ;
		    connection.setRequestProperty("accept", "*/*") ;
		    connection.connect();
			is = connection.getInputStream();
		    byte[] re = new byte[1024*100];
		    int realen =is.read(re);
		    String result = new String(re,0,realen);
		    System.out.println(result);
		    is.close();
		    connection.disconnect();
		}
		 
		catch (Exception e) {
			
		}
	}
}
