/*
 * Collects the latest values of the children of registered parent nodes from receive events, and
 * turns them on a pool worker into timestamped rows written to Excel, one sheet per parent.
 * addExportNode registers a parent and queues the worker. postRevice fills the child value models
 * under the cacheLastData lock and wakes the worker. run calls saveData about every 500 ms or
 * sooner when woken; saveData builds a row only once every child of a parent holds values, and
 * writes to file once the pending rows pass the configured export times.
 */
package cn.com.teltavio.core.service.impl;

import cn.com.teltavio.core.model.ConfigModel;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ExportDataModel;
import cn.com.teltavio.core.model.ExportDnModel;
import cn.com.teltavio.core.model.ModbusEvent;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.ExportService;
import cn.com.teltavio.core.service.ModbusEventBus;
import cn.com.teltavio.core.util.ExcelUtils;
import cn.com.teltavio.core.util.MyThreadPool;
import cn.com.teltavio.core.util.StringUtils;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExportServiceImpl implements Runnable,ExportService {
	private NumberFormat format=NumberFormat.getInstance();
	/**
	 * This is the loop condition of run. It is set when a worker is queued and cleared by removing
	 * the last parent, by a disconnect or by a failed write.
	 */
	private boolean isRun=false;
	/**
	 * It is set when a parent is added and cleared when the last parent is removed or through
	 * setExport; the worker never reads it.
	 */
	private boolean isExport=false;
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd_HHmmss");
	private SimpleDateFormat sdftime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Used here only as the monitor notified on disconnect.
	 */
	private List<DataNode> queue=new ArrayList<>();
	private List<DataNode> srcRetNull=new ArrayList<>();
	/**
	 * Maps each registered parent node by name, so saveData can add the parent to the export model
	 * the first time it gets a row.
	 */
	private Map<String,DataNode> exportNode=new HashMap<>();
	/**
	 * The outer key is the parent name and the inner key is the child name, in the order children
	 * were added, which fixes the column order of both rows and headers.
	 */
	private Map<String,Map<String,ExportDnModel>> cacheLastData = new LinkedHashMap<>();//存数据中最后返回数据
	private static final int MAX_CACHE_ROWS=10;
	
	/**
	 * Holds the output file name, the pending rows for each parent and which sheets already have a
	 * header.
	 */
	private ExportDataModel model=new ExportDataModel();
	/**
	 * Returns true only when the map is non-empty and every child model exists and is not isNull.
	 * For example, children A and B where B is isNull give false, so the parent makes no row this
	 * round.
	 */
	public boolean checkIsExport(Map<String, ExportDnModel> map){
		boolean isExport=true;
		ExportDnModel dnModel=null;
		if (map != null && map.size() > 0) {
			for(String key:map.keySet()){
				dnModel=map.get(key);
				if(dnModel==null || dnModel.isNull()){
					isExport=false;
					break;
				}
			}
		}else{
			isExport=false;
		}
		System.out.println("check = "+isExport);
		return isExport;
	}
	@Override
	public void run() {
		// The cacheLastData lock is held while saving, and wait releases it so postRevice and the
		// add and remove calls can change the maps in between. Once isRun is cleared, the loop
		// ends after the current wait.
		while (isRun) {
			synchronized (cacheLastData) {
				try {
					saveData(cacheLastData,model);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					cacheLastData.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs with the cacheLastData lock held by run. For each ready parent it drains every child's
	 * values into one row that starts with this round's time, and adds that row to the parent's
	 * list in the model cache.
	 */
	public void saveData(Map<String, Map<String, ExportDnModel>> allData,ExportDataModel model) {
		Map<String, ExportDnModel> map = null;
		ExportDnModel dnModel = null;
		int rcount = 0;// 多少行
		long time = System.currentTimeMillis();
		for (String key : cacheLastData.keySet()) {
			map = cacheLastData.get(key);
			if(!checkIsExport(map)){
				continue;
			}
			// Each parent's row starts with the round's time and holds only its own children's values.
			List<String> retlist = new ArrayList<String>();
			retlist.add(sdftime.format(new Date(time)));
			for (String key2 : map.keySet()) {
				dnModel = map.get(key2);
				// Draining leaves each child isNull, so the parent is skipped on later rounds
				// until postRevice has refilled all of its children.
				while(!dnModel.isNull()){
					retlist.add(dnModel.remove(0));
				}
			}
			String[] ret = new String[retlist.size()];
			ret = retlist.toArray(new String[] {});
			// When a parent's list is first created, the parent node is also added to the model's
			// node list.
			List<String[]> list = model.getCache().get(key);
			if (list == null) {
				list = new ArrayList<String[]>();
				model.getCache().put(key, list);
				model.getNodes().add(exportNode.get(key));
			}
			for(int i=0;i<ret.length;i++){
				System.out.print(ret[i]+"   ");
			}
			System.out.println();
			list.add(ret);
			// This counts each ready parent's whole pending list, not just this round's row; two
			// parents with 3 and 4 waiting rows give 7.
			rcount += list.size();
		}
		// Because && binds tighter than ||, this reads as (rcount > 0 && rcount > exportTimes) ||
		// !isRun. With an export times of 5, six pending rows trigger a write, and a stopped loop
		// writes whatever is pending.
		if ((rcount > 0) && rcount > ConfigurationController.getInstance().getConfiguration().getExportTimes()|| !isRun) {
			try {
				saveFile(model);
			} catch (IOException e) {
				// A write that throws stops the worker loop and reports EXPORTDATA_FILE_ERROR
				// through ModbusDeviceController.
				isRun=false;
				ModbusDeviceController.getInstance().exportDataChange(ModbusEventBus.EXPORTDATA_FILE_ERROR);
			}
		}
	}
	
	/**
	 * A null file name starts a new file named from the configured export path and a timestamp.
	 * The header record is cleared so each sheet is checked again in that file.
	 */
	public void saveFile(ExportDataModel model) throws IOException{
		if(model.getFilename()==null){
			ConfigModel config=ConfigurationController.getInstance().getConfiguration();
			model.setFilename(config.getExportPath()+System.getProperty("file.separator")+getFileName());
			model.getHasHeader().clear();
		}
		String filename=model.getFilename();
		Set<String> keySet=cacheLastData.keySet();
		Map<String, String> hasHeader = model.getHasHeader();
		Map<String, List<String[]>> cache = model.getCache();
		for (String nodeName : keySet) {
			List<String[]> data=cache.get(nodeName);
			// A parent with no pending list is skipped; the parents after it are still written.
			if(data==null){
				continue;
			}
			if (hasHeader.get(nodeName)==null){//如果没有sheets,添加加头
				// A header is written only when ExcelUtils reports -1 for the sheet, and either
				// way the parent is marked so this file is not checked for it again.
				if(ExcelUtils.hasSheetByName(filename, nodeName)==-1){
					addNewSheet(cacheLastData.get(nodeName),filename, nodeName);
				}
				hasHeader.put(nodeName, nodeName);
			}
			int row=appendToSheet(nodeName,filename,data);
			// A write that ends at row 40000 or later clears the file name, so the next call
			// starts a new file while this batch stays in the current one.
			if(row>=40000){
				model.setFilename(null);
			}
			// On a negative result the rows are kept for the next call, unless more than 5000 are
			// waiting; in that case they are dropped.
			if(row<0){
				if(data.size()>5000){
					data.clear();
				}
				continue;
			}
			// Rows that were written are removed so they are not written twice.
			data.clear();
		}
	}
	public void addNewSheet(Map<String, ExportDnModel> map,String fileName,String sheetName){
		String[] header = getExcelHeader(map);
		ExcelUtils.writeHeader(fileName, sheetName, header);
	}
	public int appendToSheet(String name,String fileName,List<String[]> data) throws IOException{
		return ExcelUtils.writeData(fileName, name, data);
	}
	/**
	 * Returns the column titles in row order: "Time", then each child's headers in map order, as
	 * saveData also does. For example, children with headers [a,b] and [c] give Time,a,b,c.
	 */
	public String[] getExcelHeader(Map<String, ExportDnModel> map){
		String[] ret=null;
		ExportDnModel dnModel=null;
		List<String> retList=new ArrayList<String>();
		retList.add("Time");
		for(String key:map.keySet()){
			dnModel=map.get(key);
			retList.addAll(dnModel.getHeaders());
		}
		ret = new String[retList.size()];
		ret = retList.toArray(ret);
		System.out.println("get excel header");
		for(String str:ret){
			System.out.print(str);
		}
		System.out.println();
		return ret;
	}
	private String getFileName(){
		return "ExpotFile"+sdf.format(new Date())+".xls";
	}
	@Override
	public void onChange(ModbusEvent event) {
	}

	/**
	 * Only REVICE events that carry source data and a node are used. The node's rows replace its
	 * child entry only when its parent is registered, otherwise the event is dropped; a child not
	 * yet in the map is added, and the worker is woken to build a row.
	 */
	@Override
	public void postRevice(ModbusEvent event) {
		DataNode dn=null;
		DataNode parentDn=null;
		if(event.getType()==ModbusEventBus.REVICE){
			synchronized (cacheLastData) {
				if(event.getModel()!=null && event.getModel().getSrcRetData()!=null){
					dn=event.getModel().getNode();
					if(dn==null){
						return;
					}
					parentDn=dn.getParent();
					Map<String,ExportDnModel> map=null;
					if(parentDn!=null){
						map=cacheLastData.get(parentDn.getName());
					}
					if(map!=null){
						ExportDnModel dnModel=map.get(dn.getName());
						if(dnModel==null){
							dnModel=new ExportDnModel();
							map.put(dn.getName(),dnModel);
						}else{
							// Values not yet drained are discarded, so only the latest reading of
							// each child goes into a row.
							if(!dnModel.isNull()){
								dnModel.clear();
							}
						}
						dnModel.addAll(dn.getAllRow());
						cacheLastData.notifyAll();
					}
					
				}
			}
		}
	}

	@Override
	public void addExportNode(DataNode node) {
		Map<String,ExportDnModel> map=new LinkedHashMap<>();
		if (node != null) {
			if (node.getSub() != null && node.getSub().size() > 0) {
				System.out.println("add export ");
				for (DataNode dn : node.getSub()) {
					ExportDnModel exportDnModel=new ExportDnModel();
					map.put(dn.getName(), exportDnModel);
					System.out.println("dn.getname = "+dn.getName());
					for(TemplateModel t:dn.getAllRow()){
						if(!StringUtils.isBlank(t.getAddr())){
							exportDnModel.getHeaders().add(t.getVarName());
						}
					}
				}
				// The worker loop reads both maps under cacheLastData's lock.
				synchronized (cacheLastData) {
					cacheLastData.put(node.getName(), map);
					exportNode.put(node.getName(), node);
				}
			} else {
				return;
			}
			if (cacheLastData != null && cacheLastData.size() > 0) {
				isExport = true;
				// Clearing the file name makes the next saveFile start a new file, so every sheet,
				// the new one included, gets its header there.
				model.setFilename(null);
				if (!isRun) {
					// isRun is set before the task is queued, or run's loop would end at once.
					isRun=true;
					MyThreadPool.getInstance().addTask(this);
				}
			}
		}
	}

	@Override
	public void removeExportNode(DataNode node) {
		if(node!=null){
			synchronized (cacheLastData) {
				// The rows waiting for the node are written before it is forgotten: saveFile visits
				// only the registered parents.
				try {
					saveFile(model);
				} catch (IOException e) {
					ModbusDeviceController.getInstance().exportDataChange(ModbusEventBus.EXPORTDATA_FILE_ERROR);
				}
				exportNode.remove(node.getName());
				cacheLastData.remove(node.getName());
			}
		}
		// When the last parent is gone, the worker stops. The flag ends its loop, and notifyAll
		// wakes it from its wait so it exits without waiting out the 500 ms.
		if(cacheLastData!=null && cacheLastData.size()<=0){
			isExport=false;
			isRun=false;
			MyThreadPool.getInstance().removeTask(this);
			synchronized (cacheLastData) {
				cacheLastData.notifyAll();
			}
		}
	}

	@Override
	public void postSend(ModbusEvent event) {
	}

	@Override
	public void deviceChange(ModbusEvent event) {
		// On disconnect the flag ends the worker loop; on connect a new file is started and the
		// worker is queued again.
		if(event.getType()==ModbusEventBus.DRIVER_DISCONNECT){
			isRun=false;
			MyThreadPool.getInstance().removeTask(this);
			// The worker waits on cacheLastData, not on queue, so it sees the cleared flag when
			// its current wait of at most 500 ms ends.
			synchronized (queue) {
				queue.notifyAll();
			}
		}else if(event.getType()==ModbusEventBus.DRIVER_CONNECT){
			model.setFilename(null);
			// The loop ran out at the disconnect; the re-queued worker runs it again.
			isRun=true;
			MyThreadPool.getInstance().addTask(this);
		}
	}

	@Override
	public boolean isExport() {
		return isExport;
	}

	@Override
	public void setExport(boolean isExport) {
		this.isExport=isExport;
	}
	
	/**
	 * Fills child "0_0" of parent "0" for even j, or "0_1" for odd j, with 30 values starting at
	 * j, then wakes the worker. For example, j=4 gives model1-4 through model1-33. Both children
	 * must exist or this throws a NullPointerException.
	 */
	private void addData(int j) {
		synchronized (cacheLastData) {
			Map<String, ExportDnModel> map = cacheLastData.get("0");
			ExportDnModel model1 = map.get("0_0");
			ExportDnModel model2 = map.get("0_1");
			if (j % 2 == 0) {
				model1.clear();
				for(int i = j; i < j+30; i++){
					model1.add("model1-"+i);
				}
			}else{
				model2.clear();
				for(int i = j; i < j+30; i++){
					model2.add("model2-"+i);
				}
			}
			
			cacheLastData.notifyAll();
		}
	}
	
	/**
	 * Puts parent "0" with children "0_0" and "0_1" straight into cacheLastData. It then starts
	 * one thread on run, which loops only while isRun is set, and one that calls addData for j
	 * from 0 to 29 with 150 ms between calls.
	 */
	public static void main(String[] arge){
		final ExportServiceImpl service = new ExportServiceImpl();
		Map<String, ExportDnModel> map = new HashMap<>();
		map.put("0_0", new ExportDnModel());
		map.put("0_1", new ExportDnModel());
		service.cacheLastData.put("0", map);
		new Thread(service).start();
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				for(int i = 0; i < 30; i++){
					service.addData(i);
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	@Override
	public boolean isRun() {
		return isRun;
	}
	/**
	 * Setting this to false ends the worker loop after its current wait; setting it to true does
	 * not queue the worker.
	 */
	@Override
	public void setRun(boolean isRun) {
		this.isRun=isRun;
	}
	@Override
	public void removeAll() {
		
	}
	@Override
	public ExportDataModel getExportDataModel() {
		return model;
	}
	
}
