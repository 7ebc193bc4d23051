package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's Nokia UI API, built on MIDP 2.0: hands out the DirectGraphics of a
 * Graphics.
 */
public class DirectUtils {
  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }
}
