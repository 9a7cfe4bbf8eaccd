/*
 * Native CAN frame for JNA. ISO15765Util fills Data with PCI and payload bytes, sets ExternFlag
 * for ids above 0x7FF, and builds contiguous batches with ByReference toArray.
 */
package cn.com.teltavio.core.driver.impl;

import com.sun.jna.Structure;

/**
 * CAN帧 (ControlCAN VCI_CAN_OBJ, 24 bytes). JNA lays fields out in declaration order.
 */
@Structure.FieldOrder({ "ID", "TimeStamp", "TimeFlag", "SendType", "RemoteFlag", "ExternFlag", "DataLen", "Data",
		"Reserved" })
public class VCI_CAN_OBJ extends Structure
{

	public int ID;

	public int TimeStamp;

	public byte TimeFlag;

	public byte SendType;

	public byte RemoteFlag;

	public byte ExternFlag;

	public byte DataLen;

	public byte[] Data = new byte[8];

	public byte[] Reserved = new byte[3];

	public static class ByReference extends VCI_CAN_OBJ implements Structure.ByReference {
	}

	public static class ByValue extends VCI_CAN_OBJ implements Structure.ByValue {
	}
}
