package com.gardazo.xpos;

/**
 * A channel over the audio jack; this SDK names it for the checks of DspFingerPrint, and no
 * transport of this build is one.
 */
public abstract class AudioPosChannel extends DeviceCommunicator {
}
