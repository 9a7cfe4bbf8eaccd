/*
 * Sends requests to a device over a TCP socket and pairs each request with its reply, which a
 * separate polling loop reads. connect opens the socket and hands this Runnable to the thread
 * pool, whose run loop feeds incoming bytes to addBuffer; addBuffer appends them to buf and calls
 * parseData, which uses the Protocol to cut out frames. write(ModbusModel) builds the request
 * bytes, and write(byte[],int) sends them and waits on buf until parseData stores a matching frame
 * in ret and notifies. buf's monitor guards pos, ret and currentCmd, which both threads change,
 * and connect must succeed before any write, or checkPort throws.
 */
package cn.com.teltavio.core.driver.impl;

import cn.com.teltavio.core.driver.Driver;
import cn.com.teltavio.core.exception.ExceptionConst;
import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.ModbusDevice;
import cn.com.teltavio.core.util.DateUtil;
import cn.com.teltavio.core.util.LogUtil;
import cn.com.teltavio.core.util.MyThreadPool;
import cn.com.teltavio.protocol.Protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * @description TCP设备 内容描述
 */
public class TCPDriver extends AbsDriver implements Runnable,Driver
{

	
	/**
	 * @description 数据接收超时时间 内容描述
	 */
	private int timeout = 2000;

    /**
     * @description 配置 内容描述
     */
	private DriverConfig config;

    /**
     * Set by openPort around the socket's streams; the output side is buffered, so each send calls
     * flush before the bytes leave.
     */
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Cleared by socketClose; isConnect reports this flag rather than the socket's state.
     */
    private boolean isRun=true;
    /**
     * Overwritten by each thread that enters run, so an older loop sees a different thread and
     * stops; only the newest loop keeps reading.
     */
    private Thread thread;// 当前接收线程
    
    /**
     * @description 接受buffer 内容描述
     */
    private byte[] buf=new byte[10000];

    /**
     * @description 接受buffer索引 内容描述
     */
    private int pos=0;

    /**
     * The matched reply frame, set by parseData under buf's lock and taken and cleared by
     * write(byte[],int).
     */
    private byte[] ret;

	/**
	 * @description 接受字节数 内容描述
	 */
	private int rxCount;
	/**
	 * @description 发送字节数 内容描述
	 */
	private int txCount;

    private Protocol protocol;
    private ModbusDevice driverController;

    /**
     * The request still waiting for a reply; parseData passes it to seekFrameStart and isReadData
     * to pick the matching frame.
     */
    private byte[] currentCmd;

    /**
     * Scratch space for the run loop, so one read takes at most 1024 bytes.
     */
    byte[] readBuffer=new byte[1024];
    long now = 0;
    int times = 0;

    
    @Override
    public void run()
    {
    	//用接受线程，不断读取网络数据
		int len = 0;
		thread = Thread.currentThread();
		
		while(isRun && thread == Thread.currentThread()){
			try {
		        if (socket != null &&
		        		socket.isConnected() &&
		        		!socket.isClosed() && 
		        		inputStream != null )
		        {
		        	// Reads only when bytes are already waiting, so the loop does not block in
		        	// read and keeps rechecking isRun.
		        	if(inputStream.available() > 0)
		        	{
		        		len=inputStream.read(readBuffer);
		        		addBuffer(readBuffer,len);
		        	}
		        }
	        } catch (IOException e) {
	        	e.printStackTrace();
			}
			// A 1 ms pause between polls.
			delay(1);
		}
      
    }

    private Socket socket = null;
    
	private SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * 创建 默认构造
     */
    public TCPDriver() {
        
    }

    /**
     * 创建
     * @param config
     * @param protocol
     */
    public TCPDriver(DriverConfig config, Protocol protocol) {
        // The timeout stays at 2000 ms unless a protocol is given, in which case its value drives
        // both connect and the reply wait.
        this.config=config;
        this.protocol=protocol;
        if(protocol!=null){
        	timeout=protocol.getTimeOut();
        }
    }

    /**
     * @description 选择端口 内容描述
     */
    private Socket selectPort(String host,int port)  {

    	try {
    		// The field is assigned before connect, so on a failed connect the unconnected socket
    		// is still returned; openPort's getOutputStream then throws, and the failure surfaces
    		// from there.
    		socket  = new Socket();  
    		// Bounds each blocking read at timeout ms, while the connect call uses the same value
    		// as its own limit.
    		socket.setSoTimeout(timeout); 
			socket.connect(new InetSocketAddress(host, port), timeout);
		} catch (IOException e) {
			e.printStackTrace();
		}  
    	
		return socket;
    }
    
    private void openPort() {
    	Socket s = null;
        try {
           s = selectPort(this.config.getIP(), this.config.getTcpPort());
            if(s == null) {
            	String prompt = String.format("连接设备'%1$s,%2$s'失败！",this.config.getIP(),this.config.getTcpPort()); 
            	LogUtil.logInfo(prompt);
        		System.out.println(prompt);
        		throw new RuntimeException(prompt);
            }
            outputStream = new BufferedOutputStream(s.getOutputStream());
            inputStream = new BufferedInputStream(s.getInputStream());
            log("连接设备："+this.config.getIP()+","+this.config.getTcpPort() +"成功 ");
        } catch (Exception e) {
        	e.printStackTrace();
        	logError(e);
        	throw new RuntimeException(String.format("连接设备'%1$s,%2$s'失败！",this.config.getIP(),this.config.getTcpPort())); 
        } 
    }

    /**
     * @description 检查端口是否打开 内容描述
     */
    private void checkPort() {
    	// Checked in this order: no socket, never connected, then closed; each case throws a
    	// RuntimeException that the callers wrap as error 202.
    	if(socket == null ) {
    		this.log("没有选择端口");
    		throw new RuntimeException("Socket is null");
    	}
    	if(!socket.isConnected()) {
    		this.log("SerialPort 对象无效！");
    		throw new RuntimeException("Socket is not connected！");
    	}
    	if(socket.isClosed()) {
    		this.log("SerialPort 对象无效！");
    		throw new RuntimeException("Socket is closed！！");
    	}
       
    }

    /**
     * 写数据,此方法会线程等待，组成材料返回数据
     */
    @Override
    public synchronized ModbusModel write(ModbusModel data,int reWriteTimes) throws ModbusMointorException {
    	byte[] datas= protocol.getSend(data);
    	data.setData(datas);
    	// With a controller set, the request gets the controller's next index as its id and is
    	// passed to preSend before sending.
    	if(driverController!=null){
    		data.setId(driverController.getIndex());
    		data.setIdInfo(data.getId()+"");
    		data.setTime(System.currentTimeMillis());
    		driverController.preSend(data);
    	}
    	long now = System.currentTimeMillis();
    	byte[] returns = null;
    	
        // A negative reWriteTimes means no wait at all; otherwise each try waits up to timeout ms,
        // so with 2000 ms and reWriteTimes 0 one send waits up to about 2 s.
        int timeouts= reWriteTimes<0? 0:timeout;
        int resend = 0;
        // Sends at least once, and resends only FIRMWARE_READ requests that got no reply. For example,
        // reWriteTimes 2 gives up to 3 sends.
        do{
        	
        	returns = write(datas,timeouts);
        	
        }while(++resend <= reWriteTimes && returns == null && data.getType() == ModbusModel.FIRMWARE_READ);
        
        // Calls that take a second or longer are reported on the console.
        long costTime = System.currentTimeMillis() - now;
        if(costTime >= 1000){
        	System.out.println("write and return cost : "+costTime);
        }
        if(returns == null){
        	System.out.println("return == null ,addr="+data.getAddr()+",num= "+data.getNum() + ",cost : "+costTime +" , time :"+DateUtil.formatFullDate(Calendar.getInstance().getTime()));
        }
        
        logWriteData(returns,"recive :");
        currentCmd=null;//表示现在读取完毕，可以再次发新的命令
        if(returns!=null){
        	rxCount+=returns.length;
        }
    	
        // SplitData also receives null when no reply came.
        ModbusModel ret= protocol.SplitData(data, returns);
        if(driverController!=null){
        	ret.setId(driverController.getIndex());
        	ret.setIdInfo(ret.getId()+"");
    		// The controller gets a separate model carrying only the id, the parsed data and the
    		// current time.
    		ModbusModel model = new ModbusModel();
        	model.setId(ret.getId());
        	model.setIdInfo(ret.getId()+"");
        	model.setData(ret.getData());
        	model.setTime(System.currentTimeMillis());
    		driverController.postRevice(model);
    	}
        logWriteData(ret.getRetData()," time : "+ System.currentTimeMillis()+"SplitData :");
    	return ret;
    }
    /**
     * 写数据
     * @throws ModbusMointorException 
     */
    public void writeNoWait(ModbusModel data) throws ModbusMointorException {
    	// Builds the bytes like write does but sends them without clearing buf or setting
    	// currentCmd, so no reply is awaited.
    	byte[] datas= protocol.getSend(data);
    	data.setData(datas);
		this.writeAsync(datas);
    }
    /**
     * 写数据,此方法不会线程等待，也不会接收组成材料返回数据
     * @throws ModbusMointorException 
     */
    public void writeAsync(byte[] data) throws ModbusMointorException {
    	// An IOException becomes DRIVER_WRITE_EXCEPITON; any other failure, including checkPort's,
    	// becomes code 202.
    	try {
    		checkPort();
    		outputStream.write(data);
			outputStream.flush();
			txCount+=data.length;
		} catch (IOException e) {
			e.printStackTrace();
			log("TCP发送数据IO异常："+e.getMessage());
			logError(e);
			throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON,e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			log("TCP发送数据异常："+e.getMessage());
			logError(e);
			throw new ModbusMointorException(202,"设备写数据异常");
		}
    }
    
	private void logWriteData(byte[] datas,String type) {
		StringBuffer retStr=new StringBuffer(type);
		if(datas != null){
			for(byte data:datas){
				// Masking with 0xFF prints negative bytes as unsigned, e.g. -1 as FF; there is no
				// zero padding, so 0x05 prints as 5.
				retStr.append(Integer.toHexString(data & 0xFF).toUpperCase()).append(" ");
			}
		}else{
			retStr.append(" datas ==null ");
		}
		retStr.append(" time = "+sdf.format(System.currentTimeMillis()));
		System.out.println(retStr.toString());
	}
	
    /**
     * 写数据
     * @param data
     * @param timeouts
     * @return
     * @throws ModbusMointorException 
     */
    public byte[] write(byte[] data,int timeouts) throws ModbusMointorException {
        byte[] myret = null;
        long now = System.currentTimeMillis();
        // Counts the wait in 2 ms steps, one per wait below.
        int time=0;
        try {
    		checkPort();
    		// Drops bytes and a reply left from earlier traffic so only data after this send is
    		// parsed; under buf's lock, as the receive thread changes them there.
    		synchronized(buf){
    			pos=0;
    			ret=null;
    			currentCmd=data;
    		}
    		
    		logWriteData(data," time : "+ System.currentTimeMillis()+"write : ");
    		outputStream.write(data);
			outputStream.flush();
			now = System.currentTimeMillis();
			txCount+=data.length;
			/**
			 * 等待驱动返回
			 */
			while(ret==null && isRun && time<=timeouts){
				// When byte 7 of the request is not the read function code, no wait happens and
				// ret is taken as it stands.
				if(data[7] != ModbusModel.MODBUS_READ_FUNC) break; //如果不是读命令,不需要判断是否发送成功
				synchronized(buf){
					//此处会释放锁让接受线程可以写入数据
					buf.wait(2);
					time+=2;
				}
			}
			/**
			 * 到这里一般是收到了数据
			 */
			myret= ret;
			// Cleared so a later call does not return this reply again.
			ret=null;
		} catch (IOException e) {
			e.printStackTrace();
			log("TCP发送数据IO异常："+e.getMessage());
			logError(e);
			throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON,e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			log("TCP发送数据异常："+e.getMessage());
			logError(e);
			throw new ModbusMointorException(202,"设备写数据异常");
		}  finally {
			// Unparsed bytes left after the reply or timeout are dropped, so the next send starts
			// empty.
			synchronized(buf){
				pos=0;
			}
		}
        return myret;
    }

    public void log(String msg) {
    	LogUtil.logInfo(msg);
    }

    public void logError(Exception exception) {

    	LogUtil.logError(exception);
	}
    /**
	 * @description 辅助方法，当前为空实现
	 * @param datas
	 * @param len
	 */
	private void println(byte[] datas, int len){
	}
    /**
     * 网络接收数据是异步的，要把数据缓存起来
     * @param buffer
     * @param length
     */
    public void addBuffer(byte[] buffer,int length) {
        // The lock keeps the receive thread's appends from interleaving with write's resets and
        // waits.
        synchronized(buf){
            if(buffer == null || length <= 0){
                return;
            }
            int offset = 0;
            // A chunk longer than buf keeps only its last 10000 bytes, starting at offset.
            if(length > buf.length){
                offset = length - buf.length;
                length = buf.length;
            }
            if(pos < 0){
                pos = 0;
            }
            // Example: pos 9500 and length 1000 give drop 500; bytes 500..9499 move to the front,
            // pos becomes 9000, and the new chunk fills up to 10000.
            if(pos + length > buf.length){
                //缓存已满，丢弃最早的未解析数据
                int drop = pos + length - buf.length;
                pos -= drop;
                System.arraycopy(buf, drop, buf, 0, pos);
            }
            System.arraycopy(buffer, offset, buf, pos, length);
            pos+=length;
            // Runs while holding buf's lock, which notifyAll in parseData needs.
            parseData();
        }
    }

    /**
     * 解析buffer数据
     */
    public void parseData(){
    	if(protocol==null){
    		return;
    	}
        // A negative result means no frame start yet, so the bytes wait for more data; otherwise
        // the bytes before the start are shifted out, e.g. ipos 3 and pos 10 leave pos 7.
        int ipos= protocol.seekFrameStart(currentCmd,buf,pos);//设备返回
        if(ipos<0){
            return;
        }

        //移动索引
        pos-=ipos;
        System.arraycopy(buf, ipos, buf, 0, pos);

        byte[] rets=null; //完整的一包数据

        //获取完整的一包数据
        rets = protocol.getFrameData(pos,buf);
        // Null means the frame is not complete yet, and the bytes stay in buf.
        if(rets == null)	return;

        // The consumed frame is removed from the front before it is checked.
        int length = rets.length;
        pos-=length;
        System.arraycopy(buf, length, buf, 0, pos);

        //如果是要读取的数据返回来了。则不会继续往下进行
        if(protocol.isReadData(currentCmd,rets)){
        	System.out.println("isReadData : ");
        	println(rets,rets.length);
        	this.ret= rets;
        	this.buf.notifyAll();

        }else{
        	logWriteData(rets,"recive fail:");
        	System.out.println("recive fail:");
            //如果不是读取的数据，则对当前数据再次进行解析
            parseData();
        }
    }

	public void delay(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void init() throws ModbusMointorException {
        // Only sets the run flag; no socket is opened here.
        isRun=true;
	}

	@Override
	public boolean connect() throws ModbusMointorException {
		try {
            // A port of 0 passes this check; only negative ports are rejected.
            if(this.config==null){
                throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION,"没有设备配置参数，请先配置设备参数！");
            }
            if(this.config.getTcpPort() < 0) {
            	throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION,"端口不能为空，请设置设备端口再连接！");
            }
            if(this.config.getIP()==null || "".equals(this.config.getIP())) {
            	throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION,"IP地址不能为空，请设置设备IP地址再连接！");
            }
            // Any earlier socket and receive task are dropped first, and since that clears isRun,
            // the flag is set again before the new loop is queued.
            this.disConnect();
            this.openPort();
            
            isRun=true;
            MyThreadPool.getInstance().addTask(this);
        } catch(ModbusMointorException mointorException){
            throw mointorException;
        } catch (Exception e) {
            e.printStackTrace();
            logError(e);
            throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION,ExceptionConst.CONFIG_PORT_EXCEPTION_INFO);
        }
		return isRun;
	}

	@Override
	public void disConnect() throws ModbusMointorException {
        MyThreadPool.getInstance().removeTask(this);
        this.close();
	}

	@Override
	public void close() {
		// socketClose clears isRun and closes the socket; only if it returns false is the close
		// repeated and the field set to null.
		if(!this.socketClose()){
			this.socketClose();
			this.socket = null;
		}
	
	}
	
	private boolean socketClose(){
		try{
			isRun = false;
			if(socket!=null){
				socket.close();
				socket=null;
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
			logError(e);
			return false;
		}
	}

	public DriverConfig getConfig() {
		return config;
	}

	@Override
	public void setConfig(DriverConfig config) {
		this.config = config;
	}

	@Override
	public boolean isConnect() {
		return isRun;
	}

	@Override
	public int getRxCount() {
		return rxCount;
	}

	@Override
	public int getTxCount() {
		return txCount;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	@Override
	public void setProtocol(Protocol protocol) {
		// Besides storing the protocol, the reply timeout is taken from it and the receive
		// position and pending reply are reset.
		this.protocol = protocol;
		if(protocol!=null){
			timeout=protocol.getTimeOut();
			this.pos=0;
			this.ret=null;
			this.isRun=false;
			this.delay(150);
			this.isRun=true;
		}
	}

	@Override
	public void setController(ModbusDevice contorller) {
		this.driverController=contorller;
		
	}
	
	@Override
	public ModbusModel write(ModbusModel data) throws ModbusMointorException {
		return write(data,0);
	}
}
