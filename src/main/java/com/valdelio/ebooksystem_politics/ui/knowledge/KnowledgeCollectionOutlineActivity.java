/*
 * Shows the units under one branch of a book and lets the user start learning one. The book's
 * display name and a component id path come from intent extras. loadUnits resolves the branch
 * through EBookSystemLogic and copies its sub-components into units, and onCreate lists their
 * names. Tapping a row takes the unit at the same position and appends its id to the path. It then
 * stores that path as the current learning component, resets the lesson and knowledge index to 0,
 * and opens the learn-method screen.
 */
package com.valdelio.ebooksystem_politics.ui.knowledge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.ui.english.EnglishWordLearnMethodActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 书籍大纲页：列出当前书籍(knowledge_collection_name)中component_ids所指分支下的单元, 点单元进入学习方式选择
 */
public class KnowledgeCollectionOutlineActivity extends Activity {

	/**
	 * Filled lazily by getEBookSystemLogic, so read it through that getter rather than directly.
	 */
	private EBookSystemLogic eBookSystemLogic = null;

	// 大纲所在分支的component id路径, 第一个为根component
	private ArrayList<String> componentIds = null;

	// 分支下的单元
	private List<KnowledgeCollection.KnowledgeCollectionComponent> units = new LinkedList<KnowledgeCollection.KnowledgeCollectionComponent>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.knowledge_collection_outline_activity);

		String knowledgeCollectionName = getIntent().getStringExtra("knowledge_collection_name");
		// This is null when the extra is absent, and loadUnits then leaves units empty.
		componentIds = getIntent().getStringArrayListExtra("component_ids");

		// This must run before the adapter below is built, because the row names are copied out of
		// units at that point.
		loadUnits(knowledgeCollectionName);

		TextView backText = (TextView) findViewById(R.id.common_back_text);
		backText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView titleText = (TextView) findViewById(R.id.knowledge_collection_outline_title);
		titleText.setText(knowledgeCollectionName);

		// Names keep the order of units, so a tapped row position maps directly to
		// units.get(position).
		List<String> unitNames = new LinkedList<String>();
		for (KnowledgeCollection.KnowledgeCollectionComponent unit : units) {
			unitNames.add(unit.name);
		}
		ListView unitListView = (ListView) findViewById(R.id.knowledge_collection_outline_list);
		unitListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, unitNames));
		unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gotoLearnMethodActivity(units.get(position));
			}
		});

		App app = (App) getApplication();
		if (app != null) {
			app.addActivity(this);
		}
	}

	private EBookSystemLogic getEBookSystemLogic() {
		if (eBookSystemLogic == null) {
			eBookSystemLogic = EBookSystemLogic.getInstance(this);
		}
		return eBookSystemLogic;
	}

	/**
	 * 加载书籍的大纲, 取component_ids所指分支的子单元
	 */
	private void loadUnits(String knowledgeCollectionName) {
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(this);
		KnowledgeCollection knowledgeCollection = theEBookSystemLogic.getKnowledgeCollectionByDisplayName(this, knowledgeSubjectId, knowledgeCollectionName);
		// If the book is not found or no path was passed, units stays empty and the screen shows
		// only the title and an empty list.
		if (knowledgeCollection == null || componentIds == null) {
			return;
		}

		// Runs on the same collection object before the component lookup below; keep this order.
		theEBookSystemLogic.loadSystemDefinedKnowledgeCollectionDetail(this, knowledgeCollection);

		// The whole path is passed, with the root first. A null result, or a component without
		// subComponents, leaves units empty.
		KnowledgeCollection.KnowledgeCollectionComponent component = theEBookSystemLogic.getKnowledgeCollectionComponentById(this, knowledgeCollection, componentIds);
		if (component != null && component.subComponents != null) {
			units.addAll(component.subComponents);
		}
	}

	/**
	 * 选中单元：设为当前学习的component, 从第一课开始, 进入学习方式选择页
	 */
	private void gotoLearnMethodActivity(KnowledgeCollection.KnowledgeCollectionComponent unit) {
		// The path is copied so the activity's own componentIds is left unchanged; for example,
		// path ["a","b"] with unit id "c" gives ["a","b","c"]. componentIds cannot be null here,
		// because units is only filled when it is set.
		List<String> unitComponentIds = new LinkedList<String>(componentIds);
		unitComponentIds.add(unit.id);

		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		// Stores the unit's path and resets both the lesson id and the in-lesson index to 0, so
		// learning starts at the first lesson of the unit.
		theEBookSystemLogic.setCurLearnComponentIds(this, unitComponentIds);
		theEBookSystemLogic.setCurLearnLessonId(this, 0);
		theEBookSystemLogic.setCurLearnKnowledgeIndexInLesson(this, 0);

		Intent intent = new Intent(this, EnglishWordLearnMethodActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}
}
