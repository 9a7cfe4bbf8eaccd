package cn.com.rendatix.can.driver;

/**
 * One CAN frame, as Transmit sends it and Receive fills it.
 */
public class VCI_CAN_OBJ
{
  public int ID;
  public int TimeStamp;
  public byte TimeFlag;
  public byte SendType;
  public byte RemoteFlag;
  public byte ExternFlag;
  public byte DataLen;
  public byte[] Data = new byte[8];
  public byte[] Reserved = new byte[3];
}
