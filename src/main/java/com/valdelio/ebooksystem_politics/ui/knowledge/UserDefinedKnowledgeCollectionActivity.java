package com.valdelio.ebooksystem_politics.ui.knowledge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.ui.english.detail.EnglishWordListDetailActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 生词本及用户自定义词书：列出每本书及其中的单词，点击单词查看详情
 */
public class UserDefinedKnowledgeCollectionActivity extends FragmentActivity {

	private EBookSystemLogic eBookSystemLogic = null;
	private List<KnowledgeCollection> knowledgeCollections = null; // 生词本及用户自定义词书
	private List<List<BookWord>> knowledgeCollectionWords = null; // 每本书的单词

	private ExpandableListView knowledgeCollectionListView = null;
	private KnowledgeCollectionListAdapter knowledgeCollectionListAdapter = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.user_defined_knowledge_collection_activity);

		initViews();

		App app = (App)getApplication();
		if(app != null) {
			app.addActivity(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Data is rebuilt on every resume, so changes made in the word detail page show on return.
		// onResume also follows onCreate, so the first load happens here. Until then getGroupCount
		// reports 0.
		loadData();
		knowledgeCollectionListAdapter.notifyDataSetChanged();

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	private EBookSystemLogic getEBookSystemLogic() {
		if (eBookSystemLogic == null) {
			eBookSystemLogic = EBookSystemLogic.getInstance(this);
		}
		return eBookSystemLogic;
	}

	// 初始化界面元素
	private void initViews() {
		TextView backText = (TextView)findViewById(R.id.back_text);
		backText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		knowledgeCollectionListView = (ExpandableListView)findViewById(R.id.user_defined_knowledge_collection_list);
		knowledgeCollectionListAdapter = new KnowledgeCollectionListAdapter(this);
		knowledgeCollectionListView.setAdapter(knowledgeCollectionListAdapter);
		knowledgeCollectionListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				// Both positions index straight into the two parallel lists. This holds because
				// loadData rebuilds both together and notifyDataSetChanged follows.
				gotoEnglishWordListDetailActivity(knowledgeCollections.get(groupPosition),
						knowledgeCollectionWords.get(groupPosition).get(childPosition));
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	// 加载生词本及用户自定义词书和其中的单词
	private void loadData() {
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(this);
		knowledgeCollections = theEBookSystemLogic.getUserDefinedKnowledgeCollections(this, knowledgeSubjectId);
		// One word list per collection, in the same order, so index i in both lists refers to the
		// same book.
		knowledgeCollectionWords = new ArrayList<List<BookWord>>();
		for (KnowledgeCollection knowledgeCollection : knowledgeCollections) {
			knowledgeCollectionWords.add(loadWords(knowledgeSubjectId, knowledgeCollection));
		}
	}

	// 词书中各个component各个Lesson的单词
	private List<BookWord> loadWords(String knowledgeSubjectId, KnowledgeCollection knowledgeCollection) {
		List<BookWord> words = new LinkedList<BookWord>();

		KnowledgeCollection.KnowledgeCollectionComponent rootComponent = knowledgeCollection.getRootComponent();
		// A book without a root or sub components gets an empty list, and its group shows "(0)".
		if (rootComponent == null || rootComponent.subComponents == null) {
			return words;
		}

		for (KnowledgeCollection.KnowledgeCollectionComponent component : rootComponent.subComponents) {
			if (component == null || component.getLessons() == null) {
				continue;
			}

			// The path is always two ids: root, then the sub component. Deeper components are not
			// walked. Each component gets a new list that all its words share.
			List<String> componentIds = new ArrayList<String>();
			componentIds.add(rootComponent.id);
			componentIds.add(component.id);
			// Lesson numbers are the keys of getLessons(); words follow that map's iteration
			// order.
			for (Integer lessonNo : component.getLessons().keySet()) {
				List<EnglishWord> lessonWords = getEBookSystemLogic().getLessonWordsViaKnowledgeCollectionId(this,
						knowledgeSubjectId, knowledgeCollection.getId(), componentIds, lessonNo);
				// A lesson with no word list is skipped, not treated as an error.
				if (lessonWords == null) {
					continue;
				}
				for (EnglishWord englishWord : lessonWords) {
					BookWord bookWord = new BookWord();
					bookWord.englishWord = englishWord;
					bookWord.componentIds = componentIds;
					bookWord.lessonNo = lessonNo;
					words.add(bookWord);
				}
			}
		}

		return words;
	}

	// 以单词所在的词书和Lesson为当前学习位置，再打开单词详情
	private void gotoEnglishWordListDetailActivity(KnowledgeCollection knowledgeCollection, BookWord bookWord) {
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		// The current learning position is set before starting the detail page, so it opens on the
		// word's book, path and lesson.
		theEBookSystemLogic.setCurLearnKnowledgeCollectionIdById(this, knowledgeCollection.getId());
		theEBookSystemLogic.setCurLearnComponentIds(this, bookWord.componentIds);
		theEBookSystemLogic.setCurLearnLessonId(this, bookWord.lessonNo);
		theEBookSystemLogic.setCurEnglishWordInCurLesson(this, bookWord.englishWord);

		Intent intent = new Intent(this, EnglishWordListDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("englishWord", bookWord.englishWord);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 词书中的单词及其所在的component和Lesson
	 */
	private class BookWord {
		EnglishWord englishWord = null;
		List<String> componentIds = null;
		int lessonNo = 0;
	}

	/**
	 * 词书列表：组为词书，子项为单词
	 */
	private class KnowledgeCollectionListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater = null;

		public KnowledgeCollectionListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getGroupCount() {
			return knowledgeCollections == null ? 0 : knowledgeCollections.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// This assumes loadData has run. Groups exist only after loadData, and it fills
			// knowledgeCollectionWords alongside.
			return knowledgeCollectionWords.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return knowledgeCollections.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return knowledgeCollectionWords.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are just positions, so hasStableIds returns false.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.user_defined_knowledge_collection_list_group, null);
			}

			KnowledgeCollection knowledgeCollection = knowledgeCollections.get(groupPosition);
			TextView titleTextView = (TextView)convertView.findViewById(R.id.group_title);
			// The title carries the word count, e.g. a book with 12 words shows "Name (12)".
			titleTextView.setText(knowledgeCollection.getDisplayName() + " (" + getChildrenCount(groupPosition) + ")");

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.user_defined_knowledge_collection_list_child, null);
			}

			EnglishWord englishWord = knowledgeCollectionWords.get(groupPosition).get(childPosition).englishWord;
			TextView wordTextView = (TextView)convertView.findViewById(R.id.english_word_word);
			wordTextView.setText(englishWord.basicInfo.word);

			String meaning = "";
			// Only the first meaning is shown, as speech and meaning joined by a space; with no
			// meanings the line is empty.
			if (englishWord.basicInfo.meanings != null && englishWord.basicInfo.meanings.size() > 0) {
				EnglishWord.EnglishWordMeaning englishWordMeaning = englishWord.basicInfo.meanings.get(0);
				meaning = englishWordMeaning.speech + " " + englishWordMeaning.meaningCN;
			}
			TextView meaningTextView = (TextView)convertView.findViewById(R.id.english_word_meaning);
			meaningTextView.setText(meaning);

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children must be selectable, or the child click listener is never called.
			return true;
		}
	}
}
