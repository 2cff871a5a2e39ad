/*
 * Shows a login screen with username and password fields and three buttons: log in, register, and
 * enter as guest. The login button reads both fields, takes a device id from the App object and
 * runs a LoginAsyncTask. That task shows a cancelable progress dialog and calls
 * EBookSystemLogic.userLogin on a background thread. On success it finishes the host activity; on
 * failure it toasts a message with the logic layer's last error. The register and guest buttons
 * each start another activity with a transition animation and then finish this one. The logic
 * instance is fetched lazily and cached in a field that the fragment and its task share.
 */
package com.valdelio.ebooksystem_politics.ui.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.user.UserInfo;
import com.valdelio.ebooksystem_politics.ui.main.MainPortalActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// 注意: 数据统计功能分析中, 需要同时在所有涉及的Activity或Fragment中导入com.umeng.analytics.MobclickAgent
public class UserLoginFragment extends Fragment
{
	private static final String TAG = "UserLoginFragment";
	/**
	 * Page name passed to both MobclickAgent.onPageStart and onPageEnd; both calls use this one
	 * field, so the start and end always name the same page.
	 */
	private final String TAG_CH = "用户登录页";
	
	/**
	 * Filled on first use by getEBookSystemLogic and kept for the fragment's lifetime; it is never
	 * released here.
	 */
	private EBookSystemLogic eBookSystemLogic = null;
	
	// 登录涉及的异步任务
	private LoginAsyncTask loginAsyncTask = null;
	
	private TextView backwardTextView = null;
	
	// 用户名
	private EditText userNameTextView = null;
	// 密码
	private EditText userPasswordTextView = null;
	
	// 登录控件
	private TextView loginTextView = null;
	// 注册控件
	private TextView registrationTextView = null;
	// 游客登录
	private TextView guestLoginTextView = null;
	
	public UserLoginFragment()
	{
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.user_login_fragment, container, false);
		initViews(rootView);
		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		loadData();
		// updateUI blanks both fields, so each resume wipes whatever the user had typed before
		// leaving the screen.
		updateUI();
		// 友盟数据统计
		MobclickAgent.onPageStart(TAG_CH);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// 友盟数据统计
		MobclickAgent.onPageEnd(TAG_CH);
	}
	
	// 加载数据
	private boolean loadData()
	{
		return true;
	}
	
	// 更新界面
	private boolean updateUI()
	{
		// If no logic instance is available the fields are left untouched and false is returned.
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		if (theEBookSystemLogic == null)
		{
			return false;
		}
		
		// 用户名
		if (userNameTextView != null)
		{
			String userName = "";
			userNameTextView.setText(userName);
		}
		// 密码
		if (userPasswordTextView != null)
		{
			String password = "";
			userPasswordTextView.setText(password);
		}
		
		return true;
	}
	
	// 初始化界面
	private boolean initViews(View rootView)
	{
		if (rootView == null)
		{
			return false;
		}
		
		backwardTextView = (TextView)rootView.findViewById(R.id.common_back_text);
		// Back finishes the host activity, which closes the login screen entirely.
		backwardTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				getActivity().finish();
			}
		});
		
		userNameTextView = (EditText)rootView.findViewById(R.id.user_login_fragment_login_username_text);
		userPasswordTextView = (EditText)rootView.findViewById(R.id.user_login_fragment_login_password_text);
		
		loginTextView = (TextView)rootView.findViewById(R.id.user_login_fragment_login_button);
		// The null checks let a layout that lacks one of these buttons still inflate, with that
		// action simply not wired.
		if (loginTextView != null)
		{
			loginTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					userLogin();
				}
			});
		}
		
		registrationTextView = (TextView)rootView.findViewById(R.id.go_register_btn);
		if (registrationTextView != null)
		{
			registrationTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					gotoUserRegistrationActivity();
				}
			});
		}
		
		guestLoginTextView = (TextView)rootView.findViewById(R.id.user_login_fragment_guest_login_text);
		if (guestLoginTextView != null)
		{
			guestLoginTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					gotoMainPortalActivity();
				}
			});
		}
		
		// Calling updateUI here clears the fields right after inflation, before onResume clears
		// them again.
		updateUI();
		
		return true;
	}
	
	// 注册用户
	private void gotoUserRegistrationActivity()
	{
		Intent theIntent = new Intent(getActivity(), UserRegistrationActivity.class);
		startActivity(theIntent);
		getActivity().overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
		
		// Finishing the host activity takes the login screen off the back stack, so Back from
		// registration does not return here.
		getActivity().finish();
	}
	
	// 进入主门户
	private void gotoMainPortalActivity()
	{
		Intent theIntent = new Intent(getActivity(), MainPortalActivity.class);
		startActivity(theIntent);
		getActivity().overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
	
		// Guest entry skips the logic layer entirely; no user is set before the portal opens.
		getActivity().finish();
	}
	
	private EBookSystemLogic getEBookSystemLogic()
	{
		// Lazy lookup; later calls reuse the cached instance without calling getInstance again.
		if (eBookSystemLogic == null)
		{
			eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
		}
		
		return eBookSystemLogic;
	}
	
	// 登录
	private boolean userLogin()
	{
		// Note that a task can be executed only once (an exception will be thrown 
		// if a second execution is attempted.)
		if (loginAsyncTask != null)
		{
			// cancel(true) may interrupt the old task's thread, and a cancelled task gets
			// onCancelled instead of onPostExecute, so only the newest attempt reports a result.
			loginAsyncTask.cancel(true);
		}
		
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		if (theEBookSystemLogic == null)
		{
			return false;
		}
		
		String username = userNameTextView.getText().toString();
		
		String password = userPasswordTextView.getText().toString();
		
		// If the application object is null no task is started, yet the method still returns true.
		App app = (App)(getActivity().getApplication());
		if (app != null)
		{
			String deviceId = app.getAppId();
			
			// 登录
			loginAsyncTask = new LoginAsyncTask();
			// Argument order deviceId, username, password must match the args[0..2] reads in
			// doInBackground.
			loginAsyncTask.execute(deviceId, username, password);
		}
		
		return true;
	}
	
	// 登录涉及的异步任务
	class LoginAsyncTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Built in doInBackground from the entered name and password and handed to the logic
		 * layer.
		 */
		private UserInfo userInfo = null;
		// 等待进度条
		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPreExecute()
		{
			// 显示进度条
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("正在登录，请稍等...");
			// Dismissing the dialog with Back cancels the task and clears the field, so the next
			// login click does not try to cancel it again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0)
				{
					loginAsyncTask.cancel(true);
					progressDialog.dismiss();
					loginAsyncTask = null;
				}
			});
			progressDialog.show();
		}
		
		@Override
        protected Boolean doInBackground(String... args)
		{
			String deviceID = args[0];
			String name = args[1];
			String password = args[2];
			
			userInfo = new UserInfo();
			userInfo.username = name;
			userInfo.password = password;
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("device_id", deviceID));
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("password", password));
			
			boolean ret = false;
			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if (theEBookSystemLogic != null)
			{
				// Runs off the UI thread; its boolean result decides onPostExecute's branch.
				ret = theEBookSystemLogic.userLogin(getActivity(), deviceID, userInfo);
			}
			
			return ret;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// 页面已销毁（如旋转屏幕）
			if (getActivity() == null)
			{
				return;
			}
			
			// 关闭进度条
			progressDialog.dismiss();
			
			// 登录成功后, 会自动关闭当前页面
			String message = null;
			// result is a Boolean and is unboxed for each comparison.
			if (result == true)
			{
				message = "登录成功";
			}
			else
			{
				message = "登录失败";
			}
			
			// 显示错误信息
			if (result == false)
			{
				// 获取登录失败的错误信息
				EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
				if (theEBookSystemLogic != null)
				{
					String lastError = theEBookSystemLogic.getLastErrorOfUserOperation(getActivity());
					// The error text is appended only when non-empty, for example giving "登录失败,
					// 错误: " followed by that error.
					if ((lastError != null) && (!lastError.equals("")) )
					{
						message += ", 错误: " + lastError;
					}			
				}
				// Only failures are toasted; on success the activity closes without a toast.
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
			
			if (result == true)
			{
				getActivity().finish();
			}
		}
	};
	
	
}
