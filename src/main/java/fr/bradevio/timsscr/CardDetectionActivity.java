/*
 * Finds a smart card reader over USB or Bluetooth, as the card_reader preference selects, and then
 * reads a driver card on a worker thread. A USB reader is opened when the permission broadcast
 * arrives at mUsbReceiver. A Bluetooth reader is taken from a discovery broadcast whose device
 * name contains "FT". Either path stores the connection in the shared field ac, and
 * initCardDetection adds a listener so that inserting a card calls launchThread. The reading flag
 * refuses a new reading while one is running. Text from worker threads reaches the info area
 * through setText, and run reports its result on the UI thread.
 */
package fr.bradevio.timsscr;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.other.usb.AndroidCCIDConnection;
import com.other.usb.BluetoothFTConnection;
import com.other.usb.apdu.connection.ApduConnectionAdapter;
import com.other.usb.apdu.connection.CardConnectionEvent;
import com.other.usb.apdu.connection.CardConnectionListener;

import fr.bradevio.timsscr.i18n.LanguageTranslator;
import fr.bradevio.timsscr.jsmartcard.DriverCardAcquisition;
import fr.bradevio.timsscr.juev.UevProperty;
import fr.bradevio.timsscr.ui.ProgressView;
import fr.bradevio.timsscr.utils.TimsPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CardDetectionActivity extends Activity implements View.OnClickListener, Runnable, ProgressView {

	/**
	 * Custom action used both for the pending intent passed to requestPermission and for
	 * mUsbReceiver's filter, so the permission answer comes back to that receiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * Values of Message.what that pgHandler switches on; it ignores any other value.
	 */
	public static final int MSG_ERR = 0;
	public static final int MSG_CNF = 1;
	public static final int MSG_IND = 2;
	/**
	 * Request code that onActivityResult matches to recognise the answer to the Bluetooth enabling
	 * prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 192;
	/**
	 * Bonded devices, read in searchForReader on the UI thread and walked by its background
	 * thread.
	 */
	private Set<BluetoothDevice> devices;

	/**
	 * Set only by initUsbReader; mUsbReceiver needs it to build the CCID connection.
	 */
	private UsbManager manager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Reader connection shared by both detection paths; null means no reader yet, and a button
	 * press then restarts detection instead of reading.
	 */
	private ApduConnectionAdapter ac=null;
	private Thread readingThread=null;
	
	/**
	 * Created only in searchForReader; bluetoothReceiver dismisses it when a reader matches or
	 * discovery ends.
	 */
	private ProgressDialog progressDialog = null;
	int i = 0xa6;
	/**
	 * When true, the Bluetooth path writes its extra steps to the info area.
	 */
	private boolean debug = true; 
	/**
	 * This receiver is used when the USB reader is plugged (create connection
	 * with reader)
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the custom permission action is handled, the single action in this receiver's
			// filter.
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					// A refusal only logs. A grant with a device opens the connection and sets up
					// card detection.
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							try {
								// Either the constructor or open may throw; the catch below
								// handles both.
								ac = new AndroidCCIDConnection(manager, device);
								ac.open();

								addToInfos(LanguageTranslator.getString("generics.deviceDetected"));
								((Button) findViewById(R.id.btnLaunchSearch))
										.setText(LanguageTranslator.getString("generics.launchRead"));

								// Card detection is set up only after open succeeds, so from then
								// on inserting a card starts a reading.
								initCardDetection();
							} catch (Exception ex) {
								// A connection that did not open is dropped, so the button detects the reader again.
								ac = null;
								addToInfos(LanguageTranslator.getString("generics.deviceDetectionError"));
								Log.e("usb", String.valueOf(ex.getMessage()));
							}
						}
					} else {
						Log.d("usb", "permission denied for device " + device);
					}
				}
			}
		}
	};
	
	
	/**
	 * Registered in searchForReader for the found and discovery-finished actions. It unregisters
	 * itself after a matching device or at the end of discovery, so each search registers it anew.
	 */
	private final BroadcastReceiver bluetoothReceiver =  new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The name may be null here; concatenation prints it as null, and the check below
				// guards indexOf.
				Log.d("CardDetectionActivity", "Device found  = "+ device.getName());
				/* get the right device by name (is enough??) */
				if (device.getName()!=null && -1 != device.getName().indexOf("FT")) {
					mBluetoothAdapter.cancelDiscovery();
					// The connection goes into ac before initCardDetection, which reads that
					// field.
					ac = new BluetoothFTConnection(device);
					initCardDetection();
					// Once unregistered, the receiver no longer gets the discovery-finished
					// broadcast, so the not-found message cannot follow a match.
					unregisterReceiver(this);
					if (debug) { 
						addToInfos("Connexion effectu\u00e9e avec le lecteur bluetooth, ins\u00e9rez la carte pour lancer le t\u00e9l\u00e9chargement"); 
					}
					Log.i("CardDetectionActivity", "Device found and connected " + device.getName());
					// The dialog is dismissed either way; this check only logs when it had already
					// closed.
					if (!progressDialog.isShowing()) {
						Log.i("CardDetectionActivity", "Connection successfully done but progresBar is not showwing()");
					}
					progressDialog.dismiss();
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// If ac is still null when discovery ends, no device name matched.
				if (ac == null) {
					addToInfos("Lecteur bluetooth non trouv\u00e9, assurez vous que le lecteur est allum\u00e9 et cliquer sur le bouton ");
				}
				unregisterReceiver(this);
				if (!progressDialog.isShowing()) {
					Log.i("CardDetectionActivity", "Discovery just ended but progresBar is not showwing()");
				}
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * Indicate the reader is currently reading
	 */
	private boolean reading = false;

	/**
	 * Shows error, confirmation and progress messages sent to it
	 */
	final Handler pgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each message's obj is taken as a String. MSG_ERR and MSG_CNF add it to the info area
			// with a prefix and close the dialog.
			switch (msg.what) {
			case MSG_ERR: {
				String text = (String) msg.obj;
				addToInfos("Error: " + text);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}
			case MSG_CNF: {
				String text = (String) msg.obj;
				addToInfos("Info: " + text);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}
			case MSG_IND:
				if (progressDialog.isShowing()) {
					// MSG_IND writes nothing to the info area and is dropped when no dialog is
					// showing.
					progressDialog.setMessage((String) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LanguageTranslator.getInstance();
		setTitle(LanguageTranslator.getString("generics.cardReading"));
		// The layout must be set before initReader, whose messages go through addToInfos and
		// findViewById.
		setContentView(R.layout.card_reader);
		
		// Detection starts as soon as the screen is created; the button only retries detection or
		// starts a reading.
		initReader();
		Button btnSearch = (Button) findViewById(R.id.btnLaunchSearch);
		btnSearch.setOnClickListener(this);
		
		TextView t = (TextView) findViewById(R.id.infos);
		// Lets the info text scroll, since new lines are added on top and the text keeps growing.
		t.setMovementMethod(new ScrollingMovementMethod());
		
	}

	public void initReader() {
		Log.i("CardDetectionActivity", "reading " + TimsPreference.getInstance(this).getString("card_reader", "USB"));
		// USB is the default when the preference is unset; the comparison is case-sensitive, so
		// any other value, such as "usb", selects Bluetooth.
		if (TimsPreference.getInstance(this).getString("card_reader", "USB").equals("USB")) {
			initUsbReader();
		}
		else {
			initBluetoothReader();
		}
	}
	
	/**
	 * initialize the connection with USB smartcardreader
	 */
	public void initUsbReader() {
		Log.d("CardDetectionActivity", "USB reader initialisation");
		manager = (UsbManager) getSystemService(Context.USB_SERVICE);

		PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);

		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The receiver is registered before any permission request so that the answer broadcast
		// has a listener.
		registerReceiver(mUsbReceiver, filter);

		ArrayList<String> listOfDevice = new ArrayList<String>();
		// Get the list of attached devices
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			Log.i("CardDetectionActivity", "device =" + device.getDeviceName() + " " + device.getProductId() + " " + device.getVendorId());
			// Only two vendor/product pairs are accepted. Vendor 0x76B with product 0xA012 gets a
			// permission request; the same product under another vendor is skipped.
			if ((device.getProductId() == 0xA012 && device.getVendorId() == 0x76B) || (device.getProductId() == 0x5414 && device.getVendorId() == 0x4E6)) {
				Log.i("CardDetectionActivity", "ask for permission on " + device.getDeviceName() + " "+ device.getProductId() + " " + device.getVendorId());
				manager.requestPermission(device, mPermissionIntent);
				// Names are collected only so that the check below can tell whether any supported
				// reader was found.
				listOfDevice.add(device.getDeviceName());

			}
		}

		// The permission answer arrives later by broadcast on this same thread, so ac is still
		// null at this point: the message tells that no supported reader is attached.
		if (ac == null && listOfDevice.isEmpty())
			addToInfos(LanguageTranslator.getString("generics.noDevice"));
		// Create a new ArrayAdapter
		new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listOfDevice);

	}

	/**
	 * initialize the connection with the bluetooth smartcard reader
	 */
	public void initBluetoothReader() {
		if (debug) { addToInfos("Bluetooth reader initialisation"); }
		this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// A null adapter means the device has no Bluetooth, and the search stops here.
		if (this.mBluetoothAdapter == null) {
			if (debug) { addToInfos("Device does not support Bluetooth"); }
			Log.i("CardDetectionActivity", "Device does not support Bluetooth");
		}else if (mBluetoothAdapter.isEnabled()) {
			// With the adapter already enabled the search starts at once; otherwise the prompt
			// below is shown, and the search waits for onActivityResult.
			searchForReader();
		}
		else if (!mBluetoothAdapter.isEnabled()) {
			if (debug) {
				Log.i("CardDetectionActivity", "Ask for bluetooth enabling");
				addToInfos("Ask for bluetooth enabling");
			}
		    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    // The user's answer arrives in onActivityResult with REQUEST_ENABLE_BT.
		    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}
	
	private void searchForReader() {
		Log.d("CardDetectionActivity", "Bluetooth has been enabled");
		// Indeterminate dialog, shown before the receiver is registered so that it exists when the
		// receiver dismisses it.
		progressDialog = ProgressDialog.show(this, "Veuillez patienter", "Connexion avec le lecteur en cours...", true);
		// Read on the UI thread and kept in a field for the worker thread below.
		devices = mBluetoothAdapter.getBondedDevices();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Bonded readers are only announced; the connection still comes from the discovery
				// broadcast.
				for(BluetoothDevice blueDevice: devices){
					if (blueDevice.getName() != null	&& -1 != blueDevice.getName().indexOf("FT")) {
						// setText posts the line to the UI thread.
						setText("Recherche du lecteur bluetooth appair\u00e9 \u00e0 cet appareil (" + blueDevice.getName() + ")");
					}
				}

				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				// The same receiver gets both filters, and discovery starts only after both
				// registrations so that early results have a listener.
				registerReceiver(bluetoothReceiver, filter);
				
				IntentFilter endFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				registerReceiver(bluetoothReceiver, endFilter);
				mBluetoothAdapter.startDiscovery();
			}

		}).start();

	}

	/**
	 * Method called when the bluetooth enabled dialog appears and the user
	 * responds to it
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a refusal, leaves the reader undetected until
		// the button triggers initReader again.
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == RESULT_OK) {
				Log.i("CardDetectionActivity", "Bluetooth enabled by user");
				searchForReader();
			}
		}

	}


	/**
	 * Initialize the detection of smartcard in the reader inserted
	 */
	public void initCardDetection() {
		// Without a connection only a message is shown, so inserting a card cannot start a
		// reading.
		if (this.ac == null) {
			addToInfos("Can't initialize card detection (connection null).");
		} else {
			this.ac.addCardConnectionListener(new CardConnectionListener() {

				@Override
				public void cardRemoved(CardConnectionEvent cce) {
					// Removal only logs; a reading already running is not stopped here.
					Log.i("initCardDetect", "Card removed");
				}

				@Override
				public void cardInserted(CardConnectionEvent cce) {
					Log.i("initCardDetect", "Card inserted");
					// Each insertion tries to start a reading; launchThread refuses it while one
					// is running.
					launchThread();
				}
			});
			Log.i("initCardDetect", "Card detector initialized.");
		}
	}
	
	@Override
	public void onClick(View v) {
		// An empty company_name blocks both detection and reading. For example, with no company
		// set, a press only shows the unknownCompany message.
		if (TimsPreference.getInstance(this).getString("company_name", "").equals("")) 
			addToInfos(LanguageTranslator.getString("generics.unknownCompany"));
		else if (v == this.findViewById(R.id.btnLaunchSearch)) {
			if (this.ac == null) {
				// Passing null clears the info area before detection restarts.
				addToInfos(null);
				addToInfos(LanguageTranslator.getString("generics.readerDetection"));
				// Detection reads the preference again, so a reader type changed in the settings
				// takes effect on this retry.
				this.initReader();
			} else {
				Log.i("CardDetectionActivity", "Click on button, launching card reading");
				this.launchThread();
			}
		}

	}

	/**
	 * Launch a new ReadCardThread (if there is not already one reading) 
	 */
	private void launchThread() {
		// The flag is set here and cleared only in run's UI callback after processing ends.
		if (reading) {
			addToInfos("Reaing in process, can't launch a new one");
		} else {
			reading = true;
			// The activity itself is the Runnable, so run below is the thread body.
			readingThread = new Thread(this);
			readingThread.start();
		}
	}


	/**
	 * Driver card reading method
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// The acquisition gets the shared connection and this activity, which also serves as its
		// progress view; setText posts each line to the UI thread.
		final DriverCardAcquisition acquisition = new DriverCardAcquisition(ac, this);

		acquisition.setProgressView(this);
		
		// process runs on this worker thread and returns a code that is compared with
		// UEV_READ_SUCCESS below.
		final int returnCode = acquisition.process();
				
		// The result and the reset of the flag go through the UI thread, because addToInfos
		// touches views.
		this.runOnUiThread (new Runnable() {
			public void run() { 
				// Any other code is shown with its number.
				if(returnCode == UevProperty.UEV_READ_SUCCESS )
					CardDetectionActivity.this.addToInfos(LanguageTranslator.getString("card.succeedRead"));
				else 
					CardDetectionActivity.this.addToInfos(LanguageTranslator.getString("card.errorRead", 
							String.valueOf(returnCode)));
				// Cleared last, so a new reading stays refused until the result is shown.
				reading = false;
			}
		});
	}


	/**
	 * Add the param string to the details area to inform on the current state
	 * of the application's processes
	 * 
	 * @param toAdd
	 */
	private void addToInfos(final String toAdd) {
		TextView text = (TextView) findViewById(R.id.infos);
		// The newest line goes on top. For example, existing text "B" and toAdd "A" give "A\nB";
		// null clears the whole area instead.
		String str = (toAdd == null) ? "" : toAdd + "\n" + text.getText();

		text.setText(str);
	}

	/**
	 * The numeric progress calls are accepted and ignored; only text progress is shown.
	 */
	@Override
	public void setMinimum(int x) {}

	@Override
	public void setMaximum(int x) {}

	@Override
	public void incrementValue(int x) {}

	/**
	 * Override of the ProgressView interface to update our processes details.
	 */
	@Override
	public void setText(final String text) {

		// Posting to the UI thread lets setText be called from the reading and search threads.
		this.runOnUiThread (new Runnable() {
			public void run() { 
				CardDetectionActivity.this.addToInfos(text);
			}
		});
	}
}
