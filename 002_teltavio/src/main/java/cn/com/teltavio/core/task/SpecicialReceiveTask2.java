/*
 * Works like the plain receive task, but each model taken from the queue first goes through a new
 * protocol object from createProtocol, whose freshReturnData gets the model together with a list
 * kept by this task, before onChange is called.
 */
package cn.com.teltavio.core.task;

import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.ModbusDevice;
import cn.com.teltavio.core.util.MyQueue;
import cn.com.teltavio.protocol.Protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 接收任务2.
 * 
 */
public class SpecicialReceiveTask2 implements Runnable {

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
	public SpecicialReceiveTask2(MyQueue<ModbusModel> queue, ModbusDevice modbusController) {
		super();
		this.queue = queue;
		this.modbusController = modbusController;
	}

	/**
	 * The same list is passed on every pass, so anything freshReturnData leaves in it carries over
	 * to later models.
	 */
	List list=new ArrayList();
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		if (isRun) {
			ModbusModel model = queue.get();
			if (model != null) {
				Protocol protocol=modbusController.createProtocol();
				//回收数据
				protocol.freshReturnData(model, list);
			}
			// Only onChange is guarded here: its exceptions are printed, while one from
			// createProtocol or freshReturnData leaves run.
			try {
				if (model != null && modbusController != null) {
					modbusController.onChange(model);
				}
			}catch(Exception e){
				e.printStackTrace();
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
