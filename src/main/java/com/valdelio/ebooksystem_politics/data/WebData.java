/*
 * Sends HTTP requests with Apache HttpClient, creating a new DefaultHttpClient for each call.
 * Results come back as strings or as AppVersionInfo and AppFeedbackResponse objects parsed by
 * Gson. httpGet and the first httpPost attach a uuid cookie from DeviceUtil.getDeviceID. The
 * header-based httpPost overloads send caller-supplied headers instead, and the last of them
 * decrypts the body with a supplied Cipher. crawl supplies the JSON for getLatestVersion. Network
 * exceptions are caught and logged, so failures mostly come back as an empty string, while the
 * header overloads return null for a null or empty URL.
 */
package com.valdelio.ebooksystem_politics.data;

import android.util.Log;

import com.valdelio.ebooksystem_politics.app.AppFeedbackResponse;
import com.valdelio.ebooksystem_politics.app.AppVersionInfo;
import com.valdelio.ebooksystem_politics.utils.DeviceUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/*
 * 使用apache org.apache.http.client连接网络，获取结果
 */
public class WebData {

	private static final String TAG = "WebData"; // 日志的Tag

	public AppVersionInfo getLatestVersion(String urlStr) {
		AppVersionInfo ver = new AppVersionInfo();
		String jsonStr = crawl(urlStr);
		Gson gson = new Gson();
		// Whenever crawl fails, jsonStr is "", and Gson returns null for it. Malformed JSON throws
		// JsonSyntaxException out of this method.
		ver = gson.fromJson(jsonStr, AppVersionInfo.class);
		return ver;
	}

	public AppFeedbackResponse postFeedback(String urlStr,
			List<NameValuePair> params) {
		AppFeedbackResponse feedbackResponse = new AppFeedbackResponse();
		HttpPost httpRequest = new HttpPost(urlStr);
		String result = "";
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// Only a 200 body is kept. Other statuses are logged and leave result as "".
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(httpResponse.getEntity());
			} else {
				Log.e(TAG, "Error Response"
						+ httpResponse.getStatusLine().toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "postFeedback() error: " + e.getMessage());
		}
		Gson gson = new Gson();
		// When result is empty, whether from a non-200 status or an exception, fromJson returns
		// null instead of an object with the "-1" default.
		feedbackResponse = gson.fromJson(result, AppFeedbackResponse.class);
		return feedbackResponse;
	}

	// uuid Cookie所属的域名
	private static final String COOKIE_DOMAIN = "www.service.example";

	/***
	 * 带设备uuid Cookie发送Http GET请求，返回响应内容，出错时返回空串。
	 * 
	 * @param urlStr
	 * @return
	 */
	public static String httpGet(String urlStr) {
		String result = "";
		String uuidStr = DeviceUtil.getDeviceID();

		try {

			BasicCookieStore cookieStore = new BasicCookieStore();
			// The cookie is scoped to COOKIE_DOMAIN, so HttpClient attaches it only for requests
			// to a matching host.
			BasicClientCookie uuidCookie = new BasicClientCookie("uuid", uuidStr);
			uuidCookie.setDomain(COOKIE_DOMAIN);
			cookieStore.addCookie(uuidCookie);
			HttpGet httpRequest = new HttpGet(urlStr);
			HttpClient httpClient = new DefaultHttpClient();
			((DefaultHttpClient) httpClient).setCookieStore(cookieStore);
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// The body is read whatever the status code, unlike the POST helpers, which keep only
			// a 200 body.
			HttpEntity httpEntity = httpResponse.getEntity();
			InputStream is = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			String inputLine = "";
			// readLine strips line terminators, so a multi-line body comes back joined into one
			// line. The reader decodes with the platform default charset.
			while ((inputLine = reader.readLine()) != null) {
				result += inputLine;
			}
		} catch (Exception e) {
			// Any exception, even partway through reading, discards the lines read so far.
			result = "";
			Log.d(TAG, "http-exception" + e.getMessage());
		}

		return result;
	}

	/***
	 * 
	 * 带设备uuid Cookie发送Http POST请求，返回响应内容。
	 * 
	 * @param urlStr
	 * @param params
	 * @return
	 */

	public static String httpPost(String urlStr, List<NameValuePair> params) {
		String result = "";
		String uuidStr = DeviceUtil.getDeviceID();
		try {

			BasicCookieStore cookieStore = new BasicCookieStore();
			BasicClientCookie uuidCookie = new BasicClientCookie("uuid", uuidStr);
			uuidCookie.setDomain(COOKIE_DOMAIN);
			cookieStore.addCookie(uuidCookie);

			HttpPost httpRequest = new HttpPost(urlStr);
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();
			((DefaultHttpClient) httpClient).setCookieStore(cookieStore);
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// A non-200 status and an exception both return "", the same value as an empty 200
			// body.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(httpResponse.getEntity());
			} else {
				Log.e(TAG, "Error Response"
						+ httpResponse.getStatusLine().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "httpPost error");
		}
		return result;
	}

	/***
	 * 根据httpUrl和httpHeaderMap来发送http post请求，并把post结果以String形式返回。
	 * 
	 * @param httpUrl
	 * @param httpHeaderMap
	 * @param httpDataList
	 * @return
	 */
	public static String httpPost(String httpUrl,
			Map<String, String> httpHeaderMap, List<NameValuePair> httpDataList) {

		// A null or empty URL returns null here, whereas a failed request returns "".
		if ((httpUrl == null) || (httpUrl.equals(""))) {
			return null;
		}

		String result = "";

		try {
			HttpPost httpRequest = new HttpPost(httpUrl);

			if (httpHeaderMap != null && httpHeaderMap.size() > 0) {
				Set<String> headerKeysSet = httpHeaderMap.keySet();
				for (String curHeaderKey : headerKeysSet) {
					// Headers with a null or empty key or value are skipped. addHeader appends, so
					// keys already on the request are not replaced.
					if ((curHeaderKey == null) || curHeaderKey.equals("")) {
						continue;
					}

					String curHeaderValue = httpHeaderMap.get(curHeaderKey);

					if ((curHeaderValue == null) || curHeaderValue.equals("")) {
						continue;
					}

					httpRequest.addHeader(curHeaderKey, curHeaderValue);
				}
			}

			// Without form data the POST is sent with no body. This overload sets no uuid cookie.
			if (httpDataList != null) {
				httpRequest.setEntity(new UrlEncodedFormEntity(httpDataList,
						HTTP.UTF_8));

			}

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(httpResponse.getEntity());
			} else {
				Log.e(TAG, "httpPost(), response status: "
						+ httpResponse.getStatusLine().toString() + ", url: "
						+ httpUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "httpPost() error: " + e.getMessage());
		}

		return result;
	}

	/***
	 * 根据httpUrl和httpHeaderMap来发送http post请求，并把post结果使用传入的Cipher解密，最后以String形式返回。
	 * 
	 * @param httpUrl
	 * @param httpHeaderMap
	 * @param httpDataList
	 * @return
	 */
	public static String httpPost(String httpUrl,
			Map<String, String> httpHeaderMap,
			List<NameValuePair> httpDataList, Cipher aesDecryptCipher) {

		if ((httpUrl == null) || (httpUrl.equals(""))) {
			return null;
		}

		String result = "";

		ByteArrayOutputStream baos = null;
		CipherInputStream cis = null;
		try {
			HttpPost httpRequest = new HttpPost(httpUrl);

			if (httpHeaderMap != null && httpHeaderMap.size() > 0) {
				Set<String> headerKeysSet = httpHeaderMap.keySet();
				for (String curHeaderKey : headerKeysSet) {
					if ((curHeaderKey == null) || curHeaderKey.equals("")) {
						continue;
					}

					String curHeaderValue = httpHeaderMap.get(curHeaderKey);

					if ((curHeaderValue == null) || curHeaderValue.equals("")) {
						continue;
					}

					httpRequest.addHeader(curHeaderKey, curHeaderValue);
				}
			}

			if (httpDataList != null) {
				httpRequest.setEntity(new UrlEncodedFormEntity(httpDataList,
						HTTP.UTF_8));

			}

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				baos = new ByteArrayOutputStream();
				// The caller must pass a Cipher already initialized for decryption, and
				// CipherInputStream applies it while the response is read.
				cis = new CipherInputStream(httpResponse.getEntity()
						.getContent(), aesDecryptCipher);
				byte[] data = new byte[512];
				int decryptedDataLen = 0;
				// Decrypted bytes are copied 512 at a time until read returns a non-positive
				// value. For example, 1,300 bytes arrive as 512, 512 and 276.
				while ((decryptedDataLen = cis.read(data)) > 0)
					baos.write(data, 0, decryptedDataLen);
				// toString decodes the bytes with the platform default charset.
				result = baos.toString();
			} else {
				Log.e(TAG, "httpPost(), response status: "
						+ httpResponse.getStatusLine().toString() + ", url: "
						+ httpUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "httpPost() error: " + e.getMessage());
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Closing the CipherInputStream also closes the response entity stream it wraps.
			if (cis != null) {
				try {
					cis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	public String crawl(String urlStr) {
		String result = "";
		// An empty URL returns "" without sending a request. A null URL throws
		// NullPointerException from equals.
		if (urlStr.equals("")) {
			return result;
		}
		HttpGet httpRequest = new HttpGet(urlStr);
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// Non-200 statuses and exceptions both leave "". No uuid cookie is sent here.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(httpResponse.getEntity());
			} else {
				Log.e(TAG, "Error Response"
						+ httpResponse.getStatusLine().toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "crawl() error: " + e.getMessage());
		}
		return result;
	}

}
