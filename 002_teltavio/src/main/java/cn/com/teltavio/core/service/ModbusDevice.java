/*
 * A contract for a runnable device connection that is also its own event bus. It connects,
 * disconnects and reconnects, and sends ModbusModel requests with or without waiting. It can also
 * return a reply synchronously, keep received models in a queue and build the Protocol it uses.
 */
package cn.com.teltavio.core.service;

import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.util.MyQueue;
import cn.com.teltavio.protocol.Protocol;

public interface ModbusDevice extends ModbusEventBus,Runnable {
	public int getIndex();
	public void preSend(ModbusModel model);
	public void postRevice(ModbusModel model);
	public boolean isConnect();
	public void disConnect() throws ModbusMointorException;
	public void connect() throws ModbusMointorException;
	public boolean reConnect();
	MyQueue<ModbusModel> getReviceQueue();
	void send(ModbusModel model,int waittime);
	void sendNoWait(ModbusModel model);
	ModbusModel syncSend(ModbusModel model,int waittime);
	void postSpecialRevice(int devid,byte[] data);
	void onChange(ModbusModel model);
	
	Protocol createProtocol();
}
