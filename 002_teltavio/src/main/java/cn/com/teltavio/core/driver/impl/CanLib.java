/*
 * Binds the native ControlCAN.dll functions from the working directory through JNA, and exposes
 * them through a singleton that forwards each call. The library loads when CLibrary.Instance is
 * first used, so a missing DLL fails at the first call rather than at getInstance(). Most wrappers
 * pass their arguments straight through. Receive and Transmit take arrays but hand only the first
 * structure's pointer to the native side, along with a frame count.
 */
package cn.com.teltavio.core.driver.impl;

import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

public class CanLib {

	private static final CanLib instance = new CanLib();

	public static CanLib getInstance() {
		return instance;
	}

	public interface CLibrary extends StdCallLibrary {

		/**
		 * stdcall binding, so argument order and types must match the DLL's exports exactly.
		 */
		CLibrary Instance = Native.loadLibrary(System.getProperty("user.dir") + "\\ControlCAN.dll",
				CLibrary.class);

		/**
		 * 配置指定的CAN通道的初始化参数。
		 * 
		 * @param DeviceType
		 *            设备类型号
		 * @param DeviceInd
		 *            设备索引号
		 * @param CANInd
		 *            CAN通道索引
		 * @param pInitConfig
		 *            配置参数
		 * @return 返回状态
		 */
		public int VCI_InitCAN(int DeviceType, int DeviceInd, int CANInd, VCI_INIT_CONFIG.ByReference pInitConfig);

		/**
		 * 启动CAN通道
		 * 
		 * @param DeviceType
		 *            设备类型号
		 * @param DeviceInd
		 *            设备索引号
		 * @param CANInd
		 *            CAN通道索引
		 * @return 返回状态
		 */
		public int VCI_StartCAN(int DeviceType, int DeviceInd, int CANInd);

		/**
		 * 打开设备
		 * 
		 * @param DeviceType
		 *            设备类型号
		 * @param DeviceInd
		 *            设备索引号
		 * @param Reserved
		 *            保留参数
		 * @return 返回状态
		 */
		public int VCI_OpenDevice(int DeviceType, int DeviceInd, int Reserved);

		/**
		 * 关闭设备
		 * 
		 * @param DeviceType
		 *            设备类型号
		 * @param DeviceInd
		 *            设备索引号
		 * @return 返回状态
		 */
		public int VCI_CloseDevice(int DeviceType, int DeviceInd);

		/**
		 * 获得接收缓冲区中接收到但尚未被读取的帧数。
		 * 
		 * @param DeviceType
		 *            设备类型号
		 * @param DeviceInd
		 *            设备索引号
		 * @param CANInd
		 *            CAN通道索引
		 * @return 尚未被读取的帧数
		 */
		public long VCI_GetReceiveNum(int DeviceType, int DeviceInd, int CANInd);

		/**
		 * 复位CAN通道
		 * 
		 * @param DeviceType
		 *            设备类型号
		 * @param DeviceInd
		 *            设备索引号
		 * @param CANInd
		 *            CAN通道索引
		 * @return 返回状态
		 */
		public int VCI_ResetCAN(int DeviceType, int DeviceInd, int CANInd);

		/**
		 * 从指定的设备CAN接收缓冲区中读取数据。
		 * 
		 * @param DeviceType
		 *            设备类型号
		 * @param DeviceInd
		 *            设备索引号
		 * @param CANInd
		 *            CAN通道索引
		 * @param canMsg
		 *            接收缓冲区地址
		 * @param memAddr
		 *            接收内存的长度
		 * @param recvTime
		 *            等待超时时间
		 * @return 返回实际读取到的帧数
		 */
		public int VCI_Receive(int DeviceType, int DeviceInd, int CANInd, VCI_CAN_OBJ.ByReference canMsg, int memAddr,
				int recvTime);

		/**
		 * 通过设备发送CAN帧。
		 * 
		 * @param DeviceType
		 *            设备类型号
		 * @param DeviceInd
		 *            设备索引号
		 * @param CANInd
		 *            CAN通道索引
		 * @param canMsg
		 *            发送帧结构的地址
		 * @param memAddr
		 *            发送帧的数量
		 * @return 返回实际发送成功的帧数
		 */
		public int VCI_Transmit(int DeviceType, int DeviceInd, int CANInd, VCI_CAN_OBJ.ByReference canMsg, long memAddr);

		/**
		 * Sets a device reference value of type RefType from the integer pointed to by pData.
		 */
		public int VCI_SetReference(int DeviceType, int DeviceInd, int CANInd, int RefType, IntByReference pData);

		/**
		 * Clears the channel's receive buffer and returns the native status.
		 */
		public int VCI_ClearBuffer(int DeviceType, int DeviceInd, int CANInd);

		/**
		 * Fills errInfo with the channel's last error details.
		 */
		public int VCI_ReadErrInfo(int DeviceType, int DeviceInd, int CANInd, VCI_ERR_INFO errInfo);
	};

	public int clearBuffer(int DeviceType, int DeviceInd, int CANInd) {

		return CLibrary.Instance.VCI_ClearBuffer(DeviceType, DeviceInd, CANInd);
	}

	public int VCI_InitCAN(int DeviceType, int DeviceInd, int CANInd, VCI_INIT_CONFIG.ByReference pInitConfig) {

		return CLibrary.Instance.VCI_InitCAN(DeviceType, DeviceInd, CANInd, pInitConfig);
	}

	public int VCI_StartCAN(int DeviceType, int DeviceInd, int CANInd) {

		return CLibrary.Instance.VCI_StartCAN(DeviceType, DeviceInd, CANInd);
	}

	public int VCI_OpenDevice(int DeviceType, int DeviceInd, int Reserved) {

		return CLibrary.Instance.VCI_OpenDevice(DeviceType, DeviceInd, Reserved);
	}

	public int VCI_CloseDevice(int DeviceType, int DeviceInd) {

		int Status = 0;

		Status = CLibrary.Instance.VCI_CloseDevice(DeviceType, DeviceInd);
		// Prints the close status before returning it unchanged.
		System.out.println("b Can VCI_CloseDevice: " + Status);
		return Status;
	}

	public long VCI_GetReceiveNum(int DeviceType, int DeviceInd, int CANInd) {

		return CLibrary.Instance.VCI_GetReceiveNum(DeviceType, DeviceInd, CANInd);
	}

	public int VCI_ResetCAN(int DeviceType, int DeviceInd, int CANInd) {

		return CLibrary.Instance.VCI_ResetCAN(DeviceType, DeviceInd, CANInd);
	}

	public int VCI_Receive(int DeviceType, int DeviceInd, int CANInd, VCI_CAN_OBJ.ByReference canMsg, int memAddr,
			int recvTime) {

		return CLibrary.Instance.VCI_Receive(DeviceType, DeviceInd, CANInd, canMsg, memAddr, recvTime);
	}

	/**
	 * Only canMsg[0] is passed. The native side can fill up to memAddr frames only if the array is
	 * contiguous structure memory, for example one built with Structure.toArray.
	 */
	public int Receive(int DeviceType, int DeviceInd, int CANInd, VCI_CAN_OBJ.ByReference[] canMsg, int memAddr,
			int recvTime) {

		return CLibrary.Instance.VCI_Receive(DeviceType, DeviceInd, CANInd, canMsg[0], memAddr, recvTime);
	}

	public int VCI_Transmit(int DeviceType, int DeviceInd, int CANInd, VCI_CAN_OBJ.ByReference canMsg, long memAddr) {

		return CLibrary.Instance.VCI_Transmit(DeviceType, DeviceInd, CANInd, canMsg, memAddr);
	}

	/**
	 * Copies frames start to start + memAddr - 1 into a new contiguous array, so the DLL can read
	 * memAddr frames from one pointer. canMsg must hold at least start + memAddr elements.
	 */
	public int Transmit(int DeviceType, int DeviceInd, int CANInd, VCI_CAN_OBJ.ByReference[] canMsg, int start,
			long memAddr) {

		// 复制到连续内存中再一次发送
		VCI_CAN_OBJ.ByReference[] ret = (VCI_CAN_OBJ.ByReference[]) new VCI_CAN_OBJ.ByReference()
				.toArray((int) memAddr);
		// Each field is copied one by one into the contiguous structures, because the source
		// structures may sit apart in memory.
		for (int i = 0; i < memAddr; i++) {
			VCI_CAN_OBJ.ByReference p = canMsg[start + i];
			VCI_CAN_OBJ.ByReference icanMsg = ret[i];
			icanMsg.Data = p.Data;
			icanMsg.DataLen = p.DataLen;
			icanMsg.ID = p.ID;
			icanMsg.ExternFlag = p.ExternFlag;
			icanMsg.SendType = p.SendType;
			icanMsg.Reserved = p.Reserved;
			icanMsg.TimeFlag = p.TimeFlag;
			icanMsg.TimeStamp = p.TimeStamp;
			icanMsg.RemoteFlag = p.RemoteFlag;

		}

		// Passes the first contiguous element and the frame count. The return value is the number
		// of frames the DLL reports as sent.
		return CLibrary.Instance.VCI_Transmit(DeviceType, DeviceInd, CANInd, ret[0], memAddr);
	}

	public int VCI_SetReference(int DeviceType, int DeviceInd, int CANInd, int RefType, IntByReference pData) {

		return CLibrary.Instance.VCI_SetReference(DeviceType, DeviceInd, CANInd, RefType, pData);
	}

	/**
	 * The wrapper takes the ByReference subtype, which the interface accepts as a VCI_ERR_INFO.
	 */
	public int ReadErrInfo(int DeviceType, int DeviceInd, int CANInd, VCI_ERR_INFO.ByReference errInfo) {

		return CLibrary.Instance.VCI_ReadErrInfo(DeviceType, DeviceInd, CANInd, errInfo);
	}
}
