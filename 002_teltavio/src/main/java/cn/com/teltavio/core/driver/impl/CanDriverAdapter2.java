/*
 * Bridges a CAN driver obtained from a factory to the Driver interface. On a successful connect,
 * this object runs as its own receive thread. write encodes a request through the Protocol, cuts
 * it into frames of up to 8 bytes and sends each one through writeData. writeData waits on buf
 * until the receive thread, through addBuffer, builds a complete reply in ret, or until the
 * protocol timeout passes. The receive thread also sends the protocol's auto-confirm frames and
 * hands frames that are not the awaited reply to the controller. The fields ret, pos, readLength,
 * reviceId and startSubIndex are shared by the writing caller and the receive thread, and
 * setProtocol must be called before connect or write.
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
import cn.com.teltavio.core.util.LogUtil;
import cn.com.teltavio.protocol.Protocol;
import cn.com.teltavio.protocol.impl.CanYiDongProtocol;

import java.text.SimpleDateFormat;

public class CanDriverAdapter2 extends AbsCanDriver implements Driver {
	private CanDriverFactory<DriverConfig> canDriverFactory;
	private CanDriverInterface can;// can 驱动实例

	private DriverConfig config;
	private Protocol protocol;
	/**
	 * Both ids are set by write(ModbusModel, int) from the protocol. A reviceId of 0 means no
	 * reply is awaited, and it is reset to 0 after each such write.
	 */
	private int sendId, reviceId;

	/**
	 * Holds the completed reply built by addBuffer. It stays null until protocol.isReadEnd reports
	 * the end, and writeData polls it.
	 */
	private byte[] ret;
	private int timeout = 2000;
	/**
	 * Collects reply payloads at offset pos. It is also the monitor that writeData waits on and
	 * addBuffer notifies.
	 */
	private byte[] buf = new byte[10000];
	private int pos = 0;
	/**
	 * The reply length expected by protocol.getReadLength for the current send, passed on to
	 * isReadEnd.
	 */
	private int readLength = 0;
	private ModbusDevice driverController;

	long now = 0;
	/**
	 * Counts consecutive failed sends across calls; a successful send resets it.
	 */
	private int sendFailTimes = 0;
	/**
	 * Holds 1 only after a successful connect; isConnect and write's callers rely on it.
	 */
	private int retConnect = 0;
	/**
	 * A value of -1 means not yet set. The first reply frame after a reset records the protocol's
	 * start sub-index, which is copied into the result of write.
	 */
	private int startSubIndex = -1;

	private boolean isRun = true;
	private Thread thread;// 当前接收线程

	/**
	 * Receive fills these 100 structures in place, and the same count of 100 is passed to it.
	 */
	private VCI_CAN_OBJ.ByReference readBuffer[] = (VCI_CAN_OBJ.ByReference[]) new VCI_CAN_OBJ.ByReference()
			.toArray(100);

	public CanDriverAdapter2() {
		canDriverFactory = new ZlgDriverFactory();
	}
	
	public CanDriverAdapter2(CanDriverFactory<DriverConfig> canDriverFactory) {
		this.canDriverFactory = canDriverFactory;
	}

	@Override
	public void run() {
		int len = 0;
		VCI_CAN_OBJ.ByReference rev = null;
		// Loops until disConnect clears isRun or a reconnect starts a newer receive thread. While
		// there is no driver it polls every 100 ms.
		while (isRun && thread == Thread.currentThread()) {
			if (can != null) { //先判断是否连接
				try {
					// len is the number of frames written into readBuffer; zero or less loops
					// straight back to Receive.
					len = can.Receive(readBuffer, 100, 5);
					if (len > 0) {
						for (int i = 0; i < len; i++) {
							try {
								rev =  readBuffer[i];

								if (rev != null && protocol != null) {
									// The confirm frame goes out before the frame is routed, so
									// the peer is answered even if routing fails.
									VCI_CAN_OBJ.ByReference confirmRetData = protocol
											.getConfirmRetData(rev);// 获取自动确认数据
									if (confirmRetData != null) {
										confirmWriteData(confirmRetData.ID, confirmRetData.Data);
									}

									// Only frames with the awaited reply id feed addBuffer and
									// wake writeData. While reviceId is 0, every frame takes the
									// other branch.
									if (rev.ID == reviceId && reviceId != 0) {// 接收到返回值
										addBuffer(rev.Data, rev.DataLen);
										reviceMonitor(rev.ID, copyDatas(rev.Data, rev.DataLen));
									} else {//特殊数据，转发处理
										if (driverController != null) {
											// isUseful turns a frame into a model for the receive
											// queue; frames it rejects go raw to
											// postSpecialRevice. Without a controller, unsolicited
											// frames are dropped.
											ModbusModel m = protocol.isUseful(rev.ID, rev.Data, rev.DataLen);
											if (m != null) {
												driverController.getReviceQueue().add(m, 0);
												reviceMonitor(rev.ID, copyDatas(rev.Data, rev.DataLen));
											} else {
												driverController.postSpecialRevice(rev.ID, copyDatas(rev.Data, rev.DataLen));
											}
										}
									}
								}
							}
							catch (Throwable e) {
								// Catching per frame lets the rest of the batch still be handled
								// after one frame throws.
								e.printStackTrace();
							}
						}
					}
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}else {
				delay(100);
			}
		}
	}

	/**
	 * Copies only the first len bytes, so a DataLen of 3 gives a 3-byte array. Zero or negative
	 * len gives null.
	 */
	private byte[] copyDatas(byte[] src, byte len) {
		if(len>0 && src != null) {
			byte[] copyDatas = new byte[len];
			System.arraycopy(src, 0, copyDatas, 0, len);
			return copyDatas;
		}else {
			return null;
		}
	}

	private void reviceMonitor(int id, byte[] datas) {
		if(driverController!=null) {
			ModbusModel model = new ModbusModel();
			model.setId(id);
			// Gives 8 upper-case hex digits, for example 0x1A becomes "0000001A".
			model.setIdInfo(this.getHex(id,8));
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

	public void addBuffer(byte[] buffer, int length) {
		// The lock keeps pos and ret consistent with writeData's wait and wakes it once the
		// protocol says the reply is complete.
		synchronized (buf) {
			// arrayCopy returns the number of bytes it copied, and that count advances pos.
			pos += protocol.arrayCopy(buffer, buf, pos, length);
			if (startSubIndex <= -1) {
				startSubIndex = protocol.getStartSubIndex(buffer);
			}
			if (protocol.isReadEnd(readLength, pos, buffer)) {// 数据读完
				// ret gets its own copy of buf[0..pos), so later frames written into buf do not
				// change it.
				byte rets[] = new byte[pos];
				System.arraycopy(buf, 0, rets, 0, pos);
				ret = rets;
				buf.notifyAll();
			}
		}
	}

	public void log(VCI_CAN_OBJ.ByReference o) {
		if (o == null)
			return;
		logWriteData(o.Data, "revice : (" + Integer.toHexString(o.ID) + ") ,");
	}

	@Override
	public String getHex(int x,int len) {
		// Pads with eleven zeros and keeps the last len characters. For example, 26 with len 8
		// gives "0000001A". A byte of -1 with len 2 becomes "ffffffff", then "FF".
		String ret = "00000000000"+Integer.toHexString(x);
		ret = ret.length() < len ? (ret) : ret.substring(ret.length()-len); 
		ret = ret.toUpperCase();
		return ret;
	}

	@Override
	public void init() throws ModbusMointorException {
	}

	@Override
	public void close() throws ModbusMointorException {

	}

	@Override
	public boolean connect() throws ModbusMointorException {
		try {
			// The config is pushed to the factory before getDriver, so the driver is built with
			// it.
			if (config != null) {
				canDriverFactory.setDriverConfig(config);
			}
			can = canDriverFactory.getDriver();
			retConnect = can.connect();

			System.out.println("can.connect()++++++++++++++++++++++++++++++++++++++++++++");
		} catch (Exception e) {
			e.printStackTrace();
			retConnect = 0;
			can = null;
			logError(e);
			throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION,ExceptionConst.CONFIG_PORT_EXCEPTION_INFO);
		} catch (Error e) {
			e.printStackTrace();
			retConnect = 0;
			can = null;
			log(e.getMessage()+" : "+e.getCause());
			if(e instanceof UnsatisfiedLinkError) {
				throw new ModbusMointorException(1000,e.getMessage());
			}else if(e instanceof NoClassDefFoundError) {
				throw new ModbusMointorException(1001,e.getMessage());
			}
			throw new ModbusMointorException(1002,e.getMessage());
		}
		finally {
			// This runs even after a catch has thrown. The receive thread starts only on a return
			// of 1; any other result clears the driver so the receive loop and isConnect see no
			// connection.
			if (retConnect == 1) {
				System.out.println("canDeriverAdater connect ret = 1 ,连接成功");
				this.startThread();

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

	@Override
	public void disConnect() throws ModbusMointorException {
		// With no driver this does nothing. A disConnect error is only printed, and the state is
		// still cleared, which ends the receive loop through isRun.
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
		if (retConnect == 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ModbusModel write(ModbusModel data, int reWriteTimes) throws ModbusMointorException {
		byte[] datas = protocol.getSend(data);// 由上位机转换成通用protocol 格式
		sendId = protocol.getsendId(data);// 发送id
		reviceId = protocol.getReviceId(sendId);// 接收id
		data.setData(datas);
		byte[] returns = null;

		// For example, 19 bytes give 3 segments of 8, 8 and 3 bytes, and 16 bytes give 2 segments
		// of 8.
		int writeLen = 8, writeSegs = datas.length / 8;// 按最大8byte分割
		if (datas.length % 8 != 0) {
			writeSegs++;
		}
		int resend = 0;
		byte[] writeData = null;
		// A segment whose reply stays null after its retries leaves resend at reWriteTimes + 1, so
		// the loop stops and the remaining segments are not sent.
		for (int i = 0; i < writeSegs && (resend <= reWriteTimes); i++) {// 循环发送写数据直到结束， 每一次发送如果返回null,则重发
			resend = 0;
			if (i == writeSegs - 1) {// 最后一段数据
				writeLen = datas.length % 8;
				writeLen = writeLen == 0 ? 8 : writeLen;
			}
			writeData = new byte[writeLen];
			System.arraycopy(datas, i * 8, writeData, 0, writeLen);// 拷贝数据

			resend = 0;
			// Sends each segment up to reWriteTimes + 1 times while the reply is null: with
			// reWriteTimes 1, a second null raises resend to 2 and ends the loop. With reviceId 0
			// it sends once.
			do {
				startSubIndex = -1;
				returns = this.writeData(sendId, writeData);
				if (returns == null) {
					if (reviceId != 0) {
						resend++;
					}
				}
			} while ((returns == null) && resend <= reWriteTimes && reviceId != 0);// reviceId == 0 不需要读反馈，不重试， 读反馈次数到达最大值，请求重发

			delay();// 延时一段时间

		}
		// Resetting reviceId to 0 sends frames that arrive later to the unsolicited path in run.
		reviceId = 0;
		
		// Only the reply to the last segment sent is passed to SplitData, and it may be null.
		ModbusModel ret = protocol.SplitData(data, returns);
		if(ret!=null) {
			ret.setStartSubIndex(startSubIndex);
		}
		return ret;
	}

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private void logWriteData(byte[] datas, String type) {
		StringBuffer retStr = new StringBuffer(type);
		if (datas != null) {
			for (byte data : datas) {
				// Each byte is shown as two hex digits through getHex(data, 2).
				retStr.append(getHex(data, 2)).append(" ");
			}
		} else {
			retStr.append(" datas =null ");
		}
		retStr.append("  ,reviceId = " + Integer.toHexString(reviceId) + " ,time = " + sdf.format(System.currentTimeMillis()));
		log(retStr.toString());
	}

	private void checkPort() {
		// Inside writeData this RuntimeException is caught and turned into code 202.
		if (can == null) {
			log("没有选择端口");
			throw new RuntimeException("没有选择端口，请选择端口");
		}
	}

	@Override
	public byte[] write(byte[] data) throws ModbusMointorException {
		return null;
	}

	public void confirmWriteData(int id, byte[] data) {
		if (data != null && data.length > 0) {
			checkPort();
			int sret = 0;
			int repeat=1;
			// Makes one send plus up to 3 retries 2 ms apart. The frame is reported through
			// sendMonitor whether or not a send succeeded.
			sret = can.send(id, data.length, data);
			while (sret != 1 && repeat<=3) {
				sret = can.send(id, data.length, data);
				repeat++;
				delay(2);// 延时2ms
			}
			;
			sendMonitor(id, data);
		} else {
			log("设备写确认数据异常");
		}
	}

	@Override
	public void sendMonitor(int id, byte[] data) {
		if(driverController!=null) {
			ModbusModel send = new ModbusModel();
			send.setId(id);
			send.setIdInfo(getHex(id,8));
			send.setData(data);
			send.setTime(System.currentTimeMillis());
			driverController.preSend(send); //监控发送数据
		}
	}

	/**
	 * Returns null when the send fails fewer than 3 times in a row, when reviceId is 0 or when the
	 * timeout passes with no complete reply.
	 */
	public byte[] writeData(int id, byte[] data) throws ModbusMointorException {
		byte[] myret = null;
		// Clears the previous reply, and frames that came after it, so the wait below only ends on
		// a reply to this send.
		ret = null;
		pos = 0;
		int time = 0, sret = 0;
		try {
			checkPort();
			this.sendMonitor(id, data);//监控发送数据
			readLength = protocol.getReadLength(id, data);// 获取读的长度
			sret = can.send(id, data.length, data);// 发送数据
			if (sret == 1) {// 发送成功
				sendFailTimes = 0;
			} else {// fail
				sendFailTimes++;
				// The counter is not reset here, so after three failures every further failure
				// throws until a send succeeds.
				if (sendFailTimes >= 3) {
					throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, "发送数据失败");
				}
			}
			if (sret == 1 && reviceId != 0) {
				now = System.currentTimeMillis();
				timeout = protocol.getTimeOut();
				time = 0;
				// Each wait adds 100 ms whether it is woken or not, so a timeout of 2000 allows up
				// to 21 waits.
				while (ret == null && can != null && time <= timeout) {
					synchronized (buf) {
						buf.wait(100);// 等待接收线程返回数据
						time += 100;
					}

				}
				this.logWriteData(ret, "recive ：");
				myret = ret;
			}
		}
		catch (ModbusMointorException me) {
			// Rethrown as it is so that it is not wrapped as code 202 below.
			throw me;
		}
		catch (Exception e) {
			e.printStackTrace();
			log("发送数据异常："+e.getMessage());
			logError(e);
			throw new ModbusMointorException(202,"设备写数据异常");
		}
		finally {
			pos = 0;
		}
		return myret;
	}

	@Override
	public int getRxCount() {
		if(can!=null) {
			return can.getRxCount();
		}
		return 0;
	}

	@Override
	public int getTxCount() {
		if(can!=null) {
			return can.getTxCount();
		}
		return 0;
	}
	
	@Override
	public void setController(ModbusDevice contorller) {
		this.driverController = contorller;
	}
	
	
	/**
	 * Manual run that connects with a fixed configuration and sends one request with one retry.
	 */
	public static void main(String[] args) {
		DriverConfig config = new DriverConfig();
		config.setAccCode(0);
		config.setAccMask(0xFFFFFFFF);
		config.setTiming0(1);
		config.setTiming1(0x1C);
		config.setFilter(1);
		config.setMode(0);
		config.setReserved(0);
		config.setDevType(4);
		config.setDevIndex(0);
		config.setCanIndex(0);
		
		CanDriverAdapter2 adapter = new CanDriverAdapter2();
		adapter.setProtocol(new CanYiDongProtocol());
		
		try {
			ModbusModel model = new ModbusModel();
			model.setAddr(0x80);
			model.setNum(0x1A);
			model.setType(3);
			adapter.setConfig(config);
			adapter.connect();
			adapter.write(model, 1);
		} catch (ModbusMointorException e) {
			e.printStackTrace();
		}
	}

	

	@Override
	public ModbusModel write(ModbusModel data) throws ModbusMointorException {
		byte[] datas = protocol.getSend(data);// 由上位机转换成通用protocol 格式
		// This local sendId leaves the fields untouched, so a reply awaited by another write is
		// not disturbed.
		int sendId = protocol.getsendId(data);// 发送id
		data.setData(datas);
		byte returns[] = null;

		int writeLen = 8, writeSegs = datas.length / 8;// 按最大8byte分割
		if (datas.length % 8 != 0) {
			writeSegs++;
		}
		byte writeData[] = null;
		// Sends the segments with no reply id, no retries and no inter-frame delay; always
		// returns null. A failed send is not shown as sent and ends the write with code 201.
		for (int i = 0; i < writeSegs; i++) {// 按段发送数据，不等待返回
			if (i == writeSegs - 1) {// 最后一段数据
				writeLen = datas.length % 8;
				writeLen = writeLen == 0 ? 8 : writeLen;
			}
			writeData = new byte[writeLen];
			System.arraycopy(datas, i * 8, writeData, 0, writeLen);// 拷贝数据

			if (can.send(sendId, writeData.length, writeData) != 1) {
				throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, "发送数据失败");
			}
			this.sendMonitor(sendId, writeData);
		}
		return null;
	}
	
	private void delay() {// 延时一段时间
		// The frame speed from the configuration is a pause in milliseconds between segments; 0 or
		// less means no pause.
		int frameSpeed = 0;
		try {
			frameSpeed =  ConfigurationController.getInstance().getConfiguration().getFrameSpeep();
			if (frameSpeed > 0) {
				Thread.sleep(frameSpeed);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private void startThread() {
		// isRun is set again because disConnect clears it. Replacing thread makes any older
		// receive loop see a different thread and end.
		isRun = true;
		thread = new Thread(this);
		thread.start();
	}

}
