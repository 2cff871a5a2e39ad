/*
 * Builds a test screen with a back label and an expandable list of entries that open payment
 * flows. The inner adapter fills a group-name list and a name-to-items map once in its
 * constructor. It answers every count, item and view query from them, with bounds checks that give
 * 0 or null for invalid positions. Expanding a group collapses all the others. The child-click
 * listener maps group 0's two children to a payment activity and to a web page activity loaded
 * with a fixed address.
 */
package com.valdelio.ebooksystem_politics.ui.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.payment.PaymentActivity;
import com.valdelio.ebooksystem_politics.ui.common.CommonWebPageActivity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TestFragment extends Fragment {
	private final String TAG = "TestFragment";
	
	private TextView backTextView = null;
	private ExpandableListView testListView = null;
	private TestListViewAdapter testListViewAdapter = null;
	
	public TestFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.test_fragment, container, false);
		
		loadData();
		initViews(rootView);
		
		return rootView;
	}
	
	private boolean loadData() {
		return true;
	}
	
	private void initViews(View rootView) {
		backTextView = (TextView)rootView.findViewById(R.id.test_fragment_header_goback_text);
		if (backTextView != null) {
			backTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Finishes the hosting activity, using activity_finish_out as its exit
					// animation and no enter animation for the screen beneath.
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.activity_finish_out);
				}
			});
		}
		testListView = (ExpandableListView)rootView.findViewById(R.id.test_list_view);
		if (testListView != null) {
			testListViewAdapter = new TestListViewAdapter(getActivity());
			testListView.setAdapter(testListViewAdapter);
			
			// keep only one group expanded at a time
			testListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				// Collapses every group other than the one just expanded; for example, with three
				// groups and group 1 expanded, groups 0 and 2 collapse. With the single group
				// loadData builds, nothing is collapsed.
				public void onGroupExpand(int groupPosition) {
					for (int i = 0; i < testListViewAdapter.getGroupCount(); i++) {	
						if (groupPosition != i) {
							testListView.collapseGroup(i);
						}
					}
				}
			});
			
			testListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					boolean hasHandled = false;
					// Any click with a non-null view is reported as handled, even for positions
					// that fall through to default and start nothing.
					if (v != null) {
						switch (groupPosition) {
						// Only group 0 has actions: child 0 starts PaymentActivity and child 1
						// opens the web page screen.
						case 0: {// for alipay test
							switch(childPosition) {
							case 0: {
								gotoPaymentByAliSDKActivity();
							}
							break;
							case 1: {
								gotoPaymentByAliWapActivity();
							}
							break;
							default:
								break;
							}
						}
						break;
						default:
							break;
						}
						hasHandled = true;
					}
					return hasHandled;
				}
			});
		}
		
		updateUI();
	}
	
	private boolean updateUI() {
		return true;
	}
	
	private void gotoPaymentByAliSDKActivity() {
		Intent intent = new Intent(getActivity(), PaymentActivity.class);
		startActivity(intent);
	}
	
	private void gotoPaymentByAliWapActivity() {
		Intent intent = new Intent(getActivity(), CommonWebPageActivity.class);
		// The web page activity receives the address through the "url" extra.
		intent.putExtra("url", "http://203.0.113.10:8296/alipay/wap/php/index.php");
		startActivity(intent);
	}
	
	private class ListViewHolderForGroup {
		private TextView groupNameTextView = null;
		private ImageView foldingImageView = null;
	}
	
	private class ListViewHolderForChild {
		private TextView childNameTextView = null;
	}
	
	/**
	 * groupNames keeps the group order and groupItems maps each name to its children; both are set
	 * by loadData in the constructor, so getChild can read groupItems without a null check.
	 */
	private class TestListViewAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater = null;
		private List<String> groupNames = null;
		private Map<String, List<String>> groupItems = null;
		
		public TestListViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			loadData();
		}

		public Object getChild(int groupPosition, int childPosition) {
			Object childObj = null;
			
			// Each level is bounds-checked, so an out-of-range group or child yields null instead
			// of an exception, and getChildView then shows an empty string.
			if (groupNames != null && groupNames.size() > 0) {
				if (groupPosition >= 0 && groupPosition < groupNames.size()) {
					String groupName = groupNames.get(groupPosition);
					if (groupItems.containsKey(groupName)) {
						List<String> currentGroupItems = groupItems.get(groupName);
						if (currentGroupItems != null && currentGroupItems.size() > 0) {
							if (childPosition >= 0 && childPosition < currentGroupItems.size()) {
								childObj = currentGroupItems.get(childPosition);
							}
						}
					}
				}
			}
			
			return childObj;
		}

		/**
		 * Ids are plain positions; with hasStableIds returning true they stay consistent because
		 * the data never changes after construction.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ListViewHolderForChild listViewHolder = null;

			// A new row is inflated and its text view cached in the tag, while a recycled row
			// reuses the cached holder, so findViewById runs once per inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.test_fragment_list_child, null);
				listViewHolder = new ListViewHolderForChild();

				listViewHolder.childNameTextView = (TextView)convertView
						.findViewById(R.id.test_item_title_text);
				convertView.setTag(listViewHolder);
			} else {
				listViewHolder = (ListViewHolderForChild) convertView.getTag();
			}

			if (listViewHolder != null && listViewHolder.childNameTextView != null) {
				String showText = "";
				String testItemName = (String)getChild(groupPosition, childPosition);
				if (testItemName != null) {
					showText = testItemName;
				}
				listViewHolder.childNameTextView.setText(showText);
			}

			return convertView;
		}

		/**
		 * Resolves the name through getGroup, so an invalid position gives null and a count of 0;
		 * for group 0 the count is 2.
		 */
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			String groupName = (String)getGroup(groupPosition);
			if (groupName != null && groupItems != null && groupItems.containsKey(groupName)) {
				List<String> selectedItems = groupItems.get(groupName);
				if (selectedItems != null) {
					count = selectedItems.size();
				}
			}
			return count;
		}

		public Object getGroup(int groupPosition) {
			if (groupNames != null && groupNames.size() > 0) {
				if (groupPosition >= 0 && groupPosition < groupNames.size()) {
					return groupNames.get(groupPosition);
				}
			}
			return null;
		}

		public int getGroupCount() {
			return groupNames == null ? 0 : groupNames.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ListViewHolderForGroup listViewHolder = null;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.test_fragment_list_group, null);
				listViewHolder = new ListViewHolderForGroup();

				listViewHolder.groupNameTextView = (TextView)convertView
						.findViewById(R.id.test_group_title_text);
				listViewHolder.foldingImageView = (ImageView)convertView
						.findViewById(R.id.test_group_folding);
				convertView.setTag(listViewHolder);
			} else {
				listViewHolder = (ListViewHolderForGroup) convertView.getTag();
			}

			if (listViewHolder != null) {
				if (listViewHolder.groupNameTextView != null) {
					String showText = "";
					String groupName = (String)getGroup(groupPosition);
					if (groupName != null) {
						showText = groupName;
					}
					listViewHolder.groupNameTextView.setText(showText);
				}
				if (listViewHolder.foldingImageView != null) {
					// Expanded groups show the fold arrow and collapsed ones the unfold arrow; the
					// image is set on every bind because recycled rows may come from either state.
					int imageId = (isExpanded ? R.drawable.english_word_detail_fold_arrow_pic
							: R.drawable.english_word_detail_unfold_arrow_pic);
					listViewHolder.foldingImageView.setImageResource(imageId);
				}
			}

			return convertView;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * Creates both collections anew and adds a group's list only if absent, so a repeated
		 * group name would add to the same list. The result is one group with two children, which
		 * matches the click handler's positions 0 and 1.
		 */
		private boolean loadData() {
			groupNames = new LinkedList<String>();
			groupItems = new HashMap<String, List<String>>();
			
			String groupName = "\u963f\u91cc\u652f\u4ed8";
			groupNames.add(groupName);
			if (groupItems.get(groupName) == null) {
				groupItems.put(groupName, new LinkedList<String>());
			}
			List<String> currentGroupItems = groupItems.get(groupName);
			currentGroupItems.add("\u5feb\u6377\u652f\u4ed8(\u65e0\u7ebf) SDK");
			currentGroupItems.add("\u624b\u673a\u652f\u4ed8(wap)");
			
			return true;
		}
	}
	
}
