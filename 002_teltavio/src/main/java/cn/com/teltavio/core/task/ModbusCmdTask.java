/*
 * Sends queued Modbus commands one at a time: each run call takes one model from the shared queue,
 * sends it through the device controller with the configured resend count, then sleeps to pace
 * sending.
 */
package cn.com.teltavio.core.task;

import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.ModbusDeviceController;
import cn.com.teltavio.core.util.MyQueue;

/**
 * 
 * 执行命令任务
 *
 */
public class ModbusCmdTask implements Runnable{
	
	private MyQueue<ModbusModel> queue;
	
	private int delay=0;
	
	private boolean isRun=true;

	public ModbusCmdTask(MyQueue<ModbusModel> queue,int delay){
		super();
		this.queue=queue;
		this.delay=delay;
	}
	
	@Override
	public void run() {
		int dtime = ConfigurationController.getInstance().getConfiguration().getSendSpeed();
		int reSendTimes=ConfigurationController.getInstance().getConfiguration().getReSendTimes();
		if(reSendTimes<0)reSendTimes=0;
		
		// While stopped or loading firmware, nothing is taken from the queue and the pause drops
		// to 100 ms.
		if (!isRun || ModbusDeviceController.getInstance().isFirmwareLoadMode()) {
			dtime=100;
		}else{

			try {
				ModbusModel m=queue.get();
				// An empty take returns at once, skipping the pause.
				if(m==null)
					return;
				ModbusDeviceController.getInstance().send(m,reSendTimes); 
				if(m.getNextTime()>0){
					// The model's own delay adds to the base pause, so a send speed of 50 and a
					// next time of 200 sleep 250 ms.
					dtime+=m.getNextTime();
				}
			}catch(Throwable e){
				e.printStackTrace(); 
			}
		}
		try { 
			Thread.sleep(dtime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		
	}
	
	public void stop() {
		this.isRun = false;
	}
	
	public boolean isRun() {
		return isRun;
	}
	
	public void setRun(boolean isRun) {
		this.isRun = isRun;
	}

}
