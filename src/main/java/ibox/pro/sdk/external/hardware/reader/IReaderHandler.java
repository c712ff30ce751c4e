/*
 * Declares what PaymentController needs from a card reader: a life cycle of start, stop, pause and
 * resume, which card inputs to accept, the amount of a chip operation, waiting for a card,
 * starting the EMV flow, and low-level Mifare and NFC commands. Apart from the few query methods,
 * these calls return nothing, and their outcomes arrive later as listener callbacks.
 */
package ibox.pro.sdk.external.hardware.reader;

import java.util.Hashtable;

/**
 * A card reader driven by PaymentController; it reports through its ReaderListener.
 */
public interface IReaderHandler {

    /**
     * Tells the reader which kind of chip operation the amount passed with it belongs to.
     */
    enum ChipTransactionType {
        SALE,
        CANCEL,
        RETURN
    }

    void setListener(ReaderListener listener);

    void start();

    void stop();

    void pause();

    void resume();

    boolean isConnected();

    void finalizeTransaction();

    boolean canDetectChip();

    boolean isEMVSupported();

    boolean isNFCSupported();

    void setAcceptEMV(boolean accept);

    void setAcceptNFC(boolean accept);

    void setAcceptSwipe(boolean accept);

    void setAmount(ChipTransactionType chipTransactionType, double amount, String currencyCode, int currencyE);

    void setCurrencyName(String currencyName);

    void requestInsertCard();

    void startEMVTransaction(ChipTransactionType chipTransactionType, double amount, String currencyCode, int currencyE);

    void startAutoConfig();

    void setCustomReaderParams(Hashtable<String, Object> params);

    void setMifareBlockaddr(String blockaddr);

    void setMifareKeyValue(String keyValue);

    void setMifareLen(int dataLen);

    void doMifareCard(String paras, int timeout);

    String getMifareStatusMsg();

    void powerOnNFC(int isEncrypt, int timeout);

    void powerOffNFC(int timeout);

    void sendApduByNFC(String apduString, int timeout);
}
