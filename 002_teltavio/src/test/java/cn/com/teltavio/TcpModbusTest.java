package cn.com.teltavio;

import static cn.com.teltavio.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.driver.impl.TCPDriver;
import cn.com.teltavio.core.util.MyThread;
import cn.com.teltavio.core.util.MyThreadPool;
import cn.com.teltavio.protocol.impl.TCPModbusProtocol;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TCPDriver on 127.0.0.1 with TCPModbusProtocol (MBAP frames, slave 0x6E), TCP device stand-in. */
class TcpModbusTest {

	/**
	 * Every request and reply here starts with these four MBAP bytes, and the rules match them
	 * literally, so a rule only fires if the protocol sends this same head.
	 */
	static final String H = "00 25 13 24 ";
	/**
	 * READ1 reads two registers from address 1, and READ4 reads one register at 4: the two blocks
	 * made from rows 1, 2 and 4.
	 */
	static final String READ1 = H + "00 06 6E 03 00 01 00 02", READ4 = H + "00 06 6E 03 00 04 00 01";
	/**
	 * Block 1-2 answers 00 0C 00 22 (12 and 34) and block 4 answers 00 38 (56). The two write
	 * rules take any data bytes in their .. places: function 0x10 for the two-register block and
	 * 0x06 for the single register.
	 */
	static final String RULES = READ1 + " => " + H + "00 07 6E 03 04 00 0C 00 22\n"
			+ READ4 + " => " + H + "00 05 6E 03 02 00 38\n"
			+ H + "00 0B 6E 10 00 01 00 02 04 .. .. .. .. => " + H + "00 06 6E 10 00 01 00 02\n"
			+ H + "00 06 6E 06 00 04 .. .. => " + H + "00 06 6E 06 00 04 00 09\n";
	// rows 1, 2 and 4 of one group: two read blocks (1-2 and 4)
	static final List<String[]> REGS = List.of(reg("Live", 1, "v1", "U16"), reg("Live", 2, "v2", "U16"),
			reg("Live", 4, "v4", "U16"));

	@TempDir
	Path tmp;
	Dev dev;
	Values v = new Values();

	@AfterEach
	void end() {
		C.removeModbusListener(v);
		reset();
		if (dev != null) {
			dev.close();
		}
	}

	static TCPModbusProtocol protocol() {
		TCPModbusProtocol p = new TCPModbusProtocol();
		// A 300 ms timeout makes an unanswered read give up quickly;
		// lateReplyIsNotTheNextReadsReply waits on exactly this.
		p.setTimeOut(300);
		return p;
	}

	static TCPDriver driver(int port, TCPModbusProtocol p) {
		DriverConfig config = new DriverConfig();
		config.setIP("127.0.0.1");
		config.setTcpPort(port);
		return new TCPDriver(config, p);
	}

	/** The pool thread running d's receive loop (waits up to 1 s for one to take it). */
	static Thread loop(TCPDriver d) throws InterruptedException {
		// This polls the pool 100 times, 10 ms apart, and matches the task by identity with d.
		for (int i = 0; i < 100; i++) {
			for (MyThread t : MyThreadPool.getInstance().getPool()) {
				if (t.getTask() == d) {
					return t;
				}
			}
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	void readsCyclicallyDisconnectsAndConnectsAgain() throws Exception {
		dev = tcpDevice(RULES);
		load(tmp.resolve("t.xls"), REGS, null, null);
		C.addModbusListener(v);
		TCPModbusProtocol p = protocol();
		TCPDriver d = driver(dev.port, p);
		connect(p, () -> d);
		C.startReadRegister();
		C.startCycleSend();
		assertEquals("12", v.value("v1", 3000));
		assertEquals("34", v.value("v2", 3000));
		assertEquals("56", v.value("v4", 3000));
		// Seeing READ1 again after READ4 shows that the cycle goes back to the first block.
		assertTrue(dev.waitReceived(READ1 + " " + READ4 + " " + READ1, 3000));

		// The thread is taken before disConnect so that join checks the loop that ran before it.
		Thread loop = loop(d);
		C.disConnect();
		assertTrue(v.event(103, 1000));
		loop.join(1000);
		assertFalse(loop.isAlive(), "receive loop runs on after disConnect");
		// Clearing the values means v1 has to be decoded again after the reconnect and cannot be
		// an old value.
		v.values.clear();
		connect(p, () -> d);
		assertTrue(v.event(102, 1000));
		// Reading and cyclic sending are started again after the new connect.
		C.startReadRegister();
		C.startCycleSend();
		assertEquals("12", v.value("v1", 3000));
		// the old receive loop ends on a reconnect
		loop = loop(d);
		assertTrue(C.reConnect());
		loop.join(1000);
		assertFalse(loop.isAlive(), "receive loop runs on after reConnect");
	}

	@Test
	void writesEachBlockOfANode() throws Exception {
		dev = tcpDevice(RULES);
		DataNode group = load(tmp.resolve("t.xls"), REGS, null, null).getSub().get(0);
		TCPModbusProtocol p = protocol();
		connect(p, () -> driver(dev.port, p));
		C.startCycleSend();
		group.getAllRow().get(0).setWriteData("7");
		group.getAllRow().get(1).setWriteData("8");
		group.getAllRow().get(2).setWriteData("9");
		C.writeDataNode(group, 0);
		// Rows 1 and 2 go out in one 0x10 frame carrying 4 data bytes; row 4 goes out alone as
		// 0x06.
		assertTrue(dev.waitReceived(H + "00 0B 6E 10 00 01 00 02 04 00 07 00 08", 3000));
		assertTrue(dev.waitReceived(H + "00 06 6E 06 00 04 00 09", 3000));
		assertEquals("00 09", hex(p.getNodeWriteData(group).get(1).getData()));
		// the write list of the same rows: a frame a block, each with its own register count
		group.getAllRow().get(0).setWriteData("5");
		group.getAllRow().get(1).setWriteData("6");
		group.getAllRow().get(2).setWriteData("3");
		C.writeData(p.getModbusCmd(group.getAllRow()));
		assertTrue(dev.waitReceived(H + "00 0B 6E 10 00 01 00 02 04 00 05 00 06", 3000));
		assertTrue(dev.waitReceived(H + "00 06 6E 06 00 04 00 03", 3000));
	}

	@Test
	void connectWhereNothingListensFails() throws Exception {
		int port;
		// Binding port 0 gets a free port, and closing it leaves nothing listening there.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		C.addModbusListener(v);
		TCPModbusProtocol p = protocol();
		ModbusMointorException e = assertThrows(ModbusMointorException.class,
				() -> connect(p, () -> driver(port, p)));
		assertEquals(100, e.getCode());
		assertFalse(C.reConnect());
		assertTrue(v.event(104, 1000));
	}

	/** A read reply that comes after its read gave up is not the next read's reply. */
	@Test
	void lateReplyIsNotTheNextReadsReply() throws Exception {
		// the device answers a read of 9 only after a later AA
		dev = tcpDevice("AA => " + H + "00 05 6E 03 02 00 38\n" + RULES);
		TCPModbusProtocol p = protocol();
		TCPDriver d = driver(dev.port, p);
		connect(p, () -> d);
		HexFormat h = HexFormat.ofDelimiter(" ");
		// No rule answers a read of register 9, so this write returns null after 300 ms. The later
		// AA makes the device send that read's reply late, and the sleep lets it arrive before
		// READ1.
		assertNull(d.write(h.parseHex(H + "00 06 6E 03 00 09 00 01"), 300));
		d.writeAsync(new byte[] { (byte) 0xAA });
		Thread.sleep(300);
		assertEquals(H + "00 07 6E 03 04 00 0C 00 22", hex(d.write(h.parseHex(READ1), 300)));
	}

	/** A write's echo (same MBAP head) is not the reply of the read waiting. */
	@Test
	void writeEchoIsNoReadReply() {
		HexFormat h = HexFormat.ofDelimiter(" ");
		// Both frames share the same head, but the echo has function 06 and the read has 03.
		assertFalse(protocol().isReadData(h.parseHex(READ1), h.parseHex(H + "00 06 6E 06 00 04 00 09")));
	}
}
