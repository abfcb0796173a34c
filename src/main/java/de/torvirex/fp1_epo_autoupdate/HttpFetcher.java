/*
 * Runs in the background to download a data file over HTTP and install it as /data/misc/EPO.DAT
 * with root rights, reporting each step either to an on-screen log or to notifications.
 * doInBackground reads the interval, last update time and server settings, skips the run if the
 * interval has not passed (unless forced), then takes a process-wide permit so that only one
 * instance downloads at a time. It compares the remote Last-Modified date with the local file's
 * date, streams the body into a temp file, checks the byte count, copies it into place as root,
 * fixes owner and mode, and stores the new file's date as the last update. onProgressUpdate and
 * onPostExecute run on the UI thread and route the messages.
 */
package de.torvirex.fp1_epo_autoupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

public class HttpFetcher extends AsyncTask<Object, String, String> {
	/**
	 * Static and with one permit, so it is shared by every instance; tryAcquire is used, so a
	 * second concurrent run aborts instead of waiting.
	 */
	private static final Semaphore lock = new Semaphore(1);
	private Context context = null;
	private ScrollView scrollView = null;
	private TextView resultView = null;
	@Override
	protected String doInBackground(Object... params) {
		String result = "";
		BufferedInputStream input = null;
		FileOutputStream output = null;
		HttpURLConnection connection = null;
		File epoFile = null, tempFile = null;
		boolean lockAcquired = false;
		// Callers must pass, in order, a Context, a TextView or null, a ScrollView, and a Boolean
		// force flag; the ScrollView is only touched when the TextView is non-null.
		context = (Context)params[0];
		resultView = (TextView)params[1];
		scrollView = (ScrollView)params[2];
		// Get the force update flag first:
		boolean forceUpdate = (Boolean)params[3];

		// Log which output is used:
		if (resultView != null){
			Log.d(Settings.LOG_DEBUG_TAG, "Using resultView for logging...");
		} else {
			Log.d(Settings.LOG_DEBUG_TAG, "Using notifications for logging...");
		}

		// Every setting is stored as a string and parsed here, so a non-numeric interval or last
		// update value makes parseLong throw.
		SharedPreferences settings = context.getSharedPreferences(Settings.FILE_NAME, Context.MODE_PRIVATE);

		// Get the interval...
		long updateInterval = Long.parseLong(settings.getString(Settings.COMMON_UPDATE_INTERVAL_KEY, Settings.COMMON_UPDATE_INTERVAL_DEFAULT)) * 60 * 1000; // n * 60 sec * 1000 msec
		// ...date of last update...
		long lastUpdate = Long.parseLong(settings.getString(Settings.COMMON_LAST_UPDATE_KEY, Settings.COMMON_LAST_UPDATE_DEFAULT));
		// ...date of now.
		long now = System.currentTimeMillis();
		// Get other parameters:
		String server =  settings.getString(Settings.HTTP_SERVER_KEY, Settings.HTTP_SERVER_DEFAULT);
		String port =  settings.getString(Settings.HTTP_PORT_KEY, Settings.HTTP_PORT_DEFAULT);
		String path =  settings.getString(Settings.HTTP_PATH_KEY, Settings.HTTP_PATH_DEFAULT);

		// Log (debug) information:
		Log.d(Settings.LOG_DEBUG_TAG, "lastUpdate: " + lastUpdate + ", now: " + now + ", (now - lastUpdate): " + (now - lastUpdate) + ", updateInterval: " + updateInterval);

		// Check if the update interval has ended since our last run and if this isn't a force update:
		if (now - lastUpdate < updateInterval && forceUpdate == false) {
			// Example: with the default 7200 minutes the interval is 432,000,000 ms (5 days); a
			// last update one day ago gives a difference of 86,400,000, which is smaller, so
			// nothing is fetched.
			result = "Successful: Within update interval, update skipped...";
			return result;
		}

		StringBuilder urlSb = new StringBuilder();
		urlSb.append("http://");
		urlSb.append(server);

		// Append the port if one is defined:
		if (!port.equals("")){
			urlSb.append(":");
			urlSb.append(port);
		}

		urlSb.append(path);

		String url = urlSb.toString();

		try {
			if (lock.tryAcquire() == true){
				lockAcquired = true;
				publishProgress("Connecting: " + url);
				URL epoUrl = new URL(url);
				connection = (HttpURLConnection)epoUrl.openConnection();
				// Connect first: getLastModified() would hide a failed connection as date 0.
				connection.connect();
				epoFile = new File("/data/misc/EPO.DAT");
				Log.d(Settings.LOG_DEBUG_TAG, "Last modified: local: " + new Date(epoFile.lastModified()) + ", remote: " + new Date(connection.getLastModified()));

				// Skip the download if the current file is up-to-date, except when forced.
				if(epoFile.lastModified() >= connection.getLastModified() && forceUpdate == false){
					// getLastModified() returns 0 when the header is absent, so any local file
					// date of 0 or later also lands here.
					result = "Successful: Current file has same date or newer.";
					return result;
				}
				if (isCancelled()){
					result = "Canceled.";
					return result;
				}
				input = new BufferedInputStream(connection.getInputStream());
				// The length is -1 when the server sends none, and in that case total can never
				// match, so the run ends as incomplete.
				int fileLength = connection.getContentLength();
				int total = 0;
				Log.d(Settings.LOG_DEBUG_TAG, "Downloading " + fileLength + " bytes...");
				publishProgress("Downloading " + fileLength + " bytes...");
				// The temp file is created in the default temp directory and removed in the
				// finally block whatever the outcome.
				tempFile = File.createTempFile(epoFile.getName(), null);
				output = new FileOutputStream(tempFile);
				byte[] buffer = new byte[4096];
				int count;
				// Cancellation is checked after each chunk of up to 4096 bytes; returning here
				// still runs the cleanup in finally.
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
					total += count;
					publishProgress("Read " + total + " of " + fileLength + " bytes.");
					if (isCancelled()){
						result = "Canceled.";
						return result;
					}
				}
				// Flush the output.
				output.flush();
				// Check if we've downloaded the entire file:
				if (total == fileLength){
					publishProgress(total + " of " + fileLength + " bytes read, download finished.");
				} else {
					result = "Download incomplete";
					return result;
				}

				// Copy the file with superuser privileges:
				if (RootTools.isAccessGiven()) { // root access
					// Dump the current file information:
					publishProgress("File info before copy:" + System.getProperty("line.separator") + FileUtil.ls(epoFile.getPath()));
					// On one device model the owner is read from the existing file before the copy
					// so it can be restored onto the replaced file afterwards.
					String userGroup = null;
					// ALCATEL ONE TOUCH handling.
					if (Build.MODEL.equals("ALCATEL ONE TOUCH 997D")){
						userGroup = FileUtil.getUserAndGroup(epoFile.getPath());
						if (userGroup == null){
							result = "Couldn't detect user and group.";
							return result;
						}
						publishProgress("Detected user and group: " + userGroup);
					}
					if(RootTools.copyFile(tempFile.getAbsolutePath(), epoFile.getAbsolutePath(), true, false)==true){
						publishProgress("File info after copy:" + System.getProperty("line.separator") + FileUtil.ls(epoFile.getPath()));
						// ALCATEL ONE TOUCH handling.
						if (Build.MODEL.equals("ALCATEL ONE TOUCH 997D")){
							FileUtil.setUserAndGroup(epoFile.getPath(), userGroup);
							publishProgress("File info after adjustment:" + System.getProperty("line.separator") +  FileUtil.ls(epoFile.getPath()));
							publishProgress("File copied, permissions adjusted.");
						// Common user and group:
						} else {
							// All other models get owner root:root and mode 644.
							FileUtil.setUserAndGroup(epoFile.getPath(),"0:0");
							FileUtil.setPermissions(epoFile.getPath(),"644");
							
							publishProgress("File info after adjustment:" + System.getProperty("line.separator") +  FileUtil.ls(epoFile.getPath()));
							publishProgress("File copied, permissions adjusted.");
						}
						// Save the modification date of the new file as last update time.
						SharedPreferences.Editor editor = settings.edit();
						// The file's modification time, not the current time, becomes the base for
						// the next interval check.
						editor.putString(Settings.COMMON_LAST_UPDATE_KEY, Long.toString(epoFile.lastModified()));
						// commit() writes synchronously, which is acceptable here because this
						// runs off the UI thread.
						editor.commit();
						Log.d(Settings.LOG_DEBUG_TAG, "Last update time saved.");
						publishProgress("Last update time saved.");
					}else{
						result = "Couldn't copy file.";
						return result;
					}
				}else{
					result = "Root access denied.";
					return result;
				}
				result = "Successful.";
			} else {
				// Reported as success so that, without an on-screen log, no error notification is
				// raised for the skipped run.
				Log.d(Settings.LOG_DEBUG_TAG, "Another instance is already running, aborting...");
				publishProgress("Another instance is already running, aborting...");
				result = "Successful.";
			}
		} catch (MalformedURLException e) {
			// Each caught exception becomes the result text shown by onPostExecute.
			result = e.getMessage();
		} catch (IOException e) {
			result = e.getMessage();
	    } catch (TimeoutException e){
	    	result = "Root access timed out.";
	    } catch (RootDeniedException e) {
	    	result = "Root access denied.";
	    } finally {
			// Runs after every early return in the try block too, so streams, temp file,
			// connection and permit are released on all paths.
			Log.d(Settings.LOG_DEBUG_TAG, "Freeing resources...");
			if (input != null)
				try { input.close(); } catch (IOException ignore) {}
			if (output != null)
				try { output.close(); } catch (IOException ignore) {}
			if (tempFile != null)
				tempFile.delete();
			if (connection != null)
				connection.disconnect();
			// Release the lock only if this instance holds it.
			if (lockAcquired)
				lock.release();
		}
	
		return result;
	}
	
	@Override
	protected void onProgressUpdate(String... progress) {
		// Each message is logged and then either appended to the on-screen log with a scroll to
		// the bottom or shown as an info notification.
		for (String message : progress) {
			Log.d(Settings.LOG_DEBUG_TAG, message);
			if (resultView != null){
				resultView.append(message + System.getProperty("line.separator"));
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			} else {
				// Show a info notification:
				NotificationUtil.showInfo(context, message);
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d(Settings.LOG_DEBUG_TAG, result);
		// With an on-screen log every result is appended; otherwise only results not starting with
		// "Successful" produce an error notification, and the progress notifications are cleared.
		if (resultView != null){
			resultView.append(result + System.getProperty("line.separator"));
			scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		} else {
			// Don't show a dialog upon success when no log was supplied:
			if (result.startsWith("Successful") == false){
				NotificationUtil.showError(context, result);
			}
			// Clear the notifications:
			NotificationUtil.clear(context);
		}
	}
}
