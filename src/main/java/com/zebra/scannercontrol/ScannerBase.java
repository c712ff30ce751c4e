/*
 * Holds the identity and state of one scanner link and forwards its decode and image data to a
 * single SDK handler shared by every link. Subclasses supply cleanup, command processing and raw
 * data transfer. The copy constructor moves identity, connection type and decode mode into a new
 * link object.
 */
package com.zebra.scannercontrol;

import android.content.Context;

/**
 * What every scanner link keeps: its names, address, serial number, connection type, decode data mode, the
 * SDK it reports to, and the commands each link must run.
 */
abstract class ScannerBase {

    /**
     * Static, so one handler serves every link; it is set through setSdkHandler, and until then
     * barcodeEvent and imageEvent drop their data.
     */
    private static SDKHandler sdkHandler;

    protected Context context;
    private int scannerId;
    private String scannerName;
    private String scannerAddress;
    private String scannerModel;
    private String serialNumber;
    private String version;
    private boolean initializing;
    /**
     * Volatile, so a flag set by one thread is seen by another thread reading isUpdatingFirmware
     * without extra locking.
     */
    private volatile boolean updatingFirmware;
    private DCSSDKDefs.DCSSDK_CONN_TYPES connectionType;
    /**
     * New links start with RAW_ADF_DATA_OFF until setBarcodeFlags changes it; the copy constructor
     * carries the source's mode over.
     */
    private DecodeMode barcodeFlags = DecodeMode.RAW_ADF_DATA_OFF;

    ScannerBase(Context context) {
        this.context = context;
    }

    /**
     * Copies every field except initializing and updatingFirmware, so the copy starts with both
     * false whatever the source's state.
     */
    ScannerBase(ScannerBase other) {
        this.context = other.context;
        this.scannerId = other.scannerId;
        this.scannerName = other.scannerName;
        this.scannerAddress = other.scannerAddress;
        this.scannerModel = other.scannerModel;
        this.serialNumber = other.serialNumber;
        this.version = other.version;
        this.connectionType = other.connectionType;
        this.barcodeFlags = other.barcodeFlags;
    }

    static void setSdkHandler(SDKHandler handler) {
        sdkHandler = handler;
    }

    static SDKHandler getSdkHandler() {
        return sdkHandler;
    }

    public abstract void cleanUp();

    abstract DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket commandPacket, ApduResponse response, boolean isRsmAttr);

    /**
     * Sends firmware data as it is, outside of commands.
     */
    abstract DCSSDKDefs.DCSSDK_RESULT handleRawData(byte[] cmdPayload, boolean isReponseSupported);

    /**
     * Whether the link takes firmware as raw data (handleRawData).
     */
    abstract boolean isCommandSupported();

    /**
     * Decode data from the scanner: the SDK hands it to the app.
     */
    void barcodeEvent(byte[] data, int type) {
        // Reads the static handler each call, so data arriving before setSdkHandler, or after it
        // is set to null, is discarded rather than queued.
        if (sdkHandler != null) {
            // Passes this link so the handler can tell which scanner sent the data; type is
            // forwarded unchanged.
            sdkHandler.onBarcodeData(this, data, type);
        }
    }

    void imageEvent(byte[] data) {
        if (sdkHandler != null) {
            // Unlike barcodeEvent, the image bytes go out without the sending link.
            sdkHandler.onImageData(data);
        }
    }

    int getScannerId() {
        return scannerId;
    }

    void setScannerId(int scannerId) {
        this.scannerId = scannerId;
    }

    String getScannerName() {
        return scannerName;
    }

    void setScannerName(String scannerName) {
        this.scannerName = scannerName;
    }

    void setScannerAddress(String scannerAddress) {
        this.scannerAddress = scannerAddress;
    }

    String getScannerModel() {
        return scannerModel;
    }

    void setScannerModel(String scannerModel) {
        this.scannerModel = scannerModel;
    }

    String getSerialNumber() {
        return serialNumber;
    }

    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    void setVersion(String version) {
        this.version = version;
    }

    /**
     * Applies a configuration version to the link, as setVersion does.
     */
    void applyConfig(String config) {
        setVersion(config);
    }

    void setInitializing(boolean initializing) {
        this.initializing = initializing;
    }

    boolean isUpdatingFirmware() {
        return updatingFirmware;
    }

    void setUpdatingFirmware(boolean updatingFirmware) {
        this.updatingFirmware = updatingFirmware;
    }

    DCSSDKDefs.DCSSDK_CONN_TYPES getConnectionType() {
        return connectionType;
    }

    void setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES connectionType) {
        this.connectionType = connectionType;
    }

    DecodeMode getBarcodeFlags() {
        return barcodeFlags;
    }

    void setBarcodeFlags(DecodeMode barcodeFlags) {
        this.barcodeFlags = barcodeFlags;
    }
}
