/*
 * Hosts a reading exercise screen with two tabs, an article pane and a question-list pane, plus a
 * button that opens the word search activity. onCreateView first looks up any panes the activity's
 * FragmentManager has restored, then binds the tab views in initViews, then always shows the
 * article tab. Tab clicks go through onClick to showArticle or showQuestion. Each of those hides
 * every existing pane in one transaction, adds the chosen pane under its class-name tag on first
 * use or shows it again, and restyles both tabs. The panes are removed along with this fragment in
 * onDestroyView.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.umeng.analytics.MobclickAgent;

public class EnglishExerciseReadingFragment extends Fragment implements View.OnClickListener {

    /**
     * Page name reported to Umeng analytics by the paired onPageStart and onPageEnd calls in
     * onResume and onPause.
     */
    private static final String TAG = "EnglishExerciseReadingFragment";
    
    private View articleTab = null;
    private View articleTabLine = null;
    private TextView articleTabText = null;
    private View questionTab = null;
    private View questionTabLine = null;
    private TextView questionTabText = null;
    private View wordListEntrance = null;
    
    private FragmentManager fragmentManager = null;
    /**
     * The panes live in the activity's FragmentManager, not a child manager, under tags equal to
     * their class names. Each field stays null until that pane is first shown or is found again
     * after recreation.
     */
    private ArticleHolder articleFragment = null;
    private QuestionListHolder questionFragment = null;
    
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.english_exercise_reading_fragment, container, false);
    
        this.fragmentManager = this.getActivity().getSupportFragmentManager();
        // 两个子页在Activity的FragmentManager里：旋转屏幕后取回恢复的子页，不再重复添加
        this.articleFragment = (ArticleHolder)fragmentManager.findFragmentByTag(ArticleHolder.class.getName());
        this.questionFragment = (QuestionListHolder)fragmentManager.findFragmentByTag(QuestionListHolder.class.getName());
        
        // Both fragmentManager and the tab views must be set before showArticle runs, because it
        // builds a transaction and restyles those views.
        initViews(rootView);
        
        // On a recreated view this shows the restored article pane and hides a restored question
        // pane. The screen therefore always reopens on the article tab, whichever tab was last
        // chosen.
        showArticle();
        
        return rootView;
    }
    
    /**
     * Returns false and binds nothing when rootView is null. Each tab's underline and label are
     * looked up inside that tab's own container view.
     */
    public boolean initViews(View rootView){
        if(rootView == null){
            return false;
        }
        
        wordListEntrance = rootView.findViewById(R.id.english_word_list_entrance_btn);
        wordListEntrance.setOnClickListener(this);
        
        articleTab = rootView.findViewById(R.id.english_article_tab_container);
        articleTab.setOnClickListener(this);
        articleTabLine = articleTab.findViewById(R.id.article_tab_line);
        articleTabText = (TextView)articleTab.findViewById(R.id.article_tab_text);
        
        questionTab = rootView.findViewById(R.id.english_question_tab_container);
        questionTab.setOnClickListener(this);
        questionTabLine = questionTab.findViewById(R.id.question_tab_line);
        questionTabText = (TextView)questionTab.findViewById(R.id.question_tab_text);
        
        return true;
    }
    
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // 本页移除或分离时，子页随之移除
        if(isRemoving() || isDetached()){
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if(articleFragment != null){
                transaction.remove(articleFragment);
            }
            if(questionFragment != null){
                transaction.remove(questionFragment);
            }
            transaction.commit();
        }
    }
    
    @Override
    public void onResume(){
        super.onResume();  
        MobclickAgent.onPageStart(TAG);
    }
    
    @Override
    public void onPause() {  
        super.onPause();  
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. A click from any other view does nothing.
        int viewId = v.getId();
        if(viewId == R.id.english_article_tab_container){
            showArticle();
        }
        else if(viewId == R.id.english_question_tab_container){
            showQuestion();
        }
        else if(viewId == R.id.english_word_list_entrance_btn){
            showWordPopup();
        }
    }
    
    /**
     * Hiding both panes first and then adding or showing the article leaves only the article
     * visible. The first call creates the pane and adds it under its class-name tag, which is the
     * tag onCreateView's lookup expects after recreation.
     */
    public void showArticle(){
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        this.hideFragments(transaction);
        
        if(articleFragment == null){
            articleFragment = new ArticleHolder();
            transaction.add(R.id.english_reading_content_wrap, articleFragment, ArticleHolder.class.getName());
        }
        else{
            transaction.show(articleFragment);
        }
        
        // The selected tab gets a white label background, a blue underline and blue text; the
        // other tab is set to the grey colours.
        articleTabText.setBackgroundResource(R.color.white);
        articleTabLine.setBackgroundResource(R.color.english_common_blue);
        articleTabText.setTextColor(this.getResources().getColor(R.color.english_common_blue));
        
        questionTabText.setBackgroundResource(R.color.english_reading_tab_bg_gray);
        questionTabLine.setBackgroundResource(R.color.english_reading_tab_line_gray);
        questionTabText.setTextColor(this.getResources().getColor(R.color.english_reading_tab_text_gray));
        
        transaction.commit();
    }
    
    /**
     * Same steps as showArticle, with the roles of the two panes and the two tabs swapped.
     */
    public void showQuestion(){
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        this.hideFragments(transaction);
        
        if(questionFragment == null){
            questionFragment = new QuestionListHolder();
            transaction.add(R.id.english_reading_content_wrap, questionFragment, QuestionListHolder.class.getName());
        }
        else{
            transaction.show(questionFragment);
        }
        
        questionTabText.setBackgroundResource(R.color.white);
        questionTabLine.setBackgroundResource(R.color.english_common_blue);
        questionTabText.setTextColor(this.getResources().getColor(R.color.english_common_blue));
        
        articleTabText.setBackgroundResource(R.color.english_reading_tab_bg_gray);
        articleTabLine.setBackgroundResource(R.color.english_reading_tab_line_gray);
        articleTabText.setTextColor(this.getResources().getColor(R.color.english_reading_tab_text_gray));
        
        transaction.commit();
    }
    


    /**
     * Opens EnglishWordSearchActivity with a new EnglishWord whose word is a fixed literal. The
     * word is serialized into the extras under the key "englishWord", so the receiving activity
     * has to read it by that key.
     */
    public void showWordPopup(){             
            Intent intent = new Intent (this.getActivity(), EnglishWordSearchActivity.class);
            EnglishWord tempWord = new EnglishWord();
            tempWord.basicInfo.word = "Sama";
            Bundle bundle = new Bundle();
            bundle.putSerializable("englishWord", tempWord);
            intent.putExtras(bundle);
            startActivity(intent);
    }
    
    /**
     * Only queues hide operations on the given transaction; committing is left to the caller. Null
     * panes are skipped, so this can run before either pane exists.
     */
    private void hideFragments(FragmentTransaction transaction){
        if(articleFragment != null){
            transaction.hide(articleFragment);
        }
        
        if(questionFragment != null){
            transaction.hide(questionFragment);
        }
    }
    


    /**
     * @describe 试题列表展示Fragment。
     * 
     */
    public static class QuestionListHolder extends Fragment {
      
        /**
         * The view is inflated with attachToRoot false because the FragmentManager inserts the
         * returned view into english_reading_content_wrap itself.
         */
        @Override  
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            View rootView = inflater.inflate(R.layout.english_exercise_reading_question_list_fragment, container, false);
        
            initViews(rootView);
            
            return rootView;
        }
        
        public boolean initViews(View rootView){
            return true;
        }
    }
    
    
    /**
     * @describe 阅读文章展示Fragment。
     * 
     */
    public static class ArticleHolder extends Fragment {
      
        @Override  
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            // Same inflation pattern as the question pane, using the article layout.
            View rootView = inflater.inflate(R.layout.english_exercise_reading_article_fragment, container, false);
        
            initViews(rootView);
            
            return rootView;
        }
        
        public boolean initViews(View rootView){
            return true;
        }
    }
}
