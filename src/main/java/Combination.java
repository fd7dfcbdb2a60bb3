import java.util.Vector;

/**
 * 牌型：rank 0 无（空桌），1 单张，2 对子，3 三张（可带一张或一对），4 顺子，5 炸弹，6 王炸。
 */
public final class Combination {

    public int rank;

    /** 同类牌型比大小的点数：三张的点数、顺子的最大点。 */
    public int value;

    /** 张数。 */
    public int count;

    /** 组成牌型的点数。 */
    public Vector values = new Vector();

    public Combination(int rank, int value, int count) {
        this.rank = rank;
        this.value = value;
        this.count = count;
    }
}
