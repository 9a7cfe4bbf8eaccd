package cn.com.teltavio;

import static org.junit.jupiter.api.Assertions.*;

import cn.com.teltavio.core.exception.ModbusMointorException;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.ModbusModel;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.model.UserInfo;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.core.util.CRCUtil;
import cn.com.teltavio.core.util.DesUtil;
import cn.com.teltavio.core.util.MyQueue;
import cn.com.teltavio.core.util.MyThread;
import cn.com.teltavio.core.util.MyThreadPool;
import cn.com.teltavio.core.util.Property;
import cn.com.teltavio.core.util.SecurityUtils;
import cn.com.teltavio.core.util.SerializationUtils;

import java.io.File;
import java.io.FileReader;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 11-13 and the mistakes the controller checks for (codes 101, 102). */
class CoreCallsTest {

	@TempDir
	Path tmp;

	@Test
	void writeWhileNotConnectedAndExportAfterReflash() {
		ModbusModel m = new ModbusModel();
		m.setAddr(1);
		assertEquals(101, assertThrows(ModbusMointorException.class, () -> TestSupport.C.writeData(m)).getCode());
		ConfigurationController.getInstance().getConfiguration().setExportPath(tmp.toString());
		ConfigurationController.getInstance().reflash();
		assertEquals(1, ConfigurationController.getInstance().getConfiguration().getCycleTime());
		assertEquals(102, assertThrows(ModbusMointorException.class, () -> TestSupport.C.startExport(null)).getCode());
	}

	@Test
	void parameterFileMD5AndProperties() throws Exception {
		String f = tmp.resolve("p.properties").toString();
		Properties p = new Properties();
		p.setProperty("volt", "3600");
		p.setProperty("MD5", SecurityUtils.propertiesToMD5(p, "MD5"));
		assertTrue(Property.getInstance().saveFile(p, f, null));
		Properties read = Property.getInstance().readFile(f);
		assertTrue(SecurityUtils.checkPropertiesMD5(read, "MD5"));
		read.setProperty("volt", "3700");
		assertFalse(SecurityUtils.checkPropertiesMD5(read, "MD5"));

		File body = tmp.resolve("body.txt").toFile();
		Files.writeString(body.toPath(), "a=1\nb=2\n");
		File signed = tmp.resolve("signed.txt").toFile();
		Files.writeString(signed.toPath(), SecurityUtils.fileToMD5(new FileReader(body)) + "\na=1\nb=2\n");
		assertTrue(SecurityUtils.checkFileMD5(signed));
		Files.writeString(body.toPath(), "abc");
		assertEquals("900150983CD24FB0D6963F7D28E17F72", SecurityUtils.fileToMD5(body));
	}

	@Test
	void desRoundTrip() {
		String secret = DesUtil.encrypt("0,31,user", "k3y-8byt");
		assertNotEquals("0,31,user", secret);
		assertEquals("0,31,user", DesUtil.decrypt(secret, "k3y-8byt"));
	}

	@Test
	void modelsHashLikeTheirEqualsSortBySubIndexAndPrintAUserWithoutPages() {
		DataNode a = new DataNode(), b = new DataNode();
		a.setName("g");
		b.setName("g");
		assertEquals(1, new HashSet<>(List.of(a, b)).size());
		UserInfo u = new UserInfo(), v = new UserInfo();
		u.setUserName("admin");
		v.setUserName("admin");
		assertEquals(1, new HashSet<>(List.of(u, v)).size());
		assertEquals("0,0,admin,null,,", u.toString());

		List<TemplateModel> rows = new ArrayList<>();
		for (String s : new String[] { "2", "1", "3" }) {
			rows.add(new TemplateModel());
			rows.get(rows.size() - 1).setSubIndex(s);
		}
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
		MyThread idle = Arrays.stream(MyThreadPool.getInstance().getPool()).filter(t -> t.getTask() == null).findFirst().get();
		idle.setTask(task);
		try {
			assertTrue(ran.await(2, TimeUnit.SECONDS));
		} finally {
			MyThreadPool.getInstance().removeTask(task);
		}
	}

	@Test
	void unreadableWorkbookKeepsTheLoadedTemplate() throws Exception {
		DataNode sheet = TestSupport.load(tmp.resolve("t.xls"), List.<String[]>of(TestSupport.reg("Live", 1, "v1", "U16")), null, null);
		Files.writeString(tmp.resolve("t.txt"), "no workbook");
		for (String f : new String[] { "missing.xls", "t.txt" }) {
			TemplateController.getInstance().loadTemplate(tmp.resolve(f).toString());
			assertSame(sheet, TemplateController.getInstance().getRegisters().get(0));
		}
	}
}
