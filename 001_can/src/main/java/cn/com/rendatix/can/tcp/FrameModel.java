package cn.com.rendatix.can.tcp;

/**
 * One frame of the relay protocol: cmd, ack, the 10-character code, the payload length, the
 * payload and the BCC byte.
 */
public class FrameModel {

	private byte cmd;
	private byte ack;
	private String vinCode;
	private int len;
	private byte[] data;
	private byte verify;
	private long timestep;

	public byte getCmd() {
		return cmd;
	}

	public void setCmd(byte cmd) {
		this.cmd = cmd;
	}

	public byte getAck() {
		return ack;
	}

	public void setAck(byte ack) {
		this.ack = ack;
	}

	public String getVinCode() {
		return vinCode;
	}

	public void setVinCode(String vinCode) {
		this.vinCode = vinCode;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setVerify(byte verify) {
		this.verify = verify;
	}

	public void setTimestep(long timestep) {
		this.timestep = timestep;
	}
}
