package org.syrovan;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs the HTTP IP camera stand-in stubs/http_camera.py on a free port of 127.0.0.1 and collects its
 * request log ("kind status path?query auth=user:password|-", one line per request). Another stand-in taking the same
 * arguments and printing its port first (stubs/rtsp_camera.py) runs through it too.
 */
public final class HttpCameraStub implements Closeable {

	private final Process process;
	private final int port;
	private final List<String> log = new ArrayList<>();

	private HttpCameraStub(String script, String user, String password) throws IOException {
		// Port 0 lets the script choose a free port, which it prints as its first line. The stubs
		// path is relative to the working directory.
		process = new ProcessBuilder("/usr/bin/python3", new File("stubs/" + script).getAbsolutePath(),
				"--port", "0", "--user", user, "--password", password)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String first = out.readLine();
		// No first line means the script ended before it started listening.
		if (first == null) {
			process.destroy();
			throw new IOException(script + " did not start");
		}
		port = Integer.parseInt(first.trim());
		// Reads stdout until it closes, so the script never blocks on a full pipe, and wakes
		// waitForLog at every line.
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					synchronized (log) {
						log.add(line);
						log.notifyAll();
					}
				}
			} catch (IOException e) {
				// the stand-in stopped
			}
		}, script + " log");
		reader.setDaemon(true);
		reader.start();
	}

	public static HttpCameraStub start(String user, String password) throws IOException {
		return new HttpCameraStub("http_camera.py", user, password);
	}

	/** The stand-in stubs/script (--port 0 --user --password). */
	public static HttpCameraStub start(String script, String user, String password) throws IOException {
		return new HttpCameraStub(script, user, password);
	}

	public int getPort() {
		return port;
	}

	/** The request lines logged so far. */
	public List<String> getLog() {
		synchronized (log) {
			return new ArrayList<>(log);
		}
	}

	/** Waits until a logged request line contains the text; returns that line, or null after the timeout. */
	public String waitForLog(String text, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (log) {
			while (true) {
				// The whole log is scanned each time, so a line logged before the call matches
				// too.
				for (String line : log) {
					if (line.contains(text)) {
						return line;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				// Waits at most the time left. A wake-up for a line that does not match loops back
				// to check again.
				log.wait(left);
			}
		}
	}

	@Override
	public void close() {
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
