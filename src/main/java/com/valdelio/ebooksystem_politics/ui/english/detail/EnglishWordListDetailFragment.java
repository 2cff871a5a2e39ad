/*
 * Shows the details of one English word and lets the user step to the previous or next word. The
 * word comes from the activity's intent extras or from saved state, and its extended info is
 * loaded through the shared EBookSystemLogic instance. updateUIViaEnglishWord then fills the
 * header, pronunciation, exam flag, mnemonic, footer and tabs from that word. The inner TabAdapter
 * creates one sub-fragment per kind of extended content the word has, and it rebuilds that set
 * only when the word's knowledgeId changes. curEnglishWord is the state they all share: onResume
 * loads and draws it, and onStop releases the media player and logic instance, which are recreated
 * lazily on next use.
 */
package com.valdelio.ebooksystem_politics.ui.english.detail;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.ui.widget.viewpagerindicator.TabPageIndicator;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * @ClassName: EnglishWordListDetailFragment
 * @Description: 英语单词详情
 * 
 */
public class EnglishWordListDetailFragment extends Fragment {

	/**
	 * Page name sent to the analytics SDK. onResume starts and onPause ends the page with this
	 * same string, so both calls must keep using it.
	 */
	private final String TAG_CH = "英语单词详情页";
	private static final String TAG = "EnglishWordListDetailFragment";

	/**
	 * Cached by getEBookSystemLogic and released in onStop. Code reaches it through that getter,
	 * so a fresh instance is fetched after a stop.
	 */
	private EBookSystemLogic eBookSystemLogic = null;
	/**
	 * Created lazily by getMediaPlayer, shared by every playSound thread, and released and cleared
	 * in onStop.
	 */
	private MediaPlayer mediaPlayer = null; // 单词发音播放器
	/**
	 * The word on screen. loadData reads the intent only while this is null, so a word reached by
	 * navigation or restored from saved state is not overwritten on resume.
	 */
	private EnglishWord curEnglishWord = null; // 当前单词

	// 顶栏
	private TextView topBackwardImageView = null; // Top Nav Backward
	private TextView topLessonTitleTextView = null; // 课题标题
	private TextView topCurWordTextView = null; // 当前单词
	private TabPageIndicator topTabViewPageIndicator = null; // TabView Indicator
	private ViewPager topTabViewPager = null; // TabVew
	/**
	 * Created in initViews. updateUIViaEnglishWord and setCurEnglishWord call its
	 * onEnglishWordChanged after each word change.
	 */
	private TabAdapter topTabViewPagerAdapter = null; // TabViewAdapter

	// 顶部单词区域
	private TextView wordTextView = null; // 单词 单词
	private ImageView soundMarkImageView = null; // 单词 音标 国家
	private TextView soundMarkTextView = null; // 单词 音标 音标
	private ImageView soundPlayImageView = null; // 单词 播放
	private TextView wordTypeFlagTextView = null; // 单词类型标记
	private TextView wordMnemonicTextView = null; // 单词助记

	// 底部栏
	private LinearLayout bottomBackwardLayout = null; // 底部上一个单词
	private TextView bottomBackwardTextView = null; // 底部前一个单词文本
	private LinearLayout bottomForewardLayout = null; // 底部下一个单词
	private TextView bottomForewardTextView = null; // 底部下一个单词文本

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.english_word_list_detail_fragment, container, false);
		// Only views and listeners are wired here; the word is drawn later in onResume, so no data
		// is needed yet.
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onStop() {
		if (mediaPlayer != null) {
			// The player is released and nulled so the next playSound call makes a new one through
			// getMediaPlayer.
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (eBookSystemLogic != null) {
			// Nulled after release so the getEBookSystemLogic call made by loadData on the next
			// onResume fetches a fresh instance.
			eBookSystemLogic.releaseInstance(getActivity());
			eBookSystemLogic = null;
		}

		super.onStop();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// loadData must come first. updateUI does nothing while curEnglishWord is null, and the
		// extended info loaded here decides the mnemonic and the tabs.
		loadData();
		updateUI();
		MobclickAgent.onPageStart(TAG_CH); // 手动统计页面
	}

	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH);
	}
	
	// 初始化界面元素
	private boolean initViews(View rootView){
		if(rootView == null){
			return false;
		}

		topBackwardImageView = (TextView)rootView.findViewById(R.id.english_word_list_top_nav_backward);
		topBackwardImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Finishes the host activity with no enter animation and a custom exit animation.
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.activity_finish_out);
			}
		});

		topLessonTitleTextView = (TextView)rootView.findViewById(R.id.english_word_list_top_lesson_title);
		topCurWordTextView = (TextView)rootView.findViewById(R.id.english_word_list_top_cur_word);
		wordTypeFlagTextView = (TextView)rootView.findViewById(R.id.english_word_type_flag_text);
		wordMnemonicTextView = (TextView)rootView.findViewById(R.id.english_word_mnemonic_text);
		topTabViewPager = (ViewPager)rootView.findViewById(R.id.english_word_detail_tab_viewpager);
		if(topTabViewPager != null){
			// Five equals the number of tab kinds getCurFragments can produce, so every tab's page
			// stays instantiated while switching.
			topTabViewPager.setOffscreenPageLimit(5);
		}
		// The adapter is given this fragment's own FragmentManager, not a child manager, and adds
		// the sub-fragments to it directly.
		topTabViewPagerAdapter = new TabAdapter(getFragmentManager());
		topTabViewPager.setAdapter(topTabViewPagerAdapter);
		topTabViewPageIndicator = (TabPageIndicator)rootView.findViewById(R.id.english_word_detail_tab_indicator);
		topTabViewPageIndicator.setViewPager(topTabViewPager, 0);

		wordTextView = (TextView)rootView.findViewById(R.id.english_word_word);
		wordTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reads curEnglishWord at click time, so after navigation the newly shown word is
				// played.
				playSound(curEnglishWord);
			}
		});
		
		soundMarkImageView = (ImageView)rootView.findViewById(R.id.english_word_soundmark_country_image);
		soundMarkTextView = (TextView)rootView.findViewById(R.id.english_word_soundmark);
		if(soundMarkTextView != null){
			soundMarkTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					playSound(curEnglishWord);
				}
			});
		}
		
		soundPlayImageView = (ImageView)rootView.findViewById(R.id.english_word_sound_play_image);
		if(soundPlayImageView != null){
			soundPlayImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					playSound(curEnglishWord);
				}
			});
		}

		// Footer Backward
		bottomBackwardLayout = (LinearLayout)rootView.findViewById(R.id.english_word_detail_fragment_footer_bar_backward_layout);
		bottomBackwardTextView = (TextView)rootView.findViewById(R.id.english_word_detail_footer_backward_en);
		bottomBackwardLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The analytics event is sent after navigation. Both footer buttons use the same
				// event id and differ only in the pos value.
				showPreEnglishWordDetail();
				
				// 友盟统计
				Map<String, String> map = new HashMap<String, String>();
				map.put("pos", "pre_word_btn");
				MobclickAgent.onEvent(getActivity(), "english_word_detail_page", map);
			}
		});

		// Footer Foreward
		bottomForewardLayout = (LinearLayout)rootView.findViewById(R.id.english_word_detail_fragment_footer_bar_foreward_layout);
		bottomForewardTextView = (TextView)rootView.findViewById(R.id.english_word_detail_footer_foreward_en);
		bottomForewardLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showPostEnglishWordDetail();
				
				// 友盟统计
				Map<String, String> map = new HashMap<String, String>();
				map.put("pos", "next_word_btn");
				MobclickAgent.onEvent(getActivity(), "english_word_detail_page", map);
			}
		});

		return true;
	}
	
	// 加载数据
	private boolean loadData(){
		// Returns true whenever a logic instance and an intent exist, even if no word was found.
		boolean result = false;
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		if(theEBookSystemLogic != null){
			Intent intent = (getActivity()).getIntent();
			if(intent != null){
				if(curEnglishWord == null){
					// The starting activity must put a Serializable EnglishWord under the key
					// "englishWord".
					curEnglishWord = (EnglishWord)(intent.getExtras()).getSerializable("englishWord");
				}
				
				// Extended info is requested only while extendInfoLoaded is false, so it is loaded
				// at most once for each word object.
				if(curEnglishWord != null 
				&& !curEnglishWord.extendInfoLoaded){
					theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(), curEnglishWord);
				}
				result = true;
			}
		}
		
		return result;
	}

	// 刷新界面
	private boolean updateUI(){
		if(curEnglishWord != null){
			return updateUIViaEnglishWord(curEnglishWord);
		}

		return false;
	}
	
	// 刷新界面
	private boolean updateUIViaEnglishWord(final EnglishWord englishWord){
		if(!(getEBookSystemLogic() == null) && !(englishWord == null)){
			curEnglishWord = englishWord;
			if(topLessonTitleTextView != null){
				String title = "";
				// The lesson title comes from the logic's current learning component. It falls
				// back to an empty string when that component or its name is missing.
				KnowledgeCollection.KnowledgeCollectionComponent curComponent = getEBookSystemLogic().getCurLearnKnowledgeCollectionComponent(getActivity());
				if(!(curComponent == null) && !(curComponent.name == null) && !curComponent.name.equals("")){
					title = curComponent.name;
				}
				topLessonTitleTextView.setText(title);
			}
			
			if(topCurWordTextView != null){
				String title = "";
				if(!(englishWord.basicInfo.word == null)){
					title = englishWord.basicInfo.word ;
				}
				topCurWordTextView.setText(title);
				// The text is set but the view stays hidden.
				topCurWordTextView.setVisibility(View.INVISIBLE);
			}
			if(wordTextView != null){ // 英文名称
				String title = "";
				if(!(englishWord.basicInfo == null) && !(englishWord.basicInfo.word == null)){
					title = englishWord.basicInfo.word;
				}
				wordTextView.setText(title);
			}
			String soundmark;
			int soundmarkImageResId;
			String voiceUrl;
			// US is preferred. If soundmarkUS is non-empty, the US mark and flag are used;
			// otherwise the UK values are used even if they are empty. Example: US "" and UK "/x/"
			// give the UK flag and "/x/".
			if(!(englishWord.basicInfo.soundmarkUS == null) && !englishWord.basicInfo.soundmarkUS.equals("")){
				soundmark = englishWord.basicInfo.soundmarkUS;
				soundmarkImageResId = R.drawable.english_word_soundmark_country_us;
				voiceUrl = englishWord.basicInfo.voiceUrlUS;
			} else{
				soundmark = englishWord.basicInfo.soundmarkUK;
				soundmarkImageResId = R.drawable.english_word_soundmark_country_uk;
				voiceUrl = englishWord.basicInfo.voiceUrlUK;
			}
			if(soundMarkImageView != null){
				soundMarkImageView.setImageResource(soundmarkImageResId);
				// Rebound on every redraw so it captures the current word. It compares the shown
				// drawable with the US flag: if US is shown it switches to UK, otherwise to US.
				// The switch happens only if the target mark is non-empty. Only the text and flag
				// change; playSound picks its URL from the data alone.
				soundMarkImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String theSoundmark = englishWord.basicInfo.soundmarkUS;
						int theSoundmarkImageResId = R.drawable.english_word_soundmark_country_us;
						if((soundMarkImageView.getDrawable().getConstantState()).equals(getResources().getDrawable(R.drawable.english_word_soundmark_country_us).getConstantState())){
							theSoundmark = englishWord.basicInfo.soundmarkUK;
							theSoundmarkImageResId = R.drawable.english_word_soundmark_country_uk;
						} 
						
						if(!(theSoundmark == null) && !theSoundmark.equals("")){
							soundMarkImageView.setImageResource(theSoundmarkImageResId);
							soundMarkTextView.setText(theSoundmark);
						}
					}
				});
			}
			if(soundMarkTextView != null){
				soundMarkTextView.setText(soundmark);
				// Replaces the listener set in initViews with one bound to the displayed word.
				soundMarkTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						playSound(englishWord);
					}
				});
			}

			if(wordTypeFlagTextView != null){
				String wordTypeText = "";
				int wordTypeVisibility = View.GONE; 
				// GONE when the word is not an exam point, so the flag takes no space. The
				// mnemonic below uses INVISIBLE instead, which keeps its space.
				if(englishWord.basicInfo.isExamPointWord()){
					wordTypeText = "考点词";
					wordTypeVisibility = View.VISIBLE;
				}
				wordTypeFlagTextView.setText(wordTypeText);
				wordTypeFlagTextView.setVisibility(wordTypeVisibility);
			}
			
			if(wordMnemonicTextView != null){
				String text = "";
				int status = View.INVISIBLE;
				if(!(englishWord.extendInfo == null) 
				&& !(englishWord.extendInfo.mnemonic == null)
				&& !englishWord.extendInfo.mnemonic.equals("")){
					text = englishWord.extendInfo.mnemonic;
					status = View.VISIBLE;
				}
				wordMnemonicTextView.setText(text);
				wordMnemonicTextView.setVisibility(status);
			}

			// 前一个和后一个单词
			EnglishWord preEnglishWord = getEBookSystemLogic().getPreWord(getActivity(), englishWord.basicInfo.word);
			EnglishWord postEnglishWord = getEBookSystemLogic().getPostWord(getActivity(), englishWord.basicInfo.word);

			// Going back is allowed only when a previous word exists and has word text. If not,
			// the layout becomes INVISIBLE rather than GONE, so the forward button keeps its
			// position.
			boolean canGoPre = (!(preEnglishWord == null) && !(preEnglishWord.basicInfo.word == null));
			if(bottomBackwardTextView != null){
				String wordText = "上一词";
				if(canGoPre){
					wordText = preEnglishWord.basicInfo.word;
				}
				bottomBackwardTextView.setText(wordText);
			}
			if(bottomBackwardLayout != null){
				int visibility = View.VISIBLE;
				if(!canGoPre){
					visibility = View.INVISIBLE;
				}
				bottomBackwardLayout.setVisibility(visibility);
			}
			
			boolean canGoPost = (!(postEnglishWord == null) && !(postEnglishWord.basicInfo.word == null));
			if(bottomForewardTextView != null){
				String wordText = "下一词";
				if(canGoPost){
					wordText = postEnglishWord.basicInfo.word;
				}
				bottomForewardTextView.setText(wordText);
			}
			if(bottomForewardLayout != null){
				int visibility = View.VISIBLE;
				if(!canGoPost){
					visibility = View.INVISIBLE;
				}
				bottomForewardLayout.setVisibility(visibility);
			}

			if(topTabViewPagerAdapter != null 
					&& topTabViewPagerAdapter != null){
				// Tabs are refreshed last, after curEnglishWord is set, because the adapter reads
				// the word through getCurEnglishWord.
				topTabViewPagerAdapter.onEnglishWordChanged();
			}

			return true;
		}
		
		return false;		
	}

	// 显示前一个单词详情
	private void showPreEnglishWordDetail(){
		// The neighbour's extended info is loaded before it is shown, so its mnemonic and tabs
		// have data. gotoPreLessonIfNecessary receives the word being left, so it runs before
		// curEnglishWord changes. A null neighbour leaves the screen unchanged.
		if(!(curEnglishWord == null) 
		&& !(curEnglishWord.basicInfo == null)
		&& !(curEnglishWord.basicInfo.word == null)
		&& !curEnglishWord.basicInfo.word.equals("")){
			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if(theEBookSystemLogic != null){
				String curEnglishWordText = curEnglishWord.basicInfo.word;
				
				EnglishWord preEnglishWord = getEBookSystemLogic().getPreWord(getActivity(), curEnglishWordText);
				if(!(preEnglishWord == null) && !preEnglishWord.extendInfoLoaded){
					theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(), preEnglishWord);
				}
				getEBookSystemLogic().gotoPreLessonIfNecessary(getActivity(), curEnglishWordText);
				updateUIViaEnglishWord(preEnglishWord);
			}
		}
	}

	// 显示后一个单词详情
	private void showPostEnglishWordDetail(){
		// Mirrors showPreEnglishWordDetail for the next word, using getPostWord and
		// gotoPostLessonIfNecessary.
		if(!(curEnglishWord == null) 
		&& !(curEnglishWord.basicInfo == null)
		&& !(curEnglishWord.basicInfo.word == null)
		&& !curEnglishWord.basicInfo.word.equals("")){
			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if(theEBookSystemLogic != null){
				String curEnglishWordText = curEnglishWord.basicInfo.word;
				
				EnglishWord postEnglishWord = getEBookSystemLogic().getPostWord(getActivity(), curEnglishWordText);
				if(!(postEnglishWord == null) && !postEnglishWord.extendInfoLoaded){
					theEBookSystemLogic.loadEnglishWordExtendInfo(getActivity(), postEnglishWord);
				}
				getEBookSystemLogic().gotoPostLessonIfNecessary(getActivity(), curEnglishWordText);
				updateUIViaEnglishWord(postEnglishWord);
			}
		}
	}

	/**
	 * Returns the one shared player, creating it on first use. It resets the player to idle on
	 * every call so a new data source can be set. The completion listener does nothing.
	 */
	private MediaPlayer getMediaPlayer(){
		if(mediaPlayer == null){
			mediaPlayer = new MediaPlayer();
		}
		
		if(mediaPlayer != null){
			mediaPlayer.reset();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// TODO 播放结束是否要有动画表示
				}
			});
		}
		
		return mediaPlayer;
	}
	
	// 播放单词语音
	private void playSound(final EnglishWord englishWord){
		// Runs on a new thread because prepare() with a URL blocks while fetching. Each tap starts
		// its own thread on the shared player. The URL follows the header rule: US when
		// soundmarkUS is non-empty, else UK. A null or empty URL plays nothing.
		if(!(englishWord == null)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					String voiceUrl = "";
					if(!(englishWord.basicInfo.soundmarkUS == null) 
					   && !englishWord.basicInfo.soundmarkUS.equals("")){
						voiceUrl = englishWord.basicInfo.voiceUrlUS;
					} else{
						voiceUrl = englishWord.basicInfo.voiceUrlUK;
					}
					if(voiceUrl != null && !voiceUrl.equals("")){
						MediaPlayer theMediaPlayer = getMediaPlayer();
						if(theMediaPlayer != null){
							try{
								// Stopping and then resetting returns the player to the idle
								// state, the only state in which setDataSource is allowed.
								if(theMediaPlayer.isPlaying()){ // 正在播放就先停止
									theMediaPlayer.stop();
								}
								
								theMediaPlayer.reset();
								theMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								theMediaPlayer.setDataSource(voiceUrl);
								
								// prepare() is synchronous, so start() follows only once the audio
								// is ready.
								theMediaPlayer.prepare();
								theMediaPlayer.start();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (Exception e1){
								try{
									theMediaPlayer.reset();
								} catch(Exception e2){}
							}
						}
					}
				}
			}).start();
		}
	}
	
	// 获取当前单词
	public EnglishWord getCurEnglishWord(){
		// The word is loaded from the intent on demand. TabAdapter calls this, so tabs can be
		// built even before onResume has run.
		if(curEnglishWord == null){
			loadData();
		}
		
		return curEnglishWord;
	}

	// 设置当前单词
	public boolean setCurEnglishWord(EnglishWord englishWord){
		curEnglishWord = englishWord;
		// The adapter is also notified directly, so the tabs refresh even when updateUI returns
		// without drawing.
		updateUI();
		if(topTabViewPagerAdapter != null 
				&& topTabViewPagerAdapter != null){
			topTabViewPagerAdapter.onEnglishWordChanged();
		}
		
		return true;
	}
	
	// 获取逻辑控制类
	private EBookSystemLogic getEBookSystemLogic(){
		if(eBookSystemLogic == null){
			// Fetched lazily; it returns the cached instance until onStop clears it.
			eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
		}
		
		return eBookSystemLogic;
	}
	
	/**
	 * Replaces FragmentPagerAdapter's instantiate and destroy logic with direct add and remove
	 * transactions. Its pages are read from the map returned by getCurFragments.
	 */
	private class TabAdapter extends FragmentPagerAdapter {

		/**
		 * Word whose knowledgeId keys the cached fragments map.
		 */
		private EnglishWord lastEnglishWord = null;
		private FragmentManager fragmentManager = null;
		/**
		 * Keyed by the tab's index in the list built in getCurFragments; each value holds the tab
		 * label and its sub-fragment.
		 */
		private Map<Integer, Pair<String, EnglishWordListDetailSubFragment>> fragments = null;

		public TabAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
			this.fragmentManager = fragmentManager;
		}

		/**
		 * Acts only when at least one tab exists. It refreshes the pager and indicator, returns to
		 * the first tab, then tells each sub-fragment that the word changed. That last step
		 * matters because the same instances are kept while knowledgeId is unchanged.
		 */
		public boolean onEnglishWordChanged(){
			Map<Integer, Pair<String, EnglishWordListDetailSubFragment>> theFragments = getCurFragments();
			if(theFragments != null 
			&& theFragments.size() > 0){
				notifyDataSetChanged();
				topTabViewPageIndicator.notifyDataSetChanged();
				topTabViewPageIndicator.setViewPager(topTabViewPager, 0);
				
				for(Pair<String, EnglishWordListDetailSubFragment> pair : theFragments.values()){
					if(pair != null && pair.second != null){
						pair.second.onEnglishWordChanged();
					}
				}
				
				return true;
			}
			
			return false;
		}
		
		@Override
		public Fragment getItem(int position) {
			// Calls the sub-fragment's onResume directly each time the pager asks for that page.
			Pair<String, EnglishWordListDetailSubFragment> pair = getCurFragment(position);
			if(pair == null){
				return null;
			} else{
				if(pair.second != null){
					pair.second.onResume();
				}
				return pair.second;
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager destroy and recreate every page on each
			// notifyDataSetChanged, so a rebuilt map replaces all pages.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem tags each view with its fragment; an untagged view
			// yields null and never matches.
			Fragment fragment = (Fragment) view.getTag();
			return fragment == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = getItem(position);
			if (fragment == null) {
				return null;
			}

			// The fragment is added without a container, tagged by its class's simple name.
			// executePendingTransactions runs the add at once, so its view can be checked just
			// below.
			if (!fragment.isAdded()) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.add(fragment, fragment.getClass().getSimpleName());
				ft.commit();
				fragmentManager.executePendingTransactions();
			}

			// The view is attached only if it has no parent, so a page whose view is already
			// placed is not added twice.
			if ((fragment.getView() != null) && (fragment.getView().getParent() == null)) {
				fragment.getView().setTag(fragment);
				container.addView(fragment.getView());
			}

			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Fragment fragment = (Fragment)object;
			if (fragment != null) {
				// The view and the fragment are both removed synchronously before any replacement
				// page is instantiated.
				container.removeView(fragment.getView());
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.remove(fragment);
				ft.commit();
				fragmentManager.executePendingTransactions();
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Pair<String, EnglishWordListDetailSubFragment> pair = getCurFragment(position);
			if(pair == null || pair.first == null){
				return "";
			} else{
				return pair.first;
			}
		}
		
		@Override
		public int getCount() {
			// Each call may rebuild the map through getCurFragments. It returns 0 before any map
			// exists.
			Map<Integer, Pair<String, EnglishWordListDetailSubFragment>> theFragments = getCurFragments();
			if(theFragments == null){
				return 0;
			} else{
				return theFragments.size();
			}
		}

		/**
		 * Returns the cached map when the current word lacks a knowledgeId or has the same one as
		 * lastEnglishWord; otherwise it builds a new map. Example: meanings with a synonym plus a
		 * video, but no essence or real exams, give three tabs: meaning 0, video 1, synonym 2.
		 */
		private Map<Integer, Pair<String, EnglishWordListDetailSubFragment>> getCurFragments(){
			List<Pair<String, Class<?>>> items = new LinkedList<Pair<String, Class<?>>>();
			EnglishWord theCurEnglishWord = getCurEnglishWord(); // 获取当前单词
			if(theCurEnglishWord == null
			|| theCurEnglishWord.basicInfo == null
			|| theCurEnglishWord.basicInfo.knowledgeId == null){
				// Falls back to the previous map, which is null if none was ever built.
				return fragments;
			} else if(fragments != null 
						&& !(lastEnglishWord == null) 
						&& !(lastEnglishWord.basicInfo == null)
						&& !(lastEnglishWord.basicInfo.knowledgeId== null) 
						&& lastEnglishWord.basicInfo.knowledgeId.equals(theCurEnglishWord.basicInfo.knowledgeId)){
				return fragments;
			} else{
				// Recorded before building so that later calls for the same knowledgeId hit the
				// cache.
				this.lastEnglishWord = theCurEnglishWord;
				if(theCurEnglishWord.extendInfo != null){
					if(theCurEnglishWord.extendInfo.meanings != null
				    && theCurEnglishWord.extendInfo.meanings.size() > 0){
						// The order of these adds fixes the order of the tabs.
						items.add(new Pair<String, Class<?>>("释义例句", EnglishWordListDetailFragmentOfWordMeaning.class));
					}
					if(theCurEnglishWord.extendInfo.essence != null
					&& theCurEnglishWord.extendInfo.essence.sentence != null
					&& !theCurEnglishWord.extendInfo.essence.sentence.equals("")){
						items.add(new Pair<String, Class<?>>("干货", EnglishWordListDetailFragmentOfWordEssence.class));
					}
					if(theCurEnglishWord.extendInfo.video != null
				    && theCurEnglishWord.extendInfo.video.url != null
				    && !theCurEnglishWord.extendInfo.video.url.equals("")){
						items.add(new Pair<String, Class<?>>("微课", EnglishWordListDetailFragmentOfWordVideo.class));
					}
					if(theCurEnglishWord.extendInfo.realExams != null
					&& theCurEnglishWord.extendInfo.realExams.size() > 0){
						items.add(new Pair<String, Class<?>>("真题例句", EnglishWordListDetailFragmentOfWordRealExamSentence.class));
					}
					// The synonym tab appears when at least one meaning has a non-empty synonym;
					// the loop stops at the first one.
					if(theCurEnglishWord.extendInfo.meanings != null 
					&& theCurEnglishWord.extendInfo.meanings.size() > 0){
						boolean hasSynonmy = false;
						for(EnglishWord.EnglishWordMeaning meaning : theCurEnglishWord.extendInfo.meanings){
							if(meaning != null 
							&& meaning.synonym != null 
							&& !meaning.synonym.equals("")){
								hasSynonmy = true;
								break;
							}
						}
						if(hasSynonmy){
							items.add(new Pair<String, Class<?>>("词义辨析", EnglishWordListDetailFragmentOfWordSynonym.class));
						}
					}
				}
				
				// A fresh map gets new sub-fragment instances, and the old ones are discarded
				// through POSITION_NONE when the pager is notified.
				fragments = new HashMap< Integer, Pair<String, EnglishWordListDetailSubFragment> >();
				for(int i = 0; i < items.size(); i++){
					Pair<String, Class<?>> pair = items.get(i);
					if(pair != null 
					&& pair.first != null 
					&& !pair.first.equals("")
					&& pair.second != null){
						try{
							// The class needs a public no-argument constructor. Any failure is
							// swallowed and that tab is left out.
							EnglishWordListDetailSubFragment fragment = (EnglishWordListDetailSubFragment)(pair.second.newInstance());
							// Gives the sub-fragment a reference back to this fragment.
							fragment.setEnglishWordListDetailFragment(EnglishWordListDetailFragment.this);
							if(fragment != null){
								if(fragment.getView() != null){
									fragment.getView().setVisibility(View.VISIBLE);
								}
								Pair<String, EnglishWordListDetailSubFragment> newPair = new Pair<String, EnglishWordListDetailSubFragment>(pair.first, fragment);
								fragments.put(i, newPair);
							}
						} catch(Exception e){}
					}
				}

				return fragments;
			}
		}
		
		/**
		 * Returns null for any position that is not in the map.
		 */
		private Pair<String, EnglishWordListDetailSubFragment> getCurFragment(int position){
			Map<Integer, Pair<String, EnglishWordListDetailSubFragment>> theFragments = getCurFragments();
			if(theFragments != null 
			&& theFragments.containsKey(position)){
				return theFragments.get(position);
			}
			
			return null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stored under "curr_word"; onActivityCreated reads it back under the same key.
		outState.putSerializable("curr_word", curEnglishWord);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The restore happens before onResume, so loadData finds the word non-null and does not
		// replace it from the intent.
		if(!(savedInstanceState == null)){
			curEnglishWord = (EnglishWord)savedInstanceState.getSerializable("curr_word");
		}
	}
}
