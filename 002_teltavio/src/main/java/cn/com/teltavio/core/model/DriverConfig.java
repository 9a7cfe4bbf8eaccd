/*
 * Flat settings for a device driver. It holds serial values (baud, data bits, stop bit, check,
 * port name), CAN values (device and CAN index, device type, acceptance code and mask, two timing
 * values, mode, filter, CAN baud) and a TCP host and port. Only timeout (3000), reserved (0) and
 * tcpPort (-1) have declared starting values; the rest start at 0 or null.
 */
package cn.com.teltavio.core.model;

public class DriverConfig {
	private int baud;
	private int bits;
	private int stopbit;
	private int check;
	/**
	 * 3000 applies until setTimeout is called, and the unit is not stated here.
	 */
	private int timeout = 3000;
	private String portName; 
	private int devIndex;
	private int canIndex;
	private int devType;
	private int accCode;
	private int accMask;
	private int timing0;
	private int timing1;
	private int mode;
	private int filter;
	private int reserved = 0;
	/**
	 * Kept separate from baud, so serial and CAN rates can be set on the same object without
	 * overwriting each other.
	 */
	private int baudCan;
	
	private String IP;
	/**
	 * Stays -1 until setTcpPort is called, so a port of 0 can be told apart from an unset one.
	 */
	private int tcpPort=-1;
	/**
	 * @return the IP
	 */
	public String getIP() {
		return IP;
	}
	/**
	 * @param iP the IP to set
	 */
	public void setIP(String iP) {
		// The parameter iP and the field IP differ only in case, so this assignment writes the
		// field without needing this.
		IP = iP;
	}
	/**
	 * @return the tcpPort
	 */
	public int getTcpPort() {
		return tcpPort;
	}
	/**
	 * @param tcpPort the tcpPort to set
	 */
	public void setTcpPort(int tcpPort) {
		this.tcpPort = tcpPort;
	}

	public int getBaud() {
		return baud;
	}

	public void setBaud(int baud) {
		this.baud = baud;
	}

	public int getBits() {
		return bits;
	}

	public void setBits(int bits) {
		this.bits = bits;
	}

	public int getStopbit() {
		return stopbit;
	}

	public void setStopbit(int stopbit) {
		this.stopbit = stopbit;
	}

	public int getCheck() {
		return check;
	}

	public void setCheck(int check) {
		this.check = check;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public int getDevIndex() {
		return devIndex;
	}

	public void setDevIndex(int devIndex) {
		this.devIndex = devIndex;
	}

	public int getCanIndex() {
		return canIndex;
	}

	public void setCanIndex(int canIndex) {
		this.canIndex = canIndex;
	}

	public int getDevType() {
		return devType;
	}

	public void setDevType(int devType) {
		this.devType = devType;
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

	public int getBaudCan() {
		return baudCan;
	}

	public void setBaudCan(int baudCan) {
		this.baudCan = baudCan;
	}
	
}
