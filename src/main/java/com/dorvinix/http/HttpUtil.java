/*
 * Sends blocking HTTP GET and form-encoded POST requests through Apache HttpClient and returns the
 * response body as a UTF-8 string. Each call creates its own DefaultHttpClient. Any status other
 * than 200 gives null instead of an exception, while network and protocol failures still throw
 * IOException or ClientProtocolException. isNotHttp then checks a returned body and treats null,
 * or a body equal to one of three status-code strings, as a failed result.
 */
package com.dorvinix.http;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	/**
	 * 
	 * get方式
	 * @param url
	 *            路径地址
	 * @return 返回的json数据
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String doGet(String url)
			throws ClientProtocolException, IOException {
		HttpGet request = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = httpClient.execute(request);
		// 获取访问的状态码
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_OK) {
			return EntityUtils.toString(response.getEntity(), "utf-8");
		}
		// A non-200 response such as 404 returns null, and its body is not read.
		return null;
	}

	/**
	 * 
	 * post方式
	 * @param url
	 *            路径地址
	 * @return 返回json数据
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String doPost(String url, List<NameValuePair> nvp) throws ClientProtocolException, IOException {
		HttpPost request = new HttpPost(url);
		HttpClient httpClient = new DefaultHttpClient();
		// Encodes the pairs as an application/x-www-form-urlencoded body in UTF-8, for example
		// a=1&b=x.
		request.setEntity(new UrlEncodedFormEntity(nvp, "utf-8"));
		HttpResponse response = httpClient.execute(request);
		// 获取访问的状态码
		int status = response.getStatusLine().getStatusCode();
		Log.i("HttpStatusCode", status + "");
		if (status == HttpStatus.SC_OK) {
			return EntityUtils.toString(response.getEntity(), "utf-8");
		}
		return null;
	}
	/**
	 * 验证输出值的方法
	 * */
	public static  boolean isNotHttp(String result){
		return result!=null&&!"404".equals(result)&&!"500".equals(result)&&!"505".equals(result);
	}
}
