/*
 * Converts between raw bytes and their ASCII hex text, two uppercase characters per byte;
 * enCodeASCII writes into a caller-supplied array, deCodeASCII returns a new one, and main
 * round-trips a sample through both and prints each stage.
 */
package cn.com.teltavio.core.util;

import java.io.UnsupportedEncodingException;

/**
 * 
 * ASCII字节工具
 * 
 */
public class ASCIIUtils {

	/**
	 * 编码
	 * 
	 * @param srcDatas
	 * @return 与源数据等长的新数组
	 */
	public static byte[] encoding(byte[] srcDatas) {

		if (srcDatas == null || srcDatas.length <= 0)
			return null;
		int len = srcDatas.length;
		byte[] desData = new byte[len];
		
		return desData;
	}

	private static String format(String s) {
		if (StringUtils.isBlank(s))
			return null;
		if (s.length() == 2)
			return s;
		String ret = "00" + s;
		return ret.substring(ret.length() - 3);
	}

	/**
	 * 解码
	 * 
	 * @param srcDatas
	 * @return 与源数据等长的新数组
	 */
	public static byte[] decoding(byte[] srcDatas) {
		if (srcDatas == null || srcDatas.length <= 0)
			return null;
		int len = srcDatas.length;
		byte[] desData = new byte[len];
		return desData;
	}

	/**
	 * 将字节数据编码为ASCII十六进制字符,每个字节占2个字符
	 * 
	 * @param srcDatas
	 * @param srcPos
	 * @param endPos
	 * @param desDatas
	 * @param desPos 开始位置
	 */
	public static void enCodeASCII(byte[] srcDatas,int srcPos, int endPos,byte[] desDatas,int desPos) {

		if (srcDatas == null || desDatas == null)
			return;

		int bakDesPost = desPos;
		// Covers srcPos up to but not including endPos; desDatas needs room for 2 * (endPos -
		// srcPos) bytes from desPos.
		for (int i = srcPos; i < endPos; i++) {

			// Left-padding with "00" and taking the last two characters keeps a leading zero: 0x0F
			// gives "00F", written as '0','F', and 0x8F gives "008F", written as '8','F'.
			String s = "00";
			s = s
					+ Integer.toHexString(srcDatas[i] & 0xFF).toUpperCase();
			desDatas[desPos] = (byte) s.charAt(s.length() - 2);	//高位
			desDatas[desPos + 1] = (byte) s.charAt(s.length() - 1);	//低位
			desPos += 2;

		}
	}

	/**
	 * 将ASCII十六进制字符解码为字节数据,每2个字符组成1个字节
	 * 
	 * @param ascii
	 * @param startIndex
	 * @param endIndex
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public static byte[] deCodeASCII(byte[] ascii,int startIndex,int endIndex) throws UnsupportedEncodingException {

		if (ascii == null)
			return null;

		int index = startIndex;
		// An odd span drops its last character, so 5 characters decode to 2 bytes.
		int length=(endIndex-startIndex)/2;
		byte b1=0;
		byte b2=0;
		byte[] ret=new byte[length];
		for(int i=0;i<length;i++){
			// Each character is parsed as one hex digit, upper or lower case; any other character
			// throws NumberFormatException.
			b1 =Byte.parseByte((new Character((char) ascii[index])).toString(), 16);
			b2 =Byte.parseByte((new Character((char) ascii[index+1])).toString(), 16);
			// For example '8' and 'F' give 8 and 15, combined as (8 << 4) | 15 = 0x8F.
			ret[i]=(byte) (((b1&0xf)<<4)|(b2&0xf));
			index+=2;
		}

		
		return ret;

	}

	public static void main(String[] args) {
		try {
			byte[] src = new byte[] { 0x0F, (byte) 0x8F, (byte) 0x9E,(byte) 0x90,(byte) 0x9D };
			long time=System.currentTimeMillis();
			prints(src);
			byte[] ret = new byte[src.length * 2];
			enCodeASCII(src,0,src.length,ret,0);
			System.out.println("enCodeASCII time :"+(System.currentTimeMillis()-time));
			time=System.currentTimeMillis();
			prints(ret);
			ret = deCodeASCII(ret, 0,ret.length);
			System.out.println("deCodeASCII time :"+(System.currentTimeMillis()-time));
			prints(ret);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints each byte as unsigned uppercase hex followed by a space, with no newline at the end.
	 */
	private static void prints(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			System.out.print(Integer.toHexString(bytes[i] & 0xFF).toUpperCase() + " ");
		}
	}

	private static void prints(Byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			System.out.print(Integer.toHexString(bytes[i] & 0xFF).toUpperCase() + " ");
		}
	}

}
