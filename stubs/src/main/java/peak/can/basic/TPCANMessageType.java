package peak.can.basic;

/**
 * Stand-in for PEAK's PCAN-Basic Java API: the kind of a CAN frame (TPCANMessageType).
 */
public enum TPCANMessageType {
	/** 11-bit identifier. */
	PCAN_MESSAGE_STANDARD((byte) 0x00),
	/** 29-bit identifier. */
	PCAN_MESSAGE_EXTENDED((byte) 0x02);

	private final byte value;

	TPCANMessageType(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
