/*
 * JNA structure for one CAN frame, mirroring VCI_CAN_OBJ field by field. FieldOrder fixes the
 * native layout, so the annotation and the fields must change together. The nested subclasses pass
 * it by pointer or by value.
 */
package cn.com.rendatix.can.driverjna;

import com.sun.jna.Structure;

/**
 * CAN帧
 * 
 */
@Structure.FieldOrder({ "ID", "TimeStamp", "TimeFlag", "SendType", "RemoteFlag", "ExternFlag", "DataLen", "Data",
		"Reserved" })
public class VCI_CAN_OBJ_REF extends Structure {
	public int ID;
	public int TimeStamp;
	public byte TimeFlag;
	public byte SendType;
	public byte RemoteFlag;
	public byte ExternFlag;
	public byte DataLen;
	public byte[] Data = new byte[8];
	public byte[] Reserved = new byte[3];

	public static class ByReference extends VCI_CAN_OBJ_REF implements Structure.ByReference {

	}

	public static class ByValue extends VCI_CAN_OBJ_REF implements Structure.ByValue {

	}

}
