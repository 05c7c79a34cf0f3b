package ncase.swing;

/**
 * Interface ProcessListener
 *
 */
public interface ProcessListener {

	/**
	 * Receive feedback about a running process
	 */
	void processFeedback(ProcessEvent event);
}
