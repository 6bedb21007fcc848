/*
 * Robolectric tests that drive CardDetectionActivity end to end: a CcidReader is attached through
 * UsbLinkShadow or fed through a Bluetooth socket's streams, a DriverCard is inserted, and the
 * tests wait for the screen's infos text, then check the file received by the FTP server and the
 * download time written to the card. Each test gets a fresh reader, a fresh card and the company
 * name in the preferences; the FTP server is started only by tests that need one and stopped after
 * each test.
 */
package fr.bradevio.timsscr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import fr.bradevio.timsscr.i18n.LanguageTranslator;
import fr.bradevio.timsscr.juev.UevProperty;
import fr.bradevio.timsscr.standin.CcidReader;
import fr.bradevio.timsscr.standin.DriverCard;
import fr.bradevio.timsscr.standin.UsbLinkShadow;
import fr.bradevio.timsscr.utils.Fonctions;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLinkShadow.class)
public class CardDownloadTest {

	private final CcidReader reader = new CcidReader();
	private DriverCard card;
	/**
	 * Null unless a test starts a server; tearDown stops it only then.
	 */
	private FakeFtpServer ftp = null;

	@Before
	public void setUp() throws Exception {
		TestSupport.preferences().edit().putString("company_name", TestSupport.COMPANY).commit();
		card = new DriverCard("DUPONT", "F1000000123456 1", 1, 1, 40, 2, 3);
		// Attached here so that each test's USB link answers through this reader; a test may
		// attach its own function in its place.
		UsbLinkShadow.attach(reader);
	}

	@After
	public void tearDown() {
		if (ftp != null)
			ftp.stop();
	}

	/**
	 * Attaches the USB reader, opens the card screen and gives it the reader's permission.
	 */
	private CardDetectionActivity openWithUsbReader() {
		UsbDevice device = TestSupport.attachUsb(0x076B, 0xA012, false);
		CardDetectionActivity screen = Robolectric.setupActivity(CardDetectionActivity.class);
		screen.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		return screen;
	}

	private void assertReadAndSent(CardDetectionActivity screen, long before) throws Exception {
		byte[] expected = card.downloadFile();
		TestSupport.waitFor(() -> TestSupport.text(screen, R.id.infos).contains(LanguageTranslator.getString("card.succeedRead")));

		List<String> names = TestSupport.ftpNames(ftp);
		assertEquals(1, names.size());
		// Ten digits for yyMMddHHmm, then surname and card number as read from Identification,
		// then the default format C1B.
		assertTrue(names.get(0), names.get(0).matches("C_\\d{10}_DUPONT_F1000000123456 1\\.C1B"));
		// The card's files, each signed one followed by the card's signature.
		assertArrayEquals(expected, TestSupport.ftpFile(ftp, names.get(0)));
		// Bytes of 050E read as seconds since 1970; the mask keeps a value with the top bit set
		// positive.
		long downloaded = Fonctions.bytesToInt(card.file(0x050E), 0, 4) & 0xFFFFFFFFL;
		assertTrue(downloaded >= before / 1000 && downloaded <= System.currentTimeMillis() / 1000);
	}

	@Test
	public void usbReaderDownloadsTheInsertedCardAndSendsIt() throws Exception {
		ftp = TestSupport.startFtp(TestSupport.COMPANY, TestSupport.COMPANY + "_FTP");
		long before = System.currentTimeMillis();
		CardDetectionActivity screen = openWithUsbReader();
		TestSupport.waitFor(() -> TestSupport.text(screen, R.id.infos).contains(LanguageTranslator.getString("generics.deviceDetected")));

		reader.insert(card);
		assertReadAndSent(screen, before);

		// The button reads the card again: the reader's power-on puts it back at the MF.
		Arrays.fill(card.file(0x050E), (byte) 0);
		long again = System.currentTimeMillis();
		screen.findViewById(R.id.btnLaunchSearch).performClick();
		String succeed = LanguageTranslator.getString("card.succeedRead");
		// Waits until the success text appears a second time: its last occurrence lies after its
		// first.
		TestSupport.waitFor(() -> TestSupport.text(screen, R.id.infos).lastIndexOf(succeed) > TestSupport.text(screen, R.id.infos).indexOf(succeed));
		assertTrue((Fonctions.bytesToInt(card.file(0x050E), 0, 4) & 0xFFFFFFFFL) >= again / 1000);
	}

	@Test
	public void bluetoothReaderFoundByDiscoveryDownloadsTheCard() throws Exception {
		ftp = TestSupport.startFtp(TestSupport.COMPANY, TestSupport.COMPANY + "_FTP");
		TestSupport.preferences().edit().putString("card_reader", "Bluetooth").commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Starting disabled makes the screen ask for the adapter to be turned on.
		shadowOf(adapter).setEnabled(false);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("FT reader");
		shadowOf(adapter).setBondedDevices(Set.of(device));
		// The reader is tied to the output and input of a socket for the same UUID that
		// BluetoothFTConnection uses.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		reader.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		long before = System.currentTimeMillis();

		CardDetectionActivity screen = Robolectric.setupActivity(CardDetectionActivity.class);
		// The adapter is off: the screen asks to turn it on, and searches once the answer is RESULT_OK.
		Intent enable = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(screen).receiveResult(enable, Activity.RESULT_OK, null);
		// Discovery starts only after the RESULT_OK answer; the ACTION_FOUND broadcast below then
		// hands the screen the device.
		TestSupport.waitFor(adapter::isDiscovering);
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		reader.insert(card);
		assertReadAndSent(screen, before);
	}

	@Test
	public void noCompanyOrNoReaderStartsNoReading() throws Exception {
		CardDetectionActivity screen = Robolectric.setupActivity(CardDetectionActivity.class);
		// No reader attached: the screen reports that no device was found.
		assertTrue(TestSupport.text(screen, R.id.infos).contains(LanguageTranslator.getString("generics.noDevice")));

		// A reader that cannot be opened: the button looks for a reader again.
		UsbDevice bare = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x076B, 0xA012, 0, 0, 0, "maker", "device", "1.0",
				new UsbConfiguration[0], "2", false, false, false, false, false).build(new IUsbSerialReader.Default());
		screen.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, bare)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		TestSupport.waitFor(() -> TestSupport.text(screen, R.id.infos).contains(LanguageTranslator.getString("generics.deviceDetectionError")));
		screen.findViewById(R.id.btnLaunchSearch).performClick();
		assertTrue(TestSupport.text(screen, R.id.infos).contains(LanguageTranslator.getString("generics.readerDetection")));

		// Clearing the company name must stop the search; the infos text then begins with the
		// unknown-company message.
		TestSupport.preferences().edit().putString("company_name", "").commit();
		screen.findViewById(R.id.btnLaunchSearch).performClick();
		assertTrue(TestSupport.text(screen, R.id.infos).startsWith(LanguageTranslator.getString("generics.unknownCompany")));
	}

	@Test
	public void cardPulledOutDuringTheReadingIsAnError() throws Exception {
		// Pulled out when the app selects Identification (00 A4 02 0C 02 05 20).
		UsbLinkShadow.attach(message -> {
			// 0x6F is PC_to_RDR_XfrBlock and 17 bytes are the 10-byte header plus the 7-byte
			// select; bytes 15 and 16 are the file identifier 05 20. The card is pulled before the
			// reader answers, so the select fails and readFile returns null, which process passes
			// on as UEV_ERROR.
			if (message[0] == 0x6F && message.length == 17 && message[15] == 0x05 && message[16] == 0x20)
				reader.pull();
			return reader.apply(message);
		});
		reader.insert(card);
		CardDetectionActivity screen = openWithUsbReader();
		TestSupport.waitFor(() -> TestSupport.text(screen, R.id.infos).contains(LanguageTranslator.getString("card.errorRead", String.valueOf(UevProperty.UEV_ERROR))));
	}

	@Test
	public void unreachableOrRefusingFtpServerIsATransferError() throws Exception {
		// No FTP server is running yet, so the download ends with UEV_TRANSFER_ERROR.
		reader.insert(card);
		CardDetectionActivity screen = openWithUsbReader();
		String error = LanguageTranslator.getString("card.errorRead", String.valueOf(UevProperty.UEV_TRANSFER_ERROR));
		TestSupport.waitFor(() -> TestSupport.text(screen, R.id.infos).contains(error));

		// The server refuses the login.
		ftp = TestSupport.startFtp(TestSupport.COMPANY, "other");
		screen.findViewById(R.id.btnLaunchSearch).performClick();
		// The click reads the card again; the test waits for the transfer error a second time.
		TestSupport.waitFor(() -> TestSupport.text(screen, R.id.infos).lastIndexOf(error) > TestSupport.text(screen, R.id.infos).indexOf(error));
	}
}
