import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Servlet base class that requires no direct handling of servlet exceptions.
 * Dispatches get/post requests to handleGet()/handlePost() with the servlet
 * request/response in effect.
 * 
 */
public abstract class MyHttpServlet extends HttpServlet {

	/**
	 * Set on each dispatch and read by the helper methods below. Dispatch holds this servlet's
	 * lock, so one request at a time uses them.
	 */
	HttpServletRequest request;
	HttpServletResponse response;

	/**
	 * Returns the request URL without its path info, switched to https when
	 * asked for and the client is not local.
	 */
	public String getBaseUrl(boolean forceHttps) {
		String url = stripPathInfo(getRequestUrl());
		if (forceHttps && !isLocalClient()) {
			url = new Template(url).replaceAll("http:", "https:").toString();
		}
		return url;
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) {
		recorddispatch("post", req, res);
	}

	/**
	 * Counts the hit, stores request and response for the helpers, then dispatches. Runtime
	 * exceptions and errors are recorded and rethrown unchanged.
	 */
	private synchronized void recorddispatch(String method, HttpServletRequest req, HttpServletResponse res) {
		stats.nDispatchHits++;
		this.request = req;
		this.response = res;
		try {
			if ("get".equals(method)) {
				handleGet();
			} else if ("post".equals(method)) {
				handlePost();
			} else {
				throw new RuntimeException("Unknown method " + method);
			}
		} catch (RuntimeException ohno) {
			recordError(ohno);
			throw ohno;
		} catch (Error ohno) {
			recordError(ohno);
			throw ohno;
		} catch (Throwable ohno) {
			// Checked exceptions get here as the declared IOException, or when thrown undeclared
			if (ohno instanceof IOException || ohno instanceof ServletException) {
				recordError(ohno);
			}
			// sneakyThrow never returns; the throw only satisfies the compiler.
			throw MyHttpServlet.<RuntimeException>sneakyThrow(ohno);
		}
	}

	public String getBaseUri() {
		return stripPathInfo(getRequestUri());
	}

	/**
	 * Override when inheriting
	 */
	public abstract void handleGet() throws IOException;

	/**
	 * Override when inheriting
	 */
	public void handlePost() throws IOException {
	}

	private void recordError(Throwable ohno) {
	}

	public String getRequestUrl() {
		try {
			return request.getRequestURL().toString();
		} catch (Throwable e) {
			System.err.println("MyHttpServlet.getRequestURL(): " + e);
			// "error" then flows through stripPathInfo unchanged unless it contains the path info.
			return "error";
		}
	}

	public boolean isLocalClient() {
		String clientIp = RequestAddress.getClientAddress(request);
		return "127.0.0.1".equals(clientIp);
	}

	public String getRequestUri() {
		try {
			return request.getRequestURI();
		} catch (Throwable e) {
			System.err.println("MyHttpServlet.getRequestURI(): " + e);
			return "error";
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) {
		recorddispatch("get", req, res);
	}

	private String stripPathInfo(String url) {
		String pathInfo = getPathInfo();
		// A match at index 0 is not stripped, so the URL never becomes empty.
		int i = pathInfo != null ? url.lastIndexOf(pathInfo) : -1;
		if (i > 0) {
			return url.substring(0, i);
		} else {
			return url;
		}
	}

	public String getPathInfo() {
		try {
			return request.getPathInfo();
		} catch (Throwable e) {
			System.err.println("MyHttpServlet.getPathInfo(): " + e);
			return null;
		}
	}

	public boolean isSecureRequest() {
		try {
			return request.isSecure();
		} catch (Throwable e) {
			System.err.println("MyHttpServlet.isSecure(): " + e);
			return false;
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
