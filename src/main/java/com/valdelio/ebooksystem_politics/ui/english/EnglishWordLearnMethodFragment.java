/*
 * Shows the learn methods of the current subject as groups of an expandable list. Each group has
 * two fixed children, "学习" (learn) and "测试" (test). Tapping a child stores that group's method as
 * current through the EBookSystemLogic singleton, then opens the word list or the exercise
 * activity. The logic instance is fetched lazily and released in onStop, while the current
 * collection and the method list are cached in fields that the adapter reads through the
 * fragment's getters. onCreateView lets the host activity set up the root view first, then
 * initViews loads data, attaches the adapter and expands every group.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.ui.english.exercise.EnglishWordExerciseActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class EnglishWordLearnMethodFragment extends Fragment {

	@SuppressWarnings("unused")
	final private String TAG = "EnglishWordLearnMethodFragment";
	
	/**
	 * Fetched lazily by getEnglishWordLogic and released and cleared in onStop, so the first
	 * access after a restart fetches it again.
	 */
	private EBookSystemLogic eBookSystemLogic = null;
	/**
	 * Filled once by getCurKnowledgeCollection and never cleared, so it survives stop and start.
	 */
	private KnowledgeCollection curKnowledgeCollection = null;
	List<KnowledgeCollection> learnMethods = null;
	
	private TextView topTitleTextView = null;		// 标题
	private ExpandableListView learnMethodExpandableListView = null;		// 主要的表格
	private LearnMethodExpandableListViewAdapter learnMethodExpandableListViewAdapter = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.english_word_learn_method_fragment, container, false);

		Activity activity = getActivity();
		// Only an EnglishWordLearnMethodActivity host gets to set up the root view; any other host
		// skips this step.
		if(activity instanceof EnglishWordLearnMethodActivity) {
			EnglishWordLearnMethodActivity englishWordLearnMethodActivity = (EnglishWordLearnMethodActivity)activity;
			if(englishWordLearnMethodActivity != null) { 
				englishWordLearnMethodActivity.init(rootView);
			}
		}
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// After onStop has dropped the logic instance, this gets it again; the cached collection
		// and method list are not refetched.
		loadData();
	}
	
	@Override
	public void onStop() {
		if(eBookSystemLogic != null) { 
			eBookSystemLogic.releaseInstance(getActivity());
			eBookSystemLogic = null;
		}
		super.onStop();
	}
	
	public boolean initViews(View rootView) {
		if(rootView == null) { 
			return false;
		}

		// Warms the caches before the adapter exists, so getGroup in getGroupView finds the method
		// list at once.
		loadData();
		 
		topTitleTextView = (TextView)rootView.findViewById(R.id.english_word_learn_method_top_title);
		if(topTitleTextView != null) { 
			topTitleTextView.setText("学习方法");
		}
		
		learnMethodExpandableListView = (ExpandableListView)rootView.findViewById(R.id.english_word_learn_method_list);
		learnMethodExpandableListViewAdapter = new LearnMethodExpandableListViewAdapter(getActivity());
		learnMethodExpandableListView.setAdapter(learnMethodExpandableListViewAdapter);
		learnMethodExpandableListView.setOnChildClickListener(
				new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
						if(view != null) { 
							TextView learnModeTextView = (TextView)view.findViewById(R.id.learn_method_child_text);
							if(learnModeTextView != null) { 
								String learnModeStr = learnModeTextView.getText().toString();
								// An empty label cannot come from the two real children, whose
								// labels are set in getChildView; a tap on it is reported as
								// unhandled.
								if(learnModeStr != null && (!learnModeStr.equals(""))) { 
									
									// set current method type
									EBookSystemLogic theEBookSystemLogic = getEnglishWordLogic();
									if(theEBookSystemLogic != null) { 
										// Stored settings are scoped by subject, so the current
										// subject id is read before the method is set.
										String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(getActivity());
										
										// get learn methods
										List<KnowledgeCollection> theLearnMethods = getLearnMethods();
										// groupPosition is checked against the cached list, which
										// can differ from the freshly fetched list that
										// getGroupCount counts.
										if(theLearnMethods != null && groupPosition >= 0 && groupPosition < theLearnMethods.size()) {
											if(theLearnMethods.get(groupPosition) != null) { 
												// The logic finds the method by the display name of
												// the tapped group, not by an index.
												theEBookSystemLogic.setCurLearnMethodIdByDisplayName(
														getActivity(), 
														knowledgeSubjectId, 
														theLearnMethods.get(groupPosition).getDisplayName());
											}
										}
									}
									
									// go to corresponding learning activity
									boolean result = true;
									// Child 0 opens the word list and child 1 opens the exercise;
									// getChildrenCount is 2, so the default branch returns true
									// without navigating.
									switch(childPosition) { 
									case 0:
										// 学习
										result = gotoWordListActivity();
										break;
									case 1:
										// 测试
										result = gotoWordExerciseActivity();
										break;
									default:
										break;
									}										
									return result;
								}
							}
						}
						return false;
					}
				}
		);
		// expand all
		int groupCount = learnMethodExpandableListViewAdapter.getGroupCount();
		for(int i = 0; i < groupCount; i++) { 
			learnMethodExpandableListView.expandGroup(i);
		}
		return true;
	}
	
	/**
	 * Returns true only when both caches are filled; neither caller uses the result.
	 */
	private boolean loadData() {
		return (getCurKnowledgeCollection() != null && getLearnMethods() != null);
	}
	
	// 获取逻辑类的单件
	private EBookSystemLogic getEnglishWordLogic() {
		if(eBookSystemLogic == null) { 
			eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
		}
		return eBookSystemLogic;
	}

	// 用户选择的词库
	private KnowledgeCollection getCurKnowledgeCollection() {
		if(curKnowledgeCollection == null) {
			EBookSystemLogic theEBookSystemLogic = getEnglishWordLogic();
			if(theEBookSystemLogic == null) { 
				return null;
			}
			curKnowledgeCollection = theEBookSystemLogic.getCurKnowledgeCollection(getActivity());
		}
		return curKnowledgeCollection;
	}
	
	/**
	 * A null result from getMethods is cached as null, so the next call tries again.
	 */
	public List<KnowledgeCollection> getLearnMethods() {
		if(learnMethods != null) { 
			return learnMethods;
		}
		
		EBookSystemLogic theEBookSystemLogic = getEnglishWordLogic();
		if(theEBookSystemLogic == null) { 
			return null;
		}
		String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(getActivity());
		learnMethods = theEBookSystemLogic.getMethods(getActivity(), knowledgeSubjectId);
		
		return learnMethods;
	}
	// 跳转到词汇学习列表页
	private boolean gotoWordListActivity() { 
		// 启动新的活动页
		Intent intent = new Intent(getActivity(), EnglishWordListActivity.class);
		startActivity(intent);
		return true;
	}
	
	// 跳转到词汇测试页
	private boolean gotoWordExerciseActivity() { 
		// 启动新的活动页
		Intent intent = new Intent(getActivity(), EnglishWordExerciseActivity.class);
		startActivity(intent);
		return true;
	}
	
	/**
	 * Groups are the learn methods and each group has the same two children; positions double as
	 * ids, which hasStableIds reports as stable.
	 */
	public class LearnMethodExpandableListViewAdapter extends BaseExpandableListAdapter { 
		private LayoutInflater inflater = null;
	
		public LearnMethodExpandableListViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns null when there is no current collection, and null for any child position
			// other than 0 or 1.
			KnowledgeCollection theCurKnowledgeCollection = getCurKnowledgeCollection();
			if(theCurKnowledgeCollection == null) { 
				return null;
			}
			
			String childText = null;
			switch(childPosition) { 
			case 0:
				childText = "学习";
				break;
			case 1:
				childText = "测试";
				break;
			default:
				break;
			}
			return childText;
		}
	
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if(convertView == null) { 
				// Inflated with no parent, so the root layout params of the child layout are not
				// applied.
				convertView = inflater.inflate(R.layout.english_word_learn_method_fragment_list_child, null);
			}
			TextView textView = (TextView)convertView.findViewById(R.id.learn_method_child_text);
			if(textView != null) { 
				String childTitle = "";
				switch(childPosition) { 
				case 0:
					childTitle = "学习";
					break;
				case 1:
					childTitle = "测试";
					break;
				default:
					break;
				}
				if(childTitle != null) { 
					textView.setText(childTitle);
				}
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 2;
		}

		@Override
		public Object getGroup(int groupPosition) {
			List<KnowledgeCollection> theLearnMethods = getLearnMethods();
			if(theLearnMethods == null || theLearnMethods.size() <= 0 || groupPosition < 0 || groupPosition >= theLearnMethods.size()) { 
				return null;
			} else {
				return theLearnMethods.get(groupPosition);
			}
		}

		@Override
		public int getGroupCount() {
			int groupCount = 0;
			
			// Returns 0 when there is no current collection; otherwise it counts a freshly fetched
			// method list rather than the cached field.
			KnowledgeCollection theCurKnowledgeCollection = getCurKnowledgeCollection();
			if(theCurKnowledgeCollection != null) { 
				EBookSystemLogic theEbookSystemLogic = getEnglishWordLogic();
				
				if(theEbookSystemLogic != null) { 
					String knowledgeSubjectId = theEbookSystemLogic.getCurLearnKnowledgeSubjectId(getActivity());
					List<KnowledgeCollection> learnMethods = theEbookSystemLogic.getMethods(getActivity(), knowledgeSubjectId);
					if(learnMethods != null) { 
						groupCount = learnMethods.size();
					}
				}
			}
			return groupCount;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if(convertView == null) { 
				convertView = inflater.inflate(R.layout.english_word_learn_method_fragment_list_group, null);
			}
			TextView textView = (TextView)convertView.findViewById(R.id.learn_method_group_text);
			if(textView != null) { 
				String text = "";
				KnowledgeCollection learnMethod = (KnowledgeCollection)getGroup(groupPosition);
				if(learnMethod != null) { 
					text = learnMethod.getDisplayName();
					
					EBookSystemLogic theEBookSystemLogic = getEnglishWordLogic();
					if(theEBookSystemLogic != null) { 
						// A positive count is added to the label: a method "X" with 12 solvable
						// words shows "X(可解决12个词汇)", while 0 shows just "X".
						int solvableWordNum = theEBookSystemLogic.getSolvableKnowledgeNumUnderMethodInCurKnowledgeCollection(getActivity(), learnMethod);
						if(solvableWordNum > 0) { 
							text = learnMethod.getDisplayName() + "(可解决" + solvableWordNum + "个词汇)";
						}
					}
				}
				textView.setText(text);
			}		
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	
	//友盟定义activity的开始时刻
	@Override
	public void onResume() {
		super.onResume();
		// Opens the Umeng analytics page session; onPause ends it under the same name.
		MobclickAgent.onPageStart("EnglishWordLearnMethodFragment");
	}
	
	//友盟定义activity的结束时刻
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("EnglishWordLearnMethodFragment");
	}
}
