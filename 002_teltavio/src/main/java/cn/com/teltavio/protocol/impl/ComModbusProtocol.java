/*
 * Builds and reads Modbus RTU frames for a single slave device. Request frames cover register
 * reads, single and multiple writes, button and debug pass-through frames, a boot-stay write, and
 * flash erase, write and version-read frames. Frame builders put the slave address (default 110)
 * in byte 0 and the CRC, low byte first, in the last two bytes. Received bytes are cut into frames
 * by getReadLength and getFrameData, matched to the request by isReadData, and trimmed by
 * SplitData. freshReturnData then decodes big-endian register values into template rows.
 * parseCommend must fill each node's command list before getNodeWriteData, because that method
 * sizes its writes from that list.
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

public class ComModbusProtocol extends ProtocolAbstract {

    /**
     * Returned by getTimeOut and replaced by setTimeOut; no method here reads it for timing.
     */
    private int timeOut = 2000;
    /**
     * Masked to its low 8 bits wherever it is written into a frame, so values above 255 wrap.
     */
    private int slave = 110;
    

	/**
	 * Stores the built frame on the model as retData as well as returning it, so later matching
	 * can compare it with the reply.
	 */
	@Override
	public byte[] getSend(ModbusModel data) {

		// 解析数据，生成发送命令帧内容

		byte[] sendData = parseCmdData(data);

		data.setRetData(sendData);

		return sendData;
	}
	/**
	 * Works in place on the model's own data array: only for BUTTONSEND is byte 0 replaced by the
	 * slave address and the CRC recomputed over all bytes but the last two. Other types go out
	 * unchanged. The array must already hold the two trailing CRC slots.
	 */
	@Override
    public byte[] getButtonSend(ModbusModel data) {

        byte[] sendData = data.getData();

        int type = data.getType();
        
        if (type == ModbusModel.BUTTONSEND) {
            byte slave = (byte) (this.slave & 0xFF);
            
            sendData[0] = slave;
            
            int length = sendData.length;
            
            int crc = CRCUtil.calcDataCrc(sendData, length - 2);
            sendData[length - 2] = (byte) (crc & 0xFF);
            sendData[length - 1] = (byte) (crc >> 8 & 0xFF);
        }

        data.setRetData(sendData);

        return sendData;
    }

    /**
     * Takes the same steps as getButtonSend and is gated on the same BUTTONSEND type.
     */
    public byte[] getStayInBoot(ModbusModel data) {

        byte[] sendData = data.getData();

        int type = data.getType();
        
        if (type == ModbusModel.BUTTONSEND) {
            byte slave = (byte) (this.slave & 0xFF);
            
            sendData[0] = slave;
            
            int length = sendData.length;
            
            int crc = CRCUtil.calcDataCrc(sendData, length - 2);
            sendData[length - 2] = (byte) (crc & 0xFF);
            sendData[length - 1] = (byte) (crc >> 8 & 0xFF);
        }

        data.setRetData(sendData);

        return sendData;
    }

	/**
	 * Copies the request's address, count, type and node onto a fresh reply model with direct set
	 * to 1. The raw reply is kept as both data and srcRetData.
	 */
	@Override
	public ModbusModel SplitData(ModbusModel model, byte[] ret) {

		// 截取需要的返回数据到填充modelbus的返回信息

		ModbusModel revice = new ModbusModel();

		revice.setDirect(1);
		revice.setTime(System.currentTimeMillis());
		revice.setAddr(model.getAddr());
		revice.setNum(model.getNum());
		
		revice.setData(ret);
		
		revice.setType(model.getType());
        
		revice.setNode(model.getNode());

		byte[] data = null;

		if (ret != null) { // 去掉帧头1字节，命令码1字节，数据长度1字节，前面3个字节
			// ，最后添加是crc2字节
			byte func = (byte) (ret[1] & 0xFF);

			// A read reply is slave, func, byte count, data, CRC. For example, a 9-byte reply
			// yields the 4 data bytes starting at index 3.
			if (func == ModbusModel.MODBUS_READ_FUNC)
            {
                data = new byte[ ret.length - 5];

                System.arraycopy(ret, 3, data, 0, ret.length - 5);
            }
			else if (func == ModbusModel.MODBUS_WRITE_SINGLE_FUNC)
			{
				// A single-write reply echoes slave, func, address and value; bytes 4 and 5 are
				// the written value. Any other function code leaves retData null.
				data = new byte[2];
				
				System.arraycopy(ret, 4, data, 0, 2);
			}
		}

		revice.setRetData(data);

		revice.setSrcRetData(ret);
		
		return revice;
	}

	@Override
	public int getReadLength(int pos, byte[] buf) {

		int length = -1;
			
			
		// A frame length can be judged once the 4 header bytes are buffered. Until then -1 is
		// returned, which getFrameData treats as "keep reading".
		if (pos > 3) {
			
			// A read reply's length is its byte-count field plus 5 header and CRC bytes. For
			// example, a count of 4 gives 9 bytes.
			length = ( (buf[2] & 0XFF) + 5);
			
			// Write replies echo slave, func, address, quantity and CRC, which is always 8 bytes.
			if(((buf[1] & 0XFF) == ModbusModel.MODBUS_WRITE_SINGLE_FUNC)||((buf[1] & 0XFF) == ModbusModel.MODBUS_WRITE_MUTILE_FUNC)){
				length = 8;
			}else if(((buf[1] & 0XFF) == 0x83) || ((buf[1] & 0XFF) == 0x90)
	                  || ((buf[1] & 0XFF) == 0x86))
            {
                // Function codes with the high bit set are Modbus exception replies: slave, code,
                // exception code and CRC, 5 bytes.
                length = 5;
            }
			
			if (((buf[0] & 0XFF) == 0xaa) && (buf[1] == 0x01) && (buf[2] == 0x01) 
			        && (buf[3] == 56))
            {
			    // A frame starting with the bytes 0xaa, 0x01, 0x01, 56 is given a fixed length of
			    // 63, and this overrides every rule above.
			    length = 63;
            }
		  
		}
		return length;
	}

	// 解析modbus命令数据
	private byte[] parseCmdData(ModbusModel model) {
		// 如果是大于1，则使用写多个寄存器功能码
		// 如果小于2，则使用写单个寄存器功能码

		int length = 8;
		// Read is the default function. Every type not handled in the branches below builds a read
		// request.
		byte func = ModbusModel.MODBUS_READ_FUNC;
		byte slave = (byte) (this.slave & 0xFF);

		byte[] wdata = null;
		
		int type = model.getType();
		// 处理讲数据内容转化为写寄存器的内容格式
		if (type == ModbusModel.WRITE) {
			int num = model.getNum();
			// More than one register uses write-multiple. For example, 2 registers with 4 data
			// bytes give a 9+4 = 13-byte frame.
			if (num > 1) {
				func = ModbusModel.MODBUS_WRITE_MUTILE_FUNC;
				
				int datalength= model.getData().length;

				length = 9+datalength; // 帧头1，功能码1，地址2，数量2，数据字节数1，数据,crc2

				wdata = new byte[datalength+3]; // 这里除地址外和数量外，其余都包含在数据部分

				num = model.getNum();
				wdata[0] = (byte) (num >> 8 & 0xFF);
				wdata[1] = (byte) (num & 0xFF);
				wdata[2] = (byte) (datalength & 0xFF);

				System.arraycopy(model.getData(), 0, wdata, 3, datalength);
			} else {
				func = ModbusModel.MODBUS_WRITE_SINGLE_FUNC;
				length = 8;
				// The data must hold at most 2 bytes, or the copy into the 8-byte frame at offset
				// 4 overflows.
				wdata = model.getData();
			}
		} else if ( (type == ModbusModel.BUTTONSEND) || (type == ModbusModel.DEBUGSEND)) {
		    // 按钮命令（含进入BOOT）直接发送
	         // Only type 2 gets the slave byte and CRC rewritten. Type 6 data goes out as stored,
	         // and func and slave are not recorded on the model.
		  return getButtonSend(model);
		} else if (type == ModbusModel.STAY_IN_BOOT_FUNC) {
		    // Overwrites the model's address before the shared frame assembly below reads it. The
		    // 2-byte value 0x55 0xAA is written there with the single-write function.
		    model.setAddr(240);
		    func = ModbusModel.MODBUS_WRITE_SINGLE_FUNC;
            length = 8;
            wdata = new byte[2];
            wdata[0] = 0x55;
            wdata[1] = (byte)0xAA;
		} else if( (type == ModbusModel.FIRMWARE_WRITE)||(type == ModbusModel.FIRMWARE_READ)){
		  return parseFirmwareCommandData(model);
		}else {
			
		    
			int num = model.getNum();
			// 读寄存器时填入读取数量
			wdata = new byte[2];
			// A read request carries the register count. For example, address 100 and num 10 give
			// slave, func, 0x00, 0x64, 0x00, 0x0A, then the CRC.
			wdata[0] = (byte) (num >> 8 & 0xFF);
			wdata[1] = (byte) (num & 0xFF);
		}

		// Only frames assembled below record func and slave on the model; the branches that return
		// early do not.
		model.setFunc(func);
		model.setSlave(slave);

		byte[] data = new byte[length];
		data[0] = slave;
		data[1] = func;
		int addr = model.getAddr();
		data[2] = (byte) (addr >> 8 & 0xFF);
		data[3] = (byte) (addr & 0xFF);

		System.arraycopy(wdata, 0, data, 4, wdata.length);

		// 计算CRC
		int crc = CRCUtil.calcDataCrc(data, length - 2);

		data[length - 2] = (byte) (crc & 0xFF);
		data[length - 1] = (byte) (crc >> 8 & 0xFF);

		return data;
	}

     /**
     * parseFirmwareCommandData:(解析升级命令相关的数据). <br/>
     * 
     * 
     * @param model 命令模型信息
     * @return 命令帧数据
     */
    protected byte[] parseFirmwareCommandData(ModbusModel model) {
        byte[] datas = null;
        // The loading section selects the frame: -1 builds the erase frame, -2 the version read,
        // and any other value a flash data write. A null model gives null.
        if(model!= null){
           if ((model.getLoadingSection()) == -1) {
               // -1代表擦除
               datas = writeflashCommandData(model);
           } else if ((model.getLoadingSection()) == -2) {
               // 读版本信息
               datas = readFirmwareData(model);

           } else {
               datas = getWriteflashData(model);
           }
        }
         return datas;
    }
    
    /**
     * getWriteflashData:(获取写flash的发送数据). <br/>
     * 
     * 
     * 
     * @param model
     * @return
     */
    protected byte[] getWriteflashData(ModbusModel model) {
        byte slave = (byte) (this.slave & 0xFF);

        int sectionNum = model.getLoadingSection();
        int startAddr = model.getCmdType();
        // 获取字节数
        int byteCount = model.getNum();
        byte[] flashdata = model.getData();
        // 帧头,功能码,起始寄存器地址高字节,起始寄存器地址低字节，寄存器格式个数高，格式个数低,
        // 字节总长度，扇区号2个字节
        

        int dataCRC = 0;

        int regedistNum = 0;
        // Odd byte counts are padded to even because registers are 2 bytes. flashdata must then
        // hold at least the padded count, or the copy loop indexes past its end.
        if ((byteCount % 2) == 1) {
            byteCount++;
        }

        // Four extra registers carry the 8 header bytes: section number (2), start address (4) and
        // byte count (2). For example, 5 bytes pad to 6, giving 3+4 = 7 registers, a byte-count
        // field of 14 and a 23-byte frame.
        regedistNum = (byteCount / 2) + 4;

        // 15 header bytes plus the padded data plus 2 CRC bytes.
        byte[] txdata = new byte[17 + byteCount];
        txdata[0] = (byte) (slave & 0xFF);
        txdata[1] = ModbusModel.MODBUS_WRITE_MUTILE_FUNC;
        txdata[2] = 0x00;
        // The write always targets register 0x002C, which isReadData later checks for as 44.
        txdata[3] = 0x2c;
        txdata[4] = (byte) ((regedistNum >> 8) & 0xFF);
        txdata[5] = (byte) (regedistNum & 0xFF);
        txdata[6] = (byte) ((byteCount + 8) & 0xFF);

        txdata[7] = (byte) ((sectionNum >> 8) & 0xFF);
        txdata[8] = (byte) (sectionNum & 0xFF);

        txdata[9] = (byte) ((startAddr >> 24) & 0xFF);
        txdata[10] = (byte) ((startAddr >> 16) & 0xFF);
        txdata[11] = (byte) ((startAddr >> 8) & 0xFF);
        txdata[12] = (byte) (startAddr & 0xFF);

        txdata[13] = (byte) ((byteCount >> 8) & 0xFF);
        txdata[14] = (byte) (byteCount & 0xFF);

        for (int i = 0; i < byteCount; i++) {
            txdata[15 + i] = flashdata[i];
        }

        dataCRC = CRCUtil.calcDataCrc(txdata, 15 + byteCount);
        txdata[16 + byteCount] = (byte) ((dataCRC >> 8) & 0xFF);
        txdata[15 + byteCount] = (byte) (dataCRC & 0xFF);

        return txdata;
    }

    /**
     * readFirmwareData:(读取版本信息). <br/>
     * 
     * 
     * 
     * @param model
     * @return
     */
    public byte[] readFirmwareData(ModbusModel model) {

        byte slave = (byte) (this.slave & 0xFF);

        // Builds the same 8-byte read layout as parseCmdData's default branch, but leaves func and
        // slave unset on the model.
        int startaddr = model.getAddr();

        int reqlen = model.getNum();

        byte[] txdata = new byte[8];

        int dataCRC = 0;

        txdata[0] = (byte) (slave & 0xFF);
        txdata[1] = ModbusModel.MODBUS_READ_FUNC;
        txdata[2] = (byte) ((startaddr >> 8) & 0xFF);
        txdata[3] = (byte) (startaddr & 0xFF);
        txdata[4] = (byte) ((reqlen >> 8) & 0xFF);
        txdata[5] = (byte) (reqlen & 0xFF);

        dataCRC = CRCUtil.calcDataCrc(txdata, 6);
        txdata[7] = (byte) ((dataCRC >> 8) & 0xFF);
        txdata[6] = (byte) (dataCRC & 0xFF);

        return txdata;
    }

    /**
     * writeflashCommandData:(擦除扇区). <br/>
     * 
     * 
     * 
     * @param model
     * @return
     */
    public byte[] writeflashCommandData(ModbusModel model) {
        byte slave = (byte) (this.slave & 0xFF);

        model.getAddr();
        byte[] data = model.getData();

        byte[] txdata = new byte[13];

        int dataCRC = 0;
        txdata[0] = (byte) (slave & 0xFF);
        txdata[1] = ModbusModel.MODBUS_WRITE_MUTILE_FUNC;
        txdata[2] = 0x00;
        // Writes 2 registers (4 bytes) at register 0x002A, which isReadData checks for as 42. The
        // data must hold at least 4 bytes.
        txdata[3] = 0x2a;
        txdata[4] = 0x00;
        txdata[5] = 0x02;
        txdata[6] = 0x04;
        txdata[7] = data[0];
        txdata[8] = data[1];
        txdata[9] = data[2];
        txdata[10] = data[3];
        dataCRC = CRCUtil.calcDataCrc(txdata, 11);
        txdata[12] = (byte) ((dataCRC >> 8) & 0xFF);
        txdata[11] = (byte) (dataCRC & 0xFF);
        return txdata;
    }
   
	@Override
	public void parseCommend(List<DataNode> list) {
		// Null entries are skipped. Each remaining node and all its children get their command
		// lists rebuilt.
		DataNode d = null;

		for (int i = 0; i < list.size(); i++) {
			d = list.get(i);
			if (d != null) {
				parseCmds(d);
			}
		}

	}

	private void parseCmds(DataNode d) {
		if (d == null) {
			return;
		}
		// Clears the old commands first, so repeated calls replace rather than append.
		d.getModbusCmds().clear();
		d.getModbusCmds().addAll(parseCommands(d));

		if (d.getSub() != null && d.getSub().size() > 0) {
			for (int i = 0; i < d.getSub().size(); i++) {
				parseCmds(d.getSub().get(i));
			}
		} else {
			return;
		}
	}

	/**
	 * parseCommands:(按连续地址合并寄存器，生成读命令列表). <br/>
	 * 
	 * @param d
	 */
	private List<ModbusModel> parseCommands(DataNode d) {
		// 1.对寄存器进行排序
		List<TemplateModel> list = new ArrayList<>();
		// Sorted in ModbusCompare order; getNodeWriteData sorts the same way so row positions line
		// up with these commands.
		list.addAll(d.getAllRow());
		if (list != null) {
			Collections.sort(list, new ModbusCompare());
		}

		List<ModbusModel> modbusCmdsList = new ArrayList<>();

		ModbusModel model = new ModbusModel();
		// Starting at -10 means the first row can never count as contiguous with a previous one.
		int lastAddr = -10;
		boolean canWrite = true;
		int lastType = -1;
		for (int i = 0; i < list.size(); i++) {

			try {
				TemplateModel temp = list.get(i);
				if (temp != null) {

					int addr = Integer.parseInt(temp.getAddr());
					int type = 3;

					int num = 1;

					// RW rows and read-only rows are kept in separate commands, because a change
					// of type breaks a run.
					if ("RW".equalsIgnoreCase(temp.getReadType())) {
						type = 6;
					}

					if ("U16".equalsIgnoreCase(temp.getType()) || "S16".equalsIgnoreCase(temp.getType())) {
						num = 2;
					}

					// Stays true only while every parsed row is RW; a node with no rows keeps it
					// true.
					canWrite = canWrite & (type == 6);

					// A run grows while addresses are consecutive and the type is unchanged. The
					// count is checked before incrementing, so one command covers at most 101
					// addresses. For example, read-only rows 10, 11, 12 and 20 give addr 10 num 3
					// and addr 20 num 1.
					if (((addr == (lastAddr + 1))) && (lastType == type) && (model.getNum() <= 100)) {
						
						// 如果地址与上次地址连续，并且没有超过最大长度，则长度自增一赋值
						model.setNum(model.getNum() + 1);
					} else {
						// 如果地址与上次地址不连续，则将数据缓存到缓冲区，并且创建新的命令
						if (model.getAddr() >= 0 && model.getNum() > 0) {
							modbusCmdsList.add(model);
						}
						model = new ModbusModel();
						model.setAddr(addr);
						// Every command built here has type 3 whatever the rows' access type,
						// while the local type only decides where runs split.
						model.setType(3);
						model.setNum(1);
					}
					model.setNode(d);
					lastType = type;
					lastAddr = addr;

				}
			} catch (NumberFormatException e) {
				// A row whose address does not parse is skipped and marks the node as not
				// writable; lastAddr keeps its previous value.
				canWrite = false;
				e.printStackTrace();
			}
		}

		// Flushes the run still open after the loop.
		if (model.getAddr() >= 0 && model.getNum() > 0) {
			modbusCmdsList.add(model);
		}

		d.setCanWrite(canWrite);

		return modbusCmdsList;
	}

	@Override
	public DataNode freshReturnData(int startAddr, byte[] data, List<TemplateModel> list) {

		DataNode ret = null;
		// Each step consumes one byte, or two for U16 and S16 rows, and assigns it to the row
		// whose address string equals the current address. The address then advances by one.
		// Returns the node of the last matched row, or null if none matched.
		for (int id = 0; id < data.length; id++) {
			for (int i = 0; i < list.size(); i++) {

				TemplateModel t = list.get(i);
				try {
					if (!StringUtils.isBlank(t.getAddr())
							&& t.getAddr().equals(startAddr + "")) {

						int dat = data[id] & 0xFF;

						if ("S16".equalsIgnoreCase(t.getType())) {
							id++;
							dat = (dat << 8) | data[id] & 0xFF;
							// Sign-extends S16. For example, bytes 0xFF 0xFE give 65534, stored as
							// -2.
							if (dat >= 32768) {
								dat = -65536 + dat;
							}
						} else if ("U16".equalsIgnoreCase(t.getType())) {
							id++;
							dat = (dat << 8) | data[id] & 0xFF;
						}

						t.setRetVal(dat + "");

						startAddr++;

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

	@Override
	public DataNode freshReturnData(ModbusModel model, List<TemplateModel> list) {
		DataNode ret = model.getNode();
		int startAddr = model.getAddr();
		byte[] data = model.getRetData();
		// With no raw reply, the rows' values are blanked. A node whose parent is the first
		// register group from TemplateController blanks that whole group, otherwise only the
		// node's own rows.
		if (model.getSrcRetData() == null) {
			if (model.getNode() != null) {
				if (model.getNode().getParent() == TemplateController.getInstance()
		                .getRegisters().get(0)) {
					for (TemplateModel t : TemplateController.getInstance().getRegisters().get(0)
		                    .getAllRow()) {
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
			return ret;
		}

		if (ret != null) {
			// The node's own rows replace the passed list whenever the model has a node.
			list = ret.getAllRow();
		}

		// Firmware replies are not decoded into rows.
		if (model.getType() == ModbusModel.FIRMWARE_READ)
		{
			return model.getNode();
		}  if (model.getType() == ModbusModel.FIRMWARE_WRITE) {
            return model.getNode();
        }

		for (int id = 0; id < data.length; id++) {
			for (int i = 0; i < list.size(); i++) {

				TemplateModel t = list.get(i);
				try {
					if (!StringUtils.isBlank(t.getAddr())
							&& t.getAddr().equals(startAddr + "")) {

						int dat = data[id] & 0xFF;

						if ("S16".equalsIgnoreCase(t.getType())) {
							id++;
							dat = (dat << 8) | data[id] & 0xFF;
							if (dat >= 32768) {
								dat = -65536 + dat;
							}
						} else if ("U16".equalsIgnoreCase(t.getType())) {
							id++;
							dat = (dat << 8) | data[id] & 0xFF;
						}

						t.setTime(model.getTime());
						t.setRetVal(dat + "");
						// Stores the value both as retVal and currentValue, with the reply model's
						// timestamp.
						t.setCurrentValue(dat + "");

						startAddr++;

						// Returns the parent of the last matched row's node when there is one, so
						// callers get the enclosing group.
						if (t.getNode().getParent() != null) {
							ret = t.getNode()
									.getParent();
						} else {
							ret = t.getNode();
						}

						break;
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	public List<ModbusModel> getNodeWriteData(DataNode node) {
		List<ModbusModel> nodeModels = new ArrayList<>();

		try {
			// 1.先对数据进行排序
			List<TemplateModel> list = new ArrayList<>();
			list.addAll(node.getAllRow());
			if (list != null) {
				Collections.sort(list, new ModbusCompare());
			}

			// Relies on the commands built by parseCommend. Each command's count says how many
			// consecutive sorted rows it takes, tracked by last.
			List<ModbusModel> cmds = node.getModbusCmds();

			int last = 0;// 上一个命令的地址偏移

			for (int i = 0; i < cmds.size(); i++) {
				ModbusModel model = new ModbusModel();

				ModbusModel cmd = cmds.get(i);

				int num = cmd.getNum();

				byte[] data = new byte[num * 2];// 对每个点占用2个字节

				int dataindex = 0;

				// Each row's write value goes out as two big-endian bytes, and unparsable text
				// writes 0. For example, commands of num 3 and num 1 take sorted rows 0 to 2 into
				// 6 bytes and row 3 into 2 bytes.
				for (int j = 0; last + j < list.size() && j < num; j++) {
					TemplateModel t = list.get(last + j);

					String s = t.getWriteData();
					int nums = 0;

					try {
						nums = Integer.parseInt(s);
					} catch (NumberFormatException e) {

						e.printStackTrace();
					}
					
					data[dataindex++] = (byte) ((nums >> 8) & 0xFF);
					data[dataindex++] = (byte) (nums & 0xFF);
				}
				last += num;

				model.setAddr(cmd.getAddr());
				model.setData(data);
				model.setNum(num);
				// Marked WRITE, so parseCmdData sends counts above 1 as write-multiple frames and
				// a count of 1 as a single write.
				model.setType(ModbusModel.WRITE);

				nodeModels.add(model);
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

		return true;
	}

	@Override
	public List<ModbusModel> getModbusCmd(List<TemplateModel> teModels) {
	    
		// Rows are taken in the given order without sorting, and a new command starts at each
		// address gap. For example, rows 5 (300), 6 (1) and 9 (2) give addr 5 with bytes 1, 44, 0,
		// 1 and num 2, then addr 9 with bytes 0, 2 and num 1.
		List<ModbusModel> list = new ArrayList<>();
		List<String> tempList = new ArrayList<>();
		TemplateModel teModel = null;
		int addrSize = 0;
		int prevAddr = -1;
		int addr = -1;
		String firstAddr = null;
		// A null list returns null, while an empty list returns an empty one.
		if (teModels == null) {
			return null;
		}
		addrSize = teModels.size();
		for (int i = 0; i < teModels.size(); i++) {
			teModel = teModels.get(i);
			if (i > 0) {
				prevAddr = Integer.parseInt(teModels.get(i - 1).getAddr());
			} else {
				firstAddr = teModel.getAddr();
			}
			addr = Integer.parseInt(teModel.getAddr());
			//非连续地址，之前有数据则直接生成一条发送命令
			if ((prevAddr + 1) != addr && (i != 0)) {
				list.add(getModbusCmd(firstAddr,tempList.toArray(new String[tempList.size()]),tempList.size() / 2));
				tempList = new ArrayList<>();
				firstAddr = teModel.getAddr();
			} 
								
				int nums = Integer.parseInt(teModel.getWriteData());
				// 将写入值拆分为高低两个字节
				tempList.add((byte) ((nums >> 8) & 0xFF) + "");
				tempList.add((byte) (nums & 0xFF) + "");
			//最后一条数据，把剩余数据生成一条命令报文
			if (i == teModels.size() - 1) {
				list.add(getModbusCmd(firstAddr, tempList.toArray(new String[tempList.size()]),tempList.size() / 2));
			}
		}
		return list;
	}

	/**
	 * getModbusCmd:(生成发送命令). <br/>
	 * 
	 * @param addr 命令地址
	 * @param datas 命令数据
	 * @param addrSize 命令长度
	 * @return modbus命令模型
	 */
	private ModbusModel getModbusCmd(String addr, String[] datas,int addrSize) {
		ModbusModel model = new ModbusModel();
		int num = datas.length;
		// The register count comes from the caller and is independent of the data length.
		model.setNum(addrSize);
		byte[] data = new byte[num];
		for (int i = 0; i < datas.length; i++) {
			int nums = 0;
			try {
				nums = Integer.parseInt(datas[i]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			data[i] = (byte) (nums&0xFF);
		}
		model.setData(data);

		    model.setAddr(Integer.parseInt(addr));
		return model;
	}
	/**
	 * Returns true only for exactly "U16"; every other value, including null, gives false.
	 */
	private boolean converType(String type) {
		if (type != null) {
			if ("U16".equals(type)) {
				return true;
			} else if ("U8".equals(type)) {
				return false;
			}
		}
		return false;
	}

    @Override
    public boolean isReadData(byte[] model, byte[] data) {
       boolean ret = false;
       // model is the sent frame and data the received one. Byte 3 of the sent frame holds the low
       // address byte, so 44 and 42 pick out flash writes and erases.
       boolean isFirmwareAddr = (((model[3] & 0XFF) ==  44) || (((model[3] & 0XFF) ==  42))) ;
       if (model != null && data != null && data.length >= 5) {
            // A reply matches when the slave agrees and the function is the same or the same with
            // the high bit set, which is an exception reply.
            if (((model[0] & 0XFF) == (data[0] & 0XFF))
                    && (((model[1] & 0XFF) == (data[1] & 0XFF))||((model[1] & 0XFF | 0x80) == (data[1] & 0XFF)))) {
                ret = true;
            }
            
            // A flash write or erase also counts as answered by a read reply with byte count 18
            // from the same slave.
            if (((model[0] & 0XFF) == (data[0] & 0XFF))
                    &&  (((model[1] & 0XFF) == ModbusModel.MODBUS_WRITE_MUTILE_FUNC)&&(data[1] == ModbusModel.MODBUS_READ_FUNC) && isFirmwareAddr
                    && ((data[2] & 0XFF) == 18))) {
                ret = true;
            }
        }
       
       //升级结束，最后切换选区域成功
       if ((!ret)&&isFirmwareAddr&&model.length>13&& (model[8] & 0XFF) ==  0xe2)
       {
           // This case accepts the reply without looking at the received bytes.
           ret = true;
       }
       
       return ret;
    }
    @Override
    public byte[] getFrameData(int pos, byte[] data) {

        byte[] ret = null;
        int length = getReadLength(pos, data);
        // Returns the first complete frame once enough bytes are buffered. For example, with
        // length 9, pos 6 gives null and pos 9 gives 9 bytes; any later bytes are left for the
        // caller.
        if ((length > 0) && (length <= pos)) {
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

        timeOut = timeout;
    }
	@Override
	public List<ModbusModel> getNodeWriteData(DataNode node, int delaytime) {
		List<ModbusModel> nodeModels = new ArrayList<>();

		try {
			// 1.先对数据进行排序
			List<TemplateModel> list = new ArrayList<>();
			list.addAll(node.getAllRow());
			if (list != null) {
				Collections.sort(list, new ModbusCompare());
			}

			List<ModbusModel> cmds = node.getModbusCmds();

			int last = 0;// 上一个命令的地址偏移

			for (int i = 0; i < cmds.size(); i++) {
				ModbusModel model = new ModbusModel();

				ModbusModel cmd = cmds.get(i);

				int num = cmd.getNum();

				byte[] data = new byte[num * 2];// 对每个点占用2个字节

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
					
					data[dataindex++] = (byte) ((nums >> 8) & 0xFF);
					data[dataindex++] = (byte) (nums & 0xFF);
				}
				last += num;

				model.setAddr(cmd.getAddr());
				model.setData(data);
				model.setNum(num);
				model.setType(ModbusModel.WRITE);
				model.setNextTime(delaytime);
				nodeModels.add(model);
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return nodeModels;
	}
	@Override
	public String freshReturnData(ModbusModel model, TemplateModel templateModel) {
	    // Rows come from the model's node, or from all template rows when there is none. It
	    // returns null when there are no rows, no raw reply or no payload.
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
        if ((list == null) || (model.getSrcRetData() == null) || (data == null)) {
                return ret;
        }

        for (int id = 0; id < data.length; id++) {
            for (int i = 0; i < list.size(); i++) {

                TemplateModel t = list.get(i);
                try {
                    if (!StringUtils.isBlank(t.getAddr())
                            && t.getAddr().equals(startAddr + "")) {

                        int dat = data[id] & 0xFF;

                        if ("S16".equalsIgnoreCase(t.getType())) {
                            id++;
                            dat = (dat << 8) | data[id] & 0xFF;
                            if (dat >= 32768) {
                                dat = -65536 + dat;
                            }
                        }
                        else if ("U16".equalsIgnoreCase(t.getType())) {
                            id++;
                            dat = (dat << 8) | data[id] & 0xFF;
                        }

                        // Decoding stops at the requested row, matched by identity, and returns
                        // its value as text. If that row is never reached the result is null.
                        if (t == templateModel) {
                            ret = dat + "";
                            return ret;
                        } else {
                            startAddr++;
                        }
                        break;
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
        // Always 0; the frames built here carry no sequence id.
        return 0;
    }
    @Override
    public int getsendId(ModbusModel model) {
        return 0;
    }
}
