package example;

import cn.com.teltavio.core.adapter.ModbusListenerAdapter;
import cn.com.teltavio.core.driver.impl.ComDriver;
import cn.com.teltavio.core.model.ConfigModel;
import cn.com.teltavio.core.model.DataNode;
import cn.com.teltavio.core.model.DriverConfig;
import cn.com.teltavio.core.model.ModbusEvent;
import cn.com.teltavio.core.model.TemplateModel;
import cn.com.teltavio.core.service.impl.ConfigurationController;
import cn.com.teltavio.core.service.impl.ExportServiceController;
import cn.com.teltavio.core.service.impl.ModbusDeviceController;
import cn.com.teltavio.core.service.impl.TemplateController;
import cn.com.teltavio.protocol.impl.ComModbusProtocol;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The example caller (it plays the monitor program): builds a small template workbook, connects to the
 * battery device on a serial port (the device stand-in, see README.md) through ComDriver and
 * ComModbusProtocol, reads the registers cyclically and prints the decoded values, writes one parameter,
 * exports a few rows to CSV files and disconnects. Argument: the serial port (default /tmp/ttyMON).
 */
public class Monitor {

	public static void main(String[] args) throws Exception {
		String port = Path.of(args.length > 0 && !args[0].isBlank() ? args[0] : "/tmp/ttyMON").toRealPath().toString();
		// nrjavaserial lists a pseudo-terminal only when its path is named here
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
		File dir = Files.createDirectories(Path.of("target", "example")).toFile();
		File template = template(new File(dir, "template.xls"));

		TemplateController templates = TemplateController.getInstance();
		templates.loadTemplate(template.getPath());
		ModbusDeviceController controller = ModbusDeviceController.getInstance();
		controller.addModbusListener(new ModbusListenerAdapter() {
			@Override
			public void postRevice(ModbusEvent event) {
				StringBuilder sb = new StringBuilder("values:");
				for (TemplateModel t : event.getModel().getNode().getAllRow()) {
					sb.append(' ').append(t.getVarName()).append('=').append(t.getRetVal());
				}
				System.out.println(sb);
			}

			@Override
			public void deviceChange(ModbusEvent event) {
				System.out.println("device event " + event.getType());
			}
		});

		ComModbusProtocol protocol = new ComModbusProtocol();
		DriverConfig config = new DriverConfig();
		config.setPortName(port);
		config.setBaud(9600);
		config.setBits(8);
		config.setStopbit(1);
		controller.setDriverFactory(() -> new ComDriver(config, protocol));
		controller.protocolChange(protocol, false);
		controller.connect();
		controller.startReadRegister();
		controller.startCycleSend();
		Thread.sleep(2500);

		DataNode limits = templates.getTemplates().get(0).getSub().get(0);
		limits.getAllRow().get(0).setWriteData("3650");
		controller.writeDataNode(limits, 0);
		System.out.println("wrote limit=3650");

		ConfigModel cfg = ConfigurationController.getInstance().getConfiguration();
		cfg.setExportPath(dir.getPath());
		cfg.setExportTimes(20);
		ExportServiceController.getInstance().setExport(true);
		controller.startExport(templates.getRegisters().get(0));
		Thread.sleep(1500);
		controller.stopExport();
		for (File f : dir.listFiles((d, n) -> n.endsWith(".csv"))) {
			System.out.println("exported " + f + ": " + Files.readAllLines(f.toPath()).size() + " lines");
		}

		controller.disConnect();
		System.exit(0);
	}

	/** Sheet 0 registers (one group: voltage, current, soc), sheet 1 parameters (limit). */
	static File template(File file) throws Exception {
		String[][][] sheets = {
				{ { "Live", "1", "1", "", "", "0", "voltage", "", "U16", "", "", "", "1", "1", "RO" },
						{ "", "2", "1", "", "", "0", "current", "", "S16", "", "", "", "1", "1", "RO" },
						{ "", "3", "1", "", "", "0", "soc", "", "U16", "", "", "", "1", "1", "RO" } },
				{ { "Limits", "10", "1", "", "", "0", "limit", "", "U16", "", "", "", "1", "1", "RW" } } };
		WritableWorkbook book = Workbook.createWorkbook(file);
		for (int s = 0; s < sheets.length; s++) {
			WritableSheet sheet = book.createSheet(s == 0 ? "registers" : "parameters", s);
			for (int c = 0; c < 15; c++) {
				sheet.addCell(new Label(c, 1, "col" + c));
			}
			for (int r = 0; r < sheets[s].length; r++) {
				for (int c = 0; c < sheets[s][r].length; c++) {
					sheet.addCell(new Label(c, r + 2, sheets[s][r][c]));
				}
			}
			// rows of one group: the group cells are merged
			if (sheets[s].length > 1) {
				sheet.mergeCells(0, 2, 0, sheets[s].length + 1);
			}
		}
		book.write();
		book.close();
		return file;
	}
}
