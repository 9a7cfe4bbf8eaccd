/*
 * A contract for exporting data nodes: callers add or drop nodes, switch the export and run flags,
 * and receive Modbus events.
 */
package cn.com.teltavio.core.service;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ExportDataModel;

public interface ExportService extends ModbusEventListener{
	void addExportNode(DataNode dataNode);
	void removeExportNode(DataNode dataNode);
	void removeAll();
	boolean isExport();
	void setExport(boolean isExport);
	boolean isRun();
	void setRun(boolean isRun);
	public ExportDataModel getExportDataModel();
}
