package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's DeviceControl, which no registry serves. There is no motor to
 * run: the last request is kept and nothing else happens.
 */
public class DeviceControl {

    static int vibraFrequency;

    static long vibraDuration;

    public static void startVibra(int frequency, long duration) {
        vibraFrequency = frequency;
        vibraDuration = duration;
    }
}
