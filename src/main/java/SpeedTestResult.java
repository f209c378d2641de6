/*
 * Holds one submitted speed test result and moves it between a servlet request, a stored key=value
 * log line and HTML or tab-separated reports. The request constructor reads and checks the query
 * parameters, takes a sequence id, saves a trace of the request through Engine.db and then starts
 * a daemon thread whose run() resolves the host name and stores the record. The line constructor
 * reads back the one-letter keys that toLogString writes. fromRequest and fromLine are the public
 * entry points and return null for invalid results. The static report writers load one page of
 * records and print them from the last array element to the first.
 */
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class SpeedTestResult
        implements Runnable, Reportable {
    private long time;                //submission time
    private String ip;               //client ip
    /**
     * A value of -1 in these numeric fields means the parameter was missing or did not parse.
     */
    private long downloadBps = -1;    //client download bits/sec
    private long uploadBps = -1;      //client upload bits/sec
    private int qos = -1;              //Quality Of Service
    private int rtt = -1;              //round trip time
    private int maxPause = -1;         //max network pause
    /**
     * Set only by run() or by the line constructor: "-" when reverse lookup gives back the address
     * itself, "?" when lookup fails.
     */
    private String hostName;           //verified client host name
    private String testId;             //test id
    private String sid;                //session id (optional)

    /**
     * Column order matches toTabString and writeTsv rows; writeHtmlTable splits this string on
     * tabs to build its header cells.
     */
    public static String columnHeaders() {
        return "Date/Time\tIP Address\tVerified Host Name\tSID\tDownload bps\tUpload bps\tMaxPause\tRTT\tQOS\tDetail";
    }

    public String getTestId() {
        return testId;
    }

    private String readSid(HttpServletRequest request) {
        String sid = HtmlUtil.sanitize(request.getParameter("sid"), 40);
        // An empty sanitized value becomes null, so every output prints "-" for it.
        return (sid != null && sid.length() > 0) ? sid : null;
    }

    private static String orDash(String s) {
        return (s != null) ? s : "-";
    }

    private int readIntParam(HttpServletRequest request, String key) {
        String param = request.getParameter(key);
        return ServerUtils.parseInt(param, -1);
    }

    /**
     * Each key is one letter so the line constructor can switch on the first character; writes
     * "key=value" pairs separated by tabs.
     */
    public String toLogString() {
        StringBuffer sb = new StringBuffer();
        sb.append("t=").append(time).append('\t');
        sb.append("a=").append(ip).append('\t');
        sb.append("d=").append(downloadBps).append('\t');
        sb.append("u=").append(uploadBps).append('\t');
        sb.append("q=").append(qos).append('\t');
        sb.append("r=").append(rtt).append('\t');
        sb.append("p=").append(maxPause).append('\t');
        sb.append("h=").append(hostName).append('\t');
        sb.append("s=").append(orDash(sid)).append('\t');
        sb.append("I=").append(testId);
        return sb.toString();
    }

    public static void writeTestById(String id, PrintWriter out) {
        byte[] testData = Engine.db.loadDetail(id);
        out.println((testData != null) ? ServerUtils.bytesToString(testData) : "ID '" + id + "' NOT FOUND");
    }

    /**
     * Negative means "not supplied", e.g. -1 gives "-" while 0 gives "0".
     */
    private static String formatOrDash(long v) {
        return (v >= 0) ? (v + "") : "-";
    }

    public String toTabString() {
        StringBuffer sb = new StringBuffer();
        sb.append(ServerUtils.formatDate(time));
        sb.append('\t').append(ip);
        sb.append('\t').append(hostName);
        sb.append('\t').append(orDash(sid));
        sb.append('\t').append(formatOrDash(downloadBps));
        sb.append('\t').append(formatOrDash(uploadBps));
        sb.append('\t').append(formatOrDash(maxPause));
        sb.append('\t').append(formatOrDash(rtt));
        sb.append('\t').append(formatOrDash(qos));
        sb.append('\t').append(testId);
        return sb.toString();
    }

    private SpeedTestResult(HttpServletRequest request) {
        // A valid "ip" parameter takes precedence over the connection's address.
        String ipAddr = readIpParam(request);        //check client address for validity
        time = System.currentTimeMillis();
        ip = (ipAddr != null) ? ipAddr : ServerUtils.getClientIp(request);

        downloadBps = readLongParam(request, "d");
        uploadBps = readLongParam(request, "u");
        qos = readIntParam(request, "q");
        rtt = readIntParam(request, "rtt");
        maxPause = readIntParam(request, "maxpause");
        sid = readSid(request);

        // Rejected data leaves testId null, so isValid() fails and fromRequest returns null; no
        // sequence number is taken and nothing is saved.
        if (downloadBps < 0 || uploadBps < 0 || qos < 0) {
            System.err.println("MSS: Bad test data submitted");
            return;
        }
        testId = Integer.toString(Engine.db.nextSequence());
        String traceData = request.getParameter("i");

        if (traceData == null) {
            traceData = "";
        }

        // Trace text is capped at 131072 characters, then "..." marks the cut.
        if (traceData != null && traceData.length() > 128 * 1024) {
            traceData = traceData.substring(0, 128 * 1024) + "...";
        }

        traceData += "--------------------------------------------------------------------------------\n";
        // Shows the connection address next to the validated "ip" parameter, which prints as
        // "null" when absent.
        traceData += "CLIENT HTTP HEADERS " + ServerUtils.getClientIp(request) + " (" + ipAddr + ")" + "\n";
        Enumeration e = request.getHeaderNames();
        while (e.hasMoreElements()) {
            String headerName = e.nextElement().toString();
            // A header may carry several values; each gets its own line.
            Enumeration values = request.getHeaders(headerName);
            while (values.hasMoreElements()) {
                traceData += " " + headerName + "=" + values.nextElement() + "\n";
            }
        }

        // The detail is saved before the background thread stores the record, so a listed test id
        // can already link to its detail.
        Engine.db.saveDetail(testId, traceData);
        // The reverse DNS lookup in run() happens off the request thread; as a daemon it does not
        // keep the JVM alive.
        Thread t = new NamedThread(this, "MSS-Test.SaveToDatabase");
        t.setDaemon(true);
        t.start();
    }

    private SpeedTestResult(String line) {
        line = line.trim();
        String sep = findDelimiter(line);
        StringTokenizer st = new StringTokenizer(line, sep);

        while (st.hasMoreElements()) {
            String token = st.nextToken();
            int index = token.indexOf('=');
            // index > 0 skips tokens with no key before '='; unknown keys fall through the switch
            // and are ignored, so their fields keep their defaults.
            if (index > 0) {
                char key = token.substring(0, index).charAt(0);
                String value = token.substring(index + 1);

                switch (key) {
                    case 't':
                        time = ServerUtils.parseLong(value, -1);
                        break;
                    case 'a':
                        ip = value;
                        break;
                    case 'd':
                        downloadBps = ServerUtils.parseLong(value, -1);
                        break;
                    case 'u':
                        uploadBps = ServerUtils.parseLong(value, -1);
                        break;
                    case 'q':
                        qos = ServerUtils.parseInt(value, -1);
                        break;
                    case 'r':
                        rtt = ServerUtils.parseInt(value, -1);
                        break;
                    case 'p':
                        maxPause = ServerUtils.parseInt(value, -1);
                        break;
                    case 'h':
                        hostName = value;
                        break;
                    case 's':
                        sid = value;
                        break;
                    case 'I':
                        testId = value;
                        break;
                }
            }
        }
    }

    private long readLongParam(HttpServletRequest request, String key) {
        String param = request.getParameter(key);
        return ServerUtils.parseLong(param, -1);
    }

    public long getTime() {
        return time;
    }

    private String readIpParam(HttpServletRequest request) {
        return validateIp(request.getParameter("ip"));
    }

    private static SpeedTestResult[] loadTests(int page) {
        return Engine.db.readRecords(page);
    }

    public String status() {
        return "ip=" + ip;
    }

    public static void writeHtmlTable(int page, String cgi, PrintWriter out) {
        SpeedTestResult[] tests = loadTests(page);
        out.println("<center><table bgcolor=\"#FFFFFF\" cellpadding=1 cellspacing=0 border=1>");
        out.println("<tr bgcolor=\"#C0C0C0\">");

        StringTokenizer st = new StringTokenizer(columnHeaders(), "\t");
        while (st.hasMoreTokens()) {
            out.println(" <td align=center><b>" + st.nextToken() + "</b></td>");
        }
        out.println("</tr>");

        // Rows alternate background colour by index parity.
        for (int i = tests.length - 1; i >= 0; i--) {
            SpeedTestResult test = tests[i];
            String bgColor = ((i & 1) != 0) ? "F8F8F8" : "FFFFFF";
            out.println("<tr bgcolor=\"#" + bgColor + "\">");
            out.println(" <td align=left>" + ServerUtils.formatDate(test.time) + "</td>");
            out.println(" <td align=left>" + HtmlUtil.escapeHtml(test.ip) + "</td>");
            out.println(" <td align=left>" + HtmlUtil.escapeHtml(test.hostName) + "</td>");
            out.println(" <td align=left>" + HtmlUtil.escapeHtml(orDash(test.sid)) + "</td>");
            out.println(" <td align=right>" + formatRate(test.downloadBps) + "</td>");
            out.println(" <td align=right>" + formatRate(test.uploadBps) + "</td>");
            out.println(" <td align=right>" + formatOrDash(test.maxPause) + "</td>");
            out.println(" <td align=right>" + formatOrDash(test.rtt) + "</td>");
            out.println(" <td align=right>" + formatOrDash(test.qos) + "%</td>");
            // The test id becomes a link to the detail page only when detail was saved for it.
            String tidVal = Engine.db.hasDetail(test.testId) ? ("<a href=\"" + cgi + "?id=" + test.testId + "\">" + test.testId + "</a>") : test.testId;
            out.println(" <td align=center>" + tidVal + "</td>");
            out.println("</tr>");
        }
        out.println("</table></center>");
    }

    // tab or comma, whichever appears first; comma by default
    private String findDelimiter(String line) {
        int length = line.length();

        for (int i = 0; i < length; i++) {
            char ch = line.charAt(i);

            if (ch == '\t') {
                return "\t";
            } else if (ch == ',') {
                return ",";
            }
        }

        return ",";
    }

    public static void writeTsv(int page, String cgi, PrintWriter out) {
        SpeedTestResult[] tests = loadTests(page);
        out.println(columnHeaders());

        for (int i = tests.length - 1; i >= 0; i--) {
            SpeedTestResult test = tests[i];
            // The TSV form gives the detail URL as plain text instead of an anchor.
            String tidVal = Engine.db.hasDetail(test.testId) ? (cgi + "?id=" + test.testId) : test.testId;
            out.println(ServerUtils.formatDate(test.time) + "\t" +
                    test.ip + "\t" +
                    test.hostName + "\t" +
                    orDash(test.sid) + "\t" +
                    formatRate(test.downloadBps) + "\t" +
                    formatRate(test.uploadBps) + "\t" +
                    formatOrDash(test.maxPause) + "\t" +
                    formatOrDash(test.rtt) + "\t" +
                    formatOrDash(test.qos) + "\t" +
                    tidVal);
        }
    }

    /**
     * The request constructor always sets time, so there validity depends on testId alone; a
     * parsed line needs both "t" and "I", and an unparsable time gives -1, which still counts as
     * valid.
     */
    public boolean isValid() {
        return time != 0 && testId != null;
    }

    public static SpeedTestResult fromRequest(HttpServletRequest request) {
        SpeedTestResult result = new SpeedTestResult(request);
        return result.isValid() ? result : null;
    }

    public static SpeedTestResult fromLine(String line) {
        SpeedTestResult result = new SpeedTestResult(line);
        return result.isValid() ? result : null;
    }

    public void run() {
        try {
            // For a literal IPv4 address getByName builds the address directly, and getHostName
            // then does the reverse lookup.
            InetAddress address = InetAddress.getByName(ip);
            String verifiedHost = address.getHostName();
            // Names of 128 or more characters are replaced by "name.too.long".
            hostName = verifiedHost.equals(ip) ? "-" : ((verifiedHost.length() < 128) ? verifiedHost : "name.too.long");
        }
        catch (Exception e) {
            hostName = "?";
        }
        // Stored only after hostName is set, so the saved record carries the lookup result.
        Engine.db.store(this);
    }

    private static String formatRate(long v) {
        return (v >= 0) ? ServerUtils.formatNumber(v) : "-";
    }

    private static String validateIp(String ip) {
        try {
            StringTokenizer st = new StringTokenizer(ip, ".");

            int a = Integer.parseInt(st.nextToken());
            int b = Integer.parseInt(st.nextToken());
            int c = Integer.parseInt(st.nextToken());
            int d = Integer.parseInt(st.nextToken());
            if (st.hasMoreTokens()) {
                return null;
            }
            if (a < 0 || a > 255) {
                return null;
            }
            if (b < 0 || b > 255) {
                return null;
            }
            if (c < 0 || c > 255) {
                return null;
            }
            if (d < 0 || d > 255) {
                return null;
            }
        }
        catch (Exception e) {
            return null;
        }
        return ip;
    }
}
