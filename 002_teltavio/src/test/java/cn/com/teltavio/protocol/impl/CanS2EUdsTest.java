package cn.com.teltavio.protocol.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import cn.com.teltavio.core.driver.impl.VCI_CAN_OBJ;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.util.ISO15765Util;

/** Job 36: a UDS command (type 38) goes out as ISO 15765-2 frames. */
class CanS2EUdsTest {

	@Test
	void udsCommandOf20BytesIsFirstFrameAndConsecutiveFrames() {
		byte[] uds = new byte[20];
		for (int i = 0; i < uds.length; i++) {
			uds[i] = (byte) (0x31 + i);
		}
		// as ModbusDeviceController.send hands it to the driver
		ModbusModel send = new ModbusModel();
		send.setDirect(2);
		send.setData(uds);
		send.setCmdType(38);

		VCI_CAN_OBJ.ByReference[] frames = new CanS2EProtocol().getCanSend(send);

		assertEquals(3, frames.length);
		assertArrayEquals(new byte[] { 0x10, 20, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36 }, frames[0].Data);
		assertArrayEquals(new byte[] { 0x21, 0x37, 0x38, 0x39, 0x3A, 0x3B, 0x3C, 0x3D }, frames[1].Data);
		assertArrayEquals(new byte[] { 0x22, 0x3E, 0x3F, 0x40, 0x41, 0x42, 0x43, 0x44 }, frames[2].Data);
		for (VCI_CAN_OBJ.ByReference f : frames) {
			assertEquals(ISO15765Util.FUNCTIONAL_ID, f.ID);
			assertEquals(1, f.ExternFlag);
			assertEquals(8, f.DataLen);
		}
		assertEquals(ISO15765Util.FUNCTIONAL_ID, send.getSendId());
		assertEquals(ISO15765Util.FUNCTIONAL_ID, send.getRetId());
	}
}
