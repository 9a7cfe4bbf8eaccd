/*
 * Checksum helpers for frames: an XOR block check, a bit-by-bit CRC-16 seeded with 0xFFFF that
 * shifts right and folds in 0xA001 (in two identical copies), and a table-driven CRC-16 seeded
 * with 0 that takes each byte in at the high end of the register.
 */
package cn.com.teltavio.core.util;

/**
 * 
 * CRC工具类
 * 
 */
public class CRCUtil {

	/**
	 * 取BCC值
	 * 
	 * @param data
	 * @param start
	 * @param end
	 * @return
	 */
	public static byte getBCC(byte[] data, int start, int end) {
		byte ret = 0;
		if(data != null && (data.length >= end ||data.length >= start) ){
			// end is inclusive: for data {1, 2, 3}, start 0 and end 2 give 1 ^ 2 ^ 3 = 0.
			for (int i = start; i <= end; i++) {
				ret ^= data[i];
			}
			return (byte) (ret & 0xFF);
		}
		return ret;
	}

	public static final int CRCH16 = 0xA001;

	public static int getCrc16(byte[] data, int buflen) {
		int crc = 0xFFFF;
		for (int i = 0; i < buflen; i++) {
			// First step for data {0x01}: 0xFFFF ^ 0x01 = 0xFFFE, whose low bit is 0, so it shifts
			// to 0x7FFF with no XOR.
			crc ^= 0x00ff & data[i];
			for (int j = 0; j < 8; j++) {
				if ((crc & 0x01) != 0) {
					crc = crc >> 1;
					crc = crc ^ CRCH16;
				} else {
					crc = crc >> 1;
				}
			}
		}
		// Starting from 0xFFFF, right shifts and XOR with a 16-bit constant keep the result within
		// 0..0xFFFF; splitting it into bytes is left to the caller.
		return crc;
	}
	
	/**
	 * Same computation as getCrc16. The result stays within 16 bits.
	 */
	public static int calcDataCrc(byte[] buf, int len) {
		int i = 0;
		int j = 0;
		int c = 0;
		int crc = 0xFFFF;
		
	    for (i = 0; i < len; i++) {
	        c = (buf[i] & 0xFF);
	        crc = crc ^ c;
	        for (j = 0; j < 8; j++) {
	            if ((crc & 0x0001) != 0) {
	                crc = crc >> 1;
	                crc = crc ^ CRCH16;
	            } else {
	                crc = crc >> 1;
	            }
	        }
	    }

	    return crc;
	}

	public static int getCRC1021(byte[] b,int len){
		// With a char register, each <<= 8 and ^= is narrowed back to 16 bits, so no mask is
		// needed and the returned int lies in 0..0xFFFF.
		char crcCode = 0x0000;
		int index = 0;
		byte hb = 0;
		for (int i = 0; i < len; i++) {
			hb = (byte) (crcCode >> 8);
			// The index is the register's high byte XORed with the next data byte; from 0 with a
			// first byte of 0x90, the index is 0x90 and the register becomes that table entry.
			index = (hb ^ (b[i] & 0xFF)) & 0xFF;
			crcCode <<= 8;
			crcCode ^= CRC16_CCITT_TABLE[index];
		}
		return crcCode;
	}
	
	/**
	 * Same as the two-argument form but over b[startInex] to b[startInex + len - 1]; with
	 * startInex 0 both forms give the same value.
	 */
	public static int getCRC1021(byte[] b,int startInex,int len){
		char crcCode = 0x0000;
		int index = 0;
		byte hb = 0;
		for (int i = startInex; i < len+startInex; i++) {
			hb = (byte) (crcCode >> 8);
			index = (hb ^ (b[i] & 0xFF)) & 0xFF;
			crcCode <<= 8;
			crcCode ^= CRC16_CCITT_TABLE[index];
		}
		return crcCode; 
	}
	
	
	/**
	 * Prints the high and low bytes of the table-driven CRC for a four-byte sample.
	 */
	public static void main(String[] args) {
		byte[] data = {(byte) 0x90,(byte) 0x3, (byte)0x60,(byte)0x2};
		int crc = getCRC1021(data, 4);
		System.out.println(Integer.toHexString((crc >> 8)&0xff));
		System.out.println(Integer.toHexString((crc)&0xff));
	}

	private static int[] CRC16_CCITT_TABLE = {
		0, 4129, 8258, 12387, 16516, 20645, 24774, 28903, 33032, 37161, 41290, 45419, 49548, 53677, 57806, 61935,
		4657, 528, 12915, 8786, 21173, 17044, 29431, 25302, 37689, 33560, 45947, 41818, 54205, 50076, 62463, 58334,
		9314, 13379, 1056, 5121, 25830, 29895, 17572, 21637, 42346, 46411, 34088, 38153, 58862, 62927, 50604, 54669,
		13907, 9842, 5649, 1584, 30423, 26358, 22165, 18100, 46939, 42874, 38681, 34616, 63455, 59390, 55197, 51132,
		18628, 22757, 26758, 30887, 2112, 6241, 10242, 14371, 51660, 55789, 59790, 63919, 35144, 39273, 43274, 47403,
		23285, 19156, 31415, 27286, 6769, 2640, 14899, 10770, 56317, 52188, 64447, 60318, 39801, 35672, 47931, 43802,
		27814, 31879, 19684, 23749, 11298, 15363, 3168, 7233, 60846, 64911, 52716, 56781, 44330, 48395, 36200, 40265,
		32407, 28342, 24277, 20212, 15891, 11826, 7761, 3696, 65439, 61374, 57309, 53244, 48923, 44858, 40793, 36728,
		37256, 33193, 45514, 41451, 53516, 49453, 61774, 57711, 4224, 161, 12482, 8419, 20484, 16421, 28742, 24679,
		33721, 37784, 41979, 46042, 49981, 54044, 58239, 62302, 689, 4752, 8947, 13010, 16949, 21012, 25207, 29270,
		46570, 42443, 38312, 34185, 62830, 58703, 54572, 50445, 13538, 9411, 5280, 1153, 29798, 25671, 21540, 17413,
		42971, 47098, 34713, 38840, 59231, 63358, 50973, 55100, 9939, 14066, 1681, 5808, 26199, 30326, 17941, 22068,
		55628, 51565, 63758, 59695, 39368, 35305, 47498, 43435, 22596, 18533, 30726, 26663, 6336, 2273, 14466, 10403,
		52093, 56156, 60223, 64286, 35833, 39896, 43963, 48026, 19061, 23124, 27191, 31254, 2801, 6864, 10931, 14994,
		64814, 60687, 56684, 52557, 48554, 44427, 40424, 36297, 31782, 27655, 23652, 19525, 15522, 11395, 7392, 3265,
		61215, 65342, 53085, 57212, 44955, 49082, 36825, 40952, 28183, 32310, 20053, 24180, 11923, 16050, 3793, 7920
	};
}
