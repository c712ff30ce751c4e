/*
 * Checks BTReader's region, channel, RF-setting and selection calls against a sled linked in
 * setUp, reading results back through the reader or straight from the sled's oem and register
 * maps. A region or channel write returns 0 first, and awaitTableWritten then waits for MSG_RF
 * code 22 with arg2 0 before any table word is checked. In the oem map each channel takes three
 * words from index 188, so channel c sits at 188 + 3c, 189 + 3c and 190 + 3c. HoppingTable, built
 * for a region, gives the slot that each expected frequency word is computed from.
 */
package co.kr.veldazo.sled;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.sled.StandInSled;

/** Region and channels, RF settings, selection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SledRig.SledDevice.class)
public class BTReaderRfTest {
    private SledRig rig;
    /**
     * Each test links a new sled and uses the reader that the rig opened.
     */
    private StandInSled sled;
    private BTReader reader;

    @Before
    public void setUp() {
        rig = new SledRig();
        sled = rig.connect();
        reader = rig.reader;
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Requires arg2 0 in the code 22 report; every region or channel write below calls this before
     * reading the sled's table.
     */
    private void awaitTableWritten() {
        assertEquals(0, rig.await(Protocol.MSG_RF, 22).arg2);
    }

    @Test
    public void regionWriteFillsTheChannelTable() {
        // Region 2 holds 50 channels, as the lengths below confirm; the write is reported as code
        // 21 and then code 22.
        assertEquals(0, reader.RF_SetRegion(2));
        rig.await(Protocol.MSG_RF, 21);
        awaitTableWritten();
        assertEquals(2, reader.RF_GetRegion());
        assertEquals(50, reader.RF_GetEnableChannels().length);
        assertEquals(50, reader.RF_GetDefaultChannels().length);
        // FCC: channel 3 is enabled (3) with its frequency word: step 3611 + 2 x slot, 250 kHz steps
        int slot = new HoppingTable(2, null).getChannelSlot(3);
        // 188 + 9 is the first of channel 3's three words and holds 3. The next word is 3611 + 2 ×
        // slot with 250 shifted into the top half; slot 0, for example, gives 3611 + 16384000 =
        // 16387611.
        assertEquals(3, (int) sled.oem.get(188 + 9));
        assertEquals((3611 + 2 * slot) | 250 << 16, (int) sled.oem.get(189 + 9));
        // The third word depends on the region: the EU write in the next test leaves 336003840
        // there.
        assertEquals(336003328, (int) sled.oem.get(190 + 9));

        // With channels 1 and 3 enabled, the word at 188 holds 1 and the word at 192 (189 + 3)
        // holds 3613 with 250 in the top half.
        assertEquals(0, reader.RF_SetEnableChannels(2, new String[] {"1", "3"}));
        awaitTableWritten();
        assertArrayEquals(new String[] {"1", "3"}, reader.RF_GetEnableChannels());
        assertEquals(1, (int) sled.oem.get(188));
        assertEquals(3611 + 2 | 250 << 16, (int) sled.oem.get(189 + 3));
        // Channels run from 0 to 49 here, so channel 50 gives -3.
        assertEquals(-3, reader.RF_SetEnableChannels(2, new String[] {"50"}));

        // KR gives false here, yet setting it by ISO code succeeds and reads back as region 0; the
        // unknown code XX fails both calls.
        assertTrue(reader.RF_checkRegionISO("US"));
        assertFalse(reader.RF_checkRegionISO("KR"));
        assertFalse(reader.RF_checkRegionISO("XX"));
        assertEquals(0, reader.RF_SetRegionISO("KR"));
        awaitTableWritten();
        assertEquals(0, reader.RF_GetRegion());
        assertEquals(-3, reader.RF_SetRegionISO("XX"));
    }

    @Test
    public void japanUsesItsFixedChannelsAndEtsiItsConfiguration() {
        // Text 9 is the serial the reader checks regions against; a J serial lists only JAPAN_1,
        // region 13.
        sled.texts.put(9, "RFR900J1000001");
        assertEquals("RFRegion:JAPAN_1=13;", reader.RF_GetAvailableRegionAtThisDevice());
        assertEquals(0, reader.RF_SetRegion(13));
        awaitTableWritten();
        HoppingTable table = new HoppingTable(13, null);
        for (int c = 0; c < table.getChannelCount(); c++) {
            int slot = table.getChannelSlot(c);
            // Slots 0 to 2 have fixed low words; from slot 3 on, the low word is 9204 + 2 × (slot
            // − 3) with 100 in the top half, so slot 5 gives 9208 | 100 << 16.
            int low = slot == 0 ? 9168 : slot == 1 ? 0x23dc : slot == 2 ? 0x23e8 : 9204 + 2 * (slot - 3);
            assertEquals(low | 100 << 16, (int) sled.oem.get(189 + 3 * c));
        }
        // A W serial allows EU; the EU write leaves 336003840 in the third word at 190.
        sled.texts.put(9, "RFR900W000001");
        assertEquals(0, reader.RF_SetRegionISO("EU"));
        awaitTableWritten();
        assertEquals(336003840, (int) sled.oem.get(190));
    }

    @Test
    public void regionChecksAndPowerCaps() {
        // -3 marks a region number that does not exist, and -1 a region this module may not take.
        assertEquals(-3, reader.RF_SetRegion(36));
        // an N module may not take a W (ETSI) region
        assertEquals(-1, reader.RF_SetRegion(1));
        assertEquals(-1, reader.RF_SetRegionISO("EU"));
        assertEquals(-1, reader.RF_SetEnableChannels("EU", new String[] {"0"}));
        assertTrue(reader.RF_GetAvailableRegionAtThisDevice().startsWith("RFRegion:KOREA=0;FCC=2;"));
        // An unrecognised serial lists only UNKNOWN=-1; the N serial is put back for the rest of
        // the test.
        sled.texts.put(9, "XYZ");
        assertEquals("RFRegion:UNKNOWN=-1;", reader.RF_GetAvailableRegionAtThisDevice());
        sled.texts.put(9, "RFR900N000000001");

        // ISRAEL caps the power at 5: the module then holds no more than 5
        assertEquals(0, reader.RF_SetRegion(12));
        awaitTableWritten();
        // The sled keeps the cap as ten times the setting, so 5 is held as 50, just as the power
        // register holds 240 for 24.
        assertEquals(50, (int) sled.oem.get(Protocol.OEM_POWER_LIMIT));
        // The call still returns 0 for 24, but the reader then reads back only 5.
        assertEquals(0, reader.RF_SetRadioPowerState(24));
        assertEquals(5, reader.RF_GetRadioPowerState());
        // FCC lifts the cap (sent as 0)
        assertEquals(0, reader.RF_SetEnableChannels("US", new String[] {"0", "1"}));
        awaitTableWritten();
        assertEquals(0, (int) sled.oem.get(Protocol.OEM_POWER_LIMIT));
        assertArrayEquals(new String[] {"0", "1"}, reader.RF_GetEnableChannels());
    }

    @Test
    public void rfSettingsAreWrittenAndReadBack() {
        assertEquals(0, reader.RF_SetRadioPowerState(24));
        assertEquals(24, reader.RF_GetRadioPowerState());
        // The register holds ten times the setting: 24 becomes 240.
        assertEquals(240, (int) sled.registers.get(31));
        assertEquals(0, reader.RF_SetSingulationControl(4, 0, 0));
        assertEquals(4, reader.RF_GetSingulationControl());
        assertEquals(0, reader.RF_GetMinSingulationControl());
        assertEquals(15, reader.RF_GetMaxSingulationControl());
        assertEquals(0, reader.RF_SetDwelltime(100));
        assertEquals(100, reader.RF_GetDwelltime());
        assertEquals(0, reader.RF_SetRFMode(2));
        assertEquals(2, reader.RF_GetRFMode());
        assertEquals(0, reader.RF_SetToggle(0));
        assertEquals(0, reader.RF_GetToggle());
        assertEquals(0, reader.RF_SetDutyCycle(200));
        assertEquals(200, reader.RF_GetDutyCycle());
        assertEquals(0, reader.RF_SetAccessTimeout(300));
        assertEquals(300, reader.RF_GetAccessTimeout());
        assertEquals(0, reader.RF_SetSession(2));
        assertEquals(2, reader.RF_GetSession());
        assertEquals(0, reader.RF_SetInventorySessionTarget(1));
        assertEquals(1, reader.RF_GetInventorySessionTarget());
        assertEquals(0, reader.RF_SetSelectionFlag(3));
        assertEquals(3, reader.RF_GetSelectionFlag());
        assertEquals(0, reader.RF_SetRssiTrackingState(1));
        assertEquals(1, reader.RF_GetRssiTrackingState());
        // Both version strings are the values the sled answers with.
        assertEquals("258", reader.RF_GetRFIDVersion());
        assertEquals("1.0.0", reader.RF_GetLibVersion());
        assertEquals(0, reader.RF_ModuleReboot());

        // The factory reset brings power back to 30 and the duty cycle to 0, undoing the writes
        // above.
        assertEquals(0, reader.RF_ResetConfigToFactoryDefaults());
        assertEquals(30, reader.RF_GetRadioPowerState());
        assertEquals(0, reader.RF_GetDutyCycle());
    }

    @Test
    public void rfSettingRangesAreChecked() {
        // Every value here lies outside the range its setter accepts, for example power 4, dwell
        // time 49, duty cycle 1001 and access timeout 99, so each gives -3.
        assertEquals(-3, reader.RF_SetRadioPowerState(4));
        assertEquals(-3, reader.RF_SetSingulationControl(4, 5, 0));
        assertEquals(-3, reader.RF_SetDwelltime(49));
        assertEquals(-3, reader.RF_SetRFMode(4));
        assertEquals(-3, reader.RF_SetToggle(2));
        assertEquals(-3, reader.RF_SetDutyCycle(1001));
        assertEquals(-3, reader.RF_SetAccessTimeout(99));
        assertEquals(-3, reader.RF_SetSession(4));
        assertEquals(-3, reader.RF_SetInventorySessionTarget(2));
        assertEquals(-3, reader.RF_SetSelectionFlag(0));
        assertEquals(-3, reader.RF_SetRssiTrackingState(2));
    }

    @Test
    public void criteriaRules() throws Exception {
        SelectionCriterias criterias = new SelectionCriterias();
        // Memory type 0 gives -2, action 8 gives -3, an odd-length mask -4, a start byte of -1 or
        // 63 gives -5, and 9 bits for a two-digit mask gives -6.
        assertEquals(-2, criterias.makeCriteria(0, "AB", 0, 8, 0));
        assertEquals(-3, criterias.makeCriteria(1, "AB", 0, 8, 8));
        assertEquals(-4, criterias.makeCriteria(1, "ABC", 0, 8, 0));
        assertEquals(-5, criterias.makeCriteria(1, "AB", -1, 8, 0));
        assertEquals(-5, criterias.makeCriteria(1, "AB", 63, 8, 0));
        // addCriteria refuses a start byte of -1 in the same way.
        assertEquals(-5, criterias.addCriteria(1, "AB", -1, 8, 0));
        assertEquals(-6, criterias.makeCriteria(1, "AB", 0, 9, 0));
        assertEquals(0, criterias.makeCriteria(1, "AB", 2, 8, 0));
        // Start byte 2 is kept as given, while the start position reads 24.
        assertEquals(24, criterias.getCriteria().get(0).getStartPos());
        assertEquals(2, criterias.getCriteria().get(0).getSelectStartPosByte());
        // The clone has its own list, so the criteria added next reach only the original.
        SelectionCriterias copy = (SelectionCriterias) criterias.clone();
        assertNotSame(criterias.getCriteria(), copy.getCriteria());
        // Seven more criteria bring the original to eight, so a ninth gives -1, while the copy
        // still holds only one.
        for (int i = 1; i < 8; i++) {
            assertEquals(0, criterias.makeCriteria(2, "E2", 0, 8, 0));
        }
        assertEquals(-1, criterias.makeCriteria(2, "E2", 0, 8, 0));
        assertEquals(1, copy.getCriteria().size());
    }

    @Test
    public void selectionIsWrittenReadAndRemoved() {
        SelectionCriterias criterias = new SelectionCriterias();
        criterias.makeCriteria(1, "3008", 4, 16, 0);
        criterias.makeCriteria(2, "E280", 0, 12, 4);
        // Both criteria come back from the sled in order, with mask, start byte, bit length,
        // memory type and action unchanged.
        assertEquals(0, reader.RF_SetSelection(criterias));
        SelectionCriterias back = reader.RF_GetSelection();
        assertEquals(2, back.getCriteria().size());
        SelectionCriterias.Criteria first = back.getCriteria().get(0);
        assertEquals("3008", first.getSelectMask());
        assertEquals(4, first.getSelectStartPosByte());
        assertEquals(16, first.getSelectMaskLengthBit());
        SelectionCriterias.Criteria second = back.getCriteria().get(1);
        assertEquals(2, second.getSelectMemType());
        assertEquals(4, second.getSelectAction());
        assertEquals(12, second.getSelectMaskLengthBit());

        // After removal the sled returns no criteria; an empty set or null is refused with -3.
        assertEquals(0, reader.RF_RemoveSelection());
        assertEquals(0, reader.RF_GetSelection().getCriteria().size());
        assertEquals(-3, reader.RF_SetSelection(new SelectionCriterias()));
        assertEquals(-3, reader.RF_SetSelection(null));
    }

    @Test
    public void aRefusedRegionLeavesThePowerCapAlone() {
        // an N module may not take a band 7 region, whose cap is 26
        assertEquals(-1, reader.RF_SetRegion(17));
        // The cap word still holds 0, so the refused region left nothing behind.
        assertEquals(0, (int) sled.oem.get(Protocol.OEM_POWER_LIMIT));
    }
}
