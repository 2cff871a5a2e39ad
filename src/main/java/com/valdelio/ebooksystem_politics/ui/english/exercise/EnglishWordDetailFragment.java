/*
 * Shows one English word's details in an HTML page bundled with the app, displayed in a WebView.
 * loadData reads the serialized word from the host activity's intent and fills in its extended
 * info through the shared logic object if needed, then converts the word to JSON. initViews binds
 * the back button and the WebView, and loadWebView configures and loads the page. Once the page
 * has finished loading, updateUI passes the JSON to the page's render function. The page can call
 * back into toast and playVideo through the object it sees as bridgeAndroid, and its alert calls
 * appear as toasts.
 */
package com.valdelio.ebooksystem_politics.ui.english.exercise;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.ui.mediaplay.FullScreenVideoActivity;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class EnglishWordDetailFragment extends Fragment {

	private final String TAG_CH = "单词详情页(来自练习页)";
	private EBookSystemLogic eBookSystemLogic = null;
	private EnglishWord englishWord = null;
	private String wordJSON = null;
	private TextView backText = null;
	private WebView webView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.english_word_detail_fragment,container, false);
		
		// loadData must run first: initViews returns early when englishWord is null, which leaves
		// webView null, so loadWebView then does nothing.
		loadData();
		initViews(rootView);
		loadWebView();
		
		return rootView;
	}
	
	private void loadData() {
		Bundle bundle = getActivity().getIntent().getExtras();
		if (bundle != null) {
			englishWord = (EnglishWord)bundle.getSerializable("english_word");
			// Extended info is fetched only when the word's flag says it is not yet loaded, so a
			// word that already carries it is not reloaded.
			if ((englishWord != null) && (!englishWord.extendInfoLoaded)) {
				EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
				theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(), englishWord);
			}
			Gson gson = new Gson();
			// wordJSON stays null when the intent has no extras, and updateUI then skips
			// rendering.
			wordJSON = gson.toJson(englishWord);
		}
	}
	
	/**
	 * Creates the shared logic instance on first use and caches it in the field for later calls.
	 */
	private EBookSystemLogic getEBookSystemLogic() {
		if (eBookSystemLogic == null) {
			eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
		}
		return eBookSystemLogic;
	}
	
	private void initViews(View rootView) {
		if ((rootView == null) || (englishWord == null)) {
			return;
		}
		
		// 返回按钮注册响应事件
		backText = (TextView)rootView.findViewById(R.id.common_back_text);
		backText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				getActivity().finish();
			}
		});
		
		// 获取webview控件
		webView = (WebView)rootView.findViewById(R.id.knowledge_webview);
	}
	
	private void loadWebView() {
		if (webView != null) {
			webView.getSettings().setJavaScriptEnabled(true);
	
			/////////////////////////////////////////////////////////////////////////
			// 向JavaScript暴露本对象，名称为bridgeAndroid
			webView.addJavascriptInterface(this, "bridgeAndroid");
			
			/////////////////////////////////////////////////////////////////////////
			// JavaScript->Android调用。
			webView.setWebChromeClient(new WebChromeClient() {
	            @Override
	            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	            	// 通过alert调用Java代码，以Toast显示消息
	            	Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	            	// 注意：调用该方法，完成js方法。一定要调用，否则页面会被卡住。
	                result.cancel();
	                // Returning true marks the alert as handled, so WebView shows no native dialog
	                // of its own.
	                return true;
	            }
	        });
			
			/////////////////////////////////////////////////////////////////////////
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageFinished(WebView view, String url) {
					// Rendering waits for the page to finish loading so that app.control.render
					// exists when the javascript: URL runs.
					updateUI();
				}
				
		        @Override
		        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		            Log.d("page-error",description);
		        }
			});
			
			String jsonExampleUrl = "file:///android_asset/web/search/detail/english_word/index.html";
			
			webView.loadUrl(jsonExampleUrl);
		}
	}
	
	private void updateUI() {
		if (wordJSON != null) {
			// 将单词的json数据交给页面渲染(反斜杠和百分号转义后放入单引号字符串，页面收到原样的json)
			webView.loadUrl("javascript:app.control.render('" + wordJSON.replace("\\", "\\\\").replace("%", "\\u0025") + "');");
		}
	}
	

	@Override  
    public void onResume(){  
        super.onResume();  
        // This start call pairs with onPageEnd in onPause, so analytics count only the time the
        // page is visible.
        MobclickAgent.onPageStart(TAG_CH);
    }  
 
    @Override  
    public void onPause(){  
        super.onPause();  
        MobclickAgent.onPageEnd(TAG_CH);
    } 
    
    /**
     * Called from page JavaScript on a WebView thread, not the UI thread; it shows the message as
     * a short toast.
     */
    @JavascriptInterface
    public void toast(String msg) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
    
    @JavascriptInterface
    public void playVideo(String videoURL) {
    	// Whitespace-only or empty URLs return without starting the player.
    	if (videoURL.trim().length() < 1) {
    		return;
    	}
    	Intent intent = new Intent(getActivity(), FullScreenVideoActivity.class);
		// 将数据传递给播放器
		Bundle bundle = new Bundle();
		// The player reads the address from the "video_url" extra.
		bundle.putString("video_url", videoURL);
		intent.putExtras(bundle);
		
		// 跳转到视频播放界面
		startActivity(intent);
		
		Map<String, String> args = new HashMap<String,String>();
		args.put("pos", "播放微课");
		// The analytics event is sent after the player has been started, tagged with the "pos"
		// value.
		MobclickAgent.onEvent(getActivity(), "english_word_search_detail", args);
    }
}
