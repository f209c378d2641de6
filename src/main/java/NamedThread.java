/**
 * 
 * Supplies status about the target if it implements Reportable.
 * 
 */
public class NamedThread extends Thread {

	private Runnable target;

	public NamedThread(Runnable runnable, String name) {
		super(runnable, name);
		this.target = runnable;
	}

	/**
	 * Gives null when the target is not Reportable or its status() throws.
	 */
	public String getTargetStatus() {
		try {
			return (target instanceof Reportable) ? ((Reportable) target)
					.status() : null;
		} catch (Throwable ignored) {
			return null;
		}
	}
}
