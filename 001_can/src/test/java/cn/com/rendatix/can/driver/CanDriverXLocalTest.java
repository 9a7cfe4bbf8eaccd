/*
 * Walks the static CanDriverX API on device type 4, index 0, channel 1 through a full cycle: open,
 * init, start, transmit, receive, clear, board and error info, reset and close. It checks that the
 * local adapter hands transmitted frames back in the order they were sent. A return of 1 means
 * success, and 0 means failure or nothing read.
 */
package cn.com.rendatix.can.driver;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// The local adapter through the JNI library (the loopback stand-in built from stubs/).
public class CanDriverXLocalTest {

	/**
	 * Builds an extended-id frame whose DataLen is the count of bytes given. Each int is cut to
	 * its low byte, so 0xF0 becomes (byte) -16, and unused Data bytes stay 0.
	 */
	static VCI_CAN_OBJ frame(int id, int... data) {
		VCI_CAN_OBJ f = new VCI_CAN_OBJ();
		f.ID = id;
		f.ExternFlag = 1;
		f.DataLen = (byte) data.length;
		for (int i = 0; i < data.length; i++) f.Data[i] = (byte) data[i];
		return f;
	}

	@Test
	public void transmittedFramesComeBackOnTheLoopbackAdapter() {
		assertEquals(CanDriverX.NEW_TYPE, CanDriverX.setType(CanDriverX.NEW_TYPE));
		assertTrue(CanDriverX.version() > 0);
		assertEquals(1, CanDriverX.OpenDevice(4, 0, 0));
		assertEquals(1, CanDriverX.InitCAN(4, 0, 1, new VCI_INIT_CONFIG()));
		assertEquals(1, CanDriverX.StartCAN(4, 0, 1));

		// Transmit returns the number of frames sent, and both of these come back before the
		// single Transmit2 frame.
		assertEquals(2, CanDriverX.Transmit(4, 0, 1, new VCI_CAN_OBJ[] { frame(0x18FF50E5, 1, 2), frame(0x101, 3) }, 2));
		assertEquals(1, CanDriverX.Transmit2(4, 0, 1, frame(0x102, 0xF0, 5, 6)));
		VCI_CAN_OBJ[] got = { new VCI_CAN_OBJ(), new VCI_CAN_OBJ(), new VCI_CAN_OBJ() };
		// Only 2 of the 3 buffers are asked for, so the Transmit2 frame stays queued for Receive2.
		assertEquals(2, CanDriverX.Receive(4, 0, 1, got, 2, 100));
		assertEquals(0x18FF50E5, got[0].ID);
		assertEquals(2, got[0].DataLen);
		assertArrayEquals(new byte[] { 1, 2, 0, 0, 0, 0, 0, 0 }, got[0].Data);
		assertEquals(0x101, got[1].ID);
		VCI_CAN_OBJ one = new VCI_CAN_OBJ();
		assertEquals(1, CanDriverX.Receive2(4, 0, 1, one, 100));
		assertEquals(0x102, one.ID);
		assertEquals((byte) 0xF0, one.Data[0]);
		// The queue is now empty, so a 20 ms wait yields 0 frames.
		assertEquals(0, CanDriverX.Receive(4, 0, 1, got, 3, 20));

		assertEquals(1, CanDriverX.Transmit2(4, 0, 1, frame(0x103)));
		// ClearBuffer drops the frame just sent before it can be read.
		assertEquals(1, CanDriverX.ClearBuffer(4, 0, 1));
		assertEquals(0, CanDriverX.Receive(4, 0, 1, got, 3, 20));

		VCI_BOARD_INFO info = new VCI_BOARD_INFO();
		assertEquals(1, CanDriverX.ReadBoardInfo(4, 0, info));
		assertEquals(2, info.can_Num);
		assertTrue(new String(info.str_hw_Type).startsWith("CanDriverX"));
		VCI_ERR_INFO err = new VCI_ERR_INFO();
		assertEquals(1, CanDriverX.ReadErrInfo(4, 0, 1, err));
		assertEquals(0, err.ErrCode);
		assertEquals(1, CanDriverX.ResetCAN(4, 0, 1));
		assertEquals(1, CanDriverX.CloseDevice(4, 0));
		// OpenDevice on index 9 is expected to fail and return 0.
		assertEquals(0, CanDriverX.OpenDevice(4, 9, 0));
	}
}
