/*
 * Runs UevDetectionActivity against a simulated vehicle unit reached through a USB device with the
 * PL2303 ids and the UsbLinkShadow shadow. It checks what reaches the fake FTP server: the file
 * names, their bytes built from the unit's and card's own data, and the activity days the unit was
 * asked for. Each test stores the company and FTP password and starts a server whose account
 * matches them, and stops it afterwards. Other tests cover the console buttons, no cable or a
 * refused permission, a part refused without a company card, and a failing cable read.
 */
package fr.bradevio.timsscr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.EditText;

import fr.bradevio.timsscr.juev.BasicUEVConnection;
import fr.bradevio.timsscr.juev.PL2303Connector;
import fr.bradevio.timsscr.juev.UEVConnection;
import fr.bradevio.timsscr.standin.DriverCard;
import fr.bradevio.timsscr.standin.UsbLinkShadow;
import fr.bradevio.timsscr.standin.VehicleUnit;
import fr.bradevio.timsscr.utils.Fonctions;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import tw.com.prolific.driver.pl2303.PL2303Driver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLinkShadow.class)
public class VehicleUnitTest {

	private static final long DAY = 86400000L;
	private static final int FRANCE = 0x11;
	/**
	 * Truncated to whole seconds so that now / 1000 * 1000 gives back the same value; for example
	 * 1700000000123 becomes 1700000000000.
	 */
	private final long now = System.currentTimeMillis() / 1000 * 1000;
	private final long lastDownload = now - 2 * DAY;
	private SharedPreferences preferences;
	private FakeFtpServer ftp;

	@Before
	public void setUp() throws Exception {
		preferences = TestSupport.preferences();
		preferences.edit().putString("company_name", TestSupport.COMPANY).putString("ftp_password", "secret").commit();
		ftp = TestSupport.startFtp(TestSupport.COMPANY, "secret");
	}

	@After
	public void tearDown() {
		ftp.stop();
	}

	/**
	 * Cable and unit are in place before setup, so the activity finds a connected cable as it is
	 * created.
	 */
	private UevDetectionActivity openWithCable(VehicleUnit unit) {
		TestSupport.attachUsb(0x067B, 0x2303, true);
		UsbLinkShadow.attach(unit);
		return Robolectric.setupActivity(UevDetectionActivity.class);
	}

	private static void launchAndWaitFor(UevDetectionActivity screen, String line) throws InterruptedException {
		screen.findViewById(R.id.btnLaunchUEV).performClick();
		TestSupport.waitFor(() -> TestSupport.text(screen, R.id.tv).contains(line));
	}

	/**
	 * The expected file body is 0x76, then the part's TREP byte, then that part's data.
	 */
	private static byte[] part(int trep, byte[] data) {
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		part.write(0x76);
		part.write(trep);
		part.write(data, 0, data.length);
		return part.toByteArray();
	}

	@Test
	public void overviewAloneIsSentAsTheVehicleFile() throws Exception {
		VehicleUnit unit = new VehicleUnit(FRANCE, "AB-123-CD", now / 1000, lastDownload / 1000, 0x04, null);
		launchAndWaitFor(openWithCable(unit), "Read SUCCEED");

		// F plus the plate padded with spaces to 13 characters, then the minutes of now in the
		// default time zone, then .V1B.
		String name = "FAB-123-CD    " + new SimpleDateFormat("yyMMddHHmm").format(new Date(now)) + ".V1B";
		assertEquals(List.of(name), TestSupport.ftpNames(ftp));
		assertArrayEquals(part(1, unit.overview()), TestSupport.ftpFile(ftp, name));
		// No activity day is asked when 3602 is not set.
		assertTrue(unit.activityDays.isEmpty());
	}

	@Test
	public void activityIsAskedDayByDayAndTheDriverCardIsSentOnItsOwn() throws Exception {
		// With both flags set, the test expects activity days to be asked and a separate card file
		// to be sent.
		preferences.edit().putBoolean("3602", true).putBoolean("3606", true).commit();
		DriverCard card = new DriverCard("MARTIN", "F2000000654321 0", 1, 1, 40, 2, 3);
		VehicleUnit unit = new VehicleUnit(FRANCE, "AB-123-CD", now / 1000, lastDownload / 1000, 0x41, card);
		launchAndWaitFor(openWithCable(unit), "Read SUCCEED");

		List<Long> days = new ArrayList<Long>();
		// Days run from the multiple of DAY at or before lastDownload up to now. Since now is
		// exactly two days later, this gives three days.
		for (long day = lastDownload - lastDownload % DAY; day <= now; day += DAY)
			days.add(day / 1000);
		assertEquals(days, unit.activityDays);
		List<String> names = TestSupport.ftpNames(ftp);
		assertEquals(2, names.size());
		// The listing order is not relied on: the card file is whichever name is not the .V1B one.
		String cardFile = names.get(names.get(0).endsWith(".V1B") ? 1 : 0);
		// C_, ten digits, the surname, the card number, then .C1B.
		assertTrue(cardFile, cardFile.matches("C_\\d{10}_MARTIN_F2000000654321 0\\.C1B"));
		assertArrayEquals(part(6, card.downloadFile()), TestSupport.ftpFile(ftp, cardFile));
	}

	@Test
	public void activityPeriodCanComeFromTheSettings() throws Exception {
		// With uev_last_download off, the period comes from uev_begin and uev_end.
		preferences.edit().putBoolean("3602", true).putBoolean("uev_last_download", false)
				.putString("uev_begin", "01/12/2026").putString("uev_end", "03/12/2026").commit();
		VehicleUnit unit = new VehicleUnit(FRANCE, "AB-123-CD", now / 1000, lastDownload / 1000, 0x04, null);
		launchAndWaitFor(openWithCable(unit), "Read SUCCEED");

		long begin = new SimpleDateFormat("dd/MM/yyyy").parse("01/12/2026").getTime();
		// The date is parsed in the default time zone, then floored to a multiple of DAY. The
		// expected days are that one and the next two, so both ends are included.
		long first = (begin - begin % DAY) / 1000;
		assertEquals(List.of(first, first + 86400, first + 2 * 86400), unit.activityDays);
	}

	@Test
	public void consoleSetsTheLineWritesAndReadsTheAnswer() throws Exception {
		// Last download 0 here, since this test only uses the console buttons.
		UevDetectionActivity screen = openWithCable(new VehicleUnit(FRANCE, "AB-123-CD", now / 1000, 0, 0x04, null));
		assertTrue(TestSupport.text(screen, R.id.tv).contains("Connected"));

		screen.findViewById(R.id.btnConnect).performClick();
		// 9600 bauds, 1 stop bit, even parity, 8 data bits
		assertArrayEquals(new byte[] { (byte) 0x80, 0x25, 0, 0, 0, 2, 8 }, UsbLinkShadow.lineCoding);
		// Writes the text already in etWrite, then reads the unit's reply into etReadUEV.
		screen.findViewById(R.id.btnWriteUEV).performClick();
		screen.findViewById(R.id.btnReadUEV).performClick();
		// The screen shows the reply in the form charify gives for this hex.
		assertEquals(Fonctions.charify("80F0EE03C1EA8F9B"), TestSupport.text(screen, R.id.etReadUEV));
		// Not hex: nothing is written.
		((EditText) screen.findViewById(R.id.etWrite)).setText("8G");
		// Nothing is asserted after this click; the test only needs it not to throw.
		screen.findViewById(R.id.btnWriteUEV).performClick();
	}

	@Test
	public void noCableOrARefusedPermissionGivesNoConnection() throws Exception {
		// No device is attached, so a launch ends in error -5.
		UevDetectionActivity screen = Robolectric.setupActivity(UevDetectionActivity.class);
		assertTrue(TestSupport.text(screen, R.id.tv).contains("no connexion"));
		launchAndWaitFor(screen, "Read ERROR (-5)");

		// Attached, but without permission.
		UsbDevice cable = TestSupport.attachUsb(0x067B, 0x2303, false);
		screen = Robolectric.setupActivity(UevDetectionActivity.class);
		assertTrue(TestSupport.text(screen, R.id.tv).contains("no connexion"));
		// Sends the permission broadcast with the grant refused, which the app is expected to log
		// under the usb tag.
		screen.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, cable)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		TestSupport.waitFor(() -> ShadowLog.getLogsForTag("usb").stream().anyMatch(log -> log.msg.startsWith("permission denied")));
	}

	@Test
	public void partRefusedWithoutCompanyCardGivesItsCode() throws Exception {
		preferences.edit().putBoolean("3602", true).commit();
		// 3602 is set, but the status line gets error 87 and nothing is uploaded.
		VehicleUnit unit = new VehicleUnit(FRANCE, "AB-123-CD", now / 1000, lastDownload / 1000, 0x01, null);
		launchAndWaitFor(openWithCable(unit), "Read ERROR (87)");
		assertTrue(TestSupport.ftpNames(ftp).isEmpty());
	}

	@Test
	public void failedCableReadIsNoAnswer() {
		// A driver with no USB manager that always reports connected, writes every byte, and fails
		// every read with -1.
		PL2303Driver cable = new PL2303Driver(null, null, null) {
			public boolean isConnected() { return true; }
			public int write(byte[] buffer, int length) { return length; }
			public int read(byte[] buffer) { return -1; }
		};
		// With every read failing, sendCommand gives NO_RESPONSE_FROM_UEV.
		assertEquals(BasicUEVConnection.NO_RESPONSE_FROM_UEV, new UEVConnection(new PL2303Connector(cable)).sendCommand("3601"));
	}
}
