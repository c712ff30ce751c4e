/*
 * Sets up the app side of the SDK tests: an SDKHandler whose delegate is the rig itself, and an
 * SsiScannerDevice that answers over a shadow RFCOMM socket. Each delegate callback appends to
 * lists that tests read after polling with await, which idles the main looper between checks.
 * bluetoothSession wires the socket's streams to the device before detection and session, so it
 * must run before any test sends commands.
 */
package com.zebra.scannercontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import ssidevice.SsiScannerDevice;

/** The app side of the tests: an SDK with a recording delegate, and a paired Bluetooth scanner behind a socket. */
class ScannerRig implements IDcsSdkApiDelegate {
    static final String MAC = "00:11:22:33:44:55";

    final Application app = RuntimeEnvironment.getApplication();
    final SDKHandler sdk = new SDKHandler(app);
    final SsiScannerDevice device = new SsiScannerDevice();
    /**
     * Copy-on-write lists let callbacks append while the test thread reads or iterates them.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<byte[]> data = new CopyOnWriteArrayList<>();
    final List<FirmwareUpdateEvent> updates = new CopyOnWriteArrayList<>();
    final List<DCSScannerInfo> appeared = new CopyOnWriteArrayList<>();
    /**
     * Set by bluetoothSession; closing it ends the input the SDK reads, which the tests use to
     * drop the link.
     */
    java.io.OutputStream socketFeeder;

    ScannerRig() {
        sdk.dcssdkSetDelegate(this);
        // Subscribing with mask 511 in the constructor lets events from the first detection reach
        // the delegate; SdkSettingsTest unsubscribes the appearance event afterwards.
        sdk.dcssdkSubsribeForEvents(511);
    }

    /** Pairs the scanner, finds it and opens its session; returns its id. */
    int bluetoothSession() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice scanner = adapter.getRemoteDevice(MAC);
        shadowOf(scanner).setName("SCANNER-1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));
        // The standard Serial Port Profile UUID; the streams of this shadow socket are wired to
        // the device below.
        BluetoothSocket socket = scanner.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socketFeeder = shadowOf(socket).getInputStreamFeeder();
        device.attach(shadowOf(socket).getOutputStreamSink(), socketFeeder);
        sdk.dcssdkEnableAvailableScannersDetection(true);
        // The bonded scanner is the only device, so its appearance is the first entry.
        int id = appeared.get(0).getScannerID();
        if (sdk.dcssdkEstablishCommunicationSession(id) != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
            throw new AssertionError("no session");
        }
        return id;
    }

    /** Runs a blocking call on another thread while the main looper delivers broadcasts. */
    static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Each pass idles the main looper so broadcasts posted during the call get delivered;
        // task.get then returns the value or throws the call's failure wrapped in
        // ExecutionException.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        // The condition is tested before the deadline, so it is checked at least once; after three
        // seconds the method returns false and the caller's assertTrue fails.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return true;
    }

    /** The frames the host sent with this opcode. */
    int sent(int opcode) {
        int n = 0;
        for (byte[] f : device.fromHost) {
            // Byte 1 of each frame is the opcode; masking with 0xFF makes 0xD0, stored as the
            // signed byte -48, compare equal to 208.
            n += (f[1] & 0xFF) == opcode ? 1 : 0;
        }
        return n;
    }

    @Override public void dcssdkEventScannerAppeared(DCSScannerInfo info) { appeared.add(info); events.add("appeared " + info.getScannerName()); }
    @Override public void dcssdkEventAuxScannerAppeared(DCSScannerInfo prev, DCSScannerInfo aux) { events.add("aux"); }
    @Override public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo info) { events.add("established " + info.getScannerID()); }
    @Override public void dcssdkEventCommunicationSessionTerminated(int id) { events.add("terminated " + id); }
    @Override public void dcssdkEventScannerDisappeared(int id) { events.add("disappeared " + id); }
    @Override public void dcssdkEventBarcode(byte[] barcode, int type, int id) { events.add("barcode " + type + " " + id); data.add(barcode); }
    @Override public void dcssdkEventVideo(byte[] frame, int size) { events.add("video"); }
    @Override public void dcssdkEventImage(byte[] image, int size) { data.add(image); events.add("image " + size); }
    @Override public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent event) { updates.add(event); }
    @Override public void dcssdkEventBinaryData(byte[] binary, int id) { data.add(binary); events.add("binary " + id); }
}
