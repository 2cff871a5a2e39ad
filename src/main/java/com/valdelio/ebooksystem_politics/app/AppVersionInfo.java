/*
 * Holds the result of a version check, which Gson fills from JSON keys that match the field names.
 * All five values are kept as strings.
 */
package com.valdelio.ebooksystem_politics.app;

public class AppVersionInfo {
	/**
	 * The "-1" default survives a JSON reply without errorCode, because Gson creates the object
	 * through the no-arg constructor, which runs field initializers.
	 */
	private String errorCode = "-1";
	private String errorMsg;
	private String versionNum;
	private String versionName;
	private String versionDes;
	public void setErrorCode(String error_code)
	{
		errorCode=error_code;
	}
	
	public String GetErrorCode()
	{
		return errorCode;
	}
	
	public void setErrorMsg(String errorMsg)
	{
		this.errorMsg=errorMsg;
	}
	public String getErrorMsg()
	{
		return errorMsg;
	}
	
	public void setVersionNum(String versionNum)
	{
		this.versionNum=versionNum;
	}
	public String getVersionNum()
	{
		return versionNum;
	}
	
	public void setVersionName(String versionName)
	{
		this.versionName=versionName;
	}
	public String getVersionName()
	{
		return versionName;
	}
	public void setVersionDes(String versionDes)
	{
		this.versionDes=versionDes;
	}
	public String getVersionDes()
	{
		return versionDes;
	}
}
