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

	static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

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
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void click(Activity a, int position) {
		shadowOf(list(a)).performItemClick(position);
		ShadowLooper.idleMainLooper();
	}

	/** Types into a row's field the way a user leaves it: the text is stored when focus goes. */
	static void type(Activity a, int position, String text) {
		EditText edit = row(a, position).findViewById(R.id.edit);
		edit.requestFocus();
		edit.setText(text);
		edit.clearFocus();
	}

	static void choose(Activity a, int position, int choice) {
		((Spinner) row(a, position).findViewById(R.id.spinner)).setSelection(choice);
		ShadowLooper.idleMainLooper();
	}

	static String deviceRow(Activity a) {
		return ((TextView) row(a, DEVICE).findViewById(R.id.textDeviceAddr)).getText().toString();
	}

	static Intent back(Activity a) {
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent();
	}

	static JSONObject result(Activity a) throws Exception {
		return new JSONObject(back(a).getStringExtra(SettingsActivity.DEVICE_SETTINGS));
	}

	/** Clicks the Device row, runs the sub-screen from the Intent it sent and hands its result back. */
	static Activity openDevice(Activity a, Class<? extends Activity> expected) {
		click(a, DEVICE);
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(expected.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		return start(expected, started.intent).get();
	}

	static void handBack(Activity a, Activity sub) {
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void editsTheSettingsAndReturnsThem() throws Exception {
		Activity a = settings("{\"Port\":\"1\",\"AccessPassword\":\"0\",\"Extra\":\"kept\"}").get();

		click(a, AUTO_RECONNECT);
		type(a, ACCESS_PASSWORD, "1234");
		choose(a, OFD_CHANNEL, 2);

		JSONObject out = result(a);
		assertEquals(Boolean.TRUE, out.get("AutoReconnect"));
		assertEquals(Boolean.FALSE, out.get("InvertCashDrawerStatus"));
		assertEquals("1234", out.get("AccessPassword"));
		assertEquals("30", out.get("UserPassword"));
		assertEquals("0", out.get("Model"));
		assertEquals("1", out.get("Port"));
		assertEquals("2", out.get("OfdChannel"));
		assertEquals("kept", out.get("Extra"));
	}
}
