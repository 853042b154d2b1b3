package org.syrovan.asynctask;

/**
 * Activity that shows the errors of its tasks
 */
public interface IActivityErrorHandling {
	void setErrorMessage(String errorMessage);

	void displayError();
}
