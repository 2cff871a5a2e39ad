/*
 * Shows the video attached to the current English word, with footer buttons that step to the
 * previous or next word. The parent detail fragment owns the current word: loadData copies it into
 * curEnglishWord and has the shared EBookSystemLogic load its extended info, then updateUI reads
 * the video URL from that info to toggle the video section, the no-video text and the footer
 * labels. onResume reloads and redraws, onPause pauses playback, and onStop drops the player and
 * releases the logic instance, which getEBookSystemLogic re-acquires lazily. Inline playback is
 * wired up only when showVideoView is true, and tapping the preview image opens full-screen
 * playback.
 */
package com.valdelio.ebooksystem_politics.ui.english.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.ui.mediaplay.FullScreenVideoActivity;
import com.valdelio.ebooksystem_politics.utils.TextViewClickUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class EnglishWordListDetailFragmentOfWordVideo extends EnglishWordListDetailSubFragment {
    private static final String TAG = "EnglishWordListDetailFragmentOfWordVideo";
    /**
     * Page name passed to the analytics page-start call in onResume and the page-end call in
     * onPause, so both calls use the same value.
     */
    private final String TAG_CH = "单词详情-微课";//使用中文

    /**
     * Filled lazily by getEBookSystemLogic and set back to null in onStop after it is released, so
     * other code should go through the getter rather than read this field.
     */
    private EBookSystemLogic eBookSystemLogic = null;

    /**
     * Read only in initViews: when it is false, no VideoView or media controller is set up,
     * videoView stays null, and every inline-playback branch is skipped.
     */
    private boolean showVideoView = false;

    /**
     * Created on first use and then reused, with only its highlighted word swapped when the word
     * changes.
     */
    private TextViewClickUtil videoDescTextViewUtil = null;

    private EnglishWordListDetailFragment englishWordListDetailFragment = null;

    /**
     * Local copy of the parent's current word, which onEnglishWordChanged compares by reference to
     * decide whether to reload.
     */
    private EnglishWord curEnglishWord = null;

    private CustomMediaController mediaController = null;
    private LinearLayout videoSectionLayout  = null;
    private ImageView videoImageView  = null;
    private RelativeLayout videoViewLayout  = null;
    private ProgressBar progressBar  = null;
    private VideoView videoView  = null;
    private TextView videoDescTextView  = null;
    private TextView videoMissTextView  = null;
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
        View rootView = inflater.inflate(R.layout.english_word_list_detail_fragment_of_word_video, container, false);
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onStop() {
        // The field is nulled so that later updateVideoView and onPause calls skip the player.
        if (videoView != null){
            videoView.stopPlayback();
            videoView = null;
        }
        if (eBookSystemLogic != null){
            // Released here and re-acquired by getEBookSystemLogic when next needed, so the
            // instance is held only between resume and stop.
            eBookSystemLogic.releaseInstance(getActivity());
            eBookSystemLogic = null;
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads in case the parent changed word while this page was stopped, or the logic
        // instance was released in onStop.
        loadData();
        updateUI();
        MobclickAgent.onPageStart(TAG_CH);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null){
            videoView.pause();
        }
        MobclickAgent.onPageEnd(TAG_CH);
    }

    @Override
    public boolean onEnglishWordChanged() {
        boolean result = true;
        if (englishWordListDetailFragment == null)
            result = false;
        else {
            EnglishWord englishWord = englishWordListDetailFragment.getCurEnglishWord();
            if (curEnglishWord != englishWord) {
                loadData();
                updateUI();
            }
        }
        return result;
    }

    private boolean initViews(View rootView){
        boolean result = false;

        if (rootView != null){
            //微课部分的layout
            videoSectionLayout = (LinearLayout) rootView.findViewById(R.id.english_word_detail_word_video_section_layout);
            videoImageView = (ImageView) rootView.findViewById(R.id.english_word_detail_word_video_image);
            if (videoImageView != null){
                videoImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFullScreen();
                    }
                });
            }

            progressBar = (ProgressBar) rootView.findViewById(R.id.english_word_detail_word_video_loading_progress);
            // INVISIBLE rather than GONE keeps the spinner's space in the layout.
            int progressVisibility = showVideoView?View.VISIBLE:View.INVISIBLE;
            if (progressBar != null) progressBar.setVisibility(progressVisibility);

            videoViewLayout = (RelativeLayout) rootView.findViewById(R.id.english_word_detail_word_video_view_contianer);
            if (showVideoView) {
                // Assumes the layout contains this VideoView, because the controller is attached
                // right after without a null check.
                videoView = (VideoView) rootView.findViewById(R.id.english_word_detail_word_video_view);
                if (videoView != null) videoView.setVisibility(View.VISIBLE);

                mediaController = new CustomMediaController(getActivity());
                videoView.setMediaController(mediaController);

                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Once prepared, the stream can play, so the spinner shown by
                        // showLoadProgress is hidden and the custom controller adds its
                        // full-screen label in setAnchorView.
                        if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
                        if (mediaController != null) mediaController.setAnchorView(videoView);

                        //统计视频播放信息
                        statisticVideo("start");
                    }
                });

                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The finish event reads the URL through getVideoUrl at the moment
                        // playback completes, so it reports whichever word is current at that
                        // time.
                        if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);

                        //统计视频播放信息
                        statisticVideo("finish");
                    }
                });
            }

            videoDescTextView = (TextView) rootView.findViewById(R.id.english_word_detail_word_video_desc_text);
            videoMissTextView = (TextView) rootView.findViewById(R.id.english_word_detail_video_miss_text);

            //底部的导航条部分
            bottomBackwardLayout = (LinearLayout) rootView.findViewById(R.id.english_word_detail_fragment_footer_bar_backward_layout);
            bottomBackwardTextView = (TextView) rootView.findViewById(R.id.english_word_detail_footer_backward_en);
            bottomBackwardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation runs before the analytics event. The "pos" argument tells this
                    // button apart from the next-word button, because both are logged under one
                    // event id.
                    showPreEnglishWordDetail();
                    Map<String, String> args=new HashMap<>();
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
                    Map<String, String> args=new HashMap<>();
                    args.put("pos", "next_word_btn");
                    MobclickAgent.onEvent(getActivity(), "english_word_detail_page", args);
                }
            });

            // Fills the new views from whatever word loadData already stored, and does nothing if
            // no word has been set yet.
            updateUI();

            result = true;
        }

        return result;
    }

    /**
     * Returns true when both the logic instance and the parent exist, even if the parent has no
     * current word. The extendInfoLoaded flag limits loading to once per word object.
     */
    private boolean loadData(){
        boolean result = false;

        final EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        if ((theEBookSystemLogic != null) && (englishWordListDetailFragment != null)){

            curEnglishWord = englishWordListDetailFragment.getCurEnglishWord();

            if (curEnglishWord != null){
                if (!curEnglishWord.extendInfoLoaded){
                    theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(), curEnglishWord);
                }
            }
            result = true;
        }

        return result;
    }

    private boolean updateUI(){
        // Without a stored word nothing is redrawn, and the views keep their previous content.
        return (curEnglishWord == null)?false:updateUIViaEnglishWord(curEnglishWord);
    }

    /**
     * Redraws every section for the given word and makes it the stored current word. When the
     * logic instance is missing or the word is null, it returns false and changes nothing.
     */
    private boolean updateUIViaEnglishWord(EnglishWord englishWord){
        boolean result = false;

        if ((getEBookSystemLogic() != null) && (englishWord != null) ){

            curEnglishWord = englishWord;

            //判断是否有视频
            String videoUrl = getVideoUrl();
            // A null URL and an empty URL both count as having no video.
            boolean hasVideo = !(videoUrl == null || videoUrl.equals(""));

            if (videoSectionLayout != null) videoSectionLayout.setVisibility(hasVideo?View.VISIBLE:View.INVISIBLE);
            if (videoMissTextView != null) videoMissTextView.setVisibility(hasVideo?View.INVISIBLE:View.VISIBLE);

            //微视频文字内容
            if (videoDescTextView != null){
                // The description stays empty when a video exists and shows the placeholder only
                // when the video is missing, so the click helper below is set up only for words
                // without a video.
                String videoText = "";

                if ((videoUrl == null || videoUrl.equals(""))) videoText = "暂无微视频";//没有视频

                videoDescTextView.setText(videoText);

                //使能翻译功能
                if ((videoText != null) && (!videoText.equals(""))){
                    if (videoDescTextViewUtil == null){
                        // basicInfo must be non-null for any word passed in, because it is read
                        // here and in the footer code below without a check.
                        videoDescTextViewUtil = new TextViewClickUtil(englishWord.basicInfo.word, Color.MAGENTA, true, "", Color.GREEN, false);
                    }else{
                        videoDescTextViewUtil.setCurWord(englishWord.basicInfo.word);
                    }

                    videoDescTextViewUtil.resetTextViewClickState(videoDescTextView);
                    videoDescTextViewUtil.setTextViewClickable(videoDescTextView);
                }
            }

            // Reloads the inline player with the new URL, and does nothing while videoView is
            // null.
            updateVideoView();

            //底部文字内容
            EnglishWord preEnglishWord = getEBookSystemLogic().getPreWord(getActivity(), englishWord.basicInfo.word);
            EnglishWord postEnglishWord = getEBookSystemLogic().getPostWord(getActivity(), englishWord.basicInfo.word);

            // A neighbour counts only if it has a word string. Otherwise its footer button is
            // hidden, so navigation is offered only where getPreWord or getPostWord found a word.
            boolean hasPreWord = (preEnglishWord != null && preEnglishWord.basicInfo.word != null);
            if (bottomBackwardTextView != null){
                // The fallback label is still set even though the layout is then hidden.
                String bottomBackwardText = hasPreWord ? preEnglishWord.basicInfo.word : "上一词";
                bottomBackwardTextView.setText(bottomBackwardText);
            }
            if (bottomBackwardLayout != null){
                int backwardVisibility = hasPreWord?View.VISIBLE:View.INVISIBLE;
                bottomBackwardLayout.setVisibility(backwardVisibility);
            }

            boolean hasPostWord = (postEnglishWord != null && postEnglishWord.basicInfo.word != null);
            if (bottomForewardTextView != null){
                String bottomForewardText = hasPostWord ? postEnglishWord.basicInfo.word : "下一词";
                bottomForewardTextView.setText(bottomForewardText);
            }
            if (bottomForewardLayout != null){
                int forewardVisibility = hasPostWord?View.VISIBLE:View.INVISIBLE;
                bottomForewardLayout.setVisibility(forewardVisibility);
            }

            result = true;
        }

        return result;
    }

    /**
     * Returns null when the word, its extended info or its video entry is missing, and callers
     * treat an empty URL the same way.
     */
    private String getVideoUrl(){
        String result = null;

        if ((curEnglishWord == null) || (curEnglishWord.extendInfo == null) || (curEnglishWord.extendInfo.video == null)){
            result = null;
        }else{
            result = curEnglishWord.extendInfo.video.url;
        }

        return result;
    }

    private boolean updateVideoView(){
        boolean result = false;

        if (videoView != null){
            String videoUrl = getVideoUrl();
            if ((videoUrl == null || videoUrl.equals(""))){
                result = false;
            } else {
                // Setting a new URI starts loading, so the spinner stays visible until onPrepared
                // hides it.
                Uri uri = Uri.parse(videoUrl);
                videoView.setVideoURI(uri);

                showLoadProgress();
                result = true;
            }
        }

        return result;
    }

    private boolean showLoadProgress(){
        boolean result = false;

        if (progressBar != null){
            progressBar.setVisibility(View.VISIBLE);

            result = true;
        }

        return result;
    }

    /**
     * Reads the current word from the parent rather than the local field, so navigation starts
     * from the word the parent shows.
     */
    private void showPreEnglishWordDetail(){
        if (englishWordListDetailFragment != null) {
            curEnglishWord = englishWordListDetailFragment.getCurEnglishWord();
            if ((curEnglishWord != null) && (curEnglishWord.basicInfo != null) && (curEnglishWord.basicInfo.word != null) && (!curEnglishWord.basicInfo.word.equals(""))) {
                final EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
                if (theEBookSystemLogic != null) {
                    final String curEnglishWordText = curEnglishWord.basicInfo.word;

                    final EnglishWord preEnglishWord = getEBookSystemLogic().getPreWord(getActivity(), curEnglishWordText);
                    if (preEnglishWord != null) {
                        // Extended info must be loaded before the redraw below, because
                        // getVideoUrl reads it.
                        if (!preEnglishWord.extendInfoLoaded) {
                            theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(), preEnglishWord);
                        }
                    }

                    // Receives the text of the word being left, not of the neighbour, and the
                    // logic instance decides whether that step crosses into another lesson.
                    getEBookSystemLogic().gotoPreLessonIfNecessary(getActivity(), curEnglishWordText);
                    // The view is redrawn and curEnglishWord is set before the parent is told. If
                    // the parent then calls onEnglishWordChanged, the reference check finds the
                    // same word and skips a second load.
                    updateUIViaEnglishWord(preEnglishWord);
                    englishWordListDetailFragment.setCurEnglishWord(preEnglishWord);
                }
            }
        }
    }

    /**
     * Mirror of showPreEnglishWordDetail using getPostWord and gotoPostLessonIfNecessary, with the
     * same ordering of loading, redraw and notifying the parent.
     */
    private void showPostEnglishWordDetail(){
        if (englishWordListDetailFragment != null) {
            curEnglishWord = englishWordListDetailFragment.getCurEnglishWord();
            if ((curEnglishWord != null) && (curEnglishWord.basicInfo != null) && (curEnglishWord.basicInfo.word != null) && (!curEnglishWord.basicInfo.word.equals(""))) {
                final EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
                if (theEBookSystemLogic != null) {
                    final String curEnglishWordText = curEnglishWord.basicInfo.word;

                    final EnglishWord postEnglishWord = getEBookSystemLogic().getPostWord(getActivity(), curEnglishWordText);
                    if (postEnglishWord != null) {
                        if (!postEnglishWord.extendInfoLoaded) {
                            theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(), postEnglishWord);
                        }
                    }

                    getEBookSystemLogic().gotoPostLessonIfNecessary(getActivity(), curEnglishWordText);
                    updateUIViaEnglishWord(postEnglishWord);
                    englishWordListDetailFragment.setCurEnglishWord(postEnglishWord);
                }
            }
        }
    }

    /**
     * Re-acquires the instance with the current activity whenever onStop has released it.
     */
    private EBookSystemLogic getEBookSystemLogic(){
        if (eBookSystemLogic == null)
            eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
        return eBookSystemLogic;
    }

    /**
     * Sends nothing when the current word has no video. For the word "apple" and phase "start",
     * the event carries the URL, the title "apple微视频" and phase "start"; the title is left out
     * when the word text is missing.
     */
    private void statisticVideo(String phase){
        String videoUrl = getVideoUrl();
        if (!(videoUrl == null || videoUrl.equals(""))){
            Map<String, String> args = new HashMap<>();
            args.put("url", videoUrl);
            if ((curEnglishWord != null) && (curEnglishWord.basicInfo != null) && (curEnglishWord.basicInfo.word != null)){
                String title = curEnglishWord.basicInfo.word + "微视频";
                args.put("title", title);
            }
            args.put("phase", phase);

            MobclickAgent.onEvent(getActivity(), "general_video_play", args);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    //全屏播放部分

    private class CustomMediaController extends MediaController{
        private Context context = null;
        private TextView fullScreenText = null;

        public CustomMediaController(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void setAnchorView(View view) {
            super.setAnchorView(view);

            fullScreenText = new TextView(context);
            fullScreenText.setText("全屏");
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
            // Padding values are in pixels.
            fullScreenText.setPadding(20, 20, 20, 20);
            int fullScreenTextColor = context.getResources().getColor(R.color.english_common_blue);
            fullScreenText.setTextColor(fullScreenTextColor);

            addView(fullScreenText, frameParams);

            fullScreenText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFullScreen();
                }
            });
        }

        public void setFullScreenText(String text){
            if (fullScreenText != null)
                fullScreenText.setText(text);
        }
    }

    /**
     * Starts the full-screen activity with the URL under the "video_url" extra and pauses inline
     * playback. Without a URL it returns false and does nothing, and it needs an attached
     * activity.
     */
    public boolean toggleFullScreen(){
        boolean result = false;

        String videoUrl = getVideoUrl();
        if ((videoUrl == null || videoUrl.equals(""))){
            result = false;
        } else {
            Intent intent = new Intent(getActivity(), FullScreenVideoActivity.class);
            intent.putExtra("video_url", videoUrl);
            getActivity().startActivity(intent);
            if (videoView != null) videoView.pause();

            result = true;
        }

        return result;
    }
}
