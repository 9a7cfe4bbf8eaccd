/*
 * One shared java.util.logging Logger named after the base package.
 */
package cn.com.teltavio.core.util;

import java.util.logging.Logger;

/**
 * 公共日志
 */
public class MyLogger {

	public static final Logger logger = Logger.getLogger("cn.com.teltavio");
}
