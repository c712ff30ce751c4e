package com.zebra.scannercontrol;

/**
 * A snapshot of one firmware update step, handed to dcssdkEventFirmwareUpdate. The constructor is
 * package-private, so only the SDK creates these events.
 */
public class FirmwareUpdateEvent {

    private DCSSDKDefs.DCSSDK_FU_EVENT_TYPE eventType;
    private int maxRecords;
    private int swComponent;
    private int currentRecord;
    /**
     * Package-private and not final, so code in this package can change the status after the event
     * is built.
     */
    DCSSDKDefs.DCSSDK_RESULT status;
    private DCSScannerInfo scannerInfo;

    FirmwareUpdateEvent (DCSSDKDefs.DCSSDK_FU_EVENT_TYPE eventType, int swComponent, int maxRecords, int currentRecord, int error, DCSSDKDefs.DCSSDK_RESULT status, DCSScannerInfo scannerInfo) {

        this.eventType = eventType;
        this.maxRecords = maxRecords;
        this.swComponent = swComponent;
        this.currentRecord = currentRecord;
        this.status = status;
        this.scannerInfo = scannerInfo;
    }

    /**
     * Gets current record number
     *
     * @return Current record
     */
    public int getCurrentRecord() {
        // The value is stored exactly as passed to the constructor.
        return currentRecord;
    }

    /**
     * Gets event's type
     *
     * @return Event's type to identify the event
     */
    public DCSSDKDefs.DCSSDK_FU_EVENT_TYPE getEventType (){return eventType;}

    /**
     * Gets number of records to be processed
     *
     * @return Number of records
     */
    public int getMaxRecords() {
        return maxRecords;
    }

    /**
     * Gets scanner's information
     *
     * @return Scanner's information structure
     */
    public DCSScannerInfo getScannerInfo() {
        return scannerInfo;
    }

    /**
     * Gets operation's status
     *
     * @return Operation's status
     */
    public DCSSDKDefs.DCSSDK_RESULT getStatus() {
        return status;
    }

    /**
     * Returns the swComponent value passed to the constructor.
     */
    public int getSwComponent() {
        return swComponent;
    }


}
