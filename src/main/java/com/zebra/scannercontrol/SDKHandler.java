/*
 * Keeps a registry of Entry records under ids that only grow: bonded Bluetooth devices and USB
 * devices with a communications interface are found by a sweep, and BLE devices arrive from
 * BluetoothLEManager. A session opens in a way that depends on the connection type, then
 * sessionEstablished sets the decode mode from IDCConfig and marks the entry active; only active
 * entries take commands. Commands given as XML go through execute, which either handles firmware
 * update and weight itself or has run build the management payload, send it through the scanner's
 * processInterfaceCommand and turn the answer into out-XML. Events reach the delegate only when
 * their bit is in the subscribed mask, and the scanners map is guarded by synchronizing on itself
 * while delegate calls are made outside that lock.
 */
package com.zebra.scannercontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_CONN_TYPES;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_EVENT;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_FU_EVENT_TYPE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.zebra.scannercontrol.DebugConfig.DEBUG_TYPE.TYPE_DEBUG;

/**
 * The SDK's hub. It keeps the scanners found over Bluetooth (paired devices and BLE advertisements) and USB (CDC
 * devices), opens and closes their links, runs the app's opcode-in-XML commands on them and hands their events to
 * the delegate, as far as the notifications mask lets them through.
 */
public class SDKHandler implements IDcsSdkApi {

    /**
     * Log tag for every DebugConfig.log call made here.
     */
    private static final String TAG = "SDKHandler";
    /**
     * Returned by dcssdkGetVersion and also handed to BluetoothScanner.connect when a classic link
     * opens.
     */
    private static final String VERSION = "1.0";
    /**
     * The serial port profile: the SSI link of a paired Bluetooth scanner.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The attribute a scale gives its reading in: status, mode and a 4-byte weight in thousandths.
     */
    static final int WEIGHT_ATTRIBUTE = 6039;

    /**
     * Used to reach system services (USB) and to build the scanner objects and barcode views.
     */
    private final Context context;
    /**
     * Null until dcssdkSetDelegate; while null, subscriber returns null and every event is
     * dropped.
     */
    private IDcsSdkApiDelegate delegate;
    /**
     * OR of DCSSDK_EVENT values; for example subscribing 1 | 64 gives 65, and unsubscribing 64
     * afterwards leaves 1, so only barcode events pass.
     */
    private int eventMask;
    /**
     * Insertion order is kept, so the lists returned to the app follow the order in which scanners
     * were found; every read and write synchronizes on this map.
     */
    private final Map<Integer, Entry> scanners = new LinkedHashMap<>();
    /**
     * Starts at 1 and only grows, so an id is not handed out twice, not even after dcssdkClose
     * empties the map.
     */
    private int nextScannerId = 1;
    /**
     * Held in upper case after validation; feeds the pairing barcode and the LE manager's local
     * MAC, and null means no pairing barcode can be made.
     */
    private String btAddress;
    /**
     * Replaced as a whole by dcssdkSetIDCConfig; decodeModeOf reads it whenever a session starts.
     */
    private IDCConfig idcConfig = new IDCConfig();
    private boolean stcEnabled = true;
    private DCSSDKDefs.DCSSDK_MODE operationalMode = DCSSDKDefs.DCSSDK_MODE.DCSSDK_MODE_DUAL;
    /**
     * Gates dcssdkStartScanForAvailableDevices; turning it off leaves the entries already found in
     * place.
     */
    private boolean detectionEnabled;
    /**
     * Made on the first call that enables Bluetooth discovery and reused after that.
     */
    private BluetoothLEManager leManager;

    /**
     * One record for each scanner found. key is the Bluetooth address or the USB device name;
     * scanner stays null for classic and USB entries until a session opens, while BLE entries get
     * theirs at discovery; socket is set only for classic links.
     */
    private static class Entry {
        final DCSScannerInfo info = new DCSScannerInfo();
        String key;
        ScannerBase scanner;
        BluetoothDevice btDevice;
        UsbDevice usbDevice;
        BluetoothSocket socket;
    }

    /**
     * Only keeps the context; nothing is found until detection or discovery is enabled.
     */
    public SDKHandler(Context context) {
        this.context = context;
    }

    // ------------------------------------------------------------------ delegate and events

    @Override
    public DCSSDK_RESULT dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
        // Replaces any earlier delegate; which events it gets still depends on the subscribed
        // mask.
        this.delegate = delegate;
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public DCSSDK_RESULT dcssdkSubsribeForEvents(int notificationsMask) {
        // Bits are added, so subscribing the same event twice changes nothing.
        eventMask |= notificationsMask;
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public DCSSDK_RESULT dcssdkUnsubsribeForEvents(int notificationsMask) {
        // Clears only the given bits and leaves the other subscriptions alone.
        eventMask &= ~notificationsMask;
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * Returns the delegate when any bit of the event's value is set in the mask, else null, which
     * every caller reads as "skip the event".
     */
    private IDcsSdkApiDelegate subscriber(DCSSDK_EVENT event) {
        return (eventMask & event.value) != 0 ? delegate : null;
    }

    /**
     * A scanner that is not a BaseScanner is taken to be a USBCDCScanner to ask whether it speaks
     * SSI+.
     */
    void onBarcodeData(ScannerBase scanner, byte[] data, int type) {
        boolean ssiPlus = scanner instanceof BaseScanner ? ((BaseScanner) scanner).isSsiPlus() : ((USBCDCScanner) scanner).isSsiPlusSupport();
        // Binary events need both SSI+ and RAW_ADF_DATA_ON; an SSI+ scanner in RAW_ADF_DATA_OFF,
        // or any non-SSI+ scanner, raises a barcode event with its type instead.
        if (ssiPlus && scanner.getBarcodeFlags() == DecodeMode.RAW_ADF_DATA_ON) {
            IDcsSdkApiDelegate d = subscriber(DCSSDK_EVENT.DCSSDK_EVENT_BINARY_DATA);
            if (d != null) {
                d.dcssdkEventBinaryData(data, scanner.getScannerId());
            }
        } else {
            IDcsSdkApiDelegate d = subscriber(DCSSDK_EVENT.DCSSDK_EVENT_BARCODE);
            if (d != null) {
                d.dcssdkEventBarcode(data, type, scanner.getScannerId());
            }
        }
    }

    /**
     * The length given to the delegate is the whole array's length.
     */
    void onImageData(byte[] data) {
        IDcsSdkApiDelegate d = subscriber(DCSSDK_EVENT.DCSSDK_EVENT_IMAGE);
        if (d != null) {
            d.dcssdkEventImage(data, data.length);
        }
    }

    // ------------------------------------------------------------------ finding scanners

    @Override
    public DCSSDK_RESULT dcssdkEnableAvailableScannersDetection(boolean enable) {
        // Enabling runs one sweep at once; disabling only stops later
        // dcssdkStartScanForAvailableDevices calls from sweeping.
        detectionEnabled = enable;
        if (enable) {
            updateAvailableScanners();
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public DCSSDK_RESULT dcssdkEnableBluetoothScannersDiscovery(boolean enable) {
        // Disabling stops a running manager and still succeeds when no manager was ever made.
        if (!enable) {
            if (leManager != null) {
                leManager.stop();
            }
            return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        // The manager is stored only once Bluetooth is on, so a failed first call makes a new one
        // next time.
        if (leManager == null) {
            BluetoothLEManager manager = new BluetoothLEManager(context);
            if (!adapter.isEnabled()) {
                return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;   // Bluetooth could not be turned on
            }
            leManager = manager;
            leManager.setSdkHandler(this);
        }
        // Set on every enabling call, so an address changed through dcssdkSetBTAddress since the
        // last call takes effect.
        leManager.setLocalMac(btAddress);
        leManager.start2();
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public DCSSDK_RESULT dcssdkStartScanForAvailableDevices() {
        // Fails unless detection was enabled first through dcssdkEnableAvailableScannersDetection.
        if (!detectionEnabled) {
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        updateAvailableScanners();
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public DCSSDK_RESULT dcssdkStartScanForTopologyChanges() {
        // Topology changes are found by the same sweep as available devices.
        return dcssdkStartScanForAvailableDevices();
    }

    @Override
    public DCSSDK_RESULT dcssdkStopScanningDevices() {
        if (leManager != null) {
            leManager.stop();
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * Paired Bluetooth devices and attached USB CDC devices are the available scanners: new ones appear, ones gone
     * and not in a session disappear. BLE scanners come and go through BluetoothLEManager.
     */
    private void updateAvailableScanners() {
        // Keys seen in this sweep; entries whose key is missing here are candidates for removal
        // below.
        Set<String> present = new HashSet<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                present.add(device.getAddress());
                // The key lookup ignores case and connection type, so an address already known as
                // a BLE entry is not added again as a classic one.
                if (find(device.getAddress()) == null) {
                    Entry e = addEntry(device.getAddress(), device.getName(), DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL);
                    e.btDevice = device;
                    scannerAppeared(e);
                }
            }
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                // Only USB devices with a COMM-class interface count; their device name is their
                // key.
                if (hasCommInterface(device)) {
                    present.add(device.getDeviceName());
                    if (find(device.getDeviceName()) == null) {
                        Entry e = addEntry(device.getDeviceName(), device.getProductName(), DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_CDC);
                        e.usbDevice = device;
                        e.info.setScannerModel(device.getProductName());
                        scannerAppeared(e);
                    }
                }
            }
        }
        // Ids removed are gathered under the lock and announced after it is released, so delegate
        // code never runs while the map is locked.
        List<Integer> gone = new ArrayList<>();
        synchronized (scanners) {
            for (Iterator<Entry> it = scanners.values().iterator(); it.hasNext(); ) {
                Entry e = it.next();
                // BLE entries and active entries stay even when absent; an unpaired classic
                // scanner with no session is removed and announced as gone.
                if (e.info.getConnectionType() != DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE && !present.contains(e.key) && !e.info.isActive()) {
                    it.remove();
                    gone.add(e.info.getScannerID());
                }
            }
        }
        IDcsSdkApiDelegate d = subscriber(DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE);
        for (int id : gone) {
            if (d != null) {
                d.dcssdkEventScannerDisappeared(id);
            }
        }
    }

    /**
     * True as soon as one interface has the communications class; a device with no interfaces
     * gives false.
     */
    private static boolean hasCommInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                return true;
            }
        }
        return false;
    }

    /**
     * The id is taken and the entry stored under one lock, so two threads never get the same id.
     */
    private Entry addEntry(String key, String name, DCSSDK_CONN_TYPES type) {
        Entry e = new Entry();
        e.key = key;
        synchronized (scanners) {
            e.info.setScannerID(nextScannerId++);
            scanners.put(e.info.getScannerID(), e);
        }
        e.info.setScannerName(name);
        e.info.setConnectionType(type);
        // Every entry starts with an empty auxiliary scanner map rather than null.
        e.info.auxiliaryScanners = new HashMap<>();
        return e;
    }

    /**
     * Raises the appearance event with the live info object of the entry.
     */
    private void scannerAppeared(Entry e) {
        IDcsSdkApiDelegate d = subscriber(DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE);
        if (d != null) {
            d.dcssdkEventScannerAppeared(e.info);
        }
    }

    /**
     * First match in insertion order, comparing keys without regard to case.
     */
    private Entry find(String key) {
        synchronized (scanners) {
            for (Entry e : scanners.values()) {
                if (e.key.equalsIgnoreCase(key)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * As the key lookup, but only entries of the given connection type match.
     */
    private Entry find(String key, DCSSDK_CONN_TYPES type) {
        synchronized (scanners) {
            for (Entry e : scanners.values()) {
                if (e.key.equalsIgnoreCase(key) && e.info.getConnectionType() == type) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Matches by identity of the scanner object, so only the object stored in an entry is found.
     */
    private Entry find(ScannerBase scanner) {
        synchronized (scanners) {
            for (Entry e : scanners.values()) {
                if (e.scanner == scanner) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Null for an id that was never given out or was removed by a sweep or by dcssdkClose.
     */
    private Entry entry(int scannerID) {
        synchronized (scanners) {
            return scanners.get(scannerID);
        }
    }

    /**
     * True when the address is known under any connection type.
     */
    boolean isDeviceAvailable(BluetoothDevice device) {
        return find(device.getAddress()) != null;
    }

    /**
     * A BLE scanner seen or connected: its scanner object, made and announced the first time.
     */
    BluetoothLEScanner addAvailableScanner(BluetoothDevice device) {
        // A known BLE entry that already holds a BluetoothLEScanner returns that scanner, so
        // repeated advertisements announce a scanner once.
        Entry e = find(device.getAddress(), DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE);
        if (e != null && e.scanner instanceof BluetoothLEScanner) {
            return (BluetoothLEScanner) e.scanner;
        }
        e = addEntry(device.getAddress(), device.getName(), DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE);
        e.btDevice = device;
        BluetoothLEScanner scanner = new BluetoothLEScanner(context, device);
        scanner.setScannerId(e.info.getScannerID());
        // The handler is set on ScannerBase as a whole, not only on this scanner object.
        ScannerBase.setSdkHandler(this);
        e.scanner = scanner;
        scannerAppeared(e);
        return scanner;
    }

    /**
     * The GATT link of a BLE scanner is ready: the session starts on a thread, as host init waits for the answer.
     */
    void handleScannerConnected(final BluetoothLEScanner scanner) {
        // Unknown scanners and entries already in a session are ignored, so a repeated connect
        // report does not start a second session.
        final Entry e = find(scanner);
        if (e == null || e.info.isActive()) {
            return;
        }
        new Thread("ble-session") {
            @Override
            public void run() {
                // Host init waits for the scanner's answer, which is why this runs on its own
                // thread; a return of 1 marks SSI+ support.
                scanner.setSsiPlusSupport(scanner.sendHostInit() == 1);
                sessionEstablished(e);
            }
        }.start();
    }

    /**
     * No device is named, so every active BLE entry is ended and announced as terminated.
     */
    void handleScannerDisconnected() {
        List<Entry> lost = new ArrayList<>();
        synchronized (scanners) {
            for (Entry e : scanners.values()) {
                if (e.info.isActive() && e.info.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE) {
                    lost.add(e);
                }
            }
        }
        for (Entry e : lost) {
            sessionTerminated(e);
        }
    }

    @Override
    public DCSSDK_RESULT dcssdkGetAvailableScannersList(List<DCSScannerInfo> scannersList) {
        // Adds to whatever the caller's list already holds; the result is failure only when that
        // list ends up empty.
        scannersList.addAll(dcssdkGetAvailableScannersList());
        return scannersList.isEmpty() ? DCSSDK_RESULT.DCSSDK_RESULT_FAILURE : DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public List<DCSScannerInfo> dcssdkGetAvailableScannersList() {
        // The list holds the entries' own info objects, so later changes to an entry show through
        // it.
        List<DCSScannerInfo> list = new ArrayList<>();
        synchronized (scanners) {
            for (Entry e : scanners.values()) {
                list.add(e.info);
            }
        }
        return list;
    }

    @Override
    public DCSSDK_RESULT dcssdkGetActiveScannersList(List<DCSScannerInfo> scannersList) {
        scannersList.addAll(dcssdkGetActiveScannersList());
        return scannersList.isEmpty() ? DCSSDK_RESULT.DCSSDK_RESULT_FAILURE : DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public List<DCSScannerInfo> dcssdkGetActiveScannersList() {
        List<DCSScannerInfo> list = new ArrayList<>();
        synchronized (scanners) {
            for (Entry e : scanners.values()) {
                if (e.info.isActive()) {
                    list.add(e.info);
                }
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ sessions

    @Override
    public DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerID) {
        // An unknown id fails; an already active entry succeeds without a new connection.
        Entry e = entry(scannerID);
        if (e == null) {
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        if (e.info.isActive()) {
            return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        }
        switch (e.info.getConnectionType()) {
            case DCSSDK_CONNTYPE_BT_NORMAL:
                if (!connectBluetooth(e)) {
                    return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                }
                break;
            case DCSSDK_CONNTYPE_USB_CDC:
                if (!connectUsb(e)) {
                    return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                }
                break;
            default:
                // The session of a BLE scanner starts when its GATT link is ready (handleScannerConnected).
                if (leManager == null) {
                    return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                }
                // For BLE, success only means the GATT connection was asked for; the session is
                // announced later by handleScannerConnected.
                leManager.setLeScanner((BluetoothLEScanner) e.scanner);
                return leManager.connectGatt(e.btDevice) ? DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS : DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        // Only classic and USB links reach this point, once their connection has succeeded.
        sessionEstablished(e);
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * Order matters here: the socket connects first, reading starts before host init so the answer
     * has a reader, and any failure closes the socket again.
     */
    private boolean connectBluetooth(Entry e) {
        BluetoothSocket socket = null;
        try {
            socket = e.btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            BluetoothScanner scanner = new BluetoothScanner(context).connect(e.btDevice.getAddress(), e.info.getScannerName(), VERSION, this);
            scanner.setScannerId(e.info.getScannerID());
            // Commands and data share the socket's one output stream.
            scanner.setCommandStream(socket.getOutputStream());
            scanner.setDataStream(socket.getOutputStream());
            scanner.startReading(socket.getInputStream());
            e.socket = socket;
            e.scanner = scanner;
            // Host init runs after startReading, as its answer comes in on the input stream read
            // by that thread.
            scanner.setSsiPlusSupport(scanner.sendHostInit() == 1);
            // Sent once host init has set the SSI+ flag.
            scanner.sendInitialParams();
            return true;
        } catch (IOException | SecurityException ex) {
            DebugConfig.log(TYPE_DEBUG, TAG, "Bluetooth connection failed: " + ex.getMessage());
            closeQuietly(socket);
            return false;
        }
    }

    /**
     * Both initialize and connect must succeed; either failure is followed by disconnect and the
     * entry keeps no scanner.
     */
    private boolean connectUsb(Entry e) {
        USBCDCScanner scanner = new USBCDCScanner(context);
        scanner.setUsbDevice(e.usbDevice);
        scanner.setUsbManager((UsbManager) context.getSystemService(Context.USB_SERVICE));
        scanner.setScannerModel(e.usbDevice.getProductName());
        scanner.setScannerId(e.info.getScannerID());
        if (!scanner.initialize(this) || !scanner.connect()) {
            scanner.disconnect();
            return false;
        }
        e.scanner = scanner;
        // The name reported by the scanner replaces the one found at discovery only when it is not
        // null.
        e.info.setScannerName(scanner.getScannerName() != null ? scanner.getScannerName() : e.info.getScannerName());
        e.info.setScannerHWSerialNumber(scanner.getSerialNumber());
        scanner.setSsiPlusSupport(scanner.sendHostInit() == 1);
        return true;
    }

    /**
     * The decode mode is set before the entry turns active, so the first barcode after the event
     * already follows the IDC setting.
     */
    private void sessionEstablished(Entry e) {
        e.scanner.setBarcodeFlags(decodeModeOf(idcConfig));
        e.info.setActive(true);
        IDcsSdkApiDelegate d = subscriber(DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT);
        if (d != null) {
            d.dcssdkEventCommunicationSessionEstablished(e.info);
        }
    }

    /**
     * Leaves the entry and its scanner object in place; only the active flag is cleared.
     */
    private void sessionTerminated(Entry e) {
        e.info.setActive(false);
        IDcsSdkApiDelegate d = subscriber(DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION);
        if (d != null) {
            d.dcssdkEventCommunicationSessionTerminated(e.info.getScannerID());
        }
    }

    @Override
    public DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerID) {
        // An entry without a session fails, which is also how a second call to end the same
        // session is refused.
        Entry e = entry(scannerID);
        if (e == null || !e.info.isActive()) {
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        // The link is closed before the termination event goes out.
        closeLink(e);
        sessionTerminated(e);
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * Reading stops first, so when the loop ends its thread sees reading false and does not report
     * a lost link.
     */
    private void closeLink(Entry e) {
        if (e.scanner instanceof BaseScanner) {
            ((BaseScanner) e.scanner).stopReading();
        }
        // USB scanners disconnect themselves, BLE scanners are reset through the manager when one
        // exists.
        if (e.scanner instanceof USBCDCScanner) {
            ((USBCDCScanner) e.scanner).disconnect();
        } else if (e.scanner instanceof BluetoothLEScanner && leManager != null) {
            leManager.resetConnection((BluetoothLEScanner) e.scanner);
        }
        // For classic links, closing the socket ends the read loop's blocking read.
        closeQuietly(e.socket);
        e.socket = null;
        // cleanUp runs last, after all of the link's resources are closed.
        e.scanner.cleanUp();
    }

    /**
     * Does nothing on null; an IOException on close is ignored.
     */
    private static void closeQuietly(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /**
     * The stream of a Bluetooth scanner ended without a call to end the session. With automatic session
     * re-establishment on, one new session is tried.
     */
    void handleLinkLost(BaseScanner scanner) {
        // Unknown or already inactive entries are ignored, so a link lost after the app ended the
        // session raises no event.
        final Entry e = find(scanner);
        if (e == null || !e.info.isActive()) {
            return;
        }
        closeQuietly(e.socket);
        e.socket = null;
        sessionTerminated(e);
        // Only one attempt is made, on the reader thread that reported the loss; it goes through
        // the usual session call and its result is not checked.
        if (e.info.isAutoCommunicationSessionReestablishment()) {
            dcssdkEstablishCommunicationSession(e.info.getScannerID());
        }
    }

    @Override
    public DCSSDK_RESULT dcssdkEnableAutomaticSessionReestablishment(boolean enableAutomaticSessionReestablishment, int scannerId) {
        // The flag lives on the entry's info, so it lasts as long as the entry, across sessions.
        Entry e = entry(scannerId);
        if (e == null) {
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        e.info.setAutoCommunicationSessionReestablishment(enableAutomaticSessionReestablishment);
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public DCSSDK_RESULT dcssdkClose() {
        // Active sessions end first so their links close and terminations are announced, then
        // discovery stops and the registry is emptied.
        for (DCSScannerInfo info : dcssdkGetActiveScannersList()) {
            dcssdkTerminateCommunicationSession(info.getScannerID());
        }
        if (leManager != null) {
            leManager.stop();
        }
        synchronized (scanners) {
            scanners.clear();
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    // ------------------------------------------------------------------ settings

    @Override
    public DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE appMode) {
        operationalMode = appMode;
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public String dcssdkGetVersion() {
        return VERSION;
    }

    @Override
    public DCSSDK_RESULT dcssdkSetBTAddress(String btAddress) {
        // The address is upper-cased before the check because checkBluetoothAddress accepts only
        // upper-case hex letters.
        if (btAddress == null || !BluetoothAdapter.checkBluetoothAddress(btAddress.toUpperCase())) {
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        this.btAddress = btAddress.toUpperCase();
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public DCSSDK_RESULT dcssdkClearBTAddress() {
        btAddress = null;
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public DCSSDK_RESULT dcssdkSetIDCConfig(IDCConfig idcConfig) {
        if (idcConfig == null) {
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        // Every entry that already has a scanner object gets the new decode mode, active or not;
        // others pick it up when their session starts.
        this.idcConfig = idcConfig;
        synchronized (scanners) {
            for (Entry e : scanners.values()) {
                if (e.scanner != null) {
                    e.scanner.setBarcodeFlags(decodeModeOf(idcConfig));
                }
            }
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * IDC data as binary events means SSI+ decode data stays raw and goes to dcssdkEventBinaryData.
     */
    private static DecodeMode decodeModeOf(IDCConfig config) {
        // Binary events on gives RAW_ADF_DATA_ON, off gives RAW_ADF_DATA_OFF.
        return config.getSendIDCDataAsBinaryEventEnabledFlag() ? DecodeMode.RAW_ADF_DATA_ON : DecodeMode.RAW_ADF_DATA_OFF;
    }

    @Override
    public IDCConfig dcssdkGetIDCConfig() {
        return idcConfig;
    }

    @Override
    public DCSSDK_RESULT dcssdkSetSTCEnabledState(boolean isEnabled) {
        stcEnabled = isEnabled;
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    // ------------------------------------------------------------------ pairing barcodes

    @Override
    public BarCodeView dcssdkGetPairingBarcode(DCSSDKDefs.DCSSDK_BT_PROTOCOL protocol, DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG config) {
        return dcssdkGetPairingBarcode(protocol, config, null);
    }

    /**
     * The scanner reads: the link (BT or LE), what to do with its settings (K keep, D defaults), the imaging mode
     * when given, and the address it connects to (dcssdkSetBTAddress). Null without an address or when the
     * imaging mode has characters Code 39 cannot hold.
     */
    @Override
    public BarCodeView dcssdkGetPairingBarcode(DCSSDKDefs.DCSSDK_BT_PROTOCOL protocol, DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG config, String strImagingMode) {
        // Without an address no barcode can be made; with SSI_LE, factory defaults and no imaging
        // mode the content is "LED" followed by the twelve hex digits of the address.
        if (btAddress == null) {
            return null;
        }
        StringBuilder content = new StringBuilder();
        content.append(protocol == DCSSDKDefs.DCSSDK_BT_PROTOCOL.DCSSDK_BT_PROTOCOL_SSI_LE ? "LE" : "BT");
        content.append(config == DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG.DCSSDK_BT_SET_FACTORY_DEFAULTS ? 'D' : 'K');
        if (strImagingMode != null) {
            // Upper-casing lets lower-case letters through; any character Code 39 cannot hold
            // makes BarCodeView throw, which turns into null below.
            content.append(strImagingMode.toUpperCase());
        }
        content.append(btAddress.replace(":", ""));
        try {
            return new BarCodeView(context, content.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The barcode that sets a USB scanner to SNAPI with imaging.
     */
    @Override
    public BarCodeView dcssdkGetUSBSNAPIWithImagingBarcode() {
        // The fixed content uses only capitals and hyphens, all held by Code 39, so this
        // constructor does not throw.
        return new BarCodeView(context, "USB-SNAPI-IMAGING");
    }

    // ------------------------------------------------------------------ commands

    @Deprecated
    @Override
    public DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML, int scannerID) {
        // The scanner id comes as an argument and an action goes as a parameter, not as an SSI
        // command.
        return execute(opCode, inXML, outXML, scannerID, false);
    }

    /**
     * As the other forms, but an action (DCSSDK_SET_ACTION) goes to the scanner as its SSI command (beep, LED)
     * rather than as a parameter.
     */
    @Override
    public DCSSDK_RESULT dcssdkExecuteSSICommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML, int scannerID) {
        return execute(opCode, inXML, outXML, scannerID, true);
    }

    @Override
    public DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML) {
        // The scanner comes from the in-XML's scannerID element; without that element the call
        // fails before any lookup.
        String id = CommandParser.tag(inXML, "scannerID");
        if (id == null) {
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        return execute(opCode, inXML, outXML, Integer.parseInt(id.trim()), false);
    }

    @Override
    public String dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML) {
        // The result is dropped, so a failure or an answer without data gives an empty string.
        StringBuilder outXML = new StringBuilder();
        dcssdkExecuteCommandOpCodeInXMLForScanner(opCode, inXML, outXML);
        return outXML.toString();
    }

    private DCSSDK_RESULT execute(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML, int scannerID, boolean ssiAction) {
        // Commands need an active session, an opcode and in-XML; any of them missing is a failure.
        Entry e = entry(scannerID);
        if (e == null || !e.info.isActive() || opCode == null || inXML == null) {
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        try {
            switch (opCode) {
                // Firmware update and weight reading are handled here and never take the generic
                // opcode path.
                case DCSSDK_UPDATE_FIRMWARE:
                    return updateFirmware(e, inXML);
                case DCSSDK_READ_WEIGHT:
                    return readWeight(e, outXML);
                default:
                    break;
            }
            // Every opcode value, the largest being 7030, fits in a short.
            short op = (short) opCode.value;
            ApduResponse response = new ApduResponse();
            DCSSDK_RESULT result = run(e.scanner, new CommandPacket(op, inXML), response, ssiAction, inXML);
            // Out-XML is appended to, not replaced, and only when the command succeeded and the
            // scanner answered with data.
            if (result == DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS && response.getData() != null && outXML != null) {
                outXML.append(responseXml(scannerID, op, response.getData()));
            }
            return result;
        } catch (RuntimeException ex) {
            DebugConfig.log(TYPE_DEBUG, TAG, "command " + opCode + " failed: " + ex);
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
    }

    /**
     * Gives the packet its management payload, runs it on the scanner's link and checks the status the scanner
     * put in its answer.
     */
    private DCSSDK_RESULT run(ScannerBase scanner, CommandPacket packet, ApduResponse response, boolean ssiAction, String inXML) {
        // Only the management opcodes (attribute list, get, get next, set, store, raw, flash
        // record and status) get a payload; others go with none.
        short op = packet.getOpCode();
        switch (op) {
            case 1: case 2: case 4: case 5: case 6: case 32: case 100: case 101:
                // When the packet holds no items yet, the plain arguments of the in-XML become
                // them.
                if (packet.getItems() == null) {
                    packet.setItems(CommandParser.parseToList(inXML));
                }
                packet.addBytes(ScannerCommand.payloadOf(op, packet.getItems()));
                break;
            default:
                break;
        }
        DCSSDK_RESULT result = scanner.processInterfaceCommand(packet, response, ssiAction);
        byte[] data = response.getData();
        // Byte 3 is the status byte of the answer; a success with data such as 00 06 02 01 is
        // turned into failure because its status is 1.
        if (result == DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS && data != null && data.length >= 4 && data[3] != 0) {
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        return result;
    }

    /**
     * Reads the weight attribute with an attribute get (opcode 2), written as an attrib_list
     * in-XML.
     */
    private DCSSDK_RESULT readWeight(Entry e, StringBuilder outXML) {
        ApduResponse response = new ApduResponse();
        String inXML = "<attrib_list>" + WEIGHT_ATTRIBUTE + "</attrib_list>";
        DCSSDK_RESULT result = run(e.scanner, new CommandPacket((short) 2, inXML), response, false, inXML);
        if (result != DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS || response.getData() == null) {
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        // ReadWeight is built from all decoded fields of the answer.
        ReadWeight weight = new ReadWeight(decodeFields(response.getData()));
        if (outXML != null) {
            outXML.append("<outArgs><scannerID>").append(e.info.getScannerID()).append("</scannerID><arg-xml><weight>")
                    .append(weight.getWeight()).append("</weight><weight_mode>").append(weight.getWeightMode())
                    .append("</weight_mode><status>").append(weight.getStatus()).append("</status></arg-xml></outArgs>");
        }
        return result;
    }

    /**
     * Each arg-string of the in-XML is one firmware record, in hex. Records go as raw data where the link takes
     * it, else as flash record commands; the delegate hears the start, each record and the end.
     */
    private DCSSDK_RESULT updateFirmware(Entry e, String inXML) {
        // Each record goes in order, and the loop stops after the first one that fails.
        ArrayList<String> records = CommandParser.parseToList(inXML);
        ScannerBase scanner = e.scanner;
        DCSSDK_RESULT result = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        // The scanner is flagged as updating for the whole run, also when a record fails.
        scanner.setUpdatingFirmware(true);
        firmwareEvent(DCSSDK_FU_EVENT_TYPE.DCSSDK_FU_EVENT_SESSION_START, records.size(), 0, result, e);
        for (int i = 0; i < records.size() && result == DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS; i++) {
            // Checked for each record, so records go as raw data whenever the scanner takes it.
            if (scanner.isCommandSupported()) {
                result = scanner.handleRawData(ScannerCommand.hexToBytes(records.get(i)), true);
            } else {
                // The record is wrapped as a single arg-string, so run's argument parsing turns it
                // into one item.
                String recordXML = "<cmdArgs><arg-string>" + records.get(i) + "</arg-string></cmdArgs>";
                result = run(scanner, new CommandPacket((short) 100, recordXML), new ApduResponse(), false, recordXML);
            }
            firmwareEvent(DCSSDK_FU_EVENT_TYPE.DCSSDK_FU_EVENT_PROGRESS, records.size(), i + 1, result, e);
        }
        // The end event always reports all records as current; with 10 records and a failure at
        // the 3rd, progress events report 1, 2 and 3, then the end reports 10 of 10 with a failure
        // status.
        firmwareEvent(DCSSDK_FU_EVENT_TYPE.DCSSDK_FU_EVENT_SESSION_END, records.size(), records.size(), result, e);
        scanner.setUpdatingFirmware(false);
        return result;
    }

    private void firmwareEvent(DCSSDK_FU_EVENT_TYPE type, int maxRecords, int currentRecord, DCSSDK_RESULT status, Entry e) {
        IDcsSdkApiDelegate d = subscriber(DCSSDK_EVENT.DCSSDK_EVENT_FIRMWARE_UPDATE);
        if (d != null) {
            // The error code is 0 on success and 1 on failure.
            int error = status == DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS ? 0 : 1;
            d.dcssdkEventFirmwareUpdate(new FirmwareUpdateEvent(type, 0, maxRecords, currentRecord, error, status, e.info));
        }
    }

    /**
     * The fields of an attribute answer ([LEN_HI][LEN_LO][OPCODE][STATUS], then id, type letter, value and
     * property byte for each): S values as text, A values as a list of bytes, numbers as Integer.
     */
    static ArrayList<DataField> decodeFields(byte[] data) {
        // The length in the first two bytes caps the walk; with 20 bytes and a header of 00 0E,
        // parsing stops at index 14.
        ArrayList<DataField> fields = new ArrayList<>();
        int end = Math.min(data.length, ((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
        int i = 4;
        // A field needs at least its 2-byte id, type letter and one byte more; a field of type B
        // with id 1, value 5 and property 0 takes bytes 4 to 8 and leaves i at 9.
        while (i + 4 <= end) {
            int id = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
            char type = (char) (data[i + 2] & 0xFF);
            i += 3;
            Object value;
            switch (type) {
                case 'B': case 'F': case 'X':
                    value = data[i] & 0xFF;
                    i += 1;
                    break;
                case 'W':
                    value = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                    i += 2;
                    break;
                case 'D':
                    value = ((data[i] & 0xFF) << 24) | ((data[i + 1] & 0xFF) << 16) | ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
                    i += 4;
                    break;
                default:
                    // Any other type carries a 2-byte length and then that many bytes; S text is
                    // read as ISO-8859-1, so each byte becomes one character.
                    int length = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                    i += 2;
                    if (type == 'S') {
                        value = new String(data, i, length, StandardCharsets.ISO_8859_1);
                    } else {
                        ArrayList<Byte> bytes = new ArrayList<>();
                        for (int b = 0; b < length; b++) {
                            bytes.add(data[i + b]);
                        }
                        value = bytes;
                    }
                    i += length;
                    break;
            }
            // The property byte follows the value, and i moves past it to the next field.
            fields.add(new DataField(id, type, value, data[i++]));
        }
        return fields;
    }

    private static String responseXml(int scannerID, short op, byte[] data) {
        StringBuilder xml = new StringBuilder("<outArgs><scannerID>").append(scannerID).append("</scannerID>");
        switch (op) {
            case 1:
                xml.append("<arg-xml><attrib_list>");
                // An attribute list answer holds 2-byte ids from byte 4 on; bytes 00 01 00 02
                // become "1,2", and an odd last byte is skipped.
                for (int i = 4; i + 1 < data.length; i += 2) {
                    xml.append(i > 4 ? "," : "").append(((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF));
                }
                xml.append("</attrib_list></arg-xml>");
                break;
            // Get and get next answers are decoded into one attribute element per field.
            case 2: case 4:
                xml.append("<arg-xml><attrib_list>");
                for (DataField field : decodeFields(data)) {
                    xml.append("<attribute><id>").append(field.getId()).append("</id><datatype>").append(field.getType())
                            .append("</datatype><value>").append(valueText(field.getValue())).append("</value></attribute>");
                }
                xml.append("</attrib_list></arg-xml>");
                break;
            // Raw and flash answers come back as hex of the whole answer, header included.
            case 32: case 100: case 101:
                xml.append("<arg-string>").append(hex(data)).append("</arg-string>");
                break;
            // Other opcodes give only the scannerID element.
            default:
                break;
        }
        return xml.append("</outArgs>").toString();
    }

    /**
     * A byte list becomes two upper-case hex digits per byte, so bytes 0A and FF give "0AFF";
     * every other value uses its plain text.
     */
    private static String valueText(Object value) {
        if (value instanceof ArrayList) {
            StringBuilder text = new StringBuilder();
            for (Object b : (ArrayList) value) {
                text.append(String.format("%02X", (Byte) b));
            }
            return text.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Formats each byte as two upper-case hex digits, unsigned, so -1 becomes "FF".
     */
    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
