/*
 * Drives the scanner SDK against a USB CDC device registered with Robolectric's UsbManager shadow,
 * with the SsiScannerDevice held by ScannerRig on the far end. The custom UsbManager shadow wraps
 * each connection the SDK opens. Bytes the SDK sends out are read by the scanner through a lazily
 * bound pipe, and the scanner's replies are pushed into the connection's incoming side. plugIn
 * sets the static scanner before registering the device, because openDevice reads it. Each test
 * then opens a session, runs commands and checks what ScannerRig records, and close shuts down the
 * SDK and then the scanner.
 */
package com.zebra.scannercontrol;

import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_PULL_TRIGGER;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_SCAN_DISABLE;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import ssidevice.SsiScannerDevice;

/** The SDK's jobs over a USB CDC scanner: each connection opened to it is a link of the scanner stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSessionTest.ScannerUsbManager.class)
public class UsbSessionTest {

    @Implements(UsbManager.class)
    public static class ScannerUsbManager extends ShadowUsbManager {
        /**
         * Static because Robolectric creates the shadow itself; plugIn must assign it before the
         * SDK opens the device, since each openDevice attaches whatever scanner is held here at
         * that moment.
         */
        static SsiScannerDevice scanner;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            // The shadow of the new connection holds the piped streams behind its bulk transfers,
            // and both adapters below work only through it.
            final ShadowUsbDeviceConnection link = Shadow.extract(connection);
            // the connection's outgoing pipe exists once an interface is claimed
            InputStream fromHost = new InputStream() {
                // Cached once found, so the reflective field check stops running after the pipe
                // first appears.
                private InputStream pipe;

                private InputStream pipe() {
                    // The private field is checked first so that getOutgoingDataStream is called
                    // only once the pipe exists; until then pipe stays null and the lookup is
                    // retried on the next call.
                    if (pipe == null && ReflectionHelpers.getField(link, "outgoingDataPipedInputStream") != null) {
                        pipe = link.getOutgoingDataStream();
                    }
                    return pipe;
                }

                @Override
                public int available() throws IOException {
                    // Reports 0 while no pipe exists, so a scanner polling available() just sees
                    // no data yet instead of reaching for a pipe that is not there.
                    return pipe() == null ? 0 : pipe.available();
                }

                @Override
                public int read() throws IOException {
                    return pipe().read();
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return pipe().read(b, off, len);
                }
            };
            scanner.attach(fromHost, new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    // Single bytes take the array path so that they are delivered and flushed
                    // exactly like larger writes.
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    try {
                        // Sends only the off to off+len slice, because writeIncomingData takes a
                        // whole array; for example, off 2 and len 3 send bytes 2, 3 and 4.
                        link.writeIncomingData(Arrays.copyOfRange(b, off, off + len));
                        // wake the bulk-IN reader at once, as a flushing writer would
                        Object request = ReflectionHelpers.getField(ReflectionHelpers.getField(link, "dataListener"), "this$0");
                        ((PipedOutputStream) ReflectionHelpers.getField(request, "incomingDataPipedOutputStream")).flush();
                    } catch (IllegalStateException e) {
                        // An IllegalStateException from the shadow or the reflective steps reaches
                        // the scanner as an IOException, the type its output stream is allowed to
                        // throw.
                        throw new IOException("no bulk-IN reader on this connection");
                    }
                }
            });
            return connection;
        }
    }

    /**
     * JUnit makes a new instance for each test method, so every test gets its own rig with its own
     * app, SDK, scanner and recorded events and data.
     */
    private final ScannerRig rig = new ScannerRig();

    /**
     * Registers a two-interface CDC device and turns on detection, after which rig.appeared is
     * expected to list it; permitted is the USB permission Robolectric grants, and it decides
     * whether a session can open.
     */
    private UsbDevice plugIn(boolean permitted) {
        // Address 0x81 has the USB direction bit 0x80 set, which makes it the bulk-IN endpoint
        // (device to host), while 0x02 is bulk-OUT; both use 64-byte packets.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        // The communication interface has no endpoints here; only the data interface at index 1
        // carries the bulk pair.
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "cdc", 0, 100);
        config.setInterfaces(new Parcelable[]{comm, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "USB-SCANNER", "1.0",
                new UsbConfiguration[]{config}, "S123", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "S123";
                    }
                });
        // Set before the device is registered, so any openDevice call for this device finds this
        // rig's scanner.
        ScannerUsbManager.scanner = rig.device;
        shadowOf((UsbManager) rig.app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        rig.sdk.dcssdkEnableAvailableScannersDetection(true);
        return device;
    }

    @After
    public void close() {
        // Runs after every test, failed ones included; the SDK is closed before the scanner stops.
        rig.sdk.dcssdkClose();
        rig.device.stop();
    }

    @Test
    public void usbScannerRunsCommandsAndDeliversBarcodes() throws Exception {
        plugIn(true);
        int id = rig.appeared.get(0).getScannerID();
        assertEquals(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_CDC, rig.appeared.get(0).getConnectionType());
        // The session is opened through ScannerRig.onWorker, and it must succeed and record an
        // established event for this ID.
        assertEquals(DCSSDK_RESULT_SUCCESS, ScannerRig.onWorker(() -> rig.sdk.dcssdkEstablishCommunicationSession(id)));
        assertTrue(rig.events.contains("established " + id));
        // host init answered: SSI+
        String in = "<inArgs><scannerID>" + id + "</scannerID></inArgs>";
        assertEquals(DCSSDK_RESULT_SUCCESS, ScannerRig.onWorker(() -> rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_SCAN_DISABLE, in, null)));
        // Once 0xEA is in the scanner's refused set, the identical SCAN_DISABLE command must
        // report failure.
        rig.device.refused.add(0xEA);
        assertEquals(DCSSDK_RESULT_FAILURE, ScannerRig.onWorker(() -> rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_SCAN_DISABLE, in, null)));

        // The barcode the scanner sends when the trigger is pulled. The binary event arrives
        // asynchronously, hence the await. The first data buffer must start with the asserted
        // bytes, the fourth being 'U', the first character of the barcode.
        rig.device.triggerBarcode = "USB-42";
        assertEquals(DCSSDK_RESULT_SUCCESS, ScannerRig.onWorker(() -> rig.sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_PULL_TRIGGER, in, null)));
        assertTrue(ScannerRig.await(() -> rig.events.contains("binary " + id)));
        assertArrayEquals(new byte[]{1, 0, 6, 'U'}, Arrays.copyOf(rig.data.get(0), 4));

        // Termination is called directly, without onWorker.
        assertEquals(DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkTerminateCommunicationSession(id));
        assertTrue(rig.events.contains("terminated " + id));
    }

    @Test
    public void usbScannerWithoutPermissionGetsNoSession() throws Exception {
        // Without permission the device is still listed, but opening a session must fail and no
        // established event may appear.
        UsbDevice device = plugIn(false);
        int id = rig.appeared.get(0).getScannerID();
        assertEquals(DCSSDK_RESULT_FAILURE, ScannerRig.onWorker(() -> rig.sdk.dcssdkEstablishCommunicationSession(id)));
        assertFalse(rig.events.contains("established " + id));
        // unplugged: gone at the next topology scan
        shadowOf((UsbManager) rig.app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        // The scan must succeed, fire the disappeared event for this ID and leave the available
        // list empty.
        assertEquals(DCSSDK_RESULT_SUCCESS, rig.sdk.dcssdkStartScanForTopologyChanges());
        assertTrue(rig.events.contains("disappeared " + id));
        assertTrue(rig.sdk.dcssdkGetAvailableScannersList().isEmpty());
    }
}
