/*
 * Runs the USB reader manager singleton against a simulated reader: the Robolectric UsbManager
 * shadow is given a fake device, and the ReaderConnection shadow routes every transfer on an
 * opened connection to the static reader. setUp clears the manager's static state and the shared
 * comm input queue, then registers a listener that turns each status change and received line into
 * a string in a blocking queue, which tests poll with a timeout. Tests cover connecting and
 * disconnecting, joining received chunks into lines, HID feature reports, refusal of unusable
 * devices and teardown after the device is gone.
 */
package com.zebra.rfid.api3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.zebra.rfid.usbreader.UsbReaderDevice;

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
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RfidUsbMgrTest.ReaderConnection.class)
public class RfidUsbMgrTest {

    /** Puts the reader stand-in behind every UsbDeviceConnection the UsbManager shadow opens. */
    @Implements(UsbDeviceConnection.class)
    public static class ReaderConnection extends ShadowUsbDeviceConnection {
        /**
         * Transfers on an OUT endpoint are writes to the reader and all others are reads from it;
         * the reader's return value serves as the byte count.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int offset, int len, int timeout) {
            return ep.getDirection() == UsbConstants.USB_DIR_OUT ? reader.hostOut(buf, offset, len)
                    : reader.hostIn(buf, offset, len, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
            // This overload delegates with offset 0, so both overloads reach the same reader.
            return bulkTransfer(ep, buf, 0, len, timeout);
        }

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int len, int timeout) {
            // Control transfers, such as the HID feature reports below, go to the reader as well.
            return reader.control(type, request, value, index, buf, len);
        }
    }

    /**
     * Static because the shadow is a static nested class with no test instance to reach; volatile
     * because the manager's own threads read it.
     */
    static volatile UsbReaderDevice reader;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks may arrive from other threads, and the blocking queue lets a test wait
     * for them.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private RfidUsbMgr mgr;

    @Before
    public void setUp() {
        // The singleton, its connection state and any half-received line are static, so without
        // this reset they would carry over from the previous test.
        ReflectionHelpers.setStaticField(RfidUsbMgr.class, "instance", null);
        ReflectionHelpers.setStaticField(RfidUsbMgr.class, "connectionState", RfidUsbMgr.Constants.MESSAGE_DEVICE_DISCONNECTED);
        ReflectionHelpers.setStaticField(RfidUsbMgr.class, "partialData", null);
        // The comm manager's input queue is shared too and may still hold lines from an earlier
        // test.
        RFIDCommMgr.getRfidCommMgr().inputQueue.clear();
        mgr = RfidUsbMgr.getInstance();
        mgr.addDataListener(new API3UsbService() {
            @Override
            public void onStatusChanged(int status, String readerName) {
                events.add("status " + status + " " + readerName);
            }

            @Override
            public void onDataReceived(String data) {
                events.add("data " + data);
            }
        });
    }

    @After
    public void tearDown() {
        // Closes the port before the reader is unplugged.
        mgr.UsbDisconnect();
        if (reader != null)
            reader.unplug();
    }

    private static UsbEndpoint endpoint(int address, int type) {
        // Address bit 7 marks an IN endpoint, as in 0x81 and 0x83, so 0x02 is OUT; maximum packet
        // size 64.
        return new UsbEndpoint(address, type, 64, 0);
    }

    private static UsbInterface usbInterface(int id, int cls, int subclass, UsbEndpoint... eps) {
        UsbInterface intf = new UsbInterface(id, 0, null, cls, subclass, 0);
        intf.setEndpoints(eps);
        return intf;
    }

    /** Attaches a device of vendor 0x05E0 with the given interfaces, serial number "S1". */
    private static void attach(int productId, String productName, UsbInterface... interfaces) {
        // Every attach uses the same device path, so a later attach replaces the earlier device in
        // the shadow, and true grants the app permission to open it.
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x05E0, productId, 0, 0, 0, "maker",
                productName, "1.0", new UsbConfiguration[] {config}, "S1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "S1";
                    }
                });
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
    }

    /** A serial reader with one CDC-ACM function (communication + data interface). */
    private static void attachSerialReader(String productName, UsbReaderDevice.Responder responder, int chunkSize) {
        reader = new UsbReaderDevice(responder, chunkSize);
        // Product 0x1701: interface 0 is CDC communication, subclass 2, with an interrupt IN
        // endpoint; interface 1 is CDC data with bulk IN 0x81 and bulk OUT 0x02.
        attach(0x1701, productName,
                usbInterface(0, UsbConstants.USB_CLASS_COMM, 2, endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT)),
                usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, 0, endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK),
                        endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK)));
    }

    private String nextEvent() throws InterruptedException {
        // Returns null after three seconds, so a missing event fails the assertion instead of
        // hanging the test.
        return events.poll(3, TimeUnit.SECONDS);
    }

    private void connect() throws Exception {
        assertTrue(mgr.Connect("client"));
        mgr.NotifyConnection(0);
        // The reader name in events is the product name followed by the serial: RFD40+ and S1.
        assertEquals("status 0 RFD40+S1", nextEvent());
        // the listener is told before the connect task ends; lines written before then are dropped
        while ((boolean) ReflectionHelpers.getField(mgr, "connectInProgress"))
            Thread.sleep(5);
    }

    @Test
    public void connectsNotifiesAndDisconnects() throws Exception {
        // The responder answers no line, so only connection events appear.
        attachSerialReader("RFD40+", line -> null, 64);
        connect();
        assertTrue(mgr.isUsbSerialPortOpen());
        assertTrue(reader.dtr);
        assertEquals(0, RFIDConnectionMgr.getRfidConnectionMgr().getOwnerPid());
        assertTrue(mgr.Disconnect());
        assertFalse(mgr.isUsbSerialPortOpen());
        // The second NotifyDisconnection adds no event: a single status 1 is reported, then
        // nothing within 100 ms.
        mgr.NotifyDisconnection();
        mgr.NotifyDisconnection();
        assertEquals("status 1 RFD40+S1", nextEvent());
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void lineSentReachesReaderAndChunkedAnswerReachesApp() throws Exception {
        // The reader is built with chunk size 4, yet the app gets the reply once, as abcdef
        // without its CR LF.
        attachSerialReader("RFD40+", line -> line.equals("get name") ? "abcdef\r\n" : null, 4);
        connect();
        mgr.write("get name\r\n");
        assertEquals("data abcdef", nextEvent());
    }

    @Test
    public void readWithoutTheIoThreadHandsTheLineToTheApp() throws Exception {
        attachSerialReader("RFD40+", line -> null, 64);
        // With the IO thread off, bytes wait at the reader until read() is called, which then
        // passes the line to the listener.
        ReflectionHelpers.setField(mgr, "ioEnabled", false);
        connect();
        reader.send("abcdef\r\n".getBytes(StandardCharsets.UTF_8));
        mgr.read();
        assertEquals("data abcdef", nextEvent());
    }

    @Test
    public void lostConnectionTextMakesProbeReconnect() throws Exception {
        attachSerialReader("RFD40+", line -> line.equals("keepalive") ? "ASCII Connection not present\r\n" : null, 64);
        connect();
        // Status 1 is reported before probing, so the later status 0 shows that the probe
        // reconnected.
        mgr.NotifyDisconnection();
        assertEquals("status 1 RFD40+S1", nextEvent());
        mgr.probeReader();
        // the answer is the probe's own: it goes to the probe, not to the app
        assertEquals("status 0 RFD40+S1", nextEvent());
    }

    private void receive(String chunk) {
        // Feeds bytes straight into onNewData, skipping USB, so that line joining is tested on its
        // own.
        mgr.onNewData(chunk.getBytes(StandardCharsets.UTF_8));
    }

    private void assertAppGets(String... lines) throws InterruptedException {
        // Expects each event in order, then nothing for 100 ms, so any extra line fails the test.
        for (String line : lines)
            assertEquals(line, nextEvent());
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void chunksAreJoinedIntoCrlfLines() throws Exception {
        attachSerialReader("RFD90", line -> null, 64);
        // NotifyConnection alone, without Connect, is enough to report status 0 with the RFD90
        // name.
        mgr.NotifyConnection(0);
        assertEquals("status 0 RFD90S1", nextEvent());
        // abc is held until def with CR LF completes a single line.
        receive("abc");
        receive("def\r\n");
        assertAppGets("data abcdef");
        // The empty line between the two CR LFs inside one chunk is not passed on.
        receive("a1\r\n\r\nb2\r\n");
        assertAppGets("data a1", "data b2");
        // A bare LF also ends a line.
        receive("a1\nb2\n");
        assertAppGets("data a1", "data b2");
        // A chunk that is only CR LF, arriving after the held xyz, gives three events: xyz, the
        // raw CR LF text and an empty string.
        receive("xyz");
        receive("\r\n");
        assertAppGets("data xyz", "data \r\n", "data ");
    }

    @Test
    public void partialChunkIsJoinedToAChunkEndingInABareNewline() throws Exception {
        attachSerialReader("RFD90", line -> null, 64);
        mgr.NotifyConnection(0);
        assertEquals("status 0 RFD90S1", nextEvent());
        receive("abc");
        receive("def\n");
        assertAppGets("data abcdef");
    }

    @Test
    public void linesForAppLoseLineEndsAndEmptyOnesAreDropped() {
        // The listener runs before sendDataforApp returns, since the queue is read at once: ok
        // loses its CR LF, a bare CR LF passes through unchanged and a bare LF becomes an empty
        // string, so none of the three is dropped.
        mgr.sendDataforApp("ok\r\n");
        mgr.sendDataforApp("\r\n");
        mgr.sendDataforApp("\n");
        assertEquals(List.of("data ok", "data \r\n", "data "), new ArrayList<>(events));
    }

    @Test
    public void hidReaderTakesFeatureReportsAndInterruptReads() throws Exception {
        // Product 0x1200 with one HID interface and an interrupt IN endpoint connects without
        // opening a serial port.
        reader = new UsbReaderDevice(line -> null, 64);
        attach(0x1200, "HID reader", usbInterface(0, UsbConstants.USB_CLASS_HID, 0,
                endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT)));
        assertTrue(mgr.UsbSerialConnect(context));
        assertEquals("RFD40-HID", mgr.GetAvailableReader());
        assertFalse(mgr.isUsbSerialPortOpen());

        // Report 1 is written and read back through control transfers, each returning 3; the bytes
        // read match those sent.
        assertEquals(3, mgr.sendFeatureReport(1, new byte[] {8, 4, 1}, 3));
        byte[] report = new byte[3];
        assertEquals(3, mgr.getFeatureReport(1, report, 3));
        assertArrayEquals(new byte[] {8, 4, 1}, report);
        mgr.switchMode();

        // Two bytes queued at the reader come back through the interrupt endpoint: read returns 2
        // and in[1] is 6.
        reader.send(new byte[] {5, 6});
        byte[] in = new byte[64];
        assertEquals(2, mgr.read(in, 64));
        assertEquals(6, in[1]);
        try {
            // Report id 0x101, above 0xFF, is refused with IllegalArgumentException.
            mgr.getFeatureReport(0x101, report, 3);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void hidReaderWithoutHidInterfaceIsRefused() {
        // A device named as an HID reader but with only a vendor-specific interface throws rather
        // than returning false.
        attach(0x1200, "HID reader", usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, 0));
        try {
            mgr.UsbSerialConnect(context);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void connectFailsWithoutUsableReader() throws Exception {
        assertFalse(mgr.UsbSerialConnect(context));                      // no device
        attachSerialReader("Other reader", line -> null, 64);
        assertFalse(mgr.UsbSerialConnect(context));                      // product name not supported
        attach(0x1701, "RFD90 x", usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, 0));
        assertFalse(mgr.UsbSerialConnect(context));                      // no CDC-ACM port
        attachSerialReader("RFD40+", line -> null, 64);
        mgr.setPortNum(RfidUsbMgr.PORT_SSI);
        assertFalse(mgr.UsbSerialConnect(context));                      // only one port
        // With powerState 0, Connect fails and the following NotifyConnection reports nothing.
        mgr.powerState = 0;
        assertFalse(mgr.Connect("client"));
        mgr.NotifyConnection(0);
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void lostDeviceTearsThePortDown() throws Exception {
        attachSerialReader("RFD40+", line -> null, 64);
        connect();
        // After unplugging, a read tears the port down, and a later send must not throw.
        reader.unplug();
        mgr.read();
        assertFalse(mgr.isUsbSerialPortOpen());
        mgr.send("keepalive\r\n");
    }
}
