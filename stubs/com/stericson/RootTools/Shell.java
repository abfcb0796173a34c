// Stand-in for the RootTools library's shell: runs each command in this machine's /bin/sh.
package com.stericson.RootTools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Shell {
	// Runs the command and hands back its standard output, without the trailing line break.
	public String run(String command) throws IOException {
		Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return output.trim();
	}
}
