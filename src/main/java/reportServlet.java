/*
 * Serves speed-test session results through the inherited request and response fields. GET with an
 * id writes that one test as plain text; with format xls or tsv it exports one page ("slot") as
 * tab-separated text; otherwise it renders an HTML page wrapping the results table in paging
 * links. POST turns the submitted result into a SpeedTestResult and replies with its test id.
 */
import java.io.IOException;
import java.io.PrintWriter;

public class reportServlet extends MyHttpServlet {
   /**
    * GET shows the results; POST is the client's result submission, whose trace may be too long
    * for a URL.
    */
   public void handleGet() throws IOException {
      renderResults();
   }

   public void handlePost() throws IOException {
      sendSessionId();
   }

   public void renderResults() throws IOException {
      String id = request.getParameter("id");
      String format = request.getParameter("format");
      
      // An id parameter takes precedence, so slot and format are ignored whenever it is present.
      if (id != null) {
         response.setContentType("text/plain");
         SpeedTestResult.writeTestById(id, response.getWriter());         
         return;
      }
      
      String href = ServerUtils.getBaseUrl(request);

      int slot = ServerUtils.parseInt(request.getParameter("slot"), 0);

      // Both exports write the same tab-separated output and differ only in content type.
      if ("xls".equals(format)) {
         PrintWriter out = response.getWriter();
         response.setContentType("application/vnd.ms-excel");
         SpeedTestResult.writeTsv(slot, href, out);
         return;
      } else if ("tsv".equals(format)) {
         PrintWriter out = response.getWriter();
         response.setContentType("text/plain");
         SpeedTestResult.writeTsv(slot, href, out);
         return;
      } 

      int nslots = Engine.db.pageCount();
      
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      out.println("<html>");
      out.println("<head>");
      out.println("<title>MySpeed Session Results</title>");
      out.println("<style type=\"text/css\">BODY, TD, UL, OL, LI {font-family:Verdana,Arial,Helvetica,sans-serif;font-size:10pt;}</style>");
      out.println("</head>");
      out.println("<body text=\"#000000\" bgcolor=\"#f0f0f0\">");
      out.println("<center><font size=6><a href=\"http://www.speedtest.example\">MySpeed</a> (TM) Session Results</font></center>");
      
      out.println("<center>Export: " +
                  "<a href=\"" + href + "?slot="+slot+"&format=xls\">Excel</a>" + 
                  " &#183; <a href=\"" + href + "?slot="+slot+"&format=tsv\">Text</a></center>");
      
      out.println("<br>");
      out.println("<center><table><tr><td>");

      // The "<<" link goes to slot+1 and appears only while slot+1 < nslots; ">>" goes to slot-1
      // and appears only for slot >= 1. With nslots = 3 and slot = 0, only "<<" to slot 1 is
      // shown. The string is built once and printed above and below the table.
      String controls = "<table width=\"100%\"><tr>" +
      "<td align=left>" + (((slot+1) < nslots) ?
                         (" <a href=\"" + href + "?slot="+(slot+1)+"\">&lt;&lt;</a>") : "") + "</td>" +
      "<td align=right>" + ((slot-1 >= 0) ?
                          (" <a href=\"" + href + "?slot="+(slot-1)+"\">&gt;&gt;</a>") : "") + "</td>" +
      "</tr></table>";

      out.println(controls);

      SpeedTestResult.writeHtmlTable(slot, href, out);

      out.println(controls);

      out.println("</td></tr></table></center>");
      out.println("<br>");
      out.println("<center><small>"+HtmlUtil.anchor(getBaseUrl(false) + "/../admin/mainmenu", "Go to admin main menu")+"</small></center>");

      out.println("</body></html>");
   }

   public void sendSessionId() throws IOException {
      ServerUtils.disableCache(response);
      SpeedTestResult result = SpeedTestResult.fromRequest(request);

      response.setContentType("text/plain");
      PrintWriter out = response.getWriter();
      out.println("OK");
      // A null result still gets "OK", but the id line reads "???".
      out.println("mssid="+(result != null ? result.getTestId() : "???"));
   }
}
