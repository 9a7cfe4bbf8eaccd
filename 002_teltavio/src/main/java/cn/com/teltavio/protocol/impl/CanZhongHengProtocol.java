/*
 * Implements a CAN protocol for a device: it turns request models into byte payloads and frame
 * ids, cuts payloads into 8-byte CAN frames, and decodes replies back into template rows.
 * parseCommands builds read commands for each data node from its sorted template rows, and
 * getNodeWriteData turns those commands into matching writes. Parameter reads and writes are
 * wrapped in a handshake: beforeRead enters the mode, beforeReadWrite announces the address and
 * count and polls a status register, and afterRead sends the exit command. The object field, set
 * through setSlave, and the fixed source field go into every id built here.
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
import cn.com.teltavio.core.util.StringUtils;
import cn.com.teltavio.core.util.TiCommandCompare;
import cn.com.teltavio.protocol.Protocol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CanZhongHengProtocol extends ProtocolAbstract {

	SimpleDateFormat fullDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd");
	private int timeOut = 2000;
	/**
	 * Copied into each built model's slave byte by parseCmdData; setSlave also makes it the object
	 * field.
	 */
	private int slave = 0;
	/**
	 * Fixed node number placed in bits 16-23 of every sent id and in bits 8-15 of the reply id
	 * that getReviceId expects.
	 */
	protected int source = 0x64;
	/**
	 * Device node number: it fills bits 8-15 of sent ids, and isUseful only accepts frames whose
	 * bits 16-23 equal it. setSlave keeps it equal to slave.
	 */
	protected int object = 0x00;
	/**
	 * Function codes sit from bit 25 of a frame id; each decoder here reads them as (id >> 25) &
	 * 0x0F.
	 */
	public static final byte CAN_WRITE_FUNC = 0x02;

	public static final byte CAN_WRITE_ACK_FUNC = 0x03;

	public static final byte CAN_READ_FUNC = 0x08;

	public static final byte CAN_READ_CONFIRM_FUNC = 0x0a;

	public static final byte CAN_READ_RETURN_FUNC = 0x09;

	/**
	 * Held by getSend so that building one request's payload and running its handshake finish
	 * before another getSend begins.
	 */
	private static final String LOCK = "lock";

	/**
	 * Only its low bit is used, as bit 24 of sent ids.
	 */
	protected int deviceType = 0x00;

	@Override
	public byte[] getSend(ModbusModel data) {
		synchronized (LOCK) {
			// parseCmdData must run first: it sets the model's function code and, for parameter
			// reads, adds 5 to the count that the handshake then copies.
			byte[] sendData = parseCmdData(data);
			beforeReadWrite(data);
			data.setRetData(sendData);
			return sendData;
		}

	}

	/**
	 * Builds the payload, runs the handshake, then cuts the payload into frames of at most 8 bytes
	 * that all carry the same send id. The send id and expected reply id are stored on the model,
	 * and a request type with no payload gives null.
	 */
	@Override
	public VCI_CAN_OBJ.ByReference[] getCanSend(ModbusModel data) {
		byte[] datas = parseCmdData(data);
		data.setRetData(datas);
		if (datas == null) {
			return null;
		}
		beforeReadWrite(data);
		int writeLen = 8;
		// Ceiling of length / 8: a 13-byte payload gives frames of 8 and 5 bytes, a 16-byte one
		// two full frames.
		int writeSegs = datas.length / 8;
		if (datas.length % 8 != 0) {
			writeSegs++;
		}
		VCI_CAN_OBJ.ByReference[] ret = (VCI_CAN_OBJ.ByReference[]) new VCI_CAN_OBJ.ByReference()
				.toArray(writeSegs);
		byte[] writeData = null;
		// Computed after parseCmdData because the id's function bits come from model.getFunc(),
		// which that call sets.
		int sendId = getsendId(data);
		data.setSendId(sendId);
		data.setRetId(getReviceId(sendId));
		for (int i = 0; i < writeSegs; i++) {
			// Only the last frame can be short; a remainder of 0 means it is full.
			if (i == writeSegs - 1) {
				writeLen = datas.length % 8;
				writeLen = writeLen == 0 ? 8 : writeLen;
			} else {
				writeLen = 8;
			}
			writeData = new byte[writeLen];
			System.arraycopy(datas, i * 8, writeData, 0, writeLen);
			getStruct(ret[i], sendId, writeData);
		}
		return ret;
	}

	/**
	 * Fills the given frame struct in place and returns it. Ids of 2047 and above are marked
	 * extended and lower ones standard; the three reserved bytes are zero and SendType is 1.
	 */
	public static VCI_CAN_OBJ.ByReference getStruct(VCI_CAN_OBJ.ByReference canMsg, int id,
			byte data[]) {
		byte[] reserver = new byte[3];
		canMsg.Data = data;
		canMsg.DataLen = (byte) data.length;
		canMsg.ID = id;
		if (id >= 2047) {
			canMsg.ExternFlag = 1;
		} else {
			canMsg.ExternFlag = 0;
		}
		canMsg.SendType = 1;
		canMsg.Reserved = reserver;
		canMsg.TimeFlag = 0;
		canMsg.TimeStamp = 0;
		canMsg.RemoteFlag = 0;
		return canMsg;
	}

	/**
	 * Runs only for parameter reads and writes. It sends a before-read or before-write command for
	 * the same address and count, waits, reads the status register, and stops on status 3 for a
	 * read or 4 for a write, after at most three tries. The outcome is not returned, and the
	 * caller goes on to build the request either way.
	 */
	private void beforeReadWrite(ModbusModel data) {
		if (data.getType() == ModbusModel.CAN_READ_PARAM_FUNC || data.getType() == ModbusModel.CAN_WRITE_PARAM_FUNC) {
			int writeTimes = 3;
			int i = 0;
			boolean retBool = false;
			ModbusModel readStatus = getreadStatusModel();
			ModbusModel model = new ModbusModel();
			model.setAddr(data.getAddr());
			model.setType(data.getType() == ModbusModel.CAN_READ_PARAM_FUNC ? ModbusModel.CAN_BEFORE_READ_FUNC : ModbusModel.CAN_BEFORE_WRITE_FUNC);
			// For a read this count already has the 5 bytes parseCmdData added, and the
			// before-read payload takes them off again: a 10-byte read asks for 15 but announces
			// 10.
			model.setNum(data.getNum());
			// send the request and poll the status register until the device reports the expected state
			do {
				ModbusDeviceController.getInstance().syncSend(model, 2);
				delay(100);
				ModbusModel readModel = ModbusDeviceController.getInstance().syncSend(readStatus, 2);
				delay(5);
				int retVal = -1;
				// A missing or empty reply leaves -1, which matches no success status.
				if (readModel != null && readModel.getData() != null && readModel.getData().length >= 1) {
					retVal = readModel.getData()[0];
				}
				if ((data.getType() == ModbusModel.CAN_READ_PARAM_FUNC && 3 == retVal) || (data.getType() == ModbusModel.CAN_WRITE_PARAM_FUNC && 4 == retVal)) {
					retBool = true;
				}
			} while (++i < writeTimes && !retBool);
			return;
		}

	}

	/**
	 * Takes the first data byte as the target address and, for BUTTONSEND, returns the bytes
	 * between it and the last two bytes: a 7-byte input gives indexes 1 to 4. The full input is
	 * kept as the model's return data, so the input needs at least 3 bytes.
	 */
	@Override
	public byte[] getButtonSend(ModbusModel data) {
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

	/**
	 * Wraps a raw reply in a new received model that copies the request's address, count, type,
	 * node, slave and function. Only parameter-read replies of at least 5 bytes are unpacked
	 * further; others keep the raw bytes as their return data.
	 */
	@Override
	public ModbusModel SplitData(ModbusModel model, byte[] ret) {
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
		byte data[] = ret;
		int addr = -1;
		if (ret != null && func == CAN_READ_FUNC && model.getType() == ModbusModel.CAN_READ_PARAM_FUNC && ret.length >= 5) {
			// Reply layout is address low byte, address high byte, length, then payload: [0x34,
			// 0x12, 0x02, a, b] gives address 0x1234, count 2 and data [a, b].
			int len = ret[2] & 0xFF;
			data = new byte[len];
			addr = ret[1] & 0xFF;
			addr = (addr) << 8 | (ret[0] & 0xFF);
			revice.setAddr(addr);
			revice.setNum(len);
			System.arraycopy(ret, 3, data, 0, len);
		}
		revice.setRetData(data);
		revice.setSrcRetData(ret);
		return revice;
	}

	/**
	 * Only frames whose id carries the read function report a length, from buf[2]; all others give
	 * 0, which getFrameData treats as no frame.
	 */
	@Override
	public int getReadLength(int pos, byte[] buf) {

		int length = 0;
		int func = (pos >> 25) & 0x0F;
		if (func == CAN_READ_FUNC) {
			length = buf[2];
		}
		return length;
	}

	/**
	 * Derives, from a sent id, the id the device answers with. Writes, and ids whose bits from 16
	 * upward equal 0x04f0, give 0, meaning no reply id is matched.
	 */
	@Override
	public int getReviceId(int id) {
		int ret = 0;
		int func = (id >> 25) & 0x0F;
		int networkId = (id >> 24) & 0x01;
		// Bits 8-15 of the sent id hold the object and move to bits 16-23 of the answer, while
		// this.source moves to bits 8-15.
		int src = (id >> 8) & 0xFF;
		int funcCode = (id >> 16) & 0xFFFF;
		if (func == CAN_WRITE_FUNC || funcCode == 0x04f0) {
			return 0;
		} else if (func == CAN_READ_FUNC) {
			// A read is answered with the read-return function.
			func = CAN_READ_RETURN_FUNC;
		}

		// answer id: function, network bit, swapped source/object, same index
		ret = func & 0x0F;
		ret = ret << 1 | networkId & 0x01;
		ret = ret << 8 | src & 0xFF;
		ret = ret << 8 | source & 0xFF;
		// Example: a sent id of 0x1064010D (read, source 0x64, object 0x01, index 0x0D) gives
		// 0x1201640D.
		ret = ret << 8 | id & 0xFF;
		return ret;
	}

	/**
	 * Packs the function from bit 25, the low bit of deviceType at bit 24, source in bits 16-23,
	 * object in bits 8-15 and an index byte. The index is the model's address, except that
	 * parameter-mode types use fixed ones: 0x0b for mode and handshake commands, 0x0d for
	 * parameter reads and 0x0e for parameter writes.
	 */
	@Override
	public synchronized int getsendId(ModbusModel model) {
		int type = model.getType();
		byte func = model.getFunc();
		int addr = model.getAddr();
		int id = func;
		id = id << 1 | deviceType & 0x01;
		id = id << 8 | source & 0xFF;
		id = id << 8 | object & 0xFF;
		if (type == ModbusModel.CAN_BEFORE_READ_FUNC || type == ModbusModel.CAN_BEFORE_WRITE_FUNC || type == ModbusModel.CAN_INTO_PARAM_FUNC || type == ModbusModel.CAN_EXIT_PARAM_FUNC) {
			addr = 0x0b;
		} else if (type == ModbusModel.CAN_READ_PARAM_FUNC) {
			addr = 0x0d;
		} else if (type == ModbusModel.CAN_WRITE_PARAM_FUNC) {
			addr = 0x0e;
		}
		// Only the low byte of the address fits, so a read of address 0x10c also gets index 0x0c.
		id = id << 8 | addr & 0xFF;
		return id;
	}

	/**
	 * Builds the payload for each request type and stores on the model the function code that
	 * getsendId puts into the id. Button, debug and firmware requests return early and leave the
	 * model's function and slave as they were; a type not listed yields null with the read
	 * function set.
	 */
	protected byte[] parseCmdData(ModbusModel model) {
		int type = model.getType();
		byte func = CAN_READ_FUNC;
		int length = 8;
		byte wdata[] = new byte[6];
		int byteLength = model.getNum();
		byte slave = (byte) (this.slave & 0xFF);
		int writeseg = 1;
		byte[] data = null;

		if (type == ModbusModel.CAN_WRITE_PARAM_FUNC) {
			func = CAN_WRITE_FUNC;
			// Parameter-write body: address low, address high, count, data, then a CRC-16 over
			// everything before it, low byte first.
			wdata = new byte[byteLength + 5];
			wdata[0] = (byte) (model.getAddr() & 0xFF);
			wdata[1] = (byte) ((model.getAddr() >> 8) & 0xFF);
			wdata[2] = (byte) (model.getNum() & 0xFF);
			System.arraycopy(model.getData(), 0, wdata, 3, byteLength);
			int crc = CRCUtil.getCrc16(wdata, byteLength + 3);
			wdata[wdata.length - 2] = (byte) (crc & 0xFF);
			wdata[wdata.length - 1] = (byte) ((crc >> 0x08) & 0xFF);

			byteLength += 5;
			// The body is cut into 6-byte pieces, each led by a command byte from getCommand and
			// its byte offset. With 4 data bytes the body is 9 bytes: piece one is 0x46, 0 and six
			// bytes, piece two 0x83, 6 and three bytes, 13 bytes in all. Each piece then fills one
			// CAN frame in getCanSend.
			writeseg = byteLength / 6;
			if (byteLength % 6 != 0) {
				writeseg++;
			}
			// Two header bytes per piece, and pieces start at multiples of 8.
			length = byteLength + writeseg * 2;
			data = new byte[length];
			for (int i = 0; i < writeseg; i++) {
				int offset = i * 8;
				int left = wdata.length - i * 6;
				data[offset + 0] = getCommand(writeseg, i + 1, left);

				data[offset + 1] = (byte) (i * 6);
				System.arraycopy(wdata, i * 6, data, offset + 2,
						left >= 6 ? 6 : left);
			}
		} else if (type == ModbusModel.WRITE) {
			func = CAN_WRITE_FUNC;
			writeseg = byteLength / 6;
			if (byteLength % 6 != 0) {
				writeseg++;
			}
			length = byteLength + writeseg * 2;
			data = new byte[length];
			for (int i = 0; i < writeseg; i++) {
				int offset = i * 8;
				int left = byteLength - i * 6;
				data[offset + 0] = getCommand(writeseg, i + 1, left);
				// The offset byte is shifted by the model's start sub-index, so the write lands at
				// the sub-index where the matching read began.
				data[offset + 1] = (byte) (i * 6 + model.getStartSubIndex());
				System.arraycopy(model.getData(), i * 6, data, offset + 2,
						left >= 6 ? 6 : left);

			}
		} else if (type == ModbusModel.BUTTONSEND || type == ModbusModel.DEBUGSEND) {
			return getButtonSend(model);
		} else if (type == ModbusModel.FIRMWARE_READ || type == ModbusModel.FIRMWARE_WRITE) {
			return parseFirmwareCmdData(model);
		} else if (type == ModbusModel.READ || type == 3) {
			data = new byte[3];
			func = CAN_READ_FUNC;
			data[1] = (byte) (model.getLoadingSection() & 0xFF);
			data[2] = (byte) (model.getRowsCount() & 0xFF);

		} else if (type == ModbusModel.CAN_READ_EVENT_FUNC) {
			data = new byte[3];
			func = CAN_READ_FUNC;
			// 0x20 in the first byte is the only difference from a plain read.
			data[0] = 0x20;
			data[1] = (byte) (model.getLoadingSection() & 0xFF);
			data[2] = (byte) (model.getRowsCount() & 0xFF);
		} else if (type == ModbusModel.CAN_READ_PARAM_FUNC) {
			// Adds 5 to the stored count on each call, so a parameter-read model should pass
			// through here once. The 5 matches the address, count and CRC bytes that wrap a
			// parameter-write body: 10 data bytes ask for 15.
			int rqNum = model.getNum() + 5;
			model.setNum(rqNum);
			data = new byte[3];
			func = CAN_READ_FUNC;
			data[0] = (byte) 0xe0;
			data[2] = (byte) (rqNum & 0xFF);
		} else if (type == ModbusModel.CAN_BEFORE_READ_FUNC || type == ModbusModel.CAN_BEFORE_WRITE_FUNC) {
			// Payload: 0xc3, 0x01, then 1 for read or 2 for write, 0, the address little-endian
			// and the count little-endian.
			int reqnum = type == ModbusModel.CAN_BEFORE_READ_FUNC ? model.getNum() - 5 : model.getNum();
			func = CAN_WRITE_FUNC;
			data = new byte[8];
			data[0] = (byte) 0xc3;
			data[1] = 0x01;
			if (type == ModbusModel.CAN_BEFORE_READ_FUNC) {
				data[2] = 0x01;
			} else if (type == ModbusModel.CAN_BEFORE_WRITE_FUNC) {
				data[2] = 0x02;
			}

			data[3] = 0x00;
			data[4] = (byte) (model.getAddr() & 0xFF);
			data[5] = (byte) ((model.getAddr() >> 8) & 0xFF);
			data[6] = (byte) (reqnum & 0xFF);
			data[7] = (byte) ((reqnum >> 8) & 0xFF);
		} else if (type == ModbusModel.CAN_INTO_PARAM_FUNC || type == ModbusModel.CAN_EXIT_PARAM_FUNC) {
			// Both commands start with 0xc1 and keep byte 1 at 0; INTO then gets ff 00 and EXIT 00
			// ff.
			func = CAN_WRITE_FUNC;
			data = new byte[4];
			data[0] = (byte) 0xc1;
			if (type == ModbusModel.CAN_INTO_PARAM_FUNC) {
				data[2] = (byte) 0xff;
				data[3] = 0x00;
			} else if (type == ModbusModel.CAN_EXIT_PARAM_FUNC) {
				data[2] = 0x00;
				data[3] = (byte) 0xff;
			}
		} else if (type == ModbusModel.STAY_IN_BOOT_FUNC) {
			// The function is taken straight from the type, and the slave byte is not written on
			// this path.
			func = ModbusModel.STAY_IN_BOOT_FUNC;
			model.setFunc(func);
			return parseStayInBootData();
		}

		model.setFunc(func);
		model.setSlave(slave);
		return data;
	}

	/**
	 * Same 0xc1 lead byte as the mode commands, followed by 0, 0x55 and 0xaa.
	 */
	private byte[] parseStayInBootData() {
		byte[] bs = new byte[4];
		bs[0] = (byte)0xc1;
		bs[2] = 0x55;
		bs[3] = (byte)0xaa;
		return bs;
	}

	/**
	 * Firmware payloads are sent exactly as the model holds them.
	 */
	protected byte[] parseFirmwareCmdData(ModbusModel model) {
		return model.getData();
	}

	/**
	 * Sets both top bits, marking a piece as first and last at once, with the count in the low
	 * five bits: 4 gives 0xC4.
	 */
	protected byte getCommand(int num) {
		int ret = 3;
		ret = ret << 6 | num & 0x1f;
		return (byte) ret;
	}

	/**
	 * Rebuilds the register lookup that isUseful uses to attach replies to nodes, from the
	 * children of the first node, keyed by their index as text. The map is cleared only when there
	 * are children to put in its place.
	 */
	private void parseRegisters(List<DataNode> list) {
		DataNode dn = null;
		if (list != null) {
			dn = list.get(0);
			Map<String, DataNode> registerMap = TemplateController.getInstance().getRegisterMap();
			List<DataNode> subs = dn.getSub();
			if (subs != null && subs.size() > 0) {
				registerMap.clear();
				for (DataNode d : subs) {
					registerMap.put(d.getIndex() + "", d);
				}
			}
		}

	}

	/**
	 * Only the exact register list object, compared by identity, refreshes the register map. Each
	 * non-null node then has its commands rebuilt from scratch, and the record sheet's commands
	 * are retagged as event reads.
	 */
	@Override
	public void parseCommend(List<DataNode> list) {
		DataNode d = null;
		if (TemplateController.getInstance().getRegisters() == list) {
			parseRegisters(list);
		}
		for (int i = 0; i < list.size(); i++) {
			d = list.get(i);
			if(d==null) continue;
			d.getModbusCmds().clear();
			parseCmds(d);
			parseEventModel(d);
		}
	}

	/**
	 * Event reads differ from plain reads only in the first payload byte that parseCmdData writes.
	 */
	private void parseEventModel(DataNode d) {
		if (TemplateController.getInstance().getRecordSheet() == d) {
			List<ModbusModel> list = d.getModbusCmds();
			if (list != null && list.size() > 0) {
				for (ModbusModel m : list) {
					m.setType(ModbusModel.CAN_READ_EVENT_FUNC);
				}
			}
		}
	}

	/**
	 * Accepts frames with function 6, 3 or 9 whose bits 16-23 equal the object, the layout
	 * getReviceId expects. Payload byte 0 gives the row count in its low five bits and byte 1 the
	 * start sub-index; the rest becomes the data. The id's low byte is the address used to find
	 * the node in the register map. Length must be at least 2.
	 */
	@Override
	public ModbusModel isUseful(int id, byte[] datas, int length) {

		int func = (id >> 25) & 0x0f;
		if ((func == 0x06 || func == CAN_WRITE_ACK_FUNC || func == CAN_READ_RETURN_FUNC) && object == ((id >> 16) & 0xFF)) {
			byte[] retData = new byte[length - 2];
			System.arraycopy(datas, 2, retData, 0, length - 2);
			ModbusModel revice = new ModbusModel();
			revice.setDirect(1);
			revice.setTime(System.currentTimeMillis());
			revice.setAddr(id & 0xff);
			revice.setNum(length - 2);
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
		return null;
	}

	/**
	 * Walks the tree depth-first. A group's commands are also appended to its parent's list, so a
	 * group node needs a parent. The parent's list was cleared on its own visit, before its
	 * children are reached, so the appended commands stay.
	 */
	protected void parseCmds(DataNode d) {
		if(d==null){
			return;
		}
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
	 * Bad or null text gives -10, the same value parseCommands uses as its no-previous-row marker.
	 */
	private int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return -10;
		}
	}

	/**
	 * Groups the sorted rows into read commands. Rows with cycle 1 become parameter reads by byte
	 * address; others become plain reads by index and sub-index. A row starts a new command when
	 * its key or read/write flag changes or a size limit would be reached, and joins the open one
	 * otherwise. A row whose sub-index does not parse is skipped and makes the node read-only;
	 * otherwise the node is writable only if each row is RW.
	 */
	protected List<ModbusModel> parseCommands(DataNode d) {

		List<TemplateModel> list = new ArrayList<TemplateModel>();
		list.addAll(d.getAllRow());
		if (list != null) {
			Collections.sort(list, new TiCommandCompare());
		}

		List<ModbusModel> modbusCmdsList = new ArrayList<>();
		ModbusModel model = new ModbusModel();
		// The address the next row needs in order to continue a parameter read: the previous row's
		// address plus its length plus any gap bytes.
		int lastAddr = -10;
		int lastType = -1;
		int subIndex = -10;
		int lastSubIndex = 0;
		int lastIndex = -10;
		boolean canWrite = true;
		for (int i = 0; i < list.size(); i++) {
			try {
				TemplateModel temp = list.get(i);
				if (temp == null) {
					continue;
				}
				int rowLen = 0;
				int index = parseInt(temp.getIndex());
				int addr = parseInt(temp.getAddr());
				int cycle = parseInt(temp.getCycle());
				int canChannel = parseInt(temp.getCanChannel());
				int rwType = "RW".equalsIgnoreCase(temp.getReadType()) ? 1 : 0;
				DataTypeModel typeModel = DataTypeUtils.getDataType(temp.getType());
				subIndex = Integer.parseInt(temp.getSubIndex());

				canWrite &= rwType == 1;
				if (cycle == 1) {

					rowLen = typeModel.getLen();
					// Example with 2-byte rows at addresses 100 and 102, sub-indexes 0 and 1: the
					// first opens a command at 100 with 2 bytes and sets lastAddr to 102; the
					// second matches and grows it to 2 rows and 4 bytes. A total that would reach
					// 100 bytes starts a new command.
					if (addr != lastAddr || lastType != rwType || (model.getNum() + typeModel.getLen()) >= 100) {
						if (model.getAddr() >= 0 && model.getNum() > 0) {
							modbusCmdsList.add(model);
						}
						model = new ModbusModel();
						model.setType(ModbusModel.CAN_READ_PARAM_FUNC);
						model.setAddr(addr);
						model.setLoadingSection(subIndex);
						model.setRowsCount(1);
						model.setNum(typeModel.getLen());
						// A skipped sub-index still takes one byte and one row: going from
						// sub-index 2 to 5 adds 2 of each. lastSubIndex carries over from the
						// previous command, so a gap is counted across a command boundary too.
						if (lastSubIndex + 1 < subIndex) {
							int len = subIndex - lastSubIndex - 1;
							model.setRowsCount(model.getRowsCount() + len);
							model.setNum(model.getNum() + len);
							rowLen += len;
						}
					} else {
						model.setRowsCount(model.getRowsCount() + 1);
						model.setNum(model.getNum() + typeModel.getLen());

						if (lastSubIndex + 1 < subIndex) {
							int len = subIndex - lastSubIndex - 1;
							model.setRowsCount(model.getRowsCount() + len);
							model.setNum(model.getNum() + len);
							rowLen += len;
						}
					}
				} else {
					// Indexed reads stay together while the index and flag match and the row count
					// stays under 255; a TYPE_DATETIME3 row counts as 4 rows.
					if (index != lastIndex || lastType != rwType || (model.getRowsCount() + getDataTypeRows(typeModel)) >= 255) {
						if (model.getAddr() >= 0 && model.getNum() > 0) {
							modbusCmdsList.add(model);
						}
						model = new ModbusModel();
						model.setType(ModbusModel.READ);
						model.setAddr(index);
						model.setLoadingSection(subIndex);
						model.setStartSubIndex(subIndex);
						model.setRowsCount(getDataTypeRows(typeModel));
						model.setNum(typeModel.getLen());
						// A single row with CAN channel 1 marks the whole command for automatic
						// update.
						if (canChannel == 1) {
							model.setAutoUpdate(1);
						}
					} else {
						if (canChannel == 1) {
							model.setAutoUpdate(1);
						}
						model.setNum(model.getNum() + typeModel.getLen());
						model.setRowsCount(model.getRowsCount() + getDataTypeRows(typeModel));
						if (lastSubIndex + 1 < subIndex) {
							int len = subIndex - lastSubIndex - 1;
							model.setRowsCount(model.getRowsCount() + len);
							model.setNum(model.getNum() + len);
						}
					}
				}
				lastIndex = index;
				lastSubIndex = subIndex;

				model.setNode(d);
				lastAddr = addr + rowLen;
				lastType = rwType;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				canWrite = false;
			}
		}
		// Emits the command still open after the last row; the same check keeps a model with no
		// bytes or a negative address out.
		if (model.getAddr() >= 0 && model.getNum() > 0) {
			modbusCmdsList.add(model);
		}
		d.setCanWrite(canWrite);
		return modbusCmdsList;
	}

	/**
	 * Decodes a reply into the rows of the model's node and returns the node to refresh: the
	 * parent of the last decoded row's node, or that node when it has no parent, and null when
	 * nothing matched. Write and firmware requests decode nothing.
	 */
	@Override
	public DataNode freshReturnData(ModbusModel model, List<TemplateModel> list) {
		DataNode ret = null;
		int index = 0;
		int startAddr = model.getAddr();
		byte[] data = model.getRetData();
		// No source data on a read means no reply (writes get none). If configured, shown values are
		// blanked; for register children, the whole first register node is blanked.
		if (model.getSrcRetData() == null && model.getType() != ModbusModel.WRITE && 16 != model.getType() && model.getType() != ModbusModel.CAN_WRITE_PARAM_FUNC) {
			if (model.getNode() != null) {
				if (ConfigurationController.getInstance().getConfiguration().isClearRetval()) {
					if (model.getNode().getParent() == TemplateController.getInstance().getRegisters().get(0)) {
						for (TemplateModel t : TemplateController.getInstance().getRegisters().get(0).getAllRow()) {
							t.setRetVal("");
						}
					} else {
						for (TemplateModel t : model.getNode().getAllRow()) {
							t.setRetVal("");
						}
					}
				}
				return model.getNode();
			} else {
				return null;
			}
		}
		if (data != null && model.getNode() != null && model.getNode().getAllRow() != null && model.getNode().getAllRow().size() > 0) {
			if (model.getStartSubIndex() >= 0) {
				index = model.getStartSubIndex();
			}
			if (model.getType() == ModbusModel.FIRMWARE_READ) {
				return null;
			}else if(model.getType() == ModbusModel.FIRMWARE_WRITE){
				return model.getNode();
			}else if (model.getType() == ModbusModel.WRITE || 16 == model.getType()) {
				return model.getNode();
			}
			// Each step is one byte position; a matched row consumes its type length and index
			// rises once per step. For parameter reads a row at the current address matches
			// whatever its sub-index, and the address then moves on by its length: with start 100
			// and 2-byte rows at 100 and 102, bytes 0-1 fill the first and bytes 2-3 the second.
			for (int id = 0; id < data.length; id++) {

				for (int i = 0; i < list.size(); i++) {
					TemplateModel t = list.get(i);
					try {
						int subIndex = Integer.parseInt(t.getSubIndex());
						if (!StringUtils.isBlank(t.getAddr()) && t.getAddr().equals(startAddr + "")
								&& (index == subIndex || model.getType() == ModbusModel.CAN_READ_PARAM_FUNC)) {
							DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
							byte[] retData = new byte[typeModel.getLen()];
							System.arraycopy(data, id, retData, 0, typeModel.getLen());
							id += retData.length - 1;
							String str = DataTypeUtils.getTypeDatas(typeModel, retData);
							t.setRetVal(str);
							t.setCurrentValue(str);
							t.setTime(model.getTime());
							if (model.getType() == ModbusModel.CAN_READ_PARAM_FUNC) {
								startAddr += typeModel.getLen();
							}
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
		return model.getNode();
	}

	/**
	 * Acts only when the first row is a FirmwareModel. Reads nine big-endian 16-bit words from the
	 * return data starting at byte 3, so it needs at least 21 bytes, and stores them by position:
	 * protocol, device type, device number, chip type, soft version, boot version, run state, run
	 * mode, current segment.
	 */
	public DataNode updataFirmWareInfo(ModbusModel model, List<TemplateModel> list){
		if(list==null||list.size()<=0)return model.getNode();
		TemplateModel tmodel = list.get(0);
		if(!(tmodel instanceof FirmwareModel)){
			return model.getNode();
		}

		int[] userReadData = new int[9];
		byte[] data = model.getRetData();
		for (int i = 0; i < 9; i++) {
			userReadData[i] = ((data[3 + i * 2] & 0xFF) << 8) | (data[4 + i * 2] & 0xFF);

		}
		FirmwareModel firmwareModel = (FirmwareModel) tmodel;
		int bootVersion = userReadData[5];
		int ProgramVersion = userReadData[4];
		int currentSegmentNo = userReadData[8];
		int runModel = userReadData[7];
		int runState = userReadData[6];
		int ecutype = userReadData[3];
		int canNum = 0xFE;
		int net = userReadData[1];
		int ecu = userReadData[2];
		int protocol = userReadData[0];
		firmwareModel.setBootVersion(bootVersion);
		firmwareModel.setSoftVersion(ProgramVersion);
		firmwareModel.setCurrentSegmentNo(currentSegmentNo);
		firmwareModel.setDeviceType(net);
		firmwareModel.setDeviceNo(ecu);
		firmwareModel.setRunState(runState);
		firmwareModel.setRunMode(runModel);
		firmwareModel.setProtocol(protocol);
		firmwareModel.setChipType(ecutype);
		return model.getNode();
	}

	/**
	 * Simpler decode of raw data: sub-index counting starts at 0 and only rows matching both
	 * address and sub-index are filled. Returns the node of the last matched row itself, not its
	 * parent, or null.
	 */
	@Override
	public DataNode freshReturnData(int startAddr, byte[] data, List<TemplateModel> list) {
		DataNode ret = null;
		int index = 0;
		for (int id = 0; id < data.length; id++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (!StringUtils.isBlank(t.getAddr()) && t.getAddr().equals(startAddr + "") && index == subIndex) {
						DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
						byte[] retData = new byte[typeModel.getLen()];
						System.arraycopy(data, id, retData, 0, typeModel.getLen());
						id += retData.length - 1;
						String str = DataTypeUtils.getTypeDatas(typeModel, retData);
						t.setRetVal(str);
						ret = t.getNode();
						break;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// As in the model form, the sub-index advances once per decoded field or unmatched byte.
			index++;
		}
		return ret;
	}

	/**
	 * Turns the node's read commands, in order, into writes carrying the rows' write values. Rows
	 * are taken in sorted order across all commands through the shared cursor last, so the
	 * commands must cover the rows in that order. A before-read command becomes a before-write
	 * with the same address and count. A sub-index that does not parse ends the build and returns
	 * what was made so far.
	 */
	public List<ModbusModel> getNodeWriteData(DataNode node) {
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
				if (cmd.getType() == ModbusModel.CAN_BEFORE_READ_FUNC) {
					model.setAddr(cmd.getAddr());
					model.setType(ModbusModel.CAN_BEFORE_WRITE_FUNC);
					model.setNum(cmd.getNum());
					nodeModels.add(model);

				} else {
					int num = cmd.getNum();
					byte data[] = new byte[num];
					int dataindex = 0;
					int index = -1;
					for (; last < list.size() && dataindex < num; last++) {
						TemplateModel t = list.get(last);
						// A sub-index left out inside the group keeps its reserved byte (00), as parseCommands counts it.
						dataindex += index < 0 ? 0 : Math.max(Integer.parseInt(t.getSubIndex()) - index - 1, 0);
						index = Integer.parseInt(t.getSubIndex());
						DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
						byte[] writeData = DataTypeUtils.getTypeData(t.getWriteData(), typeModel);
						int len = writeData.length;
						System.arraycopy(writeData, 0, data, dataindex, len);
						dataindex += len;
					}
					model.setAddr(cmd.getAddr());
					model.setStartSubIndex(cmd.getStartSubIndex());
					model.setData(data);
					model.setNum(num);
					model.setType(ModbusModel.WRITE);
					// A parameter read becomes a parameter write, which parseCmdData wraps with
					// address, count and CRC.
					if (cmd.getType() == ModbusModel.CAN_READ_PARAM_FUNC) {
						model.setType(ModbusModel.CAN_WRITE_PARAM_FUNC);
					}
					model.setNode(node);
					nodeModels.add(model);
				}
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

	/**
	 * Packs each row's integer write value into one command at the first row's address: U16 and
	 * S16 rows give two bytes, low first, others one. The bytes pass as signed decimal text, so
	 * 300 as U16 becomes "44" and "1", and 200 as one byte becomes "-56", which the helper turns
	 * back into 0xC8. An empty list gives an empty result and null gives null.
	 */
	@Override
	public List<ModbusModel> getModbusCmd(List<TemplateModel> teModels) {

		List<ModbusModel> list = new ArrayList<ModbusModel>();
		List<String> tempList = new ArrayList<String>();
		TemplateModel teModel = null;
		if (teModels == null) {
			return null;
		}
		for (int n = 0; n < teModels.size(); n++) {
			teModel = teModels.get(n);
			int writedData = Integer.parseInt(teModel.getWriteData());
			if (converType(teModel.getType())) {
				tempList.add(new StringBuilder().append((byte) (writedData & 0xff)).toString());
				tempList.add(new StringBuilder().append((byte) ((writedData >> 8) & 0xff)).toString());
			} else {
				tempList.add(new StringBuilder().append((byte) (writedData & 0xff)).toString());
			}
			// Only one command is produced, after the last row, holding every row's bytes from the
			// first row's address on.
			if (n == teModels.size() - 1) {
				list.add(getModbusCmd(teModels.get(0).getAddr(), tempList.toArray(new String[tempList.size()]), tempList.size()));
			}
		}
		return list;
	}

	/**
	 * Entries that do not parse become 0; the address must be an integer or this throws. The count
	 * comes from addrSize, not from the array.
	 */
	protected ModbusModel getModbusCmd(String addr, String[] datas, int addrSize) {

		ModbusModel model = new ModbusModel();

		int length = datas.length;
		model.setNum(addrSize);
		byte[] data = new byte[length];
		for (int k = 0; k < length; k++) {
			int nums = 0;
			try {
				nums = Integer.parseInt(datas[k], 10);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			data[k] = (byte) (nums & 0xff);
		}
		model.setData(data);
		int addrs = Integer.parseInt(addr);
		model.setAddr(addrs);
		return model;
	}

	private boolean converType(String type) {
		if (type == null) {
			return false;
		} else if ("U16".equalsIgnoreCase(type) || "S16".equalsIgnoreCase(type)) {
			return true;
		}
		return false;
	}

	/**
	 * Compares two 4-byte id images, taking byte 3 shifted right once as the function. They match
	 * when a 2 meets a 3 or a 5 meets a 6, byte 2 is equal, and bytes 0 and 1 appear swapped.
	 */
	@Override
	public boolean isReadData(byte[] model, byte[] data) {
		boolean ret = false;
		if (model == null || data == null) {
			return ret;
		}
		byte func = (byte) ((data[3] >> 1) & 0xFF);
		byte index = (byte) (data[2] & 0xFF);
		byte object = (byte) (data[1] & 0xFF);
		byte source = (byte) (data[0] & 0xFF);
		if (((model[3] >> 1 == CAN_WRITE_FUNC && func == CAN_WRITE_ACK_FUNC) || (model[3] >> 1 == 5 && func == 6)) && model[2] == index
				&& model[1] == source && model[0] == object) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns the first getReadLength bytes, or null when that length is not positive or is larger
	 * than the buffer.
	 */
	@Override
	public byte[] getFrameData(int pos, byte[] data) {
		byte[] ret = null;
		int length = getReadLength(pos, data);
		if (length > 0 && length <= data.length) {
			ret = new byte[length];
			System.arraycopy(data, 0, ret, 0, length);
		}
		return ret;
	}

	/**
	 * Sets both the slave byte and the object used in ids and in isUseful's filter.
	 */
	@Override
	public void setSlave(int slave) {
		this.slave = slave;
		object = slave;
	}

	@Override
	public void setTimeOut(int timeout) {
		this.timeOut = timeout;
	}

	/**
	 * Like the one-argument form but with no before-read case. Values are gathered in a 10000-byte
	 * scratch buffer and trimmed to the bytes actually filled, while the count stays the read
	 * command's. Plain writes get sync mode 1 and parameter writes 0, and each command carries
	 * delaytime as its next time.
	 */
	@Override
	public List<ModbusModel> getNodeWriteData(DataNode node, int delaytime) {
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
				byte dataTemp[] = new byte[10000];
				int dataindex = 0;
				int index = -1;
				for (; last < list.size() && dataindex < num; last++) {
					TemplateModel t = list.get(last);
					dataindex += index < 0 ? 0 : Math.max(Integer.parseInt(t.getSubIndex()) - index - 1, 0);
					index = Integer.parseInt(t.getSubIndex());
					DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
					byte[] writeData = DataTypeUtils.getTypeData(t.getWriteData(), typeModel);
					int len = writeData.length;
					System.arraycopy(writeData, 0, dataTemp, dataindex, len);
					dataindex += len;
				}
				byte data[] = new byte[dataindex];
				System.arraycopy(dataTemp, 0, data, 0, dataindex);
				model.setAddr(cmd.getAddr());
				model.setStartSubIndex(cmd.getStartSubIndex());
				model.setData(data);
				model.setNum(num);
				model.setType(ModbusModel.WRITE);
				model.setSyncMode(0x01);
				if (cmd.getType() == ModbusModel.CAN_READ_PARAM_FUNC) {
					model.setSyncMode(0x00);
					model.setType(ModbusModel.CAN_WRITE_PARAM_FUNC);
				}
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
	 * Decodes one row only: walks the reply like the list form, skipping other matched rows by
	 * their type length, and returns the text for the given row, compared by identity, or null if
	 * it is not reached or nothing was received. Rows come from the model's node, or from all rows
	 * when it has none.
	 */
	@Override
	public String freshReturnData(ModbusModel model, TemplateModel templateModel) {
		List<TemplateModel> list = null;
		String ret = null;
		int index = 0;
		int startAddr = model.getAddr();
		byte[] data = model.getRetData();

		list = model.getNode() != null ? model.getNode().getAllRow() : TemplateController.getInstance().getAllrows();

		if (list == null || model.getSrcRetData() == null || data == null) {
			return ret;
		}
		if (model.getStartSubIndex() >= 0) {
			index = model.getStartSubIndex();
		}

		for (int id = 0; id < data.length; id++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (!StringUtils.isBlank(t.getAddr()) && t.getAddr().equals(startAddr + "") && index == subIndex) {
						DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
						if (t != templateModel) {
							id += typeModel.getLen() - 1;
							break;
						} else {
							byte[] retData = new byte[typeModel.getLen()];
							System.arraycopy(data, id, retData, 0, typeModel.getLen());
							return DataTypeUtils.getTypeDatas(typeModel, retData);
						}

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
	 * Bit 7 of the first payload byte marks the last piece, as getCommand sets it on outgoing
	 * pieces; only read-return frames count.
	 */
	public boolean isLastData(int id, byte[] data) {
		if (data == null || data.length < 2) {
			return false;
		}
		int lastFlag = (data[0] >> 7) & 0x01;
		int func = (id >> 25) & 0x0F;
		if (lastFlag == 1 && func == CAN_READ_RETURN_FUNC) {
			return true;
		}
		return false;
	}

	public int getSlave() {
		return slave;
	}

	/**
	 * When a read-return frame has bit 5 of its first byte set, builds its confirmation frame:
	 * function 0x0a, the same network bit, the two node bytes swapped back and the same index,
	 * echoing the received payload. Other frames give null.
	 */
	@Override
	public VCI_CAN_OBJ.ByReference getConfirmRetData(VCI_CAN_OBJ.ByReference rev) {
		VCI_CAN_OBJ.ByReference conRetData = null;
		if (rev == null) {
			return null;
		}
		if ((rev.ID >> 25 & 0x0F) != CAN_READ_RETURN_FUNC) {
			return null;
		}
		if ((rev.Data[0] >> 5 & 0x01) == 1) {
			conRetData = new VCI_CAN_OBJ.ByReference();
		} else {
			return null;
		}

		int id = rev.ID & 0xFF;
		byte[] retData = new byte[rev.DataLen];
		id = CAN_READ_CONFIRM_FUNC;
		id = id << 1 | rev.ID >> 24 & 0x01;
		// Bits 8-15 of the received id move to 16-23, and bits 16-23 to 8-15.
		id = id << 8 | rev.ID >> 8 & 0xFF;
		id = id << 8 | rev.ID >> 16 & 0xFF;
		id = id << 8 | rev.ID & 0xFF;
		System.arraycopy(rev.Data, 0, retData, 0, rev.DataLen);
		conRetData.Data = retData;
		conRetData.ID = id;
		conRetData.DataLen = rev.DataLen;

		return conRetData;
	}

	/**
	 * Writes use the same mode entry as reads.
	 */
	@Override
	public boolean beforeWrite() {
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
	 * Piece command byte: 0x40 on the first piece, 0x80 on the last, and the low bits hold the
	 * data bytes in the piece, at most 6. A lone 4-byte piece gives 0xC4; a middle piece with 10
	 * bytes left gives 0x06.
	 */
	protected byte getCommand(int totalSegment, int currentSegment, int left) {
		int ret = 0;
		if (currentSegment == 1) {
			ret |= 0x40;
		}
		if (currentSegment == totalSegment) {
			ret |= 0x80;
		}
		if (left <= 6) {
			ret |= left & 0x1f;
		} else {
			ret |= 6;
		}
		return (byte) ret;
	}
	/**
	 * Plain read of one byte at index 0x0c, sub-index 0; parseCmdData makes it the payload 0, 0, 1
	 * and getsendId uses 0x0c as the index. The handshakes take its first data byte as the device
	 * status.
	 */
	private ModbusModel getreadStatusModel() {
		ModbusModel readStatus = new ModbusModel();
		readStatus.setType(ModbusModel.READ);
		readStatus.setAddr(0x0c);
		readStatus.setLoadingSection(0);
		readStatus.setRowsCount(0x01);
		readStatus.setNum(1);
		return readStatus;
	}

	/**
	 * Sends the mode-entry command, then reads the status and waits 500 ms, for at most three
	 * tries, returning true once the status is 1.
	 */
	@Override
	public boolean beforeRead() {
		int reSendTimes = 3;
		boolean retBool = false;
		int i = 0;
		ModbusModel intoParam = new ModbusModel();
		intoParam.setType(ModbusModel.CAN_INTO_PARAM_FUNC);
		ModbusModel readStatus = getreadStatusModel();
		// enter parameter mode and retry until the status register reports 1
		do {
			ModbusDeviceController.getInstance().syncSend(intoParam, 3);
			ModbusModel retModel = ModbusDeviceController.getInstance().syncSend(readStatus, 3);
			delay(500);
			int retVal = -1;
			if (retModel != null && retModel.getData() != null && retModel.getData().length >= 1) {
				retVal = retModel.getData()[0];
			}
			if (1 == retVal) {
				retBool = true;
			}
		} while (++i < reSendTimes && !retBool);
		return retBool;

	}

	private void delay(int time) {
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

	/**
	 * Sends the exit command once without reading the status; returns true when a protocol is set
	 * and the send did not throw.
	 */
	@Override
	public boolean afterRead() {
		boolean retBool = false;
		Protocol protocol = ModbusDeviceController.getInstance().getProtocol();

		ModbusModel exitParam = new ModbusModel();
		exitParam.setType(ModbusModel.CAN_EXIT_PARAM_FUNC);

		if(protocol != null){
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

	/**
	 * True once the current count reaches the requested one, and never for a null or empty buffer.
	 */
	@Override
	public boolean isReadEnd(int request, int current, byte[] buffer) {

		boolean ret = false;
		if (buffer == null || buffer.length < 1) {
			return ret;
		}
		if (current >= request) {
			return true;
		}
		return ret;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * A TYPE_DATETIME3 value spans 4 sub-index rows and any other type one; parseCommands uses
	 * this for indexed row counts.
	 */
	public int getDataTypeRows(DataTypeModel dTypeModel) {
		if (dTypeModel.getType() == DataTypeModel.TYPE_DATETIME3) {
			return 4;
		}

		return 1;
	}

	/**
	 * Bit 6 of the first byte, set by getCommand on a first piece, means byte 1 holds the start
	 * offset; other pieces give -1.
	 */
	@Override
	public int getStartSubIndex(byte[] datas) {
		if ((datas[0] >> 6 & 0x01) == 1) {
			return datas[1];
		}
		return -1;
	}

}
