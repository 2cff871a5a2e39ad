/*
 * Builds the English portal's channel launcher: a ViewPager whose pages are grids of up to four
 * icon-and-title cells, where a tap starts an activity. init fills a fixed channel list and hands
 * that same Vector to EnglishPortalPageChannelAdapter. The adapter splits the list into pages and
 * builds each page's GridView when the pager asks for it. It caches inflated pages by index until
 * the pager destroys them.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.ui.english.exercise.EnglishWordExerciseActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class EnglishPortalPageChannel {
	
	private Vector<EnglishPortalPageChannelInfo> channels;
	Activity activity = null;

	public EnglishPortalPageChannel(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns false only for a null root, before anything is loaded; otherwise it rebuilds the
	 * channel list and installs a new adapter on the pager, which rootView must contain.
	 */
	public boolean init(View rootView) {
		if (rootView == null) {
			return false;
		}

		// Must run before the adapter is created, since the adapter keeps the channels reference
		// it is given at construction.
		loadChannels();

		// Load page channel view pager
		ViewPager channelViewPager = (ViewPager) rootView.findViewById(R.id.english_portal_fragment_learn_mode_view_pager);
		channelViewPager.setAdapter(new EnglishPortalPageChannelAdapter(activity, channels));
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
	 * Replaces any previous list; the two entries share one background and differ in title and
	 * icon, and their order matches the position cases in the click handler.
	 */
	private void loadChannels() {
		channels = new Vector<EnglishPortalPageChannelInfo>();
		
		channels.add(new EnglishPortalPageChannelInfo("玩词", R.drawable.english_portal_channel_01, R.drawable.channel_icon_bg_01));
		channels.add(new EnglishPortalPageChannelInfo("背词", R.drawable.english_portal_channel_02, R.drawable.channel_icon_bg_01));
	}
	
	class EnglishPortalPageChannelAdapter extends PagerAdapter {

		private String TAG = "EnglishPortalPageChannelAdapter";
		/**
		 * Inflated pages keyed by page index, created on the first instantiateItem and pruned in
		 * destroyItem; a page still present here is handed back instead of being inflated again.
		 */
		Map<Integer, View> views = null;
		Vector<EnglishPortalPageChannelInfo> channels;
		ViewGroup.LayoutParams layoutParams;
		Activity activity;
		Vibrator vibrator;
		int totalPageNum;
		int maxItemNumPerPage = 4;
		float screenWidth = -1;

		public EnglishPortalPageChannelAdapter(Activity activity, Vector<EnglishPortalPageChannelInfo> channels) {
			this.activity = activity;
			this.channels = channels;
			vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
		}

		@Override
		public int getCount() {
			// Up to four channels fit on one page; beyond that the count is (size + 4) / 4 in
			// integer division, so five or six channels give 9/4 or 10/4, both 2 pages, and the
			// value is also kept in totalPageNum.
			int pageCount = 1;

			if (this.channels.size() <= maxItemNumPerPage) {
				pageCount = 1;
			} else {
				totalPageNum = (this.channels.size() + maxItemNumPerPage) / maxItemNumPerPage;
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
			// A cached page is returned as is, without being added to the container again.
			if (views != null && views.containsKey(index)) {
				return views.get(index);
			}

			View page = activity.getLayoutInflater().inflate(R.layout.english_portal_channel_grid, null);
			final GridView gridView = (GridView) page.findViewById(R.id.english_portal_grid_view);
			
			gridView.setAdapter(new BaseAdapter() {

				@Override
				public int getCount() {
					// Cells on this page are the channels left after earlier pages, capped at
					// four: with six channels, page 0 gets min(4, 6) = 4 and page 1 gets 6 - 4 =
					// 2.
					int availItemNums = channels.size() - maxItemNumPerPage * index;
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
					// Maps the cell to the flat channel list, so page 1, position 1 is channel 1 *
					// 4 + 1 = 5; a position past the end yields a null view.
					int realIndex = index * maxItemNumPerPage + position;
					if(realIndex <= channels.size()-1) {	// if it is not real index, let it be null
						EnglishPortalPageChannelInfo channelInfo = channels.get(realIndex);
						
						item = LayoutInflater.from(activity).inflate(R.layout.english_portal_channel_grid_item, null);
						ImageView imageView = (ImageView) item.findViewById(R.id.english_portal_grid_item_image_view);
						imageView.setImageResource(channelInfo.foreImageId);
						TextView textView = (TextView) item.findViewById(R.id.english_portal_grid_item_text_view);
						textView.setText(channelInfo.title);
						
						if (item instanceof RelativeLayout) {
							RelativeLayout rl = (RelativeLayout) item;
						}
					}
					return item;
				}
			});
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = null;
						// Keys on the cell position within this grid: 0 opens the word exercise, 1
						// the word list, and any other position shows a short toast without
						// starting an activity.
						switch(position) {
						case 0:
							intent = new Intent(activity, EnglishWordExerciseActivity.class);
							break;
						case 1:
							intent = new Intent(activity, EnglishWordListActivity.class);
							break;
						default:
							Toast.makeText(activity, "Unsupported", Toast.LENGTH_SHORT).show();
							break;
						}
						
						if (intent != null) {
							activity.startActivity(intent);
						}
					}
			});
			
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					layoutParams = new WindowManager.LayoutParams();
					// Vibrates for 2500 ms; returning true consumes the long press, so the item
					// click handler does not also run for it.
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
		 * Logs each cached index and its page at debug level; views must already be non-null,
		 * which holds only after the first instantiateItem.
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
	 * Holder for one channel: title and foreImageId are drawn in the grid cell, while backImageId
	 * is only stored.
	 */
	class EnglishPortalPageChannelInfo {
		public String title;
		public int foreImageId;
		public int backImageId;
		
		public EnglishPortalPageChannelInfo(String title, int foreImageId, int backImageId) {
			this.title = title;
			this.foreImageId = foreImageId;
			this.backImageId = backImageId;
		}
	}
}
