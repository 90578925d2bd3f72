/*
 * Loads audio clips from a PakArchive into a fixed table of slots and plays them through MIDP
 * media Players, tracking one current music track and one current sound effect. Each id keeps its
 * slot index in the low 16 bits and a priority in the high 16 bits. Callers queue work with
 * requestPlay and setMusic, and the periodic update() then starts the pending effect, restarts
 * queued music once nothing plays, and steps fades. The static ids and lastPlayTime are shared by
 * all instances, and dispose and stopPlayback clear any of those ids that name the sound they
 * release.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class Sound {
    private static final String[] mimeTypes;
    /**
     * Full volume per content type, used when playback starts without a fade and as the ceiling
     * for a fade-in; MIDI is capped at 70.
     */
    private static final int[] maxVolumes;
    private byte[] data = null;
    private Player player = null;
    private VolumeControl volumeControl = null;
    /**
     * Last level passed to setVolume; each fade step counts from this value.
     */
    private int volume = 0;
    /**
     * Full id including priority bits; it is compared whole against the static ids.
     */
    private int soundId = 0;
    /**
     * Index 0..3 into both mimeTypes and maxVolumes; load only builds instances with a
     * non-negative value.
     */
    private int contentType = -1;
    private int playCount = 0;
    /**
     * Bits used here: 0x1 dispose once stopped, 0x2 fade out, 0x4 fade in, 0x8 loop, 0x10 skip the
     * resume shortcut, 0x20 music.
     */
    private int flags = 0;
    /**
     * Refreshed on every start and on every update while anything plays, so startPlayback rejects
     * a start within 100 ms of the last activity.
     */
    private static long lastPlayTime;
    /**
     * -1 means no request is waiting; update consumes at most one request per call.
     */
    private static int pendingId;
    private static int pendingFlags;
    private static int sfxId;
    private static int musicId;
    private static int queuedMusicId;
    private static Sound[] sounds;

    private Sound(final int soundId, final byte[] data, final int contentType) {
        this.soundId = soundId;
        this.data = data;
        this.contentType = contentType;
    }

    /**
     * Pak entry number is slot index plus 50, and the entry type picks the content type. Example:
     * id 0x00030005 gives slot 5 and entry 55, and entry type 3 gives content type 1 (MIDI). An
     * unknown entry type still disposes the old occupant and leaves the slot null; a missing entry
     * leaves the slot untouched.
     */
    static void load(final int n, final PakArchive pak, final int n2) {
        final int n3 = n & 0xFFFF;
        final int n4 = n3 + 50;
        final byte[] a2;
        if ((a2 = pak.getEntryData(n4)) != null) {
            final int a3 = pak.getEntryType(n4);
            final int t;
            if (a3 == 6) {
                t = 0;
            } else if (a3 == 3) {
                t = 1;
            } else if (a3 == 7) {
                t = 2;
            } else if (a3 == 8) {
                t = 3;
            } else {
                t = -1;
            }
            // Disposing first releases the old player and clears the static ids naming the old
            // sound.
            if (Sound.sounds[n3] != null) {
                Sound.sounds[n3].dispose();
            }
            Sound.sounds[n3] = ((t >= 0) ? new Sound(n, a2, t) : null);
            new StringBuffer().append("Sound.loadSound() id=").append(n).append(", index=").append(n3).append(", pakId=").append(n4).append(", contentType=").append(t).append(", ").append(Sound.sounds[n3]).toString();
            return;
        }
        new StringBuffer().append("Sound.loadSound() id=").append(n).append(", index=").append(n3).append(", pakId=").append(n4).append(", is not in package!").toString();
    }

    /**
     * A playing sound is not disposed here; flag 0x1 makes stopPlayback dispose it once it stops.
     */
    static void unload(final int n, final boolean b) {
        final int n2 = n & 0xFFFF;
        if (Sound.sounds[n2] != null) {
            if (!Sound.sounds[n2].isPlayerActive()) {
                Sound.sounds[n2].dispose();
            }
            else {
                final Sound sound = Sound.sounds[n2];
                sound.flags |= 0x1;
            }
        }
        new StringBuffer().append("Sound.unloadSound() id=").append(n).append(", index=").append(n2).toString();
    }

    static boolean isLoaded(final int n) {
        return Sound.sounds[n & 0xFFFF] != null;
    }

    /**
     * Keeps a new request only when none is waiting or its high 16 bits are strictly greater.
     * Example: with 0x00010004 waiting, 0x00020007 replaces it but 0x00010009 is dropped.
     */
    static void requestPlay(final int pendingId, final int pendingFlags) {
        if (Sound.sounds[pendingId & 0xFFFF] != null && (Sound.pendingId < 0 || (pendingId & 0xFFFF0000) > (Sound.pendingId & 0xFFFF0000))) {
            Sound.pendingId = pendingId;
            Sound.pendingFlags = pendingFlags;
        }
    }

    /**
     * Active means the player is in the STARTED state (400).
     */
    private static boolean isSfxPlaying() {
        return Sound.sfxId >= 0 && Sound.sounds[Sound.sfxId & 0xFFFF].isPlayerActive();
    }

    static boolean isMusicPlaying() {
        return Sound.musicId >= 0 && Sound.sounds[Sound.musicId & 0xFFFF].isPlayerActive();
    }

    private static void stopSound(final int n) {
        if (n >= 0) {
            final Sound sound;
            if ((sound = Sound.sounds[n & 0xFFFF]) != null) {
                sound.stopPlayback();
            }
        }
    }

    /**
     * Exceptions from deallocate and close are swallowed, so the player field is always cleared
     * and a later start builds a new player.
     */
    private void releasePlayer() {
        new StringBuffer().append("Player for sound ").append(this.soundId & 0xFFFF).append(" unloaded (").append(((this.flags & 0x20) != 0x0) ? "music" : "sfx").append(")").toString();
        if (this.isPlayerActive()) {
            this.stopPlayback();
        }
        if (this.player != null) {
            try {
                this.player.deallocate();
                this.player.close();
            }
            catch (Exception ex) {}
            this.player = null;
        }
    }

    /**
     * Clears the queued music, current music and sfx ids that name this sound, so update() never
     * indexes an empty slot.
     */
    private void dispose() {
        if (this.soundId == Sound.queuedMusicId) {
            Sound.queuedMusicId = -1;
        }
        if (this.soundId == Sound.sfxId) {
            Sound.sfxId = -1;
        }
        if (this.soundId == Sound.musicId) {
            Sound.musicId = -1;
        }
        this.releasePlayer();
        this.data = null;
        Sound.sounds[this.soundId & 0xFFFF] = null;
    }

    /**
     * On one platform id this returns at once and plays nothing. playCount rises only when the try
     * block runs to its end or throws.
     */
    private void startPlayback(final int flags) {
        if (Platform.platformId == 16777219) {
            return;
        }
        try {
            // flag 0x20 marks music, everything else is a sound effect
            final int n = ((flags & 0x20) != 0x0) ? 1 : 0;
            if (n == 0) {
                // While music plays, no effect can start.
                if (isMusicPlaying()) {
                    return;
                }
                // the high 16 bits of an id give its priority; 0x400 skips the check
                if ((flags & 0x400) == 0x0 && Sound.sfxId >= 0 && (this.soundId & 0xFFFF0000) <= (Sound.sfxId & 0xFFFF0000) && Sound.sounds[Sound.sfxId & 0xFFFF].isPlayerActive()) {
                    return;
                }
            }
            if (Clock.currentTime - Sound.lastPlayTime < 100L) {
                return;
            }
            Sound.lastPlayTime = Clock.currentTime;
            this.flags = flags;
            // Shortcut: when this sound is already the current music or effect and 0x10 is clear,
            // the existing player is simply started again.
            if ((flags & 0x10) == 0x0 && this.player != null && this.soundId == ((n != 0) ? Sound.musicId : Sound.sfxId)) {
                this.player.start();
            }
            else {
                if (n != 0) {
                    // New music stops the old music, and any start stops the current effect.
                    stopSound(Sound.musicId);
                }
                stopSound(Sound.sfxId);
                if (this.player == null) {
                    // The player is built once from the bytes and is kept for reuse until
                    // releasePlayer clears it.
                    this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), Sound.mimeTypes[this.contentType]);
                }
                if (n != 0) {
                    Sound.musicId = this.soundId;
                }
                else {
                    Sound.sfxId = this.soundId;
                }
                if (this.player != null) {
                    // A player that is still STARTED is deallocated before realize and prefetch
                    // run again.
                    if (this.player.getState() == 400) {
                        this.player.deallocate();
                    }
                    this.player.realize();
                    this.player.prefetch();
                    // Busy-waits, yielding, until the player reaches PREFETCHED (300).
                    while (this.player.getState() != 300) {
                        Thread.yield();
                    }
                    // Flag 0x8 loops forever (-1); otherwise the clip plays once.
                    this.player.setLoopCount(((flags & 0x8) != 0x0) ? -1 : 1);
                    this.volumeControl = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
                    this.player.start();
                    // A fade-in starts at 0; otherwise the level comes from the table, e.g. 70 for
                    // MIDI.
                    this.setVolume(((flags & 0x4) != 0x0) ? 0 : Sound.maxVolumes[this.contentType]);
                }
            }
        }
        catch (Exception e) {
            // Any failure stops playback, which also clears the static ids that name this sound.
            e.printStackTrace();
            this.stopPlayback();
        }
        ++this.playCount;
    }

    private boolean isPlayerActive() {
        return this.player != null && this.player.getState() == 400;
    }

    /**
     * Waits until the player leaves STARTED. Music players are then fully released, while effect
     * players are kept for reuse.
     */
    private void stopPlayback() {
        new StringBuffer().append("Sound.stop: id ").append(this.soundId).toString();
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.deallocate();
                while (this.player.getState() == 400) {
                    Thread.yield();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if ((this.flags & 0x20) != 0x0) {
                this.releasePlayer();
            }
        }
        this.volumeControl = null;
        // Honours a deferred unload; the bit is cleared before dispose so the unload runs once.
        if ((this.flags & 0x1) != 0x0) {
            final Sound sound = this;
            sound.flags &= 0xFFFFFFFE;
            this.dispose();
        }
        if (this.soundId == Sound.sfxId) {
            Sound.sfxId = -1;
        }
        // Drops a waiting request for this same id so a stopped sound does not restart on the next
        // update.
        if (this.soundId == Sound.pendingId) {
            Sound.pendingId = -1;
            Sound.pendingFlags = 0;
        }
        if (this.soundId == Sound.musicId) {
            Sound.musicId = -1;
        }
    }

    /**
     * Without a VolumeControl the call is ignored and the stored volume keeps its old value.
     */
    private void setVolume(final int volume) {
        if (this.volumeControl != null) {
            this.volume = volume;
            this.volumeControl.setLevel(volume);
        }
    }

    /**
     * Only marks the current music; updateVolume lowers it on later updates.
     */
    static void fadeOutMusic() {
        if (Sound.musicId >= 0) {
            final Sound sound;
            final Sound sound2;
            (sound = (sound2 = Sound.sounds[Sound.musicId & 0xFFFF])).flags |= 0x2;
        }
    }

    /**
     * Steps by 5 per call, and 0x4 wins if both fade bits are set. Example: a MIDI fade-in from 0
     * reaches 70 after 14 calls and clears 0x4. A fade-out from 70 goes 65 … 5, then stops
     * playback at 0 without setting that level. With no volume control, a fade-out stops at once.
     */
    private void updateVolume() {
        if (this.volumeControl != null) {
            // 0x4 fades in, 0x2 fades out
            if ((this.flags & 0x6) != 0x0) {
                final int n = 5;
                int volume;
                if ((this.flags & 0x4) != 0x0) {
                    volume = this.volume + n;
                    final int contentType = this.contentType;
                    final int n2 = Sound.maxVolumes[contentType];
                    if (volume >= n2) {
                        volume = n2;
                        final Sound sound = this;
                        sound.flags &= 0xFFFFFFFB;
                    }
                }
                else if ((volume = this.volume - n) <= 0) {
                    this.stopPlayback();
                    final Sound sound3 = this;
                    sound3.flags &= 0xFFFFFFFD;
                }
                if (volume > 0) {
                    new StringBuffer().append("Sound.update: setting volume to: ").append(volume).toString();
                    this.setVolume(volume);
                }
            }
        }
        else if ((this.flags & 0x2) != 0x0) {
            this.stopPlayback();
            final Sound sound4 = this;
            sound4.flags &= 0xFFFFFFFD;
        }
    }

    /**
     * Music is managed only while no effect plays. Queued music starts when no music is active and
     * option 0 is on, but a non-looping track equal to musicId is not restarted after it ends.
     */
    static void update() {
        if ((Sound.musicId != -1 || Sound.queuedMusicId != -1) && !isSfxPlaying()) {
            if (!isMusicPlaying()) {
                if (PakArchive.isOptionEnabled(0) && Sound.queuedMusicId >= 0) {
                    final Sound sound = Sound.sounds[Sound.queuedMusicId & 0xFFFF];
                    if (Sound.musicId != Sound.queuedMusicId || (sound.flags & 0x8) != 0x0) {
                        final Sound sound2 = sound;
                        sound2.startPlayback(sound2.flags);
                    }
                }
            }
            else {
                Sound.sounds[Sound.musicId & 0xFFFF].updateVolume();
            }
        }
        if (Sound.pendingId != -1) {
            // The request is cleared before the option check, so a request made while option 0 is
            // off is dropped rather than deferred.
            final int pendingId = Sound.pendingId;
            final int pendingFlags = Sound.pendingFlags;
            final int n = pendingId;
            Sound.pendingId = -1;
            Sound.pendingFlags = 0;
            if (PakArchive.isOptionEnabled(0)) {
                new StringBuffer().append("Sound.play: sound ").append(n & 0xFFFF).toString();
                if (n >= 0) {
                    final int n2 = n & 0xFFFF;
                    if (Sound.sounds[n2] != null) {
                        Sound.sounds[n2].startPlayback(pendingFlags);
                    }
                }
            }
            else {
                new StringBuffer().append("Sound.play: sound ").append(n & 0xFFFF).append(" (but sound is off)").toString();
            }
        }
        // Keeps the 100 ms start gap counting from the latest moment anything was heard playing.
        if (isSfxPlaying() || isMusicPlaying()) {
            Sound.lastPlayTime = Clock.currentTime;
        }
        if (Sound.sfxId >= 0) {
            Sound.sounds[Sound.sfxId & 0xFFFF].updateVolume();
        }
    }

    /**
     * Example: n = 0x4 gives flags 0x3C, a looping music track that fades in with the resume
     * shortcut skipped; 0x200 in n suppresses the loop bit. A negative id or an empty slot clears
     * the queue.
     */
    static void setMusic(final int queuedMusicId, final int n) {
        if (queuedMusicId >= 0) {
            final int n2 = queuedMusicId & 0xFFFF;
            final Sound sound;
            if ((sound = Sound.sounds[n2]) != null) {
                int n3 = n;
                // loop unless 0x200 is given
                if ((n3 & 0x200) == 0x0) {
                    n3 |= 0x8;
                }
                sound.flags = ((n3 | 0x20 | 0x10) & 0xFFFFFFFD);
                Sound.queuedMusicId = queuedMusicId;
                new StringBuffer().append("setMusic: id=").append(queuedMusicId).append(",index=").append(n2).append(", preparing to play").toString();
            }
            else {
                new StringBuffer().append("setMusic: id=").append(queuedMusicId).append(", music is not loaded").toString();
                Sound.queuedMusicId = -1;
            }
        }
        else {
            Sound.queuedMusicId = -1;
        }
        // Music other than the queued id fades out when n has 0x2 and stops at once otherwise;
        // update starts the queued track once no music is active.
        if (Sound.musicId >= 0 && Sound.queuedMusicId != Sound.musicId) {
            if ((n & 0x2) != 0x0) {
                final Sound sound2;
                (sound2 = Sound.sounds[Sound.musicId & 0xFFFF]).flags |= 0x2;
            }
            else {
                Sound.sounds[Sound.musicId & 0xFFFF].stopPlayback();
            }
        }
    }

    /**
     * queuedMusicId is kept, so a later update may start the queued music again.
     */
    static void stopPlaying() {
        stopSound(Sound.sfxId);
        stopSound(Sound.musicId);
    }

    static void resetPlayback() {
        // Resetting the clock first makes any new start wait another 100 ms.
        Sound.lastPlayTime = Clock.currentTime;
        stopPlaying();
    }

    static {
        maxVolumes = new int[] { 100, 70, 100, 100 };
        // Same index order as maxVolumes: AMR, MIDI, tone sequence, WAV.
        mimeTypes = new String[] { "audio/amr", "audio/midi", "audio/x-tone-seq", "audio/x-wav" };
        lastPlayTime = 0L;
        pendingId = -1;
        pendingFlags = 0;
        sfxId = -1;
        musicId = -1;
        queuedMusicId = -1;
        Sound.sounds = null;
        // 46 slots, so the low 16 bits of every id used must be below 46.
        Sound.sounds = new Sound[46];
    }
}
