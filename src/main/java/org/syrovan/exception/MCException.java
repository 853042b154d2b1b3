/*
 * Checked application exception built from a message, a cause or both; MCHttpException narrows it
 * to HTTP client failures.
 */
package org.syrovan.exception;

/**
 * Exception of the application
 */
public class MCException extends Exception {
	private static final long serialVersionUID = 1L;

	public MCException(String message) {
		super(message);
	}

	public MCException(String message, Throwable cause) {
		super(message, cause);
	}

	public MCException(Throwable cause) {
		super(cause);
	}
}
