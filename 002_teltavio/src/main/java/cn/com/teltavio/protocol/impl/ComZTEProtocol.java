/*
 * Builds and parses ASCII-framed request and response packets for a serial device, and maps
 * template rows to and from them. parseCmdData and getButtonSend assemble a binary header
 * (version, slave, function, command, and LENGTH with a nibble checksum) plus payload. That is
 * turned into two ASCII characters per byte between SOI and EOI, with a 16-bit negated sum placed
 * before EOI. Incoming bytes are sized by getReadLength, cut out by getFrameData and checked by
 * isReadData. SplitData then extracts the payload, and the freshReturnData overloads spread it
 * over rows by address and subIndex. parseCommend must run first: it stores merged read commands
 * on each DataNode, and getNodeWriteData walks those same commands against the same sorted rows to
 * build write payloads.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DataTypeModel;
import cn.com.teltavio.core.model.FirmwareModel;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.ASCIIUtils;
import cn.com.teltavio.core.util.DataTypeUtils;
import cn.com.teltavio.core.util.StringUtils;
import cn.com.teltavio.core.util.TiCommandCompare;
import cn.com.teltavio.core.util.TiDataNodeCompare;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComZTEProtocol extends ProtocolAbstract {

	SimpleDateFormat fullDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * getHandshake uses these to build a read request for address 0xE6 with a count of 2.
	 */
	private static final int ADDR = 0xe6;
	private static final int NUMBER = 2;

	/**
	 * Returned by getTimeOut and replaced by setTimeOut.
	 */
	private int timeOut = 2000;// 延时时间

	/**
	 * Device address written as the second header byte of every frame; setSlave replaces it, and
	 * only its low 8 bits reach the frame.
	 */
	private int slave = 110;

	private final int SOI = 0x7e;
	private final int EOI = 0x0d;
	private final byte version = 0x20;
	
	public ComZTEProtocol() {
		ptoModel.setCheckCurrentDelay(3000);
	}

	@Override
	public byte[] getSend(ModbusModel data) {

		// The finished frame is also stored on the model as its return data, so the caller's model
		// carries the exact bytes sent.
		byte[] sendData = parseCmdData(data);

		System.out.println("senddata .length = " + sendData.length);

		data.setRetData(sendData);

		return sendData;
	}

	@Override
	public byte[] getButtonSend(ModbusModel model) {
		// Layout is version, slave, two caller-chosen bytes from wdata[0..1], then LENGTH and the
		// payload wdata[2..2+num). wdata must hold at least four bytes, and its last two bytes are
		// not sent.
		int length = 6;

		byte[] wdata = model.getData();
		int num = wdata.length - 4;

		byte[] data = new byte[length + num];
		data[0] = version; // 表示类型
		data[1] = (byte) (slave & 0xFF);
		data[2] = wdata[0];
		data[3] = wdata[1];
		// LENGTH counts ASCII characters, not bytes, so the payload size is doubled before the
		// nibble checksum is added.
		int tempLen = getLength(wdata == null ? 0 : num * 2);
		data[4] = (byte) ((tempLen >> 8) & 0xFF);
		data[5] = (byte) (tempLen & 0xFF);
		if (wdata != null && wdata.length > 2) {
			System.arraycopy(wdata, 2, data, 6, num);
		}

		// 执行ASC码转换

		byte[] retData = new byte[data.length * 2 + 6];

		// retData holds SOI, two characters per header or payload byte, four checksum characters,
		// and EOI, hence data.length * 2 + 6. Encoding starts at index 1 to leave room for SOI.
		ASCIIUtils.enCodeASCII(data, 0, data.length, retData, 1);

		// The range ends on the first checksum slot, which is still zero here, so only the encoded
		// header and payload affect the sum.
		int checkSum = getCHKSUM(retData, 1, data.length * 2 + 1);

		byte[] checkSumData = new byte[2];
		// The checksum goes in high byte first, filling the four characters just before EOI.
		checkSumData[0] = (byte) ((checkSum >> 8) & 0xff);

		checkSumData[1] = (byte) (checkSum & 0xff);

		ASCIIUtils.enCodeASCII(checkSumData, 0, 2, retData, data.length * 2 + 1);

		retData[0] = (byte) SOI;
		retData[retData.length - 1] = (byte) EOI;

		return retData;
	}

	@Override
	public ModbusModel SplitData(ModbusModel model, byte ret_data[]) {

		// Copies identity fields from the request so later steps can match the reply to its node
		// and type. The raw frame is kept as srcRetData, and only the extracted payload goes into
		// retData.
		ModbusModel revice = new ModbusModel();
		revice.setDirect(1);
		revice.setTime(System.currentTimeMillis());
		revice.setAddr(model.getAddr());
		revice.setNum(model.getNum());
		revice.setData(ret_data);
		revice.setType(model.getType());
		revice.setNode(model.getNode());
		byte slave = model.getSlave();
		byte func = model.getFunc();
		revice.setSlave(slave);
		revice.setFunc(func);

		byte[] data = null;
		// Only read replies (function 3) are unpacked; other replies leave retData null, which
		// freshReturnData treats as nothing to parse.
		if (ret_data != null && func == 3) {
			byte[] tempData = null;
			// 先除去起始位
			try {
				// Index 1 skips SOI. Decoded bytes are then version, address, two control bytes,
				// two LENGTH bytes, and the payload from offset 6.
				tempData = ASCIIUtils.deCodeASCII(ret_data, 1, ret_data.length - 1);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// 获取长度 低12位为长度，高半字节为校验和
			int len = ((tempData[4] & 0x0F) << 8) | (tempData[5] & 0xFF);

			println(tempData, 0, tempData.length, "SplitData");

			System.out.println(" len = " + len);

			// LENGTH is a character count, so a LENGTH of 18 yields 9 payload bytes copied from
			// offset 6.
			data = new byte[len / 2];

			System.arraycopy(tempData, 6, data, 0, len / 2);

		}

		revice.setRetData(data);

		revice.setSrcRetData(ret_data);

		return revice;
	}

	@Override
	public int getReadLength(int pos, byte[] buf) {
		// Returns -1 until enough bytes have arrived to read the header.
		int length = -1;

		System.out.println("getReadLength pos : " + pos);

		if (pos >= 17) {
			// 18 is the smallest frame: SOI, 12 header characters, 4 checksum characters and EOI,
			// which matches a read request with no payload.
			length = 18;// 返回具体的数据包长度

			// 先除去起始位和结束位
			byte[] data = null;
			try {
				// Reads characters 5 to 12 of a frame assumed to start at buf[0]. data[0] is the
				// byte in the slot where requests carry the function code, and data[2..3] is
				// LENGTH.
				data = ASCIIUtils.deCodeASCII(buf, 5, 13);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// For function 3 the payload characters are added, so a LENGTH field of 0xD012 gives
			// 18 + 18 = 36 bytes.
			if ((data[0] & 0xFF) == 3)
				length += ((data[2] & 0x0F) << 8) | (data[3] & 0xFF);

		}

		return length;
	}

	/**
	 * Every non-button request uses the configured slave and takes the command byte from the model
	 * address. A read sends no payload, so its frame is 18 bytes.
	 */
	private byte[] parseCmdData(ModbusModel model) {
		int type = model.getType();
		int func = 3;
		int command = 0;
		int length = 6;
		byte[] wdata = null;

		int num = model.getNum();

		// 当前各个设备ID 相同
		byte slave = (byte) (this.slave & 0xFF);

		command = model.getAddr() & 0xFF;

		// Writes use function 22 and append num payload bytes. wdata must not be longer than num,
		// or the copy below overruns the buffer.
		if (type == ModbusModel.WRITE) {
			func = 22;
			length += num;
			wdata = model.getData();
		} else if (type == ModbusModel.BUTTONSEND || type == ModbusModel.DEBUGSEND) {

			// Button and debug sends bypass the function and command rules and use caller-supplied
			// header bytes instead.
			return getButtonSend(model);

		} else if (type == ModbusModel.FIRMWARE_WRITE) {
			func = 22;
			length += num;
			wdata = model.getData();
		}

		// Stored on the model so SplitData, which reads func from the request model, knows whether
		// to unpack a payload.
		model.setFunc((byte) func);
		model.setSlave(slave);

		byte[] data = new byte[length];

		data[0] = version; // 表示类型
		data[1] = (byte) (slave & 0xFF);
		data[2] = (byte) (func & 0xFF);
		data[3] = (byte) command;
		int tempLen = getLength(wdata == null ? 0 : num * 2);
		data[4] = (byte) ((tempLen >> 8) & 0xFF);
		data[5] = (byte) (tempLen & 0xFF);

		if (wdata != null) {
			System.arraycopy(wdata, 0, data, 6, wdata.length);
		}

		// 执行ASC码转换

		byte[] retData = new byte[data.length * 2 + 6];

		ASCIIUtils.enCodeASCII(data, 0, data.length, retData, 1);

		int checkSum = getCHKSUM(retData, 1, data.length * 2 + 1);

		byte[] checkSumData = new byte[2];
		checkSumData[0] = (byte) ((checkSum >> 8) & 0xff);

		checkSumData[1] = (byte) (checkSum & 0xff);

		ASCIIUtils.enCodeASCII(checkSumData, 0, 2, retData, data.length * 2 + 1);

		retData[0] = (byte) SOI;
		retData[retData.length - 1] = (byte) EOI;

		return retData;
	}

	/**
	 * LENGTH 长度和校验和
	 * **/
	private int getLength(int length) {
		// Packs the 12-bit character count with a 4-bit check nibble on top. For example, 18 =
		// 0x012 gives nibble sum 3, negated to 0xD, so the result is 0xD012; a length of 0 gives
		// 0x0000.
		int chksum = 0;
		int ret = 0;
		// 获取校验和
		chksum = getLengthCHKSum(length);

		// Only the low nibble of the negated sum survives here, so the check nibble equals minus
		// the nibble sum, modulo 16.
		ret = (chksum & 0x0F) << 12;

		ret |= (length & 0x0FFF);

		return ret;
	}

	/***
	 * 获得长度校验和
	 * */
	private int getLengthCHKSum(int length) {

		int chksum = 0;
		chksum += (length & 0x0F);
		chksum += (length >> 4) & 0x0F;
		chksum += (length >> 8) & 0x0F;

		// Two's-complement negation: a sum of 3 becomes -3, which masks to 0xFFD.
		chksum = (~(chksum & 0x0FFF)) + 1;

		return chksum & 0x0FFF;
	}

	/**
	 * 和校验
	 **/
	private int getCHKSUM(byte[] all, int startIndex, int endIndex) {

		int temp = 0;
		int ret = 0;
		// endIndex is inclusive. The sum covers raw byte values, that is, the ASCII characters,
		// not the decoded bytes.
		for (int i = startIndex; i <= endIndex; i++) {
			temp = all[i] & 0xFF;
			ret += temp;
		}

		// Negates the low 16 bits. A sum of 0x0123 gives -0x123, whose low 16 bits are 0xFEDD. The
		// returned int can be negative, so callers keep only its two low bytes.
		ret = (~(ret & 0xFFFF)) + 1;

		return ret;
	}

	/**
	 * 按总线相同时解析相同总线的指令
	 * */
	@Override
	public void parseCommend(List<DataNode> list) {

		// First pass rebuilds every node's commands recursively from its rows.
		DataNode d = null;
		for (int i = 0; i < list.size(); i++) {
			d = list.get(i);
			if (d != null) {
				d.getModbusCmds().clear();
				parseCmds(d);
			}
		}

		// Second pass replaces each top-level node's list with its children's commands,
		// concatenated in TiDataNodeCompare order. This discards whatever parseCmds appended to
		// that node.
		for (int i = 0; i < list.size(); i++) {
			d = list.get(i);
			if (d != null && d.getSub() != null && d.getSub().size() > 0) {
				List<DataNode> dsub = new ArrayList<DataNode>();
				dsub.addAll(d.getSub());
				Collections.sort(dsub, new TiDataNodeCompare());

				d.getModbusCmds().clear();
				if (dsub != null && dsub.size() > 0) {
					for (int j = 0; j < dsub.size(); j++) {
						d.getModbusCmds().addAll(dsub.get(j).getModbusCmds());
					}
				}
			}
		}
	}

	/**
	 * A node's list is cleared before its children are visited, so the group commands the children
	 * push upward survive on this node. A group node must have a non-null parent.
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
			for (int i = 0; i < d.getSub().size(); i++) {
				parseCmds(d.getSub().get(i));
			}
		}

	}

	/**
	 * Sorts rows with TiCommandCompare and merges consecutive rows that share an address and
	 * access type into one read command. Each command's num is a byte count that includes one byte
	 * per skipped subIndex.
	 */
	protected List<ModbusModel> parseCommands(DataNode d) {
		List<TemplateModel> list;
		list = new ArrayList<TemplateModel>();
		list.addAll(d.getAllRow());

		if (list != null) {
			Collections.sort(list, new TiCommandCompare());
		}

		List<ModbusModel> modbusCmdsList = new ArrayList<ModbusModel>();
		ModbusModel model = new ModbusModel();
		// Sentinels chosen so the first row always starts a new command.
		int lastAddr = -10;
		int lastType = -1;
		int subIndex = -10;
		int lastIndex = -10;

		boolean canWrite = true;
		for (int i = 0; i < list.size(); i++) {
			try {
				TemplateModel temp = list.get(i);

				if (temp != null) {

					int addr = Integer.parseInt(temp.getAddr());

					// RW rows are tagged 16 and all others 3. The tag only decides merging and
					// canWrite, because every command built here is a read (type 3).
					int type = "RW".equalsIgnoreCase(temp.getReadType()) ? 16 : 3;
					DataTypeModel typeModel = DataTypeUtils.getDataType(temp.getType());

					subIndex = Integer.parseInt(temp.getSubIndex());

					// The node is writable only if every parsed row is RW; a row whose number
					// fails to parse also clears it.
					canWrite &= (type == 16);

					// A new command starts when the address or access type changes, or once the
					// running count exceeds 100. That check happens before the current row is
					// added, so a command can end slightly above 100. The previous command is kept
					// only if its address is non-negative and its count positive.
					if (addr != lastAddr || (lastType != type) || model.getNum() > 100) {// 地址和type不同

						// 用来处理模板中有Addr 为空的情况
						if (model.getAddr() >= 0 && model.getNum() > 0) {
							modbusCmdsList.add(model);
						}

						model = new ModbusModel();

						model.setType(3);
						model.setAddr(addr);// 重新设置地址
						// At a new address, subIndex values before the first row count as gaps, so
						// a first row at subIndex 2 adds 2 padding bytes.
						lastIndex = 0;// 已经换了一个地址
						if (lastIndex < subIndex) {// 可能被跳过的SubIndex
							int len = subIndex - lastIndex;// 减去被跳过的个数
							model.setNum((model.getNum() + typeModel.getLen()) + len);
						} else {
							model.setNum(model.getNum() + typeModel.getLen());
						}

					} else {// 重新设置个数
						// Within an address, the gap is the number of subIndex values skipped.
						// Going from subIndex 1 to 3 adds 3 - 1 - 1 = 1 padding byte before the
						// new value.
						if (lastIndex + 1 < subIndex) {// 可能被跳过的SubIndex
							int len = subIndex - lastIndex - 1;// 减去被跳过的个数
							model.setNum((model.getNum() + typeModel.getLen()) + len);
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
				e.printStackTrace();
				canWrite = false;
			}
		}

		// Flushes the last open command, which no later row would trigger.
		if (model.getAddr() >= 0 && model.getNum() > 0) {
			modbusCmdsList.add(model);
		}
		d.setCanWrite(canWrite);

		return modbusCmdsList;
	}

	@Override
	public DataNode freshReturnData(ModbusModel model, List<TemplateModel> list) {
		// With no raw reply, this clears stale values when configured, and otherwise the node is
		// returned unchanged. Write, firmware-write and firmware-read replies take their own
		// paths. Read replies are decoded row by row.
		DataNode ret = null;
		int index = 0;// 组成成员的偏移
		int startAddr = model.getAddr();
		byte[] data = model.getRetData();
		if (model.getSrcRetData() == null) {

			if (model.getNode() != null) {
				if (ConfigurationController.getInstance().getConfiguration().isClearRetval()) {
					// For a node under the first register root, every row of that root is cleared,
					// not just this node's rows.
					if (model.getNode().getParent() == TemplateController.getInstance().getRegisters().get(0)) {
						TemplateModel t;
						for (int i = 0; i < TemplateController.getInstance().getRegisters().get(0).getAllRow()
								.size(); i++) {
							t = TemplateController.getInstance().getRegisters().get(0).getAllRow().get(i);
							t.setRetVal("");
						}
					} else {
						TemplateModel t;
						for (int i = 0; i < model.getNode().getAllRow().size(); i++) {
							t = model.getNode().getAllRow().get(i);
							t.setRetVal("");
						}
					}
				}
				ret = model.getNode();
			}

			return ret;
		}

		if (data != null && model.getNode() != null && model.getNode().getAllRow() != null
				&& model.getNode().getAllRow().size() > 0) {

			if (model.getType() == ModbusModel.FIRMWARE_READ) {
				return updataFirmWareInfo(model, list);
			} else if (model.getType() == ModbusModel.FIRMWARE_WRITE) {
				return model.getNode();
			} else if (model.getType() == ModbusModel.WRITE) {
				return model.getNode();
			}

			// index is the subIndex slot and moves once per byte position visited. For example, a
			// U16 at subIndex 0 takes bytes 0 and 1, and the row at subIndex 1 then reads byte 2.
			// Errors on one row, such as too few bytes, are printed and skipped.
			for (int id = 0; id < data.length; id++) {
				for (int i = 0; i < list.size(); i++) {
					TemplateModel t = list.get(i);
					try {
						int subIndex = Integer.parseInt(t.getSubIndex());

						if (!StringUtils.isBlank(t.getAddr())
								&& t.getAddr().equals(new StringBuilder(String.valueOf(startAddr)).toString())
								&& index == subIndex) {

							DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
							byte[] retData = new byte[typeModel.getLen()];

							System.arraycopy(data, id, retData, 0, typeModel.getLen());

							// Skips the rest of the value just consumed; the outer id++ moves past
							// its last byte.
							id += (retData.length - 1);

							String str = DataTypeUtils.getTypeDatas(typeModel, retData);
							t.setRetVal(str);

							t.setCurrentValue(str);

							t.setTime(model.getTime());

							// The parent node of the last matching row is returned when present,
							// so callers refresh the enclosing group.
							if (t.getNode().getParent() != null) {
								ret = t.getNode().getParent();
							} else {
								ret = t.getNode();
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				index++;
			}

		} else {
			ret = model.getNode();
		}
		return ret;
	}

	/**
	 * Only the first list entry is used, and only when it is a FirmwareModel. retData must hold at
	 * least 21 bytes, since words are read from offset 3.
	 */
	public DataNode updataFirmWareInfo(ModbusModel model, List<TemplateModel> list) {

		if (list != null && list.size() > 0) {
			TemplateModel tmodel = list.get(0);
			if (tmodel instanceof FirmwareModel) {
				int[] userReadData = new int[9];
				byte[] data = model.getRetData();

				for (int i = 0; i < 9; i++) {
					// Nine big-endian 16-bit words starting at byte 3. For example, bytes 0x01
					// 0x02 at offsets 3 and 4 give word 0 = 0x0102.
					userReadData[i] = ((data[3 + i * 2] & 0xFF) << 8) | ((data[3 + i * 2 + 1] & 0xFF));
				}

				FirmwareModel firmwareModel = (FirmwareModel) tmodel;


				// Word positions map to fields as follows: 0 protocol, 1 device type, 2 device
				// number, 3 chip type, 4 software version, 5 boot version, 6 run state, 7 run
				// mode, 8 current segment.
				int bootVersion = userReadData[5];
				int programVersion = userReadData[4];
				int pro = userReadData[8];
				int runModel = userReadData[7];
				int runState = userReadData[6];
				int ecutype = userReadData[3];
				int canNum = 0xfe;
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

		} else {
			return model.getNode();
		}
	}

	@Override
	public DataNode freshReturnData(int startAddr, byte[] data, List<TemplateModel> list) {
		// Same walk as the ModbusModel overload, but it only sets retVal and returns the node of
		// the last matching row, or null if none matched.
		DataNode ret = null;
		int index = 0;// 组成成员的偏移

		// As in the ModbusModel overload, index moves once per outer pass, so a skipped subIndex
		// uses one byte.
		for (int id = 0; id < data.length; id++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (!StringUtils.isBlank(t.getAddr()) && t.getAddr().equals(String.valueOf(startAddr))
							&& index == subIndex) {
						DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
						byte[] retData = new byte[typeModel.getLen()];
						System.arraycopy(data, id, retData, 0, typeModel.getLen());

						id += (retData.length - 1);

						String str = DataTypeUtils.getTypeDatas(typeModel, retData);
						t.setRetVal(str);
						// Returns the row's own node, not its parent, unlike the ModbusModel
						// overload.
						ret = t.getNode();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			index++;
		}

		return ret;
	}

	public List<ModbusModel> getNodeWriteData(DataNode node) {
		// Needs parseCommend to have run, because each stored command fixes a payload size. Rows
		// are re-sorted with the same comparator so they line up, in order, with the commands that
		// parseCommands built.
		List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
		try {
			List<TemplateModel> list = new ArrayList<TemplateModel>();
			list.addAll(node.getAllRow());
			if (list != null) {
				Collections.sort(list, new TiCommandCompare());
			}

			List<ModbusModel> cmds = node.getModbusCmds();
			// Count of rows already consumed by earlier commands; each command continues from
			// there.
			int last = 0;
			for (int i = 0; i < cmds.size(); i++) {

				ModbusModel model = new ModbusModel();

				ModbusModel cmd = cmds.get(i);
				int num = cmd.getNum();
				byte[] data = new byte[num];
				int dataindex = 0;
				int j = 0;
				int index = 0;
				// Fills one command's buffer by re-inserting the subIndex gaps. For rows at
				// subIndex 0 (2 bytes) and 2 (1 byte), the first lands at 0, the gap of 2 - 1 = 1
				// moves the second to offset 3, and the total is 4, which equals the num
				// parseCommands computed.
				for (; last + j < list.size() && dataindex < num; j++) {
					TemplateModel t = list.get(last + j);
					dataindex += Math.max(Integer.parseInt(t.getSubIndex()) - index, 0);
					index = Integer.parseInt(t.getSubIndex()) + 1;
					DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
					byte[] writeData = DataTypeUtils.getTypeData(t.getWriteData(), typeModel);
					int len = writeData.length;
					System.arraycopy(writeData, 0, data, dataindex, len);
					dataindex += len;

				}
				// If a row fails to parse, the exception ends the whole build and only the models
				// completed so far are returned.
				last += j;
				model.setAddr(cmd.getAddr());
				model.setData(data);
				model.setNum(num);
				model.setType(ModbusModel.WRITE);

				model.setNode(node);
				nodeModels.add(model);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return nodeModels;
	}

	@Override
	public int getTimeOut() {

		return this.timeOut;
	}

	@Override
	public boolean canWriteSingle() {
		return false;
	}

	@Override
	public List<ModbusModel> getModbusCmd(List<TemplateModel> teModels) {
		// Packs every row's write value into one command addressed at the last row's address; a
		// null list gives null and an empty list gives an empty list.
		List<ModbusModel> list = new ArrayList<ModbusModel>();

		List<String> tempList = new ArrayList<String>();
		TemplateModel teModel = null;
		int writedData;

		if (teModels == null)
			return null;

		for (int i = 0; i < teModels.size(); i++) {
			teModel = teModels.get(i);
			writedData = Integer.parseInt(teModel.getWriteData());
			if (converType(teModel.getType())) { // 如果是U16/S16类型
				// U16 and S16 are sent low byte first, each stored as the decimal text of a signed
				// byte. For example, 300 = 0x012C becomes "44" then "1".
				tempList.add(String.valueOf((byte) (writedData & 0xFF)));
				tempList.add(String.valueOf((byte) ((writedData >> 8) & 0xFF)));

			} else
				tempList.add(String.valueOf((byte) (writedData & 0xFF)));

			if (i == teModels.size() - 1) {
				list.add(getModbusCmd(teModel.getAddr(), tempList.toArray(new String[tempList.size()]), tempList.size()));
			}

		}

		return list;
	}

	protected ModbusModel getModbusCmd(String addr, String[] datas, int addrSize) {
		// num is the byte count. Each decimal string is parsed back and masked, so "-56" becomes
		// 0xC8; a string that fails to parse becomes 0.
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
		boolean ret = false;

		// Requires a full 18-byte minimum frame starting with SOI, whose address and function
		// characters (positions 3 to 6) match the request.
		if (model != null && data != null && data.length >= 18 && SOI == (data[0] & 0xff)
				&& (model[5] & 0xff) == (data[5] & 0xff) && (model[6] & 0xff) == (data[6] & 0xff)
				&& (model[3] & 0xff) == (data[3] & 0xff) && (model[4] & 0xff) == (data[4] & 0xff)) {

			byte[] returnCode = null;
			try {
				// Characters 7 and 8 carry the reply's return code; any value other than 0 rejects
				// the frame.
				returnCode = ASCIIUtils.deCodeASCII(data, 7, 9);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if ((returnCode[0] & 0xFF) != 0) {
				return false;
			}

			// Sums everything between SOI and the four checksum characters at length - 5 to length
			// - 2, then compares them with the re-encoded result.
			int checkSum = getCHKSUM(data, 1, data.length - 6);

			byte[] checkSumData = new byte[2];
			byte[] encodedChkSum = new byte[4];
			checkSumData[0] = (byte) ((checkSum >> 8) & 0xff);

			checkSumData[1] = (byte) (checkSum & 0xff);

			ASCIIUtils.enCodeASCII(checkSumData, 0, checkSumData.length, encodedChkSum, 0);

			if (data[data.length - 2] == encodedChkSum[3] && data[data.length - 3] == encodedChkSum[2]
					&& data[data.length - 4] == encodedChkSum[1] && data[data.length - 5] == encodedChkSum[0]) {
				ret = true;
			}

		}

		return ret;
	}

	private void println(byte[] datas, int start, int end, String name) {
		if (datas == null) {
			System.out.println("datas= null");
		}
		System.out.println("ZTE " + name);
		for (int i = start; i < end; i++) {
			System.out.print(Integer.toHexString(datas[i]) + " ");
		}

		System.out.println();

	}

	/**
	 * 获取完整的数据帧
	 * */
	@Override
	public byte[] getFrameData(int pos, byte[] data) {
		// Returns a frame only after getReadLength's full size has arrived. The frame runs from
		// the last SOI before the first EOI within pos, and that span must be exactly length
		// bytes.
		byte[] ret = null;
		int length = getReadLength(pos, data);

		if (length > 0 && length <= pos) {
			int startIndex = -1;
			int endIndex = -1;
			for (int i = 0; i < data.length && i < pos; i++) {
				if (data[i] == SOI) {
					startIndex = i;
				} else if (data[i] == EOI) {
					endIndex = i;
					break;
				}
			}

			System.out.println("startIndex = " + startIndex + " ,endIndex= " + endIndex + " , length = " + length);

			if (startIndex != -1 && endIndex != -1 && endIndex - startIndex >= 17) {

				if (length - 1 == (endIndex - startIndex)) {
					ret = new byte[length];

					System.out.println("startIndex = " + startIndex + "endIndex= " + endIndex);

					System.arraycopy(data, startIndex, ret, 0, endIndex - startIndex + 1);
				}

			}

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
		// Same as the single-argument overload, except each write model also carries delaytime as
		// its next time.
		List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
		try {
			List<TemplateModel> list = new ArrayList<TemplateModel>();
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
				byte[] data = new byte[num];
				int dataindex = 0;
				int j = 0;
				int index = 0;
				for (; last + j < list.size() && dataindex < num; j++) {
					TemplateModel t = list.get(last + j);
					dataindex += Math.max(Integer.parseInt(t.getSubIndex()) - index, 0);
					index = Integer.parseInt(t.getSubIndex()) + 1;
					DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
					byte[] writeData = DataTypeUtils.getTypeData(t.getWriteData(), typeModel);
					int len = writeData.length;
					System.arraycopy(writeData, 0, data, dataindex, len);
					dataindex += len;

				}
				last += j;
				model.setAddr(cmd.getAddr());
				model.setData(data);
				model.setNum(num);
				model.setType(ModbusModel.WRITE);
				model.setNextTime(delaytime);
				model.setNode(node);
				nodeModels.add(model);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return nodeModels;
	}

	@Override
	public String freshReturnData(ModbusModel model, TemplateModel templateModel) {
		// Returns the decoded text of templateModel alone, or null if there is no raw reply, no
		// payload or no matching slot. The rows come from the model's node, or from every template
		// row when the model has none.
		List<TemplateModel> list = null;
		String ret = null;
		int index = 0;// 组成成员的偏移
		int startAddr = model.getAddr();
		byte[] data = model.getRetData();

		if (model.getNode() != null) {
			list = model.getNode().getAllRow();
		} else {
			list = TemplateController.getInstance().getAllrows();
		}

		if (list != null) {
			if (model.getSrcRetData() == null || data == null) {
				return ret;
			}

			for (int id = 0; id < data.length; id++) {
				for (int i = 0; i < list.size(); i++) {
					TemplateModel t = list.get(i);
					try {
						int subIndex = Integer.parseInt(t.getSubIndex());
						if (!StringUtils.isBlank(t.getAddr())
								&& t.getAddr().equals(new StringBuilder(String.valueOf(startAddr)).toString())
								&& index == subIndex) {
							DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
							// Other rows at the same slot are skipped over by their byte length so
							// the walk stays aligned with templateModel's offset.
							if (t == templateModel) {
								byte[] retData = new byte[typeModel.getLen()];

								System.arraycopy(data, id, retData, 0, typeModel.getLen());

								String str = DataTypeUtils.getTypeDatas(typeModel, retData);

								return str;
							} else {
								id += (typeModel.getLen() - 1);
								continue;
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				index++;
			}
		}

		return ret;

	}

	/**
	 * No frame identifiers are used; both id methods return 0.
	 */
	@Override
	public int getReviceId(int sendid) {
		return 0;
	}

	@Override
	public int getsendId(ModbusModel model) {
		return 0;
	}

	@Override
	public ModbusModel getHandshake() {
		// Read request for address 0xE6 with count 2; isHandshake checks the reply.
		ModbusModel model = new ModbusModel();
		model.setAddr(ADDR);
		model.setNum(NUMBER);
		model.setType(3);
		return model;
	}

	@Override
	public String isHandshake(ModbusModel reModel) {
		// Fails when there is no raw reply or the top bit of its second raw byte is set. Success
		// needs a payload starting with 0x55 0xAA, and that fixed text is returned.
		byte[] retData = reModel.getRetData();
		byte[] srcData = reModel == null ? null : reModel.getSrcRetData();

		if (srcData == null || ((srcData[1] & 0xFF) >> 7) == 1) {
			return null;// 没有发送成功
		} else {
			if (retData == null || retData.length < 2) {
				return null;
			} else {
				boolean val = (retData[0] & 0xFF) == 0x55;
				val &= (retData[1] & 0xFF) == 0xAA;
				if (!val) {
					return null;
				}
				return "0x55,0xAA";
			}
		}
	}

	@Override
	public int seekFrameStart(byte[] model, byte[] data, int pos) {
		// Needs more than 17 buffered bytes before searching. It returns the first SOI within pos;
		// model is only checked for null.
		if (pos <= 17 || model == null || data == null) {
			return -1;
		}
		for (int i = 0; i < data.length && i < pos; i++) {
			if ((data[i] & 0xFF) == SOI) {
				return i;
			}
		}
		return -1;
	}

}
