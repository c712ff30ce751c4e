package com.gardazo.xpos;

/**
 * A channel over a serial line that opens on its own once the line is there; while not open,
 * DspFingerPrint lets it retry rather than reporting no device.
 */
public abstract class SerialPosChannel extends DeviceCommunicator {

    public abstract boolean isOpen();
}
