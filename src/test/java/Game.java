import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host, as the program is started,
 * and waits on the running game loop.
 */
final class Game {

    static CardGameCanvas canvas;

    private Game() {
    }

    /** The canvas of the one running MIDlet, past the splash. */
    static synchronized CardGameCanvas start() {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Main"});
            canvas = Main.canvas;
            waitFor("the sound question", () -> CardGameCanvas.gameState == CardGameCanvas.STATE_TITLE, 10000);
        }
        return canvas;
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + CardGameCanvas.gameState
                        + ", phase " + canvas.phase + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForState(int state) {
        waitFor("state " + state, () -> CardGameCanvas.gameState == state && !canvas.loading, 10000);
    }

    /** Presses a key as the host reports it. */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }
}
