/*
 * Drives a Modbus device over a serial port through the gnu.io (RXTX) library: connect opens the
 * configured port, and write sends a command frame, then waits for the matching reply. Replies
 * come in on the library's event thread. serialEvent reads the bytes and hands them to addBuffer,
 * which appends them to buf and calls parseData. parseData cuts frames with the Protocol, keeps
 * the one that matches currentCmd in ret and wakes the waiting writer through buf's monitor.
 * connect must succeed before any write, and close clears isRun and the port so later writes are
 * refused.
 */
package cn.com.teltavio.core.driver.impl;

import cn.com.teltavio.core.driver.Driver;
import cn.com.teltavio.core.exception.ExceptionConst;
import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.ModbusDevice;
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
import java.util.Enumeration;
import java.util.List;
import java.util.TooManyListenersException;

/**
 * Modbus RTU（串行，多点通信）协议驱动
 */
public class ComDriver2 extends AbsDriver implements SerialPortEventListener,
		Driver {
	/**
	 * Time in ms used both when opening the port and as the limit of the reply wait in
	 * write(byte[]); replaced by protocol.getTimeOut() whenever a non-null protocol is given.
	 */
	private int timeout = 2000;// 通讯默认超时时间,单位ms

	private DriverConfig config; // 驱动配置
	private CommPortIdentifier commPort; // 端口
	private SerialPort serialPort; // 串口独占对象
	private InputStream inputStream; // 输入流
	private OutputStream outputStream; // 输出流

	/**
	 * When false, both the reply wait loop in write(byte[]) and the read loop in serialEvent stop;
	 * isConnect reports this flag.
	 */
	private boolean isRun = true; // 运行循环标识，默认可循环执行

	// 缓冲数组，存放读到的缓冲数据
	private byte[] buf = new byte[10000];
	/**
	 * Count of valid bytes at the start of buf, which is also where the next chunk is appended.
	 */
	private int pos = 0;// 数组索引
	/**
	 * Reply frame matched by parseData on the event thread and picked up by write(byte[]); null
	 * means no reply yet.
	 */
	private byte[] ret;

	private int rxCount;// 接受到的字节数
	private int txCount;// 发送的总字节数

	private Protocol protocol;// 协议

	/**
	 * Optional; when set, write(ModbusModel, int) stamps id and time on the models and calls
	 * preSend before sending and postRevice after parsing.
	 */
	private ModbusDevice driverController;

	/**
	 * Frame being sent by write(ModbusModel, int), passed to protocol.isReadData so parseData can
	 * tell this command's reply from other frames.
	 */
	private byte[] currentCmd;

	// 空构造器
	public ComDriver2() {
	}

	public ComDriver2(DriverConfig config, Protocol protocol) {
		this.config = config;
		this.protocol = protocol;

		if (protocol != null) {
			timeout = protocol.getTimeOut();
		}
	}

	// 端口列表
	@SuppressWarnings("unchecked")
	public List<String> listPort() {
		// Walks every port the library knows and keeps only the names of serial ones.
		Enumeration<CommPortIdentifier> thePorts = CommPortIdentifier
				.getPortIdentifiers();
		List<String> ports = new ArrayList<String>();
		while (thePorts.hasMoreElements()) {
			CommPortIdentifier com = thePorts
					.nextElement();
			if (com.getPortType() == CommPortIdentifier.PORT_SERIAL) {// 串口
				ports.add(com.getName());
			}
		}
		return ports;
	}

	// 选择端口
	@SuppressWarnings("unchecked")
	private boolean selectPort(String portName) {
		// Reset first, so a name that is not found leaves no port from an earlier selection; the
		// first serial port whose name equals portName exactly is chosen.
		commPort = null;
		Enumeration<CommPortIdentifier> thePorts = CommPortIdentifier
				.getPortIdentifiers();
		while (thePorts.hasMoreElements()) {
			CommPortIdentifier com = thePorts
					.nextElement();
			if (com.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				if (com.getName().equals(portName)) {// 串口
					commPort = com;
					return true;
				}
			}
		}
		return false;
	}

	// 打开端口
	private void openPort(String portName) {
		// Any failure here, including the not-found case below, ends in the outer catch and is
		// rethrown as a RuntimeException.
		boolean selected = false;
		try {
			selected = selectPort(portName);

			if (selected && commPort != null) {
				log("端口选择成功，当前端口：" + commPort.getName() + ",现在开始实例化 SerialPort对象");

				log("config.getBaud() ="
						+ config.getBaud()
						+ ",config.getBits() = "
						+ config.getBits()
						+ ",config.getStopbit() = "
						+ config.getStopbit()
						+ ",config.getCheck()="
						+ config.getCheck());

				// The owner name and timeout (ms) are passed to the library, which waits up to
				// that long for the port to become free.
				serialPort = (SerialPort) commPort.open("Modbus Monitor",
						timeout);

				// config.getBits() = 9 表示 9 位，按 8 位数据加 MARK 校验位打开

				serialPort.setSerialPortParams(config.getBaud(),
						config.getBits() == 9 ? 8 : config
								.getBits(), config.getStopbit(),

						config.getBits() == 9 ? SerialPort.PARITY_MARK
								: config.getCheck());

				// Both streams are buffered, so bytes only reach the port on flush; the write
				// paths flush after each part for that reason.
				outputStream = new BufferedOutputStream(
						serialPort.getOutputStream());

				inputStream = new BufferedInputStream(
						serialPort.getInputStream());
				log("实例化 SerialPort:" + commPort.getName() + "成功！");

				/**
				 * 串口设置为主动通知，端口有数据时发出通知
				 **/
				try {
					// Only one listener may be registered on a port; close removes it, so connect
					// can reopen without a TooManyListenersException.
					serialPort.addEventListener(this);
					serialPort.notifyOnDataAvailable(true);
				} catch (TooManyListenersException e) {
					throw new RuntimeException(e.getMessage());
				}
			} else {
				String str = String.format("选择端口'%1$s'失败！", portName);
				LogUtil.logInfo(str);
				System.out.println(str);
				throw new RuntimeException(str);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logError(e);
			throw new RuntimeException(String.format("端口'%1$s'正在使用中！",
					portName));
		}
	}

	// 检查端口是否有效
	private void checkPort() {
		// Precondition of both write paths: connect must have opened the port.
		if (commPort == null) {
			log("没有选择端口");
			throw new RuntimeException("没有选择端口，请使用 selectPort(String portName) 方法选择端口");
		}
		if (serialPort == null) {
			log("SerialPort 对象无效！");
			throw new RuntimeException("SerialPort 对象无效！");
		}
	}

	/**
	 * 用于执行指令后，能返回结果以后再继续执行，这里使用同步核心 <br>
	 * 如果不同步的话，多线程执行，当同时执行多条命令时，会执行结果串号
	 **/
	@Override
	public synchronized ModbusModel write(ModbusModel data, int reWriteTimes)
			throws ModbusMointorException {

		byte[] datas = protocol.getSend(data);

		// Set before sending so frames that arrive during the wait are checked against this
		// command.
		currentCmd = datas;

		// 封装下参数
		data.setData(datas);

		if (this.driverController != null) {
			data.setId(this.driverController.getIndex());
			data.setIdInfo(String.valueOf(data.getId()));
			data.setTime(System.currentTimeMillis());
			this.driverController.preSend(data);
		}

		long now = System.currentTimeMillis();

		byte[] returns = null;
		// 没有返回时按重发次数重发
		for (int i = 0; i <= reWriteTimes && returns == null; i++) {
			// Stops at the first non-null reply; e.g. reWriteTimes = 2 with no answer sends three
			// times, each waiting up to the timeout.
			returns = write(datas);
		}

		// Total elapsed ms over all attempts; printed only when it reaches 1000.
		now = System.currentTimeMillis() - now;

		if (now >= 1000) {
			System.out.println("write and return cost : " + now);

		}

		currentCmd = null;

		//解析数据
		ModbusModel ret = protocol.SplitData(data, returns);
		// returns is still null if every attempt went unanswered, and is passed to SplitData as
		// is.
		if (this.driverController != null) {
			ret.setId(this.driverController.getIndex());
			ret.setIdInfo(String.valueOf(ret.getId()));
			data.setTime(System.currentTimeMillis());

			// A separate model carrying only the parsed reply's id, data and time is what
			// postRevice receives.
			ModbusModel portModel = new ModbusModel();
			portModel.setId(ret.getId());
			portModel.setIdInfo(String.valueOf(ret.getId()));
			portModel.setData(ret.getData());
			portModel.setTime(System.currentTimeMillis());

			this.driverController.postRevice(portModel);
		}

		return ret;
	}

	public void writeNoRet(ModbusModel data) throws ModbusMointorException {
		// Builds and sends the frame without waiting; currentCmd is not set here.
		byte[] datas = protocol.getSend(data);
		// 封装下参数
		data.setData(datas);

		writeAsync(datas);
	}

	/**
	 * 异步写数据，发送后不返回数据
	 * 
	 * @param datas
	 * @throws ModbusMointorException
	 */
	public void writeAsync(byte[] datas) throws ModbusMointorException {
		// Same sending sequence as write(byte[]) but with no wait; any reply still lands in buf
		// through serialEvent.
		try {
			checkPort();
			// 9位模式：第一个字节用 MARK 校验位发送，其余字节用 SPACE 校验位发送
			if (config.getBits() == 9) {
				serialPort.setSerialPortParams(config.getBaud(),
						config.getBits() == 9 ? 8 : config
								.getBits(), config.getStopbit(),
						SerialPort.PARITY_MARK);
				outputStream.write(datas, 0, 1);
				outputStream.flush();
				// Gives the first byte 2 ms to go out before the parity is switched for the rest.
				delay(2);
				serialPort.setSerialPortParams(config.getBaud(),
						config.getBits() == 9 ? 8 : config
								.getBits(), config.getStopbit(),
						SerialPort.PARITY_SPACE);

				outputStream.write(datas, 1, datas.length - 1);
			} else {
				outputStream.write(datas);
			}

			outputStream.flush();

			// Counted only after the flush succeeds.
			txCount += datas.length;
		} catch (IOException e) {
			e.printStackTrace();
			log("发送数据IO异常：" + e.getMessage());
			logError(e);
			throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON,
					e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			log("发送数据异常：" + e.getMessage());
			logError(e);
			// Failures other than I/O, such as checkPort's RuntimeException, are reported with
			// code 202.
			throw new ModbusMointorException(202,
					"设备写数据异常");
		}

	}

	/**
	 * Builds a hex dump with no leading zeros, e.g. byte -1 becomes "FF" and byte 10 becomes "A",
	 * followed by the current time.
	 */
	private void logWriteData(byte[] datas, String type) {
		StringBuffer retStr = new StringBuffer(type);
		for (byte data : datas) {

			int unsigned = data & 0xFF;
			retStr.append(Integer.toHexString(unsigned).toUpperCase()).append(" ");

		}
		retStr.append(" time = " + sdf.format(System.currentTimeMillis()));
	}

	@Override
	public byte[] write(byte[] datas) throws ModbusMointorException {
		byte[] reply = null;
		// Ms waited so far, counted in 100 ms steps.
		int time = 0;
		try {
			checkPort();
			// A reply left from an earlier exchange is dropped, so the wait below takes only this
			// command's.
			ret = null;
			logWriteData(datas, "write : ");
			// 9位模式：第一个字节用 MARK 校验位发送，其余字节用 SPACE 校验位发送
			if (config.getBits() == 9) {
				serialPort.setSerialPortParams(config.getBaud(),
						config.getBits() == 9 ? 8 : config
								.getBits(), config.getStopbit(),
						SerialPort.PARITY_MARK);
				outputStream.write(datas, 0, 1);
				outputStream.flush();
				delay(2);
				serialPort.setSerialPortParams(config.getBaud(),
						config.getBits() == 9 ? 8 : config
								.getBits(), config.getStopbit(),
						SerialPort.PARITY_SPACE);

				outputStream.write(datas, 1, datas.length - 1);
			} else {
				outputStream.write(datas);
			}

			outputStream.flush();

			// Moment the send finished, kept in the shared field.
			now = System.currentTimeMillis();
			txCount += datas.length;

			/* 等待接收，直到收到返回帧、停止运行或超时 */
			while (ret == null && isRun && time <= timeout) {
				// wait releases buf's lock so addBuffer can run on the event thread, and notifyAll
				// in parseData ends it early. time grows by 100 per step even on an early wake-up;
				// with timeout 2000 the loop waits at most 21 times (time 0 to 2000).
				synchronized (buf) {
					buf.wait(100);
					time += 100;
				}

			}

			// Taken and cleared so the next exchange starts with no reply.
			reply = ret;
			ret = null;
		} catch (IOException e) {
			e.printStackTrace();
			log("发送数据IO异常：" + e.getMessage());
			logError(e);
			throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON,
					e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			log("发送数据异常：" + e.getMessage());
			logError(e);
			throw new ModbusMointorException(202,
					"设备写数据异常");
		} finally {
			synchronized (buf) {
				// Every exchange, answered or not, ends by discarding leftover bytes, so a partial
				// frame does not run into the next command's reply.
				pos = 0;
			}
		}
		return reply;
	}

	// 打印常规日志
	public void log(String msg) {
		LogUtil.logInfo(msg);
	}

	// 打印异常日志
	public void logError(Exception ex) {
		LogUtil.logError(ex);
	}

	/**
	 * Scratch space for one read in serialEvent, up to 1024 bytes per read.
	 */
	byte[] readBuffer = new byte[1024];
	long now = 0;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public void serialEvent(SerialPortEvent event) {

		switch (event.getEventType()) {

		// 当有可用数据时读取数据
		case SerialPortEvent.DATA_AVAILABLE:
			int length = 0;
			try {
				// Drains everything available in chunks of up to 1024 bytes; each chunk may
				// complete a frame and wake the writer.
				while (inputStream.available() > 0 && isRun) {
					length = inputStream.read(readBuffer);
					addBuffer(readBuffer, length);
					rxCount += length;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case SerialPortEvent.BI:/* Break interrupt,通讯中断 */
			System.out.println("Break interrupt,通讯中断");
			break;
		case SerialPortEvent.CD:/* Carrier detect,载波检测 */
			System.out.println("Carrier detect，载波检测");
			break;
		case SerialPortEvent.CTS:/* Clear to send，清除发送 */
			System.out.println("Clear to send，清除发送");
			break;
		case SerialPortEvent.DSR:/* Data set ready，数据设备就绪 */
			System.out.println("Data set ready，数据设备就绪");
			break;
		case SerialPortEvent.FE:/* Framing error，帧错误 */
			System.out.println("Framing error，传帧错误");
			break;
		case SerialPortEvent.OE:/* Overrun error，溢出错误 */
			System.out.println("Overrun error，溢位错误");
			break;
		case SerialPortEvent.PE:/* Parity error，校验错误 */
			System.out.println("Parity error，校验错误");
			break;
		case SerialPortEvent.RI:/* Ring indicator，响铃指示 */
			System.out.println("Ring indicator，响铃指示");
			break;
		}
	}

	/**
	 * Prints the first length bytes in hex.
	 */
	private void println(byte[] datas, int length) {
		if (datas == null)
			System.out.println("datas= null");
		System.out.println("revice data ,length = " + length);
		for (int j = 0; j < length; j++) {
			System.out.print(Integer.toHexString(datas[j] & 0xff) + " ");
		}
		System.out.println();
	}

	public void addBuffer(byte[] datas, int length) {
		synchronized (buf) {
			if (datas == null || length <= 0) {
				return;
			}
			int offset = 0;
			// A chunk longer than buf keeps only its last buf.length bytes, e.g. length 10050
			// gives offset 50 and length 10000.
			if (length > buf.length) {
				offset = length - buf.length;
				length = buf.length;
			}
			// 缓冲数组空间不足时，丢弃最早的数据
			if (pos + length > buf.length) {
				// Oldest bytes are shifted out; e.g. pos 9990 with 20 new bytes drops 10, leaving
				// pos 9980 before the append fills buf to 10000.
				int drop = pos + length - buf.length;
				System.arraycopy(buf, drop, buf, 0, pos - drop);
				pos -= drop;
			}
			// 追加到缓冲数组中
			System.arraycopy(datas, offset, buf, pos, length);
			// 重新计数
			pos += length;
			// Called with buf's lock held, as parseData requires.
			parseData();
		}

	}

	/* 解析数据，成功帧或是失败都会对数据移动， */
	public void parseData() {
		// Must run while holding the buf monitor, as addBuffer does. Otherwise notifyAll throws
		// IllegalMonitorStateException. Needs at least 4 buffered bytes before trying to cut a
		// frame, so a 5-byte exception reply is cut too.
		if (pos > 3 && protocol != null) {
			// 读取帧
			byte[] data = protocol.getFrameData(pos, buf);
			// 数据符合
			if (data != null) {
				// The frame's length is removed from the front of buf, e.g. pos 12 with an 8-byte
				// frame leaves 4 bytes moved to index 0.
				int frameLength = data.length;
				// 计数复位
				pos -= frameLength;
				// 将数据向前移动
				System.arraycopy(buf, frameLength, buf, 0, pos);
				// A non-matching frame is logged and dropped, then parsing recurses on what
				// remains until fewer than 4 bytes are left or no frame is cut.
				if (protocol.isReadData(currentCmd, data)) { // 获取正确
					logWriteData(data, "recive success:");
					ret = data;
					buf.notifyAll();
				} else {
					logWriteData(data, "recive fail:");
					parseData();
				}
			}

		}
	}

	/**
	 * An interrupt only ends the sleep early and is printed.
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
		// Only the run flag is reset; the port is opened by connect.
		isRun = true;
	}

	@Override
	public boolean connect() throws ModbusMointorException {
		try {
			// Config and port name are checked first, then any open port is closed so reopening
			// does not find it in use. Other failures, such as openPort's RuntimeException, become
			// CONFIG_PORT_EXCEPTION.
			if (config == null) {
				throw new ModbusMointorException(
						ExceptionConst.CONFIG_PORT_EXCEPTION, "没有设备配置参数，请先配置设备参数！");
			}
			if (config.getPortName() == null
					|| "".equals(config.getPortName())) {
				throw new ModbusMointorException(
						ExceptionConst.CONFIG_PORT_EXCEPTION, "端口为空，请选择端口再连接！");
			}
			disConnect();// 连接前，先断开连接
			openPort(config.getPortName());
			isRun = true;
		} catch (ModbusMointorException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			logError(e);
			throw new ModbusMointorException(
					ExceptionConst.CONFIG_PORT_EXCEPTION, ExceptionConst.CONFIG_PORT_EXCEPTION_INFO);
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
			// Cleared first so a waiting write and the read loop stop.
			isRun = false;
			if (serialPort != null) {
				serialPort.notifyOnDataAvailable(false);
				serialPort.removeEventListener();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logError(e);
		} finally {
			// The port is closed and the fields nulled even if removing the listener throws, so
			// checkPort rejects writes until the next connect.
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
		this.protocol = protocol;

		if (protocol != null) {
			// isRun stays false for 150 ms, longer than one 100 ms wait step, so a write waiting
			// on the old protocol sees it and returns without a reply.
			this.timeout = protocol.getTimeOut();
			// 恢复同步状态，重新启动
			pos = 0;
			ret = null;
			isRun = false;
			delay(150);
			isRun = true;
		}
	}

	@Override
	public void setController(ModbusDevice controller) {
		this.driverController = controller;
	}

	@Override
	public ModbusModel write(ModbusModel data) throws ModbusMointorException {
		// Single attempt with no resend.
		return write(data, 0);
	}
}
