package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API. This machine has no vibration motor, so each call
 * writes one line to standard output.
 */
public class DeviceControl {
  public static void startVibra(int frequency, long duration) {
    System.out.println("DeviceControl: vibrate " + frequency + "% for " + duration + " ms");
  }

  public static void stopVibra() {
    System.out.println("DeviceControl: vibrate stop");
  }
}
