/*
 * Static helpers over the log4j root logger; logData puts a byte array, its type label and the
 * current time on one info line.
 */
package cn.com.teltavio.core.util;

import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class LogUtil {
	public static final LogUtil instance = new LogUtil();
	static Logger log = Logger.getRootLogger();


	private LogUtil() {

	}

	public void log(int level, int code, String message, Throwable exception) {
		
	}

	public static void logInfo(String message) {
		log.info(message);
	}
	public static void logError(Throwable exception) {
		log.info(exception);
	}
	
	
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	public static void logData(byte[] datas, String type) {
		StringBuffer retStr = new StringBuffer(type);
		if (datas != null) {
			for (int data : datas) {

				// Each byte is shown as unsigned uppercase hex without padding, so -1 gives "FF"
				// and 10 gives "A"; the bytes follow the type text directly.
				retStr.append(Integer.toHexString(data & 0xFF).toUpperCase()).append(" ");
			}
		} else {
			retStr.append(" datas =null ");
		}
		retStr.append(" time = ").append(sdf.format(System.currentTimeMillis()));
		logInfo(retStr.toString());
	}
	
}
