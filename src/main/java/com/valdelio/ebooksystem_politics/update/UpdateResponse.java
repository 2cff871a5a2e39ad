/*
 * Holds one server version record: code, name, description and download URL, all as strings. It is
 * Serializable so it can be passed as an intent extra to the update screen.
 */
package com.valdelio.ebooksystem_politics.update;

import java.io.Serializable;

public class UpdateResponse implements Serializable {

	private static final long serialVersionUID = -9038614604722832068L;
	private String versionCode = "";
	private String versionName = "";
	private String versionDesc = "";
	private String versionURL = "";
	
	public UpdateResponse(String v_code,String v_name,String v_desc,String v_url){
		this.versionCode = v_code;
		this.versionName = v_name;
		this.versionDesc = v_desc;
		this.versionURL=v_url;
	}
	
	public String getVersionCode(){
		return this.versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getVersionDesc() {
		return versionDesc;
	}

	public String getVersionURL() {
		return versionURL;
	}
	
	
}
