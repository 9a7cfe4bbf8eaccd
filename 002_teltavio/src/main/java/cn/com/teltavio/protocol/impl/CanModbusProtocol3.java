/*
 * Variant of the CAN firmware-upgrade protocol whose target addressing comes from the
 * configuration fetched at construction, while the slave setting is ignored. getsendId rewrites
 * the inherited deviceType and object fields on every call before packing them into the
 * identifier. isUseful turns each incoming 0xE6 frame into a read model aimed at the parent node.
 * freshReturnData decodes such an 8-byte reply into a FirmwareModel kept in TemplateController's
 * firmware list and map, one per address.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.model.ConfigModel;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.FirmwareModel;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.TemplateLoad;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.TemplateController;

import java.util.List;

public class CanModbusProtocol3 extends CanZhongHengProtocol {
	public static final int SIX = 6;
	/**
	 * Fetched from the ConfigurationController singleton in the constructor; getsendId reads its
	 * firmware device type and number on each call.
	 */
	private ConfigModel configModel;
	public CanModbusProtocol3 () {
		setSlave(0);
		setTimeOut(2000);
		configModel = ConfigurationController.getInstance().getConfiguration();
	}
	
	/**
	 * Does nothing, so the constructor's setSlave(0) and any later call leave the slave state
	 * unchanged.
	 */
	@Override
	public void setSlave(int slave) {
	}
	
	/**
	 * Builds the same payloads as CanModbusProtocol; 0xE2 chunks land at byte 2 of each 8-byte
	 * slot, the position CanModbusProtocol reaches with offset+8-6.
	 */
	@Override
	protected byte[] parseFirmwareCmdData(ModbusModel model) {
		byte[] retData = new byte[8];
		if (model == null) return null;
		byte func = 0x05;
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
				retData[offset] = (byte) (index & 0xff);
				// The chunk header puts the low 8 bits of the data offset in byte 0; bits 8–11 of
				// the offset and the chunk length, at most 6, share byte 1.
				retData[offset+1] = (byte) ((index >> 8) & 0x0f |	(left << 4) & 0xf0);
				System.arraycopy(data, i * 6, retData, offset+2, left);
			}
		} else if (model.getCmdType() == 0xe4) {
			retData[0] = (byte) (model.getFinishMark() & 0xff);
			retData[1] = (byte) (model.getCRC() & 0xff);
			retData[2] = (byte) ((model.getCRC() >> 8) & 0xff);
		} 
		model.setFunc(func);
		return retData;
	}
	
	/**
	 * A negative configured device type or number becomes 0xff. Because deviceType and object are
	 * inherited fields, the values chosen here stay in them after the call.
	 */
	@Override
	public int getsendId(ModbusModel model) {
		int type = model.getType();
		if (configModel.getDeviceTypeFirm() >= 0) {
			deviceType = configModel.getDeviceTypeFirm();
		} else {
			deviceType = 0xff;
		}
		if (configModel.getDeviceNOFirm()>= 0) {
			object = (byte) (configModel.getDeviceNOFirm() & 0xff);
		} else {
			object = (byte) 0xff;
		}
		// Boot-stay requests put 0x4F0 above deviceType and object, so deviceType 0x02 and object
		// 0x03 give 0x04F00203.
		if (type == ModbusModel.STAY_IN_BOOT_FUNC) {
			int id = 0x4F0;// 接收CAN功能函数码
			id = (id << 8) | (deviceType & 0xff);
			id = (id << 8) | (object & 0xff);
			return id;
		} else {
			// The 0xE6 query, and 0xE0 with loading section 4, 5 or 6, go out with both address
			// bytes set to 0xff regardless of the configuration.
			if ((model.getCmdType() == 0xe6) || (model.getCmdType() == 0xE0 && (model.getLoadingSection() == 4 || model.getLoadingSection() == 5 || model.getLoadingSection() == 6))) {
				System.out.println("commandType:" + model.getLoadingSection() + " , CmdType:" + model.getCmdType());
				deviceType = 0xff;
				object = (byte) 0xff;
			}
			int cmdType = model.getCmdType();
			// 0xE0 requests whose model id is 5 or 6 are also sent with both address bytes set to
			// 0xff.
			if (cmdType == 0xE0 && (model.getId() == 0x06 || model.getId() == 0x05)) {
				object = (byte) 0xff;
				deviceType = 0xff;
			}
			// Uses the same 0x09, cmdType, deviceType, object layout as CanModbusProtocol, so the
			// query becomes 0x09E6FFFF.
			int id = 0x01;
			id = (id << 3) | 0x01;
			id = (id << 8) | (cmdType & 0xff);
			id = (id << 8) | (deviceType & 0xff);
			id = (id << 8) | (object & 0xff);
			return id;
		}
	}
	
	
	/**
	 * Always returns 0, whatever the identifier.
	 */
	@Override
	public int getReviceId(int id) {
		return 0;
	}
	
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
		// Unlike CanModbusProtocol, the reply also carries the request's cmdType.
		revice.setCmdType(model.getCmdType());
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
	
	@Override
	public boolean isReadEnd(int request, int current, byte[] buffer) {
		if (request == current) return true;
		return false;
	}
	
	@Override
	public int getReadLength(int pos, byte[] buf) {
		if (((pos >> 16) & 0xff) == 0xE6) {
			return 8;
		}
		return super.getReadLength(pos, buf);
	}
	
	/**
	 * Only frames whose identifier bits 16–23 are 0xE6 are accepted; anything else returns null.
	 */
	@Override
	public ModbusModel isUseful(int id, byte[] datas, int length) {
		int func = ((id >> 16) & 0xff);
		if ((func & 0xff) == 0xE6) {
			System.out.println("id " + Integer.toHexString(id));
			byte[] retData = new byte[length - 2];
			ModbusModel revice = new ModbusModel();
			revice.setDirect(1);
			revice.setTime(System.currentTimeMillis());
			// Addr is the identifier's low byte, the object byte in the send layout, which
			// freshReturnData uses as the firmware map key. Num is length minus 2, startSubIndex
			// is byte 1, and rowsCount is the low 5 bits of byte 0.
			revice.setAddr(id & 0xff);
			revice.setNum(length - 2);
			revice.setStartSubIndex(datas[1]);
			revice.setId(id);
			revice.setRowsCount(datas[0] & 0x1f);
			revice.setData(datas);
			revice.setSrcRetData(datas);
			// retData is a copy of the first length bytes, padded with zeros if length exceeds the
			// array.
			revice.setRetData(java.util.Arrays.copyOf(datas, length));
			revice.setType(ModbusModel.READ);
			revice.setNode(TemplateLoad.PARENT_NODE);
			return revice;
		}
		return null;  
	}
	
	@Override
	public DataNode freshReturnData(ModbusModel model, List<TemplateModel> list) {
		// Replies need at least 8 bytes of retData because bytes 0 to 7 are decoded below; shorter
		// or missing data returns null.
		if (model == null || model.getRetData() == null || model.getRetData().length < 8) {
				return null;
		}
		FirmwareModel firmwareModel = null;
		byte[] data = model.getRetData();
		if (model.getNode() == TemplateLoad.PARENT_NODE) {
			// The first reply from an address creates a DataNode and a FirmwareModel and registers
			// them in both the firmware list and the map, keyed by the address as a string. Later
			// replies from that address update the same FirmwareModel.
			DataNode dn = TemplateController.getInstance().getFirmwareMap().get(model.getAddr() + "");
			if (dn == null) {
				dn = new DataNode();
				firmwareModel = new FirmwareModel();
				firmwareModel.setAddr(model.getAddr() + "");
				dn.setModel(firmwareModel);
				dn.getAllRow().add(firmwareModel);
				dn.setParent(TemplateLoad.PARENT_NODE);
				TemplateController.getInstance().getFirmwareList().add(firmwareModel);
				TemplateController.getInstance().getFirmwareMap().put(model.getAddr() + "", dn);
			} else {
				firmwareModel = (FirmwareModel) dn.getModel();
			}
			// The model is re-pointed at the firmware node, which is what the method returns.
			model.setNode(dn);
			// Versions are little-endian 16-bit values, so bytes 4–5 of 0x03 and 0x01 give boot
			// version 0x0103 = 259.
			int bootVersion = ((data[5] & 0xff) << 8) | (data[4] & 0xff);
			int ProgramVersion = ((data[7] & 0xff) << 8) | (data[6] & 0xff);
			int currentSegmentNo = (data[0] & 0xff);// 第几段数据
			System.out.println("currentSegmentNo = " + currentSegmentNo);
			int runModel = data[2] & 0xff;//运行状态
			int runState = data[3] & 0xff;//升级标识
			
			 // Device type and number come from bits 8–15 and 0–7 of the reply identifier, the
			 // same positions getsendId uses for deviceType and object.
			 int net = (model.getId() >> 8) & 0xff; 
			 int ecu = (model.getId()) & 0xff;
			 
			firmwareModel.setBootVersion(bootVersion);
			firmwareModel.setSoftVersion(ProgramVersion);
			firmwareModel.setDeviceType(net);
			firmwareModel.setDeviceNo(ecu);
			firmwareModel.setRunState(runState);
			
			System.out.println("runState = " + runState);
			System.out.println("runModel = " + runModel);
			firmwareModel.setRunMode(runModel);
			return model.getNode();
		} else {
			return model.getNode();
		}
	}
}
