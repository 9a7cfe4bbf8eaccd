package cn.com.teltavio;

import static cn.com.teltavio.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.com.teltavio.core.driver.Driver;
import cn.com.teltavio.core.driver.impl.ComDriver;
import cn.com.teltavio.core.driver.impl.ComDriver2;
import cn.com.teltavio.core.driver.impl.ComToWifiDriver;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusEvent;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.WifiDriverConfig;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.protocol.Protocol;
import cn.com.teltavio.protocol.impl.ComModbusNormalProtocol;
import cn.com.teltavio.protocol.impl.ComModbusProtocol;
import cn.com.teltavio.protocol.impl.ComModbusProtocol111;

import java.nio.file.Path;
import java.util.HexFormat;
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
 * ComDriver, ComDriver2, ComToWifiDriver with the serial Modbus protocols, through the
 * controller and the serial device stand-in. The 9-bit mode (MARK/SPACE parity per byte) is not run: on a
 * pseudo-terminal nrjavaserial refuses to set the parity the port already has, so no byte goes out.
 */
class SerialModbusTest {

	// read 10-11; write 20-21 (0x10) and 30 (0x06); slave 0x6E (ComModbusProtocol, Normal), 0x6F (111)
	static final String RULES_6E = "6E 03 00 0A 00 02 ED 56 => 6E 03 04 01 02 FF FE 05 79\n"
			+ "6E 10 00 14 00 02 04 01 2C 00 07 BC B2 => 6E 10 00 14 00 02 08 93\n"
			+ "6E 06 00 1E 00 09 20 95 => 6E 06 00 1E 00 09 20 95\n";
	static final String RULES_6F = "6F 03 00 0A 00 02 EC 87 => 6F 03 04 01 02 FF FE 15 B9\n"
			+ "6F 10 00 14 00 02 04 01 2C 00 07 B8 4E => 6F 10 00 14 00 02 09 42\n"
			+ "6F 06 00 1E 00 09 21 44 => 6F 06 00 1E 00 09 21 44\n";
	static final List<String[]> REGS = List.of(reg("Live", 10, "r10", "U16"), reg("Live", 11, "r11", "S16"));
	static final List<String[]> PARAMS = List.of(reg("Set", 20, "p20", "U16"), reg("Set", 21, "p21", "U16"),
			reg("Set", 30, "p30", "U16"));

	@TempDir
	Path tmp;
	Dev dev;
	Replies v = new Replies();

	/** Values that also keeps the raw reply of each decoded exchange ("-" when none came). */
	static class Replies extends Values {
		final List<String> raw = new CopyOnWriteArrayList<>();

		@Override
		public synchronized void postRevice(ModbusEvent e) {
			byte[] b = e.getModel().getSrcRetData();
			raw.add(b == null ? "-" : hex(b));
			super.postRevice(e);
		}

		synchronized boolean got(String hex, long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			while (!raw.contains(hex)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				wait(left);
			}
			return true;
		}
	}

	@AfterEach
	void end() {
		C.removeModbusListener(v);
		reset();
		dev.close();
	}

	static String at(String cmd) {
		String c = hex((cmd + "\r\n").getBytes());
		return c + " => " + c + " " + hex("\r\nOK\r\n".getBytes()) + "\n";
	}

	static Driver driver(String kind, String port, Protocol p) {
		DriverConfig c = kind.startsWith("ComToWifiDriver") ? new WifiDriverConfig() : new DriverConfig();
		c.setPortName(port);
		c.setBaud(9600);
		c.setBits(8);
		c.setStopbit(1);
		c.setCheck(0);
		if (c instanceof WifiDriverConfig w) {
			w.setWifiName("bms");
			w.setComWifipwd("12345678");
			w.setComWifiIp("127.0.0.1");
			w.setPort1(8080);
			w.setPort2(8080);
			return new ComToWifiDriver(w, p);
		}
		return kind.startsWith("ComDriver2") ? new ComDriver2(c, p) : new ComDriver(c, p);
	}

	static Stream<Arguments> cases() {
		return Stream.of(Arguments.of("ComDriver", new ComModbusProtocol()),
				Arguments.of("ComDriver2", new ComModbusProtocol111()),
				Arguments.of("ComDriver", new ComModbusNormalProtocol()),
				Arguments.of("ComToWifiDriver", new ComModbusProtocol()));
	}

	void start(String rules, String kind, Protocol p, int timeout) throws Exception {
		dev = serialDevice(rules);
		load(tmp.resolve("t.xls"), REGS, PARAMS, null);
		C.addModbusListener(v);
		p.setTimeOut(timeout);
		connect(p, () -> driver(kind, dev.path, p));
		C.startCycleSend();
		C.refreshData(TemplateController.getInstance().getRegisters().get(0));
	}

	@ParameterizedTest
	@MethodSource("cases")
	void readsAndWritesParameters(String kind, Protocol p) throws Exception {
		String rules = p instanceof ComModbusProtocol111 ? RULES_6F : RULES_6E;
		if (kind.startsWith("ComToWifiDriver")) {
			// the bridge answers its AT commands, then "SEND OK" and the device's reply to each frame
			rules = at("AT+RST") + at("AT+CWMODE=2") + at("AT+CWSAP=\"bms\",\"12345678\",5,4") + at("AT+CIPMUX=0")
					+ at("AT+CIPSTART=\"UDP\",\"127.0.0.1\",8080,8080,0") + at("AT+CIPSEND=8") + at("AT+CIPSEND=13")
					+ rules.replace("=> ", "=> " + hex("SEND OK".getBytes()) + " ");
		}
		start(rules, kind, p, 1000);
		assertEquals("258", v.value("r10", 5000));
		assertEquals("-2", v.value("r11", 1000));

		DataNode set = TemplateController.getInstance().getTemplates().get(0);
		String[] values = { "300", "7", "9" };
		for (int i = 0; i < 3; i++) {
			set.getAllRow().get(i).setWriteData(values[i]);
		}
		C.writeDataNode(set, 0);
		// the device answers only the right frames: the 0x10 reply is taken, the 0x06 one decoded into p30
		assertTrue(v.got(p instanceof ComModbusProtocol111 ? "6F 10 00 14 00 02 09 42" : "6E 10 00 14 00 02 08 93",
				5000), dev.received());
		assertEquals("9", v.value("p30", 5000), dev.received());

		// getModbusCmd builds the same frames: one command per address run, each with its own register count
		String frames = "";
		for (ModbusModel m : p.getModbusCmd(set.getAllRow())) {
			m.setType(1);
			frames += hex(p.getSend(m)) + " ";
		}
		assertEquals(p instanceof ComModbusProtocol111 ? "6F 10 00 14 00 02 04 01 2C 00 07 B8 4E 6F 06 00 1E 00 09 21 44 "
				: "6E 10 00 14 00 02 04 01 2C 00 07 BC B2 6E 06 00 1E 00 09 20 95 ", frames);
		// a firmware section write: the byte count covers the 8 header bytes and the data, as the register count does
		ModbusModel fw = new ModbusModel();
		fw.setType(5);
		fw.setLoadingSection(1);
		fw.setNum(2);
		fw.setData(new byte[] { 1, 2 });
		assertEquals("00 05 0A", hex(p.getSend(fw)).substring(12, 20));
	}

	static Stream<Protocol> modbus() {
		return Stream.of(new ComModbusProtocol(), new ComModbusProtocol111(), new ComModbusNormalProtocol());
	}

	/** A 5-byte exception reply with nothing after it is taken as the reply (111 through ComDriver2). */
	@ParameterizedTest
	@MethodSource("modbus")
	void exceptionReplyIsTaken(Protocol p) throws Exception {
		String reply = p instanceof ComModbusProtocol111 ? "6F 83 02 A1 2C" : "6E 83 02 F0 EC";
		start((p instanceof ComModbusProtocol111 ? "6F 03 00 0A 00 02 EC 87" : "6E 03 00 0A 00 02 ED 56") + " => "
				+ reply, p instanceof ComModbusProtocol111 ? "ComDriver2" : "ComDriver", p, 300);
		assertTrue(v.got(reply, 3000), v.raw.toString());
	}

	@Test
	void replyWithWrongFunctionCodeIsNotTaken() throws Exception {
		start("6E 03 00 0A 00 02 ED 56 => 6E 04 04 01 02 FF FE 04 CE", "ComDriver", new ComModbusProtocol(), 300);
		assertTrue(v.got("-", 3000));
		assertTrue(dev.sent().startsWith("6E 04 04"));
		assertNull(v.values.get("r10"));
	}

	/** A reply that comes after its read gave up is not the next read's reply. */
	@Test
	void lateReplyIsNotTheNextReadsReply() throws Exception {
		// the device answers 6E 03 00 01 only after a later AA
		dev = serialDevice("AA => 6E 03 04 00 0C 00 22 25 2F\n" + RULES_6E);
		ComModbusProtocol p = new ComModbusProtocol();
		p.setTimeOut(300);
		ComDriver d = comDriver(dev, p);
		connect(p, () -> d);
		HexFormat h = HexFormat.ofDelimiter(" ");
		assertNull(d.write(h.parseHex("6E 03 00 01 00 02 9C 94")));
		d.writeAsync(new byte[] { (byte) 0xAA });
		Thread.sleep(300);
		assertEquals("6E 03 04 01 02 FF FE 05 79", hex(d.write(h.parseHex("6E 03 00 0A 00 02 ED 56"))));
	}
}
