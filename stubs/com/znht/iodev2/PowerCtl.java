package com.znht.iodev2;

/**
 * Stand-in for the terminal's power-line control: keeps each line's level (1 on, 0 off). The lines
 * belong to the terminal, so the levels are shared by every instance.
 */
public class PowerCtl {
    public static int uhfPower, identity, uhf;

    public void identity_uhf_power(int level) {
        uhfPower = level;
    }

    public void identity_ctl(int level) {
        identity = level;
    }

    public void uhf_ctl(int level) {
        uhf = level;
    }
}
