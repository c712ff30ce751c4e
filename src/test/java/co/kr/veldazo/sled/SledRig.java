package co.kr.veldazo.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

import device.sled.StandInSled;

/** A Bluetooth sled reader wired to the stand-in sled behind Robolectric's Bluetooth socket. */
final class SledRig {
    static final String ADDRESS = "00:11:22:33:44:55";

    /** Puts the stand-in sled behind every insecure RFCOMM socket a device opens. */
    @Implements(BluetoothDevice.class)
    public static class SledDevice extends ShadowBluetoothDevice {
        static volatile StandInSled sled;
        /**
         * When set, each new socket is returned closed, so the reader's connect fails. close()
         * resets it.
         */
        static volatile boolean outOfRange;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws java.io.IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            if (outOfRange) {
                // a closed socket fails its connect, as a sled out of range does
                socket.close();
                return socket;
            }
            sled = new StandInSled(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            sled.start();
            return socket;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Message> messages = new CopyOnWriteArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles a message after dispatch, so a copy is kept instead of the
            // original.
            Message copy = new Message();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };
    BTReader reader;

    SledRig() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        hostBattery(80);
    }

    void hostBattery(int level) {
        // A sticky broadcast, so the reader sees this level whenever it reads the battery intent.
        // Tests pass 4 to test low host battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    /** getReader, SD_Open, BT_Connect and the link up. */
    StandInSled connect() {
        reader = BTReader.getReader(app, handler);
        assertTrue(reader.SD_Open());
        assertEquals(0, reader.BT_Connect(ADDRESS));
        // A Bluetooth connect state of 2 counts as linked.
        waitFor(() -> reader.BT_GetConnectState() == 2);
        // the link drops what arrives in its first 100 ms: ask until an answer comes through
        ByteUtil.sleep(150);
        waitFor(() -> reader.SD_GetBatteryStatus() != -32);
        return SledDevice.sled;
    }

    void close() {
        if (reader != null) {
            reader.SD_Close();
        }
        SledDevice.outOfRange = false;
        if (SledDevice.sled != null) {
            SledDevice.sled.stop();
            SledDevice.sled = null;
        }
        // Idling runs anything the close posted before the next test sets up.
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            ByteUtil.sleep(5);
        }
    }

    /** Waits for the first message with this what and arg1 and returns it. */
    Message await(int what, int arg1) {
        Message[] found = new Message[1];
        waitFor(() -> {
            for (Message m : messages) {
                if (m.what == what && m.arg1 == arg1) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        // Removing the found message lets repeated awaits for the same kind return later messages
        // in arrival order.
        messages.remove(found[0]);
        return found[0];
    }
}
