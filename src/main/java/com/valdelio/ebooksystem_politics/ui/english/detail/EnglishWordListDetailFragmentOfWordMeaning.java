/*
 * Shows the current English word's meanings and example sentences, taking the word from a parent
 * EnglishWordListDetailFragment, with footer buttons that step to the previous or next word. An
 * expandable list shows one group per meaning in the word's extended info and one child per
 * example sentence with its translation. The word is read from the parent when the parent is
 * attached, on resume and when the parent reports a change; loadData fetches extended info through
 * EBookSystemLogic if it is missing, and updateUI pushes the word into the adapter and footer.
 * Navigation loads the neighbour word, lets the logic move lessons, redraws, and then writes the
 * new word back to the parent. The logic instance is obtained lazily and released in onStop, so
 * later calls obtain it again.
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
import android.widget.ImageView;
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
 * Sub-page of the word detail screen; all state lives in instance fields and is only touched from
 * lifecycle and click callbacks, apart from playSound's worker thread.
 */
public class EnglishWordListDetailFragmentOfWordMeaning extends EnglishWordListDetailSubFragment {
	private static final String TAG = "EnglishWordListDetailFragmentOfWordMeaning";
	private final String TAG_CH = "单词详情-释义例句";
	/**
	 * Cached by getEBookSystemLogic and nulled in onStop after release, so the next access after a
	 * stop fetches a fresh instance.
	 */
	private EBookSystemLogic eBookSystemLogic = null;
	private int selectedGroupPosition = -1;
	/**
	 * Parent fragment that owns the current word and receives navigation results; null until
	 * setEnglishWordListDetailFragment, and most methods do nothing while it is null.
	 */
	private EnglishWordListDetailFragment englishWordListDetailFragment = null;
	/**
	 * Created on demand by getMediaPlayer and released in onStop.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Word last loaded or shown; onEnglishWordChanged compares it with the parent's word by
	 * reference.
	 */
	private EnglishWord curEnglishWord = null;
	private EnglishWordDetailListViewAdapter englishWordDetailListViewAdapter = null;
	private ExpandableListView wordDetailListView = null;
	private PopupWindow popupWindow = null;
	private TextView wordToSearchTextView = null;
	private LinearLayout bottomBackwardLayout = null;
	private TextView bottomBackwardTextView = null;
	private LinearLayout bottomForewardLayout = null;
	private TextView bottomForewardTextView = null;


	public EnglishWordListDetailFragmentOfWordMeaning() {
		super();
	}

	/**
	 * Stores the parent and immediately loads and renders, then returns this for chaining. If the
	 * views are not created yet, updateUIViaEnglishWord still records the word but skips every
	 * null view.
	 */
	@Override
	public EnglishWordListDetailSubFragment setEnglishWordListDetailFragment(EnglishWordListDetailFragment inEnglishWordListDetailFragment) {
		this.englishWordListDetailFragment = inEnglishWordListDetailFragment;
		loadData();
		updateUI();
		return EnglishWordListDetailFragmentOfWordMeaning.this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(
				R.layout.english_word_list_detail_fragment_of_word_meaning, container, false);
		// initViews ends with updateUI, so a word loaded before the view existed is shown as soon
		// as the views are built.
		initViews(rootView);
		return rootView;
	}

	/**
	 * Releases the player and the logic instance; nulling both fields makes getMediaPlayer and
	 * getEBookSystemLogic create new ones if the fragment is resumed.
	 */
	@Override
	public void onStop() {
		if (null != mediaPlayer) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (null != eBookSystemLogic) {
			eBookSystemLogic.releaseInstance(getActivity());
			eBookSystemLogic = null;
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reload is needed here because onStop dropped the logic instance and the parent's word
		// may have changed while this page was stopped.
		loadData();
		updateUI();

		// Page tracking start for MobclickAgent; paired with onPageEnd in onPause under the same
		// page name.
		MobclickAgent.onPageStart(TAG_CH);
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(TAG_CH);
	}

	/**
	 * Returns false only when no parent is attached. Reloading happens only when the parent's word
	 * is a different object, e.g. parent moved from word A to word B; if the same object is
	 * returned again nothing is redrawn.
	 */
	@Override
	public boolean onEnglishWordChanged() {
		boolean retValue = true;
		do {
			if (null == englishWordListDetailFragment) {
				retValue = false;
				break;
			}

			EnglishWord englishWord = englishWordListDetailFragment.getCurEnglishWord();
			if (curEnglishWord != englishWord) {
				loadData();
				updateUI();
			}
		} while (false);
		return retValue;
	}

	private boolean initViews(View rootView) {
		boolean retValue = true;
		do {
			if(null == rootView) {
				retValue= false;
				break;
			}

			// If the layout has no list view, no adapter is created and updateUIViaEnglishWord
			// skips handing the word to it.
			wordDetailListView = (ExpandableListView)rootView.findViewById(R.id.english_word_detail_list);
			if(null != wordDetailListView) {
				englishWordDetailListViewAdapter = new EnglishWordDetailListViewAdapter(getActivity());
				wordDetailListView.setAdapter(englishWordDetailListViewAdapter);

				// keep only one group expanded at a time
				wordDetailListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					@Override
					public void onGroupExpand(int groupPosition) {
						// Collapses every group except the one just expanded; with 4 groups and
						// group 2 expanded, groups 0, 1 and 3 are collapsed.
						for(int i = 0; i < englishWordDetailListViewAdapter.getGroupCount(); i++) {
							if(groupPosition != i) {
								wordDetailListView.collapseGroup(i);
							}
						}
					}
				});
				wordDetailListView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {}
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
				});
			}

			// Backward footer: steps to the previous word, then logs an analytics event tagged
			// pre_word_btn.
			bottomBackwardLayout = (LinearLayout)rootView.findViewById(R.id.english_word_detail_fragment_footer_bar_backward_layout);
			bottomBackwardTextView = (TextView)rootView.findViewById(R.id.english_word_detail_footer_backward_en);
			bottomBackwardLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPreEnglishWordDetail();

					Map<String, String> eventMap = new HashMap<String, String>();
					eventMap.put("pos", "pre_word_btn");
					MobclickAgent.onEvent(getActivity(), "english_word_detail_page", eventMap);
				}
			});
			// Forward footer mirrors the backward one with showPostEnglishWordDetail and the
			// next_word_btn tag.
			bottomForewardLayout = (LinearLayout)rootView.findViewById(R.id.english_word_detail_fragment_footer_bar_foreward_layout);
			bottomForewardTextView = (TextView)rootView.findViewById(R.id.english_word_detail_footer_foreward_en);
			bottomForewardLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPostEnglishWordDetail();

					Map<String, String> eventMap = new HashMap<String, String>();
					eventMap.put("pos", "next_word_btn");
					MobclickAgent.onEvent(getActivity(), "english_word_detail_page", eventMap);
				}
			});

			// Fills footer labels and list from curEnglishWord if one was loaded before the view
			// was created.
			updateUI();
		} while (false);

		return retValue;
	}

	/**
	 * Returns true once logic and parent are both available, even when the parent's word is null.
	 * Extended info is fetched only while extendInfoLoaded is false, so each word's meanings,
	 * which the adapter reads, are loaded once.
	 */
	private boolean loadData() {
		boolean retValue = false;
		do {
			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if(null == theEBookSystemLogic) {
				break;
			}

			if(null == englishWordListDetailFragment) {
				break;
			}

			curEnglishWord = englishWordListDetailFragment.getCurEnglishWord();
			if(null != curEnglishWord && !curEnglishWord.extendInfoLoaded) {
				theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(), curEnglishWord);
			}
			retValue = true;
		} while (false);
		return retValue;
	}

	/**
	 * Returns false when no word has been loaded yet; otherwise reports the result of
	 * updateUIViaEnglishWord.
	 */
	private boolean updateUI() {
		boolean retValue = true;
		do {
			if(null == curEnglishWord) {
				retValue = false;
				break;
			}

			retValue = updateUIViaEnglishWord(curEnglishWord);
		} while(false);
		return retValue;
	}

	/**
	 * Scrolls to the top and collapses all groups so a newly shown word starts with every meaning
	 * folded.
	 */
	private void resetListView() {
		if(null == wordDetailListView) {
			return;
		}
		wordDetailListView.smoothScrollToPosition(0);

		do {
			if(null == englishWordDetailListViewAdapter) {
				break;
			}
			for(int i = 0; i < englishWordDetailListViewAdapter.getGroupCount(); i++) {
				wordDetailListView.collapseGroup(i);
			}
		} while(false);
	}

	/**
	 * Needs a logic instance and a non-null word, else returns false with nothing changed. Records
	 * the word, hands it to the adapter, looks up both neighbours by word text and updates each
	 * footer side; the list is reset last.
	 */
	private boolean updateUIViaEnglishWord(EnglishWord englishWord) {
		boolean retValue = true;
		do {
			if(null == getEBookSystemLogic()) {
				retValue = false;
				break;
			} else if(null == englishWord) {
				retValue = false;
				break;
			} else {
			}

			curEnglishWord = englishWord;
			if(null != englishWordDetailListViewAdapter) {
				englishWordDetailListViewAdapter.setCurEnglishWord(englishWord);
			}

			EnglishWord preEnglishWord = getEBookSystemLogic().getPreWord(getActivity(), englishWord.basicInfo.word);
			EnglishWord postEnglishWord = getEBookSystemLogic().getPostWord(getActivity(), englishWord.basicInfo.word);
			// A neighbour counts as valid only if it exists and has word text; e.g. at the first
			// word getPreWord yields null, so the backward side is hidden while the forward side
			// shows the next word's text.
			boolean isValidPreEnglishWord = (null != preEnglishWord && null != preEnglishWord.basicInfo.word) ? true : false;
			boolean isValidPostEnglishWord = (null != postEnglishWord && null != postEnglishWord.basicInfo.word) ? true : false;

			if(null != bottomBackwardTextView) {
				// With no valid neighbour a fixed fallback label is set, though the layout holding
				// it is made invisible just below.
				String backwardWord = isValidPreEnglishWord ? preEnglishWord.basicInfo.word : "上一词";
				bottomBackwardTextView.setText(backwardWord);
			}
			if(null != bottomBackwardLayout) {
				// INVISIBLE rather than GONE keeps the layout space, so the other footer button
				// does not shift position.
				int visibility = isValidPreEnglishWord ? View.VISIBLE : View.INVISIBLE;
				bottomBackwardLayout.setVisibility(visibility);
			}

			if(null != bottomForewardTextView) {
				String forewardWord = isValidPostEnglishWord ? postEnglishWord.basicInfo.word : "下一词";
				bottomForewardTextView.setText(forewardWord);
			}
			if(null != bottomForewardLayout) {
				int visibility = isValidPostEnglishWord ? View.VISIBLE : View.INVISIBLE;
				bottomForewardLayout.setVisibility(visibility);
			}

			resetListView();
		} while (false);
		return retValue;
	}

	/**
	 * Resets the player on every call so it is back in the idle state that setDataSource requires,
	 * and installs a fresh completion listener.
	 */
	private MediaPlayer getMediaPlayer() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}

		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {		// play finished
				}
			});
		}
		return mediaPlayer;
	}

	/**
	 * Runs on a new thread because prepare on a network source blocks. The US voice URL is used
	 * when the US soundmark is non-empty, otherwise the UK one; empty or null URLs play nothing.
	 */
	private void playSound(final EnglishWord englishWord) {
		if (englishWord != null) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					String voiceUrl;
					if ((null != englishWord.basicInfo.soundmarkUS)
						&& !englishWord.basicInfo.soundmarkUS.equals("")) {
						voiceUrl = englishWord.basicInfo.voiceUrlUS;
					} else {
						voiceUrl = englishWord.basicInfo.voiceUrlUK;
					}

					if (null != voiceUrl && !voiceUrl.equals("")) {
						MediaPlayer theMediaPlayer = getMediaPlayer();
						if (theMediaPlayer != null) {
							try{
								theMediaPlayer.setDataSource(voiceUrl);
								theMediaPlayer.prepare();

								if (theMediaPlayer != null && !theMediaPlayer.isPlaying()) {
									theMediaPlayer.start();
								}
							}
							catch(Exception ex){
								// On any failure the player is reset to idle so a later
								// setDataSource call can succeed.
								theMediaPlayer.reset();
							}
						}
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Re-reads the current word from the parent instead of trusting curEnglishWord, and requires
	 * non-empty word text before navigating.
	 */
	private void showPreEnglishWordDetail() {

		do {
			if(null == englishWordListDetailFragment) {
				break;
			}
			curEnglishWord = englishWordListDetailFragment.getCurEnglishWord();
			if((null == curEnglishWord) || (null == curEnglishWord.basicInfo) || (null == curEnglishWord.basicInfo.word) || (curEnglishWord.basicInfo.word.equals(""))) {
				break;
			}

			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if (null != theEBookSystemLogic) {
				String curEnglishWordText = curEnglishWord.basicInfo.word;
				// The neighbour is looked up by the current word's text before
				// gotoPreLessonIfNecessary runs, and its extended info is loaded so the adapter
				// has meanings to show.
				EnglishWord preEnglishWord = getEBookSystemLogic().getPreWord(getActivity(), curEnglishWordText);
				if(null != preEnglishWord && !preEnglishWord.extendInfoLoaded) {
					theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(), preEnglishWord);
				}

				// Lesson change is keyed by the current word's text and done before redrawing; the
				// parent is told about the new word only after the local UI has switched to it.
				getEBookSystemLogic().gotoPreLessonIfNecessary(getActivity(), curEnglishWordText);
				updateUIViaEnglishWord(preEnglishWord);
				englishWordListDetailFragment.setCurEnglishWord(preEnglishWord);
			}
		} while (false);
	}

	/**
	 * Forward counterpart of showPreEnglishWordDetail with the same order: look up neighbour, load
	 * its extended info, advance lesson if needed, redraw, update parent.
	 */
	private void showPostEnglishWordDetail() {
		do {
			if(null == englishWordListDetailFragment) {
				break;
			}
			curEnglishWord = englishWordListDetailFragment.getCurEnglishWord();
			if((null == curEnglishWord) || (null == curEnglishWord.basicInfo) || (null == curEnglishWord.basicInfo.word) || (curEnglishWord.basicInfo.word.equals(""))) {
				break;
			}

			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if (null != theEBookSystemLogic) {
				String curEnglishWordText = curEnglishWord.basicInfo.word;
				EnglishWord postEnglishWord = getEBookSystemLogic().getPostWord(getActivity(), curEnglishWordText);
				if(null != postEnglishWord && !postEnglishWord.extendInfoLoaded) {
					theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(), postEnglishWord);
				}

				getEBookSystemLogic().gotoPostLessonIfNecessary(getActivity(), curEnglishWordText);
				updateUIViaEnglishWord(postEnglishWord);
				englishWordListDetailFragment.setCurEnglishWord(postEnglishWord);
			}
		} while (false);
	}

	private void showWordSearchWindow(View parent, String wordToSearch) {
	}

	/**
	 * Lazily obtains the logic instance tied to the hosting activity; after onStop releases it,
	 * the next call obtains one again.
	 */
	private EBookSystemLogic getEBookSystemLogic() {
		if (null == eBookSystemLogic) {
			eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
		}
		return eBookSystemLogic;
	}

	/**
	 * Groups are the meanings in englishWord.extendInfo.meanings and children are each meaning's
	 * sentences; also receives word clicks from sentence text views.
	 */
	private class EnglishWordDetailListViewAdapter extends BaseExpandableListAdapter implements TextViewClickUtil.TextViewClickListener {
		private final String TAG = "EnglishWordDetailListViewAdapter";
		/**
		 * Every click helper created for a child row, kept so a click in one sentence can clear
		 * selection in the others; it grows by one per inflated child row because helpers stay
		 * with recycled views.
		 */
		private List<TextViewClickUtil> sentenceTextViewUtils = new LinkedList<TextViewClickUtil>();
		private LayoutInflater inflater = null;
		private EnglishWord englishWord = null;

		public EnglishWordDetailListViewAdapter(Context context) {
			super();
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Swaps the word and asks the list to rebuild all group and child views.
		 */
		public void setCurEnglishWord(EnglishWord curEnglishWord) {
			englishWord = curEnglishWord;
			notifyDataSetChanged();
		}

		/**
		 * 单词点击回调
		 * @param textViewClickUtil
		 */
		@Override
		public void onWordClicked(TextViewClickUtil textViewClickUtil) {
			// Clears the selection state of every other sentence first, so only the clicked
			// sentence keeps its highlighted word.
			if(null != textViewClickUtil) {
				String selectedWord = textViewClickUtil.getUserSelectedWord();
				resetSentenceClickStateWithExclusion(textViewClickUtil);
				showWordSearchWindow(wordDetailListView, selectedWord);
				Log.d(TAG, "textViewClickUtil.getUserSelectedWord() " + selectedWord);
			}
		}

		/**
		 * Resets each registered helper except the excluded one; always returns true.
		 */
		public boolean resetSentenceClickStateWithExclusion(TextViewClickUtil textViewClickUtilToExclude) {
			if(null != sentenceTextViewUtils && sentenceTextViewUtils.size() > 0) {
				for(TextViewClickUtil textViewClickUtil : sentenceTextViewUtils) {
					if(null != textViewClickUtil && textViewClickUtil != textViewClickUtilToExclude) {
						textViewClickUtil.resetTextViewClickState(null);
					}
				}
			}
			return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns null for a missing meaning, missing sentences or an out-of-range child;
			// since the index is already bounds-checked the modulo leaves it unchanged, e.g. 3
			// sentences and childPosition 2 gives index 2.
			EnglishWord.EnglishWordMeaning englishWordMeaning = (EnglishWord.EnglishWordMeaning)getGroup(groupPosition);
			return (null != englishWordMeaning && null != englishWordMeaning.sentences && englishWordMeaning.sentences.size() > 0 && childPosition >= 0 && childPosition < englishWordMeaning.sentences.size()) ?
					englishWordMeaning.sentences.get(childPosition % englishWordMeaning.sentences.size()) : null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which hasStableIds reports as stable.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
								 boolean isLastChild, View convertView, ViewGroup parent) {
			WordListHolderForChild listViewHolder = null;
			do {
				// Holder pattern: inflate and look up views once, then reuse them through the view
				// tag on recycled rows.
				if (convertView == null) {
					convertView = inflater
							.inflate(
									R.layout.english_word_list_detail_fragment_of_word_meaning_list_child,
									null);
					listViewHolder = new WordListHolderForChild();
					listViewHolder.sentenceTextView =
							(TextView) convertView.findViewById(R.id.english_word_real_exam_sentence);
					listViewHolder.translationTextView =
							(TextView) convertView.findViewById(R.id.english_word_real_exam_sentence_translation);
					convertView.setTag(listViewHolder);
				} else {
					listViewHolder = (WordListHolderForChild) convertView.getTag();
				}

				if (listViewHolder != null) {
					if (null != listViewHolder.sentenceTextView) {
						String text = "";
						EnglishWord.EnglishWordMeaning.EnglishWordSentence englishWordSentence =
								(EnglishWord.EnglishWordMeaning.EnglishWordSentence) getChild(groupPosition, childPosition);
						text = (null != englishWordSentence && null != englishWordSentence.sentence) ? englishWordSentence.sentence : "";
						listViewHolder.sentenceTextView.setText(text);
						do {
							if(null == englishWord ||
							   null == englishWord.basicInfo ||
							   null == englishWord.basicInfo.word) {
								break;
							}
							// A helper is created once per row holder, built from the current word
							// text and colour settings, and registered in sentenceTextViewUtils;
							// on reuse only its current word is updated.
							if(null == listViewHolder.sentenceTextViewUtil) {
								listViewHolder.sentenceTextViewUtil =
										new TextViewClickUtil(englishWord.basicInfo.word, Color.MAGENTA, true, "", Color.GREEN, false);
								sentenceTextViewUtils.add(listViewHolder.sentenceTextViewUtil);
							} else {
								listViewHolder.sentenceTextViewUtil.setCurWord(englishWord.basicInfo.word);
							}
							listViewHolder.sentenceTextViewUtil.setTextViewClickListener(this);
							// Resetting before making the view clickable clears selection left
							// over from the sentence this recycled row showed before.
							listViewHolder.sentenceTextViewUtil.resetTextViewClickState(listViewHolder.sentenceTextView);
							listViewHolder.sentenceTextViewUtil.setTextViewClickable(listViewHolder.sentenceTextView);
						} while(false);
					}
					if (null != listViewHolder.translationTextView) {
						String text = "";
						EnglishWord.EnglishWordMeaning.EnglishWordSentence englishWordSentence =
								(EnglishWord.EnglishWordMeaning.EnglishWordSentence) getChild(groupPosition, childPosition);
						// Translation comes from the sentence's meaning field and falls back to
						// empty text.
						text = (null != englishWordSentence && null != englishWordSentence.meaning) ? englishWordSentence.meaning : "";
						listViewHolder.translationTextView.setText(text);
					}
				}
			} while(false);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			EnglishWord.EnglishWordMeaning englishWordMeaning = (EnglishWord.EnglishWordMeaning)getGroup(groupPosition);
			// Zero children when the meaning or its sentence list is missing.
			return (null != englishWordMeaning && null != englishWordMeaning.sentences) ? englishWordMeaning.sentences.size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// In-range positions return the EnglishWordMeaning at that index; otherwise an Integer
			// is returned.
			return (null != englishWord &&
					null != englishWord.extendInfo &&
					null != englishWord.extendInfo.meanings &&
					groupPosition >= 0 && groupPosition < englishWord.extendInfo.meanings.size()) ?
					englishWord.extendInfo.meanings.get(groupPosition) : Integer.valueOf(0);
		}

		@Override
		public int getGroupCount() {
			// Zero until the word's extended info with its meanings has been loaded.
			return (null != englishWord &&
					null != englishWord.extendInfo &&
					null != englishWord.extendInfo.meanings) ? englishWord.extendInfo.meanings.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
								 View convertView, ViewGroup parent) {
			WordListHolderForGroup listViewHolder = null;
			do {
				if (convertView == null) {
					convertView = inflater
							.inflate(
									R.layout.english_word_list_detail_fragment_of_word_meaning_list_group,
									null);
					listViewHolder = new WordListHolderForGroup();
					listViewHolder.speechCNTextView =
							(TextView) convertView.findViewById(R.id.english_word_detail_speech_cn);
					listViewHolder.meaningCNTextView =
							(TextView) convertView.findViewById(R.id.english_word_detail_meaning_cn);
					listViewHolder.enLayout =
							(LinearLayout)convertView.findViewById(R.id.english_word_detail_en);
					listViewHolder.speechENTextView =
							(TextView) convertView.findViewById(R.id.english_word_detail_speech_en);
					listViewHolder.meaningENTextView =
							(TextView) convertView.findViewById(R.id.english_word_detail_meaning_en);
					listViewHolder.foldingImageView =
							(ImageView) convertView.findViewById(R.id.english_word_detail_meaning_folding);
					convertView.setTag(listViewHolder);
				} else {
					listViewHolder = (WordListHolderForGroup) convertView.getTag();
				}

				if (listViewHolder != null) {
					do {
						if (null == listViewHolder.speechCNTextView ||
							null == listViewHolder.meaningCNTextView) {
							break;
						}
						// Chinese row: part of speech plus Chinese meaning, each falling back to
						// empty text.
						String text_speech = "";
						String text_meaning = "";
						EnglishWord.EnglishWordMeaning englishWordMeaning =
								(EnglishWord.EnglishWordMeaning) getGroup(groupPosition);
						text_speech = (null != englishWordMeaning &&
									   null != englishWordMeaning.speech) ? englishWordMeaning.speech : "";
						text_meaning = (null != englishWordMeaning &&
										null != englishWordMeaning.meaningCN) ? englishWordMeaning.meaningCN : "";
						listViewHolder.speechCNTextView.setText(text_speech);
						listViewHolder.meaningCNTextView.setText(text_meaning);
					} while (false);
					do {
						if (null == listViewHolder.speechENTextView ||
							null == listViewHolder.meaningENTextView) {
							break;
						}
						// English row is filled with the same part of speech and the English
						// meaning.
						String text_speech = "";
						String text_meaning = "";
						EnglishWord.EnglishWordMeaning englishWordMeaning =
								(EnglishWord.EnglishWordMeaning) getGroup(groupPosition);
						text_speech = (null != englishWordMeaning &&
									   null != englishWordMeaning.speech) ? englishWordMeaning.speech : "";
						text_meaning = (null != englishWordMeaning &&
										null != englishWordMeaning.meaningEN) ? englishWordMeaning.meaningEN : "";
						listViewHolder.speechENTextView.setText(text_speech);
						listViewHolder.meaningENTextView.setText(text_meaning);
					} while (false);
					do {
						if (null == listViewHolder.enLayout) {
							break;
						}
						// The English row is always hidden, so only the Chinese row is visible in
						// a group header.
						listViewHolder.enLayout.setVisibility(View.GONE);
					} while(false);
					do {
						if(null == listViewHolder.foldingImageView) {
							break;
						}
						// Arrow picture follows the group's expanded state and is refreshed
						// whenever the header is redrawn.
						int resId = isExpanded ? R.drawable.english_word_detail_fold_arrow_pic : R.drawable.english_word_detail_unfold_arrow_pic;
						listViewHolder.foldingImageView.setImageResource(resId);
					} while(false);
				}
			} while (false);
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
	 * Cached view lookups for a group header row, stored in the row's tag.
	 */
	private class WordListHolderForGroup {
		TextView speechCNTextView = null;
		TextView meaningCNTextView = null;
		LinearLayout enLayout = null;
		TextView speechENTextView = null;
		TextView meaningENTextView = null;
		ImageView foldingImageView = null;
	}
	/**
	 * Cached view lookups for a sentence row; the click helper stays with the row across
	 * recycling.
	 */
	private class WordListHolderForChild {
		TextView sentenceTextView = null;
		TextView translationTextView = null;
		TextViewClickUtil sentenceTextViewUtil = null;
	}
}
