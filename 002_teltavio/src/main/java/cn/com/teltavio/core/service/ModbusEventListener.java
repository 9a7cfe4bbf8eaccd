/*
 * The four callbacks a listener gets from the bus: a general change, a receipt, a send and a
 * device change.
 */
package cn.com.teltavio.core.service;

import cn.com.teltavio.core.model.ModbusEvent;

public interface ModbusEventListener {
	public void onChange(ModbusEvent  event);
	public void postRevice(ModbusEvent  event);
	public void postSend(ModbusEvent  event);
	public void deviceChange(ModbusEvent  event);
}
