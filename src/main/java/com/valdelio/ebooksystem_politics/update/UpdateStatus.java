/*
 * Result codes passed to UpdateListener; UpdateAgent sets only YES, NO and SERVER_ERROR.
 */
package com.valdelio.ebooksystem_politics.update;

public class UpdateStatus {

	public static final int YES = 1;

	public static final int NO = 2;
	public static final int NONE_WIFI = 3;
	public static final int TIMEOUT = 4;
	public static final int SERVER_ERROR = 5;

}
