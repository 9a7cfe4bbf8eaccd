/*
 * JNI bindings to a native CAN library offering the same operations as the JNA wrapper, exchanging
 * the driver-package objects directly. load() must run before any native method: it loads
 * CanDriverX.dll from the working directory, calls init(), and sets type to 1 only when both
 * succeed. A native method called without a successful load throws UnsatisfiedLinkError.
 */
package cn.com.rendatix.can.driverx;

import cn.com.rendatix.can.driver.VCI_BOARD_INFO;
import cn.com.rendatix.can.driver.VCI_CAN_OBJ;
import cn.com.rendatix.can.driver.VCI_ERR_INFO;
import cn.com.rendatix.can.driver.VCI_INIT_CONFIG;

public class CanDriverNative {
	/**
	 * 0 until load() succeeds; set back to 0 whenever loading or init() throws.
	 */
	public static int type=0;

	public static void load(){
		try {
			// The path depends on the process working directory; System.load requires an absolute
			// path.
			System.load(System.getProperty("user.dir")+"/CanDriverX.dll");
			// init()'s return value is ignored; only a thrown error leaves type at 0.
			init();
			type=1;
		}catch(Throwable e) {
			e.printStackTrace();
			type=0;
		}
	}
	
	
	public static native int init();
	public static native int version();

	public static native int InitCAN(int DevType, int DevIndex,int CanIndex, VCI_INIT_CONFIG pInitConfig);
	public static native int  StartCAN(int DevType, int DevIndex,int CanIndex);
	public static native int  OpenDevice(int DevType, int DevIndex,int Reserved);
	public static native int  CloseDevice(int DevType, int DevIndex);
	public static native long GetReceiveNum(int DevType, int DevIndex,int CANIndex);
	public static native int  ResetCAN(int DevType, int DevIndex,int CANIndex);
	/**
	 * Single-object variants; unlike Receive, Receive2 takes no wait time.
	 */
	public static native int  Receive2(int DevType, int DevIndex,int CANIndex,VCI_CAN_OBJ rev,int Len);
	public static native int  Transmit2(int DevType, int DevIndex,int CANIndex,VCI_CAN_OBJ pSend);
	public static native int  ClearBuffer(int DevType, int DevIndex,int CANIndex);
	public static native int  Transmit(int DevType, int DevIndex, int CANIndex,
			VCI_CAN_OBJ[] pSend, int Len);
	public static native int  Receive(int DevType, int DevIndex, int CANIndex,
			VCI_CAN_OBJ[] objs, int Len, int WaitTime);
	public static native int  ReadErrInfo(int DevType, int DevIndex,int CANIndex,VCI_ERR_INFO rev);
	/**
	 * 设置reference，仅配置VCI_USBCAN4/VCI_PCIE9840/VCI_PCIE-ETHERNET时有效
	 * @see <JNA>VCI_SetReference
	 * @param DevType
	 * @param DevIndex
	 * @param CANIndex
	 * @param RefType (1-CAN1->CAN2转发，0-等于不转发)
	 * @param pData
	 * @return 0-操作失败，1-操作成功
	 */
	public static native int  SetReference(int DevType, int DevIndex,int CANIndex,int RefType, int pData);
	public static native int  ReadBoardInfo(int DevType, int DevIndex,VCI_BOARD_INFO info);
	
}
