/*
 * Sends at most one stay-in-boot command per call and then sleeps 50 ms, so whatever reruns the
 * task is paced by that sleep. The sleep happens even when nothing is sent.
 */
package cn.com.teltavio.core.task;

import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.impl.ModbusDeviceController;
import cn.com.teltavio.protocol.Protocol;
import cn.com.teltavio.protocol.impl.ProtocolAbstract;

/**
 * 
 * 保持启动模式任务：设置了 stayInBoot 时，持续发送协议的保持启动命令（type 36），让设备停留在启动模式中
 * 
 */
public class StayInBootTask implements Runnable {

	/**
	 * 两次发送的间隔，毫秒
	 */
	private static final int INTERVAL = 50;

	@Override
	public void run() {
		ModbusDeviceController controller = ModbusDeviceController.getInstance();
		Protocol protocol = controller.getProtocol();
		if (controller.isStayInBoot() && protocol != null && controller.isConnect()) {
			ModbusModel model = null;
			// A protocol extending ProtocolAbstract may supply its own command. Otherwise, or when
			// it returns null, a bare model of type STAY_IN_BOOT_FUNC is sent.
			if (protocol instanceof ProtocolAbstract) {
				model = ((ProtocolAbstract) protocol).getStayBootModel();
			}
			if (model == null) {
				model = new ModbusModel();
				model.setType(ModbusModel.STAY_IN_BOOT_FUNC);
			}
			controller.sendNoWait(model);
		}
		try {
			Thread.sleep(INTERVAL);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the code running this task can see the interruption.
			Thread.currentThread().interrupt();
		}
	}
}
