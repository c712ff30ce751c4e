/*
 * Tests BTReader's sled-side calls: firmware upload to the sled and to the RF module, sled
 * settings, the sled's barcode module through the SB calls, and the terminal's scanner through the
 * BC calls. setUp builds only the rig, and each test calls connect itself, so the scanner test can
 * register its content provider before the link opens. firmwareResult skips the progress reports
 * of an upload and returns its final result. image writes a temporary file ending in a chosen
 * tail, and sum gives the byte total the sled must report for it.
 */
package co.kr.veldazo.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.scanner.TerminalScanner;
import device.sled.StandInSled;

/** Firmware, sled settings, the sled's barcode module and the terminal's scanner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SledRig.SledDevice.class)
public class BTReaderSledTest {
    private SledRig rig;
    private StandInSled sled;
    private BTReader reader;

    @Before
    public void setUp() {
        rig = new SledRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Sets both fields from the rig; a test that does not call this has no sled or reader.
     */
    private void connect() {
        sled = rig.connect();
        reader = rig.reader;
    }

    /** The firmware report with the final result (100 done, -1 failed), after the progress ones. */
    private int firmwareResult(int what, int code) {
        while (true) {
            Message m = rig.await(what, code);
            // arg2 carries the progress, so 100 ends the loop as done and any negative value ends
            // it as failed; every other report is skipped.
            if (m.arg2 == 100 || m.arg2 < 0) {
                return m.arg2;
            }
        }
    }

    private File image(String tail) throws Exception {
        File file = File.createTempFile("image", ".bin");
        // The file is removed when the JVM exits, so the images do not pile up between runs.
        file.deleteOnExit();
        byte[] data = new byte[300];
        // Fills 300 bytes with i × 7 cut to a byte, then overwrites the last bytes with the tail;
        // a 15-character tail fills bytes 285 to 299.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        byte[] end = tail.getBytes();
        System.arraycopy(end, 0, data, data.length - end.length, end.length);
        Files.write(file.toPath(), data);
        return file;
    }

    private static int sum(File file) throws Exception {
        int sum = 0;
        for (byte b : Files.readAllBytes(file.toPath())) {
            // Masking makes each byte count from 0 to 255; without it, (byte) 224 would add -32
            // instead of 224.
            sum += b & 0xFF;
        }
        return sum;
    }

    @Test
    public void firmwareIsSentToTheSledAndTheModule() throws Exception {
        connect();
        File sledImage = image("RFR900N00000001");
        assertEquals(0, reader.SD_UpdateSLEDFirmware(sledImage.getPath()));
        assertEquals(100, firmwareResult(Protocol.MSG_SD, Protocol.SD_FIRMWARE));
        // The sled keeps the byte sum of the image it received, and it must match the file's.
        assertEquals(sum(sledImage), sled.sledImageSum);
        // The smart update and the bootloader update take the same image and also end at 100.
        assertEquals(0, reader.SD_SmartUpdateSLEDFirmware(sledImage.getPath()));
        assertEquals(100, firmwareResult(Protocol.MSG_SD, Protocol.SD_FIRMWARE));
        assertEquals(0, reader.SD_UpdateSLEDBootloader(sledImage.getPath()));
        assertEquals(100, firmwareResult(Protocol.MSG_SD, Protocol.SD_FIRMWARE));

        File moduleImage = image("module");
        // The module image goes through the RF call and is reported as RF_FIRMWARE; the sled keeps
        // a separate sum for it.
        assertEquals(0, reader.RF_UpdateRFIDFirmware(moduleImage.getPath()));
        assertEquals(100, firmwareResult(Protocol.MSG_RF, Protocol.RF_FIRMWARE));
        assertEquals(sum(moduleImage), sled.moduleImageSum);

        // a sled image must end with a module serial; a missing file is refused too
        assertEquals(-3, reader.SD_UpdateSLEDFirmware(moduleImage.getPath()));
        assertEquals(-3, reader.SD_UpdateSLEDFirmware("/no/such/file"));
        // A null path is refused like a missing file.
        assertEquals(-3, reader.RF_UpdateRFIDFirmware(null));
        // only while charging
        sled.values.put(20, 0);
        assertEquals(-14, reader.SD_UpdateSLEDFirmware(sledImage.getPath()));
        assertEquals(-14, reader.RF_UpdateRFIDFirmware(moduleImage.getPath()));
    }

    @Test
    public void sledSettingsAreWrittenAndReadBack() {
        connect();
        assertEquals(0, reader.SD_SetBuzzerLevel(2));
        assertEquals(2, reader.SD_GetBuzzerLevel());
        assertEquals(0, reader.SD_SetAutoSleepTimeout(6));
        assertEquals(6, reader.SD_GetAutoSleepTimeout());
        assertEquals(0, reader.SD_SetBuzzerEnable(0));
        assertEquals(0, reader.SD_GetBuzzerState());
        assertEquals(0, reader.SD_SetModeKeyEnable(0));
        assertEquals(0, reader.SD_GetModeKeyEnableState());
        assertEquals(0, reader.SD_SetTriggerKeyEnable(0));
        assertEquals(0, reader.SD_GetTriggerKeyEnableState());
        assertEquals(0, reader.SD_SetBatteryNotiInterval(10));
        assertEquals(10, reader.SD_GetBatteryNotiInterval());
        assertEquals(0, reader.SD_SetTriggerMode(1));
        assertEquals(1, reader.SD_GetTriggerMode());
        assertEquals(0, reader.SD_SetBTName("NEWNAME"));
        assertEquals("NEWNAME", reader.SD_GetBTName());
        assertEquals("BT-4.2.1", reader.SD_GetBTVersion());
        assertEquals("BOOT-20180101 V1.0", reader.SD_GetBootLoaderVersion());
        assertEquals(1, reader.SD_GetChargeState());
        // The reset brings the buzzer level back to 1 and the trigger mode to 0.
        assertEquals(0, reader.SD_ResetConfiguration());
        assertEquals(1, reader.SD_GetBuzzerLevel());
        assertEquals(0, reader.SD_GetTriggerMode());

        // Values just past the accepted ranges give -3; the ten-letter name gives -19 instead,
        // where seven letters were accepted.
        assertEquals(-3, reader.SD_SetBuzzerLevel(3));
        assertEquals(-3, reader.SD_SetAutoSleepTimeout(7));
        assertEquals(-3, reader.SD_SetBatteryNotiInterval(0));
        assertEquals(-3, reader.SD_SetTriggerMode(2));
        assertEquals(-19, reader.SD_SetBTName("TENLETTERS"));
    }

    @Test
    public void sledBarcodeModule() {
        connect();
        assertEquals("BCM-3.1", reader.SB_GetRevision());
        // Parameter 136 takes 30 but not 100, and reading the unknown parameter 999 gives -3.
        assertEquals(0, reader.SB_SetParamValue(136, 30));
        assertEquals(30, reader.SB_GetParamValue(136));
        assertEquals(0, reader.SB_SetParamValue(573, 4));
        assertEquals(4, reader.SB_GetParamValue(573));
        assertEquals(-3, reader.SB_GetParamValue(999));
        assertEquals(-3, reader.SB_SetParamValue(136, 100));
        assertEquals(0, reader.SB_EnableBarcodeSound(false));
        assertEquals(0, reader.SB_GetBarcodeSoundState());
        assertEquals(0, reader.SB_SetBarcodeTriggerMode(3));
        assertEquals(3, reader.SB_GetBarcodeTriggerMode());
        assertEquals(0, reader.SB_SetBarcodePresetValue(1, "AB-"));
        assertEquals("AB-", reader.SB_GetBarcodePresetValue(1));
        // A sixteen-character value, index 4 and the é are each refused with -3.
        assertEquals(-3, reader.SB_SetBarcodePresetValue(1, "SIXTEEN CHARS XX"));
        assertEquals(-3, reader.SB_SetBarcodePresetValue(4, "A"));
        assertEquals(-3, reader.SB_SetBarcodePresetValue(0, "\u00e9"));
        assertEquals(0, reader.SB_EnableBarcodeScanner(true));
        assertEquals(0, reader.SB_EnableAim(true));
        // Ten bytes of illumination data are accepted, but 252 are refused.
        assertEquals(0, reader.SB_EnableIllumination(true, new byte[10]));
        assertEquals(-3, reader.SB_EnableIllumination(true, new byte[252]));
        assertEquals(0, reader.SB_ResetBarcodeConfiguration());

        // scanning needs barcode trigger mode while the mode key is on
        assertEquals(-6, reader.SB_StartScan(true));
        assertEquals(0, reader.SD_SetTriggerMode(1));
        // The scan returns the barcode set on the sled, delivered as SD_BARCODE with the text in
        // obj.
        sled.barcode = "4006381333931";
        assertEquals(0, reader.SB_StartScan(true));
        assertEquals("4006381333931", rig.await(Protocol.MSG_SD, Protocol.SD_BARCODE).obj);
        assertEquals(0, reader.SB_StartScan(false));
        sled.barcode = "9780201379624";
        assertEquals(0, reader.SB_StartScan(true));
        assertEquals("9780201379624", rig.await(Protocol.MSG_SD, Protocol.SD_BARCODE).obj);
        assertEquals(0, reader.SB_StartScan(false));
    }

    @Test
    public void unsupportedAnswersAndOldSleds() {
        connect();
        // no barcode module: the sled answers 255
        sled.values.put(25, 0);
        // Each SB call then gives -36, and the revision comes back as the text -36.
        assertEquals(-36, reader.SB_ResetBarcodeConfiguration());
        assertEquals(-36, reader.SB_EnableBarcodeSound(true));
        assertEquals(-36, reader.SB_GetBarcodeTriggerMode());
        assertEquals(-36, reader.SB_SetBarcodePresetValue(0, "A"));
        assertEquals("-36", reader.SB_GetRevision());
        assertEquals(-36, reader.SB_EnableBarcodeScanner(true));
        // a sled from before 20160725 is not asked at all
        sled.values.put(25, 1);
        // The sled now reports an old version, although the barcode module is back.
        sled.texts.put(0, "SLEDFW-20150101 V0.9");
        // getReader again drops the version the reader kept
        assertEquals(reader, BTReader.getReader(rig.app, rig.handler));
        // Frames are counted so the test can show that only one more reaches the sled across both
        // calls: the version the reader fetches again, and nothing for the barcode calls
        // themselves.
        int before = sled.receivedCopy().size();
        assertEquals(-36, reader.SB_EnableAim(true));
        assertEquals(-36, reader.SB_GetParamValue(136));
        assertEquals(before + 1, sled.receivedCopy().size());
    }

    @Test
    public void terminalScannerThroughTheBarcodeCalls() {
        // The scanner provider is registered under BarcodeController's authority before connect,
        // so the BC calls find it; its triggerPressed and enabled fields show what the reader told
        // it.
        TerminalScanner scanner = Robolectric.setupContentProvider(TerminalScanner.class, BarcodeController.AUTHORITY);
        connect();
        // State 0 means a scanner is present; without one the state is 1, as the last test shows.
        assertEquals(0, reader.BC_GetBarcodeState());
        // The trigger needs sled trigger mode 1 and gives -6 before it; a second release in a row
        // gives -35.
        assertEquals(-6, reader.BC_SetTriggerState(true));
        assertEquals(0, reader.SD_SetTriggerMode(1));
        assertEquals(0, reader.BC_SetTriggerState(true));
        assertTrue(scanner.triggerPressed);
        assertEquals(0, reader.BC_SetTriggerState(false));
        assertEquals(-35, reader.BC_SetTriggerState(false));

        assertEquals(0, reader.BC_SetBarcodeTriggerMode(2));
        assertEquals(2, reader.BC_GetBarcodeTriggerMode());
        assertEquals(0, reader.BC_SetBarcodeMultiScan(1));
        assertEquals(1, reader.BC_GetBarcodeMultiScanState());
        assertEquals(0, reader.BC_SetBarcodeMultiScanNumber(5));
        assertEquals(5, reader.BC_GetBarcodeMultiScanNumber());
        assertEquals(0, reader.BC_SetBarcodeMultiScanType(1));
        assertEquals(1, reader.BC_GetBarcodeMultiScanType());
        // A multi-scan number of 11 and a trigger mode of 4 are out of range.
        assertEquals(-3, reader.BC_SetBarcodeMultiScanNumber(11));
        assertEquals(-3, reader.BC_SetBarcodeTriggerMode(4));

        // Pausing turns the scanner off; resume hands its result, 0 here, to the callback and
        // turns the scanner back on.
        assertEquals(0, reader.BC_PauseBarcode());
        assertFalse(scanner.enabled);
        List<Integer> results = new ArrayList<>();
        reader.BC_ResumeBarcode(results::add);
        assertEquals(1, results.size());
        assertEquals(0, (int) results.get(0));
        assertTrue(scanner.enabled);

        // the sled's trigger with target 1 drives the terminal's scanner
        sled.notifyHost(0, 1);
        // The notification is handled asynchronously, so the test polls until the scanner shows
        // the change.
        SledRig.waitFor(() -> scanner.triggerPressed);
        sled.notifyHost(1, 1);
        SledRig.waitFor(() -> !scanner.triggerPressed);

        // a low host battery turns the scanner off
        rig.hostBattery(4);
        // With the host battery at 4, the trigger call gives -12 and the scanner is already off; a
        // resume reports -12 through the callback as well.
        assertEquals(-12, reader.BC_SetTriggerState(true));
        assertFalse(scanner.enabled);
        reader.BC_ResumeBarcode(results::add);
        assertEquals(-12, (int) results.get(1));
    }

    @Test
    public void barcodeCallsWithoutATerminalScanner() {
        connect();
        // With no provider the state is 1, the settings calls give -36, pause gives -34 and resume
        // -33, and the callback form also reports -33.
        assertEquals(1, reader.BC_GetBarcodeState());
        assertEquals(-36, reader.BC_SetBarcodeTriggerMode(1));
        assertEquals(-36, reader.BC_GetBarcodeTriggerMode());
        assertEquals(-36, reader.BC_GetBarcodeMultiScanState());
        assertEquals(-34, reader.BC_PauseBarcode());
        assertEquals(-33, reader.BC_ResumeBarcode());
        List<Integer> results = new ArrayList<>();
        reader.BC_ResumeBarcode(results::add);
        assertEquals(-33, (int) results.get(0));
        // the key format switch exists on the listed terminals only
        assertEquals(-36, reader.BC_SetBarcodeKeyFormat(1));
        // Key format 4 is out of range, so it gives -3 instead of -36, and reading the format
        // gives 0.
        assertEquals(-3, reader.BC_SetBarcodeKeyFormat(4));
        assertEquals(0, reader.BC_GetBarcodeKeyFormat());
    }
}
