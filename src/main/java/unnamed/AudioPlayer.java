/*
 * Plays a fixed number of sound clips through MMAPI players, one player per channel slot. init
 * sizes the per-channel arrays, load fills the slots in order from cache blobs and marks the
 * player loaded, and play, stopClip, pause and resumeAll drive single players. Each channel
 * carries a state code: 7 stopped, 8 set to resume, 9 stopped by a pause while set to resume, 10
 * failed to start. update retries failed channels while the manager state is 2 and stops
 * everything when it is 3. The manager state in super.state is 0 after construction or release, 4
 * after init or pause, and 2 after play or resumeAll.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer
        extends ManagerBase {

    private SceneCache loader;

    private Player[] players;

    private VolumeControl[] volumeControls;

    private int[] states;

    private int[] formats;

    private int[] loopCounts;

    private int[] volumes;

    /**
     * Static, so the bit for each channel whose start threw is shared by every AudioPlayer; update
     * clears all of it at once before retrying.
     */
    private static int errorMask;
    private int clipCount;

    private boolean loaded;

    /**
     * Indexed by the format number stored per channel, so format 1 selects MIDI, which startClip
     * follows with a 75 ms sleep.
     */
    private static final String[] MIME_TYPES = {"audio/amr", "audio/midi", "audio/mpeg", "audio/x-wav"};

    public AudioPlayer() {
        super.state = 0;
    }

    public final int init(SceneCache cache, int maxPlayers) {
        clipCount = maxPlayers;

        players = new Player[clipCount];
        volumeControls = new VolumeControl[clipCount];

        states = new int[clipCount];
        for (int i = 0; i < states.length; i++) {
            // Every channel starts stopped (7), so resumeAll will not restart it until play marks
            // it 8.
            states[i] = 7;
        }

        formats = new int[clipCount];
        loopCounts = new int[clipCount];
        volumes = new int[clipCount];

        loader = cache;

        super.state = 4;
        loaded = false;
        return 0;
    }

    public final int release() {
        if (clipCount != 0) {
            stopFinished();
        }
        // players may already be null here, so the loop checks it on each pass.
        for (int i = 0; players != null && i < clipCount; i++) {
            if (players[i] != null) {
                players[i].close();
            }
        }
        players = null;
        states = null;
        formats = null;
        loopCounts = null;
        volumes = null;
        volumeControls = null;
        super.state = 0;

        return 0;
    }

    public final int update() {
        switch (super.state) {
            case 2:
                // Only channels left in state 10 by a failed start are retried; they are set back
                // to 8 first, so another failure marks them 10 again.
                if (errorMask > 0) {
                    errorMask = 0;
                    for (int i = 0; i < clipCount; i++) {
                        if (states[i] == 10) {
                            states[i] = 8;
                            startClip(i);
                        }
                    }
                }
                break;

            case 3:
                // State 3 is a stop request: all running players are stopped and the manager drops
                // to 4, as pause does.
                stopFinished();
                super.state = 4;
                break;
        }

        return 0;
    }

    public final boolean isPlaying(int channel) {
        if (players[channel].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * resources is read in pairs: an even entry is the blob key for loader.getBlob and the next is
     * the index into MIME_TYPES. For example {k0, 2, k1, 1} fills slot 0 with an MPEG player and
     * slot 1 with a MIDI player. Any failing step returns -1 and leaves loaded false, so play and
     * stop calls stay no-ops.
     */
    public final int load(long[] resources) {
        int slot = 0;
        int i = 0;
        // resources.length must be even, and the number of pairs must not exceed the count given
        // to init.
        while (i < resources.length) {
            formats[slot] = (int) resources[i + 1];
            String mime = MIME_TYPES[formats[slot]];
            try {
                ByteSlice range = loader.getBlob(resources[i]);
                ByteArrayInputStream reader = new ByteArrayInputStream(range.data, range.offset, range.length);
                players[slot] = Manager.createPlayer(reader, mime);
                reader.close();
            } catch (Exception e) {
                if (players[slot] != null) {
                    players[slot].close();
                }
                players = null;
                return -1;
            }
            try {
                // Realizing and prefetching here means startClip normally skips its own realize
                // and prefetch step.
                players[slot].realize();
            } catch (Exception e) {
                return -1;
            }
            try {
                players[slot].prefetch();
            } catch (Exception e) {
                return -1;
            }
            try {
                // getControl returns null when the player has no volume control; startClip then
                // skips setting mute and level.
                volumeControls[slot] = (VolumeControl) players[slot].getControl("VolumeControl");
                // slot and i only advance once the whole setup for this pair has succeeded.
                slot++;
                i += 2;
            } catch (Exception e) {
                return -1;
            }
        }
        loaded = true;

        return 0;
    }

    public final void stopClip(int channel) {
        if (!loaded) {
            return;
        }
        if (players[channel] == null) {
            return;
        }
        try {
            players[channel].stop();
            // Marking it 7 keeps resumeAll from restarting it; the mark is skipped if stop throws.
            states[channel] = 7;
        } catch (Exception e) {
        }
    }

    public final void pause() {
        stopFinished();
        super.state = 4;
    }

    /**
     * Stops every started player and moves channels that were set to resume (8) to 9, so resumeAll
     * restarts them. load fills slots from 0 upward, so the first null slot ends the scan.
     */
    private final void stopFinished() {
        if (!loaded) {
            return;
        }
        for (int i = 0; i < clipCount; i++) {
            Player player;
            if ((player = players[i]) == null) {
                return;
            }
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                    if (states[i] == 8) {
                        states[i] = 9;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Realizes and prefetches an unrealized player, then, if it is not already playing, rewinds it
     * to 0, applies the stored loop count and volume and starts it. Any exception marks the
     * channel 10 and sets its bit in errorMask for update to retry.
     */
    private void startClip(int channel) {
        Player player = players[channel];
        try {
            if (player != null) {
                if (player.getState() == Player.UNREALIZED) {
                    player.realize();
                    player.prefetch();
                }
                if (player.getState() != Player.STARTED) {
                    Thread.sleep(0L);
                    // MMAPI treats a loop count of -1 as looping without end.
                    player.setLoopCount(loopCounts[channel]);
                    player.setMediaTime(0L);
                    if (volumeControls[channel] != null) {
                        volumeControls[channel].setMute(false);
                        volumeControls[channel].setLevel(volumes[channel]);
                    }
                    player.start();
                    if (formats[channel] == 1) {
                        Thread.sleep(75L);
                    }
                }
            }
        } catch (Exception e) {
            states[channel] = 10;
            errorMask |= 1 << channel;
        }
    }

    /**
     * Sets the manager state to 2 even before load, then restarts only channels in state 9, the
     * ones a pause stopped while they were set to resume.
     */
    public final void resumeAll() {
        super.state = 2;

        if (!loaded) {
            return;
        }

        for (int i = 0; i < clipCount; i++) {
            Player player;
            if ((player = players[i]) != null) {
                try {
                    if (states[i] == 9) {
                        if (player.getState() == Player.STARTED) {
                        }
                        states[i] = 8;
                        startClip(i);
                    }
                } catch (Exception e) {
                    states[i] = 10;
                    errorMask |= 1 << i;
                }
            }
        }
    }

    /**
     * volume goes to setLevel, which MMAPI reads on a 0..100 scale, and loops goes to
     * setLoopCount. A call on a channel that is already playing changes nothing, not even the
     * stored volume.
     */
    public final void play(int channel, int volume, int loops) {
        super.state = 2;
        if (!loaded) {
            return;
        }

        Player player;
        if ((player = players[channel]) == null) {
            return;
        }
        try {
            if (player.getState() != Player.STARTED) {
                loopCounts[channel] = loops;
                volumes[channel] = volume;

                // Looping or repeating clips are marked 8 so that a pause followed by resumeAll
                // restarts them; a single play (loops 1) keeps the earlier state.
                if (loops == -1 || loops == 0 || loops > 1) {
                    states[channel] = 8;
                }
                startClip(channel);
            }
        } catch (Exception e) {
        }
    }
}
