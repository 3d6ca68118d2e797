/*
 * Formats whole seconds as minutes and seconds; minutes are not capped, so 3600 gives 60:00.
 */
package com.plugin.video.util;

import java.util.Locale;

public class ConvertToUtils {

	/** 秒数转为 mm:ss，例如 75 为 01:15 */
	public static String getTextTime(int seconds) {
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
