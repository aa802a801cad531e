package com.magicrf.uhfreader;

import com.android.hdhe.uhf.reader.SerialPort;
import com.magicrf.uhfreaderlib.readerInterface.DevicePowerInterface;

/**
 * Stand-in for the reader SDK: the UHF module's power, switched through the terminal's SerialPort.
 */
public class UhfReaderDevice {
    private final DevicePowerInterface power = new SerialPort();

    /** Powers the module on. */
    public static UhfReaderDevice getInstance() {
        UhfReaderDevice device = new UhfReaderDevice();
        device.power.uhfPowerOn();
        return device;
    }

    public void powerOff() {
        power.uhfPowerOff();
    }
}
