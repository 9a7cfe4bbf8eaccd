/*
 * Adapts a CAN device to the Driver interface. connect() takes a device from the factory and, only
 * on a connection result of 1, hands this adapter to MyThreadPool as a task. Each run() call reads
 * at most one frame: a frame matching reviceId goes into the shared buf, and other frames the
 * protocol recognises go to the controller's queue. write() splits a protocol-built request into
 * 8-byte frames and sends each through writeData(), which waits on buf until addBuffer() completes
 * a reply or the timeout passes. setProtocol() must come before run, write or addBuffer, and
 * connect() must come before any sending.
 */
package cn.com.teltavio.core.driver.impl;

import cn.com.teltavio.core.driver.CanDriverFactory;
import cn.com.teltavio.core.driver.Driver;
import cn.com.teltavio.core.driver.factory.ZlgDriverFactory;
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

public class CanDriverAdapter3 extends AbsCanDriver implements Driver {

	/**
	 * The request currently being written; writeData() reads its getNum() as the expected reply
	 * length, and only write(ModbusModel, int) sets it.
	 */
	private ModbusModel currentModel;

	public CanDriverAdapter3(){
		// Without an explicit factory the ZLG factory is used.
		canDriverFactory=new ZlgDriverFactory();
	}
	
	public CanDriverAdapter3(CanDriverFactory<DriverConfig> canDriverFactory){
		this.canDriverFactory = canDriverFactory;
	}
	
	@Override
	public void run() {
		// Covers run() before connect(), after a failed connect() and after disConnect(), since
		// all of these leave can null.
		if (can == null) {
			System.err.println("can==null");
			return;
		}
		VCI_CAN_OBJ.ByReference rev = can.revice();
		if (rev == null || protocol==null) {
			return;
		}
			// Frames the protocol says need an acknowledgement are answered before the frame is
			// routed.
			VCI_CAN_OBJ.ByReference confirmRetData = protocol.getConfirmRetData(rev);
			if (confirmRetData != null) {
				confirmWriteData(confirmRetData.ID, confirmRetData.Data);
			}
			//判断是否为接收到的数据是有效的帧id
			if (rev.ID == reviceId && reviceId != 0) {
				// reviceId is nonzero only while write(ModbusModel, int) waits for a reply,
				// because write resets it to 0 afterwards; at other times matching frames never
				// reach the buffer.
				addBuffer(rev.Data, rev.DataLen);
				reviceMonitor(rev.ID, rev.Data);
			} else {//细节:在接收缓存区中，还存在其他有效的id，通知到ui模块去
				if (driverController != null) {
					// Frames with other IDs reach the controller only when the protocol maps them
					// to a model.
					ModbusModel m = protocol.isUseful(rev.ID, rev.Data, rev.DataLen);
					if (m != null) {
						driverController.getReviceQueue().add(m, 0);
						reviceMonitor(rev.ID, rev.Data);						
					}
				}
			}
	}

	private void reviceMonitor(int id, byte[] datas) {
		if (driverController != null) {
			ModbusModel model = new ModbusModel();
			model.setId(id);
			// The ID is shown as 8 upper-case hex digits, e.g. 0x18 becomes "00000018".
			model.setIdInfo(getHex(id, 8));
			model.setData(datas);
			model.setTime(System.currentTimeMillis());
			driverController.postRevice(model);
		}
	}


	/**
	 * 延时，用于重复发送数据之间的等待
	 */
	public void delay(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将接收到的数据加入到接收缓存中，如果已经是最后的数据，则通知到writeData方法中，数据已经接收完毕
	 * 
	 * @param buffer
	 * @param length
	 */
	public void addBuffer(byte[] buffer, int length) {
		// buf is both the assembly buffer and the monitor that writeData() waits on, so appending
		// and notifying happen under one lock.
		synchronized (buf) {
			pos += protocol.arrayCopy(buffer, buf, pos, length);
			// write() sets startSubIndex to -1 before each send, so only the first frame of a
			// reply sets it.
			if (startSubIndex <= -1) {
				startSubIndex = protocol.getStartSubIndex(buffer);
			}
			if (protocol.isReadEnd(readLength, pos, buffer)) {
				// ret receives a copy of the first pos bytes, so it survives writeData() resetting
				// pos; notifyAll wakes that waiting call.
				byte[] rets = new byte[pos];
				System.arraycopy(buf, 0, rets, 0, pos);
				ret = rets;
				buf.notifyAll();
			}
		}
	}

	/**
	 * 日志输出
	 * 
	 * @param o
	 */
	public void log(VCI_CAN_OBJ.ByReference o) {
		if (o == null) {
			return;
		}
		logWriteData(o.Data, "revice : (" + Integer.toHexString(o.ID) + ") ,");
	}

	/**
	 * 根据给定的值转换为指定长度的16进制 显示字符(大写)
	 * 
	 * @param x
	 * @param len
	 * @return
	 */
	@Override
	public String getHex(int x, int len) {
		// Padding with eleven zeros and keeping the last len chars gives fixed width, e.g. byte -1
		// gives "ffffffff", kept as "FF"; 0x1A with len 2 gives "1A". If the padded string is
		// shorter than len, it is returned whole.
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

	@Override
	public boolean connect() throws ModbusMointorException {
		try {
			if(config!=null){
				// The config is pushed to the factory only if setConfig() was called; otherwise
				// the factory keeps its own settings.
				canDriverFactory.setDriverConfig(config);
			}
			can =canDriverFactory.getDriver();
			retConnect = can.connect();
			System.out.println("can.connect()++++++++++++++++++++++++++++++++++++++++++++");
		} catch (Exception e) {
			e.printStackTrace();
			retConnect = 0;
			can = null;
			logError(e);
			throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, ExceptionConst.CONFIG_PORT_EXCEPTION_INFO);
		}catch(Error e){
			e.printStackTrace();
			retConnect = 0;
			can = null;
			log(e.getMessage()+" : "+e.getCause());
			// Errors map to codes: 1000 when a native library cannot be linked, 1001 for a missing
			// class and 1002 otherwise.
			if(e instanceof UnsatisfiedLinkError){
				throw new ModbusMointorException(1000,e.getMessage());
			}
			if(e instanceof NoClassDefFoundError){
				throw new ModbusMointorException(1001,e.getMessage());
			}
			throw new ModbusMointorException(1002,e.getMessage());
		}
		finally {
			// finally also runs on the failure paths before the exception propagates, so any
			// result other than 1 clears can and the task is not added.
			if (retConnect == 1) {
				System.out.println("canDeriverAdater connect ret = 1 ,连接成功");
				MyThreadPool.getInstance().addTask(this);
			} else {
				System.out.println("canDeriverAdater connect ret != 1 ,连接失败");
				retConnect=0;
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
		// The task is removed even when no device is open.
		MyThreadPool.getInstance().removeTask(this);
		if (can != null) {
			can.disConnect();
			can = null;
			retConnect = 0;
		}
	}

	@Override
	public void setConfig(DriverConfig config) {
		this.config=config;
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
		// The protocol supplies the payload and the send ID, and derives the reply ID from the
		// send ID.
		byte[] datas = protocol.getSend(data);
		sendId = protocol.getsendId(data);
		reviceId = protocol.getReviceId(sendId);
		currentModel=data;
		data.setData(datas);
		byte[] returns = null;
		int writeLen = 8;
		// Frame count is the ceiling of length/8, e.g. 20 bytes gives 3 frames of 8, 8 and 4
		// bytes.
		int writeSegs = datas.length / 8;
		if (datas.length % 8 != 0) {
			writeSegs += 1;
		}
		int resend = 0;
		byte[] writeData = null;
		// The loop stops early once a frame has used up its retries without a reply.
		for (int i = 0; i < writeSegs && resend <= reWriteTimes; i++) {
			resend = 0;
			if (i == writeSegs - 1) {
				writeLen = datas.length % 8;
				writeLen = writeLen == 0 ? 8 : writeLen;
			}
			writeData = new byte[writeLen];
			System.arraycopy(datas, i * 8, writeData, 0, writeLen);
			resend = 0;
			// Retries happen only when no reply came and one is expected; with reWriteTimes 1 a
			// frame gets at most two attempts.
			do {
				startSubIndex=-1;
				returns = writeData(sendId, writeData);
				if (returns == null && reviceId != 0) {
					resend++;
				}
			} while (resend <= reWriteTimes && returns == null && reviceId != 0);
		}
		// Clearing reviceId stops run() from buffering further frames as replies.
		reviceId = 0;
		// Only the reply to the last attempt that was sent is passed to SplitData.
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
		retStr.append("  ,reviceId = " + Integer.toHexString(reviceId) + " ,time = "
				+ sdf.format(System.currentTimeMillis()));
	}

	private void checkPort() {
		if (can == null) {
			log("没有选择端口");
			throw new RuntimeException("没有选择端口，请选择端口");
		}
	}

	@Override
	public byte[] write(byte[] data) throws ModbusMointorException {
		return null;
	}

	/**
	 * 发送确认数据，发送失败时最多再重复发送3次
	 * 
	 * @param id
	 * @param data
	 */
	public void confirmWriteData(int id, byte[] data) {
		// Empty or missing acknowledgement data is logged and nothing is sent.
		if (data == null || data.length <= 0) {
			log("设备写确认数据异常");
			return;
		}
		checkPort();
		int sret = 0;
		// After the first send, up to 3 more sends are tried with a 2 ms pause after each;
		// sendMonitor is called whether or not any send succeeded.
		int repeat = 1;
		sret = can.send(id, data.length, data);
		while (sret != 1 && repeat <= 3) {
			sret =can.send(id, data.length, data);
			repeat++;
			delay(2);
		}
		sendMonitor(id, data);
	}

	/**
	 * 发送时的数据，通知到监控模块，保持同步
	 * 
	 * @param id
	 * @param data
	 */
	@Override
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

	public byte[] writeData(int id, byte[] data) throws ModbusMointorException {
		byte[] myret = null;
		// ret is cleared first so a reply left over from an earlier call is not returned.
		ret = null;
		int time = 0;
		try {
			checkPort();
			sendMonitor(id, data);
			// readLength is what isReadEnd() in addBuffer() compares against.
			readLength=currentModel.getNum();
			logWriteData(data, "(send:" + Integer.toHexString(id) + ")");
			int sret = can.send(id, data.length, data);
			// sendFailTimes counts failed sends across calls and is cleared by any success; the
			// third consecutive failure throws.
			if (sret != 1) {
				sendFailTimes++;
				if (sendFailTimes >= 3) {
					throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, "发送数据失败");
				}
			}else{
				sendFailTimes=0;
			}
			// When the send failed or no reply ID is set, null is returned without waiting.
			if (sret != 1 || reviceId == 0) {
				System.out.println("can.send fail reviceId "+reviceId+"sret = "+sret);
				return myret;
			}
			now = System.currentTimeMillis();
			timeout = protocol.getTimeOut();
			// 等待addBuffer通知数据接收完毕，直到超时
			while (ret == null && can != null && time <= timeout) {
				synchronized (buf) {
					buf.wait(100);
					time += 100;
				}
			}
			logWriteData(ret, " request number = " + readLength + ", recive ：");
			myret = ret;
		} catch(ModbusMointorException me){
			throw me;
		}catch (Exception e) {
			e.printStackTrace();
			log("发送数据异常：" + e.getMessage());
			logError(e);
			throw new ModbusMointorException(202, "设备写数据异常");
		} finally {
			// Resetting pos makes the next reply start at the beginning of buf, even after a
			// timeout or exception.
			pos = 0;
		}
		return myret;
	}

	@Override
	public int getRxCount() {
		// Counters read 0 while no device is open.
		if (can != null) {
			return can.getRxCount();
		}
		return 0;
	}

	@Override
	public int getTxCount() {
		if (can != null) {
			return can.getTxCount();
		}
		return 0;
	}

	@Override
	public void setController(ModbusDevice contorller) {
		this.driverController = contorller;
	}

	/**
	 * Runs a manual check: it builds a sample config, connects with CanYiDongProtocol and sends
	 * one request allowing one retry.
	 */
	public static void main(String[] args) {
			DriverConfig config=new DriverConfig();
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
			CanDriverAdapter3 adapter=new CanDriverAdapter3();
			adapter.setProtocol(new CanYiDongProtocol());
			try {
				ModbusModel model =new ModbusModel();
				model.setAddr(128);
				model.setNum(0x1a);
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
		byte[] datas = protocol.getSend(data);
		sendId = protocol.getsendId(data);
		data.setData(datas);
		byte[] returns = null;
		int writeLen = 8;
		int writeSegs = datas.length / 8;
		if (datas.length % 8 != 0) {
			writeSegs += 1;
		}
		byte[] writeData = null;
		for (int i = 0; i < writeSegs; i++) {
			if (i == writeSegs - 1) {
				writeLen = datas.length % 8;
				writeLen = writeLen == 0 ? 8 : writeLen;
			}
			writeData = new byte[writeLen];
			System.arraycopy(datas, i * 8, writeData, 0, writeLen);
			if (can.send(sendId, writeData.length, writeData) != 1) {
				throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, "发送数据失败");
			}
			sendMonitor(sendId, writeData);
		}
		return null;
	}

}
