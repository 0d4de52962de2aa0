package com.solletia.nscreen.mobile.market.request;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次HTTP请求：子类给出地址、方法和表单参数，excute()在调用线程上同步发送，
 * 响应正文（UTF-8）由getResponse()取得
 */
public abstract class HttpRequest {

	private HttpRequestBase mRequest;
	private String mResponse;

	/** 完整的请求地址 */
	public abstract String getPath();

	/** "GET" 或 "POST" */
	public abstract String getMethod();

	/** POST 的表单参数 */
	public abstract HashMap<String, String> getData();

	/**
	 * 按getMethod()建立的请求对象，首次调用时创建，excute()发送的就是它
	 */
	protected HttpRequestBase getRequest() {
		if (mRequest == null) {
			if ("POST".equalsIgnoreCase(getMethod())) {
				mRequest = new HttpPost(getPath());
			} else {
				mRequest = new HttpGet(getPath());
			}
		}
		return mRequest;
	}

	protected List<NameValuePair> toList(HashMap<String, String> data) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (data != null) {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		return list;
	}

	/**
	 * 发送请求并读取响应正文；IO错误或非2xx状态抛出异常。
	 * 代理取自系统属性 http.proxyHost/http.proxyPort；市场接口都是 http 地址。
	 */
	protected void excute() throws Exception {
		CloseableHttpClient client = HttpClients.custom().useSystemProperties()
				.setConnectionManager(new BasicHttpClientConnectionManager(
						RegistryBuilder.<ConnectionSocketFactory> create()
								.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
		try {
			CloseableHttpResponse response = client.execute(getRequest());
			try {
				int status = response.getStatusLine().getStatusCode();
				if (status < 200 || status >= 300) {
					throw new IOException("HTTP " + status + " for " + getPath());
				}
				mResponse = response.getEntity() == null ? null
						: EntityUtils.toString(response.getEntity(), "UTF-8");
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
	}

	/** 响应正文，请求完成前为null */
	public Object getResponse() {
		return mResponse;
	}

	/** 释放连接与响应内容 */
	public void releaseResources() {
		if (mRequest != null) {
			mRequest.releaseConnection();
		}
		mResponse = null;
	}
}
