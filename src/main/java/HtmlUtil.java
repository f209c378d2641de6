/**
 * Builds small HTML fragments by string concatenation and cleans text for display. Only sanitize
 * and escapeHtml change their input. The field, form, button and anchor builders insert names and
 * values exactly as given, so any escaping a value needs must happen before it is passed in.
 */
public class HtmlUtil {

	/**
	 * Replace nonprintable characters
	 */
	public static String sanitize(String value, int maxLength) {
		if (value != null) {
			// The copy is cut to maxLength characters. For example, "héllo\n" with maxLength 10
			// becomes "h?llo?", because é is above 126 and the newline is below 32.
			char[] c = new char[Math.min(maxLength, value.length())];
			value.getChars(0, c.length, c, 0);
			for (int i = 0; i < c.length; i++) {
				if (c[i] < 32 || c[i] > 126) {
					c[i] = '?';
				}
			}
			return new String(c);
		}
		return null;
	}

	public static String hiddenField(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value
				+ "\">";
	}

	public static String radioButton(String id, String value, boolean checked) {
		return "<input type=\"radio\" name=\"" + id + "\" value=\"" + value
				+ "\"" + (checked ? " CHECKED" : "") + ">";
	}

	public static String formStart(String name, String method, String action) {
		return "<form name=\"" + name + "\" method=\"" + method
				+ "\" action=\"" + action + "\">";
	}

	public static String errorMessage(String text) {
		return colorIf(text, true);
	}

	public static String colorIf(String text, boolean when) {
		// errorMessage calls this with when fixed to true.
		return when ? ("<font color=red>" + text + "</font>") : text;
	}

	public static String quote(String text) {
		StringBuffer buf = new StringBuffer();
		char q = '"';
		buf.append(q).append(text).append(q);
		return buf.toString();
	}

	public static String textField(String name, String value, int size) {
		return "<input type=\"text\" name=\"" + name + "\"" + " value=\""
				+ value + "\" size=" + size + ">";
	}

	public static String passwordField(String name, String value, int size) {
		return "<input type=\"password\"" + " name=\"" + name + "\""
				+ " value=\"" + value + "\" size=" + size + ">";
	}

	/**
	 * Encode a list of special characters to avoid HTML/XML parsing problems
	 */
	public static String escapeHtml(String value) {
		StringBuffer buf = new StringBuffer();
		// Null input gives an empty string, whereas sanitize returns null.
		int n = value != null ? value.length() : 0;
		for (int i = 0; i < n; i++) {
			char ch = value.charAt(i);
			if (ch == '&') {
				buf.append("&amp;");
			} else if (ch == '<') {
				buf.append("&lt;");
			} else if (ch == '>') {
				buf.append("&gt;");
			} else if (ch == '"') {
				// A double quote becomes a numeric reference, so the result can sit inside a
				// double-quoted attribute. Single quotes pass through unchanged.
				buf.append("&#34;");
			} else {
				buf.append(ch);
			}
		}
		return buf.toString();
	}

	public static String submitButton(String value) {
		return "<input type=\"submit\" value=\"" + value + "\">";
	}

	public static String anchor(String href, String value) {
		StringBuffer buf = new StringBuffer();
		// Only href is wrapped in quotes; value is appended as given.
		buf.append("<a").append(" href=").append(quote(href)).append(">");
		buf.append(value);
		buf.append("</a>");
		return buf.toString();
	}
}
