/*
 * Shared frame constants: the 16-byte header length, the two-byte start marker and its escaped
 * form, and command codes.
 */
package cn.com.rendatix.can.tcp;

public interface Tcp2CanConst {
	int FRAME_HEADER_LEN = 16;
	byte FRAME_START_CHAR1 = 0x23;
	byte FRAME_START_CHAR2 = 0x23;
	byte FRAME_START_TRANSFER_CHAR1 = (byte) 0xFF;
	byte FRAME_START_TRANSFER_CHAR2 = (byte) 0xFC;
	byte CMD_LOGIN = 0x01;//登陆指令
	byte CMD_CONNECT = 0x02;//连接设备
	byte CMD_TRANSFER = 0x03;//指令传输
	byte CMD_LOGOUT = 0x04;
	byte CMD_DISCONNECT = 0x05;
	byte CMD_QUERY = 0x06;
}
