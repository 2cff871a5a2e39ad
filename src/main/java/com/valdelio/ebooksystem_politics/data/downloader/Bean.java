/*
 * Holds one download task's identity, progress, flags, save path and timestamps as a plain mutable
 * record. Equality and hash code depend on guid alone, so two instances with the same guid but a
 * different id or progress compare equal. List lookups such as contains and remove match tasks by
 * this rule.
 */
package com.valdelio.ebooksystem_politics.data.downloader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下载任务实体, 通过FinalDb保存到数据库(字段名即列名); guid相同即视为同一任务
 */
public class Bean {
	/**
	 * Both constructors leave this at 0; only setId changes it.
	 */
	private int id;
	/** 任务唯一标识(下载地址) */
	private String guid;
	private String url;
	/** 标题(数据id) */
	private String title;
	/** 状态, 见Conf.State_* */
	private int state;
	private int percent;
	private long completeSize;
	private int isEnabled;
	private int isFinished;
	private String savePath;
	private long createTime;
	private long startTime;
	private long endTime;

	public Bean() {
	}

	/**
	 * Only this constructor stamps createTime with the current time. The no-argument constructor
	 * leaves it 0 until setCreateTime is called.
	 */
	public Bean(String guid, String url, String title, int state, int percent) {
		this.guid = guid;
		this.url = url;
		this.title = title;
		this.state = state;
		this.percent = percent;
		this.createTime = new Date().getTime();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public long getCompleteSize() {
		return completeSize;
	}

	public void setCompleteSize(long completeSize) {
		this.completeSize = completeSize;
	}

	public int getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(int isEnabled) {
		this.isEnabled = isEnabled;
	}

	public int getIsFinished() {
		return isFinished;
	}

	public void setIsFinished(int isFinished) {
		this.isFinished = isFinished;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/** 创建时间, 格式yyyyMMddHHmmss(用于文件名) */
	public String getCreateTimeStr() {
		// A new formatter is built on each call because SimpleDateFormat keeps mutable state and
		// must not be shared between threads. Output uses the default time zone, and a createTime
		// of 0 formats as the epoch in that zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		return formatter.format(new Date(createTime));
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Bean)) {
			return false;
		}
		Bean other = (Bean) o;
		// Two null guids count as equal, matching hashCode's 0 for null.
		return guid == null ? other.guid == null : guid.equals(other.guid);
	}

	@Override
	public int hashCode() {
		return guid == null ? 0 : guid.hashCode();
	}
}
