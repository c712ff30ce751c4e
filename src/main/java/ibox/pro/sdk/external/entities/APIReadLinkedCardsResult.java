package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The linked cards of the account ("LinkedCards").
 */
public class APIReadLinkedCardsResult extends APIResult {
	private static final long serialVersionUID = -5200446185021374530L;

	public APIReadLinkedCardsResult(JSONObject json) throws JSONException {
		super(json);
	}
}
