package de.torvirex.fp1_epo_autoupdate;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts ShowResultActivity against the EPO server given by -Dserver and -Dport and prints what it shows.
// Run it with: mvn -q test -Dtest=Start -Dserver=127.0.0.1 -Dport=8000
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		EpoServer.pointAt(System.getProperty("server", "127.0.0.1"), System.getProperty("port", "8000"));
		ShowResultActivity activity = Robolectric.buildActivity(ShowResultActivity.class).setup().get();
		EpoServer.awaitFetcher();
		System.out.print(((TextView)activity.findViewById(R.id.resultView)).getText());
	}
}
