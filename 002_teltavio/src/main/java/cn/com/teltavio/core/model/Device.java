/*
 * Tree node whose subDevices list starts empty. getSubDevices returns the live list, so callers
 * add children through it directly.
 */
package cn.com.teltavio.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备：地址、类型及其下级设备
 */
public class Device {

	private int addr;

	private String type;

	private List<Device> subDevices = new ArrayList<Device>();

	public Device(int addr, String type) {
		this.addr = addr;
		this.type = type;
	}

	public List<Device> getSubDevices() {
		return subDevices;
	}
}
