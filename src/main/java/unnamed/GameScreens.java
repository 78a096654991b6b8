/*
 * Runs the front-end screens, choosing the update and paint handlers from GameState.currentState:
 * splash 0, sound prompt 1, intro animation 2, menu 3, text viewer 4 and 6, sound settings 5,
 * character gallery 36, notice 40. Each screen has an init or load step that fills its fields,
 * then per-frame update and paint calls, then a release step that nulls them and usually calls
 * System.gc, so init must come before that state's first update or paint. stage and stateTimer
 * drive the intro. lines is shared by the text viewer and the gallery. GameState.previousScreen
 * holds the state that a closing screen returns to.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreens {

  private Sprite splashSprite;
  private Sprite cursor;
  private String[] options;
  private Image mainImage;
  private Image fontImage;

  /**
   * Drops every reference without calling release() on the sprites, then asks for garbage
   * collection.
   */
  public final void releaseAll() {
    splashSprite = null;
    cursor = null;
    fontImage = null;
    mainImage = null;
    titleImage = null;
    sceneSprites = null;
    figureSprites = null;
    trailSprites = null;
    runner = null;
    hillImages = null;
    options = null;

    title = null;
    lines = null;
    cloudX = null;
    cloudY = null;
    cloudSpeedX = null;
    cloudSpeedY = null;
    npcSprite = null;
    portrait = null;
    
    System.gc();
  }

  public final void initSplash() {
    // Must run before state 0 is first updated or painted, since both use splashSprite and
    // splashImage.
    splashSprite = new Sprite(48);
    splashImage = GameUtil.loadImage("/240.png");
  }

  public Image splashImage;
  public byte splashTimer;

  /**
   * splashTimer counts frames. From frame 35 the image is dropped and splashSprite plays forward
   * until it finishes, then the state moves to 1 and the timer resets.
   */
  public void updateSplash() {
    splashTimer++;
    // 40 - 5 is 35, the same bound paintSplash uses, so the image is nulled on the frame it stops
    // being drawn.
    if (splashTimer >= 40 - 5) {
      splashImage = null;
      splashSprite.update(1);

      if (splashSprite.isFinished()) {
        releaseSplash();
        GameState.setState(1);
        MainCanvas.resetKeys();
        System.gc();
        splashTimer = 0;
      }
    }
  }

  public void paintSplash(Graphics g) {
    // This bound must match updateSplash, or drawImage would get the nulled splashImage.
    if (splashTimer < 40 - 5) {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(splashImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    } else {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      splashSprite.draw(g, 120, 160);
    }
  }

  private void releaseSplash() {
    splashSprite.release();
    splashSprite = null;
  }

  /**
   * Code 524288 sets backgroundEnabled to 0, and 262144 or 32768 sets it to 1; both go to state 2,
   * with keys cleared on either side of the state change.
   */
  private static void updateSoundPrompt() {
    if (MainCanvas.isJustPressed(524288)) {
      MainCanvas.resetKeys();
      MainCanvas.backgroundEnabled = 0;
      GameState.setState(2);
      MainCanvas.resetKeys();

    } else if (MainCanvas.isJustPressed(262144)
        || MainCanvas.isJustPressed(32768)) {
      MainCanvas.resetKeys();
      MainCanvas.backgroundEnabled = 1;
      GameState.setState(2);
      MainCanvas.resetKeys();
    }
  }

  private static void paintSoundPrompt(Graphics g) {
    GameUtil.fillScreen(0, g);
    g.setColor(0xFFFFFF);
    // Anchor 65 is HCENTER|BASELINE, centring the question on x 120.
    g.drawString("开启游戏声音？", 120, 160, 65);
    GameUtil.drawSoftKeys(g, "是", "否", 0);
  }

  /**
   * Clears both registries, reloads the intro images and sprites, and resets stage and stateTimer
   * so updateScene starts at stage 0. The five cloud arrays start as zeros until resetClouds fills
   * them.
   */
  private void loadGameResources() {
    ResourceRegistry.clear();
    ImageRegistry.clear();

    mainImage = GameUtil.loadImage("/other/main");
    titleImage = GameUtil.loadImage("/other/title");

    stateTimer = 0;
    stage = 0;

    hillImages = new Image[5];
    for (int i = hillImages.length - 1; i >= 0; --i) {
      // Loads /other/hill4 down to /other/hill0.
      hillImages[i] = GameUtil.loadImage(new StringBuffer().append("/other/hill").append(i).toString());
    }

    sceneSprites = new Sprite[3];
    for (int i = sceneSprites.length - 1; i >= 0; --i) {
      // Scene sprites use ids 109 to 111, figures 102 to 104, trail 105 to 108, and the runner
      // 112.
      sceneSprites[i] = new Sprite(109 + i);
    }
    
    figureSprites = new Sprite[3];
    for (int i = figureSprites.length - 1; i >= 0; --i) {
      figureSprites[i] = new Sprite(102 + i);
    }

    trailSprites = new Sprite[4];
    for (int i = trailSprites.length - 1; i >= 0; --i) {
      trailSprites[i] = new Sprite(105 + i);
    }

    runner = new Sprite(112);

    cloudX = new int[5];
    cloudY = new int[5];
    cloudSpeedX = new int[5];
    cloudSpeedY = new int[5];
  }

  public final void initGameResources() {
    loadGameResources();
  }

  /**
   * Entries 0 to 2 start at y 45, each inside its own 80-pixel band of the 240-wide screen (entry
   * 1 between 80 and 160). Entries 3 and 4 start at x 240 with a negative x speed, so they move
   * left, one in the upper band of y 45–120 and one in the lower band of y 160–195.
   */
  private void resetClouds() {
    for (int i = 0; i < 3; ++i) {
      cloudX[i] = GameUtil.randomRange(80 * i, 80 * (i + 1));
      cloudY[i] = 45;
      cloudSpeedX[i] = GameUtil.randomRange(-2, 2);
      cloudSpeedY[i] = GameUtil.randomRange(1, 3);
    }

    for (int i = 3; i < 5; ++i) {
      cloudX[i] = 240;
      cloudSpeedX[i] = GameUtil.randomRange(-3, -1);
      cloudSpeedY[i] = GameUtil.randomRange(0, 2);
    }

    cloudY[3] = GameUtil.randomRange(45, 120);
    cloudY[4] = GameUtil.randomRange(160, 195);
  }

  private Sprite[] sceneSprites;
  private Sprite[] figureSprites;
  private Sprite[] trailSprites;
  private Sprite runner;
  private String title;
  private String[] lines;
  private Image titleImage;
  private Image[] hillImages;
  private int pageIndex = 0;
  private int pageCount;
  private int textY;

  private String npcName;
  private CharacterSprite npcSprite;
  private Image portrait;
  private int portSrcX;
  private int portSrcY;
  private int portWidth;
  private int portHeight;
  private boolean scrollable;

  /**
   * Stages run 0 to 9 in order, each ending on a timer or when a sprite finishes; stage 9 repeats
   * by reseeding the clouds. Holding any key skips the rest at any stage.
   */
  private void updateScene() {
    switch (stage) {
    case 0:
      if (stateTimer >= 45) {
        stage = 1;
        // Starting at -50 lets the title start above the clip window in stage 1; stepping by 2,
        // the timer passes 210 after 131 frames.
        stateTimer = -50;
      } else {
        stateTimer++;
      }

      sceneSprites[0].update(-1);
      break;

    case 1:
      if (stateTimer > 210) {
        stage = 2;
        stateTimer = 0;
      } else {
        stateTimer += 2;
      }

      sceneSprites[0].update(-1);
      break;

    case 2:
      sceneSprites[1].update(1);
      if (sceneSprites[1].isFinished()) {
        stage = 3;
        stateTimer = 0;
      }
      break;

    case 3:
      if (stateTimer > 70) {
        stage = 4;
        stateTimer = 0;
      } else {
        stateTimer += 5;
      }
      break;

    case 4:
      if (stateTimer > 120) {
        stage = 5;
        stateTimer = 0;
      } else {
        stateTimer += 2;
      }
      break;

    case 5:
      // Counting down to -210 slides the 450-wide backdrop left until its right edge reaches 240,
      // the screen width.
      if (stateTimer <= -210) {
        stage = 6;
        stateTimer = 0;
      } else {
        stateTimer -= 2;
      }

      trailSprites[0].update(-1);
      trailSprites[1].update(-1);
      trailSprites[2].update(-1);
      trailSprites[3].update(-1);
      break;
    
    case 6:
      figureSprites[0].update(1);
      if (figureSprites[0].isFinished()) {
        stage = 7;
        stateTimer = 0;
      }
      break;

    case 7:
      if (stateTimer > 50) {
        stage = 8;
        stateTimer = 0;
      } else {
        stateTimer++;
      }

      figureSprites[1].update(-1);
      break;

    case 8:
      if (stateTimer > 10) {
        stage = 9;
        stateTimer = 0;
        resetClouds();
      } else {
        stateTimer++;
      }
      break;

    case 9:
      if (stateTimer > 110) {
        resetClouds();
        stateTimer = 0;
      } else {
        stateTimer++;
      }
      
      figureSprites[1].update(-1);
      figureSprites[2].update(-1);

      for (int i = 0; i < cloudSpeedX.length; ++i) {
        cloudX[i] += cloudSpeedX[i];
        cloudY[i] += cloudSpeedY[i];
      }
      break;
    default:
      break;
    }

    if (MainCanvas.isAnyKeyHeld()) {
      releaseScene();
      // The shared Runtime reports 2,000,000, which is below 6 * 1024 * 1024 = 6,291,456, so this
      // path goes to state 3.
      if( quavetro.Runtime.getRuntime().totalMemory() > 6*1024 * 1024 ) {
				GameState.setState(40);
				System.out.println("111");
			} else {
				GameState.setState(3);
				System.out.println("222");
			}

      MainCanvas.resetKeys();
    }
  }

  private int stateTimer;
  private int stage;

  /**
   * Each stage draws from stateTimer, which updateScene has just set for that stage.
   */
  private void paintScene(Graphics g) {
    GameUtil.fillScreen(0, g);
    switch (stage) {
    case 0:
      // Reveals a band 2 * stateTimer tall centred on y 160; anchor 17 is HCENTER|TOP.
      g.setClip(0, 160 - stateTimer, 240, stateTimer << 1);
      g.drawImage(titleImage, 120, -50, 17);
      sceneSprites[0].draw(g, 120, 160);
      break;

    case 1:
      g.setClip(0, 115, 240, 90);
      // The title's top follows stateTimer, so it slides down through the fixed 115–205 window.
      g.drawImage(titleImage, 120, stateTimer, 17);
      sceneSprites[0].draw(g, 120, 160);
      break;

    case 2:
      sceneSprites[1].draw(g, 120, 160);
      break;

    case 3:
      sceneSprites[2].draw(g, 120, 160);
      g.setColor(0xFFFFFF);
      g.fillRect(95, 160 - stateTimer, 50, stateTimer * 2);
      break;

    case 4:
      // Opens a window 2 * stateTimer wide centred on x 120, with a runner copy following each
      // edge 11 pixels outside it.
      g.setClip(120 - stateTimer, 0, stateTimer << 1, 320);
      paintBackdrop(g, 0, 97);
      runner.draw(g, 120 - stateTimer - 11, 160);
      runner.draw(g, 120 + stateTimer + 11, 160);
      break;

    case 5:
      paintBackdrop(g, stateTimer, 97);
      break;

    case 6:
      paintBackdrop(g, -210, 97);
      figureSprites[0].draw(g, 220, 175);
      break;

    case 7:
      paintBackdrop(g, -210, 97);
      // Moves the figure up and to the left, 2 pixels across for each pixel up.
      figureSprites[1].draw(g, 220 - stateTimer * 2, 175 - stateTimer);
      break;

    case 8:
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, 240, 320);
      break;
    case 9:
      g.drawImage(mainImage, 120, 160, 3);
      
      int i = 0;
      // i is not reset, so entries 0 to 2 use figureSprites[2] and entries 3 to 4 use
      // figureSprites[1].
      for (; i < 3; ++i) {
        figureSprites[2].draw(g, cloudX[i], cloudY[i]);
      }

      for (; i < 5; ++i) {
        figureSprites[1].draw(g, cloudX[i], cloudY[i]);
      }
      break;

    default:
      g.drawImage(mainImage, 120, 160, 3);
      break;
    }
  }

  private int[] cloudX;
  private int[] cloudY;
  private int[] cloudSpeedX;
  private int[] cloudSpeedY;

  /**
   * Draws a 450 by 126 band: 8-pixel border strips above and below a 110-pixel white middle. Hills
   * 3 and 4 subtract offset, which makes them move more slowly than x.
   */
  private void paintBackdrop(Graphics g, int x, int y) {
    g.setColor(0xC8C5A1);
    g.fillRect(x, y, 450, 126);
    g.setColor(0xFFFFFF);
    g.fillRect(x, y + 8, 450, 110);

    int offset = 0;
    int snowX = 0;
    int snowY = 0;
    int treeX = 0;
    int treeY = 0;

    switch (stage) {
    case 5:
      // Hill 3 lands at stateTimer + 90 - stateTimer / 2, so it moves at half the backdrop's
      // speed; at -210 the offset is -105, the value stages 6 and 7 keep.
      offset = stateTimer / 2;

      // On screen the snow row sits at 240 + 3 * stateTimer, so it moves 6 pixels a frame as the
      // timer drops by 2.
      snowX = 240 + stateTimer * 2;
      snowY = 105 + stateTimer;

      treeX = 420 + stateTimer;
      treeY = 85 + stateTimer / 2;
      break;

    case 6:
    case 7:
      offset = -105;
      break;
    }

    g.drawImage(hillImages[3], x + 90 - offset, y + 38, 20);
    g.drawImage(hillImages[0], x, y + 18, 20);
    g.drawImage(hillImages[1], x + 450, y + 118, 40);
    g.drawImage(hillImages[2], x + 160, y + 33, 20);
    g.drawImage(hillImages[4], x + 290 - offset, y + 43, 20);
    
    if (stage == 5) {
      trailSprites[0].draw(g, x + snowX, y + snowY);
      trailSprites[1].draw(g, x + snowX + 67, y + snowY + 15);
      trailSprites[0].draw(g, x + snowX + 134, y + snowY + 30);

      trailSprites[2].draw(g, x + treeX, y + treeY);
      trailSprites[3].draw(g, x + treeX + 28, y + treeY + 10);
      trailSprites[2].draw(g, x + treeX + 56, y + treeY + 20);

      // Resets any clip a previous stage left, then repaints the border strips over the trail
      // sprites and blacks out the bands above and below.
      g.setClip(0, 0, 240, 320);
      g.setColor(0xC8C5A1);
      g.fillRect(x, y, 450, 8);
      g.fillRect(x, y + 118, 450, 8);

      // setColor ignores the high byte, so this is black.
      g.setColor(0xFF000000);
      g.fillRect(0, 0, 240, y);
      g.fillRect(0, 320 - y, 240, y);
    }
  }

  /**
   * Expects loadGameResources to have run, since it walks the arrays without a null check.
   * mainImage is kept for the menu.
   */
  private void releaseScene() {
    titleImage = null;
    for (int i = sceneSprites.length - 1; i >= 0; --i) {
      if (sceneSprites[i] != null) {
        sceneSprites[i].release();
      }
      sceneSprites[i] = null;
    }
    sceneSprites = null;

    for (int i = figureSprites.length - 1; i >= 0; --i) {
      if (figureSprites[i] != null) {
        figureSprites[i].release();
      }
      figureSprites[i] = null;
    }
    figureSprites = null;

    for (int i = trailSprites.length - 1; i >= 0; --i) {
      if (trailSprites[i] != null) {
        trailSprites[i].release();
      }
      trailSprites[i] = null;
    }
    trailSprites = null;

    if (runner != null) {
      runner.release();
    }
    runner = null;

    hillImages = null;
    cloudX = null;
    cloudY = null;
    cloudSpeedX = null;
    cloudSpeedY = null;
  }

  /**
   * Loads only fields that are still null, so a mainImage left over from the intro is reused.
   */
  private void ensureMenuResources() {
    if (fontImage == null) {
      fontImage = GameUtil.loadImage("/other/main_font");
    }

    if (mainImage == null) {
      mainImage = GameUtil.loadImage("/other/main");
    }

    if (cursor == null) {
      cursor = new Sprite(101);
    }
  }

  public final void initMenu() {
    ensureMenuResources();
  }

  /**
   * Needs a loaded cursor, since it calls release on it without a check.
   */
  private void releaseMenu() {
    fontImage = null;   
    mainImage = null;
    cursor.release();
    cursor = null;

    MainCanvas.disposeBackground();
    System.gc();
  }

  /**
   * The 72-pixel clip shows four 18-pixel rows. firstVisible is menuIndex - 2, clamped to 0..3:
   * index 6 gives 3, showing rows 3 to 6 and putting the cursor at 207 + 18 * 3 = 261.
   */
  private void paintMenuList(Graphics g) {
    GameUtil.fillScreen(0, g);
    g.drawImage(mainImage, 120, 160, 3);
    g.setClip(0, 198, 240, 72);
    int firstVisible = GameState.menuIndex - 2;
    if (firstVisible < 0) {
      firstVisible = 0;
    }
    if (firstVisible > 3) {
      firstVisible = 3;
    }
    for (int i = 0; i < 7; i++)
      g.drawRegion(this.fontImage, 0, i * 13, 55, 13, 0, 120, 198 + 18 * (i - firstVisible), 17);
    this.cursor.draw(g, 68, 207 + 18 * (GameState.menuIndex - firstVisible));
  }

  private void updateMenu() {
    cursor.update(-1);

    if ((MainCanvas.isJustPressed(4096))
        || (MainCanvas.isJustPressed(16384))
        || (MainCanvas.isJustPressed(128))
        || (MainCanvas.isJustPressed(512))) {
      // Wraps the selection within 0..6 in both directions.
      GameState.menuIndex++;
      if (GameState.menuIndex == 7) {
        GameState.menuIndex = 0;
        return;
      }
      return;
    }

    if ((MainCanvas.isJustPressed(2048))
        || (MainCanvas.isJustPressed(8192))
        || (MainCanvas.isJustPressed(8))
        || (MainCanvas.isJustPressed(32))) {
      GameState.menuIndex--;
      if (GameState.menuIndex < 0) {
        GameState.menuIndex = 6;
        return;
      }
      return;
    }

    if ((MainCanvas.isJustPressed(32768))
        || (MainCanvas.isJustPressed(64))) {
      switch (GameState.menuIndex) {
      // Entries 0 and 1 free the menu, then load on a background thread while state 12 shows;
      // entry 1 loads the saved slot.
      case 0:
        releaseMenu();
        GameState.setState(12);
        new LoadingThread(0).start();
        return;
      case 1:
        releaseMenu();
        GameState.loadMode = 1;
        GameState.setState(12);
        new LoadingThread(0).start();
        return;
      case 2:
        GameState.setState(5);
        return;
      case 3:
        GameState.setState(6);
        return;
      case 4:
        GameState.npcIndex = 0;
        GameState.panelFocus = 0;
        GameState.setState(36);
        return;
      case 5:
        GameState.setState(4);
        return;
      case 6:
        GameState.setState(9);
        break;
      }
    }
  }

  public final void initOptions() {
    // Records the state to go back to once settings close.
    GameState.previousScreen = GameState.currentState;
    options = new String[2];
    options[0] = "关";
    options[1] = "开";
  }

  private void paintSoundSettings(Graphics g) {
    GameUtil.drawFrame(g, 0, 0, 240, 320, 0);
    g.setColor(0xffffff);
    g.drawString("声音", 240 >> 1, 10, 17);
    if (MainCanvas.backgroundEnabled == 0) {
      // The active option is drawn with drawText in two colours and the other as plain text;
      // anchor 33 is HCENTER|BOTTOM.
      GameUtil.drawText(g, options[0], 80, 160, 33, 0xffffff, 0x421501);
      g.setColor(0xffffff);
      g.drawString(options[1], 160, 160, 33);
    } else {
      g.setColor(0xffffff);
      g.drawString(options[0], 80, 160, 33);
      g.setColor(0xFFFF00);
      GameUtil.drawText(g, options[1], 160, 160, 33, 0xffffff, 0x421501);
    }
    g.setColor(0xffffff);
    GameUtil.drawSoftKeys(g, "确定", null, 0);
  }

  /**
   * Both direction groups toggle backgroundEnabled between 0 and 1. The confirm check is skipped
   * on a frame where an increment key was pressed.
   */
  private void updateSoundSettings() {
    if ((MainCanvas.isJustPressed(8192))
        || (MainCanvas.isJustPressed(32))) {
      MainCanvas.backgroundEnabled--;
      if (MainCanvas.backgroundEnabled < 0) {
        MainCanvas.backgroundEnabled = 1;
      }
    }

    if ((MainCanvas.isJustPressed(16384))
        || (MainCanvas.isJustPressed(128))) {
      MainCanvas.backgroundEnabled++;
      if (MainCanvas.backgroundEnabled > 1) {
        MainCanvas.backgroundEnabled = 0;
        return;
      }
    } else if ((MainCanvas.isJustPressed(32768))
        || (MainCanvas.isJustPressed(262144))) {
      closeSoundSettings();
      GameState.setState(GameState.previousScreen);
    }
  }

  /**
   * Runs before the caller's setState, so the background is disposed and the scene is switched to
   * previousScreen before the state changes.
   */
  private void closeSoundSettings() {
    options = null;
    MainCanvas.disposeBackground();
    MainCanvas.switchScene(GameState.previousScreen);
  }

  /**
   * Reads one UTF string and opens it in the text viewer, returning to the current state.
   */
  public final void initHelp() {
    DataInputStream is = new DataInputStream(getClass()
        .getResourceAsStream("/help.bin"));
    try {
      showText(is.readUTF(), GameState.currentState, "帮助说明");
      is.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  

  /**
   * pageCount is the zero-based index of the last ten-line page: 25 lines give 2, while 20 lines
   * give 1. Text wraps at 210 pixels.
   */
  public final void showText(String str, int nextScene, String title) {
    GameState.previousScreen = nextScene;
    this.title = title;
    lines = GameUtil.wrapText(TextMetrics.font, str, 210);
    if (lines.length % 10 == 0)
      pageCount = lines.length / 10 - 1;
    else
      pageCount = lines.length / 10;
    pageIndex = 0;
  }

  private void paintText(Graphics g) {
    GameUtil.drawFrame(g, 0, 0, 240, 320, 0);
    g.setColor(0xffffff);
    if (this.title != null)
      g.drawString(this.title, 240 >> 1, 10, 17);
    g.setColor(0xff, 0xff, 0xff);

    int start = 10 * pageIndex;
    for (int i = 0; i < 10; i++) {

      // Stops early on a short last page.
      if ((start + i >= this.lines.length))

        break;
      GameUtil.drawText(g, lines[(start + i)], 15,
          35 + TextMetrics.lineHeight * i, 0, 0xffffff, 0x421501);
    }
    // The footer shows pages one-based, for example 3/3 on the last of 25 lines.
    GameUtil.drawSoftKeys(g, "确定", new StringBuffer(7)
        .append(pageIndex + 1).append("/").append(pageCount + 1)
        .toString(), 0);
  }

  private void updateText() {
    if ((MainCanvas.isJustPressed(4096))
        || (MainCanvas.isJustPressed(512))) {
      // Page changes are clamped to 0..pageCount, with no wrap.
      this.pageIndex += 1;
      if (this.pageIndex >= this.pageCount + 1) {
        this.pageIndex = this.pageCount;
        return;
      }
    } else if ((MainCanvas.isJustPressed(2048))
        || (MainCanvas.isJustPressed(8))) {
      this.pageIndex -= 1;
      if (this.pageIndex <= 0) {
        this.pageIndex = 0;
        return;
      }
    } else if ((MainCanvas.isJustPressed(32768))
        || (MainCanvas.isJustPressed(64))
        || (MainCanvas.isJustPressed(262144))) {
      // Goes back to the previousScreen that showText stored.
      releaseText();
      GameState.setState(GameState.previousScreen);
    }
  }

  private void releaseText() {
    title = null;
    lines = null;
    pageIndex = 0;
    // Clears the waiting flag on GameState.eventRunner.
    GameState.eventRunner.waiting = false;
    System.gc();
  }

  private static void updateUnsupported() {
    if (MainCanvas.isAnyKeyHeld()) {
      GameState.setState(9);
    }
  }

  /**
   * States not listed here are not updated.
   */
  public final void update() {
    switch (GameState.currentState) {
    case 0:
      updateSplash();
      return;
    case 1:
      updateSoundPrompt();
      return;
    case 2:
      updateScene();
      return;
    case 3:
      updateMenu();
      return;
    case 4:
    case 6:
      updateText();
      return;
    case 5:
      updateSoundSettings();
      return;
    case 36:
      updateCharacter();
      break;
    case 40:
      updateUnsupported();
    }
  }

  public final void paint(Graphics g) {
    switch (GameState.currentState) {
    case 0:
      paintSplash(g);
      return;
    case 1:
      paintSoundPrompt(g);
      return;
    case 2:
      paintScene(g);
      return;
    case 3:
      paintMenuList(g);
      return;
    case 4:
    case 6:
      paintText(g);
      return;
    case 5:
      paintSoundSettings(g);
      return;
    case 36:
      paintCharacterInfo(g);
      break;
    case 40:
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(0xffffff);
      g.drawString("请在手机上运行游戏！", 0, 0, 0);
    }
  }

  private void paintCharacterInfo(Graphics g) {
    npcSprite.draw(g);
    // Centres the portrait's source rectangle horizontally: (240 - width) >> 1.
    GameUtil.drawImageRegion(g, portrait, (240 - portWidth) >> 1, 20, portSrcX, portSrcY, portWidth, portHeight, 0);
    g.setColor(0xffffff);

    // The clip matches the 142-pixel wrap width and the 136-pixel height checked in
    // loadCharacterInfo.
    g.setClip(49, 114, 142, 136);
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], 49, textY + i * TextMetrics.lineHeight, 0);
    }
    g.setClip(0, 0, 240, 320);
    // Anchor 40 is RIGHT|BOTTOM, so the name ends at x 196.
    g.drawString(npcName, 196, 100, 40);
    if (GameState.panelFocus == 0) {
      g.setColor(0xffff00);
      g.fillTriangle(12, 160, 24, 155, 24, 165);
      g.fillTriangle(228, 160, 216, 155, 216, 165);
    }
  }

  public final void initCharacter() {
    GameState.previousScreen = GameState.currentState;
    npcSprite = new CharacterSprite((byte) 9);
    loadCharacterInfo();
  }

  /**
   * Reads /npc/<npcIndex>.info: a UTF name, a head id byte, four shorts for the portrait's source
   * rectangle, and a UTF description. npcIndex 3 reads /npc/3.info, and the StringBuffer is then
   * reused for /head/<id>.
   */
  private void loadCharacterInfo() {
    StringBuffer sb = new StringBuffer("/npc/");
    sb.append(GameState.npcIndex);
    sb.append(".info");
    DataInputStream dis = new DataInputStream("".getClass()
        .getResourceAsStream(sb.toString()));
    try {
      npcName = dis.readUTF();
      byte headId = dis.readByte();
      sb.delete(0, sb.length());
      sb.append("/head/");
      sb.append(headId);
      portrait = GameUtil.loadImage(sb.toString());
      portSrcX = dis.readShort();
      portSrcY = dis.readShort();
      portWidth = dis.readShort();
      portHeight = dis.readShort();
      String s = dis.readUTF();
      dis.close();
      lines = GameUtil.wrapText(TextMetrics.font, s, 142);
      // text taller than the 136px box scrolls upward from below it
      if (lines.length * TextMetrics.lineHeight > 136) {
        scrollable = true;
        // 114 + 68 starts the text at the middle of the box.
        textY = 114 + 68;
      } else {
        scrollable = false;
        textY = 114;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void updateCharacter() {
    // Scrolls one pixel per frame; once the last line is above the box top at 114, the text
    // restarts at 250, the box bottom (114 + 136).
    if (scrollable) {
      textY--;
      if (textY + lines.length * TextMetrics.lineHeight < 114) {
        textY = 250;
      }
    }

    if (GameState.panelFocus == 0) {
      if ((MainCanvas.isJustPressed(16384))
          || (MainCanvas.isJustPressed(128))) {
        // Cycles through the sixteen entries 0..15 and reloads the panel.
        GameState.npcIndex++;
        if (GameState.npcIndex == 16) {
          GameState.npcIndex = 0;
        }
        loadCharacterInfo();
        return;
      }
      if ((MainCanvas.isJustPressed(8192))
          || (MainCanvas.isJustPressed(32))) {
        GameState.npcIndex--;
        if (GameState.npcIndex < 0) {
          GameState.npcIndex = 15;
        }
        loadCharacterInfo();
        return;
      }
      if ((MainCanvas.isJustPressed(262144))
          || (MainCanvas.isJustPressed(524288))
          || (MainCanvas.isJustPressed(32768))) {
        releaseCharacter();
        return;
      }
    } else {
      if ((MainCanvas.isJustPressed(262144))
          || (MainCanvas.isJustPressed(524288))
          || (MainCanvas.isJustPressed(32768))) {
        GameState.eventRunner.waiting = false;
        releaseCharacter();
      }
    }
  }

  private void releaseCharacter() {
    if (npcSprite != null) {
      npcSprite.release();
    }
    npcSprite = null;
    portrait = null;
    lines = null;
    GameState.setState(GameState.previousScreen);
    // Returning to state 10 also makes GameState.menuScreen drop all of its resources.
    if (GameState.currentState == 10) {
      GameState.menuScreen.releaseAll();
    }
  }

  /**
   * Shows page id of /tips.bin in the text viewer; its confirm returns to returnState. The flag
   * that asked for the page is cleared.
   */
  public final void openScreen(int id, int returnState) {
    DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/tips.bin"));
    try {
      String s = null;
      // The strings are read in order, so id 2 reads three of them and keeps the third.
      for (int i = 0; i <= id; i++) {
        s = is.readUTF();
      }
      showText(s, returnState, null);
      // Set directly, not through setState.
      GameState.currentState = 6;
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Ids 1 and 6 clear no flag.
    switch (id) {
    case 0: GameState.requestItem = false; break;
    case 2: GameState.requestSave = false; break;
    case 3: GameState.pendingReturn = false; break;
    case 4: GameState.requestBattle = false; GameState.requestMenu = false; break;
    case 5: GameState.requestInfo = false; break;
    case 7: GameState.unlockChanged = false; break;
    case 8: GameState.requestLoad = false; break;
    case 9: GameState.requestShop = false; break;
    case 10: GameState.requestEquip = false; break;
    case 11: GameState.requestHome = false; break;
    case 12: GameState.requestTown = false; break;
    }
  }

  /**
   * Works like initHelp, reading /about.bin with its own title.
   */
  public final void initAbout() {
    DataInputStream is = new DataInputStream(getClass()
        .getResourceAsStream("/about.bin"));
    try {
      showText(is.readUTF(), GameState.currentState, "关于隋唐");
      is.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
