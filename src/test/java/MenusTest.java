import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The intro, the main menu, help and about, the system menu and the pause, in the order a player
 * meets them in one run of the MIDlet; then the menu grid's rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    private static final int UP = CardGameCanvas.KEY_UP;
    private static final int DOWN = CardGameCanvas.KEY_DOWN;

    /**
     * True only while the canvas's music Player is in the STARTED state, so a paused or stopped
     * player counts as silent.
     */
    private static boolean musicPlaying() {
        return Game.canvas.music.player.getState() == Player.STARTED;
    }

    /**
     * The right soft key answers the sound question with "off". A FIRE press during the story
     * leaves gameState at STATE_STORY, and toMainMenuFromIntro then carries the run into the main
     * menu.
     */
    @Test
    public void a_soundOffThenIntroWaitsForItsTexts() {
        Game.start();
        Game.waitForState(CardGameCanvas.STATE_TITLE);
        Game.press(Game.SOFT_RIGHT);
        assertTrue(CardGameCanvas.muted);
        assertFalse(musicPlaying());
        Game.waitForState(CardGameCanvas.STATE_STORY);
        Game.press(Game.FIRE);
        assertEquals(CardGameCanvas.STATE_STORY, CardGameCanvas.gameState);
        Game.toMainMenuFromIntro();
    }

    @Test
    public void b_mainMenuRowsWrapAndSoundToggles() {
        // The main menu has five rows, 0 to 4, and the selection wraps. UP from row 0 gives 4, and
        // two DOWN presses then give 4 → 0 → 1. FIRE on row 1 flips muted and starts or stops the
        // music with it.
        Menu menu = Game.canvas.mainMenu;
        Game.press(UP);
        assertEquals(4, menu.getSelected());
        Game.press(DOWN);
        Game.press(DOWN);
        assertEquals(1, menu.getSelected());
        Game.press(Game.FIRE);
        assertFalse(CardGameCanvas.muted);
        assertTrue(musicPlaying());
        Game.press(Game.FIRE);
        assertTrue(CardGameCanvas.muted);
        assertFalse(musicPlaying());
    }

    @Test
    public void c_helpAndAboutShowTheirTextAndRightSoftKeyReturns() {
        CardGameCanvas canvas = Game.canvas;
        Game.press(DOWN);
        Game.press(Game.FIRE);
        assertEquals(CardGameCanvas.STATE_HELP, CardGameCanvas.gameState);
        assertEquals("2键:", canvas.helpMenu.lines[0]);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(CardGameCanvas.STATE_MENU, CardGameCanvas.gameState);
        assertNull(canvas.helpMenu);
        assertFalse(canvas.mainMenu.visible);

        // The selection stays at 2 after returning, so one DOWN reaches row 3. That row opens the
        // same STATE_HELP screen with other lines, here the about text with its contact address.
        Game.press(DOWN);
        Game.press(Game.FIRE);
        assertEquals(CardGameCanvas.STATE_HELP, CardGameCanvas.gameState);
        assertTrue(String.join("", canvas.helpMenu.lines).contains("service@studio.example"));
        Game.press(Game.SOFT_RIGHT);
        assertEquals(CardGameCanvas.STATE_MENU, CardGameCanvas.gameState);
    }

    @Test
    public void d_systemMenuAndPauseOnTheMap() {
        Game.press(DOWN);
        Game.press(DOWN);
        assertEquals(0, Game.canvas.mainMenu.getSelected());
        Game.toMap();

        // In the system menu, DOWN then FIRE flips the sound back on and leaves gameState at
        // STATE_SYS_MENU. The right soft key then closes the menu, and the music plays again on
        // the map.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(CardGameCanvas.STATE_SYS_MENU, CardGameCanvas.gameState);
        Game.press(DOWN);
        Game.press(Game.FIRE);
        assertFalse(CardGameCanvas.muted);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(CardGameCanvas.STATE_WORLD, CardGameCanvas.gameState);
        assertTrue(musicPlaying());

        Game.press(Game.SOFT_LEFT);
        assertEquals(CardGameCanvas.STATE_PAUSE, CardGameCanvas.gameState);
        assertFalse(musicPlaying());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(CardGameCanvas.STATE_WORLD, CardGameCanvas.gameState);
        assertTrue(musicPlaying());

        // FIRE right after reopening the system menu returns to the map rather than toggling
        // sound, so reopening does not keep the sound row selected.
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.FIRE);
        assertEquals(CardGameCanvas.STATE_WORLD, CardGameCanvas.gameState);

        // Hidden while the system menu is open: the pause returns to it, the music stays off.
        Game.press(Game.SOFT_RIGHT);
        Game.canvas.hideNotify();
        assertEquals(CardGameCanvas.STATE_PAUSE, CardGameCanvas.gameState);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(CardGameCanvas.STATE_SYS_MENU, CardGameCanvas.gameState);
        assertFalse(musicPlaying());

        // From the freshly reopened system menu, two DOWN presses and FIRE lead back to the main
        // menu, which the next test needs.
        Game.press(DOWN);
        Game.press(DOWN);
        Game.press(Game.FIRE);
        Game.waitForState(CardGameCanvas.STATE_MENU);
    }

    @Test
    public void e_exitEndsTheMidlet() {
        assertSame(Main.class, MIDletBridge.getCurrentMIDlet().getClass());
        Game.press(UP);
        Game.press(Game.FIRE);
        assertNotEquals(Main.class, MIDletBridge.getCurrentMIDlet().getClass());
    }

    @Test
    public void gridWrapsRowsAndColumns() {
        Menu menu = new Menu(new Image[8], 4, 4, 2, 4);
        menu.handleKey(UP);
        assertEquals(4, menu.getSelected());
        menu.handleKey(CardGameCanvas.KEY_LEFT);
        assertEquals(7, menu.getSelected());
        menu.handleKey(CardGameCanvas.KEY_RIGHT);
        menu.handleKey(DOWN);
        assertEquals(0, menu.getSelected());
    }

    @Test
    public void textScrollsByALineOnlyWhenLongerThanItsRows() {
        Menu menu = new Menu(new String[20], -2, 10, 18, 1, 205);
        menu.handleKey(DOWN);
        assertEquals(0, menu.top);
        menu.scrollable = true;
        for (int k = 0; k < 3; k++) {
            menu.handleKey(DOWN);
        }
        assertEquals(2, menu.top);
        menu.handleKey(UP);
        assertEquals(1, menu.top);
    }
}
