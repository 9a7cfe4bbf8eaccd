/*
 * Converts between byte arrays and values for a framed TCP-to-CAN link: big-endian integer reading
 * and writing, six-byte date fields, and 14-byte packed CAN records that parseSendData writes and
 * convetCANObj reads back. The parse*FrameModel builders fill a FrameModel with a command
 * constant, an ack of -2, a code, and for all but the query a payload that starts with the current
 * time as six bytes. Login and connect increment the shared static count, while logout and
 * disconnect reuse its current value, so a logout or disconnect carries the sequence number of the
 * most recent login or connect.
 */
package cn.com.rendatix.can.util;

import cn.com.rendatix.can.driver.VCI_CAN_OBJ;
import cn.com.rendatix.can.tcp.FrameModel;
import cn.com.rendatix.can.tcp.Tcp2CanConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataUtil implements Tcp2CanConst{

	/**
	 * 提取数据（大端）
	 */
	public static int getData(byte[] data,int start,int len){
		if(start>=data.length)
			return 0;
		int ret = 0 ;
		// Shifts each byte in from the right, so bytes 0x01 0x02 with len 2 give 0x0102; with len
		// above 4 the earliest bytes shift out of the int.
		for(int i = 0 ; i < data.length && i < len ; i++)
			ret = (ret<<8)|(data[start+i]&0xFF);
		return ret ;
	}
	/**
	 * 提取数据（大端）
	 */
	public static long getLongData(byte[] data,int start,int len){
		if(start>=data.length)
			return 0;
		long ret = 0 ;
		// Same accumulation as getData but into a long, which holds up to 8 bytes before the
		// leading ones shift out.
		for(int i = 0 ; i < data.length && i < len ; i++)
			ret = (ret<<8)|(data[start+i]&0xFF);
		return ret ;
	}
	/**
	 * 填充数据（大端）
	 */
	public static void parseData(byte[] data,int value,int start,int len){
		// Writes nothing when the span would run past the array; only the low len bytes of value
		// are stored, e.g. value 0x10203 with len 2 writes 0x02 0x03.
		if(start>=data.length || start + len > data.length )
			return ;
		for(int i = 0 ; i <len ; i++){
			// Fills from the last position backwards, so value 0x0102 with len 2 writes 0x01 0x02.
			data[start+len-i-1] = (byte) (value&0xFF);
			value>>=8;
		}
	}
	/**
	 * 获取字符串
	 */
	public static String getString(byte[] data,int start,int len){
		if(start>=data.length || start + len > data.length )
			return "";
		// Decodes with the platform default charset; an out-of-range span returns an empty string
		// rather than throwing.
		return new String(data , start , len);
	}
	/**
	 * 转换时间
	 */
	public static String parseDate(byte[] data ,int start){
		StringBuffer ret = new StringBuffer();
		if(start>=data.length || start + 6 > data.length )
			return ret.toString();
		// Fields are year-since-2000, month, day, hour, minute and second, printed as decimals
		// without zero padding, so a month byte of 3 prints as 3, not 03.
		ret.append(2000+data[start]);
		ret.append("-").append(data[start+1])
			.append("-").append(data[start+2])
			.append(" ").append(data[start+3])
			.append(":").append(data[start+4])
			.append(":").append(data[start+5]);
		
		return ret.toString();
	}
	/**
	 * 转换时间为字节组
	 */
	public static byte[] dateToByte(Date date){
		byte[] ret = new byte[6];
		// Same layout that parseDate reads, one byte per field, with DateUtil values used as
		// returned.
		ret[0] = (byte) ((DateUtil.getYear(date)-2000)&0xFF);
		ret[1] = (byte) (DateUtil.getMonth(date)&0xFF);
		ret[2] = (byte) (DateUtil.getDate(date)&0xFF);
		ret[3] = (byte) (DateUtil.getHour(date)&0xFF);
		ret[4] = (byte) (DateUtil.getMinute(date)&0xFF);
		ret[5] = (byte) (DateUtil.getSecond(date)&0xFF);
		return ret ;
	}
	/**
	 * 填充时间
	 */
	public static void parseDataToArray(byte[] data,int start,Date date){
		// Unlike the other fillers this has no bounds check, so start+6 must not exceed the array
		// length or an ArrayIndexOutOfBoundsException is thrown.
		data[start+0] = (byte) ((DateUtil.getYear(date)-2000)&0xFF);
		data[start+1] = (byte) (DateUtil.getMonth(date)&0xFF);
		data[start+2] = (byte) (DateUtil.getDate(date)&0xFF);
		data[start+3] = (byte) (DateUtil.getHour(date)&0xFF);
		data[start+4] = (byte) (DateUtil.getMinute(date)&0xFF);
		data[start+5] = (byte) (DateUtil.getSecond(date)&0xFF);
	}
	/**
	 * 数据转换为int
	 */
	public static int parseInt(String dat ,int def){
		// Any parse failure, including null input, yields def.
		int ret = def ;
		try{
			ret = Integer.parseInt(dat);
		}catch(Exception e){
			ret = def ;
		}
		return ret ;
	}
	/**
	 * 转换Int为byte（小端）
	 */
	public static  byte[] IntToByteArray(int n) {  
        byte[] b = new byte[4];   
        // Least significant byte first, so 0x01020304 gives 04 03 02 01.
        b[0] = (byte) (n & 0xff);     
        b[1] = (byte) (n >> 8 & 0xff);     
        b[2] = (byte) (n >> 16 & 0xff);     
        b[3] = (byte) (n >> 24 & 0xff);     
        return b;   
      
    }
	/**
	 * 数据解析
	 */
	public static byte[] parseSendData(int DevIndex,int CANIndex,VCI_CAN_OBJ[] struct,int len){
		 // One header byte plus 14 bytes per record; only the first len entries of struct are
		 // read.
		 byte[] data = new byte[1+14*len];
		 // Device index goes in the high nibble and CAN index in the low, e.g. 1 and 2 give 0x12;
		 // higher bits of each are dropped.
		 data[0] = (byte) ((((DevIndex&0xF)<<4)|(CANIndex&0xF))&0xFF);
		 int index = 1 ;
		 for(int i = 0 ; i < len ; i++){
			 VCI_CAN_OBJ st = struct[i];
			 
			// Record layout: 4-byte ID low byte first, a flag byte with ExternFlag in the high
			// nibble and RemoteFlag in the low, a length byte, then 8 data bytes.
			data[index++] = (byte)(st.ID&0xFF);
			data[index++] = (byte)((st.ID>>8)&0xFF);
			data[index++] = (byte)((st.ID>>16)&0xFF);
			data[index++] = (byte)((st.ID>>24)&0xFF);
			data[index++] = (byte)(((st.ExternFlag<<4)&0xF0)|(st.RemoteFlag&0xF));
			data[index++] = (byte)(st.DataLen&0xFF);
			System.arraycopy(st.Data, 0, data, index, st.Data.length);
			// Advances a fixed 8 regardless of DataLen, keeping every record 14 bytes long;
			// st.Data must be at most 8 bytes to fit its slot.
			index += 8;
		 }
		 return data;
	}
	
	public static byte[] parseSendData(int DevIndex,int CANIndex,VCI_CAN_OBJ struct){
		// Single-record form of the method above, giving a 15-byte array with the same header and
		// record layout.
		byte[] data = new byte[1+14];
		data[0] = (byte) ((((DevIndex&0xF)<<4)|(CANIndex&0xF))&0xFF);
		int index = 1 ;
		 VCI_CAN_OBJ st = struct;
		 data[index++] = (byte)(st.ID&0xFF);
		 data[index++] = (byte)((st.ID>>8)&0xFF);
		 data[index++] = (byte)((st.ID>>16)&0xFF);
		 data[index++] = (byte)((st.ID>>24)&0xFF);
		 data[index++] = (byte)(((st.ExternFlag<<4)&0xF0)|(st.RemoteFlag&0xF));
		 data[index++] = (byte)(st.DataLen&0xFF);
		 System.arraycopy(st.Data, 0, data, index, st.Data.length);
		 return data;
	}
	/**
	 * 转换报文数据
	 */
	public static List<VCI_CAN_OBJ> convetCANObj(FrameModel model){
		List<VCI_CAN_OBJ> list = new ArrayList<>();
		byte[] data  = model.getData();
		// Records are read from offset 23; the loop stops once fewer than 14 bytes remain, so a
		// trailing partial record is ignored.
		int i = 23 ;
		while(i<data.length-1 && i+14<=data.length){
			VCI_CAN_OBJ st = new VCI_CAN_OBJ();
			// Reassembles the low-byte-first ID and splits the flag byte back into its two
			// nibbles, the reverse of parseSendData; all 8 data bytes are copied whatever DataLen
			// says.
			int id = data[i++]&0xFF;
			id |= (data[i++]&0xFF)<<8 ;
			id |= (data[i++]&0xFF)<<16 ;
			id |= (data[i++]&0xFF)<<24 ;
			int flag = data[i++]&0xFF;
			st.ExternFlag = (byte) ((flag>>4)&0xF);
			st.RemoteFlag = (byte) (flag&0xF);
			st.DataLen = (byte) (data[i++]&0xFF);
			st.ID = id ;
			System.arraycopy(data, i, st.Data, 0, 8);
			i+=8;
			list.add(st);
		}
		return list ;
	}
	/**
	 * 日志输出
	 */
	public static void log(VCI_CAN_OBJ st){
		byte[] data = st.Data ;
		System.out.println(System.currentTimeMillis()+":"+Integer.toHexString(st.ID));
		StringBuffer str = new StringBuffer();
		for(int i = 0 ; i < data.length ; i++){
			// Pads to two hex digits: a leading 0 covers single digits, and a negative byte's
			// sign-extended hex is cut to its last two digits, e.g. -1 gives ff.
			String ret = "0"+Integer.toHexString(data[i]);
			str.append(ret.length()<3?ret:ret.substring(ret.length()-2));
			str.append(" ");
		}
		System.out.println(str.toString());
	}
	
	/**
	 * 转换设备名称
	 */
	public static List<String> convetDevices(FrameModel model){
		List<String> list = new ArrayList<>();
		try{
		byte[] data  = model.getData();
		// Names start at offset 16 and take 11 bytes each, the first 10 characters joined to the
		// rest with a comma; any exception, such as a short last entry, is printed and the names
		// gathered so far are returned.
		int i = 16 ;
		while(i<data.length-1){
			String devname = new String(data,i,11);
			devname = devname.substring(0, 10)+","+devname.substring(10);
			i+=11;
			list.add(devname);
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return list ;
	}
	/**
	 * 封装底层帧
	 * @param code 名称
	 * @param data 数据
	 * @return 底层数据
	 */
	public static FrameModel parseFrameModel(String code , byte[] data){
		FrameModel model = new FrameModel();
		model.setCmd(CMD_TRANSFER);
		model.setAck((byte) -2);
		model.setVinCode(code);
		// Length field counts the six time bytes plus data, masked to 16 bits.
		int len = 6+data.length;
		model.setLen(len&0xFFFF);
		byte[] odata = new byte[len];
		System.arraycopy(dateToByte(new Date()), 0, odata, 0, 6);
		System.arraycopy(data, 0, odata, 6, data.length);
		model.setData(odata);
		model.setTimestep(System.currentTimeMillis());
		return model ;
	}
	/**
	 * 封装查询信息底层模型
	 */
	public static FrameModel parseQueryFrameModel(){
		FrameModel model = new FrameModel();
		model.setCmd(CMD_QUERY);
		model.setAck((byte) -2);
		// A query carries no payload: length 0, null data, and a code of ten '0' characters.
		model.setVinCode("0000000000");
		int len = 0 ;
		model.setLen(len&0xFFFF);
		model.setData(null);
		model.setTimestep(System.currentTimeMillis());
		return model ;
	}
	/**
	 * Wraps from 0xFFFF back to 0 through the mask applied at each increment.
	 */
	public static int count = 0;
	/**
	 * 封装登录底层帧
	 */
	public static FrameModel parseLoginFrameModel(String code , String password){
		FrameModel model = new FrameModel();
		model.setCmd(CMD_LOGIN);
		model.setAck((byte) -2);
		model.setVinCode(code);
		// Payload: six time bytes, sequence low byte then high byte, a password length byte, then
		// the password bytes.
		int len = 9+password.length();
		byte[] data = new byte[len];
		model.setLen(len&0xFFFF);
		System.arraycopy(dateToByte(new Date()), 0, data, 0, 6);
		count = (count+1)&0xFFFF;
		data[6] = (byte)(count&0xFF);
		data[7] = (byte)((count>>8)&0xFF);
		data[8] = (byte) password.length();
		System.arraycopy(password.getBytes(), 0, data, 9, password.length());
		model.setData(data);
		model.setTimestep(System.currentTimeMillis());
		return model ;
	}
	/**
	 * 封装登出底层模型数据
	 */
	public static FrameModel parseLogoutFrameModel(String code){
		FrameModel model = new FrameModel();
		model.setCmd(CMD_LOGOUT);
		model.setAck((byte) -2);
		model.setVinCode(code);
		// Eight-byte payload of the time plus the current sequence, low byte first, without
		// incrementing it.
		byte[] data = new byte[8];
		model.setLen(8);
		System.arraycopy(dateToByte(new Date()), 0, data, 0, 6);
		data[6] = (byte)(count&0xFF);
		data[7] = (byte)((count>>8)&0xFF);
		model.setData(data);
		model.setTimestep(System.currentTimeMillis());
		return model ;
	}
	/**
	 * 封装查询连接底层帧
	 */
	public static FrameModel parseConnectFrameModel(String code,String name , String password){
		FrameModel model = new FrameModel();
		model.setCmd(CMD_CONNECT);
		model.setAck((byte) -2);
		model.setVinCode(code);
		// Payload: six time bytes, two sequence bytes, a 10-byte name, a password length byte,
		// then the password, hence 19 plus the password length.
		int len = 19+password.length();
		byte[] data = new byte[len];
		model.setLen(len&0xFFFF);
		System.arraycopy(dateToByte(new Date()), 0, data, 0, 6);
		count = (count+1)&0xFFFF;
		data[6] = (byte)(count&0xFF);
		data[7] = (byte)((count>>8)&0xFF);
		// Any other length is left-padded with spaces and cut to its last 10 characters, e.g.
		// "abc" becomes seven spaces then abc, and a 12-character name keeps its last 10.
		if(name.length()!=10){
			name="          "+name;
			name = name.substring(name.length()-10);
		}
		System.arraycopy(name.getBytes(), 0, data, 8, 10);
		data[18] = (byte) password.length();
		System.arraycopy(password.getBytes(), 0, data, 19, password.length());
		model.setData(data);
		model.setTimestep(System.currentTimeMillis());
		return model ;
	}
	/**
	 * 封装断开连接底层模型
	 */
	public static FrameModel parseDisConnectFrameModel(String code){
		FrameModel model = new FrameModel();
		model.setCmd(CMD_DISCONNECT);
		model.setAck((byte) -2);
		model.setVinCode(code);
		// Same eight-byte payload as logout, sent under CMD_DISCONNECT.
		byte[] data = new byte[8];
		model.setLen(8);
		System.arraycopy(dateToByte(new Date()), 0, data, 0, 6);
		data[6] = (byte)(count&0xFF);
		data[7] = (byte)((count>>8)&0xFF);
		model.setData(data);
		model.setTimestep(System.currentTimeMillis());
		return model ;
	}
	
	
	
	
	public static void main(String[] args) {
		// Packs one record, places it at offset 23 of a larger array, and prints each ID that
		// convetCANObj decodes from it in hex.
		VCI_CAN_OBJ[] struct = new VCI_CAN_OBJ[1];
		struct[0] = new VCI_CAN_OBJ();
		struct[0].ID = 0x12345678;
		struct[0].ExternFlag = 1;
		struct[0].Data[6] = 1 ;
		byte[] data = parseSendData(1, 1, struct, 1);
		FrameModel m = new FrameModel();
		byte[] idata = new byte[data.length+30];
		System.arraycopy(data, 0, idata, 23, data.length);
		m.setData(idata);
		List<VCI_CAN_OBJ> list = convetCANObj(m);
		for(VCI_CAN_OBJ o : list){
			System.out.println(Integer.toHexString(o.ID));
		}
	}
}
