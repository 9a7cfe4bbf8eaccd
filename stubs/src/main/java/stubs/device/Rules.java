package stubs.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a battery device's firmware: the rules file that the device stand-ins (Device, and
 * the PEAK PCAN-Basic stand-in) answer by.
 * <p>
 * One rule a line, {@code REQUEST => REPLY}, bytes in hex separated by spaces, {@code ..} in a
 * request matches any byte, an empty reply answers nothing, {@code #} at the start of a line or
 * after a space starts a comment, several replies to one request are separated by {@code ;}. A
 * CAN frame is written {@code ID#DATA} (hex id, then the data bytes) and stands for its id as four
 * bytes, high first, followed by the data.
 */
public class Rules {

	private final List<int[]> requests = new ArrayList<>();
	private final List<List<byte[]>> replies = new ArrayList<>();

	public static Rules load(String file) throws IOException {
		Rules rules = new Rules();
		for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
			line = stripComment(line);
			int arrow = line.indexOf("=>");
			if (arrow < 0) {
				continue;
			}
			int[] request = pattern(line.substring(0, arrow));
			if (request.length == 0) {
				continue;
			}
			List<byte[]> answers = new ArrayList<>();
			for (String reply : line.substring(arrow + 2).split(";")) {
				int[] r = pattern(reply);
				if (r.length == 0) {
					continue;
				}
				byte[] b = new byte[r.length];
				for (int i = 0; i < r.length; i++) {
					b[i] = (byte) r[i];
				}
				answers.add(b);
			}
			rules.requests.add(request);
			rules.replies.add(answers);
		}
		return rules;
	}

	private static String stripComment(String line) {
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == '#' && (i == 0 || Character.isWhitespace(line.charAt(i - 1)))) {
				return line.substring(0, i);
			}
		}
		return line;
	}

	/** Bytes of one side of a rule; -1 stands for {@code ..}. */
	private static int[] pattern(String text) {
		text = text.trim();
		List<String> tokens = new ArrayList<>();
		int hash = text.indexOf('#');
		if (hash > 0) {
			String id = "00000000" + text.substring(0, hash).trim();
			id = id.substring(id.length() - 8);
			for (int i = 0; i < 8; i += 2) {
				tokens.add(id.substring(i, i + 2));
			}
			text = text.substring(hash + 1);
		}
		for (String t : text.trim().split("\\s+")) {
			if (!t.isEmpty()) {
				tokens.add(t);
			}
		}
		int[] out = new int[tokens.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = tokens.get(i).equals("..") ? -1 : Integer.parseInt(tokens.get(i), 16);
		}
		return out;
	}

	/**
	 * The replies of the first rule whose request matches the end of the bytes received since the
	 * last answer, or null when none does.
	 */
	public List<byte[]> answer(byte[] received, int len) {
		for (int r = 0; r < requests.size(); r++) {
			int[] req = requests.get(r);
			if (req.length > len) {
				continue;
			}
			int off = len - req.length;
			boolean match = true;
			for (int i = 0; i < req.length && match; i++) {
				match = req[i] < 0 || req[i] == (received[off + i] & 0xFF);
			}
			if (match) {
				return replies.get(r);
			}
		}
		return null;
	}

	public static String hex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(String.format("%02X ", data[i] & 0xFF));
		}
		return sb.toString().trim();
	}
}
