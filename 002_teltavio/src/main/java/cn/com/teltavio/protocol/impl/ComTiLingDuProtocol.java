/*
 * Adapts ComTiProtocol for groups whose registers are preceded by a two-byte initial value written
 * to the same address, the value marking the group position. parseCommands turns a node's sorted
 * rows into these writes plus merged read commands (type 3, or type 19 when a write precedes
 * them). SplitData cuts the reply payload, and freshReturnData decodes type-19 replies into the
 * group's rows and records their write values. getNodeWriteData builds writes that mirror the read
 * commands in the same row order. getReadLength sizes incoming frames from their length byte.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DataTypeModel;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.DataTypeUtils;
import cn.com.teltavio.core.util.StringUtils;
import cn.com.teltavio.core.util.TiCommandCompare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * @Description:串口协议
 */
public class ComTiLingDuProtocol extends ComTiProtocol {

	@Override
	protected List<ModbusModel> parseCommands(DataNode d) {
		List<TemplateModel> list = new ArrayList<TemplateModel>();
		list.addAll(d.getAllRow());
		// 进行排序
		if (list != null) {
			// Sorting puts rows of one address next to each other. getNodeWriteData sorts the same
			// way and depends on this order matching.
			Collections.sort(list, new TiCommandCompare());
		}
		List<ModbusModel> modbusCmdsList = new ArrayList<ModbusModel>();
		ModbusModel model = new ModbusModel();
		// No non-negative address equals this start value, so the first row always opens a new
		// command.
		int lastAddr = -10;
		int lastType = -1;
		// 可写标记
		boolean canWrite = true;
		for (int i = 0; i < list.size(); i++) {
			try {
				TemplateModel temp = list.get(i);
				if(temp == null){
					continue;
				}
				int addr = Integer.parseInt(temp.getAddr());
				// RW rows count as writable (0x10) and all other rows as read-only (0x03).
				// canWrite stays true only while every row so far is RW and parses.
				int type = "RW".equalsIgnoreCase(temp.getReadType()) ? 0x10
						: 0x03;
				String sub = temp.getSubIndex();
				int initVal = 0;
				try{
					// The initial value is hex. Blank or invalid text leaves it at 0, which means
					// no write is queued.
					initVal = Integer.parseInt(temp.getInitVal(), 16);
				}catch(Exception e){}
				
				DataTypeModel typeModel = DataTypeUtils
						.getDataType(temp.getType());
				canWrite &= type == 0x10;
				// A row joins the open command when it has the same address and read type, the
				// count is still at most 100, and its sub-index is not "0". The count then grows
				// by the row's type length. A sub-index "0" row always starts a new command.
				if ((addr == lastAddr) && (lastType == type && (model.getNum() <= 100))
						&& !"0".equals(sub)) {
					model.setNum(model.getNum() + (typeModel.getLen()));
				} else {
					// The finished command is kept only if its address is non-negative and its
					// count is positive.
					if (model.getAddr() >= 0 && model.getNum() > 0) {
						modbusCmdsList.add(model);
					}
					model = new ModbusModel();
					model.setType(3);
					model.setAddr(addr);
					model.setNum((typeModel.getLen()));
				}
				model.setNode(d);
				// A sub-index "0" row with a positive initial value queues a two-byte write of
				// that value, ahead of the read command it just opened, which is then tagged type
				// 19. For example, "1A" writes 0x1A, 0x00. This happens only while every earlier
				// row was RW.
				if (initVal > 0 && "0".equals(sub) && canWrite) {
					temp.setWriteData(initVal + "");
					ModbusModel write = getModbusCmd(addr, initVal ,2);
					write.setType(ModbusModel.WRITE);
					modbusCmdsList.add(write);
					model.setType(19);
				}
				lastAddr = addr;
				lastType = type;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				canWrite = false;
			}
		}
		if (model.getAddr() >= 0 && model.getNum() > 0) {
			modbusCmdsList.add(model);
		}
		// Writability is the AND over all rows, and a parse error in any row clears it.
		d.setCanWrite(canWrite);
		return modbusCmdsList;
	}


	@Override
	public int getReadLength(int pos, byte[] buf) {
		int length = -1;
		// Needs more than 4 buffered bytes, since byte 3 holds the payload length; otherwise the
		// result is -1.
		if (pos > 4) {
			int len = 6;
			//以0xAA 0x01 0x01开头时长度多一个字节
			if(((buf[0]&0xff) == 0xAA)&&((buf[1]&0xff) == 0x01)&&((buf[2]&0xff) == 0x01)){
				len = 7;
			}
			// Length is 6 bytes of overhead plus the payload, or 7 after an AA 01 01 header. For
			// example, buf[3] = 10 gives 16 or 17. A TI_WRITE_FUNC reply is always 6 bytes.
			length = len + (buf[3] & 0xff);
			//写命令返回消息为6个字节
			if((buf[1]&0xff) == ModbusModel.TI_WRITE_FUNC){
				length = 6;
			}
		}
		return length;
	}
	
	/*
	 * 生成写命令modbus结构体
	 */
	protected ModbusModel getModbusCmd(int addr, int value, int addrSize){
		ModbusModel model = new ModbusModel();
		// The value is stored low byte first in the first two bytes. addrSize sets both the count
		// and the array size, so it must be at least 2.
		int length = addrSize;
		model.setNum(addrSize);
		byte[] data = new byte[length];
		data[0] = (byte)(value&0xff);
		data[1] = (byte)((value>>8)&0xff);
		model.setData(data);
		model.setAddr(addr);
		return model;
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
		// The function code comes from the request model, not the reply, and decides how the reply
		// is cut.
		byte func = model.getFunc();
		revice.setSlave(slave);
		revice.setFunc(func);
		
		byte[] data = null;
		if (ret != null && ret.length > 3) {
			// Byte 3 is the payload length and the payload starts at index 4. A length larger than
			// what arrived, or any other function, leaves retData null.
			int len = ret[3] & 0xff;
			if (len > ret.length - 4) {
				// 长度字节超出实际收到的数据
			} else if (func == ModbusModel.TI_READ_FUNC) {
				data = new byte[len];
				System.arraycopy(ret, 4, data, 0, len);
			} else if (func == ModbusModel.TI_READ_WRITE_FUNC) {
				data = new byte[len];
				System.arraycopy(ret, 4, data, 0, len);
			}
		}
		revice.setRetData(data);
		revice.setSrcRetData(ret);
		return revice;
	}

	@Override
	public DataNode freshReturnData(ModbusModel model, List<TemplateModel> list) {
		DataNode ret = null;
		int index = 0;
		int startAddr = model.getAddr();
		byte[] data = model.getRetData();
		// When no reply arrived, current values are blanked. All rows of the first register root
		// are blanked when the node sits directly under it; otherwise only the node's own rows
		// are.
		if(model.getSrcRetData() == null){
			if(model.getNode() != null){
				//全局刷新当前值为空
				if(model.getNode().getParent() == TemplateController.getInstance().getRegisters().get(0)){
					for(TemplateModel t : TemplateController.getInstance().getRegisters().get(0).getAllRow()){
						t.setRetVal("");
					}
				}else{
					for(TemplateModel t : model.getNode().getAllRow()){
						t.setRetVal("");
					}
				}
			}
			return model.getNode();
		}
		
		if(data == null){
			return model.getNode();
		}
		int type = model.getType();
		// Only type-19 commands, the ones preceded by an initial-value write, are decoded here;
		// the rest use ComTiProtocol's decoding.
		if (type != 19) {
			ret = super.freshReturnData(model, list);
			return ret;
		}
		//地址值
		int addr = data[0]&0xff|(data[1]&0xff)<<8;
		String addrs = Integer.toHexString(addr);
		DataNode node = model.getNode();
		if(node == null){
			// Without a node, the group is taken as the parent of the matching sub-index "0" row
			// among the given templates.
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				int subIndex = Integer.parseInt(t.getSubIndex());
				if (!StringUtils.isBlank(t.getAddr())
						&& (t.getAddr().equals(startAddr + ""))) {
					//初始值表示分组位置
					if (subIndex == 0&&addrs.equals(t.getInitVal())&&t.getNode() != null) {
						node = t.getNode().getParent();
					}
				}
			}
		}
		if(node != null){
			List<TemplateModel> sublist = node.getAllRow();
			// index advances only when a row matches, so byte positions no row claims do not use
			// up a sub-index.
			for (int id = 0; id < data.length; id++) {
				for (int i = 0; i < sublist.size(); i++) {
					TemplateModel t = sublist.get(i);
					try {
						int subIndex = Integer.parseInt(t
								.getSubIndex());
						if (!StringUtils.isBlank(t.getAddr())
								&& (t.getAddr().equals(startAddr + ""))) {
							if(index == subIndex){
								DataTypeModel typeModel = DataTypeUtils
										.getDataType(t.getType());
								byte[] retData = new byte[(typeModel.getLen())];
								System.arraycopy(data, id, retData, 0,
										typeModel.getLen());
								id += retData.length - 1;
								String str = DataTypeUtils.getTypeDatas(
										typeModel, retData);
								t.setRetVal(str);
								//设置显示当前值
								t.setCurrentValue(str);
								//分组数值点，单独设置写数值
								if(subIndex == 0 && !"0".equals(t.getInitVal())){
									t.setWriteData(Integer.parseInt(t.getInitVal(), 16)+"");
								}else{
									t.setWriteData(t.getRetVal());
								}
								// The result is the parent of the last matched row's node, or that
								// node when it has no parent. It is null if nothing matched.
								if(t.getNode().getParent() != null){
									ret = t.getNode().getParent();
								}else{
									ret = t.getNode();
								}
								index ++;
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return ret;
		}
		return ret;
	}
	
	/*
	 * 生成组件数据的写命令
	 * @param d
	 * @return
	 */
	@Override
	public List<ModbusModel> getNodeWriteData(DataNode node) {
		List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
		try {
			List<ModbusModel> cmds = node.getModbusCmds();
			List<TemplateModel> list = new ArrayList<TemplateModel>();
			list.addAll(node.getAllRow());
			// 进行排序
			if (list != null) {
				Collections.sort(list, new TiCommandCompare());
			}
			int last = 0;
			for (int i = 0; i < cmds.size(); i++) {
				ModbusModel model = new ModbusModel();
				
				ModbusModel cmd = cmds.get(i);
				// Only read commands (type 3 or 19) get a matching write; the initial-value writes
				// from parseCommands are skipped.
				if(cmd.getType() != 19&&cmd.getType() != 3){
					continue;
				}
				int num = cmd.getNum();
				//计算长度
				byte[] data = new byte[num];
				// 初始化累加长度
				int dataindex = 0;
				int j = 0;
				// Rows are used in sorted order from where the previous command stopped, until num
				// bytes are filled. This keeps rows aligned with the commands parseCommands
				// grouped.
				for (; last + j < list.size() && dataindex < num; j++) {
					TemplateModel t = list.get(last + j);
					DataTypeModel typeModel = DataTypeUtils
							.getDataType(t.getType());
					byte[] writeData = DataTypeUtils.getTypeData(t.getWriteData(),
							typeModel);
					int len = writeData.length;
					System.out.println("writeLen="+len +","+t.getWriteData());
					System.arraycopy(writeData, 0, data, dataindex, len);
					dataindex += len;
				}
				last += j;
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
	
	/*
	 * 生成组件数据的写命令，控制器 writeDataNode 调用此形式
	 */
	@Override
	public List<ModbusModel> getNodeWriteData(DataNode node, int delaytime) {
		// Same commands, each tagged with the delay before the next send and with the node it
		// belongs to.
		List<ModbusModel> nodeModels = getNodeWriteData(node);
		for (ModbusModel model : nodeModels) {
			model.setNextTime(delaytime);
			model.setNode(node);
		}
		return nodeModels;
	}

	/*
	 * 生成组件数据的写命令
	 * @param d
	 * @return
	 */
	public List<ModbusModel> getWritePararmConfigNodeData(DataNode node) {
		List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
		try {
			List<TemplateModel> list = new ArrayList<TemplateModel>();
			list.addAll(node.getAllRow());
			// 进行排序
			if (list != null) {
				Collections.sort(list, new TiCommandCompare());
			}
			for (int i = 0; i < list.size(); i++) {
				TemplateModel t = list.get(i);
				
				ModbusModel model = new ModbusModel();
				//长度包含了初始值写入长度
				DataTypeModel typeModel = DataTypeUtils
						.getDataType(t.getType());
				// One write per row carries a two-byte initial value (low byte first) ahead of the
				// row's value, so num is the type length plus 2. For example, a 2-byte value with
				// initial value "0102" gives 02 01 v0 v1 and num 4. Rows whose initial value is
				// blank, invalid or zero produce no command.
				int num = typeModel.getLen() + 2;
				// An unparsable address ends the loop through the catch below, returning the
				// writes built so far.
				int addr = Integer.parseInt(t.getAddr());
				//计算长度
				byte[] data = new byte[num];
				// 初始化累加长度，前两个字节为初始值
				int dataindex = 2;
				byte[] writeData = DataTypeUtils.getTypeData(t.getWriteData(),
						typeModel);
				int initVal = 0;
			
				if (!StringUtils.isBlank(t.getInitVal())) {
					try{
						initVal = Integer.parseInt(t.getInitVal(), 16);
					}catch(Exception e){}
				}
				if(initVal != 0){
					data[0] = (byte) (initVal&0xff);
					data[1] = (byte) (initVal >> 8 &0xff);
					int len = writeData.length;
					System.arraycopy(writeData, 0, data, dataindex, len);
					dataindex += len;
					model.setAddr(addr);
					model.setData(data);
					model.setNum(num);
					model.setType(ModbusModel.WRITE);
					nodeModels.add(model);
				}
				
			}
			return nodeModels;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return nodeModels;
	}
}
