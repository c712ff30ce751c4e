/*
 * Holds the result of linking a card, either parsed from a server reply or built from an external
 * app's operation result. FromExtApp builds the same {"Result": {..., "Error": {...}}} shape the
 * server sends, so the APIResult constructor and error getters work as usual. getCreatedCards
 * reads LinkedCards from the unwrapped result and caches the list.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.IExternalAppReaderHandler;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APICreateLinkedCardResult extends APIPaymentActionResult {
	private static class Consts {
		private static final String LinkedCards = "LinkedCards";
	}
	
	public static APICreateLinkedCardResult FromExtApp(IExternalAppReaderHandler.PaymentOperationResult extLCCresult){
		try{
			if (extLCCresult != null) {
				JSONObject baseJson = new JSONObject();
				JSONObject result = new JSONObject();
				JSONObject error = new JSONObject();

				
				if (extLCCresult.isSuccess()) {
					if (StringUtils.isNotEmpty(extLCCresult.getResultTranID())){
						// The limit of 2 splits only at the first semicolon. For example,
						// "42;4111****1111" gives ID "42" and PANMasked "4111****1111", and any
						// later semicolons stay in the second part.
						String[] arrayData = extLCCresult.getResultTranID().split(";", 2);
						// Without a semicolon no card is added, but Code 0 still makes the result
						// valid.
						if (arrayData.length == 2) {
							JSONArray linkedCardArr = new JSONArray();
							JSONObject linkedCard = new JSONObject();
							linkedCard.put("ID", arrayData[0]);
							linkedCard.put("PANMasked", arrayData[1]);
							linkedCardArr.put(linkedCard);
							
							result.put("LinkedCards", linkedCardArr);
						}
						
						// On success with an empty transaction ID, no Code is written, so
						// getErrorCode returns -1 and isValid is false.
						error.put("Code", 0);
						error.put("Message", "");
					}
				} else {
					// A failure carries the external app's message under the fixed code 21500.
					error.put("Code", 21500);
					error.put("Message", extLCCresult.getErrorMsg());
				}
				
				result.put("Error", error);
				baseJson.put("Result", result);
				
				return new APICreateLinkedCardResult(baseJson);
			}
		} catch (Exception e){
			if (PaymentController.DEBUG){
				e.printStackTrace();
			}
		}	
		return null;
	}
	
	public APICreateLinkedCardResult(JSONObject json) throws JSONException {
		super(json);
	}
	
	private ArrayList<LinkedCard> mLinkedCards;
	public ArrayList<LinkedCard> getCreatedCards() {
		// Parsed once. A missing array leaves null, so the next call tries again.
		if (mLinkedCards == null) {
			try {
				JSONArray objs = getJSON().getJSONArray(Consts.LinkedCards);
				mLinkedCards = new ArrayList<LinkedCard>(objs.length());
				
				for (int i = 0; i < objs.length(); i++) {
					mLinkedCards.add(new LinkedCard(objs.getJSONObject(i)));
				}
			} catch (Exception ex) {
				mLinkedCards = null;
			}
		}
		return mLinkedCards;
	}
	
	
}
