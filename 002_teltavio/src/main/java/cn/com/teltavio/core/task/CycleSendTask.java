/*
 * Queues periodic Modbus read commands: each run call makes one pass over taskCmds, and for each
 * entry whose next cycle time has come it pushes the node's commands that are not auto-reported
 * into the queue under index 0, then reschedules that entry. Nothing is queued while the task is
 * stopped or the device is in firmware load mode.
 */
package cn.com.teltavio.core.task;

import cn.com.teltavio.core.model.CommandProperties;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.ModbusDeviceController;
import cn.com.teltavio.core.util.LogUtil;
import cn.com.teltavio.core.util.MyQueue;

import java.util.List;

/**
 * 
 * 定时读任务
 *
 */
public class CycleSendTask implements Runnable {

	/**
	 * 线程数据
	 */
	private MyQueue<ModbusModel> queue;

	
	private List<CommandProperties> taskCmds;

	/**
	 * 是否运行
	 */
	private boolean isRun = true;
	/*
	 * 循环读寄存器延时(秒),运行时取配置的周期
	 */
	private int delay = 3000;

	/**
	 * 构造任务
	 * 
	 * @param taskCmds
	 * @param queue
	 */
	public CycleSendTask(List<CommandProperties> taskCmds, MyQueue<ModbusModel> queue) {
		super();
		this.queue = queue;
		this.taskCmds = taskCmds;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		// Reread on every pass, so a changed cycle time applies from the next call; it counts
		// seconds, so 3 gives the 3000 ms sleep below.
		delay = ConfigurationController.getInstance().getConfiguration().getCycleTime();
		if (isRun && !ModbusDeviceController.getInstance().isFirmwareLoadMode()) {
			try {
				// 跟踪命令
				long now = 0;
				for(int i=0;i<taskCmds.size();i++){
					if (i >= taskCmds.size()) {
						continue;
					}
					now = System.currentTimeMillis();
					CommandProperties t = taskCmds.get(i);
					if (t == null || now < t.getNextCycleTime() || t.getNode() == null || !(t.getNode().getModbusCmds().size()>0)) {
						continue;
					}
					
					int cmdsLength=t.getNode().getModbusCmds().size();
					// Back-pressure: a node with 4 commands is queued only while index 0 holds
					// fewer than 12 items; otherwise this cycle is skipped but still rescheduled
					// below.
					if (queue.size(0)<cmdsLength*3) {
						List<ModbusModel> list=t.getNode().getModbusCmds();
						for(int j=0;j<list.size();j++){
							ModbusModel m=list.get(j);
							if(m.getAutoUpdate()!=1){//非自动上报取周期读
								// Retries until the queue accepts the command, waiting up to 30 ms
								// each time; wait needs the queue's monitor, hence the
								// synchronized block.
								while (isRun && !ModbusDeviceController.getInstance().isFirmwareLoadMode() && !queue.add(m, 0)) {
									synchronized (queue) {
										queue.wait(30);
									}
								}
							}
						}
					}	
					t.setNextCycleTime(now+t.getCycleTime());
				}
				// 周期读取
				try {
					Thread.sleep(delay * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				// An exception skips the remaining commands and the cycle sleep, so only the 50 ms
				// pause follows.
				LogUtil.instance.logError(e);
				e.printStackTrace();
			}
		}
		try {
			Thread.sleep(50);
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

	public void setRun(boolean run) {
		this.isRun = run;
	}
}
