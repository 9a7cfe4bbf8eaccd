/*
 * Integer error codes paired with Chinese user-facing messages. Codes 100 to 102 cover missing
 * port settings, a device that is not connected and missing export settings, and 201 and 202 cover
 * driver write failures and connection timeouts. Each code has an _INFO string with the same stem.
 */
package cn.com.teltavio.core.exception;

public interface ExceptionConst {
	//配置参数异常
	public static final int CONFIG_PORT_EXCEPTION = 100;
	//连接状态异常
	public static final int CONNECT_ISNOTREADY_EXCEPTION = 101;
	//导出配置异常
	public static final int CONFIG_EXPROT_EXCEPTION = 102;
	//驱动层写异常
	public static final int DRIVER_WRITE_EXCEPITON = 201;
	//驱动层连接超时异常
	public static final int DRIVER_CONNECT_TIMEOUT_EXCEPITON = 202;

	//配置参数异常
	public static final String CONFIG_PORT_EXCEPTION_INFO = "设备配置参数异常，请先配置设备参数";
	//连接状态异常
	public static final String CONNECT_ISNOTREADY_EXCEPTION_INFO = "设备连接异常，请先连接设备";
	//导出配置异常
	public static final String CONFIG_EXPROT_EXCEPTION_INFO = "导出配置异常，请先配置导出信息";
	//驱动层写异常
	public static final String DRIVER_WRITE_EXCEPITON_INFO = "设备写数据异常";
	//驱动层连接超时异常
	public static final String DRIVER_CONNECT_TIMEOUT_EXCEPITON_INFO = "设备连接超时";


	/**
	 * The four calibration failure messages and the success message have no numeric code of their
	 * own.
	 */
	public static final String CALIBRATION_STATUS_EXCEPTION_INFO1 = "校正设置状态异常，请检查";
	public static final String CALIBRATION_STATUS_EXCEPTION_INFO2 = "校正读采样异常，请检查";
	public static final String CALIBRATION_STATUS_EXCEPTION_INFO3 = "校正设置采样异常，请检查";
	public static final String CALIBRATION_STATUS_EXCEPTION_INFO4 = "校正退出设置状态异常，请检查";
	public static final String CALIBRATION_STATUS = "校正成功";
	
	
}
