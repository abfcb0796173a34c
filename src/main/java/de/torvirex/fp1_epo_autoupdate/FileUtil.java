package de.torvirex.fp1_epo_autoupdate;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

// File commands, run through the root shell.
public class FileUtil {
	private static String run(String command) throws IOException, TimeoutException, RootDeniedException {
		return RootTools.getShell(true).run(command);
	}

	// Returns the "ls -l" line of the file.
	public static String ls(String path) throws IOException, TimeoutException, RootDeniedException {
		return run("ls -l " + path);
	}

	// Returns "user:group" of the file, null if it can't be read.
	public static String getUserAndGroup(String path) throws IOException, TimeoutException, RootDeniedException {
		String userGroup = run("stat -c %u:%g " + path);
		return userGroup.equals("") ? null : userGroup;
	}

	public static void setUserAndGroup(String path, String userGroup) throws IOException, TimeoutException, RootDeniedException {
		run("chown " + userGroup + " " + path);
	}

	public static void setPermissions(String path, String mode) throws IOException, TimeoutException, RootDeniedException {
		run("chmod " + mode + " " + path);
	}
}
