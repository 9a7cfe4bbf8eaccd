package peak.can.basic;

/**
 * Stand-in for PEAK's PCAN-Basic Java API: the bit rates a channel can be initialized with
 * (TPCANBaudrate).
 */
public enum TPCANBaudrate {
	PCAN_BAUD_1M(1000000),
	PCAN_BAUD_800K(800000),
	PCAN_BAUD_500K(500000),
	PCAN_BAUD_250K(250000),
	PCAN_BAUD_125K(125000),
	PCAN_BAUD_100K(100000),
	PCAN_BAUD_95K(95238),
	PCAN_BAUD_83K(83333),
	PCAN_BAUD_50K(50000),
	PCAN_BAUD_47K(47619),
	PCAN_BAUD_33K(33333),
	PCAN_BAUD_20K(20000),
	PCAN_BAUD_10K(10000),
	PCAN_BAUD_5K(5000);

	/** bit/s */
	private final int rate;

	TPCANBaudrate(int rate) {
		this.rate = rate;
	}

	/**
	 * The rate set by the bus timing registers of an SJA1000 CAN controller at 8 MHz (16 MHz
	 * crystal), BTR0 in the high byte and BTR1 in the low one, as ControlCAN's Timing0 and Timing1
	 * give them (0x001C is 500K, 0x031C 125K); null when it is none of these rates (within 1 %).
	 */
	public static TPCANBaudrate valueOf(int btr0btr1) {
		int brp = (btr0btr1 >> 8 & 0x3F) + 1;
		int tseg1 = (btr0btr1 & 0x0F) + 1;
		int tseg2 = (btr0btr1 >> 4 & 0x07) + 1;
		double rate = 8000000.0 / (brp * (1 + tseg1 + tseg2));
		for (TPCANBaudrate b : values()) {
			if (Math.abs(rate - b.rate) <= b.rate / 100.0) {
				return b;
			}
		}
		return null;
	}
}
