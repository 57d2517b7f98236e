import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {


    public static int level = 0;
    public boolean started = false;
    public static boolean fullScreen = false;
    private static int difficulty = 1;

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private static GameCanvas instance;
    public static boolean busy;
    public static int scrollX;
    public static int scrollY;

    private static int frameCount;
    private static int frameCounter2;
    private static GameData world;
    private static Font font;
    private static short lineHeight;
    public static Graphics graphics;

    private static int heldKeys;

    public static int frameCounter3;
    public static int keyBitsPrev;
    private static int keysPending;
    private static int keyLockTimer;

    public static int state = 995;

    public static boolean paused3;


    private static boolean hidden;

    private static byte[][] tileBytes = new byte[1][];
    public static int[] mapColumns;
    public static int[] mapRows;
    private static int[] layerOffset;
    private static int[] colorBuffer = new int[2];
    private static Image[] tileImages = new Image[3];

    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int frameTimer = 0;
    public static boolean firstFrame = true;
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
    public static int[] bounds;

    private static int frameCounter;
    private long frameStartTime;
    private static byte musicIndex;

    private static boolean soundEnabled;
    public static boolean dialogOpen;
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
    private static boolean gameOver2;
    static Image[] hitEffectImages;

    private static Image backImage;
    private static Image[] backgroundLayers;

    private static Image[] buttonImages2;
    public static boolean hudVisible;
    private int[] itemPositions;
    private int itemCount;
    private int debugCounter;
    private boolean dirty2;

    private static int[] eventTimers;
    private static boolean rankSaved;


    private static int nameLength;


    public static boolean cameraLocked;


    public static int clickTimer;
    public static boolean bonusMode;
    public static int cursor;
    private int lastCursor;

    private static Image arrowImage;
    private static int bonusCount;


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
        GameData.clearCache();
        System.gc();
    }

    private static void loadImages() {
        // The first image that fails to load ends this method. Images loaded before it stay set,
        // and later ones stay null.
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
            if (bonusMode && frameImage == null) {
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
                // backgroundLayers, buttonImages2 and hitEffectImages must be allocated with at
                // least 4, 4 and 3 slots before this runs.
                if (backgroundLayers[i] == null) {
                    backgroundLayers[i] = Image.createImage("/Gui_" + (i + 1) + ".png");
                }
                if (buttonImages2[i] == null) {
                    buttonImages2[i] = Image.createImage("/butt" + i + ".png");
                }
            }
            System.out.println("加图成功");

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
        }
        System.gc();
    }

    public final void show() {
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }

    public static void hide() {
        Display.getDisplay(cMIDlet.instance).setCurrent(null);
    }

    @Override
    public final void paint(Graphics graphics) {
        System.out.println(new StringBuffer().append("ssssa= ").append(debugCounter).toString());
        renderFrame(graphics);
    }


    private void drawTransition(int cols, int mode) {
        graphics.setColor(0);

        setClipRect(0, 0, screenWidth, screenHeight);

        // Mode 1 grows the squares and hands over to load phase 1. Mode 3 grows them and then
        // leaves the level. Any other mode shrinks them, and below 0 it hands over to phase 8.
        if (mode == 1) {
            msgY++;
            if (msgY > 16) {
                loadPhase = 1;
                return;
            }
        } else if (mode == 3) {
            msgY++;
            if (msgY > 16) {
                if (bonusMode) {
                    lastCursor = 0;
                    bonusMode = false;
                    // Leaving bonus mode copies playerStats[2] and [4] back into [1] and [3].
                    playerStats[1] = playerStats[2];
                    playerStats[3] = playerStats[4];
                    state = 75;
                    loadScreen(0);
                    cameraLocked = false;
                    hudVisible = false;
                    bounds[0] = 0;
                    bounds[1] = 22;
                    bounds[2] = 319;
                    for (int col = 0; col < cols; col++) {
                        for (int row = 0; row < screenHeight / 16 + 1; row++) {
                            graphics.fillRect((col << 4) + (16 - msgY) / 2, (row << 4) + (16 - msgY) / 2, msgY, msgY);
                        }
                    }
                    return;
                }


                if (paintLocked) {
                    paintLocked = false;
                    state = 75;
                    loadScreen(0);
                    hudVisible = false;
                    // bonusCount stops at 2.
                    if (bonusCount < 2) {
                        bonusCount++;
                    }
                    if (level == 12) {
                        System.out.println("通关");
                    }
                    return;
                }
                // Only the last two decimal digits of clickTimer pick the level, e.g. 1203 gives
                // level 3.
                level = clickTimer % 100;

                state = 2;

                System.out.println(111111111);
                hudVisible = false;
            }
        } else {
            msgY--;
            if (msgY < 00) {
                loadPhase = 8;
                return;
            }
        }
        // The screen is split into 16×16 cells. Each cell gets a square msgY wide, centred by (16
        // - msgY) / 2, e.g. msgY 8 draws an 8×8 square at offset 4. Rising msgY closes the screen
        // and falling msgY opens it.
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < screenHeight / 16 + 1; row++) {
                graphics.fillRect((col << 4) + (16 - msgY) / 2, (row << 4) + (16 - msgY) / 2, msgY, msgY);
            }
        }
    }


    private static void loadScriptBytes(String path) {
        try {
            DataInputStream dataInputStream;
            short length;
            // The script starts with a signed big-endian 2-byte length, so at most 32767 bytes
            // follow. The path starts with '/', so it is resolved from the resource root.
            saveBytes = new byte[length = (dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(path))).readShort()];
            System.out.println(new StringBuffer().append("len1==").append(length).toString());
            for (short i = 0; i < length; i++) {
                saveBytes[i] = dataInputStream.readByte();
            }
        } catch (Exception exception) {
        }
    }


    private void drawDialogue() {
        if (!dialogOpen) {
            return;
        }

        int offset = 0;
        if (comboCount < 69) {
            if (dialogFlags[comboCount] == 1) {
                // This lifts only the text, by (320 - 50) / 2 = 135 at 320 pixels height. The
                // frame image and portrait stay at the bottom.
                offset = -((screenHeight - 50) >> 1);
            }
        }

        Object nullObj = null;
        int portrait = 0;

        String speaker;
        switch (comboCount) {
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

        int startY = 0;
        int charCount = speaker.length(); // 取出字符总数量

        graphics.setColor(0xFFFFFF);

        if (frameImage == null) {
            frameImage = loadImage("/kuang.png");
        }

        graphics.drawImage(frameImage, screenWidth >> 1, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        int dx = 14;
        // The speaker name and the text share a baseline, e.g. with lineHeight 16 and screenHeight
        // 320 both get 5 + 258 = 263.
        int dy = ((42 - (lineHeight << 1)) >> 1) + screenHeight - 62 + offset;
        graphics.drawString(speaker, dx, dy, 0);

        // 画对白内容
        dx = 14 + (charCount * font.charWidth('哈'));
        dy = (42 - (lineHeight << 1)) >> 1;

        dy += (screenHeight - 20) - 42 + offset;
        // The text box is two lines high and as wide as 11 characters minus the speaker name, e.g.
        // 8 for a 3-character name.
        SoundManager.drawText(graphics, dialogNames[comboCount], -1, dx, dy, ((11 - charCount) * font.charWidth('哈')), (lineHeight << 1));

        // Portrait -1 draws no face. Loaded portraits are cached in the array.
        if (portrait != -1 && portraits[portrait] == null) {
            try {
                portraits[portrait] = Image.createImage("/tou" + portrait + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (portrait != -1) {
            graphics.drawImage(portraits[portrait], 0, screenHeight - frameImage.getHeight() - portraits[portrait].getHeight() + 8, 0);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        graphics.setColor(0xFFFFFF);

        // 49184 = 32768 | 16384 | 32, so the soft key, the fire bit or the '5' bit advances the
        // dialogue.
        if (isKeyBitSet(49184)) {
            if (SoundManager.isPageShown()) {
                if (!SoundManager.nextPage()) {
                    dialogOpen = false;

                    SoundManager.setTyping(false);
                    // dialogOpen is cleared first because showDialogue ignores calls while a
                    // dialogue is open. Without that, the follow-up line would never open.
                    if(SoundManager.hasFollowUp()){
                        showDialogue(++comboCount);
                    }
                }
            } else {
                SoundManager.showFullPage();
            }

        }
    }

    public static void showDialogue(int index) {
        System.out.println(new StringBuffer().append("Daloging ==").append(index).toString());
        // While a dialogue is open, further calls only print the index and change nothing.
        if (!dialogOpen) {
            comboCount = index;
            dialogOpen = true;
            SoundManager.setTyping(false);
        }
    }

    private void updateGame() {
        frameDelay = 40L;
        busy = true;

        if (loadPhase == 0) {
            // drawTransition(…, 1) raises msgY by one per frame and switches to phase 1 once it
            // passes 16. This reset and the script load therefore run once, on the frame the
            // screen is fully covered.
            if (msgY > 15) {
                nameLength = 0;
                rankSaved = false;
                for (int i = 0; i < eventTimers.length; i++) {
                    eventTimers[i] = 0;
                }
                comboCount = 0;
                gameOver2 = false;
                musicIndex = 0;
                loadScriptBytes(new StringBuffer().append("/script").append(level).append(".bin").toString());
                GameData.scriptPos = 0;
                GameData.loadScript(saveBytes, saveBytes.length);
                GameData.setRunning(false);
                // frameCounter2 makes firstFrame get set only once per load. Phase 8 clears it
                // again, and showNotify sets it to -1.
                if (frameCounter2 == 0) {
                    firstFrame = true;
                    frameCounter2 = 1;
                }
            }

            drawTransition(screenWidth / 16, 1);
            return;
        } else if (loadPhase == 1) {
            scrollX = 0;
            scrollY = 0;
            frameTimer = 0;
            firstFrame = true;


            GameData.cameraX = 0;
            GameData.cameraY = 0;

            System.out.println(new StringBuffer().append("加图没").append(level).toString());
            // Releasing first nulls the level-specific images so that loadImages reloads them for
            // the new level. hpSmallImage, ceoImage and the GUI images are kept.
            releaseImages();
            loadImages();
            // This sets tileWidth and tileHeight, which phase 2 needs to count tiles per row, so
            // it has to come before that phase.
            loadTileHeader(new StringBuffer().append("/p").append(level).append(".bin").toString());
            loadPhase = 2;
            return;
        } else if (loadPhase == 2) {
            try {
                if (tileImages[0] == null) {
                    tileImages[0] = Image.createImage(new StringBuffer().append("/level").append(itemPositions[level] + 1).append("_tile.png").toString());
                }
                if (tileImages[1] == null) {
                    tileImages[1] = Image.createImage(new StringBuffer().append("/level").append(itemPositions[level] + 1).append("_0_tile.png").toString());
                }
                // Tiles per row of each tileset, e.g. a 256-pixel-wide image with 16-pixel tiles
                // gives 16.
                colorBuffer[0] = tileImages[0].getWidth() / tileWidth;
                colorBuffer[1] = tileImages[1].getWidth() / tileWidth;
            } catch (Exception exception) {
            }
            world.resetLevel();

            GameData.initLevel();
            // Phase 2 ends with no return, so the phase 7 block below runs in the same frame.
            loadPhase = 7;
        }

        if (loadPhase == 7) {
            drawScene(GameData.cameraX, GameData.cameraY);

            GameData.update();
            drawTransition(screenWidth / 16, 2);

            if (level == 0) {
                showDialogue(15);
            } else if (level == 4) {
                showDialogue(16);
            } else if (level == 8) {
                showDialogue(17);
            }
            return;
        } else if (loadPhase == 8) {
            // Loading is done: the phase resets to 0 and control goes to state 7.
            loadPhase = 0;
            frameCounter2 = 0;
            if (soundEnabled) {
                playMusic("soundin", true, 1);
            }
            state = 7;
            return;
        }
        // Any other phase advances by one per frame.
        loadPhase++;
    }


    // Device-specific soft and direction keys first, then the number pad and letter keys
    private static int mapKeyCode(int keyCode) {

        // difficulty picks the device key layout. Each direction or fire key sets its own high bit
        // plus the matching keypad-digit bit, so one test covers both: 16416 = 16384 | 32 (the '5'
        // bit), 4112 = 4096 | 16 ('4'), 8256 = 8192 | 64 ('6'), 2304 = 2048 | 256 ('8') and 1028 =
        // 1024 | 4 ('2').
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
                // Math.abs lets a positive and a negative code map alike, so both 1 and -1 give
                // 1028.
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
        // Key codes 48 to 57 are the characters '0' to '9', 35 is '#' and 42 is '*'. The ASCII
        // letter codes 109, 116, 102, 103, 104 and 98 share the bit of the digit listed with them.
        // Anything unlisted maps to 0.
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

    public final void keyPressed(int keyCode) {
        if (keyLockTimer > 0) {
            return;
        }
        // A press replaces heldKeys rather than adding to it, so only the latest key is held.
        // Presses are dropped while keyLockTimer is above 0.
        heldKeys = mapKeyCode(keyCode);
    }


    @Override
    public final void keyReleased(int keyCode) {
        // This runs on every release, whatever the key.
        if (Actor.bonusA && Actor.bonusB) {
            cursor = 3;
            Actor.bonusA = false;
            Actor.bonusB = false;
            showDialogue(6);
        }

        int mapped = mapKeyCode(keyCode);
        // Bits seen by the previous frame are cleared from heldKeys. Anything else is added to
        // keysPending instead.
        if ((keyBitsPrev & mapped) != 0) {
            heldKeys &= ~mapped;
            return;
        }
        keysPending |= mapped;

    }

    private static boolean isKeyBitSet(int keyBit) {
        if ((frameCounter3 & keyBit) != 0) {
            return true;
        }
        return false;
    }

    @Override
    public final void keyRepeated(int keyCode) {
        if (keyLockTimer > 0) {
            return;
        }
        heldKeys = mapKeyCode(keyCode);
    }


    @Override
    protected final void hideNotify() {
        // active makes this run only once. The sound setting is saved in menuAnimating and the
        // state in menuSize before switching to 101.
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


        // Resuming only from state 7 with no dialogue open. Key state is cleared and input is
        // locked for 2 frames, so a key held across the interruption does not carry over.
        if (state == 7 && !dialogOpen) {
            frameCounter2 = -1;
            state = 9;
            int keepFrames = 2;
            keyLockTimer = keepFrames;
            keyBitsPrev = 0;
            frameCounter3 = 0;
            heldKeys = 0;
        }
    }


    private static void flushFrame() {
        ((Canvas) instance).repaint();
        ((Canvas) instance).serviceRepaints();
    }

    /**
     * This repaints twice, waiting about 600 ms after each. A negative elapsed time ends the wait
     * early. The arguments are not read.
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
        lineHeight = (short) font.getHeight();
        Thread.yield();
        // Splash sequence: frameCount 3, 1, then 2, each held for two repaints.
        loadScreen(2);
        itemCount = -8;
        frameCount = 3;
        waitFrames(1, 600);
        frameCount = 1;
        waitFrames(1, 600);
        frameCount = 2;
        waitFrames(1, 600);
        // State 0 ends the loop and destroys the MIDlet.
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
                    // This spins for up to frameDelay after the paint (40 ms once updateGame sets
                    // it). Nothing waits while hidden, and nothing paints while paused3 is set.
                    do {
                        Thread.yield();
                    } while ((elapsed = System.currentTimeMillis() - frameStartTime) < frameDelay && elapsed > 0L);
                }
            }
        }
        cMIDlet.instance.destroyApp(true);
    }

    public static int readUShort(InputStream inputStream) {
        try {
            // Big-endian: bytes 0x01 then 0x2C give 300.
            return (inputStream.read() & 0xff) << 8 | inputStream.read() & 0xff;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    static int readByteValue(InputStream inputStream) {
        try {
            return inputStream.read();
        } catch (Exception exception) {
            // -1 is also what read returns at end of stream.
            return -1;
        }
    }

    public static int readIntoBuffer(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            for (int index = 0; index < length; index++) {
                buffer[offset + index] = (byte) stream.read();
            }
            return length;
        } catch (Exception exception) {
            // Returns length whenever no exception is thrown.
            return -1;
        }
    }

    /**
     * Big-endian unsigned read from signed bytes, e.g. 0x01, 0xF4: 256 + (-12) + 256 = 500.
     */
    static final int readUShortAt(byte[] bytes, int offset) {
        int result;
        if ((result = bytes[offset++]) < 0) {
            result += 256;
        }
        int shifted;
        result = (shifted = result << 8) + bytes[offset];
        if (bytes[offset] < 0) {
            result += 256;
        }
        return result;
    }

    private int loadTileHeader(String path) {
        int p = 0;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            tileBytes = new byte[1][];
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
                // Each map cell takes 2 bytes per layer, and there are two layers. For 20 columns
                // × 15 rows, tileCount is 600 and the buffer is 1200 bytes, with layerOffset 600
                // marking where the second layer starts.
                int bufferLen = (tileCount = mapRows[0] * mapColumns[0] << 1) << 1;
                layerOffset[0] = tileCount;
                tileBytes[0] = new byte[bufferLen];
                // The 8 is the four header shorts read above.
                p = 8 + readIntoBuffer(resourceAsStream, tileBytes[0], 0, bufferLen);
            }
            resourceAsStream.close();
            return p;
        } catch (Exception exception) {
            return -1;
        }
    }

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
                    byte tmp = 0;
                    // This per-frame byte is read only to advance the stream.
                    tmp = (byte) readByteValue(inputStream);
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
                    // size counts the bytes after itself: 1 for the count byte, 2 per frame and 1
                    // for the flag. The rest are 2-byte parameters, e.g. size 10 with 2 frames
                    // gives (9 - 4 - 1) / 2 = 2. actionParams keeps 4 slots per action.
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
            // Returns the bytes consumed, or 0 if anything throws.
            return 0;
        }
    }

    private static void fillScreen(int color) {
        // The clip is reset to the whole screen first, so the fill covers it all.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static final void setClipRect(int offsetX, int offsetY, int width, int height) {
        graphics.setClip(0, 0, width, height);
    }

}
