/*
 * Drives the SDK's Bluetooth discovery under Robolectric's shadow adapter and checks what reaches
 * the ScannerRig delegate. The LE test takes the scan callback the SDK registered and feeds it
 * advertisement results directly, so repeated and non-scanner records can be checked against the
 * appeared list and the available list. The other tests cover discovery failing when the adapter
 * stays off, and a bonded scanner getting a single LE entry however often it is added.
 */
package com.zebra.scannercontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** BLE discovery: an advertisement of a scanner makes it available, once. */
@RunWith(RobolectricTestRunner.class)
public class BleDiscoveryTest {

    @Test
    public void scannerAdvertisementMakesOneLeScannerAvailable() {
        ScannerRig rig = new ScannerRig();
        shadowOf(rig.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkEnableBluetoothScannersDiscovery(true));
        // Discovery must have registered a callback with the shadow LE scanner by now; the first
        // one is taken, and an empty set would throw here.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // a 16-byte record with its 16-bit type at bytes 3 and 4 and the scanner mark at bytes 9 and 10
        byte[] record = new byte[16];
        record[3] = 0x03;
        record[4] = 0x19;
        record[9] = (byte) 0xF1;
        record[10] = 0x01;
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
        // The same result is delivered twice, and the asserts below expect one appearance, so a
        // repeat of a known device is not reported again.
        callback.onScanResult(1, result);
        callback.onScanResult(1, result);

        assertEquals(1, rig.appeared.size());
        assertEquals(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE, rig.appeared.get(0).getConnectionType());
        assertEquals(1, rig.sdk.dcssdkGetAvailableScannersList().size());
        // other advertisements are not scanners
        callback.onScanResult(1, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:00"), ScanRecord.parseFromBytes(new byte[16]), -50, 0));
        assertEquals(1, rig.appeared.size());
    }

    /** An adapter that refuses to be turned on, as newer platforms do. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        /**
         * Making enable return false means any attempt by the SDK to turn the adapter on fails
         * while it reports itself off.
         */
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingAdapter.class)
    public void discoveryWithBluetoothOffThatCannotBeTurnedOnFails() throws Exception {
        ScannerRig rig = new ScannerRig();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DCSSDKDefs.DCSSDK_RESULT[] result = {null};
        // The call runs on a daemon thread with a five-second join, so a blocking call cannot hang
        // the test: result[0] stays null and the assert fails instead, and the daemon thread does
        // not keep the JVM alive.
        Thread caller = new Thread(() -> result[0] = rig.sdk.dcssdkEnableBluetoothScannersDiscovery(true));
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);
        assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, result[0]);
    }

    @Test
    public void bondedScannerConnectedOverLeGetsOneLeEntry() {
        ScannerRig rig = new ScannerRig();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ScannerRig.MAC);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Detection reports the bonded device first, so appeared already holds one entry before
        // the LE adds.
        rig.sdk.dcssdkEnableAvailableScannersDetection(true);
        // Both calls return the same object and only one more appearance follows, so the second
        // add reuses the LE entry made by the first, which is appeared[1].
        assertSame(rig.sdk.addAvailableScanner(device), rig.sdk.addAvailableScanner(device));
        assertEquals(2, rig.appeared.size());
        assertEquals(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE, rig.appeared.get(1).getConnectionType());
    }
}
