/*
 * Reads and writes Excel .xls workbooks through the jxl library. readFromFile turns each sheet
 * into a DataNode tree of sheet, groups and rows, built by parseSheets or parseButtonSheets from
 * the cells parseRow or parseButtonRow read. Within a sheet, a row whose column-0 cell is not the
 * inner part of a merged block starts a new group, and merged index or send-type cells take the
 * value of the row above. The write methods make a writable copy of an existing file, or a new
 * one, add a header sheet or append rows, then write and close it. getModbusCmd turns hex strings
 * into a ModbusModel byte payload.
 */
package cn.com.teltavio.core.util;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TableHeader;
import cn.com.teltavio.core.model.TemplateButtonModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.ExcelService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class ExcelUtils {
	/**
	 * Least number of cells a template row or header row must have; columns 14 to 17 are read only
	 * when present.
	 */
	public static final int READCOLS = 14;
	/**
	 * Least number of cells a button row must have.
	 */
	public static final int READCOLSBUTTON = 4;

	/**
	 * Returns null when the workbook cannot be opened. A sheet whose parsing throws is printed and
	 * left out of the list, so list positions need not match sheet positions.
	 */
	public static List<DataNode> readFromFile(String fileName) {
		List<DataNode> list = new ArrayList<DataNode>();
		try {
			Workbook book = Workbook.getWorkbook(new File(fileName));
			Sheet[] sheets = book.getSheets();

			for (int i = 0; i < sheets.length; i++) {
				try {
					DataNode node = null;
					// The fourth sheet (index 3) uses the four-column button layout; every other
					// sheet uses the template layout.
					if (i == 3) {
						node = parseButtonSheets(sheets[i]);
					} else {
						node = parseSheets(sheets[i]);
					}
					// The id is the sheet's position in the workbook, so it stays correct even
					// when an earlier sheet was skipped.
					node.setId(i);
					list.add(node);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return list;
		} catch (BiffException e) {
			LogUtil.logError(e);
			e.printStackTrace();
		} catch (IOException e) {
			LogUtil.logError(e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Row 0 is ignored, row 1 is the header and data starts at row 2; rows with fewer than
	 * READCOLS cells or a blank addr are skipped.
	 */
	public static  DataNode parseSheets(Sheet sheet) {
		if (sheet == null) {
			return null;
		}
		String name = sheet.getName();
		DataNode sheetNode = new DataNode();
		sheetNode.setName(name);
		int rows = sheet.getRows();
		List<DataNode> list = new ArrayList<DataNode>();
		sheetNode.setSub(list);
		sheetNode.setNodeType(DataNode.NODETYPE_SHEET);
		DataNode group = null;
		String lastId = null;
		String lastsendType = null;
		// 第二行为header
		sheetNode.setHeader(getHeader(sheet.getRow(1)));
		for (int i = 2; i < rows; i++) {// 行
			TemplateModel t = parseRow(sheet.getRow(i));
			TemplateModel thisRow = null;
			int subIndex1 = 0,subIndex2=0;
			if (t == null || StringUtils.isBlank(t.getAddr())) {
				continue;
			} else {
				// Example: subIndex "2-4" gives [2,4] and three rows; "5" gives [5] and one row; a
				// blank or non-numeric value gives [0].
				int[] subIndexRange = analyseSubIndexRange(t);
				if(subIndexRange.length==2){
					subIndex1 = subIndexRange[0];
					subIndex2 = subIndexRange[1];
				}else if(subIndexRange.length==1){
					subIndex1 = subIndexRange[0];
					subIndex2 = subIndexRange[0];
				}
				for (int j = subIndex1; j <= subIndex2; j++) {// subIndex范围
					try {
						// A single index reuses t itself, while a range gives each index its own
						// deep copy so each can carry its own varName and node.
						if (subIndexRange.length <= 1) {
							thisRow = t;
						} else {
							thisRow = ((TemplateModel) deepCopyObject(t));
							thisRow.setVarName(thisRow.getVarName() + "[" + j
									+ "]");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The stored subIndex becomes the concrete index, so "2-4" turns into "2", "3"
					// and "4" across the copies.
					thisRow.setSubIndex(j + "");
					sheetNode.getAllRow().add(thisRow);

					// Every copy made from one sheet row shares that row number as its id.
					thisRow.setId(i);
					DataNode node = new DataNode();
					node.setName(thisRow.getVarName());
					node.setModel(thisRow);
					node.getAllRow().add(thisRow);
					thisRow.setNode(node);
					node.setNodeType(DataNode.NODETYPE_ROW);
					node.setId(thisRow.getId());
					// 合并单元格只处理第一行
					if (!isMergeBody(sheet, sheet.getRow(i)[0]) && j == subIndex1) {
						group = null;
					}
					// Column 2 holds the index and column 12 the send type. These cell lookups
					// rely on parseRow having required at least 14 cells.
					if (!isMergeBody(sheet, sheet.getRow(i)[2])) {
						lastId = thisRow.getIndex();
					} else {
						// Index为合并单元格时，跟上一行Index是同一个
						thisRow.setIndex(lastId);
					}
					if (!isMergeBody(sheet, sheet.getRow(i)[12])) {
						lastsendType = thisRow.getSendType();
					} else {
						// SendType为合并单元格时，跟上一行SendType是同一个
						thisRow.setSendType(lastsendType);
					}
					// The group takes its name and model from its first row; when lastId is not a
					// number, setIndex is not called.
					if (group == null) {
						group = new DataNode();
						group.setNodeType(DataNode.NODETYPE_GROUP);
						group.setName(thisRow.getInfoName());
						group.setModel(thisRow);
						group.setId(thisRow.getId());
						try {
							group.setIndex(Integer.parseInt(lastId));
						} catch (NumberFormatException e) {
						}
						group.setParent(sheetNode);
						list.add(group);
					}
					node.setParent(group);
					group.getAllRow().add(thisRow);
					group.getSub().add(node);
				}
			}
		}
		return sheetNode;
	}

	/**
	 * Copies by serializing to a byte array and reading it back, so the object graph must be
	 * serializable; any failure is printed and null is returned.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Object deepCopyObject(T o) {
		T ret = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {

			ObjectOutputStream oos = new ObjectOutputStream(
					bos);
			oos.writeObject(o);
			oos.flush();
			ObjectInputStream ois = new ObjectInputStream(
					new ByteArrayInputStream(bos.toByteArray()));
			ret = (T) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Never returns null: a two-element array for "a-b" made only of digits, otherwise a
	 * one-element array.
	 */
	public static int[] analyseSubIndexRange(TemplateModel t) {
		int[] retIndex =null;
		if(t != null && t.getSubIndex() != null){
			if(t.getSubIndex().matches("\\d+-\\d+")){
				String[] subIndexs = t.getSubIndex().split("-");
				if(subIndexs!=null && subIndexs.length ==2){
					try {
						retIndex = new int[2];
						retIndex[0] = Integer.parseInt(subIndexs[0]);
						retIndex[1] = Integer.parseInt(subIndexs[1]);
						return retIndex;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Reached for a plain number, or when the range text fails; "7" gives [7], while text
			// such as "2 - 4" fails parseInt as well.
			try {
				retIndex = new int[1];
				retIndex[0] = Integer.parseInt(t.getSubIndex());
				return retIndex;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		// A null model or null subIndex, or any unparsable text, falls back to index 0.
		retIndex = new int[1];
		retIndex[0] = 0;
		return retIndex;
		
	}

	/**
	 * Builds the same sheet, group and row tree as parseSheets, but without subIndex expansion or
	 * send-type inheritance, and the groups get no parent or index.
	 */
	public static  DataNode parseButtonSheets(Sheet sheet) {
		if (sheet == null) {
			return null;
		}
		String name = sheet.getName();
		DataNode sheetNode = new DataNode();
		sheetNode.setName(name);
		int rows = sheet.getRows();
		List<DataNode> list = new ArrayList<DataNode>();
		sheetNode.setSub(list);
		sheetNode.setNodeType(DataNode.NODETYPE_SHEET);
		DataNode group = null;
		String lastId = null;
		// 第二行为header
		sheetNode.setHeader(getHeader(sheet.getRow(1)));
		for (int i = 2; i < rows; i++) {
			TemplateButtonModel thisRow = parseButtonRow(sheet.getRow(i));
			if (thisRow == null) {
				continue;
			} else {
				sheetNode.getAllRowButton().add(thisRow);
				thisRow.setId(i);
				DataNode node = new DataNode();
				node.setButtonModel(thisRow);

				node.getAllRowButton().add(thisRow);
				thisRow.setNode(node);
				node.setNodeType(DataNode.NODETYPE_ROW);
				node.setId(thisRow.getId());
				node.setParent(group);
				// 合并单元格只处理第一行
				if (!isMergeBody(sheet, sheet.getRow(i)[0])) {
					group = null;
				}
				if (!isMergeBody(sheet, sheet.getRow(i)[2])) {
					lastId = thisRow.getIndex();
				} else {
					// Index为合并单元格时，跟上一行Index是同一个
					thisRow.setIndex(lastId);
				}
				if (group == null) {
					group = new DataNode();
					group.setNodeType(DataNode.NODETYPE_GROUP);
					group.setName(thisRow.getInfoName());
					group.setButtonModel(thisRow);
					group.setId(thisRow.getId());
					list.add(group);
				}
				node.setParent(group);
				group.getAllRowButton().add(thisRow);
				group.getSub().add(node);
			}
		}
		return sheetNode;
	}

	/**
	 * Columns 0 to 13 are mandatory; 14 is readType, 15 canChannel, 16 skewing and 17 device, each
	 * read only if the row is long enough.
	 */
	public static  TemplateModel parseRow(Cell[] cells) {
		TemplateModel model = new TemplateModel();
		if (cells != null && cells.length >= READCOLS) {
			model.setInfoName(cells[0].getContents());
			model.setAddr(cells[1].getContents());
			model.setIndex(cells[2].getContents());
			model.setInfoArray(cells[3].getContents());
			model.setFault(cells[4].getContents());
			model.setSubIndex(cells[5].getContents());
			model.setVarName(cells[6].getContents());
			model.setInitVal(cells[7].getContents());
			model.setType(cells[8].getContents());
			model.setRange(cells[9].getContents());
			model.setInfoRemark(cells[10].getContents());
			model.setDisplayType(cells[11].getContents());
			model.setSendType(cells[12].getContents());
			model.setCycle(cells[13].getContents());
			if(cells.length>=15){
				model.setReadType(cells[14].getContents());
			}
			if(cells.length>=16){
				model.setCanChannel(cells[15].getContents());
			}
			
			if(cells.length>=17){
				model.setSkewing(cells[16].getContents());
			}
			if(cells.length>=18){
				model.setDevice(cells[17].getContents());
			}

			return model;
		}
		return null;

	}

	/**
	 * Columns 0 to 3 hold info name, index, command and data bit.
	 */
	public static  TemplateButtonModel parseButtonRow(Cell[] cells) {
		TemplateButtonModel model = new TemplateButtonModel();
		if (cells != null && cells.length >= READCOLSBUTTON) {
			model.setInfoName(cells[0].getContents());
			model.setIndex(cells[1].getContents());
			model.setCommand(cells[2].getContents());
			model.setDatabit(cells[3].getContents());
			return model;
		}
		return null;

	}

	/**
	 * Blank header cells are dropped, so a header position can differ from its column number when
	 * a gap exists; rows shorter than READCOLS give null.
	 */
	public static String[] getHeader(Cell[] cells) {
		if (cells != null && cells.length >= READCOLS) {
			ArrayList<String> headers = new ArrayList<String>();
			for (int i = 0; i < cells.length; i++) {
				if (cells[i].getContents() != null
						&& cells[i].getContents().trim().length() > 0) {
					headers.add(cells[i].getContents());
				}
			}
			return headers.toArray(new String[headers.size()]);
		}
		return null;

	}
	
	/**
	 * Passes only each TableHeader's name on to the String version.
	 */
	public static void writeHeader(String fileName, String sheetName,TableHeader[] header){
		String[] strs = new String[header.length];
		for(int i=0;i<strs.length;i++){
			strs[i] = header[i].getName();
		}
		writeHeader(fileName, sheetName, strs);
	}

	/**
	 * For an existing file the new sheet goes after its last sheet; otherwise a new file starts
	 * with this sheet at position 0. The header fills row 0.
	 */
	public static void writeHeader(String fileName, String sheetName,
			String[] header) {
		WritableWorkbook wbook = null;
		Workbook rbook = null;
		try {
			File file = new File(fileName);
			int sheetid = 0;
			if (file.exists() && file.isFile()) {
				rbook = getWorkBook(file);
				sheetid = rbook.getNumberOfSheets();
				wbook = Workbook.createWorkbook(file, rbook);
			} else {
				WorkbookSettings wbs = new WorkbookSettings();
				wbs.setGCDisabled(true);
				wbook = Workbook.createWorkbook(file, wbs);
			}
			WritableSheet sheet = wbook.createSheet(sheetName, sheetid);
			for (int i = 0; i < header.length; i++) {
				Label cell = new Label(i, 0, header[i]);
				sheet.addCell(cell);
			}

		} catch (RowsExceededException e) {
			LogUtil.logError(e);
			e.printStackTrace();

		} catch (WriteException e) {
			LogUtil.logError(e);
			e.printStackTrace();
		} catch (IOException e) {
			LogUtil.logError(e);
			e.printStackTrace();
		} catch (BiffException e) {
			LogUtil.logError(e);
			e.printStackTrace();
		} finally {
			// Writing happens in finally, so the file is saved even when adding a cell failed
			// partway. The read workbook is closed only after the copy is written.
			if (wbook != null) {
				try {
					wbook.write();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					wbook.close();
				} catch (WriteException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(rbook!=null){
				rbook.close();
			}
		}

	}

	/**
	 * The new sheet is inserted at position 0, ahead of any copied sheets. The streams are not
	 * closed here, so the caller owns them.
	 */
	public static void writeHeader(InputStream fis,OutputStream fos, String sheetName,
			String[] header) {
		try {
			int sheetid = 0;
			WritableWorkbook book = null;
			WorkbookSettings wbs = new WorkbookSettings();
			wbs.setGCDisabled(true);
			Workbook rbook = null;
			try {
				rbook = Workbook.getWorkbook(fis, wbs);
			} catch (BiffException e) {
				e.printStackTrace();
			}
			// A readable input workbook is copied, so its sheets stay; otherwise the output starts empty.
			// The copy takes new settings, as the File copy does: jxl can't write back the ones it read.
			if (rbook != null) {
				book = Workbook.createWorkbook(fos, rbook, new WorkbookSettings());
			} else {
				book = Workbook.createWorkbook(fos, wbs);
			}
			WritableSheet sheet = book.createSheet(sheetName, sheetid);
			for (int i = 0; i < header.length; i++) {
				Label cell = new Label(i, 0, header[i]);
				sheet.addCell(cell);
			}
			book.write();
			book.close();

		} catch (RowsExceededException e) {
			LogUtil.logError(e);
			e.printStackTrace();

		} catch (WriteException e) {
			LogUtil.logError(e);
			e.printStackTrace();
		} catch (IOException e) {
			LogUtil.logError(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据文件名，sheet名称判断sheet是否存在
	 * @param fileName
	 * @param sheetName
	 * @return sheet的序号，不存在时为-1
	 */
	public static int hasSheetByName(String fileName,String sheetName){
		// Returns the position of the first sheet whose name matches exactly; blank arguments, a
		// missing file or a read failure all give -1.
		int ret = -1;
		if(!StringUtils.isBlank(fileName)&&!StringUtils.isBlank(sheetName)){
			Workbook book = null;
			try{
				File f = new File(fileName);
				if(f.exists()&&f.isFile()){
					book = getWorkBook(f);
					Sheet[] sheets = book.getSheets();
					for (int i = 0; i < sheets.length; i++) {
						try {
							if(sheetName.equals(sheets[i].getName())){
								ret = i;
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}catch (BiffException e) {
				LogUtil.logError(e);
				e.printStackTrace();
			}catch (IOException e) {
				LogUtil.logError(e);
				e.printStackTrace();
			}finally{
				if(book!=null){
					book.close();
					book = null;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns null when the file does not exist or cannot be read; otherwise one name per sheet in
	 * workbook order.
	 */
	public static String[] getSheetsName(String fileName){
		String[] ret = null;
		Workbook book=null;
		try {
			File file = new File(fileName);
			if(file.exists() && file.isFile()){
				book = getWorkBook(file);
				Sheet[] sheets = book.getSheets();
				ret = new String[sheets.length];
				for (int i = 0; i < sheets.length; i++) {
					try {
						ret[i] = sheets[i].getName();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (BiffException e) {
			LogUtil.logError(e);
			e.printStackTrace();
		} catch (IOException e) {
			LogUtil.logError(e);
			e.printStackTrace();
		}finally{
			if(book!=null){
				book.close();
				book = null;
			}
		}
		return ret;
	}
	
	/**
	 * Opens the file with jxl's garbage-collection option turned off, the same setting the writers
	 * use for new workbooks.
	 */
	public static Workbook getWorkBook(File file) throws BiffException, IOException{
		WorkbookSettings wbs = new WorkbookSettings();
		wbs.setGCDisabled(true);
		return Workbook.getWorkbook(file,wbs);
	}

	/**
	 * Appends rows after the sheet's used rows, creating the sheet at the end of the file, or the
	 * file itself, when missing. Returns the expected row total, or -1 on failure. An IOException
	 * is rethrown after finally has written the workbook.
	 */
	public static int writeData(String fileName, String sheetName,
			List<String[]> data) throws IOException {
		int count = 0;
		WritableWorkbook wbook = null;
		int start = 1;
		int sheetid = 0;
		Workbook book = null;
		WritableSheet wsheet = null;
		File file = null;
		try {
			file = new File(fileName);
			
			if (file.exists() && file.isFile()) {
				book = getWorkBook(file);
				Sheet[] sheets = book.getSheets();
				Sheet sheet = null;
				sheetid = book.getNumberOfSheets();
				for (int i = 0; i < sheets.length; i++) {
					if(sheets[i].getName().equals(sheetName)){
						sheet = sheets[i];
						sheetid = i;
						break;
					}
				}
				wbook = Workbook.createWorkbook(file, book);
				// A sheet the file lacks is added after its last sheet.
				wsheet = sheet != null ? wbook.getSheet(sheetid) : wbook.createSheet(sheetName, sheetid);
			} else {
				WorkbookSettings wbs = new WorkbookSettings();
				wbs.setGCDisabled(true);
				wbook = Workbook.createWorkbook(file, wbs);
				wsheet = wbook.createSheet(sheetName, 0);
			}
			// getRows is the count of rows in use, which is also the index of the first free row.
			start = wsheet.getRows();
			// Example: a sheet with 5 used rows and 3 data rows gets rows 5, 6 and 7 written, and
			// 8 is returned.
			count = start + data.size();
			WritableCell cell = null;
			for (int i = 0; i < data.size(); i++) {
				String[] col = data.get(i);
				// A null or empty row array writes nothing but still uses up its row index,
				// leaving a blank row.
				if (col != null && col.length > 0) {
					for (int j = 0; j < col.length; j++) {
						cell = getCellData(j, i + start, col[j]);
						wsheet.addCell(cell);
					}
				}
			}
		} catch(BiffException e){
			LogUtil.logError(e);
			e.printStackTrace();
			count = -1;
		}catch (RowsExceededException e) {
			LogUtil.logError(e);
			e.printStackTrace();
			count = -1;
		} catch (WriteException e) {
			LogUtil.logError(e);
			e.printStackTrace();
			count = -1;
		} catch (IOException e) {
			LogUtil.logError(e);
			e.printStackTrace();
			count = -1;
			throw e;
		} catch(Exception e){
			LogUtil.logError(e);
			e.printStackTrace();
			count = -1;
		} finally {
			if (wbook != null) {
				try {
					wbook.write();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					wbook.close();
				} catch (WriteException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(book!=null){
				book.close();
			}
		}
		return count;
	}

	/**
	 * Commas are removed first, so "1,234.5" becomes a number cell of 1234.5. Only unsigned digits
	 * with an optional decimal part become numbers; "-3" stays text.
	 */
	public static WritableCell getCellData(int col, int row, String data) {
		WritableCell cell = null;
		WritableCellFormat format = null;
		if(data==null){
			data="";
		}
		data = data.replace(",", "");
		try {
			if (data.matches("(\\d+)(\\.\\d+)?")) {
				NumberFormat nf = new NumberFormat("#.00");
				Double dat = Double.parseDouble(data);
				cell = new jxl.write.Number(col, row, dat);
			} else if(data.matches("(\\d+)")){
				Double dat = Double.parseDouble(data);
				cell = new jxl.write.Number(col, row, dat);
			}else {
				cell = new Label(col, row, data.toString());
			}
		} catch (Exception e) {

			e.printStackTrace();
			// Any failure yields an empty text cell at the same position, so the caller always
			// gets a cell to add.
			cell = new Label(col, row, "");
		} 
		return cell;
	}

	/**
	 * True only when the cell lies inside a merged range without being its top-left cell; unmerged
	 * cells and top-left cells give false.
	 */
	public static boolean isMergeBody(Sheet sheet, Cell cell) {
		boolean ret = false;

		Range[] ranges = sheet.getMergedCells();
		for (Range range : ranges) {
			int startRow = range.getTopLeft().getRow();
			int startCol = range.getTopLeft().getColumn();
			int endRow = range.getBottomRight().getRow();
			int endCol = range.getBottomRight().getColumn();
			// Finding the cell as some range's top-left stops the search at once with false.
			if (range.getTopLeft().equals(cell)) {
				// 如果是合并的单元格的第一个，返回false
				break;
			}
			/*
			 * 合并区域范围：start<=row<=end && start<=col<=end，在合并区域内且不是第一格
			 */
			if ((cell.getColumn() <= endCol && cell.getColumn() >= startCol)
					&& (cell.getRow() >= startRow && cell.getRow() <= endRow)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Each string is read as hex and only its low byte is kept, so "1FF" becomes 0xFF and bad text
	 * becomes 0. The count is half the byte count: 5 strings give 2.
	 */
	public static ModbusModel getModbusCmd(String addr, String[] datas) {
		ModbusModel model = new ModbusModel();
		int num = datas.length;
		model.setNum(num / 2);

		byte[] data = new byte[num];
		for (int i = 0; i < datas.length; i++) {
			int nums = 0;
			try {
				nums = Integer.parseInt(datas[i], 16);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			data[i] = (byte) (nums & 0xff);
		}
		model.setData(data);
		// addr is read as a decimal number and its NumberFormatException is not caught here.
		model.setAddr(Integer.parseInt(addr));

		return model;
	}
	
	/**
	 * Overwrites the file with a writable copy after excelService has changed its cells, and
	 * prints the elapsed milliseconds. On any exception it still writes whatever the copy holds,
	 * closes both workbooks and returns false.
	 */
	public static boolean modifyExcel(File file,ExcelService excelService){
    	Workbook rwb = null;
    	WritableWorkbook wwb = null;
    	try{
    		long time = System.currentTimeMillis();
    		rwb = Workbook.getWorkbook(file);
    		wwb = Workbook.createWorkbook(file, rwb);
    		
    		excelService.setCellParam(wwb);
    		wwb.write();
			wwb.close();
    		rwb.close();
    		
    		System.out.println("用时："+(System.currentTimeMillis()-time));
    		return true;
    	}catch(Exception e){
    		e.printStackTrace();
    		if(wwb!=null){
    			try {
    				wwb.write();
    				wwb.close();
    			} catch (IOException e1) {
    				e1.printStackTrace();
    			} catch (WriteException e1) {
    				e1.printStackTrace();
    			}
    			
    		}
    		if(rwb!=null){
    			rwb.close();
    		}
    		return false;
    	}
    }

	public static void main(String[] args) {
	}
}
