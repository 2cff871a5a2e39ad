/*
 * Shows the current user's name and email and lets the user switch an edit mode that makes the
 * email and password rows tappable. A tap in edit mode starts UserCheckActivity for a result, with
 * request code 0 for email and 1 for password. onActivityResult opens UserModificationActivity for
 * the matching field when the result code is 0. The logout button runs LogoutAsyncTask, which
 * calls EBookSystemLogic.userLogout off the UI thread, toasts the outcome and finishes the
 * activity. The logic instance is fetched lazily and released in onPause.
 */
package com.valdelio.ebooksystem_politics.ui.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class UserInfoFragment extends Fragment {

	private static final String TAG = "UserInfoFragment";
	private final String TAG_CH = "账户信息页";
	private EBookSystemLogic eBookSystemLogic = null;
	/**
	 * Gates the email and password click handlers; only the modify button flips it.
	 */
	private boolean isInEditMode = false;
	private LogoutAsyncTask logoutAsyncTask = null;
	private String deviceID = "sama-test-device-id";
	private TextView backwardTextView = null;
	private TextView modifyUserInfoTextView = null;
	private TextView usernameTextView = null;
	private TextView emailTextView = null;
	private TextView passwordTextView = null;
	private TextView userLogoutTextView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.user_info_fragment,
				container, false);

		initViews(rootView);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();

		MobclickAgent.onPageStart(TAG_CH);
	}

	@Override
	public void onPause() {
		super.onPause();

		// release resource
		if (null != eBookSystemLogic) {
			eBookSystemLogic.releaseInstance(getActivity());
			eBookSystemLogic = null;
		}

		MobclickAgent.onPageEnd(TAG_CH);
	}

	private boolean loadData() {
		return true;
	}

	private boolean initViews(View rootView) {
		if (null == rootView) {
			return false;
		}

		backwardTextView = (TextView) rootView
				.findViewById(R.id.common_back_text);
		backwardTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		modifyUserInfoTextView = (TextView) rootView
				.findViewById(R.id.modifiy_user_info_text);
		modifyUserInfoTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Entering edit mode sets the label to "完成" and colors both editable rows with
				// english_common_blue; leaving it restores "编辑" and black (#ff000000).
				isInEditMode = !isInEditMode; // toggle
				String textToSet = "";
				String colorString = "#ff000000";
				// Black is parsed up front as the default, and each branch then sets its own
				// color.
				int color = Color.parseColor(colorString);
				if (isInEditMode) {
					textToSet = "完成";
					color = getActivity().getResources().getColor(
							R.color.english_common_blue);
				} else {
					textToSet = "编辑";
					color = Color.parseColor(colorString);
				}
				modifyUserInfoTextView.setText(textToSet);
				if (null != emailTextView) {
					emailTextView.setTextColor(color);
				}
				if (null != passwordTextView) {
					passwordTextView.setTextColor(color);
				}
			}
		});

		usernameTextView = (TextView) rootView
				.findViewById(R.id.user_name_text);
		emailTextView = (TextView) rootView.findViewById(R.id.user_email_text);
		emailTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 0 is read as the email path in onActivityResult.
				if (isInEditMode) {
					Intent intent = new Intent(getActivity(),
							UserCheckActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		});
		passwordTextView = (TextView) rootView
				.findViewById(R.id.user_password_text);
		// The password row shows this fixed text, not the stored password; modifyPassword later
		// sends whatever this row shows as cur_password.
		passwordTextView.setText("123456");
		passwordTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isInEditMode) {
					Intent intent = new Intent(getActivity(),
							UserCheckActivity.class);
					// Request code 1 is read as the password path in onActivityResult.
					startActivityForResult(intent, 1);
				}
			}
		});
		userLogoutTextView = (TextView) rootView
				.findViewById(R.id.confirm_text);
		userLogoutTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				userLogout();
			}
		});

		// updateUI is called only here, so the name and email are filled when the view is created.
		updateUI();
		return true;
	}

	/**
	 * Returns false without touching the views when no logic instance exists; a missing user,
	 * username or email leaves the matching field as an empty string.
	 */
	private boolean updateUI() {
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		if (null == theEBookSystemLogic) {
			return false;
		}

		UserInfo curUserInfo = getCurUser();
		if (null != usernameTextView) {
			String usernameToSet = "";
			if (null != curUserInfo && null != curUserInfo.username) {
				usernameToSet = curUserInfo.username;
			}
			usernameTextView.setText(usernameToSet);
		}
		if (null != emailTextView) {
			String emailToSet = "";
			if (null != curUserInfo && null != curUserInfo.email) {
				emailToSet = curUserInfo.email;
			}
			emailTextView.setText(emailToSet);
		}
		return true;
	}

	/**
	 * Request code 0 leads to the email change and 1 to the password change; for either, any
	 * result code other than 0 shows a refusal toast. Other request codes only reach super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) { // start modify email
			if (resultCode == 0) { // check password success
				modifyEmail();
			} else {
				Toast.makeText(getActivity(), "密码验证失败, 不能修改邮箱",
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 1) { // start modify password
			if (resultCode == 0) { // check password success
				modifyPassword();
			} else {
				Toast.makeText(getActivity(), "原始密码验证失败, 不能修改密码",
						Toast.LENGTH_SHORT).show();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void gotoUserModificationActivity() {
		String curEmail = emailTextView.getText().toString();
		if (null == curEmail) {
			curEmail = "";
		}

		Intent intent = new Intent(getActivity(), UserModificationActivity.class);
		intent.putExtra("modification_type", "email");
		intent.putExtra("cur_email", curEmail);
		startActivity(intent);
	}

	private EBookSystemLogic getEBookSystemLogic() {
		if (null == eBookSystemLogic) {
			eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
		}
		return eBookSystemLogic;
	}

	private UserInfo getCurUser() {
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		return (theEBookSystemLogic == null) ? null : theEBookSystemLogic
				.getCurUser(getActivity());
	}

	/**
	 * Returns false when no logic instance or no current user exists; otherwise it returns true,
	 * even when the App cast yields null and no task starts.
	 */
	private boolean userLogout() {
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		if (null == theEBookSystemLogic) {
			return false;
		}
		UserInfo curUserInfo = theEBookSystemLogic.getCurUser(getActivity());
		if (null == curUserInfo) {
			return false;
		}

		App app = (App) getActivity().getApplication();
		if (null != app) {
			String deviceId = app.getAppId();
			logoutAsyncTask = new LogoutAsyncTask();
			// Argument order must match doInBackground: 0 device id, 1 name, 2 password.
			logoutAsyncTask.execute(deviceId, curUserInfo.username,
					curUserInfo.password);
		}
		return true;
	}

	/**
	 * Passes the email currently shown as "cur_email", with "modification_type" set to "email".
	 */
	private boolean modifyEmail() {
		if (null == emailTextView) {
			return false;
		}

		String curEmail = emailTextView.getText().toString();
		if (null == curEmail) {
			curEmail = "";
		}

		Intent intent = new Intent(getActivity(), UserModificationActivity.class);
		intent.putExtra("modification_type", "email");
		intent.putExtra("cur_email", curEmail);
		startActivity(intent);
		return true;
	}

	/**
	 * Passes the text in the password row as "cur_password", with "modification_type" set to
	 * "password".
	 */
	private boolean modifyPassword() {
		if (null == passwordTextView) {
			return false;
		}

		String curPassword = passwordTextView.getText().toString();
		if (null == curPassword) {
			curPassword = "";
		}

		Intent intent = new Intent(getActivity(), UserModificationActivity.class);
		intent.putExtra("modification_type", "password");
		intent.putExtra("cur_password", curPassword);
		startActivity(intent);
		return true;
	}

	/**
	 * Runs the logout with the same dialog and cancel handling as the charge task: the dialog is
	 * shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
	 */
	class LogoutAsyncTask extends AsyncTask<String, Void, Boolean> {

		private UserInfo userInfo = null;

		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("正在登出，请稍等...");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// After cancel(true), onPostExecute is not called, so no toast is shown and
					// the activity remains open.
					logoutAsyncTask.cancel(true);
					progressDialog.dismiss();
					logoutAsyncTask = null;
				}
			});
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String deviceID = params[0];
			String name = params[1];
			String password = params[2];

			// A new UserInfo carries only the name and password into userLogout.
			userInfo = new UserInfo();
			userInfo.username = name;
			userInfo.password = password;

			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("device_id", deviceID));
			paramList.add(new BasicNameValuePair("name", name));

			// Stays false when no logic instance is available, which is reported as a logout
			// failure.
			boolean ret = false;
			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if (null != theEBookSystemLogic) {
				ret = theEBookSystemLogic.userLogout(getActivity(), deviceID,
						userInfo);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			String message = ((result == true) ? "登出成功" : "登出失败");
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			// The activity is finished whether the logout succeeded or failed.
			getActivity().finish();
		}
	}
}
