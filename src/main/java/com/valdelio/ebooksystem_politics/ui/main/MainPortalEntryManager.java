/*
 * Builds the swipeable grid of entries on the main portal from the knowledge collections of the
 * subject currently being learned. init loads the entries, then hands that same list to a pager
 * adapter. The adapter splits the list into pages of at most four grid cells and inflates each
 * page when the pager asks for it. Only book-type collections flagged for the portal become
 * entries, and each is bound to the activity it opens based on its id. Tapping a cell makes that
 * collection the current one by display name and starts its activity, unless the shared click
 * throttle rejects the tap.
 */
package com.valdelio.ebooksystem_politics.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeCollectionOutlineActivity;
import com.valdelio.ebooksystem_politics.ui.knowledge.UserDefinedKnowledgeCollectionActivity;
import com.valdelio.ebooksystem_politics.utils.MultiClickThrottle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 主门户页面入口管理器
 * 
 */
public class MainPortalEntryManager {

	// ebook system logic
	private EBookSystemLogic eBookSystemLogic = null;

	// activity
	private Activity activity = null;

	// click throttle
	private MultiClickThrottle clickThrottle = null;

	// main portal entries
	private List<MainPortalEntry> entries = null;

	/**
	 * The logic instance is not fetched here; getEBookSystemLogic looks it up lazily on first use.
	 */
	public MainPortalEntryManager(Activity activity) {
		this.activity = activity;
		this.clickThrottle = new MultiClickThrottle();
	}

	/**
	 * Returns false only for a null root. Entries are loaded first so the adapter built next sees
	 * the filled list, and the view pager must exist in the root layout since its lookup is used
	 * directly.
	 */
	public boolean init(View rootView) {

		boolean result = false;

		if (rootView == null) {
			result = false;
		} else {

			loadEntries();

			ViewPager entryViewPager = (ViewPager) rootView.findViewById(R.id.main_portal_view_pager);

			// The adapter holds the manager's own list, not a copy, so it shows whatever
			// loadEntries put there.
			MainPortalEntryPageViewAdapter adapter = new MainPortalEntryPageViewAdapter(activity, getEntries());
			entryViewPager.setAdapter(adapter);

			entryViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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

			result = true;
		}

		return result;
	}

	/**
	 * If the logic is unavailable or the subject has no collections, this returns before clearing,
	 * so any earlier entries stay.
	 */
	private void loadEntries() {

		EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
		if (theEBookSystemLogic != null) {

			String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(activity);
			List<KnowledgeCollection> knowledgeCollections = theEBookSystemLogic.getKnowledgeCollections(activity,
					knowledgeSubjectId);
			if (knowledgeCollections == null || knowledgeCollections.size() <= 0) {
				return;
			}

			List<MainPortalEntry> theEntries = getEntries();
			if (theEntries == null) {
				return;
			}

			// Cleared before refilling so that a repeated init does not add each entry twice.
			theEntries.clear();

			for (KnowledgeCollection collection : knowledgeCollections) {

				// A collection needs all three: non-null, flagged for the portal, and of the
				// book-of-knowledge type.
				if (collection != null
						&& collection.showOnMainPortal
						&& (collection.getType() == KnowledgeCollection.KnowledgeCollectionType.KNOWLEDGE_COLLECTION_TYPE_BOOK_OF_KNOWLEDGE)) {

					Class targetClass = null;

					if (collection.getId() != null) {

						// The three word_ suffixes all open the outline screen, and the exact id
						// ebook_diy_books opens the user-defined screen; any other id leaves
						// targetClass null, so the collection is dropped.
						if (collection.getId().endsWith("word_whole")) {

							targetClass = KnowledgeCollectionOutlineActivity.class;

						} else if (collection.getId().endsWith("word_multi_mean")) {

							targetClass = KnowledgeCollectionOutlineActivity.class;

						} else if (collection.getId().endsWith("word_real_exam")) {

							targetClass = KnowledgeCollectionOutlineActivity.class;

						} else if (collection.getId().equals("ebook_diy_books")) {

							targetClass = UserDefinedKnowledgeCollectionActivity.class;
						}
					}

					if (targetClass != null) {
						// Every entry gets the same cover drawable, whatever the collection.
						MainPortalEntry entry = new MainPortalEntry(collection, R.drawable.main_portal_channel_05,
								targetClass);
						theEntries.add(entry);
					}
				}
			}
		}
	}

	/**
	 * Caches the logic instance on the first call; if getInstance returns null, it is asked again
	 * on the next call.
	 */
	public EBookSystemLogic getEBookSystemLogic() {

		if (eBookSystemLogic == null) {
			eBookSystemLogic = EBookSystemLogic.getInstance(activity);
		}

		return eBookSystemLogic;
	}

	/**
	 * Makes the collection with this display name current for the current subject; returns false
	 * if the logic is unavailable, otherwise whatever the logic reports.
	 */
	private boolean setCurKnowledgeCollectionByDisplayName(String knowledgeCollectionDisplayName) {

		boolean result = false;

		EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
		if (theEBookSystemLogic == null) {
			result = false;
		} else {

			String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(activity);

			result = theEBookSystemLogic.setCurLearnKnowledgeCollectionIdByDisplayName(activity, knowledgeSubjectId,
					knowledgeCollectionDisplayName);
		}

		return result;
	}

	/**
	 * Same steps as above, but sets the current learning method by its display name.
	 */
	private boolean setCurMethodByDisplayName(String methodDisplayName) {

		boolean result = false;

		EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
		if (theEBookSystemLogic == null) {
			result = false;
		} else {

			String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(activity);

			result = theEBookSystemLogic.setCurLearnMethodIdByDisplayName(activity, knowledgeSubjectId,
					methodDisplayName);
		}

		return result;
	}

	/**
	 * Created lazily so callers never see null; init passes this same instance to the adapter.
	 */
	private List<MainPortalEntry> getEntries() {

		if (entries == null) {
			entries = new LinkedList<MainPortalEntry>();
		}

		return entries;
	}

	/**
	 * 用于展示入口数据的实体
	 * 
	 */
	class MainPortalEntry {

		// 知识结构集
		public KnowledgeCollection knowledgeCollection = null;

		// 封面图片
		public int bookImageResId;

		// 封面颜色
		public int coverColor;

		// 目标 Activity
		public Class destActivity;

		/**
		 * coverColor is parsed from a fixed hex string; if parsing fails it becomes 0, which
		 * getView treats as no background color.
		 */
		public MainPortalEntry(KnowledgeCollection knowledgeCollection, int bookImageResId, Class destActivity) {
			this.knowledgeCollection = knowledgeCollection;
			this.bookImageResId = bookImageResId;
			this.destActivity = destActivity;
			try {
				coverColor = Color.parseColor("#648fd0");
			} catch (Exception e) {
				coverColor = 0;
				e.printStackTrace();
			}
		}
	}

	/**
	 * 入口分页适配器
	 * 
	 */
	class MainPortalEntryPageViewAdapter extends PagerAdapter {

		// tag
		private String TAG = "MainPortalEntryPageViewAdapter";

		// activity
		private Activity activity = null;

		// 震动器
		private Vibrator vibrator = null;

		// to show entries
		private List<MainPortalEntry> entriesToShow = null;

		// page views
		private Map<Integer, View> pageViews = null;

		// total page num
		private int totalPageNum = 0;

		// max entry num per page
		private int maxItemNumPerPage = 4;

		// 屏幕宽度
		private float screenWidth = -1;

		// 屏幕密度
		private float density = -1;

		/**
		 * Keeps the shared entry list and gets the vibrator service used by long clicks; screen
		 * width and density come from the display metrics.
		 */
		public MainPortalEntryPageViewAdapter(Activity activity, List<MainPortalEntry> channels) {

			this.activity = activity;

			this.entriesToShow = channels;

			vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

			/**
			 * 获取屏幕密度
			 */
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();

			screenWidth = dm.widthPixels;

			density = dm.density;// 屏幕密度
		}

		/**
		 * Rounds up to whole pages of four: 9 entries give (9 + 3) / 4 = 3 pages. Four or fewer
		 * entries, including none or a null list, give one page.
		 */
		@Override
		public int getCount() {

			int pageNum;

			if (entriesToShow != null && entriesToShow.size() > maxItemNumPerPage) {
				totalPageNum = (entriesToShow.size() + maxItemNumPerPage - 1) / maxItemNumPerPage;
				pageNum = totalPageNum;
			} else {
				pageNum = 1;
			}

			return pageNum;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by their root view, since instantiateItem returns the view itself.
			return view == object;
		}

		/**
		 * Returns the cached view if this page index was already built; otherwise inflates a grid
		 * for the page, adds it to the pager and caches it by index.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int index) {

			Object result = null;

			if (pageViews != null && pageViews.containsKey(index)) {
				result = pageViews.get(index);
			} else {

				View child = activity.getLayoutInflater().inflate(R.layout.main_portal_entry_grid, null);

				result = child;

				final GridView gridView = (GridView) child.findViewById(R.id.main_portal_grid_view);

				BaseAdapter adapter = new BaseAdapter() {

					@Override
					public int getCount() {

						// Counts the items left from this page's first slot, capped at four: with
						// 9 entries, page 0 gives 9 capped to 4, and page 2 gives 9 - 8 = 1.
						int availItemNums = entriesToShow.size() - (maxItemNumPerPage * index);
						availItemNums = availItemNums > maxItemNumPerPage ? maxItemNumPerPage : availItemNums;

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

						View result = null;

						// Maps the cell on this page to its list position, e.g. page 1 cell 2 is
						// entry 6.
						final int realIndex = (index * maxItemNumPerPage) + position;

						if (realIndex > (entriesToShow.size() - 1)) {
							result = null;
						} else {

							GridViewHolder holder = null;

							// Recycled cells reuse the holder stored in their tag; new cells are
							// inflated and get a fresh holder.
							if (convertView == null) {

								result = LayoutInflater.from(activity).inflate(R.layout.main_portal_entry_grid_item,
										gridView, false);

								holder = new GridViewHolder();

								holder.bookCoverImageView = (ImageView) result
										.findViewById(R.id.main_portal_grid_item_book_cover_image_view);
								holder.titleTextView = (TextView) result
										.findViewById(R.id.main_portal_grid_item_title_text_view);
								holder.nameTextView = (TextView) result
										.findViewById(R.id.main_portal_grid_item_entry_text_view);

								result.setTag(holder);

							} else {

								result = convertView;

								holder = (GridViewHolder) result.getTag();
							}

							if (holder == null) {
								result = null;
							} else {

								MainPortalEntry entryInfo = entriesToShow.get(realIndex);

								// The holder remembers its entry so that the click handler can
								// read the destination activity from it.
								holder.entryInfo = entryInfo;

								// 封面
								if (holder.bookCoverImageView != null) {

									if (entryInfo.bookImageResId >= 0) {

									}

									// Zero marks a failed color parse, so in that case the
									// background is left as it is.
									if (entryInfo.coverColor != 0) {
										holder.bookCoverImageView.setBackgroundColor(entryInfo.coverColor);
									}
								}

								if (holder.titleTextView != null) {

									if (entryInfo.knowledgeCollection != null
											&& entryInfo.knowledgeCollection.getDisplayName() != null) {
										// The title and name views both show the collection's
										// display name.
										holder.titleTextView.setText(entryInfo.knowledgeCollection.getDisplayName());

										holder.nameTextView.setText(entryInfo.knowledgeCollection.getDisplayName());
									}
								}
							}
						}

						return result;
					}
				};

				gridView.setAdapter(adapter);

				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						if (activity == null) {
							return;
						}

						if (view == null) {
							return;
						}

						// A tap the throttle rejects is dropped before any state changes.
						if (!clickThrottle.isLegal()) {
							return;
						}

						int realIndex = (index * maxItemNumPerPage) + position;

						if (entriesToShow != null && realIndex >= 0 && realIndex >= entriesToShow.size()) {

						}

						// Looks up the entry with the same page-and-cell mapping that getView
						// uses.
						MainPortalEntry entryInfo = entriesToShow.get(realIndex);

						if (entryInfo == null) {
							return;
						}

						if (entryInfo != null &&
								(entryInfo.knowledgeCollection != null)
								&& (entryInfo.knowledgeCollection.getDisplayName() != null)) {
							// The tapped collection becomes current before the activity starts;
							// the result of that call is not checked.
							setCurKnowledgeCollectionByDisplayName(entryInfo.knowledgeCollection.getDisplayName());
						}

						GridViewHolder holder = (GridViewHolder) view.getTag();

						if (holder == null) {
							return;
						}

						MainPortalEntry channelInfo = holder.entryInfo;
						if (channelInfo == null) {
							return;
						}

						// The throttle is stamped only after every check has passed and a launch
						// is about to happen.
						clickThrottle.update();

						// The destination is taken from the entry bound to the tapped cell's
						// holder.
						Intent intent = new Intent(activity, channelInfo.destActivity);

						if (entryInfo != null && entryInfo.knowledgeCollection != null) {

							if (entryInfo.knowledgeCollection.getDisplayName() != null) {
								intent.putExtra("knowledge_collection_name", entryInfo.knowledgeCollection
										.getDisplayName());
							}

							// Only the root component's id is passed, as a one-element list.
							if (entryInfo.knowledgeCollection.getRootComponent() != null) {

								ArrayList<String> ids = new ArrayList<String>();
								ids.add(entryInfo.knowledgeCollection.getRootComponent().id);

								intent.putStringArrayListExtra("component_ids", ids);
							}
						}

						activity.startActivity(intent);

						activity.overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
					}
				});

				gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						if (vibrator == null) {
							return false;
						} else {
							// A long press vibrates for 2500 milliseconds and consumes the event,
							// so no click follows; with no vibrator it returns false.
							vibrator.vibrate(2500);
							return true;
						}
					}
				});

				((ViewPager) container).addView(child);

				if (pageViews == null) {
					pageViews = new HashMap<Integer, View>();
				}

				// Cached so that a later instantiateItem for this index returns the same view
				// until destroyItem drops it.
				pageViews.put(index, child);
			}

			return result;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Removes this page's view from both the pager and the cache, so the next
			// instantiateItem inflates it again.
			if (pageViews != null && pageViews.containsKey(position)) {
				container.removeView(pageViews.get(position));
				pageViews.remove(position);
			}
		}

		/**
		 * Logs every cached page index with its view, for debugging.
		 */
		private void dumpViews() {
			Log.d(TAG, "====Dump Views:");

			Iterator<Map.Entry<Integer, View>> itr = pageViews.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<Integer, View> entry = itr.next();
				Object key = entry.getKey();
				Object value = entry.getValue();
				Log.d(TAG, "====(key, value) ==> (" + key + "," + value + ")");
			}
		}

		/**
		 * 频道显示数据实体
		 * 
		 */
		class GridViewHolder {
			// 书籍封面图层
			ImageView bookCoverImageView = null;

			// 书籍名
			TextView nameTextView = null;

			// 知识结构名
			TextView titleTextView = null;

			/**
			 * Set by getView to the entry this cell currently shows.
			 */
			MainPortalEntry entryInfo = null;

			GridViewHolder() {

			}

		}
	}
}
