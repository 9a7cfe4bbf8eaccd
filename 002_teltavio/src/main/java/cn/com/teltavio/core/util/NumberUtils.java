/*
 * Trims before parsing, so " 2.5 " gives 2.5, while "abc" gives null.
 */
package cn.com.teltavio.core.util;

/**
 * 数字解析工具
 */
public class NumberUtils {

	/**
	 * 空白或非数字文本返回 null
	 */
	public static Double parseDouble(String s) {
		if (StringUtils.isBlank(s)) {
			return null;
		}
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
