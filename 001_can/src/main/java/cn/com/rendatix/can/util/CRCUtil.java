/*
 * Computes a one-byte XOR check value over a span of bytes: an inclusive index range of an array,
 * or a length-counted run of a Netty ByteBuf read by absolute index. A main method parses
 * space-separated hex text into bytes and prints the check value over indices 2 through length-2.
 */
package cn.com.rendatix.can.util;

import io.netty.buffer.ByteBuf;

/**
 * BCC异或校验工具类
 */
public class CRCUtil {

	/**
	 * 获取BCC异或校验值，校验范围为[start, end]
	 */
	public static byte getBCC(byte[] data , int start , int end){
		byte ret = 0 ;
		if(data == null || (data.length < end && data.length< start))
			return ret ;
		for(int i = start ; i <= end ; i++)
			ret = (byte)(ret^data[i]);
		return (byte)(ret & 0xFF); 
	}
	/**
	 * 获取BCC异或校验值，从start开始校验len个字节
	 */
	public static byte getBCC(ByteBuf data , int start , int len){
		byte ret = 0 ;
		if(data == null || data.readableBytes() < len)
			return ret ;
		// Uses absolute getByte, so the buffer's reader index is left unchanged by the
		// calculation.
		for(int i = 0 ; i < len ; i++)
			ret = (byte)(ret^data.getByte(start+i));
		return (byte)(ret & 0xFF); 
	}
	
	public static void main(String[] args) {
		String hexString = "23 23 01 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 01 00 2e 00 00 00 00 00 00 01 00 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 01 20 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 2f";
		String[] arr = hexString.split("\\s+");
		byte[] b = new byte[arr.length];
		for(int i = 0; i < arr.length ; i++){
			b[i] = (byte) Integer.parseInt(arr[i], 16);
		}
		
		System.out.println(Integer.toHexString(CRCUtil.getBCC(b, 2, b.length-2)));
	}
}
