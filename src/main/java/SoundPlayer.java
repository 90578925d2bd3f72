/*
 * Plays sound effects and one music track through the MIDP media API, keeping each loaded clip in
 * a 46-slot table indexed by the low 16 bits of its id, whose high bits act as a priority.
 * loadSound fills a slot, requestPlay queues one pending request, and updateSounds, called
 * repeatedly, starts that request and steps any fade of the current effect. The static sfxId,
 * musicId and pendingSoundId are set by play and cleared by stop when they name the stopped clip.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer
{

	private static final int[] MIN_VOLUMES = {30, 10, 10, 10}, MAX_VOLUMES = {100, 100, 100, 100};
	private static final String[] MIME_TYPES = {"audio/amr", "audio/midi", "audio/x-tone-seq", "audio/x-wav"};
	private byte[] data = null;
	private Player player = null;
	private VolumeControl volumeControl = null;
	private int volume = 0, soundId = 0, contentType = -1, playCount = 0;
	private int flags = 0;

	private static long lastPlayTime = 0;
	private static int pendingSoundId = -1, pendingVolume = 0;
		
	private static int sfxId = -1, musicId = -1, loopingId = -1;
	private static SoundPlayer[] sounds;
	
	static { sounds = new SoundPlayer[46]; }
		
	private SoundPlayer(final int soundId, final byte[] data, final int index) {
		this.soundId = soundId;
		this.data = data;
		this.contentType = index;
	}
	
	static void loadSound(final int id, final ResourceLoader pkg, final int flags) {
		// Clip data sits at package entry index+50, so id 3 reads entry 53; the full id, high bits
		// included, is kept as soundId.
		final int index = id & 0xFFFF, pakId = index + 50;
		final byte[] data;
		
		if ((data = pkg.getBytes(pakId)) != null) {
			final int type = pkg.getType(pakId);			
			// Any type outside these four leaves the slot null, after the old clip there is
			// unloaded.
			final int contentType = 
					type == 6 ?
							0 : type == 3 ?
						1 : type == 7 ?
								2 : type == 8 ?
										3 : -1;

			if (sounds[index] != null)
				sounds[index].unload();
			sounds[index] = contentType < 0 ? null : new SoundPlayer(id, data, contentType);
		}
	}

	static boolean isBgmLoaded(){
		return sounds[16] != null;
	}

	static void requestPlay(int requestedSoundId, int playFlags) {
		int soundId = requestedSoundId & 0xffff;
		int order = requestedSoundId &~0xffff;
		
		//sound loaded and higher priority than the pending one
		if ((sounds[soundId] != null) && (pendingSoundId < 0 ||
									order> (pendingSoundId &~ 0xffff)))
		{
			// A request replaces the pending one only when its high bits are strictly greater:
			// with 0x20005 pending, 0x10003 is dropped. pendingVolume holds the play flags, not a
			// level.
			pendingSoundId = requestedSoundId;
			pendingVolume = playFlags;
		}
	}
		
	static void stopCurrent() {
		stopById(sfxId);
		stopById(-1);
	}

	private static void stopById(final int id) {
		SoundPlayer lp;
		if (id >= 0 && (lp = sounds[id & 0xffff]) != null)
			lp.stop();
	}
		
	private void unload() {
		if (isPlaying())
			stop();
		
		if (player != null) {
			try {
				player.deallocate();
				player.close();
			} catch (Exception ex) {}
			
			player = null;
		}
	}
		
	private void play(int flags) {
		if(Game.lastResult == 3)
		return;
		
		boolean isMusic = (flags & 0x20) != 0;
		
		try {
			// An effect without flag 0x400 is dropped while the current effect of equal or higher
			// priority still plays; music skips this test.
			if (! isMusic && (flags & 0x400) == 0 &&
							sfxId >= 0 && (soundId & ~0xFFFF) <= (sfxId & ~0xFFFF) && sounds[sfxId & 0xFFFF].isPlaying())
				return;
			//don't replay within 100ms
			else if (GameScreen.now - lastPlayTime < 100) return;

			lastPlayTime = GameScreen.now;
			this.flags = flags;
			// A fresh start happens when flag 0x10 is set, no player exists, or this clip is not
			// the current one of its kind; otherwise the existing player resumes.
			if (( ((flags & 0x10) != 0))
					|| player==null
					|| soundId != (isMusic ? musicId : sfxId) )
			{
				if(isMusic)
					stopById(musicId);
				if (! isMusic)
					stopById(sfxId);
				
				if (player == null) {
						player = Manager.createPlayer(new ByteArrayInputStream(data), MIME_TYPES[contentType]);
					}
	
				if (isMusic) musicId = soundId;
				else  sfxId = soundId;
				
				if(player != null) {
					if(player.getState() == Player.STARTED)
						player.deallocate(); //clear state
					
					player.realize();
					player.prefetch();
					
					// Waits until prefetch completes before setting the loop count, where flag 8
					// loops forever, and fetching the volume control.
					while (player.getState()!=Player.PREFETCHED)
						Thread.yield();
					
					player.setLoopCount((flags & 8) != 0 ? -1 : 1);
					
					volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
					
					player.start();
					// Flag 4 starts silent so updateSounds can raise the level.
					setVolume((flags & 4) != 0 ? 0 : volumeFor(contentType));
				}
			} else player.start();

		} catch (Exception ex) {
			ex.printStackTrace();
			stop();
		}
		playCount++;
	}
		
	private boolean isPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}
	
	private void stop() {
		if (player != null) {
			try {
				player.stop();
					  player.deallocate();
					  while (player.getState()== Player.STARTED)
					  Thread.yield();
			} catch (Exception ex) {ex.printStackTrace();}
			// Music players are released on stop; flag 1 also frees the data and the table slot,
			// so the clip must be loaded again.
			if ((flags & 0x20) != 0)
				unload();
		}
		volumeControl = null;
		if ((flags & 1) != 0) {
			flags &= ~1;
			
			SoundPlayer lp = this;
			if (soundId == loopingId)
				loopingId = -1;
			lp.unload();
			lp.data = null;
			sounds[soundId & 0xffff] = null;
		}
		if (soundId == sfxId)
			sfxId = -1;
		
		if (soundId == pendingSoundId) {
			pendingSoundId = -1;
			pendingVolume = 0;
		}
		
		if(soundId == musicId)
			musicId = -1;
	}
	
	private static int volumeFor(int index) {
		// Option 1 scales the level in eighths: AMR with option 4 gives 30 + 70*4/8 = 65.
		return MIN_VOLUMES[index] + (MAX_VOLUMES[index] - 
				MIN_VOLUMES[index]) * ResourceLoader.getOption(1) / 8;
	}
	
	static void restoreVolumes() {
		applyVolumeById(sfxId);
		applyVolumeById(musicId);
	}

	private static void applyVolumeById(int id) {
		SoundPlayer lp;
		if (id >= 0 && (lp = sounds[id & 0xffff]) != null)
			lp.setVolume(volumeFor(lp.contentType));
	}

	private void setVolume(int i) {
		if (volumeControl != null) {
			volume = i;
			this.volumeControl.setLevel(i);
		}
	}
	
	static void requestFadeOut() {
		if(musicId >= 0)
			sounds[musicId & 0xffff].flags |= 2;
	}
	
	static void updateSounds() {
		if (pendingSoundId != -1) {
			int soundId = pendingSoundId;
			int playFlags = pendingVolume;
			int requestedId = soundId;
			pendingSoundId = -1;
			pendingVolume = 0;
			if(ResourceLoader.isOptionEnabled(0)) {
				if ((requestedId >= 0 && sounds[requestedId & 0xFFFF]!= null))
					sounds[requestedId & 0xFFFF].play(playFlags);
			}
		}

		if (sfxId >= 0) {
			SoundPlayer lp = sounds[sfxId & 0xFFFF];
			
			if (lp.volumeControl != null) {
				//fade in (4) or fade out (2)
				if ((lp.flags & 6) != 0) {
					int v;
					if ((lp.flags & 4) != 0) {
						v = lp.volume + 5;
						final int maxVolume = volumeFor(lp.contentType);
						if (v >= maxVolume) {
							v = maxVolume;
							lp.flags &= ~4;
						}
					} else if ((v = lp.volume - 5) <= 0) {
						lp.stop();
						lp.flags &= ~2;
					}
					if (v > 0) {
						lp.setVolume(v);
					}
					return;
				}
			} else if ((lp.flags & 2) != 0) {
				lp.stop();
				lp.flags &= ~2;
			}
		}
	}
	
	static void resetAll() {
		// Play then ignores requests for the next 100 ms.
		lastPlayTime = GameScreen.now;
		stopCurrent();
	}
}
