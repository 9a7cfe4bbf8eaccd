/*
 * Adapts the PCANBasic library to CanDriverInterface, returning 1 for success and 0 for failure as
 * the interface expects. The constructor loads the native API. connect() first closes any open
 * channel, then InitCAN opens one, taking its baud rate from the two timing bytes in the stored
 * config. Every I/O method shares the tpcanHandle field, filling it from devType when it is still
 * null. send, Transmit, revice and Receive convert between VCI_CAN_OBJ frames and TPCANMsg, and
 * the single-frame send and read paths count their successes in txCount and rxCount.
 */
package cn.com.teltavio.core.driver.impl;

import cn.com.teltavio.core.driver.CanDriverInterface;
import cn.com.teltavio.core.util.LogUtil;
import cn.com.teltavio.core.util.TPCANBaudrateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import peak.can.basic.PCANBasic;
import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;
import peak.can.basic.TPCANMessageType;
import peak.can.basic.TPCANMsg;
import peak.can.basic.TPCANStatus;
import peak.can.basic.TPCANType;

public class PCanDriver implements CanDriverInterface {

	/**
	 * Set true only by connect after InitCAN returns 1. Cleared only by disConnect when
	 * CloseDevice succeeds, because setConnect ignores its argument.
	 */
	private boolean isConnect = false;
	/**
	 * Each counter goes up once per successful write in send, or per successful read in revice and
	 * Receive. The Transmit overloads do not count frames.
	 */
	private int rxCount = 0;
	private int txCount = 0;
	/**
	 * Kept for connect(), which passes it to InitCAN. Only Timing0 and Timing1 are read from it.
	 */
	private VCI_INIT_CONFIG.ByReference configCan;
	private int devType;
	private int devIndex;
	@SuppressWarnings("unused")
	private int canIndex;
	private PCANBasic pcanBasic;
	/**
	 * Null until InitCAN or the first I/O call fills it. After that, every method except InitCAN
	 * reuses it and ignores its device arguments.
	 */
	private TPCANHandle tpcanHandle;

	public PCanDriver(int devType, int devIndex, VCI_INIT_CONFIG.ByReference configCan) {
		super();
		this.devType = devType;
		this.devIndex = devIndex;
		this.configCan = configCan;
		pcanBasic = new PCANBasic();
		// The result is only printed, so the object is built even if the native API failed to
		// load.
		boolean initializeAPIResult = pcanBasic.initializeAPI();
		System.out.println("initializeAPIResult:" + initializeAPIResult);
	}

	public int InitCAN(int devType, int devIndex, VCI_INIT_CONFIG.ByReference pInitConfig) {
		TPCANStatus status = null;
		// The handle key is the sum devType + devIndex; main's 81 and 0 give key 81. Unlike the
		// other methods, this always replaces the stored handle.
		tpcanHandle = TPCANBaudrateUtil.getTPCANHandle(devType + devIndex);
		TPCANBaudrate baud = TPCANBaudrateUtil.getBaud(pInitConfig.Timing0, pInitConfig.Timing1);
		System.out.println("baud rate : " + baud.name());
		// Hardware type, I/O port and interrupt are passed as none and zero.
		status = pcanBasic.Initialize(tpcanHandle, baud, TPCANType.PCAN_TYPE_NONE, 0, (short) 0);
		System.out.println("InitCAN:" + status);
		if (status != null && status == TPCANStatus.PCAN_ERROR_OK) {
			return 1;
		} else {
			System.out.println("InitCAN:fail");
			return 0;
		}
	}

	public int StartCAN(int DevType, int DevIndex, int CANIndex) {
		TPCANStatus status = null;
		if (tpcanHandle == null) {
			tpcanHandle = TPCANBaudrateUtil.getTPCANHandle(DevType + DevIndex);
		}
		// Registers a receive event on the already resolved channel. It neither reads frames nor
		// changes isConnect.
		status = pcanBasic.SetRcvEvent(tpcanHandle);
		if (status != null && status == TPCANStatus.PCAN_ERROR_OK) {
			System.out.println("StartCAN:" + status);
			return 1;
		} else {
			System.out.println("StartCAN:fail");
			return 0;
		}
	}

	public int CloseDevice(int devType) {
		TPCANStatus status = null;
		// If no handle was resolved yet, the key here is devType alone, not devType + devIndex as
		// in InitCAN.
		if (tpcanHandle == null) {
			tpcanHandle = TPCANBaudrateUtil.getTPCANHandle(devType);
		}
		// The field keeps the handle after release, so a later connect reopens the same channel.
		status = pcanBasic.Uninitialize(tpcanHandle);
		System.out.println("CloseDevice : " + status);
		if (status != null && status == TPCANStatus.PCAN_ERROR_OK) {
			return 1;
		} else {
			return 0;

		}
	}

	// 得到缓冲区帧数量。
	public long GetReceiveNum(int DevType, int DevIndex, int CANIndex) {
		// Returns the constant 1 for any arguments and never queries the adapter.
		return 1;
	}

	public int ResetCAN(int devType) {
		TPCANStatus status = null;
		if (tpcanHandle == null) {
			tpcanHandle = TPCANBaudrateUtil.getTPCANHandle(devType);
		}
		// Resets the channel through PCANBasic and maps its status to 1 or 0 like the other calls.
		status = pcanBasic.Reset(tpcanHandle);
		System.out.println("ResetCAN : " + status);
		if (status != null && status == TPCANStatus.PCAN_ERROR_OK) {
			return 1;
		} else {
			return 0;
		}
	}

	public int Transmit(int DevType, int DevIndex, int CANIndex, VCI_CAN_OBJ.ByReference pSend, long Len) {

		TPCANStatus status = null;
		TPCANMsg canMessage = new TPCANMsg();
		if (tpcanHandle == null) {
			tpcanHandle = TPCANBaudrateUtil.getTPCANHandle(devType);
		}

		canMessage.setID(pSend.ID);
		canMessage.setLength(pSend.DataLen);
		// Always sends an extended frame, so 29-bit IDs such as 0x10640032 in main fit. The
		// message length comes from DataLen, but the data count comes from the array length.
		canMessage.setType(TPCANMessageType.PCAN_MESSAGE_EXTENDED);
		canMessage.setData(pSend.Data, (byte) pSend.Data.length);
		status = pcanBasic.Write(tpcanHandle, canMessage);
		// Only the status of the single Write decides the result. Len is not read.
		if (status == TPCANStatus.PCAN_ERROR_OK) {
			return 1;
		} else {
			return 0;
		}
	}

	public int Transmit(int DevType, int DevIndex, int CANIndex, VCI_CAN_OBJ.ByReference pSend[], int start, long len) {

		TPCANStatus status = null;
		if (tpcanHandle == null) {
			tpcanHandle = TPCANBaudrateUtil.getTPCANHandle(devType);
		}
		// Writes frames start through start+len-1. Only the last Write's status is returned, and
		// len 0 leaves status null, which gives 0.
		for (int i = 0; i < len; i++) {
			TPCANMsg canMessage = new TPCANMsg();
			VCI_CAN_OBJ.ByReference frame = pSend[start + i];
			canMessage.setID(frame.ID);
			canMessage.setLength(frame.DataLen);
			canMessage.setType(TPCANMessageType.PCAN_MESSAGE_EXTENDED);
			canMessage.setData(frame.Data, (byte) frame.Data.length);
			status = pcanBasic.Write(tpcanHandle, canMessage);
		}
		if (status == TPCANStatus.PCAN_ERROR_OK) {
			return 1;
		} else {
			return 0;
		}
	}

	public int Transmit(int DevType, int DevIndex, int CANIndex, VCI_CAN_OBJ.ByReference pSend[]) {

		TPCANStatus status = null;
		if (tpcanHandle == null) {
			tpcanHandle = TPCANBaudrateUtil.getTPCANHandle(devType);
		}
		// Sends every array element in order. As above, an empty array returns 0 and only the
		// final write's status counts.
		for (int i = 0; i < pSend.length; i++) {
			TPCANMsg canMessage = new TPCANMsg();
			VCI_CAN_OBJ.ByReference frame = pSend[i];
			canMessage.setID(frame.ID);
			canMessage.setLength(frame.DataLen);
			canMessage.setType(TPCANMessageType.PCAN_MESSAGE_EXTENDED);
			canMessage.setData(frame.Data, (byte) frame.Data.length);
			status = pcanBasic.Write(tpcanHandle, canMessage);
		}
		if (status == TPCANStatus.PCAN_ERROR_OK) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public int ReadErrInfo(int DevType, int DevIndex, int CANIndex, VCI_ERR_INFO.ByReference struct) {
		// Returns 0 and leaves struct untouched.
		return 0;
	}

	@SuppressWarnings("unused")
	public static void main(String[] args) {
		// Demo: connects, sends one frame, then starts 100 threads that each loop sending three
		// frames and reading one. The main thread loops sending and logging whatever it reads.
		int i = 0;
		i++;
		int count = 0;
		VCI_INIT_CONFIG.ByReference config = new VCI_INIT_CONFIG.ByReference();
		config.Timing0 = 0x00;
		config.Timing1 = 0x1c;
		PCanDriver can = new PCanDriver(81, 0, config);
		int status = can.connect();
		System.out.println("connect result: " + status);

		VCI_CAN_OBJ.ByReference rev = new VCI_CAN_OBJ.ByReference();
		rev.ID = 0x7B1;
		rev.ID = 0x10640032;
		byte[] datas = new byte[] { 0x10, 0x20, 0x30 };
		rev.Data = datas;
		rev.DataLen = (byte) rev.Data.length;
		rev.RemoteFlag = 1;
		// send ignores RemoteFlag and writes an extended data frame.
		can.send(rev.ID, rev.DataLen, rev.Data);
		VCI_CAN_OBJ.ByReference ret = null;
		for (int j = 0; j < 100; j++) {
			// All threads share the same driver, handle and counters.
			new Thread(new Runnable() {

				@Override
				public void run() {
					while (true) {
						int id0 = 0x10640032;
						byte[] datas0 = new byte[] { 0x20, 0x00, 0x03 };

						int id1 = 0x10640032;
						byte[] datas1 = new byte[] { 0x20, 0x03, 0x1 };

						int id2 = 0x10640033;
						byte[] datas2 = new byte[] { 0x20, 0x00, 0x03 };

						can.send(id0, datas0.length, datas0);
						can.send(id1, datas1.length, datas1);
						can.send(id2, datas2.length, datas2);

						can.revice();
						delay(2);
					}
				}
			}).start();
		}
		int times = 0;
		while (true) {
			can.send(rev.ID, rev.DataLen, rev.Data);
			// revice returns null when the read fails. Only non-null frames are counted and
			// logged.
			ret = can.revice();
			if (ret != null) {
				count++;
				log(ret.ID, ret.Data, count, ret.DataLen);
			}
			times++;
		}
	}

	public static void delay(int time) {
		try {
			// An interrupt is printed and swallowed, so the sleep simply ends early.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void log(int id, byte[] bytes, int count, int leng) {
		StringBuffer sb = new StringBuffer();
		if (bytes != null) {
			// Pads with zeros and keeps the last eight hex digits. For example, 0x7B1 becomes
			// "00000000007B1", which becomes "000007B1".
			String str = "0000000000" + Integer.toHexString(id).toUpperCase();
			sb.append(count + "=");
			sb.append("ID:");
			sb.append(str.substring(str.length() - 8));
			sb.append(" Data:");
			for (byte b : bytes) {
				// A negative byte widens to an int. For example, -1 gives "00FFFFFFFF", and the
				// last two characters give "FF", while 5 gives "005", which gives "05".
				str = "00" + Integer.toHexString(b).toUpperCase();
				sb.append(str.substring(str.length() - 2) + " ");
			}
			sb.append(" , leng = " + leng);
		} else {
			sb.append("bytes = null ");
		}
		System.out.println(sb.toString());

	}

	@Override
	public void disConnect() {
		// On a failed close the flag keeps its previous value.
		if (CloseDevice(devType) == 1) {
			isConnect = false;
		}
	}

	@Override
	public int connect() {
		isConnect = false;
		// On the first call the handle is null, so CloseDevice resolves it from devType alone
		// before InitCAN sets it again.
		disConnect();
		int ret = 0;
		System.out.println(" Connect thread name  = " + Thread.currentThread().getName());
		ret = InitCAN(devType, devIndex, configCan);
		// On failure InitCAN's 0 is returned and isConnect stays false from the line above.
		if (ret != 1) {
			return ret;
		}
		isConnect = (ret == 1) ? true : false;
		return ret;
	}

	@Override
	public boolean isConnect() {
		return isConnect;
	}

	@Override
	public void setConnect(boolean isConnect) {
	}

	/**
	 * Sequence number used in the variable names that println writes. It goes up after each call
	 * whether or not the file write worked.
	 */
	int i = 0;

	void println(int id, int length, byte[] data) {

		// Builds Java-declaration-style text for one frame: the ID in hex and each byte as a
		// signed decimal cast.
		StringBuffer sb = new StringBuffer();
		sb.append("int id" + i + "=" + Integer.toHexString(id) + ";\r\n");

		sb.append("byte[] datas" + i + " = new byte[]{");
		// This loop's local i shadows the field, so the names above still use the field's value.
		for (int i = 0; i < data.length; i++) {
			sb.append("(byte)" + data[i] + ",");
		}
		sb.append("};\r\n");

		File file = new File("D:\\Moniter\\datas.txt");
		FileOutputStream fio = null;
		try {
			if (file.isFile() && !file.exists()) {
				file.createNewFile();
			}
			// Opens in append mode, so each call adds to the end of the file.
			fio = new FileOutputStream(file, true);
			fio.write(sb.toString().getBytes());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fio != null) {
					fio.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		i++;

	}

	@Override
	public int send(int id, int length, byte[] data) {

		TPCANStatus status = null;
		TPCANMsg canMessage = new TPCANMsg();

		if (tpcanHandle == null) {
			tpcanHandle = TPCANBaudrateUtil.getTPCANHandle(devType);
		}
		canMessage.setID(id);
		// The length is cast to byte and used both as the frame length and as the number of data
		// bytes copied.
		canMessage.setLength((byte) length);
		canMessage.setType(TPCANMessageType.PCAN_MESSAGE_EXTENDED);
		canMessage.setData(data, (byte) length);
		// Catching Throwable means a native failure leaves status null, and the method returns 0
		// instead of throwing.
		try {
			status = pcanBasic.Write(tpcanHandle, canMessage);
		} catch (Throwable e) {
			LogUtil.instance.logError(e);
			e.printStackTrace();
		}
		if (status == TPCANStatus.PCAN_ERROR_OK) {
			txCount++;
			// Each successful write sleeps 2 ms before returning, which paces back-to-back sends.
			delay(2);
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public VCI_CAN_OBJ.ByReference revice() {

		TPCANStatus status = null;
		TPCANMsg canMessage = new TPCANMsg();
		if (tpcanHandle == null) {
			tpcanHandle = TPCANBaudrateUtil.getTPCANHandle(devType);
		}
		VCI_CAN_OBJ.ByReference struct = new VCI_CAN_OBJ.ByReference();
		// The timestamp argument is null. Any status other than OK, including an empty receive
		// queue, makes this return null.
		status = pcanBasic.Read(tpcanHandle, canMessage, null);
		if (status == TPCANStatus.PCAN_ERROR_OK) {
			struct.ID = canMessage.getID();
			struct.Data = canMessage.getData();
			struct.DataLen = canMessage.getLength();
			// RemoteFlag receives the message-type byte from the library, not a 0/1 remote bit.
			struct.RemoteFlag = canMessage.getType();
			rxCount++;
			return struct;
		} else {
			return null;
		}
	}

	@Override
	public int Receive(VCI_CAN_OBJ.ByReference struct[], int Len, int WaitTime) {
		TPCANStatus status = null;
		TPCANMsg canMessage = new TPCANMsg();
		if (tpcanHandle == null) {
			tpcanHandle = TPCANBaudrateUtil.getTPCANHandle(devType);
		}
		status = pcanBasic.Read(tpcanHandle, canMessage, null);
		if (struct != null && status == TPCANStatus.PCAN_ERROR_OK) {

			struct[0].ID = canMessage.getID();
			struct[0].Data = canMessage.getData();
			struct[0].DataLen = canMessage.getLength();
			struct[0].RemoteFlag = canMessage.getType();
			rxCount++;

			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * @return the rxCount
	 */
	@Override
	public int getRxCount() {
		return rxCount;
	}

	/**
	 * @param rxCount
	 *            the rxCount to set
	 */
	@Override
	public void setRxCount(int rxCount) {
		this.rxCount = rxCount;
	}

	/**
	 * @return the txCount
	 */
	@Override
	public int getTxCount() {
		return txCount;
	}

	/**
	 * @param txCount
	 *            the txCount to set
	 */
	@Override
	public void setTxCount(int txCount) {
		this.txCount = txCount;
	}

	@Override
	public int send(VCI_CAN_OBJ.ByReference data) {

		TPCANStatus status = null;
		TPCANMsg canMessage = new TPCANMsg();

		if (tpcanHandle == null) {
			tpcanHandle = TPCANBaudrateUtil.getTPCANHandle(devType);
		}
		canMessage.setID(data.ID);
		// Here DataLen sets both the frame length and the data count, unlike Transmit, which uses
		// the array length for the data.
		canMessage.setLength(data.DataLen);
		canMessage.setType(TPCANMessageType.PCAN_MESSAGE_EXTENDED);
		canMessage.setData(data.Data, data.DataLen);
		try {
			status = pcanBasic.Write(tpcanHandle, canMessage);
		} catch (Throwable e) {
			LogUtil.instance.logError(e);
			e.printStackTrace();
		}
		// Same success path as the other send: bump txCount, pause 2 ms, return 1.
		if (status == TPCANStatus.PCAN_ERROR_OK) {
			txCount++;
			delay(2);
			return 1;
		} else {
			return 0;
		}

	}
}
