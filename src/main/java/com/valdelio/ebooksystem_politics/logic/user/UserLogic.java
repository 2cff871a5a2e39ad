/*
 * Keeps the app's local user records and talks to a web service to register, log in, log out,
 * recharge and fetch user details. One shared instance, reached through getInstance, holds a map
 * of UserInfo keyed by username plus the current username. getUsers loads that map lazily from the
 * "user_info" SharedPreferences, and saveUserInfo writes the whole map back after each change or
 * on releaseInstance. Each server operation serializes a payload with Gson, encrypts it, posts it
 * with WebData and parses a ServerResponse whose "data" string is parsed a second time into a
 * status object. Registration encrypts with RSA using a public key fetched from the server; the
 * other operations use MCrypt keyed from the password's MD5. A failure comes back as false or
 * null, with a message stored in lastError for getLastError to return.
 */
package com.valdelio.ebooksystem_politics.logic.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.valdelio.ebooksystem_politics.crypt.MCrypt;
import com.valdelio.ebooksystem_politics.crypt.MD5;
import com.valdelio.ebooksystem_politics.crypt.RSA;
import com.valdelio.ebooksystem_politics.data.WebData;
import com.valdelio.ebooksystem_politics.utils.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserLogic {
	
	private final static String TAG = "UserLogic";
	
	/**
	 * Set once by init and only decides whether getInstance calls init again; setting it loads no
	 * data.
	 */
	private boolean inited = false;
	/**
	 * Null means not loaded yet, while an empty map means loaded with no users; loadUserInfo fills
	 * it on the first getUsers call.
	 */
	private Map<String, UserInfo> users = null;
	/**
	 * Username of the active user; null and "" both mean none. It is saved as "cur_username" and
	 * restored by loadUserInfo.
	 */
	private String curUsername = null;
	/**
	 * Holds the message for the latest failure. The server helpers reset it to "" when they start,
	 * so it only describes the most recent call.
	 */
	private String lastError = null;

	/**
	 * One MCrypt is shared by login, logout, charge and the user-info fetch. Each caller sets key
	 * and iv just before use, so these calls must not run at the same time on different threads.
	 */
	private MCrypt mcrypt = null;
	
	/**
	 * Singleton pattern
	 */
	private static class SingletonHolder {
		/**
		 * The JVM creates INSTANCE the first time SingletonHolder is touched, which gives lazy
		 * construction that is thread-safe without locks.
		 */
		private final static UserLogic INSTANCE = new UserLogic();
	}
	
	private UserLogic() {
	}

	/**
	 * Returns the single instance and calls init on first use; with a null context init fails and
	 * inited stays false, so the next call tries again.
	 */
	public final static UserLogic getInstance(Context context) {
		if(!SingletonHolder.INSTANCE.inited) {
			SingletonHolder.INSTANCE.init(context);
		}
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Does not discard the instance; it only flushes the cached map and current user to
	 * preferences.
	 */
	public final boolean releaseInstance(Context context) {
		saveUserInfo(context);
		return true;
	}
	
	public boolean init(Context context) {
		boolean result = true;
		if(context == null) {
			result = false;
		} else {
			if(!inited) {
				inited = true;
			}
		}
		return result;
	}

	/**
	 * Reads records stored under indexed keys username_i, password_i, email_i and balance_i for i
	 * from 0 to user_num - 1, so user_num 2 reads indexes 0 and 1. An entry with an empty username
	 * is skipped, and a repeated username keeps the later index's values.
	 */
	private boolean loadUserInfo(Context context) {
		SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		int userNum = pref.getInt("user_num", 0);
		// Replaces curUsername with the stored value, or "" when none was stored.
		curUsername = pref.getString("cur_username", "");
		
		if(users == null) {
			users = new HashMap<String, UserInfo>();
		}
		users.clear();
		for(int i=0; i<userNum; ++i) {
			String keyUsername = "username_" + i;
			String keyPassword = "password_" + i;
			String keyEmail = "email_" + i;
			String keyBalance = "balance_" + i;
			String valueUsername = pref.getString(keyUsername, "");
			String valuePassword = pref.getString(keyPassword, "");
			String valueEmail = pref.getString(keyEmail, "");
			String valueBalance = pref.getString(keyBalance, "");
			
			if(valueUsername != null && !valueUsername.equals("")) {
				UserInfo userInfo = new UserInfo();
				userInfo.username = valueUsername;
				userInfo.password = valuePassword;
				userInfo.email = valueEmail;
				userInfo.balance = valueBalance;
				users.put(valueUsername, userInfo);
			}
		}
		
		return true;
	}
	
	/**
	 * Writes user_num and the indexed keys from the cached map, loading it first if needed. Higher
	 * indexes left from an earlier, larger save are not removed, but loadUserInfo reads only up to
	 * user_num.
	 */
	private boolean saveUserInfo(Context context) {
		boolean result = false;
		Map<String, UserInfo> theUsers = getUsers(context);
		if(theUsers != null) {
			SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("user_num", theUsers.size());
			if(curUsername == null) curUsername = "";
			editor.putString("cur_username", curUsername);
			int i=0;
			// HashMap order is unspecified, so a user's index can change between saves. The index
			// i advances only for entries actually written, so written keys run without gaps from
			// 0.
			for(String username : theUsers.keySet()) {
				UserInfo userInfo = theUsers.get(username);
				if(userInfo != null && userInfo.username != null && !userInfo.username.equals("")) {
					String keyUsername = "username_" + i;
					String keyPassword = "password_" + i;
					String keyEmail = "email_" + i;
					String keyBalance = "balance_" + i;
					editor.putString(keyUsername, userInfo.username);
					editor.putString(keyPassword, userInfo.password);
					editor.putString(keyEmail, userInfo.email);
					editor.putString(keyBalance, userInfo.balance);
					++i;
				}
			}
			// commit writes synchronously; its boolean is not checked, so the method returns true
			// whenever the map exists.
			editor.commit();
			result = true;
		}
		return result;
	}
	
	/**
	 * Reads preferences only while the cache is null; later calls return the cached map, so
	 * preference changes made elsewhere are not seen.
	 */
	private Map<String, UserInfo> getUsers(Context context) {
		if(users == null) {
			loadUserInfo(context);
		}
		return users;
	}

	/**
	 * Returns the live map entry itself. Changing its fields, as userCharge does with balance,
	 * alters the cache without saving it.
	 */
	public UserInfo getUserInfo(Context context, String username) {
		UserInfo userInfo = null;
		if(username != null && !username.equals("")) {
			Map<String, UserInfo> theUsers = getUsers(context);
			if(theUsers != null && theUsers.size() > 0) {
				if(theUsers.containsKey(username)) {
					userInfo = theUsers.get(username);
				}
			}
		}
		return userInfo;
	}

	public UserInfo getCurUser(Context context) {
		UserInfo userInfo = null;
		Map<String, UserInfo> theUsers = getUsers(context);
		if(theUsers != null && theUsers.size() > 0 && curUsername != null && !curUsername.equals("")) {
			userInfo = getUserInfo(context, curUsername);
		}
		return userInfo;
	}
	
	/**
	 * Stores userInfo as the record for its username, replacing any earlier object, makes it
	 * current and saves. Only email is merged: an empty incoming email keeps the stored one, while
	 * every other field comes from the new object even if null.
	 */
	public boolean setCurUser(Context context, UserInfo userInfo) {
		boolean result = false;
		if(context != null && userInfo != null && userInfo.username != null && !userInfo.username.equals("")) {
			Map<String, UserInfo> theUsers = getUsers(context);
			if(theUsers == null) {
				theUsers = new HashMap<String, UserInfo>();
			}
			UserInfo originalUserInfo = getUserInfo(context, userInfo.username);
			if(originalUserInfo != null) {
				userInfo.email = userInfo.email != null && !userInfo.email.equals("") ? userInfo.email : originalUserInfo.email;
			}
			theUsers.put(userInfo.username, userInfo);
			curUsername = userInfo.username;
			saveUserInfo(context);
			result = true;
		}
		return result;
	}
	
	/**
	 * Adds or replaces the record by username and saves, without changing the current user.
	 */
	public boolean addUser(Context context, UserInfo userInfo) {
		boolean result = false;
		if(context != null && userInfo != null && userInfo.username != null 
				&& !userInfo.username.equals("")) {
			Map<String, UserInfo> theUsers = getUsers(context);
			if(theUsers == null) {
				theUsers = new HashMap<String, UserInfo>();
			}
			theUsers.put(userInfo.username, userInfo);
			saveUserInfo(context);
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns true for any non-empty username even when no record matches; false only for a null
	 * context or blank username. Clearing the current user happens in memory first and reaches
	 * preferences only if a record was removed and saved.
	 */
	public boolean removeUser(Context context, String username) {
		boolean result = true;
		if(context != null && username != null && !username.equals("")) {
			if(curUsername != null && !curUsername.equals("")) {
				if(username.equals(curUsername)) {
					curUsername = null;
				}
			}
			Map<String, UserInfo> theUsers = getUsers(context);
			if(theUsers != null) {
				if(theUsers.containsKey(username)) {
					theUsers.remove(username);
					saveUserInfo(context);
				}
			}
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Steps run in a fixed order: fetch the key, strip the PEM markers, serialize, RSA-encrypt,
	 * then post. The user becomes current and is stored only after the server accepts the
	 * registration. If the key fetch fails, false is returned and lastError comes from
	 * getPublicKey.
	 */
	public boolean userRegistration(Context context, String deviceID, UserInfo userInfo) {
		boolean result = false;

		//1. check input parameters.
		if(userInfo == null) {
			lastError = "用户信息不合法";
		} else {
			//2. get public key of RSA crypt algorithm from server
			String publicKey = getPublicKey(deviceID);
			if(publicKey != null && !publicKey.equals("")) {
				//3. generate json string.
				String publicKeyPrefix = "-----BEGIN PUBLIC KEY-----";
				String publicKeyPostfix = "-----END PUBLIC KEY-----";

				// StringUtil.trim is called only when the header, a leading newline or the footer
				// is present, so the text passed to RSA.encryptByPublic is the key body without
				// its BEGIN and END markers.
				if(publicKey.startsWith(publicKeyPrefix)) {
					publicKey = StringUtil.trim(publicKey, publicKeyPrefix);
				}
				if(publicKey.startsWith("\n")) {
					publicKey = StringUtil.trim(publicKey, "\n");
				}
				if(publicKey.endsWith(publicKeyPostfix)) {
					publicKey = StringUtil.trim(publicKey, publicKeyPostfix);
				}
				Gson gson = new Gson();
				String jsonOfUserInfo = gson.toJson(userInfo, UserInfo.class);
				
				//4. crypt
				String encryptedContent = RSA.encryptByPublic(publicKey, jsonOfUserInfo);
				if(encryptedContent == null || encryptedContent.equals("")) {
					lastError = "加密失败";
				} else {
					//5. put registration information to server
					result = userRegistrationOnServer(deviceID, userInfo, encryptedContent);
					
					if(result) {
						setCurUser(context, userInfo);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * The secret key is the password's MD5 and the iv is the MD5 of that key, so the server must
	 * derive the same pair from the password. After a successful login, the full record is fetched
	 * from the server and made current. If that fetch fails, login still returns true but the
	 * current user is left unchanged.
	 */
	public boolean userLogin(Context context, String deviceId, UserInfo userInfo) {
		boolean result = false;
		
		//1. check parameters
		if(context == null || userInfo == null || userInfo.username == null || userInfo.username.equals("") || userInfo.password == null || userInfo.password.equals("")) {
			lastError = "用户信息不合法, 请检查用户名和密码";
		} else {
			String secretKey = MD5.stringMD5(userInfo.password);
			String iv = MD5.stringMD5(secretKey);
			
			//2. generate json string
			Gson gson = new Gson();
			String jsonOfUserInfo = gson.toJson(userInfo, UserInfo.class);
			
			//3. crypt
			MCrypt theMCrypt = getMcrypt();
			if(theMCrypt == null) {
				result = false;
			} else {
				theMCrypt.setSecretKey(secretKey);
				theMCrypt.setIv(iv);
				String encryptedContent = null;
				try {
					byte[] encryptedBytes = theMCrypt.encrypt(jsonOfUserInfo);
					// Base64.DEFAULT adds a line break every 76 characters and a trailing newline,
					// and these go into the posted "data" field as they are.
					encryptedContent = new String(Base64.encode(encryptedBytes, Base64.DEFAULT));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				//4. if failed, return false at once.
				if(encryptedContent == null || encryptedContent.equals("")) {
					lastError = "加密失败";
				} else {
					//5. put login information to server
					result = userLoginOnServer(deviceId, userInfo, encryptedContent);

					if (result) {
						UserInfo theUserInfo = getUserInfoFromServer(deviceId, userInfo.username, userInfo.password);
						if (theUserInfo != null) {
							setCurUser(context, theUserInfo);
						}
					} else {
						// A failed login clears the current user only in memory; preferences keep
						// the old value until the next save.
						curUsername = null;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns true as soon as encryption succeeds, whatever the server answers. The current user
	 * is cleared only when the server confirms, and the change is not saved here.
	 */
	public boolean userLogout(Context context, String deviceId, UserInfo userInfo) {
		boolean result = false;

		//1. check the parameters
		if (context == null || userInfo == null || userInfo.username == null || userInfo.username.equals("")) {
			lastError = "用户信息不合法, 请检查用户名";
		} else {
			String secretKey = MD5.stringMD5(userInfo.password);
			String iv = MD5.stringMD5(secretKey);

			//2. generate Json string
			Gson gson = new Gson();
			String jsonOfUserInfo = gson.toJson(userInfo, UserInfo.class);

			//3. crypt
			MCrypt theMCrypt = getMcrypt();
			if (theMCrypt == null) {
				result = false;
			} else {
				theMCrypt.setIv(iv);
				theMCrypt.setSecretKey(secretKey);
				String encryptedContent = null;
				try {
					byte[] encryptedBytes = theMCrypt.encrypt(jsonOfUserInfo);
					encryptedContent = new String(Base64.encode(encryptedBytes, Base64.DEFAULT));
				} catch (Exception e) {
					e.printStackTrace();
				}

				//4. if failed, return false at once.
				if (encryptedContent == null || encryptedContent.equals("")) {
					lastError = "加密失败";
				} else {
					//5. send logout information to server
					boolean serverResult = userLogoutOnServer(deviceId, userInfo, encryptedContent);
					if (serverResult) {
						curUsername = null;
					}
					result = true;
				}
			}
		}

		return result;
	}
	
	/**
	 * The plaintext is a ChargeInfo holding the username and charge code, encrypted with the key
	 * and iv derived from the password. After the server accepts it, the balance is fetched again
	 * and copied into the cached record. That balance reaches preferences only on a later save.
	 */
	public boolean userCharge(Context context, String deviceId, UserInfo userInfo, String chargeCode) {
		boolean result = false;
		
		//1. check the parameters
		if(context == null || userInfo == null || userInfo.username == null || userInfo.username.equals("")) {
			lastError = "用户信息不合法, 请检查用户名";
		} else {
			String secretKey = MD5.stringMD5(userInfo.password);
			String iv = MD5.stringMD5(secretKey);
			
			//2. generate ChargeInfo
			ChargeInfo chargeInfo = new ChargeInfo();
			chargeInfo.username = userInfo.username;
			chargeInfo.cardId = chargeCode;
			
			//3. generate Json string
			Gson gson = new Gson();
			String jsonOfChargeInfo = gson.toJson(chargeInfo, ChargeInfo.class);

			//4. crypt
			MCrypt theMCrypt = getMcrypt();
			if(theMCrypt == null) {
				result = false;
			} else {
				theMCrypt.setIv(iv);
				theMCrypt.setSecretKey(secretKey);
				String encryptedContent = null;
				try {
					byte[] encryptedBytes = theMCrypt.encrypt(jsonOfChargeInfo);
					encryptedContent = new String(Base64.encode(encryptedBytes, Base64.DEFAULT));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				//4. if failed, return false at once.
				if(encryptedContent == null || encryptedContent.equals("")) {
					lastError = "加密失败";
				} else {
					//5. send charging information to server
					result = userChargeOnServer(context, deviceId, userInfo, encryptedContent);
					
					if(result) {
						// A second round trip is needed because the recharge response is only
						// checked for status; the new balance comes from the user-info endpoint.
						UserInfo remoteUserInfo = getUserInfoFromServer(deviceId, userInfo.username, userInfo.password);
						if(remoteUserInfo != null) {
							if(remoteUserInfo.balance != null && !remoteUserInfo.balance.equals("")) {
								UserInfo theUserInfo = getUserInfo(context, userInfo.username);
								if(theUserInfo != null) {
									theUserInfo.balance = remoteUserInfo.balance;
								}
							}
						}
					} 
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The request goes out unencrypted (method 0). The reply is decrypted only when it declares
	 * method 2 with key type 3; otherwise decryptedContent stays null and null is returned with
	 * lastError still "".
	 */
	private UserInfo getUserInfoFromServer(String deviceId, String username, String password) {
		UserInfo userInfo = null;
		
		if(deviceId == null || username == null || username.equals("") || password == null) {
			lastError = "用户信息不合法, 请检查用户名和密码";
		} else {
			lastError = "";
			final String url = "http://www.studyportal.example/index.php?c=passportctrl&m=get_user_info";
			Map<String, String> headers = new HashMap<String, String> ();
			String userAgent = "com.valdelio.ebooksystem.app";
			headers.put("User-Agent", userAgent);
			List<NameValuePair> data = new LinkedList<NameValuePair>();
			data.add(new BasicNameValuePair("user_agent", userAgent));
			data.add(new BasicNameValuePair("encrypt_method", "0")); //0: none
			data.add(new BasicNameValuePair("encrypt_key_type", "0")); //0: none
			data.add(new BasicNameValuePair("user_name", username));
			data.add(new BasicNameValuePair("device_id", deviceId));
			
			String serverResponseStr = WebData.httpPost(url, headers, data);
			Gson gson = new Gson();
			ServerResponse response = fromJson(gson, serverResponseStr, ServerResponse.class);
			if(response == null ||response.dataStr == null || response.dataStr.equals("")) {
				lastError = "服务器没有返回数据";
			} else {
				String decryptedContent = null;
				if(response.encryptMethod == 2 && response.encryptKeyType == 3) {
					String secretKey = MD5.stringMD5(password);
					String iv = MD5.stringMD5(secretKey);
					MCrypt theMCrypt = getMcrypt();
					if(theMCrypt == null) {
						return null;
					}
					theMCrypt.setSecretKey(secretKey);
					theMCrypt.setIv(iv);
					try {
						String code = new String(response.dataStr.getBytes());
						byte[] codeBytes = response.dataStr.getBytes();
						// The loop counts zero bytes across the whole array, and that many bytes
						// are then cut from the end. For 12 bytes holding 2 zero bytes, the first
						// 10 are kept.
						int postfixCount = 0;
						if(codeBytes.length > 0) {
							// count the 0x00 bytes and cut that many bytes off the end
							for(int i=codeBytes.length-1; i>=0; --i) {
								if(codeBytes[i] == 0x00) {
									++postfixCount;
								}
							}

							if(postfixCount > 0) {
								byte[] newArray = new byte[codeBytes.length - postfixCount];
								System.arraycopy(codeBytes, 0, newArray, 0, codeBytes.length - postfixCount);
								codeBytes = newArray;
							}
						}

						// The Base64 text is decoded to bytes, and decrypt is given the hex form
						// of those bytes.
						code = MCrypt.bytesToHex(Base64.decode(codeBytes, Base64.DEFAULT));
						byte[] decryptedBytes = theMCrypt.decrypt(code);
						decryptedContent = new String(decryptedBytes, "utf-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// The same decrypted JSON is parsed twice: first for status and msg, then as a
				// UserInfo. The password argument is written into the result so later calls that
				// derive keys from userInfo.password work with this object.
				if(decryptedContent != null && !decryptedContent.equals("")) {
					// clean the decrypted content, trim
					decryptedContent = decryptedContent.trim();
					
					//parse decrypted content
					response.data = fromJson(gson, decryptedContent, ServerResponse.ServerResponseData.class);
					if(response.data == null) {
						lastError = "服务器没有返回数据";
					} else if(response.data.status != 0) {
						lastError = response.data.message;
					} else {
						userInfo = fromJson(gson, decryptedContent, UserInfo.class);
						if(userInfo != null) {
							userInfo.password = password;
						}
					}
				}
			}
		}
		
		return userInfo;
	}
	
	/**
	 * Public, unlike the other server helpers. It posts with method 2 and key type 3, and parses
	 * the reply's data field as plain JSON without decrypting it.
	 */
	public boolean userChargeOnServer(Context context, String deviceId, UserInfo userInfo, String encryptedData) {
		boolean result = false;
		
		if(context == null || userInfo == null || userInfo.username == null || userInfo.username.equals("")) {
			lastError = "用户信息不合法, 请检查用户名";
		} else {
			lastError = "";
			final String url = "http://www.studyportal.example/index.php?c=chargectrl&m=recharge";
			Map<String, String> headers = new HashMap<String, String> ();
			String userAgent = "com.valdelio.ebooksystem.app";
			headers.put("User-Agent", userAgent);
			List<NameValuePair> data = new LinkedList<NameValuePair>();
			data.add(new BasicNameValuePair("user_agent", userAgent));
			data.add(new BasicNameValuePair("encrypt_method", "2"));
			data.add(new BasicNameValuePair("encrypt_key_type", "3"));
			data.add(new BasicNameValuePair("user_name", userInfo.username));
			data.add(new BasicNameValuePair("device_id", deviceId));
			data.add(new BasicNameValuePair("data", encryptedData));
			
			String serverResponseStr = WebData.httpPost(url, headers, data);
			Gson gson = new Gson();
			ServerResponse response = fromJson(gson, serverResponseStr, ServerResponse.class);
			if(response == null ||response.dataStr == null || response.dataStr.equals("")) {
				lastError = "服务器没有返回数据";
			} else {
				//parse response content
				response.data = fromJson(gson, response.dataStr, ServerResponse.ServerResponseData.class);
				if(response.data == null) {
					lastError = "服务器没有返回数据";
				} else if(response.data.status != 0) {
					lastError = response.data.message;
				} else {
					result = response.data.status == 0;
				}
			}
		}

		return result;
	}
	
	/**
	 * A plain GET with no parameters; deviceID is not sent. If the response or its data string is
	 * empty, it returns null and leaves lastError as "".
	 */
	private String getPublicKey(String deviceID) {
		String publicKey = null;
		
		lastError = "";
		final String url = "http://www.studyportal.example/index.php?c=passportctrl&m=get_public_key";
		String serverResponseStr = WebData.httpGet(url);
		Gson gson = new Gson();
		ServerResponse response = fromJson(gson, serverResponseStr, ServerResponse.class);
		if(response != null && response.dataStr != null && !response.dataStr.equals("")) {
			response.data = fromJson(gson, response.dataStr, ServerResponse.ServerResponseData.class);
			if(response.data == null) {
				lastError = "服务器没有返回数据";
			} else if(response.data.status != 0) {
				lastError = response.data.message;
			} else {
				publicKey = response.data.publicKey;
			}
		}
		
		return publicKey;
	}
	
	/**
	 * In every server helper, status 0 means success and any other status copies the server's msg
	 * into lastError.
	 */
	private boolean userRegistrationOnServer(String deviceId, UserInfo userInfo, String encryptedData) {
		boolean result = false;
		
		lastError = "";
		final String url = "http://www.studyportal.example/index.php?c=passportctrl&m=register";
		Map<String, String> headers = new HashMap<String, String> ();
		String userAgent = "com.valdelio.ebooksystem.app";
		headers.put("User-Agent", userAgent);
		List<NameValuePair> data = new LinkedList<NameValuePair>();
		data.add(new BasicNameValuePair("user_agent", userAgent));
		data.add(new BasicNameValuePair("encrypt_method", "1")); //1: RSA crypt
		data.add(new BasicNameValuePair("encrypt_key_type", "1")); //1: RSA public key
		data.add(new BasicNameValuePair("user_name", userInfo.username));
		data.add(new BasicNameValuePair("device_id", deviceId));
		data.add(new BasicNameValuePair("data", encryptedData));
		
		String serverResponseStr = WebData.httpPost(url, headers, data);
		Gson gson = new Gson();
		ServerResponse response = fromJson(gson, serverResponseStr, ServerResponse.class);
		if(response == null ||response.dataStr == null || response.dataStr.equals("")) {
			lastError = "服务器没有返回数据";
		} else {
			response.data = fromJson(gson, response.dataStr, ServerResponse.ServerResponseData.class);
			if(response.data == null) {
				lastError = "服务器没有返回数据";
			} else if(response.data.status != 0) {
				lastError = response.data.message;
			} else {
				result = response.data.status == 0;
			}
		}
		
		return result;
	}
	
	private boolean userLoginOnServer(String deviceId, UserInfo userInfo, String encryptedData) {
		boolean result = false;
		
		lastError = "";
		final String url = "http://www.studyportal.example/index.php?c=passportctrl&m=login";
		Map<String, String> headers = new HashMap<String, String> ();
		String userAgent = "com.valdelio.ebooksystem.app";
		headers.put("User-Agent", userAgent);
		List<NameValuePair> data = new LinkedList<NameValuePair>();
		data.add(new BasicNameValuePair("user_agent", userAgent));
		data.add(new BasicNameValuePair("encrypt_method", "2"));
		data.add(new BasicNameValuePair("encrypt_key_type", "2")); //2: MD5 hash key
		data.add(new BasicNameValuePair("user_name", userInfo.username));
		data.add(new BasicNameValuePair("device_id", deviceId));
		data.add(new BasicNameValuePair("data", encryptedData));
		
		String serverResponseStr = WebData.httpPost(url, headers, data);
		Gson gson = new Gson();
		ServerResponse response = fromJson(gson, serverResponseStr, ServerResponse.class);
		if(response == null ||response.dataStr == null || response.dataStr.equals("")) {
			lastError = "服务器没有返回数据";
		} else {
			response.data = fromJson(gson, response.dataStr, ServerResponse.ServerResponseData.class);
			if(response.data == null) {
				lastError = "服务器没有返回数据";
			} else if(response.data.status != 0) {
				lastError = response.data.message;
			} else {
				if(response.data.status != 0) {
					lastError = response.data.message;
				}
				result = response.data.status == 0;
			}
		}
		
		return result;
	}

	/**
	 * Uses the same envelope and MD5-derived key type as login, posted to the logout endpoint.
	 */
	private boolean userLogoutOnServer(String deviceId, UserInfo userInfo, String encryptedData) {
		boolean result = false;

		lastError = "";
		final String url = "http://www.studyportal.example/index.php?c=passportctrl&m=logout";
		Map<String, String> headers = new HashMap<String, String> ();
		String userAgent = "com.valdelio.ebooksystem.app";
		headers.put("User-Agent", userAgent);
		List<NameValuePair> data = new LinkedList<NameValuePair>();
		data.add(new BasicNameValuePair("user_agent", userAgent));
		data.add(new BasicNameValuePair("encrypt_method", "2"));
		data.add(new BasicNameValuePair("encrypt_key_type", "2")); //2: MD5 hash key
		data.add(new BasicNameValuePair("user_name", userInfo.username));
		data.add(new BasicNameValuePair("device_id", deviceId));
		data.add(new BasicNameValuePair("data", encryptedData));

		String serverResponseStr = WebData.httpPost(url, headers, data);
		Gson gson = new Gson();
		ServerResponse response = fromJson(gson, serverResponseStr, ServerResponse.class);
		if(response == null ||response.dataStr == null || response.dataStr.equals("")) {
			lastError = "服务器没有返回数据";
		} else {
			response.data = fromJson(gson, response.dataStr, ServerResponse.ServerResponseData.class);
			if(response.data == null) {
				lastError = "服务器没有返回数据";
			} else if(response.data.status != 0) {
				lastError = response.data.message;
			} else {
				result = response.data.status == 0;
			}
		}

		return result;
	}
	
	public String getLastError() {
		return lastError;
	}
	
	public void setLastError(String theLastError) {
		lastError = theLastError;
	}
	
	/**
	 * Created on first need and reused afterwards, so the key and iv set by the previous caller
	 * stay until overwritten.
	 */
	private MCrypt getMcrypt() {
		if(mcrypt == null) {
			mcrypt = new MCrypt();
		}
		return mcrypt;
	}
	
	// a body that is not json (e.g. an html error page) counts as no data
	private <T> T fromJson(Gson gson, String json, Class<T> classOfT) {
		// Only JsonSyntaxException is caught. For a null or empty string Gson returns null, which
		// callers also treat as no data.
		try {
			return gson.fromJson(json, classOfT);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Outer reply envelope. Gson reads "data" only as a string; callers parse that string again
	 * into ServerResponseData and store the result in data.
	 */
	private class ServerResponse {
		@SerializedName("encrypt_method")
		@SuppressWarnings("unused")		
		private int encryptMethod = -1; // 0: none
										// 1: RSA
		
		@SerializedName("encrypt_key_type")
		@SuppressWarnings("unused")		
		private int encryptKeyType = -1; // 0: None
										 // 1: RSA
										 // 2: key MD5(Password), iv MD5(MD5(Password))
		
		@SerializedName("user_name")
		@SuppressWarnings("unused")		
		private String userName = null;
		
		@SerializedName("device_id")
		@SuppressWarnings("unused")		
		private String deviceId = null;
		
		@SerializedName("data")
		private String dataStr = null;

		@SerializedName("data_obj")
		private ServerResponseData data = null;
		
		/**
		 * status defaults to -1 when the field is absent, so a reply without status counts as a
		 * failure.
		 */
		private class ServerResponseData {
			@SerializedName("status")
			private int status = -1;
			
			@SerializedName("msg")
			private String message = null;
			
			@SerializedName("public_key")
			private String publicKey = null;
			
			/**
			 * Reads the server's "surplus_score" field as text; userCharge takes its balance from
			 * the UserInfo parse instead.
			 */
			@SerializedName("surplus_score")
			private String balance = null;
		}
	}
}
