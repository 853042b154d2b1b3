package org.syrovan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs a stand-in of stubs/ with Debian's python on 127.0.0.1 and a free port
 * (it prints "PORT n" once it listens), and stops it.
 */
public final class StandIn implements AutoCloseable {

	private final Process process;
	private final int port;

	private StandIn(Process process, int port) {
		this.process = process;
		this.port = port;
	}

	/** stubs/script with port 0 and the given arguments */
	public static StandIn start(String script, String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList("/usr/bin/python3", "stubs/" + script, "0"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = output.readLine()) != null) {
			if (line.startsWith("PORT ")) {
				return new StandIn(process, Integer.parseInt(line.substring(5).trim()));
			}
		}
		process.destroy();
		throw new IOException(script + " ended before listening");
	}

	public int getPort() {
		return port;
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
