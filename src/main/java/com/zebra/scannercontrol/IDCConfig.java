/*
 * Holds one flag, read and written by its getter and setter, that starts true in a new instance.
 */
package com.zebra.scannercontrol;

public class IDCConfig {

    private boolean sendIDCDataAsBinaryEventEnabled = true;
    public  boolean getSendIDCDataAsBinaryEventEnabledFlag () {
        return sendIDCDataAsBinaryEventEnabled;
    }
    public  void setSendIDCDataAsBinaryEventEnabledFlag (boolean enabled) {
        sendIDCDataAsBinaryEventEnabled = enabled;
    }
}
