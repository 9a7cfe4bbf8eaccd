/*
 * Builds and parses the frames of a Modbus-style protocol sent over TCP. Every frame starts with
 * four fixed bytes, then a two-byte length counting the bytes after index 5, then the slave, the
 * function and the payload. getSend turns a ModbusModel into a read, single-write, multi-write,
 * button or firmware frame. getReadLength, getFrameData and seekFrameStart cut replies out of a
 * receive buffer, and SplitData and the freshReturnData overloads decode them into TemplateModel
 * rows. parseCommend stores grouped read commands on each DataNode, and getNodeWriteData later
 * depends on those stored commands, so parseCommend must run first.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.CRCUtil;
import cn.com.teltavio.core.util.ModbusCompare;
import cn.com.teltavio.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Modbus协议包
 */
public class TCPModbusProtocol extends ProtocolAbstract {
    /**
     * Returned by getTimeOut and replaced by setTimeOut; nothing in this class reads it otherwise.
     */
    private int timeOut = 200;

    /**
     * Slave address shared by every frame builder; only its low 8 bits go on the wire, at index 6
     * of TCP frames and at index 0 of button frames.
     */
    private int slave = ModbusModel.SLAVE;// 0x6e

    @Override
    public byte[] getSend(ModbusModel data) {
        byte[] sendData = parseCmdData(data);
        data.setRetData(sendData);
        return sendData;
    }

    @Override
    public byte[] getButtonSend(ModbusModel data) {
        // The array from the model is edited in place and returned, so the caller's data and
        // retData both refer to the patched bytes.
        byte[] sendData = data.getData();
        int type = data.getType();
        // Only BUTTONSEND frames are patched; DEBUGSEND frames reach here from parseCmdData too
        // but go out exactly as given.
        if (type == ModbusModel.BUTTONSEND) {
            byte slave = (byte) (this.slave & 0xff);
            sendData[0] = slave;
            int length = sendData.length;
            // The CRC covers every byte except the last two, which receive it low byte first; the
            // array must therefore already hold two spare bytes at its end.
            int crc = CRCUtil.calcDataCrc(sendData, length - 2);
            sendData[length - 2] = (byte) (crc & 0xff);
            sendData[length - 1] = (byte) ((crc >> 8) & 0xff);
        }
        data.setRetData(sendData);
        return sendData;

    }

    @Override
    public ModbusModel SplitData(ModbusModel model, byte[] ret) {
        // The reply model copies address, count, type and node from the request so that the
        // freshReturnData overloads can map the payload back to rows.
        ModbusModel revice = new ModbusModel();
        revice.setDirect(1);
        revice.setTime(System.currentTimeMillis());
        revice.setAddr(model.getAddr());
        revice.setNum(model.getNum());
        revice.setData(ret);
        revice.setType(model.getType());
        revice.setNode(model.getNode());
        byte[] data = null;
        // The function code sits at index 7, after the six header bytes and the slave byte.
        if (ret != null && ret.length > 7) {
            byte func = (byte) (ret[7] & 0xff);
            // Read replies carry a byte count at index 8 and register data from index 9; a 13-byte
            // reply gives 4 data bytes, which are two registers.
            if (func == ModbusModel.MODBUS_READ_FUNC && ret.length >= 9) {
                data = new byte[ret.length - 9];
                System.arraycopy(ret, 9, data, 0, ret.length - 9);
            } else if (func == ModbusModel.MODBUS_WRITE_SINGLE_FUNC && ret.length >= 12) {
                data = new byte[2];
                System.arraycopy(ret, 10, data, 0, 2);
            }
        }
        revice.setRetData(data);
        revice.setSrcRetData(ret);
        return revice;
    }

    @Override
    public int getReadLength(int pos, byte[] buf) {
        int length = -1;
        if (pos >= 9) {
            // Once nine bytes are buffered, the total frame size is the length field plus the six
            // bytes before it, e.g. a field of 0x0006 gives a 12-byte frame; below nine bytes -1
            // means the size is unknown yet.
            length = ((buf[4] & 0xff) << 8 | (buf[5] & 0xff)) + 6;
        }
        return length;
    }

    /**
     * 解析modbus协议
     *
     * @param model
     */
    private byte[] parseCmdData(ModbusModel model) {
        int type = model.getType();
        byte[] wdata = null;
        // A read frame is the default, used for any type not handled by a branch below.
        byte func = ModbusModel.MODBUS_READ_FUNC;
        // Frame layout is the 6-byte header of the firmware frames below (length counts the bytes
        // after index 5), slave, function, 2-byte address, payload; a read or single write is
        // always 12 bytes.
        int length = 12;// 发送长度
        byte slave = (byte) (this.slave & 0xff);
        if (type == ModbusModel.WRITE) {
            if (model.getNum() > 1) {
                func = ModbusModel.MODBUS_WRITE_MUTILE_FUNC;

                // Multi-register write: the payload after the address is register count (2 bytes),
                // byte count (1 byte, so only the low 8 bits of the data length survive), then the
                // data.
                int datalength = model.getData().length;
                // 13 fixed bytes: header(6), slave, function, address(2), register count(2), byte
                // count(1). Writing 2 registers (4 bytes) gives a 17-byte frame.
                length = datalength + 13;

                wdata = new byte[datalength + 3];
                int num = model.getNum();
                wdata[0] = (byte) ((num >> 8) & 0xff);
                wdata[1] = (byte) (num & 0xff);
                wdata[2] = (byte) (datalength & 0xff);
                System.arraycopy(model.getData(), 0, wdata, 3, datalength);
            } else {
                func = ModbusModel.MODBUS_WRITE_SINGLE_FUNC;
                length = 12;

                // For a single write the data must hold exactly the 2-byte register value, or it
                // will not fit the 12-byte frame.
                wdata = model.getData();
            }
        } else if (type == ModbusModel.BUTTONSEND
                || type == ModbusModel.DEBUGSEND) {
            // Button and debug frames are already complete, so they skip the header built below.
            return getButtonSend(model);

        } else if (type == ModbusModel.FIRMWARE_WRITE
                || type == ModbusModel.FIRMWARE_READ) {
            // Firmware frames are sent unchanged; parseFirmwareCommandData builds them.
            return model.getData();
        } else {
            // Read payload is just the register count, big-endian; with address 0x0100 and 10
            // registers, bytes 8 to 11 are 01 00 00 0A.
            int num = model.getNum();
            wdata = new byte[2];
            wdata[0] = (byte) ((num >> 8) & 0xff);
            wdata[1] = (byte) (num & 0xff);
        }

        model.setFunc(func);
        model.setSlave(slave);
        // The length field is length - 6, i.e. 6 for a read or single write and datalength + 7 for
        // a multi write.
        byte[] data = new byte[length];
        data[0] = 0x00;
        data[1] = 0x25;
        data[2] = 0x13;
        data[3] = 0x24;
        data[4] = (byte) (((length - 6) >> 8) & 0xff);//长度
        data[5] = (byte) ((length - 6) & 0xff);//长度
        data[6] = slave;
        data[7] = func;
        int addr = model.getAddr();
        data[8] = (byte) ((addr >> 8) & 0xff);
        data[9] = (byte) (addr & 0xff);

        // wdata starts right after the address; for a single write longer than two bytes this copy
        // would overrun the 12-byte array.
        System.arraycopy(wdata, 0, data, 10, wdata.length);
        return data;
    }

    protected byte[] parseFirmwareCommandData(ModbusModel model) {
        if (model != null) {
            // Loading section -1 selects the flash write command, -2 selects a firmware read, and
            // any other value is treated as a section number for a data chunk.
            if (model.getLoadingSection() == -1) {
                return writeflashCommandData(model);
            } else if (model.getLoadingSection() == -2) {
                return readFirmwareData(model);
            } else {
                return getWriteflashData(model);
            }
        }
        return null;
    }

    /**
     * 生成固件刷写数据帧
     *
     * @param model
     * @return
     */
    protected byte[] getWriteflashData(ModbusModel model) {
        int sectionNum = model.getLoadingSection();
        // The flash start address is carried in the model's cmdType field, not in addr.
        int startAddr = model.getCmdType();
        int byteCount = model.getNum();
        byte[] flashdata = model.getData();
        int dataCRC = 0x00;
        int regedistNum = 0x00;
        // An odd byte count is padded up by one so the data fills whole registers; flashdata must
        // then hold at least the padded count, or the copy loop throws.
        if (byteCount % 2 == 1) {
            byteCount += 1;
        }

        // The four extra registers hold the 8-byte prefix of section (2), start address (4) and
        // byte count (2); 7 data bytes pad to 8, giving 4 + 4 = 8 registers.
        regedistNum = byteCount / 2 + 4;

        byte[] txdata = new byte[21 + byteCount];

        byte slave = (byte) (this.slave & 0xff);
        // len is the frame size 21 + byteCount minus the six header bytes; for 8 data bytes the
        // frame is 29 bytes and len is 23.
        int len = 15 + byteCount;

        txdata[0] = 0x00;
        txdata[1] = 0x25;
        txdata[2] = 0x13;
        txdata[3] = 0x24;

        txdata[4] = (byte) ((len >> 8) & 0xff);//长度
        txdata[5] = (byte) (len & 0xff);//长度

        txdata[6] = (byte) (slave & 0xff);
        txdata[7] = ModbusModel.MODBUS_WRITE_MUTILE_FUNC;//功能码

        // Chunks always go to register address 44.
        txdata[8] = 0;
        txdata[9] = 44;

        txdata[10] = (byte) (((regedistNum) >> 8) & 0xff);
        txdata[11] = (byte) ((regedistNum) & 0xff);

        // Byte count field covers the 8-byte prefix plus data; only its low 8 bits are stored.
        txdata[12] = (byte) ((byteCount + 8) & 0xff);

        txdata[13] = (byte) (sectionNum >> 8 & 0xff);
        txdata[14] = (byte) (sectionNum & 0xff);

        txdata[15] = (byte) (startAddr >> 24 & 0xff);
        txdata[16] = (byte) (startAddr >> 16 & 0xff);
        txdata[17] = (byte) (startAddr >> 8 & 0xff);
        txdata[18] = (byte) (startAddr & 0xff);

        txdata[19] = (byte) (byteCount >> 8 & 0xff);
        txdata[20] = (byte) (byteCount & 0xff);

        for (int i = 0; i < byteCount; i++) {
            txdata[21 + i] = flashdata[i];
        }

        return txdata;

    }

    /**
     * 生成读取固件数据帧
     *
     * @param model
     * @return
     */
    public byte[] readFirmwareData(ModbusModel model) {


        // Unlike parseCmdData, this sets neither func nor slave on the model; it only builds the
        // 12 bytes.
        int startaddr = model.getAddr();
        int reqlen = model.getNum();//需要读取的长度
        byte[] txdata = new byte[12];

        int len = 6;
        txdata[0] = 0x00;
        txdata[1] = 0x25;
        txdata[2] = 0x13;
        txdata[3] = 0x24;

        txdata[4] = (byte) ((len >> 8) & 0xff);//长度
        txdata[5] = (byte) (len & 0xff);//长度

        txdata[6] = (byte) (slave & 0xff);
        txdata[7] = ModbusModel.MODBUS_READ_FUNC;//功能码3

        txdata[8] = (byte) (((startaddr) >> 8) & 0xff);//起始地址
        txdata[9] = (byte) ((startaddr) & 0xff);//起始地址

        txdata[10] = (byte) (((reqlen) >> 8) & 0xff);//需要读取的长度
        txdata[11] = (byte) ((reqlen) & 0xff);//需要读取的长度
        return txdata;


    }

    /**
     * 写文件到flash
     *
     * @param model
     * @return
     */
    public byte[] writeflashCommandData(ModbusModel model) {

        byte[] data = model.getData();

        // Fixed 17-byte frame writing two registers (4 bytes) to register 0x2a; len 11 is 17 minus
        // the six header bytes.
        byte[] txdata = new byte[17];

        int len = 11;
        txdata[0] = 0x00;
        txdata[1] = 0x25;
        txdata[2] = 0x13;
        txdata[3] = 0x24;

        txdata[4] = (byte) ((len >> 8) & 0xff);//长度
        txdata[5] = (byte) (len & 0xff);//长度

        txdata[6] = (byte) (slave & 0xff);
        txdata[7] = ModbusModel.MODBUS_WRITE_MUTILE_FUNC;//功能码16

        txdata[8] = (byte) (0 >> 8 & 0xff);
        txdata[9] = (byte) (0x2a & 0xff);

        txdata[10] = 0;
        txdata[11] = 2;
        txdata[12] = 4;

        // The first four bytes of the model data are copied as is, so data must hold at least four
        // bytes.
        txdata[13] = data[0];
        txdata[14] = data[1];
        txdata[15] = data[2];
        txdata[16] = data[3];

        return txdata;


    }

    @Override
    public void parseCommend(List<DataNode> list) {
        DataNode d = null;
        for (int i = 0; i < list.size(); i++) {
            d = list.get(i);
            if (d != null) {
                parseCmds(d);
            }
        }
    }

    private void parseCmds(DataNode d) {

        if (d == null)
            return;
        // The node's command list is rebuilt from scratch on each call, then the same is done for
        // every child, depth first.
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

    private List<ModbusModel> parseCommands(DataNode d) {
        // Rows are copied before sorting so the node's own row list keeps its order;
        // getNodeWriteData sorts the same way, which keeps its row index aligned with these
        // commands.
        List<TemplateModel> list = new ArrayList<TemplateModel>();
        list.addAll(d.getAllRow());
        if (list != null) {
            Collections.sort(list, new ModbusCompare());
        }

        List<ModbusModel> modbusCmdsList = new ArrayList<ModbusModel>();
        ModbusModel model = new ModbusModel();
        // -10 can never be followed by an address one higher that matches a real first row, so the
        // first parsed row always opens a new command.
        int lastAddr = -10;
        int lastType = -1;
        // canWrite ends false if any row is not "RW" or has an unparsable address.
        boolean canWrite = true;
        for (int i = 0; i < list.size(); i++) {
            try {
                TemplateModel temp = list.get(i);
                if (temp != null) {

                    int addr = Integer.parseInt(temp.getAddr());
                    int rwType = "RW".equalsIgnoreCase(temp.getReadType()) ? 6
                            : 3;
                    int num = !"U16".equalsIgnoreCase(temp.getType())
                            && !"S16".equalsIgnoreCase(temp.getType()) ? 1 : 2;

                    canWrite &= rwType == 6;

                    // Rows merge into the current command while addresses are consecutive, access
                    // type is unchanged and the count is at most 100 before increment, so one
                    // command can reach 101 registers.
                    if (addr == lastAddr + 1 && lastType == rwType
                            && model.getNum() <= 100) {
                        model.setNum(model.getNum() + 1);
                    } else {
                        // A model is kept only with a non-negative address and at least one
                        // register; otherwise the next run simply replaces it.
                        if (model.getAddr() >= 0 && model.getNum() > 0) {
                            modbusCmdsList.add(model);
                        }
                        model = new ModbusModel();
                        model.setAddr(addr);
                        // Type 3 is set for every grouped command, whatever the row's access type.
                        model.setType(3);
                        model.setNum(1);
                    }
                    model.setNode(d);
                    lastAddr = addr;
                    lastType = rwType;
                }
            } catch (NumberFormatException e) {
                // An unparsable address skips the row and leaves lastAddr unchanged, so the next
                // row can still extend the previous run.
                canWrite = false;
                e.printStackTrace();
            }
        }
        if (model.getAddr() >= 0 && model.getNum() > 0) {
            modbusCmdsList.add(model);
        }

        d.setCanWrite(canWrite);
        return modbusCmdsList;
    }

    @Override
    public DataNode freshReturnData(int startAddr, byte[] data,
                                    List<TemplateModel> list) {

        DataNode ret = null;
        // Walks the payload byte by byte, matching each register to the row whose address equals
        // the current startAddr; if no row matches, the byte is skipped and startAddr stays put.
        for (int id = 0; id < data.length; id++) {
            for (int i = 0; i < list.size(); i++) {

                TemplateModel t = list.get(i);

                try {
                    if (!StringUtils.isBlank(t.getAddr())
                            && t.getAddr().equals(startAddr + "")) {
                        int dat = data[id];
                        dat = dat & 0xff;
                        // S16 takes two bytes big-endian and sign-extends: 0xFF 0xFE gives 0xFFFE
                        // = 65534, minus 0x10000 = -2. U16 takes two bytes unsigned; any other
                        // type takes one byte. Reading past the end is caught below and logged.
                        if ("S16".equalsIgnoreCase(t.getType())) {
                            ++id;
                            dat = dat << 8 | (data[id] & 0xff);
                            if (dat >= 0x8000) {
                                dat = dat - 0x10000;
                            }
                        } else if ("U16".equalsIgnoreCase(t.getType())) {
                            ++id;
                            dat = dat << 8 | (data[id] & 0xff);
                        }
                        t.setRetVal(dat + "");

                        // Each matched row advances the expected address by one, whatever its
                        // width, and the returned node is that of the last matched row, or null if
                        // none matched.
                        startAddr++;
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
        DataNode ret = model.getNode();
        int startAddr = model.getAddr();
        byte[] data = model.getRetData();

        // No raw reply means the request got no answer, so the affected rows' values are blanked;
        // a node under the first register group clears that whole group's rows.
        if (model.getSrcRetData() == null) {
            if (model.getNode() != null) {
                if (model.getNode().getParent() == TemplateController
                        .getInstance().getRegisters().get(0)) {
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

        // A reply with no extractable payload (neither read nor single write) changes no row.
        if (data == null) {
            return ret;
        }
        // The node's own rows replace the list argument whenever the model carries a node.
        if (ret != null) {
            list = ret.getAllRow();
        }

        // Firmware replies are not decoded into rows.
        if (model.getType() == ModbusModel.FIRMWARE_READ) {
            return model.getNode();
        } else if (model.getType() == ModbusModel.FIRMWARE_WRITE) {
            return model.getNode();
        } else {
            // Same byte-to-row decoding as the overload above, but it also stamps the reply time
            // and current value, and returns the matched row's parent node when it has one.
            for (int id = 0; id < data.length; id++) {
                for (int i = 0; i < list.size(); i++) {

                    TemplateModel t = list.get(i);

                    try {
                        if (!StringUtils.isBlank(t.getAddr())
                                && t.getAddr().equals(startAddr + "")) {
                            int dat = data[id];
                            dat = dat & 0xff;
                            if ("S16".equalsIgnoreCase(t.getType())) {
                                ++id;
                                dat = dat << 8 | (data[id] & 0xff);
                                if (dat >= 0x8000) {
                                    dat = dat - 0x10000;
                                }
                            } else if ("U16".equalsIgnoreCase(t.getType())) {
                                ++id;
                                dat = dat << 8 | (data[id] & 0xff);
                            }
                            t.setTime(model.getTime());
                            t.setRetVal(dat + "");
                            t.setCurrentValue(dat + "");

                            startAddr++;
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
        }
        return ret;
    }

    public List<ModbusModel> getNodeWriteData(DataNode node) {
        List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
        try {
            // Pairs each stored command with the next num rows of the sorted list; parseCommend
            // must have filled node.getModbusCmds() beforehand.
            List<TemplateModel> list = new ArrayList<TemplateModel>();
            list.addAll(node.getAllRow());
            if (list != null) {
                Collections.sort(list, new ModbusCompare());
            }
            List<ModbusModel> cmds = node.getModbusCmds();
            // last is the index of the first row not yet consumed, so commands must cover the
            // sorted rows in order with no gaps.
            int last = 0;
            for (int i = 0; i < cmds.size(); i++) {
                ModbusModel model = new ModbusModel();
                ModbusModel cmd = cmds.get(i);
                int num = cmd.getNum();
                byte[] data = new byte[num * 2];
                int dataindex = 0;
                // Stops early when rows run out; the unfilled tail of data stays zero.
                for (int j = 0; last + j < list.size() && j < num; j++) {

                    TemplateModel t = list.get(last + j);

                    String s = t.getWriteData();
                    int nums = 0;
                    try {
                        // Each row's write value is parsed as a decimal int, and an unparsable
                        // value is sent as 0; only its low 16 bits go out, so "300" gives 01 2C
                        // and "-1" gives FF FF.
                        nums = Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    data[dataindex++] = (byte) ((nums >> 8) & 0xff);
                    data[dataindex++] = (byte) (nums & 0xff);
                }
                last += num;
                model.setAddr(cmd.getAddr());// 当前的数据地址
                model.setData(data);// 写入数据
                model.setNum(num);
                model.setType(ModbusModel.WRITE);// 写命令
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
        return true;
    }

    @Override
    public List<ModbusModel> getModbusCmd(List<TemplateModel> teModels) {

        // Rows are grouped in the order given, without sorting; addresses 10, 11, 13 give one
        // model at 10 with 2 registers and one at 13 with 1.
        List<ModbusModel> list = new ArrayList<ModbusModel>();
        List<String> tempList = new ArrayList<String>();
        TemplateModel teModel = null;
        int addrSize = 0, prevAddr = -1, addr = -1;
        String firstAddr = null;
        // A null list gives null while an empty list gives an empty list; an unparsable address or
        // write value throws out of this method.
        if (teModels == null)
            return null;
        addrSize = teModels.size();
        for (int i = 0; i < teModels.size(); i++) {
            teModel = teModels.get(i);
            if (i > 0) {
                prevAddr = Integer.parseInt(teModels.get(i - 1).getAddr());
            } else {
                firstAddr = teModel.getAddr();
            }
            addr = Integer.parseInt(teModel.getAddr());
            if ((prevAddr + 1 != addr) && i != 0) {
                list.add(getModbusCmd(firstAddr, tempList.toArray(new String[tempList.size()]), tempList.size() / 2));
                tempList = new ArrayList<String>();
                firstAddr = teModel.getAddr();
            }
            int nums = Integer.parseInt(teModel.getWriteData());
            // Each value is kept as two strings of its signed high and low bytes, later parsed
            // back by the private overload.
            tempList.add(String.valueOf((byte) ((nums >> 8) & 0xff)));
            tempList.add(String.valueOf( (byte) (nums & 0xff)));
            // The final run is flushed on the last row, as no break follows it.
            if (i == teModels.size() - 1) {
                list.add(getModbusCmd(firstAddr, tempList.toArray(new String[tempList.size()]), tempList.size() / 2));
            }
        }
        return list;
    }

    private ModbusModel getModbusCmd(String addr, String[] datas, int addrSize) {
        ModbusModel model = new ModbusModel();
        // num counts bytes while addrSize counts registers, i.e. half the strings.
        int num = datas.length;
        model.setNum(addrSize);
        byte[] data = new byte[num];
        for (int i = 0; i < datas.length; i++) {
            int nums = 0;
            try {
                // 数据由String.valueOf(byte)生成，为十进制
                nums = Integer.parseInt(datas[i]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Masking restores the byte: "-1" parses to -1 and becomes 0xFF.
            data[i] = (byte) (nums & 0xff);
        }
        model.setData(data);
        int addrs = Integer.parseInt(addr);
        model.setAddr(addrs);
        return model;
    }

    private boolean converType(String type) {
        // Only an exact, case-sensitive "U16" yields true.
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
        // Both frames need a function byte at index 7 to be compared.
        if (model == null || data == null || model.length <= 7 || data.length <= 7) {
            return ret;
        }
        // A reply counts as a read reply when its four leading bytes match the sent frame and its
        // function byte is the read code.
        if (model[0] == data[0] && model[1] == data[1] && model[2] == data[2]
                && model[3] == data[3] && data[7] == ModbusModel.MODBUS_READ_FUNC) {
            ret = true;
        }
        return ret;
    }

    @Override
    public byte[] getFrameData(int pos, byte[] data) {
        byte[] ret = null;
        int length = getReadLength(pos, data);
        // A frame is returned only once the buffer holds all of it; the first length bytes are
        // copied from index 0, so the frame must start there.
        if (length > 0 && length <= pos) {
            ret = new byte[length];
            System.arraycopy(data, 0, ret, 0, length);
        }
        return ret;
    }

    @Override
    public void setSlave(int slave) {
        this.slave = slave;
    }

    @Override
    public void setTimeOut(int timeout) {
        this.timeOut = timeout;
    }

    @Override
    public List<ModbusModel> getNodeWriteData(DataNode node, int delaytime) {
        List<ModbusModel> nodeModels = new ArrayList<ModbusModel>();
        try {
            List<TemplateModel> list = new ArrayList<TemplateModel>();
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
                byte[] data = new byte[num * 2];
                int dataindex = 0;
                for (int j = 0; last + j < list.size() && j < num; j++) {

                    TemplateModel t = list.get(last + j);

                    String s = t.getWriteData();
                    int nums = 0;
                    try {
                        nums = Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    data[dataindex++] = (byte) ((nums >> 8) & 0xff);
                    data[dataindex++] = (byte) (nums & 0xff);
                }
                last += num;
                model.setAddr(cmd.getAddr());// 当前的数据地址
                model.setData(data);// 写入数据
                model.setNum(num);
                model.setType(ModbusModel.WRITE);// 写命令
                // Same as the one-argument version, except each write model also carries delaytime
                // as its next time.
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
        List<TemplateModel> list = null;
        String ret = null;
        int index = 0;
        int startAddr = model.getAddr();
        byte[] data = model.getRetData();
        // Rows come from the model's node, or from every row of the TemplateController singleton
        // when no node is attached.
        if (model.getNode() != null) {
            list = model.getNode().getAllRow();
        } else {
            list = TemplateController.getInstance().getAllrows();
        }
        // No answer, no payload or no rows yields null.
        if (list == null || model.getSrcRetData() == null || data == null) {
            return ret;
        }
        for (int id = 0; id < data.length; id++) {
            for (int i = 0; i < list.size(); i++) {
                TemplateModel t = list.get(i);
                try {
                    if (StringUtils.isBlank(t.getAddr())
                            || !t.getAddr().equals(startAddr + "")) {
                        continue;
                    }

                    int dat = data[id];
                    dat = dat & 0xff;
                    if ("S16".equalsIgnoreCase(t.getType())) {
                        ++id;
                        dat = dat << 8 | (data[id] & 0xff);
                        if (dat >= 0x8000) {
                            dat = dat - 0x10000;
                        }
                    } else if ("U16".equalsIgnoreCase(t.getType())) {
                        ++id;
                        dat = dat << 8 | (data[id] & 0xff);
                    }
                    // Decoding runs as in the other overloads until the requested row is reached,
                    // and its value is returned at once; null if it is never reached.
                    if (t == templateModel) {
                        ret = dat + "";
                        return ret;
                    } else {
                        startAddr++;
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
    public int getReviceId(int sendid) {
        // Always 0, whatever the argument.
        return 0;
    }

    @Override
    public int getsendId(ModbusModel model) {
        return 0;
    }

    @Override
    public int seekFrameStart(byte[] currentCmd, byte[] buf, int pos) {
        // Scanning needs at least nine buffered bytes and a sent frame of four bytes or more;
        // otherwise -1.
        if (pos >= 9 && currentCmd != null && buf != null && currentCmd.length >= 4) {
            // Returns the first index below pos where the buffer repeats the sent frame's four
            // leading bytes, or -1 if none does.
            for (int i = 0; i + 3 < buf.length && i < pos; i++) {
                if (currentCmd[0] == buf[i + 0] && currentCmd[1] == buf[i + 1]
                        && currentCmd[2] == buf[i + 2]
                        && currentCmd[3] == buf[i + 3]) {
                    return i;
                }
            }
        }
        return -1;
    }
}
