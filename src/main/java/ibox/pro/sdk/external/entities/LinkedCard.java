/*
 * Reads a linked card from its JSON object through getters that never throw. Each getter looks up
 * its key on every call and returns a fallback (0, "", false, null or DISABLED) when the key is
 * missing or malformed. PAN ending, masked PAN and BIN come from the nested "Card" object when it
 * parses, and from top-level keys otherwise. The alias falls back to a masked form built from the
 * PAN ending.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedCard extends AbstractEntity {

    /**
     * Rebuilt by every getCard call, so it only ever holds the result of the latest parse.
     */
    private TransactionItem.Card mCard;

    public enum Status {
        CREATED(1),                 // Initial state
        VERIFYING(2),               // Card is under verification
        VERIFIED(3),                // Card has been verified
        FAILED_TO_VERIFY(10);       // Failed to verify

        int value;

        Status(int value) {
            this.value = value;
        }

        /**
         * Matches on the numeric code, not the ordinal, so 10 gives FAILED_TO_VERIFY and an
         * unlisted code such as 4 gives null.
         */
        public static Status FromInt(int iStatus) {
            for (Status status : Status.values()) {
                if (status.value == iStatus) {
                    return status;
                }
            }
            return null;
        }
    }

    public enum State {
        DISABLED,
        ENABLED
    }

    static class Consts {
        static final String ID = "ID";

        static final String PANMasked = "PANMasked";
        private static final String PANEnding = "PANEnding";

        private static final String Alias = "Alias";
        private static final String Status = "Status";
        private static final String Balance = "Balance";
        private static final String BIN = "BIN";
        private static final String State = "State";
        private static final String Deleted = "Deleted";
    }

    public LinkedCard(JSONObject json) {
        super(json);
    }

    /**
     * Any failure, including a missing "Card" key, yields null, which the PAN and BIN getters take
     * as the cue to read top-level keys instead.
     */
    private TransactionItem.Card getCard() {
        try {
            mCard = new TransactionItem.Card(getJSON().getJSONObject("Card"));
        } catch (Exception e) {
            mCard = null;
        }
        return mCard;
    }

    public int getID() {
        int id = 0;

        try {
            id = getJSON().getInt(LinkedCard.Consts.ID);
        } catch (JSONException e) {
        }

        return id;
    }

    public State getState() {
        try {
            // The stored integer is used as an ordinal: 0 is DISABLED and 1 is ENABLED; any other
            // number throws out of range and lands in the catch.
            return State.values()[getJSON().getInt(Consts.State)];
        } catch (Exception e) {
            return State.DISABLED;
        }
    }

    public boolean isDeleted() {
        boolean deleted = false;

        try {
            deleted = getJSON().getBoolean(Consts.Deleted);
        } catch (JSONException e) {
        }

        return deleted;
    }

    public String getAlias() {
        String alias = "";

        try {
            // Only the blank check trims; a non-blank alias is returned as stored, spaces
            // included. With no usable alias and a PAN ending of 1234 the result is "**** 1234".
            alias = getJSON().has(Consts.Alias) && !getJSON().isNull(Consts.Alias) && getJSON().getString(Consts.Alias).trim().length() != 0 ?
                    getJSON().getString(Consts.Alias) : "**** " + getPANEnding();
        } catch (JSONException e) {
        }

        return alias;
    }

    public String getPANEnding() {
        if (getCard() == null) {
            try {
                return getJSON().has(Consts.PANEnding) && !getJSON().isNull(Consts.PANEnding) ? getJSON().getString(Consts.PANEnding) : "";
            } catch (JSONException e) {
                return "";
            }
        } else {
            return getCard().getPanEnding();
        }
    }

    public String getPanMasked() {
        if (getCard() == null) {
            String panMasked = "";

            try {
                panMasked = getJSON().has(Consts.PANMasked) && !getJSON().isNull(Consts.PANMasked) ? getJSON().getString(Consts.PANMasked) : "";
            } catch (Exception e) {
            }

            return panMasked;
        } else {
            return getCard().getPanMasked();
        }
    }

    public double getBalance() {
        double balance = 0;

        try {
            balance = getJSON().getDouble(Consts.Balance);
        } catch (Exception e) {
        }

        return balance;
    }

    public String getBin() {
        if (getCard() == null) {
            String bin = "";

            try {
                bin = getJSON().has(Consts.BIN) && !getJSON().isNull(Consts.BIN) ? getJSON().getString(Consts.BIN) : "";
            } catch (Exception e) {
            }

            return bin;
        } else {
            return getCard().getBin();
        }
    }

    /**
     * Null both when the key is missing and when the code matches no Status, so callers can't tell
     * the two apart.
     */
    public Status getStatus() {
        try {
            return Status.FromInt(getJSON().getInt(Consts.Status));
        } catch (Exception e) {
        }
        return null;
    }
}
