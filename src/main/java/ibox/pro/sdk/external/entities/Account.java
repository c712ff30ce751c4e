/*
 * Holds the merchant account data: text fields that default to "", two flags, the numeric ID,
 * payment options, linked cards, and a map from payment method to acquirers. Payment options and
 * linked cards are parsed once and cached. The acquirer map is built from the payment options.
 * Each option's input type is turned into a PaymentController.PaymentMethod through FromInputType,
 * which is looked up with getDeclaredMethod, made accessible and called by reflection.
 */
package ibox.pro.sdk.external.entities;

import ibox.pro.sdk.external.PaymentController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends AbstractEntity {
	private static class Consts {
		private static final String Name = "Name";
		private static final String TerminalName = "TerminalName";
		private static final String NfcNotup = "NfcNotup";
		private static final String BranchName = "BranchName";
		private static final String BranchAddress = "BranchAdress";
		private static final String BankName = "BankName";
		private static final String ClientName = "ClientName";
		private static final String ClientLegalName = "ClientLegalName";
		private static final String TaxID = "TaxID";
		private static final String ClientLegalAddress = "AdressDeJure";
		private static final String ClientRealAddress = "AdressDeFacto";
		private static final String ClientWeb = "ClientWeb";
		private static final String BranchPhone = "BranchPhone";
		private static final String ClientPhone = "ClientPhone";
		private static final String Email = "Email";
		private static final String LinkedCards = "LinkedCards";
		private static final String PaymentOptions = "PaymentOptions";
		private static final String SingleStepAuth = "SingleStepAuthMode";
		private static final String ID = "ID";
	}

	/**
	 * Fixes the default at "", so every text getter returns "" for a missing or null key.
	 */
	private String getString(String key) {
		return super.getString(key, "");
	}

	public String getName() {
		return getString(Consts.Name);
	}

	public String getEmail() {
		return getString(Consts.Email);
	}

	public String getBranchName() {
		return getString(Consts.BranchName);
	}

	public String getBranchPhone() {
		return getString(Consts.BranchPhone);
	}

	public String getBranchAddress() {
		return getString(Consts.BranchAddress);
	}

	public String getClientName() {
		return getString(Consts.ClientName);
	}

	public String getClientLegalName() {
		return getString(Consts.ClientLegalName);
	}

	public String getClientLegalAddress() {
		return getString(Consts.ClientLegalAddress);
	}

	public String getClientRealAddress() {
		return getString(Consts.ClientRealAddress);
	}

	public String getClientPhone() {
		return getString(Consts.ClientPhone);
	}

	public String getClientWeb() {
		return getString(Consts.ClientWeb);
	}

	public String getBankName() {
		return getString(Consts.BankName);
	}

	public String getTerminalName() {
		return getString(Consts.TerminalName);
	}

	public String getTaxID() {
		return getString(Consts.TaxID);
	}

	/**
	 * False when NfcNotup is missing, null or unreadable.
	 */
	public boolean getNfcNotup() {
		return getBoolean(Consts.NfcNotup, false);
	}

	/**
	 * Same default rule as getBoolean with false: a missing, null or unreadable SingleStepAuthMode
	 * gives false.
	 */
	public boolean getSingleStepAuth() {
		boolean ret = false;

		try {
			ret = (getJSON().has(Consts.SingleStepAuth) && !getJSON().isNull(Consts.SingleStepAuth)) ? getJSON().getBoolean(Consts.SingleStepAuth) : false;
		} catch (Exception ignored) {
		}

		return ret;
	}

	public int getID() {
		// Stays 0 when ID is missing or cannot be read as an int.
		int id = 0;
		try {
			id = getJSON().getInt(Consts.ID);
		} catch (Exception ignored) {
		}
		return id;
	}

	public Account(JSONObject json) {
		super(json);
	}

	private List<PaymentOption> paymentOptions;
	/**
	 * One entry per payment method. Each entry maps acquirer code to acquirer name.
	 */
	private HashMap<PaymentController.PaymentMethod, Map<String, String>> acquirersByMethods;

	public HashMap<PaymentController.PaymentMethod, Map<String, String>> getAcquirersByMethods() {
		// getPaymentOptions is called here to fill the cached field, which the loop then reads
		// directly. With no options the map stays null and is tried again on the next call.
		if (acquirersByMethods == null && this.getPaymentOptions() != null) {
			try {
				acquirersByMethods = new HashMap<>();
				// Looks up FromInputType by name with a PaymentInputType parameter. If the lookup
				// or a call fails, the trace is printed and the map is reset to null.
				Method m = PaymentController.PaymentMethod.class.getDeclaredMethod("FromInputType", PaymentController.PaymentInputType.class);
				m.setAccessible(true);
				for (PaymentOption p : paymentOptions) {
					// Options whose Id is missing or cannot be converted are skipped.
					if (p.getInputType() != null) {
						PaymentController.PaymentMethod method = (PaymentController.PaymentMethod) m.invoke(null, p.getInputType());
						// Options that give the same method share one inner map, and a repeated
						// code overwrites the earlier name. For example, codes "A" and "B" under
						// one method give {method: {A: nameA, B: nameB}}.
						if (acquirersByMethods.containsKey(method)) {
							acquirersByMethods.get(method).put(p.getCode(), p.getAcquirerName());
						} else {
							// A null method from the conversion is never added, so it never
							// reaches the merge branch above.
							if (method != null) {
								HashMap<String, String> acquirers = new HashMap<>();
								acquirers.put(p.getCode(), p.getAcquirerName());
								acquirersByMethods.put(method, acquirers);
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				acquirersByMethods = null;
			}
		}

		return acquirersByMethods;
	}

	public List<PaymentOption> getPaymentOptions() {
		// A missing or null PaymentOptions key leaves the field null, so later calls check again.
		if (this.paymentOptions == null) {
			try {
				if (getJSON().has(Consts.PaymentOptions) && !getJSON().isNull(Consts.PaymentOptions)) {
					JSONArray array = getJSON().getJSONArray(Consts.PaymentOptions);
					this.paymentOptions = new ArrayList<>(array.length());
					for (int i = 0; i < array.length(); i++) {
						paymentOptions.add(new PaymentOption(array.getJSONObject(i)));
					}
				}
			} catch (JSONException e) {
				this.paymentOptions = null;
			}
		}
		return paymentOptions;
	}

	private ArrayList<LinkedCard> mLinkedCards;

	public ArrayList<LinkedCard> getLinkedCards() {
		// Parsed once. A missing LinkedCards array gives null and is retried on the next call.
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

	/**
	 * One entry of PaymentOptions. Each getter returns null when its key is missing or null.
	 */
	public static class PaymentOption extends AbstractEntity {
		private static final long serialVersionUID = -683619597083571834L;

		private static class Consts {
			private static final String Id = "Id";
			private static final String Code = "AcquirerCode";
			private static final String AcquirerName = "AcquirerName";
		}

		public PaymentOption(JSONObject json) {
			super(json);
		}

		public PaymentController.PaymentInputType getInputType() {
			try {
				if (getJSON().has(Consts.Id) && !getJSON().isNull(Consts.Id)) {
					// Any exception from reading Id or from fromValue is swallowed, and the getter
					// returns null.
					return PaymentController.PaymentInputType.fromValue(getJSON().getInt(Consts.Id));
				}
			} catch (Exception ignored) {
			}
			return null;
		}

		public String getCode() {
			try {
				if (getJSON().has(Consts.Code) && !getJSON().isNull(Consts.Code)) {
					return getJSON().getString(Consts.Code);
				}
			} catch (JSONException ignored) {
			}
			return null;
		}

		public String getAcquirerName() {
			try {
				if (getJSON().has(Consts.AcquirerName) && !getJSON().isNull(Consts.AcquirerName)) {
					return getJSON().getString(Consts.AcquirerName);
				}
			} catch (JSONException ignored) {
			}
			return null;
		}
	}
}
