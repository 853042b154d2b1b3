package org.syrovan.asynctask;

/**
 * Activity that asks its tasks for a snapshot
 */
public interface IActivitySnapshot {
	boolean isTakeSnaphot();

	void setTakeSnaphot(boolean takeSnaphot);
}
