/*
 * Holds terminal details as plain fields with protected accessors and writes them out as one line
 * of JSON-style text in toString. Nothing is checked or derived. Each getter returns whatever was
 * last set, or null if the field was never set, except dlResult, which is false.
 */
package com.gardazo.xpos;

public class TerminalInfo {
    private String brand;
    private String mcrResult;
    private String iccResult;
    private String terminalNoResult;
    private String model;
    private String sdkVersion;
    private String audioVersion;
    private String communicationMode;
    private String terminalNo;
    /**
     * Stays false until setDlResult is called, so an unset value can't be told apart from a real
     * false.
     */
    private boolean dlResult;
    private String tradingHours;
    private String date;

    protected String getDate() {
        return date;
    }

    protected void setDate(String date) {
        this.date = date;
    }

    protected String getTerminalNo() {
        return terminalNo;
    }

    protected void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    protected String getSdkVersion() {
        return sdkVersion;
    }

    protected void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    protected String getAudioVersion() {
        return audioVersion;
    }

    protected void setAudioVersion(String audioVersion) {
        this.audioVersion = audioVersion;
    }

    protected String getBrand() {
        return brand;
    }

    protected void setBrand(String brand) {
        this.brand = brand;
    }

    protected String getModel() {
        return model;
    }

    protected void setModel(String model) {
        this.model = model;
    }

    protected String getMcrResult() {
        return mcrResult;
    }

    protected void setMcrResult(String mcrResult) {
        this.mcrResult = mcrResult;
    }

    protected String getIccResult() {
        return iccResult;
    }

    protected void setIccResult(String iccResult) {
        this.iccResult = iccResult;
    }

    protected String getTerminalNoResult() {
        return terminalNoResult;
    }

    protected void setTerminalNoResult(String terminalNoResult) {
        this.terminalNoResult = terminalNoResult;
    }

    protected String getCommunicationMode() {
        return communicationMode;
    }

    protected void setCommunicationMode(String communicationMode) {
        this.communicationMode = communicationMode;
    }

    protected boolean isDlResult() {
        return dlResult;
    }

    protected void setDlResult(boolean dlResult) {
        this.dlResult = dlResult;
    }

    protected String getTradingHours() {
        return tradingHours;
    }

    protected void setTradingHours(String tradingHours) {
        this.tradingHours = tradingHours;
    }

    @Override
    public String toString() {
        // The keys are fixed strings and not all of them match the field names. For example, date
        // is written as mDate, mcrResult as MCRResult, iccResult as ICCResutl and terminalNoResult
        // as GetterminalNoResult. Any reader of this text must use these exact keys. Every value
        // is quoted, the boolean included, and an unset field prints as the text null inside
        // quotes.
        return "{\"mDate\":\"" + date + "\"," +
                "\"terminalNo\":\"" + terminalNo + "\"," +
                "\"sdkVersion\":\"" + sdkVersion + "\"," +
                "\"audioVersion\":\"" + audioVersion + "\"," +
                "\"brand\":\"" + brand + "\"," +
                "\"model\":\"" + model + "\"," +
                "\"MCRResult\":\"" + mcrResult + "\"," +
                "\"ICCResutl\":\"" + iccResult + "\"," +
                "\"GetterminalNoResult\":\"" + terminalNoResult + "\"," +
                "\"communicationMode\":\"" + communicationMode + "\"," +
                "\"DLResult\":\"" + dlResult + "\"," +
                "\"tradingHours\":\"" + tradingHours + "\"}";

    }

}
