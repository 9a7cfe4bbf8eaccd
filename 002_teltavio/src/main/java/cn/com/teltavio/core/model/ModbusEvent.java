/*
 * Event handed to listeners. CanPeakTest's Bus reads type 22 as a frame put on the bus and type 21
 * as a reply frame shown.
 */
package cn.com.teltavio.core.model;

/**
 * 通知监听器的事件：type 为事件类型，model 为相关的收发数据
 */
public class ModbusEvent {

	private int type;

	private long time;

	private ModbusModel model;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public ModbusModel getModel() {
		return model;
	}

	public void setModel(ModbusModel model) {
		this.model = model;
	}
}
