/**
 * 电脑跟牌的结果。
 */
public final class MoveResult {

    public Combination combination;

    /**
     * findResponse builds one only when it finds a play, and otherwise returns null.
     */
    public MoveResult(Combination combination) {
        this.combination = combination;
    }
}
