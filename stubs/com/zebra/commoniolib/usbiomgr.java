// Stand-in for the scanner maker's separate USB I/O library (not served by any registry): it opens the first
// attached USB device that has a CDC data interface, sends with bulk OUT, and reads bulk IN on a thread, one
// SSI frame at a time (LEN counts itself, two checksum bytes follow), broadcasting each frame to the given
// package as "response_action" with the bytes in the "response" extra. Without USB permission it asks for it
// and tells the listener the answer.
package com.zebra.commoniolib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.nio.ByteBuffer;

public class usbiomgr {

    public interface UsbPermissionStatusListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    private static final String ACTION_USB_PERMISSION = "com.zebra.commoniolib.USB_PERMISSION";
    private static usbiomgr instance;

    private final Context context;
    private final String packageName;
    private UsbPermissionStatusListener permissionListener;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint endpointOut;
    private UsbRequest readRequest;
    private volatile boolean reading;

    private usbiomgr(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public static synchronized usbiomgr getInstance(Context context, String packageName) {
        if (instance == null || instance.context != context || !instance.packageName.equals(packageName)) {
            instance = new usbiomgr(context, packageName);
        }
        return instance;
    }

    public void setUsbPermissionStatusListener(UsbPermissionStatusListener listener) {
        this.permissionListener = listener;
    }

    public boolean UsbConnect(Context ctx) {
        UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbInterface data = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    data = device.getInterface(i);
                }
            }
            if (data == null) {
                continue;
            }
            if (!usbManager.hasPermission(device)) {
                askPermission(ctx, usbManager, device);
                return false;
            }
            UsbEndpoint in = null;
            for (int i = 0; i < data.getEndpointCount(); i++) {
                UsbEndpoint endpoint = data.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        endpointOut = endpoint;
                    }
                }
            }
            connection = usbManager.openDevice(device);
            if (connection == null || in == null || endpointOut == null || !connection.claimInterface(data, true)) {
                UsbDisconnect();
                return false;
            }
            dataInterface = data;
            startReading(in);
            return true;
        }
        return false;
    }

    public void send(byte[] data) {
        UsbDeviceConnection c = connection;
        if (c != null) {
            c.bulkTransfer(endpointOut, data, data.length, 1000);
        }
    }

    public void UsbDisconnect() {
        reading = false;
        if (readRequest != null) {
            readRequest.close();
            readRequest = null;
        }
        if (connection != null) {
            if (dataInterface != null) {
                connection.releaseInterface(dataInterface);
            }
            connection.close();
            connection = null;
        }
        dataInterface = null;
    }

    private void startReading(UsbEndpoint in) {
        final UsbRequest request = new UsbRequest();
        if (!request.initialize(connection, in)) {
            return;
        }
        readRequest = request;
        reading = true;
        Thread reader = new Thread("usb-bulk-in") {
            @Override
            public void run() {
                while (reading) {
                    byte[] head = read(request, 1);
                    if (head == null) {
                        break;
                    }
                    int length = head[0] & 0xFF;
                    byte[] rest = length >= 2 ? read(request, length + 1) : new byte[0];
                    if (rest == null) {
                        break;
                    }
                    byte[] frame = new byte[rest.length + 1];
                    frame[0] = head[0];
                    System.arraycopy(rest, 0, frame, 1, rest.length);
                    Intent intent = new Intent("response_action");
                    intent.putExtra("response", frame);
                    intent.setPackage(packageName);
                    context.sendBroadcast(intent);
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    @SuppressWarnings("deprecation")
    private byte[] read(UsbRequest request, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        try {
            if (!request.queue(buffer, length) || connection == null || connection.requestWait() != request) {
                return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return buffer.array();
    }

    private void askPermission(Context ctx, UsbManager usbManager, UsbDevice device) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                c.unregisterReceiver(this);
                UsbPermissionStatusListener listener = permissionListener;
                if (listener == null) {
                    return;
                }
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    listener.onPermissionGranted();
                } else {
                    listener.onPermissionDenied();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName());
        usbManager.requestPermission(device, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_MUTABLE));
    }
}
