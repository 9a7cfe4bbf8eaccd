/*
 * Runs one Modbus device link as a process-wide singleton: it holds the driver and protocol, feeds
 * outgoing ModbusModel commands into a shared send queue, and turns replies into events for
 * registered listeners. The constructor builds the cycle, timed, command and special-receive tasks
 * around that queue and hands them, and this controller, to the thread pool. The driver factory
 * must be set before connect or reConnect, and the protocol factory before createProtocol. Callers
 * write either through queue-based methods that require a live connection, or through
 * syncWriteData and sendNoWait, which call the driver directly. Replies from send and syncSend go
 * into reviceQueue, where run decodes them with the current protocol before fireEvent routes them
 * by type; protocolChange stops the tasks and re-parses the template commands, and startCycleSend
 * must be called afterwards to resume sending.
 */
package cn.com.teltavio.core.service.impl;

import cn.com.teltavio.core.common.Const;
import cn.com.teltavio.core.driver.Driver;
import cn.com.teltavio.core.driver.DriverFactory;
import cn.com.teltavio.core.exception.ExceptionConst;
import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.CommandProperties;
import cn.com.teltavio.core.model.ConfigModel;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusEvent;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.ModbusDevice;
import cn.com.teltavio.core.service.ModbusEventListener;
import cn.com.teltavio.core.task.CycleSendTask;
import cn.com.teltavio.core.task.ModbusCmdTask;
import cn.com.teltavio.core.task.SpecicialReceiveTask;
import cn.com.teltavio.core.task.StayInBootTask;
import cn.com.teltavio.core.task.TimeSendTask;
import cn.com.teltavio.core.util.LogUtil;
import cn.com.teltavio.core.util.MyQueue;
import cn.com.teltavio.core.util.MyThreadPool;
import cn.com.teltavio.core.util.StringUtils;
import cn.com.teltavio.protocol.Protocol;
import cn.com.teltavio.protocol.ProtocolFactory;
import cn.com.teltavio.protocol.impl.ComModbusProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * modbus设备控制器
 */
public class ModbusDeviceController implements ModbusDevice{
	
	/**
	 * Built during class initialization, so the constructor runs once and its tasks reach the
	 * thread pool as soon as getInstance is first used.
	 */
	private static final ModbusDeviceController instance = new ModbusDeviceController();
	private static final int QUEUE_Max = 500;
	private List<ModbusEventListener> mylistener =  new ArrayList<ModbusEventListener>();
	/**
	 * Shared send queue: the cycle, time and command tasks each receive this instance in the
	 * constructor, and the write, refresh and debug methods add to it.
	 */
	private MyQueue<ModbusModel> queue = new MyQueue<ModbusModel>( QUEUE_Max);
	/**
	 * The constructor hands this list to CycleSendTask; startRead, stopRead and
	 * templateProtocolChange edit it. setCycleNode replaces only this field, not the reference the
	 * task already holds.
	 */
	private List<CommandProperties> cycleNode = new ArrayList<CommandProperties>();
	private SpecicialReceiveTask specicialReceiveTask;
	private ModbusCmdTask cmdTask;
	private CycleSendTask cycleTask;
	private TimeSendTask timeTask;
	private StayInBootTask stayTask;
	private Driver driver;
	private DriverConfig config;
	private Protocol protocol ;
	/**
	 * Read once at construction; createProtocol and createComModbusProtocol take slave and
	 * battery-group values from it, while other methods query ConfigurationController again on
	 * each call.
	 */
	private ConfigModel model = ConfigurationController.getInstance().getConfiguration();
	private Protocol selectProtocol;
	private boolean isRun = true ;
	private int index = 0;
	private boolean isFirmwareLoadMode = false ;
	/**
	 * Filled by send and syncSend, drained one model at a time by run.
	 */
	private MyQueue<ModbusModel> reviceQueue = new MyQueue<ModbusModel>() ;
	/**
	 * Filled by postSpecialRevice and drained by SpecicialReceiveTask, which is given this queue
	 * in the constructor.
	 */
	private MyQueue<ModbusModel> specialReviceQueue = new MyQueue<ModbusModel>() ;
	//重发异常次数,超过十次重新连接
	private int reSendError = 0 ;
	/**
	 * Required by createProtocol, which calls it without a null check.
	 */
	private ProtocolFactory protocolFactory;
	/**
	 * Optional: when null, createComModbusProtocol builds a ComModbusProtocol itself.
	 */
	private ProtocolFactory modbusFactory;
	/**
	 * Required by init and reConnect, which ask it for a new driver.
	 */
	private DriverFactory driverFactory;
	private boolean stayInBoot = false;

	/**
	 * Separate monitors: getIndex locks INDEX_LOCK, and synchronous-mode writes in send lock
	 * sendLock, which does not exclude syncSend because syncSend locks the controller instance.
	 */
	private static final String INDEX_LOCK = "INDEX_LOCK";
	private static final String sendLock = "sendLock";
	
	static{
		System.out.println("ModbusDriverController core load...");
	}
	
	/**
	 * Registers ExportServiceController first so it receives every event fired afterwards; the
	 * local model shadows the field and supplies the command task's send speed.
	 */
	public ModbusDeviceController() {
		
		MyThreadPool.getInstance().addTask(this);

		addModbusListener(ExportServiceController.getInstance());
		ConfigModel model = ConfigurationController.getInstance().getConfiguration();
		cycleNode = new ArrayList<CommandProperties>();
		cycleTask = new CycleSendTask(cycleNode,queue);
		timeTask = new TimeSendTask( queue );
		cmdTask = new ModbusCmdTask(queue,model.getSendSpeed());
		specicialReceiveTask = new SpecicialReceiveTask(specialReviceQueue,this);
		MyThreadPool.getInstance().addTask(cycleTask);
		MyThreadPool.getInstance().addTask(timeTask);
		MyThreadPool.getInstance().addTask(cmdTask);
		MyThreadPool.getInstance().addTask(specicialReceiveTask);
		
		//用于让设备处于启动模式中，而不会被启动
        stayTask = new StayInBootTask();
        MyThreadPool.getInstance().addTask(stayTask);
	}
	
	public ProtocolFactory getModbusFactory() {
		return modbusFactory;
	}

	public void setModbusFactory(ProtocolFactory modbusFactory) {
		this.modbusFactory = modbusFactory;
	}

	/**
	 * Resets per-connection state before a connect: the error counter, the send and special
	 * queues, and index, so getIndex restarts at 0. It then fetches a fresh driver and wires it to
	 * the current protocol and back to this controller. reviceQueue is not cleared here, and a
	 * null driverFactory throws NullPointerException, which connect rewraps.
	 */
	public void init() {
		reSendError = 0 ;
		queue.clear();
		specialReviceQueue.clear();
		isRun = true ;
		index = 0;
		driver = driverFactory.getDriver();
		if(driver != null){
			driver.setProtocol(protocol);
			driver.setController(this);
		}
	}
	
	/**
	 * Resumes all four tasks; neither connect nor protocolChange restarts them, so this call is
	 * needed after either.
	 */
	public void startCycleSend(){
		if(cycleTask!= null){
			cycleTask.setRun(true);
		}
		
		if(timeTask!= null){
			timeTask.setRun(true);
		}
		
		if(cmdTask!= null){
			cmdTask.setRun(true);
		}
		
		if(specicialReceiveTask!= null){
			specicialReceiveTask.setRun(true);
		}
	}
	
	/**
	 * A taskType that matches none of the four Const values does nothing.
	 */
	public void startCycleSend(int taskType){
		if(taskType == Const.TYPE_CMD_TASK ){
			if(cmdTask!= null){
				cmdTask.setRun(true);
			}
		}else if(taskType == Const.TYPE_TIME_TASK){
			if(timeTask!= null){
				timeTask.setRun(true);
			}
		}else if(taskType == Const.TYPE_CYCLE_TASK ){
			if(cycleTask!= null){
				cycleTask.setRun(true);
			}
		}else if(taskType == Const.TYPE_REVEIVE_TASK ){
			if(specicialReceiveTask!= null){
				specicialReceiveTask.setRun(true);
			}
		}
	}
	
	/**
	 * Stops every task and empties the send and special-receive queues, so commands queued before
	 * the stop are dropped rather than sent when the tasks resume; reviceQueue is left as it is.
	 */
	public  void stopCycleSend(){
		if(cycleTask!= null){
			cycleTask.stop();
		}
		if(timeTask!= null){
			timeTask.stop();
		}
		if(cmdTask!= null){
			cmdTask.stop();
		}
		if(specicialReceiveTask!= null){
			specicialReceiveTask.stop();
		}
		if(queue!= null){
			queue.clear();
		}
		if(specialReviceQueue!= null){
			specialReviceQueue.clear();
		}
	}
	
	/**
	 * 协议改变通知
	 * @param selectProtocol 选择的协议
	 * @param upgradeMode 切换模式，即远程升级模式
	 */
	public void protocolChange(Protocol selectProtocol ,boolean upgradeMode ){
		if(selectProtocol == null){
			return ;
		}
		// Only the concrete class is compared, so switching to another instance of the same
		// protocol class, even one with a different slave or timeout, is a no-op.
		if(this.protocol != null && this.protocol.getClass() == selectProtocol.getClass() ){
			return ;
		}
		// In upgrade mode the export service is stopped here and is not restarted at the end of
		// this method.
		if(upgradeMode ){
			//远程升级到特定模式
			ExportServiceController.getInstance().setRun(false);
		}
		// Tasks stop and queued traffic is discarded before the swap, so nothing queued or
		// received under the old protocol is decoded by recevice with the new one; the tasks stay
		// stopped until startCycleSend.
		stopCycleSend();
		reviceQueue.clear();
		
		if(this.protocol != null ){
			System.out.println(protocol.getClass().getSimpleName() + " , " + selectProtocol.getClass().getSimpleName() );
			System.out.println("this.protocol.getClass() ==selectProtocol.getClass() : " + (this.protocol.getClass() == selectProtocol.getClass()) );
		}
		protocol = selectProtocol ;
		// The configuration and the current driver get the same instance, keeping a later init or
		// reConnect in step with the driver.
		ConfigurationController.getInstance().getConfiguration().setProtocol(protocol);
		if(driver != null){
			driver.setProtocol(protocol);
		}
		//切换modbus协议相关的通讯配置
			try {
				// Errors from template parsing, including an empty register list, are printed and
				// do not abort the switch.
				templateProtocolChange();
			} catch (Exception e) {
				e.printStackTrace();
			}
		if( ! upgradeMode) {
			ExportServiceController.getInstance().setRun(true);
		}
		System.out.println("\u5207\u6362\u534f\u8bae\u6210\u529f  , selectProtocol = "+selectProtocol.getClass().getSimpleName() + " , model = " + upgradeMode );
		
	}
	
	@Override
	public int getIndex() {
		// Post-increment under the lock: after init the first call returns 0, the next 1, and so
		// on, and no two callers get the same value.
		synchronized (INDEX_LOCK) {
			return index ++ ;
		}
	}
	
	
	
	/**
	 * 发送是否异常
	 * @param revice
	 * @return
	 */
	public boolean checkSendError(ModbusModel revice){
		
		// A reply without raw return data counts as a failed send, and any reply with data resets
		// the count. Trace: ten failures in a row leave reSendError at 10, which is not above the
		// limit; the eleventh makes it 11, so reConnect runs, resets the counter to 0, and true is
		// returned.
		if(revice.getSrcRetData() == null ){
			reSendError++;
		}else{
			reSendError = 0;
		}
		if(reSendError > 10){
			//连续重发异常超过十次，重新连接
			LogUtil.logInfo("\u91cd\u65b0\u8fde\u63a5,reconnect=======================================================.");
			reConnect();
			return true ;
		}else{
			return false ;
		}
	}
	
	@Override
	public void send(ModbusModel model, int reWriteTimes) {
		// Copies the caller's fields into a fresh SEND-direction model stamped with the current
		// time, keeping the caller's id; the caller's syncMode is read below but not copied.
		ModbusModel send = new ModbusModel() ;
		ModbusModel revice = null;
		send.setDirect(SEND);
		send.setTime(System.currentTimeMillis());
		send.setAddr(model.getAddr());
		send.setNum(model.getNum());
		send.setData(model.getData());
		send.setType(model.getType());
		send.setNode(model.getNode());
		send.setLoadingSection(model.getLoadingSection());
		send.setCmdType(model.getCmdType());
		send.setCRC(model.getCRC());
		send.setRowsCount(model.getRowsCount());
		send.setFinishMark(model.getFinishMark());
		send.setStartSubIndex(model.getStartSubIndex());
		send.setObject(model.getObject());
		send.setDeviceType(model.getDeviceType());
		send.setId(model.getId());
		send.setSendId(model.getSendId());
		send.setNextTime(model.getNextTime());
		
		try {
			// syncMode 1, as set by sendNoWait, uses the one-argument write under sendLock; any
			// other value uses write with reWriteTimes under this object's monitor, which also
			// serializes it with syncSend.
			if(model.getSyncMode() == 1){
				//表示使用同步发送模式，即发送器、驱动器同步处理接收
				synchronized (sendLock) {
					revice = driver.write(send);
				}
			}else{
				synchronized (this) {
					revice = driver.write(send , reWriteTimes);
				}
			}
			// A null reply ends the call with nothing queued.
			if(revice == null ){
				return ;
			}
			// Failure counting runs only when reconnect is enabled in the configuration; when
			// checkSendError has triggered a reconnect, the reply is dropped instead of queued.
			if(ConfigurationController.getInstance().getConfiguration().isReConnect()){
				if(this.checkSendError(revice)){
					return ;
				}
			}
		} catch (ModbusMointorException e) {
			// A driver write failure tears the connection down through disConnect and announces
			// DRIVER_CONNECT_ERROR; other codes are only printed. In both cases revice stays null,
			// so nothing is queued.
			if(e.getCode() ==  ExceptionConst.DRIVER_WRITE_EXCEPITON ){
				try {
					disConnect();
				} catch (ModbusMointorException e1) {
					e1.printStackTrace();
				}
				deviceChange(DRIVER_CONNECT_ERROR);
			}
			e.printStackTrace();
		}		
		if(revice != null){
			reviceQueue.add(revice,0);
		}
	}
	
	/**
	 * Same copy as send, but it locks this object, always uses write with reWriteTimes, and
	 * returns the reply as well as queueing it. The request and the reply each take a fresh
	 * getIndex value, so their ids differ.
	 */
	@Override
	public synchronized ModbusModel syncSend(ModbusModel model, int reWriteTimes) {
		ModbusModel send = new ModbusModel() ;
		send.setId(getIndex());
		send.setDirect(SEND);
		send.setTime(System.currentTimeMillis());
		send.setAddr(model.getAddr());
		send.setNum(model.getNum());
		send.setData(model.getData());
		send.setType(model.getType());
		send.setNode(model.getNode());
		send.setLoadingSection(model.getLoadingSection());
		send.setStartSubIndex(model.getStartSubIndex());
		send.setCmdType(model.getCmdType());
		send.setCRC(model.getCRC());
		send.setRowsCount(model.getRowsCount());
		send.setFinishMark(model.getFinishMark());
		send.setObject(model.getObject());
		send.setDeviceType(model.getDeviceType());
		send.setSendId(model.getSendId());
		send.setNextTime(model.getNextTime());
		ModbusModel revice = null;
		// A null driver raises NullPointerException, which the general catch prints, so the caller
		// gets null.
		try {
			revice = driver.write(send , reWriteTimes);
			if(revice == null ){
				return null;
			}
		} catch (ModbusMointorException e) {
			if(e.getCode() ==  ExceptionConst.DRIVER_WRITE_EXCEPITON ){
				try {
					disConnect();
				} catch (ModbusMointorException e1) {
					e1.printStackTrace();
				}
				deviceChange(DRIVER_CONNECT_ERROR);
			}
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
		if(revice != null){
			revice.setId(getIndex());
			reviceQueue.add(revice,0);
		}
		return revice;
	}
	
	/**
	 * Only REVICE-direction models are decoded, and only while a protocol is set. With a node
	 * attached, the protocol fills that node's rows; otherwise it searches all template rows and
	 * the node it returns is attached to the model. Every model then goes to onChange, decoded or
	 * not.
	 */
	private void recevice(ModbusModel model){
		
		if(protocol != null && model.getDirect() == REVICE){
			if(model.getNode() != null){
				protocol.freshReturnData( model, model.getNode().getAllRow());
			}else{
				DataNode node = protocol.freshReturnData( model, TemplateController.getInstance().getAllrows());
				model.setNode(node);
			}
		}
		onChange(model);

	}

	@Override
	public void addModbusListener(ModbusEventListener listener) {
		// Duplicates, judged by equals, are ignored, so a listener is not registered twice.
		if(!mylistener.contains(listener)){
			mylistener.add(listener);
		}
	}

	@Override
	public void removeModbusListener(ModbusEventListener listener) {
		mylistener.remove(listener);
	}
	
	@Override
	public void onChange(ModbusModel model) {
		// The event type is the model's direction, so fireEvent picks the listener callback from
		// that direction.
		ModbusEvent event = new ModbusEvent();
		event.setModel(model);
		event.setType(model.getDirect());
		fireEvent(event);
	}
	
	/**
	 * Builds an event with only a type and a timestamp and no model; exportDataChange builds the
	 * same shape.
	 */
	public void deviceChange(int type){
		ModbusEvent event = new ModbusEvent();
		event.setType(type);
		event.setTime(System.currentTimeMillis());
		fireEvent(event);
	}
	
	public void exportDataChange(int type){
		ModbusEvent event = new ModbusEvent();
		event.setType(type);
		event.setTime(System.currentTimeMillis());
		fireEvent(event);
	}

	public static ModbusDeviceController getInstance(){
		return instance;
	}
	
	/**
	 * Dispatches to each listener in registration order, skipping null entries. REVICE goes to
	 * postRevice and SEND to postSend; DRIVER_CONNECT, DRIVER_DISCONNECT, EXPORTDATA_START,
	 * EXPORTDATA_STOP and DEVICE_SCAN_FINISH go to deviceChange; any type not matched above goes
	 * to onChange.
	 */
	@Override
	public void fireEvent(ModbusEvent event) {
		ModbusEventListener listener = null;
		int type = event.getType();
		for(int i=0;i<mylistener.size();i++){
			listener = mylistener.get(i);
			if(listener != null){
				if(type == REVICE){
					listener.postRevice(event);
				}else if(type == SEND ){
					listener.postSend(event);
				}else if(type == DRIVER_CONNECT ){
					listener.deviceChange(event);
				}else if(type == DRIVER_DISCONNECT ){
					listener.deviceChange(event);
				}else if(type == EXPORTDATA_START || type == EXPORTDATA_STOP ){
					listener.deviceChange(event);
				}else if(type == DEVICE_SCAN_FINISH  ){
					listener.deviceChange(event);
				}else{
					listener.onChange(event);
				}
			}
		}
	}
	
	/**
	 * Wraps an unsolicited frame as a SPECIAL_AUTO_UPLOAD model whose data and raw return data are
	 * the same array, marks it DEVICE_REVICE, and queues it for the special-receive task instead
	 * of reviceQueue.
	 */
	@Override
	public void postSpecialRevice(int id, byte[] datas) {
		ModbusModel model = new ModbusModel() ;
		model.setType(ModbusModel.SPECIAL_AUTO_UPLOAD);
		model.setId(id);
		model.setData(datas);
		model.setSrcRetData(datas);
		model.setTime(System.currentTimeMillis());
		model.setDirect(DEVICE_REVICE);
		specialReviceQueue.add(model ,0 );
	}

	public DriverConfig getConfig() {
		return config;
	}

	public void setConfig(DriverConfig config) {
		this.config = config;
	}
	public MyQueue<ModbusModel> getQueue() {
		return queue;
	}

	public void setQueue(MyQueue<ModbusModel> queue) {
		this.queue = queue;
	}

	public List<CommandProperties> getCycleNode() {
		return cycleNode;
	}

	public void setCycleNode(List<CommandProperties> cycleNode) {
		this.cycleNode = cycleNode;
	}

	public boolean isFirmwareLoadMode() {
		return isFirmwareLoadMode;
	}

	public void setFirmwareLoadMode(boolean isFirmwareLoadMode) {
		this.isFirmwareLoadMode = isFirmwareLoadMode;
	}
	
	/**
	 * Builds the protocol for the update slave: from modbusFactory when it is set, otherwise as a
	 * ComModbusProtocol with built-in slave and timeout. In both cases the slave is then replaced
	 * by addExcursionSlave, applied to the configured update slave and battery group.
	 */
	public Protocol createComModbusProtocol() {
		Protocol protocol = null ;
		
		if(modbusFactory != null){
			protocol = modbusFactory.getProtocol();
		}else {
			protocol = new ComModbusProtocol();
			protocol.setSlave(110);
			protocol.setTimeOut(2000);
		}
		protocol.setSlave(protocol.addExcursionSlave(model.getUpdateSlave(), model.getBatteryGroup()));
		
		return protocol ;
	}
	
	/**
	 * Needs protocolFactory. The slave comes from addExcursionSlave, applied to the configured
	 * slave and battery group.
	 */
	@Override
	public Protocol createProtocol() {
		Protocol protocol = null ;
		protocol = protocolFactory.getProtocol();
		
		protocol.setSlave(protocol.addExcursionSlave(model.getSlave() ,model.getBatteryGroup()));

		//超时时间从全局配置获取，单位为秒，最小1秒
		int timeout = ConfigurationController.getInstance().getConfiguration().getTimeout();
		System.out.println("timeout = " + timeout);
		// The configured value is in seconds, so it is clamped and converted to milliseconds: 3
		// gives 3000, and 0 or -5 become 1 and give 1000.
		if(timeout <= 0 ){
			timeout = 1 ;
		}
		timeout = timeout * 1000 ; 
		protocol.setTimeOut(timeout);
		
		return protocol ;
	}
	
	/**
	 * Resets the error count first, so a failed reconnect starts counting from zero. Unlike
	 * connect, init is not called, so the queues and index are kept. Failure, whether from a
	 * thrown ModbusMointorException, a null new driver or a false connect, fires DRIVER_DISCONNECT
	 * and then DRIVER_CONNECT_ERROR; success fires no event.
	 */
	@Override
	public boolean reConnect() {
		boolean connectResult = false ;
		reSendError = 0 ;
		try {
			if(driver != null ){
				driver.disConnect();
				driver = null ;
			}
			// A write that fails on the closed driver may disconnect (and clear driver) meanwhile.
			Driver newDriver = driverFactory.getDriver();
			driver = newDriver;
			
			if(newDriver != null){
				newDriver.setProtocol(protocol);
				newDriver.setController(this);
				connectResult = newDriver.connect();
			}else
				connectResult = false;
			
		} catch (ModbusMointorException e) {
			e.printStackTrace();
		}finally{
			if( ! connectResult ) {
				deviceChange(DRIVER_DISCONNECT);
				deviceChange(DRIVER_CONNECT_ERROR);
			}
		}
		return connectResult ;
	}

	/**
	 * init runs first and resets queues and index. A false connect or a null driver throws
	 * CONFIG_PORT_EXCEPTION; any other exception, such as one from a null driverFactory, is
	 * rewrapped with the same code. Success fires DRIVER_CONNECT, and the tasks are not restarted
	 * here.
	 */
	@Override
	public void connect() throws ModbusMointorException {
		boolean connectResult = false ;
		try {
			this.init();
			if(driver != null)
				connectResult = driver.connect();
			else
				connectResult = false;
			
			if(!connectResult){
				LogUtil.logInfo("\u8fde\u63a5\u5931\u8d25");
				throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, "\u8bbe\u5907\u914d\u7f6e\u53c2\u6570\u5f02\u5e38\uff0c\u8bf7\u5148\u914d\u7f6e\u8bbe\u5907\u53c2\u6570");
			}else{
				deviceChange(DRIVER_CONNECT);
			}
		} catch (ModbusMointorException mException){
			LogUtil.logInfo("\u53d1\u751f\u5f02\u5e38,\u8fde\u63a5\u5931\u8d25");
			mException.printStackTrace();
			throw mException ;
		} catch(Exception e){
			LogUtil.logInfo("\u53d1\u751f\u5f02\u5e38,\u8fde\u63a5\u5931\u8d25");
			e.printStackTrace();
			throw new ModbusMointorException(ExceptionConst.CONFIG_PORT_EXCEPTION, "\u8bbe\u5907\u914d\u7f6e\u53c2\u6570\u5f02\u5e38\uff0c\u8bf7\u5148\u914d\u7f6e\u8bbe\u5907\u53c2\u6570");
		}
	}

	/**
	 * Stops the tasks, closes and drops the driver, and clears protocol, so queue-based writes
	 * fail their connection check and the next protocolChange accepts any protocol. It then
	 * unschedules the first register, clears the export and read flags of every group, and clears
	 * template data. An error skips the remaining steps but is logged, and DRIVER_DISCONNECT is
	 * fired either way.
	 */
	@Override
	public void disConnect() throws ModbusMointorException {
		try {
			if(cmdTask != null ){
				cmdTask.stop();
			}
			if(cycleTask != null ){
				cycleTask.stop();
			}
			if(timeTask != null ){
				timeTask.stop();
			}
			if(specicialReceiveTask != null ){
				specicialReceiveTask.stop();
			}
			if(driver != null ){
				driver.disConnect();
				driver = null ;
			}
			protocol = null ;
			try {
				stopRead(TemplateController.getInstance().getRegisters().get(0));
			} catch (Exception e) {
				e.printStackTrace();
			}
			resetAllNodeExportAndRead();
			TemplateController.getInstance().clearData();
		} catch (ModbusMointorException e){
			e.printStackTrace();
			LogUtil.logError(e);
		} catch (Exception e){
			LogUtil.logError(e);
		} catch (Error error){
			error.printStackTrace();
			LogUtil.logInfo(error.getMessage() + " : " + error.getCause());
		}
		deviceChange(DRIVER_DISCONNECT);
	}
	
	/**
	 * 启动读取数据，通讯成功后，在获取对应命令数据
	 * @param node 循环读取的寄存器
	 * @throws ModbusMointorException
	 */
	public void startRead(DataNode node) throws ModbusMointorException{
		
		// No driver, or a driver that is not connected, throws CONNECT_ISNOTREADY_EXCEPTION before
		// any queue change; the write and refresh methods below apply the same check.
		if(driver == null || !driver.isConnect() ){
			throw new ModbusMointorException(ExceptionConst.CONNECT_ISNOTREADY_EXCEPTION, "\u8bbe\u5907\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u5148\u8fde\u63a5\u8bbe\u5907");
		}
		
		// There is no duplicate check: starting the same node twice adds two entries, and stopRead
		// removes only one of them.
		if(node != null )
			cycleNode.add(node.getCommandProperties());
	}
	
	/**
	 * Removes the first entry whose CommandProperties node equals the given node, and breaks right
	 * after the removal so the shifted indices do not matter. A null or unmatched node leaves the
	 * list unchanged.
	 */
	public void stopRead(DataNode node) throws ModbusMointorException{
		
		for(int i = 0 ; i< cycleNode.size() ;i++){
			CommandProperties c = cycleNode.get(i);
			if(c.getNode() != null && c.getNode().equals(node)){
				cycleNode.remove(i);
				break ;
			}
		}
	}
	
	/**
	 * 开始导出数据
	 * @param node 导出节点
	 * @throws ModbusMointorException
	 */
	public void startExport(DataNode node) throws ModbusMointorException{
		
		// A blank export path throws CONFIG_EXPROT_EXCEPTION before the node is added.
		if(StringUtils.isBlank(ConfigurationController.getInstance().getConfiguration().getExportPath())){
			throw new ModbusMointorException(ExceptionConst.CONFIG_EXPROT_EXCEPTION, "\u5bfc\u51fa\u914d\u7f6e\u5f02\u5e38\uff0c\u8bf7\u5148\u914d\u7f6e\u5bfc\u51fa\u4fe1\u606f");
		}
		ExportServiceController.getInstance().addExportNode(node);
		exportDataChange(EXPORTDATA_START);
	}
	
	public void stopExport(DataNode node) throws ModbusMointorException{
		ExportServiceController.getInstance().removeExportNode(node);
		// STOP is announced only when the export service reports that no export remains.
		if(!ExportServiceController.getInstance().isExport()){
			exportDataChange(EXPORTDATA_STOP);
		}
	}
	
	public void stopExport() throws ModbusMointorException{
		ExportServiceController.getInstance().removeAll();
		if(!ExportServiceController.getInstance().isExport()){
			exportDataChange(EXPORTDATA_STOP);
		}
	}
	
	/**
	 * getGroups must return a non-null list; each group's subtree is reset.
	 */
	public void resetAllNodeExportAndRead(){
		List<DataNode> nodes = TemplateController.getInstance().getGroups();
		for(int i = 0 ; i< nodes.size() ; i++){
			resetNodeExportAndRead(nodes.get(i));
		}
	}
	
	/**
	 * 递归停止节点读写
	 * @param node
	 */
	public void resetNodeExportAndRead(DataNode node){
		if(node == null ){
			return ;
		}
		// Nodes without command properties are still removed from export, and their children are
		// still visited depth-first.
		if(node.getCommandProperties() != null)		{
			node.getCommandProperties().setExport(false);
			node.getCommandProperties().setRead(false);
		}
		ExportServiceController.getInstance().removeExportNode(node);
		List<DataNode> sub = node.getSub();
		if(sub != null && sub.size() > 0 ){
			for(int s = 0;  s < sub.size(); s++){
				resetNodeExportAndRead(sub.get(s));
			}
		}
	}
	
	public void templateProtocolChange(){
		// Clears pending sends and the cycle list, because their commands were built for the
		// previous protocol.
		queue.clear();
		specialReviceQueue.clear();
		cycleNode.clear();
		List<DataNode> list = null ;
		if(protocol != null ){
			// The current protocol parses each template set. The record and correction sheets are
			// wrapped in one-element lists because parseCommend takes a list, and they are skipped
			// when absent. With no protocol, parsing is skipped but the register read below is
			// still attempted.
			protocol.parseCommend(TemplateController.getInstance().getTemplates());
			protocol.parseCommend(TemplateController.getInstance().getRegisters());
			protocol.parseCommend(TemplateController.getInstance().getOtherParamConfig());
			protocol.parseCommend(TemplateController.getInstance().getOtherRegisters());
			if(TemplateController.getInstance().getRecordSheet() != null ){
				list = new ArrayList<DataNode>();
				list.add(TemplateController.getInstance().getRecordSheet());
				protocol.parseCommend(list);
			}
			if(TemplateController.getInstance().getCorrectionSheet() != null ){
				list = new ArrayList<DataNode>();
				list.add(TemplateController.getInstance().getCorrectionSheet());
				protocol.parseCommend(list);
			}
			// The first register's command gets a cycle time of 10 before it is scheduled below.
			TemplateController.getInstance().getRegisters().get(0).getCommandProperties().setCycleTime(10);
		}
		try {
			DataNode register = null;
			// An empty register list throws IndexOutOfBoundsException here, which this method does
			// not catch and which protocolChange prints.
			register = TemplateController.getInstance().getRegisters().get(0);
			this.startRead(register);
		} catch (ModbusMointorException e) {
			// 未连接时不启动寄存器读取
		}
	}
	
	/**
	 * 启动寄存器读取，主要作用为上一次使用的寄存器设置仍然有效
	 */
	public void startReadRegister(){
		// Unlike templateProtocolChange, every failure here is printed, including an empty
		// register list or no connection.
		try {
			DataNode register = null;
			register = TemplateController.getInstance().getRegisters().get(0);
			this.startRead(register);
		} catch (ModbusMointorException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 刷新数据
	 * @param node 读取的节点
	 * @throws ModbusMointorException
	 */
	public void refreshData(DataNode node) throws ModbusMointorException{
		
		if(driver == null || !driver.isConnect() ){
			throw new ModbusMointorException(ExceptionConst.CONNECT_ISNOTREADY_EXCEPTION, "\u8bbe\u5907\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u5148\u8fde\u63a5\u8bbe\u5907");
		}
		
		// One-off read: the node's commands are queued once, and a node without commands adds
		// nothing.
		if(node != null && node.getModbusCmds() != null )
			queue.addAll(node.getModbusCmds(),1);
	}
	
	public void refreshButtonData(List<DataNode> nodes, int id) throws ModbusMointorException{
		String Command = "";
		if(driver == null || !driver.isConnect() ){
			throw new ModbusMointorException(ExceptionConst.CONNECT_ISNOTREADY_EXCEPTION, "\u8bbe\u5907\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u5148\u8fde\u63a5\u8bbe\u5907");
		}
		
		// A null list does nothing, while an out-of-range id throws IndexOutOfBoundsException.
		if(nodes != null){
			List <ModbusModel >modbusModelsList= new ArrayList<ModbusModel>();
			// The loop runs once per sub-node. The k-th button's own index field selects which
			// button's command is sent, so the button list must have at least as many entries as
			// there are sub-nodes, and every index must be in range.
			for(int k = 0; k < nodes.get(id).getSub().size(); k++){
				int buttonIndex = Integer.valueOf(nodes.get(id).getAllRowButton().get(k).getIndex());
				Command = nodes.get(id).getAllRowButton().get(buttonIndex).getCommand();
				// Space-separated hex tokens become bytes, and the cast keeps the low 8 bits: "01
				// 03 0A" gives 1, 3, 10; both "FF" and "1FF" give -1. A non-hex token or a double
				// space throws NumberFormatException, which escapes before anything is queued.
				String [] s = Command.split(" ");
				byte[] ByteData = new byte[s.length];
				for (int i = 0; i < s.length; i++) {
					int temp = Integer.valueOf(s[i],16);
					ByteData[i] = (byte) temp;
				}
				ModbusModel model = new ModbusModel();
				model.setNode(nodes.get(id));
				model.setData(ByteData);
				model.setType(ModbusModel.BUTTONSEND);
				modbusModelsList.add(model);
			}
			queue.addAll(modbusModelsList,1);
		}
	}

	//打开调试窗口，下发透传调试指令
	public byte[] refreshInputDebugData(String str) throws ModbusMointorException{
		// There is no connection check here. The text is parsed like a button command, queued as a
		// single DEBUGSEND model, and the bytes are returned: "01 03" gives 1, 3, while an empty
		// string splits into one empty token and throws NumberFormatException.
		List <ModbusModel >modbusModelsList= new ArrayList<ModbusModel>();
		String [] s = str.split(" ");
		byte[] ByteData = new byte[s.length];
		for (int i = 0; i < s.length; i++) {
			int temp = Integer.valueOf(s[i],16);
			ByteData[i] = (byte) temp;
		}
		ModbusModel model = new ModbusModel();
		model.setData(ByteData);
		model.setType(ModbusModel.DEBUGSEND);
		modbusModelsList.add(model);
		queue.addAll(modbusModelsList,1);
		return ByteData;
	}



	/**
	 * 写数据
	 * @param model 写入数据模型
	 * @throws ModbusMointorException
	 */
	public void writeData(ModbusModel model) throws ModbusMointorException{
		
		if(driver == null || !driver.isConnect() ){
			throw new ModbusMointorException(ExceptionConst.CONNECT_ISNOTREADY_EXCEPTION, "\u8bbe\u5907\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u5148\u8fde\u63a5\u8bbe\u5907");
		}
		
		// A null model, or one with address 0 or below, is dropped without an error.
		if(model != null && model.getAddr() > 0 )
			queue.add(model,1);
	}
	
	/**
	 * 写入数据，直接执行。  注意：需要确认是否具备条件后才可以执行，否则容易提前。
	 * @param model
	 * @throws ModbusMointorException
	 */
	public ModbusModel syncWriteData(ModbusModel model, int reWriteTimes) throws ModbusMointorException{
		// Bypasses the send queue and blocks in syncSend. It returns null when the model is null,
		// the address is 0 or below, or no reply arrives.
		ModbusModel modbusModel = null ;
		if(driver == null || !driver.isConnect() ){
			throw new ModbusMointorException(ExceptionConst.CONNECT_ISNOTREADY_EXCEPTION, "\u8bbe\u5907\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u5148\u8fde\u63a5\u8bbe\u5907");
		}
		if(model != null && model.getAddr() > 0 ) {
			modbusModel = syncSend(model , reWriteTimes);
		}
		return modbusModel;
	}
	
	/**
	 * 写入数据，直接执行。  注意：需要确认是否具备条件后才可以执行，否则容易提前。
	 * @param model
	 * @throws ModbusMointorException
	 */
	public ModbusModel syncWriteData(ModbusModel model) throws ModbusMointorException{
		// Uses a reWriteTimes of 1.
		return syncWriteData(model , 1 );
	}
	
	/**
	 * 写数据
	 * @param models 写入数据模型
	 * @throws ModbusMointorException
	 */
	public void writeData(List<ModbusModel> models) throws ModbusMointorException{
		
		if(driver == null || !driver.isConnect() ){
			throw new ModbusMointorException(ExceptionConst.CONNECT_ISNOTREADY_EXCEPTION, "\u8bbe\u5907\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u5148\u8fde\u63a5\u8bbe\u5907");
		}
		
		if(models != null && models.size() > 0 ){
			for(ModbusModel model :models){
				if(model != null && model.getAddr() > 0 ){
					// Each accepted model is retyped WRITE in place, which changes the caller's
					// object.
					model.setType(ModbusModel.WRITE);
					queue.add(model,1);
				}
			}
		}
	}
	
	/**
	 * 写入节点数据
	 * @param node 要写入的节点
	 * @param start
	 * @param rows
	 * @param delaytime 等待时间
	 * @throws ModbusMointorException
	 */
	public void writeDataNode(DataNode node , int start , int rows , int delaytime) throws ModbusMointorException{
		
		if(driver == null || !driver.isConnect()){
			throw new ModbusMointorException(ExceptionConst.CONNECT_ISNOTREADY_EXCEPTION, "\u8bbe\u5907\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u5148\u8fde\u63a5\u8bbe\u5907");
		}
		
		// The protocol builds the models for the given row range and delay; with no protocol,
		// nothing is queued and no error is raised.
		if(node != null && protocol != null ){
			List<ModbusModel> list = protocol.getNodeWriteData(node, start , rows ,delaytime );
			queue.addAll(list , 1);
		}
		
	}
	
	/**
	 * 写入节点数据
	 * @param node 要写入的节点
	 * @param delaytime 等待时间
	 * @throws ModbusMointorException
	 */
	public void writeDataNode(DataNode node , int delaytime) throws ModbusMointorException{
		
		if(driver == null || !driver.isConnect()){
			throw new ModbusMointorException(ExceptionConst.CONNECT_ISNOTREADY_EXCEPTION, "\u8bbe\u5907\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u5148\u8fde\u63a5\u8bbe\u5907");
		}
		
		if(node != null && protocol != null ){
			List<ModbusModel> list = protocol.getNodeWriteData(node,delaytime);
			queue.addAll(list , 1);
		}
	}
	
	
	/**
	 * Both counters read 0 while there is no driver, for example before connect or after
	 * disConnect.
	 */
	public int getTxCount(){
		
		if(driver != null ){
			return driver.getTxCount();
		}
		return 0;
	}
	
	public int getRxCount(){
		if(driver != null ){
			return driver.getRxCount();
		}
		return 0;
	}
	
	/**
	 * Consumer loop on the controller's pool thread: each model taken from reviceQueue goes
	 * through recevice, and a null from get is skipped.
	 */
	@Override
	public void run() {
		while(isRun){
			ModbusModel model = reviceQueue.get();
			if(model != null ){
				recevice(model);
			}
		}
	}

	/**
	 * Overwrites the caller's model direction before firing, so the event type becomes
	 * DEVICE_SEND; postRevice does the same with DEVICE_REVICE.
	 */
	@Override
	public void preSend(ModbusModel model) {
		model.setDirect(DEVICE_SEND);
		onChange(model);
	}

	@Override
	public void postRevice(ModbusModel model) {
		model.setDirect(DEVICE_REVICE);
		onChange(model);
	}

	public Protocol getSelectProtocol() {
		return selectProtocol;
	}

	public void setSelectProtocol(Protocol selectProtocol) {
		this.selectProtocol = selectProtocol;
	}

	
	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public ProtocolFactory getProtocolFactory() {
		return protocolFactory;
	}

	public void setProtocolFactory(ProtocolFactory protocolFactory) {
		this.protocolFactory = protocolFactory;
	}

	public DriverFactory getDriverFactory() {
		return driverFactory;
	}

	public void setDriverFactory(DriverFactory driverFactory) {
		this.driverFactory = driverFactory;
	}
	
	@Override
	public boolean isConnect(){
		
		if(driver != null && driver.isConnect()){
			return true ;
		}
		return false;
	}
	
	public boolean isExprot(){
		return ExportServiceController.getInstance().isExport();
	}

	@Override
	public MyQueue<ModbusModel> getReviceQueue() {
		return reviceQueue;
	}
	
	/**
	 * The breathing and timing switches live on the time task, and the getters report false when
	 * it is absent.
	 */
	public void setBreathing(boolean run){
		if(this.timeTask!= null){
			this.timeTask.setBreathing(run);
		}
	}
	
	public void setTiming(boolean run){
		if(this.timeTask!= null){
			this.timeTask.setTiming(run);
		}
	}
	
	public boolean isTiming(){
		if(this.timeTask!= null){
			return this.timeTask.isTiming();
		}
		return false;
	}
	
	public boolean isBreathing(){
		if(this.timeTask!= null){
			return this.timeTask.isBreathing();
		}
		return false;
	}

	/**
	 * The flag is only stored here; it is not passed to stayTask in this class.
	 */
	public boolean isStayInBoot() {
		return stayInBoot;
	}

	public void setStayInBoot(boolean stayInBoot) {
		this.stayInBoot = stayInBoot;
	}

	/**
	 * Without a driver this returns at once. Otherwise it sets syncMode 1 on the caller's model,
	 * so send uses the one-argument write under sendLock and reWriteTimes is 0.
	 */
	@Override
	public void sendNoWait(ModbusModel model) {
		if(driver == null ){
			return ;
		}
		model.setSyncMode(1);
		send(model, 0);
	}
	
}
