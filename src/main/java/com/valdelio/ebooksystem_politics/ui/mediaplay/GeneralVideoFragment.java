/*
 * Shows one video with a header bar, a title and a description. It reads a VideoInfo from the host
 * activity's "video" intent extra. A cancelable loading dialog stays up until the video is
 * prepared; cancelling it finishes the host activity. A GeneralMediaController adds a full-screen
 * label whose tap requests landscape or portrait. The public enterFullScreen and exitFullScreen
 * methods swap between the small layout and a display-sized video, saving and restoring the small
 * size. Playback start, finish and label taps are sent as umeng events.
 */
package com.valdelio.ebooksystem_politics.ui.mediaplay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.ui.mediaplay.GeneralVideoActivity.VideoInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * <pre>
 * Note: 将VideoView全屏播放
 * </pre>
 */
public class GeneralVideoFragment extends Fragment {
	private final String TAG = "GeneralVideoFragment";
	private final String TAG_CH = "视频播放页带描述";

	private GeneralMediaController mediaController = null;
	private VideoView videoView = null;
	private TextView descView;
	/**
	 * Guards enterFullScreen and exitFullScreen so each runs only when switching state, and picks
	 * the orientation in toggleFullScreen.
	 */
	private boolean isFullScreen = false;

	private VideoInfo videoInfo;

	private View headerBar;
	private TextView backText;
	private TextView titleText;
	private View videoWrap;

	// 进入全屏时保存video占用的空间，以便退出全屏时恢复
	private int videoSmallWidth;
	private int videoSmallHeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.general_video_fragment,
				container, false);
		
		// Must precede initViews, which reads videoInfo for the title, URL and description.
		initData();

		// Created before initViews, which attaches it to the video view.
		mediaController = new GeneralMediaController(getActivity());
		initViews(rootView);

		return rootView;
	}

	private void initData() {
		videoInfo = (VideoInfo) getActivity().getIntent().getSerializableExtra(
				"video");
	}
	
	private void initViews(View rootView) {
		if(rootView != null){
			// header view
			headerBar = rootView.findViewById(R.id.common_top_bar);
			backText = (TextView) rootView.findViewById(R.id.common_back_text);
			backText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					getActivity().finish();
				}
			});
			
			titleText = (TextView) rootView.findViewById(R.id.common_top_bar_title);
			titleText.setText(videoInfo.title);
			
			//loading视频提示对话框
			final ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("正在加载视频，请稍等..");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			// Cancelling the dialog leaves the whole page rather than only hiding the dialog.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
					getActivity().finish();
				}
			});
			progressDialog.show();
			
			// video
			videoWrap = rootView.findViewById(R.id.video_wrap);
			
			videoView = (VideoView)rootView.findViewById(R.id.videoView1);
			videoView.setMediaController(mediaController);
			Uri uri=Uri.parse(videoInfo.url);
	        videoView.setVideoURI(uri);

			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer arg0) {
					progressDialog.dismiss();
					
					videoView.start();
					statisticVideo("start");
				}
			});
			
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer arg0) {
					statisticVideo("finish");
				}
			});

			descView = (TextView) rootView.findViewById(R.id.video_desc);
			descView.setText(videoInfo.desc);
		}
	
	}

	/**
	 * Sends the "general_video_play" event with url, title and phase, e.g. phase "start" when the
	 * video is prepared.
	 */
	private void statisticVideo(String phase) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("url", videoInfo.url);
		args.put("title", videoInfo.title);
		args.put("phase", phase);
		MobclickAgent.onEvent(getActivity(), "general_video_play", args);
	}
	
	/**
	 * Only requests an orientation; the layout itself changes in enterFullScreen or
	 * exitFullScreen.
	 */
	public void toggleFullScreen(){
		Activity ac = getActivity();
		if(isFullScreen){
			ac.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			ac.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	public void enterFullScreen() {
		if(!isFullScreen){
			// The small size is saved before any layout change so exitFullScreen can restore it;
			// the isFullScreen guard keeps a second call from overwriting it with the full-screen
			// size.
			videoSmallWidth = videoView.getWidth();
			videoSmallHeight = videoView.getHeight();

			isFullScreen = true;
			headerBar.setVisibility(View.GONE);
			descView.setVisibility(View.GONE);
			// LinearLayout params assume videoWrap sits in a LinearLayout.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			videoWrap.setLayoutParams(lp);

			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Sizes the video to the whole display, e.g. 1280x720 in landscape; FrameLayout params
			// assume its parent is a FrameLayout.
			videoView.setLayoutParams(new FrameLayout.LayoutParams(dm.widthPixels,
					dm.heightPixels));
			
			mediaController.setFullScreenText("退出全屏");
		}
	}
	
	public void exitFullScreen(){
		if(isFullScreen){
			isFullScreen = false;
			headerBar.setVisibility(View.VISIBLE);
			descView.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			videoWrap.setLayoutParams(lp);
			// Restores the size saved on entry, e.g. 720x405 if that was the small view.
			videoView.setLayoutParams(new FrameLayout.LayoutParams(videoSmallWidth,
					videoSmallHeight));
			
			mediaController.setFullScreenText("全屏");
		}
	}

	private class GeneralMediaController extends MediaController{
		private TextView fullScreenText = null;  
	    private Context mContext;  
	  
	    public GeneralMediaController(Context context) {  
	        super(context);  
	        this.mContext = context;  
	    }  
	  
	    @Override  
	    public void setAnchorView(View view) {  
	        super.setAnchorView(view);  
	        // VideoView calls setAnchorView when it attaches the controller, and each call adds a
	        // new "全屏" label on the right.
	        fullScreenText = new TextView(mContext);  
	        fullScreenText.setText("全屏");
	        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
	        lp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
	        fullScreenText.setPadding(20, 20, 20, 20);
	        int color = mContext.getResources().getColor(R.color.english_common_blue);
	        fullScreenText.setTextColor(color);
	        addView(fullScreenText, lp);
	          
	        fullScreenText.setOnClickListener(new OnClickListener() {  
	            public void onClick(View v) {  
	            	toggleFullScreen();
	            	
	            	// The event's phase is the label text read after toggleFullScreen returns.
	            	statisticVideo(fullScreenText.getText().toString());
	            }  
	        });  
	    }  
	    
	    /**
	     * A no-op until setAnchorView has created the label.
	     */
	    public void setFullScreenText(String text) {  
	        if (fullScreenText != null) {  
	            this.fullScreenText.setText(text);  
	        }  
	    }
	}
	
	/**
	 * Page start and end are paired so umeng measures time on this page.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG_CH);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH);
	}
}
