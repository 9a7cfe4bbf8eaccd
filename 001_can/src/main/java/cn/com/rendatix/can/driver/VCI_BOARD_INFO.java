/*
 * Board details filled by CanDriverX.ReadBoardInfo; arrays are preallocated with lengths 20, 40
 * and 4.
 */
package cn.com.rendatix.can.driver;

public class VCI_BOARD_INFO
{
  public short hw_Version;
  public short fw_Version;
  public short dr_Version;
  public short in_Version;
  public short irq_Num;
  public byte can_Num;
  public byte[] str_Serial_Num = new byte[20];
  public byte[] str_hw_Type = new byte[40];
  public short[] Reserved = new short[4];
}
