/*
 * JNA structure for the channel setup record that VCI_InitCAN takes by pointer;
 * CanDriverJNA.InitCAN copies seven fields from a VCI_INIT_CONFIG, so portindex and canindex stay
 * 0, yet all nine listed fields form the native layout.
 */
package cn.com.rendatix.can.driverjna;

import com.sun.jna.Structure;

/**
 * 初始化参数
 *
 */

@Structure.FieldOrder({ "AccCode", "AccMask", "Reserved", "Filter", "Timing0", "Timing1", "Mode", "portindex", "canindex" })
public class VCI_INIT_CONFIG_REF extends Structure{
	
	/*
	 * 验收码。SJA1000的帧过滤验收码。对经过屏蔽码过滤为”有关位”进行匹配，全部匹配成功后，此报文可以被接收。否则不接受。
	 */
	public int AccCode;
	/*
	 * 屏蔽码。SJA1000的帧过滤屏蔽码。对接收的CAN报文的ID进行过滤，如果为0，则不进行过滤。即所有的报文都可以被接收。
	 * 如果某位为1，则对应的验收码中相同位在匹配时是 不check的；屏蔽码共32位，分别对应35位ID，报文ID的第31位对应29
	 * 位ID的最高位，ID的第29位对应29位ID的第一位（从 高位到低位），ID的第11位对应标准的11位ID的最高位，ID的第9位对应标准的11位ID的最低
	 * 位（从高位到低位）。 屏蔽码的低13位分别对应报文的首字节的前4位和第二个字节的前5位。
	 * 
	 * 屏蔽码原则上采用的是比较完善的标准，但实际应用中，往往会出现简单的情况，当屏蔽码中的某位为0时，要求验收码中的相应位与发送来的数据帧的ID值中的相应位 相同；
	 * 当屏蔽码的某位为1时，则不管验收码中的相应位是多少，都认为滤波器相应位是相同的。当屏蔽码的各位都为1时，将不进行滤波。
	 */
	public int AccMask;
	public int Reserved;// 保留，未用
	public byte Filter;// 滤波方式。有效值：
						// 为0或1，接收所有帧。为2，只接收标准帧。为 3，只接收扩展帧
	// CAN通讯波特率
	public byte Timing0;
	// Java bytes are signed, so timing values above 127 read as negative here but reach the driver
	// with the same bits.
	public byte Timing1;
	/*
	 * 工作模式：0接收  ，1--turbo  2--conformS  3--CONFORM_C4
	 */
	public byte Mode;
	// 端口对应的控制照相机索引,0-1,双目,只有1路置0
	public int portindex;
	// canport only 1 
	public int canindex;

	// JNA passes this subclass as a pointer, the form VCI_InitCAN declares.
	public static class ByReference extends VCI_INIT_CONFIG_REF implements
			Structure.ByReference {

	}

	public static class ByValue extends VCI_INIT_CONFIG_REF implements
			Structure.ByValue {

	}
}
