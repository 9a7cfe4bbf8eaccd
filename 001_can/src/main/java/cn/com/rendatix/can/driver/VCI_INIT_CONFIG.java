/*
 * Channel settings that CanDriverX.InitCAN passes unchanged to the selected backend.
 */
package cn.com.rendatix.can.driver;

public class VCI_INIT_CONFIG
{
  public int AccCode;
  public int AccMask;
  public int Reserved;
  public byte Filter;
  public byte Timing0;
  public byte Timing1;
  public byte Mode;
  public int portindex;
  public int canindex;
  public int rate2eu;
}
