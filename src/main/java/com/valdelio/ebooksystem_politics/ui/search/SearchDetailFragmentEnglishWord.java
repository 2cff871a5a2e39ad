/*
 * Shows one English word's details in a local HTML page inside a WebView. The word data comes
 * either from the local knowledge store when to_app is "1", serialized with Gson, or from an HTTP
 * GET of the item's url, whose "data" field is used. Both paths fill wordJSON and then call
 * loadWebView. When the page finishes loading, updateUI escapes wordJSON and passes it to
 * app.control.render through a javascript: URL. The page calls back through the bridgeAndroid
 * object for toasts, adding the word to the vocabulary book and playing a video.
 */
package com.valdelio.ebooksystem_politics.ui.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.valdelio.ebooksystem_politics.data.WebData;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.ui.mediaplay.FullScreenVideoActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class SearchDetailFragmentEnglishWord extends Fragment {

    private final String TAG = SearchDetailFragmentEnglishWord.class.getSimpleName();
	private final String TAG_CH = "英语单词搜索详情页";

	private SearchEntranceFragment.SearchResultItem resultItem;
	/**
	 * Set only on the local path, so on the remote path it stays null and adding to the vocabulary
	 * book is refused.
	 */
	private EnglishWord word = null;
	
	private TextView backBtn = null;
	private TextView titleTextView = null;

	private WebView webView = null;
	/**
	 * JSON text handed to the page; while it is null, nothing is rendered and the title is left
	 * unchanged.
	 */
	private String wordJSON = null;
	
	public SearchDetailFragmentEnglishWord() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.search_detail_fragment_english_word, container, false);
		initViews(rootView);
		
		loadData();
		
		return rootView;
	}
	
	private void loadData() {
		
		final Activity ac = getActivity();
		
		resultItem = (SearchEntranceFragment.SearchResultItem) getActivity().getIntent().getSerializableExtra("item");
		
		//"to_app" : "1",这个算是single app内部版本的户据
        //"to_app" : "0",这个是跳转到网页获取的版本
		//to_app=1的则直接在本地知识点数据库中搜索 
		if (resultItem.to_app.equals("1")){
			EBookSystemLogic theEBookSystemLogic = EBookSystemLogic.getInstance(ac);
			// The item's app_url content is the search key; if no word is found, Gson serializes
			// the null as the text null.
			word = theEBookSystemLogic.searchWordInKnowledges(ac, resultItem.app_url.content);
			//内部版本，app自己组装网页 
			Gson gson = new Gson();
			// Example: the JSON text a\nb (backslash then n) becomes a\\nb, which the
			// single-quoted literal reads back as a\nb.
			wordJSON = gson.toJson(word).replace("\\", "\\\\"); // 同远程数据，反斜杠加倍，经javascript字符串后仍是JSON的转义
			loadWebView();
		//to_app=0则从远程地址获取数据并显示
		}else{
			requestTask = new SearchDetailTask();
		    requestTask.execute(resultItem.url);
		}
		
	}

    private SearchDetailTask requestTask = null;

    /**
     * doInBackground runs the request off the main thread, while onPostExecute runs on the main
     * thread, so wordJSON and the WebView are touched only there.
     */
    class SearchDetailTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {

            String url = args[0];
            
            return WebData.httpGet(url);
        }

        protected void onPostExecute(String result) {

            // 解析json
            Gson gson = new Gson();
            SearchResponse resJSON = null;
            try {
                resJSON = gson.fromJson(result, SearchResponse.class);
            } catch (JsonSyntaxException e) {
                // 返回的不是JSON（如出错页面），按没有结果处理
            }

            // Gson returns null for null or empty input, and a response without "data" leaves that
            // field null; both cases clear wordJSON so nothing is rendered.
            if (resJSON == null || resJSON.data == null) {
                wordJSON = null;
            } else {
                // Single quotes in remote data become the HTML entity &#39; before backslashes are
                // doubled, as on the local path.
                wordJSON = resJSON.data.replace("'", "&#39;");
                wordJSON = wordJSON.replace("\\", "\\\\");
            }
            
            loadWebView();
        }
    }
    
    private class SearchResponse {

        public String status;
        public String msg;
        public String data;
    }
	
	private void initViews(View rootView) {

		if (rootView != null) {
			backBtn = (TextView) rootView.findViewById(R.id.common_back_text);
			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					getActivity().finish();
				}
			});

			titleTextView = (TextView) rootView.findViewById(R.id.search_detail_title_text);
			
			webView = (WebView) rootView.findViewById(R.id.search_detail_web_view);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebView() {

		webView.getSettings().setJavaScriptEnabled(true);
		// Exposes this fragment's @JavascriptInterface methods to the page as
		// window.bridgeAndroid; those calls arrive on a WebView background thread, which is why
		// toggleAddNewBtn posts its script to the WebView.
		webView.addJavascriptInterface(this, "bridgeAndroid");
		webView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				// Cancelling completes the alert and returning true suppresses the default dialog,
				// so the message appears only as a toast.
				result.cancel();

				return true;
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {
				
				// Rendering waits for the page to finish loading so that app.control is defined
				// when the script runs.
				updateUI();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				
				Log.d("page-error", description);
			}
		});

		webView.loadUrl("file:///android_asset/web/search/detail/english_word/index.html");
	}
	
	/**
	 * 设置页面标题文字并渲染单词数据
	 */
	private void updateUI() {

		if(wordJSON != null) {
			
			titleTextView.setText("英语单词详情页");
			webView.loadUrl("javascript:app.control.render('"+escapeForJsLiteral(wordJSON)+"');");
		}
	}

	/**
	 * 将控制字符、引号、百分号及尖括号转为\\uXXXX形式，以便放入javascript:地址的单引号字符串中
	 */
	private static String escapeForJsLiteral(String value) {

		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == '%' || c == '\'' || c == '"' || c == '<' || c == '>'
					|| c == '\u2028' || c == '\u2029' || c == 0x7f) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 切换添加生词本按钮的显示
	 */
	private void toggleAddNewBtn(boolean isShow) {
		
		// Inserted into the script as a JavaScript boolean literal.
		final String showBtn = isShow ? "true" : "false";
		
		webView.post(new Runnable() {
			public void run() {
				webView.loadUrl("javascript:app.control.toggleAddBtn("+showBtn+")");
			}
		});

		if(isShow) {
			final Map<String, String> args = new HashMap<String, String>();
			args.put("pos", "显示添加生词本");
			MobclickAgent.onEvent(getActivity(), "english_word_search_detail", args);
		}
	}
	
	
	@Override
	public void onResume() {
	    super.onResume();
	  
        MobclickAgent.onPageStart(TAG_CH);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    
        MobclickAgent.onPageEnd(TAG_CH);
	}

	@Override
	public void onStop() {
		// Releases the shared logic instance whenever the screen stops; each later use calls
		// getInstance again.
		EBookSystemLogic.getInstance(getActivity()).releaseInstance(getActivity());
		super.onStop();
	}
	
	@JavascriptInterface
	public void toast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public void addCurrentWordAsNewWord() {
		
		// Null on the remote path or when the local search found no word.
		if(word == null) {
			Toast.makeText(getActivity(), "当前单词没有详细数据", Toast.LENGTH_SHORT).show();
			return;
		}
		
		EBookSystemLogic theEBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
		if (theEBookSystemLogic != null){
			String knowledgeSubjectID = "english";
		    boolean ret = theEBookSystemLogic.addEnglishWordAsNewWord(getActivity(),
		    		                          knowledgeSubjectID, word.basicInfo.knowledgeId);
		    // Whether or not adding succeeded, the button is hidden afterwards and the click is
		    // logged.
		    if (ret){
		    	String content = "已加入 考研英语>生词本 ";
		    	Toast.makeText(getActivity(), content, Toast.LENGTH_LONG).show();
		    }
		    else{
		    	String content = "加入生词本失败";
		    	Toast.makeText(getActivity(), content, Toast.LENGTH_LONG).show();
		    }
				
	    	// 刷新界面
	    	toggleAddNewBtn(false);
	    	
	    	HashMap<String, String> args = new HashMap<String, String>();
			args.put("pos", "点击添加生词本");
			MobclickAgent.onEvent(getActivity(), "english_word_search_detail", args);
		}
	}
	
	@JavascriptInterface
	public void playVideo(String videoURL) {
		
		// An empty or whitespace-only URL is ignored, with no screen opened and no event logged.
		if(videoURL.trim().length() < 1) return;
		
		Intent intent = new Intent(getActivity(), FullScreenVideoActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putString("video_url", videoURL);
		intent.putExtras(bundle);
		startActivity(intent);
		
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("pos", "播放微课");
		MobclickAgent.onEvent(getActivity(), "english_word_search_detail", args);
	}
}
