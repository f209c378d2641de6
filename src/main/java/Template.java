/*
 * Holds text in which $$$NAME$$$ placeholders are replaced in place, and each replace returns this
 * so calls can be chained. On construction, a DATETIME placeholder is filled with the current
 * date, and a backslash at the end of a line is deleted together with that line break.
 */
import java.util.Date;

/**
 * 
 * Text template with $$$NAME$$$ placeholders.
 * 
 */
public class Template {

	private String content;
	
	private String placeholder(String name) {
		return "$$$" + name + "$$$";
	}

	public String toString() {
		return content;
	}

	public Template(byte[] c) {
		// Bytes become chars one for one, with no charset decoding.
		this(c != null ? ServerUtils.bytesToString(c) : null);
	}

	public Template(String c) {
		setContent(c);
		replacePlaceholder("DATETIME", "" + new Date());
		replaceAll("\\\r\n", ""); // CRLF "line continuations" deleted
		replaceAll("\\\n", ""); // LF "line continuations" deleted
	}

	public Template replaceAll(String oldStr, String newStr) {
		if (newStr == null) {
			newStr = "";
		}
		int i = 0;
		while ((i = content.indexOf(oldStr, i)) >= 0) {
			content = content.substring(0, i) + newStr
					+ content.substring(i + oldStr.length());
			// The search resumes after the inserted text, so replaced text is never scanned again.
			// Replacing "a" with "aa" in "aXa" gives "aaXaa", and a null replacement deletes every
			// match.
			i += newStr.length();
		}
		return this;
	}

	public Template replacePlaceholder(String name, String newStr) {
		return replaceAll(placeholder(name), newStr);
	}

	public void setContent(String value) {
		content = value != null ? value : "";
	}
}
