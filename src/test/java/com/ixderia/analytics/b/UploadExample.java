/*
 * Runs one end-to-end upload as a printed example. It sets up the same loopback server and
 * telephony values as EventUploaderTest, queues one event per name and uploads once. It then lists
 * what the server received and what the store kept. drain, which EventUploaderTest also imports,
 * is how both classes wait for the uploader's background work.
 */
package com.ixderia.analytics.b;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import com.ixderia.analytics.a.EventRecord;

import eventserver.EventServer;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The uploader's example: queues the events named by -Devents= (comma-separated), uploads them to
 * the event server replacement on loopback, and prints what the server received and what stays
 * stored. mvn -q test -Dtest=UploadExample -Devents=login,start,level1,level2,shop,buy,end
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

	/** Waits until the uploader's queued saves and uploads have run. */
	static void drain(EventUploader uploader) throws Exception {
		// Reads the uploader's executor by reflection; setAccessible makes this work whatever the
		// field's access modifier is.
		Field field = EventUploader.class.getDeclaredField("executor");
		field.setAccessible(true);
		ExecutorService executor = (ExecutorService) field.get(uploader);
		// With no executor there is no queued work to wait for.
		if (executor != null) {
			// Queues an empty task behind the earlier ones and blocks on its Future until that
			// task has run.
			executor.submit(() -> { }).get();
		}
	}

	@Test
	public void run() throws Exception {
		EventServer server = new EventServer();
		AppConfig.UPLOAD_URL = server.url(EventServer.UPLOAD_PATH);
		AppConfig.IP_URL = server.url(EventServer.IP_PATH);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSimSerialNumber("89860012345678901234");

		// Unlike EventUploaderTest's helper, this leaves the uploader's schedule running; the
		// explicit checkAndUpload below does not wait for it.
		EventUploader uploader = new EventUploader(app);
		// By EventUploaderTest's upload rule, the seven default names stamped now to now + 6 send
		// the five newest (level1 to end) and keep login and start stored.
		String[] names = System.getProperty("events", "login,start,level1,level2,shop,buy,end").split(",");
		long now = System.currentTimeMillis();
		for (int i = 0; i < names.length; i++) {
			uploader.addEvent(new EventRecord(names[i], now + i));
		}
		drain(uploader);
		uploader.checkAndUpload();
		drain(uploader);

		for (JSONObject payload : server.received()) {
			System.out.println("received: " + payload.toString(2));
		}
		for (EventRecord record : uploader.store.loadEvents(0)) {
			System.out.println("stored: " + record.toJson());
		}
		server.stop();
	}
}
