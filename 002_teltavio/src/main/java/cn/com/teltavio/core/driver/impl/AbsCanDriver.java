/*
 * Base for CAN-backed drivers. It holds the protocol, the low-level CAN interface, the config, the
 * ids, the receive buffers and the controller, and it implements the one-argument write. That
 * write asks the protocol for the frame bytes and the send id, stores the bytes on the model,
 * splits them into frames of at most 8 bytes and sends each frame. Each frame that sends
 * successfully is reported to the controller.
 */
package cn.com.teltavio.core.driver.impl;

import cn.com.teltavio.core.driver.CanDriverFactory;
import cn.com.teltavio.core.driver.CanDriverInterface;
import cn.com.teltavio.core.exception.ExceptionConst;
import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.ModbusDevice;
import cn.com.teltavio.protocol.Protocol;

public abstract class AbsCanDriver extends AbsDriver {

    Protocol protocol;

    CanDriverFactory<DriverConfig> canDriverFactory;

    // 驱动层接口
    CanDriverInterface can;

    DriverConfig config;

    int sendId;

    int reviceId;

    byte[] ret;// 返回数据缓存

    int timeout = 2000;

    byte[] buf = new byte[10000];// 返回数据缓存

    int pos = 0;// 返回数据缓存pos

    int readLength = 0;

    // 指令队列
    ModbusDevice driverController;


    long now = 0;

    int sendFailTimes = 0;

    int retConnect = 0;

    int startSubIndex = -1;


    @Override
    public ModbusModel write(ModbusModel modbusModel) throws ModbusMointorException {

        byte[] datas = protocol.getSend(modbusModel);

        sendId = protocol.getsendId(modbusModel);

        modbusModel.setData(datas);

        byte[] returns = null;

        int writeLen = 8;
        // Ceiling division: 20 bytes gives 2 full frames plus a remainder, so 3 frames.
        int writeSegs = datas.length / 8;
        if (datas.length % 8 != 0) {
            writeSegs = writeSegs + 1;
        }
        //分段写入报文
        byte[] writeData = null;
        for (int i = 0; i < writeSegs; i++) {
            // The last frame carries the remainder, and an exact multiple of 8 keeps a full 8; for
            // example 20 bytes ends with a 4-byte frame and 16 bytes ends with an 8-byte one.
            if (i == writeSegs - 1) {
                //判断最后一段报文的长度
                writeLen = datas.length % 8;
                writeLen = writeLen == 0 ? 8 : writeLen;
            }
            writeData = new byte[writeLen];
            // Frame i starts at offset 8*i in the source array.
            System.arraycopy(datas, 8 * i, writeData, 0, writeLen);
            // A failed send is not shown as sent and ends the write.
            if (can.send(sendId, writeData.length, writeData) != 1) {
                throw new ModbusMointorException(ExceptionConst.DRIVER_WRITE_EXCEPITON, "发送数据失败");
            }
            // Reached only after a successful send, so the monitor sees only frames that went out,
            // in send order.
            sendMonitor(sendId, writeData);
        }
        // Always returns null, so the caller gets no reply model from this method.
        return null;
    }

    public void sendMonitor(int id, byte[] data) {
        if (driverController != null) {
            ModbusModel modbusModel = new ModbusModel();
            modbusModel.setId(id);
            // The id is rendered as 8 uppercase hex digits; for example 0x1A gives 0000001A.
            modbusModel.setIdInfo(getHex((id), 8));
            modbusModel.setData(data);
            modbusModel.setTime(System.currentTimeMillis());
            driverController.preSend(modbusModel);
        }
    }

    public String getHex(int x, int len) {
        // The padded string for 0x1A is 00000000000 followed by 1a, 13 characters long, and
        // keeping the last 8 characters gives 0000001a before upper-casing.
        String ret = "00000000000" + Integer.toHexString(x);
        // The prefix has 11 zeros, so the string is shorter than len only when len exceeds 11 plus
        // the hex length, and in that case it is returned whole.
        ret = ret.length() < len ? ret : ret.substring(ret.length() - len);
        ret = ret.toUpperCase();
        return ret;
    }

}
