/*
 * Drives the English home page. onCreateView lets a MainPortalActivity host initialise itself
 * against the new root view, then initViews wires the header, the lesson-progress label, the
 * lesson and course pickers and the page channel. Labels are filled from an EBookSystemLogic
 * instance that getEBookSystemLogic obtains lazily; onStop releases it, and the next access
 * obtains it again, so onStart's updateUI always reads fresh state. The course and lesson pickers
 * are full-width popups rebuilt on every opening. onCourseSelected and onLessonSelected write a
 * choice back to the logic object and to the labels; stop dismisses both popups.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.ui.main.MainPortalActivity;
import com.valdelio.ebooksystem_politics.ui.widget.slidelayout.BidirectionSlideLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

/**
 * @describe 英语首页。
 * 
 */
public class EnglishPortalFragment extends Fragment {
	
	//Views
	private LinearLayout topBar;
	private ImageView backwardNavImageView;
	private TextView topTitleTextView;
	private PopupWindow popupWindowForSelectCourse;

	private BidirectionSlideLayout bidirSlidingLayout;
	private ImageView topMenuImageView;

	private TextView learnProgressTextView;
	
	private ImageView selectLessonImageView;
	
	private PopupWindow popupWindowForSelectLesson;
	
	/**
	 * Created once per fragment instance and kept across view recreations. Each new root view is
	 * passed to its init.
	 */
	private EnglishPortalPageChannel channel;	
	
	
	
	//Business Logic Objects
	private EBookSystemLogic eBookSystemLogic;
	
	//Local Variables
	private final String TAG = "EnglishPortalFragment";
	
	
	/**
	 * Every field starts null. Views are bound in initViews, and the logic object is obtained on
	 * first use through getEBookSystemLogic.
	 */
	public EnglishPortalFragment(){
		this.eBookSystemLogic = null;
		
		this.topBar = null;
		this.backwardNavImageView = null;
		this.topTitleTextView = null;
		this.popupWindowForSelectCourse = null;
		this.bidirSlidingLayout = null;
		this.topMenuImageView = null;
		this.learnProgressTextView = null;
		this.selectLessonImageView = null;
		this.popupWindowForSelectLesson = null;
		this.channel = null;
	}
    
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	this.loadData();
    	
        View rootView = inflater.inflate(R.layout.english_portal_fragment, container, false);
        
        Activity activity = this.getActivity();
        // The host is given the root view only when it is a MainPortalActivity, and this happens
        // before the fragment binds its own views.
        if(activity instanceof MainPortalActivity){
	        MainPortalActivity englishPortalActivity = (MainPortalActivity)activity;
	        if(englishPortalActivity != null){
	        	englishPortalActivity.init(rootView);
	        }
        }
        
        this.initViews(rootView);
        
        return rootView;
    }
    
    /**
     * The labels are refreshed each time the fragment starts, so changes made while it was stopped
     * appear. If onStop released the logic object, this also obtains it again.
     */
    @Override
    public void onStart(){
    	super.onStart();
    	
    	this.updateUI();
    }
    
    @Override
    public void onStop(){
    	// The shared instance is released while the activity is still attached, and the field is
    	// nulled so the next getEBookSystemLogic call calls getInstance again.
    	if(this.eBookSystemLogic != null){
    		this.eBookSystemLogic.releaseInstance(this.getActivity());
    		this.eBookSystemLogic = null;
    	}
    	
    	super.onStop();
    }
    
    private boolean initViews(View rootView){
    	if(rootView == null){
    		return false;
    	}
    	
    	this.topBar = (LinearLayout)rootView.findViewById(R.id.english_portal_fragment_header_title_bar);
    	
    	this.backwardNavImageView = (ImageView)rootView.findViewById(R.id.english_portal_fragment_header_nav_back);
    	this.backwardNavImageView.setOnClickListener(new View.OnClickListener(){

    		@Override
    		public void onClick(View v) {
    			EnglishPortalFragment.this.getActivity().finish();
    			
    			EnglishPortalFragment.this.getActivity().overridePendingTransition(0, R.anim.activity_finish_out);
    		}
    	});
    	
    	this.topTitleTextView = (TextView)rootView.findViewById(R.id.english_portal_fragment_header_title);
    	// The title is the current collection's display name when a collection id is set, and a
    	// prompt to choose a word book when it is not. A set id whose display name is null or
    	// empty gives an empty title.
    	if(this.getEBookSystemLogic() != null){
    		String text = "";
    		
    		String knowledgeCollectionId = this.getEBookSystemLogic().getCurLearnKnowledgeCollectionId(this.getActivity());
    		if(knowledgeCollectionId != null && !knowledgeCollectionId.equals("")){
	    		EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
		    	if(theEBookSystemLogic != null){
		    		String curCollectionDisplayName = theEBookSystemLogic.getCurKnowledgeCollectionDisplayName(this.getActivity());
		    		
		    		if(curCollectionDisplayName != null && !curCollectionDisplayName.equals("")){
		    			text = curCollectionDisplayName;
		    		}
		    	}
    		}
    		else{
    			text = "请选择单词本";
    		}
    		    		
    		this.topTitleTextView.setText(text);
    	}
    	this.topTitleTextView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				EnglishPortalFragment.this.showSelectCourseWindow(v);
			}
    	});
    	
    	this.bidirSlidingLayout = (BidirectionSlideLayout)rootView.findViewById(R.id.english_portal_fragment_slide_layout);
    	
    	this.topMenuImageView = (ImageView)rootView.findViewById(R.id.english_portal_fragment_header_menu);
    	this.topMenuImageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Toggles the right menu: when it is visible, the layout scrolls back to the
				// content; otherwise initShowRightState runs before scrolling to the menu.
				if(EnglishPortalFragment.this.bidirSlidingLayout.isRightLayoutVisible()){
					EnglishPortalFragment.this.bidirSlidingLayout.scrollToContentFromRightMenu();
				}
				else{
					EnglishPortalFragment.this.bidirSlidingLayout.initShowRightState();
					EnglishPortalFragment.this.bidirSlidingLayout.scrollToRightMenu();
				}
			}
    	});
    	
    	this.learnProgressTextView = (TextView)rootView.findViewById(R.id.english_portal_fragment_learn_progress_value);
    	if(this.getEBookSystemLogic() != null){
    		// The stored lesson id is zero-based and is shown one-based: a stored 0 shows "1" and
    		// a stored 4 shows "5". Any negative id, meaning no lesson, shows "X".
    		String learningLessonId = "X";
    		int curLessonId = this.getEBookSystemLogic().getCurLearnLessonId(this.getActivity());
    		if(curLessonId >= 0){
    			learningLessonId = String.valueOf(curLessonId +1);
    		}
    	    this.learnProgressTextView.setText(learningLessonId);
    	}
    	
    	
    	this.selectLessonImageView = (ImageView)rootView.findViewById(R.id.english_portal_fragment_select_lesson);
    	this.selectLessonImageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The lesson picker opens only once a collection is chosen; otherwise a short
				// toast asks the user to pick a word book first.
				String knowledgeCollectionId = EnglishPortalFragment.this.getEBookSystemLogic().getCurLearnKnowledgeCollectionId(EnglishPortalFragment.this.getActivity());
	    		if(knowledgeCollectionId != null && !knowledgeCollectionId.equals("")){
	    			EnglishPortalFragment.this.showSelectLessonWindow(v);
	    		}
	    		else{
	    			Toast.makeText(EnglishPortalFragment.this.getActivity(), "请选选择单词本", Toast.LENGTH_SHORT).show();
	    		}
			}
    	});
    	
    	// The channel is created only on the first view creation; later views reuse it and just
    	// re-run init.
    	if(this.channel == null){
    		this.channel = new EnglishPortalPageChannel(this.getActivity());
    	}
    	this.channel.init(rootView);
    	
    	return true;
    }
    
    /**
     * Returns false without touching any view when no logic object is available. Each view is
     * null-checked because it stays null until initViews has run. Uses the same title and progress
     * derivation as initViews.
     */
    private boolean updateUI(){
    	if(this.getEBookSystemLogic() == null){
    		return false;
    	}
    	
    	
    	if(this.topTitleTextView != null){
    		String text = "";
    		
    		String knowledgeCollectionId = this.getEBookSystemLogic().getCurLearnKnowledgeCollectionId(this.getActivity());
    		if(knowledgeCollectionId != null && !knowledgeCollectionId.equals("")){
	    		EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
		    	if(theEBookSystemLogic != null){
		    		String curCollectionDisplayName = theEBookSystemLogic.getCurKnowledgeCollectionDisplayName(this.getActivity());
		    		
		    		if(curCollectionDisplayName != null && !curCollectionDisplayName.equals("")){
		    			text = curCollectionDisplayName;
		    		}
		    	}
    		}
    		else{
    			text = "请选择单词本";
    		}
    		    		
    		this.topTitleTextView.setText(text);
    	}
    	
    	if(this.learnProgressTextView != null){
    		String learningLessonId = "X";
    		int curLessonId = this.getEBookSystemLogic().getCurLearnLessonId(this.getActivity());
    		if(curLessonId >= 0){
    			learningLessonId = String.valueOf(curLessonId +1);
    		}
    	    this.learnProgressTextView.setText(learningLessonId);
    	}
    	
    	return true;
    }
    
    public boolean start(){
    	return true;
    }
    
    /**
     * Dismisses both popups and clears their fields, so the next opening builds a new window.
     */
    public boolean stop(){
    	this.destroySelectCourseWindow();
    	this.destroySelectLessonWindow();

    	return true;
    }
    
    private void destroySelectCourseWindow(){
    	if(this.popupWindowForSelectCourse != null){
    		this.popupWindowForSelectCourse.dismiss();
    		this.popupWindowForSelectCourse = null;
    	}
    }
    
    private void destroySelectLessonWindow(){
    	if(this.popupWindowForSelectLesson != null){
    		this.popupWindowForSelectLesson.dismiss();
    		this.popupWindowForSelectLesson = null;
    	}
    }
    
    /**
     * The previous window is always destroyed first, so the null check below always passes and a
     * new window is built. If no logic object or no collections are available, the method returns
     * with no popup shown, and any earlier popup is already dismissed.
     */
    private void showSelectCourseWindow(View parent) {
    	this.destroySelectCourseWindow();
    	
    	if (this.popupWindowForSelectCourse == null) {
        	LayoutInflater layoutInflater = (LayoutInflater) this.getActivity().
            getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.english_portal_fragment_select_course, null);
            
        	EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
        	if(theEBookSystemLogic == null){
        		return;
        	}
        	
        	String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(this.getActivity());
    		List<KnowledgeCollection> englishWordCourses = theEBookSystemLogic.getKnowledgeCollections(this.getActivity(), knowledgeSubjectId);
        	if(englishWordCourses == null || englishWordCourses.size() <= 0){
        		return;
        	}
        	
        	List<String> courseNames = new LinkedList<String>();
        	// Null entries and entries without a display name are dropped, and the rest are
        	// filtered by the rule in the comment below. Only display names reach the course page,
        	// so the later selection is looked up by name.
        	for(int i = 0; i < englishWordCourses.size(); i++){
        		KnowledgeCollection englishWordCourse = englishWordCourses.get(i);
        		if(englishWordCourse == null){
        			continue;
        		}
        		
        		String courseName = englishWordCourse.getDisplayName();
        		if(courseName == null || courseName.equals("")){
        			continue;
        		}
        		// 没有词库的条目(真题、我的书籍)没有单元, 学习方法也不是书, 都不作为课程
        		if((englishWordCourse.getSource() == KnowledgeCollection.KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_SYSTEM_DEFINED
        				&& englishWordCourse.getIndexPath().equals(""))
        				|| englishWordCourse.getType() == KnowledgeCollection.KnowledgeCollectionType.KNOWLEDGE_COLLECTION_TYPE_METHOD){
        			continue;
        		}
        		
        		courseNames.add(courseName);
        	}
            
            EnglishPortalSelectCoursePage selectCoursePage = new EnglishPortalSelectCoursePage(this.getActivity(), courseNames);
            selectCoursePage.init(view);
            
            //TODO 硬编码
            DisplayMetrics dm = this.getActivity().getResources().getDisplayMetrics();
        	
            int screenWidth = dm.widthPixels;
            
            // The window is the full screen width and 850 pixels tall.
            this.popupWindowForSelectCourse = new PopupWindow(view, screenWidth, 850);   
        }   
    	
        this.popupWindowForSelectCourse.setFocusable(true);   
        this.popupWindowForSelectCourse.setOutsideTouchable(true);   
          
        // A non-null background, together with setOutsideTouchable, lets a touch outside the popup
        // or the back key dismiss it on older platform versions.
        this.popupWindowForSelectCourse.setBackgroundDrawable(new BitmapDrawable());   
        
        WindowManager wm = (WindowManager)this.getActivity().getSystemService(Activity.WINDOW_SERVICE);
        // Centres the popup horizontally. Because its width equals the screen width, the offset
        // works out to zero, for example 1080/2 - 1080/2 = 0, so the popup drops down from the
        // anchor's left edge.
        int xPos = wm.getDefaultDisplay().getWidth()/2 - this.popupWindowForSelectCourse.getWidth()/2;
        
        this.popupWindowForSelectCourse.showAsDropDown(parent, xPos, 0);   
    }   
    
    /**
     * Built the same way as the course window; the lesson page gets the current component's lesson
     * count, which is -1 when it cannot be resolved.
     */
    private void showSelectLessonWindow(View parent) {
    	this.destroySelectLessonWindow();
    	
    	if (this.popupWindowForSelectLesson == null) {
        	LayoutInflater layoutInflater = (LayoutInflater) this.getActivity().
            getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.english_portal_fragment_select_lesson, null);
            
        	int lessonNum = this.getCurLessonNum();
                        
            EnglishPortalSelectLessonPage selectLessonPage = new EnglishPortalSelectLessonPage(this.getActivity(), lessonNum);
            selectLessonPage.init(view);
            
          //TODO 硬编码
            DisplayMetrics dm = this.getActivity().getResources().getDisplayMetrics();
        	
            int screenWidth = dm.widthPixels;
            
            this.popupWindowForSelectLesson = new PopupWindow(view, screenWidth, 850);   
        }   
        
        this.popupWindowForSelectLesson.setFocusable(true);   
        this.popupWindowForSelectLesson.setOutsideTouchable(true);   
          
        this.popupWindowForSelectLesson.setBackgroundDrawable(new BitmapDrawable());   
                
        WindowManager wm = (WindowManager)this.getActivity().getSystemService(Activity.WINDOW_SERVICE);
        int xPos = wm.getDefaultDisplay().getWidth()/2 - this.popupWindowForSelectLesson.getWidth()/2;
        
        this.popupWindowForSelectLesson.showAsDropDown(parent, xPos, 0);   
    } 
    
    /**
     * Resolves the current subject, collection and component ids, looks up the collection and then
     * its component, and returns that component's lesson count. Returns -1 when the logic object,
     * the collection or the component is missing.
     */
    private int getCurLessonNum(){
    	int lessonNum = -1;
    	
    	EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
    	if(theEBookSystemLogic != null){
    		String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(this.getActivity());
    		String curKnowledgeCollectionId = theEBookSystemLogic.getCurLearnKnowledgeCollectionId(this.getActivity());
    		
    		List<String> curComponentIds = theEBookSystemLogic.getCurLearnComponentIds(this.getActivity());
    		
        	KnowledgeCollection curKnowledgeCollection = this.getEBookSystemLogic().getKnowledgeCollectionById(this.getActivity(), knowledgeSubjectId, curKnowledgeCollectionId);
        	if(curKnowledgeCollection != null){
        		KnowledgeCollection.KnowledgeCollectionComponent curComponent = theEBookSystemLogic.getKnowledgeCollectionComponentById(this.getActivity(), curKnowledgeCollection, curComponentIds);
        		if(curComponent != null){
        			lessonNum = curComponent.getLessonNum();
        		}
        	}
    	}
    	
    	return lessonNum;
    }
    
    private boolean loadData(){
    	return true;
    }
    
    /**
     * The title is updated before any lookup, so it shows the chosen name even when no logic
     * object is available. The collection is selected by display name within the current subject.
     * When it resolves, progress is reset to the root component, lesson 0 and knowledge index 0.
     */
    public void onCourseSelected(String courseDisplayName){
    	if(this.topTitleTextView != null){
    		this.topTitleTextView.setText(courseDisplayName);
    	}
    	
		EBookSystemLogic theEBookSystemLogic = this.getEBookSystemLogic();
    	if(theEBookSystemLogic != null){
    		String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(this.getActivity());
    		theEBookSystemLogic.setCurLearnKnowledgeCollectionIdByDisplayName(this.getActivity(), knowledgeSubjectId, courseDisplayName);
    		// 与英语入口选书时一样: 从书的根component的第一课学起
    		KnowledgeCollection theKnowledgeCollection = theEBookSystemLogic.getCurKnowledgeCollection(this.getActivity());
    		if(theKnowledgeCollection != null){
    			theKnowledgeCollection.setMode(KnowledgeCollection.Mode.MODE_FOR_LEARN);
    			List<String> componentIds = new LinkedList<String>();
    			componentIds.add(theKnowledgeCollection.getRootComponent().id);
    			theEBookSystemLogic.setCurLearnComponentIds(this.getActivity(), componentIds);
    			theEBookSystemLogic.setCurLearnLessonId(this.getActivity(), 0);
    			theEBookSystemLogic.setCurLearnKnowledgeIndexInLesson(this.getActivity(), 0);
    		}
    	}
    }
    
    /**
     * The label shows the picked text as is. Integer.valueOf throws NumberFormatException on text
     * that is not numeric.
     */
    public void onLessonSelected(String lessonIdStr){
    	if(this.learnProgressTextView != null){
    		this.learnProgressTextView.setText(lessonIdStr);
    	}
    	
    	// Displayed lesson numbers start at 1, stored lesson ids at 0
    	int lessonId = Integer.valueOf(lessonIdStr) - 1;
    	// Worked values: "3" is stored as 2, and "0" gives -1, which is clamped to 0.
    	if(lessonId < 0){
    		lessonId = 0;
    	}
    	
    	this.getEBookSystemLogic().setCurLearnLessonId(this.getActivity(), lessonId);
    	
    	// Picking a lesson restarts it at its first knowledge item.
    	this.getEBookSystemLogic().setCurLearnKnowledgeIndexInLesson(this.getActivity(), 0);
    }
    
    /**
     * Obtains the instance lazily and caches it. onStop clears the cache, so after a stop the next
     * call obtains the instance again through getInstance.
     */
    private EBookSystemLogic getEBookSystemLogic(){
    	if(this.eBookSystemLogic == null){
    		this.eBookSystemLogic = EBookSystemLogic.getInstance(this.getActivity());
    	}
    	return this.eBookSystemLogic;
    }
    
	@Override  
    public void onResume(){
        super.onResume();  
        // Reports this page to Umeng analytics, paired with onPageEnd in onPause.
        MobclickAgent.onPageStart(this.TAG);
    }
    
    @Override
    public void onPause() {  
        super.onPause();  
        MobclickAgent.onPageEnd(this.TAG);
    }
}
