/*
 * Shows the example "essence" sentence and its translation for the word currently held by a parent
 * detail fragment, with footer buttons that step to the previous or next word. The parent supplies
 * the current word. loadData copies it into curEnglishWord and makes sure its extended info is
 * loaded through the shared logic instance. updateUIViaEnglishWord then fills the sentence,
 * translation and footer labels. The logic instance is fetched lazily and released in onStop, so
 * each resume reloads and redraws. Nothing loads until setEnglishWordListDetailFragment has
 * supplied the parent.
 */
package com.valdelio.ebooksystem_politics.ui.english.detail;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.utils.TextViewClickUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class EnglishWordListDetailFragmentOfWordEssence extends EnglishWordListDetailSubFragment {
    private static final String TAG = EnglishWordListDetailFragmentOfWordEssence.class.getSimpleName();
    /**
     * Page name passed to the analytics agent, starting in onResume and ending in onPause, so time
     * on this page is measured between the two.
     */
    private final String TAG_CH = "单词详情-干货";
    /**
     * Filled lazily by getEBookSystemLogic and released and cleared in onStop, so the first access
     * after a stop fetches a new instance.
     */
    private EBookSystemLogic eBookSystemLogic = null;
    /**
     * Created for the first non-empty sentence and reused afterwards; later words are swapped in
     * with setCurWord instead of building a new one.
     */
    private TextViewClickUtil sentenceTextViewUtil = null;

    /**
     * Owner of the current word; while it is null, loadData, onEnglishWordChanged and both
     * navigation methods return without doing anything.
     */
    private EnglishWordListDetailFragment englishWordListDetailFragment = null;
    private MediaPlayer mediaPlayer = null;

    /**
     * Last word loaded or rendered here, compared by reference in onEnglishWordChanged to skip
     * redundant reloads.
     */
    private EnglishWord curEnglishWord = null;

    //UI
    private LinearLayout wordEssenceSentenceLayout = null;
    private TextView wordEssenceSentenceTextView = null;
    private TextView wordEssenceTranslationTextView = null;
    private TextView wordEssenceMissTextView = null;

    private PopupWindow popupWindow = null;
    private TextView wordToSearchTextView = null;

    private LinearLayout bottomBackwardLayout = null;
    private TextView bottomBackwardTextView = null;
    private LinearLayout bottomForewardLayout = null;
    private TextView bottomForewardTextView = null;

    @Override
    public EnglishWordListDetailSubFragment setEnglishWordListDetailFragment(EnglishWordListDetailFragment englishWordListDetailFragment) {
        this.englishWordListDetailFragment = englishWordListDetailFragment;
        loadData();
        updateUI();
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.english_word_list_detail_fragment_of_word_essence, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onStop() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

        if (this.eBookSystemLogic != null) {
            // Releasing here and clearing the field makes the next getEBookSystemLogic call, for
            // example from onResume, obtain the instance again.
            this.eBookSystemLogic.releaseInstance(getActivity());;
            this.eBookSystemLogic = null;
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume because onStop dropped the logic instance, and the parent's
        // current word may have changed while this page was hidden.
        loadData();
        updateUI();
        MobclickAgent.onPageStart(TAG_CH);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(TAG_CH);
    }

    /**
     * Returns false only when no parent is set. If the parent still holds the same object as
     * curEnglishWord, nothing is reloaded; a different object, including null, triggers loadData
     * and updateUI.
     */
    @Override
    public boolean onEnglishWordChanged() {
        if (this.englishWordListDetailFragment == null)
            return false;

        EnglishWord englishWord = this.englishWordListDetailFragment.getCurEnglishWord();
        if (this.curEnglishWord == englishWord)
            return true;

        loadData();
        updateUI();
        return true;
    }

    /**
     * Looks up the views and wires the footer buttons. The closing updateUI fills the new views
     * when a word was already loaded, for example when the parent was set before the view was
     * created.
     */
    private boolean initViews(View rootView) {
        if (rootView == null)
            return false;

        this.wordEssenceSentenceLayout = (LinearLayout)rootView.findViewById(R.id.english_word_detail_essence_layout);

        this.wordEssenceSentenceTextView = (TextView)rootView.findViewById(R.id.english_word_detail_essence_text);

        this.wordEssenceTranslationTextView = (TextView)rootView.findViewById(R.id.english_word_detail_essence_translation_text);

        this.wordEssenceMissTextView = (TextView)rootView.findViewById(R.id.english_word_detail_essence_miss_text);

        this.bottomBackwardLayout = (LinearLayout)rootView.findViewById(R.id.english_word_detail_fragment_footer_bar_backward_layout);
        this.bottomBackwardTextView = (TextView) rootView.findViewById(R.id.english_word_detail_footer_backward_en);
        // Navigates first, then logs a click event whose "pos" value tells the previous-word
        // button apart from the next-word button below.
        this.bottomBackwardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreEnglishWordDetail();
                Map<String, String> sensorsData = new HashMap<String, String>();
                sensorsData.put("pos", "pre_word_btn");
                MobclickAgent.onEvent(getActivity(), "english_word_detail_page", sensorsData);
            }
        });

        this.bottomForewardLayout = (LinearLayout)rootView.findViewById(R.id.english_word_detail_fragment_footer_bar_foreward_layout);
        this.bottomForewardTextView = (TextView)rootView.findViewById(R.id.english_word_detail_footer_foreward_en);
        this.bottomForewardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPostEnglishWordDetail();
                Map<String, String> sensorsData = new HashMap<String, String>();
                sensorsData.put("pos", "next_word_btn");
                MobclickAgent.onEvent(getActivity(), "english_word_detail_page", sensorsData);
            }
        });

        updateUI();

        return true;
    }

    /**
     * Returns false without touching curEnglishWord when either the logic instance or the parent
     * is missing. Extended info is loaded at most once per word object, guarded by its
     * extendInfoLoaded flag.
     */
    private boolean loadData() {
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        if (theEBookSystemLogic == null || this.englishWordListDetailFragment == null)
            return false;

        this.curEnglishWord = this.englishWordListDetailFragment.getCurEnglishWord();
        if (this.curEnglishWord != null && !this.curEnglishWord.extendInfoLoaded) {
            //加载词的扩展信息
            theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(), this.curEnglishWord);
        }

        return true;
    }

    /**
     * Returns false when no word has been loaded yet; otherwise renders curEnglishWord.
     */
    private boolean updateUI() {
        if (this.curEnglishWord == null)
            return false;

        return updateUIViaEnglishWord(this.curEnglishWord);
    }

    /**
     * Also assigns curEnglishWord, so the navigation methods can render a neighbour word directly.
     * Returns false without changes when the logic instance or the word is missing.
     */
    private boolean updateUIViaEnglishWord(EnglishWord englishWord) {
        if (getEBookSystemLogic() == null || englishWord == null)
            return false;

        this.curEnglishWord = englishWord;

        boolean hasWordExtendInfo = true;

        // Any missing link in the chain, or an empty sentence, counts as no essence. For example,
        // extendInfo present with essence.sentence equal to "" shows the miss text and hides the
        // sentence layout.
        if (englishWord == null
                || englishWord.extendInfo == null
                || englishWord.extendInfo.essence == null
                || englishWord.extendInfo.essence.sentence == null
                || englishWord.extendInfo.essence.sentence.equals("")) {
            hasWordExtendInfo = false;
        }

        if (this.wordEssenceSentenceLayout != null) {
            // INVISIBLE rather than GONE, so the sentence block and the miss text keep their space
            // and the layout does not jump between words.
            this.wordEssenceSentenceLayout.setVisibility(hasWordExtendInfo ? View.VISIBLE : View.INVISIBLE);
        }

        if (this.wordEssenceMissTextView != null) {
            this.wordEssenceMissTextView.setVisibility(hasWordExtendInfo ? View.INVISIBLE : View.VISIBLE);
        }

        if (this.wordEssenceSentenceTextView != null) {
            //设置句子原文
            String sentence = "";
            if (englishWord != null
                    && englishWord.extendInfo != null
                    && englishWord.extendInfo.essence != null
                    && englishWord.extendInfo.essence.sentence != null) {
                sentence = englishWord.extendInfo.essence.sentence;
                // Removes every literal "[?]" marker; the regex escapes both brackets and the
                // question mark. For example, "He [?]runs" becomes "He runs". The emptiness check
                // above ran on the unstripped text.
                sentence = sentence.replaceAll("\\[\\?\\]","");
            }

            this.wordEssenceSentenceTextView.setText(sentence);

            // Click handling is set up only when text remains after stripping, so a sentence made
            // only of markers renders empty with no click setup.
            if (sentence != null && !sentence.equals("")) {
                if (this.sentenceTextViewUtil == null) {
                    this.sentenceTextViewUtil = new TextViewClickUtil(englishWord.basicInfo.word, Color.MAGENTA, true, "", Color.GREEN, false);
                } else {
                    this.sentenceTextViewUtil.setCurWord(englishWord.basicInfo.word);
                }

                // Click state is reset before the text view is made clickable again, on every
                // render of a non-empty sentence.
                this.sentenceTextViewUtil.resetTextViewClickState(this.wordEssenceSentenceTextView);
                this.sentenceTextViewUtil.setTextViewClickable(this.wordEssenceSentenceTextView);
            }
        }

        if (this.wordEssenceTranslationTextView != null) {
            //设置句子的翻译
            String translation = "";
            if (englishWord != null
                    && englishWord.extendInfo != null
                    && englishWord.extendInfo.essence != null
                    && englishWord.extendInfo.essence.translation != null) {
                translation = englishWord.extendInfo.essence.translation;
            }

            this.wordEssenceTranslationTextView.setText(translation);
        }

        // Neighbours are looked up by word text on every render, so the footer labels always
        // follow the word just shown.
        EnglishWord preEnglishWord = getEBookSystemLogic().getPreWord(getActivity(), englishWord.basicInfo.word);
        EnglishWord postEnglishWord = getEBookSystemLogic().getPostWord(getActivity(), englishWord.basicInfo.word);

        boolean hasPreWord = true;
        // Without a usable neighbour the button is hidden, but its label is still set to a fixed
        // placeholder text.
        if (preEnglishWord == null || preEnglishWord.basicInfo.word == null)
            hasPreWord = false;

        if (this.bottomBackwardTextView != null) {
            this.bottomBackwardTextView.setText(hasPreWord ? preEnglishWord.basicInfo.word : "上一词");
        }

        if (this.bottomBackwardLayout != null) {
            this.bottomBackwardLayout.setVisibility(hasPreWord ? View.VISIBLE : View.INVISIBLE);
        }


        boolean hasPostWord = true;
        if (postEnglishWord == null || postEnglishWord.basicInfo.word == null)
            hasPostWord = false;

        if (this.bottomForewardTextView != null) {
            this.bottomForewardTextView.setText(hasPostWord ? postEnglishWord.basicInfo.word : "下一词");
        }

        if (this.bottomForewardLayout != null) {
            this.bottomForewardLayout.setVisibility(hasPostWord ? View.VISIBLE : View.INVISIBLE);
        }

        return true;
    }

    /**
     * Creates the player once and resets it on every call, returning it to the idle state where a
     * new data source can be set.
     */
    private MediaPlayer getMediaPlayer() {
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
        }

        if (this.mediaPlayer != null) {
            this.mediaPlayer.reset();

            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
        }

        return this.mediaPlayer;
    }

    /**
     * Picks the US voice URL when a US soundmark exists, otherwise the UK one; for example,
     * soundmarkUS "" selects voiceUrlUK. Returns without playing when the chosen URL is null or
     * empty. The work runs on a new thread because prepare() blocks while the remote audio loads.
     */
    private void playSound(final EnglishWord englishWord) {
        if (englishWord == null)
            return;

        new Thread(new Runnable() {
            public void run() {
                String voiceUrl = "";
                if (englishWord.basicInfo.soundmarkUS == null || englishWord.basicInfo.soundmarkUS.equals(""))
                    voiceUrl = englishWord.basicInfo.voiceUrlUK;
                else
                    voiceUrl = englishWord.basicInfo.voiceUrlUS;

                if (voiceUrl == null || voiceUrl.equals(""))
                    return;

                MediaPlayer theMediaPlayer = getMediaPlayer();
                if (theMediaPlayer != null) {
                    try {
                        try {
                            theMediaPlayer.setDataSource(voiceUrl);
                            theMediaPlayer.prepare();
                            if (theMediaPlayer != null && !theMediaPlayer.isPlaying())
                                theMediaPlayer.start();

                        } catch (Exception ex) {
                            // Reset puts the player back to idle after a failed setDataSource or
                            // prepare, so the next playback attempt can set a source again.
                            theMediaPlayer.reset();
                        }
                    } finally {
                    }
                }
            }
        }).start();
    }

    /**
     * Re-reads the current word from the parent instead of trusting the field, and requires
     * non-empty word text. The neighbour's extended info is loaded before rendering so its essence
     * can be shown. The lesson switch is decided from the current word's text before the view
     * moves to the neighbour.
     */
    private void showPreEnglishWordDetail() {

        if (this.englishWordListDetailFragment == null)
            return;

        this.curEnglishWord = this.englishWordListDetailFragment.getCurEnglishWord();
        if (this.curEnglishWord == null || this.curEnglishWord.basicInfo == null || this.curEnglishWord.basicInfo.word == null || this.curEnglishWord.basicInfo.word.equals(""))
            return;

        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        if (theEBookSystemLogic == null)
            return;

        String curEnglishWordText = this.curEnglishWord.basicInfo.word;

        EnglishWord preEnglishWord = getEBookSystemLogic().getPreWord(getActivity(), curEnglishWordText);
        if (preEnglishWord != null && !preEnglishWord.extendInfoLoaded) {
            //加载词的扩展信息
            theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(), preEnglishWord);
        }

        //根据需要适时跳转页面
        getEBookSystemLogic().gotoPreLessonIfNecessary(getActivity(), curEnglishWordText);

        //更新界面
        updateUIViaEnglishWord(preEnglishWord);
        // The parent is updated after rendering, by which point curEnglishWord already holds this
        // object. If the parent hands back the same object, a later onEnglishWordChanged sees a
        // match and skips reloading.
        this.englishWordListDetailFragment.setCurEnglishWord(preEnglishWord);
    }

    /**
     * Mirrors showPreEnglishWordDetail in the forward direction: it loads the next word's extended
     * info, lets the logic switch lessons if needed, renders the word, then updates the parent.
     */
    private void showPostEnglishWordDetail() {

        if (this.englishWordListDetailFragment == null)
            return;

        this.curEnglishWord = this.englishWordListDetailFragment.getCurEnglishWord();
        if (this.curEnglishWord == null || this.curEnglishWord.basicInfo == null || this.curEnglishWord.basicInfo.word == null || this.curEnglishWord.basicInfo.word.equals(""))
            return;

        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        if (theEBookSystemLogic == null)
            return;

        String curEnglishWordText = this.curEnglishWord.basicInfo.word;

        EnglishWord postEnglishWord = getEBookSystemLogic().getPostWord(getActivity(), curEnglishWordText);
        if (postEnglishWord != null && !postEnglishWord.extendInfoLoaded) {
            //加载词的扩展信息
            theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(), postEnglishWord);
        }

        //根据需要适时跳转页面
        getEBookSystemLogic().gotoPostLessonIfNecessary(getActivity(), curEnglishWordText);

        //更新界面
        updateUIViaEnglishWord(postEnglishWord);
        this.englishWordListDetailFragment.setCurEnglishWord(postEnglishWord);
    }


    private void showWordSearchWindow(View parent, String wordToSearch) {
    }

    /**
     * Lazily fetches the logic instance for the current activity and reuses it until onStop
     * releases it.
     */
    private EBookSystemLogic getEBookSystemLogic() {
        if (this.eBookSystemLogic == null) {
            this.eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
        }

        return this.eBookSystemLogic;
    }
}
