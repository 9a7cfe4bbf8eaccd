package cn.com.teltavio.core.util;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.com.teltavio.core.driver.impl.VCI_CAN_OBJ;
import cn.com.teltavio.core.model.ModbusModel;

/**
 * ISO 15765-2 (ISO-TP): UDS requests and replies over CAN (CanS2EProtocol command type 38,
 * CanDriverAdapter4.writeUDS).
 * <p>
 * A message of up to 7 bytes goes in a single frame (0L and the bytes, L the length); a longer one,
 * up to 4095 bytes, in a first frame (1L LL and 6 bytes, LLL the length) and consecutive frames
 * (2N and 7 bytes, N counting 1 to 15, then 0, 1, ...). Frames are padded to 8 bytes with 0xCC.
 * The receiver of a first frame answers with a flow control frame (30 BS STmin) on the id the
 * first frame's sender listens to.
 */
public class ISO15765Util {

	/** Request id to all nodes (functional) from the tester 0x6E; a node answers on the same id or on 0x09EF6Exx, xx the node. */
	public static final int FUNCTIONAL_ID = 0x09EFFF6E;

	/** UDS request ids, each with the id its replies come on. The caller adds its nodes' pairs. */
	public static final Map<Integer, Integer> UDS_IDS = new ConcurrentHashMap<Integer, Integer>();

	/** STmin: ms between consecutive frames, kept when sending and asked for in flow control. */
	public static final int SDTIME = 1;

	/** Consecutive frames sent and asked for between two flow controls; 0: no limit. */
	private static final int BS = 0;

	private static final byte PADDING = (byte) 0xCC;

	static {
		UDS_IDS.put(FUNCTIONAL_ID, FUNCTIONAL_ID);
	}

	public static int getBS() {
		return BS;
	}

	/** Whether id is a UDS request id or reply id. */
	public static boolean isUDSID(int id) {
		return UDS_IDS.containsKey(id) || UDS_IDS.containsValue(id) || (id & 0xFFFFFF00) == 0x09EF6E00;
	}

	/**
	 * The frames of the model's data, sent on the model's send id when it is one of UDS_IDS, else
	 * on FUNCTIONAL_ID. Sets the model's send id and reply id and clears its reply (srcRetData, pos)
	 * for parseData. Null when there is no data or more than 4095 bytes.
	 */
	public static VCI_CAN_OBJ.ByReference[] getISOCMD(ModbusModel model) {
		byte[] data = model.getData();
		if (data == null || data.length == 0 || data.length > 0xFFF) {
			return null;
		}
		int sendId = UDS_IDS.containsKey(model.getSendId()) ? model.getSendId() : FUNCTIONAL_ID;
		model.setSendId(sendId);
		model.setRetId(UDS_IDS.get(sendId));
		model.setSrcRetData(null);
		model.setPos(0);
		if (data.length <= 7) {
			VCI_CAN_OBJ.ByReference[] frames = (VCI_CAN_OBJ.ByReference[]) new VCI_CAN_OBJ.ByReference().toArray(1);
			fill(frames[0], sendId, new byte[] { (byte) data.length }, data, 0, data.length);
			return frames;
		}
		// a first frame with 6 bytes, then 7 bytes a consecutive frame
		int count = 1 + (data.length - 6 + 7 - 1) / 7;
		VCI_CAN_OBJ.ByReference[] frames = (VCI_CAN_OBJ.ByReference[]) new VCI_CAN_OBJ.ByReference().toArray(count);
		fill(frames[0], sendId, new byte[] { (byte) (0x10 | data.length >> 8), (byte) data.length }, data, 0, 6);
		for (int i = 1; i < count; i++) {
			int off = 6 + (i - 1) * 7;
			fill(frames[i], sendId, new byte[] { (byte) (0x20 | (i & 0x0F)) }, data, off, Math.min(7, data.length - off));
		}
		return frames;
	}

	/** Sets frame to the PCI bytes then len bytes of data from off, padded to 8 bytes. */
	private static void fill(VCI_CAN_OBJ.ByReference frame, int id, byte[] pci, byte[] data, int off, int len) {
		frame.ID = id;
		frame.ExternFlag = (byte) (id > 0x7FF ? 1 : 0);
		frame.DataLen = 8;
		Arrays.fill(frame.Data, PADDING);
		System.arraycopy(pci, 0, frame.Data, 0, pci.length);
		System.arraycopy(data, off, frame.Data, pci.length, len);
	}

	/**
	 * The flow control frame (continue, BS, STmin) that answers a first frame received, on the
	 * request id paired with its id, or for a reply to FUNCTIONAL_ID on 0x09EF6Exx on 0x09EFxx6E,
	 * the id node xx listens to; null for any other frame.
	 */
	public static VCI_CAN_OBJ.ByReference callBackFream(VCI_CAN_OBJ.ByReference rev) {
		if ((rev.Data[0] >> 4 & 0x0F) != 1) {
			return null;
		}
		for (Map.Entry<Integer, Integer> ids : UDS_IDS.entrySet()) {
			if (ids.getValue() == rev.ID || ids.getKey() == FUNCTIONAL_ID && (rev.ID & 0xFFFFFF00) == 0x09EF6E00) {
				VCI_CAN_OBJ.ByReference flow = new VCI_CAN_OBJ.ByReference();
				fill(flow, ids.getValue() == rev.ID ? ids.getKey() : 0x09EF006E | (rev.ID & 0xFF) << 8, new byte[] { 0x30, (byte) BS, (byte) SDTIME }, new byte[0], 0, 0);
				return flow;
			}
		}
		return null;
	}

	/**
	 * Adds a frame received to the model's reply: a single frame is the whole reply, a first frame
	 * starts srcRetData at its full length, each consecutive frame in sequence adds to it; pos is
	 * the count of bytes received, so the reply is complete when pos reaches srcRetData.length. A
	 * consecutive frame out of sequence or without a first frame, and flow control, are dropped.
	 */
	public static void parseData(VCI_CAN_OBJ.ByReference rev, ModbusModel model) {
		byte[] d = rev.Data;
		int type = d[0] >> 4 & 0x0F;
		if (type == 0) {
			int len = Math.min(d[0] & 0x0F, 7);
			model.setSrcRetData(Arrays.copyOfRange(d, 1, 1 + len));
			model.setPos(len);
		} else if (type == 1) {
			int len = (d[0] & 0x0F) << 8 | d[1] & 0xFF;
			byte[] ret = new byte[len];
			int n = Math.min(6, len);
			System.arraycopy(d, 2, ret, 0, n);
			model.setSrcRetData(ret);
			model.setPos(n);
		} else if (type == 2) {
			byte[] ret = model.getSrcRetData();
			int pos = model.getPos();
			if (ret == null || pos < 6 || pos >= ret.length || (d[0] & 0x0F) != ((pos - 6) / 7 + 1 & 0x0F)) {
				return;
			}
			int n = Math.min(7, ret.length - pos);
			System.arraycopy(d, 1, ret, pos, n);
			model.setPos(pos + n);
		}
	}
}
