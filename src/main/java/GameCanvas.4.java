import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布：负责地图图块绘制、HUD 数字与进度条、文本绘制、
 * 过场效果、NPC 图片加载以及游戏进度（存档）读写。
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ---------------------------
    // 全局/状态相关字段
    // ---------------------------
    public static int level = 0;              // 当前关卡
    private static int menuOption = 0;        // 关卡组索引（关卡 / 4）
    public boolean started = false;
    public static boolean fullScreen = false;
    public static int screenWidth = 240;      // 屏幕宽度
    public static int screenHeight = 320;     // 屏幕高度
    public static boolean busy;               // 为 true 时才绘制关卡 99 的地图图块
    public static int scrollX;
    public static int scrollY;
    private static int frameCounter2;
    public static Random random = new Random(); // 随机数生成器
    private static Font font;                 // 全局字体
    private static short lineHeight;          // 行高（像素）
    public static Graphics graphics;          // 屏幕绘制用 Graphics
    private static Graphics bufferGraphics;   // 地图缓冲图像的 Graphics
    public static int frameCounter3;          // 按键位掩码（确认/返回判定）
    public static int keyBitsPrev;            // 按键位掩码（过场加速判定）
    public static int state = 995;            // 主状态机

    // ---------------------------
    // 地图相关
    // ---------------------------
    private static byte[][] mapData = new byte[1][]; // 地图原始数据（只用下标 0）
    public static int[] mapColumns;                  // 地图列数
    public static int[] mapRows;                     // 地图行数
    private static int[] layerOffset;                // 第一图层数据在 mapData 中的偏移
    private static int[] colorBuffer = new int[2];   // 图块图集每行的图块数（0 对应 tileImages[0]，1 对应 tileImages[1]）
    private static Image[] tileImages = new Image[3];// 图块图集
    private static Image bannerImage;                // 地图缓冲图像
    private static Image[] buttonImages = new Image[4]; // 图像数组（[0] 为过场图像）
    private static int bufferWidth;                  // 缓冲像素宽度
    private static int bufferHeight;                 // 缓冲像素高度
    public static int tileWidth = 16;                // 瓦片宽
    public static int tileHeight = 16;               // 瓦片高
    private int cachedLeft;                          // 上一帧绘制边界（left tile col）
    private int cachedRight;                         // 上一帧绘制边界（right）
    private int cachedTop;                           // 上一帧绘制边界（top）
    private int cachedBottom;                        // 上一帧绘制边界（bottom）
    public static boolean firstFrame = true;         // 为 true 时整体重绘缓冲

    // ---------------------------
    // 消息/分页相关字段
    // ---------------------------
    private static byte pageMode;                    // 翻页请求（-1 表示无）
    public static Image bgImage2;                    // npc1.png
    public static Image bgImage;                     // npc2.png
    public static Image logoImage;                   // npc3.png
    public static Image bossImage;                   // bos.png
    public static int[] playerStats;                 // 玩家数值
    private static int[] defaultStats;               // 玩家初始数值（用于 resetStats）
    public static int[] bounds;
    private static byte musicIndex;                  // 文本滚动的行偏移
    private static boolean invincible;               // 文本是否已显示到末尾
    private static boolean soundEnabled;             // 声音是否开启
    private static byte menuCursor;                  // 所选关卡（prepareStage 设置）
    private static boolean dialogShown;
    private int loadPhase;
    private static int[] menuFlags;
    private static boolean gameOver2;                // 游戏失败标志
    private static Image backImage;                  // 数字图像
    private static Image[] backgroundLayers;         // HUD 背景与进度条图像
    private static Image[] buttonImages2;            // 底部按钮图像
    private static int bossHp;                       // 当前图块在图集中的源 X
    private static int bossMaxHp;                    // 当前图块在图集中的源 Y
    private int debugCounter;
    private static int pageNumber;                   // 当前文本页号
    private static int pageCount;                    // 文本总页数
    private boolean dirty2;
    private String[] helpItems;                      // 失败提示的文本行
    private int lives;                               // 过场计时/图像横向偏移
    private int bombs;                               // 过场文字滚动距离
    private int cursorOffset;                        // 过场阶段（0 滚动，1 结束）
    private int experience;                          // 过场滚动速度
    private long animTime;                           // 波浪效果时间累计
    public static int bestScore;
    public static int clickTimer;
    private int cursorX;
    private int cursorY;
    private static int actionType;
    public static boolean bonusMode;
    public static int cursor;
    private static int bonusConsumable;              // 随存档保存的数值

    /**
     * showGameOver：触发游戏失败画面
     */
    public static void showGameOver() {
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
        // Each bar is current over max, in 23 steps, scaled to its pixel width. For 50 of 100:
        // 50*23/100 = 11, then 11*76/23 = 36, plus 2 gives 38 px. playerStats[2], [4] and [8] must
        // be non-zero, or the division throws.
        graphics.setClip(70, 44, playerStats[1] * 23 / playerStats[2] * 76 / 23 + 2, 5);
        graphics.drawImage(backgroundLayers[1], 70, 44, 0);
        graphics.setClip(61, 52, playerStats[3] * 23 / playerStats[4] * 74 / 23, 5);
        graphics.drawImage(backgroundLayers[2], 61, 52, 0);
        graphics.setClip(72, 38, playerStats[7] * 39 / playerStats[8] * 61 / 39, 6);
        graphics.drawImage(backgroundLayers[3], 72, 38, 0);
        // The number is right-aligned so that its last 7x10 glyph ends at x = 130.
        drawNumber(backImage, playerStats[0], 130, 22, 7, 10, 1);

        if (!bonusMode) {
            drawBottomImages(buttonImages2[0], buttonImages2[3]);
        }
    }

    /**
     * 绘制地图场景
     * - camX, camY 是摄像机偏移
     */
    private void drawScene(int camX, int camY) {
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

                // Both bounds are inclusive, so one extra row and column are drawn to cover a
                // partly visible tile.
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
                                if (mapData[0][packed + offset + 1] != -1 && (flags = mapData[0][packed + offset]) != -1) {
                                    int cols = (pass == 1 ? colorBuffer[0] : colorBuffer[1]);
                                    int tileIndex;
                                    // The tile index has 9 bits: the second byte, unsigned, plus
                                    // bit 0 of the flags as bit 8. With 8 tiles per atlas row,
                                    // byte 10 with the flag bit set gives 266, which is atlas row
                                    // 33 and column 2, so the source is x 32, y 528.
                                    int tileY = (tileIndex = (mapData[0][packed + offset + 1] & 0xFF) + ((flags & 1) << 8)) / cols * tileHeight;
                                    int tileX = bossHp = (tileIndex % cols) * tileWidth;
                                    bossMaxHp = tileY;

                                    if (pass > 0) {
                                        if ((flags & 192) == 0) {
                                            g.drawImage(tileImages[0], screenX - tileX, screenY - tileY, 20);
                                        } else {
                                            // 翻转图块：只计算翻转参数
                                            getFlipMode(flags, tileImages[0].getWidth(), tileImages[0].getHeight());
                                        }
                                    } else {
                                        if ((flags & 192) == 0) {
                                            g.drawImage(tileImages[1], screenX - tileX, screenY - tileY, 20);
                                        } else {
                                            getFlipMode(flags, tileImages[1].getWidth(), tileImages[1].getHeight());
                                        }
                                    }
                                }
                                pass++;
                            }
                        }
                    }
                }
            }

            drawImageRegion(bannerImage, 0, 0, 240, 320, 0, 0);

        } else {
            // ----------------------------
            // 普通关卡：使用预渲染缓冲（bufferGraphics）
            // ----------------------------
            fillScreen(16777215); // 白底
            Graphics g = bufferGraphics;
            int currentLeftTile = camX / tileWidth;
            int currentRightTile = currentLeftTile + screenWidth / tileWidth;
            int currentTopTile = camY / tileHeight;
            int currentBottomTile = currentTopTile + screenHeight / tileHeight;

            // The cached bounds must match what the ring buffer holds. Later frames draw only the
            // tiles that newly come into view.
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
                // When scrolling right, the new columns are those past the old right edge. When
                // scrolling left, they are those before the old left edge.
                if (cachedLeft < currentLeftTile) {
                    startCol = cachedRight + 1;
                    endCol = currentRightTile;
                } else {
                    startCol = currentLeftTile;
                    endCol = cachedLeft - 1;
                }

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
                // The row strip uses the already updated column range, so corner tiles are covered
                // when the view moves diagonally.
                drawTileRange(g, currentLeftTile, startRow, currentRightTile, endRow);
                cachedTop = currentTopTile;
                cachedBottom = currentBottomTile;
            }

            // 把缓存中的可见区域绘制到屏幕（考虑循环缓冲偏移）
            int srcLeft = camX % bufferWidth;
            int srcTop = camY % bufferHeight;
            int srcRight = (camX + screenWidth) % bufferWidth;
            int srcBottom = (camY + screenHeight) % bufferHeight;

            // If srcRight <= srcLeft, the view wraps past the buffer's right edge. With
            // bufferWidth 256 and camX 100, srcLeft is 100 and srcRight is 84. A 156 px piece is
            // taken from x 100 and an 84 px piece from x 0, drawn at 156.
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
        graphics.drawImage(bannerImage, destX - srcX, destY - srcY, 20);
    }

    /**
     * drawTileRange: 将指定 tile 行列区间绘制到循环缓冲 g（含翻转图块）
     */
    private static void drawTileRange(Graphics g, int leftCol, int topRow, int rightCol, int bottomRow) {
        // Start positions are wrapped into the ring buffer. They advance one tile per step and
        // wrap again at the buffer edge.
        int curY = topRow * tileHeight % bufferHeight;
        for (int row = topRow; row <= bottomRow; row++) {
            int curX = leftCol * tileWidth % bufferWidth;
            for (int col = leftCol; col <= rightCol; col++) {
                int packed = getTileIndex(col, row);
                // The clip limits the full-atlas draw below to this one cell.
                g.setClip(curX, curY, tileWidth, tileHeight);

                if (packed != -1) {
                    byte pass = 0;
                    // Pass 0 draws the layer at layerOffset[0] from tileImages[1] first. Pass 1
                    // then draws layer 0 from tileImages[0] over it.
                    while (pass <= 1) {
                        int offset = 0;
                        if (pass < 1) {
                            offset = layerOffset[0];
                        }

                        byte flags;
                        // A flags byte of -1 (0xFF) marks an empty cell in this layer.
                        if ((flags = mapData[0][packed + offset]) != -1) {
                            int cols = pass == 1 ? colorBuffer[0] : colorBuffer[1];
                            int tileIndex;
                            int srcY = (tileIndex = (mapData[0][packed + offset + 1] & 0xFF) + ((flags & 1) << 8)) / cols * tileHeight;
                            int srcX = bossHp = (tileIndex % cols) * tileWidth;
                            bossMaxHp = srcY;

                            if (pass > 0) {
                                if ((flags & 192) == 0) {
                                    g.drawImage(tileImages[0], curX - srcX, curY - srcY, 20);
                                } else {
                                    // Flipped tiles draw the whole atlas transformed. getFlipMode
                                    // has already moved bossHp / bossMaxHp to where this tile
                                    // lands in the flipped atlas.
                                    int flipMode = getFlipMode(flags, tileImages[0].getWidth(), tileImages[0].getHeight());
                                    try {
                                        g.drawRegion(tileImages[0], 0, 0, tileImages[0].getWidth(), tileImages[0].getHeight(), flipMode, curX - bossHp, curY - bossMaxHp, 20);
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
                                        g.drawRegion(tileImages[1], 0, 0, tileImages[1].getWidth(), tileImages[1].getHeight(), flipMode, curX - bossHp, curY - bossMaxHp, 20);
                                    } catch (Exception ex) {
                                        // 忽略绘制异常
                                    }
                                }
                            }
                        }
                        pass++;
                    }
                }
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
     * 根据 tile 标志返回 flip 常量（同时调整 bossHp / bossMaxHp 源偏移）
     */
    private static int getFlipMode(int flags, int imgW, int imgH) {
        // bossHp / bossMaxHp must hold the tile's unflipped source offset on entry, and they are
        // rewritten. 0x40 alone gives 2, a horizontal mirror. 0x80 alone gives 1, a vertical
        // mirror. Both give 3, a 180 degree turn.
        int flipMode = 0;
        if ((flags & 0x40) != 0) {
            if ((flags & 0x80) != 0) {
                flipMode = 3;
                // In a 128 px wide atlas, a 16 px tile at x 32 lands at 128 - 32 - 16 = 80 once
                // mirrored.
                bossHp = imgW - bossHp - tileWidth;
                bossMaxHp = imgH - bossMaxHp - tileHeight;
            } else {
                flipMode = 2;
                bossHp = imgW - bossHp - tileWidth;
            }
        } else if ((flags & 0x80) != 0) {
            flipMode = 1;
            bossMaxHp = imgH - bossMaxHp - tileHeight;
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
        // + binds tighter than <<, so this is (row * columns + col) * 2: two bytes per cell. With
        // 20 columns, col 3 and row 2 give 86.
        return row * mapColumns[0] + col << 1;
    }

    /**
     * getTileType(col,row): 从原始 tile 数据解码出逻辑类型
     */
    public static byte getTileType(int col, int row) {
        // Cells outside the columns or below the map count as type 1. Cells above the top count as
        // type 3.
        if (col < 0 || col >= mapColumns[0] || row >= mapRows[0]) return 1;
        if (row < 0) return 3;

        byte tileType;
        // The type is bits 1 to 5 of the cell's first byte. Raw 2 becomes 1, and raw 1 becomes 3.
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
        // An x of -1 centres the text on the screen width.
        if (x == -1) {
            x = (screenWidth - font.stringWidth(text)) / 2;
        }
        graphics.setFont(font);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (bgColor >= 0) {
            graphics.setColor(bgColor);
        }
        graphics.setColor(color);
        // Anchor 20 is TOP | LEFT.
        graphics.drawString(text, x, y, 20);
    }

    /**
     * drawSoftKeys：绘制左右软键提示文本
     */
    private static void drawSoftKeys(String left, String right) {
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
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (left != null) {
            // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so the icons sit in the bottom
            // corners.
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
     * startNewGame：进入状态 5，加载资源并按设置播放开始音效
     */
    private void startNewGame() {
        debugCounter = 0;
        loadPhase = 0;
        // Images are released before image set 2 is loaded, so the old set and the new one are
        // never held at the same time.
        releaseImages();
        menuOption = 0;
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
        // Every entry of playerStats is copied from defaultStats, so defaultStats must be at least
        // as long.
        for (int i = 0; i < 4; i++) {
            menuFlags[i] = 0;
        }
        for (int i = 0; i < playerStats.length; i++) {
            playerStats[i] = defaultStats[i];
        }
        unloadImages(2);
        menuFlags[4] = 1;
        bounds[1] = 70;
        if (bonusMode) {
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
        frameCounter2 = 0;
        // stage is 1-based, and menuCursor holds it 0-based.
        menuCursor = (byte) (stage - 1);
        state = 11;
    }

    /**
     * drawMessageBox：绘制文本页并处理翻页逻辑（文本中使用 '^' 作为换行分隔符）
     */
    private static void drawMessageBox(String text, int color) {
        int pos = 0;
        // pageMode 1 turns to the next page. Any other value except -1 turns back. A page is 8
        // lines, so musicIndex moves by 8. Once the end of the text is showing, only turning back
        // is taken.
        if (pageMode == -1 || invincible) {
            if (invincible && musicIndex > 0 && pageMode == 2 && pageNumber > 0) {
                musicIndex -= 8;
                pageNumber--;
                clearScrollState();
            }
        } else {
            if (pageMode == 1) {
                if (pageNumber < pageCount - 1) {
                    pageNumber++;
                    musicIndex += 8;
                }
            } else if (pageNumber > 0) {
                pageNumber--;
                musicIndex -= 8;
            }
            clearScrollState();
        }
        // musicIndex lines are pushed above the top. With lineHeight 14 and musicIndex 8, y starts
        // at 2 - 120 = -118.
        int y = 2 - musicIndex * (lineHeight + 1);
        invincible = false;
        // The shift binds after the addition: the box is (lineHeight + 1) * 8 px, eight lines.
        while (y < 2 + (lineHeight + 1 << 3)) {
            int hat = text.indexOf('^', pos);
            if (hat == -1) {
                hat = text.length();
            }
            String sub = text.substring(pos, hat);
            // Lines above the box are skipped, but they still consume a '^' segment, so the page
            // keeps its place in the text.
            if (y >= 2) {
                // 先画阴影，再画主文字
                drawText(sub, (screenWidth - font.stringWidth(sub)) / 2 + 1, y + 1, 4473924, 0);
                drawText(sub, -1, y, color, -1);
            }
            y += lineHeight + 1;
            pos = hat + 1;
            // pos goes past the length only after the last segment, so invincible marks that the
            // end of the text fits in the box.
            if (pos > text.length()) {
                invincible = true;
                return;
            }
        }
    }

    /**
     * clearScrollState：不在状态 11 时清除翻页请求
     */
    private static void clearScrollState() {
        // In state 11 a page request stays set across frames.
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
            // Record layout: int level, then one int per playerStats entry, then int
            // bonusConsumable. loadProgress reads the same order, so playerStats must have the
            // same length when loading as when saving.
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
            // Progress always lives in record 1, which is overwritten after the first save. If
            // serialising fails, recordData stays null and the exception is swallowed here.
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
        Object temp = null;
        try {
            RecordStore rs;
            // The store is not created here. If it does not exist, opening throws and the method
            // returns false.
            if ((rs = RecordStore.openRecordStore("wudangkkkk999", false)).getNumRecords() > 0) {
                byte[] recordData = rs.getRecord(1);
                ByteArrayInputStream in = new ByteArrayInputStream(recordData);
                DataInputStream input;
                level = (input = new DataInputStream(in)).readInt();
                for (int i = 0; i < playerStats.length; i++) {
                    playerStats[i] = input.readInt();
                }
                // After loading, stat 1 is refilled to its maximum, stat 2, rather than the saved
                // value.
                playerStats[1] = playerStats[2];
                bonusConsumable = input.readInt();
                input.close();
                rs.closeRecordStore();
                return true;
            }
        } catch (Exception e) {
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
        if (gameOver2) {
            // 绘制失败界面
            GameData.drawObjects();
            fillScreen(9198344);
            helpItems = wrapText("游戏失败!", screenWidth >> 1);
            for (int idx = 0; idx < helpItems.length; idx++) {
                String text = helpItems[idx];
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
        boolean enterPressed = (frameCounter3 & 65536) != 0;
        if (enterPressed) {
            clickTimer = 0;
            if (level <= 20) {
                state = 2;
                playerStats[1] = playerStats[2];
                playerStats[3] = playerStats[4];
                // The level is rounded down to the first of its group of four. Level 7 gives
                // menuOption 1 and level 4.
                level = (menuOption = level / 4) << 2;
            } else {
                startNewGame();
            }
            return;
        } else if (((frameCounter3 & 32768) != 0 ? 1 : 0) != 0) {
            clickTimer = 0;
            startNewGame();
        }
    }

    /**
     * drawTransition: 过场画面，滚动显示文字并以波浪效果绘制过场图像；
     * 状态 13 结束后开始新游戏，否则回到状态 2
     */
    private void drawTransition(String[] lines) {
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        fillScreen(0);

        if (cursorOffset == 0) {
            // 文字滚动
            if (lives >= 60) {
                graphics.setClip(0, 6, screenWidth, screenHeight - 60);
                graphics.setFont(font);
                for (int idx = 0; idx < lines.length; idx++) {
                    graphics.setColor(16777215);
                    int y = screenHeight - 30 - bombs + idx * (lineHeight + 3);
                    drawText(lines[idx], -1, y, 16777215, 0);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 30);
                bombs += experience;
                // Scrolling ends once the distance passes (lines + 1) * lineHeight + screenHeight
                // - 160. For 10 lines at lineHeight 14 on a 320 px screen, that is 154 + 160 = 314
                // px.
                if (bombs > (lines.length + 1) * lineHeight + screenHeight - 160) {
                    cursorOffset = 1;
                }
            } else {
                lives++;
            }
        } else {
            // 退出过场
            lives = -2;
            if (lives > 0) {
                lives--;
            } else {
                cursorOffset = 0;
                bombs = 0;
                if (state == 13) {
                    state = 5;
                    startNewGame();
                } else {
                    state = 2;
                    // 释放过场图像
                    buttonImages[0] = null;
                }
            }
        }

        // 确认键跳过
        if ((frameCounter3 & 65536) != 0) {
            cursorOffset = 1;
        }
        // 按住键时加速滚动
        if ((keyBitsPrev & 2304) != 0) {
            experience = 8;
        } else {
            experience = 1;
        }

        // 绘制过场图像
        if (state != 13 && buttonImages[0] != null) {
            graphics.drawImage(buttonImages[0], 0 - lives, 30, 20);
        }
        // 绘制逐行变形效果（波浪）
        if (buttonImages[0] != null) {
            Graphics g2 = graphics;
            Image img = buttonImages[0];
            int drawX = 0 - lives;
            int wave = 140;
            GameCanvas canvas = this;
            if (360 <= img.getWidth()) {
                img.getHeight();
            }

            canvas.animTime += 1L;
            for (int line = 0; line < 20; line++) {
                // Each of the 20 one-pixel rows from y 140 is offset by a sine of its row number
                // plus animTime. animTime rises by one radian of phase per frame.
                int shift = (int) (2 * (line + 20) * Math.sin((double) 2 * (20 - line) / (line + 1) + canvas.animTime) / 20);
                // The shift is clamped so the source row, 110 + line + shift, stays inside image
                // rows 110 to 129.
                if (line + shift < 0) shift = -line;
                else if (line + shift >= 20) shift = 20 - line - 1;

                g2.setClip(drawX, line + wave, 360, 1);
                g2.drawImage(img, drawX, 30 - shift, 20);
            }
        }

        // The 30 px black bands at the top and bottom are drawn last, to cover anything scrolled
        // or waved into them.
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
        try {
            // Each image loads only while still null. If one fails, the rest are skipped until the
            // next call retries them.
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
            // 加载失败时忽略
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
        // Values outside 0 to 99999999 are shown as 0.
        if (number > 99999999 || number < 0) {
            number = 0;
        }

        int drawY = y;
        int[] numberSize = new int[8];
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
        // Leading zeros are dropped but at least one digit is kept, so 0 shows as "0" and 305 uses
        // 3 glyphs.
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
            // The image is a row of digit glyphs 0 to 9, each width px wide. It is shifted so the
            // wanted glyph falls in the clip. For 305 at x 130 with width 7, mode 1 puts x at 109.
            // The first digit, 3, draws the image at 109 - 21 = 88, so columns 21 to 27 show.
            graphics.drawImage(image, startX + (j - numberSize[i - 1 - j]) * width, drawY, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
}
