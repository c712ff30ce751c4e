/*
 * Holds one code and value pair read from JSON, with both defaulting to an empty string, and flags
 * the pair whose code is "amount".
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class PreparedField extends AbstractEntity {

    private final static class Consts {

        private static final String Code = "Code";
        private static final String Value = "Value";

    }

    public PreparedField(JSONObject json) {
        super(json);
    }

    public String getCode() {
        return getString(PreparedField.Consts.Code, "");
    }

    public String getValue() {
        return getString(PreparedField.Consts.Value, "");
    }

    public boolean isPaymentAmount() {
        // The comparison ignores case, so "Amount" also matches.
        return getCode().equalsIgnoreCase("amount");
    }
}
