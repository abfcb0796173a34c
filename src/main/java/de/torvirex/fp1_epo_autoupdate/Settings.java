/*
 * Holds the name of the SharedPreferences file together with its keys and default values, plus
 * timing constants for the interface. Every stored default is a string, even numbers and flags, so
 * readers parse them after reading.
 */
package de.torvirex.fp1_epo_autoupdate;

import java.io.File;

public final class Settings {
	public static final String LOG_DEBUG_TAG = "FP1-EPO-Autoupdate";
	public static final String FILE_NAME = "settings";

	public static final String COMMON_WIFI_ONLY_KEY = "de.torvirex.fp1_epo_autoupdate.Settings.commonWifiOnly";
	public static final String COMMON_WIFI_ONLY_DEFAULT = "true";
	public static final String COMMON_UPDATE_INTERVAL_KEY = "de.torvirex.fp1_epo_autoupdate.Settings.commonUpdateInterval";
	/**
	 * 7200 minutes is 5 days; the fetcher multiplies by 60,000 to get milliseconds.
	 */
	public static final String COMMON_UPDATE_INTERVAL_DEFAULT = "7200"; // in minutes
	public static final String COMMON_LAST_UPDATE_KEY = "de.torvirex.fp1_epo_autoupdate.Settings.commonLastRun";
	/**
	 * Evaluated once when the class is initialized, from the target file's modification time; a
	 * missing file yields "0".
	 */
	public static final String COMMON_LAST_UPDATE_DEFAULT = Long.toString(new File("/data/misc/EPO.DAT").lastModified());

	public static final String HTTP_SERVER_KEY = "de.torvirex.fp1_epo_autoupdate.Settings.httpServer";
	public static final String HTTP_SERVER_DEFAULT = "epodownload.mediatek.com";
	public static final String HTTP_PATH_KEY = "de.torvirex.fp1_epo_autoupdate.Settings.httpPath";
	public static final String HTTP_PATH_DEFAULT = "/EPO.DAT";
	public static final String HTTP_PORT_KEY = "de.torvirex.fp1_epo_autoupdate.Settings.httpPort";
	/**
	 * An empty port means the built URL has no port part.
	 */
	public static final String HTTP_PORT_DEFAULT = "";

	// GUI:
	public static final long STATUS_UPDATE_INTERVAL = 2000; // 2000 milliseconds
	/**
	 * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
	 */
	public static final long OUTDATED_INTERVAL = 2592000000L; // 30 days in milliseconds
	public static final long CLEAR_NOTIFICATIONS_TIMEOUT = 3000; // 3 seconds in milliseconds

}
