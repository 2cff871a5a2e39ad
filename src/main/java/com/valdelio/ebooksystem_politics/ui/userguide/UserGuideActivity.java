/*
 * Shows a swipeable first-run guide built from the five drawables in userGuidePageIds, with a row
 * of dots and a sliding marker dot that tracks the current page. onCreate calls init, which looks
 * up views, adds one dot per page, wraps each drawable in a full-screen ImageView and hands that
 * list to a wrapping pager adapter. Page changes move the marker and post delayed messages to the
 * handler, which show the enter button once the last page is reached and hide it again when the
 * user leaves. The enter button and the back key both finish the activity.
 */
package com.valdelio.ebooksystem_politics.ui.userguide;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;

import java.util.ArrayList;
import java.util.List;

public class UserGuideActivity extends Activity {

	/**
	 * Page order here sets the order of the guide, the number of dots and the modulus used for
	 * every pager position.
	 */
	private int[] userGuidePageIds = new int[]{
			R.drawable.user_guide_page_1,
			R.drawable.user_guide_page_2,
			R.drawable.user_guide_page_3,
			R.drawable.user_guide_page_4,
			R.drawable.user_guide_page_5
	};

	private ViewPager viewPager;
	private LinearLayout dotsContainer;
	private ImageView curDotImageView;
	private ImageView startAppImageView;

	private List<View> userGuidePages = new ArrayList<View>();

	private int offset;//动画图片偏移量
	private int curPos = 0;//当前图片位置

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_guide_activity);

		init();
		
		// Registers this activity with the application object through its addActivity method.
		App app = (App) getApplication();
		if(app != null){
			app.addActivity(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} 
	}



	private void init(){
		// Must run first: initDots needs dotsContainer, and the listeners below need
		// curDotImageView and viewPager.
		getView();

		initDots();

		userGuidePages.clear();
		for(int i = 0; i < userGuidePageIds.length; i ++) {
			ImageView imageView = buildImageView(userGuidePageIds[i]);
			userGuidePages.add(imageView);
		}

		//计算指示点移动的距离，offset为当前指示点的宽度。(不能直接取getWidth()，因为刚开始还没放到屏幕上，宽度为0)
		curDotImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){  
			@Override  
			public boolean onPreDraw() {  
				// Runs before every draw, so offset follows the marker dot's current width rather
				// than being read once.
				offset = curDotImageView.getWidth();
				return true;  
			} }) ;
			
			UserGuideViewPagerAdapter adapter = new UserGuideViewPagerAdapter(userGuidePages);
			viewPager.setAdapter(adapter);
			viewPager.clearAnimation();
			
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			
			@Override
			public void onPageSelected(int position) {
				// The adapter reports many more positions than pages, so the position is folded
				// back to a page index; with 5 pages, position 7 is page 2.
				int pos = position % userGuidePages.size();
				moveCursorTo(pos);
				if(pos == userGuidePages.size() - 1) {
					// Showing the button 500 ms later lets the page settle first; the handler runs
					// the message on the thread that created it.
					handler.sendEmptyMessageDelayed(TO_THE_END, 500);
				} else {
					// Uses the previous page, so the button is hidden only when leaving the last
					// page; the pending show is cancelled so a quick swipe away cannot show it
					// afterwards.
					if(curPos == userGuidePages.size() - 1) {
						handler.removeMessages(TO_THE_END);
						handler.sendEmptyMessageDelayed(LEAVE_FROM_END, 100);
					}
				}
				// Updated after moveCursorTo because that animation starts from the old curPos.
				curPos = pos;
				super.onPageSelected(position);
			}
		});
	}

	private ImageView buildImageView(int id) {
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(id);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		return imageView;
	}

	private void getView(){
		dotsContainer = (LinearLayout) findViewById(R.id.user_guide_dots);
		viewPager = (ViewPager) findViewById(R.id.user_guide_content_view_pager);
		curDotImageView = (ImageView) findViewById(R.id.user_guide_cur_dot);
		startAppImageView = (ImageView) findViewById(R.id.user_guide_enter_app);

		startAppImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissSelf();
			}
		});
	}

	private boolean initDots(){
		// Adds one equal-weight dot per page and returns false only when there are no pages.
		if(userGuidePageIds.length > 0){
			for(int i = 0; i < userGuidePageIds.length; i++){
				ImageView dotImageView = new ImageView(this);
				dotImageView.setImageResource(R.drawable.user_guide_background_dot);
				dotImageView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				dotsContainer.addView(dotImageView);
			}
		}else{
			return false;
		}
		return true;
	}

	/**
	 * 以动画方式将当前指示点移动到指定位置
	 * @param moveTo         当前需要滚动到的图片位置
	 */
	private void moveCursorTo(int moveTo){
		AnimationSet curDotImageViewAnimationSet = new AnimationSet(true);
		// Slides from the old page's slot to the new one; with offset 20, going from page 1 to
		// page 3 moves the dot from x=20 to x=60 over 300 ms.
		TranslateAnimation tAnimation = new TranslateAnimation(offset * curPos, offset * moveTo, 0, 0);
		curDotImageViewAnimationSet.addAnimation(tAnimation);
		curDotImageViewAnimationSet.setDuration(300);
		curDotImageViewAnimationSet.setFillAfter(true);//动画结束之后，最终的状态为动画结束之时的状态
		curDotImageView.startAnimation(curDotImageViewAnimationSet);
	}

	class UserGuideViewPagerAdapter extends PagerAdapter{

		private List<View> views;

		public UserGuideViewPagerAdapter(List<View> views){
			this.views = views;
		}

		@Override
		public int getCount() {
			// Reports 20 times the page count, 100 positions for 5 pages, so the user can keep
			// swiping past the last page and the pages repeat.
			return 10 * 2 * views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(views.get(position % views.size()), 0);
			return views.get(position % views.size());
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position % views.size()));
		}

	}

	private static final int TO_THE_END = 0;
	private static final int LEAVE_FROM_END = 1;
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == TO_THE_END){
				startAppImageView.setVisibility(View.VISIBLE);
			}else if(msg.what == LEAVE_FROM_END){
				startAppImageView.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissSelf();
			// The key is still reported as not handled after finish is called.
			result = false;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	
	
	void dismissSelf(){
		finish();
	}
}
