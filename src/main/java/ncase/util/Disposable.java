package ncase.util;

/**
 * Interface implemented by classes that can be explicitly disposed.
 */

public interface Disposable {

	/**
	 * Do necessary cleanup for disposal.
	 */

	public void dispose();
}
