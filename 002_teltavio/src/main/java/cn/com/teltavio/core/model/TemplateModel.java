/*
 * Describes one template variable. It records where the variable lives (index, subIndex, addr, CAN
 * channel), how it is typed (type, range), how it is shown (displayType) and its runtime values
 * (retVal, writeData, writeResult, currentValue, time). getFormatRetVal and getFormatWriteData
 * parse the stored decimal strings, render them in the display radix and pad them with format to
 * the width that converType derives from type. Instances sort by numeric subIndex through
 * compareTo and copy through a shallow clone.
 */
package cn.com.teltavio.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TemplateModel implements Comparable<TemplateModel>,Cloneable,Serializable {

	private static final long serialVersionUID = 1L;
	
	private int id;
	
	private int order;
	
	private String index;
	
	private String addr;
	
	private String infoArray;
	
	private String fault;

	private String infoName;
	
	private String subIndex;
	
	private String varName;
	
	private String initVal;
	
	private String type;
	
	private String range;
	
	private String infoRemark;
	
	private String sendType;
	
	private String cycle;
	
	private String readType;
	
	private String canChannel;
	
	private String skewing;
	
	//对变量进行控制设置发送的值
	private String writeData;
	//对变量进行控制设置是否成功
	private String writeResult;
	
	/**
	 * Starts as an empty string rather than null, unlike the other String fields.
	 */
	private String currentValue = "";
	
	/**
	 * Starts empty; setBits swaps in the caller's list, and clone shares this list between copies.
	 */
	private List<BitInfoModel> bits = new ArrayList<BitInfoModel>();
	
	private String device;//所属设备

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	public String getFault() {
		return fault;
	}

	public void setFault(String fault) {
		this.fault = fault;
	}	
	
	public void setRetVal(String retVal) {
		this.retVal = retVal;
	}
	
	/**
	 * Any other value, including null, makes both formatting methods return an empty string.
	 */
	private String displayType;  //显示进制："2"、"8"、"16"、"10"
	
	private DataNode node;
	
	private String retVal;
	
	private long time;
	
	public String getWriteResult() {
		return writeResult;
	}

	public void setWriteResult(String writeResult) {
		this.writeResult = writeResult;
	}
	//对变量进行控制设置发送的值
	public String getWriteData() {
		return writeData;
	}
	
	//对变量进行控制设置发送的值
	public void setWriteData(String writeData) {
		// Writes to a variable whose readType is "RO" are ignored and the old writeData stays, so
		// readType must be set before writeData for this check to apply.
		if("RO".equals(readType)){
			return ;
		}
		this.writeData = writeData;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getInfoArray() {
		return infoArray;
	}

	public void setInfoArray(String infoArray) {
		this.infoArray = infoArray;
	}

	public String getInfoName() {
		return infoName;
	}

	public void setInfoName(String infoName) {
		this.infoName = infoName;
	}

	public String getSubIndex() {
		return subIndex;
	}

	public void setSubIndex(String subIndex) {
		this.subIndex = subIndex;
	}

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public String getInitVal() {
		return initVal;
	}

	public void setInitVal(String initVal) {
		this.initVal = initVal;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getInfoRemark() {
		return infoRemark;
	}

	public void setInfoRemark(String infoRemark) {
		this.infoRemark = infoRemark;
	}

	public String getSendType() {
		return sendType;
	}

	public void setSendType(String sendType) {
		this.sendType = sendType;
	}

	public String getCycle() {
		return cycle;
	}

	public void setCycle(String cycle) {
		this.cycle = cycle;
	}

	public String getReadType() {
		return readType;
	}

	public void setReadType(String readType) {
		this.readType = readType;
	}

	public String getCanChannel() {
		return canChannel;
	}

	public void setCanChannel(String canChannel) {
		this.canChannel = canChannel;
	}
	
	//描述：获取变量进行控制设置发送的格式化后的值
	public String getFormatWriteData(){
		// No range scaling is applied here, unlike in getFormatRetVal. Example: writeData "10",
		// displayType "16" and type "U16" give hex "a", which is padded to four digits as "000A".
		Integer temp=null;
		if(writeData==null){
			return "";
		}

		try{
			temp=Integer.parseInt(writeData);
		}catch(NumberFormatException e){
			System.out.println("Integer.parseInt(writeData) 发生异常 java.lang.NumberFormatException ");
			
			return "";
		}
		if("2".equals(displayType)){
			return format(Integer.toBinaryString(temp), TemplateModel.converType(type),2);
		}
		else if("8".equals(displayType)){
			return format(Integer.toOctalString(temp), TemplateModel.converType(type),8);
		}
		else if("16".equals(displayType)){
			// A negative value keeps only its low digits: -1 becomes "ffffffff", and with a
			// one-byte type format keeps the last two, giving "FF".
			return format(Integer.toHexString(temp), TemplateModel.converType(type),16);
		}
		else if("10".equals(displayType)){
			return ""+temp.intValue();
		}
		return "";
	}
	//描述：获取格式化后的值
	public String getFormatRetVal(){
		Integer temp=null;
		// This local shadows the range field, which is read below as this.range.
		Integer range=null;
		if(retVal==null || "".equals(retVal.trim())){
			return "";
		}
		try{
			temp=Integer.parseInt(retVal);
			// A blank range leaves the value unscaled, and so do a zero or negative range; an
			// integer range above zero multiplies it. Example: retVal "25", range "10",
			// displayType "16" and type "S16" give 250, hex "fa", shown as "00FA".
			if(this.range!=null && !"".equals(this.range.trim())){
				range=Integer.parseInt(this.range.trim());
				if(range!=null && range.intValue()>0){
					temp=temp*range.intValue();
				}
			}
		}catch(NumberFormatException e){
			// A retVal or range that is not an integer string, for example a range of "0.1",
			// prints the stack trace and returns an empty string.
			e.printStackTrace();
			return "";
		}
		if("2".equals(displayType)){
			return format(Integer.toBinaryString(temp), TemplateModel.converType(type),2);
		}
		else if("8".equals(displayType)){
			return format(Integer.toOctalString(temp), TemplateModel.converType(type),8);
		}
		else if("16".equals(displayType)){
			return format(Integer.toHexString(temp), TemplateModel.converType(type),16);
		}
		else if("10".equals(displayType)){
			return ""+temp.intValue();
		}
		return "";
	}
	//描述：获取变量解析后接收的值
	public String getRetVal() {
		return retVal;
	}

	public DataNode getNode() {
		return node;
	}

	public void setNode(DataNode node) {
		this.node = node;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	
	/**
	 * Same padding as in TemplateButtonModel. Example: byteCount=1, radix=2, "101" becomes
	 * "00000101".
	 */
	public static String format(String number,int byteCount,int radix){
		
		if(number ==null){
			return "";
		}
		String ret = null;
		int length = 0;
		length = number.length();
		if (byteCount == 1) {
			if(radix==2){
				ret = new StringBuilder("00000000").append(number).toString();
				ret = ret.substring(length);
			}else if(radix==16){
				ret = new StringBuilder("00").append(number).toString();
				ret = ret.substring(length);
			}else if(radix==8){
				ret = new StringBuilder("0000").append(number).toString();
				ret = ret.substring(length);
			}
		} else if (byteCount == 2) {
			if(radix==2){
				ret = new StringBuilder("0000000000000000").append(number).toString();
				ret = ret.substring(length);
			}else if(radix==16){
				ret = new StringBuilder("0000").append(number).toString();
				ret = ret.substring(length);
			}else if(radix==8){
				ret = new StringBuilder("00000000").append(number).toString();
				ret = ret.substring(length);
			}
		}

		return ret.toUpperCase();
	}
	
	

	public static int converType(String type) {

		// Null or any other type gives 1, which selects format's one-byte widths.
		if ("U16".equals(type) || "S16".equals(type)) {

			return 2;
		}
		return 1;
	}

	public List<BitInfoModel> getBits() {
		return bits;
	}

	public void setBits(List<BitInfoModel> bits) {
		this.bits = bits;
	}

	@Override
	public int compareTo(TemplateModel other) {
		// -1 stands for a missing subIndex. An empty, null or non-numeric value stays at -1; for
		// null and non-numeric values parseInt throws first and the trace prints. Such entries
		// sort before any non-negative index.
		int index = -1;
		int otherIndex = -1;
		try{
			if(!"".equals(subIndex)){
				index = Integer.parseInt(subIndex);
			}
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		
		try{
			if(!"".equals(other.subIndex)){
				otherIndex = Integer.parseInt(other.getSubIndex());
			}
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		
		// Compares numerically, so "3" sorts before "12", unlike string order; a subIndex of "-1"
		// ties with missing ones.
		return Integer.compare(index, otherIndex);
	}


	public String getCurrentValue() {
		
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		
		this.currentValue = currentValue;
	}
	
	@Override
    public Object clone() throws CloneNotSupportedException {

		// Object.clone copies fields one by one, so the copy shares the bits list and node with
		// the original, and a change to the shared list shows in both.
		return super.clone();
    }

	public String getSkewing() {
		return skewing;
	}

	public void setSkewing(String skewing) {
		this.skewing = skewing;
	}

}
