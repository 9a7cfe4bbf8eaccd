/*
 * Holds one spreadsheet template, read through ExcelUtils, as a single shared instance, and links
 * its sheets together. loadTemplate(String) gives each sheet a role by its position in the
 * workbook. It matches the main, fault-address and correction sheets to the rows of register sheet
 * 0 by address and sub-index. It groups parameter sheets into maps and copies project-parameter
 * values into the shared ConfigModel. Sheet order matters: sheet 0 must be parsed before sheets 4
 * and 5, and sheets 2 and 7 before sheets 5 and 8. Each load ends in reflashTemplate, which
 * rebuilds the flat row and group lists, tells ModbusDeviceController and fires a LOADTEMPLATE
 * event to the registered listeners.
 */
package cn.com.teltavio.core.service.impl;

import cn.com.teltavio.core.model.BitInfoModel;
import cn.com.teltavio.core.model.ConfigModel;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DataTypeModel;
import cn.com.teltavio.core.model.FirmwareModel;
import cn.com.teltavio.core.model.ModbusEvent;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.ModbusEventListener;
import cn.com.teltavio.core.service.TemplateLoad;
import cn.com.teltavio.core.util.DataTypeUtils;
import cn.com.teltavio.core.util.ExcelUtils;
import cn.com.teltavio.core.util.StringUtils;
import cn.com.teltavio.core.util.TiCommandCompare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TemplateController implements TemplateLoad{
    /**
     * Created eagerly and reached only through getInstance; the constructor is private.
     */
    private static final TemplateController instance=new TemplateController();
    /**
     * Groups built from the parameter sheet, keyed by the info-array text of the last qualifying
     * row in each group; it is cleared and rebuilt on every paraseParamConfig(DataNode) call.
     */
    private final Map<String,List<DataNode>> paramConfigMap=new HashMap<String,List<DataNode>>();
    /**
     * Filled from sheet 9 by the two-argument paraseParamConfig, keyed by device value instead of
     * info array.
     */
    private final Map<String,List<DataNode>> otherParamConfigMap=new HashMap<String,List<DataNode>>();
    /**
     * Filled from sheet 10 in the same way as otherParamConfigMap.
     */
    private Map<String,List<DataNode>> otherRegisterMap=new HashMap<String,List<DataNode>>();
    private Map<String, DataNode> cellInfo=new HashMap<String, DataNode>();
    /**
     * Sheets whose rows and sub-nodes reflashTemplate flattens into allrows and groups;
     * loadTemplate(String) puts only sheet 1 here.
     */
    private final List<DataNode> templates = new ArrayList<DataNode>();
    /**
     * loadTemplate(String) fills this with sheet 0 alone, and its first element is the reference
     * row list that the cell-info, main, fault and correction parsers search.
     */
    private final List<DataNode> registers = new ArrayList<DataNode>();
    private final List<DataNode> otherRegisters = new ArrayList<DataNode>();
    private final List<DataNode> functionButtonSheet = new ArrayList<DataNode>();
    private final List<DataNode> otherParamConfig = new ArrayList<DataNode>();
    /**
     * Notified in insertion order by fireEvent; addModbusListener keeps out entries that are equal
     * to one already present.
     */
    private List<ModbusEventListener> mylistener=new ArrayList<ModbusEventListener>();
    /**
     * Derived view, cleared and rebuilt from templates on every reflashTemplate call.
     */
    private List<TemplateModel> allrows=new ArrayList<TemplateModel>();
    private List<DataNode> groups= new ArrayList<DataNode>();
    /**
     * Only read and replaced through its accessors here; nothing in this class fills it.
     */
    private Map<String,DataNode> registerMap=new HashMap<String,DataNode>();
    private DataNode paramConfig=new DataNode();
    private DataNode faultSheet=null;
    private DataNode faultAddrSheet=null;
    private DataNode correctionSheet;
    private DataNode mainSheet=null;
    private DataNode recordSheet=null;
    private DataNode projectParamSheet=null;

    /**
     * The firmware map and list are only cleared and returned here, through methods synchronized
     * on the instance.
     */
    private Map<String, DataNode> firmwareMap=new HashMap<String, DataNode>();
    private List<FirmwareModel> firmwareList = new LinkedList<FirmwareModel>();
    private Map<String, TemplateModel> odEventMap=new HashMap<String, TemplateModel>();
    
    /**
     * Empties only the firmware collections and leaves all template state in place.
     */
    public synchronized void clear()
    {
        firmwareMap.clear();
        firmwareList.clear();
    }
    
    /**
     * Returns the live map rather than a copy, so the lock covers only the fetch and not later use
     * by the caller.
     */
    public synchronized Map<String, DataNode> getFirmwareMap()
    {
        return firmwareMap;
    }
    
    public synchronized List<FirmwareModel> getFirmwareList()
    {
        return firmwareList;
    }

    public DataNode getProjectParamSheet() {
        return projectParamSheet;
    }

    public void setProjectParamSheet(DataNode projectParamSheet) {
        this.projectParamSheet = projectParamSheet;
    }
    public DataNode getFaultSheet()
    {
        return faultSheet;
    }
    
    public DataNode getMainSheet()
    {
        return mainSheet;
    }
    
    public DataNode getCorrectionSheet()
    {
        return correctionSheet;
    }
    
    public void setCorrectionSheet(DataNode correctionSheet)
    {
        this.correctionSheet = correctionSheet;
    }

    private TemplateController()
    {
    }
    /**
     * Only the parameter type acts on the file: the first sheet replaces templates and is
     * regrouped into paramConfigMap. Any other type, or a null or empty read, leaves templates as
     * it was, but reflashTemplate still runs and listeners are still notified.
     */
    @Override
    public void loadTemplate(String fileName,int type){
        List<DataNode> list = ExcelUtils.readFromFile(fileName);
        if (type == TEMPTYPE_PARAM && list != null && list.size() > 0) {
            templates.clear();
            paramConfig = list.get(0);
            templates.add(list.get(0));
            paraseParamConfig(paramConfig);
        }
        reflashTemplate();
    }
    
    /**
     * Resets the list-based sheet holders first. The single-sheet fields (faultSheet, mainSheet
     * and so on) are assigned only when the workbook has that many sheets, so a shorter workbook
     * leaves them holding values from an earlier load. If the read returns null, nothing is
     * cleared but reflashTemplate still fires.
     */
    @Override
    public List<DataNode> loadTemplate(String fileName)
    {
        List<DataNode> list = ExcelUtils.readFromFile(fileName);
        if (list != null) {
            templates.clear();
            functionButtonSheet.clear();
            registers.clear();
            otherParamConfig.clear();
            otherRegisters.clear();
            // each sheet's role is given by its position in the workbook
            for (int i = 0; i < list.size(); i++) {
                // Sheet 0 must come first because sheets 4, 5 and 8 look up rows in registers.
                if (i == 0) {
                    registers.add(list.get(i));
                    parseCellInfo(registers);
                } else if (i == 1) {
                    // This is the only sheet added to templates, so allrows and groups reflect
                    // sheet 1 alone after this load.
                    paramConfig = list.get(i);
                    templates.add(list.get(i));
                    paraseParamConfig(paramConfig);
                } else if (i == 2) {
                    faultSheet=list.get(i);
                } else if (i == 3) {
                    functionButtonSheet.add(list.get(i));
                } else if (i == 4) {
                    // Relies on registers being set by sheet 0 earlier in this loop.
                    mainSheet=list.get(i);
                    parseMain(mainSheet,registers);
                } else if (i == 5) {
                    // Also needs faultSheet from sheet 2, which the loop has already assigned by
                    // this index.
                    faultAddrSheet=list.get(i);
                    parseFaultInRegister(faultAddrSheet,registers,faultSheet);
                } else if (i == 6) {
                    recordSheet = list.get(i);
                } else if (i == 7) {
                    correctionSheet = list.get(i);
                } else if (i == 8) {
                    // parseProParam may call parsecorrection on correctionSheet, which index 7 set
                    // just before.
                    projectParamSheet = list.get(i);
                    parseProParam(projectParamSheet);
                } else if (i == 9) {
                    // Sheets 9 and 10 are grouped by device value into their own maps, leaving
                    // paramConfigMap untouched.
                    otherParamConfig.add(list.get(i));
                    paraseParamConfig(list.get(i),otherParamConfigMap);
                } else if(i==10) {
                    otherRegisters.add(list.get(i));
                    paraseParamConfig(list.get(i),otherRegisterMap);
                }
            }
        }
        reflashTemplate();
        return templates;
    }
    /**
     * Gives -1 for any text that is not a plain integer, null included, because the Exception
     * catch also takes the NumberFormatException that Integer.parseInt throws on null; for example
     * "7" gives 7 and "abc" gives -1.
     */
    private int parseInt(String s)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (Exception e)
        {
            
        }
        return -1;
    }
    /**
     * Each row's address picks one ConfigModel setting and its initial value becomes that setting.
     * For example, a row with address "3" and value "1" calls setScan(1). Addresses outside 1 to
     * 9, including unparsable ones (-1), are ignored. A later row with the same address overwrites
     * an earlier one.
     */
    public void parseProParam(DataNode projectParamSheet)
    {
        if(projectParamSheet!=null)
        {
            List<TemplateModel> allRows=projectParamSheet.getAllRow();
            if(allRows!=null && allRows.size()>0)
            {
                ConfigModel cfmodel=ConfigurationController.getInstance().getConfiguration();
                TemplateModel t=null;
                int initVal=-1;
                for(int i=0;i<allRows.size();i++)
                {
                    t=allRows.get(i);
                    if(t!=null)
                    {
                        initVal=parseInt(t.getInitVal());
                        switch (parseInt(t.getAddr()))
                        {
                            case 1:
                                cfmodel.setUpdateType(initVal);
                                break;
                            case 2:
                                cfmodel.setScanLength(initVal);
                                break;
                            case 3:
                                cfmodel.setScan(initVal);
                                break;
                            case 4:
                                cfmodel.setNetId(initVal);
                            break;
                            case 5:
                                cfmodel.setCalibViewType(initVal);
                                break;
                            case 6:
                                // A calibration type of zero or below, including a missing value
                                // (-1), links the correction sheet's rows to register nodes; this
                                // depends on correctionSheet and registers being loaded already.
                                cfmodel.setCalibrationType(initVal);
                                if(initVal<=0)
                                    parsecorrection(correctionSheet,registers);
                                break;
                            case 7:
                                cfmodel.setUpdateViewType(initVal);
                                break;
                            case 8:
                                cfmodel.setUpdateProtocol(initVal);
                                break;
                            case 9:
                                // A missing or unparsable value is stored as 0 instead of -1.
                                cfmodel.setReadRecord(initVal==-1 ? 0 : initVal);
                                break;
                        }
                    }
                }
            }
        }
    }
    /**
     * For each sub-node of the sheet it builds a writable group node that shares, rather than
     * copies, the rows that have both a non-blank info array and a non-blank fault value. The
     * group is filed under the info array of the last such row. For example, rows with info arrays
     * "A" then "B" put a two-row group under "B". A group with no qualifying rows is filed under
     * the null key.
     */
    public void paraseParamConfig(DataNode param)
    {
        if(param!=null && param.getSub().size()>0)
        {
            Comparator<DataNode> com=new Comparator<DataNode>() {
                @Override
                public int compare(DataNode o1, DataNode o2) {
                    int index1=0,index2=0;
                    try
                    {
                        index1=o1.getIndex();
                    }
                    catch (NumberFormatException e)
                    {
                        
                    }
                    try
                    {
                        index2=o2.getIndex();
                    }
                    catch (NumberFormatException e)
                    {
                        
                    }
                    if(index1-index2<0)
                    {
                        return -1;
                    }
                    else if(index1-index2==0)
                    {
                        return 0;
                    }
                    return 1;
                }
            };
            // Clearing here means only the most recently parsed sheet is kept in the map.
            paramConfigMap.clear();
            int len=param.getSub().size();
            for(int i=0;i<len;i++)
            {
                DataNode src=param.getSub().get(i);
                if(src!=null)
                {
                    // The new group keeps its source sub-node as parent, so callers can reach the
                    // unfiltered rows.
                    DataNode d=new DataNode();
                    d.setParent(src);
                    d.setCanWrite(true);
                    d.setNodeType(DataNode.NODETYPE_GROUP);
                    d.setId(src.getIndex());
                    d.setName(src.getName());
                    TemplateModel t=null;
                    String page=null;
                    for(int j=0;j<src.getAllRow().size();j++)
                    {
                        t=src.getAllRow().get(j);
                        if(t!=null && !StringUtils.isBlank(t.getInfoArray()) && !StringUtils.isBlank(t.getFault()))
                        {
                            d.getAllRow().add(t);
                            page=t.getInfoArray();
                        }
                    }
                    List<DataNode> configList=paramConfigMap.get(page);
                    if(configList==null)
                    {
                        configList=new ArrayList<DataNode>();
                        paramConfigMap.put(page, configList);
                    }
                    configList.add(d);
                }
            }
        }
    }
    /**
     * Same grouping as the one-argument version, but rows qualify by a non-blank device value,
     * groups are keyed by the last qualifying row's device value, and the caller's map is cleared
     * and filled instead of paramConfigMap.
     */
    public void paraseParamConfig(DataNode param,Map<String, List<DataNode>> configMap)
    {
        if(param!=null && param.getSub().size()>0)
        {
            Comparator<DataNode> com=new Comparator<DataNode>() {
                @Override
                public int compare(DataNode o1, DataNode o2) {
                    int index1=0,index2=0;
                    try
                    {
                        index1=o1.getIndex();
                    }
                    catch (NumberFormatException e)
                    {
                        
                    }
                    try
                    {
                        index2=o2.getIndex();
                    }
                    catch (NumberFormatException e)
                    {
                        
                    }
                    if(index1-index2<0)
                    {
                        return -1;
                    }
                    else if(index1-index2==0)
                    {
                        return 0;
                    }
                    return 1;
                }
            };
            // Clears the caller's map, so each sheet parsed into it replaces whatever the map held
            // before.
            configMap.clear();
            int len=param.getSub().size();
            for(int i=0;i<len;i++)
            {
                DataNode src=param.getSub().get(i);
                if(src!=null)
                {
                    DataNode d=new DataNode();
                    d.setParent(src);
                    d.setCanWrite(true);
                    d.setNodeType(DataNode.NODETYPE_GROUP);
                    d.setId(src.getIndex());
                    d.setName(src.getName());
                    TemplateModel t=null;
                    String deviceType=null;
                    for(int j=0;j<src.getAllRow().size();j++)
                    {
                        t=src.getAllRow().get(j);
                        if(t!=null && !StringUtils.isBlank(t.getInfoArray()) && !StringUtils.isBlank(t.getDevice()))
                        {
                            d.getAllRow().add(t);
                            deviceType=t.getDevice();
                        }
                    }
                    List<DataNode> configList=configMap.get(deviceType);
                    if(configList==null)
                    {
                        configList=new ArrayList<DataNode>();
                        configMap.put(deviceType, configList);
                    }
                    configList.add(d);
                }
            }
        }
    }
    /**
     * Puts fresh nodes into the existing map, so nodes handed out before this call keep their old
     * rows.
     */
    private void initCellInfo()
    {
        cellInfo.clear();
        cellInfo.put("cellInfoVoltage", new DataNode());
        cellInfo.put("cellInfoTemperature", new DataNode());
        cellInfo.put("cellInfoBalance", new DataNode());
        cellInfo.put("cellInfoChannel", new DataNode());
    }
    /**
     * Sorts a copy of register sheet 0's rows with TiCommandCompare and sorts them by fault value:
     * "3" into the cellInfoVoltage node, "4" into cellInfoTemperature, "5" into cellInfoBalance
     * and "6" into cellInfoChannel. Rows with other values are skipped, and each bucket keeps the
     * sorted order. Only the first register node is read.
     */
    public void parseCellInfo(List<DataNode> register){
        if(register!=null && register.size()>0){
            initCellInfo();
            DataNode balance=cellInfo.get("cellInfoBalance");
            DataNode temperature=cellInfo.get("cellInfoTemperature");
            DataNode voltage=cellInfo.get("cellInfoVoltage");
            DataNode channelInfo=cellInfo.get("cellInfoChannel");
            List<TemplateModel> voltageList=voltage.getAllRow();
            voltageList.clear();
            List<TemplateModel> tempList=temperature.getAllRow();
            tempList.clear();
            List<TemplateModel> balanceList=balance.getAllRow();
            balanceList.clear();
            List<TemplateModel> channelList=channelInfo.getAllRow();
            channelList.clear();
            List<TemplateModel> list=new ArrayList<TemplateModel>();
            // A copy is sorted so the register sheet's own row order stays unchanged.
            list.addAll(register.get(0).getAllRow());
            if(list!=null)
            {
                Collections.sort(list, new TiCommandCompare());
            }
            if(list!=null && list.size()>0){
                for(int i=0;i<list.size();i++){
                    TemplateModel t=list.get(i);
                    if(t!=null && "3".equals(t.getFault())){
                        voltageList.add(t);
                    }
                    if(t!=null && "4".equals(t.getFault())){
                        tempList.add(t);
                    }
                    if(t!=null && "5".equals(t.getFault())){
                        balanceList.add(t);
                    }
                    if(t!=null && "6".equals(t.getFault())){
                        channelList.add(t);
                    }
                }
            }
        }
    }
    /**
     * Sorts the main sheet's rows in place, then replaces them position by position with the
     * matching register row objects. A main row without a match becomes a null placeholder, so
     * positions still line up. For example, main rows 10/0 and 12/1 against registers holding only
     * 10/0 give [register row 10/0, null]. Before the replacement, the main rows are handed to a
     * new node set as the main sheet's parent.
     */
    public void parseMain(DataNode main,List<DataNode> register)
    {
        if(main!=null && main.getAllRow()!=null)
        {
            if(register!=null && register.size()>0)
            {
                DataNode parent=new DataNode();
                parent.setAllRow(main.getAllRow());
                main.setParent(parent);
                List<TemplateModel> retList=new ArrayList<TemplateModel>();
                List<TemplateModel> list=new ArrayList<TemplateModel>();
                list.addAll(register.get(0).getAllRow());
                if(list!=null)
                {
                    Collections.sort(list, new TiCommandCompare());
                }
                List<TemplateModel> mainList=main.getAllRow();
                if(mainList!=null)
                {
                    Collections.sort(mainList, new TiCommandCompare());
                }
                if(mainList!=null && mainList.size()>0)
                {
                    TemplateModel t=null,tm=null;
                    boolean find=false;
                    for(int i=0;i<mainList.size();i++)
                    {
                        t=mainList.get(i);
                        find=false;
                        for(int j=0;j<list.size();j++)
                        {
                            tm=list.get(j);
                            // Rows match when address and sub-index strings are equal; the first
                            // register row that matches is used.
                            if(tm!=null 
                                    && tm.getAddr().equals(t.getAddr()) 
                                    && tm.getSubIndex().equals(t.getSubIndex()))
                            {
                                retList.add(tm);
                                find=true;
                                break;
                            }
                        }
                        if(!find)
                        {
                            retList.add(null);
                        }
                    }
                }
                main.setAllRow(retList);
            }
        }
    }
    /**
     * Takes the correction rows from the models of the correction sheet's sub-nodes, not from its
     * own rows. It gives each of them the node of the register row with the same address and
     * sub-index. Unmatched or null models are left as they were, and the correction sheet's
     * structure is not rebuilt.
     */
    public void parsecorrection(DataNode correction,List<DataNode> register)
    {
        if(correction!=null && correction.getAllRow()!=null)
        {
            if(register!=null && register.size()>0)
            {
                List<TemplateModel> list=new ArrayList<TemplateModel>();
                list.addAll(register.get(0).getAllRow());
                if(list!=null)
                {
                    Collections.sort(list, new TiCommandCompare());
                }
                List<TemplateModel> correctionList=new ArrayList<TemplateModel>();
                List<DataNode> sub=correction.getSub();
                if(sub!=null && sub.size()>=0)
                {
                    for(DataNode dn:sub)
                    {
                        correctionList.add(dn.getModel());
                    }
                }
                if(correctionList!=null)
                {
                    Collections.sort(correctionList, new TiCommandCompare());
                }
                if(correctionList!=null && correctionList.size()>0)
                {
                    TemplateModel t=null,tm=null;
                    for(int i=0;i<correctionList.size();i++)
                    {
                        t=correctionList.get(i);
                        if(t!=null)
                        {
                            for(int j=0;j<list.size();j++)
                            {
                                tm=list.get(j);
                                if(tm!=null 
                                        && tm.getAddr().equals(t.getAddr()) 
                                        && tm.getSubIndex().equals(t.getSubIndex()))
                                {
                                    t.setNode(tm.getNode());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Aligns the fault-address sheet with register rows the same way parseMain aligns the main
     * sheet, with null where nothing matches. It also fills each matched register row's bit list
     * from the fault sheet passed as faults, so those register rows carry their fault-bit names.
     */
    public void parseFaultInRegister(DataNode fault,List<DataNode> register,DataNode faults)
    {
        if(fault!=null && fault.getAllRow()!=null)
        {
            if(register!=null && register.size()>0)
            {
                List<TemplateModel> retList=new ArrayList<TemplateModel>();
                List<TemplateModel> list=new ArrayList<TemplateModel>();
                list.addAll(register.get(0).getAllRow());
                if(list!=null)
                {
                    Collections.sort(list, new TiCommandCompare());
                }
                List<TemplateModel> faultList=fault.getAllRow();
                if(faultList!=null)
                {
                    Collections.sort(faultList, new TiCommandCompare());
                }
                if(faultList!=null && faultList.size()>0)
                {
                    TemplateModel t=null,tm=null;
                    boolean find=false;
                    for(int i=0;i<faultList.size();i++)
                    {
                        t=faultList.get(i);
                        find=false;
                        for(int j=0;j<list.size();j++)
                        {
                            tm=list.get(j);
                            if(tm!=null 
                                    && tm.getAddr().equals(t.getAddr()) 
                                    && tm.getSubIndex().equals(t.getSubIndex()))
                            {
                                parseFault(tm, faults);
                                retList.add(tm);
                                find=true;
                                break;
                            }
                        }
                        if(!find)
                        {
                            retList.add(null);
                        }
                    }
                }
                fault.setAllRow(retList);
            }
        }
    }
    /**
     * Clears and rebuilds the row's bit list, so parsing again does not add duplicates. The bit
     * count is the data type's byte length times 8; for example, a 2-byte type checks bits 0 to
     * 15. A fault-sheet row with the same address and sub-index and fault value "3" becomes bit 3.
     * Its name comes from that row's variable name and its flag from its initial value.
     */
    private void parseFault(TemplateModel t,DataNode faults)
    {
        if(t!=null && faults!=null)
        {
            List<BitInfoModel> bitList=t.getBits();
            bitList.clear();
            DataTypeModel typeModel=DataTypeUtils.getDataType(t.getType());
            int bits=typeModel.getLen()*8;
            TemplateModel tm=null;
            for(int j=0;j<bits;j++)
            {
                tm=findFault(faults,t.getAddr(), t.getSubIndex(), ""+j);
                if(tm!=null)
                {
                    BitInfoModel bitmodel=new BitInfoModel();
                    bitmodel.setIndex(j);
                    bitmodel.setName(tm.getVarName());
                    bitmodel.setVal(t);
                    int flag=0;
                    try
                    {
                        // A non-numeric initial value prints a stack trace and leaves the flag at
                        // 0 instead of dropping the bit.
                        flag=Integer.parseInt(tm.getInitVal());
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                    bitmodel.setFlag(flag);
                    bitList.add(bitmodel);
                }
            }
        }
    }
    /**
     * Linear scan that returns the first row whose address, fault bit text and sub-index all equal
     * the arguments. It returns null when the sheet is null or no row matches; null fields in a
     * row never match.
     */
    private TemplateModel findFault(DataNode faultSheet,String addr,String index,String faultBit)
    {
        List<TemplateModel> temp=null;
        TemplateModel t=null;
        if(faultSheet!=null)
        {
            temp=faultSheet.getAllRow();
            for(Iterator iterator = temp.iterator(); iterator.hasNext();)
            {
                t = (TemplateModel) iterator.next();
                if(t.getAddr()!=null && t.getAddr().equals(addr))
                {
                    if(t.getFault()!=null && t.getFault().equals(faultBit))
                    {
                        if(t.getSubIndex()!=null && t.getSubIndex().equals(index))
                        {
                            return t;
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * Removes the first node with the same name and node type from d's parent's sub-list, or from
     * templates when d has no parent. It strips d's rows from the parent's row list and from
     * allrows, then reflashTemplate rebuilds allrows and groups from templates and notifies
     * listeners.
     */
    public void removeDateNode(DataNode d)
    {
        DataNode template=null;
        List<DataNode> list=templates;
        if(d.getParent()!=null)
        {
            list=d.getParent().getSub();
            d.getParent().getAllRow().removeAll(d.getAllRow());
        }
        allrows.removeAll(d.getAllRow());
        for(int i=0;i<list.size();i++)
        {
            template=list.get(i);
            if(template.getName().equals(d.getName()) && template.getNodeType()==d.getNodeType())
            {
                list.remove(i);
                break;
            }
        }
        reflashTemplate();
    }
    /**
     * Clearing runs after the load so it blanks the result values of the new rows; listeners have
     * already received the LOADTEMPLATE event by then.
     */
    public void templateChange(String fileName){
        loadTemplate(fileName);
        clearData();
    }
    /**
     * Rebuilds allrows and groups from every non-null template sheet. It then tells
     * ModbusDeviceController, before the listeners get the LOADTEMPLATE event, so the device side
     * sees the new template first.
     */
    @Override
    public void reflashTemplate(){
        DataNode d=null;
        allrows.clear();
        groups.clear();
        for(int i=0;i<templates.size();i++){
            d=templates.get(i);
            if(d!=null) 
            {
                allrows.addAll(d.getAllRow());
                groups.addAll(d.getSub());
            }
        }
        ModbusDeviceController.getInstance().templateProtocolChange();
        onChanged();
    }
    /**
     * Puts every sheet of the file into templates as-is, with none of the role-based parsing done
     * by loadTemplate(String); a null read leaves templates empty.
     */
    @Override
    public void initTemplate(String tempName){
        templates.clear();
        List<DataNode> list= ExcelUtils.readFromFile(tempName);
        if(list!=null){
            templates.addAll(list);
        }
        reflashTemplate();
    }

    @Override
    public List<DataNode> getTemplates(){
        return templates;
    }
    public List<DataNode> getGroups(){
        return groups;
    }
    public static TemplateController getInstance(){
        return instance;
    }   
    public List<DataNode> getRegisters()
    {
        return registers;
    }
    /**
     * Duplicates are detected with equals, so adding the same listener twice still gives one
     * notification per event.
     */
    @Override
    public void addModbusListener(ModbusEventListener listener) {
        if(!mylistener.contains(listener)){
            mylistener.add(listener);
        }
    }

    @Override
    public void removeModbusListener(ModbusEventListener listener) {
        mylistener.remove(listener);
    }
    /**
     * Blanks the result value of every row in allrows and in each register sheet; a row present in
     * both is simply blanked twice. Null entries in allrows are skipped.
     */
    public void clearData(){
        List<TemplateModel> allRow=allrows;
        if(allRow!=null && allrows.size()>0)
        {
            TemplateModel t=null;
            for(int i=0;i<allRow.size();i++)
            {
                t=allrows.get(i);
                if(t!=null)
                {
                    t.setRetVal("");
                }
            }
        }
        for(DataNode dn:registers)
        {
            allRow=dn.getAllRow();
            if(allRow!=null && allRow.size()>0)
            {
                for(TemplateModel t:allRow)
                {
                    t.setRetVal("");
                }
            }
        }
    }
    /**
     * Fires a LOADTEMPLATE event stamped with the current time in milliseconds.
     */
    public void onChanged()
    {
        ModbusEvent event=new ModbusEvent();
        event.setType(LOADTEMPLATE);
        event.setTime(System.currentTimeMillis());
        fireEvent(event);
    }

    public List<TemplateModel> getAllrows() {
        return allrows;
    }
    /**
     * Walks the listener list by index against its current size, skips null entries, and prints
     * each listener's class name to standard output before calling it.
     */
    @Override
    public void fireEvent(ModbusEvent event) {
        ModbusEventListener listener;
        for(int i=0;i<mylistener.size();i++){
            listener=mylistener.get(i);
            if(listener!=null){
                System.out.println(" templatege event "+listener.getClass().getSimpleName());
                listener.onChange(event);
            }
        }
    }

    /**
     * Returns the map itself; setRegisterMap replaces it without merging.
     */
    public Map<String, DataNode> getRegisterMap() {
        return registerMap;
    }
    public void setRegisterMap(Map<String, DataNode> registerMap) {
        this.registerMap = registerMap;
    }

    public DataNode getFaultAddrSheet() {
        return faultAddrSheet;
    }

    public List<DataNode> getFunctionButtonSheet() {
        return functionButtonSheet;
    }

    public Map<String, DataNode> getCellInfo() {
        return cellInfo;
    }

    /**
     * Replaces the map that parseCellInfo refills, so the next parse clears and fills the map
     * given here.
     */
    public void setCellInfo(Map<String, DataNode> cellInfo) {
        this.cellInfo = cellInfo;
    }

    public Map<String, List<DataNode>> getParamConfigMap() {
        return paramConfigMap;
    }

    public DataNode getParamConfig() {
        return paramConfig;
    }

    public void setParamConfig(DataNode paramConfig) {
        this.paramConfig = paramConfig;
    }

    public DataNode getRecordSheet() {
        return recordSheet;
    }

    public void setRecordSheet(DataNode recordSheet) {
        this.recordSheet = recordSheet;
    }

    public Map<String, TemplateModel> getOdEventMap() {
        return odEventMap;
    }

    public void setOdEventMap(Map<String, TemplateModel> odEventMap) {
        this.odEventMap = odEventMap;
    }

    public Map<String, List<DataNode>> getOtherParamConfigMap() {
        return otherParamConfigMap;
    }

    public List<DataNode> getOtherParamConfig() {
        return otherParamConfig;
    }

    public List<DataNode> getOtherRegisters() {
        return otherRegisters;
    }

    public Map<String, List<DataNode>> getOtherRegisterMap() {
        return otherRegisterMap;
    }

}
