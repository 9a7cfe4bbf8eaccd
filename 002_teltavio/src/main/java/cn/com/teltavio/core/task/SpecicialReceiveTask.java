/*
 * Dispatches received Modbus models: each run call takes one model from the queue and hands it to
 * the device's onChange, or, when stopped, only sleeps 200 ms.
 */
package cn.com.teltavio.core.task;

import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.ModbusDevice;
import cn.com.teltavio.core.util.MyQueue;

/**
 * 
 * 接收任务.
 * 
 */
public class SpecicialReceiveTask implements Runnable {

	/**
	 * 线程数据
	 */
	private MyQueue<ModbusModel> queue;

	/**
	 * 是否运行
	 */
	private boolean isRun = true;

	/**
	 * modbus控制器
	 */
	private ModbusDevice modbusController;

	/**
	 * 接收任务
	 * 
	 * @param queue
	 * @param modbusController
	 */
	public SpecicialReceiveTask(MyQueue<ModbusModel> queue, ModbusDevice modbusController) {
		super();
		this.queue = queue;
		this.modbusController = modbusController;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		if (isRun) {
			ModbusModel model = queue.get();
			// A null model or a missing controller makes this pass a no-op, and it returns without
			// any pause.
			if (model != null && modbusController != null) {
				modbusController.onChange(model);
			}
		} else {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	

	public boolean isRun() {
		return isRun;
	}

	public void setRun(boolean isRun) {
		this.isRun = isRun;
	} 
	
	/**
	 * 停止
	 */
	public void stop() {
		this.isRun = false;
	}
}
