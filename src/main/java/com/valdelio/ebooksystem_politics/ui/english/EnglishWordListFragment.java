/*
 * Shows the English words of the learner's current lesson as a filterable list, next to a
 * slide-out picker for switching lessons, and opens the word-detail and exercise screens. Lesson,
 * collection and word data come from the lazily fetched EBookSystemLogic instance. loadData copies
 * that data into fields that both list adapters read, so it must run before initViews builds the
 * adapters and again whenever the lesson changes. The word adapter filters the shared englishWords
 * list by learned state and toggles which text columns are visible. Row clicks mark words learned,
 * play pronunciation on a worker thread or open the detail screen, while onStop releases the media
 * player and the logic instance and onResume reloads everything.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWordExerciseLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.ui.english.detail.EnglishWordListDetailActivity;
import com.valdelio.ebooksystem_politics.ui.english.exercise.EnglishWordExerciseActivity;
import com.valdelio.ebooksystem_politics.ui.widget.slidelayout.BidirectionSlideLayout;
import com.valdelio.ebooksystem_politics.utils.AnimationUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EnglishWordListFragment extends Fragment {
    private final String TAG = EnglishWordListFragment.class.getSimpleName();
    /**
     * Page name passed to the analytics page-start and page-end calls in onResume and onPause, so
     * both calls report the same page.
     */
    private final String TAG_CH = "英语单词列表页";

    /**
     * Filters the word list by each word's learned flag. The adapter starts in
     * SHOW_MODE_LEARNING_NOT_LEARNED unless the current collection is user-defined.
     */
    public enum EnglishWordShowMode {
        SHOW_MODE_LEARNING_NOT_LEARNED,
        SHOW_MODE_LEARNING_LEARNED,
        SHOW_MODE_LEARNING_ALL
    }

    /**
     * Chooses which text columns a row shows. The content toggle cycles by ordinal, so this
     * declaration order is the order the user steps through, and its start index of 2 assumes
     * SHOW_CONTENT_SHOW_ALL is last.
     */
    public enum EnglishWordShowContent {
        SHOW_CONTENT_HIDE_CHINESE,
        SHOW_CONTENT_HIDE_ENGLISH,
        SHOW_CONTENT_SHOW_ALL
    }

    /**
     * Cached by getEBookSystemLogic and set back to null in onStop after the instance is released,
     * so the next access fetches it again.
     */
    private EBookSystemLogic                    eBookSystemLogic = null;
    /**
     * Lesson-picker groups built by loadSelectLessonData. The picker adapter keeps the list
     * reference it was given in initViews.
     */
    private List<SelectLessonData>              selectLessonDataSet = null;
    private SelectLessonExpandableListViewAdapter   selectLessonExpandableListViewAdapter = null;

    /**
     * Current collection. Its source decides the word adapter's initial show mode.
     */
    private KnowledgeCollection          curKnowledgeCollection = null;
    private List<String>                curKnowledgeComponentIds = null;
    /**
     * Words of the current lesson, replaced by each loadData. The word adapter reads this field,
     * not a copy, each time it refilters, and setKnowledgeLearned flips the learned flag on these
     * objects in place.
     */
    private List<EnglishWord>        englishWords = null;
    /**
     * Created on first playback by getMediaPlayer, shared by every row, and released in onStop.
     */
    private MediaPlayer mediaPlayer = null;

    private BidirectionSlideLayout bidirSlidingLayout;

    private ExpandableListView      selectLessonExpandableListView;
    private TextView                topBackButton;
    private ImageView               topNavMenuImageView;
    private TextView                topLessonTitleView;
    private ImageView               topLessonSelectButton;
    private TextView                topExerciseTextView;

    private LinearLayout            operationBarLearnedLayout;
    private TextView                operationBarLearnedTextView;
    private LinearLayout            operationBarHideLayout;
    private TextView                operationBarHideTextView;

    private ListView                wordListView;
    private EnglishWordListViewAdapter wordListViewAdapter;

    private PopupWindow             wordSelectPopup;

    /**
     * Dims an image button while it is pressed by hiding its drawable. Alpha is 0 on ACTION_DOWN
     * and a full 255 on any other action, moves included, so the image returns as soon as the
     * finger moves. Returning false leaves the event unconsumed so click handling still runs;
     * views that are not image buttons are left alone.
     */
    private class EnglishWordListOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v instanceof ImageButton) {
                ImageButton imageButton = (ImageButton) v;
                if (imageButton != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        //按钮被按下
                        imageButton.getDrawable().setAlpha(0);
                        imageButton.invalidate();
                    }
                    else {
                        //按钮被松开
                        imageButton.getDrawable().setAlpha(255);
                        imageButton.invalidate();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Click handler whose only effect is a short toast.
     */
    private class EnglishWordListOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Toast.makeText(getActivity(), "Clicked", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The framework recreates fragments through this public no-argument constructor. Every field
     * starts null and is filled by loadData and initViews.
     */
    public EnglishWordListFragment() {
        eBookSystemLogic = null;
        selectLessonDataSet = null;
        selectLessonExpandableListViewAdapter = null;
        curKnowledgeCollection = null;
        curKnowledgeComponentIds = null;
        englishWords = null;
        mediaPlayer = null;

        bidirSlidingLayout = null;
        selectLessonExpandableListView = null;

        topBackButton = null;
        topNavMenuImageView = null;
        topLessonTitleView = null;
        topLessonSelectButton = null;
        topExerciseTextView = null;

        operationBarLearnedLayout = null;
        operationBarLearnedTextView = null;
        operationBarHideLayout = null;
        operationBarHideTextView = null;

        wordListView = null;
        wordListViewAdapter = null;
        wordSelectPopup = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.english_word_list_fragment, container, false);
        // loadData must come before initViews. The lesson-picker adapter is built from
        // selectLessonDataSet, and the word adapter reads curKnowledgeCollection and englishWords
        // in its constructor.
        loadData();
        initViews(rootView);

        // Sets the lesson title. initViews already does this once, and onResume repeats it after
        // reloading data.
        updateUI();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Releasing here frees the native player while the page is hidden. getMediaPlayer creates
        // a new one on the next playback.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Hands the logic instance back and clears the cache so getEBookSystemLogic fetches it
        // again when onResume calls loadData.
        if (eBookSystemLogic != null) {
            eBookSystemLogic.releaseInstance(getActivity());
            eBookSystemLogic = null;
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the lesson data through a freshly fetched logic instance, since onStop released
        // the old one, then rebuilds the filtered words from the reloaded englishWords.
        loadData();
        updateUI();

        // Null only when initWordListView found no list view. Otherwise the adapter refilters the
        // newly loaded englishWords and redraws.
        if (wordListViewAdapter != null) {
            wordListViewAdapter.update();
        }

        MobclickAgent.onPageStart(TAG_CH);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(TAG_CH);
    }

    /**
     * Copies the current collection, component ids and lesson words from the logic instance into
     * fields, then rebuilds the lesson-picker groups. Returns false without touching the fields
     * when no logic instance is available; otherwise returns the result of loadSelectLessonData.
     */
    private boolean loadData() {
        boolean result;
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        if (theEBookSystemLogic == null) {
            result = false;
        }
        else {
            // These reads follow the current learning selection stored in the logic instance, so a
            // loadData after setCurLearnLessonId returns the new lesson's words.
            curKnowledgeCollection = theEBookSystemLogic.getCurKnowledgeCollection(getActivity());
            curKnowledgeComponentIds = theEBookSystemLogic.getCurLearnComponentIds(getActivity());
            englishWords = theEBookSystemLogic.getCurLearnEnglishWordsInCurLesson(getActivity());

            // The picker data is rebuilt here too, so its lesson count follows the current
            // component.
            result = loadSelectLessonData();
        }
        return result;
    }

    /**
     * Binds every view of the fragment layout and wires its listeners, returning false only for a
     * null root. loadData must have run first, because both adapters are created here from the
     * loaded fields.
     */
    public boolean initViews(View rootView) {
        boolean result;
        if (rootView == null) {
            result = false;
        }
        else {
            bidirSlidingLayout = (BidirectionSlideLayout) rootView.findViewById(R.id.english_word_list_fragment_slide_layout);

            selectLessonExpandableListView = (ExpandableListView) rootView.findViewById(R.id.english_word_list_select_lesson_list);
            selectLessonExpandableListViewAdapter = new SelectLessonExpandableListViewAdapter(getActivity(), selectLessonDataSet);
            selectLessonExpandableListView.setAdapter(selectLessonExpandableListViewAdapter);
            // Reads the lesson number back from the tapped row's title rather than from the group
            // and child positions.
            selectLessonExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

                    if (view != null) {
                        TextView lessonTitleTextView = (TextView) view.findViewById(R.id.child_title);
                        if (lessonTitleTextView != null) {
                            String lessonTitle = lessonTitleTextView.getText().toString();
                            if (lessonTitle != null && !lessonTitle.equals("")) {
                                // Child titles come from loadSelectLessonData as a word, a space
                                // and a 1-based number, so the second field is numeric. For
                                // example, tapping the child titled with 3 switches to lesson id
                                // 2.
                                String[] fields = lessonTitle.split(" ");
                                if (fields != null && fields.length >= 2) {
                                    // 分组名称是从1开始的, 而我们需要的实际的课时ID实际是从0开始的
                                    int lessonId = Integer.valueOf(fields[1]) - 1;
                                    switchToLesson(lessonId);
                                }
                            }
                        }
                    }

                    // Returning false leaves the click unhandled, so the list's default
                    // child-click behaviour still runs.
                    return false;
                }
            });

            // 默认把所有分组都展开
            int groupCount = selectLessonExpandableListViewAdapter.getGroupCount();
            // Expands each group once at setup. groupCount is 1, the single group that
            // loadSelectLessonData builds.
            for (int i = 0; i < groupCount; i++) {
                selectLessonExpandableListView.expandGroup(i);
            }

            topBackButton = (TextView) rootView.findViewById(R.id.common_back_text);
            topBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back closes the whole host activity, not only this fragment.
                    getActivity().finish();
                }
            });

            topLessonTitleView = (TextView) rootView.findViewById(R.id.english_word_list_top_lesson_title);
            // Shows the current component's name as soon as the title view is found, before the
            // first updateUI.
            updateTitle();

            topExerciseTextView = (TextView) rootView.findViewById(R.id.english_word_list_fragment_exercise_text);
            // First resets the exercised ids, sets the wrong-knowledges mode and marks the current
            // component's exercises finished. It then calls gotoExerciseActivity, which resets the
            // ids again and sets EXERCISE_MODE_FOR_EXERCISE_ALL, so the all-words mode is the one
            // in effect when the exercise screen starts. When no logic instance is available the
            // tap does nothing.
            View.OnClickListener         topExerciseClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EBookSystemLogic    theEBookSystemLogic = getEBookSystemLogic();
                    if (theEBookSystemLogic != null) {
                        theEBookSystemLogic.resetExercisedIdsThisTime(getActivity());
                        theEBookSystemLogic.setExerciseMode(getActivity(), EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_WRONG_KNOWLEDGES);
                        theEBookSystemLogic.curComponentExercisesFinished(getActivity());
                        gotoExerciseActivity(EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_ALL);
                    }
                }
            };
            topExerciseTextView.setOnClickListener(topExerciseClickListener);

            initWordListView(rootView);

            operationBarLearnedLayout = (LinearLayout) rootView.findViewById(R.id.english_word_list_fragment_operation_bar_learned);
            operationBarLearnedTextView = (TextView) rootView.findViewById(R.id.english_word_list_fragment_operation_bar_learned_text);
            // Switches the word filter between all words and unlearned words only, using the label
            // text itself as the state.
            View.OnClickListener operationBarLearnedClickListener = new View.OnClickListener() {
                private final String textHideLearned = "隐藏已会单词";
                private final String textShowAll = "显示已会单词";
                @Override
                public void onClick(View v) {
                    String curText = (String) operationBarLearnedTextView.getText();
                    String nextText;
                    // When the label reads textShowAll, the list switches to all words and the
                    // label becomes textHideLearned. Any other label text switches to unlearned
                    // words only and sets the label to textShowAll.
                    if (curText.equals(textShowAll)) {
                        wordListViewAdapter.setShowMode(EnglishWordShowMode.SHOW_MODE_LEARNING_ALL);
                        nextText = textHideLearned;
                    }
                    else  {
                        wordListViewAdapter.setShowMode(EnglishWordShowMode.SHOW_MODE_LEARNING_NOT_LEARNED);
                        nextText = textShowAll;
                    }

                    operationBarLearnedTextView.setText(nextText);

                    Map<String, String> args = new HashMap<String, String>();
                    args.put("pos", "toggle_mastered");
                    // The logged state is the label as it was before the click, not the one just
                    // set.
                    args.put("state", curText);
                    MobclickAgent.onEvent(getActivity(), "english_word_list_page", args);
                }
            };
            operationBarLearnedLayout.setOnClickListener(operationBarLearnedClickListener);
            operationBarLearnedTextView.setOnClickListener(operationBarLearnedClickListener);

            operationBarHideLayout = (LinearLayout) rootView.findViewById(R.id.english_word_list_fragment_operation_bar_hide);
            operationBarHideTextView = (TextView) rootView.findViewById(R.id.english_word_list_fragment_operation_bar_hide_text);
            // Cycles the row content through the three EnglishWordShowContent values and updates
            // the label to match.
            View.OnClickListener operationBarHideClickListener = new View.OnClickListener() {
                // 2 is the ordinal of SHOW_CONTENT_SHOW_ALL, so it must match the adapter's
                // default content and the initial label set below.
                private int curContentIndex = 2;    // 默认为显示全部

                @Override
                public void onClick(View v) {
                    // Pre-increments, then wraps. From 2 it becomes 3 % 3 = 0, which is
                    // SHOW_CONTENT_HIDE_CHINESE; the next taps give 1, SHOW_CONTENT_HIDE_ENGLISH,
                    // and then 2 again, SHOW_CONTENT_SHOW_ALL.
                    curContentIndex = ++curContentIndex % (EnglishWordShowContent.values().length   );
                    EnglishWordShowContent nextShowContent = EnglishWordShowContent.values()[curContentIndex];
                    wordListViewAdapter.setShowContent(nextShowContent);
                    nextShowContent = EnglishWordShowContent.values()[curContentIndex];
                    // The label is HTML, and the coloured part marks the language still visible.
                    // Hiding Chinese colours only the English character, hiding English colours
                    // only the Chinese one, and show-all colours both.
                    String nextText = "中/英";
                    switch (nextShowContent) {
                        case SHOW_CONTENT_HIDE_CHINESE:
                            nextText = "中/<font color='#44a0ff'>英</font>";
                            break;
                        case SHOW_CONTENT_HIDE_ENGLISH:
                            nextText = "<font color='#44a0ff'>中</font>/英";
                            break;
                        case SHOW_CONTENT_SHOW_ALL:
                            nextText = "<font color='#44a0ff'>中/英</font>";
                            break;
                        default:
                            break;
                    }
                    operationBarHideTextView.setText(Html.fromHtml(nextText));

                    Map<String, String> args = new HashMap<String, String>();
                    args.put("pos", "toggle_ch_en");
                    // Logs the new ordinal, from 0 to 2, as the state.
                    args.put("state", String.valueOf(curContentIndex));
                    MobclickAgent.onEvent(getActivity(), "english_word_list_page", args);
                }
            };
            // The initial label colours both languages to match the starting index of 2.
            operationBarHideTextView.setText(Html.fromHtml("<font color='#44a0ff'>中/英</font>"));
            operationBarHideLayout.setOnClickListener(operationBarHideClickListener);
            operationBarHideTextView.setOnClickListener(operationBarHideClickListener);

            result = true;
        }

        return result;
    }

    private void updateUI() {
        updateTitle();
    }

    /**
     * Resets the exercised ids, stores the requested exercise mode in the logic instance and opens
     * the exercise screen with the start-transition animations. The screen still opens when no
     * logic instance is available, just without the mode being set. Always returns true.
     */
    private boolean gotoExerciseActivity(EnglishWordExerciseLogic.ExerciseMode exerciseMode) {
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        if (theEBookSystemLogic != null) {
            theEBookSystemLogic.resetExercisedIdsThisTime(getActivity());
            theEBookSystemLogic.setExerciseMode(getActivity(), exerciseMode);
        }

        Intent intent = new Intent(getActivity(), EnglishWordExerciseActivity.class);
        startActivity(intent);

        // overridePendingTransition only takes effect when it is called right after startActivity.
        getActivity().overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);

        Map<String, String> args = new HashMap<String, String>();
        args.put("pos", "go_exercise_btn");
        MobclickAgent.onEvent(getActivity(), "english_word_list_page", args);
        return true;
    }

    /**
     * Asks whether to restart a finished exercise group. Confirming runs gotoExerciseActivity with
     * the all-words mode, and cancelling only closes the dialog. Returns true as soon as the
     * dialog is shown, without waiting for an answer.
     */
    private boolean showPopupForConfirm() {
        new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("本组练习已完成, 要重新练习吗？")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 重新开始单词练习
                        gotoExerciseActivity(EnglishWordExerciseLogic.ExerciseMode.EXERCISE_MODE_FOR_EXERCISE_ALL);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {//设置取消按钮 ，点击取消按钮什么都不做，直接关闭窗口
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();//在按键响应事件中显示信息提示框

        return true;
    }

    /**
     * Names of the user-defined collections for the current subject, or null when no logic
     * instance is available.
     */
    private List<String> getAvailWordLists() {
        List<String> availWordLists;
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        if (theEBookSystemLogic == null) {
            availWordLists = null;
        }
        else {
            String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(getActivity());
            availWordLists = theEBookSystemLogic.getUserDefinedKnowledgeCollectionNames(getActivity(), knowledgeSubjectId);
        }

        return availWordLists;
    }

    /**
     * Opens the add-to-collection screen only when the user-defined collection names can be read.
     * The names themselves are not passed to that screen.
     */
    protected void showAddToWordListWindow() {
        List<String> availWordLists = getAvailWordLists();
        if (availWordLists == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), EnglishWordAddToKnowledgeCollectionActivity.class);
        startActivity(intent);
    }

    /**
     * Sets the title to the current component's name. It uses an empty string when there is no
     * logic instance, no component or no name, and does nothing before initViews has found the
     * title view.
     */
    private void updateTitle() {
        if (topLessonTitleView != null) {
            String title = "";
            EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
            if (theEBookSystemLogic != null) {
                KnowledgeCollection.KnowledgeCollectionComponent curComponent = theEBookSystemLogic.getCurLearnKnowledgeCollectionComponent(getActivity());
                if (curComponent != null) {
                    if (curComponent.name != null && !curComponent.name.equals("")) {
                        title = curComponent.name;
                    }
                }
            }

            topLessonTitleView.setText(title);
        }
    }

    /**
     * Finds the word list and attaches a new word adapter and the item-click listener. Returns
     * false when the layout has no list view, which leaves wordListViewAdapter null.
     */
    private boolean initWordListView(final View rootView) {
        boolean result;
        wordListView = (ListView) rootView.findViewById(R.id.english_word_list);
        if (wordListView == null) {
            result = false;
        }
        else {
            wordListViewAdapter = new EnglishWordListViewAdapter(getActivity());

            wordListView.setAdapter(wordListViewAdapter);
            wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position lookup only guards against out-of-range rows. The word actually
                    // opened is the one bound to the tapped row's holder.
                    EnglishWord targetEnglishWord = wordListViewAdapter.getEnglishWord(position);
                    if (targetEnglishWord != null && view != null) {
                        // getView sets the holder as the row tag, so its englishWord is the word
                        // last bound to this recycled row.
                        EnglishWordListViewHolder holder = (EnglishWordListViewHolder) view.getTag();
                        if (holder != null && holder.englishWord != null) {
                            gotoEnglishWordListDetailActivity(holder.englishWord);
                        }
                    }
                }
            });

            wordListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            result = true;
        }

        return result;
    }

    /**
     * Creates the shared player on first use, then on every call resets it and attaches completion
     * and error listeners. The error listener returns false, which under MediaPlayer's contract
     * lets the completion listener run after an error.
     */
    private MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
        }
        return mediaPlayer;
    }

    /**
     * Plays a word's pronunciation on a new thread, because prepare() on a network source blocks
     * until loading finishes. Nothing plays for a null word or when the chosen URL is null or
     * empty.
     */
    private void playSound(final EnglishWord englishWord) {
        if (englishWord != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaPlayer theMediaPlayer;
                    String voiceUrl;

                    // The US recording is chosen whenever a US soundmark exists, otherwise the UK
                    // one, matching the soundmark that getView displays.
                    if (englishWord.basicInfo.soundmarkUS != null && !englishWord.basicInfo.soundmarkUS.equals("")) {
                        voiceUrl = englishWord.basicInfo.voiceUrlUS;
                    }
                    else {
                        voiceUrl = englishWord.basicInfo.voiceUrlUK;
                    }


                    if (voiceUrl != null && !voiceUrl.equals("")) {
                        theMediaPlayer = getMediaPlayer();
                        if (theMediaPlayer != null) {
                            try {
                                // Stops any pronunciation still playing so a second tap starts the
                                // new word instead of overlapping the old one.
                                if (theMediaPlayer.isPlaying()) {
                                    theMediaPlayer.stop();
                                }
                                theMediaPlayer.reset();
                                theMediaPlayer.setDataSource(voiceUrl);//设置要播放的音乐
                                theMediaPlayer.prepare(); //准备播放 为音乐的播放做必要的准备
                                theMediaPlayer.start();//开始播放音乐
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });

            thread.start();
        }
    }

    /**
     * Row view references cached once per inflated row, plus the word currently bound to that row.
     * Click handlers read the word from here at click time.
     */
    private class EnglishWordListViewHolder {
        LinearLayout        wordBasicInfoLayout = null;
        ImageView           wordFlagImageView = null;
        TextView            wordTextView = null;
        TextView            soundMarkTextView = null;
        ImageView           soundPlayImageView = null;
        TextView            meaningTextView = null;
        RelativeLayout      wordTypeFlagLayout = null;
        TextView            wordTypeFlagTextView = null;

        EnglishWord     englishWord = null;
    }


    /**
     * Turns the shared englishWords into the visible rows. englishWordsToShow is rebuilt from
     * englishWords by filtering on showMode; showContent only changes which text views are visible
     * and needs no rebuild.
     */
    private class EnglishWordListViewAdapter extends BaseAdapter {

        private LayoutInflater  inflater = null;

        /**
         * Default filter: unlearned words only.
         */
        private EnglishWordShowMode showMode = EnglishWordShowMode.SHOW_MODE_LEARNING_NOT_LEARNED;
        private EnglishWordShowContent showContent = EnglishWordShowContent.SHOW_CONTENT_SHOW_ALL;
        /**
         * The filtered rows. Each refilter replaces this with a new list, and it is never null
         * after the constructor.
         */
        private List<EnglishWord> englishWordsToShow = null;

        /**
         * Reads curKnowledgeCollection, so loadData must already have run. User-defined
         * collections start with all words shown.
         */
        public EnglishWordListViewAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            if (curKnowledgeCollection != null){
                if (curKnowledgeCollection.getSource() == KnowledgeCollection.KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED) {
                    showMode = EnglishWordShowMode.SHOW_MODE_LEARNING_ALL;
                }
            }

            updateEnglishWordsToShow();
        }

        /**
         * Returns the row's word, or null for a position outside the filtered list.
         */
        public EnglishWord getEnglishWord(int position) {
            EnglishWord englishWord = null;
            if (englishWordsToShow != null && position >= 0 && position < englishWordsToShow.size()) {
                englishWord = englishWordsToShow.get(position);
            }

            return englishWord;
        }

        /**
         * Refilters from the current englishWords and redraws. Use it after loadData replaces that
         * list.
         */
        public boolean update() {
            updateEnglishWordsToShow();
            this.notifyDataSetChanged();
            return true;
        }

        public EnglishWordShowMode getShowMode() {
            return showMode;
        }

        public boolean setShowMode(EnglishWordShowMode showMode) {
            this.showMode = showMode;
            updateEnglishWordsToShow();
            notifyDataSetChanged();

            return true;
        }

        /**
         * Only triggers a redraw; getView applies the new visibility to each row.
         */
        public boolean setShowContent(EnglishWordShowContent showContent) {
            this.showContent = showContent;

            notifyDataSetChanged();

            return true;
        }

        /**
         * Searches the full englishWords list by knowledge id, not the filtered rows. Null words
         * and words without basic info are skipped; returns the first match, or null.
         */
        public EnglishWord getKnowledge(String knowledgeId) {
            if (englishWords == null || englishWords.size() <= 0) {
                return null;
            }
            else {
                for (EnglishWord cur : englishWords) {
                    if (cur == null) {
                        continue;
                    }

                    if (cur.basicInfo == null) {
                        continue;
                    }

                    if (cur.basicInfo.knowledgeId.equals(knowledgeId)) {
                        return cur;
                    }
                }
            }

            return null;
        }

        /**
         * Rebuilds englishWordsToShow in englishWords order, keeping each word that matches
         * showMode. With one learned and one unlearned word, NOT_LEARNED keeps the unlearned one,
         * LEARNED keeps the learned one and ALL keeps both. Null words are dropped, and a null or
         * empty source gives an empty list.
         */
        public boolean updateEnglishWordsToShow() {
            englishWordsToShow = new LinkedList<EnglishWord>();
            if (englishWords == null || englishWords.size() <= 0) {
                return true;
            }

            for (EnglishWord englishWord : englishWords) {
                if (englishWord == null) {
                    continue;
                }

                boolean  shouldAdd = false;
                switch (showMode) {
                    case SHOW_MODE_LEARNING_NOT_LEARNED:
                        if (englishWord.learned == false) {
                            shouldAdd = true;
                        }
                        break;
                    case SHOW_MODE_LEARNING_LEARNED:
                        if (englishWord.learned == true) {
                            shouldAdd = true;
                        }
                        break;
                    case SHOW_MODE_LEARNING_ALL:
                        shouldAdd = true;
                        break;
                    default:
                        break;
                }

                if (shouldAdd) {
                    englishWordsToShow.add(englishWord);
                }
            }

            return true;
        }

        /**
         * Sets the learned flag on the matching word in englishWords and refilters. This runs
         * under the adapter lock that getCount and getItem also take, and the redraw happens after
         * the lock is released. Returns false when no word has that id.
         */
        public boolean setKnowledgeLearned(String knowledgeId, boolean learned) {
            synchronized (this) {
                EnglishWord englishWord = getKnowledge(knowledgeId);
                if (englishWord == null) {
                    return false;
                }
                else {
                    englishWord.learned = learned;
                    updateEnglishWordsToShow();
                }
            }

            notifyDataSetChanged();
            return true;
        }

        /**
         * The 800 ms fade lets the row disappear visibly before the filtered list drops it. The id
         * and the new flag are captured for the end callback.
         */
        private void setViewVisibility(final String knowledgeId, View view, final boolean show) {
            // 做淡出过渡动画，动画结束后再更新单词的掌握状态

            // 动画监听器
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Goes through the fragment's wordListViewAdapter field, which is the adapter
                    // that created this listener.
                    wordListViewAdapter.setKnowledgeLearned(knowledgeId, show);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };

            // Passing 0 as the height makes animHideShowView measure the view, and false selects
            // the fade-out.
            animHideShowView(view, listener, 0, false, 800);
        }

        /**
         * Starts a fade-in or fade-out from AnimationUtil on the view, attaching the listener when
         * one is given. The duration is set again explicitly after the animation is created.
         */
        private void animHideShowView(View v, Animation.AnimationListener listener, int measureHeight, boolean show, int animTime) {
            if(measureHeight == 0){
                measureHeight = v.getMeasuredHeight();
            }
            Animation animation;
            if (show) {
                animation = AnimationUtil.createFadeInAnimation(animTime);
            }
            else {
                animation = AnimationUtil.createFadeoutAnimation(animTime);
            }
            if (listener != null) {
                animation.setAnimationListener(listener);
            }
            animation.setDuration(animTime);
            v.startAnimation(animation);
        }

        @Override
        public int getCount() {
            // Synchronized with setKnowledgeLearned so the count always reflects a finished
            // refilter.
            synchronized (this) {
                return englishWordsToShow == null ? 0 : englishWordsToShow.size();
            }
        }

        @Override
        public Object getItem(int position) {
            synchronized (this) {
                return (englishWordsToShow == null || position < 0 || position >= englishWordsToShow.size()) ? null : englishWordsToShow.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position in the filtered list, so it changes whenever the filter
            // does.
            return position;
        }

        /**
         * Bound once per inflated row to that row's flag image. It keeps the row view rather than
         * a word and reads the word from the row's holder at click time, so a recycled row acts on
         * the word it currently shows.
         */
        private class OperationClickListener implements View.OnClickListener {

            private EnglishWordListViewAdapter adapter = null;
            private View listItemView = null;

            OperationClickListener(EnglishWordListViewAdapter adapter, View listItemView) {
                this.adapter = adapter;
                this.listItemView = listItemView;
            }

            /**
             * Toggles the row's learned state, then logs the flag-button event. The logged state
             * is the same string whichever way the flag went.
             */
            @Override
            public void onClick(View view) {

                toggleLearnStatus(view);

                Map<String, String> args = new HashMap<String, String>();
                args.put("pos", "set_word_flag_btn");
                args.put("state", "show");
                MobclickAgent.onEvent(getActivity(), "english_word_list_page", args);
            }



            /**
             * Flips the word's learned state. It stores the negated flag through the logic
             * instance, swaps the flag icon, then updates the adapter. The word's own flag still
             * holds the old value throughout, so a learned word gets the not-learned icon and is
             * passed false.
             */
            private void toggleLearnStatus(View view) {
                if (listItemView != null) {
                    EnglishWordListViewHolder listViewHolder = (EnglishWordListViewHolder) listItemView.getTag();
                    if (listViewHolder != null && listViewHolder.englishWord != null
                            && listViewHolder.englishWord.basicInfo != null) {
                        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
                        if (theEBookSystemLogic != null) {
                            theEBookSystemLogic.setKnowledgeInCurLessonLearned(getActivity(), listViewHolder.englishWord.basicInfo.knowledgeId, listViewHolder.englishWord.basicInfo.word, !listViewHolder.englishWord.learned);
                        }
                        int resId;
                        if (listViewHolder.englishWord.learned) {
                            resId = R.drawable.mark_as_learned_btn;
                        }
                        else {
                            resId = R.drawable.status_learned_btn;
                        }
                        if (listViewHolder.wordFlagImageView != null) {
                            listViewHolder.wordFlagImageView.setImageResource(resId);
                        }

                        // 如果是显示所有单词, 那就原地更新状态即可
                        if (adapter.getShowMode() == EnglishWordShowMode.SHOW_MODE_LEARNING_ALL) {
                            adapter.setKnowledgeLearned(listViewHolder.englishWord.basicInfo.knowledgeId, !listViewHolder.englishWord.learned);
                        }
                        // 如果是只显示未掌握单词, 加入动画
                        else {
                            adapter.setViewVisibility(listViewHolder.englishWord.basicInfo.knowledgeId, listItemView, !listViewHolder.englishWord.learned);
                        }
                    }
                }
            }

            /**
             * Forces the word to not learned in the logic instance, sets the not-learned icon and
             * updates the list at once, without animation.
             */
            private void markAsUnlearn(View view) {
                if (listItemView != null) {
                    EnglishWordListViewHolder listViewHolder = (EnglishWordListViewHolder) listItemView.getTag();
                    if (listViewHolder != null && listViewHolder.englishWord != null
                            && listViewHolder.englishWord.basicInfo != null) {
                        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
                        if (theEBookSystemLogic != null) {
                            theEBookSystemLogic.setKnowledgeInCurLessonLearned(getActivity(), listViewHolder.englishWord.basicInfo.knowledgeId, listViewHolder.englishWord.basicInfo.word, false);
                        }

                        // 设置控件
                        int resId = R.drawable.mark_as_learned_btn;
                        if (listViewHolder.wordFlagImageView != null) {
                            listViewHolder.wordFlagImageView.setImageResource(resId);
                        }

                        // 改变视图
                        wordListViewAdapter.setKnowledgeLearned(listViewHolder.englishWord.basicInfo.knowledgeId, false);
                    }
                }
            }

            /**
             * Forces the word to learned in the logic instance and sets the learned icon. In
             * show-all mode the row updates at once; otherwise it fades out, and the flag is set
             * from the negated current value when the fade ends.
             */
            private void markAsLearned(View view) {
                if (listItemView != null) {
                    EnglishWordListViewHolder listViewHolder = (EnglishWordListViewHolder) listItemView.getTag();
                    if (listViewHolder != null && listViewHolder.englishWord != null
                            && listViewHolder.englishWord.basicInfo != null) {
                        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
                        if (theEBookSystemLogic != null) {
                            theEBookSystemLogic.setKnowledgeInCurLessonLearned(getActivity(), listViewHolder.englishWord.basicInfo.knowledgeId, listViewHolder.englishWord.basicInfo.word, true);
                        }

                        // 设置控件
                        int resId = R.drawable.status_learned_btn;
                        if (listViewHolder.wordFlagImageView != null) {
                            listViewHolder.wordFlagImageView.setImageResource(resId);
                        }

                        // 改变视图
                        if (adapter.getShowMode() == EnglishWordShowMode.SHOW_MODE_LEARNING_ALL) {
                            wordListViewAdapter.setKnowledgeLearned(listViewHolder.englishWord.basicInfo.knowledgeId, true);
                        }
                        else {
                            wordListViewAdapter.setViewVisibility(listViewHolder.englishWord.basicInfo.knowledgeId, listItemView, !listViewHolder.englishWord.learned);
                        }
                    }
                }
            }
        }

        /**
         * Binds one row. Returns the unchanged convertView when the position has no word or a
         * recycled view has no holder.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final EnglishWord englishWord = getEnglishWord(position);
            if (englishWord == null) {
                return convertView;
            }

            EnglishWordListViewHolder listViewHolder;
            // A new row gets a holder as its tag and one OperationClickListener on its flag image;
            // a recycled row reuses both.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.english_word_list_fragment_list_item, null);

                listViewHolder = new EnglishWordListViewHolder();
                listViewHolder.wordBasicInfoLayout = (LinearLayout) convertView.findViewById(R.id.english_word_basic_info);
                listViewHolder.wordFlagImageView = (ImageView) convertView.findViewById(R.id.english_word_flag_image);
                listViewHolder.wordTextView = (TextView) convertView.findViewById(R.id.english_word_word);
                listViewHolder.soundMarkTextView = (TextView) convertView.findViewById(R.id.english_word_sound_mark);
                listViewHolder.soundPlayImageView = (ImageView) convertView.findViewById(R.id.english_word_sound_play_image);
                listViewHolder.meaningTextView = (TextView) convertView.findViewById(R.id.english_word_meaning);
                listViewHolder.wordTypeFlagLayout = (RelativeLayout) convertView.findViewById(R.id.english_word_type_flag_layout);
                listViewHolder.wordTypeFlagTextView = (TextView) convertView.findViewById(R.id.english_word_type_flag_text);
                convertView.setTag(listViewHolder);

                OperationClickListener  operationClickListener = new OperationClickListener(this, convertView);
                if (listViewHolder.wordFlagImageView != null) {
                    listViewHolder.wordFlagImageView.setOnClickListener(operationClickListener);
                }
            }
            else {
                listViewHolder = (EnglishWordListViewHolder) convertView.getTag();
            }

            if (listViewHolder == null) {
                return convertView;
            }

            // Rebinding the holder's word is what makes the row's stored click listener act on the
            // word now displayed.
            listViewHolder.englishWord = englishWord;

            // Hidden views use INVISIBLE rather than GONE, so rows keep their height and layout
            // when the content toggle changes.
            switch (showContent) {
                case SHOW_CONTENT_HIDE_ENGLISH:
                    listViewHolder.wordTextView.setVisibility(View.INVISIBLE);
                    listViewHolder.soundMarkTextView.setVisibility(View.INVISIBLE);
                    listViewHolder.meaningTextView.setVisibility(View.VISIBLE);
                    break;
                case SHOW_CONTENT_HIDE_CHINESE:
                    listViewHolder.wordTextView.setVisibility(View.VISIBLE);
                    listViewHolder.soundMarkTextView.setVisibility(View.VISIBLE);
                    listViewHolder.meaningTextView.setVisibility(View.INVISIBLE);
                    break;
                case SHOW_CONTENT_SHOW_ALL:
                    listViewHolder.wordTextView.setVisibility(View.VISIBLE);
                    listViewHolder.soundMarkTextView.setVisibility(View.VISIBLE);
                    listViewHolder.meaningTextView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // wordTextView and meaningTextView are used without null checks, so the row layout
            // must contain both; the other views are checked.
            listViewHolder.wordTextView.setText(englishWord.basicInfo.word);
            if (listViewHolder.soundMarkTextView != null) {
                String soundMark;
                if (englishWord.basicInfo.soundmarkUS != null && ! englishWord.basicInfo.soundmarkUS.equals("")) {
                    soundMark = englishWord.basicInfo.soundmarkUS;
                }
                else {
                    soundMark = englishWord.basicInfo.soundmarkUK;
                }
                listViewHolder.soundMarkTextView.setText(soundMark);
                // The sound listeners are reattached on every bind because they capture this
                // position's word, unlike the flag listener.
                listViewHolder.soundMarkTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playSound(englishWord);
                    }
                });
            }
            if (listViewHolder.soundPlayImageView != null) {
                listViewHolder.soundPlayImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playSound(englishWord);
                    }
                });
            }

            // Shows only the first meaning: the part of speech with a trailing period, a space,
            // then the Chinese meaning. A speech of "n" becomes "n. " followed by the meaning, and
            // a speech already ending in "." is kept as is. The placeholder text stays when the
            // first meaning or its parts are missing.
            String meaning = "单词释义";
            if (englishWord.basicInfo.meanings != null && englishWord.basicInfo.meanings.size() > 0) {
                EnglishWord.EnglishWordMeaning englishWordMeaning = englishWord.basicInfo.meanings.get(0);
                if (englishWordMeaning != null && englishWordMeaning.speech != null && englishWordMeaning.meaningCN != null) {
                    String speech = englishWordMeaning.speech.trim();
                    if (! speech.endsWith(".")) {
                        speech = speech + ".";
                    }
                    meaning = speech + " " + englishWordMeaning.meaningCN;
                }
            }

            listViewHolder.meaningTextView.setText(meaning);

            // Learned words show the learned-status icon; other words show the mark-as-learned
            // button.
            if (listViewHolder.wordFlagImageView != null) {
                int flagResId;
                if (englishWord.learned) {
                    flagResId = R.drawable.status_learned_btn;
                }
                else {
                    flagResId = R.drawable.mark_as_learned_btn;
                }
                listViewHolder.wordFlagImageView.setImageResource(flagResId);
            }

            // 设置单词类型
            String wordTypeText = "";
            // The type badge is visible only for exam-point words and GONE otherwise, so other
            // rows take no space for it.
            int visibility = View.GONE;
            if (englishWord.basicInfo.isExamPointWord()) {
                wordTypeText = "考点词";
                visibility = View.VISIBLE;
            }
            if (listViewHolder.wordTypeFlagTextView != null) {
                listViewHolder.wordTypeFlagTextView.setText(wordTypeText);
            }
            if (listViewHolder.wordTypeFlagLayout != null) {
                listViewHolder.wordTypeFlagLayout.setVisibility(visibility);
            }

            return convertView;
        }
    }

    /**
     * One picker group: its heading and its child titles, each child title carrying a 1-based
     * lesson number.
     */
    private class SelectLessonData {
        String  groupName = "";
        List<String> children = null;
    }

    /**
     * Two-level adapter for the lesson picker over a list of SelectLessonData. The child accessors
     * range-check positions and treat a null list or a null group as empty.
     */
    public class SelectLessonExpandableListViewAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;

        List<SelectLessonData>     lessonsToSelect = null;

        /**
         * Keeps the given list itself, so a list that loadSelectLessonData later replaces is not
         * seen by an adapter that was already built.
         */
        public SelectLessonExpandableListViewAdapter(Context context, List<SelectLessonData> lessonsToSelect) {
            this.lessonsToSelect = lessonsToSelect;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object child = null;
            if (lessonsToSelect == null || groupPosition < 0 || groupPosition >= lessonsToSelect.size()) {
                // NOP
            }
            else {
                SelectLessonData groupData = lessonsToSelect.get(groupPosition);
                if (groupData != null && groupData.children != null && childPosition >= 0 && childPosition < groupData.children.size()) {
                    child = groupData.children.get(childPosition);
                }
            }
            return child;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, and hasStableIds reports true on that basis.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.english_word_list_fragment_select_lesson_list_child, null);
            }

            TextView    textView = (TextView) convertView.findViewById(R.id.child_title);
            if (textView != null) {
                // This title is what the child-click listener in initViews parses for the lesson
                // number.
                String childTitle = (String) getChild(groupPosition, childPosition);
                if (childTitle != null) {
                    textView.setText(childTitle);
                }
            }

            return convertView;
        }

        /**
         * Zero for an out-of-range group or a group with no children list.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            int count = 0;
            if (lessonsToSelect == null || groupPosition < 0 || groupPosition >= lessonsToSelect.size()) {
                // NOP
            }
            else {
                SelectLessonData groupData = lessonsToSelect.get(groupPosition);
                if (groupData != null && groupData.children != null) {
                    count = groupData.children.size();
                }
            }

            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return (lessonsToSelect == null || groupPosition < 0 || groupPosition >= lessonsToSelect.size()) ? 0 : lessonsToSelect.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return lessonsToSelect == null ? 0 : lessonsToSelect.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.english_word_list_fragment_select_lesson_list_group, null);
            }

            TextView    textView = (TextView) convertView.findViewById(R.id.group_title);
            if (textView != null) {
                SelectLessonData groupData = (SelectLessonData) getGroup(groupPosition);
                if (groupData != null && groupData.groupName != null) {
                    textView.setText(groupData.groupName);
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
     * Rebuilds the picker data with children numbered from 1 to the current component's lesson
     * count; with a count of 3, the children end in 1, 2 and 3. Always returns true.
     */
    private boolean loadSelectLessonData() {
        selectLessonDataSet = new LinkedList<SelectLessonData>();
        // 课时选择按分组显示, 现在先只放一个分组
        for (int i = 0; i < 1; i++) {
            SelectLessonData    data = new SelectLessonData();
            data.groupName = "所有分组 ";
            data.children = new LinkedList<String>();
            // getCurLessonNum returns -1 when the count cannot be read, and then the inner loop
            // adds no children.
            int lessonNum = getCurLessonNum();
            for (int j = 0; j < lessonNum; j++) {
                data.children.add("分组 " + (j+1));
            }

            selectLessonDataSet.add(data);
        }

        return true;
    }

    /**
     * Stores the lesson id, restarts at that lesson's first knowledge, then reloads the fields and
     * refilters the word list. A negative id or a missing logic instance changes nothing and
     * returns false.
     */
    private boolean switchToLesson(int lessonId) {
        boolean result = false;

        if (lessonId < 0) {
            // NOP
        }
        else {
            if (getEBookSystemLogic() != null) {
                getEBookSystemLogic().setCurLearnLessonId(getActivity(), lessonId);
                getEBookSystemLogic().setCurLearnKnowledgeIndexInLesson(getActivity(), 0);
                loadData();
                wordListViewAdapter.update();
                result =true;
            }
        }

        return result;
    }

    /**
     * Number of lessons in the current component of the current collection. Returns -1 when the
     * logic instance, the collection id, the collection or the component's lessons are
     * unavailable.
     */
    private int getCurLessonNum() {
        int lessonNum = -1;
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        if (theEBookSystemLogic != null) {
            String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(getActivity());

            String curKnowledgeCollectionId = theEBookSystemLogic.getCurLearnKnowledgeCollectionId(getActivity());
            if (curKnowledgeCollectionId != null && !curKnowledgeCollectionId.equals("")) {
                KnowledgeCollection knowledgeCollection = theEBookSystemLogic.getKnowledgeCollectionById(getActivity(), knowledgeSubjectId, curKnowledgeCollectionId);
                if (knowledgeCollection != null) {
                    KnowledgeCollection.KnowledgeCollectionComponent curComponent = theEBookSystemLogic.getKnowledgeCollectionComponentById(getActivity(), knowledgeCollection, theEBookSystemLogic.getCurLearnComponentIds(getActivity()));
                    if (curComponent != null && curComponent.getLessons() != null) {
                        lessonNum = curComponent.getLessons().size();
                    }
                }
            }
        }

        return lessonNum;
    }

    private boolean updateSelectedItem(View curItem) {

        return true;
    }
    /**
     * Opens the detail screen, passing the word as a serializable extra under the key
     * "englishWord".
     */
    private void gotoEnglishWordListDetailActivity(EnglishWord englishWord) {
        Intent intent = new Intent(getActivity(), EnglishWordListDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("englishWord", englishWord);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Fetches the logic instance lazily. After onStop clears the cache, the next call fetches it
     * again.
     */
    private EBookSystemLogic getEBookSystemLogic() {
        if (eBookSystemLogic == null) {
            eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
        }
        return eBookSystemLogic;
    }

    /**
     * Finds the current subject's collection by a fixed display name, then adds the selected words
     * to it by that collection's display name. Returns false when there is no logic instance or no
     * such collection.
     */
    private boolean addSelectedWordsToNewWordsKnowledgeCollection() {
        boolean result = false;
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        if (theEBookSystemLogic != null) {
            String curKnowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(getActivity());
            KnowledgeCollection knowledgeCollection = theEBookSystemLogic.getKnowledgeCollectionByDisplayName(getActivity(), curKnowledgeSubjectId, "生词本");
            if (knowledgeCollection != null) {
                theEBookSystemLogic.addSelectedWordsToUserDefinedKnowledgeCollection(getActivity(), curKnowledgeSubjectId, knowledgeCollection.getDisplayName());
                result = true;
            }
        }

        return result;
    }
}
