package com.magicrf.uhfreaderlib.readerInterface;

/**
 * Stand-in for the reader SDK: what switches the UHF module's power.
 */
public interface DevicePowerInterface {
    void uhfPowerOn();

    void uhfPowerOff();
}
