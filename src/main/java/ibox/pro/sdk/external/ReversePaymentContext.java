package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.Purchase;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable parameters of a reversal. Aux data is held as a JSON string so that the object
 * serializes as plain fields.
 */
public class ReversePaymentContext implements Serializable {
    private String transactionID;
    private PaymentController.ReverseAction action;
    private PaymentController.Currency currency;
    private BigDecimal returnAmount;
    private String auxData;
    private String receiptEmail;
    private String receiptPhone;
    private String extID;
    private int ern;
    private boolean suppressSignatureWaiting;
    private String acquirerCode;
    private boolean nfcOnly;

    private static final long serialVersionUID = 207416240386003887L;

    /**
     * Clears every field, nfcOnly included, so the instance can be reused.
     */
    public void reset() {
        transactionID = null;
        receiptEmail = null;
        receiptPhone = null;

        action = null;
        returnAmount = null;
        currency = null;
        auxData = null;
        extID = null;
        ern = 0;
        suppressSignatureWaiting = false;
        acquirerCode = null;
        nfcOnly = false;
    }

    public ReversePaymentContext() {

    }
    /**
     * Создает реверсный объект на основе указанного
     * @param src исходный контекст
     */
    public ReversePaymentContext(ReversePaymentContext src) {
        this.setTransactionID(src.getTransactionID());
        this.setAction(src.getAction());
        this.setCurrency(src.getCurrency());
        // The amount is copied through its double getter, so it arrives already truncated to the
        // source currency exponent.
        this.setReturnAmount(src.getReturnAmount());
        this.setAuxData(src.getAuxData());
        this.setReceiptEmail(src.getReceiptEmail());
        this.setReceiptPhone(src.getReceiptPhone());
        this.setExtID(src.getExtID());
        this.setErn(src.getErn());
        this.setSuppressSignatureWaiting(src.isSuppressSignatureWaiting());
        this.setAcquirerCode(src.getAcquirerCode());
        this.setNFC(src.getNFC());
    }
    /**
     * Устанавливает ID связанного платежа
     * <AbstractOperationResult #getID>
     * @param transactionID ID связанного платежа
     */
    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }
    /**
     * Возвращает ID связанного платежа
     * <AbstractOperationResult #getID>
     * @return ID связанного платежа
     */
    public String getTransactionID() {
        return transactionID;
    }
    /**
     * Устанавливает действие для операции
     * @param action действие
     */
    public void setAction(PaymentController.ReverseAction action) {
        this.action = action;
    }
    /**
     * Возвращает дейсвтие для операции
     * @return действие для операции
     */
    public PaymentController.ReverseAction getAction() {
        return action;
    }
    /**
     * Возвращает валюту операции
     * @return валюта операции
     */
    public PaymentController.Currency getCurrency() {
        return currency;
    }
    /**
     * Устанавливает используемую валюту
     * @param currency используемая валюта
     */
    public void setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
    }
    /**
     * Возвращает сумму, которая будет возвращена
     *
     * @return сумма, которая будет возвращена
     */
    public Double getReturnAmount() {
        // Converts the truncated value, not the stored one.
        return getReturnAmountBig() == null ? null : getReturnAmountBig().doubleValue();
    }

    /**
     * Возвращает сумму, которая будет возвращена
     *
     * @return сумма, которая будет возвращена
     */
    public BigDecimal getReturnAmountBig() {
        // Truncates toward zero when a currency is set: with exponent 2, 10.019 becomes 10.01.
        // Without a currency the raw value is returned.
        return returnAmount == null
                ? null
                : currency == null ? returnAmount : returnAmount.setScale(currency.getE(), RoundingMode.DOWN);
    }
    /**
     * Устанавливает сумму, которая будет возвращена
     *
     * @param returnAmount сумма, которая будет возвращена
     */
    public void setReturnAmount(Double returnAmount) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 is stored as 0.1 and not as its
        // binary expansion.
        if (returnAmount != null)
            this.returnAmount = BigDecimal.valueOf(returnAmount);
        else
            this.returnAmount = null;
    }
    /**
     * Raw string setter, kept private. Callers use the JSONObject overload.
     */
    private void setAuxData(String auxData) {
        this.auxData = auxData;
    }
    /**
     * Устанавливает дополнительные данные для операции
     * @param auxData дополнительные данные для операции
     */
    public void setAuxData(JSONObject auxData) {
        setAuxData(auxData == null ? null : auxData.toString());
    }
    /**
     * Возвращает дополнительные данные для операции
     * @return дополнительные данные для операции
     */
    public JSONObject getAuxData() {
        // Blank or unparseable stored data yields null instead of an exception.
        if (auxData != null && auxData.trim().length() > 0) {
            try {
                return new JSONObject(auxData);
            } catch (JSONException ignored) {
            }
        }
        return null;
    }
    /**
     * Возвращает email на который отправить электронную копию чека
     * @return email на который отправить электронную копию чека
     */
    public String getReceiptEmail() {
        return receiptEmail;
    }
    /**
     * Устанавливает email на который отправить электронную копию чека
     * @param receiptEmail email на который отправить электронную копию чека
     */
    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }
    /**
     * Возвращает мобильный телефон, на который отправить электронную копию чека
     * @return мобильный телефон, на который отправить электронную копию чека
     */
    public String getReceiptPhone() {
        return receiptPhone;
    }
    /**
     * Устанавливает мобильный телефон, на который отправить электронную копию чека
     * @param receiptPhone мобильный телефон, на который отправить электронную копию чека
     */
    public void setReceiptPhone(String receiptPhone) {
        this.receiptPhone = receiptPhone;
    }
    /**
     * Возвращает внешний ID запроса
     * @return внешний ID запроса
     */
    public String getExtID() {
        return extID;
    }
    /**
     * Устанавливает внешний ID запроса
     * @param extID внешний ID запроса
     */
    public void setExtID(String extID) {
        this.extID = extID;
    }
    /**
     * Возвращает ERN пользователя
     * @return ERN пользователя
     */
    public int getErn() {
        return ern;
    }
    /**
     * Устанавливает ERN пользователя
     * @param ern ERN пользователя
     */
    public void setErn(int ern) {
        this.ern = ern;
    }
    /**
     * Возвращает флаг отказа от ожидания подписи
     * @return флаг отказа от ожидания подписи
     */
    public boolean isSuppressSignatureWaiting() {
        return suppressSignatureWaiting;
    }
    /**
     * Устанавливает флаг отказа от ожидания подписи
     * @param suppressSignatureWaiting флаг отказа от ожидания подписи
     * @return объект для последующей настройки
     */
    public ReversePaymentContext setSuppressSignatureWaiting(boolean suppressSignatureWaiting) {
        this.suppressSignatureWaiting = suppressSignatureWaiting;
        return this;
    }
    /**
     * Добавляет информацию о покупке в дополнительные данные операции
     *
     * @param purchase покупка
     * @return успешность операции
     */
    public boolean putPurchase(Purchase purchase) {
        // Unparseable existing aux data is replaced by a new object. Purchases are appended with
        // no duplicate check. auxData changes only when true is returned.
        try {
            JSONObject jopAuxData = null;
            if (auxData != null && auxData.trim().length() > 0) {
                try {
                    jopAuxData = new JSONObject(auxData);
                } catch (JSONException ignored) {
                }
            }
            if (jopAuxData == null) {
                jopAuxData = new JSONObject();
            }
            // If "Purchases" exists but is not an array, getJSONArray throws, false is returned
            // and auxData stays as it was.
            if (!jopAuxData.has("Purchases") || jopAuxData.getJSONArray("Purchases") == null) {
                JSONArray jsonArrayPurchases = new JSONArray();
                jopAuxData.put("Purchases", jsonArrayPurchases);
            }
            JSONArray jsonArrayPurchases = jopAuxData.getJSONArray("Purchases");
            if (jsonArrayPurchases != null) {
                jsonArrayPurchases.put(purchase.getJSON());
                auxData = jopAuxData.toString();
                return true;
            }
        } catch (JSONException ignored) {
        }
        return false;
    }
    /**
     * Добавляет значение в коллекцию тегов счета
     *
     * @param tag   код тега
     * @param value значение тега
     * @return успешность операции
     */
    public boolean putInvoiceTag(int tag, Object value) {
        // Tags are keyed by the decimal string of the tag code, so putting the same tag again
        // overwrites its value. Failure handling matches putPurchase.
        try {
            JSONObject jopAuxData = null;
            if (auxData != null && auxData.trim().length() > 0) {
                try {
                    jopAuxData = new JSONObject(auxData);
                } catch (JSONException ignored) {
                }
            }
            if (jopAuxData == null) {
                jopAuxData = new JSONObject();
            }
            if (!jopAuxData.has("Tags") || jopAuxData.getJSONObject("Tags") == null) {
                jopAuxData.put("Tags", new JSONObject());
            }
            JSONObject jsonTags = jopAuxData.getJSONObject("Tags");
            if (jsonTags != null) {
                jsonTags.put(String.valueOf(tag), value);
                auxData = jopAuxData.toString();
                return true;
            }
        } catch (JSONException ignored) {
        }
        return false;
    }
    /**
     * Возвращает код зарегистрированного эквайера для проведения данной операции
     * @return код зарегистрированного эквайера для проведения данной операции
     */
    public String getAcquirerCode() {
        return acquirerCode;
    }
    /**
     * Устанавливает код зарегистрированного эквайера для проведения данной операции
     * @param acquirerCode код зарегистрированного эквайера для проведения данной операции
     * @return объект для последующей настройки
     */
    public ReversePaymentContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }

    public void setNFC(boolean value) {
        this.nfcOnly = value;
    }

    public boolean getNFC() {
        return nfcOnly;
    }
}
