/*
 * Runs a password re-check screen that compares the typed password with the stored current user's
 * password. It tells the calling activity the outcome through setResult, with 0 for a match and 1
 * for a mismatch, then finishes the activity. The EBookSystemLogic instance is fetched lazily and
 * released in onPause, and analytics page start and end are reported under TAG_CH.
 */
package com.valdelio.ebooksystem_politics.ui.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.user.UserInfo;
import com.umeng.analytics.MobclickAgent;

public class UserCheckFragment extends Fragment {

	private static final String TAG = "UserCheckFragment";
	private final String TAG_CH = "密码输入页";
	private EBookSystemLogic eBookSystemLogic = null;
	private String deviceID = "sama-test-device-id";
	private TextView backwardTextView = null;
	private EditText passwordTextView = null;
	private TextView confirmTextView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.user_check_fragment,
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
		passwordTextView = (EditText) rootView
				.findViewById(R.id.user_password_text);
		passwordTextView.setText("");

		confirmTextView = (TextView) rootView.findViewById(R.id.confirm_text);
		confirmTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// toString on EditText text yields "" when nothing is typed, which triggers the
				// prompt toast.
				String enteredPassword = passwordTextView.getText().toString();
				// An empty entry leaves the activity open and sets no result.
				if (null == enteredPassword || enteredPassword.equals("")) {
					Toast.makeText(getActivity(), "请输入当前用户的密码",
							Toast.LENGTH_SHORT).show();
				} else {
					// getCurUser returns null when no logic instance or no current user exists;
					// both cases take the failure branch.
					UserInfo curUserInfo = getCurUser();
					// This is a plain string equality test, so a null stored password always
					// counts as a mismatch.
					if (null != curUserInfo && null != curUserInfo.password
							&& curUserInfo.password.equals(enteredPassword)) {
						// password check passed
						getActivity().setResult(0);
					} else {
						// password check fail
						getActivity().setResult(1);
						String message = "密码错误";
						Toast.makeText(getActivity(), message,
								Toast.LENGTH_SHORT).show();
					}

					// Reached for both outcomes, so the caller receives whichever result code was
					// set just before.
					getActivity().finish(); // finish activity
				}
			}
		});

		updateUI();
		return true;
	}

	private boolean updateUI() {
		return true;
	}

	/**
	 * Lazily fetches the instance; onPause releases and nulls it, so a later call fetches again.
	 */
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
}
