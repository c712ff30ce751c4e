/*
 * Runs SDK commands against a simulated SSI+ scanner paired over Bluetooth, with a fresh rig and
 * session for every test. open preloads attribute 533 and opens the session, and close shuts the
 * SDK before stopping the device. Each test sends XML commands through the SDK and checks the
 * delegate's recorded events, the frames the device received (counted by rig.sent) or the device's
 * attribute store.
 */
package com.zebra.scannercontrol;

import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE.*;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's jobs over a paired Bluetooth scanner that speaks SSI+. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSessionTest {
    private ScannerRig rig;
    private int id;

    @Rule
    public final TestName name = new TestName();

    @Before
    public void open() throws Exception {
        rig = new ScannerRig();
        // TestName yields the running method's name, so
        // firmwareGoesAsBulkDataWhenTheScannerOffersAWindow gets a window of 64 and every other
        // test here runs with 0.
        rig.device.bulkWindow = name.getMethodName().contains("Bulk") ? 64 : 0;
        // The attribute GET test expects this value to read back as the string ABC.
        rig.device.attributes.put(533, new Object[]{'S', new byte[]{0, 3, 'A', 'B', 'C'}});
        id = rig.bluetoothSession();
    }

    @After
    public void close() {
        rig.sdk.dcssdkClose();
        rig.device.stop();
    }

    @Test
    public void sessionOpensWithHostInitAndInitialParameters() {
        assertEquals("appeared SCANNER-1", rig.events.get(0));
        assertTrue(rig.events.contains("established " + id));
        assertEquals(1, rig.sdk.dcssdkGetActiveScannersList().size());
        assertEquals(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL, rig.sdk.dcssdkGetActiveScannersList().get(0).getConnectionType());
        assertEquals(1, rig.sent(0x90));
        // sendInitialParams stored attribute 1698 as a word of 8000
        assertArrayEquals(new byte[]{0x1F, 0x40}, (byte[]) rig.device.attributes.get(1698)[1]);
    }

    @Test
    public void attributesAreListedReadAndWrittenInXml() {
        // in is the shared prefix; each command closes attrib_list itself, with a full attribute
        // element for SET, a comma list of ids for GET, or nothing for LIST.
        String in = "<inArgs><scannerID>" + id + "</scannerID><cmdArgs><arg-xml><attrib_list>";
        String set = in + "<attribute><id>140</id><datatype>B</datatype><value>7</value></attribute></attrib_list></arg-xml></cmdArgs></inArgs>";
        assertEquals(DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_ATTRIBUTE_SET, set, new StringBuilder()));
        String out = rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_ATTRIBUTE_GET, in + "533,140</attrib_list></arg-xml></cmdArgs></inArgs>");
        assertTrue(out, out.contains("<attribute><id>140</id><datatype>B</datatype><value>7</value></attribute>"));
        assertTrue(out, out.contains("<attribute><id>533</id><datatype>S</datatype><value>ABC</value></attribute>"));
        // The listed ids are 140 from the SET above, 533 from open and 1698 from the initial
        // parameters, in ascending order.
        assertTrue(rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_ATTRIBUTE_LIST, in + "</attrib_list></arg-xml></cmdArgs></inArgs>")
                .contains("<attrib_list>140,533,1698</attrib_list>"));
        // an id the scanner does not know: the answer's status fails the call
        assertEquals(DCSSDK_RESULT_FAILURE, rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_ATTRIBUTE_GET, in + "999</attrib_list></arg-xml></cmdArgs></inArgs>", new StringBuilder()));
    }

    @Test
    public void triggerPullDeliversBarcodeAsTextOrAsBinaryIdcData() throws Exception {
        rig.device.triggerBarcode = "4006381333931";
        String in = "<inArgs><scannerID>" + id + "</scannerID></inArgs>";
        assertEquals(DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_PULL_TRIGGER, in, null));
        // IDC data as binary events is on by default: the raw SSI+ blocks go out as binary data
        assertTrue(ScannerRig.await(() -> rig.events.contains("binary " + id)));
        assertArrayEquals(new byte[]{1, 0, 13}, java.util.Arrays.copyOf(rig.data.get(0), 3));

        // With the flag off, the next pull reaches the delegate as a barcode event of type 3
        // carrying the text; it is data index 1 because the binary payload already sits at index
        // 0.
        IDCConfig text = new IDCConfig();
        text.setSendIDCDataAsBinaryEventEnabledFlag(false);
        rig.sdk.dcssdkSetIDCConfig(text);
        rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_PULL_TRIGGER, in, null);
        assertTrue(ScannerRig.await(() -> rig.events.contains("barcode 3 " + id)));
        assertEquals("4006381333931", new String(rig.data.get(1), StandardCharsets.ISO_8859_1));
        // SSI+ decode data is acknowledged with 0x96, not with CMD_ACK
        assertTrue(ScannerRig.await(() -> rig.sent(0x96) == 2));
    }

    @Test
    public void imageCaptureDeliversMultipacketImage() throws Exception {
        // The cast wraps past 127 into negative values and repeats every 256 bytes, so every
        // position holds a known value to compare.
        byte[] image = new byte[450];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        rig.device.image = image;
        String in = "<inArgs><scannerID>" + id + "</scannerID></inArgs>";
        assertEquals(DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_CAPTURE_IMAGE_AND_WAIT, in, null));
        // The event reports the full 450 bytes, and three 0x74 acknowledgements follow, one per
        // packet.
        assertTrue(ScannerRig.await(() -> rig.events.contains("image 450")));
        assertArrayEquals(image, rig.data.get(0));
        // each packet is acknowledged with its number
        assertTrue(ScannerRig.await(() -> rig.sent(0x74) == 3));
    }

    @Test
    public void firmwareRecordsAreFlashedWithProgressEvents() {
        String in = "<inArgs><scannerID>" + id + "</scannerID><cmdArgs><arg-string>0006640001AA</arg-string><arg-string>0006640002BB</arg-string></cmdArgs></inArgs>";
        assertEquals(DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_UPDATE_FIRMWARE, in, null));
        // Two records yield four events: the third is progress for record 2 of 2 on this session's
        // scanner, and the fourth ends the session.
        assertEquals(4, rig.updates.size());
        FirmwareUpdateEvent progress = rig.updates.get(2);
        assertEquals(DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.DCSSDK_FU_EVENT_PROGRESS, progress.getEventType());
        assertEquals(2, progress.getMaxRecords());
        assertEquals(2, progress.getCurrentRecord());
        assertEquals(id, progress.getScannerInfo().getScannerID());
        assertEquals(DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.DCSSDK_FU_EVENT_SESSION_END, rig.updates.get(3).getEventType());
    }

    @Test
    public void firmwareGoesAsBulkDataWhenTheScannerOffersAWindow() throws Exception {
        try {
            // The update starts only once the static bulkPaused flag is set after the session
            // opened with a 64-byte window.
            assertTrue(ScannerRig.await(() -> BluetoothScanner.bulkPaused));
            String in = "<inArgs><scannerID>" + id + "</scannerID><cmdArgs><arg-string>" + hexFrame(1) + "</arg-string><arg-string>" + hexFrame(2) + "</arg-string></cmdArgs></inArgs>";
            assertEquals(DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_UPDATE_FIRMWARE, in, null));
            // each record went out on the data stream as it is, inside the window
            assertTrue(ScannerRig.await(() -> rig.sent(0x50) == 2));
            // no flash record commands beside the initial parameters
            assertEquals(1, rig.sent(0x80));
            // updates[3] is the last event of the update and carries its success status.
            assertEquals(DCSSDK_RESULT_SUCCESS, rig.updates.get(3).getStatus());
            // a command waits until the scanner has taken the 14 bytes and offers its whole window again
            rig.device.send(ssidevice.SsiScannerDevice.frame(0x79, 0, (byte) 0, (byte) 0, (byte) 0, (byte) 14, (byte) 0, (byte) 0, (byte) 0, (byte) 64));
            // The 0x79 frame sets the flag again, and only then is AIM_ON sent.
            assertTrue(ScannerRig.await(() -> BluetoothScanner.bulkPaused));
            assertEquals(DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_AIM_ON, "<inArgs><scannerID>" + id + "</scannerID></inArgs>", null));
        } finally {
            // Both flags are static, so values left by this test would carry into later tests in
            // the same JVM; the finally block resets them even when an assert fails.
            BaseScanner.FASTER_FIRMWARE_SUPPORTED = false;
            BluetoothScanner.bulkPaused = false;
        }
    }

    /**
     * Gives the hex text of a frame with opcode 0x50 and the single data byte n, two uppercase
     * digits per byte (10 becomes "0A"), so records 1 and 2 differ only in that byte.
     */
    private static String hexFrame(int n) {
        StringBuilder hex = new StringBuilder();
        for (byte b : ssidevice.SsiScannerDevice.frame(0x50, 0, (byte) n)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Test
    public void scaleWeightIsReadFromItsAttribute() {
        // The value is length-prefixed like attribute 533; its last four bytes 0x000004D2 make
        // 1234, which the reply shows as 1.234.
        rig.device.attributes.put(SDKHandler.WEIGHT_ATTRIBUTE, new Object[]{'A', new byte[]{0, 6, 2, 1, 0, 0, 0x04, (byte) 0xD2}});
        String out = rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_READ_WEIGHT, "<inArgs><scannerID>" + id + "</scannerID></inArgs>");
        assertTrue(out, out.contains("<weight>1.234</weight><weight_mode>English</weight_mode><status>2</status>"));
    }

    @Test
    public void sessionEndsWhenTheLinkDrops() throws Exception {
        // Closing the feeder ends the socket's input stream; the SDK then reports termination and
        // clears its active list.
        rig.socketFeeder.close();
        assertTrue(ScannerRig.await(() -> rig.events.contains("terminated " + id)));
        assertTrue(rig.sdk.dcssdkGetActiveScannersList().isEmpty());
    }

    @Test
    public void sessionEndsOnRequest() throws Exception {
        assertEquals(DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkTerminateCommunicationSession(id));
        assertTrue(rig.events.contains("terminated " + id));
        assertTrue(rig.sdk.dcssdkGetActiveScannersList().isEmpty());
        // Once terminated the id is no longer active, so a second terminate and any command to it
        // fail.
        assertEquals(DCSSDK_RESULT_FAILURE, rig.sdk.dcssdkTerminateCommunicationSession(id));
        assertEquals(DCSSDK_RESULT_FAILURE, rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_AIM_ON, "<inArgs><scannerID>" + id + "</scannerID></inArgs>", null));
    }
}
