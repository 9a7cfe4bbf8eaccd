/*
 * Encodes command templates as byte payloads and CAN frames for a device bus, and writes decoded
 * reply values back into template rows. parseCommend walks the template tree and groups rows into
 * read commands. getSend and getCanSend encode one command through parseCmdData, run a status
 * handshake for block transfers, and derive the frame id from function, device-type bit, source,
 * target and module address. Replies come in through isUseful or SplitData, and the
 * freshReturnData overloads match their bytes to rows by address and sub-index. The source, object
 * and slave fields are shared across calls, and setSlave changes the default target. Reads and
 * writes are meant to be wrapped by beforeRead and afterRead, which enter and leave parameter mode
 * over ModbusDeviceController.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.common.Cache;
import cn.com.teltavio.core.driver.impl.VCI_CAN_OBJ;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DataTypeModel;
import cn.com.teltavio.core.model.Device;
import cn.com.teltavio.core.model.FirmwareModel;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.ExportServiceController;
import cn.com.teltavio.core.service.impl.ModbusDeviceController;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.CRCUtil;
import cn.com.teltavio.core.util.DataTypeUtils;
import cn.com.teltavio.core.util.DeviceTypeUtils;
import cn.com.teltavio.core.util.SerializationUtils;
import cn.com.teltavio.core.util.StringUtils;
import cn.com.teltavio.core.util.TiCommandCompare;
import cn.com.teltavio.protocol.Protocol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instance state carries from call to call: object is the default target of every id, and timeOut
 * and slave are changed only through their setters.
 */
public class CanOd_MDProtocol extends ProtocolAbstract {
	SimpleDateFormat fullDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Returned by getTimeOut and replaced by setTimeOut.
	 */
	private int timeOut = 2000;
	/**
	 * Set together with object by setSlave; parseCmdData copies its low byte into each command's
	 * slave.
	 */
	private int slave = 0;
	protected  int source = 0x64;							//源地址，根据上位机地址来设置，PC 0x64

	/**
	 * getsendId uses this target when a model's object is -1, and freshReturnData compares bits 16
	 * to 23 of a reply id against it to tell this device from others.
	 */
	protected int object = 0x0;				//目标地址，根据目标设备地址来设置
	
	/**
	 * Function numbers sit in bits 25 to 28 of a frame id: getsendId shifts the function left by 1
	 * + 8 + 8 + 8 bits, and the readers take it back with (id >> 25) & 0xf.
	 */
	public static final byte CAN_WRITE_FUNC = 0x02;				//写数据功能号
	public static final byte CAN_WRITE_ACK_FUNC = 0x03;	
	public static final byte CAN_READ_FUNC = 0x08;				//读数据功能号
	public static final byte CAN_READ_CONFIRM_FUNC = 0x0A;		//读返回确认回复功能号
	public static final byte CAN_READ_RETURN_FUNC = 0x09;		//读返回应答功能号
	
	/**
	 * Being static, this monitor serializes getSend across all instances of the class.
	 */
	private static final String LOCK = "lock";

	protected int deviceType1 = 0;									//设备类型，网络上位机设置为1,下位机从机设置为0
	
	@Override
	public byte[] getSend(ModbusModel data) {
		byte[] sendData = null;
		synchronized (LOCK) {
			sendData = parseCmdData(data);
			beforeReadWrite(data);
			data.setRetData(sendData);
		}
		return sendData;
	}

	@Override
	public VCI_CAN_OBJ.ByReference[] getCanSend(ModbusModel data) {
		byte[] datas = parseCmdData(data);
		data.setRetData(datas);
		if(datas == null){
			return null;
		}
		beforeReadWrite(data);
		int writeLen = 8;
		// Rounds up: 16 bytes give 2 segments, 17 give 3.
		int writeSegs = datas.length / 8;
		if(datas.length % 8 != 0){
			writeSegs++;
		}
		VCI_CAN_OBJ.ByReference[] ret = (VCI_CAN_OBJ.ByReference[]) new VCI_CAN_OBJ.ByReference().toArray(writeSegs);
		byte[] writeData = null;
		// getsendId reads the function parseCmdData just stored on the model, so it has to run
		// after encoding.
		int sendId = getsendId(data);
		data.setSendId(sendId);
		data.setRetId(getReviceId(sendId));
		for (int i = 0; i < writeSegs; i++) {
			if(i == writeSegs - 1){
				// The last frame carries the remainder, or a full 8 bytes when the payload is an
				// exact multiple of 8.
				writeLen = datas.length % 8;
				writeLen = writeLen == 0 ? 8 : writeLen;
			}else{
				writeLen = 8;
			}
			writeData = new byte[writeLen];
			System.arraycopy(datas, i * 8, writeData, 0, writeLen);
			getStruct(ret[i],sendId, writeData);
		}
		return ret;
	}
	
	@Override
	public int getWriteWork() {
		return 2;
	}

	@Override
	public int getWriteAllWork() {
		return 2;
	}
	//组装发送结构体
	public static VCI_CAN_OBJ.ByReference getStruct(VCI_CAN_OBJ.ByReference canMsg,int id, byte[] data){
		byte[] reserver = new byte[3];
		canMsg.Data = data;
		canMsg.DataLen = (byte)(data.length);
		canMsg.ID = id;
		if(id >= 0x7ff){
			canMsg.ExternFlag = 1;
		}else{
			canMsg.ExternFlag = 0;
		}
		canMsg.SendType = 1;
		canMsg.Reserved = reserver;
		canMsg.TimeFlag = 0;
		canMsg.TimeStamp = 0;
		canMsg.RemoteFlag  = 0;
		return canMsg;
	}

	/**
	 * 增加一些控制命令，
	 * 比如在读写多个数据前，先发送取消自动发送的命令并读取状态确认
	 * 
	 * @param data
	 */
	private void beforeReadWrite(ModbusModel data) {
		// Only block parameter reads and writes get the handshake. Each attempt sends the matching
		// before-read or before-write control command, waits 100 ms and reads the status register.
		// A status of 3 confirms a read and 4 confirms a write. There are at most three attempts,
		// and the caller is never told whether one succeeded.
		if(data.getType() == ModbusModel.CAN_READ_PARAM_FUNC || 
				data.getType() == ModbusModel.CAN_WRITE_PARAM_FUNC){
			int writeTimes = 3;
			int i = 0;
			boolean retBool = false;
			ModbusModel readStatus = getreadStatusModel();
			ModbusModel model = new ModbusModel();
			model.setAddr(data.getAddr());
			model.setType(data.getType() == ModbusModel.CAN_READ_PARAM_FUNC ? ModbusModel.CAN_BEFORE_READ_FUNC : ModbusModel.CAN_BEFORE_WRITE_FUNC);
			// For a read, parseCmdData has already added 5 to num, so 5 is taken off again: a
			// 10-byte request was raised to 15, and the control command announces 10. Write counts
			// are not changed by encoding.
			model.setNum(data.getType() == ModbusModel.CAN_READ_PARAM_FUNC ? data.getNum() - 5 : data.getNum());
			model.setObject(data.getObject());
			model.setDeviceType(data.getDeviceType());
			
			readStatus.setObject(data.getObject());
			readStatus.setDeviceType(data.getDeviceType());
			do{
				ModbusDeviceController.getInstance().syncSend(model,2);
				delay(100);
				ModbusModel readModel = ModbusDeviceController.getInstance().syncSend(readStatus, 2);
				delay(5);
				int retVal = -1;
				if(readModel !=null && readModel.getData() !=null && readModel.getData().length >=1){
					// Only the first reply byte is checked; -1 stands for no reply or an empty
					// one.
					retVal = readModel.getData()[0];
				}
				if((data.getType() == ModbusModel.CAN_READ_PARAM_FUNC && 3 == retVal) ||
						(data.getType() == ModbusModel.CAN_WRITE_PARAM_FUNC && 4 == retVal)){
					retBool = true;
				}
				
			}while(++i < writeTimes && !retBool);
		}		
	}
	

	@Override
	public byte[] getButtonSend(ModbusModel data) {
		byte[] sendData = data.getData();
		byte[] retData = null;
		retData = new byte[sendData.length - 3];
		int type = data.getType();
		if(type == ModbusModel.BUTTONSEND){
			System.arraycopy(sendData, 1, retData, 0, retData.length);
		}
		data.setRetData(sendData);
		data.setAddr(sendData[0]);
		return retData;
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
		byte slave = model.getSlave();
		byte func = model.getFunc();

		revice.setSlave(slave);
		revice.setFunc(func);
		revice.setRetId(getReviceId(getsendId(model)));
		byte[] data = ret;
		int len;
		int addr = -1;
		if (ret != null) {
			//单数据读取，带5报文头
			if(func == CAN_READ_FUNC && model.getType() == ModbusModel.CAN_READ_PARAM_FUNC){
				if(ret.length >= 5){
					try {
					len = ret[2] & 0xff;
					data = new byte[len];
					addr = ret[1] & 0xff;
					addr = (addr << 8) | (ret[0] & 0xff);
					revice.setAddr(addr);
					revice.setNum(len);
					// If the length byte runs past the buffer, the copy throws and is only
					// printed. The reply then keeps the new address and length but carries a
					// zero-filled array.
					System.arraycopy(ret, 3, data, 0, len);
					}catch(Exception e){
						System.out.println("SplitData: model.getAddr():" + model.getAddr());
						e.printStackTrace();
					}
				}
			}
		}
		revice.setRetData(data);
		revice.setSrcRetData(ret);
		return revice;
	}

	@Override
	public int getReadLength(int pos, byte[] buf) {
		int length = 0;
		int func = ((pos >> 25) & 0xf);
		if (func == CAN_READ_FUNC ) {
			length = buf[2];
		}
		return length;
	}

	@Override
	public int getReviceId(int id) {

		if(id == 0x9e6ffff){
			return 0;
		}
		int ret = 0;
		int func = ((id >> 25) & 0xf);
		int networkId = (id >> 24) & 0x1;
		
		int src = (id >> 8) & 0xff;
		int idHigh = (id >> 16) & 0xffff;
		
		if(func == CAN_WRITE_FUNC ||
				idHigh == 0x4f0
				){
			return 0;
		}else if (func == CAN_READ_FUNC) {
			func = CAN_READ_RETURN_FUNC;
		}
		ret = func & 0xf;
		ret = ((ret << 0x1) | (networkId & 0x1));
		ret = ((ret << 0x8) | (src & 0xff));
		
		ret = ((ret << 0x8) | (source & 0xff));
		ret = ((ret << 0x8) | (id & 0xff));
		return ret;
	}

	/**
	 * 根据发送命令模板生成发送的CAN id
	 * @param model	发送命令模板
	 */
	@Override
	synchronized public int getsendId(ModbusModel model) {
		int type = model.getType();
		byte func = model.getFunc();
		int addr = model.getAddr();
		if(type == ModbusModel.FIRMWARE_READ){
			return 0x9e6ffff;
		}
		int id = func;
		int object = model.getObject();
		
		object = ((object == -1) ? this.object : object);
		id = ((id << 0x1) |  (model.getDeviceType() & 0x1));
		
		id = ((id << 0x8) | (source & 0xff)); //源地址
		id = ((id << 0x8) | (object & 0xff)); //目标地址
		//控制命令
		if(type == ModbusModel.CAN_BEFORE_READ_FUNC || 
				type == ModbusModel.CAN_BEFORE_WRITE_FUNC || 
				type == ModbusModel.CAN_INTO_PARAM_FUNC || 
				type == ModbusModel.CAN_EXIT_PARAM_FUNC || 
				type == ModbusModel.CAN_FORE_INTO_PARAM_FUNC){
			addr = 0xb;
		}else
		if(type == ModbusModel.CAN_READ_PARAM_FUNC){
			addr = 0xd;
		}else
		if(type == ModbusModel.CAN_WRITE_PARAM_FUNC){
			addr = 0xe;
		}
		id = ((id << 0x8) | (addr & 0xff)); //保存功能模块地址
		return id;
	}

	/**
	 * 将模板对象转换为命令字节数据
	 * @param model	发送的模板对象
	 * @return	发送的字节数据
	 */
	protected byte[] parseCmdData(ModbusModel model) {
		// Selects a payload layout by command type and stores the chosen function and slave on the
		// model for getsendId and SplitData. A type that no branch matches gives null with the
		// read function, and getCanSend then sends nothing. Button, debug and firmware types
		// return before function and slave are stored. Stay-in-boot stores its function but not
		// the slave.
		int type = model.getType();
		byte func = CAN_READ_FUNC;
		int length = 8;
		byte[] wdata = new byte[length - 2];
		int byteLength = model.getNum();
		byte slave = (byte) (this.slave & 0xff);
		int writeseg = 1;
		byte[] data = null;
		
		if(type == ModbusModel.CAN_WRITE_PARAM_FUNC){
			//写命令
			func = CAN_WRITE_FUNC;
			// The block-write body is the address low and high, the byte count, the data, and then
			// a CRC-16 over all bytes before it, low byte first. model.getData() must hold at
			// least num bytes.
			wdata = new byte[byteLength + 5];
			wdata[0] = (byte) (model.getAddr() & 0xff);
			wdata[1] = (byte) ((model.getAddr() >> 8) & 0xff);
			
			wdata[2] = (byte) ((model.getNum()) & 0xff);
			System.arraycopy(model.getData(), 0, wdata, 3, byteLength);
			int crc = CRCUtil.getCrc16(wdata, byteLength + 3);
			wdata[wdata.length - 2] = (byte) (crc & 0xff);
			wdata[wdata.length - 1] = (byte) ((crc >> 8) & 0xff);
			byteLength = byteLength + 5;
			// The body goes in 6-byte chunks, each behind a segment command byte and an offset
			// byte, so every chunk fills exactly one 8-byte frame in getCanSend. For example, 4
			// data bytes make a 9-byte body: frame 0 gets command 0x46, offset 0 and 6 bytes, and
			// frame 1 gets 0x83, offset 6 and 3 bytes, 13 bytes in all.
			writeseg = byteLength / 6;
			if(byteLength % 6 != 0){
				writeseg++;
			}
			length = writeseg * 2 + byteLength;
			data = new byte[length];
			for (int i = 0; i < writeseg; i++) {
				int offset = i * 8;
				int left = wdata.length - i * 6;
				data[offset + 0] = getCommand(writeseg, i + 1, left);
				data[offset + 1] = (byte)(i * 6);
				System.arraycopy(wdata, i * 6, data,  offset + 2, left >= 6 ? 6 : left);
			}
		}else
		if(type == ModbusModel.WRITE){
			//执行数据设置写
			func = CAN_WRITE_FUNC;
			// Same chunking without the address header or CRC. The offset byte is the chunk's
			// first sub-index: 8 bytes from sub-index 3 give chunks headed 0x46 03 and 0x82 09.
			writeseg = byteLength / 6;
			if(byteLength % 6 != 0){
				writeseg++;
			}
			length = writeseg * 2 + byteLength;
			data = new byte[length];
			for (int i = 0; i < writeseg; i++) {
				int offset = i * 8;
				int left = byteLength - i * 6;
				data[offset + 0] = getCommand(writeseg, i + 1, left);
				data[offset + 1] = (byte)(i * 6 + model.getStartSubIndex());
				System.arraycopy(model.getData(), i * 6, data,  offset + 2, left >= 6 ? 6 : left);
			}
		}else
		if(type == ModbusModel.BUTTONSEND || type == ModbusModel.DEBUGSEND){
			return getButtonSend(model);
		}else
		if(type == ModbusModel.FIRMWARE_READ ||
				type == ModbusModel.FIRMWARE_WRITE){
			return parseFirmwareCmdData(model);
		}else
		if(type == ModbusModel.FIRMWARE_READ ||
				type == ModbusModel.READ ||
				type == 3 ){
			// A plain read is three bytes: 0x20, the first sub-index and the row count, each cut
			// to its low 8 bits.
			data = new byte[3];
			data[0] = 0x20;
			func = CAN_READ_FUNC;
			data[1] = (byte) (model.getLoadingSection() & 0xff);
			data[2] = (byte) (model.getRowsCount() & 0xff);
		}else
		if (type == ModbusModel.CAN_READ_EVENT_FUNC) {// 读取记录概要
			data = new byte[3];
			func = CAN_READ_FUNC;
			data[0] = 0x20;
			data[1] = (byte) (model.getLoadingSection() & 0xff);
			data[2] = (byte) (model.getRowsCount() & 0xff);
		} else if(type == ModbusModel.CAN_READ_PARAM_FUNC){
			// The count is raised by 5 on the model itself, so the request names data plus header
			// and trailer. Encoding the same model twice adds 10. Num 10 becomes 15 and gives
			// payload E0 00 0F.
			int rqNum = model.getNum()+5;
			model.setNum(rqNum);
			data = new byte[3];
			func = CAN_READ_FUNC;
			data[0] = (byte)0xE0;
			data[2] = (byte) (rqNum & 0xff);
		}else
		if(type == ModbusModel.CAN_BEFORE_READ_FUNC || type == ModbusModel.CAN_BEFORE_WRITE_FUNC){
			// An 8-byte control frame: marker 0xC3, a count of 1, the mode (1 before read, 2
			// before write), 0, then the address and the parameter count, each low byte first.
			int reqnum = model.getNum();
			func = CAN_WRITE_FUNC;
			data = new byte[8];
			data[0] = (byte) 0xC3;
			data[1] = 0x01;											//修改数据个数
			if(type == ModbusModel.CAN_BEFORE_READ_FUNC){
				data[2] = 0x01;
			}else if(type == ModbusModel.CAN_BEFORE_WRITE_FUNC){
				data[2] = 0x02;
			}
			data[3] = 0x00;
			data[4] = (byte) ((model.getAddr()) & 0xff); //地址低8位
			data[5] = (byte) ((model.getAddr() >> 8) & 0xff);
			data[6] = (byte) (reqnum & 0xff); //需要调用的功能参数个数。
			data[7] = (byte) ((reqnum >> 8) & 0xff); //
		}else
		if(type == ModbusModel.CAN_INTO_PARAM_FUNC || type == ModbusModel.CAN_EXIT_PARAM_FUNC || type == ModbusModel.CAN_FORE_INTO_PARAM_FUNC){
			//进入、退出参数模式等控制命令
			func = CAN_WRITE_FUNC;
			// A 4-byte control frame with marker 0xC1 and byte 1 left 0; bytes 2 and 3 select the
			// mode: FF 00 to enter, 00 FF to exit, 01 00 for the forced entry.
			data = new byte[4];
			data[0] = (byte) 0xC1;
			if(type == ModbusModel.CAN_INTO_PARAM_FUNC){
				data[2] = (byte) 0xFF;
				data[3] = 0x00;
			}else if(type == ModbusModel.CAN_EXIT_PARAM_FUNC){
				data[2] = 0x00;
				data[3] = (byte) 0xFF;
			}else if(type == ModbusModel.CAN_FORE_INTO_PARAM_FUNC){
				data[2] = 0x01;
				data[3] = 0x00;
			}
		}else
		if(type == ModbusModel.STAY_IN_BOOT_FUNC){
			// The function field takes the command type's own value.
			func = ModbusModel.STAY_IN_BOOT_FUNC;
			model.setFunc(func);
			return parseStayInBootData();
		}
		
		model.setFunc(func);
		
		model.setSlave(slave);
		return data;
	}

	//保持在boot中的命令数据
	private byte[] parseStayInBootData() {
		byte[] bs = new byte[4];
		bs[0] = (byte) 0xC1;
		bs[2] = 0x55;
		bs[3] = (byte) 0xAA;
		return bs;
	}

	/**
	 * Firmware frames go out exactly as held in the model; the model's own array is returned, not
	 * a copy.
	 */
	protected byte[] parseFirmwareCmdData(ModbusModel model) {
		return model.getData();
	}

	/**
	 * Sets the top two bits and keeps the low 5 bits of num, so 5 gives 0xC5.
	 */
	protected byte getCommand(int num) {
		int ret = 0x03;
		ret = ret << 6;
		ret = ret | (num & 0x1f);

		return (byte) ret;
	}

	/**
	 * 解析主板中的寄存器列表
	 * 主要是解析出类型对应的map
	 */
	private void parseRegisters(List<DataNode> list) {
		DataNode dn = null;
		if (list != null) {
			dn = list.get(0);
			//获取控制板寄存器列表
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


	
	private void parseDeviceIndex(List<DataNode> list, String deviceType) {
		
		List<Device> tempList = Cache.getInstance().getDeviceMaps().get(deviceType);
		
		if("BSMU".equalsIgnoreCase(deviceType)){
			
			for (DataNode d : list) {
				for (TemplateModel model : d.getAllRow()) {
				}
			}
		}else if("BCMU".equalsIgnoreCase(deviceType)){
			for (DataNode d : list) {
				for (TemplateModel model : d.getAllRow()) {
				}
			}
		}else if("BMU".equalsIgnoreCase(deviceType)){
			for (DataNode d : list) {
				for (TemplateModel model : d.getAllRow()) {
				}
			}
		}
		
	}

	
	/**
	 * 根据返回id中的设备地址，获取其他设备类型对应的数据列表
	 */
	private List<TemplateModel> freshReturnData(ModbusModel model){
		if(model == null){
			return null;
		}
		try {
		List<DataNode> list = null;
		Map<String, DataNode> otherRegisterMap = null;

		int tempId = ((model.getRetId() != 0 ? model.getRetId() : model.getId()) >> 16) & 0xff;

		String nodeName = DeviceTypeUtils.getDeviceType(tempId);
		String key = nodeName + tempId;

		otherRegisterMap = Cache.getInstance().getOtherRegisterMap().get(key);
		
		if(otherRegisterMap == null){
			String deviceType = DeviceTypeUtils.getDeviceType(tempId);
			list = TemplateController.getInstance().getOtherRegisterMap().get(deviceType);
			if(list != null){
				list = SerializationUtils.deepCopyObject(list);
				parseDeviceIndex(list, deviceType);
				parseExportDataNode(list, key);
				otherRegisterMap = parseOtherRegisters(list);
				if(key != null && otherRegisterMap != null){
					Cache.getInstance().getOtherRegisterMap().put(key, otherRegisterMap);
				}
			}
			
		}
		
		if(otherRegisterMap == null){
			return null;
		}else{
			DataNode dn = otherRegisterMap.get(model.getAddr() + "");
			if(dn == null){
				return null;
			}
			model.setNode(dn);
			return dn.getParent().getAllRow();
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Registers an export sheet only the first time a name is seen. The sheet's children are the
	 * parents of the given nodes, and its rows are all of their rows. The same sheet object goes
	 * to the export controller, the export cache and the list cache.
	 */
	private void parseExportDataNode(List<DataNode> list, String name) {
		if(list == null){
			return;
		}
		boolean isNew = Cache.getInstance().getExportDataNode().get(name) == null;
		if(isNew){
			try {
			DataNode dn = new DataNode(); 
			dn.setName(name);
			dn.setNodeType(DataNode.NODETYPE_SHEET);
			List<DataNode> listTemp = new ArrayList<DataNode>();
			dn.setSub(listTemp);
			List<TemplateModel> tempList = dn.getAllRow();
			if(tempList == null){
				tempList = new ArrayList<TemplateModel>();
				dn.setAllRow(tempList);
			}
			for (DataNode d : list) {
				tempList.addAll(d.getParent().getAllRow());
				listTemp.add(d.getParent());
			}
			ExportServiceController.getInstance().addExportNode(dn);
			Cache.getInstance().getExportDataNode().put(name, dn);
			
			Cache.getInstance().getListDataNode().add(dn);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 解析其他设备类型的模板列表 
	 * 按照节点id建立对应的map
	 */
	private Map<String,DataNode> parseOtherRegisters(
			List<DataNode> list) {
		if (list != null && list.size() > 0) {
			Map<String, DataNode> map = new ConcurrentHashMap<String, DataNode>();
			map.clear();
			for (DataNode d : list) {
				map.put(d.getId()+"", d);
			}
			return  map;
		}
		return null;
	}

	/**
	 * 解析所有命令
	 * 主要是解析列表，获得其中的发命令列表		
	 */
	@Override
	public void parseCommend(List<DataNode> list) {	
		DataNode d = null;
		if (TemplateController.getInstance().getRegisters() == list) {	//获得控制板寄存器
			parseRegisters(list);
		}
		for (int i = 0; i < list.size(); i++) {
			d = list.get(i);

			if (d != null) {
				d.getModbusCmds().clear();
				parseCmds(d);
				parseEventModel(d);
			}
		}
	}

	/*
	 * 将事件记录节点的命令设置为读取记录类型
	 */
	private void parseEventModel(DataNode d) {
		// Only the record sheet, matched by identity, is affected. Its commands are retyped so
		// parseCmdData encodes them through the event-summary branch.
		if (TemplateController.getInstance().getRecordSheet() == d) {//获取事件记录寄存器列表
			List<ModbusModel> list = d.getModbusCmds();
			if (list != null && list.size() > 0) {
				for (ModbusModel m : list) {
					m.setType(ModbusModel.CAN_READ_EVENT_FUNC);
				}
			}
		}
	}

	/*
	 * 判断接收的数据是否为有效的返回帧，有效则生成接收对象
	 */
	@Override
	public ModbusModel isUseful(int id, byte[] datas, int length) {
		// Only functions 6, write-ack and read-return are accepted. Bytes 0 and 1 are a header:
		// the low 5 bits of byte 0 become the row count and byte 1 the first sub-index. The module
		// address comes from the id's low byte. For example, low byte 0x0C with data [C3 00 01]
		// and length 3 gives address 12, sub-index 0, row count 3 and data [01]. length must be at
		// least 2 and no more than datas.length.
		int func = ((id >> 25) & 0xf);
		if(func != 6 && func != CAN_WRITE_ACK_FUNC && func != CAN_READ_RETURN_FUNC){
			return null;
		}
		byte[] retData = new byte[length - 2];
		System.arraycopy(datas, 2, retData, 0, length - 2);
		ModbusModel revice = new ModbusModel();
		revice.setDirect(1);
		revice.setTime(System.currentTimeMillis());
		revice.setAddr((id & 0xff));
		revice.setNum(length - 2);
		revice.setStartSubIndex(datas[1] & 0xff);//读取返回,这个值是data[1]
		revice.setId(id);
		revice.setRowsCount(datas[0] & 0x1f);//读取返回

		revice.setData(retData);
		revice.setSrcRetData(retData);
		revice.setRetData(retData);//读取返回

		revice.setType(ModbusModel.READ);
		revice.setNode(TemplateController.getInstance().getRegisterMap().get(revice.getAddr() + ""));
		return revice;
	}

	/**
	 * 循环解析发命令
	 * 主要是解析显示模板列表，获取其中的发命令数据
	 * @param d
	 */
	protected void parseCmds(DataNode d) {
		// Each node's list is cleared before its children are visited. Group children then append
		// their commands to it, so a parent holds only the commands of this pass. A group node
		// needs a non-null parent.
		if (d == null) {
			return;
		}

		d.getModbusCmds().clear();

		if (d.getNodeType() == DataNode.NODETYPE_GROUP) {//数据节点
			d.getModbusCmds().addAll(parseCommands(d));
			d.getParent().getModbusCmds().addAll(d.getModbusCmds());//添加到父节点，这里是栏目节点，一个栏目只会对应一个父节点
			
		}
		if (d.getSub() != null && d.getSub().size() > 0) {
			for (int i = 0; i < d.getSub().size(); i++) {
				parseCmds(d.getSub().get(i));//递归处理
			}
		}
	}

	/**
	 * 解析或获取字符串对应的int值，返回值为-10，表示解析出错或失败
	 * @param s
	 * @return
	 */
	private int parseInt(String s) {
		// Any value that does not parse, including null, gives -10 instead of throwing.
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return -10;
		}
	}

	/**
	 * 解析具体的命令
	 * 获取读写数据
	 * 返回命令列表
	 * @param d
	 * @return
	 */
	protected List<ModbusModel> parseCommands(DataNode d) {
		
		// Groups a sorted copy of the rows into as few read commands as the limits allow. With
		// cycle 1, rows join a block read when their byte address follows the previous row's end,
		// the read/write flag matches and the total stays under 100 bytes. Otherwise rows join a
		// read by index while the index and flag match and fewer than 255 rows are counted. A
		// skipped sub-index inside a group adds one row and one byte. canWrite stays true only if
		// every row is RW and its sub-index parsed.
		List<TemplateModel> list = new ArrayList<TemplateModel>();
		list.addAll(d.getAllRow());
		if (list != null) {
			Collections.sort(list, new TiCommandCompare());//按照index进行升序
		}

		List<ModbusModel> modbusCmdsList = new ArrayList<ModbusModel>();
		ModbusModel model = new ModbusModel();
		//索引
		int lastAddr = -10;
		int lastType = -1;
		int subIndex = -10;
		int lastSubIndex = 0;
		int lastIndex = -10;
		boolean canWrite = true;
		
		for (int i = 0; i < list.size(); i++) {
			try {
				TemplateModel temp = list.get(i);
				if(temp == null){
					continue;
				}
				int rowLen = 0;
				int index = parseInt(temp.getIndex());
				int addr = parseInt(temp.getAddr());
				int cycle = parseInt(temp.getCycle());
				int canChannel = parseInt(temp.getCanChannel());
				int type = "RW".equalsIgnoreCase(temp.getReadType()) ? 1 : 0;//接口的读写标志
				DataTypeModel typeModel = DataTypeUtils.getDataType(temp.getType());
				// Unlike the other fields, a bad sub-index throws here, before the command is
				// touched. The catch then skips the row and clears canWrite.
				subIndex = Integer.parseInt(temp.getSubIndex());
				canWrite &= type == 1;
				if(cycle == 1){
					rowLen = typeModel.getLen();
					if (addr == lastAddr && lastType == type && (model.getNum() + typeModel.getLen()) < 100) {
						model.setRowsCount(model.getRowsCount() + 1);
						model.setNum(model.getNum() + typeModel.getLen());
						if(lastSubIndex + 1 < subIndex){
							int len = subIndex - lastSubIndex - 1;
							model.setRowsCount(model.getRowsCount() + len);
							model.setNum(model.getNum() + len);
							rowLen = rowLen + len;
						}
					} else {
						// A command is kept only when it has a non-negative address and at least
						// one byte, so the empty starting model is never added.
						if(model.getAddr() >= 0 && model.getNum() > 0){
							modbusCmdsList.add(model);
						}
						model = new ModbusModel();
						model.setType(ModbusModel.CAN_READ_PARAM_FUNC);
						model.setAddr(addr);
						model.setLoadingSection(subIndex);
						model.setRowsCount(1);
						model.setNum(typeModel.getLen());
						if(lastSubIndex + 1 < subIndex){
							int len = subIndex - lastSubIndex - 1;
							model.setRowsCount(model.getRowsCount() + len);
							model.setNum(model.getNum() + len);
							rowLen = rowLen + len;
						}
					}
				}else{
					if(index == lastIndex && lastType == type && 
							(model.getRowsCount() + getDataTypeRows(typeModel)) < 255){
						if(canChannel == 1){
							model.setAutoUpdate(1);
						}
						model.setNum(model.getNum() + typeModel.getLen());
						model.setRowsCount(model.getRowsCount() + getDataTypeRows(typeModel));
						// For example, index 5 with sub-indices 0 (2 bytes), 1 (1 byte) and 3 (1
						// byte) gives one command with 4 bytes after the first two rows. The gap
						// at sub-index 2 then adds a row and a byte, for 5 bytes and 4 rows.
						if(lastSubIndex + 1 < subIndex){
							int len = subIndex - lastSubIndex - 1;
							model.setRowsCount(model.getRowsCount() + len);
							model.setNum(model.getNum() + len);
						}
					}else{
						if(model.getAddr() >= 0 && model.getNum() > 0){
							model.setSyncMode(1);
							modbusCmdsList.add(model);
						}
						model = new ModbusModel();
						model.setType(ModbusModel.READ);
						model.setAddr(index);
						model.setLoadingSection(subIndex);
						model.setStartSubIndex(subIndex);
						model.setRowsCount(getDataTypeRows(typeModel));
						model.setNum(typeModel.getLen());
						model.setSyncMode(1);
						if(canChannel == 1){
							model.setAutoUpdate(1);
						}
						if(lastSubIndex + 1 < subIndex){
							int len = subIndex - lastSubIndex;
							model.setRowsCount(model.getRowsCount() + len);
							model.setNum(model.getNum() + len);
						}
					}
				}
				
				
				lastIndex = index;
				lastSubIndex = subIndex;
				
				model.setNode(d);
				// In block mode the next row must start at addr plus this row's length, gap bytes
				// included. In index mode rowLen stays 0.
				lastAddr = addr + rowLen;
				lastType = type;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				canWrite = false;
				continue;
			}
		}

		if(model.getAddr() >= 0 && model.getNum() > 0){
			modbusCmdsList.add(model);
		}
		d.setCanWrite(canWrite);
		
		return modbusCmdsList;
	}

	/**
	 * 解析返回数据，刷新数据列表
	 */
	@Override
	public DataNode freshReturnData(ModbusModel model, List<TemplateModel> list) {
		DataNode ret = null;
		int index = 0;
		int id = 0;
		int startAddr = model.getAddr();
		byte[] data = model.getRetData();
		if(model.getAddr() >= 1000 && model.getSrcRetData() != null){
			System.out.println("freshReturnData754 addr:" +model.getAddr());
		}
		if (model.getType() == ModbusModel.FIRMWARE_READ) {//程序读取
			if (model.getAddr() >= 1000 && model.getSrcRetData() != null) {
				System.out.println("model.getType()==ModbusModel.FIRMWARE_READ 786 addr:" + model.getAddr());
			}
			return null;
		} else if (model.getType() == ModbusModel.FIRMWARE_WRITE) {//程序写入
			if (model.getAddr() >= 1000 && model.getSrcRetData() != null) {
				System.out.println("model.getType()==ModbusModel.FIRMWARE_WRITE 791 addr:" + model.getAddr());
			}
			return model.getNode();
		}
		if(model.getType() == ModbusModel.WRITE || 
				16 == model.getType()){
			if (model.getAddr() >= 1000 && model.getSrcRetData() != null) {
				System.out.println("model.getType()==ModbusModel.FIRMWARE_WRITE 797 addr:" + model.getAddr());
			}
			return model.getNode();
		}
		if(model.getSrcRetData() == null){
			// When configured, a missing reply blanks the rows: the whole control-board sheet when
			// the node's parent is its first node, or only the node's own rows otherwise.
			if(model.getNode() != null){
				if(ConfigurationController.getInstance().getConfiguration().isClearRetval()){
					if((model.getNode().getParent()== TemplateController.getInstance().getRegisters().get(0))){
						for (TemplateModel t : TemplateController.getInstance().getRegisters().get(0).getAllRow()) {
							t.setRetVal("");
						}
					}else{
						
						for (TemplateModel t : model.getNode().getAllRow()) {
							t.setRetVal("");
						}
					}
				}
			}
			return model.getNode();
		}
		if(model.getStartSubIndex() >= 0){
			index = model.getStartSubIndex();
		}
		//根据设备类型来判断是使用哪个列表来刷新
		int replyId = model.getRetId() != 0 ? model.getRetId() : model.getId();
		// In a reply id, bits 16-23 hold the replying device (see getReviceId). A reply to a request
		// keeps that id in retId (set by SplitData), a frame taken by isUseful in id. Replies from a
		// device other than the current target, except block reads and writes, are decoded against
		// that device's own template copy. A null list there means nothing is refreshed.
		boolean fromOtherDevice = ((replyId >> 16) & 0xff) != this.object;
		if(fromOtherDevice && 
				model.getType() != ModbusModel.CAN_READ_PARAM_FUNC &&
				model.getType() != ModbusModel.CAN_WRITE_PARAM_FUNC){
			list = freshReturnData(model);
			if(list == null){
				if(model.getAddr() >= 1000 && model.getSrcRetData() != null){
					System.out.println("model.getType()==ModbusModel.FIRMWARE_WRITE 804 addr:" +model.getAddr()
						+ " object : "+ this.object
						+ " model.getId(): "+ Integer.toHexString(model.getId())
						);
					System.out.println("((model.getId()>>16)&0xff): " + ((model.getId() >> 16) & 0xff));
				}
				return null;
			}
		}
		if (data == null || model.getNode() == null ||
				model.getNode().getAllRow() == null || model.getNode().getAllRow().size() <= 0) {
			return model.getNode();
		}
		
		if(model.getAddr() >= 1000 && model.getSrcRetData() != null){
			System.out.println("812 object : "+ this.object
					+ " model.getId(): "+ Integer.toHexString(model.getId())
					);
			System.out.println("freshReturnData813 addr:" +model.getAddr());
		}
		// For example, a reply for address 7 from sub-index 2 with data [10 20 05] fills sub-index
		// 2 from bytes 0 and 1 as a 2-byte field, then sub-index 3 from byte 2. index moves once
		// per field or per unmatched byte.
		for (id = 0; id < data.length; id++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (StringUtils.isBlank(t.getAddr()) || !t.getAddr().equals(startAddr + "") || (index != subIndex && 
							model.getType() != ModbusModel.CAN_READ_PARAM_FUNC)) {
						continue;
					}
					DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
					byte[] retData = new byte[typeModel.getLen()];
					System.arraycopy(data, id, retData, 0, typeModel.getLen());
					id = id + retData.length - 1;
					String str = DataTypeUtils.getTypeDatas(typeModel, retData);
					t.setRetVal(str);
					t.setCurrentValue(str);
					//系统时间
					t.setTime(model.getTime());
					//连续读取时，地址随数据长度递增
					if(model.getType() == ModbusModel.CAN_READ_PARAM_FUNC){
						startAddr = startAddr + typeModel.getLen();
					}
					// The result is the parent of the last row written, or its node when that has
					// no parent; it stays null when no row matched.
					if(t.getNode().getParent() != null){
						ret = t.getNode().getParent();
					}else{
						ret = t.getNode();
					}
					break;
				} catch (Exception e) {
					System.out.println(t.getAddr() + " , getInfoName:" +
							t.getInfoName() + " , subindex:" +t.getSubIndex()+
							" ,index:" + t.getIndex());
					logWriteData(data, model.getAddr() + ":");
					e.printStackTrace();
				}
			}
			index++;
		}
		return ret;
	}

	/**
	 * Prints the prefix and then each byte in hex without zero padding, so 0x05 shows as 5; a null
	 * array is noted instead.
	 */
	private void logWriteData(byte[] datas, String type) {
		StringBuffer retStr = new StringBuffer(type);
		if(datas != null){
			for (int data : datas) {
					retStr.append(Integer.toHexString(data & 0xff)).append(" ");
			}
		}else{
			retStr.append(" datas =null ");
		}
		System.out.println(retStr.toString());
	}

	/**
	 * 转十进制化为hex字符串函数.
	 * @param x
	 * 			十进制
	 * @param len
	 * 			十六进制对应的字符串长度
	 * @return	x对应的十六进制
	 */
	public String getHex(int x, int len){
		// Eleven zeros are put in front and the last len characters are kept, so getHex(255, 4)
		// gives 00FF. A result shorter than len is returned whole.
		String ret = "00000000000" + Integer.toHexString(x);
		ret = ret.length() < len ? ret : ret.substring(ret.length() - len);
		ret = ret.toUpperCase();
		return ret;
	}

	/**
	 * Acts only when the first row is a FirmwareModel. It reads nine 16-bit words, high byte
	 * first, from reply bytes 3 to 20, so at least 21 bytes are needed. Word 0 is stored as
	 * protocol, 1 as device type, 2 as device number, 3 as chip type, 4 as software version, 5 as
	 * boot version, 6 as run state, 7 as run mode and 8 as current segment. The model's node is
	 * returned in every case.
	 */
	public DataNode updataFirmWareInfo(ModbusModel model, List<TemplateModel> list) {
		 if(list != null && list.size() > 0){
			 TemplateModel tmodel = list.get(0);
			 if(tmodel instanceof FirmwareModel){
				 int[] userReadData=new int[9];
				byte[] data = model.getRetData();
				for(int i = 0; i<9; i++)
				{
					userReadData[i]=((data[3+i*2]&0xff)<<8)|(data[4+i*2]&0xff);//程序运行监控信息
				}
				FirmwareModel models = (FirmwareModel)tmodel;
				int bootVersion =userReadData[5];
				int ProgramVersion =userReadData[4];
				int  pro= userReadData[8];
				int runModel =userReadData[7];
				int runState =userReadData[6];
				int ecutype=userReadData[3];
				int canNum=0xfe;
				int net=userReadData[1];
				int ecu=userReadData[2];
				int protocol=userReadData[0];
				
				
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
			return  model.getNode(); 
		 }
		
		return model.getNode();
	}

	@Override
	public DataNode freshReturnData(int startAddr, byte[] data, List<TemplateModel> list) {
		DataNode ret = null;
		int index = 0;
		int id = 0;
		for (id = 0; id < data.length; id++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (t.getAddr() == null || t.getAddr().equals("") || !t.getAddr().equals(startAddr + "") || index != subIndex) {
						continue;
					}
					DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
					byte[] retData = new byte[typeModel.getLen()];
					System.arraycopy(data, id, retData, 0, typeModel.getLen());
					id = id + retData.length - 1;
					String str = DataTypeUtils.getTypeDatas(typeModel, retData);
					t.setRetVal(str);
					ret = t.getNode();
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// As in the model form, index advances once per decoded field or unmatched byte.
			index++;
		}
		return ret;
	}

	/**
	 * 获取命令发送部分数据
	 * 主要是获取节点连续命令的整体结构
	 * @param node 解析的命令结点
	 * @return 节点模板发送列表
	 */
	public List<ModbusModel> getNodeWriteData(DataNode node) {
		// Rebuilds write payloads in the shape of the node's read commands. Rows are taken in the
		// same sorted order, and the row pointer carries from one command to the next, so each
		// command takes up where the previous one stopped. Before-read commands become
		// before-write commands without data. A block read becomes a block write, and any other
		// command a plain write. For example, sub-indices 0 (2 bytes) and 2 (1 byte) in a 4-byte
		// command fill bytes 0, 1 and 3 and leave byte 2 zero.
		List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
		try {
			List<TemplateModel> list = new ArrayList<TemplateModel>();
			list.addAll(node.getAllRow());
			if (list != null) {
				Collections.sort(list, new TiCommandCompare());//按照index进行升序
			}

			List<ModbusModel> cmds = node.getModbusCmds();
			int dataindex = 0;
			byte[] writeData = null;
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
					byte[] data = new byte[num];
					dataindex = 0;
					int index = -1;
					for (int j = 0; last < list.size() && dataindex < num; j++) {
						TemplateModel t = list.get(last++);
						// A sub-index left out inside the group keeps its reserved byte (00), as parseCommands counts it.
						dataindex += index < 0 ? 0 : Math.max(Integer.parseInt(t.getSubIndex()) - index - 1, 0);
						index = Integer.parseInt(t.getSubIndex());
						DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
						writeData = DataTypeUtils.getTypeData(t.getWriteData(), typeModel);
						int len = writeData.length;
						System.arraycopy(writeData, 0, data, dataindex, len);
						dataindex += len;
					}
					model.setAddr(cmd.getAddr());
					model.setStartSubIndex(cmd.getStartSubIndex());
					model.setData(data);
					model.setNum(num);
					model.setType(ModbusModel.WRITE);
					if(cmd.getType() == ModbusModel.CAN_READ_PARAM_FUNC){
						model.setType(ModbusModel.CAN_WRITE_PARAM_FUNC);
					}
					model.setNode(node);
					nodeModels.add(model);

				}

			}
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
		int writedData = 0;
		if (teModels == null) {
			return null;
		}
		for (int i = 0; i < teModels.size(); i++) {
			// U16 and S16 values add two bytes, low first; others add one byte. One command is
			// produced, at the last row, with the first row's address and all collected bytes. A null
			// list gives null and an empty list an empty result. A non-numeric write value throws
			// NumberFormatException.
			teModel = teModels.get(i);
			writedData = Integer.parseInt(teModel.getWriteData());
			if (converType(teModel.getType())) {
				// Casting to byte and then to text gives signed decimal, so 200 becomes "-56";
				// getModbusCmd parses it back and masks it to 0xC8.
				tempList.add((byte) (writedData & 0xff) + "");
				tempList.add((byte) ((writedData >> 8) & 0xff) + "");
			}else{
				tempList.add((byte) (writedData & 0xff) + "");
			}
			if (i == teModels.size() - 1) {
				list.add(getModbusCmd(teModels.get(0).getAddr(), tempList.toArray(new String[tempList.size()]), tempList.size()));
			}
		}
		return list;
	}

	/**
	 * Turns decimal strings into bytes with the low 8 bits kept. A string that does not parse is
	 * printed and sent as 0. num is the count passed in, and the address must be numeric or
	 * parsing throws. No type is set here.
	 */
	protected ModbusModel getModbusCmd(String addr, String[] datas, int addrSize) {
		ModbusModel model = new ModbusModel();
		int length = datas.length;
		int nums = 0;
		model.setNum(addrSize);
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			nums = 0;
			try {
				nums = Integer.parseInt(datas[i], 10);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			data[i] = (byte) (nums & 0xff);
		}
		model.setData(data);
		model.setAddr(Integer.parseInt(addr));
		return model;
	}

	/**
	 * 判断是否为16位数据类型
	 * @param type
	 * @return
	 */
	private boolean converType(String type) {
		if (type != null && ("U16".equalsIgnoreCase(type) || "S16".equalsIgnoreCase(type))) {
			return true;
		}
		return false;
	}

	/**
	 * 判断接收帧的id是否为发送帧对应的应答
	 * @param model 发送帧的id字节
	 * @param data 接收帧的id字节
	 * @return true表示为对应的应答
	 */
	@Override
	public boolean isReadData(byte[] model, byte[] data) {
		// The arrays hold id bytes, with the function in the bits above bit 0 of byte 3. A reply
		// matches when the function pairs up (write to write-ack, 5 to 6), byte 2 is equal, and
		// bytes 0 and 1 appear swapped between request and reply. The && pairs bind before ||, so
		// each function pair is tested as a unit.
		boolean ret = false;
		if (model == null || data == null) {
			return ret;
		}
		byte func = (byte) ((data[3] >> 1) & 0xff);
		byte index = (byte) (data[2] & 0xff);
		byte object = (byte) (data[1] & 0xff);
		byte source = (byte) (data[0] & 0xff);
		if (((model[3] >> 1) == CAN_WRITE_FUNC && func == CAN_WRITE_ACK_FUNC ||
				(model[3] >> 1) == 0x05 && func == 0x06 ) &&
				(model[2]) == index && (model[1] )== source && (model[0])== object) {
			ret = true;
		}
		return ret;
	}

	/**
	 * 获取发送的数据帧，剪切接收buffer中的有效数据，等待解析
	 * @param pos buf数据的长度
	 * @param data，buffer数据
	 * @return ret，返回有效的数据
	 */
	@Override
	public byte[] getFrameData(int pos, byte[] data){
		// Passes pos to getReadLength as an id and copies that many leading bytes. A length that
		// is not positive, or larger than the buffer, gives null.
		byte[] ret = null;
		int length = getReadLength(pos, data);
		if(length > 0 && length <= data.length){
			ret = new byte[length];
			System.arraycopy(data, 0, ret, 0, length);
		}
		return ret;
	}

	@Override
	public void setSlave(int slave) {
		this.slave = slave;
		object = slave;
		System.out.println("setSlave:" + slave);
	}

	@Override
	public void setTimeOut(int timeout) {
		timeOut = timeout;
	}

	/**
	 * 获取命令发送部分数据
	 * 主要是获取节点连续命令的整体结构
	 * @param node 解析的命令结点
	 * @return 节点模板发送列表
	 */
	@Override
	public List<ModbusModel> getNodeWriteData(DataNode node, int delaytime) {
		// Like the one-argument form, but every command is filled, with no before-read special
		// case. Each payload is built in a 10000-byte scratch buffer and trimmed to the bytes
		// written. Because a row is added whenever the running length is still below num, the
		// payload can end up longer or shorter than num. Plain writes get sync mode 1 and block
		// writes 0, and each command carries delaytime as its next time.
		List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
		try {
			List<TemplateModel> list = new ArrayList<TemplateModel>();
			list.addAll(node.getAllRow());
			if (list != null) {
				Collections.sort(list, new TiCommandCompare());//按照index进行升序
			}

			List<ModbusModel> cmds = node.getModbusCmds();
			int dataindex = 0;
			byte[] writeData = null;
			int last = 0;
			for (int i = 0; i < cmds.size(); i++) {
				ModbusModel model = new ModbusModel();
				ModbusModel cmd = cmds.get(i);
				int num = cmd.getNum();
				byte[] dataTemp = new byte[10000];
				dataindex = 0;
				int index = -1;
				for (int j = 0; last < list.size() && dataindex < num; j++) {
					TemplateModel t = list.get(last++);
					dataindex += index < 0 ? 0 : Math.max(Integer.parseInt(t.getSubIndex()) - index - 1, 0);
					index = Integer.parseInt(t.getSubIndex());
					DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
					writeData = DataTypeUtils.getTypeData(t.getWriteData(), typeModel);
					int len = writeData.length;
					System.arraycopy(writeData, 0, dataTemp, dataindex, len);
					dataindex += len;
				}
				byte[] data = new byte[dataindex];
				System.arraycopy(dataTemp, 0, data, 0, dataindex);
				model.setAddr(cmd.getAddr());
				model.setStartSubIndex(cmd.getStartSubIndex());
				model.setData(data);
				model.setNum(num);
				model.setType(ModbusModel.WRITE);
				model.setSyncMode(1);

				if(cmd.getType() == ModbusModel.CAN_READ_PARAM_FUNC){
					model.setSyncMode(0);
					model.setType(ModbusModel.CAN_WRITE_PARAM_FUNC);
				}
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
	public String freshReturnData(ModbusModel model,
			TemplateModel templateModel) {
		List<TemplateModel> list = null;
		DataTypeModel typeModel = null;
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
		if(model.getStartSubIndex() >= 0){
			index = model.getStartSubIndex();
		}
		for (int id = 0; id < data.length; id++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (StringUtils.isBlank(t.getAddr()) || !t.getAddr().equals(startAddr + "") || index != subIndex) {
						continue;
					}
					typeModel = DataTypeUtils.getDataType(t.getType());
					if(t != templateModel){
						id = id + typeModel.getLen() - 1;
						break;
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

	/**
	 * 判断是否为读返回的最后一帧
	 */
	public boolean isLastData(int id, byte[] data) {
		// Bit 7 of byte 0 is the last-segment flag that getCommand sets, and it counts only on
		// read-return frames of at least 2 bytes.
		if(data != null && data.length >= 2){
			int x = (data[0] >> 7) & 0x1;
			int func = (id >> 25) & 0xf;
			if(x == 1 && func == CAN_READ_RETURN_FUNC){
				return true;
			}
		}
		return false;
	}

	public int getSlave() {
		return slave;
	}

	/**
	 * 生成读返回的确认回复帧，源地址与目标地址互换
	 */
	@Override
	public VCI_CAN_OBJ.ByReference getConfirmRetData(VCI_CAN_OBJ.ByReference rev) {
		// Confirms only read-return frames with bit 5 of data byte 0 set. The confirm id uses
		// function 0x0A, keeps the network bit and the low byte, and swaps bytes 1 and 2 of the
		// received id. For example, 0x1205640D gives 0x1464050D. The data is copied unchanged.
		VCI_CAN_OBJ.ByReference conRetData = null;
		if(rev != null && ((rev.ID >> 25) & 0xf) == CAN_READ_RETURN_FUNC && ((rev.Data[0] >> 5) & 0x1) == 1){
			conRetData = new VCI_CAN_OBJ.ByReference();
			byte[] retData = new byte[rev.DataLen];
			int id = CAN_READ_CONFIRM_FUNC;
			id = ((id << 0x1) | ((rev.ID >> 24) & 0x1));
			id = ((id << 0x8) | ((rev.ID >> 8) & 0xff));
			id = ((id << 0x8) | ((rev.ID >> 16) & 0xff));
			id = ((id << 0x8) | (rev.ID & 0xff));
			System.arraycopy(rev.Data, 0, retData, 0, rev.DataLen);
			conRetData.Data = retData;
			conRetData.ID = id;
			conRetData.DataLen = rev.DataLen;
			return conRetData;
		}
		return null;
	}

	@Override
	public boolean beforeWrite() {
		return beforeRead();
	}

	@Override
	public boolean beforeWriteAll() {
		return beforeRead();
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
	 * 生成分段命令字节
	 * bit6为首段标志，bit7为末段标志，低5位为本段数据长度
	 */
	protected byte getCommand(int totalSegment, int currentSegment, int left) {
		// A single 4-byte segment gives 0x40 | 0x80 | 4 = 0xC4. A middle segment with 10 bytes
		// still left gives 6, because a frame carries at most 6 data bytes.
		int ret = 0;
		if(currentSegment == 1){
			ret |= 0x40;
		}
		if(currentSegment == totalSegment){
			ret |= 0x80;
		}
		if(left <= 6){
			ret |= left & 0x1f;
		}else{
			ret |= 6;
		}
		return (byte) ret;
	}

	//读取设备状态的命令模板
	private ModbusModel getreadStatusModel() {
		// A fresh one-byte read of register 12 is built on each call. beforeRead expects a status
		// of 1 from it, and beforeReadWrite expects 3 or 4.
		ModbusModel readStatus = new ModbusModel();
		readStatus.setType(ModbusModel.READ);
		readStatus.setAddr(12);
		readStatus.setLoadingSection(0);
		readStatus.setRowsCount(1);
		readStatus.setNum(1);
		return readStatus;
	}

	/**
	 * 发送进入参数模式命令，并读取状态确认
	 */
	@Override
	public boolean beforeRead() {
		// Up to three attempts, each sending the enter command, waiting 100 ms and reading the
		// status. It returns true on the first status of 1. A failed attempt waits another 400 ms,
		// so a device that never answers costs about 1.5 s plus the send times.
		int reSendTimes = 3;
		boolean retBool = false;
		int i = 0;
		ModbusModel intoParam = new ModbusModel();
		intoParam.setType(ModbusModel.CAN_INTO_PARAM_FUNC);
		ModbusModel readStatus = getreadStatusModel();
		do{
			ModbusDeviceController.getInstance().syncSend(intoParam, 3);
			delay(100);
			ModbusModel retModel = ModbusDeviceController.getInstance().syncSend(readStatus, 3);
			int retVal = -1;
			if(retModel != null && retModel.getData() != null && retModel.getData().length >= 1){
				retVal = retModel.getData()[0];
			}
			if(1 == retVal){
				retBool = true;
				System.out.println("retBool :" + retBool);
				return retBool;
			}
			delay(400);
		}while(++i < reSendTimes);
		System.out.println("retBool :" + retBool);
		return retBool;
	}

	private void delay(int time) {
		// An interrupt ends the wait early; the exception is printed and not rethrown.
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
	 * 发送退出参数模式命令
	 */
	@Override
	public boolean afterRead() {
		// Sends the exit command only when a protocol is registered with the controller. It
		// returns true when the send did not throw, whatever the device answered.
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

	@Override
	public boolean isReadEnd(int request, int current, byte[] buffer) {
		boolean ret = false;
		if(buffer != null && buffer.length >= 1){
			if(current >= request){
				return true;
			}
		}
		return ret;
	}
	
	/**
	 * 获取数据类型占用的行数，类型17按4行计算，其他为1行
	 * @param dTypeModel
	 * @return
	 */
	public int getDataTypeRows(DataTypeModel dTypeModel){
		// parseCommands adds these rows to a command's row count and keeps the count under 255.
		if(dTypeModel.getType() == DataTypeModel.TYPE_DATETIME3){
			return 4;
		}
		return 1;
	}
	
	@Override
	public int getStartSubIndex(byte[] datas) {
		//首段标志置位时返回起始子索引
		if(((datas[0]>>6)&0x1) == 0x1){
			// Bit 6 is the first-segment flag from getCommand; [46 03 …] gives 3. Byte 1 is
			// returned signed, so values of 0x80 and above come back negative.
			return datas[1];
		}
		return -1;
	}
}
