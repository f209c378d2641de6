package loader;

/**
 * Loads classes by name for the server's reflective lookups.
 */
public class ClassFinder {

	public static Class forName(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}
}
