package com.gardazo.xpos;

/**
 * A channel over Bluetooth low energy; this SDK names it for the checks of DspFingerPrint, and
 * BluetoothPosChannel is the Bluetooth transport of this build.
 */
public abstract class VPosBluetoothPlus extends DeviceCommunicator {
}
