/*
 * A singleton that forwards export calls and Modbus events to one ExportService, an
 * ExportServiceImpl2 by default. Its run method runs the held runnable, which starts out as that
 * same service object cast to Runnable. The service must therefore implement Runnable, or the
 * class fails to initialize with a ClassCastException.
 */
package cn.com.teltavio.core.service.impl;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ModbusEvent;
import cn.com.teltavio.core.service.ExportService;
import cn.com.teltavio.core.service.ModbusEventListener;

public class ExportServiceController implements Runnable,ModbusEventListener{
	private static final ExportServiceController instance=new ExportServiceController();
	private ExportService exportService=new ExportServiceImpl2();
	private Runnable runnable=(Runnable)exportService;
	/**
	 * This flag is only stored and returned here; nothing in this class acts on it.
	 */
	private boolean promptMsg=false;
	private ExportServiceController(){}
	
	public boolean isPromptMsg() {
		return promptMsg;
	}

	public void setPromptMsg(boolean promptMsg) {
		this.promptMsg = promptMsg;
	}

	public Runnable getRunnable() {
		return runnable;
	}

	/**
	 * Replacing the runnable does not change which service gets events and node calls.
	 */
	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}

	public ExportService getExportService() {
		return exportService;
	}

	/**
	 * This does not update runnable, so setRunnable must also be called before run will drive the
	 * new service.
	 */
	public void setExportService(ExportService exportService) {
		this.exportService = exportService;
	}

	public static ExportServiceController getInstance(){
		return instance;
	}

	@Override
	public void run() {
		runnable.run();
	}

	@Override
	public void onChange(ModbusEvent event) {
		exportService.onChange(event);
	}

	@Override
	public void postRevice(ModbusEvent event) {
		exportService.postRevice(event);
	}

	public void addExportNode(DataNode node){
		exportService.addExportNode(node);
	}
	public void removeAll(){
		exportService.removeAll();
	}
	public void removeExportNode(DataNode node){
		exportService.removeExportNode(node);
	}
	@Override
	public void postSend(ModbusEvent event) {
		exportService.postSend(event);
	}
	public boolean isRun() {
		return exportService.isRun();
	}

	public void setRun(boolean isRun) {
		exportService.setRun(isRun);
	}
	@Override
	public void deviceChange(ModbusEvent event) {
		exportService.deviceChange(event);
	}

	public boolean isExport() {
		return exportService.isExport();
	}

	public void setExport(boolean isExport) {
		exportService.setExport(isExport);
	}
	
}
