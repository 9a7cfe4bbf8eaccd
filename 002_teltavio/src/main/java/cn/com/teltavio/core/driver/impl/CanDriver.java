/*
 * Wraps the native CAN library for one device and channel. connect resets and closes the device,
 * opens it, sets a baud reference for device types 20 and 21, then initializes and starts the
 * channel. send either builds a native frame with the extended-id flag set or forwards a frame the
 * caller prepared, and counts successful transmits. revice polls for one frame and Receive fetches
 * a batch, and both add the frame count to rxCount. The connection flag and both counters are
 * plain fields with setters, so callers may reset them.
 */
package cn.com.teltavio.core.driver.impl;

import cn.com.teltavio.core.driver.CanDriverInterface;
import cn.com.teltavio.core.util.MyQueue;

import com.sun.jna.ptr.IntByReference;

public class CanDriver implements CanDriverInterface {

    private boolean isConnect = false;

    private CanLib canLib;

    private VCI_INIT_CONFIG.ByReference configCan;

    private int devType;

    private int devIndex;

    private int canIndex;

    private int reserved;

    private int rxCount = 0;


    private int txCount = 0;

    public CanDriver() {
        this.canLib = CanLib.getInstance();
    }

    /**
     * The two queue arguments are accepted but not stored.
     */
    public CanDriver(int devType, int devIndex, int canIndex, int reserved, VCI_INIT_CONFIG.ByReference configCan, MyQueue<VCI_CAN_OBJ.ByReference> reviceQueue, MyQueue<VCI_CAN_OBJ.ByReference> sendQueue) {
        this.canLib = CanLib.getInstance();
        this.devType = devType;
        this.devIndex = devIndex;
        this.canIndex = canIndex;
        this.reserved = reserved;
        this.configCan = configCan;
    }

    /**
     * Types 20 and 21 reset channel 0, and type 21 also resets channel 1, before the device is
     * closed; any other type is only closed. isConnect is cleared whatever the native calls
     * return.
     */
    public void disConnect() {
        if (devType == 20) {
            canLib.VCI_ResetCAN(devType, devIndex, 0);
        } else if (devType == 21) {
            canLib.VCI_ResetCAN(devType, devIndex, 0);
            canLib.VCI_ResetCAN(devType, devIndex, 1);
        }
        canLib.VCI_CloseDevice(devType, devIndex);
        isConnect = false;
    }

    public int connect() {
        // Disconnecting first means every connect opens the device from a reset state and starts
        // with isConnect false.
        this.disConnect();
        int ret = 0;
        ret = canLib.VCI_OpenDevice(devType, devIndex, 0);
        System.out.println("打开CAN设备：" + ret);
        // Each native step returns 1 on success. Any other value is returned at once, and
        // isConnect stays false.
        if (ret != 1)
            return ret;
        if (devType == 20) {
            canLib.VCI_ResetCAN(devType, devIndex, 0);
            // For these device types, getBaud turns the two timing bytes into a baud code, which
            // is passed to VCI_SetReference before init.
            ret = canLib.VCI_SetReference(devType, devIndex, canIndex, 0, new IntByReference(this.getBaud(configCan)));
            System.out.println("初始化波特率：" + ret);
            if (ret != 1)
                return ret;

        } else if (devType == 21) {
            canLib.VCI_ResetCAN(devType, devIndex, 0);
            canLib.VCI_ResetCAN(devType, devIndex, 1);
            ret = canLib.VCI_SetReference(devType, devIndex, canIndex, 0, new IntByReference(this.getBaud(configCan)));
            System.out.println("初始化波特率：" + ret);
            if (ret != 1)
                return ret;
        }
        ret = canLib.VCI_InitCAN(devType, devIndex, canIndex, this.configCan);
        System.out.println("VCI_InitCAN驱动：" + ret);
        if (ret != 1)
            return ret;
        ret = canLib.VCI_StartCAN(devType, devIndex, canIndex);
        System.out.println("启动CAN设备：" + ret);
        if (ret != 1)
            return ret;
        // ret is 1 here, so isConnect becomes true.
        isConnect = ret == 1 ? true : false;
        return ret;
    }

    // 根据Timing0/Timing1换算波特率参数
    public int getBaud(VCI_INIT_CONFIG.ByReference configCan) {
        // This default is the same code used for the 0x00 and 0x1C pair, so any timing pair that
        // is not listed falls back to it.
        int baud = 0x60007;
        // Masking turns a negative byte such as (byte)0xBF back into 0xBF before the comparisons.
        int t0 = configCan.Timing0 & 0xff;
        int t1 = configCan.Timing1 & 0xff;
        // Pairs are matched exactly; for example Timing0 0x03 with Timing1 0x1C gives 0x1C0011.
        if (t0 == 0xbf && t1 == 0xFF)
            baud = 0x1c01c1;
        else if (t0 == 0x31 && t1 == 0x1c)
            baud = 0x1c00e0;
        else if (t0 == 0x18 && t1 == 0x1c)
            baud = 0x1600b3;
        else if (t0 == 0x9 && t1 == 0x1c)
            baud = 0x1c002c;
        else if (t0 == 0x04 && t1 == 0x1c)
            baud = 0x160023;
        else if (t0 == 0x3 && t1 == 0x1c)
            baud = 0x1c0011;
        else if (t0 == 0x1 && t1 == 0x1c)
            baud = 0x1c0008;
        else if (t0 == 0x0 && t1 == 0x1c)
            baud = 0x60007;
        else if (t0 == 0x0 && t1 == 0x16)
            baud = 0x60004;
        else if (t0 == 0x0 && t1 == 0x14)
            baud = 0x60003;
        return baud;
    }


    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean isConnect) {
        this.isConnect = isConnect;
    }

    public int send(int id, int length, byte[] b) {
        int ret = 0;
        // Three zero bytes fill the reserved field of the native frame.
        byte[] reserver = new byte[3];
        VCI_CAN_OBJ.ByReference canMsg = new VCI_CAN_OBJ.ByReference();
        // The caller's array becomes the frame data as it is, and length is narrowed to a byte for
        // DataLen.
        canMsg.Data = b;
        canMsg.DataLen = (byte) length;
        canMsg.ID = id;
        // Frames always go out with ExternFlag 1, SendType 1 and RemoteFlag 0.
        canMsg.ExternFlag = 1;
        canMsg.SendType = 1;
        canMsg.Reserved = reserver;
        canMsg.TimeFlag = 0;
        canMsg.TimeStamp = 0;
        canMsg.RemoteFlag = 0;
        // Sends one frame per call, and txCount rises only when the library returns exactly 1.
        ret = canLib.VCI_Transmit(devType, devIndex, canIndex, canMsg, 1L);
        if (ret == 1) txCount++;
        return ret;
    }

    /**
     * Sleeps for the given number of milliseconds. An interrupt is printed and ends the sleep
     * early, and the thread's interrupt flag is left cleared.
     */
    public void delay(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public VCI_CAN_OBJ.ByReference revice() {
        // A fresh frame with an 8-byte data array is built on each call, so a returned frame is
        // never overwritten by a later call.
        VCI_CAN_OBJ.ByReference struct = new VCI_CAN_OBJ.ByReference();
        struct.ID = 0;
        struct.TimeStamp = 0;
        struct.TimeFlag = 0;
        struct.SendType = 0;
        struct.RemoteFlag = 0;
        struct.ExternFlag = 0;
        struct.DataLen = 0;
        struct.Data = new byte[8];
        struct.Reserved = new byte[3];
        // Requests one frame. A result of 0 or less gives null and leaves rxCount unchanged.
        int len = canLib.VCI_Receive(devType, devIndex, canIndex, struct, 1, 1);
        if (len > 0) {
            rxCount += len;
            return struct;
        } else {
            return null;
        }
    }


    public int Receive(VCI_CAN_OBJ.ByReference[] pReceive, int Len, int WaitTime) {
        int len = 0;
        // Passes the caller's array and Len on to the library. Only positive counts are added to
        // rxCount, and the raw result is returned even when it is 0 or negative.
        len = canLib.Receive(devType, devIndex, canIndex, pReceive, Len, WaitTime);
        if (len > 0) {
            rxCount += len;
        }
        return len;
    }


    /**
     * Prints the id in hex, then the data length, then each data byte as two hex digits.
     */
    public void log(VCI_CAN_OBJ.ByReference o) {
        StringBuffer str = new StringBuffer();
        str.append(Integer.toHexString(o.ID));
        str.append(":");
        str.append(o.DataLen);
        str.append(":");
        for (int i = 0; i < o.DataLen; i++) {
            // toHexString of a negative byte gives eight digits such as ffffff9c, and keeping the
            // last 2 gives 9c; the value 5 becomes 05, and 0x1c gives 01c, which is cut to 1c.
            String ret = "0" + Integer.toHexString(o.Data[i]);
            str.append(ret.length() < 3 ? ret : ret.substring(ret.length() - 2));
            str.append(" ");
        }
        System.out.println(str.toString());
    }


    public int getRxCount() {
        return rxCount;
    }

    public void setRxCount(int rxCount) {
        this.rxCount = rxCount;
    }

    public int getTxCount() {
        return txCount;
    }

    public void setTxCount(int txCount) {
        this.txCount = txCount;
    }


    /**
     * Uses the device, index and channel passed as arguments, not this driver's own fields, and
     * calls CanLib.CLibrary.Instance directly instead of going through canLib.
     */
    public int ReadErrInfo(int DevType, int DevIndex, int CANIndex, VCI_ERR_INFO.ByReference pErrInfo) {
        return CanLib.CLibrary.Instance.VCI_ReadErrInfo(DevType, DevIndex, CANIndex, pErrInfo);
    }

    public static void main(String[] args) {


    }

    @Override
    public int send(VCI_CAN_OBJ.ByReference canMsg) {
        int ret = 0;
        ret = canLib.VCI_Transmit(devType, devIndex, canIndex, canMsg, 1L);
        if (ret == 1) txCount++;
        return ret;
    }


}
