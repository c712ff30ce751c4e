package co.kr.veldazo.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.sled.StandInSled;

/** Inventory with tags on the Handler, tag access and TAM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SledRig.SledDevice.class)
public class BTReaderTagTest {
    /**
     * Tag reports give these EPCs with "3000" in front, as the expected sets below show.
     */
    private static final String EPC1 = "300833B2DDD9014000000001";
    private static final String EPC2 = "300833B2DDD9014000000002";
    private static final String PASSWORD = "00000000";

    private SledRig rig;
    private StandInSled sled;
    private BTReader reader;
    /**
     * Kept so tests can read its memory directly and check that a kill removes it from the field.
     */
    private StandInSled.Tag tag1;

    @Before
    public void setUp() {
        rig = new SledRig();
        sled = rig.connect();
        reader = rig.reader;
        // The second value is what a read of bank 2 from word 0 returns, so it appears in RF_READ
        // and custom inventory results.
        tag1 = new StandInSled.Tag(EPC1, "E2801105200074E1", "0000000000000000");
        sled.field.add(tag1);
        sled.field.add(new StandInSled.Tag(EPC2, "E2801105200074E2", "0000000000000000"));
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** The texts of the tag reports until both tags were seen. */
    private Set<String> tagsSeen(int code) {
        // A set, so repeated reports of the same tag do not count toward the two. Each await fails
        // after the rig's 10 s limit if the second tag never appears.
        Set<String> seen = new HashSet<>();
        while (seen.size() < 2) {
            seen.add((String) rig.await(Protocol.MSG_RF, code).obj);
        }
        return seen;
    }

    private void stop() {
        assertEquals(0, reader.RF_StopInventory());
        rig.await(Protocol.MSG_RF, Protocol.RF_STOPPED);
        // Clearing matters because reports queued before the stop would otherwise satisfy the next
        // await.
        rig.messages.clear();
    }

    @Test
    public void inventoryReportsTagsUntilStopped() {
        assertEquals(0, reader.RF_PerformInventory(false, false, false));
        assertEquals(new HashSet<>(Arrays.asList("3000" + EPC1, "3000" + EPC2)), tagsSeen(Protocol.RF_TAG));
        // busy while it runs
        assertEquals(-4, reader.RF_GetRegion());
        stop();
        assertEquals(0, reader.RF_GetRegion());

        // RSSI tracking must be on before the phase and frequency inventory for RSSI to appear in
        // its report text.
        assertEquals(0, reader.RF_SetRssiTrackingState(1));
        assertEquals(0, reader.RF_PerformInventoryWithPhaseFreq(true, false, true));
        String text = (String) rig.await(Protocol.MSG_RF, Protocol.RF_TAG).obj;
        assertTrue(text, text.matches("30083.*;RSSI:-55\\.0;PH:\\d+;CH:\\d+"));
        stop();
    }

    @Test
    public void inventoryGates() {
        sled.values.put(1, 7);
        assertEquals(-12, reader.RF_PerformInventory(false, false, false));
        sled.values.put(1, 80);
        sled.values.put(7, 1);
        assertEquals(-6, reader.RF_PerformInventory(false, false, false));
        // A three-character mask gets -3, while the four-character non-hex mask in the last test
        // gets -1. A first argument of 4 gets -3 here as it does for RF_READ.
        assertEquals(-3, reader.RF_PerformInventoryForLocating("ABC"));
        assertEquals(-3, reader.RF_PerformInventoryCustom(4, 0, 1, PASSWORD, false));
    }

    @Test
    public void locatingSavesTheSettingsAndStopRestoresThem() {
        // These settings are changed by locating and must come back after stop.
        assertEquals(0, reader.RF_SetRadioPowerState(24));
        assertEquals(0, reader.RF_SetDwelltime(120));
        assertEquals(0, reader.RF_PerformInventoryForLocating(EPC2));
        Message report = rig.await(Protocol.MSG_RF, Protocol.RF_TAG);
        // only the selected tag, with its RSSI and a proximity of 50 for -55 dBm
        assertEquals(EPC2 + ";RSSI:-55.0", report.obj);
        assertEquals(50, report.arg2);
        assertEquals(300, (int) sled.registers.get(31));
        assertEquals(50, (int) sled.registers.get(19));
        stop();
        assertEquals(24, reader.RF_GetRadioPowerState());
        assertEquals(120, reader.RF_GetDwelltime());
        assertEquals(1, reader.RF_GetSelectionFlag());

        // The locating variant of the plain inventory also carries the proximity 50 in arg2.
        assertEquals(0, reader.RF_PerformInventoryWithLocating(false, false, false));
        assertEquals(50, rig.await(Protocol.MSG_RF, Protocol.RF_TAG).arg2);
        stop();
    }

    @Test
    public void customInventoryReadsMemoryOfEachTag() {
        assertEquals(0, reader.RF_PerformInventoryCustom(2, 0, 4, PASSWORD, false));
        // Each report adds ";" and the four words read from bank 2 at word 0, which is the 16 hex
        // characters given as each tag's second value.
        assertEquals(new HashSet<>(Arrays.asList("3000" + EPC1 + ";E2801105200074E1", "3000" + EPC2 + ";E2801105200074E2")),
                tagsSeen(Protocol.RF_CUSTOM));
        stop();
    }

    /** The result of an access command; the reader is free again after it. */
    private Message access(int code) {
        Message result = rig.await(Protocol.MSG_RF, code);
        // Polls until the battery query answers 80 again rather than an error code, so the next
        // command is not refused while the access is still running.
        SledRig.waitFor(() -> reader.SD_GetBatteryStatus() == 80);
        return result;
    }

    @Test
    public void readWriteAndPasswords() {
        // Accepted calls return 0. The tag's own result arrives later in arg2 of the report.
        assertEquals(0, reader.RF_READ(2, 0, 4, PASSWORD, false));
        Message read = access(Protocol.RF_READ);
        assertEquals(0, read.arg2);
        assertEquals("E2801105200074E1", read.obj);

        assertEquals(0, reader.RF_WRITE(3, 1, "1234ABCD", PASSWORD, false));
        assertEquals(0, access(Protocol.RF_WRITE).arg2);
        // The write put 1234 and ABCD at words 1 and 2 of bank 3. The block write then sets word 0
        // to 5555, and the erase of two words from word 1 leaves 5555 0000 0000 0000.
        assertEquals("00001234ABCD0000", tag1.read(3, 0, 4));
        assertEquals(0, reader.RF_BlockWrite(3, 0, "5555", PASSWORD));
        assertEquals(0, access(Protocol.RF_BLOCK_WRITE).arg2);
        assertEquals(0, reader.RF_BlockErase(3, 1, 2, PASSWORD));
        assertEquals(0, access(Protocol.RF_BLOCK_ERASE).arg2);
        assertEquals("5555000000000000", tag1.read(3, 0, 4));
        assertEquals(0, reader.RF_WriteTagID(2, "AAAA", PASSWORD, false));
        // The tag-ID write reports with arg1 20 and lands in bank 1 at word 2.
        assertEquals(0, access(20).arg2);
        assertEquals("AAAA", tag1.read(1, 2, 1));
        // past the end of the bank
        assertEquals(0, reader.RF_READ(2, 3, 2, PASSWORD, false));
        assertEquals(-3, access(Protocol.RF_READ).arg2);

        // Access and kill password writes report with arg1 15 and 16. Once the access password
        // changes, the old all-zero password gets -4.
        assertEquals(0, reader.RF_WriteAccessPassword("11223344", PASSWORD, false));
        assertEquals(0, access(15).arg2);
        assertEquals(0, reader.RF_READ(2, 0, 1, PASSWORD, false));
        assertEquals(-4, access(Protocol.RF_READ).arg2);
        assertEquals(0, reader.RF_LOCK("0020", "0020", "11223344", false));
        assertEquals(0, access(Protocol.RF_LOCK).arg2);
        assertEquals(0, reader.RF_BlockPermalock(0, 1, 1, "11223344"));
        assertEquals(0, access(Protocol.RF_BLOCK_PERMALOCK).arg2);

        assertEquals(0, reader.RF_WriteKillPassword("CAFEBABE", "11223344", false));
        assertEquals(0, access(16).arg2);
        // A kill password that differs in its last digit gets -4 and the tag stays. The right one
        // removes the tag from the field.
        assertEquals(0, reader.RF_KILL("CAFEBABF", "11223344", false));
        assertEquals(-4, access(Protocol.RF_KILL).arg2);
        assertEquals(0, reader.RF_KILL("CAFEBABE", "11223344", false));
        assertEquals(0, access(Protocol.RF_KILL).arg2);
        assertFalse(sled.field.contains(tag1));
    }

    @Test
    public void accessArgumentsAreChecked() {
        // Each call returns -3 at once with no report: first argument 4, a seven-character
        // password, two-character data, a four-character kill password, a five-character lock
        // mask, or a null password.
        assertEquals(-3, reader.RF_READ(4, 0, 1, PASSWORD, false));
        assertEquals(-3, reader.RF_READ(2, 0, 1, "0000000", false));
        assertEquals(-3, reader.RF_WRITE(3, 0, "12", PASSWORD, false));
        assertEquals(-3, reader.RF_KILL("1234", PASSWORD, false));
        assertEquals(-3, reader.RF_LOCK("00200", "0020", PASSWORD, false));
        assertEquals(-3, reader.RF_BlockErase(0, 0, 1, null));
    }

    @Test
    public void anAccessWithNoTagTimesOutAndIsAborted() {
        sled.field.clear();
        assertEquals(0, reader.RF_SetAccessTimeout(100));
        assertEquals(0, reader.RF_READ(2, 0, 1, PASSWORD, false));
        // -4 shows the reader stays busy while the read waits for a tag.
        assertEquals(-4, reader.RF_GetRegion());
        // the access watch runs on the system clock: move it on until the watch fires
        SledRig.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return rig.messages.stream().anyMatch(m -> m.what == Protocol.MSG_RF && m.arg1 == Protocol.RF_READ);
        });
        // The timed-out read reports -32. The reader then sends an abort, found in the frame
        // before the last at byte 5, where the command code sits.
        assertEquals(-32, rig.await(Protocol.MSG_RF, Protocol.RF_READ).arg2);
        SledRig.waitFor(() -> reader.RF_GetRegion() == 0);
        byte[] last = sled.receivedCopy().get(sled.receivedCopy().size() - 2);
        assertEquals(Protocol.RF_CMD_ABORT, last[5]);
    }

    @Test
    public void tamKeyAndAuthentication() throws Exception {
        // 32 hex characters, so 16 key bytes. Slot 3, a 31-character key, and TAM2 with 0,0,0 or
        // 1,2,0 are all rejected with -3.
        String key = "000102030405060708090A0B0C0D0E0F";
        assertEquals(-3, reader.RF_NXP_DNA_KeyInsertion(3, key));
        assertEquals(-3, reader.RF_NXP_DNA_KeyInsertion(1, key.substring(1)));
        assertEquals(-3, reader.RF_NXP_DNA_Authenticate_TAM2(0, 0, 0));
        assertEquals(-3, reader.RF_NXP_DNA_Authenticate_TAM2(1, 2, 0));
        // Verification fails with -1 until a key is inserted, and TAM1 fails until the key is
        // activated.
        assertEquals(-1, reader.RF_NXP_DNA_KeyVerification(1));
        assertEquals(0, reader.RF_NXP_DNA_KeyInsertion(1, key));
        assertEquals(0, reader.RF_NXP_DNA_KeyVerification(1));
        // not active yet
        assertEquals(-1, reader.RF_NXP_DNA_Authenticate_TAM1());
        assertEquals(0, reader.RF_NXP_DNA_KeyActivation(1));
        assertEquals(0, reader.RF_NXP_DNA_Authenticate_TAM1());

        List<byte[]> frames = sled.receivedCopy();
        byte[] command = frames.get(frames.size() - 1);
        // The expected answer encrypts the 10 challenge bytes at offset 7 of the last command,
        // padded with zeros to a 16-byte block, under the key. The answer is compared as 32 hex
        // characters.
        byte[] challenge = new byte[16];
        System.arraycopy(command, 7, challenge, 0, 10);
        byte[] expected = StandInSled.aes(Protocol.fromHex(key), challenge);
        assertEquals(Protocol.toHex(expected, 0, 16), rig.await(Protocol.MSG_RF, Protocol.RF_TAM).obj);
        assertEquals(0, reader.RF_NXP_DNA_Authenticate_TAM2(1, 0, 1));
        assertEquals(32, ((String) rig.await(Protocol.MSG_RF, Protocol.RF_TAM).obj).length());
    }

    @Test
    public void aLocatingStartThatFailsPutsTheSettingsBack() {
        assertEquals(0, reader.RF_SetRadioPowerState(24));
        // a mask that is not hex: the selection can't be written
        assertEquals(-1, reader.RF_PerformInventoryForLocating("ZZZZ"));
        assertEquals(24, reader.RF_GetRadioPowerState());
    }
}
