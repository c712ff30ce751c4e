/*
 * Checks that the scanner facade turns each command into one broadcast Intent, read back in order
 * from the Robolectric shadow of the application. The facade caches one implementation chosen from
 * Build.VERSION.SDK_INT, so facadeFor forces the level and clears the cache before each build, and
 * dropFacade restores both after every test. Open uses a com.rscja.scanner action at level 28 and
 * an android.intent.action one at 27 and 29, while UHF mode, continuous mode and scan-key blocking
 * use com.rscja.scanner actions at levels 27 and 35.
 */
package com.obmeren.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerUtilityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every intent broadcast through app since the test began, oldest first, so tests can index it
     * by the order of their calls.
     */
    private List<Intent> sent() {
        return shadowOf(app).getBroadcastIntents();
    }

    /** The facade picks its implementation once; rebuild it for the SDK level under test. */
    private static ScannerUtility facadeFor(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // Without clearing the cached facade, getScannerInerface would hand back the one built for
        // an earlier level and ignore the forced SDK_INT.
        ReflectionHelpers.setStaticField(ScannerUtility.class, "scannerInerface", null);
        return ScannerUtility.getScannerInerface();
    }

    @After
    public void dropFacade() {
        // Restoring the real level and dropping the cached facade keeps a forced choice from
        // leaking into the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        ReflectionHelpers.setStaticField(ScannerUtility.class, "scannerInerface", null);
    }

    @Test
    public void commandsGoOutAsBroadcastsToTheScanService() {
        ScannerUtility scanner = facadeFor(35);
        scanner.startScan(app, 1);
        scanner.setScanResultBroadcast(app, "my.app.SCAN", "barcode");
        scanner.setUHFMode(app, 2);

        List<Intent> sent = sent();
        // Three commands give exactly three broadcasts, each carrying its argument as an extra.
        assertEquals(3, sent.size());
        assertEquals("android.intent.action.START_BARCODE_RFID", sent.get(0).getAction());
        assertEquals(1, sent.get(0).getIntExtra("function", -1));
        assertEquals("android.intent.action.SCAN_RESULT_BROADCAST", sent.get(1).getAction());
        assertEquals("my.app.SCAN", sent.get(1).getStringExtra("resultAction"));
        assertEquals("barcode", sent.get(1).getStringExtra("data"));
        assertEquals("com.rscja.scanner.action.UHF_MODE", sent.get(2).getAction());
        assertEquals(2, sent.get(2).getIntExtra("mode", -1));
    }

    @Test
    public void onlyApiLevel28UsesTheNewActions() {
        // Each facadeFor call rebuilds the facade, so the five broadcasts come from levels 28, 29,
        // 27, 27 and 27, in that order.
        facadeFor(28).Open(app);
        facadeFor(29).Open(app);
        ScannerUtility old = facadeFor(27);
        old.Close(app);
        old.setBarcodeContinuousMode(app, 1);
        old.enableBlockScankey(app, true);

        List<Intent> sent = sent();
        assertEquals("com.rscja.scanner.action.OPEN_BARCODE_RFID", sent.get(0).getAction());
        assertEquals("android.intent.action.OPEN_BARCODE_RFID", sent.get(1).getAction());
        assertEquals("android.intent.action.CLOSE_BARCODE_RFID", sent.get(2).getAction());
        assertEquals("com.rscja.scanner.action.BARCODE_CONTINUOUS_MODE", sent.get(3).getAction());
        assertEquals("com.rscja.scanner.action.BLOCK_SCANKEY", sent.get(4).getAction());
        assertTrue(sent.get(4).getBooleanExtra("enable", false));
    }

    @Test
    public void scanKeyKeepsTheFirstTwoKeysEachTwice() {
        ScannerUtility scanner = facadeFor(35);
        // Of {10, 20, 30} only 10 and 20 are kept, each written twice, giving {10, 10, 20, 20};
        // the single key {7} is sent unchanged.
        scanner.setScanKey(app, 1, new int[]{10, 20, 30});
        scanner.setScanKey(app, 2, new int[]{7});
        // Level 28 lays the keys out the same way, {4, 4, 5, 5}, but under the com.rscja.scanner
        // action.
        facadeFor(28).setScanKey(app, 3, new int[]{4, 5});

        List<Intent> sent = sent();
        assertEquals("android.intent.action.SCAN_KEY_CONFIG_BARCODE_RFID", sent.get(0).getAction());
        assertEquals(1, sent.get(0).getIntExtra("type", -1));
        assertArrayEquals(new int[]{10, 10, 20, 20}, sent.get(0).getIntArrayExtra("scanKey"));
        assertArrayEquals(new int[]{7}, sent.get(1).getIntArrayExtra("scanKey"));
        assertEquals("com.rscja.scanner.action.SCAN_KEY_CONFIG_BARCODE_RFID", sent.get(2).getAction());
        assertArrayEquals(new int[]{4, 4, 5, 5}, sent.get(2).getIntArrayExtra("scanKey"));
    }

    @Test
    public void nullContextSendsNothing() {
        ScannerUtility scanner = facadeFor(35);
        // With a null context each command returns without broadcasting or throwing, at level 35
        // and at 28 alike.
        scanner.Open(null);
        scanner.setUHFMode(null, 1);
        facadeFor(28).setParam_zebra(null, 1, 2);
        assertTrue(sent().isEmpty());
    }
}
