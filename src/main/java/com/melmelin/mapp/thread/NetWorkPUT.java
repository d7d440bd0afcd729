/*
 * Sends one HTTP PUT with mParams as a form-urlencoded body on a worker thread and reports the
 * outcome through a Handler. A caller builds it with getInstance and starts it. run() encodes the
 * parameters, sets the headers including the exact byte length, writes the body, reads a 200 or
 * 201 reply and posts one Message tagged with the dataType and dataId given at creation. The reply
 * text travels only in that message; no field keeps it.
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Worker thread that PUTs mParams form-urlencoded and reports to mHandler with what 0 (body), 1
 * (exception or error status) or 2 (empty body).
 */
public class NetWorkPUT extends Thread{
	
	public final static String TAG_JSONOBJ = "jsonObj";
	public final static String TAG_DATATYPE = "dataType";
	public final static String TAG_DATAID = "dataId";
	
	private Handler mHandler;
	private JSONObject mJSONObject;
	private Uri mUri;
	/**
	 * Values may be a String or an ArrayList<String>; getBodyParamas reads the map once when run()
	 * starts.
	 */
	private Map<String, Object> mParams;
	private int mDataType;
	private int mDataId;

	private NetWorkPUT(){}
	
	private NetWorkPUT(Handler handler,Uri uri,Map<String, Object> params,int dataType,int dataId){
		mHandler = handler;
		mUri = uri;
		mParams = params;
		mDataType = dataType;
		mDataId = dataId;
	}
	
	/**
	 * A new unstarted thread per call; each request needs its own instance.
	 */
	public static NetWorkPUT getInstance(Handler handler,Uri uri,Map<String, Object> params,int dataType,int dataId){
		return new NetWorkPUT(handler, uri, params, dataType, dataId);
	}

	/**
	 * Same join as the POST worker: {k:["1","2"], n:"x"} gives k=1&k=2&n=x for that iteration
	 * order. Nothing is URL-encoded here, so values must already be encoded for the
	 * form-urlencoded body; null mParams returns null.
	 */
	private String getBodyParamas(){
		if(mParams !=null){
			Iterator iter = mParams.entrySet().iterator();
			//迭代出map中所有的鍵(key)值對(entry) 
			StringBuilder paramsSB = new StringBuilder();
			while(iter.hasNext()){
				Map.Entry entry = (Map.Entry) iter.next();
				if(entry.getValue() instanceof String){
					paramsSB.append(entry.getKey()).append('=').append(entry.getValue());
				} else if (entry.getValue() instanceof ArrayList){
					Iterator subIter = ((ArrayList<String>)entry.getValue()).iterator();
					while(subIter.hasNext()){
						paramsSB.append(entry.getKey()).append('=').append((String)subIter.next());
						if(subIter.hasNext()) paramsSB.append('&');
					}
				}
				if(iter.hasNext()) paramsSB.append('&');
			}
			return paramsSB.toString();
		}
		return null;
	}
	
	public void run(){
		StringBuilder jsonSB = new StringBuilder();
		HttpURLConnection httpURLConnection = null;  
		try {

			// The body is encoded before connecting because its byte length is needed for the
			// Content-length header; null params send an empty body.
			String bodyParamas = getBodyParamas();
			byte[] bodyParamasData = (bodyParamas!=null)?bodyParamas.getBytes():new byte[0];
	        
	        //創建HttpURLConnection  
	        URL url = new URL(mUri.toString());  
	        httpURLConnection = (HttpURLConnection) url.openConnection(); 
	        //設置請求屬性  
	        httpURLConnection.setRequestMethod("PUT"); 
	        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        // The length is counted in bytes, not characters: "n=é" is 3 characters but 4 bytes in
	        // UTF-8.
	        httpURLConnection.setRequestProperty("Content-length", String.valueOf(bodyParamasData.length));  
	        httpURLConnection.setUseCaches(false);
	        httpURLConnection.setDefaultUseCaches (false);
	        httpURLConnection.setAllowUserInteraction(false);
	        httpURLConnection.setConnectTimeout(30*1000);//30sec.
	        httpURLConnection.setReadTimeout (30*1000);//30sec.

	        // 發送POST請求必須設置如下兩行  
	        httpURLConnection.setDoOutput(true);
	        // Both headers above must precede getOutputStream(), which connects; a header set
	        // afterwards throws IllegalStateException.
	        httpURLConnection.setDoInput(true);
	        // 獲取HttpURLConnection對象對應的輸出流  
	        OutputStream outputStream = httpURLConnection.getOutputStream();  
	        // 寫入數據
	        outputStream.write(bodyParamasData);  
	        // flash outputStream
	        outputStream.flush();  
	        // The connect() below does nothing because getOutputStream() already connected;
	        // getResponseCode() waits for the reply headers and returns 4xx or 5xx as numbers
	        // rather than throwing.
	        outputStream.close();

	        //連接  
	        httpURLConnection.connect();  
	        //得到狀態碼  
	        int status = httpURLConnection.getResponseCode();  
	        Log.i("JSON", "status="+status);
	        //success 200, 201  
	        switch(status){
	        case 200:
	        case 201:
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));     
            	String line;
            	// readLine() drops line endings and the loop adds \n, so any non-empty body ends
            	// with a newline.
            	while ((line = reader.readLine()) != null)     
                {     
            		jsonSB.append(line + "\n");     
                }     
            	String jsonStr = jsonSB.toString();
            	reader.close();
            	
//First, we could get json data
            	if(jsonStr!=null && jsonStr.length()>0){
                	Bundle setData = new Bundle();
                	setData.putString(TAG_JSONOBJ, jsonStr);
                	
                	backMainThread(BaseActivity.GET_JSON_FINISHEHED, setData);
            	} else {
            		// A 200 or 201 with an empty body posts GET_JSON_NULL with only the two tags.
            		backMainThread(BaseActivity.GET_JSON_NULL, null);
            	}
				break;
			// Any other status posts GET_JSON_ERROE, and the body is not read.
			default:
				showError();
				break;
	        }

		} catch (MalformedURLException e) {  
			Log.e("JSON", "MalformedURLException e = "+e.toString());
			showError();
		} catch (IOException e) {  
			Log.e("JSON", "IOException e = "+e.toString());
			showError();
		} catch (IllegalArgumentException e){
			Log.e("JSON", "Timeout, IllegalArgumentException e = "+e.toString());
			showError();
		} finally {
			// Disconnects on success and after each caught failure, once the message is queued.
			if(httpURLConnection != null) httpURLConnection.disconnect(); 
		}
	}
	
	/**
	 * Unlike the other workers' versions, logs nothing before posting.
	 */
	private void showError(){
		backMainThread(BaseActivity.GET_JSON_ERROE, null);
	}

	/**
	 * Adds dataType and dataId to the Bundle, or to a fresh one when null, and queues it on
	 * mHandler for the handler's thread. It then sets this worker's interrupt flag, which run()
	 * does not check.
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
