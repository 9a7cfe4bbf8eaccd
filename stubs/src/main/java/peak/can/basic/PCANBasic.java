package peak.can.basic;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.device.Rules;

/**
 * Stand-in for PEAK's PCAN-Basic Java API (PCANBasic): a PEAK CAN adapter on a virtual bus whose
 * far end is a device answering by a rules file (see {@link Rules}), named by the system property
 * {@code peak.rules}. Each frame written is given to the rules as its id (four bytes, high first)
 * and its data bytes, written {@code ID#DATA} in the file, e.g.
 * {@code 18086E64#00 00 05 => 1209646E#40 00 01 02 03 04 05}; the replies of the matching rule are
 * queued on the channel and Read returns them in order. A frame no rule matches gets no answer.
 * Every request and reply is printed.
 */
public class PCANBasic {

	/** System property naming the rules file. */
	public static final String RULES_PROPERTY = "peak.rules";

	private Rules rules;

	/** Received frames of each initialized channel. */
	private final Map<TPCANHandle, BlockingQueue<TPCANMsg>> channels = new ConcurrentHashMap<>();

	/** Loads the rules file; false when the property is unset or the file can't be read. */
	public boolean initializeAPI() {
		String file = System.getProperty(RULES_PROPERTY);
		if (file == null) {
			System.out.println("PEAK: no rules file, set -D" + RULES_PROPERTY + "=FILE");
			return false;
		}
		try {
			rules = Rules.load(file);
			return true;
		} catch (IOException e) {
			System.out.println("PEAK: can't read " + file + ": " + e);
			return false;
		}
	}

	public TPCANStatus Initialize(TPCANHandle channel, TPCANBaudrate baudrate, TPCANType hwType, int ioPort,
			short interrupt) {
		if (channel == null) {
			return TPCANStatus.PCAN_ERROR_ILLHANDLE;
		}
		if (rules == null) {
			return TPCANStatus.PCAN_ERROR_NODRIVER;
		}
		if (channels.putIfAbsent(channel, new LinkedBlockingQueue<>()) != null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		System.out.println("PEAK: " + channel + " on the bus at " + baudrate);
		return TPCANStatus.PCAN_ERROR_OK;
	}

	public TPCANStatus SetRcvEvent(TPCANHandle channel) {
		return check(channel);
	}

	public TPCANStatus Uninitialize(TPCANHandle channel) {
		TPCANStatus status = check(channel);
		if (status == TPCANStatus.PCAN_ERROR_OK) {
			channels.remove(channel);
		}
		return status;
	}

	/** Drops the frames received and not yet read. */
	public TPCANStatus Reset(TPCANHandle channel) {
		TPCANStatus status = check(channel);
		if (status == TPCANStatus.PCAN_ERROR_OK) {
			channels.get(channel).clear();
		}
		return status;
	}

	public TPCANStatus Write(TPCANHandle channel, TPCANMsg msg) {
		TPCANStatus status = check(channel);
		if (status != TPCANStatus.PCAN_ERROR_OK) {
			return status;
		}
		int len = msg.getLength();
		byte[] frame = new byte[4 + len];
		for (int i = 0; i < 4; i++) {
			frame[i] = (byte) (msg.getID() >> (24 - 8 * i));
		}
		System.arraycopy(msg.getData(), 0, frame, 4, len);
		System.out.println("PEAK request " + text(frame));
		List<byte[]> replies = rules.answer(frame, frame.length);
		if (replies != null) {
			for (byte[] reply : replies) {
				if (reply.length < 4 || reply.length > 12) {
					System.out.println("PEAK: not a frame, skipped: " + Rules.hex(reply, reply.length));
					continue;
				}
				TPCANMsg answer = new TPCANMsg();
				int id = (reply[0] & 0xFF) << 24 | (reply[1] & 0xFF) << 16 | (reply[2] & 0xFF) << 8 | reply[3] & 0xFF;
				answer.setID(id);
				answer.setLength((byte) (reply.length - 4));
				answer.setData(java.util.Arrays.copyOfRange(reply, 4, reply.length), (byte) (reply.length - 4));
				answer.setType(id > 0x7FF ? TPCANMessageType.PCAN_MESSAGE_EXTENDED
						: TPCANMessageType.PCAN_MESSAGE_STANDARD);
				System.out.println("PEAK reply   " + text(reply));
				channels.get(channel).add(answer);
			}
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/**
	 * Takes the oldest frame received into msg, waiting at most a millisecond for one;
	 * PCAN_ERROR_QRCVEMPTY when there is none. The timestamp is not filled.
	 */
	public TPCANStatus Read(TPCANHandle channel, TPCANMsg msg, TPCANTimestamp timestamp) {
		TPCANStatus status = check(channel);
		if (status != TPCANStatus.PCAN_ERROR_OK) {
			return status;
		}
		TPCANMsg next;
		try {
			next = channels.get(channel).poll(1, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			next = null;
		}
		if (next == null) {
			return TPCANStatus.PCAN_ERROR_QRCVEMPTY;
		}
		msg.setID(next.getID());
		msg.setLength(next.getLength());
		msg.setData(next.getData(), next.getLength());
		msg.type = next.getType();
		return TPCANStatus.PCAN_ERROR_OK;
	}

	private TPCANStatus check(TPCANHandle channel) {
		if (channel == null) {
			return TPCANStatus.PCAN_ERROR_ILLHANDLE;
		}
		return channels.containsKey(channel) ? TPCANStatus.PCAN_ERROR_OK : TPCANStatus.PCAN_ERROR_INITIALIZE;
	}

	/** ID#DATA of a frame given as its id (four bytes) and data. */
	private static String text(byte[] frame) {
		byte[] data = java.util.Arrays.copyOfRange(frame, 4, frame.length);
		return Rules.hex(frame, 4).replace(" ", "") + "#" + Rules.hex(data, data.length);
	}
}
