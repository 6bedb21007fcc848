/*
 * Main menu screen. It points System.out at a log file in the public Downloads folder and hides
 * the GPS button when gps_activation is false. Its buttons and menu open CardDetectionActivity,
 * UevDetectionActivity or the settings. The GPS button starts a new track when GpsManager is not
 * tracking and sends the file while it is.
 */
package fr.bradevio.timsscr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import fr.bradevio.timsscr.i18n.LanguageTranslator;
import fr.bradevio.timsscr.jgps.GpsManager;
import fr.bradevio.timsscr.utils.TimsPreference;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class MainActivity extends Activity implements View.OnClickListener{
	
	public static int debug = 0;
	private GpsManager gps = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		try {
			// Each launch points System.out at logfile.txt. PrintStream truncates an existing
			// file, so only the latest run's output is kept.
			File filename = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/logfile.txt");
			Log.d("a", filename.getAbsolutePath());
			// createNewFile does nothing and returns false when the file already exists.
			filename.createNewFile();
			PrintStream ps = new PrintStream(filename);
			System.setOut(ps);

			// logcat.txt is only created here, empty; nothing in this code writes to it.
			File filename2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/logcat.txt");
			filename2.createNewFile();
		} catch (IOException e) {
			// A failure only prints the stack trace; the screen still loads, and System.out stays
			// unchanged if the stream was never set.
			e.printStackTrace();
		}
		LanguageTranslator.getInstance();
		setContentView(R.layout.activity_main);

		if (TimsPreference.getInstance(this).getBoolean("gps_activation")==false) {
			ImageButton gpsBtn = (ImageButton) findViewById(R.id.startGpsBtn);
			// The button is made invisible but still exists, so the findViewById call below still
			// finds it and can attach the listener.
			gpsBtn.setVisibility(View.INVISIBLE);
		}
		
		((ImageButton) findViewById(R.id.readerBtn)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btnReadUEV)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.startGpsBtn)).setOnClickListener(this);
		
		// Built once each time the activity is created; the GPS button drives it.
		gps = new GpsManager(this);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Start the requiered activity according to the id of the clicked button 
	 * @param v the View object that was clicked
	 */
	@Override
	public void onClick(View v) {
		if (v == findViewById(R.id.readerBtn)) {
			Intent monIntent = new Intent(this,CardDetectionActivity.class);
			startActivity(monIntent);
		}
		else if (v == findViewById(R.id.btnReadUEV)) {
			Log.d("MainActivity", "StartUEV");
			Intent monIntent = new Intent(this,UevDetectionActivity.class);
			startActivity(monIntent);
		}
		else if (v == findViewById(R.id.startGpsBtn)) {
			// The first press starts a new track; a press while tracking sends the file instead.
			if (!gps.isTracking())
				gps.startNew();
			else
				gps.sendFile();
		}
	}

	/**
	 * Responds to the selection of an options menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId()) {
		case R.id.action_settings:
			// go to settings
			Intent monIntent = new Intent(this,SettingsActivity.class);
			startActivity(monIntent);
			break;		
		case R.id.menu_about:
		// About and refresh are consumed with no action, so the method still returns true.
		case R.id.menu_refresh:
			break;
		default:
			// Any other item goes to the framework, whose answer is returned.
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
}
