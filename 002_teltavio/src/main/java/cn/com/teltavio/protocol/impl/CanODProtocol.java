/*
 * Implements a CAN-based register protocol. parseCmdData turns a ModbusModel request into a
 * payload and records the function code it needs. getsendId packs that code with a network bit,
 * source, object and register address into a frame ID, and getSend or getCanSend hands the payload
 * to the device layer, getCanSend cutting it into 8-byte frames. Replies are filtered and unpacked
 * by isUseful and SplitData, with reply IDs from getReviceId swapping the source and object bytes,
 * and freshReturnData matches the payload to template rows by address and sub-index. parseCommands
 * groups template rows into read commands, and getNodeWriteData turns those back into writes,
 * while beforeRead and afterRead enter and leave parameter mode around transfers.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.driver.impl.VCI_CAN_OBJ;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DataTypeModel;
import cn.com.teltavio.core.model.FirmwareModel;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.ModbusDeviceController;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.CRCUtil;
import cn.com.teltavio.core.util.DataTypeUtils;
import cn.com.teltavio.core.util.DateUtil;
import cn.com.teltavio.core.util.StringUtils;
import cn.com.teltavio.core.util.TiCommandCompare;
import cn.com.teltavio.protocol.Protocol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CanODProtocol extends ProtocolAbstract {
	SimpleDateFormat fullDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Reply timeout in milliseconds, returned by getTimeOut and replaced by setTimeOut.
	 */
	private int timeOut = 2000;
	/**
	 * Copied, as its low byte, onto each request model by parseCmdData.
	 */
	private int slave = 0;
	/**
	 * Source byte packed into bits 16 to 23 of request IDs; breathing frames use the configured
	 * breath slave instead.
	 */
	protected int source = 0x64;
	/**
	 * Object byte packed into bits 8 to 15 of request IDs; setSlave keeps it equal to slave, and
	 * isUseful accepts only replies that carry it in bits 16 to 23.
	 */
	protected int object = 0;

	/**
	 * Function codes sit in bits 25 to 28 of a frame ID (id >> 25 & 0xf); a read request with code
	 * 8 is answered with code 9 and confirmed with code 10.
	 */
	public static final byte CAN_TIMING_FUNC = 0, CAN_BREATHING_FUNC = 1, CAN_WRITE_FUNC = 2, CAN_WRITE_ACK_FUNC = 3,
			CAN_INITIATIVE_UPDATE_ACK_FUNC = 6, // 主动更新确认报文
			CAN_READ_FUNC = 8, // 读请求
			CAN_READ_CONFIRM_FUNC = 10, // 读请求确认
			CAN_READ_RETURN_FUNC = 9; // 读返回

	/**
	 * A static string literal, so every instance locks the same object and getSend calls are
	 * serialized across instances.
	 */
	private static final String LOCK = "lock";
	/**
	 * Network bit (bit 24) for every request ID except breathing frames; only its low bit is used.
	 */
	private int deviceType = 0;

	@Override
	public byte[] getSend(ModbusModel data) {
		// The payload is built first, then the parameter-access handshake runs before the bytes
		// are returned for sending.
		synchronized (LOCK) {
			byte[] sendData = parseCmdData(data);
			beforeReadWrite(data);
			data.setRetData(sendData);
			return sendData;
		}

	}

	@Override
	public VCI_CAN_OBJ.ByReference[] getCanSend(ModbusModel data) {
		// parseCmdData also stores the function code that getsendId reads below, so it must run
		// first.
		byte[] datas = parseCmdData(data);
		data.setRetData(datas);
		if (datas == null)
			return null;
		beforeReadWrite(data);
		// The payload is cut into 8-byte CAN frames; e.g. 13 bytes gives 13 / 8 = 1 plus one for
		// the remainder, so frames of 8 and 5 bytes.
		int writeLen = 8;
		int writeSegs = datas.length / 8;
		if (datas.length % 8 != 0)
			writeSegs += 1;
		VCI_CAN_OBJ.ByReference[] ret = (VCI_CAN_OBJ.ByReference[]) new VCI_CAN_OBJ.ByReference().toArray(writeSegs);
		byte[] writeData = null;
		// The reply ID is derived from the send ID, and both are stored on the model for matching
		// replies.
		int sendId = getsendId(data);
		data.setSendId(sendId);
		// 设置反馈ID
		data.setRetId(getReviceId(sendId));
		for (int i = 0; i < writeSegs; i++) {
			// Only the last frame can be short; a remainder of 0 means it is a full 8 bytes.
			if (i == writeSegs - 1) {
				writeLen = datas.length % 8;
				writeLen = writeLen == 0 ? 8 : writeLen;
			} else
				writeLen = 8;

			writeData = new byte[writeLen];
			System.arraycopy(datas, i * 8, writeData, 0, writeLen);
			getStruct(ret[i], sendId, writeData);
		}
		return ret;
	}

	/**
	 * Fills a driver frame in place and returns the same object; IDs of 2047 and above are marked
	 * extended, since a standard CAN ID holds only 11 bits.
	 */
	public static VCI_CAN_OBJ.ByReference getStruct(VCI_CAN_OBJ.ByReference canMsg, int id, byte[] data) {
		byte[] reserver = new byte[3];
		canMsg.Data = data;
		canMsg.DataLen = (byte) data.length;
		canMsg.ID = id;
		if (id >= 2047)
			canMsg.ExternFlag = 1;
		else
			canMsg.ExternFlag = 0;
		canMsg.SendType = 1;
		canMsg.Reserved = reserver;
		canMsg.TimeFlag = 0;
		canMsg.TimeStamp = 0;
		canMsg.RemoteFlag = 0;
		return canMsg;
	}

	/**
	 * Only parameter reads and writes trigger the handshake: a 'before' command (register 0x0B)
	 * announces the transfer, then status register 0x0C is polled until it reads 0x03 for a read
	 * or 0x04 for a write, at most three attempts. Other types return at once without sending.
	 */
	private void beforeReadWrite(ModbusModel data) {
		ModbusModel readStatus;
		if (data.getType() == ModbusModel.CAN_READ_PARAM_FUNC
				|| data.getType() == ModbusModel.CAN_WRITE_PARAM_FUNC) {
			int i = 0;// 记录重发次数
			int writeTimes = 3;
			boolean retBool = false;
		
			ModbusModel beforeParam;
			readStatus = getreadStatusModel();
			beforeParam = new ModbusModel();
			beforeParam.setAddr(data.getAddr());
			beforeParam.setType(
			 data.getType() == ModbusModel.CAN_READ_PARAM_FUNC ? ModbusModel.CAN_BEFORE_READ_FUNC:ModbusModel.CAN_BEFORE_WRITE_FUNC);
			beforeParam.setNum(data.getNum());
			do {
				// Each attempt sends the announcement, waits 50 ms and reads the status; a missing
				// or empty reply counts as -1 and forces another attempt.
				ModbusDeviceController.getInstance().syncSend(beforeParam, 2);
				delay(50);
				ModbusModel readModel = ModbusDeviceController.getInstance().syncSend(readStatus, 2);
				delay(5);// 等待
				int retVal = -1;
				if (readModel != null && readModel.getData() != null && readModel.getData().length >= 1) {
					retVal = readModel.getData()[0];
				}

				if ((data.getType() == ModbusModel.CAN_READ_PARAM_FUNC && 0x03 == retVal)
						|| (data.getType() == ModbusModel.CAN_WRITE_PARAM_FUNC && 0x04 == retVal)) {
					retBool = true;
				}
			} while (++i < 3 && !retBool);
			return;
		}
	}

	@Override
	public byte[] getButtonSend(ModbusModel data) {
		// The first data byte becomes the model's address; for BUTTONSEND the bytes after it are
		// returned without the last two, other types get a zeroed array of that length. Data
		// shorter than three bytes throws.
		byte[] sendData = data.getData();
		byte[] retData = new byte[sendData.length - 3];
		int type = data.getType();
		if (type == ModbusModel.BUTTONSEND) {
			System.arraycopy(sendData, 1, retData, 0, retData.length);
		}
		data.setRetData(sendData);
		data.setAddr(sendData[0]);
		return retData;
	}

	@Override
	public ModbusModel SplitData(ModbusModel model, byte[] ret) {
		// Breathing and timing frames produce no reply model.
		if (model != null && (model.getFunc() == CAN_BREATHING_FUNC || model.getFunc() == CAN_TIMING_FUNC))
			return null;
		ModbusModel revice = new ModbusModel();
		revice.setDirect(1);
		revice.setTime(System.currentTimeMillis());
		revice.setAddr(model.getAddr());
		revice.setNum(model.getNum());
		revice.setData(ret);
		revice.setType(model.getType());
		revice.setNode(model.getNode());
		byte slave = model.getSlave();
		byte func = model.getFunc();
		revice.setSlave(slave);
		revice.setFunc(func);
		byte[] data = ret;
		int addr = -1;
		// Only read replies to parameter reads are unpacked; other replies keep the raw bytes as
		// their result.
		if (ret != null && func == CAN_READ_FUNC) {
			try {
				if (model.getType() == ModbusModel.CAN_READ_PARAM_FUNC) {

					// Layout is address low byte, address high byte, length, data, then two
					// trailing bytes. Example: {0x10, 0x00, 0x02, a, b, c1, c2} has length 7 >= 2
					// + 5, giving address 16 and data {a, b}.
					if (ret.length >= 6) {
						int len = (ret[2] & 0xff);
						if (ret.length >= len + 5) {
							data = new byte[len];
							addr = (ret[1] & 0xff);
							addr = addr << 8 | (ret[0] & 0xff);
							revice.setAddr(addr);
							revice.setNum(len);
							System.arraycopy(ret, 3, data, 0, len);
						}
					}
				}
			} catch (Exception e) {
				// Clearing the source bytes makes freshReturnData treat the reply as absent.
				ret = null;
			}
		}
		revice.setRetData(data);
		revice.setSrcRetData(ret);
		return revice;
	}

	private void logWriteData(byte[] datas, String type) {
		final StringBuffer retStr = new StringBuffer(type);
		if (datas != null) {
			for (byte data : datas) {
				retStr.append(getHex(data, 2)).append(" ");
			}
		} else {
			retStr.append(" datas =null ");
		}
		System.err.println(retStr.toString());
	}

	/**
	 * Zero-pads and keeps the last len hex digits, upper-cased: with len 2, 5 gives '05' and a
	 * byte of -1 ('ffffffff') gives 'FF'.
	 */
	public String getHex(int x, int len) {
		String ret = "00000000000" + Integer.toHexString(x);
		ret = ret.length() < len ? ret : ret.substring(ret.length() - len);
		ret = ret.toUpperCase();
		return ret;
	}

	@Override
	public int getReadLength(int id, byte[] buf) {
		// Only read requests carry a length, taken from the third buffer byte.
		int length = 0;
		int func = id >> 25 & 0xf;
		if (func == CAN_READ_FUNC) {
			length = buf[2];
		}
		return length;
	}

	@Override
	public int getReviceId(int id) {
		// Builds the ID a reply will carry. Writes, timing, breathing and the boot-stay ID (high
		// bits 0x4F0, as getsendId builds it) expect none and give 0. A read (8) becomes a read
		// return (9); the request's object byte moves to bits 16 to 23 and this source to bits 8
		// to 15, keeping the network bit and register byte. Example: 0x1064050D gives 0x1205640D.
		int ret = 0;
		int func = id >> 25 & 0xf;
		int networkId = id >> 24 & 1;
		int src = id >> 8 & 0xff;
		int idHigh = id >> 16 & 0xffff;
		if (func == CAN_WRITE_FUNC || func == CAN_TIMING_FUNC || func == CAN_BREATHING_FUNC || (idHigh == 1264))
			return 0;
		if (func == CAN_READ_FUNC)
			func = CAN_READ_RETURN_FUNC;
		ret = func & 0xf;
		ret = ret << 1 | (networkId & 1);
		ret = ret << 8 | (src & 0xff);
		ret = ret << 8 | (source & 0xff);
		ret = ret << 8 | (id & 0xff);
		return ret;
	}

	@Override
	public synchronized int getsendId(ModbusModel model) {
		// Packs function code, network bit, source, object and register address into bits 25 and
		// up, 24, 16 to 23, 8 to 15 and 0 to 7. The function code is the one parseCmdData stored
		// on the model.
		int type = model.getType();
		byte func = model.getFunc();
		int addr = model.getAddr();
		int network = deviceType;
		int wirteObject = object;
		int wirteSource = source;
		// Breathing frames go to object 0xFF from the configured breath slave, with the network
		// bit from getNetWorkId2; timing frames also go to object 0xFF.
		if (type == ModbusModel.CAN_BREATHING_FUNC) {
			wirteObject = 0xff;
			wirteSource = ConfigurationController.getInstance().getConfiguration().getBreathSlave();
			network = this.getNetWorkId2(wirteSource);
		} else if (type == ModbusModel.CAN_TIMING_FUNC) {
			wirteObject = 0xff;
		} else if (type == ModbusModel.STAY_IN_BOOT_FUNC) {
			// The boot-stay ID has no function code, network bit or register byte: 0x4F0 sits in
			// bits 16 and up, source in 8 to 15 and object in 0 to 7.
			int id = 0x4F0;
			id = id << 8 | (wirteSource & 0xff);
			id = id << 8 | (wirteObject & 0xff);
			return id;
		}
		int id = func;
		id = id << 1 | network & 1;
		id = id << 8 | (wirteSource & 0xff);
		id = id << 8 | (wirteObject & 0xff);
		// Parameter-mode commands ignore the model address: control commands go to register 0x0B,
		// parameter reads to 0x0D and parameter writes to 0x0E.
		if (type == ModbusModel.CAN_BEFORE_READ_FUNC || type == ModbusModel.CAN_BEFORE_WRITE_FUNC || type == ModbusModel.CAN_INTO_PARAM_FUNC || type == ModbusModel.CAN_EXIT_PARAM_FUNC) {
			addr = 0x0B;
		} else if (type == ModbusModel.CAN_READ_PARAM_FUNC) {
			addr = 0x0D;
		} else if (type == ModbusModel.CAN_WRITE_PARAM_FUNC) {
			addr = 0x0E;
		}
		id = id << 8 | (addr & 0xff);// 寄存器地址
		return id;
	}

	/**
	 * Builds the request payload and stores on the model the function code (read unless a branch
	 * picks another) and the slave byte. Breathing, timing and boot-stay requests return early
	 * without setting the slave. A type with no branch yields null, which getCanSend returns as
	 * null.
	 */
	protected byte[] parseCmdData(ModbusModel model) {
		int type = model.getType();
		byte func = CAN_READ_FUNC;
		int length = 8;
		byte[] wdata = new byte[6];
		int byteLength = model.getNum();
		byte slave = (byte) (this.slave & 0xff);
		int writeseg = 1;
		byte[] data = null;
		if (type == ModbusModel.WRITE) {
			func = CAN_WRITE_FUNC;
			// A plain write is one frame: a single-segment control byte built from the rows count,
			// the starting sub-index, then the data bytes.
			data = new byte[byteLength + 2];
			data[0] = getCommand(1, 1, model.getRowsCount());// 控制码
			data[1] = (byte) model.getStartSubIndex();// 起始Index
			System.arraycopy(model.getData(), 0, data, 2, byteLength);
		} else if (type == ModbusModel.CAN_WRITE_PARAM_FUNC) {
			func = CAN_WRITE_FUNC;
			// Framed as address (low byte first), byte count, data and a CRC-16 over those, low
			// byte first, then cut into 6-byte chunks each led by a control byte and offset.
			// Example: 4 data bytes give 9 framed bytes and 2 chunks, 13 output bytes: 0x46, 0,
			// six bytes, then 0x83, 6, three bytes.
			wdata = new byte[byteLength + 5];
			wdata[0] = (byte) (model.getAddr() & 0xff);
			wdata[1] = (byte) ((model.getAddr() >> 8) & 0xff);

			wdata[2] = (byte) (model.getNum() & 0xff);
			System.arraycopy(model.getData(), 0, wdata, 3, byteLength);
			int crc = CRCUtil.getCrc16(wdata, byteLength + 3);
			wdata[wdata.length - 2] = (byte) (crc & 0xff);
			wdata[wdata.length - 1] = (byte) ((crc >> 8) & 0xff);

			byteLength = byteLength + 5;
			writeseg = byteLength / 6;// 分多少段
			if (byteLength % 6 != 0)
				writeseg += 1;
			length = 2 * writeseg + byteLength;
			data = new byte[length];
			for (int i = 0; i < writeseg; i++) {
				// Chunks sit 8 bytes apart so each of getCanSend's 8-byte frames carries exactly
				// one chunk.
				int offset = i * 8;
				int left = wdata.length - i * 6;
				data[offset + 0] = getCommand(writeseg, i + 1, left);// 控制码
				data[offset + 1] = (byte) (i * 6);// 起始Index
				System.arraycopy(wdata, i * 6, data, offset + 2, left >= 6 ? 6 : left);
			}
		} else if (type == ModbusModel.BUTTONSEND || type == ModbusModel.DEBUGSEND) {
			data = getButtonSend(model);
		} else if (type == ModbusModel.FIRMWARE_READ || type == ModbusModel.FIRMWARE_WRITE) {
			data = parseFirmwareCmdData(model);
		} else if (type == ModbusModel.CAN_BREATHING_FUNC) {
			func = CAN_BREATHING_FUNC;
			model.setFunc(func);
			return parseBreathingData();
		} else if (type == ModbusModel.CAN_TIMING_FUNC) {
			func = CAN_TIMING_FUNC;
			model.setFunc(func);
			return parseTimingData(model.getTime());
		} else if (type == ModbusModel.STAY_IN_BOOT_FUNC) {
			func = ModbusModel.STAY_IN_BOOT_FUNC;
			model.setFunc(func);
			return parseStayInBootData();
		} else if (type == ModbusModel.FIRMWARE_READ || type == ModbusModel.READ || type == 3) {
			// A read asks, under control byte 0x20, for rows count sub-indices starting at the
			// loading section.
			data = new byte[3];
			func = CAN_READ_FUNC;
			data[0] = 0x20;
			data[1] = (byte) (model.getLoadingSection() & 0xff);
			data[2] = (byte) (model.getRowsCount() & 0xff);
		} else if (type == ModbusModel.CAN_READ_PARAM_FUNC) {
			// The requested length adds five for the three-byte header and two trailing bytes that
			// SplitData strips from the reply.
			int rqNum = model.getNum() + 5;
			data = new byte[3];
			func = CAN_READ_FUNC;
			data[0] = (byte) 0xe0;
			data[1] = (byte) (model.getLoadingSection() & 0xff);
			data[2] = (byte) (rqNum & 0xff);
			/* 主动上报 */
		} else if (type == ModbusModel.CAN_INTO_PARAM_FUNC || type == ModbusModel.CAN_EXIT_PARAM_FUNC) {
			// Entering and leaving parameter mode share control byte 0xC1 and differ only in the
			// order of the 0xFF and 0 bytes.
			func = CAN_WRITE_FUNC;
			data = new byte[4];
			data[0] = (byte) 0xc1;

			if (type == ModbusModel.CAN_INTO_PARAM_FUNC) {
				data[2] = (byte) 0xff;
				data[3] = 0;
			} else if (type == ModbusModel.CAN_EXIT_PARAM_FUNC) {
				data[2] = 0;
				data[3] = (byte) 0xff;
			}
		} else if (type == ModbusModel.CAN_BEFORE_READ_FUNC || type == ModbusModel.CAN_BEFORE_WRITE_FUNC) {
			// The announcement sent by beforeReadWrite: 1 in the third byte marks a read, 2 a
			// write, followed by register address and byte count, each low byte first.
			func = CAN_WRITE_FUNC;
			data = new byte[8];
			data[0] = (byte) 0xc3;
			data[1] = 1;
			if (type == ModbusModel.CAN_BEFORE_READ_FUNC) {
				data[2] = 1;
			} else if (type == ModbusModel.CAN_BEFORE_WRITE_FUNC) {
				data[2] = 2;
			}
			data[3] = 0;
			data[4] = (byte) (model.getAddr() & 0xff);
			data[5] = (byte) ((model.getAddr() >> 8) & 0xff);

			data[6] = (byte) (model.getNum() & 0xff);
			data[7] = (byte) ((model.getNum() >> 8) & 0xff);
		}
		model.setFunc(func);
		model.setSlave(slave);
		return data;
	}

	protected byte[] parseFirmwareCmdData(ModbusModel model) {
		return model.getData();
	}

	private byte[] parseBreathingData() {
		byte[] breath = { 0x5a, 0x5a, 0x5a, 0x5a, 0x5a, 0x5a, 0x5a, 0x5a };
		return breath;
	}

	private byte[] parseStayInBootData() {
		return new byte[] { (byte) 0xC1, 0x0, 0x55, (byte) 0xAA };
	}

	/**
	 * A null time, or -1 and below (getTiming(Long) stores -1 for null), falls back to the current
	 * time; the string is encoded with the 'datetime3' data type.
	 */
	private byte[] parseTimingData(Long datetime) {
		String date = null;
		if (datetime != null && datetime > -1) {
			date = DateUtil.formatFullDate(new Date(datetime));
		} else
			date = DateUtil.formatFullDate(new Date());

		DataTypeModel type = DataTypeUtils.getDataType("datetime3");
		return DataTypeUtils.getTypeData(date, type);
	}

	protected byte getCommand(int num) {
		int ret = 0x3;
		ret = ret << 6 | (num & 0x1F);
		return (byte) ret;
	}

	/**
	 * Rebuilds the shared register map from the first register node's sub-nodes, keyed by index as
	 * a string; isUseful looks up reply nodes there by address. An empty sub-node list leaves the
	 * map as it was.
	 */
	private void parseRegisters(List<DataNode> list) {
		DataNode dn = null;
		if (list != null) {
			dn = list.get(0);
			Map<String, DataNode> registerMap = TemplateController.getInstance().getRegisterMap();
			List<DataNode> subs = dn.getSub();
			if (subs != null && subs.size() > 0) {
				registerMap.clear();
				for (DataNode d : subs)
					registerMap.put(d.getIndex() + "", d);
				return;
			}
		}
		return;
	}

	@Override
	public void parseCommend(List<DataNode> list) {
		// Identity comparison: the map is rebuilt only for the controller's own register list.
		if (TemplateController.getInstance().getRegisters() == list)
			parseRegisters(list);
		DataNode d = null;
		for (int i = 0; i < list.size(); i++) {
			d = list.get(i);
			if (d != null) {
				d.getModbusCmds().clear();
				parseCmds(d);
			}
		}

	}

	/**
	 * Walks the tree depth first; each group node gets commands from its rows and also appends
	 * them to its parent's list, which was cleared earlier in the walk, so a parent gathers its
	 * group children's commands. Group nodes need a parent.
	 */
	protected void parseCmds(DataNode d) {
		if (d == null)
			return;

		d.getModbusCmds().clear();
		if (d.getNodeType() == DataNode.NODETYPE_GROUP) {
			d.getModbusCmds().addAll(parseCommands(d));
			d.getParent().getModbusCmds().addAll(d.getModbusCmds());
		}

		if (d.getSub() != null && d.getSub().size() > 0) {
			for (int i = 0; i < d.getSub().size(); i++)
				parseCmds(d.getSub().get(i));
		}
	}

	/**
	 * Unparsable values become -10 instead of throwing.
	 */
	private int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return -10;
		}
	}

	/**
	 * Sorts the rows and merges runs of adjacent rows into read commands. Rows with cycle 1 become
	 * parameter reads by byte address, merged while each starts where the last ended, has the same
	 * access type and the total stays under 100 bytes. Other rows become sub-index reads merged
	 * while index, access type and consecutive sub-index match within 6 bytes.
	 */
	protected List<ModbusModel> parseCommands(DataNode d) {

		List<TemplateModel> list = new ArrayList<>();
		list.addAll(d.getAllRow());
		if (list != null) {
			Collections.sort(list, new TiCommandCompare());
		}

		List<ModbusModel> modbusCmdsList = new ArrayList<>();
		ModbusModel model = new ModbusModel();
		int lastAddr = -10;
		int lastType = -1;
		int subIndex = -10;
		int lastSubIndex = 0;
		int lastIndex = -10;
		boolean canWrite = true;
		for (int i = 0; i < list.size(); i++) {
			try {
				TemplateModel temp = list.get(i);
				if (temp != null) {
					int rowLen = 0;
					int index = parseInt(temp.getIndex());
					int addr = parseInt(temp.getAddr());
					int cycle = parseInt(temp.getCycle());
					int canChannel = parseInt(temp.getCanChannel());
					int type = "RW".equalsIgnoreCase(temp.getReadType()) ? 1 : 0;
					DataTypeModel typeModel = DataTypeUtils.getDataType(temp.getType());
					// Unlike the other fields a bad sub-index throws, so the row is skipped and
					// the node is marked not writable.
					subIndex = Integer.parseInt(temp.getSubIndex());
					// The node stays writable only while every row is RW.
					canWrite &= type == 1;
					if (cycle == 1) {
						rowLen = typeModel.getLen();
						// Example: a 2-byte row at address 10, sub-index 0 opens a command and
						// sets lastAddr to 12, so a same-type 2-byte row at address 12, sub-index
						// 1 joins it, giving 4 bytes over 2 rows.
						if (addr == lastAddr && lastType == type && model.getNum() + typeModel.getLen() < 100) {
							model.setRowsCount(model.getRowsCount() + 1);
							model.setNum(model.getNum() + typeModel.getLen());
							// Each skipped sub-index between rows counts as one byte and one row
							// and moves the expected next address on by one.
							if (lastSubIndex + 1 < subIndex) {
								int len = subIndex - lastSubIndex-1;
								model.setRowsCount(model.getRowsCount() + len);
								model.setNum(model.getNum() + len);
								rowLen += len;
							}
						} else {
							// Closes the open command, keeping it only if its address is
							// non-negative and it holds bytes.
							if (model.getAddr() >= 0 && model.getNum() > 0)
								modbusCmdsList.add(model);
							model = new ModbusModel();
							model.setType(ModbusModel.CAN_READ_PARAM_FUNC);
							model.setAddr(addr);
							model.setLoadingSection(subIndex);
							model.setRowsCount(1);
							model.setNum(typeModel.getLen());
							if (lastSubIndex + 1 < subIndex) {
								int len = subIndex - lastSubIndex - 1;
								model.setRowsCount(model.getRowsCount() + len);
								model.setNum(model.getNum() + len);
								rowLen += len;
							}
						}

					} else {
						if (index == lastIndex && lastType == type && model.getNum() + typeModel.getLen() <= 6
								&& lastSubIndex + 1 == subIndex) {
							if (canChannel == 1)
								model.setAutoUpdate(1);
							model.setNum(model.getNum() + typeModel.getLen());
							model.setRowsCount(model.getRowsCount() + getDataTypeRows(typeModel));
							if (lastSubIndex + 1 < subIndex) {
								int len = subIndex - lastSubIndex - 1;
								model.setRowsCount(model.getRowsCount() + len);
								model.setNum(model.getNum() + len);
							}
						} else {
							if (model.getAddr() >= 0 && model.getNum() > 0) {
								model.setSyncMode(1);
								modbusCmdsList.add(model);
							}
							model = new ModbusModel();
							model.setType(ModbusModel.READ);
							model.setAddr(index);
							model.setLoadingSection(subIndex);
							model.setStartSubIndex(subIndex);
							// A datetime3 value spans four sub-indices, other types one.
							model.setRowsCount(getDataTypeRows(typeModel));
							model.setNum(typeModel.getLen());
							model.setSyncMode(1);
							if (canChannel == 1)
								model.setAutoUpdate(1);
							if (lastSubIndex + 1 < subIndex) {
								int len = subIndex - lastSubIndex ;
								model.setRowsCount(model.getRowsCount() + len);
								model.setNum(model.getNum() + len);
							}
						}
					}

					lastIndex = index;
					lastSubIndex = subIndex;
					model.setNode(d);
					// For sub-index reads rowLen stays 0, so lastAddr is just the row's address.
					lastAddr = addr + rowLen;
					lastType = type;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				canWrite = false;
			}
		}
		// Flushes the last open command.
		if (model.getAddr() >= 0 && model.getNum() > 0) {
			if (model.getType() == ModbusModel.READ)
				model.setSyncMode(1);
			modbusCmdsList.add(model);
		}
		d.setCanWrite(canWrite);
		return modbusCmdsList;

	}

	@Override
	public DataNode freshReturnData(ModbusModel model, List<TemplateModel> list) {

		// Writes decoded reply values into template rows and returns the node to refresh. Write
		// acks and firmware reads give null; firmware writes, plain writes and type 16 give the
		// request's node unchanged.
		DataNode ret = null;
		int index = 0;
		int startAddr = model.getAddr();
		if (model.getFunc() == CAN_WRITE_FUNC)
			return null;
		if (model.getType() == ModbusModel.FIRMWARE_READ)
			return null;
		else if (model.getType() == ModbusModel.FIRMWARE_WRITE)
			return model.getNode();
		if (model.getType() == ModbusModel.WRITE || 16 == model.getType())
			return model.getNode();

		// Sub-index matching starts at the reply's start sub-index, or at 0 when that is negative.
		if (model.getStartSubIndex() >= 0)
			index = model.getStartSubIndex();

		// With no source bytes, stale values are blanked if configured: all register rows when the
		// request's node hangs under the first register node, else the node's rows.
		if (model.getSrcRetData() == null) {
			if (model.getNode() != null
					&& ConfigurationController.getInstance().getConfiguration().isClearRetval()) {
				if (model.getNode().getParent() == TemplateController.getInstance().getRegisters().get(0)) {
					for (TemplateModel t : TemplateController.getInstance().getRegisters().get(0).getAllRow())
						t.setRetVal("");
				} else
					for (TemplateModel t : model.getNode().getAllRow())
						t.setRetVal("");
			}

			return model.getNode();
		}
		byte[] data = model.getRetData();
		// Each byte position is matched to a row with the reply's address and current sub-index; a
		// match decodes its type's width and skips the extra bytes. Example: start sub-index 2,
		// rows with address 5 at sub-index 2 (1 byte) and 3 (2 bytes) read byte 0, then bytes 1
		// and 2.
		for (int id = 0; id < data.length; id++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (!StringUtils.isBlank(t.getAddr()) && t.getAddr().equals(startAddr + "")
							&& index == subIndex) {
						DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
						byte[] retData = new byte[typeModel.getLen()];
						int oid = id;
						System.arraycopy(data, oid, retData, 0, retData.length);
						id += retData.length - 1;// 少加1
						String str = DataTypeUtils.getTypeDatas(typeModel, retData);
						t.setRetVal(str);
						t.setCurrentValue(str);
						t.setTime(model.getTime());
						// Parameter replies are laid out by byte address, so the expected address
						// moves past each decoded field.
						if (model.getType() == ModbusModel.CAN_READ_PARAM_FUNC)
							startAddr += typeModel.getLen();
						// The result is the parent of the last matched row's node, or that node
						// when it has no parent.
						if (t.getNode().getParent() != null)
							ret = t.getNode().getParent();
						else
							ret = t.getNode();
						break;
					}
				} catch (Exception e) {
				}

			}
			index++;
		}

		return ret;
	}

	/**
	 * When the first row is a FirmwareModel, reads nine big-endian 16-bit words, word k from bytes
	 * 3 + 2k and 4 + 2k, so at least 21 reply bytes. Words 0 to 8 set protocol, device type,
	 * device number, chip type, software version, boot version, run state, run mode and current
	 * segment. The node is returned either way.
	 */
	public DataNode updataFirmWareInfo(ModbusModel model, List<TemplateModel> list){

		if (list != null && list.size() > 0) {
			TemplateModel tmodel = list.get(0);
			if (tmodel instanceof FirmwareModel) {
				int[] userReadData = new int[9];
				byte[] data = model.getRetData();
				for (int i = 0; i < 9; i++) {
					userReadData[i] = ((data[3 + i * 2] & 0xff) << 8) | (data[4 + i * 2] & 0xff);
				}

				FirmwareModel models = (FirmwareModel) tmodel;
				int bootVersion = userReadData[5];
				int ProgramVersion = userReadData[4];
				int pro = userReadData[8];
				int runModel = userReadData[7];
				int runState = userReadData[6];
				int ecutype = userReadData[3];
				int canNum = 0xfe;
				int net = userReadData[1];
				int ecu = userReadData[2];
				int protocol = userReadData[0];
				models.setBootVersion(bootVersion);
				models.setSoftVersion(ProgramVersion);
				models.setCurrentSegmentNo(pro);
				models.setDeviceType(net);
				models.setDeviceNo(ecu);
				models.setRunState(runState);
				models.setRunMode(runModel);
				models.setProtocol(protocol);
				models.setChipType(ecutype);
			}
			return model.getNode();
		}
		return model.getNode();

	}

	/**
	 * As in the model variant, the sub-index advances once per decoded field or unmatched byte.
	 */
	@Override
	public DataNode freshReturnData(int startAddr, byte[] data, List<TemplateModel> list) {
		// Unlike the model variant, the address stays fixed, only the return value is set (no
		// current value or time), and the matched row's own node is returned.
		DataNode ret = null;
		int index = 0;
		for (int id = 0; id < data.length; id++, index++)
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (!StringUtils.isBlank(t.getAddr()) && t.getAddr().equals(startAddr + "")
							&& index == subIndex) {
						DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
						byte[] retData = new byte[typeModel.getLen()];
						System.arraycopy(data, id, retData, 0, typeModel.getLen());
						id += retData.length - 1;// 少加1
						String str = DataTypeUtils.getTypeDatas(typeModel, retData);
						t.setRetVal(str);
						ret = t.getNode();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		return ret;
	}

	@Override
	public int getTimeOut() {
		return timeOut;

	}

	@Override
	public boolean canWriteSingle() {
		return true;
	}

	@Override
	public List<ModbusModel> getModbusCmd(List<TemplateModel> teModels) {
		// Builds one write at the first row's address from all rows: each write value is parsed as
		// a decimal integer and gives two bytes, low first, for U16 or S16 and one byte otherwise.
		// Example: U16 value 300 gives bytes 44 and 1. A null list gives null, an empty one an
		// empty list.
		List<ModbusModel> list = new ArrayList<>();
		List<String> tempList = new ArrayList<>();
		TemplateModel teModel = null;
		if (teModels == null)
			return null;
		for (int i = 0; i < teModels.size(); i++) {
			teModel = teModels.get(i);
			int writedData = Integer.parseInt(teModel.getWriteData());
			boolean is16Bit = converType(teModel.getType());
			if (is16Bit) {
				tempList.add((byte) (writedData & 0xff) + "");
				tempList.add((byte) ((writedData >> 8) & 0xff) + "");
			} else
				tempList.add((byte) (writedData & 0xff) + "");
			if (i == (teModels.size() - 1))
				list.add(getModbusCmd(teModels.get(0).getAddr(), tempList.toArray(new String[tempList.size()]),
						tempList.size()));
		}
		return list;
	}

	/**
	 * Turns decimal strings back into bytes, a string that fails to parse becoming 0; num is the
	 * given count and the address is parsed from addr.
	 */
	protected ModbusModel getModbusCmd(String addr, String[] datas, int addrSize) {
		ModbusModel model = new ModbusModel();
		int length = datas.length;
		model.setNum(addrSize);
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			int nums = 0;
			try {
				nums = Integer.parseInt(datas[i], 10);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			data[i] = (byte) (nums & 0xFF);
		}
		model.setData(data);
		model.setAddr(Integer.parseInt(addr));
		return model;
	}

	private boolean converType(String type) {
		if (type != null && ("U16".equalsIgnoreCase(type) || "S16".equalsIgnoreCase(type))) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isReadData(byte[] model, byte[] data) {
		// Compares request ID bytes (model) with reply ID bytes (data), byte 3 holding function
		// and network bit: a write request (byte 3 >> 1 equal to 2) matches a write ack, one whose
		// byte 3 >> 1 is 5 matches an update ack, only if byte 2 is equal and bytes 0 and 1 are
		// crossed.
		boolean ret = false;
		if (model != null && data != null) {
			byte func = (byte) (data[3] >> 1 & 0xff);
			byte index = (byte) (data[2] & 0xff);
			byte object = (byte) (data[1] & 0xff);
			byte source = (byte) (data[0] & 0xff);
			if (((model[3] >> 1 == CAN_WRITE_FUNC && func == CAN_WRITE_ACK_FUNC)
					|| (model[3] >> 1 == 5 && func == CAN_INITIATIVE_UPDATE_ACK_FUNC))
					&& model[2] == index && model[1] == source && model[0] == object)
				ret = true;
		}
		return ret;
	}

	@Override
	public byte[] getFrameData(int pos, byte[] data) {
		// Returns the leading bytes whose count getReadLength gives for this ID, or null when that
		// count is zero, negative or larger than the buffer.
		byte[] ret = null;
		int length = getReadLength(pos, data);
		if (length > 0 && length <= data.length) {
			ret = new byte[length];
			System.arraycopy(data, 0, ret, 0, length);
		}
		return ret;
	}

	@Override
	public void setSlave(int slave) {
		// Keeps the request slave byte and the ID object byte equal.
		this.slave = slave;
		object = slave;
	}

	@Override
	public void setTimeOut(int timeout) {
		timeOut = timeout;
	}

	@Override
	public List<ModbusModel> getNodeWriteData(DataNode node, int delaytime) {
		// Turns each read command into a write of the same shape, filled with the encoded write
		// values of the sorted rows. The row cursor runs across commands, so commands must follow
		// row order; each takes rows until it has at least its byte count. Parameter reads become
		// parameter writes, others sync-mode writes.
		List<ModbusModel> nodeModels = new ArrayList<>();
		try {
			List<TemplateModel> list = new ArrayList<>();
			list.addAll(node.getAllRow());
			if (list != null) {
				Collections.sort(list, new TiCommandCompare());
			}

			List<ModbusModel> cmds = node.getModbusCmds();
			int last = 0;
			for (int i = 0; i < cmds.size(); i++) {

				ModbusModel model = new ModbusModel();
				ModbusModel cmd = cmds.get(i);
				int num = cmd.getNum();
				byte[] dataTemp = new byte[10000];
				int dataindex = 0;

				for (int j = 0; last < list.size() && dataindex < num; j++) {

					TemplateModel t = list.get(last++);

					DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());

					byte[] writeData = DataTypeUtils.getTypeData(t.getWriteData(), typeModel);

					int len = writeData.length;

					System.arraycopy(writeData, 0, dataTemp, dataindex, len);

					dataindex += len;

				}
				byte[] data = new byte[dataindex];
				System.arraycopy(dataTemp, 0, data, 0, dataindex);
				model.setAddr(cmd.getAddr());
				model.setStartSubIndex(cmd.getStartSubIndex());
				model.setRowsCount(cmd.getRowsCount());
				model.setData(data);
				model.setNum(num);
				model.setType(ModbusModel.WRITE);
				if (cmd.getType() == ModbusModel.CAN_READ_PARAM_FUNC)
					model.setType(ModbusModel.CAN_WRITE_PARAM_FUNC);
				else
					model.setSyncMode(1);
				model.setNextTime(delaytime);
				model.setNode(node);
				nodeModels.add(model);
			}

			return nodeModels;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return nodeModels;
	}

	@Override
	public String freshReturnData(ModbusModel model, TemplateModel templateModel) {

		// Decodes one row's value without changing any row: walks the same address and sub-index
		// layout, stepping over each other matching row's width, and returns the string on
		// reaching templateModel, else null. Rows come from the request's node, or from all
		// template rows without one.
		List<TemplateModel> list = null;
		String ret = null;
		int index = 0;
		int startAddr = model.getAddr();
		byte[] data = model.getRetData();
		if (model.getNode() != null)
			list = model.getNode().getAllRow();
		else
			list = TemplateController.getInstance().getAllrows();
		if (list == null || model.getSrcRetData() == null || data == null)
			return ret;
		if (model.getStartSubIndex() >= 0)
			index = model.getStartSubIndex();

		for (int id = 0; id < data.length; id++) {
			loop: for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);

				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (StringUtils.isBlank(t.getAddr()) || !t.getAddr().equals(startAddr + "")
							|| index != subIndex)
						continue;
					DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
					if (t != templateModel) {
						id += typeModel.getLen() - 1;// 少加1
						break loop;
					}
					byte[] retData = new byte[typeModel.getLen()];
					System.arraycopy(data, id, retData, 0, typeModel.getLen());
					return DataTypeUtils.getTypeDatas(typeModel, retData);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			index++;
		}

		return ret;
	}

	public static void main(String[] args) {
		byte d = -1;
		byte a = (byte) 255;
		System.out.println(d == a);
	}

	/**
	 * 最后一行
	 */
	public boolean isLastData(int id, byte[] data) {
		// True for a read-return frame of at least two bytes whose control byte has bit 7, the
		// last-segment flag set by getCommand.
		if (data != null && data.length >= 2) {
			int x = data[0] >> 7 & 1;
			int func = id >> 25 & 0xf;
			if (x == 1 && func == CAN_READ_RETURN_FUNC)
				return true;
		}
		return false;
	}

	public int getSlave() {
		return slave;
	}

	@Override
	public VCI_CAN_OBJ.ByReference getConfirmRetData(VCI_CAN_OBJ.ByReference rev) {
		// A read return with bit 5 of its control byte set gets a confirmation frame: its payload
		// echoed under function 10, same network bit and register byte, with the two middle ID
		// bytes swapped.
		VCI_CAN_OBJ.ByReference conRetData = null;
		if (rev != null && (((rev.ID >> 25 & 0xf) == CAN_READ_RETURN_FUNC && (rev.Data[0] >> 5 & 1) == 1))) {
			conRetData = new VCI_CAN_OBJ.ByReference();
			int id = 0;
			byte[] retData = new byte[rev.DataLen];
			id = CAN_READ_CONFIRM_FUNC;
			id = id << 1 | (rev.ID >> 24 & 1);
			id = id << 8 | (rev.ID >> 8 & 0xff);
			id = id << 8 | (rev.ID >> 16 & 0xff);
			id = id << 8 | rev.ID & 0xff;
			System.arraycopy(rev.Data, 0, retData, 0, rev.DataLen);
			conRetData.Data = retData;
			conRetData.ID = id;
			conRetData.DataLen = rev.DataLen;
			return conRetData;
		}
		return null;
	}

	public int getNetWorkId2(int deviceNum) {
		// Breath slaves 1 to 0x4F use network bit 1, others 0.
		if (deviceNum > 0 && deviceNum < 0x50)
			return 1;
		return 0;
	}

	@Override
	public boolean beforeWrite() {
		// Writes use the same parameter-mode entry and exit as reads.
		return beforeRead();
	}

	@Override
	public boolean beforeWriteAll() {
		return beforeRead();
	}

	@Override
	public int getWriteWork() {
		return 2;
	}

	@Override
	public int getWriteAllWork() {
		return 2;
	}

	@Override
	public boolean afterWrite() {
		return afterRead();
	}

	@Override
	public boolean afterWriteAll() {

		return afterRead();
	}

	/**
	 * Control byte: bit 6 marks the first segment, bit 7 the last, the low five bits the byte
	 * count capped at 6; one segment of 4 bytes gives 0xC4.
	 */
	protected byte getCommand(int totalSegment, int currentSegment, int left) {
		int ret = 0x00;
		if (currentSegment == 1)
			ret |= 0x40;
		if (currentSegment == totalSegment)
			ret |= 0x80;
		if (left <= 6)
			ret |= (left & 0x1F);
		else
			ret |= 6;
		return (byte) ret;
	}

	/**
	 * Read of status register 0x0C, sub-index 0, one row, used to poll parameter-mode state.
	 */
	private ModbusModel getreadStatusModel() {
		ModbusModel readStatus;
		readStatus = new ModbusModel();
		readStatus.setType(ModbusModel.READ);
		readStatus.setAddr(0x0C);
		readStatus.setLoadingSection(0);
		readStatus.setRowsCount(1);
		return readStatus;
	}

	@Override
	public boolean beforeRead() {
		// Enters parameter mode and polls status register 0x0C until it reads 0x01, at most three
		// rounds with 500 ms after each read; returns whether the mode was confirmed.
		int i = 0;// 记录重发次数
		int reSendTimes = 3;
		boolean retBool = false;
		ModbusModel intoParam = new ModbusModel();
		intoParam.setType(ModbusModel.CAN_INTO_PARAM_FUNC);
		ModbusModel readStatus = getreadStatusModel();
		do {
			ModbusDeviceController.getInstance().syncSend(intoParam, reSendTimes);
			ModbusModel retModel = ModbusDeviceController.getInstance().syncSend(readStatus, reSendTimes);
			delay(500);// 等待
			int retVal = -1;
			if (retModel != null && retModel.getData() != null && retModel.getData().length >= 1) {
				retVal = retModel.getData()[0];
			}
			if (0x01 == retVal)
				retBool = true;
		} while (++i < reSendTimes && !retBool);

		return retBool;
	}
	private void delay(int time){
		// An interrupt ends the sleep early and is only printed.
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean beforeReadAll() {
		return beforeRead();
	}

	@Override
	public boolean afterRead() {
		// Sends the exit command only when the device controller has a protocol; true means the
		// send did not throw, not that the device confirmed.
		boolean retBool = false;
		Protocol protocol = ModbusDeviceController.getInstance().getProtocol();
		ModbusModel exitParam = new ModbusModel();
		exitParam.setType(ModbusModel.CAN_EXIT_PARAM_FUNC);
		if (protocol != null) {
			try {
				ModbusDeviceController.getInstance().syncSend(exitParam, 3);
				retBool = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retBool;
	}

	@Override
	public boolean afterReadAll() {
		return afterRead();
	}

	@Override
	public int getReadWork() {
		return 1;
	}

	@Override
	public int getReadAllWork() {
		return 1;
	}

	@Override
	public boolean isReadEnd(int request, int current, byte[] buffer) {
		// Done once current reaches request, but only for a non-empty buffer.
		boolean ret = false;
		if (buffer == null || buffer.length < 1)
			return ret;
		if (current >= request)
			return true;
		return false;
	}
	public int getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getDataTypeRows(DataTypeModel dTypeModel) {
		if (dTypeModel.getType() == DataTypeModel.TYPE_DATETIME3)
			return 4;
		return 1;
	}

	@Override
	public ModbusModel isUseful(int id, byte[] datas, int length) {
		// Accepts only update acks, write acks and read returns whose bits 16 to 23 hold this
		// object byte. The result is a READ model: the ID's low byte as address, the second byte
		// as start sub-index, the control byte's low five bits as rows and bytes after the
		// two-byte header as data. length must be at least 2.
		int func = id >> 25 & 0xf;
		if (!(func == CAN_INITIATIVE_UPDATE_ACK_FUNC || func == CAN_WRITE_ACK_FUNC || func == CAN_READ_RETURN_FUNC) || object != ((id >>16)&0xff))
			return null;
		byte[] retData = new byte[length-2];
		System.arraycopy(datas, 2, retData, 0, retData.length);
		ModbusModel revice = new ModbusModel();
		revice.setDirect(1);
		revice.setTime(System.currentTimeMillis());
		revice.setAddr(id & 0xff);
		revice.setNum(length-2);
		revice.setStartSubIndex(datas[1] & 0xff);
		revice.setId(id);
		revice.setRowsCount(datas[0] & 0x1f);
		revice.setData(retData);
		revice.setSrcRetData(retData);
		revice.setRetData(retData);
		revice.setType(ModbusModel.READ);
		revice.setNode(TemplateController.getInstance().getRegisterMap().get(revice.getAddr() + ""));
		return revice;
	}

	@Override
	public int getStartSubIndex(byte[] datas) {
		// The second byte is a start sub-index only on a first segment (bit 6 of the control
		// byte); later segments give -1.
		if ((datas[0] >> 6 & 1) == 1)
			return datas[1];
		return -1;
	}

	@Override
	public List<ModbusModel> getNodeWriteData(DataNode node, int start, int indexNum, int delaytime) {
		// Packs up to indexNum rows from sorted position start into writes of at most 6 data
		// bytes, all at the first row's address, the position doubling as sub-index. Each data
		// array is 6 bytes, num telling how many are used.
		List<ModbusModel> nodeModels = new ArrayList<>();
		try {
			List<TemplateModel> list = new ArrayList<>();
			list.addAll(node.getAllRow());
			if (list != null) {
				Collections.sort(list, new TiCommandCompare());
			}
			TemplateModel first = list.get(0);
			ModbusModel model = new ModbusModel();
			model.setAddr(Integer.parseInt(first.getAddr()));
			model.setStartSubIndex(start);
			model.setType(ModbusModel.WRITE);
			model.setNextTime(delaytime);
			model.setNode(node);
			model.setSyncMode(1);
			int subindexcount = 0;
			byte[] iWriteData = new byte[6];
			int startIndex = 0;
			for (int i = 0; start + i < list.size() && i < indexNum; i++) {
				subindexcount ++;
				TemplateModel t = list.get(start + i);
				DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
				byte[] writeData = DataTypeUtils.getTypeData(t.getWriteData(), typeModel);
				int len = writeData.length;
				// A row that would overflow closes the current write and opens one at its
				// position. Example: rows of 2, 2, 2 and 4 bytes from 0 give a 6-byte write of 3
				// rows and a 4-byte write of 1 row at sub-index 3.
				if ( (startIndex + len) > iWriteData.length) {
					model.setNum(startIndex);
					model.setData(iWriteData);
					model.setRowsCount(subindexcount - 1);
					nodeModels.add(model);
					iWriteData = new byte[6];
					startIndex = 0;
					subindexcount = 1;
					model = new ModbusModel();
					model.setStartSubIndex(start + i);
					model.setAddr(Integer.parseInt(first.getAddr()));
					model.setType(ModbusModel.WRITE);
					model.setNextTime(delaytime);
					model.setNode(node);
					model.setSyncMode(1);
				}
				System.arraycopy(writeData, 0, iWriteData, startIndex, writeData.length);
				startIndex += len;
			}
			if (startIndex > 0) {
				model.setNum(startIndex);
				model.setRowsCount(subindexcount);
				model.setData(iWriteData);
				nodeModels.add(model);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return nodeModels;
	}

	@Override
	public boolean reconnect() {
		return false;
	}

	@Override
	public ModbusModel getBreathing() {
		ModbusModel model = new ModbusModel();
		model.setAddr(1);
		model.setType(ModbusModel.CAN_BREATHING_FUNC);
		return model;
	}

	@Override
	public ModbusModel getTiming() {
		ModbusModel model = new ModbusModel();
		model.setType(ModbusModel.CAN_TIMING_FUNC);
		return model;
	}

	@Override
	public ModbusModel getTiming(Long datetime) {
		// A null time is stored as -1, which parseTimingData replaces with the current time.
		ModbusModel model = getTiming();
		if (datetime == null)
			model.setTime(-1L);
		else
			model.setTime(datetime);
		return model;
	}

}
