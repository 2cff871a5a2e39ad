/*
 * Collects analytics log lines, each made of a timestamp, a network code, the caller's data and a
 * device description. statistic buffers items in cachedList. Once more than MAX_CACHE_NUM have
 * built up and no batch is in flight, they move to persistenceList, and a PersistenceTask writes
 * them to the app_log table in one transaction. The task then posts up to 30 of the oldest rows to
 * LOG_URL and deletes the posted id range when the server answers with status "0". The
 * isPersistent flag lets only one batch run at a time: it is set before the task starts and
 * cleared when the insert fails or the upload step finishes.
 */
package com.valdelio.ebooksystem_politics.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.valdelio.ebooksystem_politics.data.WebData;
import com.valdelio.ebooksystem_politics.data.db.SQLiteHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class StatUtil {
	private static final String TAG = "StatUtil";

	/**
	 * These codes are written as net= in each log line.
	 */
	public static final String NETWORK_INVALID = "0";
	public static final String NETWORK_WAP = "1";
	public static final String NETWORK_2G = "2";
	public static final String NETWORK_3G = "3";
	public static final String NETWORK_WIFI = "4";

	/**
	 * Built once from the first Activity passed in, then appended to every log line.
	 */
	private static String deviceInfo = null;
	/**
	 * cachedList collects new items. persistenceList holds the batch handed to the running
	 * PersistenceTask and is cleared after a successful insert.
	 */
	private static List<LogItem> cachedList = new ArrayList<LogItem>();
	private static List<LogItem> persistenceList = new ArrayList<LogItem>();

	private static final int MAX_CACHE_NUM = 3;

	/**
	 * Opened lazily by statistic and shared with the background task.
	 */
	private static SQLiteDatabase db = null;
	private static boolean isPersistent = false;

	private static final String LOG_URL = "http://www.stats.example/index.php?c=applogctrl&m=log_android";

	static class LogItem {
		public String logText;
		public String networkType;
	}

	private static Activity ac = null;

	private StatUtil() {
	}

	public static void statistic(Activity mActivity, String data) {
		if (deviceInfo == null) {
			deviceInfo = constructDeviceInfo(mActivity);
		}

		if (db == null) {
			SQLiteHelper helper = new SQLiteHelper(mActivity);
			db = helper.getWritableDatabase();
		}

		LogItem item = constructLogItem(mActivity, data);
		Log.d(TAG, item.logText);
		cachedList.add(item);

		ac = mActivity;

		// With MAX_CACHE_NUM at 3, the fourth buffered item triggers a flush. Items that arrive
		// while isPersistent is true stay in cachedList until a later call made after the flag
		// clears.
		if (cachedList.size() > MAX_CACHE_NUM && isPersistent == false) {
			isPersistent = true;

			persistenceList.addAll(cachedList);
			cachedList.clear();

			task = new PersistenceTask();
			// The task receives the same list object, so its clear() empties persistenceList for
			// the next batch.
			task.execute(persistenceList);
		}
	}

	/**
	 * Reads the local stat cache file; nothing is posted here.
	 * 
	 * @param mActivity
	 * @return always true
	 */
	public static boolean send(Activity mActivity) {
		byte[] data = DataUtil.readFromInternalStorageWithFileName(mActivity,
				fileName);
		String dataStr = new String(data);

		return true;
	}

	/**
	 * Uses the same classification as DeviceUtil.getNetworkType but returns strings. A connected
	 * network that is neither WIFI nor MOBILE gives "-1".
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		String networkType = "-1";
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			String tempType = networkInfo.getTypeName();
			if (tempType.equalsIgnoreCase("WIFI")) {
				networkType = NETWORK_WIFI;
			} else if (tempType.equalsIgnoreCase("MOBILE")) {
				String proxyHost = Proxy.getDefaultHost();
				boolean isWapNetwork = TextUtils.isEmpty(proxyHost);
				if (!isWapNetwork) { // proxy exist
					networkType = NETWORK_WAP;
				} else {
					if (isFastMobileNetwork(context)) {
						networkType = NETWORK_3G;
					} else {
						networkType = NETWORK_2G;
					}
				}
			}
		} else { // no available network
			networkType = NETWORK_INVALID;
		}

		return networkType;
	}

	/**
	 * The slow/fast split matches DeviceUtil.isFastMobileNetwork. Unknown and unlisted types count
	 * as slow.
	 */
	private static boolean isFastMobileNetwork(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		switch (telephonyManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return false; // ~ 50-100 kbps
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return false; // ~ 14-64 kbps
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return false; // ~ 50-100 kbps
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return true; // ~ 400-1000 kbps
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return true; // ~ 600-1400 kbps
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return false; // ~ 100 kbps
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return true; // ~ 2-14 Mbps
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return true; // ~ 700-1700 kbps
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return true; // ~ 1-23 Mbps
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return true; // ~ 400-7000 kbps
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return true; // ~ 1-2 Mbps
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return true; // ~ 5 Mbps
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return true; // ~ 10-20 Mbps
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false; // ~25 kbps
		case TelephonyManager.NETWORK_TYPE_LTE:
			return true; // ~ 10+ Mbps
		// Unknown
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:

		default:
			return false;
		}
	}

	/**
	 * For example, data "open" on Wi-Fi gives "t=<millis>;net=4;open;" followed by deviceInfo.
	 */
	private static LogItem constructLogItem(Context context, String data) {
		String networkType = getNetworkType(context);
		LogItem item = new LogItem();
		item.networkType = networkType;
		long currentTime = System.currentTimeMillis();

		String tStr = "t=" + currentTime + ";";
		String netType = "net=" + networkType + ";";
		String dataStr = data + ";";
		String logStr = tStr + netType + dataStr + deviceInfo;
		item.logText = logStr;
		return item;
	}

	/**
	 * Produces a semicolon-separated description: the telephony device id under IMEI=, then a
	 * fixed set of Build fields.
	 */
	private static String constructDeviceInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		String deviceIdStr = "IMEI=" + deviceId + ";";
		String product = "PRODUCT: " + Build.PRODUCT + ";";
		String model = "MODEL: " + Build.MODEL + ";";
		String sdkVersion = "SDK: " + Build.VERSION.SDK + ";";
		String brand = "BRAND: " + Build.BRAND + ";";
		String buildId = "ID: " + Build.ID + ";";
		String manufacturer = "MANUFACTURER: " + Build.MANUFACTURER + ";";
		String buildDevice = "DEVICE: " + Build.DEVICE + ";";
		String buildUser = "USER: " + Build.USER + ";";

		return deviceIdStr + product + model + sdkVersion + brand
				+ buildId + manufacturer + buildDevice + buildUser;
	}

	private static boolean canUpload(LogItem item) {
		return (item.networkType == NETWORK_WIFI);
	}

	private static void saveToLocal(Activity mActivity) {
	}

	private static void doUploadItemList() {

	}

	/**
	 * The cache file name read by send(Activity).
	 */
	private static final String fileName = "sama_stat_cache";
	private static PersistenceTask task;

	/**
	 * Both doInBackground steps, the database insert and then the HTTP upload, run on AsyncTask's
	 * background thread, off the UI thread.
	 */
	public static class PersistenceTask extends AsyncTask<List<LogItem>, Void, String> {

		@Override
		protected String doInBackground(List<LogItem>... params) {
			List<LogItem> list = params[0];

			if (db != null) {
				int size = list.size();
				// need to tranaction to speed
				db.beginTransaction();
				// If any insert throws, endTransaction runs without setTransactionSuccessful and
				// rolls back the whole batch. The flag is then cleared so a later call can start a
				// new batch.
				try {
					for (int i = 0; i < size; i++) {
						LogItem item = list.get(i);
						String sql = "INSERT INTO app_log(item) VALUES(?)";
						db.execSQL(sql, new Object[] { item.logText });
					}
					db.setTransactionSuccessful();
					// The list is cleared only on success, so a failed batch stays in
					// persistenceList and is inserted again together with the next batch.
					persistenceList.clear();
				} catch (Exception e) {
					e.printStackTrace();
					isPersistent = false;
					return null;
				} finally {
					db.endTransaction();
				}
				// The upload runs after the transaction has ended, so this batch's rows are
				// visible to its query.
				send();
				return "succes";
			}
			return null;
		}

		/**
		 * Reads at most the 30 oldest rows by id and posts each item's text as a repeated data[]
		 * form field. It deletes the range minID..maxID only when the server reports status "0";
		 * otherwise the rows stay for the next upload.
		 */
		private void send() {
			if (db != null) {	
				String sql = "SELECT * from app_log ORDER BY id ASC limit 30";
				Cursor c = db.rawQuery(sql, null);
				List<String> logList = new ArrayList<String>();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// A value of -1 marks "unset". Because rows come in ascending id order, these end
				// up as the first and last ids read.
				long minID = -1;
				long maxID = -1;
				while (c.moveToNext()) {
					String logStr = c.getString(c.getColumnIndex("item"));
					long id = c.getInt(c.getColumnIndex("id"));
					if (minID < 0 || id < minID) {
						minID = id;
					}
					if (maxID < 0 || id > maxID) {
						maxID = id;
					}
				
					NameValuePair pair = new BasicNameValuePair("data[]", logStr); 
					params.add(pair);
				}
				c.close();
				
				String res = WebData.httpPost(LOG_URL, params);
				
				Gson gson = new Gson();
				ServerResponse response = gson.fromJson(res, ServerResponse.class);
				
				// A null parse result or any status other than "0" leaves the rows in the table.
				if(response!= null && response.status.equals("0")) {
					sql = "DELETE from app_log where id >=" + minID + " and id <= "  + maxID;
					try {
						// This deletes the posted range with bound parameters. A failure is only
						// printed, so those rows are posted again next time.
						db.delete("app_log", "id >= ? and id <= ?",  new String[] {String.valueOf(minID), String.valueOf(maxID)});
					} catch(Exception e) {
						e.printStackTrace();
						
					}					
					
				}
				
				// Cleared whether or not the post succeeded, which lets statistic start the next
				// batch.
				isPersistent = false;
			}	
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}
	
	/**
	 * The shape of the server's JSON reply. Only status is checked.
	 */
	static class ServerResponse {
		public String status;
		public String error_msg;
	}
	

	/**
	 * Returns JSON containing mac and device_id. When device_id is empty it falls back from the
	 * telephony id to the Wi-Fi MAC, and then to ANDROID_ID. Any exception gives null.
	 */
	public static String getDeviceInfo(Context context){
		try{
			JSONObject json = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();
			
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);      
			String mac = wifi.getConnectionInfo().getMacAddress();
			json.put("mac", mac);
            
			if( TextUtils.isEmpty(device_id) ){
				device_id = mac;
			}
			
			if( TextUtils.isEmpty(device_id) ){
				device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			}
			json.put("device_id", device_id);
			
	        return json.toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
}
