/*
 * JNA structure for the driver's error record, filled through CanDriverJNA.ReadErrInfo; memory
 * layout follows the FieldOrder annotation, not declaration order, so Passive_ErrData sits before
 * ArLost_ErrData.
 */
package cn.com.rendatix.can.driverjna;

import com.sun.jna.Structure;

/**
 * 错误信息
 * 
 */
@Structure.FieldOrder({ "ErrCode", "Passive_ErrData", "ArLost_ErrData" })
public class VCI_ERR_INFO_REF extends Structure {
	/**错误码**/
	public int ErrCode;
	/**
	 * 当总线上的节点在发送报文时，它同时也监视总线，即：当它发送报文的隐性位时，也检测到显性位，则节点在仲裁
	 * 域失去仲裁。在这一位后，节点转为接收方式，在发送SOF，仲裁域或ACK位时丢失仲裁的节点将自动的转为接收方式
	 */
	public byte ArLost_ErrData;
	/**
	 * 当一个错误的节点已经通过发送错误的标志检测出一个错误，此节点为错误被动。错误被动节点， 发送关闭，接收是可能的，直到总线空闲
	 * 后才返回主动状态。
	 */
	public byte[] Passive_ErrData = new byte[3];

	public static class ByReference extends VCI_ERR_INFO_REF implements
			Structure.ByReference {

	}

	public static class ByValue extends VCI_ERR_INFO_REF implements
			Structure.ByValue {

	}

}
