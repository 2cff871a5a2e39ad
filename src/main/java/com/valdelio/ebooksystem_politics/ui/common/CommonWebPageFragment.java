/*
 * Hosts a WebView that loads the address passed in the hosting activity's intent extra "url", and
 * exposes this fragment to page scripts as bridgeAndroid. JavaScript alert and confirm calls are
 * shown as native dialogs, with confirm expecting a "##"-separated message. Bridge methods let the
 * page open further pages, play video, show toasts, report errors and close the activity. The
 * methods that navigate or close first check that the current page shares scheme and authority
 * with the starting address. pageUrl is set before the first load and again on each page start, so
 * that check follows the page on screen.
 */
package com.valdelio.ebooksystem_politics.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.ui.mediaplay.FullScreenVideoActivity;
import com.valdelio.ebooksystem_politics.utils.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 通用的网页加载的 Fragment
 *
 */
public class CommonWebPageFragment extends Fragment {
	@SuppressWarnings("unused")
	private final String TAG = "CommonWebPageFragment";
	private final String TAG_CH = "common_web_page_fragment";
	/**
	 * Starting address from the intent; its scheme and authority decide which pages count as own
	 * pages.
	 */
	private String url = null;
	/** 当前显示的页面地址，只有与 url 同源的页面才能经 bridgeAndroid 打开页面、播放视频和关闭页面 */
	private volatile String pageUrl = null;
	private WebView webView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.common_web_page_fragment, container, false);
		// loadData must run before initViews, because initViews ends in updateView, which loads
		// url.
		loadData();
		initViews(rootView);
		
		return rootView;
	}
	
	private void loadData() {
		Intent intent = getActivity().getIntent();
		if(intent != null) {
			url = intent.getStringExtra("url");
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews(View rootView) {
		webView = (WebView) rootView.findViewById(R.id.common_webview);
		
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);
		
		/**请求的时候，自动增加的对象*/
		webView.addJavascriptInterface(this, "bridgeAndroid");
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.cancel();
					}
				});
				builder.setMessage(message);
				final AlertDialog alertDialog = builder.create();
				alertDialog.show();
				// Cancelling at once lets the page's alert() return without waiting for the OK
				// button, while the dialog stays on screen.
				result.cancel();
				
				return true;
			}

			// 消息格式：标题##内容##确定按钮文字##取消按钮文字
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
				// For example "Delete##Remove this book?##Yes##No" splits into title, content, OK
				// label and cancel label; any parts after the fourth are ignored.
				String[] arr = message.split("##");
				
				if(arr.length >= 4) {
					String title = arr[0];
					String content = arr[1];
					String lbOK = arr[2];
					String lbCancel = arr[3];
					AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					builder.setTitle(title)
					.setMessage(content)
					
					.setPositiveButton(lbOK,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setNeutralButton(lbCancel,
					new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							result.cancel();
						}
					});
		
					// Returning true consumes every key, back included, so keys never close the
					// dialog and the page gets its answer from a button or a cancel.
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
							Log.v(TAG, "keyCode==" + keyCode + "event=" + event);
							return true;
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					return true;
				}
				
				// With fewer than four parts, returning false leaves the confirm to WebView's
				// default handling.
				return false;
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Records each page as it begins loading, so the same-origin check follows links
				// followed inside the WebView.
				pageUrl = url;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "onPageFinished: " + url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String url) {
				Log.d("page-error", description);
			}
		});

		updateView();
	}
	
	private void updateView() {
		Log.d(TAG, "pagePath: " + url);
		if(url != null && !url.equals("") && webView != null) {
			// Set before loading, so bridge calls arriving before onPageStarted compare the
			// starting address with itself and pass.
			pageUrl = url;
			webView.loadUrl(url);
		}
	}
	
	@Override
	public void onResume(){
		Log.d(TAG, "onResume");
		super.onResume();
		MobclickAgent.onPageStart(TAG_CH); //统计页面
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH); 
	}
	
	@Override
	public void onAttach(Activity ac){
		Log.d(TAG, "onAttach");
		super.onAttach(ac);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart(){
		Log.d(TAG, "onStart");
		super.onStart();
	}
	
	@Override
	public void onStop(){
		Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// 发送停止运行信号
		if(webView != null) {
			// Runs the page's app.stop() as a stop signal before the fragment is destroyed.
			webView.loadUrl("javascript:app.stop();");
		}
		super.onDestroy();
	}

	// 用来接收来自 javascript 的通信信息
	// 通过 showWebUrl 来触发新一个 web 窗口的打开
	@JavascriptInterface
	public void showWebUrl(String url) {
		// Calls from a page on another scheme or authority are ignored.
		if (!isOwnPage()) {
			return;
		}
		gotoWebActivity(url);
	}

	//获取当前网络状态
	//0：无网络连接
	@JavascriptInterface
	public String getNetworkType() {
		int network = DeviceUtil.getNetworkType(this.getActivity());
		return String.valueOf(network);
	}
	
	@JavascriptInterface
	public void pageError(String msg) {
		// A null message does nothing; otherwise it is shown and also sent to analytics as an
		// error.
		if(msg != null) {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			//添加SDK错误传送
			MobclickAgent.reportError(getActivity(), msg);
		}
	}
	
	@JavascriptInterface
	public void goBack() {
		if (!isOwnPage()) {
			return;
		}
		// Closes the host activity with the activity_finish_out exit animation and no enter
		// animation.
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.activity_finish_out);
	}
	
	@JavascriptInterface
	public void finish() {
		// Same as goBack, so the same-origin check applies here too.
		goBack();
	}
	
	// SDK 14 及以上返回 "1"，否则返回 "0"
	@JavascriptInterface
	public String canFixedHeightBoxScroll() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return "1";

		} else {
			return "0";
		}
	}
	
	@JavascriptInterface
	public void openNewActivityByURL(String url) {
		if (!isOwnPage()) {
			return;
		}
		// Unlike showWebUrl, an empty address here gets a toast instead of being ignored silently.
		if (url == null || url.equals("")) {
			Toast.makeText(this.getActivity(), "URL为空！" , Toast.LENGTH_LONG)
			     .show();
			return;
		}

		// 判断是否能连接到网络。
		if (!doesNetworkAvailable()) {
			showNetworkStatusActivity("网络不给力\n请检查网络连接后重试");
			return;
		}

		Intent intent = new Intent(this.getActivity(),
				CommonWebPageActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
		this.getActivity().overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
	}

	@JavascriptInterface
	public void playVideo(String url) {
		if (!isOwnPage()) {
			return;
		}
		if (url == null || url.equals("")) {
			return;
		}
		Intent intent = new Intent(this.getActivity(),
				FullScreenVideoActivity.class);
		Bundle bundle = new Bundle();
		// The video player is handed the address under the key "video_url".
		bundle.putString("video_url", url);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@JavascriptInterface
	public void toast(String msg, String duration) {
		int iDuration = Toast.LENGTH_SHORT;
		// Any duration other than exactly "long", null included, gives a short toast.
		if(duration != null && duration.equals("long")) {
			iDuration = Toast.LENGTH_LONG;
		}
		
		if(msg != null) {
			Toast.makeText(this.getActivity(), msg, iDuration).show();
		}
	}

	private void gotoWebActivity(String url) {
		if (url == null || url.equals("")) {
			return;
		}

		Intent intent = new Intent(getActivity(), CommonWebPageActivity.class);
		Bundle bundle = new Bundle();  
		// The new activity's fragment reads this extra in loadData.
		bundle.putString("url", url);
 		intent.putExtras(bundle);
		
		startActivity(intent);
		
		getActivity().overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
	}
	
	// 当前页面与 url 的协议、主机和端口相同
	private boolean isOwnPage() {
		Uri own = Uri.parse(url);
		Uri page = Uri.parse(pageUrl);
		return TextUtils.equals(own.getScheme(), page.getScheme()) && TextUtils.equals(own.getAuthority(), page.getAuthority());
	}

	private boolean doesNetworkAvailable() {
		boolean ret = false;
		
		int networkType = DeviceUtil.getNetworkType(getActivity());
		// Only the invalid, WAP, 2G, 3G and WiFi codes are matched; any other code falls to
		// default and counts as unavailable.
		switch (networkType) {
			case DeviceUtil.NETWORK_INVALID :
				ret = false;
				break;
			case DeviceUtil.NETWORK_WAP :
			case DeviceUtil.NETWORK_2G : 
			case DeviceUtil.NETWORK_3G :
			case DeviceUtil.NETWORK_WIFI :
				ret = true;
				break;
			default:
		}
		return ret;
	}
	
	private void showNetworkStatusActivity(String message) {
		Intent intent = new Intent(getActivity(), NetworkStatusActivity.class);
		intent.putExtra("message", message);
		startActivity(intent);
	}
}
