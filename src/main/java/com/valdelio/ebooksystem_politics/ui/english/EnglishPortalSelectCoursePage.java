/*
 * Shows course names as tappable cells in a ViewPager and reports the chosen title to the hosting
 * EnglishPortalActivity. The constructor turns the names into course records at once. init
 * installs EnglishPortalSelectCoursePageCourseAdapter over that shared Vector. The adapter builds
 * each page's GridView when the pager asks for it and caches inflated pages by index until the
 * pager destroys them. At 999 cells per page, lists of 999 names or fewer occupy a single page.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class EnglishPortalSelectCoursePage {
	
	Activity activity = null;
	private Vector<EnglishPortalSelectCoursePageCourse> courses;

	/**
	 * Courses are built here, before init, so courseNames must be non-null; an empty list gives no
	 * courses.
	 */
	public EnglishPortalSelectCoursePage(Activity activity, List<String> courseNames) {
		this.activity = activity;
		setDataOfCourses(courseNames);
	}

	/**
	 * Returns false for a null root; otherwise installs a fresh adapter over the courses built at
	 * construction on the pager in rootView.
	 */
	public boolean init(View rootView) {
		if (rootView == null) {
			return false;
		}

		// Load course view pager
		ViewPager channelViewPager = (ViewPager) rootView.findViewById(R.id.english_portal_select_course_view_pager);
		channelViewPager.setAdapter(new EnglishPortalSelectCoursePageCourseAdapter(activity, courses));
		channelViewPager.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pageNum) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		return true;
	}
	
	/**
	 * Every course gets the same unlearned icon and background, so only the title varies; the
	 * result is always true.
	 */
	private boolean setDataOfCourses(List<String> courseNames) {
		courses = new Vector<EnglishPortalSelectCoursePageCourse>();
		
		for (int i = 0; i < courseNames.size(); i++) {
			String courseTitle = courseNames.get(i);
			courses.add(new EnglishPortalSelectCoursePageCourse(courseTitle, R.drawable.english_portal_select_course_unlearned, R.drawable.channel_icon_bg_01));
		}
		
		return true;
	}
	
	class EnglishPortalSelectCoursePageCourseAdapter extends PagerAdapter {

		private String TAG = "EnglishPortalSelectCoursePageCourseAdapter";
		Map<Integer, View> views = null;
		Vector<EnglishPortalSelectCoursePageCourse> coursesToSelect;
		ViewGroup.LayoutParams layoutParams;
		Activity activity;
		Vibrator vibrator;
		int totalPageNum;
		int maxItemNumPerPage = 999;
		float screenWidth = -1;

		public EnglishPortalSelectCoursePageCourseAdapter(Activity activity, Vector<EnglishPortalSelectCoursePageCourse> channels) {
			this.activity = activity;
			this.coursesToSelect = channels;
			vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
		}

		@Override
		public int getCount() {
			// 999 or fewer courses give one page, an empty list included; past that the count is
			// (size + 999) / 999 in integer division, so 1000 courses give 1999 / 999 = 2 pages.
			int pageCount = 1;

			if (this.coursesToSelect.size() <= maxItemNumPerPage) {
				pageCount = 1;
			} else {
				totalPageNum = (this.coursesToSelect.size() + maxItemNumPerPage) / maxItemNumPerPage;
				pageCount = totalPageNum;
			}
			
			return pageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int index) {
			// A cached page is handed back directly, without being added to the container again.
			if (views != null && views.containsKey(index)) {
				return views.get(index);
			}

			View page = activity.getLayoutInflater().inflate(R.layout.english_portal_select_course_grid, null);
			final GridView gridView = (GridView) page.findViewById(R.id.english_portal_select_course_grid_view);
			
			gridView.setAdapter(new BaseAdapter() {

				@Override
				public int getCount() {
					// Cells on this page are the courses left after earlier pages, capped at 999:
					// with three courses, page 0 shows min(999, 3) = 3.
					int availItemNums = coursesToSelect.size() - maxItemNumPerPage * index;
					int realNumPerPage = availItemNums > maxItemNumPerPage ? maxItemNumPerPage : availItemNums;	// for the last page, may be not full
					return realNumPerPage;
				}

				@Override
				public Object getItem(int position) {
					return position;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parentView) {
					View item = null;
					// Maps the cell to the flat course list via index * 999 + position; positions
					// past the end produce a null view.
					int realIndex = index * maxItemNumPerPage + position;
					if(realIndex <= coursesToSelect.size()-1) {	// if it is not real index, let it be null
						EnglishPortalSelectCoursePageCourse channelInfo = coursesToSelect.get(realIndex);
						
						item = LayoutInflater.from(activity).inflate(R.layout.english_portal_select_course_grid_item, null);

						TextView textView = (TextView) item.findViewById(R.id.english_portal_select_course_grid_item_text_view);
						textView.setText(channelInfo.title);
						
						if (item instanceof RelativeLayout) {
							RelativeLayout rl = (RelativeLayout) item;
						}
						
						// The item was inflated without a parent, so it carries no grid layout
						// params; these ask it to fill its grid cell.
						AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
						item.setLayoutParams(param);
					}
					return item;
				}
			});
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Clicks are ignored unless the hosting activity is an
						// EnglishPortalActivity.
						if(null == activity || !(activity instanceof EnglishPortalActivity) ) {
							return;
						}
						
						EnglishPortalActivity englishPortalActivity = (EnglishPortalActivity)activity;
						if(null == englishPortalActivity) {
							return;
						}

						// Uses the same flat-index mapping as getView, so the title passed to
						// onCourseSelected is the one shown in the tapped cell; out-of-range
						// positions do nothing.
						int realIndex = index * maxItemNumPerPage + position;
						if(realIndex <= coursesToSelect.size()-1) {
							EnglishPortalSelectCoursePageCourse channelInfo = coursesToSelect.get(realIndex);
							englishPortalActivity.onCourseSelected(channelInfo.title);
						}
					}
			});
			
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					layoutParams = new WindowManager.LayoutParams();
					// Vibrates for 2500 ms; returning true consumes the long press, so no course
					// selection fires for it.
					vibrator.vibrate(2500);
					return true;
				}
			});

			((ViewPager) container).addView(page);
			if (views == null) {
				views = new HashMap<Integer, View>();
			}
			views.put(index, page);

			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (views != null && views.containsKey(position)) {
				container.removeView(views.get(position));
				views.remove(position);
			}
		}
		
		/**
		 * Logs each cached index and page at debug level; views must be non-null, which holds only
		 * after the first instantiateItem.
		 */
		private void dumpViews() {
			Log.d(TAG, "====Dump Views:");
			
			Iterator<Map.Entry<Integer, View>> iter = views.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				Object key = entry.getKey();
				Object val = entry.getValue();
				Log.d(TAG, "====(key, value) ==> (" + key + "," + val + ")");
			}
		}
	}
	
	/**
	 * Record for one course; the adapter reads only title, while foreImageId and backImageId are
	 * stored but not drawn here.
	 */
	class EnglishPortalSelectCoursePageCourse {
		public String title;
		public int foreImageId;
		public int backImageId;
		
		public EnglishPortalSelectCoursePageCourse(String title, int foreImageId, int backImageId) {
			this.title = title;
			this.foreImageId = foreImageId;
			this.backImageId = backImageId;
		}
	}
}
