/*
 * Shows, for the word the parent detail fragment holds, each meaning that has
 * synonym-discrimination text, as an expandable list where every such meaning is a group with one
 * child holding that text. Data flows from the parent through loadData, which takes the current
 * word and loads its extended info through EBookSystemLogic, to updateUIViaEnglishWord, which
 * hands the word to the adapter, switches between the list and the empty-state text, and labels
 * the footer buttons with the neighbouring words. The footer buttons step to the previous or next
 * word, redraw this page and write the new word back into the parent. The logic instance is
 * fetched lazily and dropped in onStop, so each resume fetches it again.
 */
package com.valdelio.ebooksystem_politics.ui.english.detail;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.utils.TextViewClickUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Must be attached to its parent through setEnglishWordListDetailFragment before loadData can do
 * anything, since every data path reads the current word from that parent.
 */
public class EnglishWordListDetailFragmentOfWordSynonym extends EnglishWordListDetailSubFragment {
    
    private final static String TAG = "EnglishWordListDetailFragmentOfWordSynonym";
    /**
     * Page name reported to analytics; onResume starts and onPause ends the page under this same
     * name, so the two calls pair up.
     */
    private final String TAG_CH = "单词详情-词义辨析";
    /**
     * Obtained only through getEBookSystemLogic and set back to null in onStop, so code after a
     * stop gets a fresh instance on its next access.
     */
    private EBookSystemLogic eBookSystemLogic = null;
    
    private int selectedGroupPosition = -1;
    private EnglishWordListDetailFragment englishWordListDetailFragment = null;
    /**
     * Created on demand by getMediaPlayer and released in onStop.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * The word now rendered; onEnglishWordChanged compares it by reference with the parent's word
     * to decide whether to reload.
     */
    private EnglishWord curEnglishWord = null;
    private EnglishWordDetailOfSynonymListViewAdapter englishWordDetailListViewAdapter = null;
    private LinearLayout wordDetailLayout = null;
    private ExpandableListView wordDetailListView = null;
    private TextView wordSynonymMissTextView = null;
    
    private PopupWindow popupWindow = null;
    private TextView wordToSearchTextView = null;
    
    private LinearLayout bottomBackwardLayout = null;
    private TextView bottomBackwardTextView = null;
    private LinearLayout bottomForewardLayout = null;
    private TextView bottomForewardTextView = null;
    
    public EnglishWordListDetailFragmentOfWordSynonym() {
    }
    
    @Override
    public EnglishWordListDetailSubFragment setEnglishWordListDetailFragment(EnglishWordListDetailFragment theEnglishWordListDetailFragment) {
        englishWordListDetailFragment = theEnglishWordListDetailFragment;
        loadData();
        updateUI();
        return this;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment machinery attaches the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.english_word_list_detail_fragment_of_word_synonym, container, false);
        initViews(rootView);
        return rootView;
    }
    
    @Override
    public void onStop() {
        // The player and the logic instance are released before super.onStop so that neither
        // outlives the visible period.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (eBookSystemLogic != null) {
            eBookSystemLogic.releaseInstance(this.getActivity());
            eBookSystemLogic = null;
        }
        super.onStop();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Reloads on each resume because the parent's current word may have changed while this
        // page was paused, and the logic instance dropped in onStop is fetched again here.
        loadData();
        updateUI();
        MobclickAgent.onPageStart(TAG_CH); // 统计页面
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG_CH);
    }

    @Override
    public boolean onEnglishWordChanged() {
        boolean result = true;
        
        if (englishWordListDetailFragment == null) {
            result = false;
        } else {
            EnglishWord englishWord = englishWordListDetailFragment.getCurEnglishWord();
            if (curEnglishWord != englishWord) {
                loadData();
                updateUI();
            }
        }
        
        return result;
    }
    
    /**
     * Returns false only for a null root. The adapter is created and bound here, so every
     * adapter-dependent step elsewhere is skipped until this has run.
     */
    private boolean initViews(View rootView) {
        boolean result = true;
        
        if (rootView == null) {
            result = false;
        } else {
            wordDetailLayout = (LinearLayout)rootView.findViewById(R.id.english_word_detail_word_synonym_layout);
            wordDetailListView = (ExpandableListView)rootView.findViewById(R.id.english_word_detail_list);
            if (wordDetailListView != null) {
                englishWordDetailListViewAdapter = new EnglishWordDetailOfSynonymListViewAdapter(getActivity());
                wordDetailListView.setAdapter(englishWordDetailListViewAdapter);
                // Accordion behaviour: expanding one group collapses all others, so at most one
                // meaning is open at a time.
                wordDetailListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    @Override
                    public void onGroupExpand(int groupPosition) {
                        for (int i = 0; i < englishWordDetailListViewAdapter.getGroupCount(); i++) {
                            if (groupPosition != i) {
                                wordDetailListView.collapseGroup(i);
                            }
                        }
                    }
                });
                
                wordDetailListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                            int totalItemCount) {
                    }
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }
                });
            }
            wordSynonymMissTextView = (TextView)rootView.findViewById(R.id.english_word_detail_word_synonym_miss_text);
            
            bottomBackwardLayout = (LinearLayout)rootView.findViewById(R.id.english_word_detail_fragment_footer_bar_backward_layout);
            bottomBackwardTextView = (TextView)rootView.findViewById(R.id.english_word_detail_footer_backward_en);
            // Moves to the previous word, then logs a click event with the position key set to
            // pre_word_btn.
            bottomBackwardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPreEnglishWordDetail();
                    // 统计事件
                    Map<String,String> args = new HashMap<String,String>();
                    args.put("pos", "pre_word_btn");
                    MobclickAgent.onEvent(getActivity(), "english_word_detail_page", args);
                }
                });
            
            bottomForewardLayout = (LinearLayout)rootView.findViewById(R.id.english_word_detail_fragment_footer_bar_foreward_layout);
            bottomForewardTextView = (TextView)rootView.findViewById(R.id.english_word_detail_footer_foreward_en);
            // Mirror of the backward button: moves to the next word and logs next_word_btn.
            bottomForewardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPostEnglishWordDetail();
                    // 统计事件
                    Map<String,String> args = new HashMap<String,String>();
                    args.put("pos", "next_word_btn");
                    MobclickAgent.onEvent(getActivity(), "english_word_detail_page", args);
                }
                });
            
            // Renders immediately so a word loaded through setEnglishWordListDetailFragment before
            // the view existed appears now that the views are bound.
            updateUI();
        }
        
        return result;
    }
    
    /**
     * Returns false when either the logic instance or the parent is missing. Extended info is
     * loaded only when the word's extendInfoLoaded flag is still false, so repeated resumes do not
     * reload it.
     */
    private boolean loadData() {
        boolean result = true;
        
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        if (theEBookSystemLogic == null || englishWordListDetailFragment == null) {
            result = false;
        } else {
            // 取得当前单词
            curEnglishWord = englishWordListDetailFragment.getCurEnglishWord();
            if (curEnglishWord != null && !curEnglishWord.extendInfoLoaded) {
                theEBookSystemLogic.loadEnglishWordExtendInfo(this.getActivity(), curEnglishWord);
            }
        }
        
        return result;
    }
    
    /**
     * Returns false when there is no current word, otherwise whatever updateUIViaEnglishWord
     * returns.
     */
    private boolean updateUI() {
        boolean result = true;
        
        if (curEnglishWord == null) {
            result = false;
        } else {
            result = updateUIViaEnglishWord(curEnglishWord);
        }
        
        return result;
    }
    
    /**
     * Scrolls to the top and leaves only the first group expanded. Expanding group 0 also fires
     * the expand listener, which collapses the rest as well.
     */
    private void resetListView() {
        if (wordDetailListView != null) {
            // 显示顶部
            wordDetailListView.smoothScrollToPosition(0);
            // 第一个group 展开，其他收起
            if (englishWordDetailListViewAdapter != null) {
                for (int i = 0; i < englishWordDetailListViewAdapter.getGroupCount(); i++) {
                    if (i == 0) {
                        wordDetailListView.expandGroup(i);
                    } else {
                        wordDetailListView.collapseGroup(i);
                    }
                }
            }
        }
    }
    
    /**
     * The adapter gets the word first, so getGroupCount already reflects the new word's synonyms
     * when visibility is chosen. For example, a word with three meanings of which only one has
     * non-empty synonym text gives one group, so the list layout shows and the miss text hides.
     * Both views use INVISIBLE rather than GONE, so the layout keeps its space.
     */
    private boolean updateUIViaEnglishWord(EnglishWord englishWord) {
        boolean result = true;
        
        if (getEBookSystemLogic() == null || englishWord == null) {
            result = false;
        } else {
            curEnglishWord = englishWord;
            if (englishWordDetailListViewAdapter != null) {
                englishWordDetailListViewAdapter.setCurEnglishWord(englishWord);
                
                boolean hasWordSynonym = englishWordDetailListViewAdapter.getGroupCount() > 0;
                
                if (wordDetailLayout != null) {
                    wordDetailLayout.setVisibility(hasWordSynonym?View.VISIBLE : View.INVISIBLE);
                }
                if (wordSynonymMissTextView != null) {
                    wordSynonymMissTextView.setVisibility(hasWordSynonym ? View.INVISIBLE : View.VISIBLE);
                }
            }
            
            // Neighbours are looked up by the word's text, so englishWord.basicInfo is
            // dereferenced here without a check.
            EnglishWord preEnglishWord = getEBookSystemLogic().getPreWord(this.getActivity(), englishWord.basicInfo.word);
            EnglishWord postEnglishWord = getEBookSystemLogic().getPostWord(this.getActivity(), englishWord.basicInfo.word);
            // A neighbour counts only when both the object and its word text exist. Otherwise the
            // button is hidden, though its text is still set to the fallback label.
            boolean hasPreWord = preEnglishWord != null && preEnglishWord.basicInfo.word != null;
            if (bottomBackwardTextView != null) {
                String backwardText = hasPreWord ? preEnglishWord.basicInfo.word : "上一词";
                bottomBackwardTextView.setText(backwardText);
            }
            if (bottomBackwardLayout != null) {
                int backwardVisibility = hasPreWord ? View.VISIBLE : View.INVISIBLE;
                bottomBackwardLayout.setVisibility(backwardVisibility);
            }
            
            boolean hasPostWord = postEnglishWord != null && postEnglishWord.basicInfo.word != null;
            if (bottomForewardTextView != null) {
                String forewardText = hasPostWord ? postEnglishWord.basicInfo.word : "下一词";
                bottomForewardTextView.setText(forewardText);
            }
            if (bottomForewardLayout != null) {
                int forewardVisibility = hasPostWord ? View.VISIBLE : View.INVISIBLE;
                bottomForewardLayout.setVisibility(forewardVisibility);
            }
            
            // 重置listview
            resetListView();
        }
        
        return result;
    }
    

    /**
     * Groups are the filtered meanings and each group has at most one child, the synonym text. As
     * the click listener for that text, the adapter turns taps on words into a search call.
     */
    private class EnglishWordDetailOfSynonymListViewAdapter extends BaseExpandableListAdapter
        implements TextViewClickUtil.TextViewClickListener {
        private final String TAG = "EnglishWordDetailOfSynonymListViewAdapter";
        private LayoutInflater inflater = null;
        /**
         * Every TextViewClickUtil created for a child view, one per inflated child view, kept so
         * that tapping in one text can clear the selection state of all the others.
         */
        private List<TextViewClickUtil> synonymTextViewUtils = new LinkedList<TextViewClickUtil>();
        private EnglishWord englishWord = null;
        /**
         * Meanings with non-empty synonym text, rebuilt on each setCurEnglishWord. It stays null
         * until the first call, so getGroupCount reports 0 until then.
         */
        private List<EnglishWord.EnglishWordMeaning> meaningsToShow = null;
        
        public EnglishWordDetailOfSynonymListViewAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }
    
        /**
         * Recomputes the groups and then notifies, so the list redraws from the new
         * meaningsToShow.
         */
        public void setCurEnglishWord(EnglishWord curEnglishWord) {
            englishWord = curEnglishWord;
            
            calcMeaningsToShow();
            notifyDataSetChanged();
        }
        
        /**
         * Replaces the list with a new empty one before the checks, so a word without extended
         * info shows zero groups rather than the previous word's. Null meanings and null or empty
         * synonyms are skipped: meanings [a(synonym "x"), b(""), null] give one group, a. Returns
         * false only when there are no meanings to scan.
         */
        private boolean calcMeaningsToShow() {
            boolean result = true;
            
            meaningsToShow = new LinkedList<EnglishWord.EnglishWordMeaning>();
            
            if (englishWord == null || englishWord.extendInfo == null
                    || englishWord.extendInfo.meanings == null) {
                result = false;
            } else {
                for (EnglishWord.EnglishWordMeaning meaning : englishWord.extendInfo.meanings) {
                    if (meaning != null && meaning.synonym != null && !meaning.synonym.equals("")) {
                        meaningsToShow.add(meaning);
                    }
                }
            }
            
            return result;
        }
        
        @Override
        public void onWordClicked(TextViewClickUtil textViewClickUtil) {
            if (textViewClickUtil != null) {
                String selectedWord = textViewClickUtil.getUserSelectedWord();
                resetSentenceClickStateWithExclusion(textViewClickUtil);
                showWordSearchWindow(wordDetailListView, selectedWord);
                Log.d(TAG, "textViewClickUtil.getUserSelectedWord() " + selectedWord);
            }
        }
        
        /**
         * Resets every registered util except the excluded one, passing null rather than a text
         * view. Always returns true.
         */
        public boolean resetSentenceClickStateWithExclusion(TextViewClickUtil textViewClickUtilToExclude) {
            if (synonymTextViewUtils != null && synonymTextViewUtils.size() > 0) {
                for (TextViewClickUtil textViewClickUtil : synonymTextViewUtils) {
                    if (textViewClickUtil != null && textViewClickUtil != textViewClickUtilToExclude) {
                        textViewClickUtil.resetTextViewClickState(null);
                    }
                }
            }
            
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object result = null;
            
            EnglishWord.EnglishWordMeaning englishWordMeaning = (EnglishWord.EnglishWordMeaning)getGroup(groupPosition);
            if (englishWordMeaning != null && englishWordMeaning.synonym != null
                    && !englishWordMeaning.synonym.equals("")) { // 说明肯定有 synonym字段
                result = englishWordMeaning.synonym;
            }
            
            return result;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            WordListHolderForChild listViewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.english_word_list_detail_fragment_of_word_synonym_list_child, null);
                listViewHolder = new WordListHolderForChild();
                listViewHolder.synonymTextView = (TextView)convertView.findViewById(R.id.english_word_real_exam_sentence);
                convertView.setTag(listViewHolder);
            } else {
                listViewHolder = (WordListHolderForChild)convertView.getTag();
            }
            if (listViewHolder != null && listViewHolder.synonymTextView != null) {
                String text = "";
                Object childObj = getChild(groupPosition, childPosition);
                if (childObj != null) {
                    String synonym = (String)childObj;
                    text = (synonym != null) ? synonym : "";
                }
                // The text is set before the click util is applied, so the reset and clickable
                // steps below work on this child's synonym text.
                listViewHolder.synonymTextView.setText(text);
                
                //////////////////////////////////////////////////////////////////
                // 处理词语
                if (text != null && englishWord != null && englishWord.basicInfo != null
                        && englishWord.basicInfo.word != null) {
                    if (listViewHolder.synonymTextViewUtil == null) {
                        // First use for this holder: the util is built with the current word and
                        // two colours, then registered so that later taps elsewhere can reset it.
                        listViewHolder.synonymTextViewUtil = new TextViewClickUtil(
                                englishWord.basicInfo.word, Color.MAGENTA, true,
                                "", Color.GREEN, false);
                        synonymTextViewUtils.add(listViewHolder.synonymTextViewUtil);
                    } else {
                        listViewHolder.synonymTextViewUtil.setCurWord(englishWord.basicInfo.word);
                    }
                    // 首先设置listener
                    listViewHolder.synonymTextViewUtil.setTextViewClickListener(this);
                    // 设置字符串
                    listViewHolder.synonymTextViewUtil.resetTextViewClickState(listViewHolder.synonymTextView);
                    listViewHolder.synonymTextViewUtil.setTextViewClickable(listViewHolder.synonymTextView);
                }
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int result = 0;
            
            EnglishWord.EnglishWordMeaning englishWordMeaning = (EnglishWord.EnglishWordMeaning)getGroup(groupPosition);
            if (englishWordMeaning != null && englishWordMeaning.synonym != null
                    && !englishWordMeaning.synonym.equals("")) { // 说明肯定有 synonym字段
                result = 1;
            }
            
            return result;
        }

        @Override
        public Object getGroup(int groupPosition) {
            Object result = null;
            
            if (meaningsToShow == null || meaningsToShow.size() <= 0) {
                // do nothing
            } else {
                if (groupPosition >= 0 && groupPosition < meaningsToShow.size()) {
                    result = meaningsToShow.get(groupPosition);
                }
            }
            
            return result;
        }

        @Override
        public int getGroupCount() {
            return (meaningsToShow == null) ? 0 : meaningsToShow.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            WordListHolderForGroup listViewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.english_word_list_detail_fragment_of_word_synonym_list_group, null);
                listViewHolder = new WordListHolderForGroup();
                listViewHolder.speechCNTextView = (TextView)convertView.findViewById(R.id.english_word_detail_speech_cn);
                listViewHolder.meaningCNTextView = (TextView)convertView.findViewById(R.id.english_word_detail_meaning_cn);
                listViewHolder.enLayout = (LinearLayout)convertView.findViewById(R.id.english_word_detail_en);
                listViewHolder.speechENTextView = (TextView)convertView.findViewById(R.id.english_word_detail_speech_en);
                listViewHolder.meaningENTextView = (TextView)convertView.findViewById(R.id.english_word_detail_meaning_en);
                convertView.setTag(listViewHolder);
            } else {
                listViewHolder = (WordListHolderForGroup)convertView.getTag();
            }
            if (listViewHolder != null) {
                // speechCN, meaningCN
                if (listViewHolder.speechCNTextView != null && listViewHolder.meaningCNTextView != null) {
                    String speech = "";
                    String meaning = "";
                    EnglishWord.EnglishWordMeaning englishWordMeaning = (EnglishWord.EnglishWordMeaning)getGroup(groupPosition);
                    if (englishWordMeaning != null) {
                        speech = (englishWordMeaning.speech != null) ? englishWordMeaning.speech : "";
                        meaning = (englishWordMeaning.meaningCN != null) ? englishWordMeaning.meaningCN : "";
                    }
                    listViewHolder.speechCNTextView.setText(speech);
                    listViewHolder.meaningCNTextView.setText(meaning);
                }
                // speechEN, meaning EN
                if (listViewHolder.speechENTextView != null && listViewHolder.meaningENTextView != null) {
                    String speech = "";
                    String meaning = "";
                    EnglishWord.EnglishWordMeaning englishWordMeaning = (EnglishWord.EnglishWordMeaning)getGroup(groupPosition);
                    if (englishWordMeaning != null) {
                        speech = (englishWordMeaning.speech != null) ? englishWordMeaning.speech : "";
                        meaning = (englishWordMeaning.meaningEN != null) ? englishWordMeaning.meaningEN : "";
                    }
                    listViewHolder.speechENTextView.setText(speech);
                    listViewHolder.meaningENTextView.setText(meaning);
                }
                // 隐藏 enLayout
                if (listViewHolder.enLayout != null) {
                    listViewHolder.enLayout.setVisibility(View.GONE);
                }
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
    /**
     * Per-row cache for a child view: the text view and the click util bound to it, so recycling
     * keeps one util per view.
     */
    private class WordListHolderForChild {
        TextView synonymTextView = null;
        TextViewClickUtil synonymTextViewUtil = null;
    }
    /**
     * Per-row cache for a group view's Chinese and English text views and the English container.
     */
    private class WordListHolderForGroup {
        TextView speechCNTextView = null;
        TextView meaningCNTextView = null;
        LinearLayout enLayout = null;
        TextView speechENTextView = null;
        TextView meaningENTextView = null;
    }
    
    /**
     * Reuses a single player and calls reset on each request, which returns it to the idle state
     * that setDataSource requires. The completion listener is replaced every time.
     */
    private MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer  = new MediaPlayer();
        }
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
        }
        
        return mediaPlayer;
    }
    
    /**
     * Runs on a new thread because prepare is synchronous and would block the caller while the
     * audio source loads. The US voice URL is used when a US soundmark is present, otherwise the
     * UK one. An empty URL plays nothing, and any failure resets the player to idle.
     */
    private void playSound(final EnglishWord englishWord) {
        if (englishWord != null) {
            Thread thread = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    String voiceUrl = "";
                    if (englishWord.basicInfo.soundmarkUS != null
                            && !englishWord.basicInfo.soundmarkUS.equals("")) { // 美音
                        voiceUrl = englishWord.basicInfo.voiceUrlUS;
                    } else { // 英音
                        voiceUrl = englishWord.basicInfo.voiceUrlUK;
                    }
                    if (voiceUrl != null && !voiceUrl.equals("")) {
                        MediaPlayer theMediaPlayer = getMediaPlayer();
                        if (theMediaPlayer != null) {
                            try {
                                theMediaPlayer.setDataSource(voiceUrl);
                                theMediaPlayer.prepare();
                                if (theMediaPlayer != null && !theMediaPlayer.isPlaying()) {
                                    theMediaPlayer.start();
                                }
                            } catch (Exception e) {
                                theMediaPlayer.reset();
                            }
                        }
                    }
                }
            });
            thread.start();
        }
    }
    
    /**
     * Re-reads the parent's word and proceeds only when it has non-empty text. It loads the
     * previous word's extended info before rendering so its synonyms are available, calls
     * gotoPreLessonIfNecessary with the current word's text before the switch, renders, and then
     * stores whatever getPreWord returned in the parent. Because curEnglishWord is already the new
     * object by then, a later onEnglishWordChanged sees equal references and skips a second
     * reload.
     */
    private void showPreEnglishWordDetail() {
        if (englishWordListDetailFragment != null) {
            curEnglishWord = englishWordListDetailFragment.getCurEnglishWord();
            if (curEnglishWord != null && curEnglishWord.basicInfo != null
                    && curEnglishWord.basicInfo.word != null
                    && !curEnglishWord.basicInfo.word.equals("")) {
                // get preWord
                EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
                if (theEBookSystemLogic != null) {
                    String curEnglishWordText = curEnglishWord.basicInfo.word;
                    EnglishWord preEnglishWord = getEBookSystemLogic().getPreWord(this.getActivity(), curEnglishWordText);
                    if (preEnglishWord != null && !preEnglishWord.extendInfoLoaded) {
                        theEBookSystemLogic.loadEnglishWordExtendInfo(this.getActivity(), preEnglishWord);
                    }
                    
                    getEBookSystemLogic().gotoPreLessonIfNecessary(
                            this.getActivity(), curEnglishWordText);

                    updateUIViaEnglishWord(preEnglishWord);
                    
                    // 设置
                    englishWordListDetailFragment.setCurEnglishWord(preEnglishWord);
                }
            }
        }
    }
    
    /**
     * Same sequence as showPreEnglishWordDetail in the forward direction, using getPostWord and
     * gotoPostLessonIfNecessary.
     */
    private void showPostEnglishWordDetail() {
        if (englishWordListDetailFragment != null) {
            curEnglishWord = englishWordListDetailFragment.getCurEnglishWord();
            if (curEnglishWord != null && curEnglishWord.basicInfo != null
                    && curEnglishWord.basicInfo.word != null
                    && !curEnglishWord.basicInfo.word.equals("")) {
                // get postWord
                EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
                if (theEBookSystemLogic != null) {
                    String curEnglishWordText = curEnglishWord.basicInfo.word;
                    EnglishWord postEnglishWord = getEBookSystemLogic().getPostWord(this.getActivity(), curEnglishWordText);
                    if (postEnglishWord != null && !postEnglishWord.extendInfoLoaded) {
                        theEBookSystemLogic.loadEnglishWordExtendInfo(this.getActivity(), postEnglishWord);
                    }
                    getEBookSystemLogic().gotoPostLessonIfNecessary(
                            this.getActivity(), curEnglishWordText);

                    updateUIViaEnglishWord(postEnglishWord);
                    // 设置
                    englishWordListDetailFragment.setCurEnglishWord(postEnglishWord);
                }
            }
        }
    }
    
    private void showWordSearchWindow(View parent, String wordToSearch) {
    }
    
    
    /**
     * Fetches the instance on first use and caches it. Since onStop nulls the field, the first
     * call after a stop fetches it again.
     */
    private EBookSystemLogic getEBookSystemLogic() {
        if (eBookSystemLogic == null) {
            eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
        }
        return eBookSystemLogic;
    }
    
}
