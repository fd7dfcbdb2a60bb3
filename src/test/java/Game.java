import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, as the program is started, and
 * drives the running game through keyPressed. Each test class runs in a JVM of its own.
 */
final class Game {

    static final int FIRE = CardGameCanvas.KEY_FIRE;
    static final int SOFT_LEFT = CardGameCanvas.KEY_SOFT_LEFT;
    static final int SOFT_RIGHT = CardGameCanvas.KEY_SOFT_RIGHT;

    static CardGameCanvas canvas;

    private Game() {
    }

    /** Starts the MIDlet; its canvas begins on the splash. */
    static synchronized CardGameCanvas start() {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Main"});
            canvas = Main.canvas;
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

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Presses a key in a card hand and waits for the next frame to take it. */
    static void pressInHand(int key) {
        press(key);
        waitFor("the hand to take key " + key, () -> {
            for (int k = 0; k < CardGameCanvas.keyFlags.length; k++) {
                if (CardGameCanvas.keyFlags[k] != 0) {
                    return false;
                }
            }
            return true;
        }, 3000);
    }

    /** From the splash, answers the sound question and waits through the intro for the main menu. */
    static void toMainMenu(int soundKey) {
        start();
        waitForState(CardGameCanvas.STATE_TITLE);
        press(soundKey);
        toMainMenuFromIntro();
    }

    static void toMainMenuFromIntro() {
        waitForState(CardGameCanvas.STATE_STORY);
        waitFor("the intro's texts", () -> canvas.animFrame >= 8, 5000);
        press(FIRE);
        waitForState(CardGameCanvas.STATE_MENU);
    }

    /** From the main menu's first row: a new game with the selected character, on its first map. */
    static void toMap() {
        press(FIRE);
        waitForState(CardGameCanvas.STATE_SELECT_CHAR);
        press(FIRE);
        waitForState(CardGameCanvas.STATE_WORLD);
    }

    /**
     * After a roll, lets the walk go the given number of corners and waits for the card-pick panel;
     * returns what the dice gave.
     */
    static int walk(int corners) {
        Sprite sprite = canvas.playerSprite;
        waitFor("the walk", () -> sprite.state >= 4, 10000);
        int rolled = sprite.steps;
        sprite.steps = corners;
        waitFor("the card-pick panel", () -> CardGameCanvas.gameState == 10, 20000);
        return rolled;
    }

    /** A Vector of Integers, the form in which hands and plays hold their cards. */
    static Vector values(int... values) {
        Vector v = new Vector();
        for (int k = 0; k < values.length; k++) {
            v.addElement(new Integer(values[k]));
        }
        return v;
    }
}
