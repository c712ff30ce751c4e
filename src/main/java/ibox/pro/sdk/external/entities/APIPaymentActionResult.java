/*
 * Holds the result of a payment action and exposes its transaction and EMV online processing
 * result. FromGetHistory recasts a history lookup into the server's reply shape. With exactly one
 * transaction, that transaction's own Result Code and Message become the error. With zero or
 * several transactions, the result gets Code 0 and no Transaction. When the lookup itself failed,
 * its error code and message are copied.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController;

import org.json.JSONException;
import org.json.JSONObject;

public class APIPaymentActionResult extends APIResult{
	private static class Consts {
		private static final String Transaction = "Transaction";
		private static final String EMVOnlineProcessingResult = "EMVOnlineProcessingResult";
	}
	
	public static APIPaymentActionResult FromGetHistory(APIGetHistoryResult getHistoryResult) {
		try{
			if( getHistoryResult != null ){
				JSONObject baseJson = new JSONObject();
				JSONObject result = new JSONObject();
				JSONObject error = new JSONObject();
				
				if (getHistoryResult.isValid()){
					TransactionItem trnItem;
					// Only a list of exactly one entry is used. An empty list and a list with
					// several entries are both treated as no transaction.
					if(getHistoryResult.getTransactions() != null && getHistoryResult.getTransactions().size() == 1){
						trnItem = getHistoryResult.getTransactions().get(0);
					} else {
						trnItem = null;
					}
					
					if (trnItem != null) {
						// A transaction without a Result object, Code or Message throws, and the
						// whole method returns null.
						JSONObject resultObj = trnItem.getJSON().getJSONObject("Result");
						
						error.put("Code", resultObj.getInt("Code"));
						error.put("Message", resultObj.getString("Message"));
					
						result.put("Transaction", trnItem.getJSON());
					} else {
						// In org.json, putting a null value stores no key, so getTransaction on
						// this result returns null.
						result.put("Transaction", null);
						error.put("Code", 0);	
						error.put("Message", "");
					}
				} else {
					error.put("Code", getHistoryResult.getErrorCode());
					error.put("Message", getHistoryResult.getErrorMessage());
				}

				result.put("Error", error);
				baseJson.put("Result", result);
				
				return new APIPaymentActionResult(baseJson);
			} 
		} catch (Exception e){
			if (PaymentController.DEBUG){
				e.printStackTrace();
			}
		}	
		return null;
	}
	
	public APIPaymentActionResult(JSONObject json) throws JSONException {
		super(json);
	}
	
	private TransactionItem mTransaction = null;
	
	public TransactionItem getTransaction() {
		try {
			// A failed parse leaves the field null, so later calls try again.
			if (mTransaction == null) {
				mTransaction = new TransactionItem(getJSON().getJSONObject(Consts.Transaction));
			}
			return mTransaction;
		} catch (Exception ex) {
			return null;
		}
	}
	
	public String getProcessingResult() {
		String res = "";

		try {
			// Returns "" when the key is missing or null.
			res = (getJSON().has(Consts.EMVOnlineProcessingResult) && !getJSON().isNull(Consts.EMVOnlineProcessingResult)) ? getJSON().getString(Consts.EMVOnlineProcessingResult) : "";
		} catch (Exception ignored) {
		}

		return res;
	}
}
