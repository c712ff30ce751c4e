package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One transaction as the server reports it.
 */
public class TransactionItem extends AbstractEntity {
	private static final long serialVersionUID = -3183920571937615274L;

	private static class Consts {
		private static final String ID = "ID";
		private static final String Amount = "Amount";
		private static final String AmountEff = "AmountEff";
		private static final String Description = "Description";
		private static final String RRN = "RRN";
		private static final String InputType = "InputType";
		private static final String SignatureRequired = "SignatureRequired";
		private static final String TerminalName = "TerminalName";
		private static final String EMVData = "EMVData";
		private static final String CanCancelCNP = "CanCancelCNP";
		private static final String CanCancelCNPPartial = "CanCancelCNPPartial";
		private static final String ReverseCPInputTypes = "ReverseCPInputTypes";
	}

	public TransactionItem(JSONObject json) {
		super(json);
	}

	public String getID() {
		return getString(Consts.ID, null);
	}

	public double getAmount() {
		return getDouble(Consts.Amount, 0);
	}

	/**
	 * The amount still left after earlier reversals; the full amount when the server sends none.
	 */
	public double getAmountEff() {
		return getDouble(Consts.AmountEff, getAmount());
	}

	public String getDescription() {
		return getString(Consts.Description, null);
	}

	public String getRRN() {
		return getString(Consts.RRN, null);
	}

	/**
	 * Null when the code is missing or unknown.
	 */
	public PaymentController.PaymentInputType getInputType() {
		return PaymentController.PaymentInputType.fromValue(getInt(Consts.InputType, 0));
	}

	public boolean getSignatureRequired() {
		return getBoolean(Consts.SignatureRequired, false);
	}

	public String getTerminalName() {
		return getString(Consts.TerminalName, null);
	}

	public boolean canCancelCNP() {
		return getBoolean(Consts.CanCancelCNP, false);
	}

	public boolean canCancelCNPPartial() {
		return getBoolean(Consts.CanCancelCNPPartial, false);
	}

	/**
	 * The input types a card-present reversal may use; null when the server names none. Unknown
	 * codes are skipped.
	 */
	public List<PaymentController.PaymentInputType> getCancelReturnTypes() {
		JSONArray codes = getJSON().optJSONArray(Consts.ReverseCPInputTypes);
		if (codes == null) {
			return null;
		}
		List<PaymentController.PaymentInputType> types = new ArrayList<>(codes.length());
		for (int i = 0; i < codes.length(); i++) {
			PaymentController.PaymentInputType type = PaymentController.PaymentInputType.fromValue(codes.optInt(i));
			if (type != null) {
				types.add(type);
			}
		}
		return types;
	}

	/**
	 * The text tags of the EMV chip; null when the server sends none.
	 */
	public HashMap<String, String> getEMVData() {
		JSONObject data = getJSON().optJSONObject(Consts.EMVData);
		if (data == null) {
			return null;
		}
		HashMap<String, String> tags = new HashMap<>();
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			tags.put(key, data.optString(key));
		}
		return tags;
	}

	/**
	 * The card of a transaction or of a linked card.
	 */
	public static class Card extends AbstractEntity {
		private static final long serialVersionUID = 6620338187460215095L;

		public Card(JSONObject json) {
			super(json);
		}

		public String getPanEnding() {
			return getString("PANEnding", "");
		}

		public String getPanMasked() {
			return getString("PANMasked", "");
		}

		public String getBin() {
			return getString("BIN", "");
		}
	}
}
