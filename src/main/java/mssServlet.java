/*
 * Publishes the server's test settings for client script. A GET on /js returns JavaScript variable
 * declarations, and any other path returns the same values as plain name=value lines. One writer
 * produces both formats, switching identifier style, quoting and semicolons on a flag, and each
 * request also asks the database to schedule cleanup.
 */
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for the mss javascript.
 */
public class mssServlet extends MyHttpServlet {

	/**
	 * Main entry point for the mss javascript into the server.
	 */
	public void handleGet() throws IOException {
		
		// Only the exact path /js selects JavaScript; a missing path gives plain text.
		boolean js = "/js".equals(getPathInfo());
		
		write(response, js);
	}

	private void write(HttpServletResponse response, boolean js) throws IOException {
		
		// disable cache
		ServerUtils.disableCache(response);

		response.setContentType(js ? "application/x-javascript" : "text/plain");

		// Both are empty for plain text, giving name=value; with js, mss.download.port becomes var
		// mss_download_port=<port>;.
		String var = js ? "var " : "";
		String semi = js ? ";" : "";

		PrintWriter w = response.getWriter();

		w.println(var + toJsIdentifier("mss.download.port",js) + "=" + formatInt(DownloadServer.getBoundPort(),js) + semi);
		w.println(var + toJsIdentifier("mss.upload.port",js) + "=" + formatInt(UploadServer.getPort(),js) + semi);
		w.println(var + toJsIdentifier("mss.xfer",js) + "=" + formatInt(Engine.MAX_DOWNLOAD_BYTES,js) + semi);
		// Only this value is quoted, so it becomes a JavaScript string literal while the numbers
		// stay bare.
		w.println(var + toJsIdentifier("mss.version",js) + "=" + quoteIfJs("5.2c",js) + semi);
		w.println(var + toJsIdentifier("mss.testcount",js) + "=" + formatInt(Engine.db.getSequence(),js) + semi);

		// Runs after all values are written, on each GET to this servlet.
		Engine.db.scheduleCleanup();
	}

	private String toJsIdentifier(String input, boolean js) {
		if (js) {
			// A dot would make the name a property access in JavaScript, so each dot is replaced
			// by an underscore.
			return input.replace('.','_');
		}
		else {
			return input;
		}
	}
	
	private String formatInt(int num, boolean js) {
		return "" + num;
	}

	private String quoteIfJs(String s, boolean js) {
		if (js) {
			return '"' + s + '"';
		}
		else {
			return s;
		}
	}

}
