import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Starts the engine on init and stops it on destroy.
 * 
 */
public class LoadOnStartupServlet extends HttpServlet {

	/**
	 * The engine stops when the container unloads this servlet.
	 */
	public void destroy() {
		Engine.shutdown();
	}

	/**
	 * Load servlet on server startup or deployment
	 */
	public void init() {
		// The engine runs only once the container initializes this servlet, so it must be loaded
		// at startup.
		Engine.start();
	}

	/**
	 * Responds with a plain-text OK.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// A plain OK reply, usable as a liveness check.
		res.setContentType("text/plain");
		res.getWriter().println("OK");
	}
}
