/*
 * Implements the reader library's power interface by calling native routines from two libraries,
 * which are loaded when the class is first initialised.
 */
package com.android.hdhe.uhf.reader;

import com.magicrf.uhfreaderlib.readerInterface.DevicePowerInterface;

public class SerialPort implements DevicePowerInterface {
    static {
        System.loadLibrary("devapi");
        System.loadLibrary("uhf");
    }

    @Override
    public void uhfPowerOn() {
        psampoweron();
    }

    @Override
    public void uhfPowerOff() {
        psampoweroff();
    }

    public native void psampoweron();

    public native void psampoweroff();
}
