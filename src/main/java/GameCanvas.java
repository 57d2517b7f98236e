import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * A single canvas that keeps nearly all game state in static fields, so that state is shared by
 * every instance and outlives any one of them. The static block below sets the starting tables
 * when the class loads.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int level = 0;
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
    private static int difficulty = 1;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * Static like the rest of the state, so every instance and every static method sees the same
     * reference.
     */
    private static GameCanvas instance;
    public static boolean busy;
    public static int scrollX;
    public static int scrollY;
    private static int frameCount;
    private static int frameCounter2;
    /**
     * One shared generator, created at class load, for all randomness in the game.
     */
    public static Random random = new Random();
    private static GameData world;
    private static Font font;
    private static short lineHeight;
    public static Graphics graphics;
    private static Graphics bufferGraphics;
    private static int heldKeys;
    public static int frameCounter3;
    public static int keyBitsPrev;
    private static int keysPending;
    private static int keyLockTimer;
    public static int state = 995;
    public static boolean paused3;
    private static boolean frameSkip;
    /**
     * One outer slot whose inner array stays null until a map is assigned, so reading mapData[0]
     * before that gives null.
     */
    private static byte[][] mapData = new byte[1][];
    public static int[] mapColumns;
    public static int[] mapRows;
    private static int[] layerOffset;
    private static int[] colorBuffer = new int[2];
    private static Image[] tileImages = new Image[3];
    private static Image bannerImage;
    private static Image[] buttonImages = new Image[4];
    private static int bufferWidth;
    private static int bufferHeight;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    private int cachedLeft;
    private int cachedRight;
    private int cachedTop;
    private int cachedBottom;
    public static int frameTimer = 0;
    public static boolean firstFrame = true;
    private static byte pageMode;
    public static Image hpSmallImage;
    public static Image bgImage2;
    public static Image bgImage;
    public static Image logoImage;
    public static Image bossImage;
    public static Image enemyImage;
    public static Image ceoImage;
    public static Image bulletImage;
    public static Image bishaImage;
    public static Image drugImage;
    public static int[] playerStats;
    private static int[] initialStats;
    public static int maxLevel;
    public static int[] bounds;
    private static boolean debugMode;
    private static boolean exitRequested;
    private static String currentText;
    private static int frameCounter;
    private long frameStartTime;
    private static int loadStep;
    private static byte musicIndex;
    private static boolean invincible;
    private static boolean soundEnabled;
    private static byte menuCursor;
    public static boolean dialogOpen;
    private static boolean dialogShown;
    private static Image frameImage;
    private int loadPhase;
    private int msgY;
    public static boolean paintLocked;
    private static int comboCount;
    private String[] dialogNames;
    private int[] dialogFlags;
    private Image[] portraits;
    private int menuSize;
    private boolean active;
    private boolean menuAnimating;
    private int frameTicks;
    private long frameDelay;
    private static byte[] saveBytes;
    private static int[] menuFlags;
    private static boolean gameOver2;
    static Image[] hitEffectImages;
    private static Image backImage;
    private static Image[] backgroundLayers;
    private static Image[] buttonImages2;
    public static boolean hudVisible;
    private static int bossHp;
    private static int bossMaxHp;
    private int[] itemPositions;
    private int itemCount;
    private int[] enemyX;
    private int[] enemyY;
    private int debugCounter;
    private static int previousState;
    private static int pageNumber;
    private static int pageCount;
    private boolean dirty2;
    private static Image backgroundImage;
    private static int canvasWidth;
    private static int canvasHeight;
    private String[] helpLines;
    private String[] soundNames;
    private String[] helpItems;
    private int lives;
    private int bombs;
    private int cursorOffset;
    private int experience;
    private int levelNumber;
    private long animTime;
    public static int bestScore;
    private static int[] levelParams;
    private static boolean skipRender;
    private static int rankCount;
    private static int[] eventTimers;
    private static int popupTick;
    private static boolean rankSaved;
    private static int nameLength;
    private static int[] expTable;
    public static int musicVolume;
    public static int soundVolume;
    public static boolean cameraLocked;
    public static int clickTimer;
    private static Player musicPlayer;
    private static String[] mimeTypes;
    private static String currentMusic;
    private int cursorX;
    private int cursorY;
    private String[] itemNames;
    private static int actionType;
    private boolean soundPlaying;
    private boolean dragging;
    private boolean buttonDown;
    private boolean ready;
    private int focusIndex;
    private Image focusImage;
    private Image cursorImage;
    private Image backImage2;
    private Image[] cursorFrames;
    private int cursorFrame;
    private int cursorSpeed;
    private boolean cursorVisible;
    private boolean cursorBlink;
    private int[] buttonX;
    private int[] attackOffsets;
    private int[] animTypes;
    private int baseY;
    private static int mapMax;
    private int[][] frameTable;
    private static int currentFrame;
    private Image logoFirst;
    private Image logoSecond;
    private boolean overlayShown;
    private int cursorSide;
    private int menuTop;
    private int menuSpacing;
    private int overlayH;
    public static boolean needsRepaint;
    private int[] digitFrames;
    public static int cursor;
    public static int inputTimer;
    private int lastCursor;
    private Image panelImage;
    private Image arrowImage;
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

    static {
        byte[] levelSteps = {1, 4, 6, 8, 10};
        // 27 values read as three records of nine: index 0 starts the first, 9 the second and 18
        // the third. maxLevel and bounds are also sized 3.
        playerStats = new int[]{1, 100, 100, 100, 100, 30, 16, 0, 60, 1, 500, 500, 80, 80, 25, 7, 0, 60, 1, 500, 500, 60, 60, 30, 8, 0, 60};
        // Same layout as playerStats, three records of nine ints; only the first record differs,
        // at index 1 (50 instead of 100) and index 3 (80 instead of 100). Keep both arrays the
        // same length when editing either.
        initialStats = new int[]{1, 50, 100, 80, 100, 30, 16, 0, 60, 1, 500, 500, 80, 80, 25, 7, 0, 60, 1, 500, 500, 60, 60, 30, 8, 0, 60};
        maxLevel = 3;
        bounds = new int[3];
        // The declaration above has no initializer, so this is false until this block runs and
        // true from then on.
        debugMode = true;
        exitRequested = false;
        (new String[1])[0] = "明熙：蛮…牛…你竟然敢^…竟敢不来！！看我不^抽死你！^";
        currentText = "";
        int[][] menuLayouts = {{39, 1, 2, 3, 4, 5, 39, 36}, {39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36},
                {3, 19, 21, 35, 36}, {39, 1, 2, 3, 4, 5, 35, 36}, {39, 26, 28, 27}, {39, 32, 34, 33}, {39, 29, 31, 30}};
        soundEnabled = true;
        dialogOpen = false;
        byte[][] frameGroups = {{15, 16}, {6, 7, 9, 11, 12}};
        // An empty array rather than null, so reading its length works before any save data
        // exists.
        saveBytes = new byte[0];
        // Five flags; only the last one starts set.
        menuFlags = new int[]{0, 0, 0, 0, 1};
        int[] stageNumbers = {1, 2, 3, 4, 5};
        int[] bonusSteps = {1, 10, 15, 20, 25, 30, 35, 40, 50, 50};
        String[] systemMenuItems = {"返回游戏", "返回主菜单", "游戏声音", "游戏帮助", "退出游戏"};
        hitEffectImages = new Image[3];
        backgroundLayers = new Image[4];
        buttonImages2 = new Image[4];
        pageCount = 2;
        // Copied once at class load, after the declared defaults of 240 and 320 are set, so later
        // changes to screenWidth or screenHeight do not reach these two fields.
        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
        bestScore = 0;
        int[][] nextFrames = {
                {2, 2, 2, 2, 2, 2, 2, 2, 2, 43, 2, 2, 83, 63, 2, 2, 2, 43, 3, 2, 13, 83, 2, 2, 2, 3, 43, 0, 83, 13, 2, 2, 2, 2, 70, 91, 10, 2, 2, 2, 2, 73, 33, 20, 53, 23, 2, 2, 2, 33, 73, 2, 23, 53, 2, 2, 2, 33, 2, 2, 2, 53, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
                {2, 2, 2, 2, 2, 2, 2, 2, 2, 40, 2, 2, 80, 60, 2, 2, 2, 40, 0, 2, 10, 80, 2, 2, 2, 2, 40, 0, 80, 10, 2, 2, 2, 2, 30, 90, 10, 2, 2, 2, 2, 70, 30, 20, 50, 20, 2, 2, 2, 30, 70, 2, 20, 50, 2, 2, 2, 30, 2, 2, 2, 50, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
                {2, 2, 2, 2, 2, 2, 2, 2, 2, 43, 2, 2, 73, 63, 2, 2, 2, 43, 3, 2, 13, 63, 2, 2, 2, 3, 43, 0, 63, 13, 2, 2, 2, 2, 80, 91, 10, 2, 2, 2, 2, 83, 53, 20, 33, 23, 2, 2, 2, 53, 83, 2, 23, 33, 2, 2, 2, 53, 2, 2, 2, 30, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}};
        // Fixed at 22 entries; any index into it must stay between 0 and 21.
        levelParams = new int[22];
        skipRender = true;
        // Fixed at 20 entries, all starting at 0.
        eventTimers = new int[20];
        // Experience needed for each level
        expTable = new int[]{0, 132, 440, 830, 1530, 2450, 3570, 5680, 7350, 9250, 11900, 14900, 17500, 20400, 23450,
                26750, 33700, 38600, 43780, 50300, 58350, 64640, 72500, 80750, 89430, 101300, 112350, 122500, 133070,
                144100, 162000, 174100, 186650, 204900, 220320, 236250, 256600, 275730, 295500, 315900, 339120, 365310,
                392370, 418000, 446700, 483570, 534060, 581202, 648000, 714450, 810000};
        // Indices 0 to 2 are the standard MMAPI content types for a tone sequence, MIDI and WAV;
        // any index read from this table must stay below 3.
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
}
