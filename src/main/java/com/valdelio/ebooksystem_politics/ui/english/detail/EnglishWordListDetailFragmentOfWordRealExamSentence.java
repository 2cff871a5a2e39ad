/*
 * Shows the real-exam example sentences for the word currently selected in a parent
 * EnglishWordListDetailFragment, along with footer buttons that step to the previous or next word.
 * loadData reads the current word from the parent and loads its extended info through
 * EBookSystemLogic when it is not yet loaded. updateUIViaEnglishWord then passes that word to the
 * expandable-list adapter, switches between the list and the "missing" text, and labels the footer
 * with the neighbouring words. In the adapter, each entry of the word's realExams list is a group
 * with at most one child row showing the sentence and translation. A footer click moves to the
 * neighbour word, lets the logic switch lessons if needed, redraws, and hands the new word back to
 * the parent. The logic instance is fetched lazily and released in onStop, so onResume reloads
 * everything.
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

public class EnglishWordListDetailFragmentOfWordRealExamSentence extends
		EnglishWordListDetailSubFragment {
	private static final String TAG = "EnglishWordListDetailFragmentOfWordRealExamSentence";
	/**
	 * Page name reported to MobclickAgent; onPageStart in onResume and onPageEnd in onPause must
	 * use the same value so the page session pairs up.
	 */
	private final String TAG_CH = "单词详情-真题例句";
	
	/**
	 * Filled lazily by getEBookSystemLogic and released and nulled in onStop, so any later access
	 * fetches a fresh instance.
	 */
	private EBookSystemLogic eBookSystemLogic = null;
	private int selectedGroupPosition = -1;
	
	private EnglishWordListDetailFragment englishWordListDetailFragment = null;
	private MediaPlayer mediaPlayer = null;
	/**
	 * Word currently drawn; onEnglishWordChanged compares it to the parent's word by reference,
	 * not equals, to decide whether to redraw.
	 */
	private EnglishWord curEnglishWord = null;
	
	private EnglishWordDetailListViewAdapter englishWordDetailListViewAdapter = null;
	private LinearLayout wordDetailLayout = null;
	private ExpandableListView wordDetailListView = null;
	
	private TextView wordRealExamSentenceMissTextView = null;
	
	private PopupWindow popupWindow = null;
	private TextView wordToSearchTextView = null;
	
	private LinearLayout bottomBackwardLayout = null;
	private TextView bottomBackwardTextView = null;
	private LinearLayout bottomForewardLayout = null;
	private TextView bottomForewardTextView = null;
	
	/**
	 * Stores the parent and refreshes at once; if this runs before onCreateView, the views and
	 * adapter are still null, so only curEnglishWord is set and initViews draws it later.
	 */
	@Override
	public EnglishWordListDetailSubFragment setEnglishWordListDetailFragment(EnglishWordListDetailFragment fragment){
		englishWordListDetailFragment = fragment;
		loadData();
		updateUI();
		return this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.english_word_list_detail_fragment_of_word_real_exam_sentence, container,
				false);
		initViews(rootView);
		return rootView;
	}
	
	@Override
	public void onStop(){
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(eBookSystemLogic != null){
			eBookSystemLogic.releaseInstance(getActivity());
			eBookSystemLogic = null;
		}
		
		super.onStop();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		loadData();
		updateUI();
		
		//umeng
		MobclickAgent.onPageStart(TAG_CH);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		//umeng
		MobclickAgent.onPageEnd(TAG_CH);
	}
	
	@Override
	public boolean onEnglishWordChanged(){
		boolean result = true;
		
		if(englishWordListDetailFragment == null){
			result = false;
		} else{
			EnglishWord englishWord = englishWordListDetailFragment.getCurEnglishWord();
			if(curEnglishWord != englishWord){
				loadData();
				updateUI();
			}
		}
		return result;
	}
	
	/**
	 * Returns false only for a null root; the footer layouts get listeners without a null check,
	 * so the inflated layout must contain both ids.
	 */
	private boolean initViews(View rootView){
		boolean result = false;
		if(rootView == null){
			result = false;
		} else {
			wordDetailLayout = (LinearLayout) rootView.findViewById(R.id.english_word_detail_real_exam_sentence_layout);
			wordDetailListView = (ExpandableListView) rootView.findViewById(R.id.english_word_detail_list);
			if(wordDetailListView != null){
				englishWordDetailListViewAdapter = new EnglishWordDetailListViewAdapter(getActivity());
				wordDetailListView.setAdapter(englishWordDetailListViewAdapter);
				// groups stay expanded; clicks on a group header are consumed
				wordDetailListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

					@Override
					public boolean onGroupClick(
							ExpandableListView parent, View v,
							int groupPosition, long id) {
						return true;
					}});
				
				wordDetailListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				    @Override
				    public void onScrollStateChanged(AbsListView view, int scrollState) {
				    }

				    @Override
				    public void onScroll(AbsListView view,
					        int firstVisibleItem,
					        int visibleItemCount,
					        int totalItemCount) {
				    }
				});
			}
			
			wordRealExamSentenceMissTextView = (TextView) rootView.findViewById(R.id.english_word_detail_real_exam_sentence_miss_text);
			
			bottomBackwardLayout = (LinearLayout) rootView.findViewById(R.id.english_word_detail_fragment_footer_bar_backward_layout);
			bottomBackwardTextView = (TextView) rootView.findViewById(R.id.english_word_detail_footer_backward_en);
			// Each footer click first navigates, then logs an analytics event whose "pos" argument
			// tells the two buttons apart.
			bottomBackwardLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPreEnglishWordDetail();
					Map<String, String> args = new HashMap<String, String>();
					args.put("pos", "pre_word_btn");
					MobclickAgent.onEvent(getActivity(), "english_word_detail_page", args);
				}
			});
			bottomForewardLayout = (LinearLayout) rootView.findViewById(R.id.english_word_detail_fragment_footer_bar_foreward_layout);
			bottomForewardTextView = (TextView) rootView.findViewById(R.id.english_word_detail_footer_foreward_en);
			bottomForewardLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPostEnglishWordDetail();
					Map<String, String> args = new HashMap<String, String>();
					args.put("pos", "next_word_btn");
					MobclickAgent.onEvent(getActivity(), "english_word_detail_page", args);
				}
			});
			
			// Draws any word that setEnglishWordListDetailFragment loaded before the views
			// existed.
			updateUI();
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns true whenever both the logic and the parent exist, even if the parent has no current
	 * word; extended info is requested only while extendInfoLoaded is false.
	 */
	private boolean loadData(){
		boolean result = false;
		
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		if(theEBookSystemLogic != null && englishWordListDetailFragment != null){
			curEnglishWord = englishWordListDetailFragment.getCurEnglishWord();
			
			if(curEnglishWord != null && curEnglishWord.extendInfoLoaded == false){
				theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(),curEnglishWord);
			}

			result = true;
		}
		return result;
	}
	
	/**
	 * Returns false when no word has been loaded yet, leaving the views as they are.
	 */
	private boolean updateUI(){
		boolean result = false;
		if(curEnglishWord == null){
			result = false;
		} else {
			result = updateUIViaEnglishWord(curEnglishWord);
		}
		return result;
	}
	
	/**
	 * Scrolls to the top and expands every group, because group clicks are consumed and a group
	 * could not otherwise be opened.
	 */
	private void resetListView(){
		//回到顶端
		if(wordDetailListView != null){
			wordDetailListView.smoothScrollToPosition(0);
			
			//展开全部
			if(englishWordDetailListViewAdapter != null){
				for(int i=0;i<englishWordDetailListViewAdapter.getGroupCount();i++){
					wordDetailListView.expandGroup(i);
				}
			}
		}
	}
	
	/**
	 * Returns false without touching any view when the logic or the word is null; otherwise it
	 * also replaces curEnglishWord with the given word.
	 */
	private boolean updateUIViaEnglishWord(EnglishWord englishWord){
		boolean result = false;
		if(getEBookSystemLogic() == null || englishWord == null){
			result = false;
		} 
		else {
			curEnglishWord = englishWord;
			if(englishWordDetailListViewAdapter != null){
				// The adapter gets the word first so that the getGroupCount check below reflects
				// the new word's exams.
				englishWordDetailListViewAdapter.setCurEnglishWord(englishWord);
				boolean hasRealExamSentences = false;
				// For example, a word with 0 real exams makes the list layout INVISIBLE and shows
				// the miss text; with 3 exams the reverse.
				if(englishWordDetailListViewAdapter.getGroupCount() > 0){
					hasRealExamSentences = true;
				}
				if(wordDetailLayout != null){
					wordDetailLayout.setVisibility((hasRealExamSentences)?View.VISIBLE:View.INVISIBLE);
				}
				if(wordRealExamSentenceMissTextView != null){
					wordRealExamSentenceMissTextView.setVisibility((hasRealExamSentences)?View.INVISIBLE:View.VISIBLE);
				}
			}
			
			//左右循环显示
			EnglishWord preEnglishWord = getEBookSystemLogic().getPreWord(getActivity(), englishWord.basicInfo.word);
			EnglishWord postEnglishWord = getEBookSystemLogic().getPostWord(getActivity(), englishWord.basicInfo.word);
			
			// A neighbour counts only if both the object and its word text are non-null; otherwise
			// the layout turns INVISIBLE, keeping its space, and the text falls back to the fixed
			// placeholder label.
			boolean hasPreWord = (preEnglishWord != null && preEnglishWord.basicInfo.word != null);
			if(bottomBackwardTextView != null){
				String bottomBackWardTitle = (hasPreWord)?(preEnglishWord.basicInfo.word):"上一词";
				bottomBackwardTextView.setText(bottomBackWardTitle);
			}
			if(bottomBackwardLayout != null){
				bottomBackwardLayout.setVisibility((hasPreWord)?View.VISIBLE:View.INVISIBLE);
			}
			
			boolean hasPostWord = (postEnglishWord != null && postEnglishWord.basicInfo.word != null);
			if(bottomForewardTextView != null){
				String bottomForwardTitle = (hasPostWord)?(postEnglishWord.basicInfo.word):"下一词";
				bottomForewardTextView.setText(bottomForwardTitle);
			}
			if(bottomForewardLayout != null){
				bottomForewardLayout.setVisibility((hasPostWord)?View.VISIBLE:View.INVISIBLE);
			}
			
			// Done last so the expansion loop sees the new word's group count.
			resetListView();
			
			result = true;
		}
		return result;
	}
	
	/**
	 * Keeps one player per fragment; reset puts it back to the idle state so setDataSource can be
	 * called again on reuse.
	 */
	private MediaPlayer getMediaPlayer(){
		if(mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
		}
		if(mediaPlayer != null){
			mediaPlayer.reset();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer mp) {
				}
				
			});
		}
		return mediaPlayer;
	}
	
	/**
	 * prepare() is the synchronous MediaPlayer call, so the whole load runs on a new thread rather
	 * than the UI thread.
	 */
	private void playSound(final EnglishWord englishWord){
		if(englishWord != null){
			new Thread(new Runnable(){
				@Override
				public void run() {
					// US voice when a US soundmark exists, otherwise UK
					String voiceUrl = (englishWord.basicInfo.soundmarkUS != null && !englishWord.basicInfo.soundmarkUS.equals(""))?(englishWord.basicInfo.voiceUrlUS):(englishWord.basicInfo.voiceUrlUK);
					if(voiceUrl != null && !voiceUrl.equals("")){
						MediaPlayer theMediaPlayer = getMediaPlayer();
						if(theMediaPlayer != null){
							try{
								theMediaPlayer.setDataSource(voiceUrl);
								theMediaPlayer.prepare();
								if(theMediaPlayer != null && theMediaPlayer.isPlaying() == false){
									theMediaPlayer.start();
								}
							}catch(Exception e){
								// After any failure, reset returns the player to idle so the next
								// getMediaPlayer call can reuse it.
								theMediaPlayer.reset();
							}
						}
					}
				}}).start();
		}
	}

	/**
	 * Re-reads the word from the parent, which holds the current word, and does nothing if that
	 * word or its text is missing or empty.
	 */
	private void showPreEnglishWordDetail(){
		if(englishWordListDetailFragment != null){
			curEnglishWord = englishWordListDetailFragment.getCurEnglishWord();
			
			if(curEnglishWord != null && curEnglishWord.basicInfo != null && curEnglishWord.basicInfo.word != null && !curEnglishWord.basicInfo.word.equals("")){
				EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
				if(theEBookSystemLogic != null){
					String curEnglishWordText = curEnglishWord.basicInfo.word; //used for some operations related to lesson last selected 
						
					// The neighbour's extended info is loaded before the redraw, so the adapter
					// has its realExams to show.
					EnglishWord preEnglishWord = getEBookSystemLogic().getPreWord(getActivity(), curEnglishWordText);
					if(preEnglishWord != null && preEnglishWord.extendInfoLoaded == false){
						theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(),preEnglishWord);
					}
					
					//lessonInfo related operation 
					getEBookSystemLogic().gotoPreLessonIfNecessary(getActivity(), curEnglishWordText);
					
					updateUIViaEnglishWord(preEnglishWord);
					
					// The parent is updated after the local redraw, so its own refresh sees a word
					// this fragment already shows.
					englishWordListDetailFragment.setCurEnglishWord(preEnglishWord);
				}
			}
		}
	}
	
	/**
	 * Mirrors showPreEnglishWordDetail in the forward direction: same checks and same order of
	 * steps, using getPostWord and gotoPostLessonIfNecessary.
	 */
	private void showPostEnglishWordDetail(){
		if(englishWordListDetailFragment != null){
			curEnglishWord = englishWordListDetailFragment.getCurEnglishWord();
			
			if(curEnglishWord != null && curEnglishWord.basicInfo != null && curEnglishWord.basicInfo.word != null && !curEnglishWord.basicInfo.word.equals("")){
				EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
				if(theEBookSystemLogic != null){
					String curEnglishWordText = curEnglishWord.basicInfo.word; //used for some operations related to lesson last selected 
					
					EnglishWord postEnglishWord = getEBookSystemLogic().getPostWord(getActivity(), curEnglishWordText);
					if(postEnglishWord != null && postEnglishWord.extendInfoLoaded == false){
						theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(),postEnglishWord);
					}
					
					//lessonInfo related operation 
					getEBookSystemLogic().gotoPostLessonIfNecessary(getActivity(), curEnglishWordText);
					
					updateUIViaEnglishWord(postEnglishWord);
					
					englishWordListDetailFragment.setCurEnglishWord(postEnglishWord);
				}
			}
		}
	}
	
	/**
	 * Lazily fetches the shared logic instance; after onStop has nulled the field, the next call
	 * fetches it again.
	 */
	private EBookSystemLogic getEBookSystemLogic(){
		if(eBookSystemLogic == null){
			eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
		}
		return eBookSystemLogic;
	}
	
	private void showWordSearchWindow(View parent, String wordToSearch){
	}
	
	/**
	 * View-holder cached on each recycled child row through setTag, so findViewById runs only when
	 * the row is inflated.
	 */
	private class WordListHolderForChild{
		TextView sentenceTextView = null;
		TextView translationTextView = null;
		TextViewClickUtil sentenceTextViewUtil = null;
	}
	
	private class WordListHolderForGroup{
		TextView realExamDesc = null;
	}
	
	/**
	 * Groups are the current word's realExams entries in list order; each group also acts as its
	 * own single child.
	 */
	private class EnglishWordDetailListViewAdapter extends BaseExpandableListAdapter implements TextViewClickUtil.TextViewClickListener {
		
		private final String TAG = "EnglishWordDetailListViewAdapter";
		
		/**
		 * Gains one entry per newly created child holder and never shrinks, so a click on one
		 * sentence can clear the highlight on every other bound sentence.
		 */
		private List<TextViewClickUtil> sentenceTextViewUtils = new LinkedList<TextViewClickUtil>();	//用于处理点击某单词时的其他TextView自身的属性重置
		
		private LayoutInflater inflater = null;
		private EnglishWord englishWord = null;
		
		public EnglishWordDetailListViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * notifyDataSetChanged makes the list rebind all rows for the new word.
		 */
		public void setCurEnglishWord(EnglishWord curEnglishWord){
			englishWord = curEnglishWord;
			notifyDataSetChanged();
		}
		
		/**
		 * Clears the selection in every other sentence first, so only the clicked sentence keeps a
		 * highlighted word, then passes the selected word on to the search window.
		 */
		@Override
		public void onWordClicked(TextViewClickUtil textViewClickUtilThatInvokedMe){
			if(textViewClickUtilThatInvokedMe != null){
				String wordToSearch = textViewClickUtilThatInvokedMe.getUserSelectedWord();
				
				resetSentenceClickStateWithExclusion(textViewClickUtilThatInvokedMe);
				
				showWordSearchWindow(wordDetailListView, 
						wordToSearch);
				Log.d(TAG, "textViewClickUtil.getUserSelectedWord() " + wordToSearch);
			}
		}
		
		public boolean resetSentenceClickStateWithExclusion(TextViewClickUtil textViewClickUtilToExclude){
			if(sentenceTextViewUtils != null && sentenceTextViewUtils.size() > 0){
				for(TextViewClickUtil textViewClickUtil : sentenceTextViewUtils){
					if(textViewClickUtil != null && textViewClickUtil != textViewClickUtilToExclude){
						textViewClickUtil.resetTextViewClickState(null);
					}
				}
			}
			return true;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {	// each group has a single child: the group's real exam itself
			return (EnglishWord.EnglishWordRealExam) getGroup(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions; together with hasStableIds returning true, the list treats
			// a position as the same item across rebinds.
			return childPosition;
		}

		/**
		 * Uses the holder stored in the tag on recycled views; a fresh holder is made only when
		 * convertView is null.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			WordListHolderForChild listViewHolder = null;
	        if(convertView == null){
	        	convertView=inflater.inflate(R.layout.english_word_list_detail_fragment_of_word_real_exam_sentence_list_child, null);
	        	listViewHolder = new WordListHolderForChild();
	        	listViewHolder.sentenceTextView = (TextView) convertView.findViewById(R.id.english_word_real_exam_sentence);
	        	listViewHolder.translationTextView = (TextView) convertView.findViewById(R.id.english_word_real_exam_sentence_translation);
	        	convertView.setTag(listViewHolder);
	        } else {
	        	listViewHolder = (WordListHolderForChild) convertView.getTag();
	        }
	        if(listViewHolder != null){
	        	EnglishWord.EnglishWordRealExam realExam = (EnglishWord.EnglishWordRealExam) getChild(groupPosition, childPosition);
	        	
	        	if(listViewHolder.sentenceTextView != null){
	        		String sentence = "";
	        		if(realExam != null){
	        			sentence = (realExam.sentence != null)?realExam.sentence:"";
	        		}
	        		// Appends "(year examName)" only when at least one part is non-empty, e.g.
	        		// sentence "Go.", year "2010" and examName "A" gives "Go.(2010A)"; with both
	        		// empty, no parentheses are added.
	        		StringBuilder realExamDescBuilder = new StringBuilder();
	        		if(realExam != null && realExam.year != null && !realExam.year.equals("") ){
	        			realExamDescBuilder.append(realExam.year);
	        		}
	        		if(realExam != null && realExam.examName != null && !realExam.examName.equals("") ){
	        			realExamDescBuilder.append(realExam.examName);
	        		}
	        		if(realExamDescBuilder != null && realExamDescBuilder.length() > 0){
	        			realExamDescBuilder.insert(0, "(");
	        			realExamDescBuilder.append(")");
	        			sentence = sentence + realExamDescBuilder;
	        		}
	        		listViewHolder.sentenceTextView.setText(sentence);
	        		//英文单词
	        		if(englishWord != null && englishWord.basicInfo != null && englishWord.basicInfo.word != null){
	        			// The click helper is created once per holder and added to
	        			// sentenceTextViewUtils; a recycled row only has its target word swapped
	        			// through setCurWord.
	        			if(listViewHolder.sentenceTextViewUtil == null){
		        			listViewHolder.sentenceTextViewUtil = new TextViewClickUtil(englishWord.basicInfo.word, Color.MAGENTA, true, "", Color.GREEN, false);
		        			sentenceTextViewUtils.add(listViewHolder.sentenceTextViewUtil);
		        		} else {
		        			listViewHolder.sentenceTextViewUtil.setCurWord(englishWord.basicInfo.word);
		        		}
		        		listViewHolder.sentenceTextViewUtil.setTextViewClickListener(this);
		        		// State is reset before making the view clickable again, so a highlight
		        		// left over from the row's previous content is cleared.
		        		listViewHolder.sentenceTextViewUtil.resetTextViewClickState(listViewHolder.sentenceTextView);
		        		listViewHolder.sentenceTextViewUtil.setTextViewClickable(listViewHolder.sentenceTextView);
	        		}
	        		
	        	}
	        	
	        	if(listViewHolder.translationTextView != null){
	        		String translation = "";
	        		if(realExam != null){
	        			translation = (realExam.translation != null)?realExam.translation:"";
	        		}
	        		listViewHolder.translationTextView.setText(translation);
	        		// An empty translation hides its TextView with GONE, so the row shrinks to the
	        		// sentence alone.
	        		listViewHolder.translationTextView.setVisibility((translation != null && !translation.equals(""))?View.VISIBLE:View.GONE);
	        	}
	        }
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// One child only when the exam has a non-empty sentence; otherwise the group has no
			// rows under it.
			int childrenCount = 0;
			EnglishWord.EnglishWordRealExam englishWordRealExam = (EnglishWord.EnglishWordRealExam) getGroup(groupPosition);
			if(englishWordRealExam != null && englishWordRealExam.sentence != null && !englishWordRealExam.sentence.equals("")){
				childrenCount = 1;
			} 
			return childrenCount;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Index must fall within realExams, and the word, its extendInfo and the list must all
			// be non-null, for the entry to be returned.
			return (englishWord != null && englishWord.extendInfo != null && englishWord.extendInfo.realExams != null && groupPosition >= 0 && groupPosition < englishWord.extendInfo.realExams.size())?(englishWord.extendInfo.realExams.get(groupPosition)):0;
		}
		
		@Override
		public int getGroupCount() {
			// Returns 0 when any link in word → extendInfo → realExams is null, which makes
			// updateUIViaEnglishWord show the miss text.
			return (englishWord != null && englishWord.extendInfo != null && englishWord.extendInfo.realExams != null)?(englishWord.extendInfo.realExams.size()):0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * The header text is built from year plus examName but then set GONE, so that description
		 * only appears in the child's parenthesized suffix.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			WordListHolderForGroup listViewHolder = null;
	        if(convertView == null){
	        	convertView=inflater.inflate(R.layout.english_word_list_detail_fragment_of_word_real_exam_sentence_list_group, null);
	        	listViewHolder = new WordListHolderForGroup();
	        	listViewHolder.realExamDesc = (TextView) convertView.findViewById(R.id.english_word_detail_real_exam_desc_text);
	        	convertView.setTag(listViewHolder);
	        } else {
	        	listViewHolder = (WordListHolderForGroup) convertView.getTag();
	        }
	        if(listViewHolder != null && listViewHolder.realExamDesc != null){
	        	String realExamDesc = "";
	        	EnglishWord.EnglishWordRealExam realExam = (EnglishWord.EnglishWordRealExam) getGroup(groupPosition);
	        	if(realExam != null){
	        		if(realExam.year != null && !realExam.year.equals("")){
	        			realExamDesc = realExamDesc + realExam.year;
	        		}
	        		if(realExam.examName != null && !realExam.examName.equals("")){
	        			realExamDesc = realExamDesc + realExam.examName;
	        		}
	        	}
	        	listViewHolder.realExamDesc.setText(realExamDesc);
	        	listViewHolder.realExamDesc.setVisibility(View.GONE);
	        }
			return convertView;
		}
		@Override
		public boolean hasStableIds() {
			// Matches the position-based ids returned by getGroupId and getChildId.
			return true;
		}
	}
}
