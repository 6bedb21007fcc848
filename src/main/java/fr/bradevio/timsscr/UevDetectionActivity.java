/*
 * Runs a serial-device screen on top of a PL2303 USB driver. On creation it registers a receiver
 * for USB permission replies, builds the driver, enumerates it and logs the outcome. Button clicks
 * configure the port, write bytes typed as hex, read raw bytes into a text field, or start a
 * background thread that runs UEVAcquisition with the same driver. The activity also serves as
 * that acquisition's progress view, and each log line is posted to the UI thread and placed above
 * the earlier ones, so the newest entry shows first.
 */
package fr.bradevio.timsscr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fr.bradevio.timsscr.i18n.LanguageTranslator;
import fr.bradevio.timsscr.juev.BasicUEVConnection;
import fr.bradevio.timsscr.juev.UEVAcquisition;
import fr.bradevio.timsscr.ui.ProgressView;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class UevDetectionActivity extends Activity implements	View.OnClickListener, Runnable, ProgressView
{
	private static final String TAG = "ahah";
	/**
	 * The same action string goes to the receiver's filter and to the driver constructor, so both
	 * use one action.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	UsbManager manager = null;
	PL2303Driver driver = null;
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action))
			{
				synchronized (this)
				{
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// Only a denial is logged; a granted permission leads to no action here.
					if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					{
						Log.d("usb", "permission denied for device " + device);
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LanguageTranslator.getInstance();
		setTitle(LanguageTranslator.getString("generics.uevReading"));
		// Set the layout
		setContentView(R.layout.uev_reader);

		// On initialise le bouton
		Button btn = (Button) findViewById(R.id.btnLaunchUEV);
		btn.setOnClickListener(this);

		// On initialise le bouton
		btn = (Button) findViewById(R.id.btnReadUEV);
		btn.setOnClickListener(this);

		// On initialise le bouton
		btn = (Button) findViewById(R.id.btnWriteUEV);
		btn.setOnClickListener(this);

		// On initialise le bouton
		btn = (Button) findViewById(R.id.btnConnect);
		btn.setOnClickListener(this);

		((EditText) findViewById(R.id.etWrite)).setText("81EEF081E0");

		addToInfos("Connect to UEV and press launch button ");
		registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
		driver = new PL2303Driver((UsbManager) getSystemService(USB_SERVICE), this, ACTION_USB_PERMISSION);
		// The enumerate result only chooses the logged message; port settings are applied later by
		// the Connect button.
		if (!driver.enumerate())
		{
			addToInfos("no connexion");
		}
		else
		{
			addToInfos("Connected");
		}
	}

	@Override
	public void onClick(View v)
	{
		// Each check compares the clicked view with the view found by id; the ifs are not chained,
		// but a given view matches at most one.
		if (v == (findViewById(R.id.btnLaunchUEV)))
		{
			launchThread();
		}
		if (v == (findViewById(R.id.btnWriteUEV)))
		{
			EditText et = (EditText) findViewById(R.id.etWrite);
			addToInfos("Enter writeDataToSerial");

			if (driver != null && driver.isConnected())
			{
				String strWrite = et.getText().toString();
				addToInfos("PL2303Driver Write(" + strWrite.length() + ") : " + strWrite
						+ " ("+parseString(strWrite));


				// Odd-length or non-hex input gives null, so nothing is written.
				byte[] toSent = parseStringToByteArray(strWrite);
				if (toSent == null)
					return;
				// Bytes are logged as signed decimals, so 0x81 shows as -127.
				for (int x = 0; x < toSent.length; x++)
					addToInfos(String.valueOf(toSent[x]));

				// A negative return counts as failure; any other value is logged as the count.
				int res = driver.write(toSent, toSent.length);
				if (res < 0)
				{
					addToInfos("setup: fail to controlTransfer: " + res);
				}
				else
				{
					addToInfos("res: " + res);
					addToInfos("Leave writeDataToSerial");
				}
			}
		}
		if (v == (findViewById(R.id.btnConnect)))
		{
			// Configure the serial port of the connected driver.
			openUsbSerial();
		}
		if (v == (findViewById(R.id.btnReadUEV)))
		{
			EditText etRead = (EditText) findViewById(R.id.etReadUEV);
			byte[] rbuf = new byte[4096];
			int len;
			int j;
			StringBuffer sbHex = new StringBuffer();
			addToInfos("Enter readDataFromSerial");
			if (driver != null && driver.isConnected())
			{
				len = driver.read(rbuf);
				if (len < 0)
				{
					addToInfos("Fail to bulkTransfer(read data)");
				}
				else if (len > 0)
				{
					for (j = 0; j < len; j++)
					{
						// Each byte is masked to 0–255 and appended as one char, so sbHex holds
						// raw characters, not hex digits.
						sbHex.append((char) (rbuf[j] & 0x000000FF));
					}
					etRead.setText(sbHex.toString());
					Toast.makeText(this, "len=" + len, Toast.LENGTH_SHORT).show();
					try
					{
						// Blocks the UI thread for 50 ms after a non-empty read.
						Thread.sleep(50);

					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					addToInfos("Leave readDataFromSerial");
				}

				else
				{
					addToInfos("read len : 0 ");
					etRead.setText("empty");

				}
			}
		}
	}

	/**
	 * Turns each pair of hex digits into one byte, so "0aFF" gives {10, -1} because 0xFF casts to
	 * a negative byte.
	 */
	public static byte[] parseStringToByteArray(String ch)
	{
		byte[] aEnvoyer = null;
		// An odd length or a non-hex digit returns null, and empty input gives an empty array.
		if (ch.length() % 2 != 0 || !ch.matches("[0-9A-Fa-f]*"))
			System.out.println("Fonctions.parseString# Chaine non valide (caracteres impaires ou non hexadecimaux)");
		else
		{
			aEnvoyer = new byte[ch.length() / 2];
			for (int x = 0; x < ch.length(); x += 2)
			{

				String sTmp = ch.substring(x, x + 2);
				int intVal = Integer.parseInt(sTmp, 16);
				aEnvoyer[x / 2] = (byte) intVal;
			}
		}
		return aEnvoyer;
	}

	/**
	 * Parses like parseStringToByteArray, then decodes the bytes with the platform default
	 * charset; invalid input returns null, which the write log prints as "null".
	 */
	public static String parseString(String ch)
	{
		String aEnvoyer = null;
		if (ch.length() % 2 != 0 || !ch.matches("[0-9A-Fa-f]*"))
			System.out.println("Fonctions.parseString# Chaine" + ch + " non valide (caracteres impaires ou non hexadecimaux)");
		else
		{
			byte[] toSend = new byte[ch.length() / 2];
			for (int x = 0; x < ch.length(); x += 2)
			{

				String sTmp = ch.substring(x, x + 2);
				int intVal = Integer.parseInt(sTmp, 16);
				toSend[x / 2] = (byte) intVal;
			}

			aEnvoyer = new String(toSend);
		}

		return aEnvoyer;
	}

	private void openUsbSerial()
	{
		addToInfos("Enter  openUsbSerial");
		// With a null or unconnected driver, the port is not configured; a disconnected driver
		// only produces the enter and leave lines.
		if (driver != null)
		{
			if (driver.isConnected())
			{
				addToInfos("openUsbSerial : isConnected ");
				if (!driver.InitByPortSetting(PL2303Driver.BaudRate.B9600, PL2303Driver.DataBits.D8,
						PL2303Driver.StopBits.S1, PL2303Driver.Parity.EVEN, PL2303Driver.FlowControl.OFF))
				{
					Toast.makeText(this, "cannot open, maybe no permission", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(this, "connected", Toast.LENGTH_SHORT).show();
				}
			}
			addToInfos("Leave openUsbSerial");
		}
	}

	/**
	 * Each press starts a new thread, so repeated presses can run several acquisitions at once on
	 * the same driver.
	 */
	private void launchThread()
	{
		// On lance le thread.
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Runs off the UI thread, so every log update goes through runOnUiThread; an exception from
	 * the acquisition is caught and logged, not rethrown.
	 */
	@Override
	public void run()
	{

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				addToInfos("Launching...");
			}
		});
		try
		{

			UEVAcquisition tmp = new UEVAcquisition(this);
			tmp.setProgressView(this);
			tmp.setConnector(driver);
			final int returnCode = tmp.process();

			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Any code other than BasicUEVConnection.SUCCESS is shown as an error with its
					// number.
					addToInfos("Read " + (returnCode == BasicUEVConnection.SUCCESS ? "SUCCEED" : "ERROR (" + returnCode + ")"));
				}
			});
		}
		catch (final Exception ex)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					addToInfos("Exception " + ex.getMessage());
				}
			});
		}
	}

	/**
	 * Range and increment callbacks do nothing; only setText reaches the log.
	 */
	@Override
	public void setMinimum(int i)
	{
	}

	@Override
	public void setMaximum(int i)
	{
	}

	@Override
	public void incrementValue(int i)
	{
	}

	@Override
	public void setText(final String text)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				UevDetectionActivity.this.addToInfos(text);
			}
		});
	}

	/**
	 * New text is put before the existing text; passing null clears the whole view instead of
	 * adding a line.
	 */
	private void addToInfos(String toAdd)
	{
		TextView text = (TextView) findViewById(R.id.tv);
		text.setText(toAdd == null ? "" : toAdd + "\n" + text.getText());
	}
}
