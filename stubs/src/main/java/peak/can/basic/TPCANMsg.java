package peak.can.basic;

/**
 * Stand-in for PEAK's PCAN-Basic Java API: a CAN frame (TPCANMsg) as PCANBasic.Write takes it
 * and PCANBasic.Read fills it.
 */
public class TPCANMsg {

	private int id;

	private byte length;

	/** The TPCANMessageType value. */
	byte type;

	private final byte[] data = new byte[8];

	public void setID(int id) {
		this.id = id;
	}

	public int getID() {
		return id;
	}

	public void setLength(byte length) {
		this.length = length;
	}

	public byte getLength() {
		return length;
	}

	/** Copies the first length bytes of data. */
	public void setData(byte[] data, byte length) {
		System.arraycopy(data, 0, this.data, 0, length);
	}

	/** The eight data bytes, of which getLength() are used. */
	public byte[] getData() {
		return data;
	}

	public void setType(TPCANMessageType type) {
		this.type = type.getValue();
	}

	public byte getType() {
		return type;
	}
}
