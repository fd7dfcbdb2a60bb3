/*
 * Implements the card rules on integer cards of the form suit * 100 + value. resetDeck shuffles
 * the shared static deck, then fillDeck(1) and fillDeck(2) deal 17 cards to each of
 * CardGameCanvas.players and the last three to bottomCards, so resetDeck must come first. A hand
 * is two parallel Vectors of values and suits, and addCard keeps them in descending value order on
 * every insertion. bestCombination classifies a list of values and beats compares two plays.
 * bestPlay and findResponse build the computer's play through make, and playCombination moves the
 * chosen cards from the hand to the played row.
 */
import java.util.Random;
import java.util.Vector;

/**
 * 斗地主规则：洗牌发牌、排序、牌型识别、比大小和电脑出牌。
 * <p>
 * 点数 3 到 15 依次为 3、4 … 10、J、Q、K、A、2，16 小王，17 大王；花色 0 到 3，王的花色为 4。
 * 一张牌用一个整数表示时为 suit * 100 + value。手牌按点数从大到小排列。
 * </p>
 */
public final class CardUtil {

    /** 洗好的 54 张牌。 */
    private static Vector deck = new Vector();

    private static Random random = new Random();

    public static int valueAt(Vector v, int i) {
        // Throws ClassCastException if the element is not an Integer, and
        // ArrayIndexOutOfBoundsException for an index outside 0 to size - 1.
        return ((Integer) v.elementAt(i)).intValue();
    }

    /**
     * lo 到 hi 之间（含两端）的随机数。
     */
    public static int randomInt(int lo, int hi) {
        // nextInt() can be negative and Java's % keeps the sign, so the remainder lies between
        // -(hi - lo) and hi - lo; Math.abs folds it into 0 to hi - lo. For lo 0 and hi 3, a
        // remainder of -2 gives 2.
        return lo + Math.abs(random.nextInt() % (hi - lo + 1));
    }

    /**
     * 新的一副牌，每张插到随机位置，即随机顺序。
     */
    public static void resetDeck() {
        deck.removeAllElements();
        // The filter keeps four suits of 13 values plus the two jokers, 54 cards in all.
        for (int card = 3; card <= 417; card++) {
            // Suits 0 to 3 hold 3 to 15, the jokers 416 and 417.
            if (card % 100 >= 3 && card % 100 <= 15 && card < 400 || card == 416 || card == 417) {
                // The position runs from 0 to the current size inclusive, so a new card can land
                // in front of, between or after the cards already placed.
                deck.insertElementAt(new Integer(card), randomInt(0, deck.size()));
            }
        }
    }

    /**
     * 1：每家发 17 张；2：最后三张作底牌放入 CardGameCanvas.bottomCards。
     */
    public static void fillDeck(int part) {
        if (part == 1) {
            // k % 3 deals in turn: card 0 to player 0, card 1 to player 1, card 2 to player 2,
            // then card 3 to player 0 again. The 51 cards give 17 each, and addCard sorts each
            // hand as the cards arrive.
            for (int k = 0; k < 51; k++) {
                addCard(CardGameCanvas.players[k % 3], valueAt(deck, k));
            }
        } else if (part == 2) {
            for (int k = 0; k < 3; k++) {
                // Cards 51 to 53 are the three left over after part 1.
                CardGameCanvas.bottomCards[k] = valueAt(deck, 51 + k);
            }
        }
    }

    /**
     * 手牌按点数从大到小重新排列，点数相同的保持原顺序。
     */
    public static void sortHand(Player2 player) {
        Vector values = player.cardValues;
        Vector suits = player.cardSuits;
        // The old Vectors are kept in locals and replaced by empty ones, then each card is
        // re-added in its old order. Since addCard puts a card after others of equal value, equal
        // values keep their relative order.
        player.cardValues = new Vector();
        player.cardSuits = new Vector();
        for (int k = 0; k < values.size(); k++) {
            addCard(player, valueAt(suits, k) * 100 + valueAt(values, k));
        }
    }

    /**
     * 把 suit * 100 + value 插到手牌中点数相同的牌之后。
     */
    public static void addCard(Player2 player, int card) {
        int value = card % 100;
        int m;
        // The empty loop leaves m at the first card of lower value, or at the end. For hand 15, 9,
        // 9, 4 and card 209, m stops at 3, giving 15, 9, 9, 9, 4 with suit 2 at index 3.
        for (m = 0; m < player.cardValues.size() && valueAt(player.cardValues, m) >= value; m++) {
        }
        // Both Vectors take the same index, so value and suit stay paired.
        player.cardValues.insertElementAt(new Integer(value), m);
        player.cardSuits.insertElementAt(new Integer(card / 100), m);
    }

    /**
     * 各点数的张数。
     */
    private static int[] counts(Vector values) {
        // Size 18 lets values 3 to 17 index the array directly; a value above 17 throws.
        int[] c = new int[18];
        for (int k = 0; k < values.size(); k++) {
            c[valueAt(values, k)]++;
        }
        return c;
    }

    /**
     * 这些点数组成的牌型，不成牌型时为 null。
     */
    public static Combination bestCombination(Vector values) {
        int n = values.size();
        int[] c = counts(values);
        int same = 0;
        int value = 0;
        int distinct = 0;
        int high = 0;
        int low = 0;
        // Scanning down from 17 makes high the largest present value and low the smallest. The
        // strict > keeps the largest value among those tied for the top count, so 9, 9, 5, 5 gives
        // same 2 and value 9.
        for (int v = 17; v >= 3; v--) {
            if (c[v] > 0) {
                distinct++;
                high = high == 0 ? v : high;
                low = v;
                if (c[v] > same) {
                    same = c[v];
                    value = v;
                }
            }
        }
        Combination combo;
        // This is checked first because the two jokers are otherwise two distinct values and would
        // end in null.
        if (n == 2 && c[16] == 1 && c[17] == 1) {
            combo = new Combination(6, 17, 2);
        } else if (distinct == 1) {
            // One value repeated n times: n of 1, 2 and 3 become ranks 1, 2 and 3, and four of a
            // kind becomes rank 5.
            combo = new Combination(n == 4 ? 5 : n, value, n);
        } else if (same == 3 && distinct == 2 && n <= 5) {
            // A triple plus one other value, with n 4 or 5: 7, 7, 7, 4 gives rank 3, value 7,
            // count 4.
            combo = new Combination(3, value, n);
        } else if (n >= 5 && same == 1 && high - low == n - 1 && high <= 14) {
            combo = new Combination(4, high, n);
        } else {
            // Anything else is not a play, including an empty list, four of a kind with a single,
            // and two pairs.
            return null;
        }
        for (int k = 0; k < n; k++) {
            combo.values.addElement(values.elementAt(k));
        }
        return combo;
    }

    /**
     * combo 能否压过 last：空桌都能出；王炸最大；炸弹压其他牌型和更小的炸弹；其余须同牌型、同张数、点数更大。
     */
    public static boolean beats(Combination last, Combination combo) {
        // Rank 0 is an empty table, so any play leads; the joker pair beats everything else.
        if (last.rank == 0 || combo.rank == 6) {
            return true;
        }
        // A bomb beats any lower rank; bomb against bomb falls through to the value comparison.
        if (combo.rank == 5 && last.rank < 5) {
            return true;
        }
        // Equal card count is required too, so a triple with a single (count 4) never meets a
        // triple with a pair (count 5), and straights of different lengths never meet.
        return combo.rank == last.rank && combo.count == last.count && combo.value > last.value;
    }

    /**
     * 电脑领出：点数最小的那几张（单张、对子、三张或炸弹）。
     */
    public static Combination bestPlay(Player2 player) {
        // The hand is in descending order, so its last card has the smallest value; the hand must
        // not be empty. Two 4s at the end give make(2, 4, 2, 4, 2, 0, 0), a pair.
        int value = valueAt(player.cardValues, player.cardValues.size() - 1);
        int n = counts(player.cardValues)[value];
        return make(n == 4 ? 5 : n, value, n, value, n, 0, 0);
    }

    /**
     * 电脑跟牌：能压过 last 的最小同类牌型，否则炸弹，否则王炸，否则不出（null）。农民不压另一家农民。
     */
    public static MoveResult findResponse(Combination last, Player2 player, int lastPlayer) {
        int landlord = CardGameCanvas.instance.landlord;
        if (player.id != landlord && lastPlayer != landlord) {
            return null;
        }
        int[] c = counts(player.cardValues);
        Combination combo = null;
        // Values rise from just above last.value and the loop ends at the first match, so the
        // answer uses the smallest value that beats. Singles, pairs and bombs only need enough
        // copies, so a single may be taken from a pair or be a joker.
        for (int v = last.value + 1; v <= 17 && combo == null; v++) {
            switch (last.rank) {
                case 1:
                case 2:
                case 5:
                    if (c[v] >= last.count) {
                        combo = make(last.rank, v, last.count, v, last.count, 0, 0);
                    }
                    break;
                case 3: {
                    // kicker is 0, 1 or 2, and w becomes the smallest other value held that many
                    // times. Against 7, 7, 7, 4, a hand with 9, 9, 9, 5 fails at v 8, then at v 9
                    // finds w 5, giving 9, 9, 9, 5. With kicker 0 the loop is skipped and w stays
                    // 3.
                    int kicker = last.count - 3;
                    int w = 3;
                    while (kicker > 0 && w <= 17 && (w == v || c[w] < kicker)) {
                        w++;
                    }
                    if (c[v] >= 3 && w <= 17) {
                        combo = make(3, v, last.count, v, 3, w, kicker);
                    }
                    break;
                }
                case 4: {
                    // The straight ends at v and starts at low; w walks up while each value is
                    // held and v is at most 14. Against 3 to 7 (value 7, count 5), v 8 needs 4 to
                    // 8.
                    int low = v - last.count + 1;
                    int w = low;
                    while (w <= v && v <= 14 && c[w] > 0) {
                        w++;
                    }
                    if (w > v) {
                        // Passing 0, 0 leaves values empty, so the loop below appends low to v.
                        combo = make(4, v, last.count, 0, 0, 0, 0);
                        for (w = low; w <= v; w++) {
                            combo.values.addElement(new Integer(w));
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // This only runs when no same-kind answer was found and the table holds no bomb or joker
        // pair, since the first loop already searched for bigger bombs; the lowest four of a kind
        // is chosen.
        for (int v = 3; v <= 15 && combo == null && last.rank < 5; v++) {
            if (c[v] == 4) {
                combo = make(5, v, 4, v, 4, 0, 0);
            }
        }
        if (combo == null && c[16] == 1 && c[17] == 1) {
            combo = make(6, 17, 2, 16, 1, 17, 1);
        }
        return combo == null ? null : new MoveResult(combo);
    }

    /**
     * 牌型及其点数：n1 张 v1 加 n2 张 v2。
     */
    private static Combination make(int rank, int value, int count, int v1, int n1, int v2, int n2) {
        // values gets n1 copies of v1, then n2 copies of v2: make(3, 9, 4, 9, 3, 5, 1) gives 9, 9,
        // 9, 5.
        Combination combo = new Combination(rank, value, count);
        for (int k = 0; k < n1 + n2; k++) {
            combo.values.addElement(new Integer(k < n1 ? v1 : v2));
        }
        return combo;
    }

    /**
     * 把牌型中的牌从手牌移到出牌区，替换上一次出的牌。
     */
    public static void playCombination(Combination combo, Player2 player) {
        // Clearing first makes the played row show only this play.
        player.playedValues.removeAllElements();
        player.playedSuits.removeAllElements();
        for (int k = 0; k < combo.values.size(); k++) {
            // indexOf compares Integers by value and finds the first card of that value. Removing
            // it before the next lookup lets repeated values take successive cards. A value not in
            // the hand gives -1, and elementAt then throws.
            int m = player.cardValues.indexOf(combo.values.elementAt(k));
            player.playedValues.addElement(player.cardValues.elementAt(m));
            player.playedSuits.addElement(player.cardSuits.elementAt(m));
            player.cardValues.removeElementAt(m);
            player.cardSuits.removeElementAt(m);
        }
    }
}
