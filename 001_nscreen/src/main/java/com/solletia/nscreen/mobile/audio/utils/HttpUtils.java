/*
 * Runs HTTP GET requests on the caller's thread and passes each response body, or ERROR_STR on
 * failure, to a single listener together with the caller's request tag. Each call builds its own
 * client with 25-second connect and read timeouts and shuts it down at the end. For
 * REQUEST_TAG_FILES the URL is remembered, and a result is delivered only if its URL still matches
 * the last one remembered.
 */
package com.solletia.nscreen.mobile.audio.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class HttpUtils {
	public static final int REQUEST_TAG_STATE = 0X5001;
	public static final int REQUEST_TAG_FOLDER = 0X5002;
	public static final int REQUEST_TAG_FILES = 0X5003;
	/**
	 * Sent in place of the body on any failure, so a listener tells errors apart by comparing
	 * against this value.
	 */
	public static final String ERROR_STR = "request_error";
	private Context mContext;
	public final String TAG = "HttpUtils";
	/**
	 * Updated only by file-list requests; it decides whether a finished file-list response is
	 * delivered.
	 */
	private String lastRequestURL;
	public HttpUtils(Context context) {
		this.mContext = context;
		lastRequestURL = "";
	}

	// 返回网络请求结果的listener
	public interface HttpResultListener {
		void HttpResult(int requestTag, String jsonStr);
	}

	private HttpResultListener mHttpResultListener;

	public void setHttpResultListener(HttpResultListener l) {
		mHttpResultListener = l;
	}

	// 根据tag和url来获取远程数据
	public void getRemoteData(int requestTag, String requestUrl) {
		final HttpGet httpGet;
		String result = null;
		if(requestTag == REQUEST_TAG_FILES){
			lastRequestURL = requestUrl;
		}
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
		try {
			defaultHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 25000);
			defaultHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 25000);
			httpGet = new HttpGet(requestUrl);
			HttpResponse response = defaultHttpClient.execute(httpGet);
			// With a null response the result stays null, and the listener receives null rather
			// than ERROR_STR.
			if (response != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				// Only 2xx codes go on: a 404, for example, sends ERROR_STR and returns, with the
				// finally block still shutting the client down.
				if (statusCode < 200 || statusCode >= 300) {
					returnErrorInfo(requestTag, ERROR_STR);
					return;
				}
				result = inputStream2String(response.getEntity().getContent());
			}
			if(requestTag == REQUEST_TAG_FILES){
				// If file-list request A is still running when request B sets lastRequestURL to B,
				// A's response is dropped and only B's reaches the listener.
				if("".equals(lastRequestURL) || requestUrl.equals(lastRequestURL)){
					if (mHttpResultListener != null) {
						mHttpResultListener.HttpResult(requestTag, result);
						Log.d(TAG, "yh result url = "+requestUrl);
					}
				}
			}else{
				if (mHttpResultListener != null) {
					mHttpResultListener.HttpResult(requestTag, result);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			returnErrorInfo(requestTag, ERROR_STR);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			returnErrorInfo(requestTag, ERROR_STR);
		} catch (Exception e) {
			e.printStackTrace();
			returnErrorInfo(requestTag, ERROR_STR);
		} finally {
			defaultHttpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Does nothing when no listener is set.
	 */
	private void returnErrorInfo(int requestTag, String errorInfo) {
		if (mHttpResultListener != null) {
			mHttpResultListener.HttpResult(requestTag, errorInfo);
		}
	}

	/**
	 * 将InputStream转换成String
	 * 
	 * @param in
	 *            InputStream
	 * @return String
	 * 
	 */
	private String inputStream2String(InputStream in) {
		// Uses the default charset and drops line breaks. On a read error an IllegalStateException
		// is thrown.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder strBuilder = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				strBuilder.append(line);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return strBuilder.toString();
	}
}
