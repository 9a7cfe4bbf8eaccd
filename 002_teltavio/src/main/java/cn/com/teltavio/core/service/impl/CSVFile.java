/*
 * Writes rows by appending to one CSV file per sheet, so writeHeader followed by writeData builds
 * a file from the top, and calling writeHeader twice repeats the header. hasSheetByName returns 0
 * when the sheet's file exists and -1 when it does not. Files are written in UTF-8 with CRLF row
 * ends.
 */
package cn.com.teltavio.core.service.impl;

import cn.com.teltavio.core.service.Persistent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Persistent backed by .csv files, one file per sheet: dir+fileName+"_"+sheetName+".csv", joined
 * as is like ExcelFile, so dir must end with a separator.
 */
public class CSVFile implements Persistent {

	private File getFile(String dir, String fileName, String sheetName) {
		return new File(dir + fileName + "_" + sheetName + ".csv");
	}

	@Override
	public int hasSheetByName(String dir, String fileName, String sheetName) {
		return getFile(dir, fileName, sheetName).exists() ? 0 : -1;
	}

	@Override
	public int writeData(String dir, String fileName, String sheetName, List<String[]> datas) throws IOException {
		append(getFile(dir, fileName, sheetName), datas);
		return datas.size();
	}

	@Override
	public boolean writeHeader(String dir, String fileName, String sheetName, String[] header) {
		try {
			append(getFile(dir, fileName, sheetName), List.<String[]>of(header));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void append(File file, List<String[]> rows) throws IOException {
		// A bare file name has no parent. The result of mkdirs is not checked, so a folder that
		// cannot be created surfaces as an exception when the stream opens.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// true opens the file in append mode, and try-with-resources closes the writer even if a
		// write throws.
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			for (String[] row : rows) {
				for (int i = 0; i < row.length; i++) {
					if (i > 0) {
						w.write(',');
					}
					w.write(escape(row[i]));
				}
				w.write("\r\n");
			}
		}
	}

	// 含逗号、引号或换行的字段加引号，内部引号双写
	private String escape(String s) {
		// A null cell becomes an empty field, so a row keeps its column count.
		if (s == null) {
			return "";
		}
		// Example: 5,5 is written as "5,5", x"y as "x""y", and plain abc unchanged.
		if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) {
			return s;
		}
		return "\"" + s.replace("\"", "\"\"") + "\"";
	}
}
