/*
 * Drives BTReader through a SledRig whose shadowed Bluetooth device links it to a StandInSled, and
 * checks the session, the link, framing and notifications. Each test gets a new rig in setUp and
 * closes it in tearDown. rig.connect opens the reader, links it and returns the sled, so a test
 * can script the sled's replies and inspect the frames it received. Results come two ways: as
 * return codes from the reader's calls, and as handler messages that rig.await waits for by what
 * and code. JoiningDevice replaces the default shadow in one test, so that two sled frames reach
 * the host in a single read.
 */
package co.kr.veldazo.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import device.sled.StandInSled;

/** The reader's session, the Bluetooth link, frames and sled notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SledRig.SledDevice.class)
public class BTReaderLinkTest {
    /**
     * Built fresh for each test; the tests use its reader, handler, app context and message list.
     */
    private SledRig rig;

    /** The stand-in sled behind a link that, once asked, holds a frame back and sends it with the next. */
    @Implements(BluetoothDevice.class)
    public static class JoiningDevice extends SledRig.SledDevice {
        /**
         * Set by a test just before the frame it wants held back; volatile, so a value set on the
         * test thread is seen by whichever thread flushes the sled's output.
         */
        static volatile boolean join;

        /**
         * Replaces the device's socket creation, so the sled-to-host stream passes through a
         * buffer whose flush can be skipped once.
         */
        @Implementation
        @Override
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            // The sled reads what the host writes from the socket's output sink and writes its
            // frames into the host's input through this buffer; the sled field comes from
            // SledDevice.
            sled = new StandInSled(shadow.getOutputStreamSink(), new BufferedOutputStream(shadow.getInputStreamFeeder()) {
                @Override
                public synchronized void flush() throws IOException {
                    // With join set, this flush is skipped and join is cleared, so the buffered
                    // frame leaves only when the next frame's flush pushes both out together.
                    if (join) {
                        // this frame stays buffered and goes out with the next one
                        join = false;
                    } else {
                        super.flush();
                    }
                }
            });
            // Started before the socket is handed back, so the sled is running by the time the
            // reader uses the link.
            sled.start();
            return socket;
        }
    }

    @Before
    public void setUp() {
        rig = new SledRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void opensConnectsAndAsksTheSled() {
        // The sled's replies supply the version text and the battery value of 80 checked next.
        StandInSled sled = rig.connect();
        assertEquals("SLEDFW-20190412 V1.0", rig.reader.SD_GetVersion());
        assertEquals(80, rig.reader.SD_GetBatteryStatus());
        // Waits for the MSG_BT report with code 4 that follows the connect, before the connected
        // address is read.
        Message connected = rig.await(Protocol.MSG_BT, 4);
        assertEquals(SledRig.ADDRESS, rig.reader.BT_GetConnectedDeviceAddr());
        // The first close returns true; a second one returns false because nothing is open.
        assertTrue(rig.reader.SD_Close());
        assertFalse(rig.reader.SD_Close());
        // after a close the reader has no protocol: Bluetooth counts as off
        assertEquals(-15, rig.reader.SD_GetBatteryStatus());
        // At least the version and battery requests reached the sled.
        assertTrue(sled.receivedCopy().size() >= 2);
    }

    @Test
    public void getReaderNeedsContextAndHandlerAndKeepsOneReader() {
        // A null context or a null handler gives no reader at all.
        assertNull(BTReader.getReader(null, rig.handler));
        assertNull(BTReader.getReader(rig.app, null));
        BTReader reader = BTReader.getReader(rig.app, rig.handler);
        // Asking again with the same arguments returns the same instance.
        assertSame(reader, BTReader.getReader(rig.app, rig.handler));
        // no SD_Open yet: no protocol, so Bluetooth reads as off and every gated call gives -15
        assertFalse(reader.BT_IsEnabled());
        assertEquals(-15, reader.RF_GetRegion());
        assertEquals("-15", reader.SD_GetVersion());
    }

    @Test
    public void bluetoothAdapterCallsAndConnectStates() {
        BTReader reader = BTReader.getReader(rig.app, rig.handler);
        rig.reader = reader;
        // SD_Open gives the reader its protocol, which the adapter calls below need; it needs no
        // link.
        assertTrue(reader.SD_Open());
        BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SledRig.ADDRESS);
        // The shadow adapter's bonded set is what BT_GetPairedDevices returns.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
        assertEquals(Collections.singleton(paired), reader.BT_GetPairedDevices());
        assertTrue(reader.BT_StartScan());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(reader.BT_StopScan());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Before any link exists, a null address gives -40 and a disconnect gives -9.
        assertEquals(-40, reader.BT_Connect(null));
        assertEquals(-9, reader.BT_Disconnect());

        rig.connect();
        // While connected, a second connect gives -10 and a scan is refused.
        assertEquals(-10, reader.BT_Connect(SledRig.ADDRESS));
        assertFalse(reader.BT_StartScan());
        assertEquals(0, reader.BT_Disconnect());
        // Waits for the MSG_BT disconnect report with code 7; after it the state is 0, there is no
        // device name, and sled queries give -5 or the text Error.
        rig.await(Protocol.MSG_BT, 7);
        assertEquals(0, reader.BT_GetConnectState());
        assertNull(reader.BT_GetConnectedDeviceName());
        assertEquals(-5, reader.SD_GetBatteryStatus());
        assertEquals("Error", reader.SD_GetVersion());

        ShadowBluetoothDevice shadowDevice = shadowOf(paired);
        // The device is marked bonded so that unpairing has a bond to remove; a null address is
        // refused.
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowDevice.setCreatedBond(true);
        assertFalse(reader.BT_UnpairDevice(null));
        assertTrue(reader.BT_UnpairDevice(SledRig.ADDRESS));
        assertEquals(BluetoothDevice.BOND_NONE, paired.getBondState());

        // With Bluetooth off, a connect gives -40, the same code as a null address; enabling turns
        // Bluetooth back on.
        assertTrue(reader.BT_Disable());
        assertFalse(reader.BT_IsEnabled());
        assertEquals(-40, reader.BT_Connect(SledRig.ADDRESS));
        assertTrue(reader.BT_Enable());
        assertTrue(reader.BT_IsEnabled());
    }

    @Test
    public void aFailedConnectIsReported() {
        BTReader reader = BTReader.getReader(rig.app, rig.handler);
        rig.reader = reader;
        reader.SD_Open();
        // The shadow device's outOfRange flag makes the connect attempt fail.
        SledRig.SledDevice.outOfRange = true;
        // The first connect is accepted with 0; a second call right after gives -18, and the
        // failure arrives as MSG_BT code 6.
        assertEquals(0, reader.BT_Connect(SledRig.ADDRESS));
        assertEquals(-18, reader.BT_Connect(SledRig.ADDRESS));
        rig.await(Protocol.MSG_BT, 6);
        assertEquals(0, reader.BT_GetConnectState());
    }

    @Test
    public void aFrameWithABadChecksumIsRejectedAndSentAgain() {
        StandInSled sled = rig.connect();
        // The sled spoils the checksum of its next reply, so the serial can only come from the
        // reply sent again.
        sled.corruptNextFrame();
        assertEquals("RFR900N000000001", rig.reader.SD_GetSerialNumber());
        // the reply got through when sent again; the link goes on as before
        assertEquals(80, rig.reader.SD_GetBatteryStatus());
    }

    @Test
    public void aSilentSledTimesOut() {
        StandInSled sled = rig.connect();
        // With the sled ignoring a command, a text query returns the text Timeout error and an int
        // query returns -32.
        sled.ignoreCommand(0);
        assertEquals("Timeout error", rig.reader.SD_GetVersion());
        sled.ignoreCommand(1);
        assertEquals(-32, rig.reader.SD_GetBatteryStatus());
    }

    @Test
    public void sledNotificationsReachTheApp() {
        StandInSled sled = rig.connect();
        // Notification kinds 0 to 3 arrive as trigger pressed, trigger released, battery and mode
        // key, and the value sent comes back in arg2.
        sled.notifyHost(0, 0);
        rig.await(Protocol.MSG_SD, Protocol.SD_TRIGGER_PRESSED);
        sled.notifyHost(1, 2);
        assertEquals(2, rig.await(Protocol.MSG_SD, Protocol.SD_TRIGGER_RELEASED).arg2);
        sled.notifyHost(2, 40);
        assertEquals(40, rig.await(Protocol.MSG_SD, Protocol.SD_BATTERY).arg2);
        sled.notifyHost(3, 1);
        assertEquals(1, rig.await(Protocol.MSG_SD, Protocol.SD_MODE_KEY).arg2);

        // hotswap: every gated call gives -37 until the sled reports it done
        sled.notifyHost(11, 1);
        // Each hotswap report is awaited before the next call, so the reader has switched state by
        // the time it is called.
        rig.await(Protocol.MSG_SD, Protocol.SD_HOTSWAP);
        assertEquals(-37, rig.reader.SD_GetBatteryStatus());
        sled.notifyHost(11, 0);
        rig.await(Protocol.MSG_SD, Protocol.SD_HOTSWAP);
        assertEquals(80, rig.reader.SD_GetBatteryStatus());
    }

    @Test
    public void lowSledBatteryDuringInventoryIsReported() {
        StandInSled sled = rig.connect();
        // One tag in the sled's field gives the inventory a tag to report.
        sled.field.add(new StandInSled.Tag("300833B2DDD9014000000001", "E2801100", "00000000"));
        assertEquals(0, rig.reader.RF_PerformInventory(false, false, false));
        rig.await(Protocol.MSG_RF, Protocol.RF_TAG);
        // A sled battery notification of 5 while an inventory runs is reported as MSG_BATTERY with
        // code 2.
        sled.notifyHost(2, 5);
        assertEquals(2, rig.await(Protocol.MSG_BATTERY, 2).arg1);
        assertEquals(0, rig.reader.RF_StopInventory());
    }

    @Test
    public void theSledCanHideOneAbortReplyAndAskForTheHostState() {
        StandInSled sled = rig.connect();
        sled.field.add(new StandInSled.Tag("300833B2DDD9014000000001", "E2801100", "00000000"));
        assertEquals(0, rig.reader.RF_PerformInventory(false, false, false));
        rig.await(Protocol.MSG_RF, Protocol.RF_TAG);
        sled.notifyHost(8, 0);
        // Waits until a frame with 0x7D at byte 5 and STATE_INVENTORY at byte 6 is among the
        // frames the sled has received.
        SledRig.waitFor(() -> sled.receivedCopy().stream().anyMatch(f -> f[5] == 0x7D && f[6] == Protocol.STATE_INVENTORY));
        // notification 7 / 0: the next abort reply is swallowed, so the first stop times out
        sled.notifyHost(7, 0);
        // sled frames reach the host in order: once a later round's tag report is in, so is the notification
        ByteUtil.sleep(30);
        // Idling the main looper delivers the messages already posted, so clearing the list
        // removes everything sent before the notification and the next tag report is a new one.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        rig.messages.clear();
        rig.await(Protocol.MSG_RF, Protocol.RF_TAG);
        // The first stop's reply is swallowed, so it gives -32; the second stop goes through and
        // the RF_STOPPED report follows.
        assertEquals(-32, rig.reader.RF_StopInventory());
        assertEquals(0, rig.reader.RF_StopInventory());
        rig.await(Protocol.MSG_RF, Protocol.RF_STOPPED);
    }

    @Test
    @Config(shadows = JoiningDevice.class)
    public void twoFramesInOneReadAreBothHandled() {
        StandInSled sled = rig.connect();
        // Set after connect, so only the battery notification is held back and it leaves together
        // with the trigger notification.
        JoiningDevice.join = true;
        sled.notifyHost(2, 40);
        sled.notifyHost(0, 0);
        assertEquals(40, rig.await(Protocol.MSG_SD, Protocol.SD_BATTERY).arg2);
        rig.await(Protocol.MSG_SD, Protocol.SD_TRIGGER_PRESSED);
        // The link still answers a query after the joined read.
        assertEquals(80, rig.reader.SD_GetBatteryStatus());
    }

    @Test
    public void aClosedReaderAnswersWithoutItsProtocol() {
        rig.connect();
        assertTrue(rig.reader.SD_Close());
        // With no protocol, the region check gives false.
        assertFalse(rig.reader.RF_checkRegionISO("US"));
        // A host battery of 4 makes the barcode pause give -12 even though the reader is closed.
        rig.hostBattery(4);
        assertEquals(-12, rig.reader.BC_PauseBarcode());
    }
}
