/*
 * Builds a paged lesson picker for an English portal screen. A numbered lesson list is generated,
 * and a ViewPager adapter lays it out as grids of up to maxItemNumPerPage lessons per page. The
 * outer class owns the lesson Vector and creates the adapter on the first init; setTotalLessonNum
 * rebuilds the list and hands it to the adapter. Each grid reads the shared lessonsToSelect list
 * whenever it draws, and reports a tapped lesson's title to a hosting EnglishPortalActivity. Page
 * views are cached in a map keyed by page index from instantiateItem until destroyItem.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class EnglishPortalSelectLessonPage {
	Activity activity = null;
	EnglishPortalSelectLessonPageLessonAdapter englishPortalSelectLessonPageLessonAdapter = null;

	private Vector<EnglishPortalSelectLessonPageLesson> lessons;

	class EnglishPortalSelectLessonPageLesson {
		public String title;
		public int foreImageId, backImageId;

		public EnglishPortalSelectLessonPageLesson(String title, int foreImageId, int backImageId) {
			this.title = title;
			this.foreImageId = foreImageId;
			this.backImageId = backImageId;
		}
	}

	/**
	 * The lessons are built here, before init, so the adapter created in init already has its
	 * data.
	 */
	public EnglishPortalSelectLessonPage(Activity activity, int totalLessonNum) {
		this.activity = activity;
		loadLessons(totalLessonNum);
	}

	/**
	 * Returns false on a null root. The adapter is created only once, so a later init call on a
	 * new root view attaches the same adapter and its cached pages.
	 */
	public boolean init(View rootView) {
		if (rootView == null) {
			return false;
		}

		ViewPager lessonViewPager = (ViewPager) rootView.findViewById(R.id.english_portal_select_lesson_view_pager);

		if (this.englishPortalSelectLessonPageLessonAdapter == null)
			this.englishPortalSelectLessonPageLessonAdapter = new EnglishPortalSelectLessonPageLessonAdapter(activity, lessons);
		lessonViewPager.setAdapter(englishPortalSelectLessonPageLessonAdapter);
		// Every callback is empty, so changing pages triggers nothing.
		lessonViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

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
	 * If this runs before init, only the Vector is replaced, and init later passes that list to
	 * the new adapter.
	 */
	public boolean setTotalLessonNum(int totalLessonNum) {
		loadLessons(totalLessonNum);
		if (this.englishPortalSelectLessonPageLessonAdapter != null)
		{
			this.englishPortalSelectLessonPageLessonAdapter.setLessons(lessons);
		}
		return true;
	}


	private void loadLessons(int totalLessonNum) {
		// A new Vector is made each time rather than clearing the old one, so the adapter keeps
		// the previous list until setLessons is called. A zero or negative count gives an empty
		// list.
		lessons = new Vector<EnglishPortalSelectLessonPageLesson>();

		for(int i=0;i < totalLessonNum;i++) {
			// Titles are 1-based, e.g. i = 0 gives "1", and the title is the value passed to
			// onLessonSelected.
			String title = String.valueOf(i+1);
			lessons.add(new EnglishPortalSelectLessonPageLesson(title, R.drawable.english_portal_select_lesson_unlearned, R.drawable.channel_icon_bg_01));	
		}
	}

	class EnglishPortalSelectLessonPageLessonAdapter extends PagerAdapter {
		private String TAG = "EnglishPortalSelectLessonPageLessonAdapter";
		Activity activity;
		private int totalLessonNum = 0;
		Vector<EnglishPortalSelectLessonPageLesson> lessonsToSelect;
		Map<Integer, View> views = null;

		/**
		 * With 999 per page, any list of up to 999 lessons fits on one page.
		 */
		int maxItemNumPerPage = 999;
		int totalPageNum;

		float screenWidth = -1;
		ViewGroup.LayoutParams layoutParams;
		Vibrator vibrator;

		public EnglishPortalSelectLessonPageLessonAdapter(Activity activity, Vector<EnglishPortalSelectLessonPageLesson> lessons) {
			this.activity = activity;
			this.lessonsToSelect = lessons;
			this.vibrator = (Vibrator)this.activity.getSystemService(Context.VIBRATOR_SERVICE);
			DisplayMetrics dm = this.activity.getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;  
			
		}
		
		/**
		 * Stores the given reference without copying it. notifyDataSetChanged makes the pager
		 * query getItemPosition for each page.
		 */
		public boolean setLessons(Vector<EnglishPortalSelectLessonPageLesson> lessons) {
			lessonsToSelect = lessons;
			notifyDataSetChanged();
			
			return true;
		}
		

		@Override
		public int getCount() {
			// For example, 1000 lessons give (1000 + 998) / 999 = 2 pages. Any list of 999 or
			// fewer, including an empty one, gives a single page.
			if (lessonsToSelect.size() <= maxItemNumPerPage)
				return 1;

			totalPageNum = (lessonsToSelect.size() + maxItemNumPerPage - 1) / maxItemNumPerPage;

			return totalPageNum;
		}

		@Override
		public int getItemPosition(Object object) {
			// rebuild the pages on a new lesson count, so that their grids show it
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int index) {
			// A cached page is returned as it is, without being added to the pager again.
			if (views != null && views.containsKey(index)) {
				return views.get(index);
			}

			LayoutInflater inflater = this.activity.getLayoutInflater();
			final View item = inflater.inflate(R.layout.english_portal_select_lesson_grid, null);
			GridView gridView = (GridView) item.findViewById(R.id.english_portal_select_lesson_grid_view);
			gridView.setAdapter(new BaseAdapter(){

				@Override
				public int getCount() {
					// lessons remaining from this page on, capped at one page
					int availItemNums = lessonsToSelect.size() - maxItemNumPerPage * index;
					if (availItemNums > maxItemNumPerPage)
						return maxItemNumPerPage;

					return availItemNums;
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
				public View getView(int position, View convertView, ViewGroup parent) {
					View item = null;
					// Maps a grid cell to a position in the full list. For example, page 1, cell 0
					// gives 1 * 999 + 0 = 999.
					int realIndex = index * maxItemNumPerPage + position; 
					// Cells past the end of the list return a null view.
					if (realIndex <= lessonsToSelect.size() - 1) {
						EnglishPortalSelectLessonPageLesson channelInfo = lessonsToSelect.get(realIndex);

						item = LayoutInflater.from(activity).inflate(R.layout.english_portal_select_lesson_grid_item, null);
						ImageView imageView = (ImageView) item.findViewById(R.id.english_portal_select_lesson_grid_item_image_view);
						imageView.setImageResource(channelInfo.foreImageId);
						TextView textView = (TextView) item.findViewById(R.id.english_portal_select_lesson_grid_item_text_view);
						textView.setText(channelInfo.title);

						RelativeLayout relativeLayout = null;
						if (item instanceof RelativeLayout) {
							relativeLayout = (RelativeLayout) item;
						}

						// Makes each lesson view fill its grid cell.
						AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
								AbsListView.LayoutParams.MATCH_PARENT); item.setLayoutParams(param);

					}

					return item;
				}});

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps are ignored unless the host activity is an EnglishPortalActivity.
					if (activity != null && activity instanceof EnglishPortalActivity) {
						EnglishPortalActivity englishPortalActivity = (EnglishPortalActivity)activity;
						if (englishPortalActivity != null) {
							int realIndex = index * maxItemNumPerPage + position; 
							if (realIndex <= lessonsToSelect.size() - 1) {
								EnglishPortalSelectLessonPageLesson channelInfo = lessonsToSelect.get(realIndex);
								englishPortalActivity.onLessonSelected(channelInfo.title);
							}
						}
					}
				}});

			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					layoutParams = new WindowManager.LayoutParams();
					// Vibrates for 2500 ms. Returning true consumes the long press, so the item
					// click listener does not also fire for it.
					vibrator.vibrate(2500);
					return true;
				}

			});

			((ViewPager) view).addView(item);

			if (views == null) {
				views = new HashMap<Integer, View>();
			}
			// The view is cached so that instantiateItem can reuse it and destroyItem can find it
			// for removal.
			views.put(index, item);

			return item;
		}

		@Override
		public void destroyItem(ViewGroup view, int index, Object object) {
			// Pages that are not in the cache are ignored, so removing a page twice does nothing.
			if (views == null || views != null && !views.containsKey(index)) {
				return;
			}

			view.removeView(views.get(index));
			views.remove(index);
		}

		/**
		 * Logs each cached page index with its view. The views map is only created in
		 * instantiateItem, so this needs at least one page to have been built first.
		 */
		private void dumpViews() {
			Log.d (TAG, "====Dump Views:");
			for (Iterator iter = views.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				Object key = entry.getKey();
				Object val = entry.getValue();
				Log.d (TAG, "====(key, value) ==> (" + key + "," + val + ")");
			}
		}
	}
}
