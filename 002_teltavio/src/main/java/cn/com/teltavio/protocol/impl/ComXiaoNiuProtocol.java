/*
 * Builds and parses frames for a framed serial protocol. Each frame is 0x68, 0x31, the complement
 * of 0x31, 0x68, 0x06, a payload length, payload bytes each raised by 0x33, a one-byte sum and a
 * closing 0x16. parseCmds and parseCommands merge a node's sorted template rows into read
 * commands. parseCmdData encodes those commands, and getReadLength, getFrameData, isReadData and
 * SplitData cut, match and unpack the replies. The freshReturnData overloads then map reply bytes
 * back onto rows by address and subIndex. getNodeWriteData reads the command list that parseCmds
 * stored on the node, so commands must be parsed before writes are built.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DataTypeModel;
import cn.com.teltavio.core.model.FirmwareModel;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.DataTypeUtils;
import cn.com.teltavio.core.util.StringUtils;
import cn.com.teltavio.core.util.TiCommandCompare;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComXiaoNiuProtocol extends ProtocolAbstract {
	SimpleDateFormat fullDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Value returned by getTimeOut and replaced by setTimeOut; nothing in this class reads it
	 * itself.
	 */
	private int timeOut = 1000;

	/**
	 * Default 0x6E, replaceable through setSlave; parseCmdData copies it onto the outgoing model
	 * but never writes it into the frame bytes.
	 */
	private int slave = 0x6E;

	@Override
	public byte[] getSend(ModbusModel data) {
		// The encoded frame is also stored on the request model as its retData.
		byte[] senddata = parseCmdData(data);
		data.setRetData(senddata);
		return senddata;
	}

	@Override
	public byte[] getButtonSend(ModbusModel model) {
		byte[] senddata = model.getData();
		// The frame keeps senddata minus its first byte and last two bytes, then adds the 6 header
		// bytes and 2 trailer bytes. For example, 10 input bytes give 7 payload bytes and a
		// 15-byte frame.
		int leng = senddata.length - 3 + 8;
		byte[] data = new byte[leng];
		data[0] = 0x68;
		data[1] = 0x31;
		// Byte 2 is the bitwise complement of byte 1, so (byte) ~0x31 is 0xCE.
		data[2] = (byte) ~data[1];
		data[3] = 0x68;
		data[4] = 0x06;
		data[5] = (byte) (leng - 8);
		if (senddata != null) {
			System.arraycopy(senddata, 1, data, 6, senddata.length - 3);
		}
		byte crc = 0;
		// In a single pass this adds 0x33 to every payload byte from index 6 on, then sums all
		// bytes before the checksum slot, keeping only the low 8 bits. The sum covers the
		// already-offset payload.
		for (int i = 0; i < data.length - 2; i++) {
			if (i > 5) {
				data[i] += 0x33;
			}
			crc += data[i];
			crc = (byte) (crc & 0xFF);
		}
		data[leng - 2] = (byte) (crc & 0xFF);
		data[leng - 1] = 0x16;
		return data;
	}

	@Override
	public ModbusModel SplitData(ModbusModel model, byte[] ret) {
		// The reply model copies address, count, type, node, slave and function from the request,
		// so later parsing can match replies to rows.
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
		byte data[] = null;
		if (ret != null && ret.length > 8) {
			// Byte 8 of a reply holds the data length with 0x33 added, and the data starts at byte
			// 9.
			int len = (ret[8] - 0x33) & 0xFF;
			// Data is unpacked only for read replies (func 0x3) whose declared length fits the
			// frame; otherwise retData stays null.
			if (func == 0x3 && (len + 8) <= ret.length) {// 读数据
				data = new byte[len];
				System.arraycopy(ret, 9, data, 0, len);
				for (int i = 0; i < data.length; i++) {
					data[i] = (byte) (data[i] - 0x33);
				}
			}
		}
		revice.setRetData(data);
		revice.setSrcRetData(ret);
		return revice;
	}

	/**
	 * 获取接收数据的长度
	 *
	 * @param pos
	 * @param buf
	 * @return
	 */
	@Override
	public int getReadLength(int pos, byte[] buf) {
		int length = -1;
		// The length byte sits at index 5, so it is used only after more than 6 bytes have
		// arrived. The total frame size is the payload length plus 8 framing bytes, and -1 means
		// "not known yet".
		if (pos > 6) {
			length = (buf[5] & 0xFF) + 8;
		}
		return length;
	}

	/**
	 * 生成modbus数据
	 *
	 * @param model
	 * @return
	 */
	private byte[] parseCmdData(ModbusModel model) {
		// Read frames are always 11 bytes: header, length 3, then function, address and count.
		// Write frames add num data bytes after those three.
		byte func = 0x03;
		int type = model.getType();
		int leng = 11;
		byte[] data = null;
		byte[] wdata = null;
		int num = model.getNum();
		byte slave = (byte) (this.slave & 0xFF);
		if (type == ModbusModel.WRITE) {// 写操作
			func = 0x10;
			leng = 11 + num;
			wdata = model.getData();
		} else if (type == ModbusModel.BUTTONSEND) {
			return getButtonSend(model);
		} else if (type == ModbusModel.DEBUGSEND) {
			return model.getData();
		} else if (type == ModbusModel.FIRMWARE_WRITE || type == ModbusModel.FIRMWARE_READ) {
			return model.getData();
		}
		// The function and the slave are recorded on the model, so isReadData and SplitData can
		// check the reply against them.
		model.setFunc(func);
		model.setSlave(slave);
		data = new byte[leng];
		data[0] = 0x68;
		data[1] = 0x31;
		data[2] = (byte) ~data[1];
		data[3] = 0x68;
		data[4] = 0x06;
		// For example, a read of addr 5 with num 4 has payload length 3, and the payload 03 05 04
		// goes out as 36 38 37 once the offset is added.
		data[5] = (byte) (leng - 8);
		data[6] = func;
		int addr = model.getAddr();
		data[7] = (byte) (addr & 0xFF);
		data[8] = (byte) (num & 0xFF);
		// Write data is copied raw here and gets its 0x33 offset in the checksum loop below.
		if (wdata != null) {
			System.arraycopy(wdata, 0, data, 9, wdata.length);
		}
		byte crc = 0;
		for (int i = 0; i < data.length - 2; i++) {
			if (i > 5) {
				data[i] += 0x33;
			}
			crc += data[i];
			crc = (byte) (crc & 0xFF);
		}
		data[leng - 2] = (byte) (crc & 0xFF);
		data[leng - 1] = 0x16;
		return data;
	}

	@Override
	public void parseCommend(List<DataNode> list) {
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
	 * 解析modbus命令:将连续的寄存器进行合并，一次读取多个寄存器
	 *
	 */
	protected void parseCmds(DataNode d) {
		if (d == null) {
			return;
		}
		// Every group node gets fresh commands. These are also appended to its parent, so a parent
		// node ends up holding the commands of all its direct group children.
		d.getModbusCmds().clear();
		if (d.getNodeType() == DataNode.NODETYPE_GROUP) {
			d.getModbusCmds().addAll(parseCommands(d));
			d.getParent().getModbusCmds().addAll(d.getModbusCmds());
		}
		if (d.getSub() != null && d.getSub().size() > 0) {
			for (int i = 0; i < d.getSub().size(); i++) {
				parseCmds(d.getSub().get(i));
			}
		}
	}

	protected List<ModbusModel> parseCommands(DataNode d) {
		List<TemplateModel> list;
		list = new ArrayList<TemplateModel>();
		list.addAll(d.getAllRow());
		if (list != null)
			Collections.sort(list, new TiCommandCompare());
		List<ModbusModel> modbusCmdsList = new ArrayList<ModbusModel>();
		ModbusModel model = new ModbusModel();
		int lastAddr = -10;
		int lastType = -1;
		int subIndex = -10;
		int lastIndex = -10;
		// Starts true and is ANDed with each row's "RW" check, so the node is writable only if
		// every parsed row is RW and no number failed to parse.
		boolean canWrite = true;
		for (int i = 0; i < list.size(); i++) {
			try {
				TemplateModel temp = list.get(i);
				if (temp != null) {
					int addr = Integer.parseInt(temp.getAddr());
					int type = "RW".equalsIgnoreCase(temp.getReadType()) ? 16
							: 3;
					DataTypeModel typeModel = DataTypeUtils.getDataType(temp
							.getType());
					subIndex = Integer.parseInt(temp.getSubIndex());
					canWrite &= type == 16;
					// 与上一条命令的类型以及地址是否相同
					if ((addr == lastAddr) && (lastType == type)
							&& (model.getNum() <= 100)) {

						// When subIndex skips past lastIndex + 1, the skipped positions are
						// counted into num as well. For example, a 1-byte row at subIndex 0 and a
						// 1-byte row at subIndex 3 give num 1, then 1 + 1 + 2 = 4.
						if (lastIndex + 1 < subIndex) {// 两个变量之间有间隔
							int len = subIndex - lastIndex - 1;
							model.setNum(model.getNum() + typeModel.getLen()
									+ len);
						} else {
							model.setNum(model.getNum() + typeModel.getLen());
						}
					} else {// 不相同则另起一行
						// The command built so far is kept only if it has a non-negative address
						// and a positive count. This drops the empty model created before the
						// loop.
						if (model.getAddr() >= 0 && model.getNum() > 0) {
							modbusCmdsList.add(model);
						}
						model = new ModbusModel();
						model.setType(3);
						model.setAddr(addr);
						// A new command starts counting at position 0, so a first row at subIndex
						// 2 with length 1 gives num 3.
						lastIndex = 0;
						if (lastIndex < subIndex) {// 两个变量之间有间隔
							int len = subIndex - lastIndex;
							model.setNum(model.getNum() + typeModel.getLen()
									+ len);
						} else {
							model.setNum(model.getNum() + typeModel.getLen());
						}
					}
					lastIndex = subIndex;
					model.setNode(d);
					lastAddr = addr;
					lastType = type;
				}
			} catch (NumberFormatException e) {
				// A row with a non-numeric address or subIndex is skipped, but the whole node then
				// becomes read-only.
				e.printStackTrace();
				canWrite = false;
			}
		}
		// Flushes the last command still open when the loop ends.
		if ((model.getAddr() >= 0) && (model.getNum() > 0)) {
			modbusCmdsList.add(model);
		}
		d.setCanWrite(canWrite);
		return modbusCmdsList;
	}

	@Override
	public String freshReturnData(ModbusModel model, TemplateModel templateModel) {
		List<TemplateModel> list = null;
		String ret = null;
		int index = 0;
		int startAddr = model.getAddr();
		byte[] data = model.getRetData();
		list = (model.getNode() != null) ? model.getNode().getAllRow()
				: TemplateController.getInstance().getAllrows();
		if (list == null || model.getSrcRetData() == null || data == null) {
			return ret;
		}
		int id = 0;
		// id walks the reply bytes while index counts positions; on a match against another row,
		// id jumps over that row's length but index still rises by one. Returns the decoded text
		// of templateModel only, or null if it is not found.
		for (id = 0; id < data.length; id++, index++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (StringUtils.isBlank(t.getAddr())
							|| !t.getAddr().equals(startAddr + "")) {
						continue;
					}
					if (index != subIndex) {
						continue;
					}
					DataTypeModel typeModel = DataTypeUtils.getDataType(t
							.getType());
					if (t != templateModel) {
						id += typeModel.getLen() - 1;
						break;
					}
					byte[] retData = new byte[typeModel.getLen()];
					System.arraycopy(data, id, retData, 0, typeModel.getLen());
					String str = DataTypeUtils.getTypeDatas(typeModel, retData);
					ret = str;
					return ret;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	@Override
	public DataNode freshReturnData(ModbusModel model,
			List<TemplateModel> list) {
		DataNode ret = null;
		int index = 0;
		int startAddr = model.getAddr();
		byte[] data = model.getRetData();
		// A missing reply may clear stored values when the configuration asks for it. Rows under
		// the first register node are all cleared together; otherwise only the command's own node
		// rows are cleared.
		if (model.getSrcRetData() == null) {
			if (model.getNode() != null
					&& ConfigurationController.getInstance()
							.getConfiguration().isClearRetval()) {
				if (model.getNode().getParent() == TemplateController
						.getInstance().getRegisters().get(0)) {
					for (TemplateModel t : TemplateController.getInstance()
							.getRegisters().get(0).getAllRow()) {
						t.setRetVal("");
					}
				} else {
					for (TemplateModel t : model.getNode().getAllRow()) {
						t.setRetVal("");
					}
				}
			}
			return model.getNode();
		}
		if (data == null) {
			return model.getNode();
		}
		// Firmware reads are decoded as fixed words instead of per-row values, and firmware writes
		// update nothing.
		if (model.getType() == ModbusModel.FIRMWARE_READ) {
			return updataFirmWareInfo(model, list);
		}
		if (model.getType() == ModbusModel.FIRMWARE_WRITE) {
			return model.getNode();
		}
		int id = 0;
		for (id = 0; id < data.length; id++, index++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (StringUtils.isBlank(t.getAddr())
							|| !t.getAddr().equals(startAddr + "")) {
						continue;
					}
					if (index != subIndex) {
						continue;
					}
					DataTypeModel typeModel = DataTypeUtils.getDataType(t
							.getType());
					byte[] retData = new byte[typeModel.getLen()];
					System.arraycopy(data, id, retData, 0, typeModel.getLen());
					// Skips the rest of this value's bytes, so the loop's id++ lands on the next
					// value's first byte.
					id += retData.length - 1;
					String str = DataTypeUtils.getTypeDatas(typeModel, retData);
					t.setRetVal(str);
					t.setCurrentValue(str);
					t.setTime(model.getTime());
					// The method returns the parent node of the last matched row, or the row's own
					// node when it has no parent, and null when nothing matched.
					if (t.getNode().getParent() != null) {
						ret = t.getNode().getParent();
						break;
					} else {
						ret = t.getNode();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	public DataNode updataFirmWareInfo(ModbusModel model,
			List<TemplateModel> list) {
		if (list != null && list.size() > 0) {
			TemplateModel tmodel = list.get(0);
			if (tmodel instanceof FirmwareModel) {
				// The method reads nine big-endian 16-bit words starting at reply byte 3, so
				// retData needs at least 21 bytes. For example, bytes 0x01 0x02 become 258.
				int[] userReadData = new int[9];
				byte[] data = model.getRetData();
				for (int i = 0; i < 9; i++) {
					userReadData[i] = ((data[3 + (i * 2)] & 0xff) << 8)
							| (data[4 + (i * 2)] & 0xff);
				}
				FirmwareModel firmwareModel = (FirmwareModel) tmodel;
				int bootVersion = userReadData[5];
				int programVersion = userReadData[4];
				int pro = userReadData[8];
				int runModel = userReadData[7];
				int runState = userReadData[6];
				int ecutype = userReadData[3];
				int canNum = 0xFE;
				int net = userReadData[1];
				int ecu = userReadData[2];
				int protocol = userReadData[0];
				firmwareModel.setBootVersion(bootVersion);
				firmwareModel.setSoftVersion(programVersion);
				firmwareModel.setCurrentSegmentNo(pro);
				firmwareModel.setDeviceType(net);
				firmwareModel.setDeviceNo(ecu);
				firmwareModel.setRunState(runState);
				firmwareModel.setRunMode(runModel);
				firmwareModel.setProtocol(protocol);
				firmwareModel.setChipType(ecutype);
			}
			return model.getNode();
		}
		return model.getNode();
	}

	@Override
	public DataNode freshReturnData(int startAddr, byte[] data,
			List<TemplateModel> list) {
		DataNode ret = null;
		int index = 0;
		int id = 0;
		// Works like the model-based overload, but only sets retVal and returns the last matched
		// row's own node.
		for (id = 0; id < data.length; id++, index++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (StringUtils.isBlank(t.getAddr())
							|| !t.getAddr().equals(startAddr + "")) {
						continue;
					}
					if (index != subIndex) {
						continue;
					}
					DataTypeModel typeModel = DataTypeUtils.getDataType(t
							.getType());
					byte[] retData = new byte[typeModel.getLen()];
					System.arraycopy(data, id, retData, 0, typeModel.getLen());
					id += retData.length - 1;
					String str = DataTypeUtils.getTypeDatas(typeModel, retData);
					t.setRetVal(str);
					ret = t.getNode();
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	public List<ModbusModel> getNodeWriteData(DataNode node) {
		List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
		try {
			List<TemplateModel> list = new ArrayList<TemplateModel>();
			list.addAll(node.getAllRow());
			if (list != null)
				Collections.sort(list, new TiCommandCompare());
			List<ModbusModel> cmds = node.getModbusCmds();
			// last carries over between commands, so each command takes the next rows in the same
			// sorted order that parseCommands used to size it.
			int last = 0;
			for (int i = 0; i < cmds.size(); i++) {
				ModbusModel model = new ModbusModel();
				ModbusModel cmd = cmds.get(i);
				int num = cmd.getNum();// 计算字节数
				byte[] data = new byte[num];

				int dataindex = 0;
				// Each command takes the next rows in order until its num bytes are filled.
				int j = 0;
				int index = 0;
				for (; last + j < list.size() && dataindex < num; j++) {
					TemplateModel t = list.get(last + j);
					// The gap from the previous slot is skipped inside the buffer. For rows at
					// subIndex 0 and 3 with num 4, the values land at bytes 0 and 3, and byte 3 is
					// reached after adding the gap 3 - 1 = 2.
					dataindex += Math.max(Integer.parseInt(t.getSubIndex()) - index, 0);
					index = Integer.parseInt(t.getSubIndex()) + 1;
					DataTypeModel typeModel = DataTypeUtils.getDataType(t
							.getType());
					byte[] writeData = DataTypeUtils.getTypeData(
							t.getWriteData(), typeModel);
					int len = writeData.length;
					System.arraycopy(writeData, 0, data, dataindex, len);
					dataindex += len;
				}
				// Only NumberFormatException is caught; if it happens, the commands built so far
				// are returned.
				last += j;
				model.setAddr(cmd.getAddr());
				model.setData(data);
				model.setNum(num);
				model.setType(ModbusModel.WRITE);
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
	public int getTimeOut() {
		return timeOut;
	}

	@Override
	public boolean canWriteSingle() {
		return false;
	}

	@Override
	public List<ModbusModel> getModbusCmd(List<TemplateModel> teModels) {
		List<ModbusModel> list = new ArrayList<ModbusModel>();
		List<String> tempList = new ArrayList<String>();
		TemplateModel teModel = null;
		// A null list gives null, while an empty list gives an empty result.
		if (teModels == null) {
			return null;
		}
		for (int i = 0; i < teModels.size(); i++) {
			teModel = teModels.get(i);
			int writedData = Integer.parseInt(teModel.getWriteData());
			// U16 and S16 values add their low byte and then their high byte, while every other
			// type adds its low byte only. For example, 300 becomes "44" and "1".
			if (converType(teModel.getType())) {
				tempList.add((byte) ((writedData) & 0xFF) + "");
				tempList.add((byte) ((writedData >> 8) & 0xFF) + "");
			} else
				tempList.add((byte) (writedData & 0xFF) + "");
			// All rows go into a single command, built after the last row and addressed with that
			// row's address.
			if (i == teModels.size() - 1) {
				list.add(getModbusCmd(teModel.getAddr(),
						tempList.toArray(new String[tempList.size()]),
						tempList.size()));
			}
		}
		return list;
	}

	protected ModbusModel getModbusCmd(String addr, String datas[], int addrSize) {
		ModbusModel model = new ModbusModel();
		int leng = datas.length;
		model.setNum(addrSize);
		byte[] data = new byte[leng];
		for (int i = 0; i < leng; i++) {
			int nums = 0;
			try {
				// Unparsable strings become 0. Negative byte strings such as "-56" come back to
				// 200 through the & 0xFF mask.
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
		if (type != null) {
			if ("U16".equalsIgnoreCase(type) || "S16".equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isReadData(byte[] model, byte[] data) {
		boolean ret = false;
		if (model == null || data == null || data.length < 8) {
			return ret;
		}
		// With code 0, getCrc only sums the bytes and leaves data unchanged.
		byte crc = getCrc(data, (byte) 0);
		// Reply bytes 6, 7 and 8 are compared with the encoded request. Byte 6 may also match with
		// bit 0x80 set, and the frame must end with a matching sum and 0x16.
		if (((model[7] & 0xFF) == (data[7] & 0xFF))
				&& ((model[6] & 0xFF) == (data[6] & 0xFF) || (model[6] & 0xFF | 0x80) == (data[6] & 0xFF))
				&& (model[8] & 0xFF) == (data[8] & 0xFF)
				&& (data[data.length - 2] & 0xFF) == (crc & 0xFF)
				&& (data[data.length - 1] & 0xFF) == 0x16) {
			ret = true;
		}
		return ret;
	}

	public byte getCrc(byte[] data, byte code) {
		byte crc = 0;
		for (int i = 0; i < data.length - 2; i++) {
			if (i > 5) {
				// A non-zero code changes the caller's array in place before summing.
				data[i] += code;
			}
			crc += data[i];
			crc = (byte) (crc & 0xFF);
		}
		return crc;
	}

	@Override
	public byte[] getFrameData(int pos, byte[] data) {
		int length = getReadLength(pos, data);
		byte[] ret = null;
		// A frame is returned only when its full length is known and at least that many bytes have
		// been buffered.
		if (length > 0 && length <= pos) {
			ret = new byte[length];
			System.arraycopy(data, 0, ret, 0, length);
		}
		return ret;
	}

	@Override
	public void setSlave(int slave) {
		this.slave = slave;
	}

	@Override
	public void setTimeOut(int timeout) {
		this.timeOut = timeout;
	}

	@Override
	public List<ModbusModel> getNodeWriteData(DataNode node, int delaytime) {
		List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
		try {
			List<TemplateModel> list = new ArrayList<TemplateModel>();
			list.addAll(node.getAllRow());
			if (list != null)
				Collections.sort(list, new TiCommandCompare());
			List<ModbusModel> cmds = node.getModbusCmds();
			int last = 0;
			for (int i = 0; i < cmds.size(); i++) {
				ModbusModel model = new ModbusModel();
				ModbusModel cmd = cmds.get(i);
				int num = cmd.getNum();// 计算字节数
				byte[] data = new byte[num];
				int dataindex = 0;
				int j = 0;
				int index = 0;
				for (; last + j < list.size() && dataindex < num; j++) {
					TemplateModel t = list.get(last + j);
					dataindex += Math.max(Integer.parseInt(t.getSubIndex()) - index, 0);
					index = Integer.parseInt(t.getSubIndex()) + 1;
					DataTypeModel typeModel = DataTypeUtils.getDataType(t
							.getType());
					byte[] writeData = DataTypeUtils.getTypeData(
							t.getWriteData(), typeModel);
					int len = writeData.length;
					System.arraycopy(writeData, 0, data, dataindex, len);
					dataindex += len;
				}
				last += j;
				model.setAddr(cmd.getAddr());
				model.setData(data);
				model.setNum(num);
				model.setType(ModbusModel.WRITE);
				// Same as the single-argument overload, except each write command also carries
				// delaytime as its next time.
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
	public int getReviceId(int sendid) {
		// Both id methods always return 0, so send and reply ids are not used by this protocol.
		return 0;
	}

	@Override
	public int getsendId(ModbusModel model) {
		return 0;
	}

	@Override
	public ModbusModel getHandshake() {
		ModbusModel model = new ModbusModel();
		// The handshake reads 30 bytes at address 112. isHandshake decodes a reply of at least 30
		// bytes as a 30-character string.
		model.setAddr(ADDR);
		model.setNum(NUMBER);
		model.setType(3);
		return model;
	}

	private final static int ADDR = 112;
	private final static int NUMBER = 30;

	@Override
	public String isHandshake(ModbusModel reModel) {
		byte[] retData = reModel.getRetData();
		if (retData != null && retData.length >= 30) {
			return DataTypeUtils.getTypeDatas(
					DataTypeUtils.getDataType("char*30"), retData);
		}
		return null;
	}
}
