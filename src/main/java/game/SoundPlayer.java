/*
 * Keeps up to 12 realized MIDP Players in static slots and plays at most one at a time. loadSound
 * fills the next slot from a .wav, .amr or .mid resource and returns its slot id. playSound stops
 * whatever currentIndex names before starting the new player. getInstance must run before
 * loadSound, because the constructor creates the slot arrays and sets loadedCount to -1.
 */
package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDP sound player; starting a sound stops the current one.
 */
public final class SoundPlayer {
    private static SoundPlayer instance;
    private boolean enabled = true;
    public static int volume = 100; // 0..100
    private static Player[] players; // loaded sources (up to 12)
    /**
     * A kind of 2 marks a slot holding a realized Player; any other value makes play and stop skip
     * the slot.
     */
    private static int[] kinds; // player types
    private static int loadedCount;

    /**
     * Slot of the sound last started, or -1 when none is known to be playing.
     */
    private static int currentIndex = -1;
    /**
     * Set to System.currentTimeMillis() each time a start succeeds.
     */
    public static long startTime = -1L;

    private SoundPlayer() {
        players = new Player[12];
        kinds = new int[12]; // player types
        loadedCount = -1;
    }

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public final void playSound(int i) {
        startPlayer(i, false);
    }

    private void startPlayer(int playId, boolean dontOverride) {
        if (playId >= 12 || playId == -1) { // no such sound in the list
            return;
        }
        if (!this.enabled) {
            return;
        }
        // When not overriding, a still-playing sound with a higher slot id wins and the request is
        // dropped. refreshState first clears currentIndex if that player has finished. playSound
        // always overrides.
        if (dontOverride) {
            refreshState();
            if (currentIndex > playId) {
                return;
            }
        }
        // The current sound is stopped even when the requested slot turns out to be empty.
        stopSound(currentIndex);

        VolumeControl vol;
        switch (kinds[playId]) {
            case 2:
                if ((vol = (VolumeControl) players[playId].getControl("VolumeControl")) != null) {
                    vol.setLevel(volume);
                }
                // start() is retried up to 5 times on MediaException. After 5 failures nothing
                // plays and currentIndex stays -1 from the stop above.
                int tries = 0;
                boolean started = false;
                while (!started && tries < 5) {
                    try {
                        players[playId].start();
                        currentIndex = playId;
                        started = true;
                        startTime = System.currentTimeMillis();
                    } catch (MediaException ex) {
                        ex.printStackTrace();
                        ++tries;
                    }
                }
        }
    }

    /**
     * Stop sound.
     */
    public static void stopSound(int id) {
        if (id >= 12 || id == -1) { // no such sound in the list
            return;
        }
        switch (kinds[id]) {
            case 2:
                boolean completed = false;
                while (!completed) {
                    try {
                        players[id].stop();
                        completed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
        // currentIndex is cleared whatever id was stopped.
        currentIndex = -1;
    }

    /**
     * Load sound file. Can play .mid, .wav and .amr.
     */
    public static int loadSound(String path) {
        // The counter advances before any check, so a null path or a failed load still uses up a
        // slot id. Ids are handed out in call order: 0, 1, 2 and so on.
        ++loadedCount;
        if (path == null) {
            return -1;
        }
        if (loadedCount == 12) {
            return -1;
        }
        // The extension is lowercased, so .WAV is accepted. .mid maps to audio/midi and the other
        // two to audio/wav or audio/amr.
        String ext = path.substring(path.lastIndexOf('.')).toLowerCase();
        byte[] data;
        if (!(ext.equals(".wav") || ext.equals(".amr") || ext.equals(".mid")) || (data = ResourceLoader.getInstance().loadBytes(path)) == null) {
            return -1; // type not supported or failed to load
        }
        Player player = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            if (ext.equals(".mid")) {
                player = Manager.createPlayer(bis, "audio/midi");
            } else {
                player = Manager.createPlayer(bis, "audio/" + ext.substring(1));
            }
            player.realize();
            players[loadedCount] = player;
            kinds[loadedCount] = 2;
            return loadedCount;
        } catch (Exception e) {
            e.printStackTrace();
            if (player != null) {
                player.close();
            }
            return -1;
        }
    }

    private static int refreshState() {
        if (currentIndex != -1) {
            switch (kinds[currentIndex]) {
                case 2:
                    if (players[currentIndex].getState() == Player.STARTED) {
                        break;
                    }
                    currentIndex = -1;
            }
        }
        return currentIndex;
    }

    /**
     * Stop all loaded sources.
     */
    public final void stopAll() {
        // loadedCount can pass 11 after extra loadSound calls; stopSound ignores ids of 12 and up.
        for (int i = 0; i <= loadedCount; ++i) {
            stopSound(i);
        }
    }
}
