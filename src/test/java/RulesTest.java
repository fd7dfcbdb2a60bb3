/*
 * Checks the card rules in CardUtil on small hands built by hand, where each card is a code of
 * suit × 100 + value. kind turns a list of values into the best Combination, described by rank,
 * value and count. beats(previous, candidate) decides whether the second combination tops the
 * first. findResponse and bestPlay choose what a computer seat answers or leads. The static
 * players and landlord of CardGameCanvas are shared by every test, which is why the game is
 * started once and tests that depend on the landlord set it themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The card rules that the hands rest on. */
public class RulesTest {

    @BeforeClass
    public static void startGame() {
        // CardUtil deals into the canvas's players and asks it for the landlord.
        Game.start();
    }

    /**
     * Suits cycle 0, 1, 2, 3 by position, so player(1, 9, 9, 5) holds codes 9, 109 and 205. Cards
     * go in through addCard, which keeps the hand sorted.
     */
    private static Player2 player(int id, int... values) {
        Player2 player = new Player2(id);
        for (int k = 0; k < values.length; k++) {
            CardUtil.addCard(player, (k % 4) * 100 + values[k]);
        }
        return player;
    }

    /**
     * Checks rank, then value, then count. With the labels, a failure shows which field differs.
     */
    private static void assertCombination(int rank, int value, int count, Combination combo) {
        assertEquals("rank", rank, combo.rank);
        assertEquals("value", value, combo.value);
        assertEquals("count", count, combo.count);
    }

    private static Combination kind(int... values) {
        return CardUtil.bestCombination(Game.values(values));
    }

    /**
     * Two fillDeck calls after resetDeck give each of the three players 17 cards, with values
     * never rising along the hand, plus three bottom cards. Together the 54 codes must all differ.
     * The spot checks take codes at both ends: suit 4 with values 16 and 17, suit 0 value 3, and
     * suit 3 value 15.
     */
    @Test
    public void dealGivesSeventeenSortedCardsEachAndThreeBottomCardsAllDistinct() {
        Player2[] players = CardGameCanvas.players;
        Set<Integer> cards = new HashSet<Integer>();
        CardUtil.resetDeck();
        CardUtil.fillDeck(1);
        CardUtil.fillDeck(2);
        for (int p = 0; p < 3; p++) {
            assertEquals(17, players[p].cardValues.size());
            for (int k = 0; k < 17; k++) {
                int value = CardUtil.valueAt(players[p].cardValues, k);
                assertTrue(k == 0 || value <= CardUtil.valueAt(players[p].cardValues, k - 1));
                cards.add(CardUtil.valueAt(players[p].cardSuits, k) * 100 + value);
            }
        }
        for (int k = 0; k < 3; k++) {
            cards.add(CardGameCanvas.bottomCards[k]);
        }
        assertEquals(54, cards.size());
        assertTrue(cards.contains(416) && cards.contains(417) && cards.contains(3) && cards.contains(315));
    }

    @Test
    public void eachKindIsRecognised() {
        assertCombination(1, 7, 1, kind(7));
        assertCombination(2, 9, 2, kind(9, 9));
        assertCombination(6, 17, 2, kind(16, 17));
        assertCombination(3, 5, 3, kind(5, 5, 5));
        assertCombination(3, 5, 4, kind(5, 9, 5, 5));
        assertCombination(3, 5, 5, kind(9, 5, 5, 9, 5));
        assertCombination(4, 7, 5, kind(7, 3, 5, 4, 6));
        assertCombination(4, 14, 12, kind(14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3));
        assertCombination(5, 8, 4, kind(8, 8, 8, 8));
    }

    @Test
    public void otherCardsMakeNoCombination() {
        assertNull(kind(5, 6));
        assertNull(kind(5, 5, 6, 6));
        assertNull(kind(5, 5, 5, 6, 7));
        assertNull(kind(5, 5, 5, 5, 6));
        assertNull(kind(3, 4, 5, 6));
        assertNull(kind(3, 4, 5, 6, 8));
        assertNull(kind(11, 12, 13, 14, 15));
        assertNull(kind(15, 16, 17));
    }

    @Test
    public void beatsComparesKindCountAndValueWithBombsAndTheRocketAbove() {
        Combination empty = new Combination(0, 0, 0);
        assertTrue(CardUtil.beats(empty, kind(3)));
        assertTrue(CardUtil.beats(kind(6), kind(7)));
        assertFalse(CardUtil.beats(kind(7), kind(7)));
        assertFalse(CardUtil.beats(kind(7), kind(9, 9)));
        assertFalse(CardUtil.beats(kind(5, 5, 5), kind(6, 6, 6, 3)));
        assertFalse(CardUtil.beats(kind(3, 4, 5, 6, 7), kind(4, 5, 6, 7, 8, 9)));
        assertTrue(CardUtil.beats(kind(3, 4, 5, 6, 7), kind(4, 5, 6, 7, 8)));
        assertTrue(CardUtil.beats(kind(15, 15), kind(3, 3, 3, 3)));
        assertFalse(CardUtil.beats(kind(9, 9, 9, 9), kind(3, 3, 3, 3)));
        assertTrue(CardUtil.beats(kind(9, 9, 9, 9), kind(10, 10, 10, 10)));
        assertTrue(CardUtil.beats(kind(15, 15, 15, 15), kind(16, 17)));
        assertFalse(CardUtil.beats(kind(16, 17), kind(15, 15, 15, 15)));
    }

    @Test
    public void computerAnswersWithTheSmallestOfTheSameKindThenABombThenTheRocket() {
        CardGameCanvas.instance.landlord = 0;
        assertEquals(Game.values(6), CardUtil.findResponse(kind(5), player(1, 14, 10, 6, 6, 4), 0).combination.values);
        assertEquals(Game.values(7, 7), CardUtil.findResponse(kind(6, 6), player(1, 10, 10, 7, 7), 0).combination.values);
        assertEquals(Game.values(9, 9, 9, 4), CardUtil.findResponse(kind(5, 5, 5, 3), player(1, 9, 9, 9, 4), 0).combination.values);
        assertNull(CardUtil.findResponse(kind(5, 5, 5, 3, 3), player(1, 9, 9, 9, 4), 0));
        Combination straight = CardUtil.findResponse(kind(3, 4, 5, 6, 7), player(1, 9, 8, 7, 6, 5, 4), 0).combination;
        assertCombination(4, 8, 5, straight);
        assertEquals(Game.values(4, 5, 6, 7, 8), straight.values);
        assertCombination(5, 6, 4, CardUtil.findResponse(kind(14, 14), player(1, 6, 6, 6, 6, 3), 0).combination);
        assertNull(CardUtil.findResponse(kind(9, 9, 9, 9), player(1, 6, 6, 6, 6), 0));
        assertCombination(6, 17, 2, CardUtil.findResponse(kind(9, 9, 9, 9), player(1, 17, 16, 3), 0).combination);
    }

    @Test
    public void aFarmerDoesNotBeatTheOtherFarmer() {
        CardGameCanvas.instance.landlord = 0;
        assertNull(CardUtil.findResponse(kind(5), player(1, 9), 2));
        CardGameCanvas.instance.landlord = 1;
        assertEquals(Game.values(9), CardUtil.findResponse(kind(5), player(1, 9), 2).combination.values);
    }

    @Test
    public void computerLeadsWithAllItsCardsOfTheLowestValue() {
        assertCombination(2, 3, 2, CardUtil.bestPlay(player(1, 12, 9, 3, 3)));
        assertCombination(5, 5, 4, CardUtil.bestPlay(player(1, 7, 5, 5, 5, 5)));
        assertCombination(1, 17, 1, CardUtil.bestPlay(player(1, 17)));
    }

    @Test
    public void cardsGoInHighestFirstAfterThoseOfEqualValue() {
        Player2 player = player(0, 14, 9, 9, 3);
        CardUtil.addCard(player, 309);
        assertEquals(Game.values(14, 9, 9, 9, 3), player.cardValues);
        assertEquals(3, CardUtil.valueAt(player.cardSuits, 3));

        player.cardValues = Game.values(3, 9, 14, 9);
        player.cardSuits = Game.values(0, 1, 2, 3);
        CardUtil.sortHand(player);
        assertEquals(Game.values(14, 9, 9, 3), player.cardValues);
        assertEquals(Game.values(2, 1, 3, 0), player.cardSuits);
    }

    @Test
    public void aPlayMovesItsCardsFromTheHandAndReplacesTheLastPlayed() {
        Player2 player = player(1, 9, 9, 5);
        player.playedValues = Game.values(4);
        player.playedSuits = Game.values(0);
        CardUtil.playCombination(kind(9, 9), player);
        assertEquals(Game.values(5), player.cardValues);
        assertEquals(Game.values(9, 9), player.playedValues);
        assertEquals(Game.values(0, 1), player.playedSuits);
    }
}
