/*
 * Encodes and decodes a segmented CAN protocol for reading and writing device registers and
 * parameter blocks. parseCommend walks template nodes and groups their rows into read commands,
 * and getNodeWriteData turns those commands into writes. getCanSend encodes a command with
 * parseCmdData, builds its ID with getsendId and the expected reply ID with getReviceId, then cuts
 * the payload into 8-byte frames; getSend encodes under a lock without framing. Incoming frames
 * are filtered by isUseful and unpacked by SplitData, and freshReturnData writes the decoded
 * values back into template rows. beforeRead and afterRead bracket sessions with enter and exit
 * parameter-mode commands sent through ModbusDeviceController, and block transfers add a status
 * handshake; setSlave sets both the slave byte stored on encoded models and the default
 * destination in each ID, while the source byte stays 100.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.common.Cache;
import cn.com.teltavio.core.driver.impl.VCI_CAN_OBJ;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DataTypeModel;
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
 * 一个CAN协议规则
 */
public class CanHuYongProtocol extends ProtocolAbstract{
	SimpleDateFormat fullDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");;
	SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Default reply timeout returned by getTimeOut; setTimeOut replaces it.
	 */
	private int timeOut = 2000;
	/**
	 * Set together with object by setSlave; parseCmdData copies its low byte onto each model it
	 * encodes.
	 */
	private int slave = 0;
	//发起命令的设备ID
	protected int source = 100;
	//目的设备ID
	protected int object = 0;
	/**
	 * Function codes carried in bits 25-28 of the CAN ID: write 2 and its ack 3, read 8, its reply
	 * 9, and the confirmation 0xa sent back for replies.
	 */
	public static final byte CAN_WRITE_FUNC = 0x02;
	public static final byte CAN_WRITE_ACK_FUNC = 0x03;
	public static final byte CAN_READ_FUNC = 0x08;
	public static final byte CAN_READ_CONFIRM_FUNC = 0x0a;
	public static final byte CAN_READ_RETURN_FUNC = 0x09;
	/**
	 * Static, so getSend calls on every instance of this class share one monitor; getCanSend does
	 * not take it.
	 */
	private static final String	LOCK	= "lock";
	protected int deviceType1 = 0;
	/**
	 * Encodes the command, runs the block handshake and stores the encoded bytes as the model's
	 * expected reply, all under the class-wide lock so concurrent handshakes cannot interleave.
	 * parseCmdData must run first: for block reads it raises num by 5, and beforeReadWrite
	 * subtracts that 5 again.
	 */
	@Override
	public byte[] getSend(ModbusModel data) {
		byte[] sendData = null;
		/*
		 *同步处理协议中的多次操作，保证一次操作后另一次操作才能开始
		 */
		synchronized (LOCK)
		{
			sendData = parseCmdData(data);
			beforeReadWrite(data);
			data.setRetData(sendData);
		}
		return sendData;
	}
	/**
	 * Same encoding and handshake as getSend but without the lock, then the payload is cut into
	 * CAN frames of at most 8 bytes that all share one ID from getsendId; the expected reply ID is
	 * stored on the model. A null payload returns null before any handshake.
	 */
	@Override
	public VCI_CAN_OBJ.ByReference[] getCanSend(ModbusModel data) {
		byte[] datas = this.parseCmdData(data);
		data.setRetData(datas);
		if(datas==null){
			return null;
		}
		this.beforeReadWrite(data);
		int writeSegs = 1,writeLen = 8;
		// Ceiling division: 19 bytes give 2 full frames plus one, so 3 frames of 8, 8 and 3 bytes.
		writeSegs = datas.length/8;
		if(datas.length%8 !=0 ){
			writeSegs++;
		}
		// Builds an array of writeSegs frame structures that getStruct then fills one by one.
		VCI_CAN_OBJ.ByReference[] ret = (VCI_CAN_OBJ.ByReference[]) new VCI_CAN_OBJ.ByReference().toArray(writeSegs);
		byte[] writeData = null;
		int sendId = getsendId(data);
		data.setSendId(sendId);
		data.setRetId(getReviceId(sendId));
		for(int i=0;i<ret.length;i++){
			if(i == writeSegs-1){
				writeLen = datas.length%8;
				//当len等于0的时候说明，当前的8个字节都有数据
				writeLen = writeLen == 0?8:writeLen;
			}else{
				writeLen = 8;
			}					
			writeData = new byte[writeLen];
			System.arraycopy(datas, i*8, writeData, 0, writeLen);
			ret[i] = getStruct(ret[i], sendId, writeData);
		}
		return ret;
	}
	
	/*
	 * 填充CAN帧结构，ID大于等于2047时使用扩展帧。
	 */
	public  static VCI_CAN_OBJ.ByReference getStruct(VCI_CAN_OBJ.ByReference canMsg,int id,byte[] data){
		byte[] reserver = new byte[3];
		int timeStamp = 0;
		canMsg.Data = data;
		canMsg.DataLen = (byte)data.length;
		canMsg.ID = id;
		// IDs built by getsendId put the function code at bit 25 and up, so any ID with a nonzero
		// function code is far above 2047 and goes out as an extended frame.
		if(id >=2047){
			canMsg.ExternFlag = 1;
		}else{
			canMsg.ExternFlag = 0;
		}
		canMsg.SendType = 1;
		canMsg.Reserved = reserver;
		canMsg.TimeFlag = 0;
		canMsg.TimeStamp = timeStamp;
		canMsg.RemoteFlag = 0;
		return canMsg;
	}
	/**
	 * 整包读写前发送确认命令并读取设备状态，最多重试3次
	 * @param data
	 */
	private void beforeReadWrite(ModbusModel data){
		// Only whole parameter-block reads and writes get the handshake; every other type returns
		// at once.
		if(data.getType() == ModbusModel.CAN_READ_PARAM_FUNC|| data.getType()==ModbusModel.CAN_WRITE_PARAM_FUNC){
			int writeTimes = 3;
			int i = 0;
			boolean retBool = false;
			int retVal=-1;
			ModbusModel readStatus = this.getreadStatusModel();
			ModbusModel model = new ModbusModel();
			model.setAddr(data.getAddr());
			model.setType(data.getType() == ModbusModel.CAN_READ_PARAM_FUNC?ModbusModel.CAN_BEFORE_READ_FUNC:ModbusModel.CAN_BEFORE_WRITE_FUNC);
			// For reads, parseCmdData has already added 5 to num, so subtracting 5 announces the
			// plain data length; a 10-byte block stored as 15 announces 10.
			model.setNum(data.getType() == ModbusModel.CAN_READ_PARAM_FUNC ? data.getNum()-5 : data.getNum());
			model.setObject(data.getObject());
			model.setDeviceType(data.getDeviceType());
			readStatus.setObject(data.getObject());
			readStatus.setDeviceType(data.getDeviceType());
			// Each attempt announces the transfer, waits 100 ms, then reads the one-byte status at
			// address 12; the loop stops once the status is 3 for a read or 4 for a write, or
			// after three attempts. Nothing is returned either way, so the caller goes on to send
			// the block.
			do {
				ModbusDeviceController.getInstance().syncSend(model, 2);
				delay(100);
				ModbusModel readModel = ModbusDeviceController.getInstance().syncSend(readStatus, 2);
				delay(5);
				if (readModel != null && readModel.getData() != null&& readModel.getData().length >= 1){
					retVal = readModel.getData()[0];
				}
				if((data.getType() == ModbusModel.CAN_READ_PARAM_FUNC&&3==retVal) || (data.getType()==ModbusModel.CAN_WRITE_PARAM_FUNC&&4==retVal)){
					retBool = true;
				}
				i++;
			}while( i<3&&retBool!=true);
		}
	}
	/**
	 * Treats the first data byte as the target address; for BUTTONSEND it returns bytes 1 to
	 * length-3, dropping the last two, so [a,b,c,d,e,f] gives [b,c,d]. Data shorter than 3 bytes
	 * makes the array size negative and throws. The whole original data becomes the expected
	 * reply.
	 */
	@Override
	public byte[] getButtonSend(ModbusModel data) {
		byte[] sendData = data.getData();
		byte[] retData = new byte[sendData.length-3];
		int type = data.getType();
		if(type == ModbusModel.BUTTONSEND){
			System.arraycopy(sendData,1, retData, 0, retData.length);
		}
		data.setRetData(sendData);//按键发送的命令的返回值为发送命令本身
		data.setAddr(sendData[0]);
		return retData;
	}

	/**
	 * Wraps raw reply bytes in a new incoming model that copies address, count, type, node, slave
	 * and function from the request. Only replies to block reads are unpacked: bytes 0-1 hold the
	 * block address low byte first, byte 2 the length, and data follows from byte 3, so
	 * [0x34,0x12,2,a,b] gives address 0x1234, num 2 and data [a,b]. Other replies keep the raw
	 * bytes as data.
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
		int slave = model.getSlave();
		int func = model.getFunc();
		revice.setSlave((byte)slave);
		revice.setFunc((byte)func);
		byte[] data = ret;
		int addr = -1;
		if(ret!=null&&(func == CAN_READ_FUNC)&&(model.getType() == ModbusModel.CAN_READ_PARAM_FUNC)){
			if(ret.length >= 5){
				try{
					int len = ret[2]&0x000000ff;
					data = new byte[len];
					addr = ret[1]&0x000000ff;
					
					addr = addr<<8 | ret[0] &0x000000ff;
					revice.setAddr(addr);
					revice.setNum(len);
					// If the stated length runs past the reply the copy throws and is logged;
					// address and num are already updated and data stays a zero-filled array of
					// that length.
					System.arraycopy(ret, 3, data, 0, len);
				}catch (Exception e) {
					System.out.println(new StringBuilder("SplitData: model.getAddr():").append(model.getAddr()).toString());
					e.printStackTrace();
				}
			}
		}
		// retData carries the unpacked data and srcRetData the bytes as received.
		revice.setRetData(data);
		revice.setSrcRetData(ret);
		return revice;
	}

	/**
	 * Bits 25-28 of pos hold the function code; only reads carry a length, taken from byte 2.
	 * Being a signed byte, a value above 127 comes out negative, which getFrameData treats as no
	 * frame.
	 */
	@Override
	public int getReadLength(int pos, byte[] buf) {
		int length = 0;
		int func = (pos>>25)&0x0000000f;
		if(func == CAN_READ_FUNC){
			length = buf[2];
		}		
		return length;
	}
	
	/**
	 * Derives the ID a reply to a sent ID carries: the function code (reads become read-return 9),
	 * the same network bit, the request's destination byte as sender, this side's source as
	 * receiver, and the same low byte. Example: 0x1064010D (read, source 100, object 1, low byte
	 * 0x0D) maps to 0x1201640D. Writes, IDs whose top half is 0x4f0 and the fixed firmware-read ID
	 * map to 0.
	 */
	@Override
	public int getReviceId(int id) {
		if(id == 0x9E6FFFF){
			return 0;//本协议当接收到ID为0的CAN时不作处理，
		}
		int ret = 0;
		int func = (id>>25)&0x0000000f;
		int networkId = (id>>24)&0x00000001;
		int src = (id>>8)&0x000000ff;//根据规则-1，目的ID相当于接收方得ID
		int idHigh = (id>>16)&0x0000ffff;
		if(func == CAN_WRITE_FUNC||idHigh == 0x4f0){
			return 0;
		}else{
			if(func == CAN_READ_FUNC)func = CAN_READ_RETURN_FUNC;
			ret = func&0x0000000f;
			ret = ret<<1 | networkId&0x00000001;
			ret = ret<<8 | src &0x000000ff;
			ret = ret<<8 | source &0x000000ff;
			ret = ret<<8 | id &0x000000ff;
		}		
		return ret;		
	}

	/**
	 * Packs the ID from high bits to low: function code, device-type bit, source 100, destination
	 * object, then a low byte that is the register address for plain reads and writes, 0xb for the
	 * enter, force-enter, exit and handshake commands, 0xd for block reads and 0xe for block
	 * writes. Example: func 8, device-type bit 0, object 1, block read gives 0x1064010D. func must
	 * already be set, which parseCmdData does; an object of -1 falls back to setSlave's value.
	 */
	@Override
	public synchronized int getsendId(ModbusModel model) {
		int type = model.getType();
		int func = model.getFunc();
		int addr = model.getAddr();
		if(type == ModbusModel.FIRMWARE_READ) {
			return 0x9E6FFFF;
		}
		int id = func;
		int object = model.getObject();
		if(object==-1) {
			object = this.object;
		}
		id = id<<1 | (model.getDeviceType() & 0x00000001);
		id = id<<8 | source&0x000000ff;
		id = id<<8 | object&0x000000ff;
		if(type == ModbusModel.CAN_BEFORE_READ_FUNC || type == ModbusModel.CAN_BEFORE_WRITE_FUNC || type == ModbusModel.CAN_INTO_PARAM_FUNC || type == ModbusModel.CAN_EXIT_PARAM_FUNC || type == ModbusModel.CAN_FORE_INTO_PARAM_FUNC) {
			addr = 0xb;
		}else if(type == ModbusModel.CAN_READ_PARAM_FUNC) {
			
			addr = 0xd;
		}else if(type == ModbusModel.CAN_WRITE_PARAM_FUNC) {
			
			addr = 0xe;
		}
		id = id<<8 | addr&0x000000ff;
		
		return id;
	}
	
	/**
	 * 把命令转化成可以发送的CAN命令及数据
	 * 
	 * @param model
	 * @return
	 */
	protected byte[] parseCmdData(ModbusModel model) {
		// Dispatches on the model type to build the payload and, for most types, records the
		// function code and slave byte on the model for getsendId. Button, debug and firmware
		// types delegate and leave func untouched, stay-in-boot sets func itself, and an unlisted
		// type returns null with func set to read.
		int type = model.getType();
		byte func = CAN_READ_FUNC;
		int length = 8;
		byte [] wdata = new byte[6];		
		int byteLength = model.getNum();
		byte slave = (byte) (this.slave&0x000000ff);
		int writeseg = 1;
		byte[] data = null;
		// Block write: address (low byte first) and count in front of the data, closed by a CRC-16
		// over the first num+3 bytes stored low byte first.
		if(type == ModbusModel.CAN_WRITE_PARAM_FUNC){
			func = CAN_WRITE_FUNC;
			wdata = new byte[byteLength + 5];//CRC校验长度也包含在内了
			wdata[0] = (byte)(model.getAddr()&0x000000ff);
			wdata[1] = (byte)((model.getAddr()>>8)&0x000000ff);
			wdata[2] = (byte)(model.getNum()&0x000000ff);
			System.arraycopy(model.getData(), 0, wdata, 3, byteLength);
			int crc = CRCUtil.getCrc16(wdata, byteLength + 3);
			wdata[wdata.length - 2] = (byte)(crc&0x000000ff);
			wdata[wdata.length - 1] = (byte)((crc>>8)&0x000000ff);
			// The block is then split like a plain write, 6 bytes per segment behind a command
			// byte and an offset byte. Example: num 4 gives a 9-byte block, 2 segments and 13
			// bytes: [0x46,0,six bytes] then [0x83,6,three bytes].
			byteLength = byteLength + 5;
			writeseg = byteLength/6;
			if(byteLength%6 != 0){
				writeseg ++;
			}
			length = writeseg*2 + byteLength;
			data = new byte[length];
			for(int i=0;i<writeseg;i++){
				// Every segment but the last takes exactly 8 output bytes, so getCanSend's 8-byte
				// cut puts one segment in each CAN frame.
				int offset = i*8;
				int left = wdata.length - i*6;
				data[0+offset] = this.getCommand(writeseg, i+1, left);
				// The offset is the byte position within the block, cast to a byte so it wraps
				// past 255.
				data[1+offset] = (byte) (i*6);
				System.arraycopy(wdata, i*6, data, 2+offset, (left>=6)?6:left);
			}
		}else{
			// Plain write: no header or CRC, and the offset byte is the sub-index, startSubIndex
			// plus 6 per segment.
			if(type == ModbusModel.WRITE){
				func = CAN_WRITE_FUNC;
				//写数据按每包6字节分包发送
				writeseg = byteLength/6;
				if(byteLength%6 != 0){
					writeseg ++;
				}
				length = writeseg*2 + byteLength;
				data = new byte[length];
				for(int i=0;i<writeseg;i++){
					int offset = i*8;
					int left = byteLength - i*6;
					data[0+offset] = this.getCommand(writeseg, i+1, left);
					data[1+offset] = (byte) (i*6+model.getStartSubIndex());//写的时候子单元是开始单元
					System.arraycopy(model.getData(), i*6, data, 2+offset, (left>=6)?6:left);
				}
			}else if(type == ModbusModel.BUTTONSEND||type == ModbusModel.DEBUGSEND){
				return getButtonSend(model);
			}else if(type == ModbusModel.FIRMWARE_READ||type == ModbusModel.FIRMWARE_WRITE){
				return parseFirmwareCmdData(model);
			}else{
				// Plain reads send 0x20, the start sub-index and the row count; event reads below
				// encode the same way.
				if(type == ModbusModel.FIRMWARE_READ || type == ModbusModel.READ || type == 3){
					func = CAN_READ_FUNC;
					data = new byte[3];
					data[0] = 0x20;
					data[1] = (byte)(model.getLoadingSection()&0xff);
					data[2] = (byte)(model.getRowsCount()&0x0000000ff);					
				}else if(type == ModbusModel.CAN_READ_EVENT_FUNC){
					func = CAN_READ_FUNC;
					data = new byte[3];
					data[0] = 0x20;
					data[1] = (byte)(model.getLoadingSection()&0xff);
					data[2] = (byte)(model.getRowsCount()&0xff);
				}else if(type == ModbusModel.CAN_READ_PARAM_FUNC){
					// The larger count is written back to the model, which beforeReadWrite relies
					// on; encoding the same model twice adds 5 twice. Byte 1 stays 0.
					int rqNum = model.getNum() + 5;
					model.setNum(rqNum);
					func = CAN_READ_FUNC;
					data = new byte[3];
					data[0] = (byte) 0xe0;
					data[2] = (byte)(rqNum&0x000000ff);//读回来块地址的长度
				}else if(type == ModbusModel.CAN_EXIT_PARAM_FUNC){
					func = CAN_WRITE_FUNC;
					data = new byte[4];
					data[0] = (byte) 0xc1;
					data[2] = 0;
					data[3] = (byte) 0xff;
				}else if(type == ModbusModel.CAN_INTO_PARAM_FUNC){
					func = CAN_WRITE_FUNC;
					data = new byte[4];
					data[0] = (byte) 0xc1;
					data[2] = (byte) 0xff;
					data[3] = 0;
				}else if(type == ModbusModel.CAN_FORE_INTO_PARAM_FUNC){
					func = CAN_WRITE_FUNC;
					data = new byte[4];
					data[0] = (byte) 0xc1;
					data[2] = 0x01;
					data[3] = 0;
				}else if(type == ModbusModel.CAN_BEFORE_READ_FUNC||type == ModbusModel.CAN_BEFORE_WRITE_FUNC){
					int reqnum = model.getNum();
					func = CAN_WRITE_FUNC;
					data = new byte[8];
					data[0] = (byte) 0xc3;
					data[1] = 0x01;
					if(type == ModbusModel.CAN_BEFORE_READ_FUNC){						
						data[2] = 0x01;
					}else if(type == ModbusModel.CAN_BEFORE_WRITE_FUNC){
						data[2] = 0x02;
					}					
					data[3] = 0;
					data[4] = (byte)(model.getAddr()&0x000000ff);
					data[5] = (byte)((model.getAddr()>>8)&0x000000ff);
					data[6] = (byte)(reqnum&0x000000ff);
					data[7] = (byte)((reqnum>>8)&0x000000ff);
				}else if(type==ModbusModel.STAY_IN_BOOT_FUNC){
					func = ModbusModel.STAY_IN_BOOT_FUNC;
					model.setFunc(func);
					return parseStayInBootData();
				}
			}
		}
		model.setFunc(func);
		model.setSlave(slave);
		return data;		
	}
	private byte[] parseStayInBootData() {
		byte []  stay = new byte [4];
		stay[0] = (byte) 0xc1;
		stay[2] = 0x55;
		stay[3] = (byte) 0xaa;
		return stay;
	}
	/**
	 * 用于各保存升级的程序的数据准备
	 * @param model
	 * @return
	 */
	protected byte[] parseFirmwareCmdData(ModbusModel model){
		// Firmware commands are sent as the model's data unchanged.
		return model.getData();
	}
	/**
	 * Single-segment command byte: both top flags (first and last, as in the three-argument form)
	 * plus the count in the low 5 bits, so 3 gives 0xC3.
	 */
	protected byte getCommand(int num){
		int ret = 0x3;
		ret = ret<<6 | num&0x1f;//保留其它的位
		return (byte) (ret);	
	}
	/**
	 * Rebuilds the shared register map from the sub-nodes of the first node, keyed by each
	 * sub-node's index as a string. An empty sub-list leaves the old map in place, and an empty
	 * list makes get(0) throw.
	 */
	private void parseRegisters(List<DataNode> list) {
		DataNode d = null;
		if(list != null ){
			d = list.get(0);
			Map<String,DataNode> registerMap = TemplateController.getInstance().getRegisterMap();
			List<DataNode> subs = d.getSub();
			if(subs != null && subs.size()>0){
				registerMap.clear();
				for(DataNode dn : subs){
					registerMap.put(dn.getIndex()+"", dn);
				}
			}
		}
		
	}
	/**
	 * Resolves the node for an incoming model from a per-device cache: bits 16-23 of the reply ID
	 * give the sending device, which with its device-type name forms the key. On a miss the
	 * template list for that type is deep-copied so each device has its own rows, registered as an
	 * export sheet and indexed by node ID before caching. The address then selects the node,
	 * stored on the model, and its parent's rows are returned; null if anything is missing or
	 * throws.
	 */
	private List<TemplateModel> freshReturnData(ModbusModel model) {
		if(model == null){
			return null;
		}
		try{
			int tempId = (model.getId()>>16&0x000000ff);
			String nodeName = DeviceTypeUtils.getDeviceType(tempId);
			String key = nodeName +""+ tempId;
			Map<String,DataNode> otherRegisterMap = Cache.getInstance().getOtherRegisterMap().get(key);
			if(otherRegisterMap == null){
				List<DataNode> list = TemplateController.getInstance().getOtherRegisterMap().get(DeviceTypeUtils.getDeviceType(tempId));
				if(list != null){
					list = SerializationUtils.deepCopyObject(list);
					parseExportDataNode(list,key);
					otherRegisterMap = parseOtherRegisters(list);
					if(key != null && otherRegisterMap != null){
						Cache.getInstance().getOtherRegisterMap().put(key, otherRegisterMap);	
					}
				}			
			}
			if(otherRegisterMap == null){
				return null;
			}
			DataNode dn = otherRegisterMap.get(model.getAddr()+"");
			if(dn == null ){
				return null;
			}else{
				model.setNode(dn);
			}
			return dn.getParent().getAllRow();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Creates one export sheet per name, holding the parent of each listed node as a sub-node plus
	 * all their rows, and registers it with the export controller and both caches; a name already
	 * present is left untouched.
	 */
	private void parseExportDataNode(List<DataNode> list,String name) {
		if(list == null){
			return;
		}
		boolean isNew = (Cache.getInstance().getExportDataNode().get(name) == null);
		if(isNew){
			try{
				DataNode dn = new DataNode();
				dn.setName(name);
				dn.setNodeType(DataNode.NODETYPE_SHEET);
				List<DataNode> listTemp = new ArrayList<DataNode>();
				dn.setSub(listTemp);
				List<TemplateModel> tempList = dn.getAllRow();
				if(tempList == null ){
					tempList = new ArrayList<TemplateModel>();
					dn.setAllRow(tempList);
				}
				for(DataNode d : list){					
					tempList.addAll(d.getParent().getAllRow());
					listTemp.add(d.getParent());
				}
				ExportServiceController.getInstance().addExportNode(dn);
				Cache.getInstance().getExportDataNode().put(name, dn);
				Cache.getInstance().getListDataNode().add(dn);
			}catch (Exception e) {
				e.printStackTrace();
			}					
		}
	}
	/**
	 * Indexes nodes by their ID as a string; a null or empty list gives null, which the caller
	 * treats as no map.
	 */
	private Map<String, DataNode> parseOtherRegisters(List<DataNode> list) {
		if(list != null && list.size()>0){
			Map<String,DataNode> map = new ConcurrentHashMap<String, DataNode>();
			map.clear();
			for(DataNode d : list){
				map.put(d.getId()+"", d);
			}
			return map;
		}
		return null;
	}
	/**
	 * The register list is recognised by identity and also refreshes the shared register map
	 * first; each node's commands are then cleared, rebuilt by parseCmds, and retagged if the node
	 * is the record sheet.
	 */
	@Override
	public void parseCommend(List<DataNode> list) {
		DataNode d = null;
		if(TemplateController.getInstance().getRegisters() == list){
			parseRegisters(list);
		}
		for(int i=0;i<list.size();i++){
			d= list.get(i);
			if(d != null ){
				d.getModbusCmds().clear();
				this.parseCmds(d);
				this.parseEventModel(d);
			}
		}
	}
	
	/**
	 * Event reads encode like plain reads in parseCmdData; only the type differs.
	 */
	private void parseEventModel(DataNode d) {
		if(TemplateController.getInstance().getRecordSheet() == d){
			List<ModbusModel> list = d.getModbusCmds();
			if(list != null && list.size()>0){
				for(ModbusModel m : list){
					m.setType(ModbusModel.CAN_READ_EVENT_FUNC);
				}
			}
		}
	}
	
	/**
	 * 根据当前的ID和数据，判断是否是有用的数据，对于错误的数据将不返回结果给上层。
	 */
	@Override
	public ModbusModel isUseful(int id, byte[] datas,int length) {
		// Accepts function codes 6, write-ack 3 and read-return 9; others give null. The first two
		// bytes are the command byte and sub-index, so the model gets the rest as data, the count
		// from the command's low 5 bits, the start sub-index from byte 1 and the address from the
		// ID's low byte, which also picks the register node. A frame shorter than 2 bytes throws.
		int func = (id>>25)&0x0000000f;
		if(func == 0x6 || func == CAN_WRITE_ACK_FUNC || func == CAN_READ_RETURN_FUNC){
			byte[] retData = new byte[length-2];
			System.arraycopy(datas, 2, retData, 0, length-2);
			ModbusModel revice = new ModbusModel();
			revice.setDirect(1);
			revice.setTime(System.currentTimeMillis());
			revice.setAddr(id&0x000000ff);
			revice.setNum(length-2);
			revice.setStartSubIndex(datas[1]&0x000000ff);
			revice.setId(id);
			revice.setRowsCount((datas[0]&0x0000001f));
			revice.setData(retData);
			revice.setSrcRetData(retData);
			revice.setRetData(retData);
			revice.setType(ModbusModel.READ);
			revice.setNode(TemplateController.getInstance().getRegisterMap().get(revice.getAddr()+""));
			return revice;
		}
		return null;
	}
	/**
	 * Walks the tree depth first; a group node gets its own commands and also appends them to its
	 * parent's list. Each node clears its list before its children run, so commands pushed up by
	 * children are kept.
	 */
	protected void parseCmds(DataNode d) {
		if(d== null){
			return;
		}
		d.getModbusCmds().clear();
		if (d.getNodeType() == DataNode.NODETYPE_GROUP) {
			d.getModbusCmds().addAll(this.parseCommands(d));
			d.getParent().getModbusCmds().addAll(d.getModbusCmds());
		}
		if(d.getSub()!=null&&d.getSub().size()>0){
			for(int i=0;i<d.getSub().size();i++){
				this.parseCmds(d.getSub().get(i));
			}
		}
		
	}
	/**
	 * Any unparsable value, null included, becomes -10.
	 */
	private int parseInt(String s){
		try{
			return Integer.parseInt(s);
		}catch (Exception e) {
			return -10;
		}
	}

	/**
	 * Turns a group's rows, sorted by TiCommandCompare, into read commands. Rows with cycle 1 are
	 * block rows merged by contiguous address; other rows merge into plain reads by equal index. A
	 * failed merge test starts a new command, and the previous one is kept only if its address is
	 * non-negative and num positive. The node is writable only if every row is RW and every
	 * sub-index parses.
	 */
	protected List<ModbusModel> parseCommands(DataNode d) {
		List<TemplateModel> list  = new ArrayList<TemplateModel>();
		list.addAll(d.getAllRow());
		if(list != null){
			Collections.sort(list,new TiCommandCompare());
		}
		int index,addr,cycle,type,subIndex;
		List<ModbusModel> modbusCmdsList = new ArrayList<ModbusModel>();
		ModbusModel model = new ModbusModel();
		int lastAddr = -10;
		int lastType = -1;
		subIndex = -10;
		int lastSubIndex =0;
		int lastIndex  = -10;
		int rowLen;//当前参数的长度
		boolean canWrite = true;
		for (int i = 0; i < list.size(); i++) {
			try{
				TemplateModel temp = list.get(i);
				if (temp!= null) {
					rowLen = 0;
					index = parseInt(temp.getIndex());
					addr = this.parseInt(temp.getAddr());
					cycle = this.parseInt(temp.getCycle());
					int canChannel = this.parseInt(temp.getCanChannel());
					type =  "RW".equalsIgnoreCase(temp.getReadType())?1:0;
					DataTypeModel typeModel = DataTypeUtils.getDataType(temp.getType());
					// Unlike the other fields a bad sub-index throws; the catch skips the row and
					// clears canWrite.
					subIndex = Integer.parseInt(temp.getSubIndex());
					canWrite = canWrite & (type==1?true:false);
					if (cycle == 1) {
						// lastAddr is the previous address plus its byte length, so equality means
						// this row starts right after the previous one, e.g. a 2-byte row at 10
						// then one at 12. Merged blocks stay under 100 bytes.
						rowLen = typeModel.getLen();
						//地址相同、type相同且合并后长度不超过100时合并，否则开始分割一个新的
						if (addr == lastAddr
								&& (lastType == type)
								&& (model.getNum() + typeModel.getLen()) < 100) {
							model.setRowsCount(model.getRowsCount() + 1);// 如果地址相同，rows加1
							model.setNum(model.getNum()+ typeModel.getLen());
							//判断如果为连续地址，但存在行数缺少的情况下，应该更改列数的数量
							if((lastSubIndex+1)<subIndex){
								// Each missing sub-index between this row and the last adds one
								// byte and one row, e.g. sub-indices 2 then 5 add 2; rowLen grows
								// too so lastAddr stays in step.
								int len = subIndex - lastSubIndex-1;
								model.setRowsCount(model.getRowsCount() + len);// 如果地址相同，rows加len
								model.setNum(model.getNum() + len);
								rowLen = rowLen +len;
							}
						} else {
							if(model.getAddr()>=0&&model.getNum()>0){
								modbusCmdsList.add(model);
							}
							model = new ModbusModel();
							model.setType(ModbusModel.CAN_READ_PARAM_FUNC);
							model.setAddr(addr);
							model.setLoadingSection(subIndex);
							model.setRowsCount(1);
							model.setNum(typeModel.getLen());
							// lastSubIndex carries over across commands and starts at 0, so a
							// first row at sub-index 3 also reserves 2 bytes.
							if((lastSubIndex+1)<subIndex){
								// As in the merge branch, one byte per missing sub-index. Example:
								// last sub-index 2, this one 5, gives 2.
								int len = subIndex - lastSubIndex-1;
								model.setRowsCount(model.getRowsCount() + len);// 如果地址相同，rows加len
								model.setNum(model.getNum() + len);
								rowLen = rowLen +len;
							}
						}
					} else {
						if (index == lastIndex
								&& (lastType == type)
								&& (model.getRowsCount()
										+ getDataTypeRows(typeModel)) < 255) {
							// Plain reads merge rows with the same index and read type while the
							// row count stays under 255, a DATETIME3 field counting as 4 rows; one
							// row on CAN channel 1 marks the whole command for auto-update.
							if(canChannel==1){
								model.setAutoUpdate(1);
							}
							model.setNum(model.getNum() + typeModel.getLen());
							model.setRowsCount(model.getRowsCount()+ this.getDataTypeRows(typeModel));
							//判断如果为连续地址，但存在行数缺少的情况下，应该更改列数的数量
							if((lastSubIndex+1)<subIndex){
								int len = subIndex - lastSubIndex-1;
								model.setRowsCount(model.getRowsCount() + len);// 如果地址相同，rows加len
								model.setNum(model.getNum() + len);
							}
						} else {
							// Plain reads carry sync mode 1, set both here and when they are
							// created.
							if(model.getAddr()>=0&&model.getNum()>0){
								model.setSyncMode(1);
								modbusCmdsList.add(model);
							}
							model = new ModbusModel();
							model.setType(ModbusModel.READ);
							model.setAddr(index);
							model.setLoadingSection(subIndex);
							model.setStartSubIndex(subIndex);
							model.setRowsCount(this.getDataTypeRows(typeModel));
							model.setNum(typeModel.getLen());	
							model.setSyncMode(1);
							if(canChannel==1){
								model.setAutoUpdate(1);
							}
						}
					}
					lastIndex = index;
					lastSubIndex = subIndex;
					// Each command keeps the group node, which freshReturnData later uses to find
					// the rows.
					model.setNode(d);
					lastAddr = (addr + rowLen);
					lastType = type;
				}
			}catch (NumberFormatException e) {
				e.printStackTrace();
				canWrite = false;
			}
		}
		// 把最后一个命令添加到集合里面
		if(model.getAddr()>=0&&model.getNum()>0){
			modbusCmdsList.add(model);
		}
		d.setCanWrite(canWrite);
		return modbusCmdsList;
	}
	/**
	 * 获取原来同一个地址的模版列表，或者一条特定的模版执行操作，返回需要更新的节点信息
	 * 更新界面的里面的初始值和返回值就在这一步覆盖进去的。
	 */
	@Override
	public DataNode freshReturnData(ModbusModel model,List<TemplateModel> list) {
		// Decodes reply bytes into rows of list. A row matches when its address equals startAddr
		// and, for plain reads, its sub-index equals a counter starting at the model's start
		// sub-index; block reads accept any sub-index and advance startAddr by each field's
		// length. id and the counter move one step per decoded field or unmatched byte. Example:
		// block read at 10, 3 bytes, a 2-byte row at 10 and a 1-byte row at 12 decode bytes 0-1
		// then byte 2. The last match's parent node is returned.
		DataNode ret = null;
		int id = 0;
		int index = 0;
		int startAddr = model.getAddr();
		byte[] data  = model.getRetData();
		if(model.getAddr()>=1000&&model.getSrcRetData()!=null){
			System.out.println(new StringBuilder("freshReturnData754 addr:").append(model.getAddr()).toString());
		}
		// Without a source reply to a read (writes get none) the rows keep their old values unless
		// clearing is configured.
		if(model.getSrcRetData()==null&&model.getType()!=ModbusModel.WRITE&&model.getType()!=16&&model.getType()!=ModbusModel.CAN_WRITE_PARAM_FUNC){
			// Clearing covers the whole first register sheet when the node hangs under it,
			// otherwise only the node's own rows.
			if(model.getNode()!=null&&ConfigurationController.getInstance().getConfiguration().isClearRetval()){
				if(model.getNode().getParent()== TemplateController.getInstance().getRegisters().get(0)){
					for(TemplateModel t:TemplateController.getInstance().getRegisters().get(0).getAllRow()){
						t.setRetVal("");
					}
								
				}else{
					for(TemplateModel t:model.getNode().getAllRow()){
						t.setRetVal("");
					}
				}
			}
			return model.getNode();
		}
		if( data==null||model.getNode() == null || model.getNode().getAllRow()==null||model.getNode().getAllRow().size()<=0){
				return model.getNode();
		}
			
		// A negative start sub-index leaves the counter at 0.
		if(model.getStartSubIndex()>=0){
			index = model.getStartSubIndex();
		}
		// Firmware and plain-write replies return without decoding; firmware reads return null.
		if(model.getType() == ModbusModel.FIRMWARE_READ){
			if(model.getAddr()>=1000&&model.getSrcRetData()!=null){
				System.out.println(new StringBuilder("model.getType()==ModbusModel.FIRMWARE_READ 786 addr:").append(model.getAddr()).toString());
			}
			return null;
		}else if(model.getType() == ModbusModel.FIRMWARE_WRITE){
			if(model.getAddr()>=1000&&model.getSrcRetData()!=null){
				System.out.println(new StringBuilder("model.getType()==ModbusModel.FIRMWARE_WRITE 791 addr:").append(model.getAddr()).toString());
			}
			return model.getNode();
		}else if(model.getType() == ModbusModel.WRITE || model.getType() == 16){
			if(model.getAddr()>=1000&&model.getSrcRetData()!=null){
				System.out.println(new StringBuilder("model.getType()==ModbusModel.FIRMWARE_WRITE 797 addr:").append(model.getAddr()).toString());
			}
			return model.getNode();
		}
		if(model.getAddr()>=1000&&model.getSrcRetData()!=null){
			System.out.println(new StringBuilder("812 object : ").append(object).append(" model.getId(): ").append(Integer.toHexString(model.getId())) .toString());
			System.out.println(new StringBuilder("freshReturnData813 addr:").append(model.getAddr()).toString());
		}
		while (id < data.length) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);// 更新数据列表的值
				int subIndex;
				try {
					subIndex = Integer.parseInt(t.getSubIndex());
					if(!StringUtils.isBlank(t.getAddr())&&t.getAddr().equals(startAddr+"")&&(index == subIndex||model.getType() ==ModbusModel.CAN_READ_PARAM_FUNC )){
						DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());			
						byte[] retData = new byte[typeModel.getLen()];
						System.arraycopy(data, id, retData, 0, typeModel.getLen());	
						// id moves to the field's last byte here; the id++ after the loop steps
						// past it.
						id = id + retData.length - 1;
						String str = DataTypeUtils.getTypeDatas(typeModel, retData);
						t.setRetVal(str);
						t.setCurrentValue(str);
						t.setTime(model.getTime());
						if(model.getType() ==ModbusModel.CAN_READ_PARAM_FUNC ){
							startAddr = startAddr + typeModel.getLen();
						}
						if (t.getNode().getParent() != null) {
							ret = t.getNode().getParent();
						} else {
							ret = t.getNode();
						}
						break;// 由于单元格不会有相同的就跳出来
					}
				}catch (Exception e) {
					System.out.println(new StringBuilder(t.getAddr()+" , getInfoName:").append(t.getInfoName()).append(" , subindex:").append(t.getSubIndex()).append(" ,index:").append(t.getIndex()).toString());
					this.logWriteData(data, new StringBuilder(model.getAddr()+"").append(":").toString());
					e.printStackTrace();
				}				
			}
			index++;
			id++;
		}
		return ret;
	}
	/**
	 * Prints the prefix then each byte as unpadded lowercase hex, so 0x0A shows as a.
	 */
	private void logWriteData(byte[] datas,String type){
		StringBuffer retStr = new StringBuffer(type);
		if(datas!=null){
			for(byte d:datas){
				retStr.append(Integer.toHexString(d&0x000000ff)).append(" ");
			}
		}else{
			retStr.append(" datas =null ");
		}		
		System.out.println(retStr.toString());
	}
	/**
	 * Left-pads the hex form with zeros and keeps the last len characters in upper case, so 255
	 * with len 4 gives 00FF; a len longer than the padded string returns it whole.
	 */
	public String getHex(int x,int len){
		String ret = "00000000000"+Integer.toHexString(x);
		ret = ret.length()<len?ret:ret.substring(ret.length()-len);
		ret = ret.toUpperCase();
		return ret;
	}
	/**
	 * Reads nine big-endian 16-bit words from the reply, word i from bytes 3+2i and 4+2i, and
	 * stores them on the first row when it is a FirmwareModel: words 0-8 go to protocol, device
	 * type, device number, chip type, software version, boot version, run state, run mode and
	 * current segment. The reply needs at least 21 bytes. The model's node is returned in every
	 * case.
	 */
	public DataNode updataFirmWareInfo(ModbusModel model, List<TemplateModel> list) {
		if(list != null && list.size()>0){
			TemplateModel tmodel = list.get(0);
			if(tmodel instanceof FirmwareModel){
				int[] userReadData = new int[9];
				byte[] data = model.getRetData();
				for(int i =0;i<9;i++){
					userReadData[i] = ((data[3+i*2]&0x000000ff)<<8 | data[4+i*2]&0x000000ff);
				}
				FirmwareModel models=(FirmwareModel) tmodel;
				int bootVersion=userReadData[5];
				int ProgramVersion=userReadData[4];
				int pro=userReadData[8];
				int runModel=userReadData[7];
				int runState=userReadData[6];
				int ecutype=userReadData[3];
				int canNum=254;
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
			return model.getNode();
		}
		return model.getNode();	
	}

	/**
	 * 获取原来同一个地址的模版列表，或者一条特定的模版执行操作，返回需要更新的节点信息
	 */
	@Override
	public DataNode freshReturnData(int startAddr, byte[] data, List<TemplateModel> list) {
		// Simpler form: the sub-index counter starts at 0, only exact address and sub-index
		// matches decode, and the matched row's own node, not its parent, is returned. Null data
		// throws at the loop test.
		DataNode ret = null;
		int id = 0;
		int index = 0;
		while (id < data.length) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);// 更新数据列表的值
				int subIndex;
				try {
					subIndex = Integer.parseInt(t.getSubIndex());
					if(!StringUtils.isBlank(t.getAddr())&&t.getAddr().equals(startAddr+"")&&(index == subIndex)){
						DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());			
						byte[] retData = new byte[typeModel.getLen()];
						System.arraycopy(data, id, retData, 0, typeModel.getLen());	
						id = id + retData.length - 1;
						String str = DataTypeUtils.getTypeDatas(typeModel, retData);
						t.setRetVal(str);
						ret = t.getNode();
						break;// 由于单元格不会有相同的就跳出来
					}
				}catch (Exception e) {
					e.printStackTrace();
				}				
			}			
			// As in the model form, index advances once per decoded field or unmatched byte.
			index ++;
			id++;
		}
		return ret;
	}
	/**
	 * Builds writes mirroring the node's read commands, consuming the sorted rows in order: each
	 * command takes rows until num bytes are filled, and last marks where the next continues. A
	 * handshake read becomes a handshake write, a block read a block write, other reads plain
	 * writes. Only NumberFormatException is caught; a row whose bytes overrun num throws out of
	 * the method.
	 */
	public List<ModbusModel> getNodeWriteData(DataNode node){
		List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
		try {			
			List<TemplateModel> list  = new ArrayList<TemplateModel>();
			list.addAll(node.getAllRow());
			if(list != null){
				Collections.sort(list,new TiCommandCompare());
			}
			List<ModbusModel> cmds = node.getModbusCmds();	
			int dataindex;
			int j;
			int last = 0;
			TemplateModel t;
			for(int i=0;i<cmds.size();i++){
				ModbusModel model = new ModbusModel();
				ModbusModel cmd = cmds.get(i);
				if(cmd.getType()==ModbusModel.CAN_BEFORE_READ_FUNC){
					model.setAddr(cmd.getAddr());
					model.setType(ModbusModel.CAN_BEFORE_WRITE_FUNC);
					model.setNum(cmd.getNum());
					nodeModels.add(model);
				}else{
					int num = cmd.getNum();
					byte[] data = new byte[num];
					dataindex = 0;
					int index = -1;
					// Example: 1-byte rows at sub-indices 1 and 4 with num 4 give [v1,0,0,v4], the
					// same 4 bytes parseCommands counted.
					for(j =0;last+j<list.size()&& dataindex<num;j++){
						t = list.get(last+j);
						// A sub-index left out inside the group keeps its reserved byte (00), as parseCommands counts it.
						dataindex += index<0?0:Math.max(Integer.parseInt(t.getSubIndex())-index-1, 0);
						index = Integer.parseInt(t.getSubIndex());
						DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
						byte[] writeData = DataTypeUtils.getTypeData(t.getWriteData(), typeModel);
						int len = writeData.length;
						System.arraycopy(writeData, 0, data, dataindex, len);
						dataindex += len;
					}			
					last += j;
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

	/**
	 * Packs every row's write value into one command: U16 and S16 give two bytes low first, other
	 * types one, each kept as the decimal string of the signed byte, so a U16 of 300 then 5 give
	 * 44, 1, 5. A null list gives null, an empty one an empty list; an unparsable value throws.
	 */
	@Override
	public List<ModbusModel> getModbusCmd(List<TemplateModel> teModels) {
		List<ModbusModel> list = new ArrayList<ModbusModel>();
		List<String> tempList = new ArrayList<String>();
		TemplateModel teModel = null;
		if(teModels == null){
			return null;
		}
		for(int i=0;i<teModels.size();i++){
			teModel = teModels.get(i);
			int writedData =  Integer.parseInt(teModel.getWriteData());
			if(this.converType(teModel.getType())){
				tempList.add(((byte)(writedData&0x000000ff)) +"");
				tempList.add(((byte)((writedData>>8)&0x000000ff)) +"");
			}else{
				tempList.add(((byte)(writedData&0x000000ff)) +"");
			}
			// Only one command is built, after the last row, using the first row's address and
			// all bytes collected.
			if(i == teModels.size()-1){
				list.add(this.getModbusCmd(teModels.get(0).getAddr(), tempList.toArray(new String[tempList.size()]), tempList.size()));
			}
		}
		return list;
	}
	/**
	 * Parses each decimal string back to a byte, an unparsable entry becoming 0, and the address
	 * as an integer; num comes from addrSize.
	 */
	protected ModbusModel getModbusCmd(String addr,String[] datas,int addrSize) {
		ModbusModel model  = new ModbusModel();
		int length = datas.length;
		model.setNum(addrSize);
		byte[] data = new byte[length];
		int nums = 0;
		for(int i=0;i<length;i++){
			nums = 0;
			try {
				nums = Integer.parseInt(datas[i],10);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			data[i] = (byte) (nums&0x000000ff);
		}
		model.setData(data);
		model.setAddr(Integer.parseInt(addr));
		return model;
	}
	private boolean converType(String type){
		if(type!=null&&("U16".equalsIgnoreCase(type)||"S16".equalsIgnoreCase(type))){
			return true;
		}
		return false;
	}
	@Override
	public boolean isReadData(byte[] model, byte[] data) {
		boolean ret = false;
		if(model == null || data == null){
			return ret;
		}
		byte func = (byte) ((data[3]>>1)&0x000000ff);
		byte index = (byte) ((data[2])&0x000000ff);
		byte object = (byte) (data[1]&0x000000ff);
		byte source = (byte) (data[0]&0x000000ff);
		if((((model[3]>>1 == CAN_WRITE_FUNC) && (func == CAN_WRITE_ACK_FUNC)) || ((model[3]>>1 == 0x5) && (func == 0x06)) )&&model[2] == index && model[1] ==source && model[0] == object){
			ret = true;
		}
		
		return ret;
	}
	@Override
	public byte[] getFrameData(int pos, byte[] data) {
		byte[] ret = null;
		int length = getReadLength(pos, data);
		// Returns the first length bytes only when length is positive and not greater than the
		// buffer; otherwise null.
		if(length>0 && length <= data.length){
			ret = new byte[length];
			System.arraycopy(data, 0, ret, 0, length);
		}
		return ret;
	}
	/**
	 * The slave also becomes the default destination object in getsendId.
	 */
	@Override
	public void setSlave(int slave) {
		this.slave = slave;
		this.object = slave;
		System.out.println(new StringBuilder("setSlave:").append(slave).toString());
	}
	@Override
	public void setTimeOut(int timeout) {
		this.timeOut = timeout;
	}
	/**
	 * Same row packing as the one-argument form but without the handshake case: bytes gather in a
	 * 10000-byte scratch buffer and only the filled part is kept, so data may be shorter than num.
	 * Plain writes get sync mode 1, block writes 0, and each gets delaytime as its next time.
	 */
	@Override
	public List<ModbusModel> getNodeWriteData(DataNode node, int delaytime) {
		List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
		try {			
			List<TemplateModel> list  = new ArrayList<TemplateModel>();
			list.addAll(node.getAllRow());
			if(list != null){
				Collections.sort(list,new TiCommandCompare());
			}
			List<ModbusModel> cmds = node.getModbusCmds();	
			int dataindex;
			int j;
			int last = 0;
			TemplateModel t;
			for(int i=0;i<cmds.size();i++){
				ModbusModel model = new ModbusModel();
				ModbusModel cmd = cmds.get(i);
				int num = cmd.getNum();
				byte[] dataTemp = new byte[10000];//临时数据缓冲区
				dataindex = 0;
				int index = -1;
				for(j =0;last+j<list.size()&& dataindex<num;j++){
					t = list.get(last+j);
					dataindex += index<0?0:Math.max(Integer.parseInt(t.getSubIndex())-index-1, 0);
					index = Integer.parseInt(t.getSubIndex());
					DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
					byte[] writeData = DataTypeUtils.getTypeData(t.getWriteData(), typeModel);
					int len = writeData.length;
					System.arraycopy(writeData, 0, dataTemp, dataindex, len);
					dataindex += len;
				}
				last += j;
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
	/**
	 * Decodes only templateModel's field, returning its string, or null if there is no source
	 * reply or the row is never reached; other matched fields are stepped over by their length.
	 */
	@Override
	public String freshReturnData(ModbusModel model, TemplateModel templateModel) {
		List<TemplateModel> list = null;
		String ret = null;
		int id = 0;
		int index = 0;
		int startAddr = model.getAddr();
		byte[] data  = model.getRetData();
		// Without a node the search covers every template row.
		list = model.getNode()!=null?model.getNode().getAllRow():TemplateController.getInstance().getAllrows();
		if(list!= null && model.getSrcRetData()!=null&& data!=null){
			if(model.getStartSubIndex()>=0){
				index = model.getStartSubIndex();
			}
			while (id < data.length) {
				for (int i = 0; i < list.size(); i++) {
					TemplateModel t = list.get(i);// 更新数据列表的值
					int subIndex;
					try {
						subIndex = Integer.parseInt(t.getSubIndex());
						if(!StringUtils.isBlank(t.getAddr())&&t.getAddr().equals(startAddr+"")&&(index == subIndex)){
							DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
							if(t!=templateModel){
								id = id + typeModel.getLen() - 1;
								break;
							}
							byte[] retData = new byte[typeModel.getLen()];
							System.arraycopy(data, id, retData, 0, typeModel.getLen());						
							return DataTypeUtils.getTypeDatas(typeModel, retData);
						}
					}catch (Exception e) {
						e.printStackTrace();
					}				
				}
				index ++;
				id++;
			}
		}
		return ret;
	}
	/**
	 * A segment is the last when it is a read-return and bit 7 of its command byte, the last flag
	 * set by getCommand, is on.
	 */
	public boolean isLastData(int id, byte[] data) {
		if(data == null||data.length<2){
			return false;
		}
		int x = (data[0]>>7)&0x1;
		int func = (id>>25)&0x0000000f;
		if(x == 1 && func == CAN_READ_RETURN_FUNC){
			return true;
		}
		return false;
	}
	public int getSlave() {
		return this.slave;
	}
	/**
	 * A read-return whose command byte has bit 5 set gets an acknowledgement: function 0xa, the
	 * same network bit, the two device bytes swapped back into request order, the same low byte
	 * and a copy of the data. Other frames give null. Only ID, data and length are set on the new
	 * frame.
	 */
	@Override
	public VCI_CAN_OBJ.ByReference getConfirmRetData(VCI_CAN_OBJ.ByReference rev) {
		VCI_CAN_OBJ.ByReference conRetData = null;
		if(rev != null&&((rev.ID>>25)&0x0000000f) == CAN_READ_RETURN_FUNC && ((rev.Data[0]>>5)&0x00000001) == 1){
			conRetData = new VCI_CAN_OBJ.ByReference();
			int id = rev.ID&0x000000ff;
			byte[] retData = new byte[rev.DataLen];
			id = CAN_READ_CONFIRM_FUNC;
			id = id<<1 | (rev.ID>>24)&0x00000001;
			id = id<<8 | (rev.ID>>8)&0x000000ff;
			id = id<<8 | (rev.ID>>16)&0x000000ff;
			id = id<<8 | (rev.ID)&0x000000ff;
			System.arraycopy(rev.Data, 0, retData, 0, rev.DataLen);
			conRetData.Data = retData;
			conRetData.ID = id;
			conRetData.DataLen = rev.DataLen;
			return conRetData;
		}
		return null;
	}
	/**
	 * Write sessions reuse the read session's enter step, and afterWrite the exit step.
	 */
	@Override
	public boolean beforeWrite() {
		return this.beforeRead();
	}
	@Override
	public boolean beforeWriteAll() {
		return this.beforeRead();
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
		return this.afterRead();
	}
	@Override
	public boolean afterWriteAll() {
		return this.afterRead();
	}	
	/**
	 * Command byte of a segmented transfer: bit 6 marks the first segment, bit 7 the last, and the
	 * low bits the bytes carried, capped at 6. Example: 9 bytes in 2 segments give 0x46 then 0x83;
	 * one segment of 4 gives 0xC4.
	 */
	protected byte getCommand(int totalSegment,int currentSegment,int left){
		int ret = 0x00;
		if(currentSegment==0x01){
			ret = ret |0x040;//首次
		}
		if(currentSegment == totalSegment){
			ret = ret | 0x080;//末次
		}
		if(left<=6){
			ret = ret | (left&0x0000001f);
		}else{
			ret = ret | 0x6;
		}
		return (byte) (ret);	
	}
	/**
	 * Plain read of one byte at address 12, sub-index 0; the handshakes compare it with 1, 3 or 4.
	 */
	private ModbusModel getreadStatusModel() {
		ModbusModel readStatus = new ModbusModel();
		readStatus.setType(ModbusModel.READ);
		readStatus.setAddr(12);
		readStatus.setLoadingSection(0);
		readStatus.setRowsCount(1);
		readStatus.setNum(1);
		return readStatus;
	}
	/**
	 * Enters parameter mode: sends the enter command, waits 100 ms and reads the status byte,
	 * succeeding as soon as it is 1; up to three attempts, 400 ms apart after failures.
	 */
	@Override
	public boolean beforeRead() {
		int reSendTimes = 3;
		boolean retBool = false;
		int retVal = -1;
		int i =0;
		ModbusModel intoParam = new ModbusModel();
		intoParam.setType(ModbusModel.CAN_INTO_PARAM_FUNC);
		ModbusModel readStatus = this.getreadStatusModel();
		do{
			ModbusDeviceController.getInstance().syncSend(intoParam,3);
			this.delay(100);
			ModbusModel retModel = ModbusDeviceController.getInstance().syncSend(readStatus,3);
			if (retModel != null&&retModel.getData() != null && retModel.getData().length >= 1){
				// A failed status read keeps the previous value.
				retVal = retModel.getData()[0];
			}
			if(1==retVal){
				retBool = true;
				break;
			}			
			this.delay(400);			
		}while(++i<reSendTimes);
		System.out.println(new StringBuilder("retBool :").append(retBool).toString());
		return retBool;
	}
	/**
	 * An interrupt is printed and swallowed, so the sleep ends early and the interrupt flag stays
	 * cleared.
	 */
	private void delay(int time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean beforeReadAll() {
		return this.beforeRead();
	}

	/**
	 * Sends the exit command once without checking status and reports true if the send did not
	 * throw; with no protocol on the controller nothing is sent and false is returned.
	 */
	@Override
	public boolean afterRead() {
		boolean retBool = false;
		Protocol protocol = ModbusDeviceController.getInstance().getProtocol();
		ModbusModel exitParam = new ModbusModel();
		exitParam.setType(ModbusModel.CAN_EXIT_PARAM_FUNC);
		if(protocol != null) {
			try{
				ModbusDeviceController.getInstance().syncSend(exitParam,3);
				retBool = true;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retBool;		
	}
	@Override
	public boolean afterReadAll() {
		return this.afterRead();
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
	 * Done once the received count reaches the requested one, but only if the buffer holds at
	 * least one byte.
	 */
	@Override
	public boolean isReadEnd(int request, int current, byte[] buffer) {
		boolean ret = false;
		if(buffer==null||buffer.length<1){
			return ret;
		}
		if(current>=request){
			return true;
		}
		return false;
	}
	/**
	 * A DATETIME3 field spans four rows of the row count; every other type one.
	 */
	public int getDataTypeRows(DataTypeModel dTypeModel) {
		if(dTypeModel.getType()==DataTypeModel.TYPE_DATETIME3){
			return 4;
		}
		return 1;
    }
	
	/**
	 * Only a first segment (bit 6 of the command byte) carries a start sub-index in byte 1; others
	 * give -1. The byte is signed, so values above 127 come back negative.
	 */
	@Override
	public int getStartSubIndex(byte[] datas) {
		if(((datas[0]>>6)&0x0000001)==1){
			return datas[1];
		}
		return -1;
	}
}
