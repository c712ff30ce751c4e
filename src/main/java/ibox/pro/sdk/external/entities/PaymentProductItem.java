/*
 * Describes a payment product from its JSON object: state, titles, code, which payment kinds it
 * applies to, recurrent mode and its list of field descriptors. getFields parses the "FieldsDesc"
 * array into PaymentProductItemField objects once and caches them. isPreparable relies on that
 * list and caches its own count of fields flagged as preparable, so both caches reflect the JSON
 * as it was on first use.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProductItem extends AbstractEntity {

    public enum State {
        DISABLED, ENABLED
    }

    public enum RecurrentMode {
        UNDEFINED, // returned when the value is missing or invalid
        SIMPLE,
        MANAGED
    }

    public enum PaymentType {

        PAYMENT(1),
        RECURRENT(2),

        BOTH(65535),
        NONE(0);

        private int value;

        PaymentType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Looks up the exact stored number; an unlisted value such as 3 maps to BOTH, the same
         * result getApply gives when the key is missing.
         */
        public static PaymentType fromValue(int value) {
            for (int i = 0; i < values().length; i++) {
                if (values()[i].value == value) {
                    return values()[i];
                }
            }
            return BOTH;
        }
    }

    private static class Consts {
        private static final String Apply = "Apply";
        private static final String Title = "Title";
        private static final String TitleReceipt = "TitleReceipt";
        private static final String Code = "Code";
        private static final String Fields = "FieldsDesc";
        private static final String RecurrentMode = "RecurrentMode";

        private static final String PreparableEditable = "PreparableEditable";
        private static final String PrepareOptional = "PrepareOptional";

        private static final String State = "State";
    }

    /**
     * Filled lazily by getFields; stays null while "FieldsDesc" is missing or unparsable, so the
     * next call parses again.
     */
    private ArrayList<PaymentProductItemField> mFields;
    /**
     * Null means not yet counted; after the first isPreparable call it holds the count and is
     * never recomputed.
     */
    private Integer preparableFieldsCount = null;


    public PaymentProductItem(String json) throws JSONException {
        super(new JSONObject(json));
    }

    public PaymentProductItem(JSONObject json) {
        super(json);
    }

    public State getState() {
        try {
            // The integer is taken as an ordinal of State, so 0 means DISABLED and 1 means
            // ENABLED.
            return State.values()[getJSON().getInt(Consts.State)];
        } catch (JSONException e) {
            return State.DISABLED;
        }
    }

    public String getTitle() {
        return getString(Consts.Title, "");
    }

    public String getTitleReceipt() {
        return getString(Consts.TitleReceipt, "");
    }

    public String getCode() {
        return getString(Consts.Code, "");
    }

    public PaymentType getApply() {
        try {
            return PaymentType.fromValue(getJSON().getInt(Consts.Apply));
        } catch (JSONException e) {
            return PaymentType.BOTH;
        }
    }
    
    public ArrayList<PaymentProductItemField> getFields(){
    	if(mFields == null){
    		try {
    			JSONArray fields = getJSON().getJSONArray(Consts.Fields);
    			
    			// Callers get this same list instance, not a copy, so changes they make show up on
    			// later calls.
    			mFields = new ArrayList<PaymentProductItemField>(fields.length());
		        for(int i = 0; i < fields.length(); i++) {
		        	mFields.add(new PaymentProductItemField(fields.getJSONObject(i)));
		        }
    		}catch (JSONException e) {
    			mFields = null;
    		}
    	}
    	return mFields;
    }

    public boolean isPreparableEditable() {
        try {
            return getJSON().getBoolean(Consts.PreparableEditable);    
        }catch (JSONException e) {
		    return  false;
		}
    }

    public boolean prepareOptional() {
        try {
            return getJSON().getBoolean(Consts.PrepareOptional);
        }catch (JSONException e) {
            return  false;
        }
    }

    public boolean isPreparable() {
        if(preparableFieldsCount == null) {
            preparableFieldsCount = 0;

            ArrayList<PaymentProductItemField> fieldsDescs = getFields();

            if(fieldsDescs != null && fieldsDescs.size() > 0) {
                for(PaymentProductItemField fieldDesc: fieldsDescs) {
                    if(fieldDesc.isPreparable()) {
                        preparableFieldsCount++;
                    }
                }
            }
        }

        // With no fields, or no descriptor whose isPreparable is true, the count stays 0 and the
        // result is false.
        return preparableFieldsCount > 0;
    }

    public RecurrentMode getRecurrentMode() {
        try {
            // The stored integer is an ordinal: 0 is UNDEFINED, 1 is SIMPLE and 2 is MANAGED; a
            // missing key or a number outside that range falls back to UNDEFINED.
            return RecurrentMode.values()[getJSON().getInt(Consts.RecurrentMode)];
        } catch (Exception e) {
            return RecurrentMode.UNDEFINED;
        }
    }
}
