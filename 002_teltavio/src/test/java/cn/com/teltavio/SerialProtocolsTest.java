package cn.com.teltavio;

import static cn.com.teltavio.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import cn.com.teltavio.core.driver.impl.ComDriverTesla;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ModbusEvent;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.protocol.Protocol;
import cn.com.teltavio.protocol.impl.ComTeslaProtocol;
import cn.com.teltavio.protocol.impl.ComTiLingDuProtocol;
import cn.com.teltavio.protocol.impl.ComTiProtocol;
import cn.com.teltavio.protocol.impl.ComXiaoNiuProtocol;
import cn.com.teltavio.protocol.impl.ComZTEProtocol;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The serial device protocols through ComDriver (ComTesla through ComDriverTesla) and the
 * device stand-in; the device's replies are written in each family's framing (slave 0x6E).
 */
class SerialProtocolsTest {

	/** A (U16) and B (U8) at address 1, C (U16) at address 2: two read and two write commands. */
	static final List<String[]> ROWS = List.of(row("1", "0", "A", "", "U16"), row("1", "1", "B", "", "U8"),
			row("2", "0", "C", "", "U16"));

	static String[] row(String addr, String sub, String var, String init, String type) {
		return cols("Live", addr, addr, "", "", sub, var, init, type, "", "", "", "1", "1", "RW");
	}

	static String ascii(String frame) {
		return hex(frame.getBytes(StandardCharsets.US_ASCII));
	}

	@TempDir
	Path tmp;
	Dev dev;
	/** Raw replies that reached listeners as taken (postRevice with source data). */
	final List<String> replies = new CopyOnWriteArrayList<>();
	final Values v = new Values() {
		@Override
		public synchronized void postRevice(ModbusEvent event) {
			if (event.getModel().getSrcRetData() != null) {
				replies.add(hex(event.getModel().getSrcRetData()));
			}
			super.postRevice(event);
		}
	};

	@AfterEach
	void end() {
		reset();
		C.removeModbusListener(v);
		dev.close();
	}

	DataNode start(Protocol p, String rules, List<String[]> rows) throws Exception {
		dev = serialDevice(rules);
		DataNode group = load(tmp.resolve("t.xls"), rows, null, null).getSub().get(0);
		C.addModbusListener(v);
		connect(p, () -> comDriver(dev, p));
		C.startCycleSend();
		C.refreshData(group);
		return group;
	}

	static void set(DataNode group, String... writeData) {
		for (int i = 0; i < writeData.length; i++) {
			group.getAllRow().get(i).setWriteData(writeData[i]);
		}
	}

	/** Every byte the device sent was taken as a reply, in order. */
	void allRepliesTaken(int n) throws InterruptedException {
		for (int i = 0; i < 150 && replies.size() < n; i++) {
			Thread.sleep(20);
		}
		assertTrue(replies.size() >= n, replies.toString());
		assertEquals(dev.sent(), String.join(" ", replies));
	}

	static Stream<Arguments> families() {
		return Stream.of(arguments(new ComTiProtocol(), "6E 03 01 03 A1 8A => 6E 03 01 03 34 12 07 72 6C\n"
				+ "6E 03 02 02 E4 F8 => 6E 03 02 02 2C 01 E1 CB\n"
				+ "6E 10 01 03 02 01 09 66 E3 => 6E 10 01 03 BB B9\n"
				+ "6E 10 02 02 04 03 A4 4E => 6E 10 02 02 FE CB"),
				// DL/T 645-like: 68 31 CE 68 06 len, payload + 0x33, sum, 16
				arguments(new ComXiaoNiuProtocol(), "68 31 CE 68 06 03 36 34 36 78 16 => 68 31 CE 68 06 06 36 34 36 67 45 3A 61 16\n"
						+ "68 31 CE 68 06 03 36 35 35 78 16 => 68 31 CE 68 06 05 36 35 35 5F 34 0D 16\n"
						+ "68 31 CE 68 06 06 43 34 36 35 34 3C 2D 16 => 68 31 CE 68 06 03 43 34 36 85 16\n"
						+ "68 31 CE 68 06 05 43 35 35 37 36 F4 16 => 68 31 CE 68 06 03 43 35 35 85 16"),
				// ASCII hex between ~ and CR: version, address, function, command/return code, length, info, checksum
				arguments(new ComZTEProtocol(), ascii("~206E03010000FD9F\r") + " => " + ascii("~206E0300A006341207FC58\r")
						+ "\n" + ascii("~206E03020000FD9E\r") + " => " + ascii("~206E0300C0042C01FCB3\r")
						+ "\n" + ascii("~206E1601A006020109FC58\r") + " => " + ascii("~206E16000000FD9C\r")
						+ "\n" + ascii("~206E1602C0040403FCBC\r") + " => " + ascii("~206E16000000FD9C\r")));
	}

	@ParameterizedTest
	@MethodSource("families")
	void readsAndWritesANode(Protocol p, String rules) throws Exception {
		DataNode group = start(p, rules, ROWS);
		assertEquals("4660", v.value("A", 3000));
		assertEquals("7", v.value("B", 3000));
		assertEquals("300", v.value("C", 3000));
		// each write command takes its own rows: A, B at address 1 and C at address 2
		set(group, "258", "9", "772");
		C.writeDataNode(group, 0);
		allRepliesTaken(4);
	}

	@Test
	void tiRejectsAReplyWithABadCrc() throws Exception {
		ComTiProtocol p = new ComTiProtocol();
		p.setTimeOut(300);
		start(p, "6E 03 01 03 A1 8A => 6E 03 01 03 34 12 07 72 6D\n6E 03 02 02 E4 F8 => 6E 03 02 02 2C 01 E1 CB", ROWS);
		assertEquals("300", v.value("C", 3000));
		assertNull(v.values.get("A"));
		assertEquals(List.of("6E 03 02 02 2C 01 E1 CB"), replies);
	}

	@Test
	void lingDuSelectsTheGroupReadsAndWritesIt() throws Exception {
		ComTiLingDuProtocol p = new ComTiLingDuProtocol();
		// G (initVal 12): group select, written before each read of address 5 (type 19)
		DataNode group = start(p, "6E 10 05 02 12 00 6C D5 => 6E 10 05 02 67 5C\n"
				+ "6E 03 05 04 1D A9 => 6E 03 05 04 12 00 34 12 0C C1\n"
				+ "6E 03 06 01 18 5F => 6E 03 06 01 07 BC DE\n"
				+ "6E 10 05 04 12 00 04 03 E4 BD => 6E 10 05 04 07 9A\n"
				+ "6E 10 06 01 09 DD 6B => 6E 10 06 01 02 6C",
				List.of(row("5", "0", "G", "12", "U16"), row("5", "1", "H", "", "U16"), row("6", "0", "K", "", "U8")));
		assertEquals("18", v.value("G", 3000));
		assertEquals("4660", v.value("H", 3000));
		assertEquals("7", v.value("K", 3000));
		set(group, "18", "772", "9");
		C.writeDataNode(group, 0);
		allRepliesTaken(5);
	}

	/** EE len data BCC EF */
	static final String TESLA = "EE 12 34 12 07 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 33 EF";

	@Test
	void teslaTakesFramesTheDeviceSendsByItself() throws Exception {
		// the device sends them after a trigger byte: one with a bad BCC, then a good one
		String good = TESLA;
		dev = serialDevice("AA => EE 12 11 11 11 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F FC EF ; " + good
				+ "\n00 06 00 01 00 09 .. .. => " + good);
		load(tmp.resolve("t.xls"), List.of(row("1", "0", "T1", "", "U16"), row("1", "1", "T2", "", "U8")), null, null);
		C.addModbusListener(v);
		ComTeslaProtocol p = new ComTeslaProtocol();
		ComDriverTesla driver = new ComDriverTesla(comDriver(dev, p).getConfig(), p);
		connect(p, () -> driver);
		driver.writeAsync(new byte[] { (byte) 0xAA });
		assertEquals("4660", v.value("T1", 3000));
		assertEquals("7", v.value("T2", 3000));
		assertEquals(List.of(good), replies);
		// a write waiting for a reply takes the device's frame
		ModbusModel w = new ModbusModel();
		w.setType(1);
		w.setAddr(1);
		w.setNum(1);
		w.setData(new byte[] { 0, 9 });
		assertEquals(good, hex(driver.write(w).getSrcRetData()));
	}

	/** Through ComDriver, a Tesla frame answering a request (byte 1, its length, is neither 0x03 nor 0x06) reaches listeners. */
	@Test
	void teslaAnswerToARequestReachesTheListeners() throws Exception {
		dev = serialDevice("00 03 00 01 00 01 .. .. => " + TESLA);
		load(tmp.resolve("t.xls"), ROWS, null, null);
		C.addModbusListener(v);
		ComTeslaProtocol p = new ComTeslaProtocol();
		connect(p, () -> comDriver(dev, p));
		ModbusModel m = new ModbusModel();
		m.setAddr(1);
		m.setNum(1);
		C.syncWriteData(m);
		allRepliesTaken(1);
	}

	/** A type 5 model goes out as a ZTE write (0x16) with its data. */
	@Test
	void zteSendsAType5ModelWithItsData() throws Exception {
		ComZTEProtocol p = new ComZTEProtocol();
		dev = serialDevice(ascii("~206E1601C0040201") + " .. .. .. .. 0D => " + ascii("~206E16000000FD9C\r"));
		load(tmp.resolve("t.xls"), ROWS, null, null);
		connect(p, () -> comDriver(dev, p));
		ModbusModel m = new ModbusModel();
		m.setType(5);
		m.setAddr(1);
		m.setNum(2);
		m.setData(new byte[] { 2, 1 });
		assertEquals(ascii("~206E16000000FD9C\r"), hex(C.syncWriteData(m).getSrcRetData()));
	}

	static Stream<Arguments> gaps() {
		return Stream.of(arguments(new ComTiProtocol(), "6E 10 01 04 E8 03 00 07", "6E 10 02 02 D0 07"),
				arguments(new ComXiaoNiuProtocol(), "68 31 CE 68 06 07 43 34 37 1B 36 33 3A",
						"68 31 CE 68 06 05 43 35 35 03 3A"),
				arguments(new ComZTEProtocol(), ascii("~206E16018008E8030007"), ascii("~206E1602C004D007")));
	}

	/** A (U16) at sub-index 0 and B (U8) at 2 of address 1: sub-index 1 is written as its reserved byte 00. */
	@ParameterizedTest
	@MethodSource("gaps")
	void writesAGroupThatSkipsASubIndex(Protocol p, String first, String second) throws Exception {
		p.setTimeOut(300);
		List<String[]> rows = List.of(row("1", "0", "A", "", "U16"), row("1", "2", "B", "", "U8"),
				row("2", "0", "C", "", "U16"));
		// reading address 1: B comes after the reserved byte of sub-index 1
		DataNode read = load(tmp.resolve("r.xls"), rows, null, null).getSub().get(0);
		p.freshReturnData(1, new byte[] { (byte) 0xE8, 3, 0, 7 }, read.getAllRow());
		assertEquals("7", read.getAllRow().get(1).getRetVal());
		DataNode group = start(p, "", rows);
		set(group, "1000", "7", "2000");
		List<?> w = (List<?>) p.getClass().getMethod("getNodeWriteData", DataNode.class).invoke(p, group);
		assertEquals("E8 03 00 07", hex(((ModbusModel) w.get(0)).getData()));
		assertEquals("D0 07", hex(((ModbusModel) w.get(1)).getData()));
		C.writeDataNode(group, 0);
		assertTrue(dev.waitReceived(first, 3000) && dev.waitReceived(second, 3000), dev.received());
	}
}
