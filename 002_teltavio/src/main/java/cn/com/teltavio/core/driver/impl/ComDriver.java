/*
 * Sends protocol frames over a serial port through the RXTX gnu.io API and waits for the matching
 * replies. connect opens the port named in the config and registers this object as the port's
 * listener. serialEvent then runs on the port's event thread, appends received bytes to buf
 * through addBuffer, and parseData asks the Protocol for a frame matching currentCmd, stores it in
 * ret and wakes the waiting writer. write(byte[]) clears that state, sends the bytes, then waits
 * on buf until a reply arrives or the timeout passes. The caller and the event thread share pos,
 * ret and currentCmd, and buf serves as their wait and notify monitor.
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

/**
 * 用于处理串口读写数据的工具类 eg:ComDriver dr = new ComDriver(); List<String> ports = dr
 * .listPort(); DriverConfig config = new DriverConfig();
 * 
 */
public class ComDriver extends AbsDriver implements SerialPortEventListener, Driver {

	/** 接收超时时间 **/
	private int timeout = 2000;
	/** 驱动配置属性 **/
	private DriverConfig config;
	/** 通讯端口信息 **/
	private CommPortIdentifier commPort;
	/** 串行端口 **/
	private SerialPort serialPort;
	/** 输入数据流 **/
	private InputStream inputStream;
	/** 输出数据流 **/
	private OutputStream outputStream;
	/** 运行标志 **/
	private boolean isRun = true;
	/** 数据接收缓存 **/
	private byte[] buf = new byte[10000];
	/** 数据接收缓存位置 **/
	private int pos = 0;
	/** 返回数据 **/
	private byte[] ret;
	/** 接收字节总数 **/
	private int rxCount;
	/** 发送字节总数 **/
	private int txCount;
	/** 通讯协议处理类 **/
	private Protocol protocol;
	/** 驱动类控制类 **/
	private ModbusDevice driverController;
	/** 发送数据 **/
	private byte[] currentCmd;

	/**
	 * Scratch array that serialEvent reads into, at most 1024 bytes per read, before the bytes are
	 * copied into buf.
	 */
	byte[] readBuffer = new byte[1024];

	long now = 0;

	int times = 0;

	/**
	 * Formats the millisecond time suffix printed after each hex dump.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public ComDriver() {
		super();
	}

	/**
	 * 构造方法
	 * 
	 * @param config
	 *            驱动配置
	 * @param protocol
	 *            通讯协议
	 */
	public ComDriver(DriverConfig config, Protocol protocol) {
		super();
		this.config = config;
		this.protocol = protocol;
		// A given protocol's timeout replaces the 2000 ms default; the value bounds both the
		// port-open wait and the reply wait in write(byte[]).
		if (protocol != null) {
			this.timeout = protocol.getTimeOut();
		}
	}

	/**
	 * 列出所有可用的端口并返回
	 * 
	 * @return 返回当前系统可用的可用端口列表
	 */
	public List<String> listPort() {
		// 存储端口数据
		Enumeration en = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier cpid;
		List<String> ports = new ArrayList<String>();

		while (en.hasMoreElements()) {
			cpid = (CommPortIdentifier) en.nextElement();
			// Only serial-type identifiers are kept, so parallel and other port types are skipped.
			if (cpid.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				ports.add(cpid.getName());
			}
		}
		return ports;
	}

	/**
	 * 选择指定串口
	 * 
	 * @param portName
	 *            端口名称
	 * @return true:成功 false:失败
	 */
	private boolean selectPort(String portName) {
		CommPortIdentifier cpid;
		// commPort is reset first so that a failed lookup leaves it null, which checkPort then
		// reports.
		commPort = null;
		Enumeration en = CommPortIdentifier.getPortIdentifiers();
		while (en.hasMoreElements()) {
			cpid = (CommPortIdentifier) en.nextElement();
			if (cpid.getPortType() == CommPortIdentifier.PORT_SERIAL
					&& cpid.getName().equals(portName)) {
				commPort = cpid;
				return true;
			}
		}
		return false;
	}

	/**
	 * 打开端口
	 * 
	 * @param portName
	 *            端口名称
	 */
	private void openPort(String portName) {
		boolean selected = false;
		try {
			selected = selectPort(portName);
			if (selected && commPort != null) {
				log("端口选择成功，当前端口：" + commPort.getName() + ",现在开始实例化 SerialPort对象");
				log("config.getBaud() =" + config.getBaud() + ",config.getBits() = "
						+ config.getBits() + ",config.getStopbit() = " + config.getStopbit()
						+ ",config.getCheck()=" + config.getCheck());
				serialPort = (SerialPort) commPort.open("Modbus Monitor", timeout);
				// With 9 configured data bits the port runs 8 data bits with parity mode 3
				// (SerialPort's mark parity), so the parity bit carries the ninth bit; otherwise
				// bits and check are passed through unchanged.
				serialPort.setSerialPortParams(config.getBaud(),
						config.getBits() == 9 ? 8 : config.getBits(), config.getStopbit(),
						config.getBits() == 9 ? 3 : config.getCheck());
				outputStream = new BufferedOutputStream(serialPort.getOutputStream());
				inputStream = new BufferedInputStream(serialPort.getInputStream());
				log("实例化 SerialPort:" + commPort.getName() + "成功！");
				try {
					// This object then receives serialEvent calls on the library's event thread; a
					// port accepts only one listener, hence TooManyListenersException.
					serialPort.addEventListener(this);
					serialPort.notifyOnDataAvailable(true);
				} catch (TooManyListenersException e) {
					throw new RuntimeException(e.getMessage());
				}
			} else {
				String prompt = String.format("选择端口'%1$s'失败！", portName);
				LogUtil.logInfo(prompt);
				System.out.println(prompt);
				throw new RuntimeException(prompt);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(e);
			throw new RuntimeException(String.format("端口'%1$s'正在使用中！", portName));
		}
	}

	/**
	 * 检查端口状态
	 */
	private void checkPort() {
		// Both references are set only by a successful openPort and are cleared by close.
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
	 * 通过串口发送指令并解析返回数据
	 * 
	 * @param data
	 *            发送的数据
	 * @param reWriteTimes
	 *            无返回时的重发次数
	 * @return 解析后的返回数据
	 */
	public synchronized ModbusModel write(ModbusModel data, int reWriteTimes)
			throws ModbusMointorException {
		// The protocol builds the frame bytes from the model, and they are stored back so that
		// preSend sees them.
		byte[] datas = protocol.getSend(data);
		data.setData(datas);
		if (driverController != null) {
			data.setId(driverController.getIndex());
			data.setIdInfo(data.getId() + "");
			data.setTime(System.currentTimeMillis());
			driverController.preSend(data);
		}
		ModbusModel ret = null;
		long now = System.currentTimeMillis();
		byte[] returns = null;
		int resend = 0;
		// Sends at most reWriteTimes + 1 times and stops at the first non-null reply; e.g.
		// reWriteTimes 2 gives up to three sends, each waiting up to the timeout.
		while (resend <= reWriteTimes) {
			if (returns != null) {
				break;
			}
			returns = write(datas);
			resend++;
		}
		// The cost covers all attempts, and any call taking a second or more is printed.
		long costTime = System.currentTimeMillis() - now;
		if (costTime >= 1000) {
			System.out.println("write and return cost : " + costTime);
		}
		if (returns == null) {
			System.out.println("return == null ,addr=" + data.getAddr() + ",num= " + data.getNum()
					+ ",cost : " + costTime + " , time :"
					+ DateUtil.formatFullDate(Calendar.getInstance().getTime()));
		}
		logWriteData(returns, "recive :");
		// Clearing currentCmd stops later stray bytes from being matched against this command.
		currentCmd = null;
		// SplitData turns the raw reply into the result model; the controller gets a separate
		// model with the same id and data and a fresh time.
		ret = protocol.SplitData(data, returns);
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
	 * 写数据不需要返回
	 * 
	 * @param data
	 * @throws ModbusMointorException
	 */
	public void writeNoRet(ModbusModel data) throws ModbusMointorException {
		// Sends without waiting; currentCmd and ret are not set, so a reply is parsed against
		// whatever currentCmd already holds.
		byte[] datas = protocol.getSend(data);
		data.setData(datas);
		writeAsync(datas);
	}

	/**
	 * 发送消息，不需要返回
	 */
	public void writeAsync(byte[] data) throws ModbusMointorException {
		try {
			// 检查端口状态
			checkPort();
			// Nine-bit mode sends byte 0 with mark parity (3), pauses 2 ms, then sends the rest
			// with space parity (4); e.g. an 8-byte frame goes out as byte 0 marked and bytes 1 to
			// 7 spaced.
			if (config.getBits() == 9) {
				// 发送地址
				serialPort.setSerialPortParams(config.getBaud(),
						config.getBits() == 9 ? 8 : config.getBits(), config.getStopbit(), 3);
				outputStream.write(data, 0, 1);
				outputStream.flush();
				delay(2); // 延迟2毫秒
				// 发送数据
				serialPort.setSerialPortParams(config.getBaud(),
						config.getBits() == 9 ? 8 : config.getBits(), config.getStopbit(), 4);
				outputStream.write(data, 1, data.length - 1);
			} else {
				// 发送数据
				outputStream.write(data);
			}
			outputStream.flush();
			// The count includes the address byte in nine-bit mode.
			txCount += data.length;
		} catch (IOException e) {
			e.printStackTrace();
			log("发送数据IO异常：" + e.getMessage());
			LogUtil.logError(e);
			throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			log("发送数据异常：" + e.getMessage());
			LogUtil.logError(e);
			// 直接抛出异常
			throw new ModbusMointorException(202, "设备写数据异常");
		}
	}

	/**
	 * 以十六进制打印数据
	 * 
	 * @param datas
	 * @param type
	 */
	private void logWriteData(byte[] datas, String type) {
		// Each byte is masked to 0 to 255 and printed as unpadded uppercase hex, e.g. 0x0A prints
		// "A" and -1 prints "FF".
		StringBuffer retStr = new StringBuffer(type);
		if (datas != null) {
			for (byte data : datas) {
				retStr.append(Integer.toHexString(data & 0x000000FF).toUpperCase()).append(" ");
			}
		} else {
			retStr.append(" datas ==null ");
		}
		retStr.append(" time = " + sdf.format(System.currentTimeMillis()));
		System.out.println(retStr.toString());
	}

	/**
	 * Returns the matched reply, or null when none arrives within the timeout or isRun goes false.
	 */
	public byte[] write(byte[] data) throws ModbusMointorException {
		long now = System.currentTimeMillis();
		byte[] myret = null;
		int time = 0;
		try {
			// 检查端口状态
			checkPort();
			// Clears bytes and a reply left from an earlier exchange so they are not matched to
			// this command, under buf's lock as the event thread changes them there. currentCmd
			// must be set before sending, because the event thread matches replies against it.
			synchronized (buf) {
				pos = 0;
				ret = null;
				currentCmd = data;
			}
			logWriteData(data, "write : ");
			// Sends the same nine-bit address and data split as writeAsync.
			if (config.getBits() == 9) {
				// 发送地址
				serialPort.setSerialPortParams(config.getBaud(),
						config.getBits() == 9 ? 8 : config.getBits(), config.getStopbit(), 3);
				outputStream.write(data, 0, 1);
				outputStream.flush();
				delay(2); // 延迟2毫秒
				// 发送数据
				serialPort.setSerialPortParams(config.getBaud(),
						config.getBits() == 9 ? 8 : config.getBits(), config.getStopbit(), 4);
				outputStream.write(data, 1, data.length - 1);
			} else {
				// 发送数据
				outputStream.write(data);
			}
			outputStream.flush();
			now = System.currentTimeMillis();
			txCount += data.length;
			// Waits in 100 ms slices on buf, and parseData's notifyAll ends a slice early; time
			// counts slices, so timeout 2000 allows 21 slices (0 through 2000), about 2.1 s.
			while ((ret == null) && isRun && (time <= timeout)) {
				synchronized (buf) {
					buf.wait(100);
					time += 100;
				}
			}

			// 获得返回数据
			myret = ret;
			ret = null;
		} catch (IOException e) {
			e.printStackTrace();
			log("发送数据IO异常：" + e.getMessage());
			LogUtil.logError(e);
			throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			log("发送数据异常：" + e.getMessage());
			LogUtil.logError(e);
			// 直接抛出异常
			throw new ModbusMointorException(202, "设备写数据异常");
		} finally {
			// Resets pos after every exchange, success or failure, which drops any bytes left
			// after the reply.
			synchronized (buf) {
				pos = 0;
			}
		}
		return myret;
	}

	/**
	 * 写日志
	 * 
	 * @param msg
	 *            日志信息
	 */
	public void log(String msg) {
		LogUtil.logInfo(msg);
	}

	/**
	 * 记录日志异常
	 * 
	 * @param exception
	 */
	public void logError(Exception exception) {
		LogUtil.logError(exception);
	}

	@Override
	public void serialEvent(SerialPortEvent event) {
		int length = 0;
		switch (event.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			try {
				// 收到串口信息
				while ((inputStream.available() > 0) && isRun) {
					length = inputStream.read(readBuffer);
					addBuffer(readBuffer, length);
					rxCount += length;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			break;
		// Line-state and error events are only printed and leave the buffered data untouched.
		case SerialPortEvent.CD:
			System.out.println("Carrier detect，载波检测");
			break;
		case SerialPortEvent.DSR:
			System.out.println("Data set ready，数据设备就绪");
			break;
		case SerialPortEvent.RI:
			System.out.println("Ring indicator，响铃指示");
			break;
		case SerialPortEvent.CTS:
			System.out.println("Clear to send，清除发送");
			break;
		case SerialPortEvent.OE:
			System.out.println("Overrun error，溢位错误");
			break;
		case SerialPortEvent.PE:
			System.out.println("Parity error，校验错误");
			break;
		case SerialPortEvent.FE:
			System.out.println("Framing error，传帧错误");
			break;
		case SerialPortEvent.BI:
			System.out.println("Break interrupt,通讯中断");
			break;
		default:
			break;
		}
	}

	/**
	 * Bytes are not masked here, so a byte of 0xFF prints as ffffffff.
	 */
	private void println(byte[] datas, int len) {
		if (datas == null) {
			System.out.println("datas= null");
		}
		System.out.println("serialEvent data length = " + len);
		for (int i = 0; i < len; i++) {
			System.out.print(Integer.toHexString(datas[i]) + " ");
		}
		System.out.println("");
	}

	/**
	 * 添加数据到缓存
	 */
	public void addBuffer(byte[] buffer, int length) {
		// 将数据加到缓存总
		synchronized (buf) {
			// A zero or negative length, such as read returning -1, adds nothing.
			if (length <= 0) {
				return;
			}
			int offset = 0;
			// A chunk longer than buf keeps only its last 10000 bytes.
			if (length > buf.length) {
				// 只保留最新的数据
				offset = length - buf.length;
				length = buf.length;
			}
			// With pos at 9990 and a 20-byte chunk, overflow is 10, so the oldest 10 bytes are
			// shifted out, pos becomes 9980 and the chunk fills 9980 to 9999.
			int overflow = pos + length - buf.length;
			if (overflow > 0) {
				// 缓存已满，丢弃最早的数据
				System.arraycopy(buf, overflow, buf, 0, pos - overflow);
				pos -= overflow;
			}
			System.arraycopy(buffer, offset, buf, pos, length);
			pos += length;
			// parseData runs while buf's lock is held, which its notifyAll requires.
			parseData();
		}
	}

	/**
	 * 分析数据帧
	 */
	public void parseData() {
		if (protocol != null) {
			// A non-negative result is where a frame for currentCmd begins, and the bytes before
			// it are discarded by shifting the rest to index 0.
			int ipos = protocol.seekFrameStart(currentCmd, buf, pos);
			if (ipos >= 0) {
				pos -= ipos;
				System.arraycopy(buf, ipos, buf, 0, pos);
				// When this yields null, the shifted bytes stay in buf so the next chunk can
				// extend them.
				byte[] rets = protocol.getFrameData(pos, buf);
				if (rets != null) {
					// The frame is removed from the head; e.g. pos 12 with an 8-byte frame leaves
					// 4 bytes at index 0.
					int length = rets.length;
					pos -= length;
					System.arraycopy(buf, length, buf, 0, pos);
					// An accepted frame becomes the reply and wakes the writer; otherwise it is
					// logged and parsing recurses on the remaining bytes, so each frame in a chunk
					// is examined.
					if (protocol.isReadData(currentCmd, rets)) {
						ret = rets;
						buf.notifyAll();
					} else {
						logWriteData(rets, "recive fail:");
						parseData();
					}
				}
			}
		}
	}

	/**
	 * 程序延时，时间：毫秒
	 * 
	 * @param time
	 */
	public void delay(int time) {
		try {
			// An interrupt ends the sleep early and is only printed.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing, since reception is driven by serialEvent.
	 */
	@Override
	public void run() {
	}

	@Override
	public void init() throws ModbusMointorException {
		// Only sets the run flag; the port is opened in connect.
		isRun = true;
	}

	@Override
	public boolean connect() throws ModbusMointorException {
		try {
			if (this.config != null) {
				if (config.getPortName() != null && !"".equals(config.getPortName())) {
					// Any earlier port is released first, and isRun becomes true only after
					// openPort succeeds.
					disConnect();
					openPort(config.getPortName());
					isRun = true;
				} else {
					throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, "端口为空，请选择端口再连接！");
				}
			} else {
				throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, "没有设备配置参数，请先配置设备参数！");
			}
		} catch (ModbusMointorException mointorException) {
			throw mointorException;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(e);
			throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, ExceptionConst.CONFIG_PORT_EXCEPTION_INFO);
		}
		// Success returns true; every failure throws instead.
		return isRun;
	}

	@Override
	public void disConnect() throws ModbusMointorException {
		close();
	}

	@Override
	public void close() {
		try {
			// Setting isRun false first ends the writer's wait loop and the event read loop; the
			// finally block closes the port and nulls both references, so checkPort rejects later
			// writes.
			isRun = false;
			if (serialPort != null) {
				serialPort.notifyOnDataAvailable(false);
				serialPort.removeEventListener();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logError(e);
		} finally {
			if (serialPort != null) {
				serialPort.close();
			}
			serialPort = null;
			commPort = null;
		}
	}

	/**
	 * @return config
	 */
	public DriverConfig getConfig() {
		return config;
	}

	@Override
	public void setConfig(DriverConfig config) {
		this.config = config;
	}

	@Override
	public boolean isConnect() {
		// Reports the run flag rather than querying the port.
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

	/**
	 * @return protocol
	 */
	public Protocol getProtocol() {
		return protocol;
	}

	@Override
	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
		if (protocol != null) {
			this.timeout = protocol.getTimeOut();
			// Clears the buffer and pending reply and drops isRun for 150 ms, so a writer waiting
			// in its 100 ms slices sees it false and returns without a reply.
			pos = 0;
			ret = null;
			isRun = false;
			delay(150);
			isRun = true;
		}
	}

	@Override
	public void setController(ModbusDevice contorller) {
		this.driverController = contorller;
	}

	@Override
	public ModbusModel write(ModbusModel data) throws ModbusMointorException {
		// Makes a single attempt with no resend.
		return write(data, 0);
	}

}
