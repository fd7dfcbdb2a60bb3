/*
 * Checks the map side of the game in one MIDlet run. The tests run in name order and share Game's
 * canvas, so a_ launches the game and later tests continue from its state. Sprites are placed by
 * tile through tile and centre, and walks are shortened through Game.walk. f_ draws a map by
 * itself onto an offscreen image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The character choice, the dice and the walk on the shipped maps, the card-pick panel, the levels
 * and the end screens, in one run of the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    /**
     * Tiles are 32 pixels, so tile(432) is 13.
     */
    private static int tile(int pixel) {
        return pixel / 32;
    }

    /**
     * Gives the centre pixel of a tile: centre(13) is 432.
     */
    private static int centre(int tile) {
        return tile * 32 + 16;
    }

    /** Puts the standing character on a tile, facing along the path, and rolls. */
    private static void rollFrom(int col, int row, int facing) {
        // Standing on a tile centre and facing along the path lets the walk start from that tile.
        Sprite sprite = Game.canvas.playerSprite;
        sprite.x = centre(col);
        sprite.y = centre(row);
        sprite.facing = facing;
        Game.press(Game.FIRE);
    }

    private static void waitForLevel(int level) {
        // The roll cleared pendingMapInput; the new map's load sets it again.
        Game.waitFor("level " + level, () -> Game.canvas.level == level && Game.canvas.pendingMapInput
                && CardGameCanvas.gameState == CardGameCanvas.STATE_WORLD && !Game.canvas.loading, 30000);
    }

    @Test
    public void a_characterChoiceStartsLevelZeroWithAHundredCoins() {
        Game.toMainMenu(Game.SOFT_RIGHT);
        Game.press(Game.FIRE);
        Game.waitForState(CardGameCanvas.STATE_SELECT_CHAR);
        Menu menu = Game.canvas.selectPlayerMenu;
        // The character menu has two columns: two RIGHT presses wrap back to 0, and LEFT from
        // column 0 gives (0 + 2 - 1) % 2 = 1.
        Game.press(CardGameCanvas.KEY_RIGHT);
        Game.press(CardGameCanvas.KEY_RIGHT);
        assertEquals(0, menu.getSelected());
        Game.press(CardGameCanvas.KEY_LEFT);
        assertEquals(1, menu.getSelected());
        Game.press(Game.FIRE);
        Game.waitForState(CardGameCanvas.STATE_WORLD);

        CardGameCanvas canvas = Game.canvas;
        // The chosen index becomes the character. Level 0 starts at tile (13, 13), facing 2, with
        // 100 coins.
        assertEquals(1, canvas.character);
        assertEquals(0, canvas.level);
        assertEquals(100, canvas.money);
        assertEquals(centre(13), canvas.playerSprite.x);
        assertEquals(centre(13), canvas.playerSprite.y);
        assertEquals(2, canvas.playerSprite.facing);
    }

    @Test
    public void b_diceRollWalksTheCornersAlongThePathWithTheCamera() {
        CardGameCanvas canvas = Game.canvas;
        Sprite sprite = canvas.playerSprite;
        // FIRE rolls the dice, and walk then sets the steps regardless of the roll.
        Game.press(Game.FIRE);
        assertTrue(canvas.dice.visible);
        // Three corners: up, turning left (tile 1), then down (tile 1), then left (tile 2).
        int rolled = Game.walk(3);
        assertTrue("rolled " + rolled, rolled >= 1 && rolled <= 6);

        // The walk stops on tile (9, 13) facing 0, the stop is saved in savedX and savedY, and the
        // camera keeps the sprite inside the screen.
        assertEquals(9, tile(sprite.x));
        assertEquals(13, tile(sprite.y));
        assertEquals(0, sprite.facing);
        assertEquals(sprite.x, canvas.savedX);
        assertEquals(sprite.y, canvas.savedY);
        int screenX = sprite.x - canvas.mapView.cameraX;
        int screenY = sprite.y - canvas.mapView.cameraY;
        assertTrue(screenX > 0 && screenX < CardGameCanvas.screenWidth);
        assertTrue(screenY > 0 && screenY < CardGameCanvas.screenHeight);
    }

    @Test
    public void c_panelPointerMovesAndTheTurnedCardTakesEffect() {
        CardGameCanvas canvas = Game.canvas;
        Menu panel = canvas.cardPickMenu;
        // The panel is 2 rows by 4 columns: UP from row 0 wraps to row 1, index 4, and LEFT from
        // column 0 wraps to column 3, index 7.
        Game.press(CardGameCanvas.KEY_UP);
        assertEquals(4, panel.getSelected());
        Game.press(CardGameCanvas.KEY_LEFT);
        assertEquals(7, panel.getSelected());
        Game.press(Game.FIRE);
        int picked = canvas.pendingAction;
        assertTrue(picked >= 1 && picked <= 6);
        Game.waitForState(CardGameCanvas.STATE_FIGHT);

        // Coins after each pick, indexed by pendingAction 1 to 6 with index 0 unused: pick 2 adds
        // 30, pick 3 takes 30, and the rest change nothing.
        int[] money = {100, 100, 130, 70, 100, 100, 100};
        assertEquals(money[picked], canvas.money);
        // Picks 4, 5 and 6 each give a second copy of tools 0, 1 and 2; the other tools stay at 1.
        for (int tool = 0; tool < 3; tool++) {
            assertEquals(picked == tool + 4 ? 2 : 1, canvas.toolCounts[tool]);
        }
    }

    @Test
    public void d_eachMapsEndLeadsToTheNextThenTheWinScreen() {
        CardGameCanvas canvas = Game.canvas;
        // The third system-menu entry leads back to the main menu, where toMap starts a new game
        // on level 0.
        Game.press(Game.SOFT_LEFT);
        Game.waitForState(CardGameCanvas.STATE_SYS_MENU);
        Game.press(CardGameCanvas.KEY_DOWN);
        Game.press(CardGameCanvas.KEY_DOWN);
        Game.press(Game.FIRE);
        Game.waitForState(CardGameCanvas.STATE_MENU);
        Game.toMap();

        // From tile (11, 2) facing 0, the walk reaches the end of map 0. Map 1 starts at tile (0,
        // 11) facing 1.
        rollFrom(11, 2, 0);
        waitForLevel(1);
        assertEquals(centre(0), canvas.playerSprite.x);
        assertEquals(centre(11), canvas.playerSprite.y);
        assertEquals(1, canvas.playerSprite.facing);

        rollFrom(12, 3, 0);
        waitForLevel(2);
        assertEquals(centre(8), canvas.playerSprite.x);
        assertEquals(centre(13), canvas.playerSprite.y);

        // The end of the third map shows the win screen, and FIRE goes on to the story state.
        rollFrom(6, 1, 1);
        Game.waitFor("the win screen", () -> CardGameCanvas.gameState == CardGameCanvas.STATE_RESULT, 30000);
        assertNotNull(canvas.gameWinImage);
        Game.press(Game.FIRE);
        Game.waitForState(CardGameCanvas.STATE_STORY);
    }

    @Test
    public void e_noCoinsLeftOnTheMapEndTheGame() {
        // The win screen ended in the story state, so the main menu is reached from there.
        Game.toMainMenuFromIntro();
        Game.toMap();
        // Setting the coins to 0 on the map is enough to reach game over.
        Game.canvas.money = 0;
        Game.waitForState(CardGameCanvas.STATE_GAME_OVER);
        assertNotNull(Game.canvas.gameOverImage);
        Game.press(Game.FIRE);
        Game.waitForState(CardGameCanvas.STATE_STORY);
    }

    @Test
    public void f_anEmptyMapCellIsDrawnBlack() {
        // empty.bin: one row of two cells, tile 0 and the empty cell (all bits set), no collision.
        TileMap map = new TileMap(Game.canvas);
        // The map is loaded directly, with the camera following a sprite that has no resources and
        // stands at 0, 0.
        map.load("/Image/map.png", "/empty.bin", TileMap.MODE_MAP, 0, 0);
        map.followTarget(new Sprite(null), true);
        Image screen = Image.createImage(CardGameCanvas.screenWidth, CardGameCanvas.screenHeight);
        map.paint(screen.getGraphics());
        int[] tile = new int[1];
        int[] empty = new int[1];
        // Pixel (16, 16) lies inside the first cell and (48, 16) inside the second; & 0xffffff
        // drops the alpha byte before the colour is compared.
        screen.getRGB(tile, 0, 1, 16, 16, 1, 1);
        screen.getRGB(empty, 0, 1, 48, 16, 1, 1);
        assertTrue((tile[0] & 0xffffff) != 0);
        assertEquals(0, empty[0] & 0xffffff);
    }
}
