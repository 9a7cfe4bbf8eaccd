/*
 * Reads spreadsheet templates into DataNode trees and writes string rows into spreadsheets with
 * the jxl library. readFromFile parses each sheet: the fourth goes through parseButtonSheets and
 * the others through parseSheets, which turns data rows into TemplateModel rows grouped under
 * group nodes by merged cells in the first column. The writing side shares one static workbook for
 * one file. getSheet opens or creates it, writeHeader and writeData add cells to it, and writeData
 * or saveFile writes it to disk and clears it so the next call reopens the file. hasSheetByName
 * looks in that workbook before asking ExcelUtils.
 */
package cn.com.teltavio.core.util;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TableHeader;
import cn.com.teltavio.core.model.TemplateButtonModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.ExcelService;

import java.io.File;
import java.io.IOException;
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

public class ExcelUtils2
{
    /**
     * Minimum cell count of a template row and of a header row; parseRow skips shorter rows and
     * getHeader gives null for them.
     */
    public static final int READCOLS = 14;
    /**
     * Minimum cell count of a row in parseButtonRow.
     */
    public static final int READCOLSBUTTON = 4;

  
    /**
     * Returns one node for each sheet that parsed without an exception, with the sheet's position
     * as its id. A sheet that throws is printed and left out, so after it the list positions and
     * the ids differ. A file that can't be read or isn't a workbook gives an empty list.
     */
    public static List<DataNode>  readFromFile(String fileName)
    {
    	List<DataNode> list = new ArrayList<DataNode>();
        Workbook book = null;
        try
        {
            book = Workbook.getWorkbook(new File(fileName));
            Sheet[] sheets = book.getSheets();
            for (int i = 0; i < sheets.length; i++)
            {
                try
                {
                	DataNode node = null;
                	// the fourth sheet holds the button definitions
                	if(i == 3)
                	{
                		node = parseButtonSheets(sheets[i]);
                	}
                	else
                	{
                		node = parseSheets(sheets[i]);
                	}
                	node.setId(i);
                    list.add(node);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            
            return list;
        }
        catch (BiffException e)
        {
        	LogUtil.logError(e);
            e.printStackTrace();
        }
        catch (IOException e)
        {
            LogUtil.logError(e);
            e.printStackTrace();
        }
        
        return list;
    }

    /**
     * Row 1 gives the header and rows from 2 on give data; rows with too few cells or a blank
     * address in column 1 are skipped. Each data row becomes one row node per sub index, added to
     * the sheet's allRow list and under a group node. A merged continuation cell in column 2 or 12
     * takes the index or send type of the row above. Returns null only for a null sheet.
     */
    public static DataNode parseSheets(Sheet sheet)
    {
        if (sheet == null)
        {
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
        sheetNode.setHeader(getHeader(sheet.getRow(1)));
        // The loop starts at 2 to skip rows 0 and 1; i is also stored as the row id.
        for (int i = 2; i < rows; i++)
        {
            TemplateModel t = parseRow(sheet.getRow(i));
            TemplateModel thisRow = null;
            int subIndex1 = 0;
            int subIndex2 = 0;
            if (t != null)
            {
                if (StringUtils.isBlank(t.getAddr()))
                {
                    continue;
                }
                // Example: sub index "3-5" gives [3,5] and the loop below adds rows 3, 4 and 5;
                // "7" gives [7] and one row; blank or non-numeric text gives [0].
                int subIndexRange[] = analyseSubIndexRange(t);
               
                if(subIndexRange.length ==2)
                {
                	subIndex1 = subIndexRange[0];
                	subIndex2 = subIndexRange[1];
                }
                else if(subIndexRange.length ==1)
                {
                	subIndex1 = subIndexRange[0];
                	subIndex2 = subIndexRange[0];
                }

                // a sub index range "a-b" expands into one row per index
                for (int j=subIndex1; j<=subIndex2; j++)
                {
                    try
                    {
                    	// A single index reuses the parsed model. A range clones it for each index
                    	// and appends "[j]" to the variable name, so "v" becomes "v[3]" and each
                    	// expanded row is its own model.
                    	if(subIndexRange.length<=1)
                    	{
                    		thisRow = t;
                    	}
                    	else
                    	{
                    		thisRow = (TemplateModel)t.clone();
                    		thisRow.setVarName(thisRow.getVarName()+"["+j+"]");
                    	}
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
                	// The sub index is replaced by the single index, so "3-5" becomes "3", "4" and
                	// "5" on the clones.
                	thisRow.setSubIndex(j+"");
                    sheetNode.getAllRow().add(thisRow);
                    // All rows expanded from one sheet row get the same id, the sheet row number.
                    thisRow.setId(i);
                    DataNode node = new DataNode();
                    node.setName(thisRow.getVarName());
                    node.setModel(thisRow);
                    node.getAllRow().add(thisRow);
                    thisRow.setNode(node);
                    node.setNodeType(DataNode.NODETYPE_ROW);
                    node.setId(thisRow.getId());
                    
                    
                    // Only the first expanded row may end the current group, so all rows from one
                    // sheet row stay together. A column 0 cell that is not a merged continuation
                    // starts a new group.
                    if (!isMergeBody(sheet, sheet.getRow(i)[0]) && j == subIndex1)
                    {
                        group = null;
                    }
                    // The inherited index is also the lastId later parsed as the group index.
                    if (!isMergeBody(sheet, sheet.getRow(i)[2]))
                    {
                        lastId = thisRow.getIndex();
                    }
                    else
                    {
                        thisRow.setIndex(lastId);
                    }
                    if (!isMergeBody(sheet, sheet.getRow(i)[12]))
                    {
                        lastsendType = thisRow.getSendType();
                    }
                    else
                    {
                        thisRow.setSendType(lastsendType);
                    }
                    // A group takes its name, model and id from its first row.
                    if (group == null)
                    {
                        group = new DataNode();
                        group.setNodeType(DataNode.NODETYPE_GROUP);
                        group.setName(thisRow.getInfoName());
                        group.setModel(thisRow);
                        group.setId(thisRow.getId());
                        try
                        {
                            // lastId is null or non-numeric when the index cell is blank or text;
                            // parseInt then throws NumberFormatException and the group index is
                            // left unset.
                            group.setIndex(Integer.parseInt(lastId));
                        }
                        catch (NumberFormatException e)
                        {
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
     * Returns two bounds for "a-b", one value for a plain integer, and [0] otherwise, including
     * null, blank and overflowing text. Example: "99999999999-1" matches the range pattern, but
     * its first bound overflows int. The whole text then fails as one integer too, so [0] is
     * returned. "9-2" gives [9,2], and for it the loop in parseSheets adds no row.
     */
    public static int[] analyseSubIndexRange(TemplateModel t)
    {
        int retIndex[] = null;
        if(t!=null && t.getSubIndex()!=null)
        {
            if(t.getSubIndex().matches("\\d+-\\d+"))
            {
                String[] subIndexs = t.getSubIndex().split("-");
                if(subIndexs!=null && subIndexs.length ==2)
                {
                    try
                    {
                        retIndex = new int[2];
                        retIndex[0] = Integer.parseInt(subIndexs[0]);
                        retIndex[1] = Integer.parseInt(subIndexs[1]);
                        return retIndex;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Reached for any non-range text and when a range bound fails to parse.
            try
            {
                retIndex = new int[1];
                retIndex[0] = Integer.parseInt(t.getSubIndex());
                return retIndex;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        retIndex = new int[1];
        retIndex[0]=0;
        return retIndex;
    }

    /**
     * Builds the same sheet, group and row tree as parseSheets from TemplateButtonModel rows,
     * without sub-index expansion or send-type inheritance. A group starts at each column 0 cell
     * that is not a merged continuation. The header still comes from getHeader, so it is null when
     * row 1 has fewer than READCOLS cells.
     */
    public static DataNode parseButtonSheets(Sheet sheet)
    {
        if (sheet == null)
        {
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

        sheetNode.setHeader(getHeader(sheet.getRow(1)));
        for (int i = 2; i < rows; i++)
        {
            TemplateButtonModel thisRow = parseButtonRow(sheet.getRow(i));
            if (thisRow != null)
            {
            	sheetNode.getAllRowButton().add(thisRow);
            	thisRow.setId(i);
                DataNode node = new DataNode();
                node.setButtonModel(thisRow);
                node.getAllRowButton().add(thisRow);
                thisRow.setNode(node);
                node.setNodeType(DataNode.NODETYPE_ROW);
                node.setId(thisRow.getId());
                node.setParent(group);

                if (!isMergeBody(sheet, sheet.getRow(i)[0]))
                {
                    group = null;
                }
                if (!isMergeBody(sheet, sheet.getRow(i)[2]))
                {
                    lastId = thisRow.getIndex();
                }
                else
                {
                    thisRow.setIndex(lastId);
                }

                if (group == null)
                {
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
     * Copies the text of columns 0 to 13, by position and unchanged, onto the model fields.
     * Returns null for fewer than READCOLS cells, so the caller skips the row.
     */
    public  static TemplateModel parseRow(Cell[] cells)
    {
        TemplateModel model = new TemplateModel();
        if (cells == null || cells.length <READCOLS)
        {
            return null;
        }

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
        // columns 14 and 15 are optional, as in ExcelUtils.parseRow
        if (cells.length > 14)
            model.setReadType(cells[14].getContents());
        if (cells.length > 15)
            model.setCanChannel(cells[15].getContents());
        
       
        return model;

    }

    /**
     * Reads columns 0 to 3 as name, index, command and data bit; more cells are ignored and fewer
     * give null.
     */
    public static TemplateButtonModel parseButtonRow(Cell[] cells)
    {
        TemplateButtonModel model = new TemplateButtonModel();
        if (cells == null || cells.length < READCOLSBUTTON)
        {
            return null;
        }

        model.setInfoName(cells[0].getContents());
        model.setIndex(cells[1].getContents());
        model.setCommand(cells[2].getContents());
        model.setDatabit(cells[3].getContents());
        
       
        return model;

    }

    /**
     * Keeps only the non-blank cell texts, untrimmed and in column order, so a blank cell between
     * "A" and "B" gives ["A", "B"] with no entry for the blank column.
     */
    public static String[] getHeader(Cell[] cells)
    {
        if (cells == null || cells.length < READCOLS)
        {
            return null;
        }
        ArrayList<String> headers = new ArrayList<String>();
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i].getContents() != null && cells[i].getContents().trim().length() > 0)
                headers.add(cells[i].getContents());
        }
        return headers.toArray(new String[headers.size()]);
    }

    /**
     * Created by getSheet for one file (wfile) and reused for it until writeData or saveFile writes
     * and closes it; then it is cleared, so the next call opens the file again.
     */
    private static WritableWorkbook wbook;
    private static File wfile;
    /**
     * Uses only each header's name and passes on to the string version.
     */
    public static void writeHeader(String fileName, String sheetName, TableHeader[] header)
    {
        String strs[] = new String[header.length];
        for (int i = 0; i < strs.length; i++)
        {
            strs[i] = header[i].getName();
        }
        writeHeader(fileName, sheetName, strs);
    }

    /**
     * Puts the names into row 0, from column 0 on, of the named sheet in the shared workbook. They
     * reach the file when writeData or saveFile writes that workbook, or when getSheet moves to
     * another file.
     */
    public static void writeHeader(String fileName, String sheetName, String[] header)
    {
        WritableWorkbook wbook = null;
        try
        {
            File file = new File(fileName);
            int sheetid = 0;
            
				WritableSheet sheet = null;
				 {
				    sheet = getSheet(fileName, sheetName);

				}
				
				for (int i = 0; i < header.length; i++)
				{
				    Label cell = new Label(i, 0, header[i]);
				    sheet.addCell(cell);
				}
			
        }
        catch (RowsExceededException e)
        {
        	LogUtil.logError(e);
            e.printStackTrace();
        }
        catch (WriteException e)
        {
        	LogUtil.logError(e);
            e.printStackTrace();
        }
        catch (IOException e)
        {
        	LogUtil.logError(e);
            e.printStackTrace();
        }
        finally
        {
            writeWorkbook(wbook);
        }

    }

    /**
     * Returns the position of the named sheet, or -1 when a name is blank or no sheet matches. The
     * shared workbook is checked first, because a sheet added by getSheet exists only there until
     * the workbook is written.
     */
    public static int hasSheetByName(String fileName, String sheetName)
    {
        int ret = -1;
        if (StringUtils.isBlank(fileName) || StringUtils.isBlank(sheetName))
        {
            return ret;
        }
        File f = new File(fileName);
        if (wbook == null || !f.equals(wfile) || !f.exists() || !f.isFile())
        {
            // no shared workbook open for this file: its sheets are the ones written to it
            return ExcelUtils.hasSheetByName(fileName, sheetName);
        }
        WritableSheet[] sheets = wbook.getSheets();
        for (int i = 0; i < sheets.length; i++)
        {
            try
            {
                if (sheetName.equals(sheets[i].getName()))
                {
                    ret = i;
                    break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return ret;
    }
 
    /**
     * The shared workbook is reused only if it was made for this file and the file is an existing
     * regular file; another file's workbook is written and closed first, and an existing file is
     * opened as a writable copy. The named sheet is looked up there, or appended if missing.
     * Otherwise a new workbook is created over the file with this sheet at position 0.
     */
    private static WritableSheet getSheet(String fileName, String sheetName) throws IOException
    {
        WritableSheet wsheet = null;
        File file = null;
        
        file = new File(fileName);

        // A workbook open for another file is written and closed first, so only one file is held
        // at a time.
        if (wbook != null && !file.equals(wfile))
        {
            saveFile();
        }
        if (wbook == null && file.exists() && file.isFile())
        {
            try
            {
                // The existing content is copied into a writable workbook that writes back over
                // the same file. If the file can't be read as a workbook, wbook stays null and the
                // code below creates an empty workbook over it.
                wbook = Workbook.createWorkbook(file, Workbook.getWorkbook(file));
                wfile = file;
            }
            catch (BiffException e)
            {
                LogUtil.logError(e);
                e.printStackTrace();
            }
        }
        if (file.exists() && file.isFile() && wbook != null)
        {
            WritableSheet[] sheets = wbook.getSheets();
            int sheetid = -1;
            for (int i = 0; i < sheets.length; i++)
            {
                if (sheets[i].getName().equals(sheetName))
                {
                    sheetid = i;
                    break;
                }
            }
            if (sheetid == -1)
            {
                wsheet = wbook.createSheet(sheetName, wbook.getNumberOfSheets());
                return wsheet;
            }

            wsheet = wbook.getSheet(sheetid);
            return wsheet;
        }
        
        

        // Reached when the file does not exist yet or could not be opened; the new workbook holds
        // only this sheet.
        WorkbookSettings wbs = new WorkbookSettings();
        wbs.setGCDisabled(true);
        wbook = Workbook.createWorkbook(file, wbs);
        wfile = file;
        wsheet = wbook.createSheet(sheetName, 0);
		   
        return wsheet;
    }
    /**
     * Appends after the sheet's current rows and returns the new row count. Example: 3 existing
     * rows and 2 arrays fill rows 3 and 4 and return 5. A null or empty array still takes a row
     * slot. Write errors return -1, and IOException is rethrown after logging. The shared workbook
     * is written, closed and cleared on every path.
     */
    public static int writeData(String fileName, String sheetName, List<String[]> data) throws IOException
    {
        int count = 0;
        int start = 1;
        WritableSheet wsheet = null;
        try
        {
            wsheet = getSheet(fileName, sheetName);

            // getRows counts up to the last used row, so a sheet holding only a header in row 0
            // gets its data from row 1.
            start = wsheet.getRows();
            count = start + data.size();
            for (int i = 0; i < data.size(); i++)
            {
                String[] col = data.get(i);
                if (col != null && col.length > 0)
                {
                    for (int j = 0; j < col.length; j++)
                    {
                        // getCellData makes each string a number or a text cell, at column j of
                        // row i + start.
                        WritableCell cell = getCellData(j, i + start, col[j]);
                        wsheet.addCell(cell);
                    }
                }
            }
            
        }
        catch (RowsExceededException e)
        {
        	LogUtil.logError(e);
            e.printStackTrace();
            count = -1;
        }
        catch (WriteException e)
        {
        	LogUtil.logError(e);
            e.printStackTrace();
            count = -1;
        }
        catch (IOException e)
        {
        	LogUtil.logError(e);
            e.printStackTrace();
            count = -1;
            throw e;
        }
        finally
        {
        	writeWorkbook(wbook);
            closeWritableWorkbook(wbook);
            wbook = null;
        }


        return count;
    }

    private static void closeWorkbook(Workbook book)
    {
        if (book == null)
            return;
        
        book.close();      
        
       
    }
 
    /**
     * Writes the cells to the workbook's file; an IOException is only printed, so callers see no
     * failure.
     */
    private static void writeWorkbook(WritableWorkbook wbook)
    {
        if (wbook == null)
            return;
        
        try
        {
            wbook.write();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
    }

    
    private static void closeWritableWorkbook(WritableWorkbook wbook)
    {
        if (wbook == null)
            return;
        try
        {
            wbook.close();
        }
        catch (WriteException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
    }
    /**
     * Commas are removed first, so "1,234.50" becomes the number 1234.5. Only unsigned decimal
     * text becomes a Number cell, so "-3", "1e5" and "" stay text Labels, and null is written as
     * an empty Label.
     */
    public static WritableCell getCellData(int col, int row, String data)
    {
        WritableCell cell = null;
        WritableCellFormat format = null;
        if (data == null)
            data = "";
        data = data.replace(",", "");
        try
        {
            if (data.matches("(\\d+)(\\.\\d+)?"))
            {
                format = new WritableCellFormat(new NumberFormat("#.00"));
                Double dat = Double.parseDouble(data);
                cell = new jxl.write.Number(col, row, dat);
            }
            else if (data.matches("(\\d+)"))
            {
                Double dat = Double.parseDouble(data);
                cell = new jxl.write.Number(col, row, dat);
            }
            else
            {
                cell = new Label(col, row, data.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return cell;
    }

    /**
     * True only when the cell lies inside a merged range but is not that range's top-left cell.
     * Ranges are checked in order, and the first one that starts at or contains the cell decides.
     * Example: for a range over rows 2 to 4 of column 0, the row 2 cell gives false and the row 3
     * cell gives true. A cell outside every range gives false.
     */
    public static boolean isMergeBody(Sheet sheet, Cell cell)
    {
        boolean ret = false;
        Range[] ranges = sheet.getMergedCells();
        for (Range range : ranges)
        {
            int startRow = range.getTopLeft().getRow();
            int startCol = range.getTopLeft().getColumn();
            int endRow = range.getBottomRight().getRow();
            int endCol = range.getBottomRight().getColumn();
            if (range.getTopLeft().equals(cell))
            {
                ret = false;
                break;
            }
            if (cell.getColumn() <= endCol && cell.getColumn() >= startCol && cell.getRow() >= startRow
                    && cell.getRow() <= endRow)
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Each string is read as hexadecimal and kept as its low byte, so "1A" gives 0x1A, "1FF" gives
     * 0xFF and unparsable text gives 0. The count is half the number of strings, rounded down, so
     * 5 strings give 2. The address is parsed as decimal, and a non-numeric one throws
     * NumberFormatException to the caller.
     */
    public static ModbusModel getModbusCmd(String addr, String datas[])
    {
        ModbusModel model = new ModbusModel();
        int num = datas.length;
        model.setNum(num / 2);
        byte[] data = new byte[num];
        for (int i = 0; i < datas.length; i++)
        {
            int nums = 0;
            try
            {
                nums = Integer.parseInt(datas[i], 16);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            data[i] = (byte) (nums & 0xFF);
        }
        model.setData(data);
        model.setAddr(Integer.parseInt(addr));
        return model;
    }

    /**
     * Makes a writable copy that writes back over the same file and lets the service change its
     * cells. It then writes, closes both workbooks and prints the elapsed milliseconds. On any
     * exception a copy that was made is still written and closed, so changes made before the
     * failure are saved, and false is returned.
     */
    public static boolean modifyExcel(File file, ExcelService excelService)
    {
        Workbook rwb = null;
        WritableWorkbook wwb = null;
        try
        {
          
            long time = System.currentTimeMillis();
            rwb = Workbook.getWorkbook(file);
            wwb = Workbook.createWorkbook(file, rwb);           
            excelService.setCellParam(wwb);
            wwb.write();
            wwb.close();
            rwb.close();
           
            System.out.println("用时：" + (System.currentTimeMillis() - time));

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (wwb != null)
            {
                try
                {
                    wwb.write();
                    wwb.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
                catch (WriteException e1)
                {

                    e1.printStackTrace();
                }
            }
            if (rwb != null)
            {
                rwb.close();
            }
            return false;
        }
    }

    public static void main(String[] args)
    {
    }

    /**
     * Writes, closes and clears the shared workbook.
     */
    public static void saveFile() {
		writeWorkbook(wbook);
		closeWritableWorkbook(wbook);
		wbook = null;
		
	}

}
