/**
 * Implemented by work that may be abandoned after too long without activity.
 */
public interface Expirable {

	/**
	 * Checks if this object has experienced too much inactivity.
	 */
	public boolean isTimedOut();
}
