/*
 * Runs one HTTP request on a worker thread and delivers the outcome as a broadcast. taskExecute
 * records the request URL, checks connectivity, fetches the body through getHttpResponseString,
 * has the HttpResponse parse and save it, and then broadcasts it. Each stage records its failure
 * in the inherited mTaskError and mTaskErrorMessage fields, and later network and parse stages run
 * only while mTaskError is still TaskError.NONE. The response object is shared with the caller,
 * who can also read it through getHttpResponse.
 */
package com.selroza.market.util.thread;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selroza.market.R;
import com.selroza.market.util.UtilConstants;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.network.http.HttpRequest;
import com.selroza.market.util.network.http.HttpResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTask extends AsyncTask{
	
	public HttpResponse getHttpResponse(){
		return mHttpResponse;
	}

	private HttpRequest mHttpRequest;
	
	private HttpResponse mHttpResponse;
	
	private Context mContext;
	
	public HttpTask(Context context,HttpRequest httpRequest,HttpResponse httpResponse){
		this.mContext = context;
		this.mHttpRequest = httpRequest;
		this.mHttpResponse = httpResponse;
	}

	@Override
	protected void taskExecute() {
		
		try {
			// The URL is stored before the network check, so even a failed response carries it; an
			// encoding failure is only printed and the task goes on.
			mHttpResponse.setRequestUrl(mHttpRequest.getFullUrl(mContext));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		// When offline, the error skips the fetch and parse stages, but the response is still
		// saved and broadcast with this error set.
		if(!SystemInfoUtil.isNetworkAvailable(mContext)){
			mTaskError = TaskError.NETWORK_NOT_OPEN;
			mTaskErrorMessage = mContext.getString(R.string.unavailable_network);
		}
		
		
		// Stays empty when the thread was interrupted, so parsing then sees an empty string.
		String response = "";
		if(mTaskError == TaskError.NONE){
			try{
				if (!Thread.interrupted()) {
					response = getHttpResponseString();
					
					Log.e("response", response+"$$");
					mHttpResponse.setResponseString(response);
				}
			}catch (IOException e){
				mTaskError = TaskError.SERVER_NO_RESPONSE;
				mTaskErrorMessage = mContext.getString(R.string.service_exception);
				e.printStackTrace();
			}
		}
		if(mTaskError == TaskError.NONE){
			try{
				if (!Thread.interrupted()) 
					mHttpResponse.parseResult(mHttpRequest.getBaseEntityClass(), response);
			}catch (Exception e){
				mTaskError = TaskError.SERVER_DATA_EXCEPTION;
				mTaskErrorMessage = mContext.getString(R.string.service_data_exception);
				e.printStackTrace();
			}
		}
		
		// The error state is copied onto the response before saving and broadcasting, so receivers
		// can tell success from failure.
		mHttpResponse.setTaskError(mTaskError);
		mHttpResponse.setTaskErrorMessage(mTaskErrorMessage);
		
		// Saving runs whatever the task error is; its failures are only printed and never stop the
		// broadcast.
		try{
			if(!Thread.interrupted()){
				mHttpResponse.saveDataToDB(mContext);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		
		sendBroadcast(mHttpResponse);
	}
	
	/**
	 * The response travels as an Intent extra under the full ACTION_HTTP_REQUEST action;
	 * BaseActivity listens for that action and casts the message object back to HttpResponse.
	 */
	private void sendBroadcast(HttpResponse httpResponse){
		if (!Thread.interrupted()) {
			Intent intent = new Intent(BroadcastManager.getFullAction(mContext, BroadcastManager.ACTION_HTTP_REQUEST));
			intent.putExtra(BroadcastManager.EXTRA_OBJECT, httpResponse);
			mContext.sendBroadcast(intent);
		}
	}
	
	private String getHttpResponseString() throws IOException {
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			String urlStr = getFullUrl();
			// POST requests send their parameters in the body, not in the URL
			if(mHttpRequest.getHttpMethod() == HttpRequest.HTTP_METHOD_POST){
				urlStr = mHttpRequest.getHostAddress()+mHttpRequest.getUrl();
			}
			
			Log.e("urlStr", urlStr+"");
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(UtilConstants.HTTP_CONNECT_TIMEOUT_INTERVAL);
			conn.setReadTimeout(UtilConstants.HTTP_READ_TIMEOUT_INTERVAL);
			// With redirects off, a 301 or 302 is not 200 and therefore ends up as an IOException
			// below.
			conn.setInstanceFollowRedirects(false);
			conn.setUseCaches(false);
			if(mHttpRequest.getHttpMethod() == HttpRequest.HTTP_METHOD_POST){
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			}
			// For POST, getParamsStr is written after connect as a UTF-8 form-encoded body.
			conn.connect();
			if(mHttpRequest.getHttpMethod() == HttpRequest.HTTP_METHOD_POST){
				OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
				os.write(mHttpRequest.getParamsStr());    
				os.flush();
				os.close();
			}
			// Any status but 200, for example 204 or 304, is reported as an IOException with no
			// message.
			if ( HttpURLConnection.HTTP_OK!= conn.getResponseCode()) 
				throw new IOException();
	
			is = conn.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "utf-8"));
			
			StringBuffer buffer = new StringBuffer();
			String line = "";
			// Each line gets "\n" appended, so a body "a\r\nb" becomes "a\nb\n": line endings are
			// normalised and a trailing newline is always added.
			while ((line = in.readLine()) != null){
				buffer.append(line).append("\n");
			}
			return buffer.toString();

		} finally {
			// Runs on success and on failure; a close error is only printed so it cannot hide the
			// original exception.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	private String getFullUrl() throws UnsupportedEncodingException{
		return mHttpRequest.getFullUrl(mContext);
	}
}
