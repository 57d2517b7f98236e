/*
 * Runs the whole game on one full-screen MIDP canvas: run() repaints about every 40 ms, and each
 * paint calls renderFrame, which draws and handles keys for the screen chosen by the static state
 * code (logo, loading, menus, story text, level load, play, in-game menu, group select, result and
 * pause screens). Key events become bit masks through mapKeyCode, and each frame compares them
 * with the previous frame, so screens can ask isKeyBitSet for new presses only. A level loads over
 * several frames, stepped by loadPhase and hidden behind a block wipe: script, tile map and
 * atlases, then actors, then an opening wipe into play. The map is drawn through a wrapping
 * off-screen buffer that only receives newly exposed tile rows and columns, and progress is kept
 * in a single record of one record store. Much of the state is static and shared by several
 * screens, so the order in which states set fields such as elapsed, coverSize and loadPhase
 * matters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The constructor stores the newest instance in instance, which the static flushFrame repaints,
 * and run() is the frame loop: every painted frame goes through paint and renderFrame, so game
 * logic and drawing advance together.
 */
public final class GameCanvas extends Canvas implements Runnable {


    // ---------------------------
    // 全局/状态相关字段
    // ---------------------------
    public static int level = 0;              // 当前关卡
    private static int menuState = 0;
    private static String[] softKeyLabels = {"返回游戏", "保存游戏", "游戏帮助", "回主菜单"};
    public static boolean paused2 = false;
    public static boolean vibrationEnabled = false;
    private static boolean paused = false;
    public static boolean musicEnabled = false;
    private static boolean gameOver = false;
    public boolean started = false;
    private boolean keyLocked = false;
    private boolean hasFocus = false;
    public static boolean fullScreen = false;
    public static boolean debugMode2 = false;
    private static boolean loading = false;
    private boolean dirty = false;
    /**
     * Picks which of the three device key tables mapKeyCode uses, 1, 2 or 3; any other value
     * leaves only the number pad and letter codes mapped.
     */
    private static int difficulty = 1;

  /**
   * The layout code reads these as a fixed 240 by 320 screen; the static block copies them into
   * canvasWidth and canvasHeight, and state 995 copies them into cursorFrame and cursorSpeed.
   */
  public static int screenWidth = 240;
    public static int screenHeight = 320;     // 屏幕高度
    /**
     * Set by the constructor; flushFrame repaints this object, so the static helpers that need to
     * paint depend on a canvas having been created first.
     */
    private static GameCanvas instance;
    public static boolean busy;               // 为 true 时才绘制关卡 99 的地图图块
    public static int scrollX;
    public static int scrollY;
    /**
     * Written only by run() during its warm-up paints (3, then 1, then 2); state 1 paints white
     * when it is 2 and black otherwise.
     */
    private static int frameCount;
    /**
     * 0 when no level load is running, 1 while one runs, and -1 after showNotify or showGameOver;
     * phase 0 of a load requests a full map redraw only when it finds 0.
     */
    private static int frameCounter2;
    public static Random random = new Random();
    /**
     * Created in loading step 2; level loads call loadActors on it once the map and atlases exist,
     * and play state 7 calls step() once per frame.
     */
    private static GameData world;
    private static Font font;                 // 全局字体
    private static short lineHeight;          // 行高（像素）
    /**
     * Set at the start of each renderFrame and set to null at its end, so the static drawing
     * helpers work only while a frame is being painted.
     */
    public static Graphics graphics;          // 屏幕绘制用 Graphics
    private static Graphics bufferGraphics;   // 地图缓冲图像的 Graphics
    /**
     * Mask of the key currently down, set whole by keyPressed and keyRepeated rather than ORed, so
     * only the latest key counts as held; keyReleased clears its bits.
     */
    private static int heldKeys;

  // keys pressed since the previous frame
  public static int pressedKeys;
    public static int keyBitsPrev;            // 按键位掩码（过场加速判定）
    /**
     * Masks of keys released before any frame saw them; renderFrame uses them once and then clears
     * heldKeys so a quick tap is seen for exactly one frame.
     */
    private static int keysPending;
    /**
     * Frames during which key presses are ignored after showNotify; run() counts it down once per
     * painted frame.
     */
    private static int keyLockTimer;

  /**
   * Screen code switched on by renderFrame; it starts at 995, the logo setup, and 0 ends run()'s
   * loop and destroys the MIDlet.
   */
  public static int state = 995;
    /**
     * Set by hideNotify and cleared by showNotify; while it is set run() and waitFrames paint
     * nothing and only yield.
     */
    public static boolean paused3;
    private static boolean frameSkip;
    /**
     * Holds one map of two layers, two bytes per cell each; loadTileHeader replaces the array on
     * every level load.
     */
    private static byte[][] mapData = new byte[1][];
    public static int[] mapColumns;                  // 地图列数
    public static int[] mapRows;                     // 地图行数
    private static int[] layerOffset;                // 第一图层数据在 mapData 中的偏移
    private static int[] tilesPerRow = new int[2];   // 图块图集每行的图块数（0 对应 tileImages[0]，1 对应 tileImages[1]）
    /**
     * [0] and [1] are the level's two atlases, drawn by the second and first layer passes; [2] is
     * only tested on the level 99 path.
     */
    private static Image[] tileImages = new Image[3];// 图块图集
    private static Image bufferImage;                // 地图缓冲图像
    private static Image[] buttonImages = new Image[4]; // 图像数组（[0] 为过场图像）
    /**
     * Size of the wrapping map buffer made in loading step 4: 272 by 336 pixels with 16-pixel
     * tiles on a 240 by 320 screen.
     */
    private static int bufferWidth;                  // 缓冲像素宽度
    private static int bufferHeight;                 // 缓冲像素高度

  /**
   * Start at 16, but loadTileHeader overwrites both with the map header's values, and all later
   * tile and buffer maths use those.
   */
  public static int tileWidth = 16;
    public static int tileHeight = 16;               // 瓦片高
    private int cachedLeft;                          // 上一帧绘制边界（left tile col）
    private int cachedRight;                         // 上一帧绘制边界（right）
    private int cachedTop;                           // 上一帧绘制边界（top）
    private int cachedBottom;                        // 上一帧绘制边界（bottom）
    public static int frameTimer = 0;
    public static boolean firstFrame = true;         // 为 true 时整体重绘缓冲

    // ---------------------------
    // 消息/分页相关字段
    // ---------------------------
    private static byte pageMode;                    // 翻页请求（-1 表示无）
    public static Image hpSmallImage;
    public static Image bgImage2;                    // npc1.png
    public static Image bgImage;                     // npc2.png
    public static Image logoImage;                   // npc3.png
    public static Image bossImage;                   // bos.png
    public static Image enemyImage;
    public static Image ceoImage;
    public static Image bulletImage;
    public static Image bishaImage;
    public static Image drugImage;
    /**
     * Index meaning as labelled by the status page and HUD: [0] level, [1]/[2] life now and max,
     * [3]/[4] the second bar now and max, [5] attack, [6] defense, [7] experience, [8] experience
     * needed for the next level.
     */
    public static int[] playerStats;                 // 玩家数值
    private static int[] initialStats;
    public static int maxLevel;
    public static int[] bounds;
    /**
     * Set true by the static block; it keeps main menu entry 2 reachable, lets loadImages(3) load
     * the ten cg pictures and sends the exit prompt's confirm to state -6.
     */
    private static boolean debugMode;
    private static boolean exitRequested;
    private static String currentText;
    private static int frameCounter;
    private long frameStartTime;
    private static int loadStep;
    private static byte scrollLine;                  // 文本滚动的行偏移
    private static boolean textEnded;                // 文本是否已显示到末尾
    private static boolean soundEnabled;             // 声音是否开启
    /**
     * Holds the argument of prepareStage minus one and picks the page of state 11: 2 the sound
     * switch, 3 help, 4 about.
     */
    private static byte menuCursor;                  // 所选关卡（prepareStage 设置）
    /**
     * True while a dialogue box is shown; play state 7 then only draws the scene and the box and
     * does not step the world.
     */
    public static boolean dialogOpen;
    private static boolean dialogShown;
    private static Image frameImage;
    /**
     * Level loading step: 0 closing wipe, 1 map and images, 2 atlases and actors, 7 opening wipe,
     * 8 start play; updateGame and updateTutorial share it.
     */
    private int loadPhase;
    /**
     * Side of the wipe squares in 16-pixel cells: 0 is open and above 16 fully covered. It is only
     * ever stepped by one, so a load that starts right after a closing wipe finds it already above
     * 15.
     */
    private int coverSize;
    public static boolean groupCleared;
    /**
     * Entry shown by drawDialogue; it indexes dialogNames and dialogFlags and picks the speaker
     * and portrait.
     */
    private static int dialogueIndex;
    private String[] dialogNames;
    private int[] dialogFlags;
    private Image[] portraits;
    /**
     * State saved by hideNotify and restored by the pause screen, state 101.
     */
    private int menuSize;
    private boolean active;
    /**
     * soundEnabled as it was when hideNotify muted the game; state 101 restores it.
     */
    private boolean menuAnimating;
    private int frameTicks;
    /**
     * Milliseconds run() waits after each paint; 40 aims at about 25 frames a second.
     */
    private long frameDelay;
    /**
     * Script bytes of the current level, filled by loadScriptBytes and handed to GameData.load
     * with their length.
     */
    private static byte[] scriptBytes;
    private static int[] menuFlags;
    private static boolean gameOver2;                // 游戏失败标志
    static Image[] hitEffectImages;
    private static Image backImage;                  // 数字图像
    private static Image[] backgroundLayers;         // HUD 背景与进度条图像
    private static Image[] buttonImages2;            // 底部按钮图像
    public static boolean leavingLevel;
    private static int tileSrcX;                     // 当前图块在图集中的源 X
    private static int tileSrcY;                     // 当前图块在图集中的源 Y
    private int[] itemPositions;
    private int itemCount;
    private int[] enemyX;
    private int[] enemyY;
    private int menuIndex;
    /**
     * Screen that state 11, 500 and 101 return to; 0 means none was stored and the main menu is
     * used.
     */
    private static int previousState;
    private static int pageNumber;                   // 当前文本页号
    private static int pageCount;                    // 文本总页数
    /**
     * Chooses where the exit prompt's back key and the credits' back key lead: set by in-game menu
     * entry 7, cleared by main menu entry 6 and by the credits.
     */
    private boolean dirty2;
    private static Image backgroundImage;
    private static int canvasWidth;
    private static int canvasHeight;
    private String[] storyLines;
    private String[] endingLines;
    private String[] failLines;                      // 失败提示的文本行
    private int storyTimer;                          // 过场计时/图像横向偏移
    private int storyScroll;                         // 过场文字滚动距离
    private int storyPhase;                          // 过场阶段（0 滚动，1 结束）
    private int storySpeed;                          // 过场滚动速度
    /**
     * Selected entry of the in-game system menu, 0 to 5 with wrap-around; entry 3 is the sound
     * switch.
     */
    private int gameMenuIndex;
    private long animTime;                           // 波浪效果时间累计
    public static int bestScore;
    /**
     * [0] to [3] are bonuses added to max life, max second bar, attack and defense on every
     * level-up, and [4] counts one for each new level divisible by three; all start at zero.
     */
    private static int[] levelParams;
    private static boolean skipRender;
    /**
     * Colour of a full-screen fill drawn over the map in play whenever skipRender is false.
     */
    private static int rankCount;
    /**
     * Five experience popups of four ints each: amount (0 means the slot is free), world x, world
     * y minus 60, and how far the text has risen.
     */
    private static int[] eventTimers;
    private static int popupTick;
    /**
     * Set when addExperience stores a popup; updatePopups draws only while it is set and clears it
     * once no popup is left.
     */
    private static boolean rankSaved;
    private static int nameLength;
    /**
     * Indexed by the level being left: from level n the next requirement becomes expTable[n], so
     * there are entries up to level 50.
     */
    private static int[] expTable;
    public static int musicVolume;
    public static int soundVolume;
    public static boolean enteredByDoor;
    /**
     * The leaving wipe takes level = doorTarget % 100 from it; restarts and continue set it to 0.
     */
    public static int doorTarget;
    /**
     * The one player for background music; stopMusic closes it and sets it to null before another
     * is made.
     */
    private static Player musicPlayer;
    private static String[] mimeTypes;
    /**
     * Name of the track now playing, or empty; playMusic does nothing when asked for the same name
     * again.
     */
    private static String currentMusic;
    /**
     * Part 0 to 2 of the scrolling sequence in state 103; cursorY holds that part's scroll
     * position.
     */
    private int cursorX;
    private int cursorY;
    private String[] itemNames;
    private static int actionType;
    /**
     * Whether the logo's sound choice started the short sound1 track; the logo only waits for its
     * end when this is set.
     */
    private boolean soundPlaying;
    private boolean dragging;
    private boolean buttonDown;
    private boolean ready;
    /**
     * Frame counter of the logo screens, reset to 0 between their phases.
     */
    private int focusIndex;
    private Image focusImage;
    private Image cursorImage;
    private Image backImage2;
    private Image[] cursorFrames;
    /**
     * State 995 stores the screen width here and the height in cursorSpeed; the logo, exit, about
     * and credit screens lay themselves out with these two.
     */
    private int cursorFrame;
    private int cursorSpeed;
    /**
     * Set while the bottom-left touch area is pressed (cursorBlink for the bottom-right); the
     * sound question accepts them like the soft keys.
     */
    private boolean cursorVisible;
    private boolean cursorBlink;
    private int[] buttonX;
    private int[] attackOffsets;
    private int[] animTypes;
    private int baseY;
    private static int mapMax;
    private int[][] frameTable;
    /**
     * Row of frameTable that drawField shows; the logo screen steps it and sets it back to 0 when
     * it ends.
     */
    private static int currentFrame;
    private Image logoFirst;
    private Image logoSecond;
    /**
     * Set for 128-pixel-wide screens, which get the short logo sequence with fewer pictures.
     */
    private boolean overlayShown;
    /**
     * Page of the in-game menu chosen in play: 0 the system menu from the left soft key, 1 the
     * status page from the right one.
     */
    private int gameMenuPage;
    private int menuTop;
    private int menuSpacing;
    private int overlayH;
    public static boolean needsRepaint;
    private int[] digitFrames;
    /**
     * Tutorial step: keyReleased moves it to 3 after walking both ways, drawTutorial picks its key
     * hints by it, and state 2 ends the tutorial once it reaches 8.
     */
    public static int cursor;
    /** Where the player last stood on ground, 14 px behind its facing. */
    public static int targetX;
    public static int targetY;
    /**
     * Timer of the save notice in the in-game menu: saving sets 30, the notice shows from 30 to
     * 60, and menu moves set it back to 0.
     */
    public static int inputTimer;
    private int lastCursor;
    private Image panelImage;
    private static Image arrowImage;
    private Image[] iconImages;
    private Image[] numberImages;
    private Image selectImage;
    private Image[] effectImages;
    private int effectFrame;
    private static Image shadowImage;
    private static Image borderImage;
    private Image[] skillImages;
    private String[] skillNames;
    private int skillIndex;
    private int skillCount;
    private int[] slotX;
    private int[] slotY;
    private int[] slotWidth;
    private int[] slotHeight;
    private int listTop;
    private int listLeft;
    private int listWidth;
    private int listHeight;
    private int[] rowValues;
    private int[] rowColors;
    private int[] rowOffsets;
    private int rowIndex;
    private static int scrollOffset;
    private String[] infoLines;
    private int infoIndex;
    private String[] tipLines;
    private int tipIndex;


    /**
     * Set with paused3 by hideNotify and cleared by showNotify; run() skips its frame wait while
     * it is set.
     */
    private static boolean hidden;
    /**
     * True while the tutorial runs; it switches level loading to updateTutorial and blocks both
     * menu soft keys in play.
     */
    public static boolean tutorialMode;
    /**
     * Highest group index the group select can reach, 0 to 2; a cleared group raises it and a
     * confirmed new game sets it back to 0.
     */
    private static int unlockedGroups;
    private static int levelGroup = 0;        // 关卡组索引（关卡 / 4）

  /**
   * Frame counter shared by two screens: loading state 3 clears the screen while it is 0 or less,
   * and info state 11 draws only when it is 0 or 1.
   */
  private static int elapsed;

  public static boolean needsRefresh;

  private Image frontImage;

  private Image numberImage;

  private Image[] menuIcons;

  private Image[] characterImages;

  private Image hitImage;

  /**
   * Holds the state that opened group select; 14 means its back key returns to the in-game menu
   * instead of the main menu.
   */
  private int hitCount;

  private static Image boxFrameImage;

  private Image[] extraImages;

  /**
   * Frame counter of the picture sequence in state 107; its ranges select the three scenes.
   */
  private int animFrame;

  private int animPos;

  private int[] animOffsetY;

  private int[] enemyHealth;

  private int[] enemyWidths;

  private int[] enemyDamage;

  private int animFrame2;

  private int coins;

  private int elapsedFrames;

  private int comboCount2;

  private int[] jumpArc;

  private int[] startX;

  private int[] startY;

  private String[] creditLines;

  private int creditIndex;

  private String[] aboutLines;

  private int aboutPage;
    private static int bonusConsumable;              // 随存档保存的数值
    private String[] extraPaths;

    static {
        byte[] levelSteps = {1, 4, 6, 8, 10};
        // Every entry of playerStats is written to and read from the save record, so its length
        // fixes the record format.
        playerStats = new int[]{1, 100, 100, 100, 100, 30, 16, 0, 60, 1, 500, 500, 80, 80, 25, 7, 0, 60, 1, 500, 500, 60, 60, 30, 8, 0, 60};
        // resetStats copies this over playerStats; it differs only in starting life 50 and second
        // bar 80, so a new game begins below both maxima.
        initialStats = new int[]{1, 50, 100, 80, 100, 30, 16, 0, 60, 1, 500, 500, 80, 80, 25, 7, 0, 60, 1, 500, 500, 60, 60, 30, 8, 0, 60};
        maxLevel = 3;
        bounds = new int[3];
        // The level 99 path in drawScene and several screens read these flags; debugMode in
        // particular changes the main menu and exit flow.
        debugMode = true;
        exitRequested = false;
        (new String[1])[0] = "明熙：蛮…牛…你竟然敢^…竟敢不来！！看我不^抽死你！^";
        currentText = "";
        int[][] menuLayouts = {{39, 1, 2, 3, 4, 5, 39, 36}, {39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36},
                {3, 19, 21, 35, 36}, {39, 1, 2, 3, 4, 5, 35, 36}, {39, 26, 28, 27}, {39, 32, 34, 33}, {39, 29, 31, 30}};
        soundEnabled = true;
        dialogOpen = false;
        byte[][] frameGroups = {{15, 16}, {6, 7, 9, 11, 12}};
        scriptBytes = new byte[0];
        menuFlags = new int[]{0, 0, 0, 0, 1};
        int[] stageNumbers = {1, 2, 3, 4, 5};
        int[] bonusSteps = {1, 10, 15, 20, 25, 30, 35, 40, 50, 50};
        String[] systemMenuItems = {"返回游戏", "返回主菜单", "游戏声音", "游戏帮助", "退出游戏"};
        hitEffectImages = new Image[3];
        backgroundLayers = new Image[4];
        buttonImages2 = new Image[4];
        pageCount = 2;
        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
        bestScore = 0;
        int[][] nextFrames = {
                {2, 2, 2, 2, 2, 2, 2, 2, 2, 43, 2, 2, 83, 63, 2, 2, 2, 43, 3, 2, 13, 83, 2, 2, 2, 3, 43, 0, 83, 13, 2, 2, 2, 2, 70, 91, 10, 2, 2, 2, 2, 73, 33, 20, 53, 23, 2, 2, 2, 33, 73, 2, 23, 53, 2, 2, 2, 33, 2, 2, 2, 53, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
                {2, 2, 2, 2, 2, 2, 2, 2, 2, 40, 2, 2, 80, 60, 2, 2, 2, 40, 0, 2, 10, 80, 2, 2, 2, 2, 40, 0, 80, 10, 2, 2, 2, 2, 30, 90, 10, 2, 2, 2, 2, 70, 30, 20, 50, 20, 2, 2, 2, 30, 70, 2, 20, 50, 2, 2, 2, 30, 2, 2, 2, 50, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
                {2, 2, 2, 2, 2, 2, 2, 2, 2, 43, 2, 2, 73, 63, 2, 2, 2, 43, 3, 2, 13, 63, 2, 2, 2, 3, 43, 0, 63, 13, 2, 2, 2, 2, 80, 91, 10, 2, 2, 2, 2, 83, 53, 20, 33, 23, 2, 2, 2, 53, 83, 2, 23, 33, 2, 2, 2, 53, 2, 2, 2, 30, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}};
        levelParams = new int[22];
        skipRender = true;
        eventTimers = new int[20];
        // Experience needed for each level
        expTable = new int[]{0, 132, 440, 830, 1530, 2450, 3570, 5680, 7350, 9250, 11900, 14900, 17500, 20400, 23450,
                26750, 33700, 38600, 43780, 50300, 58350, 64640, 72500, 80750, 89430, 101300, 112350, 122500, 133070,
                144100, 162000, 174100, 186650, 204900, 220320, 236250, 256600, 275730, 295500, 315900, 339120, 365310,
                392370, 418000, 446700, 483570, 534060, 581202, 648000, 714450, 810000};
        // loadMusic is only ever called with type 1, so players are created as audio/midi,
        // matching the .mid resources it opens.
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
        currentMusic = "";
        actionType = 0;
        mapMax = 40;
        currentFrame = 0;
        needsRepaint = true;
        cursor = 0;
        inputTimer = 0;
        scrollOffset = 0;
    }


    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        // updateGame and updateTutorial set the same 40 ms again on every call, so it is the delay
        // used during loading and play.
        frameDelay = 40L;
        // lineHeight is taken from this font in run(), and text widths all through the class are
        // measured with it.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // The logo screen shows the logo first, then asks about sound.
        buttonDown = true;
        ready = true;
        // Three x positions of the logo pieces, filled in by state 995 from the screen width.
        buttonX = new int[3];
        // The logo animation: per row three (picture, y offset) pairs; picture 5 takes one of
        // animTypes instead of an offset.
        frameTable = new int[][]{{0, -60, -1, 0, -1, 0}, {0, -30, 1, -60, -1, 0}, {0, 0, 1, -30, 2, -60},
                {0, 0, 1, 0, 2, -30}, {0, 0, 1, 0, 2, 0}, {3, 0, 5, 2, 4, 0}, {5, 1, 5, 2, 5, 3}, {5, 1, 5, 2, 5, 3}};
        animTypes = new int[]{1, 2, 3};
        // Per level: its tile set (level1 to level3) and where "continue" puts the player.
        itemPositions = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2};
        // Both arrays have one entry per level in itemPositions, 13 in all, so continue can only
        // start levels 0 to 12 with its bounds.
        enemyX = new int[itemPositions.length];
        enemyY = new int[itemPositions.length];
        for (int i = 0; i < itemPositions.length; i++) {
            enemyX[i] = 40;
            enemyY[i] = 415;
        }
        // '^' breaks a line; a line that ends in '^' is followed by the next one.
        dialogNames = new String[]{"终于溜出来了！^外面好大呀！^", "蕾拉，别乱跑，^这里全是魔物。^", "知道啦，米莉亚^姐姐真啰嗦。^",
                "先练走路吧：^4键左，6键右。", null, null, "哇，前面有只^魔物挡住了路！^", "别怕，靠近它，^按5键攻击！^",
                "看我的！", "干得漂亮！按2^键跳起，空中再^按2键二段跳，^然后向右走。", "糟糕，一下子^来了好多魔物！^",
                "别慌，按0键^使出必杀技！", "魔物掉下了^药瓶！^", "红色补生命，^蓝色补魔法。^", "向右走，去魔界^深处看看吧！",
                "这里就是魔界^森林吗？出发！", "好热……这里^是火焰山谷吧。", "幽灵大魔王就^在这座城堡里！"};
        // All entries start at 0; an entry of 1 lifts that dialogue box up the screen in
        // drawDialogue.
        dialogFlags = new int[dialogNames.length];
        portraits = new Image[2];
        // The key shown at each tutorial step.
        digitFrames = new int[]{4, 6, 2, 5, 2, 2, 0, 6, 0};
        menuIcons = new Image[3];
        characterImages = new Image[3];
        effectImages = new Image[4];
        extraImages = new Image[10];
        extraPaths = new String[10];
        // Paths /cg0.png to /cg9.png, loaded together by loadImages(3) for the picture sequence of
        // state 107.
        for (int i = 0; i < 10; i++) {
            extraPaths[i] = "/cg" + i + ".png";
        }
        aboutLines = new String[]{"关于游戏", "小恶魔蕾拉", "偷偷溜进了魔界，", "一路击败魔物，", "获得经验提升等级，",
                "向魔界深处前进。", "", "操作说明", "4/6键：左右移动", "2键：跳跃", "空中再按2键：二段跳",
                "5键：攻击", "0键：必杀技", "软键：菜单与状态", "关卡", "森林、山谷、城堡", "三组关卡依次开放，",
                "打倒足够的魔物", "就能开启下一组。", "最后等着蕾拉的", "是幽灵大魔王。", "版本 1.0",
                "感谢游玩！"};
    }

    /**
     * Loads every sprite sheet that is not loaded, before an animation picks its sheet.
     */
    static void refresh() {
        loadImages();
        loadNpcImages();
    }

    /**
     * The level select drops the level's sprite sheets; taking them up again keeps a paused level
     * playable.
     */
    private static void clearLevel() {
        refresh();
        for (int i = 0; i < GameData.animations.length; i++) {
            GameData.animations[i].load();
        }
    }

    static RuntimeException rethrow(Throwable throwable) {
        // Only the throwable's toString text is kept in the new unchecked exception; callers write
        // throw rethrow(...), so the method returns instead of throwing.
        return new RuntimeException(throwable.toString());
    }

    /**
     * Drops the level sprite sheets and all three tile atlases, then calls GameData.clear() before
     * asking for a collection. Level loads create atlases only when they are null, so this release
     * is what makes a new level read its own tile files.
     */
    private static void releaseImages() {
        bulletImage = null;
        bishaImage = null;
        drugImage = null;
        tileImages[0]=null;tileImages[1]=null;tileImages[2]=null;
        enemyImage = null;
        bgImage2 = null;
        bgImage = null;
        logoImage = null;
        bossImage = null;
        GameData.clear();
        System.gc();
    }

    private static void loadImages() {
        // The first image that fails to load ends this method and is printed. Images loaded before
        // it stay set, and later ones stay null until the next call retries them.
        try {
            if (hpSmallImage == null) {
                hpSmallImage = Image.createImage("/hp_small.png");
            }
            if (bulletImage == null) {
                bulletImage = Image.createImage("/people.png");
            }
            if (bishaImage == null) {
                bishaImage = Image.createImage("/bisha.png");
            }
            if (ceoImage == null) {
                ceoImage = Image.createImage("/ceo.png");
            }
            if (backImage == null) {
                backImage = Image.createImage("/level.png");
            }
            // The dialogue frame is preloaded only in the tutorial; elsewhere drawDialogue loads
            // it the first time a box opens.
            if (tutorialMode && frameImage == null) {
                frameImage = Image.createImage("/kuang.png");
            }

            if (arrowImage == null) {
                arrowImage = Image.createImage("/arrow.png");
            }
            for (int i = 0; i < 3; i++) {
                if (hitEffectImages[i] == null) {
                    hitEffectImages[i] = Image.createImage("/hit_texiao" + (i + 1) + ".png");
                }
            }
            if (drugImage == null) {
                drugImage = Image.createImage("/drug.png");
            }
            for (int i = 0; i < 4; i++) {
                if (backgroundLayers[i] == null) {
                    backgroundLayers[i] = Image.createImage("/Gui_" + (i + 1) + ".png");
                }
                if (buttonImages2[i] == null) {
                    buttonImages2[i] = Image.createImage("/butt" + i + ".png");
                }
            }
            System.out.println("加图成功");

            // NPC and boss sheets are taken here only for level 20; refresh() loads them for other
            // levels through loadNpcImages.
            if (level == 20) {
                if (bgImage2 == null) {
                    bgImage2 = Image.createImage("/npc1.png");
                }
                if (bgImage == null) {
                    bgImage = Image.createImage("/npc2.png");
                }
                if (logoImage == null) {
                    logoImage = Image.createImage("/npc3.png");
                }
                if (bossImage == null) {
                    bossImage = Image.createImage("/bos.png");
                }

            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        System.gc();
    }

    /**
     * Puts this canvas on the display of the MIDlet held in cMIDlet.instance; hide() passes null,
     * which MIDP takes as a request to move the application to the background.
     */
    public final void show() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }

    public static void hide() {
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    /**
     * Every paint, including those forced by flushFrame, runs one full frame of game logic in
     * renderFrame, so the logic advances only as fast as frames are painted.
     */
    @Override
    public final void paint(Graphics graphics) {
        System.out.println(new StringBuffer().append("ssssa= ").append(menuIndex).toString());
        renderFrame(graphics);
    }


    /**
     * Draws one frame of the block wipe and steps coverSize by one. Mode 1 closes and then moves
     * the level load to loadPhase 1; mode 3 closes and then leaves the level; any other mode opens
     * and then moves the load to loadPhase 8.
     */
    private void drawTransition(int cols, int mode) {
        graphics.setColor(0);

        setClipRect(0, 0, screenWidth, screenHeight);

        if (mode == 1) {
            coverSize++;
            if (coverSize > 16) {
                loadPhase = 1;
                return;
            }
        } else if (mode == 3) {
            coverSize++;
            if (coverSize > 16) {
                // Leaving the tutorial goes to group select (state 75) with its pictures loaded by
                // loadImages(0), the first group's bounds, and entry by door cleared.
                if (tutorialMode) {
                    lastCursor = 0;
                    tutorialMode = false;
                    // Leaving the tutorial copies playerStats[2] and [4] back into [1] and [3].
                    playerStats[1] = playerStats[2];
                    playerStats[3] = playerStats[4];
                    state = 75;
                    loadImages(0);
                    enteredByDoor = false;
                    leavingLevel = false;
                    bounds[0] = 0;
                    bounds[1] = 22;
                    bounds[2] = 319;
                    // This path returns before the shared loop below, so it draws the fully
                    // covered screen itself.
                    for (int col = 0; col < cols; col++) {
                        for (int row = 0; row < screenHeight / 16 + 1; row++) {
                            graphics.fillRect((col << 4) + (16 - coverSize) / 2, (row << 4) + (16 - coverSize) / 2, coverSize, coverSize);
                        }
                    }
                    return;
                }


                // A cleared group also goes to group select and opens one more group; coverSize
                // stays above 16, so the next level load finds the screen already covered.
                if (groupCleared) {
                    groupCleared = false;
                    state = 75;
                    loadImages(0);
                    leavingLevel = false;
                    // unlockedGroups stops at 2.
                    if (unlockedGroups < 2) {
                        unlockedGroups++;
                    }
                    if (level == 12) {
                        System.out.println("通关");
                    }
                    return;
                }
                // Only the last two decimal digits of doorTarget pick the level, e.g. 1203 gives
                // level 3.
                level = doorTarget % 100;

                // State 2 reloads through updateGame; with coverSize already past 15, phase 0 runs
                // its reset at once and loading starts a frame later with no second closing wipe.
                state = 2;

                System.out.println(111111111);
                leavingLevel = false;
            }
        } else {
            // Opening: at coverSize 0 the squares have no size and draw nothing, and the next call
            // drops it below 0 and ends the wipe before drawing.
            coverSize--;
            if (coverSize < 0) {
                loadPhase = 8;
                return;
            }
        }
        // The screen is split into 16×16 cells. Each cell gets a square coverSize wide, centred by
        // (16 - coverSize) / 2, e.g. coverSize 8 draws an 8×8 square at offset 4. Rising coverSize
        // closes the screen and falling coverSize opens it.
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < screenHeight / 16 + 1; row++) {
                graphics.fillRect((col << 4) + (16 - coverSize) / 2, (row << 4) + (16 - coverSize) / 2, coverSize, coverSize);
            }
        }
    }


    /**
     * Reads one script into scriptBytes for GameData.load. Every failure is swallowed: a missing
     * resource leaves scriptBytes as it was, and a file shorter than its length field leaves the
     * tail of the new array zero.
     */
    private static void loadScriptBytes(String path) {
        try {
            DataInputStream dataInputStream;
            short length;
            // The script starts with a signed big-endian 2-byte length, so at most 32767 bytes
            // follow. The path starts with '/', so it is resolved from the resource root. It is read
            // through the game's own class: String's is the JVM's, which holds no game resources.
            scriptBytes = new byte[length = (dataInputStream = new DataInputStream(GameCanvas.class.getResourceAsStream(path))).readShort()];
            System.out.println(new StringBuffer().append("len1==").append(length).toString());
            for (short i = 0; i < length; i++) {
                scriptBytes[i] = dataInputStream.readByte();
            }
            dataInputStream.close();
        } catch (Exception exception) {
        }
    }


    /**
     * Draws the dialogue box over the play scene and moves it on: the speaker and portrait come
     * from a fixed table of indexes, SoundManager.drawText lays out the text, and the confirm keys
     * finish, turn or close the page.
     */
    private void drawDialogue() {
        if (!dialogOpen) {
            return;
        }

        int offset = 0;
        // Only indexes below 69 can be lifted; a flag of 1 moves the box up by half of
        // screenHeight - 50, which is 135 pixels on a 320-pixel screen.
        if (dialogueIndex < 69) {
            if (dialogFlags[dialogueIndex] == 1) {
                offset = -((screenHeight - 50) >> 1);
            }
        }

        int portrait = 0;

        String speaker;
        // Indexes 18 and 20 take portrait -1, which draws no portrait; unlisted indexes use the
        // first speaker label and portrait 0.
        switch (dialogueIndex) {
            case 0:
            case 2:
            case 15:
            case 16:
            case 17:
                speaker = "蕾拉：";
                portrait = 0;
                break;
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
            case 11:
            case 13:
                speaker = "米莉亚：";
                portrait = 1;
                break;
            case 18:
            case 20:
                speaker = "幽灵大魔王:";
                portrait = -1;
                break;
            default:
                speaker = "蕾拉：";
                break;
        }

        int charCount = speaker.length(); // 取出字符总数量

        graphics.setColor(0xFFFFFF);

        if (frameImage == null) {
            frameImage = loadImage("/kuang.png");
        }

        graphics.drawImage(frameImage, screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        int dx = 14;
        // Centres two text lines in a 42-pixel band: with lineHeight 14, (42 - 28) / 2 = 7, so the
        // speaker starts 55 pixels above the bottom plus the lift.
        int dy = ((42 - (lineHeight << 1)) >> 1) + screenHeight - 62 + offset;
        graphics.drawString(speaker, dx, dy, 0);

        // 画对白内容
        dx = 14 + (charCount * font.charWidth('哈'));
        dy = (42 - (lineHeight << 1)) >> 1;

        dy += (screenHeight - 20) - 42 + offset;
        // The text starts after the speaker label, counting each label character as one full-width
        // glyph, and gets the rest of an eleven-glyph line: a three-character label leaves eight
        // glyphs of width and two lines of height.
        SoundManager.drawText(graphics, dialogNames[dialogueIndex], -1, dx, dy, ((11 - charCount) * font.charWidth('哈')), (lineHeight << 1));

        // Portraits are created on first use from /tou0.png or /tou1.png and stay cached; a failed
        // load is printed and leaves the slot null.
        if (portrait != -1 && portraits[portrait] == null) {
            try {
                portraits[portrait] = Image.createImage("/tou" + portrait + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (portrait != -1) {
            // The portrait stands on the frame image, its bottom 8 pixels overlapping the frame's
            // top edge.
            graphics.drawImage(portraits[portrait], 0, screenHeight - frameImage.getHeight() - portraits[portrait].getHeight() + 8, 0);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        graphics.setColor(0xFFFFFF);

        // 49184 is 32768 | 16384 | 32, the bits mapKeyCode gives the left soft key, key -5 and key
        // '5' in layout 1, so any of them confirms. A page still being typed is shown whole first;
        // a full page turns, and when none is left the box closes and, if SoundManager has a
        // follow-up, the next index opens at once.
        if (isKeyBitSet(49184)) {
            if (SoundManager.isPageShown()) {
                if (!SoundManager.nextPage()) {
                    dialogOpen = false;

                    SoundManager.setTyping(false);
                    if(SoundManager.hasFollowUp()){
                        showDialogue(++dialogueIndex);
                    }
                }
            } else {
                SoundManager.showFullPage();
            }

        }
    }

    /**
     * Ignored while a box is open, so calling it on every frame, as the opening wipe does, does
     * not restart the current text; a new entry begins with SoundManager.setTyping(false).
     */
    public static void showDialogue(int index) {
        System.out.println(new StringBuffer().append("Daloging ==").append(index).toString());
        if (!dialogOpen) {
            dialogueIndex = index;
            dialogOpen = true;
            SoundManager.setTyping(false);
        }
    }

    /**
     * Loads a normal level over several frames and then starts play. State 2 calls it once per
     * frame, and it keeps its place in loadPhase, which it sets back to 0 when play starts.
     */
    private void updateGame() {
        frameDelay = 40L;
        busy = true;

        if (loadPhase == 0) {
            // drawTransition(…, 1) raises coverSize by one per frame and switches to phase 1 once it
            // passes 16. This reset and the script load therefore run once, on the frame the
            // screen is fully covered.
            if (coverSize > 15) {
                nameLength = 0;
                rankSaved = false;
                for (int i = 0; i < eventTimers.length; i++) {
                    eventTimers[i] = 0;
                }
                dialogueIndex = 0;
                gameOver2 = false;
                scrollLine = 0;
                // Level n reads /script<n>.bin, e.g. level 5 reads /script5.bin, and the parse
                // position is reset before GameData.load reads it.
                loadScriptBytes(new StringBuffer().append("/script").append(level).append(".bin").toString());
                GameData.scriptPos = 0;
                GameData.load(scriptBytes, scriptBytes.length);
                GameData.setActive(false);
                if (frameCounter2 == 0) {
                    firstFrame = true;
                    frameCounter2 = 1;
                }
            }

            drawTransition(screenWidth / 16, 1);
            return;
        } else if (loadPhase == 1) {
            // Runs one frame after the screen is covered: scroll and camera go back to the origin,
            // the map buffer is marked for a full redraw, the previous level's images are released
            // and /p<level>.bin is read.
            scrollX = 0;
            scrollY = 0;
            frameTimer = 0;
            firstFrame = true;


            GameData.cameraX = 0;
            GameData.cameraY = 0;

            System.out.println(new StringBuffer().append("加图没").append(level).toString());
            releaseImages();
            loadImages();
            loadTileHeader(new StringBuffer().append("/p").append(level).append(".bin").toString());
            loadPhase = 2;
            return;
        } else if (loadPhase == 2) {
            try {
                // itemPositions maps a level to its atlas files: level 6 maps to 1 and loads
                // /level2_tile.png and /level2_0_tile.png. tilesPerRow divides each atlas width by
                // the tile width just read from the map header.
                if (tileImages[0] == null) {
                    tileImages[0] = Image.createImage(new StringBuffer().append("/level").append(itemPositions[level] + 1).append("_tile.png").toString());
                }
                if (tileImages[1] == null) {
                    tileImages[1] = Image.createImage(new StringBuffer().append("/level").append(itemPositions[level] + 1).append("_0_tile.png").toString());
                }
                tilesPerRow[0] = tileImages[0].getWidth() / tileWidth;
                tilesPerRow[1] = tileImages[1].getWidth() / tileWidth;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Actors load only after the map and atlases exist. loadPhase then jumps to 7, and
            // since the next test is not an else branch, the first opening frame is drawn in this
            // same call.
            world.loadActors();

            GameData.reset();
            loadPhase = 7;
        }

        if (loadPhase == 7) {
            drawScene(GameData.cameraX, GameData.cameraY);

            GameData.drawObjects();
            drawTransition(screenWidth / 16, 2);

            // Levels 0, 4 and 8, the first of each group, open dialogues 15, 16 and 17;
            // showDialogue ignores repeats while one is open.
            if (level == 0) {
                showDialogue(15);
            } else if (level == 4) {
                showDialogue(16);
            } else if (level == 8) {
                showDialogue(17);
            }
            return;
        } else if (loadPhase == 8) {
            // Reached on the frame after the opening wipe ends; loadPhase goes back to 0 for the
            // next load and play starts with the in-level music.
            loadPhase = 0;
            frameCounter2 = 0;
            if (soundEnabled) {
                playMusic("soundin", true, 1);
            }
            state = 7;
            return;
        }
        // Only reached when loadPhase holds a value none of the branches above handles.
        loadPhase++;
    }


    // Device-specific soft and direction keys first, then the number pad and letter keys
    private static int mapKeyCode(int keyCode) {

        // Returns a bit mask, or 0 for an unmapped code. Direction and fire codes also carry the
        // bit of the matching number key: -1 gives 1028 = 1024 | 4, where 4 is key '2', so testing
        // 1028 fires on either. Layout 2 compares absolute values, so both 5 and -5 give 8256.
        switch (difficulty) {
            case 1:
                switch (keyCode) {
                    case -7:
                        return 65536;
                    case -6:
                        return 32768;
                    case -5:
                        return 16416;
                    case -4:
                        return 8256;
                    case -3:
                        return 4112;
                    case -2:
                        return 2304;
                    case -1:
                        return 1028;
                }
                break;
            case 2:
                switch (Math.abs(keyCode)) {
                    case 1:
                        return 1028;
                    case 2:
                        return 4112;
                    case 5:
                        return 8256;
                    case 6:
                        return 2304;
                    case 20:
                        return 16416;
                    case 21:
                        return 32768;
                    case 22:
                        return 65536;
                }
                break;
            case 3:
                switch (keyCode) {
                    case -22:
                        return 65536;
                    case -21:
                        return 32768;
                    case -5:
                        return 16416;
                    case -4:
                        return 8256;
                    case -3:
                        return 4112;
                    case -2:
                        return 2304;
                    case -1:
                        return 1028;
                }
                break;
        }
        // Codes no layout table took fall through to here: digits map to single bits, '0' to 1 up
        // to '9' to 512, '*' and '#' to 262144 and 524288, and some letter codes share a digit's
        // bit, e.g. 116 shares 4 with '2'.
        switch (keyCode) {
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
            case 109:
                return 1;
            case 49:
                return 2;
            case 50:
            case 116:
                return 4;
            case 51:
                return 8;
            case 52:
            case 102:
                return 16;
            case 53:
            case 103:
                return 32;
            case 54:
            case 104:
                return 64;
            case 55:
                return 128;
            case 56:
            case 98:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * The new mask replaces heldKeys instead of being added, so pressing a second key drops the
     * first; nothing is taken while keyLockTimer is running.
     */
    public final void keyPressed(int keyCode) {
        if (keyLockTimer > 0) {
            return;
        }
        heldKeys = mapKeyCode(keyCode);
    }


    @Override
    public final void keyReleased(int keyCode) {
        // Ends the walking step of the tutorial: once Actor reports walks in both directions, both
        // flags are cleared, the step counter goes to 3 and dialogue 6 opens.
        if (Actor.walkedLeft && Actor.walkedRight) {
            cursor = 3;
            Actor.walkedLeft = false;
            Actor.walkedRight = false;
            showDialogue(6);
        }

        // A key a frame has already seen (its bits are in keyBitsPrev) is cleared at once. A key
        // pressed and released between two frames goes into keysPending instead, so the next frame
        // still sees it as new and then clears heldKeys; e.g. a quick tap of '5' leaves 32 held
        // for exactly one frame.
        int mapped = mapKeyCode(keyCode);
        if ((keyBitsPrev & mapped) != 0) {
            heldKeys &= ~mapped;
            return;
        }
        keysPending |= mapped;

    }

    /**
     * True when any bit of the mask was newly pressed this frame; a key held over several frames
     * answers true only on its first.
     */
    private static boolean isKeyBitSet(int keyBit) {
        if ((pressedKeys & keyBit) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public final void keyRepeated(int keyCode) {
        // Repeats write the same mask again, which makes no new press because renderFrame compares
        // against keyBitsPrev.
        if (keyLockTimer > 0) {
            return;
        }
        heldKeys = mapKeyCode(keyCode);
    }


    @Override
    protected final void hideNotify() {
        // Only acts once the game is active. It saves soundEnabled in menuAnimating and the state
        // in menuSize, stops the music and shows the pause screen 101, which restores both;
        // paused3 also stops painting until showNotify.
        if (active) {
            active = false;
            hidden = true;
            paused3 = true;
            menuAnimating = soundEnabled;
            soundEnabled = false;
            stopMusic();
            menuSize = state;
            state = 101;
        }
    }


    @Override
    protected final void showNotify() {
        paused3 = false;
        hidden = false;


        // A return during play with no dialogue open goes to the result screen (state 9) without
        // the failure text; this only matches when hideNotify did not switch to state 101. Keys
        // are ignored for two loop turns and all masks are cleared so a key held across the
        // interruption does not fire.
        if (state == 7 && !dialogOpen) {
            frameCounter2 = -1;
            state = 9;
            keyLockTimer = 2;
            keyBitsPrev = 0;
            pressedKeys = 0;
            heldKeys = 0;
        }
    }


    /**
     * serviceRepaints blocks until the requested paint has run, so the frame has been drawn before
     * the caller starts timing the next one.
     */
    private static void flushFrame() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Paints two frames, each followed by a busy wait of up to 600 ms; while paused3 is set it
     * only yields, so the count does not advance until the game is visible again. The elapsed >= 0
     * test ends a wait if the clock goes backwards.
     */
    private static void waitFrames(int count, int delay) {
        long startTime = System.currentTimeMillis();
        frameCounter = -1;
        while (frameCounter < 1) {
            Thread.yield();
            if (!paused3) {
                flushFrame();
                frameCounter++;
                long elapsed;
                do {
                    Thread.yield();
                } while ((elapsed = System.currentTimeMillis() - startTime) < 600 && elapsed >= 0L);
                startTime = System.currentTimeMillis();
            }
        }
    }


    @Override
    public final void run() {
        // lineHeight must be set before any frame lays out text, so it is read before the first
        // paint.
        lineHeight = (short) font.getHeight();
        Thread.yield();
        loadImages(2);
        itemCount = -8;
        // Each waitFrames call paints twice, with frameCount set to 3, then 1, then 2 for state 1.
        frameCount = 3;
        waitFrames(1, 600);
        frameCount = 1;
        waitFrames(1, 600);
        frameCount = 2;
        waitFrames(1, 600);
        // Runs until some screen sets state to 0, then destroys the MIDlet; keyLockTimer counts
        // down once per painted frame.
        while (state != 0) {
            Thread.yield();
            if (!paused3) {
                if (keyLockTimer > 0) {
                    keyLockTimer--;
                }
                frameStartTime = System.currentTimeMillis();
                flushFrame();
                frameTicks++;
                if (!hidden) {
                    long elapsed;
                    // This spins for up to frameDelay (40 ms) after the paint, also when the paint
                    // took under a millisecond. Nothing waits while hidden, and nothing paints
                    // while paused3 is set.
                    do {
                        Thread.yield();
                    } while ((elapsed = System.currentTimeMillis() - frameStartTime) < frameDelay && elapsed >= 0L);
                }
            }
        }
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Reads a big-endian unsigned 16-bit value. At end of stream read() gives -1, which masks to
     * 0xFF, so a truncated file yields 0xFF bytes instead of an error; IOExceptions come back
     * unchecked through rethrow.
     */
    public static int readUShort(InputStream inputStream) {
        try {
            return (inputStream.read() & 0xff) << 8 | inputStream.read() & 0xff;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Returns the next byte as 0 to 255, or -1 at end of stream or on an IOException.
     */
    static int readByteValue(InputStream inputStream) {
        try {
            return inputStream.read();
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Copies length bytes one read() at a time. At end of stream each missing byte becomes (byte)
     * -1 and the return is still length, so callers cannot see a short read; only an exception,
     * such as an index past the buffer, returns -1.
     */
    public static int readIntoBuffer(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            for (int index = 0; index < length; index++) {
                buffer[offset + index] = (byte) stream.read();
            }
            return length;
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Joins two signed bytes into an unsigned big-endian value: 0x12 and 0xF0 (-16) first give
     * 0x1200 - 16 = 0x11F0, and adding 256 back for the negative low byte gives 0x12F0.
     */
    static final int readUShortAt(byte[] bytes, int offset) {
        int result;
        if ((result = bytes[offset++]) < 0) {
            result += 256;
        }
        result = (result << 8) + bytes[offset];
        if (bytes[offset] < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * Reads four unsigned shorts (columns, rows, tile width, tile height) and then two layers of
     * two bytes per cell. For a 30 by 20 map tileCount is 30 * 20 * 2 = 1200, both the second
     * layer's start and half of the 2400-byte buffer. Returns the bytes read, 8 plus the body, or
     * -1 on any exception.
     */
    private int loadTileHeader(String path) {
        int p = 0;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            mapData = new byte[1][];
            mapColumns = new int[1];
            System.out.println(new StringBuffer("s_iTileBorderX = ").append(mapColumns[0]).toString());
            mapRows = new int[1];
            layerOffset = new int[1];
            for (int i = 0; i < 1; i++) {
                mapColumns[0] = readUShort(resourceAsStream);
                mapRows[0] = readUShort(resourceAsStream);
                tileWidth = readUShort(resourceAsStream);
                tileHeight = readUShort(resourceAsStream);
                int tileCount;
                int bufferLen = (tileCount = mapRows[0] * mapColumns[0] << 1) << 1;
                layerOffset[0] = tileCount;
                mapData[0] = new byte[bufferLen];
                p = 8 + readIntoBuffer(resourceAsStream, mapData[0], 0, bufferLen);
            }
            resourceAsStream.close();
            return p;
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Parses /a.bin into GameData.animations: a count, then per animation an id, module records of
     * 4 bytes, frames (a part count, 4 bytes per part and an 8-byte rectangle stored in frameRects
     * at frame * 8) and actions. Returns a running byte count, or 0 if any read throws.
     */
    private int loadSpriteTable() {
        try {
            InputStream resourceAsStream;
            int animationCount = readUShort(resourceAsStream = getClass().getResourceAsStream("/a.bin"));
            int p = 2;
            GameData.animations = new AnimationData[animationCount];
            for (int i = 0; i < animationCount; i++) {
                AnimationData animationData = new AnimationData();
                GameData.animations[i] = animationData;
                InputStream inputStream = resourceAsStream;
                AnimationData animationData2 = animationData;
                int p2 = 0;
                animationData2.id = readUShort(inputStream);
                System.out.println(new StringBuffer().append("ID====").append(animationData2.id).toString());
                int count = readUShort(inputStream);
                animationData2.moduleData = new byte[count << 2];
                p2 += 4 + readIntoBuffer(inputStream, animationData2.moduleData, 0, count << 2);
                count = readUShort(inputStream);
                p2 += 2;
                animationData2.frameRects = new byte[count << 3];
                animationData2.frameData = new byte[count][];
                for (int j = 0; j < count; j++) {
                    // The first byte of each frame record is read and dropped.
                    readByteValue(inputStream);
                    int cnt = 0;
                    cnt = readByteValue(inputStream);
                    p2 += 2;
                    animationData2.frameData[j] = new byte[cnt << 2];
                    p2 += readIntoBuffer(inputStream, animationData2.frameData[j], 0, cnt << 2);
                    p2 += readIntoBuffer(inputStream, animationData2.frameRects, j << 3, 8);
                }
                count = readUShort(inputStream);
                p2 += 2;
                animationData2.actionLengths = new byte[count];
                animationData2.actionFrames = new byte[count][];
                animationData2.actionFlags = new byte[count];
                animationData2.actionParams = new short[count << 2];
                for (int j = 0; j < count; j++) {
                    int size = 0;
                    int cnt = 0;
                    size = readByteValue(inputStream);
                    cnt = readByteValue(inputStream);
                    p2 += 2;
                    animationData2.actionLengths[j] = (byte) cnt;
                    animationData2.actionFrames[j] = new byte[cnt << 1];
                    p2 += readIntoBuffer(inputStream, animationData2.actionFrames[j], 0, cnt << 1);
                    animationData2.actionFlags[j] = (byte) readByteValue(inputStream);
                    p2++;
                    // size counts the action's bytes after itself: the frame-count byte, two per
                    // frame, the flags byte and two per parameter. size 10 with 3 frames leaves (9
                    // - 6 - 1) / 2 = 1 parameter. Parameters go to actionParams[j * 4 + k], so
                    // four fit per action.
                    cnt = ((size - 1) - (cnt << 1) - 1) / 2;
                    for (int k = 0; k < cnt; k++) {
                        animationData2.actionParams[(j << 2) + k] = (short) readUShort(inputStream);
                        p2 += 2;
                    }
                }
                p += p2;
            }
            resourceAsStream.close();
            return p;
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Resets the clip to the whole screen before filling, so it clears whatever clip earlier
     * drawing left, and the caller goes on drawing with a full-screen clip.
     */
    private static void fillScreen(int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static final void setClipRect(int offsetX, int offsetY, int width, int height) {
        graphics.setClip(0, 0, width, height);
    }

// Draws the screen of the current state and handles its keys.
private void renderFrame(Graphics screen)
{
  // Keeps only bits held now that were not held last frame: with keyBitsPrev 16 and heldKeys 48,
  // pressedKeys is 32. The snapshot is then updated, so every isKeyBitSet call in this frame sees
  // the same presses.
  pressedKeys = (~keyBitsPrev & heldKeys); 
  keyBitsPrev = heldKeys;
  
  graphics = screen;
  setClipRect(0, 0, screenWidth, screenHeight);
  graphics.setFont(font);
  try { 
	  switch (state)
    {
	  
  // Exit prompt. cursorFrame and cursorSpeed hold the screen width and height here, as state 995
  // stored them.
  case -7:
    Graphics  g= graphics;
    
    
    try
    {
      if (backgroundImage ==null) backgroundImage = Image.createImage("/last.png");
    }
    catch (Exception localException){
    }
    g.setClip(0, 0, canvasWidth, canvasHeight);
    g.setColor(0);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    g.setColor(16777215);
    g.drawString("是否退出？", cursorFrame - font.stringWidth("是否退出？")>>1, 

      cursorSpeed >>1, 0);
    g.drawString("是", 0, cursorSpeed - 25, 0);
    g.drawString("否", cursorFrame - font.stringWidth("否"), cursorSpeed - 25, 0);
    // The confirm keys leave: without debugMode through cMIDlet.exit(), with it by notifying the
    // host MIDlet of its destruction and showing state -6. The right soft key goes back, to the
    // in-game menu when dirty2 is set or else to the main menu, with the matching music.
    if (isKeyBitSet(49184))
    {
      if (!debugMode)
      {
        this.active = false;
        
        cMIDlet.exitRequested = true;
        cMIDlet.exit();
      }
      else
      {
        MIDlet midlet = (MIDlet) cMIDlet.host;
        midlet.notifyDestroyed();
        state = -6;
      }
    }
    else if (isKeyBitSet(65536))
    {
      backgroundImage = null;
      if (!this.dirty2)
      {
        state = 5;
        if (soundEnabled) playMusic("soundopen", true, 1);
      }
      else
      {
        state = 14;
        if (soundEnabled) playMusic("soundin", true, 1);
      }
     
      
    }

    break; 
  // Closing notice: the confirm keys call cMIDlet.exit(), and the right soft key sets state 0,
  // which ends run()'s loop.
  case -6:
    g= graphics;
    
   
    try
    {
      if (backgroundImage ==null) backgroundImage = Image.createImage("/last.png");
    }
    catch (Exception localException1){
    	    }
    g.setClip(0, 0, canvasWidth, canvasHeight);
    g.setColor(0);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    g.drawImage(backgroundImage, 0, 0, 0);
    
    g.setColor(16777215);
    
    g.drawString("更多精彩游戏", cursorFrame - font.stringWidth("更多精彩游戏") >>1, 

      (cursorSpeed >>1) - 30, 0);
    g.drawString("尽在游戏频道", cursorFrame - font.stringWidth("尽在游戏频道") >>1, 

      cursorSpeed >>1, 0);
    g.drawString("wap.gamechannel.example", cursorFrame - font.stringWidth("wap.gamechannel.example") >>1, 

      (cursorSpeed >>1) + 30, 0);
    g.drawString("确定", 0, cursorSpeed - 25, 0);
    g.drawString("退出", cursorFrame - font.stringWidth("确定") - 1, cursorSpeed - 25, 

      0);
    if (isKeyBitSet(49184))
      cMIDlet.exit();
    else if (isKeyBitSet(65536)) state=0;
    
    break; 
  // Prompt from main menu entry 2: the confirm keys exit, the right soft key returns to the main
  // menu and its music.
  case -5:
	  
	   g= graphics;
	    try
	    {
	      if (backgroundImage ==null) backgroundImage = Image.createImage("/last.png");
	    }
	    catch (Exception localException2){
	    	    }
	    g.setClip(0, 0, canvasWidth, canvasHeight);
	    g.setColor(0);
	    g.fillRect(0, 0, canvasWidth, canvasHeight);
	    g.drawImage(backgroundImage, 0, 0, 0);
	    g.setColor(16777215);
	    g.drawString("确定访问", cursorFrame - font.stringWidth("确定访问游戏") >>1, 

	      (cursorSpeed >>1) -30, 0);
	    g.drawString("游戏频道？", cursorFrame - font.stringWidth("频道并退出？") >>1, 

	    	cursorSpeed >>1, 0);
	    g.drawString("确定", 0, cursorSpeed - 25, 0);
	    g.drawString("返回", cursorFrame - font.stringWidth("确定") - 1, cursorSpeed - 25, 
	    0);
	    if (isKeyBitSet(49184))
	    {
	      this.active = false;
	      
	      cMIDlet.exit();
	    }
	    else if (isKeyBitSet(65536))
	    {
	      
	      backgroundImage = null;
	      state = 5;
	      if (soundEnabled) playMusic("soundopen", true, 1);
	      
	    }
	    
	    
	 
  	break;
    // Blank screen for run()'s warm-up paints: white when frameCount is 2, black otherwise.
    case 1: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if (frameCount != 3 && frameCount == 2)
      {
        fillScreen(16777215);
      }
      else fillScreen(0);
      break;
    // Picture sequence over extraImages in three scenes chosen by animFrame: before 180, 180 to
    // 259 and 260 to 349. Each scene uses coins, elapsedFrames, comboCount2, animFrame2 and
    // animPos as its own counters and resets them when it ends; the last scene hands over to the
    // main menu once SceneDrawer.animate returns true and frees the pictures.
    case 107:
    {
    	g=graphics;
	      

	        fillScreen(0);
	        if (animFrame < 180)
	        {
	          g.drawImage(extraImages[0], 0, 0, 0);
	          if ((animFrame > 6) && (animFrame < 140))
	          {
	        	// The sprite column taken from extraImages[3] follows the y of the current point:
	        	// 240, 225 or 227 pick column 1, 2 or 3, each 25 pixels wide; other values keep
	        	// the previous column.
	        	if (startY[coins] == 240) 	elapsedFrames= 1;
	        	else if (startY[coins] == 225) elapsedFrames=2;
	        	else if (startY[coins] == 227) elapsedFrames= 3;
	        	
	            if (animFrame < 60)
	            {
	            g.setClip(startX[coins], startY[coins], 25, 25);
	            
	            g.drawImage(extraImages[3], startX[coins] - 25 * elapsedFrames, startY[coins], 

	            0);
	              if (coins >= 4)
	              {
	                if (coins <= 6)
	                {
	              g.setClip(190, 244, 24, 24);
	              g.drawImage(extraImages[5], 190 - ((coins % 2 == 0) ? 24 : 0), 244, 0);
	                }
	              }
	            // comboCount2 counts every frame, so coins moves to the next point every fifth
	            // frame; the first half stops at frame 60 or when the points run out.
	            if ((comboCount2++ % 5 == 0)) coins++;
	            
	            if (coins == startY.length || animFrame == 59)
	            {
	              animFrame = 60;
	              coins = 0;
	              elapsedFrames = 0;
	              comboCount2 = 0;
	            }
	              }
	            
	            else
	            {
	            if (animFrame > 70)
	            {
	              g.setClip(startX[coins] - 150, startY[coins], 25, 25);
	              
	              
	              g.drawImage(extraImages[3], startX[coins] - elapsedFrames * 25 - 150, 
	            		  startY[coins], 
	                  0);
	              
	             
	              if (comboCount2++ % 5 == 0) coins++;
	                  
	              if (coins == startY.length || animFrame == 139)
	              {
	                animFrame = 140;
	                comboCount2 = 0;
	              }
	            }
	            
	            }
	            g.setClip(0, 0, screenWidth, screenHeight);
	          }
	          g.drawImage(extraImages[1], 45, 167 + animOffsetY[animPos], 0);
	          if (++animPos >= animOffsetY.length) {
	            animPos = 0;
	          }
	          g.drawImage(extraImages[2], 0, screenHeight - 70, 0);
	          
	          if ((animFrame > 6) && (animFrame2 < enemyHealth.length))
	          {
	        	  
	            // Five 23-pixel squares are cut along a diagonal: each step i moves the clip right
	            // by enemyDamage + 23 and up by the same amount, and the image is placed so that
	            // its i-th 23-pixel column lands in the i-th clip.
	            for (int i = 0; i < 5; i++)
	            {
	            	
		            g.setClip(enemyHealth[animFrame2] + i * (enemyDamage[animFrame2] + 23), enemyWidths[animFrame2] - i * (enemyDamage[animFrame2] + 23), 
		                    23, 23);
	              
	              g.drawImage(extraImages[4], 
	                      enemyHealth[animFrame2] + i * (enemyDamage[animFrame2] + 23) - i * 23, 
	                       enemyWidths[animFrame2] - i * (enemyDamage[animFrame2] + 23), 0);
	            }
	            if (animFrame % 3 == 0) animFrame2++;
	            
	          }
	          // animFrame2 restarts every 90 frames, which replays the diagonal.
	          if (animFrame % 90 == 0) animFrame2 = 0;
	          if (animFrame > 150)
	          {
	            if (SceneDrawer.animate(g, true, 2))
	            {
	              animFrame = 180;
	              animFrame2 = 0;
	              coins = 0;
	              elapsedFrames = 0;
	              animPos = 0;
	              
	            }
	          }
	        }
	        else if (animFrame < 260)
	        {
	          if (animFrame2 < screenHeight)
	          {
	            // jumpArc gives per-frame steps: the picture rises by jumpArc[coins], and coins
	            // stops at the last entry, so the last step repeats until the picture has risen a
	            // full screen height.
	            animFrame2 += jumpArc[coins];
	            if (coins < jumpArc.length - 1) coins++;
	          }
	          else animFrame2 = screenHeight;
	          g.drawImage(extraImages[6], (screenWidth >>1) - comboCount2, 

	            screenHeight - animFrame2, 17);
	          if (coins > 7)
	          {
	            g.drawImage(extraImages[7], (screenWidth >>1) - comboCount2, 

	              animPos, 17);
	            if (animPos < 50)
	            {
	              animPos += jumpArc[(8 + elapsedFrames)];
	              if (8 + elapsedFrames < jumpArc.length - 1) elapsedFrames++;
	            }
	            else
	            {
	              animPos = 50;
	            }
	          }
	          // After frame 240 both pictures slide left 15 pixels a frame.
	          if (animFrame > 240) comboCount2 += 15;
	          
	          if (animFrame == 259)
	          {
	            animFrame2 = 0;
	            coins = 0;
	            elapsedFrames = 0;
	            animPos = 0;
	            comboCount2 = 0;
	          }
	        }
	        else if (animFrame < 350)
	        {
	          // Third scene: two pictures slide in from the right edge until their centres reach
	          // the middle, the second starting once the first has taken more than four steps.
	          if (animFrame2 < screenWidth >>1)
	          {
	            animFrame2 += jumpArc[(4 + coins)];
	            if (4 + coins < jumpArc.length - 1) coins++;
	          }
	          else animFrame2 = screenWidth >>1;
	          g.drawImage(extraImages[8], screenWidth - animFrame2, 0, 17);
	          if (coins > 4)
	          {
	            if (comboCount2 < screenWidth >>1)
	            {
	              comboCount2 += jumpArc[(4 + elapsedFrames)];
	              if (4 + elapsedFrames < jumpArc.length - 1) elapsedFrames++;
	            }
	            else comboCount2 = screenWidth >>1;
	            g.drawImage(extraImages[9], screenWidth - comboCount2, 40, 17);
	          }
	          if (animFrame > 320)
	          {
	            if (SceneDrawer.animate(g, true, 2))
	            {
	              state = 5;
	              unloadImages(3);
	            }
	          }
	        }
	      animFrame++;
	      
      
      
      
      
      break;
    }
    // Loading screen, one step per frame so the text is shown between steps: 1 loads the cg
    // pictures, 2 creates GameData, 3 reads the sprite table, 4 creates the map buffer, and 5 or
    // more goes to the main menu with its music.
    case 3: 
    {
      // elapsed is shared with state 11; 0 or less here clears the screen once before the first
      // step.
      if (elapsed <= 0)
      {
        fillScreen(0);
        elapsed = 1;
      }
      if (loadStep == 1) loadImages(3);
      else if (loadStep == 2) world = new GameData();
      else if (loadStep != 0)
      {
        if ((loadStep < 3) || (loadStep > 4))
        {
          state = 5;
          if (soundEnabled) playMusic("soundopen", true, 1);
          elapsed = 1;
          break;
        }
        
        if (loadStep == 3) loadSpriteTable(); else {
          // The buffer is the screen plus two tiles each way, cut to whole tiles by the mask: (240
          // + 32) & ~15 = 272 and (320 - 16 + 32) & ~15 = 336 with 16-pixel tiles. The mask acts
          // as rounding only for power-of-two tile sizes, and at startup the tile size is still
          // the default 16.
          bufferWidth = screenWidth + (tileWidth << 1) & ~(tileWidth - 1);
          bufferHeight = screenHeight - 16 + (tileHeight << 1) & ~(tileHeight - 1);
          bufferImage = Image.createImage(bufferWidth, bufferHeight);
          bufferGraphics = bufferImage.getGraphics();
        }
      }
      fillScreen(0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("正在加载中...", screenWidth - (font.charWidth('哈') * 6) >>1, 

        screenHeight - lineHeight >>1, 0);
      
      
      loadStep += 1;
      break;
    }
    case 2:
        if (tutorialMode)
        {
          // The tutorial ends when cursor reaches 8. The level is rounded down to the start of its
          // group of four (level 6 gives group 1 and level 4), and the play area bounds are
          // chosen per group.
          if (cursor == 8)
          {
            numberImage = null;
            frontImage = null;
            tutorialMode = false;
            cursor = 0;
            playerStats[1]=playerStats[2];
            playerStats[3]=playerStats[4];
            levelGroup = level / 4;
            level = levelGroup << 2;
            switch (levelGroup)
            {
            case 0: 
            	bounds[1] = 30;
            	bounds[2] = 319;
              break;
            case 1: 
            	bounds[1] = 60;
            	bounds[2] = 351;
              break;
            case 2: 
            	bounds[1] = 60;
            	bounds[2] = 383;
              break;
            }
            updateGame();
          }
          else { 
            // While the step counter is below 8, the tutorial map is loaded and started by
            // updateTutorial instead.
            updateTutorial();
          }
        }
        else updateGame();
        break;
    // About pages: the left soft key steps aboutPage 0 to 3 and back to 0, and the right soft key
    // returns to the main menu.
    case 156:
    {
    	g=screen;
    	
      
      
      g.setColor(0);
      g.fillRect(0, 0, cursorFrame, cursorSpeed);
      
      g.setColor(16777215);
     
      switch (aboutPage)
      {
        case 0:      
            for (int i = 0; i < 7; i++)
            {
              g.drawString(aboutLines[i], cursorFrame >>1, 10 + i * 20, 17);
            }
          break;                  
        case 1:           
            for (int i = 7; i < 14; i++)
            {
              g.drawString(aboutLines[i], cursorFrame >>1, 10 + (i - 7 + 1) * 20, 17);
            }  
          break;
        case 2:            
            for (int i = 14; i < 21; i++)
            {
              g.drawString(aboutLines[i], cursorFrame >>1, 10 + (i - 14 + 1) * 20, 17);
            }  
          break;
        case 3:
        {
            for (int i = 21; i < aboutLines.length; i++)
            {
              g.drawString(aboutLines[i], cursorFrame >>1, 10 + (i - 21 + 1) * 20, 17);
            }
          break;
        }        
      }    
      if (aboutPage < 3) graphics.drawString("下一页", 0, cursorSpeed - 20, 0);
      else graphics.drawString("上一页", 0, cursorSpeed - 20, 0);
      graphics.drawString("返回", cursorFrame - 40, cursorSpeed - 25, 0);
      if (isKeyBitSet(32768))
      {
        aboutPage = (++aboutPage > 3 ? 0 : aboutPage);
      }
      else if (isKeyBitSet(65536))
      {
        state = 5;
      }
      break; 
    }
    // Shows the current level number only and handles no keys.
    case 4: 
      setClipRect(0, 0, screenWidth, screenHeight);
      fillScreen(0);
      graphics.setColor(16711680);
      graphics.drawString("请选择关卡：" + level, 0, screenHeight / 2, 0);

      break;
    // Credits in two pages, creditLines 0 to 5 and 6 to 12; the right soft key goes to the main
    // menu and clears dirty2 when it is set, and to the in-game menu otherwise.
    case 155:     
    	g=screen;
      
      
      g.setColor(0);
      g.fillRect(0, 0, cursorFrame, cursorSpeed);
      g.setColor(16777215);
      switch (creditIndex)
      {

        case 0:      
            for (int i = 0; i < 6; i++)
            {
              g.drawString(creditLines[i], cursorFrame - font.stringWidth(creditLines[i]) >>1, 

                  10 + i * 20, 0);
            }
          break;                  
        case 1:           
            for (int i = 6; i < 13; i++)
            {
              g.drawString(creditLines[i], cursorFrame - font.stringWidth(creditLines[i]) >>1, 

                  10 + (i -(6-1))* 20, 0);
            }  
          break;
        
      }    
      if (creditIndex == 0) graphics.drawString("下一页", 0, cursorSpeed - 20, 0);
      else graphics.drawString("上一页", 0, cursorSpeed - 20, 0);
      graphics.drawString("返回", cursorFrame - 40, cursorSpeed - 25, 0);
      if (isKeyBitSet(32768))
      {
        creditIndex = (++creditIndex > 1 ? 0 : creditIndex);
      }
      else if (isKeyBitSet(65536))
      {
        if(dirty2){
        	this.dirty2 = false;
        	state = 5;
        }
        else state = 14;
      }
         
      	break;
    // Main menu. The arrows beside the label move out by 5 pixels on the frame a move key is
    // pressed: with a 120-pixel label, temp9 is 130 and the arrows sit 65 pixels from the centre,
    // or 67 on that frame.
    case 5: 

      fillScreen(0);

      graphics.drawImage(buttonImages[0], screenWidth / 2 - buttonImages[0].getWidth() / 2, 0, 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);

      int temp5 = screenWidth >>1;
      int temp6 = screenHeight - boxFrameImage.getHeight();

      graphics.drawImage(boxFrameImage, screenWidth >>1, temp6 - 10, 17);
      // buttonImages[1] is a strip of 7 equal rows; the clip shows one row, chosen by
      // menuIndex.
      int temp7 = buttonImages[1].getHeight() / 7;
      int temp8 = buttonImages[1].getWidth();
      graphics.setClip(temp5 - (temp8 >>1), temp6, temp8, temp7);

      graphics.drawImage(buttonImages[1], temp5, temp6 - menuIndex * temp7, 17);

      int temp9 = temp8;

      // 4112 (which includes key '4') steps back and 8256 (with '6') forward through entries 0 to
      // 6 with wrap-around; entry 2 is skipped when debugMode is off.
      if (isKeyBitSet(4112))
      {
        temp9 = temp8 + 5;
        menuIndex -= 1;
        if ((!debugMode) && (menuIndex == 2)) menuIndex = 1;
        if (menuIndex < 0) menuIndex = 6;
      }
      if (isKeyBitSet(8256))
      {
        temp9 = temp8 + 5;
        menuIndex += 1;
        if ((!debugMode) && (menuIndex == 2)) menuIndex = 3;
        if (menuIndex >= 7) menuIndex = 0;
      }

      temp9 += 10;

      int temp10 = temp6;
      int temp11 = temp5;

      graphics.setClip(temp11 - 26 - (temp9 >>1), temp10, 26, 25);


      graphics.drawImage(arrowImage, temp11 - 26 - (temp9 >>1), temp10, 0);
      graphics.setClip(temp11 + (temp9 >>1), temp10, 26, 25);

      graphics.drawImage(arrowImage, temp11 - 26 + (temp9 >>1), temp10, 0);

      if (isKeyBitSet(49184))
      {

        // Entry 0 starts a new game: with a save present it asks first (state 104), otherwise it
        // resets stats and shows the opening text (state 12). tutorialMode is set either way, so a
        // new game begins with the tutorial.
        switch (menuIndex)
        {
        case 0: 
            tutorialMode = true;
            if (loadProgress())
            {
            	state=104;
            	resetStats();
	        }
	    else{
	        
	        bestScore=0;
	        resetStats();
	        state = 12;
	        SoundManager.playEffect();
	    }
            
            
          
            break;                         
        // Entry 1 continues: resetStats runs first, so a loaded save overwrites the reset values,
        // skips the tutorial and starts its level with bounds from enemyX and enemyY; without a
        // save it starts the tutorial instead.
        case 1: 
        
        resetStats();
        
        
       
        
       
        if (loadProgress())
        {
            bounds[1]=enemyX[level];
            bounds[2]=enemyY[level];            
            doorTarget = 0;
            state = 2;
            tutorialMode = false;
            SoundManager.playEffect();	
            System.out.println("ssssssssssssssssssssa = " + playerStats[2] + "," + playerStats[1]);
        }
        else {
        	tutorialMode = true;
            bestScore=0;
            
            state = 2;
            SoundManager.playEffect();
        }
          
            break;
        // Entry 2 opens the leave prompt (-5), entries 3 and 4 the sound and help pages of state
        // 11, 5 the about pages and 6 the exit prompt, or state 0 at once without debugMode.
        case 2: 
        
          state = -5;
          stopMusic();
          break;
        case 3: 
        	
          prepareStage(3);
          break;
        case 4: 
        	prepareStage(4);
	            break;
        case 5: 
        	state = 156;
	          break;
        case 6: 
        
	    	if(debugMode) {
	    		state = -7;
	    		stopMusic();
	    		dirty2 = false;
	    	}
	    	else state=0;
	        break;
        }
      }
      break;
    // Play. While a dialogue is open the world is not stepped and only the scene, objects and box
    // are drawn, so play waits behind the text.
    case 7: 

      
      if (dialogOpen)
      {
        drawScene(GameData.cameraX, GameData.cameraY);
        GameData.drawObjects();
        
        drawDialogue();
        break;
      }
      // The left soft key opens the system menu (page 0) and the right one the status page (page
      // 1); both are ignored in the tutorial. Their pictures are loaded now, one frame before
      // state 14 first draws them.
      if (isKeyBitSet(32768))
      {
        if (tutorialMode)  break; 
        state = 14;
        loadImages(1);
        gameMenuPage = 0;
      }
      if (isKeyBitSet(65536))
      {
        if(tutorialMode) break;
        loadImages(1);
        state = 14;
        gameMenuPage = 1;
        
      }
      // The rest of this frame still runs after a menu key, so the world steps and the scene is
      // drawn once more before the menu appears.
      world.step();
      
      drawScene(GameData.cameraX, GameData.cameraY);
      // With skipRender false the whole screen is filled with rankCount after the map, so only the
      // objects and HUD drawn afterwards show.
      if (!skipRender)
      {
        fillScreen(rankCount);
      }
      GameData.drawObjects();
      
      updatePopups();
      
      drawHudBars();

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      // Tutorial hints stop after step 8, and the leaving wipe is drawn last so it covers the
      // scene and the HUD.
      if ((tutorialMode) && (cursor <= 8)) drawTutorial();
      if (leavingLevel) {
         drawTransition(screenWidth / 16, 3);
      }
      break;
    // Info pages chosen by menuCursor. The right soft key returns to previousState when one was
    // stored, else to the main menu. Drawing happens only when elapsed is 0 (clear) or 1 (page);
    // keys that change the page set elapsed back to 0, and frames in between draw nothing.
    case 11: 
      if (isKeyBitSet(65536))
      {
        if (previousState == 0)
        {
          state = 5;
        }
        else
        {
          state = previousState;
          previousState = 0;
        }
        // The page position is reset on leaving, so the next visit starts on page 1.
        pageMode = -1;
        pageNumber = 0;
        scrollLine = 0;
        if (previousState != 0) state = 5;
        break;
      }
      else
      {
        // 0x404 is 1028, the up codes with key '2', and asks for the previous page (pageMode 2);
        // 51488 is 49184 | 2304, the confirm keys plus the down codes, and asks for the next page
        // (pageMode 1).
        byte b2 = (byte) ((pressedKeys & 0x404) != 0 ? 1 : 0);
        if ((menuCursor == 3) || (menuCursor == 4))
        {
          System.out.println("s_byPag e ========" + (int) pageMode);
          if (b2 != 0)
          {
            pageMode = 2;
            elapsed = 0;
          } else if ((isKeyBitSet(51488)))
          {
            pageMode = 1;
            elapsed = 0;
          }
        }
        else if (menuCursor == 2)
        {
          // Sound page: a confirm key flips soundEnabled and restarts the music of the screen it
          // came from, menu music when previousState is 0.
          if (isKeyBitSet(49184))
          {
            soundEnabled = !soundEnabled;
            elapsed = 0;
            if (!soundEnabled)
            {
              stopMusic();
            }
            else if (previousState == 0)
            {
              playMusic("soundopen", true, 1);
            }
            else playMusic("soundin", true, 1);
          }
        }
      }
      if (elapsed == 0)
      {
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
      }
      else if (elapsed == 1)
      {
        if (menuCursor == 4)
        {
          pageCount = 7;
          drawMessageBox("关于^^", 16770143);
        }
        else if (menuCursor == 3)
        {
          pageCount = 3;
          drawMessageBox("帮助^数字键4/6或左右方向键^控制人物左右移动.^数字键2或上方向键^控制人物向上跳跃.^连续按两次^数字键2或^上方向键为2段跳.^0键：必杀.^左软键为^确定/游戏中^调出子菜单.^右软键^为返回.", 16770143);
        }
        else if (menuCursor == 2)
        {
          pageCount = 1;
          if (soundEnabled) currentText = "音乐：开启";
          else currentText = "音乐：关闭";
          drawMessageBox(currentText, 16770143);
        }
        // The next-page label is hidden on the last page and while a forward turn is pending.
        if (((menuCursor == 3) || (menuCursor == 4)) && 
          (pageNumber + 1 != pageCount) && (pageMode != 1))
        {
          drawSoftKeys("下一页", null);
        }
       

        if (menuCursor == 2)
        {
          drawSoftKeys("确定", null);
        }
        drawSoftKeys(null, "返回");

        // Shown 1-based: page index 0 of 3 reads 1/3.
        String pageLabel = pageNumber + 1 + "/" + pageCount;
        drawText(pageLabel, -1, screenHeight - lineHeight, 

          0, 16777215);
      }
      elapsed += 1; break;
      
    // Opening text, wrapped to half the screen width each frame; drawStoryText moves on to the
    // level load (state 2) when it ends or is skipped.
    case 12: 

      storyLines = wrapText("人间界和魔界是完全互不干涉的两个世界，长久以来不断的有人类想探寻魔界，同样也有恶魔想来到人间，而我们的故事主角就是个充满冒险精神的小恶魔。", screenWidth >>1);
      drawStoryText(storyLines);
      break;            
    // Ending text; drawStoryText returns to the main menu after it.
    case 13: 

      endingLines = wrapText("蕾拉的冒险并未结束，她一点点的深入魔界，前面还有更加广阔的世界等待着她去探索。。。\n未完待续", screenWidth >>1);
      drawStoryText(endingLines);
      break;            
    // In-game menu, on the page chosen by the soft key used in play.
    case 14:
      drawGameMenu(gameMenuPage);
      break;
    // Group select: three pictures stacked with 20-pixel gaps and the highlighted picture of the
    // chosen group drawn over its slot.
    case 75:
        graphics.drawImage(hitImage, 0, 0, 0);
        for (int i = 0; i < 3; i++)
        {
          graphics.drawImage(characterImages[i], screenWidth - characterImages[i].getWidth()>>1, 

            100 + i * (characterImages[i].getHeight() + 20), 0);
        }   
        
        graphics.drawImage(menuIcons[levelGroup], screenWidth - characterImages[levelGroup].getWidth()>>1, 

            100 + levelGroup * (characterImages[levelGroup].getHeight() + 20), 0);
 

        if (isKeyBitSet(2304))
        {
          inputTimer = 0;
          // Moving down is limited by both unlockedGroups and the last entry, 2.
          if ((levelGroup < unlockedGroups) && (levelGroup < 2)) levelGroup += 1;
        }
        else if (isKeyBitSet(1028))
        {
          inputTimer = 0;
          if (levelGroup > 0) levelGroup -= 1;
        }

        // The right soft key goes back: clearLevel takes the sprite sheets up again, then the
        // in-game menu is shown if this screen came from it (hitCount holds 14), otherwise the
        // main menu.
        if (isKeyBitSet(65536))
        {
          clearLevel();
          GameData.reset();
          inputTimer = 0;
          unloadImages(0);
          if (hitCount == 14)
          {
            state = 14;
            hitCount = 0;
            loadImages(1);
          }
          else returnToMainMenu();

        }
        else if ((isKeyBitSet(32768)) || (isKeyBitSet(16416)))
        {
          inputTimer = 0;
          state = 2;
          hitCount = 0;
          enteredByDoor = false;
          playerStats[1]=playerStats[2];
          playerStats[3]=playerStats[4];
          unloadImages(0);
          switch (levelGroup)
          {
          case 0: 
              bounds[1] = 30;
              bounds[2] = 415;
              break;
          case 1: 
              bounds[1] = 60;
              bounds[2] = 351;
              break;
          case 2: 
              bounds[1] = 70;
              bounds[2] = 383;
              break;
          }
          // Each choice starts at the first level of its group of four: group 2 gives level 8.
          level = levelGroup << 2;         
        }
        break;
    // Result screen drawn by drawFrame, reached from showGameOver or from showNotify during play.
    case 9: 

      drawFrame();
      break;
    // Pause screen from hideNotify. The right soft key restores the saved state and sound setting.
    // Music restarts as menu music unless previousState is 7 or the saved state is 7 or 14, which
    // get in-level music (menu music again if previousState is 107); a stored previousState of 14
    // or 5 takes priority over the saved state.
    case 101: 
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("暂停", screenWidth / 2 - 10, screenHeight / 2 - 10, 0);
      graphics.drawString("返回", screenWidth - 48, screenHeight - 28, 0);
      if (isKeyBitSet(65536))
      {
        active = true;
        state = menuSize;
        soundEnabled = menuAnimating;
        if (soundEnabled)
        {
          if ((previousState != 7) && (menuSize != 7) && (menuSize != 14))
          {
            playMusic("soundopen", true, 1);
          }
          else if (previousState == 107) {
            playMusic("soundopen", true, 1);
          }
          else playMusic("soundin", true, 1);
          
        }
        if ((previousState == 14) || (previousState == 5))
        {
          state = previousState;
          previousState = 0;
        }
      }
      break;
    // New-game prompt shown when a save exists: the left soft key deletes the whole record store,
    // leaves only the first group open, resets stats and shows the opening text; the right soft
    // key returns to the main menu. A store that is already gone is not an error.
    case 104:        
      fillScreen(0);
      graphics.setColor(16777215);
      graphics.setFont(font);
    
      graphics.drawString("开始新的游戏将会清空", screenWidth >>1, 2, 17);
      graphics.drawString("以前的游戏记录，包括", screenWidth >>1, 22, 17);
      graphics.drawString("关卡和等级。是否开始", screenWidth >>1, 42, 17);
      graphics.drawString("新的游戏？", screenWidth >>1, 62, 17);
      drawSoftKeys("是", "否");
      if (isKeyBitSet(32768))
      {
          try
          {
              RecordStore.deleteRecordStore("wudangkkkk999");
          }
          catch (RecordStoreNotFoundException exception)
          {
          }
          catch (RecordStoreException e)
          {
          }
          unlockedGroups = 0;
          levelGroup = 0;
          resetStats();
          state = 12;
          SoundManager.playEffect();
      }
      else if ((pressedKeys & 0x10000) != 0){
    	  returnToMainMenu();
      }
      break;
    // Three-part scroll sequence: cursorX is the part and cursorY the scroll position, and each
    // part waits for SoundManager.isIdle() and SceneDrawer.animate before the next; the last part
    // starts level 17 through state 2 with its own bounds.
    case 103:
     switch (cursorX)
      {
      case 0:  
           
          drawImageRegion(null, 0, 34 - cursorY, screenWidth, screenHeight, 0, 0);
          
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, 34);
          graphics.fillRect(0, 178, screenWidth, screenHeight - 144 + 34);
          if ((cursorY == 0) && (SceneDrawer.animate(graphics, false, 0))) cursorY += 1;
          if (cursorY >= ((Image) null).getHeight() - 5 - 144)
          {
            if (SoundManager.isIdle())
            {
              if (SceneDrawer.animate(graphics, true, 2))
              {
                cursorX += 1;
                SoundManager.playEffect();
              }
            }
          }
          else
          {
            if (cursorY != 0) cursorY += 1;
          }
          break;
          
      case 1:   
         
          drawImageRegion(null, 0, 34 - cursorY, screenWidth, screenHeight, 0, 0);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, 34);
          graphics.fillRect(0, 178, screenWidth, screenHeight - 144 + 34);
          // The second part scrolls cursorY back from 143 to 0 before it can end.
          if ((cursorY == 143) && (SceneDrawer.animate(graphics, false, 0))) cursorY = 142;
          
          if (cursorY == 0)
          {
            if (SoundManager.isIdle())
            {
              if (SceneDrawer.animate(graphics, true, 2))
              {
                cursorY = 0;cursorX += 1;
                SoundManager.playEffect();
              }
            }
          }
          else
          {
            if (cursorY != 143) cursorY -= 1;
          }
          break;
      
      case 2:
		  drawImageRegion(null, 0, 34 - cursorY, screenWidth, screenHeight, 0, 0);
		  graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.setColor(0);
          graphics.fillRect(0, 0, screenWidth, 34);
          graphics.fillRect(0, 178, screenWidth, screenHeight - 144 + 34);
          if ((cursorY == 0) && (SceneDrawer.animate(graphics, false, 0))) cursorY += 1;
          if (cursorY >= ((Image) null).getHeight() - 5 - 190)
          {
            if (SoundManager.isIdle())
            {
              if (SceneDrawer.animate(graphics, true, 2))
              {
                cursorY = 0;
                state = 2;
                level=17;
                bounds[0]=0;
            	bounds[1]=144;
            	bounds[2]=527;
                SoundManager.playEffect();
              }
            }
          }
          else
          {
            if (cursorY != 0) cursorY += 1;
          }
          break;
          
      }
      
      graphics.setClip(0, 0, screenWidth, screenHeight);
      SoundManager.drawTextBox(graphics, itemNames[cursorX], 20, screenHeight - 130, 

        screenWidth - 40, 120, 16777215, 1, 1);
      break;
    // Sound question: the left soft key turns sound on and starts menu music, the right one turns
    // it off; both continue to loading (state 3).
    case 216:
      fillScreen(0);
      drawText("是否开启音乐？", -1, screenHeight - lineHeight - 12, 16770143, 0);
      drawSoftKeys("是", "否");
      if ((pressedKeys & 0x8000) != 0)
      {
        state = 3;
        soundEnabled = true;
        playMusic("soundopen", true, 1);
      }
      else if ((pressedKeys & 0x10000) != 0)
      {
        state = 3;
        soundEnabled = false;
      }
      break;
    // Return-to-menu prompt from the in-game menu: the right soft key goes back to the stored
    // previousState, the left one clears it and goes to the main menu.
    case 500:
      fillScreen(0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("是否返回主菜单？", screenWidth >>1, 62, 17);
      drawSoftKeys("是", "否");
      if (isKeyBitSet(65536))
      {
        state = previousState;
        previousState = 0;
      }
      else if (isKeyBitSet(32768))
      {
        previousState = 0;
        returnToMainMenu();
      }
      break;
    // Logo setup, run once: it stores the screen size in cursorFrame and cursorSpeed, loads the
    // logo pictures and moves on to state 996 in the same frame.
    case 995: 
      fillScreen(0);
      cursorFrame = screenWidth;
      cursorSpeed = screenHeight;
      
     // A 128-pixel-wide screen gets a short sequence with two pictures besides the game logo;
     // overlayShown selects it in state 996.
     if (cursorFrame  == 128)
      {
        
        overlayShown = true;
       
        cursorFrames = new Image[6];
       
        try
        {
        	focusImage = Image.createImage("/gameLogo.png");
        	
            cursorFrames[2] = Image.createImage("/logo2.png");
                   
            cursorFrames[4] = Image.createImage("/logo4.png");
        }
        catch (Exception localException1)
        {
        }
        
      }
     
      else
      {
        try
        {
        	focusImage = Image.createImage("/gameLogo.png");
          //背景图
          backImage2 = Image.createImage("/d_bg.png");
          cursorImage = Image.createImage("/d_soundAsk.png");
          cursorFrames = new Image[6];
          for (int n = 0; n < cursorFrames.length; n++)
          {
            cursorFrames[n] = Image.createImage("/logo" + n + ".png");
          }
          logoFirst = Image.createImage("/logo51.png");
          logoSecond = Image.createImage("/logo52.png");
        }
        catch (Exception exception)
        {
          System.out.println("there is a error when init");
        }

        // Places the three logo pieces around the centre: on a 240-pixel screen charW is 70,
        // giving x 48, 120 and 190, and baseY = 160 - 80 = 80.
        int s_charW = (cursorFrame == 240 ? 70 : 53);
        buttonX[0] = (cursorFrame / 2 - (s_charW + 2));
        buttonX[1] = (cursorFrame / 2);
        buttonX[2] = (cursorFrame / 2 + s_charW);
        baseY = (cursorSpeed / 2 - 80);
      }
      state = 996;
      break;
    case 996: 
      if (overlayShown)
      {
        // Short sequence timed by focusIndex: frames 1 to 20 show the game logo on black, 21 to 40
        // and 41 to 70 two pictures on white, and after 70 the pictures are dropped and loading
        // (state 3) begins.
        focusIndex += 1;
        graphics.setClip(0, 0, cursorFrame, cursorSpeed);
        System.out.println("sound_index= " + focusIndex);
        
        if (focusIndex > 70) {
        	focusImage = null;
        	cursorFrames[4] = null;
        	cursorFrames[2] = null;
            state = 3;
            currentFrame = 0;
        }
        else if(focusIndex > 40){
          graphics.setColor(0xffffff);
      	  graphics.fillRect(0, 0, cursorFrame, cursorSpeed);
      	  graphics.drawImage(cursorFrames[4], cursorFrame / 2, cursorSpeed / 2 - 10, Graphics.HCENTER | Graphics.VCENTER);
        	
        }
        else if (focusIndex > 20)
        {
      	  	graphics.setColor(0xffffff);
      	  	graphics.fillRect(0, 0, cursorFrame, cursorSpeed);
      	  	graphics.drawImage(cursorFrames[2], cursorFrame / 2, cursorSpeed / 2 - 10, Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (focusIndex > 0)
        {
      	  graphics.setColor(0);
          graphics.fillRect(0, 0, cursorFrame, cursorSpeed);
          graphics.drawImage(this.focusImage, cursorFrame / 2, cursorSpeed / 2 -20, 

            Graphics.HCENTER | Graphics.VCENTER);
        }
        
      }
      else
      {
        graphics.setClip(0, 0, cursorFrame, cursorSpeed);
        
        // Full sequence in four phases: buttonDown shows the game logo for 20 frames, ready asks
        // about sound, dragging plays the rows of frameTable, and the last phase holds the final
        // row until music ends or time runs out.
        if (buttonDown)
        {
          
          graphics.setColor(0);
          graphics.fillRect(0, 0, cursorFrame, cursorSpeed);
          graphics.drawImage(this.focusImage, cursorFrame / 2, cursorSpeed / 2 -20, 

            Graphics.HCENTER | Graphics.VCENTER);
          if (buttonDown)
          {
            focusIndex += 1;
            if (focusIndex > 20)
            {
              buttonDown = false;
              focusIndex = 0;
            }
          }
        }
        else if (ready)
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, cursorFrame, cursorSpeed);
          graphics.drawImage(this.focusImage, cursorFrame / 2, cursorSpeed / 2 - 20, 

            Graphics.HCENTER | Graphics.VCENTER);
          focusIndex += 1;
          graphics.setColor(16711680);
          graphics.drawImage(cursorImage, 0, cursorSpeed, 

            36);
          graphics.setColor(16777215);
          // The left soft key or a touch on its area turns sound on and plays sound1 once without
          // looping; the right one turns it off. Either way active becomes true, which lets
          // hideNotify pause the game from now on.
          if ((isKeyBitSet(32768)) || (cursorVisible))
          {
            active = true;
            soundEnabled = true;
            soundPlaying = true;
            dragging = true;
            ready = false;
            focusImage = (cursorImage = null);
            
            playMusic("sound1", false, 1);
            System.out.println("播放声音");
          }
          else if ((isKeyBitSet(65536)) || (cursorBlink))
          {
            active = true;
            soundEnabled = false;
            soundPlaying = false;
            dragging = true;
            ready = false;
              
            focusImage = (cursorImage = null);
          }
        }
        else if (dragging)
        {
          // currentFrame stops at the last row of frameTable, whose pieces are in their final
          // form.
          currentFrame += 1;
          if (currentFrame >= frameTable.length - 1)
          {
            dragging = false;
            focusIndex = 0;
          }

          drawField(graphics);
        }
        else
        {
             graphics.setColor(0);
          graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
          drawField(graphics);
          focusIndex += 1;
          System.out.println("sound_index= " + focusIndex);
          // The logo ends after 70 frames at most, or after 20 once sound is off or the player is
          // no longer started: state 300 is PREFETCHED, which a non-looping player returns to when
          // it reaches its end.
          if (focusIndex > 70)
          {
            
            state = 3;
            focusImage = (cursorImage = backImage2 = null);
            cursorFrames = null;
            logoFirst = (logoSecond = null);
            currentFrame = 0;
          }
          else if ((focusIndex > 20) && ((!soundPlaying) || 
        		  (musicPlayer.getState() == 300)))
          {
           
      
            state = 3;
            focusImage = (cursorImage = backImage2 = null);
            cursorFrames = null;
            logoFirst = (logoSecond = null);
            currentFrame = 0;
          }
        }
      }
	      break;    
	    }
	    // A tap that was released before any frame saw it has now been handled once, so the held
	    // mask is cleared to stop it counting as held.
	    if (keysPending != 0) heldKeys = 0;
	    keysPending = 0;

	    graphics = null;
	  } catch (Exception ex){
	        // An exception ends the frame early, skips the key cleanup above and is only printed;
	        // the next frame starts normally.
	        ex.printStackTrace();
	       }
  }

    /**
     * showGameOver：触发游戏失败画面
     */
    public static void showGameOver() {
        // Switches to the result screen with the failure text on; leaving state 7 stops world
        // steps until the player chooses.
        frameCounter2 = -1;
        gameOver2 = true;
        state = 9;
    }

    /**
     * 绘制 HUD 背景、三条进度条与数字
     */
    private void drawHudBars() {
        graphics.drawImage(backgroundLayers[0], 0, 0, 0);
        System.out.println(74);
        // Bar widths go through a 23-step ratio: life 50 of 100 gives 50 * 23 / 100 = 11, then 11
        // * 76 / 23 = 36, plus 2 is 38 pixels; full life gives 78. The maxima in playerStats[2],
        // [4] and [8] must not be 0.
        graphics.setClip(70, 44, playerStats[1] * 23 / playerStats[2] * 76 / 23 + 2, 5);
        graphics.drawImage(backgroundLayers[1], 70, 44, 0);
        graphics.setClip(61, 52, playerStats[3] * 23 / playerStats[4] * 74 / 23, 5);
        graphics.drawImage(backgroundLayers[2], 61, 52, 0);
        graphics.setClip(72, 38, playerStats[7] * 39 / playerStats[8] * 61 / 39, 6);
        graphics.drawImage(backgroundLayers[3], 72, 38, 0);
        // The level number is drawn right-aligned at x 130 with 7-pixel digit cells.
        drawNumber(backImage, playerStats[0], 130, 22, 7, 10, 1);

        // Soft key icons are left out in the tutorial, where both menu keys are ignored.
        if (!tutorialMode) {
            drawBottomImages(buttonImages2[0], buttonImages2[3]);
        }
    }

    /**
     * 绘制地图场景
     * - camX, camY 是摄像机偏移
     */
    private void drawScene(int camX, int camY) {
        // Level 99 draws every visible cell straight into the buffer each frame and then copies
        // its top-left 240 by 320; cells are placed by screen position, so the buffer does not
        // wrap on this path, and nothing is drawn while busy is false.
        if (level == 99) {
            // ----------------------------
            // 特殊关卡（99）：逐格绘制到缓冲
            // ----------------------------
            Graphics g = bufferGraphics;
            fillScreen(0);

            int leftTile = camX / tileWidth;
            int rightTile = leftTile + screenWidth / tileWidth;
            int topTile = camY / tileHeight;
            int bottomTile = topTile + screenHeight / tileHeight;

            if (busy) {
                if (tileImages[2] != null && (level <= 8 || level == 20 || level == 21 || level == 23)) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                }

                for (int r = topTile; r <= bottomTile; r++) {
                    for (int c = leftTile; c <= rightTile; c++) {
                        int packed;
                        if ((packed = getTileIndex(c, r)) != -1) {
                            int screenX = c * tileWidth - camX;
                            int screenY = r * tileHeight - camY;
                            g.setClip(screenX, screenY, tileWidth, tileHeight);

                            byte pass = 0;
                            while (pass <= 1) {
                                int offset = 0;
                                if (pass < 1) offset = layerOffset[0];

                                byte flags;
                                // This path also skips a cell whose tile byte is -1, not only one
                                // whose flags byte is -1.
                                if (mapData[0][packed + offset + 1] != -1 && (flags = mapData[0][packed + offset]) != -1) {
                                    int cols = (pass == 1 ? tilesPerRow[0] : tilesPerRow[1]);
                                    int tileIndex;
                                    int tileY = (tileIndex = (mapData[0][packed + offset + 1] & 0xFF) + ((flags & 1) << 8)) / cols * tileHeight;
                                    int tileX = tileSrcX = (tileIndex % cols) * tileWidth;
                                    tileSrcY = tileY;

                                    if (pass > 0) {
                                        if ((flags & 192) == 0) {
                                            g.drawImage(tileImages[0], screenX - tileX, screenY - tileY, 20);
                                        } else {
                                            int flipMode = getFlipMode(flags, tileImages[0].getWidth(), tileImages[0].getHeight());
                                            g.drawRegion(tileImages[0], 0, 0, tileImages[0].getWidth(), tileImages[0].getHeight(), flipMode, screenX - tileSrcX, screenY - tileSrcY, 20);
                                        }
                                    } else {
                                        if ((flags & 192) == 0) {
                                            g.drawImage(tileImages[1], screenX - tileX, screenY - tileY, 20);
                                        } else {
                                            int flipMode = getFlipMode(flags, tileImages[1].getWidth(), tileImages[1].getHeight());
                                            g.drawRegion(tileImages[1], 0, 0, tileImages[1].getWidth(), tileImages[1].getHeight(), flipMode, screenX - tileSrcX, screenY - tileSrcY, 20);
                                        }
                                    }
                                }
                                pass++;
                            }
                        }
                    }
                }
            }

            drawImageRegion(bufferImage, 0, 0, 240, 320, 0, 0);

        } else {
            // ----------------------------
            // 普通关卡：使用预渲染缓冲（bufferGraphics）
            // ----------------------------
            fillScreen(16777215); // 白底
            Graphics g = bufferGraphics;
            // The view spans screenWidth / tileWidth + 1 columns, 16 for 240 pixels of 16-pixel
            // tiles, which fits in the buffer's 17; its 21 rows fill the 336-pixel buffer height
            // exactly.
            int currentLeftTile = camX / tileWidth;
            int currentRightTile = currentLeftTile + screenWidth / tileWidth;
            int currentTopTile = camY / tileHeight;
            int currentBottomTile = currentTopTile + screenHeight / tileHeight;

            if (firstFrame) {
                // 首帧：绘制整个可见 tile 到缓存
                firstFrame = false;
                drawTileRange(g, currentLeftTile, currentTopTile, currentRightTile, currentBottomTile);

                cachedLeft = currentLeftTile;
                cachedRight = currentRightTile;
                cachedTop = currentTopTile;
                cachedBottom = currentBottomTile;
            }

            // 横向边界变更时只绘制新增的列
            if (cachedLeft != currentLeftTile) {
                int startCol, endCol;
                // A move right draws from the old right edge + 1 to the new right edge, a move
                // left from the new left edge to the old left edge - 1: left 3 to 4 with 16
                // visible columns draws column 19 only.
                if (cachedLeft < currentLeftTile) {
                    startCol = cachedRight + 1;
                    endCol = currentRightTile;
                } else {
                    startCol = currentLeftTile;
                    endCol = cachedLeft - 1;
                }

                // Both passes run on a diagonal move; the column pass already covers the new rows,
                // so the corner cells are drawn twice.
                drawTileRange(g, startCol, currentTopTile, endCol, currentBottomTile);

                cachedLeft = currentLeftTile;
                cachedRight = currentRightTile;
            }

            // 纵向边界变更时只绘制新增的行
            if (cachedTop != currentTopTile) {
                int startRow, endRow;
                if (cachedTop < currentTopTile) {
                    startRow = cachedBottom + 1;
                    endRow = currentBottomTile;
                } else {
                    startRow = currentTopTile;
                    endRow = cachedTop - 1;
                }
                drawTileRange(g, currentLeftTile, startRow, currentRightTile, endRow);
                cachedTop = currentTopTile;
                cachedBottom = currentBottomTile;
            }

            // 把缓存中的可见区域绘制到屏幕（考虑循环缓冲偏移）
            int srcLeft = camX % bufferWidth;
            int srcTop = camY % bufferHeight;
            int srcRight = (camX + screenWidth) % bufferWidth;
            int srcBottom = (camY + screenHeight) % bufferHeight;

            // srcRight not above srcLeft means the view wraps past the buffer's right edge and is
            // copied in two pieces. With a 272-pixel buffer and camX 100, srcLeft is 100 and
            // srcRight 340 % 272 = 68, so 172 pixels come from x 100 and the last 68 from x 0,
            // drawn at x 172. Rows split the same way, giving up to four pieces.
            if (srcRight > srcLeft) {
                if (srcBottom > srcTop) {
                    drawMapRegion(srcLeft, srcTop, screenWidth, screenHeight, 0, 0);
                } else {
                    drawMapRegion(srcLeft, srcTop, screenWidth, screenHeight - srcBottom, 0, 0);
                    drawMapRegion(srcLeft, 0, screenWidth, srcBottom, 0, screenHeight - srcBottom);
                }
            } else {
                if (srcBottom > srcTop) {
                    drawMapRegion(srcLeft, srcTop, screenWidth - srcRight, screenHeight, 0, 0);
                    drawMapRegion(0, srcTop, srcRight, screenHeight, screenWidth - srcRight, 0);
                } else {
                    // 左上
                    drawMapRegion(srcLeft, srcTop, screenWidth - srcRight, screenHeight - srcBottom, 0, 0);
                    // 左下
                    drawMapRegion(srcLeft, 0, screenWidth - srcRight, srcBottom, 0, screenHeight - srcBottom);
                    // 右上
                    drawMapRegion(0, srcTop, srcRight, screenHeight - srcBottom, screenWidth - srcRight, 0);
                    // 右下
                    drawMapRegion(0, 0, srcRight, srcBottom, screenWidth - srcRight, screenHeight - srcBottom);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // 小功能：drawTileRange / drawMapRegion / getFlipMode / getTileIndex / getTileType
    // ------------------------------------------------------------------

    /**
     * 将地图缓冲图像中 (srcX, srcY) 起的区域绘制到屏幕 (destX, destY)
     */
    private static void drawMapRegion(int srcX, int srcY, int destW, int destH, int destX, int destY) {
        graphics.setClip(destX, destY, destW, destH);
        graphics.clipRect(destX, destY, destW, destH);
        // Placing the whole buffer at destX - srcX lines its point srcX up with destX, and the
        // clip keeps only destW by destH of it.
        graphics.drawImage(bufferImage, destX - srcX, destY - srcY, 20);
    }

    /**
     * drawTileRange: 将指定 tile 行列区间绘制到循环缓冲 g（含翻转图块）
     */
    private static void drawTileRange(Graphics g, int leftCol, int topRow, int rightCol, int bottomRow) {
        // Target positions wrap with the buffer, so tile row r always lands at r * tileHeight
        // modulo bufferHeight and each buffer cell is reused every time the map scrolls one buffer
        // length.
        int curY = topRow * tileHeight % bufferHeight;
        for (int row = topRow; row <= bottomRow; row++) {
            int curX = leftCol * tileWidth % bufferWidth;
            for (int col = leftCol; col <= rightCol; col++) {
                int packed = getTileIndex(col, row);
                g.setClip(curX, curY, tileWidth, tileHeight);

                if (packed != -1) {
                    // Pass 0 draws the layer at layerOffset from tileImages[1] first, then pass 1
                    // draws the layer at offset 0 from tileImages[0] over it.
                    byte pass = 0;
                    while (pass <= 1) {
                        int offset = 0;
                        if (pass < 1) {
                            offset = layerOffset[0];
                        }

                        byte flags;
                        // A cell is two bytes: the flags byte (-1 for empty, bit 0 the ninth bit
                        // of the tile number, bits 6 and 7 the mirrors) and the low eight bits.
                        // Tile 19 in an atlas 8 tiles wide sits at row 2, column 3, so with
                        // 16-pixel tiles its source is x 48, y 32.
                        if ((flags = mapData[0][packed + offset]) != -1) {
                            int cols = pass == 1 ? tilesPerRow[0] : tilesPerRow[1];
                            int tileIndex;
                            int srcY = (tileIndex = (mapData[0][packed + offset + 1] & 0xFF) + ((flags & 1) << 8)) / cols * tileHeight;
                            int srcX = tileSrcX = (tileIndex % cols) * tileWidth;
                            tileSrcY = srcY;

                            if (pass > 0) {
                                if ((flags & 192) == 0) {
                                    g.drawImage(tileImages[0], curX - srcX, curY - srcY, 20);
                                } else {
                                    // Flipped tiles draw the whole atlas transformed. getFlipMode
                                    // has already moved tileSrcX / tileSrcY to where this tile
                                    // lands in the flipped atlas.
                                    int flipMode = getFlipMode(flags, tileImages[0].getWidth(), tileImages[0].getHeight());
                                    try {
                                        g.drawRegion(tileImages[0], 0, 0, tileImages[0].getWidth(), tileImages[0].getHeight(), flipMode, curX - tileSrcX, curY - tileSrcY, 20);
                                    } catch (Exception ex) {
                                        // 忽略绘制异常
                                    }
                                }
                            } else {
                                if ((flags & 192) == 0) {
                                    g.drawImage(tileImages[1], curX - srcX, curY - srcY, 20);
                                } else {
                                    int flipMode = getFlipMode(flags, tileImages[1].getWidth(), tileImages[1].getHeight());
                                    try {
                                        g.drawRegion(tileImages[1], 0, 0, tileImages[1].getWidth(), tileImages[1].getHeight(), flipMode, curX - tileSrcX, curY - tileSrcY, 20);
                                    } catch (Exception ex) {
                                        // 忽略绘制异常
                                    }
                                }
                            }
                        }
                        pass++;
                    }
                }
                // Each step wraps at the buffer edge, keeping curX and curY inside the buffer
                // without a modulo per tile.
                curX += tileWidth;
                if (curX >= bufferWidth) {
                    curX -= bufferWidth;
                }
            }
            curY += tileHeight;
            if (curY >= bufferHeight) {
                curY -= bufferHeight;
            }
        }
    }

    /**
     * 根据 tile 标志返回 flip 常量（同时调整 tileSrcX / tileSrcY 源偏移）
     */
    private static int getFlipMode(int flags, int imgW, int imgH) {
        // tileSrcX / tileSrcY must hold the tile's unflipped source offset on entry, and they are
        // rewritten. 0x40 alone gives 2, a horizontal mirror. 0x80 alone gives 1, a vertical
        // mirror. Both give 3, a 180 degree turn.
        int flipMode = 0;
        if ((flags & 0x40) != 0) {
            if ((flags & 0x80) != 0) {
                flipMode = 3;
                // Example: a tile at x 32 in a 128-pixel-wide atlas, mirrored horizontally, sits
                // at 128 - 32 - 16 = 80 in the mirrored atlas.
                tileSrcX = imgW - tileSrcX - tileWidth;
                tileSrcY = imgH - tileSrcY - tileHeight;
            } else {
                flipMode = 2;
                tileSrcX = imgW - tileSrcX - tileWidth;
            }
        } else if ((flags & 0x80) != 0) {
            flipMode = 1;
            tileSrcY = imgH - tileSrcY - tileHeight;
        }
        return flipMode;
    }

    /**
     * getTileIndex(col,row): 返回 mapData[0] 中该格数据的起始索引，越界返回 -1
     */
    private static int getTileIndex(int col, int row) {
        if (col < 0 || col >= mapColumns[0] || row < 0 || row >= mapRows[0]) {
            return -1;
        }
        // The shift applies to the whole sum, giving 2 * (row * columns + col): cell (3, 2) in a
        // 30-column map starts at byte 126 of the first layer.
        return row * mapColumns[0] + col << 1;
    }

    /**
     * getTileType(col,row): 从原始 tile 数据解码出逻辑类型
     */
    public static byte getTileType(int col, int row) {
        // Cells left, right or below the map read as type 1, and cells above it as 3.
        if (col < 0 || col >= mapColumns[0] || row >= mapRows[0]) return 1;
        if (row < 0) return 3;

        byte tileType;
        // Bits 1 to 5 of the first layer's flags byte give 0 to 31; raw 2 reads as 1, raw 1 as 3
        // and every other value as it is, so an empty cell (-1) reads as 31.
        if ((tileType = (byte) ((mapData[0][row * mapColumns[0] + col << 1] & 0x3E) >> 1)) == 2) {
            tileType = 1;
        } else if (tileType == 1) {
            tileType = 3;
        }
        return tileType;
    }

    // ------------------------------------------------------------------
    // 文本绘制系列
    // ------------------------------------------------------------------

    /**
     * drawText：绘制文本
     * - x = -1 居中
     * - bgColor >= 0 时先设置该颜色，随后以 color 绘制
     */
    private static void drawText(String text, int x, int y, int color, int bgColor) {
        // With x -1 the text is centred: a 60-pixel string on a 240-pixel screen starts at x 90.
        // Anchor 20 is TOP | LEFT, and the clip is reset to the full screen first.
        if (x == -1) {
            x = (screenWidth - font.stringWidth(text)) / 2;
        }
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (bgColor >= 0) {
            graphics.setColor(bgColor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * drawSoftKeys：绘制左右软键提示文本
     */
    private static void drawSoftKeys(String left, String right) {
        // Both labels sit lineHeight + 8 above the bottom, the left one 3 pixels from the left
        // edge and the right one 2 pixels from the right; null skips a side.
        int fontHeight = lineHeight;
        if (left != null) {
            drawText(left, 3, screenHeight - fontHeight - 8, 16777215, 16777215);
        }
        if (right != null) {
            drawText(right, screenWidth - font.stringWidth(right) - 2, screenHeight - fontHeight - 8, 16777215, 16777215);
        }
    }

    /**
     * drawBottomImages：在屏幕底部左右两角绘制两个图标
     */
    private static void drawBottomImages(Image left, Image right) {
        // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, pinning the two images to the
        // bottom corners.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (left != null) {
            graphics.drawImage(left, 0, screenHeight, 36);
        }
        if (right != null) {
            graphics.drawImage(right, screenWidth, screenHeight, 40);
        }
    }

    // ------------------------------------------------------------------
    // 新游戏 / 重置 / 跳关 / 文本弹窗
    // ------------------------------------------------------------------

    /**
     * returnToMainMenu：进入状态 5，加载资源并按设置播放开始音效
     */
    private void returnToMainMenu() {
        // Resets the loading, tutorial and group counters and frees the level images before the
        // main menu; loadImages(2) brings back the menu pictures that resetStats and group select
        // may have dropped.
        menuIndex = 0;
        loadPhase = 0;
        releaseImages();
        levelGroup = 0;
        cursor = 0;
        gameOver2 = false;
        dialogShown = false;
        state = 5;
        loadImages(2);
        if (soundEnabled) {
            playMusic("soundopen", true, 1);
        }
    }

    /**
     * resetStats：把玩家数值恢复为初始值并重置进度
     */
    private void resetStats() {
        // Every entry of playerStats is copied from initialStats, so initialStats must be at least
        // as long.
        for (int i = 0; i < 4; i++) {
            menuFlags[i] = 0;
        }
        for (int i = 0; i < playerStats.length; i++) {
            playerStats[i] = initialStats[i];
        }
        unloadImages(2);
        menuFlags[4] = 1;
        // A tutorial start uses bounds 70 and 447, any other start 70 and 319; pageMode -1 below
        // means no page turn is pending.
        bounds[1] = 70;
        if (tutorialMode) {
            bounds[2] = 447;
        } else {
            bounds[2] = 319;
        }
        level = 0;
        loadPhase = 0;
        actionType = 0;
        bestScore = 0;
        cursorX = 0;
        cursorY = 0;
        pageMode = -1;
        SoundManager.reset();
    }

    /**
     * prepareStage：切换到状态 11 并记录所选关卡
     */
    private static void prepareStage(int stage) {
        // elapsed 0 makes state 11 clear the screen on its first frame and draw the page on the
        // next.
        elapsed = 0;
        menuCursor = (byte) (stage - 1);
        state = 11;
    }

    /**
     * drawMessageBox：绘制文本页并处理翻页逻辑（文本中使用 '^' 作为换行分隔符）
     */
    private static void drawMessageBox(String text, int color) {
        int pos = 0;
        // pageMode 1 turns to the next page. Any other value except -1 turns back. A page is 8
        // lines, so scrollLine moves by 8. Once the end of the text is showing, only turning back
        // is taken.
        if (pageMode == -1 || textEnded) {
            if (textEnded && scrollLine > 0 && pageMode == 2 && pageNumber > 0) {
                scrollLine -= 8;
                pageNumber--;
                clearScrollState();
            }
        } else {
            if (pageMode == 1) {
                if (pageNumber < pageCount - 1) {
                    pageNumber++;
                    scrollLine += 8;
                }
            } else if (pageNumber > 0) {
                pageNumber--;
                scrollLine -= 8;
            }
            clearScrollState();
        }
        // scrollLine lines are pushed above the top. With lineHeight 14 and scrollLine 8, y starts
        // at 2 - 120 = -118.
        int y = 2 - scrollLine * (lineHeight + 1);
        textEnded = false;
        // The box ends after 8 lines of lineHeight + 1, at y 122 with lineHeight 14. Each '^' ends
        // a segment, so two '^' in a row give a blank line.
        while (y < 2 + (lineHeight + 1 << 3)) {
            int hat = text.indexOf('^', pos);
            if (hat == -1) {
                hat = text.length();
            }
            String sub = text.substring(pos, hat);
            if (y >= 2) {
                // 先画阴影，再画主文字
                drawText(sub, (screenWidth - font.stringWidth(sub)) / 2 + 1, y + 1, 4473924, 0);
                drawText(sub, -1, y, color, -1);
            }
            y += lineHeight + 1;
            pos = hat + 1;
            // pos goes past the length only after the last segment, so textEnded marks that the
            // end of the text fits in the box.
            if (pos > text.length()) {
                textEnded = true;
                return;
            }
        }
    }

    /**
     * clearScrollState：不在状态 11 时清除翻页请求
     */
    private static void clearScrollState() {
        // Outside state 11 a page turn is taken once; in state 11 the request stays until a key
        // sets a new one or the screen is left.
        if (state != 11) {
            pageMode = -1;
        }
    }

    // ------------------------------------------------------------------
    // 存档 / 读档（RMS）
    // ------------------------------------------------------------------

    /**
     * 保存游戏进度到 RMS（record store）
     * 保存内容：level、playerStats、bonusConsumable
     */
    private static void saveProgress() {
        int origLevel = level;
        byte[] recordData = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            System.out.println(new StringBuffer("开始记录关卡数").append(level).toString());
            // The record is 4-byte big-endian ints: level, the 27 values of playerStats and then
            // bonusConsumable, 116 bytes in all, and loadProgress reads them back in the same
            // order.
            data.writeInt(level);
            for (int i = 0; i < playerStats.length; i++) {
                data.writeInt(playerStats[i]);
            }
            data.writeInt(bonusConsumable);
            recordData = out.toByteArray();
            out.close();
            data.close();
        } catch (Exception e) {}
        try {
            RecordStore rs;
            // Record 1 is overwritten when the store has any record, otherwise the first add
            // creates it; failures are caught and ignored.
            if ((rs = RecordStore.openRecordStore("wudangkkkk999", true)).getNumRecords() > 0) {
                rs.setRecord(1, recordData, 0, recordData.length);
            } else {
                rs.addRecord(recordData, 0, recordData.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        level = origLevel;
    }

    /**
     * 从 RMS 加载游戏进度（若存在）
     * 返回 false 表示没有记录或读取失败
     */
    private static boolean loadProgress() {
        RecordStore rs = null;
        try {
            // The store is not created here. If it does not exist, opening throws and the method
            // returns false. It is closed on every way out once opened.
            if ((rs = RecordStore.openRecordStore("wudangkkkk999", false)).getNumRecords() > 0) {
                byte[] recordData = rs.getRecord(1);
                ByteArrayInputStream in = new ByteArrayInputStream(recordData);
                DataInputStream input;
                level = (input = new DataInputStream(in)).readInt();
                for (int i = 0; i < playerStats.length; i++) {
                    playerStats[i] = input.readInt();
                }
                // Life is refilled to its maximum on load, while the second bar keeps its saved
                // value.
                playerStats[1] = playerStats[2];
                bonusConsumable = input.readInt();
                input.close();
                rs.closeRecordStore();
                return true;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception closeException) {
            }
            return false;
        }
        return false;
    }

    /**
     * drawFrame: 绘制游戏画面与 HUD，失败时显示提示，并处理确认/返回按键
     */
    private void drawFrame() {
        setClipRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        drawScene(GameData.cameraX, GameData.cameraY);
        if (!gameOver2) {
            GameData.drawObjects();
        }
        // 绘制 HUD 进度条和数字
        drawHudBars();
        // On failure the objects are drawn again and then covered by a full fill, so only the text
        // shows over the fill colour.
        if (gameOver2) {
            // 绘制失败界面
            GameData.drawObjects();
            fillScreen(9198344);
            failLines = wrapText("游戏失败!", screenWidth >> 1);
            for (int idx = 0; idx < failLines.length; idx++) {
                String text = failLines[idx];
                int baseY = (screenHeight >> 3) + idx * font.getHeight();
                int pad = 20;
                int shadow = 16711680;
                int fill = 16777215;
                int y = baseY;
                String label = text;
                int textWidth = font.stringWidth(label);
                int x = (screenWidth - textWidth) / 2;
                graphics.setFont(font);
                graphics.setColor(shadow);
                // Four copies shifted one pixel each way in red make an outline before the white
                // text on top.
                graphics.drawString(label, x + 1, y, pad);
                graphics.drawString(label, x - 1, y, pad);
                graphics.drawString(label, x, y + 1, pad);
                graphics.drawString(label, x, y - 1, pad);
                graphics.setColor(fill);
                graphics.drawString(label, x, y, pad);
            }
        }
        if (!gameOver2) {
            drawSoftKeys("确认", null);
        } else {
            drawSoftKeys("回主菜单", "重新开始");
        }
        // 按键处理
        boolean enterPressed = (pressedKeys & 65536) != 0;
        // The right soft key restarts: levels up to 20 reload from the first level of their group
        // with life and second bar refilled, higher levels go to the main menu. The left soft key
        // always goes to the main menu; doorTarget is cleared either way.
        if (enterPressed) {
            doorTarget = 0;
            if (level <= 20) {
                state = 2;
                playerStats[1] = playerStats[2];
                playerStats[3] = playerStats[4];
                // The level is rounded down to the first of its group of four. Level 7 gives
                // levelGroup 1 and level 4.
                level = (levelGroup = level / 4) << 2;
            } else {
                returnToMainMenu();
            }
            return;
        } else if (((pressedKeys & 32768) != 0 ? 1 : 0) != 0) {
            doorTarget = 0;
            returnToMainMenu();
        }
    }

    /**
     * drawStoryText: 过场画面，滚动显示文字并以波浪效果绘制过场图像；
     * 状态 13 结束后回到主菜单，否则回到状态 2
     */
    private void drawStoryText(String[] lines) {
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        fillScreen(0);

        // storyTimer first counts 60 frames while the picture slides 60 pixels left; then the
        // lines start 30 pixels above the bottom and rise by storySpeed a frame, clipped between y
        // 6 and 54 pixels above the bottom.
        if (storyPhase == 0) {
            // 文字滚动
            if (storyTimer >= 60) {
                graphics.setClip(0, 6, screenWidth, screenHeight - 60);
                graphics.setFont(font);
                for (int idx = 0; idx < lines.length; idx++) {
                    graphics.setColor(16777215);
                    int y = screenHeight - 30 - storyScroll + idx * (lineHeight + 3);
                    drawText(lines[idx], -1, y, 16777215, 0);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 30);
                storyScroll += storySpeed;
                // Scrolling ends once the distance passes (lines + 1) * lineHeight + screenHeight
                // - 160: six lines at lineHeight 14 on a 320-pixel screen give 98 + 160 = 258
                // pixels.
                if (storyScroll > (lines.length + 1) * lineHeight + screenHeight - 160) {
                    storyPhase = 1;
                }
            } else {
                storyTimer++;
            }
        } else {
            // 退出过场
            storyTimer = -2;
            if (storyTimer > 0) {
                storyTimer--;
            } else {
                storyPhase = 0;
                storyScroll = 0;
                // After the ending the game returns to the main menu; after the opening it starts
                // the level load and frees the splash picture, which loadImages(2) loads again
                // later.
                if (state == 13) {
                    state = 5;
                    returnToMainMenu();
                } else {
                    state = 2;
                    // 释放过场图像
                    buttonImages[0] = null;
                }
            }
        }

        // 确认键跳过
        if ((pressedKeys & 65536) != 0) {
            // 65536 is the right soft key, where the skip label is drawn; the exit then happens on
            // the next frame.
            storyPhase = 1;
        }
        // 按住键时加速滚动
        if ((keyBitsPrev & 2304) != 0) {
            storySpeed = 8;
        } else {
            storySpeed = 1;
        }

        // 绘制过场图像
        if (state != 13 && buttonImages[0] != null) {
            graphics.drawImage(buttonImages[0], 0 - storyTimer, 30, 20);
        }
        // 绘制逐行变形效果（波浪）
        if (buttonImages[0] != null) {
            Graphics g2 = graphics;
            Image img = buttonImages[0];
            int drawX = 0 - storyTimer;
            int wave = 140;
            animTime += 1L;
            // Twenty one-pixel rows from y 140 are redrawn with a sine-based vertical shift that
            // moves with animTime: row line shows source row 110 + line + shift, and the clamps
            // keep that between 110 and 129.
            for (int line = 0; line < 20; line++) {
                int shift = (int) (2 * (line + 20) * Math.sin((double) 2 * (20 - line) / (line + 1) + animTime) / 20);
                if (line + shift < 0) shift = -line;
                else if (line + shift >= 20) shift = 20 - line - 1;

                g2.setClip(drawX, line + wave, 360, 1);
                g2.drawImage(img, drawX, 30 - shift, 20);
            }
        }

        // Black bars 30 pixels high at the top and bottom cover anything drawn past the text area.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, 30);
        graphics.fillRect(0, screenHeight - 30, screenWidth, 30);

        if (state != 13) {
            drawSoftKeys(null, "跳过");
        } else {
            drawSoftKeys(null, "结束");
        }
    }

    /**
     * 加载 NPC / Boss 用的图片（已加载的跳过）
     */
    public static void loadNpcImages() {
        // Each picture is loaded only when null; the first failure is printed and stops the rest.
        try {
            if (bgImage2 == null) {
                bgImage2 = Image.createImage("/npc1.png");
            }
            if (bgImage == null) {
                bgImage = Image.createImage("/npc2.png");
            }
            if (logoImage == null) {
                logoImage = Image.createImage("/npc3.png");
            }
            if (bossImage == null) {
                bossImage = Image.createImage("/bos.png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * drawImageRegion: 将 img 的指定片段绘制到 (dstX, dstY)
     * srcX/srcY 表示从源图哪个位置开始复制
     */
    public static void drawImageRegion(Image img, int dstX, int dstY, int srcW, int srcH, int srcX, int srcY) {
        // 若 srcW/srcH 为 -1，表示绘制整张图
        if (srcW == -1 && srcH == -1) {
            srcW = img.getWidth();
            srcH = img.getHeight();
        }
        // 使用裁剪区域只显示所需片段
        graphics.setClip(dstX, dstY, srcW, srcH);
        // 将整张图按偏移画到 dst 上（位置调整减去 srcX/srcY）
        graphics.drawImage(img, dstX - srcX, dstY - srcY, 0);
    }

    /**
     * drawNumber: 用数字图片绘制 0~99999999 的整数（越界按 0 处理）；
     * mode 1 以 x 为右端，mode 2 以 x 为中心
     */
    public static final void drawNumber(Image image, int number, int x, int y, int width, int height, int mode) {
        if (number > 99999999 || number < 0) {
            number = 0;
        }

        int drawY = y;
        int[] numberSize = new int[8];
        // Digits go from most significant in numberSize[7] to least in [0]; 305 gives [2], [1],
        // [0] = 3, 0, 5.
        numberSize[7] = (number / 10000000) % 10;
        numberSize[6] = (number / 1000000) % 10;
        numberSize[5] = (number / 100000) % 10;
        numberSize[4] = (number / 10000) % 10;
        numberSize[3] = (number / 1000) % 10;
        numberSize[2] = (number / 100) % 10;
        numberSize[1] = (number / 10) % 10;
        numberSize[0] = number % 10;
        // 有效位数（至少 1 位）
        int i;
        // i ends as the number of digits without leading zeros, at least 1, so 0 draws one glyph.
        for (i = 8; i > 1 && numberSize[i - 1] <= 0; i--) {
        }
        if (mode == 1) {
            x -= i * width;
        } else if (mode == 2) {
            x -= (i * width) / mode;
        }
        int startX = x;
        for (int j = 0; j < i; j++) {
            graphics.setClip(x + (j * width), y, width, height);
            // The image is a strip of ten glyphs each width wide, 0 first. For 305 at x 130, width
            // 7, mode 1, x becomes 109; the '3' cell clips 109 to 115 and places the strip at 109
            // - 21 = 88, so glyph 3 lands in it. Other modes keep x as the left end.
            graphics.drawImage(image, startX + (j - numberSize[i - 1 - j]) * width, drawY, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws and advances the experience popups while rankSaved is set: each active slot rises 3
     * pixels a frame, drawn 30 pixels left of its world x relative to the camera, and is cleared
     * once it has risen more than 30, after 11 draws from 0. The flag clears on a pass where slot
     * 4 is free and no slot was drawn.
     */
    private static void updatePopups() {
        if (rankSaved) {
            int count = 0;

            if (eventTimers[3] == 1) {
                popupTick = 1;
            }

            for (int i = 0; i < 5; i++) {
                if (eventTimers[i << 2] != 0) {
                    String text = "经验：" + eventTimers[i << 2];
                    int j = eventTimers[(i << 2) + 1] - GameData.cameraX;
                    int k = eventTimers[(i << 2) + 2] - GameData.cameraY - eventTimers[(i << 2) + 3];
                    int l = popupTick % 2;
                    drawText(text, j - 30, k, 16777215, 16777215);
                    count++;
                    System.out.println("画几遍？ = " + i);
                    eventTimers[(i << 2) + 3] += 3;
                    popupTick += 2;

                    if (eventTimers[(i << 2) + 3] > 30) {
                        for (int j2 = 0; j2 < 4; j2++) {
                            eventTimers[(i << 2) + j2] = 0;
                        }
                    }
                } else if (i == 4 && count == 0) {
                    rankSaved = false;
                }
            }

        }
    }

    /**
     * Stores a popup for an experience gain and then applies the gain. The first free slot of 0 to
     * 3 is used, and slot 4 is overwritten when all four are busy. A gain at world (300, 200) is
     * stored with y 140; with the camera at (100, 0) it first shows at x 170, y 140.
     */
    public static void addExperience(int amount, int x, int y) {
        System.out.println("加经验");
        rankSaved = true;
        int a = 0;

        for (int i = 0; i < 4; i++) {
            if (eventTimers[i << 2] != 0) {
                a++;
                continue;
            }
            break;
        }

        System.out.println("a = " + a);
        eventTimers[a << 2] = amount;
        eventTimers[(a << 2) + 1] = x;
        eventTimers[(a << 2) + 2] = y - 60;
        eventTimers[(a << 2) + 3] = 0;
        // The rise starts at 1 instead of 0 when actor 0's first flag is set.
        if (GameData.actors[0].flags[0]) {
            eventTimers[(a << 2) + 3] = 1;
        }

        gainExperience(amount);

        // nameLength counts gains: on level 4 it cycles 0 to 5, and on levels 10 and 16 it returns
        // to 0 at once.
        if (level == 4) {
            if (++nameLength == 6) {
                nameLength = 0;
            }
        }

        if (level == 10) {
            if (++nameLength == 1) {
                nameLength = 0;
            }
        }

        if (level == 16)
            if (++nameLength == 1)
                nameLength = 0;
    }

    /**
     * On reaching the requirement the excess is kept, the next requirement is read from expTable
     * at the old level, the level rises, stats are recomputed plus the levelParams bonuses, life
     * and second bar are refilled, and the excess is added again, so one large gain can raise
     * several levels. From level 1 with 50 of 60, a gain of 25 gives level 2 with 15 of 132, max
     * life 138, second bar 115, attack 48 and defense 11 when the bonuses are 0.
     */
    private static void gainExperience(int amount) {
        playerStats[7] += amount;

        if (playerStats[7] >= playerStats[8]) {
            int remainder = playerStats[7] - playerStats[8];
            playerStats[7] = 0;
            playerStats[8] = expTable[playerStats[0]];
            playerStats[0]++;
            playerStats[2] = 120 + 18 * (playerStats[0] - 1) + levelParams[0];
            playerStats[4] = 100 + 15 * (playerStats[0] - 1) + levelParams[1];
            playerStats[1] = playerStats[2];
            playerStats[3] = playerStats[4];
            playerStats[5] = 30 + 16 * (playerStats[0] - 1) + playerStats[0] + levelParams[2];
            playerStats[6] = 5 + 4 * (playerStats[0] - 1) + playerStats[0] + levelParams[3];

            if (playerStats[0] % 3 == 0) {
                levelParams[4]++;
            }

            if (remainder > 0) {
                gainExperience(remainder);
            }
        }
    }

    /**
     * Does nothing when the named track is already current. Otherwise the old player is stopped
     * and /<name>.mid is opened; currentMusic is set only after start() succeeds, so a track that
     * failed to start is tried again on the next call.
     */
    private void playMusic(String musicName, boolean loop, int type) {
        if (!currentMusic.equals(musicName)) {
            stopMusic();
            loadMusic(musicName, loop, 1);

            try {
                if (musicPlayer != null) {
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                    musicPlayer.start();
                    currentMusic = musicName;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing resource leaves musicPlayer null, as stopMusic has just cleared it, and playMusic
     * checks for that; a loop count of -1 makes MMAPI repeat the track without end.
     */
    private void loadMusic(String musicName, boolean loop, int type) {
        InputStream is = null;

        try {
            is = getClass().getResourceAsStream("/" + musicName + ".mid");

            if (is != null) {
                musicPlayer = Manager.createPlayer(is, mimeTypes[type]);
                musicPlayer.realize();

                if (loop) {
                    musicPlayer.setLoopCount(-1);
                }
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops, deallocates and closes the player, then clears currentMusic so a later playMusic of
     * the same name starts again; if any step throws, musicPlayer stays set.
     */
    private static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                currentMusic = "";
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Records the mode in actionType and arranges the actors after index offset. Mode 2 puts actor
     * offset + 1 at actor 0's height, 10240 less in posX, and copies its slot into scrollY; modes
     * 0 and 1 give actors offset + 1 to offset + 6 the states 1, 3, 1, 3, 4 and 5. Other modes
     * only record the type.
     */
    public static void applyMode(int type, int offset) {
        actionType = type;

        switch (type) {
            case 2:
                GameData.actors[offset + 1].posX = GameData.actors[0].posX - 10240;
                GameData.actors[offset + 1].posY = GameData.actors[0].posY;
                scrollY = GameData.actors[offset + 1].slot;
                break;
            case 0:
            case 1:
                GameData.actors[offset + 1].setState(1, 1);
                GameData.actors[offset + 2].setState(3, 1);
                GameData.actors[offset + 3].setState(1, 1);
                GameData.actors[offset + 4].setState(3, 1);
                GameData.actors[offset + 5].setState(4, 1);
                GameData.actors[offset + 6].setState(5, 1);
                break;
        }
    }

    /**
     * Draws row currentFrame of frameTable over the centred background. Row 1, {0, -30, 1, -60,
     * -1, 0}, draws piece 0 30 pixels above its rest line, piece 1 60 above and hides piece 2, so
     * across rows the pieces drop in one after another.
     */
    private void drawField(Graphics g) {
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(backImage2, cursorFrame / 2, cursorSpeed / 2, 3);

        for (int i = 0; i < 3; i++) {
            if (frameTable[currentFrame][i << 1] != -1) {
                int actorX = buttonX[i];

                // Pictures 3 and 4 are drawn at the first and third positions whichever piece
                // column holds them.
                if (frameTable[currentFrame][i << 1] == 3) {
                    actorX = buttonX[0];
                } else if (frameTable[currentFrame][i << 1] == 4) {
                    actorX = buttonX[2];
                }

                // Values 1 and 3 draw logoFirst and logoSecond with their tops 55 pixels below
                // baseY, and 2 draws cursorFrames[5] centred 83 pixels below it.
                if (frameTable[currentFrame][i << 1] == 5) {
                    int[] offsets = {0, -1, -1};

                    if (frameTable[currentFrame][(i << 1) + 1] == animTypes[0]) {
                        g.drawImage(logoFirst, actorX + offsets[i], baseY + 55, 17);
                    } else if (frameTable[currentFrame][(i << 1) + 1] == animTypes[1]) {
                        g.drawImage(cursorFrames[frameTable[currentFrame][i << 1]], actorX, baseY + 28 + 55, 3);
                    } else if (frameTable[currentFrame][(i << 1) + 1] == animTypes[2]) {
                        g.drawImage(logoSecond, actorX + offsets[i], baseY + 55, 17);
                    }
                } else {
                    g.drawImage(cursorFrames[frameTable[currentFrame][i << 1]], actorX, frameTable[currentFrame][(i << 1) + 1] + baseY + 28 + 55, 3);
                }
            }
        }
    }

    /**
     * In-game menu over the frozen play scene: the right soft key resumes play at once. Page 1
     * shows the status values from playerStats; page 0 is the six-entry system menu, with a sound
     * switch drawn beside entry 3.
     */
    private void drawGameMenu(int type) {
        menuTop = 85;
        menuSpacing = 10;
        overlayH = 15;
        String tip;

        if (isKeyBitSet(65536)) {
            state = 7;
            heldKeys = 0;
        } else {
            drawScene(GameData.cameraX, GameData.cameraY);
            GameData.drawObjects();
            drawHudBars();
            graphics.drawImage(effectImages[0], (screenWidth >> 1) + 5, (screenHeight >> 1) + 10, 3);
            drawBottomImages(null, buttonImages2[2]);

            if (type == 1) {
                tip = "等级:" + playerStats[0];
                drawText(tip, screenWidth / 2 - (font.stringWidth("状态") << 1) + menuSpacing, menuTop, 16777215, 16777215);
                tip = "生命:" + playerStats[1] + "/" + playerStats[2];
                drawText(tip, screenWidth / 2 - (font.stringWidth("状态") << 1) + menuSpacing, menuTop + lineHeight + 2, 16777215, 16777215);
                tip = "攻击:" + playerStats[5];
                drawText(tip, screenWidth / 2 - (font.stringWidth("状态") << 1) + menuSpacing, menuTop + (lineHeight + 2 << 1), 16777215, 16777215);
                tip = "防御:" + playerStats[6];
                drawText(tip, screenWidth / 2 - (font.stringWidth("状态") << 1) + menuSpacing, menuTop + (lineHeight + 2) * 3,
                        16777215, 16777215);
                tip = "经验:" + playerStats[7] + "/" + playerStats[8];
                drawText(tip, screenWidth / 2 - (font.stringWidth("状态") << 1) + menuSpacing, menuTop + (lineHeight + 2 << 2),
                        16777215, 16777215);
            } else {
                drawBottomImages(buttonImages2[1], buttonImages2[2]);
                graphics.drawImage(effectImages[1], screenWidth >> 1, (screenHeight >> 2) + overlayH, 17);
                drawImageRegion(effectImages[3], (screenWidth >> 1) + 15, (screenHeight >> 2) + 90 + overlayH + 3, 19, 21, soundEnabled ? 0 : 21, 21);
                // effectImages[2] is a strip of six equal rows, and the clip lets only the row for
                // gameMenuIndex show. With a 180-pixel strip each row is 30 pixels, and row 2 starts
                // 60 + overlayH below a quarter of the screen height.
                graphics.setClip(0, (screenHeight >> 2) + gameMenuIndex * (effectImages[2].getHeight() / 6) + overlayH, screenWidth, effectImages[2].getHeight() / 6);
                graphics.drawImage(effectImages[2], screenWidth >> 1, (screenHeight >> 2) + overlayH, 17);

                if (gameMenuIndex == 3) {
                    drawImageRegion(effectImages[3], (screenWidth >> 1) + 15, (screenHeight >> 2) + 90 + overlayH + 3, 19, 21, soundEnabled ? 0 : 21, 0);
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);

                // On entry 3 the sideways codes 8256 and 4112 toggle sound as well, like the
                // confirm key.
                if (gameMenuIndex == 3 && (isKeyBitSet(8256) || isKeyBitSet(4112))) {
                    soundEnabled = !soundEnabled;

                    if (!soundEnabled) {
                        stopMusic();
                    } else {
                        playMusic("soundin", true, 1);
                    }
                }

                // 1028 moves up and 2304 down through entries 0 to 5 with wrap-around, and either
                // closes the save notice.
                if (isKeyBitSet(1028)) {
                    inputTimer = 0;
                    gameMenuIndex--;

                    if (gameMenuIndex < 0) {
                        gameMenuIndex = 5;
                    }
                } else if (isKeyBitSet(2304)) {
                    inputTimer = 0;
                    gameMenuIndex++;

                    if (gameMenuIndex > 5) {
                        gameMenuIndex = 0;
                    }
                }

                if (isKeyBitSet(49184)) {
                    switch (gameMenuIndex) {
                        case 0:
                            state = 7;
                            heldKeys = 0;

                            if (!soundEnabled) {
                                stopMusic();
                            } else {
                                playMusic("soundin", true, 1);
                            }
                            break;
                        case 1:
                            // Saving sets inputTimer to 30, which shows the notice below until the
                            // counter passes 60, 31 frames later.
                            saveProgress();
                            inputTimer = 30;
                            break;
                        case 2:
                            // hitCount keeps 14 so group select's back key returns here; the menu
                            // pictures are freed and the group select pictures loaded.
                            hitCount = state;
                            state = 75;
                            unloadImages(1);
                            loadImages(0);
                            break;
                        case 3:
                            soundEnabled = !soundEnabled;

                            if (!soundEnabled) {
                                stopMusic();
                            } else {
                                playMusic("soundin", true, 1);
                            }
                            break;
                        case 4:
                            // Help and the return prompt store state 14 in previousState so their
                            // back keys come back here.
                            previousState = state;
                            prepareStage(4);
                            SoundManager.setMuted(false);
                            break;
                        case 5:
                            previousState = state;
                            state = 500;
                            SoundManager.setMuted(false);
                            break;
                        case 6:
                        case 8:
                        default:
                            break;
                        case 7:
                            state = -7;
                            stopMusic();
                            dirty2 = true;
                            System.gc();
                            break;
                        case 9:
                            state = 0;
                            releaseImages();
                            SoundManager.setMuted(false);
                    }
                }

                if (inputTimer >= 30) {
                    byte left = 5;
                    byte top = 50;
                    int boxWidth = screenWidth - (left << 1);
                    int boxHeight = 30;
                    tip = "保存成功";
                    graphics.setClip(left, top, boxWidth, boxHeight);
                    graphics.setColor(0);
                    graphics.fillRect(left, top, boxWidth, boxHeight);
                    graphics.setColor(16777215);
                    graphics.drawRect(left, top, boxWidth, boxHeight);
                    graphics.setColor(16777215);
                    graphics.drawString(tip, boxWidth >> 1, top + (boxHeight - Font.getDefaultFont().getHeight()) / 2, 17);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    ++inputTimer;

                    if (inputTimer > 60) {
                        inputTimer = 0;
                    }
                }
            }
        }

    }

    /**
     * Splits text at '\n' and wherever the running glyph width reaches width; a newline is
     * appended so the last line is flushed. The line ends before the glyph that reached the width,
     * and the next line starts with it without counting its width: with 12-pixel glyphs and width
     * 120, the tenth glyph brings the sum to 120, so the first line has nine. Empty text gives one
     * empty line, and null is wrapped as "null".
     */
    private static String[] wrapText(String text, int width) {
        int lastIndex = 0;
        int lastWidth = 0;
        int tempWidth = 0;
        Vector tempStr = new Vector();
        text = String.valueOf(text) + '\n';

        for (int i = 0; i < text.length(); ++i) {
            tempWidth += font.charWidth(text.charAt(i));

            if (tempWidth >= width || text.charAt(i) == 10) {
                tempStr.addElement(new String(text.substring(lastIndex, i)));
                lastIndex = i;

                // skip the line break itself
                if (text.charAt(i) == 10) {
                    ++lastIndex;
                }

                tempWidth = 0;
            }
        }

        String[] lines = new String[tempStr.size()];

        for (int index = 0; index < tempStr.size(); ++index) {
            lines[index] = (String) tempStr.elementAt(index);
        }

        return lines;
    }

    /**
     * Tutorial form of updateGame: it loads /script.bin, the map /jiaoxue.bin and the third atlas
     * set, and puts the camera at y 160 and actor 0 at a fixed start before the opening wipe.
     * Phase 0 resets and reloads the script on each frame of the closing wipe.
     */
    private void updateTutorial() {
        frameDelay = 40L;
        busy = true;
        int index;

        if (loadPhase == 0) {
            nameLength = 0;
            rankSaved = false;

            for (index = 0; index < eventTimers.length; ++index) {
                eventTimers[index] = 0;
            }

            dialogueIndex = 0;
            gameOver2 = false;
            scrollLine = 0;
            loadScriptBytes("/script.bin");
            GameData.scriptPos = 0;
            // scriptBytes must have been filled by loadScriptBytes just above.
            GameData.load(scriptBytes, scriptBytes.length);
            GameData.setActive(false);
            GameData.setActive(false);

            if (frameCounter2 == 0) {
                firstFrame = true;
                frameCounter2 = 1;
            }

            drawTransition(screenWidth / 16, 1);
        } else {
            if (loadPhase == 1) {
                scrollX = 0;
                scrollY = 0;
                frameTimer = 0;
                firstFrame = true;
                System.out.println("加图没" + level);

                releaseImages();
                loadImages();
                loadTileHeader("/jiaoxue.bin");
                System.out.println("加载 死你 ");

                loadPhase = 2;
                return;
            }

            if (loadPhase == 2) {
                try {
                    if (tileImages[0] == null) {
                        tileImages[0] = Image.createImage("/level3_tile.png");
                    }

                    if (tileImages[1] == null) {
                        tileImages[1] = Image.createImage("/level3_0_tile.png");
                    }

                    tilesPerRow[0] = tileImages[0].getWidth() / tileWidth;
                    tilesPerRow[1] = tileImages[1].getWidth() / tileWidth;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                world.loadActors();
                GameData.reset();
                GameData.cameraX = 0;
                GameData.cameraY = 160;
                GameData.actors[0].posX = 17920;
                GameData.actors[0].posY = 114432;
                GameData.actors[0].flags[0] = false;

                loadPhase = 7;
            }

            // As in updateGame, phase 2 falls straight into phase 7, and dialogue 0 is opened
            // while the wipe opens beneath it.
            if (loadPhase == 7) {
                drawScene(GameData.cameraX, GameData.cameraY);
                GameData.drawObjects();
                drawTransition(screenWidth / 16, 2);
                showDialogue(0);
            } else if (loadPhase == 8) {
                loadPhase = 0;
                frameCounter2 = 0;

                if (soundEnabled) {
                    playMusic("soundin", true, 1);
                }

                state = 7;
                GameData.scrollCamera(-1, -1);
            } else {
                ++loadPhase;
            }
        }

    }

    /**
     * Draws the key hints of the current tutorial step: a frame from teach_k.png with a digit from
     * num_2.png inside. animFrame2 runs 0 to 9, and animFrame2 / 6 is 0 for six frames and 1 for
     * four, switching to the frame's second 36-pixel row and moving the digit down 5 pixels.
     */
    private void drawTutorial() {
        try {
            if (frontImage == null) {
                frontImage = Image.createImage("/teach_k.png");
            }

            if (numberImage == null) {
                numberImage = Image.createImage("/num_2.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (++animFrame2 > 9) {
            animFrame2 = 0;
        }

        if (cursor != 8) {
            // Steps 0 and 1 show the two walking keys side by side, digitFrames[0] and [1]; steps
            // 4 and 5 show two copies of key 2; step 8 shows nothing; every other step shows one
            // key.
            if (cursor != 4 && cursor != 5) {
                if (cursor != 0 && cursor != 1) {
                    drawImageRegion(frontImage, 100, 90, 44, 36, 0, animFrame2 / 6 * 36);
                    drawNumber(numberImage, digitFrames[cursor], 117, 92 + animFrame2 / 6 * 5, 9, 12, 0);
                } else if (cursor == 0) {
                    drawImageRegion(frontImage, 60, 90, 44, 36, 0, animFrame2 / 6 * 36);
                    drawNumber(numberImage, digitFrames[cursor], 77, 92 + animFrame2 / 6 * 5, 9, 12, 0);
                    drawImageRegion(frontImage, 110, 90, 44, 36, 0, animFrame2 / 6 * 36);
                    drawNumber(numberImage, digitFrames[cursor + 1], 127, 92 + animFrame2 / 6 * 5, 9, 12, 0);
                } else {
                    drawImageRegion(frontImage, 60, 90, 44, 36, 0, animFrame2 / 6 * 36);
                    drawNumber(numberImage, digitFrames[cursor - 1], 77, 92 + animFrame2 / 6 * 5, 9, 12, 0);
                    drawImageRegion(frontImage, 110, 90, 44, 36, 0, animFrame2 / 6 * 36);
                    drawNumber(numberImage, digitFrames[cursor], 127, 92 + animFrame2 / 6 * 5, 9, 12, 0);
                }
            } else {
                drawImageRegion(frontImage, screenWidth / 2 - frontImage.getWidth(), 90, 44, 36, 0, animFrame2 / 6 * 36);
                drawNumber(numberImage, 2, screenWidth / 2 - frontImage.getWidth() + 17, 92 + animFrame2 / 6 * 5, 9, 12, 0);
                drawImageRegion(frontImage, screenWidth / 2, 90, 44, 36, 0, animFrame2 / 6 * 36);
                drawNumber(numberImage, 2, screenWidth / 2 + 17, 92 + animFrame2 / 6 * 5, 9, 12, 0);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (lastCursor != cursor) {
            lastCursor = cursor;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Loads one group of screen pictures: 0 group select (dropping several play sheets first), 1
     * the in-game menu, 2 the main menu, 3 the ten cg pictures. Modes 0 and 2 skip pictures
     * already loaded, mode 1 always creates new ones, and an IOException stops the rest of the
     * group.
     */
    private void loadImages(int mode) {
        try {
            int index;

            switch (mode) {
                case 0:
                    GameData.clear();
                    bulletImage = null;
                    bishaImage = null;
                    arrowImage = null;
                    bgImage = null;
                    hitEffectImages[0] = null;

                    for (index = 0; index < 3; ++index) {
                        if (menuIcons[index] == null) {
                            menuIcons[index] = Image.createImage("/" + index + ".png");
                        }

                        if (characterImages[index] == null) {
                            characterImages[index] = Image.createImage("/0" + index + ".png");
                        }
                    }

                    if (hitImage == null) {
                        hitImage = Image.createImage("/xuanguan.png");
                    }

                    for (index = 0; index < 4; ++index) {
                        if (buttonImages2[index] == null) {
                            buttonImages2[index] = Image.createImage("/butt" + index + ".png");
                        }
                    }

                    if (arrowImage == null) {
                        arrowImage = Image.createImage("/arrow.png");
                    }
                    break;
                case 1:
                    effectImages[0] = Image.createImage("/UIbeijing.png");
                    effectImages[3] = Image.createImage("/inmuKey.png");
                    effectImages[1] = Image.createImage("/inmu0.png");
                    effectImages[2] = Image.createImage("/inmu1.png");
                    break;
                case 2:
                    if (buttonImages[0] == null) {
                        buttonImages[0] = Image.createImage("/splash.png");
                    }

                    if (buttonImages[1] == null) {
                        buttonImages[1] = Image.createImage("/menu.png");
                    }

                    if (arrowImage == null) {
                        arrowImage = Image.createImage("/arrow.png");
                    }

                    if (boxFrameImage == null) {
                        boxFrameImage = Image.createImage("/ui_kuang.png");
                    }
                    break;
                case 3:
                    if (debugMode && extraImages[0] == null) {
                        for (index = 0; index < 10; ++index) {
                            extraImages[index] = Image.createImage(extraPaths[index]);
                        }

                        return;
                    }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Frees the groups loadImages makes, by the same mode numbers; mode 3 also drops the
     * extraImages array itself. A collection is requested afterwards in every mode.
     */
    private void unloadImages(int mode) {
        switch (mode) {
            case 0:
                for (int index = 0; index < 3; ++index) {
                    characterImages[index] = null;
                    menuIcons[index] = null;
                }

                hitImage = null;
                arrowImage = null;
                break;
            case 1:
                effectImages[0] = null;
                effectImages[1] = null;
                effectImages[2] = null;
                effectImages[3] = null;
                break;
            case 2:
                buttonImages[0] = null;
                buttonImages[1] = null;
                arrowImage = null;
                boxFrameImage = null;
                break;
            case 3:
                for (int index = 0; index < 10; ++index) {
                    extraImages[index] = null;
                }

                extraImages = null;
        }

        System.gc();
    }

    protected final void pointerPressed(int x, int y) {
        System.out.println("x =" + x + ", y ==" + y);

        // bottom-left soft key area
        if (x > 0 && x < 68 && y > screenHeight - 30 && y < screenHeight) {
            cursorVisible = true;
            // Each soft key has two codes, one per device layout; only the code this layout maps is
            // sent, since a press of the other would replace it with nothing. Points on the
            // area's edges do not count.
            keyPressed(mapKeyCode(-6) != 0 ? -6 : -21);
            System.out.println("DO_KEY(LEFT)");
        }
        // bottom-right soft key area
        else if (x > screenWidth - 68 && x < screenWidth && y > screenHeight - 30 && y < screenHeight) {
            cursorBlink = true;
            keyPressed(mapKeyCode(-7) != 0 ? -7 : -22);
            System.out.println("DO_KEY(RIGHT)");
        } else if (x > screenWidth - 20 && y > 0 && x < screenWidth && y < 20) {
            keyPressed('0');
        }
    }

    protected final void pointerReleased(int x, int y) {

        // A release anywhere releases both codes of both soft keys; codes the current layout does
        // not map give 0 and change nothing.
        cursorBlink = false;
        cursorVisible = false;
        keyReleased(-6);
        keyReleased(-21);
        keyReleased(-7);
        keyReleased(-22);
    }

    /**
     * 加载图片
     *
     * @param path 图片路径
     * @return 加载的图片对象，失败时为 null
     */
    private static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
            // 忽略加载错误
        }
        return img;
    }
}
