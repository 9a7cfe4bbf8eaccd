package cn.com.teltavio;

import cn.com.teltavio.core.adapter.ModbusListenerAdapter;
import cn.com.teltavio.core.driver.DriverFactory;
import cn.com.teltavio.core.driver.impl.ComDriver;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusEvent;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.ModbusDeviceController;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.protocol.Protocol;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import stubs.device.Device;
import stubs.device.Rules;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support: the tests play the monitor (the caller). {@link #serialDevice(String)} starts socat (a
 * pseudo-terminal pair) and the {@code stubs.device.Device} stand-in on its free end in a thread; the returned
 * {@link Dev} has {@code path}, the monitor-side pty (set as the only entry of {@code gnu.io.rxtx.SerialPorts},
 * which nrjavaserial re-reads on every port scan). {@link #tcpDevice(String)} serves the same stand-in on 127.0.0.1
 * ({@code Dev.port}, a free port). Both take the rules text (the {@code stubs.device.Rules} format); {@code Dev.received()/sent()} give
 * the hex ("01 03 ...") of all bytes the device got/answered, {@code Dev.waitReceived(hex, ms)} waits (bounded)
 * until the received bytes contain it, {@code close()} stops it. {@link #workbook(Path, List, List, List)} writes a
 * template .xls with jxl (sheet 0 registers, 1 parameters, 2 faults (empty), 3 buttons; title row 0, header row 1,
 * data from row 2; runs of rows with the same first column (group name) are merged into one group); rows are column arrays of ExcelUtils.parseRow order, built with {@link #cols(String...)} or
 * {@link #reg(String, int, String, String)}; {@link #load(Path, List, List, List)} also loads it into
 * TemplateController. {@link #connect(Protocol, DriverFactory)} does setDriverFactory, protocolChange(p, false),
 * connect(); {@link #comDriver(Dev, Protocol)} builds a ComDriver (9600 8N1) for a serial Dev;
 * {@link #reset()} (for @AfterEach) disconnects and stops reading, export, heartbeat, timing and stay-in-boot.
 * {@link Values} is a listener that keeps the decoded row values by variable name (from postRevice, type 1) and the
 * device events (102/103/104...), with bounded waits {@code value(var, ms)} and {@code event(type, ms)}.
 */
public class TestSupport {

	public static final ModbusDeviceController C = ModbusDeviceController.getInstance();

	/** A device stand-in: serial ({@code path}) or TCP ({@code port}). */
	public static class Dev implements Closeable {
		public String path;
		public int port;
		final ByteArrayOutputStream rx = new ByteArrayOutputStream(), tx = new ByteArrayOutputStream();
		final List<Closeable> closing = new ArrayList<>();
		Process socat;

		public String received() {
			synchronized (rx) {
				return hex(rx.toByteArray());
			}
		}

		public String sent() {
			synchronized (tx) {
				return hex(tx.toByteArray());
			}
		}

		public boolean waitReceived(String hex, long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			while (!received().contains(hex.toUpperCase())) {
				if (System.currentTimeMillis() > end) {
					return false;
				}
				Thread.sleep(20);
			}
			return true;
		}

		void serve(Device device, InputStream is, OutputStream os) {
			Thread t = new Thread(() -> {
				try {
					device.serve(new FilterInputStream(is) {
						@Override
						public int read(byte[] b, int off, int len) throws IOException {
							int n = super.read(b, off, len);
							synchronized (rx) {
								if (n > 0) rx.write(b, off, n);
							}
							return n;
						}
					}, new FilterOutputStream(os) {
						@Override
						public void write(int b) throws IOException {
							synchronized (tx) {
								tx.write(b);
							}
							os.write(b);
						}

						@Override
						public void write(byte[] b, int off, int len) throws IOException {
							synchronized (tx) {
								tx.write(b, off, len);
							}
							os.write(b, off, len);
						}
					});
				} catch (Exception e) {
					// closed
				}
			}, "device stand-in");
			t.setDaemon(true);
			t.start();
		}

		@Override
		public void close() {
			for (Closeable c : closing) {
				try {
					c.close();
				} catch (IOException e) {
					// already closed
				}
			}
			if (socat != null) {
				socat.destroy();
			}
		}
	}

	static Rules rules(String text) throws IOException {
		Path f = Files.createTempFile("rules", ".txt");
		Files.writeString(f, text);
		Rules r = Rules.load(f.toString());
		Files.delete(f);
		return r;
	}

	/** socat pty pair; the stand-in answers on one end, {@code Dev.path} is the other (monitor) end. */
	public static Dev serialDevice(String rulesText) throws Exception {
		Dev d = new Dev();
		Path dir = Files.createTempDirectory("pty");
		Path mon = dir.resolve("mon"), dev = dir.resolve("dev");
		d.socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + mon, "pty,raw,echo=0,link=" + dev)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		long end = System.currentTimeMillis() + 5000;
		while (!(Files.exists(mon) && Files.exists(dev))) {
			if (System.currentTimeMillis() > end) {
				d.close();
				throw new IOException("socat made no pty pair");
			}
			Thread.sleep(10);
		}
		d.path = mon.toRealPath().toString();
		String devPath = dev.toRealPath().toString();
		// only this one: a listed path twice (pty numbers are reused) makes nrjavaserial's port scan loop forever
		System.setProperty("gnu.io.rxtx.SerialPorts", d.path);
		FileInputStream is = new FileInputStream(devPath);
		FileOutputStream os = new FileOutputStream(devPath);
		d.closing.add(is);
		d.closing.add(os);
		d.serve(new Device(rules(rulesText)), is, os);
		return d;
	}

	/** The stand-in on 127.0.0.1, a free port ({@code Dev.port}), one connection after another. */
	public static Dev tcpDevice(String rulesText) throws Exception {
		Dev d = new Dev();
		Device device = new Device(rules(rulesText));
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		d.port = server.getLocalPort();
		d.closing.add(server);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					d.closing.add(s);
					d.serve(device, s.getInputStream(), s.getOutputStream());
				}
			} catch (IOException e) {
				// closed
			}
		}, "tcp device stand-in");
		t.setDaemon(true);
		t.start();
		return d;
	}

	/** ComDriver for a serial stand-in, 9600 8N1. */
	public static ComDriver comDriver(Dev dev, Protocol protocol) {
		DriverConfig config = new DriverConfig();
		config.setPortName(dev.path);
		config.setBaud(9600);
		config.setBits(8);
		config.setStopbit(1);
		config.setCheck(0);
		return new ComDriver(config, protocol);
	}

	/** setDriverFactory, protocolChange(protocol, false), connect(). */
	public static ModbusDeviceController connect(Protocol protocol, DriverFactory factory) throws Exception {
		C.setDriverFactory(factory);
		C.protocolChange(protocol, false);
		C.connect();
		return C;
	}

	public static void reset() {
		C.setStayInBoot(false);
		C.setBreathing(false);
		C.setTiming(false);
		try {
			C.stopExport();
		} catch (Exception e) {
			// nothing exported
		}
		try {
			C.disConnect();
		} catch (Exception e) {
			// not connected
		}
		C.stopCycleSend();
	}

	/**
	 * A template row in ExcelUtils.parseRow column order: infoName, addr, index, infoArray, fault, subIndex,
	 * varName, initVal, type, range, infoRemark, displayType, sendType, cycle, readType, canChannel, skewing,
	 * device; missing columns are blank.
	 */
	public static String[] cols(String... c) {
		return Arrays.copyOf(c, 18);
	}

	/** A readable and writable register row of group {@code group} (index 1, sendType 1, cycle 1). */
	public static String[] reg(String group, int addr, String var, String type) {
		return cols(group, "" + addr, "1", "", "", "0", var, "", type, "", "", "", "1", "1", "RW");
	}

	/** Writes the workbook; params or buttons may be null (then that sheet and the later ones are left out). */
	public static Path workbook(Path file, List<String[]> registers, List<String[]> params, List<String[]> buttons)
			throws Exception {
		List<List<String[]>> sheets = new ArrayList<>(List.of(registers));
		if (params != null) {
			sheets.add(params);
			if (buttons != null) {
				sheets.addAll(List.of(List.of(), buttons));
			}
		}
		return workbook(file, sheets);
	}

	/** Writes the workbook, one sheet a list of rows (sheet roles by position, see TemplateController). */
	public static Path workbook(Path file, List<List<String[]>> sheets) throws Exception {
		WritableWorkbook book = Workbook.createWorkbook(file.toFile());
		for (int s = 0; s < sheets.size(); s++) {
			WritableSheet sheet = book.createSheet("sheet" + s, s);
			sheet.addCell(new Label(0, 0, "sheet" + s));
			for (int c = 0; c < 18; c++) {
				sheet.addCell(new Label(c, 1, "col" + c));
			}
			List<String[]> rows = sheets.get(s);
			for (int r = 0, first = 0; r < rows.size(); r++) {
				for (int c = 0; c < rows.get(r).length; c++) {
					sheet.addCell(new Label(c, r + 2, rows.get(r)[c] == null ? "" : rows.get(r)[c]));
				}
				// a group is the rows whose first cells are merged: merge runs of the same group name
				if (r + 1 == rows.size() || !Objects.equals(rows.get(r + 1)[0], rows.get(first)[0])) {
					if (r > first) {
						sheet.mergeCells(0, first + 2, 0, r + 2);
					}
					first = r + 1;
				}
			}
		}
		book.write();
		book.close();
		return file;
	}

	/** workbook(file, sheets) then TemplateController.loadTemplate; returns the register sheet node. */
	public static DataNode load(Path file, List<List<String[]>> sheets) throws Exception {
		TemplateController.getInstance().loadTemplate(workbook(file, sheets).toString());
		return TemplateController.getInstance().getRegisters().get(0);
	}

	/** workbook(...) then TemplateController.loadTemplate; returns the register sheet node. */
	public static DataNode load(Path file, List<String[]> registers, List<String[]> params, List<String[]> buttons)
			throws Exception {
		TemplateController.getInstance().loadTemplate(workbook(file, registers, params, buttons).toString());
		return TemplateController.getInstance().getRegisters().get(0);
	}

	/** Listener keeping decoded values by varName and the device events; add with C.addModbusListener. */
	public static class Values extends ModbusListenerAdapter {
		public final Map<String, String> values = new ConcurrentHashMap<>();
		public final List<Integer> events = new CopyOnWriteArrayList<>();

		@Override
		public synchronized void postRevice(ModbusEvent event) {
			DataNode node = event.getModel() == null ? null : event.getModel().getNode();
			List<TemplateModel> rows = node == null ? TemplateController.getInstance().getAllrows() : node.getAllRow();
			for (TemplateModel t : rows) {
				if (t != null && t.getVarName() != null && t.getRetVal() != null && !t.getRetVal().isEmpty()) {
					values.put(t.getVarName(), t.getRetVal());
				}
			}
			notifyAll();
		}

		@Override
		public synchronized void deviceChange(ModbusEvent event) {
			events.add(event.getType());
			notifyAll();
		}

		@Override
		public synchronized void onChange(ModbusEvent event) {
			events.add(event.getType());
			notifyAll();
		}

		/** Waits up to ms for a decoded value of var (that is not in {@code not}); null if none came. */
		public synchronized String value(String var, long ms, String... not) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			while (values.get(var) == null || Arrays.asList(not).contains(values.get(var))) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				wait(left);
			}
			return values.get(var);
		}

		public synchronized boolean event(int type, long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			while (!events.contains(type)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				wait(left);
			}
			return true;
		}
	}

	public static String hex(byte[] b) {
		return Rules.hex(b, b.length);
	}
}
