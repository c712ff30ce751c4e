package ibox.pro.sdk.external.hardware.reader.qpos;

import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;

import java.util.Hashtable;

// INTERIM: waits for com.gardazo.xpos.QPOSService (part 10).
public class QPOSHandler implements IReaderHandler {

    @Override
    public void setListener(ReaderListener listener) { }

    @Override
    public void start() { }

    @Override
    public void stop() { }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    @Override
    public boolean isConnected() { return false; }

    @Override
    public void finalizeTransaction() { }

    @Override
    public boolean canDetectChip() { return false; }

    @Override
    public boolean isEMVSupported() { return false; }

    @Override
    public boolean isNFCSupported() { return false; }

    @Override
    public void setAcceptEMV(boolean accept) { }

    @Override
    public void setAcceptNFC(boolean accept) { }

    @Override
    public void setAcceptSwipe(boolean accept) { }

    @Override
    public void setAmount(ChipTransactionType chipTransactionType, double amount, String currencyCode, int currencyE) { }

    @Override
    public void setCurrencyName(String currencyName) { }

    @Override
    public void requestInsertCard() { }

    @Override
    public void startEMVTransaction(ChipTransactionType chipTransactionType, double amount, String currencyCode, int currencyE) { }

    @Override
    public void startAutoConfig() { }

    @Override
    public void setCustomReaderParams(Hashtable<String, Object> params) { }

    @Override
    public void setMifareBlockaddr(String blockaddr) { }

    @Override
    public void setMifareKeyValue(String keyValue) { }

    @Override
    public void setMifareLen(int dataLen) { }

    @Override
    public void doMifareCard(String paras, int timeout) { }

    @Override
    public String getMifareStatusMsg() { return null; }

    @Override
    public void powerOnNFC(int isEncrypt, int timeout) { }

    @Override
    public void powerOffNFC(int timeout) { }

    @Override
    public void sendApduByNFC(String apduString, int timeout) { }

    public void beep(int n) { }
}
