/*
 * Holds the event type codes shared by publishers and listeners, plus the calls that register
 * listeners and broadcast a ModbusEvent. The codes are plain ints: single and low double digits
 * cover receive, send, load, scan and firmware, and 100 to 109 cover driver, export and protocol
 * state.
 */
package cn.com.teltavio.core.service;

import cn.com.teltavio.core.model.ModbusEvent;

public interface ModbusEventBus {
	public final int REVICE=1;
	public final int SEND=2;
	public final int LOADFILE=3;
	public final int LOADTEMPLATE=4;
	public final int DEVICE_SCAN_FINISH=5;
	public final int DEVICE_REVICE=21;
	public final int DEVICE_SEND=22;
	public final int REVICE_CYCLE_OVER=10;
	
	public final int DRIVER_LOAD=100;
	public final int DRIVER_CLOSE=101;
	public final int DRIVER_CONNECT=102;
	public final int DRIVER_DISCONNECT=103;
	public final int DRIVER_CONNECT_ERROR=104;
	
	public final int EXPORTDATA_START=105;
	public final int EXPORTDATA_STOP=106;
	public final int EXPORTDATA_FILE_ERROR=107;
	
	/**
	 * Interface fields are implicitly public static final, so these two are constants even without
	 * modifiers.
	 */
	int PROTOCOL_MODBUS=108;
	int PROTOCOL_OTHER=109;
	 
	public final int FIRMWARE_READ=11;
	public final int FIRMWARE_WRITE=12;
	
	void addModbusListener(ModbusEventListener l);
	void removeModbusListener(ModbusEventListener l);
	void fireEvent(ModbusEvent event);
}
