package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API, built on MIDP 2.0 Graphics. MIDP fills have no alpha,
 * so the alpha byte of an ARGB colour is dropped.
 */
public class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 8192;
  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  public void setARGBColor(int argb) {
    g.setColor(argb & 0xFFFFFF);
  }

  public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
    setARGBColor(argb);
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  /** Only FLIP_HORIZONTAL is a manipulation here; any other value draws the image as it is. */
  public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
    int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }
}
