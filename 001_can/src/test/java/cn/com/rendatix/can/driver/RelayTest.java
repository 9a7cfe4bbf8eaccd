/*
 * Starts LocalClientMain in a child JVM, which opens the adapter and logs in to a RelayServer on a
 * free port. This JVM then acts as the remote client: it queries the device list, connects to
 * DEV0000001, transmits a frame and waits for the same frame to come back through the relay. A
 * second test checks that setServer returns 0 when the connection is refused.
 */
package cn.com.rendatix.can.driver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import cn.com.rendatix.can.tcp.TCPClient;
import stubs.relay.RelayServer;

// A remote client (this JVM) reaches the adapter of a local client (a child JVM)
// through the relay stand-in; the loopback adapter sends the frame back.
public class RelayTest {

	@Test
	public void remoteFrameReachesTheLocalAdapterAndComesBack() throws Exception {
		RelayServer relay = new RelayServer(0);
		// The child uses this JVM's own java binary and classpath, and its stderr is merged so one
		// reader sees all of its output.
		Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), LocalClientMain.class.getName(), "" + relay.getPort())
				.redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
			String line;
			while ((line = out.readLine()) != null && !line.startsWith("login ")) System.out.println(line);
			assertEquals("login true", line);
			// Keeps draining the child's output so the child does not block on a full pipe.
			new Thread(() -> out.lines().forEach(System.out::println)).start();

			assertEquals(1, CanDriverX.setServer("127.0.0.1", relay.getPort()));
			assertEquals(1, CanDriverX.setClient(CanDriverX.REMOTE_CLIENT, "REMOTE0001", ""));
			assertEquals(1, CanDriverX.queryDevice());
			assertEquals(List.of("DEV0000001,0"), CanDriverX.getClients());
			assertEquals(1, CanDriverX.connectNetDevice("DEV0000001", "pw"));
			assertTrue(TCPClient.isConnectDeviceRet());

			VCI_CAN_OBJ sent = CanDriverXLocalTest.frame(0x18FF50E5, 0x23, 0x23, 7);
			assertEquals(1, CanDriverX.Transmit(4, 0, 0, new VCI_CAN_OBJ[] { sent }, 1));
			VCI_CAN_OBJ back = new VCI_CAN_OBJ();
			long end = System.currentTimeMillis() + 5000;
			int n = 0;
			while (n == 0 && System.currentTimeMillis() < end) n = CanDriverX.Receive2(4, 0, 0, back, 50);
			assertEquals(1, n);
			assertEquals(sent.ID, back.ID);
			assertEquals(3, back.DataLen);
			assertArrayEquals(sent.Data, back.Data);
			assertEquals(1, CanDriverX.disconnectNetDevice());
			assertEquals(1, CanDriverX.CloseDevice(4, 0));
		} finally {
			// Runs on failure too, so a failed assertion still stops the child and the relay.
			child.destroy();
			relay.stop();
		}
	}

	@Test
	public void setServerToAClosedPortReturnsZero() throws Exception {
		// Binding to port 0 and then closing leaves a port nothing listens on, so setServer cannot
		// connect.
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		s.close();
		assertEquals(0, CanDriverX.setServer("127.0.0.1", s.getLocalPort()));
	}
}
