/*
 * Launches ShowResultActivity the way the launcher would, with the server running or with a closed
 * port, then checks the text shown. It also checks the bytes of EPO.DAT, its owner and mode, and
 * the saved last-update time. Each test starts from an old file owned by 1000:1001 with mode
 * rw-------. Any change to the owner or mode can therefore only come from the forced update.
 */
package de.torvirex.fp1_epo_autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.torvirex.fp1_epo_autoupdate.EpoServer.EPO;
import static de.torvirex.fp1_epo_autoupdate.EpoServer.SERVED;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class ShowResultActivityTest {
	@Before
	public void oldFile() throws Exception {
		Files.write(EPO, "old EPO data".getBytes());
		// Setting another owner needs the test JVM to run as uid 0, the same condition
		// RootTools.isAccessGiven checks before the app's shell commands run.
		Files.setAttribute(EPO, "unix:uid", 1000);
		Files.setAttribute(EPO, "unix:gid", 1001);
		Files.setPosixFilePermissions(EPO, PosixFilePermissions.fromString("rw-------"));
	}

	// Starts the app as the launcher does and returns what it shows.
	String launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.torvirex.fp1_epo_autoupdate");
		// Fails if the manifest's launcher entry stops pointing at this activity.
		assertEquals(ShowResultActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs onCreate, which starts the forced fetch that awaitFetcher then waits for.
		ShowResultActivity activity = Robolectric.buildActivity(ShowResultActivity.class, intent).setup().get();
		EpoServer.awaitFetcher();
		return ((TextView)activity.findViewById(R.id.resultView)).getText().toString();
	}

	@Test
	public void forcedUpdateInstallsTheServedFile() throws Exception {
		new EpoServer(true);
		assertTrue(launch().endsWith("Successful.\n"));
		assertArrayEquals(SERVED, Files.readAllBytes(EPO));
		// On other models the file ends up owned by root with mode 644, whatever it was before.
		assertEquals("0:0 rw-r--r--", owner());
		// The last-update setting holds the file's modification time in milliseconds, written as a
		// decimal string.
		assertEquals(Long.toString(EPO.toFile().lastModified()), EpoServer.settings().getString(Settings.COMMON_LAST_UPDATE_KEY, null));
	}

	@Test
	public void alcatelKeepsTheFilesOwner() throws Exception {
		// This model name selects the path that reads the previous user and group and puts them
		// back; the mode is not checked here.
		ShadowBuild.setModel("ALCATEL ONE TOUCH 997D");
		new EpoServer(true);
		assertTrue(launch().contains("Detected user and group: 1000:1001"));
		assertArrayEquals(SERVED, Files.readAllBytes(EPO));
		assertTrue(owner().startsWith("1000:1001 "));
	}

	@Test
	public void unansweredServerLeavesTheFile() throws Exception {
		EpoServer.pointAtClosedPort();
		// The shown text ends with the failure message, here the refused connection.
		assertTrue(launch().endsWith("Connection refused\n"));
		assertEquals("old EPO data", new String(Files.readAllBytes(EPO)));
	}

	String owner() throws Exception {
		// Formats the file's owner and mode, for example "0:0 rw-r--r--".
		return Files.getAttribute(EPO, "unix:uid") + ":" + Files.getAttribute(EPO, "unix:gid") + " " + PosixFilePermissions.toString(Files.getPosixFilePermissions(EPO));
	}
}
