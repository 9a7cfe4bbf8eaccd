package cn.com.rendatix.can.driverjna;

import cn.com.rendatix.can.driver.VCI_BOARD_INFO;
import cn.com.rendatix.can.driver.VCI_CAN_OBJ;
import cn.com.rendatix.can.driver.VCI_ERR_INFO;
import cn.com.rendatix.can.driver.VCI_INIT_CONFIG;

import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Static wrappers over ControlCAN.dll. Each one copies the Java-side VCI_* objects into JNA
 * structures, makes the native call and returns the native status unchanged.
 */
public class CanDriverJNA {
	
	public interface CLibrary extends StdCallLibrary {
		/**
		 * Loaded when CLibrary is first used, from the working directory rather than the library
		 * path. If the DLL is missing, the first call to any wrapper fails with an error instead
		 * of returning a status.
		 */
		public CLibrary Instance = Native.loadLibrary(System
				.getProperty("user.dir")
				+ "/ControlCAN.dll", CLibrary.class);

		/*
		 * 设备类型: VCI_USBCAN1 3 VCI_USBCAN2 4 VCI_USBCAN2A 4
		 */
		/**
		 * @see <JNA> VCI_InitCAN
		 * @param DevType
		 *            设备类型
		 * @param DevIndex
		 *            设备索引
		 * @param CANIndex
		 *            1为CAN1，2为CAN2
		 * @param pInitConfig
		 *            初始化参数结构
		 * @return 为1表示操作成功，为0表示操作失败。
		 */
		public int VCI_InitCAN(int DevType, int DevIndex, int CANIndex,
				VCI_INIT_CONFIG_REF.ByReference pInitConfig);

		/**
		 * @see <JNA> VCI_StartCAN
		 * @param DevType
		 *            设备类型
		 * @param DevIndex
		 *            设备索引
		 * @param CANIndex
		 *            1为CAN1，2为CAN2
		 * @return 为1表示操作成功，为-1表示操作失败。
		 */
		public int VCI_StartCAN(int DevType, int DevIndex, int CANIndex);

		/**
		 * @see <JNA> VCI_OpenDevice
		 * @param DevType
		 *            设备类型
		 * @param DevIndex
		 *            设备索引
		 * @param Reserved
		 * @return 为1表示操作成功，为-1表示操作失败。
		 */
		public int VCI_OpenDevice(int DevType, int DevIndex, int Reserved);

		/**
		 * @see <JNA> VCI_CloseDevice
		 * @param DevType
		 *            设备类型
		 * @param DevIndex
		 *            设备索引
		 * @return 为1表示操作成功，为-1表示操作失败。
		 */
		public int VCI_CloseDevice(int DevType, int DevIndex);

		/**
		 * @see <JNA> VCI_GetReceiveNum
		 * @param DevType
		 *            设备类型
		 * @param DevIndex
		 *            设备索引
		 * @param CANIndex
		 *            1为CAN1，2为CAN2
		 * @return 返回未读数据个数，为0表示没有数据。
		 */
		public int VCI_GetReceiveNum(int DevType, int DevIndex, int CANIndex);

		/**
		 * @see <JNA> VCI_ResetCAN
		 * @param DevType
		 *            设备类型
		 * @param DevIndex
		 *            设备索引
		 * @param CANIndex
		 *            1为CAN1，2为CAN2
		 * @return 为1表示操作成功，为-1表示操作失败。
		 */
		public int VCI_ResetCAN(int DevType, int DevIndex, int CANIndex);

		/**
		 * @see <JNA> VCI_Receive
		 * @param DevType
		 *            设备类型
		 * @param DevIndex
		 *            设备索引
		 * @param CANIndex
		 *            1为CAN1，2为CAN2
		 * @param pReceive
		 * @param Len
		 * @param WaitTime
		 *            沒有數據等待幾ms,頻繁查詢調用
		 * @return 为0表示没有接收到数据，为-1表示操作出错。<br>
		 *         返回实际读取到的帧数。
		 */
		public int VCI_Receive(int DevType, int DevIndex, int CANIndex,
				VCI_CAN_OBJ_REF.ByReference pReceive, int Len, int WaitTime);

		/**
		 * @see <JNA> VCI_Transmit
		 * @param DevType
		 *            设备类型
		 * @param DevIndex
		 *            设备索引
		 * @param CANIndex
		 *            1为CAN1，2为CAN2
		 * @param pSend
		 * @param Len
		 * @return 为-1表示操作失败。<br>
		 *         返回实际发送的帧数。
		 */
		public int VCI_Transmit(int DevType, int DevIndex, int CANIndex,
				VCI_CAN_OBJ_REF.ByReference pSend, int Len);

		/**
		 * Called by ClearBuffer and returns the native status unchanged.
		 */
		public int VCI_ClearBuffer(int DevType, int DevIndex, int CANIndex);

		/**
		 * @see <JNA> VCI_ReadErrInfo
		 * @param DevType
		 *            设备类型
		 * @param DevIndex
		 *            设备索引
		 * @param CANIndex
		 *            1为CAN1，2为CAN2
		 * @param pErrInfo
		 */
		public int VCI_ReadErrInfo(int DevType, int DevIndex, int CANIndex,
				VCI_ERR_INFO_REF pErrInfo);

		/**
		 * The int argument goes in through a native int cell, so the driver receives a pointer
		 * rather than the value.
		 */
		public int VCI_SetReference(int DevType, int DevIndex, int CANIndex,
				int RefType, IntByReference pData);

		/**
		 * A plain Structure parameter is passed by pointer in JNA, and its fields are read back
		 * after the call.
		 */
		public int VCI_ReadBoardInfo(int DevType, int DevIndex,
				VCI_BOARD_INFO_REF pVCI_BOARD_INFO);
	}

	/**
	 * InitCAN API函数
	 * 
	 * @param DevType
	 * @param DevIndex
	 * @param CANIndex
	 * @param pInitConfig
	 * @return 1-成功，0-失败
	 */
	public static int InitCAN(int DevType, int DevIndex, int CANIndex,
			VCI_INIT_CONFIG pInitConfig) {
		// Status is overwritten by the native call, so this 0 is never returned.
		int Status = 0;
		// 转换结构体为指针
		VCI_INIT_CONFIG_REF.ByReference config = new VCI_INIT_CONFIG_REF.ByReference();
		// Field-by-field copy into the JNA layout. portindex and canindex are not copied and go to
		// the driver as 0.
		config.AccCode = pInitConfig.AccCode;
		config.AccMask = pInitConfig.AccMask;
		config.Reserved = pInitConfig.Reserved;
		config.Filter = pInitConfig.Filter;
		config.Timing0 = pInitConfig.Timing0;
		config.Timing1 = pInitConfig.Timing1;
		config.Mode = pInitConfig.Mode;
		Status = CLibrary.Instance.VCI_InitCAN(DevType, DevIndex, CANIndex,
				config);
		return Status;
	}

	/**
	 * 启动CAN
	 * 
	 * @param DevType
	 * @param DevIndex
	 * @param CANIndex
	 * @return 1-成功，-1-失败
	 */
	public static int StartCAN(int DevType, int DevIndex, int CANIndex) {
		return CLibrary.Instance.VCI_StartCAN(DevType, DevIndex, CANIndex);

	}

	/**
	 * 打开硬件
	 * 
	 * @param DevType
	 *            设备类型号
	 * @param DevIndex
	 *            设备索引号
	 * @param Reserved
	 * @return 1-成功，-1-失败
	 */
	public static int OpenDevice(int DevType, int DevIndex, int Reserved) {
		return CLibrary.Instance.VCI_OpenDevice(DevType, DevIndex, Reserved);

	}

	/**
	 * 关闭硬件
	 * 
	 * @param DevType
	 * @param DevIndex
	 * @return 1-成功，-1-失败
	 */
	public static int CloseDevice(int DevType, int DevIndex) {
		return CLibrary.Instance.VCI_CloseDevice(DevType, DevIndex);
	}

	/**
	 * 接收到缓存中还剩几帧CAN邮件
	 * 
	 * @param DevType
	 * @param DevIndex
	 * @param CANIndex
	 * @return 返回未读数据个数，为0表示没有数据。
	 */
	public static long GetReceiveNum(int DevType, int DevIndex, int CANIndex) {
		return CLibrary.Instance.VCI_GetReceiveNum(DevType, DevIndex,
				CANIndex);
	}

	/**
	 * 复位CAN
	 * 
	 * @param DevType
	 * @param DevIndex
	 * @param CANIndex
	 * @return 1-成功，—1-失败
	 */
	public static int ResetCAN(int DevType, int DevIndex, int CANIndex) {
		return CLibrary.Instance.VCI_ResetCAN(DevType, DevIndex, CANIndex);
	}

	/**
	 * 读取CAN驱动接收缓冲区的数据
	 * 
	 * @param DevType
	 * @param DevIndex
	 * @param CANIndex
	 * @param rev
	 * @param Len
	 * @param WaitTime
	 * @return -1-读取失败，>0-当前帧数
	 */
	public static int Receive(int DevType, int DevIndex, int CANIndex,
			VCI_CAN_OBJ rev, int Len, int WaitTime) {
		int Status = 0;
		// Only one frame structure is allocated here, so the driver is asked for at most one frame.
		VCI_CAN_OBJ_REF.ByReference refrev = new VCI_CAN_OBJ_REF.ByReference();
		Status = CLibrary.Instance.VCI_Receive(DevType, DevIndex, CANIndex,
				refrev, Math.min(Len, 1), WaitTime);
		// On 0 (no data) or -1 (error) rev is left untouched.
		if (Status > 0) {
			canREF2OBJ(refrev, rev);
		}
		return Status;
	}

	/**
	 * out.Data and out.Reserved must be at least as long as the JNA arrays, otherwise arraycopy
	 * throws.
	 */
	public static void canREF2OBJ(VCI_CAN_OBJ_REF rev, VCI_CAN_OBJ out) {
		out.ID = rev.ID;
		out.TimeStamp = rev.TimeStamp;
		out.TimeFlag = rev.TimeFlag;
		out.SendType = rev.SendType;
		out.RemoteFlag = rev.RemoteFlag;
		out.ExternFlag = rev.ExternFlag;
		out.DataLen = rev.DataLen;
		System.arraycopy(rev.Data, 0, out.Data, 0, rev.Data.length);
		System.arraycopy(rev.Reserved, 0, out.Reserved, 0, rev.Reserved.length);
	}

	/**
	 * The reverse copy has the same length rule: ref's arrays must be at least as long as obj's.
	 */
	public static void canOBJ2REF(VCI_CAN_OBJ obj, VCI_CAN_OBJ_REF ref) {
		ref.ID = obj.ID;
		ref.TimeStamp = obj.TimeStamp;
		ref.TimeFlag = obj.TimeFlag;
		ref.SendType = obj.SendType;
		ref.RemoteFlag = obj.RemoteFlag;
		ref.ExternFlag = obj.ExternFlag;
		ref.DataLen = obj.DataLen;
		System.arraycopy(obj.Data, 0, ref.Data, 0, obj.Data.length);
		System.arraycopy(obj.Reserved, 0, ref.Reserved, 0, obj.Reserved.length);
	}

	/**
	 * 读取CAN驱动接收缓冲区的数据
	 * 
	 * @param DevType
	 * @param DevIndex
	 * @param CANIndex
	 * @param objs
	 * @param Len
	 * @param WaitTime
	 * @return 0-没有接收到数据，-1-接收异常
	 */
	public static int Receive(int DevType, int DevIndex, int CANIndex,
			VCI_CAN_OBJ[] objs, int Len, int WaitTime) {
		int Status;
		// Prints a timestamp to stdout on every call, before and after the native read.
		System.out
				.println("Receive==============:" + System.currentTimeMillis());
		// toArray lays Len structures out in one contiguous native block. Passing revs[0] hands
		// the driver the start of that block. Len must be at least 1.
		VCI_CAN_OBJ_REF.ByReference revs[] = (VCI_CAN_OBJ_REF.ByReference[]) new VCI_CAN_OBJ_REF.ByReference()
				.toArray(Len);
		Status = CLibrary.Instance.VCI_Receive(DevType, DevIndex, CANIndex,
				revs[0], Len, WaitTime);
		// Status is at most the number of frames read, and -1 or 0 skips the loop. Frames beyond
		// objs.length, or aimed at null slots, are dropped, but Status still counts them.
		for (int i = 0; i < Status; i++) {
			if ((i < revs.length) && (i < objs.length) && objs[i] != null) {
				canREF2OBJ(revs[i], objs[i]);
			}
		}
		System.out
				.println("Receive--------------:" + System.currentTimeMillis());
		return Status;
	}

	/**
	 * 发送数据
	 * 
	 * @param DevType
	 * @param DevIndex
	 * @param CANIndex
	 * @param pSend
	 * @return 1-成功，0-失败
	 */
	public static int Transmit(int DevType, int DevIndex, int CANIndex,
			VCI_CAN_OBJ pSend) {
		int Status = 0;
		VCI_CAN_OBJ_REF.ByReference send = new VCI_CAN_OBJ_REF.ByReference();
		canOBJ2REF(pSend, send);
		// Always sends exactly one frame.
		Status = CLibrary.Instance.VCI_Transmit(DevType, DevIndex, CANIndex,
				send, 1);
		return Status;
	}

	/**
	 * 清空接收缓存
	 * 
	 * @param DevType
	 * @param DevIndex
	 * @param CANIndex
	 * @return
	 */
	public static int ClearBuffer(int DevType, int DevIndex, int CANIndex) {
		return CLibrary.Instance.VCI_ClearBuffer(DevType, DevIndex, CANIndex);
	}

	/**
	 * 发送数据
	 * 
	 * @param DevType
	 * @param DevIndex
	 * @param CANIndex
	 * @param pSend
	 * @param Len
	 * @return 1-成功，0-失败
	 */
	public static int Transmit(int DevType, int DevIndex, int CANIndex,
			VCI_CAN_OBJ[] pSend, long Len) {
		int Status = 0;
		// Len is narrowed to int for the allocation and for the driver's 32-bit count. pSend
		// needs at least Len elements.
		VCI_CAN_OBJ_REF.ByReference canMsg[] = (VCI_CAN_OBJ_REF.ByReference[]) new VCI_CAN_OBJ_REF.ByReference()
				.toArray((int) Len);
		for (int i = 0; i < Len; i++) {
			canOBJ2REF(pSend[i], canMsg[i]);
		}
		Status = CLibrary.Instance.VCI_Transmit(DevType, DevIndex, CANIndex,
				canMsg[0], (int) Len);
		return Status;

	}

	/**
	 * 发送数据
	 * 
	 * @param DevType
	 * @param DevIndex
	 * @param CANIndex
	 * @param pSend
	 * @return 1-成功，0-失败
	 */
	public static int Transmit(int DevType, int DevIndex, int CANIndex,
			VCI_CAN_OBJ[] pSend) {
		int Status = 0;
		// An empty pSend throws at canMsg[0] before any native call.
		VCI_CAN_OBJ_REF.ByReference canMsg[] = (VCI_CAN_OBJ_REF.ByReference[]) new VCI_CAN_OBJ_REF.ByReference()
				.toArray(pSend.length);
		for (int i = 0; i < pSend.length; i++) {
			canOBJ2REF(pSend[i], canMsg[i]);
		}
		Status = CLibrary.Instance.VCI_Transmit(DevType, DevIndex, CANIndex,
				canMsg[0], pSend.length);
		return Status;

	}

	/**
	 * 读取错误信息，仅VCI_USBCAN4 系列有效
	 * 
	 * @param DevType
	 * @param DevIndex
	 * @param CANIndex
	 * @param err
	 * @return
	 */
	public static int ReadErrInfo(int DevType, int DevIndex, int CANIndex,
			VCI_ERR_INFO err) {
		int Status = 0;
		VCI_ERR_INFO_REF.ByReference received = new VCI_ERR_INFO_REF.ByReference();
		// The caller's current values are sent in and then overwritten with what the driver wrote
		// back.
		received.ErrCode = err.ErrCode;
		received.ArLost_ErrData = err.ArLost_ErrData;
		received.ErrCode = err.ErrCode;
		System.arraycopy(err.Passive_ErrData, 0, received.Passive_ErrData, 0,
				err.Passive_ErrData.length);
		Status = CLibrary.Instance.VCI_ReadErrInfo(DevType, DevIndex, CANIndex,
				received);
		// 将读取到的错误信息写回调用方
		err.ErrCode = received.ErrCode;
		err.ArLost_ErrData = received.ArLost_ErrData;
		System.arraycopy(received.Passive_ErrData, 0, err.Passive_ErrData, 0,
				received.Passive_ErrData.length);
		return Status;
	}

	/**
	 * 设置reference，仅配置VCI_USBCAN4/VCI_PCIE9840/VCI_PCIE-ETHERNET时有效
	 * 
	 * @see <JNA>VCI_SetReference
	 * @param DevType
	 * @param DevIndex
	 * @param CANIndex
	 * @param RefType
	 *            (1-CAN1->CAN2转发，0-等于不转发)
	 * @param pData
	 * @return 0-操作失败，1-操作成功
	 */
	public static int SetReference(int DevType, int DevIndex, int CANIndex,
			int RefType, int pData) {
		// Only the initial value is sent, and the cell is not read back after the call.
		IntByReference para = new IntByReference(pData);
		return CLibrary.Instance.VCI_SetReference(DevType, DevIndex, CANIndex,
				RefType, para);
	}

	/**
	 * 读取当前转化器信息
	 * 
	 * @param DevType
	 * @param DevIndex
	 * @param pInfo
	 * @return
	 */
	public static int ReadBoardInfo(int DevType, int DevIndex,
			VCI_BOARD_INFO pInfo) {
		// Fields are copied into pInfo whatever Status is. pInfo's arrays must hold at least 20,
		// 40 and 4 elements.
		VCI_BOARD_INFO_REF received = new VCI_BOARD_INFO_REF();
		int Status = CLibrary.Instance.VCI_ReadBoardInfo(DevType, DevIndex,
				received);
		pInfo.hw_Version = received.hw_Version;
		pInfo.fw_Version = received.fw_Version;
		pInfo.dr_Version = received.dr_Version;
		pInfo.in_Version = received.in_Version;
		pInfo.irq_Num = received.irq_Num;
		pInfo.can_Num = received.can_Num;
		System.arraycopy(received.str_Serial_Num, 0, pInfo.str_Serial_Num, 0,
				received.str_Serial_Num.length);
		System.arraycopy(received.str_hw_Type, 0, pInfo.str_hw_Type, 0,
				received.str_hw_Type.length);
		System.arraycopy(received.Reserved, 0, pInfo.Reserved, 0,
				received.Reserved.length);
		return Status;
	}
}
