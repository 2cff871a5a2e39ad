package com.valdelio.ebooksystem_politics.ui.english.exercise;

/**
 * 英语单词练习页：单词列表、玩词频道、学习方式及练习结果页都从这里进入练习，
 * 答题界面与EnglishWordExerciseDetailActivity是同一个
 */
public class EnglishWordExerciseActivity extends EnglishWordExerciseDetailActivity {
}
