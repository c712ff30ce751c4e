package com.zebra.scannercontrol;

import java.util.List;

/**
 * The control surface of the SDK. Both getAvailableScannersList and getActiveScannersList come in
 * two forms. One fills a list that the caller passes in and reports a result code. The other
 * returns a new list. The opcode-in-XML call has three forms. The scanner-ID form is deprecated.
 * The form with outXML writes the response into that builder and returns a status. The
 * two-argument form returns the response XML as a String. Events are turned on and off with a
 * notifications mask, and they are delivered only to the delegate set by dcssdkSetDelegate. Both
 * getPairingBarcode overloads return a BarCodeView. One of them also takes an imaging mode string.
 */
public interface IDcsSdkApi {

    /**
     * Establishes communication session with scanner with given ID
     *
     * @param scannerID Scanner's ID
     * @return STATUS_OK on success
     * STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerID);

    /**
     * Terminates communication session with scanner with given ID
     *
     * @param scannerID Scanner's ID
     * @return STATUS_OK on success
     * STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerID);

    /**
     * Adds scanner event into event's listener list
     *
     * @param notificationsMask Event's identifier
     * @return STATUS_OK on success
     * STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkSubsribeForEvents(int notificationsMask);

    /**
     * Sets delegate object
     *
     * @param delegate Delegate object to support receiving scanner's events
     * @return STATUS_OK on success
     * STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkSetDelegate(IDcsSdkApiDelegate delegate);

    /**
     * Gets scanners list
     *
     * @param scanners [OUT] List of available scanners objects
     * @return STATUS_OK if got available scanners
     * DCSSDKDefs.DCSSDK_RESULT_FAILURE if no scanner available
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkGetAvailableScannersList(List<DCSScannerInfo> scanners);

    /**
     * Gets active scanners list
     *
     * @param scanners [OUT] List of active scanners objects
     * @return STATUS_OK if got available scanners
     * DCSSDKDefs.DCSSDK_RESULT_FAILURE if no scanner available
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkGetActiveScannersList(List<DCSScannerInfo> scanners);

    /**
     * Starts scanning for newly arrivals BT devices.
     *
     * @return STATUS_OK on success
     * STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkStartScanForAvailableDevices();

    /**
     * Stops device scanning operation
     *
     * @return STATUS_OK on success
     * STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkStopScanningDevices();

    /**
     * Sets client's operation mode indicator
     *
     * @param appMode Specifies if scanner is in color and NIR (DCSSDK_MODE_DUAL)
     *                / NIR only (DCSSDK_MODE_NIR_ONLY) / color only (DCSSDK_MODE_COLOR_ONLY)
     * @return STATUS_OK on success
     * STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE appMode);

    /**
     * Gets communication library version
     *
     * @return String with library version
     */
    String dcssdkGetVersion();

    /**
     * Sets auto communication session establishment after disconnected communication session
     *
     * @param enableAutomaticSessionReestablishment Communication session enabled indicator
     * @param scannerId                             ID of the scanner to be updated
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkEnableAutomaticSessionReestablishment(boolean enableAutomaticSessionReestablishment, int scannerId);

    /**
     * Sets Bluetooth address of BT adaptor to communicate with
     *
     * @param btAddress BT address string
     * @return DCSSDK_RESULT_SUCCESS if Storing BT address done successfully
     * DCSSDK_RESULT_FAILURE if Saving address failed
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkSetBTAddress(String btAddress);

    /**
     * Clears Bluetooth address
     *
     * @return DCSSDK_RESULT_SUCCESS if Clearing BT address done successfully
     * DCSSDK_RESULT_FAILURE if clearing address failed
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkClearBTAddress();

    /**
     * Gets available scanners list
     *
     * @return List of available scanners objects
     */
    List<DCSScannerInfo> dcssdkGetAvailableScannersList();

    /**
     * Gets active scanners list
     *
     * @return List of active scanners objects
     */
    List<DCSScannerInfo> dcssdkGetActiveScannersList();

    /**
     * Unsubscribes from events
     *
     * @param notificationsMask Event's identifier
     * @return STATUS_OK on success
     * STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkUnsubsribeForEvents(int notificationsMask);

    /**
     * Closes communication library
     *
     * @return STATUS_OK on success
     * STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkClose();

    /**
     * Starts scanning for available BT devices.
     *
     * @return STATUS_OK on success
     * STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkStartScanForTopologyChanges();

    /**
     * Gets scanner barcode used for pairing to a device with given protocol and config
     *
     * @param protocol Desired BT protocol to use
     * @param config   Scanner configurations used for scanner barcode generation
     * @return BarCodeView Object holding barcode related objects
     */
    BarCodeView dcssdkGetPairingBarcode(DCSSDKDefs.DCSSDK_BT_PROTOCOL protocol, DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG config);


    /**
     * Gets scanner barcode used for pairing to a device with given protocol, config and imaging mode
     *
     * @param protocol       Desired BT protocol to use
     * @param config         Scanner configurations used for scanner barcode generation
     * @param strImagingMode Imaging mode
     * @return BarCodeView Object holding barcode related objects
     */
    BarCodeView dcssdkGetPairingBarcode(DCSSDKDefs.DCSSDK_BT_PROTOCOL protocol, DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG config, String strImagingMode);

    /**
     * Methods for image type scanners supporting NSM and SNAPI
     * Sets snapi mode for further communication with Image scanner.
     *
     * @return BarcodeView object holding barcode images
     */
    BarCodeView dcssdkGetUSBSNAPIWithImagingBarcode();

    /**
     * Used to execute Command OpCode in XML
     *
     * @param opCode       Command OpCode
     * @param inXML        Command XML
     * @param outXML       Response XML
     * @param	scannerID - The scanner to send the command to
     * @return STATUS_OK on success
     * 		   STATUS_FALSE on failure
     */
    @Deprecated
    DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML, int scannerID);

    /**
     * Used to execute SSI Command OpCode in XML
     *
     * @param opCode       Command OpCode
     * @param inXML        Command XML
     * @param outXML       Response XML
     * @param scannerID    The scanner to send the command to
     * @return STATUS_OK on success
     * 			STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT    dcssdkExecuteSSICommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML, int scannerID);

    /**
     * Used to execute Command OpCode in XML
     *
     * @param opCode       Command OpCode
     * @param inXML        Command XML
     * @param outXML       Response XML
     * @return STATUS_OK on success
     * 		   STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML, StringBuilder outXML);


    /**
     * Used to execute Command OpCode in XML
     *
     * @param opCode       Command OpCode
     * @param inXML        Command XML
     * @return Response XML
     */
    String dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXML);

    /**
     * Enables or Disable available scanners detection
     *
     * @param enable - true - enables device's connection manager to detect available BT SNAPI scanners
     * available USB SNAPI scanners and Zebra scanners,
     * false - does not detect any scanners.
     * @return STATUS_OK on success	;		STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT    dcssdkEnableAvailableScannersDetection (boolean enable);

    /**
     * Enables bluetooth scanners discovery
     *
     * @param enable - true - enables device's bluetooth connection manager to detect available BT SNAPI scanners, false- does not detect any bluetooth scanners.
     * @return STATUS_OK on success	;		STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkEnableBluetoothScannersDiscovery (boolean enable);

    /**
     * Sets IDC handling configuration
     *
     * @param idcConfig - configuration to apply
     * @return STATUS_OK on success	;		STATUS_FALSE on failure
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkSetIDCConfig (IDCConfig idcConfig);

    /**
     * Gets IDC handling configuration
     *
     * @return Current IDC handling configuration
     */
    IDCConfig dcssdkGetIDCConfig();

    /**
     * Set the STC enabled State
     *
     * @param isEnabled - OFF -> STC Disabled Which ensures that Auto Encryption is Disabled
     *                 For secure Connections, AutoEncryption should be made Disabled to
     *                 Avoid scan data loss during the BT profile switch from HID to SPP-R.
     *                 ON -> STC Enabled which ensures that it is controllable over STC
     *                 SSI command for AutoEncryption.
     * @return DCSSDK_RESULT_SUCCESS if the STC state setting Done successfully
     *                  DCSSDK_RESULT_FAILURE if setting the state failed
     */
    DCSSDKDefs.DCSSDK_RESULT dcssdkSetSTCEnabledState(boolean isEnabled);
}
