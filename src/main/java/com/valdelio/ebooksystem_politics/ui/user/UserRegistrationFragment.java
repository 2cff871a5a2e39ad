/*
 * Shows a registration form of four text fields, each with a clear button that is visible only
 * while its field holds text, and registers a user when the confirm text is tapped.
 * confirmRegistration checks the trimmed inputs in order, stopping at the first failure, then
 * starts RegisterAsyncTask with the app id, email, name and password. The task calls the shared
 * logic object off the main thread. On success it stores the new user as current and finishes the
 * activity. The logic object is fetched lazily through getEBookSystemLogic and released in
 * onPause, so after each resume the next use fetches a fresh one.
 */
package com.valdelio.ebooksystem_politics.ui.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.user.UserInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserRegistrationFragment extends Fragment {
	private static final String TAG = "UserRegistrationFragment";
	private final String TAG_CH = "新用户注册";
	/**
	 * Cached logic instance. It stays null until getEBookSystemLogic first runs, and it is set
	 * back to null in onPause after being released.
	 */
	private EBookSystemLogic eBookSystemLogic = null;
	private String deviceId = "sama-test-device-id";
	private TextView backwardTextView = null;
	private EditText usernameTextView = null;
	private ImageView clearUsernameImageView = null;
	private EditText emailTextView = null;
	private ImageView clearEmailImageView = null;
	private EditText passwordTextView = null;
	private ImageView clearPasswordImageView = null;
	private EditText passwordConfirmTextView = null;
	private ImageView clearConfirmedPasswordImageView = null;
	/**
	 * Latest registration task. It is cancelled before a new one starts and cleared when its
	 * progress dialog is cancelled.
	 */
	private RegisterAsyncTask registerAsyncTask = null;
	private TextView confirmRegistrationTextView = null;

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	    // The start call here and the end call in onPause bracket the time the page is visible for
	    // analytics, both under TAG_CH.
	    MobclickAgent.onPageStart(TAG_CH); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Releasing and nulling here makes the next getEBookSystemLogic call fetch an instance
		// again with the current activity.
		if (eBookSystemLogic != null) {
			eBookSystemLogic.releaseInstance(getActivity());
			eBookSystemLogic = null;
		}
	    MobclickAgent.onPageEnd(TAG_CH); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.user_registration_fragment, container, false);
		initViews(rootView);
		return rootView;
	}

	private boolean loadData() {
		return true;
	}
	
	private boolean initViews(View rootView) {
		boolean bRet = false;
		
		if (rootView == null) {
			return bRet;
		}
		
		backwardTextView = (TextView) rootView.findViewById(R.id.common_back_text);
		backwardTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				getActivity().finish();
			}
		});
		
		usernameTextView = (EditText) rootView.findViewById(R.id.user_name_input);
		// The watcher reads clearUsernameImageView, which is assigned a few lines below; this
		// works because the watcher only runs on later text changes. The same pattern is repeated
		// for the email, password and confirmation fields.
		usernameTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() < 1) {
					clearUsernameImageView.setVisibility(View.GONE);
				} else {
					clearUsernameImageView.setVisibility(View.VISIBLE);
				}
			}
		});
		// Tapping this button empties the field, which fires the watcher above and hides the
		// button again.
		clearUsernameImageView = (ImageView) rootView.findViewById(R.id.clear_name_btn);
		clearUsernameImageView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (usernameTextView != null) {
					usernameTextView.setText("");
				}
			}
		});
		
		emailTextView = (EditText) rootView.findViewById(R.id.user_email_input);
		emailTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() < 1) {
					clearEmailImageView.setVisibility(View.GONE);
				} else {
					clearEmailImageView.setVisibility(View.VISIBLE);
				}
			}
		});
		clearEmailImageView = (ImageView) rootView.findViewById(R.id.clear_email_btn);
		clearEmailImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (emailTextView != null) {
					emailTextView.setText("");
				}
			}
		});
		
		passwordTextView = (EditText) rootView.findViewById(R.id.user_password_text);
		passwordTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() < 1) {
					clearPasswordImageView.setVisibility(View.GONE);
				} else {
					clearPasswordImageView.setVisibility(View.VISIBLE);
				}
			}
		});
		clearPasswordImageView = (ImageView) rootView.findViewById(R.id.clear_passwd_btn_1);
		clearPasswordImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (passwordTextView != null) {
					passwordTextView.setText("");
				}
			}
		});
		
		passwordConfirmTextView = (EditText) rootView.findViewById(R.id.user_password_conform_text);
		passwordConfirmTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() < 1) {
					clearConfirmedPasswordImageView.setVisibility(View.GONE);
				} else {
					clearConfirmedPasswordImageView.setVisibility(View.VISIBLE);
				}
			}
		});
		clearConfirmedPasswordImageView = (ImageView) rootView.findViewById(R.id.clear_passwd_btn_2);
		clearConfirmedPasswordImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (passwordConfirmTextView != null) {
					passwordConfirmTextView.setText("");
				}
			}
		});
		
		confirmRegistrationTextView = (TextView) rootView.findViewById(R.id.confirm_registration_text);
		// Every registration attempt goes through confirmRegistration, which does the validation
		// before any network work starts.
		confirmRegistrationTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmRegistration();
			}
		});
		
		// updateUI only fetches the logic instance, so the first getEBookSystemLogic call happens
		// while the views are being created.
		updateUI();
		bRet = true;		
		return bRet;
	}

	/**
	 * Returns true when a logic instance could be obtained, and false otherwise.
	 */
	private boolean updateUI() {
		boolean bRet = false;
		
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		if (theEBookSystemLogic != null) {
			bRet = true;
		}
		
		return bRet;
	}

	private void confirmRegistration() {
		// A task that is still running is cancelled before validation, so even a rejected form
		// stops an earlier request.
		if (registerAsyncTask != null) {
			registerAsyncTask.cancel(true);
		}
		
		// Checks run in the order name, email, password, confirmation. The first failure focuses
		// its field, shows a toast and returns without starting a task. For example, name "bob"
		// with email "bob@" passes the name check and fails the email pattern, so focus goes to
		// the email field.
		String name = usernameTextView.getText().toString().trim();
		if (name.equals("")) {
			usernameTextView.requestFocus();
			Toast.makeText(getActivity(), "用户名不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String email = emailTextView.getText().toString().trim();
		// matches() requires the whole trimmed string to fit the address pattern, not just part of
		// it.
		if (email.equals("") || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emailTextView.requestFocus();
			Toast.makeText(getActivity(), "邮箱错误", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Passwords are trimmed, so the input "  abc " is registered as "abc".
		String passwordFirst = passwordTextView.getText().toString().trim();
		if (passwordFirst.equals("")) {
			passwordTextView.requestFocus();
			Toast.makeText(getActivity(), "密码不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}
		String passwordSecond = passwordConfirmTextView.getText().toString().trim();
		// An empty confirmation fails here, because an empty first password was already rejected
		// above.
		if (!passwordFirst.equals(passwordSecond)) {
			passwordConfirmTextView.requestFocus();
			Toast.makeText(getActivity(), "两次输入密码不一致！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		
		// A task is started only when the application object is present. The argument order
		// matters, because doInBackground reads args[0] to args[3] as device id, email, name and
		// password.
		App app = (App) getActivity().getApplication();
		if (app != null) {
			deviceId = app.getAppId();
			
			registerAsyncTask = new RegisterAsyncTask();
			registerAsyncTask.execute(deviceId, email, name, passwordFirst);
		}
	}
	
	/**
	 * Runs one registration. The dialog is shown on the UI thread, the logic call runs in the
	 * background, and the result is handled back on the UI thread. The result is false whenever no
	 * logic instance is available.
	 */
	class RegisterAsyncTask extends AsyncTask<String, Void, Boolean> {
		private UserInfo userInfo = null;
		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("正在注册，请稍等...");
			// Cancelling the dialog cancels the task with interruption and clears the fragment's
			// reference. A cancelled AsyncTask skips onPostExecute, so no toast or finish follows.
			progressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					registerAsyncTask.cancel(true);
					progressDialog.dismiss();
					registerAsyncTask = null;
				}
			});
			progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... args) {
			boolean bRegisterRet = false;
			
			String deviceID = args[0];
			String email = args[1];
			String name = args[2];
			String password = args[3];
			
			// userInfo is kept on the task so onPostExecute can store the same object as the
			// current user after success.
			userInfo = new UserInfo();
			userInfo.username = name;
			userInfo.email = email;
			userInfo.password = password;
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("device_id", deviceID));
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("password", password));
			
			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if (theEBookSystemLogic != null) {
				// The boolean returned by userRegistration becomes the task result. It stays false
				// if the logic instance is missing.
				bRegisterRet = theEBookSystemLogic.userRegistration(getActivity(), deviceID, userInfo);
			}
			return bRegisterRet;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (getActivity() == null) { // 页面已销毁（如旋转屏幕）
				return;
			}
			progressDialog.dismiss();
			// The text starts as the failure message and is switched to the success message. On
			// failure it is instead extended with the logic's last error, when that error is
			// non-null and non-empty.
			String toastText = "注册失败";
			if (result) {
				toastText = "注册成功";
			}
			if (!result) {
				EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
				if (theEBookSystemLogic != null) {
					String lastError = theEBookSystemLogic.getLastErrorOfUserOperation(getActivity());
					if (lastError != null && !lastError.equals("")) {
						toastText += (", 错误: " + lastError);
					}
				}
			}
			Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
			
			// The registered user is stored as current only on success, and this happens before
			// the activity is finished below.
			if (result && userInfo != null) {
				EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
				if (theEBookSystemLogic != null) {
					theEBookSystemLogic.setCurUser(getActivity(), userInfo);
				}
			}
			
			// A failed attempt leaves the screen open with the entered values still in place, so
			// the user can correct them and retry.
			if (result) {
				UserRegistrationFragment.this.getActivity().finish();
			}
		}
	}
	
	/**
	 * Returns the cached instance, or fetches one for the current activity when none is cached.
	 * Every caller in this class checks the result for null before using it.
	 */
	private EBookSystemLogic getEBookSystemLogic() {
		if (eBookSystemLogic == null) {
			eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
		}
		return eBookSystemLogic;
	}
}
