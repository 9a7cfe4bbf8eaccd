/*
 * Carries request and reply traffic over one CAN channel. It splits each outgoing payload into
 * 8-byte frames and rebuilds multi-frame replies. connect() opens the channel and registers this
 * object with the thread pool. Each run() call reads one frame: frames matching the pending reply
 * ID go to addBuffer, and the rest go to the protocol as unsolicited data. write() sends segments
 * through writeData, which waits on the buf lock until addBuffer finishes a reply or the protocol
 * timeout passes. The protocol and config must be set before connect() and write().
 */
package cn.com.teltavio.core.driver.impl;

import cn.com.teltavio.core.driver.CanDriverInterface;
import cn.com.teltavio.core.driver.Driver;
import cn.com.teltavio.core.exception.ExceptionConst;
import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.ModbusDevice;
import cn.com.teltavio.core.util.LogUtil;
import cn.com.teltavio.core.util.MyThreadPool;
import cn.com.teltavio.protocol.Protocol;
import cn.com.teltavio.protocol.impl.CanYiDongProtocol;

import java.text.SimpleDateFormat;

public class CanDriverAdapterUDS extends AbsDriver implements Driver {
	private CanDriverInterface can;
	private DriverConfig config;
	private Protocol protocol;
	private int sendId;
	/**
	 * Non-zero only while write() is running. run() uses it to tell reply frames from unsolicited
	 * ones, and zero tells writeData not to wait for a reply.
	 */
	private int reviceId;
	/**
	 * The finished reply. addBuffer publishes it under the buf lock, and writeData's finally block
	 * clears it.
	 */
	private byte[] ret;
	private int timeout = 2000;
	/**
	 * Holds the reply being rebuilt and serves as the lock that writeData waits on. pos is the
	 * next free offset.
	 */
	private byte[] buf = new byte[10000];
	private int pos = 0;
	/**
	 * Expected reply length. protocol.getReadLength sets it before each send, and addBuffer
	 * overwrites it from the header of a single or first frame.
	 */
	private int readLength = 0;
	private ModbusDevice driverController;
	long now = 0l;
	/**
	 * Counts failed sends in a row across writeData calls and resets on any success.
	 */
	private int sendFailTimes = 0;
	private int retConnect = 0;
	private int startSubIndex = -1;
	ModbusModel currentCmd;

	public void run() {
		if (can != null) {

			// A null frame is skipped but still passed to log(), which ignores null.
			VCI_CAN_OBJ.ByReference rev = can.revice();
			if (rev != null) {
				if (protocol != null) {
					// A frame counts as a reply only while a command is pending (reviceId
					// non-zero) and its ID matches.
					if (rev.ID == reviceId && reviceId != 0) {
						// If the protocol builds a confirmation frame for this reply, it is sent
						// back before the data is buffered.
						VCI_CAN_OBJ.ByReference confirmRetData = protocol.getConfirmRetData(rev);

						if (confirmRetData != null) {
							this.confirmWriteData(confirmRetData.ID, confirmRetData.Data);
						}
						this.addBuffer(rev.Data, rev.DataLen);
						reviceMonitor(rev.ID, rev.Data);
					} else {
						if (driverController != null) {

							// Frames outside a pending exchange go to the protocol, and only those
							// it turns into a model are queued, at index 0.
							ModbusModel m = protocol.isUseful(rev.ID, rev.Data, rev.DataLen);
							if (m != null) {
								driverController.getReviceQueue().add(m, 0);
							}
						}
					}
				}
			}
			log(rev);
		} else {
			System.err.println("can==null");
		}
	}

	private void reviceMonitor(int id, byte[] data) {
		if (driverController != null) {
			ModbusModel model = new ModbusModel();
			model.setId(id);
			model.setIdInfo(getHex(id, 8));
			model.setData(data);
			model.setTime(System.currentTimeMillis());

			driverController.postRevice(model);
		}
	}

	public void delay(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs currentCmd, which write() sets. Single and first frames are kept only if their
	 * response byte equals the request's first byte plus 0x40, either directly or after a 0x7F
	 * byte. Other frame kinds are appended without this check.
	 */
	public void addBuffer(byte[] buffer, int length) {
		// 接收
		int frameKind = (buffer[0] >> 4) & 0x0F;
		byte data[] = currentCmd.getData();
		if (frameKind == 0) {
			// 单帧
			if ((data[0] & 0xFF) + 0x40 == (buffer[1] & 0xFF)
					|| ((buffer[1] & 0xFF) == 0x7F && ((data[0] & 0xFF) + 0x40 == (buffer[2] & 0xFF)))) {
				// For a single frame, the low nibble is the length, so 0x06 means 6 bytes.
				readLength = (buffer[0] & 0x0f);
			} else
				return;
		} else if (frameKind == 1) {
			if ((data[0] & 0xFF) + 0x40 == (buffer[2] & 0xFF)
					|| ((buffer[2] & 0xFF) == 0x7F && ((data[0] & 0xFF) + 0x40 == (buffer[3] & 0xFF)))) {
				// 首帧
				readLength = (buffer[0] & 0x0f);
				// A first frame carries a 12-bit length. For example, 0x10 0x14 gives (0x0 << 8) |
				// 0x14 = 20 bytes.
				readLength = (readLength << 8) | ((buffer[1] & 0xFF));
			} else
				return;
		}
		synchronized (buf) {
			pos += protocol.arrayCopy(buffer, buf, pos, length);
			// Once the protocol judges the reply complete, a trimmed copy of buf is published and
			// the waiting writeData thread is woken.
			if (protocol.isReadEnd(readLength, pos, buffer)) {
				byte rets[] = new byte[pos];
				System.arraycopy(buf, 0, rets, 0, pos);
				ret = rets;
				buf.notifyAll();
			}
		}

	}

	public void log(VCI_CAN_OBJ.ByReference o) {
		if (o == null) {
			return;
		}
		logWriteData(o.Data, "revice : (" + Integer.toHexString(o.ID) + ") ,");
	}

	/**
	 * Pads with zeros and keeps the last len hex digits in upper case. For example, 0x7E8 with len
	 * 8 gives "000007E8", and a byte -1 with len 2 gives "FF".
	 */
	public String getHex(int x, int len) {
		String ret = "00000000000" + Integer.toHexString(x);
		ret = ret.length() < len ? ret : ret.substring(ret.length() - len);
		ret = ret.toUpperCase();
		return ret;
	}

	public void init() throws ModbusMointorException {

	}

	public void close() throws ModbusMointorException {

	}

	/**
	 * Returns true only when the driver's connect() reports 1. On failure it clears can and
	 * throws, so isConnect() stays false.
	 */
	public boolean connect() throws ModbusMointorException {

		try {
			VCI_INIT_CONFIG.ByReference configCan = new VCI_INIT_CONFIG.ByReference();
			configCan.AccCode = config.getAccCode();
			configCan.AccMask = config.getAccMask();
			// Only the low 8 bits of each config value reach the byte fields.
			configCan.Timing0 = (byte) (0xff & config.getTiming0());
			configCan.Timing1 = (byte) (0xff & config.getTiming1());
			configCan.Mode = (byte) (0xff & config.getMode());
			configCan.Filter = (byte) (0xff & config.getFilter());
			configCan.Reserved = config.getReserved();
			can = new CanDriver(config.getDevType(), config.getDevIndex(), config.getCanIndex(), config.getReserved(),
					configCan, null, null);

			retConnect = can.connect();
			System.out.println("can.connect()++++++++++++++++++++++++++++++++++++++++++++");
		} catch (Exception e) {
			e.printStackTrace();
			retConnect = 0;
			can = null;
			logError(e);
			throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, ExceptionConst.CONFIG_PORT_EXCEPTION_INFO);
		} catch (Error e) {
			e.printStackTrace();
			retConnect = 0;
			can = null;
			log(e.getMessage() + " : " + e.getCause());
			if (e instanceof java.lang.UnsatisfiedLinkError) {
				throw new ModbusMointorException(1000, e.getMessage());
			} else if (e instanceof java.lang.NoClassDefFoundError) {
				throw new ModbusMointorException(1001, e.getMessage());
			} else {
				throw new ModbusMointorException(1002, e.getMessage());
			}
		} finally {
			// This runs on the exception paths as well, so a failed attempt always leaves can null
			// and skips thread-pool registration.
			if (retConnect == 1) {
				System.out.println("canDeriverAdater connect ret = 1 ,连接成功");
				MyThreadPool.getInstance().addTask(this);
			} else {
				System.out.println("canDeriverAdater connect ret != 1 ,连接失败");
				retConnect = 0;
				can = null;
			}
		}
		if (retConnect == 1) {

			return true;
		} else {

			return false;
		}
	}

	public void log(String msg) {
		LogUtil.logInfo(msg);
	}

	public void logError(Exception exception) {
		LogUtil.logError(exception);
	}

	public void disConnect() throws ModbusMointorException {
		// The polling task is removed before the channel closes, so run() does not touch a closing
		// driver.
		MyThreadPool.getInstance().removeTask(this);
		if (can != null) {
			can.disConnect();
			can = null;
			retConnect = 0;
		}
	}

	public void setConfig(DriverConfig config) {
		this.config = config;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public boolean isConnect() {
		if (retConnect == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Synchronized, so only one command is in flight at a time. The reply passed to SplitData is
	 * the one returned for the last segment sent.
	 */
	public synchronized ModbusModel write(ModbusModel data, int reWriteTimes) throws ModbusMointorException {

		byte[] datas = protocol.getSend(data);
		sendId = protocol.getsendId(data);
		reviceId = protocol.getReviceId(sendId);
		data.setData(datas);
		currentCmd = data;
		byte[] returns = null;
		int writeLen = 8;

		// Rounds up. For example, a 20-byte payload makes 3 segments of 8, 8 and 4 bytes.
		int writeSegs = datas.length / 8;
		if (datas.length % 8 != 0) {
			writeSegs++;
		}
		int resend = 0;
		byte[] writeData = null;

		// If a segment runs out of retries, resend stays above reWriteTimes and the remaining
		// segments are not sent.
		for (int i = 0; i < writeSegs && resend <= reWriteTimes; i++) {
			resend = 0;
			if (i == (writeSegs - 1)) {
				writeLen = datas.length % 8;
				writeLen = (writeLen == 0 ? 8 : writeLen);
			}
			writeData = new byte[writeLen];
			System.arraycopy(datas, (i) * 8, writeData, 0, writeLen);
			resend = 0;
			// Resends while no reply comes, up to reWriteTimes extra attempts. When reviceId is 0,
			// it sends once and moves on.
			do {
				startSubIndex = -1;
				returns = writeData(sendId, writeData);

				// 未收到返回数据则重发
				if (returns == null && reviceId != 0) {
					resend++;
				}
				if (resend > reWriteTimes || returns != null || reviceId == 0) {
					break;
				}
			} while (true);
		}

		// Clearing the ID makes run() treat later frames as unsolicited.
		reviceId = 0;

		ModbusModel ret = protocol.SplitData(data, returns);
		if (ret != null) {
			ret.setStartSubIndex(startSubIndex);
		}
		return ret;
	}

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private void logWriteData(byte[] datas, String type) {
		StringBuffer retStr = new StringBuffer(type);
		if (datas != null) {
			for (byte data : datas) {
				retStr.append(getHex(data, 2)).append(" ");

			}
		} else {
			retStr.append(" datas =null ");
		}

		retStr.append("  ,reviceId = ").append(Integer.toHexString(reviceId)).append(" ,time = ")
				.append(sdf.format(System.currentTimeMillis()));

	}

	/**
	 * Its RuntimeException is wrapped by writeData as error 202.
	 */
	private void checkPort() {
		if (can == null) {
			log("没有选择端口");
			throw new RuntimeException("没有选择端口，请选择端口");
		}

	}

	public byte[] write(byte[] data) throws ModbusMointorException {
		return null;
	}

	/**
	 * Waits 50 ms before each attempt and sends up to four times until can.send returns 1.
	 */
	public void confirmWriteData(int id, byte[] data) {
		if (data != null && data.length > 0) {
			checkPort();
			sendMonitor(id, data);

			int sret = 0;
			int repeat = 0;
			do {
				delay(50);
				sret = can.send(id, data.length, data);
				repeat++;
			} while (sret != 1 && repeat <= 3);
		} else {
			log("设备写确认数据异常");
		}
	}

	public void sendMonitor(int id, byte[] data) {
		if (driverController != null) {
			ModbusModel send = new ModbusModel();
			send.setId(id);
			send.setIdInfo(getHex(id, 8));
			send.setData(data);
			send.setTime(System.currentTimeMillis());
			driverController.preSend(send);
		}
	}

	/**
	 * Sends one frame, then polls in 100 ms steps until addBuffer publishes ret, the channel
	 * closes, or the protocol timeout passes. Returns null on a failed send, when no reply is
	 * expected, or on timeout.
	 */
	public byte[] writeData(int id, byte[] data) throws ModbusMointorException {
		byte[] myret = null;
		int time = 0;
		try {
			checkPort();
			sendMonitor(id, data);

			readLength = protocol.getReadLength(id, data);

			logWriteData(data, "(send:" + Integer.toHexString(id) + ")");
			int sret = can.send(id, data.length, data);
			if (sret == 1) {
				this.sendFailTimes = 0;
			} else {
				this.sendFailTimes++;
				// A failure returns null for the first two tries in a row, and the third one
				// throws.
				if (this.sendFailTimes >= 3) {
					throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, "发送数据失败");
				}
			}

			if (sret != 1 || reviceId == 0) {
				// 发送失败或无需等待回复
				System.out.println("can.send fail reviceId " + reviceId + "sret = " + sret);
				return myret;
			}
			now = System.currentTimeMillis();
			timeout = protocol.getTimeOut();
			time = 0;
			while (ret == null && can != null && time <= timeout) {
				synchronized (buf) {
					buf.wait(100);
					time += 100;
				}
			}
			logWriteData(ret, "recive ：");

			myret = ret;
		} catch (ModbusMointorException me) {
			throw me;
		} catch (Exception e) {
			e.printStackTrace();
			log("发送数据异常：" + e.getMessage());
			logError(e);
			throw new ModbusMointorException(202, "设备写数据异常");
		} finally {

			// Resetting the buffer state here makes each send start a fresh reply, even after an
			// exception or timeout.
			pos = 0;
			ret = null;
		}
		return myret;

	}

	public int getRxCount() {
		if (can != null) {
			return can.getRxCount();
		}
		return 0;
	}

	public int getTxCount() {
		if (can != null) {
			return can.getTxCount();
		}
		return 0;
	}

	public void setController(ModbusDevice controller) {
		driverController = controller;
	}

	// 测试用的方法
	public static void main(String[] args) {

		// Manual check: it configures channel 0 of device index 0, connects, and sends one read
		// command with one retry.
		DriverConfig config = new DriverConfig();
		config.setAccCode(0x00000000);
		config.setAccMask(0xFFFFFFFF);
		config.setTiming0(1);
		config.setTiming1(0x1C);
		config.setFilter(1);
		config.setMode(0x00000000);
		config.setReserved(0x00000000);
		config.setDevType(4);
		config.setDevIndex(0);
		config.setCanIndex(0);

		CanDriverAdapterUDS adapter = new CanDriverAdapterUDS();
		adapter.setProtocol(new CanYiDongProtocol());
		try {
			ModbusModel model = new ModbusModel();
			model.setAddr(0x80);
			model.setNum(26);
			model.setType(0x03);
			adapter.setConfig(config);
			adapter.connect();
			adapter.write(model, 1);

		} catch (ModbusMointorException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends with zero retries, so each segment goes out once.
	 */
	public ModbusModel write(ModbusModel data) throws ModbusMointorException {

		return write(data, 0);
	}
}
