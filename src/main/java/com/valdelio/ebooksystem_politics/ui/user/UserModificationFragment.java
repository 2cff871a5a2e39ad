/*
 * Hosts two edit forms, one for email and one for password, and shows the form chosen by the
 * "modification_type" string extra in the host activity's intent. On each resume loadData reads
 * that extra. updateUI then shows the matching layout, compared case-insensitively, and fills the
 * email field from the current user. Each save handler validates its input, assigns the new value
 * to the UserInfo returned by EBookSystemLogic.getCurUser and finishes the activity. The logic
 * instance is obtained lazily and released in onPause, so each resume acquires it again.
 * UserModificationAsyncTask shows a progress dialog, waits two seconds in the background, then
 * sets a new current user and finishes the activity.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.user.UserInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// 注意: 数据统计功能分析中, 需要同时在所有涉及的Activity或Fragment中导入com.umeng.analytics.MobclickAgent
public class UserModificationFragment extends Fragment
{
	private final static String TAG = "UserRegistrationFragment";
	/**
	 * Page name used to pair the MobclickAgent onPageStart and onPageEnd calls.
	 */
	private final String TAG_CH = "账户信息修改";
	
	/**
	 * Obtained lazily by getEBookSystemLogic; onPause releases it and resets it to null.
	 */
	private EBookSystemLogic eBookSystemLogic = null;
	
	// 前台Activity传递进来的数据, 用以判定modify的类型: email, password
	private String modificationType = null;
	
	// 测试用设备ID
	private String deviceID = "dev-test-device-id";	
	
	// 返回预览页面
	private TextView backwardTextView = null;
	
	/**
	 * Container for the email form; updateUI sets it VISIBLE or GONE.
	 */
	private LinearLayout modificationEmailLayout = null;
	// 编辑完毕后的保存按钮
	private TextView saveEmailImageView = null;
	// 注册的email
	private EditText emailTextView = null;
	// 清除Email图标
	private ImageView clearEmailImageView = null;
	
	/**
	 * Container for the password form; updateUI toggles it opposite to the email layout.
	 */
	private LinearLayout modificationPasswordLayout = null;
	// 编辑完毕后的保存按钮
	private TextView savePasswordImageView = null;
	// 原始密码
	private EditText originalPasswordTextView = null;
	// 清除原始密码图标
	private ImageView clearOriginalPasswordImageView = null;
	// 密码
	private EditText passwordTextView = null;
	// 清除密码图标
	private ImageView clearPasswordImageView = null;
	// 密码(确认)
	private EditText passwordConfirmTextView = null;
	// 清除密码(确认)图标
	private ImageView clearConfirmedPasswordImageView = null;
	
	// 修改相关的异步任务
	private UserModificationAsyncTask userModificationAsyncTask = null;
	
	public UserModificationFragment()
	{
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// loadData must run before updateUI so modificationType is set when the visible layout is
		// chosen.
		loadData();
		updateUI();
		// 友盟数据统计
		MobclickAgent.onPageStart(TAG_CH);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();	
		
		// Resetting the field to null makes the next getEBookSystemLogic call fetch a fresh
		// instance through getInstance.
		if (eBookSystemLogic != null)
		{
			eBookSystemLogic.releaseInstance(getActivity());
			eBookSystemLogic = null;
		}
		
		// 友盟数据统计
		MobclickAgent.onPageEnd(TAG_CH);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.user_modification_fragment, container, false);
		initViews(rootView);
		return rootView;
	}
	
	// 加载数据
	private boolean loadData()
	{
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		if (theEBookSystemLogic == null)
		{
			return false;
		}
		
		// 获取Intent获取的信息
		boolean ret = false;
		// The extra comes from the hosting activity's launch intent, not from fragment arguments.
		Intent intent = getActivity().getIntent();
		if (intent != null)
		{
			// 获取modification类型
			modificationType = intent.getStringExtra("modification_type");
			ret = true;
		}
		
		return ret;
	}
	
	// 初始化界面
	private boolean initViews(View rootView)
	{
		if (rootView == null)
		{
			return false;
		}
		
		// Backward
		backwardTextView = (TextView)rootView.findViewById(R.id.common_back_text);
		backwardTextView.setOnClickListener(new View.OnClickListener()
		{						
			@Override
			public void onClick(View arg0)
			{
				getActivity().finish();
			}
		});
		
		//
		// Email
		//
		modificationEmailLayout = (LinearLayout)rootView.findViewById(R.id.user_modification_email_layout);
		
		// 保存按钮
		saveEmailImageView = (TextView)rootView.findViewById(R.id.save_email_btn);
		// Saving email changes only the in-memory current user; no network call is made here.
		saveEmailImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// 修改email
				if (emailTextView != null)
				{
					String email = emailTextView.getText().toString();
					// getText().toString() yields a string, so only the empty check matters here;
					// whitespace-only input such as " " passes.
					if (email == null || (email != null && email.equals("")))
					{
						Toast.makeText(getActivity(), "邮箱不能为空", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// 当前用户
						UserInfo curUserInfo = getCurUser();
						// With no current user, nothing happens: no toast is shown and the screen
						// stays open.
						if (curUserInfo != null)
						{
							curUserInfo.email = email;
							Toast.makeText(getActivity(), "邮箱修改成功", Toast.LENGTH_SHORT).show();
							getActivity().finish();
						}
					}
				}
			}
		});
		
		// Email
		emailTextView = (EditText)rootView.findViewById(R.id.user_modification_email_text);
		
		// 清除按钮
		clearEmailImageView = (ImageView)rootView.findViewById(R.id.clear_email_image);
		clearEmailImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (emailTextView != null)
				{
					emailTextView.setText("");
				}
			}
		});
		
		//
		// Password
		//
		modificationPasswordLayout = (LinearLayout)rootView.findViewById(R.id.user_modification_password_layout);
		
		// 保存按钮
		savePasswordImageView = (TextView)rootView.findViewById(R.id.save_password_btn);
		// The checks run in order: the original password first, then an empty new password, then
		// the confirmation. Only the first failing check is reported.
		savePasswordImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// 密码修改
				if (originalPasswordTextView == null || passwordTextView == null || passwordConfirmTextView == null)
				{
					return;
				}
				
				// 当前用户
				UserInfo curUserInfo = getCurUser();
				if (curUserInfo == null)
				{
					// Without a current user the click is ignored silently.
					return;
				}
				
				// 获取密码
				String originalPassword = originalPasswordTextView.getText().toString();
				String newPassword = passwordTextView.getText().toString();
				String confirmedPassword = passwordConfirmTextView.getText().toString();
				
				// 检验原始密码
				if (curUserInfo.password == null || originalPassword == null || (!(curUserInfo.password).equals(originalPassword)))
				{
					Toast.makeText(getActivity(), "修改密码失败. 请输入正确的原始密码.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// 新密码不能为空
				if (newPassword == null || (newPassword != null && newPassword.equals("")))
				{
					Toast.makeText(getActivity(), "修改密码失败. 新密码不能为空.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// 二次输入密码不一致
				if (confirmedPassword == null || (confirmedPassword != null && confirmedPassword.equals("")) || (!newPassword.equals(confirmedPassword)))
				{
					Toast.makeText(getActivity(), "修改密码失败. 再次输入的新密码不一致.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// 修改密码
				curUserInfo.password = newPassword;
				Toast.makeText(getActivity(), "密码修改成功", Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
		});
		
		// 原始密码
		originalPasswordTextView = (EditText)rootView.findViewById(R.id.user_modification_password_original_password_text);
		
		// 清除原始密码按钮
		clearOriginalPasswordImageView = (ImageView)rootView.findViewById(R.id.clear_original_password_image);
		clearOriginalPasswordImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (originalPasswordTextView != null)
				{
					originalPasswordTextView.setText("");
				}
			}
		});
		
		// 密码
		passwordTextView = (EditText)rootView.findViewById(R.id.user_password_text);
		
		// 清除密码按钮
		clearPasswordImageView = (ImageView)rootView.findViewById(R.id.clear_new_password_image);
		clearPasswordImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (passwordTextView != null)
				{
					passwordTextView.setText("");
				}
			}
		});
		
		// 密码(确认)
		passwordConfirmTextView = (EditText)rootView.findViewById(R.id.user_password_conform_text);
		
		// 清除密码(确认)按钮
		clearConfirmedPasswordImageView = (ImageView)rootView.findViewById(R.id.clear_confirm_new_password_image);
		clearConfirmedPasswordImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (passwordConfirmTextView != null)
				{
					passwordConfirmTextView.setText("");
				}
			}
		});
			
		// On first creation modificationType is still null, so this call changes no visibility;
		// the later onResume call decides the layout.
		updateUI();
		
		return true;
	}
	
	// 更新用户界面
	private boolean updateUI()
	{
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		if (theEBookSystemLogic == null)
		{
			return false;
		}
		
		// 根据传递进来的modify类型显示界面
		if (modificationType != null && modificationType.equalsIgnoreCase("email"))
		{
			if (modificationEmailLayout != null)
			{
				modificationEmailLayout.setVisibility(View.VISIBLE);
			}
			if (modificationPasswordLayout != null)
			{
				modificationPasswordLayout.setVisibility(View.GONE);
			}
		}
		else if (modificationType != null && modificationType.equalsIgnoreCase("password"))
		{
			if (modificationEmailLayout != null)
			{
				modificationEmailLayout.setVisibility(View.GONE);
			}
			if (modificationPasswordLayout != null)
			{
				modificationPasswordLayout.setVisibility(View.VISIBLE);
			}
		}
		
		// 显示当前用户的邮箱
		if (emailTextView != null)
		{
			// Refilled on every resume from the current user, which overwrites unsaved edits in
			// the field.
			UserInfo curUserInfo = getCurUser();
			if (curUserInfo != null && curUserInfo.email != null)
			{
				emailTextView.setText(curUserInfo.email);
			}
		}
		
		return true;
	}
	
	private EBookSystemLogic getEBookSystemLogic()
	{
		if (eBookSystemLogic == null)
		{
			eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
		}
		
		return eBookSystemLogic;
	}
	
	// 获取当前用户
	private UserInfo getCurUser()
	{
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		// Null when the logic instance is unavailable, which the save handlers treat as no current
		// user.
		return (theEBookSystemLogic == null) ? null : theEBookSystemLogic.getCurUser(getActivity());
	}
	
	
	// 修改涉及的异步任务
	class UserModificationAsyncTask extends AsyncTask<String, Void, String>
	{
		private UserInfo userInfo = null;
		// 等待进度条
		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPreExecute()
		{
			// 显示进度条
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("正在注册，请稍等...");
			// Cancelling the dialog cancels the task and clears the field, so a later run starts
			// from a new instance.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0)
				{
					userModificationAsyncTask.cancel(true);
					progressDialog.dismiss();
					userModificationAsyncTask = null;
				}
			});
			progressDialog.show();
		}
		
		@Override
        protected String doInBackground(String... args)
		{
			// Expects four strings in this order: deviceID, email, name, password.
			String deviceID = args[0];
			String email = args[1];
			String name = args[2];
			String password = args[3];
			
			userInfo = new UserInfo();
			userInfo.username = name;
			userInfo.email = email;
			userInfo.password = password;
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("device_id", deviceID));
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("password", password));
			
			// 等待2秒
			try
			{
				// Runs on the background thread; if cancel(true) interrupts the sleep, the catch
				// below absorbs the exception.
				Thread.sleep(2000);
			}
			catch (Exception e)
			{
				// Can not sleep 2000ms
			}
			// The String result is always null, and onPostExecute does not use it.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// 关闭进度条
			progressDialog.dismiss();
			
			Toast.makeText(getActivity(), "注册成功", Toast.LENGTH_SHORT).show();
			
			// 记录传递过来的userinfo为当前用户
			if (userInfo != null)
			{
				EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
				if (theEBookSystemLogic != null)
				{
					// The UserInfo built in doInBackground becomes the current user, replacing the
					// previous one.
					theEBookSystemLogic.setCurUser(getActivity(), userInfo);
				}
			}
			
			getActivity().finish();
		}
	}
}
