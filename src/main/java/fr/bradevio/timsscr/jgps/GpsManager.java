package fr.bradevio.timsscr.jgps;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Manage the acquisition from the GPS. Provide methods to initialise the work and write the acquisition into a file
 * 
 *
 */
public class GpsManager {

	private static final String FILE_NAME_PREFIX = "GPS";
	private Activity parent = null;
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Written by the WorkLauncher thread and read by the sendFile thread.
	 */
	private String currentFile = null;

	/**
	 * Instantiate a KmlFileWriter which links with
	 * OpenStreetMap and GoogleEarth easily.
	 */
	KmlFileWriter gpsWriterFile = null;

	WorkLauncher wl = null;

	/**
	 * Initialise the GPS Manager with the Android context set by parent
	 * @param parent: the Android Activity which can provide the right context
	 */
	public GpsManager(Activity parent) {
		super();
		this.parent = parent;

	}

	/**
	 * Start a new thread to launch the writer and the gps reacquisition
	 */
	public void startNew() {

		wl = new WorkLauncher();
		wl.start();

	}

	/**
	 * Pause provisoirement le gps
	 *
	 */
	public void pause() {
		// Needs a prior startNew() whose thread has already set locationManager and
		// locationListener; otherwise this throws NullPointerException.
		locationManager.removeUpdates(locationListener);
	}

	public boolean isTracking() {
		// Stays true after a failed upload, because the writer is cleared only on success: the
		// next sendFile sends the closed track again.
		return gpsWriterFile != null;
	}

	/**
	 * Closes the Kml File and sends it to the server (ftp
	 * protocol)
	 */
	public void sendFile() {

		Thread t = new Thread() {
			public void run() {
				// The thread ends after the upload.
				Looper.prepare();

				try {
					locationManager.removeUpdates(locationListener);

					// Writes the KML footer before upload so the server receives a complete
					// document. After a failed upload the writer is already closed.
					gpsWriterFile.close();
					FileInputStream input = parent
							.openFileInput(currentFile);

					FTPClient ftp = new FTPClient();

					ftp.connect("ftp.example");
					ftp.login("FTP_USER", "FTP_PASSWORD");
					// File upload
					ftp.enterLocalPassiveMode();
					ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
					boolean sent = ftp.storeFile(currentFile, input);
					input.close();
					ftp.logout();
					ftp.disconnect();
					// A refused login or file leaves the track to be sent again.
					if (!sent)
						throw new IOException(currentFile + " refused by the server");
					Log.e("GpsManager.sendFile", currentFile + "File send");
					// Reached only if every earlier step succeeded; any exception leaves
					// gpsWriterFile and wl set.
					gpsWriterFile = null;
					wl = null;
				} catch (Exception ex) {
					Log.e("GpsManager.sendFile", "Erreur " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		};
		t.start();

	}

	/**
	 * Start the Thread of acquisition / writing
	 */
	private class WorkLauncher extends Thread {

		@Override
		public void run() {

				// A Looper is needed for Toast on this thread, and location callbacks are
				// delivered to it; loop() keeps the thread alive to receive them.
				Looper.prepare();
				// Only warns and ends: the running tracker keeps its writer, file and listener.
				if (gpsWriterFile != null){
					Toast.makeText(parent.getBaseContext(),"Tracker ever launched",
							Toast.LENGTH_SHORT).show();
					return;
				}

				try {
					Date date = new Date();

					SimpleDateFormat trackName = new SimpleDateFormat(
							"yyMMddHHmmss");
					SimpleDateFormat trackDescription = new SimpleDateFormat(
							"dd-MM-yy HH:mm");

					currentFile = FILE_NAME_PREFIX + "-" + trackName.format(date) + ".kml";

					gpsWriterFile = new KmlFileWriter(trackDescription
							.format(date), parent.openFileOutput(currentFile,
							Context.MODE_PRIVATE));

					// pour lancer localisation il faut instancier un locat
					// manager
					locationManager = (LocationManager) parent
							.getSystemService(Context.LOCATION_SERVICE);
					locationListener = new MyLocationListener();
					// At least 30000 ms between fixes, with no minimum distance.
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 30000, 0,
							locationListener);

					Toast.makeText(parent.getBaseContext(),"GPS Tracker launched",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(parent.getBaseContext(),"Can't creat file",
							Toast.LENGTH_SHORT).show();
				}
				Looper.loop();
		}

	}

	/**
	 * Class which listen new datas from the GPS
	 * 
	 *
	 */
	private class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location loc) {

			if (loc != null) {
				Toast.makeText(parent.getBaseContext(),
						"Localisation actuelle :n Lat: " + loc.getLatitude()
								+ "  Lng: " + loc.getLongitude(),
						Toast.LENGTH_SHORT).show();
				try {

					// Null name and description make the writer label the point with its running
					// index.
					gpsWriterFile.writePoint(null, null, loc.getLongitude(), loc.getLatitude());
				} catch (Exception e) {
					Toast.makeText(parent.getBaseContext(),
							"Impossible d'ecrire dans le fichier d'enregistrement",
							Toast.LENGTH_SHORT).show();
				}

			}

		}

		public void onProviderDisabled(String provider) {
			Toast.makeText(parent.getBaseContext(), "Positionnement desactive",
					Toast.LENGTH_SHORT).show();
		}

		public void onProviderEnabled(String provider) {
			Toast.makeText(parent.getBaseContext(), "Positionnement active",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

}
