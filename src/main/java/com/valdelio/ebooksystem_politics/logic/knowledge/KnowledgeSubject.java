package com.valdelio.ebooksystem_politics.logic.knowledge;

/**
 * 知识科目(如english), 由subject.xml加载
 */
public class KnowledgeSubject {
	/** 科目id(id) */
	public String id = null;
	/** 科目名称(name) */
	public String name = null;
	/** 描述(desc) */
	public String description = null;
	/** 封面图片文件名(coverimg) */
	public String coverImageName = null;
	/** 轮数(iter_num), -1表示未设置 */
	public int phaseNum = -1;

	/**
	 * Every field starts null, and phaseNum starts at -1, until the loader assigns it.
	 */
	public KnowledgeSubject() {
	}
}
