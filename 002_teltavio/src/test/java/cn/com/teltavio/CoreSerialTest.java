/*
 * Runs the controller end to end over a serial port: a device answers slave 0x6E by rules written
 * as "request => reply" frames, ComDriver carries the bytes and ComModbusProtocol builds and
 * decodes the frames. Each test loads a template, registers a Values listener and connects, then
 * starts reading and the send cycle. It then checks the decoded values, the frames the device
 * received and the CSV export. After each test, the shared controller is reset and the device
 * closed.
 */
package cn.com.teltavio;

import static cn.com.teltavio.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.ExportServiceController;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.DriverUtil;
import cn.com.teltavio.protocol.impl.ComModbusProtocol;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The controller through ComDriver + ComModbusProtocol and the serial device stand-in (slave 0x6E). */
class CoreSerialTest {

	/**
	 * A read of two registers from address 1; the reply carries 00 0C and 00 22, which the tests
	 * expect as 12 and 34.
	 */
	static final String READ = "6E 03 00 01 00 02 9C 94 => 6E 03 04 00 0C 00 22 25 2F\n";
	static final List<String[]> REGS = List.of(reg("Live", 1, "v1", "U16"), reg("Live", 2, "v2", "U16"));

	@TempDir
	Path tmp;
	Dev dev;

	@AfterEach
	void end() {
		reset();
		dev.close();
	}

	ComModbusProtocol protocol() {
		ComModbusProtocol p = new ComModbusProtocol();
		p.setTimeOut(300);
		return p;
	}

	@Test
	void readsCyclicallyWritesAndDisconnects() throws Exception {
		dev = serialDevice(READ + "6E 10 00 01 00 02 04 00 07 00 08 .. .. => 6E 10 00 01 00 02 19 57");
		DataNode sheet = load(tmp.resolve("t.xls"), REGS, null, null);
		Values v = new Values();
		C.addModbusListener(v);
		ComModbusProtocol p = protocol();
		connect(p, () -> comDriver(dev, p));
		assertTrue(v.event(102, 2000));
		C.startReadRegister();
		C.startCycleSend();
		assertEquals("12", v.value("v1", 3000));
		assertEquals("34", v.value("v2", 3000));
		// the cycle goes on: a second read one cycle later
		String r = READ.substring(0, 23);
		assertTrue(dev.waitReceived(r + " " + r, 3000));

		DataNode group = sheet.getSub().get(0);
		assertEquals(2, group.getAllRow().size());
		group.getAllRow().get(0).setWriteData("7");
		group.getAllRow().get(1).setWriteData("8");
		// Both rows go out in one 0x10 frame with the values 00 07 and 00 08.
		C.writeDataNode(group, 0);
		assertTrue(dev.waitReceived("6E 10 00 01 00 02 04 00 07 00 08", 3000));

		C.disConnect();
		assertTrue(v.event(103, 1000));
		// After the disconnect (event 103), every row's returned value is cleared to "".
		for (TemplateModel t : sheet.getAllRow()) {
			assertEquals("", t.getRetVal());
		}
		C.removeModbusListener(v);
	}

	@Test
	void buttonsDebugStayInBootFirmwareAndExport() throws Exception {
		dev = serialDevice(READ + "6E 06 00 F0 55 AA 3F 89 => 6E 06 00 F0 55 AA 3F 89\n"
				+ "6E 10 00 2A 00 02 04 01 02 03 04 .. .. => 6E 10 00 2A 00 02 69 5F");
		// The device's port must be among the ports DriverUtil lists.
		assertTrue(Arrays.asList(DriverUtil.getComProts()).contains(dev.path));
		TemplateController.getInstance().templateChange(workbook(tmp.resolve("t.xls"), REGS,
				List.<String[]>of(reg("Set", 10, "p1", "U16")), List.<String[]>of(cols("Fan", "0", "01 05 00 01 FF 00 00 00", "0"))).toString());
		DataNode sheet = TemplateController.getInstance().getRegisters().get(0);
		Values v = new Values();
		C.addModbusListener(v);
		ComModbusProtocol p = protocol();
		connect(p, () -> comDriver(dev, p));
		C.startReadRegister();
		C.startCycleSend();

		C.refreshButtonData(TemplateController.getInstance().getFunctionButtonSheet().get(0).getSub(), 0);
		// The button frame in the template is for slave 01, but the device must receive it as
		// slave 6E with different last two bytes.
		assertTrue(dev.waitReceived("6E 05 00 01 FF 00 D4 A5", 3000));
		C.refreshInputDebugData("6E 03 00 05 00 01 9D 54");
		assertTrue(dev.waitReceived("6E 03 00 05 00 01 9D 54", 3000));

		C.setStayInBoot(true);
		assertTrue(dev.waitReceived("6E 06 00 F0 55 AA 3F 89", 3000));
		C.setStayInBoot(false);

		ModbusModel erase = new ModbusModel();
		erase.setType(5);
		erase.setLoadingSection(-1);
		erase.setAddr(1);
		erase.setData(new byte[] { 1, 2, 3, 4 });
		// syncWriteData waits for the exchange, and the returned model's raw reply must equal the
		// device's reply to the 0x10 write.
		assertEquals("6E 10 00 2A 00 02 69 5F", hex(C.syncWriteData(erase).getSrcRetData()));

		ConfigurationController.getInstance().getConfiguration().setExportPath(tmp.toString());
		ConfigurationController.getInstance().getConfiguration().setExportTimes(20);
		// Both stop variants are checked in turn; deleting the CSV after each pass makes the
		// second pass find a fresh file.
		for (boolean byNode : new boolean[] { true, false }) {
			ExportServiceController.getInstance().setExport(true);
			C.startExport(sheet);
			assertEquals("12", v.value("v1", 3000));
			// fewer than the 50 rows that make a write: either stop writes what waits
			Thread.sleep(200);
			if (byNode) {
				C.stopExport(sheet);
			} else {
				C.stopExport();
			}
			Path csv;
			try (var files = Files.list(tmp)) {
				csv = files.filter(f -> f.toString().endsWith("_sheet0_1.csv")).findFirst().orElseThrow();
			}
			List<String> lines = Files.readAllLines(csv);
			assertEquals("time,Device Addr,v1,v2", lines.get(0));
			// The last line must end with the device address column sheet0 and the values 12 and
			// 34.
			assertTrue(lines.get(lines.size() - 1).endsWith(",sheet0,12,34"), lines.get(lines.size() - 1));
			Files.delete(csv);
		}
		C.removeModbusListener(v);
	}
}
