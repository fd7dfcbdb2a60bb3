/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: hands DirectGraphics
 * on to MIDP's Graphics.drawRegion with the matching Sprite transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }

    /**
     * A counter-clockwise Nokia rotation is the clockwise Sprite one the other way round; a flip
     * after it is a mirror before the opposite rotation.
     */
    static int transform(int manipulation) {
        switch (manipulation) {
            case 8192:
                return Sprite.TRANS_MIRROR;
            case 16384:
                return Sprite.TRANS_MIRROR_ROT180;
            case 90:
                return Sprite.TRANS_ROT270;
            case 180:
                return Sprite.TRANS_ROT180;
            case 270:
                return Sprite.TRANS_ROT90;
            case 8192 + 90:
                return Sprite.TRANS_MIRROR_ROT90;
            case 8192 + 270:
                return Sprite.TRANS_MIRROR_ROT270;
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
