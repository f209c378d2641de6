import javax.servlet.http.HttpServletRequest;

public class RequestAddress
{
	public static String getClientAddress(HttpServletRequest request)
	{
		String ip = null;
		
		try
		{
			// Any Throwable, Errors included, is swallowed here and also leads to the fallback.
			ip = request.getRemoteAddr();
		}
		catch (Throwable e)
		{
			ip = null; //ignore
		}
		
		//at least return something
		return (ip != null) ? ip : "0.0.0.0";
	}
}
