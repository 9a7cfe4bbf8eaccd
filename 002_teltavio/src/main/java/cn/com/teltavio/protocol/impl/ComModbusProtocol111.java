/*
 * Builds and decodes Modbus RTU frames for one device, addressed by the slave field (111 until
 * setSlave changes it), and maps register values onto template rows. Outgoing requests go through
 * getSend to parseCmdData, which hands button, debug and firmware types to their own builders;
 * every frame ends with a CRC stored low byte first. Incoming bytes are cut into frames by
 * getReadLength and getFrameData, matched to the request by isReadData, stripped of header and CRC
 * by SplitData, and decoded into TemplateModel values by the freshReturnData overloads.
 * parseCommend stores grouped read commands on each DataNode, and getNodeWriteData later walks
 * those same commands against the node's sorted rows, so it depends on parseCommend having run
 * first.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.CRCUtil;
import cn.com.teltavio.core.util.ModbusCompare;
import cn.com.teltavio.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComModbusProtocol111 extends ProtocolAbstract{
	/**
	 * Reply timeout returned by getTimeOut and replaced by setTimeOut; the default is 2000.
	 */
	private int timeOut = 2000;
	/**
	 * Written as byte 0 of each frame built here; only the low 8 bits are sent, so 111 goes out as
	 * 0x6F.
	 */
	private int slave = 111;
	
	@Override
	public byte[] getSend(ModbusModel data) {
		// The built frame is also stored as the model's retData, so the request stays with the
		// model after sending.
		byte[] sendData = parseCmdData(data);
		data.setRetData(sendData);
		
		return sendData;		
	}
	
	@Override
	public byte[] getButtonSend(ModbusModel data) {
		// The frame is taken as prepared. Only BUTTONSEND frames get byte 0 replaced by this slave
		// and the last two bytes replaced by a fresh CRC; DEBUGSEND and other types are returned
		// unchanged.
		byte[] sendData = data.getData();
		int type = data.getType();
		
		if(type == ModbusModel.BUTTONSEND){
			byte slave = (byte) (this.slave & 0xff);
			
			sendData[0] = slave;
			int length = sendData.length;
			// The CRC covers everything before the last two bytes, so it has to be recomputed
			// after the slave byte changes. A CRC of 0x1234 is stored as 0x34, 0x12.
			int crc = CRCUtil.calcDataCrc(sendData, length - 2);
			
			sendData[length - 2] = (byte) (crc & 0xff);
			sendData[length - 1] = (byte) ((crc >> 8)&0xff);
		}
		data.setRetData(sendData);
		
		return sendData;
	}
	
	/***
	 * 解析返回数据获取真实数据
	 * @param model
	 * @param ret
	 */
	@Override
	public ModbusModel SplitData(ModbusModel model, byte[] ret) {
		// The reply model copies address, count, type and node from the request, is marked with
		// direct 1 and the current time, and keeps the raw reply as both data and srcRetData.
		ModbusModel revice = new ModbusModel();
		
		revice.setDirect(1);
		revice.setTime(System.currentTimeMillis());
		revice.setAddr(model.getAddr());
		revice.setNum(model.getNum());
		revice.setData(ret);		
		revice.setType(model.getType());
		revice.setNode(model.getNode());
		
		byte[] data = null;
		
		if(ret != null){
			// Byte 1 of a reply is its function code.
			byte func = (byte) (ret[1] & 0xff);
			
			if(func == ModbusModel.MODBUS_READ_FUNC){
				// A read reply is slave, function, byte count, payload and two CRC bytes, so the
				// payload is length minus 5 bytes from offset 3. For example, a 9-byte reply
				// yields 4 payload bytes, which is two registers.
				data = new byte[ret.length-5];
				System.arraycopy(ret, 3, data, 0, ret.length-5);
			}else if(func == ModbusModel.MODBUS_WRITE_SINGLE_FUNC){
				// A single-write echo is slave, function, 2-byte address, 2-byte value and CRC, so
				// the value sits at offsets 4 and 5.
				data = new byte[2];
				System.arraycopy(ret, 4, data, 0, 2);				
			}			
		}
		
		// Other function codes, including exception replies, leave retData null. A null ret leaves
		// it null as well.
		revice.setRetData(data);
		revice.setSrcRetData(ret);
		
		return revice;
	}	
	
	@Override
	public int getReadLength(int pos, byte[] buf) {
		int length = -1;
		
		// Returns -1 until at least 4 bytes are buffered. By default the length is the byte count
		// plus 5 header and CRC bytes.
		if(pos > 3){
			// For example, a read reply starting 6F 03 04 gives 4 + 5 = 9 bytes.
			length = (buf[2]&0xff) + 5;
			
			// Write replies echo the address and count or value, so they are always 8 bytes.
			if((buf[1]&0xff) == ModbusModel.MODBUS_WRITE_SINGLE_FUNC || (buf[1]&0xff) == ModbusModel.MODBUS_WRITE_MUTILE_FUNC){
				length = 8;
			}else if((buf[1]&0xff) == 0x83 || (buf[1]&0xff) == 0x90 || (buf[1]&0xff) == 0x86){
				length = 5;
			}
			
			// A frame starting 0xAA followed by 01 01 38 is given a fixed length of 63.
			if((buf[0] & 0xff) == 0xAA){
				if(buf[1] == 0x01 && buf[2] == 0x01 && buf[3] == 0x38){
					length = 63;
				}
			}
		}
		
		return length;
	}
	
	/**
	 * Frame layout is slave, function, big-endian register address, payload wdata, then CRC. A
	 * plain read is 8 bytes, with the register count as its payload.
	 */
	private byte[] parseCmdData(ModbusModel model) {
		int type = model.getType();
		byte func = ModbusModel.MODBUS_READ_FUNC;
		int length = 8;
		byte slave = (byte) (this.slave & 0xff);
		byte[] wdata = null;
		
		if(type == ModbusModel.WRITE){
			if(model.getNum() > 1){
				// A multi-register write payload is the register count (2 bytes), the byte count
				// (1 byte) and the data, so the frame is 9 + datalength bytes. For example, 2
				// registers with 4 data bytes give a 13-byte frame.
				func = ModbusModel.MODBUS_WRITE_MUTILE_FUNC;
				int datalength = model.getData().length;
				
				length = 9 + datalength;
				wdata = new byte[3+datalength];
				
				int num = model.getNum();
				
				wdata[0] = (byte) ((num >> 8) & 0xff);
				wdata[1] = (byte) (num & 0xff);
				wdata[2] = (byte) (datalength & 0xff);
				System.arraycopy(model.getData(), 0, wdata, 3, datalength);				
			}else{
				func = ModbusModel.MODBUS_WRITE_SINGLE_FUNC;
				length = 8;		
				// The data must be exactly the 2-byte register value to fit the 8-byte frame.
				wdata = model.getData();
			}
		}else if(type == ModbusModel.BUTTONSEND || type == ModbusModel.DEBUGSEND){
			// Returned before setFunc and setSlave, so button and debug models keep their earlier
			// function and slave values.
			return getButtonSend(model);
		}else if(type == ModbusModel.STAY_IN_BOOT_FUNC){
			// write 0x55AA to register 0xF0
			model.setAddr(0xF0);
			// The address was set on the model itself, so it stays 0xF0 after this call.
			func = ModbusModel.MODBUS_WRITE_SINGLE_FUNC;
			length = 8;		
			wdata = new byte[2];
			
			wdata[0] = 0x55;
			wdata[1] = (byte) 0xaa;
			
		}else if(type == ModbusModel.FIRMWARE_WRITE || type == ModbusModel.FIRMWARE_READ){
			return parseFirmwareCommandData(model);
		}else{
			int num = model.getNum();
			
			// Any type not handled above is built as a read of num registers starting at addr.
			wdata = new byte[2];
			wdata[0] = (byte) ((num >> 8) & 0xff);
			wdata[1] = (byte) (num & 0xff);
		}
		
		// The function code and slave are recorded on the model for the request that is about to
		// be sent.
		model.setFunc(func);
		model.setSlave(slave);
		
		byte[] data = new byte[length];
		
		data[0] = slave;
		data[1] = func;
		
		int addr = model.getAddr();
		data[2] = (byte) ((addr >> 8) & 0xff);
		data[3] = (byte) (addr & 0xff);
		System.arraycopy(wdata, 0, data, 4, wdata.length);
		
		int crc = CRCUtil.calcDataCrc(data, length - 2);
		
		data[length - 2] = (byte) (crc & 0xff);
		data[length - 1] = (byte) ((crc >> 8)&0xff);
		
		return data;
		
	}
	
	/**
	 * A loadingSection of -1 selects the 4-byte flash command at register 0x2A, and -2 selects a
	 * plain read. Any other value is treated as a section number and sent as a data block to
	 * register 0x2C. A null model returns null.
	 */
	protected byte[] parseFirmwareCommandData(ModbusModel model){
		if(model != null){
			if(model.getLoadingSection() == -1){
				return writeflashCommandData(model);
			}else if(model.getLoadingSection() == -2){
				return readFirmwareData(model);
			}
			
			return getWriteflashData(model);				
		}
		
		return null;
	}
	
	/**
	 * The flash start address is read from getCmdType and the byte count from getNum. An odd count
	 * is padded by one byte so it fills whole registers. For example, 5 bytes give length 6 and
	 * 6/2 + 4 = 7 registers, where the 4 extra registers hold the section, start address and
	 * length fields.
	 */
	protected byte[] getWriteflashData(ModbusModel model){
		int sectionNum = model.getLoadingSection();
		int startAddr = model.getCmdType();
		int byteCount = model.getNum();
		byte[] flashdata = model.getData();
		int length = 0;
		int dataCRC = 0;
		int regedistNum = 0;
		
		if(byteCount % 2 == 1){
			length = byteCount + 1;
		}else{
			length = byteCount;
		}
		regedistNum = length / 2 + 4;
		
		// The frame is 7 header bytes, 8 field bytes, the data and 2 CRC bytes, which is 17 +
		// length. For 6 data bytes that is 23.
		byte[] txdata = new byte[17 + length];

		byte slave = (byte)(this.slave & 0xff);
		txdata[0] = (byte) (slave & 0xff);
		txdata[1] = ModbusModel.MODBUS_WRITE_MUTILE_FUNC;
		txdata[2] = 0;
		txdata[3] = 0x2C;
		
		txdata[4] = (byte) ((regedistNum >> 8) & 0xff);
		txdata[5] = (byte) (regedistNum  & 0xff);
		
		// Only the low 8 bits of the byte count are kept, so the field is exact only while length
		// + 8 is at most 255.
		txdata[6] = (byte) ((length + 8) & 0xff);
		
		txdata[7] = (byte) ((sectionNum >> 8) & 0xff);
		txdata[8] = (byte) ((sectionNum) & 0xff);
		txdata[9] = (byte) ((startAddr>>24)&0xff);
		txdata[10] = (byte) ((startAddr>>16)&0xff);
		txdata[11] = (byte) ((startAddr>>8)&0xff);
		txdata[12] = (byte) (startAddr&0xff);
		txdata[13] = (byte) (length>>8) ;
		txdata[14] = (byte) (length&0xff);
		
		// flashdata must hold at least length bytes, so it needs the pad byte when byteCount is
		// odd.
		for(int i = 0; i < length; i++){
			txdata[15 + i] = flashdata[i];
		}
		
		dataCRC = CRCUtil.calcDataCrc(txdata, 15 + length);
		txdata[16 + length] = (byte) ((dataCRC >>8)&0xff);
		txdata[15 + length] = (byte) (dataCRC&0xff);

		return txdata;	
	}
	
	/**
	 * Builds the same 8-byte read frame as parseCmdData, from the model's addr and num, but does
	 * not record the function code or slave on the model.
	 */
	public byte[] readFirmwareData(ModbusModel modbusModel){
		int startaddr = modbusModel.getAddr();
		int reqlen = modbusModel.getNum();
		byte[] txdata = new byte[8];
		int dataCRC = 0;
		
		txdata[0] = (byte) (slave & 0xff);
		txdata[1] = ModbusModel.MODBUS_READ_FUNC;
		txdata[2] = (byte) ((startaddr >>8) &0xff);
		txdata[3] = (byte) (startaddr & 0xff);				
		txdata[4] = (byte) ((reqlen >>8) &0xff);
		txdata[5] = (byte) (reqlen & 0xff);
		dataCRC = CRCUtil.calcDataCrc(txdata, 6);
		txdata[7] = (byte) ((dataCRC >>8) &0xff);
		txdata[6] = (byte) (dataCRC & 0xff);	

		return txdata;
	}
	
	/**
	 * Writes 2 registers (4 bytes) at register 0x2A, taken from the first four bytes of the model
	 * data, which must hold at least 4 bytes. The result is a 13-byte frame.
	 */
	public byte[] writeflashCommandData(ModbusModel modbusModel){
		modbusModel.getAddr();
		byte[] data = modbusModel.getData();
		byte[] txdata = new byte[13];
		int dataCRC = 0;
		
		txdata[0] = (byte) (slave & 0xff);
		txdata[1] = ModbusModel.MODBUS_WRITE_MUTILE_FUNC;
		txdata[2] = 0;
		txdata[3] = 0x2A;
		txdata[4] = 0;
		txdata[5] = 2;
		
		txdata[6] = 4;
		txdata[7] = data[0];
		txdata[8] = data[1];
		txdata[9] = data[2];
		txdata[10] = data[3];
		dataCRC = CRCUtil.calcDataCrc(txdata, 11);
		txdata[12] = (byte) ((dataCRC >>8) &0xff);
		txdata[11] = (byte) (dataCRC & 0xff);		

		return txdata;
	}
	
	@Override
	public void parseCommend(List<DataNode> list){
		DataNode d = null;
		
		for (int i = 0; i < list.size(); i++) {
			d = list.get(i);
			
			if(d!=null){
				parseCmds(d);
			}			
		}
	}
	
	private void parseCmds(DataNode d) {
		if (d == null) return;
		
		// The list is cleared first, so calling this again replaces the commands instead of
		// appending duplicates.
		d.getModbusCmds().clear();
		d.getModbusCmds().addAll(parseCommands(d));
		
		if(d.getSub() != null && d.getSub().size() > 0){
			for (int i = 0; i < d.getSub().size(); i++) {
				parseCmds(d.getSub().get(i));				
			}
		}
	}
	
	/**
	 * Sorts the rows with ModbusCompare and merges rows with consecutive addresses and the same
	 * access type into one command. For example, read-only rows at 10, 11 and 12 become one
	 * command at 10 with num 3, and a row at 14 starts a new command.
	 */
	private List<ModbusModel> parseCommands(DataNode d) {
		List<TemplateModel> list = new ArrayList<TemplateModel>();

		list.addAll(d.getAllRow());

		if (list != null)
			Collections.sort(list, new ModbusCompare());

		List<ModbusModel> modbusCmdsList = new ArrayList<ModbusModel>();

		ModbusModel model = new ModbusModel();
		// lastType starts at -1 and no row is ever given that type, so the first row always opens
		// a new command.
		int lastAddr = -10;
		boolean canWrite = true;
		int lastType = -1;

		for (int i = 0; i < list.size(); i++) {
			try {
				TemplateModel temp = list.get(i);

				if (temp != null) {
					int addr = Integer.parseInt(temp.getAddr());
					// 6 marks RW rows and 3 marks all others. The value only decides where runs
					// split; each command is still built with type 3.
					int type = 3;
					
					if ("RW".equalsIgnoreCase(temp.getReadType())) {
						type = 6;
					}
					
					int num = 1;
					
					if ("U16".equalsIgnoreCase(temp.getType())
							|| "S16".equalsIgnoreCase(temp.getType()))
						num = 2;
					
					// canWrite stays true only if every row with a numeric address is RW. Any row
					// whose address fails to parse also clears it.
					canWrite &= (type == 6);
					
					// A run keeps growing while its count is 100 or less, so one command can reach
					// 101 registers before the next one starts.
					if (addr == lastAddr + 1 && lastType == type&& model.getNum() <= 100) {
						model.setNum(model.getNum() + 1);
					} else {
						// Only a model with a non-negative address and a positive count is added
						// to the list.
						if (model.getAddr() >= 0 && model.getNum() > 0) {
							modbusCmdsList.add(model);
						}
						
						model = new ModbusModel();
						model.setAddr(addr);
						model.setType(3);
						model.setNum(1);
					}
					
					model.setNode(d);					
					lastAddr = addr;
					lastType = type;
				}
			} catch (NumberFormatException e) {
				// A row whose address is not a number is skipped, and the node is marked as not
				// writable.
				canWrite = false;
				e.printStackTrace();
			}
		}
		
		// The last open run is only added here, after the loop ends.
		if (model.getAddr() >= 0 && model.getNum() > 0) {
			modbusCmdsList.add(model);
		}		
		
		d.setCanWrite(canWrite);
		
		return modbusCmdsList;
	}
	
	@Override
	public DataNode freshReturnData(int addr, byte[] data, List<TemplateModel> list) {
		DataNode ret = null;
		
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < list.size(); j++) {
				TemplateModel t = list.get(j);				
				
				try {
					if (StringUtils.isBlank(t.getAddr()) || !t.getAddr().equals(addr + ""))
						continue;
					
					// Other types take one byte per address. S16 and U16 also take the next byte
					// by advancing i; for example, FF FE read as S16 is 0xFFFE = 65534, which
					// becomes -2.
					int dat = data[i];
					
					dat &= 0xff;

					if ("S16".equalsIgnoreCase(t.getType())) {
						dat = (dat << 8) | (data[++i] & 0xff);

						if (dat >= 0x8000) {
							dat = dat - 0x10000;
						}
					} else if ("U16".equalsIgnoreCase(t.getType())) {
						dat = (dat << 8) | (data[++i] & 0xff);
					}

					t.setRetVal(dat + "");
					
					addr++;					
					ret = t.getNode();
					
					// Setting j past the end stops the row scan after the first match for this
					// byte.
					j = list.size() + 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public DataNode freshReturnData(ModbusModel modbusModel, List<TemplateModel> list) {
		// With no raw reply, the stored values are cleared: if the node's parent is the first
		// register group, all rows of that group are cleared, otherwise only the node's own rows.
		// Firmware replies return before any decoding. Otherwise this returns the parent of the
		// last updated row's node, or that node itself when it has no parent.
		DataNode ret = modbusModel.getNode();
		
		int addr = modbusModel.getAddr();
		byte[] data = modbusModel.getRetData();
		
		if(modbusModel.getSrcRetData() == null){
			if(modbusModel.getNode() != null){
				if(modbusModel.getNode().getParent() == TemplateController.getInstance().getRegisters().get(0)){
					for(TemplateModel t : TemplateController.getInstance().getRegisters().get(0).getAllRow()){
						t.setRetVal("");
					}
				}else{
					for(TemplateModel t : modbusModel.getNode().getAllRow()){
						t.setRetVal("");
					}
				}
			}
			return modbusModel.getNode();
		}
		
		if (data == null) {
			return ret;
		}

		// When the model has a node, that node's rows replace the list passed in.
		if (ret != null) {
			list = ret.getAllRow();
		}
		
		if(modbusModel.getType() == ModbusModel.FIRMWARE_READ){
			return modbusModel.getNode();
		}else if(modbusModel.getType() == ModbusModel.FIRMWARE_WRITE){
			return modbusModel.getNode();
		}
		
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < list.size(); j++) {
				TemplateModel t = list.get(j);				
				
				try {
					if (StringUtils.isBlank(t.getAddr()) || !t.getAddr().equals(addr + ""))
						continue;
					
					int dat = data[i];
					
					dat &= 0xff;

					if ("S16".equalsIgnoreCase(t.getType())) {
						dat = (dat << 8) | (data[++i] & 0xff);

						if (dat >= 0x8000) {
							dat = dat - 0x10000;
						}
					} else if ("U16".equalsIgnoreCase(t.getType())) {
						dat = (dat << 8) | (data[++i] & 0xff);
					}
					
					// Unlike the address-based overload, this one also stamps the reply time and
					// sets the current value.
					t.setTime(modbusModel.getTime());
					t.setRetVal(dat + "");
					t.setCurrentValue(dat + "");
					
					addr++;					
					
					if (t.getNode().getParent() != null) {
						ret = t.getNode().getParent();
					} else {
						ret = t.getNode();
					}
					
					j = list.size() + 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Pairs each command made by parseCommend with the node's sorted rows in order, so command i
	 * takes the next num rows. Each row's write data is parsed as an int and stored as 2
	 * big-endian bytes. For example, "300" becomes 01 2C. Text that is not a number writes 0, and
	 * positions with no row left stay zero.
	 */
	public List<ModbusModel> getNodeWriteData(DataNode node) {
		List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
		
		try {
			List<TemplateModel> list = new ArrayList<TemplateModel>();
			
			list.addAll(node.getAllRow());
			
			if(list != null)
				Collections.sort(list, new ModbusCompare());
			
			List<ModbusModel> cmds = node.getModbusCmds();
			
			int last = 0;
			
			for (int i = 0; i < cmds.size(); i++) {
				ModbusModel model = new ModbusModel();
				ModbusModel cmd = cmds.get(i);
				int num = cmd.getNum();
				byte[] data = new byte[num * 2];
				int dataindex = 0;
				
				for (int j = 0; last + j < list.size() && j < num; j++) {
					TemplateModel t = list.get(last + j);
					String s = t.getWriteData();
					int nums = 0;
					
					try {
						nums = Integer.parseInt(s);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					
					data[dataindex++] = (byte) ((nums >> 8) & 0xff);
					data[dataindex++] = (byte) (nums & 0xff);
				}
				// Advancing by num keeps the row cursor aligned with the next command's address
				// range.
				last += num;
				
				model.setAddr(cmd.getAddr());
				model.setData(data);
				model.setNum(num);
				model.setType(ModbusModel.WRITE);
				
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
		// Always true: single-register writes are allowed.
		return true;
	}
	
	@Override
	public List<ModbusModel> getModbusCmd(List<TemplateModel> teModels) {
		List<ModbusModel> list = new ArrayList<ModbusModel>();
		List<String> tempList = new ArrayList<String>();
		TemplateModel teModel = null;
		int addrSize = 0;
		int prevAddr = - 1;
		int addr = -1;
		String firstAddr = null;
		
		if(teModels == null){
			return null;
		}else{
			addrSize = teModels.size();
		}
		
		for (int i = 0; i < teModels.size(); i++) {
			teModel = teModels.get(i);
			if(i > 0){
				prevAddr = Integer.parseInt(teModels.get(i-1).getAddr());
			}else{
				firstAddr = teModel.getAddr();
			}
			
			addr = Integer.parseInt(teModel.getAddr());
			
			if(prevAddr + 1 != addr && i != 0){
				list.add(getModbusCmd(firstAddr, tempList.toArray(new String[tempList.size()]), tempList.size() / 2));
				tempList = new ArrayList<String>();
				firstAddr = teModel.getAddr();
			}
			
			int nums = Integer.parseInt(teModel.getWriteData());
			
			// The bytes are kept as signed decimal strings. For example, 200 becomes "0" and
			// "-56"; getModbusCmd later parses them back and masks with 0xff, which gives 0xC8
			// again.
			tempList.add((byte) ((nums >> 8) & 0xff)+"");
			tempList.add((byte) (nums & 0xff)+"");
			
			if(i == teModels.size()-1){
				list.add(getModbusCmd(firstAddr, tempList.toArray(new String[tempList.size()]), tempList.size() / 2));
			}
		}
		
		return list;
	}
	
	/**
	 * addrSize becomes the register count, while datas holds two strings for each register.
	 */
	private ModbusModel getModbusCmd(String addr, String[] datas, int addrSize) {
		ModbusModel model = new ModbusModel();
		int num = datas.length;
		model.setNum(addrSize);
		byte[] data = new byte[num];
		
		for (int i = 0; i < datas.length; i++) {
			int nums = 0;
			
			try {
				nums = Integer.parseInt(datas[i]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			data[i] = (byte) (nums & 0xff);
		}
		
		model.setData(data);
		
		model.setAddr(Integer.parseInt(addr));
		
		return model;
	}
	
	private boolean converType(String type){		
		if(type != null){
			if("U16".equals(type)){
				return true;
			}else if("U8".equals(type)){
				return false;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean isReadData(byte[] model, byte[] data) {
		boolean ret = false;
		boolean isFirmwareAddr = ((model[3] &0xff) == 0x2C) || ((model[3] &0xff) == 0x2A);
		
		if(model == null 
				|| data == null 
				|| data.length < 5){
			return 	ret;		
		}
		
		if( (model[0] & 0xff) ==(data[0] & 0xff) 
				&& ((model[1] & 0xff) == (data[1] & 0xff) || ((model[1] & 0xff) | 0x80) == (data[1] & 0xff))) {
			ret = true;
		}		
		
		if((model[0] & 0xff) ==(data[0] & 0xff) && (model[1] & 0xff) == ModbusModel.MODBUS_WRITE_MUTILE_FUNC && data[1] == ModbusModel.MODBUS_READ_FUNC && isFirmwareAddr
				&& (data[2] & 0xff) == 0x12) {
			ret = true;
		}
		
		if(!ret && isFirmwareAddr
				&& model.length > 13 && (model[8] & 0xff) == 0xE2){
			ret = true;
		}
		
		return ret;
	}
	
	@Override
	public byte[] getFrameData(int pos, byte[] data) {
		byte[] ret = null;
		int length = getReadLength(pos, data);
		
		if(length > 0 && length <= pos){
			ret = new byte[length];
			System.arraycopy(data, 0, ret, 0, length);		
		}	
		
		return ret;
	}

	@Override
	public void setSlave(int slave) {
		// Applies to frames built after this call, and only the low 8 bits are sent.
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
			
			if(list != null)
				Collections.sort(list, new ModbusCompare());
			
			List<ModbusModel> cmds = node.getModbusCmds();
			
			int last = 0;
			
			for (int i = 0; i < cmds.size(); i++) {
				ModbusModel model = new ModbusModel();
				ModbusModel cmd = cmds.get(i);
				int num = cmd.getNum();
				byte[] data = new byte[num * 2];
				int dataindex = 0;
				
				for (int j = 0; last + j < list.size() && j < num; j++) {
					TemplateModel t = list.get(last + j);
					String s = t.getWriteData();
					int nums = 0;
					
					try {
						nums = Integer.parseInt(s);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					
					data[dataindex++] = (byte) ((nums >> 8) & 0xff);
					data[dataindex++] = (byte) (nums & 0xff);
				}
				last += num;
				
				model.setAddr(cmd.getAddr());
				model.setData(data);
				model.setNum(num);
				model.setType(ModbusModel.WRITE);
				model.setNextTime(delaytime);
				
				nodeModels.add(model);
			}
			return nodeModels;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return nodeModels;
	}

	@Override
	public String freshReturnData(ModbusModel modbusModel,
			TemplateModel templateModel) {	
		List<TemplateModel> list = null;
		String ret = null;
		int index = 0;
		int addr = modbusModel.getAddr();
		byte[] data = modbusModel.getRetData();			
		
		if(modbusModel.getNode() != null){
			list = modbusModel.getNode().getAllRow();
		}else{
			list = TemplateController.getInstance().getAllrows();
		}
		
		if (list == null || modbusModel.getSrcRetData() == null) {
			return ret;
		}		
		
		if (data == null) {
			return ret;
		}
		
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < list.size(); j++) {
				TemplateModel t = list.get(j);				
				
				try {
					if (StringUtils.isBlank(t.getAddr()) || !t.getAddr().equals(addr + ""))
						continue;
					
					int dat = data[i];
					
					dat &= 0xff;

					if ("S16".equalsIgnoreCase(t.getType())) {
						dat = (dat << 8) | (data[++i] & 0xff);

						if (dat >= 0x8000) {
							dat = dat - 0x10000;
						}
					} else if ("U16".equalsIgnoreCase(t.getType())) {
						dat = (dat << 8) | (data[++i] & 0xff);
					}
					
					// For any other row, addr moves on and the break restarts the row scan with
					// the next byte.
					if(t != templateModel){
						addr++;
						break;
					}else{
						ret = dat + "";
						
						return ret;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}

	@Override
	public int getReviceId(int sendid) {
		// Always 0; this protocol uses no receive id.
		return 0;
	}
	
	@Override
	public int getsendId(ModbusModel modbusModel) {
		// Always 0; no send id is attached to frames.
		return 0;
	}

	@Override
	public int addExcursionSlave(int baseSlave, int excursionSlave) {
		// Ignores both arguments and always returns the fixed address 111.
		return 111;
	}
}
