// Stand-in backend (not the app's own server, which cannot be had here): a small multipart/form-data
// reader for the uploads the app sends with httpmime (one file part and a few text parts).
package server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Multipart {

	/** Part name to its bytes. */
	final Map<String, byte[]> parts = new HashMap<>();

	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

	Multipart(String contentType, byte[] body) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!b.find())
			return;
		byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headEnd < 0 || next < 0)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int end = next - 2; // the CRLF before the next delimiter
			Matcher n = NAME.matcher(head);
			if (n.find() && end >= headEnd + 4) {
				byte[] data = new byte[end - headEnd - 4];
				System.arraycopy(body, headEnd + 4, data, 0, data.length);
				parts.put(n.group(1), data);
			}
			pos = next;
		}
	}

	String text(String name) {
		byte[] b = parts.get(name);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private static int indexOf(byte[] a, byte[] p, int from) {
		outer:
		for (int i = from; i <= a.length - p.length; i++) {
			for (int j = 0; j < p.length; j++)
				if (a[i + j] != p[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
