/*
 * Stand-in for the handset's vibrator (Nokia UI API), which no registry serves.
 * It only lets the game's vibration option run; there is no device to shake.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Does nothing, not even the Nokia API's range check on freq.
     */
    public static void startVibra(int freq, long duration) {
    }
}
