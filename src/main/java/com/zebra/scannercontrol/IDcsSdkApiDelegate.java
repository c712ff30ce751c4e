package com.zebra.scannercontrol;

/**
 * Callback interface set through dcssdkSetDelegate. Scanners appear and disappear with a full
 * DCSScannerInfo, but termination and disappearance events carry only the scanner ID. A listener
 * should therefore map IDs back to scanners it has already seen. Video and image events pass a
 * size next to the byte array. The binary data event carries no symbology, unlike the barcode
 * event.
 */
public interface IDcsSdkApiDelegate {

    /**
     * Fired upon availability of a new scanner
     *
     * @param availableScanner Available scanner
     */
    public void dcssdkEventScannerAppeared(DCSScannerInfo availableScanner);

    /**
     * Fired upon auxiliary scanner being appeared
     *
     * @param prevScannerInfo      Local copy of scanner's information
     * @param newAuxScannerAppeard Auxiliary scanner
     */
    public void dcssdkEventAuxScannerAppeared(DCSScannerInfo prevScannerInfo, DCSScannerInfo newAuxScannerAppeard);

    /**
     * Fired upon established communication session
     *
     * @param availableScanner Scanner with established communication session
     */
    public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo availableScanner);

    /**
     * Fired upon communication session termination with scanner
     *
     * @param scannerID Scanner's ID
     */
    public void dcssdkEventCommunicationSessionTerminated(int scannerID);

    /**
     * Fired upon scanner disappearance event
     *
     * @param scannerID Scanner's ID
     */
    public void dcssdkEventScannerDisappeared(int scannerID);

    /**
     * Fired upon barcode data availability
     *
     * @param barcodeData Barcode data received from scanner
     * @param barcodeType Barcode symbology
     * @param fromScannerID Scanner's ID
     */
    public void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int fromScannerID);

    /**
     * Fired upon Video frame availability
     *
     * @param videoFrame     Video frame received from scanner
     * @param frameSize Video frame size
     */
    public void dcssdkEventVideo(byte[] videoFrame, int frameSize);

    /**
     * Fired upon image availability
     *
     * @param imageData Image data received from scanner
     * @param imageSize Image data's size
     */
    public void dcssdkEventImage(byte[] imageData, int imageSize);

    /**
     * Fired upon firmware update
     *
     * @param event Firmware update event
     */
    public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent event);

    /**
     * Fired upon binary data availability
     *
     * @param barcodeData Data received from scanner
     * @param fromScannerID Scanner's ID
     */
    public void dcssdkEventBinaryData(byte[] barcodeData,  int fromScannerID);

}
