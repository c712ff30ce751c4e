/*
 * Checks the barcode data formatting rule, the code type, action and pick-list enums, and the
 * DotCode settings, including their round trip through an Android Parcel. throughParcel writes an
 * object, rewinds the parcel, reads it back with the type's CREATOR, and recycles the parcel even
 * when reading throws. The rule tests show how its API counts: NewAction returns the new action
 * count, starting at 1, while the update, query and remove calls take indexes from 0. The list
 * holds at most 20 actions. Out-of-range calls answer with false, null, None or "".
 */
package com.eltalia.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.eltalia.barcode.decoder.Enable_State;
import com.eltalia.barcode.decoder.InverseType;
import com.eltalia.barcode.decoder.MirrorImage;
import com.eltalia.barcode.decoder.PickListMode;
import com.eltalia.barcode.decoder.SymbologyType;
import com.eltalia.barcode.decoderparams.DotCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataFormattingTest {

    private static <T> T throughParcel(Parcelable p, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            p.writeToParcel(parcel, 0);
            // Without rewinding, createFromParcel would start reading at the end of the written
            // data.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void ruleIsBuiltEditedAndSentThroughAParcel() {
        DataFormattingRule rule = new DataFormattingRule("strip");
        rule.SetCriteria(DataFormattingCodeType.QR_Code, 12, "AB", 3);
        // The two adds return counts 1 and 2, and UpdateAction(1) replaces the second action.
        assertEquals(1, rule.NewAction(DataFormattingAction.Replace_Char, "a", "b"));
        assertEquals(2, rule.NewAction(DataFormattingAction.Send_Data_Next, "4", null));
        assertTrue(rule.UpdateAction(1, DataFormattingAction.Send_Data_Up_To, "#", null));

        DataFormattingRule copy = throughParcel(rule, DataFormattingRule.CREATOR);

        assertEquals("strip", copy.GetRuleName());
        assertSame(DataFormattingCodeType.QR_Code, copy.GetCriterionCodeType());
        assertEquals(12, copy.GetCriterionCodeLength());
        assertEquals("AB", copy.GetCriterionSpecific());
        assertEquals(3, copy.GetCriterionPosition());
        assertEquals(2, copy.QueryActionNumber());
        // The action text is the action name followed by the values it uses. Send_Data_Up_To uses
        // one value, so its null second value is left out.
        assertEquals("Replace_Char a b", copy.QueryCombineAction(0));
        assertEquals("Send_Data_Up_To #", copy.QueryCombineAction(1));
        assertSame(DataFormattingAction.Send_Data_Up_To, copy.QueryAction(1));
        assertEquals("b", copy.QueryValue(0, 1));
    }

    @Test
    public void actionTextTakesAsManyValuesAsTheActionUses() {
        DataFormattingRule rule = new DataFormattingRule();
        // The values given to each action do not change what it uses: none for Move_Cursor_To_End,
        // one for Send, two for Replace_Data, and "" for None.
        rule.NewAction(DataFormattingAction.Move_Cursor_To_End, "x", "y");
        rule.NewAction(DataFormattingAction.Send, "z", "y");
        rule.NewAction(DataFormattingAction.Replace_Data, "old", "new");
        rule.NewAction(DataFormattingAction.None, "x", "y");

        assertEquals("Move_Cursor_To_End", rule.QueryCombineAction(0));
        assertEquals("Send z", rule.QueryCombineAction(1));
        assertEquals("Replace_Data old new", rule.QueryCombineAction(2));
        assertEquals("", rule.QueryCombineAction(3));
    }

    @Test
    public void actionListHoldsTwentyAndRejectsIndexesOutsideIt() {
        DataFormattingRule rule = new DataFormattingRule();
        for (int i = 1; i <= 20; i++) {
            assertEquals(i, rule.NewAction(DataFormattingAction.Send_Data_Next, "1", null));
        }
        // A 21st add returns -1 and leaves the count at 20.
        assertEquals(-1, rule.NewAction(DataFormattingAction.Send, "1", null));
        assertEquals(20, rule.QueryActionNumber());

        assertFalse(rule.UpdateAction(20, DataFormattingAction.Send, "1", null));
        assertFalse(rule.UpdateAction(-1, DataFormattingAction.Send, "1", null));
        assertNull(rule.QueryCombineAction(20));
        assertSame(DataFormattingAction.None, rule.QueryAction(-1));
        // Value indexes other than 0 and 1 give "", as does an action index past the end.
        assertEquals("", rule.QueryValue(0, 2));
        assertEquals("", rule.QueryValue(20, 0));
        assertFalse(rule.RemoveAction(20));
    }

    @Test
    public void removeShiftsLaterActionsDownAndClearEmptiesTheRule() {
        DataFormattingRule rule = new DataFormattingRule("r");
        rule.SetCriteria(DataFormattingCodeType.Code_128, 8, "9", 1);
        rule.NewAction(DataFormattingAction.Remove_Char, "1", null);
        rule.NewAction(DataFormattingAction.Remove_Data, "2", null);
        rule.NewAction(DataFormattingAction.Send_KeyEvent, "3", null);

        // Removing index 1 moves Send_KeyEvent from index 2 down to 1, so index 2 now gives null.
        assertTrue(rule.RemoveAction(1));
        assertEquals(2, rule.QueryActionNumber());
        assertEquals("Send_KeyEvent 3", rule.QueryCombineAction(1));
        assertNull(rule.QueryCombineAction(2));

        // Clear also resets the name to "" and the code type to None. The next add counts from 1
        // again.
        rule.Clear();
        assertEquals(0, rule.QueryActionNumber());
        assertEquals("", rule.GetRuleName());
        assertSame(DataFormattingCodeType.None, rule.GetCriterionCodeType());
        assertEquals(1, rule.NewAction(DataFormattingAction.Send, "a", null));
    }

    @Test
    public void codesEnumsAndTextConvertBothWays() {
        for (DataFormattingCodeType t : DataFormattingCodeType.values()) {
            assertSame(t, DataFormattingCodeType.valueOf(t.getValue()));
            // Text matching ignores case, since lower-case and upper-case names map back to the
            // same constant.
            assertSame(t, DataFormattingCodeType.stringOf(t.toString().toLowerCase()));
        }
        for (DataFormattingAction a : DataFormattingAction.values()) {
            assertSame(a, DataFormattingAction.valueOf(a.value()));
            assertSame(a, DataFormattingAction.stringOf(a.toString().toUpperCase()));
        }
        // toString can differ from the constant's name, so stringOf has to match this display
        // text.
        assertEquals("USPS 4CB", DataFormattingCodeType.USPS_4CB_One_Code_Intelligent_Mail.toString());
        assertSame(DataFormattingCodeType.DotCode, DataFormattingCodeType.valueOf(0x3A));
        assertSame(PickListMode.Hardware, PickListMode.valueOf(2));
        assertSame(PickListMode.Software, PickListMode.valueOf(PickListMode.Software.getValue()));
    }

    @Test
    public void unknownCodesAndTextGiveTheFallbackConstant() {
        // Unknown codes, unknown text and null give None. PickListMode uses NotSupport, including
        // for code 1.
        assertSame(DataFormattingCodeType.None, DataFormattingCodeType.valueOf(0x01));
        assertSame(DataFormattingCodeType.None, DataFormattingCodeType.stringOf("None"));
        assertSame(DataFormattingCodeType.None, DataFormattingCodeType.stringOf(null));
        assertSame(DataFormattingAction.None, DataFormattingAction.valueOf(0x06));
        assertSame(DataFormattingAction.None, DataFormattingAction.stringOf("Send Key"));
        assertSame(DataFormattingAction.Send, DataFormattingAction.stringOf("send"));
        assertSame(PickListMode.NotSupport, PickListMode.valueOf(1));
        assertSame(PickListMode.NotSupport, PickListMode.valueOf(99));
    }

    @Test
    public void dotCodeDefaultsIneffectiveCompareAndParcel() {
        DotCode defaults = new DotCode();
        assertSame(SymbologyType.DotCode, defaults.GetSymbologyType());
        assertSame(Enable_State.FALSE, defaults.enable);
        assertSame(MirrorImage.Never, defaults.mirrorImage);
        assertSame(InverseType.RegularOnly, defaults.inverseType);

        DotCode settings = new DotCode();
        // Two fresh DotCodes compare equal, and changing one field breaks that.
        assertTrue(settings.Compare(defaults));
        settings.prioritize = Enable_State.NotSupport;
        assertFalse(settings.Compare(defaults));
        // SetIneffective sets every field shown here to NotSupport, so the settings still differ
        // from the defaults.
        settings.SetIneffective();
        assertSame(Enable_State.NotSupport, settings.prioritize);
        assertSame(MirrorImage.NotSupport, settings.mirrorImage);
        assertFalse(settings.Compare(defaults));

        // Both the ineffective settings and the defaults survive the parcel unchanged, including a
        // single changed field.
        assertTrue(settings.Compare(throughParcel(settings, DotCode.CREATOR)));
        assertTrue(defaults.Compare(throughParcel(defaults, DotCode.CREATOR)));
        DotCode enabled = new DotCode();
        enabled.enable = Enable_State.TRUE;
        assertSame(Enable_State.TRUE, throughParcel(enabled, DotCode.CREATOR).enable);
    }
}
