/*
 * Builds a "[class-method-line]" tag for the caller by reading frame 1 of a fresh stack trace,
 * because frame 0 is this method itself.
 */
package com.valdelio.ebooksystem_politics.utils;

public class RunTimeUtil {
	public static String getRunTimeInfo() {
		StringBuffer sb = new StringBuffer();
		
		StackTraceElement[] stacks = (new Throwable()).getStackTrace();
		sb.append("[").append(stacks[1].getClassName());
		sb.append("-").append(stacks[1].getMethodName());
		sb.append("-").append(stacks[1].getLineNumber());
		sb.append("]");
		
		return sb.toString();
	}
}
