/*
 * Plays MIDI tracks from the /music.idx and /music.pkg archive through a single media Player,
 * driven by update() being called every tick. play() marks a track as pending and loads it at once
 * if it differs from the loaded track. update() then applies the pending track, and on later ticks
 * ensurePlaying() starts the player, restarting it when it falls back to the PREFETCHED state.
 * update() checks stopRequested, paused, Game.gameScene.suppressMusic and delayTicks in that
 * order. save and restore carry savedTrack, and restore sets the pending flag so that the next
 * update adopts it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

    private static MusicPlayer instance;

    /** Whether music playback is enabled. When false, playback is stopped. */
    public boolean enabled = true;

    /**
     * Null whenever nothing is loaded; stopPlayback closes it and clears it.
     */
    private Player player;

    /**
     * The track that ensurePlaying reloads whenever player is null.
     */
    public String currentTrack;

    /** True once the player has been started. */
    public boolean playing;

    /** Set by pause(); while set, update() does nothing. */
    public boolean paused;

    /**
     * Set by play and restore, and cleared by the first applyPending after that.
     */
    private boolean hasPending;

    /**
     * writeUTF throws on null, so saving before any play or restore just prints the exception.
     */
    private String savedTrack;

    /**
     * Checked before every other update gate: it stops and closes the player once, then clears
     * itself.
     */
    public boolean stopRequested;

    /**
     * Ticks that update() waits before doing anything else.
     */
    public int delayTicks;

    public static synchronized MusicPlayer getInstance() {
        if (instance == null) instance = new MusicPlayer();
        return instance;
    }

    private static String getMidiType() {
        return "audio/midi";
    }

    public void restore(DataInputStream stream) {
        try {
            hasPending = true;
            savedTrack = stream.readUTF();
        } catch (Exception ignored) {
        }
    }

    public void save(DataOutputStream stream) {
        try {
            stream.writeUTF(savedTrack);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private MusicPlayer() {
    }

    private int getPlayerState() {
        // -100 is not a Player state, so it never matches the 300 check in ensurePlaying.
        return player != null ? player.getState() : -100;
    }

    public void release() {
        stopPlayback();
        if (player != null) {
            player.close();
            player = null;
        }
        currentTrack = null;
    }

    private void loadIfChanged(String track, String type, int seek) {
        // Reloading is skipped only when a player exists and already holds the same track name.
        if (player != null && track != null && track.equals(currentTrack)) return;
        loadTrack(track, type);
    }

    /**
     * Loads the given track from the music pack and prefetches it.
     */
    private void loadTrack(String track, String type) {
        // Set before loading, so if loading fails, currentTrack still names the track and
        // ensurePlaying retries the load on each tick while player is null.
        currentTrack = track;
        String midiType = getMidiType();
        try {
            stopPlayback();
            ResourceArchive pack = new ResourceArchive("/music.idx", "/music.pkg");
            byte[] data = pack.readEntry(track);
            player = Manager.createPlayer(new ByteArrayInputStream(data), midiType);
            Thread.sleep(20L);
            player.prefetch();
            Thread.sleep(20L);
        } catch (Exception ignored) {
        }
    }

    private void startPlayback() {
        if (!enabled) return;
        if (player == null) return;
        if (playing) return;
        try {
            if (paused) return;
            player.start();
            playing = true;
        } catch (Exception ignored) {
        }
    }

    public void stopPlayback() {
        if (player == null) return;
        try {
            playing = false;
            // The player is closed as well as stopped, so the next ensurePlaying call loads the
            // track again from the archive.
            player.stop();
            player.close();
            player = null;
        } catch (Exception ignored) {
        }
    }

    public void update() {
        if (stopRequested) {
            stopPlayback();
            stopRequested = false;
            return;
        }
        if (paused) return;
        if (Game.gameScene != null && Game.gameScene.suppressMusic) return;
        if (delayTicks > 0) {
            delayTicks--;
            return;
        }
        if (hasPending) {
            applyPending();
        } else if (enabled) {
            ensurePlaying();
        } else if (player != null) {
            stopPlayback();
        }
    }

    private void ensurePlaying() {
        if (currentTrack == null) return;
        if (player == null) {
            loadIfChanged(currentTrack, "audio/midi", -1);
            playing = false;
            startPlayback();
        } else {
            if (!playing) startPlayback();
            // 300 is Player.PREFETCHED, the state a player returns to when playback stops, for
            // example at the end of the media, so the track starts again.
            if (getPlayerState() == 300) {
                playing = false;
                startPlayback();
            }
        }
    }

    /**
     * With a player loaded and a different saved track, playback is stopped and currentTrack
     * replaced, so the next ensurePlaying loads the saved track. After play(), loadIfChanged has
     * usually already set currentTrack to savedTrack, so this returns early.
     */
    private void applyPending() {
        hasPending = false;
        if (!enabled) {
            currentTrack = savedTrack;
            return;
        }
        if (player == null) {
            currentTrack = savedTrack;
            return;
        }
        if (savedTrack == null) return;
        if (savedTrack.equals(currentTrack)) return;
        stopPlayback();
        currentTrack = savedTrack;
    }

    public void play(String track) {
        if (track == null) return;
        hasPending = true;
        savedTrack = track;
        loadIfChanged(savedTrack, "audio/midi", -1);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // Clearing playing lets the next ensurePlaying call start the player again.
        playing = false;
    }
}
