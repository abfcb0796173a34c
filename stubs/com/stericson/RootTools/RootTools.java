// Stand-in for the RootTools library: root access is given when this machine's /bin/sh runs as uid 0.
package com.stericson.RootTools;

import com.stericson.RootTools.exceptions.RootDeniedException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeoutException;

public class RootTools {
	public static boolean isAccessGiven() {
		try {
			return new Shell().run("id -u").equals("0");
		} catch (IOException e) {
			return false;
		}
	}

	// Writes over the destination as cp does, so that its owner and mode stay.
	// No remount is needed on this machine, and the only caller keeps no attributes of the source.
	public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
		try {
			Files.write(Paths.get(destination), Files.readAllBytes(Paths.get(source)));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
		if (root && !isAccessGiven())
			throw new RootDeniedException("Root access denied.");
		return new Shell();
	}
}
