/*
 * Describes one input field of a payment product, read from one element of the product's
 * "FieldsDesc" array. It covers labels, default value, input type, mask and pattern, and flags for
 * required, visible, numeric, multiline, receipt contact and preparable fields. Every getter reads
 * its key on each call and passes a fallback, so a missing key never throws.
 * PaymentProductItem.isPreparable counts the fields whose IsPrepareId flag is set.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProductItemField extends AbstractEntity {

    public enum Type {
        TEXT(1),
        IMAGE(2);

        private int type;

        Type(int type) {
            this.type = type;
        }

        public int intValue() {
            return type;
        }

        /**
         * Maps the stored numeric ID, not the ordinal, so 1 is TEXT and 2 is IMAGE; any other
         * number gives null.
         */
        public static Type fromInt(int type) {
            switch (type) {
                case 1:
                    return TEXT;
                case 2:
                    return IMAGE;
                default:
                    return null;
            }
        }
    }
    
    private static class Consts {

        private static final String Title = "Title";
        private static final String TitleReceipt = "TitleReceipt";
        private static final String Code = "Code";
        private static final String DefaultValue = "DefaultValue";
        private static final String State = "State";
        private static final String FieldTypeID = "FieldTypeID";
        private static final String Required = "Required";
        private static final String UserVisible = "UserVisible";
        private static final String IsPrepareId = "IsPrepareId";
        private static final String IsNumeric = "IsNumeric";
        private static final String PrintInReceipt = "PrintInReceipt";
        private static final String TextMask = "TextMask";
        private static final String TextRegExp = "TextRegExp";
        private static final String TextMultiline = "TextMultiline";
        private static final String ReceiptEmail = "ReceiptEmail";
        private static final String ReceiptPhone = "ReceiptPhone";

    }
    
    public PaymentProductItemField(JSONObject json) {
		super(json);
	}
    
    public PaymentProductItem.State getState() {
        try {
            // Reuses the product's State enum and treats the stored integer as its ordinal, so 0
            // is DISABLED and 1 is ENABLED.
            return PaymentProductItem.State.values()[getJSON().getInt(PaymentProductItemField.Consts.State)];
        } catch (JSONException e) {
            return PaymentProductItem.State.DISABLED;
        }
    }
    
    public String getTitle(){
    	return getString(Consts.Title, "");
    }

    public String getTitleReceipt(){
        return getString(Consts.TitleReceipt, "");
    }
    
    public String getCode(){
    	return getString(Consts.Code, "");
    }
    
    public Type getType(){
    	try {
    		// A missing or non-integer FieldTypeID falls back to TEXT, while a present but unknown
    		// number still yields null from fromInt.
    		return Type.fromInt(getJSON().getInt(Consts.FieldTypeID));
    	}catch (JSONException e) {
            return Type.TEXT;
        }
    }
    
    public boolean isRequired(){
    	return getBoolean(Consts.Required, false);
    }
    
    public String getDefaultValue(){
    	return getString(Consts.DefaultValue, "");
    }
    
    public String getTextMask(){
    	return getString(Consts.TextMask, "");
    }
    
    public String getTextRegExp(){
    	return getString(Consts.TextRegExp, "");
    }
    
    public boolean isTextMultiline(){
    	return getBoolean(Consts.TextMultiline, false);
    }
    
    public boolean isReceiptEmail(){
    	return getBoolean(Consts.ReceiptEmail, false);
    }
    
    public boolean isReceiptPhone(){
    	return getBoolean(Consts.ReceiptPhone, false);
    }
    
    /**
     * Reads the IsPrepareId key; PaymentProductItem counts the fields for which this is true to
     * decide whether the product is preparable.
     */
    public boolean isPreparable() {
    	return getBoolean(Consts.IsPrepareId, false);
    }
    
    public boolean isUserVisible(){
    	return getBoolean(Consts.UserVisible, false);
    }
    
    public boolean isNumeric(){
    	return getBoolean(Consts.IsNumeric, false);
    }
    
    public boolean printInReceipt(){
    	// The only flag here that defaults to true, so a field with no PrintInReceipt key is
    	// printed on the receipt.
    	return getBoolean(Consts.PrintInReceipt, true);
    }

}
