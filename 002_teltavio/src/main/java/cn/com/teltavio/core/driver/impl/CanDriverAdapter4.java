/*
 * Adapts a CAN controller card, obtained from a driver factory, to the Driver interface: connect
 * opens the card and starts a receive thread, and the write methods turn request models into CAN
 * frames through the Protocol and wait for replies. The receive thread hands every incoming frame
 * to the controller monitor, sends any confirmation frame the protocol asks for, and routes frames
 * matching reviceId to the ISO 15765 parser for currentCmd or into the byte buffer buf. Other
 * frames go to the controller as unsolicited data. Writers and the receive thread share reviceId,
 * currentCmd, buf, pos and ret, and meet on two monitors: buf for plain replies and lock for UDS
 * replies. setProtocol must precede any write, since the write paths use the protocol without a
 * null check.
 */
package cn.com.teltavio.core.driver.impl;

import cn.com.teltavio.core.driver.CanDriverFactory;
import cn.com.teltavio.core.driver.CanDriverInterface;
import cn.com.teltavio.core.driver.Driver;
import cn.com.teltavio.core.driver.factory.ZlgDriverFactory;
import cn.com.teltavio.core.exception.ExceptionConst;
import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.ModbusDevice;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.util.ISO15765Util;
import cn.com.teltavio.core.util.MyLogger;
import cn.com.teltavio.protocol.Protocol;
import cn.com.teltavio.protocol.impl.CanYiDongProtocol;

import java.text.SimpleDateFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

public class CanDriverAdapter4 extends AbsCanDriver implements Driver {

	/**
	 * Source of the card driver; the no-arg constructor uses ZlgDriverFactory, and connect passes
	 * config to it first when config is set.
	 */
	private CanDriverFactory<DriverConfig> canDriverFactory;

	private CanDriverInterface can; // 控制卡类

	private DriverConfig config;

	private Protocol protocol;

	/**
	 * Reply CAN ID the current request waits for; 0 means no reply is expected, so writers return
	 * at once and run treats every frame as unsolicited.
	 */
	private int reviceId;

	/**
	 * Snapshot of buf taken by addBuffer once the protocol reports the reply complete;
	 * writeData(frame) waits for it to become non-null.
	 */
	private byte[] ret;

	/**
	 * Overwritten by protocol.getTimeOut() on each writeData(frame) call.
	 */
	private int timeout = 2000;

	/**
	 * Accumulates data bytes of non-UDS reply frames; pos is the fill level, and buf doubles as
	 * the monitor between addBuffer and writeData(frame).
	 */
	private byte[] buf = new byte[10000];

	private int pos = 0;

	private int readLength = 0;

	private ModbusDevice driverController;

	long now = 0;

	/**
	 * Counts consecutive non-1 send results across writeData(frame) and writeDataNoWait; the third
	 * in a row throws, and any success resets it.
	 */
	private int sendFailTimes = 0;

	private int retConnect = 0;

	/**
	 * Protocol start index taken from the first reply frame after write resets it to -1; copied
	 * into the result model.
	 */
	private int startSubIndex = -1;

	private boolean isRun = true;

	/**
	 * run keeps looping only while this field refers to its own thread, so starting a new receive
	 * thread makes an older one exit.
	 */
	private Thread thread;// 当前接收线程

	private long lastReviceTime;

	/**
	 * Receives frames whose first data byte is 0x30 from run; sendBatch clears it before each
	 * batch.
	 */
	private BlockingQueue<VCI_CAN_OBJ> flows = new LinkedBlockingQueue<VCI_CAN_OBJ>();

	/**
	 * Reused for every Receive call; holds up to 100 frames per batch.
	 */
	private VCI_CAN_OBJ.ByReference[] readBuffer = (VCI_CAN_OBJ.ByReference[]) new VCI_CAN_OBJ.ByReference().toArray(100);

	private ModbusModel currentCmd;

	/**
	 * Monitor shared by run and writeData(frame, timeout) for UDS reply completion.
	 */
	private String lock = "Locks CanDriverAdapter4";

	public CanDriverAdapter4() {
		canDriverFactory = new ZlgDriverFactory();
	}

	public CanDriverAdapter4(CanDriverFactory<DriverConfig> canDriverFactory) {
		this.canDriverFactory = canDriverFactory;
	}

	@Override
	public void run() {
		VCI_CAN_OBJ.ByReference rev = null;
		// Ends when disConnect clears isRun or startThread replaces the thread; while no card is
		// open it polls every 100 ms.
		while (isRun && thread == Thread.currentThread()) {
			if (can == null) {
				delay(100);
				continue;
			}
			try {
				// len is the number of frames filled in readBuffer; only the first len entries are
				// processed.
				int len = can.Receive(readBuffer, 100, 5);
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						try {
							rev = readBuffer[i];
							// Every received frame is reported to the monitor before any
							// filtering.
							reviceMonitor(rev.ID, rev.Data);
							if (rev == null) {
								continue;
							}
							if (protocol != null) {
								// Some frames require an acknowledgement frame from the protocol,
								// which is sent back before routing.
								VCI_CAN_OBJ.ByReference confirmRetData = protocol.getConfirmRetData(rev);
								if (confirmRetData != null) {
									confirmWriteData(confirmRetData);
								}
								// Besides an exact ID match, when reviceId equals the first
								// constant any frame whose ID masked with 0xffffff00 equals the
								// second constant is also accepted, so only the low byte may
								// differ.
								if (reviceId != 0 && (rev.ID == reviceId || (reviceId == 166723438 && 166686208 == (rev.ID & 0xffffff00)))) {
									if (ISO15765Util.isUDSID(rev.ID)) {
										// flow control frame
										if (rev.Data[0] == 0x30) {
											flows.add(rev);
										}
										if (reviceId != 0
												&& (reviceId == rev.ID || (reviceId == 166723438 && 166686208 == (rev.ID & 0xffffff00)))) {
											ISO15765Util.parseData(rev, currentCmd);
											// Wakes writeData(frame, timeout) once the parsed
											// position has reached the expected reply length.
											synchronized (lock) {
												if (currentCmd.getSrcRetData() != null && currentCmd.getSrcRetData().length <= currentCmd.getPos()) {
													try {
														lock.notifyAll();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
										}
									} else {
										// Non-UDS replies are reassembled byte-wise in buf, and
										// addBuffer decides when the reply is complete.
										addBuffer(rev.Data, rev.DataLen);
									}
								} else {
									if (driverController != null) {
										// Frames not awaited by a request are offered to the
										// protocol; a recognised model goes to the receive queue,
										// anything else is posted raw with a copy of its bytes.
										ModbusModel m = protocol.isUseful(rev.ID, rev.Data, rev.DataLen);
										if (m != null)
											driverController.getReviceQueue().add(m, 0);
										else
											driverController.postSpecialRevice(rev.ID, copyDatas(rev.Data, rev.DataLen));
									}
								}
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					// Updated once per non-empty batch, after all its frames were handled.
					lastReviceTime = System.currentTimeMillis();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the first len bytes; returns null when len is zero or negative or src is null.
	 */
	private byte[] copyDatas(byte[] src, byte len) {
		if (len <= 0 || src == null) {
			return null;
		}
		byte[] copyDatas = new byte[len];
		System.arraycopy(src, 0, copyDatas, 0, len);
		return copyDatas;
	}

	/**
	 * Wraps a received frame in a model with an 8-digit hex ID label and timestamp; skipped when
	 * no controller is set.
	 */
	private void reviceMonitor(int id, byte[] datas) {
		if (driverController != null) {
			ModbusModel model = new ModbusModel();
			model.setId(id);
			model.setIdInfo(getHex(id, 8));
			model.setData(datas);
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
	 * Called from the receive thread under the buf monitor, so pos and ret change atomically with
	 * respect to writeData(frame).
	 */
	public void addBuffer(byte[] buffer, int length) {
		synchronized (buf) {
			pos += protocol.arrayCopy(buffer, buf, pos, length);
			if (startSubIndex <= -1) {
				// Only the first frame of a reply sets the start index; later frames keep it.
				startSubIndex = protocol.getStartSubIndex(buffer);
			}
			// When complete, buf[0..pos) is copied so later frames cannot alter the returned
			// reply, and the waiting writer is woken.
			if (protocol.isReadEnd(readLength, pos, buffer)) {
				byte[] rets = new byte[pos];
				System.arraycopy(buf, 0, rets, 0, pos);
				ret = rets;
				buf.notifyAll();
			}
		}
	}

	public void log(VCI_CAN_OBJ.ByReference o) {
		if (o == null)
			return;
		logWriteData(o.Data, "revice : (" +Integer.toHexString(o.ID) + ") ,");
	}

	/**
	 * Pads with eleven zeros and keeps the last len hex digits in upper case; for example x =
	 * 0x1A, len = 8 gives "0000001A", and a byte -1 with len = 2 gives "FF".
	 */
	@Override
	public String getHex(int x, int len) {
		String ret = "00000000000" + Integer.toHexString(x);
		ret = ret.length() < len ? ret : ret.substring(ret.length() - len);
		ret = ret.toUpperCase();
		return ret;
	}

	@Override
	public void init() throws ModbusMointorException {

	}

	@Override
	public void close() throws ModbusMointorException {

	}

	/**
	 * Returns true only when the card's connect returned 1; a Throwable from the factory or card
	 * is rethrown as ModbusMointorException, with UnsatisfiedLinkError mapped to 1000,
	 * NoClassDefFoundError to 1001 and other Errors to 1002.
	 */
	@Override
	public boolean connect() throws ModbusMointorException {

		try {
			if (config != null) {
				canDriverFactory.setDriverConfig(config); // 设置控制卡类型
			}
			can = canDriverFactory.getDriver();
			retConnect = can.connect();
			System.out.println("can.connect()++++++++++++++++++++++++++++++++++++++++++++");
		} catch (Exception e) {
			e.printStackTrace();
			retConnect = 0;
			can = null;
			this.logError(e);
			throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, ExceptionConst.CONFIG_PORT_EXCEPTION_INFO);
		} catch (Error e) {
			e.printStackTrace();
			retConnect = 0;
			can = null;
			log(e.getMessage() + " : " + e.getCause());
			if (e instanceof java.lang.UnsatisfiedLinkError)
				throw new ModbusMointorException(1000, e.getMessage());
			else if (e instanceof java.lang.NoClassDefFoundError)
				throw new ModbusMointorException(1001, e.getMessage());
			else
				throw new ModbusMointorException(1002, e.getMessage());
		} finally {
			// Runs on both success and exception: any result other than 1 drops the card, and only
			// a result of 1 starts the receive thread.
			if (retConnect != 1) {
				System.out.println( "canDeriverAdater connect ret != 1 ,连接失败");
				retConnect = 0;
				can = null;
			} else {
				System.out.println( "canDeriverAdater connect ret = 1 ,连接成功");
				startThread();
			}
		}
		if (retConnect == 1) {
			return true;
		} else
			return false;
	}

	public void log(String msg) {
		MyLogger.logger.log(Level.INFO, msg);
	}

	public void logError(Exception exception) {
		MyLogger.logger.log(Level.INFO, "driver err", exception);
	}

	/**
	 * Does nothing when not connected; otherwise a failing card disconnect is printed, and the
	 * adapter is still marked disconnected and the receive loop stopped.
	 */
	@Override
	public void disConnect() throws ModbusMointorException {
		if (can != null) {
			try {
				can.disConnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			isRun = false;
			can = null;
			retConnect = 0;
		}

	}

	@Override
	public void setConfig(DriverConfig config) {
		this.config = config;
	}

	@Override
	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	@Override
	public boolean isConnect() {
		if (retConnect == 1)
			return true;
		else
			return false;
	}

	/**
	 * UDS send IDs go to writeUDS; other requests send each protocol frame through writeData,
	 * retrying a frame while no reply arrives and a reply is expected.
	 */
	@Override
	public ModbusModel write(ModbusModel data, int reWriteTimes) throws ModbusMointorException {

		if (ISO15765Util.UDS_IDS.get(data.getSendId()) != null) {
			return writeUDS(data, reWriteTimes);
		}
		VCI_CAN_OBJ.ByReference[] pSend = protocol.getCanSend(data);
		sendId = data.getSendId();
		reviceId = data.getRetId();
		byte[] returns = null;
		int resend = 0;
		currentCmd = data;
		// With reWriteTimes = 1 a silent frame is tried twice: resend becomes 1, then 2 > 1 ends
		// the inner loop, and the next outer check stops the remaining frames.
		loop: for (int i = 0; i < pSend.length;) {
			if (resend > reWriteTimes) {
				break loop;
			} else
				resend = 0;
			while (true) {
				startSubIndex = -1;
				returns = writeData(pSend[i]);
				if (returns == null && reviceId != 0)
					resend++;
				if (resend > reWriteTimes || returns != null || reviceId == 0) {
					break;
				}
			}
			delay();
			i++;
		}

		// Only the reply to the last frame sent is passed to the protocol for splitting.
		ModbusModel ret = protocol.SplitData(data, returns);
		if (ret != null) {
			ret.setStartSubIndex(startSubIndex);
			ret.setId(reviceId);
		}
		// Clearing reviceId makes run treat later frames as unsolicited.
		reviceId = 0;
		currentCmd = null;
		return ret;
	}

	/**
	 * Sends a possibly multi-frame ISO 15765 request: the first frame without waiting, middle
	 * frames in blocks of the block size, and the last frame through writeData(frame, timeout),
	 * which waits for currentCmd to be fully parsed.
	 */
	public synchronized ModbusModel writeUDS(ModbusModel data, int reWriteTimes) throws ModbusMointorException {
		if (data == null || data.getData() == null) {
			return data;
		}
		VCI_CAN_OBJ.ByReference[] cmds = protocol.getCanSend(data);
		sendId = data.getSendId();
		if (sendId == 166723438) {
			reviceId = sendId;// 协议检测至，只要是这个发送id，接收id也是这个
		} else {
			reviceId = data.getRetId();
		}
		currentCmd = data;
		int delay = 0;
		byte[] returns = null;
		int resend = 0;
		if (cmds != null && cmds.length > 1) {
			loop: for (int i = 0; i < cmds.length; i++) {
				if (resend > reWriteTimes) {
					break loop;
				}

				if (i == 0) {
					writeDataNoWait(cmds[0]);
					if (delay > 0)
						delay(delay);
				} else if (i == cmds.length - 1) {
					returns = writeData(cmds[cmds.length - 1], (int) data.getNextTime());
					if (delay > 0)
						delay(delay);
				} else {
					// left counts frames from i through the last; for 6 frames and block size 2,
					// frames 1-2 and 3-4 go as batches and i lands on 5, the last frame.
					int left = cmds.length - i;
					int block = ISO15765Util.getBS();
					int flowtime = 150;
					if (block == 0) {
						// A block size of 0 is treated as 255 frames per batch.
						block = 255;
						flowtime = 0;
					}
					if (left > block) {
						if (i < 0xff) {
							sendBatch(cmds, i, block, flowtime, ISO15765Util.SDTIME);
							i += (block - 1);
						} else {
							sendBatch(cmds, i, block + 1, flowtime, ISO15765Util.SDTIME);
							i += block;
						}
					} else {
						// Sends every frame except the last, then sets i so the loop's increment
						// lands on the last index; with 5 frames and i = 1 this sends frames 1-3
						// and moves i to 4.
						sendBatch(cmds, i, left - 1, 0, ISO15765Util.SDTIME);
						i += (left - 2);
					}
					if (delay > 0)
						delay(delay);
				}
			}
		} else if (cmds.length == 1) {
			if (delay > 0)
				delay(delay);
			returns = writeData(cmds[0], (int) data.getNextTime());
		}

		ModbusModel ret = protocol.SplitData(data, returns);
		if (ret != null)
			ret.setStartSubIndex(startSubIndex);
		return ret;
	}

	/**
	 * Sends len frames from start, sleeping dtime ms after each when dtime > 0; send failures are
	 * printed and the batch continues.
	 */
	public int sendBatch(VCI_CAN_OBJ.ByReference[] canMsg, int start, int len, int time, int dtime) {
		int ret = 0;
		this.flows.clear();
		if (dtime <= 0) {
			for (int i = 0; i < len; i++) {
				try {
					this.writeDataNoWait(canMsg[start + i]);
				} catch (ModbusMointorException e) {
					e.printStackTrace();
				}
			}
		} else {
			for (int i = 0; i < len; i++) {
				try {
					this.writeDataNoWait(canMsg[start + i]);
				} catch (ModbusMointorException e) {
					e.printStackTrace();
				}
				delay(dtime);
			}
		}
		return ret;
	}

	/**
	 * Waits in 5 ms slices on lock, rechecking the parse state each slice, so a missed notify
	 * costs at most one slice.
	 */
	public byte[] writeData(VCI_CAN_OBJ.ByReference frame, int timeout) throws ModbusMointorException {
		byte[] myret = null;
		try {
			checkPort();
			sendMonitor(frame.ID, frame.Data);

			can.send(frame);
			long start = System.currentTimeMillis();
			if (reviceId == 0)
				return myret;
			// Done when currentCmd's expected reply buffer exists and pos has reached its length,
			// or when timeout ms have passed.
			while (currentCmd.getSrcRetData() == null || currentCmd.getPos() < currentCmd.getSrcRetData().length) {
				if (System.currentTimeMillis() - start >= timeout) {
					break;
				}
				synchronized (lock) {
					try {
						lock.wait(5);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log("发送数据异常：" + e.getMessage());
			this.logError(e);
			throw new ModbusMointorException(202, "设备写数据异常");
		} finally {
			pos = 0;
		}
		reviceId = 0;
		// On timeout this is whatever srcRetData holds, possibly partly filled or null.
		return currentCmd.getSrcRetData();
	}

	/**
	 * Sends one frame without reading a reply; a ModbusMointorException passes through unchanged,
	 * and other exceptions, including the no-port RuntimeException, become code 202.
	 */
	public void writeDataNoWait(VCI_CAN_OBJ.ByReference frame) throws ModbusMointorException {
		try {

			checkPort();
			sendMonitor(frame.ID, frame.Data);

			int sret = can.send(frame);
			if (sret == 1) {
				sendFailTimes = 0;
			} else {
				sendFailTimes++;
				if (sendFailTimes >= 3) {
					throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, "发送数据失败");
				}
			}
		} catch (ModbusMointorException me) {
			throw me;
		} catch (Exception e) {
			e.printStackTrace();
			log("发送数据异常：" + e.getMessage());
			this.logError(e);
			throw new ModbusMointorException(202, "设备写数据异常");
		}
	}

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Appends each byte as two upper-case hex digits, then the awaited reply ID and a millisecond
	 * timestamp.
	 */
	private void logWriteData(byte[] datas, String type) {
		StringBuffer retStr = new StringBuffer(type);
		if (datas != null)
			for (byte data : datas) {
				retStr.append(this.getHex(data, 2)).append(" ");
			}
		else
			retStr.append(" datas =null ");
		retStr.append("  ,reviceId = ").append(Integer.toHexString(reviceId)).append(" ,time = ").append(sdf.format(System.currentTimeMillis()));
		log(retStr.toString());
	}

	/**
	 * Throws a RuntimeException when no card is open; callers wrap it as code 202.
	 */
	private void checkPort() {
		if (null == can) {
			log("没有选择端口");
			throw new RuntimeException("没有选择端口，请选择端口");
		}
	}

	@Override
	public byte[] write(byte[] data) throws ModbusMointorException {
		return null;
	}

	/**
	 * Makes up to four send attempts, 2 ms apart after each retry, and reports the frame to the
	 * monitor once whether or not a send succeeded.
	 */
	public void confirmWriteData(VCI_CAN_OBJ.ByReference data) {
		if (data == null) {
			log("设备写确认数据异常");
			return;
		}
		checkPort();
		int sret = 0;
		int repeat = 1;
		sret = can.send(data);
		while (sret != 1 && repeat <= 3) {
			sret = can.send(data);
			repeat++;
			delay(2);
		}
		sendMonitor(data.ID, data.Data);
	}

	/**
	 * Reports an outgoing frame to the controller before or after sending; skipped when no
	 * controller is set.
	 */
	@Override
	public void sendMonitor(int id, byte[] data) {
		if (driverController != null) {
			ModbusModel send = new ModbusModel();
			send.setId(id);
			send.setIdInfo(this.getHex(id, 8));
			send.setData(data);
			send.setTime(System.currentTimeMillis());
			driverController.preSend(send);
		}
	}

	/**
	 * ret and pos are cleared before sending; the caller's timeout loop then waits for the receive
	 * thread to set ret through addBuffer.
	 */
	public byte[] writeData(VCI_CAN_OBJ.ByReference data) throws ModbusMointorException {
		byte[] myret = null;
		// Cleared before sending so an earlier reply, or a frame that came after it, is never
		// returned.
		ret = null;
		pos = 0;
		int sret = 0;
		int time = 0;
		try {
			checkPort();
			sendMonitor(data.ID, data.Data);
			// The expected reply length is taken before sending, so addBuffer sees it for the
			// first reply frame.
			readLength = protocol.getReadLength(data.ID, data.Data);
			sret = can.send(data);
			if (sret == 1) {
				sendFailTimes = 0;
			} else {
				sendFailTimes++;
				if (sendFailTimes >= 3) {
					throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, "发送数据失败");
				}
			}
			// A failed send returns null without waiting; only the third consecutive failure
			// throws.
			if (sret != 1) {
				return myret;
			}
			if (reviceId == 0)
				return myret;
			now = System.currentTimeMillis();
			timeout = protocol.getTimeOut();
			time = 0;
			// Time is counted in 100 ms waits rather than wall-clock: with timeout 2000 up to 21
			// waits run; the loop also ends if the card is disconnected.
			while (ret == null && can != null && time <= timeout) {
				synchronized (buf) {
					buf.wait(100);
					time += 100;
				}

			}
			long costTime = System.currentTimeMillis() - now;
			if (costTime >= 1000) {
				System.out.println("write and return cost : " + costTime);
			}
			myret = ret;
		} catch (ModbusMointorException me) {
			throw me;
		} catch (Exception e) {
			e.printStackTrace();
			log("发送数据异常：" + e.getMessage());
			this.logError(e);
			throw new ModbusMointorException(202, "设备写数据异常");
		} finally {
			pos = 0;
		}
		return myret;
	}

	/**
	 * Both counters report 0 while no card is open.
	 */
	@Override
	public int getRxCount() {
		if (can != null)
			return can.getRxCount();
		return 0;
	}

	@Override
	public int getTxCount() {
		if (can != null)
			return can.getTxCount();
		return 0;
	}

	@Override
	public void setController(ModbusDevice contorller) {
		this.driverController = contorller;
	}

	/**
	 * Builds a sample card configuration, connects through the default factory, and sends one
	 * request with one retry.
	 */
	public static void main(String[] args) {
		DriverConfig config = new DriverConfig();
		config.setAccCode(0);
		config.setAccMask(-1);
		config.setTiming0(1);
		config.setTiming1(0x1c);
		config.setFilter(1);
		config.setMode(0);
		config.setReserved(0);
		config.setDevType(4);
		config.setDevIndex(0);
		config.setCanIndex(0);
		CanDriverAdapter4 adapter = new CanDriverAdapter4();
		adapter.setProtocol(new CanYiDongProtocol());

		try {
			ModbusModel model = new ModbusModel();
			model.setAddr(128);
			model.setNum(26);
			model.setType(3);
			adapter.setConfig(config);
			adapter.connect();
			adapter.write(model, 1);
		} catch (ModbusMointorException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Sends the protocol bytes in 8-byte frames without waiting for a reply; 20 bytes give frames
	 * of 8, 8 and 4, and a failed send throws at once.
	 */
	@Override
	public ModbusModel write(ModbusModel model) throws ModbusMointorException {
		byte[] datas = protocol.getSend(model);
		int sendId = protocol.getsendId(model);
		model.setData(datas);
		byte[] returns = null;
		int writeLen = 8;
		int writeSegs = datas.length / 8;
		if (datas.length % 8 != 0)
			writeSegs++;
		byte[] writeData = null;
		for (int i = 0; i < writeSegs; i++) {
			if(i == writeSegs-1) {
				writeLen = datas.length % 8;
				writeLen = writeLen == 0?8:writeLen;
			}
			writeData = new byte[writeLen];
			System.arraycopy(datas, i*8, writeData, 0, writeLen);
			if (can.send( sendId, writeData.length, writeData) != 1) {
				throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, "发送数据失败");
			}
			sendMonitor(sendId, writeData);
		}
		return null;
	}

	/**
	 * Paces frames by the configured frame speed in ms; a value of 0 or less means no pause.
	 */
	private void delay() {
		try {
			int frameSpeed = 0;
			frameSpeed = ConfigurationController.getInstance().getConfiguration().getFrameSpeep();
			if (frameSpeed > 0)
				Thread.sleep(frameSpeed);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Setting thread before start lets the new thread pass its own identity check in run.
	 */
	private void startThread() {
		isRun = true;
		thread = new Thread(this);
		thread.start();
	}
}
