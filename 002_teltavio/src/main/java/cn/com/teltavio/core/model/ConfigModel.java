/*
 * Mutable, flat settings bag for one device session. It holds the port type with serial, CAN and
 * TCP parameters, a nested CanPeakParamModel, protocol choices, send timing, export and template
 * paths, the logged-in user, and calibration and update options. Defaults are fixed in the
 * declarations, for example slave and updateSlave 110, sleepTime 4000, cycleTime 1, and -1 for
 * several markers. Every typed field is read and written through plain getters and setters that do
 * no validation. A string-keyed map at the end holds extra settings that have no typed field.
 */
package cn.com.teltavio.core.model;

import cn.com.teltavio.protocol.Protocol;

import java.util.HashMap;
import java.util.Map;

public class ConfigModel {

	/**
	 * 串口配置
	 */
	private String configPort;
	
	
	/**
	 * 端口类型：0：串口，1：CAN，2：wifi，3：TCP
	 */
	private int portType;

	/**
	 * 硬件驱动
	 * 0：未知；1：设备1线
	 * 2：设备2线
	 */
	private int devIndex;

	/**
	 * 协议类型
	 * modbus 
	 *     0:自定义
	 *     1:ModbusRTU
	 *     2:ModbusASCII
	 * 采集宝
	 *     0:USB协议
	 *     1:模块协议
	 *     2:新版联机协议
	 * MP2105 
	 *     0:自定义
	 *     1:联机解密协议
	 *     2:联机非解密协议
	 *     3:升级协议
	 *     4:联机解密升级协议
	 *     5:联机非解密升级协议
	 * 0:普通
	 * 1:兼容
	 */
	private int protIndex;

	/**
	 * 发送方式
	 * 1：单次发送
	 * 0：循环发送
	 */
	private int sendType;
	
	/**
	 * 波特率
	 */
	private int baudRate;

	/**
	 * 发送速度
	 */
	private int sendSpeed;

	/**
	 * Stored separately from portType, and neither setter updates the other, so reading one says
	 * nothing about whether the other was changed.
	 */
	private int portValue;

	/**
	 * Separate from protIndex and from the Protocol object in protocol, and nothing in this class
	 * derives any one of them from another.
	 */
	private int protocolType;

	/**
	 * 平台ID
	 */
	private int paltformType;

	/**
	 * 睡眠时间
	 */
	private int sleepTime = 4000;

	/**
	 * 导出文件路径
	 */
	private String exportPath;

	/**
	 * 发送周期时间
	 */
	private int cycleTime = 1;

	/**
	 * 设备地址
	 */
	private int slave = 110;
	
	/**
	 * 升级地址
	 */
	private int updateSlave = 110;

	/**
	 * 已导出次数
	 */
	private int exportTimes;

	/**
	 * 是否记录日志
	 */
	private boolean isSaveLog;

	/**
	 * 采集协议类型
	 */
	private Protocol protocol;

	/**
	 * 当前端口下的协议类型
	 */
	private String[] protTypeValue;

	/**
	 * 当前协议类型的相应报文列表
	 */
	private String[] packages = {"1"};
	
	
	/**
	 * Starts as one element holding 0, matching the one-entry default of packages. The setters
	 * accept arrays of any length, so keeping the two arrays the same length is up to the caller.
	 */
	private int[] packageSlave = new int[1];
	

	/**
	 * 登录用户
	 */
	private UserInfo currentUser;

	/**
	 * 模板文件
	 */
	private String templateFile;

	/**
	 * 模板文件路径
	 */
	private String templatePath;

	/**
	 * 读操作电池组 
	 */
	private int batteryGroup = 0;
	
	/**
	 * Starts at 100, while slave and updateSlave start at 110, and no setter ties these three
	 * values together.
	 */
	private int breathSlave = 100;
	
	/**
	 * 逐帧发送时间
	 */
	private int frameSpeep = 0;

	
	/**
	 * Kept apart from deviceType and from the object field of canPeakParamModel, and it starts at
	 * 0 like the other unset ints.
	 */
	private int canDeviceType;
	/**
	 * 波特率
	 */
	private int canBaud;
	/**
	 * 设备值
	 */
	private String[] canDeviceValue;
	
	/**
	 * 设备号
	 */
	private int canDeviceIndex;
	/**
	 * 验收码
	 */
	private int accCode;
	/**
	 * 屏蔽码
	 */
	private int accMask;
	/**
	 * Timing0
	 */
	private int timing0;
	/**
	 * Timing1
	 */
	private int timing1;
	/**
	 * 工作模式
	 */
	private int mode;
	/**
	 * 过滤方式
	 */
	private int filter;
	/**
	 * 保留参数
	 */
	private int reserved = 0;
	
	/**
	 * CAN协议类型
	 * ZLG协议
	 */
	private int canProtocolType;
	
	/**
	 * 设备类型
	 * 0：MX2232
	 * 1：MP2105
	 */
	private int deviceType;
	
	/**
	 * FLASH、外壳发布程序中默认值,MP2105
	 */
	private int deviceNOFirm = -1;
	
	/**
	 * FLASH、外壳发布程序中默认值,MX2232
	 */
	private int deviceTypeFirm = -1;
	
	/**
	 * 接收一帧数据超时时间
	 */
	private int timeout;
	/**
	 * 重发次数
	 */
	private int reSendTimes;
	
	/**
	 * 自动重新连接设备
	 */
	private boolean reConnect = false;
	
	
	/**
	 * Starts at -1 rather than 0, so a value that was never set can be told apart from an explicit
	 * 0. scan and netId use the same marker.
	 */
	private int updateType = -1;
	
	/**
	 * 扫描长度
	 */
	private int scanLength;
	
	/**
	 * Starts at -1 like updateType, while scanLength has no such marker and starts at 0.
	 */
	private int scan = -1;
	
	
	/**
	 * Stays -1 until setNetId is called.
	 */
	private int netId = -1;

	/**
	 * Starts at 0 with no declared range, and its pairing with calibrationType is not enforced
	 * here.
	 */
	private int calibViewType;

	private int calibrationType;


	/**
	 * Set to 0 explicitly, the same value Java would assign. updateType and updateProtocol are
	 * separate fields.
	 */
	private int updateViewType = 0;

	private int qwicPrivilege = 0;//0  从尾部开始发送ad 1 始从头部开始发送ADV

	/**
	 * The only boolean here that starts true; isSaveLog, reConnect and autoDisconnectMode all
	 * start false.
	 */
	private boolean clearRetval = true;

	private int updateProtocol = 0; //升级协议类型
	
	/**
	 * A plain int that starts at 0, and its accessors sit between the field declarations rather
	 * than with the others.
	 */
	private int readRecord = 0;
	
	/**
	 * Starts false, and reConnect is a separate flag that neither setter changes.
	 */
	private boolean autoDisconnectMode = false;

	public int getReadRecord() {
		return readRecord;
	}

	public void setReadRecord(int readRecord) {
		this.readRecord = readRecord;
	}

	/**
	 * Null until setHost is called, while hostPort and tcpProtocol start at 0.
	 */
	private String host;

	private int hostPort;

	private int tcpProtocol;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getHostPort() {
		return hostPort;
	}

	public void setHostPort(int hostPort) {
		this.hostPort = hostPort;
	}

	public int getTcpProtocol() {
		return tcpProtocol;
	}

	public void setTcpProtocol(int tcpProtocol) {
		this.tcpProtocol = tcpProtocol;
	}

	public int getUpdateProtocol() {
		return updateProtocol;
	}

	public void setUpdateProtocol(int updateProtocol) {
		this.updateProtocol = updateProtocol;
	}

	public int getUpdateViewType() {
		return updateViewType;
	}

	public void setUpdateViewType(int updateViewType) {
		this.updateViewType = updateViewType;
	}

	public boolean isClearRetval() {
		return clearRetval;
	}

	public void setClearRetval(boolean clearRetval) {
		this.clearRetval = clearRetval;
	}

	public int getQwicPrivilege() {
		return qwicPrivilege;
	}

	public void setQwicPrivilege(int qwicPrivilege) {
		this.qwicPrivilege = qwicPrivilege;
	}

	public int getCalibViewType() {
		return calibViewType;
	}

	public void setCalibViewType(int calibViewType) {
		this.calibViewType = calibViewType;
	}

	public int getCalibrationType() {
		return calibrationType;
	}

	public void setCalibrationType(int calibrationType) {
		this.calibrationType = calibrationType;
	}

	public int getNetId() {
		return netId;
	}

	public void setNetId(int netId) {
		this.netId = netId;
	}

	public int getUpdateType() {
		return updateType;
	}

	public void setUpdateType(int updateType) {
		this.updateType = updateType;
	}

	public int getScanLength() {
		return scanLength;
	}

	public void setScanLength(int scanLength) {
		this.scanLength = scanLength;
	}

	public int getScan() {
		return scan;
	}

	public void setScan(int scan) {
		this.scan = scan;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getReSendTimes() {
		return reSendTimes;
	}

	public void setReSendTimes(int reSendTimes) {
		this.reSendTimes = reSendTimes;
	}

	public boolean isReConnect() {
		return reConnect;
	}

	public void setReConnect(boolean reConnect) {
		this.reConnect = reConnect;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getPortType() {
		return portType;
	}

	public void setPortType(int portType) {
		this.portType = portType;
	}

	public int getDevIndex() {
		return devIndex;
	}

	public void setDevIndex(int devIndex) {
		this.devIndex = devIndex;
	}

	public int getProtIndex() {
		return protIndex;
	}

	public void setProtIndex(int protIndex) {
		this.protIndex = protIndex;
	}

	public int getSendType() {
		return sendType;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public int getSendSpeed() {
		return sendSpeed;
	}

	public void setSendSpeed(int sendSpeed) {
		this.sendSpeed = sendSpeed;
	}

	public int getPaltformType() {
		return paltformType;
	}

	public void setPaltformType(int paltformType) {
		this.paltformType = paltformType;
	}

	/**
	 * Returns 4000 until changed, and the unit is not fixed by this class.
	 */
	public int getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(int sleepTime) {
		this.sleepTime = sleepTime;
	}

	public String getExportPath() {
		return exportPath;
	}

	public void setExportPath(String exportPath) {
		this.exportPath = exportPath;
	}

	/**
	 * cycleTime starts at 1, not 0.
	 */
	public int getCycleTime() {
		return cycleTime;
	}

	public void setCycleTime(int cycleTime) {
		this.cycleTime = cycleTime;
	}
	/**
	 * Returns the stored array itself, so writing into it changes this model. The same holds for
	 * getPackages, getPackageSlave and getCanDeviceValue.
	 */
	public String[] getProtTypeValue() {
		return protTypeValue;
	}
	public int getPortValue() {
		return portValue;
	}

	public void setPortValue(int portValue) {
		this.portValue = portValue;
	}
	public void setProtTypeValue(String[] protTypeValue) {
		this.protTypeValue = protTypeValue;
	}
	/**
	 * slave and updateSlave both start at 110 but are stored separately, so setSlave leaves
	 * updateSlave unchanged.
	 */
	public int getSlave() {
		return slave;
	}
	public void setSlave(int slave) {
		this.slave = slave;
	}
	public int getProtocolType() {
		return protocolType;
	}
	public void setProtocolType(int protocolType) {
		this.protocolType = protocolType;
	}
	public Protocol getProtocol() {
		return protocol;
	}
	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}
	/**
	 * Nothing in this class increments the count, so a caller must write the new total through
	 * setExportTimes.
	 */
	public int getExportTimes() {
		return exportTimes;
	}
	public void setExportTimes(int exportTimes) {
		this.exportTimes = exportTimes;
	}
	public boolean isSaveLog() {
		return isSaveLog;
	}
	public void setSaveLog(boolean isSaveLog) {
		this.isSaveLog = isSaveLog;
	}
	public UserInfo getCurrentUser() {
		return currentUser;
	}
	public void setCurrentUser(UserInfo currentUser) {
		this.currentUser = currentUser;
	}
	/**
	 * packages starts as the one-entry array {"1"} and becomes null only if setPackages(null) is
	 * called.
	 */
	public String[] getPackages() {
		return packages;
	}
	public void setPackages(String[] packages) {
		this.packages = packages;
	}
	public int[] getPackageSlave() {
		return packageSlave;
	}
	public void setPackageSlave(int[] packageSlave) {
		this.packageSlave = packageSlave;
	}
	public String getTemplateFile() {
		return templateFile;
	}
	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}
	public String getTemplatePath() {
		return templatePath;
	}
	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}
	public int getBatteryGroup() {
		return batteryGroup;
	}
	public void setBatteryGroup(int batteryGroup) {
		this.batteryGroup = batteryGroup;
	}
	public int getCanBaud() {
		return canBaud;
	}
	public void setCanBaud(int canBaud) {
		this.canBaud = canBaud;
	}
	public int getCanDeviceIndex() {
		return canDeviceIndex;
	}
	public void setCanDeviceIndex(int canDeviceIndex) {
		this.canDeviceIndex = canDeviceIndex;
	}
	public int getAccCode() {
		return accCode;
	}
	public void setAccCode(int accCode) {
		this.accCode = accCode;
	}
	public int getAccMask() {
		return accMask;
	}
	public void setAccMask(int accMask) {
		this.accMask = accMask;
	}
	public int getTiming0() {
		return timing0;
	}
	public void setTiming0(int timing0) {
		this.timing0 = timing0;
	}
	public int getTiming1() {
		return timing1;
	}
	public void setTiming1(int timing1) {
		this.timing1 = timing1;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public int getFilter() {
		return filter;
	}
	public void setFilter(int filter) {
		this.filter = filter;
	}
	public int getReserved() {
		return reserved;
	}
	public void setReserved(int reserved) {
		this.reserved = reserved;
	}
	
	public int getCanProtocolType() {
		return canProtocolType;
	}

	public void setCanProtocolType(int canProtocolType) {
		this.canProtocolType = canProtocolType;
	}

	public String[] getCanDeviceValue() {
		return canDeviceValue;
	}
	public void setCanDeviceValue(String[] canDeviceValue) {
		this.canDeviceValue = canDeviceValue;
	}
	public int getBreathSlave() {
		return breathSlave;
	}
	public void setBreathSlave(int breathSlave) {
		this.breathSlave = breathSlave;
	}
	public String getConfigPort() {
		return configPort;
	}
	public void setConfigPort(String configPort) {
		this.configPort = configPort;
	}
	/**
	 * deviceNOFirm and deviceTypeFirm start at -1, so a firmware default that was never filled in
	 * reads as -1 rather than 0.
	 */
	public int getDeviceNOFirm() {
		return deviceNOFirm;
	}
	public void setDeviceNOFirm(int deviceNOFirm) {
		this.deviceNOFirm = deviceNOFirm;
	}
	public int getDeviceTypeFirm() {
		return deviceTypeFirm;
	}
	public void setDeviceTypeFirm(int deviceTypeFirm) {
		this.deviceTypeFirm = deviceTypeFirm;
	}
	public int getFrameSpeep() {
		return frameSpeep;
	}
	public void setFrameSpeep(int frameSpeep) {
		this.frameSpeep = frameSpeep;
	}
	public int getUpdateSlave() {
		return updateSlave;
	}
	public void setUpdateSlave(int updateSlave) {
		this.updateSlave = updateSlave;
	}
	public int getCanDeviceType() {
		return canDeviceType;
	}
	public void setCanDeviceType(int canDeviceType) {
		this.canDeviceType = canDeviceType;
	}

	/**
	 * Created eagerly, so getCanPeakParamModel returns an object from the start and only
	 * setCanPeakParamModel(null) can make it null.
	 */
	private CanPeakParamModel canPeakParamModel = new CanPeakParamModel();

	public CanPeakParamModel getCanPeakParamModel() {
		return canPeakParamModel;
	}

	public void setCanPeakParamModel(CanPeakParamModel canPeakParamModel) {
		this.canPeakParamModel = canPeakParamModel;
	}

	/**
	 * Holds extra settings that lack a typed field. It is a HashMap, so keys and values may be
	 * null, order is not kept and access is not synchronized.
	 */
	private Map<String,Object> config = new HashMap<>();

	/**
	 * Returns null both for an absent key and for a key stored with null, and the caller must cast
	 * the result to the type it stored.
	 */
	public Object getConfigAttribute(String key){
		return config.get(key);
	}

	/**
	 * Overwrites any earlier value under the same key; for example, setting "k" to 1 and then 2
	 * makes getConfigAttribute("k") return 2.
	 */
	public void setConfigAttribute(String key,Object value){
		config.put(key,value);
	}

	public boolean isAutoDisconnectMode() {
		return autoDisconnectMode;
	}

	public void setAutoDisconnectMode(boolean autoDisconnectMode) {
		this.autoDisconnectMode = autoDisconnectMode;
	}
}
