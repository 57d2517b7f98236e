import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static int level = 0;
    public static boolean paused2 = false;
    public boolean started = false;
    public static boolean fullScreen = false;
    public static int screenWidth = 240;
    public static int screenHeight = 320;

    public static boolean busy;

    public static int scrollX;
    public static int scrollY;
    private static int frameCounter2;

    private static GameData world;
    private static Font font;
    private static short lineHeight;

    public static Graphics graphics;

    private static int heldKeys;
    public static int frameCounter3;
    public static int state = 995;
    public static boolean paused3;
    public static int[] mapColumns;
    public static int[] mapRows;
    private static int[] colorBuffer = new int[2];
    private static Image[] tileImages = new Image[3];
    private static Image[] buttonImages = new Image[4];
    public static int tileWidth = 16;
    public static int frameTimer = 0;
    public static boolean firstFrame = true;
    public static Image bgImage;
    public static Image bulletImage;
    public static Image bishaImage;
    public static int[] playerStats;
    private static boolean debugMode;
    private static byte musicIndex;
    private static boolean soundEnabled;
    private int loadPhase;
    private static int comboCount;
    private long frameDelay;
    private static byte[] saveBytes;
    private static boolean gameOver2;
    static Image[] hitEffectImages;
    private static Image[] buttonImages2;
    private static int previousState;
    private boolean dirty2;
    private int levelNumber;
    private static int[] levelParams;
    private static int[] eventTimers;
    private static int popupTick;
    private static boolean rankSaved;
    private static int nameLength;
    private static int[] expTable;
    public static int clickTimer;
    private static Player musicPlayer;
    private static String[] mimeTypes;
    private static String currentMusic;
    private static int actionType;
    private Image backImage2;
    private Image[] cursorFrames;
    private int cursorFrame;
    private int cursorSpeed;
    private boolean cursorVisible;
    private boolean cursorBlink;
    private int[] buttonX;
    private int[] animTypes;
    private int baseY;
    private int[][] frameTable;
    private static int currentFrame;
    private Image logoFirst;
    private Image logoSecond;
    private int menuTop;
    private int menuSpacing;
    private int overlayH;
    private int[] digitFrames;
    public static int cursor;
    public static int inputTimer;
    private int lastCursor;
    private Image frontImage;
    private Image numberImage;
    private Image[] menuIcons;
    private Image[] characterImages;
    private Image hitImage;
    private Image[] effectImages;
    private int hitCount;
    private static Image arrowImage;
    private static Image boxFrameImage;
    private Image[] extraImages;
    private String[] extraPaths;
    private int animFrame2;

    /**
     * Draws the floating experience texts. eventTimers holds five slots of four ints: amount,
     * world x, world y and how far the text has risen. A slot is live while its amount is
     * non-zero.
     */
    private static void updatePopups() {
        if (rankSaved) {
            int count = 0;

            // When slot 0 is on the first frame of a start offset by 1, popupTick restarts at 1.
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
                    // A text rises 3 pixels a frame. Starting from 0 it is drawn at rise 0, 3, ...
                    // 30, which is 11 frames, and the slot is cleared once the rise passes 30.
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
     * Queues a text in the first empty slot among slots 0 to 3. If all four are taken, slot 4 is
     * used and any text already there is overwritten. eventTimers needs at least 20 entries.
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
        // The text starts 60 units above the given y.
        eventTimers[(a << 2) + 2] = y - 60;
        eventTimers[(a << 2) + 3] = 0;
        // Starting the rise at 1 instead of 0 makes the text clear one frame sooner, drawn at 1,
        // 4, ... 28.
        if (GameData.actors[0].flags[0]) {
            eventTimers[(a << 2) + 3] = 1;
        }

        gainExperience(amount);

        if (level == 4) {
            // On level 4 the counter cycles from 0 to 5. On levels 10 and 16 a zero count stays
            // zero and a non-zero count keeps climbing.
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
     * Adds experience and raises the level each time the total reaches the threshold. playerStats
     * holds level in [0], current and maximum life in [1] and [2], a second current/maximum pair
     * in [3] and [4], attack in [5], defense in [6], experience in [7] and the amount needed in
     * [8]. Overflow is passed back in recursively, so one large gain can raise several levels.
     */
    private static void gainExperience(int amount) {
        playerStats[7] += amount;

        if (playerStats[7] >= playerStats[8]) {
            int remainder = playerStats[7] - playerStats[8];
            playerStats[7] = 0;
            // The next threshold is read using the level before it is raised, so expTable needs an
            // entry for every level that can be reached.
            playerStats[8] = expTable[playerStats[0]];
            playerStats[0]++;
            // Going from level 1 to 2 with all levelParams at 0 gives maximum life 120 + 18 = 138,
            // [4] 100 + 15 = 115, attack 30 + 16 + 2 = 48 and defense 5 + 4 + 2 = 11.
            playerStats[2] = 120 + 18 * (playerStats[0] - 1) + levelParams[0];
            playerStats[4] = 100 + 15 * (playerStats[0] - 1) + levelParams[1];
            // Both current values are refilled to their new maximums on every level gained.
            playerStats[1] = playerStats[2];
            playerStats[3] = playerStats[4];
            playerStats[5] = 30 + 16 * (playerStats[0] - 1) + playerStats[0] + levelParams[2];
            playerStats[6] = 5 + 4 * (playerStats[0] - 1) + playerStats[0] + levelParams[3];

            // levelParams[4] rises once for each level that is a multiple of 3.
            if (playerStats[0] % 3 == 0) {
                levelParams[4]++;
            }

            if (remainder > 0) {
                gainExperience(remainder);
            }
        }
    }

    /**
     * Does nothing if this name is already playing. currentMusic changes only when a player is
     * created, and stopMusic empties it, so a stopped track starts again on the next call.
     */
    private void playMusic(String musicName, boolean loop, int type) {
        if (!currentMusic.equals(musicName)) {
            stopMusic();
            // The format always comes from mimeTypes[1] here, whatever type is passed.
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

    private void loadMusic(String musicName, boolean loop, int type) {
        InputStream is = null;

        try {
            is = getClass().getResourceAsStream("/" + musicName + ".mid");

            // A missing resource leaves musicPlayer null, so nothing plays.
            if (is != null) {
                musicPlayer = Manager.createPlayer(is, mimeTypes[type]);
                musicPlayer.realize();

                if (loop) {
                    // A loop count of -1 repeats the track until it is stopped.
                    musicPlayer.setLoopCount(-1);
                }
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the player in the order stop, deallocate, close. Errors are swallowed; if one is
     * thrown, the player and name stay as they were.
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
     * Records the mode. Type 2 puts actor offset + 1 10240 lower in x than actor 0, at the same y.
     * Types 0 and 1 set the states of the next six actors. Other types change nothing else.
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

    private void drawField(Graphics g) {
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(backImage2, cursorFrame / 2, cursorSpeed / 2, 3);

        for (int i = 0; i < 3; i++) {
            // Each frame row holds three (kind, value) pairs, one per column. Kind -1 leaves the
            // column empty.
            if (frameTable[currentFrame][i << 1] != -1) {
                int actorX = buttonX[i];

                // Kinds 3 and 4 are drawn at the x of column 0 and column 2, whatever column they
                // sit in.
                if (frameTable[currentFrame][i << 1] == 3) {
                    actorX = buttonX[0];
                } else if (frameTable[currentFrame][i << 1] == 4) {
                    actorX = buttonX[2];
                }

                // For kind 5 the value picks the picture by matching animTypes; for other kinds
                // the value is a vertical offset. Kind 5 matching animTypes[1] draws
                // cursorFrames[5], so cursorFrames needs six entries.
                if (frameTable[currentFrame][i << 1] == 5) {
                    // Columns 1 and 2 shift the logos one pixel left.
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

    private void drawMainMenu(int type) {
        menuTop = 85;
        menuSpacing = 10;
        overlayH = 15;
        String tip;

        if (isKeyBitSet(65536)) {
            state = 7;
            heldKeys = 0;
        } else {
            drawScene(GameData.cameraX, GameData.cameraY);
            GameData.refresh();
            drawSceneOverlay();
            graphics.drawImage(effectImages[0], (screenWidth >> 1) + 5, (screenHeight >> 1) + 10, 3);
            drawBottomImages(null, buttonImages2[2]);

            if (type == 1) {
                tip = "等级:" + playerStats[0];
                // Labels start twice the width of that two-character text left of centre, plus
                // menuSpacing. With 12-pixel characters on a 240-wide screen that is 120 - 48 + 10
                // = 82.
                drawText(tip, screenWidth / 2 - (font.stringWidth("状态") << 1) + menuSpacing, menuTop, 16777215, 16777215);
                tip = "生命:" + playerStats[1] + "/" + playerStats[2];
                drawText(tip, screenWidth / 2 - (font.stringWidth("状态") << 1) + menuSpacing, menuTop + lineHeight + 2, 16777215, 16777215);
                tip = "攻击:" + playerStats[5];
                // Shift binds looser than addition, so this is (lineHeight + 2) * 2. Each row
                // steps down by lineHeight + 2.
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
                // levelNumber show. With a 180-pixel strip each row is 30 pixels, and row 2 starts
                // 60 + overlayH below a quarter of the screen height.
                graphics.setClip(0, (screenHeight >> 2) + levelNumber * (effectImages[2].getHeight() / 6) + overlayH, screenWidth, effectImages[2].getHeight() / 6);
                graphics.drawImage(effectImages[2], screenWidth >> 1, (screenHeight >> 2) + overlayH, 17);

                if (levelNumber == 3) {
                    // This is drawn while the row clip is still set, so this version of the sound
                    // icon shows only when row 3 is highlighted.
                    drawImageRegion(effectImages[3], (screenWidth >> 1) + 15, (screenHeight >> 2) + 90 + overlayH + 3, 19, 21, soundEnabled ? 0 : 21, 0);
                }

                // The clip must be restored here, or later menu drawing would be cut to the
                // highlighted row.
                graphics.setClip(0, 0, screenWidth, screenHeight);

                if (levelNumber == 3 && (isKeyBitSet(8256) || isKeyBitSet(4112))) {
                    soundEnabled = !soundEnabled;

                    if (!soundEnabled) {
                        stopMusic();
                    } else {
                        playMusic("soundin", true, 1);
                    }
                }

                // Menu choices wrap within 0 to 5.
                if (isKeyBitSet(1028)) {
                    inputTimer = 0;
                    levelNumber--;

                    if (levelNumber < 0) {
                        levelNumber = 5;
                    }
                } else if (isKeyBitSet(2304)) {
                    inputTimer = 0;
                    levelNumber++;

                    if (levelNumber > 5) {
                        levelNumber = 0;
                    }
                }

                if (isKeyBitSet(49184)) {
                    switch (levelNumber) {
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
                            saveProgress();
                            // The save banner stays while inputTimer counts from 30 to 60, about
                            // 31 frames. Moving the selection sets it back to 0 and hides the
                            // banner early.
                            inputTimer = 30;
                            break;
                        case 2:
                            // hitCount keeps the menu state so it can be returned to from state
                            // 75.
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
                    // On a 240-wide screen the box spans x 5 to 235 and is 230 wide.
                    int boxWidth = screenWidth - (left << 1);
                    int boxHeight = 30;
                    tip = "保存成功";
                    graphics.setClip(left, top, boxWidth, boxHeight);
                    graphics.setColor(0);
                    graphics.fillRect(left, top, boxWidth, boxHeight);
                    graphics.setColor(16777215);
                    graphics.drawRect(left, top, boxWidth, boxHeight);
                    graphics.setColor(16777215);
                    graphics.drawString(tip, boxWidth >> 1, boxHeight + Font.getDefaultFont().getHeight(), 17);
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
     * Splits text into lines no wider than width pixels, and also breaks on a newline. A newline
     * is appended so the last line is always emitted; "ab\ncd" gives "ab" and "cd".
     */
    private static String[] wrapText(String text, int width) {
        int lastIndex = 0;
        int lastWidth = 0;
        int tempWidth = 0;
        Vector tempStr = new Vector();
        text = String.valueOf(text) + '\n';

        for (int i = 0; i < text.length(); ++i) {
            tempWidth += font.charWidth(text.charAt(i));

            // The character that reaches the width starts the next line instead of ending this
            // one.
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
     * Advances loading by one step per call, with loadPhase as the step. Nothing in this method
     * moves phase 0 or phase 7 on. Phase 8 ends loading and enters state 7.
     */
    private void loadStep() {
        frameDelay = 40L;
        busy = true;
        int index;

        if (loadPhase == 0) {
            nameLength = 0;
            rankSaved = false;

            for (index = 0; index < eventTimers.length; ++index) {
                eventTimers[index] = 0;
            }

            comboCount = 0;
            gameOver2 = false;
            musicIndex = 0;
            loadScriptBytes("/script.bin");
            GameData.stage = 0;
            // saveBytes must have been filled by loadScriptBytes just above.
            GameData.load(saveBytes, saveBytes.length);
            GameData.setActive(false);
            GameData.setActive(false);

            // frameCounter2 makes firstFrame get set only once per load. Phase 8 clears it for the
            // next load.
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
                loadStageResources();
                loadTileHeader("/jiaoxue.bin");
                System.out.println("加载 死你 ");

                // Returning here gives the image release and reload a frame of their own.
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

                    // This is the number of tiles per row in each sheet; a 256-wide sheet with
                    // 16-pixel tiles gives 16. If loading throws, the old counts are kept.
                    colorBuffer[0] = tileImages[0].getWidth() / tileWidth;
                    colorBuffer[1] = tileImages[1].getWidth() / tileWidth;
                } catch (Exception e) {
                    // IF EXCEPTION OCCUR
                }

                world.loadActors();
                GameData.reset();
                GameData.cameraX = 0;
                GameData.cameraY = 160;
                GameData.actors[0].posX = 17920;
                GameData.actors[0].posY = 114432;
                GameData.actors[0].flags[0] = false;

                // The phase 7 check below runs in this same call, so the scene is first drawn on
                // this frame.
                loadPhase = 7;
            }

            if (loadPhase == 7) {
                drawScene(GameData.cameraX, GameData.cameraY);
                GameData.refresh();
                drawTransition(screenWidth / 16, 2);
                showDialogue(0);
            } else if (loadPhase == 8) {
                loadPhase = 0;
                frameCounter2 = 0;

                if (soundEnabled) {
                    playMusic("soundin", true, 1);
                }

                state = 7;
                GameData.spawnAt(-1, -1);
            } else {
                ++loadPhase;
            }
        }

    }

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

        // animFrame2 cycles from 0 to 9. Dividing by 6 gives 0 for six frames and 1 for four,
        // which picks the key image row (0 or 36) and drops the digit 5 pixels.
        if (++animFrame2 > 9) {
            animFrame2 = 0;
        }

        // Cursor 8 shows no keys. Cursors 4 and 5 show two centred keys, both marked 2. Cursors 0
        // and 1 show keys for digitFrames[0] and [1]. Any other value shows one key for
        // digitFrames[cursor].
        if (cursor != 8) {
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
     * Loads one image set per mode. Mode 1 always reloads; the other modes load only images that
     * are still null. An IOException stops the rest of that mode but keeps what was already
     * loaded.
     */
    private void loadImages(int mode) {
        try {
            int index;

            switch (mode) {
                case 0:
                    // Gameplay images are dropped before the menu set is loaded.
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
                    // The ten extra images load only in debug mode, and only when the first one is
                    // unset.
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

                // After mode 3 the array itself is null, not just its entries.
                extraImages = null;
        }

        // Every mode ends with a collection request so the dropped images can be reclaimed.
        System.gc();
    }

    protected final void pointerPressed(int x, int y) {
        System.out.println("x =" + x + ", y ==" + y);

        // bottom-left soft key area
        if (x > 0 && x < 68 && y > screenHeight - 30 && y < screenHeight) {
            cursorVisible = true;
            // Two key codes are sent per soft key so keyPressed reacts to either one. Points on
            // the area's edges do not count.
            keyPressed(-6);
            keyPressed(-21);
            System.out.println("DO_KEY(LEFT)");
        }
        // bottom-right soft key area
        else if (x > screenWidth - 68 && x < screenWidth && y > screenHeight - 30 && y < screenHeight) {
            cursorBlink = true;
            keyPressed(-7);
            keyPressed(-22);
            System.out.println("DO_KEY(RIGHT)");
        } else if (x > screenWidth - 20 && y > 0 && x < screenWidth && y < 20) {
            keyPressed('0');
        }
    }

    /**
     * Releases all four soft key codes wherever the pointer lifts, so a press that slides off its
     * area is still released.
     */
    protected final void pointerReleased(int x, int y) {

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
        // Any exception, not only IOException, gives null.
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (Exception e) {
            // 忽略加载错误
        }
        return img;
    }
}
