/*
 * Turns the template rows of a DataNode tree into grouped read and write commands, encodes them as
 * CAN identifiers and 8-byte frames, and decodes replies back into the rows. parseCommend has to
 * run first: it stores, on each group node, per-address commands whose byte counts include gap
 * bytes between sub-indices. getNodeWriteData then lays write values into those counts, and
 * getSend/parseCmdData split each command into frames. A frame is a command byte, an offset byte
 * and up to six data bytes. getsendId builds the request ID, getReviceId derives the expected
 * reply ID, and isReadData, isLastData and getReadLength inspect incoming IDs. SplitData wraps a
 * reply, and the freshReturnData forms walk it slot by slot using the same gap counting; slave,
 * object, source and the timeout are state shared by these steps.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DataTypeModel;
import cn.com.teltavio.core.model.FirmwareModel;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.DataTypeUtils;
import cn.com.teltavio.core.util.StringUtils;
import cn.com.teltavio.core.util.TiCommandCompare;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CanYiDongProtocol extends ProtocolAbstract {

    SimpleDateFormat fullDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Returned by getTimeOut until setTimeOut replaces it.
     */
    private int timeOut = 2000;

    // modbus 地址
    private int slave = 0;

    /**
     * Placed in the low byte of every non-button ID built by getsendId; in the reply ID that
     * getReviceId derives it moves to bits 8-15.
     */
    protected int source = 0xfa;
    /**
     * Bits 8-15 of outgoing IDs; setSlave writes it together with slave, and the reply ID carries
     * it back in bits 0-7.
     */
    protected int object = 0x00;

    /**
     * Function codes sit in ID bits 25 and up; isReadData pairs the write code with its ack and
     * the read code with its ack.
     */
    public static final byte CAN_WRITE_FUNC = 0x02;
    public static final byte CAN_WRITE_ACK_FUNC = 0x03;
    public static final byte CAN_READ_FUNC = 0x05;
    public static final byte CAN_READ_ACK_FUNC = 0x06;

    @Override
    public byte[] getSend(ModbusModel data) {
        // parseCmdData also sets func and slave on the model; the frame bytes are kept as retData
        // as well as returned.
        byte sendData[] = parseCmdData(data);
        data.setRetData(sendData);
        return sendData;
    }

    @Override
    public byte[] getButtonSend(ModbusModel data) {
        // Needs at least five data bytes or the array size goes negative. For BUTTONSEND the bytes
        // from index 5 on are the payload, while getsendId reads bytes 0-3 as the ID; e.g. 9 bytes
        // give a 4-byte payload. retData keeps the whole input and byte 0 becomes the address.
        byte[] sendData = data.getData();
        byte retData[] = new byte[sendData.length - 5];
        int type = data.getType();
        if (type == ModbusModel.BUTTONSEND) {
            System.arraycopy(sendData, 5, retData, 0, retData.length);
        }
        data.setRetData(sendData);
        data.setAddr(sendData[0]);
        return retData;
    }

    @Override
    public ModbusModel SplitData(ModbusModel model, byte[] ret) {
        // Copies the routing fields of the sent command so the reply stays tied to its node and
        // address.
        ModbusModel revice = new ModbusModel();
        revice.setDirect(1);
        revice.setTime(System.currentTimeMillis());
        revice.setAddr(model.getAddr());
        revice.setNum(model.getNum());
        revice.setData(ret);
        revice.setType(model.getType());
        revice.setNode(model.getNode());
        byte slave = model.getSlave();
        byte func = model.getFunc();
        revice.setSlave(slave);
        revice.setFunc(func);

        // retData, the input for freshReturnData, is set only for read commands that got a reply;
        // srcRetData keeps the raw reply, and null there means no reply came.
        byte[] data = null;
        if (ret != null && func == CAN_READ_FUNC) {
            data = ret;
        }
        revice.setRetData(data);
        revice.setSrcRetData(ret);
        return revice;
    }

    @Override
    public int getReadLength(int pos, byte[] buf) {
        // pos is taken as a CAN ID whose bits 25-28 hold the function. Only the read code yields a
        // length, read from the first buffer byte; any other code gives 0, which makes
        // getFrameData return null.
        int length = 0;
        // 获取功能码
        int func = (pos >> 25) & 0xf;
        if (func == CAN_READ_FUNC) { // 读数据
            length = buf[0];
        }
        return length;
    }

    @Override
    public int getReviceId(int id) {
        // Derives the ID a reply to the sent ID should carry.
        int ret = id;
        int func = (id >> 25) & 0xFF;
        int obj = (id >> 8) & 0xFF;
        int src = (id) & 0xFF;
        int funcCode = (id >> 16) & 0xffff;
        // Writes, and the stay-in-boot ID whose upper 16 bits are 0x04f0, return 0, meaning no
        // reply ID.
        if (func == CAN_WRITE_FUNC || funcCode == 0x4f0) {
            return 0;
        } else if (func == CAN_READ_FUNC) {
            func = CAN_READ_ACK_FUNC;
        }
        // Keeps the address byte, puts the ack function in bits 25 and up, then swaps object and
        // source. The sent source goes to bits 8-15 and the sent object to bits 0-7. Example:
        // 0x0A1200FA (read, address 0x12, object 0, source 0xfa) becomes 0x0C12FA00.
        ret = (id & 0x00ff0000);
        ret |= ((func << 25) & 0xff000000);
        ret |= ((src << 8) & 0xff00);
        ret |= ((obj) & 0xff);

        return ret;
    }

    @Override
    public int getsendId(ModbusModel model) {
        int id;
        int type = model.getType();
        // The shifts give this layout: function in bits 25 and up, bit 24 zero, address in bits
        // 16-23, object in bits 8-15 and source in bits 0-7. A read to address 0x12 with object 0
        // gives 0x0A1200FA.
        byte func = CAN_READ_FUNC;
        if (type == ModbusModel.WRITE || type == ModbusModel.FIRMWARE_WRITE) {
            func = CAN_WRITE_FUNC;
        }
        id = func;
        // Button sends carry a ready-made ID in their first four data bytes, big-endian, so the
        // data needs at least four bytes.
        if (type == ModbusModel.BUTTONSEND) {
            byte[] datas = model.getData();
            id = (datas[0] & 0xff) << 24;
            id |= (datas[1] & 0xff) << 16;
            id |= (datas[2] & 0xff) << 8;
            id |= (datas[3] & 0xff);
            return id;
        }
        id = (id << 9) | (model.getAddr() & 0xff);
        id = (id << 8) | (object & 0xff);
        id = (id << 8) | (source & 0xff);
        // Stay-in-boot discards the built ID and puts 0x04f0 in the upper 16 bits, e.g. 0x04F000FA
        // with object 0.
        if (type == ModbusModel.STAY_IN_BOOT_FUNC) {
            id = 0x04f0; // 表示进出STAY_IN_BOOT命令
            id = (id << 8) | (object & 0xff);
            id = (id << 8) | (source & 0xff);
            return id;
        }
        return id;
    }

    /**
     *
     * 将指令数据转换成终端协议需要的数据
     *
     * @param model
     * @return
     */
    protected byte[] parseCmdData(ModbusModel model) {
        // A read is a single 8-byte frame: the command byte holds the byte count, and the data
        // bytes stay zero because wdata starts as six zero bytes.
        int type = model.getType();
        byte func = CAN_READ_FUNC;
        int length = 8;
        int num = model.getNum(); // 字节数量
        byte wdata[] = new byte[6]; // 写数据
        byte slave = (byte) (this.slave & 0xff);
        int writeseg = 1;
        // Button and debug sends skip framing and go through getButtonSend.
        if (type == ModbusModel.BUTTONSEND || type == ModbusModel.DEBUGSEND) {
            return getButtonSend(model);
        } else if (type == ModbusModel.FIRMWARE_READ) {
            // Firmware reads request twice the model's count.
            num = num * 2;
        } else if (type == ModbusModel.STAY_IN_BOOT_FUNC) { // 停留在bootloader
            // Here func takes the type value itself, which the model keeps for SplitData; the
            // fixed payload is returned without framing.
            func = ModbusModel.STAY_IN_BOOT_FUNC;
            model.setFunc(func);
            return parseStayInBootData();
        } else if (type == ModbusModel.FIRMWARE_WRITE || type == ModbusModel.WRITE) {
            func = CAN_WRITE_FUNC;
            // Writes with a loading section get an 8-byte big-endian header before the data:
            // section (2 bytes), command type (4 bytes) and byte count (2 bytes). num grows by 8,
            // and getData must hold getNum bytes.
            if (type == ModbusModel.FIRMWARE_WRITE && model.getLoadingSection() > 0) {
                num += 8;
                wdata = new byte[num];
                wdata[0] = (byte) ((model.getLoadingSection() >> 8) & 0xff); // 装载的段号
                wdata[1] = (byte) (model.getLoadingSection() & 0xff);
                wdata[2] = (byte) ((model.getCmdType() >> 24) & 0xff); // 指令类型
                wdata[3] = (byte) ((model.getCmdType() >> 16) & 0xff);
                wdata[4] = (byte) ((model.getCmdType() >> 8) & 0xff);
                wdata[5] = (byte) (model.getCmdType() & 0xff);
                wdata[6] = (byte) ((model.getNum() >> 8) & 0xff); // 字节数量
                wdata[7] = (byte) (model.getNum() & 0xff);
                System.arraycopy(model.getData(), 0, wdata, 8,
                        model.getNum());
            } else {
                wdata = model.getData();
            }
            // Frame count is num / 6 rounded up: num 14 gives 3 frames and a 24-byte result.
            writeseg = num / 6;
            if (num % 6 != 0) {
                writeseg++;
            }
            length = 8 * writeseg; // 一帧数据为8字节
        }

        model.setFunc(func);
        model.setSlave(slave);
        byte[] data = new byte[length];
        // Frame i holds the command byte, the offset of its first data byte (i * 6, cut to a
        // byte), then up to six data bytes.
        for (int i = 0; i < writeseg; i++) {
            int offset = i * 8;
            data[offset + 0] = getCommand(func, num, i + 1); // 指令码
            // 字节偏移量
            data[offset + 1] = (byte) (i * 6);

            // 数据
            int left = wdata.length - (i * 6);
            System.arraycopy(wdata, (i * 6), data, offset + 2, left >= 6 ? 6
                    : left);
        }
        return data;
    }

    /**
     * 生成终端一直停留在boot的数据
     *
     * @return
     */
    private byte[] parseStayInBootData() {
        // Fixed payload sent as is; getsendId gives it its own ID.
        return new byte[] { (byte) 0xc1, 0x00, 0x55, (byte) 0xaa };
    }

    /**
     * 将固件指令数据转换成终端协议需要的数据
     *
     * @param model
     * @return
     */
    protected byte[] parseFirmwareCmdData(ModbusModel model) {
        // Returns the model's data unchanged, with no framing.
        return model.getData();
    }

    protected byte getCommand(int func, int num, int seg) {

        // For reads the byte is the requested count, cut to 8 bits. For writes, bit 7 flags the
        // last frame (seg * 6 >= num) and the low bits hold that frame's data length, at most 6.
        // With num 14, seg 1 gives 0x06, seg 2 gives 0x06 and seg 3 gives 0x82. Other codes give
        // 0.
        int ret = 0;
        if (func == CAN_READ_FUNC) {
            ret = num;
        } else if (func == CAN_WRITE_FUNC) {
            if (seg * 6 < num) {
                ret = 0x00;
            } else {
                ret = 0x80;
            }
            int currlen = num - (seg - 1) * 6;
            if (currlen <= 6) {
                ret |= currlen;
            } else {
                ret |= 0x06;
            }
        }
        return (byte) ret;
    }

    /**
     * 将地址转换成命令
     *
     * @param list
     */
    @Override
    public void parseCommend(List<DataNode> list) {
        // Rebuilds the command lists of each listed node and, through parseCmds, of its whole
        // subtree; null entries are skipped.
        DataNode d = null;
        for (int i = 0; i < list.size(); i++) {
            d = list.get(i);
            if (d != null) {
                d.getModbusCmds().clear();
                parseCmds(d);
            }
        }
    }

    protected void parseCmds(DataNode d) {
        if (d == null) {
            return;
        }
        // A node's list is cleared before it recurses, so its group children add to a fresh list.
        d.getModbusCmds().clear();
        // Group nodes also append their commands to the parent's list, so a group node must have a
        // parent.
        if (d.getNodeType() == DataNode.NODETYPE_GROUP) {
            d.getModbusCmds().addAll(parseCommands(d));
            // 加入父节点的指令
            d.getParent().getModbusCmds().addAll(d.getModbusCmds());
        }
        // Depth-first, so nested groups add to their own parent.
        if (d.getSub() != null && d.getSub().size() > 0) {
            for (int i = 0; i < d.getSub().size(); i++) {
                parseCmds(d.getSub().get(i));
            }
        }
    }

    /**
     * 将单个单元下的数据地址转换为指令
     *
     * @param d
     * @return
     */
    protected List<ModbusModel> parseCommands(DataNode d) {
        // The sort brings rows with the same address next to each other, which the merging below
        // depends on.
        List<TemplateModel> list = new ArrayList<TemplateModel>();
        list.addAll(d.getAllRow());

        if (list != null) {
            Collections.sort(list, new TiCommandCompare());
        }
        List<ModbusModel> modbusCmdsList = new ArrayList<ModbusModel>();
        ModbusModel model = new ModbusModel();
        // Sentinel start values so the first row does not look like a continuation.
        int lastAddr = -10;
        int lastType = -1;
        int subIndex = -10;
        int lastIndex = -10;
        // Stays true only while every row is RW and no row fails to parse.
        boolean canWrite = true;
        for (int i = 0; i < list.size(); i++) {
            try {
                TemplateModel temp = list.get(i);
                if (temp == null) {
                    continue;
                }
                // A non-numeric address or sub-index throws NumberFormatException; the row is
                // skipped and canWrite cleared.
                int addr = Integer.parseInt(temp.getAddr());
                int rwType = 0x10; // RW寄存器
                if ("RW".equalsIgnoreCase(temp.getReadType())) {
                    rwType = 0x10;
                } else {
                    rwType = 0x03;
                }
                DataTypeModel typeModel = DataTypeUtils.getDataType(temp
                        .getType());
                subIndex = Integer.parseInt(temp.getSubIndex());
                canWrite = canWrite && (rwType == 0x10);
                // Extends the current command while address and read type repeat. The size check
                // comes before adding, so a command can end a little above 255 bytes.
                if (addr == lastAddr && lastType == rwType && model.getNum() <= 0xff) {
                    // Each skipped sub-index adds one gap byte. With rows at sub-index 0 and 2,
                    // both 2 bytes long, num goes from 2 to 2 + 2 + 1 = 5: value, gap byte, value.
                    if (lastIndex + 1 < subIndex) {
                        int len = subIndex - lastIndex - 1;
                        model.setNum(model.getNum() + typeModel.getLen() + len);
                    } else {
                        model.setNum(model.getNum() + typeModel.getLen());
                    }
                } else {
                    // Flushes the previous command; the num > 0 check leaves out the blank model
                    // made before the first row.
                    if (model.getAddr() >= 0 && model.getNum() > 0) {
                        modbusCmdsList.add(model);
                    }
                    model = new ModbusModel();
                    model.setType(0x03);
                    model.setAddr(addr);
                    // A new command counts from sub-index 0, so a first row at sub-index 2 adds 2
                    // leading gap bytes.
                    lastIndex = 0;
                    if (lastIndex < subIndex) {
                        int len = subIndex - lastIndex;
                        model.setNum(model.getNum() + typeModel.getLen() + len);
                    } else {
                        model.setNum(model.getNum() + typeModel.getLen());
                    }
                }
                lastIndex = subIndex;
                model.setNode(d);

                lastAddr = addr;
                lastType = rwType;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                canWrite = false;
            }
        }
        // Flushes the command still open after the last row.
        if (model.getAddr() >= 0 && model.getNum() > 0) {
            modbusCmdsList.add(model);
        }
        d.setCanWrite(canWrite);
        return modbusCmdsList;
    }

    /**
     * 对返回的参数进行分析，并生成对应的指令
     *
     * @param model
     * @param list
     * @return 被更新的节点
     */
    @Override
    public DataNode freshReturnData(ModbusModel model, List<TemplateModel> list) {
        // Writes decoded reply values into the rows of list and returns the node to refresh.
        DataNode ret = null;
        int index = 0;
        int startAddr = model.getAddr();
        byte[] data = model.getRetData();
        // Firmware reads give null; firmware writes and plain writes return their node without
        // decoding.
        if (model.getType() == ModbusModel.FIRMWARE_READ) {
            return null;
        } else if (model.getType() == ModbusModel.FIRMWARE_WRITE) {
            return model.getNode();
        } else if (model.getType() == ModbusModel.WRITE) {
            return model.getNode();
        }
        // No reply arrived. If clearRetval is set, stale values are blanked: all rows of the first
        // register node when the command's node is its direct child, otherwise the node's own
        // rows.
        if (model.getSrcRetData() == null) {
            if (model.getNode() != null
                    && ConfigurationController.getInstance().getConfiguration()
                    .isClearRetval()) {
                if (model.getNode().getParent() == TemplateController.getInstance()
                        .getRegisters().get(0)) {
                    for (TemplateModel t : TemplateController.getInstance()
                            .getRegisters().get(0).getAllRow()) {
                        t.setRetVal("");
                    }
                } else {
                    for (TemplateModel t : model.getNode().getAllRow()) {
                        t.setRetVal("");
                    }
                }
            }
            return model.getNode();
        }
        if (data == null || model.getNode() == null
                || model.getNode().getAllRow() == null
                || model.getNode().getAllRow().size() <= 0) {
            return model.getNode();
        }
        // index counts value slots. Each position either decodes one row, after which id jumps
        // past that row's bytes, or is a gap byte. With the 5-byte example, id 0 decodes bytes
        // 0-1, id 2 is slot 1 and matches nothing, and id 3 decodes bytes 3-4.
        for (int id = 0; id < data.length; id++) {
            for (int i = 0; i < list.size(); i++) {
                TemplateModel t = list.get(i);
                try {
                    int subIndex = Integer.parseInt(t.getSubIndex());
                    // A row matches only when its address string equals the decimal form of the
                    // command address and its sub-index equals the current slot.
                    if (!StringUtils.isBlank(t.getAddr())
                            && t.getAddr().equals(String.valueOf(startAddr))
                            && index == subIndex) {
                        DataTypeModel typeModel = DataTypeUtils.getDataType(t
                                .getType());
                        byte[] retData = new byte[typeModel.getLen()];
                        System.arraycopy(data, id, retData, 0,
                                typeModel.getLen());
                        id += retData.length - 1;
                        String str = DataTypeUtils.getTypeDatas(typeModel,
                                retData);
                        t.setRetVal(str);
                        t.setCurrentValue(str);
                        t.setTime(model.getTime());
                        // The result is the parent of the last decoded row's node, or that node
                        // itself when it has no parent.
                        if (t.getNode().getParent() != null) {
                            ret = t.getNode().getParent();
                        } else {
                            ret = t.getNode();
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            index++;
        }
        return ret;
    }

    public DataNode updataFirmWareInfo(ModbusModel model,
                                       List<TemplateModel> list) {
        TemplateModel tmodel;
        // Only the first row is used, and only when it is a FirmwareModel.
        if (list != null && list.size() > 0) {
            tmodel = list.get(0);
        } else {
            return model.getNode();
        }
        if (tmodel instanceof FirmwareModel) {
            int[] userReadData = new int[9];
            byte[] data = model.getRetData();
            // Nine big-endian 16-bit words starting at byte 3, so retData needs at least 21 bytes;
            // word k comes from bytes 3+2k and 4+2k.
            for (int i = 0; i < userReadData.length; i++) {
                userReadData[i] = ((data[3 + i * 2] & 0xff) << 8)
                        | (data[4 + i * 2] & 0xff);
            }
            // Words 0-8 map to protocol, device type, device number, chip type, software version,
            // boot version, run state, run mode and current segment.
            FirmwareModel firmwareModel = (FirmwareModel) tmodel;
            int bootVersion = userReadData[5];
            int ProgramVersion = userReadData[4];
            int currentSegmentNo = userReadData[8];
            int runModel = userReadData[7];
            int runState = userReadData[6];
            int ecutype = userReadData[3];
            int canNum = 0xfe;
            int net = userReadData[1];
            int ecu = userReadData[2];
            int protocol = userReadData[0];

            firmwareModel.setBootVersion(bootVersion);
            firmwareModel.setSoftVersion(ProgramVersion);
            firmwareModel.setCurrentSegmentNo(currentSegmentNo);
            firmwareModel.setDeviceType(net);
            firmwareModel.setDeviceNo(ecu);
            firmwareModel.setRunState(runState);
            firmwareModel.setRunMode(runModel);
            firmwareModel.setProtocol(protocol);
            firmwareModel.setChipType(ecutype);
        }
        return model.getNode();
    }

    @Override
    public DataNode freshReturnData(int startAddr, byte[] data,
                                    List<TemplateModel> list) {
        // Same slot walk as the model form but only sets retVal. It returns the last matched row's
        // own node, not its parent, and null when nothing matches.
        DataNode ret = null;
        int index = 0;
        for (int id = 0; id < data.length; id++) {
            for (int i = 0; i < list.size(); i++) {
                TemplateModel t = list.get(i);
                try {
                    int subIndex = Integer.parseInt(t.getSubIndex());
                    if (!StringUtils.isBlank(t.getAddr())
                            && t.getAddr().equals(String.valueOf(startAddr))
                            && index == subIndex) {
                        DataTypeModel typeModel = DataTypeUtils.getDataType(t
                                .getType());
                        byte[] retData = new byte[typeModel.getLen()];
                        System.arraycopy(data, id, retData, 0,
                                typeModel.getLen());
                        id += retData.length - 1;
                        String str = DataTypeUtils.getTypeDatas(typeModel,
                                retData);
                        t.setRetVal(str);
                        ret = t.getNode();
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // As in the model form, index advances once per decoded value or unmatched byte.
            index++;
        }

        return ret;
    }

    /**
     * 将位置转换成数据写指令
     * <p/>
     * 目前通过地址获取数据进行匹配的方式获取写指令数据，可以不做要求获取在注册表中获取数据
     *
     * @param node
     * @return
     */
    public List<ModbusModel> getNodeWriteData(DataNode node) {
        // Builds one WRITE per command that parseCommands stored on the node, sized to that
        // command's num, so parseCommend must run first; a node with no commands yields an empty
        // list.
        List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
        try {
            List<TemplateModel> list = new ArrayList<TemplateModel>();
            list.addAll(node.getAllRow());
            if (list != null) {
                Collections.sort(list, new TiCommandCompare());
            }
            List<ModbusModel> cmds = node.getModbusCmds();
            // last carries over between commands, so rows fill the commands in the same sorted
            // order parseCommands grouped them.
            int last = 0;
            for (int i = 0; i < cmds.size(); i++) {
                ModbusModel model = new ModbusModel();
                ModbusModel cmd = cmds.get(i);
                int num = cmd.getNum();
                byte[] data = new byte[num];
                int dataindex = 0;
                int index = -1;
                // Rows are packed in sorted order until the next value would overflow num. Bytes
                // in front of a row's sub-index and bytes left over stay zero, as parseCommands
                // counts them.
                for (int j = 0; last < list.size() && j < num; j++) {
                    TemplateModel t = list.get(last);
                    DataTypeModel typeModel = DataTypeUtils.getDataType(t
                            .getType());
                    byte[] writeData = DataTypeUtils.getTypeData(
                            t.getWriteData(), typeModel);
                    int len = writeData.length;
                    // With the 5-byte example, the first row gets skip 0 and fills bytes 0-1; the
                    // second gets skip 1 and fills bytes 3-4.
                    int skip = Math.max(Integer.parseInt(t.getSubIndex()) - index - 1, 0);
                    // A row that does not fit is left for the next command.
                    if (dataindex + skip + len > num) {
                        break;
                    }
                    dataindex += skip;
                    index = Integer.parseInt(t.getSubIndex());
                    System.arraycopy(writeData, 0, data, dataindex, len);
                    dataindex += len;
                    last++;
                }
                model.setAddr(cmd.getAddr());
                model.setData(data);
                model.setNum(num);
                model.setType(ModbusModel.WRITE);
                model.setNode(node);
                nodeModels.add(model);
            }
            return nodeModels;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return nodeModels;
    }

    @Override
    public int getTimeOut() {
        return timeOut;
    }

    @Override
    public boolean canWriteSingle() {
        return false;
    }

    @Override
    public List<ModbusModel> getModbusCmd(List<TemplateModel> teModels) {
        List<ModbusModel> list = new ArrayList<ModbusModel>();
        List<String> tempList = new ArrayList<String>();
        TemplateModel teModel = null;

        // A null list gives null; an empty list gives an empty result.
        if (teModels == null) {
            return null;
        }
        for (int i = 0; i < teModels.size(); i++) {
            teModel = teModels.get(i);
            // writeData must be a decimal integer; a parse failure propagates. U16 and S16 give
            // two bytes, low first, and other types give one, so 300 as U16 gives "44" and "1".
            int writedData = Integer.parseInt(teModel.getWriteData());
            if (converType(teModel.getType())) {
                // Bytes are stored as signed decimal strings: 200 becomes "-56", which
                // getModbusCmd masks back to 0xC8.
                tempList.add(String.valueOf((byte) (writedData & 0xff)));
                tempList.add(String.valueOf((byte) ((writedData >> 8) & 0xff)));
            } else {
                tempList.add(String.valueOf((byte) (writedData & 0xff)));
            }
            // All rows go into one command, using the address of the first row. An empty list
            // yields an empty result.
            if (i == teModels.size() - 1) {
                list.add(getModbusCmd(teModels.get(0).getAddr(),
                        tempList.toArray(new String[tempList.size()]),
                        tempList.size()));
            }
        }

        return list;
    }

    /**
     * 将 int类型转为 byte类型数组
     *
     * @param addr
     * @param datas
     * @param addrSize
     * @return
     */
    protected ModbusModel getModbusCmd(String addr, String[] datas,
                                       int addrSize) {
        // num comes from addrSize, not from the length of datas.
        ModbusModel model = new ModbusModel();
        int length = datas.length;
        model.setNum(addrSize);
        byte data[] = new byte[length];
        for (int i = 0; i < length; i++) {
            int nums = 0;
            try {
                // An unparsable entry prints a trace and is written as 0.
                nums = Integer.parseInt(datas[i], 10);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            data[i] = (byte) (nums & 0xff);
        }
        model.setData(data); // 设置被写下的数据
        // addr must be decimal; a parse failure propagates.
        int addrs = Integer.parseInt(addr);
        model.setAddr(addrs);
        return model;
    }

    // data操作的数据类型为数值型的数据
    private boolean converType(String type) {
        // True only for U16 or S16, ignoring case; null gives false.
        if ((type == null)
                || !("U16".equalsIgnoreCase(type) || "S16"
                .equalsIgnoreCase(type))) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isReadData(byte[] model, byte[] data) {
        // Both arrays hold a CAN ID least significant byte first: byte 0 source, byte 1 object,
        // byte 2 address, byte 3 the function shifted left by one. data needs at least four bytes.
        // The locals shadow the object and source fields, which are not read here.
        boolean ret = false;

        if (model == null || data == null) {
            return ret;
        }

        byte func = (byte) ((data[3] >> 1) & 0xff);
        byte index = (byte) (data[2] & 0xff);
        byte object = (byte) (data[1] & 0xff);
        byte source = (byte) (data[0] & 0xff);

        // A reply matches when its function is the request's ack, the address bytes agree, and
        // object and source are swapped as getReviceId builds them. Sent 0x0A1200FA is
        // [FA,00,12,0A] and the reply 0x0C12FA00 is [00,FA,12,0C], which matches.
        if ((((model[3] >> 1) == CAN_READ_FUNC && func == CAN_READ_ACK_FUNC) || (((model[3] >> 1) == CAN_WRITE_FUNC) && (func == CAN_WRITE_ACK_FUNC)))
                && (model[2] == index) && (model[1] == source)
                && (model[0] == object)) {
            ret = true;
        }
        return ret;
    }

    @Override
    public byte[] getFrameData(int pos, byte[] data) {
        byte ret[] = null;
        // pos is the frame ID handed to getReadLength, so only read-function IDs yield a frame.
        int length = getReadLength(pos, data);
        // Nothing is returned unless the length is positive and no greater than the buffer.
        if (length > 0 && length <= data.length) {
            ret = new byte[length];
            System.arraycopy(data, 0, ret, 0, length);
        }
        return ret;
    }

    @Override
    public void setSlave(int slave) {
        // Also updates object, so later IDs from getsendId carry the new value in bits 8-15, while
        // parseCmdData copies slave onto each command.
        this.slave = slave;
        this.object = slave;
    }

    @Override
    public void setTimeOut(int timeout) {
        this.timeOut = timeout;
    }

    @Override
    public List<ModbusModel> getNodeWriteData(DataNode node, int delaytime) {
        // Same as the one-argument form, but each write also gets delaytime as its next time.
        List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
        try {
            List<TemplateModel> list = new ArrayList<TemplateModel>();
            list.addAll(node.getAllRow());
            if (list != null) {
                Collections.sort(list, new TiCommandCompare());
            }
            List<ModbusModel> cmds = node.getModbusCmds();
            int last = 0;
            for (int i = 0; i < cmds.size(); i++) {
                ModbusModel model = new ModbusModel();
                ModbusModel cmd = cmds.get(i);
                int num = cmd.getNum();
                byte[] data = new byte[num];
                int dataindex = 0;
                int index = -1;
                for (int j = 0; last < list.size() && j < num; j++) {
                    TemplateModel t = list.get(last);
                    DataTypeModel typeModel = DataTypeUtils.getDataType(t
                            .getType());
                    byte[] writeData = DataTypeUtils.getTypeData(
                            t.getWriteData(), typeModel);
                    int len = writeData.length;
                    int skip = Math.max(Integer.parseInt(t.getSubIndex()) - index - 1, 0);
                    if (dataindex + skip + len > num) {
                        break;
                    }
                    dataindex += skip;
                    index = Integer.parseInt(t.getSubIndex());
                    System.arraycopy(writeData, 0, data, dataindex, len);
                    dataindex += len;
                    last++;
                }
                model.setAddr(cmd.getAddr());
                model.setData(data);
                model.setNum(num);
                model.setType(ModbusModel.WRITE);
                model.setNextTime(delaytime);
                model.setNode(node);
                nodeModels.add(model);
            }
            return nodeModels;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return nodeModels;
    }

    @Override
    public String freshReturnData(ModbusModel model,
                                  TemplateModel templateModel) {
        // Decodes only templateModel's value, using the command node's rows or, without a node,
        // all template rows. It returns null when there is no reply, no retData or no match.
        List<TemplateModel> list = null;
        String ret = null;
        int index = 0;
        int startAddr = model.getAddr();
        byte[] data = model.getRetData();
        if (model.getNode() != null) {
            list = model.getNode().getAllRow();
        } else {
            list = TemplateController.getInstance().getAllrows();
        }
        if (list == null || model.getSrcRetData() == null || data == null) {
            return ret;
        }
        for (int id = 0; id < data.length; id++) {
            for (int i = 0; i < list.size(); i++) {
                TemplateModel t = list.get(i);
                try {
                    int subIndex = Integer.parseInt(t.getSubIndex());
                    if (!StringUtils.isBlank(t.getAddr())
                            && t.getAddr().equals(String.valueOf(startAddr))
                            && index == subIndex) {
                        DataTypeModel typeModel = DataTypeUtils.getDataType(t
                                .getType());
                        // Other matching rows are stepped over by their length so the slots stay
                        // aligned for the target row.
                        if (t != templateModel) {
                            id += typeModel.getLen() - 1;
                            break;
                        }
                        byte[] retData = new byte[typeModel.getLen()];
                        System.arraycopy(data, id, retData, 0,
                                typeModel.getLen());
                        return DataTypeUtils.getTypeDatas(typeModel,
                                retData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            index++;
        }

        return ret;
    }

    public static void main(String[] args) {
        // Prints true, since both bytes hold the same value.
        byte d = (byte) 0xff;
        byte a = (byte) 0xff;

        System.out.println(d == a);
    }

    public boolean isLastData(int id, byte[] data) {
        // Needs at least two bytes. The last frame is flagged by bit 6 of the first byte, e.g.
        // 0x40, together with the read-ack function in ID bits 25-28.
        if (data == null || data.length < 2) {
            return false;
        }
        int lastFlag = (data[0] >> 6) & 1;
        int func = (id >> 25) & 0x0f;
        if (lastFlag == 1 && func == CAN_READ_ACK_FUNC) {
            return true;
        }
        return false;
    }

    public int getSlave() {
        return slave;
    }

    @Override
    public int arrayCopy(byte[] srcBuffer, byte[] desBuffer, int desPos, int length) {
        // The payload length is the low 3 bits of the command byte, capped at 6. Copying starts at
        // index 2, after the command and offset bytes. E.g. 0x82 copies 2 bytes and 0x07 copies 6;
        // the count copied is returned.
        int cmdLength = srcBuffer[0] & 0x07;
        if (cmdLength > 6) cmdLength = 6;
        System.arraycopy(srcBuffer, 2, desBuffer, desPos, cmdLength);
        return cmdLength;
    }
}
