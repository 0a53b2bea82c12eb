/*
 * Gathers the uploader's fixed limits and timings, plus three settings kept as plain mutable
 * statics. Those three are shared by the whole process, so a change reaches every uploader and
 * outlives the caller that made it. For that reason EventUploaderTest points both URLs at its own
 * server in setUp and puts DEBUG back in tearDown. The store cap shows in numbers: filling
 * MAX_LOCAL_EVENTS (200) and saving once more leaves 196.
 */
package com.ixderia.analytics.b;

/**
 * The uploader's constants, and the settings that a caller sets before creating EventUploader:
 * DEBUG, UPLOAD_URL and IP_URL.
 */
public final class AppConfig
{
	/** Debug mode: every login kept, no daily limit, payload handed to MessageBridge. */
	public static boolean DEBUG = false;

	/** The event server's upload address; nothing is sent until it is set. */
	public static String UPLOAD_URL = null;

	/** The service that answers the device's public IP. */
	public static String IP_URL = "http://203.0.113.22/IP/";

	/** Events kept locally at most. */
	public static final int MAX_LOCAL_EVENTS = 200;

	/** Events uploaded per day at most. */
	public static final int DAILY_UPLOAD_LIMIT = 100;

	/** Seconds between upload checks. */
	public static final int UPLOAD_INTERVAL = 30;

	/** Seconds before the first upload check. */
	public static final int INITIAL_DELAY = 5;

	/** Milliseconds. */
	public static final int CONNECT_TIMEOUT = 5000;

	/** Milliseconds. */
	public static final int SO_TIMEOUT = 5000;

	public static final String GAME_ID = "popfarm";

	public static final String SDK_VERSION = "1.0";
}
