/*
 * Drives the fingerprint and display device through the DspFingerPrint singleton in Bluetooth
 * mode, with a FingerprintDevice subclass answering on Robolectric's shadow socket. setUp connects
 * first, so that BluetoothPosChannel holds a socket, and then hands that socket's sink and feeder
 * to the device. Listener callbacks go through a main-looper Handler and are collected by a Calls
 * recorder. Some tests also build a QPOSService on the same channel to check what reaches the
 * app's listener.
 */
package com.gardazo.xpos;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Hashtable;

import devices.FingerprintDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fingerprint / display device through DspFingerPrint, over Robolectric's Bluetooth socket to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FingerPrintTest {
    private Device device;
    private DspFingerPrint fp;
    private final Calls calls = new Calls();

    /** the stand-in; with quietFirstChunk it does not answer the last segment of the next first chunk */
    private static class Device extends FingerprintDevice {
        /**
         * Volatile so that a value set on the test thread is seen by whichever thread calls
         * answer.
         */
        volatile boolean quietFirstChunk;

        @Override
        protected Answer answer(int cls, int code, int param, byte[] d) {
            // Checked before super.answer runs, so the inherited silent flag already applies to
            // this answer; clearing quietFirstChunk limits the effect to one matching segment.
            if (quietFirstChunk && cls == 0x41 && code == 0xA0 && (d[0] & 0xFF) == 0xFF) {
                quietFirstChunk = false;
                silent = true;
            }
            return super.answer(cls, code, param, d);
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        fp = DspFingerPrint.getInstance(DspFingerPrint.CommunicationMode.BLUETOOTH);
        fp.setConext(app);
        fp.initListener(new Handler(Looper.getMainLooper()), calls.listener(DspFingerPrint.DspFingerPrintListener.class));
        fp.setAutomaticDisconnect(false);
        assertTrue(fp.connectBT("00:11:22:33:44:55"));
        // Taken after connectBT, whose success is asserted above. The device reads the host's
        // writes from the sink and answers through the feeder.
        ShadowBluetoothSocket socket = shadowOf(BluetoothPosChannel.getInstance().socket);
        device = new Device();
        device.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
    }

    @After
    public void tearDown() {
        // DspFingerPrint and BluetoothPosChannel are obtained through getInstance, so the link is
        // closed here before the next setUp connects again.
        fp.disconnectBT();
        device.stop();
    }

    @Test
    public void deviceInfoThroughAWait() {
        // One wait on the device side; the info must still arrive within the 10 s await.
        device.waits = 1;
        fp.getQposInfo();
        @SuppressWarnings("unchecked")
        Hashtable<String, String> info = (Hashtable<String, String>) calls.await("onQposInfoResult", 10)[1];
        assertEquals("F2.3", info.get("firmwareVersion"));
        assertEquals("H10", info.get("hardwareVersion"));
        assertEquals("4000 mV", info.get("batteryLevel"));
        // Reply type 0x29 is expected to surface as MAC_ERROR, the same mapping QposServiceTest
        // checks through QPOSService; resetPosStatus must then succeed.
        device.replyType = 0x29;
        fp.getQposInfo();
        assertEquals(DspFingerPrint.Error.MAC_ERROR, calls.await("onError", 10)[1]);
        assertTrue(fp.resetPosStatus());
    }

    @Test
    public void fingerprintMessages() {
        // The productPro entry is compared with the device's own product field, so the test needs
        // no fixed name for it.
        fp.getFingerInfo(5);
        @SuppressWarnings("unchecked")
        Hashtable<String, String> info = (Hashtable<String, String>) calls.await("onFingerPrintTranmis", 10)[1];
        assertEquals(device.product, info.get("productPro"));
        assertEquals("Optical 500dpi", info.get("sensorPro"));
        assertEquals("SW 3.1", info.get("softwarePro"));
        // the device answers with the CRC-16/XMODEM of what it got: 31C3 for "123456789"
        assertEquals("31C3", fp.FingerTrasmission("313233343536373839", 5));
        // a CRC below 0x1000 keeps its four digits (0000 here)
        assertEquals("0000", fp.FingerPenetrate("0000", 5));
        StringBuilder big = new StringBuilder();
        // 1200 repetitions of "11" give 2400 hex digits, that is 1200 bytes of 0x11. The reply
        // must still be a four-digit CRC, the same length as for the short message.
        for (int i = 0; i < 1200; i++) big.append("11");
        assertEquals(4, fp.FingerTrasmission(big.toString(), 5).length());
        // Both strings end in a space, and the expected values keep it.
        assertEquals("OEM S/N: 7731 ", fp.getSerialNumber());
        assertEquals("Product Name: FP20 ", fp.getModuleNumber());
    }

    @Test
    public void displayAndTradeReportedToTheAppsService() {
        // A second recorder for the QPOSService listener, because the trade result is checked on
        // that app-side listener and not on fp's.
        Calls app = new Calls();
        QPOSService pos = new QPOSService(RuntimeEnvironment.getApplication(), BluetoothPosChannel.getInstance());
        pos.initListener(app.listener(QPOSService.QPOSServiceListener.class));
        fp.lcdShowCustomDisplay(DspFingerPrint.LcdModeAlign.LCD_MODE_ALIGNCENTER, "4142", 0);
        // "4142" is passed as hex, and the device records the text "AB", so the display text
        // reaches the device as bytes and not as the hex string.
        assertEquals(true, calls.await("onLcdShowCustomDisplay", 10)[1]);
        assertEquals("AB", device.shownText);
        device.card = "MCR";
        fp.doTrade(30);
        // setAmount follows doTrade at once here, without waiting for onRequestSetAmount;
        // tradeAsksForTheAmount covers the order with the request in between.
        fp.setAmount("1000", "", "643", QPOSService.TransactionType.GOODS);
        Object[] trade = app.await("onDoTradeResult", 10);
        assertEquals(QPOSService.DoTradeResult.MCR, trade[1]);
        assertEquals("CARD/HOLDER", ((Hashtable<?, ?>) trade[2]).get("cardholderName"));
        String frame = "";
        // Locked because the device side may still be appending frames. Of the frames whose bytes
        // 4 and 5 are 0x16 and 0x10, the last one is kept.
        synchronized (device.received) {
            for (byte[] f : device.received) if (f[4] == 0x16 && f[5] == 0x10) frame = ByteUtils.byteArray2Hex(f);
        }
        // Only a fixed run inside that frame is checked, so its other bytes are free to differ.
        assertTrue(frame.contains("0006430431303030"));
        pos.getQposId(5);
        // getQposId on the QPOSService shares the Bluetooth channel with fp and must return the
        // device's posId.
        assertEquals(device.posId, ((Hashtable<?, ?>) app.await("onQposIdResult", 10)[1]).get("posId"));
    }

    @Test
    public void tradeAsksForTheAmount() {
        Calls app = new Calls();
        QPOSService pos = new QPOSService(RuntimeEnvironment.getApplication(), BluetoothPosChannel.getInstance());
        pos.initListener(app.listener(QPOSService.QPOSServiceListener.class));
        device.card = "MCR";
        fp.doTrade(30);
        // Waiting for onRequestSetAmount before calling setAmount checks that the trade asks for
        // the amount first.
        calls.await("onRequestSetAmount", 10);
        fp.setAmount("1000", "", "643", QPOSService.TransactionType.GOODS);
        assertEquals(QPOSService.DoTradeResult.MCR, app.await("onDoTradeResult", 10)[1]);
    }

    @Test
    public void longMessageWithoutAnswerToItsFirstChunk() {
        device.quietFirstChunk = true;
        StringBuilder big = new StringBuilder();
        // The message is 1200 bytes, like the long one in fingerprintMessages. With one segment
        // left unanswered and a 1 s timeout, FingerTrasmission is expected to return null.
        for (int i = 0; i < 1200; i++) big.append("22");
        assertNull(fp.FingerTrasmission(big.toString(), 1));
    }

    @Test
    public void scanFindsDevices() {
        // The shadow adapter is enabled before scanQPos2Mode, whose true result is asserted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(fp.scanQPos2Mode(RuntimeEnvironment.getApplication(), 5));
        assertTrue(fp.getScanStatus());
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        // A discovered device is simulated with the platform's ACTION_FOUND broadcast, which
        // carries it as EXTRA_DEVICE.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // Broadcast receivers run on the main looper, so the looper is idled before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(found, fp.getDeviceList().get(0));
        fp.stopScanQPos2Mode();
        assertTrue(!fp.getScanStatus());
        // clearBluetoothBuffer must empty the device list that the scan filled.
        fp.clearBluetoothBuffer();
        assertTrue(fp.getDeviceList().isEmpty());
    }
}
