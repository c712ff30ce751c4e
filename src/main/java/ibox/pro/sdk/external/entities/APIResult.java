/*
 * Base class for API replies. The constructor keeps only the inner Result object, and the getters
 * read its Error Code and Message and its Validation list. A reply is valid only when the error
 * code is 0.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIResult extends AbstractEntity {
	private static final long serialVersionUID = -771842661237716091L;

	private static class Consts {
		private static final String Result = "Result";
		private static final String ErrorEntity = "Error";
		private static final String ErrorCode = "Code";
		private static final String ErrorMsg = "Message";
		private static final String Validation = "Validation";
	}
	
	private static String MSG_SERVER_ERROR = "Connection error";

	public APIResult(JSONObject json) throws JSONException {
		// Throws JSONException when the reply has no Result object, so every subclass needs this
		// wrapper.
		super(json.getJSONObject(Consts.Result));
	}
	
	public int getErrorCode() {
		// Stays -1 when Error or Code is missing, so a reply without an error entity counts as
		// invalid.
		int ret = -1;
		try {
			JSONObject error = getJSON().getJSONObject(Consts.ErrorEntity);
			ret = error.getInt(Consts.ErrorCode);
		} catch (Exception ignored) {
		}
		return ret;
	}
	
	public String getErrorMessage() {
		String ret;
		try {
			// Code 0 gives "". A nonzero code with a null or missing Message also gives "".
			ret = (getErrorCode() != 0) ? (!getJSON().getJSONObject(Consts.ErrorEntity).isNull(Consts.ErrorMsg) ? getJSON().getJSONObject(Consts.ErrorEntity).getString(Consts.ErrorMsg) : "") : "";
		} catch (Exception e) {
			// If reading the message fails, the connection text is used, with the code in
			// parentheses only when it is positive. A missing Error object gives code -1, so the
			// text is just "Connection error".
			ret = MSG_SERVER_ERROR + (getErrorCode() > 0 ? (" (" + getErrorCode() + ")") : "");
		}
		return ret;
	}
	
	/**
	 * Kept out of serialization. After reading back, the list is rebuilt from the JSON on first
	 * access.
	 */
	private transient ArrayList<Validation> mValidations = null;
	
	public ArrayList<Validation> getValidation() {
		if (mValidations == null) {
			try {
				JSONArray objs = getJSON().getJSONArray(Consts.Validation);
				
				int length = objs.length();
				mValidations = new ArrayList<Validation>(length);
				for (int i = 0; i < length; i++) {
					mValidations.add(new Validation(objs.getJSONObject(i)));
				}
			} catch (Exception ex) {
				mValidations = null;
			}
		}
		return mValidations;
	}
	
	/**
	 * Wraps one Validation entry. getMessage returns "" when Message is missing or null.
	 */
	public static class Validation {
		protected static class Consts {
			protected static final String Message = "Message";
		}		
		
		private JSONObject mJSON;
		
		public Validation(JSONObject json) {
			mJSON = json;
		}
		
		public String getMessage() {
			String ret = "";
			try {
				ret = mJSON.has(Consts.Message) && !mJSON.isNull(Consts.Message) ? mJSON.getString(Consts.Message) : "";
			} catch (Exception ignored) {
			}
			return ret;
		}
	}

	public boolean isValid() {
		return (this.getErrorCode() == 0);
	}
}
