/*
 * Checks strings for null or empty, decimal digits only, or hex digits in either case; null and
 * empty strings fail both digit checks.
 */
package cn.torbenia.kits;

/**
 * 字符串校验
 */
public class Validator {

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNumStr(String str) {
		return str != null && str.matches("[0-9]+");
	}

	public static boolean isHexStr(String str) {
		return str != null && str.matches("[0-9a-fA-F]+");
	}
}
