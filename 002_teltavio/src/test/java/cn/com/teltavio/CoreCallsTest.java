/*
 * Tests single core calls against shared singletons (ConfigurationController, TemplateController,
 * MyThreadPool and TestSupport.C), so each test sets the configuration it relies on, such as the
 * export path, before acting. The calls covered are the controller's 101 and 102 errors, property
 * and file MD5 signing, DES, model equality and ordering, CRC16, the worker pool, template
 * loading, the Excel writers and both export services. The static helpers build events for the
 * export services and poll the .xls files they write until the expected rows appear.
 */
package cn.com.teltavio;

import static cn.com.teltavio.TestSupport.reg;
import static org.junit.jupiter.api.Assertions.*;

import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.ConfigModel;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ModbusEvent;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.model.UserInfo;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.ExportServiceImpl;
import cn.com.teltavio.core.service.impl.ExportServiceImplOld;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.CRCUtil;
import cn.com.teltavio.core.util.DesUtil;
import cn.com.teltavio.core.util.ExcelUtils;
import cn.com.teltavio.core.util.ExcelUtils2;
import cn.com.teltavio.core.util.MyQueue;
import cn.com.teltavio.core.util.MyThread;
import cn.com.teltavio.core.util.MyThreadPool;
import cn.com.teltavio.core.util.Property;
import cn.com.teltavio.core.util.SecurityUtils;
import cn.com.teltavio.core.util.SerializationUtils;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Core calls and the mistakes the controller checks for (codes 101, 102). */
class CoreCallsTest {

	/**
	 * JUnit gives each test method a fresh directory and deletes it afterwards; export paths and
	 * workbooks all point here.
	 */
	@TempDir
	Path tmp;

	@Test
	void writeWhileNotConnectedAndExportAfterReflash() {
		ModbusModel m = new ModbusModel();
		m.setAddr(1);
		// No connection is opened in this test, so writeData must fail with code 101.
		assertEquals(101, assertThrows(ModbusMointorException.class, () -> TestSupport.C.writeData(m)).getCode());
		ConfigurationController.getInstance().getConfiguration().setExportPath(tmp.toString());
		// After reflash the cycle time must read 1, and startExport(null) must still fail with 102
		// even though the export path is a real folder.
		ConfigurationController.getInstance().reflash();
		assertEquals(1, ConfigurationController.getInstance().getConfiguration().getCycleTime());
		assertEquals(102, assertThrows(ModbusMointorException.class, () -> TestSupport.C.startExport(null)).getCode());
	}

	@Test
	void parameterFileMD5AndProperties() throws Exception {
		String f = tmp.resolve("p.properties").toString();
		Properties p = new Properties();
		p.setProperty("volt", "3600");
		// The digest is stored under the key named by the second argument, and checkPropertiesMD5
		// must accept it after a save and read; changing volt from 3600 to 3700 afterwards must
		// make the check fail.
		p.setProperty("MD5", SecurityUtils.propertiesToMD5(p, "MD5"));
		assertTrue(Property.getInstance().saveFile(p, f, null));
		Properties read = Property.getInstance().readFile(f);
		assertTrue(SecurityUtils.checkPropertiesMD5(read, "MD5"));
		read.setProperty("volt", "3700");
		assertFalse(SecurityUtils.checkPropertiesMD5(read, "MD5"));

		File body = tmp.resolve("body.txt").toFile();
		Files.writeString(body.toPath(), "a=1\nb=2\n");
		File signed = tmp.resolve("signed.txt").toFile();
		// A signed file is the body's digest on its first line, followed by the same body text,
		// and checkFileMD5 must accept it.
		Files.writeString(signed.toPath(), SecurityUtils.fileToMD5(new FileReader(body)) + "\na=1\nb=2\n");
		assertTrue(SecurityUtils.checkFileMD5(signed));
		Files.writeString(body.toPath(), "abc");
		// The expected value is the uppercase hex of the MD5 digest of the three bytes "abc".
		assertEquals("900150983CD24FB0D6963F7D28E17F72", SecurityUtils.fileToMD5(body));
	}

	@Test
	void desRoundTrip() {
		// The key is 8 characters, matching the 8-byte key DES takes.
		String secret = DesUtil.encrypt("0,31,user", "k3y-8byt");
		assertNotEquals("0,31,user", secret);
		assertEquals("0,31,user", DesUtil.decrypt(secret, "k3y-8byt"));
	}

	@Test
	void modelsHashLikeTheirEqualsSortBySubIndexAndPrintAUserWithoutPages() {
		DataNode a = new DataNode(), b = new DataNode();
		a.setName("g");
		b.setName("g");
		// The two nodes differ only in identity, so a set that keeps one of them shows that
		// hashCode agrees with equals.
		assertEquals(1, new HashSet<>(List.of(a, b)).size());
		UserInfo u = new UserInfo(), v = new UserInfo();
		u.setUserName("admin");
		v.setUserName("admin");
		assertEquals(1, new HashSet<>(List.of(u, v)).size());
		// A fresh user with only the name set prints as two zeros, the name, null and then two
		// empty fields.
		assertEquals("0,0,admin,null,,", u.toString());

		List<TemplateModel> rows = new ArrayList<>();
		for (String s : new String[] { "2", "1", "3" }) {
			rows.add(new TemplateModel());
			rows.get(rows.size() - 1).setSubIndex(s);
		}
		// The rows are added as 2, 1, 3, and the sort must order them by subIndex.
		Collections.sort(rows);
		assertEquals(List.of("1", "2", "3"), rows.stream().map(TemplateModel::getSubIndex).toList());
	}

	@Test
	void modbusCrc16AndDeepCopy() {
		assertEquals(0x0A84, CRCUtil.getCrc16(new byte[] { 1, 3, 0, 0, 0, 1 }, 6)); // 01 03 00 00 00 01 84 0A
		assertEquals(List.of("a", "b"), SerializationUtils.deepCopyObject2(new ArrayList<>(List.of("a", "b"))));
	}

	@Test
	void idleWorkerRunsASetTaskAndAnInterruptedGetReturnsNull() throws Exception {
		// The interrupt flag is set before get, so the queue's wait ends at once and get returns
		// null; the flag must still be set afterwards, and Thread.interrupted clears it for later
		// tests.
		Thread.currentThread().interrupt();
		assertNull(new MyQueue<String>().get());
		assertTrue(Thread.interrupted());

		CountDownLatch ran = new CountDownLatch(1);
		Runnable task = () -> {
			ran.countDown();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		};
		// Takes the first worker with no task; get() throws if every worker is busy.
		MyThread idle = Arrays.stream(MyThreadPool.getInstance().getPool()).filter(t -> t.getTask() == null).findFirst().get();
		idle.setTask(task);
		try {
			assertTrue(ran.await(2, TimeUnit.SECONDS));
		} finally {
			// The task is removed in finally so the shared pool does not keep it for later tests,
			// even when the await times out.
			MyThreadPool.getInstance().removeTask(task);
		}
	}

	@Test
	void unreadableWorkbookKeepsTheLoadedTemplate() throws Exception {
		DataNode sheet = TestSupport.load(tmp.resolve("t.xls"), List.<String[]>of(TestSupport.reg("Live", 1, "v1", "U16")), null, null);
		Files.writeString(tmp.resolve("t.txt"), "no workbook");
		// A missing file and a text file that is not a workbook must both leave the loaded
		// registers untouched: the same node instance stays first after both loadTemplate
		// overloads.
		for (String f : new String[] { "missing.xls", "t.txt" }) {
			TemplateController.getInstance().loadTemplate(tmp.resolve(f).toString());
			TemplateController.getInstance().loadTemplate(tmp.resolve(f).toString(), 2);
			assertSame(sheet, TemplateController.getInstance().getRegisters().get(0));
		}
	}

	@Test
	void reloadingElevenSheetsKeepsOneOfEach() throws Exception {
		// Loading the same eleven empty sheets twice must leave one entry in each list, so a
		// reload replaces these entries instead of adding to them.
		for (int i = 0; i < 2; i++) {
			TestSupport.load(tmp.resolve("t.xls"), Collections.nCopies(11, List.<String[]>of()));
		}
		assertEquals(1, TemplateController.getInstance().getOtherParamConfig().size());
		assertEquals(1, TemplateController.getInstance().getOtherRegisters().size());
	}

	@Test
	void workbookWritesKeepSheetsAndRows() throws Exception {
		Path in = TestSupport.workbook(tmp.resolve("in.xls"), List.of(List.<String[]>of()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream is = Files.newInputStream(in)) {
			ExcelUtils.writeHeader(is, out, "new", new String[] { "h" });
		}
		// The header sheet goes in front of the workbook's existing sheet0.
		assertArrayEquals(new String[] { "new", "sheet0" }, Workbook.getWorkbook(new ByteArrayInputStream(out.toByteArray())).getSheetNames());
		// writeData returns 1 for the one row it writes to the new sheet "data".
		assertEquals(1, ExcelUtils.writeData(in.toString(), "data", List.<String[]>of(new String[] { "x", "1" })));
		assertEquals(List.of("x,1"), rows(in, "data", 0));

		// ExcelUtils2: rows again to the same file, the sheet found there, a header started in another file meanwhile
		Path a = tmp.resolve("a.xls"), b = tmp.resolve("b.xls");
		ExcelUtils2.writeHeader(a.toString(), "s", new String[] { "h" });
		// ExcelUtils2.writeData returns the sheet's row count: 1 after the header, then 2, then 3;
		// hasSheetByName gives 0, the sheet's index.
		assertEquals(2, ExcelUtils2.writeData(a.toString(), "s", List.<String[]>of(new String[] { "1" })));
		assertEquals(0, ExcelUtils2.hasSheetByName(a.toString(), "s"));
		assertEquals(3, ExcelUtils2.writeData(a.toString(), "s", List.<String[]>of(new String[] { "2" })));
		ExcelUtils2.writeHeader(b.toString(), "t", new String[] { "g" });
		assertEquals(0, ExcelUtils2.hasSheetByName(b.toString(), "t"));
		assertEquals(0, ExcelUtils2.hasSheetByName(a.toString(), "s"));
		// Starting a header in b does not disturb a: the next row there still makes 4 rows, h, 1,
		// 2, 3.
		assertEquals(4, ExcelUtils2.writeData(a.toString(), "s", List.<String[]>of(new String[] { "3" })));
		assertEquals(List.of("h", "1", "2", "3"), rows(a, "s", 0));
		assertEquals(List.of("g"), rows(b, "t", 0));
		// a template row of 14 cells: no read type, no CAN channel
		Path t = TestSupport.workbook(tmp.resolve("t.xls"), List.of(List.<String[]>of(Arrays.copyOf(reg("G", 1, "v", "U16"), 14))));
		// Arrays.copyOf cuts the row to 14 cells, and readFromFile must still read the variable
		// name from it.
		assertEquals("v", ExcelUtils2.readFromFile(t.toString()).get(0).getAllRow().get(0).getVarName());
	}

	@Test
	void otherExportServicesWriteEachNodesRows() throws Exception {
		ConfigModel cfg = ConfigurationController.getInstance().getConfiguration();
		cfg.setExportPath(tmp.toString());
		// With exportTimes 1, rows are held in the service's cache until a write or a node removal
		// flushes them.
		cfg.setExportTimes(1);
		List<DataNode> p = ExcelUtils.readFromFile(TestSupport.workbook(tmp.resolve("t.xls"), List.of(List.<String[]>of(reg("X", 1, "x", "U16")),
				List.<String[]>of(reg("A", 2, "a", "U16")), List.<String[]>of(reg("B", 3, "b", "U16")))).toString());
		ExportServiceImpl s = new ExportServiceImpl();
		p.forEach(s::addExportNode);
		// rows of two nodes wait over a disconnect; after the reconnect each goes to its own sheet, past the node that never reads
		s.deviceChange(event(103, null, null));
		s.postRevice(event(1, p.get(1), "1"));
		s.postRevice(event(1, p.get(2), "2"));
		s.deviceChange(event(102, null, null));
		// Sheets in the export file are named by node order, so sheet2 holds B; from column 1 on
		// it reads header b, then value 2.
		assertTrue(waitFor(() -> rows(tmp, "sheet2", 1).size() == 2));
		assertEquals(List.of("b", "2"), rows(tmp, "sheet2", 1));
		// a row still waiting (not more than exportTimes) is written when the nodes are removed
		s.postRevice(event(1, p.get(1), "3"));
		// The test waits until the row is cached, so it is the node removal below that writes it.
		assertTrue(waitFor(() -> !s.getExportDataModel().getCache().get("sheet1").isEmpty()));
		for (int i = 2; i >= 0; i--) {
			s.removeExportNode(p.get(i));
		}
		// Sheet1 ends with header a, the value 1 written after the reconnect and the value 3
		// flushed on removal.
		assertEquals(List.of("a", "1", "3"), rows(tmp, "sheet1", 1));

		Path old = Files.createDirectory(tmp.resolve("old"));
		cfg.setExportPath(old.toString());
		// The old service is given its own folder, so rows() finds its export file and not the one
		// written above; this service names its sheet after the node, "A".
		cfg.setExportTimes(0);
		ExportServiceImplOld o = new ExportServiceImplOld();
		o.addExportNode(p.get(1));
		o.postRevice(event(1, p.get(1), "4"));
		assertTrue(waitFor(() -> rows(old, "A", 1).size() == 2));
		assertEquals(List.of("a", "4"), rows(old, "A", 1));
		o.removeExportNode(p.get(1));
	}

	/** An event of the type; for a sheet node, a read of its first group whose first row got the value. */
	static ModbusEvent event(int type, DataNode sheet, String value) {
		ModbusEvent e = new ModbusEvent();
		e.setType(type);
		if (sheet != null) {
			// The value goes into the first row of the sheet's first group, and the model points
			// at that group as a read of it would.
			DataNode group = sheet.getSub().get(0);
			group.getAllRow().get(0).setRetVal(value);
			ModbusModel m = new ModbusModel();
			m.setNode(group);
			m.setSrcRetData(new byte[1]);
			e.setModel(m);
		}
		return e;
	}

	static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// Checks the condition every 20 ms for up to 3000 ms and returns true as soon as it holds;
		// a condition that already holds returns at once, and false means it never held in time.
		for (long end = System.currentTimeMillis() + 3000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
		return true;
	}

	/** The rows of an .xls sheet (of the export file if f is a folder), cells from column from on joined by ","; none while unreadable. */
	static List<String> rows(Path f, String sheet, int from) {
		List<String> rows = new ArrayList<>();
		try {
			if (Files.isDirectory(f)) {
				try (var files = Files.list(f)) {
					// A folder is resolved to its first file whose name starts with "ExpotFile";
					// if there is none, orElseThrow lands in the catch and the list stays empty.
					f = files.filter(x -> x.getFileName().toString().startsWith("ExpotFile")).findFirst().orElseThrow();
				}
			}
			Workbook w = Workbook.getWorkbook(f.toFile());
			Sheet s = w.getSheet(sheet);
			// An absent sheet gives null, which yields an empty list.
			for (int r = 0; s != null && r < s.getRows(); r++) {
				Cell[] c = s.getRow(r);
				// Math.min keeps a row shorter than from from failing; that row becomes an empty
				// string.
				rows.add(Arrays.stream(c, Math.min(from, c.length), c.length).map(Cell::getContents).collect(Collectors.joining(",")));
			}
			w.close();
		} catch (Exception e) {
			// not written yet
		}
		// On any failure, this holds the rows gathered so far, usually none.
		return rows;
	}
}
