package oracle.commonx.processes;

/**
 * Something that can be stopped immediately on request.
 */
public interface Stoppable {

	/**
	 * Called to halt the work at once, without waiting for it to finish.
	 */
	void stopNow();

}
