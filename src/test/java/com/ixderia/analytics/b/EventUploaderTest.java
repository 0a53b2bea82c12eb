/*
 * Drives EventUploader and LocalEventStore under Robolectric against a loopback EventServer, so
 * each check sees the HTTP payload that was actually sent. Each test gets a fresh server and
 * network permissions. It also sets a fixed device id and SIM serial, so the IMEI and province in
 * the payload are known in advance. Uploaders run with their schedule stopped and are moved only
 * by explicit addEvent and checkAndUpload calls. drain follows each call because that work runs on
 * the uploader's executor. The store tests call LocalEventStore directly to pin down its ordering,
 * cap and daily-count rules.
 */
package com.ixderia.analytics.b;

import static com.ixderia.analytics.b.UploadExample.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.ixderia.analytics.a.EventRecord;

import eventserver.EventServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventUploaderTest {
	/**
	 * One base time per test: events stamped now + i have strictly rising times, so the
	 * time-sorted orders asserted below are fixed.
	 */
	private final long now = System.currentTimeMillis();
	private EventServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new EventServer();
		// The IP path answers with the caller's own address, which is why the payload's ip is
		// 127.0.0.1.
		AppConfig.UPLOAD_URL = server.url(EventServer.UPLOAD_PATH);
		AppConfig.IP_URL = server.url(EventServer.IP_PATH);
		app = RuntimeEnvironment.getApplication();
		// Without ACCESS_NETWORK_STATE an upload is skipped, as noPermissionOrNoNetworkSkipsUpload
		// shows, so every other test needs it granted.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("860000000000001");
		// Characters 8 and 9 of this serial are "34", the province that the upload test expects.
		shadowOf(tm).setSimSerialNumber("89860012345678901234");
	}

	@After
	public void tearDown() {
		server.stop();
		// DEBUG and the handler are statics that outlive the test, so without this reset they
		// would carry over into the next test.
		AppConfig.DEBUG = false;
		MessageBridge.mHandler = null;
	}

	/** An uploader whose schedule is stopped, so that only the test's calls run, with the events queued. */
	private EventUploader uploader(int events) throws Exception {
		EventUploader uploader = new EventUploader(app);
		uploader.scheduler.shutdownNow();
		for (int i = 0; i < events; i++) {
			uploader.addEvent(new EventRecord("e" + i, now + i));
		}
		drain(uploader);
		return uploader;
	}

	private static List<String> names(List<EventRecord> records) {
		List<String> names = new ArrayList<String>();
		for (EventRecord record : records) {
			names.add(record.eventName);
		}
		return names;
	}

	private static void upload(EventUploader uploader) throws Exception {
		// The upload runs on the uploader's executor, so drain must finish before the server or
		// the store is checked.
		uploader.checkAndUpload();
		drain(uploader);
	}

	@Test
	public void queueKeepsOneLoginADay() throws Exception {
		EventUploader uploader = uploader(0);
		uploader.addEvent(new EventRecord("login", now));
		// Waits until the first login is stored, so the second login meets an existing login time
		// and is dropped.
		drain(uploader);
		uploader.addEvent(new EventRecord("level", now + 1));
		uploader.addEvent(new EventRecord("login", now + 2));
		drain(uploader);
		assertEquals(Arrays.asList("login", "level"), names(uploader.store.loadEvents(0)));

		AppConfig.DEBUG = true;
		uploader.addEvent(new EventRecord("login", now + 3));
		drain(uploader);
		assertEquals(Arrays.asList("login", "level", "login"), names(uploader.store.loadEvents(0)));
	}

	@Test
	public void uploadPostsNewestFiveThenRemovesAndCountsThem() throws Exception {
		EventUploader uploader = uploader(7);
		upload(uploader);

		assertEquals(1, server.received().size());
		JSONObject payload = server.received().get(0);
		assertEquals("127.0.0.1", payload.getString("ip"));
		assertEquals("860000000000001", payload.getString("IMEI"));
		assertEquals("34", payload.getString("province"));
		assertEquals("1.0", payload.getString("verApp"));
		// The five newest events, e2 to e6, are sent oldest first; e0 and e1 stay stored for a
		// later check.
		JSONArray sent = payload.getJSONArray("evenInfo");
		assertEquals(5, sent.length());
		assertEquals("e2", sent.getJSONObject(0).getString("eventName"));
		assertEquals("e6", sent.getJSONObject(4).getString("eventName"));
		assertEquals(Arrays.asList("e0", "e1"), names(uploader.store.loadEvents(0)));
		assertEquals(5, uploader.store.getTodayCount());
	}

	@Test
	public void answerOtherThan2000KeepsEvents() throws Exception {
		// The IP path replies with no resultCode, so the upload meets a reply other than 2000 and
		// must keep its events and its count.
		AppConfig.UPLOAD_URL = server.url(EventServer.IP_PATH);
		EventUploader uploader = uploader(3);
		upload(uploader);
		assertEquals(3, uploader.store.loadEvents(0).size());
		assertEquals(0, uploader.store.getTodayCount());
	}

	@Test
	public void dailyLimitStopsUploads() throws Exception {
		EventUploader uploader = uploader(3);
		uploader.recordTodayCount(AppConfig.DAILY_UPLOAD_LIMIT + 1);
		upload(uploader);
		assertTrue(server.received().isEmpty());

		// At exactly the limit the check still uploads, and the whole batch is counted even past
		// it: 100 + 3 = 103.
		uploader.recordTodayCount(AppConfig.DAILY_UPLOAD_LIMIT);
		upload(uploader);
		assertEquals(1, server.received().size());
		assertEquals(AppConfig.DAILY_UPLOAD_LIMIT + 3, uploader.store.getTodayCount());
	}

	@Test
	public void noPermissionOrNoNetworkSkipsUpload() throws Exception {
		EventUploader uploader = uploader(3);
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		upload(uploader);
		assertTrue(server.received().isEmpty());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		// With the permission back but no active network, the upload is still skipped.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		upload(uploader);
		assertTrue(server.received().isEmpty());
		assertEquals(3, uploader.store.loadEvents(0).size());
	}

	@Test
	public void debugHandsPayloadToBridgeWithoutDailyLimit() throws Exception {
		AppConfig.DEBUG = true;
		final List<Message> bridged = new ArrayList<Message>();
		MessageBridge.mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, because Android recycles the original once
				// handleMessage returns.
				bridged.add(Message.obtain(msg));
			}
		};
		EventUploader uploader = uploader(2);
		uploader.recordTodayCount(AppConfig.DAILY_UPLOAD_LIMIT + 50);
		upload(uploader);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, server.received().size());
		assertEquals(1, bridged.size());
		assertEquals(1, bridged.get(0).what);
		JSONObject payload = new JSONObject((String) bridged.get(0).obj);
		assertEquals(2, payload.getJSONArray("evenInfo").length());
	}

	@Test
	public void storeCapDropsFiveOldest() {
		LocalEventStore store = new LocalEventStore(app);
		for (int i = 0; i < AppConfig.MAX_LOCAL_EVENTS; i++) {
			store.saveEvent(new EventRecord("e" + i, now + i));
		}
		store.saveEvent(new EventRecord("new", now + 1000));
		List<String> kept = names(store.loadEvents(0));
		// A full store drops its five oldest before adding the new event: 200 - 5 + 1 = 196
		// remain, from e5 through "new".
		assertEquals(AppConfig.MAX_LOCAL_EVENTS - 4, kept.size());
		assertEquals("e5", kept.get(0));
		assertEquals("new", kept.get(kept.size() - 1));
	}

	@Test
	public void storeLoadsRemovesCountsAndClears() {
		LocalEventStore store = new LocalEventStore(app);
		assertEquals(-1, store.getLoginTime());
		// Strategy 1 takes the last five stored (each save appends after the sorted rest), sorted by time.
		for (int i = 6; i >= 0; i--) {
			store.saveEvent(new EventRecord(i == 0 ? "login" : "e" + i, now + i));
		}
		assertTrue(store.getLoginTime() >= now);
		// The seven saves leave the stored order e1 to e6 and then login. The last five are e3 to
		// e6 plus login, and sorting them by time puts login (now + 0) first.
		assertEquals(Arrays.asList("login", "e3", "e4", "e5", "e6"), names(store.loadEvents(1)));

		// Freshly built records equal the stored ones by value, so e6 and e5 are found and
		// removed.
		store.removeEvents(Arrays.asList(new EventRecord("e6", now + 6), new EventRecord("e5", now + 5)));
		assertEquals(Arrays.asList("login", "e1", "e2", "e3", "e4"), names(store.loadEvents(0)));

		long today = now / 1000 / 86400;
		// The count is kept as "day#count" with a UTC day number. A count stamped with yesterday's
		// day reads as 0, so the count starts over each day.
		store.setTodayCount((today - 1) + "#40");
		assertEquals(0, store.getTodayCount());
		store.setTodayCount(today + "#40");
		assertEquals(40, store.getTodayCount());

		store.clear();
		assertTrue(store.isEmpty("EVENTS"));
		assertEquals(0, store.getTodayCount());
		assertEquals(-1, store.getLoginTime());
	}

	@Test
	public void provinceOnlyForChinaMobileIccids() {
		assertEquals("23", ProvinceResolver.resolve("89860201234567890123"));
		assertEquals("", ProvinceResolver.resolve("89860112345678901234"));
		assertEquals("", ProvinceResolver.resolve(null));
	}
}
