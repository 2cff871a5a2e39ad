/*
 * Runs a code-entry screen that sends the typed code to EBookSystemLogic.userCharge on a
 * background task. The code goes along with the App's id and the stored current user's name and
 * password. The EBookSystemLogic instance is fetched lazily through getEBookSystemLogic and
 * released and nulled in onPause, so the next use fetches it again. ChargeAsyncTask shows a
 * progress dialog before the call, then dismisses it, toasts the outcome and finishes the host
 * activity. Analytics page start and end are reported in onResume and onPause under TAG_CH.
 */
package com.valdelio.ebooksystem_politics.ui.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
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

public class UserChargeFragment extends Fragment {
	private static final String TAG = "UserChargeFragment";
	/**
	 * Page name given to both MobclickAgent.onPageStart and onPageEnd; the two calls pair up only
	 * when they use the same string.
	 */
	private final String TAG_CH = "正版验证页";
	private EBookSystemLogic eBookSystemLogic = null;
	/**
	 * Holds the running task so the progress dialog's cancel listener can reach it; the listener
	 * sets it back to null.
	 */
	private ChargeAsyncTask chargeAsyncTask = null;
	private String deviceID = "sama-test-device-id";
	private TextView backwardTextView = null;
	private EditText identifyingCodeTextView = null;
	private ImageView clearIdentifyingCodeImageView = null;
	private TextView confirmTextView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.user_charge_fragment,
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

	/**
	 * Returns false only for a null root view; otherwise it binds the views, attaches their click
	 * handlers and ends with updateUI.
	 */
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

		identifyingCodeTextView = (EditText) rootView
				.findViewById(R.id.identifying_code_text);
		identifyingCodeTextView.setText("");

		clearIdentifyingCodeImageView = (ImageView) rootView
				.findViewById(R.id.clear_input_btn);
		clearIdentifyingCodeImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (identifyingCodeTextView != null) {
					identifyingCodeTextView.setText("");
				}
			}
		});

		confirmTextView = (TextView) rootView.findViewById(R.id.confirm_text);
		confirmTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String enteredIdentifyingCode = identifyingCodeTextView
						.getText().toString();
				// An EditText's text is never null after toString, so in practice only the empty
				// check stops the submit, with a toast asking for the code.
				if (null == enteredIdentifyingCode
						|| enteredIdentifyingCode.equals("")) {
					Toast.makeText(getActivity(), "请输入验证码", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// The first click may create the logic instance here if onPause released it or it
				// was never fetched.
				EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
				if (null == theEBookSystemLogic) {
					Toast.makeText(getActivity(), "验证失败", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				UserInfo curUserInfo = theEBookSystemLogic
						.getCurUser(getActivity());
				// With no logged-in user the click does nothing, without a toast.
				if (null == curUserInfo) {
					return;
				}

				App app = (App) getActivity().getApplication();
				if (null != app) {
					// The device id sent comes from App.getAppId().
					String deviceId = app.getAppId();
					chargeAsyncTask = new ChargeAsyncTask();
					// Argument order must match the indexes read in doInBackground: 0 device id, 1
					// name, 2 password, 3 code.
					chargeAsyncTask.execute(deviceId, curUserInfo.username,
							curUserInfo.password, enteredIdentifyingCode);
				}
			}
		});

		updateUI();
		return true;
	}

	private boolean updateUI() {
		return true;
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
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
	 * so the dialog is created and dismissed on the UI thread.
	 */
	class ChargeAsyncTask extends AsyncTask<String, Void, Boolean> {

		private UserInfo userInfo = null;

		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("正在验证，请稍等...");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so after a
					// cancel no toast is shown and the activity stays open.
					chargeAsyncTask.cancel(true);
					progressDialog.dismiss();
					chargeAsyncTask = null;
				}
			});
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String deviceID = params[0];
			String name = params[1];
			String password = params[2];
			String chargeCode = params[3];

			// A new UserInfo carries only the name and password into userCharge.
			userInfo = new UserInfo();
			userInfo.username = name;
			userInfo.password = password;

			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("device_id", deviceID));
			paramList.add(new BasicNameValuePair("name", name));

			// Stays false when no logic instance can be obtained, which is reported as a failure.
			boolean ret = false;
			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if (null != theEBookSystemLogic) {
				ret = theEBookSystemLogic.userCharge(getActivity(), deviceID,
						userInfo, chargeCode);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			// For a failure whose last error is "X", the final text is "验证失败, 错误: X"; an empty or
			// null last error leaves just "验证失败".
			String message = ((result == true) ? "验证成功" : "验证失败");
			if (!result) {
				EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
				if (null != theEBookSystemLogic) {
					String lastError = theEBookSystemLogic
							.getLastErrorOfUserOperation(getActivity());
					if (null != lastError && !lastError.equals("")) {
						message += (", 错误: " + lastError);
					}
				}
			}
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			// The activity is finished after both success and failure.
			getActivity().finish();
		}
	}
}
