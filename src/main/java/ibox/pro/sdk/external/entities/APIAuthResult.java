/*
 * Wraps the inner Result object of an authorization reply and reads the account, tax ID, product
 * list and display format from it. The account and the format come from the nested Account object.
 * The tax ID falls back to a Client object when the account has none. The product list and the
 * format are cached after the first successful parse. Failures give null or an empty string
 * instead of throwing.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIAuthResult extends APIResult {
	private static class Consts {
		private static final String ProductsDesc = "ProductsDesc";
		private static final String Format = "Format";
		private static final String ClientTaxID = "TaxID";
		private static final String Transactions = "Transactions";
		private static final String Account = "Account";
	}
	
	public APIAuthResult(JSONObject json) throws JSONException {
		super(json);
	}
	
	/**
	 * A new Account is built on every call, so caches inside Account are not shared between calls.
	 * Returns null when the Account key is missing or is not an object.
	 */
	public Account getAccount() {
		Account ret = null;
		try {
			ret = new Account(getJSON().getJSONObject(Consts.Account));
		} catch (Exception ignored) {
		}
		return ret;
	}
	
	public String getTaxID() {
		String ret = "";
		try {
			Account account = getAccount();
			if (account != null) {
				ret = account.getTaxID();
			}
			// The Client object is used only when there is no account or its TaxID is blank, for
			// example "  ". If Client is also missing, getJSONObject throws and the result is "".
			if (ret == null || ret.trim().length() == 0) {
				JSONObject clientJSON = getJSON().getJSONObject("Client");
				if (clientJSON != null && (clientJSON.has(Consts.ClientTaxID) && !clientJSON.isNull(Consts.ClientTaxID))) {
					ret = clientJSON.getString(Consts.ClientTaxID);
				}
			}
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}
	
	private ArrayList<PaymentProductItem> mProducts;
	public ArrayList<PaymentProductItem> getProducts() {
		// A failed parse leaves the field null, so the next call tries again.
		if (mProducts == null) {
			try {
				JSONArray objs = getJSON().getJSONArray(Consts.ProductsDesc);
				mProducts = new ArrayList<PaymentProductItem>(objs.length());
				
				for (int i = 0; i < objs.length(); i++) {
					mProducts.add(new PaymentProductItem(objs.getJSONObject(i)));
				}
			} catch (Exception ex) {
				mProducts = null;
			}
		}
		return mProducts;
	}
	
	private Format format;
	
	public Format getFormat() {
		try {
			Account account = this.getAccount();
			// Once set, the format stays cached. A missing Format key throws and leaves format
			// null.
			if (format==null && account != null)
				format = new Format(account.getJSON().getJSONObject(Consts.Format));
		} catch (JSONException e) {
			format = null;
		}
		return format;
	}
}
