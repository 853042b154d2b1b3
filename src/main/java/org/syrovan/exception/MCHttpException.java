/*
 * Checked exception for HTTP client failures; being an MCException, any handler for MCException
 * also catches it.
 */
package org.syrovan.exception;

/**
 * Exception of the HTTP clients
 */
public class MCHttpException extends MCException {
	private static final long serialVersionUID = 1L;

	public MCHttpException(String message) {
		super(message);
	}

	public MCHttpException(String message, Throwable cause) {
		super(message, cause);
	}

	public MCHttpException(Throwable cause) {
		super(cause);
	}
}
