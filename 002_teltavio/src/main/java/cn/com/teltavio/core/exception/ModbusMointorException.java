/*
 * Checked exception that carries a numeric code, so callers can branch on getCode; CanPeakTest
 * expects 100 from an unconfigured CanDriverAdapter3.
 */
package cn.com.teltavio.core.exception;

/**
 * 监控异常，code 表示错误类别（100 参数异常，101 未连接，102 导出路径为空，201/202 发送失败，1000-1002 连接失败）
 */
public class ModbusMointorException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public ModbusMointorException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
