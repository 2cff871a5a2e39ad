package com.valdelio.ebooksystem_politics.update;

/**
 * Receives the check result when no update dialog is shown. Status is an UpdateStatus value.
 */
public interface UpdateListener {
	
	/**
	 * 返回检查更新结果
	 * @param status
	 * @param response
	 */
	void onUpdateReturned(int status,UpdateResponse response);
}
