/*
 * Holds the inputs of one payment (amount, currency, payment method, receipt contacts, product
 * data and a JSON side channel) and can turn them into JSON and rebuild them from a JSON string.
 * Amounts are kept unscaled and are truncated to the currency's scale only when read. setMethod,
 * setNFC and setLinkedCardID keep the method, the NFC-only flag and the linked card ID consistent
 * with each other. putPurchase and putInvoiceTag both parse and rewrite the auxData string, so
 * their results build up in any order. toJSON and fromJSON must stay in step key by key.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.PaymentMethod;
import ibox.pro.sdk.external.entities.Purchase;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentContext implements Serializable {

	private static final long serialVersionUID = 5329474856051994256L;

	/**
	 * Stored as set, without scaling; getAmountBig applies the currency scale on each read.
	 */
	private BigDecimal amount = BigDecimal.ZERO;
	private BigDecimal amountCashGot = BigDecimal.ZERO;
	private Currency currency;
	private String description;
	private String transactionID;
	private String imageFilePath;
	/**
	 * Defaults to CARD, which is also the value reset restores.
	 */
	protected PaymentMethod method = PaymentMethod.CARD;
	private boolean nfcOnly;
	private Integer linkedCardID;
	private String acquirerCode;
	private String receiptEmail;
	private String receiptPhone;
	private String paymentProductCode;
	private HashMap<String, String> paymentProductTextData;
	private HashMap<String, String> paymentProductImageData;
	/**
	 * Kept as a JSON string rather than a JSONObject. getAuxData reparses it on each call, so
	 * edits to the returned object are not stored back.
	 */
	private String auxData;
	private String extID;
	private int ern;
	private boolean suppressSignatureWaiting;
	private boolean deferred;
	private PaymentInputType inputType;
	private String readerData;
	/**
	 * Set to the current time by setReaderData, so it records when reader data was last set.
	 */
	private Date created;
	private String deferredInvoice;

	public PaymentContext() {

	}

	/**
	 * Restores each field to its declaration default: amounts to zero, method to CARD, flags to
	 * false, ern to 0 and the rest to null.
	 */
	public void reset() {
		amount = BigDecimal.ZERO;
		amountCashGot = BigDecimal.ZERO;
		currency = null;
		description = null;
		transactionID = null;
		imageFilePath = null;
		method = PaymentMethod.CARD;
		nfcOnly = false;
		linkedCardID = null;
		acquirerCode = null;
		receiptEmail = null;
		receiptPhone = null;
		paymentProductCode = null;
		paymentProductTextData = null;
		paymentProductImageData = null;
		auxData = null;
		extID = null;
		ern = 0;
		suppressSignatureWaiting = false;
		deferred = false;
		inputType = null;
		readerData = null;
		created = null;
		deferredInvoice = null;
	}

	public void setAmount(double amount) {
		// BigDecimal.valueOf goes through Double.toString, so 0.1 is stored as 0.1 rather than as
		// the double's full binary expansion.
		this.amount = BigDecimal.valueOf(amount);
	}

	public double getAmount() {
		return getAmountBig() == null ? 0 : getAmountBig().doubleValue();
	}

	public double getAmountCashGot() {
		return getAmountCashGotBig() == null ? 0 : getAmountCashGotBig().doubleValue();
	}

	public BigDecimal getAmountBig() {
		// Truncates and never rounds, to currency.getE() decimal places: if getE() returns 2, a
		// stored 10.129 reads as 10.12. With no currency the stored value comes back unchanged.
		return amount == null ? BigDecimal.ZERO : (currency == null ? amount : amount.setScale(currency.getE(), RoundingMode.DOWN));
	}

	public BigDecimal getAmountCashGotBig() {
		return amountCashGot == null ? BigDecimal.ZERO : (currency == null ? amountCashGot : amountCashGot.setScale(currency.getE(), RoundingMode.DOWN));
	}

	public PaymentContext setAmountCashGot(double amountCashGot) {
		this.amountCashGot = BigDecimal.valueOf(amountCashGot);
		return this;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}

	public String getTransactionID() {
		return transactionID;
	}

	public void setImagePath(String imageFilePath) {
		this.imageFilePath = imageFilePath;
	}

	public String getImagePath() {
		return imageFilePath;
	}

	public void setPaymentProductCode(String paymentProductCode) {
		this.paymentProductCode = paymentProductCode;
	}

	public String getPaymentProductCode() {
		return paymentProductCode;
	}

	public void setPaymentProductImageData(HashMap<String, String> paymentProductImageData) {
		this.paymentProductImageData = paymentProductImageData;
	}

	public HashMap<String, String> getPaymentProductImageData() {
		return paymentProductImageData;
	}

	public void setPaymentProductTextData(HashMap<String, String> paymentProductTextData) {
		this.paymentProductTextData = paymentProductTextData;
	}

	public HashMap<String, String> getPaymentProductTextData() {
		return paymentProductTextData;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public final PaymentMethod getMethod() {
		return method;
	}

	/**
	 * Returns this for chaining. Any method other than CARD clears nfcOnly, and any other than
	 * LINKED_CARD drops linkedCardID, so switching from a linked card to CASH forgets the card ID.
	 * A null method clears both.
	 */
	public PaymentContext setMethod(PaymentMethod method) {
		this.method = method;
		if (this.method != PaymentMethod.CARD) nfcOnly = false;
		if (this.method != PaymentMethod.LINKED_CARD) linkedCardID = null;
		return this;
	}

	@Deprecated
	public final void setCash(boolean b) {
		// Passing false clears the method only when it is currently CASH. The method then becomes
		// null, which through setMethod also clears nfcOnly and linkedCardID.
		if (b) setMethod(PaymentMethod.CASH);
		else if (method == PaymentMethod.CASH) setMethod(null);
	}

	@Deprecated
	public final PaymentContext setCredit(boolean b) {
		if (b) setMethod(PaymentMethod.CREDIT);
		else if (method == PaymentMethod.CREDIT) setMethod(null);
		return this;
	}

	@Deprecated
	public final boolean isCash() {
		return method == PaymentMethod.CASH;
	}

	@Deprecated
	public final boolean isCredit() {
		return method == PaymentMethod.CREDIT;
	}

	public void setNFC(boolean value) {
		nfcOnly = value;
		// Turning NFC on forces the CARD method; turning it off leaves the method as it is.
		if (nfcOnly) setMethod(PaymentMethod.CARD);
	}

	public boolean getNFC() {
		return nfcOnly;
	}

	public void setAuxData(JSONObject data) {
		auxData = data == null ? null : data.toString();
	}

	public JSONObject getAuxData() {
		// Blank and unparseable auxData both yield null, so callers cannot tell the two apart.
		if (auxData == null || auxData.trim().length() <= 0)
			return null;
		try {
			return new JSONObject(auxData);
		} catch (JSONException e) {
			return null;
		}
	}

	public String getAcquirerCode() {
		return acquirerCode;
	}

	public void setAcquirerCode(String acquirerCode) {
		this.acquirerCode = acquirerCode;
	}

	public String getReceiptEmail() {
		return receiptEmail;
	}

	public void setReceiptEmail(String receiptEmail) {
		this.receiptEmail = receiptEmail;
	}

	public String getReceiptPhone() {
		return receiptPhone;
	}

	public void setReceiptPhone(String receiptPhone) {
		this.receiptPhone = receiptPhone;
	}

	public void setLinkedCardID(Integer value) {
		linkedCardID = value;
		// A non-null ID switches the method to LINKED_CARD; null clears the field but keeps the
		// current method.
		if (linkedCardID != null) setMethod(PaymentMethod.LINKED_CARD);
	}

	public Integer getLinkedCardID() {
		return linkedCardID;
	}

	public void setExtID(String extID) {
		this.extID = extID;
	}

	public String getExtID() {
		return extID;
	}

	public int getErn() {
		return ern;
	}

	public void setErn(int ern) {
		this.ern = ern;
	}

	public boolean putPurchase(Purchase purchase) {
		// Appends the purchase's JSON to the Purchases array inside auxData, creating the object
		// or the array when missing, and returns false on any JSONException.
		try {
			JSONObject jAux = null;
			try {
				// An auxData string that is not valid JSON is ignored here and replaced by a fresh
				// object below, which discards its old content.
				if (auxData != null && auxData.trim().length() > 0)
					jAux = new JSONObject(auxData);
			} catch (JSONException e2) {
			}
			if (jAux == null) jAux = new JSONObject();

			if (!jAux.has("Purchases") || jAux.getJSONArray("Purchases") == null) {
				JSONArray purchases = new JSONArray();
				jAux.put("Purchases", purchases);
			}

			// If Purchases exists but is not an array, getJSONArray throws and the method returns
			// false with auxData unchanged.
			JSONArray purchasesArray = jAux.getJSONArray("Purchases");
			if (purchasesArray != null) {
				purchasesArray.put(purchase.getJSON());
			} else {
				return false;
			}

			// auxData is rewritten only after the append has succeeded.
			auxData = jAux.toString();
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Writes tagValue under the decimal string of tagCode inside the Tags object of auxData, and a
	 * repeated tagCode overwrites the earlier value. As in putPurchase, a Tags entry that is not
	 * an object makes it return false.
	 */
	public boolean putInvoiceTag(int tagCode, Object tagValue) {
		try {
			JSONObject jAux = null;
			try {
				if (auxData != null && auxData.trim().length() > 0)
					jAux = new JSONObject(auxData);
			} catch (JSONException e2) {

			}
			if (jAux == null) jAux = new JSONObject();

			if (!jAux.has("Tags") || jAux.getJSONObject("Tags") == null) {
				JSONObject tags = new JSONObject();
				jAux.put("Tags", tags);
			}

			JSONObject jTags = jAux.getJSONObject("Tags");
			if (jTags != null) {
				jTags.put(String.valueOf(tagCode), tagValue);
			} else {
				return false;
			}

			auxData = jAux.toString();
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public boolean isSuppressSignatureWaiting() {
		return suppressSignatureWaiting;
	}

	public PaymentContext setSuppressSignatureWaiting(boolean suppressSignatureWaiting) {
		this.suppressSignatureWaiting = suppressSignatureWaiting;
		return this;
	}

	public boolean isDeferred() {
		return deferred;
	}

	public PaymentContext setDeferred(boolean deferred) {
		this.deferred = deferred;
		return this;
	}

	PaymentInputType getInputType() {
		return inputType;
	}

	PaymentContext setInputType(PaymentInputType inputType) {
		this.inputType = inputType;
		return this;
	}

	String getReaderData() {
		return readerData;
	}

	/**
	 * Also stamps created with the current time, so each call moves the timestamp.
	 */
	PaymentContext setReaderData(String readerData) {
		this.readerData = readerData;
		this.created = new Date();
		return this;
	}

	Date getCreated() {
		return created;
	}

	PaymentContext setDeferredInvoice(String deferredInvoice) {
		this.deferredInvoice = deferredInvoice;
		return this;
	}

	public String getDeferredInvoice() {
		return deferredInvoice;
	}

	private static final int JSON_VERSION = 2;

	/**
	 * Writes the raw fields rather than the scaled getters, under keys that fromJSON reads back
	 * one by one. VERSION and CLASS form a header that fromJSON checks.
	 */
	JSONObject toJSON() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("VERSION", JSON_VERSION);
		result.put("CLASS", this.getClass().getCanonicalName());

		// toPlainString avoids exponent notation, so 1E+3 is written as 1000. The string keeps
		// full precision for new BigDecimal in fromJSON.
		result.put("amount", this.amount.toPlainString());
		result.put("amountCashGot", this.amountCashGot.toPlainString());
		// org.json drops a key whose value is put as null, and fromJSON's isNull treats a missing
		// key as null, so null fields come back as null. Enum fields are read back with valueOf on
		// their string form.
		result.put("currency", this.currency);
		result.put("description", this.description);
		result.put("transactionID", this.transactionID);
		result.put("imageFilePath", this.imageFilePath);
		result.put("method", this.method);
		result.put("nfcOnly", this.nfcOnly);
		result.put("linkedCardID", this.linkedCardID);
		result.put("acquirerCode", this.acquirerCode);
		result.put("receiptEmail", this.receiptEmail);
		result.put("receiptPhone", this.receiptPhone);
		result.put("paymentProductCode", this.paymentProductCode);
		result.put("paymentProductTextData", paymentProductTextData == null ? null : new JSONObject(paymentProductTextData));
		result.put("paymentProductImageData", paymentProductImageData == null ? null : new JSONObject(paymentProductImageData));
		result.put("auxData", this.auxData);
		result.put("extID", this.extID);
		result.put("ern", this.ern);
		result.put("suppressSignatureWaiting", this.suppressSignatureWaiting);
		result.put("deferred", this.deferred);
		result.put("inputType", this.inputType);
		result.put("readerData", this.readerData);
		// Stored as epoch milliseconds.
		result.put("created", this.created != null ? this.created.getTime() : null);
		result.put("deferredInvoice", this.deferredInvoice);
		return result;
	}

	void fromJSON(String json) throws JSONException {
		JSONObject jObject = new JSONObject(json);
		// The version is read only to require an integer VERSION key; its value is not compared.
		jObject.getInt("VERSION");
		String cn = jObject.getString("CLASS");
		try {
			Class<?> objClass = Class.forName(cn);
			// The CLASS name must resolve to exactly this runtime class, so the base class rejects
			// JSON written by a subclass, and a subclass rejects JSON written by the base class.
			if (!objClass.equals(this.getClass()))
				throw new JSONException("invalid class " + cn);

			// Fields are assigned in turn, so a failure partway through leaves the earlier fields
			// already overwritten.
			this.amount = jObject.isNull("amount") ? BigDecimal.ZERO : new BigDecimal(jObject.getString("amount"));
			this.amountCashGot = jObject.isNull("amountCashGot") ? BigDecimal.ZERO : new BigDecimal(jObject.getString("amountCashGot"));
			this.currency = jObject.isNull("currency") ? null : PaymentController.Currency.valueOf(jObject.getString("currency"));
			this.description = jObject.isNull("description") ? null : jObject.getString("description");
			this.transactionID = jObject.isNull("transactionID") ? null : jObject.getString("transactionID");
			this.imageFilePath = jObject.isNull("imageFilePath") ? null : jObject.getString("imageFilePath");
			this.method = jObject.isNull("method") ? null : PaymentController.PaymentMethod.valueOf(jObject.getString("method"));
			// nfcOnly, ern, suppressSignatureWaiting and deferred are read without isNull checks,
			// so JSON missing any of them throws JSONException.
			this.nfcOnly = jObject.getBoolean("nfcOnly");
			this.linkedCardID = jObject.isNull("linkedCardID") ? null : jObject.getInt("linkedCardID");
			this.acquirerCode = jObject.isNull("acquirerCode") ? null : jObject.getString("acquirerCode");
			this.receiptEmail = jObject.isNull("receiptEmail") ? null : jObject.getString("receiptEmail");
			this.receiptPhone = jObject.isNull("receiptPhone") ? null : jObject.getString("receiptPhone");
			this.paymentProductCode = jObject.isNull("paymentProductCode") ? null : jObject.getString("paymentProductCode");
			this.paymentProductTextData = null;
			if (!jObject.isNull("paymentProductTextData")) {
				JSONObject data = jObject.getJSONObject("paymentProductTextData");
				Iterator<String> dataKeys = data.keys();

				paymentProductTextData = new HashMap<>();
				while (dataKeys.hasNext()) {
					String nextKey = dataKeys.next();
					// Null entries are skipped, so a key saved with a null value does not come
					// back.
					if (!data.isNull(nextKey)) paymentProductTextData.put(nextKey, data.getString(nextKey));
				}
			}
			this.paymentProductImageData = null;
			if (!jObject.isNull("paymentProductImageData")) {
				JSONObject data = jObject.getJSONObject("paymentProductImageData");
				Iterator<String> dataKeys = data.keys();

				paymentProductImageData = new HashMap<>();
				while (dataKeys.hasNext()) {
					String nextKey = dataKeys.next();
					if (!data.isNull(nextKey)) paymentProductImageData.put(nextKey, data.getString(nextKey));
				}
			}
			this.auxData = jObject.isNull("auxData") ? null : jObject.getString("auxData");
			this.extID = jObject.isNull("extID") ? null : jObject.getString("extID");
			this.ern = jObject.getInt("ern");
			this.suppressSignatureWaiting = jObject.getBoolean("suppressSignatureWaiting");
			this.deferred = jObject.getBoolean("deferred");
			this.inputType = jObject.isNull("inputType") ? null : PaymentController.PaymentInputType.valueOf(jObject.getString("inputType"));
			this.readerData = jObject.isNull("readerData") ? null : jObject.getString("readerData");
			this.created = jObject.isNull("created") ? null : new Date(jObject.getLong("created"));
			this.deferredInvoice = jObject.isNull("deferredInvoice") ? null : jObject.getString("deferredInvoice");
		} catch (ClassNotFoundException ex) {
			// Mapped to JSONException so callers handle a single exception type.
			throw new JSONException("class not found " + cn);
		}
	}
}
