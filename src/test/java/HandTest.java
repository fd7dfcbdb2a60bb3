/*
 * Plays card hands through a real running game. The tests run in name order (a_ to e_) and share
 * Game's single canvas, so each one starts where the previous one ended, and a_ must run first
 * because it launches the MIDlet. Keys go in through Game.pressInHand, which waits until a frame
 * has taken them. The assertions read the public fields of the canvas and players directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Card hands reached from the map, driven by the keys: the bid, the tools, the pause and the system
 * menu, plays checked against the table, the result and the coins, then a later hand's deal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HandTest {

    /**
     * Aliases the shared players array, so the tests read and replace hands in place.
     */
    private static final Player2[] PLAYERS = CardGameCanvas.players;

    private static void waitForPhase(int phase) {
        // Requires the hand state as well as the phase number, within 20 seconds.
        Game.waitFor("phase " + phase, () -> Game.canvas.phase == phase
                && CardGameCanvas.gameState == CardGameCanvas.STATE_FIGHT, 20000);
    }

    private static boolean holds(Player2 player, int value, int suit) {
        // Value and suit must match at the same index of the parallel Vectors.
        for (int k = 0; k < player.cardValues.size(); k++) {
            if (CardUtil.valueAt(player.cardValues, k) == value && CardUtil.valueAt(player.cardSuits, k) == suit) {
                return true;
            }
        }
        return false;
    }

    /** Uses a tool and returns its message. */
    private static String useTool(int key) {
        Game.pressInHand(key);
        // Phase 17 holds while the tool's message shows, so the message is read before waiting for
        // phase 1.
        assertEquals(17, Game.canvas.phase);
        String message = Game.canvas.message;
        waitForPhase(1);
        return message;
    }

    @Test
    public void a_firstHandGoesStraightToTheBidAndTheBidderTakesTheBottomCards() {
        // SOFT_RIGHT answers the sound question. A one-corner walk reaches the card-pick panel,
        // and FIRE there starts the first hand at the bid, phase 16.
        Game.toMainMenu(Game.SOFT_RIGHT);
        Game.toMap();
        Game.press(Game.FIRE);
        Game.walk(1);
        Game.press(Game.FIRE);
        Game.waitForState(CardGameCanvas.STATE_FIGHT);
        CardGameCanvas canvas = Game.canvas;
        assertEquals(16, canvas.phase);
        for (int k = 0; k < 3; k++) {
            assertEquals(17, PLAYERS[k].cardValues.size());
        }

        // One KEY_DOWN and FIRE make player 0 landlord at bid 2, and the three bottom cards join
        // the hand: 17 + 3 = 20.
        Game.pressInHand(CardGameCanvas.KEY_DOWN);
        Game.pressInHand(Game.FIRE);
        assertEquals(0, canvas.landlord);
        assertEquals(2, canvas.topBid);
        assertTrue(canvas.cardsShown);
        assertEquals(20, PLAYERS[0].cardValues.size());
        for (int k = 0; k < 3; k++) {
            // bottomCards holds suit * 100 + value, split here into value and suit.
            assertTrue(holds(PLAYERS[0], CardGameCanvas.bottomCards[k] % 100, CardGameCanvas.bottomCards[k] / 100));
        }
        waitForPhase(1);
    }

    @Test
    public void b_toolsShowTheirMessagesAndCannotBeUsedAtZero() {
        CardGameCanvas canvas = Game.canvas;
        // Key 35 gives the bomb tool's refusal message.
        assertEquals("无法使用<炸弹>道具", useTool(35));

        // This is player 1's first card, its highest. Key 42, the steal tool by its message, must
        // leave that card in player 0's hand while the hand stays at 20.
        int value1 = CardUtil.valueAt(PLAYERS[1].cardValues, 0);
        int suit1 = CardUtil.valueAt(PLAYERS[1].cardSuits, 0);
        int steals = canvas.toolCounts[0];
        assertEquals("玩家使用的<偷牌>道具", useTool(42));
        assertTrue(holds(PLAYERS[0], value1, suit1));
        assertEquals(20, PLAYERS[0].cardValues.size());
        // steals was read before the first use, so the loop uses up the rest. With 2 steals it
        // runs once, and the following attempt is refused.
        while (--steals > 0) {
            useTool(42);
        }
        assertEquals("无法使用<偷牌>道具", useTool(42));

        // Key 48, the swap tool by its message, leaves every hand size unchanged.
        assertEquals("玩家使用的<换牌>道具", useTool(48));
        assertEquals(20, PLAYERS[0].cardValues.size());
        assertEquals(17, PLAYERS[1].cardValues.size());
        assertEquals(17, PLAYERS[2].cardValues.size());
    }

    @Test
    public void c_pauseAndSystemMenuInAHand() {
        // SOFT_RIGHT pauses and resumes, SOFT_LEFT opens the system menu, and FIRE there returns
        // to the hand.
        Game.pressInHand(Game.SOFT_RIGHT);
        assertEquals(CardGameCanvas.STATE_PAUSE, CardGameCanvas.gameState);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(CardGameCanvas.STATE_FIGHT, CardGameCanvas.gameState);
        Game.pressInHand(Game.SOFT_LEFT);
        assertEquals(CardGameCanvas.STATE_SYS_MENU, CardGameCanvas.gameState);
        Game.press(Game.FIRE);
        assertEquals(CardGameCanvas.STATE_FIGHT, CardGameCanvas.gameState);
    }

    @Test
    public void d_playsAreCheckedAgainstTheTableUntilAPlayerGoesOut() {
        CardGameCanvas canvas = Game.canvas;
        // Known hands, laid while the game is paused.
        Game.pressInHand(Game.SOFT_RIGHT);
        // Player 0 gets four 2s and a 3, with cursor 5 on the 3, the last card. Player 1 gets a
        // pair of 9s and a 4, and player 2 a single 8.
        PLAYERS[0].cardValues = Game.values(15, 15, 15, 15, 3);
        PLAYERS[0].cardSuits = Game.values(0, 1, 2, 3, 0);
        PLAYERS[0].cursor = 5;
        PLAYERS[1].cardValues = Game.values(9, 9, 4);
        PLAYERS[1].cardSuits = Game.values(0, 1, 0);
        PLAYERS[2].cardValues = Game.values(8);
        PLAYERS[2].cardSuits = Game.values(0);
        Game.press(Game.SOFT_RIGHT);
        int money = canvas.money;

        // Key 50 and FIRE play the single 3 under the cursor.
        Game.pressInHand(50);
        Game.pressInHand(Game.FIRE);
        assertEquals(Game.values(3), PLAYERS[0].playedValues);
        waitForPhase(1);
        // Player 1, a farmer, beats the landlord's 3 with its smallest single; player 2 does not
        // beat the other farmer.
        assertEquals(Game.values(4), PLAYERS[1].playedValues);
        assertEquals(0, PLAYERS[2].playedValues.size());
        assertEquals(1, canvas.lastPlayer);

        // The table refuses this play: the hand keeps its four cards, the selection is cleared and
        // the phase stays 1.
        Game.pressInHand(50);
        Game.pressInHand(52);
        Game.pressInHand(50);
        Game.pressInHand(Game.FIRE);
        assertEquals(4, PLAYERS[0].cardValues.size());
        assertEquals(0, PLAYERS[0].selected.size());
        assertEquals(1, canvas.phase);

        // Selecting all four 2s makes a bomb, which beats the single 4 and empties player 0's
        // hand.
        Game.pressInHand(50);
        for (int k = 0; k < 3; k++) {
            Game.pressInHand(52);
            Game.pressInHand(50);
        }
        Game.pressInHand(Game.FIRE);
        // The bomb shows as multiplier 2. The scores sum to zero: the landlord's 8 matches what
        // the farmers lose, 4 each.
        assertEquals(2, canvas.multiplier);
        assertEquals(0, canvas.finisher);
        assertEquals(13, canvas.phase);
        assertArrayEquals(new int[]{8, -4, -4}, new int[]{PLAYERS[0].score, PLAYERS[1].score, PLAYERS[2].score});

        Game.pressInHand(Game.FIRE);
        assertEquals(11, canvas.phase);
        assertEquals(1, canvas.roundResult);
        // Back on the map, the landlord's 8 has been added to the coins, and the sprite stands at
        // its saved position.
        Game.press(49);
        Game.waitForState(CardGameCanvas.STATE_WORLD);
        assertEquals(money + 8, canvas.money);
        assertEquals(canvas.savedX, canvas.playerSprite.x);
        assertEquals(canvas.savedY, canvas.playerSprite.y);
    }

    @Test
    public void e_laterHandsDealWithTheAnimationAndAComputerLandlordLeads() {
        CardGameCanvas canvas = Game.canvas;
        Game.press(Game.FIRE);
        Game.walk(1);
        Game.press(Game.FIRE);
        Game.waitForState(CardGameCanvas.STATE_FIGHT);
        // Later hands pass through phases 8, 9 and 2 before the bid in phase 16.
        assertEquals(8, canvas.phase);
        long shuffle = System.currentTimeMillis();
        waitForPhase(9);
        // The shuffle shows for flipDuration frames of 75 ms.
        assertTrue(System.currentTimeMillis() - shuffle > 600);
        waitForPhase(2);
        waitForPhase(16);

        // Three KEY_DOWN presses and FIRE leave player 1 as landlord at bid 1, so the computer
        // leads.
        for (int k = 0; k < 3; k++) {
            Game.pressInHand(CardGameCanvas.KEY_DOWN);
        }
        Game.pressInHand(Game.FIRE);
        assertEquals(1, canvas.landlord);
        assertEquals(1, canvas.topBid);
        Game.waitFor("the computer's lead", () -> PLAYERS[1].playedValues.size() > 0, 10000);
        // The landlord's 20 cards, bottom three included, are split between its hand and its
        // played row.
        assertEquals(20, PLAYERS[1].cardValues.size() + PLAYERS[1].playedValues.size());
        assertEquals(1, canvas.lastPlayer);
    }
}
