/*
 * Runs the whole game on one full-screen canvas. A background thread ticks the current gameState,
 * repaints, and sleeps so each frame lasts about frameDelay ms, while keyPressed turns raw key
 * codes into one set of negative codes and routes them by state. Any state that needs assets is
 * entered through startLoading: it sets nextState, shows a loading screen and starts a LoadThread,
 * which calls loadStateResources to free the old images, load the new ones and finally set loaded,
 * which the game loop polls before it switches state. On the map, a dice roll sets a step count,
 * the player sprite walks until the steps run out, and a card-pick panel then awards money or
 * tools and starts a card round. The card round is a numbered phase machine in updatePhase, fed by
 * keyFlags that keyPressed sets, with computer moves in playComputerTurn and scoring in
 * computeScores. Most game state lives in static fields.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布，负责游戏循环、绘制和所有游戏状态逻辑。
 * <p>
 * 包含：
 * <ul>
 *   <li>状态机：管理游戏流程（开场画面、声音选择、主菜单、地图、斗地主牌局、暂停等）。</li>
 *   <li>渲染：使用直接绘图功能绘制精灵、地图和用户界面。</li>
 *   <li>输入处理：将按键路由到菜单或游戏逻辑。</li>
 *   <li>游戏逻辑：斗地主的叫分、出牌、道具和胜负判定。</li>
 *   <li>资源管理：加载和释放图像与精灵数据。</li>
 * </ul>
 * </p>
 */
public final class CardGameCanvas extends FullCanvas implements Runnable {

    // ============================================================
    // 游戏状态常量
    // ============================================================

    /** 开场标志画面。 */
    public static final byte STATE_SPLASH = 1;

    /** 加载画面。 */
    public static final byte STATE_LOADING = 2;

    /** 声音开关选择画面。 */
    public static final byte STATE_TITLE = 3;

    /** 片头动画画面。 */
    public static final byte STATE_STORY = 4;

    /** 帮助画面。 */
    public static final byte STATE_HELP = 5;

    /** 系统菜单（游戏内）。 */
    public static final byte STATE_SYS_MENU = 6;

    /** 暂停。 */
    public static final byte STATE_PAUSE = 7;

    /** 斗地主牌局。 */
    public static final byte STATE_FIGHT = 8;

    /** 地图画面。 */
    public static final byte STATE_WORLD = 9;

    /** 主菜单。 */
    public static final byte STATE_MENU = 11;

    /** 选择角色。 */
    public static final byte STATE_SELECT_CHAR = 12;

    /** 游戏失败画面。 */
    public static final byte STATE_GAME_OVER = 13;

    /** 通关画面。 */
    public static final byte STATE_RESULT = 14;

    // ============================================================
    // 统一后的键码
    // ============================================================

    public static final int KEY_UP = -1;
    /**
     * keyPressed maps game actions, and raw codes whose absolute value is 5/6/7 or 20/21/22, onto
     * these values, so every handler below compares against this one set.
     */
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;

    // ============================================================
    // 字段
    // ============================================================

    /** 帮助文本：按键说明和关于信息。 */
    public String[] helpTexts = {"2键:\n提取纸牌\n8键:\n放下纸牌\n4键:\n向左选择纸牌\n6键:\n向右选择纸牌\n5键:\n出牌",
            "公司名称:\n示例游戏工作室\n网址:\nhttp://www.studio.example \n客服电话及邮箱:\n000-00000000\nservice@studio.example\n\n"};

    /** 当前游戏状态。 */
    public static byte gameState;

    /** 打开系统菜单或帮助前的状态。 */
    public static byte prevState;

    /** 暂停前的游戏状态。 */
    public static byte pausedState;

    /** 加载完成后要进入的状态。 */
    public static byte nextState;

    /** 默认字体。 */
    public static final Font DEFAULT_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /** 加载期间屏蔽输入。 */
    public boolean loading;

    /** 骰子结果已出，玩家精灵需要开始走动。 */
    public static boolean turnPending;

    /** 资源加载完成标志。 */
    public static boolean loaded;

    /** 游戏循环线程。 */
    private Thread gameThread;

    /** 帧延迟（毫秒）。 */
    public static int frameDelay;

    /** 屏幕宽度。 */
    public static int screenWidth;

    /** 屏幕高度。 */
    public static int screenHeight;

    /** 全局随机数生成器。 */
    public Random random = new Random();

    /** 背景音乐播放器。 */
    public SoundPlayer music;

    /** 主菜单。 */
    public Menu mainMenu;

    /** 地图上的翻牌选择面板。 */
    public Menu cardPickMenu;

    /** 选择角色菜单。 */
    public Menu selectPlayerMenu;

    /** 系统菜单。 */
    public Menu systemMenu;

    /** 帮助画面菜单。 */
    public Menu helpMenu;

    /**
     * Each image is loaded by loadStateResources or by a menu-opening method and is set back to
     * null by releaseImages or the matching close method. A failed load leaves null, because
     * loadImage catches the exception.
     */
    public Image logoImage;
    public Image soundImage;
    public Image selectImage;
    public Image mainBgImage;
    public Image mainFgImage;
    public Image[] mainTextImages;
    public Image mainMenuBg;
    public Image mainMenuText;
    public Image mainMenuPoint;
    public Image mainMenuSound;
    public Image selectPlayerBg;
    public Image mapSelectBg;
    public Image mapUiBg;
    public Image mapHardImage;
    public Image mapMoneyImage;
    public Image handImage;
    public Image loadingImage;
    public Image[] mapSelectCards;
    public Image selectPlayerPoint;
    public Image gameWinImage;
    public Image gameOverImage;
    public Image helpImage;
    public Image systemMenuBg;
    public Image systemPoint;
    public Image systemSoundImage;
    public Image pauseImage;

    /** 片头背景滚动偏移。 */
    public int bgScrollX;

    /** 动画帧计数器（片头和选角画面）。 */
    public int animFrame;

    /** 静音标志。 */
    public static boolean muted;

    /** 选中的角色序号。 */
    public int character;

    /** 翻牌选择结果，0 表示尚未选择。 */
    public int pendingAction;

    /** 翻牌结果显示的倒计时。 */
    public int pendingCountdown;

    /** 直接绘图对象。 */
    public static DirectGraphics directGraphics;

    /** 地图和相机。 */
    public TileMap mapView;

    /** 玩家精灵。 */
    public Sprite playerSprite;

    /** 地图上的骰子精灵。 */
    public Sprite dice;

    /** 选角画面的两个角色精灵。 */
    public Sprite boySprite;
    public Sprite girlSprite;

    /** 精灵资源文件名及缓存。 */
    public static String[] resourceNames = {"boy.png", "boy.bin", "girl.png", "girl.bin", "sz.png", "sz.bin"};
    /**
     * Matches resourceNames by index: slot i holds the Image or SpriteData for name i once
     * getResource has loaded it. releaseImages does not clear this array, so sprite assets stay
     * cached from one state to the next.
     */
    public static Object[] resourceCache = new Object[CardGameCanvas.resourceNames.length];
    /**
     * When false, drawSprite still draws the current frame but stops advancing it, so animDone no
     * longer changes.
     */
    public static boolean animating = true;

    /** 进入牌局前保存的玩家位置和朝向。 */
    public int savedX = 0;
    /**
     * savedX and savedY both zero means there is no saved position, and loadStateResources then
     * places the sprite on the level's start tile instead.
     */
    public int savedY = 0;
    public int savedDir;

    /** 地图上是否等待掷骰。 */
    public boolean pendingMapInput;

    /** 翻牌选择面板是否接收按键。 */
    public boolean cardPickActive;

    /** 当前关卡编号。 */
    public int level;

    /** 各关卡的起始格子和朝向。 */
    public int[] startX = new int[]{13, 0, 8};
    /**
     * Indexed by level 0..2. The sprite centre is 32 × tile + 16, so level 0 starts at tile (13,
     * 13), which is pixel (432, 432).
     */
    public int[] startY = new int[]{13, 11, 13};
    public byte[] startDir = new byte[]{2, 1, 2};

    /** 开场画面计时起点（毫秒）。 */
    public long timestamp;

    /** 开场画面阶段。 */
    public int splashPhase;

    /** 三位玩家。 */
    public static Player2[] players = {new Player2(0), new Player2(1), new Player2(2)};

    /** 三张底牌。 */
    public static int[] bottomCards = new int[3];

    /** 单例实例。 */
    public static CardGameCanvas instance;

    /** 地主序号。 */
    public int landlord = -1;

    /** 布局计算用的画布尺寸。 */
    public static int canvasWidth = 176;
    /**
     * The constructor overwrites both with 240 × 320. Instance field initializers run before the
     * constructor body, so toolX, panelX and panelY are computed from 176 × 208, and the static
     * buttonX is (176 − 146) / 2 = 15.
     */
    public static int canvasHeight = 208;

    /**
     * Static so card drawing can pass cardImage to Player2.drawCard. releaseImages nulls these
     * four together with the other round images.
     */
    public static Image cardImage = null;
    public static Image markImage = null;
    public static Image hCardImage = null;
    public static Image vCardImage = null;

    /** 牌局阶段。 */
    public int phase;

    /** 牌局按键标志。 */
    public static byte[] keyFlags = new byte[19];
    /**
     * keyPressed sets keyFlags[i] = 1 in slot 0 up, 1 down, 2 left, 3 right, 4 fire, 5–9 for
     * digits 0, 3, 9, 1, 7, 15 soft right, 16 soft left, 17 pound or 18 star. updatePhase reads
     * the slots on the next loop tick, and clearKeys zeroes all 19 slots of both arrays.
     */
    public static byte[] keyFlagsAlt = new byte[19];

    /** 叫分菜单当前选项。 */
    public int selectedOption = 0;

    /** 叫出的最高分。 */
    public int topBid = 0;

    /** 当前轮到的玩家。 */
    public int turn = -1;

    /** 最后出牌的玩家。 */
    public int lastPlayer = -1;

    /** 底牌是否已亮出。 */
    public boolean cardsShown = false;

    /** 牌局计时器。 */
    public int phaseTimer = 0;
    /**
     * Counted in game-loop ticks. phaseTimer passes phaseDuration 3 on the 4th tick, about 300 ms
     * at 75 ms a frame. waitDuration 6 ends a wait on the 7th tick, and flipDuration 16 ends on
     * the 17th.
     */
    public int phaseDuration = 3;
    public int waitTimer = 0;
    public int waitDuration = 6;
    public int flipDuration = 16;
    public int flipTimer = 0;

    /** 三种道具的数量。 */
    public int[] toolCounts = new int[]{1, 1, 1};

    /** 道具提示信息。 */
    public String message = "";

    /** 桌面上最后打出的牌型。 */
    public Combination lastCombo = new Combination(0, 0, 0);

    /** 分数倍数。 */
    public int multiplier = 1;

    /** 最先出完牌的玩家。 */
    public int finisher = -1;

    /** 本局结果：0 输，1 赢。 */
    public int roundResult = 0;

    /** 当前帧的绘图对象。 */
    public static Graphics graphics;

    /** 发牌动画的帧数和进度。 */
    public int stepFrames = 2;
    /**
     * The deal animation shows card stepIndex / stepFrames, so each card stays on screen for 2
     * ticks; 17 cards take 34 ticks.
     */
    public int stepIndex = 0;

    /** 购买对话框底部框的 X 坐标。 */
    public static final int buttonX = (CardGameCanvas.canvasWidth - 146) / 2;

    /**
     * paintBuyDialog draws popupDialog in the bottom box instead of the price row while dialogOpen
     * is true and popupDialog is set.
     */
    public Popup popupDialog;
    public boolean dialogOpen = false;

    /** 牌局中显示的金币。 */
    public int displayedMoney = 0;

    /** 玩家金币。 */
    public int money = 0;

    /** 是否是第一局。 */
    public boolean firstRound = true;

    /** 牌局中提示框的位置。 */
    public static int promptX;
    /**
     * Set in loadStateResources so that playerImages[0] is centred, raised by 10 px of height;
     * bubbles, the bid menu and the landlord prompt are drawn there.
     */
    public static int promptY;

    /**
     * Four portraits per character. Index 0 backs the bid menu and the pass bubble, 1 and 2 are
     * the computer pass badges, and 3 backs the other prompt bubbles.
     */
    public Image[] playerImages = null;
    /**
     * Indexed by turn when phase 12 announces the landlord.
     */
    public String[] playerNames = new String[]{"玩 家", "下 家", "上家"};
    public Image resultBgImage = null;
    public Image gameBgImage = null;

    public static Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Assigned in the static block below, which runs when the class is initialized, before any
     * instance exists; so the instance initializers for priceTextY and yesNoY can already call
     * LARGE_FONT.getHeight().
     */
    public static Font LARGE_FONT;
    public static Font BOLD_FONT;

    /** 道具图标及位置。 */
    public Image[] toolImages = null;
    /**
     * Computed with canvasWidth still 176: 2 × 176 / 5 + 20 = 90, 3 × 176 / 5 + 10 = 115 and 4 ×
     * 176 / 5 = 140, all at y 5.
     */
    public int[] toolX = new int[]{2 * canvasWidth / 5 + 20, 3 * canvasWidth / 5 + 10, 4 * canvasWidth / 5};
    public int[] toolY = new int[]{5, 5, 5};

    /** 购买道具面板布局。 */
    public int buttonHeight = 42;
    public int rowHeight = 16;
    public int panelWidth = 100;
    /**
     * With the 176 × 208 sizes in force during field initialization: panelHeight = 16 × 7 = 112,
     * panelX = 38, panelY = 48, buyIconX = 51 and buyCursorX = 51 + 42 + 13 = 106. Row i is drawn
     * at panelY + 16 × (2i + 1), that is 64, 96 and 128.
     */
    public int panelHeight = rowHeight * 7;
    public int panelX = (canvasWidth - panelWidth) / 2;
    public int panelY = (canvasHeight - panelHeight) / 2;
    public Image[] buyImages = null;
    public int buyIconX = panelX + 13;
    public int buySelected = 0;
    public Image buyCursorImage = null;
    public int buyCursorX = buyIconX + buttonHeight + 13;
    public boolean messageMode = false;

    /** 道具价格。 */
    public int[] prices = new int[]{15, 15, 10};

    /**
     * Laid out inside the 146 × 30 box drawn at (buttonX, 170). With buttonX 15 the price starts
     * at x 25, 是 at 85 and 否 at 125, and the cursor image sits cursorOffset 13 px to the right of
     * the chosen word.
     */
    public int priceTextX = buttonX + 10;
    public int priceTextY = 170 + (30 - LARGE_FONT.getHeight()) / 2 - 3;
    public int yesX = priceTextX + 60;
    public int yesNoY = 170 + (30 - LARGE_FONT.getHeight()) / 2 + 6;
    public int yesNoPad = 2;
    public int noX = priceTextX + 100;
    public int yesNoSelected = 0;
    public int cursorOffset = 13;
    public int cursorY = yesNoY + 3;
    public String dialogMessage = "";

    public Image failImage = null;
    public Image winImage = null;
    public String[] continueLabels = new String[]{"继续游戏", "购买道具"};
    public Image passImage = null;
    public Image mImage = null;

    static {
        // Runs once at class initialization, before the instance field initializers that read
        // LARGE_FONT.
        LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        BOLD_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /**
     * 构造函数：初始化画布、音乐和开场图像，并启动游戏循环线程。
     */
    public CardGameCanvas() {
        String[] toolDescriptions = {"将其他两家最大的一张手牌和你手中最小的手牌交换,<右软键返回>",
                "三家手牌混到一起重新洗牌，之后再按照原先各家手牌数量发给各家,<右软键返回>",
                "这个炸弹道具可以在牌局进行中使用，牌形大小比普通四张牌组成的炸弹大，比大小王组成的炸弹小,道具炸弹不作分数翻倍计算,<右软键返回>"};

        // Published first, so code reached through the static instance field sees this canvas
        // before the loop thread starts.
        instance = this;

        // The sizes are fixed to 240 × 320 rather than read from the canvas, and every layout
        // below uses these values.
        screenWidth = 240;
        screenHeight = 320;
        canvasWidth = 240;
        canvasHeight = 320;

        // Menu objects reach this canvas through a static field, so it is assigned before any Menu
        // is built.
        Menu.canvas = this;

        // The MIDI player is created now but only starts when the title screen is confirmed or the
        // main menu loads.
        music = new SoundPlayer("/Image/bg.mid", "audio/midi");

        // Stays muted until the sound choice on the title screen.
        muted = true;

        // Loaded directly on this thread because the splash and title screens draw them before any
        // loading state runs; selectImage also supplies the softkey hints in later states.
        logoImage = loadImage("/Image/logo.png");
        soundImage = loadImage("/Image/sound.png");
        selectImage = loadImage("/Image/select.png");

        // run shows the splash for two 3-second phases, measured from timestamp, then moves to
        // STATE_TITLE.
        gameState = STATE_SPLASH;

        frameDelay = 75;

        timestamp = System.currentTimeMillis();

        // The loop thread starts last, after every field that run and paint read has been set.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * 是否为确认键（左软键、5 键或中键）。
     */
    public static boolean isConfirmKey(int key) {
        // Accepts left soft (-6), the 5 key and fire (-5); every other code returns false.
        if (key != KEY_SOFT_LEFT && key != KEY_NUM5 && key != KEY_FIRE) {
            return false;
        }
        return true;
    }

    /**
     * 把按键统一成 Nokia 键码，再按当前状态分发。
     */
    public final void keyPressed(int key) {
        // getGameAction can throw for key codes the device does not know, so the catch lets the
        // raw code go on to the next mapping unchanged.
        try {
            switch (getGameAction(key)) {
                case UP:
                    key = KEY_UP;
                    break;
                case LEFT:
                    key = KEY_LEFT;
                    break;
                case RIGHT:
                    key = KEY_RIGHT;
                    break;
                case DOWN:
                    key = KEY_DOWN;
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
        // The absolute value folds positive and negative device codes into one case. For example,
        // a raw -21 becomes KEY_SOFT_LEFT (-6) and 20 becomes KEY_FIRE.
        switch (Math.abs(key)) {
            case 5:
            case 20:
                key = KEY_FIRE;
                break;
            case 6:
            case 21:
                key = KEY_SOFT_LEFT;
                break;
            case 7:
            case 22:
                key = KEY_SOFT_RIGHT;
                break;
            default:
                break;
        }
        // Checked before the loading guard, so the soft right key can resume from pause even while
        // loading is true.
        if (gameState == STATE_PAUSE && key == KEY_SOFT_RIGHT) {
            closePauseMenu();
            return;
        }

        // 加载期间屏蔽输入
        if (loading) {
            return;
        }

        switch (gameState) {
            // Confirm turns sound on and starts the music; soft right mutes. Both go on to the
            // story screen through the loading screen.
            case STATE_TITLE:
                if (isConfirmKey(key)) {
                    muted = false;
                    music.play();
                    enterStory();
                    return;
                }
                if (key == KEY_SOFT_RIGHT) {
                    muted = true;
                    music.stop();
                    enterStory();
                    return;
                }
                break;

            case STATE_STORY:
                // animFrame is advanced by paint, one step per frame. Any key is ignored until the
                // 8-frame slide-in has finished.
                if (animFrame >= 8) {
                    enterMainMenu();
                    return;
                }
                break;

            // Every key goes to the help menu for scrolling. Soft right drops the help menu and
            // its image and returns directly to STATE_MENU without reading prevState.
            case STATE_HELP:
                helpMenu.handleKey(key);
                if (key == KEY_SOFT_RIGHT) {
                    helpMenu = null;
                    mainMenu.hide();
                    helpImage = null;
                    gameState = STATE_MENU;
                }
                repaint();
                return;

            // closeSystemMenu restores the state saved in prevState, including STATE_FIGHT when
            // the menu was opened from a round.
            case STATE_SYS_MENU:
                systemMenu.handleKey(key);
                if (key == KEY_SOFT_RIGHT) {
                    closeSystemMenu();
                    return;
                }
                break;

            // Keys are only recorded here, and updatePhase acts on them on the next loop tick.
            // Arrows and their digit keys share a slot, for example LEFT and 4 both set slot 2.
            case STATE_FIGHT: {
                int keyFlagIndex = -1;
                switch (key) {
                    case KEY_SOFT_RIGHT:
                        keyFlagIndex = 15;
                        break;
                    case KEY_SOFT_LEFT:
                        keyFlagIndex = 16;
                        break;
                    case KEY_FIRE:
                    case KEY_NUM5:
                        keyFlagIndex = 4;
                        break;
                    case KEY_RIGHT:
                    case KEY_NUM6:
                        keyFlagIndex = 3;
                        break;
                    case KEY_LEFT:
                    case KEY_NUM4:
                        keyFlagIndex = 2;
                        break;
                    case KEY_DOWN:
                    case KEY_NUM8:
                        keyFlagIndex = 1;
                        break;
                    case KEY_UP:
                    case KEY_NUM2:
                        keyFlagIndex = 0;
                        break;
                    case KEY_POUND:
                        keyFlagIndex = 17;
                        break;
                    case KEY_STAR:
                        keyFlagIndex = 18;
                        break;
                    case KEY_NUM0:
                        keyFlagIndex = 5;
                        break;
                    case KEY_NUM1:
                        keyFlagIndex = 8;
                        break;
                    case KEY_NUM3:
                        keyFlagIndex = 6;
                        break;
                    case KEY_NUM7:
                        keyFlagIndex = 9;
                        break;
                    case KEY_NUM9:
                        keyFlagIndex = 7;
                        break;
                    default:
                        break;
                }
                if (keyFlagIndex != -1) {
                    keyFlags[keyFlagIndex] = 1;
                }
                break;
            }

            // Soft right breaks to the return below; fire only counts while a roll is awaited.
            // Showing the dice starts its roll animation, which run then steps through.
            case STATE_WORLD:
                switch (key) {
                    case KEY_SOFT_RIGHT:
                        openSystemMenu();
                        break;
                    case KEY_SOFT_LEFT:
                        openPauseMenu();
                        return;
                    case KEY_FIRE:
                    case KEY_NUM5:
                        if (pendingMapInput) {
                            dice.visible = true;
                            pendingMapInput = false;
                            return;
                        }
                        return;
                    default:
                        break;
                }
                return;

            // State 10 is the card-pick panel on the map and has no named constant. While the
            // panel is active it takes every key; after a pick has been made, the soft keys open
            // pause or the system menu.
            case 10:
                if (cardPickActive) {
                    cardPickMenu.handleKey(key);
                    return;
                }
                if (key == KEY_SOFT_LEFT) {
                    openPauseMenu();
                    return;
                }
                if (key == KEY_SOFT_RIGHT) {
                    openSystemMenu();
                    return;
                }
                break;

            case STATE_MENU:
                mainMenu.handleKey(key);
                return;

            case STATE_SELECT_CHAR:
                selectPlayerMenu.handleKey(key);
                return;

            // Any key on the win or lose screen goes back to the story screen, and from there to
            // the main menu.
            case STATE_GAME_OVER:
            case STATE_RESULT:
                enterStory();
                return;

            default:
                break;
        }
    }

    /**
     * Empty: key flags are cleared only by clearKeys after updatePhase has used them.
     */
    public final void keyReleased(int key) {
    }

    /**
     * Clears both flag arrays across all 19 slots, so one press is acted on once.
     */
    private static void clearKeys() {
        for (int i = 0; i < 19; i++) {
            keyFlags[i] = 0;
            keyFlagsAlt[i] = 0;
        }
    }

    /**
     * 游戏主循环：按状态更新逻辑，然后重绘并控制帧率。
     */
    public final void run() {
        // Ends when gameState becomes -1, which both quit options in onMenuSelect set before
        // calling Main.quit.
        try {
            while (gameState != -1) {
                long startTime = System.currentTimeMillis();
                switch (gameState) {
                    case STATE_SPLASH:
                        if (splashPhase == 0) {
                            // Whole seconds by integer division, so each splash phase lasts at
                            // least 3 s. Phase 0 shows the top of the logo and phase 1 the rest.
                            if ((System.currentTimeMillis() - timestamp) / 1000L >= 3L) {
                                splashPhase++;
                                timestamp = System.currentTimeMillis();
                            }
                        } else if (splashPhase == 1) {
                            if ((System.currentTimeMillis() - timestamp) / 1000L >= 3L) {
                                splashPhase++;
                                timestamp = System.currentTimeMillis();
                            }
                        } else {
                            gameState = STATE_TITLE;
                        }
                        break;
                    case STATE_LOADING:
                        // loaded is set by loadStateResources on the LoadThread. Only then does
                        // this thread release the loading image and switch to the state the loader
                        // used.
                        if (loaded) {
                            finishLoading();
                            gameState = nextState;
                        }
                        break;
                    case STATE_HELP:
                        if (helpMenu != null) {
                            helpMenu.update();
                        }
                        break;
                    case STATE_FIGHT:
                        updatePhase();
                        break;
                    case STATE_WORLD:
                        // Running out of money on the map ends the game; loadGameOverImage
                        // switches state straight away.
                        if (money <= 0) {
                            loadGameOverImage();
                        }
                        stepSprite(playerSprite);
                        // At a map's end the loader thread is already dropping this map.
                        if (gameState != STATE_WORLD) {
                            break;
                        }
                        mapView.update();
                        // The dice cycles through state 0, then state 1 (rolling), then a random
                        // state 2–7, each change waiting for its animation to finish. nextInt() %
                        // 6 lies in -5..5, so its absolute value plus 2 gives 2..7; state 5, for
                        // example, gives the player 4 steps.
                        if (dice.animDone) {
                            switch (dice.state) {
                                case 0:
                                    setSpriteState(dice, 1);
                                    break;
                                case 1:
                                    setSpriteState(dice, Math.abs(random.nextInt() % 6) + 2);
                                    break;
                                default:
                                    turnPending = true;
                                    playerSprite.steps = dice.state - 1;
                                    setSpriteState(dice, 0);
                                    dice.visible = false;
                                    break;
                            }
                        }
                        break;
                    // pendingCountdown starts at 10 and is tested before it is decremented, so the
                    // action fires on the 12th tick, when the test sees -1. Action 1 only starts a
                    // round, 2 adds 30 gold, 3 takes 30, and 4–6 add one of tool 0–2; every branch
                    // then loads a card round.
                    case 10:
                        if (pendingAction != 0 && pendingCountdown-- < 0) {
                            closeCardPick();
                            switch (pendingAction) {
                                case 1:
                                    enterShuffle();
                                    break;
                                case 2:
                                    addMoney(30);
                                    enterShuffle();
                                    break;
                                case 3:
                                    addMoney(-30);
                                    enterShuffle();
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                    addToolCount(pendingAction - 4, 1);
                                    enterShuffle();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // serviceRepaints blocks until paint has run, so the drawing time counts in
                // elapsed and the frame takes about frameDelay ms overall.
                repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - startTime;
                // Bounded by frameDelay, so the sleep length is never negative.
                if (elapsed <= frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 地图上玩家精灵每帧的行为：开始走动或继续走，步数用完时打开翻牌面板。
     */
    private void stepSprite(Sprite sprite) {
        // The switch reads playerSprite.state while the actions use sprite; run passes
        // playerSprite, so both are the same object. States 0–3 are idle in facing 0–3 and 4–7 are
        // walking.
        switch (playerSprite.state) {
            case 0:
            case 1:
            case 2:
            case 3:
                if (turnPending) {
                    // The start of the walk is recorded before the walk animation begins.
                    sprite.lastX = sprite.x;
                    sprite.lastY = sprite.y;
                    turnPending = false;
                    setSpriteState(sprite, sprite.facing + 4);
                    return;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                // steps only decrease in turnSprite. Once it reaches 0 the walk ends, the
                // card-pick panel opens, and the sprite goes back to the idle pose of its facing.
                if (sprite.steps > 0) {
                    moveSprite(sprite, sprite.facing);
                    return;
                }
                openCardPick();
                setSpriteState(sprite, sprite.facing + 0);
                break;
            default:
                break;
        }
    }

    /**
     * 按朝向移动精灵；被阻挡时改由当前格子决定转向。
     */
    private void moveSprite(Sprite sprite, int dir) {
        // Facing 0 moves left, 1 right, 2 up and 3 down, by speed pixels per tick. Only the axis
        // of the facing is set here.
        switch (dir) {
            case 0:
                sprite.dx = -sprite.speed;
                break;
            case 1:
                sprite.dx = sprite.speed;
                break;
            case 2:
                sprite.dy = -sprite.speed;
                break;
            case 3:
                sprite.dy = sprite.speed;
                break;
            default:
                break;
        }
        boolean canMoveX = true;
        boolean canMoveY = true;
        // -1 from the TileMap collision query means that axis is blocked, so its velocity is
        // cleared.
        if (mapView.getCollisionOffsetX(sprite.x, sprite.dx, sprite.y) == -1) {
            canMoveX = false;
            sprite.dx = 0;
        }
        if (mapView.getCollisionOffsetY(sprite.y, sprite.dy, sprite.x) == -1) {
            canMoveY = false;
            sprite.dy = 0;
        }
        // The sprite moves only when neither axis is blocked. Otherwise turnSprite picks a new
        // facing from the tile and uses up one step.
        if (canMoveX && canMoveY) {
            sprite.move();
            return;
        }
        turnSprite(sprite, sprite.facing);
    }

    /**
     * 根据所在格子的类型转向（类型 3 为终点），并消耗一步。
     */
    private void turnSprite(Sprite sprite, int dir) {
        // Tile type 1 turns up→left, down→right, left→down and right→up; type 2 turns up→right,
        // down→left, left→up and right→down. Any other type keeps the facing.
        switch (mapView.getCollision(sprite.x, sprite.y)) {
            case 1:
                if (dir == 2) {
                    sprite.facing = 0;
                    break;
                }
                if (dir == 3) {
                    sprite.facing = 1;
                    break;
                }
                if (dir == 0) {
                    sprite.facing = 3;
                    break;
                }
                sprite.facing = 2;
                break;
            case 2:
                if (dir == 2) {
                    sprite.facing = 1;
                    break;
                }
                if (dir == 3) {
                    sprite.facing = 0;
                    break;
                }
                if (dir == 0) {
                    sprite.facing = 2;
                    break;
                }
                sprite.facing = 3;
                break;
            // The end tile starts the next level, or the win screen after level 2. The lines below
            // still run on this sprite.
            case 3:
                advanceLevel();
                break;
            default:
                break;
        }
        // Every blocked move costs one step and restarts the walk animation of the new facing.
        sprite.steps--;
        setSpriteState(sprite, sprite.facing + 4);
    }

    /**
     * 增减金币，并限制在 0 到 9999 之间。
     */
    private void addMoney(int amount) {
        // Clamped to 0..9999: 9990 + 30 gives 9999, and 20 − 30 gives 0. A balance of 0 ends the
        // game on the next map tick.
        money += amount;
        if (money > 9999) {
            money = 9999;
            return;
        }
        if (money <= 0) {
            money = 0;
        }
    }

    /**
     * 增加道具数量，最多 9 个。
     */
    private void addToolCount(int tool, int amount) {
        // Only the upper limit is enforced: 8 + 1 gives 9 and 9 + 1 stays 9.
        toolCounts[tool] += amount;
        if (toolCounts[tool] > 9) {
            toolCounts[tool] = 9;
        }
    }

    /**
     * 显示加载画面，并在加载线程中载入 nextState 所需的资源。
     */
    private void startLoading() {
        // loaded is cleared before the thread starts so run cannot switch early. The loader reads
        // nextState, so every caller sets it first. loading = true blocks keys until
        // finishLoading.
        loaded = false;
        loadingImage = loadImage("/Image/loading.png");
        gameState = STATE_LOADING;
        loading = true;
        new LoadThread(Main.canvas);
    }

    /**
     * 加载完成后释放加载图标并恢复输入。
     */
    private void finishLoading() {
        // Runs on the game-loop thread once loaded is seen, just before gameState takes nextState.
        loadingImage = null;
        loading = false;
        System.gc();
    }

    /**
     * 牌局逻辑：按当前阶段处理按键、计时和出牌。
     */
    private void updatePhase() {
        // Slot 16 (soft left) opens the system menu and slot 15 (soft right) opens pause, except
        // on the result screen (11) and in phase 14. The phase switch below still runs this tick,
        // with the keys already cleared.
        if (keyFlags[16] == 1 && phase != 14 && phase != 11) {
            openSystemMenu();
            clearKeys();
        } else if (keyFlags[15] == 1 && phase != 14 && phase != 11) {
            openPauseMenu();
            clearKeys();
        }
        // Phase map: 16 bidding, 12 landlord shown, 0 computer about to move, 1 human move, 3 and
        // 4 pauses after players 1 and 2, 10 after a human pass, 17 tool message, 13 round over,
        // 11 results, 8 and 9 shuffle and draw texts, 2 deal animation.
        switch (phase) {
            case 0:
                // After phaseDuration ticks the computer whose turn it is plays, and
                // playComputerTurn sets the next phase.
                phaseTimer++;
                if (phaseTimer > phaseDuration) {
                    playComputerTurn();
                    return;
                }
                break;
            case 1: {
                // Star uses the steal tool, 0 the exchange tool and pound the bomb. Each one, used
                // or refused, shows its message in phase 17, which then returns to phase 1.
                if (keyFlags[18] != 0) {
                    if (toolCounts[0] > 0) {
                        toolCounts[0]--;
                        message = "玩家使用的<偷牌>道具";
                        stealCards();
                    } else {
                        message = "无法使用<偷牌>道具";
                    }
                    clearKeys();
                    phase = 17;
                } else if (keyFlags[5] != 0) {
                    if (toolCounts[1] > 0) {
                        toolCounts[1]--;
                        message = "玩家使用的<换牌>道具";
                        exchangeCards();
                    } else {
                        message = "无法使用<换牌>道具";
                    }
                    clearKeys();
                    phase = 17;
                } else if (keyFlags[17] != 0) {
                    // The bomb needs someone other than the human to have played last. It clears
                    // every player's shown cards and sets lastPlayer = 0, so the human's next play
                    // leads against an empty combination.
                    if (toolCounts[2] > 0 && lastPlayer != 0) {
                        toolCounts[2]--;
                        message = "玩家使用的<炸弹>道具";
                        for (int m = 0; m < 3; m++) {
                            if (players[m].playedValues.size() > 0) {
                                players[m].playedValues.removeAllElements();
                            }
                            players[m].playedSuits.removeAllElements();
                        }
                        lastPlayer = 0;
                    } else {
                        message = "无法使用<炸弹>道具";
                    }
                    clearKeys();
                    phase = 17;
                }
                // Up or 2 marks the card under the cursor. Indices are stored 0-based and in
                // ascending order, and duplicates are skipped; for example, selected [2, 5] with
                // cursor 5 inserts 4 at position 1, giving [2, 4, 5].
                if (keyFlags[0] == 1 || keyFlags[0] == 3) {
                    boolean found = false;
                    for (int m = 0; m < players[0].selected.size(); m++) {
                        if (CardUtil.valueAt(players[0].selected, m) == players[0].cursor - 1) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        int p;
                        for (p = 0; p < players[0].selected.size() && players[0].cursor - 1 >= CardUtil.valueAt(players[0].selected, p); p++) {
                        }
                        players[0].selected.insertElementAt(new Integer(players[0].cursor - 1), p);
                    }
                    clearKeys();
                } else if (keyFlags[1] == 1 || keyFlags[1] == 3) {
                    for (int m = 0; m < players[0].selected.size(); m++) {
                        if (players[0].cursor - 1 == CardUtil.valueAt(players[0].selected, m)) {
                            players[0].selected.removeElementAt(m);
                            break;
                        }
                    }
                    clearKeys();
                } else if (keyFlags[2] != 1 && keyFlags[2] != 3) {
                    if ((keyFlags[3] == 1 || keyFlags[3] == 3) && players[0].cardValues.size() > 0) {
                        players[0].cursor++;
                        clearKeys();
                    }
                } else if (players[0].cardValues.size() > 0) {
                    players[0].cursor--;
                    clearKeys();
                }
                // The cursor is 1-based and wraps: with 17 cards, 18 becomes 1 and 0 becomes 17.
                // mustFollow is true when another player played last, so the human must beat that
                // play or pass.
                boolean mustFollow = false;
                if (lastPlayer == 0) {
                    players[0].cursor = players[0].cursor < 1 ? players[0].cardValues.size() : players[0].cursor;
                    players[0].cursor = players[0].cursor > players[0].cardValues.size() ? 1 : players[0].cursor;
                } else {
                    players[0].cursor = players[0].cursor < 1 ? players[0].cardValues.size() : players[0].cursor;
                    players[0].cursor = players[0].cursor > players[0].cardValues.size() ? 1 : players[0].cursor;
                    mustFollow = true;
                }
                // Fire with nothing marked, while the human must follow and still holds cards,
                // counts as a pass (the else branch, phase 10). Otherwise the marked cards are
                // collected from the highest index down.
                if (keyFlags[4] == 1) {
                    if (players[0].selected.size() != 0 || players[0].cardValues.size() <= 0 || !mustFollow) {
                        Vector temp = new Vector();
                        for (int m = players[0].selected.size() - 1; m >= 0; m--) {
                            int index = CardUtil.valueAt(players[0].selected, m);
                            temp.addElement(players[0].cardValues.elementAt(index));
                        }
                        if (temp.size() > 0) {
                            // A null result means the marked cards form no valid combination.
                            // Nothing is played, but the selection is still cleared below.
                            Combination combo = CardUtil.bestCombination(temp);
                            if (combo != null) {
                                if (lastCombo == null) {
                                    lastCombo = new Combination(0, 0, 0);
                                }
                                // When the human played last, everyone else passed, so the human
                                // leads against an empty combination.
                                if (lastPlayer == 0) {
                                    lastCombo = new Combination(0, 0, 0);
                                }
                                if (CardUtil.beats(lastCombo, combo) || lastCombo == null) {
                                    // A combination of rank 5 or higher doubles the round
                                    // multiplier.
                                    if (combo.rank >= 5) {
                                        multiplier *= 2;
                                    }
                                    players[0].playedValues.removeAllElements();
                                    players[0].playedSuits.removeAllElements();
                                    // Marked indices are ascending, and each removal shifts later
                                    // cards left by one, so m is subtracted. For example, marks
                                    // [3, 7] remove index 3 and then index 6, which is the former
                                    // 7. The phase and turn assignments inside the loop hand play
                                    // to player 1.
                                    for (int m = 0; m < players[0].selected.size(); m++) {
                                        int index = CardUtil.valueAt(players[0].selected, m) - m;
                                        players[0].playedValues.addElement(players[0].cardValues.elementAt(index));
                                        players[0].playedSuits.addElement(players[0].cardSuits.elementAt(index));
                                        players[0].cardValues.removeElementAt(index);
                                        players[0].cardSuits.removeElementAt(index);
                                        // The first player to empty the hand ends the round; the
                                        // scores are computed at once.
                                        if (players[0].cardValues.size() == 0 && finisher == -1) {
                                            finisher = 0;
                                            computeScores();
                                        }
                                        phase = 0;
                                        phaseTimer = 0;
                                        lastPlayer = 0;
                                        turn = 1;
                                    }
                                    lastCombo = combo;
                                    System.out.println("玩家 ");
                                }
                            }
                            // The selection is cleared and the cursor moves to the last card
                            // whether or not the play was accepted.
                            players[0].selected.removeAllElements();
                            players[0].cursor = players[0].cardValues.size();
                        }
                    } else {
                        players[0].playedSuits.removeAllElements();
                        players[0].playedValues.removeAllElements();
                        players[0].selected.removeAllElements();
                        players[0].cursor = players[0].cardValues.size();
                        phase = 10;
                    }
                    clearKeys();
                }
                // Once anyone has finished, the round waits in phase 13 for fire.
                if (finisher != -1) {
                    phase = 13;
                    return;
                }
                break;
            }
            case 2:
                // Holds phase 2 until stepIndex / stepFrames reaches the hand size, then resets
                // the index and opens the bid menu (phase 16).
                stepIndex++;
                if (stepIndex / stepFrames < players[0].cardValues.size()) {
                    phase = 2;
                    return;
                }
                phase = 16;
                stepIndex = 0;
                return;
            case 3:
                // Pause after player 1 has played or passed, then player 2 moves from phase 0.
                waitTimer++;
                if (waitTimer > waitDuration) {
                    waitTimer = 0;
                    phaseTimer = 0;
                    turn = 2;
                    phase = 0;
                    return;
                }
                break;
            case 4:
                // Player 2 has played or passed. Phase 0 with turn 0 makes playComputerTurn hand
                // control to the human in phase 1.
                waitTimer++;
                if (waitTimer > waitDuration) {
                    waitTimer = 0;
                    phaseTimer = 0;
                    turn = 0;
                    phase = 0;
                    return;
                }
                break;
            case 6:
                // Waits, then returns to phase 0 with the same turn.
                waitTimer++;
                if (waitTimer > waitDuration) {
                    waitTimer = 0;
                    phase = 0;
                    return;
                }
                break;
            // Phase 7 does nothing here, and paintGame hides the hands in it.
            case 7:
                return;
            case 8:
                // Phases 8 and 9 show the shuffle and the draw text for 17 ticks each, then the
                // deal animation (phase 2) runs.
                flipTimer++;
                if (flipTimer > flipDuration) {
                    phase = 9;
                    flipTimer = 0;
                    return;
                }
                break;
            case 9:
                flipTimer++;
                if (flipTimer > flipDuration) {
                    phase = 2;
                    flipTimer = 0;
                    return;
                }
                break;
            case 10:
                // After the human passes, control goes to player 1 through phase 0.
                waitTimer++;
                if (waitTimer > waitDuration) {
                    waitTimer = 0;
                    phaseTimer = 0;
                    turn = 1;
                    phase = 0;
                    return;
                }
                break;
            case 11:
                // Any key commits the round's gold into money and reloads the map. clearKeys
                // inside the loop zeroes the remaining slots, so enterGame runs once per press.
                for (int k = 0; k < keyFlags.length; k++) {
                    if (keyFlags[k] != 0) {
                        money = displayedMoney;
                        enterGame();
                        clearKeys();
                    }
                }
                return;
            case 12:
                // After the landlord announcement the landlord moves first: the human in phase 1,
                // or a computer through phase 0.
                flipTimer++;
                if (flipTimer > flipDuration) {
                    if (turn == 0) {
                        phase = 1;
                    } else {
                        phase = 0;
                    }
                    flipTimer = 0;
                    return;
                }
                break;
            case 13:
                // Fire adds the human's score to the gold shown, for example 100 + (−6) gives 94.
                // money itself changes only when the result screen is closed.
                if (keyFlags[4] == 1) {
                    displayedMoney += players[0].score;
                    phase = 11;
                }
                clearKeys();
                break;
            case 16:
                // Up or left and down or right move the choice, wrapping between 0 and 3.
                if (keyFlags[0] == 1 || keyFlags[0] == 3 || keyFlags[2] == 1 || keyFlags[2] == 3) {
                    selectedOption--;
                }
                if (keyFlags[1] == 1 || keyFlags[1] == 3 || keyFlags[3] == 1 || keyFlags[3] == 3) {
                    selectedOption++;
                }
                selectedOption = selectedOption > 3 ? 0 : selectedOption;
                selectedOption = selectedOption < 0 ? 3 : selectedOption;
                if (keyFlags[4] == 1 || keyFlags[4] == 3) {
                    // The bid is 3 − option, so options 0..3 give 3, 2, 1 and 0, and 0 ("不叫") is
                    // stored as -1.
                    players[0].bid = 3 - selectedOption;
                    if (players[0].bid == 0) {
                        players[0].bid = -1;
                    }
                    // A bid of 3 makes the human landlord at once.
                    if (players[0].bid == 3) {
                        topBid = 3;
                        turn = 0;
                    } else if (players[0].bid != -1 || players[1].bid != -1 || players[2].bid != -1) {
                        if (players[1].bid > players[0].bid) {
                            if (players[2].bid > players[1].bid) {
                                topBid = players[2].bid;
                                turn = 2;
                            } else {
                                topBid = players[1].bid;
                                turn = 1;
                            }
                        } else if (players[2].bid > players[0].bid) {
                            topBid = players[2].bid;
                            turn = 2;
                        } else {
                            topBid = players[0].bid;
                            turn = 0;
                        }
                    }
                    // dealCards set turn to -1, so if every bid was -1 player 1 becomes landlord
                    // at 1 point.
                    if (turn == -1) {
                        turn = 1;
                        topBid = 1;
                    }
                    // The landlord's hand is sorted first, then the three bottom cards are added,
                    // and lastPlayer = turn lets the landlord lead freely.
                    CardUtil.sortHand(players[turn]);
                    lastPlayer = turn;
                    landlord = turn;
                    for (int j = 0; j < 3; j++) {
                        // The bottom cards use the suit × 100 + value encoding.
                        CardUtil.addCard(players[landlord], bottomCards[j]);
                    }
                    // From now on paintGame shows the bottom cards face up instead of three card
                    // backs.
                    cardsShown = true;
                    phase = 12;
                }
                // Clearing here drops every key seen while bidding, even ones that changed
                // nothing.
                clearKeys();
                return;
            case 17:
                // The tool message stays for 2 × waitDuration ticks (13) before the human plays
                // again.
                waitTimer++;
                if (waitTimer > waitDuration * 2) {
                    waitTimer = 0;
                    phaseTimer = 0;
                    phase = 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void enterStory() {
        // Each enter method sets nextState before startLoading, because LoadThread reads it to
        // pick the resources to load.
        nextState = STATE_STORY;
        startLoading();
    }

    private void enterMainMenu() {
        nextState = STATE_MENU;
        startLoading();
    }

    private void enterSelectPlayer() {
        nextState = STATE_SELECT_CHAR;
        startLoading();
    }

    private void enterShuffle() {
        // Entering the card round deals a new hand, because loadStateResources calls dealCards for
        // STATE_FIGHT.
        nextState = STATE_FIGHT;
        startLoading();
    }

    private void enterGame() {
        nextState = STATE_WORLD;
        startLoading();
    }

    private void loadWinImage() {
        // Loaded on the calling thread without the loading screen. Any key on this screen goes to
        // the story screen.
        gameWinImage = loadImage("/Image/gameWin.png");
        gameState = STATE_RESULT;
    }

    private void loadGameOverImage() {
        gameOverImage = loadImage("/Image/gameOver.png");
        gameState = STATE_GAME_OVER;
    }

    /**
     * 进入下一关；三关全部完成后显示通关画面。
     */
    private void advanceLevel() {
        // Levels run 0..2. After the third map the win screen shows; otherwise the next map starts
        // on its start tile because the saved position is cleared.
        level++;
        if (level > 2) {
            loadWinImage();
            return;
        }
        savedX = 0;
        savedY = 0;
        enterGame();
    }

    /**
     * 记录玩家位置并打开翻牌选择面板。
     */
    private void openCardPick() {
        // The tile is saved so the map, reloaded after the card round, resumes here instead of at
        // the level start.
        savedX = playerSprite.x;
        savedY = playerSprite.y;
        savedDir = playerSprite.facing;
        pendingAction = 0;
        // Eight slots, which paint lays out as 2 rows of 4 cards.
        cardPickMenu = new Menu(new Image[8], 4, 4, 2, 4);
        cardPickActive = true;
        // State 10 keeps the map drawn underneath; run applies the pick once it has been made.
        gameState = 10;
    }

    private void closeCardPick() {
        cardPickMenu = null;
        // Re-arms the dice for the next roll. loadStateResources also sets this flag when the map
        // reloads.
        pendingMapInput = true;
    }

    private void openSystemMenu() {
        // Music stops while the system menu is open. The previous state is saved so
        // closeSystemMenu can return to it.
        if (music != null) {
            music.stop();
        }
        systemMenuBg = loadImage("/Image/systemMenuBg.png");
        systemPoint = loadImage("/Image/systemPoint.png");
        systemSoundImage = loadImage("/Image/systemSound.png");
        systemMenu = new Menu(new Image[4], 4, 4, 4, 1);
        prevState = gameState;
        gameState = STATE_SYS_MENU;
    }

    private void closeSystemMenu() {
        // Frees the menu images and returns to the saved state; prevState is set to -1 afterwards.
        music.play();
        systemMenuBg = null;
        systemPoint = null;
        systemSoundImage = null;
        systemMenu = null;
        System.gc();
        gameState = prevState;
        prevState = -1;
    }

    private void openPauseMenu() {
        if (music != null) {
            music.stop();
        }
        // pausedState holds the state to resume. Music resumes on close unless the pause was
        // opened over the system menu.
        pauseImage = loadImage("/Image/pause.png");
        pausedState = gameState;
        gameState = STATE_PAUSE;
    }

    private void closePauseMenu() {
        pauseImage = null;
        if (pausedState != STATE_SYS_MENU) {
            music.play();
        }
        gameState = pausedState;
        pausedState = -1;
    }

    public final void hideNotify() {
        // Called when the canvas leaves the screen, so the game pauses unless it is already
        // paused.
        if (gameState != STATE_PAUSE) {
            openPauseMenu();
        }
    }

    /**
     * 清空三位玩家的牌，重新洗牌发牌，并重置本局状态。
     */
    private void dealCards() {
        // Resets every player's hand, groups, selection, shown cards and extra list. bid -1 means
        // no bid, and cursor 17 points at the last card of a 17-card hand.
        for (int j = 0; j < 3; j++) {
            players[j].cardValues.removeAllElements();
            players[j].cardSuits.removeAllElements();
            for (int m = 0; m < players[j].groupsA.length; m++) {
                players[j].groupsA[m] = new Vector();
            }
            for (int m = 0; m < players[j].groupsB.length; m++) {
                players[j].groupsB[m] = new Vector();
            }
            for (int m = 0; m < players[j].groupsC.length; m++) {
                players[j].groupsC[m] = new Vector();
            }
            for (int m = 0; m < players[j].groupsD.length; m++) {
                players[j].groupsD[m] = new Vector();
            }
            players[j].selected.removeAllElements();
            players[j].playedValues.removeAllElements();
            players[j].playedSuits.removeAllElements();
            players[j].extra.removeAllElements();
            players[j].bid = -1;
            players[j].cursor = 17;
        }
        CardUtil.resetDeck();
        CardUtil.fillDeck(1);
        CardUtil.fillDeck(2);
        // Only the human's hand is sorted here; the landlord's is sorted again after bidding.
        CardUtil.sortHand(players[0]);
        roundResult = 0;
        landlord = -1;
        turn = -1;
        lastPlayer = -1;
        selectedOption = 0;
        lastCombo = new Combination(0, 0, 0);
        finisher = -1;
        topBid = 0;
        multiplier = 1;
        // The first round goes straight to bidding; later rounds first run the shuffle, draw and
        // deal animations (8 → 9 → 2 → 16).
        if (firstRound) {
            phase = 16;
            firstRound = false;
        } else {
            phase = 8;
        }
        // Round results are applied to displayedMoney first and copied into money only when the
        // result screen is left.
        displayedMoney = money;
        for (int i = 0; i < toolCounts.length; i++) {
            System.out.println(toolCounts[i]);
        }
        cardsShown = false;
    }

    /**
     * 有人出完牌后计算胜负和三家的得分；地主春天时分数翻倍。
     */
    private void computeScores() {
        // roundResult is seen from the human: as landlord the human wins only by finishing first;
        // as a farmer the human wins whenever the landlord did not finish first.
        if (landlord == 0) {
            if (finisher != landlord) {
                roundResult = 0;
            } else {
                roundResult = 1;
            }
        } else {
            if (finisher == landlord) {
                roundResult = 0;
            } else {
                roundResult = 1;
            }
        }
        // Base is multiplier × topBid. If the landlord goes out first, the landlord gets +2 ×
        // base and each farmer gets -base. Example: bid 3 with one doubling gives base 6, so the
        // scores are +12, -6, -6.
        if (landlord == finisher) {
            for (int k = 0; k < 3; k++) {
                players[k].score = multiplier * topBid;
                if (k == landlord) {
                    players[k].score *= 2;
                } else {
                    players[k].score = -players[k].score;
                }
            }
        } else {
            // When a farmer finishes first, both farmers get +base and the landlord −2 × base; for
            // example bid 2 with multiplier 1 gives −4, +2, +2.
            for (int k = 0; k < 3; k++) {
                players[k].score = multiplier * topBid;
                if (k == landlord) {
                    players[k].score = -2 * players[k].score;
                }
            }
        }
        // When both farmers still hold all 17 cards, the landlord went out first and every score
        // doubles.
        if (players[(landlord + 1) % 3].cardValues.size() == 17 && players[(landlord + 2) % 3].cardValues.size() == 17) {
            for (int k = 0; k < 3; k++) {
                players[k].score *= 2;
            }
        }
    }

    /**
     * 电脑玩家出牌或跟牌，然后把出牌权交给下一家。
     */
    private void playComputerTurn() {
        // Nothing happens once the result screen is up.
        if (phase == 11) {
            return;
        }
        // turn == lastPlayer means the other two passed, or this player leads, so it plays
        // bestPlay freely. Otherwise it must answer lastCombo or pass.
        if (turn != 0) {
            if (lastPlayer == turn) {
                // A free lead uses bestPlay; rank 5 or higher doubles the multiplier, as for the
                // human.
                Combination combination = CardUtil.bestPlay(players[turn]);
                CardUtil.playCombination(combination, players[turn]);
                if (combination.rank >= 5) {
                    multiplier *= 2;
                }
                lastCombo = combination;
                System.out.println("电脑出牌");
                lastPlayer = turn;
                if (players[turn].cardValues.size() == 0 && finisher == -1) {
                    finisher = turn;
                    computeScores();
                    phase = 13;
                }
            } else {
                // A null result means this computer passes. Its shown cards are cleared, so
                // paintGame draws its pass badge.
                MoveResult moveResult = CardUtil.findResponse(lastCombo, players[turn], lastPlayer);
                if (moveResult != null) {
                    CardUtil.playCombination(moveResult.combination, players[turn]);
                    if (moveResult.combination.rank >= 5) {
                        multiplier *= 2;
                    }
                    lastCombo = moveResult.combination;
                    System.out.println("跟着出牌 " + turn);
                    lastPlayer = turn;
                    if (players[turn].cardValues.size() == 0 && finisher == -1) {
                        finisher = turn;
                        computeScores();
                        phase = 13;
                    }
                } else {
                    players[turn].playedSuits.removeAllElements();
                    players[turn].playedValues.removeAllElements();
                }
            }
        }
        // Hands over to the pause phase of the next player: turn 1 → phase 3, then turn 2; turn 2
        // → phase 4, then turn 0; turn 0 → phase 1 for the human. When this is entered with turn 0
        // no computer plays; it only opens the human's move.
        if (phase != 13) {
            if (turn > 2) {
                turn = 0;
            }
            if (turn == 1) {
                phase = 3;
                return;
            }
            if (turn == 2) {
                phase = 4;
                return;
            }
            if (turn == 0) {
                phase = 1;
            }
        }
    }

    /**
     * 换牌道具：三家手牌混在一起，按原有张数重新随机发给各家。
     */
    private static void exchangeCards() {
        // Every card is packed as suit × 100 + value (suit 2, value 14 gives 214). The cards are
        // then dealt back at random so each player keeps their card count.
        int[] counts = new int[3];
        Vector vector = new Vector();
        for (int k = 0; k < 3; k++) {
            counts[k] = players[k].cardValues.size();
            for (int m = 0; m < counts[k]; m++) {
                int value = CardUtil.valueAt(players[k].cardValues, m);
                int suit = CardUtil.valueAt(players[k].cardSuits, m);
                vector.addElement(new Integer(suit * 100 + value));
            }
        }
        for (int k = 0; k < 3; k++) {
            players[k].cardValues.removeAllElements();
            players[k].cardSuits.removeAllElements();
            for (int m = 0; m < counts[k]; m++) {
                int i = CardUtil.randomInt(0, vector.size() - 1);
                CardUtil.addCard(players[k], ((Integer) vector.elementAt(i)).intValue());
                vector.removeElementAt(i);
            }
        }
    }

    /**
     * 偷牌道具：其他两家的第一张牌与玩家的最后两张牌交换。
     */
    private static void stealCards() {
        // Needs at least two cards in the human's hand. The first card of players 1 and 2 goes to
        // the human; the human's last card goes to player 1 and the second-to-last to player 2.
        // All three hands are re-sorted afterwards.
        if (players[0].cardValues.size() >= 2) {
            int value1 = CardUtil.valueAt(players[1].cardValues, 0);
            int suit1 = CardUtil.valueAt(players[1].cardSuits, 0);
            int card1 = suit1 * 100 + value1;
            int value2 = CardUtil.valueAt(players[2].cardValues, 0);
            int suit2 = CardUtil.valueAt(players[2].cardSuits, 0);
            int card2 = suit2 * 100 + value2;
            players[1].cardValues.removeElementAt(0);
            players[1].cardSuits.removeElementAt(0);
            players[2].cardValues.removeElementAt(0);
            players[2].cardSuits.removeElementAt(0);
            int value3 = CardUtil.valueAt(players[0].cardValues, players[0].cardValues.size() - 1);
            int suit3 = CardUtil.valueAt(players[0].cardSuits, players[0].cardSuits.size() - 1);
            int card3 = suit3 * 100 + value3;
            int value4 = CardUtil.valueAt(players[0].cardValues, players[0].cardValues.size() - 2);
            int suit4 = CardUtil.valueAt(players[0].cardSuits, players[0].cardSuits.size() - 2);
            int card4 = suit4 * 100 + value4;
            players[0].cardValues.removeElementAt(players[0].cardValues.size() - 1);
            players[0].cardSuits.removeElementAt(players[0].cardSuits.size() - 1);
            players[0].cardValues.removeElementAt(players[0].cardValues.size() - 1);
            players[0].cardSuits.removeElementAt(players[0].cardSuits.size() - 1);
            CardUtil.addCard(players[1], card3);
            CardUtil.addCard(players[2], card4);
            CardUtil.addCard(players[0], card1);
            CardUtil.addCard(players[0], card2);
            CardUtil.sortHand(players[0]);
            CardUtil.sortHand(players[1]);
            CardUtil.sortHand(players[2]);
        }
    }

    /**
     * 菜单选中回调。
     */
    public final void onMenuSelect(Object menu, int index) {
        // Main menu items: 0 new game (choose character), 1 toggle sound, 2 and 3 help pages, 4
        // quit.
        if (menu == mainMenu) {
            switch (index) {
                case 0:
                    enterSelectPlayer();
                    return;
                case 1:
                    muted = !muted;
                    if (muted) {
                        music.stop();
                        return;
                    }
                    music.play();
                    return;
                case 2:
                case 3: {
                    helpImage = loadImage("/Image/help.png");
                    // Items 2 and 3 select helpTexts 0 and 1, wrapped to screenWidth − 55 = 185
                    // px.
                    String[] lines = wrapText(helpTexts[index - 2], screenWidth - 55, DEFAULT_FONT);
                    helpMenu = new Menu(lines, -2, 10, 18, 1, screenWidth - 35);
                    helpMenu.visible = false;
                    // Scrolling is turned on only when the page wraps to more than 18 lines.
                    if (lines.length > 18) {
                        helpMenu.scrollable = true;
                    }
                    prevState = gameState;
                    gameState = STATE_HELP;
                    return;
                }
                case 4:
                    if (music != null) {
                        music.stop();
                    }
                    // -1 ends the run loop before the app quits.
                    gameState = -1;
                    Main.quit();
                    break;
                default:
                    break;
            }
            return;
        }
        if (menu == systemMenu) {
            // System menu items: 0 resume, 1 flip the muted flag without touching playback, 2 back
            // to the main menu through loading, 3 quit.
            switch (index) {
                case 0:
                    closeSystemMenu();
                    return;
                case 1:
                    muted = !muted;
                    return;
                case 2:
                    enterMainMenu();
                    return;
                case 3:
                    if (music != null) {
                        music.stop();
                    }
                    gameState = -1;
                    Main.quit();
                    break;
                default:
                    break;
            }
            return;
        }
        if (menu == cardPickMenu) {
            // Any slot gives a random action 1..6 (absolute value of −5..5, plus 1). The panel
            // stops taking keys, paint shows mapSelectCards[pendingAction] on the chosen slot, and
            // run applies the action when the countdown runs out.
            pendingCountdown = 10;
            pendingAction = Math.abs(random.nextInt() % 6) + 1;
            cardPickActive = false;
            return;
        }
        if (menu == selectPlayerMenu) {
            // Index 0 is the boy and 1 is the girl; the index chooses both the sprite resources
            // and the portrait file names.
            character = index;
            enterGame();
        }
    }

    /**
     * 在加载线程中释放旧资源并载入指定状态所需的资源。
     */
    public final void loadStateResources(int id) {
        // Runs on the LoadThread and frees the previous state's images first. The last line sets
        // loaded, which the game loop polls.
        releaseImages();
        switch (id) {
            case STATE_STORY:
                mainBgImage = loadImage("/Image/mainBg.png");
                mainFgImage = loadImage("/Image/mainFg.png");
                mainTextImages = new Image[5];
                for (int k = 0; k < mainTextImages.length; k++) {
                    mainTextImages[k] = loadImage("/Image/mainText" + k + ".png");
                }
                // Resets the scroll offset and slide-in counter that paint advances.
                bgScrollX = 0;
                animFrame = 0;
                break;

            case STATE_FIGHT:
                gameBgImage = loadImage("/Image/bg.png");
                cardImage = loadImage("/Image/card.png");
                hCardImage = loadImage("/Image/hcard.png");
                vCardImage = loadImage("/Image/vcard.png");
                markImage = loadImage("/Image/mk.png");
                playerImages = new Image[4];
                for (int i = 0; i < playerImages.length; i++) {
                    // The file name joins the character and the index: character 1, index 2 gives
                    // /Image/player_12.png.
                    playerImages[i] = loadImage("/Image/player_" + character + i + ".png");
                }
                mImage = loadImage("/Image/m.png");
                passImage = loadImage("/Image/pass.png");
                winImage = loadImage("/Image/win.png");
                failImage = loadImage("/Image/fail.png");
                // The result background is chosen per character.
                resultBgImage = loadImage("/Image/resultbg" + character + ".png");
                toolImages = new Image[3];
                for (int i = 0; i < toolImages.length; i++) {
                    toolImages[i] = loadImage("/Image/tool_" + i + ".png");
                }
                buyCursorImage = loadImage("/Image/hand.png");
                buyImages = new Image[3];
                for (int i = 0; i < buyImages.length; i++) {
                    buyImages[i] = loadImage("/Image/buy_" + i + ".png");
                }
                // Keys pressed while loading are dropped before the round starts.
                clearKeys();
                promptX = (canvasWidth - playerImages[0].getWidth()) / 2;
                promptY = (canvasHeight - playerImages[0].getHeight() - 10) / 2;
                // Every time the round's resources load, a new hand is dealt.
                dealCards();
                break;

            case STATE_WORLD:
                mapView = new TileMap(this);
                // Each level reads its own map data file over the shared tile image.
                mapView.load("/Image/map.png", "/Image/map" + level + ".bin", TileMap.MODE_MAP, 0, 0);
                // Sprite resource ids are character × 2 and character × 2 + 1. Character 0 uses
                // boy.png/boy.bin and character 1 uses girl.png/girl.bin.
                playerSprite = new Sprite(new int[]{character * 2 + 0, character * 2 + 1});
                // Fills the sprite cache slots for this character's image and data.
                loadResources(playerSprite.resourceIds);
                if (savedX == 0 && savedY == 0) {
                    playerSprite.x = 32 * startX[level] + 16;
                    playerSprite.y = 32 * startY[level] + 16;
                    playerSprite.facing = startDir[level];
                    setSpriteState(playerSprite, playerSprite.facing + 0);
                } else {
                    playerSprite.facing = savedDir;
                    setSpriteState(playerSprite, playerSprite.facing + 0);
                    playerSprite.x = savedX;
                    playerSprite.y = savedY;
                }
                // Moves 4 px per tick while walking.
                playerSprite.speed = 4;
                mapUiBg = loadImage("/Image/mapUiBg.png");
                mapHardImage = loadImage("/Image/mapHard" + character + ".png");
                mapMoneyImage = loadImage("/Image/mapMoney.png");
                handImage = loadImage("/Image/m.png");
                mapSelectBg = loadImage("/Image/mapSelectBg.png");
                mapSelectCards = new Image[7];
                for (int i = 0; i < mapSelectCards.length; i++) {
                    mapSelectCards[i] = loadImage("/Image/mapSelectCard" + i + ".png");
                }
                // The dice uses cache slots 4 and 5 (sz.png, sz.bin) and is drawn in screen
                // coordinates at the centre, not in map coordinates.
                dice = new Sprite(new int[]{4, 5});
                dice.x = screenWidth / 2;
                dice.y = screenHeight / 2;
                loadResources(dice.resourceIds);
                dice.visible = false;
                // The camera follows the player, and one update places it before the first paint.
                mapView.followTarget(playerSprite, true);
                mapView.update();
                // The map waits for fire before the first roll.
                pendingMapInput = true;
                break;

            case STATE_MENU:
                mainMenuBg = loadImage("/Image/mainMenuBg.png");
                mainMenuText = loadImage("/Image/mainMenuText.png");
                mainMenuPoint = loadImage("/Image/mainMenuPoint.png");
                mainMenuSound = loadImage("/Image/mainMenuSound.png");
                // Reaching the main menu starts the next game from the first map.
                level = 0;
                music.play();
                mainMenu = new Menu(new Image[5], 0, 0, 5, 1);
                break;

            case STATE_SELECT_CHAR:
                selectPlayerBg = loadImage("/Image/selectPlayerBg.png");
                selectPlayerPoint = loadImage("/Image/selectPlayerPoint.png");
                boySprite = new Sprite(new int[]{0, 1});
                loadResources(boySprite.resourceIds);
                // Both preview sprites start in state 3, the idle pose of facing 3.
                setSpriteState(boySprite, 3);
                girlSprite = new Sprite(new int[]{2, 3});
                loadResources(girlSprite.resourceIds);
                setSpriteState(girlSprite, 3);
                animFrame = 0;
                savedX = 0;
                savedY = 0;
                savedDir = 0;
                selectPlayerMenu = new Menu(new Image[2], 4, 4, 1, 2);
                // Each new game starts with 100 gold and no saved map position.
                money = 100;
                break;

            default:
                break;
        }
        loaded = true;
    }

    /**
     * Loads each listed id into resourceCache ahead of drawing.
     */
    private static void loadResources(int[] ids) {
        for (int k = 0; k < ids.length; k++) {
            getResource(ids[k]);
        }
    }

    /**
     * 取出缓存的精灵资源，首次使用时按扩展名加载图片或精灵数据。
     */
    private static Object getResource(int index) {
        // Loads lazily by file suffix: .png into an Image, .bin into SpriteData. A name with any
        // other suffix stays null.
        if (resourceCache[index] == null) {
            String name = resourceNames[index];
            if (name.endsWith("png")) {
                resourceCache[index] = loadImage("/Image/" + resourceNames[index]);
            } else if (name.endsWith("bin")) {
                resourceCache[index] = loadSpriteData("/Image/" + resourceNames[index]);
            }
        }
        return resourceCache[index];
    }

    /**
     * 资源序号数组的最后一项是精灵数据。
     */
    private static SpriteData getSpriteData(int[] desc) {
        // The cast does not load anything, so the data id must already be cached through
        // loadResources or getResource.
        return (SpriteData) resourceCache[desc[desc.length - 1]];
    }

    public static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
            System.out.println(path + " Not Add!");
        }
        return img;
    }

    /**
     * 读取精灵数据文件（切片、动画帧和动作序列）。
     */
    private static SpriteData loadSpriteData(String fileName) {
        SpriteData data = null;
        try {
            data = new SpriteData();
            // Looked up through a class of the game: a system class such as String does not see the
            // game's resources on a Java SE host.
            DataInputStream in = new DataInputStream(CardGameCanvas.class.getResourceAsStream(fileName));

            // The header is nine values in a fixed order. The word-size fields pick the width of
            // later reads: 0 a byte, 1 a short, anything else an int.
            int stringCount = readValue(in, 0, true);
            int blockWordSize = readValue(in, 0, true);
            int blockCount = readValue(in, 1, true);
            int offsetWordSize = readValue(in, 0, true);
            int animCount = readValue(in, 1, true);
            int animDataWordSize = readValue(in, 0, true);
            int sequenceWordSize = readValue(in, 0, true);
            int sequenceCount = readValue(in, 1, true);
            int extraWordSize = readValue(in, 0, true);

            data.strings = new String[stringCount];
            for (int k = 0; k < stringCount; k++) {
                data.strings[k] = in.readUTF();
            }

            // Five shorts per block, which drawFrame reads as the image slot in the sprite's id
            // list, then the source x, y, width and height.
            data.blocks = new short[blockCount * 5];
            for (int k = 0; k < blockCount * 5; k++) {
                data.blocks[k] = (short) readValue(in, blockWordSize, true);
            }

            data.animations = new short[animCount][];
            data.offsetsX = new short[animCount][];
            data.offsetsY = new short[animCount][];
            for (int k = 0; k < animCount; k++) {
                // A nonzero value in bits 4–11 is followed by four X offsets, and a nonzero value
                // in the low 4 bits by four Y offsets; for example 0x11 reads both sets.
                int combined = readValue(in, 0, false);
                data.offsetsX[k] = new short[4];
                data.offsetsY[k] = new short[4];
                if ((combined >> 4 & 0xff) > 0) {
                    for (int m = 0; m < 4; m++) {
                        data.offsetsX[k][m] = (short) readValue(in, offsetWordSize, false);
                    }
                }
                if ((combined & 0xf) > 0) {
                    for (int m = 0; m < 4; m++) {
                        data.offsetsY[k][m] = (short) readValue(in, offsetWordSize, false);
                    }
                }
                int stepCount = readValue(in, 1, true);
                data.animations[k] = new short[stepCount * 4];
                // Each frame part is four shorts: an unsigned byte of transform bits, then a block
                // index and x and y offsets read signed at animDataWordSize.
                for (int m = 0; m < stepCount * 4; m++) {
                    if (m % 4 == 0) {
                        data.animations[k][m] = (short) readValue(in, 0, true);
                    } else {
                        data.animations[k][m] = (short) readValue(in, animDataWordSize, false);
                    }
                }
            }

            data.sequences = new short[sequenceCount][];
            data.frameCounts = new byte[sequenceCount];
            data.extra = new byte[sequenceCount * 4];
            for (int k = 0; k < sequenceCount; k++) {
                int frameCount = readValue(in, 1, false);
                data.frameCounts[k] = (byte) frameCount;
                data.sequences[k] = new short[frameCount * 2];
                for (int m = 0; m < frameCount; m++) {
                    // Each step is a frame index and a one-byte duration in paints, which
                    // advanceAnimation reads at positions 2 × step and 2 × step + 1.
                    data.sequences[k][m * 2] = (short) readValue(in, sequenceWordSize, false);
                    data.sequences[k][m * 2 + 1] = (short) readValue(in, 0, false);
                }
                // A nonzero flag byte is followed by four extra bytes for this sequence; otherwise
                // they stay zero.
                if (readValue(in, 0, false) != 0) {
                    for (int m = 0; m < 4; m++) {
                        data.extra[k * 4 + m] = (byte) readValue(in, extraWordSize, false);
                    }
                }
            }

            in.close();
            System.gc();
            return data;
        } catch (Exception e) {
            // On a read failure the SpriteData built so far is still returned, with later arrays
            // left null.
            System.out.println("IOException " + fileName);
        }
        return data;
    }

    /**
     * 按大小（0 字节，1 短整数，其他为整数）读取一个值。
     */
    private static int readValue(DataInputStream in, int size, boolean unsigned) throws IOException {
        // For size 1, bytes FF FF read as 65535 when unsigned and as -1 when signed.
        if (size == 0) {
            if (unsigned) {
                return in.readUnsignedByte();
            }
            return in.readByte();
        }
        if (size == 1) {
            if (unsigned) {
                return in.readUnsignedShort();
            }
            return in.readShort();
        }
        return in.readInt();
    }

    /**
     * 状态切换时释放图片、精灵和菜单。
     */
    private void releaseImages() {
        // selectImage and loadingImage are kept, since the softkey hints and the loading screen
        // draw them across states. The system menu, pause image and help menu are freed by their
        // own close paths, and resourceCache is left alone.
        logoImage = null;
        mainBgImage = null;
        mainFgImage = null;
        soundImage = null;
        mainTextImages = null;
        mainMenuBg = null;
        mainMenuText = null;
        mainMenuPoint = null;
        mainMenuSound = null;
        selectPlayerBg = null;
        selectPlayerPoint = null;
        mapSelectBg = null;
        mapSelectCards = null;
        gameWinImage = null;
        handImage = null;
        mapUiBg = null;
        mapHardImage = null;
        mapMoneyImage = null;
        gameOverImage = null;
        helpImage = null;
        boySprite = null;
        girlSprite = null;
        mapView = null;
        playerSprite = null;
        dice = null;
        gameBgImage = null;
        cardImage = null;
        hCardImage = null;
        vCardImage = null;
        markImage = null;
        playerImages = null;
        mImage = null;
        passImage = null;
        winImage = null;
        failImage = null;
        resultBgImage = null;
        toolImages = null;
        buyCursorImage = null;
        buyImages = null;
        mainMenu = null;
        selectPlayerMenu = null;
        cardPickMenu = null;
        System.gc();
    }

    /**
     * 按当前状态绘制画面。
     */
    public final void paint(Graphics g) {
        // The screen is cleared black on each frame. The Graphics and DirectGraphics for this
        // frame are saved in static fields for the helpers that draw without a parameter.
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);

        switch (gameState) {
            case STATE_SPLASH: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (logoImage == null) {
                    return;
                }
                // Subtraction binds tighter than >>, so this is (screenWidth − width) / 2. Phase 0
                // draws the top 150 × 140 of the logo; later phases draw the rest below row 140.
                int x = screenWidth - logoImage.getWidth() >> 1;
                if (splashPhase == 0) {
                    drawClipped(g, logoImage, x, screenHeight - 140 >> 1, 0, 0, 150, 140);
                    return;
                }
                int h = logoImage.getHeight() - 140;
                drawClipped(g, logoImage, x, screenHeight - h >> 1, 0, 140, 150, h);
                return;
            }

            case STATE_LOADING:
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(loadingImage, 10, screenHeight - 60, 20);
                return;

            case STATE_TITLE:
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(soundImage, (screenWidth - soundImage.getWidth()) / 2, 60, 20);
                // selectImage is a strip of 23 × 22 softkey hints. Cell x 0 is drawn bottom left,
                // and x 23 or x 46 bottom right.
                drawClipped(g, selectImage, 0, screenHeight - selectImage.getHeight(), 0, 0, 23, 22);
                drawClipped(g, selectImage, screenWidth - 23, screenHeight - selectImage.getHeight(), 23, 0, 23, 22);
                return;

            case STATE_STORY:
                // Scrolls 3 px per frame and wraps after one image width; two copies side by side
                // cover the gap.
                bgScrollX -= 3;
                if (bgScrollX < -mainBgImage.getWidth()) {
                    bgScrollX = 0;
                }
                for (int k = 0; k <= 1; k++) {
                    g.drawImage(mainBgImage, bgScrollX + k * mainBgImage.getWidth(), 0, 20);
                }
                g.drawImage(mainFgImage, (screenWidth - mainFgImage.getWidth()) / 2, (screenHeight - mainFgImage.getHeight()) / 2, 20);
                g.drawImage(mainTextImages[0], (screenWidth - mainTextImages[0].getWidth()) / 2, screenHeight - mainTextImages[0].getHeight() - 70, 20);
                // The slide-in takes 8 frames: text 1 enters from the left at 13 px per frame,
                // text 3 from the right, and text 2 drops 36 px per frame. From frame 8 the prompt
                // image also shows, and keys are accepted.
                if (animFrame < 8) {
                    g.drawImage(mainTextImages[3], screenWidth - animFrame * 13, screenHeight - 70, 20);
                    g.drawImage(mainTextImages[2], (screenWidth - mainTextImages[2].getWidth()) / 2, -mainTextImages[2].getHeight() + animFrame * 36, 20);
                    g.drawImage(mainTextImages[1], -mainTextImages[1].getWidth() + animFrame * 13, screenHeight - 70, 20);
                    animFrame++;
                    return;
                }
                g.drawImage(mainTextImages[3], screenWidth - animFrame * 13, screenHeight - 70, 20);
                g.drawImage(mainTextImages[2], (screenWidth - mainTextImages[2].getWidth()) / 2, -mainTextImages[2].getHeight() + animFrame * 36, 20);
                g.drawImage(mainTextImages[1], -mainTextImages[1].getWidth() + animFrame * 13, screenHeight - 70, 20);
                g.drawImage(mainTextImages[4], (screenWidth - mainTextImages[4].getWidth()) / 2, screenHeight - 10 - mainTextImages[4].getHeight(), 20);
                return;

            case STATE_HELP:
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(helpImage, 0, 0, 20);
                helpMenu.paint(g);
                drawClipped(g, selectImage, screenWidth - 23, screenHeight - selectImage.getHeight(), 46, 0, 23, 22);
                return;

            case STATE_SYS_MENU: {
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int sx = (screenWidth - systemMenuBg.getWidth()) / 2;
                int sy = (screenHeight - systemMenuBg.getHeight()) / 2;
                g.drawImage(systemMenuBg, sx, sy, 20);
                // The sound icon cell is chosen by muted; the pointer moves 30 px per item.
                drawClipped(g, systemSoundImage, sx + 95, sy + 53, (muted ? 1 : 0) * 24, 0, 24, 22);
                g.drawImage(systemPoint, sx + 10, sy + 25 + systemMenu.getSelected() * 30, 20);
                drawClipped(g, selectImage, 0, screenHeight - selectImage.getHeight(), 0, 0, 23, 22);
                drawClipped(g, selectImage, screenWidth - 23, screenHeight - selectImage.getHeight(), 46, 0, 23, 22);
                return;
            }

            case STATE_PAUSE:
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(pauseImage, (screenWidth - pauseImage.getWidth()) / 2, (screenHeight - pauseImage.getHeight()) / 2, 20);
                drawClipped(g, selectImage, screenWidth - 23, screenHeight - selectImage.getHeight(), 46, 0, 23, 22);
                return;

            case STATE_FIGHT:
                paintGame(g);
                return;

            case STATE_WORLD:
            case 10:
                mapView.paint(g);
                // The player is drawn relative to the camera, while the dice uses fixed screen
                // coordinates.
                drawSprite(g, playerSprite, playerSprite.x - mapView.cameraX, playerSprite.y - mapView.cameraY);
                if (dice.visible) {
                    drawSprite(g, dice, dice.x, dice.y);
                }
                g.drawImage(mapUiBg, 0, screenHeight - mapUiBg.getHeight(), 20);
                g.drawImage(mapHardImage, 0, screenHeight - mapHardImage.getHeight(), 20);
                // Four digits from formatMoney, each 10 px wide plus a 1 px gap.
                drawDigits(g, mapMoneyImage, formatMoney(money), 80, screenHeight - mapMoneyImage.getHeight() - 5, 10, 1);
                if (gameState == 10) {
                    // Cards are 36 px apart across and 52 px down. The chosen slot shows
                    // mapSelectCards[pendingAction], which is card 0 like the other slots until a
                    // pick sets the action. For example, slot 5 is row 1, column 1, with the hand
                    // at (sx + 54, sy + 104).
                    int sx = (screenWidth - mapSelectBg.getWidth()) / 2;
                    int sy = (screenHeight - mapSelectBg.getHeight()) / 2;
                    g.drawImage(mapSelectBg, sx, sy, 20);
                    int selected = cardPickMenu.getSelected();
                    for (int row = 0; row < 2; row++) {
                        for (int col = 0; col < 4; col++) {
                            if (row * 4 + col == selected) {
                                g.drawImage(mapSelectCards[pendingAction], sx + 6 + col * 36, sy + 6 + row * 52, 20);
                            } else {
                                g.drawImage(mapSelectCards[0], sx + 6 + col * 36, sy + 6 + row * 52, 20);
                            }
                        }
                    }
                    g.drawImage(handImage, sx + 18 + selected % 4 * 36, sy + 52 + selected / 4 * 52, 20);
                    return;
                }
                break;

            case STATE_MENU: {
                g.drawImage(mainMenuBg, 0, 0, 20);
                int x = (screenWidth - mainMenuText.getWidth()) / 2;
                for (int k = 0; k < 5; k++) {
                    // Five 59 × 15 text strips, 24 px apart from y 105. The sound icon at y 129
                    // sits on row 1, and the pointer is 2 px below its row.
                    drawClipped(g, mainMenuText, x, 50 + k * 24 + 55, 0, k * 15, 59, 15);
                }
                drawClipped(g, mainMenuSound, x + 44, 129, (muted ? 1 : 0) * 15, 0, 15, 15);
                g.drawImage(mainMenuPoint, x - 15, 52 + mainMenu.getSelected() * 24 + 55, 20);
                return;
            }

            case STATE_SELECT_CHAR: {
                g.drawImage(selectPlayerBg, 0, 0, 20);
                int n = selectPlayerMenu.getSelected();
                // The pointer blinks two frames on and two off, at x 67 + 63 × index.
                if (animFrame % 4 < 2) {
                    g.drawImage(selectPlayerPoint, 67 + n * 63, 101, 20);
                }
                if (n == 0) {
                    drawSprite(g, boySprite, screenWidth / 2, screenHeight - 80);
                } else if (n == 1) {
                    drawSprite(g, girlSprite, screenWidth / 2, screenHeight - 80);
                }
                animFrame++;
                return;
            }

            case STATE_GAME_OVER:
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(gameOverImage, (screenWidth - gameOverImage.getWidth()) / 2, 60, 20);
                return;

            case STATE_RESULT:
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(gameWinImage, 0, 0, 20);
                break;

            default:
                break;
        }
    }

    /**
     * 绘制牌局画面和当前阶段的提示。
     */
    private void paintGame(Graphics g) {
        // Drawing order: background, gold and tools, bottom cards (backs until cardsShown), then
        // the hands, which are hidden during the deal and shuffle phases.
        g.drawImage(gameBgImage, 0, 0, 20);
        paintHud();
        if (!cardsShown) {
            for (int k = 0; k < 3; k++) {
                g.drawImage(vCardImage, 180 + k * 20 + k, 32, 20);
            }
        } else {
            paintBottomCards(g);
        }
        if (phase != 2 && phase != 8 && phase != 9 && phase != 7) {
            players[0].paintHand(g);
            players[1].paintLeft(g);
            players[2].paintRight(g);
        }
        for (int k = 0; k < 3; k++) {
            players[k].paintStatus(g);
        }
        // The clip is left on the mImage area; the phase drawings below that need more set their
        // own clips.
        g.setClip(0, canvasHeight - mImage.getHeight(), mImage.getWidth(), mImage.getHeight());
        g.drawImage(mImage, -9, canvasHeight - mImage.getHeight(), 20);

        switch (phase) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                // The deal animation shows one card of the human's hand at a time, at index
                // stepIndex / stepFrames.
                if (stepIndex / stepFrames < players[0].cardValues.size()) {
                    players[0].paintCardAt(g, stepIndex / stepFrames);
                    return;
                }
                break;
            case 3:
                // An empty shown-card list means player 1 passed, so its badge with the pass mark
                // is drawn.
                if (players[1].playedSuits.size() == 0) {
                    paintPlayerBadge(g, 1, 3 * canvasWidth / 4, promptY);
                    return;
                }
                players[1].paintLeft(g);
                players[1].paintStatus(g);
                return;
            case 4:
                if (players[2].playedSuits.size() == 0) {
                    paintPlayerBadge(g, 2, canvasWidth / 4, promptY);
                    return;
                }
                players[2].paintRight(g);
                players[2].paintStatus(g);
                return;
            case 6:
                players[0].paintHand(g);
                players[1].paintHand(g);
                players[2].paintHand(g);
                return;
            case 7:
                return;
            case 8: {
                String text = "洗  牌...";
                // The shuffle text shows for the first 3/4 of flipDuration, that is flipTimer
                // below 12.
                if (flipTimer < flipDuration * 3 / 4) {
                    paintBubble(g, 3, promptX, promptY, text);
                    return;
                }
                break;
            }
            case 9: {
                String text = "抓  牌...";
                if (flipTimer < flipDuration) {
                    paintBubble(g, 3, promptX, promptY, text);
                    return;
                }
                break;
            }
            case 10:
                paintBubble(g, 0, promptX, promptY, "玩家不出");
                return;
            case 11:
                paintResult(roundResult);
                return;
            case 12: {
                // The landlord's name is taken from playerNames by turn.
                String text = "<" + playerNames[turn] + "> 是地主";
                if (flipTimer < flipDuration) {
                    paintBubble(g, 3, promptX, promptY, text);
                    return;
                }
                break;
            }
            case 13:
                paintBubble(g, 3, promptX, promptY, "按<中键>看结果");
                return;
            case 14:
                paintBuyDialog();
                return;
            case 16:
                paintBidMenu(g);
                return;
            case 17:
                paintBubble(g, 3, promptX, promptY, message);
                break;
            default:
                break;
        }
    }

    /**
     * 按点数从大到小绘制三张底牌。
     */
    private void paintBottomCards(Graphics g) {
        // Insertion sort from high to low value; for example values 5, 12 and 3 are drawn as 12,
        // 5, 3 at x 180, 201 and 222. The value is card % 100 and the suit card / 100.
        Vector values = new Vector();
        Vector suits = new Vector();
        for (int i = 0; i < 3; i++) {
            int m;
            for (m = 0; m < values.size() && bottomCards[i] % 100 <= CardUtil.valueAt(values, m); m++) {
            }
            values.insertElementAt(new Integer(bottomCards[i] % 100), m);
            suits.insertElementAt(new Integer(bottomCards[i] / 100), m);
        }
        for (int i = 0; i < values.size(); i++) {
            Player2.drawCard(g, 180 + i * 20 + i, 32, CardUtil.valueAt(values, i), CardUtil.valueAt(suits, i), cardImage);
        }
    }

    /**
     * 绘制牌局顶部的金币和持有的道具。
     */
    private void paintHud() {
        // The gold is drawn black at (48, 8); anchor 20 is TOP | LEFT. Index 0 is skipped, so icon
        // m − 1 shows only while that tool count is above 0.
        graphics.setFont(SMALL_FONT);
        graphics.setColor(0);
        graphics.drawString(String.valueOf(displayedMoney), 48, 8, 20);
        for (int m = 0; m < toolImages.length + 1; m++) {
            if (m > 0 && toolCounts[m - 1] > 0) {
                graphics.drawImage(toolImages[m - 1], toolX[m - 1], toolY[m - 1], 20);
            }
        }
    }

    /**
     * 绘制购买道具对话框。
     */
    private void paintBuyDialog() {
        // The clip is reset to the full canvas first, because paintGame left it on the mImage
        // area. The panel and the bottom box each get a double border, 1 px apart.
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.drawImage(gameBgImage, 0, 0, 20);
        paintHud();
        graphics.setColor(0x4E8C);
        graphics.drawRect(panelX, panelY, panelWidth, panelHeight);
        graphics.drawRect(panelX + 1, panelY + 1, panelWidth, panelHeight);
        graphics.setColor(0x1CAEDB);
        graphics.fillRect(panelX + 2, panelY + 2, panelWidth - 2, panelHeight - 2);
        for (int i = 0; i < buyImages.length; i++) {
            graphics.drawImage(buyImages[i], buyIconX, panelY + rowHeight * (2 * i + 1), 20);
            if (i == buySelected) {
                graphics.drawImage(buyCursorImage, buyCursorX, panelY + rowHeight * (2 * i + 1), 20);
            }
        }
        graphics.setColor(0x4E8C);
        graphics.drawRect(buttonX, 170, 146, 30);
        graphics.drawRect(buttonX + 1, 171, 146, 30);
        graphics.setColor(0x1CAEDB);
        graphics.fillRect(buttonX + 2, 172, 144, 28);
        // The bottom box shows one of three things: the popup while dialogOpen, the price with 是/否
        // while not in messageMode, or dialogMessage centred; for example a 60 px message starts
        // at 15 + (146 − 60) / 2 = 58.
        if (dialogOpen) {
            if (popupDialog != null) {
                popupDialog.paint(graphics);
                return;
            }
        } else if (!messageMode) {
            graphics.setColor(0x6A4702);
            graphics.setFont(SMALL_FONT);
            graphics.drawString(String.valueOf(prices[buySelected]) + " 金币", priceTextX, priceTextY, 20);
            graphics.drawString("是", yesX, yesNoY, 20);
            graphics.drawString("否", noX, yesNoY, 20);
            if (yesNoSelected == 0) {
                graphics.drawImage(buyCursorImage, yesX + cursorOffset, cursorY, 20);
                return;
            }
            if (yesNoSelected == 1) {
                graphics.drawImage(buyCursorImage, noX + cursorOffset, cursorY, 20);
                return;
            }
        } else {
            graphics.setColor(0x6A4702);
            graphics.setFont(SMALL_FONT);
            int textX = buttonX + (146 - SMALL_FONT.charsWidth(dialogMessage.toCharArray(), 0, dialogMessage.length())) / 2;
            int textY = 170 + (30 - SMALL_FONT.getHeight()) / 2;
            graphics.drawString(dialogMessage, textX, textY, 20);
        }
    }

    /**
     * 绘制叫分菜单（3 分、2 分、1 分、不叫）。
     */
    private void paintBidMenu(Graphics g) {
        Image img = playerImages[0];
        int bgiw = img.getWidth();
        int bgih = img.getHeight();
        g.setClip(promptX, promptY, bgiw, bgih);
        g.drawImage(img, promptX, promptY, 20);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String[] options = {"3分", "2分", "1分", "不叫"};
        // fw is the width of the first option, which is two characters. With fw 24, gap = (130 −
        // 96) / 6 = 5, and option i starts 1 + gap + (fw + gap) × i px into the 130 px strip.
        int fw = font.charsWidth(options[0].toCharArray(), 0, 2);
        int gap = (130 - 4 * fw) / 6;
        g.setClip(promptX + (bgiw - 130) / 2, promptY + bgih - 22, 130, 20);
        for (int i = 0; i < options.length; i++) {
            if (i == selectedOption) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0xffffff);
            }
            g.setFont(font);
            g.drawString(options[i], promptX + 1 + (bgiw - 130) / 2 + gap + (fw + gap) * i, promptY + bgih - 22, 20);
        }
    }

    /**
     * 绘制本局结果和三家得分；type 为 0 表示输，1 表示赢。
     */
    private void paintResult(int type) {
        // The three scores are centred in a 50 px column at bgx + 60, on rows bgy + 38, + 70 and +
        // 102, in the order human, player 1, player 2.
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int bgx = (canvasWidth - resultBgImage.getWidth()) / 2;
        int bgy = (canvasHeight - resultBgImage.getHeight()) / 2;
        graphics.setClip(bgx, bgy, resultBgImage.getWidth(), resultBgImage.getHeight());
        graphics.drawImage(resultBgImage, bgx, bgy, 20);
        switch (type) {
            case 0:
                graphics.drawImage(failImage, bgx + 30, bgy, 20);
                break;
            case 1:
                graphics.drawImage(winImage, bgx + 30, bgy, 20);
                break;
            default:
                break;
        }
        graphics.setFont(font);
        String str1 = String.valueOf(players[0].score);
        String str2 = String.valueOf(players[1].score);
        String str3 = String.valueOf(players[2].score);
        int sw1 = font.stringWidth(str1);
        int sw2 = font.stringWidth(str2);
        int sw3 = font.stringWidth(str3);
        int sh = font.getHeight();
        graphics.setColor(0);
        graphics.drawString(str1, bgx + 60 + (50 - sw1) / 2, bgy + 38 + (10 - sh) / 2, 20);
        graphics.drawString(str2, bgx + 60 + (50 - sw2) / 2, bgy + 70 + (10 - sh) / 2, 20);
        graphics.drawString(str3, bgx + 60 + (50 - sw3) / 2, bgy + 102 + (10 - sh) / 2, 20);
    }

    /**
     * 绘制电脑玩家头像和"不出"标记。
     */
    private void paintPlayerBadge(Graphics g, int id, int x, int y) {
        Image image = playerImages[id];
        g.setClip(x, y, image.getWidth(), image.getHeight());
        g.drawImage(image, x, y, 20);
        // passImage holds two marks stacked. Player 1 shows the lower half to the left of its
        // portrait; player 2 shows the upper half to the right.
        if (id == 1) {
            g.setClip(x - passImage.getWidth(), y + passImage.getHeight() / 2, passImage.getWidth(), passImage.getHeight() / 2);
            g.drawImage(passImage, x - passImage.getWidth(), y, 20);
        }
        if (id == 2) {
            g.setClip(x + image.getWidth(), y, passImage.getWidth(), passImage.getHeight() / 2);
            g.drawImage(passImage, x + image.getWidth(), y, 20);
        }
    }

    /**
     * 在头像图片上绘制一行提示文字。
     */
    private void paintBubble(Graphics g, int id, int x, int y, String msg) {
        Image imgbg = playerImages[id];
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // When the text fits inside the portrait, the box is widened to the portrait width + 4.
        // The text is centred in that box and sits 3 px below its top, near the portrait's bottom
        // edge.
        int strW = font.stringWidth(msg) + 6;
        int strH = font.getHeight() + 4;
        if (strW <= imgbg.getWidth()) {
            strW = imgbg.getWidth() + 4;
        }
        int strx = x + (imgbg.getWidth() - strW) / 2;
        int stry = y + imgbg.getHeight() - strH;
        g.setClip(x, y, imgbg.getWidth(), imgbg.getHeight());
        g.drawImage(imgbg, x, y, 20);
        // The clip is opened to the whole screen before the text, so a longer message can run past
        // the portrait.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffff00);
        g.setFont(font);
        g.drawString(msg, strx + (strW - font.stringWidth(msg)) / 2, stry + 3, 20);
    }

    /**
     * 强制切换精灵动作并记录状态。
     */
    private void setSpriteState(Sprite sprite, int state) {
        // The animation is restarted even when the state is unchanged, and the state is recorded
        // for stepSprite and the dice logic in run.
        setAnimation(sprite, state, true);
        sprite.state = state;
    }

    /**
     * 把金币补零成四位数字。
     */
    private static String formatMoney(int money) {
        // Pads to four digits: 7 gives "0007" and 250 gives "0250"; 1000 and above are left
        // unchanged.
        String s = String.valueOf(money);
        if (money < 10) {
            s = "000" + s;
        } else if (money < 100) {
            s = "00" + s;
        } else if (money < 1000) {
            s = "0" + s;
        }
        return s;
    }

    /**
     * 绘制图片中的一块区域。
     */
    private static void drawClipped(Graphics g, Image image, int dx, int dy, int sx, int sy, int width, int height) {
        // The image is shifted so source (sx, sy) lands at (dx, dy). Afterwards the clip is reset
        // to the full screen, not to the caller's clip.
        g.setClip(dx, dy, width, height);
        g.drawImage(image, dx - sx, dy - sy, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * 用数字图片绘制数字串。
     */
    private static void drawDigits(Graphics graphics, Image image, String s, int x, int y, int interval, int mode) {
        // The caller's clip is saved and restored around the per-digit clips.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        for (int i = 0; i < s.length(); i++) {
            // The digit strip shifts left by digit × interval, e.g. 7 × interval for '7'.
            int digit = s.charAt(i) - '0';
            // With interval 10 and mode 1, four digits start at x, x + 11, x + 22 and x + 33.
            int cx = i * (interval + mode) + x;
            graphics.setClip(cx, y, interval, image.getHeight());
            graphics.drawImage(image, cx - digit * interval, y, 20);
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    public static int measureText(String text, Font font) {
        int width = 0;
        // Adds up the width of each character.
        for (int i = 0; i < text.length(); i++) {
            width += font.charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * 按最大宽度把文本拆成多行；英文单词不拆开。
     */
    private static String[] wrapText(String text, int maxWidth, Font font) {
        Vector v = new Vector();
        StringBuffer ts = new StringBuffer(text);
        StringBuffer word = new StringBuffer();
        StringBuffer line = new StringBuffer();
        for (int k = 0; k < ts.length(); k++) {
            char ch = ts.charAt(k);
            // Latin letters build up a word. A newline, a space or any other character flushes the
            // word: it goes on the current line, or starts a new line when word plus line would
            // exceed maxWidth.
            if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
                word.append(ch);
            } else if (ch == '\n') {
                if (word.length() != 0) {
                    int w = font.stringWidth(word.toString()) + font.stringWidth(line.toString());
                    if (w > maxWidth) {
                        v.addElement(line.toString());
                        // delete clamps its end index to the length, and capacity is at least the
                        // length, so this empties the buffer.
                        line.delete(0, line.capacity());
                        line.append(word.toString());
                    } else {
                        line.append(word.toString());
                    }
                    word.delete(0, word.capacity());
                }
                v.addElement(line.toString());
                line.delete(0, line.capacity());
            } else if (ch == ' ') {
                // The space that ends a word is not added to the line; a space with no pending
                // word is kept.
                if (word.length() != 0) {
                    int w = font.stringWidth(word.toString()) + font.stringWidth(line.toString());
                    if (w > maxWidth) {
                        v.addElement(line.toString());
                        line.delete(0, line.capacity());
                        line.append(word.toString());
                    } else {
                        line.append(word.toString());
                    }
                    word.delete(0, word.capacity());
                } else {
                    line.append(ch);
                }
            } else {
                if (word.length() != 0) {
                    int w = font.stringWidth(word.toString()) + font.stringWidth(line.toString());
                    if (w > maxWidth) {
                        v.addElement(line.toString());
                        line.delete(0, line.capacity());
                        line.append(word.toString());
                    } else {
                        line.append(word.toString());
                    }
                    word.delete(0, word.capacity());
                } else if (font.stringWidth(line.toString()) >= maxWidth) {
                    v.addElement(line.toString());
                    line.delete(0, line.capacity());
                }
                line.append(ch);
            }
        }
        // Whatever remains becomes the last line, so the result always has at least one entry.
        v.addElement(line.toString());
        line.delete(0, line.capacity());
        String[] lines = new String[v.size()];
        for (int k = 0; k < v.size(); k++) {
            lines[k] = (String) v.elementAt(k);
        }
        return lines;
    }

    public static DataInputStream openStream(String path) {
        // Resources are looked up through this class, the same way loadSpriteData does.
        return new DataInputStream(CardGameCanvas.class.getResourceAsStream(path));
    }

    public static void closeStream(DataInputStream stream) {
        // Close errors are ignored.
        try {
            stream.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * 绘制精灵当前帧并推进动画。
     */
    private void drawSprite(Graphics g, Sprite sprite, int dx, int dy) {
        // The frame advances per paint, not per loop tick, so animation speed follows the repaint
        // rate. animDone keeps the result for the dice logic in run.
        drawFrame(g, sprite.resourceIds, dx, dy, sprite.animState[0], false, false);
        if (animating) {
            sprite.animDone = advanceAnimation(sprite);
        }
    }

    /**
     * 按精灵数据逐块绘制一帧，处理翻转和旋转。
     */
    private static void drawFrame(Graphics g, int[] refs, int x, int y, int fi, boolean flipH, boolean flipV) {
        // The last id in refs is the sprite data. Each frame part is four shorts: transform bits,
        // block index, x offset and y offset.
        SpriteData data = (SpriteData) getResource(refs[refs.length - 1]);
        short[] ds = data.animations[fi];
        for (int k = 0; k < ds.length; k += 4) {
            int blockOffset = ds[k + 1] * 5;
            int trans = ds[k] & 0xff;
            short tm = data.blocks[blockOffset];
            short fx = data.blocks[blockOffset + 1];
            short fy = data.blocks[blockOffset + 2];
            short fw = data.blocks[blockOffset + 3];
            short fh = data.blocks[blockOffset + 4];
            // Transform bit 1 mirrors horizontally and bit 2 vertically, each combined with the
            // caller's flip; bit 4 turns the block a quarter, which swaps its drawn width and
            // height.
            boolean mtx = flipH ^ (trans & 1) != 0;
            boolean mty = flipV ^ (trans & 2) != 0;
            boolean mw = (trans & 4) != 0;
            int tx = flipH ? x - ds[k + 2] : x + ds[k + 2];
            int ty = flipV ? y - ds[k + 3] : y + ds[k + 3];
            short aw = mw ? fh : fw;
            short ah = mw ? fw : fh;
            // When mirrored, the origin moves back by the drawn size, so the block grows from the
            // offset point in the other direction.
            int ax = tx - (mtx ^ mw ? aw : 0);
            int ay = ty - (mty ? ah : 0);
            int mmt;
            int mmr;
            // Unturned parts use modes 0–3 (2 for horizontal plus 1 for vertical). Turned parts
            // use 4 + (1 if not mirrored horizontally) + (2 if mirrored vertically), giving 4–7.
            if (mw) {
                mmt = (mtx ? 0 : 1) + (mty ? 2 : 0);
                mmr = 4;
            } else {
                mmt = mtx ? 2 : 0;
                mmr = mty ? 1 : 0;
            }
            // The block's image is refs[tm] looked up in the resource cache, which must already be
            // loaded.
            drawRotated(directGraphics, g, (Image) resourceCache[refs[tm]], fx, fy, fw, fh, mmt + mmr, ax, ay, 0);
        }
    }

    /**
     * 推进精灵动画一帧；动作播完一轮时返回 true。
     */
    private static boolean advanceAnimation(Sprite sprite) {
        // animState holds [0] frame index, [1] sequence, [2] step and [3] ticks in the step. For
        // example, a step of duration 2 returns false on the first tick and advances on the
        // second.
        boolean flag = false;
        SpriteData data = getSpriteData(sprite.resourceIds);
        sprite.animState[3]++;
        if (sprite.animState[3] < data.sequences[sprite.animState[1]][(sprite.animState[2] << 1) + 1]) {
            return false;
        }
        sprite.animState[2]++;
        // Past the last step the sequence restarts at loopStart, or at step 0 when loopStart is
        // -1, and true reports one completed cycle.
        if (sprite.animState[2] > data.frameCounts[sprite.animState[1]] - 1) {
            sprite.animState[2] = sprite.loopStart != -1 ? sprite.loopStart : 0;
            flag = true;
        }
        sprite.animState[0] = frameIndex(data, sprite.animState[1], sprite.animState[2]);
        sprite.animState[3] = 0;
        return flag;
    }

    private static int frameIndex(SpriteData data, int sequence, int step) {
        // The low byte of the step's first short is the frame index into data.animations.
        return data.sequences[sequence][step << 1] & 0xff;
    }

    /**
     * 用 DirectGraphics 绘制图片的一块区域，mode 选择翻转或旋转方式。
     */
    public static void drawRotated(DirectGraphics dg, Graphics g, Image ch, int chx, int chy, int chw, int chh,
                                   int mode, int sx, int sy, int anchor) {
        // Only the clip size is saved, and the clip is restored at (0, 0) with that size.
        int clx = g.getClipWidth();
        int cly = g.getClipHeight();
        int[] ofs = offsetsFor(anchor, chw, chh);
        int dx = sx + ofs[0];
        int dy = sy + ofs[1];
        // Modes 4–7 swap the clip to height × width because the region is turned a quarter. Each
        // mode mirrors the source offset to match its manipulation value; for example, mode 2 with
        // image width 100, chx 10 and chw 20 draws at dx − 70.
        switch (mode) {
            case 0:
                g.setClip(dx, dy, chw, chh);
                dg.drawImage(ch, dx - chx, dy - chy, 0, 0);
                break;
            case 1:
                g.setClip(dx, dy, chw, chh);
                dg.drawImage(ch, dx - chx, dy - (ch.getHeight() - chy - chh), 0, 16384);
                break;
            case 2:
                g.setClip(dx, dy, chw, chh);
                dg.drawImage(ch, dx - (ch.getWidth() - chx - chw), dy - chy, 0, 8192);
                break;
            case 3:
                g.setClip(dx, dy, chw, chh);
                dg.drawImage(ch, dx - (ch.getWidth() - chx - chw), dy - (ch.getHeight() - chy - chh), 0, 180);
                break;
            case 4:
                g.setClip(dx, dy, chh, chw);
                dg.drawImage(ch, dx - chy, dy - chx, 0, 8462);
                break;
            case 5:
                g.setClip(dx, dy, chh, chw);
                dg.drawImage(ch, dx - (ch.getHeight() - chy - chh), dy - chx, 0, 270);
                break;
            case 6:
                g.setClip(dx, dy, chh, chw);
                dg.drawImage(ch, dx - chy, dy - (ch.getWidth() - chx - chw), 0, 90);
                break;
            case 7:
                g.setClip(dx, dy, chh, chw);
                dg.drawImage(ch, dx - (ch.getHeight() - chy - chh), dy - (ch.getWidth() - chx - chw), 0, 8282);
                break;
            default:
                g.setClip(dx, dy, chw, chh);
                dg.drawImage(ch, dx - chx, dy - chy, 0, 0);
                break;
        }
        g.setClip(0, 0, clx, cly);
    }

    /**
     * 按锚点计算绘制偏移。
     */
    private static int[] offsetsFor(int anchor, int width, int height) {
        // Case values are sums of the MIDP anchor bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP
        // 16, BOTTOM 32). drawFrame passes 0, which gives no shift. For example, anchor 3 on a 20
        // × 10 region returns (-10, -5).
        int ofx = 0;
        int ofy = 0;
        switch (anchor) {
            case 3:
                ofx = width >> 1;
                ofy = height >> 1;
                break;
            case 6:
                ofy = height >> 1;
                break;
            case 10:
                ofx = width;
                ofy = height >> 1;
                break;
            case 17:
                ofx = width >> 1;
                break;
            case 24:
                ofx = width;
                break;
            case 33:
                ofx = width >> 1;
                ofy = height;
                break;
            case 36:
                ofy = height;
                break;
            case 40:
                ofx = width;
                ofy = height;
                break;
            default:
                break;
        }
        return new int[]{-ofx, -ofy};
    }

    /**
     * 切换精灵的动作序列；动作相同且不强制时保持不变。
     */
    private static void setAnimation(Sprite sprite, int idx, boolean forceLoad) {
        // Restarts at step 0 only for a new sequence or a forced load. animDone is cleared so the
        // next completed cycle is reported again.
        if (idx != sprite.animState[1] || forceLoad) {
            sprite.animState[1] = idx;
            sprite.animState[2] = 0;
            sprite.animState[3] = 0;
            sprite.animState[0] = getSpriteData(sprite.resourceIds).sequences[sprite.animState[1]][sprite.animState[2] << 1] & 0xff;
            sprite.animDone = false;
        }
    }
}
