/*
 * Builds and parses Modbus-style serial frames: each request is a slave byte, a function code, a
 * big-endian register address, a payload and a CRCUtil checksum stored low byte first.
 * parseCommend groups each node's sorted template rows into read commands, and getNodeWriteData
 * later turns those stored commands into write commands, so it must run after parseCommend.
 * Replies are cut from the receive buffer with seekFrameStart, getReadLength and getFrameData.
 * They are matched to requests by isReadData, stripped to their payload by SplitData, and decoded
 * back onto template rows by the freshReturnData overloads. Firmware upload frames have their own
 * builders. The slave address and timeout are instance state shared by all builders and changed
 * only through the setters.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DataTypeModel;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.CRCUtil;
import cn.com.teltavio.core.util.DataTypeUtils;
import cn.com.teltavio.core.util.DataTypeUtilsForBig;
import cn.com.teltavio.core.util.ModbusCompare;
import cn.com.teltavio.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 串口通信协议
 */
public class ComModbusNormalProtocol extends ProtocolAbstract {
    /**
     * 超时时间
     */
    private int timeOut = 2000;
    /**
     * Slave address written into byte 0 of every frame built here; only its low 8 bits are used,
     * so values above 0xFF wrap.
     */
    private int slave = 0x6E;

    /**
     * Delegates to parseCmdData and also stores the frame on the model as retData, so later reply
     * matching can read the sent bytes.
     */
    @Override
    public byte[] getSend(ModbusModel data) {
        byte[] sendData = parseCmdData(data);
        data.setRetData(sendData);
        return sendData;
    }

    /**
     * For BUTTONSEND, patches the caller's prebuilt frame in place: byte 0 becomes the current
     * slave and the last two bytes a fresh CRC. Other types, such as DEBUGSEND routed here by
     * parseCmdData, are returned untouched. The frame needs at least 2 bytes.
     */
    @Override
    public byte[] getButtonSend(ModbusModel data) {
        byte[] sendData = data.getData();
        int type = data.getType();
        if (type == ModbusModel.BUTTONSEND) {
            byte slave = (byte) ((this.slave) & 0xFF);
            sendData[0] = slave;
            int length = sendData.length;
            // The CRC covers every byte before the checksum; for an 8-byte frame that is bytes 0
            // to 5, with the low byte stored at 6 and the high byte at 7.
            int crc = CRCUtil.calcDataCrc(sendData, length - 2);
            sendData[length - 2] = (byte) (crc & 0xFF);
            sendData[length - 1] = (byte) (crc >> 8 & 0xFF);
        }
        data.setRetData(sendData);
        return sendData;
    }

    /**
     * Builds a fresh reply model (direct 1, current time) by copying address, num, type and node
     * from the request. The raw frame is kept as data and srcRetData, and only the payload goes
     * into retData.
     */
    @Override
    public ModbusModel SplitData(ModbusModel model, byte[] ret) {
        ModbusModel revice = new ModbusModel();
        revice.setDirect(1);
        revice.setTime(System.currentTimeMillis());
        revice.setAddr(model.getAddr());
        revice.setNum(model.getNum());
        revice.setData(ret);
        revice.setType(model.getType());
        revice.setNode(model.getNode());

        byte[] data = null;
        if (ret != null) {
            // The function code is read from byte 1, so a non-null reply must hold at least 2
            // bytes. Replies with any other function code leave retData null.
            byte func = (byte) (ret[1] & 0xFF);
            if (func == ModbusModel.MODBUS_READ_FUNC) {//读命令
                // A read reply is slave, function, byte count, data and 2 CRC bytes. A 9-byte
                // frame therefore yields 4 payload bytes copied from index 3.
                data = new byte[ret.length - 5];
                System.arraycopy(ret, 3, data, 0, data.length);
            } else if (func == ModbusModel.MODBUS_WRITE_SINGLE_FUNC) {//写命令
                // A single-register write reply echoes the address at bytes 2 and 3 and the
                // written value at bytes 4 and 5; only the value is kept.
                data = new byte[2];
                System.arraycopy(ret, 4, data, 0, data.length);
            }
        }
        revice.setRetData(data);
        revice.setSrcRetData(ret);
        return revice;
    }

    /**
     * Returns the total frame length expected from the bytes received so far. Each later check
     * overrides the earlier ones, so the last matching rule wins.
     */
    @Override
    public int getReadLength(int pos, byte[] buf) {

        int length = -1;
        if (pos > 3) {

            // A 0x03 reply is slave, function, byte count, data and 2 CRC bytes, so 4 data bytes
            // make a 9-byte frame. Until 4 bytes have arrived the length is unknown and -1 is
            // returned.
            length = (buf[2] & 0xff) + 5;

            // Write replies for 0x06 and 0x10 are fixed at 8 bytes: slave, function, two address
            // bytes, two value or count bytes and 2 CRC bytes.
            if (((buf[1] & 0xff) == ModbusModel.MODBUS_WRITE_SINGLE_FUNC)
                    || ((buf[1] & 0xff) == ModbusModel.MODBUS_WRITE_MUTILE_FUNC)) {
                length = 8;
            }
            // These codes are the exception forms (function | 0x80) of 0x03, 0x10 and 0x06. Each
            // is slave, code, exception code and CRC, 5 bytes in all.
            if (((buf[1] & 0xff) == 0x83)
                    || ((buf[1] & 0xff) == 0x90)
                    || ((buf[1] & 0xff) == 0x86)) {
                length = 5;
            }
            // A frame whose first four bytes are 0xAA 0x01 0x01 0x38 is given the fixed length 63,
            // overriding every rule above.
            if ((buf[0] & 0xff) == 0xaa) {
                if (buf[1] == 0x01) {
                    if (buf[2] == 0x01) {
                        if (buf[3] == 0x38) {
                            length = 63;
                        }
                    }
                }
            }
        }

        return length;
    }

    /**
     * 解析命令
     *
     * @param model
     * @return
     */

    private byte[] parseCmdData(ModbusModel model) {

        // Defaults describe a read request: function 0x03 and an 8-byte frame whose 2-byte payload
        // is the register count.
        int type = model.getType();
        byte func = ModbusModel.MODBUS_READ_FUNC;
        int length = 8;
        byte slave = (byte) ((this.slave) & 0xFF);
        byte[] wdata = null;
        if (type == ModbusModel.WRITE) {//写数据
            // Several rows are written with the multiple-register function. The frame is slave,
            // function, address 2, count 2, byte count 1, data and CRC 2, so 4 data bytes give 9 +
            // 4 = 13 bytes. Only the low 8 bits of the data length fit in the byte-count field.
            if (model.getRowsCount() > 1) {
                func = ModbusModel.MODBUS_WRITE_MUTILE_FUNC;


                int datalength = model.getData().length;
                length = 9 + datalength;
                wdata = new byte[datalength + 3];
                int rowsCount = model.getRowsCount();
                wdata[0] = (byte) (rowsCount >> 8 & 0xff);
                wdata[1] = (byte) (rowsCount & 0xff);
                wdata[2] = (byte) (datalength & 0xFF);

                System.arraycopy(model.getData(), 0, wdata, 3, datalength);

            } else {
                // A single row uses the single-register function in an 8-byte frame; the model's
                // data is copied at index 4 and is expected to be the 2-byte value.
                func = ModbusModel.MODBUS_WRITE_SINGLE_FUNC;
                length = 8;
                wdata = model.getData();
            }

        } else if (type == ModbusModel.BUTTONSEND || type == ModbusModel.DEBUGSEND) {
            // Button and debug frames arrive already built, so func and slave are not recorded on
            // the model for them.
            return getButtonSend(model);
        } else if (type == ModbusModel.FIRMWARE_WRITE || type == ModbusModel.FIRMWARE_READ) {
            // Firmware frames have their own layouts and CRC placement, chosen by loadingSection.
            return parseFirmwareCommandData(model);
        } else {
            // For reads, rowsCount is sent as the register quantity, big-endian; parseCommands
            // adds one to it per row.
            int num = model.getRowsCount();
            wdata = new byte[2];
            wdata[0] = (byte) (num >> 8 & 0xFF);
            wdata[1] = (byte) (num & 0xFF);
        }

        // Only reads and writes get here, so only they record func and slave on the model.
        model.setFunc(func);
        model.setSlave(slave);
        byte[] data = new byte[length];
        data[0] = slave;
        data[1] = func;
        int addr = model.getAddr();
        // Register address is big-endian: 0x0102 becomes bytes 0x01, 0x02.
        data[2] = (byte) (addr >> 8 & 0xFF);
        data[3] = (byte) (addr & 0xFF);
        System.arraycopy(wdata, 0, data, 4, wdata.length);

        // For a read of 3 registers at address 10 the frame is slave, 0x03, 0x00, 0x0A, 0x00,
        // 0x03, then the CRC of those 6 bytes, low byte first.
        int crc = CRCUtil.calcDataCrc(data, length - 2);
        data[length - 2] = (byte) (crc & 0xFF);
        data[length - 1] = (byte) (crc >> 8 & 0xFF);

        return data;
    }

    /**
     * loadingSection selects the frame: -1 sends the 4-byte sector setup, -2 a register read, and
     * any other value a data chunk for that section. A null model yields null.
     */
    protected byte[] parseFirmwareCommandData (ModbusModel model) {
        if (model != null) {
            if (model.getLoadingSection () == -1) {
                return writeflashCommandData(model);
            } else if (model.getLoadingSection () == -2) {
                return readFirmwareData(model);
            } else {
                return getWriteflashData(model);
            }
        }
        return null;
    }


    /**
     * 发送相关扇区的烧写数据命令；不解析烧写数据，只传输
     * @param model
     * @return
     */
    protected byte[] getWriteflashData(ModbusModel model){

        // Section number, 32-bit start address (carried in cmdType) and chunk byte count are taken
        // from the model.
        int sectionNum = model.getLoadingSection();
        int startAddr = model.getCmdType();
        int byteCount = model.getNum();

        byte[] flashdata = model.getData();

        // Scratch buffer; the finished frame is 17 + byteCount bytes, so byteCount must stay at or
        // below 1183.
        byte[] txdata = new byte[1200];
        byte[] writedata = null;

        int dataCRC = 0;
        int regedistNum = 0;

        // Odd counts are padded up by one so the chunk fills whole 16-bit registers. flashdata
        // must then hold at least the padded count, because that many bytes are copied.
        if (byteCount%2 == 1){
            byteCount = byteCount + 1;
        }

        // Register count is the data registers plus 4 for the 8-byte header (section 2, address 4,
        // length 2). A 100-byte chunk gives 50 + 4 = 54 registers.
        regedistNum = byteCount / 2 +4;

        byte slave = (byte) ((this.slave) & 0xFF);
        txdata[0] = (byte) (slave & 0xFF);
        txdata[1] = ModbusModel.MODBUS_WRITE_MUTILE_FUNC;
        // Chunks are always written at register address 0x002C.
        txdata[2] = 0x0;
        txdata[3] = 0x2C;
        txdata[4] = (byte) (regedistNum >> 8 & 0xFF);
        txdata[5] = (byte) (regedistNum & 0xFF);
        // Byte-count field covers header plus data: 100 + 8 = 108; only the low 8 bits are kept.
        txdata[6] = (byte) ((byteCount + 8) & 0xFF);
        txdata[7] = (byte) (sectionNum >> 8 & 0xFF);
        txdata[8] = (byte) (sectionNum & 0xFF);
        // Start address goes out as 4 big-endian bytes, followed by the padded chunk length in 2.
        txdata[9] = (byte) (startAddr>>24 & 0xFF);
        txdata[10] = (byte) (startAddr>>16 & 0xFF);
        txdata[11] = (byte) (startAddr>>8 & 0xFF);
        txdata[12] = (byte) (startAddr & 0xFF);
        txdata[13] = (byte) (byteCount>>8 & 0xFF);
        txdata[14] = (byte) (byteCount & 0xFF);

        for (int i = 0; i < byteCount; i++){
            txdata[i + 15] = flashdata[i];
        }

        // CRC spans the 15 header bytes and the data and is stored low byte first right after
        // them, matching parseCmdData.
        dataCRC = CRCUtil.calcDataCrc(txdata, 15 + byteCount);
        txdata[16 + byteCount] = (byte)(dataCRC >> 8 & 0xFF);
        txdata[15 + byteCount] = (byte)(dataCRC & 0xFF);

        // Trims the 1200-byte scratch buffer to the exact frame length.
        writedata = new byte[17 + byteCount];
        System.arraycopy(txdata, 0, writedata, 0, writedata.length);

        return writedata;
    }

    /**
     * 发送读取寄存器命令
     *
     * @param model
     * @return
     */
    public byte[] readFirmwareData(ModbusModel model) {

        // Builds a plain 0x03 read of num registers from addr.
        int startaddr = model.getAddr();
        int reqlen = model.getNum();

        byte[] txdata = new byte[8];

        int dataCRC = 0;

        // Uses the current slave, like every other builder here.
        txdata[0] = (byte) (slave & 0xFF);
        txdata[1] = ModbusModel.MODBUS_READ_FUNC;
        txdata[2] = (byte) (startaddr >> 8 & 0xFF);
        txdata[3] = (byte) (startaddr & 0xFF);
        txdata[4] = (byte) (reqlen >> 8 & 0xFF);
        txdata[5] = (byte) (reqlen & 0xFF);

        // Although the high byte is assigned first, the CRC still ends up low byte at 6 and high
        // byte at 7.
        dataCRC = CRCUtil.calcDataCrc(txdata, 6);
        txdata[7] = (byte)(dataCRC >> 8 & 0xFF);
        txdata[6] = (byte)(dataCRC & 0xFF);

        return txdata;

    }

    /**
     * 发送相关扇区的地址，准备烧写
     *
     * @param model
     * @return
     */
    public byte[] writeflashCommandData(ModbusModel model) {

        int startaddr = model.getAddr();

        // Only the first 4 bytes of data are sent, so it must hold at least 4.
        byte[] data = model.getData();

        byte[] txdata = new byte[13];


        int dataCRC = 0;

        txdata[0] = (byte) (slave & 0xFF);
        txdata[1] = ModbusModel.MODBUS_WRITE_MUTILE_FUNC;
        // Writes 2 registers (byte count 4) at register 0x002A; the frame is 13 bytes with the CRC
        // over the first 11.
        txdata[2] = 0x0;
        txdata[3] = 0x2A;
        txdata[4] = 0x0;
        txdata[5] = 0x02;
        txdata[6] = 0x4;
        txdata[7] = data[0];
        txdata[8] = data[1];
        txdata[9] = data[2];
        txdata[10] = data[3];

        dataCRC = CRCUtil.calcDataCrc(txdata, 11);
        txdata[12] = (byte) (dataCRC >> 8 & 0xFF);
        txdata[11] = (byte) (dataCRC & 0xFF);


        return txdata;

    }

    /**
     * 解析命令
     *
     * @param list
     */
    @Override
    public void parseCommend(List<DataNode> list) {
        // Null entries are skipped; each remaining node has its command list rebuilt, subnodes
        // included.
        DataNode d = null;
        for (int i = 0; i < list.size(); i++) {
            d = list.get(i);
            if (d != null) {
                parseCmds(d);
            }

        }
    }

    /**
     * Rebuilds this node's read commands from its own rows, then recurses depth-first into each
     * subnode.
     */
    private void parseCmds(DataNode d) {
        if (d == null) {
            return;
        }
        // Clearing first keeps repeated parsing from appending duplicate commands.
        d.getModbusCmds().clear();
        d.getModbusCmds().addAll(parseCommands(d));
        if (d.getSub() != null && d.getSub().size() > 0) {
            for (int i = 0; i < d.getSub().size(); i++) {
                parseCmds(d.getSub().get(i));
            }
        } else {
            return;
        }
    }

    /**
     * Groups the node's rows, after sorting with ModbusCompare, into read commands. It also sets
     * the node's canWrite flag.
     */
    private List<ModbusModel> parseCommands(DataNode d) {
        List<TemplateModel> list = new ArrayList<TemplateModel>();
        list.addAll(d.getAllRow());
        if (list != null) {
            Collections.sort(list, new ModbusCompare());
        }
        List<ModbusModel> modbusCmdsList = new ArrayList<ModbusModel>();
        ModbusModel model = new ModbusModel();
        // Starting at -10 means the first row can never look like a continuation of an earlier
        // run.
        int lastAddr = -10;
        boolean canWrite = true;
        int lastType = -1;
        for (int i = 0; i < list.size(); i++) {
            try {
                TemplateModel temp = list.get(i);
                if (temp != null) {

                    int addr = Integer.parseInt(temp.getAddr());
                    // RW rows are tagged 6 and every other row 3; this tag only decides where runs
                    // split.
                    int type = ("RW".equalsIgnoreCase(temp.getReadType()) ? 6
                            : 3);
                    int num = ("U16".equalsIgnoreCase(temp.getType())
                            || "S16".equalsIgnoreCase(temp.getType()) ? 2 : 1);
                    // canWrite stays true only while every row is RW; a row whose address fails to
                    // parse also clears it.
                    canWrite &= (type == 6);

                    // A new command starts on an address gap, a change between RW and non-RW, or
                    // once the current command already exceeds 100 bytes. RW rows at 10, 11 and 12
                    // form one command at address 10 with rowsCount 3.
                    if (addr != lastAddr + 1 || lastType != type
                            || model.getNum() > 100) {
                        // The pending command is kept only with a non-negative address and
                        // positive num, so a model that never took a row is not added.
                        if (model.getAddr() >= 0 && model.getNum() > 0) {
                            modbusCmdsList.add(model);
                        }
                        model = new ModbusModel();
                        model.setAddr(addr);
                        model.setRowsCount(1);
                        // Every command is created as type 3 (a read), whatever the rows' access.
                        model.setType(3);
                    } else {
                        model.setRowsCount(model.getRowsCount() + 1);
                    }
                    DataTypeModel typeModel = DataTypeUtils
                            .getDataType(temp.getType());
                    // num accumulates each row's data-type length, so it is a byte count while
                    // rowsCount counts rows.
                    model.setNum(model.getNum() + typeModel.getLen());
                    model.setNode(d);

                    lastAddr = addr;
                    lastType = type;
                }
            } catch (NumberFormatException e) {
                canWrite = false;
                e.printStackTrace();
            }

        }
        // Flushes the last run, which the loop itself never adds.
        if (model.getAddr() >= 0 && model.getNum() > 0) {
            modbusCmdsList.add(model);
        }
        d.setCanWrite(canWrite);
        return modbusCmdsList;
    }


    @Override
    public DataNode freshReturnData(int startAddr, byte[] data,
                                    List<TemplateModel> list) {
        // Walks the payload; at each byte offset it finds the row whose address equals the current
        // register address and decodes that row's type length. The offset then moves past those
        // bytes and the address by one. It returns the node of the last row decoded, or null.
        DataNode ret = null;

        for (int id = 0; id < data.length; id++) {
            for (int i = 0; i < list.size(); i++) {
                TemplateModel t = list.get(i);
                try {
                    if (!StringUtils.isBlank(t.getAddr())
                            && (t.getAddr().equals(startAddr + ""))) {
                        DataTypeModel typeModel = DataTypeUtilsForBig
                                .getDataType(t.getType());
                        byte[] retData = new byte[typeModel.getLen()];
                        // If the row's type length runs past the payload end, the copy throws; the
                        // exception is printed and that row is skipped.
                        System.arraycopy(data, id, retData, 0,
                                typeModel.getLen());
                        String str = DataTypeUtilsForBig.getTypeDatas(
                                typeModel, retData);
                        t.setRetVal(str);
                        // With a type length of 2 at offset 0, id becomes 1 and the loop increment
                        // moves it to 2, the next value.
                        id = id + typeModel.getLen() - 1;
                        startAddr = startAddr + 1;
                        ret = t.getNode();
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    @Override
    public DataNode freshReturnData(ModbusModel model, List<TemplateModel> list) {
        // Decodes the reply into the node's rows, setting value, current value and time, and
        // returns the node to refresh.
        DataNode ret = model.getNode();
        int startAddr = model.getAddr();
        byte[] data = model.getRetData();

        // No raw reply: the rows' values are blanked. When the node sits under the first register
        // node, every row of that first node is cleared instead of only this node's.
        if (model.getSrcRetData() == null) {
            if (model.getNode() != null) {
                if (model.getNode().getParent() == TemplateController.getInstance().getRegisters().get(0)) {
                    for (TemplateModel t : TemplateController.getInstance().getRegisters().get(0).getAllRow()) {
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
        if (data == null) {
            return ret;
        }
        // When the model has a node, its rows replace the list passed in.
        if (ret != null) {
            list = ret.getAllRow();
        }
        // Firmware replies carry no row values, so decoding stops here.
        if (model.getType() == ModbusModel.FIRMWARE_READ) {
            return model.getNode();
        }

        if (model.getType() == ModbusModel.FIRMWARE_WRITE) {
            return model.getNode();
        }

        // Same offset and address walk as the other overload; each decoded row also gets the reply
        // time and its current value.
        for (int id = 0; id < data.length; id++) {
            for (int i = 0; i < list.size(); i++) {
                TemplateModel t = list.get(i);
                try {
                    if (!StringUtils.isBlank(t.getAddr())
                            && (t.getAddr().equals(startAddr + ""))) {
                        DataTypeModel typeModel = DataTypeUtilsForBig
                                .getDataType(t.getType());
                        byte[] retData = new byte[typeModel.getLen()];
                        System.arraycopy(data, id, retData, 0,
                                typeModel.getLen());
                        String str = DataTypeUtilsForBig.getTypeDatas(
                                typeModel, retData);

                        //设置返回时间
                        t.setTime(model.getTime());
                        t.setRetVal(str);
                        t.setCurrentValue(str);
                        id = id + typeModel.getLen() - 1;
                        startAddr = startAddr + 1;
                        // The parent of the matched row's node is returned when there is one, so
                        // the caller refreshes the enclosing group.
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
        }
        return ret;
    }

    /**
     * 根据命令，将节点数据转换为命令数据list
     *
     * @param node
     * @return
     */
    public List<ModbusModel> getNodeWriteData(DataNode node) {
        // Turns the node's stored commands into write commands, taking each command's rowsCount
        // rows in sorted order. With no commands stored (parseCommend not yet run) the result is
        // empty.
        List<ModbusModel> nodeModels = new ArrayList<>();
        try {
            List<TemplateModel> list = new ArrayList<>();
            list.addAll(node.getAllRow());
            if (list != null) {
                Collections.sort(list, new ModbusCompare());
            }
            List<ModbusModel> cmds = node.getModbusCmds();

            int last = 0;
            for (int i = 0; i < cmds.size(); i++) {
                ModbusModel model = new ModbusModel();
                ModbusModel cmd = cmds.get(i);
                int num = cmd.getNum();
                // The buffer holds the command's num bytes; its rowsCount rows are copied in sorted
                // order from index last.
                byte[] data = new byte[num];
                int dataindex = 0;
                // Stops early if the rows run out before rowsCount is reached, leaving the rest of
                // the buffer zero.
                for (int j = 0; last + j < list.size() && j < cmd.getRowsCount(); j++) {
                    TemplateModel t = list.get(last + j);
                    DataTypeModel typeModel = DataTypeUtilsForBig
                            .getDataType(t.getType());
                    byte[] retData = DataTypeUtilsForBig.getTypeData(
                            t.getWriteData(), typeModel);
                    System.arraycopy(retData, 0, data, dataindex,
                            retData.length);
                    dataindex += retData.length;
                }
                last += cmd.getRowsCount();
                model.setAddr(cmd.getAddr());
                model.setData(data);
                model.setNum(num);
                model.setRowsCount(cmd.getRowsCount());
                // Marking them WRITE makes parseCmdData choose 0x06 for one row and 0x10 for
                // several.
                model.setType(ModbusModel.WRITE);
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

    /**
     * Always true for this serial protocol.
     */
    @Override
    public boolean canWriteSingle() {
        return true;
    }

    @Override
    public List<ModbusModel> getModbusCmd(List<TemplateModel> teModels) {
        // Groups rows of consecutive address into write commands, each row's writeData split into
        // 2 big-endian bytes. Null input returns null and an empty list returns an empty list.
        List<ModbusModel> list = new ArrayList<ModbusModel>();
        List<String> tempList = new ArrayList<String>();
        TemplateModel teModel = null;
        int addrSize = 0;
        int prevAddr = -1;
        int addr = -1;
        String firstAddr = null;
        if (teModels == null) {
            return null;
        }
        addrSize = teModels.size();
        for (int i = 0; i < teModels.size(); i++) {
            teModel = teModels.get(i);
            if (i > 0) {
                // Each row is compared with the one before it in list order, so the list must
                // already be sorted by address.
                prevAddr = Integer.parseInt(teModels.get(i - 1).getAddr());
            } else {
                firstAddr = teModel.getAddr();
            }

            addr = Integer.parseInt(teModel.getAddr());
            // An address gap closes the current run. Rows at 5, 6 and 9 with values 1, 2, 3 give a
            // command at 5 with bytes 0,1,0,2 and rowsCount 2, then a command at 9 with bytes 0,3
            // and rowsCount 1.
            if ((prevAddr + 1) != addr && i != 0) {
                list.add(getModbusCmd(firstAddr, tempList
                        .toArray(new String[tempList.size()]), tempList.size()));
                tempList = new ArrayList<String>();
                firstAddr = teModel.getAddr();
            }
            int nums = Integer.parseInt(teModel.getWriteData());
            // Bytes are stored as signed decimal strings: 300 gives "1" and "44", and a low byte
            // of 0xFF becomes "-1", which getModbusCmd masks back to 0xFF.
            tempList.add((byte) (nums >> 8 & 0xff) + "");
            tempList.add((byte) (nums & 0xff) + "");
            // The final run is flushed after its last row is added.
            if (i == teModels.size() - 1) {
                list.add(getModbusCmd(firstAddr, tempList
                        .toArray(new String[tempList.size()]), tempList.size()));
            }
        }

        return list;
    }

    private ModbusModel getModbusCmd(String addr, String[] datas, int addrSize) {
        ModbusModel model = new ModbusModel();
        int num = datas.length;
        // num is this run's byte count; each row is one register of 2 bytes.
        model.setNum(addrSize);
        // With addrSize equal to the array length, 4 bytes give num 4 and rowsCount 2.
        model.setRowsCount(addrSize / 2);
        byte[] data = new byte[num];
        for (int i = 0; i < datas.length; i++) {
            int nums = 0;
            try {
                // datas holds decimal byte values
                nums = Integer.parseInt(datas[i]);
            } catch (NumberFormatException e) {
                // An entry that fails to parse is sent as 0.
                e.printStackTrace();
            }
            data[i] = (byte) (nums & 0xFF);
        }
        model.setData(data);
        // The run's first address is the command address; a non-numeric one throws to the caller.
        model.setAddr(Integer.parseInt(addr));
        return model;
    }

    /**
     * Returns true only for exactly "U16"; every other value, null included, gives false.
     */
    private boolean converType(String type) {
        if (type != null) {
            if ("U16".equals(type)) {
                return true;
            } else if ("U8".equals(type)) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean isReadData(byte[] model, byte[] data) {
        boolean ret = false;
        // Frames written to register 0x2A or 0x2C (the firmware setup and data chunks) get the
        // extra rules below.
        boolean isFirmwareAddr = ((model[3] & 0xff) == 0x2C) || ((model[3] & 0xff) == 0x2A);
        if (model != null && data != null) {
            // At least 5 bytes are needed, the size of the shortest reply counted by
            // getReadLength.
            if (data.length >= 5) {
                if (((model[0] & 0xff) == (data[0] & 0xff))) {
                    // A reply matches on the same slave and either the same function code or its
                    // exception form with bit 0x80 set.
                    if (((model[1] & 0xff) == (data[1] & 0xff) || (((model[1] & 0xff) | 0x80) == (data[1] & 0xff)))) {
                        ret = true;
                    }
                }
                if (((model[0] & 0xff) == (data[0] & 0xff))) {
                    // For firmware writes, a 0x03 reply from the same slave with byte count 0x12
                    // is also accepted as the answer.
                    if (((model[1] & 0xff) == ModbusModel.MODBUS_WRITE_MUTILE_FUNC) && (data[1] == ModbusModel.MODBUS_READ_FUNC) && isFirmwareAddr && ((data[2] & 0xff) == 0x12)) {
                        ret = true;
                    }
                }
            }
        }
        // Otherwise a firmware frame longer than 13 bytes whose byte 8 (the low byte of the
        // section number) is 0xE2 is accepted whatever the reply holds.
        if (!ret && isFirmwareAddr && model.length > 13) {
            if ((model[8] & 0xff) == 0xE2) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public byte[] getFrameData(int pos, byte[] data) {
        byte[] ret = null;
        int length = getReadLength(pos, data);
        if (length > 0 && length <= pos) {
            ret = new byte[length];
            System.arraycopy(data, 0, ret, 0, length);
        }
        return ret;
    }

    @Override
    public void setSlave(int slave) {
        // Takes effect on the next frame built; frames already built keep the old slave byte.
        this.slave = slave;
    }

    @Override
    public void setTimeOut(int timeout) {
        this.timeOut = timeout;
    }

    @Override
    public List<ModbusModel> getNodeWriteData(DataNode node, int delaytime) {
        // Same as getNodeWriteData(DataNode) but also stamps each command with delaytime as its
        // next time.
        List<ModbusModel> nodeModels = new ArrayList<>();
        try {
            List<TemplateModel> list = new ArrayList<>();
            list.addAll(node.getAllRow());
            if (list != null) {
                Collections.sort(list, new ModbusCompare());
            }
            List<ModbusModel> cmds = node.getModbusCmds();

            int last = 0;
            for (int i = 0; i < cmds.size(); i++) {
                ModbusModel model = new ModbusModel();
                ModbusModel cmd = cmds.get(i);
                int num = cmd.getNum();
                byte[] data = new byte[num];
                int dataindex = 0;
                for (int j = 0; last + j < list.size() && j < cmd.getRowsCount(); j++) {
                    TemplateModel t = list.get(last + j);
                    DataTypeModel typeModel = DataTypeUtilsForBig
                            .getDataType(t.getType());
                    byte[] retData = DataTypeUtilsForBig.getTypeData(
                            t.getWriteData(), typeModel);
                    System.arraycopy(retData, 0, data, dataindex,
                            retData.length);
                    dataindex += retData.length;
                }
                last += cmd.getRowsCount();
                model.setAddr(cmd.getAddr());
                model.setData(data);
                model.setNum(num);
                model.setRowsCount(cmd.getRowsCount());
                model.setType(ModbusModel.WRITE);
                model.setNextTime(delaytime);
                nodeModels.add(model);
            }
            return nodeModels;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return nodeModels;
    }

    @Override
    public String freshReturnData(ModbusModel model, TemplateModel templateModel) {
        // Decodes only the value of the given row from the reply, walking the payload the same way
        // as the other overloads. Without a node it searches every template row.
        List<TemplateModel> list = null;
        String ret = null;
        int index = 0;
        int startAddr = model.getAddr();
        byte[] data = model.getRetData();
        list = model.getNode() != null ? model.getNode().getAllRow() : TemplateController.getInstance().getAllrows();
        if (list == null) {
            return ret;
        }
        // Returns null when there is no raw reply or payload, or when the target row is never
        // reached.
        if (model.getSrcRetData() == null) {
            return ret;
        }
        if (data == null) {
            return ret;
        }

        for (int id = 0; id < data.length; id++) {
            for (int i = 0; i < list.size(); i++) {
                TemplateModel t = list.get(i);
                try {
                    if (!StringUtils.isBlank(t.getAddr())
                            && (t.getAddr().equals(startAddr + ""))) {
                        DataTypeModel typeModel = DataTypeUtilsForBig.getDataType(t.getType());
                        // Rows are compared by identity. Another row at this address only moves
                        // the offset past its length and advances the address.
                        if(t!=templateModel){
                            id = id + typeModel.getLen() - 1;
                            startAddr = startAddr + 1;
                            break;
                        }
                        byte[] retData = new byte[typeModel.getLen()];
                        System.arraycopy(data, id, retData, 0,
                                typeModel.getLen());
                        String str = DataTypeUtilsForBig.getTypeDatas(
                                typeModel, retData);
                        ret = str;
                        return ret;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;

    }

    @Override
    public int getReviceId(int sendid) {
        // Returns 0 for every send id.
        return 0;
    }

    @Override
    public int getsendId(ModbusModel model) {
        // Returns 0 for every model.
        return 0;
    }

    @Override
    public int seekFrameStart(byte[] cmd, byte[] revice, int pos) {
        int ret = -1;
        if (pos <= 3 || cmd == null || revice == null) {
            return -1;
        }
        // Scans the first pos bytes for the slave and function pair, exception function included,
        // and returns where it starts, or -1. More than 3 received bytes are needed.
        for (int i = 0; i + 1 < revice.length && i < pos; i++) {
            if (((cmd[0] & 0xff) == (revice[i] & 0xff))) {
                if (((cmd[1] & 0xff) == (revice[i + 1] & 0xff) || (((cmd[1] & 0xff) | 0x80) == (revice[i + 1] & 0xff)))) {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }
}
