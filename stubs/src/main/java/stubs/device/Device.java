package stubs.device;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * Stand-in for a battery device on a serial line or a TCP port: answers each request by a rules
 * file (see {@link Rules}) and prints every request and reply in hex.
 * <p>
 * {@code Device RULES tty PATH}: reads and writes the free end of a pseudo-terminal pair made by
 * {@code socat -d -d pty,raw,echo=0,link=/tmp/ttyMON pty,raw,echo=0,link=/tmp/ttyDEV}.<br>
 * {@code Device RULES tcp PORT}: serves one connection after another on 127.0.0.1:PORT.
 */
public class Device {

	private final Rules rules;

	public Device(Rules rules) {
		this.rules = rules;
	}

	public static void main(String[] args) throws Exception {
		Device device = new Device(Rules.load(args[0]));
		if (args[1].equals("tcp")) {
			try (ServerSocket server = new ServerSocket(Integer.parseInt(args[2]), 5,
					java.net.InetAddress.getLoopbackAddress())) {
				System.out.println("device listening on " + server.getLocalPort());
				while (true) {
					try (Socket s = server.accept()) {
						device.serve(s.getInputStream(), s.getOutputStream());
					} catch (Exception e) {
						System.out.println("connection closed: " + e.getMessage());
					}
				}
			}
		}
		try (InputStream in = new FileInputStream(args[2]); OutputStream out = new FileOutputStream(args[2])) {
			System.out.println("device on " + args[2]);
			device.serve(in, out);
		}
	}

	/** Answers until the stream ends. */
	public void serve(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[4096];
		int len = 0;
		while (true) {
			int n = in.read(buf, len, buf.length - len);
			if (n < 0) {
				return;
			}
			len += n;
			List<byte[]> replies = rules.answer(buf, len);
			if (replies == null) {
				if (len == buf.length) {
					len = 0;
				}
				continue;
			}
			System.out.println("request: " + Rules.hex(buf, len));
			len = 0;
			for (byte[] reply : replies) {
				System.out.println("reply:   " + Rules.hex(reply, reply.length));
				out.write(reply);
				out.flush();
			}
		}
	}
}
