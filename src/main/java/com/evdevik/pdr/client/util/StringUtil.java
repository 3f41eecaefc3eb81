/*
 * Delegates emptiness checks to commons-lang3 StringUtils, where null and "" both count as empty.
 */
package com.evdevik.pdr.client.util;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return StringUtils.isEmpty(str);
	}

	public static boolean isNotEmpty(String str) {
		return StringUtils.isNotEmpty(str);
	}

}
