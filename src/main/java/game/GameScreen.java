/*
 * Runs the game's menu screens. An integer screen id decides three things: which labels buildMenu
 * puts into menuItems, how paint draws them, and how update and handleSelect react to keys. Each
 * frame, update reads the per-key press counts in GameMIDlet, moves selectedIndex and passes
 * confirm presses to handleSelect. handleSelect changes screens through pushScreen, popScreen or
 * replaceScreen, and each of these calls resetScreen to clear and rebuild the items. screenHistory
 * is a stack of earlier screen ids that back navigation pops. The online ranking screens run
 * blocking request loops that start a RequestTask thread, wait behind a dialog, and let
 * handleResponse decide whether to retry.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  /**
   * Static, so the value survives a new GameScreen; the constructor builds the menu for whatever
   * screen id this holds at that moment.
   */
  public static int currentScreen;
  public int selectedIndex;
  /**
   * Labels of the current screen, in display order. On several screens handleSelect compares these
   * strings with GameMIDlet.menuLabels to choose an action, so a label's text also serves as its
   * action key.
   */
  public Vector menuItems;
  /**
   * Stack of Integer screen ids: pushScreen appends the screen being left and popScreen removes
   * the last one. paint draws the back sprite only while it is non-empty.
   */
  public Vector screenHistory;
  private String title;
  /**
   * Records which of the first three main-menu entries started the flow (0, 1 or 2); the value 2
   * sends car selection on to screen 13 instead of screen 2.
   */
  public static int menuChoice;
  public static int selectedCar;
  public static int selectedTrack;
  /**
   * Sum of the time deltas update receives while screen 1 or 2 is shown; it is used as the spin
   * angle of the 3D model.
   */
  private int elapsedTime;
  /**
   * Scene node that screens 1 and 2 reposition with setPlacement, and whose transform update
   * rebuilds every frame to spin the model.
   */
  private Node engine;
  /**
   * Left and right keys move the selection and clamp at both ends of the list.
   */
  private boolean horizontalNav;
  /**
   * Up and down keys move the selection, wrap around the list ends, and restart the spin and
   * marquee timers.
   */
  private boolean verticalNav;
  public int previousIndex;
  /**
   * When set, paint draws only a compact, vertically centred list over whatever is already on
   * screen, instead of the full menu layout.
   */
  private boolean listMode;
  /**
   * Vertical scroll of the table screens in pixels; update keeps it between 0 and scrollMax, or at
   * 0 when scrollMax is negative.
   */
  public int scrollOffset;
  public int scrollMax;
  public Image backgroundImage;
  /**
   * Pixel height of one table row: 20 for the standings screens and 40 for the online ranking.
   */
  public int rowHeight;
  /**
   * Source rectangles {x, y, width, height} inside ticksImage, filled by the static block; paint
   * positions the sprites using their widths and heights.
   */
  public static final byte[][] spriteRects;
  /**
   * Eight 18x12 cells stacked down flagsImage at y = 0, 12, ... 84, indexed by driver number.
   */
  private static final byte flagRects[][] = { { 0, 0, 18, 12 }, { 0, 12, 18, 12 }, { 0, 24, 18, 12 }, { 0, 36, 18, 12 }, { 0, 48, 18, 12 }, { 0, 60, 18, 12 }, { 0, 72, 18, 12 }, { 0, 84, 18, 12 } };
  /**
   * An x,y pair for each selectable entry on screen 13, as pixel offsets from the map image's
   * top-left corner; paint marks the pair at selectedIndex*2 with a red square.
   */
  private static final byte driverMapSpots[] = { 50, 15, 29, 8, 9, 10, 28, 12, 24, 8, 32, 18, 26, 17, 15, 28 };
  /**
   * Points awarded for finishing positions one to eight; screen 10 shows them and addToSlot adds
   * them to the standings.
   */
  public static final byte racePoints[] = { 10, 8, 7, 6, 5, 4, 3, 2 };
  /**
   * Driver of each standings row, copied from the even slots of GameMIDlet.standings.
   */
  public static byte rowDrivers[] = new byte[8];
  /**
   * Score of each standings row, copied from the odd slots of GameMIDlet.standings.
   */
  public static int rowScores[] = new int[8];
  /**
   * Row whose driver equals GameMIDlet.playerDriver; drawRow highlights it. If no row matches, the
   * previous value is kept.
   */
  public static byte playerRow;
  /**
   * Set to -250 or 250 by vertical navigation. update eases it back to 0 before accepting other
   * input on screen 13, and paint turns the flag ring in proportion to it.
   */
  public int spinOffset;
  public static boolean cheatActivated = false;
  /**
   * Key indices, as positions in GameMIDlet.keyPressCount, that must arrive in this order; a wrong
   * key resets cheatProgress to 0.
   */
  public static int cheatSequence[] = { 7, 0, 4, 2, 2, 2, 4, 0 };
  public int cheatProgress;
  /**
   * Frames since the screen was rebuilt or the selection moved vertically; it drives the label
   * marquee.
   */
  private int frameCounter;
  /**
   * Four ranking lists read by readRanking; on screen 15 selectedIndex picks which list is shown.
   */
  public Entry entries[][];
  /**
   * Counts painted frames on the scrolling screens; the scroll arrows show while blinkTick % 50 is
   * above 25, which is 24 frames out of every 50.
   */
  private int blinkTick;
  /**
   * Horizontal offsets from a table's left edge, used by drawRow and paint to place the flag and
   * the value panels.
   */
  public static int iconOffsetX;
  public static int valueStartX;
  public static int valueEndX;
  /**
   * Table width, used to centre the standings rows on screen.
   */
  public static int tableWidth;
  /**
   * Ranking type written by writeRankingRequest; screen 4 sets it to 1 or 2.
   */
  public int requestType;
  /**
   * Name typed by the player or offered by the server; registerName sends it and the error
   * handlers clear it.
   */
  public String pendingName;

  /**
   * One row of an online ranking: its position, three bytes of code text, the player name and a
   * score that drawRow shows as a time or as a plain number.
   */
  public static final class Entry {
    public int rank;
    public String code;
    public String name;
    public int score;
  }

  /**
   * Builds the menu for the current static screen id after registering the node with the renderer,
   * so screens 1 and 2 can draw around it at once.
   */
  public GameScreen() {
    cheatProgress = 0;
    if (screenHistory == null) {
      screenHistory = new Vector();
    }
    menuItems = new Vector();
    engine = new Node(10, 30000, 512, 4096);
    Renderer3D.setScene(engine);
    resetScreen(currentScreen);
  }

  /**
   * Puts all per-screen state back to its defaults and then lets buildMenu override them. The old
   * selection is kept in previousIndex, and the new screen always starts on item 0.
   */
  private void resetScreen(int screen) {
    frameCounter = 0;
    verticalNav = true;
    horizontalNav = false;

    menuItems.removeAllElements();
    previousIndex = selectedIndex;
    selectedIndex = 0;
    currentScreen = screen;
    listMode = false;
    backgroundImage = GameMIDlet.menuBackground;
    title = "";

    buildMenu(screen);
  }

  /**
   * Fills menuItems for one screen and sets that screen's title, background, navigation mode and
   * table metrics. Item order matters: screens 4, 10, 11, 12, 13, 14 and 16 act on the selected
   * index rather than on the label text.
   */
  private void buildMenu(int screen) {
    switch (screen) {
      // The main menu adds some entries only when a flag is set, so positions shift; this is why
      // handleSelect on this screen matches by text.
      case 0: // '\0'
        backgroundImage = GameMIDlet.coverImage;
        addMenuItem(GameMIDlet.menuLabels[2]);
        addMenuItem(GameMIDlet.menuLabels[1]);
        addMenuItem(GameMIDlet.menuLabels[0]);

        if (GameMIDlet.rankingEnabled) {
          addMenuItem(GameMIDlet.menuLabels[3]);
        }

        addMenuItem(GameMIDlet.menuLabels[4]);
        addMenuItem(GameMIDlet.menuLabels[9]);

        if (GameMIDlet.buyEnabled) {
          addMenuItem(GameMIDlet.menuLabels[70]);
        }

        addMenuItem(GameMIDlet.menuLabels[10]);
        addMenuItem(GameMIDlet.menuLabels[5]);
        break;

      case 1: // '\001'
        title = GameMIDlet.menuLabels[38];
        addMenuItem(GameMIDlet.menuLabels[14]);
        addMenuItem(GameMIDlet.menuLabels[15]);
        addMenuItem(GameMIDlet.menuLabels[16]);
        addMenuItem(GameMIDlet.menuLabels[17]);
        engine.setPlacement(10, 30000, 512, 4096);
        Renderer3D.setAmbientIntensity(0x0);
        Renderer3D.setParallelLightIntensity(0x0);
        break;

      // One entry per track. The first track's model is loaded here because selectedIndex starts
      // at 0; update loads the others when the selection changes.
      case 2: // '\002'
        title = GameMIDlet.menuLabels[39];

        for (int i = 0; i < GameMIDlet.trackCount; i++) {
          addMenuItem(GameMIDlet.menuLabels[52 + i]);
        }
        engine.setPlacement(10, 30000, 256, 4096);
        GameMIDlet.menuTrack.load(ResourceLoader.getInstance().loadBytes("circ0.ci"));
        break;

      case 3: // '\003'
        backgroundImage = GameMIDlet.coverImage;
        // Built as "<label> <on/off text>", so handleSelect recognises the entry with startsWith
        // and rebuilds it after each toggle.
        addMenuItem((new StringBuffer())
            .append(GameMIDlet.menuLabels[6])
            .append(" ")
            .append(GameMIDlet.soundOn ? GameMIDlet.menuLabels[7] : GameMIDlet.menuLabels[8])
            .toString());
        addMenuItem((new StringBuffer())
            .append(GameMIDlet.menuLabels[72])
            .append(" ")
            .append(GameMIDlet.vibrateOn ? GameMIDlet.menuLabels[7] : GameMIDlet.menuLabels[8])
            .toString());
        addMenuItem(GameMIDlet.menuLabels[66]);
        break;

      case 4: // '\004'
        addMenuItem(GameMIDlet.menuLabels[49]);
        addMenuItem(GameMIDlet.menuLabels[50]);
        break;

      // Pause list over the race: it moves with left and right and is drawn in list mode. The two
      // extra entries appear only once the key sequence has been entered.
      case 5: // '\005'
        addMenuItem(GameMIDlet.menuLabels[11]);
        addMenuItem(GameMIDlet.menuLabels[45]);
        addMenuItem((new StringBuffer())
            .append(GameMIDlet.menuLabels[6])
            .append(" ")
            .append(GameMIDlet.soundOn ? GameMIDlet.menuLabels[7] : GameMIDlet.menuLabels[8])
            .toString());
        addMenuItem((new StringBuffer())
            .append(GameMIDlet.menuLabels[72])
            .append(" ")
            .append(GameMIDlet.vibrateOn ? GameMIDlet.menuLabels[7] : GameMIDlet.menuLabels[8])
            .toString());
        addMenuItem(GameMIDlet.menuLabels[69]);

        if (cheatActivated) {
          addMenuItem("WIN RACE ");
          addMenuItem("LOST RACE");
        }
        horizontalNav = true;
        verticalNav = false;
        listMode = true;
        break;

      case 7: // '\007'
        listMode = true;
        break;

      case 12: // '\f'
        backgroundImage = GameMIDlet.coverImage;
        addMenuItem(GameMIDlet.menuLabels[11]);
        addMenuItem(GameMIDlet.menuLabels[26]);
        break;

      case 9: // '\t'
      case 8: // '\b'
        addMenuItem(GameMIDlet.menuLabels[19]);
        addMenuItem(GameMIDlet.menuLabels[20]);
        horizontalNav = true;
        verticalNav = false;
        listMode = true;
        break;

      // Standings after a race are rebuilt from the saved game data, so they reflect the points
      // that screen 10 has just added and saved.
      case 11: // '\v'
        rowHeight = 20;
        title = GameMIDlet.menuLabels[41];
        GameMIDlet.loadGameData();
        // standings holds driver,score pairs: slot i*2 is a driver and slot i*2+1 is that driver's
        // points.
        for (int i = 0; i < 8; i++) {
          rowDrivers[i] = GameMIDlet.standings[i * 2];
          rowScores[i] = GameMIDlet.standings[i * 2 + 1];
        }
        for (byte slot = 0; slot < 8; slot++) {
          if (GameMIDlet.standings[slot * 2] == GameMIDlet.playerDriver) {
            playerRow = slot;
          }
        }
        selectedTrack = GameMIDlet.racesRun;
        selectedCar = GameMIDlet.championshipCar;
        addMenuItem(GameMIDlet.menuLabels[11]);
        addMenuItem((new StringBuffer())
            .append(GameMIDlet.menuLabels[23])
            .toString());
        // The visible list is the screen height minus the 19-pixel bars at the top and bottom.
        int listHeight = MainCanvas.screenHeight - 38;
        // One extra row for the header panels. For example, with a height of 208: listHeight is
        // 170, the content is 20*9 = 180, so scrollMax is 10.
        scrollMax = rowHeight * (rowScores.length + 1) - listHeight;
        scrollOffset = 0;
        break;

      case 13: // '\r'
        title = GameMIDlet.menuLabels[40];
        for (int i = 0; i < 8; i++) {
          addMenuItem(GameMIDlet.menuLabels[27 + i]);
        }
        spinOffset = 0;
        break;

      case 14: // '\016'
        backgroundImage = GameMIDlet.coverImage;
        addMenuItem(GameMIDlet.menuLabels[35]);
        addMenuItem(GameMIDlet.menuLabels[36]);
        addMenuItem(GameMIDlet.menuLabels[37]);
        break;

      // Shows race results with the header panels and one confirm entry; the table reuses
      // rowDrivers and rowScores as they were last filled.
      case 10: // '\n'
        rowHeight = 20;
        title = GameMIDlet.menuLabels[41];
        RaceGame.startTransition(0, 0);
        addMenuItem(GameMIDlet.menuLabels[11]);
        int listHeight1 = MainCanvas.screenHeight - 38;
        scrollMax = rowHeight * (rowScores.length + 1) - listHeight1;
        scrollOffset = 0;
        break;

      case 6: // '\006'
        addMenuItem(GameMIDlet.menuLabels[19]);
        addMenuItem(GameMIDlet.menuLabels[20]);
        horizontalNav = false;
        verticalNav = true;
        break;

      // Requires entries to be filled; the callers reach pushScreen(15) only after a request has
      // run and the screen has not fallen back to 0.
      case 15: // '\017'
        addMenuItem(GameMIDlet.menuLabels[46]);
        addMenuItem(GameMIDlet.menuLabels[35]);
        addMenuItem(GameMIDlet.menuLabels[36]);
        addMenuItem(GameMIDlet.menuLabels[37]);
        rowHeight = 40;
        title = GameMIDlet.menuLabels[41];
        RaceGame.startTransition(0, 0);
        int listHeight2 = MainCanvas.screenHeight - 38;
        // Sized for list 0, the one selected first; update recomputes it when another list is
        // selected.
        scrollMax = rowHeight * (entries[0].length + 1) - listHeight2;
        scrollOffset = 0;
        break;

      case 16: // '\020'
        addMenuItem(MainCanvas.langNames[0]);
        addMenuItem(MainCanvas.langNames[1]);
        addMenuItem(MainCanvas.langNames[2]);
        addMenuItem(MainCanvas.langNames[3]);
        addMenuItem(MainCanvas.langNames[4]);
        horizontalNav = true;
        verticalNav = true;
        break;

      // Resets the history to a lone main-menu entry so that backing out of the following ranking
      // flow returns to the main menu.
      case 17: // '\021'
        screenHistory.removeAllElements();
        screenHistory.addElement(new Integer(0));
        addMenuItem(GameMIDlet.menuLabels[49]);
        addMenuItem(GameMIDlet.menuLabels[50]);
        break;
    }
  }

  /**
   * Appends a label and returns its index; the callers here do not use the index.
   */
  private int addMenuItem(String s) {
    menuItems.addElement(s);
    return menuItems.size() - 1;
  }

  /**
   * Draws the current screen; several blocks below depend on the screen id and on which of them
   * ran before.
   */
  public final void paint(Graphics g) {
    // During phase 1 of a RaceGame transition only screen 5 is drawn.
    if (RaceGame.transitionPhase == 1 && currentScreen != 5) {
      return;
    }

    // Screen 6 draws only the bottom bar, with the selected label and its arrows, over what is
    // already on screen.
    if (currentScreen == 6) {
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.setColor(0xff202020);
      g.fillRect(0, MainCanvas.screenHeight - 19, MainCanvas.screenWidth, 19);
      int centerX = MainCanvas.screenWidth >> 1;
      int i1 = (MainCanvas.screenHeight - 19) + 3;
      // Width left for the label once the four edge sprites are taken away.
      int j1 = MainCanvas.screenWidth - spriteRects[0][2] - spriteRects[1][2] - spriteRects[3][2] - spriteRects[4][2];
      // Here the wrap width is the screen width, so the first line's measured width, element
      // [0][2], can never exceed the screen.
      short a1[][] = GameMIDlet.smallFont.wrapLines((((String) menuItems.elementAt(selectedIndex))).toCharArray(), MainCanvas.screenWidth);
      if (a1[0][2] < j1) {
        GameMIDlet.smallFont.drawText(g, ((String) menuItems.elementAt(selectedIndex)), centerX, i1, 17);
      } else {
        short word0 = GameMIDlet.smallFont.wrapLines(" - ".toCharArray(), MainCanvas.screenWidth)[0][2];
        g.setClip(spriteRects[0][2] + spriteRects[3][2], 0, j1, MainCanvas.screenHeight);
        // Marquee: the text is held still for 10 frames and then slides one pixel per frame,
        // wrapping every textWidth + separatorWidth pixels. For example, with widths 100 and 12 it
        // restarts at frame 122.
        int i2 = spriteRects[0][2] + spriteRects[3][2] - RaceGame.floorMod(frameCounter >= 10 ? frameCounter - 10 : 0, a1[0][2] + word0);
        GameMIDlet.smallFont.drawText(g, ((String) menuItems.elementAt(selectedIndex)), i2, i1, 20);
        // A second copy with the " - " separator follows directly after the first, so the loop
        // looks continuous inside the clip.
        GameMIDlet.smallFont.drawText(g, (new StringBuffer()).append(" - ").append((String) menuItems.elementAt(selectedIndex)).toString(), i2 + a1[0][2], i1, 20);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }
      RaceGame.drawSprite(g, GameMIDlet.ticksImage, spriteRects[3], 1, (MainCanvas.screenHeight - spriteRects[3][3]) - 4);
      int j2 = (MainCanvas.screenHeight - spriteRects[0][3]) - 3;
      int k2;
      int l2;
      if (a1[0][2] < j1) {
        // Short labels are centred, with the arrows just outside each end; long labels put the
        // arrows at fixed positions at the edges.
        k2 = (centerX - (a1[0][2] >> 1) - spriteRects[0][2]) - 2;
        l2 = (centerX + (a1[0][2] >> 1)) + 2;
      } else {
        k2 = spriteRects[3][2];
        l2 = (MainCanvas.screenWidth - spriteRects[4][2]) - spriteRects[3][2];
      }
      RaceGame.drawSprite(g, GameMIDlet.ticksImage, spriteRects[0], k2, j2);
      RaceGame.drawSprite(g, GameMIDlet.ticksImage, spriteRects[1], l2, j2);
      return;
    }

    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

    // List mode draws no bars, title or background.
    if (listMode) {
      if (menuItems.size() == 0) {
        return;
      }
      // Centres the block vertically; for example, with a height of 208, a line height of 10 and 5
      // items, it starts at 104 - 25 = 79.
      int k = (MainCanvas.screenHeight >> 1) - ((GameMIDlet.smallFont.lineHeight * menuItems.size()) >> 1);
      g.setColor(0xff000000);
      g.fillRect(0, k, MainCanvas.screenWidth, 1 + GameMIDlet.smallFont.lineHeight * menuItems.size());
      for (int i4 = 0; i4 < menuItems.size(); i4++) {
        if (i4 == selectedIndex) {
          g.setColor(0xff74a46b);
          g.fillRect(0, k, MainCanvas.screenWidth, 1 + GameMIDlet.smallFont.lineHeight);
        }
        GameMIDlet.smallFont.drawText(g, (String) menuItems.elementAt(i4), MainCanvas.screenWidth >> 1, k, 17);
        k += GameMIDlet.smallFont.lineHeight;
      }
      return;

    } else {

      g.setColor(0xff000000);
      g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      // Anchor 3 is horizontal plus vertical centre, so the background is centred on the screen.
      g.drawImage(backgroundImage, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 3);

      RaceGame.drawFramedImage(g, GameMIDlet.stripes, -2, 0, MainCanvas.screenWidth + 4, 19);

      // The language screen shows the prompt for the highlighted language as its title, so the
      // title changes as the selection moves.
      if (currentScreen == 16) {
        GameMIDlet.normalFont.drawText(g, MainCanvas.langPrompts[selectedIndex], MainCanvas.screenWidth >> 1, 9, 3);
      } else {
        GameMIDlet.smallFont.drawText(g, title, MainCanvas.screenWidth >> 1, 9, 3);
      }

      RaceGame.drawFramedImage(g, GameMIDlet.stripes, -2, MainCanvas.screenHeight - 19, MainCanvas.screenWidth + 4, 19);
      int centerX = MainCanvas.screenWidth >> 1;
      int y = (MainCanvas.screenHeight - 19) + 3;
      int availableWidth = MainCanvas.screenWidth - spriteRects[0][2] - spriteRects[1][2] - spriteRects[3][2] - spriteRects[4][2];

      // Measured at a width of 500, so a long label stays on one line and its full width decides
      // whether the marquee is used.
      short word1[][] = GameMIDlet.smallFont.wrapLines((((String) menuItems.elementAt(selectedIndex))).toCharArray(), 500);
      if (word1[0][2] < availableWidth) {
        GameMIDlet.smallFont.drawText(g, ((String) menuItems.elementAt(selectedIndex)), centerX, y, 17);
      } else {
        short word2 = GameMIDlet.smallFont.wrapLines(" - ".toCharArray(), MainCanvas.screenWidth)[0][2];
        g.setClip(spriteRects[0][2] + spriteRects[3][2], 0, availableWidth, MainCanvas.screenHeight);
        // Same marquee as on screen 6: a 10-frame hold, then scrolling that wraps at the label
        // width plus the separator width.
        int i5 = (spriteRects[0][2] + spriteRects[3][2]) - RaceGame.floorMod(frameCounter >= 10 ? frameCounter - 10 : 0, word1[0][2] + word2);
        GameMIDlet.smallFont.drawText(g, ((String) menuItems.elementAt(selectedIndex)), i5, y, 20);
        GameMIDlet.smallFont.drawText(g, (new StringBuffer()).append(" - ").append((String) menuItems.elementAt(selectedIndex)).toString(), i5 + word1[0][2], y, 20);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }

      // Locked entries show the lock sprite in the bottom-left corner instead of the normal
      // confirm sprite.
      if (!isLocked()) {
        RaceGame.drawSprite(g, GameMIDlet.ticksImage, spriteRects[3], 1, (MainCanvas.screenHeight - spriteRects[3][3]) - 4);
      } else {
        drawLockIcon(g);
      }

      if (screenHistory.size() > 0) {
        RaceGame.drawSprite(g, GameMIDlet.ticksImage, spriteRects[4], (MainCanvas.screenWidth - spriteRects[4][2]) - 1, (MainCanvas.screenHeight - spriteRects[4][3]) - 4);
      }

      if (isLocked()) {
        drawLockIcon(g);
      }

      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      int l;
      int i3;
      int j3;

      // Car selection: a stats box, a grey band with white edge lines through the centre, then the
      // spinning 3D car drawn over it.
      if (currentScreen == 1) {
        drawButton(g, 2, 21, MainCanvas.screenWidth - 4, 20);
        i3 = (MainCanvas.screenHeight >> 1) + 15;
        // The band's height is one sixteenth of the screen height, and it is centred 15 pixels
        // below the middle.
        j3 = MainCanvas.screenHeight >> 4;
        g.setColor(0xff323232);
        g.fillRect(0, i3 - (j3 >> 1), MainCanvas.screenWidth, j3);
        g.setColor(0xffffffff);
        g.drawLine(0, (i3 - (j3 >> 1)) + 1, MainCanvas.screenWidth, (i3 - (j3 >> 1)) + 1);
        g.drawLine(0, ((i3 - (j3 >> 1)) + j3) - 2, MainCanvas.screenWidth, ((i3 - (j3 >> 1)) + j3) - 2);
        Renderer3D.render(g);
        // Lighting is on exactly when the shown car is beyond unlockLevel and the key sequence has
        // not been entered.
        Renderer3D.setLightingEnabled(selectedIndex > GameMIDlet.unlockLevel && !cheatActivated);
        Car.renderWheels(GameMIDlet.menuCars[selectedIndex].pose, 0, GameMIDlet.wheel, 0, selectedIndex);
        Renderer3D.flushGraphics();
        GameMIDlet.menuCars[selectedIndex].render();
        Renderer3D.endFrame(g);
      }

      if (currentScreen == 2) {
        // For example, a height of 208 gives l = 8*14 = 112: a black band, a light band and a thin
        // white strip l/8 pixels high, all centred.
        l = ((MainCanvas.screenHeight / 24) * 14);
        g.setColor(0xff000000);
        g.fillRect(0, (MainCanvas.screenHeight - (l + 6)) >> 1, MainCanvas.screenWidth, l + 6);
        g.setColor(0xffdddddd);
        g.fillRect(0, (MainCanvas.screenHeight - l) >> 1, MainCanvas.screenWidth, l);
        g.setColor(0xffffffff);
        g.fillRect(0, (MainCanvas.screenHeight - (l >> 3)) >> 1, MainCanvas.screenWidth, l >> 3);
        Renderer3D.render(g);
        Renderer3D.camera.scale(50, 50, 50);
        GameMIDlet.menuTrack.renderAll();
        Renderer3D.endFrame(g);
      }

      // Standings tables are clipped to the area between the top and bottom bars; the header
      // panels sit one row above the first data row.
      if (currentScreen == 10 || currentScreen == 11) {
        g.setClip(0, 19, MainCanvas.screenWidth, MainCanvas.screenHeight - 38);
        l = tableWidth;
        i3 = MainCanvas.screenWidth / 2 - l / 2;
        // Both the header and the rows move up by scrollOffset; row j is drawn at 19 +
        // (j+1)*rowHeight.
        j3 = 19 - scrollOffset;

        if (currentScreen == 10) {
          RaceGame.drawLabelPanel(g, GameMIDlet.stripes, GameMIDlet.menuLabels[24], GameMIDlet.normalFont, (i3 + valueStartX) - 2, j3 + (rowHeight - 12) / 2, 42, 12);
          RaceGame.drawLabelPanel(g, GameMIDlet.stripes, GameMIDlet.menuLabels[25], GameMIDlet.normalFont, (i3 + valueEndX) + 4, j3 + (rowHeight - 12) / 2, 42, 12);
        } else if (currentScreen == 11) {
          RaceGame.drawLabelPanel(g, GameMIDlet.stripes, GameMIDlet.menuLabels[25], GameMIDlet.normalFont, i3 + valueEndX, j3 + (rowHeight - 12) / 2, 42, 12);
        }

        for (int j4 = 0; j4 < 8; j4++) {
          drawRow(g, j4, MainCanvas.screenWidth / 2 - l / 2, 19 + (j4 + 1) * rowHeight - scrollOffset);
        }
      }

      // Online ranking rows start at the top of the list, with no header row.
      if (currentScreen == 15) {
        g.setClip(0, 19, MainCanvas.screenWidth, MainCanvas.screenHeight - 38);
        for (int k4 = 0; k4 < entries[selectedIndex].length; k4++) {
          // Matches the player's own entry when it is the last row and its rank is beyond its list
          // position. For example, the player ranked 57th is returned as entry 10 of 10.
          if (entries[selectedIndex][k4].name.equals((new StringBuffer()).append(GameMIDlet.playerName).toString()) && k4 == entries[selectedIndex].length - 1 && entries[selectedIndex][k4].rank > k4 + 1) {
            g.setColor(0xff000000);
            // Three short dashes drawn a quarter row down mark the gap in rank.
            int l5 = 19 + k4 * rowHeight - scrollOffset + (rowHeight >> 2);
            int k6 = (MainCanvas.screenWidth >> 1) - 8;
            g.drawLine(k6, l5, k6 + 2, l5);
            g.drawLine(k6 + 4, l5, k6 + 6, l5);
            g.drawLine(k6 + 8, l5, k6 + 10, l5);
            // That row is pushed down half a row, under the dashes, so it reads as separate from
            // the top entries.
            drawRow(g, k4, MainCanvas.screenWidth / 2 - tableWidth / 2, 19 + k4 * rowHeight - scrollOffset + (rowHeight >> 1));
            continue;
          }
          drawRow(g, k4, MainCanvas.screenWidth / 2 - tableWidth / 2, 19 + k4 * rowHeight - scrollOffset);
        }
      }

      // The blinking scroll arrows appear only when the content is taller than the visible area.
      if (currentScreen == 15 || currentScreen == 10 || currentScreen == 11) {
        if (scrollMax > 0) {
          blinkTick++;
          if (blinkTick % 50 > 25) {
            RaceGame.drawSprite(g, GameMIDlet.ticksImage, spriteRects[6], MainCanvas.screenWidth - spriteRects[6][2], 19);
            RaceGame.drawSprite(g, GameMIDlet.ticksImage, spriteRects[7], MainCanvas.screenWidth - spriteRects[7][2], (MainCanvas.screenHeight - spriteRects[7][3]) - 19);
          }
        }
      }

      // Driver choice: a ring of eight flags around the map, turning with spinOffset.
      if (currentScreen == 13) {
        g.drawImage(GameMIDlet.mapImage, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 3);
        int l4 = (MainCanvas.screenWidth >> 1) - 11;
        // The ring's vertical radius is the half-height less the top bar and a margin; it is
        // capped below at the map's half height plus one flag height.
        int i5 = ((MainCanvas.screenHeight >> 1) - 19 - 8) - 2;
        int j5 = (GameMIDlet.mapImage.getHeight() >> 1) + flagRects[0][3];
        if (i5 > j5) {
          i5 = j5;
        }
        for (int k5 = 0; k5 < 8; k5++) {
          // The flags sit one angle step apart. Because spinOffset is scaled by step/250, the
          // value 250 set by navigation turns the ring by exactly one step.
          int i6 = 46080 * k5 - 92160 + (spinOffset * 46080) / 250;
          // The cos and sin products are shifted right by 10 bits to get pixel offsets from the
          // centre.
          int l6 = ((int) (l4 * RaceGame.cos(i6))) >> 10;
          int i7 = ((int) (i5 * RaceGame.sin(i6))) >> 10;
          // The flag shown in slot k5 is offset by the selection, so the selected driver's flag
          // arrives at the same slot every time.
          byte abyte0[] = flagRects[RaceGame.floorMod(k5 + selectedIndex, 8)];
          RaceGame.drawSprite(g, GameMIDlet.flagsImage, abyte0, (l6 + (MainCanvas.screenWidth >> 1)) - (flagRects[k5][2] >> 1), (i7 + (MainCanvas.screenHeight >> 1)) - (abyte0[3] >> 1));
        }
        g.setColor(0xffff0000);
        // A red 4x4 square marks the selected driver's map spot, converted from map coordinates to
        // screen coordinates through the centred map image.
        g.fillRect(((driverMapSpots[selectedIndex * 2] + (MainCanvas.screenWidth >> 1)) - (GameMIDlet.mapImage.getWidth() >> 1)) - 2, ((driverMapSpots[selectedIndex * 2 + 1] + (MainCanvas.screenHeight >> 1)) - (GameMIDlet.mapImage.getHeight() >> 1)) - 2, 4, 4);
        g.setColor(0xfffcff00);
        // Yellow frame around the 21x15 area above the centre where the ring places the flag at
        // angle offset 0.
        g.drawRect((MainCanvas.screenWidth >> 1) - 11 - 1, ((MainCanvas.screenHeight >> 1) - 8 - i5) - 1, 23, 17);
      }

      // Arrows appear only when there is something to switch to. On the 3D screens they sit at the
      // screen edges; elsewhere they follow the label's layout.
      if (menuItems.size() > 1) {
        int i2;
        int k2;
        int l2;
        if (currentScreen == 2 || currentScreen == 1) {
          if (currentScreen == 1) {
            i2 = ((MainCanvas.screenHeight + 15) >> 1);
          } else {
            i2 = (MainCanvas.screenHeight - MainCanvas.screenHeight / 24) >> 1;
          }
          k2 = 0;
          l2 = MainCanvas.screenWidth - spriteRects[1][2];
        } else {

          i2 = (MainCanvas.screenHeight - spriteRects[0][3]) - 3;

          if (word1[0][2] < availableWidth) {
            k2 = (centerX - (word1[0][2] >> 1) - spriteRects[0][2]) - 2;
            l2 = (centerX + (word1[0][2] >> 1)) + 2;
          } else {
            k2 = spriteRects[3][2];
            l2 = (MainCanvas.screenWidth - spriteRects[4][2]) - spriteRects[3][2];
          }
        }

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        RaceGame.drawSprite(g, GameMIDlet.ticksImage, spriteRects[0], k2, i2);
        RaceGame.drawSprite(g, GameMIDlet.ticksImage, spriteRects[1], l2, i2);
      }

      if (currentScreen == 16) {
        // The five language rows share the space between the two bars equally, and each label is
        // centred in its row.
        int j2 = (MainCanvas.screenHeight - 38) / 5;
        int l3 = (MainCanvas.screenWidth - 60) >> 1;

        for (int k3 = 0; k3 < 5; k3++) {
          if (k3 == selectedIndex) {
            RaceGame.drawFramedImage(g, GameMIDlet.textureImage, 0, 19 + j2 * k3 + ((j2 - 16) >> 1), MainCanvas.screenWidth, 16);
          }
          RaceGame.drawLabelPanel(g, GameMIDlet.stripes, MainCanvas.langNames[k3], GameMIDlet.normalFont, l3, 19 + j2 * k3 + ((j2 - 16) >> 1), 60, 16);
        }

      }
    }
    // Once the key sequence has been entered, a small mark is drawn in the top-left corner on
    // every screen that reaches this point.
    if (cheatActivated) {
      g.setColor(0xff123456);
      g.drawLine(0, 0, 10, 10);
      g.drawLine(0, 10, 10, 0);
    }
  }

  /**
   * Draws the lock sprite in the bottom-left corner, 2 pixels above the bottom edge.
   */
  private static void drawLockIcon(Graphics g) {
    RaceGame.drawSprite(g, GameMIDlet.ticksImage, spriteRects[5], 3, (MainCanvas.screenHeight - spriteRects[5][3]) - 2);
  }

  /**
   * Screens 1 and 14 lock every index above unlockLevel. Screen 2 locks tracks above 3 at level 0
   * and above 5 at level 1, and none at higher levels. Every other screen is unlocked.
   */
  private boolean isLocked() {
    switch (currentScreen) {
      case 14: // '\016'
      case 1: // '\001'
        if (selectedIndex > GameMIDlet.unlockLevel) {
          return true;
        } else {
          return false;
        }

      case 2: // '\002'
        switch (GameMIDlet.unlockLevel) {
          case 0: // '\0'
            if (selectedIndex > 3) {
              return true;
            } else {
              return false;
            }

          case 1: // '\001'
            if (selectedIndex > 5) {
              return true;
            } else {
              return false;
            }
          case 2: // '\002'
          default:
            return false;
        }

      case 3: // '\003'
      case 4: // '\004'
      case 5: // '\005'
      case 6: // '\006'
      case 7: // '\007'
      case 8: // '\b'
      case 9: // '\t'
      case 10: // '\n'
      case 11: // '\v'
      case 12: // '\f'
      case 13: // '\r'
      case 15: // '\017'
      case 16: // '\020'
      default:
        return false;
    }
  }

  /**
   * Draws row i of the current table with its left edge at j and its top at k, for either an
   * online ranking list or the standings.
   */
  private void drawRow(Graphics g, int i, int j, int k) {
    // Skips rows that are wholly above the screen or start below the top edge of the bottom bar.
    if (k + rowHeight < 0 || k > MainCanvas.screenHeight - 19) {
      return;
    }

    // Online ranking row: highlighted when its name equals the player's name.
    if (currentScreen != 10 && currentScreen != 11) {
      if (entries[selectedIndex][i].name.equals((new StringBuffer()).append(GameMIDlet.playerName).toString())) {
        g.setColor(0xff0083ff);
        RaceGame.tileImage(g, GameMIDlet.textureImage, 0, k, MainCanvas.screenWidth, rowHeight, 0, 0);
        g.setColor(0xff000000);
        g.drawLine(0, k, MainCanvas.screenWidth, k);
        g.drawLine(0, k + rowHeight, MainCanvas.screenWidth, k + rowHeight);
      }

      // Splits the row: the left part holds the rank and code, and the name and score panels start
      // at l. For example, a width of 176 gives l = 81.
      int l = (MainCanvas.screenWidth * 60) / 130;
      RaceGame.drawFramedImage(g, GameMIDlet.stripes, (l - 60) >> 1, k, 60, rowHeight);
      // Tightens the bold font's spacing for the rank number only; the following line restores it,
      // so the two changes must stay paired.
      GameMIDlet.boldFont.charSpacing -= 7;
      GameMIDlet.boldFont.drawText(g, (new StringBuffer()).append("").append(entries[selectedIndex][i].rank).toString(), (((l - 2) - 0) >> 1), k + 3, 17);
      GameMIDlet.boldFont.charSpacing += 7;
      GameMIDlet.normalFont.drawText(g, entries[selectedIndex][i].code, (((l - 2) - 0) >> 1), (k + rowHeight) - 3, 33);
      int l1 = k + ((rowHeight - 29) >> 1);

      RaceGame.drawLabelPanel(g, GameMIDlet.stripes, entries[selectedIndex][i].name, GameMIDlet.normalFont, l, l1, 70, 14);
      // List 0 shows its score as a plain number; every other list formats it as a time.
      RaceGame.drawLabelPanel(g, GameMIDlet.stripes, selectedIndex != 0 ? RaceGame.formatTime(entries[selectedIndex][i].score, 7) : (new StringBuffer()).append("").append(entries[selectedIndex][i].score).toString(), GameMIDlet.normalFont, l, (l1 + 14) + 1, 70, 14);
      return;
    }

    // Standings row: position number, framed driver flag, then the value panels.
    if (playerRow == i) {
      g.setColor(0xff0083ff);
      RaceGame.tileImage(g, GameMIDlet.textureImage, 0, k, MainCanvas.screenWidth, rowHeight, 0, 0);
      g.setColor(0xff000000);
      g.drawLine(0, k, MainCanvas.screenWidth, k);
      g.drawLine(0, k + rowHeight, MainCanvas.screenWidth, k + rowHeight);
    }

    GameMIDlet.boldFont.drawText(g, (new StringBuffer()).append("").append(i + 1).toString(), j + 15, k + rowHeight / 2, 10);
    g.setColor(0xff000000);
    g.drawRect((j + iconOffsetX) - 1, (k + (rowHeight - flagRects[rowDrivers[i]][3]) / 2) - 1, 19, 13);
    RaceGame.drawSprite(g, GameMIDlet.flagsImage, flagRects[rowDrivers[i]], j + iconOffsetX, k + (rowHeight - flagRects[rowDrivers[i]][3]) / 2);

    // After a race the row shows that driver's time; screen 11 draws a plain line across the same
    // space instead.
    if (currentScreen == 10) {
      RaceGame.drawLabelPanel(g, GameMIDlet.stripes, RaceGame.formatTime(rowScores[i], 7), GameMIDlet.normalFont, j + valueStartX, (k + (rowHeight - 12) / 2) - 1, 43, 16);
    }

    if (currentScreen == 11) {
      g.setColor(0xff000000);
      g.drawLine(j + valueStartX, k + rowHeight / 2, j + valueEndX, k + rowHeight / 2);
    }

    // The last panel shows the points for this finishing position after a race, and each driver's
    // total in the standings.
    RaceGame.drawLabelPanel(g, GameMIDlet.stripes, String.valueOf(currentScreen == 10 ? racePoints[i] : rowScores[i]), GameMIDlet.normalFont, (j + valueEndX) + 11, (k + (rowHeight - 12) / 2) - 1, 24, 16);
  }

  /**
   * Stats box for the selected car: three captions (left, centre, right), each with a bar taken
   * from RaceGame.carStats in the order 1, 0, 2.
   */
  private void drawButton(Graphics g, int i, int j, int k, int l) {
    g.setColor(0xffa0a0a0);
    g.fillRect(i, j, k, l);
    g.setColor(0xffffffff);
    g.drawRect(i, j, k - 1, l - 1);
    GameMIDlet.normalFont.drawText(g, GameMIDlet.menuLabels[42], i + 3, j, 20);
    GameMIDlet.normalFont.drawText(g, GameMIDlet.menuLabels[43], i + (k >> 1), j, 17);
    GameMIDlet.normalFont.drawText(g, GameMIDlet.menuLabels[44], ((i + k) - 3), j, 24);
    drawBar(g, i + 2, (j + l) - 4 - 3, 3, 0xffff0000, RaceGame.carStats[selectedIndex][1]);
    drawBar(g, ((i + (k >> 1)) - 15), (j + l) - 4 - 3, 3, 0xff1993fa, RaceGame.carStats[selectedIndex][0]);
    drawBar(g, ((i + k) - 2 - 30), (j + l) - 4 - 3, 3, 0xfffff600, RaceGame.carStats[selectedIndex][2]);
  }

  /**
   * Draws a ten-cell gauge: cells k pixels wide, with the first i1 cells filled in colour l. For
   * example, k=3 and i1=7 give a 21-pixel fill inside a 30-pixel frame with 9 dividers.
   */
  private static void drawBar(Graphics g, int i, int j, int k, int l,
                              int i1) {
    g.setColor(l);
    g.fillRect(i, j, k * i1, k + 1);
    g.setColor(0xff000000);
    g.drawRect(i, j, k * 10, k + 1);
    for (int j1 = 1; j1 < 10; j1++) {
      g.drawLine(i + k * j1, j, i + k * j1, j + k);
    }
  }

  /**
   * Advances the current screen by one frame. The argument is treated as the frame's time delta:
   * it is added to spin angles, used as the easing rate and divided by 10 to scroll.
   */
  public final void update(long l) {
    if (currentScreen == 7) {
      return;
    }
    // Screen 17 first switches to 4, so that a helper falling back to the main menu (screen 0)
    // cancels the later steps; on success, screen 15 is pushed on top of 4.
    if (currentScreen == 17) {
      currentScreen = 4;
      ensurePlayerName(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xff707070, spriteRects[3], spriteRects[2], GameMIDlet.ticksImage);
      if (currentScreen != 0) {
        sendScore(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xff707070, spriteRects[3], spriteRects[2], GameMIDlet.ticksImage);
      }
      if (currentScreen != 0) {
        pushScreen(15);
      }
      return;
    }

    // Track the key sequence that unlocks the cheat options
    int keyIndex;
    // Only checked while GameMIDlet.state is 3. If several keys were pressed in one frame, the
    // highest index wins; for example, presses on keys 2 and 4 count as 4.
    if (!cheatActivated && GameMIDlet.state == 3) {
      keyIndex = -1;
      for (int i1 = 0; i1 < 8; i1++) {
        if (GameMIDlet.keyPressCount[i1] > 0) {
          keyIndex = i1;
        }
      }

      if (keyIndex != -1) {
        if (cheatSequence[cheatProgress] == keyIndex) {
          ++cheatProgress;
          if (cheatProgress == cheatSequence.length) {
            cheatActivated = true;
            System.out.println("Cheated");
          }
        } else {
          cheatProgress = 0;
        }
      }
    }

    // No navigation while a transition is in phase 1, except on the pause screen.
    if (RaceGame.transitionPhase == 1 && currentScreen != 5) {
      return;
    }

    // While the flag ring is still turning, all other input is ignored until spinOffset reaches 0.
    if (currentScreen == 13 && spinOffset != 0) {
      spinOffset = RaceGame.approach(spinOffset, 0, (int) l);
      return;
    }

    // keyIndex is reused to hold the selection from before this frame's moves, so later blocks can
    // detect a change.
    keyIndex = selectedIndex;

    int i1;
    if (horizontalNav) {
      for (i1 = 0; i1 < GameMIDlet.keyPressCount[0]; i1++) {
        selectedIndex--;
        if (selectedIndex < 0) {
          selectedIndex = 0;
        }
      }

      for (i1 = 0; i1 < GameMIDlet.keyPressCount[1]; i1++) {
        selectedIndex++;
        if (selectedIndex >= menuItems.size()) {
          selectedIndex = menuItems.size() - 1;
        }
      }
    }

    if (verticalNav) {
      for (i1 = 0; i1 < GameMIDlet.keyPressCount[3]; i1++) {
        selectedIndex--;
        if (selectedIndex < 0) {
          selectedIndex = menuItems.size() - 1;
        }
        // Starts the ring spin in the matching direction and restarts the marquee hold.
        spinOffset = -250;
        frameCounter = 0;
      }

      for (i1 = 0; i1 < GameMIDlet.keyPressCount[2]; i1++) {
        selectedIndex++;
        if (selectedIndex >= menuItems.size()) {
          selectedIndex = 0;
        }
        spinOffset = 250;
        frameCounter = 0;
      }
    }

    // Keys 4 and 5 both confirm the selection. Each press is counted down here, so one call
    // handles every press that has built up.
    while (GameMIDlet.keyPressCount[4] > 0) {
      GameMIDlet.keyPressCount[4]--;
      handleSelect(selectedIndex);
    }

    while (GameMIDlet.keyPressCount[5] > 0) {
      GameMIDlet.keyPressCount[5]--;
      handleSelect(selectedIndex);
    }

    // Back presses are used up on every screen but do nothing on the pause screen, which has its
    // own resume entry.
    while (GameMIDlet.keyPressCount[6] > 0) {
      GameMIDlet.keyPressCount[6]--;
      if (currentScreen != 5) {
        popScreen();
      }
    }

    if (currentScreen == 1) {
      elapsedTime = (int) (elapsedTime + l);
      engine.transform.reset();
      engine.transform.rotate(0, 4096, 0, elapsedTime);
      engine.transform.rotate(4096, 0, 0, 400);
      engine.transform.translate(0, 150, -1800);
    }

    if (currentScreen == 2) {
      elapsedTime = (int) (elapsedTime + l);
      engine.transform.reset();
      engine.transform.rotate(0, 4096, 0, elapsedTime);
      engine.transform.rotate(4096, 0, 0, 300);
      engine.transform.translate(0, 0, -8000);
      if (selectedIndex != keyIndex) {
        // Loads the preview model for the newly selected track from the file named circ<index>.ci.
        GameMIDlet.menuTrack.load(ResourceLoader.getInstance().loadBytes((new StringBuffer()).append("circ").append(selectedIndex).append(".ci").toString()));
      }
    }

    // A new ranking list has a different length, so its scroll range is recomputed and the view
    // returns to the top.
    if (currentScreen == 15 && selectedIndex != keyIndex) {
      int listHeight = MainCanvas.screenHeight - 38;
      scrollMax = rowHeight * (entries[selectedIndex].length + 1) - listHeight;
      scrollOffset = 0;
    }

    if (currentScreen == 10 || currentScreen == 11 || currentScreen == 15) {
      if (GameMIDlet.keyHeld[0]) {
        // Holding keys 0 and 1 scrolls by a tenth of the time delta each frame; the result is then
        // clamped.
        scrollOffset -= l / 10L;
      }
      if (GameMIDlet.keyHeld[1]) {
        scrollOffset += l / 10L;
      }
      if (scrollOffset > scrollMax) {
        scrollOffset = scrollMax > 0 ? scrollMax : 0;
      }
      if (scrollOffset < 0) {
        scrollOffset = 0;
      }
    }

    ++frameCounter;
  }

  /**
   * Records the screen being left so popScreen can return to it. Screens 1, 2, 13 and 11 also
   * start a transition.
   */
  public final void pushScreen(int screen) {
    screenHistory.addElement(new Integer(currentScreen));
    currentScreen = screen;
    resetScreen(currentScreen);
    if ((screen == 1) || (screen == 2) || (screen == 13) || (screen == 11)) {
      RaceGame.startTransition(1, 1);
    }
  }

  /**
   * Switches screens and empties the history, so no back step leads anywhere from the new screen.
   */
  private void replaceScreen(int screen) {
    currentScreen = screen;
    resetScreen(currentScreen);
    screenHistory.removeAllElements();
  }

  /**
   * Does nothing when the history is empty. Leaving screen 1, 2 or 13 starts a transition, and the
   * previous screen is rebuilt before its entry is removed.
   */
  private void popScreen() {
    if (screenHistory.size() == 0) {
      return;
    }
    if ((currentScreen == 1) || (currentScreen == 2) || (currentScreen == 13)) {
      RaceGame.startTransition(1, 1);
    }

    currentScreen = ((Integer) screenHistory.lastElement()).intValue();
    resetScreen(currentScreen);
    screenHistory.removeElementAt(screenHistory.size() - 1);
  }

  /**
   * Carries out the selected entry of the current screen. Each branch either changes screens,
   * changes GameMIDlet state to stop the canvas loop, or shows a dialog.
   */
  private void handleSelect(int index) {
    switch (currentScreen) {
      case 17: // '\021'
      default:
        break;

      case 0: // '\0'
        if (menuItems.elementAt(index).equals(GameMIDlet.menuLabels[0])) {
          menuChoice = 0;
          pushScreen(1);
          return;
        }

        if (menuItems.elementAt(index).equals(GameMIDlet.menuLabels[1])) {
          menuChoice = 1;
          pushScreen(1);
          return;
        }

        // Continuing goes to screen 12 when saved game data loads; otherwise it starts a new setup
        // on screen 14.
        if (menuItems.elementAt(index).equals(GameMIDlet.menuLabels[2])) {
          menuChoice = 2;
          if (GameMIDlet.loadGameData()) {
            pushScreen(12);
          } else {
            pushScreen(14);
          }
          return;
        }

        // The ranking menu opens only if a player name exists after ensurePlayerName, which may
        // have prompted for one and registered it.
        if (menuItems.elementAt(index).equals(GameMIDlet.menuLabels[3])) {
          ensurePlayerName(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xff707070, spriteRects[3], spriteRects[2], GameMIDlet.ticksImage);
          if (!GameMIDlet.playerName.toString().equals("")) {
            pushScreen(4);
          }
          return;
        }

        if (menuItems.elementAt(index).equals(GameMIDlet.menuLabels[9])) {
          String s = GameMIDlet.menuLabels[61];
          DialogBox.show(s, GameMIDlet.smallFont, 0xff707070, 1, GameMIDlet.ticksImage, null, spriteRects[4], GameMIDlet.screen);
          return;
        }

        if (menuItems.elementAt(index).equals(GameMIDlet.menuLabels[10])) {
          String s1 = (new StringBuffer()).append("STREET RACE WORLD 3D\n V. ").append(GameMIDlet.version).append("\n\n").append(GameMIDlet.menuLabels[64]).toString();
          DialogBox.show(s1, GameMIDlet.smallFont, 0xff707070, 1, GameMIDlet.ticksImage, null, spriteRects[4], GameMIDlet.screen);
          return;
        }

        if (menuItems.elementAt(index).equals(GameMIDlet.menuLabels[70])) {
          String s2 = GameMIDlet.menuLabels[71];
          int k1;
          // The purchase request is made only when the dialog returns 1.
          if ((k1 = DialogBox.show(s2, GameMIDlet.smallFont, 0xff707070, 1, GameMIDlet.ticksImage, spriteRects[3], spriteRects[2], GameMIDlet.screen)) == 1) {
            try {
              RaceGame.requestPurchase();
            } catch (ConnectionNotFoundException connectionnotfoundexception) {
              connectionnotfoundexception.printStackTrace();
            }
          }
          return;
        }

        if (menuItems.elementAt(index).equals(GameMIDlet.menuLabels[4])) {
          pushScreen(3);
          return;
        }

        if (menuItems.elementAt(index).equals(GameMIDlet.menuLabels[5])) {
          // Stops the canvas loop with state 0.
          MainCanvas.running = false;
          GameMIDlet.state = 0;
          return;
        }
        break;

      case 1: // '\001'
        // Locked cars cannot be chosen unless the key sequence has been entered.
        if (isLocked() && !cheatActivated) {
          return;
        }

        selectedCar = index;
        // Stored as a byte in GameMIDlet.championshipCar.
        GameMIDlet.championshipCar = (byte) selectedCar;
        if (menuChoice == 2) {
          pushScreen(13);
        } else {
          pushScreen(2);
        }
        return;

      case 2: // '\002'
        if (isLocked() && !cheatActivated) {
          return;
        }

        selectedTrack = selectedIndex;
        // Stops the canvas loop with state 2 and the chosen track in selectedTrack.
        MainCanvas.running = false;
        GameMIDlet.state = 2;
        return;

      case 3: // '\003'
        if (menuItems.elementAt(index).equals(GameMIDlet.menuLabels[66])) {
          pushScreen(16);
          return;
        }

        if (((String) menuItems.elementAt(index)).startsWith(GameMIDlet.menuLabels[6])) {
          GameMIDlet.soundOn = !GameMIDlet.soundOn;
          if (GameMIDlet.soundOn) {
            RaceGame.playSound(GameMIDlet.soundIds[0]);
          } else {
            SoundPlayer.getInstance().stopAll();
          }
          menuItems.setElementAt((new StringBuffer()).append(GameMIDlet.menuLabels[6]).append(" ").append(GameMIDlet.soundOn ? GameMIDlet.menuLabels[7] : GameMIDlet.menuLabels[8]).toString(), index);
          return;
        }

        if (((String) menuItems.elementAt(index)).startsWith(GameMIDlet.menuLabels[72])) {
          GameMIDlet.vibrateOn = !GameMIDlet.vibrateOn;
          menuItems.setElementAt((new StringBuffer()).append(GameMIDlet.menuLabels[72]).append(" ").append(GameMIDlet.vibrateOn ? GameMIDlet.menuLabels[7] : GameMIDlet.menuLabels[8]).toString(), index);
          return;
        }
        break;

      // Index 0 and 1 load ranking type 1 or 2; any other index submits the pending score. Every
      // branch checks for screen 0 after each step because the failure paths call returnToMenu.
      case 4: // '\004'
        switch (index) {
          case 0: // '\0'
            ensurePlayerName(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xff707070, spriteRects[3], spriteRects[2], GameMIDlet.ticksImage);
            if (currentScreen != 0) {
              requestType = 1;
              loadRanking(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xff707070, spriteRects[3], spriteRects[2], GameMIDlet.ticksImage);
            }
            if (currentScreen != 0) {
              pushScreen(15);
            }
            return;

          case 1: // '\001'
            ensurePlayerName(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xff707070, spriteRects[3], spriteRects[2], GameMIDlet.ticksImage);
            if (currentScreen != 0) {
              requestType = 2;
              loadRanking(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xff707070, spriteRects[3], spriteRects[2], GameMIDlet.ticksImage);
            }
            if (currentScreen != 0) {
              pushScreen(15);
            }
            return;

          default:
            ensurePlayerName(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xff707070, spriteRects[3], spriteRects[2], GameMIDlet.ticksImage);
            if (currentScreen != 0) {
              sendScore(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xff707070, spriteRects[3], spriteRects[2], GameMIDlet.ticksImage);
            }
            if (currentScreen != 0) {
              pushScreen(15);
            }
            return;
        }

      // The first item resumes the race. The extra entries force a finish: the one that sets
      // elapsed to Integer.MAX_VALUE first gives the slowest possible time.
      case 5: // '\005'
        if (menuItems.elementAt(index).equals(GameMIDlet.menuLabels[11])) {
          MainCanvas.paused = false;
          popScreen();
          GameMIDlet.clearKeyStates();
          return;
        }

        if (menuItems.elementAt(index).equals(GameMIDlet.menuLabels[45])) {
          // The race is updated with a zero delta so the new camera view is used before the next
          // frame.
          RaceGame.nextCameraView();
          RaceGame.race.update(0L);
          return;
        }

        if (menuItems.elementAt(index).equals(GameMIDlet.menuLabels[69])) {
          RaceGame.exitToMenu();
          return;
        }

        if (((String) menuItems.elementAt(index)).startsWith(GameMIDlet.menuLabels[6])) {
          GameMIDlet.soundOn = !GameMIDlet.soundOn;
          menuItems.setElementAt((new StringBuffer()).append(GameMIDlet.menuLabels[6]).append(" ").append(GameMIDlet.soundOn ? GameMIDlet.menuLabels[7] : GameMIDlet.menuLabels[8]).toString(), index);
          return;
        }

        if (((String) menuItems.elementAt(index)).startsWith(GameMIDlet.menuLabels[72])) {
          GameMIDlet.vibrateOn = !GameMIDlet.vibrateOn;
          menuItems.setElementAt((new StringBuffer()).append(GameMIDlet.menuLabels[72]).append(" ").append(GameMIDlet.vibrateOn ? GameMIDlet.menuLabels[7] : GameMIDlet.menuLabels[8]).toString(), index);
          return;
        }

        if (menuItems.elementAt(index).equals("WIN RACE ")) {
          MainCanvas.raceGame.setGameState(1);
          MainCanvas.raceGame.setGameState(2);
          MainCanvas.paused = false;
          popScreen();
          GameMIDlet.clearKeyStates();
          return;
        }

        if (menuItems.elementAt(index).equals("LOST RACE")) {
          MainCanvas.raceGame.setGameState(1);
          RaceGame.elapsed = Integer.MAX_VALUE;
          MainCanvas.raceGame.setGameState(2);
          MainCanvas.paused = false;
          popScreen();
          GameMIDlet.clearKeyStates();
          return;
        }
        break;

      case 6: // '\006'
      case 8: // '\b'
      case 9: // '\t'
        popScreen();
        return;

      // Index 0 credits each finishing row's driver with that row's points; for example, the
      // driver in row 0 gains 10. It then saves and rebuilds as screen 11 without pushing history.
      case 10: // '\n'
        switch (index) {
          case 0: // '\0'
            for (int k = 0; k < rowDrivers.length; k++) {
              addToSlot(rowDrivers[k], racePoints[k]);
            }

            GameMIDlet.racesRun++;
            GameMIDlet.totalTime += RaceGame.elapsed;
            GameMIDlet.sortStandings();
            GameMIDlet.saveGameData();
            currentScreen = 11;
            resetScreen(currentScreen);
            RaceGame.startTransition(1, 1);
            return;

          default:
            return;
        }

      case 11: // '\v'
        switch (index) {
          case 0: // '\0'
            MainCanvas.running = false;
            // The championship ends after 4, 6 or 8 races for lengths 0, 1 and 2. The player wins
            // if their driver leads the standings sorted at screen 10 (state 4); otherwise the
            // state is 5. A championship that has not ended goes on with state 2.
            if ((GameMIDlet.championshipLength == 0 && GameMIDlet.racesRun == 4) || (GameMIDlet.championshipLength == 1 && GameMIDlet.racesRun == 6) || (GameMIDlet.championshipLength == 2 && GameMIDlet.racesRun == 8)) {
              if (GameMIDlet.standings[0] == GameMIDlet.playerDriver) {
                GameMIDlet.state = 4;
              } else {
                GameMIDlet.state = 5;
              }
            } else {
              GameMIDlet.state = 2;
            }
            return;

          case 1: // '\001'
            currentScreen = 0;
            resetScreen(currentScreen);
            return;

          default:
            return;
        }
        
        case 12: // '\f'
                switch (index) {
                  case 0: // '\0'
                    pushScreen(11);
                    return;

                  case 1: // '\001'
                    int j2;
                    // Starting over needs confirmation: screen 14 is pushed only when the dialog
                    // returns 1.
                    if ((j2 = DialogBox.show(GameMIDlet.menuLabels[73], GameMIDlet.smallFont, 0xff707070, 1, GameMIDlet.ticksImage, spriteRects[3], spriteRects[2], GameMIDlet.screen)) == 1) {
                      pushScreen(14);
                    }
                    return;

                  default:
                    return;
                }

              // New championship: the selected index becomes the player's driver, and all eight
              // drivers start on zero points.
              case 13: // '\r'
                GameMIDlet.playerDriver = (byte) index;
                GameMIDlet.racesRun = 0;
                GameMIDlet.totalTime = 0;
                for (byte byte0 = 0; byte0 < 8; byte0++) {
                  GameMIDlet.standings[byte0 * 2] = byte0;
                  GameMIDlet.standings[byte0 * 2 + 1] = 0;
                }

                // 100 swaps of random pair slots shuffle the starting order; because every score
                // is 0, moving the driver bytes is enough. For example, randomUpTo(7) values 2 and
                // 5 swap slots 4 and 10.
                for (int l = 0; l < 100; l++) {
                  RaceGame.swapBytes(GameMIDlet.standings, RaceGame.randomUpTo(7) * 2, RaceGame.randomUpTo(7) * 2);
                }

                GameMIDlet.saveGameData();
                selectedTrack = 0;
                MainCanvas.running = false;
                GameMIDlet.state = 2;
                return;

              case 14: // '\016'
                if (isLocked() && !cheatActivated) {
                  return;
                }
                GameMIDlet.championshipLength = (byte) index;
                pushScreen(1);
                return;

              case 16: // '\020'
                // Language codes in the same order as the five langNames rows; the index picks
                // both data files.
                String s3[] = {"ES", "EN", "FR", "DE", "IT"};
                GameMIDlet.onlineTexts = GameMIDlet.readLines((new StringBuffer()).append("HighScores").append(s3[index]).append(".data").toString());
                GameMIDlet.menuLabels = GameMIDlet.readLines((new StringBuffer()).append("lang").append(s3[index]).append(".data").toString());
                GameMIDlet.language = (byte) index;
                GameMIDlet.saveHiScores();
                // After the new labels load, the history is cleared and the main menu is rebuilt,
                // so no stale labels remain.
                replaceScreen(0);
                return;
        }
  }

  /**
   * Finds driver i in the driver slots of standings and adds j to the score slot next to it.
   */
  private static void addToSlot(int i, int j) {
    int k;
    for (k = 0; k < 8 && GameMIDlet.standings[k * 2] != i; k++) {
    }
    GameMIDlet.standings[k * 2 + 1] += j;
  }

  private void returnToMenu() {
    replaceScreen(0);
  }

  private static void storePlayerName() {
    GameMIDlet.saveHiScores();
  }

  /**
   * Asks for a name. A non-empty answer is registered with the server; an empty answer returns to
   * the main menu.
   */
  private void promptPlayerName(StringBuffer stringbuffer, String[] as,
                           BitmapFont bitmapfont, int i, byte[] abyte1,
                           byte[] abyte2, Image image) {
    pendingName = DialogBox.prompt(as[5], bitmapfont, i, image, abyte1, abyte2, GameMIDlet.screen, 3, 8);
    if (!pendingName.equals("")) {
      registerName(stringbuffer, as, bitmapfont, i, abyte1, abyte2, image);
    } else {
      returnToMenu();
    }
  }

  /**
   * Score request body: a three-byte header, pendingPoints as an int, three records with a slot
   * marker, and a byte 10 at the end. Only the record at pendingLength carries pendingTime; for
   * example, length 1 gives 0, time, 0.
   */
  private static void writeScore(DataOutputStream dataoutputstream)
      throws IOException {
    byte byte0 = GameMIDlet.pendingPoints;
    int ai[] = new int[3];
    for (int i = 0; i < 3; i++) {
      ai[i] = 0;
      if (i == GameMIDlet.pendingLength) {
        ai[i] = GameMIDlet.pendingTime;
      }
    }

    dataoutputstream.writeByte(1);
    dataoutputstream.writeByte(1);
    dataoutputstream.writeByte(2);
    dataoutputstream.writeInt(byte0);
    for (int j = 0; j < 3; j++) {
      dataoutputstream.writeByte(0);
      dataoutputstream.writeByte(2 + j);
      dataoutputstream.writeByte(2);
      dataoutputstream.writeInt(ai[j]);
    }

    dataoutputstream.writeByte(10);
  }

  /**
   * Sets the pending score back to its empty values after a successful upload, so the same result
   * is not sent again, and saves that state.
   */
  private static void clearPendingScore() {
    GameMIDlet.pendingPoints = -1;
    GameMIDlet.pendingTime = 0x7fffffff;
    GameMIDlet.pendingLength = 0;
    GameMIDlet.saveHiScores();
  }

  /**
   * Reads four ranking lists in order. Each list is a count byte, then (if the count is non-zero)
   * an int and that many name, 3-byte code and int score records.
   */
  private void readRanking(DataInputStream datainputstream, RequestTask requesttask) throws IOException {
    // The array is reused between requests; every slot is set to null before it is refilled.
    if (entries == null) {
      entries = new Entry[4][];
    } else {
      for (int l = 0; l < 4; l++) {
        entries[l] = null;
      }

    }
    for (int j = 0; j < 4; j++) {
      byte byte0;
      if ((byte0 = datainputstream.readByte()) == 0) {
        entries[j] = new Entry[0];
      } else {
        int k = datainputstream.readInt();
        entries[j] = new Entry[byte0];
        for (int i = 0; i < entries[j].length; i++) {
          entries[j][i] = new Entry();
          entries[j][i].rank = i + 1;
          // Names are read through RequestTask.readString on the task's response stream, which is
          // the same stream wrapped by datainputstream.
          entries[j][i].name = RequestTask.readString(requesttask.responseStream);
          byte abyte0[] = new byte[3];
          datainputstream.read(abyte0);
          entries[j][i].code = new String(abyte0);
          entries[j][i].score = datainputstream.readInt();
        }

        // The int read before the rows is written onto the last row when it exceeds the row count.
        // This produces the rank gap that paint marks on screen 15.
        if (k > byte0) {
          entries[j][byte0 - 1].rank = k;
        }
      }
    }

  }

  /**
   * Body of a ranking request: the type byte followed by a byte 10. Any type other than 1 or 2 is
   * reported on the console but still written.
   */
  private void writeRankingRequest(DataOutputStream dataoutputstream) throws IOException {
    if (requestType != 1 && requestType != 2) {
      System.out.println("NO PUEDES HACER ESTE TIPO DE PETICI\u00d3N EN ESTE JUEGO");
    }
    dataoutputstream.writeByte(requestType);
    dataoutputstream.writeByte(10);
  }

  /**
   * Acts only when no player name is stored. A dialog result of 2 cancels. Otherwise a type-3
   * request runs on its own thread until a status ends the loop.
   */
  private void ensurePlayerName(StringBuffer stringbuffer, String as[], BitmapFont bitmapfont, int i, byte abyte1[], byte abyte2[], Image image) {
    if (GameMIDlet.playerName.toString().equals("")) {
      String s = GameMIDlet.onlineTexts[2];
      int i1;
      if ((i1 = DialogBox.show(s, GameMIDlet.smallFont, 0xff707070, 1, GameMIDlet.ticksImage, spriteRects[3], spriteRects[2], GameMIDlet.screen)) == 2) {
        return;
      }
      try {
        boolean flag = false;
        while (!flag) {
          RequestTask requesttask = new RequestTask(3, new ByteArrayOutputStream());
          Thread thread;
          (thread = new Thread(requesttask)).start();
          DialogBox.showWhileWaiting(as[8], bitmapfont, i, thread, GameMIDlet.screen);
          // Status 0 leads to a prompt for a new name. flag is already true, so the loop ends
          // after the prompt.
          if (requesttask.status == 0) {
            flag = true;
            stringbuffer.delete(0, stringbuffer.length());
            if (requesttask.responseStream != null) {
              requesttask.responseStream.close();
            }
            if (requesttask.connection != null) {
              requesttask.connection.close();
            }
            System.gc();
            promptPlayerName(GameMIDlet.playerName, GameMIDlet.onlineTexts, GameMIDlet.smallFont, 0xff707070, spriteRects[3], spriteRects[2], GameMIDlet.ticksImage);
            continue;
          } else {
            // Other statuses go to handleResponse, whose result decides whether the request is
            // repeated.
            flag = handleResponse(stringbuffer, requesttask, as, bitmapfont, i, abyte1, abyte2, image);
          }
          if (requesttask.responseStream != null) {
            requesttask.responseStream.close();
          }
          if (requesttask.connection != null) {
            requesttask.connection.close();
          }
          System.gc();
        }
      } catch (Exception exception) {
        // Any exception in the loop shows the error text from entry 7 with the prefix "-6: ".
        DialogBox.show((new StringBuffer()).append("-6: ").append(as[7]).toString(), bitmapfont, i, 0, image, abyte1, abyte2, GameMIDlet.screen);
      }
    }
  }

  /**
   * Sends pendingName with a type-2 request until it succeeds or handleResponse stops the loop; on
   * success the name is copied into the player name and saved.
   */
  private void registerName(StringBuffer stringbuffer, String as[], BitmapFont bitmapfont, int i, byte abyte1[], byte abyte2[], Image image) {
    try {
      boolean flag = false;
      while (!flag) {
        RequestTask requesttask = new RequestTask(2, new ByteArrayOutputStream());
        Thread thread = new Thread(requesttask);
        // The body is written before the thread starts, so the task sends the whole name.
        requesttask.requestBody.write(pendingName.getBytes());
        thread.start();
        DialogBox.showWhileWaiting(as[6], bitmapfont, i, thread, GameMIDlet.screen);
        if (requesttask.status == 0) {
          stringbuffer.delete(0, stringbuffer.length());
          stringbuffer.insert(0, pendingName);
          storePlayerName();
          flag = true;
        } else {
          flag = handleResponse(stringbuffer, requesttask, as, bitmapfont, i, abyte1, abyte2, image);
        }
        if (requesttask.responseStream != null) {
          requesttask.responseStream.close();
        }
        if (requesttask.connection != null) {
          requesttask.connection.close();
        }
        System.gc();
      }
    } catch (Exception exception) {
      DialogBox.show((new StringBuffer()).append("-6: ").append(as[7]).toString(), bitmapfont, i, 0, image, abyte1, abyte2, GameMIDlet.screen);
    }
  }

  /**
   * Submits the pending score with a type-0 request. A successful reply carries the ranking lists,
   * which are read straight into entries.
   */
  private void sendScore(StringBuffer stringbuffer, String as[], BitmapFont bitmapfont, int i, byte abyte1[], byte abyte2[], Image image) {
    try {
      boolean flag = false;
      while (!flag) {
        RequestTask requesttask = new RequestTask(0, new ByteArrayOutputStream());
        Thread thread = new Thread(requesttask);
        DataOutputStream dataoutputstream = new DataOutputStream(requesttask.requestBody);
        // The request body is complete before the task thread is started.
        writeScore(dataoutputstream);
        thread.start();
        DialogBox.showWhileWaiting(as[6], bitmapfont, i, thread, GameMIDlet.screen);
        dataoutputstream.close();
        if (requesttask.status == 0) {
          DataInputStream datainputstream = new DataInputStream(requesttask.responseStream);
          readRanking(datainputstream, requesttask);
          // The pending score is cleared only after the reply has been read; an exception while
          // reading leaves it in place.
          clearPendingScore();
          flag = true;
        } else {
          flag = handleResponse(stringbuffer, requesttask, as, bitmapfont, i, abyte1, abyte2, image);
        }
        if (requesttask.responseStream != null) {
          requesttask.responseStream.close();
        }
        if (requesttask.connection != null) {
          requesttask.connection.close();
        }
        System.gc();
      }
    } catch (Exception exception) {
      DialogBox.show((new StringBuffer()).append("-6: ").append(as[7]).toString(), bitmapfont, i, 0, image, abyte1, abyte2, GameMIDlet.screen);
      // Failing with an exception returns to the main menu, which makes the callers skip pushing
      // screen 15.
      returnToMenu();
    }
  }

  /**
   * Fetches the ranking type held in requestType with a type-1 request and reads the reply into
   * entries; its failure handling matches sendScore.
   */
  private void loadRanking(StringBuffer stringbuffer, String as[], BitmapFont bitmapfont, int i, byte abyte1[], byte abyte2[], Image image) {
    try {
      boolean flag = false;
      while (!flag) {
        RequestTask requesttask = new RequestTask(1, new ByteArrayOutputStream());
        Thread thread = new Thread(requesttask);
        DataOutputStream dataoutputstream = new DataOutputStream(requesttask.requestBody);
        writeRankingRequest(dataoutputstream);
        thread.start();
        DialogBox.showWhileWaiting(as[6], bitmapfont, i, thread, GameMIDlet.screen);
        dataoutputstream.close();
        if (requesttask.status == 0) {
          DataInputStream datainputstream = new DataInputStream(requesttask.responseStream);
          if (requesttask.status == 0) {
            readRanking(datainputstream, requesttask);
          } else {
            handleResponse(stringbuffer, requesttask, as, bitmapfont, i, abyte1, abyte2, image);
          }
          flag = true;
        } else {
          flag = handleResponse(stringbuffer, requesttask, as, bitmapfont, i, abyte1, abyte2, image);
        }
        if (requesttask.responseStream != null) {
          requesttask.responseStream.close();
        }
        if (requesttask.connection != null) {
          requesttask.connection.close();
        }
        System.gc();
      }
    } catch (Exception exception) {
      DialogBox.show((new StringBuffer()).append("-6: ").append(as[7]).toString(), bitmapfont, i, 0, image, abyte1, abyte2, GameMIDlet.screen);
      returnToMenu();
    }
  }

  /**
   * Handles a non-zero request status and returns true to end the caller's retry loop or false to
   * send the request again. Some statuses prompt for a new name or return to the menu, both of
   * which can change currentScreen.
   */
  private boolean handleResponse(StringBuffer stringbuffer,
                                 RequestTask requesttask, String as[],
                                 BitmapFont bitmapfont, int i, byte abyte1[],
                                 byte abyte2[], Image image) throws Exception {
    switch (requesttask.status) {
      case 0:
      default:
        break;

      // Entry 1 is shown as a yes/no question. Answer 1 clears the stored name and prompts again;
      // any other answer clears it and returns to the menu.
      case 7:
        int k;
        if ((k = DialogBox.show(as[1], bitmapfont, i, 1, image, abyte1, abyte2, GameMIDlet.screen)) == 1) {
          stringbuffer.delete(0, stringbuffer.length());
          storePlayerName();
          promptPlayerName(stringbuffer, as, bitmapfont, i, abyte1, abyte2, image);
        } else {
          pendingName = "";
          stringbuffer.delete(0, stringbuffer.length());
          storePlayerName();
          returnToMenu();
        }
        return true;

      case 2: // '\002'
        String s1 = as[10];
        DialogBox.show(s1, bitmapfont, i, 0, image, abyte1, abyte2, GameMIDlet.screen);
        promptPlayerName(stringbuffer, as, bitmapfont, i, abyte1, abyte2, image);
        return true;

      case 1: // '\001'
        String s = as[9];
        DialogBox.show(s, bitmapfont, i, 0, image, abyte1, abyte2, GameMIDlet.screen);
        returnToMenu();
        return true;

      case 5: // '\005'
        String s2 = as[12];
        DialogBox.show(s2, bitmapfont, i, 0, image, abyte1, abyte2, GameMIDlet.screen);
        pendingName = "";
        returnToMenu();
        return true;

      // The reply holds a name that is shown upper-cased. Answer 2 prompts for another name;
      // otherwise that name becomes pendingName and the request is retried with it.
      case 3: // '\003'
        String s3;
        int i3;
        if ((i3 = DialogBox.show((new StringBuffer()).append(as[11]).append(" ").append(s3 = RequestTask.readString(requesttask.responseStream).toUpperCase()).toString(), bitmapfont, i, 1, image, abyte1, abyte2, GameMIDlet.screen)) == 2) {
          promptPlayerName(stringbuffer, as, bitmapfont, i, abyte1, abyte2, image);
          return true;
        } else {
          pendingName = s3;
          return false;
        }

      // The server supplies a name, which is shown, stored as the player name and saved.
      case 4: // '\004'
        String s5;
        String s6 = (new StringBuffer())
            .append(as[13])
            .append(" ")
            .append(s5 = RequestTask.readString(requesttask.responseStream).toUpperCase())
            .toString();
        DialogBox.show(s6, bitmapfont, i, 0, image, abyte1, abyte2, GameMIDlet.screen);
        stringbuffer.delete(0, stringbuffer.length());
        stringbuffer.insert(0, s5);
        storePlayerName();
        return true;

      // The first byte of the reply is shown as a signed error code. Answer 2 gives up and returns
      // to the menu; any other answer retries.
      case 6: // '\006'
        int i2;
        String s7 = (new StringBuffer())
            .append(String.valueOf((byte) requesttask.responseStream.read()))
            .append(": ")
            .append(as[7])
            .append(". ")
            .append(as[14]).toString();
        if ((i2 = DialogBox.show(s7, bitmapfont, i, 1, image, abyte1, abyte2, GameMIDlet.screen)) == 2) {
          pendingName = "";
          returnToMenu();
          return true;
        } else {
          return false;
        }
    }
    // Status 0 and unknown statuses reach a generic error dialog offering the same give-up or
    // retry choice.
    int j;
    String s8 = (new StringBuffer())
            .append(as[7]).append(". ")
            .append(as[14]).toString();
    if ((j = DialogBox.show(s8, bitmapfont, i, 1, image, abyte1, abyte2, GameMIDlet.screen)) == 2) {
      pendingName = "";
      returnToMenu();
      return true;
    } else {
      return false;
    }
  }

  static {
    // Source rectangles for the ticksImage sprites, as x, y, width, height.
    spriteRects = new byte[][]{{0, 0, 8, 14},
                               {
                                 7, 0, 8, 14
                               },
                               {
                                 0, 24, 10, 10
                               },
                               {
                                 0, 14, 12, 10
                               },
                               {
                                 0, 34, 13, 10
                               },
                               {
                                 0, 44, 10, 13
                               },
                               {
                                 0, 56, 11, 7
                               },
                               {
                                 0, 62, 11, 7
                               }};
  }

}
