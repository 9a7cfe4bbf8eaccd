package peak.can.basic;

/**
 * Stand-in for PEAK's PCAN-Basic Java API: the channels of PEAK USB adapters (TPCANHandle). The
 * callers pick a channel by its value, the configured device type (0x51 for the first).
 */
public enum TPCANHandle {
	PCAN_USBBUS1(0x51),
	PCAN_USBBUS2(0x52),
	PCAN_USBBUS3(0x53),
	PCAN_USBBUS4(0x54),
	PCAN_USBBUS5(0x55),
	PCAN_USBBUS6(0x56),
	PCAN_USBBUS7(0x57),
	PCAN_USBBUS8(0x58);

	private final int value;

	TPCANHandle(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
