/*
 * Drives the main screen's GPS button from start to finish. With gps_activation set, a first click
 * starts location updates and two simulated fixes are recorded. A second click tries an upload
 * that the FTP server refuses, because its one account has another password. A third click, once
 * the account is replaced, sends the kept track as a KML file whose name and placemarks are
 * checked.
 */
package fr.bradevio.timsscr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackTest {

	/**
	 * Builds a GPS fix at the given second. The time is stored in milliseconds and the elapsed
	 * realtime in nanoseconds, so 130 gives 130000 ms and 130000000000 ns.
	 */
	private static Location location(double longitude, double latitude, long seconds) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setTime(seconds * 1000);
		location.setElapsedRealtimeNanos(seconds * 1000000000L);
		return location;
	}

	@Test
	public void gpsButtonTracksLocationsThenSendsTheTrack() throws Exception {
		TestSupport.preferences().edit().putBoolean("gps_activation", true).commit();
		// The account's password is "other", so the upload below fails until the account is
		// replaced with FTP_PASSWORD.
		FakeFtpServer ftp = TestSupport.startFtp("FTP_USER", "other");
		try {
			MainActivity main = Robolectric.setupActivity(MainActivity.class);
			LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
			main.findViewById(R.id.startGpsBtn).performClick();
			// Runs the main looper until the click has registered a location listener, so the
			// simulated fixes below have somewhere to go.
			TestSupport.waitFor(() -> !shadowOf(manager).getRequestLocationUpdateListeners().isEmpty());

			shadowOf(manager).simulateLocation(location(2.35, 48.85, 100));
			shadowOf(manager).simulateLocation(location(2.36, 48.86, 130));
			// The second fix showing in a toast means both fixes were taken before the send is
			// tried.
			TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Lng: 2.36"));
			// A refused upload keeps the track, which the next click sends.
			main.findViewById(R.id.startGpsBtn).performClick();
			TestSupport.waitFor(() -> !ShadowLog.getLogsForTag("GpsManager.sendFile").isEmpty());
			assertTrue(ShadowLog.getLogsForTag("GpsManager.sendFile").get(0).msg.startsWith("Erreur"));
			// An account for the same user name, with the password that the next upload logs in
			// with.
			ftp.addUserAccount(new UserAccount("FTP_USER", "FTP_PASSWORD", "/"));
			main.findViewById(R.id.startGpsBtn).performClick();
			TestSupport.waitFor(() -> ShadowLog.getLogsForTag("GpsManager.sendFile").stream().anyMatch(log -> log.msg.endsWith("File send")));

			List<String> names = TestSupport.ftpNames(ftp);
			assertTrue(names.get(0), names.get(0).matches("GPS-\\d{12}\\.kml"));
			String kml = new String(TestSupport.ftpFile(ftp, names.get(0)));
			// Splitting on the tag gives one more piece than there are placemarks, so this counts
			// one placemark per fix.
			assertEquals(2, kml.split("<Placemark>").length - 1);
			assertTrue(kml, kml.contains("<coordinates>2.35,48.85</coordinates>") && kml.contains("<coordinates>2.36,48.86</coordinates>"));
			assertTrue(kml.endsWith("</Document></kml>"));
			// After the successful send, no location listener is left registered.
			assertTrue(shadowOf(manager).getRequestLocationUpdateListeners().isEmpty());
		} finally {
			// Stopping in finally frees port 21 for the next test's server even when an assertion
			// fails.
			ftp.stop();
		}
	}
}
