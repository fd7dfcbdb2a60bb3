/*
 * Holds one seat's hand as parallel value and suit Vectors that CardUtil keeps in descending value
 * order, plus the selection, the last play and the bid. It also draws the seat: the bottom hand
 * face up, the side seats as stacks of backs, the status marks and the deal animation. Every card
 * face goes through drawCard, which draws one cell of a sprite sheet under a temporary clip and
 * then restores the old clip. Each paint method therefore resets the clip to the whole screen
 * first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 牌局中的一家：手牌、选中的牌、出的牌、叫分和得分，以及在 240 × 320 牌桌上的绘制。
 * <p>
 * 玩家 0 在下方，玩家 1（下家）在右侧，玩家 2（上家）在左侧。
 * </p>
 */
public final class Player2 {

    /** card.png 中一张牌面的宽高。 */
    private static final int CARD_WIDTH = 25;
    private static final int CARD_HEIGHT = 35;

    /** 各家座位（地主标记和剩余张数）的位置。 */
    private static final int[] SEAT_X = {8, 200, 6};
    private static final int[] SEAT_Y = {250, 200, 200};

    public int id;

    /** 手牌的点数和花色，按点数从大到小。 */
    public Vector cardValues = new Vector();
    public Vector cardSuits = new Vector();

    /** 选中的手牌序号，从小到大。 */
    public Vector selected = new Vector();

    /** 上一次出的牌。 */
    public Vector playedValues = new Vector();
    public Vector playedSuits = new Vector();

    public Vector extra = new Vector();
    public Vector[] groupsA = new Vector[4];
    public Vector[] groupsB = new Vector[4];
    public Vector[] groupsC = new Vector[4];
    public Vector[] groupsD = new Vector[4];

    public int bid = -1;

    /** 光标所在的牌，从 1 开始。 */
    public int cursor;

    public int score;

    public Player2(int id) {
        this.id = id;
    }

    /**
     * 下方一排手牌中第 i 张（共 n 张）的 x。
     */
    private static int handX(int i, int n) {
        // Cards overlap, 11 pixels apart, and the whole row, 11 * (n - 1) + 25 wide, is centred.
        // On a 240-pixel screen with 17 cards the row is 201 wide, so card 0 starts at 19 and card
        // 16 at 195.
        return (CardGameCanvas.screenWidth - 11 * (n - 1) - CARD_WIDTH) / 2 + 11 * i;
    }

    /**
     * 手牌正面朝上排在下方，光标所在的牌有标记，选中的牌抬高；出的牌在其上方。
     */
    public final void paintHand(Graphics g) {
        g.setClip(0, 0, CardGameCanvas.screenWidth, CardGameCanvas.screenHeight);
        int n = cardValues.size();
        int y = CardGameCanvas.screenHeight - CARD_HEIGHT - 8;
        for (int i = 0; i < n; i++) {
            // selected holds Integer indices and contains compares them by value; a selected card
            // is drawn 10 pixels higher.
            int cy = selected.contains(new Integer(i)) ? y - 10 : y;
            drawCard(g, handX(i, n), cy, CardUtil.valueAt(cardValues, i), CardUtil.valueAt(cardSuits, i), CardGameCanvas.cardImage);
            // cursor is 1-based, so 0 marks no card.
            if (i == cursor - 1) {
                g.setColor(0xff0000);
                g.fillRect(handX(i, n) + 2, cy - 5, 8, 3);
            }
        }
        // The played row is centred at 12 pixels per card and sits above the hand.
        paintPlayed(g, (CardGameCanvas.screenWidth - 12 * playedValues.size()) / 2, y - CARD_HEIGHT - 30);
    }

    /**
     * 下家（玩家 1）在右侧的座位：背面朝上的手牌和正面朝上出的牌。
     */
    public final void paintLeft(Graphics g) {
        // Played cards are right-aligned, so they end near the right edge however many there are.
        paintSeat(g, CardGameCanvas.screenWidth - 32, CardGameCanvas.screenWidth - 40 - 12 * playedValues.size());
    }

    /**
     * 上家（玩家 2）在左侧的座位。
     */
    public final void paintRight(Graphics g) {
        paintSeat(g, 4, 40);
    }

    private void paintSeat(Graphics g, int x, int playedX) {
        g.setClip(0, 0, CardGameCanvas.screenWidth, CardGameCanvas.screenHeight);
        for (int i = 0; i < cardValues.size(); i++) {
            // Only the number of cards is used here: backs are stacked 6 pixels apart from y 60.
            g.drawImage(CardGameCanvas.hCardImage, x, 60 + 6 * i, 20);
        }
        paintPlayed(g, playedX, 110);
    }

    private void paintPlayed(Graphics g, int x, int y) {
        for (int i = 0; i < playedValues.size(); i++) {
            drawCard(g, x + 12 * i, y, CardUtil.valueAt(playedValues, i), CardUtil.valueAt(playedSuits, i), CardGameCanvas.cardImage);
        }
    }

    /**
     * 地主标记和剩余张数。
     */
    public final void paintStatus(Graphics g) {
        g.setClip(0, 0, CardGameCanvas.screenWidth, CardGameCanvas.screenHeight);
        // SEAT_X and SEAT_Y are indexed by id, so id must be 0 to 2.
        if (id == CardGameCanvas.instance.landlord) {
            g.drawImage(CardGameCanvas.markImage, SEAT_X[id], SEAT_Y[id], 20);
        }
        g.setColor(0xffffff);
        g.setFont(CardGameCanvas.SMALL_FONT);
        g.drawString(String.valueOf(cardValues.size()), SEAT_X[id] + 20, SEAT_Y[id], 20);
    }

    /**
     * 发牌动画：第 0 到 n 张手牌出现在各自的位置。
     */
    public final void paintCardAt(Graphics g, int n) {
        g.setClip(0, 0, CardGameCanvas.screenWidth, CardGameCanvas.screenHeight);
        // The loop includes n, so n is the index of the last card shown and must be below the hand
        // size. Positions use the full hand size, so each card appears where it will stay.
        for (int i = 0; i <= n; i++) {
            drawCard(g, handX(i, cardValues.size()), CardGameCanvas.screenHeight - CARD_HEIGHT - 8,
                    CardUtil.valueAt(cardValues, i), CardUtil.valueAt(cardSuits, i), CardGameCanvas.cardImage);
        }
    }

    /**
     * 从 card.png 中切出一张牌面：列为点数 3 到 17，行为花色 0 到 4；之后恢复原来的裁剪区。
     */
    public static void drawCard(Graphics g, int x, int y, int value, int suit, Image image) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, CARD_WIDTH, CARD_HEIGHT);
        // The sheet is shifted so the wanted cell lands at x, y inside the clip: value 14 with
        // suit 2 draws the image at x - 275, y - 70.
        g.drawImage(image, x - (value - 3) * CARD_WIDTH, y - suit * CARD_HEIGHT, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
