/*
 * Runs the whole game from one MIDlet. A background thread steps through a state machine, and each
 * state loads its models, textures, fonts and images into shared static fields, runs a MainCanvas
 * loop, then disposes them before the next state is read. Loaders report progress to a
 * ProgressCanvas and use boolean flags to avoid loading twice; the matching unload methods clear
 * those flags. Persistent data lives in RMS record stores, one record per store, written and read
 * in a fixed field order: championship standings, hi scores with settings and player name, and
 * short arrays keyed by an integer. Key events passed to onKeyEvent are folded into eight button
 * slots with held state and press counts, and in text-input mode digit keys become letters by
 * multi-tap.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The only instance fields are the three load flags. Everything the screens share is static, so
 * other classes can reach it without a reference to this object.
 */
public class GameMIDlet extends MIDlet implements Runnable {

    public static MainCanvas screen;
    public static Display display;
    /**
     * Selects the next block in run. 0 ends the loop and quits, 1 is the start state, and 2 to 6
     * each pick one load/loop/unload block. run itself only writes 1, 6 and 3, so any other value
     * has to be stored here during a gameLoop for the next pass to pick it up.
     */
    public static int state;
    public static String version;
    public static int trackCount;
    public static BitmapFont smallFont;
    public static String[] menuLabels;
    public static String[] onlineTexts;
    /**
     * Set once loadTrack has built the shared race assets. unloadTrack clears it, so each pass
     * through state 2 in run builds them again.
     */
    private boolean trackLoaded;
    /**
     * Track used by states 2, 4 and 5. loadTrack, loadPractice and loadRaceOver each assign it
     * with their own tile set, and the matching unload sets it back to null.
     */
    public static TrackMap track;
    public static TextureHolder[] trackMeshes;
    public static ModelInstance playerCar;
    public static ModelInstance wheel;
    public static TextureHolder[] pickupMeshes;
    public static TextureHolder[] vanMeshes;
    public static TextureHolder[] policeMeshes;
    public static ModelInstance[] trafficCars;
    public static TextureHolder[] skyboxMeshes;
    public static ModelInstance skybox;
    public static ModelInstance checkpoint;
    public static ModelInstance headlight;
    public static ModelInstance shadow;
    public static Image displayIcon;
    public static Image gpsIcon;
    public static BitmapFont digitFont;
    public static BitmapFont boldFont;
    /**
     * Index 0 holds the model loaded from "GO", and indexes 1 to 3 the models loaded from the
     * files named "1" to "3".
     */
    public static ModelInstance[] countdownObjects;
    public static ModelInstance meta;
    public static ModelInstance policeCar;
    /**
     * Stops loadMenu from loading twice. It is static, unlike the race flags, because loadMenu and
     * unloadMenu are static.
     */
    public static boolean menuLoaded;
    public static Image menuBackground;
    public static Image coverImage;
    public static Image stripes;
    /**
     * Four menu car models, built in loadMenu from car files 1 to 4, each with its own texture
     * array.
     */
    public static ModelInstance[] menuCars;
    public static Image ticksImage;
    public static TrackMap menuTrack;
    public static Image flagsImage;
    public static BitmapFont normalFont;
    public static Image textureImage;
    public static Image mapImage;
    public boolean practiceLoaded;
    public static ModelInstance tipaCar;
    public static ModelInstance macarraCar;
    public static ModelInstance cup;
    public boolean loserLoaded;
    public static boolean logoLoaded;
    public static Image zedLogo;
    public static Image logoImage;
    /**
     * Eight byte pairs. Each even index holds a driver byte and the next odd index that driver's
     * points. saveGameData writes all 16 bytes first, and loadGameData reads them back into this
     * same array.
     */
    public static byte[] standings;
    public static byte playerDriver;
    public static byte racesRun;
    public static byte championshipLength;
    public static byte championshipCar;
    public static int totalTime;
    public static byte pendingPoints;
    public static int pendingTime;
    public static byte pendingLength;
    public static byte unlockLevel;
    public static byte language;
    /**
     * Edited in place rather than replaced, so every holder of this buffer sees a name loaded from
     * the hi-score record. It stays empty until that record or an application property fills it.
     */
    public static StringBuffer playerName;
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static boolean rankingEnabled;
    public static boolean buyEnabled;
    /**
     * Eight button slots, indexed as in onKeyEvent: 0 up, 1 down, 2 right, 3 left, 4 fire, 5 and 6
     * for the values -6 and -7, and 7 for KEY_NUM9. Each slot is true while its key is down.
     */
    public static boolean[] keyHeld;
    /**
     * Presses each slot received between the last two updateKeyPresses calls. A slot reads 0 when
     * no press arrived in that span.
     */
    public static byte[] keyPressCount;
    /**
     * Presses counted by onKeyEvent since the last updateKeyPresses. Keeping them apart from
     * keyPressCount means the counts read there stay fixed between two updateKeyPresses calls,
     * however many events arrive in between.
     */
    private static byte[] keyPressPending;
    /**
     * Text built by multi-tap entry while textInputMode is set. The field is final, so callers
     * empty it by editing the buffer, not by reassigning it.
     */
    public static final StringBuffer inputText = new StringBuffer();
    /**
     * Length cap for multi-tap text. A new letter pressed at the cap is not appended.
     */
    public static int maxTextLength;
    public static boolean textInputMode;
    // Mapping from phone keypad digits to the letters they produce in text mode
    public static char[][] keypadLetters;
    /**
     * Multi-tap memory: the time and key code of the last appended letter, plus the position
     * reached in that key's row. A press of the same key within 500 ms advances letterIndex
     * instead of starting a new letter.
     */
    private static long lastKeyTime;
    private static int letterIndex;
    private static int lastKeyCode;
    /**
     * Handles returned by SoundPlayer.loadSound, one per slot 0 to 8. The constructor fills every
     * slot with -1 before loading into it.
     */
    public static int[] soundIds;

    /**
     * Set in the constructor so static code can reach the running MIDlet.
     */
    public static MIDlet instance;
    
    /**
     * Passes a percentage to the progress bar only when a ProgressCanvas is the current
     * displayable; calls made while another screen shows do nothing. serviceRepaints waits for the
     * paint, so each value is drawn before the next blocking load on this thread starts.
     */
    private static void setLoadProgress(int percent) {
        if (display.getCurrent() instanceof ProgressCanvas) {
            ProgressCanvas bar = (ProgressCanvas)display.getCurrent();
            bar.percent = percent;
            bar.repaint();
            bar.serviceRepaints();
        }
    }

    /**
     * Builds every race asset once, guarded by trackLoaded, moving the bar from 10 to 99. It then
     * always loads the layout file "circ" + GameScreen.selectedTrack + ".ci" into track, so a call
     * with trackLoaded still set only reloads the layout. RaceGame.screenMode has to be chosen
     * first, because mode 1 changes bitmap palettes before the textures are built.
     */
    public final void loadTrack() {
        if (!trackLoaded) {
            ProgressCanvas bar = new ProgressCanvas();
            display.setCurrent(bar);
            byte[] circuitBytes = ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("Circuit"));
            // The palette is adjusted in the raw bitmap bytes, so this has to happen before the
            // TextureHolder below is built from them.
            if (RaceGame.screenMode == 1) {
                RaceGame.adjustPalette(circuitBytes, 96, 100, 120);
            }
            setLoadProgress(10);
            // One texture holder shared by every track tile, the checkpoint and the model loaded
            // from "Meta".
            final TextureHolder[] circuitMesh = {new TextureHolder(circuitBytes, true)};
            setLoadProgress(20);
            // Twenty-one tile slots filled by loadTrackSegments, which leaves slots 0, 9 and 10
            // null.
            final ModelInstance[] tiles = new ModelInstance[21];
            loadTrackSegments(tiles, circuitMesh);
            setLoadProgress(30);
            track = new TrackMap(tiles);
            setLoadProgress(40);
            // Car files are numbered from 1 while selectedCar counts from 0. For example,
            // selectedCar 2 gives the name "Coche carreras 03". The single "0" prefix keeps a
            // two-digit number only for selectedCar 0 to 8.
            final int selectedCar = GameScreen.selectedCar + 1;
            final TextureHolder[] carSkin = { new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("Coche carreras 0" + selectedCar)), true) };
            playerCar = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Coche carreras 0" + selectedCar)), null, carSkin);
            // The wheel shares the player car's texture array, so both draw from the same texture.
            wheel = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Rueda")), null, carSkin);
            // The headlight and shadow models are built with neither animation data nor a texture
            // array.
            GameMIDlet.headlight = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Foco_coche")), null, null);
            GameMIDlet.shadow = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Sombra coches")), null, null);
            setLoadProgress(50);
            // Each traffic slot pairs with its own one-texture array: 0 with pickupMeshes, 1 with
            // vanMeshes and 2 with policeMeshes.
            GameMIDlet.trafficCars = new ModelInstance[3];
            GameMIDlet.pickupMeshes = new TextureHolder[] { new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("Trafico pick up 01")), true) };
            GameMIDlet.vanMeshes = new TextureHolder[] { new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("Trafico furgoneta")), true) };
            GameMIDlet.policeMeshes = new TextureHolder[] { new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("Trafico coche 01")), true) };
            GameMIDlet.trafficCars[0] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Trafico pick up")), null, GameMIDlet.pickupMeshes);
            GameMIDlet.trafficCars[1] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Trafico furgoneta")), null, GameMIDlet.vanMeshes);
            GameMIDlet.trafficCars[2] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Trafico coche 01")), null, GameMIDlet.policeMeshes);
            setLoadProgress(70);

            final byte[] skyboxBytes = ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("BitmapSkybox"));
            if (RaceGame.screenMode == 1) {
                RaceGame.adjustPalette(skyboxBytes, 96, 140, 150);
            }
            skyboxMeshes = new TextureHolder[] { new TextureHolder(skyboxBytes, true) };
            GameMIDlet.skybox = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Skybox")), null, GameMIDlet.skyboxMeshes);
            // The skybox pose gets a translate and then a scale. loadPractice uses the same two
            // values, while loadRaceOver uses its own.
            GameMIDlet.skybox.pose.translate(0, -200, 0);
            GameMIDlet.skybox.pose.scale(30000, 30000, 30000);
            setLoadProgress(90);

            // The checkpoint is drawn with the shared circuit texture and scaled by the same
            // 400000 factor as the tiles and the "Meta" model.
            GameMIDlet.checkpoint = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Checkpoint")), null, circuitMesh);
            setLoadProgress(91);
            GameMIDlet.checkpoint.pose.scale(400000, 400000, 400000);
            GameMIDlet.displayIcon = ResourceLoader.getInstance().loadImage("Display.png");
            setLoadProgress(92);
            GameMIDlet.gpsIcon = ResourceLoader.getInstance().loadImage("GPS.png");
            setLoadProgress(93);
            GameMIDlet.digitFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("nmgrd.nfont"));
            setLoadProgress(94);
            GameMIDlet.countdownObjects = new ModelInstance[4];
            GameMIDlet.countdownObjects[0] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("GO")), null, null);
            setLoadProgress(95);
            GameMIDlet.countdownObjects[1] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("1")), null, null);
            setLoadProgress(96);
            GameMIDlet.countdownObjects[2] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("2")), null, null);
            setLoadProgress(97);
            GameMIDlet.countdownObjects[3] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("3")), null, null);
            setLoadProgress(98);
            GameMIDlet.meta = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Meta")), null, circuitMesh);
            setLoadProgress(99);
            GameMIDlet.meta.pose.scale(400000, 400000, 400000);
            // The police model is loaded only when GameScreen.menuChoice is 0. Otherwise policeCar
            // keeps the null it holds at start or after unloadTrack.
            if (GameScreen.menuChoice == 0) {
                final TextureHolder[] policeSkin = { new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("Trafico policia")), true) };
                GameMIDlet.policeCar = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Trafico policia")), null, policeSkin);
            }
            trackLoaded = true;
        }
        // Runs on every call, including when the assets were already built. On a first call the
        // block above has just created track, so it is non-null here.
        track.load(ResourceLoader.getInstance()
                .loadBytes("circ" + GameScreen.selectedTrack + ".ci"));
    }

    /**
     * Fills a 21-slot tile array with textured track pieces that all share partMesh, leaving slots
     * 0, 9 and 10 null. It then scales every non-null piece by 400000 on each axis. loadTrack,
     * loadPractice and loadRaceOver all use it, so the three scenes share the same slot positions
     * for each piece.
     */
    private static void loadTrackSegments(ModelInstance[] parts, TextureHolder[] partMesh) {
        parts[0] = null;
        parts[1] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Cruce")), null, partMesh);
        parts[2] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Cuesta")), null, partMesh);
        parts[3] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Curva 01")), null, partMesh);
        parts[4] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Curva 02")), null, partMesh);
        parts[5] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Curva cerrada 01")), null, partMesh);
        parts[6] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Curva cerrada 02")), null, partMesh);
        parts[7] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Curva cerrada tunel")), null, partMesh);
        parts[8] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Curva tunel")), null, partMesh);
        parts[9] = null;
        parts[10] = null;
        parts[11] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Entrada tunel")), null, partMesh);
        parts[12] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Recta_01")), null, partMesh);
        parts[13] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Recta_02")), null, partMesh);
        parts[14] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Recta_03")), null, partMesh);
        parts[15] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Recta tunel")), null, partMesh);
        parts[16] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Curva abierta_A")), null, partMesh);
        parts[17] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Curva abierta_B")), null, partMesh);
        parts[18] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Curva larga 01")), null, partMesh);
        parts[19] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Curva larga 02")), null, partMesh);
        parts[20] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Curva larga 03")), null, partMesh);
        // Starts at 1 and skips nulls because slots 0, 9 and 10 hold no model.
        for (int i = 1; i < parts.length; ++i) {
            if (parts[i] != null) {
                parts[i].pose.scale(400000, 400000, 400000);
            }
        }
    }

    /**
     * Releases what loadTrack built: each model is disposed and each texture holder released
     * before its reference is dropped. It then requests garbage collection and clears trackLoaded.
     * track is dereferenced without a check, so loadTrack has to have run before this is called.
     */
    public final void unloadTrack() {
        // Each tile is disposed and its slot nulled before the array itself is dropped. Empty
        // slots such as 0, 9 and 10 are skipped.
        if (track.tileModels != null) {
            for (int i = 0; i < track.tileModels.length; ++i) {
                if (track.tileModels[i] != null) {
                    track.tileModels[i].dispose();
                    track.tileModels[i] = null;
                }
            }
            track.tileModels = null;
        }
        track = null;
        if (GameMIDlet.trackMeshes != null) {
            for (int i = 0; i < GameMIDlet.trackMeshes.length; ++i) {
                trackMeshes[i].release();
            }
            GameMIDlet.trackMeshes = null;
        }
        if (GameMIDlet.playerCar != null) {
            GameMIDlet.playerCar.dispose();
            GameMIDlet.playerCar = null;
        }
        if (GameMIDlet.wheel != null) {
            GameMIDlet.wheel.dispose();
            GameMIDlet.wheel = null;
        }
        if (GameMIDlet.headlight != null) {
            GameMIDlet.headlight.dispose();
            GameMIDlet.headlight = null;
        }
        if (GameMIDlet.shadow != null) {
            GameMIDlet.shadow.dispose();
            GameMIDlet.shadow = null;
        }
        if (GameMIDlet.pickupMeshes != null) {
            for (int i = 0; i < pickupMeshes.length; ++i) {
                pickupMeshes[i].release();
                pickupMeshes[i] = null;
            }
            GameMIDlet.pickupMeshes = null;
        }
        if (GameMIDlet.vanMeshes != null) {
            for (int i = 0; i < vanMeshes.length; ++i) {
                if (vanMeshes[i] != null) {
                    vanMeshes[i].release();
                    vanMeshes[i] = null;
                }
            }
            GameMIDlet.vanMeshes = null;
        }
        if (GameMIDlet.policeMeshes != null) {
            for (int i = 0; i < policeMeshes.length; ++i) {
                if (policeMeshes[i] != null) {
                    policeMeshes[i].release();
                    policeMeshes[i] = null;
                }
            }
            GameMIDlet.policeMeshes = null;
        }
        if (GameMIDlet.trafficCars != null) {
            for (int i = 0; i < trafficCars.length; ++i) {
                if (trafficCars[i] != null) {
                    trafficCars[i].dispose();
                    trafficCars[i] = null;
                }
            }
            GameMIDlet.trafficCars = null;
        }
        if (GameMIDlet.skyboxMeshes != null) {
            for (int i = 0; i < skyboxMeshes.length; ++i) {
                skyboxMeshes[i].release();
                skyboxMeshes[i] = null;
            }
            GameMIDlet.skyboxMeshes = null;
        }
        if (GameMIDlet.skybox != null) {
            GameMIDlet.skybox.dispose();
            // The renderer's actor is cleared together with the skybox, in every unload method
            // that disposes the skybox.
            GameMIDlet.skybox = null; Renderer3D.setActor(null);
        }
        if (GameMIDlet.checkpoint != null) {
            GameMIDlet.checkpoint.dispose();
            GameMIDlet.checkpoint = null;
        }
        // MIDP images have no dispose method, so the images are only dereferenced, and the font is
        // handled the same way.
        GameMIDlet.displayIcon = null;
        GameMIDlet.gpsIcon = null;
        GameMIDlet.digitFont = null;
        if (GameMIDlet.countdownObjects != null) {
            for (int i = 0; i < countdownObjects.length; ++i) {
                countdownObjects[i].dispose();
                countdownObjects[i] = null;
            }
            GameMIDlet.countdownObjects = null;
        }
        if (GameMIDlet.meta != null) {
            GameMIDlet.meta.dispose();
            GameMIDlet.meta = null;
        }
        if (GameMIDlet.policeCar != null) {
            GameMIDlet.policeCar.dispose();
            GameMIDlet.policeCar = null;
        }
        // Collection is requested once every reference above is gone, before run moves on to the
        // next state's loads.
        System.gc();
        this.trackLoaded = false;
    }

    /**
     * Loads the menu scene once, guarded by menuLoaded: four textured car models, the wheel, an
     * untextured 21-slot tile set for the menu track with layout "circ0.ci", a generated stripe
     * tile, and the menu images and font. Unlike loadTrackSegments, every slot from 1 to 20 gets a
     * model, several built from the same file, so the scaling loop needs no null check.
     */
    public static void loadMenu() {
        if (!GameMIDlet.menuLoaded) {
            final ProgressCanvas progress = new ProgressCanvas();
            GameMIDlet.display.setCurrent(progress);
            GameMIDlet.menuCars = new ModelInstance[4];
            final TextureHolder[][] array = new TextureHolder[4][];
            for (int i = 0; i < GameMIDlet.menuCars.length; ++i) {
                array[i] = new TextureHolder[] { new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("Coche carreras 0" + (i + 1))), true) };
                GameMIDlet.menuCars[i] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Coche carreras 0" + (i + 1))), null, array[i]);
            }
            // Uses the first car's texture array. This is the same static wheel field the race
            // scenes use, and unloadMenu disposes it.
            GameMIDlet.wheel = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Rueda")), null, array[0]);
            final ModelInstance[] array3 = new ModelInstance[21];
            array3[0] = null;
            array3[1] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mCruce")), null, null);
            array3[2] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mCuesta")), null, null);
            array3[3] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mCurva")), null, null);
            array3[4] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mCurva")), null, null);
            array3[5] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mCurva cerrada")), null, null);
            setLoadProgress(10);
            array3[6] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mCurva cerrada")), null, null);
            array3[7] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mCurva cerrada")), null, null);
            array3[8] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mCurva")), null, null);
            array3[9] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mRecta")), null, null);
            array3[10] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mRecta")), null, null);
            setLoadProgress(20);
            array3[11] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mRecta")), null, null);
            array3[12] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mRecta")), null, null);
            array3[13] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mRecta")), null, null);
            array3[14] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mRecta")), null, null);
            array3[15] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mRecta")), null, null);
            setLoadProgress(30);
            array3[16] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mCurva abierta_A")), null, null);
            array3[17] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mCurva abierta_B")), null, null);
            array3[18] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mCurva larga 01")), null, null);
            array3[19] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mCurva larga 02")), null, null);
            array3[20] = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("mCurva larga 03")), null, null);
            for (int j = 1; j < array3.length; ++j) {
                array3[j].pose.scale(400000, 400000, 400000);
            }
            (GameMIDlet.menuTrack = new TrackMap(array3)).load(ResourceLoader.getInstance().loadBytes("circ0.ci"));
            GameMIDlet.menuBackground = ResourceLoader.getInstance().loadImage("menuBackground.png");
            setLoadProgress(50);
            // A 20 by 20 mutable image, drawn once here and kept in stripes for the menu.
            GameMIDlet.stripes = Image.createImage(20, 20);
            final Graphics graphics = GameMIDlet.stripes.getGraphics();
            graphics.setClip(0, 0, GameMIDlet.stripes.getWidth(), GameMIDlet.stripes.getHeight());
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, GameMIDlet.stripes.getWidth(), GameMIDlet.stripes.getHeight());
            graphics.setColor(-11908534);
            final int height = GameMIDlet.stripes.getHeight();
            // diagonal stripes across the whole tile
            for (int x = -height; x < GameMIDlet.stripes.getWidth(); x += 2) {
                // Each line moves one column right per row across the full height, and lines are 2
                // pixels apart. Starting x at -height lets lines that begin left of the image
                // still cover its lower-left part. For example, with height 20, x = -10 draws a
                // line whose visible part starts at (0,10) on the left edge.
                graphics.drawLine(x, 0, x + height, height);
            }
            setLoadProgress(70);
            GameMIDlet.flagsImage = ResourceLoader.getInstance().loadImage("flags.png");
            setLoadProgress(75);
            GameMIDlet.normalFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("Fnormal.nfont"));
            setLoadProgress(80);
            GameMIDlet.textureImage = ResourceLoader.getInstance().loadImage("trama.png");
            setLoadProgress(90);
            GameMIDlet.coverImage = ResourceLoader.getInstance().loadImage("Portada.png");
            setLoadProgress(95);
            GameMIDlet.mapImage = ResourceLoader.getInstance().loadImage("Map.png");
            setLoadProgress(100);
            GameMIDlet.menuLoaded = true;
        }
    }

    /**
     * Reverses loadMenu: it disposes the menu cars, the wheel and every menu tile, drops the
     * images and font, and clears menuLoaded so the next loadMenu rebuilds everything. Each model
     * group is null-checked first, so a call with nothing loaded only clears references.
     */
    public static void unloadMenu() {
        if (GameMIDlet.menuCars != null) {
            for (int i = 0; i < menuCars.length; ++i) {
                menuCars[i].dispose();
                menuCars[i] = null;
            }
            GameMIDlet.menuCars = null;
        }
        if (GameMIDlet.wheel != null) {
            GameMIDlet.wheel.dispose();
            GameMIDlet.wheel = null;
        }
        if (GameMIDlet.menuTrack != null) {
            if (GameMIDlet.menuTrack.tileModels != null) {
                for (int i = 0; i < GameMIDlet.menuTrack.tileModels.length; ++i) {
                    if (menuTrack.tileModels[i] != null) {
                        menuTrack.tileModels[i].dispose();
                        menuTrack.tileModels[i] = null;
                    }
                }
                GameMIDlet.menuTrack.tileModels = null;
            }
            GameMIDlet.menuTrack = null;
        }
        GameMIDlet.menuBackground = null;
        GameMIDlet.stripes = null;
        GameMIDlet.flagsImage = null;
        GameMIDlet.normalFont = null;
        GameMIDlet.textureImage = null;
        GameMIDlet.coverImage = null;
        GameMIDlet.mapImage = null;
        GameMIDlet.menuLoaded = false;
    }

    /**
     * Builds the state 4 scene: the selected player car with its own pose, two animated character
     * models, a textured track using "circEnd.ci", the skybox, and the model loaded from "Copa".
     * practiceLoaded is set even when the block is skipped, and unloadPractice clears it.
     */
    public final void loadPractice() {
        if (!this.practiceLoaded) {
            final ProgressCanvas progress = new ProgressCanvas();
            GameMIDlet.display.setCurrent(progress);
            final int selectedCar = GameScreen.selectedCar + 1;
            final TextureHolder[] pointMarkers = { new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("Coche carreras 0" + selectedCar)), true) };
            (GameMIDlet.playerCar = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Coche carreras 0" + selectedCar)), null, pointMarkers)).pose.translate(9000, 0, -5300);
            setLoadProgress(10);
            GameMIDlet.playerCar.pose.scale(7000, 7000, 7000);
            GameMIDlet.playerCar.pose.rotate(0, 4096, 0, -1024);
            GameMIDlet.wheel = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Rueda")), null, pointMarkers);
            setLoadProgress(30);
            final TextureHolder[] array2 = { new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("Bitmap macarra")), true) };
            final byte[] macarraAnim = ResourceLoader.getInstance().loadBytes("Macarra.mtra");
            // The second argument carries the animation bytes, so this model gets animation data,
            // unlike the models elsewhere that pass null.
            GameMIDlet.macarraCar = new ModelInstance(ResourceLoader.getInstance().loadBytes("Macarra.mbac"), macarraAnim, array2);
            GameMIDlet.macarraCar.pose.rotate(4096, 0, 0, -1024);
            GameMIDlet.macarraCar.pose.translate(1500, -24500, 4000);
            GameMIDlet.macarraCar.pose.scale(15000, 15000, 15000);
            setLoadProgress(50);
            final TextureHolder[] array3 = { new TextureHolder(ResourceLoader.getInstance().loadBytes("Bitmap tipa.bmp"), true) };
            final byte[] tipaAnim = ResourceLoader.getInstance().loadBytes("Tipa.mtra");
            GameMIDlet.tipaCar = new ModelInstance(ResourceLoader.getInstance().loadBytes("Tipa.mbac"), tipaAnim, array3);
            GameMIDlet.tipaCar.pose.rotate(4096, 0, 0, -1024);
            GameMIDlet.tipaCar.pose.translate(1500, -24500, 4000);
            GameMIDlet.tipaCar.pose.scale(15000, 15000, 15000);
            setLoadProgress(70);
            final byte[] circuitBytes = ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("Circuit"));
            final TextureHolder[] circuitMesh = { new TextureHolder(circuitBytes, true) };
            final ModelInstance[] tiles = new ModelInstance[21];
            loadTrackSegments(tiles, circuitMesh);
            (GameMIDlet.track = new TrackMap(tiles)).load(ResourceLoader.getInstance().loadBytes("circEnd.ci"));
            setLoadProgress(90);
            // Unlike loadTrack, neither the circuit nor the skybox bitmap gets a palette
            // adjustment here. run sets screen mode 0 for this state only after loading.
            GameMIDlet.skyboxMeshes = new TextureHolder[] { new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("BitmapSkybox")), true) };
            (GameMIDlet.skybox = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Skybox")), null, GameMIDlet.skyboxMeshes)).pose.translate(0, -200, 0);
            GameMIDlet.skybox.pose.scale(30000, 30000, 30000);
            setLoadProgress(100);
            // Loaded after the bar reaches 100, so it shows full while this last model loads.
            GameMIDlet.cup = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Copa")), null, null);
        }
        this.practiceLoaded = true;
    }

    /**
     * Disposes and nulls each model that loadPractice created, including every track tile. It then
     * clears practiceLoaded so the next loadPractice rebuilds the scene.
     */
    public final void unloadPractice() {
        if (GameMIDlet.playerCar != null) {
            GameMIDlet.playerCar.dispose();
            GameMIDlet.playerCar = null;
        }
        if (GameMIDlet.wheel != null) {
            GameMIDlet.wheel.dispose();
            GameMIDlet.wheel = null;
        }
        if (GameMIDlet.macarraCar != null) {
            GameMIDlet.macarraCar.dispose();
            GameMIDlet.macarraCar = null;
        }
        if (GameMIDlet.tipaCar != null) {
            GameMIDlet.tipaCar.dispose();
            GameMIDlet.tipaCar = null;
        }
        if (GameMIDlet.track != null) {
            if (GameMIDlet.track.tileModels != null) {
                for (int i = 0; i < GameMIDlet.track.tileModels.length; ++i) {
                    if (track.tileModels[i] != null) {
                        track.tileModels[i].dispose();
                        track.tileModels[i] = null;
                    }
                }
                GameMIDlet.track.tileModels = null;
            }
            GameMIDlet.track = null;
        }
        if (GameMIDlet.skybox != null) {
            GameMIDlet.skybox.dispose();
            GameMIDlet.skybox = null; Renderer3D.setActor(null);
        }
        if (GameMIDlet.cup != null) {
            GameMIDlet.cup.dispose();
            GameMIDlet.cup = null;
        }
        this.practiceLoaded = false;
    }

    /**
     * Builds the state 5 scene once, guarded by loserLoaded: the player car with a pose different
     * from practice, one animated character from the "Macarra perdedor" files, the textured track
     * from "circEnd.ci", and a skybox offset and scaled differently from the race.
     */
    public final void loadRaceOver() {
        if (!this.loserLoaded) {
            final ProgressCanvas progress = new ProgressCanvas();
            GameMIDlet.display.setCurrent(progress);
            final int selectedCar = GameScreen.selectedCar + 1;
            final TextureHolder[] pointMarkers = { new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("Coche carreras 0" + selectedCar)), true) };
            (GameMIDlet.playerCar = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Coche carreras 0" + selectedCar)), null, pointMarkers)).pose.translate(997, 0, 30304);
            GameMIDlet.playerCar.pose.rotate(0, 4096, 0, -400);
            GameMIDlet.playerCar.pose.scale(6000, 6000, 6000);
            GameMIDlet.wheel = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Rueda")), null, pointMarkers);
            final TextureHolder[] array2 = { new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("Bitmap macarra")), true) };
            final byte[] macarraAnim = ResourceLoader.getInstance().loadBytes("Macarra perdedor.mtra");
            GameMIDlet.macarraCar = new ModelInstance(ResourceLoader.getInstance().loadBytes("Macarra perdedor.mbac"), macarraAnim, array2);
            GameMIDlet.macarraCar.pose.rotate(4096, 0, 0, -1024);
            GameMIDlet.macarraCar.pose.translate(1500, -24500, 4000);
            GameMIDlet.macarraCar.pose.scale(15000, 15000, 15000);
            // loop is set only on this character. The practice characters keep whatever default
            // ModelInstance gives them.
            GameMIDlet.macarraCar.loop = true;
            final byte[] circuitBytes = ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("Circuit"));
            final TextureHolder[] circuitMesh = { new TextureHolder(circuitBytes, true) };
            final ModelInstance[] tiles = new ModelInstance[21];
            loadTrackSegments(tiles, circuitMesh);
            (GameMIDlet.track = new TrackMap(tiles)).load(ResourceLoader.getInstance().loadBytes("circEnd.ci"));
            GameMIDlet.skyboxMeshes = new TextureHolder[] { new TextureHolder(ResourceLoader.getInstance().loadBytes(RaceGame.bmpFileName("BitmapSkybox")), true) };
            (GameMIDlet.skybox = new ModelInstance(ResourceLoader.getInstance().loadBytes(RaceGame.mbacFileName("Skybox")), null, GameMIDlet.skyboxMeshes)).pose.translate(0, -50, 0);
            GameMIDlet.skybox.pose.scale(15000, 15000, 15000);
        }
        this.loserLoaded = true;
    }

    /**
     * Disposes the car, wheel, character, each track tile and the skybox built by loadRaceOver,
     * then clears loserLoaded.
     */
    public final void unloadRaceOver() {
        if (GameMIDlet.playerCar != null) {
            GameMIDlet.playerCar.dispose();
            GameMIDlet.playerCar = null;
        }
        if (GameMIDlet.wheel != null) {
            GameMIDlet.wheel.dispose();
            GameMIDlet.wheel = null;
        }
        if (GameMIDlet.macarraCar != null) {
            GameMIDlet.macarraCar.dispose();
            GameMIDlet.macarraCar = null;
        }
        if (GameMIDlet.track != null) {
            if (GameMIDlet.track.tileModels != null) {
                for (int i = 0; i < GameMIDlet.track.tileModels.length; ++i) {
                    if (track.tileModels[i] != null) {
                        track.tileModels[i].dispose();
                        track.tileModels[i] = null;
                    }
                }
                GameMIDlet.track.tileModels = null;
            }
            GameMIDlet.track = null;
        }
        if (GameMIDlet.skybox != null) {
            GameMIDlet.skybox.dispose();
            GameMIDlet.skybox = null; Renderer3D.setActor(null);
        }
        this.loserLoaded = false;
    }

    /**
     * Loads the two logo images once. logoLoaded blocks a repeat call until unloadLogo clears it.
     */
    public static void loadLogo() {
        if (!GameMIDlet.logoLoaded) {
            GameMIDlet.zedLogo = ResourceLoader.getInstance().loadImage("Logo_zed.png");
            GameMIDlet.logoImage = ResourceLoader.getInstance().loadImage("logo.png");
            GameMIDlet.logoLoaded = true;
        }
    }

    public static void unloadLogo() {
        GameMIDlet.zedLogo = null;
        GameMIDlet.logoImage = null;
        GameMIDlet.logoLoaded = false;
    }

    /**
     * Stores the stream's bytes as the only record of store s. It opens the store, creating it if
     * absent, deletes every existing record, then adds one, so readers find the newest data as the
     * first and only record. On any failure it prints the stack trace and closes the store if it
     * was opened.
     */
    public static void saveRecord(final String s, final ByteArrayOutputStream byteArrayOutputStream) {
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(s, true);
            // The enumeration is not kept updated (false), so deleting records while walking it
            // does not change the list of IDs captured when it was created.
            final RecordEnumeration enumerateRecords = open.enumerateRecords(null, null, false);
            while (enumerateRecords.hasNextElement()) {
                open.deleteRecord(enumerateRecords.nextRecordId());
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            open.addRecord(byteArray, 0, byteArray.length);
            open.closeRecordStore();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            closeStore(open);
        }
    }

    /**
     * Returns a stream over the first record of store s. It returns null when the store does not
     * exist, is empty, or cannot be read. The store can be closed before returning because
     * nextRecord hands back a copy of the record's bytes held in memory.
     */
    public static DataInputStream openRecord(final String s) {
        RecordStore instance = null;
        try {
            final RecordEnumeration enumerateRecords = (instance = RecordStore.openRecordStore(s, false)).enumerateRecords(null, null, false);
            final ByteArrayInputStream source = new ByteArrayInputStream(enumerateRecords.nextRecord());
            final DataInputStream dataInputStream = new DataInputStream(source);
            instance.closeRecordStore();
            return dataInputStream;
        }
        catch (Exception ex) {
            closeStore(instance);
            return null;
        }
    }

    /**
     * Closes the store when it is non-null and ignores any failure, so it can run inside other
     * catch blocks.
     */
    private static void closeStore(final RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {
            // the store could not be closed either
        }
    }

    /**
     * Reads the "gameData" record in the order saveGameData writes it: 16 standings bytes, then
     * player driver, races run, championship length and car as single bytes, then totalTime as a
     * 4-byte int, 24 bytes in all. Returns false when there is no record or reading throws,
     * leaving any fields already read changed.
     */
    public static boolean loadGameData() {
        try {
            final DataInputStream openRecord = openRecord("gameData");
            if (openRecord == null) {
                return false;
            }
            // read fills standings in place, so the array keeps the 16-byte size set in the static
            // initializer.
            openRecord.read(GameMIDlet.standings);
            GameMIDlet.playerDriver = openRecord.readByte();
            GameMIDlet.racesRun = openRecord.readByte();
            GameMIDlet.championshipLength = openRecord.readByte();
            GameMIDlet.championshipCar = openRecord.readByte();
            GameMIDlet.totalTime = openRecord.readInt();
            openRecord.close();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the same 24-byte layout that loadGameData reads. Changing the order or size of any
     * field here needs the same change there, or stored data would be read out of line.
     */
    public static void saveGameData() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
            out.write(GameMIDlet.standings);
            out.writeByte(GameMIDlet.playerDriver);
            out.writeByte(GameMIDlet.racesRun);
            out.writeByte(GameMIDlet.championshipLength);
            out.writeByte(GameMIDlet.championshipCar);
            out.writeInt(GameMIDlet.totalTime);
            saveRecord("gameData", byteArrayOutputStream);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the "HiScoresData" record: pendingPoints as a byte, pendingTime as an int,
     * pendingLength, unlockLevel and language as bytes, then the name as modified UTF-8. When the
     * store is missing or empty, it sets defaults (pendingPoints -1, pendingTime
     * Integer.MAX_VALUE, language -1, empty name), writes them at once so the next call finds a
     * record, and returns false.
     */
    public static boolean loadHiScores() {
        try {
            final DataInputStream openRecord = openRecord("HiScoresData");
            if (openRecord != null) {
                GameMIDlet.pendingPoints = openRecord.readByte();
                GameMIDlet.pendingTime = openRecord.readInt();
                GameMIDlet.pendingLength = openRecord.readByte();
                GameMIDlet.unlockLevel = openRecord.readByte();
                GameMIDlet.language = openRecord.readByte();
                // The name is replaced inside the existing buffer, so references to playerName
                // held elsewhere stay valid.
                GameMIDlet.playerName.delete(0, GameMIDlet.playerName.length());
                GameMIDlet.playerName.insert(0, openRecord.readUTF());
                System.out.println(GameMIDlet.playerName);
                openRecord.close();
                return true;
            }
            GameMIDlet.pendingPoints = -1;
            GameMIDlet.pendingTime = Integer.MAX_VALUE;
            GameMIDlet.pendingLength = 0;
            GameMIDlet.unlockLevel = 0;
            GameMIDlet.language = -1;
            GameMIDlet.playerName.delete(0, GameMIDlet.playerName.length());
            saveHiScores();
            return false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The layout has to stay in step with loadHiScores. writeUTF puts a two-byte length before the
     * name's bytes.
     */
    public static void saveHiScores() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
            out.writeByte(GameMIDlet.pendingPoints);
            out.writeInt(GameMIDlet.pendingTime);
            out.writeByte(GameMIDlet.pendingLength);
            out.writeByte(GameMIDlet.unlockLevel);
            out.writeByte(GameMIDlet.language);
            out.writeUTF(GameMIDlet.playerName.toString());
            saveRecord("HiScoresData", byteArrayOutputStream);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the "ghost" + n record: a short count followed by that many shorts. A count of 0 gives
     * an empty array. A missing record, a negative count (the allocation throws) or a short read
     * all return null.
     */
    public static short[] loadGhost(final int n) {
        try {
            final DataInputStream openRecord = openRecord("ghost" + n);
            if (openRecord == null) {
                return null;
            }
            final short[] array = new short[openRecord.readShort()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = openRecord.readShort();
            }
            openRecord.close();
            return array;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads only the count at the front of the "ghost" + n record. It returns Short.MAX_VALUE when
     * there is no record or reading fails.
     */
    public static short readGhostLength(final int n) {
        try {
            final DataInputStream openRecord = openRecord("ghost" + n);
            if (openRecord == null) {
                return Short.MAX_VALUE;
            }
            final short short1 = openRecord.readShort();
            openRecord.close();
            return short1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return Short.MAX_VALUE;
        }
    }

    /**
     * Replaces record n only when the new array has no more entries than the stored count. With no
     * stored record the count reads as Short.MAX_VALUE, so any array up to that length is saved.
     * For example, with 1200 stored, 1150 entries are saved and 1300 are not.
     */
    public static void saveGhost(final int n, final short[] array) {
        try {
            final short readGhostLength = readGhostLength(n);
            if (readGhostLength < array.length) {
                return;
            }
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(byteArrayOutputStream);
            // writeShort keeps the low 16 bits of the length. Lengths above Short.MAX_VALUE never
            // get here, because the check above returns first.
            out.writeShort(array.length);
            for (int i = 0; i < array.length; ++i) {
                out.writeShort(array[i]);
            }
            saveRecord("ghost" + n, byteArrayOutputStream);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Swaps pairs n and n2 of standings, moving the driver and points bytes together so each
     * driver keeps its own points.
     */
    private static void swapStandings(final int n, final int n2) {
        final byte b = GameMIDlet.standings[n * 2];
        final byte b2 = GameMIDlet.standings[n * 2 + 1];
        GameMIDlet.standings[n * 2] = GameMIDlet.standings[n2 * 2];
        GameMIDlet.standings[n * 2 + 1] = GameMIDlet.standings[n2 * 2 + 1];
        GameMIDlet.standings[n2 * 2] = b;
        GameMIDlet.standings[n2 * 2 + 1] = b2;
    }

    /**
     * Selection sort of the eight pairs by points, highest first. For each position i it finds the
     * largest points byte from i onward, keeping the first one found on ties, and swaps that pair
     * into i. For example, points 3, 7, 7 put the pair at index 1 first, since the strict
     * greater-than passes over the equal one at 2. Points compare as signed bytes, -128 to 127.
     */
    public static void sortStandings() {
        for (int i = 0; i < 16 / 2; ++i) {
            int n = i;
            byte b = GameMIDlet.standings[i * 2 + 1];
            for (int j = i; j < 16 / 2; ++j) {
                if (GameMIDlet.standings[j * 2 + 1] > b) {
                    b = GameMIDlet.standings[j * 2 + 1];
                    n = j;
                }
            }
            // When position i already holds the largest value, n equals i and the swap leaves the
            // array unchanged.
            swapStandings(n, i);
        }
    }

    /**
     * Walks the driver bytes at even indexes until one equals playerDriver, then returns the byte
     * after it, which is that pair's points. playerDriver is expected to be one of the eight
     * driver bytes.
     */
    public static byte getPlayerPoints() {
        int i = 0;
        while (i < 16 / 2 && GameMIDlet.standings[i * 2] != GameMIDlet.playerDriver) {
            ++i;
        }
        return GameMIDlet.standings[i * 2 + 1];
    }

    // Returns the value of a keypad digit key '0'-'9', or -1.
    private static int digitValue(int keycode) {
        switch (keycode) {
            case Canvas.KEY_NUM0: return 0;
            case Canvas.KEY_NUM1: return 1;
            case Canvas.KEY_NUM2: return 2;
            case Canvas.KEY_NUM3: return 3;
            case Canvas.KEY_NUM4: return 4;
            case Canvas.KEY_NUM5: return 5;
            case Canvas.KEY_NUM6: return 6;
            case Canvas.KEY_NUM7: return 7;
            case Canvas.KEY_NUM8: return 8;
            case Canvas.KEY_NUM9: return 9;
        }
        return -1;
    }

    // Records held/pressed state for the mapped button slot and, in text-input
    // mode, handles backspace and multi-tap letter entry from the keypad.
    public static void onKeyEvent(int keyCode, int gameCode, boolean pressed) {
        // gameCode picks the slot: the four directions and FIRE take 0 to 4, the values -6 and -7
        // take 5 and 6, and KEY_NUM9 takes 7. Any other code gets no slot but can still drive text
        // entry below.
        int slot = -1;
        switch (gameCode) {
            case Canvas.UP:    slot = 0; break;
            case Canvas.DOWN:  slot = 1; break;
            case Canvas.RIGHT: slot = 2; break;
            case Canvas.LEFT:  slot = 3; break;
            case Canvas.FIRE:  slot = 4; break;
            case -6:           slot = 5; break;
            case -7:           slot = 6; break;
            case Canvas.KEY_NUM9: slot = 7; break;
        }
        if (slot != -1) {
            keyHeld[slot] = pressed;
        }
        // A release only updates held state. Counting and text entry happen on presses only.
        if (!pressed) return;

        if (slot != -1) {
            // Adds rather than sets, so every press made before the next updateKeyPresses is
            // counted.
            keyPressPending[slot]++;
        }

        if (!textInputMode) return;

        // Backspace also resets lastKeyCode, so the next digit starts a new letter instead of
        // cycling the character that was before the deleted one.
        if (keyCode == -8 && inputText.length() > 0) {
            inputText.deleteCharAt(inputText.length() - 1);
            lastKeyCode = 0;
        }
        int digit = digitValue(keyCode);
        if (digit == -1) return;

        long now = System.currentTimeMillis();
        char[] letters = keypadLetters[digit];
        if (letters.length == 0) return;

        // A press of the same key within 500 ms steps to the next character of the row, wrapping
        // through floorMod, and removes the character just typed so it is replaced. For example,
        // pressing 2 quickly gives A, then B, then C; a fourth press gives 2 and a fifth wraps to
        // A.
        if (now - lastKeyTime < 500L && lastKeyCode == keyCode) {
            letterIndex = RaceGame.floorMod(letterIndex + 1, letters.length);
            inputText.deleteCharAt(inputText.length() - 1);
        } else {
            letterIndex = 0;
        }
        // At maxTextLength a new letter is dropped and the timer is not refreshed. A quick repeat
        // of the same key still cycles, because the deletion above frees one place first.
        if (inputText.length() < maxTextLength) {
            inputText.append(letters[letterIndex]);
            lastKeyTime = now;
            lastKeyCode = keyCode;
        }
    }


    /**
     * Moves each slot's pending count into keyPressCount one press at a time. Afterwards
     * keyPressCount holds the presses since the previous call and keyPressPending is zero.
     */
    public static void updateKeyPresses() {
        /* Reset the per-frame press counters, then drain the pending presses into them. */
        for (int i = 0; i < 8; ++i) {
            keyPressCount[i] = 0;
        }
        for (int i = 0; i < 8; ++i) {
            while (keyPressPending[i] > 0) {
                keyPressPending[i]--;
                keyPressCount[i]++;
            }
        }
    }

    // Resets pending presses, press counters and held state of all buttons.
    public static void clearKeyStates() {
        // Clearing the pending counts too keeps presses made before this call from appearing at
        // the next updateKeyPresses.
        for (int i = 0; i < 8; ++i) {
            keyPressPending[i] = 0;
            keyPressCount[i] = 0;
            keyHeld[i] = false;
        }
    }

    /**
     * Loads a resource and splits it into lines at each byte 10, decoding each line as ISO-8859-1
     * and dropping one trailing carriage return, so LF and CRLF files give the same lines. Empty
     * lines are kept, a last line without a newline is still added, and a final newline adds no
     * empty line. For example, bytes "a\r\n\nb" give "a", "" and "b". Any failure returns null.
     */
    public static final String[] readLines(final String s) {
        final String encoding = "ISO-8859-1";
        try {
            final byte[] loadBytes = ResourceLoader.getInstance().loadBytes(s);
            final Vector v = new Vector();
            ByteArrayInputStream source = new ByteArrayInputStream(loadBytes);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int n;
            while ((n = source.read()) != -1) {
                if (n != 10) {
                    byteArrayOutputStream.write(n);
                }
                if (n == 10) {
                    v.addElement(new String(byteArrayOutputStream.toByteArray(), encoding));
                    byteArrayOutputStream.reset();
                }
            }
            if (byteArrayOutputStream.size() > 0) {
                v.addElement(new String(byteArrayOutputStream.toByteArray(), encoding));
            }
            final String[] array = new String[v.size()];
            for (int i = 0; i < v.size(); ++i) {
                array[i] = (String) v.elementAt(i);
                if (array[i].endsWith("\r")) {
                    array[i] = array[i].substring(0, array[i].length() - 1);
                }
            }
            return array;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Prepares shared state before startApp. It resets the sound handles to -1, reads the version
     * property and the hi-score record, fills an empty player name from an application property
     * and saves it, and copies server settings from RequestTask. It then loads the fonts, the tick
     * image and nine sounds. loadHiScores has to run before the name check, since it is what puts
     * a stored name into playerName.
     */
    public GameMIDlet() {
        this.trackLoaded = false;
        for (int i = 0; i < soundIds.length; ++i) {
            GameMIDlet.soundIds[i] = -1;
        }
        GameMIDlet.instance = this;
        GameMIDlet.version = this.getAppProperty("MIDlet-Version");
        loadHiScores();
        if (GameMIDlet.playerName.toString().compareTo("") == 0) {
            // The property is used only when no name was stored. It is saved at once, so later
            // starts read it from the record.
            final String appProperty = this.getAppProperty("zedalias");
            if (appProperty != null) {
                GameMIDlet.playerName.insert(0, appProperty);
                saveHiScores();
            }
        }
        RequestTask.readAppProperties(this);
        // buildUrl(0) and buildUrl(1) fill two different RequestTask fields, after
        // readAppProperties has read this MIDlet's properties.
        RequestTask.serverUrl = RequestTask.buildUrl(0);
        GameMIDlet.rankingEnabled = RequestTask.rankingEnabled;
        RequestTask.appName = RequestTask.buildUrl(1);
        GameMIDlet.buyEnabled = RequestTask.buyEnabled;
        GameMIDlet.display = Display.getDisplay(this);
        GameMIDlet.smallFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("font.nfont"));
        GameMIDlet.boldFont = BitmapFont.load(ResourceLoader.getInstance().loadBytes("nmpqn.nfont"));
        GameMIDlet.ticksImage = ResourceLoader.getInstance().loadImage("Ticks.png");
        // These slot indexes are the ones other code uses. run plays and stops slot 0 around the
        // menu loop.
        GameMIDlet.soundIds[0] = SoundPlayer.getInstance().loadSound("numetal.mid");
        GameMIDlet.soundIds[1] = SoundPlayer.getInstance().loadSound("go eco.amr");
        GameMIDlet.soundIds[2] = SoundPlayer.getInstance().loadSound("1.amr");
        GameMIDlet.soundIds[3] = SoundPlayer.getInstance().loadSound("2.amr");
        GameMIDlet.soundIds[4] = SoundPlayer.getInstance().loadSound("3.amr");
        GameMIDlet.soundIds[5] = SoundPlayer.getInstance().loadSound("CheckPoint eco.amr");
        GameMIDlet.soundIds[6] = SoundPlayer.getInstance().loadSound("impact.amr");
        GameMIDlet.soundIds[7] = SoundPlayer.getInstance().loadSound("siren1.amr");
        GameMIDlet.soundIds[8] = SoundPlayer.getInstance().loadSound("derrape.amr");
        GameMIDlet.display = Display.getDisplay(this);
    }

    /**
     * Starts the run thread only while state is 0. run moves state off 0 as its first step, so a
     * resume after pauseApp does not start a second thread.
     */
    public void startApp() {
        if (GameMIDlet.state == 0) {
            new Thread(this).start();
        }
    }

    /**
     * Only state 2 reacts: it marks MainCanvas paused and pushes HUD screen 5. The paused check
     * keeps a second pause from pushing the screen again.
     */
    public void pauseApp() {
        if (GameMIDlet.state == 2 && !MainCanvas.paused) {
            MainCanvas.paused = true;
            MainCanvas.raceGame.hud.pushScreen(5);
        }
    }

    public void destroyApp(final boolean b) {
    }

    /**
     * State machine on this background thread. Each state loads its assets, shows a new MainCanvas
     * and blocks in gameLoop, then unloads before the next state is read. Only states 1 and 6
     * choose their successor here (1 goes to 6, and 6 to 3); after 2 to 5, the next state is
     * whatever the field holds when gameLoop returns. The loop ends, and the MIDlet quits, once
     * state is 0.
     */
    public void run() {
        GameMIDlet.state = 1;
        while (GameMIDlet.state != 0) {
            switch (GameMIDlet.state) {
                case 1:
                    GameMIDlet.state = 6;
                    GameScreen.currentScreen = 0;
                    break;
                case 2:
                    // The screen mode is set before loadTrack because that method adjusts palettes
                    // for mode 1. Mode 1 is chosen when randomUpTo(3) returns 0.
                    RaceGame.setScreenMode(RaceGame.randomUpTo(3) == 0 ? 1 : 0);
                    loadTrack();
                    GameMIDlet.screen = new MainCanvas();
                    GameMIDlet.display.setCurrent(GameMIDlet.screen);
                    GameMIDlet.screen.gameLoop();
                    unloadTrack();
                    break;
                case 3:
                    loadMenu();
                    RaceGame.setScreenMode(0);
                    GameMIDlet.screen = new MainCanvas();
                    GameMIDlet.display.setCurrent(GameMIDlet.screen);
                    // The sound in slot 0 plays only during the menu loop and is stopped after
                    // unloadMenu.
                    RaceGame.playSound(GameMIDlet.soundIds[0]);
                    GameMIDlet.screen.gameLoop();
                    unloadMenu();
                    SoundPlayer.getInstance().stopSound(GameMIDlet.soundIds[0]);
                    break;
                case 4:
                    loadPractice();
                    RaceGame.setScreenMode(0);
                    GameMIDlet.screen = new MainCanvas();
                    GameMIDlet.display.setCurrent(GameMIDlet.screen);
                    GameMIDlet.screen.gameLoop();
                    unloadPractice();
                    break;
                case 5:
                    loadRaceOver();
                    RaceGame.setScreenMode(0);
                    GameMIDlet.screen = new MainCanvas();
                    GameMIDlet.display.setCurrent(GameMIDlet.screen);
                    GameMIDlet.screen.gameLoop();
                    unloadRaceOver();
                    break;
                case 6:
                    loadLogo();
                    GameMIDlet.screen = new MainCanvas();
                    GameMIDlet.display.setCurrent(GameMIDlet.screen);
                    // The intro start time is stamped on the new canvas just before its loop
                    // begins.
                    GameMIDlet.screen.introBgStartTime = System.currentTimeMillis();
                    GameMIDlet.screen.gameLoop();
                    unloadLogo();
                    GameMIDlet.state = 3;
                    break;
                default:
                    break;
            }
        }
        // Reached only once state has become 0.
        this.quit();
    }

    /**
     * Calls destroyApp and then notifyDestroyed, which tells the platform the MIDlet has ended.
     * Exceptions are printed, not passed on.
     */
    public final void quit() {
        try {
            this.destroyApp(false);
            this.notifyDestroyed();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static {
        // The array sizes here set limits used throughout: standings holds the 16 bytes of the
        // eight pairs, the three key arrays hold onKeyEvent's eight slots, soundIds holds the nine
        // handles set in the constructor, and keypadLetters has one row per keypad digit plus two
        // empty rows.
        GameMIDlet.version = "";
        GameMIDlet.trackCount = 8;
        GameMIDlet.menuLoaded = false;
        GameMIDlet.logoLoaded = false;
        GameMIDlet.standings = new byte[16];
        GameMIDlet.playerName = new StringBuffer("");
        GameMIDlet.soundOn = true;
        GameMIDlet.vibrateOn = true;
        GameMIDlet.keyHeld = new boolean[8];
        GameMIDlet.keyPressCount = new byte[8];
        GameMIDlet.keyPressPending = new byte[8];
        // Multi-tap text is capped at 8 characters unless other code changes maxTextLength.
        GameMIDlet.maxTextLength = 8;
        GameMIDlet.textInputMode = false;
        GameMIDlet.keypadLetters = new char[][] { { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' }, new char[0], new char[0] };
        GameMIDlet.soundIds = new int[9];
    }
}
