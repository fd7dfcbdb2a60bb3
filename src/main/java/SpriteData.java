/**
 * 精灵数据：由 CardGameCanvas.loadSpriteData 填充的切片、动画帧和动作序列。
 */
public final class SpriteData {

    /**
     * Plain data with no code: every array starts null, and nothing here fills or checks it.
     */
    public String[] strings;

    /** 每块五个值：图片序号、x、y、宽、高。 */
    public short[] blocks;

    /** 每个动画帧的块列表，每块四个值：变换、块序号、x 偏移、y 偏移。 */
    public short[][] animations;
    public short[][] offsetsX;
    public short[][] offsetsY;

    /** 每个动作序列的（帧序号，持续帧数）对。 */
    public short[][] sequences;
    public byte[] frameCounts;
    public byte[] extra;
}
