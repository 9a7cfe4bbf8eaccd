/*
 * Checks FrameModelEncoder and FrameModelDecoder on Netty EmbeddedChannels. An encoded frame, fed
 * back after leading junk bytes, decodes to the same fields, while a frame whose last byte (the
 * BCC) is altered yields nothing.
 */
package cn.com.rendatix.can.tcp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

public class FrameModelCodecTest {

	@Test
	public void frameRoundTripsThroughEncoderAndDecoder() {
		byte[] payload = { 0x01, 0x23, 0x23, 0x02, 0x23 };
		FrameModel m = new FrameModel();
		m.setCmd(Tcp2CanConst.CMD_TRANSFER);
		m.setAck((byte) 1);
		m.setVinCode("DEV0000001");
		m.setLen(payload.length);
		m.setData(payload);

		EmbeddedChannel out = new EmbeddedChannel(new FrameModelEncoder());
		assertTrue(out.writeOutbound(m));
		ByteBuf wire = out.readOutbound();
		byte[] bytes = new byte[wire.readableBytes()];
		wire.readBytes(bytes);
		// the 0x23 0x23 of the payload is escaped on the wire
		assertEquals((byte) 0xFF, bytes[17]);
		assertEquals((byte) 0xFC, bytes[18]);

		EmbeddedChannel in = new EmbeddedChannel(new FrameModelDecoder());
		// noise before the start pair is skipped
		in.writeInbound(io.netty.buffer.Unpooled.wrappedBuffer(new byte[] { 0x55, 0x66, 0x77 }, bytes));
		FrameModel back = in.readInbound();
		assertNotNull(back);
		assertEquals(Tcp2CanConst.CMD_TRANSFER, back.getCmd());
		assertEquals(1, back.getAck());
		assertEquals("DEV0000001", back.getVinCode());
		assertEquals(payload.length, back.getLen());
		// The decoded data has 16 bytes ahead of the payload, so the comparison starts at offset
		// 16.
		assertArrayEquals(payload, Arrays.copyOfRange(back.getData(), 16, 16 + payload.length));
	}

	@Test
	public void frameWithBadBccIsDropped() {
		FrameModel m = new FrameModel();
		m.setCmd(Tcp2CanConst.CMD_LOGIN);
		m.setAck((byte) 1);
		m.setVinCode("0001");
		m.setLen(2);
		m.setData(new byte[] { 0x10, 0x20 });
		EmbeddedChannel out = new EmbeddedChannel(new FrameModelEncoder());
		out.writeOutbound(m);
		ByteBuf wire = out.readOutbound();
		byte[] bytes = new byte[wire.readableBytes()];
		wire.readBytes(bytes);
		// XOR with 0x5A changes the last byte, the BCC, so the check no longer matches.
		bytes[bytes.length - 1] ^= 0x5A;

		EmbeddedChannel in = new EmbeddedChannel(new FrameModelDecoder());
		in.writeInbound(io.netty.buffer.Unpooled.wrappedBuffer(bytes));
		// A dropped frame leaves the inbound queue empty, and readInbound returns null.
		assertNull(in.readInbound());
	}
}
