/*
 * A generic contract for objects that set cell parameters on a jxl WritableWorkbook.
 */
package cn.com.teltavio.core.service;

import jxl.write.WritableWorkbook;

public interface ExcelService<T> {
	 public void setCellParam(WritableWorkbook book);
	
}
