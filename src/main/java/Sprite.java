/**
 * 地图和选角画面上的精灵：位置、速度、朝向和动画状态。
 */
public final class Sprite {

    /** 资源序号，指向 CardGameCanvas.resourceNames：先图片，最后是精灵数据。 */
    public int[] resourceIds;

    public int x, y;
    public int dx, dy;
    public int speed;

    /** 相机跟随时读取的速度，move() 时与 dx、dy 相同。 */
    public int speedX, speedY;

    public int state;
    public int facing;
    public int steps;
    public int lastX, lastY;
    public boolean visible = true;
    public boolean animDone;

    /** 当前帧、动作序列、序列中的步、步内计时。 */
    public int[] animState = new int[4];

    /** 循环回到的步，-1 表示从头开始。 */
    public int loopStart = -1;

    public Sprite(int[] resourceIds) {
        this.resourceIds = resourceIds;
    }

    /**
     * Copies the velocity into speedX and speedY before stepping, so readers see this step's
     * displacement; there is no bounds check. With dx 3 and dy 0, x goes from 10 to 13 and speedX
     * becomes 3.
     */
    public final void move() {
        speedX = dx;
        speedY = dy;
        x += dx;
        y += dy;
    }
}
