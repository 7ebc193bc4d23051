package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia sound API. This machine has no speaker: play and stop each write
 * one line to standard output naming the tone by the title its Nokia tone data carries. A play of
 * a given number of loops ends after a short fixed time per loop; loops 0 plays until stopped.
 */
public class Sound {
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;
  private static final long LOOP_MILLIS = 300L;
  private final String title;
  private SoundListener listener;
  // Counts plays, so that the timer of an earlier play does not end a later one.
  private int plays;
  private boolean playing;

  public Sound(byte[] data, int type) {
    this.title = readTitle(data);
  }

  /**
   * A Nokia tone opens with the command count, the ringing-tone-programming byte, then the bits
   * of the sound command (7), the song type (3), the title length (4) and the title's characters
   * (8 bits each).
   */
  private static String readTitle(byte[] data) {
    StringBuffer title = new StringBuffer();
    int length = bits(data, 16 + 10, 4);
    for (int i = 0; i < length; i++) {
      title.append((char) bits(data, 16 + 14 + 8 * i, 8));
    }
    return title.toString();
  }

  private static int bits(byte[] data, int start, int count) {
    int value = 0;
    for (int bit = start; bit < start + count; bit++) {
      int octet = bit / 8 < data.length ? data[bit / 8] : 0;
      value = value << 1 | octet >> (7 - bit % 8) & 1;
    }
    return value;
  }

  public void setSoundListener(SoundListener listener) {
    this.listener = listener;
  }

  public void play(final int loops) {
    final int play;
    synchronized (this) {
      play = ++plays;
      playing = true;
    }
    System.out.println("Sound: play " + title + (loops == 0 ? " (endless)" : " x" + loops));
    tell(SOUND_PLAYING);
    if (loops > 0) {
      new Thread() {
        public void run() {
          try {
            Thread.sleep(LOOP_MILLIS * loops);
          } catch (InterruptedException e) {
          }
          end(play);
        }
      }.start();
    }
  }

  public void stop() {
    System.out.println("Sound: stop " + title);
    end(plays);
  }

  private void end(int play) {
    synchronized (this) {
      if (!playing || play != plays) {
        return;
      }
      playing = false;
    }
    tell(SOUND_STOPPED);
  }

  private void tell(int event) {
    if (listener != null) {
      listener.soundStateChanged(this, event);
    }
  }
}
