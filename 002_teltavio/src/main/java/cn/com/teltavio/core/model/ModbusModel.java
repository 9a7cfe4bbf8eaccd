/*
 * Describes one request to a device and its reply: target address and register count, function and
 * slave bytes, outgoing data, timing for cyclic resends, send result, raw and returned reply
 * bytes, and a linked DataNode. The static constants give function codes and mode values. Several
 * of them share a number: READ and SYNC are both 0, MODBUS_READ_FUNC and TI_READ_FUNC are both 3,
 * MODBUS_WRITE_MUTILE_FUNC and TI_WRITE_FUNC are both 0x10, and SLAVE equals OLD_READ_RECORD_INFO
 * at 0x6E. A value alone therefore does not tell which set it came from. Every instance method is
 * a plain accessor.
 */
package cn.com.teltavio.core.model;

import java.io.Serializable;

public class ModbusModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Declared as byte, like MODBUS_WRITE_SINGLE_FUNC and MODBUS_WRITE_MUTILE_FUNC, so these pass
	 * straight to setSlave and setFunc. The int function constants below need a (byte) cast there,
	 * which keeps their values because all of them are below 0x80.
	 */
	public static final byte SLAVE = 0x6E;
	public static final byte MODBUS_WRITE_SINGLE_FUNC = 0x6;
	public static final byte MODBUS_WRITE_MUTILE_FUNC = 0x10;
	public static final int MODBUS_READ_FUNC = 3;
	public static final int FIRMWARE_WRITE = 5;
	public static final int FIRMWARE_READ = 4;
	public static final int WRITE = 1;
	public static final int READ = 0;
	public static final int BUTTONSEND = 2;
	public static final int DEBUGSEND = 6;
	public static final int SYNC = 0;
	public static final int ASYNC = 1;
	
	public static final int TI_READ_FUNC = 3;  
	public static final int TI_WRITE_FUNC = 0x10;  
	public static final int TI_READ_WRITE_FUNC = 0x13;  
	
	public static final int CAN_BEFORE_READ_FUNC = 0x14;  //表端首次读取参数
	
	public static final int CAN_BEFORE_WRITE_FUNC = 0x15;  //表端首次写入参数
	
	public static final int CAN_INTO_PARAM_FUNC = 0x16;  //进入参数模式
    
    public static final int CAN_EXIT_PARAM_FUNC = 0x17;  //退出参数模式
	
	public static final int CAN_READ_PARAM_FUNC = 0x18;  //读取参数
	
	public static final int CAN_WRITE_PARAM_FUNC = 0x19;  //写入参数
	
	/**
	 * The CAN codes are hex, so after 0x19 (25) this one is 0x20 (32); 0x1A to 0x1F do not appear
	 * in this list.
	 */
	public static final int CAN_BREATHING_FUNC = 0x20;  //CAN设备呼吸功能
	
	public static final int CAN_TIMING_FUNC = 0x21;  //CAN校时功能
	
	public static final int CAN_READ_EVENT_FUNC = 0x22;  //CAN读取事件功能
	
	/**
	 * These two sit at 0x6D and 0x6E, apart from the 0x14 to 0x26 range used by the other extended
	 * codes.
	 */
	public static final int OLD_READ_RECORD_COUNT = 0x6d;  //定制读取记录条数
	
	public static final int OLD_READ_RECORD_INFO = 0x6e;  //定制读取记录详细信息
	
	public static final int SPECIAL_AUTO_UPLOAD = 0x23; //定制自动上传模式
	
	public static final int STAY_IN_BOOT_FUNC = 0x24;  //终端停留在boot升级
	
	public static final int CAN_FORE_INTO_PARAM_FUNC = 0x25;  //强制直接进入参数模式
	
	public static final int CAN_UDS_FUNC = 0x26;  //UDS传输
	
	
	
	private int id;
	
	//升级表间文件
	private int loadingSection = 0;
	
	private String idInfo;
	
	private int addr;
	
	private int num;
	
	/**
	 * 0, 1 and 2 here are the values of READ, WRITE and BUTTONSEND.
	 */
	private int direct; //0:read  1:write 2:buttonsend
	
	/**
	 * data, retData and srcRetData hold whatever array the setter receives, and the getters return
	 * those same arrays.
	 */
	private byte[] data;
	
	private int type;   // 1:同步，2:异步
	
	private long time;
	
	/**
	 * 异步 循环时间
	 */
	private int cycleTime;
	
	/**
	 * 异步 下一个循环时间
	 */
	private long nextTime;
	
	private int result; // 1:发送成功，0:发送失败
	
	private byte[] retData;
	
	private int cmdType; // DataNode中的data,用于终端编号等
	
	private int CRC;
	
	private int finishMark;  // APP和BOOT的标志 =1时为APP，=2时为boot
	
	private int rowsCount = 0;
	
	private int autoUpdate = 0; //是否为自动升级所用，1:是，0:不是
	private int startSubIndex = 0;
	/**
	 * 0 and 1 here are the values of SYNC and ASYNC.
	 */
	private int syncMode = 0; //0:同步， 1：异步
	
	
	/**
	 * Defaults to -1, unlike the other int fields, which start at 0.
	 */
	private int object  = -1;
	
	private int deviceType;
	
	private byte[] srcRetData;
	
	private DataNode node;
	
	private byte func;
	
	private byte slave;
	
	private int sendId;
	
	private int retId;
	
	private int pos;  //位置
	
	private int retlen;
	
	
	
	
	public int getObject() {
		return object;
	}

	public void setObject(int object) {
		this.object = object;
	}

	public int getStartSubIndex() {
		return startSubIndex;
	}

	public void setStartSubIndex(int startSubIndex) {
		this.startSubIndex = startSubIndex;
	}
	
	public int getRowsCount() {
		return rowsCount;
	}

	public void setRowsCount(int rowsCount) {
		this.rowsCount = rowsCount;
	}

	public int getFinishMark() {
		return finishMark;
	}

	public void setFinishMark(int finishMark) {
		this.finishMark = finishMark;
	}
	
	public int getCRC() {
		return CRC;
	}

	public void setCRC(int cRC) {
		CRC = cRC;
	}

	public int getId() {
		return id;
	}
	
	public int getCmdType() {
		return cmdType;
	}

	public void setCmdType(int cmdType) {
		this.cmdType = cmdType;
	}
	

	public void setId(int id) {
		this.id = id;
	}

	public int getAddr() {
		return addr;
	}

	public void setAddr(int addr) {
		this.addr = addr;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getDirect() {
		return direct;
	}

	public void setDirect(int direct) {
		this.direct = direct;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public byte[] getRetData() {
		return retData;
	}

	public void setRetData(byte[] retData) {
		this.retData = retData;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCycleTime() {
		return cycleTime;
	}

	public void setCycleTime(int cycleTime) {
		this.cycleTime = cycleTime;
	}

	public long getNextTime() {
		return nextTime;
	}

	public void setNextTime(long nextTime) {
		this.nextTime = nextTime;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}
	
	public DataNode getNode() {
		return node;
	}

	public void setNode(DataNode node) {
		this.node = node;
	}

	public byte getFunc() {
		return func;
	}

	public void setFunc(byte func) {
		this.func = func;
	}

	public byte getSlave() {
		return slave;
	}

	public void setSlave(byte slave) {
		this.slave = slave;
	}
	
	

	public byte[] getSrcRetData() {
		return srcRetData;
	}

	public void setSrcRetData(byte[] srcRetData) {
		this.srcRetData = srcRetData;
	}

	public String getIdInfo() {
		return idInfo;
	}

	public void setIdInfo(String idInfo) {
		this.idInfo = idInfo;
	}

	public int getLoadingSection() {
		return loadingSection;
	}

	public void setLoadingSection(int loadingSection) {
		this.loadingSection = loadingSection;
	}

	public int getAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(int autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public int getSyncMode() {
		return syncMode;
	}

	public void setSyncMode(int syncMode) {
		this.syncMode = syncMode;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getSendId() {
		return sendId;
	}

	public void setSendId(int sendId) {
		this.sendId = sendId;
	}

	public int getRetId() {
		return retId;
	}

	public void setRetId(int retId) {
		this.retId = retId;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getRetlen() {
		return retlen;
	}

	public void setRetlen(int retlen) {
		this.retlen = retlen;
	}

	
	
}
