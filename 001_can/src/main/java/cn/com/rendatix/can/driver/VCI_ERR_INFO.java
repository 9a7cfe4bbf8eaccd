/*
 * Error details filled by CanDriverX.ReadErrInfo for one channel.
 */
package cn.com.rendatix.can.driver;

public class VCI_ERR_INFO
{
  public int ErrCode;
  public byte ArLost_ErrData;
  public byte[] Passive_ErrData = new byte[3];
}
