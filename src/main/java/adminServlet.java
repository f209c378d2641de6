/*
 * Serves an HTML administration console for the server. handleGet maps the request path info to a
 * page, a test GIF or an unknown-path notice, and handlePost maps the same paths to saving
 * settings or streaming exports. Most page methods set the content type, take the response writer,
 * then wrap their body between writeHeader and writeFooter, which open and close a centered table
 * together and so must be called as a pair. Menu links and form targets use relative names such as
 * config or exportmyspeed, which resolve beside the current path and come back as paths this class
 * dispatches. The class found under the name stats is cached in a static field and read field by
 * field for the system-information table.
 */
import image.gif.GifEncoder;

import loader.ClassFinder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Simple admin servlet that shows status of the entire server.
 */
public class adminServlet extends MyHttpServlet {

	/**
	 * Cached result of looking up the class named stats; it is null until buildStatsRows first
	 * loads it, and it is shared by all instances.
	 */
	private static Class statsClass;

	private String mainMenuUrl() {
		return getBaseUrl(false) + "/mainmenu";
	}

	/**
	 * preconditions:	outputstream is ready
	 * postconditions:	database is exported if user input is correct.
	 *					otherwise, error message is shown.
	 */
	public void exportMySpeedData(HttpServletRequest request) throws IOException {
		
		// Collects every validation message so that all problems are reported together rather than
		// stopping at the first; its size decides below whether an error page or the report is
		// sent.
		CapturingWriter errors = new CapturingWriter();
		
		String strFrom = request.getParameter("from");
		String strTo = request.getParameter("to");
		String filter = request.getParameter("filter");
		long fromTime = 0;
		long toTime = 0;
		
		// A null parameter means the form field was absent altogether, unlike an empty field,
		// which falls back to a default.
		if (strFrom == null) {
			errors.println("<li>HTML error: Missing 'from' field");
		}
		else {
			// An empty From box starts the range at a fixed early date, so older records are
			// included.
			if (strFrom.length() == 0) {
				// default
				strFrom = "Jan 1, 1980";
			}
			try {
				// Date(String) parses loosely; text it cannot parse throws, and the escaped
				// exception text is reported while fromTime stays 0.
				fromTime = new Date(strFrom).getTime();
			} catch (Exception e) {
				errors.println("<li>From: " + HtmlUtil.errorMessage(HtmlUtil.escapeHtml(e + "")));
			}
		}
		
		if (strTo == null) {
			errors.println("<li>HTML error: Missing 'to' field");
		}
		else {
			// An empty To box means now, formatted as a GMT string that Date(String) parses back
			// just below.
			if (strTo.length() == 0) {
				// default
				strTo = new Date().toGMTString();
			}
			try {
				toTime = new Date(strTo).getTime();
			} catch (Exception e) {
				errors.println("<li>To: " + HtmlUtil.errorMessage(HtmlUtil.escapeHtml(e+"")));
			}
		}
		
		// The order is checked only when toTime was parsed, because a failed To leaves 0 and
		// already has its own message. Example: from Jan 2 and to Jan 1 gives fromTime greater
		// than toTime and adds this line.
		if (fromTime >= toTime && toTime > 0) {
			errors.println("<li>'From' date must be before 'to' date");
		}
		
		// Any collected error sends an HTML page instead of the report and returns before the
		// report content type is set.
		if (errors.size() > 0) {
			
			// send error message
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();

			out.println("<html><body>");
			out.println("<b>ERRORS</b><br>");
			out.println(errors.toString());
			out.println("<br><br>Go back and try again");
			out.println("</html></body>");
			return;
		}
				
		// The Format select sends tsv or excel; only excel changes the content type, and the
		// report body is written the same way in both cases.
		boolean excel = "excel".equals(request.getParameter("type"));

		response.setContentType(excel ? "application/vnd.ms-excel" : "text/plain");

		PrintWriter out = response.getWriter();

		// A blank or whitespace-only filter becomes null, so writeReport receives null for no
		// filter rather than an empty string.
		if (filter != null) {
			filter = filter.trim();
			if (filter.length() == 0)
				filter = null;
		}
		
		// Writes the records between the two millisecond times, narrowed by the filter, straight
		// into the response writer.
		Engine.db.writeReport(out, fromTime, toTime, filter);
		
	}

	/**
	 * Shown by handleGet for any path it does not recognise; it echoes the path between question
	 * marks, then links to the main menu.
	 */
	private void showUnknownPage() throws IOException {

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		writeHeader(out);
		
		String path = getPathInfo();
		
		// Escaping keeps request text from being read as markup; a missing or empty path prints an
		// empty line.
		out.println(((path != null && path.length() > 0) ? "?" + HtmlUtil.escapeHtml(path) + "?<br><br>" : ""));
		
		out.println("<font size=\"+2\">" + HtmlUtil.anchor(mainMenuUrl(), "Go to main menu") + "</font>");
		
		writeFooter(out);
		
	}

	/**
	 * Form for the usage export; it posts to exportusage, which handlePost passes to
	 * exportUsageData along with the chosen type.
	 */
	private void showUsageExportForm() throws IOException {

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		writeHeader(out);
		
		out.println("<font size=\"+2\">MySpeed Server Administration</font><br>");		
		out.println(buildBreadcrumb() +
					HtmlUtil.anchor(mainMenuUrl(), "Main Menu") + " &#187; " +
					HtmlUtil.anchor(exportUrl(), "Export") + " &#187; " +
					"Usage Information" +
					"<br><br>");

		out.println(HtmlUtil.formStart("l", "POST", "exportusage"));

		out.println("<table bgcolor=\"#FFFFFF\" cellpadding=5 cellspacing=0 border=1><tr><td>");
		out.println("<table>");
		out.println("<tr><td>Format:</td><td><select name=\"type\"><option>tsv<option>excel</select></td></tr>");
		out.println("</table> ");
		out.println("<center>" + HtmlUtil.submitButton("Export Now...") + "</center>");
		out.println("</td></tr></table><br>");

		out.println("</form>");

		writeFooter(out);

	}

    /**
     * Sends the bytes from renderTestGif as image/gif; this method declares no exception, so any
     * failure, including IOException, is rethrown unchecked through sneakyThrow.
     */
    private void sendTestImage() {
    	try {
    		response.setContentType("image/gif");
    		OutputStream out = response.getOutputStream();

    		out.write(renderTestGif());
    	} catch (Throwable t) {
    		// sneakyThrow always throws, so the throw keyword only satisfies Java's rule that a
    		// path must end in a throw or return; the original throwable reaches the caller
    		// unchanged.
    		throw sneakyThrow(t);
    	}
    }

    /**
     * Draws a fixed test picture on a 400 by 300 image and encodes it with GifEncoder; if no image
     * can be created it returns an empty array, and the response then carries no bytes.
     */
    private static byte[] renderTestGif() {
    	// time1 to time2 measures the drawing and time2 to time3 the encoding; both durations are
    	// printed to standard output.
    	long time1 = ServerUtils.monotonicMillis();

    	int width = 400, height = 300;
    	Image image = createImage(width, height);
    	
    	byte[] gif;

    	if (image != null) {
			Graphics g = image.getGraphics();

			g.setColor(Color.white);
			// A 1000 by 1000 fill covers the whole 400 by 300 image, because anything beyond the
			// edges is clipped.
			g.fillRect(0, 0, 1000, 1000);

	        g.setColor(new Color(0, 0, 0));
			g.fillRect(0, 0, 10, 10);
	        g.setColor(new Color(1, 1, 1));

	        g.drawLine(0, 0, 70, 30);
			g.drawRect(10, 10, 20, 20);
			g.drawString("It works!", 0, 20);

			g.setColor(Color.red);
			// This line runs past the image edge towards 640,480 and is clipped at the 400 by 300
			// border.
			g.drawLine(0, 0, 640, 480);

	        long time2 = ServerUtils.monotonicMillis();
	        g.dispose();
	        gif = GifEncoder.encode(image);
        	long time3 = ServerUtils.monotonicMillis();
        	System.out.println((time2 - time1) + " " + (time3 - time2));
    	}
    	else {
    		gif = new byte[0];
    	}
    	return gif;
    }

    /**
     * Creates a BufferedImage by reflection through its (width, height, type) constructor; any
     * failure, such as the class being absent or graphics being unavailable, yields null, which
     * renderTestGif treats as no image.
     */
    private static Image createImage(int width, int height) {
        try {
            Class imageClass = ClassFinder.forName("java.awt.image.BufferedImage");
            Constructor ctor = imageClass.getConstructor(new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE });
            // image type 2 is BufferedImage.TYPE_INT_ARGB
            return (Image) ctor.newInstance(new Object[] { new Integer(width), new Integer(height), new Integer(2) });
        } catch (Throwable t) {
            return null;
        }
    }

	/**
	 * Opens the page, sets a shared font style and leaves a centered table cell open, which
	 * writeFooter closes; the page methods here call this first and writeFooter last.
	 */
	public void writeHeader(PrintWriter out) {
		out.println("<html>");
		out.println("<head>");
		out.println("<title>MySpeed Server Administration</title>");
		out.println("<style type=\"text/css\">" +
					"BODY, TD, UL, OL, LI {font-family:Verdana,Arial,Helvetica,sans-serif;" +
					"font-size:10pt;}</style>");
		out.println("</head>");
		out.println("<body text=\"#000000\" bgcolor=\"#f0f0f0\">");
		out.println("<center><table cellpadding=0 cellspacing=0><tr><td><center>");
	}

	/**
	 * Main HTTP GET handler
	 */
	public void handleGet() throws IOException {

		// Cache headers are disabled before any output, so repeat visits fetch current values.
		ServerUtils.disableCache(response);

		String path = getPathInfo();
		
		// Paths are compared exactly except for threads, which accepts any suffix: /threads/all
		// lists all threads, while /threads/mss or anything else under /threads lists only threads
		// whose names start with MSS-.
		if ("/info".equals(path)) {
			showSystemInfo();
		}
		else if (path != null && path.startsWith("/threads")) {
			showThreadMonitor("/threads/all".equals(path));
		}
		else if ("/config".equals(path)) {
			showConfigPage();
		}
		else if ("/export".equals(path)) {
			showExportMenu();
		}
		else if ("/exportmyspeed".equals(path)) {
			showExportMySpeedForm();
		}
		else if ("/exportusage".equals(path)) {
			showUsageExportForm();
		}
		else if ("/mainmenu".equals(path)) {
			showMainMenu();
		}
		else if ("/giftest".equals(path)) {
			sendTestImage();
		}
		else {
			showUnknownPage();
		}

	}

	/**
	 * Common leading part of each breadcrumb: two external links, each followed by a separator, to
	 * which callers append their own trail.
	 */
	private String buildBreadcrumb() {
		return "You are here: " +
			HtmlUtil.anchor("http://www.examplesoft.example", "Examplesoft") + " &#187; " +
			HtmlUtil.anchor("http://www.speedserver.example", "MySpeedServer") + " &#187; ";
	}
	
	/**
	 * Shows the editable settings with their current status; the form posts to config, which
	 * handlePost sends to saveConfig, and the field names downloadport, uploadport and
	 * databasedays must match what saveConfig reads.
	 */
	private void showConfigPage() throws IOException {
		
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		writeHeader(out);
		
		out.println("<font size=\"+2\">MySpeed Server Administration</font><br>");
		out.println(buildBreadcrumb() +
					HtmlUtil.anchor(mainMenuUrl(), "Main Menu") + " &#187; " +
					"Configuration" +
					"<br><br>");

		out.println(HtmlUtil.formStart("l", "POST", "config"));
		out.println("<table bgcolor=\"#FFFFFF\" cellpadding=1 cellspacing=0 border=1>");
		out.println("<tr><td><b>Name</b></td><td><b>Value</b></td><td><b>Status</b></td><td><b>Description</b></td></tr>");
		out.println("<tr><td>mss.download.port</span></td><td>" +
					HtmlUtil.textField("downloadport", "" + Config.getDownloadPort(), 6) + "</td>" +
					"<td>" + DownloadServer.currentStatusText() + "</td>" +
					"<td>The TCP/IP port number (1-65535) used for socket download speed tests " +
					"(set to 0 to disable and force client HTTP tests)" +
					"</td></tr>");
		out.println("<tr><td>mss.upload.port</span></td><td>" +
					HtmlUtil.textField("uploadport", "" + Config.getUploadPort(), 6) + "</td>" +
					"<td>" + UploadServer.getStatusText() + "</td>" +
					"<td>The TCP/IP port number (1-65535) used for socket upload speed tests " +
					"(set to 0 to disable and force client HTTP tests)" +
					"</td></tr>");
		out.println("<tr><td>mss.database.days</span></td><td>" +
					HtmlUtil.textField("databasedays", "" + Config.getDatabaseDays(), 6) + "</td>" +
					"<td>" + Engine.db.detailSummary() + "</td>" +
					"<td>The number of days (7-365) detailed test results are retained</td></tr>");
		out.println("</table><br>");

		out.println(HtmlUtil.submitButton("Save changes"));

		out.println("</form>");
		// Puts the cursor in the first field when the page loads; this depends on the form being
		// named l.
		out.println("<script>document.l.downloadport.focus();document.l.downloadport.select();</script>");

		writeFooter(out);
	}

/**
 * The menu links are relative, so they resolve against /mainmenu into paths handleGet dispatches;
 * for example, threads/mss becomes /threads/mss.
 */
private void showMainMenu() throws IOException {
		
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		writeHeader(out);
		
		out.println("<font size=\"+2\">MySpeed Server Administration</font><br>");
		out.println(buildBreadcrumb() + "Main Menu" + "<br><br>");

		out.println("<table bgcolor=\"#FFFFFF\" cellpadding=1 cellspacing=0 border=1>");
		out.println("<tr><td>");
		out.println("1. " + HtmlUtil.anchor("config", "Configuration") + "<br>");
		out.println("2. " + HtmlUtil.anchor("info", "System Information") + "<br>");
		out.println("3. " + HtmlUtil.anchor("threads/mss", "Thread Monitor") + "<br>");
		out.println("4. " + HtmlUtil.anchor("export", "Export") + "<br>");
		out.println("</td></tr>");
		out.println("</table>");
		
		out.println("<br><br>");
		
		// Links one level above this servlet's base URL, to the report page.
		out.println("<small>" + HtmlUtil.anchor(getBaseUrl(false) + "/../report", "Go to MySpeed Session Results") + "</small>");
		
		writeFooter(out);
		
	}
	
	private String exportUrl() {
		return getBaseUrl(false) + "/export";
	}

	/**
	 * Save configuration settings.
	 */
	public void saveConfig(HttpServletRequest request) throws IOException {

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		out.println("<html><body><center>");

		// Each setting is parsed and saved in its own try, so a missing or non-numeric value skips
		// only that setting. For example, downloadport=abc prints a NumberFormatException line
		// while uploadport is still saved, and the page ends with OK either way.
		try {
			Config.setDownloadPort(Integer.parseInt(request.getParameter("downloadport")));
		} catch (Exception e) {out.println(HtmlUtil.escapeHtml(e + "") + "<br>");}
		try {
			Config.setUploadPort(Integer.parseInt(request.getParameter("uploadport")));
		} catch (Exception e) {out.println(HtmlUtil.escapeHtml(e + "") + "<br>");}
		try {
			Config.setDatabaseDays(Integer.parseInt(request.getParameter("databasedays")));
		} catch (Exception e) {out.println(HtmlUtil.escapeHtml(e + "") + "<br>");}

		out.println("<font size=\"+2\">OK. " + HtmlUtil.anchor(getBaseUrl(false) + "/config", "Continue") + "</font>");

		out.println("</center></body></html>");
	}

	/**
	 * Main HTTP POST handler
	 */
	public void handlePost() throws IOException {
		
		String path = getPathInfo();
		
		// Only these three paths are handled; any other POST path returns without writing a
		// response.
		if ("/config".equals(path)) {
			saveConfig(request);
		}
		else if ("/exportmyspeed".equals(path)) {
			exportMySpeedData(request);
		}
		else if ("/exportusage".equals(path)) {
			exportUsageData(request);
		}

	}
	
	/**
	 * Closes the elements that writeHeader left open.
	 */
	private void writeFooter(PrintWriter out) {
		out.println("</center></td></tr></table><center>");
		out.println("</body></html>");
	}

	/**
	 * Builds a two-column table of server, container, JVM, OS and database values, followed by one
	 * row per field of the stats class; the memory figures are bytes divided by 1024, so they are
	 * kilobytes.
	 */
	private void showSystemInfo() throws IOException {

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		writeHeader(out);

		ServletContext context = getServletContext();

		Runtime runtime = Runtime.getRuntime();

		out.println("<font size=\"+2\">MySpeed Server Administration</font><br>");		
		out.println(buildBreadcrumb() + HtmlUtil.anchor(mainMenuUrl(), "Main Menu") + " &#187; System Information<br><br>");

		out.println("<table bgcolor=\"#FFFFFF\" cellpadding=1 cellspacing=0 border=1>");
		out.println("<tr><td><b>Name</b></td><td><b>Value</b></td></tr>");
		out.println("<tr><td>mss.boot.time</td><td>" + new Date(Engine.startTime) + "</td></tr>");
		out.println("<tr><td>mss.uptime</td><td>" + getUptime() + "</td></tr>");
		out.println("<tr><td>mss.folder</td><td>" + FileUtil.getBaseDir() + "</td></tr>");
		out.println("<tr><td>servlet.host</td><td>" + context.getServerInfo() + "</td></tr>");
		out.println("<tr><td>servlet.api</td><td>" + context.getMajorVersion() + "." + context.getMinorVersion() + "</td></tr>");		
		out.println("<tr><td>java.vendor</td><td>" + HtmlUtil.escapeHtml(getSystemProperty("java.vendor")) + "</td></tr>");
		out.println("<tr><td>java.version</td><td>" + HtmlUtil.escapeHtml(getSystemProperty("java.version")) + "</td></tr>");
		out.println("<tr><td>java.total.memory</td><td>" + (runtime.totalMemory() / 1024) + "</td></tr>");
		out.println("<tr><td>java.free.memory</td><td>" + (runtime.freeMemory() / 1024) + "</td></tr>");
		out.println("<tr><td>os.name</td><td>" + HtmlUtil.escapeHtml(getSystemProperty("os.name")) + "</td></tr>");
		out.println("<tr><td>os.arch</td><td>" + HtmlUtil.escapeHtml(getSystemProperty("os.arch")) + "</td></tr>");
		out.println("<tr><td>os.version</td><td>" + HtmlUtil.escapeHtml(getSystemProperty("os.version")) + "</td></tr>");
		out.println("<tr><td>db.file.size</td><td>" + Engine.db.dbSize() + "</td></tr>");
		out.println("<tr><td>db.num.records</td><td>" + Engine.db.getSequence() + "</td></tr>");

		out.println(buildStatsRows());

		out.println("</table>");		

		writeFooter(out);
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, which is unchecked, so callers need
	 * no throws clause; a missing stats class therefore aborts the system-information page.
	 */
	private static Class loadClassOrFail(String name) {
		Class clazz;
		try {
		    clazz = ClassFinder.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		return clazz;
	}

	/**
	 * Renders one table row per field declared on the stats class, read with get(null) as static
	 * values; a field that throws when read, such as an instance or inaccessible field, is left
	 * out.
	 */
	private String buildStatsRows() {
		
		StringBuffer buf = new StringBuffer();

		Class myClass;
		// Uses the cached class when it is set, otherwise looks it up and caches it; the class
		// object must be known first because the lock below is taken on it.
		if (statsClass != null) {
			myClass = statsClass;
		}
		else {
			myClass = loadClassOrFail("stats");
			statsClass = myClass;
		}
		
		// Fields are read while holding the class object's monitor, which any other code
		// synchronizing on that same class also uses.
		synchronized (myClass) {
			if (statsClass != null) {
				myClass = statsClass;
			}
			else {
				myClass = loadClassOrFail("stats");
				statsClass = myClass;
			}

			Field[] fields = myClass.getDeclaredFields();
			for (int fieldCount = 0; fieldCount < fields.length; fieldCount++) {
				try {
					buf.append("<tr><td>stats." + fields[fieldCount].getName() + "</td><td>" + fields[fieldCount].get(null) + "</td></tr>");
				}
				catch (Exception e) {
					// do nothing. don't add
				}
			}
		}
		
		return buf.toString();

	}

	/**
	 * preconditions:	outputstream is ready
	 * postconditions:	usage information is exported.
	 */
	public void exportUsageData(HttpServletRequest request) throws IOException {
		
		// Uses the same type switch as the data export; the usage dump is written the same way for
		// either format.
		boolean excel = "excel".equals(request.getParameter("type"));

		response.setContentType(excel ? "application/vnd.ms-excel" : "text/plain");

		PrintWriter out = response.getWriter();

		Engine.usage.dumpUsage(out);

	}

	/**
	 * Form for the data export; its fields from, to, filter and type are the parameters
	 * exportMySpeedData reads, and blank dates there mean the defaults.
	 */
	private void showExportMySpeedForm() throws IOException {
		
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		writeHeader(out);
		
		out.println("<font size=\"+2\">MySpeed Server Administration</font><br>");		
		out.println(buildBreadcrumb() +
					HtmlUtil.anchor(mainMenuUrl(), "Main Menu") + " &#187; " +
					HtmlUtil.anchor(exportUrl(), "Export") + " &#187; " +
					"MySpeed Data" +
					"<br><br>");

		out.println(HtmlUtil.formStart("l", "POST", "exportmyspeed"));

		out.println("<table bgcolor=\"#FFFFFF\" cellpadding=5 cellspacing=0 border=1><tr><td>");
		out.println("<table>");
		out.println("<tr><td>From:</td><td>" + HtmlUtil.textField("from", "", 20) + "</td></tr>");
		out.println("<tr><td>To:</td><td>" + HtmlUtil.textField("to", "", 20) + "</td></tr>");
		out.println("<tr><td>Filter:</td><td>" + HtmlUtil.textField("filter", "", 20) + "</td></tr>");
		out.println("<tr><td>Format:</td><td><select name=\"type\"><option>tsv<option>excel</select></td></tr>");
		out.println("</table> ");
		out.println("<center>" + HtmlUtil.submitButton("Export Now...") + "</center>");
		out.println("</td></tr></table><br>");

		// display database statistics
		out.println("Database has " + Engine.db.getSequence() + " records");
		
		out.println("</form>");

		out.println("<script>document.l.from.focus();document.l.from.select();</script>");

		writeFooter(out);

	}

	/**
	 * Elapsed milliseconds since startup divided by the milliseconds in a day, truncated to three
	 * decimals. Example: 129600000 ms gives 1.5 days, and 0.12345 days prints as 0.123 days.
	 */
	private String getUptime() {
		double days = (System.currentTimeMillis() - Engine.startTime) / (1000.0 * 60 * 60 * 24);
		return (long)(days * 1000) / 1000.0 + " days";
	}

	private String getSystemProperty(String key) {
		return System.getProperty(key);
	}

	private void showThreadMonitor(boolean showAll) throws IOException {

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		writeHeader(out);

		// Thread.enumerate copies the active threads of the current thread's group and its
		// subgroups into the array and returns how many it stored; threads beyond the 10000 slots
		// are dropped.
		Thread[] array = new Thread[10000];
		int total = Thread.enumerate(array);

		out.println("<font size=\"+2\">MySpeed Server Administration</font><br>");		
		out.println(buildBreadcrumb() + HtmlUtil.anchor(mainMenuUrl(), "Main Menu") + " &#187; Thread Monitor<br><br>");

		out.println("Show: " +
						(showAll ?
							"<b>All</b> | " + HtmlUtil.anchor(getBaseUrl(false) + "/threads/mss", "mss") :
							HtmlUtil.anchor(getBaseUrl(false) + "/threads/all", "all") + " | <b>mss</b>") +
						"<br>");

		out.println("<table bgcolor=\"#FFFFFF\" cellpadding=1 cellspacing=0 border=1>");
		out.println("<tr><td><b>#</b></td><td><b>Prio</b></td><td><b>Name</b></td><td><b>Info</b></td><td><b>Daemon</b></td><td><b>Alive</b></td></tr>");

		for (int i = 0; i < total; i++) {
			Thread thread = array[i];

			String name = thread.getName();
			// Only NamedThread instances supply text for the Info column; other threads get a
			// blank cell.
			String monitor = (thread instanceof NamedThread) ? ((NamedThread) thread).getTargetStatus() : null;

			boolean isMSS = name.startsWith("MSS-");
			boolean isWrapped = thread instanceof NamedThread;

			if (! (showAll || isMSS))
				continue;

			// MSS- threads are tinted, with one colour for NamedThread instances and another for
			// plain threads; all other rows are left uncoloured.
			String color = isMSS ? (isWrapped ? "F0F0FF" : "FFFFF0") : null;

			out.println("<tr" + ((color != null) ? " bgcolor=\"#" + color + "\"" : "") + ">");
			// The # column is the position in the enumerated array, not a thread id, so the same
			// thread can show a different number on another request.
			out.println(" <td align=left>" + i + "</td>");
			out.println(" <td align=center>" + thread.getPriority() + "</td>");
			out.println(" <td align=left>" + HtmlUtil.escapeHtml(thread.getName()) + "</td>");
			out.println(" <td align=left>" + ((monitor != null) ? monitor : "&nbsp;") + "</td>");
			out.println(" <td align=center>" + (thread.isDaemon() ? "YES" : "no") + "</td>");
			out.println(" <td align=center>" + (thread.isAlive() ? "yes" : "NO") + "</td>");
			out.println("</tr>");
		}

		out.println("</table>");		

		writeFooter(out);
	}

	/**
	 * Menu of the two exports; its relative links lead to the GET forms at /exportmyspeed and
	 * /exportusage.
	 */
	private void showExportMenu() throws IOException {

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		writeHeader(out);
		
		out.println("<font size=\"+2\">MySpeed Server Administration</font><br>");		
		out.println(buildBreadcrumb() +
					HtmlUtil.anchor(mainMenuUrl(), "Main Menu") + " &#187; " +
					"Export" + "<br><br>");

		out.println("<table bgcolor=\"#FFFFFF\" cellpadding=1 cellspacing=0 border=1>");
		out.println("<tr><td>");
		out.println("1. " + HtmlUtil.anchor("exportmyspeed", "MySpeed Data") + "<br>");
		out.println("2. " + HtmlUtil.anchor("exportusage", "Usage Information") + "<br>");
		out.println("</td></tr>");
		out.println("</table>");

		writeFooter(out);

	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic type erasure makes this cast unchecked at runtime, so a checked exception passes
		// through callers that never declared it.
		throw (T) thrown;
	}
}
