/*
 * JNA structure mirroring the driver's board-information record; its FieldOrder fixes the memory
 * layout, and CanDriverJNA.ReadBoardInfo passes a fresh instance to the driver, then copies every
 * field into a VCI_BOARD_INFO.
 */
package cn.com.rendatix.can.driverjna;

import com.sun.jna.Structure;

/**
 * 板卡信息
 *
 */

@Structure.FieldOrder({ "hw_Version", "fw_Version", "dr_Version", "in_Version", "irq_Num", "can_Num", "str_Serial_Num",
		"str_hw_Type", "Reserved" })
public class VCI_BOARD_INFO_REF extends Structure {

	public short hw_Version;//< 硬件版本号,16进制,比如0x0100表示V1.00 .
	public short fw_Version;//< 固件版本号,16进制 .
	public short dr_Version;//< 驱动程序版本号,16进制 .
	public short in_Version;//< 接口库版本号,16进制 .
	public short irq_Num;//< 板卡所使用的中断号 .
	public byte can_Num;//< 表示有几路CAN通道 .
	// Array lengths set the record's native size; changing one shifts every later field.
	public byte[] str_Serial_Num = new byte[20];//< 板卡序列号.
	public byte[] str_hw_Type = new byte[40];//< 硬件类型,比如"USBCAN V1.00"(注意:包括字符串结束符也只占40个字节) .
	public short[] Reserved = new short[4];// 系统保留

	public static class ByReference extends VCI_BOARD_INFO_REF implements
			Structure.ByReference {

	}

	public static class ByValue extends VCI_BOARD_INFO_REF implements
			Structure.ByValue {

	}

}
