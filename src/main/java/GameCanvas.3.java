import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Canvas that runs every screen as one numbered state in state; renderFrame draws the current
 * state and reacts to its keys once per frame.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  public static int level = 0;

  private static int menuOption = 0;

  public boolean started = false;

  public static boolean fullScreen = false;

  /**
   * Defaults to 240x320; the layout numbers below (e.g. the 70-pixel spacing chosen when the width
   * is 240) assume these sizes unless they are replaced.
   */
  public static int screenWidth = 240;

  public static int screenHeight = 320;

  public static boolean busy;

  public static int scrollX;

  public static int scrollY;

  private static int frameCount;

  private static int elapsed;

  public static Random rnd = new Random();

  private static GameData world;

  private static Font font;

  private static short lineHeight;

  public static Graphics graphics;

  private static Graphics bufferGraphics;

  private static int heldKeys;

  // keys pressed since the previous frame
  public static int frameCounter3;

  public static int keyBitsPrev;

  private static int keysPending;

  /**
   * Starting at 995 makes the first frame load the logo images, which then hands over to 996.
   */
  public static int state = 995;

  public static boolean needsRefresh;

  public static int[] mapCollums;

  public static int[] mapRows;

  private static Image bannerImage;

  private static Image[] buttonImages = new Image[4];

  private static int bufferWidth;

  private static int bufferHeight;

  /**
   * Must stay a power of two, because the buffer size in state 3 is rounded down with the mask
   * ~(tileWidth - 1).
   */
  public static int tileWidth = 16;

  public static int tileHeight = 16;

  private static byte pageMode;

  public static int[] playerStats;

  public static int[] bounds;

  private static boolean debugMode;

  private static String text;

  private static int loadStep;

  private static byte musicIndex;

  private static boolean soundEnabled;

  private static byte menuCursor;

  public static boolean dialogOpen;

  private int menuSize;

  private boolean active;

  private boolean menuAnimating;

  public static boolean hudVisible;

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

  public static int bestScore;

  private static boolean skipRender;

  private static int rankCount;

  public static boolean cameraLocked;

  public static int clickTimer;

  private static Player musicPlayer;

  private int cursorX;

  private int cursorY;

  private String[] itemNames;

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

  private int baseY;

  private int[][] frameTable;

  private static int currentFrame;

  private Image logoFirst;

  private Image logoSecond;

  private boolean overlayShown;

  private int cursorSide;

  public static boolean bonusMode;

  public static int cursor;

  public static int inputTimer;

  private Image frontImage;

  private Image numberImage;

  private Image[] menuIcons;

  private Image[] characterImages;

  private Image hitImage;

  private int hitCount;

  private static Image arrowImage;

  private static Image boxFrameImage;

  private Image[] extraImages;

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

  private static int bonusCount;

  private String[] creditLines;

  private int creditIndex;

  private String[] aboutLines;

  private int aboutPage;

// Draws the screen of the current state and handles its keys.
private void renderFrame(Graphics screen)
{
  // Edge detection: keeps only the bits held now that were not held last frame, so a held key
  // fires once. Example: previous 0x8000, now 0x18000, result 0x10000.
  frameCounter3 = (~keyBitsPrev & heldKeys); 
  // Must run after the line above, or nothing would ever count as newly pressed.
  keyBitsPrev = heldKeys;
  
  graphics = screen;
  // The clip is reset to the full screen every frame, since states below narrow it for sprite
  // strips.
  setClipRect(0, 0, screenWidth, screenHeight);
  graphics.setFont(font);
  try { 
	  switch (state)
    {
	  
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
    // The exit path depends on debugMode: without it the MIDlet wrapper exits; with it the host
    // MIDlet is destroyed directly.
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
      // dirty2 picks which menu and which music the player returns to.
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
    case 1: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      // The screen is white only when frameCount is 2; every other count gives black.
      if (frameCount != 3 && frameCount == 2)
      {
        fillScreen(16777215);
      }
      else fillScreen(0);
      break;
    case 107:
    {
    	g=graphics;
	      

	        fillScreen(0);
	        // Timeline of this intro, driven by animFrame: frames 0-179 are the first scene,
	        // 180-259 the second, 260-349 the third. Reaching 180 depends on SceneDrawer.animate
	        // returning true.
	        if (animFrame < 180)
	        {
	          g.drawImage(extraImages[0], 0, 0, 0);
	          if ((animFrame > 6) && (animFrame < 140))
	          {
	        	// The row position in startY picks which 25-pixel-wide column of extraImages[3] is
	        	// shown; any other value keeps the previous choice.
	        	if (startY[coins] == 240) 	elapsedFrames= 1;
	        	else if (startY[coins] == 225) elapsedFrames=2;
	        	else if (startY[coins] == 227) elapsedFrames= 3;
	        	
	            if (animFrame < 60)
	            {
	            // Each sprite is cut from a strip by clipping to one 25x25 cell and shifting the
	            // image left by 25 per column.
	            g.setClip(startX[coins], startY[coins], 25, 25);
	            
	            g.drawImage(extraImages[3], startX[coins] - 25 * elapsedFrames, startY[coins], 

	            0);
	              if (coins >= 4)
	              {
	                if (coins <= 6)
	                {
	              g.setClip(190, 244, 24, 24);
	              // Between coins 4 and 6 the 24-pixel frame alternates with the parity of coins,
	              // giving a two-frame flicker.
	              g.drawImage(extraImages[5], 190 - ((coins % 2 == 0) ? 24 : 0), 244, 0);
	                }
	              }
	            // coins advances once every 5 calls; comboCount2 only serves as the divider.
	            if ((comboCount2++ % 5 == 0)) coins++;
	            
	            // Leaving early at frame 59 forces the jump to 60 even if not every position in
	            // startY was visited, and resets the counters for the second pass.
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
	              // The second pass draws the same positions 150 pixels further left.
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
	          // animOffsetY is a looping bob offset for extraImages[1], restarting at index 0.
	          if (++animPos >= animOffsetY.length) {
	            animPos = 0;
	          }
	          g.drawImage(extraImages[2], 0, screenHeight - 70, 0);
	          
	          if ((animFrame > 6) && (animFrame2 < enemyHealth.length))
	          {
	        	  
	            for (int i = 0; i < 5; i++)
	            {
	            	
		            // Each of the 5 cells steps diagonally by the gap plus 23 pixels. The image is
		            // also shifted back by i*23 so the clip shows frame i. Example: with a gap of
		            // 2 and i = 2 the clip starts 50 right of the base and the image 4 right, so
		            // frame 2 appears.
		            g.setClip(enemyHealth[animFrame2] + i * (enemyDamage[animFrame2] + 23), enemyWidths[animFrame2] - i * (enemyDamage[animFrame2] + 23), 
		                    23, 23);
	              
	              g.drawImage(extraImages[4], 
	                      enemyHealth[animFrame2] + i * (enemyDamage[animFrame2] + 23) - i * 23, 
	                       enemyWidths[animFrame2] - i * (enemyDamage[animFrame2] + 23), 0);
	            }
	            // animFrame2 moves to the next row of the enemy tables every third frame; the
	            // bound check above stops drawing once it passes the table end.
	            if (animFrame % 3 == 0) animFrame2++;
	            
	          }
	          // Restarting every 90 frames replays the diagonal sweep during the first scene.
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
	          // Slides extraImages[6] up using jumpArc as per-frame steps; coins stops at the last
	          // index so the final step keeps repeating until the full height is reached.
	          if (animFrame2 < screenHeight)
	          {
	            animFrame2 += jumpArc[coins];
	            if (coins < jumpArc.length - 1) coins++;
	          }
	          else animFrame2 = screenHeight;
	          g.drawImage(extraImages[6], (screenWidth >>1) - comboCount2, 

	            screenHeight - animFrame2, 17);
	          // The second image starts only after 8 steps of the first and reads jumpArc from
	          // index 8 on.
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
	          // After frame 240 both images drift left by 15 pixels per frame.
	          if (animFrame > 240) comboCount2 += 15;
	          
	          // Counters are cleared on the last frame of the scene because the next scene reuses
	          // them.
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
	          // Slides extraImages[8] in from the right until it reaches the middle of the screen.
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
	              // unloadImages(3) matches loadImages(3) from the loading sequence.
	              state = 5;
	              unloadImages(3);
	            }
	          }
	        }
	      animFrame++;
	      
      
      
      
      
      break;
    }
    case 3: 
    {
      // The black fill is done once, on entry, when elapsed is still 0 or below.
      if (elapsed <= 0)
      {
        fillScreen(0);
        elapsed = 1;
      }
      // Loading runs one step per frame so the loading text is redrawn between steps: 1 images, 2
      // world data, 3 sprite table, 4 scroll buffer, then the main menu.
      if (loadStep == 1) loadImages(3);
      else if (loadStep == 2) world = new GameData();
      else if (loadStep != 0)
      {
        // Steps 1 and 2 are handled above, so only a step past 4 gets here and ends loading.
        if ((loadStep < 3) || (loadStep > 4))
        {
          state = 5;
          if (soundEnabled) playMusic("soundopen", true, 1);
          elapsed = 1;
          break;
        }
        
        if (loadStep == 3) loadSpriteTable(); else {
          // The buffer is one screen plus two tiles each way, rounded down to whole tiles; + binds
          // tighter than &. Example: 240 + 32 = 272, 272 & ~15 = 272; height 320 - 16 + 32 = 336.
          bufferWidth = screenWidth + (tileWidth << 1) & ~(tileWidth - 1);
          bufferHeight = screenHeight - 16 + (tileHeight << 1) & ~(tileHeight - 1);
          bannerImage = Image.createImage(bufferWidth, bufferHeight);
          bufferGraphics = bannerImage.getGraphics();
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
        if (bonusMode)
        {
          // The tutorial ends when cursor reaches 8. The level is rounded down to the start of its
          // group of four (level 6 gives option 1 and level 4), and the play area bounds are
          // chosen per group.
          if (cursor == 8)
          {
            numberImage = null;
            frontImage = null;
            bonusMode = false;
            cursor = 0;
            playerStats[1]=playerStats[2];
            playerStats[3]=playerStats[4];
            menuOption = level / 4;
            level = menuOption << 2;
            switch (menuOption)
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
            updateTutorial();
          }
        }
        else updateGame();
        break;
    case 156:
    {
    	g=screen;
    	
      
      
      g.setColor(0);
      g.fillRect(0, 0, cursorFrame, cursorSpeed);
      
      g.setColor(16777215);
     
      switch (aboutPage)
      {
        case 0:      
            // Each about page holds 7 lines 20 pixels apart; page 0 starts at y 10, later pages
            // one line lower.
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
        // Paging wraps from page 3 back to page 0.
        aboutPage = (++aboutPage > 3 ? 0 : aboutPage);
      }
      else if (isKeyBitSet(65536))
      {
        state = 5;
      }
      break; 
    }
    case 4: 
      setClipRect(0, 0, screenWidth, screenHeight);
      fillScreen(0);
      graphics.setColor(16711680);
      graphics.drawString("请选择关卡：" + level, 0, screenHeight / 2, 0);

      break;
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
        // The credits have only two pages, so paging toggles between 0 and 1.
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
    case 5: 

      fillScreen(0);

      graphics.drawImage(buttonImages[0], screenWidth / 2 - buttonImages[0].getWidth() / 2, 0, 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);

      int temp5 = screenWidth >>1;
      int temp6 = screenHeight - boxFrameImage.getHeight();

      graphics.drawImage(boxFrameImage, screenWidth >>1, temp6 - 10, 17);
      // buttonImages[1] is a strip of 7 equal rows; the clip shows one row, chosen by
      // debugCounter.
      int temp7 = buttonImages[1].getHeight() / 7;
      int temp8 = buttonImages[1].getWidth();
      graphics.setClip(temp5 - (temp8 >>1), temp6, temp8, temp7);

      graphics.drawImage(buttonImages[1], temp5, temp6 - debugCounter * temp7, 17);

      int temp9 = temp8;

      // Moving by one entry also widens the arrow gap by 5 pixels for this frame, giving a short
      // bounce.
      if (isKeyBitSet(4112))
      {
        temp9 = temp8 + 5;
        debugCounter -= 1;
        // Without debugMode, entry 2 is skipped in both directions; the list wraps between 0 and
        // 6.
        if ((!debugMode) && (debugCounter == 2)) debugCounter = 1;
        if (debugCounter < 0) debugCounter = 6;
      }
      if (isKeyBitSet(8256))
      {
        temp9 = temp8 + 5;
        debugCounter += 1;
        if ((!debugMode) && (debugCounter == 2)) debugCounter = 3;
        if (debugCounter >= 7) debugCounter = 0;
      }

      temp9 += 10;

      int temp10 = temp6;
      int temp11 = temp5;

      graphics.setClip(temp11 - 26 - (temp9 >>1), temp10, 26, 25);


      graphics.drawImage(arrowImage, temp11 - 26 - (temp9 >>1), temp10, 0);
      // Both arrows come from one image 52 pixels wide: the left clip shows its left 26 pixels,
      // and the right one shifts the image 26 left so its right half shows.
      graphics.setClip(temp11 + (temp9 >>1), temp10, 26, 25);

      graphics.drawImage(arrowImage, temp11 - 26 + (temp9 >>1), temp10, 0);

      if (isKeyBitSet(49184))
      {

        switch (debugCounter)
        {
        case 0: 
            bonusMode = true;
            // New game: when saved progress exists, state 104 asks before it is erased; otherwise
            // the story intro (state 12) starts with bestScore cleared.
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
        case 1: 
        
        resetStats();
        
        
       
        
       
        // Continue: with saved progress the play area bounds come from enemyX/enemyY at the saved
        // level; without it the game starts in tutorial mode.
        if (loadProgress())
        {
            bounds[1]=enemyX[level];
            bounds[2]=enemyY[level];            
            clickTimer = 0;
            state = 2;
            bonusMode = false;
            SoundManager.playEffect();	
            System.out.println("ssssssssssssssssssssa = " + playerStats[2] + "," + playerStats[1]);
        }
        else {
        	bonusMode = true;
            bestScore=0;
            
            state = 2;
            SoundManager.playEffect();
        }
          
            break;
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
    case 7: 

      
      // While a dialogue is open, the world is drawn and ticked but not stepped, and the menu keys
      // are not read.
      if (dialogOpen)
      {
        drawScene(GameData.cameraX, GameData.cameraY);
        GameData.tick();
        
        drawDialogue();
        break;
      }
      if (isKeyBitSet(32768))
      {
        // Both menu keys are ignored during the tutorial.
        if (bonusMode)  break; 
        state = 14;
        loadImages(1);
        cursorSide = 0;
      }
      if (isKeyBitSet(65536))
      {
        if(bonusMode) break;
        loadImages(1);
        state = 14;
        cursorSide = 1;
        
      }
      world.step();
      
      drawScene(GameData.cameraX, GameData.cameraY);
      if (!skipRender)
      {
        fillScreen(rankCount);
      }
      GameData.tick();
      
      updatePopups();
      
      drawHudBars();

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      if ((bonusMode) && (cursor <= 8)) drawTutorial();
      if (hudVisible) {
         drawTransition(screenWidth / 16, 3);
      }
      break;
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
        pageMode = -1;
        pageNumber = 0;
        musicIndex = 0;
        if (previousState != 0) state = 5;
        break;
      }
      else
      {
        // b2 is set when any of the bits 0x404 were newly pressed this frame.
        byte b2 = (byte) ((frameCounter3 & 0x404) != 0 ? 1 : 0);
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
      // Only elapsed 0 and 1 draw; from 2 on the last page stays on screen until a key resets
      // elapsed to 0, which clears and then redraws.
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
          showPagedText("关于^^", 16770143);
        }
        else if (menuCursor == 3)
        {
          pageCount = 3;
          showPagedText("帮助^数字键4/6或左右方向键^控制人物左右移动.^数字键2或上方向键^控制人物向上跳跃.^连续按两次^数字键2或^上方向键为2段跳.^0键：必杀.^左软键为^确定/游戏中^调出子菜单.^右软键^为返回.", 16770143);
        }
        else if (menuCursor == 2)
        {
          pageCount = 1;
          if (soundEnabled) text = "音乐：开启";
          else text = "音乐：关闭";
          showPagedText(text, 16770143);
        }
        // The next-page label is hidden on the last page and while pageMode is 1.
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

        // The page number is shown from 1. Example: pageNumber 0 of 3 gives "1/3".
        String pageLabel = pageNumber + 1 + "/" + pageCount;
        drawText(pageLabel, -1, screenHeight - lineHeight, 

          0, 16777215);
      }
      elapsed += 1; break;
      
    case 12: 

      helpLines = wrapText("人间界和魔界是完全互不干涉的两个世界，长久以来不断的有人类想探寻魔界，同样也有恶魔想来到人间，而我们的故事主角就是个充满冒险精神的小恶魔。", screenWidth >>1);
      drawStoryText(helpLines);
      break;            
    case 13: 

      soundNames = wrapText("蕾拉的冒险并未结束，她一点点的深入魔界，前面还有更加广阔的世界等待着她去探索。。。\n未完待续", screenWidth >>1);
      drawStoryText(soundNames);
      break;            
    case 14:
      drawMainMenu(cursorSide);
      break;
    case 75:
        graphics.drawImage(hitImage, 0, 0, 0);
        for (int i = 0; i < 3; i++)
        {
          graphics.drawImage(characterImages[i], screenWidth - characterImages[i].getWidth()>>1, 

            100 + i * (characterImages[i].getHeight() + 20), 0);
        }   
        
        graphics.drawImage(menuIcons[menuOption], screenWidth - characterImages[menuOption].getWidth()>>1, 

            100 + menuOption * (characterImages[menuOption].getHeight() + 20), 0);
 

        if (isKeyBitSet(2304))
        {
          inputTimer = 0;
          // Moving down is limited by both bonusCount and the last entry, 2.
          if ((menuOption < bonusCount) && (menuOption < 2)) menuOption += 1;
        }
        else if (isKeyBitSet(1028))
        {
          inputTimer = 0;
          if (menuOption > 0) menuOption -= 1;
        }

        if (isKeyBitSet(65536))
        {
          clearLevel();
          GameData.reset();
          inputTimer = 0;
          unloadImages(0);
          // hitCount 14 returns to state 14 with its images reloaded; any other count goes through
          // returnToMainMenu.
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
          cameraLocked = false;
          playerStats[1]=playerStats[2];
          playerStats[3]=playerStats[4];
          unloadImages(0);
          switch (menuOption)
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
          // Each choice starts at the first level of its group of four: option 2 gives level 8.
          level = menuOption << 2;         
        }
        break;
    case 9: 

      drawFrame();
      break;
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
        // Resume restores the state and sound flag saved in menuSize and menuAnimating.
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
        // When paused from one of the two menus, that menu wins over the saved state.
        if ((previousState == 14) || (previousState == 5))
        {
          state = previousState;
          previousState = 0;
        }
      }
      break;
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
              // A missing record store is not an error here; the new game starts either way.
              RecordStore.deleteRecordStore("wudangkkkk999");
          }
          catch (RecordStoreNotFoundException exception)
          {
          }
          catch (RecordStoreException e)
          {
          }
          bonusCount = 0;
          menuOption = 0;
          resetStats();
          state = 12;
          SoundManager.playEffect();
      }
      else if ((frameCounter3 & 0x10000) != 0){
    	  returnToMainMenu();
      }
      break;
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
    case 216:
      fillScreen(0);
      drawText("是否开启音乐？", -1, screenHeight - lineHeight - 12, 16770143, 0);
      drawSoftKeys("是", "否");
      // The choice only sets the sound flag; both answers continue to loading in state 3.
      if ((frameCounter3 & 0x8000) != 0)
      {
        state = 3;
        soundEnabled = true;
        playMusic("soundopen", true, 1);
      }
      else if ((frameCounter3 & 0x10000) != 0)
      {
        state = 3;
        soundEnabled = false;
      }
      break;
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
    case 995: 
      fillScreen(0);
      // From here on cursorFrame and cursorSpeed hold the screen width and height, which the logo,
      // exit and about screens use.
      cursorFrame = screenWidth;
      cursorSpeed = screenHeight;
      
     // A 128-pixel-wide screen loads only the logo and two frames and takes the short logo
     // sequence; every other size loads the full set and the sound prompt.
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

        // Spacing depends on the width. Example at 240x320: buttonX is 48, 120 and 190, and baseY
        // is 80.
        int s_charW = (cursorFrame == 240 ? 70 : 53);
        buttonX[0] = (cursorFrame / 2 - (s_charW + 2));
        buttonX[1] = (cursorFrame / 2);
        buttonX[2] = (cursorFrame / 2 + s_charW);
        baseY = (cursorSpeed / 2 - 80);
      }
      // This state runs for one frame only.
      state = 996;
      break;
    case 996: 
      if (overlayShown)
      {
        focusIndex += 1;
        graphics.setClip(0, 0, cursorFrame, cursorSpeed);
        System.out.println("sound_index= " + focusIndex);
        
        // Short sequence: frames 1-20 show the logo on black, 21-40 frame 2 on white, 41-70 frame
        // 4; after 70 the images are released and loading begins.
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
        
        if (buttonDown)
        {
          
          graphics.setColor(0);
          graphics.fillRect(0, 0, cursorFrame, cursorSpeed);
          graphics.drawImage(this.focusImage, cursorFrame / 2, cursorSpeed / 2 -20, 

            Graphics.HCENTER | Graphics.VCENTER);
          if (buttonDown)
          {
            focusIndex += 1;
            // The logo stays for 20 frames before the sound question appears.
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
          // Anchor 36 is BOTTOM|LEFT, so the prompt sits at the lower left corner.
          graphics.drawImage(cursorImage, 0, cursorSpeed, 

            36);
          graphics.setColor(16777215);
          if ((isKeyBitSet(32768)) || (cursorVisible))
          {
            active = true;
            soundEnabled = true;
            soundPlaying = true;
            dragging = true;
            ready = false;
            // Answering yes starts the first sound once, not looped, and releases the prompt
            // images.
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
          currentFrame += 1;
          // Steps through frameTable one entry per frame, ending one short of its length.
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
	    // Runs only when the frame finishes without an exception; pending input clears the held
	    // keys.
	    if (keysPending != 0) heldKeys = 0;
	    keysPending = 0;

	    // graphics refers to the screen only while a frame is drawn.
	    graphics = null;
	  } catch (Exception ex){
	        // An exception ends just this frame; the next call starts again from the same state.
	        ex.printStackTrace();
	       }
  }


}
