package com.gardazo.xpos;

/**
 * A channel over the classic Bluetooth stack of older devices; this SDK names it for the checks
 * of DspFingerPrint, and BluetoothPosChannel is the Bluetooth transport of this build.
 */
public abstract class VPosBluetooth extends DeviceCommunicator {
}
