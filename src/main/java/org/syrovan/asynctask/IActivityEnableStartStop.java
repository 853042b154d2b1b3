package org.syrovan.asynctask;

/**
 * Activity with start and stop buttons
 */
public interface IActivityEnableStartStop {
	void enableStartStopButtons(boolean start, boolean stop);
}
