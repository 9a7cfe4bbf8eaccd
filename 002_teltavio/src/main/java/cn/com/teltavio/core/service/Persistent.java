/*
 * A storage contract addressed by directory, file name and sheet name: check for a sheet, append
 * rows and write a header row.
 */
package cn.com.teltavio.core.service;

import java.io.IOException;
import java.util.List;

public interface Persistent {
	int hasSheetByName(String dir,String fileName,String sheetName);
	int writeData(String dir,String fileName,String sheetName,List<String[]> datas) throws IOException;
	boolean writeHeader(String dir,String fileName,String sheetName,String[] header);
}
