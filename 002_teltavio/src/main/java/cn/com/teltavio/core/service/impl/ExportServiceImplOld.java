/*
 * Collects received Modbus data nodes and writes each one's template rows as timestamped rows to a
 * per-node sheet in a spreadsheet file. addExportNode registers a parent's child nodes in
 * cacheLastData and starts this object as a task on the thread pool. On a receive event,
 * postRevice refreshes that child's cached values and hands the node to run through the queue,
 * which is guarded by its own monitor. run drains the queue in batches into saveData, which caches
 * rows in the ExportDataModel and flushes them through saveFile once enough rows pile up or the
 * worker stops.
 */
package cn.com.teltavio.core.service.impl;

import cn.com.teltavio.core.model.ConfigModel;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ExportDataModel;
import cn.com.teltavio.core.model.ExportDnModel;
import cn.com.teltavio.core.model.ModbusEvent;
import cn.com.teltavio.core.model.ModbusModel;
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

/**
 *
 * 输出数据服务类 <br/>
 *
 */
public class ExportServiceImplOld implements Runnable, ExportService {
	/**
	 * Shared by getRetval, which sets the maximum fraction digits to 1 before each use.
	 */
	private NumberFormat format = NumberFormat.getInstance();
	/**
	 * isRun keeps the worker loop alive, while isExport only decides whether the loop drains the
	 * queue.
	 */
	private boolean isRun = false;
	private boolean isExport = false;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
	private SimpleDateFormat sdftime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Nodes handed from postRevice to run; every access in this class is inside synchronized
	 * (queue).
	 */
	private List<DataNode> queue = new ArrayList<DataNode>();
	private List<DataNode> srcRetNull = new ArrayList<DataNode>();
	private Map<String, DataNode> exportNode = new HashMap<String, DataNode>();
	// <parentdnname, <dnname,expModel>>
	private Map<String, Map<String, ExportDnModel>> cacheLastData = new LinkedHashMap<String, Map<String, ExportDnModel>>();
	private static final int MAX_CACHE_ROWS = 10;

	/**
	 * Holds the rows cached per node name, the order of first appearance of the nodes and the
	 * current output filename; run replaces it when it starts.
	 */
	private ExportDataModel model = new ExportDataModel();

	@Override
	public void removeAll() {
	}

	/**
	 * Returns true only for a non-empty map whose every entry is non-null and not isNull; a null
	 * or empty map gives false.
	 */
	public boolean checkIsExport(Map<String, ExportDnModel> map) {
		boolean isExport = true;
		ExportDnModel dnModel = null;
		if (map != null && map.size() > 0) {
			for (String key2 : map.keySet()) {
				dnModel = map.get(key2);
				if (dnModel == null || dnModel.isNull()) {
					isExport = false;
					break;
				}
			}
		} else {
			isExport = false;
		}
		System.out.println("check = " + isExport);
		return isExport;
	}

	@Override
	public void run() {
		List<DataNode> list = new ArrayList<DataNode>();
		model = new ExportDataModel();
		while (isRun) {
			if (isExport) {
				synchronized (queue) {
					// Waits in 500 ms slices, so a cleared isRun is seen even if no notify comes.
					while (queue.size() <= 0 && isRun) {
						try {
							queue.wait(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Copies and clears under the lock so that saveData runs outside it and
					// postRevice can keep enqueuing.
					list.addAll(queue);
					queue.clear();
					// Breaking here skips the in-loop save; the saveData after the loop picks up
					// the copied nodes.
					if (!isRun) {
						break;
					}

				}
				saveData(list, model);
				list.clear();
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		// isRun is false here, so this call always reaches saveFile and flushes the cache.
		saveData(list, model);
	}

	public void saveData(List<DataNode> nodelist, ExportDataModel model) {

		int rcount = 0;
		if (nodelist != null && nodelist.size() > 0) {
			// Counts down over the starting size while always removing index 0, so the list is
			// empty afterwards.
			for (int l = nodelist.size(); l > 0; l--) {
				DataNode node = nodelist.remove(0);
				List<TemplateModel> rows = node.getAllRow();
				List<String> retlist = new ArrayList<String>();
				long time = System.currentTimeMillis();
				// The first column is the time of processing, not the time the values arrived.
				retlist.add(sdftime.format(new Date(time)));

				for (int i = 0; i < rows.size(); i++) {
					TemplateModel t = rows.get(i);
					// Rows with a blank address are skipped here and in getExcelHeader, so the
					// data columns line up with the header.
					if (StringUtils.isBlank(t.getAddr())) {
						continue;
					}
					retlist.add(getRetval(t));
				}
				String[] ret = new String[retlist.size()];
				ret = retlist.toArray(new String[] {});

				// The first time a name is seen, its list is created and the node is appended to
				// getNodes, whose order saveFile follows.
				List<String[]> list = model.getCache().get(node.getName());
				if (list == null) {
					list = new ArrayList<String[]>();
					model.getCache().put(node.getName(), list);
					model.getNodes().add(node);
				}
				list.add(ret);
				// Adds the list size after each append, so a node's list can be counted more than
				// once: with a list already holding 2 rows and two of its nodes in the batch, the
				// sizes 3 and 4 give rcount 7.
				rcount += list.size();

			}

		}

		// Flushes when rcount exceeds the configured export times, or always when stopping; an
		// IOException stops the worker.
		if ((rcount > 0 && rcount > ConfigurationController.getInstance().getConfiguration().getExportTimes()) || !isRun) {
			try {
				saveFile(model);
			} catch (IOException e) {
				isRun = false;
			}

		}
	}

	/**
	 * With a range set, the raw value is parsed as an int, multiplied by the range and formatted
	 * with at most one decimal: retVal "123" with range "0.1" gives "12.3". A parse failure yields
	 * "0", and a blank range returns the raw string.
	 */
	private String getRetval(TemplateModel t) {
		String ret = t.getRetVal();
		if (!StringUtils.isBlank(t.getRange())) {
			try {
				int retval = Integer.parseInt(t.getRetVal());
				double rang = Double.parseDouble(t.getRange());
				format.setMaximumFractionDigits(1);
				rang = retval * rang;
				ret = format.format(rang);
			} catch (Exception e) {
				ret = "0";
			}
		}
		return ret;
	}

	public void saveFile(ExportDataModel model) throws IOException {
		// A null filename starts a new file under the configured export path, and the header map
		// is cleared so that each sheet is checked again.
		if (model.getFilename() == null) {
			ConfigModel config = ConfigurationController.getInstance().getConfiguration();
			model.setFilename(config.getExportPath() + System.getProperty("file.separator") + getFileName());
			model.getHasHeader().clear();
		}

		String filename = model.getFilename();
		List<DataNode> nodes = model.getNodes();
		Map<String, String> hasHeader = model.getHasHeader();
		Map<String, List<String[]>> cache = model.getCache();

		for (int i = 0; i < model.getNodes().size(); i++) {
			DataNode node = nodes.get(i);
			List<String[]> data = cache.get(node.getName());
			// hasHeader records the sheets already confirmed in this file, so the file is checked
			// only once per node.
			if (hasHeader.get(node.getName()) == null) {
				if (ExcelUtils.hasSheetByName(filename, node.getName()) == -1) {
					addNewSheet(node, filename);
				}
				hasHeader.put(node.getName(), node.getName());
			}
			int row = appendToSheet(node, filename, data);
			// Once a sheet reaches 40000 rows, the filename is cleared so that the next saveFile
			// starts a new file.
			if (row >= 40000) {
				model.setFilename(null);
			}
			// A negative result keeps the rows for the next attempt unless more than 5000 have
			// piled up, in which case they are dropped.
			if (row < 0) {
				if (data.size() > 5000) {
					data.clear();
				}
			} else {
				data.clear();
			}

		}
	}

	// 另存一个sheet
	public void addNewSheet(DataNode node, String fileName) {
		// The header uses the same blank-address filter as saveData, so the column counts match.
		String[] header = getExcelHeader(node.getAllRow());
		ExcelUtils.writeHeader(fileName, node.getName(), header);

	}

	// 将数据保存到文件中
	public int appendToSheet(DataNode node, String fileName, List<String[]> data) throws IOException {

		// Returns the row value from writeData, which saveFile uses for the 40000 limit and the
		// failure check.
		return ExcelUtils.writeData(fileName, node.getName(), data);
	}

	/**
	 * Builds "Time" followed by the variable name of each row that has an address.
	 */
	public String[] getExcelHeader(List<TemplateModel> list) {
		String[] ret = null;
		List<String> retList = new ArrayList<String>();
		retList.add("Time");
		for (int i = 0; i < list.size(); i++) {
			TemplateModel t = list.get(i);
			if (StringUtils.isBlank(t.getAddr())) {
				continue;
			}
			retList.add(t.getVarName());
		}

		ret = new String[retList.size()];
		ret = retList.toArray(new String[] {});
		return ret;
	}

	private String getFileName() {
		// The name is stamped to the second with the yyyy-MM-dd_HHmmss pattern.
		return "ExpotFile" + sdf.format(new Date()) + ".xls";
	}

	@Override
	public void onChange(ModbusEvent event) {

	}

	private String getLastAddr(DataNode node) {
		String ret = null;
		if (node != null) {
			List<ModbusModel> models = node.getModbusCmds();
			if (models != null && models.size() > 0) {
				ModbusModel mod = models.get(models.size() - 1);
				if (mod != null) {
					System.out.println("mod.getAddr() = " + mod.getAddr());
					ret = mod.getAddr() + "";
				}
			}
		}
		return ret;
	}

	@Override
	public void postRevice(ModbusEvent event) {
		DataNode dn = null;
		DataNode parentDn = null;

		// Only REVICE events are handled; all other types are ignored.
		if (event.getType() == ModbusEventBus.REVICE) {
			// Locks are taken in the order cacheLastData then queue.
			synchronized (cacheLastData) {
				if (event.getModel() != null && event.getModel().getSrcRetData() != null) {
					dn = event.getModel().getNode();
					if (dn == null) {
						return;
					}
					parentDn = dn.getParent();
					Map<String, ExportDnModel> map = null;
					// A node whose parent was never registered through addExportNode gets a null
					// map and is ignored.
					if (parentDn != null) {
						map = cacheLastData.get(parentDn.getName());
					}
					if (map != null) {
						ExportDnModel dnModel = map.get(dn.getName());
						// A model is created if this child is missing; otherwise the old values
						// are cleared before the current rows are added.
						if (dnModel == null) {
							dnModel = new ExportDnModel();
							map.put(dn.getName(), dnModel);
						} else if (!dnModel.isNull()) {
							dnModel.clear();
						}
						dnModel.addAll(dn.getAllRow());
						cacheLastData.notifyAll();
						// run() drains the queue: the node's rows go to its own sheet.
						synchronized (queue) {
							// The same DataNode object is queued, so saveData reads its rows at
							// drain time, not at the time of receipt.
							queue.add(dn);
							queue.notifyAll();
						}
					}

				}
			}
		}
	}

	@Override
	public void addExportNode(DataNode node) {
		// Nothing is registered unless the node has at least one child; each child gets an
		// ExportDnModel seeded with the names of its address-bearing rows.
		Map<String, ExportDnModel> map = new LinkedHashMap<String, ExportDnModel>();
		if (node != null) {
			if (node.getSub() != null && node.getSub().size() > 0) {
				System.out.println("add export ");
				for (DataNode dn : node.getSub()) {
					ExportDnModel exportDnModel = new ExportDnModel();
					map.put(dn.getName(), exportDnModel);
					System.out.println("dn.getname = " + dn.getName());
					for (TemplateModel t : dn.getAllRow()) {
						if (StringUtils.isBlank(t.getAddr())) {
							continue;
						}
						exportDnModel.getHeaders().add(t.getVarName());
					}
				}

				cacheLastData.put(node.getName(), map);
				exportNode.put(node.getName(), node);

				// Registering enables export, forces a new file and starts the worker only if it
				// is not already running.
				if (cacheLastData != null && cacheLastData.size() > 0) {
					isExport = true;
					model.setFilename(null);
					if (!isRun) {
						isRun = true;
						MyThreadPool.getInstance().addTask(this);
					}

				}
			}

		}

	}

	@Override
	public void removeExportNode(DataNode node) {
		if (node != null) {
			exportNode.remove(node.getName());
			cacheLastData.remove(node.getName());
		}
		// Once the last parent is removed, the worker stops and anything waiting on cacheLastData
		// is woken.
		if (cacheLastData != null && cacheLastData.size() <= 0) {
			isExport = false;
			isRun = false;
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
		// On disconnect, clearing isRun and notifying the queue lets run leave its wait, exit the
		// loop and flush.
		if (event.getType() == ModbusEventBus.DRIVER_DISCONNECT) {
			isRun = false;
			MyThreadPool.getInstance().removeTask(this);
			synchronized (queue) {
				queue.notifyAll();
			}

		} else if (event.getType() == ModbusEventBus.DRIVER_CONNECT) {
			// On connect, a new file is forced and the worker is added to the pool again.
			model.setFilename(null);
			isRun = true;
			MyThreadPool.getInstance().addTask(this);
		}

	}

	@Override
	public boolean isExport() {
		return isExport;
	}

	@Override
	public void setExport(boolean isExport) {
		this.isExport = isExport;
	}

	/**
	 * Expects keys "0", "0_0" and "0_1" to exist; an even j refills the first model and an odd j
	 * the second, each with 30 strings numbered j to j+29.
	 */
	private void addData(int j) {
		synchronized (cacheLastData) {
			Map<String, ExportDnModel> map = cacheLastData.get("0");
			ExportDnModel model1 = map.get("0_0");
			ExportDnModel model2 = map.get("0_1");
			if (j % 2 == 0) {
				model1.clear();
				for (int i = j; i < j + 30; i++) {
					model1.add("model1-" + i);
				}
			} else {
				model2.clear();
				for (int i = j; i < j + 30; i++) {
					model2.add("model2-" + i);
				}
			}

			cacheLastData.notifyAll();
		}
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
	public ExportDataModel getExportDataModel() {
		// Returns the current model, which run replaces when it starts.
		return model;
	}

}
