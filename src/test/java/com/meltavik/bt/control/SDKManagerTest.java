/*
 * Exercises SDKManager against Robolectric's Bluetooth shadows: classic and LE search,
 * scan-to-connect from a drawn barcode, BLE and SPP links, auto-reconnect, writes, the HID switch
 * and log levels. Each test gets a new manager on an enabled adapter with scan and connect
 * permissions granted, and Events records what the manager reports. Helpers play the radio side:
 * broadcasts for discovery and bonding, scan callbacks for advertisements, a GATT offering the
 * scanner's UART service, and an RFCOMM socket whose far end the test feeds and reads. Time-based
 * behaviour is checked by advancing the paused main looper.
 */
package com.meltavik.bt.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.View;

import btscanner.ScannerDevice;

import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code128Reader;
import com.meltavik.bt.control.ble.BleModelManager;
import com.meltavik.bt.control.common.BarCodeView;
import com.meltavik.bt.control.common.SuperDefs.SuperDefs_ERRORCODE;
import com.meltavik.bt.control.common.SuperDefs.SuperDefs_PROTOCOL_TYPE;
import com.meltavik.bt.control.spp.SppModelManager;
import com.meltavik.bt.control.utils.BTSPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SDKManagerTest {

    /**
     * Address of the scanner in most of the connect tests.
     */
    private static final String SCANNER = "11:22:33:44:55:66";

    private Application app;
    private BluetoothAdapter adapter;
    private SDKManager sdk;
    /**
     * JUnit creates a new test instance per test, so each test starts with an empty event list.
     */
    private final Events ev = new Events();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with the permissions granted and the adapter on; the Bluetooth-off
        // check turns it off itself.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        sdk = new SDKManager(app);
        sdk.setGlobalSdkListener(ev);
    }

    @After
    public void tearDown() {
        // BleModelManager keeps its link state in static fields: leave it disconnected.
        sdk.setScannerprotocol(SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE);
        sdk.disconnectScannerInternal();
    }

    private BluetoothDevice device(String address, String name, int type) {
        // getRemoteDevice gives a device for the address, and its shadow then carries the name and
        // type that the search filters look at.
        BluetoothDevice d = adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setType(type);
        return d;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers before the test checks the events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void found(BluetoothDevice d) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
    }

    private ShadowBluetoothLeScanner leScanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** An advertisement heard by the running LE scan (the shadow drops results of a scan with an empty filter list). */
    private void advertise(BluetoothDevice d) {
        // Every registered scan callback hears the result, with RSSI -50 and no scan record. The
        // loop runs over a copy, so a callback that stops the scan, as scan-to-connect does on a
        // match, cannot disturb it.
        for (ScanCallback callback : new ArrayList<>(leScanner().getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(d, null, -50, 0L));
        }
    }

    /** Connects over BLE to a scanner that offers its UART service; returns its GATT. */
    private BluetoothGatt connectBle(BluetoothDevice d) throws Exception {
        sdk.setScannerprotocol(SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE);
        // connectScanner only starts the link; bleLinkUp plays the scanner's side until the
        // manager reports it connected.
        sdk.connectScanner(d);
        return bleLinkUp(d);
    }

    private BluetoothGatt bleLinkUp(BluetoothDevice d) throws Exception {
        // The newest GATT is the one the connect just opened. Its UART service and RX notification
        // are set up before notifyConnection, so the manager finds them once the connection is
        // reported.
        List<BluetoothGatt> gatts = shadowOf(d).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt sg = shadowOf(gatt);
        BluetoothGattService service = ScannerDevice.uartService();
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(service.getCharacteristic(ScannerDevice.RX));
        sg.notifyConnection(d.getAddress());
        assertTrue(ev.await("connected " + d.getAddress() + " " + d.getAddress()));
        return gatt;
    }

    /** Connects over SPP; returns the phone's socket, whose far end the test plays. */
    private BluetoothSocket connectSpp(BluetoothDevice d) throws Exception {
        BluetoothSocket socket = d.createRfcommSocketToServiceRecord(SppModelManager.SPP_UUID);
        sdk.setScannerprotocol(SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP);
        sdk.connectScanner(d);
        assertTrue(ev.await("connected " + d.getAddress() + " " + d.getAddress()));
        return socket;
    }

    private static byte[] read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        int got = 0;
        // read may return fewer bytes than asked for, so the loop runs until n have arrived.
        while (got < n) {
            got += in.read(b, got, n - got);
        }
        return b;
    }

    // Classic discovery reports named "-SL" scanners that speak SPP, then the end of discovery.
    @Test
    public void sppSearchReportsFilteredScannersAndFinish() {
        sdk.startManualSearch();
        assertTrue(adapter.isDiscovering());
        // Of the four finds, only Gun-SL (classic) and Dual-SL (dual mode) are reported. Headset
        // lacks the -SL name, and Le-SL is LE only.
        found(device("00:00:00:00:00:01", "Gun-SL", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        found(device("00:00:00:00:00:02", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        found(device("00:00:00:00:00:03", "Le-SL", BluetoothDevice.DEVICE_TYPE_LE));
        found(device("00:00:00:00:00:04", "Dual-SL", BluetoothDevice.DEVICE_TYPE_DUAL));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(Arrays.asList("found Gun-SL", "found Dual-SL", "finished"), ev.snapshot());
        // Stopping the search cancels the adapter's discovery.
        sdk.stopManualSearch();
        assertFalse(adapter.isDiscovering());
    }

    // Over BLE: each address once per scan; with the filter off every named device passes.
    @Test
    public void bleSearchReportsEachAddressOnceAndFilterSetting() {
        sdk.setScannerprotocol(SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE);
        sdk.setNeedFilter(false);
        sdk.startManualSearch();
        assertEquals(1, leScanner().getActiveScans().size());
        BluetoothDevice named = device("00:00:00:00:00:05", "Phone", BluetoothDevice.DEVICE_TYPE_LE);
        // The repeat of the same address, the nameless device and the classic-only device are all
        // dropped, leaving one event.
        advertise(named);
        advertise(named);
        advertise(device("00:00:00:00:00:06", null, BluetoothDevice.DEVICE_TYPE_LE));
        advertise(device("00:00:00:00:00:07", "Old", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        assertEquals(Arrays.asList("found Phone"), ev.snapshot());
        // Stopping the LE scan reports finished itself, whereas classic search reports it on the
        // discovery-finished broadcast.
        sdk.stopManualSearch();
        assertEquals(0, leScanner().getActiveScans().size());
        assertEquals(Arrays.asList("found Phone", "finished"), ev.snapshot());
        // The setting outlives the manager.
        assertEquals(false, BTSPUtils.get(app, "SDKFILTERDEVICE", true));
    }

    // Error paths: the LE scan times out after the stored period (out-of-range periods are not
    // stored), a second search while scanning is refused, and nothing scans with Bluetooth off.
    @Test
    public void bleSearchTimeoutBusyAndBluetoothOff() {
        sdk.setScannerprotocol(SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE);
        // 120000 and 0 are rejected, so the stored period stays at 2000 ms, as the timing below
        // confirms.
        sdk.setBleSearchTimeOut(2000);
        sdk.setBleSearchTimeOut(120000);
        sdk.setBleSearchTimeOut(0);
        sdk.startManualSearch();
        sdk.startManualSearch();
        assertEquals(Arrays.asList("error ERRORCODE_BT_IS_SCANNING"), ev.snapshot());
        // After 1999 ms only the busy error is there; one more millisecond brings the timeout and
        // ends the scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(1, ev.snapshot().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("error ERRORCODE_BLE_SEARCH_TIMEOUT", ev.snapshot().get(1));
        assertEquals(0, leScanner().getActiveScans().size());

        shadowOf(adapter).setEnabled(false);
        sdk.startManualSearch();
        // Both the manual search and scan-to-connect report not-open, as events 2 and 3 after the
        // two above.
        sdk.stcConnect();
        assertEquals(Arrays.asList("error ERRORCODE_BT_NOT_OPEN", "error ERRORCODE_BT_NOT_OPEN"),
                ev.snapshot().subList(2, 4));
    }

    /** Draws the view and reads its bars back as a scanner would. */
    private static String decode(BarCodeView view) throws Exception {
        // UNSPECIFIED lets the view pick its own size, and layout then gives getWidth the measured
        // width used for the bit row.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        final BitArray row = new BitArray(view.getWidth());
        final List<String> texts = new ArrayList<>();
        // The canvas records instead of drawing. Each black rectangle sets bits l to r (end
        // exclusive, coordinates truncated) in a single row, and each text call is kept.
        // Code128Reader decodes that row, and the caption must be exactly one text equal to the
        // decoded bars.
        view.draw(new Canvas() {
            @Override
            public void drawRect(float l, float t, float r, float b, Paint paint) {
                if (paint.getColor() == Color.BLACK) {
                    row.setRange((int) l, (int) r);
                }
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        String bars = new Code128Reader().decodeRow(0, row, null).getText();
        assertEquals(Arrays.asList(bars), texts);
        return bars;
    }

    // Over BLE: the code carries a new random id that becomes the target; scanning for it
    // connects to the scanner that took that address.
    @Test
    public void bleScanToConnectFindsTheCodedAddress() throws Exception {
        sdk.setScannerprotocol(SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE);
        // Two codes in a row must differ; the second one counts, because it is the stored target.
        String first = decode(sdk.generateCode());
        String text = decode(sdk.generateCode());
        assertFalse(first.equals(text));
        assertTrue(text, text.matches("BLE-([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        // substring(4) drops the four characters "BLE-", leaving the address, which must match the
        // stored target.
        String target = text.substring(4);
        assertEquals(target, BTSPUtils.get(app, SDKManager.TARGET_MAC_ADDRESS, ""));

        sdk.stcConnect();
        // A device at any other address gets no event, not even a found event.
        advertise(device("00:00:00:00:00:08", "Other-SL", BluetoothDevice.DEVICE_TYPE_LE));
        assertEquals(0, ev.snapshot().size());
        BluetoothDevice scanner = device(target, "Gun-SL", BluetoothDevice.DEVICE_TYPE_LE);
        advertise(scanner);
        // The match stops the LE scan at once, before any link is up.
        assertEquals(0, leScanner().getActiveScans().size());
        bleLinkUp(scanner);
        assertEquals(Arrays.asList("finished", "connecting " + target, "connected " + target + " " + target),
                ev.snapshot());
    }

    // Over SPP: the code carries the phone's address; bonds are removed, and the scanner that
    // bonds again is connected. Without an address there is no code.
    @Test
    public void sppScanToConnectBondsThenConnects() throws Exception {
        assertNull(sdk.generateCode());
        sdk.setSppSystemBtAddress("A0:B1:C2:D3:E4:F5");
        // The SPP code is "SPP-" followed by the address exactly as it was set.
        assertEquals("SPP-A0:B1:C2:D3:E4:F5", decode(sdk.generateCode()));

        BluetoothDevice scanner = device(SCANNER, "Gun-SL", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(scanner).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(scanner).setCreatedBond(true);
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(Arrays.asList(scanner)));
        sdk.stcConnect();
        assertEquals(BluetoothDevice.BOND_NONE, scanner.getBondState());

        BluetoothSocket socket = scanner.createRfcommSocketToServiceRecord(SppModelManager.SPP_UUID);
        Intent bonding = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, scanner);
        // BONDING alone starts nothing; only BONDED makes the manager connect, after which the
        // test's socket must be connected.
        broadcast(new Intent(bonding).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDING));
        assertEquals(0, ev.snapshot().size());
        broadcast(new Intent(bonding).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertTrue(ev.await("connected " + SCANNER + " " + SCANNER));
        assertTrue(socket.isConnected());
        sdk.disconnectScanner();
    }

    // Over SPP: a discovery that ends while scan-to-connect waits is a search time-out.
    @Test
    public void sppScanToConnectDiscoveryEndIsTimeout() {
        sdk.stcConnect();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(Arrays.asList("error ERRORCODE_SPP_SEARCH_TIMEOUT"), ev.snapshot());
    }

    // Over SPP: scan-to-connect called off; the discovery end that follows is no time-out.
    @Test
    public void sppScanToConnectStoppedIsNoTimeout() {
        sdk.stcConnect();
        adapter.startDiscovery();
        sdk.stcDisonnect();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The end of discovery is still reported, as finished.
        assertEquals(Arrays.asList("finished"), ev.snapshot());
    }

    // Over BLE: connect, receive a scan as event and broadcast, disconnect.
    @Test
    public void bleConnectReceiveDisconnect() throws Exception {
        sdk.setBroadcastAction("my.scan");
        sdk.setBroadcastExtra("code");
        BluetoothDevice scanner = device(SCANNER, "Gun-SL", BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothGatt gatt = connectBle(scanner);
        ScannerDevice.scan(gatt, shadowOf(gatt).getGattCallback(), "4006381333931");
        // The latest broadcast is the scan. It uses the custom action and extra set above and
        // keeps the trailing carriage return that the event text drops.
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("my.scan", sent.getAction());
        assertArrayEquals("4006381333931\r".getBytes(), sent.getByteArrayExtra("code"));
        sdk.disconnectScanner();
        assertTrue(shadowOf(gatt).isClosed());
        // The shadow also calls back the disconnect that a real stack drops after close.
        assertEquals(Arrays.asList("connecting " + SCANNER, "connected " + SCANNER + " " + SCANNER,
                "barcode 4006381333931 11 " + SCANNER, "disconnected " + SCANNER), ev.snapshot().subList(0, 4));
    }

    // Over SPP: the reader thread passes each scan on; a lost link is reported.
    @Test
    public void sppConnectReceiveAndLostLink() throws Exception {
        BluetoothDevice scanner = device(SCANNER, "Gun-SL", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        BluetoothSocket socket = connectSpp(scanner);
        ScannerDevice.scan(shadowOf(socket).getInputStreamFeeder(), "ABC-123");
        assertTrue(ev.await("barcode ABC-123 11 " + SCANNER));
        // The broadcast follows the event on the reader thread.
        for (int i = 0; i < 200 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
            Thread.sleep(10);
        }
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        // The same default action as the BLE link.
        assertEquals(ReflectionHelpers.getField(new BleModelManager(app), "broadcastActionValue"), sent.getAction());
        assertArrayEquals("ABC-123\r".getBytes(), sent.getByteArrayExtra("bt_data"));
        // Closing the fed input ends the reader's stream, which the manager reports as
        // disconnected.
        shadowOf(socket).getInputStreamFeeder().close();
        assertTrue(ev.await("disconnected " + SCANNER));
    }

    // Error path: a lost BLE link is retried with growing delays up to the stored cap.
    @Test
    public void bleAutoReconnectStopsAtRetryCap() throws Exception {
        sdk.setIsAutoConnect(true);
        // With a cap of one, the manager gives up after the first retry fails.
        sdk.setAutoConnectMaxCount(1);
        BluetoothDevice scanner = device(SCANNER, "Gun-SL", BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothGatt gatt = connectBle(scanner);
        shadowOf(gatt).notifyDisconnection(SCANNER);
        // Events 0 and 1 are connecting and connected; event 2 is the loss.
        assertEquals("disconnected " + SCANNER, ev.snapshot().get(2));
        // The first retry comes 4000 ms after the loss: nothing has happened at 3999 ms, and
        // connecting appears at 4000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertEquals(3, ev.snapshot().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("connecting " + SCANNER, ev.snapshot().get(3));
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(SCANNER)).getBluetoothGatts();
        BluetoothGatt again = gatts.get(gatts.size() - 1);
        // The attempt fails as the stack reports it: disconnected with an error status.
        shadowOf(again).getGattCallback().onConnectionStateChange(again, 133, BluetoothGatt.STATE_DISCONNECTED);
        // With the single retry spent, the failure must end in max-retries-exceeded as the last
        // event; the assertion message shows all events otherwise.
        assertEquals(ev.snapshot().toString(), "error ERRORCODE_RECONNECT_MAXRETRIESEXCEEDED", ev.snapshot().get(ev.snapshot().size() - 1));
        sdk.disconnectScanner();
    }

    // Over BLE: a disconnect while a reconnect waits calls the reconnect off.
    @Test
    public void bleDisconnectCancelsPendingReconnect() throws Exception {
        sdk.setIsAutoConnect(true);
        BluetoothGatt gatt = connectBle(device(SCANNER, "Gun-SL", BluetoothDevice.DEVICE_TYPE_LE));
        shadowOf(gatt).notifyDisconnection(SCANNER);
        sdk.disconnectScanner();
        int events = ev.snapshot().size();
        // Five seconds is past the 4000 ms first-retry delay, so a reconnect still pending would
        // have added events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ev.snapshot().toString(), events, ev.snapshot().size());
    }

    // writeData adds the command prefix, writeCommonFormat the caller's; nothing is sent
    // before a link is up.
    @Test
    public void writesReachTheScannerOnlyWhenConnected() throws Exception {
        byte[] data = {0x31, 0x32};
        // Nothing is connected here, first under the default protocol and then under BLE. The
        // later check of the GATT's latest write shows that only the connected write reached it.
        sdk.writeData(data);
        sdk.setScannerprotocol(SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE);
        sdk.writeData(data);

        BluetoothGatt gatt = connectBle(device(SCANNER, "Gun-SL", BluetoothDevice.DEVICE_TYPE_LE));
        sdk.writeData(data);
        // The prefix 0x16 0x4D 0x0D comes first, so {0x31, 0x32} goes out as 16 4D 0D 31 32.
        assertArrayEquals(new byte[] {0x16, 0x4D, 0x0D, 0x31, 0x32}, shadowOf(gatt).getLatestWrittenBytes());
        sdk.disconnectScanner();

        BluetoothSocket socket = connectSpp(device("66:55:44:33:22:11", "Spp-SL", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        sdk.writeCommonFormat(new byte[] {0x7E}, data);
        // writeCommonFormat sends the given prefix then the data, three bytes here.
        assertArrayEquals(new byte[] {0x7E, 0x31, 0x32}, read(shadowOf(socket).getOutputStreamSink(), 3));
        sdk.disconnectScanner();
        assertTrue(ev.await("disconnected 66:55:44:33:22:11"));
    }

    // A bonded keyboard-class scanner that is also an input device is switched (GATT touch,
    // then its bond is removed); with none the caller is told so.
    @Test
    public void hid2comSwitchesBondedKeyboardScanners() {
        // With no bonded device, and again below with a bonded one but no matching input device,
        // the answer is the same not-connected text.
        assertEquals("HID device not connected！", sdk.hid2com());
        BluetoothDevice keyboard = device(SCANNER, "Gun-SL", BluetoothDevice.DEVICE_TYPE_DUAL);
        shadowOf(keyboard).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0x2540)));
        shadowOf(keyboard).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(keyboard).setCreatedBond(true);
        shadowOf(adapter).setBondedDevices(new java.util.HashSet<>(Arrays.asList(keyboard)));
        assertEquals("HID device not connected！", sdk.hid2com());

        shadowOf(app.getSystemService(InputManager.class))
                .addInputDevice(ShadowInputDevice.makeInputDeviceNamed("Gun-SL Keyboard"));
        // Only once an input device named "Gun-SL Keyboard" exists does the switch run. Afterwards
        // the bond is gone and the one GATT it opened is closed.
        assertEquals("Switch successful!", sdk.hid2com());
        assertEquals(BluetoothDevice.BOND_NONE, keyboard.getBondState());
        assertTrue(shadowOf(shadowOf(keyboard).getBluetoothGatts().get(0)).isClosed());
    }

    // Log level: 0 to 5 as given, anything else logs everything.
    @Test
    public void logLevelBoundsWhatIsLogged() {
        sdk.setLoglevel(0);
        // The log is cleared after the level is set, so only the search's own logging is checked.
        ShadowLog.clear();
        sdk.startManualSearch();
        assertTrue(ShadowLog.getLogsForTag("SDKManager").isEmpty());
        // 9 is outside 0 to 5, so everything is logged, and stopping the search leaves entries
        // under SDKManager.
        sdk.setLoglevel(9);
        sdk.stopManualSearch();
        assertFalse(ShadowLog.getLogsForTag("SDKManager").isEmpty());
    }
}
