/*
 * Maps plain numbers to PCAN-Basic library enums. A device value is matched to a channel handle by
 * scanning the enum. A kbps figure is matched to a baud-rate constant. Two BTR0/BTR1-style timing
 * bytes are packed into one int and passed to TPCANBaudrate.valueOf.
 */
package cn.com.teltavio.core.util;

import peak.can.basic.TPCANBaudrate;
import peak.can.basic.TPCANHandle;

/**
 * PCAN波特率工具类
 */
public class TPCANBaudrateUtil
{

	public static void main(String[] args)
	{
		// Prints the handle matching a sample value; a value with no match gives null, and name()
		// then throws.
		System.out.println(getTPCANHandle(0x51).name());

	}

	public static TPCANHandle getTPCANHandle(int devType)
	{
		// Linear scan over all handle constants; the first equal value wins, and null means no
		// match.
		TPCANHandle[] tpcanHandles = TPCANHandle.values();
		for (TPCANHandle t : tpcanHandles)
		{
			if (t.getValue() == devType)
			{
				return t;
			}
		}
		return null;
	}

	/**
	 * 根据 Time0 和 Time1 配置计算波特率值
	 * @param time1 总线计时器1配置值
	 * @param time2 总线计时器2配置值
	 * @return 波特率
	 */
	public static TPCANBaudrate getBaud(byte time1, byte time2)
	{
		// Masking stops sign extension, so byte -1 counts as 255.
		int baud = (time1 & 0xff);
		// time1 becomes the high byte: time1 0x01 and time2 0x1C give 0x011C.
		baud = (baud << 8 ) | (time2 & 0xff);
		return TPCANBaudrate.valueOf(baud);
	}

	/**
	 * 根据波特率数值(kbps)获取对应的PCAN波特率
	 * @param value 波特率
	 * @return
	 */
	public static TPCANBaudrate getBaud(int value)
	{
		TPCANBaudrate ret = null;

		// Only the listed kbps values map: 125 gives PCAN_BAUD_125K, 1000 gives PCAN_BAUD_1M, and
		// any other value such as 200 gives null.
		switch (value)
		{
		case 5:
			ret = TPCANBaudrate.PCAN_BAUD_5K;
			break;

		case 10:
			ret = TPCANBaudrate.PCAN_BAUD_10K;
			break;

		case 20:
			ret = TPCANBaudrate.PCAN_BAUD_20K;
			break;

		case 33:
			ret = TPCANBaudrate.PCAN_BAUD_33K;
			break;

		case 47:
			ret = TPCANBaudrate.PCAN_BAUD_47K;
			break;

		case 50:
			ret = TPCANBaudrate.PCAN_BAUD_50K;
			break;

		case 83:
			ret = TPCANBaudrate.PCAN_BAUD_83K;
			break;

		case 95:
			ret = TPCANBaudrate.PCAN_BAUD_95K;
			break;

		case 100:
			ret = TPCANBaudrate.PCAN_BAUD_100K;
			break;

		case 125:
			ret = TPCANBaudrate.PCAN_BAUD_125K;
			break;

		case 250:
			ret = TPCANBaudrate.PCAN_BAUD_250K;
			break;

		case 500:
			ret = TPCANBaudrate.PCAN_BAUD_500K;
			break;

		case 800:
			ret = TPCANBaudrate.PCAN_BAUD_800K;
			break;

		case 1000:
			ret = TPCANBaudrate.PCAN_BAUD_1M;
			break;

		default:
			break;
		}
		return ret;
	}
}
