/*
 * Implements a serial protocol whose outgoing commands are Modbus-style frames (slave, function,
 * two-byte address, body, two CRC bytes low first) and whose incoming frames are laid out as 0xEE,
 * length byte, payload, BCC byte, 0xEF. getSend and getButtonSend build the outgoing bytes and
 * also store them on the model. seekFrameStart, getReadLength, getFrameData and isReadData find,
 * cut out and check an incoming frame. isUseful and SplitData turn bytes into a received model,
 * and freshReturnData writes the decoded values into matching templates. parseCommend fills the
 * shared register map that isUseful reads, and parseCmds gathers per-group command lists from
 * parseCommands.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DataTypeModel;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.CRCUtil;
import cn.com.teltavio.core.util.DataTypeUtils;
import cn.com.teltavio.core.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

/**
 * 
 * @Description:特斯拉通用串口协议
 */
public class ComTeslaProtocol extends ProtocolAbstract {
	// 日期表示格式1
	SimpleDateFormat fullDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// 日期表示格式2
	SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Frame delimiters: isReadData and seekFrameStart check for them, and getButtonSend writes
	 * them around button commands.
	 */
	private static final int FRAME_START = 0xee;
	private static final int FRAME_END = 0xef;
	// 表示寄存器个数
	private static final int NUMBER = 0x12;
	/**
	 * Minimum buffered count before seekFrameStart scans. With pos = 30 only start offsets 0 to 8
	 * are tried, and with pos below 22 none are.
	 */
	private static final int READ_LENGTH = 22;
	
	private byte slave;

	@Override
	public byte[] getSend(ModbusModel data) {
		byte[] sendData = parseCmdData(data);
		data.setRetData(sendData);
		return sendData;
	}

	@Override
	public byte[] getButtonSend(ModbusModel data) {
		byte[] sendData = data.getData();
		int type = data.getType();
		// Only BUTTONSEND data is framed; any other type, such as DEBUGSEND routed here from
		// parseCmdData, goes out unchanged. The input's last two bytes are slots that get dropped
		// and replaced by the BCC and 0xEF, so a 5-byte input becomes EE, s0, s1, s2, BCC, EF.
		if(type == ModbusModel.BUTTONSEND){
			int length = sendData.length;
			byte[] retData = new byte[length+1];
			int crc = CRCUtil.getBCC(sendData, 0, length - 3);
			retData[0] = (byte)FRAME_START;
			retData[retData.length - 2] = (byte)crc;
			retData[retData.length - 1] = (byte)FRAME_END;
			System.arraycopy(sendData, 0, retData, 1, length - 2);
			data.setRetData(retData);
			return retData;
		}
		data.setRetData(sendData);
		return sendData;
	}

	/**
	 * 解析出命令数据
	 * 
	 * @param model
	 * @return
	 */
	private byte[] parseCmdData(ModbusModel model) {
		int type = model.getType();
		byte func = ModbusModel.MODBUS_READ_FUNC;
		int length = 8;
		
		byte slave = (byte) ( 0xFF & this.slave);
		byte[] wdata = null;
		
		if (type == ModbusModel.WRITE) {
			// 写入命令
			if (model.getNum() > 1) {
				// Multi-register write layout: slave, func, address (2), register count (2), byte
				// count (1), data, CRC (2), hence 9 + data length. For example, 4 data bytes give
				// a 13-byte frame.
				func = ModbusModel.MODBUS_WRITE_MUTILE_FUNC;
				int datalength = model.getData().length;
				length = 9 + datalength;
				wdata = new byte[3 + datalength];
				int num = model.getNum();
				wdata[0] = (byte) ((num >> 8) & 0xFF);
				wdata[1] = (byte) (num & 0xFF);
				wdata[2] = (byte) ((datalength) & 0xFF);
				System.arraycopy(model.getData(), 0, wdata, 3, datalength);
			} else {
				func = ModbusModel.MODBUS_WRITE_SINGLE_FUNC;
				length = 8;
				// The value is copied right after the address into an 8-byte frame, so it takes
				// bytes 4 and 5 ahead of the CRC.
				wdata = model.getData();
			}
		} else if (type == ModbusModel.BUTTONSEND || type == ModbusModel.DEBUGSEND) {
			return getButtonSend(model);
		} else if (type == ModbusModel.FIRMWARE_WRITE || type == ModbusModel.FIRMWARE_READ) {
			return parseFirmwareCommandData(model);
		} else {
			int num = model.getNum();
			// Read body: the register count as two bytes, high byte first.
			wdata = new byte[2];
			wdata[0] = (byte) ((num >> 8) & 0xFF);
			wdata[1] = (byte) (num & 0xFF);
		}
		model.setFunc(func);
		model.setSlave(slave);
		byte[] data = new byte[length];
		data[0] = slave;
		data[1] = func;
		int addr = model.getAddr();
		data[2] = (byte) ((addr >> 8) & 0xFF);
		data[3] = (byte) (addr & 0xFF);
		System.arraycopy(wdata, 0, data, 4, wdata.length);
		// The CRC covers every byte before it and is stored low byte first, unlike the address and
		// count.
		int crc = CRCUtil.calcDataCrc(data, length - 2);
		data[length - 2] = (byte) (crc & 0xFF);
		data[length - 1] = (byte) ((crc >> 8) & 0xFF);
		return data;
	}
	protected byte[] parseFirmwareCommandData(ModbusModel model) {
		return null;
	}
	/**
	 * 得到修改数据后，生成model
	 * 
	 * @param model
	 * @param ret
	 * @return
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
		byte[] data = null;
		if (ret != null && ret.length > 1) {
			byte func = (byte) (ret[1] & 0xff);
			// For a read reply, the slave, func and byte-count bytes are stripped from the front
			// and the two CRC bytes from the end, so a 9-byte reply gives 4 data bytes starting at
			// index 3. A single-write reply yields the echoed bytes 4 and 5. Other functions leave
			// retData null.
			if (func == ModbusModel.MODBUS_READ_FUNC && ret.length >= 5) {
				data = new byte[ret.length - 5];
				System.arraycopy(ret, 3, data, 0, ret.length - 5);
			} else if (func == ModbusModel.MODBUS_WRITE_SINGLE_FUNC && ret.length >= 6) {
				data = new byte[2];
				System.arraycopy(ret, 4, data, 0, 2);
			}
		}
		revice.setRetData(data);
		revice.setSrcRetData(ret);
		return revice;
	}

	@Override
	public ModbusModel isUseful(int id, byte[] datas, int length) {
		ModbusModel revice = new ModbusModel();
		byte[] retData = null;
		byte len = 0;
		// datas[1] is the payload length. As a signed byte, values of 128 and up are negative and
		// rejected. It must also fit after the two header bytes.
		if(datas != null && datas.length > 1 && datas[1] >= 0 && datas[1] <= datas.length - 2){
			len = datas[1];
			retData = new byte[len];
			System.arraycopy(datas, 2, retData, 0, len);
		}
		revice.setDirect(1);
		revice.setTime(System.currentTimeMillis());
		revice.setAddr(id&0xff);
		revice.setNum(len);
		revice.setData(retData);
		revice.setSrcRetData(datas);
		revice.setRetData(retData);
		revice.setType(ModbusModel.READ);
		// The key is the decimal address string, the same key parseRegisters uses (node index), so
		// a node is found only once parseCommend has filled the map.
		revice.setNode(TemplateController.getInstance().getRegisterMap().get(revice.getAddr()+""));
		return revice;
	}

	@Override
	public DataNode freshReturnData(ModbusModel model,
			List<TemplateModel> list) {
		if(model == null){
			return null;
		}
		if(model.getRetData() == null){
			return model.getNode();
		}
		DataNode dn = null;
		byte[] data = model.getRetData();
		int startAddr = model.getAddr();
		int index = 0;
		// index counts decoded slots. A template at the same start address whose sub-index equals
		// index takes its type length in bytes, and id then skips past them. For example, two
		// 2-byte fields with sub-indexes 0 and 1 read bytes 0-1 and 2-3. A failure in one template
		// is printed and the scan goes on.
		for (int id = 0; id < data.length; id++) {
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				try {
					int subIndex = Integer.parseInt(t.getSubIndex());
					if (!StringUtils.isBlank(t.getAddr())&& (t.getAddr().equals(startAddr+""))) {
						if(index == subIndex){
							DataTypeModel typeModel = DataTypeUtils
									.getDataType(t.getType());
							byte[] retData = new byte[(typeModel.getLen())];
							System.arraycopy(data, id, retData, 0,
									typeModel.getLen());
							id += retData.length - 1;
							String str = DataTypeUtils.getTypeDatas(typeModel, retData);
							t.setRetVal(str);
							t.setCurrentValue(str);
							t.setTime(model.getTime());
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			index ++;
		}
		return dn;
	}

	@Override
	public boolean isReadData(byte[] currentData, byte[] data) {
		// Layout is EE, len, payload, BCC, EF, so the end byte sits at 3 + len. For example, len 3
		// gives a 7-byte frame with EF at index 6 and the BCC at 5.
		if(FRAME_START == (data[0]&0xff)){
			if(FRAME_END == (data[3+(data[1]&0xff)]&0xff)){
				byte bcc = CRCUtil.getBCC(data, 1, data.length - 3);
				if (bcc == data[data.length - 2]) {
					return true;
				} else {
					System.out.println("校验码出错 ");
				}
			}
		}
		return false;
	}


	@Override
	public int getReadLength(int pos, byte[] data) {
		// Payload length plus the four framing bytes.
		return 4+(data[1]&0xff);
	}

	@Override
	public byte[] getFrameData(int pos, byte[] data) {
		byte ret[] = null;
		int length = getReadLength(pos, data);
		// A frame is returned only once pos covers it, and it is always cut from index 0, so the
		// buffer must already begin at the frame start.
		if (length > 0 && length <= pos) {
			ret = new byte[length];
			System.arraycopy(data, 0, ret, 0, length);
		}
		return ret;
	}
	@Override
	public boolean reconnect() {
		return super.reconnect();
	}

	@Override
	public int seekFrameStart(byte[] cmd, byte[] data, int pos) {
		// 帧头后第1字节为数据长度，据此定位帧尾
		if (pos >= 2 && data != null) {
			for (int i = 0; i < pos - READ_LENGTH + 1; i++) {
				// A start is accepted only when the length byte after 0xEE points to an in-array
				// 0xEF.
				if (FRAME_START == (data[i]&0xff) && i + 1 < data.length
						&& i + 3 + (data[i+1]&0xff) < data.length) {
					if(FRAME_END == (data[i+3+(data[i+1]&0xff)]&0xff)){
						return i;
					}
				}
			}
		}
		return -1;
	}
	private void parseRegisters(List<DataNode> list)
	{
		DataNode dn = null;
		if (list != null) {
			// Only the first entry's children are registered. The map is cleared and rebuilt only
			// when that node has children, so an empty child list keeps the old entries.
			dn = list.get(0);
			Map<String, DataNode> registerMap = TemplateController.getInstance().getRegisterMap();
			List<DataNode> subs = dn.getSub();
			if ((subs != null) && (subs.size() > 0)) {
				registerMap.clear();
				for (DataNode d : subs) {
					registerMap.put(d.getIndex()+"", d);
				}
				return;
			}
		}
	}
	@Override
	public void parseCommend(List<DataNode> list) {
		// Identity check: only the controller's own register list triggers the map rebuild.
		if (TemplateController.getInstance().getRegisters() == list) {
			parseRegisters(list);
		}
	}
	
	/*
	 * 递归查找出所有节点的读写命令
	 */
	protected void parseCmds(DataNode d){
		if (d == null) {
			return;
		}
		// Each node's list is cleared before its children are visited, so what child groups append
		// to it afterwards survives. A group's commands also go into its parent's list, which
		// needs a non-null parent.
		d.getModbusCmds().clear();
		if(d.getNodeType() == DataNode.NODETYPE_GROUP){
			d.getModbusCmds().addAll(parseCommands(d));
			d.getParent().getModbusCmds().addAll(d.getModbusCmds());
		}
		if(d.getSub()!=null && d.getSub().size() > 0){
			for(int i=0;i<d.getSub().size();i++){
				parseCmds(d.getSub().get(i));
			}
		}
	}
	
	/**
	 * 生成modbus读信息
	 * @param d
	 * @return
	 */
	protected List<ModbusModel> parseCommands(DataNode d){
		return null;
	}
}
