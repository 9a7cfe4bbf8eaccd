/*
 * Runs the CAN protocols end to end. peak writes a rules file and points the peak.rules system
 * property at it; each rule pairs a request frame with the reply frames, split by ';', that the
 * driver gives back. connect registers the Bus listener, connects through an adapter and starts
 * cyclic sending. Each test then reads or writes a sheet through C and checks the values and the
 * frames Bus recorded. C and the configuration are shared, so the reset after each test and the
 * finally blocks that restore configuration keep tests apart.
 */
package cn.com.teltavio;

import cn.com.teltavio.core.driver.CanDriverFactory;
import cn.com.teltavio.core.driver.CanDriverInterface;
import cn.com.teltavio.core.driver.Driver;
import cn.com.teltavio.core.driver.factory.PeakDriverFactory;
import cn.com.teltavio.core.driver.impl.CanDriverAdapter;
import cn.com.teltavio.core.driver.impl.CanDriverAdapter2;
import cn.com.teltavio.core.driver.impl.CanDriverAdapter3;
import cn.com.teltavio.core.driver.impl.CanDriverAdapter4;
import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.ConfigModel;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.FirmwareModel;
import cn.com.teltavio.core.model.ModbusEvent;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.protocol.Protocol;
import cn.com.teltavio.protocol.impl.CanHuYongProtocol;
import cn.com.teltavio.protocol.impl.CanModbusProtocol;
import cn.com.teltavio.protocol.impl.CanModbusProtocol3;
import cn.com.teltavio.protocol.impl.CanYiDongProtocol;
import cn.com.teltavio.protocol.impl.CanZhongHengProtocol;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static cn.com.teltavio.TestSupport.C;
import static cn.com.teltavio.TestSupport.cols;
import static org.junit.jupiter.api.Assertions.*;

/** CAN protocols through the adapters, PeakDriverFactory and PCanDriver on the PEAK stand-in. */
class CanPeakTest {

	/**
	 * JUnit makes a fresh folder per test, and the sheets and rules file are written there.
	 */
	@TempDir
	Path dir;
	/**
	 * JUnit makes a new instance per test method by default, so each test starts with empty lists.
	 */
	final Bus bus = new Bus();

	/** Values plus the frames put on the bus ("ID#DATA", from preSend) and the types of the replies handled. */
	static class Bus extends TestSupport.Values {
		/**
		 * Entries look like 0464010E#C1 00 07: the id as eight hex digits, then the data.
		 */
		final List<String> sent = new CopyOnWriteArrayList<>();
		/**
		 * Holds getType of each reply model, which tests count or search, for example two replies
		 * of type 1 after a two-command node write.
		 */
		final List<Integer> replies = new CopyOnWriteArrayList<>();
		/** Milliseconds the listener takes over each reply frame shown (type 21). */
		int lag;

		@Override
		public synchronized void onChange(ModbusEvent e) {
			// Type 22 is formatted in the rules' id#data notation so expected frames can be
			// written the same way.
			if (e.getType() == 22) {
				sent.add(String.format("%08X#", e.getModel().getId()) + TestSupport.hex(e.getModel().getData()));
			} else if (e.getType() == 21) {
				// Parks while holding the monitor, so a lag also holds off postRevice and the
				// checks in until for that long.
				LockSupport.parkNanos(lag * 1000000L);
			}
			super.onChange(e);
		}

		@Override
		public synchronized void postRevice(ModbusEvent e) {
			replies.add(e.getModel().getType());
			super.postRevice(e);
		}

		/**
		 * Polls every 50 ms for up to 5 s. wait releases the monitor so listener calls can run in
		 * between, and the final check gives the result even past the deadline.
		 */
		synchronized boolean until(BooleanSupplier ok) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			while (!ok.getAsBoolean() && System.currentTimeMillis() < end) {
				wait(50);
			}
			return ok.getAsBoolean();
		}

		void sent(String... frames) throws InterruptedException {
			for (String f : frames) {
				// Matching is by prefix, so an expected frame with fewer bytes matches any longer
				// frame that starts the same way. The order of the expected frames is not checked.
				assertTrue(until(() -> sent.stream().anyMatch(s -> s.startsWith(f))), f + " not in " + sent);
			}
		}
	}

	@AfterEach
	void reset() {
		// Removing bus keeps a finished test's listener from seeing later events. The loop tests
		// also call this directly between protocols.
		TestSupport.reset();
		C.removeModbusListener(bus);
	}

	/** The PEAK factory (channel 0x51, 500K) with the stand-in answering by these rules. */
	PeakDriverFactory peak(String rules) throws Exception {
		// Rewrites the same file and sets a global system property, so the last rules written are
		// the ones in effect.
		Path f = Files.writeString(dir.resolve("peak.rules"), rules);
		System.setProperty("peak.rules", f.toString());
		DriverConfig config = new DriverConfig();
		config.setDevType(0x51);
		config.setTiming1(0x1C);
		PeakDriverFactory factory = new PeakDriverFactory();
		factory.setDriverConfig(config);
		return factory;
	}

	/**
	 * The listener goes in before connecting so connect-time events reach it, and cyclic sending
	 * starts only after the connect.
	 */
	void connect(Protocol p, Driver d) throws Exception {
		C.addModbusListener(bus);
		TestSupport.connect(p, () -> d);
		C.startCycleSend();
	}

	static TemplateModel row(DataNode node, String var) {
		// Throws NoSuchElementException when no row has that variable name, which fails the test
		// at this line.
		return node.getAllRow().stream().filter(t -> var.equals(t.getVarName())).findFirst().get();
	}

	/**
	 * Firmware command of type 4. cmdType picks the step (the tests use 0xE0, 0xE1, 0xE2, 0xE4 and
	 * 0xE6), and finishMark is always 1.
	 */
	static ModbusModel fw(int cmdType, int addr, int num, int section, int crc, byte[] data) {
		ModbusModel m = new ModbusModel();
		m.setType(4);
		m.setCmdType(cmdType);
		m.setAddr(addr);
		m.setNum(num);
		m.setLoadingSection(section);
		m.setCRC(crc);
		m.setFinishMark(1);
		m.setData(data);
		return m;
	}

	/** Through CanDriverAdapter: read a sheet, write it back; each command gets its own rows, values stay. */
	@Test
	void zhongHengAndHuYongReadAndWriteNode() throws Exception {
		String rules = "1064010D#00 00 02 => 1201640D#C4 00 34 12 78 56\n1064010E#00 00 01 => 1201640E#C1 00 09\n"
				+ "1064010D#20 00 02 => 1201640D#C4 00 34 12 78 56\n1064010E#20 00 01 => 1201640E#C1 00 09\n";
		for (Protocol p : new Protocol[] { new CanZhongHengProtocol(), new CanHuYongProtocol() }) {
			p.setSlave(1);
			DataNode sheet = TestSupport.load(dir.resolve("t.xls"), List.of(
					cols("Pack", "13", "13", "", "", "0-1", "V", "", "U16", "", "", "", "1", "0", "RW"),
					cols("Cfg", "14", "14", "", "", "0", "W", "", "U8", "", "", "", "1", "0", "RW")), null, null);
			connect(p, new CanDriverAdapter(peak(rules)));
			C.refreshData(sheet);
			// Replies are read little-endian: 34 12 is 0x1234 = 4660 for V[0], 78 56 is 0x5678 =
			// 22136 for V[1], and C1 00 09 gives W = 9.
			assertEquals("4660", bus.value("V[0]", 5000));
			assertEquals("22136", bus.value("V[1]", 5000));
			assertEquals("9", bus.value("W", 5000));
			row(sheet, "V[0]").setWriteData("300");
			row(sheet, "V[1]").setWriteData("301");
			row(sheet, "W").setWriteData("7");
			C.writeDataNode(sheet, 0);
			// Writes go out little-endian too: 300 = 0x012C as 2C 01, 301 as 2D 01, and 7 as 07,
			// on ids starting with 04 where reads start with 10.
			bus.sent("0464010D#C4 00 2C 01 2D 01", "0464010E#C1 00 07");
			assertTrue(bus.until(() -> bus.replies.stream().filter(t -> t == 1).count() == 2));
			// getRetVal still holds the read values after the write replies arrive.
			assertEquals("4660", row(sheet, "V[0]").getRetVal());
			assertEquals("9", row(sheet, "W").getRetVal());
			// Clears this pass's state so the second protocol starts clean. reset removes bus, and
			// the next connect adds it again.
			reset();
			bus.sent.clear();
			bus.replies.clear();
			bus.values.clear();
		}
	}

	/** Through CanDriverAdapter2 after a reconnect: parameter mode, block read and block write. */
	@Test
	void zhongHengParameterModeAndBlocks() throws Exception {
		Protocol p = new CanZhongHengProtocol();
		p.setSlave(1);
		DataNode sheet = TestSupport.load(dir.resolve("b.xls"),
				List.<String[]>of(cols("Blk", "256", "", "", "", "0", "X", "", "U16", "", "", "", "1", "1", "RW")), null, null);
		connect(p, new CanDriverAdapter2(peak("1064010C#00 00 01 => 1201640C#C1 00 01\n"
				+ "1064010D#E0 00 07 => 1201640D#46 00 00 01 02 34 12 CC ; 1201640D#81 06 DD\n")));
		assertTrue(C.reConnect());
		assertTrue(p.beforeWrite());
		C.refreshData(sheet);
		// 4660 is 0x1234, from the bytes 34 12 in the first reply frame.
		assertEquals("4660", bus.value("X", 5000));
		row(sheet, "X").setWriteData("300");
		C.writeDataNode(sheet, 0);
		// 300 = 0x012C shows as 2C 01 in the 0464010E block write frame.
		bus.sent("0464010B#C1 00 FF 00", "1064010C#00 00 01", "0464010B#C3 01 01 00 00 01 02 00", "1064010D#E0 00 07",
				"0464010B#C3 01 02 00 00 01 02 00", "0464010E#46 00 00 01 02 2C 01", "0464010E#81 06");
		assertTrue(bus.until(() -> bus.replies.contains(25)));
		assertEquals("4660", row(sheet, "X").getRetVal());
		assertTrue(p.afterWrite());
		bus.sent("0464010B#C1 00 00 FF");
	}

	/** Through CanDriverAdapter4 after a reconnect: version read, erase, address, data and end frames. */
	@Test
	void canModbusFirmware() throws Exception {
		connect(new CanModbusProtocol(), new CanDriverAdapter4(
				peak("09E60000#00 00 00 00 00 00 00 00 => 00E60000#01 02 03 04 05 06 07 08\n")));
		assertTrue(C.reConnect());
		// The reply bytes of the 0xE6 command come back unchanged in getRetData.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, C.syncWriteData(fw(0xE6, 1, 0, 0, 0, null)).getRetData());
		C.syncWriteData(fw(0xE0, 1, 3, 2, 0, null));
		C.syncWriteData(fw(0xE1, 0x08001000, 0x400, 0, 0xBEEF, null));
		C.syncWriteData(fw(0xE2, 1, 8, 0, 0, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
		C.syncWriteData(fw(0xE4, 1, 0, 0, 0x1234, null));
		// The 8 data bytes span two frames: 6 after 00 60, then the last 2 after 06 20,
		// zero-padded. Address 0x08001000 shows as 00 10 00 08, size 0x400 as 00 04, CRC 0xBEEF as
		// EF BE, and 0x1234 as 34 12.
		bus.sent("09E00000#01 02 00 03 00 00 00 00", "09E10000#00 10 00 08 00 04 EF BE",
				"09E20000#00 60 01 02 03 04 05 06", "09E20000#06 20 07 08 00 00 00 00", "09E40000#01 34 12 00 00 00 00 00");
	}

	/** Through CanDriverAdapter3: firmware frames to the configured device, discovery; a non-E6 or short E6 answer is no device. */
	@Test
	void canModbus3FirmwareAndDiscovery() throws Exception {
		ConfigModel config = ConfigurationController.getInstance().getConfiguration();
		// The configuration is global, so the old values are kept here and put back in finally.
		int type = config.getDeviceTypeFirm(), no = config.getDeviceNOFirm();
		config.setDeviceTypeFirm(3);
		config.setDeviceNOFirm(7);
		try {
			Protocol p = new CanModbusProtocol3();
			CanDriverAdapter3 unset = new CanDriverAdapter3(new PeakDriverFactory());
			// A CanDriverAdapter3 whose factory never got a DriverConfig fails connect with code
			// 100.
			assertEquals(100, assertThrows(ModbusMointorException.class, () -> connect(p, unset)).getCode());
			// Empties TemplateController so getFirmwareList holds only the devices found in this
			// test.
			TemplateController.getInstance().clear();
			// Of the four reply frames, the two-byte 09E60B0E and the 09E50303 frame count as no
			// device, leaving the 0101 and 0202 frames as the two expected devices.
			connect(p, new CanDriverAdapter3(peak("09E6FFFF#00 00 00 00 00 00 00 00 => 09E60B0E#01 02 ; 09E60101#03 01 02 00 02 01 04 03 ; "
					+ "09E60202#01 00 00 00 05 00 06 00 ; 09E50303#00 00 00 00 00 00 00 00\n")));
			C.syncWriteData(fw(0xE0, 1, 1, 2, 0, null));
			C.syncWriteData(fw(0xE2, 1, 3, 0, 0, new byte[] { 10, 11, 12 }));
			C.syncWriteData(fw(0xE6, 1, 0, 0, 0, null));
			// Frames to the configured device end in 0307 (type 3, number 7, set above), while
			// discovery goes to 09E6FFFF.
			bus.sent("09E00307#01 02 00 01 00 00 00 00", "09E20307#00 30 0A 0B 0C 00 00 00", "09E6FFFF#00 00 00 00 00 00 00 00");
			List<FirmwareModel> found = TemplateController.getInstance().getFirmwareList();
			// Waits for two devices, then 200 ms more to show that no third one arrives.
			assertTrue(bus.until(() -> found.size() == 2));
			Thread.sleep(200);
			assertEquals(2, found.size());
			FirmwareModel a = found.get(0);
			// The expected numbers match bytes 4-5 and 6-7 read little-endian: 02 01 gives boot
			// 258 and 04 03 gives soft 772, and in the second reply 06 00 gives 6.
			assertEquals(Arrays.asList("1", 258, 772, 1, 1), Arrays.asList(a.getAddr(), a.getBootVersion(), a.getSoftVersion(),
					a.getDeviceType(), a.getDeviceNo()));
			assertEquals(6, found.get(1).getSoftVersion());
		} finally {
			config.setDeviceTypeFirm(type);
			config.setDeviceNOFirm(no);
		}
	}

	/** A group from sub-index 2 that leaves out sub-index 3 is read and written from there, both write forms. */
	@Test
	void zhongHengAndHuYongGroupFromASubIndex() throws Exception {
		for (Protocol p : new Protocol[] { new CanZhongHengProtocol(), new CanHuYongProtocol() }) {
			p.setSlave(1);
			DataNode sheet = TestSupport.load(dir.resolve("s.xls"), List.of(
					cols("Lim", "50", "50", "", "", "2", "P", "", "U8", "", "", "", "1", "0", "RW"),
					cols("Lim", "50", "50", "", "", "4", "Q", "", "U8", "", "", "", "1", "0", "RW")), null, null);
			connect(p, new CanDriverAdapter(peak("10640132#.. 02 03 => 12016432#C3 02 05 00 06\n")));
			C.refreshData(sheet);
			// P and Q come from the reply bytes 05 and 06, at sub-index 2 and 4.
			assertEquals("5", bus.value("P", 5000));
			assertEquals("6", bus.value("Q", 5000));
			row(sheet, "P").setWriteData("7");
			row(sheet, "Q").setWriteData("8");
			List<?> w = (List<?>) p.getClass().getMethod("getNodeWriteData", DataNode.class).invoke(p, sheet);
			assertEquals(2, ((ModbusModel) w.get(0)).getStartSubIndex());
			// The group starts at sub-index 2, and 7 0 8 puts a 0 for the left-out sub-index 3
			// between P and Q.
			assertArrayEquals(new byte[] { 7, 0, 8 }, ((ModbusModel) w.get(0)).getData());
			C.writeDataNode(sheet, 0);
			bus.sent("04640132#C3 02 07 00 08");
			reset();
			bus.sent.clear();
			bus.values.clear();
		}
	}

	/** YiDong reads through CanDriverAdapter2, a slow listener: a reply frame repeated in the pause after a read is not put before the next. */
	@Test
	void yiDongLateReplyFrameThroughAdapter2() throws Exception {
		ConfigModel config = ConfigurationController.getInstance().getConfiguration();
		int speed = config.getFrameSpeep();
		// A 400 frameSpeep and a 100 ms lag on each shown reply frame let the repeated reply
		// arrive during the pause after a read. finally restores frameSpeep.
		config.setFrameSpeep(400);
		bus.lag = 100;
		try {
			DataNode sheet = TestSupport.load(dir.resolve("l.xls"), List.of(
					cols("a", "16", "16", "", "", "0", "a", "", "U16", "", "", "", "1", "0", "RW"),
					cols("b", "17", "17", "", "", "0", "b", "", "U8", "", "", "", "1", "0", "RW")), null, null);
			connect(new CanYiDongProtocol(), new CanDriverAdapter2(peak(
					"0A1000FA#02 00 00 00 00 00 00 00 => 0C10FA00#02 00 34 12 ; 0C10FA00#02 00 34 12\n"
					+ "0A1100FA#01 00 00 00 00 00 00 00 => 0C11FA00#01 00 07 ; 0C11FA00#01 00 07\n")));
			C.refreshData(sheet);
			// If the repeated 0C10FA00 reply were taken for b's read, b would not read 7.
			assertEquals("4660", bus.value("a", 5000));
			assertEquals("7", bus.value("b", 5000));
		} finally {
			config.setFrameSpeep(speed);
		}
	}

	/** Through CanDriverAdapter2 on a CAN library that fails every transmit: a node write shows no frame as sent and ends the connection. */
	@Test
	void huYongNodeWriteOnAFailingBus() throws Exception {
		// Dynamic proxy in which connect returns 1 and any other method returns false, 0 or null
		// by return type, so every transmit fails.
		CanDriverInterface busOff = (CanDriverInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
				CanDriverInterface.class }, (o, m, a) -> m.getName().equals("connect") ? (Object) 1
						: m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
		Protocol p = new CanHuYongProtocol();
		p.setSlave(1);
		DataNode sheet = TestSupport.load(dir.resolve("f.xls"),
				List.<String[]>of(cols("Cfg", "14", "14", "", "", "0", "W", "", "U8", "", "", "", "1", "0", "RW")), null, null);
		connect(p, new CanDriverAdapter2(new CanDriverFactory<DriverConfig>() {
			public CanDriverInterface getDriver() {
				return busOff;
			}

			public void setDriverConfig(DriverConfig c) {
			}
		}));
		row(sheet, "W").setWriteData("7");
		C.writeDataNode(sheet, 0);
		// Event 104 marks the connection ending after the failed write, and the empty sent list
		// shows that no type 22 event came.
		assertTrue(bus.event(104, 5000));
		assertTrue(bus.sent.isEmpty(), bus.sent.toString());
	}

	/** The protocol's own calls: a block after a left-out sub-index, node writes, a cut frame, rows by sub-index. */
	@Test
	void zhongHengAndHuYongProtocolCalls() throws Exception {
		DataNode sheet = TestSupport.load(dir.resolve("c.xls"), List.of(
				cols("G", "13", "13", "", "", "0", "A", "", "U16", "", "", "", "1", "0", "RW"),
				cols("G", "14", "14", "", "", "0", "B", "", "U8", "", "", "", "1", "0", "RW"),
				cols("Blk", "256", "", "", "", "2", "X", "", "U8", "", "", "", "1", "1", "RW")), null, null);
		DataNode g = sheet.getSub().get(0), blk = sheet.getSub().get(1);
		row(sheet, "A").setWriteData("300");
		row(sheet, "B").setWriteData("7");
		row(sheet, "X").setWriteData("5");
		for (Protocol p : new Protocol[] { new CanZhongHengProtocol(), new CanHuYongProtocol() }) {
			// Builds each node's command list from the registers TemplateController loaded with
			// the sheet.
			p.parseCommend(TemplateController.getInstance().getRegisters());
			assertEquals(2, blk.getModbusCmds().get(0).getNum()); // X and the reserved byte of sub-index 1
			Method write = p.getClass().getMethod("getNodeWriteData", DataNode.class);
			// The second model of g's write list carries only B's byte 7.
			assertArrayEquals(new byte[] { 7 }, ((ModbusModel) ((List<?>) write.invoke(p, g)).get(1)).getData());
			// The block's write model is type 25, while its read command stays type 24.
			assertEquals(25, ((ModbusModel) ((List<?>) write.invoke(p, blk)).get(0)).getType());
			assertEquals(24, blk.getModbusCmds().get(0).getType());
			// The first command for rows A and B starts at A's address 13.
			assertEquals(13, p.getModbusCmd(List.of(row(sheet, "A"), row(sheet, "B"))).get(0).getAddr());
			// A three-byte frame that is cut short yields null.
			assertNull(p.getFrameData(0x1064010D, new byte[] { 0x20, 0, 5 }));
			// Byte 9 at index 2 of the data, X's sub-index, lands in X's row as "9".
			p.freshReturnData(256, new byte[] { 0, 0, 9 }, blk.getAllRow());
			assertEquals("9", row(sheet, "X").getRetVal());
			// Clearing retVal makes the next protocol's pass set 9 on its own.
			row(sheet, "X").setRetVal("");
		}
	}
}
