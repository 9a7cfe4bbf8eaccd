/*
 * Carries the state of a firmware upgrade for one device as plain fields. These cover device
 * identity (protocol, type, number), chip and version data, run mode and state, segment counters
 * and addresses, a segment data buffer, the upgrade file path, a progress counter and elapsed
 * time. It extends TemplateModel, so it also carries every template field and inherits its
 * subIndex ordering and its clone. That clone is shallow, so a cloned instance shares the same
 * data array. Apart from addOneProgreessRate, each method only reads or writes one field.
 */
package cn.com.teltavio.core.model;

public class FirmwareModel extends TemplateModel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Declared again here and served by the overriding getId and setId, so calls on a
	 * FirmwareModel read and write this field, not the private id held in TemplateModel.
	 */
	private int id;
	
	private int protocol; 
	
	private int deviceType;
	
	private int deviceNo;

	/**
	 * 芯片类型
	 */
	private int chipType;

	/**
	 * 软件版本
	 */
	private int softVersion;

	/**
	 * BOOT 版本
	 */
	private int bootVersion;
	
	/**
	 * 运行模式
	 */
	private int runMode;

	/**
	 * 运行状态
	 */
	private int runState;

	/**
	 * 当前段号
	 */
	private int currentSegmentNo;
	
	/**
	 * 升级进度
	 */
	private int progreessRate = 0;

	/**
	 * 用户更新命令
	 */
	private int userCommand;

	/**
	 * 升级段总数
	 */
	private int segmentCount;

	/**
	 * 写入段号
	 */
	private int writeSegmentNo;
	
	/**
	 * 写入段起始地址
	 */
	private int startAddr;

	/**
	 * 读取段数据长度
	 */
	private int length;
	
	/**
	 * 读取段数据
	 */
	private int[] data;
	
	/**
	 * 验证文件是否改变
	 */
	private int checked;
	
	/**
	 * 升级文件路径
	 */
	private String updatefile;
	
	/**
	 * 操作耗时
	 */
	private int costTime;
	
	private int proSegment;
	
	
	

	public int getProSegment() {
		return proSegment;
	}

	public void setProSegment(int proSegment) {
		this.proSegment = proSegment;
	}

	public int getChecked() {
		return checked;
	}
	
	public void setChecked(int checked) {
		this.checked = checked;
	}
	
	public String getUpdatefile() {
		return updatefile;
	}

	public void setUpdatefile(String updatefile) {
		this.updatefile = updatefile;
	}

	public int getProgreessRate() {
		return progreessRate;
	}

	public void setProgreessRate(int progreessRate) {
		this.progreessRate = progreessRate;
	}
	
	/**
	 * Adds one per call with no upper bound; setProgreessRate resets it or sets it directly.
	 */
	public void addOneProgreessRate(){
		progreessRate++;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getDeviceNo() {
		return deviceNo;
	}

	public void setDeviceNo(int deviceNo) {
		this.deviceNo = deviceNo;
	}

	public int getChipType() {
		return chipType;
	}

	public void setChipType(int chipType) {
		this.chipType = chipType;
	}

	public int getSoftVersion() {
		return softVersion;
	}

	public void setSoftVersion(int softVersion) {
		this.softVersion = softVersion;
	}

	public int getBootVersion() {
		return bootVersion;
	}

	public void setBootVersion(int bootVersion) {
		this.bootVersion = bootVersion;
	}

	public int getRunMode() {
		return runMode;
	}

	public void setRunMode(int runMode) {
		this.runMode = runMode;
	}

	public int getRunState() {
		return runState;
	}

	public void setRunState(int runState) {
		this.runState = runState;
	}

	public int getCurrentSegmentNo() {
		return currentSegmentNo;
	}

	public void setCurrentSegmentNo(int currentSegmentNo) {
		this.currentSegmentNo = currentSegmentNo;
	}

	public int getUserCommand() {
		return userCommand;
	}

	public void setUserCommand(int userCommand) {
		this.userCommand = userCommand;
	}

	public int getSegmentCount() {
		return segmentCount;
	}

	public void setSegmentCount(int segmentCount) {
		this.segmentCount = segmentCount;
	}

	public int getWriteSegmentNo() {
		return writeSegmentNo;
	}

	public void setWriteSegmentNo(int writeSegmentNo) {
		this.writeSegmentNo = writeSegmentNo;
	}

	public int getStartAddr() {
		return startAddr;
	}

	public void setStartAddr(int startAddr) {
		this.startAddr = startAddr;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int[] getData() {
		return data;
	}

	/**
	 * Stores the caller's array reference, so later changes to that array show up through getData.
	 */
	public void setData(int[] data) {
		this.data = data;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	public int getCostTime() {
		return costTime;
	}

	public void setCostTime(int costTime) {
		this.costTime = costTime;
	}

	
	
}
