/*
 * Contract each device protocol fulfils: turning ModbusModel requests into outgoing serial bytes
 * or CAN frame objects, recognising and splitting replies, writing reply values back into template
 * rows and data nodes, and supplying timing, handshake and heartbeat commands. Paired before/after
 * hooks and work counts bracket single and full read and write cycles.
 */
package cn.com.teltavio.protocol;

import cn.com.teltavio.core.driver.impl.VCI_CAN_OBJ;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.ProtocolModel;
import cn.com.teltavio.core.model.TemplateModel;

import java.util.List;

public interface Protocol {
	
	byte[] getSend(ModbusModel model);
	
	/**
	 * CAN counterpart of getSend, returning CAN frame objects instead of raw bytes.
	 */
	VCI_CAN_OBJ.ByReference[] getCanSend(ModbusModel model);
	
	/**
	 * CanModbusProtocol and CanModbusProtocol3 build a new reply model from the request's fields
	 * and the raw bytes, leaving the request itself unchanged.
	 */
	ModbusModel SplitData(ModbusModel model, byte[] ret);
	
	int getReadLength(int pos, byte[] buf);
	
	void parseCommend(List<DataNode> nodes);
	
	DataNode freshReturnData(int startAddr, byte[] data, List<TemplateModel> list);
	
	int getTimeOut();
	
	void setTimeOut(int timeOut);
	
	boolean canWriteSingle();
	
	List<ModbusModel> getNodeWriteData(DataNode node, int delaytime);
	
	/**
	 * 生成节点读写帧
	 * @param node 节点
	 * @param start 起始行（节点排序后的行位置）
	 * @param indexNum 写入行数
	 * @param delaytime 等待时间
	 * @return 返回帧集合
	 */
	List<ModbusModel> getNodeWriteData(DataNode node, int start, int indexNum, int delaytime);
	
	List<ModbusModel> getModbusCmd(List<TemplateModel> list);

	DataNode freshReturnData(ModbusModel model, List<TemplateModel> list);
	
	byte[] getButtonSend(ModbusModel model);
	
	boolean isReadData(byte[] currentCmd, byte[] frame);
	
	byte[] getFrameData(int pos, byte[] buf);
	
	void setSlave(int slave);
	
	/**
	 * 更新模板数据;
	 * @param model 返回数据
	 * @param template 模板指针
	 * @return 错误码<code> 0 </code>正确, <code> 1 </code>超过最大值 <code> 2 </code>表没有改变<code> 3 </code>小于最小值 
	 */
	String freshReturnData(ModbusModel model, TemplateModel template);
	
	/**
	 * CanModbusProtocol and CanModbusProtocol3 return 0 for identifiers they do not map.
	 */
	int getReviceId(int id);

	int getsendId(ModbusModel model);
	
	/**
	 * 获取写单项寄存器命令数据
	 * @param model
	 * @return 数据
	 */
	VCI_CAN_OBJ.ByReference getSendCanData(ModbusModel model);

	VCI_CAN_OBJ.ByReference getConfirmRetData(VCI_CAN_OBJ.ByReference r);

	/**
	 * CanModbusProtocol and CanModbusProtocol3 copy from the start of srcBuffer and return length,
	 * so a caller can advance desPos by the result.
	 */
	int arrayCopy(byte[] srcBuffer,byte[] desBuffer, int desPos, int length);

	boolean beforeWrite();

	boolean beforeWriteAll();

	boolean afterWrite();

	boolean afterWriteAll();
	
	/**
	 * 得到写单项加轮询的工作数
	 * @return work 
	 */
	int getWriteWork();
	
	/**
	 * 得到写全部工作数
	 */
	int getWriteAllWork();

	/**
	 * CanModbusProtocol and CanModbusProtocol3 finish once current equals request and ignore
	 * buffer.
	 */
	boolean isReadEnd(int request, int current, byte[] buffer);

	boolean beforeRead();

	boolean beforeReadAll();

	boolean afterRead();

	boolean afterReadAll();

	int getReadWork();

	int getReadAllWork();

	int addExcursionSlave(int slave, int addr);

	/**
	 * CanModbusProtocol3 returns null for frames it does not handle.
	 */
	ModbusModel isUseful(int id, byte[] datas, int length);

	int getStartSubIndex(byte[] arr);
	
	boolean reconnect();
	
	ModbusModel getBreathing();
	
	/**
	 * 校时指令
	 */
	ModbusModel getTiming();
	
	/**
	 * 校时指令
	 */
	ModbusModel getTiming(Long time);

	/**
	 * 握手指令
	 */
	ModbusModel getHandshake();

	/**
	 * 判断握手是否成功
	 */
	String isHandshake(ModbusModel m);
	
	int seekFrameStart(byte[] currentCmd, byte[] buf, int pos);
	
	ProtocolModel getProtocolModel();
}
