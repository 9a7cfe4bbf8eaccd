package cn.com.teltavio.core.util;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * null、空串或只含空白时为 true
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * 右补 pad 至 len 个字符，超长不截断；null 视为空串
	 */
	public static String rpad(String s, String pad, int len) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < len) {
			sb.append(pad);
		}
		return sb.toString();
	}
}
