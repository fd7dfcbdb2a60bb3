/*
 * Starts the game. The first startApp creates the single CardGameCanvas and records this MIDlet
 * for quit, and later calls only show that canvas again; pauseApp and destroyApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet 入口：创建唯一的游戏画布并显示。
 */
public final class Main extends MIDlet {

    /** 游戏画布，LoadThread 由此取得。 */
    public static CardGameCanvas canvas;

    private static Main midlet;

    protected void startApp() {
        if (canvas == null) {
            midlet = this;
            canvas = new CardGameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * 退出程序。
     */
    public static void quit() {
        // quit depends on startApp having set midlet.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
