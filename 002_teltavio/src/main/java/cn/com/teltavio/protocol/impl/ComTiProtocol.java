/*
 * Builds and parses frames for a compact register protocol. Each frame is a slave byte, a function
 * byte, a one-byte address, a one-byte count or length, an optional payload, and a two-byte CRC
 * from CRCUtil.getCRC1021 stored high byte first. parseCommend turns each node's template rows
 * into grouped read commands; getNodeWriteData reuses those commands to lay out write payloads,
 * and parseCmdData frames a command before it is sent. Incoming bytes are cut into frames by
 * getReadLength, getFrameData, seekFrameStart and isReadData, then split by SplitData and decoded
 * onto template rows by the freshReturnData overloads. The slave address and timeout are instance
 * state shared by all framing methods.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DataTypeModel;
import cn.com.teltavio.core.model.FirmwareModel;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.CRCUtil;
import cn.com.teltavio.core.util.DataTypeUtils;
import cn.com.teltavio.core.util.StringUtils;
import cn.com.teltavio.core.util.TiCommandCompare;
import cn.com.teltavio.core.util.TiDataNodeCompare;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComTiProtocol extends ProtocolAbstract {
	SimpleDateFormat fullDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Register address and count read by getHandshake.
	 */
	private static final int ADDR = 0xE6;
	private static final int NUMBER = 2;
	private int timeOut = 2000;
	/**
	 * Default slave address, written into byte 0 of every frame built by parseCmdData and
	 * getButtonSend and replaceable through setSlave.
	 */
	private int slave = 110;

	/**
	 * Frames the command and also stores the bytes as the model's return data, so the sent frame
	 * stays with the model.
	 */
	@Override
	public byte[] getSend(ModbusModel data) {
		byte[] sendData = parseCmdData(data);
		data.setRetData(sendData);
		return sendData;
	}

	/**
	 * 读取按钮的modbus数据
	 * 
	 * @return
	 */
	@Override
	public byte[] getButtonSend(ModbusModel data) {

		// The caller's array is changed in place: for BUTTONSEND the first byte is replaced with
		// the configured slave and the last two bytes with a fresh CRC over the rest, so the array
		// must already be a full frame. Other types, including DEBUGSEND routed here from
		// parseCmdData, are returned untouched.
		byte[] sendData = data.getData();
		int type = data.getType();
		if (type == ModbusModel.BUTTONSEND) {

			byte slave = (byte) (this.slave & 0xFF);

			sendData[0] = slave;

			int length = sendData.length;

			int crc = CRCUtil.getCRC1021(sendData, length - 2);
			sendData[length - 2] = (byte) ((crc >> 8) & 0xFF);
			sendData[length - 1] = (byte) ((crc) & 0xFF);

		}
		data.setRetData(sendData);
		return sendData;
	}

	/**
	 * Builds the response model from the request, copying address, count, type, node, slave and
	 * function; parseCmdData must have set slave and function on the request first. For read
	 * functions the length byte at offset 3 gives the payload size, copied from offset 4, so
	 * [slave, func, addr, 3, a, b, c, crcH, crcL] yields retData [a, b, c]. Other functions and a
	 * null reply leave retData null.
	 */
	@Override
	public ModbusModel SplitData(ModbusModel model, byte[] ret) {
		ModbusModel revice = new ModbusModel();
		revice.setDirect(1);
		// 刷新时间
		revice.setTime(System.currentTimeMillis());
		revice.setAddr(model.getAddr());
		revice.setNum(model.getNum());
		revice.setData(ret);
		revice.setType(model.getType());
		revice.setNode(model.getNode());
		// 获取从站地址和功能码
		byte slave = model.getSlave();
		byte func = model.getFunc();

		revice.setSlave(slave);
		revice.setFunc(func);

		byte[] data = null;
		if (ret != null) {
			int len = ret[3] & 0xff;

			if (func == ModbusModel.TI_READ_FUNC) {
				data = new byte[len];

				System.arraycopy(ret, 4, data, 0, len);

			}
		}
		revice.setRetData(data);
		revice.setSrcRetData(ret);
		return revice;
	}

	/**
	 * 根据最后的位置判断 获取需要读取的长度
	 * 
	 * @param pos
	 * @return
	 */
	@Override
	public int getReadLength(int pos, byte[] buf) {
		// -1 means not enough bytes yet; the length byte at offset 3 is only trusted once at least
		// five bytes are buffered.
		int length = -1;
		// 起始地址len 功能码4个字节才可以返回长度
		if (pos > 4) {
			// Read replies are the length byte plus six framing bytes, so length 4 gives a 10-byte
			// frame; write replies are a fixed 6 bytes.
			length = (buf[3] & 0xFF) + 6;
			// 写请求
			if (buf[1] == ModbusModel.TI_WRITE_FUNC) {
				length = 6;
			}
		}
		return length;
	}

	/**
	 * 按照modbus命令定义解析对应的参数规则
	 * 
	 * @param model
	 * @return
	 */
	private byte[] parseCmdData(ModbusModel model) {
		// Read requests are six bytes with no payload; a write of num bytes puts the payload at
		// offset 4, so num 3 gives a 9-byte frame. Address and count keep only their low byte, so
		// values above 255 wrap. Button, debug and firmware frames return early and skip the
		// function and slave setup below.
		int type = model.getType();
		byte func = ModbusModel.TI_READ_FUNC;
		// modbus 基础字节 6个字节
		int length = 6;
		byte wdata[] = null;
		int num = model.getNum();
		byte slave = (byte) (this.slave & 0xFF);

		if (type == ModbusModel.WRITE) {
			func = ModbusModel.TI_WRITE_FUNC;
			length = 6 + num;
			wdata = model.getData();
		} else if (type == ModbusModel.BUTTONSEND || type == ModbusModel.DEBUGSEND) {
			return getButtonSend(model);
		} else if (type == ModbusModel.FIRMWARE_WRITE || type == ModbusModel.FIRMWARE_READ) {
			return model.getData();
		}
		// SplitData reads the function and slave back from this model when the reply arrives.
		model.setFunc(func);
		model.setSlave(slave);
		byte data[] = new byte[length];

		data[0] = slave;
		data[1] = func;

		int addr = model.getAddr();

		data[2] = (byte) (addr & 0xFF);
		data[3] = (byte) (num & 0xFF);
		if (wdata != null) {
			System.arraycopy(wdata, 0, data, 4, wdata.length);
		}
		int crc = CRCUtil.getCRC1021(data, length - 2);
		data[length - 2] = (byte) ((crc >> 8) & 0xFF);
		data[length - 1] = (byte) ((crc) & 0xFF);
		return data;
	}

	/**
	 * 解析所有的寄存器指令
	 * 
	 * @param list
	 */
	@Override
	public void parseCommend(List<DataNode> list) {
		// First pass rebuilds every node's commands; group nodes also append theirs to their
		// parent during this pass.
		DataNode d = null;
		for (int i = 0; i < list.size(); i++) {
			d = list.get(i);
			if (d != null) {
				d.getModbusCmds().clear();
				parseCmds(d);
			}

		}
		// Second pass replaces each parent's list with its children's commands concatenated in
		// TiDataNodeCompare order, so the parent's order follows that comparator rather than tree
		// order.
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
	 * 把叶子节点需要发送的寄存器整理成指令列表
	 * 
	 * @param d
	 */
	protected void parseCmds(DataNode d) {
		// Recurses through the whole subtree; only group nodes produce commands, and a group node
		// needs a parent because its commands are copied up to it.
		if (d == null) {
			return;
		}
		d.getModbusCmds().clear();
		// 节点类型 2 为表格节点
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
	 * 对模板数据进行解析
	 * 
	 * @param d
	 * @return
	 */
	protected List<ModbusModel> parseCommands(DataNode d) {
		// Rows sorted by TiCommandCompare are merged into one read command while they share
		// address and read/RW kind and the byte count stays at most 255, the largest value the
		// one-byte count field holds. num counts bytes: each row adds its type length and each
		// skipped sub-index adds one byte. Example at one address: sub-index 0 U8 gives 1,
		// sub-index 1 U16 gives 3, sub-index 4 U8 adds a gap of 2 plus 1 for 6. Rows whose numbers
		// fail to parse are skipped and make the node read-only.
		List<TemplateModel> list = new ArrayList<TemplateModel>();
		list.addAll(d.getAllRow());
		if (list != null) {
			Collections.sort(list, new TiCommandCompare());
		}
		List<ModbusModel> modbusCmdsList = new ArrayList<ModbusModel>();
		ModbusModel model = new ModbusModel();
		// Sentinels that cannot match a real address or type, so the first row always opens a new
		// command.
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
					// 读写类型: 16 写, 3 读
					int type = 3;
					if ("RW".equalsIgnoreCase(temp.getReadType())) {
						type = 16;
					}

					DataTypeModel typeModel = DataTypeUtils.getDataType(temp
							.getType());

					subIndex = Integer.parseInt(temp.getSubIndex());
					// The node is writable only if every row is RW.
					canWrite &= (type == 16);
					if (addr != lastAddr || lastType != type
							|| (model.getNum() + typeModel.getLen()) > 255) {
						// The guard keeps the blank model created before the first row out of the
						// list.
						if (model.getAddr() >= 0 && model.getNum() > 0) {
							modbusCmdsList.add(model);
						}
						model = new ModbusModel();
						// Every grouped command is a read; the RW kind only decides where commands
						// split.
						model.setType(3);
						model.setAddr(addr);
						// A new command counts sub-indexes from 0, so leading missing sub-indexes
						// take one byte each.
						lastIndex = 0;
						if (lastIndex < subIndex) {
							int len = subIndex - lastIndex;
							model.setNum((model.getNum() + typeModel.getLen())
									+ len);
						} else {
							model.setNum(model.getNum() + typeModel.getLen());
						}
					} else {
						if ((lastIndex + 1) < subIndex) {
							int len = subIndex - lastIndex - 1;
							model.setNum((model.getNum() + typeModel.getLen())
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
				e.printStackTrace();
				canWrite = false;
			}
		}
		if (model.getAddr() >= 0 && model.getNum() > 0) {
			modbusCmdsList.add(model);
		}
		d.setCanWrite(canWrite);
		return modbusCmdsList;
	}

	/**
	 * For a normal read, decodes retData onto matching rows and returns the parent of the last
	 * updated row's node, or that node if it has no parent; null if nothing matched. With no raw
	 * reply, rows may be cleared per configuration. Firmware reads go to updataFirmWareInfo, and
	 * writes return the node unchanged.
	 */
	@Override
	public DataNode freshReturnData(ModbusModel model, List<TemplateModel> list) {
		DataNode ret = null;
		int index = 0;
		int startAddr = model.getAddr();
		byte[] data = model.getRetData();
		if (model.getSrcRetData() == null) {
			// 如果原始数据为空,不对值进行刷新
			// 需要根据配置,清空现在的值
			if (model.getNode() != null
					&& ConfigurationController.getInstance().getConfiguration()
							.isClearRetval()) {
				// When the node hangs directly under the first register root, every row of that
				// root is cleared, not only this node's rows.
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
		if (data == null || model.getNode() == null
				|| model.getNode().getAllRow() == null
				|| model.getNode().getAllRow().size() <= 0) {
			return model.getNode();
		}
		// 特殊情况 用来读取固件版本信息
		if (model.getType() == ModbusModel.FIRMWARE_READ) {
			return updataFirmWareInfo(model, list);
		}

		if (model.getType() == ModbusModel.FIRMWARE_WRITE) {
			return model.getNode();
		}
		if (model.getType() == ModbusModel.WRITE) {
			return model.getNode();

		}
		// id walks payload bytes and index walks sub-indexes. A matched row consumes its type
		// length and one index; an unmatched byte consumes one byte and one index, matching the
		// one byte per missing sub-index in parseCommands. With the 6-byte example there, bytes 0,
		// 1-2 and 5 go to sub-indexes 0, 1 and 4. A short payload or bad sub-index raises an
		// exception that is printed, and the scan goes on.
		for (int id = 0; id < data.length; id++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (!StringUtils.isBlank(t.getAddr())
							&& t.getAddr().equals(startAddr + "")
							&& index == subIndex) {
						DataTypeModel typeModel = DataTypeUtils.getDataType(t
								.getType());

						byte[] retData = new byte[typeModel.getLen()];
						System.arraycopy(data, id, retData, 0,
								typeModel.getLen());
						// Minus one because the outer loop adds one more.
						id += retData.length - 1;
						String str = DataTypeUtils.getTypeDatas(typeModel,
								retData);
						t.setRetVal(str);
						t.setCurrentValue(str);
						t.setTime(model.getTime());
						if (t.getNode().getParent() != null) {
							ret = t.getNode().getParent();
						} else {
							ret = t.getNode();
						}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			index++;
		}
		return ret;
	}

	/**
	 * 刷新固件信息
	 * 
	 * @param model
	 * @param list
	 */
	public DataNode updataFirmWareInfo(ModbusModel model,
			List<TemplateModel> list) {
		// Only the first list entry is used, and only when it is a FirmwareModel. Nine big-endian
		// 16-bit words are read from retData starting at offset 3, word i from bytes 3+2i and
		// 4+2i, so retData needs at least 21 bytes. Words 0 to 8 are protocol, device type, device
		// number, chip type, software version, boot version, run state, run mode and current
		// segment.
		if (list != null && list.size() > 0) {
			TemplateModel tmodel = list.get(0);

			if (tmodel instanceof FirmwareModel) {
				int[] userReadData = new int[9];
				byte[] data = model.getRetData();
				for (int i = 0; i < 9; i++) {
					userReadData[i] = (data[3 + i * 2] & 0xff) << 8
							| (data[4 + i * 2] & 0xff);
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

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * cn.com.teltavio.protocol.impl.ProtocolAbstract#freshReturnData(int,
	 * byte[], java.util.List)
	 */
	@Override
	public DataNode freshReturnData(int startAddr, byte[] data,
			List<TemplateModel> list) {
		// Same byte and sub-index walk as the ModbusModel overload, but only the return value is
		// set, and the row's own node is returned rather than its parent.
		DataNode ret = null;
		int index = 0;
		// As in the ModbusModel form, index advances once per row or skipped sub-index byte.
		for (int id = 0; id < data.length; id++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (!StringUtils.isBlank(t.getAddr())
							&& t.getAddr().equals(startAddr + "")
							&& index == subIndex) {
						DataTypeModel typeModel = DataTypeUtils.getDataType(t
								.getType());

						byte[] retData = new byte[typeModel.getLen()];
						System.arraycopy(data, id, retData, 0,
								typeModel.getLen());
						id += retData.length - 1;
						String str = DataTypeUtils.getTypeDatas(typeModel,
								retData);
						t.setRetVal(str);

						ret = t.getNode();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			index++;
		}
		return ret;
	}

	/**
	 * 获取叶子节点写入数据的modbusCommand(叶子节点里的数据)
	 * 
	 * @param node
	 * @return
	 */
	public List<ModbusModel> getNodeWriteData(DataNode node) {
		// Produces one WRITE command per existing read command of the node, with the same address
		// and byte count, so parseCommend must have run first. Rows are sorted as in parseCommands
		// and consumed in order; last carries the row position from one command into the next.
		// With the 6-byte example from parseCommands, the U8 goes to byte 0, the U16 to bytes 1-2,
		// and the sub-index 4 U8 to byte 5 after a gap of two.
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
				// Stops once the command's byte count is filled, leaving the remaining rows for
				// the next command.
				for (; last + j < list.size() && dataindex < num; j++) {
					TemplateModel t = list.get(last + j);
					// A left-out sub-index keeps its reserved byte (00), as parseCommands counts it.
					dataindex += Math.max(Integer.parseInt(t.getSubIndex()) - index, 0);
					// index is the next expected sub-index, so the gap skipped is subIndex minus
					// index bytes.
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

	/*
	 * (非 Javadoc)
	 * 
	 * @see cn.com.teltavio.protocol.impl.ProtocolAbstract#canWriteSingle()
	 */
	@Override
	public boolean canWriteSingle() {
		// Returns false for every call.
		return false;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * cn.com.teltavio.protocol.impl.ProtocolAbstract#getModbusCmd(java
	 * .util.List)
	 */
	@Override
	public List<ModbusModel> getModbusCmd(List<TemplateModel> teModels) {
		// Packs all rows into one command under the last row's address. Each write value becomes
		// decimal strings of its low byte, followed by its high byte for U16/S16, so 0x1234 gives
		// "52", "18". Bytes are signed, so 0xFF becomes "-1", which getModbusCmd maps back to
		// 0xFF. A null list returns null, an empty list returns an empty list, and a non-numeric
		// write value throws NumberFormatException.
		List<ModbusModel> list = new ArrayList<ModbusModel>();
		List<String> tempList = new ArrayList<String>();
		TemplateModel teModel = null;
		if (teModels == null) {
			return null;
		}
		for (int i = 0; i < teModels.size(); i++) {
			teModel = teModels.get(i);
			int writedData = Integer.parseInt(teModel.getWriteData());

			// 判断是否需要转换
			if (converType(teModel.getType())) {
				// Low byte first, so 16-bit values are laid out little-endian.
				tempList.add((byte) (writedData & 0xFF) + "");
				tempList.add((byte) ((writedData >> 8) & 0xFF) + "");
			} else {
				tempList.add((byte) (writedData & 0xFF) + "");
			}

			if (i == teModels.size() - 1) {
				list.add(getModbusCmd(teModel.getAddr(),
						tempList.toArray(new String[tempList.size()]),
						tempList.size()));
			}
		}
		return list;
	}

	/**
	 * 根据地址和十进制字节字符串生成写入指令
	 * 
	 * @param addr
	 * @param datas
	 * @return
	 */
	protected ModbusModel getModbusCmd(String addr, String[] datas, int addrSize) {
		// num is taken from addrSize, not from the array length. Strings that fail to parse become
		// 0 bytes, while an unparsable address throws NumberFormatException. The type is left
		// unset.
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

	/**
	 * 判断数据类型是否为16位(U16/S16)
	 * 
	 * @param type
	 * @return
	 */
	private boolean converType(String type) {
		// true only for U16 or S16 in any letter case; null and all other names give false.
		if (type == null) {
			return false;
		} else if ("U16".equalsIgnoreCase(type)
				|| "S16".equalsIgnoreCase(type)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isReadData(byte[] model, byte[] data) {
		// A reply matches the sent frame when slave and address bytes agree and the function is
		// the same, or the same with the high bit set, which marks an error reply. It must also be
		// at least six bytes with a valid CRC, and for reads its length byte must equal the
		// requested count.
		boolean ret = false;
		if (model != null && data != null && data.length >= 6
				&& (model[0] & 0xFF) == (data[0] & 0xFF)
				&& ((model[2] & 0xFF) == (data[2] & 0xFF))
				&& ((model[1] & 0xFF) == (data[1] & 0xFF)
						|| ((model[1] & 0xFF) | 0x80) == (data[1] & 0xFF))) {
			int crc = CRCUtil.getCRC1021(data, data.length - 2);
			if (((data[data.length - 2] & 0xFF) == (crc >> 8 & 0xFF))
					&& ((data[data.length - 1] & 0xFF) == (crc & 0xFF))) {
				if ((model[1] & 0xFF) == ModbusModel.TI_READ_FUNC) {
					ret = (model[3] & 0xFF) == (data[3] & 0xFF);
				} else {
					ret = true;
				}
			}
		}
		return ret;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * cn.com.teltavio.protocol.impl.ProtocolAbstract#getFrameData(int,
	 * byte[])
	 */
	@Override
	public byte[] getFrameData(int pos, byte[] data) {
		// Returns the first complete frame once pos buffered bytes reach its length; a 10-byte
		// read reply is returned at pos 10 and gives null at pos 9.
		byte[] ret = null;

		int length = getReadLength(pos, data);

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

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * cn.com.teltavio.protocol.impl.ProtocolAbstract#getNodeWriteData(
	 * cn.com.teltavio.core.model.DataNode, int)
	 */
	@Override
	public List<ModbusModel> getNodeWriteData(DataNode node, int delaytime) {
		// Same layout as the single-argument getNodeWriteData, except each write command also gets
		// delaytime as its next time.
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

	/**
	 * Decodes only the given row, looking rows up in the model's node or, without a node, in all
	 * rows. Other matched rows are skipped by their type length so later sub-indexes stay aligned.
	 * Returns null when the row is not found or the reply is missing.
	 */
	@Override
	public String freshReturnData(ModbusModel model, TemplateModel templateModel) {
		List<TemplateModel> list = null;
		String ret = null;
		int index = 0;
		int startAddr = model.getAddr();
		byte[] data = model.getRetData();
		if (model.getNode() != null) {
			list = model.getNode().getAllRow();
		} else {
			list = TemplateController.getInstance().getAllrows();
		}
		if (list == null || model.getSrcRetData() == null || data == null) {
			return ret;
		}

		for (int id = 0; id < data.length; id++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (!StringUtils.isBlank(t.getAddr())
							&& t.getAddr().equals(startAddr + "")
							&& index == subIndex) {
						DataTypeModel typeModel = DataTypeUtils.getDataType(t
								.getType());
						if (t != templateModel) {
							id += typeModel.getLen() - 1;
							break;
						}

						byte[] retData = new byte[typeModel.getLen()];
						System.arraycopy(data, id, retData, 0,
								typeModel.getLen());
						String str = DataTypeUtils.getTypeDatas(typeModel,
								retData);
						ret = str;
						return ret;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			index++;
		}
		return ret;
	}

	/**
	 * Prints true, because both casts give the same byte value.
	 */
	public static void main(String[] args) {

		byte d = (byte) 0xFF;
		byte a = (byte) 0xFF;
		System.out.println(d == a);
	}

	/**
	 * Returns 0 for every id.
	 */
	@Override
	public int getReviceId(int sendid) {
		return 0;
	}

	@Override
	public int getsendId(ModbusModel model) {
		return 0;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * cn.com.teltavio.protocol.impl.ProtocolAbstract#getHandshake()
	 */
	@Override
	public ModbusModel getHandshake() {
		// Handshake read of NUMBER bytes at ADDR; type 3 is the read type used by parseCommands.
		ModbusModel model = new ModbusModel();
		model.setAddr(ADDR);
		model.setNum(NUMBER);
		model.setType(3);
		return model;
	}

	/**
	 * Succeeds only when the function byte has no error bit and the payload starts with 0x55 0xAA,
	 * returning that pair as text; otherwise returns null.
	 */
	@Override
	public String isHandshake(ModbusModel reModel) {
		String ret = null;
		byte[] retData = reModel.getRetData();
		byte[] srcData = reModel == null ? null : reModel.getSrcRetData();
		// 无原始数据或返回功能码最高位为1(异常响应)时不算握手成功
		if (srcData == null || ((srcData[1] & 0xff) >> 7) == 1) {
			return ret;
		}

		if (retData != null && retData.length >= 2 && (retData[0] & 0xff) == 85
				&& (retData[1] & 0xff) == 170) {
			return "0x55,0xAA";
		}
		return ret;
	}

	/**
	 * Finds the offset of the first frame before pos whose slave, function (plain or with the
	 * error bit) and address bytes match the sent frame, so leading noise can be dropped. Returns
	 * -1 when fewer than six bytes are buffered or nothing matches.
	 */
	@Override
	public int seekFrameStart(byte[] model, byte[] data, int pos) {
		if (pos <= 5 || model == null || data == null) {
			return -1;
		}

		for (int i = 0; i + 2 < data.length && i < pos; i++) {
			if ((model[0] & 0xFF) == (data[i] & 0xFF)
					&& ((model[2] & 0xFF) == (data[i + 2] & 0xFF))
					&& ((model[1] & 0xFF) == (data[i + 1] & 0xFF) || ((model[1] & 0xFF) | 0x80) == (data[i + 1] & 0xFF))) {
				return i;
			}
		}
		return -1;
	}
}
