/*
 * Carries the outcome of a payment back to the caller. Package code fills it through setters, some
 * of which return this for chaining, and public getters expose the transaction, schedule item,
 * signature flag, terminal name, EMV tags and attached card.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.LinkedCard;
import ibox.pro.sdk.external.entities.ScheduleItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.Serializable;
import java.util.HashMap;

public final class PaymentResultContext implements Serializable {
    private static final long serialVersionUID = 610843875195884412L;

    private String deferredData;
    private String cardHash;
    private String tranId;
    private TransactionItem transactionItem;
    private ScheduleItem scheduleItem;
    private boolean requiresSignature;
    private String terminalName;
    private HashMap<String, String> emvData;
    private LinkedCard attachedCard;

    public PaymentResultContext() {

    }

    public String getTranId() {
        // Prefers the transaction item's ID and falls back to the separately set tranId only when
        // no item is present, so setTranId has no visible effect once an item is set.
        return transactionItem == null ? tranId : transactionItem.getID();
    }


    public String getDeferredData() { return deferredData; }
    public String getCardHash() { return cardHash; }


    /**
     * Returns this so that several of these setters can be chained when filling a result.
     */
    PaymentResultContext setDeferredData(String data) {
        deferredData = data;
        return this;
    }

    PaymentResultContext setCardHash(String value) {
        cardHash = value;
        return this;
    }

    PaymentResultContext setTranId(String value) {
        tranId = value;
        return this;
    }

    public TransactionItem getTransactionItem() {
        return transactionItem;
    }

    void setTransactionItem(TransactionItem transactionItem) {
        this.transactionItem = transactionItem;
    }

    public ScheduleItem getScheduleItem() {
        return scheduleItem;
    }

    void setScheduleItem(ScheduleItem scheduleItem) {
        this.scheduleItem = scheduleItem;
    }

    /**
     * Signature is required for the current payment
     */
    public boolean isRequiresSignature() {
        return requiresSignature;
    }

    void setRequiresSignature(boolean requiresSignature) {
        this.requiresSignature = requiresSignature;
    }

    public String getTerminalName() {
        return terminalName;
    }

    void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    /**
     * Text tags from EMV chip
     */
    public HashMap<String, String> getEmvData() {
        return emvData;
    }

    void setEmvData(HashMap<String, String> emvData) {
        this.emvData = emvData;
    }

    /**
     * @return Card which was linked to the session user
     */
    public LinkedCard getAttachedCard() {
        return attachedCard;
    }

    /**
     * @param attachedCard Card which was linked to the session user
     */
    public void setAttachedCard(LinkedCard attachedCard) {
        this.attachedCard = attachedCard;
    }
}
