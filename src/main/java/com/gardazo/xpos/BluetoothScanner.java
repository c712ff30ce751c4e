package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth discovery for DspFingerPrint: each new device goes to onDeviceFound and into the list;
 * the end of the scan (its time up, discovery finished or stopScan) goes to
 * onRequestDeviceScanFinished.
 */
public class BluetoothScanner {
    private static BluetoothScanner instance;

    private final DspFingerPrint fingerPrint;
    private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private boolean scanning = false;

    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                synchronized (devices) {
                    if (device == null || devices.contains(device)) {
                        return;
                    }
                    devices.add(device);
                }
                fingerPrint.onDeviceFound(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                stopScan();
            }
        }
    };

    private BluetoothScanner(DspFingerPrint fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    public static BluetoothScanner getInstance(DspFingerPrint fingerPrint) {
        if (instance == null) {
            instance = new BluetoothScanner(fingerPrint);
        }
        return instance;
    }

    /**
     * @param scanTime seconds before the scan stops by itself
     */
    public synchronized void startScan(Context context, long scanTime) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            AppLog.warn("startScan: Bluetooth is off");
            fingerPrint.onRequestDeviceScanFinished();
            return;
        }
        this.context = context;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
        scanning = true;
        adapter.startDiscovery();
        handler.postDelayed(timeUp, scanTime * 1000);
    }

    public synchronized void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(timeUp);
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        context.unregisterReceiver(receiver);
        fingerPrint.onRequestDeviceScanFinished();
    }

    public boolean isScanning() {
        return scanning;
    }

    public List<BluetoothDevice> getDeviceList() {
        synchronized (devices) {
            return new ArrayList<BluetoothDevice>(devices);
        }
    }

    public void clearBuffer() {
        synchronized (devices) {
            devices.clear();
        }
    }
}
