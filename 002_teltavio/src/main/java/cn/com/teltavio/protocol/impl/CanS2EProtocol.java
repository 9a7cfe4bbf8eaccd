/*
 * Translates ModbusModel requests into CAN frames and decodes CAN replies back into template row
 * values. Outgoing, parseCmdData builds the payload and sets the model's function byte; getsendId
 * packs function, network bit, source, object and address into the frame id; getReviceId derives
 * the expected reply id; getCanSend cuts the payload into 8-byte frames, while UDS commands go to
 * ISO15765Util. Incoming, isUseful, getFrameData, isLastData and getConfirmRetData filter and
 * acknowledge frames by the id's function bits, and the freshReturnData overloads map bytes onto
 * rows by address and sub-index. Parameter access is bracketed by beforeRead and afterRead. The
 * slave, object, source and deviceType fields are shared by all of these.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.driver.impl.VCI_CAN_OBJ;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DataTypeModel;
import cn.com.teltavio.core.model.FirmwareModel;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.ModbusDeviceController;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.CRCUtil;
import cn.com.teltavio.core.util.DataTypeUtils;
import cn.com.teltavio.core.util.DateUtil;
import cn.com.teltavio.core.util.ISO15765Util;
import cn.com.teltavio.core.util.StringUtils;
import cn.com.teltavio.core.util.TiCommandCompare;
import cn.com.teltavio.protocol.Protocol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The object of this class is a Can protocol
 * of accessing device. All commands of modbus
 * will be transformed to can cmds in the class.
 */
public class CanS2EProtocol extends ProtocolAbstract
{
     
    SimpleDateFormat  fullDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat  fullDate = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Returned by getTimeOut and replaced by setTimeOut; 2000 is only the starting value.
     */
    private int timeOut = 2000;
    
    /** Slave of the cmd want to visit */
    private int slave = 0x00;
    
    
    /** Source of the cmd */
    protected int source = 100;
    
    /** Object of the cmd */
    protected int object = 0x00;
    
    /** cmd type -- timing message */
    public static final byte CAN_TIMING_FUNC 			 = 0x00;
    
    /** cmd type -- breathing message */
    public static final byte CAN_BREATHING_FUNC 		 = 0x01;
    
    /** cmd type -- write automatical update message */
    public static final byte CAN_WRITE_FUNC		         = 0x02;
    
    /** cmd type -- ack of can_write_func */
    public static final byte CAN_WRITE_ACK_FUNC			 = 0x03;
    
    /** cmd type -- initiative update message  */
    public static final byte CAN_INITIATIVE_UPDATE_ACK_FUNC = 0x06;
    
    /** cmd type -- inquire message  */
    public static final byte CAN_READ_FUNC				 = 0x08;
    
    /** cmd type -- ack of requeie message */
    public static final byte CAN_READ_CONFIRM_FUNC		 = 0x0A;
    
    /** cmd type -- return inquire data message */
    public static final byte CAN_READ_RETURN_FUNC		 = 0x09;
    
    
    /** Network bit used when building the send id. */
    private int deviceType = 0;
    
    /** six size in Can system */
    public static final int SIX = 6;
    
    /**
     * lock guarding the building of send data
     */
    private static final String LOCK = "lock";
    
    /**
     * return the cmd data to send
     * @param data : data that information
     * communication need
     * @return The return of byte[] is the
     * cmd that can communication works 
     */
    @Override
    public byte[] getSend(ModbusModel data)
    {
        // LOCK is a static field, so every instance of this class serializes payload building on
        // the same monitor, not just this object.
        byte[] sendData = null;
        synchronized (LOCK) 
        {
        	// parseCmdData must run first because it stamps the function byte and slave onto the
        	// model.
        	sendData = this.parseCmdData(data);
        	// For parameter reads and writes this blocks on the prepare-and-poll handshake before
        	// the payload is handed back to the caller.
        	this.beforeReadWrite(data);
            data.setRetData(sendData);
		}
        return sendData;
    }
    /**
     * return the can frames to send<br><br>
     * 
     * Firstly, get the main data that communication need used.<br>
     * Secondly, produce 'sendId' of frame. Setting receive ID and
     * other value that communication used.<br>
     * Lastly, produce frame of this operation.
     * 
     * @param data : data that information communication need
     * @return the frames that can communication works, or null
     */
    @Override
    public VCI_CAN_OBJ.ByReference[] getCanSend(ModbusModel data)
    {
        // Unlike getSend, this path takes no lock and yields finished frames rather than raw
        // payload bytes.
        VCI_CAN_OBJ.ByReference ret[] = null;
        
        // This also sets the model's function byte, which getsendId reads below, so the order of
        // these two calls matters.
        byte datas[] = this.parseCmdData(data);
        
        data.setRetData(datas);
        // UDS commands ignore the payload built above, apart from storing it as retData, and are
        // framed entirely by ISO15765Util.
        if(data.getCmdType() != ModbusModel.CAN_UDS_FUNC)
        {
        	// A null payload comes, for example, from a firmware data command that carries no
        	// data; no frames are produced then.
        	if (datas == null)
        	{
        		return null;
        	}
        	
        	this.beforeReadWrite(data);
        	
        	// Segment count rounds up: a 19-byte payload gives 19 / 8 = 2 plus 1 for the
        	// remainder, so 3 frames, and the last carries 19 % 8 = 3 bytes; a 16-byte payload
        	// gives 2 full frames.
        	int writeLen = 8; // write length
        	int writeSegs = datas.length / 8; // write count
        	if (datas.length % 8 != 0)
        	{
        		writeSegs += 1;
        	}
        	// One frame structure is allocated per segment, and getStruct fills each one in place
        	// below.
        	ret = (VCI_CAN_OBJ.ByReference[]) (new VCI_CAN_OBJ.ByReference()).toArray(writeSegs);
        	byte[] writeData = null; // writed data  
        	// Every segment of one command shares this id; the model keeps it, and the expected
        	// reply id, for matching the answer.
        	int sendId = this.getsendId(data);
        	data.setSendId(sendId);
        	data.setRetId(this.getReviceId(sendId));
        	
        	for (int i = 0; i < writeSegs; i++) 
            {
                if (i == writeSegs - 1) 
                {
                    writeLen = datas.length % 8;
                    writeLen = writeLen == 0 ? 8 : writeLen;
                }
                else {
                    writeLen = 8; 
                }
                writeData = new byte[writeLen];
                System.arraycopy(datas, i * 8, writeData, 0, writeLen);
                
                // The return value is not needed because getStruct fills ret[i] directly.
                this.getStruct(ret[i], sendId, writeData);
            }
        }
        else
        {
            ret = ISO15765Util.getISOCMD(data);
        }
        
        return ret;
    }
    
    /**
     * Fills an existing frame structure in place and returns that same object, so callers may
     * ignore the result.
     */
    public static VCI_CAN_OBJ.ByReference getStruct(VCI_CAN_OBJ.ByReference canMsg, int id, byte[] data) 
    {
        // A fresh three-byte zero array is stored in Reserved for each frame.
        byte[] reserver = new byte[3];
        canMsg.Data = data;
        canMsg.DataLen = (byte) data.length;
        canMsg.ID = id;
        // ids from 0x7FF upward are sent as extended frames
        if(id >= 0x7FF)
        {
            canMsg.ExternFlag = 1;      
        }
        else
        {
            canMsg.ExternFlag = 0;
        }      
        // SendType, TimeFlag, TimeStamp and RemoteFlag are set to fixed values for every frame
        // built here.
        canMsg.SendType = 1;
        canMsg.Reserved = reserver;
        canMsg.TimeFlag = 0;
        canMsg.TimeStamp = 0;
        canMsg.RemoteFlag = 0;
        return canMsg;
    }
    // try to write 3 times
    private void beforeReadWrite(ModbusModel data)
    {
    	// Only parameter reads and writes trigger the handshake: a prepare command carrying the
    	// same address and count is sent, status register 0x0C is read back, and status 3 (read)
    	// or 4 (write) counts as ready; up to three attempts are made, and the outcome is not
    	// returned, so the caller goes on after the attempts either way.
    	if(data.getType() == ModbusModel.CAN_READ_PARAM_FUNC || data.getType() == ModbusModel.CAN_WRITE_PARAM_FUNC)
    	{
    	    int writeTimes = 3;
            int i = 0;
            boolean retBool = false;
    		// The status request is built once and reused on every attempt.
    		ModbusModel readStatus = this.getreadStatusModel();
    	    ModbusModel model = new ModbusModel();
    	    model.setAddr(data.getAddr());
    	    // The prepare command mirrors the request: a parameter read gets a before-read command
    	    // and a parameter write gets a before-write command.
    	    model.setType(data.getType() == ModbusModel.CAN_READ_PARAM_FUNC ? ModbusModel.CAN_BEFORE_READ_FUNC : ModbusModel.CAN_BEFORE_WRITE_FUNC);
    	    model.setNum(data.getNum());
    	    do 
	        {	
	            // The pauses of 50 ms after the prepare command and 5 ms after the status read
	            // space out the exchanges within one attempt.
	            ModbusDeviceController.getInstance().syncSend(model, 2);
        	    this.delay(50);
	            ModbusModel readModel = ModbusDeviceController.getInstance().syncSend(readStatus, 2);
	            this.delay(5);
        	    int retVal = -1;
	            // A missing reply or empty data leaves retVal at -1, which matches neither ready
	            // value and so forces another attempt.
	            if(readModel != null && readModel.getData() != null && readModel.getData().length >= 1)
	            {
	                retVal = readModel.getData()[0];
	            }
	            // The first status byte is compared as a signed byte, so only the small values 3
	            // and 4 can match.
	            if((data.getType() == ModbusModel.CAN_READ_PARAM_FUNC && 3 == retVal) || 
	               (data.getType() == ModbusModel.CAN_WRITE_PARAM_FUNC && 4 == retVal))
	            {
	            	retBool = true;
	            }
    		}while(++i < writeTimes && !retBool);
    	}
    }
    
    /**
     * return the data to write button data.<br>
     * @param data : data that information communication need
     * @return The return of byte[] is command that can works
     */
    @Override
    public byte[] getButtonSend(ModbusModel data)
    {
        // For BUTTONSEND the returned payload is the stored data without its first byte and last
        // two bytes: a 6-byte array yields bytes 1 to 3; for DEBUGSEND the result has that length
        // but stays all zeros. The input needs at least 3 bytes, or the array size is negative.
        byte[] sendData = data.getData();
        byte[] retData = new byte[sendData.length - 3];
        int type = data.getType();
        if (type == ModbusModel.BUTTONSEND)
        {
            // Byte 0 is not part of the payload; it becomes the model's address below.
            System.arraycopy(sendData, 1, retData, 0, retData.length);
        }
        // The full original array is kept as retData, while only the trimmed copy is returned.
        data.setRetData(sendData);
        data.setAddr(sendData[0]);
        return retData;
    }
    
    /**
     * return ModbusModel that splites data. Revising
     * some type of datas
     * @param model : ModbusModel cmd that model want to revice
     * @param ret : byte[] data that communication has
     * already get, maybe this value is null
     * @return The return of ModbusModel that splites data. 
     * Revising some type of datas
     */
    @Override
    public ModbusModel SplitData(ModbusModel model, byte[] ret)
    {
    	// Replies to breathing and timing frames produce no result model.
    	if(model != null && (model.getFunc() == CAN_BREATHING_FUNC ||
    						model.getFunc() == CAN_TIMING_FUNC))
    	{
    		return null;
    	}
        // The result copies identity fields from the request so freshReturnData can match it to
        // rows later.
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
        byte datas[] = ret;
        int addr = -1;
        // Only replies to read-function requests are unpacked further; other replies keep the raw
        // bytes as their data.
        if(ret != null && func == CAN_READ_FUNC)
        {
        	try 
        	{
	        	// Parameter read replies are laid out as address low, address high, length,
	        	// payload and two trailing bytes; for example {0x34,0x12,0x02,a,b,x,y} becomes
	        	// address 0x1234, count 2 and data {a,b}.
	        	if(model.getType() == ModbusModel.CAN_READ_PARAM_FUNC && ret.length >= 6)
	        	{
	        		int len = ret[2] & 0xFF;
	        		// The frame must hold the payload plus the 5 framing bytes, or the raw bytes
	        		// are passed on unchanged.
	        		if(ret.length >= len + 5)
					{
	        			datas = new byte[len];
	        			addr = ret[1] & 0xFF;
		        		addr = addr << 8 | ret[0] & 0xFF;
		        		revice.setAddr(addr);
		        		revice.setNum(len);
		        		System.arraycopy(ret, 3, datas, 0, len);
					}
	        	}
        	} 
        	catch (Exception e) 
        	{
        		// Dropping the source data makes freshReturnData treat this reply as having no
        		// data.
        		ret = null;
			}
        }
        
        // modify model data
        revice.setRetData(datas);
        // The unsplit bytes are kept separately; freshReturnData checks this field to tell a
        // missing reply from an empty one.
        revice.setSrcRetData(ret);
        
        return revice;
    }
    
    /**
     * Builds a line of two-digit hex bytes after the given label and prints it to standard error;
     * a null array prints a marker instead.
     */
    private void logWriteData(byte[] datas, String type)
    {
    	StringBuffer retStr = new StringBuffer(type);
    	if(datas != null)
    	{
	    	for(byte data : datas)
		    {
		    	retStr.append(getHex(data,2)).append(" ");
		    }
    	}
    	else
    	{
    		retStr.append(" datas =null ");
    	}
    	System.err.println(retStr.toString());
    }
    
    /**
     * Left-pads the hex text with zeros and keeps the last len characters: 5 with len 2 gives
     * "05", and a byte -1, sign-extended to 0xFFFFFFFF, gives "FF".
     */
    public String getHex(int x,int len)
    {
        String ret = "00000000000" + Integer.toHexString(x);
        ret = ret.length() < len ? ret : ret.substring(ret.length() - len);
        ret = ret.toUpperCase();
        return ret;
    }
    
    /**
     * Return the length that can receive data.<br>
     * The gotten length is not the same to data length.
     * @param id : receive id
     * @param buf : receive data
     * @return receive data length that can receive
     */
    @Override
    public int getReadLength(int id, byte[] buf) 
    {
    	// Only read-function frames report a length, taken from the third data byte; any other
    	// frame yields 0.
    	int length = 0;
        // The function code sits in bits 25 to 28 of the frame id.
        int func = id >> 25 & 0xf;
        if(func == CAN_READ_FUNC)
        {
        	// The byte is signed, so values of 0x80 and above come out negative, and getFrameData
        	// then returns null.
        	length = buf[2];
        }
        return length;
    }
    
    /**
     * get the receive id
     * @param id : send id
     * @return The return of receive id
     */
    @Override
    public int getReviceId(int id) 
    {
    	// Derives the reply id from a send id built by getsendId, whose layout is function in bits
    	// 25 to 28, network bit 24, source in bits 16 to 23, object in bits 8 to 15 and address in
    	// bits 0 to 7.
    	int ret = 0;
    	int func = id >> 25 & 0xf;
        int networkId = id >> 24 & 1;
        int src = id >> 8 & 0xFF;
        int idHigh = id >> 16 & 0xFFFF;
        // Writes, timing frames, breathing frames and stay-in-boot frames (high half 0x04F0)
        // expect no reply id, shown by returning 0.
        if( func == CAN_WRITE_FUNC  ||
        	func == CAN_TIMING_FUNC ||
        	func == CAN_BREATHING_FUNC ||
        	idHigh == (0x04F0))
        {
        	return 0;
        }
        else
        {
        	// A read request is answered with read-return function 0x09; other functions are
        	// echoed unchanged.
        	if(func == CAN_READ_FUNC)
        	{
        		func = CAN_READ_RETURN_FUNC;
        	}
            // The reply swaps roles: the request's object moves to bits 16 to 23 and this.source
            // moves to bits 8 to 15; for example send 0x1064010D (read, source 0x64, object 0x01,
            // address 0x0D) gives reply 0x1201640D.
            ret = func & 0x0F;
            ret = (ret << 1) | (networkId & 0x01);
            ret = (ret << 8 ) | (src & 0xFF);
			ret = (ret << 8 ) | (source & 0xFF);
			ret = (ret << 8 ) | (id & 0xFF);
        }
        return ret;
    }
    
    /**
     * The object of this method is to return sendId.
     * sendId is produced by modbus cmd received.
     *  
     * @param model : Cmd that read or write data.
     * received will be transformed to synthetically 
     * form of sendId
     * @return sendId used to be send by can-bus
     */
    @Override
    public synchronized int getsendId(ModbusModel model)
    {
        // Builds the frame id from the model's type and function and from the shared fields, so
        // parseCmdData must already have set the function byte; synchronized so reads of the
        // shared fields happen under this object's lock.
        int type = model.getType();
        byte func = model.getFunc();
        int addr = model.getAddr();
        int network = this.deviceType;
        int wirteObject = this.object;
        int wirteSource = this.source;
        
        // Breathing frames use object 0xFF, take their source from the configured breath slave and
        // choose the network bit from that source, not from deviceType.
        if(type == ModbusModel.CAN_BREATHING_FUNC) 
    	{
    		wirteObject = 0xFF;
			// With a breath slave of 0x20, getNetWorkId2 returns 1, so bit 24 of the id is set.
			wirteSource = ConfigurationController.getInstance().getConfiguration().getBreathSlave();
			network = this.getNetWorkId2(wirteSource);
		} 
    	else if (type == ModbusModel.CAN_TIMING_FUNC) 
    	{
			// Timing frames keep the usual source and network bit but use object 0xFF.
			wirteObject = 0xFF;
		}
    	else if(type == ModbusModel.STAY_IN_BOOT_FUNC)
    	{
    		// Stay-in-boot ids have no function or address field: 0x4F0 then source then object,
    		// so source 0x64 and object 0x01 give 0x04F06401.
    		int id = 0x4F0;
    		id = (id << 8) | (wirteSource & 0xFF);
    		id = (id << 8) | (wirteObject & 0xFF);
    		return id;
    	}
    	// Function, network bit, source and object are shifted in from the top, leaving the low
    	// byte for the address.
    	int id = func;
    	id = (id << 1) | (network & 0x01);
        id = (id << 8) | (wirteSource & 0xFF);
        id = (id << 8) | (wirteObject & 0xFF);
        
        // Control-channel commands replace the model's address with a fixed low byte: 0x0B for
        // prepare, enter and exit, 0x0D for parameter reads and 0x0E for parameter writes; every
        // other type uses its own address.
        if(type == ModbusModel.CAN_BEFORE_READ_FUNC || type == ModbusModel.CAN_BEFORE_WRITE_FUNC ||
           type == ModbusModel.CAN_INTO_PARAM_FUNC || type == ModbusModel.CAN_EXIT_PARAM_FUNC)
        {
			addr = 0x0B;
		} 
        else if(type == ModbusModel.CAN_READ_PARAM_FUNC)
        {
        	addr = 0x0D;
		}
		else if(type == ModbusModel.CAN_WRITE_PARAM_FUNC)
		{
			addr = 0x0E;
		}
    	
        // Only the low 8 bits of the address fit into the id.
        id = (id << 8) | (addr & 0xFF);
        
        return id;
    }
    
    /**
     * The object of this method is to return frame 
     * that the param needs.
     * 
     * @param model : Cmd that read or write data.
     * received will be transformed to synthetically 
     * form of frame
     * 
     * @return The data you want;
     */
    protected byte[] parseCmdData(ModbusModel model)
    {
        // Builds the payload for every command type and records the function byte on the model;
        // branches that return early set the function themselves and skip the common tail.
        int type = model.getType();
        byte func = CAN_READ_FUNC;
        
        int length = 8;
        byte[] wdata = new byte[6];
        int byteLength = model.getNum();
        byte slave = (byte) (this.slave & 0xFF);
        int writeseg = 1;
        byte[] data = null;
        
        // segmented write with CRC
        if (type == ModbusModel.CAN_WRITE_PARAM_FUNC)
        {
            func = CAN_WRITE_FUNC;
            
            // The write buffer holds address low and high, the count byte, the data and a two-byte
            // CRC; a count above 255 keeps only its low byte in that field.
            wdata = new byte[byteLength + 5];
            wdata[0] = (byte) (model.getAddr() & 0xFF);
            wdata[1] = (byte) ((model.getAddr() >> 8) & 0xFF);
            wdata[2] = (byte) (model.getNum() & 0xFF);
            System.arraycopy(model.getData(), 0, wdata, 3, byteLength);
            // The CRC covers the first byteLength + 3 bytes, that is address, count and data, and
            // is stored low byte first.
            int crc = CRCUtil.getCrc16(wdata, byteLength + 3);
            wdata[wdata.length - 2] = (byte) (crc & 0xFF);
            wdata[wdata.length - 1] = (byte) ((crc >> 8) & 0xFF);
            byteLength += 5;
            // The buffer is cut into 6-byte chunks, each given a two-byte header, so the total is
            // 2 * chunks + bytes: 4 data bytes make a 9-byte buffer, 2 chunks and a 13-byte
            // payload.
            writeseg = byteLength / 6;
            if (byteLength % 6 != 0)
            {
                writeseg += 1;
            }
            length = 2 * writeseg + byteLength;
            data = new byte[length];
            // Each chunk starts 8 bytes apart: a command byte from getCommand, then its offset
            // within the buffer, then up to 6 bytes; in the 9-byte case the headers are 0x46, 0
            // and 0x83, 6.
            for(int i = 0; i < writeseg; i++)
            {
            	int offset = i * 8;
                int left = wdata.length - i * 6;
                data[offset + 0] = this.getCommand(writeseg, i + 1, left);
                data[offset + 1] = (byte) (i * 6);
                System.arraycopy(wdata, i* 6, data, offset + 2, left >= 6 ? 6 : left);
            }

        } 
        // single frame write
        else if(type == ModbusModel.WRITE) 
        {
            func = CAN_WRITE_FUNC;
            
            // A single-segment write: a command byte, the starting sub-index, then the data bytes.
            data = new byte[byteLength + 2];
            
            // The count passed here is the row count, not the byte count; 2 rows give 0xC2.
            data[0] = this.getCommand(1, 1, model.getRowsCount());
            data[1] = (byte) model.getStartSubIndex();
            System.arraycopy(model.getData(), 0, data, 2, byteLength);
            
        } 
        //press button 
        else if (type == ModbusModel.BUTTONSEND || type == ModbusModel.DEBUGSEND)
        {
            // Button and debug presses reuse getButtonSend, which also rewrites the model's
            // address and retData.
            data = this.getButtonSend(model);
        }
        // get firmware data
        else if(type == ModbusModel.FIRMWARE_READ || type == ModbusModel.FIRMWARE_WRITE)
        {
            return this.parseFirmwareCmdData(model);
        }
        //breathing
        else if (type == ModbusModel.CAN_BREATHING_FUNC)
        {
        	// The breathing payload is fixed, and the slave is not stamped onto the model on this
        	// path.
        	func = CAN_BREATHING_FUNC;
            model.setFunc(func);
            return this.parseBreathingData();
        }
        //lcd timing
        else if (type == ModbusModel.CAN_TIMING_FUNC)
        {
        	func = CAN_TIMING_FUNC;
            model.setFunc(func);
            return this.parseTimingData(model.getTime());
        }
        else if(type == ModbusModel.STAY_IN_BOOT_FUNC)
        {
        	func = ModbusModel.STAY_IN_BOOT_FUNC;
        	model.setFunc(func);
        	return this.parseStayInBootData();
        }
        else if(type != ModbusModel.FIRMWARE_READ && type != ModbusModel.READ && type != 3)
        {
        	// 数据读取
        	if(type == ModbusModel.CAN_READ_PARAM_FUNC)
            {
				// The requested length is the count plus the 5 framing bytes that SplitData
				// expects in a parameter read reply.
				int rqNum = model.getNum() + 5;
				data = new byte[3];
				func = CAN_READ_FUNC;
				data[0] = (byte) 0xE0;
				data[1] = (byte) (model.getLoadingSection() & 0xFF);
				data[2] = (byte) (rqNum & 0xFF);
			} 
	        else if(type == ModbusModel.CAN_BEFORE_READ_FUNC || type == ModbusModel.CAN_BEFORE_WRITE_FUNC)
	        {
	        	// Prepare commands carry 8 bytes: 0xC3, 0x01, a kind byte of 1 for read or 2 for
	        	// write, 0, then address and count, each low byte first.
	        	func = CAN_WRITE_FUNC;
	        	data = new byte[8];
	        	data[0] = (byte) 0xC3;
	        	data[1] = 0x01;
	        	if(type == ModbusModel.CAN_BEFORE_READ_FUNC)
	        	{
	        		data[2] = 0x01;
	        	}
	        	else if(type == ModbusModel.CAN_BEFORE_WRITE_FUNC)
	        	{
	        		data[2] = 0x02;
	        	}
	        	data[3] =0x00;
	        	data[4] = (byte) (model.getAddr() & 0xFF);
	        	data[5] = (byte) (model.getAddr() >> 8 & 0xFF);
	        	data[6] = (byte) (model.getNum() & 0xFF);
	        	data[7] = (byte) (model.getNum() >> 8 & 0xFF);
	        }
			else if(type == ModbusModel.CAN_INTO_PARAM_FUNC || type == ModbusModel.CAN_EXIT_PARAM_FUNC)
			{
				// Enter and exit share a 4-byte layout with byte 1 left at 0; they differ only in
				// which of bytes 2 and 3 holds 0xFF.
				func = CAN_WRITE_FUNC;
				data = new byte[4];
				data[0] = (byte) 0xC1;
				if(type == ModbusModel.CAN_INTO_PARAM_FUNC)
				{
					data[2] = (byte) 0xFF;
					data[3] = 0x00;
				}
				else if(type == ModbusModel.CAN_EXIT_PARAM_FUNC)
				{
					data[2] = 0x00;
					data[3] = (byte) 0xFF;
				}
			}
			else if(type == ModbusModel.STAY_IN_BOOT_FUNC)
			{
				func = ModbusModel.STAY_IN_BOOT_FUNC;
				model.setFunc(func);
				return this.parseStayInBootData();
			}
        }
        else
        {
        	// Plain reads send 0x20, the starting sub-index (loading section) and the number of
        	// rows wanted.
        	data = new byte[3];
        	func = CAN_READ_FUNC;
        	data[0] = 0x20;
        	data[1] = (byte) (model.getLoadingSection() & 0xFF);
        	data[2] = (byte) (model.getRowsCount() & 0xFF);
        }
        // getsendId reads this function byte when it builds the frame id.
        model.setFunc(func);
        model.setSlave(slave);
        return data;
    }
    
    /**
     * This object of the method is to parse firmwareModbusModel. 
     * Then It returns the data that can transform to can-cmd.
     * @param model : model that will be to parse
     * @return byte[] that has be produced.
     */
    protected byte[] parseFirmwareCmdData(ModbusModel model)
    {
        // An 8-byte zero buffer is the default payload, so types not matched below send eight
        // zeros with function 5.
        byte[] retData = new byte[8];
        if(model == null)
        {
            return null;
        }
        // Function 5 is used for all firmware command types except 230, which switches to function
        // 4.
        byte func = 5;
        // FirmWare Cmd
        if(model.getCmdType() == 224)
        {
            // A negative section number leaves bytes 3 and 4 at zero.
            int sectionNum = model.getNum();
            int commandType = model.getLoadingSection();
            if(sectionNum >= 0)
            {
                retData[3] = (byte) (sectionNum & 0xFF);
                retData[4] = (byte) ((sectionNum >> 8) & 0xFF);
            }
            retData[0] = 1;
            retData[1] = (byte) (commandType & 0xFF);
        }
        else if(model.getCmdType() == 230)
        {
            func = 4;
        }
        // start address, length and CRC
        else if(model.getCmdType() == 225)
        {
            // Start address takes four bytes, length two and CRC two, each low byte first, filling
            // all 8 bytes.
            int startAddress = model.getAddr();
            int len = model.getNum();
            int CRC = model.getCRC();
            retData[0] = (byte) (startAddress & 0xFF);
            retData[1] = (byte) ((startAddress >> 8) & 0xFF);
            retData[2] = (byte) ((startAddress >> 16) & 0xFF);
            retData[3] = (byte) ((startAddress >> 24) & 0xFF);
            retData[4] = (byte) (len & 0xFF);
            retData[5] = (byte) ((len >> 8) & 0xFF);
            retData[6] = (byte) (CRC & 0xFF);
            retData[7] = (byte) ((CRC >> 8) & 0xFF);
        }
        // FirmWare write data
        else if(model.getCmdType() == 226)
        {
            // Firmware data without a byte array produces no payload.
            byte[] data = model.getData();
			int length = 0;
			if(data == null)
			{
				return null;
			}
			else
			{
				length = data.length;
			}
			int cycTimes = 0;
			cycTimes = length / SIX;
			if(length % SIX > 0)
			{
				cycTimes += 1;
			}
			// Each 6-byte chunk gets an 8-byte frame, and the last one is padded with zeros; 14
			// data bytes give 3 frames and 24 bytes.
			retData = new byte[cycTimes * 8];
			for(int i = 0 ; i < cycTimes; i++)
			{
				int offset = i * 8;
				int left = length - i * 6;
				if(left >= 6)
				{
					left = 6;
				}
				int index = 0x00;
				index = i * 6;
				retData[offset] = (byte) (index & 0xFF);
				// Byte 0 holds the low 8 bits of the chunk offset, and byte 1 holds the chunk
				// length in its high nibble and offset bits 8 to 11 in its low nibble; the third
				// chunk of 14 bytes has offset 12 and length 2, so 0x0C then 0x20.
				retData[offset + 1] = (byte)(((left << 4) & 0xF0) |((index >> 8) & 0x0F));
				System.arraycopy(data, i * SIX, retData, offset + 8 - SIX, left);
			}
        }
        // finish mark and CRC
        else if(model.getCmdType() == 228)
        {
            // Finish mark byte, then the CRC low byte first; the remaining 5 bytes stay zero.
            retData[0] = (byte) (model.getFinishMark() & 0xFF);
            retData[1] = (byte) (model.getCRC() & 0xFF);
            retData[2] = (byte) ((model.getCRC() >> 8) & 0xFF);
        }
        model.setFunc(func);
        return retData;
    }
    
    /**
     * the method will return the data that can parse to breathing frame data.<br>
     * @return return breathing-data
     */
    private byte[] parseBreathingData() 
    {
    	// A fixed 8-byte pattern fills one frame.
    	byte breath[] = {0x5A,0x5A,0x5A,0x5A,
        				 0x5A,0x5A,0x5A,0x5A};
    	return breath;
    }
    
    private byte[] parseStayInBootData()
    {
    	// Byte 1 is left at zero.
    	byte stay[] = new byte[4];
    	stay[0] = (byte) 0xC1;
    	stay[2] = 0x55;
    	stay[3] = (byte) 0xAA;
    	return stay;
    }
    
    /**
     * the method will return the data that can parse to timing frame data.<br>
     * Transform the datetime that can be understand by device.
     * @param datetime : datetime time that sending message
     * @return return Datetime-data by device used.
     */
    private byte[] parseTimingData(Long datetime) 
    {
    	
    	// A null or negative time, as set by getTiming(null), means the current time is sent.
    	String date = null;
    	if(datetime != null && datetime > -1L)
    	{
    		date = DateUtil.formatFullDate(new Date(datetime));
    	}
    	else
    	{
    		date = DateUtil.formatFullDate(new Date());
    	}
    	// The formatted date text is encoded through the "datetime3" data type, the same type
    	// getDataTypeRows counts as four rows.
    	DataTypeModel type = DataTypeUtils.getDataType("datetime3");
    	return DataTypeUtils.getTypeData(date, type);
    }
    /**
     * get command byte of modbus cmd. <br>
     * The two high bits are set and num is put in the low five bits.
     * @param num : total segment
     * @return byte-send-data
     */
    protected byte getCommand(int num)
    {
        // Sets bits 7 and 6 and keeps the low five bits of num, so num 3 gives 0xC3.
        int ret = 3;
        ret = (ret << 6) | (num & 0x1F);
        return (byte) ret;
    }
    /**
     * The method is used to parse node of the template information.
     * @param list : List<DataNode> collection by machine needs
     */
    private void parseRegisters(List<DataNode> list)
    {
    	// Rebuilds the controller's register map from the children of the first node, keyed by
    	// each child's index as text; isUseful looks nodes up in this map by address.
    	DataNode dn = null;
        if(list == null)
        {
			;
		}
        else
        {
            // An empty list throws here; a null list leaves the map untouched.
            dn = list.get(0);
            Map<String, DataNode> registerMap = TemplateController.getInstance().getRegisterMap();
            List<DataNode> subs = dn.getSub();
            if(subs != null && subs.size() > 0)
            {
                // The map is cleared only when there are children to put back, so a childless
                // first node keeps the old entries.
                registerMap.clear();
                for(DataNode d:subs)
                {
                    registerMap.put(d.getIndex()+"",d);
                }
            }
        }
    }
    
    /**
     * the method is used to parse template commands.
     * @param list : List<DataNode> tree's collection
     */
    @Override
    public void parseCommend(List<DataNode> list) 
    {
        // The identity comparison refreshes the register map only when the controller's own
        // registers list is passed in, not an equal copy.
        if(TemplateController.getInstance().getRegisters() == list)
        {
            parseRegisters(list);
        }
        DataNode d = null;
        for(int i = 0; i < list.size(); i++)
        {
            d = list.get(i);
            if(d == null)
            {
                continue;
            }
            // Old commands are dropped before rebuilding, so repeated calls do not pile up
            // duplicates.
            d.getModbusCmds().clear();
            parseCmds(d);
        }
    }
    
    /**
     * Transform treeModel that shows templates to modbusModel cmd<br>
     * that protocol can receive.
     * @param d : templateModel that controller can be recognized
     */
    protected void parseCmds(DataNode d) 
    {
    	// Group nodes get commands built from their rows, and each child is then handled
    	// recursively.
    	if(d == null)
		{
			return;
		}
		d.getModbusCmds().clear();
		if(d.getNodeType() == DataNode.NODETYPE_GROUP)
		{
			// A group's own commands are also appended to its parent's list; because this happens
			// before recursion, the parent receives only its direct child's own commands, not
			// those of grandchildren.
			d.getModbusCmds().addAll(parseCommands(d));
			d.getParent().getModbusCmds().addAll(d.getModbusCmds());
		}
		// Recursion runs for every child in order, whether or not the child is a group.
		if(d.getSub() != null && d.getSub().size() > 0)
		{
			for(int i = 0; i < d.getSub().size(); i++)
			{
				parseCmds(d.getSub().get(i));
			}
			return ;
		}
    }
    /**
     * change number of string to int
     * @param s : number of string
     * @return The return was number of int, or -10 if it cannot be parsed
     */
    private int parseInt(String s)
    {
        // Unparsable text yields -10, the same sentinel parseCommands uses for its starting
        // lastAddr and lastIndex.
        try 
        {
            return Integer.parseInt(s);
        } 
        catch (Exception e) 
        {
            return -10;
        }
    }
    
    /**
     * change the List<TemplateModel> to List<ModbusModel>;<br>
     * the ModbusModel will be added to List<ModbusModel>
     * @param d : sourse data of node
     * @return The result will be some data that was be sortted
     */
    protected List<ModbusModel> parseCommands(DataNode d)
    {
        // Rows are copied before sorting so the node's own row order is left alone.
        List<TemplateModel> list = new ArrayList<TemplateModel>();
        list.addAll(d.getAllRow());
        
        if(list != null)
		{
			Collections.sort(list,new TiCommandCompare());
		}
        List<ModbusModel> modbusCmdsList = new ArrayList<ModbusModel>();
        
        ModbusModel model = new ModbusModel();
        
        // These trackers describe the previous row; a row joins the current command only when it
        // continues that row.
        int lastAddr = -10;
        int lastType = -1;
        
        int subIndex = -10;
        int lastSubIndex = 0;
        int lastIndex = -10;
        
        // Writable only if every row is "RW"; any failing row also clears it.
        boolean canWrite = true;
        for(int i = 0; i < list.size(); i++)
        {
            try 
            {
                TemplateModel temp = list.get(i);
                if(temp == null)
                {
                    continue;
                }
                int rowLen = 0;
                int index = parseInt(temp.getIndex());
                int addr = parseInt(temp.getAddr());
                int cycle = parseInt(temp.getCycle());
                int canChannel = parseInt(temp.getCanChannel());
                // Read type 1 means "RW" in any case; everything else counts as 0.
                int type = "RW".equalsIgnoreCase(temp.getReadType()) ? 1 : 0;
                DataTypeModel typeModel = DataTypeUtils.getDataType(temp.getType());
                subIndex = Integer.parseInt(temp.getSubIndex());
                // The sub-index is parsed strictly, so a bad value throws NumberFormatException,
                // skips the row and makes the node non-writable.
                canWrite &= type == 1;
                
                // Rows with cycle 1 form parameter read commands grouped by address; all other
                // rows form READ commands grouped by index.
                if(cycle == 1)
                {
                    rowLen = typeModel.getLen();
                    //根据地址、类型
                    if(addr == lastAddr && lastType == type && model.getNum() + typeModel.getLen() < 100)
                    {
                        // A row merges when it starts right where the previous row ended (lastAddr
                        // is address plus length), has the same read type and the total stays
                        // under 100 bytes; rows at 10 (2 bytes) and 12 (1 byte) become one command
                        // at 10 with 3 bytes and 2 rows.
                        model.setRowsCount(model.getRowsCount() + 1);
                        model.setNum(model.getNum() + typeModel.getLen());
                        
                        // Each skipped sub-index adds one row and one byte, so going from
                        // sub-index 1 to 4 adds 2.
                        if(lastSubIndex + 1 < subIndex)
                        {
                            int len =  subIndex - lastSubIndex - 1;
                            model.setRowsCount(model.getRowsCount() + len);
                            model.setNum(model.getNum() + len);
                            rowLen += len;
                        }
                    }
                    else
                    {
                        // The current command is stored only if it has a non-negative address and
                        // at least one byte.
                        if(model.getAddr() >= 0 && model.getNum() > 0)
                        {
                            modbusCmdsList.add(model);
                        }
                        model = new ModbusModel();
                        
                        // A new parameter read command starts at this row's address and records
                        // its sub-index as the loading section.
                        model.setType(ModbusModel.CAN_READ_PARAM_FUNC);
                        model.setAddr(addr);
                        model.setLoadingSection(subIndex);
                        model.setRowsCount(1);
                        model.setNum(typeModel.getLen());
                        
                        if(lastSubIndex + 1 < subIndex)
                        {
                            int len =  subIndex - lastSubIndex - 1;
                            model.setRowsCount(model.getRowsCount() + len);
                            model.setNum(model.getNum() + len);
                            rowLen += len;
                        }
                    }
                }
                else
                {
                    // READ rows merge only with the same index, same read type, consecutive
                    // sub-index and no more than 6 bytes in total: two 2-byte rows at sub-indexes
                    // 0 and 1 share one command, and a following 4-byte row starts a new one.
                    if(index == lastIndex && 
                    	lastType == type && 
                    	model.getNum() + typeModel.getLen() <= 6 &&
                    	lastSubIndex + 1 == subIndex)
                    {
                        if(canChannel == 1)
                        {
                            model.setAutoUpdate(1);
                        }
                        model.setNum(model.getNum() + typeModel.getLen());
                        model.setRowsCount(model.getRowsCount() + this.getDataTypeRows(typeModel));
                        
                        if(lastSubIndex + 1 < subIndex)
                        {
                            int len =  subIndex - lastSubIndex - 1;
                            model.setRowsCount(model.getRowsCount() + len);
                        	model.setNum(model.getNum() + len);
                        }
                    }
                    else
                    {
                        // READ commands are stored with sync mode 1.
                        if(model.getAddr() >= 0 && model.getNum() > 0)
                        {
                        	model.setSyncMode(1);
                            modbusCmdsList.add(model);
                        }
                        model = new ModbusModel();
                        
                        // The index, not the address, becomes the command's address for READ
                        // commands, with the starting sub-index kept for the reply decoder.
                        model.setType(ModbusModel.READ);
                        model.setAddr(index);
                        model.setLoadingSection(subIndex);
                        model.setStartSubIndex(subIndex);
                        model.setRowsCount(this.getDataTypeRows(typeModel));
                        model.setNum(typeModel.getLen());
                        model.setSyncMode(1);
                        
                        if(canChannel == 1)
                        {
                            model.setAutoUpdate(1);
                        }

                        // Here a gap adds the full difference between sub-indexes, one more than
                        // in the other branches.
                        if(lastSubIndex + 1 < subIndex)
                        {
                            int len =  subIndex - lastSubIndex;
                            model.setRowsCount(model.getRowsCount() + len);
                            model.setNum(model.getNum() + len);
                        }
                    }
                }
                // The trackers update only after a successfully parsed row; lastAddr includes any
                // gap bytes added to rowLen.
                lastIndex = index;
                lastSubIndex = subIndex;
                model.setNode(d);
                lastAddr = addr + rowLen;
                lastType = type;
                
            } 
            catch (NumberFormatException e) 
            {
                e.printStackTrace();
                canWrite = false;
            }
        }
        // The last command is flushed after the loop, with sync mode set only for READ commands.
        if(model.getAddr() >= 0 && model.getNum() > 0)
        {
        	if(model.getType() == ModbusModel.READ)
        	{
        		model.setSyncMode(1);
        	}
            modbusCmdsList.add(model);
        }
        // The node's writable flag is decided by all rows seen, not only the ones that formed
        // commands.
        d.setCanWrite(canWrite);
        return modbusCmdsList;
    }
    
    
    
    /**
     * Change data that was be received to content to be show.<br>
     * The method will change templates of data which is contained in<br>
     * the request of param to nodes to be show.
     * @param model : request of machine
     * @param list : all treenodes list
     * @return The node whose rows were refreshed, or null. 
     */
    @Override
    public DataNode freshReturnData(ModbusModel model,List<TemplateModel> list)
    {
        // Decodes the reply bytes onto rows that share the request's address, starting at its
        // start sub-index, and returns the node to refresh.
        DataNode ret = null;
        
        int index = 0;
        
        int startAddr = model.getAddr();
        // Write replies carry no values and return nothing to refresh.
        if(model.getFunc() == CAN_WRITE_FUNC) 
        {
			return null;
		}
        if(model.getType() == ModbusModel.FIRMWARE_READ)
        {
            return null;
        }
        
        if(model.getType() == ModbusModel.FIRMWARE_WRITE)
        {
            return model.getNode();
        }
        // Write commands and type 16 only hand back their node.
        if(ModbusModel.WRITE == model.getType() ||
        		16 == model.getType())
        {
        	return model.getNode();
        }
        
        // A negative start sub-index leaves matching at sub-index 0.
        if(model.getStartSubIndex() >= 0)
        {
            index = model.getStartSubIndex();
        }
        
        // With no source data the rows are optionally blanked, as set by the configuration's
        // isClearRetval flag.
        if(model.getSrcRetData() == null)
        {
            if(model.getNode() != null && ConfigurationController.getInstance().getConfiguration().isClearRetval())
            {
                // When the node sits under the first register node, every row of that register
                // node is cleared, not just this node's rows.
                if(model.getNode().getParent() == TemplateController.getInstance().getRegisters().get(0))
                {
                    List<TemplateModel> all = TemplateController.getInstance().getRegisters().get(0).getAllRow();
                    for(TemplateModel t : all)
                    {
                        t.setRetVal("");
                    }
                }
                else
                {
                    List<TemplateModel> all = model.getNode().getAllRow();
                    for(TemplateModel t : all)
                    {
                        t.setRetVal("");
                    }
                }
            }
            return model.getNode();
        }

        // The split payload from SplitData or isUseful, not the raw frame, is decoded here.
        byte[] data = model.getRetData();
        
        // Each outer step tries all rows for the current address and sub-index; a 2-byte match at
        // sub 0 then a 2-byte match at sub 1 consume bytes 0–1 and 2–3.
        for(int id = 0; id < data.length; id++ )
        {
            for(int i = 0; i < list.size();i++)
            {
                TemplateModel t = list.get(i);
                try 
                {
                    int subIndex = Integer.parseInt(t.getSubIndex());
                    // Addresses are compared as decimal text, so a row address written in another
                    // form does not match.
                    if(StringUtils.isBlank(t.getAddr()) == false && t.getAddr().equals(startAddr+"") && index == subIndex)
                    {
                        DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
                        byte[] retData = new byte[typeModel.getLen()];
                        int oid = id;
                        // Jumping ahead by the type length minus one, with the loop's own
                        // increment, lands on the next field.
                        id += retData.length - 1;
                        System.arraycopy(data, oid, retData, 0, retData.length);
                        String value = DataTypeUtils.getTypeDatas(typeModel, retData);
                        t.setRetVal(value);
                        t.setCurrentValue(value);
                        t.setTime(model.getTime());
                        // Parameter read replies advance the expected address by the field length,
                        // since their rows are laid out by address.
                        if(model.getType() == ModbusModel.CAN_READ_PARAM_FUNC)
                        {
                            startAddr += typeModel.getLen();
                        }
                        // The parent is preferred so the whole group is refreshed.
                        if(t.getNode().getParent() != null)
                        {
                            ret = t.getNode().getParent();
                        }
                        else
                        {
                            ret = t.getNode();
                        }
                        break;
                    }
                } 
                catch (Exception e) 
                {
                }
            }
            // The sub-index moves by one per outer step, whether or not a row matched there.
            index += 1;
        }
        return ret;
    }
    
    /**
     * Reads nine big-endian 16-bit words starting at byte 3 of the reply (21 bytes needed) and
     * stores them on the first row when it is a FirmwareModel.
     */
    public DataNode updataFirmWareInfo(ModbusModel model,List<TemplateModel> list)
    {
        int data[] = null;
        if(list != null && list.size() > 0)
        {
            TemplateModel tmodel = list.get(0);
            if(tmodel instanceof FirmwareModel)
            {
                data = new int[9];
                byte[] userReadData = model.getRetData();
                for(int i = 0; i < 9; i ++)
                {
                    // Word i comes from bytes 3 + 2i (high) and 4 + 2i (low): word 0 uses bytes 3
                    // and 4, word 8 uses bytes 19 and 20.
                    data[i] = (((userReadData[3 + i * 2] & 0xFF) << 8) | (userReadData[4 + i * 2] & 0xFF));
                }

                FirmwareModel models = (FirmwareModel)tmodel; 
                int bootVersion = data[5];
                int ProgramVersion = data[4];
                int pro = data[8];
                int runModel = data[7];
                int runState = data[6];
                int ecutype = data[3];
                int canNum = 254;
                int net = data[1]; 
                int ecu = data[2];
                int protocol = data[0];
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
     * 刷新界面数据，startAddr：当前模板的开始寄存器值，data：返回的数据，list：所有界面显示的Model信息
     */
    @Override
    public DataNode freshReturnData(int startAddr, byte[] data, List<TemplateModel> list) 
    {
        // As in the model form, the sub-index advances once per decoded field or unmatched byte;
        // startAddr is compared but never moved.
        DataNode ret = null;
        // Rows are matched against the fixed start address, so only rows sharing that address are
        // filled.
        int index = 0;
        for(int id = 0; id < data.length; id++, index++ )
        {
            for(int i = 0; i < list.size();i++)
            {
                TemplateModel t = list.get(i);
                try 
                {
                    int subIndex = Integer.parseInt(t.getSubIndex());
                    if(StringUtils.isBlank(t.getAddr()) == false && t.getAddr().equals(startAddr + "") && index == subIndex)
                    {
                        DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
                        byte[] retData = new byte[typeModel.getLen()];
                        // Too few bytes left for the type throws, and the exception is printed;
                        // the row is then left unchanged.
                        System.arraycopy(data, id, retData, 0, typeModel.getLen());
                        id += retData.length - 1;
                        String value = DataTypeUtils.getTypeDatas(typeModel, retData);
                        t.setRetVal(value);
                        // The row's own node is returned here, not its parent as in the model
                        // form.
                        ret = t.getNode();
                        break;
                    }
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
    /**
     * @return the communication timeout
     */
    @Override
    public int getTimeOut() 
    {
        return timeOut;
    }
    /**
     * This protocol supports writing single values.
     */
    @Override
    public boolean canWriteSingle()
    {
        return true;
    }
    @Override
    public List<ModbusModel> getModbusCmd(List<TemplateModel> teModels) 
    {
    	// Builds a single write command, at the first row's address, from the bytes of every row's
    	// write value.
    	List<ModbusModel> list = new ArrayList<ModbusModel>();
        List<String> tempList = new ArrayList<String>();
        TemplateModel teModel = null;
    	// A null list yields null; an empty list yields an empty list because the command is added
    	// only on the last row.
    	if(teModels == null)
    	{
    		return null;
    	}
        for(int i = 0; i < teModels.size(); i++)
        {
            teModel = teModels.get(i);
            // Write values must be decimal integers, or this throws. U16 and S16 add two bytes,
            // low first, and other types add one. Only one command is built, at the first row's
            // address.
            int writedData = Integer.parseInt(teModel.getWriteData());
            // Values 300 (U16) and 7 (U8) give the byte strings "44", "1", "7", so the data is
            // {44, 1, 7} and the count is 3.
            if(converType(teModel.getType()) == true)
            {
                tempList.add(String.valueOf((byte) (writedData & 0xFF)));
                tempList.add(String.valueOf((byte) ((writedData >> 8) & 0xFF)));
            }
            else
            {
                tempList.add(String.valueOf((byte) (writedData & 0xFF)));
            }
            if(i == teModels.size() - 1)
            {
                list.add(getModbusCmd(teModels.get(0).getAddr(), tempList.toArray(new String[tempList.size()]), tempList.size()));
            }
        }
        return list;
    }
    
    /**
     * Turns decimal byte strings back into bytes; an unparsable entry is printed and becomes 0,
     * while an unparsable address throws to the caller.
     */
    protected ModbusModel getModbusCmd(String addr,String[] datas,int addrSize)
    {
        ModbusModel model = new ModbusModel();
        int length = datas.length;
        model.setNum(addrSize);
        byte[] data = new byte[length];
        for(int i = 0; i < length; i++)
        {
            int nums = 0;
            try 
            {
                // Strings made from signed bytes such as "-1" parse and narrow back to the same
                // byte.
                nums = Integer.parseInt(datas[i], 10);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            data[i] = (byte) (nums & 0xFF);
        }
        model.setData(data);
        model.setAddr(Integer.parseInt(addr));
        return model;
    }
    
    /**
     * True only for U16 or S16 in any letter case; null gives false.
     */
    private boolean converType(String type)
    {
        if(type == null || ("U16".equalsIgnoreCase(type) != true && "S16".equalsIgnoreCase(type) != true))
        {
            return false;
        }
        return true;
    }
    /**
     * judgment if or not is the data that can read.
     *
     */
    @Override
    public boolean isReadData(byte[] model, byte[] data) 
    {
        // Compares a request id and a reply id, each given as four bytes with the lowest byte
        // first; both need at least 4 bytes.
        boolean ret = false;
        if(model != null && data != null)
        {
            // Shifting byte 3 right by one drops the network bit and leaves the function code.
            byte func = (byte) (data[3] >> 1 & 0xFF);
            byte index = (byte) (data[2] & 0xFF);
            byte object = (byte) (data[1] & 0xFF);
            byte source = (byte) (data[0] & 0xFF);
            
            // Accepts a write answered by a write ack, or a function-5 request answered by an
            // update ack, with the same byte 2 and with bytes 0 and 1 swapped between request and
            // reply.
            if(((model[3] >> 1 == CAN_WRITE_FUNC && func == CAN_WRITE_ACK_FUNC) || 
                (model[3] >> 1 == 5 && func == CAN_INITIATIVE_UPDATE_ACK_FUNC)) && 
                model[2] == index && 
                model[1] == source && 
                model[0] == object)
            {
                ret = true;
            }
        }
        return ret;
    }
    /**
     * The method will get data of receivable that according to getReadLength(int, byte[]).
     * @param pos : receive id
     * @param data : maybe this has received data
     * @return the frame data, or null
     */
    @Override
    public byte[] getFrameData(int pos, byte[] data) 
    {
        // Copies the first getReadLength bytes, so only read-function frames with a positive
        // length that fits the buffer yield data; all others yield null.
        byte[] ret = null;
        int length = this.getReadLength(pos, data);
        if(length > 0 && length <= data.length)
        {
            ret = new byte[length];
            System.arraycopy(data, 0, ret, 0, length);
        }
        return ret;
    }
    /**
     * this method sets value of slave
     */
    @Override
    public void setSlave(int slave)
    {
        // The slave is stamped onto models by parseCmdData, and the object goes into send ids and
        // is what isUseful checks replies against.
        this.slave = slave;
        this.object = slave;
    }

    @Override
    public void setTimeOut(int timeout) 
    {
        this.timeOut = timeout; 
    }

    
    /**
     * Pairs each command already built by parseCommands with the encoded write values of the
     * sorted rows, in the same order, so it depends on those commands being current.
     */
    @Override
    public List<ModbusModel> getNodeWriteData(DataNode node, int delaytime)
    {
        List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
        try 
        {
            List<TemplateModel> list = new ArrayList<TemplateModel>();
            list.addAll(node.getAllRow());
            
            if(list != null)
    		{
    			Collections.sort(list,new TiCommandCompare());
    		}
            // last carries across commands, so each command takes the rows right after those used
            // by the previous one.
            List<ModbusModel> cmds = node.getModbusCmds();
            int last = 0;
            for(int i = 0; i < cmds.size(); i++)
            {
                ModbusModel model = new ModbusModel();
                ModbusModel cmd = cmds.get(i);
                
                int num = cmd.getNum();

                // The scratch buffer bounds the bytes gathered for one command; only the used part
                // is copied out below.
                byte[] dataTemp = new byte[10000];
                int dataindex = 0;
                
                // Rows are taken until at least the command's byte count is reached, so a row that
                // overshoots is still included whole.
                for(int j = 0; last < list.size() && dataindex < num; j++)
                {
	                TemplateModel t = list.get(last++);
	                DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
	                byte[] writeData = DataTypeUtils.getTypeData(t.getWriteData(), typeModel);
	                int len = writeData.length;
	                System.arraycopy(writeData, 0, dataTemp, dataindex, len);
	                dataindex += len;
                }
               
                byte[] data = new byte[dataindex];
                System.arraycopy(dataTemp, 0, data, 0, dataindex);
                
                model.setAddr(cmd.getAddr()); 
                model.setStartSubIndex(cmd.getStartSubIndex());
                model.setRowsCount(cmd.getRowsCount());
                model.setData(data);
                model.setNum(num);
                model.setType(ModbusModel.WRITE);
                // Parameter read commands turn into parameter writes; the others stay WRITE with
                // sync mode 1.
                if(cmd.getType() == ModbusModel.CAN_READ_PARAM_FUNC)
                {
                    model.setType(ModbusModel.CAN_WRITE_PARAM_FUNC);   
                }
                else
                {
                    model.setSyncMode(1);
                }
                model.setNextTime(delaytime);
                model.setNode(node);
                nodeModels.add(model);
            }
            return nodeModels;
        } 
        catch (NumberFormatException e) 
        {
            e.printStackTrace();
        }
        return nodeModels;
    }
    
    /**
     * Decodes only the given row's value from the reply; other rows at the same address are
     * stepped over by their type length.
     */
    @Override
    public String freshReturnData(ModbusModel model, TemplateModel templateModel) 
    {
        List<TemplateModel> list = null;
        String ret = null;
        int index = 0;
        int startAddr = model.getAddr();
        byte[] data = model.getRetData();
        // Without a node, rows are searched across all of the controller's rows.
        if(model.getNode() != null)
        {
            list = model.getNode().getAllRow();
        }
        else
        {
            list = TemplateController.getInstance().getAllrows();
        }
        
        // Missing rows, source data or payload yield null.
        if(list == null || model.getSrcRetData() == null || data == null)
        {
            return ret;
        }
        if(model.getStartSubIndex() >= 0)
        {
            index = model.getStartSubIndex();
        }
        for(int id = 0; id < data.length; id++ )
        {
            for(int i = 0; i < list.size();i++)
            {
                TemplateModel t = list.get(i);
                try 
                {
                    int subIndex = Integer.parseInt(t.getSubIndex());
                    if(StringUtils.isBlank(t.getAddr()) == false && t.getAddr().equals(startAddr + "") && index == subIndex)
                    {
                        DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
                        // Identity comparison: an equal but separate row object is treated as
                        // another row and skipped.
                        if(t != templateModel)
                        {
                            id += typeModel.getLen() - 1;
                            break;
                        }
                        byte[] retData = new byte[typeModel.getLen()];
                        System.arraycopy(data, id, retData, 0, typeModel.getLen());
                        return DataTypeUtils.getTypeDatas(typeModel, retData);
                    }
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
            index += 1;
        }
        return ret;
    }
    
    /**
     * (byte) 255 narrows to -1, so this prints true.
     */
    public static void main(String[] args) 
    {
        byte a = (byte) 255;
        byte b = -1;
        System.out.println(a == b);
    }
    /**
     * return judgment data handing whether or not is the last data<br>
     * of every modbus cmd. 
     * @param id : receive id
     * @param data : maybe this has received data
     * @return judgment data handing whether or not is the last data. 
     */
    public boolean isLastData(int id, byte[] data) 
    {
        // The last frame of a reply has bit 7 of its first data byte set, the same bit getCommand
        // sets on the last segment, and the function must be read-return.
        if(data != null && data.length >= 2)
        {
            // The shifted byte is sign-extended, and masking with 0x01 keeps just bit 7.
            int x = (data[0] >> 7) & 0x01;
            int func = id >> 25 & 0x0F;
            if(x == 1 && func == CAN_READ_RETURN_FUNC)
            {
                return true;
            }
        }
        return false;
    }
    /**
     * The method returns the slave<br>
     * @return slave of int
     */
    public int getSlave()
    {
        return slave;
    }

    /**
     * Acknowledges read-return frames whose first data byte has bit 5 set; UDS ids are handled by
     * ISO15765Util instead.
     */
    @Override
    public VCI_CAN_OBJ.ByReference getConfirmRetData(VCI_CAN_OBJ.ByReference rev) 
    {

        VCI_CAN_OBJ.ByReference conRetData = null; 
        // rev is dereferenced here, before the null test below.
        if(ISO15765Util.isUDSID(rev.ID))
        {
            return ISO15765Util.callBackFream(rev);
        }
        if(rev == null || ((rev.ID >> 25)& 0x0F) != CAN_READ_RETURN_FUNC
        	|| ((rev.Data[0] >> 5) & 0x01) != 1)
        {
            return null;
        }
        conRetData = new VCI_CAN_OBJ.ByReference();
        int id = rev.ID & 0xFF;
        
        byte[] retData = new byte[rev.DataLen];
        
        // confirm frame: function 0x0A with source and object swapped
        id = CAN_READ_CONFIRM_FUNC;
        // The confirm id uses function 0x0A, keeps the network bit and low byte, and swaps bytes 1
        // and 2: reply 0x1201640D gives 0x1464010D.
        id = (id << 1) | (rev.ID >> 24 & 0x01);
        id = (id << 8) | (rev.ID >> 8 & 0xFF);
        id = (id << 8) | (rev.ID >> 16 & 0xFF);
        id = (id << 8) | (rev.ID & 0xFF);
        
        System.arraycopy(rev.Data, 0, retData, 0, rev.DataLen);
        conRetData.Data = retData;
        conRetData.ID = id;
        conRetData.DataLen = rev.DataLen;
        
        return conRetData;
    }
    /**
     * return type of network by deviceNum
     * @param deviceNum : type of network
     * @return network
     */
    public int getNetWorkId2(int deviceNum)
    {
        // Device numbers 1 to 0x4F give network bit 1; 0, negatives and 0x50 or more give 0.
        if(deviceNum > 0 && deviceNum < 0x50)
        {
            return 1;
        }
        return 0;
    }

	/**
	 * Writes use the same enter-and-exit bracket as reads.
	 */
	@Override
	public boolean beforeWrite() {
		return beforeRead();
	}

	@Override
	public boolean beforeWriteAll() {
		return beforeRead();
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
		return afterRead();
	}

	@Override
	public boolean afterWriteAll() {
		return afterRead();
	}
	
	/**
	 * Bit 6 marks the first segment, bit 7 the last, and the low bits hold the remaining count
	 * capped at 6: one segment with 3 left gives 0xC3, a middle segment gives 0x06.
	 */
	protected byte getCommand(int totalSegment , int currentSegment ,int left)
    {
        int ret = 0;
        if(currentSegment == 1)
        {
            ret |= 1 << 6; 
        }
        if(currentSegment == totalSegment)
        {
            ret |= 1 << 7;
        }
        // Counts above 6 are written as 6, because a frame holds at most 6 payload bytes.
        if(left <= 6)
        {
            ret |= left & 0x1F;
        }
        else
        {
            ret |= 0x06; 
        }
        return (byte) ret;
    }
	
	/**
	 * Builds the status request for index 0x0C, sub-index 0, one row; callers read the first byte
	 * of its reply.
	 */
	private ModbusModel getreadStatusModel()
	{
		ModbusModel readStatus = new ModbusModel();
        readStatus.setType(ModbusModel.READ);
        readStatus.setAddr(0x0C);
        readStatus.setLoadingSection(0);
        readStatus.setRowsCount(1);
        return readStatus;
	}

	/**
	 * Sends enter-parameter-mode and reads the status until it reports 1, with up to three
	 * attempts and a 500 ms pause after each status read; returns whether status 1 was seen.
	 */
	@Override
	public boolean beforeRead() {
		int reSendTimes = 3;
		boolean retBool = false;
		int i = 0;
		ModbusModel intoParam = new ModbusModel();
		intoParam.setType(ModbusModel.CAN_INTO_PARAM_FUNC);
		ModbusModel readStatus = this.getreadStatusModel();
        do
        {
        	ModbusDeviceController.getInstance().syncSend(intoParam, reSendTimes);
	        ModbusModel retModel = ModbusDeviceController.getInstance().syncSend(readStatus, reSendTimes);
	        // The pause comes after the status read, so an attempt only looks at the status
	        // returned before the wait.
	        this.delay(500);
        	int retVal = -1;
	        if(retModel != null && retModel.getData() != null && retModel.getData().length >= 1)
	        {
	            retVal = retModel.getData()[0];
	        }
	        // A missing or empty reply leaves -1 and counts as a failed attempt.
	        if(1 == retVal)
	        {
	        	retBool = true;
	        }
        }while(++i < reSendTimes && !retBool);
		return retBool;
	}
	
	private void delay(int time)
	{
		try 
		{
			// An interrupt is only printed, and the sleep ends early.
			Thread.sleep(time);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean beforeReadAll() {
		return beforeRead();
	}

	/**
	 * Sends exit-parameter-mode only when the controller has a protocol set; true means the send
	 * did not throw, not that the device confirmed.
	 */
	@Override
	public boolean afterRead() {
		boolean retBool = false;
		Protocol protocol = ModbusDeviceController.getInstance().getProtocol();
		ModbusModel exitParam = new ModbusModel();
		exitParam.setType(ModbusModel.CAN_EXIT_PARAM_FUNC);
		if(protocol != null)
		{
			int reSendTimes = 3;
			try 
			{
				ModbusDeviceController.getInstance().syncSend(exitParam, reSendTimes);
				retBool = true;
			}
			catch (Exception e) 
			{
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
	 * An empty or null buffer never ends a read; otherwise the read ends once the received count
	 * reaches the requested count.
	 */
	@Override
	public boolean isReadEnd(int request, int current, byte[] buffer) 
	{
		boolean ret = false;
		if(buffer == null || buffer.length < 1)
        {
        	return ret;
        }
        if(current >= request)
        {
        	return true;
        }
        else
        {
        	return false;
        }
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	
	/**
	 * datetime3 fields take 4 rows (sub-indexes) and every other type takes 1, which parseCommands
	 * uses for row counts.
	 */
	public int getDataTypeRows(DataTypeModel dTypeModel)
	{
		if(dTypeModel.getType() == DataTypeModel.TYPE_DATETIME3)
		{
			return 4;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * Accepts only update-ack, read-return and write-ack frames whose bits 16 to 23 hold
	 * this.object, where getReviceId puts the object in replies, and turns the frame into a READ
	 * model.
	 */
	@Override
	public ModbusModel isUseful(int id, byte[] datas, int length) 
	{
        int func = id >> 25 & 0x0F;
        if((func != CAN_INITIATIVE_UPDATE_ACK_FUNC &&
            func != CAN_READ_RETURN_FUNC &&
            func != CAN_WRITE_ACK_FUNC) || this.object != (id >> 16 & 0xFF))
        {
            return null;
        }
        // The first two data bytes are the segment header; the rest is payload, so length must be
        // at least 2.
        byte[] retData = new byte[length - 2];
        System.arraycopy(datas, 2, retData, 0, length - 2);
        ModbusModel revice = new ModbusModel();
        revice.setDirect(1);
        revice.setTime(System.currentTimeMillis());
        revice.setAddr(id & 0xff);
        revice.setNum(length - 2);
        // Data {0xC2, 0x03, a, b, c, d} with length 6 gives sub-index 3, rows 2 (low five bits of
        // 0xC2) and 4 payload bytes.
        revice.setStartSubIndex(datas[1] & 0xff);
        revice.setId(id);
        revice.setRowsCount(datas[0] & 0x1F);
        revice.setData(retData);
        revice.setSrcRetData(retData);
        revice.setRetData(retData);
        revice.setType(ModbusModel.READ);
        // The node is found by the address as decimal text in the map that parseRegisters fills.
        revice.setNode(TemplateController.getInstance().getRegisterMap().get(revice.getAddr()+""));
        return revice;
	}

	/**
	 * Only the first segment (bit 6 set) carries a start sub-index; later segments return -1.
	 */
	@Override
	public int getStartSubIndex(byte[] datas) 
	{
		// The second byte is returned as a signed byte, so values of 0x80 and above come out
		// negative.
		if(((datas[0] >> 6) & 0x01) == 1)
        {
            return datas[1];
        }
		return -1;
	}
	
	/**
	 * Packs the write values of up to indexNum sorted rows, starting at row position start, into
	 * WRITE commands of at most 6 bytes each, all at the first row's address.
	 */
	@Override
	public List<ModbusModel> getNodeWriteData(DataNode node, int start, int indexNum, int delaytime) 
	{
	    List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
        try 
        {
            List<TemplateModel> list = new ArrayList<TemplateModel>();
            list.addAll(node.getAllRow());
            
            if(list != null)
    		{
    			Collections.sort(list,new TiCommandCompare());
    		}
            // The address comes from the first sorted row even when start is not 0.
            TemplateModel first = list.get(0);
            ModbusModel model = new ModbusModel();
	        model.setAddr(Integer.parseInt(first.getAddr()));
	        model.setStartSubIndex(start);
	        
	        model.setType(ModbusModel.WRITE);
	        model.setNextTime(delaytime);
	        model.setNode(node);
	        model.setSyncMode(1);
	        
	        int subindexcount = 0;
	        
	        byte[] iWriteData = new byte[SIX];
	        
	        int startIndex = 0;
			
            // The limit checks i against the list size, while rows are read at start + i.
            for(int i = 0; i < list.size() && i < indexNum; i++)
            {
            	subindexcount ++;
                // The row position start + i also serves as the sub-index when a new command
                // begins.
                TemplateModel t = list.get(start + i);
                
                DataTypeModel typeModel = DataTypeUtils.getDataType(t.getType());
                byte[] writeData = DataTypeUtils.getTypeData(t.getWriteData(), typeModel);
                
                int len = writeData.length;
                // A value that would overflow the 6-byte buffer flushes the command first: values
                // of 2, 2 and 4 bytes give one command of 4 bytes over 2 rows, then one of 4 bytes
                // over 1 row starting at sub-index start + 2.
                if((startIndex + len) > iWriteData.length)
                {
                	model.setNum(startIndex);
                    model.setData(iWriteData);
                    model.setRowsCount(subindexcount - 1);
                    nodeModels.add(model);
                    
		            iWriteData = new byte[SIX];
                    startIndex = 0;
                    subindexcount = 1;
                    
			        model = new ModbusModel();
		    		// The new command starts at the sub-index of the row that did not fit.
		    		model.setStartSubIndex(start + i);
			        model.setAddr(Integer.parseInt(first.getAddr()));
			        
			        model.setType(ModbusModel.WRITE);
			        model.setNextTime(delaytime);
			        model.setNode(node);
			        model.setSyncMode(1);
                }
                System.arraycopy(writeData, 0, iWriteData, startIndex, writeData.length);
                startIndex += len;
            }
            
            // Any unflushed bytes form the last command; the data array stays 6 bytes long and num
            // tells how many are used.
            if(startIndex > 0)
            {
            	model.setNum(startIndex);
        		model.setRowsCount(subindexcount);
            	model.setData(iWriteData);
	            nodeModels.add(model);
            }
        } 
        catch (NumberFormatException e) 
        {
            e.printStackTrace();
        }
        return nodeModels;
	}

	/**
	 * Always reports that no reconnect took place.
	 */
	@Override
	public boolean reconnect() 
	{
		return false;
	}

	@Override
	public ModbusModel getBreathing() 
	{
		ModbusModel model = new ModbusModel();
		// The address 1 ends up in the low byte of the breathing id, since getsendId keeps the
		// model's own address for this type.
		model.setAddr(1);
		model.setType(ModbusModel.CAN_BREATHING_FUNC);
		return model;
	}

	@Override
	public ModbusModel getTiming() 
	{
		ModbusModel model = new ModbusModel();
		model.setType(ModbusModel.CAN_TIMING_FUNC);
		return model;
	}

	/**
	 * A null time is stored as -1, which parseTimingData replaces with the current time.
	 */
	@Override
	public ModbusModel getTiming(Long datetime) 
	{
		ModbusModel model = this.getTiming();
		if(datetime == null)
		{
			model.setTime(-1L);
		}
		else
		{
			model.setTime(datetime.longValue());
		}
		return model;
	}
	
}
