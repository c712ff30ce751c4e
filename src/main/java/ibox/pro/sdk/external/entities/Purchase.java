/*
 * Represents one purchase line stored as JSON in one of two shapes: named keys (Title, Price,
 * Quantity, TitleAmount, TaxCode) or numeric tag keys. getTags builds a single map keyed by tag
 * number from either shape, and each getter reads that map first before falling back to the named
 * key. getTags and getTaxCodes call each other: getTags needs the tax codes to turn TaxCode into a
 * VAT number, and getTaxCodes checks the tag map to pick its source. Both results are cached once
 * built.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase extends AbstractEntity {

    private static class Consts{

        private static final String Title = "Title";
        private static final String Price = "Price";
        private static final String Quantity = "Quantity";
        private static final String TitleAmount = "TitleAmount";
        private static final String TaxCode = "TaxCode";

    }

    private static class Tags {

        private static final int Title = 1030;
        private static final int Price = 1079;
        private static final int Quantity = 1023;
        private static final int TitleAmount = 1043;
        private static final int VAT = 1199;
    }

    public static class TaxCode {

        public static final String VAT_18 = "VAT1800";
        public static final String VAT_20 = "VAT2000";
        public static final String VAT_10  = "VAT1000";
        public static final String VAT_0  = "VAT0000";
        public static final String VAT_NA = "VATNA";
        public static final String VAT_120 = "VAT2000_12000"; // 20/120
        public static final String VAT_110 = "VAT1000_11000"; // 10/110

    }

    @SuppressWarnings("UnusedDeclaration")
	private static final long serialVersionUID = 3770918817467324675L;

    private HashMap<Integer, String> mTags;
    private ArrayList<String> mTaxCodes;

    /**
     *
     * @param title
     * @param price
     * @param quantity
     * @param amount
     * @return null if purchase impossible to build
     */
    public  static Purchase Build(String title, double price, double quantity, Double amount, List<String> taxCodes){
    	// Stays null if any JSONObject.put throws, as org.json does for a NaN or infinite price,
    	// quantity or amount.
    	Purchase purchase = null;
    	
    	try {
	    	JSONObject jsonObject = new JSONObject();
	    	
			jsonObject.put(Consts.Title, title);
	    	jsonObject.put(Consts.Price, price);
	    	jsonObject.put(Consts.Quantity, quantity);
	    	
	    	// Leaving TitleAmount out, rather than storing null, makes getTitleAmount return null
	    	// later.
	    	if(amount != null){
	    		jsonObject.put(Consts.TitleAmount, amount);
	    	}
	    	
            jsonObject.put(Consts.TaxCode, new JSONArray(taxCodes));

	    	purchase = new Purchase(jsonObject);
		} catch (JSONException e) {
		}
    	
    	return purchase;
    }
    
    /**
     * 
     * @param tags
     * @return null if purchase impossible to build
     * @throws IllegalArgumentException - if any of tag list members are of invalid class
     */
    public static Purchase Build(Map<Integer, Object> tags) throws IllegalArgumentException{
    	try {
	    	if(tags != null){
	    		JSONObject jsonObject = new JSONObject();
	    		
	    		Iterator<Map.Entry<Integer, Object>> it = tags.entrySet().iterator();
	            
	    		while (it.hasNext()) {
		        	Map.Entry<Integer, Object> pair = it.next();
		            
		            // Each numeric key becomes its decimal string, for example 1030 becomes
		            // "1030", which getTags later parses back into an integer key.
		            String tag = pair.getKey().toString();
		            Object value = pair.getValue();
		            
		            // Only String, Integer and Double values are accepted; any other type,
		            // including a null value, throws IllegalArgumentException and no purchase is
		            // returned.
		            if(value instanceof String){
		            	jsonObject.put(tag, value);
		            }else if(value instanceof Integer){
		            	jsonObject.put(tag, (int)value);
		            }else if(value instanceof Double){
		            	jsonObject.put(tag, (double)value);
		            }else
		            	throw new IllegalArgumentException("invalid tag class");
		        }
	    		return new Purchase(jsonObject);
	    	}
    	} catch (JSONException e) {
    	}
    	return null;
    }

    public Purchase(JSONObject json) {
        super(json);
    }

    public String getTitle() {
        // getTags folds a named Title into the same tag slot, so the named-key branch is reached
        // only when neither form is present or the map could not be built.
        if (getTags() != null && getTags().containsKey(Tags.Title)) {
            try {
                return getTags().get(Tags.Title);
            } catch (Exception e) {
            }
            return "";
        } else
            return getString(Consts.Title, "");
    }

    public double getPrice() {

        if (getTags() != null && getTags().containsKey(Tags.Price)) {
            try {
                // Tag values are strings and must be parsed: "12.50" gives 12.5, while an
                // unparsable value gives 0 rather than falling back to the named key.
                return Double.parseDouble(getTags().get(Tags.Price));
            } catch (Exception e) {
            }
            return 0;
        } else
            return getDouble(Consts.Price, 0);
    }

    public double getQuantity() {
        if (getTags() != null && getTags().containsKey(Tags.Quantity)) {
            try {
                return Double.parseDouble(getTags().get(Tags.Quantity));
            } catch (Exception e) {
            }
            return 0;
        } else
            return getDouble(Consts.Quantity, 0);
    }

    public Double getTitleAmount() {
        Double amount = null;
        try {
            // Null, not 0, when neither the tag nor the named key holds a number, so callers can
            // tell an absent amount from zero.
            if (getTags() != null && getTags().containsKey(Tags.TitleAmount))
                return amount = Double.parseDouble(getTags().get(Tags.TitleAmount));
            else {
                if (getJSON().has(Consts.TitleAmount) && !getJSON().isNull(Consts.TitleAmount)) {
                    amount = getJSON().getDouble(Consts.TitleAmount);
                }
            }
        } catch (Exception e) {
        }

        return amount;
    }

    public List<String> getTaxCodes() {
        if (mTaxCodes == null) {
            // The extra check for the numeric VAT key in the JSON itself takes this branch only
            // for numeric-tag JSON. A VAT entry that getTags derived from the named TaxCode array
            // fails this check and goes to the array branch.
            if(getTags() != null  && getTags().containsKey(Tags.VAT) && getJSON().has(String.valueOf(Tags.VAT))) {
                // 1199 tag is present, building from here

                mTaxCodes = new ArrayList<>(1);

                int taxCode = 0;
                try {
                    double vat = Double.parseDouble(getTags().get(Tags.VAT));
                    // Only whole numbers are accepted: "2" or "2.0" give code 2, while "2.5" or
                    // text leaves 0, which matches no case and leaves the list empty.
                    if (vat == Math.rint(vat)) {
                        taxCode = (int) vat;
                    }
                } catch (NumberFormatException e) {
                }

                switch (taxCode) {
                    case 1:
                        // Code 1 maps to VAT_20 or VAT_18 depending on the current calendar year
                        // from Calendar.getInstance.
                        if(Calendar.getInstance().get(Calendar.YEAR) >= 2019) {
                            mTaxCodes.add(TaxCode.VAT_20);
                        } else {
                            mTaxCodes.add(TaxCode.VAT_18);
                        }
                        break;
                    case 2:
                        mTaxCodes.add(TaxCode.VAT_10);
                        break;
                    case 3:
                        mTaxCodes.add(TaxCode.VAT_120);
                        break;
                    case 4:
                        mTaxCodes.add(TaxCode.VAT_110);
                        break;
                    case 5:
                        mTaxCodes.add(TaxCode.VAT_0);
                        break;
                    case 6:
                        mTaxCodes.add(TaxCode.VAT_NA);
                        break;
                }

            } else {
                // Tags or tag 1199 are not present, building from TaxCode

                try {
                    // A missing or malformed TaxCode array leaves mTaxCodes null, so the next call
                    // tries again instead of caching the failure.
                    JSONArray taxes = getJSON().getJSONArray(Consts.TaxCode);

                    mTaxCodes = new ArrayList<>(taxes.length());

                    for (int i = 0; i < taxes.length(); i++) {
                        mTaxCodes.add(taxes.getString(i));
                    }

                } catch (JSONException e) {
                    mTaxCodes = null;
                }
            }
        }
        return mTaxCodes;
    }

    public HashMap<Integer, String> getTags() {
        if (mTags == null) {
            try {
                // The map is assigned before the loop, so the getTaxCodes call made while reading
                // TaxCode sees this partial map instead of re-entering getTags. That map never
                // holds a numeric VAT tag at that point, so getTaxCodes reads the TaxCode array.
                mTags = new HashMap<>();

                Iterator<String> iterator = getJSON().keys();

                while (iterator.hasNext()) {
                    String nextKey = iterator.next();

                    // Null values are skipped entirely, so a key holding JSON null neither adds a
                    // tag nor blocks a named key from filling that slot.
                    if (!getJSON().isNull(nextKey)) {
                        Integer key = 0;

                        try {
                            // Named keys are matched ignoring case and fill a tag slot only if it
                            // is still empty, while a numeric key is always put. When both the
                            // numeric title tag and Title are present, the numeric value therefore
                            // wins in either iteration order.
                            key = Integer.parseInt(nextKey);
                        } catch (NumberFormatException e) {
                            // Not a number, but may be a non-extra tag
                            if (nextKey.equalsIgnoreCase(Consts.Title) && !mTags.containsKey(Tags.Title)) {
                                key = Tags.Title;
                            } else if (nextKey.equalsIgnoreCase(Consts.Price) && !mTags.containsKey(Tags.Price)) {
                                key = Tags.Price;
                            } else if (nextKey.equalsIgnoreCase(Consts.Quantity) && !mTags.containsKey(Tags.Quantity)) {
                                key = Tags.Quantity;
                            } else if (nextKey.equalsIgnoreCase(Consts.TitleAmount) && !mTags.containsKey(Tags.TitleAmount)) {
                                key = Tags.TitleAmount;
                            }
                            else if (nextKey.equalsIgnoreCase(Consts.TaxCode) && !mTags.containsKey(Tags.VAT)) {
                                key = Tags.VAT;

                                int vatCode = 0;

                                List<String> taxes = getTaxCodes();

                                if(taxes != null && taxes.size() > 0) {
                                    // Only the first tax code is translated, because the loop
                                    // breaks after one pass. VAT_20 and VAT_18 both become 1, and
                                    // an unknown code leaves 0, so no VAT tag is added.
                                    for (String taxCode : taxes) {
                                        if(taxCode.equals(TaxCode.VAT_18) || taxCode.equals(TaxCode.VAT_20)) {
                                            vatCode = 1;
                                        } else if(taxCode.equals(TaxCode.VAT_10)) {
                                            vatCode = 2;
                                        } else if(taxCode.equals(TaxCode.VAT_120)) {
                                            vatCode = 3;
                                        } else if(taxCode.equals(TaxCode.VAT_110)) {
                                            vatCode = 4;
                                        } else if(taxCode.equals(TaxCode.VAT_0)) {
                                            vatCode = 5;
                                        } else if(taxCode.equals(TaxCode.VAT_NA)) {
                                            vatCode = 6;
                                        }
                                        break;
                                    }
                                }
                                if(vatCode > 0) {
                                    mTags.put(key, String.valueOf(vatCode));
                                }
                                // Skips the generic put below so the VAT tag holds only the
                                // derived numeric code.
                                continue;
                            }
                        }
                        // Zero or negative numeric keys and unrecognised names leave key at 0 or
                        // below and are dropped.
                        if (key > 0)
                            mTags.put(key, getJSON().getString(nextKey));
                    }
                }
            } catch (JSONException e) {
                // Any JSONException discards the partial map, so the next call rebuilds it and the
                // getters fall back to named keys in the meantime.
                mTags = null;
            }
        }
        return mTags;
    }
}
