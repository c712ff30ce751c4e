/*
 * Carries out a cancel or refund of an earlier transaction. It keeps the caller's
 * ReversePaymentContext and the transaction being reversed, and answers the base operation's
 * questions about amount, currency, reader use and accepted card inputs. setTran2cancel must come
 * before isCNP, isPartial, isOrphan, getAllowedInputTypes and submit, since they all read that
 * transaction. submit chooses one server request: a re-submit or a history lookup for TTK and
 * SOFTPOS readers when a reader is required, otherwise an orphan, card-not-present or ordinary
 * reverse request.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.entities.TransactionItem;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

class ReverseOperation extends AbstractOperation {
    /**
     * The context is stored by reference, not copied, so setters called here (return amount,
     * action) change the caller's object too.
     */
    private ReversePaymentContext reversePaymentContext;
    /**
     * getAllowedInputTypes builds this set once and never rebuilds it, so it reflects the
     * transaction set when it was first asked for. onlyCardInputAllowed reads the field directly
     * and sees null until then.
     */
    private HashSet<PaymentController.PaymentInputType> allowedInputTypes;
    private TransactionItem tran2cancel;
    /**
     * Set after submission through setTransactionID. While it is null, getTransactionID falls back
     * to the transaction ID held in the context.
     */
    private String resultTranID;
    /**
     * submit passes this ID when the reader is TTK or SOFTPOS.
     */
    private String extOperationID;

    ReverseOperation(SessionData sessionData, ReversePaymentContext reversePaymentContext) {
        super(sessionData);
        this.reversePaymentContext = reversePaymentContext;
    }

    ReversePaymentContext getContext() {
        return reversePaymentContext;
    }

    ReverseOperation setTran2cancel(TransactionItem tran2cancel) {
        this.tran2cancel = tran2cancel;
        // The return amount is filled only when the caller left it unset, so a full reversal is
        // the default. For example, an effective amount of 150.00 with no amount set gives a
        // return of 150.00, while a caller-set 40.00 is kept.
        if (reversePaymentContext.getReturnAmount() == null)
            reversePaymentContext.setReturnAmount(tran2cancel.getAmountEff());

        return this;
    }

    TransactionItem getTran2Cancel() {
        return tran2cancel;
    }

    boolean isCNP() {
        TransactionItem tran = getTran2Cancel();

        // Card-not-present applies when the transaction allows a partial CNP cancel, or when it
        // allows a CNP cancel and the reversal is full.
        return tran != null && (
                tran.canCancelCNPPartial() || (tran.canCancelCNP() && !isPartial())
        );
    }

    boolean isPartial() {
        // Both amounts are rounded half-up to the currency's decimal places before comparing. With
        // 2 places, returning 40.00 of 100.00 is partial, while returning 100.00 is not. The
        // comparison uses getAmount, whereas setTran2cancel defaults the return from getAmountEff.
        return BigDecimal.valueOf(reversePaymentContext.getReturnAmount())
                .setScale(reversePaymentContext.getCurrency().getE(), RoundingMode.HALF_UP)
                .compareTo(BigDecimal.valueOf(getTran2Cancel().getAmount())
                        .setScale(reversePaymentContext.getCurrency().getE(), RoundingMode.HALF_UP)
                ) < 0;
    }

    boolean isOrphan() {
        // A transaction with no ID counts as orphan, which sends submit down the orphan request
        // that carries no transaction ID.
        return StringUtils.isEmpty(getTran2Cancel().getID());
    }

    HashSet<PaymentController.PaymentInputType> getAllowedInputTypes() {
        // If no transaction is set yet, the field stays null and the set is built on a later call.
        if (allowedInputTypes == null) {
            TransactionItem tran = getTran2Cancel();
            if (tran != null) {
                allowedInputTypes = new HashSet<>();
                // Return types supplied with the transaction take priority. Otherwise chip and
                // contactless payments are reversed by swipe, and any other input is reversed by
                // the same type: a CHIP payment yields {SWIPE}, a CASH payment yields {CASH}.
                if ((tran.getCancelReturnTypes() != null)) {
                    allowedInputTypes.addAll(tran.getCancelReturnTypes());
                }
                else {
                    if (tran.getInputType() == PaymentController.PaymentInputType.CHIP || tran.getInputType() == PaymentController.PaymentInputType.NFC) {
                        allowedInputTypes.add(PaymentController.PaymentInputType.SWIPE);
                    }
                    else {
                        allowedInputTypes.add(tran.getInputType());
                    }
                }
            }
        }

        return allowedInputTypes;
    }

    boolean onlyCardInputAllowed() {
        // True when the set is not built yet, or when it holds none of CASH, PREPAID, CREDIT,
        // OUTER_CARD or OTHER.
        return allowedInputTypes == null
                || !(allowedInputTypes.contains(PaymentController.PaymentInputType.CASH)
                || allowedInputTypes.contains(PaymentController.PaymentInputType.PREPAID)
                || allowedInputTypes.contains(PaymentController.PaymentInputType.CREDIT)
                || allowedInputTypes.contains(PaymentController.PaymentInputType.OUTER_CARD)
                || allowedInputTypes.contains(PaymentController.PaymentInputType.OTHER));
    }

    /**
     * Устанавливает действие для операции
     * @param action действие
     */
    void setAction(PaymentController.ReverseAction action) {
        reversePaymentContext.setAction(action);
    }

    PaymentController.ReverseAction getAction() {
        return reversePaymentContext.getAction();
    }

    @Override
    IReaderHandler.ChipTransactionType getChipTransactionType() {
        // Any action other than CANCEL, including null, maps to RETURN for the chip reader.
        return reversePaymentContext.getAction() == PaymentController.ReverseAction.CANCEL
                ? IReaderHandler.ChipTransactionType.CANCEL
                : IReaderHandler.ChipTransactionType.RETURN;
    }

    @Override
    String getTransactionID() {
        return resultTranID == null ? reversePaymentContext.getTransactionID() : resultTranID;
    }

    @Override
    void setTransactionID(String tranID) {
        resultTranID = tranID;
    }

    @Override
    String getExtOperationID() {
        return extOperationID;
    }

    @Override
    void setExtOperationID(String extOperationID) {
        this.extOperationID = extOperationID;
    }

    @Override
    boolean requireReader() {
        // A card-not-present reversal never needs a reader. Otherwise a reader is needed when only
        // card inputs are allowed, when no input type is chosen yet, or when the chosen type is
        // SWIPE, CHIP or NFC.
        return !isCNP() && (
                onlyCardInputAllowed()
                        || getInputType() == null
                        || getInputType() == PaymentController.PaymentInputType.SWIPE
                        || getInputType() == PaymentController.PaymentInputType.CHIP
                        || getInputType() == PaymentController.PaymentInputType.NFC
        );
    }

    @Override
    boolean acceptSwipe() {
        // The three accept methods build the allowed set on demand, so they return false only when
        // no transaction is set or the type is absent.
        return getAllowedInputTypes() != null && getAllowedInputTypes().contains(PaymentController.PaymentInputType.SWIPE);
    }

    @Override
    boolean acceptEMV() {
        return getAllowedInputTypes() != null && getAllowedInputTypes().contains(PaymentController.PaymentInputType.CHIP);
    }

    @Override
    boolean acceptNFC() {
        return getAllowedInputTypes() != null && getAllowedInputTypes().contains(PaymentController.PaymentInputType.NFC);
    }

    @Override
    double getAmount() {
        // A missing return amount is reported as 0.
        return reversePaymentContext.getReturnAmount() == null ? 0 : reversePaymentContext.getReturnAmount();
    }

    @Override
    PaymentController.Currency getCurrency() {
        return reversePaymentContext.getCurrency();
    }

    @Override
    int getERN() {
        return reversePaymentContext.getErn();
    }

    @Override
    String getDescription() {
        return getTran2Cancel() == null ? null : getTran2Cancel().getDescription();
    }

    @Override
    String getAcquirerCode() { return null; }

    @Override
    APIPaymentActionResult submit(Context context) {
        // When a reader is required, TTK re-submits by extOperationID and SOFTPOS builds its
        // result from a lookup of the transaction with that ID. Any other reader type falls
        // through to the reverse requests below.
        if (requireReader()) {
            if (getReaderType() == PaymentController.ReaderType.TTK)
                return APIClient.Payment.reSubmitByRRN(context, getSessionData(),
                        extOperationID,
                        null,
                        null,
                        null,
                        reversePaymentContext.getAuxData(),
                        null,
                        reversePaymentContext.getReceiptEmail(),
                        reversePaymentContext.getReceiptPhone(),
                        reversePaymentContext.getExtID(),
                        reversePaymentContext.isSuppressSignatureWaiting()
                );
            else if (getReaderType() == PaymentController.ReaderType.SOFTPOS) {
                return APIPaymentActionResult.FromGetHistory(APIClient.Report.getTransactionByID(context,
                        getSessionData(),
                        extOperationID
                ));
            }
        }

        final PaymentController.PaymentInputType inputType = getInputType();

        final String readerType = getReaderTypeString();
        final String readerData = getReaderData();

        // Swipe over chip is requested only when the flag is on and the input is a swipe.
        final boolean allowSwipeOverChip = isAllowSwipeOwerChip() && inputType == PaymentController.PaymentInputType.SWIPE;

        // Orphan takes precedence over CNP, and CNP over the ordinary reverse. Reader data, and
        // reader type in the ordinary request, are sent only for SWIPE, CHIP or NFC input and are
        // null otherwise. The orphan request always sends the reader type string.
        return isOrphan()
                ? APIClient.Reverse.submitOrphan(context,
                getSessionData(),
                getReaderTypeString(),
                inputType != PaymentController.PaymentInputType.SWIPE && inputType != PaymentController.PaymentInputType.CHIP && inputType != PaymentController.PaymentInputType.NFC ? null : readerData,
                allowSwipeOverChip,
                inputType,
                reversePaymentContext.getAction(),
                reversePaymentContext.getReturnAmountBig(),
                reversePaymentContext.getAcquirerCode(),
                reversePaymentContext.getAuxData(),
                reversePaymentContext.getReceiptEmail(),
                reversePaymentContext.getReceiptPhone(),
                reversePaymentContext.getExtID(),
                reversePaymentContext.isSuppressSignatureWaiting()
                )
                : isCNP()
                ? APIClient.Reverse.submitCNP(context,
                getSessionData(),
                getTran2Cancel().getID(),
                isPartial(),
                reversePaymentContext.getReturnAmountBig(),
                reversePaymentContext.getAuxData(),
                reversePaymentContext.getReceiptEmail(),
                reversePaymentContext.getReceiptPhone(),
                reversePaymentContext.getExtID(),
                reversePaymentContext.isSuppressSignatureWaiting()
                )
                : APIClient.Reverse.submit(context,
                getSessionData(),
                getTran2Cancel().getID(),
                inputType != PaymentController.PaymentInputType.SWIPE && inputType != PaymentController.PaymentInputType.CHIP && inputType != PaymentController.PaymentInputType.NFC ? null : readerType,
                inputType != PaymentController.PaymentInputType.SWIPE && inputType != PaymentController.PaymentInputType.CHIP && inputType != PaymentController.PaymentInputType.NFC ? null : readerData,
                allowSwipeOverChip,
                inputType,
                reversePaymentContext.getAction() == null ? null : reversePaymentContext.getAction().getValue(),
                isPartial(),
                reversePaymentContext.getReturnAmountBig(),
                reversePaymentContext.getAuxData(),
                reversePaymentContext.getReceiptEmail(),
                reversePaymentContext.getReceiptPhone(),
                reversePaymentContext.getExtID(),
                reversePaymentContext.isSuppressSignatureWaiting()
                );
    }

    @Override
    Serializable getOperationContext() {
        return reversePaymentContext;
    }
}
