/*
 * Turns the TCP byte stream into FrameModel objects: it skips bytes before the 0x23 0x23 header,
 * waits until header, payload and check byte have all arrived, then consumes the frame, restores
 * escaped header bytes, verifies the BCC and emits a model. Returning without reading leaves the
 * bytes buffered for the next call.
 */
package cn.com.rendatix.can.tcp;

import cn.com.rendatix.can.util.CRCUtil;
import cn.com.rendatix.can.util.DataUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class FrameModelDecoder extends ByteToMessageDecoder implements Tcp2CanConst {

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		if (in.readableBytes() < FRAME_HEADER_LEN+1) {
			return;
		}
		if (!seekStart(in)) {
			return;
		}
		int start = in.readerIndex();
		if (in.readableBytes() < FRAME_HEADER_LEN+1) {
			return;
		}
		int payloadLen = DataUtil.getData(new byte[] { in.getByte(start + FRAME_HEADER_LEN - 2),
				in.getByte(start + FRAME_HEADER_LEN - 1) }, 0, 2);
		// Example: a payload length of 8 gives 16 + 8 + 1 = 25 bytes; escaping swaps two bytes for
		// two, so the length sent in the header still matches what arrives.
		int frameLen = FRAME_HEADER_LEN + payloadLen + 1;
		if (in.readableBytes() < frameLen) {
			return;
		}

		byte[] body = new byte[frameLen];
		in.readBytes(body);
		transfer(body);
		// Runs on unescaped bytes with the same range arguments the encoder uses; on a mismatch
		// the already consumed frame is simply dropped.
		byte crc=  CRCUtil.getBCC(body, 2, body.length-2);
		if(crc!=body[body.length-1]) {
			System.out.println("计算校验值:"+Integer.toHexString(crc)+",收到校验值："+Integer.toHexString(body[body.length-1])+",BCC校验失败！。。。。");
			return;
		}
		out.add(parseFrameModel(body));
	}
	
	private void log(byte[] data) {
		System.out.println("revice =================write len:"+data.length);
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<data.length;i++) {
			String d="0"+Integer.toHexString(data[i]);
			sb.append(d.substring(d.length()-2));
			sb.append(" ");
			
		}
		System.err.println(sb.toString());
	}

	// 丢弃帧头 0x23 0x23 之前的字节，找到帧头时返回 true
	private boolean seekStart(ByteBuf in) {
		int len = in.readableBytes();
		if (len <= 2) {
			return false;
		}
		len = in.writerIndex() - 2;
		for (int i = in.readerIndex(); i < len; i++) {
			if ((in.getByte(i) == FRAME_START_CHAR1) && (in.getByte(i + 1) == FRAME_START_CHAR2)) {
				return true;
			}
			// If the next byte is not 0x23 it cannot begin a header either, so two bytes are
			// discarded instead of one.
			if (in.getByte(i + 1) != FRAME_START_CHAR1) {
				in.readByte();
				i++;
			}
			in.readByte();
		}
		return false;
	}

	private FrameModel parseFrameModel(byte[] data) {
		FrameModel model = new FrameModel();
		model.setCmd(data[2]);
		model.setAck(data[3]);
		model.setVinCode(new String(data, 4, 10));
		// Big-endian: bytes 0x01 0x02 give 258. The model's data keeps the whole frame, not just
		// the payload.
		int len = ((data[14] & 0xFF) << 8) | (data[15] & 0xFF);
		model.setLen(len & 0xFFFF);
		model.setData(data);
		model.setTimestep(System.currentTimeMillis());
		model.setVerify(data[data.length - 1]);
		return model;
	}

	// 还原被转义的帧头字符
	private void transfer(byte[] data) {
		for (int i = 1; i < data.length; i++) {
			if (data[i - 1] == FRAME_START_TRANSFER_CHAR1 && data[i] == FRAME_START_TRANSFER_CHAR2) {
				data[i - 1] = FRAME_START_CHAR1;
				data[i] = FRAME_START_CHAR2;
			}
		}
	}
}
