/*
 * Collects periodic snapshots of template values for each registered data node into per-sheet row
 * queues, and writes them out through a Persistent backend (CSVFile by default). The constructor
 * submits two loops to MyThreadPool: run() calls saveData at the configured export interval, and
 * the inner SaveFile loop flushes once the row counter exceeds MAX_CACHE_ROWS. Each flush first
 * retries earlier failed rows from the model's cache, then drains the new-row queues. Both loops
 * end as soon as isRun or isExport is false. addExportNode builds the title, sheet-name and
 * template maps that saveData and header writing read, and removeExportNode and removeAll flush
 * before clearing them.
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
import cn.com.teltavio.core.service.Persistent;
import cn.com.teltavio.core.util.DisplayUtil;
import cn.com.teltavio.core.util.MyLogger;
import cn.com.teltavio.core.util.MyThreadPool;
import cn.com.teltavio.core.util.StringUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public class ExportServiceImpl2 implements Runnable, ExportService {

	/**
	 * Set true by addExportNode once any sheet title exists, and false on driver disconnect or
	 * setRun(false); both worker loops need it true to keep going.
	 */
	private boolean isRun = false;

	/**
	 * Enabled through setExport, and cleared when the last sheet is removed or by removeAll;
	 * addExportNode ignores nodes while it is false.
	 */
	private boolean isExport = false;

	/**
	 * Used only for new export file names, to the second.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");

	/**
	 * Formats the first column of every row, with millisecond precision.
	 */
	private SimpleDateFormat sdftime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Keyed by node name; addExportNode uses it to reject a node already registered.
	 */
	private Map<String, DataNode> exportNode = new ConcurrentHashMap<>();

	private Persistent persistent;

	/**
	 * SaveFile flushes only when the pending count is strictly greater than this, so 51 rows
	 * trigger a write but 50 do not.
	 */
	private static final int MAX_CACHE_ROWS = 50;

	public Persistent getPersistent() {
		return persistent;
	}

	public void setPersistent(Persistent persistent) {
		this.persistent = persistent;
	}

	private ExportDataModel model = new ExportDataModel();
	/**
	 * Sheet name to header columns: "time", "Device Addr", then one variable name per template in
	 * that sheet.
	 */
	private Map<String, List<String>> titleMap = new ConcurrentHashMap<>();
	/**
	 * Node name to the sheets it created, so removeExportNode knows which titles to drop.
	 */
	private Map<String, List<String>> sheetNameMap = new ConcurrentHashMap<>();
	/**
	 * Node name to sendType to templates; the template order fixes the column order of both the
	 * header and the rows saveData builds.
	 */
	private Map<String, Map<String, List<TemplateModel>>> templatesMap = new ConcurrentHashMap<>();

	SaveFile saveFile;

	public ExportServiceImpl2() {
		persistent=new CSVFile();//set default persister
		
		MyThreadPool.getInstance().addTask(this);

		// The writer loop checks the pending count every 5 ms.
		saveFile = new SaveFile(5);
		MyThreadPool.getInstance().addTask(saveFile);
	}

	@Override
	public void run() {

		// Clamps the sampling interval to 20 ms through 3,000,000 ms, so a configured 10 becomes
		// 20 and 5,000,000 becomes 3,000,000.
		long reviceDataTime = ConfigurationController.getInstance().getConfiguration().getExportTimes();

		if (reviceDataTime < 20) {
			reviceDataTime = 20;
		} else if (reviceDataTime > 3000000) {
			reviceDataTime = 3000000;
		}

		// Back-dating lastTime by one interval makes the first snapshot happen on the first pass.
		long lastTime = System.currentTimeMillis() - reviceDataTime;
		while (isRun && isExport) {
			if (System.currentTimeMillis() - lastTime >= reviceDataTime) {
				try {
					lastTime = System.currentTimeMillis();
					saveData(model);
				} catch (Exception e) {
					e.printStackTrace();
					MyLogger.logger.log(Level.INFO, "saveData", e);
				}
			}
			// The 1 ms sleep keeps the polling loop from spinning a core between snapshots.
			delay(1);
		}
		delay(200);
	}

	private void delay(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each node and sendType group, builds one row: the shared timestamp, the node name, then
	 * one display value per template, or "" when a template or its retVal is null. The row is
	 * queued under nodeName_sendType, the same key addExportNode used for titleMap, so header and
	 * row columns line up. rcount sums the queue sizes after each add; with queues of 3 and 5 rows
	 * it becomes 8.
	 */
	public synchronized void saveData(ExportDataModel model) {
		int rcount = 0;
		List<String> retlist = null;
		long time = System.currentTimeMillis();
		Map<String, List<TemplateModel>> dataNodeMap = null;
		for (Map.Entry<String, Map<String, List<TemplateModel>>> nodeEntry : templatesMap.entrySet()) {
			if (nodeEntry == null) {
				continue;
			}
			dataNodeMap = nodeEntry.getValue();
			if (dataNodeMap != null && dataNodeMap.size() > 0) {
				for (Map.Entry<String, List<TemplateModel>> entry : dataNodeMap.entrySet()) {
					if (entry != null && entry.getValue() != null && entry.getValue().size() > 0) {
						try {
							retlist = new ArrayList<>();
							retlist.add(sdftime.format(new Date(time)));
							retlist.add(nodeEntry.getKey());
							for (TemplateModel t : entry.getValue()) {
								if (t == null || t.getRetVal() == null) {
									retlist.add("");
								} else {
									retlist.add(DisplayUtil.getDisplayValue(t));
								}
							}
							String[] ret = new String[retlist.size()];
							ret = retlist.toArray(new String[0]);

							String sheetName = nodeEntry.getKey() + "_" + entry.getKey();

							Queue<String[]> list = model.getCacheNew().get(sheetName);

							if (list == null) {
								list = new ConcurrentLinkedQueue<>();
								model.getCacheNew().put(sheetName, list);
							}
							list.add(ret);

							rcount += list.size();

						} catch (Exception e) {

							MyLogger.logger.log(Level.INFO, "collect Data", e);

						}
					}
				}
			}
		}

		// Overwritten rather than added to, so the count reflects the backlog seen in this pass.
		this.rcount.set(rcount);

	}

	private AtomicInteger rcount = new AtomicInteger(0);

	/**
	 * Writer loop that hands queued rows to the Persistent backend in batches.
	 */
	class SaveFile implements Runnable {
		long sleepTime;

		public SaveFile(long sleepTime) {
			System.out.println("SaveFile \u6784\u9020");
			this.sleepTime = sleepTime;
		}

		@Override
		public void run() {
			int count = 0;
			while (isRun && isExport) {
				count = rcount.get();
				if ((count > 0 && count > MAX_CACHE_ROWS) || !isRun || !isExport) {
					try {
						synchronized (model) {// 需要控制 saveData 方法
							// Cached rows from failed writes go out before newly queued rows,
							// keeping older data first in the file.
							saveTempCacheFile(model);
							saveFile(model);
						}

					} catch (IOException ioe) {
						delay(2);
						ModbusDeviceController.getInstance().exportDataChange(ModbusEventBus.EXPORTDATA_FILE_ERROR);
						MyLogger.logger.log(Level.INFO, "saveFile IOException", ioe);
					} catch (Exception e) {
						delay(2);
						MyLogger.logger.log(Level.INFO, "saveFile Exception", e);
					}
					// Reset even after a failed write; the next saveData pass recomputes it from
					// the queues.
					rcount.set(0);
				}

				delay(sleepTime);
			}
			delay(200);
		}

	}

	/**
	 * Export path plus the platform file separator, set whenever a new file name is chosen.
	 */
	private String directory = null;

	/**
	 * When no file name is set (after setExport or a driver connect), picks a new timestamped name
	 * and clears hasHeader so every sheet gets its header again. For each non-empty queue it makes
	 * sure the header exists, skipping the sheet and leaving its rows queued if the header cannot
	 * be written. It then polls at most 2000 rows and appends them; a negative result moves those
	 * rows into the model cache for saveTempCacheFile to retry.
	 */
	public void saveFile(ExportDataModel model) throws IOException {
		if (model.getFilename() == null) {// new file

			ConfigModel config = ConfigurationController.getInstance().getConfiguration();

			this.directory = config.getExportPath() + System.getProperty("file.separator");

			model.setFilename(getFileName());
			model.getHasHeader().clear();
		}

		String filename = model.getFilename();

		Set<Map.Entry<String, Queue<String[]>>> entrySet = model.getCacheNew().entrySet();

		Map<String, String> hasHeader = model.getHasHeader();

		for (Map.Entry<String, Queue<String[]>> entry : entrySet) {
			if (entry == null || entry.getValue() == null || StringUtils.isBlank(entry.getKey())) {
				continue;
			}

			if (entry.getValue().size() <= 0) {
				continue;
			}

			String sheetName = entry.getKey();

			if (hasHeader.get(sheetName) == null) {// write header
				// -1 means the backend has no such sheet, so only then is a header written; an
				// existing sheet is just marked as having one.
				if (persistent.hasSheetByName(directory, filename, sheetName) == -1) {
					boolean ret = addNewSheet(titleMap.get(sheetName), filename, sheetName);
					if (!ret) {
						continue;
					}
				}
				hasHeader.put(sheetName, sheetName);
			}

			Queue<String[]> queue = entry.getValue();

			List<String[]> data = polls(queue);
			if (data == null || data.size() <= 0) {// no data in queue
				continue;
			}

			// A negative value covers any backend exception, since appendToSheet turns exceptions
			// into -1.
			int row = appendToSheet(sheetName, filename, data);
			if (row < 0) {
				List<String[]> tempList = model.getCache().get(sheetName);

				if (tempList == null) {
					model.getCache().put(sheetName, data);
				} else {
					tempList.addAll(data);
				}

			}

		}
	}

	/**
	 * Retries rows whose earlier write failed, with the same lazy file naming and header handling
	 * as saveFile. On success the sheet's cached list is cleared. On failure the rows are kept
	 * until more than 5000 pile up, then they are dropped and an export file error is posted.
	 */
	public void saveTempCacheFile(ExportDataModel model) throws IOException {
		if (model.getFilename() == null) {// new file

			ConfigModel config = ConfigurationController.getInstance().getConfiguration();

			this.directory = config.getExportPath() + System.getProperty("file.separator");

			model.setFilename(getFileName());
			model.getHasHeader().clear();
		}

		String filename = model.getFilename();

		Set<Map.Entry<String, List<String[]>>> entrySet = model.getCache().entrySet();

		Map<String, String> hasHeader = model.getHasHeader();

		for (Map.Entry<String, List<String[]>> entry : entrySet) {
			if (entry == null || entry.getValue() == null || StringUtils.isBlank(entry.getKey())) {
				continue;

			}

			if (entry.getValue().size() <= 0) {
				continue;
			}

			List<String[]> data = entry.getValue();

			String sheetName = entry.getKey();

			if (hasHeader.get(sheetName) == null) {// write header
				if (persistent.hasSheetByName(directory, filename, sheetName) == -1) {
					boolean ret = addNewSheet(titleMap.get(sheetName), filename, sheetName);
					if (!ret) {
						continue;
					}
				}
				hasHeader.put(sheetName, sheetName);

			}

			int row = appendToSheet(sheetName, filename, data);
			if (row < 0) {
				// 如果临时存储的数据超过5000条，则删除，并给 出提示
				if (data.size() > 5000) {
					model.getCache().remove(entry);
					data.clear();

					// The prompt flag is cleared once shown, so repeated overflows post the error
					// event only once until the flag is set again.
					if (ExportServiceController.getInstance().isPromptMsg()) {
						ExportServiceController.getInstance().setPromptMsg(false);
						ModbusDeviceController.getInstance().exportDataChange(ModbusEventBus.EXPORTDATA_FILE_ERROR);
					}

				}
			} else {
				model.getCache().remove(entry);
				data.clear();
			}

		}
	}

	/**
	 * Returns null for an empty queue, otherwise up to 2000 rows in FIFO order; 4500 queued rows
	 * go out as 2000, 2000 and 500 over three flushes.
	 */
	private List<String[]> polls(Queue<String[]> queue) {
		if (queue == null || queue.size() == 0) {
			return null;
		}
		List<String[]> list = new ArrayList<>();
		String[] ss = null;
		int i = 0;

		// at most 2000 rows per call
		while (i < 2000 && (ss = queue.poll()) != null) {
			i++;
			list.add(ss);
		}
		return list;
	}

	/**
	 * Returns false for an empty title list, a blank file or sheet name, or any exception from the
	 * backend.
	 */
	public boolean addNewSheet(List<String> titleList, String fileName, String sheetName) {
		try {
			if (titleList == null || titleList.size() <= 0 || StringUtils.isBlank(fileName)
					|| StringUtils.isBlank(sheetName)) {
				return false;
			}
			String[] header = titleList.toArray(new String[0]);

			return persistent.writeHeader(directory, fileName, sheetName, header);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Any exception from the backend becomes -1, which callers treat as a failed write.
	 */
	public int appendToSheet(String name, String fileName, List<String[]> data) throws IOException {
		try {
			return persistent.writeData(directory, fileName, name, data);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Builds "Time" followed by every model's headers in the map's iteration order, and echoes
	 * them to standard output.
	 */
	public String[] getExcelHeader(Map<String, ExportDnModel> map) {
		String[] ret = null;
		ExportDnModel dnModel = null;

		List<String> retList = new ArrayList<>();
		retList.add("Time");
		for (String key : map.keySet()) {
			dnModel = map.get(key);
			retList.addAll(dnModel.getHeaders());
		}
		ret = new String[retList.size()];
		ret = retList.toArray(new String[0]);

		System.out.println("get excel header");
		for (String str : ret) {
			System.out.print(str);
		}
		System.out.println();
		return ret;
	}

	private String getFileName() {
		return "ExpotFile" + sdf.format(new Date());
	}

	@Override
	public void onChange(ModbusEvent event) {
	}

	@Override
	public void postRevice(ModbusEvent event) {
	}

	/**
	 * Ignores the node when export is off, it has no sub nodes, its name is blank or it is already
	 * registered. Otherwise it groups getAllRow templates by sendType, skipping blank ones, and
	 * each group becomes sheet name_sendType. For node "A" with templates (x, v1), (x, v2) and (y,
	 * v3) this gives A_x with [time, Device Addr, v1, v2] and A_y with [time, Device Addr, v3].
	 */
	@Override
	public void addExportNode(DataNode node) {
		if (!isExport || node == null || node.getSub() == null || node.getSub().size() <= 0
				|| StringUtils.isBlank(node.getName()) || exportNode.containsKey(node.getName())) {
			return;
		}

		String name = node.getName();
		MyLogger.logger.log(Level.INFO, "start save " + name);

		List<String> sheetNameList = new ArrayList<>();// 用于存放模板列表生成 sheetName
		Map<String, List<TemplateModel>> dataNodeMap = new LinkedHashMap<>();
		List<String> titleList = null;
		List<TemplateModel> templateList = null;
		String key = null;
		String sheetName = null;
		// 遍历此节点下的所有叶子节点
		// 生成 sheetName 和 List<sheetName, List<TemplateModel>
		for (TemplateModel t : node.getAllRow()) {
			try {

				key = getSendType(t);
				if (key == null) {
					continue;
				}

				sheetName = name + "_" + key;
				// 设置 title header
				titleList = titleMap.get(sheetName);
				if (titleList == null) {
					System.out.println("sheetName = " + sheetName);
					titleList = new ArrayList<>();
					titleList.add("time");
					titleList.add("Device Addr");
					titleMap.put(sheetName, titleList);

					sheetNameList.add(sheetName);

				}

				titleList.add(t.getVarName() == null ? "null" : t.getVarName());

				templateList = dataNodeMap.get(key);
				if (templateList == null) {
					templateList = new ArrayList<>();
					dataNodeMap.put(key, templateList);
				}
				templateList.add(t);
			} catch (Exception e) {
				System.out.println(t);
				e.printStackTrace();
			}
		}

		sheetNameMap.put(name, sheetNameList);
		templatesMap.put(name, dataNodeMap);
		exportNode.put(name, node);

		// Turns isRun on once at least one sheet title exists.
		if (titleMap != null && titleMap.size() > 0 && !isRun) {// isExport is true / titleMap.size()>0
			isRun = true;
		}
	}

	/**
	 * Returns null for a null template or a blank sendType, which makes addExportNode skip that
	 * template.
	 */
	private String getSendType(TemplateModel t) {
		String str = null;
		if (t != null && !StringUtils.isBlank(t.getSendType())) {
			str = t.getSendType();
		} else {
			str = null;
		}
		return str;
	}

	@Override
	public synchronized void removeExportNode(DataNode node) {
		if (node == null) {
			return;
		}
		// Queued rows are written before the node's titles are forgotten: a sheet without its header yet needs them.
		try {
			synchronized (model) {
				saveFile(model);
			}
		} catch (IOException ioe) {
			ModbusDeviceController.getInstance().exportDataChange(ModbusEventBus.EXPORTDATA_FILE_ERROR);
			MyLogger.logger.log(Level.INFO, "saveFile IOException", ioe);
		} catch (Exception e) {
			MyLogger.logger.log(Level.INFO, "saveFile Exception", e);
		}
		if (node != null) {
			List<String> list = sheetNameMap.get(node.getName());
			if (list != null && list.size() > 0) {
				for (String name : list) {
					titleMap.remove(name);
				}
			}
			sheetNameMap.remove(node.getName());
			templatesMap.remove(node.getName());

			exportNode.remove(node.getName());
		}

		// Once the last sheet is gone, export stops.
		if (titleMap != null && titleMap.size() <= 0) {// no sheets left: stop exporting
			isExport = false;
			// Wakes any thread waiting on this object's monitor.
			notifyAll();
		}

	}

	@Override
	public void postSend(ModbusEvent event) {
	}

	/**
	 * A disconnect stops both worker loops, and a connect clears the file name so the next flush
	 * starts a new file.
	 */
	@Override
	public void deviceChange(ModbusEvent event) {
		if (event.getType() == ModbusEventBus.DRIVER_DISCONNECT) {
			isRun = false;
			synchronized (this) {
				notifyAll();
			}
		} else if (event.getType() == ModbusEventBus.DRIVER_CONNECT) {
			model.setFilename(null);
		}

	}

	@Override
	public boolean isExport() {
		return isExport;
	}

	@Override
	public boolean isRun() {
		return isRun;
	}

	@Override
	public void setRun(boolean isRun) {
		this.isRun = isRun;
	}

	@Override
	public void setExport(boolean isExport) {
		// Clearing the file name first makes the next flush open a freshly named file.
		model.setFilename(null);
		this.isExport = isExport;
	}

	@Override
	public ExportDataModel getExportDataModel() {
		return model;
	}

	/**
	 * Turns export off first so the worker loops wind down, then flushes queued rows while
	 * titleMap still holds their headers, and only then clears every node map.
	 */
	@Override
	public void removeAll() {
		synchronized (this) {
			isExport = false;
			delay(100);
		}
		try {
			// 保存所有剩余的记录，表头还未写入的表需要 titleMap，所以在清空之前保存
			synchronized (model) {
				saveFile(model);
			}
		} catch (IOException ioe) {
			ModbusDeviceController.getInstance().exportDataChange(ModbusEventBus.EXPORTDATA_FILE_ERROR);
			MyLogger.logger.log(Level.INFO, "saveFile IOException", ioe);
		} catch (Exception e) {
			MyLogger.logger.log(Level.INFO, "saveFile Exception", e);
		}
		synchronized (this) {
			titleMap.clear();
			sheetNameMap.clear();
			templatesMap.clear();
			exportNode.clear();
			notifyAll();
		}
	}

}
