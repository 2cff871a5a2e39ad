/*
 * Holds a recharge form's user name, card id and recharge type under Gson snake_case keys. The
 * recharge type starts as "1".
 */
package com.valdelio.ebooksystem_politics.logic.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 充值的表单信息
 *
 */
public class ChargeInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@SerializedName("user_name")
	public String username = "";
	
	@SerializedName("card_id")
	public String cardId = "";
	
	@SerializedName("recharge_type")
	public String rechargeType = "1";
}
