/*
 * Records SDK callbacks as short strings in arrival order and lets tests block until one appears.
 * Each callback goes through add, which appends under the object's monitor and wakes any waiter.
 * await rechecks the list after each wake-up against a two-second deadline, and snapshot returns a
 * copy to compare against.
 */
package com.meltavik.bt.control;

import android.bluetooth.BluetoothDevice;

import com.meltavik.bt.control.common.SuperDefs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Records the SDK's events as text ("connected AA:..", "error ERRORCODE_..") for the tests. */
class Events implements SdkEventListener {
    final List<String> list = new ArrayList<>();

    private synchronized void add(String event) {
        list.add(event);
        notifyAll();
    }

    /** Waits up to two seconds for an event equal to the given text. */
    synchronized boolean await(String event) throws InterruptedException {
        // The deadline uses nanoTime, so a change to the wall clock cannot stretch or cut the
        // wait.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
        while (!list.contains(event)) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            // Waits only for the time left; a notify from add or a spurious wake-up goes back to
            // the check.
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }

    synchronized List<String> snapshot() {
        return new ArrayList<>(list);
    }

    @Override public void eventBarcode(byte[] data, int type, String address) {
        // Trailing whitespace is trimmed, so scanned bytes "4006381333931\r" of type 11 are
        // recorded as "barcode 4006381333931 11 " plus the address.
        add("barcode " + new String(data, StandardCharsets.US_ASCII).trim() + " " + type + " " + address);
    }
    @Override public void eventDiscoveryFinshed() { add("finished"); }
    @Override public void eventScannerConnectError(SuperDefs.SuperDefs_ERRORCODE code) { add("error " + code); }
    @Override public void eventScannerConnected(String address, BluetoothDevice device) {
        // Both the reported address and the device's own address are recorded, so a test can check
        // that they agree.
        add("connected " + address + " " + device.getAddress());
    }
    @Override public void eventScannerConnectting(String address) { add("connecting " + address); }
    @Override public void eventScannerDisconnected(String address) { add("disconnected " + address); }
    @Override public void eventScannerSearch(BluetoothDevice device) { add("found " + device.getName()); }
}
