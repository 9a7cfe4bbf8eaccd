/*
 * Adds Wi-Fi connection settings to the DriverConfig fields: a network name, a port name, a
 * password string, an IP string and two integer ports. Each one is a plain property whose value is
 * never checked here.
 */
package cn.com.teltavio.core.model;

public class WifiDriverConfig extends DriverConfig{
	
	private String wifiName;//wifi名称
	private String comWifiPortName;
	private String comWifipwd;
	private String comWifiIp;
	/**
	 * Both ports stay 0 until they are set.
	 */
	private int port1;
	private int port2;
	public String getWifiName() {
		return wifiName;
	}
	public void setWifiName(String wifiName) {
		this.wifiName = wifiName;
	}
	public String getComWifiPortName() {
		return comWifiPortName;
	}
	public void setComWifiPortName(String comWifiPortName) {
		this.comWifiPortName = comWifiPortName;
	}
	public String getComWifipwd() {
		return comWifipwd;
	}
	public void setComWifipwd(String comWifipwd) {
		this.comWifipwd = comWifipwd;
	}
	public String getComWifiIp() {
		return comWifiIp;
	}
	public void setComWifiIp(String comWifiIp) {
		this.comWifiIp = comWifiIp;
	}
	public int getPort1() {
		return port1;
	}
	public void setPort1(int port1) {
		this.port1 = port1;
	}
	public int getPort2() {
		return port2;
	}
	public void setPort2(int port2) {
		this.port2 = port2;
	}
	
}
