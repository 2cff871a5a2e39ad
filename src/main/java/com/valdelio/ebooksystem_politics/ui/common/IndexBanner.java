package com.valdelio.ebooksystem_politics.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.ui.mediaplay.FullScreenVideoActivity;
import com.valdelio.ebooksystem_politics.ui.mediaplay.GeneralVideoActivity;
import com.valdelio.ebooksystem_politics.ui.search.SearchEntranceActivity;

/**
 * （专业）主页 搜索框 + video banner 布局
 *
 */
public class IndexBanner {
	// video 信息
	private GeneralVideoActivity.VideoInfo videoInfo;
	
	// 视频 bannner 图片的 drawable 资源id
	private int bannerResID;
	
	 // 专业名称
	private String subjectName = null;

	private Activity context;
	private LayoutInflater inflater;

	// header layout. 这个 view 可以添加到 任意 listview， 已到达 header 展示 banner 和搜索框的功能
	private View container = null; 
	
	// 搜索框
	private TextView searchEditText = null; // 搜索框(类似于 EditText 但是通过其实现的 activity 跳转，并非真正的搜索)
	// 视频介绍
	// 大的 banner。 click 之后 会弹出全屏的播放 activity
	private ImageView videoBannerImage = null; 
	
	/**
	 * The header view is inflated and wired here, so getView can be called right after
	 * construction.
	 */
	public IndexBanner(Activity context, GeneralVideoActivity.VideoInfo videoInfo, int bannerDrawableID, String subject) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.videoInfo = videoInfo;
		this.bannerResID = bannerDrawableID;
		this.subjectName = subject;
		
		// Inflated with no parent, so the layout params of the root are applied only once it is
		// added to a list.
		this.container = inflater.inflate(R.layout.index_list_header_wrap, null);
		this.initViews();
	}
	
	private void initViews() {
		if(this.container != null) {
			this.searchEditText = (TextView) this.container.findViewById(R.id.main_portal_fragment_header_search_edit_text);
			// 这个是真是的搜索框 wrap。
			View searchTextWrap = this.container.findViewById(R.id.index_search_entrance_wrap);
			searchTextWrap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// 跳转至 统一搜索的界面
					// 携带 subject_name（专业名称）信息
					Intent intent = new Intent(context, SearchEntranceActivity.class);
					intent.putExtra("subject_name", subjectName);
					context.startActivity(intent);
					context.overridePendingTransition(R.anim.push_bottom_in, 0);
				}
			});
			// 当 主体名称为 null 或 空时，说明是 不限专业，此时 不区分科目，不显示搜索框
			if(subjectName == null || subjectName.equals("")) {
				// The click listener stays attached but cannot be reached while the view is
				// hidden.
				searchTextWrap.setVisibility(View.GONE); 
			} 
			
			// 视频介绍
			// 展示 设置的banner 图片 
			this.videoBannerImage = (ImageView) this.container.findViewById(R.id.index_video_banner);
			// The banner is clickable only when the video url is non-blank, but the image is shown
			// either way.
			if(videoInfo != null && videoInfo.url != null && !videoInfo.url.trim().equals("")) {
				// 注意匿名内部类也要引用外部变量就必须是 final 的问题
				final String video_url = videoInfo.url;
				this.videoBannerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(context, FullScreenVideoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("video_url", video_url);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				});
			}
			this.videoBannerImage.setImageResource(bannerResID);
		}
	}

	/**
	 * 获取 带 banner 展示的 header 布局
	 */
	public View getView() {
		return this.container;
	}
}
