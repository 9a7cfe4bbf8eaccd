/*
 * Implements Persistent on top of ExcelUtils. Each call joins dir and fileName with no separator
 * and appends ".xls", so dir must end with its own separator; for example, "out/" and "log" give
 * "out/log.xls".
 */
package cn.com.teltavio.core.service.impl;

import cn.com.teltavio.core.service.Persistent;
import cn.com.teltavio.core.util.ExcelUtils;

import java.io.IOException;
import java.util.List;

public class ExcelFile implements Persistent{

	@Override
	public int hasSheetByName(String dir,String fileName,String sheetName) {
		return ExcelUtils.hasSheetByName(dir+fileName+".xls", sheetName);
	}

	@Override
	public int writeData(String dir,String fileName,String sheetName,List<String[]> datas) throws IOException{
		return ExcelUtils.writeData(dir+fileName+".xls", sheetName, datas);
	}

	@Override
	public boolean writeHeader(String dir, String fileName, String sheetName,String[] header) {
		// Returns true whatever ExcelUtils.writeHeader does, unless it throws.
		ExcelUtils.writeHeader(dir+fileName+".xls", sheetName, header);
		return true;
	}
	
}
