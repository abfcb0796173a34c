package de.torvirex.fp1_epo_autoupdate;

import android.app.Activity;
import android.os.Bundle;

public class ShowResultActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_result);
		// Force an update and show its progress and result:
		new HttpFetcher().execute(this, findViewById(R.id.resultView), findViewById(R.id.scrollView), true);
	}
}
