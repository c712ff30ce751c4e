/*
 * Starts TCPSettingsActivity alone with both address extras, replaces the address and leaves
 * through the action-bar Up item, expecting both values back with RESULT_OK.
 */
package ru.obvonex.drivers10.fptr.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TCP screen on its own: both values in, edited, both back on up. */
@RunWith(RobolectricTestRunner.class)
public class TCPSettingsActivityTest {
	@Test
	public void editsTheAddressAndReturnsIt() {
		Activity tcp = SettingsActivityTest.start(TCPSettingsActivity.class,
				new Intent().putExtra("IPAddress", "127.0.0.1").putExtra("IPPort", "5555")).get();
		SettingsActivityTest.type(tcp, 0, "localhost");

		// android.R.id.home is the Up item; it must finish and return results as back does,
		// keeping the untouched port "5555".
		shadowOf(tcp).clickMenuItem(android.R.id.home);
		assertTrue(tcp.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tcp).getResultCode());
		Intent out = shadowOf(tcp).getResultIntent();
		assertEquals("localhost", out.getStringExtra("IPAddress"));
		assertEquals("5555", out.getStringExtra("IPPort"));
	}
}
