package MILE;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// One sound resource over javax.microedition.media; a sound that can't play is silent, never an error.
final class SoundPlayer {
    String resourceName;
    Player player;

    final void load() {
        try {
            InputStream stream = GameCanvas.openResource(resourceName);
            player = Manager.createPlayer(stream, "audio/x-wav");
            player.realize();
            player.prefetch();
        } catch (Exception ex) {
            player = null;
        }
    }

    // loops: -1 repeats until stopped; a stopped sound goes on where it stopped, an ended one from its start
    final boolean play(int loops, int volume) {
        if (player == null)
            return false;

        try {
            player.stop();
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
                control.setLevel(volume * 100 / 255);
            player.start();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    final void stop() {
        try {
            if (player != null)
                player.stop();
        } catch (Exception ex) {
        }
    }

    final void release() {
        if (player != null)
            player.close();
        player = null;
    }
}
