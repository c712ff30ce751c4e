/*
 * Keeps one current link in the volatile mSocket. connect and startServerAccept each run on their
 * own thread, install their socket there, close the socket it replaced, and then run onLinkUp's
 * read loop on that same thread. Each thread compares mSocket with its own socket, so a thread
 * whose socket was replaced or cleared by stopConnect stops and reports nothing more. Write uses
 * the output stream of the latest link.
 */
package com.meltavik.bt.control.spp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.meltavik.bt.control.SdkEventListener;
import com.meltavik.bt.control.utils.BTSPUtils;
import com.meltavik.bt.control.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * SPP link to the scanner: an RFCOMM client (connect) or server (startServerAccept) on the
 * standard serial port UUID. A reader thread passes every chunk received to eventBarcode and to
 * the same broadcast as the BLE manager.
 */
@SuppressLint("MissingPermission")
public class SppModelManager {

    private static final String TAG = "SppModelManager";
    /**
     * This is the standard SPP service class UUID. It is used both to look up the scanner's
     * service record and to publish this phone's record.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * connect calls the listener without a null check, so setmEventListener must come first.
     * onData and stopConnect skip a null listener.
     */
    private SdkEventListener mEventListener = null;
    // Broadcast action and extra key for received data, read at each connect with the BLE defaults
    private String broadcastActionValue;
    private String broadcastExtraValue;

    // The current link; a link replaced or closed by stopConnect is no longer reported.
    private volatile BluetoothSocket mSocket;
    private volatile BluetoothServerSocket mServerSocket;
    private volatile OutputStream mOutputStream;
    /**
     * Address of the last link that came up, used for stopConnect's event. Nothing here clears it.
     */
    private volatile String mAddress;

    public SppModelManager(Context ctx) {
        mContext = ctx;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setmEventListener(SdkEventListener listener) {
        this.mEventListener = listener;
    }

    /**
     * Connects to the device on a new thread: eventScannerConnectting, then eventScannerConnected,
     * or eventScannerDisconnected when the link can't be made.
     */
    public void connect(final BluetoothDevice device) {
        // A null device is ignored and raises no event.
        if (device == null) {
            return;
        }
        readBroadcastSettings();
        final String address = device.getAddress();
        mEventListener.eventScannerConnectting(address);
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // The new socket becomes current before it connects, so a thread still working
                    // on the old socket sees it was replaced and stays silent. Closing the old
                    // socket makes its blocking call fail.
                    BluetoothSocket old = mSocket;
                    mSocket = socket;
                    if (old != null && old != socket) {
                        closeQuietly(old);
                    }
                    if (mBluetoothAdapter != null) {
                        // Discovery is cancelled first, because an ongoing inquiry slows down
                        // RFCOMM connection attempts.
                        mBluetoothAdapter.cancelDiscovery();
                    }
                    socket.connect();
                } catch (IOException e) {
                    LogUtil.e(TAG, "connect failed: " + e.getMessage());
                    closeQuietly(socket);
                    // Disconnected is reported only when this attempt is still current or no
                    // socket could be made. An attempt overtaken by a newer connect fails quietly.
                    if (socket == null || mSocket == socket) {
                        mSocket = null;
                        mEventListener.eventScannerDisconnected(address);
                    }
                    return;
                }
                onLinkUp(socket, device);
            }
        }, "spp-connect").start();
    }

    /**
     * Waits on a new thread for the scanner to connect to this phone.
     */
    public void startServerAccept() {
        readBroadcastSettings();
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothServerSocket server = null;
                try {
                    // The server socket is published so that stopConnect can close it, which makes
                    // the blocking accept throw and ends this thread.
                    server = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("SPP", SPP_UUID);
                    mServerSocket = server;
                    // Only the first client is taken. The server socket is closed in finally, so
                    // another startServerAccept is needed for a further connection.
                    BluetoothSocket socket = server.accept();
                    BluetoothSocket old = mSocket;
                    mSocket = socket;
                    if (old != null && old != socket) {
                        closeQuietly(old);
                    }
                    onLinkUp(socket, socket.getRemoteDevice());
                } catch (IOException e) {
                    LogUtil.e(TAG, "accept failed: " + e.getMessage());
                } finally {
                    if (server != null) {
                        try {
                            server.close();
                        } catch (IOException e) {
                            LogUtil.e(TAG, "close server failed: " + e.getMessage());
                        }
                    }
                    // Cleared only when no newer startServerAccept has stored its own server in
                    // the meantime.
                    if (mServerSocket == server) {
                        mServerSocket = null;
                    }
                }
            }
        }, "spp-accept").start();
    }

    /**
     * Runs on the connecting or accepting thread and returns only when the link ends or is
     * replaced.
     */
    private void onLinkUp(BluetoothSocket socket, BluetoothDevice device) {
        String address = device.getAddress();
        mAddress = address;
        InputStream in;
        try {
            in = socket.getInputStream();
            mOutputStream = socket.getOutputStream();
        } catch (IOException e) {
            LogUtil.e(TAG, "streams failed: " + e.getMessage());
            stopConnect();
            return;
        }
        // A link replaced while its streams were being fetched gets no connected event.
        if (mSocket != socket) {
            return;
        }
        mEventListener.eventScannerConnected(address, device);
        byte[] buffer = new byte[1024];
        // Each non-empty read is copied into its own array. A barcode split across reads therefore
        // arrives as several events.
        while (mSocket == socket) {
            int n;
            try {
                n = in.read(buffer);
            } catch (IOException e) {
                n = -1;
            }
            // Checked after the read too, so data or a failure from a socket that was already
            // replaced or stopped is dropped.
            if (mSocket != socket) {
                break;
            }
            if (n < 0) {
                // Link lost: reported here; a link closed by stopConnect is reported there.
                mSocket = null;
                mOutputStream = null;
                closeQuietly(socket);
                mEventListener.eventScannerDisconnected(address);
                break;
            }
            if (n > 0) {
                onData(Arrays.copyOf(buffer, n), address);
            }
        }
    }

    private void onData(byte[] data, String address) {
        if (mEventListener != null) {
            mEventListener.eventBarcode(data, 11, address);
        }
        // The broadcast goes out even without a listener, using the action and extra key read when
        // the link was started.
        Intent intent = new Intent();
        intent.setAction(broadcastActionValue);
        intent.putExtra(broadcastExtraValue, data);
        mContext.sendBroadcast(intent);
    }

    private void readBroadcastSettings() {
        broadcastActionValue = (String) BTSPUtils.get(mContext, "BROADCAST_ACTION", "com.superlead.bt_action");
        broadcastExtraValue = (String) BTSPUtils.get(mContext, "BROADCAST_EXTRA", "bt_data");
    }

    /**
     * Sends the bytes to the scanner; does nothing when no link is up.
     */
    public void Write(byte[] data) {
        // The field is read once, so a concurrent stopConnect cannot null it between the check and
        // the write. A failed write is only logged and does not end the link.
        OutputStream out = mOutputStream;
        if (out == null) {
            LogUtil.d(TAG, "Write: not connected");
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            LogUtil.e(TAG, "Write failed: " + e.getMessage());
        }
    }

    /**
     * Closes the link and a waiting server; eventScannerDisconnected when a link was up.
     */
    public void stopConnect() {
        BluetoothSocket socket = mSocket;
        BluetoothServerSocket server = mServerSocket;
        String address = mAddress;
        // Fields are cleared before anything is closed. Threads blocked in connect, accept or read
        // then find their socket no longer current and exit without events of their own.
        mSocket = null;
        mServerSocket = null;
        mOutputStream = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "close server failed: " + e.getMessage());
            }
        }
        if (socket != null) {
            // Only a socket that was connected gets an event. Stopping a pending connect or a
            // waiting server reports nothing.
            boolean wasConnected = socket.isConnected();
            closeQuietly(socket);
            if (wasConnected && mEventListener != null) {
                mEventListener.eventScannerDisconnected(address);
            }
        }
    }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "close failed: " + e.getMessage());
        }
    }
}
