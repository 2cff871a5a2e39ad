/*
 * Plays one video full screen from the "video_url" intent extra, in a title-less window that keeps
 * the screen on. onCreate reads the URL, then initViews hands it to a CustomVideoView and
 * registers listeners. When the video is prepared, the spinner is hidden, the custom controller is
 * anchored (which adds an exit label) and playback starts. The activity finishes when playback
 * completes, when a player error occurs, or when the exit label is tapped. Lifecycle callbacks
 * pause, resume and release playback and mark this page's start and end for umeng analytics.
 */
package com.valdelio.ebooksystem_politics.ui.mediaplay;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * <pre>
 *   Note: 将VideoView全屏播放
 * </pre>
 */
public class FullScreenVideoActivity extends FragmentActivity {
	private static final String TAG_CH = "视频全屏页";

	private String videoUrl = null;
	private CustomMediaController mediaController = null;
	private CustomVideoView videoView = null;
	
	private ProgressBar progressBar = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// These window settings come before setContentView because requestWindowFeature throws
		// once content has been set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		//设置为无title模式
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//设置屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.full_screen_video_activity);
		
		// loadData must run first, since initViews passes videoUrl to setVideoPath.
		loadData();
		initViews();
	}
	
	private void loadData(){
		Intent intent = getIntent();
		videoUrl = intent.getExtras().getString("video_url");
	}
	
	private void initViews(){
		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        progressBar = (ProgressBar)findViewById(R.id.video_loading_progress);
        
		mediaController = new CustomMediaController(this);
		videoView = (CustomVideoView)this.findViewById(R.id.video_view);
		videoView.setMediaController(mediaController);
		// Stores the display size in pixels, measured just above, on the view.
		videoView.WIDTH = dm.widthPixels;
		videoView.HEIGHT = dm.heightPixels;
		videoView.setVideoPath(videoUrl);
		videoView.requestFocus();
		
		
		// The controller is anchored only once the video is prepared, so its exit label exists
		// from then on.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { 
	        @Override 
	        public void onPrepared(MediaPlayer mediaPlayer) { 
	        	if(progressBar != null){
	        		progressBar.setVisibility(View.INVISIBLE);
	        	}
	        	if(mediaController != null){
	        		mediaController.setAnchorView(videoView);
	        	}
	            if(videoView != null){
	            	videoView.start(); 
	            }
	        } 
	    });
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				if(progressBar != null){
	        		progressBar.setVisibility(View.INVISIBLE);
	        	}
				finish();
			}
		});
		
		// Logs the error codes, reports and shows them, then closes the page; returning false
		// tells VideoView the error was not handled here, so its own handling still runs.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				
				Log.v("this is error", "onError method is called!!");
				
				if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED){
					Log.v("this is error","Media Error,Server Died"+extra);
				}else if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN){
					Log.v("this is error","Media Error,Error Unknown"+extra);
				}
				
				// For what=1 and extra=-1004 this gives "视频播放错误!(1, -1004)".
				String info = "视频播放错误!(" + String.valueOf(what) + ", " + String.valueOf(extra) + ")";
				//umeng统计错误信息
				MobclickAgent.reportError(FullScreenVideoActivity.this, info);
				Toast.makeText(FullScreenVideoActivity.this, info, Toast.LENGTH_LONG).show();
				finish();
				return false;
			}
		});
	}
	
	/**
	 * An inner class, so its click handler can call the enclosing activity's finish().
	 */
	private class CustomMediaController extends MediaController{
		private TextView fullScreenText = null;  
	    private Context context;  
	  
	    public CustomMediaController(Context context) {  
	        super(context);  
	        this.context = context;  
	    }  
	  
	    @Override  
	    public void setAnchorView(View view) {  
	        super.setAnchorView(view);  
	        // Each call builds a fresh "退出" label and adds it to the controller's frame,
	        // right-aligned and vertically centered; tapping it closes the activity.
	        fullScreenText = new TextView(context);  
	        fullScreenText.setText("退出");
	        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
	        lp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
	        fullScreenText.setPadding(20, 20, 20, 20);
	        int color = context.getResources().getColor(R.color.english_common_blue);
	        fullScreenText.setTextColor(color);
	        addView(fullScreenText, lp);  
	          
	        fullScreenText.setOnClickListener(new OnClickListener() {  
	            public void onClick(View v) {  
	                finish();  
	            }  
	        });  
	    }  
	    /**
	     * Does nothing until setAnchorView has created the label.
	     */
	    public void setFullScreenText(String text) {  
	        if (fullScreenText != null) {  
	            this.fullScreenText.setText(text);  
	        }  
	    }
	}
	
	/**
	 * onPageEnd here pairs with onPageStart in onResume so umeng records the time spent on this
	 * page.
	 */
	@Override
    protected void onPause() {
        super.onPause();
        if(videoView != null){
        	videoView.pause();  
        }
        
        MobclickAgent.onPageEnd(TAG_CH);
        MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(videoView != null){
        	// VideoView.resume reopens the video, so onPrepared runs again and restarts playback.
        	videoView.resume(); 
        }
        
        MobclickAgent.onPageStart(TAG_CH);
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onStop(){
    	// Releases the player before super.onStop.
    	if(videoView != null){
    		videoView.stopPlayback();
    	}
    	super.onStop();
    }
}
