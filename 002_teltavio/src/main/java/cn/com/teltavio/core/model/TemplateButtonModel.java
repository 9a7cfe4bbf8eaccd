/*
 * Holds one button definition from a template: order, index, label, command, data bit, display
 * radix, a linked DataNode, and the last returned value with its time. Besides plain accessors it
 * carries two static helpers, format and converType, whose code matches the ones in TemplateModel.
 * converType gives the byte count that format expects as its second argument.
 */
package cn.com.teltavio.core.model;

import java.io.Serializable;

public class TemplateButtonModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private int id;
	
	private int order;
	
	private String index;

	private String infoName;
	
	private String command;
	
	private String databit;
	
	private String displayType;
	
	private DataNode node;
	
	private String retVal;
	
	private long time;

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	//对该变量进行控制设置
	public void setRetVal(String retVal) {
		this.retVal = retVal;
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

	public String getInfoName() {
		return infoName;
	}

	public void setInfoName(String infoName) {
		this.infoName = infoName;
	}
	//获取此变量进行控制设置，同时收到的数据是最后那一段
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
	 * Left-pads number with zeros to a width set by byteCount (1 or 2) and radix (2, 8 or 16).
	 * Widths are 8/2/4 for byteCount=1 and 16/4/8 for byteCount=2. Example: byteCount=2,
	 * radix=16, "1a" becomes "00001a", then substring(2) gives "001A". Longer input keeps only its
	 * last digits, e.g. byteCount=1, radix=16, "123" gives "23".
	 */
	public static String format(String number,int byteCount,int radix){
		
		// A null number short-circuits to an empty string before any padding.
		if(number ==null){
			return "";
		}
		String ret = null;
		int length = 0;
		length = number.length();
		if (byteCount == 1) {
			if(radix==2){
				ret = new StringBuilder("00000000").append(number).toString();
				// The padded string has pad plus length characters, so cutting off the first
				// length characters always leaves exactly the pad width, whether zeros or leading
				// digits are dropped.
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

		// Only hex letters change case, so "1a" comes back as "1A".
		return ret.toUpperCase();
	}
	
	

	/**
	 * Returns 2 for "U16" or "S16" and 1 for any other type, including null, since equals is
	 * called on the literal.
	 */
	public static int converType(String type) {

		if ("U16".equals(type) || "S16".equals(type)) {

			return 2;
		}
		return 1;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getDatabit() {
		return databit;
	}

	public void setDatabit(String databit) {
		this.databit = databit;
	}


}
