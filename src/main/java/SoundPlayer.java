import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements java.lang.Runnable {

    public static boolean running = false;
    public static int requestedTrack = -1;
    public static int currentTrack;

    public static boolean isPlaying() {
        if (Game.player == null) {
            return false;
        }
        return Game.player.getState() == Player.STARTED;
    }

    // Each track has two entries in soundInfo: [format index, priority]; a lower value wins over a pending request.
    public static void requestTrack(int track) {
        // The check runs only while a request is pending, and an equal priority replaces it.
        if (requestedTrack >= 0 && Game.soundInfo[(track << 1) + 1] > Game.soundInfo[(requestedTrack << 1) + 1]) {
            return;
        }
        requestedTrack = track;
    }

    public static void release() {
        try {
            if (Game.player != null) {
                Game.lastReleaseTime = java.lang.System.currentTimeMillis();
                Game.player.deallocate();
                Game.player.close();
                Game.player = null;
            }
        } catch (java.lang.Exception e) {
        }
    }

    public static void requestStop() {
        // Ends the loop only. It does not stop the player.
        running = false;
    }

    public final void run() {
        running = true;
        while (running) {
            try {
                if (requestedTrack != -1) {
                    SoundPlayer.currentTrack = requestedTrack;
                    // The request is cleared before setup, so a request made meanwhile is played
                    // next, and a track that throws is not retried.
                    requestedTrack = -1;
                    Game.stopSound();
                    // Rewinds the stream so a replayed track starts from its beginning.
                    Game.soundStreams[SoundPlayer.currentTrack].reset();
                    byte slot = Game.soundInfo[(SoundPlayer.currentTrack << 1) + 0];
                    // A format index with bit 1 or bit 3 set, such as 2, 8 or 10, falls back to
                    // mimeTypes[0].
                    if ((slot & 10) != 0) {
                        slot = 0;
                    }
                    Game.player = Manager.createPlayer(Game.soundStreams[SoundPlayer.currentTrack], Game.mimeTypes[slot]);
                    Game.player.realize();
                    Game.player.prefetch();
                    VolumeControl vc = (VolumeControl) ((Controllable) Game.player).getControl("VolumeControl");
                    vc.setLevel(100);
                    Game.player.start();
                    continue;
                }
                Thread.yield();
            } catch (java.lang.Exception e) {
            }
        }
    }

    // Remembers the playing track if it has the highest priority, so it can be resumed later.
    public final void rememberCurrent() {
        if (isPlaying() && Game.soundInfo[(SoundPlayer.currentTrack << 1) + 1] == 0) {
            Game.rememberedTrack = SoundPlayer.currentTrack;
        }
    }

    public final void restoreRemembered() {
        if (Game.rememberedTrack != -1) {
            requestTrack(Game.rememberedTrack);
            // Cleared so the remembered track is requested only once.
            Game.rememberedTrack = -1;
        }
    }
}
