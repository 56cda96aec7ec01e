/*
 * Checked exception that carries the message of a given SIFError.
 */
package py.com.sif.signer.exception;

public class SIFException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the message is kept. The error object itself is neither stored nor chained as a cause.
	 */
	public SIFException(SIFError error) {
		super(error.getMessage());
	}

}
