/*
 * Checks how RFID enum types map ints: for SESSION, SL_FLAG and SPECTRAL_MASK_INDICATOR a static
 * getter returns the constant at that position and null outside the set, getValue returns the int,
 * and equals with an int argument is true only for that value.
 */
package com.zebra.rfid.api3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RfidEnumsTest {

    @Test
    public void valuesAreLookedUpByOrdinalAndCompareWithAnInt() {
        SESSION session = SESSION.GetSession(2);
        assertSame(SESSION.SESSION_S2, session);
        assertTrue(session.equals(2));
        assertEquals(2, session.getValue());
        assertEquals("SESSION_S2", session.toString());

        assertSame(SL_FLAG.SL_FLAG_DEASSERTED, SL_FLAG.GetSLFlag(1));
        assertTrue(SL_FLAG.SL_ALL.equals(2));
        assertSame(SPECTRAL_MASK_INDICATOR.SMI_DI, SPECTRAL_MASK_INDICATOR.GetSpectralMaskIndicatorValue(3));
        assertEquals(1, SPECTRAL_MASK_INDICATOR.SMI_SI.getValue());

        assertTrue(START_TRIGGER_TYPE.START_TRIGGER_TYPE_HANDHELD.equals(3));
        assertEquals(1, START_TRIGGER_TYPE.START_TRIGGER_TYPE_PERIODIC.getValue());
        // toString gives START_TRIGGER_TYPE_GPI, not the field name triggerTypeGpi.
        assertEquals("START_TRIGGER_TYPE_GPI", START_TRIGGER_TYPE.triggerTypeGpi.toString());
    }

    @Test
    public void ordinalsOutsideEachSetGiveNullAndOtherIntsAreNotEqual() {
        // Both 4 and -1 give null rather than an exception, so both ends of the range are guarded.
        assertNull(SESSION.GetSession(4));
        assertNull(SESSION.GetSession(-1));
        assertNull(SL_FLAG.GetSLFlag(3));
        assertNull(SPECTRAL_MASK_INDICATOR.GetSpectralMaskIndicatorValue(4));

        assertFalse(SESSION.SESSION_S0.equals(1));
        assertFalse(SL_FLAG.SL_FLAG_ASSERTED.equals(2));
        assertFalse(SPECTRAL_MASK_INDICATOR.SMI_UNKNOWN.equals(3));
        assertFalse(START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE.equals(2));
    }
}
