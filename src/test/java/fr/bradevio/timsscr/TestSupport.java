/*
 * Helpers shared by the Robolectric tests. They reset the app's cached TimsPreference and hand
 * back the default shared preferences, run a fake FTP server on port 21 and read what was uploaded
 * to it, and attach a USB device that the shadow UsbManager reports. They also poll a condition
 * while idling the main looper, and read a TextView's text. Tests call preferences() before
 * setting up activities, and stop each server they start.
 */
package fr.bradevio.timsscr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import fr.bradevio.timsscr.utils.TimsPreference;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RuntimeEnvironment;

final class TestSupport {

	/**
	 * Used by VehicleUnitTest both as the company_name preference and as the FTP user name.
	 */
	static final String COMPANY = "ACME";

	private TestSupport() {
	}

	/**
	 * The preferences of this test's application, the app's TimsPreference forgotten: it outlives
	 * the application of the test that made it.
	 */
	static SharedPreferences preferences() throws ReflectiveOperationException {
		// The static field is cleared by reflection, which is why set takes null as its target;
		// the next TimsPreference use then builds a new one.
		Field instance = TimsPreference.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * An FTP server on port 21 of this machine, where the app's FTP host names lead in tests.
	 */
	static FakeFtpServer startFtp(String user, String password) {
		FakeFtpServer server = new FakeFtpServer();
		server.setServerControlPort(21);
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		// The root directory must exist, because every account's home and every uploaded file sit
		// there.
		files.add(new DirectoryEntry("/"));
		server.setFileSystem(files);
		server.addUserAccount(new UserAccount(user, password, "/"));
		server.start();
		return server;
	}

	@SuppressWarnings("unchecked")
	static List<String> ftpNames(FakeFtpServer server) {
		// The library returns a raw List, so the cast to strings is unchecked.
		return server.getFileSystem().listNames("/");
	}

	static byte[] ftpFile(FakeFtpServer server, String name) throws Exception {
		// Entries are found by absolute path, so the name gets a leading slash.
		InputStream input = ((FileEntry) server.getFileSystem().getEntry("/" + name)).createInputStream();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		input.transferTo(content);
		return content.toByteArray();
	}

	/**
	 * Attaches a USB device with bulk IN, bulk OUT and interrupt IN endpoints.
	 */
	static UsbDevice attachUsb(int vendor, int product, boolean permission) {
		// Interface class 0xFF is vendor specific.
		UsbInterface usbInterface = new UsbInterface(0, 0, "data", 0xFF, 0, 0);
		// Bit 0x80 of an address marks IN. 0x81 is bulk IN and 0x02 bulk OUT, both with 64-byte
		// packets; 0x83 is interrupt IN with 8-byte packets and an interval of 10.
		usbInterface.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0),
				new UsbEndpoint(0x83, 3, 8, 10) });
		UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0, "maker", "device",
				"1.0", new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// The shadow lists the device and records the permission flag, which hasPermission then
		// reports.
		shadowOf(manager).addOrUpdateUsbDevice(device, permission);
		return device;
	}

	/**
	 * Runs the main looper until the condition holds, 30 s at most.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 600 rounds of 50 ms give the 30 s bound. Each round first idles the looper, so
		// work posted to it runs.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last idle and check, so a condition that came true during the final sleep still
		// passes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("not reached in 30 s", condition.getAsBoolean());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
