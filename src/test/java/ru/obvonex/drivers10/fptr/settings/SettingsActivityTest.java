/*
 * Robolectric tests that start SettingsActivity with a JSON string in its DEVICE_SETTINGS extra.
 * They drive its list rows by clicking, typing and choosing spinner entries, then press back and
 * read the JSON it returns. The static helpers are shared with TCPSettingsActivityTest, and each
 * start idles the main looper so posted work is done before views are read. Device-row tests make
 * the full round trip: the click's request-for-result Intent starts the sub-screen, which is
 * edited and closed, and its result code and Intent are fed back through receiveResult. The tall
 * h2000dp screen gives the list room to lay out the rows the tests index, since row reaches only
 * children the ListView has created.
 */
package ru.obvonex.drivers10.fptr.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import ru.obvonex.drivers10.fptr.R;

/** The settings screen as the host app drives it: an Intent in, DEVICE_SETTINGS back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsActivityTest {
	// Rows of SettingsActivity with the driver's choice lists.
	private static final int AUTO_RECONNECT = 0, ACCESS_PASSWORD = 2, PORT = 4, DEVICE = 5, OFD_CHANNEL = 6;

	/**
	 * setClass fills in the component whether the Intent is blank or comes from a started request.
	 * setup runs create, start, postCreate, resume and visible before the looper is idled.
	 */
	static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/**
	 * With null the extra is left out entirely, which is how the no-settings case is tested, as
	 * opposed to a malformed string.
	 */
	static ActivityController<SettingsActivity> settings(String json) {
		Intent intent = new Intent();
		if(json != null)
			intent.putExtra(SettingsActivity.DEVICE_SETTINGS, json);
		return start(SettingsActivity.class, intent);
	}

	static ListView list(Activity a) {
		return a.findViewById(R.id.param_list);
	}

	static android.view.View row(Activity a, int position) {
		ListView list = list(a);
		// getChildAt counts only the views the list has created, starting from the first visible
		// position, so the position is shifted by it; a row that is not laid out gives null, and
		// the caller's findViewById then throws.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void click(Activity a, int position) {
		shadowOf(list(a)).performItemClick(position);
		// The idle lets work posted by the item-click handler run before the test asserts
		// anything.
		ShadowLooper.idleMainLooper();
	}

	/** Types into a row's field the way a user leaves it: the text is stored when focus goes. */
	static void type(Activity a, int position, String text) {
		EditText edit = row(a, position).findViewById(R.id.edit);
		edit.requestFocus();
		edit.setText(text);
		// Clearing focus after setText is the step that ends the edit;
		// aFieldLeftWithBackWhileFocusedKeepsItsText covers the path without it.
		edit.clearFocus();
	}

	static void choose(Activity a, int position, int choice) {
		((Spinner) row(a, position).findViewById(R.id.spinner)).setSelection(choice);
		// A spinner may report its selection through the main looper, so the looper is idled
		// before the choice is read back.
		ShadowLooper.idleMainLooper();
	}

	static String deviceRow(Activity a) {
		return ((TextView) row(a, DEVICE).findViewById(R.id.textDeviceAddr)).getText().toString();
	}

	static Intent back(Activity a) {
		a.onBackPressed();
		// Back counts as accepting the edits: the screen must finish with RESULT_OK, and its
		// result Intent is returned for inspection.
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	static JSONObject result(Activity a) throws Exception {
		// If the result has no DEVICE_SETTINGS extra, the null string makes the JSONObject
		// constructor throw and the test fails.
		return new JSONObject(back(a).getStringExtra(SettingsActivity.DEVICE_SETTINGS));
	}

	/** Clicks the Device row, runs the sub-screen from the Intent it sent and hands its result back. */
	static Activity openDevice(Activity a, Class<? extends Activity> expected) {
		click(a, DEVICE);
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// The started component must be the expected editor class and the request code must be 1,
		// so a result handed back later matches that request.
		assertEquals(expected.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		// Starting from the same Intent keeps the extras SettingsActivity put in, such as
		// IPAddress or BaudRateList, which the tests then read from the sub-screen.
		return start(expected, started.intent).get();
	}

	static void handBack(Activity a, Activity sub) {
		// sub.getIntent() stands for the original request, and the sub-screen's own result code
		// and Intent are replayed into the settings screen's onActivityResult.
		shadowOf(a).receiveResult(sub.getIntent(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void editsTheSettingsAndReturnsThem() throws Exception {
		Activity a = settings("{\"Port\":\"1\",\"AccessPassword\":\"0\",\"Extra\":\"kept\"}").get();

		// The input has no AutoReconnect, so one click leaving it true means it started false.
		click(a, AUTO_RECONNECT);
		type(a, ACCESS_PASSWORD, "1234");
		choose(a, OFD_CHANNEL, 2);

		JSONObject out = result(a);
		// Keys absent from the input still come out with the values asserted here, and Extra,
		// which no row shows, passes through untouched.
		assertEquals(Boolean.TRUE, out.get("AutoReconnect"));
		assertEquals(Boolean.FALSE, out.get("InvertCashDrawerStatus"));
		assertEquals("1234", out.get("AccessPassword"));
		assertEquals("30", out.get("UserPassword"));
		assertEquals("0", out.get("Model"));
		assertEquals("1", out.get("Port"));
		// Spinner index 2 became the stored string "2", so here the index and the saved value
		// coincide.
		assertEquals("2", out.get("OfdChannel"));
		assertEquals("kept", out.get("Extra"));
	}

	@Test
	public void aFieldLeftWithBackWhileFocusedKeepsItsText() throws Exception {
		Activity a = settings("{\"Port\":\"1\"}").get();
		EditText edit = row(a, ACCESS_PASSWORD).findViewById(R.id.edit);
		edit.requestFocus();
		edit.setText("1234");
		// No clearFocus comes before back, yet the text still reaches the result: leaving with a
		// field focused must not lose it.
		assertEquals("1234", result(a).get("AccessPassword"));
	}

	@Test
	public void tcpScreenFromTheDeviceRow() throws Exception {
		Activity a = settings("{\"Port\":\"2\",\"IPAddress\":\"127.0.0.1\",\"IPPort\":\"5555\"}").get();
		// Port "2" opens the TCP editor, and its row shows IPAddress and IPPort joined by a colon.
		assertEquals("127.0.0.1:5555", deviceRow(a));

		Activity tcp = openDevice(a, TCPSettingsActivity.class);
		assertEquals("127.0.0.1", tcp.getIntent().getStringExtra("IPAddress"));
		// Row 1 of the TCP screen is the port field; the address row keeps the value passed in.
		type(tcp, 1, "6000");
		back(tcp);
		handBack(a, tcp);
		assertEquals("127.0.0.1:6000", deviceRow(a));

		JSONObject out = result(a);
		assertEquals("127.0.0.1", out.get("IPAddress"));
		assertEquals("6000", out.get("IPPort"));
	}

	@Test
	public void serialScreenFromTheDeviceRow() throws Exception {
		Activity a = settings("{\"Port\":\"0\",\"ComFile\":\"/dev/ttyS1\",\"BaudRate\":\"9600\"}").get();
		// Port "0" is the serial editor, and its row joins ComFile and BaudRate, e.g.
		// "/dev/ttyS1:9600".
		assertEquals("/dev/ttyS1:9600", deviceRow(a));

		Activity tty = openDevice(a, TTYSettingsActivity.class);
		// The serial screen gets its eight baud rates as a JSON array; choice 7, the last, is
		// "115200", which the device row shows afterwards.
		assertEquals(8, new JSONArray(tty.getIntent().getStringExtra("BaudRateList")).length());
		Spinner rates = row(tty, 1).findViewById(R.id.spinner);
		assertEquals("9600", rates.getSelectedItem());
		type(tty, 0, "/dev/ttyS2");
		choose(tty, 1, 7);
		back(tty);
		handBack(a, tty);
		assertEquals("/dev/ttyS2:115200", deviceRow(a));

		JSONObject out = result(a);
		assertEquals("/dev/ttyS2", out.get("ComFile"));
		assertEquals("115200", out.get("BaudRate"));
	}

	@Test
	public void bluetoothScreenFromTheDeviceRow() throws Exception {
		// BLUETOOTH_CONNECT is granted because recent Android versions require it to read bonded
		// devices, and one bonded device named Printer is registered for the Bluetooth screen to
		// list.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
		shadowOf(printer).setName("Printer");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
		Activity a = settings("{\"Port\":\"3\",\"MACAddress\":\"00:11:22:33:44:55\",\"AutoEnableBluetooth\":true}").get();
		assertEquals("00:11:22:33:44:55", deviceRow(a));

		Activity bt = openDevice(a, BluetoothSettingsActivity.class);
		assertTrue(bt.getIntent().getBooleanExtra("AutoEnableBluetooth", false));
		assertEquals("Printer", ((TextView) row(bt, 3).findViewById(R.id.text)).getText().toString());
		click(bt, 1);
		// Clicking the device at row 3 picks it and finishes the screen by itself, with no back
		// press, and its address replaces the one given.
		click(bt, 3);
		assertTrue(bt.isFinishing());
		handBack(a, bt);
		assertEquals("AA:BB:CC:DD:EE:FF", deviceRow(a));

		JSONObject out = result(a);
		assertEquals("AA:BB:CC:DD:EE:FF", out.get("MACAddress"));
		assertEquals(Boolean.TRUE, out.get("AutoEnableBluetooth"));
		assertEquals(Boolean.TRUE, out.get("AutoDisableBluetooth"));
	}

	@Test
	public void settingsGivenWinElseTheDriversAreUsed() throws Exception {
		JSONObject none = result(settings(null).get());
		// Without settings the driver's defaults fill the result, e.g. serial file /dev/ttyMT1
		// together with Port "1".
		assertEquals("/dev/ttyMT1", none.get("ComFile"));
		assertEquals("1", none.get("Port"));
		assertEquals("0", none.get("AccessPassword"));

		JSONObject malformed = result(settings("{\"Port\":").get());
		// Unparsable JSON is handled exactly like no JSON: the two results are equal as strings.
		assertEquals(none.toString(), malformed.toString());

		// Given settings are not merged with the driver's; a missing Port is USB, as its row shows.
		Activity a = settings("{\"AccessPassword\":\"77\"}").get();
		// A missing Port leaves the device row empty, as for USB, and the result gains Port "1".
		assertEquals("", deviceRow(a));
		JSONObject given = result(a);
		assertEquals("77", given.get("AccessPassword"));
		assertEquals("1", given.get("Port"));
		assertFalse(given.has("ComFile"));
	}

	@Test
	public void portSwitchPicksTheEditorAndTheKeysOfTheNewPort() throws Exception {
		Activity a = settings("{\"Port\":\"0\",\"ComFile\":\"/dev/ttyS1\",\"BaudRate\":\"9600\"}").get();
		// Choice 2 of the Port spinner is TCP (Port "2"), so the Device row now opens the TCP
		// editor.
		choose(a, PORT, 2);

		Activity tcp = openDevice(a, TCPSettingsActivity.class);
		type(tcp, 0, "127.0.0.1");
		type(tcp, 1, "7000");
		back(tcp);
		handBack(a, tcp);

		JSONObject out = result(a);
		assertEquals("2", out.get("Port"));
		assertEquals("127.0.0.1", out.get("IPAddress"));
		assertEquals("7000", out.get("IPPort"));
		// The old port's serial key is still in the result: switching ports adds the new port's
		// keys and removes none.
		assertEquals("/dev/ttyS1", out.get("ComFile"));
	}

	@Test
	public void deviceRowWithoutEditorCanceledOrUnsplittable() throws Exception {
		Activity usb = settings("{\"Port\":\"1\"}").get();
		click(usb, DEVICE);
		// Port "1" (USB) has no device editor, so the click starts nothing.
		assertNull(shadowOf(usb).getNextStartedActivity());

		Activity a = settings("{\"Port\":\"2\",\"IPAddress\":\"127.0.0.1\",\"IPPort\":\"5555\"}").get();
		click(a, DEVICE);
		Intent started = shadowOf(a).getNextStartedActivity();
		// A canceled result with no data must leave the row as it was.
		shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertEquals("127.0.0.1:5555", deviceRow(a));

		// An address with colons of its own is shown but leaves the stored keys as they were.
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("IPAddress", "::1").putExtra("IPPort", "5555"));
		ShadowLooper.idleMainLooper();
		assertEquals("::1:5555", deviceRow(a));
		assertEquals("127.0.0.1", result(a).get("IPAddress"));
	}

	@Test
	public void recreationKeepsTheEdits() throws Exception {
		ActivityController<SettingsActivity> settings = settings("{\"Port\":\"1\"}");
		type(settings.get(), ACCESS_PASSWORD, "4321");
		// recreate destroys and rebuilds the activity through its saved state, and the typed
		// password must survive the rebuild.
		settings.recreate();
		ShadowLooper.idleMainLooper();
		assertEquals("4321", result(settings.get()).get("AccessPassword"));

		ActivityController<TCPSettingsActivity> tcp = start(TCPSettingsActivity.class,
				new Intent().putExtra("IPAddress", "127.0.0.1").putExtra("IPPort", "5555"));
		type(tcp.get(), 1, "7000");
		// The TCP screen also keeps its edited port across recreation, and the untouched address
		// still comes back.
		tcp.recreate();
		ShadowLooper.idleMainLooper();
		Intent out = back(tcp.get());
		assertEquals("127.0.0.1", out.getStringExtra("IPAddress"));
		assertEquals("7000", out.getStringExtra("IPPort"));
	}
}
