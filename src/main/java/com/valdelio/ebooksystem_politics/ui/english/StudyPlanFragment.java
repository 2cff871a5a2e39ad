/*
 * Lets the user pick a finish date for the study plan of the current subject and collection, and
 * shows the tasks per day that the plan derives from it. loadData fetches the plan, builds the tag
 * that keys this subject and collection, reads any stored finish date and refreshes the knowledge
 * count. initViews reads studyPlan and knowledgeTag, so loadData must run before it. A date change
 * to a future day is written into the plan at once, and the save button only checks the picked
 * date and closes the page.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.logic.knowledge.StudyPlan;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;

public class StudyPlanFragment extends Fragment {

	private EBookSystemLogic eBookSystemLogic = null;
	private StudyPlan studyPlan = null;
	/**
	 * This key selects the plan entries for the current subject and collection; it is set in
	 * loadData and used by every StudyPlan call here.
	 */
	private String knowledgeTag = "";
	private TextView workPerDayText = null;
	private DatePicker datePicker = null;
	private TextView savePlanBtn = null;
	private Date finishDateInPlan = null;
	
	private static final String TAG = "StudyPlanFragment";
	private final String TAG_CH = "制定计划页";
	
	public StudyPlanFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.study_plan_fragment, container, false);
		loadData();
		initViews(rootView);
		return rootView;
	}

	private boolean loadData() {
		// get logic class
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		if(theEBookSystemLogic == null) { 
			return false;
		}
		
		// get study plan
		studyPlan = theEBookSystemLogic.getStudyPlan(getActivity());
		
		// get knowledge tag
		String curKnowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(getActivity());
		String curKnowledgeCollectionId = theEBookSystemLogic.getCurLearnKnowledgeCollectionId(getActivity());
		knowledgeTag = studyPlan.getTag(curKnowledgeSubjectId, curKnowledgeCollectionId);
		
		// finish date already stored in the plan, if any
		finishDateInPlan = studyPlan.getFinishDate(knowledgeTag);
		
		// update knowledge num info of study plan
		if(curKnowledgeCollectionId != null && (!curKnowledgeCollectionId.equals(""))) { 
			KnowledgeCollection curKnowledgeCollection = 
					theEBookSystemLogic.getKnowledgeCollectionById(getActivity(), curKnowledgeSubjectId, 
							curKnowledgeCollectionId);
			if(curKnowledgeCollection != null) { 
				studyPlan.setKnowledgeNum(knowledgeTag, curKnowledgeCollection.getKnowledgeCount());
			}
		}		 
		return true;
	}
	
	private void initViews(View rootView) {
		if(rootView == null) { 
			return;
		}
		
		 TextView backText = (TextView)rootView.findViewById(R.id.common_back_text);
		 backText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		 });
		 
		 workPerDayText = (TextView)rootView.findViewById(R.id.work_per_day_text);
		 int workPerDay = studyPlan.getTaskCountPerDay(knowledgeTag);
		 // Only a positive per-day count is shown; otherwise the text keeps its layout default.
		 if(workPerDay > 0) { 
			 workPerDayText.setText(String.valueOf(workPerDay));
		 }
		
		 datePicker = (DatePicker)rootView.findViewById(R.id.plan_choose_datepicker);
		 // With no stored finish date, the picker starts at today.
		 Calendar c = Calendar.getInstance();
		 if(finishDateInPlan != null) { 
			 c.setTime(finishDateInPlan);
		 }
		 int year = c.get(Calendar.YEAR);
		 int month = c.get(Calendar.MONTH);
		 int day = c.get(Calendar.DAY_OF_MONTH);
		 datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				updateOnDateChange(year, monthOfYear, dayOfMonth);
			}
		});
		
		savePlanBtn = (TextView)rootView.findViewById(R.id.save_plan_btn);
		savePlanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trySavePlan();
			}
		});
	}
	
	private void updateOnDateChange(int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		long currTime = c.getTimeInMillis();
		// set keeps the current time of day, so picking today gives a time equal to now and is
		// rejected; only tomorrow or a later day passes.
		c.set(year, monthOfYear, dayOfMonth);
		long selectedTime = c.getTimeInMillis();
		
		if(selectedTime > currTime) { 
			// The picker's month is zero-based but the plan takes a one-based month, so a January
			// pick (0) is stored as 1.
			studyPlan.setFinishDate(knowledgeTag, year, monthOfYear + 1, dayOfMonth);
			int workPerDay = studyPlan.getTaskCountPerDay(knowledgeTag);
			workPerDayText.setText(String.valueOf(workPerDay));
		}
	}
	
	/**
	 * Nothing is written here, because each valid date change has already been stored by
	 * updateOnDateChange; this only checks the picked date again and closes.
	 */
	private void trySavePlan() {
		 Calendar c = Calendar.getInstance();
		 long currTime = c.getTimeInMillis();
		 
		 int year = datePicker.getYear();
		 int month = datePicker.getMonth();
		 int day = datePicker.getDayOfMonth();
		 c.set(year, month, day);
		 long selectedTime = c.getTimeInMillis();
		 
		 // wrong input
		 if(selectedTime <= currTime) { 
			 Toast.makeText(getActivity(), "计划时间不能在今天之前", Toast.LENGTH_SHORT).show();
		 } else {
			 Toast.makeText(getActivity(), "计划设置成功", Toast.LENGTH_SHORT).show();
			 getActivity().finish();
		 }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the page to Umeng analytics under its Chinese name.
		MobclickAgent.onPageStart(TAG_CH);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH);
	}
	
	@Override
	public void onStop() {
		if(eBookSystemLogic != null) {
			// Releases the logic instance that was taken lazily in getEBookSystemLogic.
			eBookSystemLogic.releaseInstance(getActivity());
		}
		super.onStop();
	}

	private EBookSystemLogic getEBookSystemLogic() {
		if(eBookSystemLogic == null) { 
			eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
		}
		return eBookSystemLogic;
	}
}
