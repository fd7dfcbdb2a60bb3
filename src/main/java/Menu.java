/*
 * Serves two kinds of menu, chosen by the constructor. In a grid of images, handleKey moves the
 * selection with wrap-around, and a confirm key passes the index row * cols + col to
 * canvas.onMenuSelect. In a text block, keys only scroll top, and paint draws the visible lines.
 * The static canvas must be set before a confirm key reaches a grid menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单：rows × cols 的选项网格，或按行显示、可滚动的文本。
 */
public final class Menu {

    /** 选中时回调的画布。 */
    public static CardGameCanvas canvas;

    public Image[] items;
    public String[] lines;
    public int x, y, rows, cols, width;

    /** 选中的行和列。 */
    public int row, col;

    /** 文本显示的第一行。 */
    public int top;

    /** 文本超过 rows 行时可上下滚动。 */
    public boolean scrollable;

    /** 是否标出选中项。 */
    public boolean visible = true;

    public Menu(Image[] items, int x, int y, int rows, int cols) {
        this.items = items;
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.cols = cols;
    }

    public Menu(String[] lines, int x, int y, int rows, int cols, int width) {
        // Passing null items and a non-null lines array puts handleKey in text mode.
        this(null, x, y, rows, cols);
        this.lines = lines;
        this.width = width;
    }

    /**
     * 上下换行、左右换列，到头后绕回；确认键回调 onMenuSelect。文本菜单上下滚动一行。
     */
    public final void handleKey(int key) {
        if (lines != null) {
            if (scrollable && key == CardGameCanvas.KEY_UP && top > 0) {
                top--;
            } else if (scrollable && key == CardGameCanvas.KEY_DOWN && top < lines.length - rows) {
                top++;
            }
            return;
        }
        switch (key) {
            case CardGameCanvas.KEY_UP:
                // Adding rows - 1 instead of subtracting 1 keeps the operand non-negative, since
                // Java's % keeps the sign; with 3 rows, row 0 goes to 2.
                row = (row + rows - 1) % rows;
                break;
            case CardGameCanvas.KEY_DOWN:
                row = (row + 1) % rows;
                break;
            case CardGameCanvas.KEY_LEFT:
                col = (col + cols - 1) % cols;
                break;
            case CardGameCanvas.KEY_RIGHT:
                col = (col + 1) % cols;
                break;
            default:
                if (CardGameCanvas.isConfirmKey(key)) {
                    canvas.onMenuSelect(this, getSelected());
                }
                break;
        }
    }

    public final int getSelected() {
        // With 4 columns, row 1 and col 3 give 7.
        return row * cols + col;
    }

    /**
     * 每帧调用；滚动在 handleKey 中完成，这里没有逐帧的工作。
     */
    public final void update() {
    }

    /**
     * 绘制从 top 开始的 rows 行文本，宽 width 的文本块居中后移动 x。
     */
    public final void paint(Graphics g) {
        int h = CardGameCanvas.DEFAULT_FONT.getHeight();
        // The block of width pixels is centred on the screen, then shifted by x.
        int left = (CardGameCanvas.screenWidth - width) / 2 + x;
        g.setFont(CardGameCanvas.DEFAULT_FONT);
        g.setColor(0x000000);
        for (int k = 0; k < rows && top + k < lines.length; k++) {
            g.drawString(lines[top + k], left, y + k * h, 20);
        }
        if (visible) {
            g.drawRect(left, y + row * h, width, h);
        }
    }

    public final void hide() {
        visible = false;
    }
}
