/*
 * Firmware-upgrade commands over CAN: a ModbusModel request becomes a payload of 8-byte frames
 * chosen by command type, the command type is packed with the inherited deviceType and object
 * fields into the CAN identifier, and each raw reply is wrapped in a new model.
 * parseFirmwareCmdData also sets the request's func, 0x04 for the 0xE6 query and 0x05 otherwise,
 * and SplitData uses that func to decide whether the reply counts as read data.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.model.ModbusModel;

public class CanModbusProtocol extends CanZhongHengProtocol {
	public static final int SIX = 6;
	public CanModbusProtocol () {
		setSlave(0);
		setTimeOut(2000);
	}
	
	/**
	 * Other command types fall through with an all-zero 8-byte payload and func 0x05; a null model
	 * returns null without setting any func.
	 */
	@Override
	protected byte[] parseFirmwareCmdData(ModbusModel model) {
		byte[] retData = new byte[8];
		if (model == null) return null;
		byte func = 0x05;
		// 0xE0: byte 0 is 1, byte 1 the command type, bytes 3–4 the section number low byte first;
		// a negative section number leaves bytes 3–4 at zero.
		if (model.getCmdType() == 0xE0) {
			int sectionNum = model.getNum();// 第几段数据
			int commandType = model.getLoadingSection();// 指令类型
			if (sectionNum >= 0) {
				retData[3] = (byte) (sectionNum & 0xff);
				retData[4] = (byte) ((sectionNum >> 8) & 0xff);
			}
			retData[0] = 0x01;
			retData[1] = (byte) (commandType & 0xff);
		} else if (model.getCmdType() == 0xe6) {
			func = 0x04;
		} else if (model.getCmdType() == 0xe1) {
			// 0xE1 packs a 32-bit start address, a 16-bit length and a 16-bit CRC, each low byte
			// first, filling all eight bytes.
			int startAddress = model.getAddr();// 开始地址
			int len = model.getNum();// 长度
			int CRC = model.getCRC();// CRC
			retData[0] = (byte) (startAddress & 0xff);
			retData[1] = (byte) (startAddress >> 8 & 0xff);
			retData[2] = (byte) (startAddress >> 16 & 0xff);
			retData[3] = (byte) (startAddress >> 24 & 0xff);
			retData[4] = (byte) (len & 0xff);
			retData[5] = (byte) ((len >> 8) & 0xff);
			retData[6] = (byte) (CRC & 0xff);
			retData[7] = (byte) ((CRC >> 8) & 0xff);
		} else if (model.getCmdType() == 0xe2) {
			byte[] data = model.getData();
			int length = 0;
			if (data == null) return null;
			length = data.length;
			int cycTimes = 0;
			// Rounds up to whole 6-byte chunks, each sent in its own 8-byte slot: 14 data bytes
			// give 3 slots and a 24-byte array.
			cycTimes = length / SIX;
			if ((length % SIX) > 0) {
				cycTimes++;
			}
			retData = new byte [8 * cycTimes];
			int offset = 0;
			for (int i = 0; i < cycTimes; i++) {
				offset = (i * 8);
				int left = (length - (i * SIX));
				if (left >= SIX) {
					left = SIX;
				}
				int index = 0;
				index = (i * 6);
				// Byte 0 holds the low 8 bits of the chunk's data offset; byte 1 holds bits 8–11
				// of the offset in its low nibble and the chunk length in its high nibble. For the
				// third chunk of 14 bytes, offset 12 and length 2 give 0x0C and 0x20.
				retData[offset] = (byte) (index & 0xff);
				retData[offset+1] = (byte) ((index >> 8) & 0x0f |	(left << 4) & 0xf0);
				// Data starts at byte 2 of the slot, and a short last chunk leaves the remaining
				// bytes zero.
				System.arraycopy(data, i * 6, retData, offset+8-6, left);
			}
		} else if (model.getCmdType() == 0xe4) {
			// 0xE4 sends the finish mark, then the CRC low byte first.
			retData[0] = (byte) (model.getFinishMark() & 0xff);
			retData[1] = (byte) (model.getCRC() & 0xff);
			retData[2] = (byte) ((model.getCRC() >> 8) & 0xff);
		} 
		model.setFunc(func);
		return retData;
	}
	
	/**
	 * The identifier puts 0x09 in the top bits, then cmdType, deviceType and object at one byte
	 * each, so cmdType 0xE1 with deviceType 0x02 and object 0x03 gives 0x09E10203. The boot-stay
	 * type replaces the top with 0x4F0, giving 0x04F00203.
	 */
	@Override
	public int getsendId(ModbusModel model) {
		int cmdType = model.getCmdType();
		int type = model.getType();
		int id = 0x01;
		id = (id << 3) | 0x01;
		id = (id << 8) | (cmdType & 0xff);
		id = (id << 8) | (deviceType & 0xff);
		id = (id << 8) | (object & 0xff);
		if (type == ModbusModel.STAY_IN_BOOT_FUNC) {
			id = 0x4F0;
			id = (id << 8) | (deviceType & 0xff);
			id = (id << 8) | (object & 0xff);
			return id;
		}
		return id;
	}
	
	/**
	 * Returns 0 for the 0x4F0 boot identifier and for anything whose bits 16–23 are not 0xE6. An
	 * 0xE6 reply keeps its low 24 bits, so 0x09E60203 maps to 0xE60203.
	 */
	@Override
	public int getReviceId(int id) {
		int funcCode = ((id >> 16) & 0xffff);
		if (funcCode == 0x4F0) {
			return 0;
		}
		if (((id >> 16) & 0xff) == 0xE6) {
			int reciveId = 0;
			reciveId |= (id & 0xffffff);
			return reciveId;
		}
		return 0;
	}
	
	/**
	 * retData is filled only for func 0x04 replies, so a caller reading retData sees null for
	 * other commands, while srcRetData always carries the raw bytes.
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
		byte[] data = null;
		if (ret != null && func == 0x04) 
			data = ret;
		revice.setRetData(data);
		revice.setSrcRetData(ret);
		return revice;
	}
	
	@Override
	public int arrayCopy(byte[] srcBuffer, byte[] desBuffer, int desPos, int length) {
		System.arraycopy(srcBuffer, 0, desBuffer, desPos, length);
		return length;
	}
	
	/**
	 * Finishes only when the received count equals the requested count exactly; buffer is not
	 * inspected.
	 */
	@Override
	public boolean isReadEnd(int request, int current, byte[] buffer) {
		if (request == current) return true;
		return false;
	}
	
	/**
	 * An argument whose bits 16–23 are 0xE6, the query command byte in the identifier layout,
	 * always expects one 8-byte frame; other values defer to the parent class.
	 */
	@Override
	public int getReadLength(int pos, byte[] buf) {
		if (((pos >> 16) & 0xff) == 0xE6) {
			return 8;
		}
		return super.getReadLength(pos, buf);
	}
}
