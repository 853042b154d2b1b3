/*
 * Adds no behaviour of its own: each constructor passes its file, name, descriptor or append flag
 * straight to the matching FileOutputStream constructor, so open failures and writes act exactly
 * as in the base class.
 */
package org.syrovan.live;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class LiveRecorderStream extends FileOutputStream {
	private static final String TAG = LiveRecorderStream.class.getSimpleName();
	
	public LiveRecorderStream(File file) throws FileNotFoundException {
		super(file);
	}

	/**
	 * With append true, writes go after any existing content; with false, an existing file is
	 * truncated first.
	 */
	public LiveRecorderStream(File file, boolean append) throws FileNotFoundException {
		super(file, append);
	}

	public LiveRecorderStream(FileDescriptor fd) {
		super(fd);
	}

	public LiveRecorderStream(String filename) throws FileNotFoundException {
		super(filename);
	}

	public LiveRecorderStream(String name, boolean append) throws FileNotFoundException {
		super(name, append);
	}

}
