/*
 * Talks Modbus over a serial port through the gnu.io API. connect opens the configured port and
 * registers this object as its event listener. write turns a ModbusModel into bytes with the
 * Protocol, sends them and waits on buf. Meanwhile serialEvent reads incoming bytes into buf, and
 * parseData cuts out a frame that answers currentCmd, puts it on the controller's receive queue
 * and hands it to the writer through ret. The array buf is both the receive buffer, holding pos
 * valid bytes, and the monitor shared by the writing thread and the event thread. isRun stops both
 * sides on close.
 */
package cn.com.teltavio.core.driver.impl;

import cn.com.teltavio.core.driver.Driver;
import cn.com.teltavio.core.exception.ExceptionConst;
import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.ModbusDevice;
import cn.com.teltavio.core.util.DateUtil;
import cn.com.teltavio.core.util.LogUtil;
import cn.com.teltavio.protocol.Protocol;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.TooManyListenersException;

public class ComDriverTesla extends AbsDriver implements SerialPortEventListener, Driver {
	/**
	 * Reply wait in milliseconds; a non-null Protocol passed to the constructor or setProtocol
	 * replaces it with its own timeout.
	 */
	private int timeout = 2000;
	private DriverConfig config;
	private CommPortIdentifier commPort;
	private SerialPort serialPort;
	private InputStream inputStream;
	private OutputStream outputStream;
	private boolean isRun = true;
	/**
	 * Receive buffer filled from index 0; pos counts its valid bytes. Every change to pos or ret
	 * and the reply handoff happen while holding this array's lock.
	 */
	private byte[] buf = new byte[10000];
	private int pos = 0;
	/**
	 * Completed reply frame set by parseData and taken, then cleared, by write(byte[], int).
	 */
	private byte[] ret;
	private int rxCount, txCount;
	private Protocol protocol;
	private ModbusDevice driverController;
	/**
	 * Command currently awaiting a reply; the Protocol uses it to find and accept matching frames.
	 */
	private byte[] currentCmd;
	/**
	 * serialEvent reads the port in chunks of at most this many bytes.
	 */
	byte[] readBuffer = new byte[14];
	long now = 0;
	int times = 0;
	/**
	 * Model of the write in progress; write(byte[], int) reads its type to decide whether to wait.
	 */
	private ModbusModel currentModel;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public ComDriverTesla() {
	}

	/**
	 * A null protocol keeps the 2000 ms default timeout.
	 */
	public ComDriverTesla(DriverConfig config, Protocol protocol) {
		this.config = config;
		this.protocol = protocol;
		if (protocol != null) {
			timeout = protocol.getTimeOut();
		}
	}

	/**
	 * 枚举系统的串口
	 * 
	 * @return 串口列表
	 */
	public List<String> listPort() {
		@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> en = CommPortIdentifier
				.getPortIdentifiers();

		// Only ports of serial type are listed; the result is empty when there are none.
		List<String> ports = new ArrayList<String>();
		while (en.hasMoreElements()) {
			CommPortIdentifier cpid = en.nextElement();
			if (cpid.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				ports.add(cpid.getName());
			}
		}
		return ports;
	}

	/**
	 * 选择制定串口
	 * 
	 * @param portName
	 *            串口名称
	 * @return true:成功; false:失败
	 */
	private boolean selectPort(String portName) {
		// Cleared first so that a failed search leaves commPort null for checkPort.
		commPort = null;
		@SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> en = CommPortIdentifier
				.getPortIdentifiers();
		while (en.hasMoreElements()) {
			CommPortIdentifier cpid = en.nextElement();
			// The first serial port whose name matches exactly is taken.
			if (cpid.getPortType() == CommPortIdentifier.PORT_SERIAL
					&& cpid.getName().equals(portName)) {
				commPort = cpid;
				return true;
			}
		}
		return false;
	}

	/**
	 * 打开指定串口
	 * 
	 * @param portName
	 *            串口名称
	 */
	private void openPort(String portName) {
		boolean selected = false;
		try {
			selected = selectPort(portName);
			// Any failure here, including this one, is caught below and reported as the port being
			// in use.
			if (!selected || commPort == null) {
				String prompt = "选择端口'%1$s'失败！";
				prompt = String.format(prompt, portName);
				LogUtil.logInfo(prompt);
				System.out.println(prompt);
				throw new RuntimeException(prompt);
			}

			log("端口选择成功，当前端口：" + commPort.getName() + ",现在开始实例化 SerialPort对象");
			log("config.getBaud() =" + config.getBaud()
					+ ",config.getBits() = " + config.getBits()
					+ ",config.getStopbit() = " + config.getStopbit()
					+ ",config.getCheck()=" + config.getCheck());
			// The second argument is how long, in ms, to wait for the port to become free.
			serialPort = (SerialPort) commPort.open("Modbus Monitor", timeout);
			// Nine-bit mode opens with 8 data bits and parity 3, which is gnu.io's MARK parity;
			// other modes use the configured bits and parity.
			serialPort.setSerialPortParams(config.getBaud(), config.getBits() == 9 ? 8 : config.getBits(),
					config.getStopbit(), config.getBits() == 9 ? 3 : config.getCheck());
			
			
			outputStream = new BufferedOutputStream(
					serialPort.getOutputStream());
			inputStream = new BufferedInputStream(serialPort.getInputStream());
			log("实例化 SerialPort:" + commPort.getName() + "成功！");

			// 注册事件监听器
			try {
				// Incoming data now reaches serialEvent on the port's event thread.
				serialPort.addEventListener(this);
				serialPort.notifyOnDataAvailable(true);

			} catch (TooManyListenersException e) {
				throw new RuntimeException(e.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			logError(e);
			throw new RuntimeException(String.format("端口'%1$s'正在使用中！",
					portName));
		}

	}

	/**
	 * Precondition for every send: a port must be selected and open, which connect does and close
	 * undoes.
	 */
	private void checkPort() {
		if (commPort == null) {
			log("没有选择端口");
			throw new RuntimeException("没有选择端口，请使用 "
					+ "selectPort(String portName) 方法选择端口");
		}
		if (serialPort == null) {
			log("SerialPort 对象无效！");
			throw new RuntimeException("SerialPort 对象无效！");
		}
	}

	@Override
	public ModbusModel write(ModbusModel data, int reWriteTimes) throws ModbusMointorException {
		byte[] datas = protocol.getSend(data);
		currentModel = data;
		data.setData(datas);
		if (driverController != null) {
			data.setId(driverController.getIndex());
			data.setIdInfo(data.getId() + "");
			data.setTime(System.currentTimeMillis());
			driverController.preSend(data);
		}
		long now = System.currentTimeMillis();
		int resend = 0;
		byte[] returns = null;
		int timeouts = reWriteTimes < 0 ? 0 : timeout;
		while (resend <= reWriteTimes && returns == null) {
			returns = write(datas, timeouts);
			resend++;
		}
		long costTime = System.currentTimeMillis() - now;
		if (costTime >= 1000) {
			System.out.println("write and return cost : " + costTime);
		}
		if (returns == null) {
			System.out.println("return == null ,addr=" + data.getAddr() + ",num= " + data.getNum() + ",cost : "
					+ costTime + " , time :" + DateUtil.formatFullDate(Calendar.getInstance().getTime()));
		}
		// Frames arriving after this point no longer match a pending command.
		currentCmd = null;
		ModbusModel ret = protocol.SplitData(data, returns);
		if (driverController != null) {
			ret.setId(driverController.getIndex());
			ret.setIdInfo(ret.getId() + "");
			ModbusModel model = new ModbusModel();
			model.setId(ret.getId());
			model.setIdInfo(ret.getId() + "");
			model.setData(ret.getData());
			model.setTime(System.currentTimeMillis());
			driverController.postRevice(model);
		}
		logWriteData(ret.getRetData(), "SplitData :");
		return ret;
	}

	/**
	 * Sends without touching buf, ret or currentCmd and without waiting, so a reply is matched
	 * against whatever command was set before.
	 */
	public void writeNoWait(ModbusModel data) throws ModbusMointorException {
		byte[] datas = protocol.getSend(data);
		data.setData(datas);
		writeAsync(datas);
	}

	public void writeAsync(byte[] data) throws ModbusMointorException {
		try {
			checkPort();
			// 9 位数据模式：首字节用 MARK 校验发送，其余字节用 SPACE 校验，以模拟第 9 位
			if (config.getBits() == 9) {
				serialPort.setSerialPortParams(config.getBaud(), config.getBits() == 9 ? 8 : config.getBits(),
						config.getStopbit(), 3);
				// Between the two parts the port settings are switched, and the 2 ms pause gives
				// the first byte time to leave before that.
				outputStream.write(data, 0, 1);
				outputStream.flush();
				delay(2);
				serialPort.setSerialPortParams(config.getBaud(), config.getBits() == 9 ? 8 : config.getBits(),
						config.getStopbit(), 4);
				outputStream.write(data, 1, data.length - 1);
			} else {
				outputStream.write(data);
			}
			outputStream.flush();
			txCount += data.length;
		} catch (IOException e) {
			e.printStackTrace();
			log("发送数据IO异常：" + e.getMessage());
			logError(e);
			throw (new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			log("发送数据异常：" + e.getMessage());
			logError(e);
			throw new ModbusMointorException(202, "设备写数据异常");
		}
	}

	/**
	 * Prints each byte as unpadded upper-case hex, so 0x0A prints as "A" and 0xFF as "FF",
	 * followed by a millisecond timestamp.
	 */
	private void logWriteData(byte[] datas, String type) {
		StringBuffer retStr = new StringBuffer(type);
		if (datas != null) {
			for (byte data : datas) {
				retStr.append(Integer.toHexString(data & 0xff).toUpperCase())
						.append(" ");
			}
		} else {
			retStr.append(" datas ==null ");
		}
		retStr.append(" time = " + sdf.format(System.currentTimeMillis()));

		System.out.println(retStr.toString());
	}

	/**
	 * Sends one frame and blocks until parseData supplies a reply or timeouts ms pass. Returns the
	 * reply frame, or null on timeout, when the driver stops, or for a BUTTONSEND model.
	 */
	public byte[] write(byte[] data, int timeouts) throws ModbusMointorException {
		long now = System.currentTimeMillis();
		byte[] myret = null;
		int time = 0;
		try {
			checkPort();

			// Discards leftover bytes and reply so frame search only sees data received after this
			// command; under buf's lock, as serialEvent changes them there.
			synchronized (buf) {
				pos = 0;
				ret = null;
				currentCmd = data;
			}
			logWriteData(data, "write : ");
			// 9 位数据模式：首字节用 MARK 校验发送，其余字节用 SPACE 校验，以模拟第 9 位
			if (config.getBits() == 9) {
				serialPort.setSerialPortParams(config.getBaud(), config.getBits() == 9 ? 8 : config.getBits(),
						config.getStopbit(), 3);
				outputStream.write(data, 0, 1);
				outputStream.flush();
				delay(2);
				serialPort.setSerialPortParams(config.getBaud(), config.getBits() == 9 ? 8 : config.getBits(),
						config.getStopbit(), 4);
				outputStream.write(data, 1, data.length - 1);
			} else {
				outputStream.write(data);
			}
			outputStream.flush();

			now = System.currentTimeMillis();
			txCount += data.length;
			time = 0;
			// Polls in 100 ms steps until a reply arrives, the driver stops, or the time is up.
			// A BUTTONSEND model skips the wait entirely. A timeout of 2000 gives up to 21 waits (time 0
			// to 2000 inclusive), about 2.1 s.
			while (currentModel.getType() != ModbusModel.BUTTONSEND && ret == null
					&& isRun && time <= timeouts) {
				synchronized (buf) {
					buf.wait(100);
					time += 100;
				}
			}
			// The reply is taken and cleared so a later call cannot pick it up again.
			myret = ret;
			ret = null;
		} catch (IOException e) {
			e.printStackTrace();
			log("发送数据IO异常：" + e.getMessage());
			logError(e);
			throw (new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			log("发送数据异常：" + e.getMessage());
			logError(e);
			throw new ModbusMointorException(202, "设备写数据异常");
		} finally {
			// Partial bytes left after each exchange are dropped, whether it ended with a reply, a
			// timeout or an exception.
			synchronized (buf) {
				pos = 0;
			}
		}

		return myret;
	}

	public void log(String msg) {
		LogUtil.logInfo(msg);
	}

	public void logError(Exception exception) {
		LogUtil.logError(exception);
	}

	private long lastTime = System.currentTimeMillis();

	@Override
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		case SerialPortEvent.OE:
			System.out.println("Overrun error，溢位错误");
			break;
		case SerialPortEvent.FE:
			System.out.println("Framing error，传帧错误");
			break;
		case SerialPortEvent.PE:
			System.out.println("Parity error，校验错误");
			break;
		case SerialPortEvent.CD:
			System.out.println("Carrier detect，载波检测");
			break;
		case SerialPortEvent.CTS:
			System.out.println("Clear to send，清除发送");
			break;
		case SerialPortEvent.DSR:
			System.out.println("Data set ready，数据设备就绪");
			break;
		case SerialPortEvent.RI:
			System.out.println("Ring indicator，响铃指示");
			break;
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			break;
		case SerialPortEvent.BI:
			System.out.println("Break interrupt,通讯中断");
			break;
		case SerialPortEvent.DATA_AVAILABLE:
			int length = 0;
			try {
				// Drains everything available in 14-byte chunks; setting isRun false ends the loop
				// after the current chunk.
				while (inputStream.available() > 0 && isRun) {
					length = inputStream.read(readBuffer);
					addBuffer(readBuffer, length);
					rxCount += length;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		}
	}

	/**
	 * Integer.toHexString is given the signed byte, so 0x81 prints as ffffff81.
	 */
	private void println(byte[] datas, int len) {
		if (datas == null) {
			System.out.println("datas= null");
		}

		System.out.println("serialEvent data length = " + len);

		for (int i = 0; i < len; i++) {
			System.out.print(Integer.toHexString(datas[i]) + " ");
		}
		System.out.println();
	}

	/**
	 * The whole append and parse happens under buf's lock, so it cannot interleave with write
	 * resetting pos and ret. A chunk that would run past the 10000-byte buffer makes arraycopy
	 * throw; the catch prints pos and the chunk is not added.
	 */
	public void addBuffer(byte[] buffer, int length) {
		synchronized (buf) {
			try {
				System.arraycopy(buffer, 0, buf, pos, length);
				pos += length;
				parseData();
			} catch (Exception e) {
				System.out.println("addBuffer:" + pos);
			}
		}
	}

	/**
	 * Reads 4 bytes little-endian from startIndex to startIndex+3. For example, bytes 01 02 03 04
	 * give 0x04030201.
	 */
	private long parseLong(byte[] data, int startIndex) {
		long temp = 0;
		long byteValue = 0;
		byteValue = data[startIndex];
		temp |= ((byteValue & 0xFF));
		startIndex++;
		byteValue = data[startIndex] & 0xff;
		temp |= ((byteValue & 0xFF) << 8);
		startIndex++;
		byteValue = data[startIndex] & 0xff;
		temp |= ((byteValue & 0xFF) << 16);
		startIndex++;
		byteValue = data[startIndex] & 0xff;
		temp |= ((byteValue & 0xFF) << 24);
		return temp;
	}

	/**
	 * Prints a message when values jumps more than one past the previous value, for example from 5
	 * to 8, a gap of 3. An all-ones 32-bit value resets the reference to 0, so the count can wrap
	 * to 0 without a message.
	 */
	private void isContinu(long values, String str) {
		if (values - lastIndex > 1) {
			System.out
					.println(str + " , values = " + Long.toHexString(values & 0xFFFFFFFFL)
							+ " , lastIndex  = " + Long.toHexString(lastIndex & 0xFFFFFFFFL) + " ,   "
							+ (values - lastIndex));
		}
		if ((values & 0xFFFFFFFFL) == 0xFFFFFFFFL) {
			lastIndex = 0;
		} else {
			lastIndex = values;
		}
	}

	private long lastIndex = 0;

	/**
	 * Called with buf's lock held. Nothing is parsed until at least 21 bytes are buffered.
	 */
	public void parseData() {
		// 在这里传入的pos应该已经已经等于缓冲区中字节的长度
		if ((pos < 21) || protocol == null) {
			return;
		}

		// Offset of the first frame start in buf, or negative if none has arrived yet; the bytes
		// are then kept for the next call.
		int ipos = protocol.seekFrameStart(currentCmd,buf, pos);
		if (ipos < 0) {
			return;
		}

		// Bytes before the frame start are discarded. For example, a start at 3 with pos 30 leaves
		// 27 bytes beginning at index 0.
		pos -= ipos;
		System.arraycopy(buf, ipos, buf, 0, pos);
		// 现在缓冲区的数据应该是以有效数据头打头的
		byte[] rets = protocol.getFrameData(pos, buf);
		if (rets != null) {
			int length = rets.length;
			pos -= length;
			// pos为长度，现在缓冲区中的有效数据为 pos
			System.arraycopy(buf, length, buf, 0, pos);

			boolean readData = protocol.isReadData(currentCmd, rets);
			if(readData){
				// notifyAll wakes the writer blocked in buf.wait.
				driverController.getReviceQueue().add(protocol.isUseful(1, rets, length), 0);
				// The frame also answers a write waiting for a reply.
				ret = rets;
				buf.notifyAll();
			}else{
				logWriteData(rets, "recive fail:");
				// A frame that does not answer currentCmd is logged and dropped, and the rest of
				// the buffer is parsed again; the recursion stops once fewer than 21 bytes remain
				// or no complete frame is found.
				parseData();
			}
		}
	}

	/**
	 * An interrupt is printed and ends the sleep early.
	 */
	public void delay(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {		
	}

	@Override
	public void init() throws ModbusMointorException {
		isRun = true;
	}

	@Override
	public boolean connect() throws ModbusMointorException {
		try {
			if (config == null) {
				throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, "没有设备配置参数，请先配置设备参数！");
			}
			if (config.getPortName() == null
					|| "".equals(config.getPortName())) {
				throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, "端口为空，请选择端口再连接！");
			}
			disConnect();
			openPort(config.getPortName());

			isRun = true;
		} catch (ModbusMointorException mointorException) {
			throw mointorException;
		} catch (Exception e) {
			e.printStackTrace();
			logError(e);
			throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, ExceptionConst.CONFIG_PORT_EXCEPTION_INFO);
		}

		return isRun;
	}

	@Override
	public void disConnect() throws ModbusMointorException {
		close();
	}

	@Override
	public void close() {
		try {
			// Clearing isRun first ends serialEvent's read loop and any write waiting for a reply.
			isRun = false;
			if (serialPort != null) {
				serialPort.notifyOnDataAvailable(false);
				serialPort.removeEventListener();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logError(e);
		} finally {
			// Always runs, so the port is closed and both references are cleared even if removing
			// the listener failed; checkPort then rejects writes until connect.
			if (serialPort != null) {
				serialPort.close();
			}
			serialPort = null;
			commPort = null;
		}
	}

	public DriverConfig getConfig() {
		return config;
	}

	@Override
	public void setConfig(DriverConfig config) {
		this.config = config;
	}

	@Override
	public boolean isConnect() {
		return isRun;
	}

	@Override
	public int getRxCount() {
		return rxCount;
	}

	@Override
	public int getTxCount() {
		return txCount;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	@Override
	public void setProtocol(Protocol protocol) {
		// Buffered bytes and any pending reply belong to the old protocol and are dropped. isRun
		// stays false for 150 ms, longer than one 100 ms wait step, so a waiting write sees it and
		// returns.
		this.protocol = protocol;
		if (protocol != null) {
			timeout = protocol.getTimeOut();
			pos = 0;
			ret = null;
			isRun = false;
			delay(150);
			isRun = true;
		}
	}

	@Override
	public void setController(ModbusDevice contorller) {
		driverController = contorller;
	}

	@Override
	public ModbusModel write(ModbusModel data) throws ModbusMointorException {
		return write(data, 0);
	}

}
