/*
 * Hook that CanDriverX.Receive calls per received frame; a non-null result is transmitted.
 */
package cn.com.rendatix.can.driver;

public abstract interface CallBackCanFrame
{
  public abstract VCI_CAN_OBJ getCallBackFrame(int devIndex, int canIndex, VCI_CAN_OBJ frame);
}
