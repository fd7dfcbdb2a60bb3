/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: the one member the
 * game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Draws the image; manipulation adds 8192 (flip horizontal) or 16384 (flip vertical) to a
     * counter-clockwise rotation of 0, 90, 180 or 270 degrees, the rotation coming first.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
