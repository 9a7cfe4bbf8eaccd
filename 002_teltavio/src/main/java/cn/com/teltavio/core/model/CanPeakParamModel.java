/*
 * Mutable holder for CAN adapter settings (device index, protocol, object and baud), all starting
 * at 0. ConfigModel creates one eagerly and returns it from getCanPeakParamModel.
 */
package cn.com.teltavio.core.model;

public class CanPeakParamModel {
	private  int deviceIndex;//设备
	private  int canProtocol;//协议
    private  int object;// 对象 0 USB  1 PCCAN_PCI
	private  int baud;//波特率
	
	public int getDeviceIndex() {
		return deviceIndex;
	}
	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}
	public int getCanProtocol() {
		return canProtocol;
	}
	public void setCanProtocol(int canProtocol) {
		this.canProtocol = canProtocol;
	}
	public int getObject() {
		return object;
	}
	public void setObject(int object) {
		this.object = object;
	}
	public int getBaud() {
		return baud;
	}
	public void setBaud(int baud) {
		this.baud = baud;
	}
	
}
