package com.yixia.camera.util;

/**
 * Replacement for the string helper of an outside camera library that no registry serves.
 */
public class StringUtils {
	public static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}
}
