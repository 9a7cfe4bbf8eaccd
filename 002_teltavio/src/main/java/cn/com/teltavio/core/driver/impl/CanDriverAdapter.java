/*
 * Bridges a CAN channel to Modbus-style requests: write splits the protocol's encoded request into
 * 8-byte frames, sends each one through writeData, and then blocks on the buf lock until the
 * receive side completes a reply. The receive side is run, which is scheduled on the shared thread
 * pool after a successful connect. Frames whose ID matches the expected reply ID are acknowledged
 * when the protocol asks, gathered by addBuffer and published through ret; other frames go to the
 * controller's receive queue when the protocol recognizes them. reviceId, pos, ret and
 * startSubIndex are shared by both sides, so setProtocol and connect must precede write.
 */
package cn.com.teltavio.core.driver.impl;

import cn.com.teltavio.core.driver.CanDriverFactory;
import cn.com.teltavio.core.driver.Driver;
import cn.com.teltavio.core.driver.factory.ZlgDriverFactory;
import cn.com.teltavio.core.exception.ExceptionConst;
import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.ModbusDevice;
import cn.com.teltavio.core.util.LogUtil;
import cn.com.teltavio.core.util.MyThreadPool;
import cn.com.teltavio.protocol.Protocol;
import cn.com.teltavio.protocol.impl.CanYiDongProtocol;

import java.text.SimpleDateFormat;

public class CanDriverAdapter extends AbsCanDriver implements Driver 
{

	public CanDriverAdapter() 
	{
		super();
		// Without an injected factory, the driver is always obtained from ZlgDriverFactory.
		canDriverFactory = new ZlgDriverFactory();
	}
	
	public CanDriverAdapter(CanDriverFactory<DriverConfig> canDriverFactory)
	{
		this.canDriverFactory = canDriverFactory; 
	}

	@Override
	public void run() 
	{
		// Each call handles at most one received frame; a null rev is skipped both here and by
		// log.
		if(can != null)
		{
			VCI_CAN_OBJ.ByReference rev = can.revice();
			
			if(rev != null )
			{
				if(protocol == null)
				{
				}
				else {
					// A reviceId of 0 means no write is waiting, so the frame is not treated as a
					// reply.
					if(rev.ID == reviceId && reviceId != 0)
					{
						// Some replies require an acknowledgement frame, which is sent before the
						// data is buffered.
						VCI_CAN_OBJ.ByReference confirmRetData = protocol.getConfirmRetData(rev);
						
						if(confirmRetData != null)
						{
							confirmWriteData(confirmRetData.ID, confirmRetData.Data);
						}
						
						addBuffer(rev.Data,rev.DataLen);
						//监视
						reviceMonitor(rev.ID, rev.Data);
					}
					else if(driverController != null)
					{
						//接收到的可能是广播包或者是值变位主动上传,存到接收队列中
						ModbusModel m = protocol.isUseful(rev.ID, rev.Data,rev.DataLen);
						
						if(m != null)
						{
							driverController.getReviceQueue().add(m, 0);
						}
					}
					
				}
			}
			
			log(rev);
		}
		else
		{
			System.err.println("can==null");
		}
	}
	
	private void reviceMonitor(int id,byte [] datas)
	{
		if(driverController != null)
		{
			ModbusModel model  = new ModbusModel();
			model.setId(id);
			model.setIdInfo(getHex(id,8));
			model.setData(datas);
			model.setTime(System.currentTimeMillis());
			driverController.postRevice(model);
		}
	}
	
	public void delay(int time)
	{
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void addBuffer(byte [] buffer,int length)
	{
		// Holding buf keeps pos and ret consistent with the writer thread, which waits on the same
		// lock.
		synchronized (buf) {
			
			// arrayCopy returns the number of bytes it stored, so pos always marks the end of the
			// reply gathered so far.
			pos += protocol.arrayCopy(buffer, buf, pos,length);
			// write resets startSubIndex to -1 before each send, so only the first reply frame of
			// a request sets it.
			if(startSubIndex <= -1)
			{
				startSubIndex = protocol.getStartSubIndex(buffer);
			}
			
			
			if(protocol.isReadEnd(readLength,pos,buffer))
			{
				byte [] rets = new byte[pos];
				System.arraycopy(buf, 0, rets, 0, pos);
				ret = rets;
				// This wakes writeData, which is blocked in buf.wait and polls until ret is
				// non-null.
				buf.notifyAll();
			}
		}
	}
	
	
	
	public void log(VCI_CAN_OBJ.ByReference o) 
	{
		if(o == null) return;
		
		logWriteData(o.Data, "revice : (" + Integer.toHexString(o.ID) +") ," );
	}

	@Override
	public boolean connect() throws ModbusMointorException 
	{
		try {
			if(config != null) {
				canDriverFactory.setDriverConfig(config);
			}
			
			can =canDriverFactory.getDriver();
			
			retConnect = can.connect();
			
			System.out.println("can.connect()++++++++++++++++++++++++++++++++++++++++++++");
		} catch (Exception e) {
			e.printStackTrace();
			retConnect = 0;
			can = null;
			logError(e);
			// Any ordinary failure, including a missing config, surfaces as a port configuration
			// error.
			throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, ExceptionConst.CONFIG_PORT_EXCEPTION_INFO);
		}
		catch (Error  e )
		{
			e.printStackTrace();
			retConnect = 0;
			can = null;
			log(e.getMessage()+" : "+e.getCause());
			// Errors are mapped to codes: 1000 for a link failure, 1001 for a missing class, and
			// 1002 for any other Error.
			if(e instanceof UnsatisfiedLinkError)
			{
				throw new ModbusMointorException(1000, e.getMessage());
			}
			else if(e instanceof NoClassDefFoundError)
			{
				throw new ModbusMointorException(1001, e.getMessage());
			}
			else 
			{
				throw new ModbusMointorException(1002, e.getMessage());
			}
		}finally 
		{
			// The finally block also runs after a throw. In that case retConnect is 0, so the
			// receive task is only registered when the connection actually succeeded.
			if(retConnect == 1)
			{
				System.out.println("canDeriverAdater connect ret = 1 ,连接成功");
				MyThreadPool.getInstance().addTask(this);
			}
			else 
			{
				System.out.println("canDeriverAdater connect ret != 1 ,连接失败");
				retConnect = 0;
				can = null;
			}
		}
		
		
		
		return (retConnect==1) ? true:false;
	}

	
	public void log(String msg)
	{
		LogUtil.logInfo(msg);
	}
	
	public void logError(Exception exception)
	{
		LogUtil.logError(exception);
	}
	

	@Override
	public void disConnect() throws ModbusMointorException 
	{
		// The receive task is removed before can is cleared, so run stops being scheduled against
		// a closed channel.
		MyThreadPool.getInstance().removeTask(this);
		if(can != null)
		{
			can.disConnect();
			can = null;
			retConnect = 0;
		}
	}
	
	@Override
	public void setConfig(DriverConfig config) 
	{
		this.config = config;
	}

	@Override
	public void setProtocol(Protocol protocol) {
		
		this.protocol = protocol;
	}

	@Override
	public boolean isConnect()
	{
		return (retConnect == 1) ? true : false;
	}

	/**
	 * The method is synchronized, so only one request can own reviceId, buf and ret at a time.
	 */
	@Override
	public synchronized ModbusModel write(ModbusModel data,int reWriteTimes) throws ModbusMointorException  
	{
		byte[] datas = protocol.getSend(data);
		sendId = protocol.getsendId(data);
		reviceId = protocol.getReviceId(sendId);
		
		data.setData(datas);
		byte[] returns = null;
		
		int writeLen = 8;
		// Frame count is the ceiling of length/8. For example, 19 bytes gives 2 full frames plus
		// one more, so 3 frames, and the last frame gets writeLen 19%8 = 3. For 16 bytes there are
		// 2 frames, and a remainder of 0 becomes 8.
		int writeSegs = datas.length/8;
		
		if(datas.length % 8 != 0)
		{
			//最后要补上不满8个字节的包
			writeSegs ++;
		}
		
		int resend = 0;
		
		byte [] writeData = null;
		
		// When a frame exhausts its retries, resend is left above reWriteTimes and the remaining
		// frames are not sent.
		for (int i = 0; i < writeSegs && resend <= reWriteTimes ; i++) 
		{	
			resend = 0;
			if(i == writeSegs -1)
			{
				writeLen = datas.length % 8;
				writeLen = (writeLen == 0) ? 8 : writeLen;
			}
			
			writeData = new byte[writeLen];
			System.arraycopy(datas, i*8, writeData, 0, writeData.length);
			
			resend = 0;
			while (true) 
			{
				startSubIndex = -1;
				
				returns = writeData(sendId,writeData);
				// Retries only count when a reply is expected. Each frame is sent at most
				// reWriteTimes+1 times.
				if(returns == null && reviceId !=0)
				{
					resend ++;
				}
				if(resend <= reWriteTimes && returns == null && reviceId !=0)
				{
					continue;
				}
				break;
			}
		}
		
		// Clearing reviceId makes run route later frames to the controller instead of the buffer.
		reviceId = 0;
		
		// returns holds only the reply to the last frame sent.
		ModbusModel ret = protocol.SplitData(data,returns);
		if(ret != null)
		{
			ret.setStartSubIndex(startSubIndex);
		}
		return ret;
	}
	
	private void logWriteData(byte [] datas,String type)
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
		retStr.append("  ,reviceId = "+Integer.toHexString(reviceId))
			.append(" ,time = "+sdf.format(System.currentTimeMillis()));
	}
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private void checkPort() {
		if(can == null)
		{
			log("没有选择端口");
			throw new RuntimeException("没有选择端口，请选择端口");
		}
	}
	@Override
	public byte[] write(byte[] data) throws ModbusMointorException 
	{
		return null;
	}
	
	

	public void confirmWriteData(int id,byte[] data)
	{
		if(data == null || data.length <=0)
		{
			log("设备写确认数据异常");
			return ;
		}

		// The RuntimeException from checkPort is not caught here, so it reaches the caller, which
		// is run.
		checkPort();
		
		int sret =0;
		
		sendMonitor(id, data);
		
		int repeat = 0;
		// The loop makes up to 4 attempts, each preceded by a 50 ms pause, and stops at the first
		// send that returns 1.
		do {
			//发送数据
			delay(50);
			
			sret = can.send(id, data.length, data);
			
			repeat++;
		} while (sret != 1  && repeat <= 3);
	}
	
	public byte[] writeData(int id,byte[] data) throws ModbusMointorException 
	{
		byte [] myret = null;
		int time = 0;
		
		try {
			checkPort();
			
			sendMonitor(id, data);
			
			readLength = protocol.getReadLength(id, data);
			
			logWriteData(data, "(send:"+Integer.toHexString(id)+")" );
			
			int sret = can.send(id, data.length, data);
			
			// Fewer than three consecutive failures do not throw. The call then falls through to
			// the branch that returns null, and the caller's retry loop sends again.
			if(sret != 1)
			{
				sendFailTimes++;
				if(sendFailTimes >= 3)
				{
					throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, "发送数据失败");
				} 
			}
			else
			{//发送成功，将失败变量置为0
				sendFailTimes = 0;
			}
			
			if(sret == 1 && reviceId != 0)
			{
				now = System.currentTimeMillis();
				timeout = protocol.getTimeOut();
				time = 0;
				// time counts 100 ms slices. For example, with timeout 300 the loop waits at most
				// 4 times (time 0, 100, 200, 300), so about 400 ms, unless addBuffer sets ret
				// first.
				while (ret == null && can != null &&  time <= timeout) 
				{
					synchronized (buf) {
						buf.wait(100);
						time +=100;
					}
				}
				logWriteData(ret, "recive ：");
				myret = ret;
			}
			else
			{
				System.out.println("can.send fail reviceId "+reviceId+"sret = "+sret);
				return myret;
			}
		}
		catch (ModbusMointorException e)
		{
			// The send-failure exception passes through unchanged; any other exception, including
			// the one from checkPort, becomes code 202.
			throw e;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			log("发送数据异常："+e.getMessage());
			logError(e);
			throw new ModbusMointorException(202, "设备写数据异常");
		}
		finally {
			// Resetting pos and ret on every exit keeps a stale or partial reply out of the next
			// request.
			pos = 0;
			ret = null;
		}
		
		pos = 0;
		ret = null;
		
		return myret;
	}

	@Override
	public int getRxCount() 
	{
		// Both counters read 0 while no channel is open.
		if(can != null)
		{
			return can.getRxCount();
		}
		return 0;
	}

	@Override
	public int getTxCount() 
	{
		if(can != null)
		{
			return can.getTxCount();
		}
		return 0;
	}

	@Override
	public void setController(ModbusDevice contorller) 
	{
		this.driverController = contorller;
	}
	
	/**
	 * Standalone run: builds a device config, attaches a protocol, connects, then sends one
	 * request allowing one retry per frame.
	 */
	public static void main(String[] args) 
	{
		DriverConfig config = new DriverConfig();
		config.setAccCode(0);
		config.setAccMask(-1);
		config.setTiming0(1);
		config.setTiming1(0x1C);
		config.setFilter(1);
		config.setMode(0);
		config.setReserved(0);
		config.setDevType(4);//zlg can卡
		config.setDevIndex(0);
		config.setCanIndex(0);
		
		CanDriverAdapter adapter = new CanDriverAdapter();
		adapter.setProtocol(new CanYiDongProtocol());
		
		try 
		{
			ModbusModel model = new ModbusModel();
			model.setAddr(128);
			model.setNum(26);
			model.setType(3);
			
			adapter.setConfig(config);
			
			adapter.connect();
			
			adapter.write(model,1);
			
		} catch (ModbusMointorException e) {
			e.printStackTrace();
		}
		
		
	}

	@Override
	public ModbusModel write(ModbusModel data) throws ModbusMointorException {
		
		// With reWriteTimes 0, each frame is sent once and is never retried.
		return write(data,0);
	}
}
