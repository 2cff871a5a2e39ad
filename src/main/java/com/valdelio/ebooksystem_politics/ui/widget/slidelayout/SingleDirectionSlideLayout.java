/*
 * A two-pane container that keeps child 1 (content) at the origin and lays children 0 and 2 out
 * just to the left of it, then reveals them by scrolling the whole group to a negative scrollX. In
 * left-to-right mode, dragging on the content moves scrollX within [-maxScrollX, 0], and on
 * release the fling speed or drag position picks openMenu or closeMenu. Both methods start a
 * Scroller whose steps computeScroll applies on each redraw. maxScrollX starts at 0, so
 * setMaxScrollX must be called before the menu can open.
 */
package com.valdelio.ebooksystem_politics.ui.widget.slidelayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Description: 只能向一个方向滑动的view
 */
public class SingleDirectionSlideLayout extends ViewGroup
{
	private static String TAG = "SingleDirectionSlideLayout";

	public enum SlideMode 
	{
		SLIDE_FROM_LEFT_TO_RIGHT, 
		SLIDE_FROM_RIGHT_TO_LEFT
	}

	/** 用于完成滚动操作的实例  */
	private Scroller scroller;
	/** 判定为拖动的最小移动像素数  */
	private int touchSlop = 0;
	/** 左菜单最大滚动值 */
	private int maxScrollX = 0;
	/** 记录当前菜单的状态，true为打开，false为关闭  */
	private boolean isMenuOpen = false;
	/** 按下时的X坐标，用于计算X轴方向上的滑动距离  */
	private float downX;
	private float lastX;
	/** 手指抬起暂停状态；true 手指已经抬起；false 手指未抬起  */
	private boolean isTouchFinished = true;
	/** 用于记录手指滑动的速度 */
	private VelocityTracker velocityTracker;
	/** 用于记录判定是快速滑动的速度,值越大需要的滑动作用力就越大  */
	public static final int SNAP_VELOCITY = 200;
	/** 内容视图（第二个孩子） */
	private View content;
	/** 整个slidemenu所处的上下文 */
	private Context context;
	/** 滑动模式  */
	private SlideMode slideMode = SlideMode.SLIDE_FROM_LEFT_TO_RIGHT;

	public SingleDirectionSlideLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);		
		this.context = context;
		init();
	}
	
	/** 设置左菜单滚动最大值 */
	public void setMaxScrollX(int maxScrollX) 
	{
		this.maxScrollX = maxScrollX;
	}
	
	/** 返回左菜单打开或者关闭的状态 */
	public boolean isMenuOpen() 
	{
		return isMenuOpen;
	}
	
	public boolean setSlideMode(SlideMode slideMode)
	{
		this.slideMode = slideMode;
		return true;
	}
	
	private void init() 
	{
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public void computeScroll() 
	{
		// 滚动动画进行中时继续滚动并重绘
		if(scroller.computeScrollOffset()) 
		{
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// 获取宽和高
		int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
		// 设置宽高
		setMeasuredDimension(measureWidth, measureHeight);
		 // 获取子VIEW总数，并按相同规格测量每个子VIEW
		int childCount = getChildCount();
		for(int i = 0; i < childCount; i++) 
		{
			View view = getChildAt(i);
			// Every child gets the parent's own specs, so each is measured at up to the full size
			// of this layout.
			view.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{		
		//  content 
		content = getChildAt(1);
		if(content != null)
		{			
			content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
		}
		
		//  menu
		View menu = getChildAt(0);
		if(menu != null)
		{
			LayoutParams menuLayoutParams = (LayoutParams)menu.getLayoutParams();
			int menuWidth = menuLayoutParams.width;
			// The menu's left edge is placed at minus its layout width, so it uses an exact width
			// in its layout params; it becomes visible once scrollX reaches -menuWidth.
			menu.layout(-menuWidth, 0, 0, menu.getMeasuredHeight());
		}
		
		//  right sub menu
		View menuRightSub = getChildAt(2);
		if(menuRightSub != null)
		{
			LayoutParams menuLayoutParams = (LayoutParams)menuRightSub.getLayoutParams();
			int menuWidth = menuLayoutParams.width;
			menuRightSub.layout(-menuWidth, 0, 0, menuRightSub.getMeasuredHeight());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		boolean result = false;	
		createVelocityTracker(event);
		
		int curScrollX = getScrollX();
		// 新的触摸若不在content区域内则不处理
		if(content != null && isTouchFinished == true)
		{			
			Rect rect = new Rect();
			content.getHitRect(rect);
			
			// Adding scrollX converts the touch point into the scrolled coordinates that the
			// content's hit rect uses.
			if(!rect.contains((int)event.getX() + curScrollX, (int)(event.getY())))
			{
				return result;
			}
		}

		
		float x = event.getX();
		switch (event.getAction()) 
		{
		case MotionEvent.ACTION_DOWN:
			
			downX = x;
			lastX = x;
			isTouchFinished = false;

			break;

		case MotionEvent.ACTION_MOVE:
			
			if(slideMode == SlideMode.SLIDE_FROM_LEFT_TO_RIGHT)
			{
				// Dragging right gives a negative delta and a more negative scrollX; with
				// maxScrollX 300 and scrollX -250, an 80 px drag is clipped to -50 so scrolling
				// stops at -300.
				int deltaX = (int)(lastX - x);			
				
				if(curScrollX + deltaX < -maxScrollX) 
				{//出左边界
					deltaX = -maxScrollX - curScrollX;
				}
				if(curScrollX + deltaX > 0) 
				{//出右边界
					deltaX = - curScrollX;					
				}
				if(deltaX != 0)
				{
					scrollBy(deltaX, 0);
				}
			}
			else
			{
				// This mode has no bounds and no settle step on release.
				int deltaX = (int)(lastX - x);
				
				if(deltaX != 0)
				{
					scrollBy(deltaX, 0);
				}
			}
			
			lastX = x;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			
			if(slideMode == SlideMode.SLIDE_FROM_LEFT_TO_RIGHT)
			{
				int velocityX = getScrollVelocity();
				
				int offsetX = (int)(x - downX);
				// Drags shorter than the system touch slop count as taps and close the menu.
				if(Math.abs(offsetX ) >= touchSlop) 
				{
					if(Math.abs(velocityX) >= SNAP_VELOCITY) 
					{						
						if(velocityX > 0) 
						{//手指滑动时，作用力大于一定程度，直接打开	
							openMenu();
						}
						else if(velocityX < 0)
						{
							closeMenu();
						}
					}
					else 
					{//手指滑动时，作用力没有大于一定程度，需做进一步判断
						// A slow drag settles toward the nearer end; with maxScrollX 300, a
						// scrollX of -120 is at or past -150 and closes, while -200 opens.
						if(curScrollX >= -maxScrollX / 2) 
						{
							closeMenu();
						} 
						else 
						{
							openMenu();
						}
					}
				}
				else 
				{//无效触摸滑动的情况做处理
					closeMenu();
				}
				
			}
			
			// Freed on every release or cancel; the next event makes a new tracker.
			recycleVelocityTracker();
			isTouchFinished = true;
			
			break;
		}
		result = true;
		
		return result;
	}

	/** 创建VelocityTracker对象，并将触摸content界面的滑动事件加入到VelocityTracker当中。 */
	private void createVelocityTracker(MotionEvent event) 
	{
		if(velocityTracker == null) 
		{
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	
	/** 返回手指滑动速度,例如向右滑动，返回正值，向左滑动，返回负值。  */
	private int getScrollVelocity() 
	{
		velocityTracker.computeCurrentVelocity(1000);
		return (int) velocityTracker.getXVelocity();
	}

	/** 回收VelocityTracker对象。  */
	private void recycleVelocityTracker() 
	{
		velocityTracker.recycle();
		velocityTracker = null;
	}

	/** 打开菜单 */
	public void openMenu()
	{		
		int curScrollX = getScrollX();
		// The distance is from the current scrollX to -maxScrollX; from -100 with maxScrollX 300
		// it is -200.
		scrollToDestination(-maxScrollX - curScrollX);//新的scrollX为-maxScrollX
		isMenuOpen = true;
	}

	/** 关闭菜单 */
	public void closeMenu()
	{		
		int curScrollX = getScrollX();
		scrollToDestination(-curScrollX);
		isMenuOpen = false;
	}
	
	/**
	 *  使其能够滚动到新的destScrollX
	 *  @param scrollDistX 滚动到的destScrollX与当前scrollX的差值
	 */
	private void scrollToDestination(int scrollDistX) 
	{
		if(scrollDistX != 0)//保证scrollDistX真的是要开始滚动
		{
			// The duration in ms equals the distance in pixels, so 200 px takes 200 ms; invalidate
			// starts the redraws that drive computeScroll.
			scroller.startScroll(getScrollX(), 0, scrollDistX, 0, Math.abs(scrollDistX));
			invalidate();
		}
	}
}
