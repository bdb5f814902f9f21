/*
 * A full-screen MIDP Canvas that runs the game loop and sends each update and paint to the code
 * for the current GameMIDlet.state: 2 is the race, 3 the menu, 4 and 5 are two camera-driven
 * closing scenes, and 6 is the intro and language screens. gameLoop adds up elapsed time, runs the
 * logic in fixed 50 ms steps, then paints synchronously. The loop stops when running is cleared;
 * the closing scenes clear it after their closing transition finishes and they set state 3. The
 * constructor builds the scene for whatever state is current, so the state must be set before a
 * canvas is created.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas
{
   public static int screenWidth;
   public static int screenHeight;
   public static RaceGame raceGame;
   public static GameScreen menuScreen;
   /**
    * The game loop runs while this is true; clearing it also makes paint draw nothing.
    */
   public static boolean running;
   /**
    * In state 2 this freezes the race so only the HUD updates and paints, and it stops the
    * transition overlay from being drawn.
    */
   public static boolean paused;
   /**
    * When non-null, paint draws only this dialog and returns, skipping the scene and the
    * transition overlay.
    */
   public DialogBox activeDialog = null;
   private long lastFrameTime;
   /**
    * Milliseconds of elapsed time not yet used up by 50 ms logic steps.
    */
   public int frameAccumulator;
   private int cupAngle;
   public int cameraX;
   public int cameraY;
   public int cameraZ;
   // each entry: x, z, rotation, duration of the segment in ms
   private int[][] cameraPath;
   /**
    * Despite its name, this holds the milliseconds left in the current camera segment, not an
    * index.
    */
   private int durationIndex;
   /**
    * Row of cameraPath where the current segment starts; the segment runs toward the next row.
    */
   private int pathIndex;
   public int menuSlideMaxX;
   public int menuSlideMaxY;
   public int menuMaxWidth;
   public int menuMaxHeight;
   public int introBgContentX;
   public int introBgContentY;
   public long introBgStartTime;
   public byte introPhase;
   public static final String[] langPrompts;
   public static final String[] langNames;
   /**
    * menuSlideX, menuExpandWidth, menuExpandHeight and introContentX are fixed-point values with
    * 10 fractional bits; shifting right by 10 gives pixels.
    */
   public int menuSlideX;
   public int menuExpandWidth;
   public int menuExpandHeight;
   public int introContentX;
   /**
    * Per-step change of menuSlideX, set to a twentieth of its start value, so the slide-in lasts
    * 20 steps, about one second.
    */
   public long animSpeedFactor;
   public boolean introDone;

   public MainCanvas()
   {
      introDone = false;
      // The last row has duration 0 and only marks the end point; the countdown starts with the
      // first segment's 1000 ms.
      cameraPath = new int[][]
            { { 4200, -2400, 0, 1000 }, { 4200, 4100, 0, 1000 }, { 10300, 5600, 1300, 1500 }, { 19300, 4500, 1300, 500 }, { 20800, 4900, 300, 0 } };
      durationIndex = cameraPath[0][3];
      setFullScreenMode(true);
      initScene();
   }

   private void initScene()
   {
      // For a state with no case here, nothing is set up.
      switch (GameMIDlet.state)
      {
      case 2:
         raceGame = new RaceGame();
         paused = false;
         break;
      case 3:
         menuScreen = new GameScreen();
         break;
      case 4:
         startFirstStage();
         break;
      case 5:
         startSecondStage();
         break;
      case 6:
         initIntro();
         break;
      }
   }

   private int mapKeyCode(int keyCode)
   {
      // soft keys and '9' pass through, number keys map to game actions
      if(keyCode == -6 || keyCode == -7 || keyCode == -8 || keyCode == KEY_NUM9)
    	  return keyCode; 
      else {
    	  switch (keyCode)
          {
          case KEY_NUM2:
              return UP;
          case KEY_NUM4:
              return LEFT;
          case KEY_NUM8:
              return DOWN;
          case KEY_NUM6:
              return RIGHT;
          case KEY_NUM5:
              return FIRE;
          default:
              // Keys that are not mapped above use the platform's game action for the key code;
              // the caller gets both the raw code and this result.
              return super.getGameAction(keyCode);
          }
      }
   }

   public final void keyPressed(int keyCode)
   {
	   GameMIDlet.onKeyEvent(keyCode, mapKeyCode(keyCode), true);
   }

   public final void keyReleased(int keyCode)
   {
      GameMIDlet.onKeyEvent(keyCode, mapKeyCode(keyCode), false);
   }

   private void updateState(long deltaTime)
   {
      try
      {
         switch (GameMIDlet.state)
         {
         case 2:
            // The pause overlay must already exist here: hud is used without a null check, and the
            // race is not advanced while paused.
            if (paused)
               raceGame.hud.update(deltaTime);
            else if (raceGame != null)
               raceGame.update(deltaTime);
            // The post-decrement runs on every step, including steps where the count is not
            // positive; a pending press in slot 5 pauses the race and pushes HUD screen 5.
            if (GameMIDlet.keyPressCount[5]-- > 0 && !paused)
            {
               paused = true;
               raceGame.hud.pushScreen(5);
            }
            break;
         case 3:
            if (menuScreen != null)
            {
               // In the menu, once a closing transition (phase 1) has finished and the screen is
               // not 7, an opening transition starts with the same style.
               if (RaceGame.isTransitionDone() && RaceGame.transitionPhase == 1 && GameScreen.currentScreen != 7)
                  RaceGame.startTransition(0, RaceGame.transitionStyle);
               menuScreen.update(deltaTime);
            }
            break;
         case 4:
            updateRunStage(deltaTime);
            break;
         case 5:
            updateStage2(deltaTime);
            break;
         case 6:
            updateIntro();
            break;
         }
         // The screen transition advances once per step after the state's own update, whatever the
         // state.
         RaceGame.updateTransition(deltaTime);
      }
      catch (Exception exception)
      {
         exception.printStackTrace();
      }
   }

   public final void paint(Graphics g)
   {
      if (!running)
         return;
      try
      {
         if (activeDialog != null)
         {
            activeDialog.paint(g);
            // Returning inside the try also skips the transition overlay at the end of paint.
            return;
         }
         if (!running)
            return;
         switch (GameMIDlet.state)
         {
         case 2:
            if (raceGame != null)
               raceGame.paint(g);
            if (paused)
               raceGame.hud.paint(g);
            break;
         case 3:
            if (menuScreen != null)
               menuScreen.paint(g);
            break;
         case 4:
            renderStage1(g);
            break;
         case 5:
            renderStage2(g);
            break;
         case 6:
            paintIntro(g);
            break;
         }
      }
      catch (Exception exception)
      {
         exception.printStackTrace();
      }
      // This sits outside the try, so the overlay is still drawn after a scene paint throws.
      if (!paused)
         RaceGame.drawTransition(g);
   }

   /**
    * If the canvas is hidden during a running race, the race pauses with the same HUD screen a
    * pause key would open.
    */
   public final void hideNotify()
   {
      if (GameMIDlet.state == 2 && raceGame != null && raceGame.hud != null && !paused)
      {
         paused = true;
         raceGame.hud.pushScreen(5);
      }
   }

   public final void showNotify()
   {
      // Clears key states so that presses or releases missed while hidden do not leave keys stuck.
      GameMIDlet.clearKeyStates();
   }

   /**
    * Returns the time since the previous call, capped at 200 ms so that one stall cannot start a
    * long catch-up.
    */
   private long frameDelta()
   {
      long currentTime = System.currentTimeMillis();
      long delta = currentTime - lastFrameTime;
      lastFrameTime = currentTime;
      if (delta < 200L)
         return delta;
      return 200L;
   }

   public final void gameLoop()
   {
      lastFrameTime = System.currentTimeMillis();
      frameAccumulator = 0;
      running = true;
      while (running)
      {
         DebugTimer.start();
         frameAccumulator += frameDelta();
         // run the logic in fixed 50 ms steps
         while (frameAccumulator > 50 && running)
         {
            GameMIDlet.updateKeyPresses();
            updateState(50L);
            frameAccumulator -= 50;
         }
         DebugTimer.logElapsed("PRO");
         // serviceRepaints makes the paint finish before the short sleep, so logic and drawing
         // never overlap.
         repaint();
         serviceRepaints();
         try
         {
            Thread.sleep(5L);
         }
         catch (InterruptedException exception)
         {
            exception.printStackTrace();
         }
      }
      GameMIDlet.clearKeyStates();
      // running is false at this point, so any repaint still pending returns from paint at once.
      serviceRepaints();
   }

   private static void startFirstStage()
   {
      // The same setup as startSecondStage, except for stage 6, the last constructor argument, and
      // no reset of phaseTimer.
      RaceGame.race = new CameraDirector(null, 10, 30096, 512, 512);
      Renderer3D.setScene(RaceGame.race);
      Renderer3D.setActor(GameMIDlet.skybox);
      RaceGame.race.stage = 6;
      RaceGame.track = GameMIDlet.track;
      RaceGame.startTransition(0, 0);
   }

   /**
    * One 50 ms step of the first closing scene: it advances both rival cars and the camera path,
    * updates the director, and pins the cup to the director's transform. The cup is offset from
    * that transform, tilted, and spun by cupAngle.
    */
   private void updateRunStage(long deltaTime)
   {
      if (GameMIDlet.tipaCar != null)
         GameMIDlet.tipaCar.advance(deltaTime);
      if (GameMIDlet.macarraCar != null)
         GameMIDlet.macarraCar.advance(deltaTime);
      updateCamera(deltaTime);
      cupAngle += 100;
      RaceGame.race.update(deltaTime);
      GameMIDlet.cup.pose.copyFrom(RaceGame.race.transform);
      GameMIDlet.cup.pose.translate(0, -300, 1000);
      GameMIDlet.cup.pose.rotate(4096, 0, 0, -100);
      GameMIDlet.cup.pose.rotate(0, 4096, 0, cupAngle);
      // The check on transitionPhase makes this run only once, because endLevel starts transition
      // phase 1.
      if (RaceGame.race.phaseTimer < -5000 && RaceGame.transitionPhase != 1)
      {
         // The summary holds labels 21 and 22, the player's points, and the total time formatted
         // by RaceGame.formatTime with 7.
         String string = (new StringBuffer()).append(GameMIDlet.menuLabels[21]).append("¬").append(GameMIDlet.menuLabels[22]).append("¬").append(GameMIDlet.menuLabels[46])
               .append(": ").append(GameMIDlet.getPlayerPoints()).append("¬").append(GameMIDlet.menuLabels[47]).append(": ")
               .append(RaceGame.formatTime((long) GameMIDlet.totalTime, 7)).toString();
         DialogBox.show(string, GameMIDlet.smallFont, -9408400, 0, GameMIDlet.ticksImage, GameScreen.spriteRects[3], GameScreen.spriteRects[2], GameMIDlet.screen);
         // Unlock messages appear only when the championship just played equals unlockLevel. Cases
         // 0 and 1 show two messages each, case 2 shows one, and other values show none.
         if (GameMIDlet.championshipLength == GameMIDlet.unlockLevel)
            switch (GameMIDlet.championshipLength)
            {
            case 0:
               string = new StringBuffer().append(GameMIDlet.menuLabels[62]).append(" ").append(GameMIDlet.menuLabels[15]).toString();
               DialogBox.show(string, GameMIDlet.smallFont, -9408400, 0, GameMIDlet.ticksImage, GameScreen.spriteRects[3], GameScreen.spriteRects[2], GameMIDlet.screen);
               string = new StringBuffer().append(GameMIDlet.menuLabels[63]).append(" ").append(GameMIDlet.menuLabels[36]).toString();
               DialogBox.show(string, GameMIDlet.smallFont, -9408400, 0, GameMIDlet.ticksImage, GameScreen.spriteRects[3], GameScreen.spriteRects[2], GameMIDlet.screen);
               break;
            case 1:
               string = new StringBuffer().append(GameMIDlet.menuLabels[62]).append(" ").append(GameMIDlet.menuLabels[16]).toString();
               DialogBox.show(string, GameMIDlet.smallFont, -9408400, 0, GameMIDlet.ticksImage, GameScreen.spriteRects[3], GameScreen.spriteRects[2], GameMIDlet.screen);
               string = new StringBuffer().append(GameMIDlet.menuLabels[63]).append(" ").append(GameMIDlet.menuLabels[37]).toString();
               DialogBox.show(string, GameMIDlet.smallFont, -9408400, 0, GameMIDlet.ticksImage, GameScreen.spriteRects[3], GameScreen.spriteRects[2], GameMIDlet.screen);
               break;
            case 2:
               string = new StringBuffer().append(GameMIDlet.menuLabels[62]).append(" ").append(GameMIDlet.menuLabels[17]).toString();
               DialogBox.show(string, GameMIDlet.smallFont, -9408400, 0, GameMIDlet.ticksImage, GameScreen.spriteRects[3], GameScreen.spriteRects[2], GameMIDlet.screen);
               break;
            }
         GameMIDlet.unlockLevel++;
         GameMIDlet.saveHiScores();
         endLevel();
      }
      // After the closing transition completes, the loop ends and the next canvas will be the
      // menu.
      if (RaceGame.transitionPhase == 1 && RaceGame.isTransitionDone())
      {
         running = false;
         GameMIDlet.state = 3;
      }
   }

   /**
    * Moves the camera along cameraPath with a 10-bit interpolation fraction. Example: 250 ms into
    * the first segment, 750 ms are left, so the fraction is 1024 - 750*1024/1000 = 256, a quarter
    * of the way from z -2400 toward 4100.
    */
   private void updateCamera(long updateRate)
   {
      if (pathIndex == cameraPath.length - 1)
      {
         cameraX = cameraPath[pathIndex][0];
         cameraY = cameraPath[pathIndex][1];
         cameraZ = cameraPath[pathIndex][2];
      }
      else
      {
         durationIndex -= updateRate;
         // Only one segment is advanced per call; this is enough because steps are 50 ms and each
         // segment lasts at least 500 ms.
         if (durationIndex < 0)
         {
            pathIndex++;
            // On reaching the last row, the call returns without posing the car; from then on the
            // first branch holds the end values.
            if (pathIndex == cameraPath.length - 1)
               return;
            durationIndex += cameraPath[pathIndex][3];
         }
         int interpolation = 1024 - (durationIndex << 10) / cameraPath[pathIndex][3];
         cameraX = RaceGame.lerp(cameraPath[pathIndex][0], cameraPath[pathIndex + 1][0], interpolation);
         cameraY = RaceGame.lerp(cameraPath[pathIndex][1], cameraPath[pathIndex + 1][1], interpolation);
         cameraZ = RaceGame.lerp(cameraPath[pathIndex][2], cameraPath[pathIndex + 1][2], interpolation);
      }
      // The pose is rebuilt from scratch on every step: a fixed placement and scale, then the path
      // offset, then the heading.
      GameMIDlet.playerCar.pose.reset();
      GameMIDlet.playerCar.pose.translate(9000, 0, -5300);
      GameMIDlet.playerCar.pose.scale(7000, 7000, 7000);
      GameMIDlet.playerCar.pose.rotate(0, 4096, 0, -1024);
      // cameraY is used as the z offset and cameraZ as the heading, matching the column order of
      // cameraPath.
      GameMIDlet.playerCar.pose.translate(cameraX, 0, cameraY);
      GameMIDlet.playerCar.pose.rotate(0, 4096, 0, cameraZ);
   }

   private static void renderStage1(Graphics g)
   {
      g.setColor(-12101608);
      g.fillRect(0, 0, screenWidth, screenHeight);
      Renderer3D.render(g);
      GameMIDlet.track.renderNearby();
      Renderer3D.flushGraphics();
      GameMIDlet.playerCar.render();
      Car.renderWheels(GameMIDlet.playerCar.pose, 0, GameMIDlet.wheel, 0, GameScreen.selectedCar);
      // The rivals appear once the director's phase is above 0, and the cup appears from phase 4.
      if (RaceGame.race.phase > 0)
      {
         if (GameMIDlet.tipaCar != null)
            GameMIDlet.tipaCar.render();
         if (GameMIDlet.macarraCar != null)
            GameMIDlet.macarraCar.render();
      }
      if (RaceGame.race.phase >= 4)
         GameMIDlet.cup.render();
      Renderer3D.finishFrame(g);
   }

   private static void startSecondStage()
   {
      // Unlike the first scene, this one resets phaseTimer, so its 10-second end threshold is
      // measured from this call.
      RaceGame.race = new CameraDirector(null, 10, 30096, 512, 1024);
      Renderer3D.setScene(RaceGame.race);
      Renderer3D.setActor(GameMIDlet.skybox);
      RaceGame.race.stage = 7;
      RaceGame.track = GameMIDlet.track;
      RaceGame.startTransition(0, 0);
      RaceGame.race.phaseTimer = 0;
   }

   private void updateStage2(long deltaTime)
   {
      if (GameMIDlet.macarraCar != null)
         GameMIDlet.macarraCar.advance(deltaTime);
      RaceGame.race.update(deltaTime);
      // This scene ends without a summary or unlock dialogs once phaseTimer drops below -10000.
      if (RaceGame.race.phaseTimer < -10000 && RaceGame.transitionPhase != 1)
         endLevel();
      if (RaceGame.transitionPhase == 1 && RaceGame.isTransitionDone())
      {
         running = false;
         GameMIDlet.state = 3;
      }
   }

   private static void renderStage2(Graphics g)
   {
      g.setColor(-12101608);
      g.fillRect(0, 0, screenWidth, screenHeight);
      Renderer3D.render(g);
      GameMIDlet.track.renderNearby();
      Renderer3D.flushGraphics();
      GameMIDlet.playerCar.render();
      Car.renderWheels(GameMIDlet.playerCar.pose, 0, GameMIDlet.wheel, 0, GameScreen.selectedCar);
      if (GameMIDlet.macarraCar != null)
         GameMIDlet.macarraCar.render();
      Renderer3D.finishFrame(g);
      // During phase 4, labels 21 and 22 are drawn on two lines near the top of the screen, over
      // the 3D frame.
      if (RaceGame.race.phase == 4)
      {
         GameMIDlet.smallFont.drawWrapped(g, GameMIDlet.menuLabels[21], 0, 10, screenWidth, screenHeight, 17);
         GameMIDlet.smallFont.drawWrapped(g, GameMIDlet.menuLabels[22], 0, 10 + GameMIDlet.smallFont.lineHeight, screenWidth, screenHeight, 17);
      }
   }

   /**
    * Stores the pending points, time and length and saves them. It then deletes the gameData
    * record store; a failure there is only printed. Next it picks the menu screen that follows and
    * starts the closing transition, which the stage updates wait for.
    */
   private static void endLevel()
   {
      GameMIDlet.pendingPoints = GameMIDlet.getPlayerPoints();
      GameMIDlet.pendingTime = GameMIDlet.totalTime;
      GameMIDlet.pendingLength = GameMIDlet.championshipLength;
      GameMIDlet.saveHiScores();
      try
      {
         RecordStore.deleteRecordStore("gameData");
      }
      catch (Exception exception)
      {
         exception.printStackTrace();
      }
      if (GameMIDlet.rankingEnabled)
      {
         String string;
         // The dialog text depends on whether the player's driver leads the standings; a dialog
         // result of 1 leads to screen 17, any other result to screen 0.
         if (GameMIDlet.playerDriver == GameMIDlet.standings[0])
            string = GameMIDlet.menuLabels[48];
         else
            string = GameMIDlet.menuLabels[60];
         GameScreen.currentScreen = DialogBox.show(string, GameMIDlet.smallFont, -9408400, 1, GameMIDlet.ticksImage, GameScreen.spriteRects[3], GameScreen.spriteRects[2],
               GameMIDlet.screen) == 1 ? 17 : 0;
      }
      else
         GameScreen.currentScreen = 0;
      RaceGame.startTransition(1, 0);
   }

   static
   {
      paused = false;
      langPrompts = new String[] { "SELECCIONE IDIOMA:", "CHOOSE YOUR LANGUAGE:", "CHOISIR VOTRE LANGUE:", "WÄHLEN SIE IHRE SPRACHE:", "SCEGLIERE LA SUA LINGUA:" };
      langNames = new String[] { "ESPAÑOL", "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO" };
   }

   private void initIntro()
   {
      RaceGame.initLayout(this);
      introBgStartTime = System.currentTimeMillis();
      // layout designed for a 176x208 screen, scaled to the actual size
      menuSlideMaxX = -19 * screenWidth / 176;
      // Example on a 176x208 screen: menuMaxWidth is 181, so menuSlideX starts at 185344 and
      // animSpeedFactor is 9267.
      menuSlideMaxY = 48 * screenHeight / 208;
      // The panel top is pushed down when needed so that the logo fits above it.
      if (menuSlideMaxY < GameMIDlet.zedLogo.getHeight())
         menuSlideMaxY = GameMIDlet.zedLogo.getHeight() + 4;
      menuMaxWidth = 181 * screenWidth / 176;
      menuMaxHeight = 129 * screenHeight / 208;
      menuSlideX = menuMaxWidth << 10;
      animSpeedFactor = menuSlideX / 20L;
      // Centres the logo image inside the panel, clamped so that it never starts left of the
      // screen.
      introBgContentX = menuSlideMaxX + (menuMaxWidth - GameMIDlet.logoImage.getWidth()) / 2;
      if (introBgContentX < 0)
         introBgContentX = 0;
      introBgContentY = menuSlideMaxY + (menuMaxHeight - GameMIDlet.logoImage.getHeight()) / 2;
      introPhase = 0;
   }

   /**
    * Phase 0 draws the sliding, growing black panel with both logos, phase 1 draws the language
    * menu, and phase 2 draws the final prompt screen.
    */
   private void paintIntro(Graphics g)
   {
      switch (introPhase)
      {
      case 0:
         g.setColor(-6697984);
         g.fillRect(0, 0, screenWidth, screenHeight);
         int offset_y = 0;
         // Once the panel's top edge rises above the bottom of the logo, the logo moves up by the
         // same amount so it stays just above the panel.
         if (menuSlideMaxY + 5 - (menuExpandHeight >> 10) < 0 + GameMIDlet.zedLogo.getHeight())
            offset_y = menuSlideMaxY + 5 - (menuExpandHeight >> 10) - GameMIDlet.zedLogo.getHeight();
         g.drawImage(GameMIDlet.zedLogo, 17 * screenWidth / 176, offset_y, 20);
         g.setColor(-16777216);
         g.fillRoundRect(menuSlideMaxX - (menuSlideX >> 10), menuSlideMaxY + 5 - (menuExpandHeight >> 10), menuMaxWidth + (menuExpandWidth >> 10),
               menuMaxHeight + (menuExpandHeight >> 10 << 1), 19, 19);
         // The logo slides in with the panel, and after introDone, introContentX pushes it off to
         // the right.
         g.drawImage(GameMIDlet.logoImage, introBgContentX - (menuSlideX >> 10) + (introContentX >> 10), introBgContentY, 0);
         break;
      case 1:
         menuScreen.paint(g);
         break;
      case 2:
         g.setColor(-16777216);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setClip(0, 0, screenWidth, screenHeight);
         GameMIDlet.smallFont.drawText(g, GameMIDlet.menuLabels[65], screenWidth >> 1, screenHeight >> 1, 3);
         GameMIDlet.smallFont.drawText(g, GameMIDlet.menuLabels[67], 0, screenHeight, 36);
         GameMIDlet.smallFont.drawText(g, GameMIDlet.menuLabels[68], screenWidth, screenHeight, 40);
         break;
      }
   }

   /**
    * Phase 0 animates in this order: the slide-in until menuSlideX reaches 0; then, after 2 s,
    * widening until the right edge passes the screen by 10 px; then growing upward until the top
    * reaches 0; then introDone. The 4-second switch below does not wait for this animation.
    */
   private final void updateIntro()
   {
      switch (introPhase)
      {
      case 0:
         if (!introDone)
         {
            if (menuSlideX > 0)
            {
               menuSlideX = (int) (menuSlideX - animSpeedFactor);
               if (menuSlideX < 0)
                  menuSlideX = 0;
            }
            else if (System.currentTimeMillis() - introBgStartTime > 2000L)
            {
               if (menuMaxWidth + menuSlideMaxX + (menuExpandWidth >> 10) < screenWidth + 10)
                  menuExpandWidth = (int) (menuExpandWidth + (animSpeedFactor >> 1));
               else if (menuSlideMaxY + 5 - (menuExpandHeight >> 10) > 0)
                  menuExpandHeight = (int) (menuExpandHeight + (animSpeedFactor >> 1));
               else
                  introDone = true;
            }
         }
         else
            introContentX = (int) (introContentX + (animSpeedFactor << 1));
         if (System.currentTimeMillis() - introBgStartTime > 4000L)
            if (GameMIDlet.language == -1)
            {
               GameMIDlet.unloadLogo();
               GameMIDlet.loadMenu();
               GameMIDlet.display.setCurrent(this);
               GameScreen.currentScreen = 16;
               menuScreen = new GameScreen();
               introPhase = 1;
            }
            else
            {
               String[] langCodes = { "ES", "EN", "FR", "DE", "IT" };
               // The file names come from the language code; for example, language 1 reads
               // HighScoresEN.data and langEN.data. language must be from 0 to 4.
               GameMIDlet.onlineTexts = GameMIDlet.readLines((new StringBuffer()).append("HighScores").append(langCodes[GameMIDlet.language]).append(".data").toString());
               GameMIDlet.menuLabels = GameMIDlet.readLines((new StringBuffer()).append("lang").append(langCodes[GameMIDlet.language]).append(".data").toString());
               introPhase = 2;
            }
         break;
      case 1:
         // The menu always advances by a fixed 50 ms, matching the loop's step; when it sets
         // screen 0, the intro moves to the prompt.
         menuScreen.update(50L);
         if (GameScreen.currentScreen == 0)
         {
            menuScreen = null;
            introPhase = 2;
         }
         break;
      case 2:
         // Any of three key slots ends the loop. Slots 5 and 4 turn sound on and slot 6 turns it
         // off; if several are pending in one step, slot 6 wins because it is checked last.
         if (GameMIDlet.keyPressCount[5] > 0)
         {
            GameMIDlet.keyPressCount[5]--;
            GameMIDlet.soundOn = true;
            running = false;
         }
         if (GameMIDlet.keyPressCount[4] > 0)
         {
            GameMIDlet.keyPressCount[4]--;
            GameMIDlet.soundOn = true;
            running = false;
         }
         if (GameMIDlet.keyPressCount[6] > 0)
         {
            GameMIDlet.keyPressCount[6]--;
            GameMIDlet.soundOn = false;
            running = false;
         }
         break;
      }
   }
}
