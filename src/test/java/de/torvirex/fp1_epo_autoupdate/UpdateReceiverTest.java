/*
 * Sends real connectivity broadcasts to UpdateReceiver with a shadowed active network and checks
 * what the background update leaves behind. It looks at the contents of EPO.DAT, the number of
 * server requests, and the notifications before and after the delayed clear. Each test starts from
 * a file one hour old, a last-update time of 0 and a connected Wi-Fi network. Single tests then
 * change the network type or the time.
 */
package de.torvirex.fp1_epo_autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.torvirex.fp1_epo_autoupdate.EpoServer.EPO;
import static de.torvirex.fp1_epo_autoupdate.EpoServer.SERVED;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void oldFileOnWifi() throws Exception {
		Files.write(EPO, "old EPO data".getBytes());
		// 3600000 ms is one hour.
		EPO.toFile().setLastModified(System.currentTimeMillis() - 3600000);
		// A last update at time 0 lies outside any interval, so the update is due.
		EpoServer.settings().edit().putString(Settings.COMMON_LAST_UPDATE_KEY, "0").commit();
		network(ConnectivityManager.TYPE_WIFI);
	}

	void network(int type) {
		// Both states are CONNECTED, so isConnected() is true and only the type decides.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	// Sends the broadcast, lets the update run and returns the notifications it shows before clear.
	List<Notification> networkChanged() throws Exception {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		EpoServer.awaitFetcher();
		return notifications();
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	List<Notification> afterClear() {
		// Advancing the main looper by exactly the clear delay runs the cancel that
		// NotificationUtil.clear posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Settings.CLEAR_NOTIFICATIONS_TIMEOUT));
		return notifications();
	}

	String text(Notification notification) {
		return notification.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void wifiInstallsTheFileThroughNotifications() throws Exception {
		new EpoServer(true);
		List<Notification> shown = networkChanged();
		assertArrayEquals(SERVED, Files.readAllBytes(EPO));
		// Every info message uses the same progress id, so each one replaces the one before and
		// only the last remains.
		assertEquals(1, shown.size());
		assertEquals("Last update time saved.", text(shown.get(0)));
		assertTrue(afterClear().isEmpty());
	}

	@Test
	public void withinTheIntervalNothingIsFetched() throws Exception {
		EpoServer server = new EpoServer(true);
		// A last update at the current time is inside the interval, so the server must get no
		// request.
		EpoServer.settings().edit().putString(Settings.COMMON_LAST_UPDATE_KEY, Long.toString(System.currentTimeMillis())).commit();
		networkChanged();
		assertEquals(0, server.requests.get());
		assertTrue(afterClear().isEmpty());
	}

	@Test
	public void wifiOnlyDoesNotRunOnMobileData() throws Exception {
		EpoServer server = new EpoServer(true);
		// Passes only while the default Wi-Fi-only setting is "true", since the test sets no value
		// of its own.
		network(ConnectivityManager.TYPE_MOBILE);
		assertTrue(networkChanged().isEmpty());
		assertEquals(0, server.requests.get());
	}

	@Test
	public void aFailedRunLeavesAnError() throws Exception {
		new EpoServer(false);
		networkChanged();
		List<Notification> left = afterClear();
		assertEquals(1, left.size());
		// The clear cancels only the progress id, so the error notification, which has its own id,
		// is what is left.
		assertEquals("Download incomplete", text(left.get(0)));
		assertEquals("old EPO data", new String(Files.readAllBytes(EPO)));
	}

	@Test
	public void anUnreachableServerLeavesAnError() throws Exception {
		EpoServer.pointAtClosedPort();
		networkChanged();
		// A refused connection likewise leaves exactly one lasting error notification.
		assertEquals(1, afterClear().size());
	}
}
