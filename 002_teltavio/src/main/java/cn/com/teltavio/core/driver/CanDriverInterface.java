/*
 * Declares what a CAN adapter driver offers: connect and disconnect, send a frame either by id and
 * bytes or as a prepared native structure, receive one frame or a batch, keep send and receive
 * counters, and read error info.
 */
package cn.com.teltavio.core.driver;

import cn.com.teltavio.core.driver.impl.VCI_CAN_OBJ;
import cn.com.teltavio.core.driver.impl.VCI_ERR_INFO;

public interface CanDriverInterface {

    public void disConnect();

    public int connect();

    public boolean isConnect();

    public void setConnect(boolean isConnect);

    public int send(int id, int length, byte[] b);

    int send(VCI_CAN_OBJ.ByReference canMsg);

    public VCI_CAN_OBJ.ByReference revice();

    public int Receive(VCI_CAN_OBJ.ByReference[] pReceive, int Len, int WaitTime);

    public int getRxCount();

    public void setRxCount(int rxCount);

    public int getTxCount();

    public void setTxCount(int txCount);

    public int ReadErrInfo(int DevType, int DevIndex, int CANIndex, VCI_ERR_INFO.ByReference pErrInfo);


}
