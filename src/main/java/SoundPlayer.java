/*
 * Plays "<name>.wav" resources with one music player and one effect player at a time. start()
 * makes a fresh player for each call and returns null when midlet.soundOn is off, when muted is
 * set, or when any step throws. stop() closes the music but keeps musicName, so resume() can start
 * the same track again.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Music and effects through javax.microedition.media; a sound that fails to play leaves the game silent.
public final class SoundPlayer {

    public gs60dex midlet;
    public Player music;
    public Player effect;
    public String musicName;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean muted;

    public SoundPlayer(gs60dex midlet) {
        this.midlet = midlet;
    }

    // looped music
    public final void play(String name) {
        // The same track already loaded is left alone instead of starting over.
        if (music != null && name.equals(musicName)) {
            return;
        }
        stop();
        // The name is kept even when start() returns null, so resume() tries that track again
        // later.
        musicName = name;
        music = start(name, 100, -1);
    }

    // an effect at a volume, after a delay
    public final void play(String name, int volume, long delay) {
        if (effect != null) {
            // The old effect is closed before a new one starts, so only one is held.
            effect.close();
        }
        effect = start(name, volume, 1);
    }

    public final Player start(String name, int volume, int loops) {
        if (!midlet.soundOn || muted) {
            return null;
        }
        try {
            InputStream in = getClass().getResourceAsStream(name + ".wav");
            Player p = Manager.createPlayer(in, "audio/x-wav");
            p.realize();
            // Per MMAPI, a loop count of -1 repeats forever, and it must be set before start().
            p.setLoopCount(loops);
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                // VolumeControl levels run from 0 to 100.
                vc.setLevel(volume);
            }
            p.start();
            return p;
        } catch (Throwable e) {
            return null;
        }
    }

    public final void stop() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    // the music that stop() ended starts again
    public final void resume() {
        if (music == null && musicName != null) {
            music = start(musicName, 100, -1);
        }
    }

    // true when no effect plays
    public final boolean isReady() {
        // An effect that has finished or was never made counts as ready.
        return effect == null || effect.getState() != Player.STARTED;
    }
}
