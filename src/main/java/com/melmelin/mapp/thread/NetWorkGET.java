/*
 * Performs one HTTP GET on a worker thread and hands the result back through a Handler. A caller
 * builds an instance with getInstance, may call setSessionId, then starts it. run() reads the
 * whole body when the status is 200 or 201 and posts a Message whose what is a BaseActivity status
 * code. The Message's Bundle carries the body under TAG_JSONOBJ plus the dataType and dataId given
 * at creation, so one handler can tell which request answered.
 */
package com.melmelin.mapp.thread;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONObject;

public class NetWorkGET extends Thread{
	public final static String TAG_JSONOBJ = "jsonObj";
	public final static String TAG_DATATYPE = "dataType";
	public final static String TAG_DATAID = "dataId";
	
	private String mJsonStr;
	private Handler mHandler;
	private static JSONObject mJSONObject;
	private Uri mUri;
	private int mDataType;
	private int mDataId;
	/**
	 * Read once by run(), so set it before start(); a non-empty value goes out as a PHPSESSID
	 * cookie, while null or empty sends no cookie.
	 */
	private String mSessionId;
	
	private NetWorkGET(){}
	
	private NetWorkGET(Handler handler,Uri uri,int dataType,int dataId){
		mHandler = handler;
		mUri = uri;
		mDataType = dataType;
		mDataId = dataId;
	}
	
	/**
	 * Each call returns a new, unstarted thread; a Thread can be started only once, so every
	 * request needs its own instance.
	 */
	public static NetWorkGET getInstance(Handler handler,Uri uri,int dataType,int dataId){
		return new NetWorkGET(handler, uri, dataType, dataId);
	}

	public int getDataId(){
		return mDataId;
	}
	
	public int getDataType(){
		return mDataType;
	}
	
	public String getJsonStr(){
		return mJsonStr;
	}
	
	public void setSessionId(String sessionId){
		mSessionId = sessionId;
	}
	
	public void run(){
		StringBuilder jsonSB = new StringBuilder();
		HttpURLConnection httpURLConnection = null;  
		try {
			// A null mUri throws NullPointerException here, which no catch clause below handles,
			// so no message is posted.
			Log.d("JSON", "mUri="+mUri.toString());
			//創建HttpURLConnection  
	        URL url = new URL(mUri.toString());  
	        httpURLConnection = (HttpURLConnection) url.openConnection(); 
	        //設置請求屬性  
	        httpURLConnection.setRequestMethod("GET");
	        httpURLConnection.setUseCaches(false);
	        httpURLConnection.setDefaultUseCaches (false);
	        httpURLConnection.setAllowUserInteraction(false);
	        // A stall past either 30 000 ms limit raises SocketTimeoutException, an IOException,
	        // which ends in the error message.
	        httpURLConnection.setConnectTimeout(30 * 1000);//30sec.
	        httpURLConnection.setReadTimeout (30 * 1000);//30sec.
	        httpURLConnection.setRequestProperty("Content-length", "0");  
	        
	        // Logs *** for a non-empty id so the session value stays out of the log; null or empty
	        // is logged as it is.
	        Log.d("json", "mSessionId="+((mSessionId!=null && mSessionId.length()>0)?"***":mSessionId));
	        if(mSessionId!=null && mSessionId.length()>0){
	        	httpURLConnection.setRequestProperty("cookie", "PHPSESSID="+mSessionId+";");
	        }
	        
	        //連接  
	        httpURLConnection.connect();  
	        //得到狀態碼  
	        int status = httpURLConnection.getResponseCode();  
	        // getResponseCode() has already sent the request and waited for the headers; a 4xx or
	        // 5xx comes back as a number rather than an exception, so it reaches the default
	        // branch.
	        Log.d("json", "httpURLConnection="+httpURLConnection);
	        Log.d("json", "status="+status);
	        //success 200, 201  
	        switch(status){
	        case 200:
	        case 201:
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));     
            	
    			// The body is decoded with the platform default charset, UTF-8 on Android, because
    			// InputStreamReader is given none.
    			StringBuffer strBuffer = new StringBuffer();
    	        char[] chrTmp = new char[1024];
    	        int charsRead;
    	        // Reads in 1024-char chunks and appends only the charsRead chars actually read, so
    	        // line breaks in the body stay as sent.
    	        while((charsRead = reader.read(chrTmp))!=-1) {
    	        	strBuffer.append(chrTmp, 0, charsRead);
    	        }
    	        mJsonStr = strBuffer.toString();
            	reader.close();
            	
//First, we could get json data
            	if(mJsonStr!=null && mJsonStr.length()>0){
                	Bundle setData = new Bundle();
                	setData.putString(TAG_JSONOBJ, mJsonStr);
                	
                	backMainThread(BaseActivity.GET_JSON_FINISHEHED, setData);
            	} else {
            		// A 200 or 201 whose body has zero characters lands here, and its Bundle holds
            		// only the two tags.
            		backMainThread(BaseActivity.GET_JSON_NULL, null);
            	}
				break;
			// Any other status, such as 204 or 404, is reported as GET_JSON_ERROE and the body is
			// never read.
			default:
				showError();
				break;
	        }

		} catch (MalformedURLException e) {  
			Log.e("JSON", "MalformedURLException e = "+e.toString());
			showError();
		} catch (ProtocolException e) {  
			Log.e("JSON", "ProtocolException e = "+e.toString());
			showError();
		} catch (IOException e) {  
			Log.e("JSON", "IOException e = "+e.toString());
			showError();
		} catch (IllegalArgumentException e){
			Log.e("JSON", "Timeout, IllegalArgumentException e = "+e.toString());
			showError();
		} finally {
			if(httpURLConnection != null) httpURLConnection.disconnect(); 
		}
	}
	
	private void showError(){
		Log.d("JSON", "showError start");
		backMainThread(BaseActivity.GET_JSON_ERROE, null);
	}
	
	/**
	 * Adds dataType and dataId to the given Bundle, or to a fresh one when null, and queues the
	 * Message on mHandler so the handler runs it later on its own thread. It then sets this
	 * worker's interrupt flag, which run() never checks; the finally block still disconnects.
	 */
	private void backMainThread(int status, Bundle setData){
		if(setData==null) setData = new Bundle();
		
	   	Message msg = new Message();
	   	msg.what = status;
		setData.putInt(TAG_DATATYPE, mDataType);
		setData.putInt(TAG_DATAID, mDataId);
		msg.setData(setData);
		mHandler.sendMessage(msg);
        //Interrupt current thread
        currentThread().interrupt();
	}
}
