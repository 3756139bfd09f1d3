package ElreRo;

/**
 * Readers pass exception messages here, which can be null.
 */
public interface ErrorListener {
	/**
	 * Event fired when the reader reports an error.
	 *
	 * @param error
	 *            String containing the error message.
	 */
	public void Error(String error);
}
