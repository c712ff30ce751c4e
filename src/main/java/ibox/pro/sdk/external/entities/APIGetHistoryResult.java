package ibox.pro.sdk.external.entities;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A history page or a lookup: finished transactions and those still in process.
 */
public class APIGetHistoryResult extends APIResult {
	private static final long serialVersionUID = 2201863504170287441L;

	public APIGetHistoryResult(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Null when the list is missing or an element is not an object.
	 */
	public List<TransactionItem> getTransactions() {
		return getEntityList("Transactions", TransactionItem.class);
	}

	public List<TransactionItem> getInProcessTransactions() {
		return getEntityList("InProcessTransactions", TransactionItem.class);
	}
}
