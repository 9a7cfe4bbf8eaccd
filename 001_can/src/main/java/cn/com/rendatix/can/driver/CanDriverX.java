/*
 * Static facade over CAN hardware that routes each call to the JNA or the native backend, chosen
 * by CanDriverNative.type, and in network mode also to a TCP client. All state is shared statics.
 * The expected order is setType, then optionally setServer followed by setClient, which switches
 * MODE to network. After that come OpenDevice, InitCAN and StartCAN, then Receive and Transmit,
 * and finally CloseDevice. A local client reads the hardware, answers frames through the callback
 * and forwards them to the server. A remote client skips hardware calls, drains per-channel queues
 * for receiving, and sends frames over TCP.
 */
package cn.com.rendatix.can.driver;

import cn.com.rendatix.can.driverjna.CanDriverJNA;
import cn.com.rendatix.can.driverx.CanDriverNative;
import cn.com.rendatix.can.tcp.TCPClient;
import cn.com.rendatix.can.util.DataUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CanDriverX
{
  /**
   * Backend selectors; setType writes the chosen one into CanDriverNative.type, which every
   * dispatch reads instead of TYPE.
   */
  public static final int NEW_TYPE = 1;
  public static final int JNA_TYPE = 0;
  private static final int LOCAL_MODE = 0;
  private static final int NET_MODE = 1;
  /**
   * Roles in network mode: a local client owns the hardware, while a remote client only talks to
   * the server.
   */
  public static final int LOCAL_CLIENT = 0;
  public static final int REMOTE_CLIENT = 1;
  public static int TYPE = JNA_TYPE;
  public static int MODE = LOCAL_MODE;

  public static int CLIENT = LOCAL_CLIENT;
  /**
   * Written by InitCAN; nothing else in this class reads it.
   */
  public static int DEVTYPE = 0;
  public static List<String> clients = new ArrayList();
  public static TCPClient client = null;

  /**
   * Frame queues keyed "devIndex-canIndex"; entries are created on demand by getCache, and frames
   * are added by whoever holds the map from getReviceQueue.
   */
  private static Map<String, BlockingQueue<VCI_CAN_OBJ>> reviceQueue = new HashMap();
  private static CallBackCanFrame callBack = null;

  public static Map<String, BlockingQueue<VCI_CAN_OBJ>> getReviceQueue()
  {
    return reviceQueue;
  }

  public static CallBackCanFrame getCallBack()
  {
    return callBack;
  }

  public static void setCallBack(CallBackCanFrame callBack) {
    CanDriverX.callBack = callBack;
  }

  public static List<String> getClients() {
    return clients;
  }

  /**
   * Only NEW_TYPE loads the native library; any other value simply selects the JNA path without
   * loading anything.
   */
  public static int setType(int type) {
    TYPE = type;
    if (type == NEW_TYPE) {
      CanDriverNative.load();
    }
    CanDriverNative.type = type;
    return CanDriverNative.type;
  }

  /**
   * Replaces any previous client; returns 1 only if the TCP connect succeeds, but stays in local
   * mode until setClient is called.
   */
  public static int setServer(String host, int port) {
    int ret = 0;
    client = new TCPClient();
    client.setHost(host);
    client.setPort(port);
    if (client.connect()) {
      ret = 1;
    }
    return ret;
  }

  /**
   * Requires setServer first: with a null client it returns 0 and leaves MODE local.
   */
  public static int setClient(int client_mode, String code, String password) {
    int ret = 0;
    if (client != null) {
      CLIENT = client_mode;
      MODE = NET_MODE;
      client.setCode(code);
      client.setPassword(password);
      ret = 1;
    }

    return ret;
  }

  /**
   * Only a remote client with a live connection sends the connect frame; returns 1 only when the
   * write succeeds.
   */
  public static int connectNetDevice(String name, String password)
  {
    int ret = 0;
    if ((CLIENT != LOCAL_CLIENT) && (client != null) && (client.isConnected())) {
      if (client.writeConnectFrame(name, password)) {
        ret = 1;
      }
    }
    return ret;
  }

  /**
   * Login and logout apply only to the local client, the mirror image of connect and disconnect.
   */
  public static int loginNet()
  {
    int ret = 0;
    if ((CLIENT == LOCAL_CLIENT) && (client != null) && (client.isConnected())) {
      if (client.writeLoginFrame()) {
        ret = 1;
      }
    }
    return ret;
  }

  public static int logoutNet()
  {
    int ret = 0;
    if ((CLIENT == LOCAL_CLIENT) && (client != null) && (client.isConnected())) {
      if (client.writeLogoutFrame()) {
        ret = 1;
      }
    }
    return ret;
  }

  public static int disconnectNetDevice()
  {
    int ret = 0;
    if ((CLIENT != LOCAL_CLIENT) && (client != null) && (client.isConnected())) {
      if (client.writeDisconnectFrame()) {
        ret = 1;
      }
    }
    return ret;
  }

  public static int queryDevice()
  {
    // Returns 1 whenever a client exists, whatever the write outcome.
    if (MODE == LOCAL_MODE) return 0;

    if (client != null) {
      client.writeQueryFrame();
      return 1;
    }
    return 0;
  }

  public static int version()
  {
    // The JNA backend reports version 0.
    if (CanDriverNative.type == JNA_TYPE) {
      return 0;
    }
    return CanDriverNative.version();
  }

  public static int InitCAN(int DevType, int DevIndex, int CANIndex, VCI_INIT_CONFIG pInitConfig)
  {
    DEVTYPE = DevType;
    // A remote client never touches hardware; reporting 1 lets the usual open/init/start sequence
    // succeed unchanged.
    if ((MODE != LOCAL_MODE) && (CLIENT != LOCAL_CLIENT)) return 1;

    if (CanDriverNative.type == JNA_TYPE) {
      return CanDriverJNA.InitCAN(DevType, DevIndex, CANIndex, pInitConfig);
    }
    return CanDriverNative.InitCAN(DevType, DevIndex, CANIndex, pInitConfig);
  }

  public static int StartCAN(int DevType, int DevIndex, int CANIndex)
  {
    if ((MODE != LOCAL_MODE) && (CLIENT != LOCAL_CLIENT)) return 1;

    if (CanDriverNative.type == JNA_TYPE) {
      return CanDriverJNA.StartCAN(DevType, DevIndex, CANIndex);
    }
    return CanDriverNative.StartCAN(DevType, DevIndex, CANIndex);
  }

  public static int OpenDevice(int DevType, int DevIndex, int Reserved)
  {
    if ((MODE != LOCAL_MODE) && (CLIENT != LOCAL_CLIENT)) return 1;

    if (CanDriverNative.type == JNA_TYPE) {
      return CanDriverJNA.OpenDevice(DevType, DevIndex, Reserved);
    }
    return CanDriverNative.OpenDevice(DevType, DevIndex, Reserved);
  }

  public static int CloseDevice(int DevType, int DevIndex)
  {
    // Logout and disconnect each check their own role, so in local mode or without a client they
    // return 0 and do nothing; exceptions are printed so the device close still runs.
    try
    {
      logoutNet();

      disconnectNetDevice();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if ((MODE != LOCAL_MODE) && (CLIENT != LOCAL_CLIENT)) return 1;

    if (CanDriverNative.type == JNA_TYPE) {
      return CanDriverJNA.CloseDevice(DevType, DevIndex);
    }
    return CanDriverNative.CloseDevice(DevType, DevIndex);
  }

  /**
   * Has no mode check, so it always queries the backend, even for a remote client.
   */
  public static long GetReceiveNum(int DevType, int DevIndex, int CANIndex)
  {
    if (CanDriverNative.type == JNA_TYPE) {
      return CanDriverJNA.GetReceiveNum(DevType, DevIndex, CANIndex);
    }
    return CanDriverNative.GetReceiveNum(DevType, DevIndex, CANIndex);
  }

  public static int ResetCAN(int DevType, int DevIndex, int CANIndex)
  {
    if ((MODE != LOCAL_MODE) && (CLIENT != LOCAL_CLIENT)) return 1;
    // Reached in local mode, or in network mode as the local client; the latter falls through to
    // return 1 without resetting.
    if (MODE == LOCAL_MODE) {
      if (CanDriverNative.type == JNA_TYPE) {
        return CanDriverJNA.ResetCAN(DevType, DevIndex, CANIndex);
      }
      return CanDriverNative.ResetCAN(DevType, DevIndex, CANIndex);
    }

    return 1;
  }

  // Per-channel queue of frames received over the network, keyed "devIndex-canIndex"
  public static BlockingQueue<VCI_CAN_OBJ> getCache(int DevIndex, int CANIndex) {
    // Example: DevIndex 0, CANIndex 1 gives key "0-1"; a missing key gets a new unbounded queue
    // stored under it.
    BlockingQueue b = reviceQueue.get(new StringBuilder().append(DevIndex).append("-").append(CANIndex).toString());
    if (b == null) {
      b = new LinkedBlockingQueue();
      reviceQueue.put(new StringBuilder().append(DevIndex).append("-").append(CANIndex).toString(), b);
    }
    return b;
  }

  public static int Receive(int DevType, int DevIndex, int CANIndex, VCI_CAN_OBJ[] struct, int len, int WaitTime)
  {
    if (MODE == LOCAL_MODE)
      return ReceiveCan(DevType, DevIndex, CANIndex, struct, len, WaitTime);
    if (CLIENT == LOCAL_CLIENT) {
      // The local client reads up to len frames from hardware, transmits any callback reply per
      // frame, then sends the whole batch to the server as one message.
      int rlen = ReceiveCan(DevType, DevIndex, CANIndex, struct, len, WaitTime);
      byte[] data;
      if (rlen > 0) {
        VCI_CAN_OBJ call;
        for (int i = 0; i < rlen; i++) {
          // setCallBack must have been called before this path runs.
          call = callBack.getCallBackFrame(DevIndex, CANIndex, struct[i]);
          if (call != null) {
            TransmitCan2(DevType, DevIndex, CANIndex, call);
          }
        }
        data = DataUtil.parseSendData(DevIndex, CANIndex, struct, rlen);
        if (client != null) {
          client.writeFrame(data);
        }
      }

      return rlen;
    }

    // Remote client: drain frames forwarded from the server
    VCI_CAN_OBJ p;
    BlockingQueue b = getCache(DevIndex, CANIndex);
    int index = 0;
    // Returns 0 at once on an empty queue, so WaitTime is honoured only if a frame is already
    // waiting.
    if (b.size() <= 0) return index;
    long start = System.currentTimeMillis();

    // Polls in 1 ms steps until WaitTime ms pass or struct is full. Example: WaitTime 10 with 3
    // queued frames and 100 slots copies 3, keeps polling until about 10 ms, then returns 3. The
    // body runs at least once, even with WaitTime 0.
    do
    {
      try {
        p = (VCI_CAN_OBJ)b.poll(1L, TimeUnit.MILLISECONDS);
        if (p != null) {
          // Fields are copied into the caller's existing element, so struct entries up to
          // struct.length must be non-null.
          copyObj(p, struct[(index++)]);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    while ((System.currentTimeMillis() - start < WaitTime) && (index < struct.length));

    return index;
  }

  /**
   * Data is assigned by reference, so src and dest share one byte array afterwards.
   */
  public static void copyObj(VCI_CAN_OBJ src, VCI_CAN_OBJ dest)
  {
    dest.Data = src.Data;
    dest.DataLen = src.DataLen;
    dest.ID = src.ID;
    dest.ExternFlag = src.ExternFlag;
    dest.SendType = src.SendType;
    dest.Reserved = src.Reserved;
    dest.TimeFlag = src.TimeFlag;
    dest.TimeStamp = src.TimeStamp;
    dest.RemoteFlag = src.RemoteFlag;
  }

  /**
   * Hardware-only receive used by both local paths; it ignores MODE.
   */
  public static int ReceiveCan(int DevType, int DevIndex, int CANIndex, VCI_CAN_OBJ[] struct, int len, int WaitTime)
  {
    if (CanDriverNative.type == JNA_TYPE) {
      return CanDriverJNA.Receive(DevType, DevIndex, CANIndex, struct, len, WaitTime);
    }
    return CanDriverNative.Receive(DevType, DevIndex, CANIndex, struct, len, WaitTime);
  }

  /**
   * JNA has no single-frame call, so it uses the array form with length 1.
   */
  public static int ReceiveCan2(int DevType, int DevIndex, int CANIndex, VCI_CAN_OBJ struct, int WaitTime) {
    if (CanDriverNative.type == JNA_TYPE) {
      return CanDriverJNA.Receive(DevType, DevIndex, CANIndex, struct, 1, WaitTime);
    }
    return CanDriverNative.Receive2(DevType, DevIndex, CANIndex, struct, WaitTime);
  }

  public static int Receive2(int DevType, int DevIndex, int CANIndex, VCI_CAN_OBJ struct, int WaitTime) {
    if (MODE == LOCAL_MODE) {
      return ReceiveCan2(DevType, DevIndex, CANIndex, struct, WaitTime);
    }
    if (CLIENT == LOCAL_CLIENT) {
      int rlen = ReceiveCan2(DevType, DevIndex, CANIndex, struct, WaitTime);
      if (rlen > 0) {
        // Unlike Receive, the local client's single-frame path skips the callback and only
        // forwards the frame to the server.
        byte[] data = DataUtil.parseSendData(DevIndex, CANIndex, struct);
        if (client != null) {
          client.writeFrame(data);
        }
      }

      return rlen;
    }

    BlockingQueue b = getCache(DevIndex, CANIndex);
    VCI_CAN_OBJ p = null;
    // Waits up to WaitTime only when a frame is already queued; the result is 1 if a frame was
    // copied, otherwise 0.
    if (b.size() > 0) {
      try {
        p = (VCI_CAN_OBJ)b.poll(WaitTime, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    if (p != null) copyObj(p, struct);
    return p == null ? 0 : 1;
  }

  public static int Transmit2(int DevType, int DevIndex, int CANIndex, VCI_CAN_OBJ pSend) {
    if (MODE == LOCAL_MODE) {
      return TransmitCan2(DevType, DevIndex, CANIndex, pSend);
    }
    // A local client in network mode reports 1 without sending anything.
    if (CLIENT == LOCAL_CLIENT) return 1;

    byte[] data = DataUtil.parseSendData(DevIndex, CANIndex, pSend);
    if (client != null) {
      client.writeFrame(data);
      return 1;
    }
    return 0;
  }

  public static int Transmit(int DevType, int DevIndex, int CANIndex, VCI_CAN_OBJ[] pSend, int len) {
    if (MODE == LOCAL_MODE) {
      return TransmitCan(DevType, DevIndex, CANIndex, pSend, len);
    }
    if (CLIENT == LOCAL_CLIENT) return 1;

    byte[] data = DataUtil.parseSendData(DevIndex, CANIndex, pSend, len);
    if (client != null) {
      client.writeFrame(data);
      // Reports len as sent once the batch is written to the TCP client; a null client gives 0.
      return len;
    }
    return 0;
  }

  /**
   * Hardware-only send, also used by Receive to deliver callback replies.
   */
  public static int TransmitCan2(int DevType, int DevIndex, int CANIndex, VCI_CAN_OBJ pSend) {
    if (CanDriverNative.type == JNA_TYPE) {
      return CanDriverJNA.Transmit(DevType, DevIndex, CANIndex, pSend);
    }
    return CanDriverNative.Transmit2(DevType, DevIndex, CANIndex, pSend);
  }

  public static int TransmitCan(int DevType, int DevIndex, int CANIndex, VCI_CAN_OBJ[] pSend, int len) {
    if (CanDriverNative.type == JNA_TYPE) {
      return CanDriverJNA.Transmit(DevType, DevIndex, CANIndex, pSend, len);
    }
    return CanDriverNative.Transmit(DevType, DevIndex, CANIndex, pSend, len);
  }

  public static int ClearBuffer(int DevType, int DevIndex, int CANIndex)
  {
    // Like the other device-level calls, a remote client gets 1 without any backend call.
    if ((MODE != LOCAL_MODE) && (CLIENT != LOCAL_CLIENT)) return 1;

    if (CanDriverNative.type == JNA_TYPE) {
      return CanDriverJNA.ClearBuffer(DevType, DevIndex, CANIndex);
    }
    return CanDriverNative.ClearBuffer(DevType, DevIndex, CANIndex);
  }

  public static int ReadErrInfo(int DevType, int DevIndex, int CANIndex, VCI_ERR_INFO struct)
  {
    if ((MODE != LOCAL_MODE) && (CLIENT != LOCAL_CLIENT)) return 1;

    if (CanDriverNative.type == JNA_TYPE) {
      return CanDriverJNA.ReadErrInfo(DevType, DevIndex, CANIndex, struct);
    }
    return CanDriverNative.ReadErrInfo(DevType, DevIndex, CANIndex, struct);
  }

  public static int SetReference(int DevType, int DevIndex, int CANIndex, int refType, int pdata)
  {
    if ((MODE != LOCAL_MODE) && (CLIENT != LOCAL_CLIENT)) return 1;
    if (CanDriverNative.type == JNA_TYPE) {
      return CanDriverJNA.SetReference(DevType, DevIndex, CANIndex, refType, pdata);
    }
    return CanDriverNative.SetReference(DevType, DevIndex, CANIndex, refType, pdata);
  }

  public static int ReadBoardInfo(int DevType, int DevIndex, VCI_BOARD_INFO info)
  {
    if ((MODE != LOCAL_MODE) && (CLIENT != LOCAL_CLIENT)) return 1;

    if (CanDriverNative.type == JNA_TYPE) {
      return CanDriverJNA.ReadBoardInfo(DevType, DevIndex, info);
    }
    return CanDriverNative.ReadBoardInfo(DevType, DevIndex, info);
  }

  public static void main(String[] args)
  {
    // Prints a Date built from a fixed millisecond value.
    System.out.println(new Date(1542730724528L));
  }

  /**
   * Prints ID and data bytes in unpadded hex; masking with 0xff stops negative bytes from widening
   * to eight hex digits. Example: ID 0x123 with Data {0x01, (byte)0xFF} prints "123:1 ff ".
   */
  public static void logData(VCI_CAN_OBJ struct)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(new StringBuilder(String.valueOf(Integer.toHexString(struct.ID))).append(":").toString());
    for (int i = 0; i < struct.Data.length; i++) {
      sb.append(Integer.toHexString(struct.Data[i] & 0xff)).append(" ");
    }
    System.out.println(sb.toString());
  }
}
