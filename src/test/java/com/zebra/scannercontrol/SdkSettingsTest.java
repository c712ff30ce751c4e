/*
 * Checks two SDK settings without a session: the Bluetooth address that pairing barcodes need, and
 * the event mask that decides what reaches the delegate. A pairing barcode is null until a
 * six-part address is set and again after it is cleared, and a scanner still joins the available
 * list when its appearance event is unsubscribed.
 */
package com.zebra.scannercontrol;

import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_BT_PROTOCOL.DCSSDK_BT_PROTOCOL_SSI_CLASSIC;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG.DCSSDK_BT_KEEP_CURRENT;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pairing barcodes need a valid host address; a closed event mask keeps events from the delegate. */
@RunWith(RobolectricTestRunner.class)
public class SdkSettingsTest {

    @Test
    public void pairingBarcodeNeedsAValidAddress() {
        SDKHandler sdk = new ScannerRig().sdk;
        assertNull(sdk.dcssdkGetPairingBarcode(DCSSDK_BT_PROTOCOL_SSI_CLASSIC, DCSSDK_BT_KEEP_CURRENT));
        // Five octets are rejected; six are accepted, lowercase hex included.
        assertEquals(DCSSDK_RESULT_FAILURE, sdk.dcssdkSetBTAddress("00:11:22:33:44"));
        assertEquals(DCSSDK_RESULT_SUCCESS, sdk.dcssdkSetBTAddress("a0:11:22:33:44:55"));
        assertNotNull(sdk.dcssdkGetPairingBarcode(DCSSDK_BT_PROTOCOL_SSI_CLASSIC, DCSSDK_BT_KEEP_CURRENT));
        // Code 39 holds no '#'
        assertNull(sdk.dcssdkGetPairingBarcode(DCSSDK_BT_PROTOCOL_SSI_CLASSIC, DCSSDK_BT_KEEP_CURRENT, "#"));
        sdk.dcssdkClearBTAddress();
        // Clearing the address makes the call return null again, even with the argument "1".
        assertNull(sdk.dcssdkGetPairingBarcode(DCSSDK_BT_PROTOCOL_SSI_CLASSIC, DCSSDK_BT_KEEP_CURRENT, "1"));
    }

    @Test
    public void unsubscribedEventsAreNotDelivered() throws Exception {
        ScannerRig rig = new ScannerRig();
        rig.sdk.dcssdkUnsubsribeForEvents(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ScannerRig.MAC)));
        assertEquals(DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkEnableAvailableScannersDetection(true));
        // The scanner was detected, as the list size shows, but the cleared event bit kept the
        // delegate from hearing of it.
        assertTrue(rig.appeared.isEmpty());
        assertEquals(1, rig.sdk.dcssdkGetAvailableScannersList().size());
        // 99 is not the id of any available scanner, so no session opens.
        assertEquals(DCSSDK_RESULT_FAILURE, rig.sdk.dcssdkEstablishCommunicationSession(99));
    }
}
