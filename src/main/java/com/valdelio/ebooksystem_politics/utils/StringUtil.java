/*
 * String helpers. trim strips one occurrence of a given string from each end. The two find methods
 * return the start or end index of the n-th (zero-based) literal occurrence of a substring.
 */
package com.valdelio.ebooksystem_politics.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * 去掉strToTrim在originStr中头或者尾部出现的次数
	 * 
	 * @param originStr
	 * @param strToTrim
	 * @return
	 */
	public static String trim(String originStr, String strToTrim) {
		// A null or empty strToTrim, or a null originStr, returns originStr unchanged. For
		// example, trim("--a--", "--") gives "a". If originStr is just strToTrim, startIndex
		// equals the length and the string comes back unchanged.
		if (strToTrim != null && !strToTrim.equals("") && originStr != null) {
			int startIndex = 0;
			if (originStr.startsWith(strToTrim)) {
				startIndex = strToTrim.length();
			}
			int endIndex = originStr.length();
			if (originStr.endsWith(strToTrim)) {
				endIndex = originStr.length() - strToTrim.length();
			}

			if (startIndex >= 0 && startIndex < originStr.length()
					&& endIndex >= 0 && endIndex <= originStr.length()) {
				originStr = originStr.substring(startIndex, endIndex);
			}
		}
		return originStr;
	}

	public static int findStartIndex(String sourceStr, String subStr,
			int occendTime) {
		if (sourceStr == null || sourceStr.equals("") || subStr == null
				|| subStr.equals("") || occendTime < 0) {
			return -1;
		}

		int startIndex = -1;
		// Pattern.quote makes subStr match literally, so characters such as '.' are not read as
		// regex syntax. For example, occurrence 1 of "ab" in "xabab" starts at 3.
		Pattern pattern = Pattern.compile(Pattern.quote(subStr));
		Matcher matcher = pattern.matcher(sourceStr);

		int times = 0;
		// Matches do not overlap. Fewer than occendTime+1 matches leaves the result at -1.
		while (matcher.find()) {
			if (times == occendTime) {
				startIndex = matcher.start();
				break;
			}
			times++;
		}
		return startIndex;
	}

	/**
	 * find the occurrence number occendTime (zero-based) of a given string,
	 * and return the index at the end of that occurrence.
	 * 
	 * @param sourceStr
	 * @param subStr
	 * @return
	 */
	public static int findEndIndex(String sourceStr, String subStr,
			int occendTime) {
		if (sourceStr == null || sourceStr.equals("") || subStr == null
				|| subStr.equals("") || occendTime < 0) {
			return -1;
		}

		int endIndex = -1;
		// This uses the same literal, non-overlapping search, but returns the index just past the
		// match. For example, occurrence 1 of "ab" in "xabab" ends at 5.
		Pattern pattern = Pattern.compile(Pattern.quote(subStr));
		Matcher matcher = pattern.matcher(sourceStr);

		int times = 0;
		while (matcher.find()) {
			if (times == occendTime) {
				endIndex = matcher.end();
				break;
			}
			times++;
		}
		return endIndex;
	}

}
