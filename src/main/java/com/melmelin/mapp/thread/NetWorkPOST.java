/*
 * Sends one HTTP POST on a worker thread and reports the outcome through a Handler. The body is
 * either a plain key=value string with no Content-Type set, or a multipart body when setFileDatas
 * supplied files. Callers create the thread with getInstance, optionally call setFileDatas, then
 * start it. run() encodes mParams through getBodyParamas, writes the body, reads a 200 or 201
 * reply line by line and posts one Message tagged with the dataType and dataId fixed at creation.
 */
package com.melmelin.mapp.thread;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melmelin.mapp.util.Log;
import com.melmelin.mapp.view.activity.BaseActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Worker thread that POSTs mParams as key=value pairs, or with files as multipart parts, and
 * reports to mHandler with what 0 (body), 1 (exception or error status) or 2 (empty body).
 */
public class NetWorkPOST extends Thread{
	
	public final static String TAG_JSONOBJ = "jsonObj";
	public final static String TAG_DATATYPE = "dataType";
	public final static String TAG_DATAID = "dataId";
	
	private String mJsonStr;
	private Handler mHandler;
	private JSONObject mJSONObject;
	private Uri mUri;
	private Map<String, Object> mParams;
	private int mDataType;
	private int mDataId;
	//UploadFils
	private TreeMap<String, ArrayList<String>> mDataMap;
	/**
	 * Each element is {name, byte[]}: element 0 is concatenated into the filename attribute, and
	 * element 1 must be a byte[] or the cast in run() throws ClassCastException.
	 */
	private ArrayList<Object[]> mFileBytesList;
	private String mFileArrayName;

	private NetWorkPOST(){}
	
	private NetWorkPOST(Handler handler,Uri uri,Map<String, Object> params,int dataType,int dataId){
		mHandler = handler;
		mUri = uri;
		mParams = params;
		mDataType = dataType;
		mDataId = dataId;
	}
	
	public Handler getHandler(){
		return mHandler;
	}
	
	public static NetWorkPOST getInstance(Handler handler,Uri uri,Map<String, Object> params,int dataType,int dataId){
		return new NetWorkPOST(handler, uri, params, dataType, dataId);
	}
	
	/**
	 * Joins mParams in map iteration order: a String value gives key=value and an ArrayList
	 * repeats the key, so {id:"7", tag:["a","b"]} gives id=7&tag=a&tag=b. Nothing is URL-encoded.
	 * Returns null only for null mParams; an empty map gives an empty string.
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
	
	/**
	 * Call before start(); run() reads the list once, and a null or empty list keeps the plain
	 * key=value body.
	 */
	public void setFileDatas(ArrayList<Object[]>datas, String fileArrayName){
		mFileArrayName = fileArrayName;
		mFileBytesList = datas;
	}

	public int getDataType(){
		return mDataType;
	}
	
	public int getDataId(){
		return mDataId;
	}
	
	public String getJsonStr(){
		return mJsonStr;
	}
	
	public void run(){
		StringBuilder jsonSB = new StringBuilder();
		HttpURLConnection httpURLConnection = null;  
		try {
			Log.d("JSON", "mUri="+mUri.toString());
			String bodyParamas = getBodyParamas();
			Log.d("JSON", "bodyParamas="+bodyParamas);
			
			//創建HttpURLConnection  
	        URL url = new URL(mUri.toString());  
	        httpURLConnection = (HttpURLConnection) url.openConnection(); 
	        //設置請求屬性  
	        httpURLConnection.setRequestMethod("POST");  
	        // getBytes() uses the platform default charset, UTF-8 on Android.
	        byte[] bodyParamasData = (bodyParamas!=null)?bodyParamas.getBytes():null;
	        httpURLConnection.setUseCaches(false);
	        httpURLConnection.setDefaultUseCaches (false);
	        httpURLConnection.setAllowUserInteraction(false);
	        httpURLConnection.setConnectTimeout(30*1000);//30 sec.
	        httpURLConnection.setReadTimeout (30*1000);//30 sec.

	        // 發送POST請求必須設置如下兩行  
	        httpURLConnection.setDoOutput(true);
	        httpURLConnection.setDoInput(true);
	        if(mFileBytesList!=null && mFileBytesList.size()>0){
	            String boundaryPrefix = "---------------------------" ;  
	            // Headers such as this must be set before getOutputStream() below, because opening
	            // the output stream connects, and a header changed after that throws
	            // IllegalStateException.
	            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundaryPrefix+"mapp_upload_datas");
	        }
	        // 獲取HttpURLConnection對象對應的輸出流  
	        OutputStream outputStream = httpURLConnection.getOutputStream();  
	        
	        // 寫入數據
	        if(bodyParamas!=null && (mFileBytesList==null || mFileBytesList.size()==0)){
	        	// Without files the form parameters are the whole body.
	        	outputStream.write(bodyParamasData);  
	        }
	        // With files, the parameter string is not written raw; instead it is re-sent as
	        // separate parts inside the multipart body.
	        if(mFileBytesList!=null && mFileBytesList.size()>0){
	    		// 創建要上傳的檔案的流
	        	DataOutputStream dos = new DataOutputStream(outputStream);
	            
	            // Each form parameter is written as a part of its own, and each file as the
	            // boundary line, a Content-Disposition line using mFileArrayName as the field name,
	            // a blank line, the raw bytes and a CRLF; one closing-boundary line ends the body.
	            if(bodyParamas!=null && bodyParamas.length()>0){
	            	// Splits the joined string back into pairs, each on its first = only:
	            	// "note=a=b" gives name note and value a=b, and a pair with no = gets an empty
	            	// value.
	            	for(String pair : bodyParamas.split("&")){
	            		String[] keyValue = pair.split("=", 2);
	            		dos.writeBytes("---------------------------"+"--"+"mapp_upload_datas"+"\r\n");
	            		dos.writeBytes("Content-Disposition: form-data; name=\""+keyValue[0]+"\"\r\n\r\n");
	            		dos.write((keyValue.length>1?keyValue[1]:"").getBytes());
	            		dos.writeBytes("\r\n");
	            	}
	            }
	            for(Object[] fileData : mFileBytesList){
		        	Object fileName = fileData[0];
		        	byte[] fileBytes = (byte[])fileData[1];
		        	
		            String boundaryPrefix = "---------------------------" ;
		            dos.writeBytes(boundaryPrefix+"--"+"mapp_upload_datas"+"\r\n");
		            dos.writeBytes("Content-Disposition: form-data; name=\""+mFileArrayName+"\"; filename=\""+fileName+"\"" + "\r\n");
		            dos.writeBytes("\r\n");
		            dos.write(fileBytes); 
		            dos.writeBytes("\r\n");
	            }
	            // 宣告檔案結束的换行字元
	            dos.write(("---------------------------"+"--"+"mapp_upload_datas"+"--"+"\r\n").getBytes());
	          //flash dos
	            dos.flush();
	            // Closing dos also closes outputStream, since DataOutputStream passes close()
	            // through to the stream it wraps.
	            dos.close();
	        }

	        // flash outputStream
	        outputStream.flush();
	        // getOutputStream() has already connected, so the connect() below does nothing, and
	        // getResponseCode() then waits for the reply.
	        outputStream.close();

	        //連接  
	        httpURLConnection.connect();  
	        //得到狀態碼  
	        int status = httpURLConnection.getResponseCode();  
	        Log.d("JSON", "status="+status);
	        //success 200, 201  
	        switch(status){
	        case 200:
	        case 201:
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));     
            	String line;
            	// readLine() drops each line ending and the loop adds \n, so a body of "a\r\nb"
            	// becomes "a\nb\n".
            	while ((line = reader.readLine()) != null)     
                {     
            		jsonSB.append(line + "\n");     
                }     
            	// mJsonStr stays null on every path except a 200 or 201 read.
            	mJsonStr = jsonSB.toString();
            	reader.close();
            	
//First, we could get json data
            	if(mJsonStr!=null && mJsonStr.length()>0){
                	Bundle setData = new Bundle();
                	setData.putString(TAG_JSONOBJ, mJsonStr);
                	
                	backMainThread(BaseActivity.GET_JSON_FINISHEHED, setData);
            	} else {
            		// A 200 or 201 with no body characters posts GET_JSON_NULL with only the two
            		// tags.
            		backMainThread(BaseActivity.GET_JSON_NULL, null);
            	}
				break;
			// Other statuses post GET_JSON_ERROE without reading the body.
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
			// Any IllegalArgumentException inside the try is reported the same way as the I/O
			// failures.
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
	 * Same hand-off as the GET worker: adds dataType and dataId to the Bundle, or to a fresh one
	 * when null, queues it on mHandler, then sets this worker's interrupt flag, which run() does
	 * not check.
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
