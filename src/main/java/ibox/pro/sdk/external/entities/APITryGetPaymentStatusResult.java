package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of a payment (or of its fiscal data) as the server reports it.
 */
public class APITryGetPaymentStatusResult extends APIResult {
	private static final long serialVersionUID = 7815160325960227384L;

	public APITryGetPaymentStatusResult(JSONObject json) throws JSONException {
		super(json);
	}
}
