/*
 * Draws text in SMALL_FONT, centred horizontally within 146 pixels from CardGameCanvas.buttonX and
 * vertically within a 30-pixel band from y 170.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 购买对话框的提示框：在对话框底部框中绘制一行文字。
 */
public final class Popup {

    public String text = "";

    public final void paint(Graphics g) {
        g.setColor(0x6A4702);
        g.setFont(CardGameCanvas.SMALL_FONT);
        int w = CardGameCanvas.SMALL_FONT.stringWidth(text);
        g.drawString(text, CardGameCanvas.buttonX + (146 - w) / 2, 170 + (30 - CardGameCanvas.SMALL_FONT.getHeight()) / 2, 20);
    }
}
