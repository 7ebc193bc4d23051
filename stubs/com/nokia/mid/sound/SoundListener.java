package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia sound API: told when a Sound starts and stops.
 */
public interface SoundListener {
  void soundStateChanged(Sound sound, int event);
}
