/*
 * Drives a serial-attached Wi-Fi module with AT commands and uses it to carry Modbus request and
 * reply frames. connect opens the port through the gnu.io serial library, then setIP sends reset,
 * mode, access-point, single-connection and UDP start commands. Each request goes from
 * write(ModbusModel,int), where the Protocol encodes it, to write(byte[],int), which announces the
 * length with AT+CIPSEND, sends the raw bytes, waits for "SEND OK" and then for a matching reply
 * frame; the Protocol then splits the reply. Replies are read by polling: readReceiveRS485Data
 * reads available bytes, and addBuffer and parseData search the shared buf/pos for the CmdModel
 * held in cmdModel, consuming what they match. write and setIP are synchronized on the driver; the
 * helpers they call are not synchronized themselves.
 */
package cn.com.teltavio.core.driver.impl;

import cn.com.teltavio.core.exception.ExceptionConst;
import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.WifiDriverConfig;
import cn.com.teltavio.core.service.ModbusDevice;
import cn.com.teltavio.core.util.DateUtil;
import cn.com.teltavio.core.util.LogUtil;
import cn.com.teltavio.protocol.Protocol;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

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

/**
 * 串口，无线串口驱动器
 */
public class ComToWifiDriver extends AbsDriver {

	/**
	 * 超时时间 单位毫秒
	 */
	private int timeout = 2000;
	/**
	 * 设备配置
	 */
	private WifiDriverConfig config;
	/**
	 * 端口对象
	 */
	private CommPortIdentifier commPort;
	/**
	 * 串口操作对象
	 */
	private SerialPort serialPort;
	/**
	 * 输入流
	 */
	private InputStream inputStream;
	/**
	 * 输出流
	 */
	private OutputStream outputStream;
	/**
	 * 是否运行中
	 */
	private boolean isRun = true;
	/**
	 * 缓存
	 */
	private byte[] buf = new byte[10000];
	/**
	 * buf的下一个写入位置
	 */
	private int pos = 0;
	/**
	 * 接收数量
	 */
	private int rxCount;
	/**
	 * 发送数量
	 */
	private int txCount;
	/**
	 * 协议
	 */
	private Protocol protocol;

	/**
	 * 驱动主控
	 */
	private ModbusDevice driverController;
	/**
	 * 当前等待应答的命令
	 */
	private CmdModel cmdModel;

	public ComToWifiDriver() {
	}

	/**
	 * The protocol's getTimeOut replaces the 2000 ms default and becomes the per-attempt deadline
	 * used by write; config is only read later, by connect and the send path.
	 */
	public ComToWifiDriver(WifiDriverConfig config, Protocol protocol) {
		this.config = config;
		this.protocol = protocol;
		if (protocol != null)
			timeout = protocol.getTimeOut();
	}

	/**
	 * 列出所有的端口
	 * 
	 * @return
	 */
	public List<String> listPort() {
		// Walks every identifier the serial library reports and keeps only the names of serial
		// ports, so the result is an empty list when there are none.
		Enumeration portIds = CommPortIdentifier.getPortIdentifiers();
		List ports = new ArrayList();
		while (portIds.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) portIds
					.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				ports.add(portId.getName());
			}
		}
		return ports;
	}

	/**
	 * 选择端口
	 * 
	 * @param portName
	 * @return
	 */
	private boolean selectPort(String portName) {
		// Reset first so a failed search leaves no identifier from an earlier selection; checkPort
		// relies on commPort being null in that case.
		commPort = null;
		Enumeration portIds = CommPortIdentifier.getPortIdentifiers();
		while (portIds.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) portIds
					.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				if (portId.getName().equals(portName)) {
					commPort = portId;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 打开端口
	 * 
	 * @param portName
	 */
	private void openPort(String portName) {
		boolean selected = false;
		try {
			selected = selectPort(portName);
			if (selected && commPort != null) {
				log("端口选择成功，当前端口：" + commPort.getName() + ",现在开始实例化 SerialPort对象");
				log("config.getBaud() =" + config.getBaud() + ",config.getBits() = "
						+ config.getBits() + ",config.getStopbit() = "
						+ config.getStopbit() + ",config.getCheck()="
						+ config.getCheck());
				// The second argument is how many milliseconds open waits when another owner holds
				// the port.
				serialPort = (SerialPort) commPort.open("Modbus Monitor",
						timeout);
				// When config asks for 9 data bits, the port is opened with 8 data bits and a
				// fixed parity value instead of config's check; SendRS485DataApi then changes the
				// parity on each send to carry the ninth bit.
				serialPort.setSerialPortParams( // 设置串口参数：波特率，数位，停止位，校验
						config.getBaud(), config.getBits() == 9 ? 8 : config
								.getBits(), config.getStopbit(),
						config.getBits() == 9 ? 3 : config.getCheck());
				outputStream = new BufferedOutputStream( // 获得输出流
						serialPort.getOutputStream());
				inputStream = new BufferedInputStream(serialPort
						.getInputStream());
				log("实例化 SerialPort:" + commPort.getName() + "成功！");
				isRun = true;
			} else {
				String prompt = String.format("选择端口'%1$s'失败！", portName);
				LogUtil.logInfo(prompt);
				System.out.println(prompt);
				throw new RuntimeException(prompt);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logError(e);
			// The RuntimeException thrown above for a port that is not found is caught here as
			// well, so every failure in this method, including bad parameters, ends as this same
			// "in use" RuntimeException.
			throw new RuntimeException(String.format("端口'%1$s'正在使用中！",
					portName));
		}
	}

	/**
	 * 检测端口
	 */
	private void checkPort() {
		// Runs before every send; close nulls both references, so a send before connect or after
		// close throws here, and SendRS485DataApi turns that into -1.
		if (commPort == null) {
			log("没有选择端口");
			throw new RuntimeException("没有选择端口，请使用 selectPort(String portName) 方法选择端口");
		}
		if (serialPort == null) {
			log("SerialPort 对象无效！");
			throw new RuntimeException("SerialPort 对象无效！");
		}
	}

	@Override
	public synchronized ModbusModel write(ModbusModel data, int reWriteTimes)
			throws ModbusMointorException {
		// The encoded bytes are stored on the model before preSend so the controller sees exactly
		// what will be sent.
		byte[] datas = protocol.getSend(data);
		data.setData(datas);

		if (driverController != null) {
			data.setId(driverController.getIndex());
			data.setIdInfo(data.getId() + "");
			data.setTime(System.currentTimeMillis());
			driverController.preSend(data);
		}

		long now = System.currentTimeMillis();
		byte[] returns = null;
		int resend = 0;
		// Each attempt gets the full timeout and the loop stops at the first non-null reply; for
		// example, reWriteTimes 0 makes one attempt and 2 makes at most three.
		int timeouts = reWriteTimes < 0 ? 0 : timeout;
		while (true) {
			if (resend > reWriteTimes || returns != null)
				break;
			returns = write(datas, timeouts);
			resend++;
		}

		long costTime = System.currentTimeMillis() - now;
		// Only exchanges that take 1000 ms or more are printed.
		if (costTime >= 1000) {
			System.out.println("write and return cost : " + costTime);
		}

		if (returns == null) {
			System.out.println("return == null ," + "addr=" + data.getAddr()
					+ ",num= " + data.getNum() + ",cost : " + costTime
					+ " , time :"
					+ DateUtil.formatFullDate(Calendar.getInstance().getTime()));
		}

		logWriteData(returns, "recive :");
		// returns is still null here when every attempt failed, and it is passed to SplitData as
		// it is.
		ModbusModel ret = protocol.SplitData(data, returns);

		if (driverController != null) {
			ret.setId(driverController.getIndex());
			ret.setIdInfo(ret.getId() + "");
			// postRevice gets a separate model holding only the id, data and time, not the object
			// returned to the caller.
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
	 * Millisecond timestamp pattern used by logWriteData.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Prints the label and then each byte as uppercase hex without zero padding; the & 0xFF maps
	 * negative bytes to 0..255, so (byte)-1 prints "FF" and 10 prints "A".
	 */
	private void logWriteData(byte[] datas, String type) {
		StringBuffer retStr = new StringBuffer(type);
		if (datas != null) {// 如果发送正确,那么datas不为null
			for (byte data : datas) {
				retStr.append((Integer.toHexString(data & 0XFF))
						.toUpperCase()).append(" ");
			}
		} else {
			retStr.append(" datas ==null ");
		}
		retStr.append(" time = " + sdf.format(System.currentTimeMillis()));
		System.out.println(retStr.toString());
	}

	/**
	 * Encodes the request the same way as write, but it makes no controller callbacks and reads no
	 * reply.
	 */
	public void writeNoWait(ModbusModel data) throws ModbusMointorException {
		byte[] datas = protocol.getSend(data);
		data.setData(datas);
		writeAsync(datas);
	}

	/**
	 * Like write, but it does not wait for "SEND OK" or a reply, and all failures end quietly.
	 */
	public void writeAsync(byte[] data) throws ModbusMointorException {
		if (data == null || data.length == 0)
			return;
		// The deadline is the driver timeout from now, and sendDatas gets the same AT+CIPSEND
		// handshake that write uses.
		long timeOut = System.currentTimeMillis() + timeout;
		String temp = "AT+CIPSEND=" + data.length;

		CmdModel[] cmds = new CmdModel[2];
		cmds[0] = new CmdModel(CmdModel.CMD_STRING, temp, null, null, null);
		cmds[1] = new CmdModel(CmdModel.CMD_STRING, OK, FAIL, ERROR, null);

		if (!sendDatas(cmds, temp, timeOut)) {
			return;
		}

		delay(100);

		int ret = -1;
		for (int i = 0; i < 3; i++) {
			ret = SendRS485DataApi(data);
			if (ret == 0)
				break;
		}
		if (ret == -1)
			return;
		return;
	}

	/**
	 * Reply markers for AT commands; parseData also tries each one in lowercase.
	 */
	private final String OK = "OK";
	private final String ERROR = "ERROR";
	private final String FAIL = "FAIL";

	/**
	 * Full exchange on one shared deadline of now + timeouts: AT+CIPSEND with the length, wait for
	 * the echo and OK, pause 100 ms, send the raw bytes up to 3 times, wait for "SEND OK", then
	 * wait for a frame that matches the request. Returns null on any failure along the way.
	 */
	public byte[] write(byte[] data, int timeouts)
			throws ModbusMointorException {
		// A null or empty request returns null before anything, including AT+CIPSEND, is sent.
		if (data == null || data.length == 0)
			return null;
		long timeOut = System.currentTimeMillis() + timeouts;
		String temp = "AT+CIPSEND=" + data.length;

		CmdModel[] cmds = new CmdModel[2];
		cmds[0] = new CmdModel(CmdModel.CMD_STRING, temp, null, null, null);
		cmds[1] = new CmdModel(CmdModel.CMD_STRING, OK, FAIL, ERROR, null);

		if (!sendDatas(cmds, temp, timeOut)) {
			return null;
		}

		delay(100);

		int ret = -1;
		// SendRS485DataApi returns 0 on success and -1 on any failure, so ret stays -1 only if all
		// three tries fail.
		for (int i = 0; i < 3; i++) {
			ret = SendRS485DataApi(data);
			if (ret == 0)
				break;
		}
		if (ret == -1)
			return null;

		CmdModel cmd = new CmdModel(CmdModel.CMD_STRING, "SEND OK",
				"SEND FAIL", ERROR, null);
		// Byte-mode model holding the request bytes, which parseData passes to the Protocol to
		// find and accept only the frame that answers this request.
		CmdModel replyCmd = new CmdModel(CmdModel.CMD_BYTE, data, null);

		// 先等待发送确认，再读取应答帧
		boolean flag = readReceiveRS485Data(cmd, timeOut);

		// A true flag also comes back when "SEND FAIL" or ERROR matched, with result false, so the
		// Boolean result must be checked; the null check avoids unboxing a model with no match.
		if (flag && cmd.isResult() != null && cmd.isResult()) {
			flag = readReceiveRS485Data(replyCmd, timeOut);
			if (flag && replyCmd.isResult() != null && replyCmd.isResult()) {
				return replyCmd.getRetByte();
			}
		}

		return null;
	}

	/**
	 * CRLF terminator appended to every AT command by sendDatas.
	 */
	final String enter = new String(new byte[] { '\r', '\n' });

	/**
	 * Sends the command and expects cmds[0] (its echo) and then cmds[1] (OK, or FAIL/ERROR), each
	 * within its own getReadTimeout window counted from when that read starts. The do-while makes
	 * at most four sends (times 0 to 3); the timeout argument is only checked after each attempt,
	 * so at least one send always happens.
	 */
	boolean sendDatas(CmdModel[] cmds, String command, long timeout) {
		if (command == null)
			return false;
		System.out.println("sendDatas thread : "
				+ Thread.currentThread().getName());
		int times = 0;
		byte[] sendTemp = null;

		command += enter;
		sendTemp = command.getBytes();
		do {
			// Pending input and buf are emptied and both results reset, so leftovers from an
			// earlier command or attempt cannot satisfy this one.
			skip();
			pos = 0;
			cmds[0].setResult(null);
			cmds[1].setResult(null);

			SendRS485DataApi(sendTemp);
			boolean result = true;
			for (int i = 0; i < cmds.length; i++) {
				// The per-step deadline is separate from the overall timeout: 200 ms by default,
				// 150 ms for setIP's shared OK model, 1000 ms for the CIPSTART echo.
				result &= readReceiveRS485Data(cmds[i],
						System.currentTimeMillis()
								+ cmds[i].getReadTimeout());
				if (!result)
					break;
			}

			if (result) {
				// An OK for cmds[1] is needed; a FAIL or ERROR match leaves it false and the
				// command is sent again.
				if (cmds[0].isResult() != null && cmds[0].isResult() != null
						&& cmds[1].isResult() != null && cmds[1].isResult()) {
					return true;
				}
			}
			times++;
		} while (times <= 3 && System.currentTimeMillis() < timeout);

		return false;
	}

	/**
	 * Drops only the bytes available right now; bytes that arrive later still reach buf through
	 * readReceiveRS485Data.
	 */
	private void skip() {
		if (inputStream != null) {
			try {
				inputStream.skip(inputStream.available());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void clear() {
		this.pos = 0;
		skip();
	}

	/**
	 * Returns 0 after writing and flushing. It returns -1 for null or empty data, for a missing
	 * stream, and for any exception, which is logged. On success it records the send time in now
	 * and adds the length to txCount, AT text included.
	 */
	private int SendRS485DataApi(byte[] data) {
		try {
			if (data != null && data.length != 0 && outputStream != null) {
				checkPort();
				logWriteData(data, "write : ");
				// Ninth-bit mode: the first byte goes out with mark parity and the rest with space
				// parity. The flush and the 2 ms pause come before the parity switch, so the first
				// byte is sent under mark parity.
				if (config.getBits() == 9) {
					// 切换校验位
					serialPort.setSerialPortParams( // 设置串口参数：波特率，数位，停止位，校验
							config.getBaud(), config.getBits() == 9 ? 8
									: config.getBits(), config.getStopbit(),
							SerialPort.PARITY_MARK);
					outputStream.write(data, 0, 1); // 发送是否正常?
					outputStream.flush();
					delay(2);

					serialPort.setSerialPortParams( // 设置串口参数：波特率，数位，停止位，校验
							config.getBaud(), config.getBits() == 9 ? 8
									: config.getBits(), config.getStopbit(),
							SerialPort.PARITY_SPACE);
					outputStream.write(data, 1, data.length - 1);// 发送是否正常?
				} else {
					outputStream.write(data);
				}
				outputStream.flush();
				now = System.currentTimeMillis();
				txCount += data.length;
				return 0;
			} else {
				return -1;
			}
		} catch (IOException e) {
			e.printStackTrace();
			log("发送数据IO异常：" + e.getMessage());
			logError(e);
		} catch (Exception e) {
			e.printStackTrace();
			log("发送数据异常：" + e.getMessage());
			logError(e);
		}
		return -1;
	}

	/**
	 * 写一个日志
	 * 
	 * @param msg
	 */
	public void log(String msg) {
		LogUtil.logInfo(msg);
	}

	/**
	 * 写一个错误日志
	 * 
	 * @param exception
	 */
	public void logError(Exception exception) {
		LogUtil.logError(exception);
	}

	/**
	 * buf's 10000-byte capacity bounds pos + length, and System.arraycopy throws past it.
	 * readReceiveRS485Data also calls this with length 0, so data already in buf is parsed again
	 * for a new CmdModel.
	 */
	public boolean addBuffer(byte[] buffer, int length) {
		if (length > 0) {
			System.arraycopy(buffer, 0, buf, pos, length);
			pos += length;
		}
		return parseData();
	}

	/**
	 * In string mode, buf[0..pos) is decoded and searched for the OK, then Fail, then ERROR
	 * marker. A match drops everything up to the marker's end and sets the result; string indices
	 * serve as byte offsets, which holds for single-byte text. Example: buf
	 * "AT+CIPSEND=5\r\n\r\nOK\r\n" (20 bytes) matches the echo at 0, leaving pos 8; the OK model
	 * then finds "OK" at 4, leaving pos 2.
	 */
	public boolean parseData() {
		if (cmdModel.getSearchType() == CmdModel.CMD_STRING) {
			String searchStr = new String(buf, 0, pos);
			int index = -1;
			if (cmdModel.getSearchOKStr() != null
					&& ((index = searchStr.indexOf(cmdModel.getSearchOKStr())) >= 0
					|| (index = searchStr.indexOf(cmdModel.getSearchOKStr()
							.toLowerCase())) >= 0)) {
				int ipos = index + cmdModel.getSearchOKStr().length();
				pos -= ipos;
				System.arraycopy(buf, ipos, buf, 0, pos);
				cmdModel.setResult(true);
			} else if (cmdModel.getSearchFailStr() != null
					&& ((index = searchStr.indexOf(cmdModel.getSearchFailStr())) >= 0
					|| (index = searchStr.indexOf(cmdModel.getSearchFailStr()
							.toLowerCase())) >= 0)) {
				int ipos = index + cmdModel.getSearchFailStr().length();
				pos -= ipos;
				System.arraycopy(buf, ipos, buf, 0, pos);
				cmdModel.setResult(false);
			} else if (cmdModel.getSearchERRORStr() != null
					&& ((index = searchStr.indexOf(cmdModel.getSearchERRORStr())) >= 0
					|| (index = searchStr.indexOf(cmdModel.getSearchERRORStr()
							.toLowerCase())) >= 0)) {
				int ipos = index + cmdModel.getSearchERRORStr().length();
				pos -= ipos;
				System.arraycopy(buf, ipos, buf, 0, pos);
				cmdModel.setResult(false);
			} else {
				// No marker yet: the result stays null and false keeps the caller polling.
				cmdModel.setResult(null);
				return false;
			}
			return true;
		} else {
			// In byte mode, bytes before the frame start are dropped, getFrameData takes one frame
			// from the front (null while incomplete), and that frame is removed. A frame that
			// isReadData rejects is discarded, and the rest is parsed again by recursion, once for
			// each frame left in buf.
			if (protocol == null)
				return false;
			int ipos = protocol.seekFrameStart(cmdModel.getCmdByte(), buf, pos);
			if (ipos >= 0) {
				pos -= ipos;
				System.arraycopy(buf, ipos, buf, 0, pos);
				byte[] rets = protocol.getFrameData(pos, buf);
				if (rets != null) {
					int length = rets.length;
					pos -= length;
					System.arraycopy(buf, length, buf, 0, pos);

					if (protocol.isReadData(cmdModel.getCmdByte(), rets)) {
						cmdModel.setRetByte(rets);
						cmdModel.setResult(true);
						return true;
					} else {
						return parseData();
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * An interrupt is only printed, so the caller carries on as if the full time had passed.
	 */
	public void delay(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void init() throws ModbusMointorException {
		isRun = true;
	}

	/**
	 * Validates config, closes any previous link, opens the port and runs setIP; when setup fails,
	 * the port is closed again and false is returned. openPort's RuntimeExceptions reach the
	 * generic catch and become CONFIG_PORT_EXCEPTION.
	 */
	@Override
	public boolean connect() throws ModbusMointorException {
		try {
			if (config == null) {
				throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, "没有设备配置参数，请先配置设备参数！");
			}
			if (config.getPortName() == null || "".equals(config.getPortName())) {
				throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, "端口为空，请选择端口再连接！");
			}
			// close sets isRun to false even with no port open, and openPort sets it back to true
			// on success, so the check below passes only after a successful open.
			disConnect();
			openPort(config.getPortName());
			if (isRun) {
				/*
				 * 1.AT+RST 2.AT+CWMODE=2 3.AT+CWSAP="wifi name","pwd",5,4
				 * 4.AT+CIPMUX=0 5.AT+CIPSTART="UDP","192.168.4.35",8080,8080,0
				 */
				isRun = setIP(config.getWifiName(), config.getComWifipwd(),
						config.getComWifiIp(), config.getPort1(),
						config.getPort2());
				if (!isRun) {
					disConnect();
				}
			}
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

	/**
	 * AT+CIPCLOSE=0 is sent while the port is still open, then the streams and port are closed.
	 * The references are nulled in finally even if a close throws, but isRun is set to false only
	 * when none of them throws; that value stops any running read loop.
	 */
	@Override
	public void close() {
		try {
			if (serialPort != null) {
				closeWifiConnection();
				inputStream.close();// 关闭资源
				outputStream.close();
				serialPort.close();
			}
			isRun = false;
		} catch (Exception e) {
			e.printStackTrace();
			logError(e);
		} finally {
			serialPort = null;
			commPort = null;
		}
	}

	/**
	 * The reply to AT+CIPCLOSE is not read; the 500 ms pause comes before the streams are closed.
	 */
	public void closeWifiConnection() {
		String temp = "AT+CIPCLOSE=0\r\n";
		byte[] bs = temp.getBytes();
		SendRS485DataApi(bs);
		delay(500);
	}

	/**
	 * readBuffer is the chunk for each input read (at most 1024 bytes), and now holds the time of
	 * the last successful send.
	 */
	byte[] readBuffer = new byte[1024];
	long now = 0;
	int times = 0;

	/**
	 * Publishes cmd through cmdModel for parseData, then polls every 20 ms: it reads any available
	 * bytes, appends them and parses. It returns true on any marker match, including FAIL/ERROR,
	 * and false at the deadline, when isRun is false, or on IOException; the do-while polls at
	 * least once even with a past deadline.
	 */
	private boolean readReceiveRS485Data(CmdModel cmd, long timeout) {
		System.out.println("thread name : " + Thread.currentThread().getName()
				+ "," + isRun);
		cmdModel = cmd;
		int readlength = 0;
		try {
			do {
				if (!isRun)
					return false;
				readlength = 0;
				if (inputStream.available() > 0) {// 接收到数据
					readlength = inputStream.read(readBuffer);
					rxCount += readlength;
					System.out.println("length=" + readlength);
					if (cmd.getSearchType() == CmdModel.CMD_BYTE) {
						println(readBuffer, readlength);
					} else {
						System.out.println(new String(readBuffer).trim());
					}
				}
				if (addBuffer(readBuffer, readlength)) {
					System.out.println("成功找到:" + cmd.getSearchOKStr());
					return true;
				}
				delay(20);
			} while (System.currentTimeMillis() < timeout);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Prints only the first readlength bytes as hex.
	 */
	private void println(byte[] buffer, int readlength) {
		for (int i = 0; i < readlength; i++) {
			System.out.print(Integer.toHexString(buffer[i] & 0XFF) + " ");
		}
		System.out.println();
	}

	public DriverConfig getConfig() {
		return config;
	}

	/**
	 * The cast throws ClassCastException for any config that is not a WifiDriverConfig.
	 */
	@Override
	public void setConfig(DriverConfig config) {
		this.config = (WifiDriverConfig) config;
	}

	/**
	 * isRun is also cleared by close and briefly by setProtocol.
	 */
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

	/**
	 * Takes the new timeout and empties buf and pending input. Any read loop that checks isRun
	 * during the 150 ms window returns false.
	 */
	@Override
	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
		if (protocol != null) {
			timeout = protocol.getTimeOut();
			clear();
			isRun = false;
			delay(150);
			isRun = true;
		}
	}

	@Override
	public void setController(ModbusDevice contorller) {
		this.driverController = contorller;
	}

	/**
	 * A single attempt (reWriteTimes 0) with the full timeout.
	 */
	@Override
	public ModbusModel write(ModbusModel data) throws ModbusMointorException {
		return write(data, 0);
	}

	/**
	 * One expected reply. In string mode, the first non-null marker found sets result to true and
	 * the other two set it to false; in byte mode, cmdByte selects the frame and retByte receives
	 * it. A null result means nothing matched yet.
	 */
	class CmdModel {
		public static final int CMD_STRING = 0;// 字符串命令
		public static final int CMD_BYTE = 1;// 字节数组命令
		private int searchType;
		private String searchOKStr = "OK";
		private String searchFailStr = "ERROR";
		private String searchERRORStr = "FAIL";// fail==error
		private byte[] cmdByte;// type==modbus使用的
		private byte[] retByte;// type==modbus使用的
		private Boolean result;
		/**
		 * Per-step read window used by sendDatas; the waits in write use the shared deadline
		 * instead.
		 */
		private int readTimeout = 200;

		/**
		 * A null marker turns that check off in parseData; echo models pass only the command text,
		 * so only that text can match.
		 */
		public CmdModel(int searchType, String searchOKStr,
				String searchFailStr, String searchERRORStr, Boolean result) {
			this.searchType = searchType;
			this.searchOKStr = searchOKStr;
			this.searchFailStr = searchFailStr;
			this.searchERRORStr = searchERRORStr;
			this.result = result;
			
		}

		public CmdModel(int searchType, String searchOKStr,
   				String searchFailStr, String searchERRORStr, Boolean result, int readTimeout) {
   			this.searchType = searchType;
   			this.searchOKStr = searchOKStr;
   			this.searchFailStr = searchFailStr;
   			this.searchERRORStr = searchERRORStr;
   			this.result = result;
   			this.readTimeout = readTimeout;
   		}

		/**
		 * Byte-mode models keep the default marker strings and the 200 ms readTimeout, which
		 * parseData and write do not use in this mode.
		 */
		public CmdModel(int searchType, byte[] cmdByte, Boolean result) {
			this.searchType = searchType;
			this.cmdByte = cmdByte;
			this.result = result;
		}

		public int getSearchType() {
			return searchType;
		}

		public void setSearchType(int type) {
			searchType = type;
		}

		public byte[] getCmdByte() {
			return cmdByte;
		}

		public void setCmdByte(byte[] cmdByte) {
			this.cmdByte = cmdByte;
		}

		public String getSearchOKStr() {
			return searchOKStr;
		}

		public void setSearchOKStr(String searchOKStr) {
			this.searchOKStr = searchOKStr;
		}

		public String getSearchFailStr() {
			return searchFailStr;
		}

		public void setSearchFailStr(String searchFailStr) {
			this.searchFailStr = searchFailStr;
		}

		public Boolean isResult() {
			return result;
		}

		public void setResult(Boolean result) {
			this.result = result;
		}

		public String getSearchERRORStr() {
			return searchERRORStr;
		}

		public int getReadTimeout() {
			return readTimeout;
		}

		public void setReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
		}

		public void setSearchERRORStr(String searchERRORStr) {
			this.searchERRORStr = searchERRORStr;
		}

		public byte[] getRetByte() {
			return retByte;
		}

		public void setRetByte(byte[] retByte) {
			this.retByte = retByte;
		}

	}

	@Override
	public void run() {
	}

	/**
	 * Sends five AT commands in order under one 6-second budget shared by all of them; sendDatas
	 * retries each one, and any failure returns false at once. Every pass of the do-while either
	 * returns or sets ret to true, so the body runs once.
	 */
	public synchronized boolean setIP(String wifiName, String pwd, String ip,
			int port1, int port2) {
		long stopTime = System.currentTimeMillis() + 6000;
		boolean ret = false;
		CmdModel[] cmd = new CmdModel[2];
		// The OK model is shared by all five commands with a 150 ms window; sendDatas resets its
		// result before each send.
		cmd[1] = new CmdModel(CmdModel.CMD_STRING, OK, FAIL, ERROR, null, 150);
		do {
			cmd[0] = new CmdModel(CmdModel.CMD_STRING, "AT+RST", null, null,
					null);
			if (!sendDatas(cmd, "AT+RST", stopTime)) {
				return false;
			}
			cmd[0] = new CmdModel(CmdModel.CMD_STRING, "AT+CWMODE=2", null,
					null, null);
			if (!sendDatas(cmd, "AT+CWMODE=2", stopTime)) {
				return false;
			}
			cmd[0] = new CmdModel(CmdModel.CMD_STRING, "AT+CWSAP=\"" + wifiName
					+ "\",\"" + pwd + "\",5,4", null, null, null);
			if (!sendDatas(cmd, "AT+CWSAP=\"" + wifiName + "\",\"" + pwd
					+ "\",5,4", stopTime)) {
				return false;
			}
			cmd[0] = new CmdModel(CmdModel.CMD_STRING, "AT+CIPMUX=0", null,
					null, null);
			if (!sendDatas(cmd, "AT+CIPMUX=0", stopTime)) {
				return false;
			}
			cmd[0] = new CmdModel(CmdModel.CMD_STRING, "AT+CIPSTART=\"UDP\",\""
					+ ip + "\"," + port1 + "," + port2 + ",0", null, null, null, 1000);
			if (!sendDatas(cmd, "AT+CIPSTART=\"UDP\",\"" + ip + "\"," + port1
					+ "," + port2 + ",0", stopTime)) {
				return false;
			}
			ret = true;
		} while (!ret && System.currentTimeMillis() < stopTime);
		return ret;
	}

	@Override
	public byte[] write(byte[] data) throws ModbusMointorException {
		return null;
	}
}
