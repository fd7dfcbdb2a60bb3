/*
 * Follows the start of the MIDlet from the logo splash through the sound question to the story
 * screen. It checks that each screen's image is loaded by the time its state is reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashHalvesThenSoundQuestionThenMusicOn() {
        CardGameCanvas canvas = Game.start();
        assertNotNull(canvas.logoImage);
        // splashPhase reaches 1 while gameState is still STATE_SPLASH, so the logo's two halves
        // are both shown before the title.
        Game.waitFor("the logo's second half", () -> canvas.splashPhase == 1, 5000);
        assertEquals(CardGameCanvas.STATE_SPLASH, CardGameCanvas.gameState);
        Game.waitForState(CardGameCanvas.STATE_TITLE);
        assertNotNull(canvas.soundImage);

        // The left soft key answers the sound question with "on", so muted is false and the music
        // player is already STARTED.
        Game.press(Game.SOFT_LEFT);
        assertFalse(CardGameCanvas.muted);
        assertEquals(Player.STARTED, canvas.music.player.getState());
        Game.waitForState(CardGameCanvas.STATE_STORY);
        assertNotNull(canvas.mainBgImage);
    }
}
