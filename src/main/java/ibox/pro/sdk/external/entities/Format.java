/*
 * Holds the currency display settings from an account's Format object: the currency sign and its
 * safe variant, amount format patterns with and without the currency, and CurrencyE. The text
 * getters return "" when a key is missing, null or unreadable, so callers never get null.
 * getCurrencyE falls back to a fixed default instead.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

public class Format extends AbstractEntity{
	
	/**
	 * Used by getCurrencyE when CurrencyE is missing, null or cannot be read as an int.
	 */
	private final static int DEF_CURRENCY_E = 2;
	private static final long serialVersionUID = -1158004869414945735L;
	
	private static class Consts {
		private static final String CurrencySign = "CurrencySign";
		private static final String CurrencySignSafe = "CurrencySignSafe";
		private static final String AmountFormat = "AmountFormat";
		private static final String AmountFormatWithoutCurrency = "AmountFormatWithoutCurrency";
		private static final String CurrencyE = "CurrencyE";
	}
	
	public Format(JSONObject json) {
		super(json);
	}
	
	public String getCurrencySign() {
		String ret = "";

		try {
			// For example, {"CurrencySign": null} and a missing key both give "".
			ret = (getJSON().has(Consts.CurrencySign) && !getJSON().isNull(Consts.CurrencySign)) ? getJSON().getString(Consts.CurrencySign) : "";
		} catch (Exception ignored) {
		}

		return ret;
	}

	public String getCurrencySignSafe() {
		String ret = "";

		try {
			ret = (getJSON().has(Consts.CurrencySignSafe) && !getJSON().isNull(Consts.CurrencySignSafe)) ? getJSON().getString(Consts.CurrencySignSafe) : "";
		} catch (Exception ignored) {
		}

		return ret;
	}

	public String getAmountFormat() {
		String ret = "";

		try {
			ret = (getJSON().has(Consts.AmountFormat) && !getJSON().isNull(Consts.AmountFormat)) ? getJSON().getString(Consts.AmountFormat) : "";
		} catch (Exception ignored) {
		}

		return ret;
	}
	
	public String getAmountFormatWithoutCurrency() {
		String ret = "";

		try {
			ret = (getJSON().has(Consts.AmountFormatWithoutCurrency) && !getJSON().isNull(Consts.AmountFormatWithoutCurrency)) ? getJSON().getString(Consts.AmountFormatWithoutCurrency) : "";
		} catch (Exception ignored) {
		}

		return ret;
	}
	
	public int getCurrencyE() {
		int res = DEF_CURRENCY_E;

		try {
			// An explicit {"CurrencyE": 0} returns 0, while a missing key returns 2.
			res = (getJSON().has(Consts.CurrencyE) && !getJSON().isNull(Consts.CurrencyE)) ? getJSON().getInt(Consts.CurrencyE) : DEF_CURRENCY_E;
		} catch (Exception ignored) {	
		}

		return res;
	}
}
