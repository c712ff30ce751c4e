package co.kr.veldazo.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.ISerialManager;
import android.hardware.SerialPort;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import device.sled.SerialSled;
import device.sled.StandInSled;

/** The serial reader: wake / connect, the open retry cycle, unsupported calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderSerialTest.SerialLine.class)
public class ReaderSerialTest {

    /** The serial port's native side: its bytes go along the stand-in's line. */
    @Implements(SerialPort.class)
    public static class SerialLine {
        /**
         * Static because Robolectric creates the shadow itself. setUp sets it before any open.
         */
        static volatile SerialSled sled;
        private SerialSled.Port line;

        @Implementation
        protected void native_open(FileDescriptor fd, int speed) {
            line = sled.open(speed);
        }

        // the whole close: Robolectric can't close the lent descriptor on Java 17 without --add-opens
        @Implementation
        protected void close() {
            line.close();
        }

        @Implementation
        protected int native_read_array(byte[] buffer, int length) throws IOException {
            return line.read(buffer, length);
        }

        @Implementation
        protected void native_write_array(byte[] buffer, int length) throws IOException {
            line.write(buffer, length);
        }

        @Implementation
        protected void native_send_break() {
            line.sendBreak();
        }
    }

    private final SledRig rig = new SledRig();
    private SerialSled serial;
    private Reader reader;

    @Before
    public void setUp() {
        serial = new SerialSled();
        SerialLine.sled = serial;
        ShadowServiceManager.addBinderService("serial", ISerialManager.class, serial);
        reader = Reader.getReader(rig.app, rig.handler);
    }

    @After
    public void tearDown() {
        reader.SD_Close();
        // Idling after the stop runs posts the reader left pending, such as a retry or
        // connect-state check, before the next test.
        serial.sled.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SD_Wakeup, then the connect-state check 850 ms later. */
    private void wake() {
        assertEquals(0, reader.SD_Wakeup());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(850));
    }

    /**
     * Looks through every frame the sled received for one whose first byte is 0x53 and whose byte
     * 5 is the code.
     */
    private boolean sledGot(int code) {
        for (byte[] frame : serial.sled.receivedCopy()) {
            if (frame[0] == 0x53 && (frame[5] & 0xFF) == code) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void wakesConnectsReadsTagsAndDisconnects() {
        assertTrue(reader.SD_Open());
        // the sled sleeps: its connect state can't be read
        assertEquals(-32, reader.SD_Connect());
        wake();
        SledRig.waitFor(() -> sledGot(47));
        assertEquals(0, reader.SD_GetConnectState());
        assertEquals(0, reader.SD_Connect());
        assertEquals(1, reader.SD_GetConnectState());
        // A second connect gets -10 and a second disconnect gets -9. With the sled at 230400, the
        // port was opened only once.
        assertEquals(-10, reader.SD_Connect());

        serial.sled.field.add(new StandInSled.Tag("300833B2DDD9014000000001", "E2801100", "0000"));
        assertEquals(0, reader.RF_PerformInventory(false, false, false));
        assertEquals("3000300833B2DDD9014000000001", rig.await(Protocol.MSG_RF, Protocol.RF_TAG).obj);
        assertEquals(0, reader.RF_StopInventory());

        assertEquals(0, reader.SD_Disconnect());
        assertEquals(0, reader.SD_GetConnectState());
        assertEquals(-9, reader.SD_Disconnect());
        assertEquals(Arrays.asList(230400), serial.opens);
    }

    @Test
    public void openRetriesAtTheOtherSpeedAtMostTwice() {
        serial.speed = 921600;
        assertTrue(reader.SD_Open());
        wake();
        // no answer at 230400: reopened at 921600, woken and told
        assertEquals(Arrays.asList(230400, 921600), serial.opens);
        SledRig.waitFor(() -> sledGot(47));
        assertEquals(0, reader.SD_GetConnectState());

        // a sled at neither speed: two reopens, one at each speed, then the cycle ends
        serial.speed = 115200;
        wake();
        // Idling with no time limit lets the whole retry cycle run. It stops after the fourth open
        // instead of looping.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(230400, 921600, 230400, 921600), serial.opens);
    }

    @Test
    public void withoutTheSerialPortNothingOpens() {
        // With no serial service, SD_Open fails, and the later calls give -1 without ever opening
        // a port.
        ShadowServiceManager.setServiceAvailability("serial", false);
        assertFalse(reader.SD_Open());
        assertEquals(-1, reader.SD_Wakeup());
        assertEquals(-1, reader.SD_GetConnectState());
        assertTrue(serial.opens.isEmpty());
    }

    @Test
    public void serialReaderAnswersNotSupported() {
        serial.sled.texts.put(0, "SLEDFW-20150101 V0.9");
        assertTrue(reader.SD_Open());
        wake();
        assertEquals(0, reader.SD_Connect());
        // For this firmware, setters give -36, text getters give "Not Supported API", and
        // SB_GetRevision gives -36 as text.
        assertEquals(-36, reader.SD_SetBTName("SLED"));
        assertEquals("Not Supported API", reader.SD_GetBTName());
        assertEquals("Not Supported API", reader.SD_GetBTVersion());
        // firmware before 20160608 / 20161104
        assertEquals("Not Supported API", reader.SD_GetBootLoaderVersion());
        assertEquals(-36, reader.SD_ResetConfiguration());
        assertEquals("-36", reader.SB_GetRevision());
    }

    @Test
    public void aReaderWithoutItsSerialAnswersInsteadOfCrashing() {
        // The reader was never opened. The region check gives false, and a host battery of 4 gives
        // -12 instead of an exception.
        assertFalse(reader.RF_checkRegionISO("US"));
        rig.hostBattery(4);
        assertEquals(-12, reader.BC_PauseBarcode());
    }

    @Test
    public void aRefusedRegionLeavesThePowerCapAlone() {
        assertTrue(reader.SD_Open());
        wake();
        assertEquals(0, reader.SD_Connect());
        // an N module may not take a band 7 region, whose cap is 26
        assertEquals(-1, reader.RF_SetRegion(17));
        assertEquals(0, (int) serial.sled.oem.get(Protocol.OEM_POWER_LIMIT));
    }

    @Test
    public void aLocatingStartThatFailsPutsTheSettingsBack() {
        assertTrue(reader.SD_Open());
        wake();
        assertEquals(0, reader.SD_Connect());
        assertEquals(0, reader.RF_SetRadioPowerState(24));
        // a mask that is not hex: the selection can't be written
        assertEquals(-1, reader.RF_PerformInventoryForLocating("ZZZZ"));
        assertEquals(24, reader.RF_GetRadioPowerState());
    }
}
