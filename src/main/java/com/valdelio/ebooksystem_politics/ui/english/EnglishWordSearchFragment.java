/*
 * Shows a compact card for one EnglishWord, which the host activity's intent carries as a
 * Serializable extra under "englishWord". The card shows the word, a soundmark and the first
 * Chinese meaning, plus actions to open the full detail page, add the word to a word book, or
 * close. onCreateView calls initViews, which finds the views and then calls updateUIViaIntent.
 * That method reads the word and passes it to updateUIViaEnglishWord, which fills the views and
 * attaches click listeners that capture the same word.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.ui.english.detail.EnglishWordListDetailActivity;
import com.umeng.analytics.MobclickAgent;

public class EnglishWordSearchFragment extends Fragment {
	
	// logger
	@SuppressWarnings("unused")
	final private String TAG = "EnglishWordListFragment";
	
	private String wordToShow = "WordToSearch";
	
	// 词汇
	private TextView wordTextView = null;	
	// 音标
	private TextView wordSoundmarkTextView = null;
	// 中文释义
	private TextView wordMeaningInChinese = null;
	// 进入详情
	private TextView gotoDetailImageView = null;
	// 收藏
	private ImageView addAsNewWordImageView = null;
	// 收藏
	private TextView addAsNewWordTextView = null;
	
	// 关闭
	private TextView closeImageView = null;
	
	public EnglishWordSearchFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.english_word_search_fragment, container, false);
		Activity activity = getActivity();
		
		// Only an EnglishWordListDetailActivity host gets to set up the root view.
		if(activity instanceof EnglishWordListDetailActivity) {
			EnglishWordListDetailActivity englishWordDetailActivity = (EnglishWordListDetailActivity)activity;
			if(englishWordDetailActivity != null) { 
				englishWordDetailActivity.init(rootView);
			}
		}
		
		initViews(rootView);
		return rootView;
	}

	private boolean initViews(View rootView) { 
		if(rootView == null) { 
			return false;
		}
		wordTextView = (TextView)rootView.findViewById(R.id.english_word_search_word);
		wordSoundmarkTextView = (TextView)rootView.findViewById(R.id.english_word_search_soundmark);
		wordMeaningInChinese = (TextView)rootView.findViewById(R.id.english_word_search_meaning);
		gotoDetailImageView = (TextView)rootView.findViewById(R.id.english_word_search_goto_detail);
		addAsNewWordTextView = (TextView)rootView.findViewById(R.id.english_word_add_new_text);
		closeImageView = (TextView)rootView.findViewById(R.id.english_word_search_close);
		// initViews reports whether a word was read from the intent and shown.
		return updateUIViaIntent();
	}

	private boolean updateUIViaIntent() { 
		Intent intent = getActivity().getIntent();
        if(intent != null) { 
        	EnglishWord curEnglishWord = (EnglishWord)intent.getExtras().getSerializable("englishWord");
        	return updateUIViaEnglishWord(curEnglishWord);
        } else {
        	return false;
        }
	}
	
	private boolean updateUIViaEnglishWord(final EnglishWord curEnglishWord) { 
		if(curEnglishWord == null) { 
        	return false;
        }
		if(wordTextView != null) { 
			wordTextView.setText(curEnglishWord.basicInfo.word);
		}
		String soundmark = "";
		// The US soundmark is preferred; the UK one is used whenever the US one is null or empty,
		// even if the UK one is itself missing.
		if(curEnglishWord.basicInfo.soundmarkUS != null && !curEnglishWord.basicInfo.soundmarkUS.equals("")) { 
			soundmark = curEnglishWord.basicInfo.soundmarkUS;
		} else {
			soundmark = curEnglishWord.basicInfo.soundmarkUK;
		}
		if(wordSoundmarkTextView != null) { 
			wordSoundmarkTextView.setText(soundmark);
		}
		// Null meanings and meanings without Chinese text are skipped; if none qualify, the view
		// keeps its layout text.
		if(wordMeaningInChinese != null && curEnglishWord.basicInfo.meanings.size() > 0) { 
			// show the first meaning that has a Chinese text
			for(int i = 0; i < curEnglishWord.basicInfo.meanings.size(); i++) { 
				EnglishWord.EnglishWordMeaning meaning = curEnglishWord.basicInfo.meanings.get(i);
				if(meaning == null || meaning.meaningCN == null || meaning.meaningCN.equals("")) { 
					continue;
				}
				
				String speech = meaning.speech;
				// A trailing dot is trimmed so one is always added back: speech "adj." with "好的"
				// becomes "adj. 好的", the same as speech "adj".
				if(speech.endsWith(".")) { 
					speech = speech.substring(0, speech.length() - 1);
				}
				
				String meaningStr = speech + ". " + meaning.meaningCN;
				wordMeaningInChinese.setText(meaningStr);
				break;
			}
		}
		
		if(gotoDetailImageView != null) { 
			gotoDetailImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 启动新的活动页
					Intent intent = new Intent(getActivity(), EnglishWordListDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("englishWord", curEnglishWord);
					intent.putExtras(bundle);
					
					startActivity(intent);
					// This card closes after the detail page starts, so Back from the detail page
					// skips it; the transition has no enter animation and uses activity_finish_out
					// for the exit.
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.activity_finish_out);
				}
			});
		}
		
		if(closeImageView != null) { 
			closeImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.activity_finish_out);
				}
			});
		}
		
		if(addAsNewWordTextView != null) { 
			addAsNewWordTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 选中当前单词, 加入的单词本在新的活动页里选择
					EBookSystemLogic theEBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
					// The selection is cleared first, so only this word is selected when the next
					// activity asks which word book to add it to.
					theEBookSystemLogic.resetKnowledgeStatusOfSelection(getActivity());
					theEBookSystemLogic.updateKnowledgeStatusOfSelection(getActivity(), curEnglishWord, true);
					// 启动新的活动页
					Intent intent = new Intent(getActivity(), EnglishWordAddToKnowledgeCollectionActivity.class);
					startActivity(intent);
				}
			});
		}
        return true;
	}
	
	//友盟定义activity的开始时刻
	@Override
	public void onResume() {
		super.onResume();
		// Opens the Umeng analytics page session; onPause closes it under the same name.
		MobclickAgent.onPageStart("EnglishWordListFragment");
	}
	
	//友盟定义activity的结束时刻
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("EnglishWordListFragment");
	}
}
