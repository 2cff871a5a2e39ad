/*
 * Holds one user's login fields and account panel fields under Gson snake_case keys. Every field
 * starts empty rather than null, and the remaining score is kept as a string.
 */
package com.valdelio.ebooksystem_politics.logic.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 登录的表单信息
 * <p>
 * 这个字段即有登录的表单 也有 登陆之后用户面板的信息内容
 *
 */
public class UserInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@SerializedName("user_name")
	public String username = "";
	
	@SerializedName("nick_name")
	public String nickname = "";
	
	@SerializedName("pwd")
	public String password = "";

	@SerializedName("email")
	public String email = "";
	
	@SerializedName("surplus_score")
	public String balance = "";
}
