/*
 * Periodically queues the protocol's breathing and timing models: each run call, when running,
 * outside firmware load mode and with a protocol set, adds whichever of the two the flags enable
 * to the queue under index 0, then pauses.
 */
package cn.com.teltavio.core.task;

import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.impl.ModbusDeviceController;
import cn.com.teltavio.core.util.LogUtil;
import cn.com.teltavio.core.util.MyQueue;

/**
 * 
 * 发送任务
 * 
 */
public class TimeSendTask implements Runnable {

	/**
	 * 线程数据
	 */
	private MyQueue<ModbusModel> queue;

	/**
	 * 是否运行
	 */
	private boolean isRun = true;

	/**
	 * Both flags start false, so nothing is queued until setBreathing or setTiming turns them on.
	 */
	private boolean breathing = false;

	private boolean timing = false;

	/**
	 * 构造任务
	 * 
	 * @param queue
	 */
	public TimeSendTask(MyQueue<ModbusModel> queue) {
		super();
		this.queue = queue;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		if (isRun && !ModbusDeviceController.getInstance().isFirmwareLoadMode()) {
			try {
				// 跟踪命令
				if (ModbusDeviceController.getInstance().getProtocol() != null) {
					if (this.breathing) {
						//呼吸数据
						ModbusModel breathing = ModbusDeviceController.getInstance().getProtocol().getBreathing();
						// The add result is not checked, so a model the queue refuses is not
						// retried until the next pass.
						if (breathing != null)
							queue.add(breathing, 0);
					}
					if (this.timing) {
					//时间同步	
						ModbusModel timing = ModbusDeviceController.getInstance().getProtocol().getTiming();
						if (timing != null)
							queue.add(timing, 0);
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				LogUtil.instance.logError(e);
				e.printStackTrace();
			}
		}

		// This pause runs on every call, so an active pass takes about 2 s in all and a stopped
		// one about 1 s.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 停止
	 */
	public void stop() {
		this.isRun = false;
	}

	public boolean isRun() {
		return isRun;
	}

	public void setRun(boolean isRun) {
		this.isRun = isRun;
	}

	public boolean isBreathing() {
		return breathing;
	}

	public void setBreathing(boolean breathing) {
		this.breathing = breathing;
	}

	public boolean isTiming() {
		return timing;
	}

	public void setTiming(boolean timing) {
		this.timing = timing;
	}

}
