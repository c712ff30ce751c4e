/*
 * Checks how the SDK reads plain SSI frames from a Bluetooth scanner that does not answer host
 * init: bad checksums, continued and repeated decode frames, multipacket order, refused and
 * unanswered commands, and a request the scanner starts. open turns off IDC data as binary events,
 * so each decode reaches the delegate as a barcode event whose bytes barcode(i) reads back as
 * ISO-8859-1 text. Tests inject frames through the device's send helpers and check what the
 * delegate got and which opcodes the host sent, counted by rig.sent.
 */
package com.zebra.scannercontrol;

import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE.*;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
import static org.junit.Assert.*;
import static ssidevice.SsiScannerDevice.frame;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SSI framing rules and error paths, with a Bluetooth scanner that refuses host init (plain SSI). */
@RunWith(RobolectricTestRunner.class)
public class SsiFramingTest {
    private ScannerRig rig;
    private int id;
    private String in;

    @Before
    public void open() throws Exception {
        rig = new ScannerRig();
        rig.device.answersHostInit = false;
        id = rig.bluetoothSession();
        in = "<inArgs><scannerID>" + id + "</scannerID></inArgs>";
        IDCConfig text = new IDCConfig();
        text.setSendIDCDataAsBinaryEventEnabledFlag(false);
        rig.sdk.dcssdkSetIDCConfig(text);
    }

    @After
    public void close() {
        rig.sdk.dcssdkClose();
        rig.device.stop();
    }

    private String barcode(int i) {
        return new String(rig.data.get(i), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void frameWithBadChecksumIsDroppedAndTheNextOneDelivered() throws Exception {
        byte[] bad = frame(0xF3, 0, (byte) 3, (byte) 'X');
        // Raising the last checksum byte by one makes the frame fail its check, so its 'X' never
        // reaches the delegate.
        bad[bad.length - 1]++;
        rig.device.send(bad);
        rig.device.sendDecode(3, "OK".getBytes(StandardCharsets.ISO_8859_1), 0);
        assertTrue(ScannerRig.await(() -> rig.data.size() == 1));
        assertEquals("OK", barcode(0));
        assertEquals(1, rig.events.stream().filter(e -> e.startsWith("barcode")).count());
        // plain SSI decode data is acknowledged with CMD_ACK
        assertTrue(ScannerRig.await(() -> rig.sent(0xD0) == 1));
    }

    @Test
    public void continuedDecodeDataIsJoinedAndARetransmissionIgnored() throws Exception {
        rig.device.sendDecode(8, "AB".getBytes(StandardCharsets.ISO_8859_1), 0x02);
        // "AB" sent with 0x02 is held and joined to the next frame, so the delegate gets one
        // barcode "ABCD" of type 8.
        rig.device.sendDecode(8, "CD".getBytes(StandardCharsets.ISO_8859_1), 0);
        assertTrue(ScannerRig.await(() -> rig.data.size() == 1));
        assertEquals("ABCD", barcode(0));
        assertTrue(rig.events.contains("barcode 8 " + id));
        // A repeat of the last frame sent with 0x01 is still acknowledged, making three CMD_ACKs
        // in all, yet it is not delivered again.
        rig.device.sendDecode(8, "CD".getBytes(StandardCharsets.ISO_8859_1), 0x01);
        assertTrue(ScannerRig.await(() -> rig.sent(0xD0) == 3));
        assertEquals(1, rig.data.size());
    }

    @Test
    public void retransmissionOfALostBarcodeIsDelivered() throws Exception {
        rig.device.sendDecode(3, "OK".getBytes(StandardCharsets.ISO_8859_1), 0);
        assertTrue(ScannerRig.await(() -> rig.data.size() == 1));
        byte[] lost = frame(0xF3, 0, (byte) 3, (byte) 'N', (byte) 'E', (byte) 'W');
        lost[lost.length - 1]++;
        // The corrupted copy is dropped, so the 0x01 frame that follows does not repeat the last
        // delivered barcode ("OK") and is delivered as the second one.
        rig.device.send(lost);
        rig.device.sendDecode(3, "NEW".getBytes(StandardCharsets.ISO_8859_1), 0x01);
        assertTrue(ScannerRig.await(() -> rig.data.size() == 2));
        assertEquals("NEW", barcode(1));
    }

    @Test
    public void lostMultipacketFrameIsRefusedAndResent() throws Exception {
        byte[] data = "0123456789ABCDEFGHIJ".getBytes(StandardCharsets.ISO_8859_1);
        rig.device.sendMultipacket(0xF3, 11, data, 5, 1);
        assertTrue(ScannerRig.await(() -> rig.data.size() == 1));
        // the out-of-sequence packets got a NAK; packets 1 to 3 came again, and made one barcode
        assertTrue(rig.sent(0xD1) >= 1);
        assertTrue(rig.events.contains("barcode 11 " + id));
        // The pause gives late or resent packets time to arrive, so the size check also catches a
        // second delivery.
        Thread.sleep(100);
        assertEquals(1, rig.data.size());
        // the first packet's copy starts after its symbology byte (data[6]) and keeps its last byte
        assertEquals("0123456789ABCDEFGHIJ", barcode(0));
    }

    @Test
    public void refusedCommandFailsAndSilentScannerTimesOut() {
        rig.device.refused.add(0xC5);
        // The device refuses opcode 0xC5, which makes AIM_ON fail while AIM_OFF still succeeds.
        assertEquals(DCSSDK_RESULT_FAILURE, rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_AIM_ON, in, null));
        assertEquals(DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_AIM_OFF, in, null));
        rig.device.silent = true;
        // With the device silent, the flash record call must fail within two seconds rather than
        // wait for an answer.
        long start = System.currentTimeMillis();
        String record = "<inArgs><scannerID>" + id + "</scannerID><cmdArgs><arg-string>000664000100</arg-string><arg-bool>true</arg-bool><arg-int>200</arg-int></cmdArgs></inArgs>";
        assertEquals(DCSSDK_RESULT_FAILURE, rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_FLASH_RECORD, record, new StringBuilder()));
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void actionGoesAsSsiCommandOrAsParameter() throws Exception {
        String beep = "<inArgs><scannerID>" + id + "</scannerID><cmdArgs><arg-int>2</arg-int></cmdArgs></inArgs>";
        // Through the SSI path the action goes out as one 0xE6 frame; through the plain command
        // path it is written as attribute 6000, holding the byte 2 from arg-int.
        assertEquals(DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkExecuteSSICommandOpCodeInXMLForScanner(DCSSDK_SET_ACTION, beep, null, id));
        assertTrue(ScannerRig.await(() -> rig.sent(0xE6) == 1));
        assertEquals(DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_SET_ACTION, beep, null));
        assertArrayEquals(new byte[]{2}, (byte[]) rig.device.attributes.get(6000)[1]);
    }

    @Test
    public void sessionLockRequestIsAnswered() throws Exception {
        byte[] lock = frame(0x70, 0);
        // The hand-built frame has length byte 3 and borrows the two checksum bytes of frame(0x70,
        // 0), with 4 added to the last; the single 0x71 reply shows the host accepted it and
        // answered the lock request.
        rig.device.send(new byte[]{3, 0x70, 0, lock[lock.length - 2], (byte) (lock[lock.length - 1] + 4)});
        assertTrue(ScannerRig.await(() -> rig.sent(0x71) == 1));
    }
}
