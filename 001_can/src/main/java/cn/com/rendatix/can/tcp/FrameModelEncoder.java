/*
 * Serializes a FrameModel into one frame laid out as the decoder reads it: header, command, ack, a
 * 10-byte VIN field, big-endian payload length, payload and a BCC check byte. The check byte is
 * computed before escaping, so the decoder must unescape before checking it.
 */
package cn.com.rendatix.can.tcp;

import cn.com.rendatix.can.util.CRCUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class FrameModelEncoder extends MessageToByteEncoder<FrameModel> implements Tcp2CanConst {

	@Override
	protected void encode(ChannelHandlerContext ctx, FrameModel msg, ByteBuf out) throws Exception {
		out.writeBytes(parseToByte(msg));
	}
	private void log(byte[] data) {
		System.out.println("write len:"+data.length);
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<data.length;i++) {
			String d="0"+Integer.toHexString(data[i]);
			sb.append(d.substring(d.length()-2));
			sb.append(" ");
		}
		System.out.println(sb.toString());
	}
	private byte[] parseToByte(FrameModel msg) {
		int len = msg.getLen();	
		byte[] body = new byte[FRAME_HEADER_LEN+len+1];
		body[0] = FRAME_START_CHAR1;
		body[1] = FRAME_START_CHAR2;
		body[2] = msg.getCmd();
		body[3] = msg.getAck();
		String carId = msg.getVinCode();
		// Shorter codes are left-padded with spaces, so "0001" becomes six spaces then 0001;
		// longer strings contribute only their first 10 bytes.
		if(carId.length()< 10) {
			carId="                 "+carId;
			carId=carId.substring(carId.length()-10);
		}
		System.arraycopy(carId.getBytes(), 0, body, 4, 10);
		body[14] = (byte)((len>>8) & 0xFF);
		body[15] = (byte)(len & 0xFF);
		if (len > 0) {
			System.arraycopy(msg.getData(), 0, body, 16, len);
		}
		body[body.length-1]=CRCUtil.getBCC(body, 2, body.length-2);
		transfer(body);
		return body;
	}
	
    void println(byte[] sendDatas) {
        for (int i = 0; i < sendDatas.length; i++) {
            System.out.print(Integer.toHexString(sendDatas[i] & 0xFF) + " ");
        }
        System.out.println();
    }

	// 转义帧头之后出现的帧头字符
	private void transfer(byte[] data) {
		// Starts at index 3 so the real header at bytes 0 and 1 is kept; each later 0x23 0x23 pair
		// becomes 0xFF 0xFC.
		for (int i = 3; i < data.length; i++) {
			if (data[i - 1] == FRAME_START_CHAR1 && data[i] == FRAME_START_CHAR2) {
				data[i - 1] = FRAME_START_TRANSFER_CHAR1;
				data[i] = FRAME_START_TRANSFER_CHAR2;
			}
		}
	}
}
