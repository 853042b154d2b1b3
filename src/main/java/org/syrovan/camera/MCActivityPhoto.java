/*
 * Abstract photo-activity base. It adds the error-handling and snapshot interfaces to
 * MCActivityBase and holds no state of its own.
 */
package org.syrovan.camera;

import org.syrovan.asynctask.IActivityErrorHandling;
import org.syrovan.asynctask.IActivitySnapshot;

public abstract class MCActivityPhoto extends MCActivityBase implements IActivityErrorHandling, IActivitySnapshot {
	final private static String LOG_TAG = MCActivityPhoto.class.getSimpleName();
		
	
	public MCActivityPhoto() {
		super();
	}
}
