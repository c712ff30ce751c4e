/*
 * Drives QPOSService and DspFingerPrint over UsbOtgChannel to a CardTerminal through a shadowed
 * USB link. A made-up device with one bulk IN and one bulk OUT endpoint is registered with the
 * UsbManager shadow. UsbLink then turns each OUT bulk transfer into bytes on toDevice, which the
 * terminal reads, and serves IN transfers from toHost, where the terminal writes. The tests cover
 * a command, unsolicited reports (single, back to back and split), the CH34x driver, the
 * fingerprint front end and a firmware upgrade.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

import devices.CardTerminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card terminal over USB OTG (a CDC ACM device) and its unsolicited messages in receiver mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbOtgTest.UsbLink.class)
public class UsbOtgTest {
    /**
     * These are static because Robolectric creates the UsbLink shadow itself, so the shadow can
     * reach the pipes only through these fields. setUp replaces both before each test.
     */
    static Pipe toHost, toDevice;

    /**
     * Robolectric's connection writes every bulk transfer out; here IN transfers read what the device
     * sent, until the connection is closed.
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbLink extends ShadowUsbDeviceConnection {
        /**
         * Volatile: close() can run on a different thread from the one polling in bulkTransfer,
         * and the poll loop must see the flag to stop within one 2 ms sleep.
         */
        private volatile boolean closed;

        @Implementation
        protected void close() {
            closed = true;
        }

        /**
         * An IN transfer polls every 2 ms until data arrives, the link closes or the timeout
         * passes. It then returns -1 if closed, 0 if nothing came, or up to len bytes. With len 64
         * and 100 bytes waiting, it returns 64 and leaves 36 for the next call. Any exception, an
         * interrupt included, comes back as -1.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
            long end = System.currentTimeMillis() + timeout;
            try {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    toDevice.out.write(buf, 0, len);
                    return len;
                }
                while (!closed && toHost.in.available() == 0 && System.currentTimeMillis() < end) Thread.sleep(2);
                synchronized (toHost) {
                    if (closed) return -1;
                    return toHost.in.available() == 0 ? 0 : toHost.in.read(buf, 0, Math.min(len, toHost.in.available()));
                }
            } catch (Exception e) {
                return -1;
            }
        }
    }

    private CardTerminal terminal;
    private QPOSService pos;
    private final Calls calls = new Calls();

    private static UsbDevice cdcDevice() throws Exception {
        // One data interface of class 0x0A, the USB CDC data class. Its bulk endpoints (type 2)
        // are 0x81, which is IN because bit 7 is set, and 0x01, which is OUT, each with 64-byte
        // packets.
        UsbInterface data = new UsbInterface(1, 0, "data", 0x0A, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cdc", 0, 50);
        config.setInterfaces(new Parcelable[]{data});
        // UsbDevice's constructor is not public, so reflection finds it; the one taking 16
        // parameters, matching the arguments below, is chosen.
        Constructor<?> c = UsbDevice.class.getDeclaredConstructors()[0];
        for (Constructor<?> k : UsbDevice.class.getDeclaredConstructors()) if (k.getParameterCount() == 16) c = k;
        c.setAccessible(true);
        return (UsbDevice) c.newInstance("/dev/bus/usb/001/002", 0x1A86, 0x7523, 2, 0, 0, "GZ", "Terminal", "1.0",
                new UsbConfiguration[]{config}, new android.hardware.usb.IUsbSerialReader.Default(), false, false, false, false, false);
    }

    private UsbDevice device;

    @Before
    public void setUp() throws Exception {
        toHost = new Pipe();
        toDevice = new Pipe();
        terminal = new CardTerminal();
        terminal.serve(toDevice.in, toHost.out);
        device = cdcDevice();
        Context app = RuntimeEnvironment.getApplication();
        // Registers the device as attached with USB permission already granted.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        pos = new QPOSService(app, UsbOtgChannel.getInstance());
        pos.initListener(calls.listener(QPOSService.QPOSServiceListener.class));
        assertTrue(pos.openUsb(device, QPOSService.UsbOTGDriver.CDCACM));
    }

    @After
    public void tearDown() {
        pos.disconnect();
        terminal.stop();
    }

    @Test
    public void commandsAndUnsolicitedMessages() {
        pos.getQposId(5);
        @SuppressWarnings("unchecked")
        Hashtable<String, String> id = (Hashtable<String, String>) calls.await("onQposIdResult", 10)[1];
        assertEquals(terminal.posId, id.get("posId"));
        // report(3, "KEY", {0x0D}) arrives as onGetPosComm(3, "KEY", "0D"), with the byte passed
        // on as two hex digits.
        terminal.report(3, "KEY", new byte[]{0x0D});
        Object[] comm = calls.await("onGetPosComm", 10);
        assertEquals(3, comm[1]);
        assertEquals("KEY", comm[2]);
        assertEquals("0D", comm[3]);
    }

    @Test
    public void ch34xPathAndTheFingerprintFrontEnd() throws Exception {
        // Reopening with CH34XU switches the driver on the same device, and the KSN query must
        // still be answered through it.
        assertTrue(pos.openUsb(device, QPOSService.UsbOTGDriver.CH34XU));
        pos.getKsn();
        assertEquals("11223344", ((Hashtable<?, ?>) calls.await("onQposKsnResult", 10)[1]).get("uid"));
        // Returns the channel to CDC ACM and closes it before DspFingerPrint opens the same
        // device.
        pos.openUsb(device, QPOSService.UsbOTGDriver.CDCACM);
        pos.disconnect();
        // DspFingerPrint sets no driver: the channel falls back to CDC ACM
        DspFingerPrint fp = DspFingerPrint.getInstance(DspFingerPrint.CommunicationMode.USB_OTG_CDC_ACM);
        fp.setConext(RuntimeEnvironment.getApplication());
        fp.initListener(new android.os.Handler(android.os.Looper.getMainLooper()),
                calls.listener(DspFingerPrint.DspFingerPrintListener.class));
        fp.openUsb(device);
        fp.getQposInfo();
        assertEquals("F2.3", ((Hashtable<?, ?>) calls.await("onQposInfoResult", 10)[1]).get("firmwareVersion"));
        fp.closeUsb();
    }

    @Test
    public void unsolicitedMessagesOneAfterAnotherAndSplit() throws Exception {
        pos.getQposId(5);
        calls.await("onQposIdResult", 10);
        terminal.report(3, "KEY", new byte[]{0x0D});
        assertEquals("KEY", calls.await("onGetPosComm", 10)[2]);
        // The last byte is set to the XOR of the eighteen bytes before it. The frame goes out as 6
        // bytes, a 300 ms pause, then the other 13, so the receiver must join two reads into one
        // message.
        byte[] f = {'M', 0, 15, 0x24, 0, 0, 0, 0, 9, 0, 0, 3, 3, 'P', 'I', 'N', 1, 0x0E, 0};
        for (int i = 0; i < f.length - 1; i++) f[f.length - 1] ^= f[i];
        toHost.out.write(f, 0, 6);
        Thread.sleep(300);
        toHost.out.write(f, 6, f.length - 6);
        assertEquals("PIN", calls.await("onGetPosComm", 10)[2]);
    }

    @Test
    public void firmwareUpgradeOverCh34x() {
        assertTrue(pos.openUsb(device, QPOSService.UsbOTGDriver.CH34XU));
        UsbOtgChannel.getInstance().setConnected(false); // as after a start: no data seen yet
        // The last byte, 'D' ^ 'P', equals the XOR of all bytes before it, because the zeros leave
        // the XOR unchanged.
        byte[] dp = {'D', 'P', 0, 0, 0, 0, 0, 0, 0, 0, 0, 'D' ^ 'P'};
        // The file is 47 bytes: 32 zeros, 0x11 at offset 32, the record length 12 at offset 34,
        // then the record from offset 35.
        byte[] file = new byte[32 + 3 + dp.length];
        file[32] = 0x11;
        file[34] = (byte) dp.length;
        System.arraycopy(dp, 0, file, 35, dp.length);
        pos.updatePosFirmware(file, "");
        assertEquals("SUCCESS", calls.await("onUpdatePosFirmwareResult", 20)[1]);
    }
}
