package com.zebra.scannercontrol;

import java.util.HashMap;

/**
 * Holds what is known about one scanner. The setters are package-private, so code outside this
 * package can only read these values.
 */
public class DCSScannerInfo {

    /**
     * Scanner's ID
     */
    private int scannerID;

    /**
     * Scanner's model
     */
    private String scannerModel;

    /**
     * Scanner's name
     */
    private String scannerName;

    /**
     * Scanner's connection type
     */
    private DCSSDKDefs.DCSSDK_CONN_TYPES connectionType;

    /**
     * Scanner's active or not
     */
    private boolean active;

    /**
     * Scanner's autocommunication flag
     */
    private boolean autoCommunicationSessionReestablishment;

    /**
     * Scanner's hardware serial number
     */
    private String scannerHWSerialNumber;
    
    /**
     * Device's auxiliary scanners dictionary
     */
    HashMap<Integer, DCSScannerInfo> auxiliaryScanners;


    /**
     * Gets device's auxiliary scanners
     *
     * @return HashMap of auxiliary scanners
     */
    public HashMap<Integer, DCSScannerInfo> getAuxiliaryScanners ()
    {
        // Returns the stored map itself, not a copy, so changes made through it are seen by this
        // object. There is no setter, so only code in this package can assign it.
        return auxiliaryScanners;
    }

    /**
     * Gets scanner's connection type
     *
     * @return Scanner's connection type
     */
    public DCSSDKDefs.DCSSDK_CONN_TYPES getConnectionType ()
    {
        return connectionType;
    }

    /**
     * Gets scanner's hardware serial number
     *
     * @return Hardware serial number of the scanner
     */
    public String getScannerHWSerialNumber ()
    {
        return scannerHWSerialNumber;
    }

    /**
     * Gets scanner's ID
     *
     * @return Scanner's ID
     */
    public int getScannerID ()
    {
        // This is the ID that the scannerID and fromScannerID parameters of the SDK calls and
        // events refer to.
        return scannerID;
    }

    /**
     * Gets scanner's model
     *
     * @return Scanner's model
     */
    public String getScannerModel ()
    {
        return scannerModel;
    }

    /**
     * Gets scanner's name
     *
     * @return Scanner's name
     */
    public String getScannerName ()
    {
        return scannerName;
    }

    /**
     * Gets scanner's active status
     *
     * @return true if scanner sets as active
     */
    public boolean isActive ()
    {
        // Only setActive in this package changes this value.
        return active;
    }

    /**
     * Gets scanner's auto communication session establishment flag
     *
     * @return true if autocommunication enabled
     */
    public boolean isAutoCommunicationSessionReestablishment ()
    {
        // The value is whatever was last passed to setAutoCommunicationSessionReestablishment.
        return autoCommunicationSessionReestablishment;
    }


    /**
     * Sets scanner's ID
     */
    void setScannerID (int scannerID)
    {
        this.scannerID = scannerID;
    }

    /**
     * Sets scanner's connection type
     */
    void setConnectionType (DCSSDKDefs.DCSSDK_CONN_TYPES connectionType)
    {
        this.connectionType = connectionType;
    }

    /**
     * Sets scanner's hardware serial number
     */
    void setScannerHWSerialNumber (String scannerHWSerialNumber)
    {
        this.scannerHWSerialNumber = scannerHWSerialNumber;
    }

    /**
     * Sets scanner as active/non active
     */
    void setActive (boolean active)
    {
        this.active = active;
    }

    /**
     * Sets scanner's model
     */
    void setScannerModel (String scannerModel)
    {
        this.scannerModel = scannerModel;
    }

    /**
     * Sets autocommunication enabled flag
     */
    void setAutoCommunicationSessionReestablishment (boolean autoCommunicationSessionReestablishment)
    {
        this.autoCommunicationSessionReestablishment = autoCommunicationSessionReestablishment;
    }

    /**
     * Sets scanner's name
     */
    void setScannerName (String scannerName)
    {
        this.scannerName = scannerName;
    }
}
