/**
 * 在后台线程中加载下一个状态的资源。
 */
public final class LoadThread extends Thread {

    /**
     * The constructor wraps this object in a separate Thread and starts that one, so run executes
     * on the inner thread.
     */
    private Thread thread;
    public final CardGameCanvas canvas;

    /**
     * 创建并启动加载线程。
     * @param c 接收加载资源的主游戏画布
     */
    public LoadThread(CardGameCanvas c) {
        canvas = c;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        // nextState is read when the thread starts, so callers set it before creating the loader.
        canvas.loadStateResources(CardGameCanvas.nextState);
    }
}
