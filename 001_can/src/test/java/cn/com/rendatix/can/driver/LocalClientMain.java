package cn.com.rendatix.can.driver;

import cn.com.rendatix.can.tcp.TCPClient;

// The local client that owns the adapter, in its own JVM (CanDriverX is static).
// Args: relay port. Prints "login <result>", then relays frames for at most 15 s.
public class LocalClientMain {
	public static void main(String[] args) {
		CanDriverX.setType(CanDriverX.NEW_TYPE);
		CanDriverX.OpenDevice(4, 0, 0);
		CanDriverX.InitCAN(4, 0, 0, new VCI_INIT_CONFIG());
		CanDriverX.StartCAN(4, 0, 0);
		CanDriverX.setServer("127.0.0.1", Integer.parseInt(args[0]));
		CanDriverX.setClient(CanDriverX.LOCAL_CLIENT, "DEV0000001", "pw");
		CanDriverX.loginNet();
		CanDriverX.setCallBack((dev, can, frame) -> null);
		System.out.println("login " + TCPClient.isLoginRet());
		VCI_CAN_OBJ[] buf = { new VCI_CAN_OBJ(), new VCI_CAN_OBJ() };
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) CanDriverX.Receive(4, 0, 0, buf, buf.length, 50);
		System.exit(0);
	}
}
