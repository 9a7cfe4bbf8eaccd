package stubs.relay;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the TCP-to-CAN relay server that 001_can's TCPClient talks to. Frames:
 * 0x23 0x23, cmd, ack, 10-byte code, 2-byte big-endian length, payload, BCC (XOR of cmd..payload);
 * a 0x23 0x23 pair after the start is sent as 0xFF 0xFC. Devices log in (cmd 1: code, password),
 * a query (cmd 6) lists them (10-byte code + '0' free / '1' paired), a remote client connects to one
 * (cmd 2: name, password) and transfer frames (cmd 3) then pass both ways between the pair.
 * Logout (4) and disconnect (5) undo login and connect. Acks carry ack 1 (2 when refused).
 * Run by hand: java -cp stubs/target/classes stubs.relay.RelayServer [port]
 */
public class RelayServer {

	static class Peer {
		final Socket socket;
		String code, password;
		Peer partner;
		Peer(Socket socket) { this.socket = socket; }
		synchronized void send(byte[] frame) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				System.out.println("relay: write failed: " + e);
			}
		}
	}

	private final ServerSocket server;
	private final Map<String, Peer> devices = new LinkedHashMap<>();

	public RelayServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::accept, "relay-accept");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() { return server.getLocalPort(); }

	public void stop() throws IOException { server.close(); }

	private void accept() {
		while (!server.isClosed()) {
			try {
				Peer p = new Peer(server.accept());
				Thread t = new Thread(() -> serve(p), "relay-peer");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Peer p) {
		try (Socket s = p.socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] raw;
			while ((raw = read(in)) != null) {
				byte[] f = unescape(raw);
				if (bcc(f) != f[f.length - 1]) {
					System.out.println("relay: bad BCC, frame dropped");
					continue;
				}
				handle(p, raw, f);
			}
		} catch (IOException e) {
			// the peer went away
		}
		synchronized (this) {
			unpair(p);
			if (p.code != null && devices.get(p.code) == p) devices.remove(p.code);
		}
	}

	/** Reads one frame as sent (escaped), skipping bytes before 0x23 0x23; null at end of stream. */
	static byte[] read(DataInputStream in) throws IOException {
		int prev = -1, b;
		while ((b = in.read()) >= 0 && !(prev == 0x23 && b == 0x23)) prev = b;
		if (b < 0) return null;
		byte[] h = new byte[16];
		h[0] = h[1] = 0x23;
		in.readFully(h, 2, 14);
		int len = ((h[14] & 0xFF) << 8) | (h[15] & 0xFF);
		byte[] f = Arrays.copyOf(h, 17 + len);
		in.readFully(f, 16, len + 1);
		return f;
	}

	private synchronized void handle(Peer p, byte[] raw, byte[] f) {
		byte cmd = f[2];
		String code = new String(f, 4, 10, StandardCharsets.ISO_8859_1);
		switch (cmd) {
			case 1: { // login: date(6) serial(2) pwlen(1) password
				p.code = code;
				p.password = new String(f, 16 + 9, f[16 + 8] & 0xFF, StandardCharsets.ISO_8859_1);
				devices.put(code, p);
				p.send(frame(cmd, 1, code, new byte[0]));
				break;
			}
			case 2: { // connect: date(6) serial(2) name(10) pwlen(1) password
				String name = new String(f, 16 + 8, 10, StandardCharsets.ISO_8859_1);
				String pw = new String(f, 16 + 19, f[16 + 18] & 0xFF, StandardCharsets.ISO_8859_1);
				Peer d = devices.get(name);
				boolean ok = d != null && d != p && d.partner == null && pw.equals(d.password);
				if (ok) {
					unpair(p);
					p.partner = d;
					d.partner = p;
				}
				p.send(frame(cmd, ok ? 1 : 2, code, new byte[0]));
				break;
			}
			case 3: // transfer: passed on as it came
				if (p.partner != null) p.partner.send(raw);
				break;
			case 4: // logout
				unpair(p);
				devices.remove(p.code);
				p.send(frame(cmd, 1, code, new byte[0]));
				break;
			case 5: // disconnect
				unpair(p);
				p.send(frame(cmd, 1, code, new byte[0]));
				break;
			case 6: { // query
				byte[] list = new byte[11 * devices.size()];
				int i = 0;
				for (Peer d : devices.values()) {
					System.arraycopy(d.code.getBytes(StandardCharsets.ISO_8859_1), 0, list, i, 10);
					list[i + 10] = (byte) (d.partner == null ? '0' : '1');
					i += 11;
				}
				p.send(frame(cmd, 1, "0000000000", list));
				break;
			}
			default:
				System.out.println("relay: unknown cmd " + cmd);
		}
	}

	private static void unpair(Peer p) {
		if (p.partner != null) p.partner.partner = null;
		p.partner = null;
	}

	static byte[] frame(byte cmd, int ack, String code, byte[] data) {
		byte[] f = new byte[17 + data.length];
		f[0] = f[1] = 0x23;
		f[2] = cmd;
		f[3] = (byte) ack;
		System.arraycopy(code.getBytes(StandardCharsets.ISO_8859_1), 0, f, 4, 10);
		f[14] = (byte) (data.length >> 8);
		f[15] = (byte) data.length;
		System.arraycopy(data, 0, f, 16, data.length);
		f[f.length - 1] = bcc(f);
		for (int i = 3; i < f.length; i++) {
			if (f[i - 1] == 0x23 && f[i] == 0x23) {
				f[i - 1] = (byte) 0xFF;
				f[i] = (byte) 0xFC;
			}
		}
		return f;
	}

	static byte[] unescape(byte[] raw) {
		byte[] f = raw.clone();
		for (int i = 1; i < f.length; i++) {
			if (f[i - 1] == (byte) 0xFF && f[i] == (byte) 0xFC) {
				f[i - 1] = 0x23;
				f[i] = 0x23;
			}
		}
		return f;
	}

	static byte bcc(byte[] f) {
		byte b = 0;
		for (int i = 2; i < f.length - 1; i++) b ^= f[i];
		return b;
	}

	public static void main(String[] args) throws Exception {
		RelayServer s = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8101);
		System.out.println("relay server on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}
}
