/*
 * Exercises the CAN object-dictionary protocols (CanODProtocol, CanOd_MDProtocol, CanS2EProtocol,
 * CanYiDongProtocol) end to end. Calls are made on C over a PEAK channel whose PCANBasic answers
 * each written frame from a rules file. One further test calls the protocols' encode and decode
 * methods directly. Each bus test loads a template through TestSupport, then calls connect to
 * write the rules and attach the Bus listener. It then triggers reads, writes, buttons or UDS
 * requests and waits on Bus for the frames sent and the models received. tearDown resets
 * TestSupport and detaches the Bus so later tests start without it.
 */
package cn.com.teltavio.protocol.impl;

import cn.com.teltavio.TestSupport;
import cn.com.teltavio.core.common.Cache;
import cn.com.teltavio.core.driver.Driver;
import cn.com.teltavio.core.driver.DriverFactory;
import cn.com.teltavio.core.driver.factory.PeakDriverFactory;
import cn.com.teltavio.core.driver.impl.CanDriverAdapter;
import cn.com.teltavio.core.driver.impl.CanDriverAdapter4;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusEvent;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.ISO15765Util;
import cn.com.teltavio.protocol.Protocol;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import peak.can.basic.PCANBasic;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static cn.com.teltavio.TestSupport.C;
import static org.junit.jupiter.api.Assertions.*;

/** The CAN OD family (and CanDriverAdapter4) over the PEAK stand-in, driven as the monitor. */
class CanOdFamilyTest {

	@TempDir
	Path tmp;
	/**
	 * JUnit builds a new test instance per test method, so each test gets an empty Bus.
	 */
	final Bus bus = new Bus();
	CanDriverAdapter4 adapter;

	/** TestSupport.Values plus the frames put on the bus ("ID#DATA") and every model handed to the listener. */
	static class Bus extends TestSupport.Values {
		/**
		 * Copy-on-write lists let tests call frames.toString() or contains() outside the monitor
		 * and still see a consistent snapshot.
		 */
		final List<String> frames = new CopyOnWriteArrayList<>();
		final List<ModbusModel> models = new CopyOnWriteArrayList<>();

		@Override
		public synchronized void onChange(ModbusEvent e) {
			ModbusModel m = e.getModel();
			// Models with direct 22 are recorded as outgoing frames: the id in eight hex digits,
			// '#', then the data in hex, e.g. 04640001#C1 00 35 12.
			if (m != null && m.getDirect() == 22) {
				frames.add(String.format("%08X#", m.getId()) + TestSupport.hex(m.getData()));
			} else if (m != null) {
				models.add(m);
			}
			// The super call keeps Values' own bookkeeping, which bus.value and bus.values read,
			// fed with every event.
			super.onChange(e);
		}

		@Override
		public synchronized void postRevice(ModbusEvent e) {
			if (e.getModel() != null) {
				models.add(e.getModel());
			}
			super.postRevice(e);
		}

		/**
		 * wait(50) releases the monitor, so the synchronized listener methods can add models
		 * between polls. Models accumulate, so a match recorded before the call also counts.
		 * Returns the first match in arrival order, or null once ms has passed.
		 */
		synchronized ModbusModel model(Predicate<ModbusModel> p, long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			while (System.currentTimeMillis() < end) {
				for (ModbusModel m : models) {
					if (p.test(m)) {
						return m;
					}
				}
				wait(50);
			}
			return null;
		}

		/**
		 * Frames are checked before the deadline is, so a frame already present returns true at
		 * once.
		 */
		synchronized boolean frame(String prefix, long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			while (frames.stream().noneMatch(f -> f.startsWith(prefix))) {
				if (System.currentTimeMillis() > end) {
					return false;
				}
				wait(50);
			}
			return true;
		}
	}

	@AfterEach
	void tearDown() {
		// Resetting first and then removing the listener leaves no Bus from this test receiving
		// events in the next one.
		TestSupport.reset();
		C.removeModbusListener(bus);
	}

	/** A register row: group name and varName var, address = index, sub-index 0, read by index (cycle 0). */
	static String[] row(String var, String addr, String type) {
		// For row("a", "1", "U16") the columns are a, 1, 1, "", "", 0, a, "", U16, "", "", "", 1,
		// 0, RW.
		return TestSupport.cols(var, addr, addr, "", "", "0", var, "", type, "", "", "", "1", "0", "RW");
	}

	/** Connects the protocol over a PEAK channel (0x51, 500K) answering by the rules; adapter 4 or 1. */
	void connect(Protocol p, boolean four, String rules) throws Exception {
		// Each connect rewrites the same file, so only the rules of the current test apply.
		Path f = Files.writeString(tmp.resolve("peak.rules"), rules);
		// PCANBasic.initializeAPI reads this property; without it the channel fails with
		// PCAN_ERROR_NODRIVER.
		System.setProperty(PCANBasic.RULES_PROPERTY, f.toString());
		DriverConfig cfg = new DriverConfig();
		// 0x51 is the value of PCAN_USBBUS1.
		cfg.setDevType(0x51);
		// With Timing0 at 0, the pair 0x001C gives brp 1, tseg1 13 and tseg2 2, so 8 MHz / (1 + 13
		// + 2) = 500000, i.e. PCAN_BAUD_500K.
		cfg.setTiming1(0x1C);
		DriverFactory factory = () -> {
			Driver d = four ? (adapter = new CanDriverAdapter4(new PeakDriverFactory()))
					: new CanDriverAdapter(new PeakDriverFactory());
			d.setConfig(cfg);
			d.setProtocol(p);
			return d;
		};
		// The listener is attached before connecting so that events raised during connect reach
		// the Bus.
		C.addModbusListener(bus);
		TestSupport.connect(p, factory);
	}

	@Test
	void odReadsWritesButtonsHeartbeatAndTimeAndRejectsOtherObjects() throws Exception {
		// The third list is the sheet that getFunctionButtonSheet() later returns for the button
		// refresh.
		DataNode reg = TestSupport.load(tmp.resolve("od.xls"), List.<String[]>of(row("a", "1", "U16"), row("b", "2", "U8")),
				List.of(), List.<String[]>of(TestSupport.cols("K", "0", "01 20 00 01 00 00", "")));
		// C1 00 34 12 carries 0x1234 low byte first, which is the 4660 expected for a.
		connect(new CanODProtocol(), true, "10640001#20 00 01 => 12006401#C1 00 34 12\n"
				// index 2 answered from object 5: not this slave's, so not decoded but passed on as special
				+ "10640002#20 00 01 => 12056402#C1 00 07\n");
		C.startReadRegister();
		C.startCycleSend();
		assertEquals("4660", bus.value("a", 5000));
		// The foreign reply arrives as a type 35 model keeping its id 0x12056402.
		assertEquals(0x12056402, bus.model(m -> m.getType() == 35, 5000).getId());
		assertNull(bus.values.get("b"));

		// each command of a node write takes its own rows
		reg.getAllRow().get(0).setWriteData("4661");
		reg.getAllRow().get(1).setWriteData("8");
		C.writeDataNode(reg, 0);
		// 4661 is 0x1235, so its two bytes go out as 35 12, and b's 8 goes out in its own frame.
		assertTrue(bus.frame("04640001#C1 00 35 12", 5000), bus.frames.toString());
		assertTrue(bus.frame("04640002#C1 00 08", 5000), bus.frames.toString());

		// a button goes out as a read (function 8) and its reply comes back
		C.refreshButtonData(TemplateController.getInstance().getFunctionButtonSheet().get(0).getSub(), 0);
		assertNotNull(bus.model(m -> m.getType() == 2 && m.getDirect() == 1 && m.getSrcRetData() != null, 5000));

		C.setBreathing(true);
		C.setTiming(true);
		// The longer 6000 ms wait leaves room for periodic sends to come round.
		assertTrue(bus.frame("0264FF01#5A 5A 5A 5A 5A 5A 5A 5A", 6000), bus.frames.toString());
		assertTrue(bus.frame("0064FF00#", 6000), bus.frames.toString());
	}

	@Test
	void odMdDecodesItsSlavesRepliesAndOtherDevicesIntoCache() throws Exception {
		// Eleven empty sheets make index 10 exist for the other-device rows.
		List<List<String[]>> sheets = new ArrayList<>(Collections.nCopies(11, List.of()));
		sheets.set(0, List.<String[]>of(row("a", "1", "U16")));
		sheets.set(10, List.<String[]>of(TestSupport.cols("X", "1", "1", "bmu", "", "0", "x", "", "U8", "", "", "", "1", "0", "RW",
				"", "", "BMU"), TestSupport.cols("Y", "12", "12", "bmu", "", "0", "y", "", "U16", "", "", "", "1", "0", "RW", "", "", "BMU")));
		DataNode reg = TestSupport.load(tmp.resolve("md.xls"), sheets);
		CanOd_MDProtocol p = new CanOd_MDProtocol();
		// The slave number shows up as the 02 in the request id 10640201.
		p.setSlave(2);
		// device 5 (a BMU) speaks up after slave 2's reply, then device 7 on an index only sheet 10 has
		connect(p, true, "10640201#20 00 01 => 12026401#C1 00 34 12 ; 12056401#C1 00 09 ; 1207640C#C2 00 D0 07\n");
		ModbusModel read = new ModbusModel();
		read.setAddr(1);
		read.setRowsCount(1);
		read.setNode(reg.getSub().get(0));
		C.syncWriteData(read);
		assertEquals("4660", bus.value("a", 5000));
		assertEquals("9", bus.value("x", 5000));
		assertEquals("9", Cache.getInstance().getOtherRegisterMap().get("BMU5").get("1").getParent().getAllRow()
				.get(0).getRetVal());
		assertEquals("2000", bus.value("y", 5000));
		assertEquals("2000", Cache.getInstance().getOtherRegisterMap().get("BMU7").get("12").getParent().getAllRow()
				.get(0).getRetVal());

		ModbusModel write = new ModbusModel();
		write.setType(1);
		write.setAddr(1);
		write.setNum(2);
		write.setData(new byte[] { 0x35, 0x12 });
		write.setNode(reg.getSub().get(0));
		C.syncWriteData(write);
		// No rule matches this write frame, so the device gives no reply, yet a type 1, direct 1
		// model is still expected on the Bus.
		assertTrue(bus.frame("04640201#C2 00 35 12", 5000), bus.frames.toString());
		assertNotNull(bus.model(m -> m.getType() == 1 && m.getDirect() == 1, 5000));
		assertEquals("4660", reg.getAllRow().get(0).getRetVal()); // a write's empty reply blanks nothing
	}

	@Test
	void s2eFirmwareAndUdsRequestOfMoreThanOneFrame() throws Exception {
		// Passing null for the other sheets loads only the register rows.
		TestSupport.load(tmp.resolve("s2e.xls"), List.<String[]>of(row("a", "1", "U16")), null, null);
		connect(new CanS2EProtocol(), true, "0A640001#01 05 00 02 00 00 00 00 => 0A006401#C1 00 AA\n"
				+ "09EFFF6E#10 0A .. .. .. .. .. .. => 09EFFF6E#30 00 01 CC CC CC CC CC\n"
				+ "09EFFF6E#21 .. .. .. .. .. .. .. => 09EFFF6E#10 09 62 F1 90 41 42 43\n"
				+ "09EFFF6E#30 00 01 CC CC CC CC CC => 09EFFF6E#21 44 45 46 CC CC CC CC\n"
				// node 05 answers the functional request on 09EF6E05 and takes flow control on 09EF056E
				+ "09EFFF6E#03 22 F1 90 CC CC CC CC => 09EF6E05#10 08 62 F1 90 4A 4B 4C\n"
				+ "09EF056E#30 00 01 CC CC CC CC CC => 09EF6E05#21 4D 4E CC CC CC CC CC\n");
		ModbusModel erase = new ModbusModel(); // firmware command 224: section 2, command 5
		erase.setType(5);
		erase.setCmdType(224);
		erase.setAddr(1);
		erase.setNum(2);
		erase.setLoadingSection(5);
		assertEquals("AA", TestSupport.hex(C.syncWriteData(erase).getSrcRetData()));

		ModbusModel uds = new ModbusModel();
		uds.setSendId(ISO15765Util.FUNCTIONAL_ID);
		uds.setCmdType(38);
		// Ten bytes need segmenting: first frame 10 0A plus six bytes, then consecutive frame 21
		// with the last four, padded with CC.
		uds.setData(new byte[] { 0x2E, (byte) 0xF1, (byte) 0x90, 1, 2, 3, 4, 5, 6, 7 });
		uds.setNextTime(3000);
		uds.setAddr(1);
		// The rules answer the consecutive frame with a nine-byte first frame. The flow control
		// sent back then draws 21 44 45 46, completing 62 F1 90 41 42 43 44 45 46.
		ModbusModel reply = C.syncWriteData(uds);
		assertTrue(bus.frames.contains("09EFFF6E#10 0A 2E F1 90 01 02 03"), bus.frames.toString());
		assertTrue(bus.frames.contains("09EFFF6E#21 04 05 06 07 CC CC CC"), bus.frames.toString());
		assertTrue(bus.frames.contains("09EFFF6E#30 00 01 CC CC CC CC CC"), bus.frames.toString());
		assertEquals("62 F1 90 41 42 43 44 45 46", TestSupport.hex(reply.getSrcRetData()));

		// Three bytes fit one single frame, 03 22 F1 90, padded with CC.
		uds.setData(new byte[] { 0x22, (byte) 0xF1, (byte) 0x90 });
		// The expected bytes only arrive if flow control goes to 09EF056E; flow control on
		// 09EFFF6E would draw the 21 44 45 46 rule instead.
		assertEquals("62 F1 90 4A 4B 4C 4D 4E", TestSupport.hex(C.syncWriteData(uds).getSrcRetData()));
	}

	@Test
	void yiDongReadsAndWritesWithoutBlanking() throws Exception {
		DataNode reg = TestSupport.load(tmp.resolve("yd.xls"), List.of(row("a", "16", "U16"), row("b", "17", "U8")),
				null, null);
		// false selects CanDriverAdapter instead of CanDriverAdapter4; the id bytes 10 and 11 are
		// addresses 16 and 17.
		connect(new CanYiDongProtocol(), false, "0A1000FA#02 00 00 00 00 00 00 00 => 0C10FA00#02 00 34 12\n"
				+ "0A1100FA#01 00 00 00 00 00 00 00 => 0C11FA00#01 00 07\n");
		C.startReadRegister();
		C.startCycleSend();
		assertEquals("4660", bus.value("a", 5000));
		assertEquals("7", bus.value("b", 5000));
		C.stopCycleSend(); // no more reads, only the writes below
		C.startCycleSend(1);

		reg.getAllRow().get(0).setWriteData("4661");
		reg.getAllRow().get(1).setWriteData("8");
		C.writeDataNode(reg, 0);
		// YiDong write frames are zero-padded to eight data bytes.
		assertTrue(bus.frame("041000FA#82 00 35 12 00 00 00 00", 5000), bus.frames.toString());
		assertTrue(bus.frame("041100FA#81 00 08 00 00 00 00 00", 5000), bus.frames.toString());
		assertNotNull(bus.model(m -> m.getType() == 1 && m.getDirect() == 1 && m.getAddr() == 17, 5000));
		assertEquals("4660", reg.getAllRow().get(0).getRetVal()); // writes get no reply: nothing blanked
	}

	/** The protocols' own calls: node writes, a block after a left-out sub-index, a cut frame, rows by sub-index. */
	@Test
	void odFamilyProtocolCalls() throws Exception {
		// Sub-index is the sixth column: x uses 2, s uses 1 and t uses 3, leaving sub-index 2 of S
		// unused.
		DataNode reg = TestSupport.load(tmp.resolve("calls.xls"), List.of(
				TestSupport.cols("G", "1", "1", "", "", "0", "a", "", "U16", "", "", "", "1", "0", "RW"),
				TestSupport.cols("G", "2", "2", "", "", "0", "b", "", "U8", "", "", "", "1", "0", "RW"),
				TestSupport.cols("X", "256", "", "", "", "2", "x", "", "U8", "", "", "", "1", "1", "RW"),
				TestSupport.cols("S", "3", "3", "", "", "1", "s", "", "U8", "", "", "", "1", "0", "RW"),
				TestSupport.cols("S", "3", "3", "", "", "3", "t", "", "U8", "", "", "", "1", "0", "RW")), null, null);
		DataNode g = reg.getSub().get(0), x = reg.getSub().get(1), s = reg.getSub().get(2);
		Map<String, String> values = Map.of("a", "4661", "b", "8", "x", "5", "s", "6", "t", "7");
		// Every row gets a write value by variable name before any protocol builds commands.
		reg.getAllRow().forEach(t -> t.setWriteData(values.get(t.getVarName())));
		CanOd_MDProtocol md = new CanOd_MDProtocol();
		CanYiDongProtocol yd = new CanYiDongProtocol();
		// The same checks run on all four protocols after each parses the registers.
		for (Protocol p : new Protocol[] { new CanODProtocol(), new CanS2EProtocol(), yd, md }) {
			p.parseCommend(TemplateController.getInstance().getRegisters());
			assertArrayEquals(new byte[] { 8 }, p.getNodeWriteData(g, 0).get(1).getData());
			assertEquals(1, p.getModbusCmd(g.getAllRow()).get(0).getAddr());
			// 8 << 25 is 0x10000000 and 5 << 25 is 0x0A000000, the leading id bytes of OD and
			// YiDong requests; a three-byte frame yields null.
			assertNull(p.getFrameData((p == yd ? 5 : 8) << 25, new byte[] { 5, 0, 5 }));
			// The value of sub-index 2 sits at offset 2, so {0, 0, 9} decodes x as 9.
			p.freshReturnData(256, new byte[] { 0, 0, 9 }, x.getAllRow());
			assertEquals("9", x.getAllRow().get(0).getRetVal());
			// Clearing the value makes the next protocol's decode set it afresh.
			x.getAllRow().get(0).setRetVal("");
			if (p != yd) { // x and the reserved byte of sub-index 1
				assertEquals(2, x.getModbusCmds().get(0).getNum());
			}
		}
		// Od_MD's one-argument form: each command its rows, from its own sub-index, a block as a block write
		assertArrayEquals(new byte[] { 8 }, md.getNodeWriteData(g).get(1).getData());
		assertEquals(25, md.getNodeWriteData(x).get(0).getType());
		assertEquals(24, x.getModbusCmds().get(0).getType());
		assertEquals(1, md.getNodeWriteData(s).get(0).getStartSubIndex());
		// a left-out sub-index keeps its byte: Od_MD within a group, YiDong also in front of the first row
		assertArrayEquals(new byte[] { 6, 0, 7 }, md.getNodeWriteData(s).get(0).getData());
		assertArrayEquals(new byte[] { 6, 0, 7 }, md.getNodeWriteData(s, 0).get(0).getData());
		yd.parseCommend(TemplateController.getInstance().getRegisters());
		// x sits at sub-index 2, so YiDong puts the zero bytes of sub-indexes 0 and 1 in front of
		// its 5.
		assertArrayEquals(new byte[] { 0, 0, 5 }, yd.getNodeWriteData(x).get(0).getData());
		assertArrayEquals(new byte[] { 0, 0, 5 }, yd.getNodeWriteData(x, 0).get(0).getData());
		assertArrayEquals(new byte[] { 8 }, yd.getNodeWriteData(g).get(1).getData());
	}
}
