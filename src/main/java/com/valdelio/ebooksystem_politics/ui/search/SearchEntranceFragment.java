/*
 * Provides a search screen that either queries a remote search service for English words or looks
 * up locally stored politics knowledge pages by code, and lists the results. The subject comes
 * from the host activity's intent; it decides whether typing fetches live suggestions, which
 * search runs, and where a tapped result leads. English searches and suggestions run on background
 * tasks that are cancelled whenever newer input arrives or the fragment pauses. Politics searches
 * run synchronously through the knowledge manager. Both search paths refill one shared result list
 * that backs the result adapter.
 */
package com.valdelio.ebooksystem_politics.ui.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.data.WebData;
import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeManager;
import com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeWebPageActivity;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchEntranceFragment extends Fragment {

	/**
	 * Log tag for parse errors; the Chinese tag below is the page name reported to the analytics
	 * page start and end calls.
	 */
	private final String TAG = "SearchEntranceFragment";
	
	private final String TAG_CH = "搜索结果页";
	
	/**
	 * Either "english" or "politics" selects behaviour; any other value leaves both search paths
	 * and result clicks doing nothing.
	 */
	private String subjectName = "";
	
	private KnowledgeManager knowledgeManager = null;
	
	private EditText searchEditText = null;
	
	private ImageView clearInputBtn = null;
	
	private ListView searchSugListView = null;
	
	private TextView searchBtn = null;
	
	private ArrayAdapter<String> sugAdapter = null;
	
	/**
	 * Shared backing list for the result adapter; every refill clears it and then calls
	 * notifyDataSetChanged so the list view never reads stale items.
	 */
	private List<SearchResultItem> resultItemArray = null;
	
	private SearchResultAdapter searchResultAdapter = null;
	
	private ListView searchResultListView = null;
	
	/**
	 * Pending suggestion task, kept so each keystroke can cancel the previous request before
	 * starting a new one.
	 */
	private SugAsyncTask preTask = null;
	
	private SearchAsyncTask searchTask = null;
	
	private View resultLoadingMask = null;
	
	private View noResultWrap = null;
	
	private TextView noResultTextView = null;
	
	public SearchEntranceFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.search_entrance_fragment,
				container, false);
		
		// Order matters: the adapters must exist before the views are bound to them, and the
		// result list must exist before the adapter reads its size.
		loadData();
		initAdapter();
		initViews(rootView);
		
		return rootView;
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
		
		// Cancelling both tasks here stops their onPostExecute from touching the views after the
		// fragment leaves the screen, since AsyncTask skips onPostExecute for cancelled tasks.
		if (preTask != null) {
			preTask.cancel(true);
			preTask = null;
		}
		
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
		
		// Hiding the mask stops a search cancelled mid-flight from leaving the loading overlay
		// visible when the user returns.
		if (resultLoadingMask != null) {
			resultLoadingMask.setVisibility(View.GONE);
		}
	}
	
	private boolean loadData() {
		// When the intent has no subject_name extra, the subject falls back to "english".
		subjectName = getActivity().getIntent().getStringExtra("subject_name");
		if (subjectName == null) {
			subjectName = "english";
		}
		
		resultItemArray = new ArrayList<SearchResultItem>();
		
		return true;
	}
	
	private boolean initAdapter() {
		sugAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.search_sug_listview_item, R.id.search_result);
		
		searchResultAdapter = new SearchResultAdapter(getActivity());
		
		return true;
	}
	  
	private boolean initViews(View rootView) {

		searchEditText = (EditText) rootView
				.findViewById(R.id.search_text_input);
		if (searchEditText != null) {
			TextWatcher textWatcher = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					// Runs on every edit, so input that is empty after trimming also switches the
					// button to its cancel label and hides the clear icon.
					String word = s.toString().trim();
					if (!word.equals("")) {
						searchBtn.setText("搜索");
						
						clearInputBtn.setVisibility(View.VISIBLE);
					} else {
						searchBtn.setText("取消");
						
						clearInputBtn.setVisibility(View.INVISIBLE);
					}

					// Only the newest suggestion task may post results; the older one is cancelled
					// first so its list can't overwrite newer suggestions.
					if (preTask != null) {
						preTask.cancel(true);
					}

					if (!word.equals("")) {
						noResultWrap.setVisibility(View.GONE);

						// Live suggestions exist only for English; politics codes get none.
						if (subjectName.equals("english")) {
							preTask = new SugAsyncTask();
							preTask.execute(word);
						}
					} else {
						sugAdapter.clear();
					}
					
					// Any edit invalidates the shown results, so the list empties as soon as the
					// query changes.
					resultItemArray.clear();
					searchResultAdapter.notifyDataSetChanged();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
			};
			searchEditText.addTextChangedListener(textWatcher);
			searchEditText
			.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
				@Override
				public boolean onEditorAction(TextView textView, int actionID, KeyEvent event) {
					// Both the IME send action and a hardware Enter key trigger a search;
					// returning false still lets the system run its default action handling.
					if (actionID == EditorInfo.IME_ACTION_SEND) { 
						String word = searchEditText.getText().toString()
								.trim();
						if (!word.equals("")) {
							doSearch(word);
						}
					} else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						String word = searchEditText.getText().toString()
								.trim();
						if (!word.equals("")) {
							doSearch(word);
						}
					}	
					
					return false;
				}
			});
		}

		searchSugListView = (ListView) rootView
				.findViewById(R.id.search_sug_list);
		if (searchSugListView != null) {
			searchSugListView.setAdapter(sugAdapter);
			searchSugListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> listView, View sugItem,
						int position, long id) {
					// Guards against a click arriving after the suggestion adapter was cleared by
					// a newer keystroke.
					if (position < 0 || position >= sugAdapter.getCount()) {
						return;
					}
					String word = sugAdapter.getItem(position);

					if (word != null && !word.equals("")) {
						doSearch(word);
					}
				}
			});
		}

		clearInputBtn = (ImageView) rootView.findViewById(R.id.clear_input_btn);
		clearInputBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which clears suggestions and results
				// and flips the button label, so only focus and keyboard need handling here.
				searchEditText.setText("");
				searchEditText.requestFocus();
				
				InputMethodManager inputManager = (InputMethodManager) getActivity() 
						.getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		searchResultListView = (ListView) rootView.findViewById(R.id.search_result_list);
		searchResultListView.setAdapter(searchResultAdapter);
		searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View sugItem,
					int position, long arg3) {
				SearchResultItem resultItem = (SearchResultItem) searchResultAdapter.getItem(position);
				
				if (resultItem == null) {
					return ;
				}
				
				// English items carry their own data and open a detail screen, so the item must
				// stay Serializable to travel as an intent extra.
				if (subjectName.equals("english")) {
					Intent detailIntent = new Intent(getActivity(), SearchDetailActivity.class);
					detailIntent.putExtra("item", resultItem);
					startActivity(detailIntent);
				} else if (subjectName.equals("politics")) {
					KnowledgeManager theKnowledgeManager = getKnowledgeManager();
					String path = theKnowledgeManager.getPagePathById(getActivity(), resultItem.pageID);
					
					// A null path means the page for this result is not stored on the device, so
					// nothing is opened.
					if (path == null) { // 尚未下载对应的知识点
						Toast.makeText(getActivity(), "该知识点尚未下载！", Toast.LENGTH_LONG).show();
					} else { // 该知识点已经下载，则显示知识点页面
						
						String getArgs = "";
						try {
							// dataID goes in as is while the other ids are URL-encoded; for
							// example dataID 7 and queryID "a b" give
							// "&data_id=7&query_id=a+b&...". If encoding throws, getArgs stays
							// empty and the page still opens.
							getArgs = "&data_id="  + resultItem.dataID
									+ "&query_id="  + URLEncoder.encode(resultItem.queryID, "utf-8")
									+ "&book_id="  + URLEncoder.encode(resultItem.bookID, "utf-8")
									+ "&book_query_id="  + URLEncoder.encode(resultItem.bookQueryID, "utf-8")
									+ "&topic_id="  + URLEncoder.encode(resultItem.topicID, "utf-8")
									+ "&topic_query_id="  + URLEncoder.encode(resultItem.topicQueryID, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						Intent theIntent = new Intent(getActivity(), KnowledgeWebPageActivity.class);
						theIntent.putExtra("page_id", resultItem.pageID); 
						theIntent.putExtra("get_args", getArgs);
						theIntent.putExtra("post_args", "{}");
						theIntent.putExtra("path", path);
						
						startActivity(theIntent);
					}
				}
			}
		});
		
		searchBtn = (TextView)rootView.findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty query turns this button into a close action that finishes the activity
				// with an exit animation instead of searching.
				String word = searchEditText.getText().toString().trim();
				if (word == null || word.equals("")) {
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.push_bottom_out);
				} else {
					doSearch(word);
				}
			}
		});
		
		resultLoadingMask = rootView.findViewById(R.id.search_loading_mask);
		
		noResultWrap = rootView.findViewById(R.id.no_result_wrap); 	
		noResultWrap.setVisibility(View.GONE);
		
		noResultTextView = (TextView) rootView.findViewById(R.id.no_result_textview);
		
		return true;
	}
	
	private void doSearch(String word) {
		if (subjectName.equals("english")) {
			searchEnglish(word);
		} else if (subjectName.equals("politics")) {
			searchPolitics(word);
		}
	}
	
	private void searchEnglish(String word) {
		// A pending suggestion request is cancelled so its results can't reappear over the search
		// results.
		if (preTask != null && !preTask.isCancelled()) {
			preTask.cancel(true);
		}
		searchSugListView.setVisibility(View.INVISIBLE);
		sugAdapter.clear();

		noResultWrap.setVisibility(View.GONE);
		resultLoadingMask.setVisibility(View.VISIBLE);

		String url = 
		"http://www.ebook-search.example/index.php?c=searchctrl&ie=utf8&m=search&pn=0&rn=20&q="
			+ Uri.encode(word);

		// Only one search request runs at a time; starting a new one cancels the previous one so
		// an older response cannot replace newer results.
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		searchTask = new SearchAsyncTask();
		searchTask.execute(url);

	}
	
	/**
	 * Runs entirely on the calling thread, so the loading mask shown here is hidden again before
	 * the method returns.
	 */
	private void searchPolitics(String politicsCode) {
		noResultWrap.setVisibility(View.GONE);
		resultLoadingMask.setVisibility(View.VISIBLE);
		
		// A null result, when nothing matched, makes the JSONArray constructor throw; the catch
		// leaves searchArray empty, which ends in the no-result message.
		String res = searchData(politicsCode);

		ArrayList<SearchResultItem> searchArray = new ArrayList<SearchResultItem>();
		try {
			JSONArray data = new JSONArray(res);
			if (data != null) {
				int len = data.length();
				for (int i = 0; i < len; i++) {
					// Null slots in the array are skipped, so the result count can be lower than
					// data.length().
					if (!data.isNull(i)) { // 过滤空页面
						JSONObject obj = data.getJSONObject(i);
						
						String dataID = obj.getString("id");
						String queryID = obj.getString("query_id");
						
						String pageID = obj.getString("page_id");  
						// bookID and topicID reuse the record's "id" value, the same as dataID,
						// and bookQueryID is always the literal "top_page".
						String bookID = obj.getString("id");
						String bookQueryID = "top_page";
						String topicID = obj.getString("id");
						String topicQueryID = obj.getString("topic_query_id");
						
						String title = obj.getString("title");
						
						SearchResultItem item = new SearchResultItem();
						
						item.pageID = pageID;
						item.dataID = dataID;
						item.queryID = queryID;
						item.bookID = bookID;
						item.bookQueryID = bookQueryID;
						item.topicID = topicID;
						item.topicQueryID = topicQueryID;
						item.title = title;
						// Politics records have no description field, so the title is shown twice.
						item.desc = title;
						
						searchArray.add(item);
					}
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "解析搜索结果JSON失败！！");
			e.printStackTrace();
		}
		
		resultItemArray.clear();
		if (searchArray != null) {
			resultItemArray.addAll(searchArray);
		}
		searchResultAdapter.notifyDataSetChanged();
		resultLoadingMask.setVisibility(View.GONE);
		
		// Unlike the English path, this sets a specific message telling the user to check the code
		// they entered.
		if (searchArray == null || searchArray.size()<1) {
			noResultTextView.setText("搜不到这个编码对应的内容。\n请确认输入的编码是否正确。\n有问题请加官方QQ群：100000001  反馈。");
			noResultWrap.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Joins the manager's raw JSON strings into one array literal and skips empty entries; for
	 * example ["{a}", "", "{b}"] becomes "[{a},{b}]". It returns null when the manager is
	 * unavailable or the list is null or empty.
	 */
	private String searchData(String searchId) {
		String json = null;

		KnowledgeManager theKnowledgeManager = getKnowledgeManager();
		if (theKnowledgeManager != null) {
			List<String> datas = theKnowledgeManager.searchData(getActivity(), searchId);
			if (datas != null && datas.size() > 0) {
				// 将各条结果拼接为 JSON 数组字符串
				StringBuilder sb = new StringBuilder();
				sb.append("[");
				// isFirst puts a comma before each entry except the first one actually appended,
				// so an empty leading entry leaves no stray comma.
				boolean isFirst = true;
				for (String data : datas) {
					if (data != null && !data.equals("")) { // 不添加空的搜索结果页面
						if (!isFirst) {
							sb.append(",");
						} else {
							isFirst = false;
						}
						sb.append(data);
					}
				}
				sb.append("]");

				json = sb.toString();
			}
		}

		return json;
	}
	
	/**
	 * Lazily fetches the manager once and caches it for later calls.
	 */
	private KnowledgeManager getKnowledgeManager() {
		if (knowledgeManager == null) {
			knowledgeManager = KnowledgeManager.getInstance(getActivity());
		}
		
		return knowledgeManager;
	}
	
	/**
	 * Caches the two text views of a result row so recycled rows skip findViewById.
	 */
	private class ResultItemViewHolder {
		public TextView title;
		public TextView desc;
	}
	
	private class SearchResultAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		public SearchResultAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return resultItemArray.size();
		}

		@Override
		public Object getItem(int position) {
			return resultItemArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, since items carry no stable numeric key.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			SearchResultItem item = (SearchResultItem) getItem(position);
			ResultItemViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_result_list_item, null);
				holder = new ResultItemViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.search_result_item_title);
				holder.desc = (TextView) convertView.findViewById(R.id.search_result_item_desc);

				// The larger politics title size is applied only when a row is first inflated;
				// recycled rows keep it through the holder.
				if (subjectName.equals("politics")) {
					holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				}
				
				convertView.setTag(holder);
			} else {
				holder = (ResultItemViewHolder) convertView.getTag();
			}

			holder.title.setText(item.title);
			// Stores the row position on the title view, replaced each time the row is rebound.
			holder.title.setTag(position);

			holder.desc.setText(item.desc);

			return convertView;
		}
	}
	
	/**
	 * Gson target for the remote search response; its field names must match the JSON keys status,
	 * msg and data.
	 */
	private class SearchResult {
		public String status;
		public String msg;
		public ArrayList<SearchResultItem> data;
	}
	
	public class SearchResultItemMeta implements Serializable {
		
		private static final long serialVersionUID = -7120970513007481411L;
		
		public String subject;
		public String data_type;
		public String content;
	} 
	
	/**
	 * Filled by Gson on the English path and by hand on the politics path; the politics-only ids
	 * default to empty strings so URLEncoder.encode never receives null for them.
	 */
	public class SearchResultItem implements Serializable {

		private static final long serialVersionUID = 5963908688096740666L;

		public String title;

		public String desc;

		public String to_app;

		public SearchResultItemMeta app_url;

		public String url; // 该地址进行加载
		
		// 课程体系专用的字段
		public String subjectName = "english";
		public String pageID = "";
		public String dataID = "";
		public String queryID = "";
		public String bookID = "";
		public String bookQueryID = "";
		public String topicID = "";
		public String topicQueryID = "";
	}
	
	private class SearchAsyncTask extends AsyncTask<String, Void, ArrayList<SearchResultItem>> {

		@Override
		protected ArrayList<SearchResultItem> doInBackground(String... params) {
			String url = params[0];
			
			String serverResponse = WebData.httpGet(url);
			
			SearchResult result = null;
			Gson gson = new Gson();
			try {
				result = gson.fromJson(serverResponse, SearchResult.class);
			} catch (Exception e) {
				Log.d("showSearchResult", e.getMessage());
			}
			
			// Success requires status "0" and a non-empty data array; any other response,
			// including unparseable text, yields null, which onPostExecute shows as no results.
			if (result != null
					&& result.status.equals("0")
					&& result.data != null
					&& !result.data.isEmpty()) {
				return result.data;
			} else {
				return null;
			}		
		}
		
		@Override
		protected void onPostExecute(ArrayList<SearchResultItem> searchArray) {
			resultItemArray.clear();
			if (searchArray != null) {
				resultItemArray.addAll(searchArray);
			}
			searchResultAdapter.notifyDataSetChanged();
			resultLoadingMask.setVisibility(View.GONE);
			
			// Covers both a failed request and an empty answer, since doInBackground returns null
			// for either.
			if (searchArray == null || searchArray.size()<1) {
				noResultWrap.setVisibility(View.VISIBLE);
			}
		}	
	}
	
	private class SugAsyncTask extends AsyncTask<String, Void, ArrayList<String>> {

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			try {
				// The 300 ms wait delays the request so that fast typing cancels this task before
				// it reaches the network.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
			
			String word = params[0];		
			String url = "http://www.ebook-search.example/index.php?c=suggestctrl&m=search&subject_id=english&data_type=word&content="
					+ Uri.encode(word);
			
			String result = WebData.httpGet(url);
				
			// Expects a JSON object whose "data" array holds suggestion strings; blank or
			// unparseable replies return null.
			if (!result.trim().equals("")) {
				try {
					ArrayList<String> list = new ArrayList<String>();
					JSONArray data = new JSONObject(result).getJSONArray("data");
					int len = data.length();
					for (int i = 0; i < len; i++) {
						String s = data.getString(i);
						list.add(s);
					}
					
					return list;
				} catch (Exception e) {
					Log.d("json-parse-err", e.getMessage());
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> sugArray) {
			Log.d("sug-async-task-post-execute", sugArray != null ? sugArray.toString() : "null");

			// Clearing first means a null or failed result leaves an empty suggestion list.
			sugAdapter.clear();

			if (sugArray != null) {
				for (String s : sugArray) {
					sugAdapter.add(s);
				}
			}
			// Re-shows the suggestion list that searchEnglish hides when a full search starts.
			searchSugListView.setVisibility(View.VISIBLE);
		}
		
	}
}
