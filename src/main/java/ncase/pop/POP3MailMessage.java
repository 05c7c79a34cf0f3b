package ncase.pop;

import java.util.Vector;

import ncase.util.Hdr;

/**
 * A message read by POP3, its body split into MIME parts. Each part keeps its own
 * header fields in its Hdr (lower case names, e.g. content-transfer-encoding, pj-title) and its
 * text as sent, still in its transfer encoding; base64 text comes without line breaks.
 */
public class POP3MailMessage
{
	protected Vector parts = new Vector();

	/**
	 * @param lines the lines of the message, without line ends and dot stuffing
	 */
	protected POP3MailMessage(Vector lines)
	{
		Hdr header = new Hdr();
		int body = readHeader(lines, 0, lines.size(), header);
		addParts(header, lines, body, lines.size());
	}

	public MessagePart[] getBody()
	{
		MessagePart mps[] = new MessagePart[parts.size()];
		parts.copyInto(mps);
		return mps;
	}

	/**
	 * Reads the header fields from lines[from] up to the first empty line into h, joining folded
	 * lines. A field given once is stored under its name, one given more than once under
	 * name[0], name[1], ...
	 * @return the index of the first body line
	 */
	static int readHeader(Vector lines, int from, int to, Hdr h)
	{
		String name = null;
		String value = null;
		int i = from;
		// The loop runs one past the last line with "" as a sentinel, so the last field is stored
		// even without an empty line.
		for (; i <= to; i++)
		{
			String line = (i < to) ? (String) lines.elementAt(i) : "";
			// A line starting with a space or tab continues the previous field and is joined with
			// one space.
			if (line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null)
			{
				value = value + " " + line.trim();
				continue;
			}
			if (name != null)
				putField(h, name, value);
			name = null;
			if (line.length() == 0)
				break;
			int colon = line.indexOf(':');
			// Lines with no colon, or one at position 0, are dropped.
			if (colon > 0)
			{
				name = line.substring(0, colon).trim();
				value = line.substring(colon + 1).trim();
			}
		}
		// Returns the index after the empty line, or to when there is none.
		return Math.min(i + 1, to);
	}

	private static void putField(Hdr h, String name, String value)
	{
		int n = h.getNumIndexedEntries(name);
		if (n == 0 && h.get(name) == null)
		{
			h.put(name, value);
			return;
		}
		// On the second occurrence the first value moves to index 0 and this one goes to index 1.
		// For example, two Received fields become Received[0] and Received[1].
		if (n == 0)
		{
			h.putString(name, n++, h.getString(name));
			h.remove(name.toLowerCase());
		}
		h.putString(name, n, value);
	}

	/**
	 * The value of a parameter of a field such as Content-Type, without quotes, or null.
	 */
	static String getParameter(String field, String param)
	{
		if (field == null)
			return null;
		// Only the names are matched in lower case, so param must be given in lower case. The
		// value keeps its original case.
		String lower = field.toLowerCase();
		int i = lower.indexOf(';');
		while (i >= 0)
		{
			int eq = lower.indexOf('=', i);
			if (eq < 0)
				return null;
			int next = lower.indexOf(';', i + 1);
			// Only text after a ';' is searched, so the leading media type never matches.
			if (lower.substring(i + 1, eq).trim().equals(param))
			{
				String v = field.substring(eq + 1).trim();
				if (v.startsWith("\""))
					return v.substring(1, Math.max(1, v.indexOf('"', 1)));
				int end = v.indexOf(';');
				return (end < 0) ? v : v.substring(0, end).trim();
			}
			i = next;
		}
		return null;
	}

	private void addParts(Hdr h, Vector lines, int from, int to)
	{
		String ct = h.getString("content-type");
		String boundary = null;
		if (ct != null && ct.toLowerCase().startsWith("multipart/"))
			boundary = getParameter(ct, "boundary");
		if (boundary == null)
		{
			parts.addElement(makePart(h, lines, from, to));
			return;
		}
		String delimiter = "--" + boundary;
		// Lines before the first delimiter (the preamble) are skipped.
		int start = -1;
		for (int i = from; i < to; i++)
		{
			String line = ((String) lines.elementAt(i)).trim();
			if (line.equals(delimiter) || line.equals(delimiter + "--"))
			{
				if (start >= 0)
					addPart(lines, start, i);
				// The closing delimiter ends the parts, and anything after it is ignored. Without
				// a closing delimiter the last part runs to the end.
				start = line.equals(delimiter) ? i + 1 : -1;
				if (start < 0)
					break;
			}
		}
		if (start >= 0)
			addPart(lines, start, to);
	}

	private void addPart(Vector lines, int from, int to)
	{
		Hdr ph = new Hdr();
		int body = readHeader(lines, from, to, ph);
		// A part may be multipart itself, so its parts are split again.
		addParts(ph, lines, body, to);
	}

	private MessagePart makePart(Hdr h, Vector lines, int from, int to)
	{
		MessagePart mp = new MessagePart();
		mp.partHdr = h;
		String ct = h.getString("content-type");
		mp.parseContentType(ct, "charset");
		mp._name = getParameter(ct, "name");
		mp._filename = getParameter(h.getString("content-disposition"), "filename");
		mp._encoding = h.getString("content-transfer-encoding");
		boolean base64 = "base64".equalsIgnoreCase(mp._encoding);
		StringBuffer text = new StringBuffer();
		for (int i = from; i < to; i++)
		{
			String line = (String) lines.elementAt(i);
			// Base64 lines are trimmed and joined without breaks. Other lines are joined by '\n',
			// with no newline at the end.
			if (base64)
				text.append(line.trim());
			else
			{
				if (i > from)
					text.append('\n');
				text.append(line);
			}
		}
		mp.append(text.toString());
		return mp;
	}
}
